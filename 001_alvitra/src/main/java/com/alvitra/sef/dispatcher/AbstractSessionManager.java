package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.SLSessionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session manager of a component: the request consumer "sys$SessionManager" through which the
 * accessors of clients open and close their sessions. Each session is a system request consumer
 * of the component, named after the session, that hands its requests to an accessor proxy. The
 * sessions of a client that leaves the fabric are closed.
 */
public abstract class AbstractSessionManager implements FabricRequestListener {

    static final String SESSION_MANAGER_NAME = "SessionManager";
    static final String CLIENT_FINALIZER_NAME = "SessionManagerClientFinalizer";

    protected final RuntimeContext context;
    protected final AbstractFabricComponent component;

    /**
     * The open sessions, keyed by session name.
     */
    protected final Map<String, AccessorProxy> sessions = new ConcurrentHashMap<>();

    /**
     * Names of the open sessions of each client component, keyed by the client's name.
     */
    private final Map<String, Set<String>> clientSessions = new ConcurrentHashMap<>();

    private final LongNumberAllocatorSimple sessionNameAllocator = new LongNumberAllocatorSimple();

    /**
     * Session manager of the runtime itself.
     */
    protected AbstractSessionManager(RuntimeContext context) {
        this(context, context);
    }

    protected AbstractSessionManager(RuntimeContext context, AbstractFabricComponent component) {
        this.context = context;
        this.component = component;
    }

    /**
     * Creates the session manager consumer, in the component's scope, and the consumer of the
     * advisories of removed components.
     */
    public void init() {
        try {
            component.dispatcher.createSystemRequestConsumer(SESSION_MANAGER_NAME, this, component.getEventScope());
            component.dispatcher.createHiddenEventConsumer(CLIENT_FINALIZER_NAME,
                    event -> onClientRemoved(((FabricModeratorAdvisory)event).getEntity()),
                    FabricModeratorAdvisory.EVENT_ID, "type = 'COMPONENT_REMOVED'");
        } catch (FabricEventDispatcherException exception) {
            throw new RuntimeException("Creation of session manager failed " + inComponent(), exception);
        }
        Trace.logDebug(this, "Session manager created " + inComponent());
    }

    /**
     * Closes every session and removes the consumers of the manager.
     */
    public void destroy() {
        component.dispatcher.dropSystemConsumer(CLIENT_FINALIZER_NAME);
        component.dispatcher.dropSystemConsumer(SESSION_MANAGER_NAME);
        new ArrayList<>(sessions.keySet()).forEach(this::closeSession);
        clientSessions.clear();
        Trace.logDebug(this, "Session manager destroyed " + inComponent());
    }

    /**
     * Serves an "e.sys.SessionRequest": OPEN answers with the reference of the new session, CLOSE
     * with a close response.
     */
    @Override
    public ImmutableEventDatagram onRequest(ImmutableEventDatagram request) throws FabricRequestException {
        SessionRequest opr;
        try {
            opr = (SessionRequest)((OpaqueEvent)request).getData();
        } catch (Exception exception) {
            throw new FabricRequestException("Invalid session request [" + request.getEventId() + "].", exception);
        }

        try {
            switch (opr.getSessionState()) {
                case OPEN:
                    return SDOUtils.createOpaqueEvent(SessionResponse.EVENT_ID, openSession(opr));

                case CLOSE:
                    closeSession(opr.getSessionName());
                    return SDOUtils.createOpaqueEvent(SessionResponse.EVENT_ID, SessionResponse.createCloseResponse());

                default:
                    throw new FabricRequestException("Session request '" + opr.getSessionState() + "' is not supported.");
            }
        } catch (FabricRequestException exception) {
            throw exception;
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
            Trace.logError(this, "Processing session request (" + opr + ") failed " + inComponent());
            throw new FabricRequestException(exception);
        }
    }

    private SessionResponse openSession(SessionRequest opr) throws Exception {
        ComponentReference client = context.getModerator().lookupComponent(opr.getClientName());
        RequestConsumerReference session = doOpenSession(opr, client, getSessionName(opr));
        return SessionResponse.createOpenResponse(session, getHandlerEventIds());
    }

