package com.alvitra.sef.dispatcher;
import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_ADDED;
import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_LOADED;
import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_REMOVED;
import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_UNLOADED;
import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_UPDATED;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.DataspaceSessionInfo;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.dispatcher.EventCache;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.dispatcher.RequestException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.loader.TFCacheJarStorage;
import com.alvitra.lib.numalloc.ByteNumberAllocator;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.numalloc.NumberAllocatorException;
import com.alvitra.lib.numalloc.ShortNumberAllocator;
import com.alvitra.lib.utils.Banner;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.globals.UnresolvedVariableException;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.ContextId;
import com.alvitra.runtime.PeerState;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactoryException;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.operation.stats.AbstractShowUsageOperation;
import com.alvitra.runtime.mf.operation.stats.ShowStatsOperation;
import com.alvitra.runtime.stats.RuntimeStats;
import com.alvitra.runtime.stats.StatsMonitor;
import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;
import com.alvitra.sdo.AbstractNamedObject;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.advisory.BlockedDataspaceSessionAdvisory;
import com.alvitra.sdo.advisory.BlockedThreadAdvisory;
import com.alvitra.sdo.advisory.ThreadDeadlockAdvisory;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.event.SystemEvents;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.coherence.CoherenceAgentAdvisory;
import com.alvitra.sef.coherence.CoherenceAgentAdvisoryType;
import com.alvitra.sef.coherence.ReplicationRules;
import com.alvitra.sef.dataspace.DataspaceManagerException;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.discovery.DiscoveryModule;
import com.alvitra.sef.discovery.DiscoveryModuleException;
import com.alvitra.sef.discovery.RuntimeDiscoveryModule;
import com.alvitra.sef.dropbox.DropBoxTable;
import com.alvitra.sef.dropbox.DropBoxTableManager;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.ClientThresholdAdvisory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.FabricExchangeAdvisory;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.exchange.FabricExchangeState;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.exchange.TopologyLink;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.group.FabricGroupManagerException;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.sef.moderator.EventCacheReference;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.tlp.ClientConnectionChannel;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.DefaultConnectionStateHandler;
import com.alvitra.sef.network.tlp.PacketHandler;
import com.alvitra.sef.network.tlp.ServerConnectionChannel;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;
import com.alvitra.sef.network.tlp.impl.ConnectionChannelFactory;
import com.alvitra.sef.network.tlp.impl.ServerConnectionChannelImpl;
import com.alvitra.sef.network.tlp.impl.TLPPacketHandler;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestException;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.security.Groups;
import com.alvitra.sef.security.Organizations;
import com.alvitra.sef.security.SecurityAdvisory;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.security.UserState;
import com.alvitra.sef.security.Users;
import com.alvitra.sef.utils.RepositoryUtils;
import com.alvitra.sef.utils.SemanticTypeInfo;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.tools.mnode.ManagementNode;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import javax.naming.NamingException;

/**
 * Runtime side of the fabric exchange: holds node, client, diagnostic and unbound connection maps,
 * the number allocators and the join, detach and shutdown flags, and also serves as the exchange's
 * event publisher and out-of-memory handler. Fields marked transient are left out when the
 * exchange is serialized, so only identity, registration settings, counters, intervals, advanced
 * parameters and client thresholds carry over.
 */
@SuppressWarnings("deprecation")
class RuntimeExchange extends AbstractExchange
        implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler
{

    /**
     * Raises an advisory whenever the number of client connections of a protocol
     * crosses the configured threshold, upwards or downwards.
     */
    private class ClientThresholdProcessor
    {

        /**
         * Protocol whose client connection count this processor watches. It is passed into every
         * advisory so that crossings for different protocols can be told apart.
         */
        String protocol;
        /**
         * Boundary count: reaching it moves the processor upward, and falling strictly below it
         * moves the processor back down.
         */
        int threshold;
        /**
         * Current side of the threshold. It changes only inside process, and only when the count
         * crosses the threshold.
         */
        ThresholdAdvisoryType type = ThresholdAdvisoryType.BELOW_THRESHOLD;

        ClientThresholdProcessor(String protocol, int threshold)
        {
            this.protocol = protocol;
            this.threshold = threshold;
        }

        /**
         * Works as a two-state latch, so an advisory is raised only when the count crosses the
         * threshold, not on every call. Example with threshold 100: successive values 99, 100,
         * 150, 120, 99, 98 raise one ABOVE advisory at 100 and one BELOW advisory at 99, and
         * nothing for the other values.
         */
        void process(int currentValue)
        {
            // A new processor starts in BELOW_THRESHOLD, so the first advisory it can raise is
            // always an upward crossing, even if the first count passed in is already above the
            // threshold.
            if (type == ThresholdAdvisoryType.BELOW_THRESHOLD)
            {
                // The threshold itself counts as reached: a count equal to the threshold flips the
                // state upward, while going back down needs a count strictly below it. So a count
                // sitting at exactly the threshold never flips the state back and forth.
                if (currentValue >= threshold)
                {
                    // The state is switched before the advisory is built, because raiseAdvisory
                    // reads type. Doing it the other way round would report the previous state
                    // instead of the new one.
                    type = ThresholdAdvisoryType.ABOVE_THRESHOLD;
                    raiseAdvisory(currentValue);
                }
            }
            else
            {
                // Only a strict drop below the threshold resets the latch. A count equal to the
                // threshold keeps the processor in ABOVE_THRESHOLD.
                if (currentValue < threshold)
                {
                    type = ThresholdAdvisoryType.BELOW_THRESHOLD;
                    raiseAdvisory(currentValue);
                }
            }
        }

        /**
         * The advisory carries the protocol, the new state, the configured threshold and the count
         * that caused the crossing, and it goes through the exchange's system advisory channel.
         */
        private void raiseAdvisory(int currentValue)
        {
            raiseSystemAdvisory(new ClientThresholdAdvisory(protocol, type, threshold, currentValue));
        }
    }

    /**
     * Unique fabric identification
     */
    UUID fabricUid = UUID.randomUUID();

    /**
     * Whether the security for registration is anonymous
     */
    boolean anonymousRegistration = true;

    /**
     * The default user used for all registration if anonymous has been selected.
     */
    UserState anonymousUser = DEFAULT_ANONYMOUS_USER;

    /**
     * Global counter
     */
    Long globalCounter = 0L;

    /**
     * The thread monitor interval.
     */
    Long threadMonitorInterval = 60L;

    /**
     * The threshold for reporting on blocked threads.
     */
    Long blockedThreadAdvisoryThreshold = 900L;

    /**
     * The scavenger of this exchange.
     */
    Scavenger scavenger = new Scavenger();

    /**
     * The execute scavenger method
     */
    private static final Method EXECUTE_SCAVENGER_METHOD;

    /**
     * The context
     */
    transient RuntimeContext context;

    /**
     * The server acceptor factory
     */
    transient AbstractTLPAcceptorFactory acceptorFactory;

    /**
     * The macro processor
     */
    transient MacroProcessor macroProcessor;

    /**
     * The dataspace grantee manager
     */
    transient DataspaceGranteeManager granteeManager;

    /**
     * Map of address-connection for each node
     */
    transient Map<FabricAddress,NodeExchangeConnection> nodeConnections;

    /**
     * Map of address-connection for each external client
     */
    transient Map<FabricAddress,ClientExchangeConnection> clientConnections;

    /**
     * Map of address-connection for diagnostics only
     */
    transient Map<Long, DiagnosticExchangeConnection> diagnosticConnections;

    /**
     * Map of address-connection for unbound connections
     */
    transient Map<Address,ExchangeConnection> unboundConnections;

    /**
     * Map of disconnected nodes with their node and connection.
     */
    transient Map<String,Pair<FabricNode,ExchangeConnection>> disconnectedNodes;

    /**
     * The sysplex synchronizer
     */
    transient SysplexSynchronizer sysplexSynchronizer;

    /**
     * The routing table
     */
    transient RoutingTable routingTable;

    /**
     * Node number allocator
     */
    transient ShortNumberAllocator nodeNumberAllocator;

    /**
     * System component number allocator
     */
    transient ShortNumberAllocator componentNumberAllocator;

    /**
     * Cluster number allocator
     */
    transient ByteNumberAllocator clusterNumberAllocator;

    /**
     * Map of cluster names as keys and cluster number as value
     */
    transient Map<String,Byte> clusterNumbers;

    /**
     * Map of cluster name as key and set of node names as value
     */
    transient Map<String,Set<String>> clusterNodes;

    /**
     * Network event dispatcher for external clients only
     */
    transient ClientNetworkEventDispatcher clientDispatcher;

    /**
     * Network event dispatcher
     */
    transient NetworkEventDispatcher networkDispatcher;

    /**
     * The TLP fabric connections defined for the node
     */
    transient Map<String, LocalFabricConnection> tlpFabricConnections;

    /**
     * The HTTP-server fabric connections defined for the node
     */
    transient Map<String, AbstractHTTPServerFabricConnection> httpFabricConnections;

    /**
     * The XMPP-server fabric connections defined for the node
     */
    transient Map<String, AbstractXMPPFabricConnection> xmppFabricConnections;

    /**
     * Client threshold processors
     */
    transient Map<String, ClientThresholdProcessor> clientThresholdProcessors;

    /**
     * The fabric group manager
     */
    transient RuntimeFabricGroupManager groupManager;

    /**
     * The event flow map
     */
    transient EventFlowMapImpl eventFlowMap;

    /**
     * Unlike most transient fields here, this has no initializer, so it starts at 0 in every new
     * or deserialized instance.
     */
    transient long iBroadcastEvent;

    /**
     * The broadcast acknowledgement listener
     */
    transient BroadcastAckListener broadcastAckListener;

    /**
     * User broadcast acknowledgement listener
     */
    transient ConcurrentBroadcastAckListener userBroadcastAckListener;

    /**
     * The client broadcast acknowledgement listener
     */
    transient ConcurrentBroadcastAckListener clientBroadcastAckListener;

    /**
     * Timeout on broadcast reply
     */
    transient long broadcastReplyTimeout = 15;

    /**
     * Timeout on client broadcast reply
     */
    transient long clientBroadcastReplyTimeout;

    /**
     * The current network state of the peer
     */
    transient volatile PeerState peerState;

    /**
     * The join connection
     */
    transient Pair<FabricAddress,ExchangeConnection> joinConnection;

    /**
     * Whether the peer is joining the fabric
     */
    transient volatile boolean isJoinInProgress = false;

    /**
     * Whether the peer is detaching from the fabric
     */
    transient volatile boolean isDetachInProgress = false;

    /**
     * Whether the peer is shutting down.
     */
    transient volatile boolean isShuttingDown = false;

    /**
     * The mutex used to synchronize the process of connecting to the server
     */
    transient Object clientMutex;

    /**
     * Whether the client is trying to connect to the server
     */
    transient volatile boolean isClientConnecting = false;

    /**
     * The token delay
     */
    transient long tokenDelay = 10;

    /**
     * The token monitor interval
     */
    transient long tokenMonitorInterval = 60;

    /**
     * The fast fail timeout
     */
    transient long fastFailTimeout = 120;

    /**
     * Whether web apps are authenticated with tokens.
     */
    transient boolean webAppTokenAuthentication = true;

    /**
     * The maximum depth of group event queue
     */
    transient long groupEventQueueMaxDepth = 1000;

    /**
     * The group event queue flush interval
     */
    transient long groupEventQueueFlushInterval = 60;

    /**
     * The thread monitor object
     */
    transient ThreadMonitor threadMonitor;

    /**
     * Whether the node has run out of memory.
     */
    transient boolean outOfMemory = false;

    /**
     * The jars directory
     */
    transient File jarsDir;

    /**
     * The advanced configuration parameters
     */
    Map<String, String> advancedParameters = new HashMap<String, String>();

    /**
     * The map of client thresholds
     */
    Map<String, Integer> clientThresholds = null;

    /**
     * The join sysplex method
     */
    private static final Method JOIN_SYSPLEX_METHOD;

    /**
     * The on join request method
     */
    private static final Method ON_JOIN_REQUEST_METHOD;

    /**
     * The detach from sysplex method
     */
    private static final Method DETACH_FROM_SYSPLEX_METHOD;

    /**
     * The detach node method
     */
    private static final Method DETACH_NODE_METHOD;

    /**
     * The unlink node method
     */
    private static final Method UNLINK_NODE_METHOD;

    /**
     * Join ID
     */
    static final int JOIN_ID = 101;

    /**
     * Join confirm ID
     */
    static final int JOIN_CONFIRM_ID = 102;

    /**
     * Level 1 sync ID
     */
    static final int SYNC_LEVEL_1_ID = 103;

    /**
     * Level 2 sync ID
     */
    static final int SYNC_LEVEL_2_ID = 104;

    /**
     * Level 3 sync ID
     */
    static final int SYNC_LEVEL_3_ID = 105;

    /**
     * Level 1-backward sync ID
     */
    static final int SYNC_LEVEL_1_BACKWARD_ID = 106;

    /**
     * Level 2-backward sync ID
     */
    static final int SYNC_LEVEL_2_BACKWARD_ID = 107;

    /**
     * Forward sync ID
     */
    static final int SYNC_FORWARD_ID = 108;

    /**
     * Level 1&2 forward sync ID
     */
    static final int SYNC_LEVEL_1_2_FORWARD_ID = 109;

    /**
     * Node disconnect confirmation
     */
    static final int NODE_DISCONNECT_CONFIRM_ID = 110;

    /**
     * Node forced disconnect notification.
     */
    static final int NODE_FORCED_DISCONNECT_ID = 111;

    /**
     * Node forced disconnect confirmation.
     */
    static final int NODE_FORCED_DISCONNECT_CONFIRM_ID = 112;

    /**
     * The client connection exchange ID to request the connection from the
     * server.
     */
    static final int ESTABLISH_CONNECTION_ID = 113;

    /**
     * The client connection exchange ID to request the connection to be
     * released from the server.
     */
    static final int RELEASE_CONNECTION_ID = 114;

    /**
     * The client connection exchange ID to request an addition to the routing
     * list.
     */
    static final int ADD_ROUTING_LINK_ID = 115;

    /**
     * The client connection exchange ID to request a removal from the routing
     * list.
     */
    static final int REMOVE_ROUTING_LINK_ID = 116;

    /**
     * The client connection exchange ID to request an update to the global fabric variables.
     */
    static final int UPDATE_GLOBAL_VARIABLES_ID = 117;

    /**
     * The client connection exchange ID to update exclusion list of events.
     */
    static final int UPDATE_EXCLUSION_LIST_ID = 118;

    /**
     * The client connection exchange ID to update registered user's security attribute.
     */
    static final int UPDATE_SECURITY_ID = 119;

    /**
     * The client connection exchange ID to configure client registration mode between anonymous and authenticated.
     */
    static final int SET_ANONYMOUS_REGISTRATION_ID = 120;

    /**
     * ID request to add an extension jar to the runtime
     */
    static final int ADD_EXTENSION_JAR_ID = 121;

    /**
     * ID request to remove an extension jar from the runtime
     */
    static final int REMOVE_EXTENSION_JAR_ID = 122;

    /**
     * ID request to add a package to the system
     */
    static final int ADD_PACKAGE_ID = 123;

    /**
     * ID request to remove a package from the system
     */
    static final int REMOVE_PACKAGE_ID = 124;

    /**
     * ID request to load a package onto the system
     */
    static final int LOAD_PACKAGE_ID = 125;

    /**
     * ID request to unload a package from the system
     */
    static final int UNLOAD_PACKAGE_ID = 126;

    /**
     * ID request to add a semantic type to the system
     */
    static final int ADD_SEMANTIC_TYPE_ID = 127;

    /**
     * ID request to remove a semantic type from the system
     */
    static final int REMOVE_SEMANTIC_TYPE_ID = 128;

    /**
     * ID request to add an event prototype to the system
     */
    static final int ADD_EVENT_PROTOTYPE_ID = 129;

    /**
     * ID request to remove an event prototype from the system
     */
    static final int REMOVE_EVENT_PROTOTYPE_ID = 130;

    /**
     * ID request to get management object for a node
     */
    static final int GET_MANAGEMENT_NODE_OBJECT_ID = 131;

    /**
     * ID request to check if a component owner is active
     */
    static final int IS_OWNER_ACTIVE_ID = 132;

    /**
     * ID request to get owner components
     */
    static final int GET_OWNER_COMPONENTS_ID = 133;

    /**
     * Token survey initiation ID
     */
    static final int SURVEY_ID = 134;

    /**
     * Token restart ID
     */
    static final int TOKEN_RESTART_ID = 135;

    /**
     * Token monitor ID
     */
    static final int TOKEN_MONITOR_ID = 136;

    /**
     * ID request to add a time window
     */
    static final int ADD_TIME_WINDOW_ID = 137;

    /**
     * ID request to remove a time window
     */
    static final int REMOVE_TIME_WINDOW_ID = 138;

    /**
     * ID request to change a time window
     */
    static final int CHANGE_TIME_WINDOW_ID = 139;

    /**
     * ID request to perform scheduler operation
     */
    static final int SCHEDULER_OPERATION_ID = 140;

    /**
     * ID request to perform directory table update
     */
    static final int UPDATE_DIRECTORY_TABLE_ID = 141;

    /**
     * ID request to perform statistics monitor operation
     */
    static final int STATS_MONITOR_OPERATION_ID = 142;

    /**
     * ID request to perform slang operation
     */
    static final int SLANG_OPERATION_ID = 143;

    /**
     * ID to set an advanced parameter as a key-value pair.
     */
    static final int SET_ADVANCED_PARAMETER_ID = 144;

    /**
     * Node detachment id
     */
    static final int NODE_DETACH_ID = 145;

    /**
     * Id to handle direct container requests.
     */
    static final int CONTAINER_REQUEST_ID = 146;

    /**
     * Id to handle container requests routed through the fabric.
     */
    static final int ROUTED_CONTAINER_REQUEST_ID = 147;

    /**
     * API key replication request.
     */
    static final int API_KEY_REPLICATION_ID = 148;

    /**
     * Id to check if there are event flows available in the system
     */
    static final int CHECK_EVENT_FLOWS_ID = 149;

    /**
     * Id to set time zone
     */
    static final int SET_TIMEZONE_ID = 150;

    /**
     * Id to get semantic type dependencies 
     */
    static final int GET_SEMANTIC_TYPE_DEPENDENCIES_ID = 151;

    /**
     * Id to check semantic type dependencies 
     */
    static final int CHECK_SEMANTIC_TYPE_DEPENDENCIES_ID = 152;

    /**
     * Id to update global counter
     */
    static final int UPDATE_GLOBAL_COUNTER_ID = 153;

    /**
     * Id to sync up dropbox table
     */
    static final int DROPBOX_TABLE_SYNC_ID = 154;

    /**
     * ID dropbox table synchronization request.
     */
    static final int DROPBOX_TABLE_SYNC_REQUEST_ID = 155;

    /**
     * Id to validate package 
     */
    static final int VALIDATE_PACKAGE_ID = 156;

    /**
     * Id to get exclusion list
     */
    static final int GET_EXCLUSION_LIST_ID = 157;

    /**
     * Id to update package
     */
    static final int UPDATE_PACKAGE_ID = 158;

    /**
     * Id to set anonymous user
     */
    static final int SET_ANONYMOUS_USER_ID = 159;

    /**
     * Id to add jar
     */
    static final int ADD_JAR_ID = 160;

    /**
     * Id to remove jar
     */
    static final int REMOVE_JAR_ID = 161;

    /**
     * The on add component method
     */
    private static final Method ADD_COMPONENT_METHOD;

    /**
     * The on re-add component method
     */
    private static final Method RE_ADD_COMPONENT_METHOD;

    /**
     * The on add consumer method
     */
    private static final Method ADD_CONSUMER_METHOD;

    /**
     * The on remove component method
     */
    private static final Method REMOVE_COMPONENT_METHOD;

    /**
     * The on remove consumer method
     */
    private static final Method REMOVE_CONSUMER_METHOD;

    /**
     * The on change component method
     */
    private static final Method CHANGE_COMPONENT_METHOD;

    /**
     * The on change consumer method
     */
    private static final Method CHANGE_CONSUMER_METHOD;

    /**
     * The on add event cache method
     */
    private static final Method ADD_EVENT_CACHE_METHOD;

    /**
     * The on remove event cache method
     */
    private static final Method REMOVE_EVENT_CACHE_METHOD;

    /**
     * The on change event cache method
     */
    private static final Method CHANGE_EVENT_CACHE_METHOD;

    /**
     * The on add data constraint method
     */
    private static final Method ADD_DATA_CONSTRAINT_METHOD;

    /**
     * The on remove data constraint method
     */
    private static final Method REMOVE_DATA_CONSTRAINT_METHOD;

    /**
     * The on change data constraint method
     */
    private static final Method CHANGE_DATA_CONSTRAINT_METHOD;

    /**
     * The on add replication entity method
     */
    private static final Method ADD_REPLICATION_ENTITY_METHOD;

    /**
     * The on remove replication entity method
     */
    private static final Method REMOVE_REPLICATION_ENTITY_METHOD;

    /**
     * The on change replication entity method
     */
    private static final Method CHANGE_REPLICATION_ENTITY_METHOD;

    /**
     * On add time window method
     */
    private static final Method ADD_TIME_WINDOW_METHOD;

    /**
     * On remove time window method
     */
    private static final Method REMOVE_TIME_WINDOW_METHOD;

    /**
     * On change time window method
     */
    private static final Method CHANGE_TIME_WINDOW_METHOD;

    /**
     * Reflective handle for starting an acceptor. Like the other static Method constants, it is
     * final and has no initializer here, so it must be assigned exactly once during class
     * initialization, or the class will not compile.
     */
    private static final Method ON_START_ACCEPTOR_METHOD;

    /**
     * Reflective handle for stopping an acceptor, which pairs with ON_START_ACCEPTOR_METHOD.
     */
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

    /**
     * There are three separate handles for the security update, so each can point to a different
     * method that handles the same update.
     */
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

    /**
     * Reflective handle for taking the next value of globalCounter. Because globalCounter is a
     * boxed Long, every increment creates a new object instead of changing the existing value.
     */
    private static final Method NEXT_GLOBAL_COUNT;

    private static final Method SHOW_GLOBAL_COUNTER;

    /**
     * Reflective handle for resetting globalCounter, which pairs with NEXT_GLOBAL_COUNT and
     * SHOW_GLOBAL_COUNTER.
     */
    private static final Method RESET_GLOBAL_COUNTER;

    /**
     * The event cache namespace in the directory
     */
    private static final String EVENT_CACHE_NAMESPACE = "/sys/event/cache/";

    /**
     * Fixed header length in bytes for broadcast packets. Any code that reads or writes these
     * packets has to use the same value, or payload offsets will be misread.
     */
    private static final int BROADCAST_PACKET_HEADER_SIZE = 19;
    /**
     * Fixed header length in bytes for the special broadcast packet form, two bytes shorter than
     * the regular header. This must also stay the same on the sending and receiving sides.
     */
    private static final int BROADCAST_PACKET_SPECIAL_HEADER_SIZE = 17;
    private static final byte[] PSEUDO_EVENT_BYTES;
    /**
     * SimpleDateFormat is not thread-safe, so any shared use of this static instance from more
     * than one thread has to be serialized.
     */
    private static final SimpleDateFormat TIME_FORMAT;
    /**
     * Protocol version this exchange reports. A change here can affect whether peers accept each
     * other's connections.
     */
    private static final AbstractExchange.VersionData PROTOCOL_VERSION;
    /**
     * SimpleDateFormat is not thread-safe, so any shared use of this static instance from more
     * than one thread has to be serialized.
     */
    private static final SimpleDateFormat DATE_FORMAT;

    private static class JoinData extends CloneableDataObject {

        String joiningNodeName;
        String sysplexNodeName;

        JoinData(String joiningNodeName, String sysplexNodeName) {
            this.joiningNodeName = joiningNodeName;
            this.sysplexNodeName = sysplexNodeName;
        }
    }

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
    
    /**
     * Checks configuration parameters and replaces missing ones with defaults.
     *
     * @return
     * true if the Exchange should be saved
     *
     * @throws FabricExchangeException
     * if a parameter is invalid
     */
    @Override
    boolean initConfigurationParameters() throws FabricExchangeException {
        // needSave is reassigned, not OR-ed, by each default below; logWarningOnNullParameter's
        // result decides the final value whenever a later parameter is null.
        boolean needSave = super.initConfigurationParameters();
        if ( scavenger == null ) {
            scavenger = new Scavenger();
        }
        scavenger.init(this);
        if ( scavenger.reconnectInterval == null ) {
            needSave = logWarningOnNullParameter("scavenger.reconnectInterval", Long.valueOf(30L));
            scavenger.reconnectInterval = 30L;
        }
        // Runs even when the value came from storage, so a stored zero or negative interval fails
        // initialization with code 6007.
        checkScavengerReconnectInterval(scavenger.reconnectInterval);
        if ( threadMonitorInterval == null ) {
            needSave = logWarningOnNullParameter("threadMonitorInterval", Long.valueOf(60L));
            threadMonitorInterval = 60L;
        }
        if ( blockedThreadAdvisoryThreshold == null ) {
            needSave = logWarningOnNullParameter("blockedThreadAdvisoryThreshold", Long.valueOf(900L));
            blockedThreadAdvisoryThreshold = 900L;
        }
        if ( anonymousUser == null ) {
            needSave = logWarningOnNullParameter("anonymousUser", DEFAULT_ANONYMOUS_USER);
            anonymousUser = DEFAULT_ANONYMOUS_USER;
        }
        // An empty map is normalized to null so that null alone means "no thresholds";
        // setClientThresholds and getClientThresholdsString rely on that.
        if ( clientThresholds != null && clientThresholds.isEmpty() ) {
            clientThresholds = null;
            needSave = true;
        }
        return needSave;
    }
    
    /**
     * @see FabricExchange#getScavengerReconnectAttempts()
     */
    @Override
    public int getScavengerReconnectAttempts() {
        return scavenger.reconnectAttempts;
    }

    /**
     * @see FabricExchange#setScavengerReconnectAttempts(int)
     */
    @Override
    public synchronized void setScavengerReconnectAttempts(int reconnectAttempts) {
        // Saves only on an actual change, so setting the current value again does not write the
        // Exchange.
        if ( scavenger.reconnectAttempts != reconnectAttempts ) {
            scavenger.setReconnectAttempts(reconnectAttempts);
            context.saveExchange();
        }
    }

    /**
     * @see FabricExchange#getScavengerReconnectInterval()
     */
    @Override
    public long getScavengerReconnectInterval() {
        return scavenger.reconnectInterval;
    }

    /**
     * @see FabricExchange#setScavengerReconnectInterval(long)
     */
    @Override
    public synchronized void setScavengerReconnectInterval(long reconnectInterval) throws FabricExchangeException {
        // Validation comes before the comparison, so a non-positive value is rejected even if it
        // matches the stored one.
        checkScavengerReconnectInterval(reconnectInterval);
        if ( scavenger.reconnectInterval != reconnectInterval ) {
            scavenger.setReconnectInterval(reconnectInterval);
            context.saveExchange();
        }
    }
    
    /**
     * Zero is rejected too, since the interval must be strictly positive.
     */
    private void checkScavengerReconnectInterval(long reconnectInterval) throws FabricExchangeException {
        if ( reconnectInterval <= 0L ) {
            throw new FabricExchangeException(6007, "Scavenger reconnect interval must be positive.");
        }
    }
    
    /**
     * @see RuntimeExchange#anonymousRegistration()
     */
    @Override
    public boolean anonymousRegistration() {
        return anonymousRegistration;
    }

    /**
     * @see RuntimeExchange#setAnonymousRegistration(boolean)
     */
    @Override
    public void setAnonymousRegistration(boolean anonymousRegistration) throws FabricExchangeException {
        try {
            sysplexSynchronizer.invoke(SET_ANONYMOUS_REGISTRATION_METHOD, anonymousRegistration);
        } catch (Exception e) {
            if ( e instanceof FabricExchangeException ) {
                throw (FabricExchangeException)e;
            }
            throw new FabricExchangeException(6011, "Unexpected exception", e);
        }
    }
    
    /**
     * Only an actual change is checked and broadcast. Inside a sysplex the change requires an
     * administrator, and the local value is set and saved before the acknowledged broadcast to the
     * other nodes.
     */
    private void doSetAnonymousRegistration(boolean anonymousRegistration) throws FabricExchangeException {
        if ( this.anonymousRegistration != anonymousRegistration ) {
            if ( inSysplex() && !context.securityContext.getUser().isAdministrator() ) {
                throw new FabricExchangeException(6092, "User '" + context.getUserName() + "' has insufficient rights to change 'anonymousRegistration' parameter.");
            }
            doSetAnonymousRegistrationCore(anonymousRegistration);
            // Broadcasts event to all Runtimes in cluster.
            broadcastWithAckToNodes(120, Boolean.valueOf(anonymousRegistration));
        }
    }
    
    private class SetAnonymousRegistrationEventListener  extends InternalEventListenerWithAck<Boolean, ExchangeConnection>  {
        @Override
        void onEvent(FabricAddress source, Boolean anonymousRegistration, ExchangeConnection connection) throws Exception
        {
            // Peers apply the value directly without the rights check or another broadcast, so the
            // change does not echo around the cluster.
            doSetAnonymousRegistrationCore(anonymousRegistration);
        }

      private SetAnonymousRegistrationEventListener() {
         super();
      }
    }
    
    private void doSetAnonymousRegistrationCore(boolean anonymousRegistration) {
        this.anonymousRegistration = anonymousRegistration;
        context.saveExchange();
    }

    /**
     * @see RuntimeExchange#getAnonymousUser()
     */
    @Override
    public UserState getAnonymousUser() {
        return anonymousUser;
    }

    /**
     * @see RuntimeExchange#setAnonymousUser(UserState)
     */
    @Override
    public void setAnonymousUser(UserState anonymousUser) throws FabricExchangeException {
        try {
            sysplexSynchronizer.invoke(SET_ANONYMOUS_USER_METHOD, anonymousUser);
        } catch (Exception e) {
            if ( e instanceof FabricExchangeException ) {
                throw (FabricExchangeException)e;
            }
            throw new FabricExchangeException(6011, "Unexpected exception", e);
        }
    }
    
    private void doSetAnonymousUser(UserState anonymousUser) throws FabricExchangeException {
        // States are compared by reference, which works for constants such as UserState.ENABLED.
        if ( this.anonymousUser != anonymousUser ) {
            if ( inSysplex() && !context.securityContext.getUser().isAdministrator() ) {
                throw new FabricExchangeException(6092, "User '" + context.getUserName() + "' has insufficient rights to change 'anonymousUser' parameter.");
            }
            // Only ENABLED and DISABLED are accepted, and the check runs after the rights check.
            if ( anonymousUser != UserState.ENABLED && anonymousUser != UserState.DISABLED ) {
                throw new FabricExchangeException(6007, "Invalid value '" + anonymousUser + "' for parameter 'anonymousUser'.");
            }
            doSetAnonymousUserCore(anonymousUser);
            // Broadcasts event to all Runtimes in cluster.
            broadcastWithAckToNodes(159, anonymousUser);
        }
    }
    
    private class SetAnonymousUserEventListener  extends InternalEventListenerWithAck<UserState, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress source, UserState anonymousUser, ExchangeConnection connection) throws Exception {
            doSetAnonymousUserCore(anonymousUser);
        }

      private SetAnonymousUserEventListener() {
         super();
      }
    }
    
    private void doSetAnonymousUserCore(UserState anonymousUser) {
        this.anonymousUser = anonymousUser;
        context.saveExchange();
    }
    
    /**
     * @see FabricExchange#getThreadMonitorInterval()
     */
    @Override
    public long getThreadMonitorInterval() {
        return threadMonitorInterval;
    }

    /**
     * @see FabricExchange#setThreadMonitorInterval(long)
     */
    @Override
    public synchronized void setThreadMonitorInterval(long monitorInterval) {
        // A change between two non-positive values, e.g. 0 to -5, is ignored because both mean
        // disabled; only transitions involving a positive value reconfigure and save.
        if ( threadMonitorInterval != monitorInterval && (threadMonitorInterval > 0 || monitorInterval > 0 ) ) {
            if ( threadMonitorInterval > 0L && monitorInterval <= 0L ) {
                logWarning("Parameter 'threadMonitorInterval' is non-positive. Thread monitor will be disabled.");
            }
            threadMonitorInterval = monitorInterval;
            // setThreadMonitor destroys the monitor on a non-positive interval, retimes an
            // existing one, or creates and starts one when none exists.
            setThreadMonitor(true);
            context.saveExchange();
        }
    }
    
    /**
     * Creates, reconfigures or destroys thread monitor depending
     * on current settings.
     */
    private void setThreadMonitor(boolean start) {
        try {
            if ( threadMonitor != null ) {
                if ( threadMonitorInterval <= 0 ) {
                    destroyThreadMonitor();
                } else {
                    // The interval is held in seconds and the monitor takes milliseconds, so the
                    // default 60 becomes 60000.
                    threadMonitor.setTimeout(threadMonitorInterval * 1000);
                }
            } else {
                if ( threadMonitorInterval > 0 ) {
                    threadMonitor = new ThreadMonitor(threadMonitorInterval * 1000);
                    if ( start ) {
                        threadMonitor.start();
                    }
                }
            }
        } catch (FabricException ex) {
        }
    }
    
    private void destroyThreadMonitor() {
        if ( threadMonitor != null ) {
            threadMonitor.stop();
            threadMonitor = null;
        } 
    }
    
    /**
     * @see FabricExchange#getBlockedThreadAdvisoryThreshold()
     */
    @Override
    public long getBlockedThreadAdvisoryThreshold() {
        return blockedThreadAdvisoryThreshold;
    }
    
    /**
     * @see FabricExchange#setBlockedThreadAdvisoryThreshold(long)
     */
    @Override
    public synchronized void setBlockedThreadAdvisoryThreshold(long advisoryThreshold) {
        // As with the monitor interval, switching between two non-positive values is a no-op; zero
        // or below disables the advisory.
        if ( blockedThreadAdvisoryThreshold != advisoryThreshold && (blockedThreadAdvisoryThreshold > 0 || advisoryThreshold > 0 ) ) {
            if ( blockedThreadAdvisoryThreshold > 0L && advisoryThreshold <= 0L ) {
                logWarning("Parameter 'blockedThreadAdvisoryThreshold' is non-positive. Raising of BlockedThreadAdvisory will be disabled.");
            }
            blockedThreadAdvisoryThreshold = advisoryThreshold;
            context.saveExchange();
        }
    }
    
    /**
     * @see FabricExchange#getClientThresholds()
     */
    @Override
    public Map<String, Integer> getClientThresholds() {
        // Returns a copy so callers cannot change the thresholds without going through the setter;
        // null stays null.
        return clientThresholds != null ? new HashMap<String, Integer>(clientThresholds) : null;
    }
    
    /**
     * @see FabricExchange#setClientThresholds(java.util.Map)
     */
    @Override
    public synchronized void setClientThresholds(Map<String, Integer> clientThresholds) throws FabricExchangeException {
        // A null or empty argument clears every threshold and processor, while a non-empty map is
        // merged: listed protocols are added, changed, or removed, and unlisted ones stay.
        if ( clientThresholds != null && !clientThresholds.isEmpty() ) {
            boolean needSave = false;
            if ( this.clientThresholds == null ) {
                this.clientThresholds = new HashMap<String, Integer>();
            }
            for ( Map.Entry<String, Integer> entry : clientThresholds.entrySet() ) {
                // Validation happens entry by entry, so an invalid protocol or null threshold
                // throws after earlier entries have already been applied, and no save happens in
                // that case.
                String protocol = checkClientProtocol(entry.getKey());
                int threshold = checkClientThreshold(entry.getValue());
                // A threshold of zero or below means remove that protocol's threshold; removing a
                // protocol that is not present changes nothing.
                if ( threshold > 0 ) {
                    if ( !this.clientThresholds.containsKey(protocol) ) {
                        // Each update assigns true to needSave and never resets it, so one change
                        // anywhere in the loop is enough to trigger the save.
                        needSave = updateClientThreshold( () -> addClientThreshold(protocol, threshold) );
                    } else if ( this.clientThresholds.get(protocol) != threshold ) {
                        needSave = updateClientThreshold( () -> addClientThreshold(protocol, threshold) );
                    }
                } else  if ( this.clientThresholds.containsKey(protocol) ) {
                    needSave = updateClientThreshold( () -> { 
                            this.clientThresholds.remove(protocol); 
                            this.clientThresholdProcessors.remove(protocol);
                        });
                }
            }
            // Removing the last protocol restores the null-means-none rule.
            if ( this.clientThresholds.isEmpty() ) {
                this.clientThresholds = null;
            }
            if ( needSave ) {
                context.saveExchange();
            }
        } else if ( this.clientThresholds != null ) {
            this.clientThresholds = null;
            clientThresholdProcessors.clear();
            context.saveExchange();
        }
    }

    private String checkClientProtocol(String protocol) throws FabricExchangeException {
        if ( protocol == null 
          || !(protocol.equals("*") || protocol.equalsIgnoreCase("TLP") 
          || protocol.equalsIgnoreCase("HTTP") || protocol.equalsIgnoreCase("XMPP"))) {
            throw new FabricExchangeException(6007, "Invalid protocol '"  + protocol + "' in parameter 'clientThresholds'.");
        }
        // Keys are uppercased, so "http" and "HTTP" map to one entry, which matches the fixed
        // names used by getClientThresholdsString.
        return protocol.toUpperCase();
    }

    private int checkClientThreshold(Integer threshold) throws FabricExchangeException {
        if ( threshold != null ) {
            return threshold.intValue();
        }
        throw new FabricExchangeException(6004, "Null threshold in parameter 'clientThresholds'.");
    }
    
    /**
     * Thresholds and processors are kept in step under the same key; replacing a threshold creates
     * a new processor whose state starts at BELOW_THRESHOLD.
     */
    private void addClientThreshold(String key, Integer value) {
        clientThresholds.put(key, value);
        clientThresholdProcessors.put(key, new ClientThresholdProcessor(key, value));
    }

    private boolean updateClientThreshold(Runnable r) {
        r.run();
        return true;
    }
    
    /**
     * Returns clientThresholds as text string
     * 
     * @return 
     * clientThresholds or "n/a" if clientThresholds is null
     */
    private synchronized String getClientThresholdsString() {
        if ( clientThresholds == null ) {
            return "n/a";
        } else {
            StringBuilder builder = new StringBuilder();
            addThreshold("*", builder);
            addThreshold("TLP", builder);
            addThreshold("HTTP", builder);
            addThreshold("XMPP", builder);
            // Removes the trailing comma, e.g. "*:5,HTTP:10," becomes "*:5,HTTP:10". Because the
            // map is non-null only when it holds at least one of these four keys, a comma is
            // always present here.
            builder.deleteCharAt(builder.lastIndexOf(","));
            return builder.toString();
        } 
    }
    
    private void addThreshold(String type, StringBuilder result) {
        if ( clientThresholds.containsKey(type) ) {
            result.append(type).append(":")
                  .append(clientThresholds.get(type))
                  .append(',');
        }
    }
    
    /**
     * Method fills Advanced Parameters with default values
     */
    private void addDefaultAdvancedParameters() {
        advancedParameters.put("connectionTimeout", Long.toString(10L));
        advancedParameters.put("replyTimeout", Long.toString(10L));
        advancedParameters.put("fastReplyTimeout", Long.toString(5L));
        advancedParameters.put("longReplyTimeout", Long.toString(30L));
        advancedParameters.put("broadcastReplyTimeout", Long.toString(15L));
        advancedParameters.put("tokenDelay", Long.toString(10L));
        advancedParameters.put("tokenMonitorInterval", Long.toString(60L));
        advancedParameters.put("fastFailTimeout", Long.toString(120L));
        advancedParameters.put("accessorMonitorInterval", Long.toString(60L));
        advancedParameters.put("accessorPoolSize", Long.toString(-1L));
        advancedParameters.put("accessorPoolExpirationTimeout", Long.toString(-1L));
        advancedParameters.put("nodeWeight", Long.toString(0L));
        advancedParameters.put("webAppTokenAuthentication", Boolean.toString(true));
    }
    
    /**
     * @return
     * true if Advanced Parameters Map contain all parameters
     */
    private boolean isAllAdvancedParametersSet() {
        return advancedParameters.containsKey("connectionTimeout")
            && advancedParameters.containsKey("replyTimeout")
            && advancedParameters.containsKey("fastReplyTimeout")
            && advancedParameters.containsKey("longReplyTimeout")
            && advancedParameters.containsKey("broadcastReplyTimeout")
            && advancedParameters.containsKey("tokenDelay")
            && advancedParameters.containsKey("tokenMonitorInterval")
            && advancedParameters.containsKey("fastFailTimeout")
            && advancedParameters.containsKey("accessorPoolSize")
            && advancedParameters.containsKey("accessorPoolExpirationTimeout")
            && advancedParameters.containsKey("accessorMonitorInterval")
            && advancedParameters.containsKey("nodeWeight")
            && advancedParameters.containsKey("webAppTokenAuthentication");
    }

	  /**
	   * Range rules applied to numeric advanced parameters after parsing. ANY accepts every value.
	   */
	  private enum NumericParameterType {
		    POSITIVE,
		    NON_NEGATIVE,
		    ANY;
		    
		    void validate(String name, long value) throws FabricExchangeException {
		      switch(this) {
		        case POSITIVE :
		          if (value <= 0)
		            throw new FabricExchangeException(6007, "Parameter '"+name+"' must be positive.");
		          break;
		        case NON_NEGATIVE :
		          if (value < 0)
		            throw new FabricExchangeException(6007, "Parameter '"+name+"' must not be negative.");
		          break;
            default:
              break;
		      }
		    }
		  }
    
    /**
     * A missing key is logged, given the default, and written into the map without checking the
     * default against the type. A present key is validated against the type and returned instead.
     */
    private long initParameter(String parameter, long value, NumericParameterType type) throws FabricExchangeException {
        String parameterStr = advancedParameters.get(parameter);
        if ( parameterStr == null ) {
            logWarningOnNullParameter(parameter, value, true);
            advancedParameters.put(parameter, Long.toString(value));
            return value;
        } else {
            return resolveAdvancedParameter(parameter, parameterStr, type);
        }
    }
    
    private boolean initParameter(String parameter, boolean value) throws FabricExchangeException {
        String parameterStr = advancedParameters.get(parameter);
        if ( parameterStr == null ) {
            logWarningOnNullParameter(parameter, value, true);
            advancedParameters.put(parameter, Boolean.toString(value));
            return value;
        } else {
            return resolveAdvancedParameter(parameter, parameterStr);
        }
    }
    
    /**
     * Initializes long value which can be negative, positive or zero.
     *
     * @param parameter
     * parameter name
     *
     * @param value
     * default value of parameter
     *
     * @return
     * parameter value
     *
     * @throws FabricExchangeException
     * if the stored value is invalid
     */
    private long initParameter(String parameter, long value) throws FabricExchangeException {
        return initParameter(parameter, value, NumericParameterType.ANY);
    }

    /**
     * Initializes long value which must be positive.
     *
     * @param parameter
     * parameter name
     *
     * @param value
     * default value of parameter
     *
     * @return
     * parameter value
     *
     * @throws FabricExchangeException
     * if the stored value is invalid
     */
    private long initPositiveParameter(String parameter, long value) throws FabricExchangeException {
        return initParameter(parameter, value, NumericParameterType.POSITIVE);
    }

    /**
     * Initializes Advanced Parameters
     *
     * @return
     * true if parameters should be saved
     *
     * @throws FabricExchangeException
     * if initialization failed
     */
    private boolean initAdvancedParameters() throws FabricExchangeException {
        macroProcessor = new MacroProcessor();
        
        boolean needStore = false;

        if ( advancedParameters == null ) {
            advancedParameters = new HashMap<String, String>();
            addDefaultAdvancedParameters();
            needStore = true;
        } 
        
        if ( !isAllAdvancedParametersSet() ) {
            needStore = true;
        }

        // Stored values are in seconds and the fields hold milliseconds, so replyTimeout "10"
        // becomes 10000. tokenDelay, accessorMonitorInterval and groupEventQueueMaxDepth are kept
        // unscaled.
        connectionTimeout = initPositiveParameter("connectionTimeout", 10L) * 1000;
        replyTimeout = initPositiveParameter("replyTimeout", 10L) * 1000;
        fastReplyTimeout = initPositiveParameter("fastReplyTimeout", 5L) * 1000;
        longReplyTimeout = initPositiveParameter("longReplyTimeout", 30L) * 1000;
        broadcastReplyTimeout = initPositiveParameter("broadcastReplyTimeout", 15L) * 1000;
        tokenDelay = initPositiveParameter("tokenDelay", 10L);
        tokenMonitorInterval = initPositiveParameter("tokenMonitorInterval", 60L) * 1000;
        // fastFailTimeout is validated as ANY, so zero or a negative count of seconds is accepted
        // and scaled the same way, e.g. -2 becomes -2000.
        fastFailTimeout = initParameter("fastFailTimeout", 120L) * 1000;
        accessorMonitorInterval = initParameter("accessorMonitorInterval", 60L);
        // The results are not kept in a field; the call only validates the stored value or fills
        // in the default -1 so the key exists.
        initParameter("accessorPoolSize", -1L);
        initParameter("accessorPoolExpirationTimeout", -1L);
        initParameter("nodeWeight", 0L, NumericParameterType.NON_NEGATIVE);
        webAppTokenAuthentication = initParameter("webAppTokenAuthentication", true);
        // These two keys are not in the default set or the completeness check, so a map missing
        // only them leaves needStore false even though initParameter adds them to the map.
        groupEventQueueMaxDepth = initPositiveParameter("groupEventQueueMaxDepth", 1000);
        groupEventQueueFlushInterval = initPositiveParameter("groupEventQueueFlushInterval", 60) * 1000;

        // needStore is true when any known key was absent on entry, even though initParameter has
        // since filled the gap in memory; the caller uses it to persist the now-complete map.
        return needStore;
    }

    /**
     * @see FabricExchange#getAdvancedParameter(String)
     */
    @Override
    public synchronized String getAdvancedParameter(String name) {
        return advancedParameters.get(name);
    }
    
    /**
     * @see FabricExchange#setAdvancedParameter(String, String)
     */
    @Override
    public void setAdvancedParameter(String parameter, String value) throws FabricExchangeException {
        // The lookup serves as both the old-value source and the whitelist: only keys already
        // present in advancedParameters can be set, so a key never initialized is rejected as
        // unknown.
        String oldValue = getAdvancedParameter(parameter);
        if ( oldValue == null ) {
            throw new FabricExchangeException(6008, "Unknown Exchange parameter '" + parameter + "'.");
        }
        // Parameters handled in this block are applied and saved on this node only and return
        // early; any other known key falls through to the cluster-wide invoke below.
        synchronized (this) {
            if ( parameter.equals("connectionTimeout") ) {
                if ( !oldValue.equals(value) ) {
                    connectionTimeout = resolvePositiveAdvancedParameter(parameter, value) * 1000;
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("tokenMonitorInterval") ) {
                if ( !oldValue.equals(value) ) {
                    tokenMonitorInterval = resolvePositiveAdvancedParameter(parameter, value) * 1000;
                    // The true flag marks the token monitor interval, while the fastFailTimeout
                    // branch below passes the same setter false with the fast fail value.
                    sysplexSynchronizer.setTokenMonitorInterval(tokenMonitorInterval , true);
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("fastFailTimeout") ) {
                if ( !oldValue.equals(value) ) {
                    fastFailTimeout = resolveAdvancedParameter(parameter, value, NumericParameterType.ANY) * 1000;
                    sysplexSynchronizer.setTokenMonitorInterval(fastFailTimeout, false);
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("accessorMonitorInterval") ) {
                if ( !oldValue.equals(value) ) {
                    accessorMonitorInterval = resolveAdvancedParameter(parameter, value, NumericParameterType.ANY);
                    setAccessorMonitor(true);
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("accessorPoolSize") || parameter.equals("accessorPoolExpirationTimeout") ) {
                if ( !oldValue.equals(value) ) {
                    saveAdvancedParameter(parameter, value);
                }
                return;
            }
            // The group event queue settings are applied in memory but not passed to
            // saveAdvancedParameter, so the map entry keeps its old value.
            if ( parameter.equals("groupEventQueueMaxDepth") ) {
                if ( !oldValue.equals(value) ) {
                    groupEventQueueMaxDepth = resolvePositiveAdvancedParameter(parameter, value);
                }
                return;
            }
            if ( parameter.equals("groupEventQueueFlushInterval") ) {
                if ( !oldValue.equals(value) ) {
                    groupEventQueueFlushInterval = resolvePositiveAdvancedParameter(parameter, value) * 1000;
                }
                return;
            }
        }
        try {
            // Wrapping keeps the declared exception type: FabricExchangeException thrown by the
            // target passes through unchanged and anything else becomes code 6011.
            sysplexSynchronizer.invoke(SET_ADVANCED_PARAMETER_METHOD, parameter, value);
        } catch (Exception e) {
            if ( e instanceof FabricExchangeException ) {
                throw (FabricExchangeException)e;
            }
            throw new FabricExchangeException(6011, "Unexpected exception", e);
        }
    }
    
    // end advanced parameters
	  
	  private void doSetAdvancedParameter(String name, String newValue) throws FabricExchangeException {
		  String oldValue = advancedParameters.get(name);
		  // Only names already present in advancedParameters can be set, so a new parameter must
		  // be seeded into that map before it can be changed.
		  if (oldValue == null)
			  throw new FabricExchangeException(6008, "Unknown Exchange parameter '"+name+"'.");
		  
		  // Setting the value a parameter already has does nothing: there is no rights check, no
		  // save and no broadcast.
		  if (!oldValue.equals(newValue)) {
			  if (inSysplex() &&
		          !context.securityContext.getUser().isAdministrator())
		  			throw new FabricExchangeException(6092,
		  					"User '"+context.getUserName()+"' has insufficient rights to change '"+name+"' parameter.");
			  
			  // validate value format
			  long resolvedValue;
			  // webAppTokenAuthentication is stored as a boolean but travels as a long: true
			  // becomes 1 and false becomes 0, and toBoolean turns any non-zero value back into
			  // true. Every other parameter must be a positive number, except nodeWeight, which
			  // may also be zero.
			  if (name.equals("webAppTokenAuthentication"))
				  resolvedValue = toLong(resolveAdvancedParameter(name, newValue));
			  else
			      resolvedValue = resolveAdvancedParameter(name, newValue,
                         name.equals("nodeWeight") ? NumericParameterType.NON_NEGATIVE
                                                   : NumericParameterType.POSITIVE);
			  // set parameter value and broadcast to all nodes in Sysplex
			  doSetAdvancedParameterCore(name, newValue, resolvedValue, null);
			  // Other nodes get the already-resolved value as well as the raw text, so each node's
			  // listener applies the number this node validated rather than parsing the macro
			  // again.
			  broadcastWithAckToNodes(144, new SetAdvancedParameterData(name, newValue, resolvedValue));
		  }
	  }
	  
	  private static class SetAdvancedParameterData extends CloneableDataObject {
		  String name;
		  String value;
		  long resolvedValue;
		  
		  SetAdvancedParameterData(String name, String value, long resolvedValue) {
			  this.name = name;
			  this.value = value;
			  this.resolvedValue = resolvedValue;
		  }
	  }
	  
	  private class SetAdvancedParameterEventListener
	  	extends InternalEventListenerWithAck<SetAdvancedParameterData, ExchangeConnection> {
		  @Override
		  void onEvent(FabricAddress sourceAddress, SetAdvancedParameterData data, ExchangeConnection connection) //NOSONAR
				  throws Exception { //NOSONAR
		      doSetAdvancedParameterCore(data.name, data.value, data.resolvedValue, sourceAddress);
		  }

      private SetAdvancedParameterEventListener() {
         super();
      }
	  }
	  
	  private void doSetAdvancedParameterCore(String name, String value, long resolvedValue, FabricAddress sourceAddress) {
		  if (name.equals("nodeWeight")) {
		    // A null sourceAddress means the change was made on this node. Only the node where
		    // nodeWeight was set saves it, while other nodes just update their copy of that node's
		    // weight. An unknown sender is ignored.
		    if (sourceAddress == null) {
			  // set weight of this node
		      node.setWeight(resolvedValue);
			  // save parameter locally (weight is saved only on the node where it was set)
		      saveAdvancedParameter(name, value);
		    }
		    else {
		      FabricNode fabricNode = getFabricNode(sourceAddress);
		      if (fabricNode != null) {
		        // set weight of another node
		        fabricNode.setWeight(resolvedValue);
		      }
		    }  
		  }
		  else {
		    if (name.equals("replyTimeout")) {
		      // Advanced parameters are kept in seconds, but the timeout fields hold milliseconds.
		      // For example, a value of 30 becomes 30000.
		      replyTimeout = resolvedValue*1000L;
		    }
		    else if (name.equals("fastReplyTimeout")) {
		      fastReplyTimeout = resolvedValue*1000L;
		    }
		    else if (name.equals("longReplyTimeout")) {
		    	longReplyTimeout = resolvedValue*1000L;
		    }
		    else if (name.equals("broadcastReplyTimeout")) {
		      broadcastReplyTimeout = resolvedValue*1000L;
		      // The client broadcast timeout is derived from broadcastReplyTimeout and
		      // fastReplyTimeout, so it has to be recomputed after either one changes.
		      setClientBroadcastReplyTimeout();
		    }
		    else if (name.equals("tokenDelay")) {
		      // tokenDelay is applied as given, in milliseconds, without scaling.
		      tokenDelay = resolvedValue;
		    }
			  else if (name.equals("webAppTokenAuthentication")) {
				  webAppTokenAuthentication = toBoolean(resolvedValue);
			  }
		    // Names with no branch above, such as accessorPoolSize, are still saved to the map,
		    // but no field is updated here.
		    saveAdvancedParameter(name, value);
		  }
	  }
	  
	  private void saveAdvancedParameter(String name, String value) {
      advancedParameters.put(name, value);
      context.saveExchange();
	  }
	  
	  @Override
	  public synchronized List<String> listAdvancedParameters() {
	    return new ArrayList<>(advancedParameters.keySet());
	  }

	  private long resolvePositiveAdvancedParameter(String name, String value)
	    throws FabricExchangeException {
	    return resolveAdvancedParameter(name, value, NumericParameterType.POSITIVE);
	  }
	  
	  private long resolveAdvancedParameter(String name, String value, NumericParameterType type)
	    throws FabricExchangeException {
		long result;
		// Macros are expanded before parsing, so a stored value may be an expression and not a
		// literal number.
		value = macroProcessor.process(value);
	    try {
	        result = Long.parseLong(value);
	        // A range violation throws error 6007 from validate. Only a parse failure is turned
	        // into error 6006 here.
	        type.validate(name, result);
	        return result;
	    }
	    catch (NumberFormatException e) {
	        throw new FabricExchangeException(6006, "Parameter '"+name+"' has invalid format.", e);
		}
	  }
	  
	  private long resolveAdvancedParameter(String name) {
		  // This overload does no validation. It throws NumberFormatException if the stored value
		  // is not numeric, and it fails if the name is absent.
		  return Long.parseLong(macroProcessor.process(advancedParameters.get(name)));
	  }
	  
	  
	  private boolean resolveAdvancedParameter(String name, String value)
		    throws FabricExchangeException {
			// Boolean.parseBoolean never fails: any text other than a case-insensitive "true"
			// yields false, so this format check cannot reject a value.
			return Boolean.parseBoolean(macroProcessor.process(value));
	  }
	  
	  private static long toLong(boolean bValue) {
		  return bValue? 1L : 0L;
	  }
	  
	  private static boolean toBoolean(long nValue) {
		  return nValue != 0L;
	  }

	  // returns true if some parameter was changed
	  private boolean synchronizeAdvancedParameters(Map<String, String> parameters) {
	    long value;
	    boolean needSave = false;
	    // Only values greater than zero are applied. The result of -1 from updateParameter also
	    // means "unchanged or unparsable", so the same test rejects both.
	    if ((value = updateParameter("replyTimeout", parameters)) > 0L) {
	      replyTimeout = value*1000L;
	      needSave = true;
	    }
	    if ((value = updateParameter("fastReplyTimeout", parameters)) > 0L) {
	      fastReplyTimeout = value*1000L;
	      needSave = true;
	    }
	    if ((value = updateParameter("longReplyTimeout", parameters)) > 0L) {
	      longReplyTimeout = value*1000L;
	      needSave = true;
	    }
	    if ((value = updateParameter("broadcastReplyTimeout", parameters)) > 0L) {
	      broadcastReplyTimeout = value*1000L;
	      // The derived client timeout must follow every change to broadcastReplyTimeout.
	      setClientBroadcastReplyTimeout();
	      needSave = true;
	    }
	    if ((value = updateParameter("tokenDelay", parameters)) > 0L) {
	      tokenDelay = value;
	      needSave = true;
	    }
	    
	    return needSave;
	  }
	  
	  // returns the new numeric value, or -1 if the parameter is unchanged or not numeric
	  private long updateParameter(String name, Map<String, String> newParameters) {
	    String oldValue = advancedParameters.get(name);
	    String newValue = newParameters.get(name);
	    // Names missing from either map are skipped. The new text is stored before it is parsed,
	    // so an unparsable value still replaces the old one.
	    if (oldValue != null && newValue != null && !oldValue.equals(newValue)) {
          advancedParameters.put(name, newValue);
	      try {
			return Long.parseLong(macroProcessor.process(newValue));
		  } catch (NumberFormatException e) {
			// reported as -1 below
		  }
	    }
	    return -1L;
	  }
	  
	  private void printParameters() {
		    List<ConfigurationParameter> parameters = getConfigurationParameters();
		    // determine maximum width of column(s)
		    int nParameterNameColumnWidth = 0, nParameterValueColumnWidth = 0;
		    for (ConfigurationParameter parameter : parameters) {
		      if (parameter.name.length() > nParameterNameColumnWidth)
		        nParameterNameColumnWidth = parameter.name.length();
		      // A null value would throw here. addParameter can store a null value when it is
		      // given no suffix.
		      if (parameter.value.length() > nParameterValueColumnWidth)
		        nParameterValueColumnWidth = parameter.value.length();
		    }

		    // prepare output to log
		    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		    PrintStream stream = new PrintStream(buffer);

		    // The border covers both columns plus the three spaces that separate them in the
		    // format string.
		    char[] borderArray = new char[nParameterNameColumnWidth + nParameterValueColumnWidth + 3];
		    Arrays.fill(borderArray, '-');
		    String border = new String(borderArray);
		    // Names are left-aligned and padded to the widest name. For example, with a width of
		    // 12, "tokenDelay" is followed by 2 padding spaces and then the 3-space gap.
		    String format = "\t%1$-" + nParameterNameColumnWidth + "s   %2$s \n";
		    stream.println("\t" + border);
		    // print parameters one by one
		    for (ConfigurationParameter parameter : parameters)
		      stream.printf(format, parameter.name, parameter.value);
		    stream.println("\t" + border);
		    stream.close();

		    // produce log
		    logInfo("Fabric Exchange parameters:\n" + buffer.toString());
		  }
	
	static class ConfigurationParameter {
		String name;
		String value;
		boolean global;
		String description;
		
		ConfigurationParameter(String name, String value, boolean global, String description) {
			this.name = name;
			this.value = value;
			this.global = global;
			this.description = description;
		}
	}
	
	List<ConfigurationParameter> getConfigurationParameters() {
		List<ConfigurationParameter> parameters = new ArrayList<>();
		
		String accessorPoolExpirationTimeout = getAdvancedParameter("accessorPoolExpirationTimeout");
		// Throws NumberFormatException if the stored value is not a plain number, because macros
		// are not expanded here. The unit is only appended to positive values, since zero or less
		// means idle accessors are never closed.
		if (Long.parseLong(accessorPoolExpirationTimeout) > 0L)
			accessorPoolExpirationTimeout = accessorPoolExpirationTimeout + " seconds";
		
		addParameter("anonymousRegistration", anonymousRegistration, true, "Enables or disables anonymous registration of new users.", parameters);
		addParameter("anonymousUser", anonymousUser, true, "Initial state of anonymously registered users.", parameters);
		addParameter("replyTimeout", replyTimeout/1000L, "seconds", true, "Waiting time for reply for internal standard requests.", parameters);
		addParameter("fastReplyTimeout", fastReplyTimeout/1000L, "seconds", true, "Waiting time for reply for internal fast requests.", parameters);
		addParameter("longReplyTimeout", longReplyTimeout/1000L, "seconds", true, "Waiting time for reply for internal long requests.", parameters);
		addParameter("broadcastReplyTimeout", broadcastReplyTimeout/1000L, "seconds", true, "Waiting time for reply for internal broadcast requests.", parameters);
		addParameter("tokenDelay", tokenDelay, "milliseconds", true, "Delay (in milliseconds) before passing the synchronization token to the next node.", parameters);
		addParameter("webAppTokenAuthentication", webAppTokenAuthentication, true, "Enables or disables user authentication with a Web Application Token.", parameters);
		addParameter("workerPoolSize", workerPoolSize, false, "Size of the main thread pool (number of threads in the pool).", parameters);
		addParameter("workerPoolType", workerPoolType, false, "Type of the main thread pool.", parameters);
		addParameter("systemWorkerPoolSize", systemWorkerPoolSize, false, "Size of the internal thread pool (number of thread in the pool).", parameters);
		addParameter("systemWorkerPoolType", systemWorkerPoolType, false, "Type of the internal thread pool.", parameters);
		addParameter("scavenger.reconnectAttempts", scavenger.reconnectAttempts, false, "Number of reconnect attempts which will be made by the Scavenger thread.\nZero value means that the Scavenger will not attempt to reconnect.\nNegative value means that the Scavenger will try to reconnect infinitely (until successful connection).", parameters);
		addParameter("scavenger.reconnectInterval", scavenger.reconnectInterval, "seconds", false, "Time between successive reconnect attempts which will be made by the Scavenger thread.", parameters);
		addParameter("threadMonitorInterval", threadMonitorInterval, "seconds", false, "Time between iterations in the monitor that observes a state of the JVM threads.\nNon-positive value means that this monitor is disabled.", parameters);
		addParameter("blockedThreadAdvisoryThreshold", blockedThreadAdvisoryThreshold, "seconds", false, "Timeout for a blocked thread, after which [advisory.BlockedThread] advisory is raised.\nNon-positive value means that the advisory will not be raised.", parameters);
		addParameter("connectionTimeout", connectionTimeout/1000L, "seconds", false, "Waiting time for establishing outgoing connections.", parameters);
		// Divided by 1000 like the millisecond timeouts, even though tokenMonitorInterval and
		// fastFailTimeout start out with small values.
		addParameter("tokenMonitorInterval", tokenMonitorInterval/1000L, "seconds", false, "Time between iterations in the monitor that observes a state of the synchronization token.", parameters);
		addParameter("fastFailTimeout", fastFailTimeout/1000L, "seconds", false, "Waiting time for a synchronization token before moving the node to a standalone mode).", parameters);
		addParameter("accessorMonitorInterval", accessorMonitorInterval, "seconds", false, "Time between successive repeats in the monitor which observes a state of accessors in the node.\nNon-positive value means that this monitor is disabled.", parameters);
		addParameter("accessorPoolSize", getAdvancedParameter("accessorPoolSize"), false, "Maximum number of accessors in the pool of a component (dataspace or service).\nSuch pools are used in RPL scripts. Non-positive value means that the pool is not be used.", parameters);
		addParameter("accessorPoolExpirationTimeout", accessorPoolExpirationTimeout, false, "Waiting time before closing an idle accessor in the pool.\nNon-positive value means that idle accessors in the pool will not be closed.", parameters);
		addParameter("nodeWeight", getAdvancedParameter("nodeWeight"), false, "Weight of the node in Sysplex. It specifies a priority of the node in various situations.\nParticularly, it is used by accessors to select a specific node if the node name is not specified.", parameters);
		addParameter("clientThresholds", getClientThresholdsString(), false, "Set of thresholds for the number of external (remote) clients currently connected to the node.\nUpon reaching the threshold, the advisory [advisory.fabric.ClientThreshold] is raised.\nSupported protocol values are TLP, HTTP, XMPP and * (means any client).\nNon-positive threshold value means that the advisory will not be raised for the specified protocol.", parameters);
		
		return parameters;
	}
	
	private static void addParameter(String name, Object value, List<ConfigurationParameter> parameters) {
		addParameter(name, value, false, null, parameters);
	}
	
	private static void addParameter(String name, Object value, String description, List<ConfigurationParameter> parameters) {
		addParameter(name, value, false, description, parameters);
	}
	
	private static void addParameter(String name, Object value, boolean global, String description, List<ConfigurationParameter> parameters) {
		parameters.add(new ConfigurationParameter(name, value != null? value.toString() : null, global, description));
	}
	
	private static void addParameter(String name, Object value, String suffix, boolean global, String description, List<ConfigurationParameter> parameters) {
		// A null value is shown as the suffix with a leading space, for example " seconds".
		parameters.add(new ConfigurationParameter(name, (value != null? value.toString() + ' ' : ' ') + suffix, global, description));
	}
	
	void setClientBroadcastReplyTimeout() {
		// half of broadcastReplyTimeout, but not less than fastReplyTimeout
		clientBroadcastReplyTimeout = Math.max(broadcastReplyTimeout/2L, fastReplyTimeout);
	}

   private class EstablishConnectionRequestListener
         extends InternalRequestListener<RoutingTable.Link, ExchangeConnection> {
      private EstablishConnectionRequestListener() {
         super();
      }

      @Override
      InternalEvent onRequest(FabricAddress sourceAddress, RoutingTable.Link link,
            ExchangeConnection connection) throws FabricException {
         // The connection is bound to the source address first and then cast to a node connection
         // to bind the routing link. Any other connection type fails with ClassCastException.
         bindConnection(connection, sourceAddress);
         ((NodeExchangeConnection) connection).bind(link);
         RuntimeExchange.this.logInfo("Peer link created: Node " + node.getFullPrintName()
               + " <==> Node " + getNodePrintName(sourceAddress) + ", DIRECT.");
         return EmptyEvent.defaultInstance;
      }
   }

   private class AddRoutingLinkEventListener
         extends InternalEventListenerWithAck<RoutingTable.Link, ExchangeConnection> {
      private AddRoutingLinkEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, RoutingTable.Link link, ExchangeConnection connection)
            throws Exception {
         routingTable.addLink(link);
      }
   }

    /**
     * Acknowledgements go back as special internal events tagged with the type and source node set
     * by the subclass before it replies.
     */
    abstract class SpecialInternalEventListenerWithAck<TEventData,
            TConnection extends AbstractExchangeConnection>
            extends InternalEventListenerWithAck<TEventData, TConnection> {
      byte eventType;
      String sourceNodeName;

      SpecialInternalEventListenerWithAck() {
         super();
      }

      void setAcknowledgementParameters(byte eventType, String sourceNodeName) {
         this.eventType = eventType;
         this.sourceNodeName = sourceNodeName;
      }

      @SuppressWarnings("unchecked") @Override
      void acknowledgeBroadcast(TEventData eventData, TConnection connection,
            FabricAddress nodeAddress, Object data) throws FabricException {
         connection.raiseInternalEventSpecial(eventType, sourceNodeName,
               RuntimeExchange.this.createInternalEvent(49, data));
         logReplied(eventData);
      }
    }

    /**
     * Processes events on the system thread pool, or in the calling thread
     * when the pool rejects the task.
     */
    abstract class UserInternalEventListenerWithAck<TEventData, TConnection extends AbstractExchangeConnection>
            extends ConcurrentInternalEventListenerWithAck<TEventData, TConnection> {
      UserInternalEventListenerWithAck() {
         super();
      }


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
      int getAckEventId() {
         // Replies from these listeners use ack event id 51, not the default acknowledgement.
         return 51;
      }
    }

   private class NodeDisconnectEventListener
         extends SpecialInternalEventListenerWithAck<FabricAddress, ExchangeConnection> {
      private NodeDisconnectEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, FabricAddress nodeAddress, ExchangeConnection connection)
            throws Exception {
         // The connection is marked disconnected only when the address names a node that has a
         // direct connection here. Removal below still runs for any node that is known.
         if (nodeConnections.containsKey(nodeAddress)) {
            connection.isDisconnected = true;
         }
         FabricNode removedNode = getFabricNode(nodeAddress);
         if (removedNode != null) {
            // Acknowledgement parameters are set before the node is removed, so the reply can
            // still name the node. Event type 5 is the same id this listener is registered under.
            setAcknowledgementParameters((byte) 5, removedNode.getName());
            removeFabricNode(removedNode, true, false);
            // The scavenger is restarted after a node is removed, so the sysplex topology is
            // rechecked for the gap.
            scavenger.start();
         }
      }
   }

   private class NodeDisconnectConfirmEventListener
         extends InternalEventListener<String, ExchangeConnection> {
      private NodeDisconnectConfirmEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, String nodeName, ExchangeConnection connection)
            throws Exception {
         // Once a disconnect is confirmed, the node leaves the pending set and the token check is
         // forced right away instead of waiting for its normal schedule.
         disconnectedNodes.remove(nodeName);
         sysplexSynchronizer.forcedCheckToken();
      }
   }

   private class NodeDetachEventListener
         extends InternalEventListenerWithAck<NodeDetachData, ExchangeConnection> {
      private NodeDetachEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, NodeDetachData data, ExchangeConnection connection)
            throws Exception {
         doDetachNodeCore(data.nodeAddress, data.startScavenger, false);
      }
   }

   private class ChangeDataConstraintEventListener
         extends InternalEventListenerWithAck<AbstractFabricDataConstraint.Updater, ExchangeConnection> {
      private ChangeDataConstraintEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, AbstractFabricDataConstraint.Updater updater,
            ExchangeConnection connection) throws Exception {
         doChangeDataConstraint(updater, null, false);
      }
   }

   /**
    * Maps internal event and request ids to their listeners. Events and requests are registered
    * through separate methods, so the same id can appear in both, for example 105, 140 and 143.
    * Security listeners are added only when security is enabled, and the DropBox join service only
    * on a management node.
    */
   @Override
   void addInternalListeners() {
      addInternalEventListener(102, new JoinConfirmEventListener());
      addInternalEventListener(106, new SyncLevel1BackwardEventListener());
      addInternalEventListener(107, new SyncLevel2BackwardEventListener());
      addInternalEventListener(109, new SyncLevel12ForwardEventListener());
      addInternalEventListener(105, new SyncLevel3EventListener());
      addInternalEventListener(5, new NodeDisconnectEventListener());
      addInternalEventListener(110, new NodeDisconnectConfirmEventListener());
      addInternalEventListener(111, new NodeForcedDisconnectEventListener());
      addInternalEventListener(112, new NodeForcedDisconnectConfirmEventListener());
      addInternalEventListener(115, new AddRoutingLinkEventListener());
      addInternalEventListener(116, new RemoveRoutingLinkEventListener());
      addInternalEventListener(8, new AddEndpointEventListener());
      addInternalEventListener(9, new RemoveEndpointEventListener());
      addInternalEventListener(10, new AddComponentEventListener());
      addInternalEventListener(11, new ChangeComponentEventListener());
      addInternalEventListener(12, new ChangeConsumerEventListener());
      addInternalEventListener(13, new ChangeEventCacheEventListener());
      addInternalEventListener(18, new AddDataConstraintEventListener());
      addInternalEventListener(19, new RemoveDataConstraintEventListener());
      addInternalEventListener(20, new ChangeDataConstraintEventListener());
      addInternalEventListener(117, new UpdateGlobalVariablesEventListener());
      addInternalEventListener(120, new SetAnonymousRegistrationEventListener());
      addInternalEventListener(159, new SetAnonymousUserEventListener());
      addInternalEventListener(35, new RuntimeStartAcceptorEventListener());
      addInternalEventListener(36, new RuntimeStopAcceptorEventListener());
      addInternalEventListener(121, new AddExtensionJarEventListener());
      addInternalEventListener(122, new RemoveExtensionJarEventListener());
      addInternalEventListener(160, new AddJarEventListener());
      addInternalEventListener(161, new RemoveJarEventListener());
      addInternalEventListener(123, new AddPackageEventListener());
      addInternalEventListener(124, new RemovePackageEventListener());
      addInternalEventListener(125, new LoadPackageEventListener());
      addInternalEventListener(126, new UnloadPackageEventListener());
      addInternalEventListener(156, new ValidatePackageEventListener());
      addInternalEventListener(127, new AddSemanticTypeEventListener());
      addInternalEventListener(128, new RemoveSemanticTypeEventListener());
      addInternalEventListener(129, new AddEventPrototypeEventListener());
      addInternalEventListener(130, new RemoveEventPrototypeEventListener());
      addInternalEventListener(24, new AddReplicationEntityEventListener());
      addInternalEventListener(25, new RemoveReplicationEntityEventListener());
      addInternalEventListener(26, new ChangeReplicationEntityEventListener());
      addInternalEventListener(137, new AddTimeWindowEventListener());
      addInternalEventListener(138, new RemoveTimeWindowEventListener());
      addInternalEventListener(139, new ChangeTimeWindowEventListener());
      addInternalEventListener(135, new TokenRestartEventListener());
      addInternalEventListener(136, new TokenMonitorEventListener());
      addInternalEventListener(141, new UpdateDirectoryTableEventListener());
      addInternalEventListener(44, new CreateGroupEventListener());
      addInternalEventListener(45, new DropGroupEventListener());
      addInternalEventListener(46, new AddGroupMemberEventListener());
      addInternalEventListener(47, new RemoveGroupMemberEventListener());
      addInternalEventListener(140, new SchedulerOperationEventListener());
      addInternalEventListener(142, new StatsMonitorOperationEventListener());
      addInternalEventListener(143, new SlangOperationEventListener());
      addInternalEventListener(144, new SetAdvancedParameterEventListener());
      addInternalEventListener(145, new NodeDetachEventListener());
      addInternalEventListener(134, new SurveyEventListener());
      addInternalEventListener(147, new RoutedContainerRequestEventListener());
      addInternalEventListener(148, new ApiKeyReplicationRequestEventListener());
      addInternalEventListener(54, new ModeratorOperationEventListener());
      addInternalEventListener(149, new CheckEventFlowsEventListener());
      addInternalEventListener(150, new SetTimezoneEventListener());
      addInternalEventListener(151, new GetSemanticTypeDependenciesEventListener());
      addInternalEventListener(152, new CheckSemanticTypeDependenciesEventListener());
      addInternalEventListener(153, new UpdateGlobalCounterEventListener());
      addInternalEventListener(154, new DropBoxTableSynchronizationEventListener());
      addInternalEventListener(157, new GetExclusionListEventListener());
      addInternalEventListener(158, new UpdatePackageEventListener());

      // Internal Requests listeners:
      addInternalRequestListener(101, new JoinRequestListener());
      addInternalRequestListener(103, new SyncLevel1RequestListener());
      addInternalRequestListener(104, new SyncLevel2RequestListener());
      addInternalRequestListener(105, new SyncLevel3RequestListener());
      addInternalRequestListener(108, new SyncForwardRequestListener());
      addInternalRequestListener(113, new EstablishConnectionRequestListener());
      addInternalRequestListener(2, new ClientConnectRequestListener());
      addInternalRequestListener(4, new ClientConnectConfirmRequestListener());
      addInternalRequestListener(3, new ClientDisconnectRequestListener());
      addInternalRequestListener(14, new ClientAddEndpointRequestListener());
      addInternalRequestListener(15, new ClientRemoveEndpointRequestListener());
      addInternalRequestListener(16, new ClientChangeComponentRequestListener());
      addInternalRequestListener(17, new ClientChangeConsumerRequestListener());
      addInternalRequestListener(21, new ClientAddDataConstraintRequestListener());
      addInternalRequestListener(22, new ClientRemoveDataConstraintRequestListener());
      addInternalRequestListener(23, new ClientChangeDataConstraintRequestListener());
      addInternalRequestListener(27, new NodeGetCachedEventsRequestListener());
      addInternalRequestListener(28, new ClientGetCachedEventsRequestListener());
      addInternalRequestListener(30, new PingRequestListener());
      addInternalRequestListener(31, new IsSecurityEnabledRequestListener());
      addInternalRequestListener(34, new RepositoryAccessorRequestListener());
      addInternalRequestListener(131, new GetManagementNodeObjectRequestListener());
      addInternalRequestListener(37, new ExportSemanticTypeRequestListener());
      addInternalRequestListener(38, new ImportSemanticTypeRequestListener());
      addInternalRequestListener(39, new ExportEventPrototypeRequestListener());
      addInternalRequestListener(40, new ImportEventPrototypeRequestListener());
      addInternalRequestListener(42, new EventCacheOperationRequestListener());
      addInternalRequestListener(41, new EventConsumerOperationRequestListener());
      addInternalRequestListener(140, new SchedulerOperationRequestListener());
      addInternalRequestListener(44, new ClientCreateGroupRequestListener());
      addInternalRequestListener(45, new ClientDropGroupRequestListener());
      addInternalRequestListener(46, new ClientAddGroupMemberRequestListener());
      addInternalRequestListener(47, new ClientRemoveGroupMemberRequestListener());
      addInternalRequestListener(143, new SlangOperationRequestListener());
      addInternalRequestListener(52, new CreateFactoryConnectionComponentRequestListener());
      addInternalRequestListener(53, new FactoryConnectionComponentAccessorCreatedRequestListener());
      addInternalRequestListener(135, new TokenRestartRequestListener());
      addInternalRequestListener(54, new ModeratorOperationRequestListener());
      addInternalRequestListener(147, new RoutedContainerRequestRequestListener());
      addInternalRequestListener(56, new CloseAccessorsRequestListener());
      addInternalRequestListener(57, new GlobalCounterOperationRequestListener());
      addInternalRequestListener(155, new DropBoxTableSynchronizationRequestListener());

      if (context.isSecurityEnabled()) { // Security enabled.
         addInternalEventListener(119, new SecurityUpdateEventListener());
         addInternalEventListener(132, new IsOwnerActiveEventListener());
         addInternalEventListener(133, new GetOwnerComponentsEventListener());
         addInternalRequestListener(32, new SecurityManagerOperationRequestListener());
         addInternalRequestListener(33, new AnonymousRegistrationRequestListener());
      }

      if (context.getNodeRole() == FabricNodeRole.MANAGEMENT_NODE) {   // Services for MNode only.
         addInternalRequestListener(58, new DropBoxItemJoinToMNodeRequestListener());
      }
   }

   @Override
   protected void doDestroy() {
      // On destroy, the jar directory is deleted together with its contents.
      FileIOUtils.deleteFileDir(jarsDir);
   }

   @Override
   protected boolean isRuntime() {
      return true;
   }

   void setContext(RuntimeContext context) {
      this.context = context;
   }

   protected PeerState getPeerState() {
      return peerState;
   }

   @Override
   void doStart() {
      logDebug("Runtime Exchange starting...");
      dispatcher.start();
      // The thread monitor is optional and is started only when present.
      if (threadMonitor != null) {
         threadMonitor.start();
      }
      startAccessorMonitor();
      logInfo("Runtime Exchange started.");
   }

   @Override
   void doStop() {
      Trace.logDebug(this, "Runtime Exchange stopping...");
      // The base stop runs before the accessor and thread monitors are destroyed, and the
      // dispatcher is stopped last.
      super.doStop();
      destroyAccessorMonitor();
      destroyThreadMonitor();
      dispatcher.stop();
      Trace.logInfo(this, "Runtime Exchange stopped.");
   }

   /**
    * Sets the shutting-down flag before detaching, so handlers running during detach can see that
    * this exchange is going away. The node leaves the sysplex first, and then clients and
    * diagnostic sessions are closed.
    */
   void detach(long timeout) {
      isShuttingDown = true;
      detachFromSysplex(false, timeout);
      detachClients();
      closeDiagnosticSessions();
   }

   /**
    * Returns only the node acceptors whose protocol matches exactly. If none match, the list is
    * empty.
    */
   protected List<LinkAddress> getAcceptors(LinkProtocol protocol) {
      return node.getAcceptors().stream().filter(linkAddress -> linkAddress.getProtocol() ==
            protocol).collect(Collectors.toList());
   }

   protected List<LinkAddress> getTLPAcceptors() {
      return getAcceptors(LinkProtocol.TLP);
   }

   /**
    * Allocator failures are rewrapped as ExchangeException and keep the original cause.
    */
   private short acquireNodeNumber() throws ExchangeException {
      try {
         return nodeNumberAllocator.getNumber();
      } catch (NumberAllocatorException exception) {
         throw new ExchangeException("Allocation of node number failed.", exception);
      }
   }

   /**
    * A component address combines this node's fabric address with a freshly allocated component
    * number.
    */
   private FabricAddress acquireAddress() throws ExchangeException {
      try {
         return new FabricAddress(node.getFabricAddress(), componentNumberAllocator.getNumber());
      } catch (NumberAllocatorException exception) {
         throw new ExchangeException("Acquiring of Fabric Address failed.", exception);
      }
   }

   private void acquireAddress(AbstractFabricComponent component) throws ExchangeException {
      component.getContextId().acquire(acquireAddress());
   }

   private void releaseAddress(FabricAddress address) {
      componentNumberAllocator.releaseNumber(address.getComponentNumber());
   }

   /**
    * Returns the component number to the allocator and then releases the component's context id,
    * which undoes the acquire step.
    */
   private void releaseAddress(FabricComponent component) {
      releaseAddress(component.getFabricAddress());
      component.getContextId().release();
   }

   abstract class AbstractJoinRequestListener<TRequestData, TConnection extends
         AbstractExchangeConnection> extends InternalRequestListener<TRequestData, TConnection> {
      AbstractJoinRequestListener() {
         super();
      }

      @Override
      InternalEvent onRequest(FabricAddress sourceAddress, TRequestData data, TConnection connection)
            throws Exception {
         // The join monitor is suspended while a join-related request is handled and is always
         // resumed in finally. A request that throws therefore never leaves the monitor suspended.
         sysplexSynchronizer.suspendJoinMonitor();
         try {
            InternalEvent reply = doOnRequest(sourceAddress, data, connection);
            return reply;
         } finally {
            sysplexSynchronizer.resumeJoinMonitor();
         }
      }

      abstract InternalEvent doOnRequest(FabricAddress sourceAddress, TRequestData data,
            TConnection connection) throws Exception;
   }

   // Methods for support of sysplex Join monitor.
   boolean isJoinInProgress() {
      return sysplexSynchronizer.joinInProgress;
   }

   Pair<Boolean, Throwable> joinSysplex(boolean firstTime, boolean noJoin) throws Exception {
      // Goes through the sysplex synchronizer instead of calling doJoinSysplex directly, which
      // keeps joins in order with other synchronizer work. The false argument is passed as
      // fromScavenger.
      return (Pair) sysplexSynchronizer.invoke(JOIN_SYSPLEX_METHOD, false, firstTime, noJoin);
   }

   /**
    * Runs the join loop and reports whether a real join happened together with the last join
    * error, or null when the final attempt succeeded. The join-in-progress flag is cleared in
    * finally, so a failure anywhere in the method never leaves it set.
    */
   private Pair<Boolean, Throwable> doJoinSysplex(boolean fromScavenger, boolean firstTime,
         boolean noJoin) {
      isJoinInProgress = true;
      try {
         // A join started outside the scavenger stops it first and recomputes discovery and
         // missing links. This keeps the scavenger from acting on the sysplex at the same time and
         // refreshes the absent-node set the loop below reads. When the scavenger itself calls
         // this, it has already done this work.
         if (!fromScavenger) {
            scavenger.stop();
            scavenger.calculateDiscoveryLinks();
            scavenger.findMissingLinks();
         }
         boolean isRealJoin = false;
         Throwable joinError = null;
         // With noJoin set, no join is attempted, but completion processing still runs and the
         // result is (false, null).
         if (!noJoin) {
            // Keeps attempting joins until the scavenger reports no absent nodes. A failed attempt
            // does not leave the loop; the next pass retries, and only the last attempt's error is
            // returned.
            while (!scavenger.absentNodes.isEmpty()) {
               isRealJoin = true;
               // The peer state is chosen on every pass: merging when already in a sysplex,
               // rejoining when called from the scavenger, and joining otherwise. A later pass can
               // therefore switch from joining to merging once the first attempt has placed this
               // node in a sysplex.
               peerState = inSysplex() ? PeerState.MERGING_SPX : fromScavenger
                     ? PeerState.REJOINING_SPX : PeerState.JOINING_SPX;
               onSysplexUpdate(ModeratorAdvisoryType.ATTACHING_TO_SYSPLEX, null);
               logInfo("Node " + getNodePrintName() + " is " + getPeerStateInfo() + "...");
               try {
                  doJoinSysplex();
                  // Success clears any error from an earlier failed pass, so the returned error
                  // reflects only the final attempt.
                  joinError = null;
               } catch (Throwable exception) {
                  joinError = processJoinFailure(exception);
               }
            }
         }
         processJoinCompletion(fromScavenger, firstTime, noJoin, isRealJoin);
         return new Pair<>(isRealJoin, joinError);
      } finally {
         isJoinInProgress = false;
      }
   }

    private static class SyncSemanticData extends CloneableDataObject
    {
        String jarDir;
        List<String> extJARs;
        Map<String, SyncPackageData> packages;
        Map<String, SemanticType> semanticTypes;

        /**
         * Creates a shallow copy that carries only the packages map; the other fields are left unset.
         */
        SyncSemanticData(SyncSemanticData other) {
            packages = other.packages;
        }

        SyncSemanticData(String jarDir, List<String> extJARs, Map<String, SyncPackageData> packages,
                         Map<String, SemanticType> semanticTypes)
        {
            this.jarDir = jarDir;
            this.extJARs = extJARs;
            this.semanticTypes = semanticTypes;
            this.packages = packages;
        }

        File getJarDir()
        {
            return new File(jarDir);
        }
    }

    private static class SyncLevel2Data extends SyncSemanticData
    {
        Set<String> requestedExtJARs;
        Set<String> requestedSemanticTypes;

        SyncLevel2Data(SyncSemanticData semanticData, SyncLevel1ReplyData sync1Data)
        {
            super(semanticData.jarDir, semanticData.extJARs, semanticData.packages, semanticData.semanticTypes);

            requestedExtJARs = sync1Data.extJARs;
            requestedSemanticTypes = sync1Data.semanticTypes;
        }
    }

    private static class SyncLevel2BackwardData extends CloneableDataObject
    {
        ReplicationRules.ExclusionList exclusionList;
        SyncSemanticData semanticData;
        List<String> duplicatedExtJARs;
        List<String> duplicatedLibJARs;

        SyncLevel2BackwardData(ReplicationRules.ExclusionList exclusionList, SyncSemanticData semanticData,
                               List<String> duplicatedExtJARs, List<String> duplicatedLibJARs)
        {
            this.exclusionList = exclusionList;
            this.semanticData = semanticData;
            this.duplicatedExtJARs = duplicatedExtJARs;
            this.duplicatedLibJARs = duplicatedLibJARs;
        }
    }

    private static class SyncLevel12ForwardData extends AbstractSyncLevel12Data
    {
        Map<String, Byte> clusterNumbers;
        SyncSemanticData semanticData;

        SyncLevel12ForwardData(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups,
                               List<RoutingTable.Link> routingLinks, SysGlobals sysGlobals, DirectoryTable table,
                               Map<String, TimeWindow> timeWindows,
                               Map<String, DomainConstraintReferenceImpl> domains,
                               Map<String, RangeConstraintReferenceImpl> ranges, long globalCounter,
                               ByteNumberAllocator clusterNumberAllocator,
                               ShortNumberAllocator nodeNumberAllocator, Map<String, Byte> clusterNumbers)
        {
            super(fabricNodes, fabricGroups, routingLinks, sysGlobals, table, timeWindows, domains, ranges,
                    globalCounter, clusterNumberAllocator, nodeNumberAllocator);

            this.clusterNumbers = clusterNumbers;
        }
    }

    private static class SyncForwardData extends CloneableDataObject
    {
        SyncLevel12ForwardData level12Data;
        Map<Prototype, ImmutableEventDatagram> eventPrototypes;

        SyncForwardData(SyncLevel12ForwardData level12Data, Map<Prototype, ImmutableEventDatagram> eventPrototypes)
        {
            this.level12Data = level12Data;
            this.eventPrototypes = eventPrototypes;
        }
    }

    private static class SyncLevel3Data extends CloneableDataObject
    {
        Map<Prototype, ImmutableEventDatagram> eventPrototypes;

        SyncLevel3Data(Map<Prototype, ImmutableEventDatagram> eventPrototypes)
        {
            this.eventPrototypes = eventPrototypes;
        }
    }

    private static class SyncLevel3RequestData extends SyncLevel3Data
    {
        Set<String> requestedEventPrototypes;

        SyncLevel3RequestData(Map<Prototype, ImmutableEventDatagram> eventPrototypes,
                              Set<String> requestedEventPrototypes)
        {
            super(eventPrototypes);

            this.requestedEventPrototypes = requestedEventPrototypes;
        }
    }

    private void doJoinSysplex() throws Throwable
    {
        File jarDir = null;
        ExchangeConnection connection = connectToFirstNode();

        try {
            List<FabricNode> fabricNodesCopy = getFabricNodesForReply(false);
            List<FabricGroup> fabricGroups = groupManager.getGroups();

            SyncLevel1ReplyData sync1Data = (SyncLevel1ReplyData)
                    connection.raiseLongInternalRequest(103,
                            createSyncLevel1Data(connection, fabricNodesCopy, fabricGroups));

            // Computed before synchronizeLevel1Entities changes local state, so each map holds
            // only entries this side has and the joined sysplex lacks.
            Map<String, TimeWindow> newTimeWindows =
                    Utils.removeAll(getTimeWindowsCopy(), sync1Data.timeWindows);

            Map<String, DomainConstraintReferenceImpl> newDomains =
                    Utils.removeAll(getDomainConstraintsCopy(), sync1Data.domains);

            Map<String, RangeConstraintReferenceImpl> newRanges =
                    Utils.removeAll(getRangeConstraintsCopy(), sync1Data.ranges);

            synchronizeLevel1Entities(sync1Data);

            // The node that answered the level 1 request is taken as the first entry of its node
            // list.
            FabricNode nodeToJoin = sync1Data.fabricNodes.get(0);

            // Snapshot of the current sysplex members taken before the new node is added, used to
            // decide on backward sync.
            List<FabricNode> sysplexNodes = getFabricNodes();

            // Kept only for the duration of the join; the finally block clears it.
            joinConnection = new Pair<FabricAddress, ExchangeConnection>(nodeToJoin.getFabricAddress(), connection);
            addFabricNodeStep1(nodeToJoin);

            SyncSemanticData semanticData = null;
            Map<Prototype, ImmutableEventDatagram> prototypesForSysplex = null;
            SyncSemanticData sync2Data = null;
            SyncLevel3Data sync3Data = null;
            List<String> duplicatedExtJARs = null;
            List<String> duplicatedLibJARs = null;

            if (context.isCoherenceAgentBound()) {
                Map<String, SemanticType> typesForSysplex = null;

                try {
                    duplicatedExtJARs = removeDuplicatedExtJARs(sync1Data.libJARs);
                    // The joining node's extJARs feed the lib-JAR check and its libJARs the
                    // ext-JAR check; results go to the backward sync as duplicatedLibJARs and
                    // duplicatedExtJARs respectively.
                    duplicatedLibJARs = removeDuplicatedLibJARs(sync1Data.extJARs);

                    List<String> extJarsForSysplex =
                            getExtJARsForSysplex(sync1Data.extJARs, nodeToJoin, sync1Data.getJarDir());

                    updatePackagesScope(sync1Data.exclusionList, sync1Data.packages);
                    // Taken after updatePackagesScope so the index reflects the scoped package set
                    // passed on to synchronizePackagesInNode.
                    int chainRebuildIndex = getChainRebuildIndex(sync1Data.packages);
                    getPackagesForSysplex(sync1Data.packages, nodeToJoin, sync1Data.getJarDir());

                    typesForSysplex = getSemanticTypesForSysplex(extJarsForSysplex, sync1Data);

                    jarDir = FileIOUtils.newFileDir(new File(jarsDir,
                            System.currentTimeMillis() + "_node").getPath());

                    semanticData = new SyncSemanticData(jarDir.getName(), extJarsForSysplex,
                            sync1Data.packages, typesForSysplex);

                    sync2Data = (SyncSemanticData)
                            connection.raiseLongInternalRequest(104,
                                    new SyncLevel2Data(semanticData, sync1Data));
                    // The reply carries the remote side's directory name, so it is replaced with
                    // the local directory created above before the JARs and packages are written
                    // into it.
                    sync2Data.jarDir = jarDir.getName();

                    synchronizeExtJARs(sync2Data.extJARs, jarDir);
                    synchronizePackagesInNode(sync2Data, chainRebuildIndex, jarDir);
                    synchronizeSemanticTypes(sync2Data.semanticTypes);
                }
                catch (Throwable exception) {
                    logInternalRequestError(exception, 104);
                    logError("Synchronization of JARs, packages and semantic types failed.");
                    // Undoes addFabricNodeStep1 so the node that was going to be joined is not
                    // left half-added when semantic sync fails.
                    doRemoveFabricNodeStep1(nodeToJoin);

                    throw exception;
                }

                prototypesForSysplex = getPrototypesForSysplex(sync1Data.eventPrototypes, typesForSysplex);

                try {
                    sync3Data = (SyncLevel3Data)
                            connection.raiseLongInternalRequest(105,
                                    new SyncLevel3RequestData(prototypesForSysplex, sync1Data.eventPrototypes));

                    synchronizeEventPrototypes(sync3Data.eventPrototypes);
                }
                catch (Throwable exception) {
                    logInternalRequestError(exception, 105);
                    logError("Synchronization of event prototypes failed.");
                    // Same rollback for a failed event-prototype sync; the JAR directory is still
                    // deleted by the finally block.
                    doRemoveFabricNodeStep1(nodeToJoin);

                    throw exception;
                }
            }

            List<RoutingTable.Link> sysplexRoutingLinks = sync1Data.routingLinks;

            RoutingTable.Link firstNodeLink = routingTable.addLink(node, nodeToJoin, connection);

            // Backward sync is needed only when this side already has sysplex members; they must
            // learn about the joined sysplex and get the link just created to the first node.
            if (!sysplexNodes.isEmpty()) {
                sync1Data.routingLinks.add(firstNodeLink);
                synchronizeNodesBackward(sysplexNodes, sync1Data, sync2Data,
                        duplicatedExtJARs, duplicatedLibJARs, sync3Data);
            }

            bindConnection(connection, nodeToJoin.getFabricAddress());
            addFabricNode(nodeToJoin, true, true);

            sysplexSynchronizer.resetToken(sync1Data.tokenId);

            List<RoutingTable.Link> newRoutingLinks = new ArrayList<RoutingTable.Link>();

            // The first entry of sync1Data.fabricNodes is the node connected to; only the
            // remaining nodes, if any, are synchronized forward.
            if (sync1Data.fabricNodes.size() > 1) {
                newRoutingLinks.addAll(
                    synchronizeNodesForward(connection,
                        sync1Data.fabricNodes.subList(1, sync1Data.fabricNodes.size()),
                        createSyncLevel12ForwardData(sync1Data, fabricNodesCopy, fabricGroups,
                                routingTable.getLinks(), newTimeWindows, newDomains, newRanges, semanticData),
                        prototypesForSysplex));

                // Routing links from the level 1 reply are added only when forward sync ran, after
                // the new links have been created.
                routingTable.addLinks(sysplexRoutingLinks);
                routingTable.addLinks(newRoutingLinks);
            }

            ((AbstractApiKeyManager) context.getHTTPAuthenticationManager().getApiKeyManager()).
                                             propagateDataToSysplex(sync1Data.apiKeyReplicatedData);
            context.getDropBoxManagerRemote().getDropBoxTableManager().
                                              propagateDropBoxTableToSysplex(sync1Data.dropBoxTable);

            broadcastWithAckToNodes(102, newRoutingLinks);
        }
        catch (Throwable exception) {
            // Any failure after connecting closes the connection, including failures after
            // bindConnection and addFabricNode have already run.
            connection.close(false);

            throw exception;
        }
        finally {
            // The temporary JAR directory is removed on success as well as failure, so every step
            // that reads JAR files from it must finish inside the try block.
            if (jarDir != null) {
                FileIOUtils.deleteFileDir(jarDir);
            }

            // Cleared in every outcome so no later request sees a connection from a finished or
            // aborted join.
            joinConnection = null;
        }
    }

    private Throwable processJoinFailure(Throwable exception)
    {
        // Memory exhaustion is handed to the handler first and is not logged again below.
        if (exception instanceof OutOfMemoryError) {
            handle((OutOfMemoryError) exception);
        }

        Throwable joinError;

        // A PseudoExchangeException only wraps the real cause, so the cause is returned and the
        // wrapper is not logged.
        if (!(exception instanceof PseudoExchangeException)) {
            joinError = exception;

            if (!(exception instanceof OutOfMemoryError)) {
                logException(exception, true);
            }
        }
        else {
            joinError = exception.getCause();
        }

        onSysplexUpdate(ModeratorAdvisoryType.ATTACH_TO_SYSPLEX_FAILED, null);
        logError("Node " + getNodePrintName() + " failed " + getPeerStateFailed() + ".");

        // Any state other than joining or merging is taken to be a rejoin.
        if (peerState == PeerState.JOINING_SPX) {
            peerState = PeerState.JOIN_SPX_FAILED;
        }
        else if (peerState == PeerState.MERGING_SPX) {
            peerState = PeerState.MERGE_SPX_FAILED;
        }
        else {
            peerState = PeerState.REJOIN_SPX_FAILED;
        }

        return joinError;
    }

    private void processJoinCompletion(boolean fromScavenger, boolean firstTime, boolean noJoin,
                                           boolean isRealJoin)
    {
        // Runs only on the first attempt or after a real join; other completions leave peerState
        // unchanged.
        if (firstTime || isRealJoin) {
            if (!inSysplex()) {
                peerState = PeerState.STANDALONE;

                if (!fromScavenger) {
                    if (firstTime) {
                        logInfo("FAIR: No active Fabric Nodes detected. Assuming the role of a standalone root.");

                        // An exception here is ignored, so the node stays standalone even if
                        // cluster registration failed.
                        try {
                            updateNodeAddress(acquireClusterNumber(), acquireNodeNumber());
                            addFabricNodeToCluster(node, true);
                        }
                        catch (FabricException exception) {
                        }
                    }

                    // With noJoin the scavenger is never started, so no further join attempts
                    // follow.
                    if (!noJoin) {
                        scavenger.start();
                    }
                }
            }
            else {
                onSysplexUpdate(ModeratorAdvisoryType.ATTACHED_TO_SYSPLEX, null);
                // Reads peerState before it is set to JOINED_SPX, to choose between the merge and
                // the join message.
                logInfo(peerState == PeerState.MERGING_SPX ? "Sysplexes [" + getDomain() + "] merged." :
                        "Node " + getNodePrintName() + " joined " + getSysplexPrintName() + ".");

                peerState = PeerState.JOINED_SPX;
            }
        }
    }

    private ExchangeConnection connectToFirstNode() throws Exception
    {
        // Primary links are tried first; the backup pass gets the primary error so the last
        // failure is reported when both lists fail.
        Pair<ExchangeConnection, Exception> primaryResult =
                doFirstConnect(scavenger.absentNodes, scavenger.primaryLinks, null);

        if (primaryResult.first != null) {
            return primaryResult.first;
        }
        else {
            Pair<ExchangeConnection, Exception> backupResult =
                    doFirstConnect(scavenger.backupAbsentNodes, scavenger.backupLinks, primaryResult.second);

            if (backupResult.first != null) {
                return backupResult.first;
            }
            else {
                // Wrapped so processJoinFailure reports the underlying cause; a generic error is
                // used when no attempt produced an exception.
                throw new PseudoExchangeException(backupResult.second != null ? backupResult.second :
                        new ExchangeException("Suitable discovery links not found."));
            }
        }
    }

    private Pair<ExchangeConnection, Exception> doFirstConnect(Set<String> nodes,
                                                               Map<String, List<DiscoveryLink>> links,
                                                               Exception resultError)
    {
        Iterator<String> iter = nodes.iterator();

        while (iter.hasNext()) {
            String nodeName = iter.next();
            // Each node is removed from the set before it is tried, so a failed node is not
            // retried by a later pass over the same set.
            iter.remove();

            logInfo("Connecting to node " + FabricNode.getPrintName(nodeName) + "...");

            // For each node its links are tried in order; the first link that connects, is
            // accepted by request 101 and measures latency wins.
            for (DiscoveryLink link : links.get(nodeName)) {
                ExchangeConnection connection;

                try {
                    connection = ((ExchangeConnection) establishConnection(link.getLinkAddress(), connectionTimeout));
                }
                catch (Exception exception) {
                    resultError = exception;
                    logException(exception, false, "Connecting to " + link.getLinkAddress() + " failed.");

                    continue;
                }

                try {
                    connection.raiseLongInternalRequest(101,
                            new JoinData(node.getName(), nodeName));
                }
                catch (Exception exception) {
                    resultError = exception;

                    // 6014: the remote node has not completed its initialization yet
                    if (exception instanceof ExchangeException &&
                        ((ExchangeException) exception).getErrorCode() == 6014) {
                        logWarning(exception.getMessage());
                    }
                    else {
                        logInternalRequestError(exception, 101);
                    }

                    // A connection that was opened but failed a later step is closed before the
                    // next link is tried.
                    connection.close(true);
                    continue;
                }

                try {
                    connection.calculateLatency();
                }
                catch (Exception exception) {
                    resultError = exception;
                    logException(exception, true, "Calculation of latency failed.");

                    connection.close(true);
                    continue;
                }

                return new Pair<ExchangeConnection, Exception>(connection, null);
            }
        }

        return new Pair<ExchangeConnection, Exception>(null, resultError);
    }

    private void synchronizeNodesBackward(List<FabricNode> fabricNodes, SyncLevel1ReplyData reply1Data,
                                          SyncSemanticData semanticData, List<String> duplicatedExtJARs,
                                          List<String> duplicatedLibJARs, SyncLevel3Data sync3Data)
            throws Exception
    {
        // The first-node entry is removed again before the level 1 backward broadcast;
        // addFabricNode adds it for real afterwards.
        doRemoveFabricNodeStep1(reply1Data.fabricNodes.get(0));
        broadcastWithAckToNodesSpecial(106,
                createSyncLevel1BackwardData(reply1Data));

        if (context.isCoherenceAgentBound()) {
            // JARs are copied to the existing members before the level 2 broadcast, which refers
            // to the same directory.
            copyJARsToNodes(fabricNodes, semanticData.getJarDir());

            broadcastWithAckToNodes(107,
                    new SyncLevel2BackwardData(reply1Data.exclusionList, semanticData,
                            duplicatedExtJARs, duplicatedLibJARs), longReplyTimeout);

            broadcastWithAckToNodes(105,
                    new SyncLevel3Data(sync3Data.eventPrototypes), longReplyTimeout);
        }
    }

    private static class JoinReplyData extends CloneableDataObject
    {
        FabricAddress fabricAddress;

        JoinReplyData(FabricAddress fabricAddress)
        {
            this.fabricAddress = fabricAddress;
        }
    }

    private class JoinRequestListener
            extends AbstractExchange.InternalRequestListener<JoinData, ExchangeConnection>
    {
        private JoinRequestListener()
        {
            super();
        }

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, JoinData data, ExchangeConnection connection)
                throws Exception
        {
            logInfo("Node " + FabricNode.getPrintName(data.joiningNodeName) +
                    " is attempting to join node " + getNodePrintName() + " in " + getSysplexPrintName() + "...");

            // Checks run under a lock so that concurrent join requests see a consistent state; the
            // actual handling then goes through the synchronizer.
            synchronized(this) {
                if (!connection.isValid) {
                    throw new ExchangeException("Connection is not valid.");
                }

                if (peerState == PeerState.UNDEFINED) {
                    logWarning("Initialization of node " + getNodePrintName() + " still not completed.");
                    // Code 6014 lets the joining side tell a not-yet-initialized node from a real
                    // failure and only warn about it.
                    throw new ExchangeException(6014,
                                                "Initialization of node " + getNodePrintName() +
                                                " still not completed.");
                }

                if (isJoinInProgress) {
                    throw new ExchangeException("Joining node " + getNodePrintName() + " to " + getSysplexPrintName() +
                            " is in progress.");
                }

                if (isDetachInProgress) {
                    throw new ExchangeException("Detaching node " + getNodePrintName() + " from " +
                            getSysplexPrintName() + " is in progress.");
                }
            }

            return createInternalEvent(sysplexSynchronizer.invoke(ON_JOIN_REQUEST_METHOD, data, connection));
        }

        @Override
        String getNodeName(FabricAddress sourceAddress, JoinData data)
        {
            return data.joiningNodeName;
        }
    }

    private JoinReplyData onJoinRequest(JoinData data, NodeExchangeConnection connection) throws Exception
    {
        if (connection.isValid) {
            // Rejects a connection that reached a node other than the one discovered under that
            // name.
            if (!node.getName().equals(data.sysplexNodeName)) {
                throw new ExchangeException("Node names mismatch: " + FabricNode.getPrintName(data.sysplexNodeName) +
                        " discovered, but " + getNodePrintName() + " connected.");
            }

            logInfo("Node " + FabricNode.getPrintName(data.sysplexNodeName) + " is in Join.");
            sysplexSynchronizer.startJoin(connection, data.joiningNodeName);

            return new JoinReplyData(node.getFabricAddress());
        }
        else {
            throw new ExchangeException("Connection is not valid.");
        }
    }

    private class JoinConfirmEventListener
            extends AbstractExchange.InternalEventListener<List<RoutingTable.Link>, NodeExchangeConnection>
    {
        private JoinConfirmEventListener()
        {
            super();
        }

        @Override
        void onEvent(FabricAddress sourceAddress, List<RoutingTable.Link> routingLinks, final NodeExchangeConnection connection)
                throws Exception
        {
            // The join monitor is suspended before the joining nodes are marked ready and
            // announced.
            sysplexSynchronizer.suspendJoinMonitor();

            routingTable.addLinks(routingLinks);

            // Nodes are marked ready before listeners are notified, and the list is cleared so
            // they are not announced twice.
            if (sysplexSynchronizer.joiningNodes != null) {
                sysplexSynchronizer.joiningNodes.forEach(node -> node.setReady(true));
                sysplexSynchronizer.joiningNodes.forEach(RuntimeExchange.this::notifyOnAddNode);
                sysplexSynchronizer.joiningNodes = null;
            }

            Utils.sleep(100L);
            acknowledgeBroadcast(routingLinks, connection, sourceAddress);

            // Token passing restarts only when the synchronizer reports that the join is complete.
            if (sysplexSynchronizer.completeJoin(connection, true)) {
                sysplexSynchronizer.startTokenPassing();
            }

            logInfo("Node " + getFabricNodePrintName(sourceAddress) + " joined " + getSysplexPrintName() + ".");
        }
    }

    private String getPeerStateInfo()
    {
        switch (peerState) {
            case JOINING_SPX : return "joining " + getSysplexPrintName();
            case REJOINING_SPX : return "rejoining " + getSysplexPrintName();
            case MERGING_SPX : return "merging " + getSysplexPrintName("Sysplexes");

            default: return "Undefined";
        }
    }

    private String getPeerStateFailed()
    {
        switch (peerState) {
            case JOINING_SPX : return "to join " + getSysplexPrintName();
            case REJOINING_SPX : return "to rejoin " + getSysplexPrintName();
            case MERGING_SPX : return "to merge " + getSysplexPrintName("Sysplexes");

            default: return "Undefined";
        }
    }

    List<Object> getJoinInfo()
    {
        return sysplexSynchronizer.getJoinInfo();
    }

    private List<RoutingTable.Link> synchronizeNodesForward(ExchangeConnection connection, List<FabricNode> newNodes,
                                                            SyncLevel12ForwardData syncData,
                                                            Map<Prototype, ImmutableEventDatagram> eventPrototypes)
            throws Exception
    {
        // Prototypes are not sent without a coherence agent, and an empty map is sent as null.
        if (!context.isCoherenceAgentBound() || eventPrototypes != null && eventPrototypes.isEmpty()) {
            eventPrototypes = null;
        }

        try {
            connection.raiseLongInternalRequest(108,
                    syncData != null ? new SyncForwardData(syncData, eventPrototypes) : null);
        }
        catch (Exception exception) {
            logInternalRequestError(exception, 108);
            logError("Forward synchronization failed.");

            throw exception;
        }

        return addNewNodes(newNodes);
    }

    /**
     * A singleton marker whose identity signals that no ack was received.
     */
    private static class MissingAck {
        /**
         * One shared marker instance; the code checks for it by type.
         */
        static final MissingAck OBJECT = new MissingAck();
}

    /**
     * Every node is registered even if no connection could be made; it may be reachable through
     * routing. Only successful connections add an entry to the returned links.
     */
    private List<RoutingTable.Link> addNewNodes(List<FabricNode> fabricNodes) {
        List<RoutingTable.Link> newRoutingLinks = new ArrayList<>();

        for (FabricNode fabricNode : fabricNodes) {
            logDebug("Adding node " + fabricNode.getPrintName() + "...");
            RoutingTable.Link routingLink = null;
            ExchangeConnection connection = establishConnection(fabricNode.getName());

            if (connection != null) {
                try {
                    routingLink = routingTable.makeLink(node, fabricNode, connection);
                    connection.raiseInternalRequest(113, routingLink);
                    bindConnection(connection, fabricNode.getFabricAddress());
                    // A node that connected is no longer counted as absent, so the scavenger stops
                    // looking for it.
                    scavenger.absentNodes.remove(fabricNode.getName());
                } catch (Exception exception) {
                    logInternalRequestError(exception, 113);
                    connection.close(false);
                }
            }

            addFabricNode(fabricNode, true, true);
            if (connection != null) {
                newRoutingLinks.add(routingLink);
            }
        }

        return newRoutingLinks;
    }

    private void connectToNode(String nodeName) {
        doConnectToNode(nodeName, establishConnection(nodeName));
    }

    void connectToNode(DiscoveryLink link) throws Exception {
        doConnectToNode(link.getNodeName(), establishConnection(link));
    }

    private void doConnectToNode(String nodeName, ExchangeConnection connection) {
        if (connection != null) {
            try {
                FabricNode fabricNode = getFabricNode(nodeName);
                RoutingTable.Link routingLink = routingTable.makeLink(node, fabricNode, connection);
                connection.raiseInternalRequest(113, routingLink);

                bindConnection(connection, fabricNode.getFabricAddress());
                logInfo("Peer link created: Node " + node.getFullPrintName()
                        + " <==> Node " + fabricNode.getFullPrintName() + ", DIRECT.");

                // Other nodes are told about the new direct link so their routing tables pick it
                // up.
                broadcastWithAckToNodes(115, routingLink);
            } catch (Exception exception) {
                logInternalRequestError(exception, 113);
                connection.close(false);
            }
        }
    }

    /**
     * Primary links are tried in order and the first one that connects wins; each failure is
     * logged. Null means no link worked, or no links are known.
     */
    private ExchangeConnection establishConnection(String nodeName) {
        List<DiscoveryLink> discoveryLinks = scavenger.primaryLinks.get(nodeName);

        if (discoveryLinks != null) {
            for (DiscoveryLink link : discoveryLinks) {
                try {
                    return establishConnection(link);
                } catch (Exception exception) {
                    logException(exception, false);
                    logError("Connecting to " + link.getLinkAddress() + " failed.");
                }
            }
        }

        return null;
    }

    private ExchangeConnection establishConnection(DiscoveryLink link) throws Exception {
        ExchangeConnection connection = (ExchangeConnection)establishConnection(
                link.getLinkAddress(), connectionTimeout);
        connection.calculateLatency();

        return connection;
    }

    private void bindConnection(ExchangeConnection connection, FabricAddress fabricAddress) {
        // The connection leaves the unbound set before it is bound, so the same connection is
        // never both unbound and bound.
        unboundConnections.remove(connection.getNetworkAddress());
        doBindConnection(connection, fabricAddress);
    }

    private void bindConnection(Address networkAddress, FabricAddress fabricAddress)
            throws FabricException {
        ExchangeConnection connection = unboundConnections.remove(networkAddress);
        if (connection != null) {
            doBindConnection(connection, fabricAddress);
        }
    }

    private void doBindConnection(ExchangeConnection connection, FabricAddress fabricAddress) {
        connection.bind(fabricAddress);
        // nodeConnections is written under its own lock; other methods here read it without that
        // lock.
        synchronized (nodeConnections) {
            nodeConnections.put(fabricAddress, (NodeExchangeConnection)connection);
        }
    }

    private void addFabricNode(FabricNode fabricNode, boolean notify, boolean outgoing) {
        // Step 1 registers the node instance and its consumers. Step 2 then joins the node to the
        // cluster, routing table and synchronizer, so consumers exist before the node can be
        // routed to.
        addFabricNodeStep1(fabricNode);
        addFabricNodeStep2(fabricNode, notify, outgoing);
    }

    private void addFabricNodeStep1(FabricNode fabricNode) {
        fabricNode.resolve(this);
        addFabricNodeInstance(fabricNode);
        addConsumers(fabricNode);
    }

    private void addFabricNodeStep2(FabricNode fabricNode, boolean notify, boolean outgoing) {
        addFabricNodeToCluster(fabricNode, false);
        routingTable.addNode(fabricNode);
        sysplexSynchronizer.addNode(fabricNode);
        if (notify) {
            notifyOnAddNode(fabricNode);
        }
        logInfo("Connection " + (outgoing ? "to" : "from") + " node " + fabricNode.getPrintName()
                + " " + (outgoing ? "established." : "accepted."));
        logInfo("Peer link created: Node " + this.node.getFullPrintName()
                + " <==> Node " + fabricNode.getFullPrintName() + ", "
                + (nodeConnections.containsKey(fabricNode.getFabricAddress()) ? "DIRECT."
                : "ROUTED."));
    }

    private void addConsumers(FabricNode fabricNode) {
        fabricNode.doGetDirectConsumers().forEach(this::addNetworkConsumer);
        fabricNode.doGetAsyncConsumers().forEach(this::addNetworkConsumer);
        fabricNode.doGetReceivers().forEach(this::addNetworkConsumer);
        fabricNode.doGetEventCaches().forEach(this::addNetworkConsumer);
    }

    private void addNetworkConsumer(NetworkExchangeConsumer consumer) {
        getNetworkDispatcher(consumer).addConsumer(consumer);
    }

    private void notifyOnAddNode(FabricNode fabricNode) {
        broadcastWithAckToClients(
                6,
                new NodeChangeEventData(fabricNode, ModeratorAdvisoryType.NODE_CONNECTED),
                null
        );
        onSysplexUpdate(ModeratorAdvisoryType.NODE_CONNECTED, fabricNode.getName());
        notifyContextOnNode(fabricNode, ModeratorAdvisoryType.NODE_CONNECTED);
    }

    void detachFromSysplex(boolean startScavenger, long timeout) {
        try {
            // Timeouts are given in seconds and converted to milliseconds, e.g. 5 becomes 5000. On
            // timeout the call falls back to a forced detach, which skips the peer broadcasts.
            sysplexSynchronizer.invokeWithTimeout(timeout * 1000, DETACH_FROM_SYSPLEX_METHOD,
                    startScavenger, false);
        } catch (TimeoutException exception) {
            logError(exception.getMessage());
            logError("Normal detaching from the sysplex failed.");
            doDetachFromSysplex(startScavenger, true);
        }
    }

    void detachFromSysplexForced(String message) {
        logError(message + " Transferring node " + getNodePrintName()
                + " to standalone mode...");
        doDetachFromSysplex(true, true);
    }

    private void doDetachFromSysplex(boolean startScavenger, boolean forced) {
        // Check and set happen under the exchange lock so only one detach runs at a time; a second
        // caller returns at once instead of waiting. The flag is reset in the finally block, so a
        // failed detach does not block later ones.
        synchronized (this) {
            if (isDetachInProgress) {
                return;
            } else {
                isDetachInProgress = true;
            }
        }

        try {
            // The scavenger is stopped first so it cannot reconnect nodes while connections are
            // being torn down; it is restarted only at the end, and only on request.
            scavenger.stop();

            if (inSysplex()) {
                logInfo((forced ? "Forced detaching" : "Detaching") + " node "
                        + getNodePrintName() + " from " + getSysplexPrintName() + "...");

                // A forced detach skips the goodbye broadcasts and token handover, because peers
                // may be unreachable or the synchronizer already timed out.
                if (!forced) {
                    broadcastWithAckToNodesSpecial(5,
                            node.getFabricAddress());
                    broadcastToNodesSpecial(110, node.getName());
                    // The token is handed over before connections close, since afterwards there is
                    // no link left to pass it on.
                    sysplexSynchronizer.handOverToken();
                }
                removeAllNodeConnections();
                resetNode(true, false);
                logInfo("FAIR: Node " + getNodePrintName() + " detached from "
                        + getSysplexPrintName() + ".");
            }

            if (startScavenger) {
                scavenger.start();
            }
        } finally {
            isDetachInProgress = false;
        }
    }

    private void removeAllNodeConnections() {
        for (ExchangeConnection connection : nodeConnections.values()) {
            connection.close(true);
        }
        nodeConnections.clear();
    }

    void detachNode(FabricNode node, long timeout) {
        try {
            sysplexSynchronizer.invokeWithTimeout(timeout * 1000,
                    DETACH_NODE_METHOD, node, true, false);
        } catch (TimeoutException exception) {
            logError(exception.getMessage());
            logError("Normal detaching node " + node.getFullPrintName()
                    + " from " + getSysplexPrintName() + " failed.");
            doDetachNode(node, true, true);
        }
    }

    private void doDetachNode(FabricNode fabricNode, boolean startScavenger, boolean forced) {
        doDetachNodeCore(fabricNode.getFabricAddress(), startScavenger, forced);
        // The node is detached locally first, then the detach is broadcast so the other nodes drop
        // it too; each of them runs the core step unforced.
        broadcastWithAckToNodes(145, new NodeDetachData(
                fabricNode.getFabricAddress(), startScavenger));
    }

    private static class NodeDetachData extends CloneableDataObject {
        FabricAddress nodeAddress;
        boolean startScavenger;

        NodeDetachData(FabricAddress nodeAddress, boolean startScavenger) {
            this.nodeAddress = nodeAddress;
            this.startScavenger = startScavenger;
        }
    }

    private void doDetachNodeCore(FabricAddress nodeAddress, boolean startScavenger,
            boolean forced) {
        FabricNode removedNode = getFabricNode(nodeAddress);

        if (removedNode != null) {
            logInfo((forced ? "Forced detaching" : "Detaching") + " node "
                    + removedNode.getPrintName() + " from " + getSysplexPrintName() + "...");
            // The direct connection is taken out of the map before it is closed; a routed node has
            // none, and removal still goes ahead.
            NodeExchangeConnection nodeConnection = nodeConnections.remove(nodeAddress);
            if (nodeConnection != null) {
                nodeConnection.close(true);
            }

            removeFabricNode(removedNode, false, false);
            logInfo("Node " + removedNode.getPrintName()
                    + " detached from " + getSysplexPrintName() + ".");

            if (startScavenger) {
                scavenger.start();
            }
        }
    }

    private boolean detachBadNodes(FabricAddress badNodeAddress) {
        boolean result = false;

        logInfo("Node " + getNodePrintName() + " is detecting unreachable nodes...");
        Map<FabricAddress, Object> nodeAddresses = survey();

        // The address that triggered detection is forced into the set as missing an
        // acknowledgement, so it is detached even if the survey omitted it.
        if (badNodeAddress != null) {
            nodeAddresses.put(badNodeAddress, MissingAck.OBJECT);
        }

        // The survey map is written to above without a null check, so a null result from survey()
        // would throw before this guard is reached.
        if (nodeAddresses != null) {
            List<Map.Entry<FabricAddress, Object>> badNodes = nodeAddresses.entrySet().stream()
                    .filter(entry -> existsNodeConnection(entry.getKey()))
                    .collect(Collectors.toList());

            // Split survey results so nodes that still have a direct connection come first and the
            // rest follow; each address is handled once, so a node is never detached twice in one
            // pass.
            badNodes.forEach(entry -> nodeAddresses.remove(entry.getKey()));
            badNodes.addAll(nodeAddresses.entrySet());

            for (Map.Entry<FabricAddress, Object> badNodeEntry : badNodes) {
                FabricNode fabricNode = getFabricNode(badNodeEntry.getKey());

                if (fabricNode != null) {
                    // The triggering node gets no extra error line; the caller already knows it is
                    // bad. Other nodes are logged as unreachable only when their survey value is
                    // the MissingAck marker.
                    if (badNodeAddress == null || !badNodeEntry.getKey().equals(badNodeAddress)) {
                        logError("Node " + fabricNode.getPrintName()
                                + (badNodeEntry.getValue() instanceof MissingAck
                                ? " is unreachable." : " is reachable, but in a bad state."));
                    }
                    // Detaches without starting the scavenger and without forcing; the result
                    // reports whether at least one known node was detached.
                    doDetachNode(fabricNode, false, false);
                    result = true;
                }
            }
        }

        return result;
    }

    void unlinkNode(FabricNode fabricNode, boolean forced, long timeout, boolean startScavenger) {
        if (forced) {
            // A forced unlink closes the connection without notifying peers; the normal path runs
            // through the synchronizer, falling back to the forced close on timeout.
            closeNodeConnectionForced(fabricNode, startScavenger);
        } else {
            try {
                sysplexSynchronizer.invokeWithTimeout(timeout * 1000,
                        UNLINK_NODE_METHOD, fabricNode, startScavenger);
            } catch (TimeoutException exception) {
                logError(exception.getMessage());
                logError("Normal closing connection with node " + fabricNode.getPrintName()
                        + " failed.");
                closeNodeConnectionForced(fabricNode, startScavenger);
            }
        }
    }

    private void closeNodeConnectionForced(FabricNode fabricNode, boolean startScavenger) {
        NodeExchangeConnection connection = getNodeConnection(fabricNode.getFabricAddress());

        if (connection != null) {
            logInfo("Forced closing connection with node "
                    + fabricNode.getPrintName() + "...");
            // The forced close passes false, unlike the orderly close(true) in the normal paths.
            connection.close(false);

            if (startScavenger) {
                scavenger.start();
            }
        }
    }

    private void doUnlinkNode(FabricNode fabricNode, boolean startScavenger) {
        NodeExchangeConnection connection = getNodeConnection(fabricNode.getFabricAddress());

        if (connection != null) {
            logInfo("Closing connection with node " + fabricNode.getPrintName() + "...");

            // When this is the last direct connection, closing it means leaving the sysplex, so
            // the full detach path is used instead of removing a single routing link.
            if (nodeConnections.size() == 1) {
                doDetachFromSysplex(true, false);
            } else {
                removeRoutingLink(connection.routingLink);
                broadcastWithAckToNodes(116, connection.routingLink);

                // With no remaining route to the node, a token request is raised on its behalf,
                // because that node can no longer be reached to take part in token passing.
                if (routingTable.getDestination(fabricNode.getFabricAddress()) == null) {
                    sysplexSynchronizer.raiseTokenRequest(fabricNode.getFabricAddress());
                }

                // Marking the connection disconnected before closing lets close-handling tell an
                // intentional unlink from a lost link.
                connection.isDisconnected = true;
                connection.close(true);

                if (startScavenger) {
                    scavenger.start();
                }
            }
        }
    }

    private class RemoveRoutingLinkEventListener
            extends InternalEventListenerWithAck<RoutingTable.Link, ExchangeConnection> {

        @Override void onEvent(FabricAddress sourceAddress, RoutingTable.Link link,
                ExchangeConnection connection) throws Exception {
            // Only the connection carrying this very link is marked disconnected; links between
            // other nodes just leave the routing table.
            if (link.equals(((NodeExchangeConnection)connection).routingLink)) {
                connection.isDisconnected = true;
            }
            removeRoutingLink(link);
            scavenger.start();
        }
    }

    private void removeRoutingLink(RoutingTable.Link link) {
        routingTable.removeLink(link);
        // Removing a link can make other nodes unreachable; any node with no destination left in
        // the routing table is then dropped as well.
        removeRoutedNodes(true, false);
    }

    private void removeFabricNode(FabricNode removedNode, boolean normal,
            boolean joinInterrupted) {
        doRemoveFabricNode(removedNode, normal, joinInterrupted);
        removeRoutedNodes(normal, joinInterrupted);
    }

    private void doRemoveFabricNode(FabricNode removedNode, boolean normal,
            boolean joinInterrupted) {
        doRemoveFabricNode(removedNode);
        notifyOnRemoveNode(removedNode, normal, true, joinInterrupted);

        // Dropping the last known node leaves this node outside the sysplex, so it resets itself
        // to standalone right here.
        if (!inSysplex()) {
            logInfo("FAIR: All connections to " + getSysplexPrintName()
                    + " closed. Transferring node " + getNodePrintName() + " to standalone state.");
            resetNode(true, joinInterrupted);
            logInfo("FAIR: Node " + getNodePrintName() + " assumed the role of a standalone root.");
        }
    }

    private void doRemoveFabricNode(FabricNode fabricNode) {
        doRemoveFabricNodeStep1(fabricNode);
        doRemoveFabricNodeStep2(fabricNode);
    }

    private void doRemoveFabricNodeStep1(FabricNode fabricNode) {
        if (fabricNode != null) {
            removeConsumers(fabricNode);
            removeFabricNodeInstance(fabricNode);
        }
    }

    private void doRemoveFabricNodeStep2(FabricNode fabricNode) {
        if (fabricNode != null) {
            removeFabricNodeFromCluster(fabricNode);
            // The node number goes back to the allocator so a later joining node can reuse it.
            nodeNumberAllocator.releaseNumber(fabricNode.getFabricAddress().getNodeNumber());
            sysplexSynchronizer.removeNode(fabricNode);
            routingTable.removeNode(fabricNode);

            logInfo("Peer link dropped: Node " + node.getFullPrintName()
                    + " <=/=> Node " + fabricNode.getFullPrintName() + ".");
        }
    }

    private void removeConsumers(FabricNode fabricNode) {
        fabricNode.doGetDirectConsumers().forEach(this::removeNetworkConsumer);
        fabricNode.doGetAsyncConsumers().forEach(this::removeNetworkConsumer);
        fabricNode.doGetReceivers().forEach(this::removeNetworkConsumer);
        fabricNode.doGetEventCaches().forEach(this::removeNetworkConsumer);
    }

    private void removeNetworkConsumer(NetworkExchangeConsumer consumer) {
        getNetworkDispatcher(consumer).removeConsumer(consumer);
    }

    /**
     * Addresses are collected into a list first, because doRemoveFabricNode changes the node set
     * being walked.
     */
    private void removeRoutedNodes(boolean normal, boolean joinInterrupted) {
        List<FabricAddress> removedNodes = getNodeAddresses().stream()
                .filter(nodeAddress -> routingTable.getDestination(nodeAddress) == null)
                .collect(Collectors.toList());

        for (FabricAddress nodeAddress : removedNodes) {
            FabricNode removedNode = getFabricNode(nodeAddress);

            if (removedNode != null) {
                doRemoveFabricNode(removedNode, normal, joinInterrupted);
            }
        }
    }

    private void switchToStandaloneRole(boolean joinInterrupted) {
        logWarning("Node " + getNodePrintName()
                + " lost all connections with other nodes. Detaching...");
        resetNode(false, joinInterrupted);
        logInfo("FAIR: Node " + getNodePrintName()
                + " detached from " + getSysplexPrintName()
                + ". Assuming the role of a standalone root.");
        scavenger.start();
    }

    /**
     * Local state is cleared before clients get the detach event and the advisory, so listeners
     * see standalone state. The normal flag decides which advisory is sent.
     */
    private void resetNode(boolean normal, boolean joinInterrupted) {
        networkDispatcher.clear();
        groupManager.clear();
        // Node numbers are released while node addresses are still known; clearFabricNodes runs
        // after this.
        clearNodeNumberAllocator();

        for (FabricNode fabricNode : getFabricNodes()) {
            notifyOnRemoveNode(fabricNode, normal, false, joinInterrupted);
        }

        clearFabricNodes();
        routingTable.reset();
        sysplexSynchronizer.reset();

        peerState = PeerState.STANDALONE;

        broadcastWithAckToClients(
                1,
                new DetachFromSysplexData(normal, isShuttingDown, joinInterrupted),
                null
        );

        onSysplexUpdate(normal ? ModeratorAdvisoryType.DETACHED_FROM_SYSPLEX
                : ModeratorAdvisoryType.DETACHED_FROM_SYSPLEX_FORCIBLY, null);
    }

    private void clearNodeNumberAllocator() {
        for (FabricAddress nodeAddress : getNodeAddresses()) {
            nodeNumberAllocator.releaseNumber(nodeAddress.getNodeNumber());
        }
    }

    private void notifyOnRemoveNode(FabricNode fabricNode, boolean normal,
			boolean notifyClients, boolean joinInterrupted) {
		// The advisory type follows from whether the disconnect was normal and whether a join was
		// interrupted; clients, sysplex listeners and the context all get the same type.
		ModeratorAdvisoryType advisoryType = getNodeDisconnectAdvisoryType(normal, joinInterrupted);
		if (notifyClients)
			broadcastWithAckToClients(7,
					new NodeChangeEventData(fabricNode, advisoryType), null);
		onSysplexUpdate(advisoryType, fabricNode.getName());
		notifyContextOnNode(fabricNode, advisoryType);
    }

	private static class NodeForcedDisconnectEventData extends CloneableDataObject {
		List<FabricAddress> routedTasks;
		boolean joinInterrupted;

		public NodeForcedDisconnectEventData(List<FabricAddress> routedTasks,
				boolean joinInterrupted) {
			this.routedTasks = routedTasks;
			this.joinInterrupted = joinInterrupted; 
		}
	}
	
	private class NodeForcedDisconnectEventListener
	extends InternalEventListener<NodeForcedDisconnectEventData, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress sourceAddress,
				NodeForcedDisconnectEventData data,
				ExchangeConnection connection) throws Exception {
			sysplexSynchronizer.startForcedDisconnect(data.routedTasks,
            		data.joinInterrupted);
		}
	}
	
	private class NodeForcedDisconnectConfirmEventListener
	extends InternalEventListenerWithAck<Void, ExchangeConnection> {
		
		@Override
		Object onEventWithAck(FabricAddress sourceAddress,
				Void data, ExchangeConnection connection) throws Exception {
			sysplexSynchronizer.forcedCheckToken();
            // The acknowledgement carries whether the forced disconnect has finished on this node,
            // after the token is checked.
            return sysplexSynchronizer.isForcedDisconnectCompleted();
		}
	}

	private void removeConnection(FabricAddress nodeAddress, boolean closeConnection) {
		if (nodeConnections.containsKey(nodeAddress)) {
			// The routing link is removed before the connection entry, while getFabricNode can
			// still resolve the address.
			routingTable.removeLink(node, getFabricNode(nodeAddress));
			
			Connection removedConnection = nodeConnections.remove(nodeAddress).networkConnection;
			// The network connection may be null; it is closed only when the caller asks for it.
			if (closeConnection && removedConnection != null)
				removedConnection.close(true);
		}
	}

	private void notifyContextOnNode(final FabricNodeReference node, final ModeratorAdvisoryType type) {
		try {
			systemThreadPool.addTask(new Runnable() {
				@Override
				public void run() {
					// The half-second pause runs on a pool thread, so the caller never blocks on
					// it; the context only hears of the node change after this delay.
					Utils.sleep(500L);
					if (type == ModeratorAdvisoryType.NODE_CONNECTED)
						context.onNodeConnect(node);
					else if (type == ModeratorAdvisoryType.NODE_DISCONNECTED ||
							type == ModeratorAdvisoryType.NODE_DISCONNECTED_FORCIBLY)
						context.onNodeDisconnect(node, type == ModeratorAdvisoryType.NODE_DISCONNECTED);
				}
			});
		} catch (RejectedExecutionException e) {}
	}

	void resync(final boolean forced) throws Exception {
		// Resync is allowed only on the root node of the sysplex.
		if (!sysplexSynchronizer.isRoot)
            throw new ExchangeException("Operation can be executed only in a root node.");
		doResync(forced);
	}
	
	private void doResync(final boolean forced) {
		// The token restart runs on its own short-lived thread after a 100 ms pause, so resync
		// returns at once.
		FabricThreadManager.getInstance().createThread("EXCH:Token.Restart", "Restarts the synchronization token.", new Runnable() {
			@Override
			public void run() {
				Utils.sleep(100L);
				sysplexSynchronizer.forceTokenMonitor(forced);
			}
		}).start();
	}

    void bind(FabricComponent component) throws Exception {
        if (component instanceof AbstractFabricComponent) {
            // CLUSTER scope needs a clustered exchange; reject it before anything is registered.
            if (component.getEventScope() == EventScope.CLUSTER && !isClustered())
                throw new ExchangeException("Event scope CLUSTER is not allowed.");
            
            AbstractFabricComponent fabricComponent = (AbstractFabricComponent)component;
            // Only a GLOBAL local client gets the LOCAL_CLIENT model, which enables the cross-node
            // uniqueness check; all other components pass a null model.
            addComponent(fabricComponent, (component.getEventScope() == EventScope.GLOBAL) &&
            		(component instanceof LocalClientComponent) ? ComponentModel.LOCAL_CLIENT : null);
            // Client connections are indexed by full name per protocol; HTTP and XMPP counts are
            // rechecked against thresholds after each change, TLP is not.
            if (component instanceof LocalClientComponent) {
            	LocalFabricConnection connection = ((LocalClientComponent)component).connection;
            	if (((LocalClientComponent)component).isHTTP()) {
            		httpFabricConnections.put(fabricComponent.getFullName(), (AbstractHTTPServerFabricConnection)connection);
            		processClientThreshold("HTTP", httpFabricConnections.size());
            	} else if (((LocalClientComponent)component).isXMPP()) {
            		xmppFabricConnections.put(fabricComponent.getFullName(), (AbstractXMPPFabricConnection)connection);
            		processClientThreshold("XMPP", xmppFabricConnections.size());
            	} else
            		tlpFabricConnections.put(fabricComponent.getFullName(), connection);
            }
        }
    }
    
    private void addComponent(AbstractFabricComponent component, ComponentModel model)
		throws Exception {
        // Every scope except OBSERVABLE goes through the sysplex synchronizer so other nodes apply
        // the same add; OBSERVABLE components are added locally only.
        if (component.getEventScope() != EventScope.OBSERVABLE)
            sysplexSynchronizer.invoke(ADD_COMPONENT_METHOD, component, model);
        else 
            doAddComponent(component, model);
    }

    private void doAddComponent(AbstractFabricComponent component, ComponentModel model)
		throws FabricException {
		// Uniqueness is checked before an address is acquired, so a duplicate name fails without
		// taking an address.
		checkComponentUniqueness(component.getType(), component.getName(), model);
		acquireAddress(component);
        setTimestamp(component);
        addComponent(component, model == ComponentModel.REMOTE_CLIENT);
    }

	@Override
    void notifyOnAddComponent(ComponentReferenceImpl component) {
    	notifyOnAddEndpoint(component);
    }

    private void checkComponentUniqueness(String type, String name, ComponentModel model)
        throws FabricException {
		String fullComponentName = node.getComponentFullName(type, name);
		for (ComponentReference component : moderator.getFabricNode().getComponents(EventScope.INHERITED)) {
			if (component.getName().equals(fullComponentName))
				throw new ExchangeException("Component with type '" + type + "'"
						+ " and name '" + name + "' already bound.");
		}
    
		// With a model, a GLOBAL component of the same model, type and name bound on any node also
		// counts as a duplicate. Split tokens are read as node, type, name at indexes 0, 1 and 2.
		if (model != null) {
			List<ComponentReference> components = moderator.getComponents(EventScope.GLOBAL);
			for (ComponentReference component : components) {
				if (component.getModel() == model) {
					List<String> nameTokens = ModeratorUtils.splitComponentFullName(component.getName());
					if (nameTokens.get(1).equals(type) && nameTokens.get(2).equals(name))
						throw new ExchangeException("GLOBAL component with type '" + type + "'"
								+ " and name '" + name + "'"
								+ " already bound to node " + FabricNode.getPrintName(nameTokens.get(0)) + ".");
				}
			}
		}
    }
    
    void unbind(FabricComponent component) {
        if (component instanceof AbstractFabricComponent) {
            removeComponent((AbstractFabricComponent)component);
            if (component instanceof LocalClientComponent) {
	        	if (((LocalClientComponent)component).isHTTP()) {
	        		httpFabricConnections.remove(((AbstractFabricComponent)component).getFullName());
	        		processClientThreshold("HTTP", httpFabricConnections.size());
	        	} else if (((LocalClientComponent)component).isXMPP()) {
	        		xmppFabricConnections.remove(((AbstractFabricComponent)component).getFullName());
	        		processClientThreshold("XMPP", xmppFabricConnections.size());
	        	} else
	        		tlpFabricConnections.remove(((AbstractFabricComponent)component).getFullName());
            }
            // Event flows of the component are dropped last, after it is removed and its client
            // connection is unindexed.
            eventFlowMap.removeComponentFlows((AbstractFabricComponent)component);
        }
    }
    
    private void removeComponent(AbstractFabricComponent component) {
        // Only GLOBAL components are removed through the synchronizer, while adds route every
        // non-OBSERVABLE scope through it, so add and remove paths differ for scopes such as
        // CLUSTER.
        if (component.getEventScope() == EventScope.GLOBAL)
            sysplexSynchronizer.invokeWithoutException(REMOVE_COMPONENT_METHOD, component);
        else 
            doRemoveComponent(component);
    }

    private void doRemoveComponent(AbstractFabricComponent component) {
		removeComponent(component.getFabricAddress());
        releaseAddress(component);
    }
    
	@Override
	void notifyOnRemoveComponent(ComponentReferenceImpl component) {
		notifyOnRemoveEndpoint(component);
	}
    
	@Override
	void changeComponent(ComponentReferenceImpl reference, ModeratorAdvisoryType type, Object parameter) {
        if (reference.getEventScope() == EventScope.GLOBAL)
            sysplexSynchronizer.invokeWithoutException(CHANGE_COMPONENT_METHOD, reference, type, parameter, true);
        else
        	doChangeComponent(reference, type, parameter, false);
	}

	@Override
	void doChangeComponent(ComponentReferenceImpl reference, ModeratorAdvisoryType type, Object parameter, boolean notifyNodes) {
		super.doChangeComponent(reference, type, parameter, notifyNodes);
	}

	@Override
	void notifyOnChangeComponent(ChangeComponentData data, ComponentReferenceImpl reference, boolean notifyNodes) {
		notifyOnUpdate(11, data,
				   reference.componentAddress, notifyNodes,
				   data.type, reference.getName(),
				   data.type == ModeratorAdvisoryType.COMPONENT_CHANGED ? null : (String)data.parameter);
	}

	private class ChangeComponentEventListener
    extends InternalEventListenerWithAck<ChangeComponentData, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress sourceAddress,
				ChangeComponentData data, ExchangeConnection connection) throws Exception {
			FabricNode fabricNode = getFabricNode(data.address);
			// The change is skipped when the address no longer resolves to a known node, as after
			// that node left.
			if (fabricNode != null) {
				doChangeComponent(fabricNode.getComponent(data.address), data.type, data.parameter, false);
			}
		}
	}

	private class ClientChangeComponentRequestListener
    extends InternalRequestListener<ChangeComponentData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress sourceAddress,
				ChangeComponentData data, ExchangeConnection connection) throws Exception {
			changeComponent(node.getComponent(data.address), data.type, data.parameter);
			return EmptyEvent.defaultInstance;
		}
	}

	@Override
	void addDirectConsumer(
			FabricEventDirectConsumerImpl consumer,
			FabricAddress componentAddress,	EventScope scope, boolean noLocal,
			boolean isSystem, FabricGroupLinkImpl groupLink) throws Exception {
        // Each consumer takes a fresh address; it is released only by a successful remove.
        addConsumer(new DirectConsumerReferenceImpl(consumer, componentAddress, scope, acquireAddress(), noLocal, groupLink),
        		consumer.underlyingConsumer, isSystem, false, groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}

	@Override
	void addAsyncConsumer(
			FabricEventAsyncConsumerImpl consumer,
			FabricAddress componentAddress,	EventScope scope, boolean noLocal,
			boolean isSystem, FabricGroupLinkImpl groupLink) throws Exception {
        addConsumer(new AsyncConsumerReferenceImpl(consumer, componentAddress, scope, acquireAddress(), noLocal, groupLink),
        		consumer.underlyingConsumer, isSystem, false, groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}

	@Override
	void addRequestConsumer(
			FabricEventRequestConsumerImpl consumer, FabricAddress componentAddress,
			EventScope scope, boolean isAccessorSession) throws Exception {
		if (isAccessorSession)
			addAccessorSession(new AccessorSessionReferenceImpl(consumer, componentAddress, scope, acquireAddress()));
		else
			addConsumer(new RequestConsumerReferenceImpl(consumer, componentAddress, scope, acquireAddress()),
        		consumer.underlyingConsumer, false, false, null);
	}

	private void addAccessorSession(AccessorSessionReferenceImpl reference) {
		reference.bind(this);
		node.addAccessorSession(reference);
		addToDispatcher(reference, reference.underlyingConsumer, true, false);
	}
	
	@Override
	void addReceiver(
			FabricEventReceiverImpl consumer,
			FabricAddress componentAddress, EventScope scope, boolean noLocal,
			boolean isSystem, FabricGroupLinkImpl groupLink) throws Exception {
        addConsumer(new ReceiverReferenceImpl(consumer, componentAddress, scope, acquireAddress(), noLocal, groupLink),
        		consumer.underlyingConsumer, isSystem, false, groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}
	
	@Override
	void addReplyConsumer(ExtendedEventDispatcher.ReplyConsumer consumer, FabricAddress componentAddress, EventScope eventScope) throws Exception {
		addConsumer(new DirectConsumerReferenceImpl(consumer.getUnderlyingConsumer(), componentAddress,
				eventScope, acquireAddress(), false), consumer, false, false, null);		
	}

	private void addConsumer(EndpointReferenceImpl reference, NamedObject consumer,
							 boolean isSystem, boolean fromClient, RuntimeFabricGroup group) throws Exception {
		// As with components, only OBSERVABLE consumers skip the synchronizer and are bound on
		// this node alone.
		if (reference.eventScope != EventScope.OBSERVABLE)
			sysplexSynchronizer.invoke(ADD_CONSUMER_METHOD, reference, consumer, isSystem, fromClient, group);
		else
			doAddConsumer(reference, consumer, isSystem, fromClient, group);
	}
	
	private void doAddConsumer(EndpointReferenceImpl reference, NamedObject consumer,
			 boolean isSystem, boolean fromClient, RuntimeFabricGroup group) {
		reference.bind(this);
        node.addEndpoint(reference);
        (group != null ? group : (RuntimeExchangeEventPublisher)this).addToDispatcher(reference, consumer, isSystem, fromClient);
        notifyOnAddEndpoint(reference);
	}

	@Override
	public void addToDispatcher(EndpointReferenceImpl reference, NamedObject consumer,
			 boolean isSystem, boolean fromClient) {
		// Client consumers go to the client dispatcher; reply consumers to the reply list; request
		// consumers and OBSERVABLE consumers get no cached events; other non-system consumers get
		// the cached events matching their composite filter.
		if (fromClient)
			clientDispatcher.addConsumer(reference);
		else if (consumer instanceof ExtendedEventDispatcher.ReplyConsumer)
			dispatcher.addReplyConsumer((ExtendedEventDispatcher.ReplyConsumer)consumer);
		else if ((consumer instanceof ExchangeEventRequestConsumerImpl) || (reference.eventScope == EventScope.OBSERVABLE))
			dispatcher.addConsumer(consumer, isSystem);
		else
			dispatcher.addConsumer(consumer,
					isSystem ? null : requestCachedEvents(((ExchangeConsumer)reference).getCompositeFilter()));
	}

	@Override
	void removeDirectConsumer(FabricEventDirectConsumerImpl consumer, FabricGroupLinkImpl groupLink) {
		removeConsumer(consumer.reference, consumer.underlyingConsumer, false,
				groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}

	@Override
	void removeAsyncConsumer(FabricEventAsyncConsumerImpl consumer, FabricGroupLinkImpl groupLink) {
		removeConsumer(consumer.reference, consumer.underlyingConsumer, false,
				groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}

	@Override
	void removeRequestConsumer(FabricEventRequestConsumerImpl consumer) {
		if (consumer.reference instanceof AccessorSessionReferenceImpl)
			removeAccessorSession((AccessorSessionReferenceImpl)consumer.reference, consumer.underlyingConsumer);
		else
			removeConsumer(consumer.reference, consumer.underlyingConsumer,	false, null);
	}

	private void removeAccessorSession(AccessorSessionReferenceImpl reference, NamedObject consumer) {
		// Same guard as for consumers: the address is released once, only when the session was
		// actually registered.
		if (node.removeAccessorSession(reference) != null) {
			removeFromDispatcher(reference, consumer, false);
			releaseAddress(reference.getAddress());
		}
	}
	
	@Override
	void removeReceiver(FabricEventReceiverImpl receiver, FabricGroupLinkImpl groupLink) {
		removeConsumer(receiver.reference, receiver.underlyingConsumer,
				false, groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}
	
	@Override
	void removeReplyConsumer(ExtendedEventDispatcher.ReplyConsumer consumer) {
		removeConsumer(consumer.getUnderlyingConsumer().reference, consumer, false, null);
	}

	private void removeConsumer(
			EndpointReferenceImpl reference,
			NamedObject consumer, boolean fromClient, RuntimeFabricGroup group) {
		// A null reference means the consumer never got an endpoint, so it is only dropped from
		// the group's dispatcher, or from this exchange's own dispatcher when there is no group;
		// no address is released.
		if (reference == null)
			(group != null ? group.dispatcher : dispatcher).dropConsumer(consumer);
		else if (reference.eventScope != EventScope.OBSERVABLE)
            sysplexSynchronizer.invokeWithoutException(REMOVE_CONSUMER_METHOD, reference, consumer, fromClient, group);
		else
			doRemoveConsumer(reference, consumer, fromClient, group);
	}

	private void doRemoveConsumer(
			EndpointReferenceImpl reference, NamedObject consumer,
			boolean fromClient, RuntimeFabricGroup group) {
        // The dispatcher removal, notification and address release run only if the endpoint was
        // still registered, so a second remove of the same reference does nothing.
        if (node.removeEndpoint(reference) != null) {
        	(group != null ? group : (RuntimeExchangeEventPublisher)this).removeFromDispatcher(reference, consumer, fromClient);
        	notifyOnRemoveEndpoint(reference);
            releaseAddress(reference.getAddress());
        }
    }

	@Override
	public void removeFromDispatcher(EndpointReferenceImpl reference, NamedObject consumer, boolean fromClient) {
		if (fromClient)
			clientDispatcher.removeConsumer(reference);
		else if (consumer instanceof ExtendedEventDispatcher.ReplyConsumer)
			dispatcher.removeReplyConsumer((ExtendedEventDispatcher.ReplyConsumer)consumer);
		else
			dispatcher.dropConsumer(consumer);
	}

	@Override
	EndpointReferenceImpl changeConsumer(ChangeConsumerData data) {
		if (data.reference.getEventScope() != EventScope.OBSERVABLE)
			return (EndpointReferenceImpl)sysplexSynchronizer.invokeWithoutException(CHANGE_CONSUMER_METHOD, node, data, true);
		else
			return doChangeConsumer(node, data, false);
	}

    @Override
	EndpointReferenceImpl doChangeConsumer(FabricNode fabricNode, ChangeConsumerData data, boolean notifyNodes) {
		return super.doChangeConsumer(fabricNode, data, notifyNodes);
    }

	@Override
	void notifyOnChangeConsumer(ChangeConsumerData data, boolean notifyNodes) {
		notifyOnUpdate(12, data,
				   data.reference.componentAddress, notifyNodes,
				   data.reference, UpdateType.CHANGE);
	}
	
	private class ChangeConsumerEventListener
    extends InternalEventListenerWithAck<ChangeConsumerData, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress sourceAddress,
				ChangeConsumerData data, ExchangeConnection connection) throws Exception {
			FabricNode fabricNode = getFabricNode(data.reference.getAddress());
			if (fabricNode != null) {
				EndpointReferenceImpl reference = doChangeConsumer(fabricNode, data, false);
	            // Only a deep change of a network consumer is pushed into its network dispatcher;
	            // shallow changes update the reference only.
	            if (data.deepChange && reference instanceof NetworkExchangeConsumer)
					getNetworkDispatcher((NetworkExchangeConsumer)reference).changeConsumer((NetworkExchangeConsumer)reference);
			}
		}
	}
	
	private class ClientChangeConsumerRequestListener
    extends InternalRequestListener<ChangeConsumerData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress sourceAddress,
				ChangeConsumerData data, ExchangeConnection connection) throws Exception {
			EndpointReferenceImpl reference = changeConsumer(data);
            // A deep change from a client also updates the client dispatcher; the returned
            // reference is cast to NetworkExchangeConsumer.
            if (data.deepChange)
				getClientDispatcher((NetworkExchangeConsumer)reference).changeConsumer((NetworkExchangeConsumer)reference);
            return EmptyEvent.defaultInstance;
		}
	}
	
	//
	//	Request Listeners
	//
	
	private class EventConsumerOperationRequestListener extends InternalRequestListener<EndpointOperationData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, EndpointOperationData operation, ExchangeConnection connection) throws Exception {
			EventConsumerReferenceImpl consumer = (EventConsumerReferenceImpl) node.lookupEventConsumer(operation.address);
			try {
				Method method = ClassUtils.getDeclaredOrInheritedMethod(consumer.getClass(), operation.methodName, operation.parameterTypes, false);
				return createInternalEvent(method.invoke(consumer, operation.parameters));
			} catch (Throwable e) {
				if (e instanceof InvocationTargetException) {
					e = e.getCause();
				}
				if (e instanceof FabricEventDispatcherException) {
					throw (FabricEventDispatcherException)e;
				} else {
					throw new ExchangeException("Processing of internal request [" + getInternalEventName(41) + "] failed." + e);
				}
			}
		}
	}
	
	@Override
	void addEventCache(Filter filter, int maxSize, CacheThresholdAction thresholdAction, FabricAddress componentAddress) throws Exception {
		addEventCache(new EventCacheReferenceImpl(componentAddress, acquireAddress(), filter, maxSize, thresholdAction), false);
	}
	
	private void addEventCache(EventCacheReferenceImpl cache, boolean internalRequest) throws Exception {
		sysplexSynchronizer.invoke(ADD_EVENT_CACHE_METHOD, cache, internalRequest);
	}
	
	private void doAddEventCache(EventCacheReferenceImpl cache, boolean internalRequest) throws ExchangeException {
		checkEventCacheUniqueness(cache.cache.getEventFilter());
		if (internalRequest) {
			ExchangeEventDispatcher.initQueue(cache.cache);
		}
		cache.bind(this);
		addEventCacheToRepository(cache);
		node.addEndpoint(cache);
		dispatcher.addEventCache(cache.cache);
		notifyOnAddEndpoint(cache);
	}
	
	@Override
	void removeEventCache(String eventFilter) {
		doRemoveEventCache(eventFilter, null);
	}
	
	private void removeEventCache(String eventFilter, FabricAddress componentAddress) {
		sysplexSynchronizer.invokeWithoutException(REMOVE_EVENT_CACHE_METHOD, eventFilter, componentAddress);
	}
	
	private void doRemoveEventCache(String eventFilter, FabricAddress componentAddress) {
		EventCacheReferenceImpl cache = removeEventCacheReference(eventFilter);
		if (cache != null) {
			if (isLocal(cache.address)) {
				doRemoveEventCache(cache);
			}
			notifyOnUpdate(9, cache, componentAddress, UpdateType.REMOVE, true);
		}
	}
	
	private void doRemoveEventCache(EventCacheReferenceImpl cache) {
		dispatcher.removeEventCache(cache.cache.getEventFilter());
		removeEventCacheFromRepository(cache.repositoryName);
		releaseAddress(cache.address);
	}
	
	void changeEventCache(EventCacheReferenceImpl cache, FabricAddress componentAddress) {
		sysplexSynchronizer.invokeWithoutException(CHANGE_EVENT_CACHE_METHOD, node, cache, componentAddress, true);
	}
	
	private void doChangeEventCache(FabricNode node, EventCacheReferenceImpl cache, FabricAddress componentAddress, boolean local) {
		node.changeEventCache(cache);
		notifyOnUpdate(13, cache, componentAddress, UpdateType.CHANGE, local);
	}
	
	private class ChangeEventCacheEventListener extends InternalEventListenerWithAck<EventCacheReferenceImpl, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress source, EventCacheReferenceImpl cache, ExchangeConnection connection) throws Exception {
			FabricNode node = getFabricNode(cache.getAddress());
			if (node != null) {
				doChangeEventCache(node, cache, null, false);
			}
		}
	}
	
	private class EventCacheOperationRequestListener extends InternalRequestListener<EndpointOperationData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, EndpointOperationData operation, ExchangeConnection connection) throws Exception {
			EventCacheReferenceImpl cache = node.getEventCache(operation.address);
			if (operation.methodName.equals("setMaxSize")) {
				cache.doSetMaxSize((Integer)operation.parameters[0], connection instanceof ClientExchangeConnection ? source: null);
				return EmptyEvent.defaultInstance;
			} else {
				try {
					Method method = EventCacheReferenceImpl.class.getDeclaredMethod(operation.methodName, operation.parameterTypes);
					return createInternalEvent(method.invoke(cache, operation.parameters));
				} catch (Throwable e) {
					if (e instanceof InvocationTargetException) {
						e = e.getCause();
					}
					if (e instanceof FabricEventDispatcherException) {
						throw (FabricEventDispatcherException)e;
					} else {
						throw new ExchangeException("Processing of internal request [" + getInternalEventName(42) + "] failed." + e);
					}
				}
			}
		}
	}
	
	private List<ImmutableEventDatagram> requestCachedEvents(CompositeFilter filter) {
		List<ImmutableEventDatagram> events = new ArrayList<>();
		getFabricNodes().stream().filter(FabricNode::hasEventCaches).forEach(node -> {
			try {
				events.addAll((Collection<? extends ImmutableEventDatagram>) raiseInternalRequest(
						node.getFabricAddress(), 27, filter));
			} catch (Exception exc) {
				onError(exc, "Obtaining cached events failed.");
			}
		});
		return events;
	}

	private class NodeGetCachedEventsRequestListener extends InternalRequestListener<CompositeFilter, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, CompositeFilter filter, ExchangeConnection connection) throws FabricException {
			List<ImmutableEventDatagram> events = dispatcher.getCachedEvents(filter, ExchangeEventDispatcher.CachedEvent.Scope.NETWORK);
			return createInternalEvent(events);
		}
	}
	
	private class ClientGetCachedEventsRequestListener extends InternalRequestListener<ClientGetCachedEventsRequestData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, ClientGetCachedEventsRequestData data, ExchangeConnection connection) throws FabricException {
			List<ImmutableEventDatagram> events = requestCachedEvents(data.filter);
			events.addAll(dispatcher.getCachedEvents(data.filter, data.scope == EventScope.OBSERVABLE? 
					ExchangeEventDispatcher.CachedEvent.Scope.OBSERVABLE: ExchangeEventDispatcher.CachedEvent.Scope.GLOBAL));
			return createInternalEvent(events);
		}
	}
	
	//
	//	Event Caches
	//
	
	void addEventCacheToRepository(EventCacheReferenceImpl cache) throws ExchangeException {
		try {
			if (cache.repositoryName == null) {
				cache.repositoryName = UUID.randomUUID().toString();
			}
			RepositoryUtils.bindObject("/sys/event/cache/", cache.repositoryName, cache.cache);
		} catch (ObjectConfigurationException e) {
			throw new ExchangeException(6025, e);
		}
	}
	
	private void removeEventCacheFromRepository(String repositoryName) {
		try {
			RepositoryUtils.unbindObject("/sys/event/cache/", repositoryName);
		} catch (ObjectConfigurationException e) {
			logException(e, true);
			logError("Removing event cache '" + repositoryName + "' from repository failed.");
		}
	}
	
	private void initEventCaches() throws ExchangeException {
		try {
			ReferenceContext referenceContext = context.repositoryAccessor.getReferenceContext();
			ReferenceContext refContext = context.repositoryAccessor.lookupReferenceContext("/sys/event/cache/");
			if (refContext != null) {
				context.repositoryAccessor.setReferenceContext(refContext);
				try {
					for (String repositoryName: context.repositoryAccessor.listObjectNames(null)) {
						EventCache cache = (EventCache) context.repositoryAccessor.lookupObject(repositoryName);
						checkEventCacheUniqueness(cache.getEventFilter());
						EventCacheReferenceImpl cacheRef = new EventCacheReferenceImpl(node.getFabricAddress(), 
								acquireAddress(), cache.getEventFilter(), cache.getMaxSize(), cache.getThresholdAction());
						cacheRef.bind(this);
						cacheRef.repositoryName = repositoryName;
						dispatcher.addEventCache(cacheRef.cache);
						node.addEventCache(cacheRef);
					}
				} finally {
					context.repositoryAccessor.setReferenceContext(referenceContext);
				}
			}
		} catch (Exception e) {
			throw new ExchangeException("Loading Event Caches failed.", e);
		}
	}

	//
	//	Client Endpoints 
	//
	
	private class AddEndpointEventListener extends InternalEventListenerWithAck<EndpointReferenceImpl, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress source, EndpointReferenceImpl endpoint, ExchangeConnection connection) throws Exception {
			if (matchesClusterEventScope(endpoint)) {
				FabricNode node = getFabricNode(endpoint.getAddress());
				if (node != null) {
					if (endpoint instanceof NetworkExchangeConsumer) {
						addNetworkConsumer((NetworkExchangeConsumer)endpoint);	
					}
					endpoint.bind(RuntimeExchange.this);
					node.addEndpoint(endpoint);
					if (endpoint instanceof ComponentReferenceImpl) {
						setLastAccessTimestamp((ComponentReferenceImpl)endpoint);
					}
					notifyOnUpdate(8, endpoint, UpdateType.ADD, false);	
				}
			}
		}
	}
	
	private class RemoveEndpointEventListener extends InternalEventListenerWithAck<EndpointReferenceImpl, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress source, EndpointReferenceImpl endpoint, ExchangeConnection connection) throws Exception {
			if (matchesClusterEventScope(endpoint)) {
				if (endpoint.getExchangeRole() == ExchangeRole.EVENT_CACHE && isLocal(endpoint.address)) {
					networkDispatcher.removeConsumer((NetworkExchangeConsumer)endpoint);
					EventCacheReferenceImpl cache = node.removeEventCache((EventCacheReferenceImpl)endpoint);
					doRemoveEventCache(cache);
				} else {
					FabricNode node = getFabricNode(endpoint.getAddress());
					if (node != null) {
						if (endpoint instanceof NetworkExchangeConsumer) {
							removeNetworkConsumer((NetworkExchangeConsumer)endpoint);	
						}
						node.removeEndpoint(endpoint);
					}
				}
				notifyOnUpdate(9, endpoint, UpdateType.REMOVE, false);
			}
		}
	}
	
	private class ClientAddEndpointRequestListener extends InternalRequestListener<EndpointReferenceImpl, ClientExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, EndpointReferenceImpl endpoint, ClientExchangeConnection connection) throws Exception {
			connection.addClientEndpoint(endpoint);
			return createInternalEvent(endpoint.address);
		}
	}
	
	private class ClientRemoveEndpointRequestListener extends InternalRequestListener<EndpointReferenceImpl, ClientExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, EndpointReferenceImpl endpoint, ClientExchangeConnection connection) throws Exception {
			connection.removeClientEndpoint(endpoint, true);
			return EmptyEvent.defaultInstance;
		}
	}
	
	private class AddComponentEventListener extends InternalEventListenerWithAck<ReAddComponentData, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress source, ReAddComponentData data, ExchangeConnection connection) throws Exception {
			if (matchesClusterEventScope(data.reference)) {
				FabricNode node = getFabricNode(data.reference.getAddress());
				if (node != null) {
					data.reference.bind(RuntimeExchange.this);
					node.addEndpoint(data.reference);
					doAddConsumers(data.reference, data.directConsumers, node);
					doAddConsumers(data.reference, data.asyncConsumers, node);
					doAddConsumers(data.reference, data.requestConsumers, node);
					doAddConsumers(data.reference, data.receivers, node);
					setLastAccessTimestamp(data.reference);
					notifyOnUpdate(10, data, data.reference.componentAddress, false, 
							data.reference, UpdateType.ADD);
				}
			}
		}
		
		private <T extends EndpointReferenceImpl> void doAddConsumers(ComponentReferenceImpl component, Map<String, T> consumers, FabricNode node) throws Exception {
			if (consumers != null) {
				for (T consumer: consumers.values()) {
					if (consumer instanceof NetworkExchangeConsumer) {
						addNetworkConsumer((NetworkExchangeConsumer)consumer);	
					}
					consumer.bind(RuntimeExchange.this);
					node.addEndpoint(consumer);
				}
			}
		}
	}
	
	private void notifyOnAddEndpoint(EndpointReferenceImpl endpoint) {
		notifyOnUpdate(8, endpoint, UpdateType.ADD);
	}
	
	private void notifyOnRemoveEndpoint(EndpointReferenceImpl endpoint) {
		notifyOnUpdate(9, endpoint, UpdateType.REMOVE);
	}
	
	private void notifyOnRemoveEndpoint(EndpointReferenceImpl endpoint, FabricAddress componentAddress) {
		notifyOnUpdate(9, endpoint, UpdateType.REMOVE);
	}
	
	private void setTimestamp(AbstractFabricComponent component) {
		component.setTimestamp();
		if (component.getOwnerName() != null) {
			setLastAccessTimestamp(ComponentReferenceImpl.getComponentModel(component), component.getType(), 
					component.getOwnerName(), component.timestamp);
		}
	}
	
	private void setLastAccessTimestamp(ComponentReferenceImpl component) {
		if (component.getOwnerName() != null) {
			setLastAccessTimestamp(component.getModel(), ModeratorUtils.extractComponentNameType(component.getName()), 
					component.getOwnerName(), component.getTimestamp());
		}
	}

	private void setLastAccessTimestamp(ComponentModel model, String type, String ownerName, long timestamp) {
		if (isRemoteClient(model, type)) {
			context.securityManagerImpl.setLastAccessTimestamp(ownerName, timestamp);
		}
	}

	void setLastFailedAttemptTimestamp(ComponentModel model, String type, String ownerName, SecurityManagerException exception) {
		if (isRemoteClient(model, type)) {
			context.securityManagerImpl.setLastFailedAttemptTimestamp(ownerName, System.currentTimeMillis());
			raiseSystemException(exception, EventScope.GLOBAL);	
		}
	}

	private boolean isRemoteClient(ComponentModel model, String type) {
		return model == ComponentModel.REMOTE_CLIENT || model == ComponentModel.LOCAL_CLIENT && (
				type.equals("Client_HTTP") || 
				type.equals("Client_HTTPS") || 
				type.equals("Client_REST") ||
				type.equals("Client_XMPP")); 
	}
	
	//
	//	Data Constraints
	//
	
	@Override
	protected ExchangeDataConstraintStore createDataConstraintStore() {
		return new RuntimeDataConstraintStore(this);
	}
	
	void loadDataConstraints() throws Exception {
		new DataConstraintPersistentStore((RuntimeDataConstraintStore)globalDataConstraintStore);
		((RuntimeDataConstraintStore)globalDataConstraintStore).load();
	}

	@Override
	EntityReferenceImpl addDataConstraint(DataConstraintReferenceCreator creator) throws Exception {
		return (EntityReferenceImpl) sysplexSynchronizer.invoke(ADD_DATA_CONSTRAINT_METHOD, creator);
	}
	
	private EntityReferenceImpl doAddDataConstraint(DataConstraintReferenceCreator refFactory) throws EventDispatcherException, ExchangeException {
		EntityReferenceImpl ref = refFactory.create();
		addDataConstraintReference(ref);
		notifyOnUpdate(18, ref, UpdateType.ADD);
		return ref;
	}
	
	@Override
	void removeDataConstraint(String name, ExchangeRole role) {
		removeDataConstraint(name, role, null);
	}
	
	private void removeDataConstraint(String name, ExchangeRole role, FabricAddress componentAddress) {
		sysplexSynchronizer.invokeWithoutException(REMOVE_DATA_CONSTRAINT_METHOD, name, role, componentAddress);
	}
	
	private void doRemoveDataConstraint(String name, ExchangeRole role, FabricAddress componentAddress) {
		EntityReferenceImpl ref = removeDataConstraintReference(name, role);
		if (ref != null) {
			removeDataConstraintFromStore(name, role);
			notifyOnUpdate(19, ref, componentAddress, UpdateType.REMOVE, 
					ref.eventScope != EventScope.OBSERVABLE);
		}
	}
	
	@Override
	void changeDataConstraint(AbstractFabricDataConstraint.Updater updater, boolean notifyNode) throws Exception {
		changeDataConstraint(updater, null);
	}
	
	private void changeDataConstraint(AbstractFabricDataConstraint.Updater updater, FabricAddress componentAddress) throws Exception {
		sysplexSynchronizer.invoke(CHANGE_DATA_CONSTRAINT_METHOD, updater, componentAddress, true);
	}
	
	private void doChangeDataConstraint(AbstractFabricDataConstraint.Updater updater, FabricAddress componentAddress, boolean local) throws Exception {
		if (updateDataConstraintInStore(updater)) {
			notifyOnUpdate(20, updater, componentAddress, local, 
					updater.name, updater.exchangeRole, UpdateType.CHANGE);
		}
	}
	
	private void synchronizeDataConstraintsInSysplex(Map<String, DomainConstraintReferenceImpl> nodeDomainConstraints, Map<String, RangeConstraintReferenceImpl> nodeRangeConstraints, boolean remove) {
		logDebug("Data Constraints synchronization...");
		// Remove constraints from node which do not need to be added to Fabric
		if (!remove) {
			Utils.removeAll(nodeDomainConstraints, globalDomainConstraints);
			Utils.removeAll(nodeRangeConstraints, globalRangeConstraints);
		}
		globalDataConstraintStore.synchronizeInSysplex(nodeDomainConstraints, nodeRangeConstraints);
		globalDomainConstraints.putAll(nodeDomainConstraints);
		globalRangeConstraints.putAll(nodeRangeConstraints);
		logInfo("Data Constraints synchronized.");
	}


    // Classes

    private static class SlangData extends CloneableDataObject {
        SLStatement statement;
        MFSession session;
        long timeout;
        SlangData(SLStatement statement, MFSession session, long timeout) {
            this.statement = statement;
            this.session = session;
            this.timeout = timeout;
        }
    }

    // Data Constraints synchronization

    private void synchronizeDataConstraintsInNode(
        Map<String, DomainConstraintReferenceImpl> sysplexDomainConstraints,
        Map<String, RangeConstraintReferenceImpl> sysplexRangeConstraints)
    {
        logDebug("Data Constraints synchronization...");
        // The store is synchronized first and the in-memory maps are merged afterwards. putAll
        // overwrites local entries with the same name but keeps local-only ones.
        globalDataConstraintStore.synchronizeInNode(sysplexDomainConstraints, sysplexRangeConstraints);
        globalDomainConstraints.putAll(sysplexDomainConstraints);
        globalRangeConstraints.putAll(sysplexRangeConstraints);
        logInfo("Data Constraints synchronized.");
    }

    /**
     * Returns a shallow snapshot, so callers may iterate it while the global map changes. The
     * reference objects themselves are shared.
     */
    private Map<String, DomainConstraintReferenceImpl> getDomainConstraintsCopy() {
        return new HashMap<String, DomainConstraintReferenceImpl>(globalDomainConstraints);
    }

    private Map<String, RangeConstraintReferenceImpl> getRangeConstraintsCopy() {
        return new HashMap<String, RangeConstraintReferenceImpl>(globalRangeConstraints);
    }

    // Data Constraints event listeners

    private class AddDataConstraintEventListener extends
        AbstractExchange.InternalEventListenerWithAck<EntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, EntityReferenceImpl reference, ExchangeConnection connection)
            throws Exception
        {
            reference = createDataConstraintReferenceCreator(reference).create();
            addDataConstraintReference(reference);
            // false means nodes are not notified, because this change was already broadcast by
            // another node and only local clients need it.
            notifyOnUpdate(18, reference, AbstractExchange.UpdateType.ADD, false);
        }
    }

    private class RemoveDataConstraintEventListener extends
        AbstractExchange.InternalEventListenerWithAck<EntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, EntityReferenceImpl reference, ExchangeConnection connection)
            throws Exception
        {
            // The constraint is removed from the store before the in-memory reference so that
            // lookups never find a reference whose stored constraint is gone.
            removeDataConstraintFromStore(reference.getName(), reference.getExchangeRole());
            removeDataConstraintReference(reference.getName(), reference.getExchangeRole());
            notifyOnUpdate(19, reference, AbstractExchange.UpdateType.REMOVE, false);
        }
    }

    private class ClientAddDataConstraintRequestListener extends
        AbstractExchange.InternalRequestListener<EntityReferenceImpl, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, EntityReferenceImpl reference,
            ExchangeConnection connection) throws Exception
        {
            addDataConstraint(createDataConstraintReferenceCreator(reference));
            return AbstractExchange.EmptyEvent.defaultInstance;
        }
    }

    private class ClientRemoveDataConstraintRequestListener extends
        AbstractExchange.InternalRequestListener<EntityReferenceImpl, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, EntityReferenceImpl reference,
            ExchangeConnection connection) throws Exception
        {
            removeDataConstraint(reference.getName(), reference.getExchangeRole(), sourceAddress);
            return AbstractExchange.EmptyEvent.defaultInstance;
        }
    }

    private class ClientChangeDataConstraintRequestListener extends
        InternalRequestListener<AbstractFabricDataConstraint.Updater, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, AbstractFabricDataConstraint.Updater updater,
            ExchangeConnection connection) throws Exception
        {
            changeDataConstraint(updater, sourceAddress);
            return AbstractExchange.EmptyEvent.defaultInstance;
        }
    }

    // Notifications

    private void notifyOnUpdate(int eventId, EntityReferenceImpl reference, UpdateType updateType) {
        // Nodes are notified only when the entity's scope is not OBSERVABLE.
        notifyOnUpdate(eventId, reference, updateType, reference.eventScope != EventScope.OBSERVABLE);
    }

    private void notifyOnUpdate(int eventId, EntityReferenceImpl reference, UpdateType updateType, boolean notifyNodes) {
        notifyOnUpdate(eventId, reference, reference.componentAddress, updateType, notifyNodes);
    }

    private void notifyOnUpdate(int eventId, EntityReferenceImpl reference, FabricAddress clientAddress,
        UpdateType updateType, boolean notifyNodes)
    {
        notifyOnUpdate(eventId, reference, clientAddress, notifyNodes, reference, updateType);
    }

    private void notifyOnUpdate(int eventId, Object data, FabricAddress clientAddress, boolean notifyNodes,
        ModeratorAdvisoryType advisoryType, String advisoryEntity, String advisoryInfo)
    {
        doNotifyOnUpdate(eventId, data, clientAddress, notifyNodes);
        onSysplexUpdate(advisoryType, advisoryEntity, advisoryInfo);
    }

    private void notifyOnUpdate(int eventId, Object data, FabricAddress clientAddress, boolean notifyNodes,
        String advisoryEntity, ExchangeRole entityRole, UpdateType updateType)
    {
        doNotifyOnUpdate(eventId, data, clientAddress, notifyNodes);
        onSysplexUpdate(advisoryEntity, entityRole, updateType);
    }

    private void notifyOnUpdate(int eventId, Object data, FabricAddress clientAddress, boolean notifyNodes,
        EntityReference entity, UpdateType updateType)
    {
        doNotifyOnUpdate(eventId, data, clientAddress, notifyNodes);
        onSysplexUpdate(entity, updateType);
    }

    private void doNotifyOnUpdate(int eventId, Object data, FabricAddress clientAddress, boolean notifyNodes) {
        // Clients are always notified, and the originating client is excluded. Nodes are notified
        // second and only when asked, so a change arriving from another node is not rebroadcast
        // back to the node ring.
        broadcastWithAckToClients(eventId, data, clientAddress);
        if (notifyNodes)
            broadcastWithAckToNodes(eventId, data);
    }

    // internal events broadcast

    private Map<FabricAddress, Object> broadcastWithAckToNodes(int eventId, Object data) {
        return doBroadcastWithAckToNodes(broadcastAckListener, eventId, data, broadcastReplyTimeout, false,
            false); // !special, !mnodesOnly
    }

    private Map<FabricAddress, Object> broadcastWithAckToNodes(int eventId, Object data, long timeout) {
        return doBroadcastWithAckToNodes(broadcastAckListener, eventId, data, timeout, false, false);
    }

    private Map<FabricAddress, Object> broadcastWithAckToNodesSpecial(int eventId, Object data) {
        return doBroadcastWithAckToNodes(broadcastAckListener, eventId, data, broadcastReplyTimeout, true, false);
    }

    private Map<FabricAddress, Object> broadcastWithAckToNodesUser(int eventId, Object data) {
        return doBroadcastWithAckToNodesUser(eventId, data, broadcastReplyTimeout, false);
    }

    /**
     * The method is synchronized because the shared broadcastAckListener is reset per call, so
     * only one acknowledged node broadcast can be in flight at a time. It returns null when there
     * are no node connections or when the broadcast throws.
     */
    private synchronized Map<FabricAddress, Object> doBroadcastWithAckToNodes(
        BroadcastAckListener ackListener, int eventId, Object data, long timeout, boolean special, boolean mnodesOnly)
    {
        try {
            if (nodeConnections.isEmpty())
                return null;
            // The listener is reset before sending so that acks from this broadcast are counted
            // against the new recipient total and not against the previous event's state.
            ackListener.reset(eventId, data, timeout, getNodesNumber(mnodesOnly));
            doBroadcastToNodes(eventId, data, special, mnodesOnly);
            ackListener.waitAck();
            ackListener.processAcks();
            return ackListener.acks;
        }
        catch (Exception exception) {
            // Reports the name of the shared listener, which reset has just set to this event.
            logException(exception, true, "Broadcast of internal event [" + broadcastAckListener.eventName + "] failed.");
            return null;
        }
    }

    private Map<FabricAddress, Object> doBroadcastWithAckToNodesUser(int eventId, Object data, long timeout, boolean mnodesOnly) {
        if (!nodeConnections.isEmpty()) {
            // Each user broadcast gets its own listener registered under a fresh id, so several
            // can run at once, unlike the shared node listener.
            BroadcastAckListener ackListener = new UserNodeBroadcastAckListener(eventId, data, timeout, getNodesNumber(mnodesOnly));
            long iEvent = userBroadcastAckListener.addListener(ackListener);
            try {
                doBroadcastToNodes(eventId, createConcurrentInternalEvent(eventId, data, iEvent, mnodesOnly), false, mnodesOnly); // !special
                ackListener.waitAck();
                ackListener.processAcks();
            }
            catch (Exception exception) {
                logException(exception, true, "Broadcast of internal event [" +
                    INTERNAL_EVENT_NAMES.get(eventId) + "] failed.");
            }
            finally {
                // The listener is always unregistered, even after a failure, so late acks for this
                // id find no listener.
                userBroadcastAckListener.removeListener(iEvent);
            }
            // Whatever acks arrived are returned even if the broadcast failed part way.
            return ackListener.acks;
        }
        else
            return null;
    }

    private int getNodesNumber(boolean mnodesOnly) {
        return mnodesOnly ? getMNodesNumber() : getFabricNodesNumber();
    }

    private void broadcastToNodesSpecial(int eventId, Object data) {
        broadcastToNodes(eventId, data, true);
    }

    private void broadcastToNodes(int eventId, Object data, boolean special) {
        broadcastToNodes(eventId, data, special, false);
    }

    private void broadcastToNodes(int eventId, Object data, boolean special, boolean mnodesOnly) {
        try {
            if (!nodeConnections.isEmpty())
                doBroadcastToNodes(eventId, data, special, mnodesOnly);
        }
        catch (Exception exception) {
            logException(exception, true, "Broadcast of internal event [" +
                INTERNAL_EVENT_NAMES.get(eventId) + "] failed.");
        }
    }

    private void doBroadcastToNodes(int eventId, Object data, boolean special, boolean mnodesOnly) throws Exception {
        doBroadcastToNodes(eventId, createInternalEvent(eventId, data), special, mnodesOnly);
    }

    private synchronized void doBroadcastToNodes(int eventId, InternalEvent event, boolean special, boolean mnodesOnly)
        throws Exception
    {
        logBroadcast(eventId, event);
        ByteBuffer packet = special ? packBroadcastEventSpecial(getSpecialEventType(eventId), event) :
            packBroadcastEvent(event);
        if (mnodesOnly)
            doBroadcastToMNodes(eventId, packet);
        else
            doBroadcastToNodes(eventId, packet);
    }

    private void logBroadcast(int eventId, InternalEvent event) {
        if (event.data instanceof SlangData) {
            SlangData data = (SlangData) event.data;
            if (!suppressLog(data))
                logDebug("Broadcasting SLANG operation '" + data.statement.getName() + "' (by user " + data.session.getOwnerName() +
                    ") to nodes...");
        }
        else
            if (!suppressLog(event.data))
                logDebug("Broadcasting event [" + getInternalEventName(eventId) + "] to nodes...");
    }

    private void doBroadcastToNodes(int eventId, ByteBuffer packet) {
        // The connection values are copied so that concurrent changes to the map do not disturb
        // the loop.
        doBroadcastToNodes(eventId, packet, new ArrayList<ExchangeConnection>(nodeConnections.values()));
    }

    private void doBroadcastToNodes(int eventId, ByteBuffer packet, List<ExchangeConnection> connections) {
        for (ExchangeConnection connection : connections) {
            try {
                connection.raiseInternalEvent(packet);
            }
            catch (Exception exception) {
                logInternalEventError(exception, eventId);
            }
        }
    }

    private void doBroadcastToMNodes(int eventId, ByteBuffer packet) {
        // The entry set is copied for the same reason. Only connections whose node has the
        // management role receive the packet, and a failed role lookup just skips that node.
        for (Map.Entry<FabricAddress, NodeExchangeConnection> entry : new ArrayList<Map.Entry<FabricAddress, NodeExchangeConnection>>(nodeConnections.entrySet())) {
            NodeExchangeConnection connection = entry.getValue();
            try {
                FabricNode node = getFabricNode(entry.getKey());
                if (node.getRole() == FabricNodeRole.MANAGEMENT_NODE)
                    connection.raiseInternalEvent(packet);
            }
            catch (Exception exception) {
                logInternalEventError(exception, eventId);
            }
        }
    }

    // event ids 5 and 110 get packet type 4, all others packet type 3
    private static byte getSpecialEventType(int eventId) {
        // Only the special packet format uses this type byte. Plain broadcasts always use type 2.
        return (eventId == 5 || eventId == 110) ? (byte) 4 : (byte) 3;
    }

    // exchange packets

    private ByteBuffer packBroadcastEvent(InternalEvent event) throws FabricException {
        byte[] source = node.getFabricAddress().toBinary();
        // Header size 19 is 1 type byte plus a 4-byte length slot plus a 6-byte binary address
        // plus an 8-byte sequence number, which holds only if toBinary() returns 6 bytes. The type
        // byte is followed directly by the source here, so the length slot is the last four bytes
        // before the sequence number, which doPackBroadcastEvent overwrites.
        ByteBuffer header = ByteBuffer.allocate(19);
        // The sequence number is pre-incremented with no lock of its own. It stays unique only
        // while callers hold this exchange's monitor, as doBroadcastToNodes does.
        header.put((byte) 2).put(source).putLong(++iBroadcastEvent);
        return doPackBroadcastEvent(event, header);
    }

    private ByteBuffer packBroadcastEventSpecial(byte eventType, InternalEvent event) throws FabricException {
        byte[] source = node.getName().getBytes();
        // 17 bytes are 1 type byte, a 4-byte name length, an 8-byte sequence number and a trailing
        // 4-byte body length filled in later. A 5-byte name gives a 22-byte header.
        ByteBuffer header = ByteBuffer.allocate(17 + source.length);
        header.put(eventType).putInt(source.length).put(source).putLong(++iBroadcastEvent);
        return doPackBroadcastEvent(event, header);
    }

    private ByteBuffer doPackBroadcastEvent(InternalEvent event, ByteBuffer header) throws FabricException {
        ByteBuffer packet = serialize(event, header);
        // Writes the body length into the int ending four bytes before the header's limit, so the
        // header must end with a 4-byte length field. The value is the packet limit minus the
        // header limit, e.g. a 19-byte header and a 119-byte packet give 100.
        return packet.putInt(header.limit() - Integer.SIZE / Byte.SIZE, packet.limit() - header.limit());
    }

    private Map<FabricAddress, Object> broadcastWithAckToClients(int eventId, Object data, FabricAddress excludedAddress) {
        if (!clientConnections.isEmpty()) {
            BroadcastAckListener ackListener = new ClientBroadcastAckListener(eventId, excludedAddress);
            long iEvent = clientBroadcastAckListener.addListener(ackListener);
            try {
                // The client count is set only after sending, to the number actually sent. An ack
                // arriving before then is compared against a count of 0, so it calls notify early.
                // This is harmless because waitAck rechecks the count in a loop.
                ackListener.setRecipients(doBroadcastToClients(eventId, data, iEvent, excludedAddress));
                ackListener.waitAck();
                ackListener.processAcks();
            }
            catch (Exception exception) {
                logException(exception, true, "Broadcast of internal event [" +
                    INTERNAL_EVENT_NAMES.get(eventId) + "] failed.");
            }
            finally {
                clientBroadcastAckListener.removeListener(iEvent);
            }
            return ackListener.acks;
        }
        else
            return null;
    }

    // returns the number of clients the event was sent to
    private int doBroadcastToClients(int eventId, Object data, long iEvent, FabricAddress excludedAddress) throws Exception {
        if (!suppressLog(data))
            logDebug("Broadcasting event [" + getInternalEventName(eventId) + "] to clients...");
        int nSentEvents = 0;
        byte[] packet = pack((byte) 0, FabricAddress.NULL, node.getFabricAddress(),
            serialize(createConcurrentInternalEvent(eventId, data, iEvent)));
        // The snapshot lets connections be added or removed during the loop without breaking the
        // iteration. A failure on one client is logged and the rest are still sent.
        for (AbstractExchange.AbstractExchangeConnection connection : new ArrayList<AbstractExchange.AbstractExchangeConnection>(clientConnections.values())) {
            try {
                // The client at excludedAddress, normally the originator of the change, is
                // skipped, along with any connection that refuses broadcast.
                if (connection.isSuitableForBroadcast(excludedAddress)) {
                    connection.raiseInternalEvent(packet);
                    nSentEvents++;
                }
            }
            catch (Exception exception) {
                logInternalEventError(exception, eventId);
            }
        }
        return nSentEvents;
    }

    private abstract class BroadcastAckListener extends AbstractExchange.InternalEventListener<Object, ExchangeConnection> {
        Object eventData;
        long timeout;
        int nRecipients;
        int nReceivedAcks;
        Map<FabricAddress, Object> acks;
        Map<FabricAddress, Throwable> errorAcks;

        BroadcastAckListener(int eventId) {
            this(eventId, null, broadcastReplyTimeout, 0);
        }

        BroadcastAckListener(int eventId, Object eventData, long timeout, int nRecipients) {
            reset(eventId, eventData, timeout, nRecipients);
        }

        @Override
        synchronized void onEvent(FabricAddress sourceAddress, Object data, ExchangeConnection connection)
            throws FabricException
        {
            if (data instanceof Throwable)
                errorAcks.put(sourceAddress, (Throwable) data);
            else
                acks.put(sourceAddress, data);
            // Every reply counts, errors included, so a failing recipient still releases the
            // waiter.
            nReceivedAcks++;
            if (nReceivedAcks >= nRecipients)
                notify();
        }

        synchronized void waitAck() throws InterruptedException {
            // A timeout of 0 or less means waiting with no limit.
            long endTime = (timeout > 0) ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            // The loop guards against spurious wakeups and early notifies. A wait that stops on
            // the timeout ends the loop once the deadline passes.
            while (nReceivedAcks < nRecipients && System.currentTimeMillis() < endTime)
                wait(timeout > 0 ? timeout : 0);
        }

        /**
         * Used when a recipient goes away mid-broadcast so the waiter stops expecting its ack and
         * is not held until the timeout.
         */
        synchronized void removeRecipient() {
            nRecipients--;
            if (nReceivedAcks >= nRecipients)
                notify();
        }

        synchronized void setRecipients(int nRecipients) {
            this.nRecipients = nRecipients;
        }

        private void reset(int eventId, Object eventData, long timeout, int nRecipients) {
            init(eventId, getInternalEventName(eventId));
            this.eventData = eventData;
            this.timeout = timeout;
            this.nRecipients = nRecipients;
            nReceivedAcks = 0;
            acks = new HashMap<FabricAddress, Object>();
            errorAcks = new HashMap<FabricAddress, Throwable>();
        }

        synchronized void processAcks() {
            for (Map.Entry<FabricAddress, Throwable> entry : errorAcks.entrySet())
                logError("Processing of internal event [" + eventName + "] failed in " +
                    getRecipient(entry.getKey()) + "\nCause: " + Utils.formatException(entry.getValue(), "\n"));
            // Error replies are merged into the result map, so callers see a Throwable value for
            // each failed recipient.
            acks.putAll(errorAcks);
            // Recipients that never replied get MissingAck.OBJECT, which lets callers tell silence
            // apart from a null reply.
            if (nReceivedAcks < nRecipients) {
                Set<FabricAddress> missingRecipients = getMissingRecipients();
                // getMissingRecipients must return a mutable set, since it is pruned here.
                missingRecipients.removeAll(acks.keySet());
                missingRecipients.removeAll(errorAcks.keySet());
                for (FabricAddress address : missingRecipients) {
                    logError("Acknowledgement on internal event [" + eventName +
                        "] not received from " + getRecipient(address));
                    acks.put(address, MissingAck.OBJECT);
                }
                processMissingRecipients(missingRecipients);
            }
            else if (!suppressLog(eventData))
                logDebug("Acknowledgement on broadcast event [" + eventName + "] received " + logSuffix());
        }

        abstract String getRecipient(FabricAddress address);

        abstract Set<FabricAddress> getMissingRecipients();

        void processMissingRecipients(Set<FabricAddress> missingRecipients) {}

        @Override
        void logReceived(String recipient) {
            logDebug("Acknowledgement on broadcast event [" + eventName + "] received" +
                (recipient != null ? " from " + recipient : "."));
        }

        @Override
        void logReceived(FabricAddress sourceAddress, Object data) {
            doLogReceived(sourceAddress, data);
        }

        void doLogReceived(FabricAddress sourceAddress, Object data) {
            logReceived(getRecipient(sourceAddress));
        }

        abstract String logSuffix();
    }

    private class NodeBroadcastAckListener extends BroadcastAckListener {
        NodeBroadcastAckListener(int eventId) {super(eventId);}
        NodeBroadcastAckListener(int eventId, Object eventData, long timeout, int nRecipients) {
            super(eventId, eventData, timeout, nRecipients);
        }

        @Override
        void logReceived(FabricAddress sourceAddress, Object data) { }

        @Override
        String getRecipient(FabricAddress address) {
            return getNodeRecipient(address);
        }

        @Override
        Set<FabricAddress> getMissingRecipients() {
            return getNodeAddresses();
        }

        @Override
        String logSuffix() {
            return "from nodes.";
        }
    }

    private class UserNodeBroadcastAckListener extends NodeBroadcastAckListener {
        UserNodeBroadcastAckListener(int eventId, Object eventData, long timeout, int nRecipients) {
            super(eventId, eventData, timeout, nRecipients);
        }

        @Override
        void logReceived(FabricAddress sourceAddress, Object data) {
            // User broadcasts log each ack only when the event data does not suppress logging.
            if (!suppressLog(eventData))
                doLogReceived(sourceAddress, data);
        }
    }
    
	/**
	 * Routes incoming acks to the broadcast that expects them, keyed by a number handed out when
	 * the listener is registered; add, remove and lookup are synchronized because acks arrive on
	 * network threads while broadcasts register and unregister.
	 */
	private class ConcurrentBroadcastAckListener extends InternalEventListener<Object, ExchangeConnection> {
		Map<Long, BroadcastAckListener> listeners = new HashMap<Long, BroadcastAckListener>();
		LongNumberAllocatorSimple iEventAllocator = new LongNumberAllocatorSimple();
		
		private ConcurrentBroadcastAckListener() {
            super();
		}

        @Override
        void processEvent(FabricAddress sourceAddress, InternalEvent event, ExchangeConnection connection) {
            try {
            	// An ack for a number with no registered listener, such as one arriving after its
            	// broadcast was removed, throws here and is only logged.
            	BroadcastAckListener listener = getListener(((ConcurrentInternalEvent) event).iEvent);
                listener.logReceived(sourceAddress, event.data);
                listener.onEvent(sourceAddress, event.data, connection);
            } catch (Exception exception) {
                logException(exception, true, "Processing of internal event [" + eventName + "] failed.");
            }
        }
        
        @Override
        void logReceived(FabricAddress sourceAddress, Object data) {
        }

		private synchronized long addListener(BroadcastAckListener listener) {
			long iEvent = iEventAllocator.getNumber();
			listeners.put(iEvent, listener);
			return iEvent;
		}
		
		private synchronized void removeListener(long iEvent) {
			listeners.remove(iEvent);
		}

		/**
		 * Throws instead of returning null so a stale or unknown event number surfaces as a logged
		 * failure.
		 */
		private synchronized BroadcastAckListener getListener(long iEvent) throws ExchangeException {
			BroadcastAckListener listener = listeners.get(iEvent);
			if (listener == null)
				throw new ExchangeException("Broadcast ack listener for event [" + iEvent + "] not found.");
			return listener;
		}
	}

	private class ClientBroadcastAckListener extends BroadcastAckListener {
        FabricAddress excludedAddress;
		
		ClientBroadcastAckListener(int eventId, FabricAddress excludedAddress) {
            // Clients use the configured client reply timeout instead of a per-call value.
            super(eventId, null, clientBroadcastReplyTimeout, 0);
            this.excludedAddress = excludedAddress;
        }
        
		@Override
		void logReceived(FabricAddress sourceAddress, Object data) {
		}

		@Override
		String getRecipient(FabricAddress address) {
		    return "client '" + getClient(address) + "'.";
		}
		
        @Override
        Set<FabricAddress> getMissingRecipients() {
        	// Every client connected now is expected to answer; the sender's own address, when
        	// given, is left out because it does not ack its own broadcast.
        	Set<FabricAddress> result = new HashSet<FabricAddress>(clientConnections.keySet());
            if (excludedAddress != null)
            	result.remove(excludedAddress);
            return result;
        }
        
        @Override
        void processMissingRecipients(Set<FabricAddress> missingRecipients) {
            // Clients are invalidated right away so nothing more is sent to them, while the actual
            // detach runs on a separate thread after a short pause, keeping the ack listener's
            // caller from blocking on the detach work.
            missingRecipients.forEach(address -> {
                ClientExchangeConnection client = getClient(address);
                if (client != null)
                    client.isValid = false;
            });
        	FabricThreadManager.getInstance().createThread("EXCH:Detach.Clients", "Detaches unreachable clients.", () -> {
                Utils.sleep(100);
                missingRecipients.forEach(address -> detachClient(address, true));
            }).start();
        }
        
        @Override
        String logSuffix() {
            return "from clients.";
        }
	}

    private class DiagnosticConnectionStateHandler extends ExchangeConnectionStateHandler {
        /**
         * Each diagnostic connection gets its own number from this allocator.
         */
        final LongNumberAllocatorSimple ID_ALLOCATOR = new LongNumberAllocatorSimple();

        @Override
        ExchangeConnection createExchangeConnection(Connection networkConnection) {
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

    private class NodeConnectionStateHandler extends ExchangeConnectionStateHandler {
        @Override
        ExchangeConnection createExchangeConnection(Connection networkConnection) {
            return new NodeExchangeConnection(networkConnection);
        }

		@Override
		void doOnClose(ExchangeConnection connection, boolean isNormal) {
			connection.cancelLatencyCalculation();
			// A connection already marked disconnected is removed only if it is still the mapped
			// one, so a newer connection for the same address that replaced it is never dropped by
			// a late close of the old one.
			if (connection.isDisconnected) {
			    synchronized (nodeConnections) {
			        if (getNodeConnection(connection.address) == connection)
			            nodeConnections.remove(connection.address);
			    }
			}
			else {
				if (!isNormal) {
					// Completing the join with failure first tells us whether a join was
					// interrupted by this close; that result decides how the forced disconnect is
					// started.
					boolean joinInterrupted = sysplexSynchronizer.completeJoin((NodeExchangeConnection) connection, false);
					// A connection that closed before its address was bound was never put in the
					// node map, so there is nothing to remove and no forced disconnect to start.
					if (connection.address != null) {
					    nodeConnections.remove(connection.address);
						sysplexSynchronizer.checkTokenDelay(true);
						sysplexSynchronizer.startForcedDisconnect(connection.address, joinInterrupted);
					}
				}
			}
		}
	}
    
    private class ClientConnectionStateHandler extends ExchangeConnectionStateHandler {
         @Override
        ExchangeConnection createExchangeConnection(Connection networkConnection) {
            return new ClientExchangeConnection(networkConnection);
        }

		@Override
		void doOnClose(ExchangeConnection connection, boolean isNormal) {
			// Only a connection that was bound to an address was registered as a client; an
			// abnormal close is passed on so removal can treat it as a failure.
			if (connection.address != null)
				removeClient(connection.address, !isNormal);
			// A client that closes mid-connect would otherwise leave waiters on connection
			// completion blocked, so they are woken and the flag cleared.
			if (((ClientExchangeConnection) connection).isConnecting) {
				notifyOnClientConnectionCompletion();
				((ClientExchangeConnection) connection).isConnecting = false;
			}
		}
	}
    
	/**
	 * A TreeMap keys responses by node name in sorted order, giving stable output regardless of
	 * arrival order.
	 */
	private Map<String, Object> convertBroadcastResponse(Map<FabricAddress, Object> responses) {
	    Map<String, Object> result = new TreeMap<>();
	    responses.forEach((key, value) -> result.put(getFabricNodeName(key), value));
		return result;
	}
	
	
    void raiseSystemAdvisory(AdvisoryEvent advisory, EventScope eventScope, boolean forClients) throws EventDispatcherException, FabricException, EventException, FabricEventSourceException, FabricEventException {
        // Coalescing happens before any dispatch so local, client and network receivers all see
        // the same filled-in advisory.
        coalesce(advisory);
    	dispatcher.raiseEvent(advisory);
        if (forClients)
    	    clientDispatcher.raiseEvent(advisory, (FabricAddress) null, null);
        // Observable-scope events stay on this node and its clients; they are never sent to the
        // node network.
        if (eventScope != EventScope.OBSERVABLE)
            networkDispatcher.raiseEvent(advisory, eventScope, null);
    }
	
    /**
     * Failures are logged rather than thrown, so a failed advisory never interrupts the caller.
     */
    private void raiseSystemAdvisory(AdvisoryEvent advisory) {
        try {
            raiseSystemAdvisory(advisory, EventScope.GLOBAL, true);
        } catch (Exception exception) {
            logException(exception, true);
            logError("Raising [" + advisory.getEventId() + "] advisory failed.");
        }
    }

    void raiseSystemException(ExceptionEventDatagram exception, EventScope scope) {
        coalesce(exception);
        raiseException(exception, scope, getNodeAddress(), true);
    }
    
    @Override
    public void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope) throws EventException, FabricException, FabricEventSourceException, FabricEventException {
        raiseEvent(event, componentAddress, eventScope, null);
    }
	
    void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope, ByteBuffer eventBuffer) throws EventException, FabricException, FabricEventSourceException, FabricEventException {
        dispatcher.raiseEvent(event, componentAddress, eventScope);
        raiseEventToNetwork( event, componentAddress, eventScope, eventBuffer);
    }
    
	@Override
	ImmutableEventDatagram raiseRequest(RequestConsumerReferenceImpl consumer,
			ImmutableEventDatagram request, long timeout) throws EventDispatcherException, RequestException, FabricException, TimeoutException {
		// Local consumers are served in-process; client consumers are routed through their client
		// connection.
		if (isLocal(consumer.address)) {
			if (consumer instanceof ClientRequestConsumer)
				return ((ClientRequestConsumer) consumer).raiseRequest(consumer.address, request, timeout);
			else
				return raiseRequestLocal(consumer, request, timeout);
		}
		else {
			// Only requests whose payload type is global can cross to another node.
			if (isEventGlobal(request))
			    return networkDispatcher.raiseRequest(consumer.address, request, timeout, consumer.skipCheck());
			else
				throw new EventDispatcherException("Semantic type of event payload is not global. Request " + "cannot be raised to remote node.");
		}
	}
	
	@Override
	 RequestConsumerReferenceImpl getRequestConsumer(FabricAddress consumerAddress) {
	    // An accessor session registered with the node takes precedence over a consumer known to
	    // the base exchange.
	    RequestConsumerReferenceImpl result = node.doGetAccessorSession(consumerAddress);
	    return result != null ? result : super.getRequestConsumer(consumerAddress);
	}
    
    @Override
    void deliverEvent(EventDatagram event, FabricAddress componentAddress, EventScope eventScope) throws FabricException, EventException, FabricEventSourceException, FabricEventException {
        dispatcher.deliverEvent(event, componentAddress);
        raiseEventToNetwork( event, componentAddress, eventScope, null );
    }
	
	void raiseEventToNetwork(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
		// Clients receive every event, including observable-scope ones; scope only limits
		// node-network delivery.
		clientDispatcher.raiseEvent(event, componentAddress, eventBuffer);
		if (eventScope != EventScope.OBSERVABLE) {
		    if (isEventGlobal(event)) {
		        // the buffer is reused for the node network, resend it from offset 1
	        	if (eventBuffer != null)
	        		eventBuffer.position(1);
	            networkDispatcher.raiseEvent(event, eventScope, eventBuffer);
		    }
		}
	}
	
	private boolean isEventGlobal(ImmutableEventDatagram event) {
		return ((RuntimeDatagramPrototypeFactory) context.datagramPrototypeFactory).isPrototypeGlobal(null, event);
	}

	private class ExchangeConnectionFactoryImpl extends AbstractExchange.ExchangeConnectionFactory {
		
		ExchangeConnectionFactoryImpl(ThreadPoolType requestWorkerThreadPoolType, int requestWorkerThreadPoolSize) {
			super(requestWorkerThreadPoolType, requestWorkerThreadPoolSize);
		}

        @Override
        protected ConnectionChannelFactory createConnectionChannelFactory() {
            return new ExchangeConnectionChannelFactoryImpl();
        }
	}

	private class ExchangeConnectionChannelFactoryImpl extends AbstractExchange.ExchangeConnectionChannelFactory {
	    
        @Override
        protected ClientConnectionChannel doCreateClientChannel(boolean isSSL) throws FabricException {
		    // When a default acceptor exists, its channel settings are cloned so outgoing and
		    // incoming links share its configuration; otherwise the base defaults apply.
		    TLPAcceptor acceptor = acceptorFactory.lookupAcceptor("Default");
		    return acceptor != null ? (ClientConnectionChannel) cloneChannel(acceptor.getOutgoingConnectionChannel(), isSSL) : super.doCreateClientChannel(isSSL);
        }

		@Override
		protected ServerConnectionChannel doCreateServerChannel(boolean isSSL) {
	        TLPAcceptor acceptor = acceptorFactory.lookupAcceptor("Default");
	        return acceptor != null ? (ServerConnectionChannel) cloneChannel(acceptor.getIncomingConnectionChannel(), isSSL) : super.doCreateServerChannel(isSSL);
		}

        @Override
		protected TLPPacketHandler createTlpPacketHandler(ServerConnectionChannelImpl channel) throws FabricException {
        	TLPPacketHandler result = super.createTlpPacketHandler(channel);
        	// Registers this exchange to handle out-of-memory errors raised during packet
        	// handling.
        	result.setOutOfMemoryErrorHandler(RuntimeExchange.this);
			return result;
		}
	}
	
	private abstract class ExchangeConnectionStateHandler extends DefaultConnectionStateHandler {
		@Override
		public void onOpen(Connection networkConnection, boolean isOutgoing) {
			// Outgoing connections already carry the exchange connection created when the link was
			// established; only incoming ones need a new one from the subclass.
			ExchangeConnection connection = isOutgoing ? (ExchangeConnection) ((NetworkConnectionImpl) networkConnection).exchangeConnection : createExchangeConnection(networkConnection);
		    // Every opened connection is tracked as unbound until it is bound to a fabric address;
		    // onClose removes it again.
		    unboundConnections.put(networkConnection.getAddress(), connection);
            doOnOpen(connection);
		}
		
		void doOnOpen(ExchangeConnection connection) {
		}
		
		abstract ExchangeConnection createExchangeConnection(Connection networkConnection);
		
		@Override
		public void onClose(Connection networkConnection, boolean isNormal) {
			ExchangeConnection connection = (ExchangeConnection) ((NetworkConnectionImpl) networkConnection).exchangeConnection;
		    // Marked invalid before the subclass handler runs so no further traffic is routed to
		    // it during cleanup.
		    connection.isValid = false;
		    unboundConnections.remove(networkConnection.getAddress());
            doOnClose(connection, isNormal);
		}
		
		abstract void doOnClose(ExchangeConnection connection, boolean isNormal);
	}
	
    @Override
    void initConnectionFactory() {
        connectionFactory = new ExchangeConnectionFactoryImpl(workerPoolType, workerPoolSize);
        // handler ids: 1 = node, 2 = client, 3 = diagnostic
        connectionFactory.addConnectionStateHandler((byte) 1, new NodeConnectionStateHandler());
        connectionFactory.addConnectionStateHandler((byte) 2, new ClientConnectionStateHandler());
        connectionFactory.addConnectionStateHandler((byte) 3, new DiagnosticConnectionStateHandler());
    }

    @Override
	AbstractExchangeConnection establishConnection(LinkAddress address, long timeout) throws FabricException {
		// Links established from here are node connections, handler id 1.
		return establishConnection(address, timeout, (byte) 1);
	}

    @Override
    ExchangeConnection createConnection(Connection networkConnection) {
        return new NodeExchangeConnection(networkConnection);
    }


	private abstract class ExchangeConnection extends AbstractExchangeConnection



	{
		RuntimeSecurityManagerProxy securityManager;
		RuntimeRepositoryAccessorImpl repositoryAccessor;

		private static final int TOKEN_PACKET_HEADER_SIZE = 7;


		ExchangeConnection(Connection networkConnection)


		{
			super(networkConnection);
		}


		String getAcceptorName()


		{
			return networkConnection.getAcceptorName();
		}


		void initRepositoryAccessor()


		{
			repositoryAccessor =
					new RuntimeRepositoryAccessorImpl(null, (securityManager != null ? securityManager.getCurrentUserName() : null), moderator.getFabricNode(), context);
		}


		void raiseTokenEvent(FabricAddress address, byte[] tigTokenData) throws FabricException



		{
			// The header size of 7 covers the one type byte plus the address bytes, so
			// address.toBinary() must be at most six bytes or put overflows the buffer. For
			// example, 20 bytes of token data allocate 27 bytes.
			ByteBuffer packet = ByteBuffer.allocate(TOKEN_PACKET_HEADER_SIZE + tigTokenData.length);

			// Type byte 6 comes first here, matching onPacket, which reads the type before the
			// address and hands type 6 to sysplexSynchronizer.onToken.
			raiseInternalEvent(packet.put((byte) 6).put(address.toBinary()).put(tigTokenData).array());
		}


		void raiseTokenRequest(FabricAddress address, byte[] tigTokenData) throws FabricException, TimeoutException



		{
			ByteBuffer packet = ByteBuffer.allocate(TOKEN_PACKET_HEADER_SIZE + tigTokenData.length);

			// Requests carry the address before the type byte, because onRequest unpacks the
			// consumer address first and only then reads the type.
			raiseRequest(packet.put(address.toBinary()).put((byte) 6).put(tigTokenData).array(), fastReplyTimeout);
		}


		@Override
		void raiseInternalEvent(ByteBuffer packet) throws FabricException



		{
			// Events on an invalid connection are dropped silently, while requests and
			// publications throw through checkValidity.
			if (isValid) super.raiseInternalEvent(packet);
		}


		@Override
		ImmutableEventDatagram raiseRequest(byte[] packet, long timeout) throws FabricException, TimeoutException



		{
			checkValidity();

			return super.raiseRequest(packet, timeout);
		}


		@Override
		ImmutableEventDatagram raiseRequestDirect(Pair<Long, ByteBuffer> packet, long timeout) throws FabricException, TimeoutException



		{
			checkValidity();

			return super.raiseRequestDirect(packet, timeout);
		}


		@Override
		byte[] raiseRoutedRequest(byte[] packet, long timeout) throws FabricException, TimeoutException



		{
			checkValidity();

			return super.raiseRoutedRequest(packet, timeout);
		}


		void publish(byte[] packet) throws FabricException



		{
			checkValidity();

			networkConnection.publish(packet);
		}


		@Override
		byte[] publishRoutedRequest(byte[] packet) throws FabricException



		{
			checkValidity();

			return super.publishRoutedRequest(packet);
		}


		void checkValidity() throws ExchangeException



		{
			// Every request and publish path calls this first, so an invalidated connection fails
			// fast with an ExchangeException instead of sending.
			if (!isValid) throw new ExchangeException("Connection '" + networkConnection.toString() + "' is not valid.");
		}


		/**
		 * Base packet dispatcher shared by connection types. Any failure while handling a one-way
		 * packet is only reported through onError, because there is no reply to carry it.
		 */
		abstract class AbstractPacketHandler implements PacketHandler



		{
			@Override
			public void onPacket(byte[] packet)


			{
				try {
					ByteBuffer buffer = ByteBuffer.wrap(packet);

					// The first byte selects the packet type.
					byte eventType = buffer.get();

					if (eventType == 7) onLatencyRequest();

					else if (eventType == 8) onLatencyReply();

					else if (eventType == 2) {onBroadcastEvent(buffer, false, false);}



					else if (eventType == 3) {onBroadcastEvent(buffer, true, false);}



					else if (eventType == 4) {onBroadcastEvent(buffer, true, true);}



					else if (eventType == 5)


					{
						// Type 5 carries a target node name. If it is this node the event is
						// delivered here. Otherwise the original packet is relayed through the
						// connection recorded for that node in disconnectedNodes, and a name
						// missing from that map ends in the catch below.
						String nodeName = new String(unpackObjectBytes(buffer));

						if (node.getName().equals(nodeName)) onInternalEvent(getAddress(buffer, true), unpackInternalEvent(buffer), ExchangeConnection.this);



						else disconnectedNodes.get(nodeName).second.raiseInternalEvent(packet);
					}

					else


					{
						// For type 1 the consumer is given by node name rather than by a packed
						// address.
						FabricAddress consumerAddress = getAddress(buffer, (eventType == 1));

						// A null address or this node's own address means the packet is handled
						// here. A local consumer gets the event directly, and anything else is
						// forwarded unchanged to the connection for that address.
						if (consumerAddress.isNull() || consumerAddress.equals(node.getFabricAddress()))

							{if (eventType == 6) sysplexSynchronizer.onToken(buffer);

							else onInternalEvent(getAddress(buffer, (eventType == 1)), unpackInternalEvent(buffer), ExchangeConnection.this);
						}

						else if (isLocal(consumerAddress)) raiseDirectEventLocal(consumerAddress, unpackEvent(buffer));

						else getConnection(consumerAddress).networkConnection.send(packet);
					}
				}


				catch (Throwable exception) {onError(exception, "Packet processing failed.");}
			}


			private FabricAddress getAddress(ByteBuffer buffer, boolean special) throws Exception



			{
				if (special)


				{
					String nodeName = new String(unpackObjectBytes(buffer));

					FabricNode node = RuntimeExchange.this.node.getName().equals(nodeName) ? RuntimeExchange.this.node : getFabricNode(nodeName);

					if (node == null) throw new ExchangeException("Node " + FabricNode.getPrintName(nodeName) + " not found.");

					return node.getFabricAddress();
				}

				return unpackAddress(buffer);
			}


			/**
			 * Types 2, 3 and 4 differ only in flags. Special means the source is named rather than
			 * addressed, and disconnect also allows a source found only in disconnectedNodes.
			 */
			private void onBroadcastEvent(ByteBuffer buffer, boolean special, boolean disconnect) throws Exception



			{
				FabricNode sourceNode;

				if (special)


				{
					String sourceNodeName = new String(unpackObjectBytes(buffer));

					sourceNode = getFabricNode(sourceNodeName);

					if (sourceNode == null && disconnect)


					{
						Pair<FabricNode, ExchangeConnection> disconnectedNode = disconnectedNodes.get(sourceNodeName);

						if (disconnectedNode != null) sourceNode = disconnectedNode.first;
					}

				}

				else sourceNode = getFabricNode(unpackAddress(buffer));

				// The sequence number lets each node accept a broadcast once, so a broadcast
				// flooding back over several links stops. A packet from an unknown source is
				// dropped.
				if (sourceNode != null && sourceNode.isNewBroadcastEvent(buffer.getLong()))


				{
					// The first disconnect broadcast from a node records the connection it arrived
					// on, so later type 5 events for that node can be relayed back through it.
					if (disconnect && !disconnectedNodes.containsKey(sourceNode.getName())) disconnectedNodes.put(sourceNode.getName(), new Pair<FabricNode, ExchangeConnection>(sourceNode, ExchangeConnection.this));

					for (ExchangeConnection connection: nodeConnections.values())


					{
						// The whole original packet is re-sent to every other live connection
						// except the one it came from, before it is delivered locally.
						if (!connection.equals(ExchangeConnection.this) && !connection.isDisconnected)


						{
							connection.raiseInternalEvent(buffer.array());
						}
					}

					onInternalEvent(sourceNode.getFabricAddress(), unpackInternalEvent(buffer), ExchangeConnection.this);
				}
			}


			private FabricNode getSourceNode(ByteBuffer buffer, boolean special) throws Exception



			{
				return special ? getFabricNode(new String(unpackObjectBytes(buffer))) : getFabricNode(unpackAddress(buffer));
			}


			@Override
			public ByteBuffer onRequest(long requestId, byte[] packet, long timeout) throws FabricException


			{
				try {
					ByteBuffer buffer = ByteBuffer.wrap(packet);

					FabricAddress consumerAddress = unpackAddress(buffer);

					// Requests for another address are routed onward: to a client request consumer
					// or local delivery when the address is local, otherwise to the node
					// connection for that address.
					if (!consumerAddress.isNull() && !consumerAddress.equals(node.getFabricAddress()))


					{
						if (isLocal(consumerAddress))


						{
							ClientRequestConsumer requestConsumer = clientDispatcher.getRequestConsumer(consumerAddress);

							return (requestConsumer != null) ? packReply(requestId, requestConsumer.raiseRoutedRequest(packet, timeout)) : packReply(requestId, raiseRequestLocal(consumerAddress, unpackEvent(buffer)));
						}
						return packReply(requestId, getConnection(consumerAddress).raiseRoutedRequest(packet, timeout));
					}

					byte eventType = buffer.get();

					if (eventType == 6)


					{
						sysplexSynchronizer.onToken(buffer);

						return packReply(requestId, AbstractExchange.EmptyEvent.defaultInstance);
					}

					// Type 10 gets an empty reply and is not dispatched.
					if (eventType == 10) return packReply(requestId, AbstractExchange.EmptyEvent.defaultInstance);

					return packReply(requestId, onInternalRequest(unpackAddress(buffer), unpackInternalEvent(buffer), ExchangeConnection.this));
				}


				catch (Throwable exception)


				{
					// Wrapper exceptions and error code 6014 are not logged, and error code 6084
					// is logged only as info. Every failure still goes back to the caller as a
					// 6043 reply.
					if (exception instanceof ExchangeException &&
							(((ExchangeException) exception).isWrapper()
									|| ((ExchangeException) exception).getErrorCode() == 6014));

					else if (exception instanceof SecurityManagerException && ((SecurityManagerException) exception).getErrorCode() == 6084) RuntimeExchange.this.logInfo(exception.toString());

					else logException(exception, !(exception instanceof ExchangeException));



					return packReply(requestId, new FabricEventSourceException(6043, "Network request processing failed.", exception));
				}
			}
		}


		@Override
		public String toString()


		{
			return "(" + address + ")";
		}
	} // private abstract class ExchangeConnection extends AbstractExchangeConnection


	private class NodeExchangeConnection extends ExchangeConnection



	{
		RoutingTable.Link routingLink;

		String joinNodeName;
		long joinStartTime;
		long joinThreadId;

		NodeExchangeConnection(Connection networkConnection)


		{
			super(networkConnection);

		}

		@Override
		void bind(FabricAddress address)


		{
			super.bind(address);

			// A proxy is created only when none exists, so one already set by authenticate, with
			// its user and digest, is kept.
			if (context.isSecurityEnabled() && securityManager == null)
					securityManager = new RuntimeSecurityManagerProxy(context.securityManagerImpl, null);

			// Must follow the security manager setup, since the accessor takes its user name from
			// it. The user name is null when security is off.
			initRepositoryAccessor();
		}


		void bind(RoutingTable.Link routingLink)



		{
			this.routingLink = routingLink;
		}


		@Override
		PacketHandler createPacketHandler()


		{
			return new NodePacketHandler();
		}


		private class NodePacketHandler extends AbstractPacketHandler



		{
			@Override
			public void onPublication(byte[] packet)


			{
				try {
					ByteBuffer packetBuffer = ByteBuffer.wrap(packet);

					FabricAddress nodeAddress = unpackAddress(packetBuffer);

					// The first address names the target node. Publications for other nodes are
					// passed on unchanged.
					if (isLocal(nodeAddress)) publishLocal(packetBuffer);

					else getConnection(nodeAddress).publish(packet);
				}


				catch (Throwable exception) {onError(exception, "Packet processing failed.");}
			}


			@Override
			public byte[] onPublicationRequest(byte[] packet) throws FabricException


			{
				try {
					ByteBuffer packetBuffer = ByteBuffer.wrap(packet);

					FabricAddress nodeAddress = unpackAddress(packetBuffer);

					if (isLocal(nodeAddress))
					{
						publishLocal(packetBuffer);

						return null;
					}

					return getConnection(nodeAddress).publishRoutedRequest(packet);
				}


				catch (EventException exception) {return pack((FabricEventException) exception.getCause());}



				catch (FabricEventSourceException exception) {return pack(exception);}


				catch (FabricEventException exception) {return pack(exception);}


				catch (Throwable exception)


				{
					// Wrapper exceptions are returned without logging, since they only wrap a
					// failure from elsewhere.
					if (!(exception instanceof ExchangeException && ((ExchangeException) exception).isWrapper())) logException(exception, true);

					return pack(new FabricEventSourceException(6043, "Network request processing failed.", exception));
				}
			}


			/**
			 * Type 0 is a plain event. Any other type is a group event preceded by a short group
			 * id and a long event number.
			 */
			private void publishLocal(ByteBuffer packetBuffer) throws Exception

			{
				byte eventType = packetBuffer.get();

				if (eventType == 0)


				{
					// The position is saved because unpackEvent consumes the event bytes. It is
					// restored so the client dispatcher gets the raw event bytes again.
					int position = packetBuffer.position();

					ImmutableEventDatagram event = unpackEvent(packetBuffer);

					FabricAddress sourceAddress = new FabricAddress(event.getEventSource());

					dispatcher.raiseNetworkEvent(event, sourceAddress);

					clientDispatcher.raiseNetworkEvent(event, sourceAddress, packetBuffer.position(position));
				}


				else


				{
					RuntimeFabricGroup group = (RuntimeFabricGroup) groupManager.getGroup(packetBuffer.getShort());

					long eventNumber = packetBuffer.getLong();

					int position = packetBuffer.position();
					// A group packet with nothing after the event number carries no event. The
					// group then gets null for both the event and the source.
					ImmutableEventDatagram event = (packetBuffer.remaining() > 0) ? unpackEvent(packetBuffer) : null;

					group.raiseNetworkEvent(eventNumber, event, (event != null) ? new FabricAddress(event.getEventSource()) : null, packetBuffer.position(position));
				}
			}
		} // class NodePacketHandler extends AbstractPacketHandler


		void authenticate(String userName, String digest) throws SecurityManagerException


		{
			if (context.isSecurityEnabled()) securityManager = new RuntimeSecurityManagerProxy(context.securityManagerImpl, userName, digest, networkConnection.getSecurityKey());
		}


		void onStartJoin(String nodeName)



		{
			joinNodeName = nodeName;
			joinStartTime = System.currentTimeMillis();
			joinThreadId = Thread.currentThread().getId();
		}


		void onCompleteJoin(boolean isNormal)


		{
			// If an abnormal join ended before an address was bound, the address is taken from the
			// node named at join start, when that node is known.
			if (!isNormal && address == null)
			{
				FabricNode node = getFabricNode(joinNodeName);

				if (node != null) address = node.getFabricAddress();
			}

			// Clearing these marks that no join is in progress. The times and thread id use -1 as
			// the idle value.
			joinNodeName = null;
			joinStartTime = -1;
			joinThreadId = -1;
		}
	} // private class NodeExchangeConnection extends ExchangeConnection
	
	@Override
	NetworkConsumersStore getNetworkDispatcher() {
		return networkDispatcher;
	}
	/**
	 * Consumers in a known group use that group's dispatcher. A missing group name, or a group
	 * that is not found, falls back to the exchange-wide client dispatcher.
	 */
	private ClientNetworkEventDispatcher getClientDispatcher(NetworkExchangeConsumer consumer) {
		if (consumer.getGroupName() != null) {
			RuntimeFabricGroup group = (RuntimeFabricGroup)groupManager.lookupGroup(consumer.getGroupName());
			if (group != null) {
				return group.getClientDispatcher();
			}
		}
		return clientDispatcher;
	}
	@Override
	protected ExchangeConnection getConnection(FabricAddress address) throws ExchangeException {
		ExchangeConnection result;
		
		if (isLocal(address)) {
			result = getClient(address);
			if (result == null) {
				throw new ExchangeException(6015, "Connection to client '" + address + "' not established.");
			}
		}
		else {
			FabricAddress nodeAddress = address.getNodeAddress();
			result = getNodeConnection(nodeAddress);
			if (result == null) {
				// If no direct connection exists, the route falls back in order to the routed next
				// hop, then the pending join connection when it targets this node, then any
				// connection the synchronizer is currently joining on. The exception is raised
				// only when all of these give nothing.
				FabricAddress destination = routingTable.getDestination(nodeAddress);
				if (destination != null) {
					result = getNodeConnection(destination);
				}
				else if (joinConnection != null && joinConnection.first.equals(nodeAddress)) {
					result = joinConnection.second;
				}
				else if (sysplexSynchronizer.joiningConnection != null) {
					result = sysplexSynchronizer.joiningConnection;
				}
				if (result == null) {
					throw new ExchangeException(6015, "Connection to node " + getFabricNodePrintName(nodeAddress) + " not established.");
				}
			}
		}
		return result;
	}
	NodeExchangeConnection getNodeConnection(FabricAddress address) {
		return nodeConnections.get(address);
	}
	
	/**
	 * Returns a snapshot copy so that callers can iterate while connections change.
	 */
	List<FabricAddress> getNodeConnectionAddresses() {
		return new ArrayList<>(nodeConnections.keySet());
	}
	class ClientExchangeConnection extends ExchangeConnection {
		ClientExchangeConnection(Connection networkConnection) {
			super(networkConnection);
		}
		@Override
		<TReplyData> InternalEvent<TReplyData> raiseInternalRequest(FabricAddress address, InternalEvent request, long timeout) throws Exception {
			return super.raiseInternalRequest(FabricAddress.NULL, request, timeout);
		}
		@Override
	   	PacketHandler createPacketHandler() {
			return new ClientPacketHandler();
		}
		private class ClientPacketHandler extends AbstractPacketHandler {
			@Override
			public void onPublication(byte[] packet) {
				try {
					publishLocal(packet);
				}
				catch(Throwable exception) {
					RuntimeExchange.this.onError(exception, "Packet processing failed.");
				}
			}
			/**
			 * On success null is returned. Failures are sent back to the client as a packed
			 * exception reply instead of being thrown.
			 */
			@Override
			public byte[] onPublicationRequest(byte[] packet) throws FabricException {
				try {
					publishLocal(packet);
				}
				catch(final EventException exception) {
					// An EventException is expected to wrap a FabricEventException. Its cause is
					// what gets sent back.
					return ClientExchangeConnection.this.pack((FabricEventException)exception.getCause());
				}
				catch(FabricEventSourceException exception) {
					return ClientExchangeConnection.this.pack(exception);
				}
				catch(FabricEventException exception) {
					return ClientExchangeConnection.this.pack(exception);
				}
				catch(Throwable exception) {
					// Wrapper ExchangeExceptions are not logged here. Everything else is logged
					// before being wrapped as error 6043.
					if (!(exception instanceof ExchangeException) || !((ExchangeException)exception).isWrapper()) {
						RuntimeExchange.this.logException(exception, true);
					}
					return ClientExchangeConnection.this.pack(new FabricEventSourceException(6043, "Network request processing failed.", exception));
				}
				return null;
			}
			// The first byte tells an exchange event (0) from a group event, which carries the group id next.
			private void publishLocal(byte[] packet) throws Exception {
				ByteBuffer packetBuffer = ByteBuffer.wrap(packet);
				byte eventType = packetBuffer.get();
				if (eventType == 0) {
					RuntimeExchange.this.raiseEvent(ClientExchangeConnection.this.unpackEvent(packetBuffer), ClientExchangeConnection.this.address, ClientExchangeConnection.this.unpackEventScope(packetBuffer), packetBuffer.position(1));
				}
				else {
					// The group is looked up by its short id. A null group here ends in an
					// exception that the packet handlers catch.
					RuntimeFabricGroup group = (RuntimeFabricGroup)RuntimeExchange.this.groupManager.getGroup(packetBuffer.getShort());
					group.raiseEvent(ClientExchangeConnection.this.unpackEvent(packetBuffer), ClientExchangeConnection.this.address, ClientExchangeConnection.this.unpackEventScope(packetBuffer), packetBuffer.position(3));
				}
			}
		}
		/**
		 * Does nothing when security is disabled, so securityManager stays unset in that case.
		 */
		void authenticate(String userName, String digest) throws SecurityManagerException {
			if (RuntimeExchange.this.context.isSecurityEnabled()) {
				securityManager = new RuntimeSecurityManagerProxy(RuntimeExchange.this.context.securityManagerImpl, RuntimeExchange.this.doAuthenticate(userName, digest, networkConnection), component);
			}
		}
		/**
		 * Returns null whenever security is disabled. Otherwise it returns the anonymous user or
		 * the authenticated session user.
		 */
		User getUser(boolean anonymous) {
			return anonymous ? (RuntimeExchange.this.context.isSecurityEnabled() ? RuntimeExchange.this.context.securityManagerImpl.getAnonymousUser() : null) : (RuntimeExchange.this.context.isSecurityEnabled() ? securityManager.currentUser : null);
		}
		
		/**
		 * Fails if the referenced component is not registered on the node. Event caches are
		 * registered directly, and consumer roles are added with their group when groupName
		 * resolves. Any other role throws.
		 */
		synchronized void addClientEndpoint(EndpointReferenceImpl reference) throws Exception {
			ComponentReferenceImpl component = RuntimeExchange.this.node.getComponent(reference.componentAddress);
			if (component == null) {
				throw new FabricException("Component '" + reference.componentAddress + "' not found.");
			}
			reference.update(component.componentAddress, RuntimeExchange.this.acquireAddress(), RuntimeExchange.this);
			if (reference instanceof AbstractExchange.ClientRequestConsumer) {
				((ClientRequestConsumer)reference).bind(this);
			}
			switch (reference.getExchangeRole()) {
			case DIRECT_CONSUMER:
			case ASYNC_CONSUMER:
			case REQUEST_CONSUMER:
			case RECEIVER:
				EventConsumerReferenceImpl consumer = reference instanceof EventConsumerReferenceImpl ? (EventConsumerReferenceImpl)reference : null;
				RuntimeExchange.this.addConsumer(reference, null, false, true, consumer == null || consumer.groupName == null ? null : RuntimeExchange.this.groupManager.getGroup(consumer.groupName));
				clientEndpoints.add(reference);
				break;
			case EVENT_CACHE:
				RuntimeExchange.this.addEventCache((EventCacheReferenceImpl)reference, true);
				break;
			default: throw new RuntimeException("Invalid ExchangeRole!");
			}
		}
		
		/**
		 * The consumer is renamed to the component-qualified full name before being registered. It
		 * is then added to its group's dispatcher when the group resolves, otherwise to this
		 * exchange's dispatcher.
		 */
		synchronized void addClientConsumer(ComponentReferenceImpl component, EndpointReferenceImpl reference) throws Exception {
			((ExchangeConsumerReference)reference).update(ModeratorUtils.makeConsumerFullName(component, ModeratorUtils.extractConsumerName(reference.getName())), component.componentAddress, RuntimeExchange.this.acquireAddress(), RuntimeExchange.this);
			if (reference instanceof AbstractExchange.ClientRequestConsumer) {
				((ClientRequestConsumer)reference).bind(this);
			}
			RuntimeExchange.this.node.addEndpoint(reference);
			EventConsumerReferenceImpl consumer = reference instanceof EventConsumerReferenceImpl ? (EventConsumerReferenceImpl)reference : null;
			RuntimeFabricGroup group = consumer == null || consumer.groupName == null ? null : RuntimeExchange.this.groupManager.getGroup(consumer.groupName);
			((RuntimeExchangeEventPublisher)(group != null ? group : RuntimeExchange.this)).addToDispatcher(reference, null, false, true);
			clientEndpoints.add(reference);
		}
		/**
		 * Endpoints are removed with separateOperation false so that the loop does not modify
		 * clientEndpoints while iterating it. The set is cleared once, afterwards.
		 */
		synchronized void removeClient() {
			for (EndpointReferenceImpl endpoint : clientEndpoints) {
				removeClientEndpoint(endpoint, false);
			}
			clientEndpoints.clear();
			component.unbindSecurityContext();
			RuntimeExchange.this.removeComponent(component);
		}
		synchronized void removeClientEndpoint(EndpointReferenceImpl reference, boolean separateOperation) {
			switch (reference.getExchangeRole()) {
			case DIRECT_CONSUMER:
			case ASYNC_CONSUMER:
			case REQUEST_CONSUMER:
			case RECEIVER:
				EventConsumerReferenceImpl consumer = reference instanceof EventConsumerReferenceImpl ? (EventConsumerReferenceImpl)reference : null;
				RuntimeFabricGroup group = consumer == null || consumer.groupName == null ? null : RuntimeExchange.this.groupManager.getGroup(consumer.groupName);
				// Only a standalone removal also drops the endpoint from clientEndpoints. Bulk
				// removal leaves that to removeClient.
				if (separateOperation) {
					RuntimeExchange.this.removeConsumer(reference, null, true, group);
					clientEndpoints.remove(reference);
				}
				else {
					RuntimeExchange.this.doRemoveConsumer(reference, null, true, group);
				}
				break;
			case EVENT_CACHE:
				RuntimeExchange.this.removeEventCache(((EventCacheReference)reference).getEventFilter(), address);
				break;
			default: throw new RuntimeException("Invalid ExchangeRole!");
			}
		}
		@Override
		public String toString() {
			return ModeratorUtils.makeComponentFullName(component) + super.toString();
		}
		
		AbstractFabricComponent component;
		Set<EndpointReferenceImpl> clientEndpoints = new HashSet<>();
		boolean isConnecting = false;
	}
	
	class NetworkEventDispatcher extends NetworkConsumersStore {
		void raiseEvent(ImmutableEventDatagram event, EventScope eventScope, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Collection<NetworkExchangeConsumer> consumers = getConsumersWithCheckCluster(event, eventScope);
			if (consumers != null) {
				publish(event, consumers, eventBuffer);
			}
		}
		
		void publish(ImmutableEventDatagram event, Collection<NetworkExchangeConsumer> consumers, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Map<FabricAddress, Boolean> destinations = getDestinations(consumers, event);
			if (!destinations.isEmpty()) {
				Pair<Integer, byte[]> packetData = packEvent(6, event, eventBuffer);
				for (Map.Entry<FabricAddress, Boolean> entry : destinations.entrySet()) {
					publishRemote(entry.getKey(), event, packetData.first, packetData.second, eventBuffer, entry.getValue());
				}
			}
		}
		Map<FabricAddress, Boolean> getDestinations(Collection<NetworkExchangeConsumer> consumers, ImmutableEventDatagram event) {
			Map<FabricAddress, Boolean> result = new HashMap<>();
			// One entry per node: the flag is true (publish without waiting) only while every
			// matching consumer on that node is not a DirectConsumerReferenceImpl. Once a direct
			// consumer is seen, false sticks. For example async, direct, async on one node gives
			// false, so the whole node gets a single request-style publish.
			consumers.stream()
				.filter(consumer -> matches(consumer, event))
				.forEach(consumer -> {
					Boolean async = result.get(consumer.getAddress().getNodeAddress());
					if (async == null) {
						result.put(
							consumer.getAddress().getNodeAddress(),
							!(consumer instanceof DirectConsumerReferenceImpl)
						);
					}
					else if (async && consumer instanceof DirectConsumerReferenceImpl) {
						result.put(consumer.getAddress().getNodeAddress(), false);
					}
				});
			return result;
		}
		boolean matches(NetworkExchangeConsumer consumer, ImmutableEventDatagram event) {
			return consumer.matches(event);
		}
		
		/**
		 * The packet size is the caller's base size plus the event part. The base is 6 for node
		 * publishes and 0 for client publishes, whose pack writes no address. For example, a
		 * 100-byte serialized event on a node publish gives 6 + 105 = 111.
		 */
		Pair<Integer, byte[]> packEvent(int packetSize, ImmutableEventDatagram event, ByteBuffer eventBuffer) throws ExchangeException {
			Pair<Integer, byte[]> result = new Pair<>(packetSize, null);
			if (eventBuffer == null) {
				// The event is serialized only when no pre-encoded buffer came with it. The bytes
				// are then shared by every destination.
				result.second = serialize(event);
				result.first += getPacketSize(result.second);
			}
			else {
				result.first += getPacketSize(eventBuffer);
			}
			return result;
		}
		byte[] serialize(ImmutableEventDatagram event) throws ExchangeException {
			return RuntimeExchange.this.serialize(event);
		}
		
		int getPacketSize(byte[] eventBytes) {
			// 1 header byte + a 4-byte length + the event bytes, matching pack's
			// putInt(length).put(bytes).
			return 5 + eventBytes.length;
		}
		
		int getPacketSize(ByteBuffer eventBuffer) {
			// 1 header byte + the remaining buffer bytes. The buffer is copied as is, with no
			// length prefix added.
			return 1 + eventBuffer.remaining();
		}
		
		void publishRemote(FabricAddress address, ImmutableEventDatagram event, int packetSize, byte[] eventBytes, ByteBuffer eventBuffer, boolean async) throws FabricException, FabricEventSourceException, FabricEventException {
			ExchangeConnection connection = getConnection(address);
			if (async) {
				// Async publishes are sent without waiting for a reply. Otherwise a request packet
				// is created and sent with its id, so the node's consumers get request semantics.
				ByteBuffer packet = connection.networkConnection.createPacketForPublish(packetSize);
				pack(packet, address, event, eventBytes, eventBuffer);
				connection.networkConnection.publishDirect(packet);
			}
			else {
				Pair<Long, ByteBuffer> packet = connection.networkConnection.createPacketForPublishRequest(packetSize);
				pack(packet.second, address, event, eventBytes, eventBuffer);
				connection.publishRequestDirect(packet);
			}
		}
		/**
		 * Every remote publish or request checks that the connection is still valid before using
		 * it.
		 */
		private ExchangeConnection getConnection(FabricAddress address) throws ExchangeException {
			ExchangeConnection connection = RuntimeExchange.this.getConnection(address);
			connection.checkValidity();
			return connection;
		}
		
		void pack(ByteBuffer packet, FabricAddress address, ImmutableEventDatagram event, byte[] eventBytes, ByteBuffer eventBuffer) {
			packet.put(address.toBinary());
			pack(packet, event, eventBytes, eventBuffer);
		}
		
		void pack(ByteBuffer packet, ImmutableEventDatagram event, byte[] eventBytes, ByteBuffer eventBuffer) {
			putPacketHeader(event, packet);
			if (eventBytes != null) {
				packet.putInt(eventBytes.length).put(eventBytes).flip();
			}
			else {
				// The buffer's position is restored after copying so that the same eventBuffer can
				// be packed again for the next destination in the loop.
				int position = eventBuffer.position();
				packet.put(eventBuffer).flip();
				eventBuffer.position(position);
			}
		}
		
		void putPacketHeader(ImmutableEventDatagram event, ByteBuffer result) {
			result.put((byte)0);
		}
		
		ImmutableEventDatagram raiseRequest(FabricAddress address, ImmutableEventDatagram request, long timeout, boolean skipCheck) throws FabricException, TimeoutException {
			// Unless skipCheck is set, the target node must already know a request consumer at the
			// address. This check runs before any connection is looked up.
			if (!skipCheck && !existsRequestConsumer(address)) {
				throw new ExchangeException("Request consumer not found.");
			}
			return getConnection(address).raiseRequest(address, request, timeout);
		}
		
		private boolean existsRequestConsumer(FabricAddress address) {
			FabricNode fabricNode = RuntimeExchange.this.getFabricNode(address);
			return fabricNode != null && fabricNode.getRequestConsumer(address) != null;
		}
	}
	class ClientNetworkEventDispatcher extends NetworkEventDispatcher {
		/**
		 * Only network consumers and client request consumers are tracked. Any other endpoint type
		 * is ignored.
		 */
		void addConsumer(EndpointReferenceImpl consumer) {
			if (consumer instanceof NetworkExchangeConsumer) {
				addConsumer((NetworkExchangeConsumer)consumer);
			}
			else if (consumer instanceof AbstractExchange.ClientRequestConsumer) {
				addRequestConsumer(consumer.getAddress(), (AbstractExchange.ClientRequestConsumer)consumer);
			}
		}
		void removeConsumer(EndpointReferenceImpl consumer) {
			if (consumer instanceof NetworkExchangeConsumer) {
				removeConsumer((NetworkExchangeConsumer)consumer);
			}
			else if (consumer instanceof AbstractExchange.ClientRequestConsumer) {
				removeRequestConsumer(consumer.getAddress());
			}
		}
		
		void addRequestConsumer(FabricAddress address, ClientRequestConsumer consumer) {
			requestConsumers.put(address, consumer);
		}
		void removeRequestConsumer(FabricAddress address) {
			requestConsumers.remove(address);
		}
		ClientRequestConsumer getRequestConsumer(FabricAddress address) {
			return requestConsumers.get(address);
		}
		@Override
		void clear() {
			super.clear();
			requestConsumers.clear();
		}
		void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Collection<NetworkExchangeConsumer> consumers = getConsumers(event);
			if (consumers != null) {
				publish(event, consumers, componentAddress, false, eventBuffer);
			}
		}
		void raiseNetworkEvent(ImmutableEventDatagram event, FabricAddress componentAddress, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Collection<NetworkExchangeConsumer> consumers = getConsumers(event);
			if (consumers != null) {
				publish(event, consumers, componentAddress, true, eventBuffer);
			}
		}
		void publish(ImmutableEventDatagram event, Collection<NetworkExchangeConsumer> consumers, FabricAddress componentAddress, boolean fromNetwork, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Map<FabricAddress, Boolean> destinations = getDestinations(consumers, event, componentAddress, fromNetwork);
			if (!destinations.isEmpty()) {
				Pair<Integer, byte[]> packetData = packEvent(0, event, eventBuffer);
				for (Map.Entry<FabricAddress, Boolean> entry : destinations.entrySet()) {
					publishRemote(entry.getKey(), event, packetData.first, packetData.second, eventBuffer, entry.getValue());
				}
			}
		}
		Map<FabricAddress, Boolean> getDestinations(Collection<NetworkExchangeConsumer> consumers, ImmutableEventDatagram event, FabricAddress componentAddress, boolean fromNetwork) {
			Map<FabricAddress, Boolean> result = new HashMap<>();
			// Same rule keyed by component address. A stored true is overwritten by the latest
			// consumer's kind, but a stored false is never replaced. So any direct consumer of the
			// component turns the publish into a request.
			consumers.stream()
				.filter(consumer -> matches(consumer, event, componentAddress, fromNetwork))
				.forEach(consumer -> {
					Boolean async = result.get(consumer.getComponentAddress());
					if (async == null || async) {
						result.put(
							consumer.getComponentAddress(),
							!(consumer instanceof DirectConsumerReferenceImpl)
						);
					}
				});
			return result;
		}
		boolean matches(NetworkExchangeConsumer consumer, ImmutableEventDatagram event, FabricAddress componentAddress, boolean fromNetwork) {
			// Events that arrived from the network skip OBSERVABLE-scope consumers. Locally raised
			// events reach them as long as the consumer accepts the source component and the
			// event.
			return (!fromNetwork || consumer.getEventScope() != EventScope.OBSERVABLE) && consumer.isSuitable(componentAddress) && consumer.matches(event);
		}
		
		@Override
		void pack(ByteBuffer packet, FabricAddress address, ImmutableEventDatagram event, byte[] eventBytes, ByteBuffer eventBuffer) {
			pack(packet, event, eventBytes, eventBuffer);
		}
		
		private Map<FabricAddress, AbstractExchange.ClientRequestConsumer> requestConsumers = new ConcurrentHashMap<>();
	}

	private class ClientConnectRequestListener extends 
			InternalRequestListener<ClientConnectRequestData, ClientExchangeConnection> {
		@Override
		InternalEvent onRequest(FabricAddress sourceAddress, 
				ClientConnectRequestData data, ClientExchangeConnection connection) throws Exception {
			// Once waitForClientConnection returns, the exchange is locked for other clients.
			// Every failure below must release it, or all later client connects block forever. On
			// success the lock is held until the confirm request arrives.
			try {
				waitForClientConnection();
				
				connection.isConnecting = true;
				connection.component = data.component;
				
				checkVersion(data.version, "client");
				
				//only 1 domain and 1 fabric uid allowed per JVM
				if ((data.domain != null && !context.domain.equals(data.domain)) || 
						(data.fabricUid != null && !fabricUid.equals(data.fabricUid))) {
					throw new ExchangeException("Opening connections to" +
							" several sysplexes is not allowed in one JVM.");
				}

				if (data.component.getName() == null) {
					data.component.setAutogeneratedName(
							AbstractFabricConnectionFactory.getClientName(data.component.getType()), false);
				}

				// Anonymous clients skip authentication and repository access. They also get no
				// nodes, groups or constraints in the reply.
				if (!data.anonymous) {
					connection.authenticate(data.userName, data.digest);
					
					connection.initRepositoryAccessor();
				}
				
				//add or re-add the client component
				if (data.reAddData != null) {
					reAddComponent(data.component, data.reAddData, connection);
				} else {
					addComponent(data.component, ComponentModel.REMOTE_CLIENT);
				}
				
				bindClientConnection(connection.getNetworkAddress(), data.component.getFabricAddress());

				
				ClientConnectReplyData replyData = new ClientConnectReplyData(
						context.domain, fabricUid,
						data.component, data.reAddData,
						connection.getUser(data.anonymous), 
						context.getHostTimezone(), context.getNodeTimezone(),
						context.getCCSID());
				
				if (!data.anonymous) {
					replyData.fabricNodes = getFabricNodesForReply(true);
					replyData.fabricGroups = groupManager.getGroups();
					replyData.domainConstraints = globalDomainConstraints;
					replyData.rangeConstraints = globalRangeConstraints;
				}
				
				if (data.forSlangTool) {
					replyData.banner = Banner.getBanner();
					if (data.anonymous) {
						replyData.nodeName = node.getName();
					}
				}
				
				return createInternalEvent(replyData);
			} catch (Exception exception) {
				// Release the connect lock before rethrowing. Without this a failed connect would
				// leave isClientConnecting true and stall every later client.
				notifyOnClientConnectionCompletion();
				connection.isConnecting = false;
				throw exception;
			}
		}
	}
	
	private void reAddComponent(AbstractFabricComponent component, 
			ReAddComponentData data, ClientExchangeConnection connection) throws Exception {
		// GLOBAL-scoped components are re-added through the sysplex synchronizer, so the operation
		// runs across the sysplex. Other scopes are re-added locally only.
		if (component.getEventScope() == EventScope.GLOBAL) {
			sysplexSynchronizer.invoke(RE_ADD_COMPONENT_METHOD, component, data, connection);
		} else {
			doReAddComponent(component, data, connection);
		}
	}

	private void doReAddComponent(AbstractFabricComponent component, ReAddComponentData data, 
			ClientExchangeConnection connection) throws Exception { 
		// Uniqueness is checked before an address is acquired, so a duplicate name fails without
		// consuming an address.
		checkComponentUniqueness(component.getType(), component.getName(), ComponentModel.REMOTE_CLIENT);
		
		acquireAddress(component);
		
		setTimestamp(component);
		
		data.reference.update(
				this, 
				ModeratorUtils.makeComponentFullName(node.getName(), component), 
				component.getFabricAddress()
		);
		
		// Consumers are registered on the connection before the reference's consumer lists are
		// updated and the component is bound and published.
		addConsumers(data, connection);
		
		data.reference.updateConsumers(data, false);
		
		component.bind(this, data.reference);
		
		node.addComponent(data.reference);
		
		notifyOnUpdate(
				10, data.copyWithGlobalScope(), 
				data.reference.componentAddress, data.reference.eventScope != EventScope.OBSERVABLE, 
				data.reference, UpdateType.ADD);
		
		logDebug("Component '" + data.reference.getName() + "' added.");
	}
		
	private void addConsumers(ReAddComponentData data, ClientExchangeConnection connection) throws Exception {
		doAddConsumers(data.reference, data.directConsumers, connection);
    	doAddConsumers(data.reference, data.asyncConsumers, connection);
    	doAddConsumers(data.reference, data.requestConsumers, connection);
    	doAddConsumers(data.reference, data.receivers, connection);
	}
	
	private <T extends EndpointReferenceImpl> void doAddConsumers(
			ComponentReferenceImpl component,
			Map<String, T> consumers, ClientExchangeConnection connection) throws Exception {
		// Null consumer maps are allowed and simply add nothing.
		if (consumers != null) {
			for (T consumer : consumers.values()) {
				connection.addClientConsumer(component, consumer);
			}
		}
	}
	
	private void bindClientConnection(Address address, FabricAddress fabricAddress) {
		//move connection to bound list
		ClientExchangeConnection connection = (ClientExchangeConnection) unboundConnections.remove(address);
		if (connection != null) {
			// Bound but not yet confirmed: isValid stays false until
			// ClientConnectConfirmRequestListener sets it.
			connection.isValid = false;
			connection.bind(fabricAddress);
			clientConnections.put(fabricAddress, connection);
		}
	}
	
	private class ClientConnectConfirmRequestListener extends 
			InternalRequestListener<Boolean, ClientExchangeConnection> {
		@Override
		InternalEvent onRequest(FabricAddress sourceAddress, 
				Boolean reconnect, ClientExchangeConnection connection) throws FabricException {
			try {
				// The connection becomes valid only after the confirm request, not at bind time.
				// Until then bindClientConnection keeps it invalid.
				connection.isValid = true;
				
				onSysplexUpdate(reconnect ?
						ModeratorAdvisoryType.CLIENT_RECONNECTED :
							ModeratorAdvisoryType.CLIENT_CONNECTED, connection.component.getFullName());
				// Threshold is re-evaluated with the current count of bound clients after each
				// connect or removal.
				processClientThreshold("TLP", clientConnections.size());
				
				logInfo("Remote client" + " '" + connection.component.getFullName() + "'" + 
						" [" + connection.networkConnection + "]" + " connected.");
				
				return EmptyEvent.defaultInstance;
			} finally {
				// The finally releases the connect lock taken by the connect request, even if the
				// advisory or threshold processing throws.
				notifyOnClientConnectionCompletion();
				connection.isConnecting = false;
			}
		}
	}
	
	private void waitForClientConnection() throws InterruptedException {
		synchronized (clientMutex) {
			while (isClientConnecting) {
				// Wait, not spin: the flag is set or cleared only while holding clientMutex, so a
				// notifyAll cannot be missed between the check and the wait.
				clientMutex.wait();
			}
			// Only one client connect is in progress per exchange at a time. It is cleared by
			// notifyOnClientConnectionCompletion, on the connect request's failure path or after
			// the confirm request.
			isClientConnecting = true;
		}
	}
	
	private void notifyOnClientConnectionCompletion() {
		synchronized (clientMutex) {
			isClientConnecting = false;
			clientMutex.notifyAll();
		}
	}
	
	private class ClientDisconnectRequestListener extends
			InternalRequestListener<Void, ClientExchangeConnection> {
		@Override
		InternalEvent onRequest(FabricAddress sourceAddress, 
				Void data, ClientExchangeConnection connection) throws Exception {
			removeClient(connection.address, false);
			
			logInfo("Remote client" + " '" + connection.component.getFullName() + "'" + 
					" [" + connection.networkConnection + "]" + " disconnected.");
			
			return EmptyEvent.defaultInstance;
		}
	}
	
	ClientExchangeConnection getClient(FabricAddress address) {
		return clientConnections.get(address); 
	}
	
	private void detachClients() {
		logDebug("Detaching clients...");
		
		// Clients are notified before their connections are closed and the map is cleared.
		broadcastWithAckToClients(5, null, null);
		
		for (AbstractExchangeConnection connection : clientConnections.values()) {
			connection.close(true);
		}
		
		clientConnections.clear();
		
		logInfo("All clients detached.");
	}
	
	void detachClient(ClientExchangeConnection client, boolean kill) {
		logDebug("Detaching client '" + client + "'...");
		
		try {
			//send detach message to client
			if (kill) {
				// The detach request is sent only when kill is true, and its failure is just
				// logged. The connection is closed in either case.
				client.raiseInternalRequest(55, null, fastReplyTimeout);
			}
		} catch (Throwable exception) {
			logInternalRequestError(exception, 55);
		}

		//disconnect from client
		client.close(true);
		
		logDebug("Client '" + client + "' detached.");
	}
	
	private void detachClient(FabricAddress address, boolean kill) {
		ClientExchangeConnection client = getClient(address);
		if (client != null) {
			detachClient(client, kill);
		}
	}
	
	private void removeClient(FabricAddress address, boolean forcibly) {
		//unregister client
		ClientExchangeConnection connection = clientConnections.remove(address);
		// Removing an unknown address is a no-op: no advisory and no threshold update.
		if (connection != null) {
			connection.isValid = false;
			connection.removeClient();
			
			onSysplexUpdate(forcibly ?
					ModeratorAdvisoryType.CLIENT_DISCONNECTED_FORCIBLY :
						ModeratorAdvisoryType.CLIENT_DISCONNECTED, connection.component.reference.getName());
			processClientThreshold("TLP", clientConnections.size());
		}
	}
	
	static class ClientInfo {
		ComponentReference component;
		LinkProtocol protocol;
		String acceptor;
		String host;
		String ip;
		
		ClientInfo(ComponentReference component, LinkProtocol protocol, 
				String acceptor, InetAddress address) {
			this(component, protocol, acceptor,
					address != null ? address.getHostName() : null,
					address != null ? address.getHostAddress() : null);
		}
		
		ClientInfo(ComponentReference component, LinkProtocol protocol, 
				String acceptor, String host, String ip) {
			this.component = component;
			this.protocol = protocol;
			this.acceptor = acceptor;
			this.host = host;
			this.ip = ip;
		}
	}
	
	static class HTTPClientInfo extends ClientInfo {
		boolean isActive = false;
		long expirationTime = -1;
		
		HTTPClientInfo(ComponentReference component, 
				LinkProtocol protocol, String acceptor) {
			super(component, protocol, acceptor, (InetAddress) null);
		}
		
		void setExpirationTime(long expirationTime) {
			this.expirationTime = expirationTime;
			isActive = expirationTime > 0;
		}
	}
	
	List<ClientInfo> getTLPClients() {
		// Values are copied to a list first so the stream does not iterate the live map directly.
		return new ArrayList<>(clientConnections.values()).stream().
				map(RuntimeExchange::makeClientInfo).collect(Collectors.toList());
	}

	List<ClientInfo> getHTTPClients() {
		return new ArrayList<>(httpFabricConnections.values()).stream().
				map(AbstractHTTPServerFabricConnection::getClientInfo).
				collect(Collectors.toList());
	}

	List<ClientInfo> getXMPPClients() {
		return new ArrayList<>(xmppFabricConnections.values()).stream().
				map(AbstractXMPPFabricConnection::getClientInfo).
				collect(Collectors.toList());
	}
	
	ClientInfo getClientInfo(ComponentReference component) {		
		if (component.getModel() == ComponentModel.REMOTE_CLIENT) {
			ClientExchangeConnection client = getClient(component.getAddress());
			if (client != null) {
				return makeClientInfo(client);
			}
		} else {
			LocalFabricConnection connection = getExternalConnection(component);
			if (connection != null) {
				return connection.getClientInfo();
			}
		}
		
		return null;
	}
	
	private static ClientInfo makeClientInfo(ClientExchangeConnection client) {
		return new ClientInfo(client.component.reference, LinkProtocol.TLP,
				client.getAcceptorName(), client.getNetworkAddress().getAddress()); 
	}
	
	LocalFabricConnection getExternalConnection(ComponentReference component) {
		LocalFabricConnection connection = null;
		
		// Only LOCAL_CLIENT components have external connections. HTTP is looked up by name first,
		// then XMPP.
		if (component.getModel() == ComponentModel.LOCAL_CLIENT) {
			connection = httpFabricConnections.get(component.getName());
			if (connection == null) {
				connection = xmppFabricConnections.get(component.getName());
			}
		}
		
		return connection;
	}
	
	/**
	 * Reconnect process implementation ("Scavenger").
	 *
	 */
	static class Scavenger {
		//attempts to re-connect up to n times. If n == -1 then unlimited attempts are allowed 
		int reconnectAttempts = -1;
		/** interval between reconnect attempts in seconds. */
		Long reconnectInterval = 30L; 
		
		/** Primary discovery links by node name */
		transient Map<String, List<DiscoveryLink>> primaryLinks;
		/** Nodes that are in discovery but have not yet joined the sysplex */
		transient Set<String> absentNodes;
		/** Nodes that are in sysplex but this JVM is not connected to them (yet).*/
		transient Set<String> unconnectedNodes;
		
		/** Backup links. */
		transient Map<String, List<DiscoveryLink>> backupLinks;
		/** Backup nodes that have not yet joined the sysplex.*/
		transient Set<String> backupAbsentNodes;

		/** parent exchange */
		private transient RuntimeExchange exchange;
		/** reconnect process worker. */
		private transient Worker worker;
		/** Scavenger attempt. */
		private transient int iAttempt;
		
		void init(RuntimeExchange exchange) {
			this.exchange = exchange;

			absentNodes = new HashSet<>();
			unconnectedNodes = new HashSet<>();
			backupAbsentNodes = new HashSet<>();
		}
		
		synchronized void setReconnectAttempts(int reconnectAttempts) {
			this.reconnectAttempts = reconnectAttempts;
			// Lowering the limit to or below the attempts already made stops a running Scavenger
			// at once.
			if (!hasRemainingAttempts()) {
				stop();
			}
		}
		
		boolean hasRemainingAttempts() {
			// A count of -1 means unlimited attempts. For example, with 3 attempts allowed and
			// iAttempt 3, no attempts remain.
			return reconnectAttempts == -1 || iAttempt < reconnectAttempts;
		}
		
		int getRemainingAttempts() {
			// Returns -1 for unlimited. Otherwise it is the allowed count minus attempts made,
			// e.g. 5 - 2 = 3.
			return reconnectAttempts == -1 ? reconnectAttempts : reconnectAttempts - iAttempt;
		}
		
		synchronized void setReconnectInterval(long reconnectInterval) {
			this.reconnectInterval = reconnectInterval;
			if (worker != null) {				
				try {
					// The interval is kept in seconds, while the worker timeout is in
					// milliseconds: 30 s becomes 30000 ms.
					worker.setTimeout(reconnectInterval * 1000);
				} catch (FabricException exception) {
					// ignored
				}
			}
		}
		
		synchronized String start() {
			// After an OutOfMemoryError the Scavenger is refused. The warning text is returned to
			// the caller; null means no refusal.
			if (exchange.outOfMemory) {
				String message = "OutOfMemoryError was caught earlier. Scavenger will not be started.";
				exchange.logWarning("OutOfMemoryError was caught earlier. Scavenger will not be started.");
				return message;
			}
			// With 0 attempts allowed the Scavenger is never started, and a second start while
			// running does nothing.
			if (reconnectAttempts != 0 && worker == null) {
				exchange.logDebug("Initiating Scavenger process...");
				
				// The attempt counter restarts with every new Scavenger run.
				iAttempt = 0;
				
				try {
					worker = new Worker();
				} catch (FabricException exception) {
					// ignored
				}
				worker.start();
				
				exchange.logInfo("Scavenger process initiated.");
			}
			return null;
		}
		
		synchronized void stop() {
			if (worker != null) {
				exchange.logInfo("Scavenger process completed.");
				
				//destroy the Worker and complete the Scavenger process
				worker.stop();
				worker = null;
			}
		}
		
		synchronized boolean isRunning() {
			return worker != null;
		}
		
		void execute() {
			//calculate JVM discovery links
			calculateDiscoveryLinks();
			
			//find missing links
			if (findMissingLinks()) {
				// The counter is incremented only when something is missing, so attempts count
				// real reconnect passes.
				exchange.logInfo("Scavenger is running (attempt #" + ++iAttempt + ")...");
				
				//connect to unconnected nodes
				if (!unconnectedNodes.isEmpty()) {
					for (String nodeName : unconnectedNodes) {
						exchange.connectToNode(nodeName);
					}
				}
				
				//join sysplex
				if (!absentNodes.isEmpty()) {
					exchange.doJoinSysplex(true, false, false);
				}
				
				//complete the reconnect process if no missing links are found or no attempts remain
				if (!findMissingLinks() || !hasRemainingAttempts()) {
					stop();
				}
			} else {
				//there are no missing nodes - complete the reconnect process
				stop();
			}
		}
		
		void calculateDiscoveryLinks() {
			primaryLinks = new HashMap<>();
			backupLinks = new HashMap<>();
			List<LinkAddress> tlpAcceptors = exchange.getTLPAcceptors();
			// Discovery links are rebuilt from scratch on each pass, split into primary and backup
			// by node name.
			for (DiscoveryLink link : exchange.context.discoveryModule.discover()) {
				addLink(link, link.isBackup() ? backupLinks : primaryLinks, tlpAcceptors);
			}
		}
		
		private static void addLink(DiscoveryLink link, 
				Map<String, List<DiscoveryLink>> links, List<LinkAddress> tlpAcceptors) {
			// Every discovered node gets an entry, even when all its links are filtered out below.
			// Such a node is still checked for presence in findMissingLinks.
			if (!links.containsKey(link.getNodeName())) {
				links.put(link.getNodeName(), new ArrayList<>());
			}
			
			// Links pointing at this JVM's own TLP acceptors are dropped, so the exchange never
			// tries to connect to itself.
			if (!tlpAcceptors.contains(link.getLinkAddress())) {
				links.get(link.getNodeName()).add(link);
			}
		}
		
		boolean findMissingLinks() {
			//calculate primary missing links
			absentNodes.clear();
			unconnectedNodes.clear();
			// A primary node absent from the sysplex needs a join. A node present but without a
			// node connection needs a direct connect.
			for (String nodeName : primaryLinks.keySet()) {
				FabricNode fabricNode = exchange.getFabricNode(nodeName);
				if (fabricNode == null) {
					absentNodes.add(nodeName);
				} else {
					if (!exchange.nodeConnections.containsKey(fabricNode.getFabricAddress())) {
						unconnectedNodes.add(nodeName);
					}
				}
			}
			
			//calculate backup missing links
			backupAbsentNodes.clear();
			backupAbsentNodes.addAll(
					backupLinks.keySet().stream().filter(nodeName -> exchange.getFabricNode(nodeName) == null).
					collect(Collectors.toList()));
			
			// Backup nodes are tracked but never make this return true, so they alone do not keep
			// the Scavenger running.
			return !absentNodes.isEmpty() || !unconnectedNodes.isEmpty();
		}
		
		private boolean hasMissingLinks() {
			return !absentNodes.isEmpty() || !unconnectedNodes.isEmpty(); 
		}
	
		private class Worker extends MonitorWorker {
			Worker() throws FabricException {
				super("EXCH:Scavenger.Thread", "Performs recovery of lost connections" +
						" with the sysplex.", reconnectInterval * 1000);
			}
	
			@Override
			protected void doExecute() throws FabricException {
				exchange.executeScavenger();
			}
		}
	}
	
	private void executeScavenger() {
		if (outOfMemory) {
			logWarning("OutOfMemoryError was caught earlier." +
					" Scavenger will not be executed.");
		} else {
			// The pass is run through the sysplex synchronizer, and failures are not thrown to the
			// worker thread.
			sysplexSynchronizer.invokeWithoutException(EXECUTE_SCAVENGER_METHOD);
		}
	}
	
	private void doExecuteScavenger() {
		scavenger.execute();
	}
	/**
	 * Synchronize Global Variables repository in running sysplex 
	 * with masters repository provided by node.
	 */
	private void synchronizeGlobalVariablesInSysplex(SysGlobals nodeSysGlobals) {
		try {
			logDebug("Global Variables synchronization...");
			
			//merge sysGlobals from the node into runtime globals
			context.globalVariableFactory.mergeSysGlobals(nodeSysGlobals);
			
			logInfo("Global Variables synchronized.");
		} catch (Exception exception) {
			logException(exception, true, "Synchronization of Global Variables failed.");
		}
	}
	
	void updateGlobalVariables(String methodName, Object...parameters) throws UnresolvedVariableException, GlobalVariableFactoryException {
		try {
			sysplexSynchronizer.invoke(UPDATE_GLOBAL_VARIABLES_METHOD, methodName, parameters);
		} catch (Exception exception) {
			// Only the two declared exception types pass through unchanged. Anything else is
			// wrapped as a GlobalVariableFactoryException.
			if (exception instanceof UnresolvedVariableException) {
				throw (UnresolvedVariableException) exception;
			} else if (exception instanceof GlobalVariableFactoryException) {
				throw (GlobalVariableFactoryException) exception;
			} else {
				throw new GlobalVariableFactoryException("Unexpected exception", exception);
			}
		}
	}
	
	private void doUpdateGlobalVariables(String methodName, Object...parameters) throws UnresolvedVariableException, GlobalVariableFactoryException {
		context.globalVariableFactory.invokeOperation(methodName, parameters);
		
		// The operation is applied locally first, then the full resulting SysGlobals is sent to
		// all nodes with acknowledgement.
		broadcastWithAckToNodes(117, context.globalVariableFactory.sysGlobals);
	}
	
	private class UpdateGlobalVariablesEventListener extends
			InternalEventListenerWithAck<SysGlobals, ExchangeConnection> {
		@Override
		void onEvent(FabricAddress sourceAddress, SysGlobals sysGlobals, ExchangeConnection connection) throws FabricException {
			// Received SysGlobals replace the local repository without comparison, and failures
			// are only logged.
			synchronizeSysGlobals(sysGlobals, false);
		}
	}
	
	private SysGlobals getSysGlobals() {
		return context.globalVariableFactory.sysGlobals;
	}
	
	/**
	 * Synchronize GV repository with the contents of the SysGlobals uplifted from the sysplex.
	 */
	private void synchronizeSysGlobals(SysGlobals sysGlobals, boolean compare) {
		
		try {
			logDebug("Global Variables synchronization...");
			
			//replace global variables repository
			context.globalVariableFactory.replaceSysGlobals(sysGlobals, compare);
			
			logInfo("Global Variables synchronized.");
		} catch (Exception exception) {
			logException(exception, true, "Updating global variables in repository failed.");
		}
	}
	
	private class PingRequestListener extends 
			InternalRequestListener<String, ExchangeConnection> {
		@Override
		InternalEvent onRequest(FabricAddress sourceAddress, String version, ExchangeConnection connection) throws FabricException {
			return createInternalEvent(context.ping(version));
		}
	}
	
	Object updateSecurity(RuntimeSecurityManagerProxy proxy, 
			String coreMethodName, String methodName, Object... parameters) throws SecurityManagerException  {
		try {
			// Changes made with a current user are run through the sysplex synchronizer. Without a
			// user, only the core change is applied here, with no broadcast to other nodes.
			if (proxy.currentUser != null) {
				return sysplexSynchronizer.invoke(UPDATE_SECURITY_METHOD1, proxy, coreMethodName, methodName, parameters);
			} else {
				return doUpdateSecurityCore(proxy, coreMethodName, parameters);
			}
		} catch (Throwable exception) {
			throw processSecurityException(exception);
		}
	}
	
 	private Object doUpdateSecurity(RuntimeSecurityManagerProxy proxy, 
			String coreMethodName, String methodName, Object... parameters) throws Exception {
 		Object result = doUpdateSecurityCore(proxy, coreMethodName, parameters);
		
		// The broadcast happens only after the local core change succeeds. A failure in that
		// change means the other nodes never receive it.
		broadcastWithAckToNodes(119, new OperationData(methodName, parameters));
		
		return result;
	}
	
	/**
	 * Applies a security change by calling the named method on the proxy through reflection, with
	 * the argument types given explicitly. Every failure comes out as a SecurityManagerException.
	 */
	Object
	updateSecurity(RuntimeSecurityManagerProxy securityManager, String methodName, String securityEventId, Class[] paramTypes, Object ... parameters) throws SecurityManagerException
	{
	    try
			{
			// A call made on behalf of a logged-in user goes through the sysplex synchronizer,
			// which can route it to doUpdateSecurity and so reach the other nodes; a call with no
			// current user runs only on this node and is not broadcast.
			if(securityManager.currentUser != null)
				return sysplexSynchronizer.invoke(UPDATE_SECURITY_METHOD2, securityManager, methodName, securityEventId, paramTypes, parameters);
			else
				return doUpdateSecurityCore(securityManager, methodName, paramTypes, parameters);
			}
	    catch(Throwable exc)
			{
			throw processSecurityException(exc);
			}
	}

	/**
	 * Applies the change locally first and only then broadcasts event 119 with acknowledgement; if
	 * the local call throws, nothing is sent to the other nodes.
	 */
	private Object
	doUpdateSecurity(RuntimeSecurityManagerProxy securityManager, String methodName, String securityEventId, Class[] paramTypes, Object ... parameters) throws Exception
	{
		Object result =  doUpdateSecurityCore(securityManager, methodName, paramTypes, parameters);
		broadcastWithAckToNodes(119, new OperationData(securityEventId, paramTypes, parameters));
		return(result);
	}

	private Object doUpdateSecurityCore(RuntimeSecurityManagerProxy securityManager, String methodName, Object[] parameters) throws Exception
	{
		return(doUpdateSecurityCore(securityManager, methodName, getParameterTypes(parameters), parameters));
	}
	
	private Object doUpdateSecurityCore(RuntimeSecurityManagerProxy securityManager, String methodName, Class[] paramTypes, Object[] parameters) throws Exception
	{
		Method method = RuntimeSecurityManagerProxy.class.getDeclaredMethod(methodName, paramTypes);

		return(method.invoke(securityManager, parameters));
	}

	/**
	 * Overload that takes its arguments in a separate array and finds the argument types from
	 * their runtime classes, so a declared parameter type that differs from the runtime class will
	 * not be matched.
	 */
	Object
	updateSecurity(RuntimeSecurityManagerProxy securityManager, String methodName, Object context[], String securityEventId, Object ... parameters) throws SecurityManagerException
	{
	    try
			{
			// Same split as the other overload: a current user sends the change through the
			// synchronizer and on to the other nodes, otherwise it is applied on this node only.
			if(securityManager.currentUser != null)
				return sysplexSynchronizer.invoke(UPDATE_SECURITY_METHOD3, securityManager, methodName, context, securityEventId, parameters);
				else
			    return doUpdateSecurityCore(securityManager, methodName, context);
			}
	    catch(Throwable exc)
			{
			throw processSecurityException(exc);
			}
	}

	private Object
	doUpdateSecurity(RuntimeSecurityManagerProxy securityManager, String methodName, Object context[], String securityEventId, Object ... parameters) throws Exception
	{
		Object result =  doUpdateSecurityCore(securityManager, methodName, context);

		// an empty second parameter is filled with the local result before it goes to the other nodes
		if(parameters.length > 1 && parameters[1] == null)
			{ parameters[1] = result; }
		broadcastWithAckToNodes(119, new OperationData(securityEventId, parameters));
		return(result);
	}
	
	/**
	 * Unwraps reflection failures so that a SecurityManagerException thrown inside the proxy
	 * reaches the caller unchanged. Any other cause is wrapped under code 6011.
	 */
	private SecurityManagerException
	processSecurityException(Throwable exc)
	{
		if(exc instanceof InvocationTargetException)
			{ exc = ((InvocationTargetException)exc).getTargetException(); }

		if(exc instanceof SecurityManagerException)
			{ return((SecurityManagerException)exc); }
		
		return(new SecurityManagerException(6011, "Unexpected exception", exc));
	}
	
	private class SecurityUpdateEventListener extends InternalEventListenerWithAck<AbstractExchange.OperationData, ExchangeConnection>
		{
		void onEvent(FabricAddress source, AbstractExchange.OperationData event, ExchangeConnection connection) throws Exception
			{
            invokeSecurityOperation(event, connection, true);
   			}
		}
	
	private class IsSecurityEnabledRequestListener extends InternalRequestListener<Void, ExchangeConnection>
	    {
	    AbstractExchange.InternalEvent onRequest(FabricAddress source, Void event, ExchangeConnection connection) throws Exception
	    	{
		    return(createInternalEvent(context.isSecurityEnabled()));
	    	}
	    }
	
	private class SecurityManagerOperationRequestListener extends InternalRequestListener<AbstractExchange.OperationData, ExchangeConnection>
	    {
		AbstractExchange.InternalEvent
		onRequest(FabricAddress source, AbstractExchange.OperationData request, ExchangeConnection connection) throws Exception
            {
			return(createInternalEvent(invokeSecurityOperation(request, connection, false)));
	        }
	    }

    /**
     * Replays a security operation received from another node. For a request (32) a
     * SecurityManagerException is returned as the reply value so the caller gets it back. For an
     * event (119), and for every other failure, an ExchangeException is thrown.
     */
    Object invokeSecurityOperation(AbstractExchange.OperationData operationData, ExchangeConnection connection, boolean isInternalEvent) throws ExchangeException
        {
        try
			{
			Method method = RuntimeSecurityManagerProxy.class.getDeclaredMethod(operationData.methodName, getParameterTypes(operationData));

			return(method.invoke(connection.securityManager, operationData.parameters));
			}
		catch(InvocationTargetException exc)
			{
			if(exc.getCause() instanceof SecurityManagerException && !isInternalEvent)
				return(exc.getCause());
			else
			    {
				throw new ExchangeException(
				    "Processing of internal "+
				    (isInternalEvent ? "event ["+ INTERNAL_EVENT_NAMES.get(Integer.valueOf(119)) : "request ["+INTERNAL_EVENT_NAMES.get(Integer.valueOf(32)))+
				    "] failed.",
				    exc.getCause());
			    }
			}
        catch(Exception exc)
            {
			throw new ExchangeException(
                "Processing of internal "+
			    (isInternalEvent ? "event ["+ INTERNAL_EVENT_NAMES.get(Integer.valueOf(119)) : "request ["+INTERNAL_EVENT_NAMES.get(Integer.valueOf(32)))+
                "] failed.",
                exc);
            }
        }
	
	/**
	 * The Dataspace grantees are updated synchronously and their failure is only logged, so
	 * advisory delivery still happens afterwards on a system pool thread.
	 */
	void onSecurityUpdate(final SecurityAdvisory advisory)
	{
	    try
	    	{ granteeManager.onSecurityUpdate(advisory); }
		catch(Throwable thr)
		    { logException(thr, true, "Update security operation '"+advisory.getType()+"("+advisory.getEntity()+")' in Dataspace failed."); }

		executeInSystemThreadPool(() -> doOnSecurityUpdate(advisory));
	}
	
	private void doOnSecurityUpdate(SecurityAdvisory advisory)
	{
		// Advisories that arrive before the exchange has started are dropped, not queued.
		if(isStarted)
    	    {
			// Coalescing is done before raising, so local listeners and clients receive the
			// advisory after this step.
			coalesce(advisory);
			
        	try
        		{
                dispatcher.raiseEvent(advisory);
    			clientDispatcher.raiseEvent(advisory, (FabricAddress)null, null);
        		}
        	catch(Exception exc)
        		{ logException(exc, true, "Raising of system advisory 'advisory.Security' failed."); }
    	    }
	}
	
    private class AnonymousRegistrationRequestListener extends InternalRequestListener<AbstractExchange.AnonymousRegistrationRequestData, ExchangeConnection>
        {
		RuntimeSecurityManagerProxy securityManager = new RuntimeSecurityManagerProxy(context.securityManagerImpl);

        AbstractExchange.InternalEvent
        onRequest(FabricAddress source, AbstractExchange.AnonymousRegistrationRequestData registrationData, ExchangeConnection connection) throws Exception
            {
						Object ret;

						try
							{
							// Acceptor that has anonymous registration turned off gets error 6083
							// back as the reply value instead of a thrown exception.
							if(!acceptorFactory.lookupAcceptor(connection.getAcceptorName()).anonymousRegistration())
									ret = new SecurityManagerException(6083, "Anonymous Registration is Currently Unavailable.");
							else
									ret = securityManager.createUser(registrationData.userName, registrationData.password, registrationData.description, registrationData.vcard);
							}
						catch(SecurityManagerException exc)
							{ ret = exc; }
      					// Success and failure both travel back as the reply payload; the requester
      					// has to check the type.
      					return(createInternalEvent(ret));
            }
        }
	
	/**
	 * True only if at least one node acknowledges with Boolean true. A null or empty
	 * acknowledgement map gives false.
	 */
	boolean isOwnerActive(String notification)
	    {
	    Map<FabricAddress, Object> acks = broadcastWithAckToNodes(132, notification);

	    return(acks != null && acks.values().stream().anyMatch(ack -> (ack instanceof Boolean) && ((Boolean)ack).booleanValue()));
	    }
	
	private class IsOwnerActiveEventListener extends InternalEventListenerWithAck<String, ExchangeConnection>
		    {
		    Object onEventWithAck(FabricAddress source, String owner, ExchangeConnection connection) throws Exception
		    	{
		    	return(context.securityManagerImpl.hasSecurityContext(owner));
		    	}
		    }
	
	/**
	 * Collects component references from every node that answers with a list. Nodes with no
	 * security context for the owner answer null and add nothing, so an empty list means no node
	 * reported components.
	 */
	List<ComponentReference> getOwnerComponents(String notification)
	    {
	    List<ComponentReference> refs = new ArrayList<>();
	    Map<FabricAddress, Object> acks = broadcastWithAckToNodes(133, notification);
	    
	    if(acks != null)
		    {
	        for(Object ack : acks.values())
	            {
				if(ack instanceof List)
	        	    { refs.addAll((List<ComponentReference>)ack); }
	            }
		    }
	    
	    return(refs);
	    }

	private class GetOwnerComponentsEventListener extends InternalEventListenerWithAck<String, ExchangeConnection>
		    {
		    Object onEventWithAck(FabricAddress source, String owner, ExchangeConnection connection) throws Exception
		    	{
		    	SecurityContext ctx = context.securityManagerImpl.getSecurityContext(owner);
		    	
		    	return(ctx != null ? ctx.listBoundComponents() : null);
		    	}
		    }
	
	private User doAuthenticate(String userName, String password, NetworkConnectionImpl connection) throws SecurityManagerException
	{
		User user;
		
		try
			{
			// With no user name, authentication is attempted from the password alone and the
			// connection security key is not used.
			user = userName != null ?
				context.securityManagerImpl.authenticate(userName, password, connection.getSecurityKey()) :
				context.securityManagerImpl.authenticate(password);
			}
		catch(SecurityManagerException exc)
			{
			// The failed attempt is recorded before the exception is rethrown, so the caller still
			// sees the original error.
			setLastFailedAttemptTimestamp(ComponentModel.REMOTE_CLIENT, null, userName, exc);
			throw exc;
			}

		return user;
	}
	
	/**
	 * Repository and interrupt failures are returned as the reply value for the remote caller. Any
	 * other cause becomes a FabricException under request 34.
	 */
	Object invokeRepositoryOperation(AbstractExchange.OperationData operationData, ExchangeConnection connection) throws FabricException
	    {
        try
			{
			Method method = RuntimeRepositoryAccessorImpl.class.getDeclaredMethod(operationData.methodName, getParameterTypes(operationData));

			return(method.invoke(connection.repositoryAccessor, operationData.parameters));
			}
		catch(InvocationTargetException exc)
			{
			if(exc.getCause() instanceof RepositoryException)
				return(exc.getCause());
			else if(exc.getCause() instanceof InterruptedException)
				return(exc.getCause());
			else
			    {
				throw new FabricException(
                    "Processing of internal request ["+INTERNAL_EVENT_NAMES.get(Integer.valueOf(34))+
                    "] failed.",
                    exc.getCause());
			    }
			}
        catch(Exception exc)
            {
			throw new FabricException("Processing of internal request ["+INTERNAL_EVENT_NAMES.get(Integer.valueOf(34))+"] failed.", exc);
            }
        }
	
	private class RepositoryAccessorRequestListener extends InternalRequestListener<AbstractExchange.OperationData, ExchangeConnection>
	    {
		AbstractExchange.InternalEvent onRequest(FabricAddress source, AbstractExchange.OperationData request, ExchangeConnection connection) throws FabricException
        	{
			return(createInternalEvent(invokeRepositoryOperation(request, connection)));
        	}
	    }
	
	private class GetManagementNodeObjectRequestListener extends InternalRequestListener<Void, ExchangeConnection>
	    {
		AbstractExchange.InternalEvent onRequest(FabricAddress source, Void request, ExchangeConnection connection) throws Exception
	    	{
	        ManagementNode obj;
	        
	        try
	            { obj = (ManagementNode)RepositoryUtils.lookupObject("sys/mf", "ManagementNode"); }
	        catch(ObjectConfigurationException exc)
	            { throw new ExchangeException("Obtaining ManagementNode object from Repository failed.", exc); }
	
	        return(createInternalEvent(obj));
	    	}
	    }

	/**
	 * Runs through the synchronizer, and failures there are not propagated to the caller of
	 * acceptor start.
	 */
	void onStartAcceptor(LinkAddress startedLink, boolean isTLPAcceptor)
	    {
	    sysplexSynchronizer.invokeWithoutException(ON_START_ACCEPTOR_METHOD, startedLink, Boolean.valueOf(isTLPAcceptor));
	    }

	private void doOnStartAcceptor(LinkAddress startedLink, boolean isTLPAcceptor)
	    {
		// The local node is updated before discovery and notification, so listeners already see
		// the new acceptor.
		node.addAcceptor(startedLink);
		// Only TLP acceptors are registered with discovery, and only when the discovery module is
		// the runtime implementation.
		if(isTLPAcceptor && context.discoveryModule instanceof RuntimeDiscoveryModule)
		    { ((RuntimeDiscoveryModule)context.discoveryModule).addAcceptor(startedLink); }
		// True here distributes the change to other nodes. Remote listeners pass false so the
		// event is not forwarded again.
		notifyOnStartAcceptor(new ChangeAcceptorData(node.getFabricAddress(), startedLink), node.getName(), true);
	    }

	private class RuntimeStartAcceptorEventListener extends InternalEventListenerWithAck<AbstractExchange.ChangeAcceptorData, AbstractExchange.AbstractExchangeConnection>
		    {
		    void onEvent(FabricAddress source, AbstractExchange.ChangeAcceptorData startAcceptorData, AbstractExchange.AbstractExchangeConnection connection) throws Exception
		    	{
				FabricNode node = getFabricNode(startAcceptorData.nodeAddress);
				
				// An address for a node not known here is ignored.
				if(node != null)
				    {
					node.addAcceptor(startAcceptorData.linkAddress);
		            notifyOnStartAcceptor(startAcceptorData, node.getName(), false);
				    }
		    	}
		    }

	private void notifyOnStartAcceptor(AbstractExchange.ChangeAcceptorData startAcceptorData, String name, boolean distributeEvent)
	{
		notifyOnAcceptorChange(35, startAcceptorData, ModeratorAdvisoryType.ACCESS_POINT_ADDED, name, distributeEvent);
	}

	void onStopAcceptor(LinkAddress stoppedLink, boolean isTLPAcceptor)
	    {
		sysplexSynchronizer.invokeWithoutException(ON_STOP_ACCEPTOR_METHOD, stoppedLink, Boolean.valueOf(isTLPAcceptor));
	    }

	/**
	 * Mirrors doOnStartAcceptor in the same order, removing the acceptor instead of adding it.
	 */
	private void doOnStopAcceptor(LinkAddress stoppedLink, boolean isTLPAcceptor)
	    {
		node.removeAcceptor(stoppedLink);
        if(isTLPAcceptor && context.discoveryModule instanceof RuntimeDiscoveryModule)
            { ((RuntimeDiscoveryModule)context.discoveryModule).removeAcceptor(stoppedLink); }
		notifyOnStopAcceptor(new ChangeAcceptorData(node.getFabricAddress(), stoppedLink), node.getName(), true);
	    }

	private class RuntimeStopAcceptorEventListener extends InternalEventListenerWithAck<AbstractExchange.ChangeAcceptorData, AbstractExchange.AbstractExchangeConnection>
		    {
		    void onEvent(FabricAddress source, AbstractExchange.ChangeAcceptorData stopAcceptorData, AbstractExchange.AbstractExchangeConnection connection) throws Exception
		    	{
                FabricNode node = getFabricNode(stopAcceptorData.nodeAddress);

                if(node != null)
                    {
                    node.removeAcceptor(stopAcceptorData.linkAddress);
                    notifyOnStopAcceptor(stopAcceptorData, node.getName(), false);
                    }
		    	}
		    }

    private void notifyOnStopAcceptor(AbstractExchange.ChangeAcceptorData stopAcceptorData, String name, boolean distributeEvent)
        {
        notifyOnAcceptorChange(36, stopAcceptorData, ModeratorAdvisoryType.ACCESS_POINT_REMOVED, name, distributeEvent);
        }

	/**
	 * The link address string is passed as the advisory subject.
	 */
	private void notifyOnAcceptorChange(int type, ChangeAcceptorData data, ModeratorAdvisoryType event, String name, boolean distributeEvent)
	{
		notifyOnUpdate(type, data, null, distributeEvent, event, name, data.linkAddress.toString());
	}

	/**
	 * Snapshot of the fabric state shared during level 1 synchronisation. The exclusion list is
	 * not set by the constructor and stays null unless coherence is enabled.
	 */
	static private class AbstractSyncData extends CloneableDataObject
	    {
	    List<FabricNode> fabricNodes;
	    List<FabricGroup> fabricGroups;
	    List<RoutingTable.Link> routingLinks;
	    SysGlobals sysGlobals;
	    DirectoryTable directoryTable;
		Map<String, TimeWindow> timeWindows;
		Map<String, DomainConstraintReferenceImpl> domains;
		Map<String, RangeConstraintReferenceImpl> ranges;
		long globalCounter;
		ReplicationRules.ExclusionList exclusionList;
	    
	    AbstractSyncData(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups, List<RoutingTable.Link> routingLinks, SysGlobals sysGlobals, DirectoryTable directoryTable, Map<String, TimeWindow> timeWindows, Map<String, DomainConstraintReferenceImpl> domains, Map<String, RangeConstraintReferenceImpl> ranges, long counter)
	        {
    	    this.fabricNodes = fabricNodes;
    	    this.fabricGroups = fabricGroups;
    	    this.routingLinks = routingLinks;
    	    this.sysGlobals = sysGlobals;
    	    this.directoryTable = directoryTable;
			this.timeWindows = timeWindows;
			this.domains = domains;
			this.ranges = ranges;
			globalCounter = counter;
	        }
	    }
	
	private static class SyncLevel1Data extends AbstractSyncData
		{
		int latency;
		VersionData version;
		String domain;
		List<String> clusters;
		String discoveryModuleClass;
		boolean coherenceEnabled;
		String timezone;
		
		String authenticationModuleClass, userName, digest;
		boolean presence;
		private boolean anonymousRegistration;
		private boolean webAppTokenAuthentication;
		
        SyncLevel1Data(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups, List<RoutingTable.Link> routingLinks, SysGlobals sysGlobals, DirectoryTable directoryTable, Map<String, TimeWindow> timeWindows, Map<String, DomainConstraintReferenceImpl> domains, Map<String, RangeConstraintReferenceImpl> ranges, long counter)
		    { super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges, counter); }
		}
	    
	/**
	 * Security fields stay at their defaults (null or false) when security is disabled, and the
	 * receiver has to allow for that.
	 */
	private SyncLevel1Data createSyncLevel1Data(ExchangeConnection connection, List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups) throws Exception
		{
    	SyncLevel1Data syncData = new SyncLevel1Data(fabricNodes, fabricGroups, routingTable.getLinks(), getSysGlobals(), getDirectoryTable(), getTimeWindows(), globalDomainConstraints, globalRangeConstraints, globalCounter);
    	
        syncData.latency = connection.latency;
        syncData.version = VersionData.fromRuntimeVersion();
        syncData.domain = context.domain;
        syncData.clusters = listClusters();
        syncData.discoveryModuleClass = context.discoveryModule.getClass().getName();
        syncData.timezone = getTimezone();
        syncData.coherenceEnabled = context.isCoherenceAgentBound();
        if(syncData.coherenceEnabled)
            { syncData.exclusionList = getExclusionList(); }
		if(context.isSecurityEnabled())
			{
			syncData.authenticationModuleClass = context.securityManagerImpl.getAuthenticationModule().getClass().getName();
            syncData.userName = context.getUserName();
            // The digest is made with this connection's security key, so it is only valid for the
            // peer on that connection.
            syncData.digest = context.securityManagerImpl.createRuntimeUserDigest(connection.networkConnection.getSecurityKey());
			syncData.presence = context.isPresenceEnabled();
        	syncData.anonymousRegistration = anonymousRegistration;
            syncData.webAppTokenAuthentication = webAppTokenAuthentication;
			}

    		return(syncData);
		}
    
    private static class SyncLevel1ReplyData extends AbstractSyncLevel12BackwardData {
        
        String jarDir;
        Set<String>   extJARs;
        Set<String>   libJARs;
        Map<String, SyncPackageData> packages;
        Set<String>   semanticTypes;
        Set<String>   eventPrototypes;
        
        SyncLevel1ReplyData(
        		List<FabricNode> fabricNodes, 
        		List<FabricGroup> fabricGroups,
        		List<RoutingTable.Link> routingLinks,
        		SysGlobals sysGlobals,
        		DirectoryTable directoryTable, 
        		Map<String, TimeWindow> timeWindows, 
        		Map<String, DomainConstraintReferenceImpl> domains, 
        		Map<String, RangeConstraintReferenceImpl> ranges, 
        		long globalCounter, 
        		ByteNumberAllocator clusterNumberAllocator,
        		ShortNumberAllocator nodeNumberAllocator,
        		Map<String, String> advancedParameters,
        		Map<String, Byte> clusterNumbers,
        		Map<String, Short> nodeNumbers,
        		UUID fabricUid,
        		long tokenId) {
        	super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges, globalCounter, 
        			clusterNumberAllocator, nodeNumberAllocator, advancedParameters, clusterNumbers, nodeNumbers, fabricUid, tokenId);
        }
        
        File getJarDir() {
            return new File(jarDir);
        }
    }
    
    private class SyncLevel1RequestListener extends AbstractJoinRequestListener<SyncLevel1Data, NodeExchangeConnection> {

        @Override
        InternalEvent doOnRequest(FabricAddress sourceAddress, SyncLevel1Data data, NodeExchangeConnection connection) throws Exception {

            connection.latency = data.latency;
            
            // The first entry of fabricNodes is the joining node itself; any later entries are
            // nodes it already knew about.
            FabricNode joiningNode = data.fabricNodes.get(0);
            
            try {
                checkVersion(data.version, "node");
                
                checkDomain(data.domain);
                checkClusters(data.clusters);
                
                checkNodeNames(data.fabricNodes);
                checkDiscovery(data.discoveryModuleClass);
                checkCoherence(data.coherenceEnabled);
                checkTimezone(data.timezone);
                
                // Security is checked last among the checks because it calls
                // connection.authenticate, and the cheaper configuration mismatches should be
                // rejected first.
                checkSecurity(data, connection);
                
                // Cluster numbers are synchronized before node addresses, because each node
                // address is built from its cluster number.
                synchronizeClusterNumbers(data.clusters);
                Map<String, Short> nodeNumbers = synchronizeNodeAddresses(data.fabricNodes);
                
                // The group list is captured before the joining node's groups are merged, so the
                // reply returns only the groups the sysplex already had.
                List<FabricGroup> sysplexGroups = groupManager.getGroups();
                synchronizeFabricGroups(data.fabricGroups);
                
                synchronizeGlobalVariablesInSysplex(data.sysGlobals);

                DirectoryTable sysplexDirectoryTable = synchronizeDirectoryTableInSysplex(data.directoryTable);
                
                // The sysplex time windows, domains and ranges are copied before the joining
                // node's entries are merged, so the reply carries the sysplex's own state and not
                // the merged result.
                Map<String, TimeWindow> sysplexTimeWindows = getTimeWindowsCopy();
                synchronizeTimeWindowsInSysplex(data.timeWindows, false);
                
                Map<String, DomainConstraintReferenceImpl> sysplexDomains = getDomainConstraintsCopy();
                Map<String, RangeConstraintReferenceImpl> sysplexRanges = getRangeConstraintsCopy();
                synchronizeDataConstraintsInSysplex(data.domains, data.ranges, false);

                synchronizeGlobalCounter(data.globalCounter);
                
                InternalEvent<SyncLevel1ReplyData> reply = createSyncLevel1Reply(sysplexGroups, sysplexDirectoryTable, sysplexTimeWindows, sysplexDomains, sysplexRanges, nodeNumbers);
                
                RoutingTable.Link routingLink = routingTable.makeLink(joiningNode, node, connection);
                
                // A standalone node takes in the joiner and all of its peers at once and links
                // them directly. Inside a sysplex only the joining node is added, as a first step,
                // and the synchronizer finishes the join later.
                if (!inSysplex()) {
                    bindConnection(connection.getNetworkAddress(), joiningNode.getFabricAddress());
                    
                    addFabricNodes(data.fabricNodes, false);
                    
                    // The link to the joining node is added to the joiner's own links so that a
                    // single addLinks call installs the whole topology.
                    data.routingLinks.add(routingLink);
                    routingTable.addLinks(data.routingLinks);
                } else {
                    addFabricNodeStep1(joiningNode);
                    sysplexSynchronizer.joiningNode = joiningNode;
                }
                
                // The peer state is set only after every check and merge has succeeded and the
                // reply has been built.
                peerState = PeerState.JOINED_SPX;
                
                return reply;
            } catch (Exception exception) {
                sysplexSynchronizer.completeJoin(connection, false);
                throw exception;
            }
        }

        @Override
        String getNodeName(FabricAddress sourceAddress, SyncLevel1Data data) {
            return data.fabricNodes.get(0).getName();
        }
    }

    private void checkVersion(VersionData version, String entity) throws ExchangeException {
        // A joining peer may be newer than this protocol version but not older; compareTo > 0
        // means the local version is higher.
        if (PROTOCOL_VERSION.compareTo(version) > 0) {
            throw new ExchangeException("Protocol version incompatibility. Connecting " + entity + " version " + version
                    + " is older than protocol version " + PROTOCOL_VERSION + ".");
        }
    }

    private void checkDomain(String nodeDomain) throws ExchangeException {
        if (!context.domain.equalsIgnoreCase(nodeDomain)) {
            throw new ExchangeException("Node domain '" + nodeDomain + "' does not match the sysplex domain '"
                    + context.domain + "'.");
        }
    }

    private void checkClusters(List<String> clusters) throws ExchangeException {
        if (isClustered()) {
            // A clustered sysplex requires a non-null cluster list. A null list marks an
            // unclustered node; an empty list is still accepted here.
            if (clusters == null) {
                throw new ExchangeException("Unclustered node cannot join the clustered sysplex.");
            }
        } else if (clusters != null) {
            throw new ExchangeException("Clustered node cannot join the unclustered sysplex.");
        }
    }

    private void checkNodeNames(List<FabricNode> newFabricNodes) throws ExchangeException {
        for (FabricNode fabricNode : newFabricNodes) {
            // Names are compared case-sensitively with the local node and the known fabric nodes.
            // Duplicates within newFabricNodes itself are not detected here.
            if (node.getName().equals(fabricNode.getName()) || containsFabricNode(fabricNode.getName())) {
                throw new ExchangeException("Node with name '" + fabricNode.getName() + "' already exists in the sysplex.");
            }
        }
    }

    private void checkDiscovery(String discoveryModuleClass) throws ExchangeException {
        // The module class names must match exactly. A null discoveryModuleClass throws
        // NullPointerException, not ExchangeException.
        if (!discoveryModuleClass.equals(context.discoveryModule.getClass().getName())) {
            throw new ExchangeException("Node Discovery Module differs from the sysplex Discovery Module.");
        }
    }

    private void checkCoherence(boolean coherenceEnabled) throws ExchangeException {
        if (context.isCoherenceAgentBound()) {
            if (!coherenceEnabled) {
                throw new ExchangeException("Node with coherence disabled cannot join the sysplex with coherence enabled.");
            }
        } else if (coherenceEnabled) {
            throw new ExchangeException("Node with coherence enabled cannot join the sysplex with coherence disabled.");
        }
    }

    // Time zones match when they share the raw offset and the daylight saving usage.
    private void checkTimezone(String nodeTimezone) throws ExchangeException {
        TimeZone nodeTZ = TimeZone.getTimeZone(nodeTimezone);
        TimeZone sysplexTZ = TimeZone.getTimeZone(getTimezone());
        if (nodeTZ.getRawOffset() == sysplexTZ.getRawOffset() && nodeTZ.useDaylightTime() == sysplexTZ.useDaylightTime()) {
            return;
        }
        throw new ExchangeException("Node timezone '" + nodeTZ.getID() + "' does not match the sysplex timezone '"
                + sysplexTZ.getID() + "'.");
    }

    private void checkSecurity(SyncLevel1Data nodeData, NodeExchangeConnection connection) throws Exception {
        if (context.isSecurityEnabled()) {
            // With security on, the node must run the same authentication module and must
            // authenticate. Presence, anonymous registration and Web App Token authentication must
            // then be either on for both sides or off for both.
            if (nodeData.authenticationModuleClass == null) {
                throw new ExchangeException("Node with security disabled cannot join the sysplex with security enabled.");
            }
            if (!nodeData.authenticationModuleClass.equals(context.securityManagerImpl.getAuthenticationModule()
                    .getClass().getName())) {
                throw new ExchangeException("Node Authentication Module differs from the sysplex Authentication Module.");
            }
            // A failed authentication throws, which aborts the join before any of the flag
            // comparisons below are made.
            connection.authenticate(nodeData.userName, nodeData.digest);
            if (context.isPresenceEnabled() && !nodeData.presence) {
                throw new ExchangeException("Node with presence disabled cannot join the sysplex with presence enabled.");
            }
            if (!context.isPresenceEnabled() && nodeData.presence) {
                throw new ExchangeException("Node with presence enabled cannot join the sysplex with presence disabled.");
            }
            if (anonymousRegistration && !nodeData.anonymousRegistration) {
                throw new ExchangeException("Node with anonymous registration disabled cannot join the sysplex with anonymous registration enabled.");
            }
            if (!anonymousRegistration && nodeData.anonymousRegistration) {
                throw new ExchangeException("Node with anonymous registration enabled cannot join the sysplex with anonymous registration disabled.");
            }
            if (webAppTokenAuthentication && !nodeData.webAppTokenAuthentication) {
                throw new ExchangeException("Node with Web App Token authentication disabled cannot join the sysplex with Web App Token authentication enabled.");
            }
            if (!webAppTokenAuthentication && nodeData.webAppTokenAuthentication) {
                throw new ExchangeException("Node with Web App Token authentication enabled cannot join the sysplex with Web App Token authentication disabled.");
            }
        } else if (nodeData.userName != null) {
            throw new ExchangeException("Node with security enabled cannot join the sysplex with security disabled.");
        }
    }

    private void addFabricNodes(List<FabricNode> fabricNodes, boolean outgoing) {
        // The synchronizer keeps the whole batch so it can finish the join. Each node stays not
        // ready until that happens.
        sysplexSynchronizer.joiningNodes = fabricNodes;
        for (FabricNode fabricNode : fabricNodes) {
            fabricNode.setReady(false);
            addFabricNode(fabricNode, false, outgoing);
        }
    }

    // Updates the local node address and notifies the connected clients about it.
    private void updateNodeAddress(byte clusterNumber, short nodeNumber) {
        // Nothing is changed or broadcast when the address is already current.
        if (getNodeAddress().needUpdate(clusterNumber, nodeNumber)) {
            node.updateAddress(clusterNumber, nodeNumber);
            synchronized (clientConnections) {
                if (!clientConnections.isEmpty()) {
                    // The client connections are recreated under their own lock, because their
                    // keys depend on the node address that just changed.
                    Utils.recreate(clientConnections);
                }
            }
            // Clients are notified with an acknowledged broadcast of type 29 that carries the new
            // cluster and node numbers.
            broadcastWithAckToClients(29, new Pair<>(clusterNumber, nodeNumber), null);
        }
    }

    private Map<String, Short> synchronizeNodeAddresses(List<FabricNode> fabricNodes) throws ExchangeException {
        Map<String, Short> result = new HashMap<String, Short>();
        for (FabricNode fabricNode : fabricNodes) {
            // Every incoming node gets a fresh number from the local allocator, replacing whatever
            // address it arrived with. How the allocator behaves when it runs out is up to
            // acquireNodeNumber.
            short nodeNumber = acquireNodeNumber();
            fabricNode.updateAddress(getClusterNumber(fabricNode), nodeNumber);
            result.put(fabricNode.getName(), nodeNumber);
        }
        return result;
    }

    private void synchronizeNodeAddressesInNode(Map<String, Short> nodeNumbers) {
        // The map must hold an entry for the local node and, inside a sysplex, for every known
        // fabric node; a missing name throws NullPointerException when it is unboxed.
        updateNodeAddress(getClusterNumber(node), nodeNumbers.get(node.getName()).shortValue());
        if (inSysplex()) {
            for (FabricNode fabricNode : getFabricNodes()) {
                fabricNode.updateAddress(getClusterNumber(fabricNode), nodeNumbers.get(fabricNode.getName()).shortValue());
            }
            // After the addresses change, the node list and the token ring are rebuilt, and the
            // node connections are recreated, because their keys depend on those addresses.
            recreateFabricNodes();
            sysplexSynchronizer.recreateTokenRing();
        }
        synchronized (nodeConnections) {
            if (!nodeConnections.isEmpty()) {
                Utils.recreate(nodeConnections);
            }
        }
    }
    
    private static class SyncPackageData extends AbstractPackageData {

        private List<String>  jars;
        /**
         * The sysplex is the default source, the descriptor-only constructor marks the source as
         * the node, and the longest constructor sets it explicitly.
         */
        private PackageSource source = PackageSource.SYSPLEX;
        private boolean isLoaded = false;

		/**
		 * This constructor marks the package as coming from the node, with no repository package
		 * attached. The other constructors keep SYSPLEX unless a source is passed.
		 */
		SyncPackageData(PackageDescriptor packageDescriptor, boolean isLoaded) {
			super(packageDescriptor);
			this.isLoaded = isLoaded;
			source = PackageSource.NODE;
		}
        
        SyncPackageData(com.alvitra.repository.pkg.Package pkg, PackageDescriptor descriptor, boolean isLoaded) {
            super(descriptor, pkg);
            this.isLoaded = isLoaded;
        }
        
        SyncPackageData(com.alvitra.repository.pkg.Package pkg, List<String> jars, PackageDescriptor descriptor, PackageSource source, boolean isLoaded) {
            this(pkg, descriptor, isLoaded);
            this.jars = jars;
            this.source = source;
        }
    }
    
    private static class AbstractSyncLevel12Data extends AbstractSyncData {
        
        ByteNumberAllocator clusterNumberAllocator;
        ShortNumberAllocator  nodeNumberAllocator;
        
        AbstractSyncLevel12Data(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups,
        						List<RoutingTable.Link> routingLinks, 
        						SysGlobals sysGlobals,
        						DirectoryTable directoryTable, 
        						Map<String, TimeWindow> timeWindows, 
        						Map<String, DomainConstraintReferenceImpl> domains, 
        						Map<String, RangeConstraintReferenceImpl> ranges, 
        						long globalCounter,
        						ByteNumberAllocator clusterNumberAllocator,
        						ShortNumberAllocator nodeNumberAllocator) {
            super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges, globalCounter);
            this.clusterNumberAllocator = clusterNumberAllocator;
            this.nodeNumberAllocator = nodeNumberAllocator;
        }
    }
    
    private static class AbstractSyncLevel12BackwardData extends AbstractSyncLevel12Data {
        
        UUID   fabricUid;
        long   tokenId;
        UserState anonymousUser;
        Map<String, String> advancedParameters;
        
        // Cluster support
        Map<String, Byte>  clusterNumbers;
        Map<String, Short> nodeNumbers;
        
        // User Store
        Users users;
        Groups groups;
        // Organization Store
        Organizations organizations;
        RowSet vCardTable;
        RowSet vCardPhotoTable;
        AbstractApiKeyManager.ApiKeyReplicatedData apiKeyReplicatedData;
        DropBoxTable dropBoxTable;
        
        AbstractSyncLevel12BackwardData(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups,
        		                        List<RoutingTable.Link> routingLinks, 
        		                        SysGlobals sysGlobals,
        		                        DirectoryTable directoryTable, 
        		                        Map<String, TimeWindow> timeWindows, 
        		                        Map<String, DomainConstraintReferenceImpl> domains, 
        		                        Map<String, RangeConstraintReferenceImpl> ranges, 
        		                        long globalCounter,
        		                        ByteNumberAllocator clusterNumberAllocator,
        		                        ShortNumberAllocator nodeNumberAllocator,
        		                        Map<String, String> advancedParameters,
        		                        Map<String, Byte>   clusterNumbers,
        		                        Map<String, Short>  nodeNumbers,
        		                        UUID fabricUid,
        		                        long tokenId) {
            super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges, globalCounter, 
            		clusterNumberAllocator, nodeNumberAllocator);
            this.advancedParameters = advancedParameters;
            this.clusterNumbers = clusterNumbers;
            this.nodeNumbers = nodeNumbers;
            this.fabricUid = fabricUid;
            this.tokenId = tokenId;
        }
    }

    private InternalEvent createSyncLevel1Reply(List<FabricGroup> sysplexGroups, DirectoryTable directoryTable,
            Map<String, TimeWindow> timeWindows, Map<String, DomainConstraintReferenceImpl> domains,
            Map<String, RangeConstraintReferenceImpl> ranges, Map<String, Short> nodeNumbers) throws Exception {
        SyncLevel1ReplyData data = new SyncLevel1ReplyData(getFabricNodesForReply(false), sysplexGroups,
                routingTable.getLinks(), getSysGlobals(), directoryTable, timeWindows, domains, ranges, globalCounter,
                clusterNumberAllocator, nodeNumberAllocator, advancedParameters, clusterNumbers, nodeNumbers, fabricUid,
                sysplexSynchronizer.getTokenId());
        // The user, group, organization and vCard stores go into the reply only when security is
        // enabled. The API key data and the drop box table are always sent.
        if (context.isSecurityEnabled()) {
            data.anonymousUser = getAnonymousUser();
            data.users = context.securityManagerImpl.getUsersStore();
            data.groups = context.securityManagerImpl.getGroupsStore();
            data.organizations = context.securityManagerImpl.getOrganizationsStore();
            data.vCardTable = context.securityManagerImpl.getVCardTable();
            data.vCardPhotoTable = context.securityManagerImpl.getVCardPhotoTable();
        }
        data.apiKeyReplicatedData = ((AbstractApiKeyManager) context.getHTTPAuthenticationManager().getApiKeyManager())
                .getApiKeyReplicatedData();
        data.dropBoxTable = context.getDropBoxManagerRemote().getDropBoxTableManager().getDropBoxTable();
        if (context.isCoherenceAgentBound()) {
            fillCoherenceEntities(data);
        }
        return createInternalEvent(data);
    }

    // The local node goes first, followed by the known fabric nodes.
    private List<FabricNode> getFabricNodesForReply(boolean forClient) {
        // The capacity of one plus the node count leaves room for the local node ahead of the
        // others.
        List<FabricNode> result = new ArrayList<FabricNode>(getFabricNodesNumber() + 1);
        // The local node is sent as a copy: with non-local scope for clients and with global scope
        // for peers. The other fabric nodes are added as they are.
        result.add(forClient ? node.copyWithNonLocalScope() : node.copyWithGlobalScope());
        result.addAll(getFabricNodes());
        return result;
    }

	private void fillCoherenceEntities(SyncLevel1ReplyData syncLevel1Data) throws Exception {

		// Creates a fresh, timestamp-named directory (for example "1700000000000_sysplex") under
		// jarsDir for this join. The directory is also stored on the synchronizer, because the
		// level-2 and forward listeners later read joinJarDir.
		File jarsDir = FileIOUtils
				.newFileDir(new File(this.jarsDir, System.currentTimeMillis() + "_sysplex").getPath());
		this.sysplexSynchronizer.joinJarDir = jarsDir;

		syncLevel1Data.exclusionList = this.getExclusionList();

		syncLevel1Data.jarDir = jarsDir.getName();

		syncLevel1Data.extJARs = new HashSet<String>();
		syncLevel1Data.libJARs = new HashSet<String>();
		syncLevel1Data.packages = new OrderedMap<String, SyncPackageData>();
		syncLevel1Data.semanticTypes = new HashSet<String>();
		syncLevel1Data.eventPrototypes = new HashSet<String>();

		try {
			for (String extJAR : this.context.repositoryAccessor.listExtensionArchives()) {
				syncLevel1Data.extJARs.add(extJAR);
				SemanticUtils.getRelatedSemanticTypes(extJAR, true, context).stream()
						.map(SemanticType::getTypeName).forEach(t -> syncLevel1Data.semanticTypes.add(t));
			}

			syncLevel1Data.libJARs.addAll(this.context.repositoryAccessor.listArchives());

			for (PackageDescriptor packageDescriptor : this.context.manifestManager.getPackages()) {
				String packageName = packageDescriptor.getFullName();
				// Only replicable packages are sent, and only their related semantic types are
				// added to the set.
				if (packageDescriptor.isReplicable()) {
					syncLevel1Data.packages.put(packageName,
							new SyncPackageData(this.context.repositoryAccessor.getPackage(packageName),
									packageDescriptor, this.context.manifestManager.isPackageLoaded(packageName)));
					SemanticUtils.getRelatedSemanticTypes(packageDescriptor, this.context).stream()
							.map(SemanticType::getTypeName).forEach(t -> syncLevel1Data.semanticTypes.add(t));
				}
			}

			AbstractDatagramPrototypeCache cache = (AbstractDatagramPrototypeCache) this.context
					.getDatagramPrototypeCache();
			for (Map.Entry<Prototype, ImmutableEventDatagram> entry : cache.getPrototypeEntries()) {
				String eventId = entry.getValue().getEventId();
				// A prototype whose data type is known but is not among the collected semantic
				// types is skipped. Prototypes with a null data type are always included.
				if (isPrototypeSynchronizable(eventId)) {
					String dataType = cache.getDataType(entry.getKey(), entry.getValue());
					if (dataType != null && !syncLevel1Data.semanticTypes.contains(dataType)) {
						continue;
					}
					syncLevel1Data.eventPrototypes.add(eventId);
				}
			}
		} catch (Exception e) {
			throw new ExchangeException("Obtaining Coherence Agent entities failed.", e);
		}
	}

	private void synchronizeLevel1Entities(AbstractSyncLevel12BackwardData syncLevel1Data) {

		boolean saveExchange = this.synchronizeAdvancedParameters(syncLevel1Data.advancedParameters);
		if (!this.fabricUid.equals(syncLevel1Data.fabricUid)) {
			this.fabricUid = syncLevel1Data.fabricUid;
			saveExchange = true;
		}

		// The exchange is persisted once, and only if either the advanced parameters changed or
		// the fabric UID was replaced.
		if (saveExchange)
			this.context.saveExchange();

		// Allocators and number maps are replaced outright with the received instances; they are
		// not merged.
		this.clusterNumberAllocator = syncLevel1Data.clusterNumberAllocator;
		this.clusterNumbers = syncLevel1Data.clusterNumbers;

		this.nodeNumberAllocator = syncLevel1Data.nodeNumberAllocator;

		this.synchronizeNodeAddressesInNode(syncLevel1Data.nodeNumbers);

		this.synchronizeFabricGroups(syncLevel1Data.fabricGroups);

		this.synchronizeSysGlobals(syncLevel1Data.sysGlobals, true);

		this.synchronizeDirectoryTable(syncLevel1Data.directoryTable);

		this.synchronizeTimeWindowsInNode(syncLevel1Data.timeWindows);

		this.synchronizeDataConstraintsInNode(syncLevel1Data.domains, syncLevel1Data.ranges);

		this.synchronizeGlobalCounter(syncLevel1Data.globalCounter);

		if (this.context.isSecurityEnabled()) {
			// This compares references, not values. The anonymous user is only reapplied when the
			// received object differs from the current one.
			if (syncLevel1Data.anonymousUser != this.anonymousUser) {
				this.doSetAnonymousUserCore(syncLevel1Data.anonymousUser);
			}

			this.context.securityManagerImpl.synchronize(syncLevel1Data.users, syncLevel1Data.groups,
					syncLevel1Data.organizations);

			if (this.context.isPresenceEnabled())
				this.context.securityManagerImpl.synchronize(syncLevel1Data.vCardTable, syncLevel1Data.vCardPhotoTable);
		}

		((AbstractApiKeyManager) this.context.getHTTPAuthenticationManager().getApiKeyManager())
				.synchronize(syncLevel1Data.apiKeyReplicatedData);

		this.context.getDropBoxManagerRemote().getDropBoxTableManager()
				.mergeDropBoxTableFromMNode(syncLevel1Data.dropBoxTable);
	}

	private class SyncLevel2RequestListener extends AbstractJoinRequestListener<SyncLevel2Data, ExchangeConnection> {

		private SyncLevel2RequestListener() {
		}

		@Override
		InternalEvent doOnRequest(FabricAddress fromAddress, SyncLevel2Data forwardData, ExchangeConnection connection)
				throws Exception {

			// The copy constructor carries over only packages. extJARs and semanticTypes are set
			// below, and jarDir stays null.
			SyncSemanticData backwardData = new SyncSemanticData(forwardData);

			FabricNode syncNode = getFabricNode(fromAddress);
			File jarDir = new File(forwardData.jarDir);

			// The sent JARs are installed from this node's join directory, not from the sender's
			// jarDir. The sender's jarDir is used only as the copy target for the JARs that were
			// requested back.
			synchronizeExtJARs(forwardData.extJARs, sysplexSynchronizer.joinJarDir);

			backwardData.extJARs = getExtJARsForNode(forwardData.requestedExtJARs, syncNode, jarDir);

			// Packages are synchronized before semantic types. The true flag and the node/jarDir
			// arguments are passed here, whereas the forward listener passes false, null, null.
			synchronizePackagesInSysplex(forwardData, sysplexSynchronizer.joinJarDir, true, syncNode, jarDir);

			synchronizeSemanticTypes(forwardData.semanticTypes);

			backwardData.semanticTypes = getSemanticTypesForNode(forwardData.requestedSemanticTypes);

			return createInternalEvent(backwardData);
		}
	}

	private static class SyncLevel1BackwardData extends AbstractSyncLevel12BackwardData {

		SyncLevel1BackwardData(SyncLevel1ReplyData syncLevel1Data) {
			super(syncLevel1Data.fabricNodes, syncLevel1Data.fabricGroups, syncLevel1Data.routingLinks,
					syncLevel1Data.sysGlobals, syncLevel1Data.directoryTable, syncLevel1Data.timeWindows,
					syncLevel1Data.domains, syncLevel1Data.ranges, syncLevel1Data.globalCounter,
					syncLevel1Data.clusterNumberAllocator, syncLevel1Data.nodeNumberAllocator,
					syncLevel1Data.advancedParameters, syncLevel1Data.clusterNumbers, syncLevel1Data.nodeNumbers,
					syncLevel1Data.fabricUid, syncLevel1Data.tokenId);
		}
	}

	private SyncLevel1BackwardData createSyncLevel1BackwardData(SyncLevel1ReplyData syncLevel1Data) {

		SyncLevel1BackwardData backwardData = new SyncLevel1BackwardData(syncLevel1Data);

		// Security tables are copied only when security is enabled here. Otherwise they stay unset
		// in the backward data, while API keys and the drop box table are always copied.
		if (this.context.isSecurityEnabled()) {
			backwardData.anonymousUser = syncLevel1Data.anonymousUser;
			backwardData.users = syncLevel1Data.users;
			backwardData.groups = syncLevel1Data.groups;
			backwardData.organizations = syncLevel1Data.organizations;

			backwardData.vCardTable = syncLevel1Data.vCardTable;
			backwardData.vCardPhotoTable = syncLevel1Data.vCardPhotoTable;
		}

		backwardData.apiKeyReplicatedData = syncLevel1Data.apiKeyReplicatedData;
		backwardData.dropBoxTable = syncLevel1Data.dropBoxTable;

		return backwardData;
	}

	private class SyncLevel1BackwardEventListener
			extends SpecialInternalEventListenerWithAck<SyncLevel1BackwardData, ExchangeConnection> {

		private SyncLevel1BackwardEventListener() {
		}

		@Override
		void onEvent(FabricAddress fromAddress, SyncLevel1BackwardData requestData, ExchangeConnection connection)
				throws Exception {

			// The acknowledgement must be configured before the synchronization runs, so that
			// acknowledgeBroadcast can send event type 1 back under this node's name.
			this.setAcknowledgementParameters((byte) 1, getFabricNode(fromAddress).getName());

			synchronizeLevel1Entities(requestData);

			addFabricNodes(requestData.fabricNodes, true);
			routingTable.addLinks(requestData.routingLinks);

			// The token is reset only after nodes and routing links have been added, so the token
			// arrives after the topology it refers to.
			sysplexSynchronizer.resetToken(requestData.tokenId);

			// Pauses for 500 ms before returning, which delays the acknowledgement that the base
			// listener sends afterwards.
			Utils.sleep(500L);
		}
	}

	private class SyncLevel2BackwardEventListener
			extends InternalEventListenerWithAck<SyncLevel2BackwardData, ExchangeConnection> {

		private SyncLevel2BackwardEventListener() {
		}

		@Override
		void onEvent(FabricAddress fromAddress, SyncLevel2BackwardData requestData, ExchangeConnection connection)
				throws Exception {

			// All of the semantic work is done only when the coherence agent is bound. Otherwise
			// the received data is ignored.
			if (context.isCoherenceAgentBound()) {
				updatePackagesScope(requestData.exclusionList, requestData.semanticData.packages);

				// Duplicated ext archives are removed before the new ext JARs are installed, so
				// that a JAR which is now a sysplex lib archive is not kept as an ext archive as
				// well.
				requestData.duplicatedExtJARs.forEach(RuntimeExchange.this::doRemoveDuplicatedExtJAR);
				requestData.duplicatedLibJARs.forEach(RuntimeExchange.this::doRemoveDuplicatedLibJAR);

				File jarDir = requestData.semanticData.getJarDir();
				synchronizeExtJARs(requestData.semanticData.extJARs, jarDir);

				synchronizePackagesInNode(requestData.semanticData,
						getChainRebuildIndex(requestData.semanticData.packages), jarDir);

				synchronizeSemanticTypes(requestData.semanticData.semanticTypes);

				// The temporary JAR directory is deleted only after packages and semantic types
				// are synchronized from it. An exception earlier on leaves the directory in place.
				FileIOUtils.deleteFileDir(jarDir);
			}
		}
	}

	private SyncLevel12ForwardData createSyncLevel12ForwardData(SyncLevel1ReplyData syncLevel1Data,
			List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups, List<RoutingTable.Link> routingLinks,
			Map<String, TimeWindow> timeWindows, Map<String, DomainConstraintReferenceImpl> domains,
			Map<String, RangeConstraintReferenceImpl> ranges, SyncSemanticData semanticData) {

		SyncLevel12ForwardData forwardData = new SyncLevel12ForwardData(fabricNodes, fabricGroups, routingLinks,
				syncLevel1Data.sysGlobals, syncLevel1Data.directoryTable, timeWindows, domains, ranges,
				syncLevel1Data.globalCounter, this.clusterNumberAllocator, this.nodeNumberAllocator,
				this.clusterNumbers);

		// The exclusion list and semantic data are attached only when the coherence agent is
		// bound, and receivers check the same condition before reading them.
		if (this.context.isCoherenceAgentBound()) {
			forwardData.exclusionList = this.getExclusionList();
			forwardData.semanticData = semanticData;
		}

		return forwardData;
	}

	private class SyncForwardRequestListener extends AbstractJoinRequestListener<SyncForwardData, ExchangeConnection> {

		private SyncForwardRequestListener() {
		}

		@Override
		InternalEvent doOnRequest(FabricAddress fromAddress, SyncForwardData requestData, ExchangeConnection connection)
				throws Exception {

			// The first entry of fabricNodes is taken as the joining node. It is removed here
			// through step 1 before the sync data is broadcast and before the node is added again
			// further down, so an empty list fails at this point.
			doRemoveFabricNodeStep1(requestData.level12Data.fabricNodes.get(0));

			copyJARsToAllNodes(sysplexSynchronizer.joinJarDir);
			requestData.level12Data.semanticData.jarDir = sysplexSynchronizer.joinJarDir.getName();
			// JARs are copied to all nodes before the broadcast, because receivers read them from
			// the directory named in semanticData.jarDir. The jarDir is rewritten to this node's
			// join directory name so that every receiver resolves the same directory.
			broadcastWithAckToNodes(109, requestData.level12Data, longReplyTimeout);

			// Event prototypes are optional. When the map is null, the level-3 broadcast is
			// skipped entirely.
			if (requestData.eventPrototypes != null)
				broadcastWithAckToNodes(105, new SyncLevel3Data(requestData.eventPrototypes), longReplyTimeout);

			// Binding the connection to the joining node's fabric address happens only after all
			// other nodes have acknowledged the level-1/2 and level-3 data.
			bindConnection(connection.getNetworkAddress(), requestData.level12Data.fabricNodes.get(0).getFabricAddress());

			addFabricNodes(requestData.level12Data.fabricNodes, false);
			routingTable.addLinks(requestData.level12Data.routingLinks);

			return EmptyEvent.defaultInstance;
		}
	}

	private class SyncLevel12ForwardEventListener
			extends InternalEventListenerWithAck<SyncLevel12ForwardData, ExchangeConnection> {

		private SyncLevel12ForwardEventListener() {
		}

		@Override
		void onEvent(FabricAddress fromAddress, SyncLevel12ForwardData requestData, ExchangeConnection connection)
				throws Exception {

			clusterNumberAllocator = requestData.clusterNumberAllocator;
			clusterNumbers = requestData.clusterNumbers;

			nodeNumberAllocator = requestData.nodeNumberAllocator;

			synchronizeFabricGroups(requestData.fabricGroups);

			synchronizeSysGlobals(requestData.sysGlobals, true);

			synchronizeDirectoryTable(requestData.directoryTable);

			synchronizeTimeWindowsInSysplex(requestData.timeWindows, true);

			synchronizeDataConstraintsInSysplex(requestData.domains, requestData.ranges, true);

			synchronizeGlobalCounter(requestData.globalCounter);

			// Without a bound coherence agent, semanticData is never filled by the sender, so it
			// is only dereferenced inside this check.
			if (context.isCoherenceAgentBound()) {
				synchronizeExtJARs(requestData.semanticData.extJARs, requestData.semanticData.getJarDir());

				synchronizePackagesInSysplex(requestData.semanticData, requestData.semanticData.getJarDir(), false, null,
						null);

				synchronizeSemanticTypes(requestData.semanticData.semanticTypes);

				// The shared JAR directory is deleted only after everything has been loaded from
				// it.
				FileIOUtils.deleteFileDir(requestData.semanticData.getJarDir());
			}

			addFabricNodes(requestData.fabricNodes, false);
			routingTable.addLinks(requestData.routingLinks);
		}

		@Override
		String getNodeName(FabricAddress fromAddress, SyncLevel12ForwardData requestData) {
			// The node name reported in acknowledgements is taken from the first entry of
			// fabricNodes, not from the sender address.
			return requestData.fabricNodes.get(0).getName();
		}
	}

	private static class AddJarData extends CloneableDataObject {

		String jarName;
		String jarDir;

		AddJarData(File jar) {
			// Keeps only the file name and the name of its parent directory, not the full path.
			// The receiver resolves both against its own JAR location.
			this(jar.getName(), jar.getParentFile().getName());
		}

		AddJarData(String jarName, String jarDir) {
			this.jarName = jarName;
			this.jarDir = jarDir;
		}
	}

	private static class RemoveJarData extends CloneableDataObject {

		String jarName;

		RemoveJarData(String jarName) {
			this.jarName = jarName;
		}
	}

	/*
	 * Handling Duplicated JARs
	 */

	private List<String> removeDuplicatedExtJARs(Set<String> sysplexLibJARs) {
		// Returns only the names whose ext archive existed and was removed. Names that were
		// missing, or that failed to be removed, are left out.
		return sysplexLibJARs.stream().filter(this::doRemoveDuplicatedExtJAR).collect(Collectors.toList());
	}

	private boolean doRemoveDuplicatedExtJAR(String duplicatedExtJarName) {
		try {
			if (!this.context.repositoryAccessor.existsExtensionArchive(duplicatedExtJarName))
				return false;

			this.logWarning("Ext archive '" + duplicatedExtJarName
					+ "' duplicates existing lib archive of Sysplex. Removing...");

			this.context.repositoryAccessor.doRemoveExtensionArchive(duplicatedExtJarName, true);

			return true;
		} catch (Exception e) {
			this.logException(e, true, "Removing duplicated ext archive '" + duplicatedExtJarName + "' failed.");
		}

		return false;
	}

	private List<String> getExtJARsForSysplex(Set<String> sysplexLibJARs, FabricNode fromNode, File jarDir)
			throws Exception {
		// Only ext archives whose names are not already sysplex lib archives are copied for the
		// joining node.
		return this.copyExtJARs(this.context.repositoryAccessor.listExtensionArchives().stream()
				.filter(nodeJar -> !sysplexLibJARs.contains(nodeJar)).collect(Collectors.toList()), fromNode, jarDir);
	}

    /**
     * Only archives that both exist in the repository and were requested are copied to the target
     * node.
     */
    private List<String> getExtJARsForNode(Set<String> requestedJARs, FabricNode targetNode, File jarDir) throws Exception {
        return copyExtJARs(context.repositoryAccessor.listExtensionArchives().stream()
                .filter(requestedJARs::contains).collect(Collectors.toList()), targetNode, jarDir);
    }

    /**
     * For each received archive, a repository copy that differs in content is replaced, and a
     * missing one is added. Equal archives are left alone. A failure on one archive is logged and
     * does not stop the others.
     */
    private void synchronizeExtJARs(List<String> receivedJars, File jarDir) {
        logDebug("Extension archives synchronization...");

        for (String jarName : receivedJars) {
            try {
                File jarFile = new File(jarDir, jarName);

                if (context.repositoryAccessor.existsExtensionArchive(jarName)) {
                    URLConnection repositoryJarConnection = context.repositoryAccessor.getExtensionArchiveURL(jarName).openConnection();

                    try (InputStream receivedJarStream = Files.newInputStream(jarFile.toPath())) {
                        if (!FileIOUtils.equalsByContent(repositoryJarConnection, receivedJarStream)) {
                            context.repositoryAccessor.doRemoveExtensionArchive(jarName, true);
                            context.repositoryAccessor.doAddExtensionArchive(jarFile);
                            logInfo("Extension archive '" + jarName + "' synchronized.");
                        }
                    }
                } else {
                    context.repositoryAccessor.doAddExtensionArchive(jarFile);
                    logInfo("Extension archive '" + jarName + "' synchronized.");
                }

            } catch (Exception exception) {
                logException(exception, true, "Synchronization of extension archive '" + jarName + "' failed.");
            }
        }

        logInfo("Extension archives synchronized.");
    }

    void addExtensionJar(RuntimeRepositoryAccessorImpl accessor, String userName, File jar) throws Exception {
        sysplexSynchronizer.invoke(ADD_EXTENSION_JAR_METHOD, accessor, userName, jar);
    }

    /**
     * Files are copied to every node before the broadcast, because the listeners load the archive
     * from their local jar directory by name.
     */
    private void doAddExtensionJar(RuntimeRepositoryAccessorImpl accessor, String userName, File jar) throws Exception {
        accessor.doAddExtensionArchiveCore(userName, jar);

        copyJARsToAllNodes(jar.getParentFile());
        broadcastWithAckToNodes(121, new AddJarData(jar));

        onCoherenceUpdate(CoherenceAgentAdvisoryType.EXT_ARCHIVE_ADDED, jar.getName());
    }

    private class AddExtensionJarEventListener extends InternalEventListenerWithAck<AddJarData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, AddJarData data, ExchangeConnection connection) throws Exception {
            context.repositoryAccessor.doAddExtensionArchive(getJarDir(data.jarDir), data.jarName);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.EXT_ARCHIVE_ADDED, data.jarName);
        }
    }

    /////////////////////
    // Extension archive remove per node

    private static class RemoveExtensionJarData extends RemoveJarData {
        boolean force;

        RemoveExtensionJarData(String jarName, boolean force) {
            super(jarName);
            this.force = force;
        }
    }

    void removeExtensionJar(RuntimeRepositoryAccessorImpl accessor, String userName, String jarName, boolean force) throws Exception {
        sysplexSynchronizer.invoke(REMOVE_EXTENSION_JAR_METHOD, accessor, userName, jarName, force);
    }

    private void doRemoveExtensionJar(RuntimeRepositoryAccessorImpl accessor, String userName, String jarName, boolean force) throws Exception {
        accessor.doRemoveExtensionArchiveCore(userName, jarName, force);

        broadcastWithAckToNodes(122, new RemoveExtensionJarData(jarName, force));

        onCoherenceUpdate(CoherenceAgentAdvisoryType.EXT_ARCHIVE_REMOVED, jarName);
    }

    private class RemoveExtensionJarEventListener extends InternalEventListenerWithAck<RemoveExtensionJarData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, RemoveExtensionJarData data, ExchangeConnection connection) throws Exception {
            context.repositoryAccessor.doRemoveExtensionArchive(data.jarName, data.force);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.EXT_ARCHIVE_REMOVED, data.jarName);
        }
    }

    void addJar(RuntimeRepositoryAccessorImpl accessor, String userName, File jar) throws Exception {
        sysplexSynchronizer.invoke(ADD_JAR_METHOD, accessor, userName, jar);
    }

    private void doAddJar(RuntimeRepositoryAccessorImpl accessor, String userName, File jar) throws Exception {
        com.alvitra.repository.pkg.Package pkg = accessor.doAddArchiveCore(userName, jar);

        // Only global packages are replicated. Local or null results change this node alone and
        // publish no advisory.
        if ((pkg != null) && pkg.isGlobal()) {
            copyJARsToAllNodes(jar.getParentFile());
            broadcastWithAckToNodes(160, new AddJarData(jar));

            onCoherenceUpdate(CoherenceAgentAdvisoryType.ARCHIVE_ADDED, jar.getName());
        }
    }

    private class AddJarEventListener extends InternalEventListenerWithAck<AddJarData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, AddJarData data, ExchangeConnection connection) throws Exception {
            context.repositoryAccessor.doAddArchive(getJarDir(data.jarDir), data.jarName);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.ARCHIVE_ADDED, data.jarName);
        }
    }

    /////////////////////
    // Archive remove per node

    void removeJar(RuntimeRepositoryAccessorImpl accessor, String userName, String jarName) throws Exception {
        sysplexSynchronizer.invoke(REMOVE_JAR_METHOD, accessor, userName, jarName);
    }

    private void doRemoveJar(RuntimeRepositoryAccessorImpl accessor, String userName, String jarName) throws Exception {
        com.alvitra.repository.pkg.Package pkg = accessor.doRemoveArchiveCore(userName, jarName);

        if ((pkg != null) && pkg.isGlobal()) {
            broadcastWithAckToNodes(161, new RemoveJarData(jarName));
            onCoherenceUpdate(CoherenceAgentAdvisoryType.ARCHIVE_REMOVED, jarName);
        }
    }

    private class RemoveJarEventListener extends InternalEventListenerWithAck<RemoveJarData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, RemoveJarData data, ExchangeConnection connection) throws Exception {
            context.repositoryAccessor.doRemoveArchive(data.jarName);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.ARCHIVE_REMOVED, data.jarName);
        }
    }

    /////////////////////
    // Packages synchronization

    enum PackageSource {SYSPLEX, NODE}

    /*********************************
     * Package related data carriers *
     *********************************/

    static class AbstractPackageData extends CloneableDataObject {
        PackageDescriptor descriptor;
        com.alvitra.repository.pkg.Package pkg;

        AbstractPackageData(PackageDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        AbstractPackageData(PackageDescriptor descriptor, com.alvitra.repository.pkg.Package pkg) {
            this.descriptor = descriptor;
            this.pkg = pkg;
        }

        /**
         * True only when both descriptor and pkg are null, as left after the pruning in
         * checkPackagesForChanges.
         */
        boolean isEmpty() {
            return (descriptor == null) && (pkg == null);
        }
    }

    static class PackageData extends AbstractPackageData {
        Integer position;
        String jarDir;

        List<String> jars;

        PackageData(PackageDescriptor descriptor) {
            super(descriptor);
        }

        PackageData(PackageDescriptor descriptor, com.alvitra.repository.pkg.Package pkg, Integer position) {
            super(descriptor, pkg);
            this.position = position;
        }

        PackageData(PackageDescriptor descriptor, Integer position, com.alvitra.repository.pkg.Package pkg, List<String> jars) {
            this(descriptor, pkg, position);
            this.jars = jars;
        }
    }

    /**
     * Keeps only the ext archive names that were found as lib archives on this node and removed;
     * the filter itself performs the removal as a side effect.
     */
    private List<String> removeDuplicatedLibJARs(Set<String> sysplexExtJARs) {
        return sysplexExtJARs.stream()
                .filter(this::doRemoveDuplicatedLibJAR).collect(Collectors.toList());
    }

    /**
     * Returns true only when a same-named lib archive existed and its removal went through. Its
     * owning package is unloaded, dropped from the manifest and dropped from the repository before
     * the archive itself is removed, because the archive would otherwise still be referenced.
     */
    private boolean doRemoveDuplicatedLibJAR(String jarName) {
        try {
            if (context.repositoryAccessor.existsArchive(jarName)) {
                logWarning("Lib archive '" + jarName + "' duplicates existing ext archive of Sysplex. Removing...");

                com.alvitra.repository.pkg.Package pkg = context.repositoryAccessor.getPackageByArchive(jarName);
                if (pkg != null) {
                    String pkgName = pkg.getFullName();
                    logWarning("Duplicated lib archive '" + jarName + "' belongs to '" + pkgName + "' package. Removing package...");

                    if (context.manifestManager.existsPackage(pkgName)) {
                        if (context.manifestManager.isPackageLoaded(pkgName)) {
                            context.manifestManager.doUnloadPackageCore(pkgName, true);
                        }
                        context.manifestManager.doRemovePackageCore(pkgName);
                    }
                    context.repositoryAccessor.removePackage(pkgName, false);
                }

                context.repositoryAccessor.doRemoveArchive(jarName);
                return true;
            } else {
                return false;
            }
        } catch (Exception exception) {
            logException(exception, true, "Removing duplicated lib archive '" + jarName + "' failed.");
            return false;
        }
    }

    /**
     * Excluded packages are forced to local, then all Sysplex packages are forced to global. A
     * name present in both ends up global because of this order. The manifest is saved only when
     * some descriptor actually changed.
     */
    private void updatePackagesScope(ReplicationRules.ExclusionList exclusionList, Map<String, SyncPackageData> sysplexPackages) {
        try {
            boolean needSave = false;
            needSave |= doUpdatePackageScope(exclusionList.getPackages(), false);
            needSave |= doUpdatePackageScope(sysplexPackages.keySet(), true);

            if (needSave) {
                context.manifestManager.doSaveManifest();
            }
        } catch (Exception exception) {
            logException(exception, true, "Update packages global status failed.");
        }
    }

    private boolean doUpdatePackageScope(Set<String> packages, boolean global) throws Exception {
        boolean needSave = false;

        for (String pkgName : packages) {
            PackageDescriptor descriptor = context.manifestManager.getPackageFromManifestSafe(pkgName);
            if ((descriptor != null) && (descriptor.isGlobal() != global)) {
                descriptor.setGlobal(global);
                updatePackageScopeInRepository(descriptor, global);
                needSave = true;
            }
        }

        return needSave;
    }

    /**
     * Returns the node manifest index from which the package chain must be rebuilt, or -1 when
     * nothing has to move. Node packages are walked in order against the Sysplex packages in their
     * map iteration order, and excluded (private) packages are skipped without consuming a Sysplex
     * entry.
     */
    private int getChainRebuildIndex(Map<String, SyncPackageData> sysplexPackages) {
        boolean hasSharedPackages = false;

        int iFirstChangedPackage = -1;
        int iFirstPrivatePackage = -1;
        Iterator<Map.Entry<String, SyncPackageData>> sysplexPkgIter = sysplexPackages.entrySet().iterator();
        List<PackageDescriptor> nodePackages = context.manifestManager.getPackages();

        for (int i = 0; (i < nodePackages.size()) && sysplexPkgIter.hasNext(); i++) {
            PackageDescriptor nodePkgDescr = nodePackages.get(i);
            String nodePkgName = nodePkgDescr.getFullName();

            if (isPackageExcluded(nodePkgDescr)) {
                if (iFirstPrivatePackage == -1) {
                    iFirstPrivatePackage = i;
                }
                continue;
            }

            hasSharedPackages = true;

            Map.Entry<String, SyncPackageData> sysplexPkgEntry = sysplexPkgIter.next();

            // A position counts as changed when the names differ, or when the Sysplex side still
            // carries a descriptor that is not equal to the node's one; a null descriptor on the
            // Sysplex side is taken as no change.
            if (!nodePkgName.equals(sysplexPkgEntry.getKey()) ||
                    sysplexPkgEntry.getValue().descriptor != null && !nodePkgDescr.equals(sysplexPkgEntry.getValue().descriptor)) {
                iFirstChangedPackage = i;
                break;
            }
        }

        // With both a change and a private package found, the earlier index wins, so a private
        // package sitting before the first change is also moved. For example, private at 1 and
        // change at 3 gives 1.
        if (iFirstChangedPackage != -1) {
            return (iFirstPrivatePackage != -1) ? Math.min(iFirstChangedPackage, iFirstPrivatePackage) : iFirstChangedPackage;
        } else {
            // Without a change, a private package only forces a rebuild if some shared package was
            // seen, so a manifest of only private packages is left untouched and -1 is returned.
            if (iFirstPrivatePackage != -1) {
                return (hasSharedPackages) ? iFirstPrivatePackage : -1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Merges this node's non-excluded packages into sysplexPackages. New packages are added as
     * NODE with their jars copied to targetDir, and existing ones go through the version
     * comparison. A failure stops the merge part-way and is only logged.
     */
    private void getPackagesForSysplex(Map<String, SyncPackageData> sysplexPackages,
                                       FabricNode targetNode, File targetDir) {
        AbstractPackageManifestManager manager = context.manifestManager;

        try {
            List<PackageDescriptor> nodePackages = manager.getPackages();

            for (PackageDescriptor nodePkgDescr : nodePackages) {
                String pkgName = nodePkgDescr.getFullName();

                if (isPackageExcluded(pkgName)) {
                    continue;
                }

                com.alvitra.repository.pkg.Package nodePkg = context.repositoryAccessor.getPackage(pkgName);
                SyncPackageData sysplexPkgData = sysplexPackages.get(pkgName);

                if (sysplexPkgData != null) {
                    checkPackageVersion(nodePkg, sysplexPkgData, targetNode, targetDir);
                } else {
                    sysplexPackages.put(pkgName, new SyncPackageData(
                            nodePkg, getPackageJARs(nodePkg, targetNode, targetDir),
                            nodePkgDescr, PackageSource.NODE, manager.isPackageLoaded(pkgName)));
                }
            }
        } catch (Exception exception) {
            logException(exception, true, "Obtaining packages from Repository failed.");
        }
    }

    /**
     * The node copy replaces the Sysplex entry only when its version is strictly higher; on equal
     * versions the Sysplex copy is kept.
     */
    private void checkPackageVersion(com.alvitra.repository.pkg.Package nodePkg, SyncPackageData sysplexPkgData,
                                     FabricNode targetNode, File targetDir) throws Exception {
        if (nodePkg.getVersion() > sysplexPkgData.pkg.getVersion()) {
            sysplexPkgData.pkg = nodePkg;
            sysplexPkgData.jars = getPackageJARs(nodePkg, targetNode, targetDir);
            sysplexPkgData.source = PackageSource.NODE;
        }
    }

    private void synchronizePackagesInSysplex(SyncSemanticData data, File jarDir, boolean needReply,
                                              FabricNode joiningNode, File joiningNodeJarDir) throws Exception {
        logDebug("Packages synchronization...");

        for (SyncPackageData pkgData : data.packages.values()) {
            if (pkgData.source == PackageSource.NODE) {
                checkPackageJARsForChanges(pkgData, jarDir);
                // pkg is dereferenced here before the null check in the flag expression, so NODE
                // entries are expected to always carry a pkg.
                updatePackage(pkgData.pkg.getFullName(), pkgData, jarDir,
                        (pkgData.pkg != null) || (pkgData.descriptor != null) ||
                                (pkgData.jars != null) && !pkgData.jars.isEmpty());
            } else if (needReply && pkgData.source == PackageSource.SYSPLEX) {
                pkgData.jars = getPackageJARs(pkgData.pkg, joiningNode, joiningNodeJarDir);
            }
        }

        logInfo("Packages synchronized.");
    }

    /**
     * Order matters here: the chain is cut first, then Sysplex data is reduced to real
     * differences, Sysplex packages are applied, moved NODE packages are re-added in map order,
     * and private packages are appended last. Any failure is logged and stops the remaining steps.
     */
    private void synchronizePackagesInNode(SyncSemanticData data, int chainRebuildIndex, File jarDir) {
        logDebug("Packages synchronization...");

        try {
            List<String> movedPackages = new ArrayList<>();
            List<SyncPackageData> privatePackages = new ArrayList<>();
            rebuildPackageManifestChain(chainRebuildIndex, movedPackages, privatePackages);

            checkPackagesForChanges(data.packages, jarDir);

            for (Map.Entry<String, SyncPackageData> entry : data.packages.entrySet()) {
                SyncPackageData pkgData = entry.getValue();

                if (pkgData.source == PackageSource.SYSPLEX) {
                    // The last argument is true when anything is left to apply after the pruning
                    // in checkPackagesForChanges.
                    updatePackage(entry.getKey(), pkgData, jarDir,
                            (pkgData.pkg != null) || (pkgData.descriptor != null) ||
                                    (pkgData.jars != null) && !pkgData.jars.isEmpty());
                } else if (pkgData.source == PackageSource.NODE) {
                    if (movedPackages.contains(entry.getKey())) {
                        doAddPackageToRuntimeManifest(pkgData);
                    }
                }
            }

            for (SyncPackageData pkgData : privatePackages) {
                doAddPackageToRuntimeManifest(pkgData);
            }
        } catch (Exception exception) {
            logException(exception, true);
            logError("Synchronization of packages failed.");
        }

        logInfo("Packages synchronized.");
    }

    /**
     * Removes every package from chainRebuildIndex to the end of the node manifest. movedPackages
     * receives their names in the original manifest order, and excluded ones are also captured in
     * privatePackages together with their loaded state, so they can be added back later.
     */
    private void rebuildPackageManifestChain(int chainRebuildIndex,
                                             List<String> movedPackages,
                                             List<SyncPackageData> privatePackages) throws Exception {
        if (chainRebuildIndex != -1) {
            List<PackageDescriptor> nodePackages = context.manifestManager.getPackages();

            for (int i = chainRebuildIndex; i < nodePackages.size(); i++) {
                PackageDescriptor nodePkgDescr = nodePackages.get(i);
                String pkgName = nodePkgDescr.getFullName();
                movedPackages.add(pkgName);

                if (isPackageExcluded(pkgName)) {
                    privatePackages.add(new SyncPackageData(nodePkgDescr,
                            context.manifestManager.isPackageLoaded(pkgName)));
                }
            }

            // Packages are removed from the end of the chain first, then the original order is restored
            Collections.reverse(movedPackages);

            // Each package is unloaded before its removal when it is loaded, because
            // doRemovePackageCore is only reached after the package is no longer loaded.
            for (String pkgName : movedPackages) {
                if (context.manifestManager.isPackageLoaded(pkgName)) {
                    context.manifestManager.doUnloadPackageCore(pkgName, true);
                }
                context.manifestManager.doRemovePackageCore(pkgName);
            }

            // This second reverse restores manifest order, since the caller re-adds NODE packages
            // by checking membership, and private packages are re-added in privatePackages order.
            Collections.reverse(movedPackages);
        }
    }

    /**
     * Reduces each SYSPLEX entry to what actually differs on this node: jars become only the
     * changed ones or null, pkg is nulled when the repository copy is fully equal, and descriptor
     * is nulled when the manifest already has an equal one.
     */
    private void checkPackagesForChanges(Map<String, SyncPackageData> packages, File jarDir) throws Exception {
        for (SyncPackageData pkgData : packages.values()) {
            if (pkgData.source == PackageSource.SYSPLEX) {
                checkPackageJARsForChanges(pkgData, jarDir);

                if ((pkgData.pkg != null) && context.repositoryAccessor.existsPackage(pkgData.pkg.getType(), pkgData.pkg.getName())) {
                    com.alvitra.repository.pkg.Package existingPkg =
                            context.repositoryAccessor.getPackage(pkgData.pkg.getType(), pkgData.pkg.getName());
                    if (existingPkg.equalsFully(pkgData.pkg)) {
                        pkgData.pkg = null;
                    }
                }

                if (pkgData.descriptor != null) {
                    PackageDescriptor nodeDescriptor = context.manifestManager.getPackage(pkgData.descriptor.getFullName());
                    // An equal descriptor is still kept when the node's one is invalid and the
                    // Sysplex marks the package loaded, so the package gets re-applied and loaded
                    // again.
                    if ((nodeDescriptor != null) &&
                            (nodeDescriptor.equals(pkgData.descriptor)) && (nodeDescriptor.isValid() || !pkgData.isLoaded)) {
                        pkgData.descriptor = null;
                    }
                }
            }
        }
    }

    /**
     * Replaces pkgData.jars with only the archives that are missing from the repository or differ
     * in content from the copy in jarDir. An empty result becomes null, so later checks treat it
     * as nothing to update. An archive that fails to compare is logged and left out of the list.
     */
    private void checkPackageJARsForChanges(SyncPackageData pkgData, File jarDir) {
        List<String> changedJars = new ArrayList<>();

        if (pkgData.jars != null) {
            for (String jarName : pkgData.jars) {
                try {
                    if (context.repositoryAccessor.existsArchive(jarName)) {
                        try (InputStream repositoryJarStream = context.repositoryAccessor.getArchiveStream(jarName);
                             InputStream pkgJarStream = Files.newInputStream(new File(jarDir, jarName).toPath())) {
                            if (!FileIOUtils.equalsByContent(repositoryJarStream, pkgJarStream)) {
                                changedJars.add(jarName);
                            }
                        }
                    } else {
                        changedJars.add(jarName);
                    }
                } catch (Exception exception) {
                    logException(exception, true, "Obtaining lib archive '" + jarName + "' failed.");
                }
            }
        }

        pkgData.jars = (!changedJars.isEmpty()) ? changedJars : null;
    }

    /**
     * Unloads a loaded package before its repository content is replaced and reloads it
     * afterwards, but only when updateCondition holds. Any failure is logged rather than thrown,
     * so one bad package does not stop the synchronization of the others.
     */
    private void updatePackage(String pkgName, SyncPackageData pkgData, File jarDir, boolean updateCondition) {
        try {
            boolean loadPackage = false;
            // The unload happens only if the package is currently loaded, so a package that was
            // unloaded before the sync stays unloaded afterwards.
            if (updateCondition && context.manifestManager.isPackageLoaded(pkgName)) {
                context.manifestManager.doUnloadPackageCore(pkgName, true);
                loadPackage = true;
            }
            doUpdatePackage(pkgData, jarDir);
            if (loadPackage) {
                context.manifestManager.doLoadPackageCore(pkgName, true);
            }
        } catch (Exception e) {
            logException(e, true, "Synchronization of package '" + pkgName + "' failed.");
        }
    }

    /**
     * Applies one package to the local repository in a fixed order: lib archives first, then the
     * package, then the runtime manifest entry. Each of the three parts is skipped when its field
     * is null, and a failure in one archive or in the package is logged without stopping the later
     * steps.
     */
    private void doUpdatePackage(SyncPackageData pkgData, File jarDir) {
        if (pkgData.jars != null) {
            for (String jarName : pkgData.jars) {
                File jarFile = new File(jarDir, jarName);
                try {
                    // An existing archive of the same name is removed before the new one is added,
                    // so an archive with that name is replaced, never duplicated.
                    if (context.repositoryAccessor.existsArchive(jarName))
                        context.repositoryAccessor.doRemoveArchive(jarName);
                    context.repositoryAccessor.doAddArchive(jarFile);
                    logInfo("Lib archive '" + jarName + "' synchronized.");
                } catch (Exception e) {
                    logException(e, true, "Synchronization of lib archive '" + jarName + "' failed.");
                }
            }
        }
        if (pkgData.pkg != null) {
            String pkgName = pkgData.pkg.getFullName();
            try {
                // Adds the package if the repository lacks it, otherwise forces an update over the
                // existing entry.
                if (!context.repositoryAccessor.existsPackage(pkgData.pkg.getType(), pkgData.pkg.getName()))
                    context.repositoryAccessor.addPackage(pkgData.pkg);
                else
                    context.repositoryAccessor.updatePackageForced(pkgData.pkg);
                logInfo("Package '" + pkgName + "' synchronized.");
            } catch (Exception e) {
                logException(e, true, "Synchronizing package '" + pkgName + "' failed.'");
            }
        }
        if (pkgData.descriptor != null)
            doAddPackageToRuntimeManifest(pkgData);
    }

    /**
     * Adds the descriptor at the end of the manifest (position -1) only if no package of that name
     * exists yet. An existing manifest entry is left untouched.
     */
    private void doAddPackageToRuntimeManifest(SyncPackageData pkgData) {
        String pkgName = pkgData.descriptor.getFullName();
        try {
            if (!context.manifestManager.existsPackage(pkgName)) {
                context.manifestManager.doAddPackageAtCore(-1, pkgData.descriptor, false);
                // An autoload package is not loaded explicitly here. A non-autoload package is
                // loaded only when the source reported it as loaded.
                if (pkgData.isLoaded && !pkgData.descriptor.isAutoload())
                    context.manifestManager.doLoadPackageCore(pkgName, true);
            }
        } catch (Exception e) {
            logException(e, true, "Synchronizing package '" + pkgName + "' in Runtime Package Manifest failed.'");
        }
    }

    private List<String> getPackageJARs(Package pkg, FabricNode targetNode, File targetDir) throws Exception {
        return copyLibJARs(pkg.listJARs(), targetNode, targetDir);
    }

    /***************
     * Add package *
     ***************/

    void addPackage(AbstractPackageManifestManager manager, int position, PackageDescriptor descriptor) throws Exception {
        // Runs doAddPackage through the sysplex synchronizer rather than calling it directly. The
        // other public package operations below follow the same pattern.
        sysplexSynchronizer.invoke(ADD_PACKAGE_METHOD, manager, position, descriptor);
    }

    /**
     * Adds the package on this node, copies its lib JARs to every node and waits for their
     * acknowledgements. Excluded packages are added locally only. Coherence listeners get
     * PACKAGE_LOADED as well when the package is autoloaded.
     */
    private void doAddPackage(AbstractPackageManifestManager manager, int position, PackageDescriptor descriptor) throws Exception {
        PackageData data = manager.doAddPackageAtCore(position, descriptor, true);
        if (!isPackageExcluded(descriptor)) {
            data.jarDir = copyLibJARsToAllNodes(data.jars);
            broadcastWithAckToNodes(123, data);
        }
        if (descriptor.isAutoload())
            onCoherenceUpdate(PACKAGE_ADDED, PACKAGE_LOADED, descriptor.getFullName());
        else
            onCoherenceUpdate(PACKAGE_ADDED, descriptor.getFullName());
    }

    /**
     * Receiving side of event 123: replaces any local copy of the package with the one sent and
     * raises the same advisories as the sender.
     */
    private class AddPackageEventListener extends InternalEventListenerWithAck<PackageData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, PackageData data, ExchangeConnection connection) throws Exception {
            replacePackage(data);
            if (data.descriptor.isAutoload())
                onCoherenceUpdate(PACKAGE_ADDED, PACKAGE_LOADED, data.descriptor.getFullName());
            else
                onCoherenceUpdate(PACKAGE_ADDED, data.descriptor.getFullName());
        }
    }

    /******************
     * Update package *
     ******************/

    static class UpdatePackageData extends PackageData {

        boolean isSetScope = false;
        List<SemanticType> types;
        Map<Prototype, ImmutableEventDatagram> prototypes;

        UpdatePackageData(PackageDescriptor descriptor) {
            super(descriptor);
        }

        UpdatePackageData(PackageDescriptor descriptor, Package pkg, Integer position) {
            super(descriptor, pkg, position);
        }

        UpdatePackageData(PackageDescriptor descriptor, Integer position, Package pkg, List<String> jars) {
            super(descriptor, position, pkg, jars);
        }

        /**
         * Builds the marker object for a scope change. Receivers branch on isSetScope rather than
         * on which fields are filled in.
         */
        static UpdatePackageData createForSetScope(PackageDescriptor descriptor) {
            UpdatePackageData result = new UpdatePackageData(descriptor);
            result.isSetScope = true;
            return result;
        }
    }

    void updatePackage(AbstractPackageManifestManager manager, Integer position, PackageDescriptor descriptor, Package pkg)
                        throws Exception {

        sysplexSynchronizer.invoke(UPDATE_PACKAGE_METHOD, manager, position, descriptor, pkg);
    }

    private void doUpdatePackage(AbstractPackageManifestManager manager, Integer position, PackageDescriptor descriptor,
                                    Package pkg) throws Exception {

        UpdatePackageData data = manager.doUpdatePackageAtCore(position, descriptor, pkg);
        // A null or empty result means there was nothing to update, so no broadcast and no
        // advisory are sent.
        if (data != null && !data.isEmpty()) {
            if (!isPackageExcluded(data.descriptor, data.pkg)) {
                data.jarDir = copyLibJARsToAllNodes(data.jars);
                broadcastWithAckToNodes(158, data);
            }
            onCoherenceUpdate(PACKAGE_UPDATED, getPackageName(data.descriptor, data.pkg));
        }
    }

    /**
     * Receiving side of event 158. For a scope change to global, a message with types replaces the
     * package and registers its semantic types. A message without types carries only event
     * prototypes. A change to local only rewrites the scope flag. Any other message is a regular
     * package update.
     */
    private class UpdatePackageEventListener extends InternalEventListenerWithAck<UpdatePackageData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, UpdatePackageData data, ExchangeConnection connection) throws Exception {
            if (data.isSetScope) {
                if (data.descriptor.isGlobal()) {
                    if (data.types != null) {
                        replacePackage(data);
                        for (SemanticType type : data.types) {
                            ((RuntimeSemanticTypeFactory) context.semanticTypeFactory).doAddSemanticTypeCore(type, true);
                        }
                    } else {
                        // This branch assumes prototypes is set whenever types is null, which
                        // holds for the second message sent by doSetPackageScope.
                        for (Map.Entry<Prototype, ImmutableEventDatagram> entry : data.prototypes.entrySet()) {
                            addEventPrototype(entry.getKey(), entry.getValue(), false);
                        }
                    }
                } else {
                    updatePackageScopeInRepository(data.descriptor, false);
                    context.manifestManager.doSetPackageScopeCore(data.descriptor.getFullName(), false);
                }
            } else {
                context.manifestManager.doUpdatePackage(data);
            }
            onCoherenceUpdate(PACKAGE_UPDATED, getPackageName(data.descriptor, data.pkg));
        }
    }

    /**
     * Prefers the descriptor's name and falls back to the package's; both must not be null.
     */
    private static String getPackageName(PackageDescriptor descriptor, Package pkg) {
        return descriptor != null ? descriptor.getFullName() : pkg.getFullName();
    }

    /**
     * Order matters: the old package and its archives are removed first, so the new archives and
     * package are added to a clean repository before the manifest entry is restored at the
     * sender's position.
     */
    private void replacePackage(PackageData data) throws Exception {

        doRemoveExistingPackage(data);
        context.repositoryAccessor.doAddArchives(getJarDir(data.jarDir), data.jars);
        context.repositoryAccessor.addPackage(data.pkg);
        context.manifestManager.doAddPackageAtCore(data.position, data.descriptor, false);
    }

    private void updatePackageScopeInRepository(PackageDescriptor descriptor, boolean global) throws Exception {
        updatePackageScopeInRepository(context.manifestManager.getPackageData(descriptor, false), global);
    }

    private void updatePackageScopeInRepository(Package pkg, boolean global) throws Exception {
        pkg.setGlobal(global);
        context.repositoryAccessor.updatePackageForced(pkg);
    }

    /**
     * Clears every trace of the package before it is replaced: the manifest entry, after unloading
     * it if loaded, the repository package with the types and prototypes derived from its JARs,
     * and any archive named in the incoming jar list. This last step assumes jars is not null.
     */
    private void doRemoveExistingPackage(PackageData data) throws Exception {
        if (context.manifestManager.existsPackage(data.descriptor.getPackageType(), data.descriptor.getPackageName())) {
            String pkgName = data.descriptor.getFullName();
            if (context.manifestManager.isPackageLoaded(pkgName))
                context.manifestManager.doUnloadPackageCore(pkgName, false);
            context.manifestManager.doRemovePackageCore(pkgName);
        }
        if (context.repositoryAccessor.existsPackage(data.descriptor.getPackageType(), data.descriptor.getPackageName())) {
            Package pkg = context.repositoryAccessor.getPackage(data.descriptor.getPackageType(), data.descriptor.getPackageName());
            for (String jarName : pkg.listJARs())
                doRemoveArchiveDependentEntities(jarName);
            context.repositoryAccessor.removePackageForced(pkg);
        }
        for (String jarName : data.jars) {
            if (context.repositoryAccessor.existsArchive(jarName)) {
                doRemoveArchiveDependentEntities(jarName);
                context.repositoryAccessor.doRemoveArchiveForced(jarName);
            }
        }
    }

    /**
     * Event prototypes are removed before the semantic types they depend on. Each removal failure
     * is logged, and the remaining entries are still processed.
     */
    private void doRemoveArchiveDependentEntities(String jarName) throws Exception {
        List<SemanticType> types = SemanticUtils.getRelatedSemanticTypes(jarName, false, this.context);
        SemanticUtils.listDependentEventIds(types, this.context).forEach(eventId -> {
            try {
                removeEventPrototype(eventId, true);
            } catch (Exception e) {
                logException(e, true);
            }
        });
        types.forEach(type -> {
            try {
                ((RuntimeSemanticTypeFactory) context.semanticTypeFactory).doRemoveSemanticTypeCore(type.getTypeName(), true, true);
            } catch (Exception e) {
                logException(e, true);
            }
        });
    }

    /**
     * Collects cached prototypes whose data type is one of the given types and whose event is
     * synchronizable. Returns null, not an empty map, for an empty type list. Callers check for
     * both.
     */
    private Map<Prototype, ImmutableEventDatagram> getPrototypes(List<SemanticType> types) {
        if (!types.isEmpty()) {
            Map<Prototype, ImmutableEventDatagram> result = new HashMap<>();
            AbstractDatagramPrototypeCache cache = (AbstractDatagramPrototypeCache)
                                                                    context.getDatagramPrototypeCache();
            Set<String> typeNames = types.stream().map(SemanticType::getTypeName).collect(Collectors.toSet());
            for (Map.Entry<Prototype, ImmutableEventDatagram> entry : cache.getPrototypeEntries()) {
                if (isPrototypeSynchronizable(entry.getValue().getEventId())) {
                    String dataType = cache.getDataType(entry.getKey(), entry.getValue());
                    if (dataType != null && typeNames.contains(dataType))
                        result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }
        return null;
    }

    private UpdatePackageData createPackageDataForSetScope(AbstractPackageManifestManager manager,
                                                            PackageDescriptor descriptor) throws Exception {
        Package pkg = manager.getPackageData(descriptor, true);
        UpdatePackageData result = UpdatePackageData.createForSetScope(descriptor);
        result.position = manager.getPosition(descriptor);
        result.pkg = pkg;
        // Assumes the package exists in the repository; a null pkg would fail here.
        result.jars = pkg.listJARs();
        return result;
    }

    /***************************
     * Set package public/local *
     ***************************/

    void setPackageScope(AbstractPackageManifestManager manager, String pkgName, boolean global) throws Exception {

        sysplexSynchronizer.invoke(SET_PACKAGE_SCOPE_METHOD, manager, pkgName, global);
    }

    /**
     * Going global takes two broadcasts. The first ships the package, JARs and types so receivers
     * can define the types. The second ships the prototypes that depend on those types, so it must
     * follow the first. Going local only updates the scope flag on every node. A null descriptor
     * means the scope was not changed, so nothing is sent.
     */
    private void doSetPackageScope(AbstractPackageManifestManager manager, String pkgName, boolean global) throws Exception {
        PackageDescriptor descriptor = manager.doSetPackageScopeCore(pkgName, global);
        if (descriptor != null) {
            if (global) {
                UpdatePackageData data = createPackageDataForSetScope(manager, descriptor);
                // First, replace repository entities
                updatePackageScopeInRepository(data.pkg, global);
                data.types = SemanticUtils.getRelatedSemanticTypes(data.pkg, context);
                data.jarDir = copyLibJARsToAllNodes(data.jars);
                broadcastWithAckToNodes(158, data);
                // Second, add event prototypes
                Map<Prototype, ImmutableEventDatagram> prototypes = getPrototypes(data.types);
                // The second broadcast is skipped when no prototypes matched.
                if (prototypes != null && !prototypes.isEmpty()) {
                    data = UpdatePackageData.createForSetScope(descriptor);
                    data.prototypes = prototypes;
                    broadcastWithAckToNodes(158, data);
                }
            }
            else {
                updatePackageScopeInRepository(descriptor, global);
                broadcastWithAckToNodes(158, UpdatePackageData.createForSetScope(descriptor));
            }
            onCoherenceUpdate(PACKAGE_UPDATED, pkgName);
        }
    }

    /*****************
     * Remove package *
     *****************/

    void removePackage(AbstractPackageManifestManager manager, String pkgName) throws Exception {

        sysplexSynchronizer.invoke(REMOVE_PACKAGE_METHOD, manager, pkgName);
    }

    /**
     * Removed packages are broadcast by name only. Receivers remove the package from their
     * manifest.
     */
    private void doRemovePackage(AbstractPackageManifestManager manager,
                                 String pkgName) throws PackageManifestException, NamingException {
        PackageDescriptor descriptor = manager.doRemovePackageCore(pkgName);
        if (!isPackageExcluded(descriptor))
            broadcastWithAckToNodes(124, pkgName);
        onCoherenceUpdate(PACKAGE_REMOVED, pkgName);
    }

    private class RemovePackageEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, String pkgName, ExchangeConnection connection) throws Exception {
            context.manifestManager.doRemovePackageCore(pkgName);
            onCoherenceUpdate(PACKAGE_REMOVED, pkgName);
        }
    }

    /*****************
     * Load package *
     ****************/

    static class LoadPackageData extends AbstractPackageData {

        boolean checkDependencies;

        LoadPackageData(PackageDescriptor descriptor, Package pkg, boolean checkDependencies) {
            super(descriptor, pkg);
            this.checkDependencies = checkDependencies;
        }
    }

    /**
     * checkDependencies is forwarded unchanged to every node, so all nodes apply the same
     * dependency check.
     */
    void loadPackage(AbstractPackageManifestManager manager, String pkgName, boolean checkDependencies) throws Exception {

        sysplexSynchronizer.invoke(LOAD_PACKAGE_METHOD, manager, pkgName, checkDependencies);
    }

    private void doLoadPackage(AbstractPackageManifestManager manager, String pkgName,
                               boolean checkDependencies) throws PackageManifestException, NamingException {
        LoadPackageData data = manager.doLoadPackageCore(pkgName, checkDependencies);
        if (!isPackageExcluded(data.descriptor))
            broadcastWithAckToNodes(125, data);
        onCoherenceUpdate(PACKAGE_LOADED, pkgName);
    }

    private class LoadPackageEventListener extends InternalEventListenerWithAck<LoadPackageData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, LoadPackageData data, ExchangeConnection connection) throws Exception {
            // The receiver takes the name from pkg, so LoadPackageData must carry a non-null pkg.
            context.manifestManager.doLoadPackageCore(data.pkg.getFullName(), data.checkDependencies);
            onCoherenceUpdate(PACKAGE_LOADED, data.pkg.getFullName());
        }
    }

    /*******************
     * Unload package *
     ******************/

    void unloadPackage(AbstractPackageManifestManager manager, String pkgName, boolean checkDependencies) throws Exception {

        sysplexSynchronizer.invoke(UNLOAD_PACKAGE_METHOD, manager, pkgName, checkDependencies);
    }

    private void doUnloadPackage(AbstractPackageManifestManager manager, String pkgName,
                                    boolean checkDependencies) throws PackageManifestException, NamingException {

        PackageDescriptor descriptor = manager.doUnloadPackageCore(pkgName, checkDependencies);
        if (!isPackageExcluded(descriptor))
            broadcastWithAckToNodes(126, new Pair<>(pkgName, checkDependencies));
        onCoherenceUpdate(PACKAGE_UNLOADED, pkgName);
    }

    private class UnloadPackageEventListener extends InternalEventListenerWithAck<Pair<String, Boolean>, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, Pair<String, Boolean> data, ExchangeConnection connection) throws Exception {
            context.manifestManager.doUnloadPackageCore(data.first, data.second);
            onCoherenceUpdate(PACKAGE_UNLOADED, data.first);
        }
    }

    /********************
     * Validate package *
     *******************/

    void validatePackage(AbstractPackageManifestManager manager, String pkgName) throws Exception {

        sysplexSynchronizer.invoke(VALIDATE_PACKAGE_METHOD, manager, pkgName);
    }

    /**
     * Validation is broadcast to every node with no exclusion check, unlike the other operations.
     */
    private void doValidatePackage(AbstractPackageManifestManager manager, String pkgName) throws PackageManifestException, NamingException {

        manager.doValidatePackageCore(pkgName);
        broadcastWithAckToNodes(156, pkgName);
    }

    private class ValidatePackageEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, String pkgName, ExchangeConnection connection) throws Exception {
            context.manifestManager.doValidatePackageCore(pkgName);
        }
    }

    /****************************
     * Common package utilities *
     ****************************/

    private boolean isPackageExcluded(String pkgName) throws Exception {
        // A package is excluded when it is not synchronizable, and excluded packages are changed
        // on this node only.
        return !context.manifestManager.isPackageSynchronizable(pkgName);
    }

    private boolean isPackageExcluded(PackageDescriptor descriptor) {
        return !AbstractPackageManifestManager.isPackageSynchronizable(descriptor);
    }

    private boolean isPackageExcluded(PackageDescriptor descriptor, Package pkg) {
        return !AbstractPackageManifestManager.isPackageSynchronizable(descriptor, pkg);
    }

    private void copyJARsToAllNodes(File jarDir) throws Exception {
        copyJARsToNodes(getFabricNodes(), jarDir);
    }

    private void copyJARsToNodes(List<FabricNode> fabricNodes, File jarDir) throws Exception {
        for (FabricNode targetNode: fabricNodes) {
            copyJARsToNode(jarDir, targetNode);
        }
    }

    private void copyJARsToNode(File jarDir, FabricNode targetNode) throws Exception {
        // listFiles returns null when the path is not a readable directory, which makes
        // Arrays.asList throw here rather than skip the node.
        List<File> jars = Arrays.asList(jarDir.listFiles());
        if (!Utils.isEmpty(jars)) {
            SLFileUtils remoteStream = createFileStream(targetNode);
            remoteStream.createDirectory(getJarDirName(jarDir));
            // A failure copying one archive is logged and the next archive is still tried, so a
            // node may end up with only part of the directory.
            for (File jar: jars) {
                try (InputStream inputStream = Files.newInputStream(jar.toPath())) {
                    logInfo("Copying archive '" + jar.getName() + "' to node " + targetNode.getPrintName() + "...");
                    remoteStream.createFile(new File(getJarDirName(jarDir), jar.getName()).getPath(), inputStream, true);
                    logInfo("Archive '" + jar.getName() + "' copied to node " + targetNode.getPrintName() + ".");
                }
                catch (Exception exception) {
                    logException(exception, true, "Copying archive '" + jar.getName() + "' to node " + targetNode.getPrintName() + " failed.");
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private List<String> copyExtJARs(List<String> jars, FabricNode targetNode, File targetDir) throws Exception {
        return copyJARs(jars, targetNode, targetDir, "extension ", jarName -> context.repositoryAccessor.getExtensionArchiveURL(jarName).openStream());
    }

    private String copyLibJARsToAllNodes(List<String> jars) throws Exception {
        if (!Utils.isEmpty(jars)) {
            // A unique name for the dir
            String jarDir = UUID.randomUUID().toString();
            for (FabricNode targetNode: getFabricNodes()) {
                copyLibJARs(jars, targetNode, jarDir);
            }
            return jarDir;
        }
        else {
            // Null means nothing was copied; the JAR directory helpers turn a null name into a
            // null result.
            return null;
        }
    }

    private List<String> copyLibJARs(List<String> jars, FabricNode targetNode, File targetDir) throws Exception {
        return copyLibJARs(jars, targetNode, targetDir.getName());
    }

    private List<String> copyLibJARs(List<String> jars, FabricNode targetNode, String targetDir) throws Exception {
        return copyJARs(jars, targetNode, targetDir, "", jarName -> context.repositoryAccessor.getArchiveStream(jarName));
    }

    private List<String> copyJARs(List<String> jars, FabricNode targetNode, File targetDir, String jarType, Utils.Function<String, InputStream> jarGetter) throws Exception {
        return copyJARs(jars, targetNode, targetDir.getName(), jarType, jarGetter);
    }

    private List<String> copyJARs(List<String> jars, FabricNode targetNode, String targetDir, String jarType, Utils.Function<String, InputStream> jarGetter) throws Exception {
        if (!Utils.isEmpty(jars)) {
            SLFileUtils remoteStream = createFileStream(targetNode);
            remoteStream.createDirectory(getJarDirName(targetDir));
            for (String jarName: jars) {
                // Here, unlike copying from a local directory, any failure to read or write an
                // archive aborts the remaining copies and propagates to the caller.
                try (InputStream inputStream = jarGetter.apply(jarName)) {
                    logInfo("Copying " + jarType + "archive '" + jarName + "' to node " + targetNode.getPrintName() + "...");
                    remoteStream.createFile(new File(getJarDirName(targetDir), jarName).getPath(), inputStream, true);
                    logInfo(StringUtils.toCapitalized(jarType + "archive") + " '" + jarName + "' copied to node " + targetNode.getPrintName() + ".");
                }
            }
        }
        // The list passed in is returned unchanged, including when it is null or empty.
        return jars;
    }

    String getJarDirName(File jarDir) {
        return getJarDirName(jarDir.getName());
    }

    String getJarDirName(String jarDirName) {
        // Returns null for a null name so a missing directory passes through unchanged; otherwise
        // the path is relative to the JARs directory, e.g. "abc" becomes jarsDir's name + "/abc".
        return jarDirName != null? jarsDir.getName() + "/" + jarDirName: null;
    }

    File getJarDir(String jarDirName) {
        return jarDirName != null? new File(jarsDir, jarDirName): null;
    }

    private SLFileUtils createFileStream(FabricNode fabricNode) {
        // The last argument is 5242880 bytes, which is 5 MiB.
        return (SLFileUtils)new SLFileUtilsFactory().create(ModeratorUtils.makeComponentFullName(fabricNode.getName(), ((AbstractRuntimeContext)context).getSystemConnection()),
                null, null, 5242880);
    }

    // Synchronize SemanticTypes

    private Map<String, SemanticType> getSemanticTypesForSysplex(List<String> extJarsForSysplex, SyncLevel1ReplyData data) throws Exception {
        Map<String, SemanticType> result = new HashMap<>();
        // Types related to the extension JARs
        for (String jarName: extJarsForSysplex) {
            // The map is keyed by type name, so a type related to several JARs or packages is sent
            // only once; a later put replaces an earlier one with the same name.
            SemanticUtils.getRelatedSemanticTypes(jarName, true, context).forEach(type -> result.put(type.getTypeName(), type));
        }
        // Types related to the packages coming from this node
        List<SyncPackageData> packagesForSysplex = data.packages.values().stream().filter(pkg -> ((SyncPackageData)pkg).source == PackageSource.NODE).collect(Collectors.toList());
        for (SyncPackageData pkgData: packagesForSysplex) {
            SemanticUtils.getRelatedSemanticTypes(pkgData.descriptor, context).forEach(type -> {
                result.put(type.getTypeName(), type);
                data.semanticTypes.remove(type.getTypeName());
            });
        }
        return result;
    }

    /**
     * Only types both requested and present in the local cache are returned; requested names
     * unknown here are silently left out.
     */
    private Map<String, SemanticType> getSemanticTypesForNode(Set<String> requestedTypes) {
        Map<String, SemanticType> result = new HashMap<>();
        for (String typeName: context.getSemanticTypeCache().listSemanticTypes()) {
            if (requestedTypes.contains(typeName)) {
                result.put(typeName, context.getSemanticTypeCache().lookupSemanticType(typeName));
            }
        }
        return result;
    }

    private void synchronizeSemanticTypes(Map<String, SemanticType> receivedTypes) {
        logDebug("Semantic types synchronization...");
        // Each type is updated on its own; a failure is logged and the loop goes on, so one bad
        // type does not stop the others, and the final message is logged even after failures.
        for (SemanticType type: receivedTypes.values()) {
            try {
                // The factory reports whether the type actually changed; unchanged types are
                // synchronized silently.
                if (((RuntimeSemanticTypeFactory)context.semanticTypeFactory).updateSemanticType(type)) {
                    logInfo("Semantic type '" + type.getTypeName() + "' (class '" + type.getClassName() + "') synchronized.");
                }
            }
            catch (Exception exception) {
                logException(exception, true);
                logError("Synchronization of semantic type '" + type.getTypeName() + "' (class '" + type.getClassName() + "') failed.");
            }
        }
        logInfo("Semantic types synchronized.");
    }

    // Add SemanticType ////////////////////////////////////////////////////////////////////////////

    void addSemanticType(RuntimeSemanticTypeFactory factory, SemanticType type, boolean force) throws Exception {
        sysplexSynchronizer.invoke(ADD_SEMANTIC_TYPE_METHOD, factory, type, force);
    }

    private void doAddSemanticType(RuntimeSemanticTypeFactory factory, SemanticType type, boolean force) throws SemanticTypeFactoryException {
        factory.doAddSemanticTypeCore(type, force);
        // System types and types that are not global stay local and are never broadcast; the
        // coherence advisory below is sent in both cases.
        if (!type.isSystem() && SemanticUtils.isSemanticTypeGlobal(type, context)) {
            // Broadcast to nodes: Sysplex synchronization.
            boolean failed = false;
            String error = "";
            // A null ack map is treated as no failures, so the add stands.
            Map<FabricAddress, Object> acks = broadcastWithAckToNodes(127, type);
            if (acks != null) {
                for (Map.Entry<FabricAddress, Object> entry: acks.entrySet()) {
                    // A node reports failure by returning a Throwable as its ack; every such
                    // message is collected so the thrown exception names all failing nodes.
                    if (entry.getValue() instanceof Throwable) {
                        failed = true;
                        error += "\n       Cause (in node " + getFabricNodeName(entry.getKey()) + "): " + ((Throwable)entry.getValue()).getMessage();
                    }
                }
            }
            // If any node failed, the local add is undone and the removal is broadcast too, so
            // nodes that did accept the type drop it again; errors during the rollback are ignored
            // so the original cause is what gets reported.
            if (failed) {
                // Undo local change
                try {
                    factory.doRemoveSemanticTypeCore(type.getTypeName(), true, true);
                    broadcastWithAckToNodes(128, new RemoveSemanticTypeData(type.getTypeName(), true));
                }
                catch (Exception ignored) {
                }
                throwFactoryException(6011, "Synchronization in Sysplex failed." + error);
            }
        }
        // Coherence
        onCoherenceUpdate(CoherenceAgentAdvisoryType.SEMANTIC_TYPE_ADDED, type.getTypeName());
    }

    private class AddSemanticTypeEventListener extends InternalEventListenerWithAck<SemanticType, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private AddSemanticTypeEventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        void onEvent(FabricAddress sourceAddress, SemanticType semanticType, ExchangeConnection connection) throws Exception {
            try {
                ((RuntimeSemanticTypeFactory)context.semanticTypeFactory).doAddSemanticTypeCore(semanticType, false);
            }
            catch (SemanticTypeFactoryException exception) {
                throw exception;
            }
        }
    }

    // Remove SemanticType /////////////////////////////////////////////////////////////////////////

    // Class RemoveSemanticTypeData

    private static class RemoveSemanticTypeData extends CloneableDataObject {

        // ATTRIBUTES //////////////////////////////////////////////////////////////////////////////

        String typeName;
        boolean force;

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        RemoveSemanticTypeData(String typeName, boolean force) {
            this.typeName = typeName;
            this.force = force;
        }
    }

    void removeSemanticType(RuntimeSemanticTypeFactory factory, String typeName, boolean force) throws Exception {
        sysplexSynchronizer.invoke(REMOVE_SEMANTIC_TYPE_METHOD, factory, typeName, force);
    }

    private void doRemoveSemanticType(RuntimeSemanticTypeFactory factory, String typeName, boolean force) throws SemanticTypeFactoryException {
        // Only a type the factory actually removed triggers the broadcast and the coherence
        // advisory; a null result means nothing changed and nothing is sent.
        SemanticType type = factory.doRemoveSemanticTypeCore(typeName, force, false);
        if (type != null) {
            if (!type.isSystem() && SemanticUtils.isSemanticTypeGlobal(type, context)) {
                // Broadcast to nodes: Sysplex synchronization.
                broadcastWithAckToNodes(128, new RemoveSemanticTypeData(typeName, force));
            }
            // Coherence
            onCoherenceUpdate(CoherenceAgentAdvisoryType.SEMANTIC_TYPE_REMOVED, typeName);
        }
    }

    private class RemoveSemanticTypeEventListener extends InternalEventListenerWithAck<RemoveSemanticTypeData, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private RemoveSemanticTypeEventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        void onEvent(FabricAddress sourceAddress, RemoveSemanticTypeData data, ExchangeConnection connection) throws Exception {
            try {
                ((RuntimeSemanticTypeFactory)context.semanticTypeFactory).doRemoveSemanticTypeCore(data.typeName, data.force, true);
            }
            catch (SemanticTypeFactoryException exception) {
                throw exception;
            }
        }
    }

    // SemanticType export mechanism ///////////////////////////////////////////////////////////////

    private class ExportSemanticTypeRequestListener extends InternalRequestListener<SemanticType, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private ExportSemanticTypeRequestListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, SemanticType semanticType, ExchangeConnection connection) throws Exception {
            try {
                context.semanticTypeFactory.addSemanticType(semanticType);
                return EmptyEvent.defaultInstance;
            }
            catch (SemanticTypeFactoryException exception) {
                throw new ExchangeException(exception);
            }
        }
    }

    // SemanticType import mechanism ///////////////////////////////////////////////////////////////

    private class ImportSemanticTypeRequestListener extends InternalRequestListener<Pair<String, Map<String, Long>>, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private ImportSemanticTypeRequestListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, Pair<String, Map<String, Long>> data, ExchangeConnection connection) throws Exception {
            return createInternalEvent(invokeImportSemanticTypeRequest(data.first, data.second));
        }
    }

    // Class JarGetter

    private interface JarGetter {

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        URL getURL(String jarName) throws Exception;
        byte[] getContent(String jarName) throws Exception;
    }

    // Class ExtJarGetter

    private class ExtJarGetter implements JarGetter {

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        public URL getURL(String jarName) throws Exception {
            return context.repositoryAccessor.getExtensionArchiveURL(jarName);
        }

        public byte[] getContent(String jarName) throws Exception {
            return context.repositoryAccessor.getExtensionArchive(jarName);
        }
    }

    // Class LibJarGetter

    private class LibJarGetter implements JarGetter {

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        public URL getURL(String jarName) throws Exception {
            return context.repositoryAccessor.getArchiveURL(jarName);
        }

        public byte[] getContent(String jarName) throws Exception {
            return context.repositoryAccessor.getArchive(jarName);
        }
    }

    protected ImportSemanticTypeData invokeImportSemanticTypeRequest(String typeName, Map<String, Long> remoteJarTimestamps) throws Exception {
        SemanticTypeCache cache = context.getSemanticTypeCache();
        SemanticType type = cache.lookupSemanticType(typeName);
        checkTypeExistence(typeName, type);
        if (!type.isValid()) {
            throw new ExchangeException(6024, "Semantic type not valid.");
        }
        // The reply covers the requested type plus every component type still present in the
        // cache; names the cache no longer resolves are dropped by the non-null filter, and using
        // a set keeps each type once.
        Set<SemanticType> types = cache.listComponentSemanticTypes(typeName).stream().map(cache::lookupSemanticType).filter(Objects::nonNull).collect(Collectors.toSet());
        types.add(type);
        Map<String, Pair<byte[], Long>> jars = new HashMap<>();
        for (SemanticType semanticType: types) {
            SemanticTypeInfo typeInfo = SemanticUtils.getSemanticTypeInfo(semanticType, context);
            if (typeInfo != null) {
                // Only one source is used per type, in priority order: extension JAR, then library
                // JAR, then the library archive of the owning package that holds the type's class.
                if (typeInfo.getExtJar() != null) {
                    addJarData(typeInfo.getExtJar(), new ExtJarGetter(), remoteJarTimestamps, jars);
                }
                else if (typeInfo.getLibJar() != null) {
                    addJarData(typeInfo.getLibJar(), new LibJarGetter(), remoteJarTimestamps, jars);
                }
                else if (typeInfo.getPackage() != null) {
                    com.alvitra.repository.pkg.Package pkg = context.repositoryAccessor.getPackage(typeInfo.getPackage().getPackageType(), typeInfo.getPackage().getPackageName());
                    String jar = SemanticUtils.getLibArchiveByClass(semanticType.getClassName(), pkg, context);
                    if (jar != null) {
                        addJarData(jar, new LibJarGetter(), remoteJarTimestamps, jars);
                    }
                }
            }
        }
        return new ImportSemanticTypeData(types, jars);
    }

    private void addJarData(String jarName, JarGetter getter, Map<String, Long> remoteTimestamps, Map<String, Pair<byte[], Long>> result) throws Exception {
        // The timestamp comes from the cached file backing the JAR URL, so it must match the value
        // the requesting node reports for the same JAR name.
        long timestamp = TFCacheJarStorage.getInstance().getJarFileInfo(getter.getURL(jarName)).getFile().lastModified();
        Long remoteTimestamp = (remoteTimestamps != null)? remoteTimestamps.get(jarName): null;
        // Content is shipped only when the requester has no timestamp for the JAR or its timestamp
        // differs from the local file's last-modified time; an equal timestamp means the remote
        // copy is current and is skipped.
        if (remoteTimestamp == null || remoteTimestamp != timestamp) {
            result.put(jarName, new Pair<>(getter.getContent(jarName), timestamp));
        }
    }

    // Semantic type dependencies //////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    Map<String, Map<String, List<String>>> getSemanticTypeDependenciesInSysplex(String typeName) throws Exception {
        Map<String, Map<String, List<String>>> result = new HashMap<>();
        Map<String, List<String>> nodeDependencies = getSemanticTypeDependencies(typeName, false);
        if (!nodeDependencies.isEmpty()) {
            result.put(getNodeName(), nodeDependencies);
        }
        // Broadcast to nodes: To check in all nodes.
        SemanticType type = context.getSemanticTypeCache().lookupSemanticType(typeName);
        // Remote nodes are asked only when the type is known locally and is global; otherwise the
        // result holds at most this node's dependencies.
        if (type != null && SemanticUtils.isSemanticTypeGlobal(type, context)) {
            Map<FabricAddress, Object> acks = broadcastWithAckToNodes(151, typeName);
            if (acks != null) {
                for (Map.Entry<FabricAddress, Object> entry: acks.entrySet()) {
                    // Only nodes that return a non-empty dependency map appear in the result;
                    // empty answers and non-map acks such as errors are skipped.
                    if ((entry.getValue() instanceof Map) && !((Map<?, ?>)entry.getValue()).isEmpty()) {
                        result.put(getFabricNodeName(entry.getKey()), (Map<String, List<String>>)entry.getValue());
                    }
                }
            }
        }
        return result;
    }

    private class GetSemanticTypeDependenciesEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private GetSemanticTypeDependenciesEventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, String typeName, ExchangeConnection connection) throws Exception {
            // Remote nodes check only their own dependencies, so the request is not broadcast
            // again from them.
            return getSemanticTypeDependencies(typeName, true);
        }
    }

    Map<String, List<String>> getSemanticTypeDependencies(String typeName, boolean localOnly) throws Exception {
        return SemanticUtils.getDependencies(context.getSemanticTypeCache().lookupSemanticType(typeName), context, localOnly);
    }

    boolean hasDependenciesInSysplex(SemanticType type) {
        // Local dependencies are checked first; when they exist no broadcast is made.
        if (SemanticUtils.hasDependencies(type, context, false)) {
            return true;
        }
        if (SemanticUtils.isSemanticTypeGlobal(type, context)) {
            Map<FabricAddress, Object> acks = broadcastWithAckToNodes(152, type);
            // A node counts only if it returns Boolean true; null acks, errors and other values
            // count as having no dependencies.
            return acks != null && acks.values().stream().filter(ack -> ack instanceof Boolean).anyMatch(ack -> (Boolean) ack);
        }
        else {
            return false;
        }
    }

    private class CheckSemanticTypeDependenciesEventListener extends InternalEventListenerWithAck<SemanticType, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private CheckSemanticTypeDependenciesEventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, SemanticType type, ExchangeConnection connection) throws Exception {
            return SemanticUtils.hasDependencies(type, context, true);
        }
    }

    // Sysplex synchronization protocol ////////////////////////////////////////////////////////////

    private class SyncLevel3RequestListener extends AbstractJoinRequestListener<SyncLevel3RequestData, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private SyncLevel3RequestListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        InternalEvent doOnRequest(FabricAddress sourceAddress, SyncLevel3RequestData data, ExchangeConnection connection) throws Exception {
            // Synchronize EventTypes
            synchronizeEventPrototypes(data.eventPrototypes);
            // Return the RuntimeContext prototypes filtered by node requested prototypes
            return createInternalEvent(new SyncLevel3Data(getEventPrototypesForNode(data.requestedEventPrototypes)));
        }
    }

    private class SyncLevel3EventListener extends InternalEventListenerWithAck<SyncLevel3Data, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private SyncLevel3EventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        void onEvent(FabricAddress sourceAddress, SyncLevel3Data data, ExchangeConnection connection) throws Exception {
            // Synchronize EventTypes
            synchronizeEventPrototypes(data.eventPrototypes);
        }
    }

    // ---------- Event Prototypes Synchronization ----------

    /**
     * Collects prototypes and returns the map consisting of prototypes in the runtime.
     *
     * @param coherenceDatagrams The coherence datagram set (to be updated)
     * @param semanticClasses The map consisting of Java semantic classes used in the Sysplex
     * @return The map consisting of prototypes and corresponding event datagrams.
     */
    private Map<Prototype, ImmutableEventDatagram> getPrototypesForSysplex(Set<String> coherenceDatagrams,
                                                                                  Map<String, SemanticType> semanticClasses) {
        AbstractDatagramPrototypeCache factory =
            (AbstractDatagramPrototypeCache) context.getDatagramPrototypeCache();

        Map<Prototype, ImmutableEventDatagram> map = new HashMap<>();
        for (Map.Entry<Prototype, ImmutableEventDatagram> entry : factory.getPrototypeEntries()) {
            String eventId = entry.getValue().getEventId();
            // System event ids and predefined events are never synchronized; every node already
            // has them.
            if (isPrototypeSynchronizable(eventId)) {
                String className = factory.getDataType(entry.getKey(), entry.getValue());
                if (className == null) {
                    // A prototype with no data type is sent unless the coherence set already lists
                    // its event id, so that id is not both sent and requested.
                    if (!coherenceDatagrams.contains(eventId)) {
                        map.put(entry.getKey(), entry.getValue());
                    }
                } else if (semanticClasses.containsKey(className)) {
                    // A prototype with a semantic class is sent only when the Sysplex knows that
                    // class, and its event id is dropped from the coherence set, so that set ends
                    // up holding only ids this node still has to receive.
                    map.put(entry.getKey(), entry.getValue());
                    coherenceDatagrams.remove(eventId);
                }
             }
        }

        return map;
    }

    private Map<Prototype, ImmutableEventDatagram> getEventPrototypesForNode(Set<String> coherenceDatagrams) {
        AbstractDatagramPrototypeCache factory =
            (AbstractDatagramPrototypeCache) context.getDatagramPrototypeCache();

        Map<Prototype, ImmutableEventDatagram> map = new HashMap<>();
        for (Map.Entry<Prototype, ImmutableEventDatagram> entry : factory.getPrototypeEntries()) {
            String eventId = entry.getValue().getEventId();
            // Picks only the prototypes whose event ids are still in the coherence set after
            // getPrototypesForSysplex has removed the ones it resolved.
            if (coherenceDatagrams.contains(eventId)) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return map;
    }

    private void synchronizeEventPrototypes(Map<Prototype, ImmutableEventDatagram> prototypes) {
        logDebug("Event prototypes synchronization...");
        // A failure on one prototype is logged and the loop goes on, so one bad prototype never
        // stops the rest. The final "synchronized" message is logged even when some entries
        // failed.
        for (Map.Entry<Prototype, ImmutableEventDatagram> entry : prototypes.entrySet()) {
            try {
                // Annotations must be resolved before updatePrototype, because the datagram may
                // have arrived without them.
                FabricEventSourceFactoryImpl.resolveAnnotations(entry.getValue());
                if (context.getRuntimeDatagramPrototypeFactory()
                    .updatePrototype(entry.getKey(), entry.getValue()))
                 {
                    // The message is logged only when updatePrototype reports a change, so
                    // prototypes that are already current produce no log line.
                    logInfo("Event prototype [" + entry.getValue().getEventId() + "] synchronized.");
                }
            } catch (Exception e) {
                logException(e, true);
                logError("Synchronization of event prototype [" + entry.getValue().getEventId() + "] failed.");
            }
        }
        logInfo("Event prototypes synchronized.");
    }

    private static boolean isPrototypeSynchronizable(String eventId) {
        return !SDOUtils.isSystemEventId(eventId) && !SystemEvents.isPredefined(eventId);
    }

    // ---------- Add Event Prototype ----------

    void addEventPrototype(RuntimeDatagramPrototypeFactory factory, IAbstractDatagramFactory datagramFactory,
                                  Prototype prototype, String typeName, ImmutableEventDatagram eventDatagram)
        throws Exception
    {
        // Goes through the Sysplex synchronizer instead of calling doAddEventPrototype directly,
        // so the add is coordinated across the Sysplex. ADD_EVENT_PROTOTYPE_METHOD is taken to
        // name that method.
        sysplexSynchronizer
            .invoke(ADD_EVENT_PROTOTYPE_METHOD, factory, datagramFactory, prototype, typeName, eventDatagram);
    }

    private void doAddEventPrototype(RuntimeDatagramPrototypeFactory factory, IAbstractDatagramFactory datagramFactory,
                                            Prototype prototype, String typeName, ImmutableEventDatagram eventDatagram)
        throws DatagramFactoryException
    {
        // The datagram returned by the core add replaces the argument, so the global check and the
        // broadcast use the stored datagram.
        eventDatagram = factory.doAddPrototypeCore(datagramFactory, prototype, typeName, eventDatagram);

        // Only global prototypes are broadcast to the other nodes; a local prototype only raises
        // the coherence advisory on this node.
        if (factory.isPrototypeGlobal(prototype, eventDatagram)) {
            broadcastWithAckToNodes(129,
                                    new EventPrototypeData(prototype, eventDatagram));
        }

        onCoherenceUpdate(CoherenceAgentAdvisoryType.EVENT_PROTOTYPE_ADDED, typeName);
    }

    private class AddEventPrototypeEventListener extends
                                                 InternalEventListenerWithAck<EventPrototypeData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, EventPrototypeData data,
                            ExchangeConnection connection) throws Exception
        {
            FabricEventSourceFactoryImpl.resolveAnnotations(data.event);
            // A prototype that arrives by broadcast is added with isMaster false. One that arrives
            // by export request is added with isMaster true.
            addEventPrototype(data.prototype, data.event, false);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.EVENT_PROTOTYPE_ADDED, data.event.getEventId());
        }
    }

    // ---------- Remove Event Prototype ----------

    void removeEventPrototype(RuntimeDatagramPrototypeFactory factory, IAbstractDatagramFactory datagramFactory,
                                     String eventId, boolean removeDerived) throws Exception
    {
        sysplexSynchronizer
            .invoke(REMOVE_EVENT_PROTOTYPE_METHOD, factory, datagramFactory, eventId, removeDerived);
    }

    private void doRemoveEventPrototype(RuntimeDatagramPrototypeFactory factory, IAbstractDatagramFactory datagramFactory,
                                               String eventId, boolean removeDerived)
        throws DatagramFactoryException
    {
        // Whether the prototype is global is read before the removal, because after
        // doRemovePrototypeCore it can no longer be checked.
        boolean isGlobal = factory.isPrototypeGlobal(eventId);

        factory.doRemovePrototypeCore(datagramFactory, eventId, removeDerived, true);

        if (isGlobal) {
            // The listener on each node receives eventId with the same removeDerived flag, so
            // derived prototypes are removed the same way everywhere.
            broadcastWithAckToNodes(130,  new Pair<>(eventId, removeDerived));
        }

        onCoherenceUpdate(CoherenceAgentAdvisoryType.EVENT_PROTOTYPE_REMOVED, eventId);
    }

    private class RemoveEventPrototypeEventListener extends
                                                    InternalEventListenerWithAck<Pair<String, Boolean>, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, Pair<String, Boolean> data,
                            ExchangeConnection connection) throws Exception
        {
            // The final false passed by removeEventPrototype below separates this replicated
            // removal from the local one, which passes true to doRemovePrototypeCore.
            removeEventPrototype(data.first, data.second);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.EVENT_PROTOTYPE_REMOVED, data.first);
        }
    }

    // ---------- Export Event Prototype  ----------

    private class ExportEventPrototypeRequestListener
        extends InternalRequestListener<EventPrototypeData, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, EventPrototypeData data, ExchangeConnection connection)
            throws Exception
        {
            FabricEventSourceFactoryImpl.resolveAnnotations(data.event);
            // An export request makes this node the master of the prototype, so isMaster is true.
            addEventPrototype(data.prototype, data.event, true);
            return EmptyEvent.defaultInstance;
        }
    }

    // ---------- Create Factory Connection Component  ----------

    private class CreateFactoryConnectionComponentRequestListener
        extends InternalRequestListener<DynamicComponentsManager.ComponentData, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress,
                                       DynamicComponentsManager.ComponentData componentData,
                                       ExchangeConnection connection) throws Exception
        {
            try {
                AbstractFabricComponent component =
                    context.getDynamicComponentsManager()
                        .createComponent(componentData);
                // Only the name of the new component is sent back to the requester. Any failure is
                // wrapped in an ExchangeException.
                return createInternalEvent(component.getName());
            } catch (Exception e) {
                throw new ExchangeException(e);
            }
        }
    }

    // ---------- Factory Connection Component Accessor Created Request  ----------

    private class FactoryConnectionComponentAccessorCreatedRequestListener
        extends InternalRequestListener<DynamicComponentsManager.AccessorData, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress,
                                       DynamicComponentsManager.AccessorData accessorData,
                                       ExchangeConnection connection) throws Exception
        {
            context.getDynamicComponentsManager()
                .onAccessorCreated(accessorData);

            return EmptyEvent.defaultInstance;
        }
    }

    // ---------- Import Event Prototype ----------

    private class ImportEventPrototypeRequestListener
        extends InternalRequestListener<ImportEventPrototypeData,
                                                        ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress,
                                       ImportEventPrototypeData importEventPrototypeData,
                                       ExchangeConnection connection) throws Exception
        {
            Object object = invokeImportEventPrototypeRequest(importEventPrototypeData);
            return createInternalEvent(object);
        }
    }

    protected Object invokeImportEventPrototypeRequest(ImportEventPrototypeData importEventPrototypeData)
        throws Exception
    {
        // Note that pair is used without a null check, so an unknown eventId must not reach this
        // line.
        Pair<Prototype, ImmutableEventDatagram> pair = context.getRuntimeDatagramPrototypeFactory()
                        .getPrototype(importEventPrototypeData.eventId);

        // check if archive timestamps are set and the prototype event carries a payload
        if (importEventPrototypeData.archiveTimestamps != null && pair.second instanceof PayloadEvent) {
            // if so, check if the prototype is valid, if not - throw an exception
            if (!pair.first.isValid()) {
                throw new ExchangeException("Event prototype not valid. Cause: " + pair.first.getError());
            }
            // otherwise proceed
            // resolve the class, for which we've got a prototype
            String className = context.getSemanticTypeCache()
                                            .resolveSemanticClass(((PayloadEvent) pair.second).getPayloadClass());
            // if there is no such class in cache - throw an exception
            if (className == null) {
                // Error code 6024 is raised when the payload class does not resolve to a cached
                // semantic type.
                throw new ExchangeException(6024,
                                            "Semantic type not found for event [" + importEventPrototypeData.eventId + "].");
            }
            // otherwise proceed
            // call import for semantic class
            return invokeImportSemanticTypeRequest(className, importEventPrototypeData.archiveTimestamps);
        } else {
            // With no archive timestamps, or a datagram that is not a PayloadEvent, the prototype
            // pair itself is returned, even if it is invalid.
            return new EventPrototypeData(pair);
        }
    }

    private void addEventPrototype(Prototype prototype, ImmutableEventDatagram eventDatagram, boolean isMaster)
        throws DatagramFactoryException
    {
        context.getRuntimeDatagramPrototypeFactory()
            .doAddEventPrototype(prototype, eventDatagram, isMaster);
    }

    private void removeEventPrototype(String eventTypeName, boolean removeDerived) throws Exception {
        context.getRuntimeDatagramPrototypeFactory()
            .doRemovePrototype(eventTypeName, removeDerived, false);
    }

    /**
     * Returns a new map with the entries of source whose keys are in subsetKeys. Keys that are not
     * in source are ignored, and an empty subsetKeys gives an empty map.
     */
    private static <T> Map<String, T> getSubMap(Map<String, T> source, Set<String> subsetKeys) {
        Map<String, T> subsetMap = new HashMap<>();

        source.entrySet()
            .stream()
            .filter(entry -> subsetKeys.contains(entry.getKey()))
            .forEach(entry -> subsetMap.put(entry.getKey(), entry.getValue()));

        return subsetMap;
    }

    private ReplicationRules.ExclusionList getExclusionList() {
        // Starts from this node's own exclusion list and merges in each peer's answer. A null
        // broadcast result, or replies that are not ExclusionList objects, leave only the local
        // list.
        ReplicationRules.ExclusionList result = doGetExclusionList();
        Map<FabricAddress, Object> map = broadcastWithAckToNodes(157, null);
        if (map != null) {
            for (Object object : map.values()) {
                if (object instanceof ReplicationRules.ExclusionList) {
                    result.merge((ReplicationRules.ExclusionList) object);
                }
            }
        }
        return result;
    }

    private class GetExclusionListEventListener extends InternalEventListenerWithAck<Void, ExchangeConnection> {
        @Override
        Object onEventWithAck(FabricAddress sourceAddress, Void data, ExchangeConnection connection) throws Exception {
            return doGetExclusionList();
        }
    }

    private ReplicationRules.ExclusionList doGetExclusionList() {
        ReplicationRules.ExclusionList result = new ReplicationRules.ExclusionList();
        // Only packages that are generic and not global are excluded from replication.
        context.manifestManager.getPackages().stream()
            .filter(pkg -> pkg.isGeneric() && !pkg.isGlobal())
            .map(PackageDescriptor::getFullName)
            .forEach(result::addPackage);
        return result;
    }

    // ---------- Add Replication Entity ----------

    void addReplicationSource(ReplicationSourceReferenceImpl source) {
        addReplicationEntity(source);
    }

    void addReplicationTarget(ReplicationTargetReferenceImpl target) {
        addReplicationEntity(target);
    }

    private void addReplicationEntity(ReplicationEntityReferenceImpl entity) {
        // Entities that are not OBSERVABLE are coordinated through the Sysplex. OBSERVABLE ones
        // are applied only on this node, with no synchronizer round trip.
        if (entity.eventScope != EventScope.OBSERVABLE) {
            // invokeWithoutException is used so that a failure in replication bookkeeping does not
            // reach the caller.
            sysplexSynchronizer.invokeWithoutException(ADD_REPLICATION_ENTITY_METHOD, entity);
        } else {
            doAddReplicationEntity(entity);
        }
    }

    private void doAddReplicationEntity(ReplicationEntityReferenceImpl entity) {
        node.addReplicationEntity(entity);
        notifyOnUpdate(24, entity, UpdateType.ADD);
    }

    private class AddReplicationEntityEventListener
        extends InternalEventListenerWithAck<ReplicationEntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, ReplicationEntityReferenceImpl entity,
                            ExchangeConnection connection) throws Exception
        {
            // Updates the node that owns the entity's component. If that node is unknown here, the
            // event is skipped without error.
            FabricNode node = getFabricNode(entity.getComponentAddress());
            if (node != null) {
                node.addReplicationEntity(entity);
                // The extra false argument separates this replicated notification from the local
                // one in doAddReplicationEntity.
                notifyOnUpdate(24, entity, UpdateType.ADD, false);
            }
        }
    }

    // ---------- Remove Replication Entity ----------

    void removeReplicationSource(ReplicationSourceReferenceImpl source) {
        removeReplicationEntity(source);
    }

    void removeReplicationTarget(ReplicationTargetReferenceImpl target) {
        removeReplicationEntity(target);
    }

    private void removeReplicationEntity(ReplicationEntityReferenceImpl entity) {
        if (entity.eventScope != EventScope.OBSERVABLE) {
            sysplexSynchronizer.invokeWithoutException(REMOVE_REPLICATION_ENTITY_METHOD, entity);
        } else {
            doRemoveReplicationEntity(entity);
        }
    }

    private void doRemoveReplicationEntity(ReplicationEntityReferenceImpl entity) {
        node.removeReplicationEntity(entity);
        notifyOnUpdate(25, entity, UpdateType.REMOVE);
    }

    private class RemoveReplicationEntityEventListener
        extends InternalEventListenerWithAck<ReplicationEntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, ReplicationEntityReferenceImpl entity,
                            ExchangeConnection connection) throws Exception
        {
            FabricNode node = getFabricNode(entity.getComponentAddress());
            if (node != null) {
                node.removeReplicationEntity(entity);
                // The extra false argument separates this replicated notification from the local
                // one in doRemoveReplicationEntity.
                notifyOnUpdate(25, entity, UpdateType.REMOVE, false);
            }
        }
    }

    // ---------- Change Replication Entity ----------

    void changeReplicationSource(ReplicationSourceReferenceImpl source) {
        changeReplicationEntity(source);
    }

    void changeReplicationTarget(ReplicationTargetReferenceImpl target) {
        changeReplicationEntity(target);
    }

    private void changeReplicationEntity(ReplicationEntityReferenceImpl entity) {
        if (entity.eventScope != EventScope.OBSERVABLE) {
            sysplexSynchronizer.invokeWithoutException(CHANGE_REPLICATION_ENTITY_METHOD, entity);
        } else {
            doChangeReplicationEntity(entity);
        }
    }

    private void doChangeReplicationEntity(ReplicationEntityReferenceImpl entity) {
        node.changeReplicationEntity(entity);
        notifyOnUpdate(26, entity, UpdateType.CHANGE);
    }

    private class ChangeReplicationEntityEventListener
            extends InternalEventListenerWithAck<ReplicationEntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, ReplicationEntityReferenceImpl entity,
                            ExchangeConnection connection) throws Exception
        {
            FabricNode node = getFabricNode(entity.getComponentAddress());
            if (node != null) {
                node.changeReplicationEntity(entity);
                // The extra false argument separates this replicated notification from the local
                // one in doChangeReplicationEntity.
                notifyOnUpdate(26, entity, UpdateType.CHANGE, false);
            }
        }
    }

    /**
     * Blocked thread state.
     */
    private static class BlockedThreadInfo {
        ThreadInfo info;
        long blockedTime;
        boolean isReported;

        BlockedThreadInfo(ThreadInfo info, long blockedTime, boolean isReported) {
            this.info = info;
            this.blockedTime = blockedTime;
            this.isReported = isReported;
        }
    }

    /**
     * Deadlock.
     */
    // since deadlock cycle is detected twice independently (i.e. from the point
    // of view of both threads that are involved in that deadlock), we have to
    // join
    // copies (representing one and the same deadlock), otherwise one and the
    // same deadlock errors will be created
    private static class ThreadDeadlock {
        long first;
        long second;

        ThreadDeadlock(long first, long second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            // Pairs match in either order, so a cycle reported once from each thread's side
            // collapses to a single entry in a hash-based set or map.
            return this == o ||
                        (o instanceof ThreadDeadlock
                             && ((this.first == ((ThreadDeadlock) o).first && this.second == ((ThreadDeadlock) o).second)
                                 || (this.first == ((ThreadDeadlock) o).second && this.second == ((ThreadDeadlock) o).first)));
        }

        @Override
        public int hashCode() {
            // The hash uses the sum of both ids, so (3, 7) and (7, 3) both hash Long.hashCode(10)
            // and agree with equals, which treats either order as the same pair.
            return Long.hashCode(this.first + this.second);
        }
    }

    private class ThreadMonitor extends MonitorWorker {
        private Map<Long, BlockedThreadInfo> blockedThreads = new HashMap<>();
        private Set<ThreadDeadlock> reportedDeadlocks = new HashSet<>();
        private List<DataspaceSessionInfo> reportedSessions = null;

        ThreadMonitor(long timeout) throws FabricException {
            super("EXCH:ThreadMonitor", "Monitors a state of threads and Dataspace sessions in the current node.", timeout);
        }

        @Override
        protected void doExecute() throws FabricException {
            processDeadlocks();

            // A threshold of zero or less disables blocked-thread detection; deadlock and session
            // checks still run.
            if (blockedThreadAdvisoryThreshold > 0) {
                processBlockedThreads();
            }

            processBlockedDataspaceSessions();

            // Holding the token too long is only a warning here; callers passing true log it as an
            // error.
            sysplexSynchronizer.checkTokenDelay(false);
            sysplexSynchronizer.checkTokenThreads();
        }

        private void processDeadlocks() {
            Map<Long, Boolean> deadlockedThreads = getDeadlockedThreads();

            if (!deadlockedThreads.isEmpty()) {
                Set<ThreadDeadlock> newReportedDeadlocks = new HashSet<>();

                // Only entries still marked false are visited. Once a pair is reported, its second
                // thread is set to true so the same cycle is not reported again from the other
                // side in this pass.
                deadlockedThreads.entrySet().stream().filter(entry -> !entry.getValue()).forEach(entry -> {
                    ThreadInfo firstThreadInfo = FabricThreadManager.getInstance().getThreadBean().getThreadInfo(entry.getKey());
                    // A thread counts only if its lock owner is also in the deadlocked set. This
                    // ignores threads that merely wait on a deadlocked thread without being part
                    // of the cycle.
                    if (firstThreadInfo != null && deadlockedThreads.containsKey(firstThreadInfo.getLockOwnerId())) {
                        ThreadInfo secondThreadInfo = FabricThreadManager.getInstance().getThreadBean().getThreadInfo(firstThreadInfo.getLockOwnerId());
                        if (secondThreadInfo != null) {
                            ThreadDeadlock deadlock = new ThreadDeadlock(firstThreadInfo.getThreadId(), secondThreadInfo.getThreadId());
                            if (!reportedDeadlocks.contains(deadlock)) {
                                RuntimeExchange.this.logError("Thread deadlock found (first thread <" + deadlock.first + "," + firstThreadInfo.getThreadName()
                                        + ">, second thread <" + deadlock.second + "," + secondThreadInfo.getThreadName() + ">).");
                                raiseAdvisory(ThreadDeadlockAdvisory.class, firstThreadInfo, secondThreadInfo);
                                deadlockedThreads.put(deadlock.second, true);
                            }
                            // Pairs already reported are carried over too, so a deadlock that
                            // persists stays suppressed on later runs and is not raised again
                            // every cycle.
                            newReportedDeadlocks.add(deadlock);
                        }
                    }
                });

                // The set is replaced, not merged. A deadlock that has disappeared and later comes
                // back is then reported again.
                reportedDeadlocks = newReportedDeadlocks;
            }
            else {
                reportedDeadlocks.clear();
            }
        }

        private Map<Long, Boolean> getDeadlockedThreads() {
            Map<Long, Boolean> result = new HashMap<>();
            long[] deadlockedThreadIds = FabricThreadManager.getInstance().getThreadBean().findDeadlockedThreads();
            if (deadlockedThreadIds != null) {
                for (long threadId: deadlockedThreadIds) {
                    result.put(threadId, false);
                }
            }
            return result;
        }

        private void processBlockedThreads() {
            Map<Long, BlockedThreadInfo> newBlockedThreads = new HashMap<>();
            List<ThreadInfo> threadsInfo = FabricThreadManager.getInstance().getThreadsInfo();
            for (ThreadInfo info: threadsInfo) {
                // WAITING threads are included, but only those with a known lock owner (-1 means
                // there is none), since the owner must be named in the advisory.
                if ((info.getThreadState() == Thread.State.BLOCKED || info.getThreadState() == Thread.State.WAITING) && (info.getLockOwnerId() != -1)) {
                    ThreadInfo blockedByInfo = FabricThreadManager.getInstance().getThreadBean().getThreadInfo(info.getLockOwnerId());
                    if (blockedByInfo != null) {
                        long blockedTime = 0;
                        BlockedThreadInfo previousInfo = blockedThreads.get(info.getThreadId());
                        // Blocked time only accumulates while the same lock owner is seen on
                        // consecutive runs. A new owner, or a thread that was already reported,
                        // starts again from zero.
                        if ((previousInfo != null) && (previousInfo.info.getLockOwnerId() == info.getLockOwnerId()) && !previousInfo.isReported) {
                            // Each run adds one monitor timeout, so the time is an estimate in
                            // steps of the monitor period. For example, with a 60000 ms period and
                            // a 900 s threshold, the advisory fires on the 15th consecutive
                            // sighting.
                            blockedTime = previousInfo.blockedTime + getTimeout();
                            // The threshold is stored in seconds and blockedTime in milliseconds,
                            // hence the factor of 1000.
                            if (blockedTime >= blockedThreadAdvisoryThreshold * 1000) {
                                RuntimeExchange.this.logError("Blocked thread found (thread <" + info.getThreadId() + "," + info.getThreadName()
                                        + ">, blocked by thread <" + blockedByInfo.getThreadId() + "," + blockedByInfo.getThreadName() + ">).");
                                raiseAdvisory(BlockedThreadAdvisory.class, info, blockedByInfo);
                                previousInfo.isReported = true;
                            }
                        }
                        // The reported flag is carried forward so a thread stuck on the same owner
                        // is advised only once. Threads that are no longer blocked drop out,
                        // because the map is rebuilt on every run.
                        newBlockedThreads.put(info.getThreadId(), new BlockedThreadInfo(info, blockedTime, (previousInfo != null) && previousInfo.isReported));
                    }
                }
            }
            blockedThreads = newBlockedThreads;
        }

        private void raiseAdvisory(Class<? extends AdvisoryEvent> advisoryClass, ThreadInfo info1, ThreadInfo info2) {
            FabricThread thread1 = FabricThreadManager.getInstance().lookupThread(info1.getThreadId());
            FabricThread thread2 = FabricThreadManager.getInstance().lookupThread(info2.getThreadId());
            try {
                // Every advisory class passed here must have this exact six-argument constructor,
                // in the order (id, name, stack) for each thread. Any reflective failure is
                // logged, not thrown.
                Constructor<? extends AdvisoryEvent> constructor = advisoryClass.getConstructor(long.class, String.class, StackTraceElement[].class, long.class, String.class, StackTraceElement[].class);
                // A live FabricThread stack is preferred. Otherwise the ThreadInfo stack is used,
                // and an empty one is passed as null.
                AdvisoryEvent advisory = constructor.newInstance(info1.getThreadId(), info1.getThreadName(), (thread1 != null) ? thread1.getStackTrace() : ((info1.getStackTrace().length != 0) ? info1.getStackTrace() : null),
                        info2.getThreadId(), info2.getThreadName(), (thread2 != null) ? thread2.getStackTrace() : ((info2.getStackTrace().length != 0) ? info2.getStackTrace() : null));
                raiseSystemAdvisory(advisory);
            }
            catch (Exception exception) {
                RuntimeExchange.this.logException(exception, true);
                RuntimeExchange.this.logError("Creating " + advisoryClass.getSimpleName() + " instance failed.");
            }
        }

        private void processBlockedDataspaceSessions() {
            List<DataspaceSessionInfo> sessions = null;
            try {
                // A RuntimeException from the dataspace manager is swallowed and treated like "no
                // blocked sessions", which resets the reported list.
                sessions = context.getDataspaceManager().getBlockedSessions();
            } catch (RuntimeException e) {
            }
            if (sessions != null) {
                // An advisory is raised only when the blocked-session list changes, so an
                // unchanged blockage is reported once.
                if ((reportedSessions == null) || !Utils.equals(sessions, reportedSessions)) {
                    raiseAdvisory(sessions);
                }
            } else {
                reportedSessions = null;
            }
        }

        private void raiseAdvisory(List<DataspaceSessionInfo> sessions) {
            RuntimeExchange.this.logError("Blocked Dataspace sessions found (" + sessions.stream().map(DataspaceSessionInfo::toString).collect(Collectors.toList()) + ").");
            raiseSystemAdvisory(new BlockedDataspaceSessionAdvisory(sessions));
            reportedSessions = sessions;
        }
    }


    // Collects nodes that did not acknowledge the survey or reported a bad token state
    private Map<FabricAddress, Object> survey() {
        Map<FabricAddress, Object> result = new HashMap<>();
        // Nodes that do not answer within fastReplyTimeout are expected to show up as MissingAck.
        // A false reply means SurveyEventListener found this node's token threads not ready.
        Map<FabricAddress, Object> acks = broadcastWithAckToNodes(134, null, fastReplyTimeout);
        if (acks != null) {
            acks.entrySet().stream()
                    .filter(entry -> ((entry.getValue() instanceof MissingAck) || ((entry.getValue() instanceof Boolean) && !(Boolean) entry.getValue())))
                    .forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        }

        return result;
    }

    private class SurveyEventListener extends InternalEventListenerWithAck<Void, ExchangeConnection> {

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, Void data, ExchangeConnection connection) throws Exception {
            // The reply is true only when both token threads are started and no token is in flight
            // from the sender.
            return sysplexSynchronizer.checkState();
        }
    }

    /**
     * Synchronizes Sysplex nodes by passing the synchronization token.
     */
    class SysplexSynchronizer {
        /** Mutex for passing synchronization token */
        private final Object tokenMutex = new Object();
        /** Synchronization token ID */
        private long tokenId = 0L;
        /** Contents of the synchronization token */
        private byte[] tokenPacket;
        /** Time of the last receiving token */
        private long tokenReceiptTime = -1L;
        /** Time of the last sending token */
        private long tokenSendingTime = -1L;
        /** Nodes of the token ring */
        private TreeSet<FabricAddress> tokenRing = new TreeSet<>();
        /** Address of the next node in synchronization token loop */
        private FabricAddress tokenDestination;
        /** Available paths to token ring destinations */
        private List<RoutingTable.Path> tokenRingPaths;
        /** Flag that indicates whether current node is root node */
        private volatile boolean isRoot = false;
        /** Flag that indicates whether token passing is active */
        private volatile boolean isTokenActive = false;
        /** Flag that indicates whether current node has synchronization token */
        private volatile boolean hasToken = false;
        /** Background task for sending synchronization token to another node */
        private TokenSender tokenSender;
        /** Background task for processing synchronization token received by current node */
        private TokenProcessor tokenProcessor;
        /** Token monitor */
        private TokenMonitor tokenMonitor;
        private volatile boolean joinInProgress = false;
        private final Object joinMutex = new Object();
        private NodeExchangeConnection joiningConnection;
        private FabricNode joiningNode;
        private List<FabricNode> joiningNodes;
        private JoinMonitor joinMonitor;
        private File joinJarDir;
        /** Flag that indicates whether any background node detaching is in progress */
        private volatile boolean forcedDisconnectInProgress = false;
        private final Object forcedDisconnectMutex = new Object();
        private ForcedDisconnectProcessor forcedDisconnectProcessor;
        private Set<Long> completedForcedDisconnectProcessors = Collections.synchronizedSet(new HashSet<>());
        private volatile boolean needForcedCheckToken = false;

        private static final long MAX_TOKEN_SEND_ATTEMPTS = 3;
        private static final String TIMEOUT_EXPIRED_MESSAGE = " Cause: Timeout expired.";

        private void setTokenActive(boolean isTokenActive) {
            this.isTokenActive = isTokenActive;
        }

        private synchronized void setTokenId(long tokenId) {
            this.tokenId = tokenId;
            setTokenPacket();
        }

        long getTokenId() {
            // A tokenId of 0 means none has been assigned; callers still get 1, the first id used
            // by startTokenPassing.
            return tokenId != 0 ? tokenId : 1;
        }

        private byte[] setTokenPacket() {
            // The packet is the 8-byte big-endian form of tokenId and must be rebuilt whenever the
            // id changes; setTokenId does this.
            tokenPacket = ByteBuffer.allocate(8).putLong(tokenId).array();
            return tokenPacket;
        }

        private boolean hasToken(long tokenId) {
            // True only when this node holds the token and the ids match, so a stale or foreign
            // token id is not mistaken for the current one.
            return !hasToken || (this.tokenId != tokenId) ? false : true;
        }

        private synchronized boolean hasToken() {
            return !isTokenActive || !hasToken ? false : true;
        }

        private boolean isTokenAbsent() {
            // Absent means passing is active but this node does not hold the token. While passing
            // is inactive, callers never block waiting.
            return !isTokenActive || hasToken ? false : true;
        }

        private boolean isTokenAbsent(long timeout) {
            // Absent for at least timeout ms since the last send. This is used to detect a token
            // lost in the ring.
            return !isTokenAbsent() || (System.currentTimeMillis() - tokenSendingTime < timeout) ? false : true;
        }

        private long getTokenHoldingTime() {
            // Returns -1 when the token is not held or no receipt time has been recorded, so
            // checkTokenDelay never fires in that state.
            return !hasToken || (tokenReceiptTime <= 0) ? -1 : System.currentTimeMillis() - tokenReceiptTime;
        }

        private long getTokenAbsenceTime() {
            return hasToken || (tokenSendingTime <= 0) ? -1 : System.currentTimeMillis() - tokenSendingTime;
        }

        void checkTokenDelay(boolean error) {
            long tokenHoldingTime = getTokenHoldingTime();
            if (tokenHoldingTime > longReplyTimeout) {
                String message = "Node holds synchronization token too long (" + tokenHoldingTime + " msec).";
                if (error) {
                    logError(message);
                }
                else {
                    logWarning(message);
                }
            }
        }

        synchronized void checkTokenThreads() {
            // A dead monitor is simply recreated, but a dead processor or sender forces the node
            // out of the sysplex, because the token can no longer circulate through it.
            if ((tokenMonitor != null) && !tokenMonitor.getThread().isRunning()) {
                logError("Token Monitor thread is dead. Recreating...");
                tokenMonitor = null;
                createTokenMonitor();
            }

            if ((tokenProcessor != null) && !tokenProcessor.getThread().isRunning()) {
                detachFromSysplexForced("Token Processor thread is dead.");
            }

            if ((tokenSender != null) && !tokenSender.getThread().isRunning()) {
                detachFromSysplexForced("Token Sender thread is dead.");
            }
        }

        synchronized void addNode(FabricNode fabricNode) {
            tokenRing.add(fabricNode.getFabricAddress());
            onNodeAdd();
        }

        private void onNodeAdd() {
            updateTokenDestination();
            // Joining can make this node lowest or no longer lowest in the ring, so the root role
            // is re-evaluated before the token threads are ensured.
            if (shouldBecomeRoot()) {
                takeOverRootRole(true);
            }
            else {
                if (shouldReleaseRoot()) {
                    handOverRootRole();
                }
            }
            createTokenProcessor();
            createTokenSender();
            createTokenMonitor();
        }

        synchronized void removeNode(FabricNode fabricNode) {
            tokenRing.remove(fabricNode.getFabricAddress());
            onNodeRemove();
        }

        private void onNodeRemove() {
            // An empty ring has no first element, and updateTokenDestination would throw, so
            // nothing is recomputed.
            if (!tokenRing.isEmpty()) {
                updateTokenDestination();
                // Removing a node never takes root away from this node, it can only hand root to
                // it. The new root then forces an early token check, in case the token was lost
                // with the removed node.
                if (shouldBecomeRoot()) {
                    takeOverRootRole(false);
                }
            }
        }

        void recreateTokenRing() {
            tokenRing.clear();
            tokenRing.addAll(getNodeAddresses());
            updateTokenDestination();
        }

        void setTokenRingPaths(List<RoutingTable.Path> paths) {
            tokenRingPaths = paths;
            changeTokenMonitorInterval();
        }

        synchronized void reset() {
           tokenRing.clear();
           doReset();
        }

        synchronized Set<FabricAddress> getTokenRing() {
            // Returns a copy so callers can iterate without holding this object's lock.
            return new TreeSet<>(tokenRing);
        }

        private void doReset() {
            if (tokenProcessor != null) {
                // The token is deactivated before the threads are torn down, so waiters stop
                // treating it as merely absent.
                isTokenActive = false;
                destroyTokenMonitor();
                destroyTokenProcessor();
                destroyTokenSender();
                tokenDestination = null;
                if (isRoot) {
                    handOverRootRole();
                }
                // Token state is cleared only after the role hand-over, so the ring restarts from
                // id 0, reported as 1.
                tokenId = 0;
                tokenPacket = null;
                tokenReceiptTime = -1;
                tokenSendingTime = -1;
                hasToken = false;
                groupManager.notifyOnToken();
                // Wake up threads waiting for the synchronization token from a separate thread
                FabricThreadManager.getInstance().createThread("EXCH:SysplexSynchronizer.Reset", "Completes the SysplexSynchronizer reset.", () -> notifyOnToken(true)).start();
            }
        }

        private void updateTokenDestination() {
            // The token goes to the next higher address and wraps to the lowest, which forms a
            // ring ordered by FabricAddress.
            tokenDestination = tokenRing.higher(node.getFabricAddress());
            if (tokenDestination == null) {
                // Precondition: tokenRing is not empty, otherwise first() throws.
                tokenDestination = tokenRing.first();
            }
        }

        private boolean shouldBecomeRoot() {
            // Root is the node with the lowest address in the ring.
            return !isRoot && (tokenRing.lower(node.getFabricAddress()) == null);
        }

        private void takeOverRootRole(boolean onAddNode) {
            isRoot = true;
            destroyTokenMonitor();
            createTokenMonitor();

            if (onAddNode) {
                // After a join, the fresh monitor is given a moment to start before it is
                // suspended, so the new root does not run a token check at once.
                Utils.sleep(10);
                suspendTokenMonitor();
            }
            else {
                needForcedCheckToken = true;
            }

            logInfo("FAIR: Node " + getNodePrintName() + " assumed the role of a root.");
        }

        private void forcedCheckToken() {
            if (isRoot && needForcedCheckToken) {
                needForcedCheckToken = false;
                FabricThreadManager.getInstance().createThread("EXCH:Token.ForcedCheck", "Checks the synchronization token urgently.", () -> {
                    Utils.sleep(fastReplyTimeout);
                    sysplexSynchronizer.forceTokenMonitor(false);
                }).start();
            }
        }

        private boolean shouldReleaseRoot() {
            return isRoot && (tokenRing.lower(node.getFabricAddress()) != null);
        }

        private void handOverRootRole() {
            isRoot = false;
            destroyTokenMonitor();
            logInfo("FAIR: Node " + getNodePrintName() + " is not a root anymore.");
        }

        synchronized FabricAddress getRootNode() {
            // Yields this node when it is lowest; otherwise the ring's first entry, which is then
            // lower than this node.
            return (tokenRing.lower(getNodeAddress()) == null) ? getNodeAddress() : tokenRing.first();
        }

        Object invoke(Method method, Object... parameters) throws Exception {
            try {
                // Under tokenMutex the caller waits for the token, then for any join and forced
                // disconnect to finish, so synchronized methods run one at a time across the ring.
                synchronized (tokenMutex) {
                    waitForToken();
                    waitForJoin();
                    waitForForcedDisconnect();
                    logDebug("Invoking synchronized method '" + method.getName() + "'...");
                    return method.invoke(RuntimeExchange.this, parameters);
                }
            } catch (InvocationTargetException exception) {
                // Checked exceptions from the target are rethrown unwrapped. An OutOfMemoryError
                // is passed to the handler before being wrapped.
                if (exception.getTargetException() instanceof Exception) {
                    throw (Exception) exception.getTargetException();
                }
                else if (exception.getTargetException() instanceof OutOfMemoryError) {
                    handle((OutOfMemoryError) exception.getTargetException());
                }
                throw new ExchangeException("Unexpected exception.", exception.getTargetException());
            }
            catch (InterruptedException exception) {
                throw new ExchangeException("Waiting for synchronization token interrupted.", exception);
            } catch (Throwable exception) {
                throw new ExchangeException("Unexpected exception.", exception);
            }
        }

        Object invokeWithoutException(Method method, Object... parameters) {
            try {
                return invoke(method, parameters);
            } catch (Throwable exception) {
                logException(exception, true);
                return null;
            }
        }

        private void waitForToken() throws InterruptedException {
            while (isTokenAbsent()) {
                tokenMutex.wait();
            }
        }

        Object invokeWithTimeout(long timeout, Method method, Object... parameters) throws TimeoutException {
            // A timeout of zero or less means waiting without a limit, with failures logged rather
            // than thrown.
            if (timeout <= 0) {
                return invokeWithoutException(method, parameters);
            }
            try {
                synchronized (tokenMutex) {
                    waitForToken(timeout);
                    waitForJoin();
                    waitForForcedDisconnect();
                    logDebug("Invoking synchronized method '" + method.getName() + "'...");
                    return method.invoke(RuntimeExchange.this, parameters);
                }
            } catch (InvocationTargetException exception) {
                if (exception.getTargetException() instanceof Exception) {
                    logException(exception.getTargetException(), true);
                }
                else {
                    logException(exception.getTargetException(), true, "Unexpected exception.");
                }
                return null;
            }
            catch (InterruptedException exception) {
                // An interrupt is reported to the caller as a timeout.
                throw new TimeoutException("Waiting for synchronization token interrupted.");
            }
            catch (TimeoutException exception) {
                throw exception;
            }
            catch (Throwable exception) {
                logException(exception, true, "Unexpected exception.");
                return null;
            }
        }

        private void waitForToken(long timeout) throws InterruptedException, TimeoutException {
            long endTime = System.currentTimeMillis() + timeout;
            while (isTokenAbsent() && (System.currentTimeMillis() < endTime)) {
                // Spurious wakeups are covered by the loop. Each wait may last the full timeout,
                // but the end-time check stops the loop once the deadline has passed.
                tokenMutex.wait(timeout);
            }
            if (isTokenAbsent()) {
                throw new TimeoutException("Waiting time for synchronization token expired.");
            }
        }

        synchronized boolean checkState() {
            return (tokenSender != null) && tokenSender.isStarted() && !tokenSender.isSent && (tokenProcessor != null) && tokenProcessor.isStarted();
        }

        void startTokenPassing() {
            synchronized(this) {
                // Passing starts only once: when the token is active but not held, or the ring is
                // empty, nothing happens. The id is set under this lock, while activation runs
                // outside it.
                if (isTokenAbsent() && !tokenRing.isEmpty()) {
                    setTokenId(1);
                }
                else {
                    return;
                }
            }
            activateToken();
        }

        void restartTokenPassing() {
            synchronized (this) {
                // Only the root restarts the token, only while it is absent locally, and only when
                // there is a ring to pass it to; the check and the clearing of isTokenActive are
                // done under the synchronizer lock so two concurrent restarts cannot both proceed.
                if (!isRoot || !isTokenAbsent() || tokenRing.isEmpty()) {
                    return;
                }
                isTokenActive = false;
            }
            // Stopping Scavenger
            boolean startScavenger = scavenger.isRunning();
            if (startScavenger) {
                scavenger.stop();
            }

            // Resending synchronization token
            logInfo("Synchronization token is lost. Node " + getNodePrintName() + " is restarting token...");
            // Bad nodes are detached before the token ID is bumped and broadcast, so the restart
            // data can tell the other nodes whether Scavenger has to be started; badNodeAddress
            // was set by the last checkToken run that found a node holding the token longer than
            // longReplyTimeout.
            boolean nodesDetached = detachBadNodes(tokenMonitor.badNodeAddress);
            if (tokenProcessor != null) {
                // The ID is incremented before the broadcast so every node adopts the new ID
                // through onTokenRestart; a stale token still in flight then carries the old ID
                // and is rejected by hasToken(ByteBuffer).
                setTokenId(tokenId + 1L);
                broadcastWithAckToNodes(135, new TokenRestartData(tokenId, nodesDetached));
                if (activateToken()) {
                    logInfo("Synchronization token restarted by node " + getNodePrintName() + ".");
                    onExchangeUpdate(FabricExchangeState.TOKEN_RESTARTED, "Synchronization token restarted.", null,
                            false);
                } else {
                    logError("Restarting synchronization token failed in node " + getNodePrintName() + ".");
                    onExchangeUpdate(FabricExchangeState.TOKEN_RESTART_FAILED, "Restarting synchronization token failed.",
                            "Critical error. Probably the node should be restarted.", true);
                }
            }
            // Scavenger is started even if it was not running before when nodes were detached,
            // matching the startScavenger flag carried in TokenRestartData.
            if (startScavenger || nodesDetached) {
                scavenger.start();
            }
        }


        synchronized void onTokenRestart(Long tokenId) {
            hasToken = false;
            setTokenId(tokenId);
        }


        private boolean activateToken() {
            isTokenActive = true;
            hasToken = true;
            return passToken();
        }


        synchronized void resetToken(long tokenId) {
            setTokenId(tokenId);
            isTokenActive = true;
            hasToken = false;
        }


        private void handOverToken() {
            if (hasToken) {
                hasToken = false;
                raiseTokenRequest(tokenDestination);
            }
        }


        private void raiseTokenRequest(FabricAddress nodeAddress) {
            try {
                getConnection(nodeAddress).raiseTokenRequest(nodeAddress, packToken());
            } catch (Exception exception) {
                logException(exception, true, "Handing over synchronization token (ID=" + tokenId + ") failed.");
            }
        }


        private boolean passToken() {
            boolean result = true;
            // hasToken is checked once without the mutex and again inside it, because a restart or
            // reset can clear the flag during the tokenDelay sleep or while waiting for a join or
            // forced disconnect to finish.
            if (hasToken()) {
                // Sending the token to the next node
                Utils.sleep(tokenDelay);
                synchronized (tokenMutex) {
                    waitForJoin();
                    waitForForcedDisconnect();
                    if (hasToken) {
                        // The flag is cleared before sending, so a node never reports holding the
                        // token while it is in transit; if sending fails the token stays absent
                        // here until the monitor recovers it.
                        hasToken = false;
                        result = raiseTokenEvent();
                    }
                }
                // The monitor is resumed whether or not the send succeeded, so a token lost in
                // transit is eventually detected.
                resumeTokenMonitor();
            }
            return result;
        }


        /**
         * Up to three attempts are made, but only while each attempt simply timed out; any
         * exception from the sender or an interrupt of the waiting thread ends the loop at once.
         */
        private boolean raiseTokenEvent() {
            checkTokenSender();
            Throwable exception = null;
            int iAttempt = 0;
            do {
                exception = doRaiseTokenEvent();
                iAttempt++;
                // A pure timeout is reported on every attempt, but only the first report is raised
                // as critical, so a repeating timeout does not flood alerts.
                if (!tokenSender.isSent && tokenSender.exception == null && exception == null) {
                    logError(getPassingTokenErrorMessage(iAttempt) + " Cause: Timeout expired.");
                    onExchangeUpdate(FabricExchangeState.TOKEN_PASSING_TIMEOUT,
                            "Timeout expired for passing synchronization token (attempt #" + iAttempt + ").",
                            "Node " + getNodePrintName() + " could not pass the token during " + fastReplyTimeout +
                                    " milliseconds." + (iAttempt < 3? "\nNode will repeat the token passing.": ""),
                            iAttempt == 1);
                }
            } while (!tokenSender.isSent && exception == null && tokenSender.exception == null && iAttempt < 3);
            // isSent can still turn true after the loop if the sender finished late; only a send
            // not confirmed by then is treated as a failure.
            if (!tokenSender.isSent) {
                processTokenPassingError(exception, iAttempt);
                return false;
            }
            return true;
        }


        int counter = 0;
        private Throwable doRaiseTokenEvent() {
            tokenSender.execute();
            try {
                // After more than 100 sends, the node named "TestNode1" sleeps 5 ms before every
                // wait; the counter is never reset.
                if (++counter > 100 && node.getName().equals("TestNode1")) Utils.sleep(5);
                tokenSender.waitForCompletion(fastReplyTimeout);
            } catch (InterruptedException interruptedException) {
                // An interrupt is ignored if the token was already sent, because the outcome is
                // known even though the wait was cut short.
                if (!tokenSender.isSent) {
                    return interruptedException;
                }
            }
            return null;
        }


        private void processTokenPassingError(Throwable exception, int iAttempt) {
            String errorMessage = getPassingTokenErrorMessage(iAttempt) + " Cause: Timeout expired.";
            // An exception recorded by the sender thread takes precedence over an interrupt of the
            // waiting thread when building the error message.
            if (tokenSender.exception != null) {
                exception = tokenSender.exception;
            }
            if (exception != null) {
                logException(exception, true, getPassingTokenErrorMessage(iAttempt));
                errorMessage = getPassingTokenErrorMessage(iAttempt) + " Cause: " + exception.getMessage();
            } else {
                logError(errorMessage);
            }
            // The sender is reset so it reports no pending task until execute is called again.
            tokenSender.reset();
            Utils.sleep(100L);
            // No recovery is started while a forced disconnect is already in progress, since that
            // disconnect will change the ring anyway.
            if (!forcedDisconnectInProgress) {
                // Switching node to standalone mode
                if (tokenSender.errorCount >= 10L) {
                    String message = "Passing synchronization token failed " +
                            tokenSender.errorCount + " times in a row.";
                    String detailedMessage = message +  "\nNode will be transferred to standalone mode.";
                    FabricThreadManager.getInstance().createThread("EXCH:ForcedDetach",
                            "Detaches node " + getNodePrintName() + " from Sysplex.", () -> {
                        Utils.sleep(100L);
                        onExchangeUpdate(FabricExchangeState.FORCED_DETACH_FROM_SYSPLEX,
                                "Node is forcibly detached from sysplex.", detailedMessage, true);
                        detachFromSysplexForced(message);
                    }).start();

                }
                else // Restarting synchronization token
                    if (isRoot) {
                        doResync(true);
                    }
                    else
                        try {
                            logInfo("Node " + getNodePrintName() + " is notifying root node " +
                                    getFabricNodePrintName(sysplexSynchronizer.getRootNode()) +
                                    " about loss of synchronization token...");
                            raiseFastInternalRequest(sysplexSynchronizer.getRootNode(),
                                    135, errorMessage);
                        } catch (Exception internalError) {
                            logInternalRequestError(internalError, 135);
                        }
            }
        }


        private String getPassingTokenErrorMessage(int iAttempt) {
            return "Node " + getNodePrintName() + " failed to pass synchronization token " +
                    "(ID=" + tokenId + ") " + getDestination() + " (attempt #" + iAttempt + ").";
        }

        private String getDestination() {
            return "to node " + getFabricNodePrintName(tokenDestination);
        }


        /**
         * Background task for sending the synchronization token to another node.
         */
        private class TokenSender extends com.alvitra.lib.concurrent.worker.Worker implements IWorker {
            /** Flag that indicates whether synchronization token was successfully sent */
            volatile boolean isSent = true;
            /** Error occurred during token sending */
            Throwable exception;
            /** Current passing attempt */
            long iAttempt = 0L;
            /** Error count in a row */
            long errorCount = 0L;
            /** Maximum error count */
            private static final long MAX_ERROR_COUNT = 10L;


            /**
             * Creates new instance of {@link #TokenSender}.
             */
            TokenSender() {
                super("EXCH:Token.Sender", "Passes a synchronization token.");
            }


            /**
             * Starts execution.
             */
            void execute() {
                reset();
                wakeUp();
            }


            /**
             * Resets state of the task.
             */
            void reset() {
                isSent = false;
                exception = null;
            }


            /**
             * Waits for completion.
             * @param timeout   waiting timeout
             * @throws InterruptedException if thread is interrupted
             */
            synchronized void waitForCompletion(long timeout) throws InterruptedException {
                // Waiting uses an absolute end time, so spurious wakeups or notifications without
                // a send only wait out the remaining time, not a full new timeout. A timeout of 0
                // or less returns at once.
                long endTime = System.currentTimeMillis() + timeout;
                for (long remainingTime = timeout; !isSent && remainingTime > 0L;
                     remainingTime = endTime - System.currentTimeMillis()) {
                    wait(remainingTime);
                }
            }


            @Override
            protected void doExecute() throws FabricException, InterruptedException {
                try {
                    // The token packet is rebuilt by the group manager on every attempt, so a
                    // retry carries current group data rather than the packet from the failed
                    // attempt.
                    getConnection(tokenDestination).raiseTokenEvent(tokenDestination, packToken());
                    tokenSendingTime = System.currentTimeMillis();
                    isSent = true;
                    iAttempt = 0L;
                    errorCount = 0L;
                } catch (Throwable exception) {
                    // Errors thrown while the worker is being stopped are rethrown so the worker
                    // ends; while running they are only recorded for the waiting thread.
                    if (!isStarted()) {
                        if (exception instanceof InterruptedException) {
                            throw (InterruptedException) exception;
                        }
                        throw new FabricException(exception);
                    }
                    this.exception = exception;
                    errorCount++;
                }
                // notifyAll runs on success and on failure alike, so waitForCompletion returns
                // early in both cases instead of running out its timeout.
                synchronized (this) {
                    notifyAll();
                }
            }


            @Override
            protected boolean hasTasks() {
                // The worker has work only after execute has reset it and before it either sends
                // the token or records an error, so each execute produces exactly one send
                // attempt.
                return !isSent && exception == null;
            }
        }


        /**
         * Prepares up-to-date synchronization token data (more precisely, contents of synchronization token).<br>
         *
         * @return  synchronization token data
         */
        private byte[] packToken() {
            return groupManager.updateToken(tokenPacket);
        }


        /**
         * Creates new instance of {@link TokenSender} if it does not exist yet.
         */
        private void createTokenSender() {
            if (tokenSender == null) {
                doCreateTokenSender();
            }
        }


        /**
         * Stops token sending.
         */
        private synchronized void destroyTokenSender() {
            if (tokenSender != null) {
                tokenSender.stop(true);
                tokenSender = null;
            }
        }


        /**
         * Checks current instance of {@link TokenSender} and recreates it if it is not started.
         */
        private void checkTokenSender() {
            // A sender that has stopped, for example after an exception while being stopped, is
            // replaced before the next pass. A null sender is not created here; createTokenSender
            // has to have run first.
            if (tokenSender != null && !tokenSender.isStarted()) {
                doCreateTokenSender();
            }
        }


        /**
         * Creates new instance of {@link #TokenSender}.
         */
        private void doCreateTokenSender() {
            tokenSender = new TokenSender();
            tokenSender.start();
        }


        /**
         * Handles synchronization token receiving.
         */
        private void onToken(ByteBuffer tokenBuffer) {
            if (tokenProcessor != null) {
                tokenProcessor.wakeUp(tokenBuffer);
            }
        }


        /**
         * Background task for processing synchronization token received by current node.
         */
        private class TokenProcessor extends com.alvitra.lib.concurrent.worker.Worker implements IWorker {
            /** Contents of the synchronization token */
            private ByteBuffer tokenBuffer;

            /**
             * Creates new instance of {@link #TokenProcessor}.
             */
            TokenProcessor() {
                super("EXCH:Token.Processor", "Processes a synchronization token.");
            }

            @Override
            protected void doExecute() throws FabricException {
                // The buffer is taken and cleared under the worker lock so a token arriving
                // through wakeUp during processing is not lost or processed twice; processing ends
                // there, and the token is passed on outside the lock.
                synchronized (this) {
                    try {
                        if (!hasToken(tokenBuffer)) {
                            return;
                        }
                        tokenReceiptTime = System.currentTimeMillis();
                        // The monitor is paused while this node holds the token and resumed by
                        // passToken after it is sent, so holding time is not mistaken for loss.
                        suspendTokenMonitor();
                        groupManager.onToken(tokenBuffer);
                    } finally {
                        tokenBuffer = null;
                    }
                }
                // Only one waiter on tokenMutex is woken, the one that may be waiting in
                // waitForJoin or waitForForcedDisconnect for the token.
                notifyOnToken(false);
                passToken();
            }


            @Override
            synchronized protected boolean hasTasks() {
                return tokenBuffer != null;
            }


            /**
             * Wakes up token processor.
             * @param tokenBuffer   synchronization token data
             */
            synchronized void wakeUp(ByteBuffer tokenBuffer) {
                this.tokenBuffer = tokenBuffer;
                wakeUp();
            }
        }


        /**
         * Checks the ID of the received token and takes the token if it is the expected one.
         */
        synchronized private boolean hasToken( ByteBuffer tokenBuffer) {
            if (isTokenAbsent()) {
                // The ID is read from the buffer's current position, consuming the first 8 bytes
                // before the group manager reads the rest.
                long tokenId = tokenBuffer.getLong();
                if (this.tokenId != tokenId) {
                    // A local ID of 0 means this node has not yet seen a token, so it adopts
                    // whatever ID arrives; after that, only an exact ID match is accepted.
                    if (this.tokenId != 0L) {
                        logError("Wrong synchronization token (ID=" + tokenId + ") received (expected ID=" +
                                this.tokenId + "). Ignoring...");
                        return false;
                    }
                    setTokenId(tokenId);
                }
                hasToken = true;
                return true;
            }
            // A token arriving while this node already holds one is dropped.
            return false;
        }


        private void notifyOnToken(boolean all) {
            synchronized (tokenMutex) {
                if (all) {
                    tokenMutex.notifyAll();
                } else {
                    tokenMutex.notify();
                }
            }
        }


        /**
         * Creates new token processor is if does not exist yet.
         */
        private void createTokenProcessor() {
            if (tokenProcessor == null) {
                tokenProcessor = new TokenProcessor();
                tokenProcessor.start();
            }
        }


        /**
         * Stops token processor.
         */
        private synchronized void destroyTokenProcessor() {
            if (tokenProcessor != null) {
                tokenProcessor.stop(true);
                tokenProcessor = null;
            }
        }


        /**
         * Token monitoring service.
         */
        private class TokenMonitor extends MonitorWorker implements IWorker {
            /** Address of node that holds token for too long */
            FabricAddress badNodeAddress = null;


            /**
             * Creates new instance of {@link #TokenMonitor}.
             * @param timeout   check period
             * @throws FabricException if the monitor cannot be created
             */
            TokenMonitor(long timeout) throws FabricException {
                super("EXCH:Token.Monitor", "Monitors a synchronization token.", timeout);
            }

            @Override
            public void setTimeout(long timeout) {
                try {
                    super.setTimeout(timeout);
                } catch (FabricException ignored) {
                }
            }

            @Override
            protected void doExecute() throws FabricException {
                // With the time check, the token counts as absent only if it has been missing for
                // longer than the monitor period.
                if (isTokenAbsent(true)) {
                    long tokenAbsenceTime = sysplexSynchronizer.getTokenAbsenceTime();
                    logWarning("Synchronization token is absent in node " + getNodePrintName() +
                            " for at least " + getTokenTime(tokenAbsenceTime) + ". Attempting to recover if possible...");
                    onExchangeUpdate(FabricExchangeState.TOKEN_DELAYED, "Synchronization token is delayed.",
                            "Token is absent in node " + getNodePrintName() +
                                    " for at least " + getTokenTime(tokenAbsenceTime) + ".\nNode will try to recover the token if possible.",
                            false);
                    execute(false, false);
                }
            }


            /**
             * Starts execution.
             * @param forced    indicates whether execution is forced (token absence time is not checked)
             * @param skipCheck indicates that checks are skipped and action is taken immediately
             */
            void execute(boolean forced, boolean skipCheck) {
                // The root recovers the token by restarting it. Other nodes follow a fast-fail
                // rule and detach themselves to standalone mode when the token is missing too
                // long.
                if (isRoot) {
                    if (skipCheck || !checkToken(!forced, true)) {
                        onExchangeUpdate(FabricExchangeState.TOKEN_LOST, "Synchronization token is lost.",
                                "Node could not find the token. Token will be restarted.", true);
                        restartTokenPassing();
                    }
                } else {
                    if (isTokenAbsent(true)) {
                        onExchangeUpdate(FabricExchangeState.TOKEN_LOST, "Synchronization token is lost.",
                                "Node will be forcibly detached from sysplex (due to fast-fail strategy).", true);
                        onExchangeUpdate(FabricExchangeState.FORCED_DETACH_FROM_SYSPLEX,
                                "Node is forcibly detached from sysplex.", "Node will be transferred to standalone mode",
                                false);
                        detachFromSysplexForced("Synchronization token is lost.");
                    }
                }
                // The bad node found by checkToken is consumed by restartTokenPassing in the same
                // call and cleared here so it does not carry into a later round.
                badNodeAddress = null;
            }


            /**
             * Checks state of the synchronization token in other nodes before restarting it in current node. <br>
             * If any other node still has the token, no other actions from current node are needed.
             * @return  {@code true} if the token is active or {@code false} if it has to be restarted
             */
            private boolean checkToken(boolean checkTime, boolean firstTime) {
                logInfo("Node " + getNodePrintName() + " is checking state of synchronization token " +
                        (firstTime? "": "one more time") + "...");
                if (isTokenAbsent(checkTime)) {
                    // The last sending time is saved before querying so a token sent by this node
                    // while the replies were awaited is noticed and no restart is done.
                    long lastTokenSendingTime = tokenSendingTime;
                    long tokenAbsenceTime = Long.MAX_VALUE;
                    FabricAddress tokenNodeAddress = null;
                    TokenMonitorResult tokenData = null;
                    // Querying other nodes
                    Map<FabricAddress, Object> acks = broadcastWithAckToNodes(136,
                            new TokenMonitorData(tokenId), fastReplyTimeout);
                    // Analyzing reply packets
                    if (acks != null)
                        for (Map.Entry<FabricAddress, Object> entry : acks.entrySet()) {
                            if (entry.getValue() instanceof TokenMonitorResult) {
                                TokenMonitorResult result = (TokenMonitorResult) entry.getValue();
                                if (result.hasToken) {
                                    tokenNodeAddress = entry.getKey();
                                    tokenData = result;
                                    break;
                                }
                                else if (result.tokenAbsenceTime < tokenAbsenceTime) {
                                    tokenAbsenceTime = result.tokenAbsenceTime;
                                }
                            }
                        }
                    // A restart is allowed only if the token is still absent here, was not sent
                    // meanwhile, and every node reports it missing longer than fastReplyTimeout;
                    // with no replies the absence stays Long.MAX_VALUE and passes that test.
                    if (tokenData == null) {
                        // Token is still absent and was not sent meanwhile
                        if (isTokenAbsent(checkTime) &&
                                lastTokenSendingTime == tokenSendingTime &&
                                tokenAbsenceTime > fastReplyTimeout) {
                            return false;
                        }
                        logInfo("Synchronization token was not found anywhere in Sysplex (absent for at least " +
                                getTokenTime(tokenAbsenceTime) + ").");
                        // Repeating checks
                        return firstTime && checkToken(checkTime, false);
                    } else {
                        // Detecting bad node that holds the token for too long
                        if (tokenData.tokenHoldingTime > longReplyTimeout) {
                            badNodeAddress = tokenNodeAddress;
                            FabricNode badNode = getFabricNode(this.badNodeAddress);
                            if (badNode != null) {
                                logError("Node " + badNode.getPrintName() + " holds synchronization token too long (for at least " +
                                        getTokenTime(tokenData.tokenHoldingTime) + ").");
                            }
                            return false;
                        }
                        logInfo("Synchronization token is in node " + getFabricNodePrintName(tokenNodeAddress) +
                                " (for at least " + getTokenTime(tokenData.tokenHoldingTime) + ").");

                    }
                }
                logDebug("Synchronization token is active.");
                return true;
            }


            /**
             * Checks whether the synchronization token is absent after last checking.
             * @param checkTime if {@code true} token holding time is taken into account;
             *                  otherwise only current state of the token is returned
             * @return {@code true} if the token is absent or {@code false} otherwise
             */
            private boolean isTokenAbsent(boolean checkTime) {
                return checkTime? SysplexSynchronizer.this.isTokenAbsent(getTimeout()): SysplexSynchronizer.this.isTokenAbsent();
            }
        }


        /**
         * Creates new token monitor service if it does not exist yet.
         */
        private void createTokenMonitor() {
            if (tokenMonitor == null) {
                // The root always gets a monitor; other nodes get one only when fastFailTimeout is
                // positive, so 0 or less turns fast-fail off.
                if (isRoot) {
                    doCreateTokenMonitor(tokenMonitorInterval);
                }
                else if (fastFailTimeout > 0L) {
                    doCreateTokenMonitor(fastFailTimeout);
                }
            }
        }


        /**
         * Creates new instance of {@link TokenMonitor} and stars it.<br>
         * @param timeout   monitor checking timeout
         */
        private void doCreateTokenMonitor(long timeout) {
            try {
                tokenMonitor = new TokenMonitor(timeout);
                tokenMonitor.start();
            } catch (FabricException ignored) {
            }
        }


        /**
         * Stops token monitor.
         */
        private synchronized void destroyTokenMonitor() {
            if (tokenMonitor != null) {
                tokenMonitor.stop(true);
                tokenMonitor = null;
            }
        }


        /**
         * Suspends token monitoring.
         */
        private synchronized void suspendTokenMonitor() {
            if (tokenMonitor != null) {
                tokenMonitor.sleep();
            }
        }

        /**
         * Wakes up token monitoring.
         */
        private synchronized void resumeTokenMonitor() {
            if (tokenMonitor != null) {
                tokenMonitor.wakeUp();
            }
        }


        /**
         * Resets token monitoring.
         */
        private synchronized void resetTokenMonitor() {
            suspendTokenMonitor();
            Utils.sleep(10L);
            resumeTokenMonitor();
        }


        /**
         * Hurries up token monitoring.
         * @param   skipCheck indicates whether monitor should just take action without any checks
         */
        private void forceTokenMonitor(boolean skipCheck) {
            suspendTokenMonitor();
            tokenMonitor.execute(true, skipCheck);
            resumeTokenMonitor();
        }


        /**
         * Updates interval for token monitor.
         * @param interval  new interval value
         * @param forRoot   indicates whether the value is set for root node
         */
        private synchronized void setTokenMonitorInterval(long interval, boolean forRoot) {
            if (forRoot) {
                if (isRoot && tokenMonitor != null) {
                    tokenMonitor.setTimeout(interval);
                }
            }
            else {
                if (!isRoot) {
                    // For non-root nodes an interval of 0 or less removes the monitor, matching
                    // the creation rule; a later positive value does not recreate it here.
                    if (interval <= 0L) {
                        destroyTokenMonitor();
                    }
                    else if (tokenMonitor != null) {
                        tokenMonitor.setTimeout(interval);
                    }
                }
            }
        }


        /**
         * Changes monitoring interval based on number of nodes in Sysplex.
         */
        private synchronized void changeTokenMonitorInterval() {
            setTokenMonitorInterval(calculateTokenMonitorInterval(), true);
        }


        private long calculateTokenMonitorInterval() {
            double result = 0.0;
            if (tokenRingPaths != null) {
                // Path distances are summed and divided by 1000 to get milliseconds. Then one
                // tokenDelay is added per hop, counting the nodes plus one. The round trip is
                // doubled and never lowered below the configured interval. Example: distances of
                // 4,000,000 in total, 4 nodes and a 10 ms delay give 4000 + 50 = 4050, doubled to
                // 8100 ms.
                result = tokenRingPaths.stream().mapToDouble(path -> path.distance).sum();
            }
            result /= 1000.0; // In milliseconds
            result += (tokenRing.size() + 1) * tokenDelay; // Delays between nodes
            return Math.max((long)result * 2, tokenMonitorInterval);
        }

        //
        //  Methods
        //

        //  --------------------------------------
        //  Join
        //  --------------------------------------
        /**
         * Blocks the current thread till there is no active join operation.
         */
        private void waitForJoin() {
            // Loops on the flag to guard against spurious wakeups. completeJoin clears the flag
            // and calls notifyAll under the same mutex.
            synchronized (joinMutex) {
                while (true) {
                    if (!joinInProgress) {
                        break;
                    } else
                        try {
                            joinMutex.wait();
                        } catch (InterruptedException ex) {
                            // Outside a sysplex an interrupt is swallowed and the wait continues.
                            // Inside one it becomes an unchecked failure.
                            if (RuntimeExchange.this.inSysplex())
                                throw new RuntimeException("Method 'waitForJoin' interrupted.");
                        }
                }
            }
        }

        private void startJoin(NodeExchangeConnection connection, String nodeName) {
            synchronized (joinMutex) {
                joinInProgress = true;
                joiningConnection = connection;
                joiningConnection.onStartJoin(nodeName);
                // A root whose token ring is active suspends its token monitor while the join
                // runs. The token is then marked active even if it was not.
                if (isRoot && isTokenActive) {
                    suspendTokenMonitor();
                }
                setTokenActive(true);
                createJoinMonitor(nodeName);
            }
        }

        private boolean completeJoin(NodeExchangeConnection connection, boolean isNormal) {
            synchronized (joinMutex) {
                // A stale or duplicate completion from a connection other than the joining one is
                // ignored and reports false, so state belonging to another join is never cleared.
                if (!joinInProgress || connection != joiningConnection) {
                    return false;
                }

                destroyJoinMonitor();
                if (joinJarDir != null) {
                    FileIOUtils.deleteFileDir(joinJarDir);
                    joinJarDir = null;
                }
                joiningConnection.onCompleteJoin(isNormal);
                joiningConnection = null;
                joiningNode = null;
                joiningNodes = null;
                joinInProgress = false;
                // After an abnormal join, a node that has not ended up in the sysplex deactivates
                // its token.
                if (!isNormal && !RuntimeExchange.this.inSysplex()) {
                    RuntimeExchange.this.sysplexSynchronizer.setTokenActive(false);
                }
                joinMutex.notifyAll();

                return true;
            }
        }

        /**
         * Synchronizes on the synchronizer object, not joinMutex, so the join fields may change
         * between reads. The result is null when no join is running. Otherwise the list holds
         * name, thread id, elapsed time, monitor activity and, when a monitor exists, its thread
         * id.
         */
        private synchronized List<Object> getJoinInfo() {
            List<Object> result = null;

            if (joinInProgress) {
                result = new ArrayList<Object>();
                result.add(joiningConnection.joinNodeName);
                result.add(joiningConnection.joinThreadId);
                result.add(Utils.toTimeString(System.currentTimeMillis() - joiningConnection.joinStartTime));
                result.add(RuntimeExchange.convertActive(joinMonitor != null));
                if (joinMonitor != null) {
                    result.add(joinMonitor.getThread().getId());
                }
            }

            return result;
        }

        //  --------------------------------------
        //  Join Monitor
        //  --------------------------------------
        private class JoinMonitor extends MonitorWorker implements RuntimeExchange.IWorker {
            private String joiningNode;

            protected JoinMonitor(String joiningNode) throws FabricException {
                super("EXCH:JoinMonitor", "Monitors the current Join operation.",
                        RuntimeExchange.SysplexSynchronizer.this.getJoinMonitorTimeout());
                this.joiningNode = joiningNode;
            }

            protected void doExecute() throws FabricException, InterruptedException {
                synchronized (RuntimeExchange.SysplexSynchronizer.this.joinMutex) {
                    // The monitor cancels only if the join it was created for is still the current
                    // one. This matters because a timeout can fire after that join completed and
                    // another began.
                    if (RuntimeExchange.SysplexSynchronizer.this.joinInProgress &&
                            RuntimeExchange.SysplexSynchronizer.this.joiningConnection != null &&
                            joiningNode.equals(RuntimeExchange.SysplexSynchronizer.this.joiningConnection.joinNodeName)) {
                        RuntimeExchange.this.logWarning("Join of node " +
                                FabricNode.getPrintName(RuntimeExchange.SysplexSynchronizer.this.joiningConnection.joinNodeName) +
                                " hung for at least " + getTimeoutSec() + " seconds and will be cancelled.");
                        RuntimeExchange.this.onExchangeUpdate(FabricExchangeState.JOIN_FAILED,
                                "Join operation cancelled.",
                                "Join of node " + FabricNode.getPrintName(RuntimeExchange.SysplexSynchronizer.this.joiningConnection.joinNodeName) +
                                        " hung for at least " + getTimeoutSec() + " seconds.\n" +
                                        "Joining node did not send a request to the next step. Operation will be cancelled.",
                                false);
                        // Closing the connection is expected to reach completeJoin, which clears
                        // the join state.
                        RuntimeExchange.SysplexSynchronizer.this.joiningConnection.close(false);
                    }
                }
            }

            private long getTimeoutSec() {
                return getTimeout() / 1000;
            }
        }

        private long getJoinMonitorTimeout() {
            // Example: a longReplyTimeout of 30000 ms gives a 60000 ms join timeout, which
            // getTimeoutSec reports as 60.
            return 2L * RuntimeExchange.this.longReplyTimeout;
        }

        private void createJoinMonitor(String joiningNode) {
            // At most one monitor exists at a time. A failure to construct it leaves the join
            // running without a timeout.
            if (joinMonitor == null) {
                try {
                    joinMonitor = new JoinMonitor(joiningNode);
                    joinMonitor.start();
                } catch (FabricException ignored) {
                }
            }
        }

        private void destroyJoinMonitor() {
            if (joinMonitor != null) {
                joinMonitor.stop(true);
                joinMonitor = null;
            }
        }

        private void suspendJoinMonitor() {
            if (joinMonitor != null) {
                joinMonitor.sleep();
            }
        }

        private void resumeJoinMonitor() {
            if (joinMonitor != null) {
                joinMonitor.wakeUp();
            }
        }

        //  --------------------------------------
        //  Forced Disconnect
        //  --------------------------------------
        /**
         * Starts a forced disconnect when an unexpected release of a network link with the direct task is detected.
         */
        void startForcedDisconnect(FabricAddress directTask, boolean joinInterrupted) {
            // Checked once without the lock so the common case, a disconnect already running,
            // skips the mutex. It is checked again under forcedDisconnectMutex so that only one
            // processor is ever created. A caller that loses the race adds its task to the running
            // processor in the else branch. A caller arriving while the flag is set adds nothing
            // here, because the running processor's loop is expected to pick up further losses.
            if (!forcedDisconnectInProgress) {
                synchronized (forcedDisconnectMutex) {
                    if (!forcedDisconnectInProgress) {
                        forcedDisconnectInProgress = true;
                        // A forced disconnect never starts while a join holds joinMutex. This call
                        // blocks under forcedDisconnectMutex until completeJoin clears
                        // joinInProgress and notifies.
                        waitForJoin();
                        forcedDisconnectProcessor = new ForcedDisconnectProcessor(joinInterrupted);
                        forcedDisconnectProcessor.addDirectTask(directTask);
                        forcedDisconnectProcessor.start();
                    } else {
                        forcedDisconnectProcessor.addDirectTask(directTask);
                    }
                }
            }
        }

        /**
         * Starts a forced disconnect when an unexpected release of a network link with the node is detected.
         */
        void startForcedDisconnect(List<FabricAddress> routedTasks, boolean joinInterrupted) {
            // Same double-checked start as the direct-task variant. Routed tasks are merged into
            // the processor's set, so duplicates across calls collapse.
            if (!forcedDisconnectInProgress) {
                synchronized (forcedDisconnectMutex) {
                    if (!forcedDisconnectInProgress) {
                        forcedDisconnectInProgress = true;
                        waitForJoin();
                        forcedDisconnectProcessor = new ForcedDisconnectProcessor(joinInterrupted);
                        forcedDisconnectProcessor.addRoutedTasks(routedTasks);
                        forcedDisconnectProcessor.start();
                    } else {
                        forcedDisconnectProcessor.addRoutedTasks(routedTasks);
                    }
                }
            }
        }

        private void stopForcedDisconnect() {
            synchronized (forcedDisconnectMutex) {
                if (forcedDisconnectInProgress) {
                    forcedDisconnectProcessor.stop();
                    forcedDisconnectProcessor = null;
                    forcedDisconnectInProgress = false;
                }
            }
        }

        /**
         * Blocks the current thread till there is no active forced disconnect.
         */
        private void waitForForcedDisconnect() {
            synchronized (forcedDisconnectMutex) {
                while (forcedDisconnectInProgress) {
                    // The processor thread registers its id in doComplete before clearing the
                    // flag. If that thread reaches here, it returns at once instead of waiting on
                    // itself. The id is removed again in doExecute's finally block.
                    if (completedForcedDisconnectProcessors.contains(Thread.currentThread().getId())) {
                        return;
                    }
                    try {
                        forcedDisconnectMutex.wait();
                    } catch (InterruptedException ex) {
                        if (RuntimeExchange.this.inSysplex())
                            throw new RuntimeException("Method 'waitForForcedDisconnect' interrupted.");
                        else
                            break;
                    }
                }
            }
        }

        /**
         * Returns true if there is no active forced disconnect.
         */
        private boolean isForcedDisconnectCompleted() {
            // Reads forcedDisconnectProcessor without the mutex. A processor that has set
            // isCompleted but has not yet cleared itself already counts as completed.
            return forcedDisconnectProcessor == null || forcedDisconnectProcessor.isCompleted;
        }

        /**
         * Callback on completion of the forced disconnect processing.
         */
        private void onForcedDisconnectComplete() {
            // Only the root with an active token ring that lacks the token forces the token
            // monitor. This regenerates a token that may have been lost with a disconnected node.
            if (isTokenActive && isRoot && !hasToken) {
                forceTokenMonitor(false);
            }
        }

        /**
         * Processor of a forced disconnect. It receives disconnected direct and routed FabricExchange tasks
         * and continues processing till there are no disconnected tasks.
         */
        private class ForcedDisconnectProcessor extends SingleTaskWorker implements RuntimeExchange.IWorker {
            private Set<FabricAddress> directTasks = new HashSet<FabricAddress>();
            private Set<FabricAddress> routedTasks = new HashSet<FabricAddress>();
            private boolean joinInterrupted = false;

            volatile boolean isCompleted = false;

            ForcedDisconnectProcessor(boolean joinInterrupted) {
                super("EXCH:ForcedDisconnect.Processor", "Processes a forced disconnect (i.e. unexpected release of network link with the node).");
                this.joinInterrupted = joinInterrupted;
            }

            void addDirectTask(FabricAddress task) {
                directTasks.add(task);
            }

            void addRoutedTasks(List<FabricAddress> tasks) {
                routedTasks.addAll(tasks);
            }

            protected void doExecute() throws FabricException {
                try {
                    List<FabricAddress> currentDirectTasks = new ArrayList<FabricAddress>();
                    List<FabricAddress> currentRoutedTasks = new ArrayList<FabricAddress>();

                    // Each pass drains the pending sets into the current lists under the mutex,
                    // then disconnects outside it. Tasks reported during a pass are handled on the
                    // next pass. The loop ends only when a pass finds both sets empty.
                    while (hasTasks(currentDirectTasks, currentRoutedTasks)) {
                        doDisconnect(currentDirectTasks, currentRoutedTasks);
                        currentDirectTasks.clear();
                        currentRoutedTasks.clear();
                    }
                    onForcedDisconnectComplete();
                    // The scavenger runs after the token callback, and only when the loop exited
                    // without throwing.
                    scavenger.start();
                } catch (Throwable ex) {
                    throw new FabricException("Unexpected exception.", ex);
                } finally {
                    // Runs even on failure, so forcedDisconnectInProgress is always cleared and
                    // waiters are always released. The later remove means the thread-id marker
                    // lives only for the span of this call.
                    doComplete();
                    completedForcedDisconnectProcessors.remove(Thread.currentThread().getId());
                }
            }

            private boolean hasTasks(List<FabricAddress> currentDirectTasks, List<FabricAddress> currentRoutedTasks) {
                if (!inSysplex()) {
                    // Leaving the sysplex ends processing at once. doComplete always returns
                    // false, so the loop stops.
                    return doComplete();
                }
                // The one-second pause lets related link losses arrive and be batched into the
                // same pass.
                Utils.sleep(1000);
                synchronized (forcedDisconnectMutex) {
                    if (directTasks.isEmpty() && routedTasks.isEmpty()) {
                        // isCompleted is set before the sysplex-wide check, so
                        // isForcedDisconnectCompleted reports true to peers polling with event 112
                        // while this node waits for them.
                        isCompleted = true;
                        // check sysplex status
                        askSysplexForCompletion();
                        // normal exit
                        return doComplete();
                    } else {
                        currentDirectTasks.addAll(directTasks);
                        directTasks.clear();
                        currentRoutedTasks.addAll(routedTasks);
                        routedTasks.clear();
                        return true;
                    }
                }
            }

            private boolean doComplete() {
                synchronized (forcedDisconnectMutex) {
                    if (forcedDisconnectInProgress && forcedDisconnectProcessor == this) {
                        completedForcedDisconnectProcessors.add(Thread.currentThread().getId());
                        forcedDisconnectInProgress = false;
                        forcedDisconnectProcessor = null;
                        forcedDisconnectMutex.notifyAll();
                    }
                }
                return false;
            }

            private void askSysplexForCompletion() {
                Utils.sleep(1000);
                // The node repeats the broadcast each second until every ack is not Boolean false,
                // or until the sleep or the thread is interrupted. A null ack map counts as
                // completed.
                while (!Thread.currentThread().isInterrupted()) {
                    boolean completed = true;
                    Map<FabricAddress, Object> acks = broadcastWithAckToNodes(112, null);
                    if (acks != null) {
                        for (Object ack : acks.values()) {
                            if (ack instanceof Boolean && !((Boolean) ack)) {
                                completed = false;
                                break;
                            }
                        }
                    }
                    if (completed || !Utils.sleep(1000)) break;
                }
            }

            private void doDisconnect(List<FabricAddress> currentDirectTasks, List<FabricAddress> currentRoutedTasks) {

                // When no node connections remain, this node stops being a member and becomes
                // standalone instead of removing nodes one by one. The check for STANDALONE avoids
                // switching twice.
                if (nodeConnections.isEmpty() && peerState != PeerState.STANDALONE) {
                    switchToStandaloneRole(joinInterrupted);
                } else {
                    // Only directly observed losses are broadcast to other nodes with event 111.
                    // Routed losses came from others, so they are not re-announced.
                    if (!currentDirectTasks.isEmpty()) {
                        broadcastToNodes(111,
                                new NodeForcedDisconnectEventData(currentDirectTasks, joinInterrupted),
                                false);
                    }

                    // The set merges direct and routed addresses that map to the same node, so
                    // each node is removed once. Addresses with no known node are skipped.
                    Set<FabricNode> removedNodes = new HashSet<FabricNode>();
                    addRemovedNodes(currentDirectTasks, removedNodes);
                    addRemovedNodes(currentRoutedTasks, removedNodes);
                    for (FabricNode fabricNode : removedNodes) {
                        removeFabricNode(fabricNode, false, joinInterrupted);
                    }
                }
            }

            private void addRemovedNodes(List<FabricAddress> addresses, Set<FabricNode> result) {
                for (FabricAddress address : addresses) {
                    FabricNode fabricNode = getFabricNode(address);
                    if (fabricNode != null) {
                        result.add(fabricNode);
                    }
                }
            }
        }
    }

    /**
     * Synchronization token restart data.
     */
    private static class TokenRestartData extends CloneableDataObject {
        /** New synchronization token identifier */
        long tokenId;
        /** Indicates whether Scavenger should be started */
        boolean startScavenger;

        private TokenRestartData(long tokenId, boolean startScavenger) {
            this.tokenId = tokenId;
            this.startScavenger = startScavenger;
        }
    }


    /**
     * Token monitor request data.
     */
    private static class TokenMonitorData extends CloneableDataObject {
        /** Synchronization token identifier */
        long tokenId;
        /** Requested action */
        Action action;

        private enum Action {
            STANDARD,
            ADVISORY,
            SLANG
        }

        TokenMonitorData(long tokenId) {
            this(tokenId, Action.STANDARD);
        }

        TokenMonitorData(long tokenId, Action action) {
            this.tokenId = tokenId;
            this.action = action;
        }
    }


    /**
     * Result of {@link SysplexSynchronizer.TokenMonitor}.
     */
    private static class TokenMonitorResult extends CloneableDataObject {
        /** Indicates whether node currently has synchronization token */
        boolean hasToken;
        /** Time of token receipt in current node */
        long tokenReceiptTime;
        /** Time the token is held by current node */
        long tokenHoldingTime;
        /** Time the token was last sent from current node */
        long tokenSendingTime;
        /** Time token is missed (absent) in current node (if there is no token) */
        long tokenAbsenceTime;
        /** Local exchange configuration */
        List<ConfigurationParameter> parameters;
        /** Statistics of JVM */
        RowSet jvmStats;
        /** Thread states */
        RowSet threads;

        TokenMonitorResult(boolean hasToken, long tokenReceiptTime, long tokenHoldingTime, long tokenSendingTime, long tokenAbsenceTime) {
            this.hasToken = hasToken;
            this.tokenReceiptTime = tokenReceiptTime;
            this.tokenHoldingTime = tokenHoldingTime;
            this.tokenSendingTime = tokenSendingTime;
            this.tokenAbsenceTime = tokenAbsenceTime;
        }
    }

    /**
     * Describes instances running asynchronously in an executor.
     */
    private interface IWorker {
        /**
         * @return  reference to thread where current worker is run
         */
      FabricThread getThread();
    }

    private class TokenRestartEventListener extends AbstractExchange.InternalEventListenerWithAck<TokenRestartData, ExchangeConnection> {
        private TokenRestartEventListener() {
            super();
        }

        @Override
        void onEvent(FabricAddress sourceAddress, TokenRestartData data, ExchangeConnection connection) throws Exception {
            sysplexSynchronizer.onTokenRestart(data.tokenId);
            if (data.startScavenger) {
                scavenger.start();
            }
        }
    }

    private class TokenRestartRequestListener extends AbstractExchange.InternalRequestListener<String, ExchangeConnection> {
        private TokenRestartRequestListener() {
            super();
        }

        @Override
        AbstractExchange.InternalEvent onRequest(FabricAddress sourceAddress, String message, ExchangeConnection connection) throws Exception {
            logInfo("Token is lost in " + getNodeRecipient(sourceAddress) + " Cause: " + message);
            // A lost-token report from any node triggers a full resync. An empty reply
            // acknowledges it.
            resync(true);
            return AbstractExchange.EmptyEvent.defaultInstance;
        }
    }

    private class TokenMonitorEventListener extends AbstractExchange.InternalEventListenerWithAck<TokenMonitorData, ExchangeConnection> {
        private TokenMonitorEventListener() {
            super();
        }

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, TokenMonitorData data, ExchangeConnection connection) throws Exception {

            // hasToken is evaluated against the probe's token id, so a stale id can report false
            // even while a token is held.
            TokenMonitorResult result = new TokenMonitorResult(sysplexSynchronizer.hasToken(data.tokenId),
                    sysplexSynchronizer.tokenReceiptTime,
                    sysplexSynchronizer.getTokenHoldingTime(),
                    sysplexSynchronizer.tokenSendingTime,
                    sysplexSynchronizer.getTokenAbsenceTime());
            // A STANDARD probe resets the token monitor as a side effect. ADVISORY adds global and
            // non-global parameters plus JVM stats. SLANG adds only non-global parameters.
            if (data.action == TokenMonitorData.Action.STANDARD) {
                sysplexSynchronizer.resetTokenMonitor();
            } else if (data.action == TokenMonitorData.Action.ADVISORY) {
                setExtendedData(result);
            } else {
                result.parameters = getDynamicParameters(false);
            }
            return result;
        }
    }

    private void setExtendedData(TokenMonitorResult result) {
        result.parameters = getDynamicParameters(true);
        result.jvmStats = doInvokeSlangRequest(new ShowStatsOperation.Definition());
    }

    private RowSet doInvokeSlangRequest(SLStatement statement) {
        try {
            // Uses the fast reply timeout. Any failure is logged and yields null jvmStats instead
            // of failing the probe.
            return invokeSlangRequest(statement, fastReplyTimeout).getRowSet();
        } catch (Exception e) {
            logException(e, true);
        }
        return null;
    }

    void onCoherenceUpdate(CoherenceAgentAdvisoryType type, String entity) {
        CoherenceAgentAdvisory advisory = new CoherenceAgentAdvisory(type, entity);
        // Clients are told with acknowledgement before the advisory is handled locally.
        broadcastWithAckToClients(43, advisory, null);
        onCoherenceUpdate(advisory);
    }

    void onCoherenceUpdate(CoherenceAgentAdvisoryType type1, CoherenceAgentAdvisoryType type2, String entity) {
        CoherenceAgentAdvisory advisory1 = new CoherenceAgentAdvisory(type1, entity);
        CoherenceAgentAdvisory advisory2 = new CoherenceAgentAdvisory(type2, entity);
        // Both advisories go to clients in order before local handling of the pair.
        broadcastWithAckToClients(43, advisory1, null);
        broadcastWithAckToClients(43, advisory2, null);
        onCoherenceUpdate(advisory1, advisory2);
    }

    /**
     * Gets the scheduler's time windows as a map of
     * &lt;String timewindow_name, TimeWindow timewindow&gt; objects.
     *
     * @return Map of time windows.
     */
    private Map<String, TimeWindow> getTimeWindows() {
        return context.schedulerImpl.getTimeWindowsMap();
    }

    private Map<String, TimeWindow> getTimeWindowsCopy() {
        // A copy, so later changes to the scheduler's map do not affect the returned map.
        return new HashMap<>(context.schedulerImpl.getTimeWindowsMap());
    }

    /**
     * Synchronizes the sysplex time windows with the time windows of a node.
     *
     * @param nodeTimeWindows Map of time windows in the node.
     * @param newOnly         Passed on to the scheduler's synchronization.
     */
    private void synchronizeTimeWindowsInSysplex(Map<String, TimeWindow> nodeTimeWindows, boolean newOnly) {
        try {
            logDebug("Time Windows synchronization...");
            context.schedulerImpl.synchronizeTimeWindowsInSysplex(nodeTimeWindows, newOnly);
            logInfo("Time Windows synchronized.");
        } catch (SchedulerException e) {
            logException(e, true, "Synchronization of Time Windows failed.");
        }
    }

    /**
     * Synchronizes the time windows of this node with the sysplex time windows.
     *
     * @param sysplexTimeWindows Time windows in the SEF Network.
     */
    private void synchronizeTimeWindowsInNode(Map<String, TimeWindow> sysplexTimeWindows) {
        try {
            logDebug("Time Windows synchronization...");
            context.schedulerImpl.synchronizeTimeWindowsInNode(sysplexTimeWindows);
            logInfo("Time Windows synchronized.");
        } catch (SchedulerException e) {
            logException(e, true, "Synchronization of Time Windows failed.");
        }
    }

    /**
     * Adds new time window through the sysplex synchronizer.
     *
     * @param timeWindow    New time window information.
     */
    void addTimeWindow(AbstractSchedulerImpl schedulerImpl, TimeWindow timeWindow) throws Exception {
        sysplexSynchronizer.invoke(ADD_TIME_WINDOW_METHOD, schedulerImpl, timeWindow);
    }

    private void doAddTimeWindow(AbstractSchedulerImpl schedulerImpl, TimeWindow timeWindow) throws SchedulerException {
        schedulerImpl.doAddTimeWindow(timeWindow);
        notifyOnUpdateTimeWindow(137, timeWindow, ModeratorAdvisoryType.TIME_WINDOW_ADDED, timeWindow.getName());
    }

    private class AddTimeWindowEventListener extends InternalEventListenerWithAck<TimeWindow, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress nodeFabricAddress, TimeWindow timeWindow, ExchangeConnection nodeConnection) throws Exception {
            // A node applies the change directly, not through the synchronizer, so it is not
            // broadcast again.
            context.schedulerImpl.doAddTimeWindow(timeWindow);
        }
    }

    /**
     * Removes time window through the sysplex synchronizer.
     *
     * @param timeWindowName The name of the time window to be removed.
     */
    void removeTimeWindow(AbstractSchedulerImpl schedulerImpl, String timeWindowName) throws Exception {
        sysplexSynchronizer.invoke(REMOVE_TIME_WINDOW_METHOD, schedulerImpl, timeWindowName);
    }

    private void doRemoveTimeWindow(AbstractSchedulerImpl schedulerImpl, String timeWindowName) throws SchedulerException {
        boolean updated = schedulerImpl.doRemoveTimeWindow(timeWindowName);
        // Nodes and the sysplex are notified only when the removal changed the scheduler.
        if (updated) {
            notifyOnUpdateTimeWindow(138, timeWindowName, ModeratorAdvisoryType.TIME_WINDOW_REMOVED, timeWindowName);
        }
    }

    private class RemoveTimeWindowEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress nodeFabricAddress, String timeWindowName, ExchangeConnection nodeConnection) throws Exception {
            context.schedulerImpl.doRemoveTimeWindow(timeWindowName);
        }
    }

    /**
     * Changes time window information through the sysplex synchronizer.
     *
     * @param timeWindow    The new data for the time window.
     */
    void changeTimeWindow(AbstractSchedulerImpl schedulerImpl, TimeWindow timeWindow) throws Exception {
        sysplexSynchronizer.invoke(CHANGE_TIME_WINDOW_METHOD, schedulerImpl, timeWindow);
    }

    private void doChangeTimeWindow(AbstractSchedulerImpl schedulerImpl, TimeWindow timeWindow) throws SchedulerException {
        boolean updated = schedulerImpl.doSetTimeWindow(timeWindow);
        // An update that changed nothing is not broadcast.
        if (updated) {
            notifyOnUpdateTimeWindow(139, timeWindow, ModeratorAdvisoryType.TIME_WINDOW_CHANGED, timeWindow.getName());
        }
    }

    private class ChangeTimeWindowEventListener extends InternalEventListenerWithAck<TimeWindow, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress nodeFabricAddress, TimeWindow timeWindow, ExchangeConnection nodeConnection) throws Exception {
            context.schedulerImpl.doSetTimeWindow(timeWindow);
        }
    }

    private void notifyOnUpdateTimeWindow(int eventId, Object data, ModeratorAdvisoryType type, String entity) {
        broadcastWithAckToNodes(eventId, data);
        onSysplexUpdate(type, entity);
    }

    private class SchedulerOperationRequestListener extends InternalRequestListener<OperationData, ExchangeConnection> {
        @Override
        InternalEvent onRequest(FabricAddress nodeFabricAddress, OperationData operationData, ExchangeConnection nodeConnection) throws Exception {
            return createInternalEvent(invokeSchedulerOperation(operationData, nodeConnection, false));
        }
    }

    @SuppressWarnings("unchecked")
    <T> List<T> broadcastSchedulerRequest(OperationData operationData) {
        List<T> result = new ArrayList<>();
        // Only List replies are gathered; null replies and returned exceptions are skipped, and an
        // empty list comes back when there are no replies.
        Map<FabricAddress, Object> values = broadcastWithAckToNodesUser(140, operationData);
        if (values != null) {
            values.entrySet()
                    .stream()
                    .filter(m -> m.getValue() instanceof List)
                    .forEach(m -> result.addAll((List<T>) m.getValue()));
        }
        return result;
    }

    private class SchedulerOperationEventListener extends UserInternalEventListenerWithAck<OperationData, ExchangeConnection> {

        @Override
        Object onEventWithAck(FabricAddress nodeFabricAddress, OperationData operationData, ExchangeConnection nodeConnection) throws Exception {
            return invokeSchedulerOperation(operationData, nodeConnection, true);
        }
    }

    private Object invokeSchedulerOperation(OperationData operationData, ExchangeConnection nodeConnection,
            boolean isEvent) throws ExchangeException {
        try {
            // The method is looked up by name and parameter types on Scheduler, so the operation
            // data must name a method declared there with matching types.
            Method method = Scheduler.class.getDeclaredMethod(operationData.methodName, getParameterTypes(operationData));
            Object result = method.invoke(context.scheduler, operationData.parameters);
            return result;
        } catch (InvocationTargetException e) {
            // A scheduler failure is returned to the requester instead of being thrown, except for events.
            if (!(e.getCause() instanceof SchedulerException) || isEvent) {
                throw new ExchangeException("Processing of internal " + (isEvent ? "event [" : "request [") +
                        INTERNAL_EVENT_NAMES.get(140) + "] failed.", e.getCause());
            }
            return e.getCause();
        } catch (Exception e) {
            throw new ExchangeException("Processing of internal " + (isEvent ? "event [" : "request [") +
                    INTERNAL_EVENT_NAMES.get(140) + "] failed.", e);
        }
    }

    @Override
    public List<TopologyLink> getTopology() {
        return routingTable.getLinks()
                .stream()
                .map(l -> new TopologyLink(((RoutingTable.Link) l).node1.getName(), ((RoutingTable.Link) l).node2.getName(), ((RoutingTable.Link) l).address))
                .collect(Collectors.toList());
    }

    /**
     * Checks by <code>FabricAddress</code> whether a node connection exists.
     *
     * @param nodeAddress The <code>FabricAddress</code> of the node to be checked.
     * @return true if connection exists, false otherwise
     */
    boolean existsNodeConnection(FabricAddress nodeAddress) {
        return nodeConnections.containsKey(nodeAddress);
    }

    /**
     * Checks by node name whether a node connection exists.
     *
     * @param nodeName The node name of the node to be checked.
     * @return true if the node is known and its connection exists, false otherwise
     */
    boolean existsNodeConnection(String nodeName) {
        FabricNode fabricNode = getFabricNode(nodeName);
        return fabricNode != null && existsNodeConnection(fabricNode);
    }

    /**
     * Checks whether a node connection exists.
     *
     * @param fabricNode The <code>FabricNode</code> of the node to be checked.
     * @return true if connection exists, false otherwise
     */
    boolean existsNodeConnection(FabricNodeReference fabricNode) {
        return existsNodeConnection(fabricNode.getFabricAddress());
    }

    private DirectoryTable getDirectoryTable() {
        return context.discoveryModule.getDirectoryTable();
    }

    /**
     * Merges the directory table of another node into the sysplex directory table.
     *
     * @param tableInNode The directory table on the other node.
     * @return The sysplex directory table if the merge changed it or it differs
     * from the node's table, <code>null</code> otherwise.
     */
    private DirectoryTable synchronizeDirectoryTableInSysplex(DirectoryTable tableInNode) {
        DirectoryTable result = null;
        logDebug("Directory Table synchronization...");
        DirectoryTable tableInSysplex = getDirectoryTable();
        // If either table is missing nothing is merged and null is returned, the same as no
        // change.
        if (tableInSysplex != null && tableInNode != null) {
            // The sysplex table is returned when the merge changed it or it still differs from the
            // node's table, so the node knows it must take the sysplex copy.
            if (tableInSysplex.merge(tableInNode) || !tableInSysplex.equals(tableInNode)) {
                result = tableInSysplex;
            }
        }
        logInfo("Directory Table synchronized.");
        return result;
    }

    /**
     * Replaces the content of the local directory table with the given table.
     *
     * @param newTable The new directory table.
     */
    private void synchronizeDirectoryTable(DirectoryTable newTable) {
        try {
            logDebug("Directory Table synchronization...");
            updateDirectoryTable(newTable);
            logInfo("Directory Table synchronized.");
        } catch (DiscoveryModuleException e) {
            logException(e, true, "Synchronization of Directory Table failed.");
        }
    }

    /**
     * Updates directory table information through the sysplex synchronizer.
     * The updated table is forwarded to the other nodes when the update changed it.
     *
     * @param table The directory table to be updated.
     */
    void updateDirectoryTable(AbstractDirectoryTable table, Method method, Object... parameters) throws DiscoveryModuleException {
        try {
            sysplexSynchronizer.invoke(UPDATE_DIRECTORY_TABLE_METHOD, table, method, parameters);
        } catch (Throwable e) {
            // The reflective call wraps the real failure; it is unwrapped so a
            // DiscoveryModuleException reaches the caller unchanged, while anything else is
            // wrapped with code 6011.
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }
            if (e instanceof DiscoveryModuleException) {
                throw (DiscoveryModuleException) e;
            }
            throw new DiscoveryModuleException(6011,
                    "Unexpected exception", e);
        }
    }

    private void doUpdateDirectoryTable(AbstractDirectoryTable table, Method method, Object... parameters)
            throws Exception {
        // The update method must return a Boolean; only a change to the table is broadcast to the
        // other nodes.
        if ((Boolean) method.invoke(table, parameters)) {
            broadcastWithAckToNodes(141, table);
        }
    }

    private class UpdateDirectoryTableEventListener extends InternalEventListenerWithAck<DirectoryTable, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress nodeFabricAddress, DirectoryTable newTable, ExchangeConnection nodeConnection) throws Exception {
            updateDirectoryTable(newTable);
        }
    }

    private void updateDirectoryTable(DirectoryTable newTable) throws DiscoveryModuleException {
        DirectoryTable oldTable = getDirectoryTable();
        // The local table is replaced in place, so existing holders of it see the new content;
        // nothing happens if either table is null.
        if (oldTable != null && newTable != null) {
            oldTable.doReplace(newTable);
        }
    }

    @Override
    AbstractFabricGroupManager getGroupManager() {
        return groupManager;
    }

    /**
     * Links between the nodes of the sysplex; the next hop to every node
     * is found by a shortest path calculation over the link distances.
     */
    private static class RoutingTable {

        static class Node extends AbstractNamedObject {

            int index = -1;

            private Node(String name) {
                super(name);
            }

            private Node(FabricNode fabricNode) {
                this(fabricNode.getName());
            }

            @Override
            public String toString() {
                return getName();
            }
        }

        static class Link implements Comparable<Link> {
            private Node node1;
            private Node node2;
            private int distance;
            private LinkAddress address;

            private Link(Node node1, Node node2) {
                this(node1, node2, -1, null);
            }

            private Link(Node node1, Node node2, int distance, LinkAddress address) {
                this.node1 = node1;
                this.node2 = node2;
                this.distance = distance;
                this.address = address;
            }

            private boolean contains(Node node) {
                return node1.equals(node) || node2.equals(node);
            }

            @Override
            public boolean equals(Object o) {
                // Equality is ordered: A---B and B---A are different links, so removing a link
                // needs the same node order it was added with; hashCode follows the same order.
                return this == o || !(o == null || !(o instanceof Link)) &&
                        node1.equals(((Link)o).node1) && node2.equals(((Link)o).node2);
            }

            @Override
            public int hashCode() {
                // The names are concatenated without a separator, so different pairs such as
                // "ab"+"c" and "a"+"bc" share a hash code; equals still tells them apart.
                return (node1.getName() + node2.getName()).hashCode();
            }

            @Override
            public int compareTo(Link link) {
                int result = node1.compareTo(link.node1);
                return result != 0 ? result : node2.compareTo(link.node2);
            }

            @Override
            public String toString() {
                return node1.toString() + "---" + node2.toString() + "(" + distance + ")";
            }
        }

        private RuntimeExchange exchange;
        private ArrayList<Node> nodes = new ArrayList<>();
        private Set<Link> links = new HashSet<>();

        RoutingTable(RuntimeExchange exchange) {
            this.exchange = exchange;
            init();
        }

        private void init() {
            addNode(exchange.node);
        }

        Node addNode(FabricNode fabricNode) {
            return addNode(fabricNode.getName());
        }

        private Node addNode(String name) {
            Node result = new Node(name);
            // Nodes compare by name, so a name already present is not added twice, but the newly
            // built Node is returned rather than the stored one and its index stays -1.
            if (!nodes.contains(result)) {
                nodes.add(result);
            }
            return result;
        }

        void removeNode(FabricNode fabricNode) {
            Node node = new Node(fabricNode);
            nodes.remove(node);
            // Every link touching the removed node is dropped before recalculating, so no matrix
            // entry refers to a node that is no longer indexed.
            links.removeIf(link -> link.contains(node));
            calculate();
        }

        private Node getNode(String name) {
            return getNode(name, false);
        }

        private Node getNode(String name, boolean addNew) {
            for (Node node : nodes) {
                if (node.getName().equals(name)) {
                    return node;
                }
            }
            return addNew ? addNode(name) : null;
        }

        private List<Node> getNodes() {
            return new ArrayList<>(nodes);
        }

        Link addLink(FabricNode node1, FabricNode node2, ExchangeConnection connection) {
            Link result = makeLink(node1, node2, connection);
            doAddLink(result);
            return result;
        }

        void addLink(Link link) {
            doAddLink(makeLink(link));
        }

        private void doAddLink(Link link) {
            addLinkToList(link);
            calculate();
        }

        void addLinks(List<Link> links) {
            if (links != null && !links.isEmpty()) {
                for (Link link: links) {
                    addLinkToList(makeLink(link));
                }
                // The recalculation runs once after all links are added rather than once per link.
                calculate();
            }
        }

        private void addLinkToList(Link link) {
            links.add(link);
            exchange.logDebug("Routing link '" + link.toString() + "' added.");
        }

        private RoutingTable.Link makeLink(Link baseLink) {
            return doMakeLink(baseLink.node1.getName(), baseLink.node2.getName(), baseLink.distance, baseLink.address);
        }

        Link makeLink(FabricNode node1, FabricNode node2, ExchangeConnection connection) {
            // Link distance is the connection latency, so routes prefer the lowest total latency;
            // the connection is bound to the link it produced.
            Link result = doMakeLink(node1.getName(), node2.getName(), connection.latency, connection.getLinkAddress());
            ((NodeExchangeConnection) connection).bind(result);
            return result;
        }

        private Link doMakeLink(String node1Name, String node2Name, int latency, LinkAddress address) {
            return new Link(getNode(node1Name, true), getNode(node2Name, true), latency, address);
        }

        private Link removeLink(FabricNode node1, FabricNode node2) {
            // Unknown node names give null nodes here and are not added; the lookup does not
            // create them.
            Link result = new Link(getNode(node1.getName()), getNode(node2.getName()));
            removeLink(result);
            return result;
        }

        void removeLink(Link link) {
            removeLinkFromList(link);
            calculate();
        }

        private void removeLinkFromList(Link link) {
            links.remove(link);
            exchange.logDebug("Routing link '" + link.toString() + "' removed.");
        }

        private List<Link> getLinks() {
            return new ArrayList<>(links);
        }

        /**
         * After clearing everything, init puts this node back so the table always holds at least
         * the local node.
         */
        void reset() {
            nodes.clear();
            links.clear();
            destinations.clear();
            init();
        }

        @Override
        public String toString() {
            return links.toString() + "\n : " + destinations.toString() +
                    (paths != null ? "\n : " + paths.toString() : "");
        }

        private static class Path {
            List<Node> nodes = new ArrayList<>();
            long distance;

            Path(List<Node> nodes, long distance) {
                this.nodes = nodes;
                this.distance = distance;
            }

            void addNode(Node node) {
                nodes.add(node);
            }

            @Override
            public String toString() {
                return nodes.toString() + " : " + distance;
            }
        }

        private Map<FabricAddress, FabricAddress> destinations = new HashMap<>();
        private int[][] distances;
        private Map<String, Path> paths;

        synchronized FabricAddress getDestination(FabricAddress nodeAddress) {
            return destinations.get(nodeAddress);
        }

        /**
         * Recalculates the shortest paths from this node to every fabric node
         * and the next hop to each of them.
         */
        synchronized void calculate() {
            prepareCalculation();
            doCalculate();
        }

        /**
         * Indexes are reassigned on every calculation because removing a node shifts positions in
         * the list; a stale index would address the wrong row of the matrix.
         */
        private void prepareCalculation() {
            for (int i = 0; i < nodes.size(); i++) {
                nodes.get(i).index = i;
            }
            // The matrix is rebuilt from scratch with both directions filled, so links are
            // undirected and a pair added twice keeps only the last distance written.
            distances = new int[nodes.size()][nodes.size()];
            for (Link link : links) {
                distances[link.node1.index][link.node2.index] = link.distance;
                distances[link.node2.index][link.node1.index] = link.distance;
            }
        }

        private void doCalculate() {
            paths = new HashMap<>();
            // Paths are calculated only to nodes the exchange currently knows; routing-table nodes
            // without a fabric node get no destination.
            for (FabricNode fabricNode: exchange.getFabricNodes()) {
                paths.put(fabricNode.getName(),
                        calculateShortestPath(getNode(exchange.getNodeName()), getNode(fabricNode.getName())));
            }
            destinations.clear();
            for (Map.Entry<String, Path> entry: paths.entrySet()) {
                FabricNode fabricNode = exchange.getFabricNode(entry.getKey());
                Path path = entry.getValue();
                // A path with fewer than two nodes is either empty (unreachable) or the local node
                // itself, so it has no next hop; such nodes get no entry in destinations.
                if (path.nodes.size() < 2) {
                    exchange.logDebug("WARNING: Calculating routing path to node "
                            + fabricNode.getFullPrintName() + " failed.");
                    continue;
                }
                // Only the next hop is stored: the second node on the path is where traffic for
                // the target node is sent, e.g. for path A, B, C from local node A, C maps to B.
                destinations.put(fabricNode.getFabricAddress(),
                        exchange.getFabricNode(path.nodes.get(1).getName()).getFabricAddress());
            }
        }

        /**
         * Calculates the paths around the sysplex token ring, starting and ending at this node.
         */
        private void calculateTokenRing() {
            int size = exchange.getFabricNodesNumber();
            if (size > 0) {
                List<Path> paths = new ArrayList<>(size);
                FabricNode previous = exchange.getNode();
                // Each leg goes from the previous ring member to the next, and the final leg
                // returns to this node, so the list has one more path than the ring has members.
                for (FabricAddress address: exchange.sysplexSynchronizer.tokenRing) {
                    FabricNode next = exchange.getFabricNode(address);
                    paths.add(calculateShortestPath(getNode(previous.getName()), getNode(next.getName())));
                    previous = next;
                }
                paths.add(calculateShortestPath(getNode(previous.getName()), getNode(exchange.getNodeName())));
                exchange.sysplexSynchronizer.setTokenRingPaths(paths);
            }
        }

        private static class PathNode {
            /**
             * Half of Integer.MAX_VALUE keeps workingNode.distance + link distance from
             * overflowing to a negative value when a tentative distance is still infinite, e.g.
             * (2^31-1)/2 + 1000 stays positive.
             */
            static final int INFINITY = Integer.MAX_VALUE / 2;

            int iNextNode = -1;
            int distance = INFINITY;
            boolean isPermanent = false;
        }

        /**
         * Calculates the shortest path from startNode to endNode, searching
         * backwards from endNode (Dijkstra).
         *
         * @return the nodes of the path from startNode to endNode with its distance,
         * or an empty path if endNode is not reachable
         */
        private Path calculateShortestPath(Node startNode, Node endNode) {
            PathNode[] path = new PathNode[nodes.size()];
            for (int i = 0; i < path.length; i++) {
                path[i] = new PathNode();
            }
            // The search runs backwards from endNode, so each node's iNextNode points one hop
            // closer to endNode; walking iNextNode from startNode then yields the path in forward
            // order, ending at endNode whose iNextNode stays -1.
            path[endNode.index].distance = 0;
            path[endNode.index].isPermanent = true;

            int iWorkingNode = endNode.index;
            for (; iWorkingNode != startNode.index; ) {
                processAdjacentNodes(path, iWorkingNode);
                int iNewWorkingNode = findNewWorkingNode(path, iWorkingNode);

                // findNewWorkingNode returns its input unchanged when no non-permanent node has a
                // finite distance, meaning startNode cannot be reached; the loop stops and an
                // empty path with distance 0 is returned.
                if (iNewWorkingNode == iWorkingNode) { // NOT found
                    break;
                }
                iWorkingNode = iNewWorkingNode;
                path[iWorkingNode].isPermanent = true;
            }
            long distance = 0;
            List<Node> result = new ArrayList<>();
            // Reaching startNode makes its distance final, because Dijkstra fixes a node only when
            // no shorter tentative distance remains; this holds only while link distances are
            // non-negative.
            if (iWorkingNode == startNode.index) { // found
                for (int iNode = startNode.index; iNode != -1; iNode = path[iNode].iNextNode) {
                    result.add(nodes.get(iNode));
                }
                distance = path[startNode.index].distance;
            }
            return new Path(result, distance);
        }

        private void processAdjacentNodes(PathNode[] path, int iWorkingNode) {
            PathNode workingNode = path[iWorkingNode];

            for (int iNode = 0; iNode < nodes.size(); iNode++) {
                PathNode adjacentNode = path[iNode];

                // A zero entry in the distance matrix means no link, so a link whose latency is 0
                // is treated as absent, and the default link distance of -1 would count as a
                // negative edge.
                if (distances[iWorkingNode][iNode] == 0 || adjacentNode.isPermanent) {
                    continue;
                }
                int adjacentNodeDistance = workingNode.distance + distances[iWorkingNode][iNode];
                if (adjacentNodeDistance < adjacentNode.distance) {
                    adjacentNode.iNextNode = iWorkingNode;
                    adjacentNode.distance = adjacentNodeDistance;
                }
            }
        }

        private int findNewWorkingNode(PathNode[] path, int iWorkingNode) {
            int minDistance = PathNode.INFINITY;
            for (int iNode = 0; iNode < nodes.size(); iNode++) {
                PathNode node = path[iNode];
                if (!node.isPermanent && (node.distance < minDistance)) {
                    minDistance = node.distance;
                    iWorkingNode = iNode;
                }
            }
            return iWorkingNode;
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
        
        InstantMFSession(User user, String launchNodeName) {
            // Without a caller's session, the instant session is routed, carries no session name
            // and names the runtime context as its component.
            super("Instant", "RuntimeContext", user, true, null, launchNodeName);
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

    /**
     * Broadcast SLANG operation request.
     * 
     * @param statement the SLANG operation
     * @param session current SLANG session 
     * @param timeout processing timeout in milliseconds
     * @param mnodesOnly whether the operation is for manager nodes only
     * @return map with the converted responses (or null)
     * @exception Exception if an error occurs
     */
    Map<String, Object> broadcastSlangRequest(SLStatement statement, MFSession session, long timeout, boolean mnodesOnly) throws Exception {
        
        // 143: SLANG operation event
        Map<FabricAddress, Object> responses = doBroadcastWithAckToNodesUser(143, new SlangData(statement, session, timeout), timeout, mnodesOnly);
        
        return responses != null ? convertBroadcastResponse(responses) : null;
    }
    
    /**
     * Listener for broadcast SLANG operations.
     */
    private class SlangOperationEventListener extends UserInternalEventListenerWithAck<SlangData, ExchangeConnection> {
        
        @Override
        Object onEventWithAck(FabricAddress sourceAddress, SlangData data, ExchangeConnection connection) throws Exception {
            return invokeSlangRequest(data);
        }

        @Override
        void logReceived(FabricAddress sourceAddress, SlangData data) {
            // Sysadmin requests and show-usage operations are not logged on receipt.
            if (!RuntimeExchange.suppressLog(data)) {
                logDebug("SLANG broadcast operation '" + data.statement.getName() + "' (by user " + data.session.getOwnerName() + ") received from " +
                                                         getNodeRecipient(sourceAddress));
            }
        }

        @Override
        void logReplied(SlangData data) {
        }
    }
    
    /**
     * Invoke a SLANG operation as the owner of the given session.
     * 
     * @param statement the SLANG operation
     * @param session current SLANG session 
     * @param timeout processing timeout in milliseconds
     * @return SLANG operation response
     * @exception Exception if an error occurs
     */
    SLResponse invokeSlangRequest(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The operation runs as the session's owner, so its rights apply on this node.
        return context.getLexiconProcessor().invoke(statement, new InstantMFSession(session, getUser(session.getOwnerName()), getNodeName()), timeout);
    }
    
    private SLResponse invokeSlangRequest(SlangData data) throws Exception {
        // A diagnostic session is replaced by a fresh diagnostic one; any other session keeps its
        // component, routing and session name.
        User user = getUser(data.session.getOwnerName());
        
        // invoke the SLANG request on the local node as the session owner
        return context.getLexiconProcessor().invoke(data.statement, 
                                                    data.session.isDiagnostic() ? new DiagnosticInstantMFSession(user, getNodeName()) :
                                                                                  new InstantMFSession(data.session, user, getNodeName()), 
                                                    data.timeout);
    }
    
    /**
     * Invoke a SLANG operation as the context user.
     * 
     * @param statement the SLANG operation
     * @param timeout processing timeout in milliseconds
     * @return SLANG operation response
     * @exception Exception if an error occurs
     */
    private SLResponse invokeSlangRequest(SLStatement statement, long timeout) throws Exception {
        
        // invoke the SLANG request on the local node as the context user
        return context.getLexiconProcessor().invoke(statement, new InstantMFSession(getUser(context.getUserName()), getNodeName()), timeout);
    }

    private User getUser(String user) throws Exception {
        // no user when security is disabled
        return context.isSecurityEnabled() ? context.securityManagerImpl.doGetUser(user) : null;
    }
    
    @Override
    boolean suppressLog(Object data) {
        // SLANG requests and drop box table synchronization data are not logged here
        return data instanceof SlangData || data instanceof DropBoxTableManager.DropBoxTableSynchronizationData;
    }
    
    private static boolean suppressLog(SlangData data) {
        return SecurityManagerImpl.isSysadmin(data.session.getOwnerName()) || data.statement instanceof AbstractShowUsageOperation.Definition;
    }
    
    List<ConfigurationParameter> getDynamicParameters(boolean skipThreadIds) {
        List<ConfigurationParameter> parameters = new ArrayList<>();
        addParameter("Node Name", getNodeName(), parameters);
        addParameter("Peer State", getPeerState(), parameters);
        addParameter("Node Address", getNodeAddress(), parameters);

        // The token fields are listed only while token passing is active; otherwise only name,
        // peer state and address appear.
        if (sysplexSynchronizer.isTokenActive) {
            addParameter("Is Root", sysplexSynchronizer.isRoot, parameters);
            addParameter("Has Token", sysplexSynchronizer.hasToken, parameters);
            addParameter("Token Id", sysplexSynchronizer.tokenId, parameters);
            addParameter("Token Packet", Utils.toString(sysplexSynchronizer.tokenPacket, ""), parameters);
            addParameter("Token Destination", formatTokenDestination(), parameters);
            addParameter("Token Receipt Time", getTokenTimestamp(sysplexSynchronizer.tokenReceiptTime), parameters);
            addParameter("Token Holding Time", getTokenTime(sysplexSynchronizer.getTokenHoldingTime()), parameters);
            addParameter("Token Sending Time", getTokenTimestamp(sysplexSynchronizer.tokenSendingTime), parameters);
            addParameter("Token Absence Time", getTokenTime(sysplexSynchronizer.getTokenAbsenceTime()), parameters);
            addWorkerParameter("Token Sender", sysplexSynchronizer.tokenSender, parameters, skipThreadIds);
            addWorkerParameter("Token Processor", sysplexSynchronizer.tokenProcessor, parameters, skipThreadIds);
            addWorkerParameter("Token Monitor", sysplexSynchronizer.tokenMonitor, parameters, skipThreadIds);
            addParameter("Join", formatInProgress(sysplexSynchronizer.joinInProgress), parameters);
            addForcedDisconnectionParameter(parameters, skipThreadIds);
        }
        
        return parameters;
    }
    
    private String formatTokenDestination() {
        FabricNode fabricNode = getFabricNode(sysplexSynchronizer.tokenDestination);
        // A destination that is no known node is shown as its bare address.
        return fabricNode != null ? fabricNode.getName() + "(" + sysplexSynchronizer.tokenDestination + ")" : sysplexSynchronizer.tokenDestination.toString();
    }
    
    private static String convertActive(boolean isActive) {
        return isActive ? "Active" : "Inactive";
    }
    
    private static String formatInProgress(boolean inProgress) {
        return inProgress ? "In Progress" : "Absent";
    }
    
    private static void addWorkerParameter(String name, IWorker worker, List<ConfigurationParameter> parameters, boolean skipThreadId) {
        // A null worker is reported as "Inactive" and gets no thread id entry.
        addParameter(name, convertActive(worker != null), parameters);
        if (!skipThreadId && worker != null) {
            addParameter(name + " Thread Id", worker.getThread().getId(), parameters);
        }
    }
    
    private void addForcedDisconnectionParameter(List<ConfigurationParameter> parameters, boolean skipThreadId) {
        addParameter("Forced Disconnection", formatInProgress(sysplexSynchronizer.forcedDisconnectInProgress), parameters);
        // The processor is listed only while a forced disconnection is in progress.
        if (sysplexSynchronizer.forcedDisconnectInProgress) {
            addWorkerParameter("Forced Disconnection Processor", sysplexSynchronizer.forcedDisconnectProcessor, parameters, skipThreadId);
        }
    }
    
    List<ConfigurationParameter> getDynamicParametersSummary() {
        return getDynamicParametersSummary(null);
    }

    private List<ConfigurationParameter> getDynamicParametersSummary(List<TokenMonitorResult> tokenMonitorResults) {
        // A caller that passes a result list asks for the advisory form and gets every node's
        // result back in that list; without a list the request counts as a SLANG request.
        TokenMonitorData.Action action = tokenMonitorResults != null ? TokenMonitorData.Action.ADVISORY : TokenMonitorData.Action.SLANG;
        List<ConfigurationParameter> parameters = new ArrayList<>();
        addParameter("Peer State", getPeerState(), parameters);
        
        if (inSysplex()) {
            // start with the locally recorded token times
            TokenMonitorResult tmr = new TokenMonitorResult(
                sysplexSynchronizer.hasToken,
                sysplexSynchronizer.tokenReceiptTime,
                sysplexSynchronizer.getTokenHoldingTime(),
                sysplexSynchronizer.tokenSendingTime,
                sysplexSynchronizer.getTokenAbsenceTime()
            );
            // In advisory mode the local result is added first, so the list always holds this
            // node's entry followed by one entry per node that replied.
            if (action == TokenMonitorData.Action.ADVISORY) {
                setExtendedData(tmr);
                tokenMonitorResults.add(tmr);
            }
            
            // Long.MAX_VALUE means no absence time was reported yet; if it stays there the token
            // reads as "Lost", since it is larger than any timeout.
            long tokenAbsenceTime = Long.MAX_VALUE;
            FabricAddress tokenLocation = sysplexSynchronizer.hasToken ? node.getFabricAddress() : null;
            // Until a holder or a more recent receipt is found, this node counts as the last
            // location of the token.
            FabricAddress tokenLastLocation = node.getFabricAddress();
            Set<FabricAddress> unreachableNodes = new HashSet<>();
            
            // When the token is held here and the request comes from SLANG, the other nodes' token
            // times are not needed, so a plain acknowledgement broadcast only finds the
            // unreachable nodes.
            if (tokenLocation != null && action == TokenMonitorData.Action.SLANG) {
                // the token is local and the request is issued via SLANG so only the unreachable nodes are needed
                getMissingNodes(unreachableNodes);
            }
            else {
                // 136: token monitor event
                Map<FabricAddress, Object> responses = broadcastWithAckToNodes(136, new TokenMonitorData(sysplexSynchronizer.tokenId, action), fastReplyTimeout);
                // A null response map adds no data; the local times and this node as last location
                // stay in force.
                if (responses != null) {
                    for (Map.Entry<FabricAddress, Object> e : responses.entrySet()) {
                        // the node did not reply
                        if (e.getValue() instanceof MissingAck) {
                            unreachableNodes.add(e.getKey());
                        }
                        else if (e.getValue() instanceof TokenMonitorResult) {
                            TokenMonitorResult currentTmr = (TokenMonitorResult)e.getValue();
                            // a node holding the token provides the result
                            if (currentTmr.hasToken) {
                                // A holder's result replaces whatever was kept before, and later
                                // nodes without the token no longer change it, because
                                // tokenLocation is now set.
                                tmr = currentTmr;
                                tokenLocation = tokenLastLocation = e.getKey();
                            }
                            else if (tokenLocation == null) {
                                // no holder found yet: keep the minimum absence time and the most recent receipt
                                if (currentTmr.tokenAbsenceTime < tokenAbsenceTime) {
                                    tokenAbsenceTime = currentTmr.tokenAbsenceTime;
                                }
                                // The reply with the latest receipt time marks the node that last
                                // saw the token; a tie keeps the earlier choice.
                                if (currentTmr.tokenReceiptTime > tmr.tokenReceiptTime) {
                                    tmr = currentTmr;
                                    tokenLastLocation = e.getKey();
                                }
                            }
                            
                            // Advisory mode records every result that arrived, including those
                            // from nodes without the token.
                            if (action == TokenMonitorData.Action.ADVISORY) {
                                tokenMonitorResults.add(currentTmr);
                            }
                        }
                    }
                }
            }

            // output final results
            addParameter("Root Node", getFabricNodeName(sysplexSynchronizer.getRootNode()), parameters);
            addParameter("Token Id", sysplexSynchronizer.tokenId, parameters);
            if (tokenLocation != null) {
                addParameter("Token State", "Active", parameters);
                addParameter("Token Location", getFabricNodeName(tokenLocation), parameters);
            }
            else {
                // the token counts as lost only when its absence exceeds the fast reply timeout
                addParameter("Token State", tokenAbsenceTime > fastReplyTimeout ? "Lost" : "Uncertain", parameters);
                addParameter("Token Last Location", getFabricNodeName(tokenLastLocation), parameters);
            }
            
            // add token times
            addTokenTimes(tmr, parameters);
            
            // add unreachable nodes, if any
            List<String> unreachableNodeNames = unreachableNodes.stream().map(this::getFabricNodeName).collect(Collectors.toList());
            // The list goes out even when it is empty, so the "Unreachable Nodes" entry is always
            // present.
            addParameter("Unreachable Nodes", unreachableNodeNames, parameters);
        }
        
        return parameters;
    }
    
    private static void addTokenTimes(TokenMonitorResult tmr, List<ConfigurationParameter> parameters) {
        addParameter("Token Receipt Time", getTokenTimestamp(tmr.tokenReceiptTime), parameters);
        addParameter("Token Holding Time", getTokenTime(tmr.tokenHoldingTime), parameters);
        addParameter("Token Sending Time", getTokenTimestamp(tmr.tokenSendingTime), parameters);
        addParameter("Token Absence Time", getTokenTime(tmr.tokenAbsenceTime), parameters);
    }
    
    private void getMissingNodes(Set<FabricAddress> missingNodes) {
        // 134: nodes that do not acknowledge this broadcast are missing
        Map<FabricAddress, Object> responses = broadcastWithAckToNodes(134, null);
        if (responses != null) {
            // Only the addresses are used; the content of the acknowledgements is ignored.
            missingNodes.addAll(responses.entrySet().stream().filter(e -> e.getValue() instanceof MissingAck).map(Map.Entry::getKey).collect(Collectors.toList()));
        }
    }
    
    private String getFabricNodeName(FabricAddress nodeAddress) {
        // The local address is matched first because the node itself may not be found by a fabric
        // node lookup.
        if (nodeAddress.equals(getNodeAddress())) {
            return getNodeName();
        }
        FabricNode fabricNode = getFabricNode(nodeAddress);
        // An address that resolves to no known node is shown as "N/A".
        return fabricNode != null ? fabricNode.getName() : "N/A";
    }
    
    private String getFabricNodePrintName(FabricAddress nodeAddress) {
        if (nodeAddress.equals(getNodeAddress())) {
            return getNodePrintName();
        }
        FabricNode fabricNode = getFabricNode(nodeAddress);
        // A known remote node is shown with this node's print name, and an unknown one with the
        // name derived from its address.
        return fabricNode != null ? getNodePrintName() : FabricNode.getPrintName(nodeAddress.toString());
    }
    
    private static String getTokenTimestamp(long timestamp) {
        // A timestamp of zero or less means the event never happened and is shown as "N/A";
        // SimpleDateFormat is not thread safe, so this shared formatter must only be used in ways
        // that avoid concurrent calls.
        return timestamp > 0 ? TIME_FORMAT.format(new Date(timestamp)) : "N/A";
    }

    private static String getTokenTime(long time) {
        // For example, 250 becomes "250 milliseconds"; zero or negative becomes "N/A".
        return time > 0 ? time + " milliseconds" : "N/A";
    }
    
    <TReply> List<TReply> broadcastModeratorRequest(FabricAddress excludeDestination, String methodName, Class[] parameterTypes, Object... parameters) {
        List<TReply> combinedResponse = new ArrayList<>();
        // 54: moderator operation event
        Map<FabricAddress, Object> broadcastResponses = broadcastWithAckToClients(54, new ModeratorOperationData(methodName, parameterTypes, parameters), excludeDestination);
        if (broadcastResponses != null) {
            // Only replies that are lists are merged; missing acknowledgements and other values
            // are dropped, so the result may be empty but is never null.
            broadcastResponses.entrySet().stream().filter(e -> e.getValue() instanceof List).forEach(e -> combinedResponse.addAll((List)e.getValue()));
        }
        return combinedResponse;
    }
    
    /** Request listener for moderator operations. */
    private class ModeratorOperationRequestListener extends InternalRequestListener<ModeratorOperationData, ExchangeConnection> {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, ModeratorOperationData data, ExchangeConnection connection) throws Exception {
            return createInternalEvent(invokeModeratorOperation(sourceAddress, data));
        }
    }

    /** Event listener with acknowledgement for moderator operations. */
    private class ModeratorOperationEventListener extends InternalEventListenerWithAck<ModeratorOperationData, ExchangeConnection> {
        @Override
        Object onEventWithAck(FabricAddress sourceAddress, ModeratorOperationData data, ExchangeConnection connection) throws Exception {
            return invokeModeratorOperation(sourceAddress, data);
        }
    }

    private Object invokeModeratorOperation(FabricAddress sourceAddress, ModeratorOperationData data) throws ExchangeException {
        try {
            // Generic requests call a ModeratorImpl method on the moderator; all others call a
            // FabricNode method on the node, looked up reflectively by name and exact parameter
            // types.
            if (data.generic) {
                return ModeratorImpl.class.getDeclaredMethod(data.methodName, data.parameterTypes).invoke(moderator, data.parameters);
            }
            else {
                // a null leading address parameter is replaced with the request's source address
                if (data.parameterTypes.length > 0 && data.parameterTypes[0] == FabricAddress.class && data.parameters[0] == null) {
                    // The array is changed in place, so the data object carries the source address
                    // after the call.
                    data.parameters[0] = sourceAddress;
                }
                return FabricNode.class.getDeclaredMethod(data.methodName, data.parameterTypes).invoke(node, data.parameters);
            }
        } catch (Throwable t) {
            // Every failure, including reflective lookup and invocation errors, is wrapped and
            // reported under the name of event 54.
            throw new ExchangeException("Processing of internal request [" + INTERNAL_EVENT_NAMES.get(54) + "] failed.", t);
        }
    }
    
    @Override
    EventFlowMap getEventFlowMap(boolean internal) {
        return eventFlowMap.normalize(internal);
    }
    
    @Override
    EventFlowMap getMergedEventFlowMap(boolean all) {
        EventFlowMapImpl map = (EventFlowMapImpl)getEventFlowMap(all);
        // The remote nodes build their maps with the same flag through the generic moderator call,
        // so each map matches the local view.
        Map<FabricAddress, Object> responses = broadcastWithAckToNodes(54, new ModeratorOperationData(true, "doGetEventFlowMap", 
                                                                                                      new Class[] { boolean.class }, all));
        if (responses != null) {
            // Replies that are not event flow maps, such as missing acknowledgements, are skipped,
            // so unreachable nodes add nothing to the merged map.
            responses.values().stream().filter(r -> r instanceof EventFlowMapImpl).forEach(m -> map.merge((EventFlowMapImpl)m));
        }
        return map;
    }
    
    boolean existsEventFlows(String eventTypeId, boolean inSysplex) {
        // A local match ends the check without a broadcast.
        if (doExistsEventFlows(eventTypeId)) {
            return true;
        }
        if (!inSysplex) {
            return false;
        }
        // 149: event flow existence check
        Map<FabricAddress, Object> responses = broadcastWithAckToNodes(149, eventTypeId);
        // Only a Boolean true counts; missing acknowledgements and null responses count as no
        // flows.
        return responses != null && responses.values().stream().anyMatch(r -> r instanceof Boolean && ((Boolean)r).booleanValue());
    }
    
    private class CheckEventFlowsEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {
        
        @Override
        Object onEventWithAck(FabricAddress sourceAddress, String eventTypeId, ExchangeConnection connection) throws Exception {
            return doExistsEventFlows(eventTypeId);
        }
    }

    private boolean doExistsEventFlows(String eventTypeId) {
        return getEventFlowMap(true).existsEventFlows(eventTypeId);
    }
    
    void closeAccessors(List<String> accessorNames) {
        // Called on the requesting node, so accessors on remote nodes are closed as well.
        doCloseAccessors(accessorNames, false);
    }
    
    private class CloseAccessorsRequestListener extends InternalRequestListener<List<String>, ExchangeConnection> {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, List<String> accessorNames, ExchangeConnection connection) throws Exception {
            // Run on behalf of another node, so the work stays local; passing false here would
            // send the request on again.
            doCloseAccessors(accessorNames, true);
            return EmptyEvent.defaultInstance;
        }
    }

    /**
     * Close specified accessors.
     * 
     * @param accessorNames the names of accessors to be closed
     * @param localOnly whether to only close accessors on the local node
     */
    private void doCloseAccessors(List<String> accessorNames, boolean localOnly) {
        
        Map<ComponentReference, List<String>> localNodeAccessors = new HashMap<>();
        Map<ComponentReference, List<String>> remoteClientAccessors = new HashMap<>();
        // A null map tells resolveAccessors to skip accessors that belong to remote nodes.
        Map<FabricAddress, List<String>> remoteNodeAccessors = localOnly ? null : new HashMap<>();
        resolveAccessors(accessorNames, localNodeAccessors, remoteClientAccessors, remoteNodeAccessors);
        
        // close all accessors for components that are local
        closeLocalAccessors(localNodeAccessors);

        // close accessors of remote clients connected to this node
        closeRemoteClientAccessors(remoteClientAccessors);
        
        // accessors on other nodes are only closed when not restricted to the local node
        if (!localOnly) {
            // Remote accessors are grouped by node address, so each node gets one request covering
            // all of its accessors.
            closeRemoteNodeAccessors(remoteNodeAccessors);
        }
    }
    
    /**
     * Resolve each of the given {@code accessorNames} to <em>local node</em> ({@code localNodeAccessors}), <em>remote client</em> 
     * ({@code remoteClientAccessors}) or <em>remote node</em> ({@code remoteNodeAccessors}).
     * 
     * @param accessorNames the set of accessor names
     * @param localNodeAccessors accessor names keyed by local components
     * @param remoteClientAccessors accessor names keyed by remote connected components
     * @param remoteNodeAccessors accessor names keyed by addresses of remote nodes (null to skip them)
     */
    private void resolveAccessors(List<String> accessorNames, Map<ComponentReference, List<String>> localNodeAccessors,
                                                              Map<ComponentReference, List<String>> remoteClientAccessors,
                                                              Map<FabricAddress, List<String>> remoteNodeAccessors) {
        for (String e : accessorNames) {
            // Names whose component cannot be found are skipped without an error.
            ComponentReference c = moderator.lookupComponent(ModeratorUtils.extractComponentNameFromConsumerName(e));
            if (c != null) {
                if (isLocal(c.getAddress())) {
                    // Components that are local but use the remote client model are closed through
                    // their client connection rather than as local node components.
                    addLocalNodeAccessor(e, c, c.getModel() == ComponentModel.REMOTE_CLIENT ? remoteClientAccessors : localNodeAccessors);
                    continue;
                }
                // Remote components are only collected when the caller supplied a map for them.
                if (remoteNodeAccessors != null) {
                    addRemoteNodeAccessor(e, c, remoteNodeAccessors);
                }
            }
        }
    }
    
    private void addLocalNodeAccessor(String accessorName, ComponentReference c, Map<ComponentReference, List<String>> result) {
        if (!result.containsKey(c)) {
            result.put(c, new ArrayList<>());
        }
        result.get(c).add(accessorName);
    }
    
    private void addRemoteNodeAccessor(String accessorName, ComponentReference c, Map<FabricAddress, List<String>> result) {
        // Accessors are grouped by the node that hosts the component, not by the component's own
        // address.
        FabricAddress nodeAddress = c.getAddress().getNodeAddress();
        if (!result.containsKey(nodeAddress)) {
            result.put(nodeAddress, new ArrayList<>());
        }
        result.get(nodeAddress).add(accessorName);
    }

    private void closeLocalAccessors(Map<ComponentReference, List<String>> accessors) {
        synchronized (accessorsMutex) {
            for (Map.Entry<ComponentReference, List<String>> entry : accessors.entrySet()) {
                closeLocalAccessors((ComponentReferenceImpl) entry.getKey(), entry.getValue());
            }
        }
    }

    private void closeRemoteClientAccessors(Map<ComponentReference, List<String>> accessors) {
        for (Map.Entry<ComponentReference, List<String>> entry : accessors.entrySet()) {
            try {
                final ExchangeConnection connection = getClient(entry.getKey().getAddress());
                if (connection != null) {
                    connection.raiseInternalRequest(56, entry.getValue());
                }
            } catch (Exception e) {
                logInternalRequestError(e, 56);
            }
        }
    }

    private void closeRemoteNodeAccessors(Map<FabricAddress, List<String>> accessors) {
        for (Map.Entry<FabricAddress, List<String>> entry : accessors.entrySet()) {
            try {
                raiseInternalRequest(entry.getKey(), 56, entry.getValue());
            } catch (Exception e) {
                logInternalRequestError(e, 56);
            }
        }
    }

    private FabricExchangeAdvisory onExchangeUpdate(FabricExchangeState state, String message, String detailedMessage, boolean withFullInfo) {
        RowSet summaryInfo = null;
        RowSet fullInfo = null;
        RowSet jvmStats = null;

        // Failing to gather full state is logged, and the advisory is still raised with null info
        // sets.
        if (withFullInfo) {
            try {
                // Get the full Exchange state
                List<TokenMonitorResult> results = new ArrayList<TokenMonitorResult>();
                List<ConfigurationParameter> summaryParameters = getDynamicParametersSummary(results);
                summaryInfo = ShowExchangeStateOperation.addParameters(summaryParameters);

                fullInfo = new RowSet(ShowExchangeStateOperation.createResultDescriptor());
                jvmStats = new RowSet(ShowStatsOperation.createResultDescriptor());

                boolean firstIteration = true;
                // Column headers are written only for the first node's parameters; later nodes
                // append rows under them.
                for (TokenMonitorResult result : results) {
                    ShowExchangeStateOperation.addParameters(result.parameters, fullInfo, !firstIteration);
                    jvmStats.addAll(result.jvmStats);
                    firstIteration = false;
                }
            } catch (Exception e) {
                logException(e, true, "Obtaining global Exchange state failed.");
            }
        }

        FabricExchangeAdvisory result = new FabricExchangeAdvisory(getNodeName(), state, message, detailedMessage, summaryInfo, fullInfo, jvmStats);
        onExchangeUpdate(result);
        return result;
    }

    /**
     * Runs asynchronously, so failures here are logged and never reach the caller.
     */
    private void onExchangeUpdate(final FabricExchangeAdvisory advisory) {
        // raise it in the system thread pool so the caller doesn't need to wait
        executeInSystemThreadPool(() -> {
            try {
                // The advisory is coalesced before it is raised.
                coalesce(advisory); // Coalesce the advisory
                raiseEvent(advisory, node.getFabricAddress(), EventScope.GLOBAL);
            }
            catch (Throwable e) {
                logException(e, true);
                logError("Raising advisory '" + advisory.getEventId() + "' failed.");
            }
        });
    }

    // Returns the token ring, each pair defining a (source node, destination node) connection
    List<Pair<String, String>> getTokenRing() {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        Set<FabricAddress> addresses = new TreeSet<FabricAddress>(getNodeAddresses());

        // The emptiness check runs before this node is added, so a node alone in the fabric gets
        // no ring at all.
        if (!addresses.isEmpty()) {
            addresses.add(getNodeAddress()); // Add this node to the ring

            Iterator<FabricAddress> iter = addresses.iterator();

            String sourceNode = getFabricNodeName(iter.next());
            String firstNode = sourceNode;
            String destinationNode = "N/A";

            while (iter.hasNext()) {
                destinationNode = getFabricNodeName(iter.next());

                result.add(new Pair<String, String>(sourceNode, destinationNode));
                sourceNode = destinationNode;
            }

            // Close the ring

            result.add(new Pair<String, String>(sourceNode, firstNode));
        }

        return result;
    }

    private static class RoutedContainerRequestData extends CloneableDataObject {

        byte[] data;
        long timeout;

        RoutedContainerRequestData(byte[] data, long timeout) {
            this.data = data;
            this.timeout = timeout;
        }
    }

    Object invokeRoutedContainerRequest(String nodeName, byte[] data, long timeout) throws Exception {
        return raiseInternalRequest(nodeName, 147, new RoutedContainerRequestData(data, timeout), timeout); // Get the invocation result
    }

    private class RoutedContainerRequestRequestListener extends InternalRequestListener<RoutedContainerRequestData, ExchangeConnection> {

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, RoutedContainerRequestData data, ExchangeConnection connection) throws Exception {
            // Invoke the container request. Allow to throw exceptions from the action up to exchange.
            return createInternalEvent(context.container.invokeRoutedRequest(data.data, data.timeout));
        }
    }

    Map<String, Object> broadcastRoutedContainerRequest(byte[] data, long timeout, boolean mnodesOnly) throws Exception {
        Map<FabricAddress, Object> acks = doBroadcastWithAckToNodesUser(147, new RoutedContainerRequestData(data, timeout), timeout, mnodesOnly);

        // Convert acks from Map<FabricAddress, Object> -> Map<String, Object>

        return acks != null ? convertBroadcastResponse(acks) : null;
    }

    private class RoutedContainerRequestEventListener extends UserInternalEventListenerWithAck<RoutedContainerRequestData, ExchangeConnection> {

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, RoutedContainerRequestData data, ExchangeConnection connection) throws Exception {
            // Invoke the container request. Allow to throw exceptions from the action up to exchange.
            return context.container.invokeRoutedRequest(data.data, data.timeout);
        }
    }

    void invokeApiKeyReplicationRequest(AbstractApiKeyManager.ApiKeyReplicationRequestData data) throws Exception {
        broadcastToNodes(148, data, false);
    }

    private class ApiKeyReplicationRequestEventListener extends InternalEventListener<AbstractApiKeyManager.ApiKeyReplicationRequestData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, AbstractApiKeyManager.ApiKeyReplicationRequestData data, ExchangeConnection connection) throws Exception {
            // Invoke the request. Allow to throw exceptions from the manager up to exchange
            ((AbstractApiKeyManager)context.getHTTPAuthenticationManager().getApiKeyManager()).invokeApiKeyReplicationRequest(data);
        }
    }

    // DropBox table synchronization events
    //

    void invokeDropBoxTableSynchronizationEvent(DropBoxTableManager.DropBoxTableSynchronizationData data) throws Exception {
        broadcastToNodes(154, data, false);
    }

    Object invokeDropBoxTableSynchronizationRequest(FabricNode node, DropBoxTableManager.DropBoxTableSynchronizationData data) throws Exception {
        return raiseInternalRequest(node.getName(), 155, data);
    }

    private class DropBoxTableSynchronizationRequestListener extends InternalRequestListener<DropBoxTableManager.DropBoxTableSynchronizationData, ExchangeConnection> {

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, DropBoxTableManager.DropBoxTableSynchronizationData data, ExchangeConnection connection) throws Exception {
            // Invoke the request. Allow to throw exceptions from the manager up to exchange
            Object result = context.getDropBoxManagerRemote().getDropBoxTableManager().invokeDropBoxTableSynchronizationRequest(data);

            return createInternalEvent(result);
        }
    }

    private class DropBoxTableSynchronizationEventListener extends InternalEventListener<DropBoxTableManager.DropBoxTableSynchronizationData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, DropBoxTableManager.DropBoxTableSynchronizationData data, ExchangeConnection connection) throws Exception {
            // Incremental sync events are dropped while a join is running, since the joining node
            // takes its table state from the join request instead.
            if (!isJoinInProgress) { // Do not apply events while join process is in progress
                // Invoke the request. Allow to throw exceptions from the manager up to exchange
                context.getDropBoxManagerRemote().getDropBoxTableManager().invokeDropBoxTableSynchronizationRequest(data);
            }
        }
    }

    List<DropBoxTable.DropBoxTableItem> invokeDropBoxItemJoinToMNodeRequest(FabricNode mnode, DropBoxTableManager.DropBoxTableSynchronizationData data) throws Exception {
        return (List<DropBoxTable.DropBoxTableItem>)raiseInternalRequest(mnode.getName(), 58, data);
    }

    private class DropBoxItemJoinToMNodeRequestListener extends InternalRequestListener<DropBoxTableManager.DropBoxTableSynchronizationData, ExchangeConnection> {

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, DropBoxTableManager.DropBoxTableSynchronizationData data, ExchangeConnection connection) throws Exception {
            // Invoke the request. Allow to throw exceptions from the manager up to exchange
            Object result = context.getDropBoxManagerRemote().getDropBoxTableManager().invokeDropBoxTableSynchronizationRequest(data);

            return createInternalEvent(result);
        }
    }

    @Override
    public void handle(OutOfMemoryError error) {
        logException(error, true);
        outOfMemory = true;
        logError("OutOfMemoryError caught. Scavenger will be stopped.");
        scavenger.stop();
    }

    private String getTimezone() {
        TimeZone tz = context.getNodeTimezone();

        // Falls back to the JVM default zone when the node has no timezone set.
        return tz != null ? tz.getID() : TimeZone.getDefault().getID();
    }

    // DataspaceManager interface
    //

    void setTimezone(AbstractDataspaceManager manager, TimeZone timezone) throws Exception {
        sysplexSynchronizer.invoke(SET_TIMEZONE_METHOD, manager, timezone);
    }

    /**
     * The local manager is updated first, then the zone ID is broadcast; peers rebuild the zone
     * from that ID.
     */
    private void doSetTimezone(AbstractDataspaceManager manager, TimeZone timezone) throws DataspaceManagerException {
        manager.doSetTimezone(timezone);

        // Broadcast timezone to nodes

        broadcastWithAckToNodes(150, timezone.getID());
    }

    private class SetTimezoneEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, String timezone, ExchangeConnection connection) throws Exception {
            doSetTimezone(timezone);
        }
    }

    private void doSetTimezone(String timezone) {
        context.getDataspaceManager().doSetTimezone(TimeZone.getTimeZone(timezone));
    }

    // Clustering
    //

    @Override
    boolean isClustered() {
        return context.isClustered();
    }

    List<String> listClusters() {
        // Returns a copy of the keys so callers can iterate while clusters are added or removed;
        // null means cluster numbering was never set up.
        return clusterNumbers != null ? new ArrayList<String>(clusterNumbers.keySet()) : null; // Do not acquire the global lock
    }

    private byte getClusterNumber(String clusterName) {
        // A null map or null cluster name yields -1. A cluster name missing from the map makes get
        // return null, and unboxing it to byte throws NullPointerException.
        return clusterNumbers != null && clusterName != null ? clusterNumbers.get(clusterName) : (byte) -1; // Do not acquire the global lock
    }

    private byte getClusterNumber(FabricNode fabricNode) {
        return getClusterNumber(fabricNode.getClusterName());
    }

    /**
     * Gives every cluster name not yet known a fresh number; names already mapped keep the number
     * they have. A null list does nothing.
     */
    private void synchronizeClusterNumbers(List<String> nodeClusters) throws ExchangeException {
        if (nodeClusters != null) {
            for (String clusterName : nodeClusters) {
                if (!clusterNumbers.containsKey(clusterName)) {
                    clusterNumbers.put(clusterName, acquireClusterNumber());
                }
            }
        }
    }

    private byte acquireClusterNumber() throws ExchangeException {
        // Allocate a unique cluster number for a new cluster

        try {
            // Without an allocator every new cluster gets -1, so those clusters share a number.
            return clusterNumberAllocator != null ? clusterNumberAllocator.getNumber() : (byte) -1;
        } catch (NumberAllocatorException e) {
            throw new ExchangeException("Allocation of cluster number failed.", e);
        }
    }

    /**
     * When updateNumbers is set, the number is taken from the node's own address rather than
     * allocated, so this node adopts the numbering already used elsewhere.
     */
    private void addFabricNodeToCluster(FabricNode fabricNode, boolean updateNumbers) {
        if (isClustered()) {
            if (updateNumbers) {
                clusterNumbers.put(fabricNode.getClusterName(), fabricNode.getFabricAddress().getClusterNumber());
            }

            // Add the node

            clusterNodes.computeIfAbsent(fabricNode.getClusterName(), k -> new HashSet<String>()).add(fabricNode.getName());
        }
    }

    private void removeFabricNodeFromCluster(FabricNode fabricNode) {
        if (isClustered()) {
            Set<String> nodes = clusterNodes.get(fabricNode.getClusterName());

            if (nodes != null) {
                nodes.remove(fabricNode.getName());

                // The cluster and its number are dropped only when its last node leaves. The
                // number is then handed back to the allocator so a later cluster can reuse it.
                if (nodes.isEmpty()) {
                    // Remove cluster

                    clusterNodes.remove(fabricNode.getClusterName());
                    clusterNumbers.remove(fabricNode.getClusterName());

                    // Release the cluster number

                    clusterNumberAllocator.releaseNumber(fabricNode.getFabricAddress().getClusterNumber());
                }
            }
        }
    }

    // Global counter operations

    private void synchronizeGlobalCounter(long newValue) {
        // The unlocked read only ever moves the counter forward; a value that is equal or lower is
        // ignored, so a stale copy cannot roll back a newer one.
        if (newValue > globalCounter) { // Do not acquire the global lock
            doUpdateGlobalCounter(newValue);
        }
    }

    private class UpdateGlobalCounterEventListener extends InternalEventListenerWithAck<Long, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, Long data, ExchangeConnection connection) throws FabricException {
            doUpdateGlobalCounter(data);
        }
    }

    private class GlobalCounterOperationRequestListener extends InternalRequestListener<GlobalCounterOperation, ExchangeConnection> {

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, GlobalCounterOperation operation, ExchangeConnection connection) throws Exception {
            return createInternalEvent(doInvoke(operation));
        }

        // Perform the global counter operation

        private long doInvoke(GlobalCounterOperation operation) {
            // Unknown operations return -1, which a caller cannot tell apart from a real counter
            // value only by its sign, because counter values never go below 0.
            switch (operation) {
                case NEXT:
                    return nextGlobalCount();
                case SHOW:
                    return showGlobalCounter();
                case RESET:
                    return resetGlobalCounterNoCheck();

                default:
                    return -1L;
            }
        }
    }

    @Override
    public long nextGlobalCount() {
        // Runs through the sysplex synchronizer, so the increment is serialized across nodes;
        // nextGlobalCountNotSync bypasses it and relies on the caller already holding that order.
        return (Long) sysplexSynchronizer.invokeWithoutException(NEXT_GLOBAL_COUNT);
    }

    protected long nextGlobalCountNotSync() {
        return doNextGlobalCount();
    }

    private long doNextGlobalCount() {
        return updateGlobalCounter(globalCounter + 1);
    }

    @Override
    public long showGlobalCounter() {
        return (Long) sysplexSynchronizer.invokeWithoutException(SHOW_GLOBAL_COUNTER);
    }

    private long doShowGlobalCounter() {
        return globalCounter;
    }

    @Override
    public long resetGlobalCounter() throws FabricExchangeException {
        // Check whether user is administrator

        if (inSysplex() && !context.securityContext.getUser().isAdministrator()) {
            throw new FabricExchangeException(6092, "User '" + context.getUserName() + "' has insufficient rights to reset the global counter.");
        }

        return resetGlobalCounterNoCheck();
    }

    long resetGlobalCounterNoCheck() {
        return (Long) sysplexSynchronizer.invokeWithoutException(RESET_GLOBAL_COUNTER);
    }

    private long doResetGlobalCounter() {
        return updateGlobalCounter(0L);
    }

    /**
     * Stores and persists first, then broadcasts the stored value, so peers receive exactly what
     * this node saved. The return value is the field after the update, e.g. a counter of 41 goes
     * to 42 for NEXT and to 0 for RESET.
     */
    private long updateGlobalCounter(long newValue) {
        doUpdateGlobalCounter(newValue);

        // Broadcast the new global counter to nodes
        broadcastWithAckToNodes(153, globalCounter);

        return globalCounter;
    }

    // Set and save the new global counter without acquiring the lock
    private void doUpdateGlobalCounter(long newValue) {
        globalCounter = newValue;
        context.saveExchange();
    }

    private void processClientThreshold(String protocol, int currentValue) {
        // Each value is checked against the '*' wildcard processor and then against the protocol's
        // own processor, so one reading can raise two advisories. An empty map skips both lookups.
        if (!clientThresholdProcessors.isEmpty()) {
            doProcessClientThreshold("*", currentValue); // Process 'all protocols' wildcard
            doProcessClientThreshold(protocol, currentValue);
        }
    }

    private void doProcessClientThreshold(String protocol, int currentValue) {
        ClientThresholdProcessor processor = clientThresholdProcessors.get(protocol);

        if (processor != null) {
            processor.process(currentValue);
        }
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe.
     */
    public static synchronized void printDebug(String message) {
        System.out.println("{" + DATE_FORMAT.format(new Date(System.currentTimeMillis())) + "} {" + Thread.currentThread() + "(" + Thread.currentThread().getId() + ")} " + message);
    }

    /**
     * Blocks until a byte arrives on standard input.
     */
    private static synchronized void pressAnyKey(String where) throws Exception {
        System.out.print("Press any key in '" + where + "':");
        System.in.read();

        printDebug("Key pressed.");
    }

    FabricAddress getTokenDestination() {
        return sysplexSynchronizer.tokenDestination;
    }

    void setTokenDestination(FabricAddress tokenDestination) {
        sysplexSynchronizer.tokenDestination = tokenDestination;
    }
}
