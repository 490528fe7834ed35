package com.alvitra.sdo.rowset;

import com.alvitra.ds.jdbc.JDBCResultSetMetaData;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.CloneableDataObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents meta data for row array.
 *
 * @see         Row
 * @see         RowSet
 */
public class RowMetaData extends CloneableDataObject {
    /**
     * A capacity of -1 means no capacity was set; only the int constructor and setCapacity give it
     * a value.
     */
    private int capacity = -1;
    private boolean hasReturnCode = false;
    /**
     * When non-empty, keyIndices[0] == -2 marks Row Id mode; otherwise the array holds key column
     * indices. The no-arg and list constructors leave it null, the int constructor sets it to an
     * empty array.
     */
    private int[] keyIndices = null;
    protected List<ColumnDescriptor> columns = null;
    protected ColumnDescriptor [] outParameters = null;
    /**
     * Derived only from the column SQL types in order (see setHash), so two schemas whose types
     * match but whose names differ get the same value.
     */
    protected int hash = 0;

    public RowMetaData() {
        columns = new ArrayList<>();
    }

    /**
     * Construct Row Array meta data object to exact capacity.
     *
     * @param capacity row array maximum capacity.
     */
    public RowMetaData(int capacity) {
        this.capacity = capacity;
        keyIndices = new int[0];
        columns = new ArrayList<>();
    }

    /**
     * Construct Row Array meta data object on existing columns list.
     *
     * @param columns Columns list.
     */
    public RowMetaData(List<ColumnDescriptor> columns) {
        // The given list is kept as is, not copied, so later changes by the caller show up in this
        // meta data. A null list leaves columns null until the first addColumn.
        this.columns = columns;
    }

    /**
     * Construct row array meta data from an open result set.
     *
     * @param rs An open ResultSet instance.
     * @exception MetaDataException if meta data of the result set can't be obtained.
     */
    public RowMetaData(ResultSet rs) throws MetaDataException {
        columns = new ArrayList<>();
        try {
            ResultSetMetaData resultSetMeta = rs.getMetaData();
            int count = resultSetMeta.getColumnCount();
            // JDBC column numbers are 1-based, and this class uses the same 1-based numbering in
            // findColumn and the index getters.
            for (int i=1; i<=count; i++) {
                // The label (the alias from the select list) is preferred; the raw column name is
                // the fallback only when the driver returns no label.
                String columnName = resultSetMeta.getColumnLabel(i);
                if (columnName == null) {
                    columnName = resultSetMeta.getColumnName(i);
                }
                SQLType type = SQLType.typeForId(resultSetMeta.getColumnType(i), resultSetMeta.getColumnTypeName(i), resultSetMeta.getColumnClassName(i));
                // Only OTHER is refined, and only when the driver's metadata is the
                // JDBCResultSetMetaData type. An OtherType with a user type modifier named "URL"
                // becomes URL; one named "date" becomes DATE.
                if (type == SQLType.OTHER) {
                    // try to improve when appropriate
                    if (resultSetMeta instanceof JDBCResultSetMetaData) {
                        JDBCResultSetMetaData meta = (JDBCResultSetMetaData) resultSetMeta;
                        Type jdbcType = meta.getType(i);
                        // check if the column is another type
                        if (jdbcType instanceof OtherType) {
                            if ( (jdbcType.userTypeModifier != null) && (jdbcType.getObjectName().getNameString().equalsIgnoreCase("URL")) ) {
                                type = SQLType.URL;
                            } else if (jdbcType.getNameString().equalsIgnoreCase("date")) {
                                type = SQLType.DATE;
                            }
                        }
                    }
                }
                // A columnNullableUnknown result counts as nullable; only an explicit
                // columnNoNulls makes the column non-nullable.
                boolean nullable = resultSetMeta.isNullable(i) != ResultSetMetaData.columnNoNulls;
                // validate and adjust column name
                columnName = buildUniqueColumnName(columnName, 0);
                ColumnDescriptor c = new ColumnDescriptor(columnName, type, nullable, resultSetMeta.getPrecision(i), resultSetMeta.getScale(i));
                columns.add(c);
            }
        } catch (SQLException error) {
            // Only the message is kept; the SQLException cause and SQL state are dropped.
            throw new MetaDataException(error.getMessage());
        }
    }

