package com.alvitra.sdo.sql;

import com.alvitra.Trace;
import com.alvitra.ds.schema.server.VirtualServerObject;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.excp.SQLQueryParseException;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.sql.enums.SQLTypeToken;
import com.alvitra.service.osf.jdbc.DatabaseConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the database meta data descriptions, including tables, stored procedures, columns and name quoting.
 */
public class DatabaseDescriptor {
  /**
   * Errors are logged, not thrown, so a failed lookup returns an empty or partial list.
   */
  public static List<String> getTables(Connection conn) {
    List<String> tableList = new ArrayList<String>();
    try {
      DatabaseMetaData meta = conn.getMetaData();
      ResultSet res = meta.getTables(conn.getCatalog(), null, null, new String[] {"TABLE"});

      if (res != null) {
        while (res.next()) {
          String tableName = res.getString("TABLE_NAME");
          tableList.add(tableName);
        }
      }
    } catch (SQLException error) {
      Trace.logError(DatabaseDescriptor.class, error.getMessage());
    }

    return tableList;
  }

  public static List<String> getStoredProcedures(Connection conn) {
    List<String> procedureList = new ArrayList<String>();
    try {
      DatabaseMetaData meta = conn.getMetaData();
      // Procedures are looked up only in the "dbo" schema of the connection's current catalog.
      ResultSet res = meta.getProcedures(conn.getCatalog(), "dbo", null);

      if (res != null) {
        while (res.next()) {
          String procName = res.getString("PROCEDURE_NAME");
          // strip the two character suffix the driver appends to procedure names
          procName = procName.substring(0, procName.length() - 2);
          procedureList.add(procName);
        }
      }
    } catch (SQLException error) {
      Trace.logError(DatabaseDescriptor.class, error.getMessage());
    }
    return procedureList;
  }

  /**
   * Like the other lookups, SQL and validation errors are logged and whatever was collected so far
   * is returned.
   */
  public static List<SQLQueryParameter> getStoredProcedureParameters(String procName, Connection conn) {
    ArrayList<SQLQueryParameter> procedureParams = new ArrayList<SQLQueryParameter>();
    try {
      DatabaseMetaData meta = conn.getMetaData();
      ResultSet res = meta.getProcedureColumns(conn.getCatalog(), null, procName, null);

      int ordinal = 1;
      if (res != null) {
        while (res.next()) {
          // drop the leading parameter prefix character
          String parameterName = res.getString("COLUMN_NAME").substring(1);
          int parameterType = res.getInt("DATA_TYPE");
          String parameterTypeName = res.getString("TYPE_NAME");
          boolean isReturnCode = false;
          int parameterMode = res.getInt("COLUMN_TYPE");
          if (parameterMode == DatabaseMetaData.procedureColumnIn) {
            parameterMode = SQLQueryParameterMode.IN.getMode();
          } else if (parameterMode == DatabaseMetaData.procedureColumnOut) {
            parameterMode = SQLQueryParameterMode.OUT.getMode();
          } else if (parameterMode == DatabaseMetaData.procedureColumnInOut) {
            parameterMode = SQLQueryParameterMode.INOUT.getMode();
          } else if (parameterMode == DatabaseMetaData.procedureColumnReturn) {
            parameterMode = SQLQueryParameterMode.OUT.getMode();
            parameterName = "ReturnCode";
            isReturnCode = true;
          }
          boolean parameterNullable = false;
          short nullable = res.getShort("NULLABLE");
          if (nullable == DatabaseMetaData.procedureNullable) {
            parameterNullable = true;
          }
          short parameterLength = res.getShort("LENGTH");
          short parameterScale = res.getShort("SCALE");
          short parameterPrecision = res.getShort("PRECISION");
          @SuppressWarnings("deprecation")
          SQLQueryParameter param = new SQLQueryParameter(parameterName, parameterType, parameterTypeName,
              parameterNullable, null, null, parameterLength, parameterPrecision, parameterScale, false, isReturnCode,
              ordinal, parameterMode);
          procedureParams.add(param);
          // Ordinals are 1-based and follow the driver's row order, so the first parameter gets 1.
          ordinal++;
        }
      }
    } catch (SQLException error) {
      Trace.logError(DatabaseDescriptor.class, error.getMessage());
    } catch (SQLQueryValidationException error) {
      Trace.logError(DatabaseDescriptor.class, error.getMessage());
    }

    return procedureParams;
  }

