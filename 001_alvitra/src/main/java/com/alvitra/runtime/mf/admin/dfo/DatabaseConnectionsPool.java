package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sef.FabricException;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.ExceptionEventListener;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.jdbc.StateNotificationEventListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fixed-size pool of database connections created from one JDBC factory. Configuration setters
 * work only while the pool is stopped. get, release, start and stop are serialized on mutex, and
 * waiting callers are woken through it.
 */
public class DatabaseConnectionsPool {
    private String name = null;
    private JDBCFactory factory = null;
    /**
     * Defaults to one connection; start rejects zero.
     */
    private int poolSize = 1;
    private boolean isRunning = false;
    private final Object mutex = new Object();
    private List<DatabaseConnection> allConnections;
    private Deque<DatabaseConnection> availableConnections;
    /**
     * Keyed by connection name and filled from state advisories. It is created in start and nulled
     * in stop, so readers check for null.
     */
    private ConcurrentHashMap<String, ConnectionState> connectionStates;
    private ConcurrentHashMap<String, DatabaseSQLException> connectionExceptions;
    /**
     * Written by listener threads outside the mutex and never cleared by stop, so it can still
     * hold an error from an earlier run.
     */
    private DatabaseSQLException lastException;
    private ObserverThread observerThread = null;
    private Logger logger = null;

    private ExceptionEventListener exceptionEventListener = null;
    private StateNotificationEventListener stateNotificationEventListener = null;

    /**
     * Gets a Name of a Connections Pool
     *
     * @return Name of a Connections Pool.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets a Name of a Connections Pool
     *
     * @param name Name of a Connections Pool.
     * @throws com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionPoolException
     *          If Pool is running.
     */
    public void setName(String name) throws DatabaseConnectionPoolException {
        checkIsNotRunning();
        this.name = name;
    }

    /**
     * Sets a JDBC Factory for a Connections Pool. Connections Pool will create connections use passed factory.
     *
     * @param factory A JDBC Factory.
     * @throws com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionPoolException
     *          If Pool is running.
     */
    public void setFactory(JDBCFactory factory) throws DatabaseConnectionPoolException {
        checkIsNotRunning();
        this.factory = factory;
    }

    /**
     * Gets JDBC Factory
     *
     * @return A JDBC Factory for a Connections Pool.
     */
    public JDBCFactory getFactory() {
        return factory;
    }

    /**
     * Sets a Connections Pool Size. Value must be greater then zero.
     *
     * @param poolSize A Connections Pool Size.
     * @throws com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionPoolException
     *          If Pool is running.
     */
    public void setPoolSize(int poolSize) throws DatabaseConnectionPoolException {
        checkIsNotRunning();
        this.poolSize = poolSize;
    }

    /**
     * Gets a Connections Pool Size.
     *
     * @return A Connections Pool Size.
     */
    public int getPoolSize() throws JDBCConfigurationException {
        // Always returns the stored size; nothing in this body throws the declared exception.
        return poolSize;
    }

    /**
     * Gets available Database Connection.
     *
     * @return An instance of Database Connection.
     * @throws com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionPoolException
     *          If Pool is not running.
     * @throws InterruptedException If waiting is interrupted.
     */
    public DatabaseConnection get() throws DatabaseConnectionPoolException, InterruptedException {
        synchronized (mutex) {
            checkIsRunning();
            DatabaseConnection connection;
            // Loops rather than waiting once, because a notify may wake a caller after another
            // thread has already taken the connection. If stop runs while waiting, its notifyAll
            // wakes the caller and getFirst throws because the pool is no longer running.
            while ((connection = getFirst()) == null) {
                mutex.wait();
            }
            return connection;
        }
    }

    /**
     * Gets available Database Connection. If no connections, returns null.
     *
     * @return An instance of Database Connection.
     * @throws com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionPoolException
     *          If Pool is not running.
     */
    public DatabaseConnection getNoWait() throws DatabaseConnectionPoolException, InterruptedException {
        synchronized (mutex) {
            checkIsRunning();
            return getFirst();
        }
    }

    /**
     * Gets first available Database Connection, if exists. If no connections, returns null.
     *
     * @return An instance of Database Connection.
     * @throws com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionPoolException
     *          If Pool is not running.
     */
    private DatabaseConnection getFirst() throws DatabaseConnectionPoolException {
        checkIsRunning();
        // Wraps each handed-out connection so callers cannot connect or disconnect the shared
        // connection themselves.
        DatabaseConnection connection = availableConnections.poll();
        if (connection != null) {
            connection = new PooledDatabaseConnection(connection);
        }
        return connection;
    }

