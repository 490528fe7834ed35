/*
 * Holds the shared machinery of a fabric context: the object mediation manager and its XML, Java
 * and JSON serializers, the datagram factories and prototype cache, the type analyzer, SDR and
 * discovery factories, and a concurrent map of bound components. Subclasses drive its life cycle
 * through the protected init and destroy methods, which set a field and later null it, catching
 * and logging failures so shutdown can carry on. The add methods fill the prototype cache: each
 * one builds a template datagram, stamps its event id and registers it under a Prototype key.
 * Every one of them reaches the cache through datagramFactoryManager, so that field must be
 * assigned before any prototypes are added.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.http.HTTPClientException;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;
import com.alvitra.cli.xmpp.XMPPClientException;
import com.alvitra.ds.DataspaceWriteMessage;
import com.alvitra.ds.mf.DataspaceHelpSLResponse;
import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.ObjectMediationException;
import com.alvitra.omf.SerialVersionMismatchException;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.omf.json.JSONSerializerException;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerException;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.ContextId;
import com.alvitra.runtime.RuntimeHelpSLResponse;
import com.alvitra.runtime.stats.threshold.CpuThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.DiskThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.MemoryThresholdAdvisory;
import com.alvitra.sdo.AbstractDatagramFactoryManager;
import com.alvitra.sdo.AbstractDatagramPrototypeFactory;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.advisory.BlockedDataspaceSessionAdvisory;
import com.alvitra.sdo.advisory.BlockedThreadAdvisory;
import com.alvitra.sdo.advisory.ComponentStateChangeAdvisory;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.advisory.DaemonServiceBlockedAdvisory;
import com.alvitra.sdo.advisory.DataspaceMetricAdvisory;
import com.alvitra.sdo.advisory.DataspaceStateAdvisory;
import com.alvitra.sdo.advisory.EventTriggerAdvisory;
import com.alvitra.sdo.advisory.HTTPClientAdvisory;
import com.alvitra.sdo.advisory.HTTPRestClientAdvisory;
import com.alvitra.sdo.advisory.JournalFileTableStateChangeAdvisory;
import com.alvitra.sdo.advisory.LogFileTableStateChangeAdvisory;
import com.alvitra.sdo.advisory.ReplicaMetricAdvisory;
import com.alvitra.sdo.advisory.ReplicaStateChangeAdvisory;
import com.alvitra.sdo.advisory.ReplicaTimeoutAdvisory;
import com.alvitra.sdo.advisory.ReplicationExceptionAdvisory;
import com.alvitra.sdo.advisory.ReplicationFailAdvisory;
import com.alvitra.sdo.advisory.ReplicationSourceMetricAdvisory;
import com.alvitra.sdo.advisory.RepositoryArtifactStateChangeAdvisory;
import com.alvitra.sdo.advisory.RepositoryStateChangeAdvisory;
import com.alvitra.sdo.advisory.RuntimeAdvisory;
import com.alvitra.sdo.advisory.ServiceMetricAdvisory;
import com.alvitra.sdo.advisory.ServiceStateAdvisory;
import com.alvitra.sdo.advisory.ThreadDeadlockAdvisory;
import com.alvitra.sdo.advisory.VirtualServerStateChangeAdvisory;
import com.alvitra.sdo.advisory.XMPPClientAdvisory;
import com.alvitra.sdo.advisory.XMPPConnectionStateChangeAdvisory;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.ChunkEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.event.RejectedEvent;
import com.alvitra.sdo.event.RowChangeEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramFactoryManager;
import com.alvitra.sdo.mf.admin.DatagramFactoryManagerException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.mf.admin.DatagramPrototypeFactory;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.mf.admin.SDRManagerFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.SemanticTypeFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.operation.BroadcastSLResponse;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sdo.operation.SLClientFactoriesMessage;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.EventSelectorFormatException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSinkException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricEventStreamException;
import com.alvitra.sef.FabricEventTriggerException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.accessor.FabricComponentAccessorAdvisory;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.coherence.CoherenceAgentAdvisory;
import com.alvitra.sef.container.LogGenerationAdvisory;
import com.alvitra.sef.container.LogThresholdAdvisory;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dataspace.DataspaceManagerException;
import com.alvitra.sef.deploy.DeploymentAdvisory;
import com.alvitra.sef.discovery.DiscoveryModule;
import com.alvitra.sef.discovery.DiscoveryModuleConfiguration;
import com.alvitra.sef.discovery.DiscoveryModuleException;
import com.alvitra.sef.discovery.DiscoveryModuleFactory;
import com.alvitra.sef.dropbox.dsl.DropBoxHelpSLResponse;
import com.alvitra.sef.exchange.ClientThresholdAdvisory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchangeAdvisory;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.group.FabricGroupManagerException;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.mf.admin.module.ModuleException;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.mf.admin.AcceptorException;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryException;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManagerException;
import com.alvitra.sef.scheduler.SchedulerAdvisory;
import com.alvitra.sef.scheduler.SchedulerCompletionEvent;
import com.alvitra.sef.scheduler.SchedulerEvent;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.security.SecurityAdvisory;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.service.ServiceContextException;
import com.alvitra.sef.service.ServiceManagerException;
import com.alvitra.sef.service.advisories.ServiceCallAdvisory;
import com.alvitra.sef.service.dsl.ServiceHelpSLResponse;
import com.alvitra.service.osf.eim.mf.EventIdentityPluginManagerException;
import com.alvitra.slex.SemanticLexiconException;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.tools.log.monitor.LogMonitor;
import com.alvitra.tools.log.monitor.LogMonitorConfiguration;
import com.alvitra.tools.mnode.MNodeHelpSLResponse;
import com.alvitra.tools.mnode.ManagedNodeStateAdvisory;
import com.alvitra.tools.mnode.activator.ActivatorHelpSLResponse;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract base class for Fabric Context implementation.
 *
 */
