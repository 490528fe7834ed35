/*
 * Holds the settings of one JDBC connection factory and creates named database connections from
 * them. The driver is instantiated by class name through the class loader from getClassLoader.
 * That happens lazily on the first createConnection or listDriverProperties call, and only
 * initDriver(false) also loads the driver's property list and version. Each connection from
 * createConnection is a DatabaseConnectionImpl bound to this factory, wrapped in a
 * ReliableDatabaseConnection when isReliable is set, and kept in connectionPool under its name for
 * lookupConnection, removeConnection and destroyAll. Connections made for a pool skip both the
 * wrapper and the registry.
 */
package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.JDBCFactory;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * JDBCFactory implementation
 */
public class JDBCFactoryObject implements JDBCFactory {

    //default properties
    private String dfltUserId = "";
    /**
     * Holds either a macro as given or the Base64 form of a plain password; read and write it only
     * through getDefaultPassword and setDefaultPassword, which convert.
     */
    private String dfltPassword = "";
    /**
     * When true, createConnection wraps each new connection in a ReliableDatabaseConnection, which
     * is then watched by its own ObserverThread.
     */
    private boolean isReliable = true;
    private boolean isManaged = false;
    private String factoryType = "";
    private String factoryName = "";
    private String factoryDesc = "";
    /**
     * In milliseconds, since ObserverThread passes it to Object.wait, so the default is 10
     * seconds; zero or less makes the observer stop after one check without disconnecting.
     */
    private long checkInterval = 10000L;  //this interval defines how long the observer thread should wait between polls of the connection state
    /**
     * Also milliseconds; ObserverThread treats any value of zero or less as unset.
     */
    private long reconnectInterval = 10000L; //This is the time to wait between reconnects. If not set then use checkInterval value.
    /**
     * SingleConnectionObserver reports the limit as reached only when this is above zero and
     * equals its attempt count, so zero or a negative value allows unlimited attempts.
     */
    private int reconnectRetries = 3; //number of attempts to reconnect
    /**
     * In seconds; doCreateConnection hands it to the driver as the text value of the loginTimeout
     * property.
     */
    private int loginTimeout = 3; //time to wait for a connection
    private int queryTimeout = 5; //time to wait for a response from the server
    private String url = "";
    private String databaseName = "";
    private String className = "";
    private int minorVersion = 1;
    private int majorVersion = 0;
    /**
     * Prefix only; initDriverParameters appends the driver version and the applicationName
     * property.
     */
    private String vendorString = "JDBC Factory Version ";
    /**
     * Run on each poll of a connected connection; a null or blank query skips the poll, but the
     * reconnect count is still reset.
     */
    private String pollingQuery = "select 1";

    // connection properties
    private boolean autoCommit = true;
    private String catalog = "";
    private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    private boolean readOnly = false;
    private int txIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;


    //driver properties
    private Properties driverProperties = new Properties();
    /**
     * Transient, so it is null after deserialization and is re-created on the next
     * createConnection or listDriverProperties.
     */
    private transient Driver jdbcDriver = null;
    private transient Hashtable<String, DatabaseConnection> connectionPool = new Hashtable<String, DatabaseConnection>();
    protected transient boolean useTransientClassLoader = false;
    protected transient FabricComponent component = null;

    /**
     * This method is called by java serialization function when a JDBCFactoryObject need to be deserialized.
     *  In this method, we initialize all transient fields.
     */
    private Object readResolve() {
        // Default deserialization leaves transient fields null or false, so the pool map must be
        // rebuilt before any connection is registered; jdbcDriver and component stay null until
        // set again.
        useTransientClassLoader = false;
        connectionPool = new Hashtable<String, DatabaseConnection>();
        return this;
    }

    protected JDBCFactoryObject() {
        useTransientClassLoader = false;
    }

    /**
     * get a jdbc configuration type classloader, depends on whether the factory is transient.
     */
    protected ClassLoader getClassLoader() throws JDBCConfigurationException, RuntimeContextException {
        return JDBCConfigurationFactory.lookupClassLoader(this);
    }

