/*
 * Connects to a dataspace over a plain JDBC URL with a user and password through DriverManager. It
 * runs SQL the same way as the base class, binding positional parameters and turning a missing
 * result set into a one-row UpdateCount RowSet.
 */
package com.alvitra.omf.odata.v4.server.jdbc.connector;

import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcOverRemoteConnectionImpl extends AbstractJdbc {
  private String url;
  private String user;
  private String password;

  public JdbcOverRemoteConnectionImpl(String url, String dataspaceFullName, 
      String user, String password) {
    super(dataspaceFullName);
    this.url = url;
    this.user = user;
    this.password = password;
  }
  
  @Override
  protected Connection openConnection() throws SQLException {
    // Each call opens a new connection; the base connect avoids calling it again while one is
    // held.
    return DriverManager.getConnection(this.url, this.user, this.password);
  }
  
  @Override
  public ResultSet execute(String sql) throws SQLException {
    return execute(sql, new Object[0]);
  }
  
  @Override
  public ResultSet execute(String sql, Object[] params) throws SQLException {
    // getConnection is null until connect has run, so calling execute first throws
    // NullPointerException.
    PreparedStatement ps = getConnection().prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++) {
        ps.setObject(i + 1, params[i]);
      }
      boolean suceeed = ps.execute();
      if (suceeed) {
        return ps.getResultSet();
      } else {
        RowMetaData meta = new RowMetaData(1);
        meta.addColumn("UpdateCount", SQLType.INTEGER);
        RowSet rs = new RowSet(meta);
        rs.addToRowSet(new Object[]{ps.getUpdateCount()});
        return rs;
      }
    } finally {
      ps.close();
    }
  }
}
