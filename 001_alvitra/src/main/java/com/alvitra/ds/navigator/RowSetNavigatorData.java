package com.alvitra.ds.navigator;

import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.session.Session;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A navigator of the rows a query builds inside the session. It keeps the stored row with the
 * data of a row that came from a table, and serves as a range iterator for expressions that
 * read its current row.
 */
public class RowSetNavigatorData extends RowSetNavigator {

    static final Object[][] emptyTable = new Object[0][];
    static final Row[]      emptyRows  = new Row[0];

    /** The data of the rows. */
    Object[][] table = emptyTable;

    /** The stored rows, where the rows came from a table; else null entries. */
    Row[] rows = emptyRows;

    public RowSetNavigatorData(Session session) {
        super(session);
    }

    /**
     * Makes a navigator of the rows of the given navigator; the cursor of the source is left
     * before its first row.
     */
    public RowSetNavigatorData(Session session, RowSetNavigator navigator) {

        super(session);

        navigator.beforeFirst();

        while (navigator.next()) {
            Row row = navigator.getCurrentRow();

            if (row == null) {
                add(navigator.getCurrent());
            } else {
                addRow(row);
            }
        }

        navigator.beforeFirst();
    }

    @Override
    public Object[] getCurrent() {

        if (currentPos < 0 || currentPos >= size) {
            return null;
        }

        return table[currentPos];
    }

    @Override
    public Row getCurrentRow() {

        if (currentPos < 0 || currentPos >= size) {
            return null;
        }

        return rows[currentPos];
    }

    @Override
    public void setCurrent(Object[] data) {

        if (currentPos >= 0 && currentPos < size) {
            table[currentPos] = data;
        }
    }

    @Override
    public void add(Object[] data) {
        ensureCapacity();

        table[size] = data;
        rows[size]  = null;

        size++;
    }

    @Override
    public boolean addRow(Row row) {
        ensureCapacity();

        table[size] = row.getData();
        rows[size]  = row;

        size++;

        return true;
    }

    private void ensureCapacity() {

        if (size == table.length) {
            int capacity = table.length == 0 ? 8 : table.length * 2;

            table = Arrays.copyOf(table, capacity);
            rows  = Arrays.copyOf(rows, capacity);
        }
    }

    @Override
    public void removeCurrent() {

        if (currentPos < 0 || currentPos >= size) {
            return;
        }

        System.arraycopy(table, currentPos + 1, table, currentPos, size - currentPos - 1);
        System.arraycopy(rows, currentPos + 1, rows, currentPos, size - currentPos - 1);

        size--;

        table[size] = null;
        rows[size]  = null;

        currentPos--;
    }

    @Override
    public void clear() {
        table = emptyTable;
        rows  = emptyRows;
        size  = 0;

        reset();
    }

    @Override
    public void release() {
        clear();
    }

    /**
     * Sorts the rows; the cursor goes before the first row.
     */
    public void sort(Comparator<Object[]> comparator) {

        Integer[] order = new Integer[size];

        for (int i = 0; i < size; i++) {
            order[i] = i;
        }

        Arrays.sort(order, (a, b) -> comparator.compare(table[a], table[b]));

        Object[][] sortedTable = new Object[table.length][];
        Row[]      sortedRows  = new Row[rows.length];

        for (int i = 0; i < size; i++) {
            sortedTable[i] = table[order[i]];
            sortedRows[i]  = rows[order[i]];
        }

        table = sortedTable;
        rows  = sortedRows;

        reset();
    }

    /**
     * Keeps the rows from the 0-based offset on, at most limit of them; a limit of 0 or less
     * keeps all rows after the offset.
     */
    public void trim(int offset, int limit) {

        offset = Math.min(Math.max(offset, 0), size);

        int count = size - offset;

        if (limit > 0 && limit < count) {
            count = limit;
        }

        table = Arrays.copyOfRange(table, offset, offset + count);
        rows  = Arrays.copyOfRange(rows, offset, offset + count);
        size  = count;

        reset();
    }
}
