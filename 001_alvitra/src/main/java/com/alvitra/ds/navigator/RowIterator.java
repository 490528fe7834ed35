package com.alvitra.ds.navigator;

import com.alvitra.ds.persist.row.Row;

/**
 * Iterator over the rows of a table, an index or a result.
 */
public interface RowIterator {

    /** Returns the next row, or null when there is none. */
    Row getNextRow();

    /** Returns the data of the next row, or null when there is none. */
    Object[] getNext();

    boolean hasNext();

    /** Removes the row last returned. */
    void remove();

    /**
     * Limits the columns that are read to those marked true.
     *
     * @return true if the iterator supports it
     */
    boolean setRowColumns(boolean[] columns);

    /** Frees the resources held by the iterator. */
    void release();

    /** Returns the id of the current row. */
    long getRowId();
}
