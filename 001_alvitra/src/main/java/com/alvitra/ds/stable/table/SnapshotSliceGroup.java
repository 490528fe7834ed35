package com.alvitra.ds.stable.table;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.utils.BitmapBackedSelection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits the shown rows of a snapshot into one slice per distinct combination of values in the
 * split columns, in order of first appearance. Without split columns all rows form one slice,
 * even when there are none.
 */
public class SnapshotSliceGroup {

    private final List<Column> splitColumns = new ArrayList<>();
    private final List<SnapshotSlicePair> slices = new ArrayList<>();

    public SnapshotSliceGroup(Snapshot table, String[] splitColumnNames) {
        for (String columnName : splitColumnNames) {
            splitColumns.add(table.column(columnName));
        }
        if (splitColumns.isEmpty()) {
            slices.add(new SnapshotSlicePair(new SnapshotSlice(table, table.getSelection()), -1));
            return;
        }
        Map<List<Object>, BitmapBackedSelection> groups = new LinkedHashMap<>();
        Map<List<Object>, Integer> firstRows = new LinkedHashMap<>();
        IntIterator iterator = table.getSelection().iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            List<Object> key = new ArrayList<>(splitColumns.size());
            for (Column column : splitColumns) {
                key.add(column.getObject(row));
            }
            BitmapBackedSelection rows = groups.get(key);
            if (rows == null) {
                rows = new BitmapBackedSelection();
                groups.put(key, rows);
                firstRows.put(key, row);
            }
            rows.add(row);
        }
        for (Map.Entry<List<Object>, BitmapBackedSelection> group : groups.entrySet()) {
            slices.add(new SnapshotSlicePair(new SnapshotSlice(table, group.getValue()), firstRows.get(group.getKey())));
        }
    }

    /**
     * The split columns of the grouped snapshot.
     */
    public List<Column> getSplitColumns() {
        return splitColumns;
    }

    public List<SnapshotSlicePair> getSlices() {
        return slices;
    }

    /**
     * A slice with the first of its rows, from which its values of the split columns are read; the
     * row is -1 when there are no split columns.
     */
    public static class SnapshotSlicePair {

        private final SnapshotSlice slice;
        private final int row;

        public SnapshotSlicePair(SnapshotSlice slice, int row) {
            this.slice = slice;
            this.row = row;
        }

        public SnapshotSlice getSlice() {
            return slice;
        }

        public int getRow() {
            return row;
        }
    }
}
