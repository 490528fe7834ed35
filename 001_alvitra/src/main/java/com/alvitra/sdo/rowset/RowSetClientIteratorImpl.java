/*
 * Serves the elements of a forward-only Iterator as a one-column remote row set, numbered after
 * the rows already in the given RowSet. The constructor pre-reads one element into last, and index
 * counts the rows before it, so getRow gives the 1-based position of that pending element.
 * absolute only moves forward by consuming the iterator, and fetchRows uses it to position the
 * cursor before copying rows out.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class implements {@link RowSetClient} interface to provide access
 * to an {@link Iterator} as service.
 */
public class RowSetClientIteratorImpl implements RowSetClient {

    private Iterator iterator;
    private RowSetProxy proxy;
    private int index;
    private Object last = null;
    private boolean isAfterLast = false;

    public RowSetClientIteratorImpl(int fetchSize, Iterator iterator, RowSet rowSet) {
        this.iterator = iterator;
        proxy = new RowSetProxy(rowSet);
        try {
            proxy.setFetchSize(fetchSize);
        }
        catch (SQLException exception) {
        }
        // Numbering continues after the rowSet's existing rows; the iterator must hold at least
        // one element, since next is called here.
        this.index = rowSet.getRowCount();
        this.last = iterator.next();
    }

    /**
     * Hands the proxy out once; any later call returns null.
     */
    @Override
    public AccessibleObjectProxy getProxy() {
        AccessibleObjectProxy result = proxy;
        proxy = null;
        return result;
    }

    @Override
    public void close() throws IOException {
        if (this.iterator instanceof Closeable) {
            ((Closeable)this.iterator).close();
        }
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return isAfterLast;
    }

    @Override
    public boolean isLast() throws SQLException {
        return !isAfterLast && !iterator.hasNext();
    }

    @Override
    public boolean last() throws SQLException {
        while (this.iterator.hasNext()) {
            this.last = this.iterator.next();
            index++;
        }
        return index >= 0;
        
    }

    @Override
    public int getRow() throws SQLException {
        return index + 1;
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        // Turns the target into a count of forward steps, e.g. index 10 and row 13 gives 2 steps,
        // leaving index 12 and getRow 13; a target behind the cursor gives a negative count and
        // returns false.
        row -= (index + 1);
        while ((row > 0) && iterator.hasNext()) {
            this.last = this.iterator.next();
            index++;
            row--;
        }
        return row == 0;
    }

    @Override
    public Object[][] fetchRows(int offset, int fetchSize) throws SQLException {
        if (offset < 0) {
            throw new SQLException("Wrong offset passed to forward only iterator, offset: " + offset + ".");
        }
        if (!absolute(offset + 1)) {
            throw new SQLException("Failed to set cursor position to " + offset);
        }
        if (isAfterLast()) {
            return new Object[0][];
        }
        Object[][] result;
        if (fetchSize > 0) {
            result = new Object[fetchSize][];
        }
        else {
            result = new Object[1][];
        }
        // Each element becomes a one-column row; with fetchSize at most 0 the loop reads to the
        // end, doubling the buffer from 1, and the result is trimmed to count.
        int count = 0;
        do {
            if (count >= result.length) {
                result = Arrays.copyOf(result, result.length * 2);
            }
            result[count] = new Object[1];
            result[count][0] = last;
            // Set only after the pending element is stored, so the final element is still
            // returned.
            isAfterLast = !iterator.hasNext();
            if (!isAfterLast) {
                last = iterator.next();
            }
            count++;
            index++;
        }
        while (!isAfterLast && (fetchSize <= 0 || count < fetchSize));
        if (count < result.length) {
            result = Arrays.copyOf(result, count);
        }
        return result;
    }

}
