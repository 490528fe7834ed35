package com.alvitra.ds.jdbc;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint of a connection; every savepoint has a name, made up for an unnamed one.
 */
public class JDBCSavepoint implements Savepoint {

    final String         name;
    final JDBCConnection connection;

    JDBCSavepoint(String name, JDBCConnection connection) {
        this.name       = name;
        this.connection = connection;
    }

    /** Savepoints are known by name only. */
    @Override
    public int getSavepointId() throws SQLException {
        throw Util.sqlException(423, "savepoint has a name and no id");
    }

    @Override
    public String getSavepointName() throws SQLException {
        return name;
    }

    @Override
    public String toString() {
        return super.toString() + "[name=" + name + "]";
    }
}
