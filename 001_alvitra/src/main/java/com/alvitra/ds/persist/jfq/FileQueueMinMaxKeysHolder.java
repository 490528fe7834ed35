/*
 * Holds a file's row count and the key values of its first and last appended rows. Both key arrays
 * are indexed by column number, and only key columns are filled.
 */
package com.alvitra.ds.persist.jfq;

public class FileQueueMinMaxKeysHolder
{

  private FileQueueRowTypesKeysHolder typesKeyHolder;

  private Object[] minKeys;

  private Object[] maxKeys;

  private int rowsCount;

  public FileQueueMinMaxKeysHolder(FileQueueRowTypesKeysHolder typesKeyHolder)
  {
    this.typesKeyHolder = typesKeyHolder;
  }

  public FileQueueMinMaxKeysHolder(FileQueueRowTypesKeysHolder typesKeyHolder, Object[] data)
  {
    this(typesKeyHolder);

    reassignKeysFrom(data);
  }

  /**
   * Arrays are sized maxKeyIndex + 1 so column indexes can be used directly, and the slots of
   * non-key columns stay null. Min keys are copied only on the first call after creation or reset.
   * Max keys are copied on every call, so they follow the latest row.
   */
  public void reassignKeysFrom(Object[] data)
  {
    if (minKeys == null)
    {
      // Min keys should be initiated only initially.
      minKeys = new Object[typesKeyHolder.getMaxKeyIndex() + 1];

      for (FileQueueRowTypesKeysHolder.KeyHolderSingle index: typesKeyHolder.getKeys())
        for (int i: index.getColumnIndexesSorted())
          minKeys[i] = data[i];
    } // if

    if (maxKeys == null)
      maxKeys = new Object[typesKeyHolder.getMaxKeyIndex() + 1];

    // Max keys should be always reassigned.
    for (FileQueueRowTypesKeysHolder.KeyHolderSingle index: typesKeyHolder.getKeys())
      for (int i: index.getColumnIndexesSorted())
        maxKeys[i] = data[i];
  }

  /**
   * Takes the other holder's arrays by reference, so they are shared, not copied. The row count is
   * left unchanged.
   */
  public void reassignKeysFrom(FileQueueMinMaxKeysHolder minMaxKeysHolder)
  {
    if (minKeys == null)
      minKeys = minMaxKeysHolder.minKeys;

    // Max keys should be always reassigned.
    maxKeys = minMaxKeysHolder.maxKeys;
  }

  public void setMinKeys(Object[] minKeys)
  {
    this.minKeys = minKeys;
  }

  public void setMaxKeys(Object[] maxKeys)
  {
    this.maxKeys = maxKeys;
  }

  public Object[] getMinKeys()
  {
    return minKeys;
  }

  public Object[] getMaxKeys()
  {
    return maxKeys;
  }

  public int getRowsCount()
  {
    return rowsCount;
  }

  public void setRowsCount(int rowsCount)
  {
    this.rowsCount = rowsCount;
  }

  public void incrementRowsCount(int count)
  {
    rowsCount += count;
  }

  public void reset()
  {
    minKeys = null;
    maxKeys = null;
    rowsCount = 0;
  }

} // FileQueueMinMaxKeysHolder
