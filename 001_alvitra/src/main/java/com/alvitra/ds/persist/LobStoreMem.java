/*
 * Keeps each lob block as its own byte array in a list indexed by block number, creating an array
 * only when a byte of that block is first written. A read copies whole blocks into a new
 * zero-filled buffer. A block-range write turns its block number into a byte position and goes
 * through the byte-range write, which splits the data at block boundaries. The list is used only
 * under the store's lock, and close drops every block.
 */
package com.alvitra.ds.persist;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocks of the lobs of a store that keeps them in memory (dtspace.lob_in_mem, or a store
 * without files). Blocks that were never written read as zeros.
 */
public class LobStoreMem implements LobStore {

    private final int          blockSize;
    private final List<byte[]> blocks = new ArrayList<>();

    public LobStoreMem(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public synchronized byte[] getBlockBytes(int startBlock, int blockCount) {

        byte[] bytes = new byte[blockCount * blockSize];

        // The loop stops at the list size, so requested blocks past the last one written stay as
        // zeros in the result.
        for (int i = 0; i < blockCount && startBlock + i < blocks.size(); i++) {
            byte[] block = blocks.get(startBlock + i);

            if (block != null) {
                // A whole block can be copied because every array in the list is created with
                // exactly blockSize bytes.
                System.arraycopy(block, 0, bytes, i * blockSize, blockSize);
            }
        }

        return bytes;
    }

    @Override
    public void setBlockBytes(byte[] lobChunk, int startBlock, int blockCount) {
        // The cast to long keeps startBlock * blockSize from overflowing int for high block
        // numbers.
        setBlockBytes(lobChunk, (long) startBlock * blockSize, 0, blockCount * blockSize);
    }

    @Override
    public synchronized void setBlockBytes(byte[] lobChunk, long lobOffset, int bufferOffset,
                                           int bufferLength) {

        while (bufferLength > 0) {
            // With blockSize 512, lobOffset 1000 and bufferLength 100, the first pass gives block
            // 1, offset 488 and count 24, and the second gives block 2, offset 0 and count 76.
            int blockIndex = (int) (lobOffset / blockSize);
            int inBlock    = (int) (lobOffset % blockSize);
            int count      = Math.min(bufferLength, blockSize - inBlock);

            // The list is padded with nulls up to blockIndex so the set below has a slot to fill.
            while (blocks.size() <= blockIndex) {
                blocks.add(null);
            }

            byte[] block = blocks.get(blockIndex);

            if (block == null) {
                block = new byte[blockSize];

                blocks.set(blockIndex, block);
            }

            System.arraycopy(lobChunk, bufferOffset, block, inBlock, count);

            lobOffset    += count;
            bufferOffset += count;
            bufferLength -= count;
        }
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public synchronized void close() {
        blocks.clear();
    }

    @Override
    public void synch() {}
}
