package com.alvitra.ds.replication;

import com.alvitra.ds.types.Type;
import com.alvitra.sdo.CloneableDataObject;

/**
 * Describes a column by its name and JDBC type attributes.
 */
public class SimpleColumnDescriptor extends CloneableDataObject {
    private String columnName = null;
    /**
     * A value of -1 marks a descriptor whose type has not been set. The constructor always
     * overwrites it.
     */
    private int jdbcType = -1;
    private int jdbcPrecision;
    private int jdbcScale;
    private String typeName;

    /**
     * Constructs a SimpleColumnDescriptor by column name and column type.
     *
     * @param nameString column name
     * @param dataType   column type
     */
    public SimpleColumnDescriptor(String nameString, Type dataType) {
        // Every JDBC attribute is copied from the type when the descriptor is built, so later
        // changes to the type do not show here.
        columnName = nameString;
        jdbcType = dataType.getJDBCTypeCode();
        jdbcPrecision = dataType.getJDBCPrecision();
        jdbcScale = dataType.getJDBCScale();
        typeName = dataType.getNameString();
    }

    public String getColumnName() {
        return columnName;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    public int getJdbcScale() {
        return jdbcScale;
    }

    public int getJdbcPrecision() {
        return jdbcPrecision;
    }

    @Override
    public SimpleColumnDescriptor clone() {
        return (SimpleColumnDescriptor) super.clone();
    }

    public String getTypeName() {
        return typeName;
    }
}
