/*
 * Holds one SQL statement's text, its numeric type, a name, a description and a parameter list
 * that callers read and set by name or position. Each parameter accessor except getParameters
 * checks the list first. A SQLQueryBatch sets the batch ordinal when the query is added to it.
 */
package com.alvitra.sdo.sql;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.excp.SQLQueryValidationException;
import com.alvitra.sdo.sql.enums.SQLQueryType;
import com.alvitra.slex.slang.SemanticQuery;

import java.util.Iterator;

public class SQLQuery   extends CloneableDataObject implements SemanticQuery 
{
  public static String SQL_QUERY_OBJECTS_NAMESPACE = "/db/SQLQuery";
  
  private String sqlScript = "";
  /**
   * -99 marks a type that has not been set. The no-argument constructor keeps it until
   * setQueryType is called.
   */
  private int queryType = -99;
  /**
   * Stays -99 until a SQLQueryBatch assigns the query's position.
   */
  private int batchOrdinal = -99; 
  private String queryName = "";
  private String queryDescription = "";

  private SQLQueryParameterList parameters = null;
  
  public SQLQuery()
  {
    parameters = new SQLQueryParameterList();
  }

  public SQLQuery(String sqlScript, int queryType)
  {
    this.sqlScript = sqlScript;
    this.queryType = queryType;
    this.parameters = new SQLQueryParameterList();
  }
  
  public SQLQueryParameter getParameter(String name)throws SQLQueryValidationException
  {
    assertState();
    return parameters.get(name);
  }

  public SQLQueryParameter getParameter(int ordinal)throws SQLQueryValidationException
  {
    assertState();
    return parameters.get(ordinal);
  }

  public Iterator<SQLQueryParameter> getParameterIterator()
  {
    assertState();
    return parameters.iterator();
  }

  public void setParameter(String name, String value)throws SQLQueryValidationException
  {
    assertState();
    parameters.set(name, value);
  }

  public void setParameter(String name, Object value)throws SQLQueryValidationException
  {
    assertState();
    parameters.set(name, value);
  }

  public void setParameter(int ordinal, String value)throws SQLQueryValidationException
  {
    assertState();
    parameters.set(ordinal, value);
  }

  /**
   * Returns the live list without the state check, so changes made through it affect this query.
   */
  public SQLQueryParameterList getParameters()
  {
    return parameters;
  }

  public void setName(String name)
  {
    this.queryName = name;
  }

  @Override
  public String getName()
  {
    return queryName;
  }

  public void setDescription(String description)
  {
    this.queryDescription = description;
  }

  @Override
  public String getDescription()
  {
    return this.queryDescription;
  }

  public String getSqlScript()
  {
    return sqlScript;
  }

  public boolean isCallable()
  {
    return SQLQueryType.isCallable(queryType);
  }

  public void setQueryType(int sqlQueryType)
  {
    queryType = sqlQueryType;
  }

  public int getQueryType()
  {
    return queryType;
  }

  @Override
  public Object clone()
  {
     // The parameter list is cloned too, so setting parameters on the copy leaves the original
     // unchanged.
     SQLQuery clone = (SQLQuery)super.clone();
     
     if (parameters != null)
       clone.parameters = (SQLQueryParameterList)parameters.clone();
     
     return clone;
  }

  protected int getBatchOrdinal()
  {
    return batchOrdinal;
  }

  protected void setBatchOrdinal(int batchOrdinal)
  {
    this.batchOrdinal = batchOrdinal;
  }

  /**
   * Both constructors create the list, so this fails only if the field has been set to null.
   */
  protected void assertState()throws IllegalStateException
  {
    if (parameters == null)
      throw new IllegalStateException("SQL Query object is not initialized.");
  }
}
