/*
 * Base class for a runtime context: it builds, wires and tears down the node's subsystems,
 * including the repository accessor, security manager, datagram factories, discovery module,
 * fabric exchange, event dispatcher, scheduler, session and service managers, stats monitor, key
 * store, system connection and admin HTTP acceptor. Each subsystem has an init or open method and
 * a matching destroy method, and they share state through the protected fields below. Order
 * matters: initRepositoryAccessor must run before initExchange, and initExchange must run before
 * initRuntimeEventDispatcher and the exchange accessors. Each destroy method catches any Throwable
 * and logs it as severe, and most of them clear their field so a second call does nothing.
 * Subclasses supply the datagram factory manager, TLP acceptor factory, session manager and
 * init-failure handling.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.ds.DataspaceLogger;
import com.alvitra.lib.loader.ClassLoaderRegistry;
import com.alvitra.lib.loader.LoadedPackagesProvider;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.repository.RepositoryContext;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cache.MFContext;
import com.alvitra.repository.cache.TFCache;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.runtime.ContextId;
import com.alvitra.runtime.PeerState;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.runtime.RuntimeMFSession;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.listeners.RuntimeAdvisoryListener;
import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactoryException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.runtime.stats.StatsMonitor;
import com.alvitra.sdo.AbstractDatagramFactoryManager;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.RuntimeAdvisory;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.coherence.CoherenceAgent;
import com.alvitra.sef.container.Container;
import com.alvitra.sef.container.FabricContainer;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dataspace.Store;
import com.alvitra.sef.discovery.DiscoveryModuleConfiguration;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.group.FabricGroupManager;
import com.alvitra.sef.keys.SSSecurityKeyStore;
import com.alvitra.sef.mf.admin.ExchangeObjectFactory;
import com.alvitra.sef.mf.admin.module.ModuleException;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.authentication.runtime.HTTPAuthenticationManagerCoreImpl;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptorFactory;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerFactory;
import com.alvitra.sef.scheduler.SchedulerImpl;
import com.alvitra.sef.scheduler.SchedulerState;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.MFSession;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;

public abstract class AbstractRuntimeContext extends AbstractFabricContext implements SLCallable {

	
	/**
	 * Main Runtime Context properties
	 */
	protected int                          initLevel                             = 0;
	/**
	 * A ConcurrentHashMap, so setInitProperty rejects a null name or value with
	 * NullPointerException.
	 */
	protected Map<String, Object>          initProperties                        = new ConcurrentHashMap<String, Object>();
	/**
	 * Keyed settings read by getUserName, getPassword, doInitSecurityManager, initDiscoveryModule
	 * and initCoherenceAgent. The values are cast to String or Boolean, so a value of the wrong
	 * type fails with ClassCastException when it is read.
	 */
	protected HashMap<String, Object>      environment                           = new HashMap<String, Object>();
	protected String                       ctxDescriptorFilename                 = null;
	protected CtxDeploymentDescriptor      ctxDescriptor                         = null;
	/**
	 * Guards getRepositoryContext, getRepositoryAccessor and addExtensionArchive. getTFCache does
	 * not consult it.
	 */
	protected boolean                      isRepositoryBound                     = false;
	protected RepositoryContext            repositoryContext                     = null;
	/**
	 * Passed to sudo and unsudo around security manager initialisation.
	 */
	protected long                         repositoryToken                       = 0;
	/**
	 * Created by initRepositoryAccessor and given the fabric node in initExchange, so it must
	 * exist before the exchange is initialised.
	 */
	protected RuntimeRepositoryAccessorImpl repositoryAccessor                   = null;
	/**
	 * Created with the context itself; it looks up packages through this context's manifest
	 * manager and its bound components.
	 */
	protected LoadedPackagesProviderImpl   loadedPackagesProvider                = new LoadedPackagesProviderImpl();
	protected SecurityManagerImpl          securityManagerImpl                   = null;
	protected DataspaceManager             dsManager                             = null;
	protected HTTPAuthenticationManagerCoreImpl httpAuthenticationManagerCore    = null;
	protected AbstractContainerFactory      containerFactory   = null;
	protected Container                    container                             = null;
	protected RuntimeExchangeFactory           exchangeFactory   = null;
	protected RuntimeExchange                      exchange           = null;
	protected long                         shutdownTimeout                       = 10;
	protected AbstractCoherenceAgent       coherenceAgent                        = null;
	protected com.alvitra.sef.dispatcher.ServiceManagerImpl           serviceManager                        = null;
	protected com.alvitra.sef.dispatcher.AbstractSessionManager         sessionManager      = null;
	protected GlobalVariableFactoryImpl    globalVariableFactory                 = null;
	/**
	 * Both listeners receive the dispatcher in initRuntimeEventDispatcher and are destroyed
	 * together with it.
	 */
	protected RepositoryArtifactChangeListenerImpl                ascListener = new RepositoryArtifactChangeListenerImpl();
	protected RepositoryStateChangeListenerImpl                   rscListener = new RepositoryStateChangeListenerImpl();
	protected StatsMonitor                 statsMonitor                          = null;
	protected SchedulerFactory              schedulerFactory                      = null;
	protected AbstractSchedulerImpl                   schedulerImpl                         = null;
	protected Scheduler                    scheduler                             = null;
	/**
	 * Created lazily by getSystemConnection and closed by destroySystemConnection.
	 */
	protected LocalFabricConnection        systemConnection                      = null;
	protected DynamicComponentsManager     dynamicComponentsManager              = new DynamicComponentsManager();
	
	
	/**
     * Context descriptor properties. 
     */
	protected static boolean               initMode                              = false;
	/**
	 * Static, so it is shared by every context in the JVM. When true, the discovery module is
	 * configured but not activated, and the service manager is initialised but not started.
	 */
	protected static boolean               maintainMode                          = false;
	protected static boolean               noTlpMode                             = false;
	/**
	 * Passed as the second argument of exchange.joinSysplex.
	 */
	protected static boolean               noJoinMode                            = false;
	/**
	 * Handed to the ServiceManagerImpl built in initServiceManager.
	 */
	protected static Logger                defaultServiceLogger          = null;  
	protected static DataspaceLogger       defaultDataspaceLogger                = null;  
	
	
	/**
	 * Admin HTTP Acceptor.
	 */
	protected static boolean               adminMode                             = false;
	/**
	 * Read by initAdminAcceptor. A value without the "$hostname:" prefix must parse as an integer.
	 */
	protected static String                adminURL                              = "9999";
	protected HTTPAcceptor                 adminAcceptor                         = null;
	
	
	/**
	 * Default Security Key Store. 
	 */
	protected SSSecurityKeyStore           ssSecurityKeyStore                    = null;  
	
	
	/**
	 * Default constructor.
	 */
	protected AbstractRuntimeContext() {
		super();
	}
	
	
	@Override
	public String getFullName() {
		// Passes the context name both as the component name and as its owner name.
		return ModeratorUtils.makeComponentFullName(name, type, name);
	}


	@Override
	public UUID getFabricUID() {
		// Null before initExchange and after destroyExchange.
		return (exchange != null ? exchange.fabricUid : null);
	}
	
	
	protected FabricContainer getContainer() {
		return container;
	}
	
	
	/**
	 * Through saveObject, so this does nothing while the factory or the container is null.
	 */
	protected void saveContainer() {
		saveObject(containerFactory, container);
	}
	
	
	protected FabricExchange getExchange() {
		return exchange;
	}
	
	
	protected void saveExchange() {
		saveObject(exchangeFactory, exchange);
	}

	
	/**
	 * getModerator, getTLPAcceptors and getPeerState dereference exchange directly. They need
	 * initExchange to have run and destroyExchange not to have run yet.
	 */
	public Moderator getModerator() {
		return exchange.getModerator();
	}

	
	protected List<LinkAddress> getTLPAcceptors() {
		return exchange.getTLPAcceptors();
	}
	
	
	protected PeerState getPeerState() {
		return exchange.getPeerState();
	}
	
	
	protected String getUserName() {
		return (String)environment.get("alvitra.naming.security.principal");
	}
	
	
	protected String getPassword() {
		// The raw credential from the environment is passed through
		// SecurityManagerImpl.normalizePassword before callers see it.
		String pswd = (String)environment.get("alvitra.naming.security.credentials");
		pswd = SecurityManagerImpl.normalizePassword(pswd);
		return pswd;
	}
	
	
	protected void setInitProperty(String name, Object value) {
		initProperties.put(name, value);
	}
	
	
	protected void clearInitProperties() {
		initProperties.clear();
	}
	
	
	protected void initSemanticTypeFactory() {
		semanticTypeFactory = new RuntimeSemanticTypeFactory();
	}
	
	
	@Override
	protected void initSystemSemanticTypes() {
		// A failure in the base initialisation or in replaceSemanticTypes is not rethrown. It goes
		// to processInitException with the phase "System Semantic Types" and the code -1012.
		try {
			logInfo("Initializing System Semantic Types...");
			super.initSystemSemanticTypes();
			replaceSemanticTypes();
			logInfo("System Semantic Types initialized.");
		} 
		catch (Throwable e) {
			processInitException(e, "System Semantic Types", -1012);
		}
	}
	
	
	/**
	 * Hook called after the base system types are registered; the default replaces nothing.
	 */
	protected void replaceSemanticTypes() throws Exception {
	}
	
	
	protected void replaceSemanticTypes(List<Pair<String, Class>> types) throws Exception {
		// Each pair's name is re-bound to its class in the OMF alias manager, in list order. An
		// empty list changes nothing.
		SerializerUtils serializer = new SerializerUtils();
		for ( Pair<String, Class> p : types ) {
			serializer.replaceSemanticType(omfManager.aliasManager, p.first, p.second);
		}	
	}
	
	
	protected void initPackageManifest() throws Exception {
	    // The manifest namespace is created inside one transaction only if the lookup returns
	    // null. The transaction is committed before manifestManager.load, so the load sees the
	    // subcontext.
	    SemanticObjectReferenceStore.beginXact();
	    if ( SemanticObjectReferenceStore.lookupReferenceContext("/sys/package/manifest") == null ) {
	        SemanticObjectReferenceStore.createSubcontextFromNamespace("/sys/package/manifest");
	    }
	    SemanticObjectReferenceStore.commitXact();
	    manifestManager.load();
	}
	
	
	protected void destroyPackageManifestManager() {
		try {
			if ( manifestManager != null ) {
				manifestManager.destroy();
				manifestManager = null;
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Runtime Manifest Manager failed.");
		}
	}
	
	
	protected void initCustomSemanticTypes() throws Exception {
		logInfo("Initializing Custom Semantic Types...");
		((AbstractTFCache)getTFCache()).addSemanticTypes();
		logInfo("Custom Semantic Types initialized.");
	}
	
	
	@Override
	protected void initSecurityManager() throws Exception {
		// Unboxes isSecurityEnabled. With security off, no security manager is built and
		// securityManagerImpl stays null.
		if ( isSecurityEnabled ) {
			logInfo("Initializing Security Manager...");
			if ( repositoryContext != null ) {
				// The repository is elevated with repositoryToken in its own transaction before
				// the security manager is built. A second transaction then drops the elevation and
				// attaches the new securityManager. Without a repository context, only
				// doInitSecurityManager runs.
				repositoryContext.beginXact(this, 0L);
				repositoryContext.sudo(repositoryToken);
				repositoryContext.commitXact();
			}
			doInitSecurityManager();
			if ( repositoryContext != null ) {
				repositoryContext.beginXact(this, 0L);
				repositoryContext.unsudo(repositoryToken);
				repositoryContext.setSecurityManager(securityManager);
				repositoryContext.commitXact();
			}
			logInfo("Security Manager initialized.");
		}
		else {
			logInfo("Security disabled.");
		}
	}
	
	
	protected void doInitSecurityManager() throws Exception {
		// The implementation is built first and the module name is checked next. The module
		// factory is then initialised and the named module activated before
		// securityManagerImpl.init. Last, the proxy is built over the environment's user name and
		// normalised password, using plain-text password authentication.
		securityManagerImpl = new SecurityManagerImpl((RuntimeContext)this);
		String auh = (String)environment.get("alvitra.repository.authentication.module");
		// A null or empty module name throws before any authentication module factory is created.
		if ( auh == null || auh.length() == 0 ) {
			throw new FabricException("AUTHENTICATION_MODULE is undefined.");
		}
		authenticationModuleFactory = new RuntimeAuthenticationModuleFactory(securityManagerImpl);
		authenticationModuleFactory.init();
		authenticationModuleFactory.activateModule(auh);
		securityManagerImpl.init();
		securityManager = new RuntimeSecurityManagerProxy(securityManagerImpl, AuthenticationType.PASSWORD_PLAIN_TEXT, getUserName(), getPassword(), null, null, this);
	}
	
	
	@Override
	protected com.alvitra.sef.security.SecurityManager doGetSecurityManager() throws SecurityManagerException {
		com.alvitra.sef.security.SecurityManager sm = super.doGetSecurityManager();
		return sm;
	}


	protected void destroySecurityManager() {
		try {
			// isSecurityEnabled is compared with null before it is unboxed, so an unset flag skips
			// teardown. The references are cleared only when a module factory exists.
			if ( isSecurityEnabled != null && isSecurityEnabled ) {
				if ( authenticationModuleFactory != null ) {
					authenticationModuleFactory.destroy();
					authenticationModuleFactory = null;
					securityManagerImpl = null;
					securityManager = null;
					logInfo("Security Manager destroyed.");
				}
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Security Manager failed.");
		}
	}
	
	
	protected void completeSecurityManagerInitialization() throws Exception {
		// Does nothing when security is disabled, because securityManagerImpl is only built when
		// security is enabled.
		if ( isSecurityEnabled() ) {
			securityManagerImpl.completeInitialization();
		}
	}
	
	
	@Override
	protected boolean isSecurityEnabled() {
		return isSecurityEnabled;
	}
	
	
	protected void initDatagramFactories() throws Exception {
		logInfo("Initializing Datagram Factories...");
		// The prototype factory is created before the subclass-built manager. The four groups of
		// system and predefined prototypes are then added in this order.
		datagramPrototypeFactory = new RuntimeDatagramPrototypeFactory(this);
		datagramFactoryManager = createDatagramFactoryManager();
		addSystemAdvisoryPrototypes();
		addSystemEventPrototypes();
		addSystemExceptionPrototypes();
		addPredefinedEventPrototypes();
		logInfo("Datagram Factories initialized.");
	}
	
	
	@Override
	protected void addXMPPEventPrototype(String name) throws Exception {
		((RuntimeDatagramPrototypeFactory)datagramPrototypeFactory).removePrototypeSpecial(
			getEventDatagramFactory(), 
			name
		);
		super.addXMPPEventPrototype(name);
	}
	
	
	@Override
	protected void addApiKeyApplicationUpdateEventPrototype() throws Exception {
		((RuntimeDatagramPrototypeFactory)datagramPrototypeFactory).removePrototypeSpecial(
			getEventDatagramFactory(), 
			"event.SDS.API_KEY_APPLICATIONS.afterUpdate"
		);
		super.addApiKeyApplicationUpdateEventPrototype();
	}
	
	
	@Override
	void removeOldEventPrototypes() throws Exception {
		// Each listed name is removed only if it is currently registered (see
		// removeOldEventPrototype), so names already absent are skipped.
		removeOldEventPrototype("event.audit.default");
		removeOldEventPrototype("event.process.audit");
		removeOldEventPrototype("event.sql.audit");
		removeOldEventPrototype("event.user.audit");
		removeOldEventPrototype("event.audit.sql");
		removeOldEventPrototype("event.dropbox.notification");
		removeOldEventPrototype("event.file.StateChange");
		removeOldEventPrototype("event.http.Request");
		removeOldEventPrototype("event.LogMonitor.Configuration");
	}


	private void removeOldEventPrototype(String eventName) throws Exception {
		// The existence check keeps the removal call from running for a name that was never
		// registered.
		if (getRuntimeDatagramPrototypeFactory().existsPrototype(eventName)) {
			getRuntimeDatagramPrototypeFactory().removeOldEventPrototype(getEventDatagramFactory(), eventName );
		}
	}
	
	
	protected abstract AbstractDatagramFactoryManager createDatagramFactoryManager() throws Exception;
	
	
	protected RuntimeDatagramPrototypeFactory getRuntimeDatagramPrototypeFactory() {
		return (RuntimeDatagramPrototypeFactory)datagramPrototypeFactory;
	}
	
	
	protected void initDiscoveryModule() throws Exception {
		logInfo("Initializing Discovery Module...");
		// A null or empty protocol throws before the discovery factory is created. The name is
		// used both to set parameters and to pick the module to activate.
		String dmod = (String)environment.get("alvitra.repository.discovery.protocol");
		if ( dmod == null || dmod.length() == 0 ) {
			throw new RuntimeContextException("DISCOVERY_PROTOCOL is undefined.");
		}
		discoveryModuleFactory = new RuntimeDiscoveryModuleFactory();
		discoveryModuleFactory.init();
		setDiscoveryModuleParameters(dmod);
		if ( !maintainMode ) {
			discoveryModuleFactory.activateModule(dmod);
		}
		logInfo("Discovery Module initialized.");
	}
	
	
	@Override
	DiscoveryModuleConfiguration setDiscoveryModuleParameters(String protocol) throws ModuleException {
		// On top of the base parameters, setParameter is also called with
		// "alvitra.discovery.multicast.use.acceptors" and "multicastAddress".
		DiscoveryModuleConfiguration conf = super.setDiscoveryModuleParameters(protocol);
		setParameter(conf, "alvitra.discovery.multicast.use.acceptors",  "multicastAddress");
		return conf;
	}
	
	
	protected void initExchange() throws Exception {
		logInfo("Initializing Fabric Exchange...");
		// The exchange is created and initialised with the context name, the discovery module and
		// the subclass TLP acceptor factory. The repository accessor then receives the moderator's
		// fabric node, which fails if initRepositoryAccessor has not run. Finally the context id
		// is derived from the node address, and the context's own reference is built and bound to
		// the exchange.
		exchangeFactory     = new RuntimeExchangeFactory();
		exchange = exchangeFactory.create();
		exchange.init(
			getName(),
			discoveryModule,
			getTLPAcceptorFactory()
		);
		repositoryAccessor.setNode(exchange.getModerator().getFabricNode());
		contextId = new ContextId(exchange.getNodeAddress());
		reference = new ComponentReferenceImpl(ModeratorUtils.makeComponentFullName(name, this), this, false);
		bind(exchange, reference);
		logInfo("Fabric Exchange initialized.");
	}
	
	
	protected abstract TLPAcceptorFactory getTLPAcceptorFactory();
	
	
	protected void initRepositoryAccessor() {
		// The accessor carries only the user name and this context; its other two arguments are
		// null.
		repositoryAccessor = new RuntimeRepositoryAccessorImpl(
			null,
			getUserName(),
			null,
			(RuntimeContext)this
		);
	}
	
	
	protected void startExchange() {
		exchange.start();
	}
	
	
	protected void destroyExchange() {
		try {
			if ( exchange != null ) {
				// stop and destroy run only on an initialised exchange. The field is cleared and
				// the factory destroyed either way.
				if ( exchange.isInitialized ) {
					exchange.stop();
					exchange.destroy();
				}
				exchange = null;
				exchangeFactory.destroy();
				logInfo("Fabric Exchange destroyed.");
			}
		}
		catch (Throwable t) {
			logException(t, true, "Destroying Fabric Exchange failed.");
		}
	}
	
	
	protected void detachFromSysplex() {
		// Skipped when the exchange is absent or was never initialised. shutdownTimeout is passed
		// through unchanged.
		if ( exchange != null && exchange.isInitialized ) {
			exchange.detach(shutdownTimeout);
		}
	}
	
	
	protected void initCoherenceAgent() throws Exception {
		// The setting is cast to Boolean and unboxed. When it is false, coherenceAgent stays null
		// and isCoherenceAgentBound returns false.
		Boolean abind = (Boolean)environment.get("alvitra.coherence.auto.bind");
		if ( abind ) {
			logInfo("Initializing Coherence Agent...");
			coherenceAgent = new CoherenceAgent();
			logInfo("Coherence Agent initialized.");
		}
	}
	
	
	protected void destroyCoherenceAgent() {
		try {
			if ( coherenceAgent != null ) {
				coherenceAgent.destroy();
				coherenceAgent = null;
				logInfo("Coherence Agent destroyed.");
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Coherence Agent failed.");
		}
	}	


	protected boolean isCoherenceAgentBound() {
		return coherenceAgent != null;
	}


	protected void initSessionManager() {
		logInfo("Initializing Runtime Session Manager...");
		// The concrete manager comes from the subclass's createSessionManager, and init runs on it
		// right away.
		sessionManager = createSessionManager();
		sessionManager.init();
		logInfo("Runtime Session Manager initialized.");
	}
	
	
	protected void destroySessionManager() {
		try {
			if ( sessionManager != null ) {
				sessionManager.destroy();
				sessionManager = null;
				logInfo("Session Manager destroyed.");
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Session Manager failed.");
		}
	}
	
	
	protected abstract AbstractSessionManager createSessionManager();
	
	
	protected void initStartTime() {
		// Needs an initialised exchange, because it reaches its node directly.
		exchange.node.initStartTime();
	}
	
	
	protected void joinSysplex() throws Exception {
		// The second flag comes from the static noJoinMode setting.
		exchange.joinSysplex(true, noJoinMode);
	}
	
	
	protected void bindToExchange(FabricComponent component) throws RuntimeContextException {
		logDebug("Fabric Exchange bind...");
		try {
			// With no exchange the call does nothing. Any exception from bind is wrapped in a
			// RuntimeContextException.
			if ( exchange != null ) {
				exchange.bind(component);
			}
		}
		catch (Exception e) {
			throw new RuntimeContextException("Fabric Exchange bind failed.", e);
		}
	}
	
	
	protected void unbindFromExchange(FabricComponent component) {
		logDebug("Fabric Exchange unbind...");
		if ( exchange != null ) {
			exchange.unbind(component);
		}
	}
	
	
	protected void initStatsMonitor() throws Exception {
		logInfo("Initializing Stats Monitor...");
		// The monitor is started as soon as it is built. destroyStatsMonitor stops it.
		statsMonitor = new StatsMonitor((RuntimeContext)this);
		statsMonitor.start();
		logInfo("Stats Monitor initialized.");
	}
	
	
	protected void destroyStatsMonitor() {
		try {
			if ( statsMonitor != null ) {
				statsMonitor.stop();
				statsMonitor = null;
				logInfo("Stats Monitor destroyed.");
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Stats Monitor failed.");
		}
	}
	
	
	protected void initSecurityKeyStore() {
		logInfo("Initializing Security Key Store...");
		// A dataspace-backed store is initialised first, then wrapped in a cache. The field ends
		// up holding the cache, so destroySecurityKeyStore calls destroy on the wrapper.
		ssSecurityKeyStore = new SSSecurityKeyStoreDataspace((RuntimeContext)this);
		((SSSecurityKeyStoreDataspace)ssSecurityKeyStore).init();
		ssSecurityKeyStore = new SSSecurityKeyStoreCache(ssSecurityKeyStore);
		logInfo("Security Key Store initialized.");
	}
	
	
	protected void destroySecurityKeyStore() {
		try {
			if ( ssSecurityKeyStore != null ) {
				ssSecurityKeyStore.destroy();
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Security Key Store failed.");
		}
	}
	
	
	protected void initRuntimeEventDispatcher() throws Exception {
		logInfo("Initializing Runtime Event Dispatcher...");
		// The dispatcher is built over the datagram prototype cache and given the exchange. Both
		// repository listeners are then wired to it, and finally the "advisory.Runtime" source
		// flow is registered; addAdvisoryListener consumes that flow.
		dispatcher = new FabricEventDispatcherImpl(this, getDatagramPrototypeCache());
		dispatcher.setExchange(exchange);
		ascListener.setDispatcher(dispatcher);
		rscListener.setDispatcher(dispatcher);
		addSourceEventFlow(
			"advisory.Runtime",
			EventFlowEntity.RUNTIME_ADVISORY,
			null,
			getEventScope(), 
			true
		);
		logInfo("Runtime Event Dispatcher initialized.");
	}
	
	
	@Override
	void addEventFlow(EventFlowImpl df) {
		// A null flow is ignored. Other flows go into the exchange's event-flow map, so they need
		// an initialised exchange.
		if ( df != null ) {
			exchange.eventFlowMap.addEventFlow(df);
		}
	}


	@Override
	void removeEventFlow(EventFlowImpl df) {
		if ( df != null ) {
			exchange.eventFlowMap.removeEventFlow(df);
		}
	}
	
	
	protected void destroyRuntimeEventDispatcher() {
		try {
			if ( dispatcher != null ) {
				dispatcher.destroy(0);
				dispatcher = null;
				// The listeners are destroyed only when a dispatcher existed to be destroyed.
				ascListener.destroy();
				rscListener.destroy();
				logInfo("Runtime Event Dispatcher destroyed.");
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Runtime Event Dispatcher failed.");
		}
	}
	
	
	/**
	 * Adapts a RuntimeAdvisoryListener to the dispatcher's listener interface. It is a static
	 * nested class, so it holds no reference to the context.
	 */
	private static class RuntimeAdvisoryListenerWrapper implements FabricEventListener {
		
		private RuntimeAdvisoryListener listener;
		
		private RuntimeAdvisoryListenerWrapper(RuntimeAdvisoryListener listener) {
			this.listener = listener;
		}

		@Override
		public void onEvent(ImmutableEventDatagram event) {
			// Each event is cast to AdvisoryEventDatagram; an event of any other type would throw
			// ClassCastException.
			listener.onEvent((AdvisoryEventDatagram)event);
		}
		
	}
	
	
	protected void addAdvisoryListener(RuntimeAdvisoryListener listener) throws RuntimeContextException {
		// The listener and its name are validated in this order: null listener, null name, then
		// empty name. If no dispatcher exists, a valid listener is accepted silently and never
		// registered. Otherwise an asynchronous consumer on "advisory.Runtime", named after the
		// listener, is created and started at once.
		if ( listener == null )
			throw new RuntimeContextException("Null listener specified.");
		if ( listener.getListenerName() == null )
			throw new RuntimeContextException("Listener name is null.");
		if ( listener.getListenerName().length() == 0 )
			throw new RuntimeContextException("Listener name is empty.");
		if ( dispatcher != null ) {
			try {
				dispatcher.createEventAsyncConsumer(
					listener.getListenerName(),
					new RuntimeAdvisoryListenerWrapper(listener),
					"advisory.Runtime",
					null,
					getEventScope(),
					false
				).start();
			}
			catch (FabricEventDispatcherException e) {
				throw new RuntimeContextException("Adding Runtime Advisory listener failed.", e);
			}
		}
	}
	
	
	protected void removeAdvisoryListener(String name) throws RuntimeContextException {
		// Consumers are dropped by the same name used in addAdvisoryListener. Without a
		// dispatcher, nothing happens.
		if ( name == null )
			throw new RuntimeContextException("Null listener name specified.");
		if ( dispatcher != null ) {
			try {
				dispatcher.dropConsumer(name);
			}
			catch (FabricEventDispatcherException e) {
				throw new RuntimeContextException(e);
			}
		}
	}
	
	
	protected List<String> listAdvisoryListeners() {
		// Dereferences dispatcher, so it needs initRuntimeEventDispatcher to have run.
		return dispatcher.listEventAsyncConsumers();
	}
	
	
	protected void raiseRuntimeAdvisory(RuntimeAdvisory advisory, EventScope eventScope) throws RuntimeException {
		// With no dispatcher the advisory is dropped without error. Any Throwable from raising it
		// is rethrown wrapped in a RuntimeException.
		if ( dispatcher != null ) {
			try {
				dispatcher.raiseSystemAdvisory(advisory, eventScope);
			}
			catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	}
	
	
	protected void initLogEventSender() {
		// Static init and destroy, so the sender is process-wide rather than tied to this
		// instance.
		AbstractLogEventSender.init();
	}
	
	
	protected void destroyLogEventSender() {
		try {
			AbstractLogEventSender.destroy();
		} catch (Throwable e) {
			logException(e, true, "Destroying Log Event Sender failed.");
		}
	}
	
	
	protected boolean isDataspaceBound() {
		// dsManager is never assigned in this class. It must be set before openDataspaceManager,
		// getDataspaceStore, getNodeTimezone or getCCSID is called.
		return dsManager != null;
	}
	
	
	protected void openDataspaceManager() {
		logInfo("Opening Dataspace Manager...");
		dsManager.open();
		logInfo("Dataspace Manager opened.");
	}
	
	
	protected Store getDataspaceStore() {
		return dsManager.getStore();
	}
	
	
	protected void initServiceManager() throws Exception {
		// In maintain mode the manager is initialised but not started.
		serviceManager = new ServiceManagerImpl((RuntimeContext)this, defaultServiceLogger);
		serviceManager.init();
		if ( !maintainMode ) {
			serviceManager.start();
		}
	}
	
	
	protected void destroyServiceManager() {
		try {
			if ( serviceManager != null ) {
				// stop runs before destroy, and both run before the field is cleared.
				serviceManager.stop();
				serviceManager.destroy();
				serviceManager = null;
				logInfo("Service Manager destroyed.");
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Service Manager failed.");
		}
	}
	
	
	@Override
	public ClassLoaderRegistry getClassLoaderRegistry() {
		return manifestManager.getClassLoaderRegistry();
	}
	
	
	protected void initGlobalVariableFactory() throws Exception {
		// Built over repositoryContext, which must already be set; mergeGlobalVariables then uses
		// this factory.
		globalVariableFactory = new GlobalVariableFactoryImpl(repositoryContext);
	}

	
	protected void mergeGlobalVariables(GlobalVariableCollection globals) throws GlobalVariableFactoryException {
		// The collection must be a SysGlobals; any other implementation fails with
		// ClassCastException.
		globalVariableFactory.mergeSysGlobals((SysGlobals)globals);
	}
	
	
	protected RepositoryContext getRepositoryContext() throws RuntimeException {
		// Throws an unchecked RuntimeException while the repository is unbound, rather than
		// returning null.
		if ( !isRepositoryBound ) {
			throw new RuntimeException("Repository Context not bound in the Runtime.");
		}
		return repositoryContext;
	}
	
	
	protected TFCache getTFCache() {
		// Does not check isRepositoryBound. It assumes repositoryContext is a non-null MFContext.
		return ((MFContext)repositoryContext).getTFCache();
	}
	
	
	protected RepositoryAccessor getRepositoryAccessor() throws RuntimeException {
		if ( !isRepositoryBound ) {
			throw new RuntimeException("Repository not bound in the Runtime.");
		}
		return repositoryAccessor;
	}
	
	
	protected void addExtensionArchive(String archiveName, byte[] archiveContent) throws RepositoryAccessorException, RepositoryException {
		// Goes through getRepositoryAccessor, so it fails fast when the repository is unbound.
		getRepositoryAccessor().addExtensionArchive(archiveName, archiveContent);
	}
	
	
	/**
	 * Answers package questions from the context's own manifest manager first, then from each
	 * bound component that has a manifest manager.
	 */
	private class LoadedPackagesProviderImpl implements LoadedPackagesProvider {

		@Override
		public boolean isPackageLoaded(com.alvitra.repository.pkg.Package pkg) throws UtilitiesException {
			// A package counts as loaded if its full name is registered under either value of the
			// registry flag, in this context's loader registry or in any bound component's. For
			// example, a package registered only in one component's registry with the flag true
			// still yields true.
			return (getPackageManifestManager().getLoaderRegistry().isPackageRegistered(pkg.getFullName(), false) || 
					getPackageManifestManager().getLoaderRegistry().isPackageRegistered(pkg.getFullName(), true)) ||
					getBoundComponents().stream()
								.map(FabricComponent::getPackageManifestManager)
								.anyMatch(componentManifestManager -> componentManifestManager != null && 
													(componentManifestManager.getLoaderRegistry().isPackageRegistered(pkg.getFullName(), false) ||
													componentManifestManager.getLoaderRegistry().isPackageRegistered(pkg.getFullName(), true) ));
		}

		@Override
		public boolean isPackageLoaded(PackageType type, String name) throws UtilitiesException {
			// Builds a Package from the type and name, then applies the same lookup.
			return isPackageLoaded(com.alvitra.repository.pkg.Package.create(type, name));
		}

		@Override
		public boolean isPackageRegistered(com.alvitra.repository.pkg.Package pkg) throws NamingException {
			// Registration is judged by the manifest's existsPackage, not by the loader registry
			// used in isPackageLoaded. The search returns on the first match, and a component
			// without a manifest manager is skipped.
			if (getPackageManifestManager().existsPackage(pkg.getFullName())) {
				return true;
			} else {
				for (FabricComponent component : getBoundComponents()) {
					PackageManifestManager componentManifestManager = component.getPackageManifestManager();
					if (componentManifestManager != null && componentManifestManager.existsPackage(pkg.getFullName())) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public boolean isPackageRegistered(PackageType type, String name) throws NamingException {
			return isPackageRegistered(com.alvitra.repository.pkg.Package.create(type, name));
		}
	}
	
	
	protected List<FabricComponent> getBoundComponents() {
		// Returns a copy, so callers iterate a snapshot that later bind or unbind calls do not
		// change.
		return new ArrayList<FabricComponent>(boundComponents.values());
	}
	
	
	protected void initScheduler() throws Exception {
		logInfo("Initializing Scheduler...");
		// The factory is created before the implementation, then init runs. Last, a scheduler view
		// is taken for the environment's user name.
		schedulerFactory = new SchedulerFactory();
		schedulerImpl = schedulerFactory.create();
		schedulerImpl.init();
		scheduler = schedulerImpl.getScheduler(getUserName());
		logInfo("Scheduler initialized.");
	}
	
	
	protected void openScheduler() throws Exception {
		// Recovery through open is skipped when the scheduler is in the SUSPENDED state.
		if ( schedulerImpl.getState() != SchedulerState.SUSPENDED ) {
			logInfo("Scheduler Recovery...");
			schedulerImpl.open();
			logInfo("Scheduler recovered.");
		}
	}
	
	
	protected void destroyScheduler() {
		try {
			if ( schedulerImpl != null ) {
				// The user-facing scheduler reference is cleared before the implementation is
				// destroyed; the factory is destroyed last.
				scheduler = null;
				schedulerImpl.destroy();
				schedulerImpl = null;
				schedulerFactory.destroy();
				logInfo("Scheduler destroyed.");
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Scheduler failed.");
		}
	}
	
	
	protected void saveScheduler() {
		// The stored implementation is cast to SchedulerImpl so it matches the factory's object
		// type.
		saveObject(schedulerFactory, (SchedulerImpl)schedulerImpl);
	}
	
	
	protected void loadDataConstraints() throws Exception {
		logInfo("Loading Data Constraints...");
		// Delegates to the exchange, so initExchange must have run first.
		exchange.loadDataConstraints();	
		logInfo("Data Constraints loaded.");
	}
	
	
	LocalFabricConnection getSystemConnection() {
		// Double-checked creation under this context's monitor. The connection is named, opened
		// and bound as system producer for three message events. A failure is logged, not thrown;
		// if creation itself fails, the field stays null and a later call tries again.
		if ( systemConnection == null ) {
			synchronized ( this ) {
				if ( systemConnection == null ) {
					try {
						systemConnection = (LocalFabricConnection)(new FabricConnectionFactory()).createConnection();
						systemConnection.setSystemName("InternalConnection");
						systemConnection.open();
						systemConnection.bindProducerForSystem("e.sys.sl.Message");
						systemConnection.bindProducerForSystem("e.sys.sl.FileMessage");
						systemConnection.bindProducerForSystem("e.sys.sl.AudioMessage");
					}
					catch (Exception e) {
						logException(e, true);
					}
				}
			}
		}
		return systemConnection;
	}
	
	
	protected void destroySystemConnection() {
		try {
			if ( systemConnection != null ) {
				// close runs before the field is cleared. If close throws, the field keeps the
				// connection and the error is logged.
				systemConnection.close();
				systemConnection = null;
				logInfo("System Connection destroyed.");
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying System Connection failed.");
		}
	}


	protected FabricConnection getFabricConnection() {
		// Callers outside the package get the same lazily created system connection.
		return getSystemConnection();
	}
	
	
	/**
	 * Hook for node arrival; the default does nothing.
	 */
	protected void onNodeConnect(FabricNodeReference node) {
	}
	
	
	/**
	 * Hook for node departure; the default does nothing.
	 */
	protected void onNodeDisconnect(FabricNodeReference node, boolean isLocalNode) {
	}


	protected static <T> void saveObject(ExchangeObjectFactory<T> objectFactory, T object) {
		// A null factory or a null object makes this a no-op, so saveContainer, saveExchange and
		// saveScheduler are safe to call before init or after destroy.
		if ( objectFactory != null && object != null ) {
			objectFactory.updateObject(object);
		}
	}
	

	protected FabricGroupManager getGroupManager() {
		// Reads the group manager straight from the exchange, so it needs initExchange.
		return exchange.groupManager;
	}
	
	
	protected DynamicComponentsManager getDynamicComponentsManager() {
		return dynamicComponentsManager;
	}
	
	
	protected void initAdminAcceptor() throws Exception {
		logInfo("Initializing Admin HTTP Acceptor...");
		String url = adminURL;
		// A bare value is parsed as an integer and prefixed, for example "8080" becomes
		// "$hostname:8080". A value already carrying the prefix is used as is, and a bare
		// non-numeric value throws NumberFormatException.
		if ( !url.startsWith("$hostname:") ) {
			url = "$hostname:" + Integer.parseInt(url);
		}
		// The acceptor gets its URL and is initialised with this context before it is started;
		// destroyAdminAcceptor stops it before destroying it.
		adminAcceptor = new HTTPAcceptor("Admin", true);
		adminAcceptor.setURL(url);
		adminAcceptor.init((RuntimeContext)this);
		adminAcceptor.start();
		logInfo("Admin HTTP Acceptor initialized.");
	}


	protected void destroyAdminAcceptor() {
		try {
			if ( adminAcceptor != null ) {
				adminAcceptor.stop();
				adminAcceptor.destroy();
				adminAcceptor = null;
				logInfo("Admin HTTP Acceptor destroyed.");
			}
		}
		catch (Throwable e) {
			logException(e, true, "Destroying Admin HTTP Acceptor failed.");
		}
	}


	protected HTTPAcceptor getAdminAcceptor() {
		return adminAcceptor;
	}
	
	
	protected abstract void processInitException(Throwable t, String phase, String function, int rc);
	
	
	protected TimeZone getHostTimezone() {
		// The host zone is the JVM default, while getNodeTimezone and getCCSID come from the
		// dataspace manager.
		return TimeZone.getDefault();
	}


	protected TimeZone getNodeTimezone() {
		return dsManager.getTimezone();
	}

	
	protected Charset getCCSID() {
		return dsManager.getCCSID();
	}
	
	
	@Override
	public boolean isNativeContext(MFSession sess) {
		// A RuntimeMFSession is always native; any other session counts only when it reports
		// itself as diagnostic.
		return (sess instanceof RuntimeMFSession) || sess.isDiagnostic();
	}
	
	
	protected List<String> listOrganizations() {
		// securityManagerImpl exists only after doInitSecurityManager, which runs only when
		// security is enabled, and destroySecurityManager clears it again.
		return securityManagerImpl.listOrganizations();
	}
	
	
	@Override
	protected void logException(Throwable e, boolean isSevere) {
		// All four logging overrides tag output with RuntimeContext rather than the concrete
		// subclass, so every runtime context logs under one category.
		Trace.logException(RuntimeContext.class, e, isSevere);
	}
	
	
	@Override
	protected void logError(String message) {
		Trace.logError(RuntimeContext.class, message);
	}
	
	
	@Override
	protected void logInfo(String message) {
		Trace.logInfo(RuntimeContext.class, message);
	}

					
	@Override
	protected void logDebug(String message) {
		Trace.logDebug(RuntimeContext.class, message);
	}
	
	
}
