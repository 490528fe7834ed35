package com.alvitra.ds.stable.table;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.index.SAVLIndex;
import com.alvitra.ds.stable.index.SIndex;
import com.alvitra.ds.stable.index.SIndexType;
import com.alvitra.ds.stable.index.SReadOnlyIndex;
import com.alvitra.ds.stable.lists.IntIterator;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.utils.BitmapBackedSelection;
import com.alvitra.ds.stable.utils.ContinuousSelection;
import com.alvitra.ds.stable.utils.Selection;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Columnar table of a snapshot collection. All columns hold the same number of stored rows; a
 * deleted row keeps its data and is only marked in the deleted rows until defrag removes it. The
 * table keeps its indexes up to date through the change notifications of its columns.
 */
public class SnapshotTable implements Snapshot {

    private final String name;
    private final List<Column> columns = new ArrayList<>();
    private final Map<String, SIndex> sIndexes = new LinkedHashMap<>();
    private DeletedRowsSelection deletedRows = new DeletedRowsSelection();

    /**
     * While above zero, column notifications are not passed on to the indexes; appendRow and the
     * bulk operations set it and update the indexes themselves.
     */
    private int notificationsSuspended = 0;

    protected SnapshotTable(String name) {
        this.name = name;
    }

    public static SnapshotTable create(String name) {
        return new SnapshotTable(name);
    }

    @Override
    public String name() {
        return name;
    }

    // ---- columns

    /**
     * Adds the column at the end and attaches it to this table.
     */
    public void addColumn(Column column) {
        addColumn(columns.size(), column);
    }

    public void addColumn(int index, Column column) {
        columns.add(index, column);
        column.setSnapshotTable(this);
        renumberColumns(index);
    }

    /**
     * Removes the column, and every index that uses it.
     */
    public Column removeColumn(int index) {
        Column column = columns.remove(index);
        for (SIndex sIndex : new ArrayList<>(sIndexes.values())) {
            if (sIndex.getColumns().contains(column)) {
                sIndexes.remove(sIndex.getName());
            }
        }
        column.setSnapshotTable(null);
        column.setIndex(-1);
        renumberColumns(index);
        return column;
    }

    private void renumberColumns(int from) {
        for (int i = from; i < columns.size(); i++) {
            columns.get(i).setIndex(i);
        }
    }

    @Override
    public int columnCount() {
        return columns.size();
    }

    @Override
    public Column column(int index) {
        return columns.get(index);
    }

    @Override
    public Column column(String columnName) {
        for (Column column : columns) {
            if (column.name().equals(columnName)) {
                return column;
            }
        }
        throw new DataspaceException("Column '" + columnName + "' does not exist in snapshot table '" + name + "'.");
    }

    @Override
    public List<Column> columns() {
        return Collections.unmodifiableList(columns);
    }

    // ---- rows

    /**
     * Number of stored rows, deleted rows included.
     */
    public int rowCountWithDeleted() {
        return columns.isEmpty() ? 0 : columns.get(0).dataSize();
    }

    @Override
    public int rowCount() {
        return rowCountWithDeleted() - deletedRows.count();
    }

    @Override
    public boolean isEmpty() {
        return rowCount() == 0;
    }

    /**
     * Returns a new selection of the rows that are not deleted.
     */
    @Override
    public Selection getSelection() {
        int count = rowCountWithDeleted();
        if (deletedRows.isEmpty()) {
            return new ContinuousSelection(count);
        }
        BitSet rows = new BitSet(count);
        rows.set(0, count);
        rows.andNot(deletedRows.toBitSet());
        return new BitmapBackedSelection(rows);
    }

    public DeletedRowsSelection getDeletedRows() {
        return deletedRows;
    }

    void setDeletedRows(DeletedRowsSelection deletedRows) {
        this.deletedRows = deletedRows;
    }

    /**
     * Runs rowAppender, which appends one value to every column, and then adds the new row to the
     * indexes. When either step fails the row is taken out again and the failure is rethrown.
     */
    public void appendRow(Runnable rowAppender) {
        int row = rowCountWithDeleted();
        notificationsSuspended++;
        try {
            rowAppender.run();
        } catch (RuntimeException exception) {
            truncateColumns(row);
            throw exception;
        } finally {
            notificationsSuspended--;
        }
        List<SIndex> updated = new ArrayList<>();
        try {
            for (SIndex sIndex : sIndexes.values()) {
                updated.add(sIndex);
                sIndex.onColumnDataAppended(row);
            }
        } catch (RuntimeException exception) {
            // Indexes ignore the removal of a row they do not hold, so the index that failed is
            // told as well.
            for (SIndex sIndex : updated) {
                sIndex.onColumnDataRemoved(row);
            }
            notificationsSuspended++;
            try {
                truncateColumns(row);
            } finally {
                notificationsSuspended--;
            }
            throw exception;
        }
    }

