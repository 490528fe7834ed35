package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.security.User;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.slang.SLMessageListener;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.tools.mnode.activator.ActivatorSLSessionImpl;

import java.util.concurrent.locks.ReentrantLock;

class SLSessionImpl extends AbstractSLSession implements SLRequestRaiser {
    //
    static interface RoutedCloseListener {
        void onClose();
    }
    //
    class RoutedCloseListenerImpl implements RoutedCloseListener {
        @Override
        public void onClose() {
            SessionRollbackWorker rollbackWorker = new SessionRollbackWorker();
            rollbackWorker.start();
        }
    }
    //
    //
    boolean isRouted = false;
    boolean isInstant = false;
    boolean isSystem = false;
    transient AbstractFabricConnection owningConnection = null;
    transient RoutedCloseListener routedCloseListener = null;
    transient ReopenListener reopenListener = null;
    transient SLMessageListener slMessageListener = null;
    transient EventAsyncConsumer slMessageConsumer = null;
    transient RequestConsumerReference activatorSession = null;
    transient boolean restoreActivatorSession = false;
    transient boolean restoreReconnectAttempts = false;
    //
    private AbstractComponentAccessor currentCommandAccessor = null;
    private String currentCommand = null;
    private final ReentrantLock currentCommandLock = new ReentrantLock();  //NOTE: guards the current command against concurrent interruption
    /**
     *  Generator of SLANG session name numbers.
     */
    private static final LongNumberAllocatorSimple SESSION_NAME_ALLOCATOR = new LongNumberAllocatorSimple();
    //
    /**
     * Creates new SLANG session.
     *
     * @param owningConnection  connection, initiated creation (owner) of this session.
     * @param remoteNodeName    name of node to open first (base) session.
     *
     * @throws SLSessionException  if error occurs.
     */
    SLSessionImpl(AbstractFabricConnection owningConnection, String remoteNodeName, User user, boolean isSystem)
            throws SLSessionException{
        this.owningConnection = owningConnection;
        this.sessionName = "SLSession" + SESSION_NAME_ALLOCATOR.getNumber();
        this.isInstant = (user != null);
        this.isSystem = isSystem;
        initMFSession(remoteNodeName, user);
        open(true, remoteNodeName);
    }
    /**
     * Opens SLANG session.
     *
     * @param isFirst   is it a first time SLANG session opening.
     * @param nodeName  node name to open session for.
     *
     * @throws SLSessionException  if error occurs.
     */
    void open(boolean isFirst, String nodeName) throws SLSessionException {
        // The first open already built its MF session in the constructor. On later opens the MF
        // session is rebuilt only when it was closed (null) or the node changes, so reopening on
        // the same node keeps its contexts.
        if (!isFirst && (mfSession == null || !Utils.equalsNullSafe(this.nodeName, nodeName))) {
            //NOTE: MF sessions are re-created when the session was closed
            //      or the node to open differs from the current one...
            initMFSession(nodeName, null);
        }
        doOpen(isFirst, new SLSessionUseOperation.Definition(nodeName), false);
    }
    /**
     * Closes existing and opens new SLANG session with the same name and node.
     *
     * @throws SLSessionException  if error occurs.
     */
    void reopen() throws SLSessionException {
        if (mfSession == null) {
            //NOTE: no MF session, so open a new one on the exchange node...
            open(false, owningConnection.getExchange().getNodeName());
        } else {
            //(re-opening session requires to re-use stored open definition)
            SLSessionUseOperation.Definition useDefinition = mfSession.reset();
            //NOTE: no definition means nothing to reopen.
            if (useDefinition != null) {
                doOpen(false, useDefinition, true);
            }
        }
    }
    /**
     * Makes actual opening.
     */
    private void doOpen(boolean isFirst, SLSessionUseOperation.Definition useDefinition, boolean isFullReopen)
            throws SLSessionException {
        //NOTE: the /use operation is issued as a regular SLANG request...
        PromptSLResponse response = (PromptSLResponse)doSlangRequest(useDefinition, 30*1000/* 30 secs */);
        // Set only after the /use request returns, so invokeUse inside that request sees isOpened
        // false and does not install a routed close listener on the first open.
        isOpened = true;
        if (!isInstant) {
            Trace.logInfo(this, "SLANG session '" + sessionName + "' " +
                    (isFirst ? "" : "re-") + "opened.");
            initCompleter();
            // Reattachment runs only on reopen and only for non-instant sessions; instant
            // sessions, created with an explicit user, never log, complete or restore listeners.
            if (!isFirst) {
                //NOTE: on reopening all attached resources are reattached here...
                if (slMessageListener != null) {
                    setSLMessageListener(slMessageListener);
                }
                if (reopenListener != null) {
                    reopenListener.onReopen(response,
                            (isFullReopen ? ReopenSessionType.STANDARD : ReopenSessionType.RESTORING_PARENT));
                }
                if (restoreActivatorSession) {
                    // The flag is cleared before the attempt, so a failed restore is not retried
                    // on the next reopen; the reconnect attempt count is restored instead.
                    restoreActivatorSession = false;
                    try {
                        response = setActivatorSession();
                        if (reopenListener != null) {
                            reopenListener.onReopen(response, ReopenSessionType.RESTORING_ACTIVATOR);
                        }
                    } catch (Exception ex) {
                        //NOTE: restoring of Activator session failed. Recover previous state...
                        restoreUnreliableSession();
                    }
                }
            }
        }
    }
    /**
     * Initializes or re-initializes MF sessions corresponding to
     * this SLANG session. User may be null, in which case the user
     * associated with the underlying connection will be used.
     */
    private void initMFSession(String remoteNodeName, User user) {
        this.nodeName = remoteNodeName;
        if (mfSession != null) {
            mfSession.close();
        }
        mfSession = new SLSessionMFSession(sessionName, owningConnection.component.getFullName(),
                (user != null ? user : owningConnection.getCurrentUser())
        );
    }
    @Override
    public String getUserName() {
        return owningConnection.getCurrentUserName();
    }
    @Override
    protected SLResponse invokeUse(SLSessionUseOperation.Definition useDefinition) {
        SLResponse response = dslProvider.invoke(useDefinition, mfSession, mfSession.timeout);
        //NOTE: for Activator sessions override prompt, otherwise fill 'nodeName'
        //      variable with the node name or prompt text...
        if (response instanceof PromptSLResponse) {
            PromptSLResponse prompt = (PromptSLResponse)response;
            // Activator sessions keep nodeName unchanged and are never marked routed; only the
            // prompt text is replaced, for example "node1[Activator]".
            if (StringUtils.equalsNullSafe(prompt.getComponentType(), "Activator")) {
                prompt.setPrompt(nodeName + "[Activator]");
            } else {
                //NOTE: check the really opened Node against the local Fabric node.
                nodeName = ((prompt.getNodeName() != null) ? prompt.getNodeName() : prompt.getText());
                isRouted = !owningConnection.component.moderator.getFabricNode().getName().equals(nodeName);
                mfSession.setRouted(isRouted);
                //(listening for routed session close event)
                if (isOpened && (routedCloseListener == null)) {
                    setRoutedCloseListener(new RoutedCloseListenerImpl());
                }
                //NOTE: build the prompt if the response has no text...
                if (prompt.getText() == null) {
                    prompt.setPrompt(
                        isRouted ? ModeratorUtils.makeComponentFullName(nodeName,
                                prompt.getComponentType(), prompt.getComponentName())
                            : ModeratorUtils.makeComponentFullName(
                                prompt.getComponentType(), prompt.getComponentName())
                    );
                }
            }
        }
        return response;
    }
    /**
     * Interrupts the currently executed command if it is the given one.
     *
     * @param requestName  command to interrupt.
     * @return true if the command was interrupted, false if it is not the current one.
     * @throws SLSessionException  if interruption fails.
     */
    @Override
    public boolean interruptCommand(String requestName) throws SLSessionException {
        currentCommandLock.lock();
        try {
            // The name is compared by reference, not with equals, so only the same String instance
            // stored by invokeRequest(String, long) matches; an equal but distinct string returns
            // false.
            if ((currentCommandAccessor != null) && (currentCommand == requestName)) {
                SLResponse response = currentCommandAccessor.invokeInterruptRequest(currentCommand);
                if (response.getException() != null) {
                    throw new SLSessionException(7012,
                            response.getException());
                } else if (!response.isOK()) {
                    throw new SLSessionException(7012, response.getText());
                }
                return true;
            }
            return false;
        } catch (FabricComponentAccessorException ex) {
            throw new SLSessionException(7012, "Underlying accessor closed.");
        } finally {
            currentCommandLock.unlock();
        }
    }
    @Override
    public SLResponse invokeRequest(SLStatement request, long timeout) throws SLSessionException {
        try {
            return ((activatorSession != null) ?
                    // invoking request via raiser
                    SLRequestRaiser.invokeLanguageRequest(this, request, timeout) :
                    mfSession.context.accessor.invokeLanguageRequest(request, timeout));
        } catch (FabricComponentAccessorException ex) {
            throw new SLSessionException(7010,
                    "Underlying accessor closed.");
        }
    }
    @Override
    public SLResponse invokeRequest(String command, long timeout) throws SLSessionException {
        try {
            if (activatorSession != null) {
                //NOTE: invoke command through Activator session
                return SLRequestRaiser.invokeLanguageRequest(this, command, timeout);
            } else {
                //(remember current command so it can be interrupted)
                currentCommandAccessor = mfSession.context.accessor;
                currentCommand = command;
                try {
                    return mfSession.context.accessor.invokeLanguageRequest(command, timeout);
                } finally {
                    // Clearing both fields under the lock means an interruption in progress
                    // finishes before the command is forgotten, and a later interruptCommand with
                    // the same name returns false.
                    currentCommandLock.lock();
                    currentCommandAccessor = null;
                    currentCommand = null;
                    currentCommandLock.unlock();
                }
            }
        } catch (FabricComponentAccessorException ex) {
            throw new SLSessionException(7010,
                    "Underlying accessor closed.");
        }
    }
    @Override
    public SLResponse invokeCompleteRequest(String command, long timeout) throws SLSessionException {
        try {
            return ((activatorSession != null) ?
                    // invoking request via raiser
                    SLRequestRaiser.invokeCompleteRequest(this, command, timeout) :
                    mfSession.context.accessor.invokeCompleteRequest(command, timeout));
        } catch (FabricComponentAccessorException ex) {
            throw new SLSessionException(7010,
                    "Underlying accessor closed.", ex);
        }
    }
    SLResponse invokeRoutedRequest(SLStatement request)
            throws SLSessionException {
        try {
            return mfSession.nodeContext.accessor.invokeLanguageRequest(request, 30*1000); // 30 secs
        } catch (FabricComponentAccessorException ex) {
            throw new SLSessionException(7010,
                    "Underlying accessor closed.");
        }
    }
    @Override
    SLResponse processResponse(SLResponse response) throws SLSessionException {
        if (response == null) {
            return new SLResponse(new UnsupportedRequestException());
        } else if (!response.isOK() && response.getException() == null && response.getText() == null) {
            return createErrorResponse("Operation failed.");
        } else if (!response.isOK() && response.getText() != null && response.getException() == null
                && !(response instanceof HelpSLResponse)) {
            // Here we convert text of failed response to an error response
            return createErrorResponse(response.getText());
        } else if (response.getException() != null) {
            // Analyze possible exceptions...
            if (!owningConnection.isOpened()) {
                // check connection open state!
                throw new SLSessionException(7010,
                        "Underlying connection is closed.", response.getException());
            } else if (mfSession.getContext() == null) {
                throw new SLSessionException(7010,
                        "Creation of underlying accessor failed.", response.getException());
            } else if (response.getException() instanceof FabricEventSourceException) {
                // Error code 6042 is passed through unchanged in the session exception; all other
                // event source errors become 7010.
                if (((FabricEventSourceException)response.getException()).getErrorCode() == 6042) {
                    throw new SLSessionException(6042, response.getException().getMessage());
                } else {
                    throw new SLSessionException(7010,
                            "SLANG request failed.", response.getException());
                }
            } else if (response.getException() instanceof FabricRequestException &&
                    (response.getException().getCause() instanceof ExchangeException) &&
                        (((ExchangeException)response.getException().getCause()).getErrorCode() == 6015)) {
                // request failed since Fabric node instance closed session...
                this.nodeName = owningConnection.component.moderator.getFabricNode().getName();
                SLResponse useResponse = invokeUse(new SLSessionUseOperation.Definition());
                if (useResponse.isOK()) {
                    return new PromptSLResponse(getUserName(), nodeName,
                            new Exception("Session to Fabric node was forcibly closed."));
                } else {    // failure of re-open
                    return useResponse;
                }
            }
        }
        return response;
    }
    SLResponse createErrorResponse(String errorMessage) {
        return new SLResponse(errorMessage, false);
    }
    /**
     * Closes session and, for non-instant sessions, releases its
     * SL message consumer and processors.
     */
    @Override
    public synchronized void close() {
        if (isOpened && (mfSession != null)) {
            mfSession.close();
            // Other methods treat a null mfSession as a closed session, so open() rebuilds it and
            // isAdministrative() returns false.
            mfSession = null;   // by definition, NULL mfSession means closed session
            if (!isInstant) {
                owningConnection.removeSLSession(this);
                //
                removeSLMessageConsumer();
                closeSLFileMessageProcessor();
                closeSLAudioMessageProcessor();
                Trace.logInfo(this, "SLANG session '" + sessionName + "' closed.");
            }
            isOpened = false;
        }
    }
    /**
     * Forcibly closes session, marking Activator session for restoring if it was set.
     */
    synchronized void forcedClose(boolean unreliable) {
        // Unsetting may fail, but restoreActivatorSession is set either way, so the next
        // non-instant reopen tries to reopen the Activator session.
        if (activatorSession != null) {
            try {
                unsetActivatorSession();
            } catch (Exception ex) {
                // Cannot unset Activator session... Ignore...
            }
            // The Activator session is restored on next reopening.
            restoreActivatorSession = true;
        }
        // Unlike close(), the session stays registered with its connection and mfSession is kept,
        // so a later reopen can reuse its stored definition.
        if (mfSession != null) {
            mfSession.forcedClose(unreliable);
        }
        closeSLFileMessageProcessor();
        closeSLAudioMessageProcessor();
        removeSLMessageConsumer();
        isOpened = false;
    }
    private void closeSLFileMessageProcessor() {
        if (owningConnection.slFileMessageProcessor != null) {
            owningConnection.slFileMessageProcessor.close(getName());
        }
    }
    private void closeSLAudioMessageProcessor() {
        if (owningConnection.slAudioMessageProcessor != null) {
            owningConnection.slAudioMessageProcessor.close(getName());
        }
    }
    /**
     * Handles closing of the routed session.
     */
    synchronized void routedClose() {
        if (isOpened) {
            // A routed close with a listener triggers an asynchronous rollback; without one, the
            // session only drops its routed flag.
            mfSession.routedClose();
            // Without a listener do nothing, just close MF sessions...
            if (routedCloseListener != null) {
                routedCloseListener.onClose();
            } else {
                isRouted = false;
            }
        }
    }
    /**
     * Sets routed session listener that will be used to make rollback
     * of base session (base session makes routing).
     */
    void setRoutedCloseListener(RoutedCloseListener routedCloseListener) {
        this.routedCloseListener = routedCloseListener;
    }
    /**
     * Tells whether this session is routed to another node.
     */
    boolean isRouted() {
        return isRouted;
    }
    //
    class SessionRollbackWorker extends SingleTaskWorker {
        protected SessionRollbackWorker() {
            super("FSYS:SLANG:SessionRollback", "Performs a rollback of the opened SLANG session.");
        }
        @Override
        protected void doExecute() throws FabricException {
            //NOTE: short delay before rollback...
            Utils.sleep(200);
            try {
                SLSessionImpl.this.rollback();
            } catch (Exception ex) {
                Trace.logException(this, ex, true);
            }
        }
    }
    /**
     * Rolls the session back to its initial node.
     */
    void rollback() throws Exception {
        Trace.logDebug(SLSessionImpl.class, "Rollback session '" + sessionName + "'...");
        try {
            //NOTE: we fall back to the initial node...
            nodeName = this.mfSession.initialNodeContext.getNodeName();
            SLResponse response = invokeUse(new SLSessionUseOperation.Definition());
            if (!response.isOK()) {
                throw new FabricException("Session rollback failed.", response.getException());
            }
        } catch (Exception ex) {
            isRouted = false;
            throw ex;
        }
        Trace.logDebug(SLSessionImpl.class, "Session '" + sessionName + "' rolled back.");
    }
    //
    static enum ReopenSessionType {
        STANDARD,
        RESTORING_PARENT,
        RESTORING_ACTIVATOR,
    }
    static interface ReopenListener {
        void onReopen(PromptSLResponse response, ReopenSessionType type);
    }
    void setReopenListener(ReopenListener reopenListener) {
        this.reopenListener = reopenListener;
    }
    /**
     * Tells whether this session is administrative, i.e. its owner is an administrator.
     *
     * @return true if session is administrative
     */
    boolean isAdministrative() {
        return ((mfSession != null)
                && (mfSession.getOwner() != null)
                    && mfSession.getOwner().isAdministrator());
    }
    AbstractFabricConnection getUnderlyingConnection() {
        return this.owningConnection;
    }
    //
    SLSessionDSLProvider getDSLProvider() {
        return dslProvider;
    }
    @Override
    public void setSLMessageListener(SLMessageListener slMessageListener) throws SLSessionException {
        // Check status before processing...
        checkOpened();
        //
        if (slMessageConsumer == null) {
            String slMessageConsumerName = "SLMessageListener_" + getName();
            try {
                // filter SL messages addressed to this session...
                String eventKey = owningConnection.component.getFullName() + ":" + getName();
                slMessageConsumer = owningConnection.createSystemEventAsyncConsumer(
                        slMessageConsumerName,
                        new SLMessageEventListener(slMessageListener),
                        "e.sys.sl.Message",
                        "eventKey = '" + eventKey + "'",
                        EventScope.INHERITED,
                        true
                );
            } catch (FabricConnectionException ex) {
                throw new SLSessionException(7011,
                        "Creating SL Message listener failed.", ex);
            } catch (FabricEventDispatcherException ex) {
                throw new SLSessionException(7011,
                        "Creating SL Message listener failed.", ex);
            }
            slMessageConsumer.start();
        } else {
            slMessageConsumer.setEventListener(new SLMessageEventListener(slMessageListener));
        }
        //NOTE: add or reinstall listeners for both SL message processors...
        if (owningConnection.slFileMessageProcessor != null) {
            owningConnection.slFileMessageProcessor.addSLMessageListener(getName(), slMessageListener);
        }
        if (owningConnection.slAudioMessageProcessor != null) {
            owningConnection.slAudioMessageProcessor.addSLMessageListener(getName(), slMessageListener);
        }
        //
        this.slMessageListener = slMessageListener;
    }
    private void removeSLMessageConsumer() {
        if (slMessageConsumer != null) {
            slMessageConsumer.stop();
            try {
                owningConnection.dropSystemConsumer(slMessageConsumer.getName());
            } catch (FabricConnectionException ex) {
                Trace.logException(this, ex, true);
                Trace.logError(this, "Removing SL Message listener failed.");
            }
            slMessageConsumer = null;
        }
        if (owningConnection.slFileMessageProcessor != null) {
            owningConnection.slFileMessageProcessor.removeSLMessageListener(getName());
        }
        if (owningConnection.slAudioMessageProcessor != null) {
            owningConnection.slAudioMessageProcessor.removeSLMessageListener(getName());
        }
    }
    private static class SLMessageEventListener implements FabricEventListener {
        private SLMessageListener listener;
        SLMessageEventListener(SLMessageListener listener) {
            this.listener = listener;
        }
        @Override
        public void onEvent(ImmutableEventDatagram msg) {
            // Non-opaque datagrams are dropped silently, and data that cannot be read is logged
            // rather than passed on.
            if (msg instanceof OpaqueDatagram) {
                try {
                    SLMessage slMessage = (SLMessage)((OpaqueDatagram)msg).getData();
                    listener.onMessage(slMessage);
                } catch (SDOException ex) {
                    Trace.logException(this, ex, true);
                }
            }
        }
    }
    /**
     * Opens a session with Activator on the management node and stores it,
     * to be able to invoke Activator requests through it.
     *
     * @return prompt of the Activator session.
     */
    PromptSLResponse setActivatorSession() throws Exception {
        FabricNodeReference mnode = mfSession.nodeContext.accessor.node;
        // An Activator session can be raised only through a management node context; any other
        // role fails with 7002 before a request is sent.
        if (mnode.getRole() != FabricNodeRole.MANAGEMENT_NODE) {
            throw new SLSessionException(7002,
                    "Node [" + mnode.getName() + "] is not Management Node.");
        }
        // Raise internal routed session and store it...
        activatorSession = mfSession.nodeContext.accessor.raiseOpenRequestForActivator().getSession();
        if (activatorSession == null) {
            throw new FabricException("Session with Activator is not established. Probably Activator is stopped.");
        }
        // Only the default of 0 is changed to -1, and the flag records that this session made the
        // change so that restoreUnreliableSession can reverse it.
        if (owningConnection.getReconnectAttempts() == 0) {
            owningConnection.setReconnectAttempts(-1);
            restoreReconnectAttempts = true; // mark connection for restoring its reconnect attempts
        }// else - non default value set by user should not be overridden!
        // return right prompt
        return ActivatorSLSessionImpl.getPrompt(mfSession.getOwnerName(), mfSession.nodeContext.nodeName);
    }
    /**
     * Closes Activator session and unsets it.
     */
    void unsetActivatorSession() throws Exception {
        try {
            mfSession.nodeContext.accessor.raiseCloseRequestForActivator(
                    InternalUtils.extractSystemName(
                            ModeratorUtils.extractConsumerName(activatorSession.getName())));
            restoreUnreliableSession();
        } finally {
            // Cleared even when the close request throws, so callers never see a stale Activator
            // session.
            activatorSession = null;   // in any exception case no Activator session more...
        }
    }
    /**
     * Allows to determine whether a session has had
     * Activator registration...
     */
    boolean hasActivatorSession() {
        return (activatorSession != null);
    }
    private void restoreUnreliableSession() {
        try {
            // restore reconnect attempts changed in setActivatorSession().
            if (restoreReconnectAttempts) {
                // The value is put back only when it is still -1, so a value the user set in the
                // meantime is kept.
                if (owningConnection.getReconnectAttempts() == -1) {
                    owningConnection.setReconnectAttempts(0);
                }
            }
        } catch (Exception ex) {
            // ignore possible exceptions...
        }
    }
    @Override
    public ImmutableEventDatagram raiseSystemRequest(ImmutableEventDatagram request,
            long timeout) throws Exception {
        return owningConnection.raiseSystemRequest(activatorSession, request, timeout);
    }
    @Override
    public SLResponse[] invokeSessionCommand(String command, long timeout) throws SLSessionException {
        // The MF session command runs even when an Activator session exists, but its result is
        // then replaced by the Activator request response.
        SLResponse[] result = ((mfSession != null) ?
                mfSession.invokeCommand(command, timeout) : null);
        return (((activatorSession != null) ?
                new SLResponse[] { invokeRequest(command, timeout) } : result));
    }
}
