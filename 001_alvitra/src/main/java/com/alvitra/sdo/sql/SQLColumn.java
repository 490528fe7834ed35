package com.alvitra.sdo.sql;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.sql.enums.SQLTypeToken;

/**
 * SQL DataObject representing one column definition of a column set: its name, type and default
 * value. Type and default value may be null.
 */
public class SQLColumn extends CloneableDataObject {
  private String name;
  private SQLTypeToken type;
  private String defaultValue;

  /**
   * Constructs a column definition.
   * 
   * @param name the column name.
   * @param type the column type.
   * @param defaultValue the column default value.
   */
  public SQLColumn(String name, SQLTypeToken type, String defaultValue) {
    this.name = name;
    this.type = type;
    this.defaultValue = defaultValue;
  }

  /**
   * @return the column name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return the column type, or null if none was given.
   */
  public SQLTypeToken getType() {
    return type;
  }
}
