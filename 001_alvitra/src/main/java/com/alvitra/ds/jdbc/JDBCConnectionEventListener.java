/*
 * Callback contract for a JDBC connection closing or raising an SQLException.
 */
package com.alvitra.ds.jdbc;

import java.sql.SQLException;

public interface JDBCConnectionEventListener {
    public void connectionClosed();
    public void connectionErrorOccured(SQLException sqlException);
}