abstract class AbstractFabricContext extends AbstractFabricComponent
  implements FabricContext {
  /**
   * System property name. When the property is set, setDiscoveryModuleParameters copies its value,
   * unparsed, into the discovery module's fabricDirectory parameter.
   */
  public static final String DISCOVERY_FABRIC_DIRECTORY =
    "alvitra.discovery.fabric.directory";
  /**
   * System property name whose value, when set, becomes the multicastEnabled parameter. The value
   * is passed on as a string such as "true"; it is not parsed here.
   */
  public static final String DISCOVERY_MULTICAST_ENABLED =
    "alvitra.discovery.multicast.enabled";
  /**
   * System property name whose value, when set, becomes the multicastAddress parameter of the
   * discovery module configuration.
   */
  public static final String DISCOVERY_MULTICAST_ADDRESS =
    "alvitra.discovery.multicast.address";
  /**
   * System property name whose value, when set, becomes the multicastWaitingTime parameter. It is
   * copied as text, so any unit or number format is left to the module.
   */
  public static final String DISCOVERY_MULTICAST_WAITING_TIME =
    "alvitra.discovery.multicast.waiting.time";
  public static final String DISCOVERY_MULTICAST_USE_ACCEPTORS =
    "alvitra.discovery.multicast.use.acceptors";

  /**
   * Assigned by initOMFManager and nulled by destroyOMFManager. getSemanticTypeCache and
   * getSemanticAliasManager dereference it without a check, so calling either one before init or
   * after destroy throws NullPointerException.
   */
  protected AbstractOMFManager omfManager;
  /**
   * Default serializer taken from the "XSerializer" factory in initOMFManager. It is assigned only
   * after omfManager itself has been created.
   */
  protected XSerializer xSerializer;
  /**
   * Default serializer of the "JSerializer" factory, looked up by name and cast to
   * JSerializerFactory during initOMFManager.
   */
  protected JSerializer jSerializer;
  /**
   * Default serializer of the "JSONSerializer" factory. It is assigned last of the three, so a
   * failure in an earlier lookup leaves it unset.
   */
  protected JSONSerializer jsonSerializer;
  protected AbstractDatagramPrototypeFactory datagramPrototypeFactory;
  /**
   * getDatagramPrototypeCache reads the cache from this manager, and so does every prototype
   * registration method through getAbstractDatagramPrototypeCache. It must therefore be set before
   * any add method runs, or those methods throw NullPointerException.
   */
  protected AbstractDatagramFactoryManager datagramFactoryManager;
  protected AbstractSemanticTypeFactory semanticTypeFactory;
  protected TypeAnalyzerFactory typeAnalyzerFactory;
  protected SDRManagerFactory sdrManagerFactory;
  protected AbstractAuthenticationModuleFactory authenticationModuleFactory;
  protected DiscoveryModuleFactory discoveryModuleFactory;
  /**
   * Returned as is by getDiscoveryModule. destroyDiscoveryModule clears only the factory field,
   * not this one.
   */
  protected DiscoveryModule discoveryModule;
  protected String domain;
  /**
   * Components keyed by context id. Being a ConcurrentHashMap, it accepts concurrent updates
   * without outside locking, and it rejects null keys and null values with NullPointerException.
   * The field is final, so the map instance is never replaced, only its entries change.
   */
  protected final Map<ContextId, FabricComponent> boundComponents =
    new ConcurrentHashMap<>();

  /**
   * Constructor.
   *
   */
  AbstractFabricContext() {
    // Built in the constructor, so getSDRManagerFactory has a value from the moment the context
    // exists, before any init method runs. The factory receives this context while subclass
    // constructors have not yet run.
    this.sdrManagerFactory = new SDRManagerFactoryImpl(this);
  }

  /**
   * Return the semantic type cache associated with this context.
   *
   * @return  Associated semantic type cache
   */
  public SemanticTypeCache getSemanticTypeCache() {
    // Returns the same alias manager object as getSemanticAliasManager, which therefore serves as
    // both the semantic type cache and the alias manager of this context.
    return omfManager.getAliasManager();
  }

  /**
   * Return the alias manager associated with this context.
   *
   * @return  Associated alias manager
   */
  public AliasManager getSemanticAliasManager() {
    return omfManager.getAliasManager();
  }

  /**
   * Return the semantic type factory associated with this context.
   *
   * @return  Associated semantic type factory
   */
  public SemanticTypeFactory getSemanticTypeFactory() {
    return semanticTypeFactory;
  }

  /**
   * Return the datagram factory manager associated with this context.
   *
   * @return  Datagram factory manager
   */
  public DatagramFactoryManager getDatagramFactoryManager() {
    return datagramFactoryManager;
  }

  /**
   * Return the datagram prototype cache associated with this context.
   *
   * @return  Datagram prototype cache
   */
  public DatagramPrototypeCache getDatagramPrototypeCache() {
    // Delegates to the datagram factory manager. A null manager gives a NullPointerException, and
    // every prototype method depends on this call through getAbstractDatagramPrototypeCache.
    return datagramFactoryManager.getPrototypeCache();
  }

  /**
   * Return the datagram prototype factory associated with this context.
   *
   * @return  Datagram prototype factory
   */
  public DatagramPrototypeFactory getDatagramPrototypeFactory() {
    return datagramPrototypeFactory;
  }

  /**
   * Return the discovery module factory associated with this context.
   *
   * @return  Discovery module factory
   */
  public DiscoveryModuleFactory getDiscoveryModuleFactory() {
    return discoveryModuleFactory;
  }

  /**
   * Return the discovery module associated with this context.
   *
   * @return  Discovery module
   */
  public DiscoveryModule getDiscoveryModule() {
    return discoveryModule;
  }

  /**
   * Return the fabric domain name.
   *
   * @return  Domain name
   */
  public String getDomain() {
    return domain;
  }

  /**
   * Initialize the Context specific FabricContextFactory.
   *
   */
  protected void initFabricContextFactory() {
    // The setter is static, so the registered context is shared by every caller of
    // AbstractFabricContextFactory. Registering a second context replaces the first one.
    AbstractFabricContextFactory.setContext(this);
  }

  /**
   * Destroy the Context specific FabricContextFactory.
   *
   */
  protected void destroyFabricContextFactory() {
    // Clears the shared registration by passing null. It does not check whether this context is
    // still the one registered.
    AbstractFabricContextFactory.setContext(null);
  }
  
  /**
   * Set discovery module parameters based on system properties.
   *
   * @param factoryName  Discovery module name
   * @return  Discovery module configuration associated with the factory
   */
  DiscoveryModuleConfiguration setDiscoveryModuleParameters(String factoryName)
    throws ModuleException {
    // Starts from the configuration the factory already holds for this name and overrides only the
    // parameters whose system properties are set. For example,
    // -Dalvitra.discovery.multicast.enabled=true leads to config.setParameter("multicastEnabled",
    // "true"), while an unset property leaves the existing value alone. The factory must not be
    // null here, which it is after destroyDiscoveryModule.
    DiscoveryModuleConfiguration config =
      discoveryModuleFactory.getModuleConfiguration(factoryName);
    setParameter(config, DISCOVERY_FABRIC_DIRECTORY, "fabricDirectory");
    setParameter(config, DISCOVERY_MULTICAST_ENABLED, "multicastEnabled");
    setParameter(config, DISCOVERY_MULTICAST_ADDRESS, "multicastAddress");
    setParameter(config, DISCOVERY_MULTICAST_WAITING_TIME,
      "multicastWaitingTime");
    return config;
  }

  /**
   * Set discovery module configuration parameter from system property, if configured.
   *
   * @param config  Discovery module configuration
   * @param property  System property name
   * @param parameter  Module parameter name
   */
  void setParameter(DiscoveryModuleConfiguration config, String property,
    String parameter) throws ModuleException {
    // A missing property returns null and is skipped. An empty string is not null, so it is still
    // written to the configuration.
    String value = System.getProperty(property);
    if (value != null) {
      config.setParameter(parameter, value);
    }
  }

  /**
   * Destroy the Discovery Module associated with this Fabric Container.
   *
   */
  protected void destroyDiscoveryModule() {
    try {
      // The null check makes repeated destroy calls harmless. Throwable is caught so that a
      // failing module cannot stop the rest of shutdown. If destroy throws, the field is not
      // nulled, so a later call tries again.
      if (discoveryModuleFactory != null) {
        discoveryModuleFactory.destroy();
        discoveryModuleFactory = null;
        logInfo("Discovery Module destroyed.");
      }
    } catch(Throwable ex) {
      logException(ex, true, "Destroying Discovery Module failed.");
    }
  }

  /**
   * Add system serial supports to a content serializer factory.
   *
   * @throws  Exception  Problem occurred while adding serial supports
   */
  protected void addSystemSerialSupports()
    throws Exception {
    // Registers serial supports for the three address types with the Java serializer factory. The
    // support classes are nested in AbstractExchange.
    AbstractJSerializerFactory factory = getJSerializerFactory();
    factory.addSystemSerialSupport(Address.class, new AbstractExchange.AddressSerialSupport());
    factory.addSystemSerialSupport(FabricAddress.class, new AbstractExchange.FabricAddressSerialSupport());
    factory.addSystemSerialSupport(LinkAddress.class, new AbstractExchange.LinkAddressSerialSupport());
  }

  /**
   * Initialize system semantic types.
   *
   * @throws  Exception  Problem occurred while initializing semantic aliases
   */
  protected void initSystemSemanticTypes()
    throws Exception {
    // Only adds the system serial supports in this class. The method is protected, so subclasses
    // can override it to add more.
    addSystemSerialSupports();
  }

  /**
   * Add system prototypes.
   *
   * @throws  Exception  Problem occurred while adding system prototypes
   */
  protected void addSystemEventPrototypes()
    throws Exception {
    // Registrations run in this order. The first one that throws stops the rest, and the exception
    // comes back wrapped in a FabricException. Prototypes registered before the failure are not
    // removed from the cache.
    try {
      addEventPrototype("e.sys.SessionRequest", new SessionRequest());
      addEventPrototype("e.sys.SessionResponse", new SessionResponse());
      addEventPrototype("e.sys.sl.TextWrapper", new SLTextWrapper());
      addEventPrototype("e.sys.sl.StatementWrapper", new SLStatementWrapper());
      addEventPrototype("e.sys.sl.Response", new SLResponse());
      addEventPrototype("e.sys.sl.PromptResponse", new PromptSLResponse());
      addEventPrototype("e.sys.sl.HelpResponse", new HelpSLResponse());
      addEventPrototype("e.sys.sl.RuntimeHelpResponse", new RuntimeHelpSLResponse());
      addEventPrototype("e.sys.sl.MNodeHelpResponse", new MNodeHelpSLResponse());
      addEventPrototype("e.sys.sl.ServiceHelpResponse", new ServiceHelpSLResponse());
      addEventPrototype("e.sys.sl.DataspaceHelpResponse", new DataspaceHelpSLResponse());
      addEventPrototype("e.sys.sl.ActivatorHelpResponse", new ActivatorHelpSLResponse());
      addEventPrototype("e.sys.sl.DropBoxHelpResponse", new DropBoxHelpSLResponse());
      addEventPrototype("e.sys.sl.PseudoResponse", new PseudoSLResponse());
      addEventPrototype("e.sys.sl.DataspaceCall", new SLDataspaceCall());
      addEventPrototype("e.sys.sl.ServiceCall", new SLServiceCall());
      addEventPrototype("e.sys.sl.Message", new SLMessage());
      addEventPrototype("e.sys.sl.CompleteRequest", new SLCompleteRequest());
      addEventPrototype("e.sys.sl.InterruptRequest", new SLInterruptRequest());
      addEventPrototype("e.sys.sl.FileMessage", new SLFileMessage());
      addEventPrototype("e.sys.dataspace.write", new DataspaceWriteMessage());
      addEventPrototype("e.sys.sl.ClientFactoriesMessage", new SLClientFactoriesMessage());
      addEventPrototype("e.sys.sl.BroadcastResponse", new BroadcastSLResponse());
      addEventPrototype("e.sys.sl.AudioMessage", new SLAudioMessage());
      addEventPrototype("e.sys.sl.SetInterruptRequest", new SLSetInterruptRequest());
      addTimerEventPrototype();
      addHadoopJobEventPrototype();
      addSchedulerEventPrototype();
      addSchedulerCompletionEventPrototype();
      addSchedulerAdvisoryEmailEventPrototype();
      addRejectedEventPrototype();
      addChunkEventPrototype();
      addCollectionWindowChangeEventPrototype();
      addApiKeyApplicationUpdateEventPrototype();
      addLogEventPrototype("event.log.Trace");
      addLogEventPrototype("event.log.monitor.Stream");
      addXMPPEventPrototype("event.xmpp.iq");
      addXMPPEventPrototype("event.xmpp.message");
      addXMPPEventPrototype("event.xmpp.presence");
    } catch(Exception ex) {
      throw new FabricException("Adding system event prototypes failed.", ex);
    }
  }

  /**
   * Add an event prototype to the cache.
   *
   * @param baseId  Prototype Alias base ID
   * @param data  Cloneable event data object
   * @throws  Exception  Problem occurred while adding system prototype
   */
  protected void addEventPrototype(String baseId, CloneableDataObject data)
    throws Exception {
    // Wraps any cloneable data object in an "OpaqueEvent" datagram, so all the SL wrappers share
    // one model id and differ only in prototype id. For example, baseId "e.sys.sl.Message" gives
    // an opaque datagram that carries a new SLMessage, has event id "e.sys.sl.Message", and is
    // stored under Prototype("OpaqueEvent", PrototypeFactory.createInstance("e.sys.sl.Message"))
    // with the opaque factory.
    String modelId = "OpaqueEvent";
    String prototypeId = PrototypeFactory.createInstance(baseId);
    OpaqueDatagram datagram = getOpaqueDatagramFactory().
      newEventInstance(modelId);
    FabricEventSourceFactoryImpl.setEventId(datagram, baseId);
    datagram.setData(data);
    getAbstractDatagramPrototypeCache().addPrototype(getOpaqueDatagramFactory(),
      new Prototype(modelId, prototypeId), datagram);
  }

  /**
   * Add Timer event prototype.
   *
   * @throws  Exception  Problem occurred while adding system prototype
   */
  protected void addTimerEventPrototype()
    throws Exception {
    String modelId = "MapEvent";
    MapEvent datagram = (MapEvent)getEventDatagramFactory().
      newEventInstance(modelId);
    // Each empty string declares a named string property on the template so events cloned from it
    // carry that property. The prototype is registered as "event.Timer".
    datagram.setEventStringProperty("timerGroup", "");
    datagram.setEventStringProperty("timerName", "");
    datagram.setEventStringProperty("timerState", "");
    addSystemEventPrototype(modelId, "event.Timer", datagram);
  }

  /**
   * Add Hadoop Job event prototype.
   *
   * @throws  Exception  Problem occurred while adding system prototype
   */
  protected void addHadoopJobEventPrototype()
    throws Exception {
    String modelId = "MapEvent";
    MapEvent datagram = (MapEvent)getEventDatagramFactory().
      newEventInstance(modelId);
    datagram.setEventStringProperty("clientFactory", "");
    datagram.setEventStringProperty("jobName", "");
    datagram.setEventStringProperty("jobState", "");
    datagram.setEventStringProperty("jobId", "");
    // The 0L placeholder makes startTime a long property instead of a string one.
    datagram.setEventLongProperty("startTime", 0L);
    addSystemEventPrototype(modelId, "event.ds.hdfs.job", datagram);
  }

  /**
   * Add collection window change event prototype.
   *
   * @throws  Exception  Problem occurred while adding system prototype
   */
  protected void addCollectionWindowChangeEventPrototype()
    throws Exception {
    String modelId = "MapEvent";
    MapEvent datagram = (MapEvent)getEventDatagramFactory().
      newEventInstance(modelId);
    datagram.setEventStringProperty("collectionName", "");
    datagram.setEventStringProperty("windowType", "");
    addSystemEventPrototype(modelId, "event.CollectionWindowChange", datagram);
  }

  /**
   * Add Scheduler event prototype.
   *
   * @throws  Exception  Problem occurred while adding system prototype
   */
  protected void addSchedulerEventPrototype()
    throws Exception {
    // SchedulerEvent is built through InternalUtils with an empty parameter-type array instead of
    // a factory. It is still registered under the "MapEvent" model, so its model id does not come
    // from its class name as it does in addPredefinedEventPrototype.
    SchedulerEvent datagram = InternalUtils.createProtectedObject(SchedulerEvent.class, new Class[0]);
    datagram.setEventStringProperty("jobName", "");
    // jobTime and taskTime use -1L as their placeholder, whereas other templates in this class use
    // 0L.
    datagram.setEventLongProperty("jobTime", -1L);
    datagram.setEventStringProperty("listName", "");
    datagram.setEventStringProperty("taskName", "");
    datagram.setEventStringProperty("nodeName", "");
    datagram.setEventStringProperty("userName", "");
    datagram.setEventLongProperty("taskTime", -1L);
    addSystemEventPrototype("MapEvent", "event.Scheduler", datagram);
  }

  /**
   * Add Scheduler Completion event prototype.
   *
   * @throws  Exception  Problem occurred while adding system prototype
   */
  protected void addSchedulerCompletionEventPrototype()
    throws Exception {
    // Same construction as the scheduler event, with only the four string properties listed below.
    // It is registered as "event.Scheduler.Completion" under the "MapEvent" model.
    SchedulerCompletionEvent datagram = InternalUtils.createProtectedObject(SchedulerCompletionEvent.class,
      new Class[0]);
    datagram.setEventStringProperty("listName", "");
    datagram.setEventStringProperty("taskName", "");
    datagram.setEventStringProperty("nodeName", "");
    datagram.setEventStringProperty("userName", "");
    addSystemEventPrototype("MapEvent", "event.Scheduler.Completion", datagram);
  }

  /**
   * Add Scheduler Advisory Email event prototype.
   *
   * @throws  Exception  Problem occurred while adding system prototype
   */
  protected void addSchedulerAdvisoryEmailEventPrototype()
    throws Exception {
    // A plain MailEvent with no properties set is registered as "event.Scheduler.Email".
    String modelId = "MailEvent";
    addSystemEventPrototype(modelId, "event.Scheduler.Email",
      getEventDatagramFactory().newEventInstance(modelId));
  }
  /**
   * Add Rejected Event prototype.
   *
   * @throws  Exception  Problem occurred while adding system prototype
   */
  protected void addRejectedEventPrototype()
    throws Exception {
    // The RejectedEvent instance is registered under the "DataEvent" model with id
    // "event.rejected.DataObject". No properties are set on it.
    String modelId = "DataEvent";
    addSystemEventPrototype(modelId, "event.rejected.DataObject",
      InternalUtils.createProtectedObject(RejectedEvent.class, new Class[0]));
  }

  /**
   * Add a XMPP event prototype.
   *
   * @throws  Exception  Problem occurred while adding system prototype
   */
  protected void addXMPPEventPrototype(String eventId)
    throws Exception {
    // The three XMPP ids (iq, message, presence) all share the "XMPPEvent" model and differ only
    // in the prototype id built from eventId.
    String modelId = "XMPPEvent";
    addSystemEventPrototype(modelId, eventId, getEventDatagramFactory().newEventInstance(modelId));
  }

  /**
   * Add chunk event prototype.
   *
   * @throws  FabricException  Problem occurred while adding system prototype
   */
  protected void addChunkEventPrototype()
    throws Exception {
    // Unlike the other event prototypes, this one is not stamped through setEventId. Instead
    // baseId "e.prototype.ChunkEvent" is passed to ChunkEvent's single-String constructor, and the
    // model id is the class simple name "ChunkEvent".
    String modelId = ChunkEvent.class.getSimpleName();
    String baseId = "e.prototype."+modelId;
    getAbstractDatagramPrototypeCache().addPrototype(getEventDatagramFactory(),
      new Prototype(modelId, PrototypeFactory.createInstance(baseId)),
      InternalUtils.createProtectedObject(ChunkEvent.class, new Class[]{String.class}, baseId));
  }

  /**
   * Add Log event prototype.
   *
   * @throws  FabricException  Problem occurred while adding system prototype
   */
  protected void addLogEventPrototype(String baseId)
    throws Exception {
    String modelId = "MapEvent";
    MapEvent datagram = (MapEvent)getEventDatagramFactory().
      newEventInstance(modelId);
    datagram.setEventStringProperty("sourceType", "");
    datagram.setEventStringProperty("sourceName", "");
    datagram.setEventLongProperty("logTimestamp", 0L);
    datagram.setEventStringProperty("level", "");
    // Only the "event.log.Trace" template gets a node property. "event.log.monitor.Stream" is
    // built without it.
    if (baseId.equals("event.log.Trace")) {
      datagram.setEventStringProperty("node", "");
    }
    datagram.setEventStringProperty("component", "");
    datagram.setEventStringProperty("entity", "");
    datagram.setEventStringProperty("message", "");
    addSystemEventPrototype(modelId, baseId, datagram);
  }

  /**
   * Add ApiKeyApplication Updated event prototype.
   *
   * @throws  FabricException  Problem occurred while adding system prototype
   */
  protected void addApiKeyApplicationUpdateEventPrototype()
    throws Exception {
    String modelId = "RowChangeEvent";
    RowChangeEvent datagram = (RowChangeEvent)getEventDatagramFactory().
      newEventInstance(modelId);
    // Declares the eleven columns of the row images, in this order.
    RowMetaData rmd = new RowMetaData();
    rmd.addColumn("NAME");
    rmd.addColumn("DESCRIPTION");
    rmd.addColumn("CREATED_AT");
    rmd.addColumn("OWNER");
    rmd.addColumn("APPLICATION_ID");
    rmd.addColumn("REPLICATED");
    rmd.addColumn("RESOURCES");
    rmd.addColumn("SECURITY_BINDINGS");
    rmd.addColumn("LAST_UPDATED_AT");
    rmd.addColumn("MASTER_NODE");
    rmd.addColumn("DELETED_AT");
    // The before and after images are both built from the same metadata, so the two rows describe
    // the same eleven columns in the same order.
    datagram.setBeforeImage(new Row(rmd));
    datagram.setAfterImage(new Row(rmd));
    addSystemEventPrototype(modelId, "event.SDS.API_KEY_APPLICATIONS.afterUpdate", datagram);
  }

  /**
   * Add System Event prototype to event prototype cache.
   *
   * @param modelId  Event model id
   * @param baseId  Event prototype base id
   * @param datagram  ImmutableEventDatagram datagram for prototype
   * @throws  Exception  Problem occurred while adding System Event prototype
   */
  private void addSystemEventPrototype(String modelId, String baseId,
    ImmutableEventDatagram datagram)
    throws Exception {
    // Stamps the event id before registration, so every clone taken from the cache carries baseId.
    // The key pairs the caller's model id with the prototype id derived from baseId, and the
    // datagram is registered with the event datagram factory.
    FabricEventSourceFactoryImpl.setEventId(datagram, baseId);
    getAbstractDatagramPrototypeCache().addPrototype(getEventDatagramFactory(),
        new Prototype(modelId, PrototypeFactory.createInstance(baseId)), datagram);
  }

  /**
   * Add system advisory prototypes.
   *
   * @throws  Exception  Problem occurred while adding advisory prototypes
   */
  protected void addSystemAdvisoryPrototypes()
    throws Exception {
    // Each advisory class is instantiated through createInstance, which reaches non-public
    // no-argument constructors. The first failure stops the list and comes back wrapped in a
    // FabricException. Advisories registered earlier stay in the cache.
    try {
      addAdvisoryPrototype(createInstance(BlockedThreadAdvisory.class));
      addAdvisoryPrototype(createInstance(BlockedDataspaceSessionAdvisory.class));
      addAdvisoryPrototype(createInstance(ClientThresholdAdvisory.class));
      addAdvisoryPrototype(createInstance(CoherenceAgentAdvisory.class));
      addAdvisoryPrototype(createInstance(ComponentStateChangeAdvisory.class));
      addAdvisoryPrototype(createInstance(ConnectionStateChangeAdvisory.class));
      addAdvisoryPrototype(createInstance(CpuThresholdAdvisory.class));
      addAdvisoryPrototype(createInstance(DataspaceMetricAdvisory.class));
      addAdvisoryPrototype(createInstance(DataspaceStateAdvisory.class));
      addAdvisoryPrototype(createInstance(DaemonServiceBlockedAdvisory.class));
      addAdvisoryPrototype(createInstance(DeploymentAdvisory.class));
      addAdvisoryPrototype(createInstance(DiskThresholdAdvisory.class));
      addAdvisoryPrototype(createInstance(EventTriggerAdvisory.class));
      addAdvisoryPrototype(createInstance(FabricComponentAccessorAdvisory.class));
      addAdvisoryPrototype(createInstance(FabricExchangeAdvisory.class));
      addAdvisoryPrototype(createInstance(FabricModeratorAdvisory.class));
      addAdvisoryPrototype(createInstance(HTTPClientAdvisory.class));
      addAdvisoryPrototype(createInstance(HTTPRestClientAdvisory.class));
      addAdvisoryPrototype(createInstance(JournalFileTableStateChangeAdvisory.class));
      addAdvisoryPrototype(createInstance(LogFileTableStateChangeAdvisory.class));
      addAdvisoryPrototype(createInstance(LogGenerationAdvisory.class));
      addAdvisoryPrototype(createInstance(LogThresholdAdvisory.class));
      addAdvisoryPrototype(createInstance(ManagedNodeStateAdvisory.class));
      addAdvisoryPrototype(createInstance(MemoryThresholdAdvisory.class));
      addAdvisoryPrototype(createInstance(ReplicaMetricAdvisory.class));
      addAdvisoryPrototype(createInstance(ReplicaStateChangeAdvisory.class));
      addAdvisoryPrototype(createInstance(ReplicaTimeoutAdvisory.class));
      addAdvisoryPrototype(createInstance(ReplicationExceptionAdvisory.class));
      addAdvisoryPrototype(createInstance(ReplicationFailAdvisory.class));
      addAdvisoryPrototype(createInstance(ReplicationSourceMetricAdvisory.class));
      addAdvisoryPrototype(createInstance(RepositoryArtifactStateChangeAdvisory.class));
      addAdvisoryPrototype(createInstance(RepositoryStateChangeAdvisory.class));
      addAdvisoryPrototype(createInstance(RuntimeAdvisory.class));
      addAdvisoryPrototype(createInstance(SchedulerAdvisory.class));
      addAdvisoryPrototype(createInstance(SecurityAdvisory.class));
      addAdvisoryPrototype(createInstance(ServiceCallAdvisory.class));
      addAdvisoryPrototype(createInstance(ServiceMetricAdvisory.class));
      addAdvisoryPrototype(createInstance(ServiceStateAdvisory.class));
      addAdvisoryPrototype(createInstance(ThreadDeadlockAdvisory.class));
      addAdvisoryPrototype(createInstance(VirtualServerStateChangeAdvisory.class));
      addAdvisoryPrototype(createInstance(XMPPClientAdvisory.class));
      addAdvisoryPrototype(createInstance(XMPPConnectionStateChangeAdvisory.class));
    } catch(Exception ex) {
      throw new FabricException("Adding system event prototypes failed.", ex);
    }
  }

  /**
   * Add system advisory prototype to the cache.
   *
   * @param advisory  Advisory event
   * @throws  Exception  Problem occurred while adding advisory prototype
   */
  protected void addAdvisoryPrototype(AdvisoryEvent advisory)
    throws Exception {
    // Model id and prototype id are both the class simple name; for example, CpuThresholdAdvisory
    // gives Prototype("CpuThresholdAdvisory", "CpuThresholdAdvisory"). Two classes with the same
    // simple name in different packages would therefore map to the same key.
    String modelId = advisory.getClass().getSimpleName();
    getAbstractDatagramPrototypeCache().addPrototype(getAdvisoryDatagramFactory(),
      new Prototype(modelId, modelId), advisory);
  }

  /**
   * Add system exception prototypes.
   *
   * @throws  Exception  Problem occurred while adding exception prototypes
   */
  protected void addSystemExceptionPrototypes()
    throws Exception {
    // Same pattern as the advisories: each exception class is built reflectively, and the first
    // failure stops the loop and is wrapped in a FabricException.
    try {
      addExceptionPrototype(createInstance(AcceptorException.class));
      addExceptionPrototype(createInstance(AcceptorFactoryException.class));
      addExceptionPrototype(createInstance(AcceptorFactoryManagerException.class));
      addExceptionPrototype(createInstance(DatagramFactoryException.class));
      addExceptionPrototype(createInstance(DatagramFactoryManagerException.class));
      addExceptionPrototype(createInstance(DataspaceComponentException.class));
      addExceptionPrototype(createInstance(DataspaceManagerException.class));
      addExceptionPrototype(createInstance(DiscoveryModuleException.class));
      addExceptionPrototype(createInstance(EventIdentityPluginManagerException.class));
      addExceptionPrototype(createInstance(EventSelectorFormatException.class));
      addExceptionPrototype(createInstance(FabricComponentAccessorException.class));
      addExceptionPrototype(createInstance(FabricConnectionException.class));
      addExceptionPrototype(createInstance(FabricConnectionFactoryException.class));
      addExceptionPrototype(createInstance(FabricEventDispatcherException.class));
      addExceptionPrototype(createInstance(FabricEventSinkException.class));
      addExceptionPrototype(createInstance(FabricEventSourceException.class));
      addExceptionPrototype(createInstance(FabricEventStreamException.class));
      addExceptionPrototype(createInstance(FabricEventTriggerException.class));
      addExceptionPrototype(createInstance(FabricExchangeException.class));
      addExceptionPrototype(createInstance(FabricGroupManagerException.class));
      addExceptionPrototype(createInstance(FabricRequestException.class));
      addExceptionPrototype(createInstance(FabricUnboundEventException.class));
      addExceptionPrototype(createInstance(FactoryManagerException.class));
      addExceptionPrototype(createInstance(HTTPClientException.class));
      addExceptionPrototype(createInstance(JSONSerializerException.class));
      addExceptionPrototype(createInstance(JSerializerException.class));
      addExceptionPrototype(createInstance(ModuleException.class));
      addExceptionPrototype(createInstance(ObjectMediationException.class));
      addExceptionPrototype(createInstance(ProcessQueueException.class));
      addExceptionPrototype(createInstance(RepositoryException.class));
      addExceptionPrototype(createInstance(RepositoryAccessorException.class));
      addExceptionPrototype(createInstance(SLSessionException.class));
      addExceptionPrototype(createInstance(SchedulerException.class));
      addExceptionPrototype(createInstance(SecurityManagerException.class));
      addExceptionPrototype(createInstance(SecurityViolationException.class));
      addExceptionPrototype(createInstance(SemanticLexiconException.class));
      addExceptionPrototype(createInstance(SemanticMapperException.class));
      addExceptionPrototype(createInstance(SemanticTypeFactoryException.class));
      addExceptionPrototype(createInstance(SerialVersionMismatchException.class));
      addExceptionPrototype(createInstance(ServiceContextException.class));
      addExceptionPrototype(createInstance(ServiceManagerException.class));
      addExceptionPrototype(createInstance(XMPPClientException.class));
      addExceptionPrototype(createInstance(XSerializerException.class));
    } catch(Exception ex) {
      throw new FabricException("Adding system event prototypes failed.", ex);
    }
  }

  /**
   * Add exception event prototype to the cache.
   *
   * @param event  Exception event
   * @throws  Exception  Problem occurred while adding exception prototype
   */
  protected void addExceptionPrototype(ExceptionEventDatagram event)
    throws Exception {
    // Keyed by the simple class name for both model id and prototype id, and registered with the
    // exception datagram factory instead of the event factory.
    String modelId = event.getClass().getSimpleName();
    getAbstractDatagramPrototypeCache().addPrototype(getExceptionDatagramFactory(),
      new Prototype(modelId, modelId), event);
  }

  /**
   * Add predefined event prototypes.
   *
   * @throws  FabricException  Problem occurred while adding system prototype
   */
  protected void addPredefinedEventPrototypes()
    throws Exception {
    // Order matters here. "event.exception" is added first, then the removeOldEventPrototypes hook
    // runs, and only then are the remaining predefined prototypes added. Whatever the hook removes
    // is therefore gone before the later ones go in.
    EventDatagramFactory eventFactory = getEventDatagramFactory();
    addPredefinedEventPrototype(eventFactory, eventFactory.
      newEventInstance("ExceptionEvent"), "event.exception");
    removeOldEventPrototypes();
    // "event.audit" and "event.audit.process" are both bare AuditEvent templates. They share a
    // model id and differ only in prototype id.
    addPredefinedEventPrototype(eventFactory, eventFactory.
      newEventInstance("AuditEvent"), "event.audit");
    addPredefinedEventPrototype(eventFactory, eventFactory.
      newEventInstance("AuditEvent"), "event.audit.process");
    AuditEvent datagram3 = (AuditEvent)eventFactory.newEventInstance("AuditEvent");
    datagram3.setEventStringProperty("ComponentType", "");
    datagram3.setEventStringProperty("ComponentName", "");
    datagram3.setEventStringProperty("SQL", "");
    datagram3.setEventStringProperty("SQLType", "");
    datagram3.setEventStringProperty("URL", "");
    datagram3.setEventStringProperty("Database", "");
    addPredefinedEventPrototype(eventFactory, datagram3, "event.audit.sql");
    AuditEvent datagram4 = (AuditEvent)eventFactory.newEventInstance("AuditEvent");
    datagram4.setEventStringProperty("userComment", "");
    datagram4.setEventStringProperty("userName", "");
    addPredefinedEventPrototype(eventFactory, datagram4, "event.audit.user");
    // The FileEvent, DataEvent and TextEvent templates come from the static EventDatagramFactory
    // instance, not from eventFactory, but they are still registered with eventFactory.
    FileEvent datagram5 =
      (FileEvent)EventDatagramFactory.getInstance().
        newEventInstance("FileEvent");
    datagram5.setEventStringProperty("Acceptor", "");
    datagram5.setEventStringProperty("Component", "");
    datagram5.setEventStringProperty("User", "");
    datagram5.setEventStringProperty("Operation", "");
    datagram5.setEventStringProperty("DropBox", "");
    addPredefinedEventPrototype(eventFactory, datagram5, "event.dropbox.notification");
    FileEvent datagram6 =
      (FileEvent)EventDatagramFactory.getInstance().
        newEventInstance("FileEvent");
    // An unmodified FileEvent, so "event.file.StateChange" has none of the dropbox notification's
    // extra properties.
    addPredefinedEventPrototype(eventFactory, datagram6, "event.file.StateChange");
    DataEvent datagram7 =
      (DataEvent)EventDatagramFactory.getInstance().
        newEventInstance("DataEvent");
    // The HTTPRequest payload sets the data type of the template. The annotations registered below
    // attach the path strings shown to the names Uri and Method.
    datagram7.setData(new HTTPRequest());
    datagram7.setEventStringProperty("Acceptor", "");
    datagram7.setEventStringProperty("Node", "");
    datagram7.setEventStringProperty("OperationType", "");
    datagram7.setEventStringProperty("TargetComponent", "");
    datagram7.setEventStringProperty("UserName", "");
    datagram7.setEventStringProperty("UserIpAddress", "");
    datagram7.setEventStringProperty("AuthenticationType", "");
    // The int literal 0 is widened to long, so RequestTimestamp, RequestLatency and
    // SessionRequestsCount are long properties.
    datagram7.setEventLongProperty("RequestTimestamp", 0);
    datagram7.setEventLongProperty("RequestLatency", 0);
    datagram7.setEventStringProperty("SessionId", "");
    datagram7.setEventLongProperty("SessionRequestsCount", 0);
    datagram7.addAnnotation("Uri", "//data/uri");
    datagram7.addAnnotation("Method", "//data/method");
    addPredefinedEventPrototype(eventFactory, datagram7, "event.http.Request");
    DataEvent datagram8 =
      (DataEvent)EventDatagramFactory.getInstance().
        newEventInstance("DataEvent");
    // Enum name() returns the constant's declared name, so the action property defaults to the
    // string "GET".
    datagram8.setEventStringProperty("action", LogMonitor.ConfigurationAction.GET.name());
    datagram8.setEventStringProperty("name", "");
    datagram8.setData(new LogMonitorConfiguration(null));
    addPredefinedEventPrototype(eventFactory, datagram8, "event.LogMonitor.Configuration");
    TextEvent datagram9 =
      (TextEvent)EventDatagramFactory.getInstance().
        newEventInstance("TextEvent");
    datagram9.setEventStringProperty("audioDispatchName", "");
    datagram9.setEventStringProperty("audioDispatchType", "");
    datagram9.setEventStringProperty("conversationId", "");
    datagram9.setEventStringProperty("serviceName", "");
    datagram9.setEventStringProperty("transcriptFile", "");
    // transcriptSize is a long property, while transcriptWords, bitRate and the two duration
    // properties are ints. Consumers must read each one with the matching type.
    datagram9.setEventLongProperty("transcriptSize", 0);
    datagram9.setEventIntProperty("transcriptWords", 0);
    datagram9.setEventIntProperty("bitRate", 0);
    datagram9.setEventStringProperty("userName", "");
    datagram9.setEventLongProperty("audioStartedAt", 0L);
    datagram9.setEventStringProperty("audioStartedAtUtc", "");
    datagram9.setEventIntProperty("audioDurationSeconds", 0);
    datagram9.setEventIntProperty("transcriptDurationSeconds", 0);
    datagram9.setEventStringProperty("rulePhrase", "");
    addPredefinedEventPrototype(eventFactory, datagram9, "event.audio.Dispatch");
    TextEvent datagram10 =
      (TextEvent)EventDatagramFactory.getInstance().
        newEventInstance("TextEvent");
    // The transcript template has audioTranscriptType and sourceFile. It does not have
    // audioDispatchName, audioDispatchType or rulePhrase, which the dispatch template carries.
    datagram10.setEventStringProperty("audioTranscriptType", "");
    datagram10.setEventStringProperty("conversationId", "");
    datagram10.setEventStringProperty("serviceName", "");
    datagram10.setEventStringProperty("sourceFile", "");
    datagram10.setEventStringProperty("transcriptFile", "");
    datagram10.setEventLongProperty("transcriptSize", 0);
    datagram10.setEventIntProperty("transcriptWords", 0);
    datagram10.setEventIntProperty("bitRate", 0);
    datagram10.setEventStringProperty("userName", "");
    datagram10.setEventLongProperty("audioStartedAt", 0L);
    datagram10.setEventStringProperty("audioStartedAtUtc", "");
    datagram10.setEventIntProperty("audioDurationSeconds", 0);
    datagram10.setEventIntProperty("transcriptDurationSeconds", 0);
    addPredefinedEventPrototype(eventFactory, datagram10, "event.audio.Transcript");
  }

  /**
   * Hook called once from addPredefinedEventPrototypes, after "event.exception" is added. It is
   * package-private, so only subclasses in this package can override it.
   */
  void removeOldEventPrototypes()
    throws Exception {
    // No-op by default
  }

  /**
   * Add predefined event prototype to the cache.
   *
   * @param eventFactory  Event datagram factory
   * @param event  Event datagram
   * @param eventId  Datagram Id
   * @throws  Exception  Problem occurred while adding system prototype
   */
  void addPredefinedEventPrototype(EventDatagramFactory eventFactory, EventDatagram event, String eventId)
      throws Exception {
    // The model id comes from the runtime class of the datagram, so it depends on the class the
    // factory returned, not on the name passed to newEventInstance. The event id is set on the
    // datagram itself before it is cached, so it travels with every clone.
    String modelId = event.getClass().getSimpleName();
    String prototypeId = PrototypeFactory.createInstance(eventId);
    FabricEventSourceFactoryImpl.setEventId(event, eventId);
    getAbstractDatagramPrototypeCache().addPrototype(eventFactory,
        new Prototype(modelId, prototypeId), event);
  }

  /**
   * Get abstract datagram prototype cache object.
   *
   * @return Runtime datagram prototype cache object
   */
  protected AbstractDatagramPrototypeCache getAbstractDatagramPrototypeCache() {
    // The cast throws ClassCastException if the factory manager returns a cache that is not an
    // AbstractDatagramPrototypeCache.
    return (AbstractDatagramPrototypeCache)getDatagramPrototypeCache();
  }

  /**
   * Create instance of an event class with a non-public constructor.
   *
   * @param exceptionClass  Event class to instantiate
   * @return  New event instance
   * @throws  Exception  Problem occurred while creating instance
   */
  protected <T extends ImmutableEventDatagram> T createInstance(Class<T> exceptionClass)
    throws Exception {
    // Needs a declared no-argument constructor, otherwise it throws NoSuchMethodException.
    // setAccessible lets it call a non-public one. An exception thrown inside the constructor
    // comes back wrapped in InvocationTargetException. The method serves both the advisory and
    // exception lists.
    Constructor ctor = exceptionClass.getDeclaredConstructor();
    ctor.setAccessible(true);
    return (T)ctor.newInstance();
  }

  /**
   * Initialize the Type Analyzer Factory associated with this Fabric Container.
   *
   */
  protected void initTypeAnalyzerFactory() {
    // Uses the factory's shared instance and gives it a reference back to this context. The cast
    // requires that instance to be an AbstractTypeAnalyzerFactory, otherwise it throws
    // ClassCastException.
    typeAnalyzerFactory = TypeAnalyzerFactory.getInstance();
    ((AbstractTypeAnalyzerFactory)typeAnalyzerFactory).setFabricContext(this);
    logInfo("Type Analyzer Factory initialized.");
  }

  /**
   * Destroy the Type Analyzer Factory associated with this Fabric Container.
   *
   */
  protected void destroyTypeAnalyzerFactory() {
    try {
      // Clears the back-reference before dropping the field, so the shared factory no longer
      // points at this context. The null check makes repeated calls harmless.
      if (typeAnalyzerFactory != null) {
        ((AbstractTypeAnalyzerFactory)typeAnalyzerFactory).setFabricContext(null);
        typeAnalyzerFactory = null;
        logInfo("Type Analyzer Factory destroyed.");
      }
    } catch(Throwable ex) {
      logException(ex, true, "Destroying Type Analyzer Factory failed.");
    }
  }

  /**
   * Return the type analyzer manager factory associated with this context.
   *
   * @return  Associated type analyzer manager factory
   */
  public TypeAnalyzerFactory getTypeAnalyzerFactory() {
    return typeAnalyzerFactory;
  }

  /**
   * Return the SDR manager factory associated with this context.
   *
   * @return  Associated SDR manager factory
   */
  public SDRManagerFactory getSDRManagerFactory() {
    return sdrManagerFactory;
  }

  /**
   * Initialize the Object Mediation Factory Manager associated with this Context.
   *
   */
  protected void initOMFManager() {
    try {
      // The subclass supplies the manager. The three serializer factories are then looked up by
      // name and cast, in XML, Java, JSON order. If any step throws, the fields assigned before it
      // stay set, and the failure goes to processInitException with code -1001. Whether start-up
      // continues depends on that subclass method.
      this.omfManager = createOMFManager();
      this.xSerializer = ((XSerializerFactory)omfManager.lookupSerializerFactory(
        "XSerializer")).getDefaultSerializer();
      this.jSerializer = ((JSerializerFactory)omfManager.lookupSerializerFactory(
        "JSerializer")).getDefaultSerializer();
      this.jsonSerializer = ((JSONSerializerFactory)omfManager.lookupSerializerFactory(
        "JSONSerializer")).getDefaultSerializer();
    } catch(Throwable ex) {
      processInitException(ex, "Object Mediation Factory Manager", -1001);
    }
  }

  /**
   * Create the Fabric Context specific Object Mediation Factory Manager.
   *
   * @return  OMF Manager instance
   */
  protected abstract AbstractOMFManager createOMFManager()
    throws Exception;

  /**
   * Destroy the Object Mediation Factory Manager associated with this Context.
   *
   */
  protected void destroyOMFManager() {
    try {
      // Each serializer factory is removed in its own guarded call, so one failed removal does not
      // stop the others or the manager's destroy. omfManager is nulled only if destroy returns
      // normally. The serializer fields are not touched here.
      if (omfManager != null) {
        destroySerializerFactory("XSerializer");
        destroySerializerFactory("JSONSerializer");
        destroySerializerFactory("JSerializer");
        omfManager.destroy();
        omfManager = null;
        logInfo("Object Mediation Factory Manager destroyed.");
      }
    } catch(Throwable ex) {
      logException(ex, true, "Destroying Object Mediation Factory Manager failed.");
    }
  }

  /**
   * Destroy the serializer factory registered with the manager.
   *
   */
  private void destroySerializerFactory(String serial) {
    try {
      // Any Throwable, including one caused by an unknown factory name, is logged with its stack
      // trace and then swallowed.
      omfManager.removeSerializerFactory(serial);
    } catch(Throwable ex) {
      logException(ex, true, "Destroying serializer factory '"+serial+
        "' failed.");
    }
  }

  /**
   * Subclass hook for start-up failures, receiving the error, a description of what was being
   * initialized, and a numeric code.
   */
  protected abstract void processInitException(Throwable ex, String context,
    int code);

  protected abstract void logException(Throwable ex, boolean stackTrace);

  /**
   * Logs the throwable first through the subclass, then the message as an error, so both appear in
   * the log.
   */
  protected void logException(Throwable ex, boolean stackTrace, String message) {
    logException(ex, stackTrace);
    logError(message);
  }

  protected abstract void logError(String message);

  protected abstract void logInfo(String message);

  protected abstract void logDebug(String message);
}
