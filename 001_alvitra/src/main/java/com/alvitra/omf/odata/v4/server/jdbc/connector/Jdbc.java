package com.alvitra.omf.odata.v4.server.jdbc.connector;

import com.alvitra.cli.ds.DataspaceType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface of objects that wrap connection to underlying JDBC like
 * interfaces.
 * 
 */
public interface Jdbc {
  /**
   * Returns dataspace full name.
   */
  public String getDataspaceFullName();

  /**
   * Returns dataspace full name without node, which means only folder and name.
   */
  public String getDataspaceFullNameWithoutNodeName();
  
  /**
   * Returns dataspace type of dataspace.
   */
  public DataspaceType getDataspaceType();
  
  /**
   * Returns dataspace name of given dataspace full name.
   */
  public String getDataspaceName();
  
  /**
   * Executes a sql statement and returns its result set if the statement
   * produced one. Otherwise the result is a value of RowSet type with one row
   * and one column 'UpdateCount' of integer type.
   * 
   * @param sqlTemplate a sql statement.
   * 
   * @throws SQLException in case of execution failed.
   */
  public ResultSet execute(String sqlTemplate) throws SQLException;

  /**
   * Executes a sql statement.
   * 
   * @param sqlTemplate a sql statement.
   * @param args statement parameters.
   * 
   * @throws SQLException in case of execution failed.
   * 
   * @see AbstractJdbc#execute(String)
   */
  public ResultSet execute(String sqlTemplate, Object[] args) throws SQLException;
  
  /**
   * Returns connection.
   */
  public Connection getConnection();
  
  /**
   * Opens a connection to underlying JDBC like connection source.
   * 
   * @throws SQLException in case of a connection fails.
   */
  public void connect() throws SQLException;
  
  /**
   * Disconnects from underlying JDBC like connection source.
   * 
   * @throws SQLException in case of disconnect fails.
   */
  public void disconnect() throws SQLException;
}
