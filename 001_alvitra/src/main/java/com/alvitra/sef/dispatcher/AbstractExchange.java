/*
 * Holds the state shared by the fabric exchange: thread-pool settings, a registry of fabric nodes
 * kept by address and by name, integer-keyed listeners for internal events and requests, global
 * data constraints, and the framing of events sent over network connections. Subclasses supply
 * connections, consumer registration and change notification through abstract hooks. init() must
 * run first: initCore() converts timeouts, builds the serializer and connection factory and caches
 * the empty event's bytes, then the maps are created and the subclass registers its listeners.
 * start() and stop() toggle isStarted, which gates system advisories, and destroy() releases the
 * connection factory and system pool.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.FabricThreadPool;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.dispatcher.RequestException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.filter.FilterMap;
import com.alvitra.lib.selector.SelectorExternalDataSource;
import com.alvitra.lib.selector.SelectorInValues;
import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.java.AbstractSerialSupport;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.EventCache;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.RangeConstraint;
import com.alvitra.sef.Version;
import com.alvitra.sef.coherence.CoherenceAgentAdvisory;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.group.FabricGroupManagerException;
import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.tlp.ClientConnectionChannel;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.ConnectionFactory;
import com.alvitra.sef.network.tlp.ConnectionStateHandler;
import com.alvitra.sef.network.tlp.PacketHandler;
import com.alvitra.sef.network.tlp.ServerConnectionChannel;
import com.alvitra.sef.network.tlp.impl.ConnectionChannelFactory;
import com.alvitra.sef.network.tlp.impl.ConnectionFactoryImpl;
import com.alvitra.sef.network.tlp.impl.ConnectionImpl;
import com.alvitra.sef.network.tlp.impl.ServerConnectionChannelImpl;
import com.alvitra.sef.network.tlp.impl.TLPPacketHandler;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Abstract base class of the fabric exchange.
 */
abstract class AbstractExchange extends AbstractFabricContextFactory implements ExchangeEventPublisher
{

  ///////////////////////////////
  ///////////////////////////////
  // Parameters:
  //
  Integer workerPoolSize           = 100;
  /**
   * The worker settings are boxed Integers so they can hold null; initConfigurationParameters
   * replaces a null with the same default the field starts with and logs a warning. workerPoolSize
   * and workerPoolType become the connection factory's request thread pool, while the two
   * threshold values are only exposed through getters in this class.
   */
  ThreadPoolType workerPoolType    = FabricExchange.DEFAULT_WORKER_POOL_TYPE;
  Integer workerPoolSizeThreshold  = 50;
  Integer workerQueueSizeThreshold = 10;

  /**
   * systemWorkerPoolSize and systemWorkerPoolType size the separate "EXCH:System" pool that runs
   * advisories, error notifications and other system tasks; changing either through its setter
   * stops that pool and builds a new one.
   */
  Integer systemWorkerPoolSize  = 25;
  ThreadPoolType systemWorkerPoolType = FabricExchange.DEFAULT_SYSTEM_WORKER_POOL_TYPE;

  // Timeouts (in seconds, converted to milliseconds in initCore()):
  //
  transient long connectionTimeout = 10L;
  /**
   * The multiplication in initCore happens only while serializer is still null, so a replyTimeout
   * of 10 becomes 10000 once and a repeated init does not scale it again. replyTimeout is the
   * default for internal requests, while fastReplyTimeout and longReplyTimeout serve
   * raiseFastInternalRequest and raiseLongInternalRequest.
   */
  transient long replyTimeout      = 10L;
  transient long fastReplyTimeout  = 5L;
  transient long longReplyTimeout = 30L;


  /** Local node in this context. */
  transient FabricNode node;

  /** Map of resolved <code>FabricNode</code> instances. */
  private transient Map<FabricAddress, FabricNode> fabricNodes;
  /**
   * Second index over the same nodes, keyed by node name. addFabricNodeInstance,
   * removeFabricNodeInstance and clearFabricNodes change both maps under fabricNodesMutex so the
   * two indexes stay in step, while single lookups read the concurrent maps without taking the
   * mutex.
   */
  private transient Map<String, FabricNode> fabricNodesByName;

  /** Synchronization mutex to work with {@link #fabricNodes}. */
  transient Object fabricNodesMutex;

 /** Global data constraints store. */
  transient ExchangeDataConstraintStore globalDataConstraintStore;

  /** Map of global <code>FabricDomainConstraint</code> references. */
  transient Map<String, DomainConstraintReferenceImpl> globalDomainConstraints;

  /** Map of global <code>FabricRangeConstraint</code> references. */
  transient Map<String, RangeConstraintReferenceImpl> globalRangeConstraints;

  /** Moderator instance for operations with Exchange entities. */
  transient ModeratorImpl moderator;

 /** Event dispatcher. */
  transient ExchangeEventDispatcher dispatcher;

  /**
   * Listener tables keyed by the *_ID constants. They are plain HashMaps created in init() and
   * filled through addInternalEventListener and addInternalRequestListener, then read by
   * onInternalEvent and onInternalRequest to route incoming traffic.
   */
  transient Map<Integer, InternalEventListener> internalEventListeners;
  transient Map<Integer, InternalRequestListener> internalRequestListeners;

  /**
   * Pool behind executeInSystemThreadPool and raiseException; created by init(), replaced by
   * updateSystemThreadPool and stopped by doStop and destroy.
   */
  transient FabricThreadPool systemThreadPool;

  /** Serializer of exchange packets. */
  transient JSerializer serializer;

  /**
   * Created by the subclass in initConnectionFactory during initCore; updateConnectionFactory
   * pushes worker pool changes into it, so the worker setters need it to exist already.
   */
  transient ConnectionFactory connectionFactory;

  /**
   * Interval in seconds between accessor resynchronizations; setAccessorMonitor multiplies it by
   * 1000, and a value of zero or below means no monitor is kept.
   */
  transient long accessorMonitorInterval = 60L;
  transient AccessorMonitor accessorMonitor;

  /** Synchronization mutex to work with accessors. */
  transient Object accessorsMutex;

  /**
   * isInitialized guards init() and destroy() against running twice. isStarted guards start() and
   * stop() and also gates doOnUpdate, so system advisories raised while the exchange is stopped
   * are dropped.
   */
  transient boolean isInitialized = false;
  transient boolean isStarted = false;

  /**
   * Internal event and request IDs. Each is given a logged name by the static block and serves as
   * the key into internalEventListeners or internalRequestListeners and as InternalEvent.eventId
   * on the wire. They run from 1 to 58 without gaps, so the 0 of EmptyEvent and the -1 used by
   * createInternalEvent match no name added by the static block.
   */
  static final int DETACH_FROM_SYSPLEX_ID = 1;

  static final int CLIENT_CONNECT_ID = 2;

  static final int CLIENT_DISCONNECT_ID = 3;

  static final int CLIENT_CONNECT_CONFIRM_ID = 4;

  static final int NODE_DISCONNECT_ID = 5;

  static final int ADD_NODE_ID = 6;

  static final int REMOVE_NODE_ID = 7;

  static final int NODE_ADD_ENDPOINT_ID = 8;

  static final int NODE_REMOVE_ENDPOINT_ID = 9;

  static final int NODE_ADD_COMPONENT_ID = 10;

  static final int NODE_CHANGE_COMPONENT_ID = 11;

  static final int NODE_CHANGE_CONSUMER_ID = 12;

  static final int NODE_CHANGE_EVENT_CACHE_ID = 13;

  static final int CLIENT_ADD_ENDPOINT_ID = 14;

  static final int CLIENT_REMOVE_ENDPOINT_ID = 15;

  static final int CLIENT_CHANGE_COMPONENT_ID = 16;

  static final int CLIENT_CHANGE_CONSUMER_ID = 17;

  static final int NODE_ADD_DATA_CONSTRAINT_ID = 18;

  static final int NODE_REMOVE_DATA_CONSTRAINT_ID = 19;

  static final int NODE_CHANGE_DATA_CONSTRAINT_ID = 20;

  static final int CLIENT_ADD_DATA_CONSTRAINT_ID = 21;

  static final int CLIENT_REMOVE_DATA_CONSTRAINT_ID = 22;

  static final int CLIENT_CHANGE_DATA_CONSTRAINT_ID = 23;

  static final int ADD_REPLICATION_ENTITY_ID = 24;

  static final int REMOVE_REPLICATION_ENTITY_ID = 25;

  static final int CHANGE_REPLICATION_ENTITY_ID = 26;

  static final int NODE_GET_CACHED_EVENTS_ID = 27;

  static final int CLIENT_GET_CACHED_EVENTS_ID = 28;

  static final int UPDATE_NODE_ADDRESS_ID = 29;

  static final int PING_ID = 30;

  static final int IS_SECURITY_ENABLED_ID = 31;

  static final int SECURITY_MANAGER_OPERATION_ID = 32;

  static final int ANONYMOUS_REGISTRATION_ID = 33;

  static final int REPOSITORY_ACCESSOR_OPERATION_ID = 34;

  static final int START_ACCEPTOR_ID = 35;

  static final int STOP_ACCEPTOR_ID = 36;

  static final int EXPORT_SEMANTIC_TYPE_ID = 37;

  static final int IMPORT_SEMANTIC_TYPE_ID = 38;

  static final int EXPORT_EVENT_PROTOTYPE_ID = 39;

  static final int IMPORT_EVENT_PROTOTYPE_ID = 40;

  static final int EVENT_CONSUMER_OPERATION_ID = 41;

  static final int EVENT_CACHE_OPERATION_ID = 42;

  static final int COHERENCE_AGENT_ADVISORY_ID = 43;

  static final int CREATE_GROUP_ID = 44;

  static final int DROP_GROUP_ID = 45;

  static final int ADD_GROUP_MEMBER_ID = 46;

  static final int REMOVE_GROUP_MEMBER_ID = 47;

  static final int UPDATE_GROUPS_ID = 48;

  static final int BROADCAST_ACK_ID = 49;

  static final int CLIENT_BROADCAST_ACK_ID = 50;

  static final int USER_BROADCAST_ACK_ID = 51;

  static final int CREATE_FACTORY_CONNECTION_COMPONENT_ID = 52;

  static final int FACTORY_CONNECTION_ACCESSOR_CREATED_ID = 53;

  static final int MODERATOR_OPERATION_ID = 54;

  static final int CLIENT_KILL_ID = 55;

  static final int CLOSE_ACCESSORS_ID = 56;

  static final int GLOBAL_COUNTER_OPERATION_ID = 57;

  static final int DROPBOX_ITEM_JOIN_ID = 58;

  // Packet types:
  //
  static final byte STANDARD_EVENT = 0;
  /**
   * Values for the leading type byte of a packet. STANDARD_EVENT marks internal events and
   * requests built by pack and raiseInternalRequest, and LATENCY_REQUEST and LATENCY_REPLY frame
   * the short packets of the latency probe.
   */
  static final byte SPECIAL_EVENT = 1;
  static final byte BROADCAST_EVENT = 2;
  static final byte BROADCAST_EVENT_SPECIAL = 3;
  static final byte DISCONNECT_EVENT = 4;
  static final byte DISCONNECT_EVENT_ACK = 5;
  static final byte TOKEN_EVENT = 6;
  static final byte LATENCY_REQUEST = 7;
  static final byte LATENCY_REPLY = 8;
  static final byte GROUP_EVENT = 9;
  static final byte HEARTBEAT_EVENT = 10;

  // Packet sizes:
  //
  static final int SHORT_SIZE = 2;
  /**
   * Byte counts used when framing packets. A header size handed to packRequest includes the
   * trailing event-length int: PACKET_HEADER_SIZE covers a component address plus that int, and
   * SIMPLE_INTERNAL_PACKET_HEADER_SIZE covers target address, type byte and source address plus
   * that int.
   */
  static final int INT_SIZE = 4;
  static final int LONG_SIZE = 8;
  static final int TYPE_SIZE = 1;
  static final int LENGTH_SIZE = 4;
  static final int PACKET_HEADER_SIZE = 10;
  static final int TYPED_PACKET_HEADER_SIZE = 11;
  static final int SIMPLE_INTERNAL_PACKET_HEADER_SIZE = 17;
  static final int INTERNAL_PACKET_HEADER_SIZE = 18;
  static final int GROUP_EVENT_POSITION = 3;

  static final byte DIAGNOSTIC_CONNECT_ID = 1;
  static final byte DIAGNOSTIC_REQUEST_ID = 2;

  /**
   * Maps each internal ID to its logged name; filled once by the static block and read by
   * getInternalEventName, which yields null for an ID that was never added.
   */
  static final Map<Integer, String> INTERNAL_EVENT_NAMES = new HashMap();
  static
  {
    addInternalEventName(DETACH_FROM_SYSPLEX_ID, "DetachFromSysplex");
    addInternalEventName(CLIENT_CONNECT_ID, "ClientConnect");
    addInternalEventName(CLIENT_DISCONNECT_ID, "ClientDisconnect");
    addInternalEventName(CLIENT_CONNECT_CONFIRM_ID, "ClientConnectConfirm");
    addInternalEventName(NODE_DISCONNECT_ID, "NodeDisconnect");
    addInternalEventName(ADD_NODE_ID, "AddNode");
    addInternalEventName(REMOVE_NODE_ID, "RemoveNode");
    addInternalEventName(NODE_ADD_ENDPOINT_ID, "NodeAddEndpoint");
    addInternalEventName(NODE_REMOVE_ENDPOINT_ID, "NodeRemoveEndpoint");
    addInternalEventName(NODE_ADD_COMPONENT_ID, "NodeAddComponent");
    addInternalEventName(NODE_CHANGE_COMPONENT_ID, "NodeChangeComponent");
    addInternalEventName(NODE_CHANGE_CONSUMER_ID, "NodeChangeConsumer");
    addInternalEventName(NODE_CHANGE_EVENT_CACHE_ID, "NodeChangeEventCache");
    addInternalEventName(CLIENT_ADD_ENDPOINT_ID, "ClientAddEndpoint");
    addInternalEventName(CLIENT_REMOVE_ENDPOINT_ID, "ClientRemoveEndpoint");
    addInternalEventName(CLIENT_CHANGE_COMPONENT_ID, "ClientChangeComponent");
    addInternalEventName(CLIENT_CHANGE_CONSUMER_ID, "ClientChangeConsumer");
    addInternalEventName(NODE_ADD_DATA_CONSTRAINT_ID, "NodeAddDataConstraint");
    addInternalEventName(NODE_REMOVE_DATA_CONSTRAINT_ID, "NodeRemoveDataConstraint");
    addInternalEventName(NODE_CHANGE_DATA_CONSTRAINT_ID, "NodeChangeDataConstraint");
    addInternalEventName(CLIENT_ADD_DATA_CONSTRAINT_ID, "ClientAddDataConstraint");
    addInternalEventName(CLIENT_REMOVE_DATA_CONSTRAINT_ID, "ClientRemoveDataConstraint");
    addInternalEventName(CLIENT_CHANGE_DATA_CONSTRAINT_ID, "ClientChangeDataConstraint");
    addInternalEventName(ADD_REPLICATION_ENTITY_ID, "AddReplicationEntity");
    addInternalEventName(REMOVE_REPLICATION_ENTITY_ID, "RemoveReplicationEntity");
    addInternalEventName(CHANGE_REPLICATION_ENTITY_ID, "ChangeReplicationEntity");
    addInternalEventName(NODE_GET_CACHED_EVENTS_ID, "NodeGetCachedEvents");
    addInternalEventName(CLIENT_GET_CACHED_EVENTS_ID, "NodeGetCachedEvents");
    addInternalEventName(UPDATE_NODE_ADDRESS_ID, "UpdateNodeAddress");
    addInternalEventName(PING_ID, "PingRequest");
    addInternalEventName(IS_SECURITY_ENABLED_ID, "IsSecurityEnabled");
    addInternalEventName(SECURITY_MANAGER_OPERATION_ID, "SecurityManagerOperation");
    addInternalEventName(ANONYMOUS_REGISTRATION_ID, "AnonymousRegistration");
    addInternalEventName(REPOSITORY_ACCESSOR_OPERATION_ID, "RepositoryAccessorOperation");
    addInternalEventName(START_ACCEPTOR_ID, "StartAcceptor");
    addInternalEventName(STOP_ACCEPTOR_ID, "StopAcceptor");
    addInternalEventName(EXPORT_SEMANTIC_TYPE_ID, "ExportSemanticType");
    addInternalEventName(IMPORT_SEMANTIC_TYPE_ID, "ImportSemanticType");
    addInternalEventName(EXPORT_EVENT_PROTOTYPE_ID, "ExportEventPrototype");
    addInternalEventName(IMPORT_EVENT_PROTOTYPE_ID, "ImportEventPrototype");
    addInternalEventName(EVENT_CONSUMER_OPERATION_ID, "EventConsumerOperation");
    addInternalEventName(EVENT_CACHE_OPERATION_ID, "EventCacheOperation");
    addInternalEventName(COHERENCE_AGENT_ADVISORY_ID, "CoherenceAgentAdvisory");
    addInternalEventName(CREATE_GROUP_ID, "CreateGroup");
    addInternalEventName(DROP_GROUP_ID, "DropGroup");
    addInternalEventName(ADD_GROUP_MEMBER_ID, "AddGroupMember");
    addInternalEventName(REMOVE_GROUP_MEMBER_ID, "RemoveGroupMember");
    addInternalEventName(UPDATE_GROUPS_ID, "UpdateGroups");
    addInternalEventName(BROADCAST_ACK_ID, "BroadcastAck");
    addInternalEventName(CLIENT_BROADCAST_ACK_ID, "ClientBroadcastAck");
    addInternalEventName(USER_BROADCAST_ACK_ID, "UserBroadcastAck");
    addInternalEventName(CREATE_FACTORY_CONNECTION_COMPONENT_ID, "CreateFactoryConnectionComponent");
    addInternalEventName(FACTORY_CONNECTION_ACCESSOR_CREATED_ID, "FactoryConnectionAccessorCreated");
    addInternalEventName(MODERATOR_OPERATION_ID, "ModeratorOperation");
    addInternalEventName(CLIENT_KILL_ID, "ClientKill");
    addInternalEventName(CLOSE_ACCESSORS_ID, "CloseAccessors");
    addInternalEventName(GLOBAL_COUNTER_OPERATION_ID, "GlobalCounterOperation");
    addInternalEventName(DROPBOX_ITEM_JOIN_ID, "DropBoxItemJoin");
  }

