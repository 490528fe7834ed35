package com.alvitra.ds.schema.column;

import com.alvitra.ds.types.Type;

/**
 * The description of a column as a result or a routine parameter sees it: the names of its
 * catalog, dataspace, table and column, its type and how it may be used.
 */
public class ColumnBase {

    /** The column may not hold null. */
    public static final byte NO_NULLS = 0;

    /** The column may hold null. */
    public static final byte NULLABLE = 1;

    private String   name;
    private String   table;
    private String   schema;
    private String   catalog;
    protected byte   parameterMode;
    protected boolean isIdentity;
    protected byte   nullability = NULLABLE;
    public Type      dataType;

    protected ColumnBase() {}

    public ColumnBase(String catalog, String schema, String table, String name) {

        this.catalog = catalog;
        this.schema  = schema;
        this.table   = table;
        this.name    = name;
    }

    public String getNameString() {
        return name;
    }

    public String getTableNameString() {
        return table;
    }

    public String getSchemaNameString() {
        return schema;
    }

    public String getCatalogNameString() {
        return catalog;
    }

    public void setType(Type type) {
        this.dataType = type;
    }

    public Type getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullability == NULLABLE;
    }

    public void setNullable(boolean value) {
        nullability = value ? NULLABLE : NO_NULLS;
    }

    public byte getNullability() {
        return isNullable() ? NULLABLE : NO_NULLS;
    }

    public boolean isIdentity() {
        return isIdentity;
    }

    /**
     * A column can be used in a search condition unless its type is one that cannot be
     * compared, such as a large object.
     */
    public boolean isSearchable() {
        return dataType != null && !dataType.isLobType();
    }

    public byte getParameterMode() {
        return parameterMode;
    }

    public void setParameterMode(byte mode) {
        this.parameterMode = mode;
    }
}
