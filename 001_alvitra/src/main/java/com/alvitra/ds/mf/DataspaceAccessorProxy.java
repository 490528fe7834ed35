/*
 * Bridges a client session to one dataspace: the constructor checks the user's access and builds a
 * dataspace-backed MF session, then the request handlers route each incoming event, statement or
 * text command to the right executor. Remote method calls arrive as data-space call events; they
 * are resolved by reflection against objects held in an id-keyed cache, where this proxy registers
 * itself under id 0 so that its public methods taking a leading Session become callable. Text and
 * query requests either go to the lexicon processor of an active server context or run through a
 * JDBC connection over the session, and the results come back as row-set clients, plain values or
 * SL responses. The session object serves as the lock around call execution, and the per-statement
 * fetch size and file context on the Session are reset after every JDBC execution.
 */
package com.alvitra.ds.mf;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionFactory;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceWriteMessage;
import com.alvitra.ds.ServerConnection;
import com.alvitra.ds.jdbc.JDBCArray;
import com.alvitra.ds.jdbc.JDBCConnection;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.ParserRPL;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExternalExecutionExpression;
import com.alvitra.ds.parser.statement.StatementCollectionQuery;
import com.alvitra.ds.rights.UserWrapper;
import com.alvitra.ds.schema.server.NoSqlServerObject;
import com.alvitra.ds.schema.server.VirtualServerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetClient;
import com.alvitra.sdo.rowset.RowSetClientFactory;
import com.alvitra.sdo.rowset.RowSetClientResultSetImpl;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.dii.AccessibleObjectsCache;
import com.alvitra.sef.dispatcher.AbstractAccessorProxy;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.sef.security.User;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SLSessionData;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.slex.lang.HelpDSLOperation;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.tools.lexer.BufferUtils;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements AccessibleObject so that it can sit in its own object cache and be the target of
 * reflective calls; every public method whose first parameter is a Session is reachable that way,
 * because processCall prepends the current Session to the arguments.
 */
public class DataspaceAccessorProxy extends AbstractAccessorProxy implements AccessibleObject {
    /**
     * Wraps the dataspace Session used by every handler; processCall synchronizes on it, and the
     * text, statement and completion handlers lock the MF session they are given.
     */
    private final DataspaceMFSession session;
    private AbstractDataspace dataspace;
    /**
     * Maps object ids from incoming calls to target objects; id 0 is this proxy, and values
     * returned by text queries are added through putAndConvertToProxy so later calls can address
     * them.
     */
    private AccessibleObjectsCache cache = new AccessibleObjectsCache();
    /**
     * Created on the first dataspace write message and reused for every later one on this proxy.
     */
    private ServerConnection serverConnection;
    /**
     * Blob size passed to every RowSetClientFactory this proxy builds; it stays -1 until
     * setDownloadableBlobSize changes it, and it is kept per proxy, not per Session.
     */
    private int downloadableBlobSize = -1;

    /**
     * The access check runs before any session is built, so a refused user leaves no session
     * behind; both refusals surface as FabricRequestException wrapping a DataspaceException.
     */
    public DataspaceAccessorProxy(String sessionName, String componentName, ComponentOwner owner, boolean routable,
                                  AbstractDataspace dataspace, String slSessionName, SLSessionData sd)
            throws FabricRequestException {
        super(dataspace.getLexiconProcessor());
        // The owner is cast to User, so the component owner passed in must be a User instance.
        UserWrapper user = dataspace.getStore().getUserManager().get((User) owner);
        try {
            user.checkAccessDataspace(dataspace);
        } catch (DataspaceException e) {
            throw new FabricRequestException(e);
        }
        // While the dataspace is in any state other than STARTED, only an admin or the user whose
        // object name equals the dataspace owner's may connect; for example a non-admin, non-owner
        // user connecting to a stopped dataspace is refused here.
        if (dataspace.getState() != ComponentState.STARTED && !user.isAdmin()
                && !dataspace.getOwner().getObjectName().equals(user.getObjectName())) {
            throw new FabricRequestException(new DataspaceException(
                    "When dataspace is OFFLINE only admin and dataspace owner can connect to this dataspace."));
        }

        this.dataspace = dataspace;
        this.session = new DataspaceMFSession(sessionName, componentName, owner, routable, dataspace, slSessionName,
                dataspace.getFullName());
        this.session.setSLSessionData(sd);
        this.session.setContext(new DataspaceContainerContext(dataspace));
        // Registering itself under id 0 lets calls addressed to object 0 reach this proxy's own
        // public methods.
        cache.putAccessibleObject(0L, this);
        // Without an SL session name the fetch size becomes 0, and invokeTextRequest hands any
        // fetch size of 0 or less to the superclass rather than using its own dataspace path.
        if (slSessionName == null) {
            this.session.getSLSessionData().setFetchSize(0);
        }
    }