  static void addInternalEventName(int eventId, String eventName)
  {
    // Every name gets the same prefix, so PING_ID is stored as "e.sys.exchange.PingRequest"; a
    // second call with the same ID replaces the earlier name.
    INTERNAL_EVENT_NAMES.put(eventId, "e.sys.exchange." + eventName);
  }


  public int getWorkerPoolSize()
  {
    return workerPoolSize;
  }


  /**
   * Validates before comparing, so zero or a negative size always throws. An unchanged value skips
   * the connection factory update; a new one resizes the factory's request pool, which therefore
   * must already have been created by initCore.
   */
  public synchronized void setWorkerPoolSize(int poolSize)
    throws FabricExchangeException
  {
    checkWorkerPoolSize(poolSize, "workerPoolSize");
    if (workerPoolSize != poolSize)
    {
      workerPoolSize = poolSize;
      updateConnectionFactory();
    }
  }


  public ThreadPoolType getWorkerPoolType()
  {
    return workerPoolType;
  }


  /**
   * A different type rebuilds the factory's request pool with the current size as well; the same
   * type leaves the factory alone.
   */
  public synchronized void setWorkerPoolType(ThreadPoolType poolType)
  {
    if (workerPoolType != poolType)
    {
      workerPoolType = poolType;
      updateConnectionFactory();
    }
  }


  public int getWorkerPoolSizeThreshold()
  {
    return workerPoolSizeThreshold;
  }


  public int getWorkerQueueSizeThreshold()
  {
    return workerQueueSizeThreshold;
  }


  public int getSystemWorkerPoolSize()
  {
    return systemWorkerPoolSize;
  }


  /**
   * Same positivity check as the worker size; a changed value stops the current system pool and
   * creates a new one with the new size.
   */
  public synchronized void setSystemWorkerPoolSize(int poolSize)
    throws FabricExchangeException
  {
    checkWorkerPoolSize(poolSize, "systemWorkerPoolSize");
    if (systemWorkerPoolSize != poolSize)
    {
      systemWorkerPoolSize = poolSize;
      updateSystemThreadPool();
    }
  }


  public ThreadPoolType getSystemWorkerPoolType()
  {
    return systemWorkerPoolType;
  }


  public synchronized void setSystemWorkerPoolType(ThreadPoolType poolType)
  {
    if (systemWorkerPoolType != poolType)
    {
      systemWorkerPoolType = poolType;
      updateSystemThreadPool();
    }
  }



  /**
   * Runs its body only while serializer is null, which makes repeated calls harmless. The first
   * call scales the timeouts to milliseconds, fills in missing parameters, builds the serializer
   * and then the connection factory, and finally packs EmptyEvent with doPack, which needs the
   * serializer. It returns true only when some parameter was defaulted; a later call returns
   * false.
   */
  protected synchronized boolean initCore()
    throws Exception
  {
    boolean result = false;

    if (serializer == null)
    {
      connectionTimeout *= 1000L;
      replyTimeout *= 1000L;
      fastReplyTimeout *= 1000L;
      longReplyTimeout *= 1000L;

      result = initConfigurationParameters();

      initSerializer();

      initConnectionFactory();

      // Cached so that pack() can return these bytes for EmptyEvent instead of serializing it on
      // every send.
      EmptyEvent.binaryForm = doPack(EmptyEvent.defaultInstance);
    }

    return result;
  }


  /**
   * The first call, or the first after destroy, builds everything; later calls return false.
   * initCore must come first because it validates and defaults the system pool settings that
   * initSystemThreadPool uses, and the listener maps must exist before addInternalListeners, whose
   * registrations put into them. The return value is initCore's flag telling whether a default was
   * substituted.
   */
  protected boolean init()
    throws Exception
  {
    boolean result = false;

    if (!isInitialized)
    {
      result = initCore();

      initSystemThreadPool();

      fabricNodes = new ConcurrentHashMap<FabricAddress, FabricNode>();

      fabricNodesByName = new ConcurrentHashMap<String, FabricNode>();

      fabricNodesMutex = new Object();

      globalDataConstraintStore = createDataConstraintStore();

      globalDomainConstraints = new ConcurrentHashMap<String, DomainConstraintReferenceImpl>();

      globalRangeConstraints = new ConcurrentHashMap<String, RangeConstraintReferenceImpl>();

      internalEventListeners = new HashMap<Integer, InternalEventListener>();

      internalRequestListeners = new HashMap<Integer, InternalRequestListener>();

      addInternalListeners();

      accessorsMutex = new Object();

      isInitialized = true;
    }

    return result;
  }


  /**
   * Each null parameter gets the default that also initializes its field, plus a logged warning;
   * both sizes are then checked to be positive whether defaulted or not. Because
   * logWarningOnNullParameter always returns true, the result is true as soon as one parameter was
   * null, for example a null workerPoolType alone yields true.
   */
  boolean initConfigurationParameters()
    throws FabricExchangeException
  {
    boolean result = false;

    if (workerPoolSize == null)
    {
      result = logWarningOnNullParameter("workerPoolSize", 100);
      workerPoolSize = 100;
    }
    checkWorkerPoolSize(workerPoolSize, "workerPoolSize");

    if (workerPoolType == null)
    {
      result = logWarningOnNullParameter("workerPoolType", FabricExchange.DEFAULT_WORKER_POOL_TYPE);
      workerPoolType = FabricExchange.DEFAULT_WORKER_POOL_TYPE;
    }

    if (workerPoolSizeThreshold == null)
    {
      result = logWarningOnNullParameter("workerPoolSizeThreshold", 50);
      workerPoolSizeThreshold = 50;
    }

    if (workerQueueSizeThreshold == null)
    {
      result = logWarningOnNullParameter("workerQueueSizeThreshold", 10);
      workerQueueSizeThreshold = 10;
    }

    if (systemWorkerPoolSize == null)
    {
      result = logWarningOnNullParameter("systemWorkerPoolSize", 25);
      systemWorkerPoolSize = 25;
    }
    checkWorkerPoolSize(systemWorkerPoolSize, "systemWorkerPoolSize");

    if (systemWorkerPoolType == null)
    {
      result = logWarningOnNullParameter("systemWorkerPoolType", FabricExchange.DEFAULT_SYSTEM_WORKER_POOL_TYPE);
      systemWorkerPoolType = FabricExchange.DEFAULT_SYSTEM_WORKER_POOL_TYPE;
    }

    return result;
  }


  /**
   * Rejects zero and negatives; the parameter name goes into the message so the failing setting
   * can be identified.
   */
  private void checkWorkerPoolSize(int poolSize, String parameterName)
    throws FabricExchangeException
  {
    if (poolSize <= 0)
      throw new FabricExchangeException(6007,
        "Parameter '" + parameterName + "' must be positive.");
  }


  boolean logWarningOnNullParameter(String parameterName, Object parameterValue)
  {
    return logWarningOnNullParameter(parameterName, parameterValue, false);
  }


  /**
   * Always returns true so callers can record that a default was used in the same statement;
   * advanced only changes the wording of the message.
   */
  boolean logWarningOnNullParameter(String parameterName, Object parameterValue, boolean advanced)
  {
    logWarning((advanced ? "Advanced parameter" : "Parameter") + " '" + parameterName +
      "' is not specified. Default value '" + parameterValue + "' will be used.");

    return true;
  }


  /**
   * Must set connectionFactory, since updateConnectionFactory, establishConnection and destroy all
   * use it.
   */
  abstract void initConnectionFactory();


  /**
   * Pushes the current type and size together, so either setter applies both values to the
   * factory.
   */
  private void updateConnectionFactory()
  {
    connectionFactory.setRequestThreadPool(workerPoolType, workerPoolSize);
  }


  /**
   * The pool is labelled "EXCH:System" and sized by systemWorkerPoolSize, which
   * initConfigurationParameters has already checked.
   */
  private void initSystemThreadPool()
  {
    systemThreadPool = FabricThreadManager.getInstance().createThreadPool(systemWorkerPoolType,
      "EXCH:System", "Executes system tasks.", systemWorkerPoolSize);
  }


  /**
   * Stops the existing pool, if there is one, before creating its replacement; with no pool yet it
   * simply creates one.
   */
  private void updateSystemThreadPool()
  {
    if (systemThreadPool != null)
      systemThreadPool.stop();

    initSystemThreadPool();
  }


  /**
   * The serializer is created under a fixed name; any failure is rethrown as an ExchangeException
   * so initCore reports a single exception type.
   */
  void initSerializer()
    throws FabricException
  {
    try
    {
      serializer = JSerializerFactory.getInstance().createSerializer("FabricExchange$serializer");
    }
    catch (Exception exception)
    {
      throw new ExchangeException("Initialization of JSerializer failed.", exception);
    }
  }


  /**
   * Called by init() after both listener maps are created, so the registrations made here have
   * somewhere to go.
   */
  abstract void addInternalListeners();

  /**
   * Gives the listener its ID and logged name before storing it; registering a second listener
   * under the same ID replaces the first.
   */
  void addInternalEventListener(int eventId, InternalEventListener listener)
  {
    listener.init(eventId, getInternalEventName(eventId));

    internalEventListeners.put(eventId, listener);
  }


  void addInternalRequestListener(int eventId, InternalRequestListener listener)
  {
    listener.init(eventId, getInternalEventName(eventId));

    internalRequestListeners.put(eventId, listener);
  }


  protected abstract ExchangeDataConstraintStore createDataConstraintStore();


  protected abstract boolean isRuntime();


  /**
   * Acts only after init(); the connection factory and system pool are released before the
   * subclass hook runs. serializer stays set, so a later init() skips initCore's body and keeps
   * the timeouts already in milliseconds.
   */
  protected void destroy()
  {
    if (isInitialized)
    {
      connectionFactory.destroy();

      systemThreadPool.stop();

      doDestroy();

      isInitialized = false;
    }
  }


  protected void doDestroy()
  {
  }


  /**
   * Empties the node registry and the global constraints but keeps listeners, pools and the
   * serializer, so the exchange stays initialized.
   */
  protected void clear()
  {
    clearFabricNodes();
    globalDataConstraintStore.clear();
    globalDomainConstraints.clear();
    globalRangeConstraints.clear();
  }


  protected boolean isStarted()
  {
    return isStarted;
  }


  /**
   * isStarted becomes true only after doStart returns, so advisories raised during doStart are
   * dropped by doOnUpdate, and an exception from doStart leaves the flag false.
   */
  protected void start()
  {
    if (!isStarted)
    {
      doStart();
      isStarted = true;
    }
  }

  abstract void doStart();


  /**
   * The flag is cleared before doStop, so advisories stop being dispatched before the subclass
   * shuts down.
   */
  protected void stop()
  {
    if (isStarted)
    {
      isStarted = false;
      doStop();
    }
  }


  /**
   * Once the pool refuses tasks with RejectedExecutionException, executeInSystemThreadPool runs
   * them on the calling thread instead.
   */
  void doStop()
  {
    systemThreadPool.stop();
  }


  String getDomain()
  {
    return getContext().getDomain();
  }


  String getSysplexPrintName()
  {
    return getSysplexPrintName("Sysplex");
  }


  /**
   * For example the prefix "Sysplex" with domain "d1" gives "Sysplex [d1]".
   */
  String getSysplexPrintName(String prefix)
  {
    return (prefix + " [" + getDomain() + "]");
  }


  FabricNode getNode()
  {
    return node;
  }


  /**
   * getNodeName, getNodePrintName and getNodeAddress read the local node, so they need node to be
   * set.
   */
  String getNodeName()
  {
    return node.getName();
  }


  String getNodePrintName()
  {
    return node.getPrintName();
  }


  FabricAddress getNodeAddress()
  {
    return node.getFabricAddress();
  }


  int getFabricNodesNumber()
  {
    return fabricNodes.size();
  }


  /**
   * Counts nodes whose role is MANAGEMENT_NODE; the long count from the stream is narrowed to int.
   */
  int getMNodesNumber()
  {
    synchronized (fabricNodesMutex)
    {
      return (int)fabricNodes.values().stream().filter(node -> node.getRole() == FabricNodeRole.MANAGEMENT_NODE).count();
    }
  }


  /**
   * Returns a new list taken under the mutex, so callers can iterate it while nodes are added or
   * removed.
   */
  List<FabricNode> getFabricNodes()
  {
    synchronized (fabricNodesMutex)
    {
      return new ArrayList<FabricNode>(fabricNodes.values());
    }
  }


  List<FabricNodeReference> getMNodes()
  {
    synchronized (fabricNodesMutex)
    {
      return fabricNodes.values().stream().filter(node -> node.getRole() == FabricNodeRole.MANAGEMENT_NODE).collect(Collectors.toList());
    }
  }


  Set<FabricAddress> getNodeAddresses()
  {
    synchronized (fabricNodesMutex)
    {
      return new HashSet<FabricAddress>(fabricNodes.keySet());
    }
  }


  /**
   * The key is the value of address.getNodeAddress(), not the address as passed; an unknown node
   * gives null.
   */
  FabricNode getFabricNode(FabricAddress address)
  {
    return fabricNodes.get(address.getNodeAddress());
  }


  FabricNode getFabricNode(String name)
  {
    return fabricNodesByName.get(name);
  }


  boolean containsFabricNode(FabricAddress address)
  {
    return fabricNodes.containsKey(address);
  }


  boolean containsFabricNode(String name)
  {
    return fabricNodesByName.containsKey(name);
  }