    /**
     * Release Database Connection.
     *
     * @param connection An instance of Database Connection.
     */
    public void release(DatabaseConnection connection) throws DatabaseConnectionPoolException {
        // release accepts either the wrapper or the raw connection and always queues the raw one.
        // Nothing checks for duplicates, so releasing the same connection twice puts it in the
        // queue twice.
        synchronized (mutex) {
            checkIsRunning();
            if (connection instanceof PooledDatabaseConnection) {
                connection = ((PooledDatabaseConnection) connection).delegate;
            }
            availableConnections.addLast(connection);
            Trace.logDebug(this, "Realising connection to connection pool " + getName() + ". Available connections count: " + availableConnections.size() + " of " + poolSize);
            // notify wakes a single waiter because exactly one connection was added.
            mutex.notify();
        }
    }

    /**
     * Starts a Connections Pool
     */
    public void start() throws DatabaseConnectionPoolException {
        synchronized (mutex) {
            checkIsNotRunning();
            if (name == null) {
                throw new DatabaseConnectionPoolException("Connection pool name is not set.");
            }
            if (factory == null) {
                throw new DatabaseConnectionPoolException("Connection pool jdbc factory is not set.");
            }
            // Only zero is rejected here; a negative size creates no connections, but the
            // ArrayList constructor throws IllegalArgumentException first.
            if (poolSize == 0) {
                throw new DatabaseConnectionPoolException("Connection pool connections count is not set.");
            }
            Trace.logDebug(this, "Starting Database Connections Pool '" + getName() + "' " +
                    "(poolSize: " + poolSize + ", factory: " + factory.getFactoryType() + "." + factory.getFactoryName() + ")...");
            allConnections = new ArrayList<DatabaseConnection>(poolSize);
            connectionStates = new ConcurrentHashMap<String, ConnectionState>();
            connectionExceptions = new ConcurrentHashMap<String, DatabaseSQLException>();
            int i = 0;
            try {
                while (i < poolSize) {
                    // Connection names follow the pattern "<pool>$Connection#n" with n starting at
                    // 1. For example, pool "orders" of size 2 gets orders$Connection#1 and
                    // orders$Connection#2. These names key the state and exception maps.
                    DatabaseConnection connection = ((JDBCFactoryObject) factory).createConnectionForPool(name + "$Connection#" + (i + 1));
                    connection.setServiceLogger(logger);
                    connection.setExceptionEventListener(new ConnectionsPoolExceptionEventListener(exceptionEventListener));
                    connection.setStateNotificationEventListener(new ConnectionsPoolStateNotificationEventListener(stateNotificationEventListener));
                    // Each connection starts as CLOSED until its listener reports a change, so
                    // getState reports CLOSED before any advisory arrives.
                    connectionStates.put(connection.getName(), ConnectionState.CLOSED);
                    allConnections.add(connection);
                    i++;
                }
                // With reliable connections, the observer thread opens and watches the
                // connections; otherwise each one is connected here. A failure in any connect
                // aborts the whole start.
                if (factory.isReliableConnection()) {
                    MultiConnectionsObserver observer = new MultiConnectionsObserver(factory);
                    observer.addConnections(allConnections);
                    try {
                        observerThread = new ObserverThread(factory, observer);
                    } catch (FabricException error) {
                        throw new DatabaseSQLException(1000, "Creation of Connection Observer thread failed. Cause: " + error.getMessage());
                    }
                    observerThread.start();
                } else {
                    for (DatabaseConnection connection : allConnections) {
                        connection.connect();
                    }
                }
                // Connections become available only after all of them were created and connected,
                // and isRunning is set last, so get never sees a half-started pool.
                availableConnections = new ArrayDeque<DatabaseConnection>(poolSize);
                availableConnections.addAll(allConnections);
                isRunning = true;
                Trace.logInfo(this, "Database Connections Pool '" + getName() + "' started.");
            } catch (JDBCConfigurationException error) {
                // stop releases whatever was created before the failure; it runs under the mutex,
                // which is reentrant for this thread.
                stop();
                throw new DatabaseConnectionPoolException("Staring Database Connections Pool '" + getName() + "' failed. Cause: " + error.getMessage(), error);
            } catch (DatabaseSQLException error) {
                stop();
                throw new DatabaseConnectionPoolException("Staring Database Connections Pool '" + getName() + "' failed. Cause: " + error.getMessage(), error);
            }
        }
    }

