/*
 * Holds the configuration of one client factory and manages the named connections it creates. The
 * connection class is loaded through a class loader that ClientConfigurationFactory looks up; that
 * class also builds, loads and saves these objects. createConnection instantiates the connection
 * class, initializes it with this factory and stores it in a concurrent pool keyed by name. The
 * first connection of a reliable factory starts a daemon monitor that periodically pings every
 * pooled connection and removes those that report -999, and removing the last connection stops
 * that monitor. Configuration properties map by name onto one-argument setters of the connection
 * class.
 */
package com.alvitra.runtime.mf.admin.cfo;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.service.osf.clients.AbstractClientConnection;
import com.alvitra.service.osf.clients.ClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ClientFactoryConfigurationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.Reference;

public class ClientFactoryObject implements ClientFactory {

    private String    defaultUserId     = "";
    /**
     * Stored Base64-encoded unless the value is a macro; see setDefaultPassword.
     */
    private String    defaultPassword   = "";
    private boolean   isReliable        = true;
    private boolean   isManaged         = false;
    private String    factoryType       = "";
    private String    factoryName       = "";
    private String    factoryDesc       = "";
    /**
     * Milliseconds the connection monitor sleeps between ping passes.
     */
    private long      checkInterval     = 10000L;

    private int       reconnectRetries  = 3;
    private int       connectionTimeout = 3;

    private String    className         = "";
    private String    validatorClassName = "";
    private String    url               = "";
    private int       minorVersion      = 1;
    private int       majorVersion      = 0;
    private String    vendorString      = "Client Factory Version ";
    /**
     * Keys are setter names on the connection class without the "set" prefix.
     */
    protected Properties factoryProperties = new Properties();
    /**
     * Connection instance made by initFactory, used to discover setters and receive parameters; it
     * is never placed in the pool.
     */
    protected transient ClientConnection defaultConnection = null;
    /**
     * Connections by name; the monitor thread reads this map while other threads add and remove
     * entries.
     */
    protected transient Map<String, ClientConnection> connectionsPool = new ConcurrentHashMap<>();

    /**
     * Passed to the class loader lookup to choose a transient loader.
     */
    protected transient boolean useTransientClassLoader = false;
    protected transient FabricComponent component = null;
    /**
     * Set when the monitor starts and cleared when stopConnectionMonitor stops it.
     */
    protected transient ConnectionMonitor connectionMonitor = null;


    /**
     * Called after deserialization by serializers that honour readResolve; the transient pool
     * would otherwise be null, so it is rebuilt empty and the transient flag reset. Component and
     * default connection stay unset until they are attached again.
     */
    private Object readResolve() {
        useTransientClassLoader = false;
        connectionsPool = new ConcurrentHashMap<>();
        return this;
    }

