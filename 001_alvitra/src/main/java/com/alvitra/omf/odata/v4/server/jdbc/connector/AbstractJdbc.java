/*
 * Base for dataspace connectors. It splits a dot-separated dataspace full name into node, type and
 * name parts, opens its JDBC connection once through the subclass hook openConnection and keeps it
 * in a field, and runs SQL as prepared statements with positional parameters. connect must come
 * before execute or getConnection, since both read that field.
 */
package com.alvitra.omf.odata.v4.server.jdbc.connector;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public abstract class AbstractJdbc implements Jdbc {
  private String dataspaceFullName;
  private Connection connection;

  public AbstractJdbc(String dataspaceFullName) {
    this.dataspaceFullName = dataspaceFullName;
  }
  
  /**
   * Returns dataspace full name.
   */
  public String getDataspaceFullName() {
    return dataspaceFullName;
  }
  
  @Override
  public String getDataspaceFullNameWithoutNodeName() {
    // A three-part name such as "n1.t.ds" gives "t.ds"; any other part count returns the full name
    // unchanged.
    List<String> dotSplit = StringUtils.split(this.dataspaceFullName, '.');
    if (dotSplit.size() == 3) {
      return dotSplit.get(1) + "." + dotSplit.get(2);
    }
    return dataspaceFullName;
  }
  
  public String getNodeName() {
    List<String> dotSplit = StringUtils.split(this.dataspaceFullName, '.');
    if (dotSplit.size() == 3) {
      return dotSplit.get(0);
    }
    // Null marks a name without a node part, such as "t.ds".
    return null;
  }

  @Override
  public DataspaceType getDataspaceType() {
    List<String> dotSplit = StringUtils.split(this.dataspaceFullName, '.');
    // The type is the second-to-last part, upper-cased before the enum lookup, so "n1.t.ds" looks
    // up "T". The name needs at least two parts, and valueOf throws IllegalArgumentException when
    // no constant matches.
    return DataspaceType.valueOf(dotSplit.get(dotSplit.size() - 2).toUpperCase());
  }

  @Override
  public String getDataspaceName() {
    List<String> dotSplit = StringUtils.split(this.dataspaceFullName, '.');
    return dotSplit.get(dotSplit.size() - 1);
  }
  
  @Override
  public void connect() throws SQLException {
    // An already opened connection is kept, so repeated calls open only one.
    if (connection != null) {
      return;
    }
    connection = openConnection();
  }

  /**
   * Opens a connection.
   * 
   * @throws SQLException in case of connection fails.
   */
  protected abstract Connection openConnection() throws SQLException;

  @Override
  public void disconnect() throws SQLException {
    if (connection != null) {
      connection.close();
    }
  }
  
  @Override
  public Connection getConnection() {
    return connection;
  }
  
  @Override
  public ResultSet execute(String sql) throws SQLException {
    return execute(sql, new Object[0]);
  }
  
  @Override
  public ResultSet execute(String sql, Object[] params) throws SQLException {
    PreparedStatement ps = this.connection.prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++) {
        // JDBC parameter indexes start at 1, so params[0] binds to the first placeholder.
        ps.setObject(i+1, params[i]);
      }
      boolean suceeed = ps.execute();
      if (suceeed) {
        return ps.getResultSet();
      } else {
        // A statement with no result set, such as an update, gets a one-row, one-column RowSet
        // holding the update count.
        RowMetaData meta = new RowMetaData(1);
        meta.addColumn("UpdateCount", SQLType.INTEGER);
        RowSet rs = new RowSet(meta);
        rs.addToRowSet(new Object[]{ps.getUpdateCount()});
        return rs;
      }
    } finally {
      // The statement is closed on every path, including when binding or execution throws.
      ps.close();
    }
  }
}
