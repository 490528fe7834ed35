/*
 * Wraps one JDBC Connection opened through the driver, URL and properties of a JDBCFactoryObject,
 * and adds a lifecycle (connect, suspend, resume, disconnect) that reports each ConnectionState
 * change to an optional StateNotificationEventListener and each SQL failure to an optional
 * ExceptionEventListener. The java.sql.Connection methods pass through to the underlying
 * connection once checkConnectionOpened confirms there is one. The statement factories wrap the
 * driver's statements in this package's statement classes, with this object as owner. The
 * lifecycle methods lock on this object, while the delegating methods lock on the separate mutex
 * field. The field lastConnectionConnectException holds the reason the connection is absent, so a
 * later call on a closed or failed connection gets that reason as the cause of its SQLException.
 */
package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.ExceptionEventListener;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.jdbc.StateNotificationEventListener;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Package-private. The underlying connection stays null until connect or resume succeeds, so until
 * then every delegating JDBC method throws through checkConnectionOpened.
 */
class DatabaseConnectionImpl implements DatabaseConnection
{
    /**
     * Identifier used in logs, advisories and exceptions, and passed to factory.removeConnection
     * on disconnect. Only the constructor sets it.
     */
    private String name                = "";

    /**
     * Only stored and returned through setPrimary and isPrimary. Nothing else in this class reads
     * it.
     */
    private boolean primary            = true;

    // JDBC Connection
    private Connection connection      = null;

    /**
     * Optional service logger. When it is null, logDebug, logInfo and logError fall back to the
     * static Trace methods.
     */
    private Logger logger              = null;
    /**
     * Current lifecycle state, starting as CLOSED. It is written only through setState, so the
     * listener hears of each change.
     */
    private ConnectionState conState   = ConnectionState.CLOSED;

    /**
     * Listener for state advisories. When it is null, setState updates the field without telling
     * anyone.
     */
    private StateNotificationEventListener sneListener = null;
    /**
     * When null, raiseException drops the exception, although every caller of raiseException still
     * logs the error itself.
     */
    private ExceptionEventListener excpListener      = null;

    /**
     * Reason the underlying connection is absent, used as the cause by checkConnectionOpened. It
     * is null after a successful connect or resume, holds the driver's SQLException after a failed
     * connect or resume, and holds a plain Exception after disconnect or suspend.
     */
    private Exception lastConnectionConnectException = null;
    
    /**
     * Supplies the driver, URL, properties, catalog, auto-commit, read-only, isolation and
     * holdability settings used on every connect and resume.
     */
    private JDBCFactoryObject factory       = null;
    
    /**
     * Lock taken around each delegated call on the underlying connection. It is separate from the
     * monitor of this object, which connect, resume, suspend and disconnect hold.
     */
    protected final Object mutex = new Object(); 
    
    /**
     * <p>
     * Constructor
     * </p>
     * 
     * @param name
     * @param factory
     */
    public DatabaseConnectionImpl(String name, JDBCFactory factory) throws DatabaseSQLException
    {
        super();
        this.name = name;
        // The cast needs the factory to be a JDBCFactoryObject; any other JDBCFactory
        // implementation throws ClassCastException here.
        this.factory = (JDBCFactoryObject) factory;
    }

