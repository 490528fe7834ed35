package com.alvitra.sdo.rowset;

import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.CloneableDataObject;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

/**
 * ArrayImpl is an implementation of Array object backed by an object array.
 */
public class ArrayImpl extends CloneableDataObject implements Array {

    /**
     * Null after free(); every other method then fails on access.
     */
    Object[] data = null;

    //It uses data to be assigned to the new object without cloning.
    public ArrayImpl(final Object[] data) throws SQLException {
        if (data == null) throw new SQLException("data is null");
        this.data = data;
    }

    /**
     * The base type follows the component class of the array; for a plain Object[] it follows the
     * first non-null element. Classes that SQLType does not list give OTHER.
     */
    protected SQLType getSQLBaseType() {
        Class<?> baseClass = data.getClass().getComponentType();
        if (baseClass == Object.class) {
            for (Object element : data) {
                if (element != null) {
                    baseClass = element.getClass();
                    break;
                }
            }
        }
        return SQLType.typeForClass(baseClass);
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        return getSQLBaseType().getTypeName();
    }

    @Override
    public int getBaseType() throws SQLException {
        return getSQLBaseType().getType();
    }

    @Override
    public Object getArray() throws SQLException {
        return data;
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return getArray();
    }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        // Positions are 1-based as in JDBC; index 1 and count 3 copy data[0..2].
        if (index < 1 || index > data.length + 1) throw new SQLException("Argument index is out of range");
        index--;
        if (count < 0 || count > data.length - index) throw new SQLException("Argument count is out of range");
        return Arrays.copyOfRange(data, (int) index, (int) index + count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getArray(index, count);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return getResultSet(1, data.length);
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    /**
     * Returns one row per element: the 1-based index of the element and its value.
     */
    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        Object[] elements = (Object[]) getArray(index, count);
        RowMetaData meta = new RowMetaData(2);
        meta.addColumn("INDEX", Integer.class);
        meta.addColumn("VALUE", getSQLBaseType());
        RowSet rowSet = new RowSet(meta);
        for (int i = 0; i < elements.length; i++) {
            rowSet.addToRowSet(new Object[] { (int) index + i, elements[i] });
        }
        rowSet.beforeFirst();
        return rowSet;
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getResultSet(index, count);
    }

    @Override
    public void free() throws SQLException {
        this.data = null;
    }
}
