package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ClientContext;
import com.alvitra.cli.ClientContextException;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.coherence.CoherenceAgentAdvisory;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.group.FabricGroupManagerException;
import com.alvitra.sef.moderator.EndpointReference;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.DefaultConnectionStateHandler;
import com.alvitra.sef.network.tlp.PacketHandler;
import com.alvitra.sef.security.SecurityManagerException;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Represents the Exchange on the Client side.
 */
class ClientExchange extends AbstractExchange implements ClientExchangeEventPublisher {

    transient AbstractClientContext context;

    /** Connection. */
    transient ExchangeConnection exchangeConnection;
    /** Fabric connection. */
    transient RemoteFabricConnection fabricConnection;
    /** Diagnostic Session. */
    transient DiagnosticSLSessionImpl diagnosticSession;

    transient NetworkEventDispatcher networkDispatcher;    
    transient ClientFabricGroupManager groupManager;
    transient HeartbeatMonitor heartbeatMonitor;

    transient boolean anonymous;
    transient boolean forSlangTool = false;
    transient boolean forcedClosingInProgress = false;
    transient boolean shutdownIsNeeded = false;

    /** Size of the diagnostic packet header: request type byte and request length. */
    private static final int DIAGNOSTIC_PACKET_HEADER_SIZE = 5;

    ClientExchange() {
        this.context = ClientContext.getInstance();
    }
    
    /**
     * Client constructor.
     * @param fabricConnection fabric connection
     */
    ClientExchange(RemoteFabricConnection fabricConnection) {
        this();
        this.fabricConnection = fabricConnection;
    }

