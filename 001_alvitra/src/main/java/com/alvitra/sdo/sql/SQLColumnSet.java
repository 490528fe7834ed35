package com.alvitra.sdo.sql;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

import java.util.ArrayList;

/**
 * Base class for the SQL DataObject representing the column definition set. Columns are kept in an index-based array
 * list. Column index is 1-based, so when calling getColumn() you must use 1 to get the first column.
 * 
 */
public class SQLColumnSet extends CloneableDataObject {
  /**
   * The list is 0-based internally, while getColumn takes a 1-based index.
   */
  ArrayList<SQLColumn> columns = new ArrayList<SQLColumn>();

  /**
   * Constructs an empty SQL column set.
   */
  SQLColumnSet() {
  }

  /**
   * Add a column definition to the column set.
   * 
   * @param column the column definition.
   */
  public void addColumn(SQLColumn column) {
    columns.add(column);
  }

  /**
   * Add a column with the specified name. Column type and default value are left null.
   * 
   * @param columnName the column name.
   */
  public void addColumn(String columnName) {
    addColumn(columnName, null, null);
  }

  /**
   * Add a column with the specified name and type. Column's default value is left null.
   * 
   * @param columnName the column name.
   * @param type the column type.
   */
  public void addColumn(String columnName, SQLTypeToken type) {
    addColumn(columnName, type, null);
  }

  /**
   * Add a column to the column set with the supplied name, specified value type and default value, if any.
   * 
   * @param columnName the column name.
   * @param type the column type.
   * @param defaultValue the column default value.
   */
  public void addColumn(String columnName, SQLTypeToken type, String defaultValue) {
    columns.add(new SQLColumn(columnName, type, defaultValue));
  }

  /**
   * Get the SQLColumnSet column count
   * 
   * @return the column count
   */
  public int getColumnsCount() {
    return columns.size();
  }

  /**
   * Return a single column object. Index position is 1-based, so 0 would be invalid. An inappropriate index raises an
   * IndexOutOfBoundsException.
   * 
   * @param i
   *          1-based column index
   * @return the SQLColumn object.
   */
  public SQLColumn getColumn(int i) {
    // An index of 0 maps to -1 and throws IndexOutOfBoundsException.
    return columns.get(i - 1);
  }
}
