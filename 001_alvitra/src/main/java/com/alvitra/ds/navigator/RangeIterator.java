package com.alvitra.ds.navigator;

import com.alvitra.ds.persist.row.Row;

/**
 * A row iterator that expressions read through: it stands at a range position of the session
 * context, and the column expressions of that range read the current row.
 */
public interface RangeIterator extends RowIterator {

    boolean isBeforeFirst();

    /** Moves to the next row; returns false after the last. */
    boolean next();

    Row getCurrentRow();

    Object[] getCurrent();

    Object getCurrent(int i);

    /** Replaces the data of the current row, as a trigger may do. */
    void setCurrent(Object[] data);

    /** Goes back to before the first row. */
    void reset();

    /** The index of the iterator in the range iterators of the session context. */
    int getRangePosition();
}
