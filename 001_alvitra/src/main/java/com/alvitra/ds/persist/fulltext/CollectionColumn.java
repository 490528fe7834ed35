package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.schema.column.ColumnSchema;

/**
 * Represents a column in a full text collection.  Wraps an IndexColumn together with the operand
 * that connects it to the other columns.
 */
public class CollectionColumn
{
  /**
   * Operand joining this column's condition to the other columns of the collection when a search
   * is built.
   */
  public enum ColumnOperand
  {
    AND, OR, NOT
  }

  private ColumnOperand operand;
  private IndexColumn indexColumn;

  /**
   * Creates a new column of a collection.
   *
   * @param operand The operand with which this column is connected.
   * @param indexColumn The index column specification
   */
  public CollectionColumn(ColumnOperand operand, IndexColumn indexColumn)
  {
    this.operand = operand;
    this.indexColumn = indexColumn;
  }

  public ColumnOperand getOperand()
  {
    return operand;
  }

  public ColumnSchema getColumn()
  {
    // Delegates to the wrapped index column, so this throws NullPointerException if it was
    // constructed with a null index column.
    return indexColumn.getColumnSchema();
  }

  public IndexColumn getIndexColumn()
  {
    return indexColumn;
  }
}