    protected ClientFactoryObject() {
        useTransientClassLoader = false;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getDefaultUser() {
        return defaultUserId;
    }

    @Override
    public void setDefaultUser(String name) {
        defaultUserId = name;
    }

    /**
     * Macros are kept verbatim; any other value is stored Base64-encoded, so the field does not
     * hold the plain password.
     */
    @Override
    public void setDefaultPassword(String password) {

        if (MacroProcessor.isMacro(password)) {
            defaultPassword = password;
        } else {
            defaultPassword = Base64.encodeBytes(password.getBytes());
        }
    }

    /**
     * Decodes the stored value back to the plain password; macros and null pass through unchanged.
     */
    @Override
    public String getDefaultPassword() {

        if (defaultPassword != null && !MacroProcessor.isMacro(defaultPassword)) {
            return new String(Base64.decode(defaultPassword));
        } else {
            return defaultPassword;
        }
    }

    @Override
    public long getCheckInterval() {
        return this.checkInterval;
    }

    @Override
    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    @Override
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    @Override
    public String getConnectionClassName() {
        return className;
    }

    /**
     * Surrounding whitespace is dropped, so " a.B " is stored as "a.B".
     */
    @Override
    public void setConnectionClassName(String factoryClassName) {
        this.className = factoryClassName.trim();
    }

    @Override
    public int getReconnectRetries() {
        return this.reconnectRetries;
    }

    @Override
    public String getVendorString() {
        return this.vendorString;
    }

    @Override
    public boolean isManaged() {
        return isManaged;
    }

    @Override
    public boolean isReliable() {
        return isReliable;
    }

    @Override
    public void setManaged(boolean managed) {
        this.isManaged = managed;
    }

    @Override
    public void setReliable(boolean reliable) {
        this.isReliable = reliable;
    }

    @Override
    public void setReconnectRetries(int retries) {
        this.reconnectRetries = retries;
    }

    @Override
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public void setFactoryName(String name) {
        factoryName = name;
    }

    @Override
    public String getFactoryName() {
        return factoryName;
    }

    @Override
    public String getFactoryType() {
        return factoryType;
    }

    @Override
    public void setFactoryType(String type) {
        factoryType = type;
    }

    @Override
    public String getDescription() {
        return this.factoryDesc;
    }

    @Override
    public void setDescription(String desc) {
        factoryDesc = desc;
    }

    protected void setTransient(boolean transient_) {
        useTransientClassLoader = transient_;
    }

    public boolean isTransient() {
        return (useTransientClassLoader);
    }

    @Override
    public int getMajorVersion() {
        return (majorVersion);
    }

    @Override
    public int getMinorVersion() {
        return (minorVersion);
    }

    /**
     * Resolved on every call; checked exceptions from the lookup surface as an unchecked
     * RuntimeException.
     */
    @Override
    public ClassLoader getClassLoader() {
        try {
            return ClientConfigurationFactory.lookupClassLoader(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A name already in the pool is replaced by the new connection without disconnecting the old
     * one.
     */
    @Override
    public ClientConnection createConnection(String connectionName, String user, String password) throws ClientException {

        ClientConnection connection;
        try {
            // The connection class is instantiated through the factory's class loader with this
            // factory passed to ClassUtils; any failure becomes ClientException code 1000.
            connection = (ClientConnection) ClassUtils.createFromClassName(this, className, getClassLoader());
        } catch (Exception e) {
            throw new ClientException(1000, e);
        }

        if ( connection instanceof AbstractClientConnection ) {
            ((AbstractClientConnection) connection).setName(connectionName);
        }

        // init runs before the connection enters the pool, so a failing init leaves the pool and
        // the monitor untouched.
        connection.init(this);
        connectionsPool.put(connectionName, connection);
        Trace.logInfo(this, "Client Connection '" + connectionName + "' created in factory '" +
                this.getFullName() + "' (connections count: " + connectionsPool.size() + ").");
        // Starts the monitor only when this call made the pool size exactly 1.
        startConnectionMonitor();
        return connection;
    }

    @Override
    public ClientConnection createConnection() throws ClientException {
        // The default name joins a fixed prefix to the full name, e.g. type "jdbc" and name "main"
        // give "Sys$Default.jdbc.main", so repeated calls use one pool key.
        return createConnection("Sys$Default." + getFullName(), getDefaultUser(), getDefaultPassword());
    }

    @Override
    public Reference getReference() throws NamingException {
        return null;
    }

    @Override
    public int pingConnection(String connectionName) throws ClientException {

        ClientConnection con;
        try {
            // An unknown name is reported as ClientException code 1000 rather than the lookup's
            // configuration exception.
            con = lookupConnection(connectionName);
        } catch (ClientFactoryConfigurationException e) {
            throw new ClientException(1000, e);
        }
        return con.ping();
    }

    /**
     * Swaps the thread's context class loader to the factory loader while the default connection
     * is instantiated, then restores the previous loader. With boot false, the stored properties
     * are also pushed into the new instance through setParameters.
     */
    protected void initFactory( boolean boot ) throws RuntimeException {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(getClassLoader());
            defaultConnection = (ClientConnection) ClassUtils.createFromClassName(this, getConnectionClassName(), getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            if (!boot) {
                setParameters();
            }
        } catch (UtilitiesException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Loads the class without instantiating it; the context class loader is restored in finally,
     * and a missing class is logged and gives null.
     */
    private Class<?> loadConnectionClass() {

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClassLoader());
            return ClassUtils.loadClass(getConnectionClassName(), getClassLoader());
        } catch (ClassNotFoundException exception) {
            Trace.logException(this, exception, false);
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Prefers the runtime class of the booted default connection and loads the class by name when
     * the factory was not booted.
     */
    public Class<?> getClientConnectionClass() {

        if (defaultConnection == null) {
            return loadConnectionClass();
        } else {
            return defaultConnection.getClass();
        }
    }

    /**
     * For each setter on the default connection's class, a non-empty property with the same key is
     * converted to the setter's parameter type and applied. Invocation and access failures are
     * logged and skipped. A value that does not parse, such as "abc" for an int setter, throws
     * NumberFormatException out of this method.
     */
    private void setParameters() {
        if (defaultConnection != null) {
            HashMap<String, Method> setters = getSetters(defaultConnection.getClass());
            Set keys = setters.keySet();
            for (Object key : keys) {
                String value = factoryProperties.getProperty((String) key);
                if (value != null && value.length() > 0) {
                    try {
                        Method method = (Method) setters.get(key);
                        Class paramClass = method.getParameterTypes()[0];
                        method.invoke(defaultConnection, convertValue(value, paramClass));
                    } catch (InvocationTargetException error) {
                        Trace.logError(this, "Unable to set Client Factory parameter: " + error.getMessage());
                    } catch (IllegalAccessException error) {
                        Trace.logError(this, "Unable to set Client Factory parameter: " + error.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Adds every setter key with an empty value; Properties.put overwrites, so existing values for
     * those keys are reset to empty.
     */
    protected void initParameterList() throws ClientConfigurationException {

        if (defaultConnection != null) {
            HashMap<String, Method> setters = getSetters(defaultConnection.getClass());
            for (Object key : setters.keySet()) {
                factoryProperties.put(key, "");
            }
        }
    }

    /**
     * Scans public methods, inherited ones included, for one-argument methods whose names start
     * with "set"; the key is the rest of the name, e.g. setPort gives "Port". When names are
     * overloaded, only one Method per key survives.
     */
    private static HashMap<String, Method> getSetters(Class clazz) {

        HashMap<String, Method> setters = new HashMap<>();

        for (Method method : clazz.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1) {
                setters.put(method.getName().substring(3), method);
            }
        }
        return setters;
    }

    /**
     * Handles String and the int, boolean, double, long, byte and float types with their wrappers,
     * e.g. "8080" for int gives Integer 8080. Boolean.valueOf yields true only for "true" in any
     * letter case, and any other target type yields null.
     */
    private static Object convertValue(String value, Class toClass) {

        Object result = null;

        if (String.class.equals(toClass)) {
            return value;
        }

        if (int.class.equals(toClass) || Integer.class.equals(toClass)) {
            result = new Integer(value);
        } else if (boolean.class.equals(toClass) || Boolean.class.equals(toClass)) {
            result = Boolean.valueOf(value);
        } else if (double.class.equals(toClass) || Double.class.equals(toClass)) {
            result = new Double(value);
        } else if (long.class.equals(toClass) || Long.class.equals(toClass)) {
            result = new Long(value);
        } else if (byte.class.equals(toClass) || Byte.class.equals(toClass)) {
            result = new Byte(value);
        } else if (float.class.equals(toClass) || Float.class.equals(toClass)) {
            result = new Float(value);
        }
        return result;
    }

    /**
     * Iterates a sorted snapshot of the names, so entries can be removed during the loop; each
     * removal disconnects, and emptying the pool stops the monitor.
     */
    @Override
    public void destroyAll() throws ClientFactoryConfigurationException {

        for (String connectionName : listConnections()) {
            removeConnection(connectionName);
        }
        Trace.logDebug(this, "Destroyed all client connections in pool for factory '" + this.getFullName() + "'.");
    }

    @Override
    public ClientConnection lookupConnection(String connectionName) throws ClientFactoryConfigurationException {
        if (!connectionsPool.containsKey(connectionName)) {
            throw new ClientFactoryConfigurationException("Connection '" + connectionName + "' is not in pool.");
        }
        return connectionsPool.get(connectionName);
    }

    /**
     * The entry leaves the pool and the monitor check runs before disconnect is attempted. A
     * failed disconnect is logged, not thrown, so the connection is gone from the pool either way.
     */
    @Override
    public void removeConnection(String connectionName) throws ClientFactoryConfigurationException {

        if (!connectionsPool.containsKey(connectionName)) {
            throw new ClientFactoryConfigurationException("Connection '" + connectionName + "' is not in pool.");
        }

        ClientConnection connection = connectionsPool.remove(connectionName);
        Trace.logDebug(this, "Removed connection '" + connectionName + "' in factory '" +
                this.getFullName() + "'. Connections count: " + connectionsPool.size() + ".");
        stopConnectionMonitor();

        try {
            connection.disconnect();
        } catch (ClientException ex) {
            Trace.logError(this, "Disconnecting '" + connection.getName() + "' failed. Cause: " + ex.getMessage());
        }
    }

    @Override
    public String getProperty(String name) {
        return (factoryProperties.getProperty(name));
    }

    /**
     * Unknown names are accepted and created; the log only notes it.
     */
    @Override
    public void setProperty(String name, String value) throws ClientFactoryConfigurationException {

        if (!factoryProperties.containsKey(name)) {
            Trace.logDebug(this, "Factory Property '" + name + "' does not exist and will be created.");
        }
        factoryProperties.setProperty(name, value);
    }

    /**
     * Returns a new list of the keys sorted as strings, without their values.
     */
    @Override
    public List<String> listProperties() {
        return (factoryProperties.keySet().stream().map(Object::toString).sorted().collect(Collectors.toList()));
    }

    /**
     * Sorted copy of the names; later pool changes do not affect it.
     */
    @Override
    public List<String> listConnections() {
        List<String> result = new ArrayList<>(connectionsPool.keySet());
        Collections.sort(result);
        return (result);
    }

    public void setConnectionStateValidatorClass(String connectionValidatorClassName) {
        this.validatorClassName = connectionValidatorClassName;
    }

    public String getConnectionStateValidatorClass() {
        return validatorClassName;
    }

    protected void setFabricComponent(FabricComponent component_) {
        this.component = component_;
    }

    public FabricComponent getFabricComponent() {
        return (component);
    }

    @Override
    public String toString() {
        return (this.getFullName() + ".cfo");
    }

    /**
     * Type and name joined by a dot, e.g. "jdbc.main"; toString appends ".cfo", matching the file
     * name ClientConfigurationFactory uses.
     */
    public String getFullName() {
        return (this.factoryType + "." + this.factoryName);
    }

    /**
     * Returns the live Properties object, so changes made through it alter this factory's
     * configuration.
     */
    @Override
    public Properties getProperties() {
        return (factoryProperties);
    }

    /**
     * Applies to reliable factories only, and only on the transition to exactly one pooled
     * connection with no monitor yet; later connections reuse the running monitor.
     */
    private void startConnectionMonitor() {

        if (this.isReliable() && connectionsPool.size() == 1 && connectionMonitor == null) {
            Trace.logInfo(this, "Starting connection monitoring thread for factory '" + this.getFullName() + "'.");
            connectionMonitor = new ConnectionMonitor();
            connectionMonitor.start();
        }
    }

    /**
     * Stops the monitor once a reliable factory's pool is empty and clears the reference, so a
     * later first connection starts a new monitor.
     */
    private void stopConnectionMonitor() {

        if (this.isReliable() && connectionsPool.isEmpty() && connectionMonitor != null) {
            Trace.logDebug(this, "Stopping connection monitoring thread for factory '" + this.getFullName() + "'.");
            connectionMonitor.stop();
            connectionMonitor = null;
        }
    }

    /**
     * Runs on a daemon thread made by FabricThreadManager; each pass, after checkInterval
     * milliseconds, pings every pooled connection.
     */
    private class ConnectionMonitor implements Runnable {

        private FabricThread executor = null;

        /**
         * Volatile, so the run loop sees a stop made from another thread.
         */
        private volatile boolean isRunning = false;

        ConnectionMonitor() {
            executor = FabricThreadManager.getInstance().createDaemonThread(
                    "SVC:Client.Connection:Monitor",
                    "Monitors connection for factory '" + getFullName() + "'.", this);
        }

        public synchronized void start() {
            isRunning = true;
            executor.start();
        }

        /**
         * The interrupt wakes the thread from its sleep so it exits without waiting a full
         * interval.
         */
        public synchronized void stop() {
            isRunning = false;
            executor.interrupt();
        }

        @Override
        public void run() {

            while (isRunning) {

                try {
                    Thread.sleep(getCheckInterval());
                    // Rechecks the flag after sleeping, so the pass is skipped if stop happened
                    // meanwhile.
                    if (isRunning && !connectionsPool.isEmpty()) {
                        // Dead connections are gathered during the ping pass and removed
                        // afterwards; a ping that throws is only logged, and that connection
                        // stays.
                        List<ClientConnection> removedConnections = new ArrayList<>();
                        for (ClientConnection clientConnection :connectionsPool.values()) {
                            try {
                                // -999 marks a dead connection
                                if (clientConnection.ping() == -999) {
                                    removedConnections.add(clientConnection);
                                }
                            } catch (Exception exception) {
                                Trace.logError(this, "Ping failed for connection '" +
                                        clientConnection.getName() + "'. Cause: " + exception.getMessage());
                            }
                        }

                        for (ClientConnection clientConnection : removedConnections) {
                            try {
                                // Removing the last connection calls stopConnectionMonitor, which
                                // stops this monitor from its own thread; the loop then ends
                                // because isRunning is false. A connection already removed
                                // elsewhere raises the ignored exception.
                                ClientFactoryObject.this.removeConnection(clientConnection.getName());
                            } catch (ClientFactoryConfigurationException e) {
                                /* Ignore */
                            }
                        }
                    }
                } catch (InterruptedException exception) {
                    // An interrupt from any source ends monitoring.
                    this.stop();
                }
            }
            // Stops the underlying fabric thread once the loop has ended.
            executor.stop();
        }
    }

}