  /**
   * Both indexes change under one lock; adding a node whose address or name is already present
   * replaces the entry in that index.
   */
  void addFabricNodeInstance(FabricNode fabricNode)
  {
    synchronized (fabricNodesMutex)
    {
      fabricNodes.put(fabricNode.getFabricAddress(), fabricNode);

      fabricNodesByName.put(fabricNode.getName(), fabricNode);
    }
  }


  /**
   * Removes by the node's current address and name, so those must still be the values it had when
   * it was added.
   */
  void removeFabricNodeInstance(FabricNode fabricNode)
  {
    synchronized (fabricNodesMutex)
    {
      fabricNodes.remove(fabricNode.getFabricAddress());

      fabricNodesByName.remove(fabricNode.getName());
    }
  }


  void clearFabricNodes()
  {
    synchronized (fabricNodesMutex)
    {
      fabricNodes.clear();

      fabricNodesByName.clear();
    }
  }


  void recreateFabricNodes()
  {
    synchronized (fabricNodesMutex)
    {
      Utils.recreate(fabricNodes);
    }
  }


  /**
   * True when at least one fabric node is registered.
   */
  boolean inSysplex()
  {
    synchronized (fabricNodesMutex)
    {
      return !fabricNodes.isEmpty();
    }
  }


  ConnectionFactory getConnectionFactory()
  {
    return connectionFactory;
  }

  ModeratorImpl getModerator()
  {
    return moderator;
  }


  abstract AbstractExchangeConnection establishConnection(LinkAddress linkAddress, long timeout)
    throws FabricException;

  /**
   * The factory creates the network connection and the subclass wraps it; the wrapper's
   * constructor installs the packet handler, so the handler is in place before open(true) is
   * called. A failure from the factory or from open propagates and the success message is not
   * logged.
   */
  AbstractExchangeConnection establishConnection(LinkAddress linkAddress, long timeout, byte protocol)
    throws FabricException
  {
    logInfo("Connecting to " + linkAddress + "...");

    AbstractExchangeConnection result =
        createConnection(connectionFactory.createConnection(linkAddress, timeout, protocol));

    result.networkConnection.open(true);

    logInfo("Connection to " + linkAddress + " established.");

    return result;
  }


  abstract AbstractExchangeConnection createConnection(Connection networkConnection);



  static class DetachFromSysplexData extends CloneableDataObject
  {
    boolean isNormal;

    boolean isShuttingDown;

    boolean joinInterrupted;

    DetachFromSysplexData(boolean isNormal, boolean isShuttingDown, boolean joinInterrupted)
    {
      this.isNormal = isNormal;
      this.isShuttingDown = isShuttingDown;
      this.joinInterrupted = joinInterrupted;
    }
  }


  static class NodeChangeEventData extends CloneableDataObject
  {
    FabricNode fabricNode;

    ModeratorAdvisoryType advisoryType;

    NodeChangeEventData(FabricNode fabricNode, ModeratorAdvisoryType advisoryType)
    {
      this.fabricNode = fabricNode;
      this.advisoryType = advisoryType;
    }
  }


  /**
   * The full name is built from the local node's name and the component. The reference and
   * component are bound to each other and to this exchange before the node registers the
   * reference, and notifyOnAddComponent, empty here, lets subclasses announce it. Needs node to be
   * set.
   */
  void addComponent(AbstractFabricComponent fabricComponent, boolean fromClient)
  {
    ComponentReferenceImpl component = new ComponentReferenceImpl(
      ModeratorUtils.makeComponentFullName(node.getName(), fabricComponent), fabricComponent, fromClient);

    component.bind(this);
    fabricComponent.bind(this, component);

    node.addComponent(component);

    notifyOnAddComponent(component);

    logInfo("Component '" + component.getName() + "' added.");
  }


  void notifyOnAddComponent(ComponentReferenceImpl component)
  {
  }


  /**
   * node.removeComponent returns null for an unknown address, in which case nothing is notified or
   * logged.
   */
  void removeComponent(FabricAddress componentAddress)
  {
    ComponentReferenceImpl component = node.removeComponent(componentAddress);
    if (component != null)
    {
      notifyOnRemoveComponent(component);

      logDebug("Component '" + component.getName() + "' removed.");
    }
  }


  void notifyOnRemoveComponent(ComponentReferenceImpl component)
  {
  }


  abstract void changeComponent(ComponentReferenceImpl component, ModeratorAdvisoryType advisoryType,
    Object parameter);


  /**
   * The reference is updated first so the notification reflects the new state; notifyNodes is
   * passed through to decide whether other nodes are told.
   */
  void doChangeComponent(ComponentReferenceImpl component, ModeratorAdvisoryType advisoryType,
    Object parameter, boolean notifyNodes)
  {
    component.update(advisoryType, parameter);

    notifyOnChangeComponent(new ChangeComponentData(component.address, advisoryType, parameter),
      component, notifyNodes);
  }


  abstract void notifyOnChangeComponent(ChangeComponentData changeComponentData,
    ComponentReferenceImpl component, boolean notifyNodes);


  void addDirectConsumer(FabricEventDirectConsumerImpl consumer, FabricAddress addressOfComponent,
    EventScope eventScope, boolean noLocal, boolean isSystem, boolean isHidden, FabricGroupLinkImpl groupLink)
    throws Exception
  {
    // Hidden consumers go straight to the dispatcher and skip the abstract overload, so they get
    // no component address, scope, noLocal or group handling.
    if (isHidden)
      dispatcher.addConsumer(consumer.underlyingConsumer, isSystem);
    else
      addDirectConsumer(consumer, addressOfComponent, eventScope, noLocal, isSystem, groupLink);
  }


  abstract void addDirectConsumer(FabricEventDirectConsumerImpl consumer, FabricAddress addressOfComponent,
    EventScope eventScope, boolean noLocal, boolean isSystem, FabricGroupLinkImpl groupLink)
    throws Exception;


  /**
   * Same hidden-consumer shortcut as addDirectConsumer, for async consumers.
   */
  void addAsyncConsumer(FabricEventAsyncConsumerImpl consumer, FabricAddress addressOfComponent,
    EventScope eventScope, boolean noLocal, boolean isSystem, boolean isHidden, FabricGroupLinkImpl groupLink)
    throws Exception
  {
    if (isHidden)
      dispatcher.addConsumer(consumer.underlyingConsumer, isSystem);
    else
      addAsyncConsumer(consumer, addressOfComponent, eventScope, noLocal, isSystem, groupLink);
  }


  abstract void addAsyncConsumer(FabricEventAsyncConsumerImpl consumer, FabricAddress addressOfComponent,
    EventScope eventScope, boolean noLocal, boolean isSystem, FabricGroupLinkImpl iGroup)
    throws Exception;


  abstract void addRequestConsumer(FabricEventRequestConsumerImpl consumer, FabricAddress addressOfComponent,
    EventScope eventScope, boolean noLocal)
    throws Exception;


  abstract void addReceiver(FabricEventReceiverImpl receiver, FabricAddress addressOfComponent,
    EventScope eventScope, boolean noLocal, boolean isSystem, FabricGroupLinkImpl groupLink)
    throws Exception;


  abstract void removeDirectConsumer(FabricEventDirectConsumerImpl consumer, FabricGroupLinkImpl groupLink);


  abstract void removeAsyncConsumer(FabricEventAsyncConsumerImpl consumer, FabricGroupLinkImpl groupLink);


  abstract void removeRequestConsumer(FabricEventRequestConsumerImpl consumer);


  abstract void removeReceiver(FabricEventReceiverImpl receiver, FabricGroupLinkImpl groupLink);


  abstract EndpointReferenceImpl changeConsumer(ChangeConsumerData changeConsumerData);


  /**
   * The node applies the change and returns the stored endpoint; the notification then carries the
   * same change data.
   */
  EndpointReferenceImpl doChangeConsumer(FabricNode fabricNode, ChangeConsumerData changeConsumerData,
    boolean notifyNodes)
  {
    EndpointReferenceImpl consumer = fabricNode.changeConsumer(changeConsumerData.reference);

    notifyOnChangeConsumer(changeConsumerData, notifyNodes);

    return consumer;
  }


  abstract void notifyOnChangeConsumer(ChangeConsumerData changeConsumerData, boolean notifyNodes);


  abstract void addEventCache(Filter filter, int maxSize, CacheThresholdAction action,
    FabricAddress addressOfComponent)
    throws Exception;


  abstract void removeEventCache(String eventFilter);


  /**
   * Searches the local node first, then a snapshot of the fabric nodes in iteration order,
   * stopping at the first match; null when no node has a cache under that filter string.
   */
  EventCache getEventCache(String eventFilter)
  {
    EventCacheReferenceImpl result = node.getEventCache(eventFilter);
    if (result == null)
    {
      for (FabricNode fabricNode : getFabricNodes())
      {
        result = fabricNode.getEventCache(eventFilter);
        if (result != null)
          break;
      }
    }

    return result;
  }


  /**
   * Uniqueness is checked across the local node and every known fabric node, keyed by the filter's
   * toString(), so two filters with the same text count as the same cache.
   */
  void checkEventCacheUniqueness(Filter filter)
    throws ExchangeException
  {
    if (existsEventCache(filter.toString()))
      throw new ExchangeException(6056,
        "Event cache with filter '" + filter + "' already exists.");
  }


  boolean existsEventCache(String eventFilter)
  {
    return (node.existsEventCache(eventFilter) ||
      getFabricNodes().stream().anyMatch(fabricNode -> fabricNode.existsEventCache(eventFilter)));
  }


  /**
   * Removes only from the first node that holds the filter, looking at the local node first.
   */
  EventCacheReferenceImpl removeEventCacheReference(String eventFilter)
  {
    EventCacheReferenceImpl result = node.removeEventCache(eventFilter);
    if (result == null)
    {
      for (FabricNode fabricNode : getFabricNodes())
      {
        result = fabricNode.removeEventCache(eventFilter);
        if (result != null)
          break;
      }
    }
    return result;
  }


  /**
   * The onSysplexUpdate overloads narrow down to one advisory: an entity supplies its name and
   * role, role and update type pick the advisory type from MODERATOR_ADVISORY_TYPES, and the
   * overloads without a sync argument pass true.
   */
  void onSysplexUpdate(EntityReference entity, UpdateType updateType)
  {
    onSysplexUpdate(entity.getName(), entity.getExchangeRole(), updateType);
  }


  void onSysplexUpdate(String name, ExchangeRole role, UpdateType updateType)
  {
    onSysplexUpdate(getModeratorAdvisoryType(role, updateType), name);
  }


  void onSysplexUpdate(ModeratorAdvisoryType advisoryType, String entity)
  {
    onSysplexUpdate(advisoryType, entity, true);
  }


  void onSysplexUpdate(ModeratorAdvisoryType advisoryType, String entity, boolean sync)
  {
    onSysplexUpdate(advisoryType, entity, null, sync);
  }


  void onSysplexUpdate(ModeratorAdvisoryType advisoryType, String entity, String address)
  {
    onSysplexUpdate(advisoryType, entity, address, true);
  }


  /**
   * With sync true the advisory is dispatched from the system thread pool and this call returns at
   * once; with false it is dispatched on the calling thread.
   */
  void onSysplexUpdate(ModeratorAdvisoryType advisoryType, String entity, String address, boolean sync)
  {
    FabricModeratorAdvisory advisory = new FabricModeratorAdvisory(advisoryType, entity, address);
    if (sync)
      executeInSystemThreadPool(() -> onSysplexUpdate(advisory));
    else
      onSysplexUpdate(advisory);
  }


  private void onSysplexUpdate(FabricModeratorAdvisory advisory)
  {
    doOnUpdate(advisory, "advisory");
  }


  /**
   * isNormal wins over joinInterrupted: (true, true) gives NODE_DISCONNECTED, (false, true) gives
   * NODE_JOIN_INTERRUPTED and (false, false) gives NODE_DISCONNECTED_FORCIBLY.
   */
  static ModeratorAdvisoryType getNodeDisconnectAdvisoryType(boolean isNormal, boolean joinInterrupted)
  {
    return (isNormal ? ModeratorAdvisoryType.NODE_DISCONNECTED :
      (joinInterrupted ? ModeratorAdvisoryType.NODE_JOIN_INTERRUPTED :
      ModeratorAdvisoryType.NODE_DISCONNECTED_FORCIBLY));
  }


  /**
   * Coherence advisories always go through the system pool and share doOnUpdate's started and
   * readiness checks.
   */
  void onCoherenceUpdate(CoherenceAgentAdvisory advisory)
  {
    executeInSystemThreadPool(() -> doOnCoherenceUpdate(advisory));
  }


  /**
   * Both advisories run in one task, so the leaver is dispatched before the joiner.
   */
  void onCoherenceUpdate(CoherenceAgentAdvisory leaver, CoherenceAgentAdvisory joiner)
  {
    executeInSystemThreadPool(() -> {doOnCoherenceUpdate(leaver); doOnCoherenceUpdate(joiner);});
  }


  private void doOnCoherenceUpdate(CoherenceAgentAdvisory advisory)
  {
    doOnUpdate(advisory, "advisory");
  }


  /**
   * Logging happens at once on the caller's thread, while the exception event is wrapped in a
   * FabricExchangeException and raised later from the system pool.
   */
  void onError(Throwable exception, String errorDescription)
  {
    logException(exception, true, errorDescription);

    executeInSystemThreadPool(() -> doOnUpdate(new FabricExchangeException(
      6011, errorDescription, exception), "exception"));
  }


  /**
   * A pool that refuses the task with RejectedExecutionException makes the task run synchronously
   * on the caller, so the work still happens; other exceptions from addTask propagate.
   */
  void executeInSystemThreadPool(final Runnable task)
  { try
    {
      systemThreadPool.addTask(task);
    }
    catch (RejectedExecutionException exception)
    {
      task.run();
    }
  }


  /**
   * Advisories are dropped while the exchange is not started or before node and dispatcher exist;
   * otherwise the event is stamped with the local node's address by coalesce and raised. Any
   * failure, including a Throwable from a consumer, is logged rather than passed back.
   */
  private void doOnUpdate(ImmutableEventDatagram updateEvent, String eventType)
  {
    if (isStarted)
    { try
      {
        if ((node != null) && (dispatcher != null))
        {
          coalesce(updateEvent);

          dispatcher.raiseEvent(updateEvent);
        }
      }
      catch (Throwable exception)
      {
        logException(exception, true,  "Raising system " + eventType + " [" + updateEvent.getEventId() + "] failed.");
      }
    }
  }


  void coalesce(ImmutableEventDatagram event)
  {
    try
    {
      FabricEventSourceFactoryImpl.coalesce(event, node.getFabricAddress());
    }
    catch (FabricEventSourceException exception)
    {
      // Coalescing failures are ignored.
    }
  }


  /**
   * Delivers only when the local node has a direct consumer at targetAddress and its cluster scope
   * admits the event; otherwise the event is dropped without error. Dispatcher errors become an
   * ExchangeException, while an EventException from the consumer is rethrown unchecked.
   */
  void raiseDirectEventLocal(FabricAddress targetAddress, ImmutableEventDatagram event)
    throws FabricException
  {
    try
    {
      DirectConsumerReferenceImpl consumer = node.getDirectConsumer(targetAddress);
      if ((consumer != null) && matchesClusterEventScope(consumer, event))
        consumer.underlyingConsumer.processEvent(event);
    }
    catch (EventDispatcherException exception)
    {
      throw new ExchangeException("Raising direct event [" + event.getEventId() + "] failed.", exception);
    }
    catch (EventException exception)
    {
      throw new RuntimeException(exception);
    }
  }


