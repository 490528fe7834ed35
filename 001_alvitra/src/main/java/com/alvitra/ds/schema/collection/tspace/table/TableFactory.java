package com.alvitra.ds.schema.collection.tspace.table;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.AbstractCollectionFactory;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.rowset.MetaDataException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * AbstractCollection factory for creating Table AbstractCollection.
 */
public class TableFactory extends AbstractCollectionFactory {

    /**
     * Initialize fields which are not explicitly set using current resultSet instance.
     *
     * @param resultSet result set instance.
     */
    public void initFromResultSet(ResultSet resultSet) {
        // SQLException from JDBC metadata calls is rewrapped with a fixed state and code.
        try {
            // RowSet metadata carries no precision, scale or nullability, so these columns keep
            // the defaults: nullable false, precision and scale zero.
            if (resultSet instanceof RowSet) {
                initFromRowSet((RowSet) resultSet);
                return;
            }

            ResultSetMetaData metaData = resultSet.getMetaData();
            if (metaData == null) {
                throw new DataspaceException("Result set meta data is null.");
            }

            List<TableColumn> columns = new ArrayList<>();
            // JDBC columns are 1-based, so the loop runs from 1 through getColumnCount inclusive.
            for (int i = 1; i <= metaData.getColumnCount(); ++i) {
                TableColumn column = new TableColumn(metaData.getColumnName(i),
                        SQLType.typeForId(metaData.getColumnType(i), metaData.getColumnTypeName(i), metaData.getColumnClassName(i)));
                // Only columnNullable (1) counts. columnNullableUnknown (2) is treated as not
                // nullable, so the column gets "not null" in the create SQL.
                column.setNullable(metaData.isNullable(i) == 1);

                SQLTypeToken typeToken = SQLTypeToken.getTypeById(column.getType().getType());
                // Precision wins over length for types that allow both. Scale is set
                // unconditionally here, so a type allowing precision but not scale throws.
                if (typeToken != null && typeToken.allowPrecision()) {
                    column.setPrecision(metaData.getPrecision(i));
                    column.setScale(metaData.getScale(i));
                } else if (typeToken != null && typeToken.allowLength() && metaData.getPrecision(i) != 0) {
                    column.setLength(metaData.getPrecision(i));
                }

                columns.add(column);
            }
            // Replaces all columns; the implementation also clears the primary keys.
            setColumns(columns);
        } catch (SQLException error) {
            throw new DataspaceException(error, error.getMessage(), "00000", 458);
        }
    }


    /**
     * Initialize fields which are not explicitly set using current row set instance.
     *
     * @param rowSet row set instance.
     */
    public void initFromRowSet(RowSet rowSet) {
        RowMetaData metaData;

        try {
            metaData = rowSet.getMeta();
            if (metaData == null) {
                throw new DataspaceException("Row set meta data is null.");
            }

            List<TableColumn> columns = new ArrayList<>();
            for (int i = 1; i <= metaData.getColumnCount(); ++i) {
                TableColumn column = new TableColumn(metaData.getColumnName(i),
                        SQLType.typeForId(metaData.getColumnSQLType(i)));
                columns.add(column);
            }

            setColumns(columns);
        } catch (MetaDataException error) {
            throw new DataspaceException(error, error.getMessage(), "00000", 458);
        }
    }

    /**
     * Set columns of current table.
     *
     * @param columns list of column.
     */
    public void setColumns(List<TableColumn> columns) {
        invokeCollectionsMethod("setColumns", columns);
    }

    /**
     * Append columns of current table.
     *
     * @param columns list of column.
     */
    public void addColumns(List<TableColumn> columns) {
        invokeCollectionsMethod("addColumns", columns);
    }

    /**
     * Append column to current table.
     *
     * @param column column to append.
     */
    public void addColumn(TableColumn column) {
        invokeCollectionsMethod("addColumn", column);
    }

    /**
     * Look up column by name.
     *
     * @param columnName column name.
     * @return instance of TableColumn if column with specified name exists, otherwise null.
     */
    public TableColumn lookupColumn(String columnName) {
        return invokeCollectionsMethodWithReturn("lookupColumn", TableColumn.class, columnName);
    }

    /**
     * Check whether column with specified name exists.
     *
     * @param columnName column name.
     * @return boolean value.
     */
    public boolean containsColumn(String columnName) {
        return invokeCollectionsMethodWithReturn("containsColumn", Boolean.class, columnName).booleanValue();
    }

    /**
     * Return list of column names.
     *
     * @return collection of column names.
     */
    public List<String> listColumns() {
        return invokeCollectionsMethodWithReturn("listColumns", List.class);
    }

    /**
     * Returns list of columns.
     *
     * @return list of columns.
     */
    public List<TableColumn> getColumns() {
        return invokeCollectionsMethodWithReturn("getColumns", List.class);
    }

    /**
     * Set primary key column names.
     *
     * @param columns list of column names.
     */
    public void setPrimaryKeyColumns(String... columns) {
        List<String> primaryKeys = new ArrayList<>();
        for (String column : columns) {
            primaryKeys.add(column);
        }
        setPrimaryKeyColumns(primaryKeys);
    }

    /**
     * Set primary key column names.
     *
     * @param columns list of column names.
     */
    public void setPrimaryKeyColumns(List<String> columns) {
        // Non-ArrayList inputs are copied into an ArrayList, which keeps the argument's runtime
        // class uniform for the reflective call. Null passes through unchanged.
        if (columns != null && !(columns instanceof ArrayList)) {
            columns = new ArrayList<>(columns);
        }
        invokeCollectionsMethod("setPrimaryKeyColumns", columns);
    }

    /**
     * Return list of primary key column names.
     *
     * @return list of primary key column names.
     */
    public List<String> getPrimaryKeyColumns() {
        return invokeCollectionsMethodWithReturn("getPrimaryKeyColumns", List.class);
    }

}
