/*
 * A cursor over one queue file's rows that moves both ways. seekTo places it using a key
 * comparator, a seek type and an inclusive flag. After that, whole rows or just their keys are
 * read forward or backward, or skipped. getMinKeys and getMaxKeys report the file's key range, and
 * FileQueueFile.init relies on them.
 */
package com.alvitra.ds.persist.jfq;

import java.io.IOException;

public abstract class FileQueueReader implements AutoCloseable
{

  private long lastReadSizeInBytes;

  abstract public Object[] getMinKeys() throws IOException;

  abstract public Object[] getMaxKeys() throws IOException;

  abstract public long seekTo(FileQueueKeyComparator comparator, FileQueueKeyColumnIndexes keyColumnIndexer, FileQueueFilesManager.SeekType seekType, boolean inclusive) throws IOException;

  abstract public boolean hasNext() throws IOException;

  abstract public boolean hasPrevious() throws IOException;

  abstract public Object[] nextKey() throws IOException;

  abstract public Object[] nextRow() throws IOException;

  abstract public void skipNext() throws IOException;

  abstract public Object[] previousKey() throws IOException;

  abstract public Object[] previousRow() throws IOException;

  abstract public void skipPrevious() throws IOException;

  abstract public long getLastReadSizeInBytes();

  public abstract long length() throws IOException;

  @Override
  public abstract void close();

  public abstract boolean isClosed();

} // FileQueueReader