    /**
     * Build unique and valid column name.
     *
     * @param columnName a valid column name
     * @param index an index for the column to resolve it's uniquiness
     *
     * @return a valid column name
     */
    private String buildUniqueColumnName(String columnName, int index) {
        String newColumnName = columnName;
        if (index != 0) {
            newColumnName = newColumnName + "_" + index;
        }
        String finalNewColumnName = newColumnName;
        ColumnDescriptor descriptor = columns.stream().filter(d -> d.getName().equals(finalNewColumnName))
            .findFirst().orElse(null);
        if (descriptor == null) {
            return newColumnName;
        }
        return buildUniqueColumnName(columnName, ++index);
    }

    /**
     * Set row array maximum capacity.
     *
     * @param capacity row array capacity.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Return row array maximum capacity.
     *
     * @return row array capacity.
     */
    public int getCapacity() {
        return capacity;
    }

    /**
     * Set row array return code boolean  indicator.
     *
     * @param hasReturnCode return code boolean indicator.
     */
    public void setHasReturnCode(boolean hasReturnCode) {
        this.hasReturnCode = hasReturnCode;
    }

    /**
     * Return row array return code boolean  indicator.
     *
     * @return return code boolean indicator.
     */
    public boolean hasReturnCode() {
        return hasReturnCode;
    }

    /**
     * Return meta data for an output parameter based on it's position index.
     *
     * @param index output parameter index.
     * @return meta data for an output parameter based on it's postiion index.
     * @exception MetaDataException may be thrown under one of two conditions:
     *                                   - outputParameters weren't initialized by meta data.
     *                                   - specified index is out of range.
     */
    public ColumnDescriptor getOutParameterColumnDescriptor(int index) throws MetaDataException {
        if (outParameters == null) {
            throw new MetaDataException("Output parameters meta data is not initialized.");
        }
        // Out parameters are 0-based, unlike columns, which are 1-based.
        if ((index < 0) || (index>=outParameters.length)) {
            throw new MetaDataException("Index '" + index + "' is out of range.");
        }
        return outParameters[index];
    }

    /**
     * Return meta data for an output parameter based on it's name.
     *
     * @param name output parameter name.
     *
     * @return meta data for an output parameter.
     *
     * @exception MetaDataException may be thrown under one of two conditions:
     *                                   - outputParameters weren't initialized by meta data.
     *                                   - Specified name does not exist.
     */
    public ColumnDescriptor getOutParameterColumnDescriptor(String name) throws MetaDataException {
        if (outParameters == null) {
            throw new MetaDataException("Output parameters meta data is not initialized.");
        }
        for (ColumnDescriptor param : outParameters) {
            if (param.getName().equals(name)) {
                return param;
            }
        }
        throw new MetaDataException("Output parameter '" + name + "' does not exist.");
    }

    /**
     * Return array of output parameter names.
     *
     * @return output parameter names array.
     */
    public String [] getOutParameterNames() {
        if (outParameters != null) {
            String [] result = new String[outParameters.length];
            int index = -1;
            for (ColumnDescriptor param : outParameters) {
                result[++index] = param.getName();
            }
            return result;
        }
        return null;
    }

    /**
     * Set array of output parameter names and types.
     *
     * @param outParams output parameter names array.
     * @param types of output parameters.
     */
    public void setOutParameterNamesAndTypes(String [] outParams, SQLType[] types) {
        if (outParams == null) {
            throw new IllegalArgumentException("Out parameter names array is NULL.");
        }
        // An existing array is reused even if outParams is longer or shorter. A longer outParams
        // overflows the array; a shorter one leaves the trailing entries unchanged.
        if (outParameters == null) {
            outParameters = new ColumnDescriptor[outParams.length];
        }
        int index = -1;
        for (String outParam : outParams) {
            // types must have at least as many entries as outParams. Every out parameter is
            // created nullable.
            outParameters[++index] = new ColumnDescriptor(outParam, types[index], true);
        }
    }

    /**
     * Return the number of output parameters.
     *
     * @return the number of output parameters or -1 if they weren't initialized.
     */
    public int getOutParameterCount() {
        if (outParameters != null) {
            return outParameters.length;
        }
        return -1;
    }

    /**
     * Return Java class associated with specified column index representing SQL type.
     *
     * @param index column's index.
     *
     * @return Java class associated with specified column index representing SQL type.
     * @exception MetaDataException if specified index is out of range.
     */
    public Class<?> getColumnTypeClass(int index) throws MetaDataException {
        // Columns are 1-based, so index 0 is rejected.
        if ((index <= 0) || (index > columns.size())) {
            throw new MetaDataException("Index '" + index + "' is out of range.");
        }
        return columns.get(index - 1).getTypeClass();
    }

