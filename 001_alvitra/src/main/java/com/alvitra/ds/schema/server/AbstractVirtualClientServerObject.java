/*
 * Manages the lifecycle of a virtual server's client connection. Compile and start tear down any
 * previous client factory, load the client package, build a factory with overridden properties and
 * resolved global variables, then open a connection and wrap it in a connection service that
 * supplies the external parser for queries. The fields clientFactory, clientConnection and
 * connectionService are set together in initClientFactory and released together in
 * destroyClientFactory, while isStarted tracks whether a start succeeded. Failures are stored as
 * the last error and are rethrown only for interactive sessions that are not replaying a log.
 * Subclasses supply doInitServerType and may override the role word and the lexicon processor
 * source.
 */
package com.alvitra.ds.schema.server;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExternalExecutionExpression;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.runtime.mf.admin.glv.VariableFactory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.sef.factory.connection.UsableClientConnection;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import com.alvitra.sef.pkg.PackageLoaderHelper;
import com.alvitra.service.osf.clients.ClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.globals.GlobalVariablesResolverImpl;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.tools.parser.ParserException;
import com.alvitra.tools.parser.ParserPositionalException;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Virtual Server Object impl class.
 */
public abstract class AbstractVirtualClientServerObject extends ServerObject implements QueryableServer {

    /**
     * Maps a property name to an expression. Each expression is evaluated during
     * initClientFactory, must yield a first row with exactly one column, and its value is set on
     * the factory as a string.
     */
    protected Map<String, Expression> properties;

    protected ClientFactory clientFactory;

    protected ClientConnection clientConnection;
    /**
     * Held while initClientFactory creates and wires the connection and while getClientConnection
     * reads it.
     */
    protected final ReentrantLock clientConnectionLock = new ReentrantLock();

    protected FactoryConnectionService connectionService;
    /**
     * Set only when onStartServer's initialization succeeds. It is cleared on a failed start or a
     * completed stop, and compile leaves it unchanged.
     */
    protected boolean isStarted = false;

    /**
     * Forms the start of the connection name. For example, role MESSAGE gives connection names
     * beginning "MessageClientConnection$".
     */
    protected String namePrefix;

    /**
     * Created lazily by getLexiconProcessor on its first call and reused afterwards.
     */
    protected SemanticLexiconProcessor lexiconProcessor;

    protected AbstractVirtualClientServerObject(
            DataspaceStore dataspace,
            NameManager.ObjectName name,
            ServerRole serverRole) {
        super(dataspace, name, serverRole);

        // namePrefix: sub type name (NoSql/Message/Web)
        if (serverRole == ServerRole.NOSQL) {
            this.namePrefix = "NoSql";
        }
        else if (serverRole == ServerRole.MESSAGE) {
            this.namePrefix = "Message";
        }
        else if (serverRole == ServerRole.WEB) {
            this.namePrefix = "Web";
        }
        else {
            throw new DataspaceException("Invalid server role " + serverRole);
        }
    }

    @Override
    public void compile(Session session, SchemaObject parentObject) {
        super.compile(session, parentObject);
        try {
            // Any factory left from an earlier compile or start is torn down first, ignoring its
            // failures, so the new one does not sit alongside the old.
            try {
                destroyClientFactory();
            } catch (Throwable ex) {
            }
            initClientFactory(session);
            setLastError(null);

        } catch (Throwable ex) {
            // Records the error; when the error is postponed, this returns and the partially built
            // factory is then torn down.
            handleException(session, ex);
            try {
                destroyClientFactory();
            }
            catch (Throwable cause) {
                // ignore
            }
        }
    }

    @Override
    public void destroy() {
        try {
            // A null session makes handleException treat the error as postponed, so destroy only
            // logs and records it.
            destroyClientFactory();
        }
        catch (Throwable ce) {
            handleException(null, ce);
        }
    }

    @Override
    public ExternalParser getExternalParser() {
        return this.connectionService != null ? this.connectionService.getExternalParser() : null;
    }

    @Override
    public FactoryConnectionService getConnectionService() {
        return this.connectionService;
    }