    /**
     * Connect to the database.
     * 
     * @exception DatabaseSQLException
     */
    @Override
    public synchronized void connect() throws DatabaseSQLException
    {
        // Opens the connection and applies the factory's session settings. On any SQLException,
        // including the null-driver case below, it closes the partial connection, raises the error
        // to the listener, stores it as the reason and logs it with its chain. It then throws a
        // new DatabaseSQLException, and the state ends as RECONNECTING rather than CLOSED.
        try
        {
            // CONNECTING is published before any work, so the listener sees the attempt even when
            // it fails.
            setState(ConnectionState.CONNECTING);

            // The URL and catalog are logged at info level; the properties are written only to the
            // debug trace below.
            logInfo("Opening connection '" + this.getName() + "' to url "
                    + factory.getUrl() + ", catalog: " + factory.getCatalog()
                    + ".");

            // The property dump runs only when debug tracing is enabled for this class name.
            // Inside the loop, the local name shadows the connection's name field.
            if (Trace.isDebugEnabled(this.getClass().getName()))
            {
                Enumeration in = factory.getProperties().keys();
                while (in.hasMoreElements())
                {
                    String name = (String) in.nextElement();
                    // Keep passwords out of the log
                    String value = name.toLowerCase().contains("password")
                            ? "********" : factory.getProperties().getProperty(name);
                    Trace.logDebug(this, name + "=" + value);
                }
                Trace.logDebug(this, "\n");
            }
            
            // An empty-string portNumber entry is removed from the Properties the factory returns;
            // an absent or non-empty value is left alone.
            Properties props = factory.getProperties();
            if (props.getProperty("portNumber") != null && props.getProperty("portNumber").equals("")) {
                props.remove("portNumber");
            }

            // A driver returns null when it does not accept the URL. That null becomes an
            // SQLException, so it takes the same failure path as a driver error.
            connection = factory.getJDBCDriver().connect(factory.getUrl(), factory.getProperties());
            if (connection == null)
                throw new SQLException(
                        "Driver returned no connection, please verify driver settings.");

            // Session settings come from the factory in this order, and if any setter throws, the
            // whole connect fails through the catch block.
            connection.setAutoCommit(factory.getAutoCommit());
            connection.setReadOnly(factory.getReadOnly());
            connection.setTransactionIsolation(factory.getTransactionIsolation());

            // A null, empty or whitespace-only catalog keeps the driver's default catalog.
            if ((factory.getCatalog() != null) && (factory.getCatalog().trim().length() > 0))
                connection.setCatalog(factory.getCatalog());

            // Only a positive holdability is applied; 0 or a negative value keeps the driver
            // default. Both ResultSet.HOLD_CURSORS_OVER_COMMIT (1) and CLOSE_CURSORS_AT_COMMIT (2)
            // pass this test.
            if (factory.getHoldability() > 0)
                connection.setHoldability(factory.getHoldability());

            // The stored reason is cleared before CONNECTED is published, so checkConnectionOpened
            // no longer cites an earlier failure.
            lastConnectionConnectException = null;
            setState(ConnectionState.CONNECTED);

            logInfo("Connection '" + this.getName() + "' opened. "
                    + "Server URL: '" + factory.getUrl() + "'. "
                    + "Catalog: '" + factory.getCatalog() + "'. "
                    + "Autocommit: " + factory.getAutoCommit() + ". "
                    + "Transaction Isolation Level: "
                    + getTransactionIsolationLevel(factory.getTransactionIsolation()) + ".");
        }
        catch (SQLException e)
        {
            // A connection may already exist when a later setter failed, so it is closed and
            // nulled before the error is reported.
            closeConnectionInternal();
            try
            {
                // This instance goes to the listener; the caller receives a second
                // DatabaseSQLException that wraps the same cause.
                DatabaseSQLException excp = new DatabaseSQLException(e);
                excp.setConnectionName(getName());
                excp.setSeverity(Severity.SEVERE);
                raiseException(excp);
                // Stored so that later JDBC calls on this object fail with this driver error as
                // their cause.
                lastConnectionConnectException = e;
                
                logError("Connection '" + this.getName() + "' Open Error: "
                        + e.getSQLState() + "SQL Code: " + e.getErrorCode()
                        + ", Reason: " + e.getMessage());
                logLinkedErrors(e);
                
                throw new DatabaseSQLException(e);
            }
            finally
            {
                // The finally runs as the exception leaves the method, so a failed connect leaves
                // the state at RECONNECTING, and isActive then returns true.
                setState(ConnectionState.RECONNECTING);
            }
        }
    }

    /**
     * Close used on failure paths. A close error is only logged, and the field is nulled either
     * way, so checkConnectionOpened treats the connection as gone.
     */
    private void closeConnectionInternal()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                logError("Connection '" + this.getName()
                        + "' Connection close Error: " + e.getSQLState()
                        + "SQL Code: " + e.getErrorCode() + ", Reason: "
                        + e.getMessage());
                
