/*
 * Opens a database connection pool for one named JDBC factory and exposes it, together with a
 * lexicon processor, to the factory connection dispatcher. onInit first builds the processor. It
 * then loads the factory type's jdbc package and raises the factory's reliability and interval
 * settings. Next it starts a one-connection pool and polls for up to a minute for it to connect.
 * Pool state changes are logged and re-raised as system advisories tagged with the factory type
 * and name. destroy stops the pool if one was created.
 */
package com.alvitra.sef.db.connection;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionsPool;
import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationFactory;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sef.dispatcher.AbstractFactoryConnectionService;
import com.alvitra.sef.factory.connection.FactoryConnectionComponent;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.sef.pkg.PackageLoaderHelper;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.jdbc.StateNotificationEventListener;
import com.alvitra.slex.SemanticLexiconProcessor;

/**
 * Allows execution of SSDL commands on database factories.
 *
 */
public class DBFactoryConnectionService extends AbstractFactoryConnectionService {
    // members
    private DBConnectionLexiconProcessor lexiconProcessor;
    private String factoryType;
    private String factoryName;
    private DatabaseConnectionsPool connectionsPool;


    public DBFactoryConnectionService(String factoryType, String factoryName) {
        super();
        this.factoryType = factoryType;
        this.factoryName = factoryName;
    }


    @Override
    protected void onInit() throws Exception {
        // The processor is assigned before the pool is built, so it stays set even when the
        // package check or pool start below throws.
        this.lexiconProcessor = new DBConnectionLexiconProcessor(RuntimeContext.getInstance(), getDSLComponent(this));
        initConnectionsPool();
    }


    @Override
    public void destroy() {
        destroyConnectionsPool();
    }


    @Override
    public SemanticLexiconProcessor getLexiconProcessor() {
        return lexiconProcessor;
    }


    @Override
    public ExternalParser getExternalParser() {
        // no external parser is used by database factories
        return null;
    }


    public DatabaseConnectionsPool getConnectionsPool() {
        return connectionsPool;
    }


    private void initConnectionsPool() throws Exception {
        // Init stops with an exception before any pool exists if the package formed from
        // PackageType.jdbc and the factory type is not registered.
        String pkgName = PackageType.jdbc.toString()+"."+factoryType;
        if(!PackageLoaderHelper.loadPackageIfRegistered(RuntimeContext.getInstance(), pkgName))
            throw new Exception("Package '" + pkgName + "' not registered.");
        // auto correct not-reliable connections
        JDBCFactory factory = JDBCConfigurationFactory.getJDBCFactory(RuntimeContext.getInstance(), factoryName, factoryType);
        if(!factory.isReliableConnection()) {
            logDebug("Setting factory to reliable.");
            factory.setReliableConnection(true);
        }
        // Any reconnect interval at or below 10000 ms becomes exactly 10000: 5000 is raised to
        // 10000, while 20000 is kept.
        if(factory.getReconnectInterval() <= 10000) {
            logDebug("Setting factory reconnect interval to 10 secs.");
            factory.setReconnectInterval(10000L);
        }
        // Any check interval at or below 1000 ms becomes 1000: 500 is raised to 1000, while 3000
        // is kept.
        if(factory.getConnectionCheckInterval() <= 1000) {
            logDebug("Setting factory connection check interval to 1 sec.");
            factory.setConnectionCheckInterval(1000L);
        }
        connectionsPool = new DatabaseConnectionsPool();
        // The inherited component is cast to Logger here and to FactoryConnectionComponent in the
        // listener, so a component lacking either type fails with a ClassCastException.
        connectionsPool.setLogger((Logger)component);
        connectionsPool.setExceptionEventListener(e -> logError(e.getMessage()));
        connectionsPool.setStateNotificationEventListener(new StateNotificationEventListener() {
            @Override
            public void onEvent(ConnectionStateChangeAdvisory advisory) {
                try {
                    logDebug("Connection state changed to " + advisory.getState() + " for connection '" + advisory.getConnectionName() + "'.");
                    // The advisory is renamed to the factory type and name, so type "x" and name
                    // "y" give "x.y".
                    advisory.setComponentName(factoryType + "." + factoryName);
                    ((FactoryConnectionComponent)component).raiseSystemAdvisory(advisory);
                } catch(Exception e) {
                    // A failure while raising the advisory is only traced, so it never propagates
                    // back into the pool.
                    Trace.logError(this, "Raising advisory failed. Cause: " + e.getMessage());
                }
            }
        });
        connectionsPool.setFactory(factory);
        // A pool size of 1 gives this service a single shared database connection.
        connectionsPool.setPoolSize(1);
        connectionsPool.setName("DBFactoryService$" + factoryType + "." + factoryName);
        connectionsPool.start();
        // The outcome is not checked, so init completes even if the pool never reaches CONNECTED.
        waitForConnectionPoolOpen(60000);
    }


    private void waitForConnectionPoolOpen(long timeoutMs) throws Exception {
        logDebug("Waiting for start of connection pool, timeout("+timeoutMs+"ms)...");
        // here we just wait for state change to connected...
        long start = System.currentTimeMillis();
        Exception e = null;
        // Polling stops on CONNECTED, on timeout, or as soon as the pool reports a last exception.
        // With 100 ms sleeps and 60000 ms, that is at most about 600 polls.
        while (connectionsPool.getState() != ConnectionState.CONNECTED && (System.currentTimeMillis()-start)<timeoutMs) {
            if((e = connectionsPool.getLastException()) != null)
                break;
            Thread.sleep(100);
        }
        // A failed start raises no exception here; it only produces a debug message.
        if(connectionsPool.getState() != ConnectionState.CONNECTED)
            logDebug("Connection pool start failed.");
    }


    private void destroyConnectionsPool() {
        // The pool is null when destroy runs without onInit, or after onInit failed before
        // creating it. Errors from stop are logged and not rethrown.
        if(connectionsPool != null) {
            try {
                connectionsPool.stop();
            } catch (Exception e) {
                logError("Destroying Database Connections Pool failed. Cause: " + e.getMessage());
            }
        }
    }
}
