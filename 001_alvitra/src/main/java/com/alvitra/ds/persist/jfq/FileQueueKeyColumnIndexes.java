package com.alvitra.ds.persist.jfq;

// Keys may have 1...N columns indexes.
public interface FileQueueKeyColumnIndexes
{

  /**
   * Indexes into the row array of the columns that form a key.
   */
  int[] getColumnIndexes();

} // FileQueueKeyColumnIndexes