    @Override
    protected void onStartServer(Session session) {
        // A second start without an intervening stop is rejected before the connection is touched.
        if (isStarted) {
            throw new DataspaceException("Server already started.");
        }
        try {
            try {
                destroyClientFactory();
            } catch (Throwable ex) {
            }
            initClientFactory(session);
            // Set before connectionService.init runs; if init throws, the catch block resets it to
            // false.
            isStarted = true;
            if (this.connectionService != null) {
                this.connectionService.init(dataspace, this);
            }
            setLastError(null);

        } catch (Throwable ce) {
            try {
                destroyClientFactory();
            }
            catch (Throwable cause) {
                // ignore
            }
            // Reset before handleException, which may rethrow, so a failed start does not leave
            // the server marked running.
            isStarted = false;
            handleException(session, ce);
        }
        // Raised after a success and after a postponed failure; once the connection has been
        // dropped, the reported state is CLOSED.
        raiseVirtualServerStateChangeAdvisory(getConnectionState());
    }

    @Override
    protected void onStopServer(Session session) {
        // Stopping a server that is not started does nothing and raises no advisory.
        if (isStarted) {
            try {
                destroyClientFactory();
                setLastError(null);
                // Cleared only when teardown succeeds; a postponed teardown failure leaves the
                // server still marked started.
                isStarted = false;
            }
            catch (Throwable ce) {
                handleException(session, ce);
            }
            raiseVirtualServerStateChangeAdvisory(getConnectionState());
        }
    }

    private void handleException(Session session, Throwable cause) {
        logError(cause.getMessage());
        setLastError(cause.getMessage());
        // Errors are postponed, meaning logged and stored only, when there is no session, while
        // the log or recovery log is replayed, or for non-interactive sessions. For example, a
        // start during recovery-log replay leaves a last error instead of aborting the replay.
        boolean isPostpone = session == null || session.isProcessingRecoveryLog() || session.isProcessingLog() ||
                (!session.isInteractive());
        if (!isPostpone) {
            throw new DataspaceException(cause);
        }
    }

    @Override
    public boolean isRunning() {
        return this.isStarted;
    }

