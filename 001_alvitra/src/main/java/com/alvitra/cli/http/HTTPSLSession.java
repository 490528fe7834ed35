package com.alvitra.cli.http;

import com.alvitra.cli.ClientState;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AccessibleObjectComponent;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCallPostprocessor;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.slang.SLMessageListener;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.tools.console.autocompletion.Completer;
import com.alvitra.tools.console.autocompletion.CompleterCondition;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;

/**
 * Client-side proxy for a remote SL session. Every remote call first looks up the session by the
 * id returned from createSLSession, then invokes the named method on it.
 */
class HTTPSLSession implements SLSession, AccessibleObjectComponent, SLCallable {
    protected String name;
    
    protected HTTPFabricConnection connection;

    protected String nodeName;
    
    protected Object[] getSLSessionArgs;
    
    protected SLMessageListener slMessageListener;
    
    /**
     * -2 means fetch size was never set locally, so reopen() does not restore it.
     */
    protected int fetchSize = -2;
    
    protected PromptSLResponse prompt = null;
    
    protected HTTPFabricConnection.HTTPClientWrapper wrapper = null;
    
    /**
     * Stored only on the client side, in milliseconds; the default is 30 seconds. The DSL
     * operations expose it in seconds.
     */
    private long sessionTimeout = 30*1000;

    /**
     * HTTPSLSession constructor.
     * 
     * @param connection 
     */
    HTTPSLSession(HTTPFabricConnection connection) {
        this(connection, null);
    }

    /**
     * HTTPSLSession constructor.
     * 
     * @param connection    Instance of HTTPFabricConnection.
     */
    HTTPSLSession(HTTPFabricConnection connection, String nodeName) {
        this.connection = connection;
        this.nodeName = nodeName;
        // The DSL provider and completers must exist before open(), because slangRequest and
        // completion use them.
        sessionDSLProvider = new HTTPSLSessionDSLProvider(HTTPSLSession.this);
        internalMFSession = new InternalMFSession();
        compoundCompleter = new CompoundCompleter();
        compoundCompleter.addCompleter(sessionDSLProvider);
        compoundCompleter.addCompleter(new HTTPSLSessionCompleter());
        open();
    }

    /**
     * Opens SL session.
     */
    protected void open() {
        // A reopen drops the old HTTP client wrapper so that only one wrapper per session is kept.
        if(wrapper != null) {
            wrapper.closeQuiet();
        }
        wrapper = connection.createHttpClientWrapper();
        HTTPFabricConnectionRemoteCall methodCalls = new HTTPFabricConnectionRemoteCall();
        Object[] args;
        if (nodeName != null) {
            args = new Object[1];
            args[0] = nodeName;
        }
        else {
            args = new Object[0];
        }
        methodCalls.pushMethodCall(new RemoteMethodCall("createSLSession", args));
        methodCalls.setPostprocessorMethodCall(RemoteMethodCallPostprocessor.GET_NAME_IF_NOT_NULL);

        // No session exists yet, so this call goes through the connection itself rather than the
        // session-scoped invoke.
        Object sessionId = connection.invokeRemoteCall(methodCalls, (String)null);
        HTTPFabricConnection.processServerAnswer(sessionId, String.class);
        if (sessionId == null) {
            // Fails if the server returned no session id.
            throw new HTTPFabricException("Creation of SLSession failed.");
        }
        // This id becomes the first remote call of every later invoke; getName() below already
        // depends on it.
        getSLSessionArgs = new Object[1];
        getSLSessionArgs[0] = sessionId;
        // Registers the session under its server-side name so the connection can find it, for
        // example to reopen it.
        connection.putSLSession(getName(), this);
    }

    /**
     * Resets state of remote opened session in case of disconnect.
     */
    protected void reopen() {
        open();
        // Runs after open() so that settings the user made on the old remote session are replayed
        // on the new one.
        if (fetchSize != -2) {
            connection.reopenAction(() -> {
                setFetchSize(fetchSize);
            });
        }
        if (prompt != null) {
            String use = "";
            if (prompt.getNodeName() != null && !prompt.getNodeName().equals(nodeName)) {
                use = prompt.getNodeName();
            }
            if (prompt.getComponentType() != null) {
                if (use.length() > 0) {
                    use += "://";
                }
                use += prompt.getComponentType();
                use += ".";
                use += prompt.getComponentName();
            }
            if (use.length() > 0) {
                String command = "use " + use;
                connection.reopenAction(() -> {
                    // The replayed "use" command gets a fixed 10 second timeout.
                    slangRequest(command, 10*1000);
                });
            }
        }
    }