    /**
     * Handles the two event ids this proxy owns and passes any other event to the superclass;
     * failures in either branch are logged and rethrown as FabricRequestException.
     */
    @Override
    protected ImmutableEventDatagram invokeOtherRequest(ImmutableEventDatagram request) throws FabricRequestException {
        if (request.getEventId().equals("e.sys.sl.DataspaceCall")) {
            try {
                SLDataspaceCall call = (SLDataspaceCall) ((OpaqueEvent) request).getData();
                // The call runs under executeInterruptableRequest with the timeout carried by the
                // call itself, and its SLResponse is wrapped into a response event.
                return createResponseEvent(executeInterruptableRequest(
                        call.toString(), getMFSession(), call.timeout, () -> processCall(call)));
            } catch (Exception e) {
                logError(e);
                throw new FabricRequestException(e);
            }
        } else if (request.getEventId().equals("e.sys.dataspace.write")) {
            try {
                // Built lazily from the dataspace Session so that proxies that never receive write
                // messages never create one.
                if (serverConnection == null)
                    serverConnection = new ServerConnection(session.getSession());
                return serverConnection.processDataspaceWriteMessage((DataspaceWriteMessage) ((OpaqueEvent) request).getData());
            } catch (Exception e) {
                logError(e);
                throw new FabricRequestException(e);
            }
        } else {
            return super.invokeOtherRequest(request);
        }
    }

    /**
     * Resolves a remote call to a target object and method, invokes it under the session lock, and
     * turns the outcome into an SLResponse; errors are returned as failed responses, never thrown.
     */
    protected SLResponse processCall(SLDataspaceCall call) {
        AccessibleObject callableObject = cache.getAccessibleObject(call.objectId());
        if (callableObject == null) {
            return new SLResponse("Unable to find callable object.", false);
        } else {
            // interruptTransaction is served before the synchronized block, so it does not wait
            // for a call that is still holding the session lock.
            if (call.method.equals("interruptTransaction")) {
                interruptTransaction(session.getSession());
                return new SLResponse();
            }
            Object response;
            Method m;
            try {
                synchronized (session) {
                    // Every target other than a RowSetClient gets the Session inserted as argument
                    // zero; for example params ["select 1"] become [session, "select 1"], matching
                    // executeQuery(Session, String, Object...).
                    if (!(callableObject instanceof RowSetClient)) {
                        int l = call.params().length;
                        Object[] newParams = new Object[l + 1];
                        newParams[0] = session.getSession();
                        System.arraycopy(call.params(), 0, newParams, 1, l);
                        call.params = newParams;
                    }
                    // Argument ids that refer to cached objects are resolved first, so method
                    // lookup sees the actual argument objects.
                    cache.resolveArgumentAccessibleObject(call);
                    m = cache.resolveMethod(call, callableObject);
                    // When the cache finds no matching method, executeQuery and callFunction are
                    // looked up by their exact Session, String, Object[] signature on this class.
                    if (m == null && call.method().equals("executeQuery")) {
                        m = DataspaceAccessorProxy.class.getMethod("executeQuery", Session.class, String.class, Object[].class);
                    }

                    if (m == null && call.method().equals("callFunction")) {
                        m = DataspaceAccessorProxy.class.getMethod("callFunction", Session.class, String.class, Object[].class);
                    }

                    if (m == null)
                        return new SLResponse("Unknown method '" + call.method() + "' specified.", false);
                    // The resolved method is invoked through the cache; in auto-commit mode a
                    // successful call is committed right after, and a failed one is rolled back in
                    // the catch below.
                    response = cache.invoke(call, m, false);
                    if (session.getSession().isAutoCommit())
                        session.getSession().commit(false);
                    SLResponse slResponse = new SLResponse();
                    slResponse.setObject(response);
                    return slResponse;
                }
            } catch (Exception e) {
                if (session.getSession().isAutoCommit())
                    session.getSession().rollback(false);
                // Any exception, including a reflection failure or a failed commit, becomes an
                // error SLResponse returned to the caller.
                return new SLResponse(e);
            }
        }
    }