    private void initClientFactory(Session session) throws Exception {
        // The session is dereferenced below, at least when checking log replay, so callers must
        // pass a non-null one.
        if (this.dataspace == null) {
            throw new Exception("Dataspace component is not ready.");
        }
        try {
            // find and load client type factory
            FabricComponent pckContext = this.dataspace;
            String pckName = PackageType.client.toString() + '.' + this.factoryType;
            // The package is looked up in the dataspace first, then in the runtime context;
            // pckContext keeps whichever was tried last and is used to load the factory. An
            // unregistered package only logs a warning, and a load failure is logged but not
            // rethrown.
            try {
                boolean isRegistered = PackageLoaderHelper.loadPackageIfRegistered(pckContext, pckName);
                if (!isRegistered) {
                    pckContext = DataspaceStoreManager.getRuntimeContext();
                    isRegistered = PackageLoaderHelper.loadPackageIfRegistered(pckContext, pckName);
                    if (!isRegistered) {
                        logInfo("WARNING: Package '" + pckName + "' is not registered in Runtime Manifest or Dataspace Manifest.");
                    }
                }
            } catch (Throwable ae) {
                logError("Loading package '" + pckName + "' failed. Cause: " + ae.getMessage());
            }

            // do initialize Client Factory
            this.clientFactory = ClientConfigurationFactory.loadFactoryObject(pckContext, this.factoryName, this.factoryType, false);

            if (this.properties != null) {
                for (Map.Entry<String, Expression> property : this.properties.entrySet()) {
                    // Each expression is evaluated in this session. Values go through
                    // String.valueOf, so a null result is stored as the string "null".
                    Result result = property.getValue().getResult(session);
                    RowSetNavigator buffer = result.getNavigator();

                    if (!buffer.next()) {
                        throw new DataspaceException("Property expression does not return value.");
                    }

                    // Only the first row is read; a first row with zero columns or several columns
                    // is rejected.
                    if (buffer.getCurrent().length != 1) {
                        throw new DataspaceException("Property expression does not return single value.");
                    }
                    Object value = buffer.getCurrent(0);

                    logInfo("Overriding property '" + property.getKey() + "' with value '" + value + "'.");
                    // save all parameters
                    clientFactory.setProperty(property.getKey(), String.valueOf(value));
                }
            }

            // Resolve global variables
            GlobalVariablesResolverImpl globalVariablesResolver =
                    new GlobalVariablesResolverImpl(VariableFactory.getGlobalVariables());
            // The resolver's returned factory replaces the field, so every later step uses the
            // resolved one.
            this.clientFactory = globalVariablesResolver.resolveVariables(clientFactory);

            // Initialize server type
            this.doInitServerType();
            // The server type is initialized after properties are applied and resolved, and it is
            // saved only when neither log is being replayed.
            if (!session.isProcessingLog() && !session.isProcessingRecoveryLog()) {
                this.saveServerType(session);
            }

            // Create client connection
            clientConnectionLock.lock();
            try {
                // For example, role NOSQL with factory type t and name f gives
                // "NoSqlClientConnection$t.f".
                this.clientConnection = this.clientFactory.createConnection(
                        this.namePrefix + "ClientConnection$" + this.getFactoryType() + "." + this.getFactoryName(),
                        clientFactory.getDefaultUser(),
                        clientFactory.getDefaultPassword());

                this.clientConnection.setServiceLogger(this);

                // Only a UsableClientConnection can create a connection service, so any other
                // connection type aborts initialization.
                if (!(this.clientConnection instanceof UsableClientConnection)) {
                    throw new Exception("Invalid client factory " + this.factoryType + "." + this.factoryName +
                            ". Should be usable.");
                }
                this.connectionService = ((UsableClientConnection) this.clientConnection).createConnectionService();

                // setup client exception event handle
                this.clientConnection.setExceptionEventListener(ex -> {
                    logError("Connection error: " + ex.getMessage());
                    setLastError(ex.getMessage());
                });
                // setup state change advisory
                this.clientConnection.setStateNotificationEventListener(ev -> {
                    try {
                        logInfo("Connection state changed to " + ev.getState() + " for connection '"
                                + ev.getConnectionName() + "'.");
                        // The event is tagged with the owning dataspace's type and name before it
                        // is raised as a system advisory, and reaching CONNECTED clears the last
                        // error.
                        ev.setComponentName(this.dataspace.getType() + "." + this.dataspace.getName());
                        dataspace.raiseSystemAdvisory(ev);
                        if (ev.getState() == ConnectionState.CONNECTED) {
                            setLastError(null);
                        }
                    } catch (Exception ex) {
                        logError("Raising state change advisory failed. Cause: " + ex.getMessage());
                    }
                    // Raised even when the system advisory above failed.
                    raiseVirtualServerStateChangeAdvisory(ev.getState());
                });
            }
            finally {
                clientConnectionLock.unlock();
            }

        } catch (Throwable ce) {
            // Any failure, including the checked Exceptions thrown above, is traced and wrapped in
            // DataspaceException for the caller to pass to handleException.
            Trace.logException(this, ce, true);
            throw new DataspaceException(ce);
        }
    }

    protected ClientConnection getClientConnection() {
        clientConnectionLock.lock();
        try {
            return this.clientConnection;
        }
        finally {
            clientConnectionLock.unlock();
        }
    }

    /**
     * Tears down the connection service, then the connection, then the factory. The factory is
     * destroyed and its field cleared even if an earlier step throws, but the field of a step that
     * threw stays set. If both the connection step and destroyAll throw, the exception from
     * destroyAll is the one propagated.
     */
    private void destroyClientFactory() throws Exception {
        try {
            if (this.connectionService != null) {
                this.connectionService.destroy();
                this.connectionService = null;
            }
            if (this.clientConnection != null) {
                this.clientConnection.disconnect();
                this.clientConnection = null;
            }
        } finally {
            try {
                if (this.clientFactory != null) {
                    this.clientFactory.destroyAll();
                }
            } catch (Throwable ce) {
                Trace.logException(this, ce, true);
                throw new DataspaceException(ce);
            } finally {
                this.clientFactory = null;
            }
        }
    }

    /**
     * Called once in each initClientFactory run, after the factory is resolved and before the
     * server type is saved.
     */
    protected abstract void doInitServerType();