    /**
     * Closes SL session.
     */
    @Override
    public void close() {
        try {
            // Makes sure the name is fetched before the remote close, so the finally block can
            // deregister the session.
            getName();
            Object[] args = new Object[0];
            invoke("close", args);
        } finally {
            // name is still null if getName() failed, and then there is nothing to remove.
            if (name != null) { // session was opened
                connection.removeSLSession(name);
            }
            // Files and audio tied to the session id are released even when the remote close
            // throws.
            if (getSLSessionArgs != null && getSLSessionArgs.length == 1) {
                connection.closeSLFiles((String)getSLSessionArgs[0]);
                connection.closeSLAudio((String)getSLSessionArgs[0]);
            }
            if (wrapper != null) {
                wrapper.closeQuiet();
                wrapper = null;
            }
        }
    }

    /**
     * Returns name.
     *
     * @return  session name.
     */
    @Override
    public String getName() {
        // The name is cached after the first successful remote call; node name, component and user
        // lookups are not cached and make a remote call each time.
        if(name == null) {
            Object[] args = new Object[0];
            Object result = invoke("getName", args);
            HTTPFabricConnection.processServerAnswer(result, String.class);
            name = (String)result; 
        }

        return name;
    }

    /**
     * Returns node name.
     *
     * @return  node name.
     */
    @Override
    public String getNodeName() {
        Object[] args = new Object[0];
        Object result = invoke("getNodeName", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);

        return (String)result; 
    }

    /**
     * Return the type of the currently open Dataspace component.
     *
     * @return the type of the currently open Dataspace component.
     */
    @Override
    public String getComponentType() {
        Object[] args = new Object[0];
        Object result = invoke("getComponentType", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);

        return (String)result; 
    }

    /**
     * Returns name of the currently open Dataspace component.
     *
     * @return  name of the currently open Dataspace component.
     */
    @Override
    public String getComponentName() {
        Object[] args = new Object[0];
        Object result = invoke("getComponentName", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);

        return (String)result; 
    }

    /**
     * Returns name of the user account associated with the session.
     *
     * @return  name of the user account associated with the session.
     */
    @Override
    public String getUserName() {
        Object[] args = new Object[0];
        Object result = invoke("getUserName", args);
        HTTPFabricConnection.processServerAnswer(result, String.class);

        return (String)result; 
    }

    /**
     * Invokes given request, throws exception in case of failure.
     *
     * @param statement   request to perform.
     * @param timeout       timeout to wait for response.
     * @return              instance of a response.
     */
    @Override
    public SLResponse slangRequest(SLStatement statement, long timeout) throws HTTPFabricException {
        // The server-side timeout is set shorter than the HTTP timeout so the server replies
        // before the client gives up; see the two calculate methods.
        Object[] args = new Object[]{statement, calculateSlangTimeout(connection, timeout, -1)};
        Object result = invoke("slangRequest", args, calculateHttpTimeout(timeout, -1));
        HTTPFabricConnection.processServerAnswer(result, SLResponse.class);
        // The last prompt is remembered so that reopen() can restore the current component.
        if (result instanceof PromptSLResponse) {
            prompt = (PromptSLResponse)result;
        }
        return (SLResponse)result;
    }

    /**
     * Invokes given request, throws exception in case of failure.
     *
     * @param sl      statement.
     * @param timeout   timeout to wait for response.
     * @return          instance of a response.
     */
    @Override
    public SLResponse slangRequest(String sl, long timeout) throws HTTPFabricException {
        ParsingException sessionProviderException = null;
        try {
            // Local session DSL, such as the session timeout commands, is tried first; only
            // statements it does not handle go to the server.
            DSLStatement dslStatement = sessionDSLProvider.parseDsl(sl, internalMFSession);
            if (dslStatement != null) {
                SLResponse response = sessionDSLProvider.invoke(dslStatement, internalMFSession);
                if (response.getException() instanceof ParsingException) {
                    sessionProviderException = (ParsingException)response.getException();
                } else {
                    return response;
                }
            }
        } catch (ParsingException ex) {
            // A parse error that names an operation means the local DSL recognized the command, so
            // that error is returned and the server is not called.
            if (ex.getOperation() != null) {
                return new SLResponse(ex);
            } else {
                sessionProviderException = ex;
            }
        }
        Object[] args = new Object[]{sl, calculateSlangTimeout(connection, timeout, -1)};
        Object result = invoke("slangRequest", args, calculateHttpTimeout(timeout, -1));
        HTTPFabricConnection.processServerAnswer(result, SLResponse.class);
        if (result instanceof PromptSLResponse) {
            prompt = (PromptSLResponse)result;
        }
        SLResponse response = (SLResponse)result;
        // If the server also does not support the request, the local parse error is reported
        // instead, since it is more specific.
        if (sessionProviderException != null && response.getException() instanceof UnsupportedRequestException) {
            response = new SLResponse(sessionProviderException);
        }
        return response;
    }

