/*
 * Advances one connection by one step per execute call, choosing the action by its state. A CLOSED
 * connection is connected, a RECONNECTING one is resumed, a CONNECTED one is probed with the
 * factory's polling query, and any other state is left alone. reconnectCounter counts resume
 * attempts since the last success and is compared with the factory's retry limit. Failures suspend
 * the connection instead of propagating, so the calling thread keeps running.
 */
package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.Trace;
import com.alvitra.Trace.Level;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.JDBCFactory;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * The class provides mechanism to observe single connection by single observer
 * thread.
 */
public class SingleConnectionObserver implements Observer {

    private JDBCFactory factory = null;
    private DatabaseConnection connection;
    private int reconnectCounter = 0;

    public SingleConnectionObserver(JDBCFactory jdbcFactory, DatabaseConnection connection) {
        this.factory = jdbcFactory;
        this.connection = connection;
    }

    @Override
    public void execute() {
        // Only returns; the connection is closed when ObserverThread sees the same limit and stops
        // with disconnect.
        if (isReconnectRetriesExceeded()) {
            log(Level.DEBUG, "Number of reconnect retries exceeded. Closing connection.");

            return;
        }
        try {
            //check if initial connection
            if (connection.getState() == ConnectionState.CLOSED) {
                log(Level.DEBUG, "Initializing Database Connection.");
                connection.connect();
                reconnectCounter = 0;
                //check if re-connection
            } else if (connection.getState() == ConnectionState.RECONNECTING) {
                //try to re-establish
                log(Level.DEBUG, "Attempting to re-establish Database Connection...");
                // Counted before resume, so a failing attempt still counts. With 3 retries, the
                // third RECONNECTING pass sets the counter to 3, and the next execute returns at
                // once. The counter only rises here and stops at the limit, so the equality test
                // cannot be skipped past.
                ++reconnectCounter;
                connection.resume();
            } else if (connection.getState() == ConnectionState.CONNECTED) {
                //make a simple polling query

                if (factory.getPollingQuery() != null && factory.getPollingQuery().trim().length() > 0) {
                    Statement statement = connection.createStatement();
                    try {
                        statement.execute(factory.getPollingQuery());
                    } finally {
                        // Closed in finally, so a failed query does not leave the statement open.
                        statement.close();
                    }
                    log(Level.DEBUG, "Connection observer query execution OK.");
                }
                //if everything OK then reset its reconnect counter
                reconnectCounter = 0;
            }
        } catch (SQLException se) {
            // SQL errors from creating or running the poll statement are also reported through
            // raiseException; the other two branches only suspend.
            log(Level.DEBUG, "Exception: " + se.getMessage() +
                    " Suspending Connection...");
            connection.raiseException(new DatabaseSQLException(se));
            connection.suspend();
        } catch (DatabaseSQLException ex) {
            log(Level.DEBUG, "Initial Connection Exception: " +
                    ex.getMessage() + ", Suspending Connection...");
            connection.suspend();
        } catch (Throwable t) {
            log(Level.DEBUG,
                "Initial Connection Exception, Suspending Connection...");
            Trace.logException(this, t, true);
            connection.suspend();
        }
    }

    @Override
    public void disconnect() {
        try {
            connection.disconnect();
        } catch (DatabaseSQLException de) {
            log(Level.DEBUG, "Observer Thread Exception: " + de.getMessage() +
                    ", Closing Connection...");
            // A failed disconnect is not rethrown; it is reported to the connection as a SEVERE
            // error with code "999".
            DatabaseSQLException sqlException = new DatabaseSQLException("999",
                                                     de.getMessage(), -1,
                                                     Severity.SEVERE);
            connection.raiseException(sqlException);
            log(Level.ERROR, "Disconnect in Observer Thread Exception: " +
                de.getMessage());
        }
    }

    @Override
    public boolean isReconnectRetriesExceeded() {
        // Zero or less disables the limit, so reconnect attempts never end.
        return (factory.getReconnectRetries() > 0 &&
                factory.getReconnectRetries() ==
                reconnectCounter);
    }

    @Override
    public boolean isConnected() {
        return connection.getState() == ConnectionState.CONNECTED;
    }

    @Override
    public String getName() {
        return connection.getName();
    }

    private void log(Level level, String msg, Object ... args) {
        // Checked first, so disabled levels skip building the message; enabled ones read like
        // "conn1 : Initializing Database Connection.".
        if (!Trace.isEnabled(this.getClass(), level))
            return;
        msg = this.connection.getName() + " : " + msg;
        Trace.log(this, level, msg, args);
    }
}