  @Deprecated
  public static List<SQLQueryParameter> getTableColumns(SQLTableName tableName, Connection conn)
      throws SQLQueryParseException {
    ArrayList<SQLQueryParameter> tableColumns = new ArrayList<SQLQueryParameter>();
    try {
      DatabaseMetaData meta = conn.getMetaData();
      ResultSet res =
          meta.getColumns(tableName.getCatalog() != null ? tableName.getCatalog() : conn.getCatalog(),
              tableName.getSchema() != null ? tableName.getSchema().toUpperCase() : null, tableName.getTable(), null);

      // Columns typed OTHER are collected here so a second query can ask the driver for a more
      // specific type.
      ArrayList<SQLQueryParameter> otherColumns = new ArrayList<SQLQueryParameter>();
      int ordinal = 1;
      if (res != null) {
        while (res.next()) {
          String parameterName = res.getString("COLUMN_NAME");
          int parameterType = res.getInt("DATA_TYPE");
          String parameterTypeName = res.getString("TYPE_NAME");
          boolean isReturnCode = false;
          int parameterMode = SQLQueryParameterMode.IN.getMode();
          boolean parameterNullable = false;
          short nullable = res.getShort("NULLABLE");
          if (nullable == DatabaseMetaData.columnNullable) {
            parameterNullable = true;
          }
          SQLQueryParameter param =
              new SQLQueryParameter(parameterName, parameterType, parameterTypeName, parameterNullable, null, null, 0,
                  0, 0, false, isReturnCode, ordinal, parameterMode);
          tableColumns.add(param);
          if (param.getType() == SQLTypeToken.OTHER.getId()) {
            otherColumns.add(param);
          }
          ordinal++;
        }

        // if there are any 'OTHER' type columns, use a regular SQL statement to get the type
        if (otherColumns.size() > 0) {
          StringBuffer sqlSelectQuery = new StringBuffer();
          sqlSelectQuery.append("select ");
          for (int i = 0; i < otherColumns.size(); i++) {
            if (i > 0) {
              sqlSelectQuery.append(", ");
            }
            sqlSelectQuery.append(otherColumns.get(i).getName());
          }
          sqlSelectQuery.append(" from ").append(tableName);

          PreparedStatement pstm = conn.prepareStatement(sqlSelectQuery.toString());
          ResultSetMetaData resultsetmetadata = pstm.getMetaData();
          for (int i = 1; i <= resultsetmetadata.getColumnCount(); i++) {
            int columnType = resultsetmetadata.getColumnType(i);
            if ((columnType != otherColumns.get(i - 1).getType())) {
              // if the column type is supported, amend the column with the type reported by the statement
              SQLTypeToken typeObj = SQLTypeToken.getTypeById(columnType);
              if (typeObj != null && typeObj.isSupported()) {
                SQLQueryParameter param = otherColumns.get(i - 1);

                String columnTypeName = resultsetmetadata.getColumnTypeName(i);
                int index;
                if ((index = columnTypeName.indexOf(' ')) != -1) {
                  columnTypeName = columnTypeName.substring(0, index);
                }
                if (tableName.getSchema() == null) {
                  // Without a schema, only the table part of a qualified type name is kept, for
                  // example "dbo.mytype" becomes "mytype".
                  columnTypeName = SQLTableName.parse(columnTypeName).getTable();
                }

                // create a new parameter object replacing the old 'OTHER' type entry
                SQLQueryParameter newParam =
                    new SQLQueryParameter(param.getName(), columnType, columnTypeName, param.isNullable(),
                        param.getDefaultValue(), param.getValue(), param.getLength(), param.getPrecision(),
                        param.getScale(), param.isSearchable(), param.isReturnCode(), param.getOrdinal(),
                        param.getMode());
                // replace the old parameter with the newly constructed one.
                tableColumns.set(newParam.getOrdinal() - 1, newParam);
              }
            }
          }
        }
      }
    } catch (SQLException error) {
      Trace.logError(DatabaseDescriptor.class, error.getMessage());
    } catch (SQLQueryValidationException error) {
      Trace.logError(DatabaseDescriptor.class, error.getMessage());
    }
    return tableColumns;
  }