  /**
   * Consumer failures come back as exception datagrams instead of being thrown. A RequestException
   * carries the consumer's FabricRequestException as its cause, a dispatcher failure is converted
   * by createSourceException, and a missing consumer yields a FabricEventSourceException. The
   * timeout of 0 is passed unchanged to the dispatcher.
   */
  ImmutableEventDatagram raiseRequestLocal(FabricAddress address, ImmutableEventDatagram request)
  {
    RequestConsumerReferenceImpl consumer = getRequestConsumer(address);
    if (consumer != null)
    { try
      {
        return raiseRequestLocal(consumer, request, 0);
      }
      catch (RequestException exception)
      {
        return (FabricRequestException)exception.getCause();
      }
      catch (EventDispatcherException exception)
      {
        return createSourceException(exception);
      }
    }
    else
      return new FabricEventSourceException(6041, "Request consumer not found.");
  }


  RequestConsumerReferenceImpl getRequestConsumer(FabricAddress address)
  {
    return node.getRequestConsumer(address);
  }


  /**
   * The code chosen depends only on whether the dispatcher failure was caused by a
   * TimeoutException, so a timeout can be told apart from other dispatch failures.
   */
  static FabricEventSourceException createSourceException(EventDispatcherException exception)
  {
    return new FabricEventSourceException(exception.getCause() instanceof TimeoutException ?
      6042 : 6013,
      exception);
  }


  /**
   * A coalescing failure replaces the reply with the exception itself, which the caller receives
   * as the result rather than as a throw.
   */
  ImmutableEventDatagram raiseRequestLocal(RequestConsumerReferenceImpl consumer, ImmutableEventDatagram request,
    long timeout)
    throws EventDispatcherException, RequestException
  {
    ImmutableEventDatagram result = dispatcher.raiseRequest(consumer.underlyingConsumer, request, timeout);

    try
    {
      if ((result != null) && !FabricEventSourceFactoryImpl.isCoalesced(result))
      {
        // A reply that is not coalesced yet gets the address of the consumer's component.
        FabricEventSourceFactoryImpl.coalesce(result, consumer.getComponentAddress());
      }
    }
    catch (FabricEventSourceException exception)
    {
      result = exception;
    }
    return result;
  }


  abstract ImmutableEventDatagram raiseRequest(RequestConsumerReferenceImpl consumer, ImmutableEventDatagram request,
    long timeout)
    throws EventDispatcherException, RequestException, FabricException, TimeoutException;


  ExtendedEventDispatcher.ReplyConsumer createReplyConsumer(EventDatagram request, ReplyMatchStrategy matchStrategy)
    throws EventDispatcherException
  {
    return dispatcher.createReplyConsumer(request, matchStrategy);
  }


  abstract void addReplyConsumer(ExtendedEventDispatcher.ReplyConsumer consumer, FabricAddress addressOfComponent,
    EventScope eventScope)
    throws Exception;


  abstract void removeReplyConsumer(ExtendedEventDispatcher.ReplyConsumer consumer)
    throws Exception;


  abstract void deliverEvent(EventDatagram event, FabricAddress componentAddress, EventScope eventScope)
    throws FabricException, EventException, FabricEventSourceException, FabricEventException;


  /**
   * sync true queues the raise on the system pool through addTask, while false raises it on the
   * caller's thread; in both cases doRaiseException logs failures instead of throwing.
   */
  void raiseException(final ExceptionEventDatagram excpEvent, final EventScope eventScope,
    final FabricAddress addressOfComponent, boolean sync)
  {
    if (sync)
    {
      systemThreadPool.addTask(() -> doRaiseException(excpEvent, eventScope, addressOfComponent));
    }
    else
    {
      doRaiseException(excpEvent, eventScope, addressOfComponent);
    }
  }


  protected void doRaiseException(ExceptionEventDatagram excpEvent, EventScope eventScope,
    FabricAddress addressOfComponent)
  { try
    {
      raiseEvent(excpEvent, addressOfComponent, eventScope);
    }
    catch (Throwable e)
    {
      logException(e, true);

      logError("Raising exception event [" + excpEvent.getEventId() + "] failed.");
    }
  }


  /**
   * Base for data-only events carried by the datagram machinery: every header accessor returns
   * null, zero or false, and clone narrows the copy back to ImmutableEventDatagram.
   */
  static abstract class PseudoEvent extends CloneableDataObject implements ImmutableEventDatagram
  {

    @Override
    public String getEventId()
    {
      return null;
    }

    @Override
    public byte[] getEventSource()
    {
      return null;
    }

    @Override
    public Date getTimestamp()
    {
      return null;
    }

    @Override
    public byte getTransmitAccess()
    {
      return 0;
    }

    @Override
    public boolean getDurable()
    {
      return false;
    }

    @Override
    public String getEventKey()
    {
      return null;
    }

    @Override
    public String getEventGroupId()
    {
      return null;
    }

    @Override
    public ImmutableEventDatagram clone()
    {
      return (ImmutableEventDatagram)super.clone();
    }
  }


  /**
   * eventId selects the listener on the receiving side and data is the payload handed to it.
   */
  static class InternalEvent<Data> extends PseudoEvent
  {

    int eventId;

    Data data;

    InternalEvent(int eventId, Data data)
    {
      this.eventId = eventId;
      this.data = data;
    }
  }


  /**
   * iEvent is echoed in the acknowledgement built by ConcurrentInternalEventListenerWithAck, and
   * forMnode makes isAcceptable ignore the event on any node that is not a management node.
   */
  static class ConcurrentInternalEvent<Data> extends InternalEvent<Data>
  {

    long iEvent;

    boolean forMnode;

    ConcurrentInternalEvent(int eventId, Data data, long iEvent, boolean forMnode)
    {
      super(eventId, data);

      this.iEvent = iEvent;
      this.forMnode = forMnode;
    }
  }


  /**
   * One shared instance with ID 0 and no data; its serialized form is computed once in initCore
   * and returned by pack() instead of serializing it again.
   */
  static class EmptyEvent extends InternalEvent
  {

    static final EmptyEvent defaultInstance = new EmptyEvent();

    static byte[] binaryForm;

    private EmptyEvent()
    {
      super(0, null);
    }
  }


  <Data> InternalEvent<Data> createInternalEvent(Data data)
  {
    // Uses ID -1, which has no entry in INTERNAL_EVENT_NAMES.
    return createInternalEvent(-1, data);
  }


  <Data> InternalEvent<Data> createInternalEvent(int eventId, Data data)
  {
    return new InternalEvent(eventId, data);
  }


  <Data> ConcurrentInternalEvent<Data> createConcurrentInternalEvent(int eventId, Data data, long iEvent)
  {
    // forMnode defaults to false here, so such events are accepted on every node.
    return createConcurrentInternalEvent(eventId, data, iEvent, false);
  }


  <Data> ConcurrentInternalEvent<Data> createConcurrentInternalEvent(int eventId, Data data, long iEvent,
    boolean forMnode)
  {
    return new ConcurrentInternalEvent(eventId, data, iEvent, forMnode);
  }


  /**
   * eventId and eventName are filled by init when the listener is registered. The logging helpers
   * resolve the sending node from its address and skip logging whenever suppressLog returns true
   * for the payload.
   */
  abstract class AbstractInternalListener<TEventData>
  {

    int eventId;

    String eventName;

    void init(int eventId, String eventName)
    {
      this.eventId = eventId;
      this.eventName = eventName;
    }

    void logReceived(String sourceNodeName)
    {
      logDebug("Internal " + getRequestType() + " '" + eventName + "' received" +
        (sourceNodeName != null ? " from node " + FabricNode.getPrintName(sourceNodeName) + "." : "."));
    }

    /**
     * An unknown sender address yields a null name, which logReceived prints without a node.
     */
    void logReceived(FabricAddress sourceNodeAddress, TEventData eventData)
    {
      if (!suppressLog(eventData))
        logReceived(getNodeName(sourceNodeAddress, eventData));
    }


    void logReplied(TEventData eventData)
    {
      if (!suppressLog(eventData))
        logDebug(getReplyType() + " on internal " + getRequestType() + " '" + eventName + "' sent.");
    }


    String getNodeName(FabricAddress sourceNodeAddress, TEventData eventData)
    {
      FabricNode fabricNode = getFabricNode(sourceNodeAddress);
      return (fabricNode != null ? fabricNode.getName() : null);
    }


    /**
     * Used in messages; an unknown address falls back to text showing the raw address.
     */
    String getNodeRecipient(FabricAddress sourceNodeAddress)
    {
      FabricNode fabricNode = getFabricNode(sourceNodeAddress);
      return (fabricNode != null ? "node " + fabricNode.getPrintName() + "." :
        "unknown node (address=" + sourceNodeAddress + ").");
    }


    String getNodePrintName()
    {
      return AbstractExchange.this.getNodePrintName();
    }


    String getNodePrintName(FabricAddress sourceNodeAddress)
    {
      FabricNode fabricNode = getFabricNode(sourceNodeAddress);
      return (fabricNode != null ? fabricNode.getFullPrintName() : null);
    }


    abstract String getRequestType();


    abstract String getReplyType();
  }


  /**
   * Base for one-way internal events: processEvent calls onEvent, which does nothing unless
   * overridden, and only logs a failure, so the sender gets no reply unless onEvent acknowledges
   * explicitly.
   */
  abstract class InternalEventListener<TEventData, TConnection extends AbstractExchangeConnection>
    extends AbstractInternalListener<TEventData>
  {
    void onEvent(FabricAddress sourceNodeAddress, TEventData eventData, TConnection connection)
      throws Exception
    {
    }

    void processEvent(FabricAddress sourceNodeAddress, InternalEvent<TEventData> event, TConnection connection)
    {
      try
      {
        onEvent(sourceNodeAddress, event.data, connection);
      }
      catch (Exception exception)
      {
        logException(exception, true, "Processing internal event [" + eventName + "] failed.");
      }
    }

    /**
     * The acknowledgement is a new internal event with BROADCAST_ACK_ID, sent back to the source
     * over the same connection and carrying ackData, which may be null.
     */
    void acknowledgeBroadcast(TEventData eventData, TConnection connection, FabricAddress sourceNodeAddress)
      throws FabricException
    {
      acknowledgeBroadcast(eventData, connection, sourceNodeAddress, null);
    }


    void acknowledgeBroadcast(TEventData eventData, TConnection connection, FabricAddress sourceNodeAddress, Object ackData)
      throws FabricException
    {
      doAcknowledgeBroadcast(eventData, connection, sourceNodeAddress, BROADCAST_ACK_ID, ackData);
    }

    void doAcknowledgeBroadcast(TEventData eventData, TConnection connection, FabricAddress sourceNodeAddress,
      int eventId, Object ackData)
        throws FabricException
    {
      connection.raiseInternalEvent(sourceNodeAddress, createInternalEvent(eventId, ackData));

      logReplied(eventData);
    }


    String getRequestType()
    {
      return "event";
    }


    String getReplyType()
    {
      return "Acknowledgement";
    }

  }


  /**
   * Always acknowledges, even when processing failed: doProcessEvent turns the failure into the
   * ack payload, so the sender receives either the listener's result or the Throwable. A failure
   * to send the ack is only logged.
   */
  abstract class InternalEventListenerWithAck<TEventData, TConnection extends AbstractExchangeConnection>
    extends InternalEventListener<TEventData, TConnection>
  {

    void processEvent(FabricAddress sourceNodeAddress, InternalEvent<TEventData> event, TConnection connection)
    {
      Object ackData = doProcessEvent(sourceNodeAddress, event, connection);

      try
      {
        acknowledgeBroadcast(event.data, connection, sourceNodeAddress, ackData);
      }
      catch (Exception exception)
      {
        logException(exception, true, "Raising acknowledgement on internal event [" + eventName + "] failed.");
      }
    }

    Object doProcessEvent(FabricAddress sourceNodeAddress, InternalEvent<TEventData> event, TConnection connection)
    {
      try
      {
        return onEventWithAck(sourceNodeAddress, event.data, connection);
      }
      catch (Throwable exception)
      {
        logException(exception, true, "Processing internal event [" + eventName + "] failed.");
        return exception;
      }
    }

    /**
     * Default for listeners that return no ack data: runs onEvent and acknowledges with null.
     */
    Object onEventWithAck(FabricAddress sourceNodeAddress, TEventData eventData, TConnection connection)
      throws Exception
    {
      onEvent(sourceNodeAddress, eventData, connection);

      return null;
    }
  }


  /**
   * Acknowledges with the listener's own ack ID and the incoming event's iEvent, so the sender can
   * match each ack to the event it sent. The cast requires the incoming event to be a
   * ConcurrentInternalEvent.
   */
  abstract class ConcurrentInternalEventListenerWithAck<TEventData, TConnection extends AbstractExchangeConnection>
    extends InternalEventListenerWithAck<TEventData, TConnection>
  {
    @Override
    void processEvent(FabricAddress sourceNodeAddress, InternalEvent<TEventData> event, TConnection connection)
    {
      Object ackData = doProcessEvent(sourceNodeAddress, event, connection);

      acknowledgeBroadcast((ConcurrentInternalEvent<TEventData>)event, connection, sourceNodeAddress, ackData);
    }

    void acknowledgeBroadcast(ConcurrentInternalEvent<TEventData> concurrentEvent, TConnection connection,
      FabricAddress sourceNodeAddress, Object ackData)
    { try
      {
        connection.raiseInternalAck(sourceNodeAddress,
          createConcurrentInternalEvent(getAckEventId(), ackData, concurrentEvent.iEvent));

        logReplied(concurrentEvent.data);
      }
      catch (Exception exception)
      {
        logException(exception, true, "Raising acknowledgement on internal event [" + eventName + "] failed.");
      }
    }

    abstract int getAckEventId();
  }


  /**
   * Events rejected by isAcceptable are ignored without error; an accepted event with no
   * registered listener throws, and one with a listener is logged and processed, with processing
   * failures handled inside the listener.
   */
  @SuppressWarnings("unchecked")
  void onInternalEvent(FabricAddress sourceNodeAddress, InternalEvent event, AbstractExchangeConnection connection)
    throws ExchangeException
  {
    if (isAcceptable(event))
    {
      InternalEventListener listener = internalEventListeners.get(event.eventId);
      if (listener != null)
      {
        listener.logReceived(sourceNodeAddress, event.data);

        listener.processEvent(sourceNodeAddress, event, connection);
      }
      else
      {
        throw new ExchangeException("Unknown internal event [" + event.eventId + "] received.");
      }
    }
  }


  /**
   * Plain events are always accepted; a concurrent event is rejected only when forMnode is set and
   * the local node is not a management node.
   */
  private boolean isAcceptable(InternalEvent event)
  {
    return !(event instanceof ConcurrentInternalEvent) ||
      !((ConcurrentInternalEvent)event).forMnode || (node.getRole() == FabricNodeRole.MANAGEMENT_NODE);
  }


  /**
   * onRequest must return the reply event; this is the listener kind whose result travels back to
   * the sender.
   */
  abstract class InternalRequestListener<TRequestData, TConnection extends AbstractExchangeConnection>
    extends AbstractInternalListener<TRequestData>
  {

    abstract InternalEvent onRequest(FabricAddress sourceNodeAddress, TRequestData requestData, TConnection connection)
      throws Exception;


    String getRequestType()
    {
      return "request";
    }


    String getReplyType()
    {
      return "Reply";
    }
  }


  /**
   * Unlike onInternalEvent there is no acceptance check, and listener exceptions propagate to the
   * caller; the reply is logged as sent before it is returned.
   */
  @SuppressWarnings("unchecked")
  InternalEvent onInternalRequest(FabricAddress sourceNodeAddress, InternalEvent request,
    AbstractExchangeConnection connection)
    throws Exception
  {
    InternalRequestListener listener = internalRequestListeners.get(request.eventId);
    if (listener != null)
    {
      listener.logReceived(sourceNodeAddress, request.data);

      InternalEvent reply = listener.onRequest(sourceNodeAddress, request.data, connection);

      listener.logReplied(request.data);

      return reply;
    }
    else
    {
      throw new ExchangeException("Unknown internal request [" + request.eventId + "] received.");
    }
  }


  <TReplyData> TReplyData raiseInternalRequest(String nodeName, int eventId, Object data)
    throws Exception
  {
    return raiseInternalRequest(nodeName, eventId, data, replyTimeout);
  }