    protected void setTransient(boolean value) {
        useTransientClassLoader = value;
    }

    public boolean isTransient() {
        return useTransientClassLoader;
    }

    public void setFabricComponent(FabricComponent comp) {
        component = comp;
    }

    public FabricComponent getFabricComponent() {
        return component;
    }

    @Override
    public String getDefaultPassword() {
        // Macros come back exactly as stored; anything else is decoded from the Base64 form
        // written by setDefaultPassword, using the platform default charset in both directions.
        if (MacroProcessor.isMacro(dfltPassword)) {
            return dfltPassword;
        }
        // non-macro passwords are stored Base64 encoded
        return new String(Base64.decode(dfltPassword));
    }

    @Override
    public void setDefaultPassword(String pwd) {
        // Must use the same test as getDefaultPassword, so that a value is decoded exactly when it
        // was encoded.
        if (MacroProcessor.isMacro(pwd)) {
            dfltPassword = pwd;
        } else {
            // non-macro passwords are stored Base64 encoded
            dfltPassword = Base64.encodeBytes(pwd.getBytes());
        }
    }

    @Override
    public String getDefaultUser() {
        return dfltUserId;
    }

    @Override
    public boolean isLifeCycleManaged() {
        return isManaged;
    }

    @Override
    public boolean isReliableConnection() {
        return isReliable;
    }

    @Override
    public void setDefaultUser(String name) {
        dfltUserId = name;
    }

    public void setFactoryName(String name) {
        factoryName = name;
    }

    @Override
    public void setLifeCycleManaged(boolean state) {
        isManaged = state;
    }

    @Override
    public void setReliableConnection(boolean state) {
        isReliable = state;
    }

    @Override
    public Reference getReference() throws NamingException {
        return null;
    }

    @Override
    public String getPollingQuery() {
        return pollingQuery;
    }

    @Override
    public int getReconnectRetries() {
        return reconnectRetries;
    }

    @Override
    public void setPollingQuery(String query) {
        pollingQuery = query;
    }

    @Override
    public void setReconnectRetries(int nrRetries) {
        reconnectRetries = nrRetries;
    }

    /**
     * With blnNoDriverParameters true, only the driver object is created; driverProperties, the
     * version fields and vendorString are left as they are. A UtilitiesException from loading the
     * class is rethrown as a JDBCConfigurationException.
     */
    protected void initDriver(boolean blnNoDriverParameters) throws
            JDBCConfigurationException, RuntimeContextException {
        try {
            //get the jdbc driver from the class name
            jdbcDriver = (Driver)ClassUtils.createFromClassName(this, getJDBCDriverClassName(), getClassLoader());
            if (blnNoDriverParameters)
                return;
            initDriverParameters();
        } catch (UtilitiesException ue) {
            throw new JDBCConfigurationException(ue);
        }
    }

    private void initDriverParameters() throws JDBCConfigurationException {
        try {
            if (jdbcDriver == null)
                throw new JDBCConfigurationException("Null JDBC Driver reference.");
            //retrieve the set of properties and values
            // for this connection.
            DriverPropertyInfo[] driverProperty =
                    jdbcDriver.getPropertyInfo(getUrl(), null);
            // Each reported name becomes a settable key. Properties rejects null values, so a
            // property with no default is stored as an empty string.
            for (DriverPropertyInfo dpi : driverProperty) {
                driverProperties.setProperty(dpi.name, dpi.value == null ? "" :
                        dpi.value);
            }
            minorVersion = jdbcDriver.getMinorVersion();
            majorVersion = jdbcDriver.getMajorVersion();
            // For driver version 4.2 this gives "JDBC Factory Version 4.2, " followed by the
            // applicationName property and a dot; a missing property is concatenated as "null".
            vendorString = vendorString + majorVersion + "." + minorVersion +
                    ", " + driverProperties.getProperty("applicationName") + ".";
        } catch (SQLException se) {
            throw new JDBCConfigurationException(se);
        }
    }