  /**
   * Returns a list of SQLQueryParameter object from the specified table name. If only a subset of columns are
   * specified, then only those will be returned.
   * 
   * @param tableName the table to describe.
   * @param conn the database connection.
   * @param columns the column names to describe, or all columns if null or empty.
   * @param ordinal the ordinal of the first returned column.
   * @return tableColumns
   */
  public static List<SQLQueryParameter> getTableColumns(SQLTableName tableName, Connection conn, String[] columns,
      int ordinal) throws SQLQueryValidationException, DatabaseSQLException, SQLQueryParseException {
    ArrayList<SQLQueryParameter> tableColumns = new ArrayList<SQLQueryParameter>();
    try {
      // 1. Use meta data from a prepared statement
      StringBuffer sqlSelectQuery = new StringBuffer();
      sqlSelectQuery.append("select ");
      if (columns != null && columns.length > 0) {
        for (int i = 0; i < columns.length; i++) {
          if (i > 0) {
            sqlSelectQuery.append(", ");
          }
          sqlSelectQuery.append(columns[i]);
        }
      } else {
        sqlSelectQuery.append(" * ");
      }
      // The "where 1=0" clause returns no rows, so the query only yields result metadata.
      sqlSelectQuery.append(" from ").append(tableName.toQuotedString(conn)).append(" where 1=0");

      PreparedStatement pstm = conn.prepareStatement(sqlSelectQuery.toString());
      boolean selectError = false;
      try {
        // Any failure here, not only SQLException, switches to the DatabaseMetaData fallback
        // below.
        pstm.execute();
      } catch (Exception e) {
        selectError = true;
      }
      if (!selectError) {
        ResultSetMetaData meta = pstm.getMetaData();
        if (meta == null) {
          throw new DatabaseSQLException(1000, "Failed to get result meta data from prepared statement.");
        }
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          // Ordinals continue from the caller's starting value and increase by one per column.
          tableColumns.add(convertMetaToSQLQueryParameter(conn, meta, i, ordinal++, tableName.getSchema()));
        }
      } else {
        // 2. Use database meta data if the select statement fails
        DatabaseMetaData metaData = conn.getMetaData();
        // The fallback passes a null catalog, so it searches across catalogs, and every column
        // gets the same starting ordinal.
        ResultSet metaDataRs = metaData.getColumns(null, tableName.getSchema(), tableName.getTable(), null);
        while (metaDataRs.next()) {
          tableColumns.add(new SQLQueryParameter(metaDataRs.getString("COLUMN_NAME"), metaDataRs.getInt("DATA_TYPE"),
              metaDataRs.getString("TYPE_NAME"), metaDataRs.getBoolean("NULLABLE"), null, null, metaDataRs
                  .getInt("COLUMN_SIZE"), metaDataRs.getInt("COLUMN_SIZE"), metaDataRs.getInt("DECIMAL_DIGITS"), false,
              false, ordinal, SQLQueryParameterMode.IN.getMode()));
        }

        if (tableColumns.isEmpty()) {
          // An empty fallback result means the table could not be found, so it is reported as an
          // invalid object name.
          throw new DatabaseSQLException(1000, "Invalid object name \"" + tableName.getTable() + "\"");
        }
      }
    } catch (SQLException error) {
      throw new DatabaseSQLException(error);
    }

