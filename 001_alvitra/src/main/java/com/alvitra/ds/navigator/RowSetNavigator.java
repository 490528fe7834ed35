package com.alvitra.ds.navigator;

import com.alvitra.ds.error.Error;
import com.alvitra.ds.io.rowio.RowInputBinary;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.session.SessionInterface;
import com.alvitra.ds.types.Type;

import org.hsqldb.lib.DataOutputStream;
import org.hsqldb.lib.HsqlByteArrayOutputStream;

import java.io.DataInput;
import java.io.IOException;

/**
 * The rows of a result, with a cursor. The cursor starts before the first row; positions run
 * from 0 to size - 1, and size stands after the last row.
 * <p>
 * A navigator is also a range iterator, so the expressions of a statement can read its current
 * row from a range position of the session context.
 */
public abstract class RowSetNavigator implements RangeIterator {

    /** The session the rows belong to; on the client side the connection. */
    protected SessionInterface session;

    /** Id under which the session keeps the navigator for later block requests; 0 if not kept. */
    protected long id;

    /** Number of rows. */
    protected int size;

    /** Cursor position, -1 before the first row. */
    protected int currentPos = -1;

    /** Range position of the navigator when it is used as a range iterator. */
    protected int rangePosition;

    public RowSetNavigator() {}

    public RowSetNavigator(SessionInterface session) {
        this.session = session;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSession(SessionInterface session) {
        this.session = session;
    }

    /** Returns the data of the current row, or null when the cursor is not on a row. */
    @Override
    public abstract Object[] getCurrent();

    /** Returns column i (0-based) of the current row. */
    @Override
    public Object getCurrent(int i) {

        Object[] current = getCurrent();

        if (current == null) {
            return null;
        }

        return current[i];
    }

    /** Returns the stored row of the current position; null for rows held only as data. */
    @Override
    public Row getCurrentRow() {
        return null;
    }

    /**
     * Returns the data of the current row after the change; for a navigator of rows that are
     * not changed it is the current row itself.
     */
    public Object[] getCurrentChangedData() {
        return getCurrent();
    }

    /** Appends a row. */
    public abstract void add(Object[] data);

    /** Appends a stored row; returns false if the navigator does not take stored rows. */
    public abstract boolean addRow(Row row);

    /** Removes the current row; the cursor stays before the row that follows. */
    public abstract void removeCurrent();

    /** Removes all rows. */
    public abstract void clear();

    /** Frees the rows; the navigator is empty afterwards. */
    @Override
    public abstract void release();

    @Override
    public void setCurrent(Object[] data) {
        throw Error.runtimeError(1500, "RowSetNavigator");
    }

    @Override
    public int getRangePosition() {
        return rangePosition;
    }

    public int getSize() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** Tells whether the rows are all held in this navigator. */
    public boolean isMemory() {
        return true;
    }

    // -- RowIterator

    @Override
    public boolean hasNext() {
        return currentPos < size - 1;
    }

    @Override
    public Object[] getNext() {
        return next() ? getCurrent() : null;
    }

    @Override
    public Row getNextRow() {
        return next() ? getCurrentRow() : null;
    }

    @Override
    public void remove() {
        removeCurrent();
    }

    @Override
    public boolean setRowColumns(boolean[] columns) {
        return false;
    }

    @Override
    public long getRowId() {
        return currentPos;
    }

    // -- RangeIterator and cursor movement

    @Override
    public boolean next() {

        if (hasNext()) {
            currentPos++;

            return true;
        }

        if (size != 0) {
            currentPos = size;
        }

        return false;
    }

    @Override
    public void reset() {
        currentPos = -1;
    }

    public void beforeFirst() {
        reset();
    }

    public void afterLast() {
        if (size > 0) {
            currentPos = size;
        }
    }

    public boolean first() {
        beforeFirst();

        return next();
    }

    public boolean last() {

        if (size == 0) {
            return false;
        }

        currentPos = size - 2;

        return next();
    }

    public boolean previous() {
        return relative(-1);
    }

    /** Moves to the row of the 0-based position; a position out of the rows leaves the cursor before the first or after the last row. */
    public boolean absolute(int position) {

        if (position < 0) {
            position += size;
        }

        if (position < 0) {
            beforeFirst();

            return false;
        }

        if (position >= size) {
            afterLast();

            return false;
        }

        currentPos = position - 1;

        return next();
    }

    public boolean relative(int rows) {

        int position = currentPos + rows;

        if (position < 0) {
            beforeFirst();

            return false;
        }

        return absolute(position);
    }

    /** Returns the 0-based position of the cursor. */
    public int getRowNumber() {
        return currentPos;
    }

    @Override
    public boolean isBeforeFirst() {
        return size > 0 && currentPos == -1;
    }

    public boolean isAfterLast() {
        return size > 0 && currentPos == size;
    }

    public boolean isFirst() {
        return size > 0 && currentPos == 0;
    }

    public boolean isLast() {
        return size > 0 && currentPos == size - 1;
    }

    // -- wire format

    /**
     * Writes the rows from the given 0-based position on, at most count rows: the id, the size
     * of the whole set, the offset and count of the block, then each row.
     */
    public void write(DataOutputStream out, RowOutputInterface rowOut, Type[] types, int offset,
                      int count) throws IOException {

        if (offset > size) {
            offset = size;
        }

        if (count < 0 || offset + count > size) {
            count = size - offset;
        }

        out.writeLong(id);
        out.writeInt(size);
        out.writeInt(offset);
        out.writeInt(count);

        int savedPos = currentPos;

        absolute(offset);

        for (int i = 0; i < count; i++) {
            writeRow(out, rowOut, types, getCurrent());
            next();
        }

        currentPos = savedPos;
    }

    /**
     * Writes one row: its length, then the values as the row output encodes them.
     */
    public static void writeRow(DataOutputStream out, RowOutputInterface rowOut, Type[] types,
                                Object[] data) throws IOException {

        rowOut.reset();
        rowOut.writeData(types.length, types, data, null, null);

        HsqlByteArrayOutputStream bytes = rowOut.getOutputStream();

        out.writeInt(bytes.size());
        out.write(bytes.getBuffer(), 0, bytes.size());
    }

    /**
     * Reads a row written by {@link #writeRow}. The bytes go after the four bytes that the row
     * input keeps for the row size.
     */
    public static Object[] readRow(DataInput in, RowInputBinary rowIn,
                                   Type[] types) throws IOException {

        int length = in.readInt();

        rowIn.resetRow(0, length + 4);
        in.readFully(rowIn.getBuffer(), 4, length);

        return rowIn.readData(types);
    }
}