    /**
     * Constructor.
     * @param diagnosticSession diagnostic Space Link session
     */
    ClientExchange(DiagnosticSLSessionImpl diagnosticSession) {
        this();
        this.diagnosticSession = diagnosticSession;
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean init() throws Exception {
        super.init();
        networkDispatcher = new NetworkEventDispatcher();
        setAccessorMonitor(false);
        // Returns false, and the accessor monitor is configured off here; it is started in
        // doStart.
        return false;
    }

    /**
     * Adds internal listeners.
     *
     * @see #addInternalEventListener(int, InternalEventListener)
     * @see #addInternalRequestListener(int, InternalRequestListener)
     */
    @Override
    void addInternalListeners() {
        addInternalEventListener(5, new NodeDisconnectEventListener());
        addInternalEventListener(1, new DetachFromSysplexEventListener());
        addInternalEventListener(6, new AddNodeEventListener());
        addInternalEventListener(7, new RemoveNodeEventListener());
        addInternalEventListener(8, new AddEndpointEventListener());
        addInternalEventListener(9, new RemoveEndpointEventListener());
        addInternalEventListener(10, new AddComponentEventListener());
        addInternalEventListener(11, new ChangeComponentEventListener());
        addInternalEventListener(12, new ChangeConsumerEventListener());
        addInternalEventListener(13, new ChangeEventCacheEventListener());
        addInternalEventListener(18, new AddDataConstraintEventListener());
        addInternalEventListener(19, new RemoveDataConstraintEventListener());
        addInternalEventListener(20, new ChangeDataConstraintEventListener());
        addInternalEventListener(24, new AddReplicationEntityEventListener());
        addInternalEventListener(25, new RemoveReplicationEntityEventListener());
        addInternalEventListener(26, new ChangeReplicationEntityEventListener());
        addInternalEventListener(35, new ClientStartAcceptorEventListener());
        addInternalEventListener(36, new ClientStopAcceptorEventListener());
        addInternalEventListener(29, new UpdateNodeAddressEventListener());

        addInternalEventListener(43, new CoherenceAgentAdvisoryEventListener());
        addInternalEventListener(44, new CreateGroupEventListener());
        addInternalEventListener(45, new DropGroupEventListener());
        addInternalEventListener(48, new UpdateGroupsEventListener());
        addInternalEventListener(46, new AddGroupMemberEventListener());
        addInternalEventListener(47, new RemoveGroupMemberEventListener());

        addInternalEventListener(54, new ModeratorOperationEventListener());
        addInternalRequestListener(54, new ModeratorOperationRequestListener());

        addInternalRequestListener(55, new ClientKillRequestListener());
        addInternalRequestListener(56, new CloseAccessorsRequestListener());
    }

    /**
     * Abstract client internal event listener.
     *
     * @param <TEventData> the type of event data
     */
    abstract class ClientInternalEventListenerWithAck<TEventData, TConnection extends AbstractExchangeConnection>
                                    extends ConcurrentInternalEventListenerWithAck<TEventData, TConnection> {
        /**
         * Returns the ID of the acknowledgement event.
         * @return event id
         */
        @Override
        int getAckEventId() {
            // All client listeners acknowledge with event 50.
            return 50;
        }
    }

    /**
     * Returns whether the Exchange is runtime or design-time.
     *
     * @return result of check
     */
    @Override
    protected boolean isRuntime() {
        return false;
    }

    /**
     * Raises instant internal request.
     * @param address address
     * @param eventId event id
     * @param data event data
     * @return event data
     * @throws Exception error
     */
    Object raiseInstantInternalRequest(LinkAddress address, int eventId, Object data) throws Exception {
        return raiseInstantInternalRequest(address, connectionTimeout, eventId, data);
    }
    
    /**
     * Raises instant internal request.
     * @param address address
     * @param connectionTimeout connection timeout
     * @param eventId event id
     * @param data event data
     * @return event data
     * @throws Exception error
     */
    Object raiseInstantInternalRequest(
            LinkAddress address, long connectionTimeout, int eventId, Object data) throws Exception {
        // The timeout is given in seconds here and converted to milliseconds, unlike connect,
        // which passes its timeout through unchanged.
        exchangeConnection = (ExchangeConnection) establishConnection(address, connectionTimeout * 1000L);
        // The connection is closed after the request whether it succeeds or fails with a
        // FabricException; other exceptions leave it open.
        try {
            Object result = raiseInternalRequest(eventId, data);
            exchangeConnection.close(true);
            return result;
        } catch (FabricException exception) {
            exchangeConnection.close(true);
            throw exception;
        }
    }

    /**
     * Connects to the Node.
     *
     * @param address address of the Node
     * @param timeout connection timeout
     * @return data returned by request on connection
     * @throws Exception error
     */
    ClientConnectReplyData connect(
            LinkAddress address, long timeout, boolean anonymous, boolean forSlangTool, boolean reconnect)
                                throws Exception {
        this.anonymous = anonymous;
        this.forSlangTool = forSlangTool;
        exchangeConnection = (ExchangeConnection) establishConnection(address, timeout);
        // Any failure during the handshake closes the new connection before rethrowing, so a
        // half-initialised session is never kept.
        try {
            ClientConnectReplyData replyData = raiseClientConnectRequest(anonymous, forSlangTool);
            context.domain = replyData.domain;
            context.fabricUid = replyData.fabricUid;

            // The connection must be bound to the address the node assigned before any request
            // that depends on the component identity.
            exchangeConnection.bind(replyData.component.getFabricAddress());
            fabricConnection.component.getContextId().acquire(replyData.component.getFabricAddress());
            ((AbstractClientComponent) fabricConnection.component).name = ((AbstractClientComponent) replyData.component)
                                                                                    .name;
            fabricConnection.component.timestamp = replyData.component.timestamp;

            if (!anonymous) {
                // Groups are synchronised before nodes are resolved, because adding network
                // consumers looks up their groups.
                groupManager = new ClientFabricGroupManager(this);
                groupManager.synchronizeGroups(replyData.fabricGroups);

                // The first node in the reply is taken as the node this client is connected to;
                // the rest are remote nodes added below.
                node = replyData.fabricNodes.remove(0);
                node.init();

                // Re-add data is present only when a reconnecting component had a reference; its
                // consumers are restored on the node before the node is resolved.
                if (replyData.reAddData != null) {
                    reAddComponent(fabricConnection.component, replyData.reAddData);
                    reAddConsumers(replyData.reAddData);
                }
                node.resolve(this);
                addConsumers(node);

                replyData.fabricNodes.forEach(this::addFabricNode);

                // The dispatcher is reused across reconnects and only created on the first
                // connect.
                if (dispatcher == null) {
                    dispatcher = new ExchangeEventDispatcher(this);
                }
                dispatcher.start();

                synchronizeDataConstraints(replyData.domainConstraints, replyData.rangeConstraints);

                // The confirmation is sent only after local state is built, so the node can start
                // sending events that this state must handle.
                raiseClientConnectConfirm(reconnect);
                onSysplexUpdate(
                    reconnect ? ModeratorAdvisoryType.CLIENT_RECONNECTED : ModeratorAdvisoryType.CLIENT_CONNECTED,
                        fabricConnection.component.getFullName());
                logInfo("Connection to node " + getNodePrintName() + " established.");
            } else {
                raiseClientConnectConfirm(reconnect);
                logInfo("Anonymous connection established.");
            }
            initHeartbeatMonitor(false);
            return replyData;
        } catch (Exception exception) {
            exchangeConnection.close(true);
            throw exception;
        }
    }

    /**
     * Adds previously added consumers to the reference of the component.
     * @param data component data
     */
    private void reAddConsumers(ReAddComponentData data) {
        reAddConsumers(data.directConsumers);
        reAddConsumers(data.asyncConsumers);
        reAddConsumers(data.requestConsumers);
        reAddConsumers(data.receivers);
    }

    /**
     * Adds previously added consumers collection.
     * @param consumers consumers collection
     * @param <T> consumer type
     */
    private <T extends EndpointReferenceImpl> void reAddConsumers(Map<String, T> consumers) {
        if (consumers != null) {
            for (T consumer : consumers.values()) {
                node.addEndpoint(consumer);
            }
        }
    }

    /**
     * Adds previously added component.
     * @param component component
     * @param data component data
     */
    void reAddComponent(AbstractFabricComponent component, ReAddComponentData data) {
        component.reference.update(this, data.reference.getName(), component.getFabricAddress());
        component.reference.updateConsumers(data, true);

        node.addComponent(component.reference);
        logInfo("Component '" + component.reference.getName() + "' added.");
    }

    /**
     * Restore consumers for reconnected accessors.
     */
    void restoreConsumers() {
        dispatcher.restoreConsumers();
    }

    /**
     * Changes Data Constraints to actual in the Sysplex.
     *
     * @param domainConstraints Domain Data Constraints received on connect
     * @param rangeConstraints Range Data Constraints received on connect
     */
    private void synchronizeDataConstraints(
            Map<String, DomainConstraintReferenceImpl> domainConstraints,
                    Map<String, RangeConstraintReferenceImpl> rangeConstraints) {
        logDebug("Data Constraints synchronization...");

        globalDataConstraintStore.synchronizeInSysplex(domainConstraints, rangeConstraints);
        globalDomainConstraints = domainConstraints;
        globalRangeConstraints = rangeConstraints;

        logInfo("Data Constraints synchronized.");
    }

    /**
     * Raises Client Connect Request.
     *
     * @param anonymous check whether connection is anonymous
     * @param forSlangTool check whether connection is from SLang tool
     * @throws SecurityManagerException null user name specified
     * @throws Exception error
     */
    private ClientConnectReplyData raiseClientConnectRequest(boolean anonymous, boolean forSlangTool) throws Exception {
        ClientConnectRequestData data;
        if (anonymous) {
            data = new ClientConnectRequestData(
                    VersionData.fromRuntimeVersion(), context.domain, context.fabricUid,
                                                    fabricConnection.component, forSlangTool);
        } else {
            String userName = null;
            String credentials = null;
            // A security token takes priority over user name and password; without either the
            // connection is refused.
            if (fabricConnection.securityToken != null) {
                credentials = fabricConnection.securityToken;
            } else {
                if (fabricConnection.userName != null) {
                    userName = fabricConnection.userName;
                    credentials = exchangeConnection.createDigest(userName, fabricConnection.password);
                } else {
                    throw new SecurityManagerException(6004, "Null user name specified.");
                }
            }

            data = new ClientConnectRequestData(
                    VersionData.fromRuntimeVersion(), context.domain, context.fabricUid, fabricConnection.component,
                        createReAddData(fabricConnection.component.reference), forSlangTool, userName, credentials);
        }
        // Connecting uses the long request timeout.
        return raiseLongInternalRequest(2, data);
    }

    /**
     * Creates data object for re-adding the component.
     * @param reference reference of that component to re-add would be required
     * @return data object
     */
    private static ReAddComponentData createReAddData(ComponentReferenceImpl reference) {
        return reference != null
                ? new ReAddComponentData(
                        reference, reference.getDirectConsumers(), reference.getAsyncConsumers(),
                        reference.getRequestConsumers(), reference.getReceivers())
                : null;
    }

    /**
     * Raises confirmation on connection to Node.
     *
     * @throws Exception error
     */
    private void raiseClientConnectConfirm(boolean reconnect) throws Exception {
        raiseInternalRequest(4, reconnect);
    }

    /**
     * Binds the component to the Client.
     *
     * @param isReconnecting check whether the component is reconnecting
     * @throws ClientContextException error
     */
    protected void bind(boolean isReconnecting) throws ClientContextException {
        logDebug("Component '" + fabricConnection.component.getFullName() + "' binding...");
        moderator = new ModeratorImpl(this);
        // On reconnect the component is already registered, so only the moderator and the context
        // binding are renewed.
        if (!isReconnecting) {
            addComponent(fabricConnection.component, false);
        }
        context.bind(fabricConnection.component);
        logInfo("Component '" + fabricConnection.component.getFullName() + "' bound.");
    }

    /**
     * Actions to run, when Exchange starts.
     */
    @Override
    void doStart() {
        logDebug("Client Exchange starting...");
        startAccessorMonitor();
        logInfo("Client Exchange started.");
    }

    /**
     * Actions to run, when Exchange stops.
     */
    @Override
    void doStop() {
        logDebug("Client Exchange stopping...");
        destroyAccessorMonitor();
        destroyHeartbeatMonitor();
        super.doStop();
        logInfo("Client Exchange stopped.");
    }

    /**
     * Disconnect the Client from the Node.
     *
     * @param anonymous check whether connection is anonymous
     * @throws FabricException error
     */
    void disconnect(boolean anonymous) throws FabricException {
        if (!anonymous) {
            logDebug("Disconnecting from node " + getNodePrintName() + "...");
        }
        // Disconnect request failures are only logged, so local teardown always proceeds.
        raiseClientDisconnectRequest(fabricConnection.component);
        onSysplexUpdate(ModeratorAdvisoryType.CLIENT_DISCONNECTED, fabricConnection.component.getFullName());

        exchangeConnection.close(true);
        if (!anonymous) {
            dispatcher.stop();
            logInfo("Connection to node " + getNodePrintName() + " closed.");
        } else {
            logInfo("Anonymous connection closed.");
        }
    }

    /**
     * Raises client disconnect request.
     * @param component component
     */
    void raiseClientDisconnectRequest(AbstractClientComponent component) {
        try {
            raiseInternalRequest(3, null);
        } catch (Exception exception) {
            logInternalRequestError(exception, 3);
        }
    }

    /**
     * Unbinds the component from the client.
     */
    protected void unbind() {
        logDebug("Component '" + fabricConnection.component.getFullName() + "' unbinding...");
        context.unbind(fabricConnection.component);
        removeComponent(fabricConnection.component.getFabricAddress());
        moderator = null;
        logInfo("Component '" + fabricConnection.component.getFullName() + "' unbound.");
    }

    /**
     * Node Disconnect internal event listener.
     */
    private class NodeDisconnectEventListener extends ClientInternalEventListenerWithAck<Void, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, Void data, ExchangeConnection connection) {
            // Marking the connection disconnected stops the close handler from announcing a
            // second, forced disconnect.
            connection.isDisconnected = true;
            forcedClosingInProgress = true;
            if (node != null) {
                onSysplexUpdate(ModeratorAdvisoryType.NODE_DISCONNECTED, node.getName());
            }
        }
    }
    
    /**
     * Detach From Sysplex internal event listener.
     */
    private class DetachFromSysplexEventListener
            extends ClientInternalEventListenerWithAck<DetachFromSysplexData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, DetachFromSysplexData data, ExchangeConnection connection)
                                                                                            throws Exception {
            // A shutting-down node puts the client into forced-closing mode, so later requests and
            // events to it are suppressed.
            if (data.isShuttingDown) {
                forcedClosingInProgress = true;
            }

            for (FabricNode fabricNode : getFabricNodes()) {
                removeFabricNodeInstance(fabricNode);
                removeConsumers(fabricNode);
                
                // Every known node is removed and announced before the node list, network
                // dispatcher and groups are cleared.
                onSysplexUpdate(getNodeDisconnectAdvisoryType(data.isNormal, data.joinInterrupted), fabricNode.getName());
            }
            clearFabricNodes();
            networkDispatcher.clear();
            groupManager.clear();
            onSysplexUpdate(
                    data.isNormal
                    ? ModeratorAdvisoryType.DETACHED_FROM_SYSPLEX
                    : ModeratorAdvisoryType.DETACHED_FROM_SYSPLEX_FORCIBLY, null);
        }
    }

    /**
     * Add Node internal event listener.
     */
    private class AddNodeEventListener extends ClientInternalEventListenerWithAck<NodeChangeEventData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, NodeChangeEventData data, ExchangeConnection connection) throws FabricException {
            if (!containsFabricNode(data.fabricNode.getFabricAddress())) {
                addFabricNode(data.fabricNode);
                
                onSysplexUpdate(data.advisoryType, data.fabricNode.getName());
            }
        }
    }

    /**
     * Adds the specified Node and its Components to the local dispatcher info.
     * @param fabricNode fabric node
     */
    private void addFabricNode(FabricNode fabricNode) {
        fabricNode.resolve(this);
        addFabricNodeInstance(fabricNode);
        addConsumers(fabricNode);
    }

    /**
     * Adds all consumers of the specified Node to the local dispatcher info.
     * @param fabricNode fabric node
     */
    private void addConsumers(FabricNode fabricNode) {
        for (DirectConsumerReferenceImpl consumer : fabricNode.doGetDirectConsumers()) {
            addNetworkConsumer(consumer, fabricNode.isLocal());
        }

        for (AsyncConsumerReferenceImpl consumer : fabricNode.doGetAsyncConsumers()) {
            addNetworkConsumer(consumer, fabricNode.isLocal());
        }

        for (ReceiverReferenceImpl receiver : fabricNode.doGetReceivers()) {
            addNetworkConsumer(receiver, fabricNode.isLocal());
        }

        for (EventCacheReferenceImpl cache : fabricNode.doGetEventCaches()) {
            addNetworkConsumer(cache, fabricNode.isLocal());
        }
    }

    /**
     * Adds the specified network consumer to the appropriate network dispatcher (main or group's one).
     * @param consumer consumer to add
     * @param isOwnNode is consumer located on the local Node
     */
    private void addNetworkConsumer(NetworkExchangeConsumer consumer, boolean isOwnNode) {
        // Consumers on remote nodes with OBSERVABLE scope are never added to the network
        // dispatcher; grouped consumers go to their group's dispatcher when the group is known,
        // otherwise to the main one.
        if (isOwnNode || consumer.getEventScope() != EventScope.OBSERVABLE) {
            NetworkEventDispatcher dispatcher = networkDispatcher;
            if (consumer.getGroupName() != null) {
                ClientFabricGroup group = (ClientFabricGroup) groupManager.lookupGroup(consumer.getGroupName());
                if (group != null) {
                    dispatcher = group.getNetworkDispatcher();
                }
            }
            dispatcher.addConsumer(consumer);
        }
    }

    /**
     * Remove Node internal event listener.
     */
    private class RemoveNodeEventListener extends ClientInternalEventListenerWithAck<NodeChangeEventData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, NodeChangeEventData data, ExchangeConnection connection)
                          throws FabricException {
            removeFabricNodeInstance(data.fabricNode);
            removeConsumers(data.fabricNode);

            onSysplexUpdate(data.advisoryType, data.fabricNode.getName());
        }
    }

    /**
     * Removes all consumers of the specified Node from the local dispatcher info.
     * @param fabricNode fabric node
     */
    void removeConsumers(FabricNode fabricNode) {
        fabricNode.doGetDirectConsumers().forEach(this::removeNetworkConsumer);
        fabricNode.doGetAsyncConsumers().forEach(this::removeNetworkConsumer);
        fabricNode.doGetReceivers().forEach(this::removeNetworkConsumer);
        fabricNode.doGetEventCaches().forEach(this::removeNetworkConsumer);
    }

    /**
     * Removes the specified network consumer from the appropriate network dispatcher (main or group's one).
     * @param consumer consumer to remove
     */
    private void removeNetworkConsumer(NetworkExchangeConsumer consumer) {
        // Unlike adding, removal applies no scope check, so a consumer never added is still passed
        // to removeConsumer.
        NetworkEventDispatcher dispatcher = networkDispatcher;
        if (consumer.getGroupName() != null) {
            ClientFabricGroup group = (ClientFabricGroup) groupManager.lookupGroup(consumer.getGroupName());
            if (group != null) {
                dispatcher = group.getNetworkDispatcher();
            }
        }
        dispatcher.removeConsumer(consumer);
    }

    /**
     * Update Node Address internal event listener.
     */
    private class UpdateNodeAddressEventListener
            extends ClientInternalEventListenerWithAck<Pair<Byte, Short>, ExchangeConnection> {
        /**
         * On event.
         * @param sourceAddress address of the source
         * @param data event data
         * @param connection connection
         */
        @Override
        void onEvent(FabricAddress sourceAddress, Pair<Byte, Short> data, ExchangeConnection connection)
                        throws FabricException {
            node.updateAddress(data.first, data.second);
        }
    }

    @Override
    public void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope)
            throws FabricException, FabricEventSourceException, FabricEventException {
        networkDispatcher.raiseEvent(event, eventScope);
    }

    /**
     * Deliver in accord with the Event Flow Map.
     *
     * @param event event data
     * @param componentAddress fabric address of the component
     * @param eventScope event scope
     * @throws FabricException error during processing of the event
     * @throws FabricEventSourceException error during processing of the event
     * @throws FabricEventException error during processing of the event
     */
    @Override
    void deliverEvent(EventDatagram event, FabricAddress componentAddress, EventScope eventScope)
                            throws FabricException, FabricEventSourceException, FabricEventException {
        networkDispatcher.raiseEvent(event, eventScope);
    }

    /**
     * Raises a request.
     *
     * @param consumer consumer of the request
     * @param request request data
     * @param timeout request timeout
     * @return reply data
     * @throws FabricException error during processing of the event
     * @throws TimeoutException throws when a result of the asynchronous computation
     *         is not yet available within the waiting time
     */
    @Override
    ImmutableEventDatagram raiseRequest(RequestConsumerReferenceImpl consumer, ImmutableEventDatagram request, long timeout)
            throws FabricException, TimeoutException {
        return exchangeConnection.raiseRequest(consumer.getAddress(), request, timeout);
    }

    /**
     * Change the specified component.
     *
     * @param reference component to change
     * @param type advisory type of the change
     * @param parameter parameter of the change
     */
    @Override
    void changeComponent(ComponentReferenceImpl reference, ModeratorAdvisoryType type, Object parameter) {
        doChangeComponent(reference, type, parameter, true);
    }

    /**
     * Calls when a component is changed.
     * @param data data of component to change
     * @param reference reference of the component
     * @param notifyNode whether Node should be notified on change of the component
     */
    @Override
    void notifyOnChangeComponent(ChangeComponentData data, ComponentReferenceImpl reference, boolean notifyNode) {
        try {
            if (notifyNode) {
                exchangeConnection.raiseInternalRequest(16, data);
            }
        } catch (Exception exception) {
            logInternalRequestError(exception, 16);
        }

        onSysplexUpdate(
                data.type, reference.getName(),
                        data.type == ModeratorAdvisoryType.COMPONENT_CHANGED ? null : (String) data.parameter);
    }

    /**
     * Listener of event of component change, comes from the other Node.
     */
    private class ChangeComponentEventListener
            extends ClientInternalEventListenerWithAck<ChangeComponentData, ExchangeConnection> {
        /**
         * Called on reception of internal event of change of Component.
         * @param sourceAddress address of special Node
         * @param data event data
         * @param connection connection
         */
        @Override
        void onEvent(FabricAddress sourceAddress, ChangeComponentData data, ExchangeConnection connection)
                                                                                        throws Exception {
            FabricNode fabricNode = doGetFabricNode(data.address);
            if (fabricNode != null) {
                doChangeComponent(fabricNode.getComponent(data.address), data.type, data.parameter, false);
            }
        }
    }

    /**
     * Adds a new Event Consumer to the Sysplex.
     *
     * @param consumer consumer to set
     * @param componentAddress address of the component, to which the consumer belongs
     * @param eventScope scope of the event, which accepts by the consumer
     * @param noLocal omit local events
     * @param isSystem is the specified consumer is a system one
     * @param groupLink information about group link
     * @throws Exception error
     */
    @Override
    void addDirectConsumer(
            FabricEventDirectConsumerImpl consumer, FabricAddress componentAddress, EventScope eventScope,
                boolean noLocal, boolean isSystem, FabricGroupLinkImpl groupLink) throws Exception {
        addConsumer(
            new DirectConsumerReferenceImpl(
                consumer, componentAddress, eventScope, null, noLocal, groupLink), consumer.underlyingConsumer,
                    isSystem, groupLink);
    }
    
    /**
     * Adds a new Event Consumer to the Sysplex.
     *
     * @param consumer consumer to set
     * @param componentAddress address of the component, to which the consumer belongs
     * @param eventScope scope of the event, which accepts by the consumer
     * @param noLocal omit local events
     * @param isSystem is the specified consumer is a system one
     * @param groupLink information about group link
     * @throws Exception error
     */
    @Override
    void addAsyncConsumer(
            FabricEventAsyncConsumerImpl consumer, FabricAddress componentAddress, EventScope eventScope,
                boolean noLocal, boolean isSystem, FabricGroupLinkImpl groupLink) throws Exception {
        addConsumer(
                new AsyncConsumerReferenceImpl(
                    consumer, componentAddress, eventScope, null, noLocal, groupLink), consumer.underlyingConsumer,
                        isSystem, groupLink);
    }
    
    /**
     * Adds a new Event Consumer to the Sysplex.
     *
     * @param consumer consumer to set
     * @param componentAddress address of the component, to which the consumer belongs
     * @param eventScope scope of the event, which accepts by the consumer
     * @param forAccessor whether to consume requests for accessor
     * @throws Exception error
     */
    @Override
    void addRequestConsumer(FabricEventRequestConsumerImpl consumer, FabricAddress componentAddress,
                                EventScope eventScope, boolean forAccessor) throws Exception {
        addConsumer(new ClientRequestConsumer(consumer, componentAddress, eventScope, null), consumer.underlyingConsumer,
                false, null);
    }
    
    /**
     * Adds a new Event Consumer to the Sysplex.
     *
     * @param consumer consumer to set
     * @param componentAddress address of the component, to which the consumer belongs
     * @param eventScope scope of the event, which accepts by the consumer
     * @param noLocal omit local events
     * @param isSystem is the specified consumer is a system one
     * @param groupLink information about group link
     * @throws Exception error
     */
    @Override
    void addReceiver(FabricEventReceiverImpl consumer, FabricAddress componentAddress, EventScope eventScope,
                        boolean noLocal, boolean isSystem, FabricGroupLinkImpl groupLink) throws Exception {
        addConsumer(
            new ReceiverReferenceImpl(
                consumer, componentAddress, eventScope, null, noLocal, groupLink), consumer.underlyingConsumer,
                    isSystem, groupLink);
    }
    
    /**
     * Adds a new Event Consumer to the Sysplex.
     *
     * @param consumer consumer to set
     * @param componentAddress address of the component, to which the consumer belongs
     * @param eventScope scope of the event, which accepts by the consumer
     * @throws Exception error
     */
    @Override
    void addReplyConsumer(ExtendedEventDispatcher.ReplyConsumer consumer, FabricAddress componentAddress
            , EventScope eventScope) throws Exception {
        addConsumer(new DirectConsumerReferenceImpl(
                consumer.getUnderlyingConsumer(), componentAddress, eventScope, null, false), consumer, false, null);
    }

    /**
     * Adds a new Event Consumer to the Sysplex.
     *
     * @param reference event consumer reference
     * @param consumer consumer to set
     * @param isSystem is the specified consumer is a system one
     * @param groupLink information about group link
     * @throws Exception error
     */
    private void addConsumer(
            EndpointReferenceImpl reference, NamedObject consumer, boolean isSystem, FabricGroupLinkImpl groupLink)
                                                                                        throws Exception {
        // The node assigns the endpoint address; if that request fails nothing is registered
        // locally.
        reference.address = raiseAddEndpointRequest(reference);

        reference.bind(this);
        node.addEndpoint(reference);
        (groupLink != null ? (ClientFabricGroup) groupLink.group : this)
                .addToDispatcher(reference, consumer, isSystem);
        onSysplexUpdate(reference, UpdateType.ADD);
    }

    @Override
    public void addToDispatcher(EndpointReferenceImpl reference, NamedObject consumer, boolean isSystem)
                                                                        throws Exception {
        if (consumer instanceof ExtendedEventDispatcher.ReplyConsumer) {
            dispatcher.addReplyConsumer((ExtendedEventDispatcher.ReplyConsumer) consumer);
        } else if (consumer instanceof ExchangeEventRequestConsumerImpl) {
            dispatcher.addConsumer(consumer, isSystem);
        } else {
            // Non-system consumers receive the events already cached on the node matching their
            // filter and scope when they are added.
            dispatcher.addConsumer(
                consumer, isSystem ? null : requestCachedEvents(((ExchangeConsumer) reference).getCompositeFilter(),
                    reference.eventScope));
        }

        // Consumers flagged noLocal are kept out of the network dispatcher so they do not receive
        // events published from this client.
        if (reference instanceof NetworkExchangeConsumer && !((NetworkExchangeConsumer) reference).noLocal()) {
            networkDispatcher.addConsumer((NetworkExchangeConsumer) reference);
        }
    }

    /**
     * Removes the specified Direct Consumer.
     * @param consumer consumer to remove
     * @param groupLink information about group link
     */
    @Override
    void removeDirectConsumer(FabricEventDirectConsumerImpl consumer, FabricGroupLinkImpl groupLink) {
        removeConsumer(consumer.reference, consumer.underlyingConsumer, groupLink);
    }
    
    /**
     * Removes the specified Asynchronous Consumer.
     * @param consumer consumer to remove
     * @param groupLink information about group link
     */
    @Override
    void removeAsyncConsumer(FabricEventAsyncConsumerImpl consumer, FabricGroupLinkImpl groupLink) {
        removeConsumer(consumer.reference, consumer.underlyingConsumer, groupLink);
    }
    
    /**
     * Removes the specified Event Request Consumer.
     * @param consumer consumer to remove
     */
    @Override
    void removeRequestConsumer(FabricEventRequestConsumerImpl consumer) {
        removeConsumer(consumer.reference, consumer.underlyingConsumer, null);
    }
    
    /**
     * Removes the specified Receiver.
     * @param receiver receiver to remove
     * @param groupLink information about group link
     */
    @Override
    void removeReceiver(FabricEventReceiverImpl receiver, FabricGroupLinkImpl groupLink) {
        removeConsumer(receiver.reference, receiver.underlyingConsumer, groupLink);
    }
    
    /**
     * Removes the specified Event Reply Consumer.
     * @param replyConsumer consumer to remove
     * @throws Exception error
     */
    @Override
    void removeReplyConsumer(ExtendedEventDispatcher.ReplyConsumer replyConsumer) throws Exception {
        removeConsumer(replyConsumer.getUnderlyingConsumer().reference, replyConsumer, null);
    }

    /**
     * Removes the specified Event Consumer.
     * @param reference event consumer reference
     * @param consumer consumer to remove
     * @param groupLink information about group link
     */
    private void removeConsumer(
            EndpointReferenceImpl reference, NamedObject consumer, FabricGroupLinkImpl groupLink) {
        // Without a reference the consumer was never registered with the node, so it is dropped
        // only from the local dispatcher.
        if (reference == null) {
            dispatcher.dropConsumer(consumer);
        } else {
            // Local and node cleanup happen only if the endpoint was actually removed, so
            // duplicate removals do nothing.
            if (node.removeEndpoint(reference) != null) {
                (groupLink != null ? (ClientFabricGroup) groupLink.group : this)
                        .removeFromDispatcher(reference, consumer);
                raiseRemoveEndpointRequest(reference);
                onSysplexUpdate(reference, UpdateType.REMOVE);
            }
        }
    }

    /**
     * Removes the specified Event Consumer from the local dispatcher info.
     * @param reference event consumer reference
     * @param consumer consumer to remove
     */
    @Override
    public void removeFromDispatcher(EndpointReferenceImpl reference, NamedObject consumer) {
        if (consumer instanceof ExtendedEventDispatcher.ReplyConsumer) {
            dispatcher.removeReplyConsumer((ExtendedEventDispatcher.ReplyConsumer) consumer);
        } else {
            dispatcher.dropConsumer(consumer);
        }

        if (reference instanceof NetworkExchangeConsumer && !((NetworkExchangeConsumer) reference).noLocal()) {
            networkDispatcher.removeConsumer((NetworkExchangeConsumer) reference);
        }
    }

    /**
     * Adds a new Event Cache to the Sysplex.
     *
     * @param eventFilter event filter
     * @param maxSize maximum size of the cache
     * @param thresholdAction action to run on threshold of the cache
     * @param componentAddress address of the component, to which the cache belongs
     * @throws Exception error
     */
    @Override
    void addEventCache(Filter eventFilter, int maxSize, CacheThresholdAction thresholdAction,
            FabricAddress componentAddress) throws Exception {
        // A second cache with the same filter is rejected before any request is sent to the node.
        checkEventCacheUniqueness(eventFilter);

        EventCacheReferenceImpl reference =
                new EventCacheReferenceImpl(componentAddress, null, eventFilter, maxSize, thresholdAction);
        reference.address = raiseAddEndpointRequest(reference);

        reference.bind(this);
        node.addEventCache(reference);
        networkDispatcher.addConsumer(reference);

        onSysplexUpdate(reference, UpdateType.ADD);
    }

    /**
     * Removes the specified Event Cache from the Sysplex.
     *
     * @param eventFilter event filter
     */
    @Override
    void removeEventCache(String eventFilter) {
        EventCacheReferenceImpl reference = removeEventCacheReference(eventFilter);
        if (reference != null) {
            raiseRemoveEndpointRequest(reference);
            onSysplexUpdate(reference, UpdateType.REMOVE);
        }
    }

    /**
     * Raises request to get cached events.
     *
     * @param filter Event filter
     * @param scope Event scope
     * @return Collection of cached events accepted by event consumer
     * @throws Exception error
     */
    private List<ImmutableEventDatagram> requestCachedEvents(CompositeFilter filter, EventScope scope)
                                                    throws Exception {
        return exchangeConnection.raiseInternalRequest(
                28, new ClientGetCachedEventsRequestData(filter, scope));
    }

    /**
     * Raises request to add endpoint.
     *
     * @param endpoint endpoint reference of the endpoint
     * @return address of the added endpoint
     * @throws Exception error
     */
    private FabricAddress raiseAddEndpointRequest(EndpointReference endpoint) throws Exception {
        return (FabricAddress) exchangeConnection.raiseInternalRequest(14, endpoint);
    }

    /**
     * Raises request to remove endpoint.
     *
     * @param endpoint endpoint of the consumer
     */
    private void raiseRemoveEndpointRequest(EndpointReference endpoint) {
        try {
            exchangeConnection.raiseInternalRequest(15, endpoint);
        } catch (Exception exception) {
            logInternalRequestError(exception, 15);
        }
    }

    /**
     * Add Event Consumer internal event listener.
     */
    private class AddEndpointEventListener
            extends ClientInternalEventListenerWithAck<EndpointReferenceImpl, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, EndpointReferenceImpl reference, ExchangeConnection connection) {
            // Endpoints whose node is unknown are ignored.
            FabricNode fabricNode = doGetFabricNode(reference.componentAddress);
            if (fabricNode != null) {
                if (reference instanceof NetworkExchangeConsumer) {
                    addNetworkConsumer((NetworkExchangeConsumer) reference, fabricNode.isLocal());
                }

                reference.bind(ClientExchange.this);
                fabricNode.addEndpoint(reference);

                onSysplexUpdate(reference, UpdateType.ADD);
            }
        }
    }

    /**
     * Remove Event Consumer internal event listener.
     */
    private class RemoveEndpointEventListener
            extends ClientInternalEventListenerWithAck<EndpointReferenceImpl, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, EndpointReferenceImpl reference, ExchangeConnection connection) {
            FabricNode fabricNode = doGetFabricNode(reference.componentAddress);
            if (fabricNode != null) {
                if (reference instanceof NetworkExchangeConsumer) {
                    removeNetworkConsumer((NetworkExchangeConsumer) reference);
                }

                fabricNode.removeEndpoint(reference);

                onSysplexUpdate(reference, UpdateType.REMOVE);
            }
        }
    }

    /**
     * Add Component internal event listener.
     */
    private class AddComponentEventListener
                        extends ClientInternalEventListenerWithAck<ReAddComponentData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, ReAddComponentData data, ExchangeConnection connection)
                                                                                        throws Exception {
            FabricNode fabricNode = doGetFabricNode(data.reference.getAddress());
            if (fabricNode != null) {
                data.reference.bind(ClientExchange.this);
                fabricNode.addEndpoint(data.reference);
                
                doAddConsumers(data.reference, data.directConsumers, fabricNode);
                doAddConsumers(data.reference, data.asyncConsumers, fabricNode);
                doAddConsumers(data.reference, data.requestConsumers, fabricNode);
                doAddConsumers(data.reference, data.receivers, fabricNode);
                
                onSysplexUpdate(data.reference, UpdateType.ADD);
            }
        }

        /**
         * Adds the specified consumers to the specified Node.
         * @param component component to add to
         * @param consumers consumers to add
         * @param fabricNode fabric node to contain the consumer
         */
        private <T extends EndpointReferenceImpl> void doAddConsumers(
                ComponentReferenceImpl component, Map<String, T> consumers, FabricNode fabricNode) throws Exception {
            if (consumers != null) {
                for (T consumer : consumers.values()) {
                    if (consumer instanceof NetworkExchangeConsumer) {
                        addNetworkConsumer((NetworkExchangeConsumer) consumer, fabricNode.isLocal());
                    }
                    consumer.bind(ClientExchange.this);
                    fabricNode.addEndpoint(consumer);
                }
            }
        }
    }

    /**
     * Changes the specified Consumer.
     *
     * @param data consumer data
     * @return changed (old) consumer
     */
    @Override
    EndpointReferenceImpl changeConsumer(ChangeConsumerData data) {
        return doChangeConsumer(node, data, true);
    }

    /**
     * Calls when a consumer is changed.
     * @param data data of consumer to change
     * @param notifyNode whether Node should be notified on change of the component
     */
    @Override
    void notifyOnChangeConsumer(ChangeConsumerData data, boolean notifyNode) {
        try {
            if (notifyNode) {
                exchangeConnection.raiseInternalRequest(17, data);
            }
        } catch (Exception exception) {
            logInternalRequestError(exception, 17);
        }

        onSysplexUpdate(data.reference, UpdateType.CHANGE);
    }

    /**
     * Listener of event of consumer change, comes from the other Node.
     */
    private class ChangeConsumerEventListener
            extends ClientInternalEventListenerWithAck<ChangeConsumerData, ExchangeConnection> {
        /**
         * Called on reception of internal event of change of consumer.
         * @param sourceAddress address of special Node
         * @param data event data
         * @param connection connection data
         */
        @Override
        void onEvent(FabricAddress sourceAddress, ChangeConsumerData data, ExchangeConnection connection)
                                                                                        throws Exception {
            FabricNode fabricNode = doGetFabricNode(data.reference.componentAddress);
            if (fabricNode != null) {
                EndpointReferenceImpl reference = doChangeConsumer(fabricNode, data, false);
                // Only deep changes of network consumers are pushed to the network dispatcher.
                if (data.deepChange && reference instanceof NetworkExchangeConsumer) {
                    getNetworkDispatcher((NetworkExchangeConsumer) reference)
                        .changeConsumer((NetworkExchangeConsumer) reference);
                }
            }
        }
    }

    /**
     * Change Event Cache internal event listener.
     */
    private class ChangeEventCacheEventListener
            extends ClientInternalEventListenerWithAck<EventCacheReferenceImpl, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, EventCacheReferenceImpl reference, ExchangeConnection connection)
                                                                                        throws Exception {
            FabricNode fabricNode = doGetFabricNode(reference.getAddress());
            if (fabricNode != null) {
                fabricNode.changeEventCache(reference);
                onSysplexUpdate(reference, UpdateType.CHANGE);
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected ExchangeDataConstraintStore createDataConstraintStore() {
        return new ClientDataConstraintStore();
    }
    
    /**
     * Adds new Data Constraint to the Sysplex.
     *
     * @param creator creator of reference of data constraint
     * @return reference of added Data Constraint
     * @throws Exception error
     */
    @Override
    EntityReferenceImpl addDataConstraint(DataConstraintReferenceCreator creator) throws Exception {
        return addDataConstraint(creator, true);
    }

    /**
     * Add Data Constraint internal event listener.
     */
    private class AddDataConstraintEventListener
            extends ClientInternalEventListenerWithAck<EntityReferenceImpl, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, EntityReferenceImpl reference, ExchangeConnection connection)
                                                                                        throws Exception {
            addDataConstraint(createDataConstraintReferenceCreator(reference), false);
        }
    }

    /**
     * Adds new Data Constraint to the Sysplex.
     *
     * @param creator creator of reference of data constraint
     * @param notifyNode whether Node should be notified on add of data constraint
     * @return reference of added Data Constraint
     * @throws Exception error
     */
    private EntityReferenceImpl addDataConstraint(DataConstraintReferenceCreator creator, boolean notifyNode)
                                                                                    throws Exception {
        EntityReferenceImpl reference = creator.create();
        // If the node rejects the new constraint, the locally created one is dropped so both sides
        // stay consistent.
        try {
            if (notifyNode) {
                exchangeConnection.raiseInternalRequest(21, reference);
            }
        } catch (Exception exception) {
            creator.drop();
            throw exception;
        }

        addDataConstraintReference(reference);
        onSysplexUpdate(reference, UpdateType.ADD);
        return reference;
    }

    /**
     * Removes the specified Data Constraint from the Sysplex.
     *
     * @param name name of consumer
     * @param role role of consumer
     */
    @Override
    void removeDataConstraint(String name, ExchangeRole role) {
        EntityReferenceImpl reference = doRemoveDataConstraint(name, role);
        if (reference != null) {
            try {
                exchangeConnection.raiseInternalRequest(22, reference);
            } catch (Exception exception) {
                logInternalEventError(exception, 22);
            }
        }
    }

    /**
     * Remove Data Constraint internal event listener.
     */
    private class RemoveDataConstraintEventListener
                        extends ClientInternalEventListenerWithAck<EntityReference, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, EntityReference reference, ExchangeConnection connection) {
            doRemoveDataConstraint(reference.getName(), reference.getExchangeRole());
        }
    }

    /**
     * Removes the specified Data Constraint.
     *
     * @param name name of consumer
     * @param role role of consumer
     */
    private EntityReferenceImpl doRemoveDataConstraint(String name, ExchangeRole role) {
        EntityReferenceImpl reference = removeDataConstraintReference(name, role);
        if (reference != null) {
            removeDataConstraintFromStore(name, role);
            onSysplexUpdate(reference, UpdateType.REMOVE);
        }
        return reference;
    }

    /**
     * Change Data Constraint internal event listener.
     */
    private class ChangeDataConstraintEventListener
            extends ClientInternalEventListenerWithAck<AbstractFabricDataConstraint.Updater, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, AbstractFabricDataConstraint.Updater updater,
                ExchangeConnection connection) throws Exception {
            changeDataConstraint(updater, false);
        }
    }

    /**
     * Changes the specified Data Constraint.
     *
     * @param updater data constraint data
     * @param notifyNode whether Node should be notified on update of data constraint
     */
    @Override
    void changeDataConstraint(AbstractFabricDataConstraint.Updater updater, boolean notifyNode) throws Exception {
        boolean updated = updateDataConstraintInStore(updater);
        // Unchanged constraints are neither sent to the node nor announced.
        if (updated) {
            if (notifyNode) {
                exchangeConnection.raiseInternalRequest(23, updater);
            }

            onSysplexUpdate(updater.name, updater.exchangeRole, UpdateType.CHANGE);
        }
    }

    /**
     * Handler of Connection events.
     */
    private class ExchangeConnectionStateHandler extends DefaultConnectionStateHandler {
        /**
         * Reacts on closing of the connection.
         * @param connection connection to close
         * @param isNormal whether close is normal
         */
        @Override
        public void onClose(Connection connection, boolean isNormal) {
            // Latency calculation is cancelled on every close, normal or not, before the
            // forced-close handling.
            exchangeConnection.cancelLatencyCalculation();
            if (!isNormal) {
                forcedClosingInProgress = true;
                if (node != null) {
                    logInfo("Connection to node " + getNodePrintName() + " forcibly closed.");
                    // The forced-disconnect advisory is skipped for anonymous connections and when
                    // the node has already announced its disconnect.
                    if (!anonymous && !exchangeConnection.isDisconnected) {
                        onSysplexUpdate(ModeratorAdvisoryType.NODE_DISCONNECTED_FORCIBLY,
                            node.getName(), false);
                    }
                }
                fabricConnection.forcedClose(shutdownIsNeeded);
            }
            // Set only by a kill request on a SLang tool connection; it terminates the whole JVM
            // even after a normal close.
            if (shutdownIsNeeded) {
                System.err.println("Client is being forcibly shut down by the node...\n");
                System.exit(-1);
            }
        }
    }

    /**
     * Initializes the connection factory.
     */
    @Override
    void initConnectionFactory() {
        connectionFactory = new ExchangeConnectionFactory(workerPoolType, workerPoolSize);
        connectionFactory.addConnectionStateHandler((byte) 2, new ExchangeConnectionStateHandler());
        connectionFactory.addConnectionStateHandler((byte) 3, new DiagnosticConnectionStateHandler());
    }

    /**
     * Handle Client kill internal request listener.
     */
    private class ClientKillRequestListener extends InternalRequestListener<Void, ExchangeConnection> {
        /**
         * Handle internal event.
         *
         * @param sourceAddress address of special Node
         * @param data event data
         * @param connection connection data
         * @return result event data
         */
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, Void data, ExchangeConnection connection)
                                                                                                throws Exception {
            // Only SLang tool clients are terminated by a kill request; others just acknowledge
            // it.
            if (forSlangTool) {
                shutdownIsNeeded = true;
            }
            return EmptyEvent.defaultInstance;
        }
    }
    
    /**
     * Raises an internal request, sent to the Node.
     *
     * @param eventId identifier of the event
     * @param data event data
     * @param <TReplyData> type of reply data
     * @return data returned by request
     * @throws Exception error
     */
    <TReplyData> TReplyData raiseInternalRequest(int eventId, Object data) throws Exception {
        return raiseInternalRequest(FabricAddress.NULL, eventId, data);
    }
    
    /**
     * Raises an fast internal request, sent to the Node.
     *
     * @param eventId identifier of the event
     * @param data event data
     * @param <TReplyData> type of reply data
     * @return data returned by request
     * @throws Exception error
     */
    <TReplyData> TReplyData raiseFastInternalRequest(int eventId, Object data) throws Exception {
        return raiseFastInternalRequest(FabricAddress.NULL, eventId, data);
    }

    /**
     * Raises an long internal request, sent to the Node.
     *
     * @param eventId identifier of the event
     * @param data event data
     * @param <TReplyData> type of reply data
     * @return data returned by request
     * @throws Exception error
     */
    <TReplyData> TReplyData raiseLongInternalRequest(int eventId, Object data) throws Exception {
        return raiseLongInternalRequest(FabricAddress.NULL, eventId, data);
    }

    /**
     * Raises an internal event, sent to the Node.
     *
     * @param eventId identifier of the event
     * @param data event data
     * @throws Exception error
     */
    void raiseInternalEvent(int eventId, Object data) throws Exception {
        raiseInternalEvent(FabricAddress.NULL, eventId, data);
    }

    /**
     * Returns the local connection.
     *
     * @param nodeAddress address of the Node (not used on Client)
     * @return local connection
     */
    @Override
    protected AbstractExchangeConnection getConnection(FabricAddress nodeAddress) throws FabricException {
        return exchangeConnection;
    }
    
    /**
     * Establishes new connection.
     *
     * @param address address of the Node
     * @param timeout timeout timeout of the connect operation
     * @return connection
     * @throws FabricException error
     */
    @Override
    AbstractExchangeConnection establishConnection(LinkAddress address, long timeout) throws FabricException {
        return establishConnection(address, timeout, (byte) 2);
    }

    /**
     * Creates new connection.
     * @param networkConnection Connection object to attach to new connection
     * @return connection
     */
    @Override
    ExchangeConnection createConnection(Connection networkConnection) {
        return new ExchangeConnection(networkConnection);
    }

    /**
     * Represents the Client Connection.
     */
    class ExchangeConnection extends AbstractExchangeConnection {
        /**
         * Constructor.
         * @param connection Connection for data transferring
         */
        ExchangeConnection(Connection connection) {
            super(connection);
        }

        /**
         * Raises internal request to the specified Node.
         *
         * @param address address of the Node
         * @param request event object
         * @param <TReplyData> type of reply data
         * @return data returned by request
         * @throws Exception error
         */
        @Override
        <TReplyData> InternalEvent<TReplyData> raiseInternalRequest(
                FabricAddress address, InternalEvent request, long timeout) throws Exception {
            // Once a forced close has started, internal requests return null instead of being
            // sent, so callers must tolerate a null reply.
            return !forcedClosingInProgress ? super.raiseInternalRequest(address, request, timeout) : null;
        }

        /**
         * Raises internal event to the specified Node.
         *
         * @param address address of the Node
         * @param event event object
         * @throws FabricException error
         */
        @Override
        void raiseInternalEvent(FabricAddress address, InternalEvent event) throws FabricException {
            // Internal events are silently dropped while a forced close is in progress.
            if (!forcedClosingInProgress) {
                super.raiseInternalEvent(address, event);
            }
        }

        /**
         * Raises the heartbeat request.
         * @param packet raw data of the packet
         * @throws Exception error
         */
        void raiseHeartbeatRequest(byte[] packet) throws Exception {
            // An empty-event reply means the heartbeat succeeded; any other reply is turned into
            // an exception so the monitor counts it as a failure.
            if (!forcedClosingInProgress) {
                byte[] reply = raiseRoutedRequest(packet, fastReplyTimeout);
                if (!Arrays.equals(reply, EmptyEvent.binaryForm)) {
                    ImmutableEventDatagram event = unpackEvent(reply);
                    if (event instanceof FabricEventSourceException) {
                        Throwable cause = ((FabricEventSourceException) event).getCause();
                        if (cause instanceof FabricException) {
                            throw (FabricException) cause;
                        } else {
                            throw new ExchangeException("Unexpected exception.", cause);
                        }
                    } else {
                        throw new ExchangeException("Unexpected reply on heartbeat request.");
                    }
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        FabricAddress getSourceAddress() {
            // Before binding the source address is the null address.
            return address != null ? address : FabricAddress.NULL;
        }

        /** {@inheritDoc} */
        @Override
        PacketHandler createPacketHandler() {
            return new ClientPacketHandler();
        }

        /**
         * Specific handler of the packet, received on the Client connection.
         */
        class ClientPacketHandler implements PacketHandler {
            /**
             * Reacts on receiving of event from the Node.
             * @param packet packet with data of the event
             */
            @Override
            public void onPacket(byte[] packet) {
                try {
                    ByteBuffer buffer = ByteBuffer.wrap(packet);
                    FabricAddress address = unpackAddress(buffer);
                    // A null or node address marks an internal packet whose next byte is the
                    // subtype; other addresses carry a direct event for a local consumer, and
                    // non-local ones are dropped.
                    if (address.isNull() || address.equals(node.getFabricAddress())) {
                        byte type = buffer.get();
                        if (type == 7) {
                            onLatencyRequest();
                        } else if (type == 8) {
                            onLatencyReply();
                        } else {
                            onInternalEvent(unpackAddress(buffer), unpackInternalEvent(buffer), ExchangeConnection.this);
                        }
                    } else {
                        if (isLocal(address)) {
                            raiseDirectEventLocal(address, unpackEvent(buffer));
                        }
                    }
                } catch (Exception exception) {
                    onError(exception, "Packet processing failed.");
                }
            }
    
            /**
             * Reacts on receiving of request from the Node.
             * @param requestId Request identifier
             * @param packet packet with data of the event
             * @param timeout event timeout
             * @return packet with data of the reply
             * @throws FabricException error
             */
            @Override
            public ByteBuffer onRequest(long requestId, byte[] packet, long timeout) throws FabricException {
                try {
                    ByteBuffer buffer = ByteBuffer.wrap(packet);
                    FabricAddress consumerAddress = unpackAddress(buffer);
                    if (consumerAddress.isNull() || consumerAddress.equals(node.getFabricAddress())) {
                        // The subtype byte is skipped unread so the buffer sits at the source
                        // address; requests are always treated as internal events.
                        buffer.get();
                        return packReply(requestId, onInternalRequest(
                                unpackAddress(buffer), unpackInternalEvent(buffer), ExchangeConnection.this));
                    } else {
                        return packReply(requestId, raiseRequestLocal(consumerAddress, unpackEvent(buffer)));
                    }
                } catch (Throwable exception) {
                    logException(exception, true);
                    return packReply(
                        requestId,
                                new FabricEventSourceException(
                                    6043, "Processing of network request failed.",
                                        exception));
                }
            }

            /**
             * {@inheritDoc}
             * @param packet
             */
            @Override
            public void onPublication(byte[] packet) {
                try {
                    raiseEvent(packet);
                } catch (Exception exception) {
                    onError(exception, "Packet processing failed.");
                }
            }

            /**
             * {@inheritDoc}
             * @param packet
             * @return {@inheritDoc}
             * @throws FabricException
             */
            @Override
            public byte[] onPublicationRequest(byte[] packet) throws FabricException {
                try {
                    raiseEvent(packet);
                    return null;
                } catch (EventException exception) {
                    // Event exceptions are returned as their FabricEventException cause; a null
                    // return means success.
                    return pack((FabricEventException) exception.getCause());
                } catch (Throwable exception) {
                    // Wrapper exchange exceptions are not logged again; everything else is logged
                    // before being packed into the reply.
                    if (!(exception instanceof ExchangeException) || !((ExchangeException) exception).isWrapper()) {
                        logException(exception, true);
                    }
                    return pack(
                        new FabricEventSourceException(
                                6043, "Network request processing failed.", exception));
                }
            }
    
            /**
             * Raises event to consumers.
             * @param packet raw message representation
             */
            private void raiseEvent(byte[] packet) throws Exception {
                ByteBuffer packetBuffer = ByteBuffer.wrap(packet);

                // type 0 is dispatched locally, other types carry the group id
                byte eventType = packetBuffer.get();
                // Type 0 routes to the exchange's own dispatcher; any other type is followed by a
                // short group id that must be read before the event body, so the buffer position
                // matters here.
                ExchangeEventDispatcher localDispatcher = eventType == 0
                        ? dispatcher
                        : groupManager.getGroup(packetBuffer.getShort()).dispatcher;

                ImmutableEventDatagram event = unpackEvent(packetBuffer);
                FabricAddress sourceAddress = new FabricAddress(event.getEventSource());
                if (isLocal(sourceAddress)) {
                    localDispatcher.raiseEvent(event, sourceAddress, null);
                } else {
                    localDispatcher.raiseNetworkEvent(event, sourceAddress);
                }
            }
        }

        /**
         * Creates digest of the user name and password.
         * @param userName username
         * @param password password
         * @return digest
         * @throws Exception error
         */
        String createDigest(String userName, String password) throws Exception {
            return networkConnection.createDigest(userName, password);
        }
    }

    /**
     * Dispatcher of Network events.
     */
    class NetworkEventDispatcher extends NetworkConsumersStore {
        /**
         * Raises the specified event to consumers.
         * @param event event object
         * @param eventScope scope of the event
         * @throws FabricException error during processing of the event
         * @throws FabricEventSourceException error during processing of the event
         * @throws FabricEventException error during processing of the event
         */
        void raiseEvent(ImmutableEventDatagram event, EventScope eventScope)
                throws FabricException, FabricEventSourceException, FabricEventException {
            Collection<NetworkExchangeConsumer> consumers = getConsumersWithCheckCluster(event, eventScope);
            if (consumers != null) {
                Pair<Integer, byte[]> packetData = packEvent(event);
                // Publishing is asynchronous only when no direct consumer is among the targets;
                // any direct consumer makes it a publish request.
                if (isAsync(consumers)) {
                    ByteBuffer packet = exchangeConnection.networkConnection.createPacketForPublish(packetData.first);
                    pack(packet, packetData.second, eventScope);
                    exchangeConnection.networkConnection.publishDirect(packet);
                } else {
                    Pair<Long, ByteBuffer> packet =
                            exchangeConnection.networkConnection.createPacketForPublishRequest(packetData.first);
                    pack(packet.second, packetData.second, eventScope);
                    exchangeConnection.publishRequestDirect(packet);
                }
            }
        }

        /**
         * Packs the specified event into a byte array.
         * @param event event to pack
         * @return pair of packet size and array of bytes with data of the event
         */
        private Pair<Integer, byte[]> packEvent(ImmutableEventDatagram event) throws FabricException {
            byte[] eventBytes = serialize(event);
            return new Pair<>(getPacketSize(eventBytes), eventBytes);
        }

        /**
         * Checks, are consumers are asynchronous.
         * @param consumers consumers to check
         * @return checking result
         */
        private boolean isAsync(Collection<NetworkExchangeConsumer> consumers) {
            // An empty collection counts as asynchronous.
            return consumers.stream().noneMatch(consumer -> consumer instanceof DirectConsumerReferenceImpl);
        }

        /**
         * Packs data into a packet.
         * @param packet packet to store packed data
         * @param eventBytes event's data bytes
         * @param eventScope scope of the event
         */
        private void pack(ByteBuffer packet, byte[] eventBytes, EventScope eventScope) {
            putPacketHeader(packet);
            packet
                .putInt(eventBytes.length)
                .put(eventBytes)
                .putInt(eventScope.ordinal())
                .flip();
        }

        /**
         * Returns the packet size.
         * @param eventBytes event's data bytes
         * @return packet's size
         */
        int getPacketSize(byte[] eventBytes) {
            // header byte and event length, event bytes, event scope
            return 5 + eventBytes.length + 4;
        }

        /**
         * Puts the packet header.
         * @param packet packet to store packed data
         */
        void putPacketHeader(ByteBuffer packet) {
            packet.put((byte) 0);
        }
    }

    /**
     * Returns network dispatcher.
     * @return network dispatcher
     */
    @Override
    NetworkConsumersStore getNetworkDispatcher() {
        return networkDispatcher;
    }

    /**
     * On Client start acceptor listener.
     */
    private class ClientStartAcceptorEventListener
            extends ClientInternalEventListenerWithAck<ChangeAcceptorData, AbstractExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, ChangeAcceptorData data, AbstractExchangeConnection connection)
                                                                                            throws Exception {
            FabricNode fabricNode = doGetFabricNode(data.nodeAddress);
            if (fabricNode != null) {
                fabricNode.addAcceptor(data.linkAddress);
                onSysplexUpdate(ModeratorAdvisoryType.ACCESS_POINT_ADDED, fabricNode.getName(),
                        data.linkAddress.toString());
            }
        }
    }

    /**
     * On Client stop acceptor listener.
     */
    private class ClientStopAcceptorEventListener
            extends ClientInternalEventListenerWithAck<ChangeAcceptorData, AbstractExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, ChangeAcceptorData data, AbstractExchangeConnection connection)
                                                                                            throws Exception {
            FabricNode fabricNode = doGetFabricNode(data.nodeAddress);
            if (fabricNode != null) {
                fabricNode.removeAcceptor(data.linkAddress);
                onSysplexUpdate(ModeratorAdvisoryType.ACCESS_POINT_REMOVED, fabricNode.getName(),
                    data.linkAddress.toString());
            }
        }
    }

    /**
     * Add Replication Entity internal event listener.
     */
    private class AddReplicationEntityEventListener
                            extends ClientInternalEventListenerWithAck<ReplicationEntityReferenceImpl, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, ReplicationEntityReferenceImpl reference, ExchangeConnection connection)
                                                                                        throws Exception {
            FabricNode fabricNode = doGetFabricNode(reference.componentAddress);
            if (fabricNode != null) {
                fabricNode.addReplicationEntity(reference);
                onSysplexUpdate(reference, UpdateType.ADD);
            }
        }
    }

    /**
     * Remove Replication Entity internal event listener.
     */
    private class RemoveReplicationEntityEventListener
                            extends ClientInternalEventListenerWithAck<ReplicationEntityReferenceImpl, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, ReplicationEntityReferenceImpl reference, ExchangeConnection connection)
                                                                                        throws Exception {
            FabricNode fabricNode = doGetFabricNode(reference.componentAddress);
            if (fabricNode != null) {
                fabricNode.removeReplicationEntity(reference);
                onSysplexUpdate(reference, UpdateType.REMOVE);
            }
        }
    }

    /**
     * Change Replication Entity internal event listener.
     */
    private class ChangeReplicationEntityEventListener
                            extends ClientInternalEventListenerWithAck<ReplicationEntityReferenceImpl, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, ReplicationEntityReferenceImpl reference, ExchangeConnection connection)
                                                                                        throws Exception {
            FabricNode fabricNode = doGetFabricNode(reference.componentAddress);
            if (fabricNode != null) {
                fabricNode.changeReplicationEntity(reference);
                onSysplexUpdate(reference, UpdateType.CHANGE);
            }
        }
    }

    /**
     * Returns the local or remote Node with specified address.
     * @param address address of the Node
     * @return found Node
     */
    private FabricNode doGetFabricNode(FabricAddress address) {
        // Local addresses resolve to the connected node; others are looked up among remote nodes
        // and may be null.
        return isLocal(address) ? node : getFabricNode(address);
    }

    /**
     * Coherence Agent Advisory listener.
     */
    private class CoherenceAgentAdvisoryEventListener
                    extends ClientInternalEventListenerWithAck<CoherenceAgentAdvisory, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, CoherenceAgentAdvisory advisory, ExchangeConnection connection)
                                                                                        throws Exception {
            onCoherenceUpdate(advisory);
        }
    }

    /**
     * Returns the Group Manager.
     * @return Group Manager
     */
    @Override
    AbstractFabricGroupManager getGroupManager() {
        return groupManager;
    }

    /**
     * Create Group internal event listener.
     */
    private class CreateGroupEventListener
                        extends ClientInternalEventListenerWithAck<AbstractFabricGroup, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, AbstractFabricGroup group, ExchangeConnection connection) {
            groupManager.createGroup(group);
            onSysplexUpdate(ModeratorAdvisoryType.GROUP_CREATED, group.getName());
        }
    }

    /**
     * Drop Group internal event listener.
     */
    private class DropGroupEventListener
                        extends ClientInternalEventListenerWithAck<String, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, String groupName, ExchangeConnection connection) {
            groupManager.removeGroup(groupName);
            onSysplexUpdate(ModeratorAdvisoryType.GROUP_DROPPED, groupName);
        }
    }

    /**
     * Update Groups information internal event listener.
     */
    private class UpdateGroupsEventListener
                        extends ClientInternalEventListenerWithAck<List<FabricGroup>, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, List<FabricGroup> groups, ExchangeConnection connection) {
            groupManager.synchronizeGroups(groups);
        }
    }

    /**
     * Adds the specified component to the group and notifies the Node.
     */
    @Override
    AbstractFabricGroup addGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
            throws FabricGroupManagerException {
        AbstractFabricGroup result = doAddGroupMember(groupName, component, notifyNodes);
        try {
            exchangeConnection.raiseInternalRequest(
                    46, new GroupMemberData(groupName, component.address));
        } catch (Exception exception) {
            logInternalRequestError(exception, 46);
        }
        return result;
    }

    @Override
    void removeGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
            throws FabricGroupManagerException {
        doRemoveGroupMember(groupName, component, notifyNodes);
        try {
            exchangeConnection.raiseInternalRequest(
                    47, new GroupMemberData(groupName, component.address));
        } catch (Exception exception) {
            logInternalRequestError(exception, 47);
        }
    }

    private class AddGroupMemberEventListener
                        extends ClientInternalEventListenerWithAck<GroupMemberData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, GroupMemberData data, ExchangeConnection connection) throws Exception {
            // Members not known to the moderator are ignored.
            ComponentReferenceImpl component = (ComponentReferenceImpl) moderator.lookupComponent(data.memberAddress);
            if (component != null) {
                doAddGroupMember(data.groupName, component, false);
            }
        }
    }

    private class RemoveGroupMemberEventListener
    extends ClientInternalEventListenerWithAck<GroupMemberData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, GroupMemberData data, ExchangeConnection connection)
                throws Exception {
            ComponentReferenceImpl component = (ComponentReferenceImpl) moderator.lookupComponent(data.memberAddress);
            if (component != null) {
                doRemoveGroupMember(data.groupName, component, false);
            }
        }
    }

    /**
     * Calls when a group member is added or removed.
     * @param eventId event identifier
     * @param groupName name of group
     * @param component Component to add to or remove from the group
     * @param notifyNodes whether the Node should be notified
     * @param advisoryType advisory type
     */
    @Override
    void notifyOnChangeGroupMember(
            int eventId, String groupName, ComponentReferenceImpl component, boolean notifyNodes,
                    ModeratorAdvisoryType advisoryType) {
        onSysplexUpdate(advisoryType, groupName, component.getName());
    }

    /**
     * Handler of Diagnostic Connection events.
     */
    private class DiagnosticConnectionStateHandler extends DefaultConnectionStateHandler {
        /**
         * Reacts on closing of the connection.
         * @param connection connection to close
         * @param isNormal whether close is normal
         */
        @Override
        public void onClose(Connection connection, boolean isNormal) {
            if (!isNormal) {
                diagnosticSession.forcedClose();
            }
        }
    }

    /**
     * Connects to the Node on diagnostic port.
     *
     * @param address address of the Node
     * @param timeout timeout of the connect operation
     * @param componentName name of component
     * @param slSessionName name of Space Link session
     * @param userName username
     * @param password password
     * @param fromSlangTool check whether the connection is from SLang tool
     * @return data returned by request
     * @throws Exception error
     */
    AbstractSpecialSLSession.ConnectReplyData connect(
            LinkAddress address, long timeout, String componentName, String slSessionName,
                String userName, String password, boolean fromSlangTool) throws Exception {
        logDebug("Connecting to " + address + "...");

        exchangeConnection = (ExchangeConnection) establishConnection(address, timeout, (byte) 3);
        try {
            AbstractSpecialSLSession.ConnectReplyData reply =
                raiseDiagnosticRequest(
                    (byte) 1,
                        new AbstractSpecialSLSession.ConnectRequestData(
                                componentName, slSessionName, userName,
                                        exchangeConnection.createDigest(userName, password), fromSlangTool));

            initHeartbeatMonitor(true);
            return reply;
        } catch (Exception exception) {
            exchangeConnection.close(true);
            throw exception;
        }
    }

    /**
     * Raises diagnostic request.
     *
     * @param type type of the request
     * @param data request data
     * @param <TReplyData> type of reply data
     * @return reply data
     * @throws Exception error
     */
    <TReplyData> TReplyData raiseDiagnosticRequest(byte type, Object data) throws Exception {
        return raiseDiagnosticRequest(type, data, replyTimeout);
    }

    /**
     * Raises diagnostic request.
     *
     * @param type type of the request
     * @param data request data
     * @param timeout diagnostic request timeout
     * @param <TReplyData> type of reply data
     * @return reply data
     * @throws Exception error
     */
    <TReplyData> TReplyData raiseDiagnosticRequest(byte type, Object data, long timeout) throws Exception {
        // Diagnostic data is wrapped in an internal event with id 0, and the reply's data is
        // unwrapped and cast unchecked.
        return (TReplyData) ((InternalEvent) raiseDiagnosticRequest(type, new InternalEvent(0, data), timeout)).data;
    }

    /**
     * Raises diagnostic request.
     *
     * @param type type of the request
     * @param request request data
     * @return reply data
     * @throws Exception error
     */
    ImmutableEventDatagram raiseDiagnosticRequest(
            byte type, ImmutableEventDatagram request, long timeout) throws Exception {
        byte[] requestBytes = serialize(request);
        // The diagnostic header is one type byte plus a four-byte length, so a 100-byte serialized
        // request gives a 105-byte packet; the size must match the put calls below or the buffer
        // overflows.
        ByteBuffer packet = ByteBuffer.allocate(DIAGNOSTIC_PACKET_HEADER_SIZE + requestBytes.length);
        packet
            .put(type)
            .putInt(requestBytes.length)
            .put(requestBytes);
        
        ImmutableEventDatagram reply = exchangeConnection.raiseRequest(packet.array(), timeout);

        // Request exceptions rethrow their cause directly; source exceptions rethrow
        // FabricException and SecurityManagerException causes and wrap any other cause.
        if (reply instanceof FabricRequestException) {
            throw (Exception) ((FabricRequestException) reply).getCause();
        }
        if (reply instanceof FabricEventSourceException) {
            Throwable cause = ((FabricEventSourceException) reply).getCause();
            if (cause instanceof FabricException) {
                throw (FabricException) cause;
            } else if (cause instanceof SecurityManagerException) {
                throw (SecurityManagerException) cause;
            } else {
                throw new ExchangeException("Raising of diagnostic request [" + type + "] failed.", cause);
            }
        }
        return reply;
    }

    /**
     * Moderator operation internal event listener.
     */
    private class ModeratorOperationEventListener
                    extends ClientInternalEventListenerWithAck<ModeratorOperationData, ExchangeConnection> {
        @Override
        Object onEventWithAck(
                FabricAddress sourceAddress, ModeratorOperationData data, ExchangeConnection connection)
                        throws Exception {
            return invokeModeratorOperation(data);
        }
    }
    
    /**
     * Moderator operation internal request listener.
     */
    private class ModeratorOperationRequestListener
                    extends InternalRequestListener<ModeratorOperationData, ExchangeConnection> {
        @Override
        InternalEvent onRequest(
                FabricAddress sourceAddress, ModeratorOperationData data, ExchangeConnection connection)
                                throws Exception {
            return createInternalEvent(invokeModeratorOperation(data));
        }
    }

    /**
     * Invokes the specified operation of Moderator.
     * @param data operation data
     * @return result of operation
     * @throws ExchangeException error
     */
    private Object invokeModeratorOperation(OperationData data) throws ExchangeException {
        try {
            // The method is looked up by name and parameter types on ComponentReferenceImpl and
            // invoked on this client's component reference; any failure, including lookup, is
            // wrapped.
            Method method = ComponentReferenceImpl.class.getDeclaredMethod(data.methodName, data.parameterTypes);
            return method.invoke(fabricConnection.component.reference, data.parameters);
        } catch (Throwable exception) {
            throw new ExchangeException(
                "Processing of internal request [" + INTERNAL_EVENT_NAMES.get(54)
                    + "] failed.", exception);
        }
    }

    /**
     * Returns the merged Event Flow Map of Sysplex's components
     *
     * @param all flag passed to the Moderator operation
     * @return merged Event Flow Map of all components
     */
    @Override
    EventFlowMap getMergedEventFlowMap(boolean all) {
        try {
            return raiseInternalRequest(
                    54, new ModeratorOperationData(
                            true, "getEventFlowMap", new Class<?>[]{boolean.class}, all));
        } catch (Exception exception) {
            logInternalRequestError(exception, 54);
            // On failure an empty map for this domain and node is returned instead of an
            // exception.
            return new EventFlowMapImpl(getDomain(), getNodeName());
        }
    }

    /**
     * Initializes the heartbeat monitor.
     * @param forDiagnostic whether it is diagnostic connection
     */
    private void initHeartbeatMonitor(boolean forDiagnostic) {
        // Heartbeats are disabled whenever the alvitra.debug property is set.
        if (System.getProperty("alvitra.debug") == null) {
            try {
                // Any existing monitor is stopped first so reconnects never leave two monitors
                // running.
                destroyHeartbeatMonitor();
                heartbeatMonitor = new HeartbeatMonitor(forDiagnostic);
                heartbeatMonitor.start();
            } catch (FabricException exception) {
                // heartbeat monitoring stays disabled
            }
        }
    }

    /**
     * Destroys the heartbeat monitor.
     */
    private void destroyHeartbeatMonitor() {
        if (heartbeatMonitor != null) {
            heartbeatMonitor.stop();
            heartbeatMonitor = null;
        }
    }

    /**
     * The monitor, which sends heartbeat messages to the node indefinitely.
     */
    private class HeartbeatMonitor extends MonitorWorker {
        /**
         * Heartbeats are sent every 30 seconds.
         */
        private static final long MONITOR_TIMEOUT = 30000L;
        private static final int PACKET_SIZE = 7;
        private static final int PACKET_SIZE_SHORT = 1;

        private byte[] packet;
        /**
         * Retry count used after a first heartbeat failure.
         */
        private static final long MAX_HEARTBEAT_SEND_ATTEMPTS = 3L;

        /**
         * Constructor.
         * @param shortPacket whether the packet should be short
         */
        protected HeartbeatMonitor(boolean shortPacket) throws FabricException {
            super(
                "EXCH:HeartbeatMonitor", "Sends heartbeat messages to the node.", MONITOR_TIMEOUT);
            // The long packet is the null fabric address followed by the heartbeat type byte,
            // filling PACKET_SIZE; the diagnostic form carries only the type byte.
            packet = (shortPacket
                            ? ByteBuffer.allocate(PACKET_SIZE_SHORT)
                            : ByteBuffer.allocate(PACKET_SIZE).put(FabricAddress.NULL.toBinary()))
                            .put((byte) 10).array();
        }

        /**
         * Executes the monitor workload.
         * @throws FabricException error
         * @throws InterruptedException error
         */
        @Override
        protected void doExecute() throws FabricException, InterruptedException {
            try {
                raiseHeartbeatRequest();
            } catch (Exception exception) {
                if (exception instanceof TimeoutException) {
                    logError("Sending heartbeat message failed. Cause: " + exception.getMessage());
                } else {
                    logException(exception, true, "Sending heartbeat message failed.");
                }
                processError();
            }
        }

        /**
         * Processes heartbeat sending error.
         */
        private void processError() {
            // After a failed heartbeat up to three more immediate attempts are made; only when all
            // fail is the connection closed abnormally, which drives the forced-close handler.
            for (int i = 0; i < MAX_HEARTBEAT_SEND_ATTEMPTS; i++) {
                try {
                    raiseHeartbeatRequest();
                    return;
                } catch (Exception exception) {
                    // make an attempt to repeat heartbeat request
                }
            }
            logError("Heartbeat monitoring failed. Disconnecting...");
            exchangeConnection.close(false);
        }

        /**
         * Raises heartbeat request.
         * @throws Exception error
         */
        private void raiseHeartbeatRequest() throws Exception {
            exchangeConnection.raiseHeartbeatRequest(packet);
        }
    }

    /**
     * Closing accessors internal request listener.
     */
    private class CloseAccessorsRequestListener extends InternalRequestListener<List<String>, ExchangeConnection> {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, List<String> accessors, ExchangeConnection connection)
                throws Exception {
            closeLocalAccessors(fabricConnection.component.reference, accessors);
            return EmptyEvent.defaultInstance;
        }

    }

    /**
     * Gets whether Node is a part of the cluster.
     * @return whether Node is a part of the cluster
     */
    @Override
    boolean isClustered() {
        return node != null && node.getClusterName() != null;
    }
}
