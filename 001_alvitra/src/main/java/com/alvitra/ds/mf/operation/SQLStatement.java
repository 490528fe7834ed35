/*
 * Statement holding raw SQL text under the fixed name "sql", the same name SQLStatementImpl uses.
 */
package com.alvitra.ds.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;

public class SQLStatement extends AbstractSLStatement
{
  protected String sql = null;

  public SQLStatement(String sql)
  {
    super("sql");
    this.sql = sql;
  }

  public String getSQL()
  {
    return sql;
  }

  @Override
  public String getName()
  {
    return "sql";
  }
}