    /**
     * Return Java class associated with specified output parameter index representing SQL type.
     *
     * @param index output parameter's index.
     *
     * @return Java class associated with specified output parameter index representing SQL type.
     * @exception MetaDataException may be thrown under one of two conditions:
     *                                   - outputParameters weren't initialized by meta data.
     *                                   - specified index is out of range.
     */
    public Class<?> getOutputParameterTypeClass(int index) throws MetaDataException {
        if (outParameters == null) {
            throw new MetaDataException("Output parameters meta data is not initialized.");
        }
        if ((index < 0) || (index>=outParameters.length)) {
            throw new MetaDataException("Index '" + index + "' is out of range.");
        }
        return outParameters[index].getTypeClass();
    }

    /**
     * Return Java class associated with specified output parameter name representing SQL type.
     *
     * @param name output parameter's name.
     *
     * @return Java class associated with specified output parameter representing SQL type.
     * @exception MetaDataException may be thrown under one of two conditions:
     *                                   - outputParameters weren't initialized by meta data.
     *                                   - specified name does not exist.
     */
    public Class<?> getOutputParameterTypeClass(String name) throws MetaDataException {
        if (outParameters == null) {
            throw new MetaDataException("Output parameters meta data is not initialized.");
        }
        int counter = -1;
        for (ColumnDescriptor param : outParameters) {
            counter++;
            if (param.getName().equals(name)) {
                // Resolves the name to its 0-based position and reuses the index overload.
                return getOutputParameterTypeClass(counter);
            }
        }
        throw new MetaDataException("Output parameter '" + name + "' does not exist.");
    }

    /**
     * Return Java class associated with specified column representing SQL type.
     *
     * @param name column's name.
     *
     * @return Java class associated with specified column representing SQL type, or null if the column does not exist.
     * @exception MetaDataException if meta data exeption occurs.
     */
    public Class<?> getColumnTypeClass(String name) throws MetaDataException {
        int index = findColumn(name);
        if (index != -1) {
            // findColumn returns a 1-based index, hence the -1 here.
            return columns.get(index - 1).getTypeClass();
        }
        return null;
    }

    /**
     * Return SQL type ID associated with specified column.
     *
     * @param name column's name.
     *
     * @return SQL type ID associated with specified column, or -1 if the column does not exist.
     * @exception MetaDataException if meta data exeption occurs.
     */
    public int getColumnSQLType(String name) throws MetaDataException {
        int index = findColumn(name);
        if (index != -1) {
            return columns.get(index - 1).getSQLType();
        }
        return -1;
    }

    /**
     * Return SQL type ID associated with specified column.
     *
     * @param index column's index.
     *
     * @return SQL type ID associated with specified column.
     * @exception MetaDataException may be thrown if specified index is out of range.
     */
    public int getColumnSQLType(int index) throws MetaDataException {
        if ((index <= 0) || (index > columns.size())) {
            throw new MetaDataException("Index '" + index + "' is out of range.");
        }
        return columns.get(index - 1).getSQLType();
    }

    /**
     * Use Row unique IDs or rely on key attributes (unique constraint).
     * Turning this on will enable Row ID, which will be used as unique
     * Row identifier instead of the key constraint. This value should be
     * set prior to any of new column definitions.
     *
     * @param useRID if true then Row ID is to be used as row identifier.
     *
     * @exception MetaDataException if Row Id may not be enabled or disabled
     *        (i.e. additional columns already exist).
     */
    public void enableRowId(boolean useRID) throws MetaDataException {
        // Row Id must be the first column. It is added as a non-nullable INTEGER named "row_id",
        // and -2 in keyIndices[0] records the mode.
        if (useRID) {
            if (getColumnCount() > 0) {
                throw new RowArrayException("Column definitions already exist. Row Id must be enabled prior to adding columns.");
            }
            if (keyIndices == null || keyIndices.length == 0) {
                keyIndices = new int[1];
            }
            // This overwrites any first key index set earlier with setKeyColumnsIndices.
            keyIndices[0] = -2;
            addColumn("row_id", SQLType.INTEGER, false);
        } else {
            // Disabling goes through removeColumn, which throws for "row_id". keyIndices is left
            // untouched here, so isRowIdEnabled stays true.
            if (findColumn("row_id") != -1) {
                if (getColumnCount() > 1) {
                    throw new RowArrayException("Column definitions already exist. Remove all data columns prior to Row Id.");
                }
                removeColumn("row_id");
            }
        }
    }

    /**
     * Return column's internal Row Id usage.
     *
     * @return true if Row Id column may be used as row identifier.
     */
    public boolean isRowIdEnabled() {
        return (keyIndices != null) && (keyIndices.length > 0) && (keyIndices[0] == -2);
    }