    /**
     * Creates the accessor proxy and the session consumer; sessions of clients on this node get
     * OBSERVABLE scope, the others INHERITED.
     */
    protected RequestConsumerReference doOpenSession(SessionRequest opr, ComponentReference client, String sessionId)
            throws Exception {
        AccessorProxy accessor = createAccessorProxy(sessionId, opr.getClientName(), getOwner(opr), opr.isRouted(),
                opr.isInstant(), opr.getSLSessionName(), opr.getSLSessionData());
        synchronized (this) {
            RequestConsumerReference result = createSessionConsumer(opr, sessionId, accessor,
                    isLocal(client) ? EventScope.OBSERVABLE : EventScope.INHERITED);
            sessions.put(sessionId, accessor);
            addClientSession(client, sessionId);
            Trace.logInfo(this, "Session '" + sessionId + "' opened " + inComponent());
            return result;
        }
    }

    /**
     * Closes the session: its consumer is dropped and its accessor proxy closed. An unknown session
     * is ignored.
     */
    protected void closeSession(String sessionId) {
        AccessorProxy accessor;
        synchronized (this) {
            accessor = sessions.remove(sessionId);
            if (accessor == null)
                return;
            clientSessions.values().forEach(ids -> ids.remove(sessionId));
        }
        component.dispatcher.dropSystemConsumer(sessionId);
        accessor.close();
        Trace.logInfo(this, "Session '" + sessionId + "' closed " + inComponent());
    }

    private void onClientRemoved(String clientName) {
        Set<String> ids = clientSessions.remove(clientName);
        if (ids != null)
            new ArrayList<>(ids).forEach(this::closeSession);
    }

    /**
     * Names a new session, e.g. "Session3".
     */
    protected String getSessionName(SessionRequest opr) {
        return "Session" + sessionNameAllocator.getNumber();
    }

    /**
     * The owner named by the request, or null when security is off.
     */
    protected ComponentOwner getOwner(SessionRequest opr) throws SecurityManagerException {
        return context.isSecurityEnabled() ? context.securityManagerImpl.getComponentOwner(opr.getOwnerName(), false) : null;
    }

    /**
     * Creates the system request consumer of the session, named after it, which passes the
     * session's requests to the accessor, and fills the accessor session reference.
     */
    protected RequestConsumerReference createSessionConsumer(SessionRequest opr, String sessionId, AccessorProxy accessor,
            EventScope eventScope) throws FabricEventDispatcherException {
        FabricEventRequestConsumerImpl consumer = component.dispatcher.createSystemRequestConsumer(sessionId, accessor,
                eventScope, true);
        AccessorSessionReferenceImpl result = (AccessorSessionReferenceImpl)consumer.getReference();
        result.init(sessionId, opr.getClientName(), opr.getAccessorName(), opr.getSLSessionName() != null);
        if (accessor instanceof AbstractAccessorProxy)
            ((AbstractAccessorProxy)accessor).setAccessorSession(result);
        return result;
    }

    /**
     * Whether the client component lives on this node.
     */
    protected boolean isLocal(ComponentReference client) {
        return client != null && context.exchange.isLocal(client.getAddress());
    }

    protected void addClientSession(ComponentReference client, String sessionId) {
        if (client != null)
            clientSessions.computeIfAbsent(client.getName(), name -> ConcurrentHashMap.newKeySet()).add(sessionId);
    }

    protected String inComponent() {
        return "in '" + component.getFullName() + "'.";
    }

    protected abstract AccessorProxy createAccessorProxy(String sessionName, String componentName, ComponentOwner owner,
            boolean isRouted, boolean isInstant, String slSessionName, SLSessionData slSessionData) throws FabricRequestException;

    /**
     * Request event ids that the clients of the component can address in a session; none by
     * default.
     */
    protected List<String> getHandlerEventIds() {
        return new ArrayList<>();
    }
}
