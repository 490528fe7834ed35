/*
 * Implements the JDBC Connection by checking arguments and the closed flag locally. It forwards
 * transaction, isolation, read-only, savepoint and current-dataspace requests to the session,
 * turning DataspaceException into SQLException. All three kinds of statement are made after
 * checkResultSetProperties has narrowed the requested type and concurrency, with warnings added to
 * the connection's chain. Local state covers the closed flag, the warning chain, the default
 * holdability, a savepoint counter, client info and event listeners. close marks the connection
 * closed, closes the session and then notifies the listeners.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.ds.session.SessionInterface;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection to a dataspace store. It works on a session interface: a session of the
 * store in the same process, or a {@link ClientConnection} to a remote node. Every call is a
 * request to the session.
 * <p>
 * The connection properties it reads: "defaultFetchSize" (the fetch size of new statements),
 * "getColumnName" (false makes ResultSetMetaData.getColumnName return the label) and
 * "systemDataspaces" (true shows the system dataspaces in the DatabaseMetaData).
 */
public class JDBCConnection implements Connection {

    /** Attribute id of the current dataspace in the session attributes. */
    static final int ATTRIBUTE_DATASPACE = 3;

    /** The session every request goes to. */
    SessionInterface sessionProxy;

    /**
     * Never null: the constructor puts in empty properties when none are given, so the property
     * getters fall back to their defaults.
     */
    private final BaseStoreProperties connProperties;

    /**
     * Set only by close and never reset; many methods test it through checkClosed.
     */
    private boolean isClosed;

    /**
     * Head of the warning chain returned by getWarnings; later warnings are chained behind it.
     */
    private SQLWarning rootWarning;

    /**
     * Holdability used by the statement factory methods that take none; changed by setHoldability.
     */
    private int rsHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

    /**
     * Counts unnamed savepoints so that each gets a distinct name on this connection.
     */
    private int savepointCount;

    /**
     * Client info lives only in this object; none of the client info methods send it to the
     * session.
     */
    private final Properties clientInfo = new Properties();

    /**
     * Notified by iterating over copies, so a listener may remove itself during a callback.
     */
    private final List<JDBCConnectionEventListener> listeners = new ArrayList<>();

    /** Makes a connection on the session, with the client properties of the session. */
    public JDBCConnection(SessionInterface session) {
        // Uses the session's client properties; if they are null, the other constructor puts in
        // empty ones.
        this(session, session.getClientProperties());
    }

    public JDBCConnection(SessionInterface session, BaseStoreProperties props) {

        sessionProxy   = session;
        connProperties = props == null ? new BaseStoreProperties() : props;

        // Runs last, after both fields are set, because the session receives a reference to this
        // connection here.
        session.setJDBCConnection(this);
    }

    int getDefaultFetchSize() {
        // 0 is the default passed for when the property gives no value.
        return connProperties.getIntegerProperty("defaultFetchSize", 0);
    }

    boolean isGetColumnName() {
        // Defaults to true when the property is not set.
        return connProperties.isPropertyTrue("getColumnName", true);
    }

    boolean isShowSystemDataspaces() {
        return connProperties.isPropertyTrue("systemDataspaces", false);
    }

    void checkClosed() throws SQLException {

        if (isClosed) {
            throw Util.connectionClosedException();
        }
    }

    void addWarning(SQLWarning warning) {

        // setNextWarning on the head appends at the end of the chain, as SQLException chaining
        // does, so warnings keep their order.
        if (rootWarning == null) {
            rootWarning = warning;
        } else {
            rootWarning.setNextWarning(warning);
        }
    }