    /**
     * Invokes given completion request, throws exception in case of failure
     *
     * @param request   input string to complete.
     * @return          completions for the input string.
     */
    @Override
    public SLResponse completeRequest(String request) throws HTTPFabricException {
        return new SLResponse().setObject(compoundCompleter.completeDsl(request));
    }

    /**
     * Invokes given completion request, throws exception in case of failure
     *
     * @param request   input string to autocomplete.
     * @param timeout   timeout to wait for response.
     * @return          response as autocompletions for the input string.
     */
    @Override
    public SLResponse completeRequest(String request, long timeout) throws HTTPFabricException {
        // The timeout is ignored; completion does the same as the one-argument form.
        return new SLResponse().setObject(compoundCompleter.completeDsl(request));
    }

    /**
     * Returns true if session is opened.
     * 
     * @return true if session is opened.
     */
    @Override
    public boolean isOpened() {
        return isAvailableOrClosed("isOpened");
    }

    /**
     * Returns true if session is available.
     * 
     * @return true if session is available.
     */
    @Override
    public boolean isAvailable() {
        return isAvailableOrClosed("isAvailable");
    }

    /**
     * Returns true if session is available or closed.
     */
    private boolean isAvailableOrClosed(String call) {
        // Returns false without any network call when the connection is closed.
        if (!connection.isOpened()) {
            return false;
        }
        try {
            Object result = invoke(call, new Object[0]);
            HTTPFabricConnection.processServerAnswer(result, Boolean.class);
            return (Boolean)result;
        } catch (HTTPFabricException fe) {
            // A closed remote session is reported as false; any other failure is rethrown.
            if (fe.getMessage().equals("Session is closed.")) {
                return false;
            }
            throw fe;
        }
    }

    protected Object invoke(String methodName, Object[] args) throws HTTPFabricException {
        // -1 means no explicit timeout, so the connection's default applies.
        return invoke(methodName, args, -1);
    }

    /**
     * Invokes particular method on remote session.
     *
     * @param methodName    method name.
     * @param args          method arguments.
     * @param timeout       method timeout.
     * @return              method result.
     * @throws HTTPFabricException if message transmission failed.
     */
    protected Object invoke(String methodName, Object[] args, long timeout) throws HTTPFabricException {
        HTTPFabricConnectionRemoteCall methodCalls = new HTTPFabricConnectionRemoteCall();
        methodCalls.pushMethodCall(new RemoteMethodCall("getSLSession", getSLSessionArgs));
        methodCalls.pushMethodCall(new RemoteMethodCall(methodName, args));
        Object result = connection.invokeRemoteCall(wrapper, methodCalls, (String)null, timeout);
        // Lets accessible objects in the result be bound to this session before they are returned.
        HTTPDataspaceAccessor.processAccessibleObjects(result, this);
        return result;
    }


    @Override
    public void setSLMessageListener(SLMessageListener slMessageListener) throws HTTPFabricException {
        // The server always receives null; the listener is kept on the client only.
        invoke("setSLMessageListener", new Object[]{null});
        this.slMessageListener = slMessageListener;
    }
    
    /**
     * Returns the fetch size setting for SLResponse to retrieve records from distributed Dataspace.
     */
    public int getFetchSize() {
        Object[] args = new Object[0];
        Object result = invoke("getFetchSize", args);
        HTTPFabricConnection.processServerAnswer(result, Number.class);
        return ((Number)result).intValue();    
    }
  
    /**
     * Sets a default fetch size used when the SLResponse fetches records from distributed Dataspace.
     * @param fetchSize
     */
    public void setFetchSize(int fetchSize) {
        Object[] args = new Object[] {fetchSize};
        invoke("setFetchSize", args);
        // Remembered only after the remote call succeeds, so reopen() replays a value the server
        // accepted.
        this.fetchSize = fetchSize;
    }
    
    /**
     * Calculate http client timeout.
     * @param timeout
     * @param nullTimeout
     * @return 
     */
    static long calculateHttpTimeout(long timeout, long nullTimeout) {
        // Adds a 5 s margin for positive timeouts, for example 10000 becomes 15000. 0 is kept as
        // 0. A negative timeout becomes nullTimeout + 5000 if nullTimeout is positive, and
        // otherwise stays negative.
        if (timeout > 0) {
            timeout += 5*1000;
        } else if (timeout == 0) {
            timeout = 0;
        } else if (nullTimeout > 0) {
            timeout = nullTimeout + 5*1000;
        }
        return timeout;
    }