  <TReplyData> TReplyData raiseInternalRequest(String nodeName, int eventId, Object data, long timeout)
    throws Exception
  {
    // A null nodeName sends to FabricAddress.NULL; otherwise the node must be known and ready,
    // each failing with its own ExchangeException code, and its registered address becomes the
    // target.
    FabricAddress address = FabricAddress.NULL;
    if (nodeName != null)
    {
      FabricNode fabricNode = getFabricNode(nodeName);
      if (fabricNode == null)
        throw new ExchangeException(6018,
          "Node " + FabricNode.getPrintName(nodeName) + " not found.");
      else if (!fabricNode.isReady())
        throw new ExchangeException(6134,
          "Node " + FabricNode.getPrintName(nodeName) + " not ready.");

      address = fabricNode.getFabricAddress();
    }
    return raiseInternalRequest(address, eventId, data, timeout);
  }


  <TReplyData> TReplyData raiseInternalRequest(FabricAddress targetAddress, int eventId, Object data)
    throws Exception
  {
    return raiseInternalRequest(targetAddress, eventId, data, replyTimeout);
  }


  <TReplyData> TReplyData raiseFastInternalRequest(FabricAddress targetAddress, int eventId, Object data)
    throws Exception
  {
    return raiseInternalRequest(targetAddress, eventId, data, fastReplyTimeout);
  }


  <TReplyData> TReplyData raiseLongInternalRequest(FabricAddress targetAddress, int eventId, Object data)
    throws Exception
  {
    return raiseInternalRequest(targetAddress, eventId, data, longReplyTimeout);
  }


  <TReplyData> TReplyData raiseInternalRequest(FabricAddress targetAddress, int eventId, Object data, long timeout)
    throws Exception
  {
    // The connection chosen for the target carries the request and the reply's data is unwrapped;
    // the timeout is in milliseconds once initCore has run.
    return getConnection(targetAddress).<TReplyData>raiseInternalRequest(targetAddress,
      createInternalEvent(eventId, data), timeout).data;
  }


  void raiseInternalEvent(FabricAddress targetAddress, int eventId, Object data)
    throws FabricException
  {
    getConnection(targetAddress).raiseInternalEvent(targetAddress, createInternalEvent(eventId, data));
  }


  /**
   * A NULL target or an unknown node is logged without a node name.
   */
  void logInternalRequest(FabricAddress targetAddress, InternalEvent event, String eventName)
  {
    if (!suppressLog(event.data))
    {
      FabricNode fabricNode = (targetAddress.isNull() ? null : getFabricNode(targetAddress));
      if (fabricNode != null)
        logInternalRequest(eventName, fabricNode.getName());
      else
        logInternalRequest(eventName);
    }
  }


  void logInternalRequest(String eventName)
  {
    logDebug("Raising internal request [" + eventName + "]...");
  }


  void logInternalRequest(String eventName, String nodeName)
  {
    logDebug("Raising internal request [" + eventName + "] to node '" + nodeName + "'...");
  }


  void logInternalRequestError(Throwable exception, int eventId)
  {
    logException(exception, true, "Raising internal request [" + getInternalEventName(eventId) + "] failed.");
  }


  void logInternalReply(InternalEvent request, String eventName)
  {
    if (!suppressLog(request.data))
      logDebug("Reply on internal request [" + eventName + "] received.");
  }


  void logInternalEventError(Throwable exception, int eventId)
  {
    logException(exception, true, "Raising internal event [" + getInternalEventName(eventId) + "] failed.");
  }


  String getInternalEventName(int eventId)
  {
    return INTERNAL_EVENT_NAMES.get(eventId);
  }


  /**
   * Hook that lets subclasses silence logging for chosen payloads; the logging helpers in this
   * class consult it before writing.
   */
  boolean suppressLog(Object eventData)
  {
    return false;
  }


  /**
   * Holds network consumers in a FilterMap keyed by each consumer's composite filter and finds
   * them by event ID; changes and lookups run under the store's monitor.
   */
  class NetworkConsumersStore
  {
    FilterMap<NetworkExchangeConsumer> consumers = new FilterMap<NetworkExchangeConsumer>();

    synchronized void addConsumer(NetworkExchangeConsumer consumer)
    {
      initSelectorExpression(consumer);

      consumers.put(consumer.getCompositeFilter(), consumer);
    }

    /**
     * Each consumer's selector reads its IN-values from the global data constraint store and can
     * reach the moderator; this is set before the consumer is stored, so the selector is ready for
     * the first lookup.
     */
    private void initSelectorExpression(NetworkExchangeConsumer consumer)
    {
      consumer.initSelectorExpression(new SelectorExternalDataSource()
      {
        public SelectorInValues getInValues()
        {
          return getDataConstraintStore();
        }

        public Moderator getModerator()
        {
          return moderator;
        }
      });
    }

    synchronized void removeConsumer(NetworkExchangeConsumer consumer)
    {
      consumers.remove(consumer.getCompositeFilter(), consumer);
    }

    /**
     * A change re-adds the consumer, which also rebuilds its selector expression.
     */
    synchronized void changeConsumer(NetworkExchangeConsumer consumer)
    {
      addConsumer(consumer);
    }

    synchronized void clear()
    {
      consumers.clear();
    }

    synchronized Collection<NetworkExchangeConsumer> getConsumers(ImmutableEventDatagram event)
    {
      return consumers.get(event.getEventId());
    }

    /**
     * For CLUSTER scope, consumers whose cluster does not match the event are removed from the
     * returned collection; an absent or emptied result comes back as null, so callers need test
     * only for null.
     */
    Collection<NetworkExchangeConsumer> getConsumersWithCheckCluster(ImmutableEventDatagram event,
      EventScope eventScope)
    {
      Collection<NetworkExchangeConsumer> result = getConsumers(event);
      if ((result != null) && (eventScope == EventScope.CLUSTER))
        result.removeIf(consumer -> !consumer.matchesCluster(event));

      return (((result == null) || result.isEmpty()) ? null : result);
    }
  }


  /**
   * A consumer bound to a group uses that group's store when the group manager finds the group; an
   * unknown group falls back to the exchange-wide store.
   */
  NetworkConsumersStore getNetworkDispatcher(NetworkExchangeConsumer networkExchageConsumer)
  {
    if (networkExchageConsumer.getGroupName() != null)
    {
      AbstractFabricGroup group = (AbstractFabricGroup)getGroupManager().lookupGroup(networkExchageConsumer.getGroupName());
      if (group != null)
        return group.getNetworkDispatcher();
    }
    return getNetworkDispatcher();
  }


  abstract NetworkConsumersStore getNetworkDispatcher();


  /**
   * Chooses the connection for a target; the exchange-level raiseInternalRequest and
   * raiseInternalEvent methods send through it.
   */
  protected abstract AbstractExchangeConnection getConnection(FabricAddress targetAddress)
    throws FabricException;


  /**
   * Request consumer reached through a connection: bind must be called before either raise method,
   * which forward the request or an already-built packet over that connection.
   */
  static class ClientRequestConsumer extends RequestConsumerReferenceImpl
  {

    private transient AbstractExchangeConnection connection;

    ClientRequestConsumer(FabricEventRequestConsumerImpl underlyingConsumer,
      FabricAddress componentAddress,  EventScope eventScope, FabricAddress clientAddress)
    {
      super(underlyingConsumer, componentAddress, eventScope, clientAddress);
    }

    void bind(AbstractExchangeConnection connection)
    {
      this.connection = connection;
    }

    ImmutableEventDatagram raiseRequest(FabricAddress componentAddress, ImmutableEventDatagram request, long timeout)
      throws FabricException, TimeoutException
    {
      return connection.raiseRequest(componentAddress, request, timeout);
    }

    byte[] raiseRoutedRequest(byte[] packet, long timeout)
      throws FabricException, TimeoutException
    {
      return connection.raiseRoutedRequest(packet, timeout);
    }
  }


  /**
   * exchangeConnection is set by the AbstractExchangeConnection constructor, and getNodeName reads
   * through it, so it needs that wrapper to exist.
   */
  static class NetworkConnectionImpl extends ConnectionImpl
  {

    AbstractExchangeConnection exchangeConnection;

    NetworkConnectionImpl(ExchangeConnectionFactory connectionFactory, ClientConnectionChannel clientChannel,
      ServerConnectionChannel serverChannel, ConnectionStateHandler stateHandler)
      throws FabricException
    {
      super(connectionFactory, clientChannel, serverChannel, stateHandler);
    }

    @Override
    protected LinkAddress getLinkAddress()
    {
      return super.getLinkAddress();
    }

    @Override
    protected String getNodeName()
    {
      return exchangeConnection.getNodeName();
    }
  }


  /**
   * Makes every connection a NetworkConnectionImpl, which the AbstractExchangeConnection
   * constructor casts to, and uses the exchange's own channel factory.
   */
  static class ExchangeConnectionFactory extends ConnectionFactoryImpl
  {

    ExchangeConnectionFactory(ThreadPoolType threadPoolType, int maxWorkerNumber)
    {
      super(threadPoolType, maxWorkerNumber);
    }

    @Override
    protected ConnectionImpl createConnection(ClientConnectionChannel clientChannel,
      ServerConnectionChannel serverChannel, ConnectionStateHandler stateHandler)
      throws FabricException
    {
      return new NetworkConnectionImpl((ExchangeConnectionFactory)this, clientChannel, serverChannel, stateHandler);
    }

    @Override
    protected ConnectionChannelFactory createConnectionChannelFactory()
    {
      return new ExchangeConnectionChannelFactory();
    }
  }


  static class ExchangeConnectionChannelFactory extends ConnectionChannelFactory
  {

    @Override
    protected TLPPacketHandler createTlpPacketHandler(ServerConnectionChannelImpl serverChannel)
      throws FabricException
    {
      return createTlpPacketHandler(serverChannel, true);
    }
  }


  /**
   * Wraps one network connection for the exchange: it frames and sends internal events, requests
   * and replies, turns replies back into datagrams or exceptions, and measures latency. address is
   * set by bind and is needed by isSuitableForBroadcast when an exclude address is given.
   */
  abstract class AbstractExchangeConnection
  {
    boolean isValid = true;
    boolean isDisconnected = false;

    NetworkConnectionImpl networkConnection;

    FabricAddress address;

    int latency;

    /**
     * One type byte plus one length int, 5 bytes.
     */
    private static final int SHORT_INTERNAL_PACKET_HEADER_SIZE = TYPE_SIZE + INT_SIZE;

    /**
     * Type byte plus three length ints, 13 bytes; for a 5-byte node name, a 6-byte local name and
     * a 20-byte event, raiseInternalEventSpecial allocates 13 + 31 = 44 bytes.
     */
    private static final int SPECIAL_INTERNAL_PACKET_HEADER_SIZE = SHORT_INTERNAL_PACKET_HEADER_SIZE + 2 * LENGTH_SIZE;

    /**
     * A null connection leaves the wrapper unattached. Otherwise the links are made in both
     * directions and the subclass packet handler is installed, so incoming packets and name
     * lookups reach this wrapper.
     */
    AbstractExchangeConnection(Connection networkConnection)
    {
      if (networkConnection != null)
      {
        this.networkConnection = (NetworkConnectionImpl)networkConnection;
        this.networkConnection.exchangeConnection = this;
        this.networkConnection.setPacketHandler(createPacketHandler());
       }
    }

    /**
     * NetworkConnectionImpl.getNodeName returns this value, the local node's name.
     */
    String getNodeName()
    {
      return AbstractExchange.this.getNodeName();
    }

    LinkAddress getLinkAddress()
    {
      return networkConnection.getLinkAddress();
    }

    Address getNetworkAddress()
    {
      return networkConnection.getAddress();
    }

    boolean isOpened()
    {
      return networkConnection.isOpened();
    }

    /**
     * Excludes closed or invalidated connections and the one whose bound address equals
     * excludeAddress; a null excludeAddress excludes nothing further.
     */
    boolean isSuitableForBroadcast(FabricAddress excludeAddress)
    {
      return (isOpened() && isValid && ((excludeAddress == null) || !address.equals(excludeAddress)));
    }


    abstract PacketHandler createPacketHandler();


    void bind(FabricAddress address)
    {
      this.address = address;
    }


    void close(boolean normal)
    {
      networkConnection.close(normal);
    }


    /**
     * Frames the event with type STANDARD_EVENT, the target, the local node as source and the
     * serialized bytes, as laid out by pack.
     */
    void raiseInternalEvent(FabricAddress targetAddress, InternalEvent event)
      throws FabricException
    {
      raiseInternalEvent(AbstractExchange.this.pack(STANDARD_EVENT, targetAddress, getSourceAddress(), serialize(event)));
    }


    void raiseInternalAck(FabricAddress targetAddress, InternalEvent event)
      throws FabricException
    {
      raiseInternalEvent(AbstractExchange.this.pack(STANDARD_EVENT, targetAddress, getSourceAddress(), serialize(event)));
    }


    /**
     * Layout is type byte, data length, data; the latency probe's 1-byte buffer gives a 6-byte
     * packet.
     */
    void raiseInternalEventShort(byte eventType, byte[] buffer)
      throws FabricException
    {
      ByteBuffer data = ByteBuffer.allocate(SHORT_INTERNAL_PACKET_HEADER_SIZE + buffer.length);
      data.put(eventType).putInt(buffer.length).put(buffer);

      raiseInternalEvent(data.array());
    }


    /**
     * Lengths are counted in bytes of the platform default charset, since getBytes() is called
     * without one; the second string written is the local node's name.
     */
    void raiseInternalEventSpecial(byte eventType, String nodeName, InternalEvent event)
      throws FabricException
    {
      byte[] nodeNameBuffer = nodeName.getBytes();

      byte[] addressBuffer = node.getName().getBytes();

      byte[] eventBuffer = serialize(event);

      ByteBuffer data =
        ByteBuffer.allocate(SPECIAL_INTERNAL_PACKET_HEADER_SIZE + nodeNameBuffer.length + addressBuffer.length +
          eventBuffer.length);

      data.put(eventType).putInt(nodeNameBuffer.length).put(nodeNameBuffer).
        putInt(addressBuffer.length).
        put(addressBuffer).putInt(eventBuffer.length).put(eventBuffer);

      raiseInternalEvent(data.array());
    }


    void raiseInternalEvent(byte[] buffer)
      throws FabricException
    {
      networkConnection.send(buffer);
    }


    void raiseInternalEvent(ByteBuffer buffer)
      throws FabricException
    {
      networkConnection.send(buffer);
    }

    // Internal request helpers

    <TReplyData> TReplyData raiseInternalRequest(int eventId, Object data)
      throws Exception
    {
      // A null reply yields null data instead of an exception.
      InternalEvent<TReplyData> reply = raiseInternalRequest(createInternalEvent(eventId, data));

      return (reply != null ? reply.data : null);
    }

    <TReplyData> InternalEvent<TReplyData> raiseInternalRequest(InternalEvent event)
      throws Exception
    {
      return raiseInternalRequest(FabricAddress.NULL, event, replyTimeout);
    }

    <TReplyData> TReplyData raiseLongInternalRequest(int eventId, Object data)
      throws Exception
    {
      return raiseInternalRequest(eventId, data, longReplyTimeout);
    }

    <TReplyData> TReplyData raiseInternalRequest(int eventId, Object data, long timeout)
      throws Exception
    {
      return raiseInternalRequest(FabricAddress.NULL, eventId, data, timeout);
    }

    <TReplyData> TReplyData raiseInternalRequest(FabricAddress targetAddress, int eventId, Object data, long timeout)
      throws Exception
    {
      InternalEvent<TReplyData> reply =
        raiseInternalRequest(targetAddress, createInternalEvent(eventId, data), timeout);

      return (reply != null ? reply.data : null);
    }

