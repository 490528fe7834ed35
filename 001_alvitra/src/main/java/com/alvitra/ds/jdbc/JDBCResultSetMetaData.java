/*
 * Answers JDBC questions about the columns of a result from the ResultMetaData given at
 * construction. Column types come from its columnTypes array. Identity, nullability, searchability
 * and the table, schema and catalog names come from its columns array, which may be null; each
 * such answer then falls back to a default. Each per-column method takes a 1-based index and
 * checks it against the count read at construction before indexing the 0-based arrays. Names and
 * labels fall back to each other, steered by a flag fixed from the connection.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.column.ColumnBase;
import com.alvitra.ds.types.Type;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The description of the columns of a result set, read from the metadata of the result. With
 * the connection property "getColumnName" set to false, getColumnName returns the label.
 */
public class JDBCResultSetMetaData implements ResultSetMetaData {

    private final ResultMetaData resultMetaData;
    private final int            columnCount;
    /**
     * True when there is no connection or its getColumnName setting is on; only getColumnName
     * reads it, to prefer the column's own name over the label.
     */
    private final boolean        useColumnName;

    JDBCResultSetMetaData(ResultMetaData meta, JDBCConnection connection) {

        resultMetaData = meta;
        // Read once; indexing assumes the metadata arrays hold at least this many entries.
        columnCount    = meta.getColumnCount();
        useColumnName  = connection == null || connection.isGetColumnName();
    }

    private void checkColumn(int column) throws SQLException {

        // With 3 columns, 0 and 4 throw while 1 to 3 pass; callers then subtract one to index the
        // 0-based arrays.
        if (column < 1 || column > columnCount) {
            throw Util.outOfRangeArgument("column: " + column);
        }
    }

    /** Returns the engine type of the 1-based column. */
    public Type getType(int column) throws SQLException {

        checkColumn(column);

        return resultMetaData.columnTypes[column - 1];
    }

    private ColumnBase getColumn(int column) throws SQLException {

        checkColumn(column);

        // A null array means no column descriptions; callers take the null result as unknown and
        // return their own defaults.
        return resultMetaData.columns == null ? null : resultMetaData.columns[column - 1];
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columnCount;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {

        ColumnBase col = getColumn(column);

        return col != null && col.isIdentity();
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return getType(column).isCharacterType();
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {

        ColumnBase col = getColumn(column);

        // Without a column description the column is reported as searchable.
        return col == null || col.isSearchable();
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {

        Type type = getType(column);

        // DECIMAL(10,2) gives true, with scale 2 and a DECIMAL code; INTEGER gives false because
        // its scale is 0.
        return type.isNumberType() && type.getJDBCScale() > 0
               && (type.getJDBCTypeCode() == java.sql.Types.DECIMAL
                   || type.getJDBCTypeCode() == java.sql.Types.NUMERIC);
    }

    @Override
    public int isNullable(int column) throws SQLException {

        ColumnBase col = getColumn(column);

        if (col == null) {
            // With no column description nullability cannot be told, so the JDBC unknown constant
            // is returned.
            return columnNullableUnknown;
        }

        return col.isNullable() ? columnNullable : columnNoNulls;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return getType(column).isNumberType();
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return getType(column).displaySize();
    }

    /** Returns the label of the column; a column without one gives its name. */
    @Override
    public String getColumnLabel(int column) throws SQLException {

        checkColumn(column);

        String label = resultMetaData.columnLabels == null
                       ? null
                       : resultMetaData.columnLabels[column - 1];

        // An empty label counts as missing. If there is no column description either, the result
        // stays null or empty as it was.
        if (label == null || label.isEmpty()) {
            ColumnBase col = getColumn(column);

            if (col != null) {
                label = col.getNameString();
            }
        }

        return label;
    }

    @Override
    public String getColumnName(int column) throws SQLException {

        ColumnBase col = getColumn(column);

        // With the flag set, a non-empty column name wins. Otherwise the answer comes from
        // getColumnLabel, which may itself fall back to the name.
        if (useColumnName && col != null && col.getNameString() != null
                && !col.getNameString().isEmpty()) {
            return col.getNameString();
        }

        return getColumnLabel(column);
    }

    @Override
    public String getSchemaName(int column) throws SQLException {

        ColumnBase col = getColumn(column);

        // Unknown schema names are given as an empty string, never null; the table and catalog
        // getters below follow the same rule.
        return col == null || col.getSchemaNameString() == null ? ""
                                                                : col.getSchemaNameString();
    }

    @Override
    public int getPrecision(int column) throws SQLException {

        long precision = getType(column).getJDBCPrecision();

        // The engine precision is a long; a value such as 4294967296 is clamped to
        // Integer.MAX_VALUE rather than wrapping negative in the cast.
        return precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) precision;
    }

    @Override
    public int getScale(int column) throws SQLException {
        return getType(column).getJDBCScale();
    }

    @Override
    public String getTableName(int column) throws SQLException {

        ColumnBase col = getColumn(column);

        return col == null || col.getTableNameString() == null ? ""
                                                               : col.getTableNameString();
    }

    @Override
    public String getCatalogName(int column) throws SQLException {

        ColumnBase col = getColumn(column);

        return col == null || col.getCatalogNameString() == null ? ""
                                                                 : col.getCatalogNameString();
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return getType(column).getJDBCTypeCode();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return getType(column).getNameString();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {

        checkColumn(column);

        // After the index check every column is reported read-only, and the two writable checks
        // below always report false.
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {

        checkColumn(column);

        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {

        checkColumn(column);

        return false;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return getType(column).getJDBCClassName();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {

        // A null or unrelated interface makes isWrapperFor false, so the call throws instead of
        // returning null.
        if (isWrapperFor(iface)) {
            return iface.cast(this);
        }

        throw Util.invalidArgument("iface: " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface != null && iface.isAssignableFrom(getClass());
    }
}