    /**
     * Calculate slang timeout.
     * @param connection
     * @param timeout
     * @param nullTimeout
     * @return 
     */
    static long calculateSlangTimeout(HTTPFabricConnection connection, long timeout, long nullTimeout) {
        // If no timeout is given, the connection's HTTP timeout minus 3 s is used, for example
        // 30000 becomes 27000. Values of 3000 or less are used unchanged.
        if (timeout < 0 && nullTimeout > 0) {
            timeout = nullTimeout;
        }
        if (timeout < 0) {
            timeout = connection.getHttpTimeout();
            if (timeout > 3000) {
                timeout -= 3000;
            }
        }
        return timeout;
    }
    
    /**
     * Not supported for HTTP slang sessions.
     */
    @Override
    public String getComponentFullNameWithNode() {
        throw new HTTPFabricException("getComponentFullNameWithNode not supported for HTTP slang sessions.");
    }
    
    /**
     * Not supported for HTTP slang sessions.
     * @param remoteNodeName 
     */
    @Override
    public FabricNodeReference lookupFabricNode(String remoteNodeName) {
        throw new HTTPFabricException("lookupFabricNode not supported for HTTP slang sessions.");
    }
    
    @Override
    public String getActualNodeName() {
        throw new HTTPFabricException("getActualNodeName not supported for HTTP slang sessions.");
    }
    
    /**
     * Returns the timeout that the request times out
     * 
     * @return   the amount of time to timeout on dispatch initiated requests
     */
    @Override
    public long getRequestTimeout() {
        Object[] args = new Object[0];
        Object result = invoke("getRequestTimeout", args);
        HTTPFabricConnection.processServerAnswer(result, Number.class);
        return ((Number)result).longValue();    
    }

    /**
     * Raises system request in the dataspace accessor and return the response.
     *
     * @param request event.
     * @param timeout in ms to wait for response.
     * @return response event.
     * @throws Exception.
     */
    @Override
    public ImmutableEventDatagram raiseSystemRequest(ImmutableEventDatagram request, long timeout) throws Exception {
        Object[] args = new Object[]{request, calculateSlangTimeout(connection, timeout, -1)};
        Object result = invoke("raiseSystemRequestInDataspaceAccessor", args, calculateHttpTimeout(timeout, -1));
        HTTPFabricConnection.processServerAnswer(result, ImmutableEventDatagram.class);
        return (ImmutableEventDatagram)result;
    }

    /**
     * Creates opaque event in the current schema.
     *
     * @param eventTypeName name of event type.
     * @param data associated data.
     * @return opaque event.
     * @throws Exception.
     */
    @Override
    public OpaqueEvent createOpaqueEvent(String eventTypeName, Object data) throws Exception {
        // Inside an active runtime or client the default event creation is used; otherwise the
        // event comes from the connection's event factory.
        if (RuntimeState.isActive() || ClientState.isActive()) {
            return AccessibleObjectComponent.super.createOpaqueEvent(eventTypeName, data);
        } else {
            OpaqueEvent event = (OpaqueEvent) connection.getEventFactory().createOpaqueEvent(eventTypeName);
            event.setData(data);
            return event;
        }
    }
    
    /**
     * Sets session timeout.
     */
    @Override
    public void setSessionTimeout(long timeout) {
        this.sessionTimeout = timeout;
    }

    /**
     * Returns session timeout.
     * 
     * @return  timeout in millisecond.
     */    
    @Override
    public long getSessionTimeout() {
        return sessionTimeout;
    }

    private HTTPSLSessionDSLProvider sessionDSLProvider;
    private InternalMFSession internalMFSession;
    private CompoundCompleter compoundCompleter;
    @Override
    public boolean isNativeContext(MFSession invoker) {
        return true;
    }

    /**
     * A local session context used only to parse and run this session's own DSL operations.
     */
    static class InternalMFSession extends AbstractMFSession {
        InternalMFSession() {
            super("Internal", "HTTPSLSession", null, false, null, null);
        }

        @Override
        public boolean isFromSlangTool() {
            return false;
        }
    }
    
    private class HTTPSLSessionCompleter implements Completer {
        @Override
        public DSLCompletion completeDsl(String partialString) {
            return completeDsl(partialString, null);
        }

        @Override
        public DSLCompletion completeDsl(String sl, CompleterCondition compCond) {
            Object[] args = new Object[]{sl};
            // Completions that the local DSL provider does not supply are fetched from the remote
            // session.
            Object result = HTTPSLSession.this.invoke("completeRequest", args);
            HTTPFabricConnection.processServerAnswer(result, SLResponse.class);
            return (DSLCompletion)((SLResponse)result).getObject();
        }
    }
}