    <TReplyData> InternalEvent<TReplyData> raiseInternalRequest(FabricAddress targetAddress, InternalEvent event,
      long timeout)
      throws Exception
    {
      // Header: target address, event type and source address.
      return raiseInternalRequest(targetAddress, event, timeout,
        packRequest(event, timeout, SIMPLE_INTERNAL_PACKET_HEADER_SIZE, header ->
        {
          header.put(targetAddress.toBinary()).put(STANDARD_EVENT);
          header.put(getSourceAddress().toBinary());
        }));
    }

    /**
     * Every packet built here names the local node as source, so node must be set before sending.
     */
    FabricAddress getSourceAddress()
    {
      return node.getFabricAddress();
    }

    <TReplyData> InternalEvent<TReplyData> raiseInternalRequest(FabricAddress targetAddress, InternalEvent event,
      long timeout, Pair<Long, ByteBuffer> packet)
      throws Exception
    {
      String eventName = getEventName(targetAddress, event);

      return processInternalReply(eventName, event, raiseRequestDirect(packet, timeout));
    }


    /**
     * Looks up the name and logs the outgoing request in one step, so the logged name matches the
     * one used in error messages.
     */
    private String getEventName(FabricAddress targetAddress, InternalEvent event)
    {
      String eventName = getInternalEventName(event.eventId);

      logInternalRequest(targetAddress, event, eventName);

      return eventName;
    }


    /**
     * Exception datagrams are turned back into throws: a FabricRequestException rethrows its
     * FabricException cause, a FabricEventSourceException rethrows a FabricException or
     * SecurityManagerException cause and wraps any other cause, and any other reply is logged and
     * returned as an InternalEvent.
     */
    private <TReplyData> InternalEvent<TReplyData> processInternalReply(String eventName, InternalEvent request,
      ImmutableEventDatagram reply)
      throws Exception
    {
      if (reply instanceof FabricRequestException)
        throw (FabricException)((FabricRequestException)reply).getCause();
      else if (reply instanceof FabricEventSourceException)
      {
        Throwable cause = ((FabricEventSourceException)reply).getCause();
        if (cause instanceof FabricException)
          throw (FabricException)cause;
        else if (cause instanceof SecurityManagerException)
          throw (SecurityManagerException)cause;
        else
          throw new ExchangeException("Raising internal request [" + eventName + "] failed.", cause);
      }
      else
      {
        logInternalReply(request, eventName);

        return (InternalEvent)reply;
      }
    }


    /**
     * The header is just the component address ahead of the event-length int, sized by
     * PACKET_HEADER_SIZE.
     */
    ImmutableEventDatagram raiseRequest(FabricAddress componentAddress, ImmutableEventDatagram request, long timeout)
      throws FabricException, TimeoutException
    {
      return raiseRequestDirect(packRequest(request, timeout, PACKET_HEADER_SIZE, header ->
        header.put(componentAddress.toBinary())), timeout);
    }

    /**
     * Sends a packet that is already framed and unpacks the reply bytes into a datagram.
     */
    ImmutableEventDatagram raiseRequest(byte[] packet, long timeout)
      throws FabricException, TimeoutException
    {
      return unpackEvent(networkConnection.sendRequest(packet, timeout));
    }

    ImmutableEventDatagram raiseRequestDirect(Pair<Long, ByteBuffer> packet, long timeout)
      throws FabricException, TimeoutException
    {
      return unpackEvent(networkConnection.sendRequestDirect(packet.first, packet.second, timeout));
    }

    /**
     * Returns the raw reply bytes without unpacking, so they can be passed on unchanged.
     */
    byte[] raiseRoutedRequest(byte[] packet, long timeout)
      throws FabricException, TimeoutException
    {
      return networkConnection.sendRequest(packet, timeout);
    }


    /**
     * Returns null on success: the connection yields reply bytes only for a failure, which
     * checkPublishReply rethrows.
     */
    ImmutableEventDatagram publishRequestDirect(Pair<Long, ByteBuffer> packet)
      throws FabricException, FabricEventSourceException, FabricEventException
    {
      checkPublishReply(networkConnection.publishRequestDirect(packet.first, packet.second));
      return null;
    }


    /**
     * A reply that is neither kind of event exception still throws, as a generic
     * ExchangeException.
     */
    private void checkPublishReply(byte[] reply)
      throws ExchangeException, FabricEventSourceException, FabricEventException
    {
      if (reply != null)
      {
        ImmutableEventDatagram event = unpackEvent(reply);

        if (event instanceof FabricEventSourceException)
          throw (FabricEventSourceException)event;
        else if (event instanceof FabricEventException)
          throw (FabricEventException)event;
        else
          throw new ExchangeException("Unexpected unknown exception.");
      }
    }


    byte[] publishRoutedRequest(byte[] packet)
      throws FabricException
    {
      return networkConnection.publishRequest(packet);
    }

    // Specific calculateLatency() logic

    private final Object LATENCY_MUTEX = new Object();
    /**
     * latencyReplyTime is zero while a probe is outstanding; onLatencyReply sets it to the arrival
     * time under LATENCY_MUTEX and wakes the waiting calculateLatency.
     */
    private long latencyReplyTime = 0L;

    /**
     * Sends five probes one after another, waiting for each reply before the next, and stores the
     * mean of the five results in latency. A round trip of 3,000,000 ns gives 3,000,000 / 2000 =
     * 1500 for that probe. The wait also ends when the connection is no longer open.
     */
    void calculateLatency()
      throws Exception
    {
      List<Integer> latencies = new ArrayList<Integer>();

      byte[] data = new byte[1];
      for (int i = 0; i < 5; i++)
      {
        // Reset latencyReplyTime
        latencyReplyTime = 0L;

        long requestTime = System.nanoTime();

        raiseInternalEventShort(LATENCY_REQUEST, data);

        synchronized (LATENCY_MUTEX)
        {
          while (networkConnection.isOpened() && (latencyReplyTime == 0L))
          { try
            {
              LATENCY_MUTEX.wait();
            }
            catch (InterruptedException e)
            {
              throw new RuntimeException(e);
            }
          }
        }

        // Half of the round trip time, in microseconds.
        latencies.add((int)((latencyReplyTime - requestTime) / 2000L));
      }

      latency = (int)Utils.calculateMeanValue(latencies);
    }


    void onLatencyRequest()
      throws FabricException
    {
      raiseInternalEventShort(LATENCY_REPLY, new byte[1]);
    }


    /**
     * calculateLatency waits for one reply per probe, so a single notify per reply wakes it.
     */
    void onLatencyReply()
    {
      synchronized (LATENCY_MUTEX)
      {
        latencyReplyTime = System.nanoTime();
        LATENCY_MUTEX.notify();
      }
    }


    /**
     * Wakes every waiter, but the loop in calculateLatency re-checks its condition, so a waiter
     * leaves only once the connection is closed or a reply time is set.
     */
    void cancelLatencyCalculation()
    {
      synchronized (LATENCY_MUTEX)
      {
        LATENCY_MUTEX.notifyAll();
      }
    }

    // Marshalling logic

    byte[] pack(ImmutableEventDatagram event)
      throws ExchangeException
    {
      // EmptyEvent uses the bytes cached by initCore, so pack() must not see it before
      // initialization.
      return (event instanceof EmptyEvent ? EmptyEvent.binaryForm : doPack(event));
    }


    /**
     * The connection supplies a pair of a Long and a buffer sized for headerSize; the preprocessor
     * writes the header fields, and doPackRequestOrReply appends the event, fills the two lengths
     * and replaces the buffer in the pair with the grown one.
     */
    Pair<Long, ByteBuffer> packRequest(ImmutableEventDatagram event, long timeout, int headerSize,
      Consumer<ByteBuffer> headerPreprocessor)
      throws FabricException, TimeoutException
    {
      Pair<Long, ByteBuffer> result = networkConnection.createPacketForSendRequest(timeout, headerSize);

      headerPreprocessor.accept(result.second);

      result.second = doPackRequestOrReply(result.second, headerSize, event);

      return result;
    }

    /**
     * A reply header is only the event-length int, so headerSize is INT_SIZE and the stored body
     * length is 4 plus the event's size.
     */
    ByteBuffer packReply(long iRequest, ImmutableEventDatagram event)
      throws ExchangeException
    { final int headerSize = INT_SIZE;

      ByteBuffer buffer = networkConnection.createPacketForSendReply(iRequest, headerSize);

      return doPackRequestOrReply(buffer, headerSize, event);
    }

    /**
     * The reply buffer is requested with the byte array's length and the already-serialized bytes
     * are put into it.
     */
    ByteBuffer packReply(long iRequest, byte[] event)
      throws ExchangeException
    {
      return networkConnection.createPacketForSendReply(iRequest, event.length).put(event);
    }

    /**
     * The two length slots sit at fixed offsets from the end of the header buffer: body length at
     * limit - headerSize - 4 and event length in the last 4 bytes, so headerSize includes that
     * last int. With limit 100 and headerSize 10 they are at 86 and 96; serializing 50 bytes grows
     * the limit to 150, storing 60 as body length and 50 as event length.
     */
    private ByteBuffer doPackRequestOrReply(ByteBuffer buffer, int headerSize, ImmutableEventDatagram event)
      throws ExchangeException
    {
      int iBodyLength = buffer.limit() - headerSize - INT_SIZE;
      int iEventLength = buffer.limit() - INT_SIZE;

      ByteBuffer result = serialize(event, buffer);

      int eventBytesLength = result.limit() - buffer.limit();

      result.putInt(iBodyLength, headerSize + eventBytesLength);
      result.putInt(iEventLength, eventBytesLength);

      return result;
    }


    ImmutableEventDatagram unpackEvent(ByteBuffer buffer)
      throws ExchangeException
    {
      return (ImmutableEventDatagram)unpack(buffer);
    }


    ImmutableEventDatagram unpackEvent(byte[] buffer)
      throws ExchangeException
    {
      return unpackEvent(ByteBuffer.wrap(buffer));
    }


    /**
     * Wraps a deserialization failure in a message pointing at a protocol version mismatch.
     */
    InternalEvent unpackInternalEvent(ByteBuffer buffer)
      throws ExchangeException
    { try
      {
        return (InternalEvent)unpack(buffer);
      }
      catch (ExchangeException exception)
      {
        throw new ExchangeException("Possible protocol version incompatibility.", exception);
      }
    }


    /**
     * The scope travels as its ordinal, so sender and receiver must share EventScope's declaration
     * order; an ordinal out of range or too few bytes becomes an ExchangeException.
     */
    EventScope unpackEventScope(ByteBuffer buffer)
      throws ExchangeException
    { try
      {
        return EventScope.values()[buffer.getInt()];
      }
      catch (Exception exception)
      {
        throw new ExchangeException("Deserialization of EventScope failed.", exception);
      }
    }

    /**
     * Addresses are read as a fixed 6 bytes, the same width FabricAddressSerialSupport reads,
     * after checking that many remain.
     */
    FabricAddress unpackAddress(ByteBuffer buffer)
      throws ExchangeException
    {
      checkPacketFormat(buffer.remaining() >= 6);

      byte[] addressBuffer = new byte[6];
      buffer.get(addressBuffer);
      return new FabricAddress(addressBuffer);
    }

    private Object unpack(ByteBuffer buffer)
      throws ExchangeException
    {
      return deserialize(unpackObjectBytes(buffer));
    }


    /**
     * Reads the int length prefix written by doPack and then exactly that many bytes, checking
     * before each read; for 00 00 00 03 followed by three bytes it returns those three and leaves
     * the buffer just after them.
     */
    byte[] unpackObjectBytes(ByteBuffer buffer)
      throws ExchangeException
    {
      checkPacketFormat(buffer.remaining() >= INT_SIZE);
      int length = buffer.getInt();
      checkPacketFormat(buffer.remaining() >= length);
      byte[] result = new byte[length];
      buffer.get(result);
      return result;
    }


    void checkPacketFormat(boolean isValid)
      throws ExchangeException
    {
      if (!isValid)
        throw new ExchangeException("Invalid packet format.");
    }


    private Object deserialize(byte[] data)
      throws ExchangeException
    { try
      {
        return serializer.deserialize(data);
      }
      catch (Exception exception)
      {
        throw new ExchangeException(3015,
          "Deserialization of packet failed.", exception);
      }
    }
  }


  /**
   * Produces the length-prefixed form that unpackObjectBytes reads back: a 4-byte length followed
   * by the serialized event.
   */
  byte[] doPack(ImmutableEventDatagram event)
    throws ExchangeException
  {
    byte[] eventBytes = serialize(event);

    ByteBuffer buffer = ByteBuffer.allocate(INT_SIZE + eventBytes.length);
    buffer.putInt(eventBytes.length);
    buffer.put(eventBytes);

    return buffer.array();
  }


  /**
   * Lays out the type byte, target address, source address, data length and data in that order, in
   * a buffer of INTERNAL_PACKET_HEADER_SIZE plus the data length.
   */
  byte[] pack(byte type, FabricAddress targetAddress, FabricAddress sourceAddress, byte[] eventData)
  {
    ByteBuffer buffer = ByteBuffer.allocate(INTERNAL_PACKET_HEADER_SIZE + eventData.length);
    buffer.put(type).put(targetAddress.toBinary()).put(sourceAddress.toBinary());
    buffer.putInt(eventData.length).put(eventData);

    return buffer.array();
  }


  byte[] serialize(ImmutableEventDatagram event)
    throws ExchangeException
  { try
    {
      return serializer.serialize(event);
    }
    catch (Exception exception)
    {
      throw new ExchangeException(3014,
        "Serialization of 'ImmutableEventDatagram' failed.", exception);
    }
  }


  /**
   * Serialization starts from the prefix's backing array, so the returned buffer holds the header
   * followed by the event bytes; doPackRequestOrReply derives the event length from how much the
   * limit grew.
   */
  ByteBuffer serialize(ImmutableEventDatagram event, ByteBuffer prefix)
    throws ExchangeException
  { try
    {
      ExchangeByteArrayOutputStream output = new ExchangeByteArrayOutputStream(prefix.array());
      serializer.serialize(event, new DataOutputStream(output));
      return output.byteBuffer();
    }
    catch (Exception exception)
    {
      throw new ExchangeException(3014,
        "Serialization of 'ImmutableEventDatagram' failed.", exception);
    }
  }


  /**
   * Writes an Address as its string form and rebuilds it from that string in instantiate;
   * deserialize has nothing left to read because instantiate consumes the whole value.
   */
  static class AddressSerialSupport extends AbstractSerialSupport
  {

    public void serialize(Object obj, DataOutputStream stream, JSerializer serializer)
      throws JSerializerException
    {
      com.alvitra.omf.java.Utils.serialize(obj.toString(), stream);
    }

    public Object instantiate(DataInputStream stream, JSerializer factory)
      throws JSerializerException
    { try
      {
        return new Address(com.alvitra.omf.java.Utils.deserialize(stream));
      }
      catch (FabricException exception)
      {
        throw new JSerializerException(3015, exception);
      }
    }

    public void deserialize(Object obj, DataInputStream stream, JSerializer serializer)
      throws JSerializerException
    {
    }
  }


  /**
   * Writes the raw bytes from toBinary and reads back a fixed 6 bytes, so both sides agree only
   * while toBinary yields 6 bytes.
   */
  static class FabricAddressSerialSupport extends AbstractSerialSupport
  {

    public void deserialize(Object obj, DataInputStream stream, JSerializer serializer)
      throws JSerializerException
    {
    }

    public Object instantiate(DataInputStream stream, JSerializer factory)
      throws JSerializerException
    {
      byte[] address = new byte[6];
      try
      {
        stream.readFully(address);
      }
      catch (IOException exception)
      {
        throw new JSerializerException(3015, exception);
      }

      return new FabricAddress(address);
    }

    public void serialize(Object obj, DataOutputStream stream, JSerializer serializer)
      throws JSerializerException
    {
      FabricAddress address = (FabricAddress)obj;
      try
      {
        stream.write(address.toBinary());
      }
      catch (IOException exception)
      {
        throw new JSerializerException(3014, exception);
      }
    }
  }


  /**
   * Same string-based scheme as AddressSerialSupport, for LinkAddress.
   */
  static class LinkAddressSerialSupport extends AbstractSerialSupport
  {

