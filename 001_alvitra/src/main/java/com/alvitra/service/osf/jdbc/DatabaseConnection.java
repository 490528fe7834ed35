package com.alvitra.service.osf.jdbc;

import com.alvitra.Logger;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.DatabaseSQLException;

import java.sql.Connection;

/**
 * Extends Connection, so a wrapper can be handed to code expecting a plain JDBC connection while
 * adding naming, state and listener hooks.
 */
public interface DatabaseConnection extends Connection
{
  public String getName ();
  public void connect () throws DatabaseSQLException;
  public void disconnect () throws DatabaseSQLException;
  public void suspend ();
  public void resume ();
  public void forceStateCheck ();
  public boolean isPrimary ();
  public void setPrimary (boolean primary);
  public boolean isActive ();
  public void setServiceLogger (Logger logger);
  public Logger getServiceLogger ();
  public void setStateNotificationEventListener (StateNotificationEventListener listener);
  public StateNotificationEventListener getStateNotificationEventListener ();
  public void setExceptionEventListener (ExceptionEventListener listener);
  public ExceptionEventListener getExceptionEventListener ();
  public ConnectionState getState ();
  public void raiseException (DatabaseSQLException ex);


  public Connection getRawConnection ();

  /**
   * Return the Raw connection associated with a DatabaseConnection. If the
   * connection is not a DatabaseConnection or the connection is null, return the
   * connection itself.
   *
   * @param conn The Connection to unwrap. Can be null.
   * @return The Raw Connection. Can be null if the passed connection is null.
   */
  public static Connection getRawConnection (Connection conn)
  {
    // A non-wrapper connection, or null, comes back unchanged, since instanceof is false for null.
    return ((conn instanceof DatabaseConnection) ? ((DatabaseConnection) conn).getRawConnection () : conn);
  }

}