    /**
     * Appends the shown rows of another snapshot, matching columns by name; a column the other
     * snapshot lacks gets missing values. On failure every appended row is taken out again and
     * the indexes are rebuilt. Returns the number of rows appended.
     */
    public int appendWithRollback(Snapshot other) {
        int oldRowCount = rowCountWithDeleted();
        Column[] sources = new Column[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            for (Column column : other.columns()) {
                if (column.name().equals(columns.get(i).name())) {
                    sources[i] = column;
                }
            }
        }
        int count = 0;
        notificationsSuspended++;
        try {
            IntIterator iterator = other.getSelection().iterator();
            while (iterator.hasNext()) {
                int row = iterator.nextInt();
                for (int i = 0; i < columns.size(); i++) {
                    if (sources[i] != null) {
                        columns.get(i).append(sources[i], row);
                    } else {
                        columns.get(i).appendMissing();
                    }
                }
                count++;
            }
            for (SIndex sIndex : sIndexes.values()) {
                for (int row = oldRowCount; row < oldRowCount + count; row++) {
                    sIndex.onColumnDataAppended(row);
                }
            }
        } catch (RuntimeException exception) {
            truncateColumns(oldRowCount);
            rebuildIndexes();
            throw exception;
        } finally {
            notificationsSuspended--;
        }
        return count;
    }

    /**
     * Appends the shown rows of another snapshot to this table.
     */
    @RPLMethod(
            syntax = "(<table>)",
            samples = "myTable.insert(otherTable.where(age.isGreaterThan(30)))",
            description = "Appends the rows of the given table, matching columns by name, and returns their number."
    )
    public int insert(Snapshot other) {
        return appendWithRollback(other);
    }

    /**
     * Marks the row deleted. The AVL indexes drop it at once; read-only indexes skip deleted rows.
     */
    public void deleteRow(int row) {
        if (row < 0 || row >= rowCountWithDeleted()) {
            throw new IndexOutOfBoundsException("Row " + row + " is out of bounds for size " + rowCountWithDeleted() + ".");
        }
        if (deletedRows.add(row)) {
            for (SIndex sIndex : sIndexes.values()) {
                if (sIndex.getType() == SIndexType.AVL) {
                    sIndex.onColumnDataRemoved(row);
                }
            }
        }
    }