    return tableColumns;
  }

  public static List<SQLQueryParameter> getQueryColumns(String query, Connection conn, List<Object> parameters)
      throws SQLQueryValidationException, DatabaseSQLException, SQLQueryParseException {
    ArrayList<SQLQueryParameter> tableColumns = new ArrayList<SQLQueryParameter>();
    try {
      PreparedStatement pstm = conn.prepareStatement(query);
      if (parameters != null) {
        int pos = 0;
        for (Object param : parameters) {
          // JDBC parameter indexes are 1-based, so the first value is bound at position 1.
          pstm.setObject(++pos, param);
        }
      }

      // fetch only one row at a time, the result is only needed for meta data
      pstm.setFetchSize(1);
      pstm.execute();

      ResultSetMetaData meta = pstm.getMetaData();
      if (meta == null) {
        throw new DatabaseSQLException(1000, "Failed to get result meta data from prepared statement.");
      }
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        // A non-null schema is passed so convertMetaToSQLQueryParameter keeps qualified type names
        // as they are.
        tableColumns.add(convertMetaToSQLQueryParameter(conn, meta, i, i, "schema"));
      }
    } catch (SQLException error) {
      throw new DatabaseSQLException(error);
    }

    return tableColumns;
  }

  /**
   * Converts a JDBC SQL meta data object to internal SQLQueryParameter.
   */
  private static SQLQueryParameter convertMetaToSQLQueryParameter(Connection conn, ResultSetMetaData meta, int i,
      int ordinal, String schema) throws SQLException, SQLQueryParseException, SQLQueryValidationException {

    String columnTypeName = meta.getColumnTypeName(i);
    int index;
    // Only the first word of the type name is kept, so "int identity" becomes "int".
    if ((index = columnTypeName.indexOf(' ')) != -1) {
      columnTypeName = columnTypeName.substring(0, index);
    }
    if (schema == null) {
      columnTypeName = SQLTableName.parse(columnTypeName).getTable();
    }

    int precision = meta.getPrecision(i);
    int scale = meta.getScale(i);

    // override some column meta data reported by Sybase connections
    if (VirtualServerObject.isSybaseConnection(conn)) {
      String className = meta.getColumnClassName(i);
      if (String.class.getName().equals(className)) {
        // For Sybase, string columns use display size as precision; timestamps use display size as
        // precision and the reported precision as scale.
        precision = meta.getColumnDisplaySize(i);
      } else if (Timestamp.class.getName().equals(className)) {
        precision = meta.getColumnDisplaySize(i);
        scale = meta.getPrecision(i);
      }
    }

    return new SQLQueryParameter(meta.getColumnName(i), meta.getColumnType(i), columnTypeName,
        meta.isNullable(i) == DatabaseMetaData.columnNullable, null, null, meta.getColumnDisplaySize(i), precision,
        scale, false, false, ordinal, SQLQueryParameterMode.IN.getMode());
  }

  /**
   * Quotes a column name using the default quoting style. The caller is responsible to split fully qualified names
   * into their parts before quoting.
   * 
   * @param name
   *          column name to quote.
   * @return quoted column name.
   */
  public static String quoteColumnName(String name) {
    return quoteColumnName(name, (String) null);
  }

  /**
   * Quotes a column name for the DBMS behind the connection. The caller is responsible to split fully qualified names
   * into their parts before quoting.
   * 
   * @param name
   *          column name to quote.
   * @param conn
   *          live connection to determine the dbms that applies quoting instructions.
   * @return DBMS specific quoted column name.
   */
  public static String quoteColumnName(String name, Connection conn) {
    // The wrapped connection is unwrapped so the class name identifies the actual driver.
    conn = DatabaseConnection.getRawConnection(conn);
    return quoteColumnName(name, conn != null ? conn.getClass().getName() : null);
  }

  /**
   * Quotes a column name for the DBMS identified by the connection class name. The caller is responsible to split
   * fully qualified names into their parts before quoting.
   * 
   * @param name
   *          column name to quote.
   * @param fqn
   *          jdbc connection class path name to determine the dbms that applies quoting instructions.
   * @return DBMS specific quoted column name.
   */
  public static String quoteColumnName(String name, String fqn) {
    if (VirtualServerObject.isMSAccessConnection(fqn)) {
      // Access names are bracketed without escaping, so a name containing "]" is not escaped.
      name = "[" + name + "]";
    } else if (VirtualServerObject.isMySQLConnection(fqn)) {
      // Embedded quote characters are doubled before wrapping, for example a`b becomes `a``b`.
      name = name.replace("`", "``");
      name = "`" + name + "`";
    } else {
      name = name.replace("\"", "\"\"");
      name = "\"" + name + "\"";
    }
    return name;
  }

  /**
   * Quotes a table name using the default quoting style. The caller is responsible to split fully qualified names
   * into their parts before quoting.
   * 
   * @param name
   *          table name to quote.
   * @return quoted table name.
   */
  public static String quoteTableName(String name) {
    return quoteTableName(name, (Connection) null);
  }

  /**
   * Quotes a table name for the DBMS behind the connection. The caller is responsible to split fully qualified names
   * into their parts before quoting.
   * 
   * @param name
   *          table name to quote.
   * @param conn
   *          live connection to determine the dbms that applies quoting instructions.
   * @return DBMS specific quoted table name.
   */
  public static String quoteTableName(String name, Connection conn) {
    // Table names use the same quoting rules as column names.
    return quoteColumnName(name, conn);
  }

  private static final int PARAMETER_MODE_RETURN = 5;
}
