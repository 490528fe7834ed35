package com.alvitra.ds.persist.jfq;

/**
 * Fills a buffer with encoded row data; getSize gives the byte count written starting at
 * getOffset.
 */
public abstract class FileQueueDataConverter
{

  public abstract void setOffset(int offset);

  public abstract int getOffset();

  abstract public void write(Object[] data);

  abstract public byte[] getBuffer();

  abstract public int getSize(); // Return size of data written into buffer.

} // FileQueueDataConverter