    /** Registers a listener told when the connection closes or fails. */
    public void addConnectionEventListener(JDBCConnectionEventListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionEventListener(JDBCConnectionEventListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners of an error that ends the connection. */
    void connectionErrorOccured(SQLException exception) {

        // Iterates a copy, so a listener that adds or removes listeners in its callback does not
        // cause a ConcurrentModificationException.
        for (JDBCConnectionEventListener listener : new ArrayList<>(listeners)) {
            listener.connectionErrorOccured(exception);
        }
    }

    /**
     * Checks the result set properties asked for. Properties the driver does not have are
     * replaced by the nearest ones, with a warning: sensitive results are insensitive and all
     * results are read only.
     */
    private int[] checkResultSetProperties(int type, int concurrency,
                                           int holdability) throws SQLException {

        // Forward-only and insensitive types pass unchanged, sensitive is downgraded with a
        // warning, and any other value is an error.
        switch (type) {

            case ResultSet.TYPE_FORWARD_ONLY :
            case ResultSet.TYPE_SCROLL_INSENSITIVE :
                break;

            case ResultSet.TYPE_SCROLL_SENSITIVE :
                addWarning(new SQLWarning("TYPE_SCROLL_SENSITIVE is not supported, "
                                          + "TYPE_SCROLL_INSENSITIVE is used."));

                type = ResultSet.TYPE_SCROLL_INSENSITIVE;
                break;

            default :
                throw Util.invalidArgument("resultSetType: " + type);
        }

        // Updatable is downgraded to read only with a warning, and unknown values are an error.
        switch (concurrency) {

            case ResultSet.CONCUR_READ_ONLY :
                break;

            case ResultSet.CONCUR_UPDATABLE :
                addWarning(new SQLWarning("CONCUR_UPDATABLE is not supported, "
                                          + "CONCUR_READ_ONLY is used."));

                concurrency = ResultSet.CONCUR_READ_ONLY;
                break;

            default :
                throw Util.invalidArgument("resultSetConcurrency: " + concurrency);
        }

        // Holdability has no fallback: only the two JDBC values pass, and either one is kept as
        // asked.
        if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT
                && holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw Util.invalidArgument("resultSetHoldability: " + holdability);
        }

        // Returned in the order type, concurrency, holdability; callers read it by these indexes.
        return new int[] { type, concurrency, holdability };
    }

    // -- statements

    @Override
    public Statement createStatement() throws SQLException {
        // Defaults to forward only, read only and the connection's current holdability.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                               rsHoldability);
    }

    @Override
    public Statement createStatement(int resultSetType,
                                     int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, rsHoldability);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency,
                                     int resultSetHoldability) throws SQLException {

        // The closed state is checked before the properties, so a closed connection reports that
        // even when the arguments are invalid.
        checkClosed();

        int[] props = checkResultSetProperties(resultSetType, resultSetConcurrency,
                                               resultSetHoldability);

        return new JDBCStatement(this, props[0], props[1], props[2]);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                                rsHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, rsHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException {

        checkClosed();

        int[] props = checkResultSetProperties(resultSetType, resultSetConcurrency,
                                               resultSetHoldability);

        return new JDBCPreparedStatement(this, sql, props[0], props[1], props[2]);
    }

    /** Generated keys are not returned; only NO_GENERATED_KEYS is accepted. */
    @Override
    public PreparedStatement prepareStatement(String sql,
            int autoGeneratedKeys) throws SQLException {

        // Any request for generated keys fails; NO_GENERATED_KEYS gives a plain prepared
        // statement.
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw Util.notSupported();
        }

        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql,
            int[] columnIndexes) throws SQLException {
        // Column lists for generated keys are rejected whatever they hold, even when empty.
        throw Util.notSupported();
    }