    public void serialize(Object obj, DataOutputStream stream, JSerializer serializer)
      throws JSerializerException
    {
      com.alvitra.omf.java.Utils.serialize(obj.toString(), stream);
    }

    public Object instantiate(DataInputStream stream, JSerializer factory)
      throws JSerializerException
    { try
      {
        return new LinkAddress(com.alvitra.omf.java.Utils.deserialize(stream));
      }
      catch (FabricException exception)
      {
        throw new JSerializerException(3015, exception);
      }
    }

    public void deserialize(Object obj, DataInputStream stream, JSerializer serializer)
      throws JSerializerException
    {
    }
  }


  /**
   * True when the address belongs to the same node as the local one, as decided by
   * belongsToSameNode.
   */
  boolean isLocal(FabricAddress clientAddress)
  {
    return clientAddress.belongsToSameNode(node.getFabricAddress());
  }


  /////////////////////////////
  /////////////////////////////
  // Internal data classes:
  //

  static class ClientConnectRequestData extends CloneableDataObject
  {

    VersionData version;

    String domain;

    UUID fabricUid;

    AbstractClientComponent component;

    ReAddComponentData reAddData;

    boolean forSlangTool;

    boolean anonymous;

    String userName;

    String digest;

    /**
     * The public constructors fix anonymous: this short one sends no re-add data or credentials
     * and marks the request anonymous, while the long one carries re-add data plus userName and
     * digest and marks it non-anonymous.
     */
    ClientConnectRequestData(VersionData version, String domain, UUID fabricUid, AbstractClientComponent component,
      boolean forSlangTool)
    {
      this(version, domain, fabricUid, component, null, forSlangTool, true);
    }
    ClientConnectRequestData(VersionData version, String domain, UUID fabricUid, AbstractClientComponent component,
      ReAddComponentData reAddData, boolean forSlangTool, String userName, String digest)
    {
      this(version, domain, fabricUid, component, reAddData, forSlangTool, false);

      this.userName = userName;
      this.digest = digest;
    }
    private ClientConnectRequestData(VersionData version, String domain, UUID fabricUid,
      AbstractClientComponent component, ReAddComponentData reAddData, boolean forSlangTool, boolean anonymous)
    {
      this.version = version;
      this.domain = domain;
      this.fabricUid = fabricUid;
      this.component = component;
      this.reAddData = reAddData;
      this.forSlangTool = forSlangTool;
      this.anonymous = anonymous;
    }
  }


  /**
   * Time zones and the charset are stored as their ID and name strings; the node, group,
   * constraint, banner and node-name fields are not set by the constructor and stay null until
   * filled in.
   */
  static class ClientConnectReplyData extends CloneableDataObject
  {

    String domain;

    UUID fabricUid;

    AbstractClientComponent component;

    ReAddComponentData reAddData;

    User currentUser;

    List<FabricNode> fabricNodes;

    List<FabricGroup> fabricGroups;

    Map<String, DomainConstraintReferenceImpl> domainConstraints;

    Map<String, RangeConstraintReferenceImpl> rangeConstraints;

    String hostTimezone;

    String nodeTimezone;

    String ccsid;

    String banner;

    String nodeName;

    ClientConnectReplyData(String domain, UUID fabricUid, AbstractClientComponent component,
      ReAddComponentData reAddData, User currentUser, TimeZone hostTimezone, TimeZone nodeTimezone, Charset ccsid)
    {
      this.domain = domain;
      this.fabricUid = fabricUid;
      this.component = component;
      this.reAddData = reAddData;
      this.currentUser = currentUser;
      this.hostTimezone = hostTimezone.getID();
      this.nodeTimezone = nodeTimezone.getID();
      this.ccsid = ccsid.name();
    }
  }


  static class ReAddComponentData extends CloneableDataObject
  {

    ComponentReferenceImpl reference;

    Map<String, DirectConsumerReferenceImpl> directConsumers;

    Map<String, AsyncConsumerReferenceImpl> asyncConsumers;

    Map<String, RequestConsumerReferenceImpl> requestConsumers;

    Map<String, ReceiverReferenceImpl> receivers;

    ReAddComponentData(ComponentReferenceImpl reference)
    {
      this.reference = reference;
    }

    /**
     * Turns each endpoint collection into a map keyed by short consumer name, as done by convert.
     */
    ReAddComponentData(ComponentReferenceImpl reference, Collection<DirectConsumerReferenceImpl> directConsumers,
      Collection<AsyncConsumerReferenceImpl> asyncConsumers,
      Collection<RequestConsumerReferenceImpl> requestConsumers, Collection<ReceiverReferenceImpl> receivers)
    {
      this(reference);

      this.directConsumers = convert(directConsumers);

      this.asyncConsumers = convert(asyncConsumers);

      this.requestConsumers = convert(requestConsumers);

      this.receivers = convert(receivers);
    }

    /**
     * Keys each endpoint by the consumer name extracted from its full name; a null collection
     * stays null, and a later endpoint with the same short name replaces an earlier one.
     */
    private static <T extends EndpointReferenceImpl> Map<String, T> convert(Collection<T> consumers)
    {
      Map<String, T> result = null;
      if (consumers != null)
      {
        result = new HashMap();
        for (T consumer : consumers)
          result.put(ModeratorUtils.extractConsumerName(consumer.getName()), consumer);
      }
      return result;
    }

    /**
     * Only a GLOBAL-scoped component is filtered: the copy keeps the same reference and only
     * GLOBAL endpoints, so of two endpoints scoped GLOBAL and CLUSTER only the first survives. Any
     * other component scope returns this same object unfiltered.
     */
    ReAddComponentData copyWithGlobalScope()
    {
      ReAddComponentData result = this;
      if (reference.eventScope == EventScope.GLOBAL)
      {
        result = new ReAddComponentData(reference);

        result.directConsumers = copyWithGlobalScope(directConsumers);
        result.asyncConsumers = copyWithGlobalScope(asyncConsumers);
        result.requestConsumers = copyWithGlobalScope(requestConsumers);
        result.receivers = copyWithGlobalScope(receivers);
      }

      return result;
    }

    private static <T extends EndpointReferenceImpl> Map<String, T> copyWithGlobalScope(Map<String, T> consumers)
    {
      if (consumers != null)
      {
        Map<String, T> result = new HashMap();
        consumers.entrySet().stream().filter(entry -> entry.getValue().getEventScope() == EventScope.GLOBAL).
          forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        return result;
      }
      else
        return consumers;
    }
  }


  static class ChangeConsumerData extends CloneableDataObject
  {

    EndpointReferenceImpl reference;

    boolean deepChange;

    ChangeConsumerData(EndpointReferenceImpl reference, boolean deepChange)
    {
      this.reference = reference;
      this.deepChange = deepChange;
    }
  }


  static class ChangeComponentData extends CloneableDataObject
  {

    FabricAddress address;

    ModeratorAdvisoryType type;

    Object parameter;

    ChangeComponentData(FabricAddress address, ModeratorAdvisoryType type, Object parameter)
    {
      this.address = address;
      this.type = type;
      this.parameter = parameter;
    }
  }


  /**
   * Describes a method call by name and arguments; parameterTypes stays null with the varargs
   * constructor, in which case getParameterTypes derives the types from the argument values.
   */
  static class OperationData extends CloneableDataObject
  {

    String methodName;

    Object[] parameters;

    Class[] parameterTypes;

    OperationData(String methodName, Object... parameters)
    {
      this.methodName = methodName;
      this.parameters = parameters;
    }

    OperationData(String methodName, Class[] parameterTypes, Object[] parameters)
    {
      this.methodName = methodName;
      this.parameterTypes = parameterTypes;
      this.parameters = parameters;
    }
  }


  static class EndpointOperationData extends OperationData
  {

    FabricAddress address;

    EndpointOperationData(FabricAddress address, String methodName, Class[] parameterTypes, Object[] parameters)
    {
      super(methodName, parameterTypes, parameters);

      this.address = address;
    }
  }


  Class[] getParameterTypes(OperationData operationData)
  {
    return (operationData.parameterTypes != null ? operationData.parameterTypes :
      getParameterTypes(operationData.parameters));
  }


  Class[] getParameterTypes(Object[] parameters)
  {
    return InternalUtils.getParameterTypes(parameters);
  }


  static class AnonymousRegistrationRequestData extends CloneableDataObject
  {

    String userName;

    String password;

    String description;

    vCard vcard;

    AnonymousRegistrationRequestData(String userName, String password, String description, vCard vcard)
    {
      this.userName = userName;
      this.password = password;
      this.description = description;
      this.vcard = vcard;
    }
  }


  static class ClientGetCachedEventsRequestData extends CloneableDataObject
  {

    CompositeFilter filter;

    EventScope scope;

    ClientGetCachedEventsRequestData(CompositeFilter filter, EventScope scope)
    {
      this.filter = filter;
      this.scope = scope;
    }
  }


  /////////////////////
  /////////////////////
  //  Common helpers:
  //

  ModeratorAdvisoryType getModeratorAdvisoryType(ExchangeRole exchangeRole, UpdateType updateType)
  {
    // Row is the role's ordinal and column the update type's ordinal; a role of ordinal 1 with
    // REMOVE gives DIRECT_CONSUMER_REMOVED.
    return MODERATOR_ADVISORY_TYPES[exchangeRole.ordinal()][updateType.ordinal()];
  }


  /**
   * Declaration order ADD, REMOVE, CHANGE is the column order of MODERATOR_ADVISORY_TYPES, so the
   * two must change together.
   */
  enum UpdateType { ADD, REMOVE, CHANGE }

  /**
   * Rows must follow ExchangeRole's declaration order because getModeratorAdvisoryType indexes by
   * ordinal; a role whose ordinal is past the last row throws ArrayIndexOutOfBoundsException.
   */
  static final ModeratorAdvisoryType[][] MODERATOR_ADVISORY_TYPES =
  {
    {ModeratorAdvisoryType.COMPONENT_ADDED,
     ModeratorAdvisoryType.COMPONENT_REMOVED,
     ModeratorAdvisoryType.COMPONENT_CHANGED
    },
    {ModeratorAdvisoryType.DIRECT_CONSUMER_ADDED,
     ModeratorAdvisoryType.DIRECT_CONSUMER_REMOVED,
     ModeratorAdvisoryType.DIRECT_CONSUMER_CHANGED
    },
    {ModeratorAdvisoryType.ASYNC_CONSUMER_ADDED,
     ModeratorAdvisoryType.ASYNC_CONSUMER_REMOVED,
     ModeratorAdvisoryType.ASYNC_CONSUMER_CHANGED
    },
    {ModeratorAdvisoryType.REQUEST_CONSUMER_ADDED,
     ModeratorAdvisoryType.REQUEST_CONSUMER_REMOVED,
     ModeratorAdvisoryType.REQUEST_CONSUMER_CHANGED
    },
    {ModeratorAdvisoryType.RECEIVER_ADDED,
     ModeratorAdvisoryType.RECEIVER_REMOVED,
     ModeratorAdvisoryType.RECEIVER_CHANGED
    },
    {ModeratorAdvisoryType.EVENT_CACHE_ADDED,
     ModeratorAdvisoryType.EVENT_CACHE_REMOVED,
     ModeratorAdvisoryType.EVENT_CACHE_CHANGED
    },

    // Exchange data constraints tooling:
    //
    {ModeratorAdvisoryType.DOMAIN_CONSTRAINT_ADDED,
     ModeratorAdvisoryType.DOMAIN_CONSTRAINT_REMOVED,
     ModeratorAdvisoryType.DOMAIN_CONSTRAINT_CHANGED
    },
    {ModeratorAdvisoryType.NUMERIC_RANGE_CONSTRAINT_ADDED,
     ModeratorAdvisoryType.NUMERIC_RANGE_CONSTRAINT_REMOVED,
     ModeratorAdvisoryType.NUMERIC_RANGE_CONSTRAINT_CHANGED
    },
    {ModeratorAdvisoryType.DATE_RANGE_CONSTRAINT_ADDED,
     ModeratorAdvisoryType.DATE_RANGE_CONSTRAINT_REMOVED,
     ModeratorAdvisoryType.DATE_RANGE_CONSTRAINT_CHANGED
    },

    // Data replication tooling:
    //
    {ModeratorAdvisoryType.REPLICATION_SOURCE_ADDED,
     ModeratorAdvisoryType.REPLICATION_SOURCE_REMOVED,
     ModeratorAdvisoryType.REPLICATION_SOURCE_CHANGED
    },
    {ModeratorAdvisoryType.REPLICATION_TARGET_ADDED,
     ModeratorAdvisoryType.REPLICATION_TARGET_REMOVED,
     ModeratorAdvisoryType.REPLICATION_TARGET_CHANGED
    }
  };


  /**
   * The subclass adds the constraint through the creator and returns its reference, from which the
   * domain itself is unwrapped.
   */
  DomainConstraint createDomainConstraint(String name, FabricAddress componentAddress, String description,
    Set<Object> values)
    throws Exception
  {
    return ((DomainConstraintReferenceImpl)addDataConstraint(new DomainReferenceCreator(name, componentAddress,
      description, values))).underlyingDomain;
  }


  RangeConstraint createRangeConstraint(String name, FabricAddress componentAddress, String description, Object minValue,
    Object maxValue)
    throws Exception
  {
    return ((RangeConstraintReferenceImpl)addDataConstraint(new RangeReferenceCreator(name, componentAddress,
      description, minValue, maxValue))).underlyingRange;
  }


  abstract EntityReferenceImpl addDataConstraint(DataConstraintReferenceCreator referenceCreator)
    throws Exception;


  void dropDomainConstraint(String name)
  {
    removeDataConstraint(name, ExchangeRole.DOMAIN_CONSTRAINT);
  }


  void dropRangeConstraint(String name)
  {
    removeDataConstraint(name, ExchangeRole.RANGE_CONSTRAINT);
  }


  abstract void removeDataConstraint(String name, ExchangeRole role);


  void setDomainConstraint(FabricDomainConstraintImpl.Updater domainUpdater)
    throws Exception
  {
    changeDataConstraint(domainUpdater, true);
  }


  void setRangeConstraint(FabricRangeConstraintImpl.Updater rangeUpdater)
    throws Exception
  {
    changeDataConstraint(rangeUpdater, true);
  }


  abstract void changeDataConstraint(AbstractFabricDataConstraint.Updater updater, boolean notifyNodes)
    throws Exception;


  ExchangeDataConstraintStore getDataConstraintStore()
  {
    return globalDataConstraintStore;
  }


  /**
   * Works in two modes chosen by constructor: with an existing reference, create registers that
   * reference's constraint in the store; with name, description and component address, it builds a
   * new constraint and keeps the resulting reference. drop removes by the reference's name, so it
   * needs reference to be set.
   */
  static abstract class DataConstraintReferenceCreator
  {

    EntityReferenceImpl reference;

    String name;

    FabricAddress componentAddress;

    String description;

    DataConstraintReferenceCreator(EntityReferenceImpl reference)
    {
      this.reference = reference;
    }

    DataConstraintReferenceCreator(String name, FabricAddress componentAddress, String description)
    {
      this.name = name;
      this.componentAddress = componentAddress;
      this.description = description;
    }

    EntityReferenceImpl create()
      throws EventDispatcherException, ExchangeException
    {
      if (reference != null)
        doProcessReference();
      else
        reference = doCreateReference();

      return reference;
    }

    abstract void doProcessReference()
      throws EventDispatcherException, ExchangeException;

    abstract EntityReferenceImpl doCreateReference()
      throws EventDispatcherException, ExchangeException;

    abstract void drop();
  }


  class DomainReferenceCreator extends DataConstraintReferenceCreator
  {

    Set<Object> values;

    DomainReferenceCreator(EntityReferenceImpl reference)
    {
      super(reference);
    }

    DomainReferenceCreator(String name, FabricAddress componentAddress, String description, Set<Object> values)
    {
      super(name, componentAddress, description);

      this.values = values;
    }