    /**
     * Stops a Connections Pool.
     */
    public void stop() throws DatabaseConnectionPoolException {
        synchronized (mutex) {
            Trace.logDebug(this, "Stopping Database Connections Pool '" + getName() + "'...");
            // Cleared first so that waiters woken by notifyAll below fail their running check
            // instead of polling a null queue.
            isRunning = false;
            if (availableConnections != null) {
                // Counts connections still checked out. The checked-out connections are
                // disconnected too, so holders can be left with closed connections.
                Trace.logDebug(this, "Not released Database Connections count: " + (poolSize - availableConnections.size()) + ".");
                availableConnections.clear();
                availableConnections = null;
            }
            if (allConnections != null) {
                // Without an observer, connections are disconnected here; with one, stopping the
                // observer thread is left to handle them.
                if (observerThread == null) {
                    for (DatabaseConnection connection : allConnections) {
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception error) {
                                Trace.logError(this, "Disconnecting Database Connection '" + connection.getName() + "' failed.");
                            }
                        }
                    }
                } else {
                    observerThread.stop();
                }
                allConnections.clear();
                allConnections = null;
            }
            if ((observerThread != null) && (observerThread.isActive())) {
                observerThread.stop();
            }
            if (connectionStates != null) {
                connectionStates.clear();
                connectionStates = null;
            }
            if (connectionExceptions != null) {
                connectionExceptions.clear();
                connectionExceptions = null;
            }
            mutex.notifyAll();
            Trace.logInfo(this, "Database Connections Pool '" + getName() + "' stopped.");
        }
        // Joined outside the mutex, presumably so the observer can still take the pool lock while
        // it shuts down and the join cannot deadlock.
        if (observerThread != null) {
            observerThread.join();
            observerThread = null;
        }
    }

    /**
     * Shows a status of a Connections Pool.
     *
     * @return true if Connections Pool is running, otherwise - false.
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Gets a state from a Connections Pool.
     *
     * @return A State most of connections have.
     */
    public ConnectionState getState() {
        // Returns the state held by the most connections. Ties keep whichever entry the HashMap
        // iterates first, and an empty or stopped pool gives CLOSED. For example, 3 OPEN and 2
        // CLOSED gives OPEN.
        Map<ConnectionState, Integer> map = getStatesMap();
        int maxCount = 0;
        ConnectionState result = ConnectionState.CLOSED;
        for (Map.Entry<ConnectionState, Integer> entry : map.entrySet()) {
            if (entry.getValue() > maxCount) {
                maxCount = entry.getValue();
                result = entry.getKey();
            }
        }
        return result;
    }

    /**
     * Gets a Map of <ConnectionState, Count>
     *
     * @return A Map of <ConnectionState, Count>
     */
    public Map<ConnectionState, Integer> getStatesMap() {
        // Counts connections per state from a snapshot of the concurrent map; a stopped pool
        // yields an empty map.
        Map<ConnectionState, Integer> map = new HashMap<ConnectionState, Integer>();
        if (connectionStates != null) {
            for (ConnectionState state : connectionStates.values()) {
                Integer count = map.get(state);
                if (count == null) {
                    count = 0;
                }
                count++;
                map.put(state, count);
            }
        }
        return map;
    }

    /**
     * Gets a Map of <ConnectionName, ConnectionState>
     *
     * @return A Map of <ConnectionName, ConnectionState>
     */
    public Map<String, ConnectionState> getConnectionStates() {
        HashMap<String, ConnectionState> result = new HashMap<String, ConnectionState>();
        if (connectionStates != null) {
            result.putAll(connectionStates);
        }
        return result;
    }

    /**
     * Gets a last received exception from Connections Pool connections.
     *
     * @return A Last received exception.
     */
    public DatabaseSQLException getLastException() {
        return lastException;
    }

    /**
     * Gets a Map of <ErrorMessage, Count>
     *
     * @return A Map of <ErrorMessage, Count>
     */
    public Map<String, Integer> getExceptionErrorsMap() {
        // Groups the latest exception of each connection by message. For example, two connections
        // failing with the same message give that message a count of 2.
        Map<String, Integer> map = new HashMap<String, Integer>();
        if (connectionExceptions != null) {
            for (DatabaseSQLException exception : connectionExceptions.values()) {
                String errorMessage = exception.getMessage();
                Integer count = map.get(errorMessage);
                if (count == null) {
                    count = 0;
                }
                count++;
                map.put(errorMessage, count);
            }
        }
        return map;
    }

    /**
     * Gets a Map of <ConnectionName, ConnectionException>
     *
     * @return A Map of <ConnectionName, ConnectionException>
     */
    public Map<String, DatabaseSQLException> getConnectionExceptions() {
        HashMap<String, DatabaseSQLException> result = new HashMap<String, DatabaseSQLException>();
        if (connectionExceptions != null) {
            result.putAll(connectionExceptions);
        }
        return result;
    }

    /**
     * Sets State Event Listener for Connections Pool.
     *
     * @param stateNotificationEventListener A State Event Listener.
     */
    public void setStateNotificationEventListener(StateNotificationEventListener stateNotificationEventListener) {
        // Both listeners are captured when start wraps them, so setting a new one affects only
        // connections created by a later start.
        this.stateNotificationEventListener = stateNotificationEventListener;
    }

    /**
     * Sets Exception Event Listener for Connections Pool.
     *
     * @param exceptionEventListener An Exception Event Listener.
     */
    public void setExceptionEventListener(ExceptionEventListener exceptionEventListener) {
        this.exceptionEventListener = exceptionEventListener;
    }

    /**
     * Sets Service Logger for Connections Pool.
     *
     * @param logger A Service Logger.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    private void checkIsRunning() throws DatabaseConnectionPoolException {
        if (!isRunning) {
            throw new DatabaseConnectionPoolException("Pool is not running.");
        }
    }

    private void checkIsNotRunning() throws DatabaseConnectionPoolException {
        if (isRunning) {
            throw new DatabaseConnectionPoolException("Pool is running.");
        }
    }

    /**
     * Handed to pool callers: connect and disconnect always throw, so only the pool controls the
     * connection lifecycle. Inner (non-static) so that it can reach the pool mutex and observer.
     */
    class PooledDatabaseConnection extends DatabaseConnectionDelegate {

        PooledDatabaseConnection(DatabaseConnection delegate) {
            super(delegate);
        }

        @Override
        public void connect() throws DatabaseSQLException {
            throw new DatabaseSQLException(1000, "Connect method is forbidden for pooled Database Connection.");
        }

        @Override
        public void disconnect() throws DatabaseSQLException {
            throw new DatabaseSQLException(1000, "Disconnect method is forbidden for pooled Database Connection.");
        }

        @Override
        public void forceStateCheck() {
            // Done under the pool mutex so the observer thread reference cannot be cleared by a
            // concurrent stop in between the check and the call.
            synchronized (mutex) {
                if (observerThread != null) {
                    observerThread.forceStateCheck();
                }
            }
        }
    }

    private class ConnectionsPoolStateNotificationEventListener implements StateNotificationEventListener {
        private StateNotificationEventListener listener;

        ConnectionsPoolStateNotificationEventListener(StateNotificationEventListener listener) {
            this.listener = listener;
        }

        /**
         * Records the state under the mutex, so advisories arriving after stop are dropped. The
         * user listener is then called outside the lock so that it can call back into the pool.
         */
        public void onEvent(ConnectionStateChangeAdvisory advisory) {
            synchronized (mutex) {
                if (connectionStates != null) {
                    connectionStates.put(advisory.getConnectionName(), advisory.getState());
                }
            }
            if (listener != null) {
                listener.onEvent(advisory);
            }
        }
    }

    private class ConnectionsPoolExceptionEventListener implements ExceptionEventListener {
        private ExceptionEventListener listener;

        ConnectionsPoolExceptionEventListener(ExceptionEventListener listener) {
            this.listener = listener;
        }

        /**
         * Keeps only the newest exception per connection, and the user listener is notified
         * outside the lock.
         */
        public void onEvent(DatabaseSQLException exception) {
            synchronized (mutex) {
                if (connectionExceptions != null) {
                    connectionExceptions.put(exception.getConnectionName(), exception);
                }
            }
            lastException = exception;
            if (listener != null) {
                listener.onEvent(exception);
            }
        }
    }
}
