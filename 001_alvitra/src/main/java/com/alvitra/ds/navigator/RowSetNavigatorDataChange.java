package com.alvitra.ds.navigator;

import com.alvitra.ds.error.Error;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The changes of a data change statement: the rows it deletes, the rows it updates with their
 * new data and the columns changed, and the data of the rows it inserts. A stored row is held
 * once; a second change of the same row is merged into the first.
 */
public class RowSetNavigatorDataChange extends RowSetNavigator {

    /** The stored rows; null for an inserted row. */
    Row[] rows = new Row[8];

    /** The new data of each row; null for a deleted row. */
    Object[][] changedData = new Object[8][];

    /** The columns changed in each updated row; null for a deleted or inserted row. */
    int[][] changedColumns = new int[8][];

    /** Position of each stored row, by row id. */
    final Map<Long, Integer> positions = new HashMap<>();

    public RowSetNavigatorDataChange() {}

    public RowSetNavigatorDataChange(Session session) {
        super(session);
    }

    /**
     * Adds a row to delete.
     *
     * @return false if the row is already in the set
     */
    @Override
    public boolean addRow(Row row) {

        if (positions.containsKey(row.getId())) {
            return false;
        }

        append(row, null, null);

        return true;
    }

    /**
     * Adds a row to update with its new data and the changed columns. When the row is already
     * in the set the changes are merged: a column that both changes set must get the same value.
     *
     * @return the new data of the row, or null if the row is already deleted in the set
     */
    public Object[] addRow(Session session, Row row, Object[] data, Type[] types,
                           int[] columnMap) {

        Integer position = positions.get(row.getId());

        if (position == null) {
            append(row, data, columnMap);

            return data;
        }

        Object[] currentData = changedData[position];

        if (currentData == null) {
            return null;
        }

        int[] currentColumns = changedColumns[position];

        for (int column : columnMap) {
            if (contains(currentColumns, column)) {
                if (types[column].compare(session, currentData[column], data[column]) != 0) {
                    throw Error.error(3900);
                }
            } else {
                currentData[column] = data[column];
                currentColumns      = Arrays.copyOf(currentColumns, currentColumns.length + 1);
                currentColumns[currentColumns.length - 1] = column;
            }
        }

        changedColumns[position] = currentColumns;

        return currentData;
    }

    /** Adds the data of a row to insert. */
    @Override
    public void add(Object[] data) {
        append(null, data, null);
    }

    private static boolean contains(int[] columns, int column) {

        if (columns == null) {
            return false;
        }

        for (int c : columns) {
            if (c == column) {
                return true;
            }
        }

        return false;
    }

    private void append(Row row, Object[] data, int[] columnMap) {

        if (size == rows.length) {
            int capacity = rows.length * 2;

            rows           = Arrays.copyOf(rows, capacity);
            changedData    = Arrays.copyOf(changedData, capacity);
            changedColumns = Arrays.copyOf(changedColumns, capacity);
        }

        rows[size]           = row;
        changedData[size]    = data;
        changedColumns[size] = columnMap;

        if (row != null) {
            positions.put(row.getId(), size);
        }

        size++;
    }

    /** Tells whether the row is in the set as a row to delete. */
    public boolean containsDeletedRow(Row row) {

        Integer position = positions.get(row.getId());

        return position != null && changedData[position] == null;
    }

    /** Returns the data of the current row as it is stored, or the inserted data. */
    @Override
    public Object[] getCurrent() {

        if (currentPos < 0 || currentPos >= size) {
            return null;
        }

        Row row = rows[currentPos];

        return row == null ? changedData[currentPos] : row.getData();
    }

    @Override
    public Row getCurrentRow() {

        if (currentPos < 0 || currentPos >= size) {
            return null;
        }

        return rows[currentPos];
    }

    /** Returns the new data of the current row; null for a row to delete. */
    @Override
    public Object[] getCurrentChangedData() {

        if (currentPos < 0 || currentPos >= size) {
            return null;
        }

        return changedData[currentPos];
    }

    /** Returns the columns changed in the current row. */
    public int[] getCurrentChangedColumns() {

        if (currentPos < 0 || currentPos >= size) {
            return null;
        }

        return changedColumns[currentPos];
    }

    @Override
    public void removeCurrent() {

        if (currentPos < 0 || currentPos >= size) {
            return;
        }

        if (rows[currentPos] != null) {
            positions.remove(rows[currentPos].getId());
        }

        int count = size - currentPos - 1;

        System.arraycopy(rows, currentPos + 1, rows, currentPos, count);
        System.arraycopy(changedData, currentPos + 1, changedData, currentPos, count);
        System.arraycopy(changedColumns, currentPos + 1, changedColumns, currentPos, count);

        size--;

        rows[size]           = null;
        changedData[size]    = null;
        changedColumns[size] = null;

        for (int i = currentPos; i < size; i++) {
            if (rows[i] != null) {
                positions.put(rows[i].getId(), i);
            }
        }

        currentPos--;
    }

    @Override
    public void clear() {
        Arrays.fill(rows, null);
        Arrays.fill(changedData, null);
        Arrays.fill(changedColumns, null);
        positions.clear();

        size = 0;

        reset();
    }

    @Override
    public void release() {
        clear();
    }
}
