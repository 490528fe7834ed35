/*
 * Represents a file server in the dataspace schema and hands out file-system client connections
 * for it. Starting the server tears down any earlier factory, then initClientFactory either loads
 * a client factory from factoryType and factoryName and connects a monitoring connection, or, when
 * no factory is named, opens a direct local or Dropbox connection for FS or DROPBOX servers.
 * createConnection works only while the server is started and attaches listeners that log errors,
 * store the last error and forward state changes as advisories. The monitoring connection drives
 * getConnectionState, and stopping or destroying the server disconnects it and destroys the
 * factory.
 */
package com.alvitra.ds.schema.server;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.fs.client.dropbox.DropBoxFileSystemClientConnection;
import com.alvitra.lib.fs.client.local.LocalFileSystemClientConnection;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationException;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.runtime.mf.admin.glv.VariableFactory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.pkg.PackageLoaderHelper;
import com.alvitra.service.osf.clients.ClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ClientFactoryConfigurationException;
import com.alvitra.service.osf.globals.GlobalVariablesResolverImpl;
import com.alvitra.service.osf.globals.ResolutionException;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileServerObject extends ServerObject {

    public static enum FileServerType {
        FS("FS"),
        DROPBOX("DROPBOX"),
        NVFS("NVFS"),
        HDFS("HDFS"),
        S3("S3");

        private final String name;

        private FileServerType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches case-insensitively on getName, so "hdfs" returns HDFS; any other text, null
         * included, throws a DataspaceException that lists all five constant names.
         */
        public static FileServerType fromName(String name) {
            for (FileServerType value : FileServerType.values()) {
                if (value.getName().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            throw new DataspaceException("Invalid server type '" + name + "' specified. Allowed values: " + Stream.of(FileServerType.values()).map(v -> v.name()).collect(Collectors.joining(",")));
        }
    }

    /**
     * A factory to generate specific connections
     */
    private ClientFactory clientFactory = null;

    /**
     * A counter to generate unique name for a connection
     */
    private int connectionCounter = 0;

    /**
     * Set only after initClientFactory succeeds in onStartServer, and cleared on a failed start or
     * a successful stop; createConnection and isRunning depend on it.
     */
    private boolean isStarted = false;

    /**
     * Source of getConnectionState; null means CLOSED, as for NVFS servers, after a failed
     * monitoring setup, or after destroyClientFactory.
     */
    private ClientConnection monitoringConnection = null;

    /**
     * Fixed by the constructor; it picks the direct connection kind when no factory is configured
     * and always supplies serverType.
     */
    private FileServerType fileServerType = null;

    public FileServerObject(DataspaceStore store, NameManager.ObjectName name, FileServerType fileServerType) {
        super(store, name, ServerRole.FILE);

        this.fileServerType = fileServerType;

    }

    /**
     * A loaded factory takes precedence over fileServerType; without one, FS and DROPBOX servers
     * get a new, unconnected direct connection each call, while NVFS and any other type throw.
     */
    public ClientConnection createConnection(String name) {
        if (!isStarted) {
            throw new DataspaceException("File server '" + getObjectName().name + "' is not running.");
        }

        ClientConnection connection;
        if (clientFactory != null) {
            try {

                // The counter is pre-incremented, so the first call gives "FileServerConnection1$"
                // + factory type + "." + factory name + "$" + name, and repeated caller names
                // still yield distinct full names.
                String connectionFullName = "FileServerConnection" + (++connectionCounter) +
                        "$" + getFactoryType() + "." + getFactoryName() + "$" + name;

                connection = clientFactory.createConnection(connectionFullName,
                        clientFactory.getDefaultUser(),
                        clientFactory.getDefaultPassword());
            } catch (Exception error) {
                // Factory failures are logged, then rethrown as DataspaceException carrying only
                // the original message.
                logError("Unable to create new connection. " + error.getMessage());

                throw new DataspaceException(error.getMessage());
            }
        } else if (fileServerType == FileServerType.FS){
            // This is local file server
            try {
                connection = new LocalFileSystemClientConnection();
            } catch (Exception error) {
                logError("Unable to get an access to fs. " + error.getMessage());

                throw new DataspaceException(error.getMessage());
            }
        } else if (fileServerType == FileServerType.DROPBOX) {
            try {
                connection = new DropBoxFileSystemClientConnection();
            } catch (Exception error) {
                logError("Unable to get an access to fs. " + error.getMessage());

                throw new DataspaceException(error.getMessage());
            }
        } else if (fileServerType == FileServerType.NVFS) {
            throw new DataspaceException("Repository file connection is not supported yet.");
        } else {
            throw new DataspaceException("Unable to create connection due to incorrectly initialized client factory.");
        }

        // Listeners are attached to every kind of connection: exception events are logged and kept
        // as the last error, and state changes are logged and re-raised as system advisories
        // tagged with the dataspace type and name.
        connection.setServiceLogger(this);
        connection.setExceptionEventListener(e -> {
            logError("Connection error: " + e.getMessage());
            setLastError("Error on connection " + e.getConnectionName() + ": " + e.getMessage());
        });

        // Any failure while raising the advisory is caught and logged, so it never propagates out
        // of the listener.
        connection.setStateNotificationEventListener(e -> {
            try {
                logInfo("Connection state changed to " + e.getState() + ", connection name " + e.getConnectionName());

                // Add caller information into event
                e.setComponentName(dataspace.getType() + "." + dataspace.getName());

                // Raise advisory to inform about connection state change
                dataspace.raiseSystemAdvisory(e);
            } catch (Exception exception) {
                logError("Failed to send advisory. Cause: " + exception.getMessage());
            }
        });

        return connection;
    }

    /**
     * Only factory-created connections are removed from the factory; direct FS or Dropbox
     * connections are left untouched, and configuration errors are logged, not thrown.
     */
    public void removeConnection(ClientConnection connection) {
        try {
            if (clientFactory != null)
                clientFactory.removeConnection(connection.getName());
        } catch (ClientFactoryConfigurationException exception) {
            logError("Failed to remove connection '" + connection.getName() + "'. Cause: " + exception.getMessage());
        }
    }

    /**
     * True only when a client factory is loaded, so a running FS or Dropbox server without a
     * factory reports false.
     */
    public boolean hasConnection() {
        return clientFactory != null;
    }

    public FileServerType getFileServerType() {
        return fileServerType;
    }

    // // // Overrided methods // // //

    @Override
    public void compile(Session session, SchemaObject parentObject) {
        // After the parent compile, serverType is set from fileServerType; this may load a factory
        // temporarily without keeping it.
        super.compile(session, parentObject);

        initServerType();
    }

    @Override
    public void destroy() {
        // A null session makes handleException log and record the error without rethrowing, so
        // destroy never fails outward on teardown errors.
        try {
            destroyClientFactory();
        } catch (Throwable exception) {
            handleException(null, exception);
        }
    }

    private ClientFactory loadClientFactory() throws ClientConfigurationException,
            RepositoryException,
            ResolutionException {
        // The dataspace is tried first; if the package is not registered there, the runtime
        // context is tried and then also used to load the factory.
        FabricComponent component = dataspace;

        // Before accessing the client factory its package is loaded into the dataspace classpath,
        //  or into the runtime classpath if it is not registered in the dataspace.
        String packageName = PackageType.client.toString() + "." + factoryType;
        try {
            if (!PackageLoaderHelper.loadPackageIfRegistered(component, packageName)) {
                component = DataspaceStoreManager.getRuntimeContext();

                if (!PackageLoaderHelper.loadPackageIfRegistered(component, packageName)) {
                    logDebug("Package '" + packageName + "' not registered in runtime or dataspace.");
                }
            }
        } catch (Exception exception) {
            // Package loading errors are only logged; the factory load below still runs against
            // whichever component was chosen, which stays the dataspace if the first check threw.
            logError("Loading package '" + packageName + "' failed. Cause: " + exception.getMessage());
        }

        ClientFactory factory = ClientConfigurationFactory.loadFactoryObject(component,
                factoryName,
                factoryType,
                false);

        // Resolving global variables
        factory = new GlobalVariablesResolverImpl(VariableFactory.getGlobalVariables()).resolveVariables(factory);

        return factory;
    }

    /**
     * Requires a dataspace; with factoryType and factoryName set it loads the factory and a
     * monitoring connection, otherwise it falls back to direct connections by fileServerType, and
     * it throws when neither applies.
     */
    private void initClientFactory(Session session) throws Exception {
        if (dataspace == null) {
            logError("Unable to compile file server object because dataspace component is not ready.");
            throw new DataspaceException("Unable to compile file server object");
        }

        // Create client factory
        if (factoryType != null && factoryName != null) {
            try {
                clientFactory = loadClientFactory();

                //create connection, create event listeners
                //and connect monitoring connection
                try {
                    // The monitoring connection is created through the factory like any other, but
                    // under a fixed system name instead of the counter-based scheme.
                    monitoringConnection = clientFactory.createConnection("sys$MonitoringConnection",
                            clientFactory.getDefaultUser(),
                            clientFactory.getDefaultPassword());

                    monitoringConnection.setExceptionEventListener(e -> {
                        logError("Error on monitoring connection " + e.getConnectionName() + ": " + e.getMessage());
                        setLastError("Error on monitoring connection " + e.getConnectionName() + ": " + e.getMessage());
                    });
                    monitoringConnection.setStateNotificationEventListener(e -> {
                        try {
                            logInfo("Connection state changed to " + e.getState() + ", connection name: " + e.getConnectionName());

                            //clear monitoring connection error
                            if (e.getState() == ConnectionState.CONNECTED) {
                                String lastError = getLastError();
                                if (lastError != null && lastError.startsWith("Error on monitoring connection")) {
                                    //reset last error
                                    setLastError(null);
                                }
                            }

                            //raise advisory to inform about virtual server connection state change
                            raiseVirtualServerStateChangeAdvisory(e.getState());
                        } catch (Exception exception) {
                            logError("Failed to send advisory. Cause: " + exception.getMessage());
                        }
                    });

                    // Connecting goes through connectConnection so the package manifest class
                    // loader is in effect during connect.
                    connectConnection(monitoringConnection);
                } catch (Exception exception) {
                    //in case of errors on monitoring connection creation, just proceed server
                    if (monitoringConnection != null)
                        removeConnection(monitoringConnection);

                    // A failed monitoring connection does not fail the start: the factory stays
                    // loaded and the server is reported in the CLOSED state.
                    logError("Failed to create monitoring connection.");
                    Trace.logException(this, exception, true);

                    //raise server in closed state if could not create monitoring connection
                    raiseVirtualServerStateChangeAdvisory(ConnectionState.CLOSED);
                }
            } catch (Exception error) {
                // Failure to load the factory itself is fatal and rethrown, so onStartServer
                // leaves the server not started.
                logError("Failed to create client factory.");
                Trace.logException(this, error, true);

                // Rethrow exception
                throw new DataspaceException(error.getMessage());
            }

        } else if (fileServerType == FileServerType.FS) {
            // Direct connections are connected right away on the current thread, without the class
            // loader switch used for factory connections.
            monitoringConnection = new LocalFileSystemClientConnection();
            monitoringConnection.connect();
        } else if (fileServerType == FileServerType.DROPBOX) {
            monitoringConnection = new DropBoxFileSystemClientConnection();
            monitoringConnection.connect();
        } else if (fileServerType == FileServerType.NVFS) {
            // repository servers have no monitoring connection
        } else {
            // Reached for HDFS or S3 servers that have no factory configured.
            logError("Unable to compile file server object because client factory is not specified.");
            throw new DataspaceException("Unable to compile file server object");
        }

        // Runs after clientFactory is set so initServerType can reuse it instead of loading
        // another factory.
        initServerType();

        // Skipped while replaying the log or recovery log, so the server type is saved only for
        // live operations.
        if (!session.isProcessingLog() && !session.isProcessingRecoveryLog()) {
            // Save server type
            saveServerType(session);
        }
    }

    /**
     * Swaps the thread context class loader to the dataspace manifest class loader for the
     * duration of connect, so lookups through the context loader resolve against package classes;
     * the finally block restores the previous loader even when connect throws.
     */
    public void connectConnection(ClientConnection connection) throws ClientException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ClassLoader systemClassLoaderChain = getDataspace().getPackageManifestManager().getManifestClassLoader();
        Thread.currentThread().setContextClassLoader(systemClassLoaderChain);

        try {
            connection.connect();
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Disconnects the monitoring connection first; the finally blocks still destroy the factory
     * and null clientFactory even if disconnect throws. A failure in destroyAll is rethrown as
     * DataspaceException and replaces any disconnect exception.
     */
    private void destroyClientFactory() throws Exception {
        try {
            if (monitoringConnection != null) {
                monitoringConnection.disconnect();
                monitoringConnection = null;
            }
        } finally {
            try {
                if (clientFactory != null) {
                    clientFactory.destroyAll();
                }
            } catch (Throwable exception) {
                logError("Failed to destroy client factory.");
                Trace.logException(this, exception, true);

                throw new DataspaceException(exception.getMessage());
            } finally {
                clientFactory = null;
            }
        }
    }

    @Override
    protected void onStartServer(Session session) {
        // Calling start on a running server is a no-op, so no second factory or monitoring
        // connection is created.
        if (isStarted) { //file server object is already running
            return;
        }

        try {
            try {
                // Clears leftovers from an earlier failed start or unstopped factory; errors here
                // are ignored.
                destroyClientFactory();
            } catch (Throwable th) {
                //just try
            }

            // Initialize client factory
            initClientFactory(session);

            //reset last error
            setLastError(null);

            isStarted = true;

        } catch (Throwable exception) {
            // On failure, handleException may rethrow for interactive sessions; otherwise the
            // partial factory is torn down.
            isStarted = false;
            handleException(session, exception);

            try {
                destroyClientFactory();
            } catch (Throwable th) {
                //just try
            }
        }

        // Reports the resulting state, which is CLOSED whenever no monitoring connection exists.
        raiseVirtualServerStateChangeAdvisory(getConnectionState());
    }

    @Override
    protected void onStopServer(Session session) {

        // isStarted is cleared only when teardown succeeds; a teardown failure leaves it
        // unchanged.
        try {
            destroyClientFactory();

            setLastError(null); //reset last error
            isStarted = false;

        } catch (Throwable exception) {
            handleException(session, exception);
        }

        raiseVirtualServerStateChangeAdvisory(getConnectionState());
    }

    /**
     * serverType always comes from fileServerType; the factory only serves to check its connection
     * class name. For "a.b.HadoopClient" the suffix ".HadoopClient" is accepted, while any name
     * not starting with ".Hadoop" or ".AwsClientConnection" is logged.
     */
    private void initServerType() {
        ClientFactory factory = clientFactory;
        if (factory == null) {
            if (factoryType != null && factoryName != null) {
                try {
                    factory = loadClientFactory();
                } catch (Exception exception) {
                    // Load failures are swallowed, so server type setup never fails because a
                    // factory cannot be loaded.
                    factory = null;//just in case
                }
            }
        }

        this.serverType = fileServerType.getName();

        if (factory != null) {
            String className = factory.getConnectionClassName();
            if (className != null) {
                className = className.substring(className.lastIndexOf("."));
                if (className.startsWith(".Hadoop") || className.startsWith(".AwsClientConnection")) {
                    //this is HDFS or s3
                    //do nothing
                } else {
                    logError("Unknown connection class name '" + className + "' for factory " + factory.getFactoryType() + "." + factory.getFactoryName());
                }
            } else {
                logError("Connection class is null for factory " + factory.getFactoryType() + "." + factory.getFactoryName());
            }
        }
    }

    @Override
    public ConnectionState getConnectionState() {
        // A missing monitoring connection or a null state both map to CLOSED, so callers never
        // receive null.
        ConnectionState state = (monitoringConnection != null)? monitoringConnection.getState() : ConnectionState.CLOSED;
        if (state == null)
            state = ConnectionState.CLOSED;

        return state;
    }

    /**
     * Always logs the message and stores it as the last error; it throws only for an interactive
     * session that is not replaying a log, and never for a null session.
     */
    private void handleException(Session session, Throwable exception) {
        logError(exception.getMessage());
        setLastError(exception.getMessage());

        // Throw exception if it is not processing the log file.
        if (session != null && !session.isProcessingRecoveryLog() && !session.isProcessingLog() && session.isInteractive()) {
            throw new DataspaceException(exception.getMessage());
        }
    }

    @Override
    public void describeProperties(Session session, RowSetNavigatorClient navigator) {
        // Add properties of super class and parent object
        super.describeProperties(session, navigator);

        // Add connection properties
        navigator.add(new Object[]{"Connection State", getConnectionState().toString()});

        // These rows exist only when a factory is loaded; direct FS or Dropbox servers show just
        // the state and the three type flags.
        if (clientFactory != null) {
            navigator.add(new Object[]{"URL", clientFactory.getUrl()});
            navigator.add(new Object[]{"Is Reliable", clientFactory.isReliable()});
            navigator.add(new Object[]{"Connection Check Interval(ms)", clientFactory.getCheckInterval()});
        }
        navigator.add(new Object[]{"Is Local Connection", (this.getFileServerType() == FileServerType.FS)});
        navigator.add(new Object[]{"Is DropBox Connection", (this.getFileServerType() == FileServerType.DROPBOX)});
        navigator.add(new Object[]{"Is Repository Connection", (this.getFileServerType() == FileServerType.NVFS)});

    }

    /**
     * For name "srv" of type FS without a factory this returns "CREATE FILE SERVER srv TYPE(FS) ";
     * with a factory "x.y" it appends " USING x.y" after that trailing space, leaving two spaces.
     */
    @Override
    public String getSQL(String name) {
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE").append(' ').
                append("FILE").append(' ').
                append("SERVER").append(' ');

        builder.append(name).append(' ');
        builder.append("TYPE").append('(').append(this.fileServerType.getName()).append(')').append(' ');
        if (factoryType != null && factoryName != null) {
            //this file server is not local fs
            builder.append(' ').append("USING").append(" ").
                    append(factoryType).
                    append('.').
                    append(factoryName);
        }

        return builder.toString();
    }

    @Override
    public boolean isRunning() {
        return isStarted;
    }

}