                logLinkedErrors(e);
            }
            
            connection = null;
        }
    }

    /**
     * Maps a java.sql.Connection isolation constant to its name for the log line. For example,
     * TRANSACTION_SERIALIZABLE gives SERIALIZABLE, and any value outside the five constants gives
     * UNKNOWN.
     */
    private String getTransactionIsolationLevel(int transactionIsolation)
    {
        switch (transactionIsolation)
        {
            case Connection.TRANSACTION_NONE:
                return "NONE";
                
            case Connection.TRANSACTION_READ_COMMITTED:
                return "READ_COMMITTED";
                
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                return "READ_UNCOMMITTED";
                
            case Connection.TRANSACTION_REPEATABLE_READ:
                return "REPEATABLE_READ";
                
            case Connection.TRANSACTION_SERIALIZABLE:
                return "SERIALIZABLE";
                
            default:
                return "UNKNOWN";
        }
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#disconnect()
     */
    @Override
    public void disconnect() throws DatabaseSQLException
    {
        // Closes the connection if there is one, moves to CLOSED either way, and asks the factory
        // to drop this name. Unlike the JDBC methods, it holds this object's monitor rather than
        // mutex.
        synchronized (this)
        {
            try
            {
                if (connection != null)
                {
                    // CLOSING is published first. If close throws, the catch below leaves the
                    // state at CLOSING, the field still set and the factory entry in place.
                    setState(ConnectionState.CLOSING);
                    // Set before close, so any later JDBC call fails with this message as its
                    // cause, whatever close does.
                    lastConnectionConnectException = new Exception(
                            "Connection has been closed.");
                    connection.close();
                    connection = null;
                    setState(ConnectionState.CLOSED);
                }
                else
                    setState(ConnectionState.CLOSED);

                logInfo("Connection '" + this.getName() + "' closed.");
                
                // Reached both when a connection was closed and when there was none, so calling
                // disconnect twice calls removeConnection twice.
                factory.removeConnection(getName());
            }
            catch (SQLException e)
            {
                // A close failure is raised to the listener, logged with its linked errors and
                // rethrown to the caller.
                raiseException(new DatabaseSQLException(e));
                logError("Connection '" + this.getName()
                        + "' close error: " + e.getSQLState()
                        + "SQL Code: " + e.getErrorCode()
                        + ", Reason: " + e.getMessage());
                
                logLinkedErrors(e);
                
                throw new DatabaseSQLException(e);
            }
            catch (JDBCConfigurationException e) 
            {
                // A JDBCConfigurationException is reported as a DatabaseSQLException with code
                // 1000 and SEVERE, but it is not rethrown, so disconnect returns normally.
                DatabaseSQLException excp = new DatabaseSQLException(1000, e.getMessage(), Severity.SEVERE);
                excp.setConnectionName(getName());
                raiseException(excp);
                logError("Connection '" + this.getName()
                        + "' close error: " + e.getMessage());
            }
        }
    }

    /**
     * Stores the state and, when a listener is set, sends it an advisory with the name, a message,
     * the state and the factory URL. A repeated RECONNECTING is dropped without an event, so
     * suspend after a failed connect does not announce RECONNECTING twice. A repeat of any other
     * state, such as CONNECTED after resume while already CONNECTED, still produces an event.
     */
    protected void setState(ConnectionState conState)
    {
        if (this.conState == conState && conState == ConnectionState.RECONNECTING)
            return;

        this.conState = conState;
        if (sneListener != null)
        {
            ConnectionStateChangeAdvisory event = new ConnectionStateChangeAdvisory();
            event.setConnectionName(getName());
            event.setMessage("Connection State Changed to " + conState.name());
            event.setState(conState);
            event.setConnectionUrl(factory.getUrl());
            sneListener.onEvent(event);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#raiseException
     * (com.alvitra.sdo.excp.DatabaseSQLException)
     */
    @Override
    public void raiseException(DatabaseSQLException excp)
    {
        // With no listener, the exception is neither sent nor modified.
        if (excpListener != null)
        {
            // The name and SEVERE overwrite whatever the caller set, so every exception reaches
            // the listener marked SEVERE and tagged with this connection.
            excp.setConnectionName(getName());
            excp.setSeverity(Severity.SEVERE);

            // Raise exception
            //
            excpListener.onEvent(excp);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#getState()
     */
    @Override
    public ConnectionState getState()
    {
        return conState;
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#getName()
     */
    @Override
    public String getName()
    {
        return this.name;
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#getServiceLogger()
     */
    @Override
    public Logger getServiceLogger()
    {
        return logger;
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#getStateNotificationEventListener()
     */
    @Override
    public StateNotificationEventListener getStateNotificationEventListener()
    {
        return sneListener;
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#isActive()
     */
    @Override
    public boolean isActive()
    {
        // Every state except CLOSED counts as active, including CONNECTING, RECONNECTING after a
        // failure, and CLOSING.
        return (conState != ConnectionState.CLOSED);
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#isPrimary()
     */
    @Override
    public boolean isPrimary()
    {
        return primary;
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#resume()
     */
    @Override
    public synchronized void resume()
    {
        // Reopens the connection with the same driver call and settings as connect, but skips the
        // CONNECTING state, the portNumber cleanup and the debug dump. A failure is not thrown: it
        // closes any partial connection, raises and logs the error, stores it as the reason and
        // leaves the state unchanged, for example RECONNECTING after suspend.
        try
        {
            connection = factory.getJDBCDriver().connect(factory.getUrl(), factory.getProperties());
            if (connection == null)
                throw new SQLException(
                        "Driver returned no connection, please verify driver settings.");

            connection.setAutoCommit(factory.getAutoCommit());
            connection.setReadOnly(factory.getReadOnly());
            connection.setTransactionIsolation(factory.getTransactionIsolation());

            if ((factory.getCatalog() != null) && (factory.getCatalog().trim().length() > 0))
                connection.setCatalog(factory.getCatalog());

            if (factory.getHoldability() > 0)
                connection.setHoldability(factory.getHoldability());

            // On success the stored reason is cleared and CONNECTED is published, even when the
            // state was already CONNECTED.
            lastConnectionConnectException = null;
            setState(ConnectionState.CONNECTED);
            logInfo("Resumed active connection '" + this.getName() + "'.");
        }
        catch (SQLException e)
        {
            closeConnectionInternal();
            raiseException(new DatabaseSQLException(e));
            lastConnectionConnectException = e;
            logError("Connection '" + this.getName() + "' Resume Error: "
                    + e.getSQLState() + "SQL Code: " + e.getErrorCode()
                    + ", Reason: " + e.getMessage());
            
            logLinkedErrors(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#setPrimary(boolean)
     */
    @Override
    public void setPrimary(boolean primary)
    {
        this.primary = primary;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.alvitra.service.osf.jdbc.DatabaseConnection#setServiceLogger(com.alvitra.Logger)
     */
    @Override
    public void setServiceLogger(Logger logger)
    {
        this.logger = logger;
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#suspend()
     */
    @Override
    public synchronized void suspend()
    {
        // Try to close the database connection if it's still valid.
        //
        setState(ConnectionState.RECONNECTING);
        // The state is set to RECONNECTING before closing. If close throws, the assignment to null
        // below is skipped and the field keeps the old connection.
        try
        {
            if (connection != null)
                connection.close();

            connection = null;

            // An existing reason, such as the error from a failed connect, is kept so later calls
            // still report that cause. The suspended message is used only when no reason is
            // stored.
            if (lastConnectionConnectException == null)
                lastConnectionConnectException = new Exception(
                        "Connection has been suspended.");
            logInfo("Suspended active connection '" + this.getName() + "'.");
        }
        catch (SQLException e)
        {
            // A close failure is raised and logged but not thrown, because suspend declares no
            // checked exception.
            raiseException(new DatabaseSQLException(e));
            logError("Connection Suspend Error: " + e.getSQLState()
                    + "SQL Code: " + e.getErrorCode()
                    + ", Reason: " + e.getMessage());
            
            logLinkedErrors(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#clearWarnings()
     */
    @Override
    public void clearWarnings() throws SQLException
    {
        // Each delegating method checks for a connection first, outside mutex, and then makes the
        // driver call inside mutex.
        checkConnectionOpened();
        synchronized (mutex) {
            connection.clearWarnings();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#close()
     */
    @Override
    public void close() throws SQLException
    {
        // Callers must use disconnect, which updates the state and the factory. The SQLException
        // carries SQLState HZ400 and vendor code -1.
        throw new SQLException("Fabric error: Operation not supported.  " +
                "Use disconnect() instead.", "HZ400", -1);
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#commit()
     */
    @Override
    public void commit() throws SQLException
    {
        // The open check sits outside the try, so a missing connection throws without reaching the
        // listener. Only a failure in the driver's commit is raised, logged and then rethrown
        // unchanged.
        checkConnectionOpened();
        try
        {
            synchronized (mutex) {
                connection.commit();
            }
        }
        catch (SQLException e)
        {
            raiseException(new DatabaseSQLException(e));
            logError("Connection Commit Error: " + e.getSQLState()
                    + "SQL Code: " + e.getErrorCode()
                    + ", Reason: " + e.getMessage());
            
            logLinkedErrors(e);
            
            throw e;
        }
    }

    /**
     * Logs each exception chained by getNextException after e, but not e itself. For a chain e, a,
     * b it logs a and then b. The loop also stops when an exception's next is itself, which would
     * otherwise loop forever.
     */
    private void logLinkedErrors(SQLException e)
    {
        SQLException next = e.getNextException(); 
        while ((next != null) && (next != e)) {
            logError("Linked Error: " + next.getSQLState()
                    + "SQL Code: " + next.getErrorCode()
                    + ", Reason: " + next.getMessage());
            
            e = next;
            next = next.getNextException();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#createStatement()
     */
    @Override
    public Statement createStatement() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            // The driver statement is wrapped with this connection as owner, so callers get this
            // package's statement class instead of the driver's.
            return new DatabaseConnectionStatement(this, connection.createStatement());
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#createStatement(int, int)
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return new DatabaseConnectionStatement(this, connection.createStatement(resultSetType,
                resultSetConcurrency));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#createStatement(int, int, int)
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) 
        throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return new DatabaseConnectionStatement(this, connection.createStatement(resultSetType,
                resultSetConcurrency, resultSetHoldability));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getAutoCommit()
     */    
    @Override
    public boolean getAutoCommit() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.getAutoCommit();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getCatalog()
     */
    @Override
    public String getCatalog() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) 
        {
            // When the driver reports no catalog, the factory's configured catalog is returned,
            // which may itself be null or blank.
            String catalog = connection.getCatalog();
            if (catalog == null)
                catalog = factory.getCatalog();
            
            return catalog;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getHoldability()
     */
    @Override
    public int getHoldability() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.getHoldability();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getMetaData()
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            // Metadata is returned as the driver's own object, not wrapped the way statements are.
            return connection.getMetaData();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getTransactionIsolation()
     */
    @Override
    public int getTransactionIsolation() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.getTransactionIsolation();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getTypeMap()
     */
    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.getTypeMap();
        }
   }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getWarnings()
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.getWarnings();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#isClosed()
     */
    @Override
    public boolean isClosed() throws SQLException
    {
        // No open check here: a missing connection counts as closed, so this returns true instead
        // of throwing.
        synchronized (mutex) {
            return ((connection != null) ? connection.isClosed() : true);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#isReadOnly()
     */
    @Override
    public boolean isReadOnly() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
           return connection.isReadOnly();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#nativeSQL(java.lang.String)
     */
    @Override
    public String nativeSQL(String sqlString) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.nativeSQL(sqlString);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#prepareCall(java.lang.String)
     */
    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            // Callable statements get their own wrapper class, separate from the plain and
            // prepared statement wrappers.
            return new DatabaseCallableConnectionStatement(this, connection.prepareCall(sql));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
     */    
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return new DatabaseCallableConnectionStatement(this, 
                connection.prepareCall(sql, resultSetType, resultSetConcurrency));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
     */
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, 
        int resultSetHoldability) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return new DatabaseCallableConnectionStatement(this, 
                connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String)
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            // Each prepareStatement overload wraps the driver's statement the same way, so every
            // prepared statement from this connection has this object as owner.
            return new DatabasePreparedConnectionStatement(this, 
                connection.prepareStatement(sql));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, int)
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return new DatabasePreparedConnectionStatement(this, 
                connection.prepareStatement(sql, autoGeneratedKeys));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
     */
   @Override
   public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
        throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return new DatabasePreparedConnectionStatement(this, 
                connection.prepareStatement(sql, columnIndexes));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[])
     */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
        throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return new DatabasePreparedConnectionStatement(this, 
                connection.prepareStatement(sql, columnNames));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return new DatabasePreparedConnectionStatement(this, 
                connection.prepareStatement(sql, resultSetType, resultSetConcurrency));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
        int resultSetHoldability) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return new DatabasePreparedConnectionStatement(this, 
                connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
     */
    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            connection.releaseSavepoint(savepoint);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#rollback()
     */
    @Override
    public void rollback() throws SQLException
    {
        checkConnectionOpened();
        try
        {
            synchronized (mutex) {
                connection.rollback();
            }
        }
        catch (SQLException e)
        {
            // Same reporting path as commit: driver failures are raised, logged with linked errors
            // and rethrown unchanged.
            raiseException(new DatabaseSQLException(e));
            logError("Connection Rollback Error: " + e.getSQLState()
                    + "SQL Code: " + e.getErrorCode() + ", Reason: "
                    + e.getMessage());
            
            logLinkedErrors(e);
            
            throw e;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#rollback(java.sql.Savepoint)
     */
    @Override
    public void rollback(Savepoint savepoint) throws SQLException
    {
        checkConnectionOpened();
        try
        {
            synchronized (mutex) {
                connection.rollback(savepoint);
            }
        }
        catch (SQLException e)
        {
            raiseException(new DatabaseSQLException(e));
            logError("Connection Rollback Error: " + e.getSQLState()
                    + "SQL Code: " + e.getErrorCode() + ", Reason: "
                    + e.getMessage());
            
            logLinkedErrors(e);
            
            throw e;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setAutoCommit(boolean)
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            // Changes made through these setters affect only the current driver connection; the
            // next connect or resume applies the factory values again.
            connection.setAutoCommit(autoCommit);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setCatalog(java.lang.String)
     */
    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            connection.setCatalog(catalog);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setHoldability(int)
     */
    @Override
    public void setHoldability(int holdability) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            connection.setHoldability(holdability);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setReadOnly(boolean)
     */
    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            connection.setReadOnly(readOnly);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setSavepoint()
     */
    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.setSavepoint();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setSavepoint(java.lang.String)
     */
    @Override
    public Savepoint setSavepoint(String name) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.setSavepoint(name);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setTransactionIsolation(int)
     */
    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            connection.setTransactionIsolation(level);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setTypeMap(java.util.Map)
     */
    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            connection.setTypeMap(map);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#setStateNotificationEventListener
     * (com.alvitra.service.osf.jdbc.StateNotificationEventListener)
     */
    @Override
    public void setStateNotificationEventListener(StateNotificationEventListener listener)
    {
        this.sneListener = listener;
    }

    /**
     * This method raises a debug message.
     * 
     * @param message to raise.
     */
    protected void logDebug(String message)
    {
        // These logging helpers write to the service logger when one is set, and otherwise to
        // Trace with this object as the source.
        if (logger != null)
            logger.logDebug(message);
        else
            Trace.logDebug(this, message);
    }

    /**
     * This method raises an information message.
     * 
     * @param message to raise.
     */
    protected void logInfo(String message)
    {
        if (logger != null)
            logger.logInfo(message);
        else
            Trace.logInfo(this, message);
    }

    /**
     * This method raises an error message.
     * 
     * @param message to raise.
     */
    protected void logError(String message)
    {
        if (logger != null)
            logger.logError(message);
        else
            Trace.logError(this, message);
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#setExceptionEventListener
     * (com.alvitra.service.osf.jdbc.ExceptionEventListener)
     */
    @Override
    public void setExceptionEventListener(ExceptionEventListener excpListener)
    {
        this.excpListener = excpListener;
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#getExceptionEventListener()
     */
    @Override
    public ExceptionEventListener getExceptionEventListener()
    {
        return excpListener;
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#createArrayOf(java.lang.String, java.lang.Object[])
     */
    // JDBC 4.0 operations
    //
    @Override
    public Array createArrayOf(String typeName, Object[] elements)
    	throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            // The JDBC 4 object factories delegate directly and return the driver's objects
            // unwrapped.
            return connection.createArrayOf(typeName, elements);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#createBlob()
     */
    @Override
    public Blob createBlob() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
           return connection.createBlob();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#createClob()
     */
    @Override
    public Clob createClob() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.createClob();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#createStruct(java.lang.String, java.lang.Object[])
     */
    @Override
    public Struct createStruct(String typeName, Object[] attributes)
                    throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.createStruct(typeName, attributes);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getClientInfo()
     */
    @Override
    public Properties getClientInfo() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.getClientInfo();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getClientInfo(java.lang.String)
     */
    @Override
    public String getClientInfo(String name) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.getClientInfo(name);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#isValid(int)
     */
    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // Like isClosed, this accepts a missing connection and answers false instead of throwing.
        if (connection != null)
        {
            synchronized (mutex) {
                return connection.isValid(timeout);
            }
        }
        else
            return false;
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.isWrapperFor(iface);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            // unwrap and isWrapperFor query the driver connection, so they answer for the driver's
            // classes, not this wrapper.
            return connection.unwrap(iface);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setClientInfo(java.util.Properties)
     */
    @Override
    public void setClientInfo(Properties properties)
                    throws SQLClientInfoException
    {
        // setClientInfo may throw only SQLClientInfoException, so checkConnectionOpened cannot be
        // used. The check is done inline, with SQLState 08003, code -1 and an empty map of failed
        // properties.
        if (connection != null)
        {
            synchronized (mutex) {
                connection.setClientInfo(properties);
            }
        }
        else
            throw new SQLClientInfoException(
                            "Connection not open (Illegal State).", "08003", -1,
                            new HashMap());
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setClientInfo(java.lang.String, java.lang.String)
     */
    @Override
    public void setClientInfo(String name, String value)
                    throws SQLClientInfoException
    {
        if (connection != null)
        {
            synchronized (mutex) {
                connection.setClientInfo(name, value);
            }
        }
        else
            throw new SQLClientInfoException(
                            "Connection not open (Illegal State).", "08003", -1,
                            new HashMap());
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#createNClob()
     */
    @Override
    public NClob createNClob() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.createNClob();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#createSQLXML()
     */
    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        checkConnectionOpened();
        synchronized (mutex) {
            return connection.createSQLXML();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#getRawConnection()
     */
    @Override
    public Connection getRawConnection()
    {
        // Hands out the driver connection itself, outside mutex and the state tracking. It is null
        // whenever the wrapper is not connected.
        return connection;
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setSchema(java.lang.String)
     */
    @Override
    public void setSchema(String schema) throws SQLException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getSchema()
     */
    @Override
    public String getSchema() throws SQLException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#abort(java.util.concurrent.Executor)
     */
    @Override
    public void abort(Executor executor) throws SQLException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#setNetworkTimeout(java.util.concurrent.Executor, int)
     */
    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Connection#getNetworkTimeout()
     */
    @Override
    public int getNetworkTimeout() throws SQLException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * This method checks if the database connection is made.
     * 
     * @throws SQLException
     */
    private void checkConnectionOpened() throws SQLException
    {
        // The SQLException carries SQLState 08003, vendor code -1 and the stored reason as its
        // cause, so a caller can tell whether the connection failed, was suspended or was
        // disconnected.
        if (connection == null)
        {
            throw new SQLException("Connection not open (Illegal State).",
                    "08003", -1, lastConnectionConnectException);
        }
    }

    /* (non-Javadoc)
     * @see com.alvitra.service.osf.jdbc.DatabaseConnection#forceStateCheck()
     */
    @Override
    public void forceStateCheck()
    {
    }

    /**
     * Returns the factory this connection was built with, for subclasses and other code in the
     * package.
     */
    protected JDBCFactoryObject getFactory()
    {
        return factory;
    }
}
