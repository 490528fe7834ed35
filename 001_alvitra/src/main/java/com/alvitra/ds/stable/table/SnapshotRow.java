/*
 * Pairs a snapshot with one row number and reads that row's cells by column position or by name.
 * Each getter asks the snapshot for the column on every call and reads the stored row, so the row
 * object holds no values of its own.
 */
package com.alvitra.ds.stable.table;

/**
 * One row of a snapshot, read through its columns. A missing value reads as null.
 */
public class SnapshotRow {

    private final Snapshot snapshot;
    private final int row;

    public SnapshotRow(Snapshot snapshot, int row) {
        this.snapshot = snapshot;
        this.row = row;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    /**
     * The row number in the underlying table.
     */
    public int getRowIndex() {
        return row;
    }

    public Object getObject(int columnIndex) {
        return snapshot.column(columnIndex).getObject(row);
    }

    public Object getObject(String columnName) {
        // Lookup by name goes through snapshot.column(String); for a SnapshotTable an unknown name
        // throws DataspaceException.
        return snapshot.column(columnName).getObject(row);
    }

    public String getString(int columnIndex) {
        return snapshot.column(columnIndex).getString(row);
    }

    public String getString(String columnName) {
        return snapshot.column(columnName).getString(row);
    }

    public boolean isMissing(int columnIndex) {
        return snapshot.column(columnIndex).isMissing(row);
    }

    public boolean isMissing(String columnName) {
        return snapshot.column(columnName).isMissing(row);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < snapshot.columnCount(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            // Each column is shown as name=value in column order, using getString for the value,
            // so two columns a and b with 1 and x give [a=1, b=x].
            builder.append(snapshot.column(i).name()).append('=').append(getString(i));
        }
        return builder.append(']').toString();
    }
}
