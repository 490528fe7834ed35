package com.alvitra.sef.dispatcher;
import com.alvitra.ds.DataspaceException;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.utils.Banner;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.stats.RuntimeStats;
import com.alvitra.runtime.stats.StatsMonitor;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.group.FabricGroupManagerException;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.PacketHandler;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.completion.DSLCompletion;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

class RuntimeExchange extends AbstractExchange
                             implements FabricExchange,
                                        RuntimeExchangeEventPublisher,
                                        OutOfMemoryErrorHandler
{

    transient RuntimeContext context;
    transient Map<Long, DiagnosticExchangeConnection> diagnosticConnections;
    transient Map<Address, ExchangeConnection> unboundConnections;
    transient SysplexSynchronizer sysplexSynchronizer;
    transient RuntimeFabricGroupManager groupManager;

    // Group operations dispatched through the sysplex synchronizer
    private static final Method CREATE_GROUP_METHOD;
    private static final Method DROP_GROUP_METHOD;
    private static final Method ADD_GROUP_MEMBER_METHOD;
    private static final Method REMOVE_GROUP_MEMBER_METHOD;

    //------------------------------------------------------------------------
    // USER EVENT LISTENERS
    //------------------------------------------------------------------------

    abstract class UserInternalEventListenerWithAck<TEventData, TConnection extends AbstractExchangeConnection>
        extends ConcurrentInternalEventListenerWithAck<TEventData, TConnection>
    {

        @Override
        void processEvent(FabricAddress sourceAddress, InternalEvent<TEventData> event,
                          TConnection connection)
        {
            try
            {
                // Events are handed to the system thread pool so the caller's thread is not held
                // while the event is processed.
                systemThreadPool.addTask(() -> {
                    super.processEvent(sourceAddress, event, connection);
                });
            }
            catch (RejectedExecutionException e)
            {
                // Thread pool is saturated: process in the calling thread
                super.processEvent(sourceAddress, event, connection);
            }
        }

        @Override
        int getAckEventId()
        {
            // Acknowledgements for user events always use event id 51.
            return 51;
        }

    }

    //------------------------------------------------------------------------
    // GROUP CREATION
    //------------------------------------------------------------------------

    AbstractFabricGroup createGroup(String name, String description, FabricAddress clientAddress)
        throws FabricGroupManagerException
    {
        // Group creation goes through the sysplex synchronizer instead of calling doCreateGroup
        // directly.
        try
        {
            return (AbstractFabricGroup)sysplexSynchronizer.invoke(CREATE_GROUP_METHOD, name, description,
                clientAddress);
        }
        catch (Exception e)
        {
            // A FabricGroupManagerException is rethrown unchanged; any other exception is wrapped
            // under code 6011.
            if (e instanceof FabricGroupManagerException)
                throw (FabricGroupManagerException)e;

            throw new FabricGroupManagerException(6011, "Unexpected exception.", e);
        }
    }

    /**
     * The target of CREATE_GROUP_METHOD: creates the group locally, then notifies other nodes and
     * every client except the requesting one.
     */
    private AbstractFabricGroup doCreateGroup(String name, String description, FabricAddress clientAddress)
        throws FabricGroupManagerException
    {
        AbstractFabricGroup result = groupManager.doCreateGroup(name, description);
        notifyOnCreateGroup(result, clientAddress, true);

        return result;
    }

    private class CreateGroupEventListener extends InternalEventListenerWithAck<RuntimeFabricGroup, ExchangeConnection>
    {

        /**
         * Handles a group created on another node: it is added locally and announced to clients
         * only, since notifyNodes is false and the event must not be sent back to the nodes.
         */
        @Override
        void onEvent(FabricAddress source, RuntimeFabricGroup group,
                     ExchangeConnection connection) throws Exception
        {
            groupManager.createGroup(group);
            notifyOnCreateGroup(group, null, false);
        }

    }

    private class ClientCreateGroupRequestListener extends InternalRequestListener<FabricGroup, ExchangeConnection>
    {

        @Override
        InternalEvent onRequest(FabricAddress source, FabricGroup group,
                                ExchangeConnection connection) throws Exception
        {
            return createInternalEvent(
                createGroup(group.getName(), group.getDescription(), connection.address).uid);
        }

    }

    private void notifyOnCreateGroup(FabricGroup group, FabricAddress excludedClientAddress, boolean notifyNodes)
    {
        notifyOnUpdate(44, group, excludedClientAddress, notifyNodes, ModeratorAdvisoryType.GROUP_CREATED,
            group.getName(), null);
    }

    //------------------------------------------------------------------------
    // GROUP REMOVAL
    //------------------------------------------------------------------------

    void dropGroup(String groupName, FabricAddress clientAddress) throws FabricGroupManagerException
    {
        try
        {
            sysplexSynchronizer.invoke(DROP_GROUP_METHOD, groupName, clientAddress);
        }
        catch (Exception e)
        {
            if (e instanceof FabricGroupManagerException)
                throw (FabricGroupManagerException)e;

            throw new FabricGroupManagerException(6011, "Unexpected exception.", e);
        }
    }

    /**
     * Notification is sent only when the group manager actually removed a group; dropping an
     * unknown name does nothing further.
     */
    private void doDropGroup(String groupName, FabricAddress clientAddress) throws FabricGroupManagerException
    {
        if (groupManager.doDropGroup(groupName) != null)
            notifyOnDropGroup(groupName, clientAddress, true);
    }

    private class DropGroupEventListener extends InternalEventListenerWithAck<String, ExchangeConnection>
    {

        /**
         * Mirrors a drop made on another node without forwarding it back to the nodes.
         */
        @Override
        void onEvent(FabricAddress source, String groupName,
                     ExchangeConnection connection) throws Exception
        {
            groupManager.removeGroup(groupName);
            notifyOnDropGroup(groupName, null, false);
        }

    }

    private class ClientDropGroupRequestListener extends InternalRequestListener<String, ExchangeConnection>
    {

        @Override
        InternalEvent onRequest(FabricAddress source, String groupName,
                                ExchangeConnection connection) throws Exception
        {
            dropGroup(groupName, connection.address);

            return EmptyEvent.defaultInstance;
        }

    }

    private void notifyOnDropGroup(String groupName, FabricAddress excludedClientAddress, boolean notifyNodes)
    {
        notifyOnUpdate(45, groupName, excludedClientAddress, notifyNodes, ModeratorAdvisoryType.GROUP_DROPPED,
            groupName, null);
    }

    /**
     * The local group manager is brought up to date before the group list is broadcast to clients,
     * so clients receive the same state the node now holds.
     */
    private void synchronizeFabricGroups(List<FabricGroup> nodeGroups)
    {
        groupManager.synchronizeGroups(nodeGroups);
        broadcastWithAckToClients(48, nodeGroups, null);
    }

    //------------------------------------------------------------------------
    // GROUP MEMBERS
    //------------------------------------------------------------------------

    @Override
    AbstractFabricGroup addGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
        throws FabricGroupManagerException
    {
        try
        {
            return (AbstractFabricGroup)sysplexSynchronizer.invoke(ADD_GROUP_MEMBER_METHOD, groupName, component,
                notifyNodes);
        }
        catch (Exception e)
        {
            if (e instanceof FabricGroupManagerException)
                throw (FabricGroupManagerException)e;

            throw new FabricGroupManagerException(6011, "Unexpected exception.", e);
        }
    }

    @Override
    AbstractFabricGroup doAddGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
        throws FabricGroupManagerException
    {
        return super.doAddGroupMember(groupName, component, notifyNodes);
    }

    private class AddGroupMemberEventListener extends InternalEventListenerWithAck<GroupMemberData, ExchangeConnection>
    {

        @Override
        void onEvent(FabricAddress source, GroupMemberData data,
                     ExchangeConnection connection) throws Exception
        {
            // If the member component is not known on this node, the event is ignored.
            ComponentReferenceImpl component = (ComponentReferenceImpl)moderator.lookupComponent(data.memberAddress);

            if (component != null)
                doAddGroupMember(data.groupName, component, false);
        }

    }

    private class ClientAddGroupMemberRequestListener extends InternalRequestListener<GroupMemberData, ExchangeConnection>
    {

        @Override
        InternalEvent onRequest(FabricAddress source, GroupMemberData data,
                                ExchangeConnection connection) throws Exception
        {
            ComponentReferenceImpl component = (ComponentReferenceImpl)moderator.lookupComponent(data.memberAddress);

            // A member that is not known to the moderator is silently skipped, and the client
            // still gets an empty reply.
            if (component != null)
                addGroupMember(data.groupName, component, true);

            return EmptyEvent.defaultInstance;
        }

    }

    @Override
    void removeGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
        throws FabricGroupManagerException
    {
        try
        {
            sysplexSynchronizer.invoke(REMOVE_GROUP_MEMBER_METHOD, groupName, component, notifyNodes);
        }
        catch (Exception e)
        {
            if (e instanceof FabricGroupManagerException)
                throw (FabricGroupManagerException)e;

            throw new FabricGroupManagerException(6011, "Unexpected exception.", e);
        }
    }

    @Override
    void doRemoveGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
        throws FabricGroupManagerException
    {
        super.doRemoveGroupMember(groupName, component, notifyNodes);
    }

    private class RemoveGroupMemberEventListener extends InternalEventListenerWithAck<GroupMemberData, ExchangeConnection>
    {

        @Override
        void onEvent(FabricAddress source, GroupMemberData data,
                     ExchangeConnection connection) throws Exception
        {
            ComponentReferenceImpl component = (ComponentReferenceImpl)moderator.lookupComponent(data.memberAddress);

            if (component != null)
                doRemoveGroupMember(data.groupName, component, false);
        }

    }

    private class ClientRemoveGroupMemberRequestListener extends InternalRequestListener<GroupMemberData, ExchangeConnection>
    {

        @Override
        InternalEvent onRequest(FabricAddress source, GroupMemberData data,
                                ExchangeConnection connection) throws Exception
        {
            ComponentReferenceImpl component = (ComponentReferenceImpl)moderator.lookupComponent(data.memberAddress);

            if (component != null)
                removeGroupMember(data.groupName, component, true);

            return EmptyEvent.defaultInstance;
        }

    }

    /**
     * A remote client that caused the change is excluded from the notification, since it already
     * knows about it; for other component models no client is excluded.
     */
    @Override
    void notifyOnChangeGroupMember(int eventId, String groupName, ComponentReferenceImpl component,
                                   boolean notifyNodes, ModeratorAdvisoryType advisoryType)
    {
        notifyOnUpdate(eventId, new GroupMemberData(groupName, component.address),
            component.getModel() == ComponentModel.REMOTE_CLIENT ? component.address : null, notifyNodes,
            advisoryType, groupName, component.getName());
    }

    //------------------------------------------------------------------------
    // DIAGNOSTIC CONNECTION STATE HANDLING
    //------------------------------------------------------------------------

    private class DiagnosticConnectionStateHandler extends ExchangeConnectionStateHandler
    {

        /**
         * Each handler has its own allocator, so ids are unique only among connections created
         * through this handler.
         */
        final LongNumberAllocatorSimple ID_ALLOCATOR = new LongNumberAllocatorSimple();

        @Override
        ExchangeConnection createExchangeConnection(Connection networkConnection)
        {
            return new DiagnosticExchangeConnection(networkConnection, ID_ALLOCATOR.getNumber());
        }

        /**
         * Closing a diagnostic connection unregisters it from diagnosticConnections.
         */
        @Override
        void doOnClose(ExchangeConnection connection, boolean isNormal)
        {
            ((DiagnosticExchangeConnection)connection).disconnect();
        }

    }

    //------------------------------------------------------------------------
    // DIAGNOSTIC MF SESSIONS
    //------------------------------------------------------------------------

    private static class DiagnosticMFSession extends AbstractMFSession
    {
        private boolean fromSlangTool = false;

        DiagnosticMFSession(String name, String componentName, User user,
                            String slSessionName, String runtimeName, boolean fromSlangTool)
        {
            super(name, componentName, user, false, slSessionName,
                  runtimeName);

            this.fromSlangTool = fromSlangTool;
        }

        @Override
        public boolean isDiagnostic()
        {
            return true;
        }

        @Override
        public boolean isFromSlangTool()
        {
            return this.fromSlangTool;
        }

    }

    //------------------------------------------------------------------------
    // DIAGNOSTIC CONNECTION
    //------------------------------------------------------------------------

    private class DiagnosticExchangeConnection extends ExchangeConnection
    {

        long id;
        User user;
        DiagnosticMFSession mfSession;

        DiagnosticExchangeConnection(Connection networkConnection, long id)
        {
            super(networkConnection);

            this.id = id;
        }

        @Override
        PacketHandler createPacketHandler()
        {
            return new DiagnosticPacketHandler();
        }

        private class DiagnosticPacketHandler extends ExchangeConnection.AbstractPacketHandler
        {

            @Override
            public ByteBuffer onRequest(long requestId, byte[] packet, long timeout) throws FabricException
            {
                try
                {
                    ByteBuffer buffer = ByteBuffer.wrap(packet);

                    // The first byte of the packet selects the operation; the rest of the buffer,
                    // positioned after that byte, holds the serialized internal event.
                    switch (buffer.get())
                    {

                        // A connect request must come before other requests on this connection,
                        // since it is what creates the session that invokeRequest passes to the
                        // lexicon processor.
                        case 1:
                            return packReply(requestId,
                                connect((AbstractSpecialSLSession.ConnectRequestData)unpackInternalEvent(buffer).data));

                        case 10:
                            return packReply(requestId, EmptyEvent.defaultInstance);

                        // Every code other than 1 and 10 is treated as a SLANG request carried in
                        // the event data.
                        default:
                            return packReply(requestId,
                                invokeRequest(unpackInternalEvent(buffer).data, timeout));

                    }
                }
                catch (Throwable t)
                {
                    // Wrapper exceptions are not logged here, only turned into the reply; every
                    // other failure is logged unless it is error 6084, which is logged at info
                    // level without a stack trace.
                    if (! (t instanceof ExchangeException) ||
                        ! ((ExchangeException)t).isWrapper())
                    {

                        if (t instanceof SecurityManagerException &&
                            ((SecurityManagerException)t).getErrorCode() == 6084)
                        {
                            logInfo(t.toString());
                        }
                        else
                            logException(t, true);

                    }

                    // Any failure, including errors thrown while unpacking the packet, is sent
                    // back to the caller as a reply rather than propagated, so the request always
                    // gets an answer.
                    return packReply(requestId,
                        new FabricEventSourceException(6043,
                            "Network request processing failed.", t));
                }
            }

            @Override
            public void onPublication(byte[] packet)
            {

            }

            @Override
            public byte[] onPublicationRequest(byte[] packet) throws FabricException
            {
                return null;
            }

        }

        private InternalEvent connect(AbstractSpecialSLSession.ConnectRequestData data) throws SecurityManagerException
        {
            // With security disabled no authentication happens and user stays null, so the session
            // is created without a user.
            if (context.isSecurityEnabled())
            {
                if (data.userName == null)
                    throw new SecurityManagerException(6004,
                        "Null user name specified.");

                user = doAuthenticate(data.userName, data.digest, networkConnection);
            }

            // The connection is moved from the unbound set to the diagnostic set under its
            // allocated id, which is the key disconnect later removes.
            unboundConnections.remove(getNetworkAddress());
            diagnosticConnections.put(id, this);

            mfSession = new DiagnosticMFSession(
                DiagnosticSLSessionImpl.getMFSessionName(id), data.componentName, user,
                data.slSessionName, getNodeName(), data.fromSlangTool);

            logInfo("Diagnostic session '" + mfSession.getName() +
                "' [" + networkConnection + "] established.");

            return createInternalEvent(
                new AbstractSpecialSLSession.ConnectReplyData(
                    user, context.domain, getNodeName(), Banner.getBanner()));
        }

        private InternalEvent disconnect()
        {
            // Only a connection that was registered by connect is logged as closed; closing one
            // that never connected removes nothing and logs nothing.
            if (diagnosticConnections.remove(id) != null)
            {
                logInfo("Diagnostic session '" + DiagnosticSLSessionImpl.getMFSessionName(id) +
                    "' [" + networkConnection + "] closed.");
            }

            return EmptyEvent.defaultInstance;
        }

        private ImmutableEventDatagram invokeRequest(Object request, long timeout) throws FabricRequestException
        {
            SLResponse response = null;

            try
            {
                // A request of any other type leaves response null, and a null response is what
                // gets returned.
                if (request instanceof SLTextWrapper)
                {
                    response = context.getLexiconProcessor().invoke(
                        ((SLTextWrapper)request).getText(), mfSession, timeout);
                }
                else if (request instanceof SLStatementWrapper)
                {
                    response = context.getLexiconProcessor().invoke(
                        ((SLStatementWrapper)request).getStatement(), mfSession, timeout);
                }
                else if (request instanceof SLCompleteRequest)
                {
                    DSLCompletion completion = context.getLexiconProcessor().completeDsl(
                        ((SLCompleteRequest)request).getCommand(), mfSession);

                    response = new SLResponse();
                    response.setObject(completion);
                }
            }
            catch (Exception e)
            {
                // These three exception types are routine request errors and are returned without
                // being logged; anything else is logged before being returned.
                if (! (e instanceof UnsupportedRequestException) &&
                    ! (e instanceof ParsingException) &&
                    ! (e instanceof DataspaceException))
                {
                    logException(e, true);
                    logError("Processing SLANG operation failed.");
                }

                // The exception is returned as the reply value rather than thrown, so the caller
                // receives it as the result of the request.
                return new FabricRequestException(e);
            }

            return createInternalEvent(response);
        }

    }

    //------------------------------------------------------------------------
    // DIAGNOSTIC CONNECTION CLEANUP
    //------------------------------------------------------------------------

    void closeDiagnosticSessions()
    {
        // Every connection is closed before the map is cleared, so no session is left registered.
        for (AbstractExchangeConnection c : diagnosticConnections.values())
            c.close(true);

        diagnosticConnections.clear();
    }

    //------------------------------------------------------------------------
    // RUNTIME STATS MONITOR OPERATION
    //------------------------------------------------------------------------

    List<RuntimeStats> getRuntimeStats(OperationData data)
    {
        List<RuntimeStats> result = new ArrayList<>();

        // Asks every node for its stats; replies that are not RuntimeStats, such as failures, are
        // dropped, and a null reply map yields an empty list.
        Map<FabricAddress, Object> replies = broadcastWithAckToNodesUser(142, data);

        if (replies != null)
        {
            result.addAll(
                replies.values().stream()
                    .filter(o -> o instanceof RuntimeStats)
                    .map(o -> (RuntimeStats)o)
                    .collect(Collectors.toList()));
        }

        return result;
    }

    private class StatsMonitorOperationEventListener extends UserInternalEventListenerWithAck<OperationData, ExchangeConnection>
    {

        @Override
        Object onEventWithAck(FabricAddress source, OperationData operation,
                              ExchangeConnection connection) throws Exception
        {
            return invokeStatsMonitorOperation(operation, connection);
        }

    }

    /**
     * The StatsMonitor method is looked up by name and parameter types from the operation data and
     * run reflectively on the context's stats monitor.
     */
    private Object invokeStatsMonitorOperation(OperationData operation, ExchangeConnection connection) throws ExchangeException
    {
        try
        {
            Method method =
                StatsMonitor.class.getDeclaredMethod(
                    operation.methodName, getParameterTypes(operation));

            return method.invoke(context.statsMonitor, operation.parameters);
        }
        catch (InvocationTargetException e)
        {
            throw new ExchangeException("Processing of internal event [" +
                INTERNAL_EVENT_NAMES.get(142) + "] failed.", e.getCause());
        }
        catch (Exception e)
        {
            throw new ExchangeException("Processing of internal event [" +
                INTERNAL_EVENT_NAMES.get(142) + "] failed.", e);
        }
    }

    //------------------------------------------------------------------------
    // SLANG OPERATIONS
    //------------------------------------------------------------------------

    private static class SlangData extends CloneableDataObject
    {

        SLStatement statement;
        MFSession session;
        long timeout;

        SlangData(SLStatement statement, MFSession session, long timeout)
        {
            this.statement = statement;
            this.session = session;
            this.timeout = timeout;
        }

    }

    private class SlangOperationRequestListener extends InternalRequestListener<SlangData, ExchangeConnection>
    {

        @Override
        InternalEvent onRequest(FabricAddress source, SlangData data,
                                ExchangeConnection connection) throws Exception
        {
            return createInternalEvent(invokeSlangRequest(data));
        }

        @Override
        void logReceived(FabricAddress source, SlangData operation)
        {
            // Some operations are not logged at all; suppressLog decides which ones.
            if (! RuntimeExchange.suppressLog(operation))
            {
                logDebug("SLANG operation '" + operation.statement.getName() +
                    "' (by user " + operation.session.getOwnerName() +
                    ") received from " + getNodeRecipient(source));
            }
        }

        /**
         * Replies are not logged, to avoid a second log line for every SLANG operation.
         */
        @Override
        void logReplied(SlangData operation)
        {

        }

    }

    private static class InternalMFSession extends AbstractMFSession
    {

        InternalMFSession(User user, String runtimeName)
        {
            super("Internal", "RuntimeContext", user, false, null, runtimeName);
        }

    }

    private static class InstantMFSession extends AbstractMFSession
    {

        InstantMFSession(User user, String runtimeName)
        {
            super("Instant", "RuntimeContext", user, true, null, runtimeName);
        }

        /**
         * Copies the component name, the routed flag and the SL session name from the given
         * session, but takes the user and runtime name from the arguments.
         */
        InstantMFSession(MFSession session, User user, String runtimeName)
        {
            super("Instant", session.getComponentName(), user,
                  session.isRouted(), session.getSLSessionName(), runtimeName);
        }

        @Override
        public boolean isInstant()
        {
            return true;
        }

    }

    private static class DiagnosticInstantMFSession extends InstantMFSession
    {

        DiagnosticInstantMFSession(User user, String runtimeName)
        {
            super(user, runtimeName);
        }

        @Override
        public boolean isDiagnostic()
        {
            return true;
        }

    }

    SLResponse invokeSlangRequest(String nodeName, SLStatement statement,
                                  MFSession session, long timeout) throws Exception
    {
        return doSlangRequest(nodeName, statement, session, timeout);
    }

    /**
     * Sends the statement to the named node as internal request 143, using the same timeout for
     * the remote execution and for waiting on the reply.
     */
    private SLResponse doSlangRequest(String nodeName, SLStatement statement,
                                      MFSession session, long timeout) throws Exception
    {
        return (SLResponse)raiseInternalRequest(nodeName,
            143, new SlangData(statement, session, timeout), timeout);
    }

}