    @Override
    public void setProperty(String key, String value) throws JDBCConfigurationException {
        // Unknown keys are only logged, so a misspelled key leaves no trace beyond the log entry.
        if (!driverProperties.containsKey(key))
            Trace.logInfo(this, "WARNING: Driver Property '" + key + "' does not exist. Skipped.");
        else
            driverProperties.setProperty(key, value);
    }

    @Override
    public String getProperty(String key) {
        return driverProperties.getProperty(key);
    }

    public boolean existsProperty(String key) {
        return driverProperties.containsKey(key);
    }

    @Override
    public Properties getProperties() {
        return driverProperties;
    }

    protected Driver getJDBCDriver() {
        return jdbcDriver;
    }

    @Override
    public DatabaseConnection createConnection() throws
            JDBCConfigurationException {
        // The default name is "Sys$Default." plus getFullName, for example "Sys$Default.db.main".
        // A second call fails as a duplicate while the first connection is still registered.
        return createConnection("Sys$Default." + getFullName(), getDefaultUser(),
                               getDefaultPassword());
    }

    @Override
    public DatabaseConnection createConnection(String connName) throws
            JDBCConfigurationException {
        return createConnection(connName, getDefaultUser(), getDefaultPassword());
    }

    @Override
    public DatabaseConnection createConnection(String connName, String userId,
                                               String pwd) throws
            JDBCConfigurationException {
        return doCreateConnection(connName, userId, pwd, false);
    }

    /**
     * Uses the default credentials and returns a bare DatabaseConnectionImpl that this factory
     * neither wraps nor tracks, so the caller owns it.
     */
    DatabaseConnection createConnectionForPool(String connName) throws
            JDBCConfigurationException {
        return doCreateConnection(connName, getDefaultUser(), getDefaultPassword(), true);
    }

    private DatabaseConnection doCreateConnection(String connName, String userId,
                                               String pwd, boolean forPoolConn) throws
            JDBCConfigurationException {
        if (connName == null || connName.equals("")) {
            throw new
                    JDBCConfigurationException("Create Connection Exception: " +
                                               "Connection Name is unspecified or null.");
        }
        // The test trims the name, so "a " is refused while "a" is registered.
        if (connectionPool.containsKey(connName.trim()))
            throw new
                    JDBCConfigurationException("Create Connection Exception: " +
                                               "Duplicate Connection Name specified.");
        DatabaseConnection nuConn = null;
        try {
            Trace.logDebug(this, "Validating JDBC Driver...");
            //check if driver is initialized
            if (jdbcDriver == null)
                initDriver(true);
            // These write into the shared driverProperties, so each creation replaces the previous
            // credentials; initDriver(true) above does not load the key list these calls check
            // against.
            setProperty("user", userId);
            setProperty("password", pwd);
            setProperty("loginTimeout",
                        Integer.toString(getConnectionTimeout()));
            nuConn = new DatabaseConnectionImpl(connName, this);
            if (forPoolConn)
                return nuConn; //pool connections are neither wrapped nor registered here
            // Reliable connections are registered as the wrapper, so lookupConnection and
            // removeConnection act on the wrapper and its observer thread.
            if (isReliableConnection()) {
                nuConn = new ReliableDatabaseConnection(nuConn, this);
            }
            connectionPool.put(connName, nuConn);
            return nuConn;
        } catch (Exception ex) {
            // Every failure, including a JDBCConfigurationException raised above, is wrapped in a
            // new JDBCConfigurationException.
            throw new JDBCConfigurationException(ex);
        }
    }


    /**
     * the return value is in seconds
     */
    @Override
    public int getConnectionTimeout() {
        return loginTimeout;
    }

    /**
     * value to set is in seconds
     * @param connTimeout
     */
    @Override
    public void setConnectionTimeout(int connTimeout) {
        loginTimeout = connTimeout;
    }

    @Override
    public void setAutoCommit(boolean value) {
        autoCommit = value;
    }

    @Override
    public void setCatalog(String sv) {
        catalog = sv;
    }

    @Override
    public void setHoldability(int value) {
        holdability = value;
    }