    @Override
    public ConnectionState getConnectionState() {
        // A missing connection and a connection reporting a null state both read as CLOSED, so
        // this never returns null.
        ConnectionState result = this.clientConnection != null ?
                this.clientConnection.getState() : ConnectionState.CLOSED;
        if (result == null) {
            result = ConnectionState.CLOSED;
        }
        return result;
    }

    public Map<String, Expression> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Expression> properties) {
        this.properties = properties;
    }

    @Override
    public void describeProperties(Session session, RowSetNavigatorClient data) {
        super.describeProperties(session, data);
        data.add(new Object[]{"Connection State",getConnectionState().toString()});
        // Adds a Properties header row, then one "key = SQL" row per property, but only when the
        // map is non-empty.
        if (this.getProperties() != null && this.getProperties().size() > 0) {
            data.add(new Object[]{"Properties", ""});
            for (Map.Entry<String, Expression> pval : this.getProperties().entrySet()) {
                data.add(new Object[]{"", pval.getKey() + " = " + pval.getValue().getSQL()});
            }
        }
    }

    @Override
    public String getSQL(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE").append(' ');
        sb.append("VIRTUAL").append(' ');
        sb.append(this.doGetSQLServerTypeRole()).append(' ');
        sb.append("SERVER").append(' ');
        sb.append(name).append(' ');
        // TYPE(...) is emitted for WEB servers that have a type, and for a DynamoDB type in any
        // role, with the type name matched case-insensitively.
        if ((this.serverRole == ServerRole.WEB && this.serverType != null)
                || (NoSqlServerObject.NoSqlServerType.DYNAMODB.name().equalsIgnoreCase(this.serverType))) {
            sb.append("TYPE(").append(this.serverType).append(")").append(' ');
        }
        // The space appended after the name plus this one leave two spaces before USING, for
        // example "... SERVER s  USING t.f PROPERTIES(a=x,b=y)".
        sb.append(' ').append("USING").append(' ').append(this.factoryType).append('.').append(this.factoryName);
        if (this.properties != null) {
            boolean notFirst = false;
            // A non-null empty map still emits "PROPERTIES()"; a null map emits nothing.
            sb.append(' ').append("PROPERTIES").append("(");
            for (Map.Entry<String, Expression> param : this.properties.entrySet()) {
                if (notFirst) {
                    sb.append(",");
                } else {
                    notFirst = true;
                }
                sb.append(param.getKey()).append("=").append(param.getValue().getSQL());
            }
            sb.append(")");
        }
        return sb.toString();
    }

	/**
	 * Subclasses may override this to print a different role word in the CREATE statement.
	 */
	protected String doGetSQLServerTypeRole() {
        return this.serverRole.name();
    }

    @SuppressWarnings("unchecked")
    public Object executeQuery(Session session, String queryText, Class<?> returnType) {
        try {
            ParserCommand parser = new ParserCommand(session, new Scanner(queryText));
			ExternalParserContext<Expression> parserContext = parser.createExternalParserContext(0);
            // The parser comes from the connection service. Without one, getExternalParser returns
            // null, and the resulting exception is wrapped by the generic catch below.
            ExecutionStatement executionStatement = this.getExternalParser().parse(queryText, parserContext);
            return executionStatement.execute(
                    new ExternalExecutionExpression.ExternalExecutionContextImpl(session, this),
                    returnType);
        } catch (ParserException ex) {
            // Parser errors are rethrown as positional DataspaceExceptions; every other failure is
            // wrapped directly.
            throw new DataspaceException((ParserPositionalException)ex);
        } catch (Exception ex) {
            throw new DataspaceException(ex);
        }
    }

    public SemanticLexiconProcessor getLexiconProcessor() {
        // A null result is not cached, so the next call asks again.
        if (this.lexiconProcessor == null) {
            this.lexiconProcessor = this.doCreateLexiconProcessor();
        }
        return this.lexiconProcessor;
    }

    protected SemanticLexiconProcessor doCreateLexiconProcessor() {
        // Depends on a connection service from a successful compile or start; before that,
        // connectionService is null.
        return this.connectionService.getLexiconProcessor();
    }
}
