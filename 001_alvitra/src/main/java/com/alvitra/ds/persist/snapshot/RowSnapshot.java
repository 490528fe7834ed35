/*
 * Represents a snapshot-table row by its position in a RowStoreSnapshot, which is also stored as
 * the Row's position, and can put off reading its values until they are asked for.
 */
package com.alvitra.ds.persist.snapshot;

import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.table.SnapshotDataspaceTable;

public class RowSnapshot extends Row {
    private final RowStoreSnapshot rowStore;
    private final boolean lazy;
    private final int rowIndex;

    public RowSnapshot(RowStoreSnapshot rowStore, SnapshotDataspaceTable table, Object data[], boolean lazy, int rowIndex) {
        super(table, data);

        this.rowStore = rowStore;
        this.lazy = lazy;
        this.rowIndex = rowIndex;
        position = rowIndex;
    }

    /**
     * Reads and caches the whole row on the first call when lazy; later calls return the cached
     * array.
     */
    public Object[] getData() {
        if (lazy && rowData == null) {
            rowData = rowStore.readRow(rowIndex);
        }
        return rowData;
    }

    public boolean isLazy() {
        return lazy;
    }

    /**
     * A lazy row reads one column from the store unless the cached value is non-null, so null
     * values are fetched again on each call.
     */
    public Object getData(int i) {
        if (lazy) {
            if (!lazy || rowData == null || rowData[i] == null) {
                return rowStore.readRowColumn(rowIndex, i);
            }
        }
        return rowData[i];
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