    /**
     * Registers the constraint already held by an existing reference instead of creating a new
     * one.
     */
    void doProcessReference()
      throws EventDispatcherException, ExchangeException
    {
      getDataConstraintStore().addDomain(((DomainConstraintReferenceImpl)reference).underlyingDomain);
    }

    EntityReferenceImpl doCreateReference()
      throws EventDispatcherException, ExchangeException
    {
      return new DomainConstraintReferenceImpl(
        getDataConstraintStore().createDomainConstraint(name, description, values), componentAddress);
    }

    void drop()
    {
      getDataConstraintStore().dropDomain(reference.getName());
    }
  }


  class RangeReferenceCreator extends DataConstraintReferenceCreator
  {

    Object minValue;

    Object maxValue;

    RangeReferenceCreator(EntityReferenceImpl reference)
    {
      super(reference);
    }

    RangeReferenceCreator(String name, FabricAddress componentAddress, String description, Object minValue,
      Object maxValue)
    {
      super(name, componentAddress, description);

      this.minValue = minValue;
      this.maxValue = maxValue;
    }

    void doProcessReference()
      throws EventDispatcherException, ExchangeException
    {
      getDataConstraintStore().addRange(((RangeConstraintReferenceImpl)reference).underlyingRange);
    }

    EntityReferenceImpl doCreateReference()
      throws EventDispatcherException, ExchangeException
    {
      return new RangeConstraintReferenceImpl(
        getDataConstraintStore().createRangeConstraint(name, description, minValue, maxValue), componentAddress);
    }

    void drop()
    {
      getDataConstraintStore().dropRange(reference.getName());
    }
  }


  /**
   * Any reference that is not a domain reference is treated as a range reference.
   */
  DataConstraintReferenceCreator createDataConstraintReferenceCreator(EntityReferenceImpl reference)
  {
    return (reference instanceof DomainConstraintReferenceImpl ? new DomainReferenceCreator(reference) :
      new RangeReferenceCreator(reference));
  }


  /**
   * References of any other type are ignored.
   */
  void addDataConstraintReference(EntityReferenceImpl reference)
  {
    if (reference instanceof DomainConstraintReferenceImpl)
      globalDomainConstraints.put(reference.getName(), (DomainConstraintReferenceImpl)reference);
    else if (reference instanceof RangeConstraintReferenceImpl)
      globalRangeConstraints.put(reference.getName(), (RangeConstraintReferenceImpl)reference);
  }


  /**
   * Returns null for roles other than the two constraint roles and for names not present.
   */
  EntityReferenceImpl removeDataConstraintReference(String name, ExchangeRole role)
  {
    EntityReferenceImpl result = null;

    switch(role)
    {
      case DOMAIN_CONSTRAINT:
        result = globalDomainConstraints.remove(name);
        break;

      case RANGE_CONSTRAINT:
        result = globalRangeConstraints.remove(name);
        break;

      default: break;
    }

    return result;
  }


  void removeDataConstraintFromStore(String name, ExchangeRole role)
  {
    switch(role)
    {
      case DOMAIN_CONSTRAINT:
        getDataConstraintStore().dropDomain(name);
        break;

      case RANGE_CONSTRAINT:
        getDataConstraintStore().dropRange(name);
        break;

      default: break;
    }
  }


  /**
   * Every updater that is not a domain updater is cast to a range updater.
   */
  boolean updateDataConstraintInStore(AbstractFabricDataConstraint.Updater updater)
    throws EventDispatcherException, ExchangeException
  {
    return (updater instanceof FabricDomainConstraintImpl.Updater ?
      getDataConstraintStore().setDomain((FabricDomainConstraintImpl.Updater)updater) :
      getDataConstraintStore().setRange((FabricRangeConstraintImpl.Updater)updater));
  }


  DomainConstraint getDomainConstraint(String name)
  {
    return getDataConstraintStore().getDomainConstraint(name);
  }


  RangeConstraint getRangeConstraint(String name)
  {
    return getDataConstraintStore().getRangeConstraint(name);
  }


  abstract AbstractFabricGroupManager getGroupManager();


  abstract AbstractFabricGroup addGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
    throws FabricGroupManagerException;


  static class ChangeAcceptorData extends CloneableDataObject
  {


    FabricAddress nodeAddress;


    LinkAddress linkAddress;


    ChangeAcceptorData(FabricAddress nodeAddress, LinkAddress linkAddress)
    {
      this.nodeAddress = nodeAddress;
      this.linkAddress = linkAddress;
    }
  }


  static class EventPrototypeData extends CloneableDataObject
  {

    Prototype prototype;

    ImmutableEventDatagram event;

    EventPrototypeData(Prototype prototype, ImmutableEventDatagram event)
    {
      this.prototype = prototype;
      this.event = event;
    }

    EventPrototypeData(Pair<Prototype, ImmutableEventDatagram> exportResult)
    {
      this(exportResult.first, exportResult.second);
    }
  }


  static class ImportSemanticTypeData extends CloneableDataObject
  {

    Set<SemanticType> types;

    Map<String, Pair<byte[], Long>> archives;

    ImportSemanticTypeData(Set<SemanticType> types, Map<String, Pair<byte[], Long>> archives)
    {
      this.types = types;
      this.archives = archives;
    }
  }


  static class ImportEventPrototypeData extends CloneableDataObject
  {

    String eventId;

    Map<String, Long> archiveTimestamps;

    ImportEventPrototypeData(String eventId, Map<String, Long> archiveTimestamps)
    {
      this.eventId = eventId;
      this.archiveTimestamps = archiveTimestamps;
    }
  }


  /**
   * The group must already exist, else a FabricGroupManagerException is thrown before any change;
   * the group and the component are both updated before the notification, which uses
   * ADD_GROUP_MEMBER_ID and GROUP_MEMBER_ADDED.
   */
  AbstractFabricGroup doAddGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
    throws FabricGroupManagerException
  {
    AbstractFabricGroup group = (AbstractFabricGroup) getGroupManager().lookupGroup(groupName);
    if (group == null)
    {
      throw new FabricGroupManagerException(6126, "Group '" + groupName +
        "' does not exist.");
    }
    group.addMember(component.getName());
    component.addGroup(groupName);

    notifyOnChangeGroupMember(ADD_GROUP_MEMBER_ID, groupName, component, notifyNodes, ModeratorAdvisoryType.GROUP_MEMBER_ADDED);

    return group;
  }


  abstract void removeGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
    throws FabricGroupManagerException;


  /**
   * Mirror of doAddGroupMember with the same existence check, removing on both sides before
   * notifying.
   */
  void doRemoveGroupMember(String groupName, ComponentReferenceImpl component, boolean notifyNodes)
    throws FabricGroupManagerException
  {
    AbstractFabricGroup group = (AbstractFabricGroup) getGroupManager().lookupGroup(groupName);
    if (group == null)
    {
      throw new FabricGroupManagerException(6126, "Group '" + groupName +
        "' does not exist.");
    }
    group.removeMember(component.getName());
    component.removeGroup(groupName);

    notifyOnChangeGroupMember(REMOVE_GROUP_MEMBER_ID, groupName, component, notifyNodes,
      ModeratorAdvisoryType.GROUP_MEMBER_REMOVED);
  }


  abstract void notifyOnChangeGroupMember(int eventID, String groupName, ComponentReferenceImpl component,
    boolean notifyNodes, ModeratorAdvisoryType advisoryType);


  static class GroupMemberData extends CloneableDataObject
  {

    String groupName;

    FabricAddress memberAddress;

    GroupMemberData(String groupName, FabricAddress memberAddress)
    {
      this.groupName = groupName;
      this.memberAddress = memberAddress;
    }
  }


  /**
   * generic is false unless the constructor taking it is used.
   */
  static class ModeratorOperationData extends OperationData
  {

    boolean generic;

    ModeratorOperationData(String methodName, Class[] parameterTypes, Object... parameters)
    {
      this(false, methodName, parameterTypes, parameters);
    }

    ModeratorOperationData(boolean generic, String methodName, Class[] parameterTypes, Object... parameters)
    {
      super(methodName, parameterTypes, parameters);

      this.generic = generic;
    }
  }


  EventFlowMap getEventFlowMap(boolean recursively)
  {
    // No event flow map by default.
    return null;
  }


  abstract EventFlowMap getMergedEventFlowMap(boolean recursively);


  <TReply> TReply invokeModeratorRequest(FabricAddress fromAddress, boolean fromLocalClient, String methodName,
    Object... parameters)
  {
    // For a local client a null first argument is prepended as the FabricAddress slot, and since a
    // null value has no class its type is set explicitly; arguments ("a", 5) become (null, "a", 5)
    // with FabricAddress as the first type.
    Class[] parameterTypes = null;
    if (fromLocalClient)
    {
      Object[] copy = new Object[parameters.length + 1];
      System.arraycopy(parameters, 0, copy, 1, parameters.length);
      parameters = copy;
      parameters[0] = null;
      parameterTypes = getParameterTypes(parameters);
      parameterTypes[0] = FabricAddress.class;
    }
    else
      parameterTypes = getParameterTypes(parameters);

    return invokeModeratorRequest(fromAddress, methodName, parameterTypes, parameters);
  }


  <TReply> TReply invokeModeratorRequest(FabricAddress fromAddress, String methodName, Class[] parameterTypes,
    Object... parameters)
  {
    // Any failure is logged and null is returned, so a failed call and a null reply look the same
    // to the caller.
    TReply result = null;
    { try
      {
        result = raiseInternalRequest(fromAddress, MODERATOR_OPERATION_ID,
          new ModeratorOperationData(methodName, parameterTypes, parameters));
      }
      catch (Throwable exception)
      {
        logInternalEventError(exception, MODERATOR_OPERATION_ID);
      }
    }
    return result;
  }


  /**
   * Periodic worker that resynchronizes the local node's accessors each time it fires.
   */
  class AccessorMonitor extends MonitorWorker
  {

    AccessorMonitor(long timeout)
      throws FabricException
    {
      super("EXCH:AccessorMonitor", "Monitors a state of all accessors.", timeout);
    }

    @Override
    protected void doExecute()
      throws FabricException
    {
      resyncAccessors();
    }
  }


  /**
   * An existing monitor is destroyed when the interval is zero or below, or else given the new
   * interval; with no monitor, a positive interval creates one and starts it only if
   * startOnCreation is set. An interval of 60 becomes a 60000 ms timeout. A FabricException here
   * is caught without logging.
   */
  void setAccessorMonitor(boolean startOnCreation)
  {
    { try
      {
        if (accessorMonitor != null)
        {
          if (accessorMonitorInterval <= 0)
            destroyAccessorMonitor();
          else
            accessorMonitor.setTimeout(accessorMonitorInterval * 1000L);
        }
        else if (accessorMonitorInterval > 0)
        {
          accessorMonitor = new AccessorMonitor(accessorMonitorInterval * 1000L);
          if (startOnCreation)
            accessorMonitor.start();
        }
      }
      catch (FabricException e)
      {
      }
    }
  }


  void startAccessorMonitor()
  {
    if (accessorMonitor != null)
      accessorMonitor.start();
  }


  void destroyAccessorMonitor()
  {
    if (accessorMonitor != null)
    {
      accessorMonitor.stop();
      accessorMonitor = null;
    }
  }

  /**
   * Runs under accessorsMutex, so it does not overlap closeLocalAccessors; each accessor is
   * handled on its own, a failing one is logged and the loop continues, and a message is logged
   * only when doResync returns true.
   */
  void resyncAccessors()
  {
    synchronized (accessorsMutex)
    { if (node != null)
      {
        for (AccessorReference accessor : node.doGetAccessors())
        { try
          {
            if (((AbstractComponentAccessor)accessor).doResync(true))
              logInfo("Resynchronizing accessor '" + accessor.getName() + "'...");
          }
          catch (Throwable exception)
          {
            logException(exception, true);
            logError("Resynchronization of accessor '" + accessor.getName() + "' failed.");
          }
        }
      }
    }
  }


  /**
   * Accessor names arrive in full form and are looked up by their extracted short name; names the
   * component does not hold are skipped.
   */
  void closeLocalAccessors(ComponentReferenceImpl component, List<String> accessorNames)
  {
    synchronized (accessorsMutex)
    {
      for (String fullAccessorName : accessorNames)
      {
        AccessorReference accessor = component.doLookupAccessor(ModeratorUtils.extractConsumerName(fullAccessorName));
        if (accessor != null)
        {
          logInfo("Forcibly closing accessor '" + accessor.getName() + "'...");
          ((AbstractComponentAccessor)accessor).close();
        }
      }
    }
  }

  abstract boolean isClustered();

  /**
   * A non-clustered exchange matches everything; otherwise the entity must match the local node's
   * address.
   */
  boolean matchesCluster(ClusteredEntity clusteredEntity)
  {
    return (!isClustered() || clusteredEntity.matchesCluster(node.getFabricAddress()));
  }


  /**
   * Only CLUSTER-scoped entities are checked against the local node; other scopes always pass.
   */
  boolean matchesClusterEventScope(ClusteredEntity clusteredEntity)
  {
    return (!isClustered() || (clusteredEntity.getEventScope() != EventScope.CLUSTER) ||
      clusteredEntity.matchesCluster(node.getFabricAddress()));
  }


  /**
   * Same rule as above, but the check is made against the event instead of the local node.
   */
  boolean matchesClusterEventScope(ClusteredEntity clusteredEntity, ImmutableEventDatagram event)
  {
    return (!isClustered() || (clusteredEntity.getEventScope() != EventScope.CLUSTER) ||
      clusteredEntity.matchesCluster(event));
  }


  static enum GlobalCounterOperation
  {
    NEXT,
    SHOW,
    RESET
  }


  /////////////////////////////
  /////////////////////////////
  //  Utility classes
  //

  static class VersionData extends CloneableDataObject implements Comparable<VersionData>
  {
    private int majorVersion;

    private int minorVersion;

    private int majorBuild;

    private int minorBuild;

    VersionData(int majorVersion, int minorVersion, int majorBuild, int minorBuild)
    {
      this.majorVersion = majorVersion;
      this.minorVersion = minorVersion;
      this.majorBuild = majorBuild;
      this.minorBuild = minorBuild;
    }

    static VersionData fromRuntimeVersion()
    {
      return new VersionData(Version.getMajorVersion(), Version.getMinorVersion(), Version.getMajorBuild(),
        Version.getMinorBuild());
    }

    public int compareTo(VersionData version)
    {
      if (majorVersion < version.majorVersion)
        return -1;
      else if (majorVersion > version.majorVersion)
        return 1;
      else
      { if (minorVersion < version.minorVersion)
          return -1;
        else if (minorVersion > version.minorVersion)
          return 1;
        else
        { if (majorBuild < version.majorBuild)
            return -1;
          else if (majorBuild > version.majorBuild)
            return 1;
          else
          { if (minorBuild < version.minorBuild)
              return -1;
            else if (minorBuild > version.minorBuild)
              return 1;
            else
              return 0;
          }
        }
      }
    }

    public String toString()
    {
      return Version.formatVersionWithBuild(majorVersion, minorVersion, majorBuild, minorBuild);
    }
  }


  void logException(Throwable exception, boolean stackTrace)
  {
    Trace.logException(this, exception, stackTrace);
  }


  /**
   * The stack trace is never printed for an ExchangeException, whatever stackTrace says; the
   * description is logged as an error after the exception.
   */
  void logException(Throwable exception, boolean stackTrace, String errorDescription)
  {
    logException(exception, stackTrace && !(exception instanceof ExchangeException));
    logError(errorDescription);
  }

  void logError(String message)
  {
    Trace.logError(this, message);
  }

  void logInfo(String message)
  {
    Trace.logInfo(this, message);
  }

  void logDebug(String message)
  {
    Trace.logDebug(this, message);
  }

  /**
   * Warnings are written at info level with a "WARNING: " prefix.
   */
  void logWarning(String message)
  {
    logInfo("WARNING: " + message);
  }

}
