package com.alvitra.sef.dispatcher;
import com.alvitra.lib.numalloc.ByteNumberAllocator;
import com.alvitra.lib.numalloc.ShortNumberAllocator;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.PeerState;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;
import com.alvitra.sef.exchange.ClientThresholdAdvisory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.security.UserState;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Runtime side of the fabric exchange: holds node, client, diagnostic and unbound connection maps,
 * the number allocators and the join, detach and shutdown flags, and also serves as the exchange's
 * event publisher and out-of-memory handler. Fields marked transient are left out when the
 * exchange is serialized, so only identity, registration settings, counters, intervals, advanced
 * parameters and client thresholds carry over.
 */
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

}
