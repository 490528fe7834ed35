/*
 * Reads and writes lob blocks through one RandomAccessFile, opened in the constructor and held
 * until close. A block-range write becomes a byte position and goes through the byte-range write,
 * which seeks and writes directly, so the file grows as blocks are written. Each file access runs
 * under the store's lock because a seek and the read or write after it must stay paired. Every
 * IOException is rethrown as a DataspaceException that names the file.
 */
package com.alvitra.ds.persist;

import com.alvitra.ds.DataspaceException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The blocks of the lobs of a file store, kept in the lobs file of the store (path + ".lobs").
 * Block n starts at byte n * blockSize; blocks past the end of the file read as zeros.
 */
public class LobStoreRAFile implements LobStore {

    private final String     fileName;
    private final int        blockSize;
    private RandomAccessFile file;

    public LobStoreRAFile(String fileName, int blockSize, boolean readOnly) {

        this.fileName  = fileName;
        this.blockSize = blockSize;

        try {
            // Mode "r" fails when the file does not exist, while "rw" creates it.
            file = new RandomAccessFile(fileName, readOnly ? "r"
                                                           : "rw");
        } catch (IOException e) {
            throw new DataspaceException("Failed to open lobs file '" + fileName + "'.", e);
        }
    }

    @Override
    public synchronized byte[] getBlockBytes(int startBlock, int blockCount) {

        byte[] bytes = new byte[blockCount * blockSize];

        try {
            long position = (long) startBlock * blockSize;
            long length   = file.length();

            // A start at or past the end of the file reads nothing, which leaves the whole buffer
            // as zeros.
            if (position < length) {
                file.seek(position);
                // With blockSize 512, a file of 1200 bytes, startBlock 2 and blockCount 2, the
                // position is 1024, 176 bytes are read, and the remaining 848 bytes stay zero.
                file.readFully(bytes, 0, (int) Math.min(bytes.length, length - position));
            }
        } catch (IOException e) {
            throw new DataspaceException("Failed to read lobs file '" + fileName + "'.", e);
        }

        return bytes;
    }

    @Override
    public void setBlockBytes(byte[] lobChunk, int startBlock, int blockCount) {
        setBlockBytes(lobChunk, (long) startBlock * blockSize, 0, blockCount * blockSize);
    }

    /**
     * Writes bufferLength bytes of lobChunk, from bufferOffset, at the byte position lobOffset
     * of the file.
     */
    @Override
    public synchronized void setBlockBytes(byte[] lobChunk, long lobOffset, int bufferOffset,
                                           int bufferLength) {

        try {
            // A position past the end is allowed, and the write then extends the file.
            file.seek(lobOffset);
            file.write(lobChunk, bufferOffset, bufferLength);
        } catch (IOException e) {
            throw new DataspaceException("Failed to write lobs file '" + fileName + "'.", e);
        }
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public synchronized void close() {

        try {
            file.close();
        } catch (IOException e) {
            throw new DataspaceException("Failed to close lobs file '" + fileName + "'.", e);
        }
    }

    @Override
    public synchronized void synch() {

        try {
            // Forces the bytes already written down to the storage device, which a write alone
            // does not do.
            file.getFD().sync();
        } catch (IOException e) {
            throw new DataspaceException("Failed to sync lobs file '" + fileName + "'.", e);
        }
    }
}
