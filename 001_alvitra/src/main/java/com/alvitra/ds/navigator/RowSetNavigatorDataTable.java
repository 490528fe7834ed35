package com.alvitra.ds.navigator;

import com.alvitra.ds.error.Error;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.session.Session;

/**
 * A forward-only navigator that reads the rows of a table through a row iterator, one at a time,
 * instead of holding them. The size counts the rows read so far; the cursor cannot move back.
 */
public class RowSetNavigatorDataTable extends RowSetNavigatorData {

    /** The iterator over the rows of the table. */
    RowIterator iterator;

    /** The row at the cursor. */
    Row currentRow;

    public RowSetNavigatorDataTable(Session session, RowIterator iterator) {

        super(session);

        this.iterator = iterator;
    }

    @Override
    public Object[] getCurrent() {
        return currentRow == null ? null : currentRow.getData();
    }

    @Override
    public Row getCurrentRow() {
        return currentRow;
    }

    @Override
    public boolean hasNext() {
        return iterator != null && iterator.hasNext();
    }

    @Override
    public boolean next() {

        currentRow = iterator == null ? null : iterator.getNextRow();

        if (currentRow == null) {
            currentPos = size;

            return false;
        }

        currentPos++;
        size = currentPos + 1;

        return true;
    }

    @Override
    public boolean isMemory() {
        return false;
    }

    @Override
    public boolean isLast() {
        return currentRow != null && !hasNext();
    }

    @Override
    public boolean isAfterLast() {
        return currentRow == null && currentPos >= 0;
    }

    /** Only a navigator that has not moved yet can go before its first row. */
    @Override
    public void reset() {

        if (currentPos >= 0) {
            throw Error.error(3600);
        }
    }

    @Override
    public boolean absolute(int position) {

        if (position < currentPos) {
            throw Error.error(3600);
        }

        while (currentPos < position) {
            if (!next()) {
                return false;
            }
        }

        return currentRow != null;
    }

    @Override
    public void removeCurrent() {

        if (currentRow != null) {
            iterator.remove();
        }
    }

    @Override
    public void release() {

        if (iterator != null) {
            iterator.release();

            iterator = null;
        }

        currentRow = null;
    }

    @Override
    public void clear() {
        release();
    }
}
