/*
 * Block-addressed LOB storage: reads and writes byte chunks by start block and count, or writes at
 * a byte offset, with block size, synch and close.
 */
package com.alvitra.ds.persist;

public interface LobStore {
  public byte[] getBlockBytes(int startBlock, int blockCount);
  public void setBlockBytes(final byte[] lobChunk, final int startBlock, int blockCount);
  public void setBlockBytes(final byte[] lobChunk, final long lobOffset, final int bufferOffset,
      final int bufferLength);
  public int getBlockSize();
  public void close();
  public void synch();
}
