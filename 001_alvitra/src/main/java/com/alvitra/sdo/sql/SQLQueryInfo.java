package com.alvitra.sdo.sql;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Describes where a SQL query runs: the query with the type and name of the component that
 * issues it and the database and URL it is sent to.
 */
public class SQLQueryInfo extends CloneableDataObject
{
  private SQLQuery query;
  private String componentType;
  private String componentName;
  private String database;
  private String url;

  public SQLQueryInfo(SQLQuery query)
  {
    this.query = query;
  }

  public void setComponentType(String componentType)
  {
    this.componentType = componentType;
  }

  public void setComponentName(String componentName)
  {
    this.componentName = componentName;
  }

  public void setDatabase(String database)
  {
    this.database = database;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }
}