    @Override
    public void setReadOnly(boolean value) {
        readOnly = value;
    }

    @Override
    public void setTransactionIsolation(int level) {
        txIsolationLevel = level;
    }

    @Override
    public boolean getAutoCommit() {
        return autoCommit;
    }

    @Override
    public String getCatalog() {
        return catalog;
    }

    @Override
    public int getHoldability() {
        return holdability;
    }

    @Override
    public boolean getReadOnly() {
        return readOnly;
    }

    @Override
    public int getTransactionIsolation() {
        return txIsolationLevel;
    }

    @Override
    public String getFactoryName() {
        return factoryName;
    }

    @Override
    public String getFactoryType() {
        return factoryType;
    }

    public void setFactoryType(String type) {
        factoryType = type;
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    @Override
    public String getVendorString() {
        return vendorString;
    }

    @Override
    public void setUrl(String connectionURL) {
        url = connectionURL.trim();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getJDBCDriverClassName() {
        return className;
    }

    public void setJDBCDriverClassName(String jdbcDriverClassName) {
        className = jdbcDriverClassName.trim();
    }

    @Override
    public long getConnectionCheckInterval() {
        return checkInterval;
    }

    @Override
    public void setConnectionCheckInterval(long interval) {
        checkInterval = interval;
    }

    @Override
    public long getReconnectInterval() {
        return reconnectInterval;
    }

    @Override
    public void setReconnectInterval(long interval) {
        reconnectInterval = interval;
    }

    @Override
    public String getDescription() {
        return factoryDesc;
    }

    @Override
    public void setDescription(String description) {
        factoryDesc = description;
    }

    @Override
    public List<DriverPropertyInfo> listDriverProperties() throws
            JDBCConfigurationException, RuntimeContextException {
        // Creates the driver if needed, but leaves driverProperties untouched; the list is read
        // from the driver on each call.
        if (jdbcDriver == null)
            initDriver(true);
        try {
            return Arrays.asList(jdbcDriver.getPropertyInfo(getUrl(), null));
        } catch (SQLException sqle) {
            throw new JDBCConfigurationException(sqle);
        }
    }

    /**
     * Closes connections in the pool. This method is called during
     * destruction of a JDBC Factory.
     */
    @Override
    public void destroyAll() throws JDBCConfigurationException {
        // Keys are copied first because removeConnection deletes entries while the loop runs,
        // which would break iteration over the live key set.
        List<String> keySet = new ArrayList<String>(connectionPool.keySet());
        for (String entry : keySet) {
            removeConnection(entry);
        }
        // A failing removeConnection leaves the loop early with the map still set. On success the
        // map is dropped, so destroyAll must be the last call on this factory.
        if (connectionPool.size() != 0)
            throw new
                    JDBCConfigurationException("Error removing connection from pool.");
        else
            connectionPool = null;
    }

    @Override
    public int getQueryTimeout() {
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int timeout) {
        queryTimeout = timeout;
    }

    @Override
    public void removeConnection(String connectionName) throws
            JDBCConfigurationException {
        // The entry is removed before disconnecting, so it is gone even if disconnect throws. An
        // unknown name does nothing, and an inactive connection is dropped without a disconnect.
        DatabaseConnection conn = connectionPool.remove(connectionName);
        try {
            if (conn != null && conn.isActive())
                conn.disconnect();
        } catch (DatabaseSQLException dse) {
            throw new JDBCConfigurationException(dse);
        }
    }

    @Override
    public DatabaseConnection lookupConnection(String connectionName) throws
            JDBCConfigurationException {
        if (!connectionPool.containsKey(connectionName))
            throw new JDBCConfigurationException("Connection not found.");
        return (DatabaseConnection)connectionPool.get(connectionName);
    }

    @Override
    public String toString() {
        return getFullName() + ".dfo";
    }

    public String getFullName() {
        // Also the base of the default connection name and of toString, for example "db.main" and
        // "db.main.dfo".
        return factoryType + "." + factoryName;
    }
}
