package com.alvitra.sef.dispatcher;

import com.alvitra.lib.numalloc.ByteNumberAllocator;
import com.alvitra.lib.numalloc.ShortNumberAllocator;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.ContextId;
import com.alvitra.runtime.PeerState;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sef.discovery.DiscoveryModule;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.security.UserState;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

    /**
     * Given a random identifier on construction; init assigns a new one only when a restored
     * instance has none.
     */
    UUID fabricUid = UUID.randomUUID();
    /**
     * A boxed Long, so a restored instance can hold null, which init repairs to 0.
     */
    Long globalCounter = 0L;
    /**
     * Transient fields are not persisted with the exchange; init rebuilds them on each start.
     */
    transient RuntimeContext context;
    transient AbstractTLPAcceptorFactory acceptorFactory;
    transient Map<FabricAddress, NodeExchangeConnection> nodeConnections;
    transient Map<FabricAddress, ClientExchangeConnection> clientConnections;
    transient Map<Long, DiagnosticExchangeConnection> diagnosticConnections;
    transient Map<Address, ExchangeConnection> unboundConnections;
    transient SysplexSynchronizer sysplexSynchronizer;

    private static class JoinData extends CloneableDataObject {

        String joiningNodeName;
        String sysplexNodeName;

        JoinData(String joiningNodeName, String sysplexNodeName) {
            this.joiningNodeName = joiningNodeName;
            this.sysplexNodeName = sysplexNodeName;
        }

    }

    private static final Method JOIN_SYSPLEX_METHOD;
    private static final Method ON_JOIN_REQUEST_METHOD;
    private static final Method DETACH_FROM_SYSPLEX_METHOD;
    private static final Method DETACH_NODE_METHOD;
    private static final Method UNLINK_NODE_METHOD;
    private static final Method EXECUTE_SCAVENGER_METHOD;
    private static final Method ADD_COMPONENT_METHOD;
    private static final Method RE_ADD_COMPONENT_METHOD;
    private static final Method REMOVE_COMPONENT_METHOD;
    private static final Method ADD_CONSUMER_METHOD;
    private static final Method REMOVE_CONSUMER_METHOD;
    private static final Method CHANGE_COMPONENT_METHOD;
    private static final Method CHANGE_CONSUMER_METHOD;
    private static final Method ADD_EVENT_CACHE_METHOD;
    private static final Method REMOVE_EVENT_CACHE_METHOD;
    private static final Method CHANGE_EVENT_CACHE_METHOD;
    private static final Method ADD_DATA_CONSTRAINT_METHOD;
    private static final Method REMOVE_DATA_CONSTRAINT_METHOD;
    private static final Method CHANGE_DATA_CONSTRAINT_METHOD;
    private static final Method ADD_REPLICATION_ENTITY_METHOD;
    private static final Method REMOVE_REPLICATION_ENTITY_METHOD;
    private static final Method CHANGE_REPLICATION_ENTITY_METHOD;
    private static final Method ADD_TIME_WINDOW_METHOD;
    private static final Method REMOVE_TIME_WINDOW_METHOD;
    private static final Method CHANGE_TIME_WINDOW_METHOD;
    private static final Method ON_START_ACCEPTOR_METHOD;
    private static final Method ON_STOP_ACCEPTOR_METHOD;
    private static final Method ADD_EXTENSION_JAR_METHOD;
    private static final Method REMOVE_EXTENSION_JAR_METHOD;
    private static final Method ADD_JAR_METHOD;
    private static final Method REMOVE_JAR_METHOD;
    private static final Method ADD_PACKAGE_METHOD;
    private static final Method UPDATE_PACKAGE_METHOD;
    private static final Method SET_PACKAGE_SCOPE_METHOD;
    private static final Method REMOVE_PACKAGE_METHOD;
    private static final Method LOAD_PACKAGE_METHOD;
    private static final Method UNLOAD_PACKAGE_METHOD;
    private static final Method VALIDATE_PACKAGE_METHOD;
    private static final Method ADD_SEMANTIC_TYPE_METHOD;
    private static final Method REMOVE_SEMANTIC_TYPE_METHOD;
    private static final Method ADD_EVENT_PROTOTYPE_METHOD;
    private static final Method REMOVE_EVENT_PROTOTYPE_METHOD;
    private static final Method UPDATE_GLOBAL_VARIABLES_METHOD;
    private static final Method UPDATE_DIRECTORY_TABLE_METHOD;
    private static final Method UPDATE_SECURITY_METHOD1;
    private static final Method UPDATE_SECURITY_METHOD2;
    private static final Method UPDATE_SECURITY_METHOD3;
    private static final Method SET_ANONYMOUS_REGISTRATION_METHOD;
    private static final Method SET_ANONYMOUS_USER_METHOD;
    private static final Method SET_ADVANCED_PARAMETER_METHOD;
    private static final Method CREATE_GROUP_METHOD;
    private static final Method DROP_GROUP_METHOD;
    private static final Method ADD_GROUP_MEMBER_METHOD;
    private static final Method REMOVE_GROUP_MEMBER_METHOD;
    private static final Method SET_TIMEZONE_METHOD;
    private static final Method NEXT_GLOBAL_COUNT;
    private static final Method SHOW_GLOBAL_COUNTER;
    private static final Method RESET_GLOBAL_COUNTER;
    private static final byte[] PSEUDO_EVENT_BYTES;
    private static final SimpleDateFormat TIME_FORMAT;
    private static final AbstractExchange.VersionData PROTOCOL_VERSION;
    private static final SimpleDateFormat DATE_FORMAT;

    static {
        // Each internal event code maps to a readable name. The codes are exchanged between nodes,
        // so a code must stay bound to the same meaning; 5 and 110 to 161 are fixed here and each
        // must be unique.
        addInternalEventName(101, "Join");
        addInternalEventName(102, "JoinConfirm");
        addInternalEventName(103, "SyncLevel1");
        addInternalEventName(104, "SyncLevel2");
        addInternalEventName(105, "SyncLevel3");
        addInternalEventName(106, "SyncLevel1Backward");
        addInternalEventName(107, "SyncLevel2Backward");
        addInternalEventName(108, "SyncForward");
        addInternalEventName(109, "SyncLevel12Forward");
        addInternalEventName(5, "NodeDisconnect");
        addInternalEventName(111, "NodeForcedDisconnect");
        addInternalEventName(112, "NodeForcedDisconnectConfirm");
        addInternalEventName(110, "NodeDisconnectConfirm");
        addInternalEventName(113, "EstablishConnection");
        addInternalEventName(114, "ReleaseConnection");
        addInternalEventName(115, "AddRoutingLink");
        addInternalEventName(116, "RemoveRoutingLink");
        addInternalEventName(117, "UpdateGlobalVariables");
        addInternalEventName(118, "UpdateExclusionList");
        addInternalEventName(119, "UpdateSecurity");
        addInternalEventName(120, "SetAnonymousRegistration");
        addInternalEventName(121, "AddExtensionJar");
        addInternalEventName(122, "RemoveExtensionJar");
        addInternalEventName(123, "AddPackage");
        addInternalEventName(124, "RemovePackage");
        addInternalEventName(125, "LoadPackage");
        addInternalEventName(126, "UnloadPackage");
        addInternalEventName(127, "AddSemanticType");
        addInternalEventName(128, "RemoveSemanticType");
        addInternalEventName(129, "AddEventPrototype");
        addInternalEventName(130, "RemoveEventPrototype");
        addInternalEventName(131, "GetManagementNodeObject");
        addInternalEventName(132, "IsOwnerActive");
        addInternalEventName(133, "GetOwnerComponents");
        addInternalEventName(134, "Survey");
        addInternalEventName(135, "TokenRestart");
        addInternalEventName(136, "TokenMonitor");
        addInternalEventName(137, "AddTimeWindow");
        addInternalEventName(138, "RemoveTimeWindow");
        addInternalEventName(139, "ChangeTimeWindow");
        addInternalEventName(140, "SchedulerOperation");
        addInternalEventName(141, "UpdateDirectoryTable");
        addInternalEventName(142, "StatsMonitorOperation");
        addInternalEventName(143, "SlangOperation");
        addInternalEventName(144, "SetAdvancedParameter");
        addInternalEventName(145, "NodeDetach");
        addInternalEventName(146, "ContainerRequest");
        addInternalEventName(147, "RoutedContainerRequest");
        addInternalEventName(148, "ApiKeyReplication");
        addInternalEventName(149, "CheckEventFlows");
        addInternalEventName(150, "SetTimezone");
        addInternalEventName(151, "GetSemanticTypeDependencies");
        addInternalEventName(152, "CheckSemanticTypeDependencies");
        addInternalEventName(153, "UpdateGlobalCounter");
        addInternalEventName(154, "DropBoxTableSynchronization");
        addInternalEventName(155, "DropBoxTableSynchronizationRequest");
        addInternalEventName(156, "ValidatePackage");
        addInternalEventName(157, "GetExclusionList");
        addInternalEventName(158, "UpdatePackage");
        addInternalEventName(159, "SetAnonymousUser");
        addInternalEventName(160, "AddJar");
        addInternalEventName(161, "RemoveJar");
        // Any lookup failure aborts class initialization, so each name and parameter list below
        // must match a method declared on this class exactly; a missing or renamed target makes
        // the class unusable rather than failing at first call.
        try {
            // The handlers are looked up once by name and exact parameter types so that operations
            // can later be run reflectively through a Method handle. Overloads such as the three
            // doUpdateSecurity variants are told apart only by their parameter lists.
            JOIN_SYSPLEX_METHOD = getMethod("doJoinSysplex", boolean.class, boolean.class, boolean.class);
            ON_JOIN_REQUEST_METHOD = getMethod("onJoinRequest", JoinData.class, NodeExchangeConnection.class);
            DETACH_FROM_SYSPLEX_METHOD = getMethod("doDetachFromSysplex", boolean.class, boolean.class);
            DETACH_NODE_METHOD = getMethod("doDetachNode", FabricNode.class, boolean.class, boolean.class);
            UNLINK_NODE_METHOD = getMethod("doUnlinkNode", FabricNode.class, boolean.class);
            EXECUTE_SCAVENGER_METHOD = getMethod("doExecuteScavenger");
            ADD_COMPONENT_METHOD = getMethod("doAddComponent", AbstractFabricComponent.class, ComponentModel.class);
            RE_ADD_COMPONENT_METHOD = getMethod("doReAddComponent", AbstractFabricComponent.class, ReAddComponentData.class, ClientExchangeConnection.class);
            REMOVE_COMPONENT_METHOD = getMethod("doRemoveComponent", AbstractFabricComponent.class);
            ADD_CONSUMER_METHOD = getMethod("doAddConsumer", EndpointReferenceImpl.class, NamedObject.class, boolean.class, boolean.class, RuntimeFabricGroup.class);
            REMOVE_CONSUMER_METHOD = getMethod("doRemoveConsumer", EndpointReferenceImpl.class, NamedObject.class, boolean.class, RuntimeFabricGroup.class);
            CHANGE_COMPONENT_METHOD = getMethod("doChangeComponent", ComponentReferenceImpl.class, ModeratorAdvisoryType.class, Object.class, boolean.class);
            CHANGE_CONSUMER_METHOD = getMethod("doChangeConsumer", FabricNode.class, ChangeConsumerData.class, boolean.class);
            ADD_EVENT_CACHE_METHOD = getMethod("doAddEventCache", EventCacheReferenceImpl.class, boolean.class);
            REMOVE_EVENT_CACHE_METHOD = getMethod("doRemoveEventCache", String.class, FabricAddress.class);
            CHANGE_EVENT_CACHE_METHOD = getMethod("doChangeEventCache", FabricNode.class, EventCacheReferenceImpl.class, FabricAddress.class, boolean.class);
            ADD_DATA_CONSTRAINT_METHOD = getMethod("doAddDataConstraint", DataConstraintReferenceCreator.class);
            REMOVE_DATA_CONSTRAINT_METHOD = getMethod("doRemoveDataConstraint", String.class, ExchangeRole.class, FabricAddress.class);
            CHANGE_DATA_CONSTRAINT_METHOD = getMethod("doChangeDataConstraint", AbstractFabricDataConstraint.Updater.class, FabricAddress.class, boolean.class);
            ADD_REPLICATION_ENTITY_METHOD = getMethod("doAddReplicationEntity", ReplicationEntityReferenceImpl.class);
            REMOVE_REPLICATION_ENTITY_METHOD = getMethod("doRemoveReplicationEntity", ReplicationEntityReferenceImpl.class);
            CHANGE_REPLICATION_ENTITY_METHOD = getMethod("doChangeReplicationEntity", ReplicationEntityReferenceImpl.class);
            ADD_TIME_WINDOW_METHOD = getMethod("doAddTimeWindow", AbstractSchedulerImpl.class, TimeWindow.class);
            REMOVE_TIME_WINDOW_METHOD = getMethod("doRemoveTimeWindow", AbstractSchedulerImpl.class, String.class);
            CHANGE_TIME_WINDOW_METHOD = getMethod("doChangeTimeWindow", AbstractSchedulerImpl.class, TimeWindow.class);
            ON_START_ACCEPTOR_METHOD = getMethod("doOnStartAcceptor", LinkAddress.class, boolean.class);
            ON_STOP_ACCEPTOR_METHOD = getMethod("doOnStopAcceptor", LinkAddress.class, boolean.class);
            ADD_EXTENSION_JAR_METHOD = getMethod("doAddExtensionJar", RuntimeRepositoryAccessorImpl.class, String.class, File.class);
            REMOVE_EXTENSION_JAR_METHOD = getMethod("doRemoveExtensionJar", RuntimeRepositoryAccessorImpl.class, String.class, String.class, boolean.class);
            ADD_JAR_METHOD = getMethod("doAddJar", RuntimeRepositoryAccessorImpl.class, String.class, File.class);
            REMOVE_JAR_METHOD = getMethod("doRemoveJar", RuntimeRepositoryAccessorImpl.class, String.class, String.class);
            ADD_PACKAGE_METHOD = getMethod("doAddPackage", AbstractPackageManifestManager.class, int.class, PackageDescriptor.class);
            UPDATE_PACKAGE_METHOD = getMethod("doUpdatePackage", AbstractPackageManifestManager.class, Integer.class, PackageDescriptor.class, com.alvitra.repository.pkg.Package.class);
            SET_PACKAGE_SCOPE_METHOD = getMethod("doSetPackageScope", AbstractPackageManifestManager.class, String.class, boolean.class);
            REMOVE_PACKAGE_METHOD = getMethod("doRemovePackage", AbstractPackageManifestManager.class, String.class);
            LOAD_PACKAGE_METHOD = getMethod("doLoadPackage", AbstractPackageManifestManager.class, String.class, boolean.class);
            UNLOAD_PACKAGE_METHOD = getMethod("doUnloadPackage", AbstractPackageManifestManager.class, String.class, boolean.class);
            VALIDATE_PACKAGE_METHOD = getMethod("doValidatePackage", AbstractPackageManifestManager.class, String.class);
            ADD_SEMANTIC_TYPE_METHOD = getMethod("doAddSemanticType", RuntimeSemanticTypeFactory.class, SemanticType.class, boolean.class);
            REMOVE_SEMANTIC_TYPE_METHOD = getMethod("doRemoveSemanticType", RuntimeSemanticTypeFactory.class, String.class, boolean.class);
            ADD_EVENT_PROTOTYPE_METHOD = getMethod("doAddEventPrototype", RuntimeDatagramPrototypeFactory.class, IAbstractDatagramFactory.class, Prototype.class, String.class, ImmutableEventDatagram.class);
            REMOVE_EVENT_PROTOTYPE_METHOD = getMethod("doRemoveEventPrototype", RuntimeDatagramPrototypeFactory.class, IAbstractDatagramFactory.class, String.class, boolean.class);
            UPDATE_GLOBAL_VARIABLES_METHOD = getMethod("doUpdateGlobalVariables", String.class, Object[].class);
            UPDATE_DIRECTORY_TABLE_METHOD = getMethod("doUpdateDirectoryTable", AbstractDirectoryTable.class, Method.class, Object[].class);
            UPDATE_SECURITY_METHOD1 = getMethod("doUpdateSecurity", RuntimeSecurityManagerProxy.class, String.class, String.class, Object[].class);
            UPDATE_SECURITY_METHOD2 = getMethod("doUpdateSecurity", RuntimeSecurityManagerProxy.class, String.class, String.class, Class[].class, Object[].class);
            UPDATE_SECURITY_METHOD3 = getMethod("doUpdateSecurity", RuntimeSecurityManagerProxy.class, String.class, Object[].class, String.class, Object[].class);
            SET_ANONYMOUS_REGISTRATION_METHOD = getMethod("doSetAnonymousRegistration", boolean.class);
            SET_ANONYMOUS_USER_METHOD = getMethod("doSetAnonymousUser", UserState.class);
            SET_ADVANCED_PARAMETER_METHOD = getMethod("doSetAdvancedParameter", String.class, String.class);
            CREATE_GROUP_METHOD = getMethod("doCreateGroup", String.class, String.class, FabricAddress.class);
            DROP_GROUP_METHOD = getMethod("doDropGroup", String.class, FabricAddress.class);
            ADD_GROUP_MEMBER_METHOD = getMethod("doAddGroupMember", String.class, ComponentReferenceImpl.class, boolean.class);
            REMOVE_GROUP_MEMBER_METHOD = getMethod("doRemoveGroupMember", String.class, ComponentReferenceImpl.class, boolean.class);
            SET_TIMEZONE_METHOD = getMethod("doSetTimezone", AbstractDataspaceManager.class, TimeZone.class);
            NEXT_GLOBAL_COUNT = getMethod("doNextGlobalCount");
            SHOW_GLOBAL_COUNTER = getMethod("doShowGlobalCounter");
            RESET_GLOBAL_COUNTER = getMethod("doResetGlobalCounter");
        } catch (Throwable err) {
            throw new RuntimeException("RuntimeExchange initialization failed.", err);
        }
        // A single shared empty array, so callers that need an event body with no content can
        // reuse one instance instead of allocating.
        PSEUDO_EVENT_BYTES = new byte[0];
        // SimpleDateFormat is not thread safe, so callers sharing these static instances must not
        // format from several threads at once.
        TIME_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
        PROTOCOL_VERSION = new AbstractExchange.VersionData(3, 8, 32, 27);
        // The "kk" pattern gives hours as 1 to 24, so midnight shows as 24 rather than 00, unlike
        // the HH used in TIME_FORMAT.
        DATE_FORMAT = new SimpleDateFormat("kk:mm:ss.SSS");
    }

    // Looks up a method declared on this class and makes it accessible for reflective calls.
    private static Method getMethod(String name, Class... params) throws Exception {
        Method method = RuntimeExchange.class.getDeclaredMethod(name, params);
        method.setAccessible(true);
        return method;
    }

    /**
     * Default advanced parameters are set up at construction, so init can later fill in or correct
     * values in initAdvancedParameters on top of these defaults.
     */
    RuntimeExchange() {
        addDefaultAdvancedParameters();
    }

    /**
     * Brings a restored or newly built exchange to a runnable state and returns whether the
     * persisted exchange state had to be changed. The state is saved before the transient runtime
     * structures below are built, so a save failure leaves nothing half wired.
     */
    protected boolean init(String nodeName, DiscoveryModule discoveryModule, AbstractTLPAcceptorFactory acceptorFactory) throws Exception {
        // Each initializer reports whether it changed persisted state; the flags are combined with
        // OR so a single true from any step forces one save at the end.
        boolean needSave = super.init();
        needSave |= initAdvancedParameters();
        // The field initializer does not run when the instance comes back from a persisted form
        // that lacks this value, so a null here means an older saved exchange; a fresh identifier
        // is assigned and persisted once.
        if (fabricUid == null) {
            fabricUid = UUID.randomUUID();
            needSave = true;
        }
        // Same repair as the fabric identifier: a restored exchange may carry no counter, and it
        // starts again from zero. That reset is saved so later restarts keep the counted value
        // instead of resetting again.
        if (globalCounter == null) {
            globalCounter = 0L;
            needSave = true;
        }
        if (needSave) {
            context.saveExchange();
        }
        printParameters();
        // The acceptor factory is transient and must be bound on every start, and it needs the
        // connection factory set before it can accept anything.
        this.acceptorFactory = acceptorFactory;
        this.acceptorFactory.setConnectionFactory(connectionFactory);
        // The node address starts from a new default FabricAddress and the weight comes from the
        // advanced parameters, so those parameters must already be resolved by the earlier
        // initAdvancedParameters call.
        node = new FabricNode(this, nodeName, context.getNodeRole(), new ContextId(new FabricAddress()), resolveAdvancedParameter("nodeWeight"));
        moderator = new ModeratorImpl(this);
        dispatcher = new ExchangeEventDispatcher(this);
        clientDispatcher = new ClientNetworkEventDispatcher();
        networkDispatcher = new NetworkEventDispatcher();
        // All connection and routing maps are transient and recreated empty on each init;
        // concurrent maps are used because network and dispatcher threads read and update them
        // while the exchange runs.
        nodeConnections = new ConcurrentHashMap<>();
        clientConnections = new ConcurrentHashMap<>();
        diagnosticConnections = new ConcurrentHashMap<>();
        unboundConnections = new ConcurrentHashMap<>();
        disconnectedNodes = new ConcurrentHashMap<>();
        routingTable = new RoutingTable(this);
        nodeNumberAllocator = new ShortNumberAllocator();
        componentNumberAllocator = new ShortNumberAllocator();
        // Cluster allocators and maps exist only in clustered mode; they stay null otherwise, so
        // any code touching them must check isClustered first.
        if (isClustered()) {
            clusterNumberAllocator = new ByteNumberAllocator();
            clusterNumbers = new ConcurrentHashMap<>();
            // The local cluster always takes number 0 in the cluster number map.
            clusterNumbers.put(context.getClusterName(), (byte) 0);
            clusterNodes = new ConcurrentHashMap<>();
        }
        tlpFabricConnections = new ConcurrentHashMap<>();
        httpFabricConnections = new ConcurrentHashMap<>();
        xmppFabricConnections = new ConcurrentHashMap<>();
        clientThresholdProcessors = new ConcurrentHashMap<>();
        groupManager = new RuntimeFabricGroupManager(this);
        eventFlowMap = new EventFlowMapImpl(this);
        // The three acknowledgement listeners must be registered before any broadcast is sent,
        // otherwise acknowledgements that arrive early have no listener to reach.
        broadcastAckListener = new NodeBroadcastAckListener(0);
        userBroadcastAckListener = new ConcurrentBroadcastAckListener();
        clientBroadcastAckListener = new ConcurrentBroadcastAckListener();
        // Internal event codes 49, 50 and 51 select which acknowledgement listener gets a reply;
        // note that 50 goes to the client listener and 51 to the user listener.
        addInternalEventListener(49, broadcastAckListener);
        addInternalEventListener(51, userBroadcastAckListener);
        addInternalEventListener(50, clientBroadcastAckListener);
        setClientBroadcastReplyTimeout();
        // The peer state begins as undefined on every start and is decided later by the join or
        // sync process, never carried over from a previous run.
        peerState = PeerState.UNDEFINED;
        sysplexSynchronizer = new SysplexSynchronizer();
        clientMutex = new Object();
        setThreadMonitor(false);
        setAccessorMonitor(false);
        initEventCaches();
        // Jar files are kept in a ".libs" directory under the startup directory.
        jarsDir = FileIOUtils.newFileDir(context.getFileInStartupDir(".libs").getPath());
        return needSave;
    }

}
