/*
 * Wraps the elements of an engine ARRAY value together with its element type and the connection it
 * came from. Each getArray variant leads to getArray(index, count), which copies a range of the
 * stored elements and converts each one to its Java object. Every call first passes through
 * checkData, so once free has cleared the elements, later calls fail. Result-set views and
 * non-empty type maps are not supported.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.types.Type;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

/**
 * An ARRAY value of a result: the elements as the engine keeps them and the type of the
 * elements. getArray returns the Java objects of the elements.
 */
public class JDBCArray implements Array {

    /**
     * Not final so that free can set it to null; null is the freed state that checkData tests.
     */
    private Object[]             data;
    private final Type           elementType;
    private final JDBCConnection connection;

    JDBCArray(Object[] data, Type elementType, JDBCConnection connection) {
        this.data        = data;
        this.elementType = elementType;
        this.connection  = connection;
    }

    /**
     * Guard used by every accessor: returns the elements, or throws error 423 once free has run.
     */
    private Object[] checkData() throws SQLException {

        if (data == null) {
            throw Util.sqlException(423, "array is freed");
        }

        return data;
    }

    @Override
    public String getBaseTypeName() throws SQLException {

        // Called only for its check, so the type name cannot be read from a freed array.
        checkData();

        return elementType.getNameString();
    }

    @Override
    public int getBaseType() throws SQLException {

        checkData();

        return elementType.getJDBCTypeCode();
    }

    @Override
    public Object getArray() throws SQLException {
        // Covers the whole array: index 1 and a count equal to the length, which works for an
        // empty array as well.
        return getArray(1, checkData().length);
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {

        // A null or empty map means default mapping, so the call is the same as getArray(); any
        // real mapping is refused.
        if (map != null && !map.isEmpty()) {
            throw Util.notSupported();
        }

        return getArray();
    }

    /** Returns the Java objects of count elements from the 1-based index. */
    @Override
    public Object getArray(long index, int count) throws SQLException {

        Object[] elements = checkData();

        // Allows count 0 and a range that ends exactly at the last element: with 5 elements, index
        // 2 and count 4 pass because 1 + 4 = 5, while count 5 fails.
        if (index < 1 || count < 0 || index - 1 + count > elements.length) {
            throw Util.outOfRangeArgument("index: " + index);
        }

        // Works on a copy, so the conversion below writes into the returned array and leaves the
        // stored elements as the engine holds them.
        Object[] values = Arrays.copyOfRange(elements, (int) index - 1,
                                             (int) index - 1 + count);

        try {
            for (int i = 0; i < values.length; i++) {
                // The connection's session proxy is passed to the element type, which does the
                // engine-to-Java conversion.
                values[i] = elementType.convertSQLToJava(connection.sessionProxy, values[i]);
            }
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }

        return values;
    }

    @Override
    public Object getArray(long index, int count,
                           Map<String, Class<?>> map) throws SQLException {

        if (map != null && !map.isEmpty()) {
            throw Util.notSupported();
        }

        return getArray(index, count);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getResultSet(long index, int count,
                                  Map<String, Class<?>> map) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void free() throws SQLException {
        // Only drops the elements; calling it again does nothing, and every later accessor throws.
        data = null;
    }
}
