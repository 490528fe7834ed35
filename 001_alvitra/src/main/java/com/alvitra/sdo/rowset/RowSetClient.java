package com.alvitra.sdo.rowset;

import com.alvitra.sef.dii.AccessibleObject;

import java.sql.SQLException;

/**
 * This interface allows you as a client to access server side JDBC result sets.
 */
public interface RowSetClient extends AccessibleObject, AutoCloseable {

    public boolean isAfterLast() throws SQLException;
    public boolean isLast() throws SQLException;
    public boolean last() throws SQLException;
    public int getRow() throws SQLException;
    public boolean absolute(int row) throws SQLException;
    /**
     * The offset is 0-based; an iterator-backed client moves only forward.
     */
    public Object[][] fetchRows(int offset, int fetchSize) throws SQLException;

}