    /**
     * Runs a query for a remote caller; passing false for slangQuery makes the resulting row set
     * carry blobs.
     */
    public Object executeQuery(Session session, String queryString, Object... arguments) throws Exception {
        return executeQueryInternal(session, false, queryString, arguments);
    }

    /**
     * Executes a query either in the active server context or over JDBC, returning a row set
     * client, a PseudoSLResponse or whatever the row set factory builds; the slangQuery flag only
     * decides whether blobs are included.
     */
    private Object executeQueryInternal(Session session, boolean slangQuery, String queryString, Object... arguments) throws Exception {
        // With a server context set, every query except one starting with "use server" goes to
        // that server's processor; a failed response is thrown using, in order, its exception, its
        // text or a fixed message.
        if (session.serverContext != null && !isUseVirtualServerCommand(queryString)) {
            SLResponse response = executeStatementInServerContext(
                    session, queryString, getMFSession(), slangQuery, session.getRequestTimeout());
            if (response.isOK()) {
                return response.getRowSet();
            } else if (response.getException() != null) {
                throw new DataspaceException(response.getException());
            } else if (response.getText() != null) {
                throw new DataspaceException(response.getText());
            } else {
                throw new DataspaceException("Failed to execute server query.");
            }
        }
        JDBCConnection jdbcConnection = new JDBCConnection(session);
        Statement statement = null;
        try {
            String trimQueryString = queryString.trim();
            // A query counts as a procedure call when its trimmed text is longer than four
            // characters and begins with "call" in any case; for example "CALL p(1)" does, while
            // the bare word "call" does not.
            boolean isCall = trimQueryString.length() > 4 &&
                    trimQueryString.substring(0, 4).equalsIgnoreCase("call");
            // Calls and queries with arguments need a prepared statement so parameters can be
            // bound; everything else runs as a plain statement.
            if (isCall || arguments != null && arguments.length > 0) {
                if (isCall) {
                    statement = jdbcConnection.prepareCall(queryString, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                } else {
                    statement = jdbcConnection.prepareStatement(queryString, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                }
                // A negative session fetch size leaves the driver's own setting in place; zero and
                // above are applied.
                if (session.getFetchSize() >= 0) {
                    statement.setFetchSize(session.getFetchSize());
                }
                // JDBC parameters are 1-based, so arguments[0] binds to parameter 1.
                for (int i = 0; arguments != null && i < arguments.length; i++) {
                    ((PreparedStatement) statement).setObject(i + 1, arguments[i]);
                }
                ((PreparedStatement) statement).execute();
            } else {
                statement = createStatementAndExecute(jdbcConnection, queryString, session.getFetchSize());
            }
            // An update count of -2 is treated as a pseudo result, returned without building a row
            // set.
            if (isPseudoResult(statement)) {
                return new PseudoSLResponse();
            }
            // The row set client takes the session fetch size, this proxy's blob size and the SL
            // session's data object notation; slang queries are built without blobs.
            Object rs = new RowSetClientFactory().setFetchSize(session.getFetchSize())
                    .setBlobSize(downloadableBlobSize)
                    .setWithBlobs(!slangQuery)
                    .setNotation(this.session.getSLSessionData().getDataObjectNotation())
                    .createRowSetClientResponse(statement, queryString);

            // A result-set-backed client takes over closing the statement; clearing the local
            // reference keeps the finally block from closing it while rows are still being read.
            if (rs instanceof RowSetClientResultSetImpl) {
                ((RowSetClientResultSetImpl) rs).addCloseableObject(statement);
                statement = null;
            }
            return rs;
        } catch (SQLException e) {
            throw new DataspaceComponentException(2000,
                    "Unable to execute dataspace query. Cause: " + e.getMessage(), e);
        } finally {
            // Resets the per-statement fetch size and file context after every execution,
            // successful or not; close failures are ignored so they cannot hide the result or the
            // original error.
            session.resetStatementFetchSize();
            session.resetStatementSLFileSessionContext();
            try {
                if (statement != null)
                    statement.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Normalizes the command text before a lowercase prefix test, so case and spacing differences
     * still match.
     */
    private boolean isUseVirtualServerCommand(String queryString) {
        return BufferUtils.normalizeCommand(queryString).toLowerCase().startsWith("use server");
    }

    /**
     * Any failure while reading the update count is treated as an ordinary result.
     */
    private boolean isPseudoResult(Statement statement) {
        try {
            return statement.getUpdateCount() == -2;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Runs a String or SLStatement in the active server context: "use .." leaves the context and
     * returns an empty response, DynamoDB servers go through their external parser, and all others
     * use the server's lexicon processor; any other query type is rejected.
     */
    private SLResponse executeStatementInServerContext(Session session, Object queryObject,
                               MFSession mfSession, boolean slangQuery, long requestTimeout) throws Exception {
        if (session.serverContext == null) {
            throw new DataspaceException("Server context is not set.");
        }
        SemanticLexiconProcessor sl = session.serverContext.getLexiconProcessor();
        if (sl == null) {
            throw new DataspaceException("This server does not support internal commands.");
        }
        if (queryObject instanceof String) {
            if ("use ..".equals(BufferUtils.normalizeCommand(((String) queryObject)).toLowerCase())) {
                session.serverContext = null;
                return new SLResponse();
            } else if (NoSqlServerObject.NoSqlServerType.DYNAMODB.name().equalsIgnoreCase(session.serverContext.getServerType())) {
                ParserCommand parserCommand = new ParserCommand(session, new Scanner((String) queryObject));
                ExternalParserContext<Expression> ec = parserCommand.createExternalParserContext(0);
                ExecutionStatement execution = session.serverContext.getExternalParser().parse((String) queryObject, ec);
                Object data = execution.execute(
                        new ExternalExecutionExpression.ExternalExecutionContextImpl(session, session.serverContext),
                        String.class);
                if (data instanceof String) {
                    return new SLResponse((String) data);
                } else {
                    return new SLResponse(HTTPUtils.getJsonSerializerForRest()
                            .withPrettyPrint(true).serialize(data));
                }
            } else {
                return sl.invoke((String) queryObject, mfSession, requestTimeout);
            }
        } else if (queryObject instanceof SLStatement) {
            return sl.invoke((SLStatement) queryObject, mfSession, requestTimeout);
        } else {
            throw new DataspaceException("Invalid query type '" + queryObject.getClass() + "'.");
        }
    }

    /**
     * Creates and executes a plain statement, shared with other callers through being public and
     * static; only the non-Sybase branch applies the fetch size, and a negative size leaves it
     * untouched.
     */
    public static Statement createStatementAndExecute(Connection jdbcConnection, String queryString, int fetchSize) throws SQLException {
        if (VirtualServerObject.isSybaseSpCall(jdbcConnection, queryString)) {
            Statement statement = jdbcConnection.createStatement(); // Sybase driver does not send query to DBMS if statement is scrollable.
            statement.executeQuery(queryString);
            return statement;
        } else {
            // Scroll-insensitive and read-only, like the prepared statements in
            // executeQueryInternal.
            Statement statement = jdbcConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (fetchSize >= 0)
                statement.setFetchSize(fetchSize);
            statement.execute(queryString);
            return statement;
        }
    }

    /**
     * Calls a function by its parsed name: a function whose declared return type is TABLE or
     * TABLE(...) is not run here, and like a query with no recognizable function name it falls
     * through to executeQuery at the end.
     */
    public Object callFunction(Session session, String queryString, Object... arguments) throws Exception {
        ParserRPL.FunctionCallSplitter splitter = new ParserRPL.FunctionCallSplitter(session, queryString);
        String functionName = splitter.getFunctionName();
        if (functionName != null) {
            Statement statement = null;
            CallableStatement callableStatement = null;
            try {
                JDBCConnection jdbcConnection = new JDBCConnection(session);
                statement = jdbcConnection.createStatement();
                // The parameter description lists one row per parameter, with the kind in column 1
                // and the type in column 2; only the RETURNS row is inspected.
                statement.execute("describe function " + functionName + " parameters");
                ResultSet rs = statement.getResultSet();
                boolean isFunctionInSelectList = true;
                while (rs.next()) {
                    if (rs.getString(1).equalsIgnoreCase("RETURNS")) {
                        String returnType = rs.getString(2);
                        if (returnType.equals("TABLE") || returnType.startsWith("TABLE(") && returnType.endsWith(")")) {
                            isFunctionInSelectList = false;
                            break;
                        }
                    }
                }
                if (isFunctionInSelectList) {
                    callableStatement = jdbcConnection.prepareCall(queryString, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    if (session.getFetchSize() >= 0) {
                        callableStatement.setFetchSize(session.getFetchSize());
                    }
                    for (int i = 0; arguments != null && i < arguments.length; i++) {
                        callableStatement.setObject(i + 1, arguments[i]);
                    }
                    callableStatement.execute();
                    // When the call yields no result set at first, getMoreResults is followed
                    // until it returns false, keeping the last result set reached; rs stays null
                    // when none appears.
                    rs = callableStatement.getResultSet();
                    if (rs == null) {
                        while (callableStatement.getMoreResults()) {
                            rs = callableStatement.getResultSet();
                        }
                    }
                    Object result = null;
                    if (rs != null) {
                        // A single-column result collapses to values: no rows gives null, one row
                        // gives its value, and rows a, b, c give the list [a, b, c], with
                        // JDBCArray values unwrapped into arrays.
                        if (rs.getMetaData().getColumnCount() == 1) {
                            int i = 0;
                            while (rs.next()) {
                                Object o = rs.getObject(1);
                                if (o instanceof JDBCArray) {
                                    o = ((JDBCArray) o).getArray();
                                }
                                if (i > 0) {
                                    // The list is created on the second row, seeded with the first
                                    // row's value, and every later value is appended to it.
                                    if (i == 1) {
                                        List<Object> list = new ArrayList<Object>();
                                        list.add(result);
                                        result = list;
                                    }
                                    ((List<Object>) result).add(o);
                                } else {
                                    result = o;
                                }
                                i++;
                            }
                            return result;
                        } else {
                            // Multi-column results become a row set client with blobs; as in
                            // executeQueryInternal, a result-set-backed client takes ownership of
                            // the callable statement.
                            result = new RowSetClientFactory().setFetchSize(session.getFetchSize())
                                    .setBlobSize(downloadableBlobSize)
                                    .setWithBlobs(true)
                                    .createRowSetClientResponse(callableStatement, queryString);
                            if (result instanceof RowSetClientResultSetImpl) {
                                ((RowSetClientResultSetImpl) result).addCloseableObject(callableStatement);
                                callableStatement = null;
                            }
                        }
                    }
                    // Reached when no result set was produced, returning null, or after building a
                    // multi-column row set.
                    return result;
                }
            } catch (Exception e) {
                // Every failure, including one from the parameter description query, is reported
                // with code 2000 and the cause message.
                throw new DataspaceComponentException(2000,
                        "Unable to execute dataspace query. Cause: " + e.getMessage(), e);
            } finally {

                session.resetStatementFetchSize();
                session.resetStatementSLFileSessionContext();
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Exception e) {
                    }
                }
                if (callableStatement != null) {
                    try {
                        callableStatement.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached when the function name is unknown or the function returns a table; at that point
        // the finally block has already closed both statements.
        return executeQuery(session, queryString, arguments);
    }

    /**
     * Callable through processCall, though processCall intercepts this method name itself before
     * any lookup.
     */
    public void interruptTransaction(Session session) {
        session.interruptCurrentProcessing();
    }

    /**
     * The server context is checked under the MF session lock; without one, the statement goes to
     * this dataspace's lexicon processor after the lock is released.
     */
    @Override
    protected ImmutableEventDatagram invokeSLStatementRequest(SLStatement statement, MFSession mfSession, long requestTimeout)
            throws Exception {
        synchronized (mfSession) {
            if (session.session.serverContext != null)
                return createResponseEvent(
                        executeStatementInServerContext(session.session, statement, mfSession, true, requestTimeout));
        }
        return createResponseEvent(lexiconProcessorHolder.getSemanticLexiconProcessor().invoke(statement, mfSession, requestTimeout));
    }

    /**
     * Completion uses the server context's lexicon processor when one is set, except for "use
     * server" commands, which stay with this dataspace's processor; a null completion is returned
     * as a null object.
     */
    @Override
    protected ImmutableEventDatagram invokeDSLCompletionRequest(String statement, MFSession mfSession) throws Exception {
        SemanticLexiconProcessor slex = lexiconProcessorHolder.getSemanticLexiconProcessor();
        synchronized (mfSession) {
            if (session.session.serverContext != null && !isUseVirtualServerCommand(statement))
                slex = session.session.serverContext.getLexiconProcessor();
        }
        DSLCompletion completion = slex.completeDsl(statement, mfSession);
        SLResponse response = new SLResponse();
        response.setObject(completion != null ? completion.sort() : null);
        return createResponseEvent(response);
    }

    @Override
    protected void doInvokeInterruptRequest(String statement, MFSession mfSession) {
        session.session.interruptCurrentProcessing();
    }

    /**
     * A fetch size of 0 or less sends the text to the superclass; otherwise it is tried, in order,
     * in the server context, the system provider, the dataspace provider and finally as a JDBC
     * query.
     */
    @Override
    protected ImmutableEventDatagram invokeTextRequest(String statement, MFSession mfSession, long requestTimeout)
            throws Exception {
        if (session.getSession().getFetchSize() <= 0)
            return super.invokeTextRequest(statement, mfSession, requestTimeout);
        synchronized (mfSession) {
            if (session.session.serverContext != null)
                return createResponseEvent(
                        executeStatementInServerContext(session.session, statement, mfSession, true, requestTimeout));
            DataspaceLexiconProcessor sl = (DataspaceLexiconProcessor) lexiconProcessorHolder.getSemanticLexiconProcessor();
            // The system provider is asked first, so a statement both providers can parse is
            // handled by the system provider.
            SLStatement stat = sl.systemProvider.parse(statement, mfSession);
            if (stat != null) {
                return createResponseEvent(sl.systemProvider.invoke(stat, mfSession, requestTimeout));
            } else {
                stat = sl.dataspaceProvider.parse(statement, mfSession);
                if (stat != null) {
                    return createResponseEvent(sl.dataspaceProvider.invoke(stat, mfSession, requestTimeout));
                }
            }
        }
        synchronized (mfSession) {
            // The request timeout is swapped in for this execution only and restored in finally,
            // so later calls see the session's own timeout again.
            long savedRequestTimeout = session.session.getRequestTimeout();
            SLResponse response;
            try {
                session.session.setRequestTimeout(requestTimeout);

                // Passing true builds the row set without blobs.
                Object value = executeQueryInternal(session.session, true, statement);
                // The result is registered in the object cache and possibly replaced by its proxy
                // before its type is tested below.
                value = cache.putAndConvertToProxy(value);
                if (value instanceof RowSet) {
                    response = createResponse(mfSession, (RowSet) value);
                } else if (value instanceof SQLWarning) {
                    response = new SLResponse("WARNING: " + ((SQLWarning) value).getMessage());
                } else if (value instanceof PseudoSLResponse) {
                    response = new PseudoSLResponse();
                } else {
                    response = new SLResponse();
                    response.setObject(value);
                    // A print statement ending in ")" that yields null returns an empty string
                    // object, for example "print(x)" with a null result.
                    if (value == null && statement != null && statement.trim().toLowerCase().startsWith("print") &&
                            statement.trim().endsWith(")"))
                        response.setObject("");
                }
            } catch (Exception e) {
                // When a RuntimeOperationException appears anywhere in the cause chain, its
                // prepared response is returned instead of a generic error response.
                RuntimeOperationException exception = Utils.getCause(e, RuntimeOperationException.class);
                response = exception != null ? exception.response : new SLResponse(e);
            } finally {
                session.session.setRequestTimeout(savedRequestTimeout);
            }
            return createResponseEvent(response);
        }
    }

    /**
     * For Slang tool sessions, a collection query with type 3158, 3095 or 3052 whose selector
     * parameter (index 2 for 3095, index 1 otherwise) is 1159 or 634 becomes a help response built
     * from the first row's first column; every other row set is returned as a plain SLResponse.
     */
    static SLResponse createResponse(MFSession session, RowSet result) throws Exception {
        if (isFromSlangTool(session) && result.getParserStatement() instanceof StatementCollectionQuery) {
            StatementCollectionQuery collectionQuery = (StatementCollectionQuery) result.getParserStatement();
            if (collectionQuery.getType() == 3158 || collectionQuery.getType() == 3095
                    || collectionQuery.getType() == 3052) {
                Object obj = collectionQuery.getType() == 3095 ?
                        collectionQuery.getParameter(2) : collectionQuery.getParameter(1);
                if (obj instanceof Integer && ((Integer) obj == 1159 || (Integer) obj == 634)) {
                    // Rows are addressed from 1, so getRowAt(1) is the first row; with no rows the
                    // description is null and the "Documentation not found." response follows.
                    String description = result.getRowCount() > 0 ?
                            (String) (result.getRowAt(1)).getColumn(1) : null;
                    if (description != null && !description.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        // The help text is the first column's name and a colon, a blank line, then
                        // the description indented by HelpDSLOperation.
                        sb.append(result.getRowMetaData().getColumnName(1)).append(":").append("\n")
                                .append("\n");
                        HelpDSLOperation.printWithIndention(sb, "", description, null);
                        return new HelpSLResponse(null, sb.toString(), null);
                    }
                    return new HelpSLResponse("Documentation not found.", null, null);
                }
            }
        }
        return new SLResponse(result);
    }

    private static boolean isFromSlangTool(MFSession session) {
        return session != null && session.isFromSlangTool();
    }

    @Override
    protected MFSession getMFSession() {
        return session;
    }

    /**
     * Cached objects are cleared and closed before the session closes, so they are released while
     * the session still exists.
     */
    @Override
    public void close() {
        cache.clearAndCloseAll();
        session.getSession().close();
    }

    /**
     * Errors go both to the trace log, with the exception, and to the dataspace's own error log,
     * with its message only.
     */
    @Override
    protected void logError(Throwable e) {
        Trace.logException(this, e, true);
        dataspace.logError("Processing of DSL statement failed. " + e.getMessage());
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return null;
    }

    /**
     * This method and the accessors after it are reached by reflection through processCall, where
     * the Session argument is the one processCall prepended.
     */
    public long getSessionId(Session session) {
        return session.getId();
    }

    public boolean getAutoCommit(Session session) {
        return session.isAutoCommit();
    }

    public void setAutoCommit(Session session, boolean b) {
        session.setAutoCommit(b);
    }

    public boolean isReadOnly(Session session) {
        return session.isReadOnly();
    }

    public void setReadOnly(Session session, boolean b) {
        session.setReadOnly(b);
    }

    public int getSessionState(Session session) {
        return 0;
    }

    /**
     * Commit and rollback run on the caller's Session and pass false, the same value processCall
     * uses for its auto-commit handling.
     */
    public void commit(Session session) {
        session.commit(false);
    }

    public void rollback(Session session) {
        session.rollback(false);
    }

    public int getTransactionIsolation(Session session) {
        return session.getIsolation();
    }

    public void setTransactionIsolation(Session session, Integer integer) {
        session.setIsolation(integer);
    }

    public List<String> listSinkEvents(Session session) {
        return null;
    }

    public boolean hasSinkEvents() {
        return false;
    }

    /**
     * Event listing, lookup, enabling and disabling are delegated to the dataspace with the
     * caller's Session.
     */
    public List<String> listActionableEvents(Session session) {
        return dataspace.listActionableEvents(session);
    }

    public boolean hasActionableEvents(Session session) {
        return false;
    }

    public boolean existsActionableEvent(Session session, String eventTypeName) {
        return dataspace.existsActionableEvent(session, eventTypeName);
    }

    public void enable(Session session, String s) {
        dataspace.enable(session, s);
    }

    public void disable(Session session, String s) {
        dataspace.disable(session, s);
    }

    public void removeEventTrigger(String s) throws ServiceConfigurationException, IllegalTriggerStateException {

    }

    /**
     * The definition comes from the dataspace by name alone; the Session argument is not passed
     * on.
     */
    public EventTriggerDefinition getEventTriggerDefinition(Session session, String s) throws ServiceConfigurationException {
        return dataspace.getEventTriggerDefinition(s);
    }

    public void setEventTriggerDefinition(String s, EventTriggerDefinition eventTriggerDefinition)
            throws ServiceConfigurationException {

    }

    public void removeAllEventTriggers() throws ServiceConfigurationException, IllegalTriggerStateException {

    }

    public void compile(Session session, String s) throws EventTriggerCompileException, IllegalTriggerStateException {

    }

    /**
     * Trigger listings are delegated to the dataspace with the caller's Session.
     */
    public List<String> listEventTriggers(Session session) {
        return dataspace.listEventTriggers(session);
    }

    public List<EventTriggerDefinition> getEventTriggerDefinitions(Session session) {
        return dataspace.getEventTriggerDefinitions(session);
    }

    public boolean hasEventTriggers(Session session) {
        return false;
    }

    public boolean existsEventTrigger(Session session, String s) {
        return false;
    }

    public boolean isClosed(Session session) throws DataspaceException {
        return false;
    }

    public String getLastError(Session session, String s) {
        return null;
    }

    public EventTriggerState getTriggerState(Session session, String s) {
        return null;
    }

    /**
     * Collection factory creation, storage, removal and lookup are delegated to the dataspace with
     * the caller's Session.
     */
    public CollectionFactory createCollectionFactory(Session session, CollectionType collectionType)
            throws DataspaceComponentException {
        return dataspace.createCollectionFactory(session, collectionType);
    }

    public void storeCollectionFactory(Session session, String s, CollectionFactory collectionFactory)
            throws DataspaceComponentException {
        dataspace.storeCollectionFactory(session, s, collectionFactory);
    }

    public void dropCollectionFactory(Session session, String s) throws DataspaceComponentException {
        dataspace.dropCollectionFactory(session, s);
    }

    public CollectionFactory lookupCollectionFactory(Session session, String s) throws DataspaceComponentException {
        return dataspace.lookupCollectionFactory(session, s);
    }

    /**
     * Collection listing and removal use the caller's Session, while lookup passes only the name.
     */
    public List<String> listCollections(Session session) throws DataspaceComponentException {
        return dataspace.listCollections(session);
    }

    public DataCollection lookupCollection(Session session, String s) throws DataspaceComponentException {
        return dataspace.lookupCollection(s);
    }

    public void dropCollection(Session session, String s) throws DataspaceComponentException {
        dataspace.dropCollection(session, s);
    }

    /**
     * Removing id 0 unregisters this proxy itself, after which calls addressed to it get "Unable
     * to find callable object.".
     */
    public void eraseFromObjectCache(Session session, Long aLong) {
        cache.removeAccessibleObject(aLong);
    }

    public int getFetchSize(Session session) {
        return session.getFetchSize();
    }

    /**
     * A size of 0 or less makes invokeTextRequest hand text to the superclass, and a negative size
     * leaves statement fetch sizes at the driver's setting.
     */
    public void setFetchSize(Session session, int size) {
        session.setFetchSize(size);
    }

    public void setRequestTimeout(Session session, long timeout) {
        session.setRequestTimeout(timeout);
    }

    public SLFileSessionContext getSessionContext(Session session) {
        return session.getSLFileSessionContext();
    }

    public void setSessionContext(Session session, SLFileSessionContext slFileSessionContext) {
        session.setSLFileSessionContext(slFileSessionContext);
    }

    public int getTransferBufferSize(Session session) {
        return session.getTransferBufferSize();
    }

    public void setTransferBufferSize(Session session, int size) {
        session.setTransferBufferSize(size);
    }

    /**
     * The size is stored on the proxy rather than the Session, so it applies to every row set
     * client this proxy builds afterwards.
     */
    public void setDownloadableBlobSize(Session session, int size) throws DataspaceComponentException{
        this.downloadableBlobSize = size;
    }

    public int getDownloadableBlobSize(Session session) throws DataspaceComponentException {
        return this.downloadableBlobSize;
    }
}