    @Override
    public PreparedStatement prepareStatement(String sql,
            String[] columnNames) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                           rsHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        return prepareCall(sql, resultSetType, resultSetConcurrency, rsHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException {

        checkClosed();

        int[] props = checkResultSetProperties(resultSetType, resultSetConcurrency,
                                               resultSetHoldability);

        // Same checks as prepareStatement, then a callable statement that reads its parameter
        // values after each call.
        return new JDBCCallableStatement(this, sql, props[0], props[1], props[2]);
    }

    /** The engine takes the SQL as it is. */
    @Override
    public String nativeSQL(String sql) throws SQLException {

        checkClosed();

        return sql;
    }

    // -- transactions

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {

        checkClosed();

        try {
            sessionProxy.setAutoCommit(autoCommit);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {

        checkClosed();

        try {
            return sessionProxy.isAutoCommit();
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public void commit() throws SQLException {

        checkClosed();

        try {
            sessionProxy.commit(false);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public void rollback() throws SQLException {

        checkClosed();

        try {
            sessionProxy.rollback(false);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {

        checkClosed();

        // Only the four standard levels are accepted; TRANSACTION_NONE and any other value fail
        // before the session is asked.
        switch (level) {

            case TRANSACTION_READ_UNCOMMITTED :
            case TRANSACTION_READ_COMMITTED :
            case TRANSACTION_REPEATABLE_READ :
            case TRANSACTION_SERIALIZABLE :
                break;

            default :
                throw Util.invalidArgument("level: " + level);
        }

        try {
            sessionProxy.setIsolationDefault(level);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException {

        checkClosed();

        try {
            return sessionProxy.getIsolation();
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Unnamed savepoints are named SYSTEM_SAVEPOINT_1, then _2, and so on. The counter is
        // increased before the session call, so a number is not reused even when that call fails.
        return setSavepoint("SYSTEM_SAVEPOINT_" + (++savepointCount));
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {

        checkClosed();

        if (name == null) {
            throw Util.nullArgument("name");
        }

        try {
            sessionProxy.savepoint(name);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }

        // The savepoint keeps a link to this connection, so rollback and release can reject
        // savepoints from other connections.
        return new JDBCSavepoint(name, this);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {

        checkClosed();

        try {
            sessionProxy.rollbackToSavepoint(savepointName(savepoint));
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {

        checkClosed();

        try {
            sessionProxy.releaseSavepoint(savepointName(savepoint));
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    private String savepointName(Savepoint savepoint) throws SQLException {

        // Accepts only JDBCSavepoint objects made by this connection. A null savepoint fails
        // instanceof and is reported as an invalid argument.
        if (!(savepoint instanceof JDBCSavepoint)
                || ((JDBCSavepoint) savepoint).connection != this) {
            throw Util.invalidArgument("savepoint");
        }

        return savepoint.getSavepointName();
    }

    // -- connection state

    /**
     * Closes the session and tells the listeners; closing again does nothing.
     */
    @Override
    public void close() throws SQLException {

        // A repeated close returns here, so the session is closed and the listeners told only
        // once.
        if (isClosed) {
            return;
        }

        // Marked closed before the session call, so the connection stays closed even if closing
        // the session throws.
        isClosed = true;

        try {
            sessionProxy.close();
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        } finally {
            // Runs in finally, so listeners hear of the close even when the session throws; they
            // get connectionClosed, not connectionErrorOccured.
            for (JDBCConnectionEventListener listener : new ArrayList<>(listeners)) {
                listener.connectionClosed();
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reads the local flag only, while isValid also asks the session.
        return isClosed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {

        checkClosed();

        // A new metadata object for each call, bound to this connection.
        return new JDBCDatabaseMetaData(this);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {

        checkClosed();

        try {
            sessionProxy.setReadOnlyDefault(readOnly);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {

        checkClosed();

        try {
            return sessionProxy.isReadOnlyDefault();
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    /** The store has no catalogs; the request is ignored. */
    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkClosed();
    }

    @Override
    public String getCatalog() throws SQLException {

        checkClosed();

        // Always null, matching setCatalog, which ignores its argument.
        return null;
    }

    /** Sets the current dataspace of the session. */
    @Override
    public void setSchema(String schema) throws SQLException {

        checkClosed();

        try {
            // The name is stored as session attribute ATTRIBUTE_DATASPACE; null is passed on as it
            // is.
            sessionProxy.setAttribute(ATTRIBUTE_DATASPACE, schema);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    /** Returns the current dataspace of the session. */
    @Override
    public String getSchema() throws SQLException {

        checkClosed();

        try {
            // The cast expects the attribute to hold a String, such as the name stored by
            // setSchema.
            return (String) sessionProxy.getAttribute(ATTRIBUTE_DATASPACE);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {

        checkClosed();

        return rootWarning;
    }

    @Override
    public void clearWarnings() throws SQLException {

        checkClosed();

        // Drops the whole chain at once, since only its head is held.
        rootWarning = null;
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {

        checkClosed();

        // A fresh empty map for each call, so changes by the caller have no effect; setTypeMap is
        // not supported.
        return new HashMap<>();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {

        checkClosed();

        if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT
                && holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw Util.invalidArgument("holdability: " + holdability);
        }

        // Affects only statements made later through the methods that take no holdability.
        rsHoldability = holdability;
    }

    @Override
    public int getHoldability() throws SQLException {

        checkClosed();

        return rsHoldability;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {

        // The timeout is only checked for being negative. The answer comes from the local flag and
        // the session's own closed state.
        if (timeout < 0) {
            throw Util.outOfRangeArgument("timeout");
        }

        return !isClosed && !sessionProxy.isClosed();
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {

        // A null value removes the name; setting client info does not check whether the connection
        // is closed.
        if (value == null) {
            clientInfo.remove(name);
        } else {
            clientInfo.setProperty(name, value);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {

        // Replaces all entries; a null argument just clears them.
        clientInfo.clear();

        if (properties != null) {
            clientInfo.putAll(properties);
        }
    }

    @Override
    public String getClientInfo(String name) throws SQLException {

        checkClosed();

        return clientInfo.getProperty(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {

        checkClosed();

        // Returns a copy, so changes by the caller do not reach the stored client info.
        Properties copy = new Properties();

        copy.putAll(clientInfo);

        return copy;
    }

    // -- large objects

    @Override
    public Clob createClob() throws SQLException {

        checkClosed();

        // An empty CLOB held in memory; nothing is asked of the session.
        return new JDBCClob("");
    }

    @Override
    public Blob createBlob() throws SQLException {

        checkClosed();

        // An empty BLOB made locally on an empty byte array.
        return new JDBCBlob(new byte[0]);
    }

    @Override
    public NClob createNClob() throws SQLException {

        checkClosed();

        return new JDBCNClob("");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void abort(Executor executor) throws SQLException {

        // The executor must not be null, but it is not used: the connection is closed on the
        // calling thread.
        if (executor == null) {
            throw Util.nullArgument("executor");
        }

        close();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {

        checkClosed();

        // Always 0, since no network timeout is kept; setNetworkTimeout is not supported.
        return 0;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {

        // Only this class and its supertypes can be unwrapped; any other interface fails as an
        // invalid argument.
        if (isWrapperFor(iface)) {
            return iface.cast(this);
        }

        throw Util.invalidArgument("iface: " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // A null iface gives false, so unwrap(null) ends in the invalid argument error.
        return iface != null && iface.isAssignableFrom(getClass());
    }
}
