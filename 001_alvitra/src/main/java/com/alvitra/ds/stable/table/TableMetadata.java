package com.alvitra.ds.stable.table;

import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.ColumnMetadata;
import com.alvitra.ds.stable.index.SIndex;
import com.alvitra.ds.stable.index.SIndexMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a saved snapshot table: its name, its stored row count and the metadata of its
 * columns and indexes, in table order.
 */
public class TableMetadata {

    private String name;
    private final int rowCount;
    private final List<ColumnMetadata> columns = new ArrayList<>();
    private final List<SIndexMetadata> indexes = new ArrayList<>();

    public TableMetadata(SnapshotTable table) {
        this.name = table.name();
        this.rowCount = table.rowCountWithDeleted();
        for (Column column : table.columns()) {
            columns.add(column.columnMetadata());
        }
        for (SIndex sIndex : table.listSIndexes()) {
            indexes.add(new SIndexMetadata(sIndex));
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Renames the saved table, for data copied to another table.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Number of stored rows, deleted ones included.
     */
    public int getRowCount() {
        return rowCount;
    }

    public List<ColumnMetadata> getColumns() {
        return columns;
    }

    public List<SIndexMetadata> getIndexes() {
        return indexes;
    }
}