    /**
     * Deletes the selected rows that are not deleted yet and returns their number.
     */
    @RPLMethod(
            syntax = "(<column name>.<is method name>(...) {and | or | and not} ....)",
            samples = "myTable.deleteWhere(age.isGreaterThan(30))",
            description = "Deletes the rows matching the condition and returns their number."
    )
    public int deleteWhere(Selection selection) {
        int count = 0;
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            int row = iterator.nextInt();
            if (!deletedRows.contains(row)) {
                deleteRow(row);
                count++;
            }
        }
        return count;
    }

    /**
     * Removes all rows.
     */
    public void clear() {
        notificationsSuspended++;
        try {
            for (Column column : columns) {
                column.clear();
            }
        } finally {
            notificationsSuspended--;
        }
        deletedRows.clear();
        for (SIndex sIndex : sIndexes.values()) {
            sIndex.onColumnDataCleared();
        }
    }

    /**
     * Removes the deleted rows for good, moving the remaining rows down, and with withTrim also
     * releases unused capacity.
     */
    public void defrag(boolean withTrim) {
        int count = rowCountWithDeleted();
        int[] moveMap = new int[count];
        int kept = 0;
        for (int row = 0; row < count; row++) {
            if (!deletedRows.contains(row)) {
                moveMap[row] = ++kept;
            }
        }
        if (kept == count) {
            if (withTrim) {
                trimToSize();
            }
            return;
        }
        for (Column column : columns) {
            column.defrag(moveMap, withTrim);
        }
        deletedRows.clear();
        for (SIndex sIndex : sIndexes.values()) {
            if (sIndex.getType() == SIndexType.READ_ONLY) {
                // A read-only index still lists the deleted rows, so it is built again.
                boolean built = sIndex.isBuilt();
                sIndex.reset();
                if (built) {
                    sIndex.build(getSelection());
                }
            } else if (sIndex.size() > 0) {
                sIndex.defrag(moveMap, withTrim);
            } else if (withTrim) {
                sIndex.trimToSize();
            }
        }
    }

    public void trimToSize() {
        for (Column column : columns) {
            column.trimToSize();
        }
        for (SIndex sIndex : sIndexes.values()) {
            sIndex.trimToSize();
        }
    }

    /**
     * Drops the rows from newSize on from every column; notifications must be suspended.
     */
    private void truncateColumns(int newSize) {
        for (Column column : columns) {
            while (column.dataSize() > newSize) {
                column.removeLast();
            }
        }
    }

    private void rebuildIndexes() {
        for (SIndex sIndex : sIndexes.values()) {
            boolean built = sIndex.isBuilt();
            sIndex.reset();
            if (built) {
                sIndex.build(getSelection());
            }
        }
    }

    /**
     * Returns a cursor on the first or the last row that is not deleted; next() on it yields that
     * row, or null when there is none.
     */
    public SIndex.RowIndex getRowIndex(boolean first) {
        int count = rowCountWithDeleted();
        int start = 0;
        if (!first) {
            start = count - 1;
            while (start >= 0 && deletedRows.contains(start)) {
                start--;
            }
            if (start < 0) {
                return new SReadOnlyIndex.RowIndexSequence(-1, 0, null);
            }
        }
        return new SReadOnlyIndex.RowIndexSequence(start, count, deletedRows);
    }

    // ---- indexes

    /**
     * Creates an index over the columns at the given positions. A new AVL index on an empty table
     * is built at once, so that it follows the rows appended later; any other index has to be
     * built before use.
     */
    public SIndex createSIndex(String indexName, SIndexType type, boolean primaryKey, boolean unique, int[] columnIndexes) {
        if (sIndexes.containsKey(indexName)) {
            throw new DataspaceException("Index '" + indexName + "' already exists in snapshot table '" + name + "'.");
        }
        List<Column> indexColumns = new ArrayList<>();
        for (int columnIndex : columnIndexes) {
            indexColumns.add(column(columnIndex));
        }
        SIndex sIndex;
        if (type == SIndexType.READ_ONLY) {
            sIndex = new SReadOnlyIndex(indexName, indexColumns);
        } else {
            sIndex = new SAVLIndex(indexName, primaryKey, unique, indexColumns);
            if (rowCountWithDeleted() == 0) {
                sIndex.build();
            }
        }
        sIndexes.put(indexName, sIndex);
        return sIndex;
    }

    /**
     * Adds an index restored from storage.
     */
    void addSIndex(SIndex sIndex) {
        sIndexes.put(sIndex.getName(), sIndex);
    }

    public SIndex getSIndex(String indexName) {
        return sIndexes.get(indexName);
    }

    public SIndex removeSIndex(String indexName) {
        return sIndexes.remove(indexName);
    }

    public List<SIndex> listSIndexes() {
        return new ArrayList<>(sIndexes.values());
    }

    /**
     * Returns the primary key index, or null.
     */
    public SIndex getPrimaryKey() {
        for (SIndex sIndex : sIndexes.values()) {
            if (sIndex.isPrimaryKey()) {
                return sIndex;
            }
        }
        return null;
    }

    // ---- column notifications

    /**
     * The indexes over the column at columnIndex, or none while notifications are suspended.
     */
    private List<SIndex> indexesOf(int columnIndex) {
        List<SIndex> result = new ArrayList<>();
        if (notificationsSuspended > 0 || columnIndex < 0 || columnIndex >= columns.size()) {
            return result;
        }
        Column column = columns.get(columnIndex);
        for (SIndex sIndex : sIndexes.values()) {
            if (sIndex.getColumns().contains(column)) {
                result.add(sIndex);
            }
        }
        return result;
    }

    public void onColumnDataAppended(int columnIndex, int dataIndex) {
        for (SIndex sIndex : indexesOf(columnIndex)) {
            sIndex.onColumnDataAppended(dataIndex);
        }
    }

    public void onColumnDataRemoved(int columnIndex, int dataIndex) {
        for (SIndex sIndex : indexesOf(columnIndex)) {
            sIndex.onColumnDataRemoved(dataIndex);
        }
    }

    public void onColumnDataChanged(int columnIndex, int dataIndex) {
        for (SIndex sIndex : indexesOf(columnIndex)) {
            sIndex.onColumnDataChanged(dataIndex);
        }
    }

    public void onColumnDataCleared(int columnIndex) {
        for (SIndex sIndex : indexesOf(columnIndex)) {
            sIndex.onColumnDataCleared();
        }
    }

    /**
     * The column was reordered as a whole, so its indexes are built again.
     */
    public void onColumnDataFullyUpdated(int columnIndex) {
        for (SIndex sIndex : indexesOf(columnIndex)) {
            boolean built = sIndex.isBuilt();
            sIndex.reset();
            if (built) {
                sIndex.build(getSelection());
            }
        }
    }

    // ---- copies

    @Override
    public SnapshotTable emptyCopy() {
        SnapshotTable copy = new SnapshotTable(name);
        for (Column column : columns) {
            copy.addColumn(column.emptyCopy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return "Snapshot table " + name + ": " + rowCount() + " rows, " + columnCount() + " columns";
    }
}
