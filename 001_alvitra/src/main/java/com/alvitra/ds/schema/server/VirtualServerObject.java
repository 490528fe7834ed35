/*
 * Manages a virtual SQL server schema object that runs statements against an external database
 * through a pool of JDBC connections. compile names the pool, attaches its logger and its error
 * and state listeners, and resolves the JDBC factory once so that configuration errors show up
 * early. Starting the server resolves the factory again and starts the pool; stopping the server
 * stops it. Parsed external statements run through executeQuery, which borrows a pooled
 * connection, converts the outcome to a RowSet and returns the connection. The pool, the factory,
 * the pool size and the property expressions are shared by all of these paths, and the static
 * helpers identify drivers by class-name prefix and format SQL errors.
 */
package com.alvitra.ds.schema.server;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionPoolException;
import com.alvitra.runtime.mf.admin.dfo.DatabaseConnectionsPool;
import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationFactory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetFactory;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.sef.factory.connection.external.AbstractCompoundExecutionStatement;
import com.alvitra.sef.factory.connection.external.AbstractExternalParser;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.sef.pkg.PackageLoaderHelper;
import com.alvitra.sef.utils.Utils;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.parser.ParserException;
import com.alvitra.tools.parser.ParserExceptionBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public class VirtualServerObject extends ServerObject implements QueryableServer {
    /**
     * Maps property names to expressions. Each expression is evaluated against the session
     * whenever the factory is initialized, and rendered back as SQL in getSQL and
     * describeProperties; null means there are no properties.
     */
    private Map<String, Expression> properties = null;

    /**
     * Handed to the pool only in startConnectionsPool, so a new value does not reach a running
     * pool until the next start.
     */
    private int connectionsPoolSize = 1;

    /**
     * Jdbc factory
     */
    private JDBCFactory jdbcFactory = null;

    /**
     * Connections pool
     */
    private DatabaseConnectionsPool connectionsPool = new DatabaseConnectionsPool();

    /**
     * Constructor
     *
     * @param store     Dataspace store
     * @param name      Server object name
     */
    public VirtualServerObject(DataspaceStore store,
                                NameManager.ObjectName name) {
        super(store, name, ServerRole.SQL);
    }

    @Override
    public void compile(Session session,
                        SchemaObject parentObject) {
        super.compile(session, parentObject);
        /*
         * Configure the connections pool and its listeners
         * before the pool is started.
         */
        try {
            // A failure to set the name is ignored here; startConnectionsPool sets the same name
            // again and lets that failure propagate.
            connectionsPool.setName("VirtualServer$"+getObjectName().name);
        } catch (DatabaseConnectionPoolException e) {
        }
        connectionsPool.setLogger(this);
        // Pool errors are both logged and kept as the object's last error, so they stay visible
        // after the event is gone.
        connectionsPool.setExceptionEventListener((event) -> {
            logError(event.getMessage());
            setLastError(event.getMessage());
        });
        // Each state change is logged, tagged with the dataspace's type and name and raised as a
        // system advisory. When the state becomes CONNECTED, the last error is cleared and the
        // server type is read from the database. A failure in any of these steps is only logged,
        // and the virtual server state advisory is raised afterwards in every case.
        connectionsPool.setStateNotificationEventListener((event) -> {
            try {
                logInfo("Connection state changed to " + event.getState() + ", connection name " + event.getConnectionName());

                event.setComponentName(dataspace.getType() + "." +dataspace.getName());

                dataspace.raiseSystemAdvisory(event);


                if (event.getState() == ConnectionState.CONNECTED) {
                    setLastError(null);
                    initServerType();
                }
            } catch (Exception e) {
                logError("Failed to send advisory. Cause: " + e.getMessage());
            }
            raiseVirtualServerStateChangeAdvisory(event.getState());
        });

        // The factory is resolved at compile time so that a bad factory or property shows up
        // before any start; handleException decides whether the caller sees the failure.
        try {
            initJDBCFactory(session);
            setLastError(null);
        } catch (Exception e) {
            handleException(session, e);
        }
    }

    /**
     * Borrows one connection to read the database product name from JDBC metadata. It returns
     * quietly when the pool is not running, and a borrowed connection is returned in the finally
     * block even if the metadata call fails.
     */
    private void initServerType() {
        if (!connectionsPool.isRunning())
            return;
        DatabaseConnection connection = null;
        try {
            connection = connectionsPool.get();
            serverType = connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            // SQL errors are formatted with the driver prefix, SQL state and error code; other
            // failures log only their message.
            logError("Failed to initialize server type. Cause: " + formatSQLExceptionMessage(connection, e));
        } catch (Exception  e) {
            logError("Failed to initialize server type. Cause: " + e.getMessage());
        } finally {
            try {
                if (connection != null)
                    connectionsPool.release(connection);
            } catch (DatabaseConnectionPoolException e) {
                logError("Failed to release connection. Cause: " + e.getMessage());
            }

        }
    }

    /**
     * Any Throwable, including errors from the factory or the pool, goes through handleException
     * instead of escaping.
     */
    @Override
    protected void onStartServer(Session session)  {
        try {
            startConnectionsPool(session);
            setLastError(null);
        } catch (Throwable e) {
            handleException(session, e);
        }
        
    }

    @Override
    protected void onStopServer(Session session)  {
        try {
            stopConnectionsPool(session);
            setLastError(null);
        } catch (Throwable e) {
            handleException(session, e);
        }
    }

    /**
     * Every failure is logged and stored as the last error. It is rethrown as a DataspaceException
     * only for a non-null interactive session that is not replaying a log or recovery log, so log
     * replay keeps going past a server that fails to start.
     */
    private void handleException(Session session, Throwable e) {
        logError(e.getMessage());
        setLastError(e.getMessage());
        // Only interactive sessions that are not replaying a log get the exception
        if (session  != null &&
                    !session.isProcessingRecoveryLog() &&
                !session.isProcessingLog() &&
                session.isInteractive()) {
            throw new DataspaceException(e.getMessage());
        }

    }

    /**
     * Get connection from connections pool
     * 
     * @return DatabaseConnection
     */
    public DatabaseConnection getConnection()  {
        // Borrowing needs a running pool; callers must hand the connection back through
        // releaseConnection.
        if (!connectionsPool.isRunning())  {
            throw new DataspaceException("Virtual server '" + getObjectName().name + "' is not running.");
        }
        try {
            return connectionsPool.get();
        } catch (DatabaseConnectionPoolException e) {
            throw new DataspaceException(e.getMessage());
        } catch (InterruptedException e) {
        }
        return null;
    }

    /**
     * Release connection back to connections pool
     *
     * @param connection to release
     */
    public void releaseConnection(DatabaseConnection connection) {
        // When the pool is not running, the connection is not passed to the pool at all.
        if (!connectionsPool.isRunning())  {
            return;
        }
        try {
            connectionsPool.release(connection);
        } catch (DatabaseConnectionPoolException e) {
            throw new DataspaceException(e.getMessage());
        }
    }

    @Override
    public boolean isRunning() {
        return connectionsPool.isRunning();
    }

    /**
     * Set connections pool size 
     * 
     * @param size Size of connections pool
     */
    public void setConnectionsPoolSize(int size) {
        // Only stored; the running pool keeps its size until it is restarted.
        connectionsPoolSize = size;
    }

    /**
     * Loads the JDBC package for the factory type, looks up the factory and applies the
     * properties. The package is looked up in the dataspace first. If it is not registered there,
     * the runtime context becomes the holder, and the factory is then looked up in that context
     * whether or not the package is found. Package loading failures are only logged, so the
     * factory lookup is still tried. Every failure is rethrown with the factory type and name in
     * front.
     */
    private void initJDBCFactory(Session session) throws Exception{

        if (dataspace == null)
            throw new Exception("Dataspace component is not ready.");
        try {

            FabricComponent factoryHolder = dataspace;
            // The class name is the jdbc package type's string, a dot, and factoryType.
            String factoryClassName = PackageType.jdbc.toString() + "." + factoryType;
            try {
                if (!PackageLoaderHelper.loadPackageIfRegistered(factoryHolder, factoryClassName)) {
                    // Attempt to load package from Runtime Manifest anyway
                    factoryHolder = DataspaceStoreManager.getRuntimeContext();
                    if (!PackageLoaderHelper.loadPackageIfRegistered(factoryHolder, factoryClassName))
                        logInfo("WARNING: Package '" + factoryClassName + "' is not registered in Runtime Manifest or Dataspace Manifest.");
                }
            } catch (Throwable e) {
                logError("Loading package '" + factoryClassName + "' failed. Cause: " + e.getMessage());
            }
            jdbcFactory = JDBCConfigurationFactory.getJDBCFactory(factoryHolder, factoryName, factoryType);

            // Only reliable connections with a positive reconnect interval are accepted, because
            // the pool relies on reconnecting.
            if (!jdbcFactory.isReliableConnection())
                throw new Exception("Reliable connection are allowed only.");
            if (jdbcFactory.getReconnectInterval() <= 0) {
                throw new Exception("Reconnect interval should be greater then 0 for reliable connection.");
            }
            if (properties != null) {
                for (Map.Entry<String, Expression> prop : properties.entrySet()) {
                    // Each expression is evaluated now, against the given session, and passed to
                    // the factory as its string form.
                    jdbcFactory.setProperty(prop.getKey(), prop.getValue().getValue(session).toString());
                }
            }
        }
        catch (Exception e) {
            throw new Exception("Failed to initialize jdbc factory " + factoryType + "." + factoryName + ". " + e.getMessage());
        }

    }

    /**
     * Refuses to start a running pool. The factory is resolved again before each start, so
     * property or factory changes made since compile take effect.
     */
    private void startConnectionsPool (Session session) throws Exception {
        if (connectionsPool.isRunning()) {
            throw new Exception("Virtual server is running. Stop it before start.");
        }
        initJDBCFactory(session);
        connectionsPool.setFactory(jdbcFactory);
        connectionsPool.setPoolSize(connectionsPoolSize);

        connectionsPool.setName("VirtualServer$"+getObjectName().name);

        connectionsPool.start();
    }

    private void stopConnectionsPool(Session session) throws Exception {
       connectionsPool.stop();
    }

    @Override
    public ConnectionState getConnectionState() {
        // A missing pool, or a pool with no state, is reported as CLOSED.
        ConnectionState connectionState = connectionsPool != null ? connectionsPool.getState() : ConnectionState.CLOSED;
        if (connectionState == null)
            connectionState = ConnectionState.CLOSED;
        return connectionState;
    }

    
    /**
     * @return the properties
     */
    public Map<String, Expression> getProperties() {
        return properties;
    }
    
    /**
     * @param properties the properties to set
     */
    public void setProperties(Map<String, Expression> properties) {
        this.properties = properties;
    }


    /**
     * Adds rows for the pool size, the overall pool state (labelled quorum) and the per-connection
     * state map. A Properties header row followed by one key = SQL row per entry is added only
     * when the map is non-empty.
     */
    @Override 
    public void describeProperties(Session session,RowSetNavigatorClient dp) {
        super.describeProperties(session, dp);
        dp.add(new Object[]{"Connection Pool Size", Integer.valueOf(connectionsPoolSize)});
        dp.add(new Object[]{"Connection Pool Quorum", connectionsPool.getState()});
        dp.add(new Object[]{"Connection Pool State", connectionsPool.getStatesMap()});
        if (getProperties() != null && getProperties().size() > 0) {
            dp.add(new Object[]{"Properties", ""});
            for (Map.Entry<String, Expression> entry : getProperties().entrySet()) {
                dp.add(new Object[]{"", entry.getKey() + " = " + entry.getValue().getSQL()});
            } 
        }
    }

    /**
     * Rebuilds the DDL for this server. For name vs1, factoryType T, factoryName F, properties
     * {a=1} and pool size 1, the result is "CREATE VIRTUAL SQL SERVER vs1  USING [T.F]
     * PROPERTIES(a=1) CONNECTIONS POOL SIZE 1", assuming the expression renders as 1. Two spaces
     * follow the name, properties follow the map's iteration order, and a non-null empty map
     * yields "PROPERTIES()".
     */
    @Override
    public String getSQL(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE").append(' ');
        sb.append("VIRTUAL").append(' ');
        sb.append("SQL")    .append(' ');
        sb.append("SERVER").append(' ');
        sb.append(name).append(' ');
        sb.append(' ').append("USING").append(" ").append("[").append(factoryType).append('.').append(factoryName).append("]");
        if (properties != null) {
            boolean first = true;
            sb.append(' ').append("PROPERTIES").append("(");
            for (Map.Entry<String, Expression> param : properties.entrySet()) {
                if (!first)
                    sb.append(",");
                else
                    first = false;
                sb.append(param.getKey()).append("=").append(param.getValue().getSQL());
            }
            sb.append(")");
        }
        sb.append(' ').append("CONNECTIONS").append(' ').append("POOL").append(' ').append("SIZE").append(' ').append(connectionsPoolSize);

        return sb.toString();
    }
    
    /**
     * Returns a new parser on each call. Its statements always report RowSet as their type and run
     * on this server through executeQuery.
     */
    @Override
    public ExternalParser getExternalParser() {
        return new AbstractExternalParser() {
            @Override
            protected ExecutionStatement onParse() throws ParserException {
                AbstractCompoundExecutionStatement result = new AbstractCompoundExecutionStatement() {
                    @Override
                    public Class<?> resolveType( ExternalExecutionContext  externalExecutionContext) {
                        return RowSet.class;
                    }
                    
                    @Override
                    public Object execute( ExternalExecutionContext executionContext,  Class<?> targetClass)
                        throws Exception {
                        // The query text and arguments are built from the execution context at run
                        // time, not at parse time.
                        String query = buildQuery(executionContext);
                        List<Object> args = buildArguments(executionContext);
                        
                        return VirtualServerObject.this.executeQuery(query, args);
                    }
                    
                };
                
                try {
                    // The first token is read before the compound parts are parsed; a lexer
                    // failure becomes a parser exception at the lexer's position.
                    lexer.readToken();
                 
                } catch (LexerException e) {
                    throw ParserExceptionBuilder.parserException(lexer, e.getMessage());
                }
                parsePartsCompoundQuery(result);       
                // Records where parsing stopped, so the enclosing parser can continue after the
                // consumed tokens.
                externalParserContext.setPosition(lexer.getCurrentTokenPosition());
                
                return result;
            }

            @Override
            protected boolean supportsStatementParameters() {
                // Allows statement parameters; they reach executeQuery as the argument list.
                return true;
            }
        };
    }
    
    /**
     * Runs one statement on a borrowed connection and returns either its result set or its update
     * count as a RowSet.
     */
    public RowSet executeQuery(String query,  List<Object> args) {
        DatabaseConnection connection = null;
        Statement stmt = null;
        try {
            connection = getConnection();
            boolean isQuery = false;
            // With no arguments, a plain Statement is used. A Sybase stored procedure call goes
            // through executeQuery and is always treated as producing rows; the rows are then
            // fetched through getResultSet.
            if (args.size() == 0) {
                stmt = connection.createStatement();
                if (isSybaseSpCall(connection, query)) {
                    isQuery = true;
                    stmt.executeQuery(query);
                } else {
                    isQuery = stmt.execute(query);
                }
            } else  { 
                stmt = connection.prepareStatement(query);
                // JDBC parameters start at 1, so argument i is bound to position i + 1. Wrapped
                // values are unwrapped, and BlobData is bound as its byte array.
                for (int i = 0; i < args.size(); i++) {
                    Object value = OtherTypeWrapper.unwrap(args.get(i));
                    if (value instanceof BlobData) {
                        value = ((BlobData)value).getBytes();
                    }
                    ((PreparedStatement)stmt).setObject(i + 1, value);
                }
                isQuery = ((PreparedStatement)stmt).execute();
            }
    
            if (isQuery) {
                // The result set is copied into a RowSet that includes blob data, with fetch size
                // 0.
                return new RowSetFactory().setWithBlobs(true).setFetchSize(0).createRowSet(stmt.getResultSet());
            } else {
                // When the statement produces no result set, the caller gets a single-row RowSet
                // whose one column, Update Count, holds the update count.
                RowMetaData meta = new RowMetaData(2);
                meta.addColumn("Update Count", SQLType.STRING);
                RowSet rowSet = new RowSet(meta);
                rowSet.addToRowSet(new Object[]{Integer.valueOf(stmt.getUpdateCount())});
                return rowSet;
            }
        } catch (SQLException e) {
            throw sqlToDataspaceException(connection, e);
        } catch (Exception e) {
            throw new DataspaceException(e.getMessage());
        } finally {
            // The statement is closed before the connection is released. A close failure is only
            // logged, so the release still happens.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                Trace.logException(this, e, true);
            }
    
            if (connection != null) {
                releaseConnection(connection);
            }
        }
    }


    @Override
    public FactoryConnectionService getConnectionService()  {
        return null;
    }

    /**
     * The trimmed query must start with lowercase sp_, and the check is case-sensitive: "SP_who"
     * does not match.
     */
    public static boolean isSybaseSpCall(Connection connection, String query) {
        return isSybaseConnection(connection) && query.trim().startsWith("sp_");
    }
    
    public static boolean isSybaseConnection(Connection connection) {
        return isConnection(connection, "com.sybase.jdbc4");
    }

    public static boolean isMSSQLConnection(Connection connection) {
        return isConnection(connection, "com.microsoft.sqlserver");
    }

    public static boolean isMSAccessConnection(Connection connection) {
        return isConnection(connection, "com.alvitra.ms.jdbc");
    }

    public static boolean isMSAccessConnection(String driverClassName) {
        return isConnection(driverClassName, "com.alvitra.ms.jdbc");
    }

    public static boolean isAlvitraDataspaceConnection(Connection connection) {
        return isConnection(connection, "com.alvitra.ds.jdbc");
    }

    public static boolean isMySQLConnection(String driverClassName) {
        return isConnection(driverClassName, "com.mysql.jdbc");
    }

    /**
     * Unwraps the pooled wrapper to the driver's own connection and compares its class name with
     * the given prefix; a null raw connection counts as no match.
     */
    private static boolean isConnection(Connection connection, String className) {
        connection = DatabaseConnection.getRawConnection(connection);
        return connection != null && connection.getClass().getName().startsWith(className);
    }

    /**
     * Matches a driver class name by prefix; a null name counts as no match.
     */
    private static boolean isConnection(String driverClassName, String className) {
        return driverClassName != null && driverClassName.startsWith(className);
    }

    /**
     * Builds a message from an optional driver prefix, the error code, the SQL state and the cause
     * chain. SQL state 08003 with error code -1 gets no prefix. An MSSQL connection with code 208
     * and state S0002 gives "[MSSQL] Error Code: 208, SQL State: S0002. " followed by the causes.
     */
    public static String formatSQLExceptionMessage(Connection connection, SQLException e) {
        String jdbc = "";
        if ("08003".equals(e.getSQLState()) && e.getErrorCode() == -1)
            jdbc = "";
        else if (isSybaseConnection(connection)) {
            jdbc = "[Sybase ASE] ";
        } else if (isMSSQLConnection(connection)) {
            jdbc = "[MSSQL] ";
        } else if (isMSAccessConnection(connection)) {
            jdbc = "[Microsoft Access] ";
        } else if (isAlvitraDataspaceConnection(connection)) {
            jdbc = "[AlviTra Dataspace] ";
        }
        return jdbc + "Error Code: " + e.getErrorCode() + ", SQL State: " + e.getSQLState() + ". " + Utils.formatExceptionWithUnrepeatedCauses( e);
    }

    public static DataspaceException sqlToDataspaceException(Connection connection, SQLException e) {
        // The SQL state and error code are carried into the DataspaceException as well as into its
        // message.
        return new DataspaceException(formatSQLExceptionMessage(connection, e), e.getSQLState(), e.getErrorCode());
    }

    public String getJDBCDriverClassName() {
        // Reads from the factory set by initJDBCFactory, so it depends on a factory having been
        // resolved.
        return jdbcFactory.getJDBCDriverClassName();
    }

}
