/*
 * NClob type over JDBCClob that adds no behaviour, reusing its string constructor.
 */
package com.alvitra.ds.jdbc;

import java.sql.NClob;
import java.sql.SQLException;

public class JDBCNClob extends JDBCClob implements NClob {

    protected JDBCNClob() {
    }

    public JDBCNClob(String data) throws SQLException {
        super(data);
    }
}
