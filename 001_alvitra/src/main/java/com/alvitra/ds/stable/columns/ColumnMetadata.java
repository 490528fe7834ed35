package com.alvitra.ds.stable.columns;

/**
 * Description of a column as stored with a saved snapshot table: enough to create an empty column
 * of the same kind, with its id, before its data is read.
 */
public class ColumnMetadata {

    private final String id;
    private final String name;
    private final ColumnType type;
    /**
     * Number of stored rows, deleted ones included.
     */
    private final int size;
    private final int precision;
    private final int scale;

    public ColumnMetadata(Column column) {
        this.id = column.id();
        this.name = column.name();
        this.type = column.type();
        this.size = column.dataSize();
        this.precision = column.getPrecision();
        this.scale = column.getScale();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ColumnType getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }
}