    /**
     * Find and return column index by specified column name .
     * If column wan't found then -1 will be returned.
     *
     * @param columnName The column  for which an index is searched.
     *
     * @return the index of found column.
     */
    public int findColumn(String columnName) {
        // Returns a 1-based position, or -1 if not found; the match is exact and case-sensitive.
        // This throws if columns is null.
        int index = 0;
        for (ColumnDescriptor column : columns) {
            index++;
            if (column.getName().equals(columnName)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Add column to MetaData to the end of Column list.
     *
     * @param name Column name
     */
    public void addColumn(String name) {
        addColumn(name, Object.class);
    }

    /**
     * Add column to MetaData to the end of Column list.
     *
     * @param  name name of the column to be added.
     * @param  clazz The column type in form o Java class.
     */
    public RowMetaData addColumn(String name, Class<?> clazz) {
        addColumn(name, clazz, true);
        return this;
    }

    /**
     * Add column to MetaData to the end of Column list.
     *
     * @param  name name of column to be added
     * @param  type SQL type id from SQLType enumerator.
     */
    public void addColumn(String name, SQLType type) {
        addColumn(name, type, true);
    }

    /**
     * Add column to MetaData to the end of Column list.
     *
     * @param  name name of column to be added
     * @param  columnClass class of the column add
     * @param  nullable boolean indicating if the column may be null
     */
    public void addColumn(String name, Class<?> columnClass, boolean nullable) {
        // Primitive classes are stored as their wrappers, so int.class and Integer.class describe
        // the same column.
        addColumn(new ColumnDescriptor(name, convertClassToWrapper(columnClass), nullable));
    }

    /**
     * Add column to MetaData to the end of Column list.
     *
     * @param name Column name
     * @param columnClass Column class
     * @param nullable if true column will accept null values
     * @param precision precision of the column
     * @param scale scale of the column
     */
    public void addColumn(String name, Class<?> columnClass, boolean nullable, int precision, int scale) {
        addColumn(new ColumnDescriptor(name, convertClassToWrapper(columnClass), nullable, precision, scale));
    }

    /**
     * Convert class to wrapper class if class is primitive.
     *
     * @param columnClass a column class
     *
     * @return a wrapper column class
     */
    private Class<?> convertClassToWrapper(Class<?> columnClass) {
        if (columnClass.isPrimitive()) {
            if (columnClass == int.class) {
                columnClass = Integer.class;
            } else if (columnClass == long.class) {
                columnClass = Long.class;
            } else if (columnClass == double.class) {
                columnClass = Double.class;
            } else if (columnClass == float.class) {
                columnClass = Float.class;
            } else if (columnClass == boolean.class) {
                columnClass = Boolean.class;
            } else if (columnClass == char.class) {
                columnClass = Character.class;
            } else if (columnClass == byte.class) {
                columnClass = Byte.class;
            } else if (columnClass == short.class) {
                columnClass = Short.class;
            } else {
                throw new IllegalArgumentException("Row Array meta data exception. Unsupported type '" + columnClass + "'.");
            }
        }
        return columnClass;
    }

    /**
     * Add column to MetaData to the end of Column list.
     *
     * @param  name name of column to be added
     * @param  type SQL type id from SQLype enumerator
     * @param  nullable boolean indicating if the column may be null
     */
    public void addColumn(String name, SQLType type, boolean nullable) {
        addColumn(new ColumnDescriptor(name, type, nullable));
    }

    /**
     * Add column to MetaData to the end of Column list.
     * @param name Column name
     * @param  type SQL type id from SQLype enumerator
     * @param nullable if true column will accept null values
     * @param precision precision of the column
     * @param scale scale of the column
     */
    public void addColumn(String name, SQLType type, boolean nullable, int precision, int scale) {
        addColumn(new ColumnDescriptor(name, type, nullable, precision, scale));
    }

    /**
     * Add column to MetaData to the end of Column list.
     *
     * @param columnDescriptor a column descriptor
     *
     * @throws IllegalArgumentException if column name is not unique.
     */
    public void addColumn(ColumnDescriptor columnDescriptor) {
        // Covers instances built with a null list. Adding a column makes getColumnCount report the
        // real size instead of -1.
        if (columns == null) {
            columns = new ArrayList<>();
        }
        // Every add path ends here, so column names are always unique. A duplicate is rejected,
        // not renamed.
        if (findColumn(columnDescriptor.getName()) > 0) {
            throw new IllegalArgumentException("Duplicate column name specified.");
        }
        columns.add(columnDescriptor);
    }

    /**
     * Remove specified column from Column list.
     *
     * @param columnName Column name to be removed.
     *
     * @exception MetaDataException if column name to be removed is RowID.
     */
    public void removeColumn(String columnName) throws MetaDataException {
        if (columnName.equals("row_id")) {
            throw new MetaDataException("Row Id column may not be removed. Row Id must be disabled.");
        }
        int index = findColumn(columnName);
        // Silently ignores unknown names, because findColumn returns -1 for them.
        if ((index <= 0) || (index > columns.size())) {
            return;
        }
        columns.remove(index - 1);
    }

    /**
     * Return names of the columns as a list of strings.
     * If columns are not set then an empty list should be returned.
     *
     * @return the names of the columns
     */
    public List<String> getColumnNames() {
        if (columns != null) {
            List<String> result = new ArrayList<>(columns.size());
            for (ColumnDescriptor column : columns) {
                result.add(column.getName());
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Return array of columns to be used as a unique key
     * indexes.
     *
     * @return array of key index values.
     */
    public int[] getKeyColumnsIndices() {
        // Returns the internal array itself, not a copy; it may be null, or start with -2 in Row
        // Id mode.
        return keyIndices;
    }

    /**
     * Set array of columns to be used as a unique key
     * indexes.
     *
     * @param keyIndices array of key columns indexes.
     *
     * @exception MetaDataException if row Id is enabled.
     */
    public void setKeyColumnsIndices(int[] keyIndices) throws MetaDataException {
        // Keys cannot be replaced while Row Id mode is on; an empty or null array passes this
        // check.
        if ((this.keyIndices != null) && (this.keyIndices.length > 0) && (this.keyIndices[0] == -2)) {
            throw new RowArrayException("Row Id usage is enabled.  Key Column may not be set.");
        }
        this.keyIndices = keyIndices;
    }

    /**
     * Return the column name at specified index.
     *
     * @param colIndex The index of the column
     *
     * @return the name of the column or null if the index is out of range
     */
    public String getColumnName(int colIndex) throws MetaDataException {
        if ((colIndex <= 0) || (colIndex > columns.size())) {
            return null;
        }
        return columns.get(colIndex - 1).getName();
    }

    /**
     * Return ColumnDescriptor for specified column name.
     *
     * @param name name of the column for which descriptor should be returned.
     *
     * @return the column descriptor
     * @exception MetaDataException if undefined column name has been passed.
     */
    public ColumnDescriptor getColumnDescriptor(String name) throws MetaDataException {
        int index = findColumn(name);
        if (index == -1) {
            throw new MetaDataException("Undefined column name '" + name + "'.");
        }
        return columns.get(index - 1);
    }

    /**
     * Return ColumnDescriptor at specified index.
     *
     * @param index index of the column for which descriptor should be returned.
     *
     * @return the column descriptor or null if the index is out of range
     */
    public ColumnDescriptor getColumnDescriptor(int index) {
        if ((index <= 0) || (index > columns.size())) {
            return null;
        }
        return columns.get(index - 1);
    }

    /**
     * Return a copy of the list of columns describing this row structure.
     *
     * @return the list columns
     */
    public List<ColumnDescriptor> getColumnDescriptors() {
        // The copy is shallow: the list is new, but it holds the same descriptors.
        return new ArrayList<>(columns);
    }

    /**
     * Return the column iterator.
     *
     * @return the column iterator
     * @throws MetaDataException if error is detected.  
     */
    public Iterator<ColumnDescriptor> iterator() throws MetaDataException {
        return columns.iterator();
    }

    /**
     * Return the number of columns.
     *
     * @return the number of columns
     */
    public int getColumnCount() {
        if (columns != null) {
            return columns.size();
        }
        // -1 means the columns list is null, which is different from zero columns.
        return -1;
    }

    /**
     * Clones meta data object.
     *
     * @return cloned meta data.
     */
    @Override
    public RowMetaData clone() {
        RowMetaData result = (RowMetaData)super.clone();
        if (columns != null) {
            // The list is copied but the descriptors are shared. The keyIndices array stays shared
            // through super.clone().
            result.columns = new ArrayList<>();
            result.columns.addAll(columns);
        } else {
            result.columns = null;
        }
        // A shallow array copy; the descriptors are shared with the original.
        result.outParameters = (outParameters != null) ? outParameters.clone() : null;
        return result;
    }

    /**
     * Set hash value based on column types (schema)
     */
    protected void setHash() {
        StringBuilder buffer = new StringBuilder();
        for (ColumnDescriptor column : columns) {
            // The space separator keeps type id sequences apart, so that "1 23" and "12 3" give
            // different strings.
            buffer.append(column.getSQLType()).append(" ");
        }
        hash = buffer.toString().hashCode();
    }

}  // end row array META DATA CLASS
