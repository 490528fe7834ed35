/*
 * Callback contract that receives DatabaseSQLException events from a connection.
 */
package com.alvitra.service.osf.jdbc;

import com.alvitra.sdo.excp.DatabaseSQLException;

public interface ExceptionEventListener
{
  public void onEvent(DatabaseSQLException dbe);
}
