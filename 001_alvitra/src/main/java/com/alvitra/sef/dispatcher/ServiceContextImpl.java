/*
 * Runs one configured service inside the runtime. It loads the service's configuration object,
 * package manifest and class, builds an event dispatcher, and moves the service through init,
 * start, suspend, resume, stop and destroy; once a dispatcher exists, each setState call publishes
 * a state-change advisory. Starting creates a pool of service instances, binds advisories and
 * metrics, enables event triggers through a trigger manager, and links each configured event
 * handler to a direct or asynchronous consumer that feeds an invoke delegate. Stopping removes
 * these again. Service code calls back through this context to raise actionable events,
 * exceptions, advisories and requests, to read configuration properties resolved by the pool's
 * macro processor, and to manage triggers. State changes share one mutex, so the SUSPECT and
 * OUTSYNC overlays can keep the underlying state in originalState and restore it later.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.lib.filter.FilterMap;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationFactory;
import com.alvitra.runtime.mf.admin.glv.VariableFactory;
import com.alvitra.runtime.mf.admin.pkg.PackageStore;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.runtime.mf.admin.tfo.TransportConfigurationFactory;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.Version;
import com.alvitra.sdo.advisory.ComponentStateChangeAdvisory;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.advisory.MetricAdvisory;
import com.alvitra.sdo.advisory.RepositoryArtifactStateChangeAdvisory;
import com.alvitra.sdo.advisory.RuntimeAdvisory;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.utils.EventPrototypeComparator;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSinkException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricManagedComponentException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.IllegalComponentStateException;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.advisories.StateAdvisoryFactory;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.metrics.MetricDefinition;
import com.alvitra.sef.metrics.MetricsFactory;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pool.AccessorsPool;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.service.DaemonServiceBlockedException;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.ServiceContextException;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceLogger;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.sef.service.advisories.ServiceStateAdvisoriesFactory;
import com.alvitra.sef.service.dsl.CustomServiceDSLOperation;
import com.alvitra.sef.service.dsl.CustomServiceDSLProvider;
import com.alvitra.sef.service.dsl.DSLProcessor;
import com.alvitra.sef.service.dsl.DSLSyntaxFactory;
import com.alvitra.sef.service.dsl.UserDefinedOfflineServiceDSLProviderAnnotation;
import com.alvitra.sef.service.dsl.UserDefinedServiceDSLProvider;
import com.alvitra.sef.service.dsl.UserDefinedServiceDSLProviderAnnotation;
import com.alvitra.sef.service.metrics.ServiceMetricsFactory;
import com.alvitra.service.osf.CancellableService;
import com.alvitra.service.osf.DaemonService;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.AbstractFactoryPropertyValue;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.PasswordPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.eim.EventIdentityPlugin;
import com.alvitra.service.osf.eim.mf.EventIdentityPluginManagerException;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.osf.evh.EventHandlerException;
import com.alvitra.service.osf.globals.GlobalVariablesResolverImpl;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconProcessorHolder;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Serves as the service's context, its logger, the delegate of its event-trigger manager, a DSL
 * component and a DSL statement processor. The state, dispatcher, logger, log prefix, manifest
 * manager and bound event ids it uses are inherited fields. Most methods read sco, servicePool or
 * eventTriggerManager, so they need init, and in the pool's case start, to have run first.
 */
class ServiceContextImpl extends LocalFabricComponent implements ServiceContext, Logger, EventTriggerManagerDelegate, DSLComponent<ServiceContext>, DSLProcessor {
    
    
    /**
     * Owning manager. init asks it to authenticate the descriptor against this context before any
     * package or class is loaded.
     */
    private ServiceManagerImpl manager = null;
    /**
     * Supplies the name and type at construction. validatePrototypesTriggersAndHandlers writes the
     * collected errors into it as the last error when the context falls back to PENDING.
     */
    ServiceDescriptor descriptor = null;
    
    
    /**
     * Configuration in use, set by loadSco during init. That copy already holds the framework
     * exception, a call-counter metric for each handler and resolved global variables. updateSco
     * also changes it in place.
     */
    private ServiceConfigurationObject sco = null;
    
    // indicator if update initiated internaly by Service Context
    boolean scoUpdate = false;
    
    
    /**
     * State to return to when a SUSPECT or OUTSYNC overlay ends. While the context is SUSPECT,
     * setState writes requested states here instead of into state.
     */
    private ComponentState originalState = null;
    /**
     * Lock shared by setState, both suspect-state methods and the outsync handler, so that state,
     * originalState and suspectState change together.
     */
    private Object stateChangeMutex = new Object();
    /**
     * Records which originators reported a problem. The SUSPECT overlay is lifted only once none
     * of them is left.
     */
    private SuspectState suspectState = new SuspectState(); 
    
    /**
     * Created during start after the pool's INIT operation and destroyed during stop. It is null
     * before the first start, so getMetricsFactory returns null then.
     */
    private ServiceMetricsFactory metricsFactory = null;
    /**
     * Created during start. Cancel notifications and getAdvisoriesFactory read it, so before the
     * first start they see null.
     */
    private ServiceStateAdvisoriesFactory notificationsFactory = null;
    
    /**
     * Becomes true once createServicePool has initialized an event identity plugin. Only then do
     * the raise methods stamp identity data on outgoing events. Nothing in this class sets it back
     * to false.
     */
    private boolean useEIM = false;
    /**
     * Exists only when the event scope taken from the configuration is not LOCAL; otherwise it
     * stays null and destroy skips it.
     */
    private ServiceSessionManager sessionManager = null;
    
    
    /**
     * Holder for the DSL statement processor. Constructor, init, start, stop and destroy each put
     * a fresh processor into it, and providers are always registered with whichever processor the
     * holder has at that moment.
     */
    private final SemanticLexiconProcessorHolder<ServiceLexiconProcessor> lexiconProcessorHolder;
    
	/**
	 * Loaded from the manifest class loader in init and loaded again in createServicePool. Both
	 * DSL provider annotations are read from it, and the pool and invoke delegates are built from
	 * it.
	 */
	private Class<?> serviceClass = null;
    
    // pool for the regular Service instances
    private ServicePool servicePool = null;
    /**
     * Number of service instances in the pool. It stays 1 unless the advanced property
     * servicePoolSize holds a Long.
     */
    private int servicePoolSize = 1;

	/**
	 * Semantic type cache taken from the runtime context at construction and returned by
	 * getSemanticTypeCache.
	 */
	private SemanticTypeCache typeCache = null;
    
    /**
     * Global variables read at construction. They are used to resolve references in the
     * configuration object and in transport and client factory objects.
     */
    private GlobalVariableCollection globalVariables = null;
    
    
    /**
     * Delegates keyed by handler name, filled by initEventHandlers. The duplicate-request check
     * and unloadEventHandlers both walk this map, and unload clears it.
     */
    private Map<String, InvokeDelegate> invokeDelegates = new HashMap<String, InvokeDelegate>();
    /**
     * Delegates keyed by request event id. Only handlers with a non-empty request id are entered,
     * and the map is cleared together with invokeDelegates.
     */
    private FilterMap<InvokeDelegate> invokeDelegatesByEventId = new FilterMap<InvokeDelegate>();

    /**
     * Created in init. All trigger methods delegate to it, so they fail with a
     * NullPointerException before init.
     */
    private ServiceEventTriggerManager eventTriggerManager;
    
    /**
     * Appended to a handler name to form its consumer name; handler "process" gets consumer
     * "processHandlerInput". Both initEventHandlers and unloadEventHandlers build the name this
     * way, so they find the same consumer.
     */
    static final String EVENT_HANDLER_CONSUMER_SUFFIX = "HandlerInput";
    
    /**
     * 
     * @param descriptor Service Descriptor
     * @param manager Service Manager
     * @throws ServiceContextException
     */
	ServiceContextImpl(ServiceDescriptor descriptor, ServiceManagerImpl manager) throws ServiceContextException {
	    super();
	    logDebug("Creating Service Context...");
	    // The runtime context has to be set before the next line, because the first lexicon
	    // processor is built from it.
	    this.context = RuntimeContext.getInstance();
	    this.manager = manager;
	    this.descriptor = descriptor;
	    // A processor is put into the holder right away so it is never empty. Later lifecycle
	    // phases replace it.
	    this.lexiconProcessorHolder = new SemanticLexiconProcessorHolder<ServiceLexiconProcessor>(new ServiceLexiconProcessor(context, this));
	    try {
	        
	        // Starts at NOT_INITIALIZED, which is one of the two states from which init is
	        // allowed.
	        setState(ComponentState.NOT_INITIALIZED);
	        setModel(ComponentModel.CTX_SERVICE);
	        
	        setName(descriptor.getName());
	        setType(descriptor.getType());
	        
	        this.typeCache = context.getSemanticTypeCache(); 
	        this.globalVariables = VariableFactory.getGlobalVariables();
	        
	        // Prefix used by LoggerDelegate; type "Billing" and name "main" give "[Billing/main]
	        // ". It must be set after setType and setName.
	        logPrefix = "[" + getType() + "/" + getName() + "] ";
	        
	        // The accessor pool is built and initialized here, once per context, and is not
	        // rebuilt by init.
	        accessorsPool = new AccessorsPool(this, context);
	        accessorsPool.init();
	        
	    }
	    catch (Throwable error) {
	        // Any Throwable, including errors, is logged and rethrown as a ServiceContextException
	        // with the cause attached, so a context that failed to build is never returned.
	        Trace.logException(this, error, true);
	        throw new ServiceContextException(6065, "Initialization of Service Context failed.", error);
	    }
	    logDebug("Service Context Created.");
	}
	
	
	@Override
	public void init() throws IllegalComponentStateException, FabricManagedComponentException {
        
		// Initialization is allowed from NOT_INITIALIZED and from DESTROYED, so a destroyed
		// context can be initialized again.
		if (this.state != ComponentState.NOT_INITIALIZED && this.state != ComponentState.DESTROYED) 
			throw new IllegalComponentStateException("Unable initialize service in state '" + this.state + "'.");
		
		try {
			
			logInfo("Initializing Service Context...");
		    setState(ComponentState.INITIALIZING);
	        
	        // The configuration is loaded first because authentication, the service class name,
	        // the event scope and the trigger manager all read it.
	        sco = loadSco();
	        
	        manager.authenticate(descriptor, this);
	        
	        initPackageManifestManager();
	        
	        loadPackageManifest();
	        
	        // Needs the manifest loaded on the line above, because the class is resolved through
	        // the manifest class loader.
	        loadServiceClass();
		    
	        // Creates the dispatcher and copies the event scope from the configuration. Everything
	        // after this that binds ids or creates consumers depends on it.
	        initInternal(context.getDatagramPrototypeCache());
		    
		    // Binds the framework exception id, which loadSco made sure is in the configuration's
		    // exception list.
		    boundEventIds.bindEventId("exception.service.Framework", false, false);
		    
		    this.context.bind(this);
		    
            // A session manager is created only for non-LOCAL scopes. It is created after
            // context.bind, so the context is already registered when the session manager starts.
            if (this.eventScope != EventScope.LOCAL) {
                sessionManager = new ServiceSessionManager(context, this);
                sessionManager.init();
            }
		    
            this.lexiconProcessorHolder.setSemanticLexiconProcessor(new ServiceLexiconProcessor(context, this));
		    
            // While the service is not running, only the provider named by the offline annotation
            // is registered with the fresh processor.
            initUserDefinedOfflineDSLProvider();
            
		    eventTriggerManager = new ServiceEventTriggerManager(this);
		    // The trigger manager is created and synced here, but triggers are only initialized
		    // and enabled during start.
		    eventTriggerManager.syncEventTriggers(true);

		    // The outsync consumer is registered near the end, once the dispatcher and the trigger
		    // manager exist.
		    registerOutsyncHandler();
		    
		    sendRuntimeAdvisory("Service Context. Service ID: " + getFullName() + " initialized.");
		    
		    this.setState(ComponentState.INITIALIZED);
		    
	        logInfo("Service Context initialized.");
		}
		catch (Exception error) {
			// On failure the partly built context is destroyed. destroy accepts the INITIALIZING
			// state for this case, and its own errors are dropped so the original cause is the one
			// rethrown.
			logError("Unable to initialize service context. " + error.toString());
			try {
				destroy();
			}
			catch (Exception err2) {}
			// Overrides the DESTROYED state that destroy may have set, so the caller can try init
			// again.
			this.setState(ComponentState.NOT_INITIALIZED);
			throw new FabricManagedComponentException("Initializing Service Context failed.", error);
		}   
		
        // Runs outside the try block. Invalid prototypes or a service class that cannot be
        // instantiated move the context to PENDING instead of making init throw.
        validatePrototypesTriggersAndHandlers();
	    
	}
	
	
	
	@Override
	public void destroy() throws IllegalComponentStateException, FabricManagedComponentException {
	    
	    // Destroying something already destroyed or never initialized does nothing and does not
	    // throw.
	    if (this.state == ComponentState.DESTROYED || this.state == ComponentState.NOT_INITIALIZED)
	        return;
	    
	    // Only quiet states are accepted. INITIALIZING is included because a failing init calls
	    // destroy; running states must be stopped first.
	    if (this.state != ComponentState.STOPPED && this.state != ComponentState.INITIALIZING
	    		&& this.state != ComponentState.INITIALIZED && this.state != ComponentState.PENDING
	    		&& this.state != ComponentState.OUTSYNC) {
	        throw new IllegalComponentStateException("Unable to destroy service in state '" + this.state + "'.");
	    }
	    
        try {
            logDebug("Destroying Service Context...");

            // Replaces the processor so that DSL providers registered during earlier phases are no
            // longer reached through the holder.
            lexiconProcessorHolder.setSemanticLexiconProcessor(new ServiceLexiconProcessor(context, this));
            
            setState(ComponentState.DESTROYING);
            
            // The outsync consumer is dropped before the dispatcher is torn down.
            // unregisterOutsyncHandler does nothing when no dispatcher was ever created.
            unregisterOutsyncHandler();
            
            if (sessionManager != null) {
                sessionManager.destroy();
                sessionManager = null;
            }
  
            // Tears down the inherited component internals. The context is unbound from the
            // runtime only after that.
            destroyInternal();
            
            this.context.unbind(this.contextId);
            
            unloadPackageManifest();
            
            sendRuntimeAdvisory("Service Context. Service ID: " + getFullName() + " destroyed.");
            
            setState(ComponentState.DESTROYED);
            
            logInfo("Service Context destroyed.");
        } 
	    catch (Exception error) {
        	// Even on failure the context ends up DESTROYED, so a later init is accepted. The
        	// error is still rethrown.
        	setState(ComponentState.DESTROYED);
        	
            Trace.logError(
                this, 
                "Destroying Service Context '" + getFullNameInLocalNode() + "' failed."
            );
            logError("Destroying Service Context failed.");
            
            throw new FabricManagedComponentException("Destroying of Service Context '" + getFullNameInLocalNode() + "' failed.", error);
        }   
        
	}
	
	ServiceSessionManager getSessionManager() {
	    return sessionManager;
	}
	
	@Override
	public void start() throws IllegalComponentStateException, FabricManagedComponentException {
	    
	    // Start is allowed only from STOPPED or INITIALIZED; a PENDING, SUSPENDED or running
	    // context is refused.
	    if (this.state != ComponentState.STOPPED && this.state != ComponentState.INITIALIZED) {
	        throw new IllegalComponentStateException("Unable to start service in state '" + this.state + "'.");
	    }
	    
	    try {
	        logDebug("Starting Service Context...");
	        
	        this.setState(ComponentState.STARTING);
	        
	        // Builds the pool first; everything after it in start borrows instances from it or
	        // works on the whole pool.
	        createServicePool();
	        
	        // Needs the pool just created, since it borrows one instance to read its version
	        // numbers.
	        printServiceInfo();
	        
	        bindAdvisoryEvents();
	        
	        // loadSco adds a call-counter metric for every handler, so any service with at least
	        // one handler has metrics and gets this producer. The same check in bindAdvisoryEvents
	        // finds the id already bound and skips it.
	        if (sco.getMetrics().size() > 0 && !dispatcher.isBoundEventId("advisory.service.metric"))			
	        {
	            dispatcher.bindProducerForSystem("advisory.service.metric");
	            addSourceEventFlow("advisory.service.metric", 
	                               EventFlowEntity.SERVICE_EVENT_ADVISORY, 
	                               null, 
	                               null, 
	                               false);
	        }
	        
	        // A fresh processor is installed before the two provider steps below, because they
	        // register with whatever processor the holder has at that moment.
	        this.lexiconProcessorHolder.setSemanticLexiconProcessor(new ServiceLexiconProcessor(context, this));
	        
	        initCustomDSLProvider();
	        
	        // Failures in the user-defined provider are only logged, so start goes on without it.
	        initUserDefinedDSLProvider();
	        
	        logDebug("Initializing Service...");
            // Every pooled instance is initialized before notifications, metrics, handlers and
            // triggers exist, and started only after they are all set up.
            servicePool.doOperation(ServicePool.ServicePoolOperation.INIT);
	        logInfo("Service initialized.");

		    initNotifications();
		    
		    initMetrics();
		    
		    // The first handler that fails stops the loop and is rethrown, and the catch block
		    // below then unloads the handlers that were already set up.
		    initEventHandlers(); 
		    
		    initEventTriggers();
		    
	        logDebug("Starting Service...");
	        servicePool.doOperation(ServicePool.ServicePoolOperation.START);

	        logInfo("Service started.");
	        
	        sendRuntimeAdvisory("Service Context. Service ID: " + getFullName() + " started.");

		    this.setState(ComponentState.STARTED);
		    
	        logInfo("Service Context started.");
	    }
        catch (Throwable error) {
	        String errorMsg = "Unable to start service context. " + error.getMessage();
	        logError(errorMsg);
	        Trace.logException(this, error, true);
	        setSuspectState(SuspectState.SuspectStateOriginator.serviceContext(), errorMsg);
	        unloadEventTriggers();
	        // Uses the full stop timeout, not the third that stop gives each step.
	        unloadEventHandlers(getServiceStopTimeout());
	        throw new FabricManagedComponentException("Starting Service Context '" + getFullName() + "' failed.", error);
	    }
	}
	
	
	@Override
    public void stop() throws IllegalComponentStateException, FabricManagedComponentException {
	    // isRunning also looks through OUTSYNC to the state that was in force before it.
	    if (!isRunning()) {
            throw new IllegalComponentStateException("Unable to stop service in state '" + this.state + "'.");
        }
        try {
            logInfo("Stopping Service Context...");
            setState(ComponentState.STOPPING);
            // The stop timeout is divided among the steps; the default 15 gives 15000, so each
            // step gets 5000.
            long timeout = getServiceStopTimeout()/3;
            logInfo("Stopping Service...");
            if (servicePool != null) {
                // Instances are stopped before their handler consumers close and destroyed only
                // after triggers are unloaded.
                servicePool.doOperation(ServicePool.ServicePoolOperation.STOP, timeout);	
            }
            logInfo("Service stopped.");

	        // Handler consumers close with the per-step timeout. The delegates are cleared so the
	        // next start builds them again.
	        unloadEventHandlers(timeout);

	        unloadEventTriggers();
            
	        logInfo("Destroying Service...");
	        if (servicePool != null) {
	            servicePool.doOperation(ServicePool.ServicePoolOperation.DESTROY, timeout);
	        }
	        logInfo("Service destroyed.");
            
            destroyMetrics();
            
            sendRuntimeAdvisory("Service Context. Service ID: " + getFullName() + " stopped.");

            // Clears every suspect originator before STOPPED is set, so the stopped state is not
            // hidden behind SUSPECT.
            resetSuspectState();
            setState(ComponentState.STOPPED);
            
            // After stopping, the holder gets a fresh processor with only the offline provider,
            // the same as after init.
            this.lexiconProcessorHolder.setSemanticLexiconProcessor(new ServiceLexiconProcessor(context, this));
            
            initUserDefinedOfflineDSLProvider();
            
            logInfo("Service Context Stopped.");
	    }
	    catch (Exception error) {
	        String errorMsg = "Unable to stop service context. " + error.getMessage();
            logError(errorMsg);
	        Trace.logException(this, error, true);
            // Any failure leaves the context PENDING. destroy accepts that state, but start
            // refuses it.
            logError("Stopping service failed. Set to PENDING state. Reload the service to recover from PENDING state.");
	        this.setState(ComponentState.PENDING);
	        throw new FabricManagedComponentException("Stopping Service Context '" + getFullName() + "' failed.", error);
	    }   
	}
	
    /**
     * Reads the advanced property serviceStopTimeout; only a Long counts, and any other type keeps
     * the default 15. The value is multiplied by 1000, so 30 gives 30000. Needs sco, so it cannot
     * be called before init.
     */
    private long getServiceStopTimeout() {
        long result = 15;
        ConfigurationProperty property = sco.getAdvancedProperty("serviceStopTimeout");
        if (property != null) {
            Object value = property.getValue();
            if (value instanceof Long) {
                result = (Long) value;
            }
        }
        result = result * 1000;
        return result;
    }
	
	
	@Override
	public void resume() throws IllegalComponentStateException {
        // No state check is made here. A failure from the pool marks the context suspect and is
        // rethrown as IllegalComponentStateException with the message only.
        try {
            logInfo("Resuming Service Context...");
            
            setState(ComponentState.RESUMING);
            servicePool.doOperation(ServicePool.ServicePoolOperation.RESUME);
            setState(ComponentState.STARTED);
            logInfo("Service Context Resumed.");
        } catch (ServiceContextException e) {
            String errorMsg = "Unable to resume service context. " + e.getMessage();
            logError(errorMsg);
            Trace.logException(this, e, true);
            setSuspectState(SuspectState.SuspectStateOriginator.serviceContext(), errorMsg);
            throw new IllegalComponentStateException(e.getMessage());
        }
	}
	
	@Override
	public void suspend() throws IllegalComponentStateException {
        // Like resume, this does not check the current state. Each instance in the pool is
        // suspended before SUSPENDED is set.
        try {
            logInfo("Suspending Service Context...");
            
            setState(ComponentState.SUSPENDING);
            servicePool.doOperation(ServicePool.ServicePoolOperation.SUSPEND);
            setState(ComponentState.SUSPENDED);
            logInfo("Service Context Suspended.");
        } catch (ServiceContextException e) {
            String errorMsg = "Unable to suspend service context. " + e.getMessage();
            logError(errorMsg);
            Trace.logException(this, e, true);
            setSuspectState(SuspectState.SuspectStateOriginator.serviceContext(), errorMsg);
            throw new IllegalComponentStateException(e.getMessage());
        }
	}

	@Override
	public String getVersion() {
	    // Returns null until start has created the pool.
	    return servicePool != null ? servicePool.getVersion() : null;
	}
	
	
	private void printServiceInfo() {

	    Service service = null;
	    
	    try {
	        
            // Borrows one instance to read its version numbers; the finally block returns it even
            // if building or logging the text throws.
            service = this.servicePool.borrowService();
        
	        StringBuilder buffer = new StringBuilder();
	        buffer.append("\n\n")
        	      .append("\t\t")
	              .append(this.getType()).append(" / ").append(this.getName())
        	      .append("\n")
        	      .append("\t\t");
	        // For major 2 and minor 1 this gives "Release: 2.1 b" followed by the text
	        // Version.formatBuild makes from the two build numbers.
	        buffer.append("Release: ").append(service.getMajorVersion())
        	      .append(".").append(service.getMinorVersion())
        	      .append(" b").append(Version.formatBuild(service.getMajorBuild(), service.getMinorBuild()));
	        buffer.append("\n\n");
	        
	        logInfo(buffer.toString());
	        
	    }
	    finally {
            if (service != null) {
                this.servicePool.releaseService(service);
            }
	    }
	  
	}
	
	public void checkServiceIsNotBlocked() throws DaemonServiceBlockedException {
		// Does nothing before the pool exists.
		if (servicePool != null) {
			servicePool.checkServiceIsNotBlocked();
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.alvitra.sef.dispatcher.LocalFabricComponent#initInternal(com.alvitra.sdo.mf.admin.DatagramPrototypeCache)
	 */
	@Override
    protected void initInternal(DatagramPrototypeCache prototypeCache) {
		// A new dispatcher is built from the prototype cache on each init, and the event scope is
		// copied from the configuration each time.
		dispatcher = new FabricEventDispatcherImpl(this, prototypeCache);
		eventScope = this.sco.getEventScope();
	}
	
	private void initCustomDSLProvider() {
	    
	    // Looks up a syntax factory by service type. A provider is registered only when the
	    // factory exists and lists at least one syntax.
	    DSLSyntaxFactory dslSyntaxFactory = context.getServiceManager().getDSLSyntaxFactoryManager().lookupDSLSyntaxFactory(this.type);
	    if (dslSyntaxFactory != null && !dslSyntaxFactory.listDSLSyntaxes().isEmpty()) {
	        
	        CustomServiceDSLProvider customDSLProvider = new CustomServiceDSLProvider(this.getFullName(), this);
	        
	        List<DSLStatementSyntax> syntaxes = dslSyntaxFactory.getDSLSyntaxes();
	        for (DSLStatementSyntax syntax : syntaxes) {
	            // Each syntax becomes one provider operation. The provider is activated before it
	            // is registered with the current processor.
	            customDSLProvider.registerOperation(new CustomServiceDSLOperation(syntax));
	        }
	        customDSLProvider.activate(this);
	        ((ServiceLexiconProcessor) this.getLexiconProcessorHolder().getSemanticLexiconProcessor()).registerCustomProvider(customDSLProvider);
	    }
	    
	}

    private void initUserDefinedDSLProvider() {
        try {
            // Only an annotation declared on the service class itself counts. Without it no
            // provider is created and nothing is registered.
            UserDefinedServiceDSLProviderAnnotation annotation = serviceClass.getDeclaredAnnotation(UserDefinedServiceDSLProviderAnnotation.class);
            if (annotation == null) {
                return;
            }
            Class<?> providerClass = annotation.clazz();
            // The provider class needs a public constructor taking (String, ServiceContext),
            // because getConstructor finds public constructors only. It is named
            // "UserDefinedProvider#" plus the full service name.
            Constructor<?> providerClassConstructor = providerClass.getConstructor(String.class, ServiceContext.class);
            providerClassConstructor.setAccessible(true);
            UserDefinedServiceDSLProvider provider = (UserDefinedServiceDSLProvider) providerClassConstructor.newInstance("UserDefinedProvider#" + this.getFullName(), this);
            provider.activate(this);
            ((ServiceLexiconProcessor) this.getLexiconProcessorHolder().getSemanticLexiconProcessor()).registerCustomProvider(provider);
        }
        catch (Exception exception) {
            logError("Failed to initialize user defined DSL provider.");
            Trace.logException(this, exception, true);
        }
    }
    
    private void initUserDefinedOfflineDSLProvider() {
        try {
            // Same steps as initUserDefinedDSLProvider but driven by the offline annotation. It is
            // called after init and after stop, when the service is not running.
            UserDefinedOfflineServiceDSLProviderAnnotation annotation = serviceClass.getDeclaredAnnotation(UserDefinedOfflineServiceDSLProviderAnnotation.class);
            if (annotation == null) {
                return;
            }
            Class<?> providerClass = annotation.clazz();
            Constructor<?> providerClassConstructor = providerClass.getConstructor(String.class, ServiceContext.class);
            providerClassConstructor.setAccessible(true);
            UserDefinedServiceDSLProvider provider = (UserDefinedServiceDSLProvider) providerClassConstructor.newInstance("UserDefinedProvider#" + this.getFullName(), this);
            provider.activate(this);
            ((ServiceLexiconProcessor) this.getLexiconProcessorHolder().getSemanticLexiconProcessor()).registerCustomProvider(provider);
        }
        catch (Exception exception) {
            logError("Failed to initialize user defined DSL provider.");
            Trace.logException(this, exception, true);
        }
    }
    
    protected void initNotifications() throws ServiceContextException {
        // Created anew on every start, so advisories made afterwards use the factory built for the
        // current run.
        notificationsFactory = new ServiceStateAdvisoriesFactory(this);
    	Trace.logDebug(ServiceContextImpl.class, "Notifications Factory initialized.");
    }
	
    protected void initMetrics() throws ServiceContextException {
        // Each start builds a new metrics factory, and destroyMetrics releases it during stop.
        metricsFactory = new ServiceMetricsFactory(this); 
    	Trace.logDebug(ServiceContextImpl.class, "Metrics Factory initialized.");
    }
    
    protected void destroyMetrics() {
    	// Does nothing when start never got as far as creating metrics.
    	if (metricsFactory != null) {
    		metricsFactory.destroy();
    	}
    }
    
    protected EventIdentityPlugin initEventIdentityManager() throws ServiceContextException {
        try {
            // The plugin is created by the name in the configuration and loaded through the
            // manifest class loader, so it can come from the service's packages.
            EventIdentityPlugin eimPlugin = context.getEventIdentityPluginManager().createEventIdentityPlugin(
                this.sco.getEIMPluginName(),
                manifestManager.getManifestClassLoader()
            );
            
            eimPlugin.init(this);
            // Set only after the plugin initialized without error; a plugin-manager failure leaves
            // useEIM as it was and is wrapped.
            useEIM = true;
            logDebug("Event Identity Plugin initialized.");
            
            return eimPlugin;
        }
        catch (EventIdentityPluginManagerException error) {
            throw new ServiceContextException(6065, "Initialization of Event Identity Plugin failed.", error);
        }
        
    }
    
    @SuppressWarnings("deprecation")
	private void initEventHandlers() throws Exception {
    	 
    	// Handlers are processed in configuration order. A failure marks that handler invalid and
    	// rethrows, so later handlers are never set up.
    	for (EventHandler handler: this.sco.getEventHandlers()) {
    		try {
    			
    			// check if for a valid non-empty event there not already exist another event handler
    			checkEventHandlerRequestEventId(handler.getRequestEventId());
    			
    			InvokeDelegate delegate = new InvokeDelegate();
    			// Each handler gets its own delegate, built with the class, pool and handler,
    			// through which its events reach the service instances.
    			delegate.init(this.serviceClass, this.servicePool, handler, this, this.context);
    			
        		InvokeMode invokeMode = handler.getInvokeMode();
        		// A handler without its own invoke mode uses the service-wide mode from the
        		// configuration.
        		if (invokeMode == null) {
        			invokeMode = this.sco.getInvokeMode();
        		}
        		
        		// A handler with an empty request id gets no consumer and no entry by event id,
        		// but is still stored by name below.
        		if (!StringUtils.isEmpty(handler.getRequestEventId())) {
        		    String consumerName = handler.getHandlerName() + EVENT_HANDLER_CONSUMER_SUFFIX;
        			// DIRECT uses a consumer that runs the delegate directly; any other mode gets
        			// an asynchronous consumer, which must be started before it takes events.
        			if (invokeMode == InvokeMode.DIRECT) {
        			    AbstractFabricConsumer consumer = (AbstractFabricConsumer) dispatcher.createEventConsumer(
        			            consumerName, 
        			            delegate, 
        			            handler.getRequestEventId(), 
        			            handler.getRequestSelector(),
        			            EventScope.INHERITED,
        			            false,
        			            null
        			        );
        			    addSinkEventFlow(handler, consumer);
        			}
        			else {
                        FabricEventAsyncConsumerImpl consumer = (FabricEventAsyncConsumerImpl) dispatcher.createEventAsyncConsumer(
                                consumerName, 
                                delegate,
                                handler.getRequestEventId(), 
                                handler.getRequestSelector(),
                                EventScope.INHERITED,
                                false,
                                null
                            ); 
                        consumer.start();
                        addSinkEventFlow(handler, consumer);
        			}
        			invokeDelegatesByEventId.put(handler.getRequestEventId(), delegate);
        		}
        		// A response flow is recorded only when the response id is also one of the
        		// configured actionable events.
        		if (!StringUtils.isEmpty(handler.getResponseEventId()) && this.sco.existsActionableEvent(handler.getResponseEventId())) {
    				addSourceEventFlow(handler);
        		}
        		// Stored by name even without a consumer, so the duplicate check and unloading see
        		// every handler set up so far.
        		this.invokeDelegates.put(handler.getHandlerName(), delegate);
        		logInfo("Event handler '" + handler.getHandlerName() + "' initialized.");    			
    			
    		} catch (Exception exception) {
    		    
    		    ((AbstractEventHandler) handler).setValid(false);
    		    
    			Trace.logError(this, "Initialization of event handler '" + handler.getHandlerName() + "' failed.");
    			logError("Initialization of event handler '" + handler.getHandlerName() + "' failed." +" Cause: " + exception.getMessage());
    			throw exception;
    		}
    	}

    }
    
    private void addSourceEventFlow(EventHandler handler) {
        // Records the handler as a source of its response event with this context's scope, so the
        // moderator can show the flow.
        addSourceEventFlow(
            handler.getResponseEventId(), 
            EventFlowEntity.SERVICE_EVENT_HANDLER, 
            handler.getHandlerName(), 
            this.getEventScope(),
            false
        );  
    }
    
    private void addSinkEventFlow(EventHandler handler, AbstractFabricConsumer consumer) {
        // Records the handler as the sink behind the given consumer, under the handler's name.
        addSinkEventFlow(
            EventFlowEntity.SERVICE_EVENT_HANDLER, 
            handler.getHandlerName(), 
            consumer, 
            false
        );
    }
    
    
    /**
     * Checks if there is no another handler with same requestEventId.
     * Ignores empty requestEventId.
     * @param eventId the request event id of new handler 
     */
    private void checkEventHandlerRequestEventId(String eventId) throws EventHandlerException {
        // ignore the case
        if (eventId.trim().length() == 0) {
            // A blank or whitespace-only id is not checked, so several handlers may leave the
            // request id empty.
            return;
        }
        
        // Compares only against handlers already set up in this start. Two handlers both listening
        // to "order.New" make the second one throw and name the first. The match is exact and
        // case-sensitive.
        for (InvokeDelegate delegate: this.invokeDelegates.values()) {
            String requestEventId = delegate.getEventHandler().getRequestEventId(); 
            if (requestEventId.equals(eventId)) {
                throw new EventHandlerException("Another event handler '" + delegate.getEventHandler().getHandlerName() + "' already has requestEventId [" + eventId + "].");
            }
        }
    }
    
    private void unloadEventHandlers(long timeout) {
    	EventConsumer consumer;
        EventAsyncConsumer asyncConsumer;
    	for (Map.Entry<String, InvokeDelegate> entry: this.invokeDelegates.entrySet()) {
    	    InvokeDelegate delegate = entry.getValue();
    	    if (delegate != null) {
    	        // Uses the same fallback to the configuration's invoke mode as initEventHandlers,
    	        // so the consumer is looked up under the kind it was created as.
    	        InvokeMode invokeMode = delegate.getEventHandler().getInvokeMode();
    	        if (invokeMode == null) {
    	            invokeMode = this.sco.getInvokeMode();
    	        }
    	        if (invokeMode == InvokeMode.ASYNC) {
    	            // The asynchronous consumer is closed with the timeout. A missing consumer, as
    	            // for a handler with an empty request id, is skipped.
    	            asyncConsumer = dispatcher.getEventAsyncConsumer(entry.getKey() + EVENT_HANDLER_CONSUMER_SUFFIX);
    	            if (asyncConsumer != null) {
                        asyncConsumer.close(timeout);
    	            }
    	        }
    	        else {
                    consumer = dispatcher.getEventConsumer(entry.getKey() + EVENT_HANDLER_CONSUMER_SUFFIX);
                    if (consumer != null) {
                        consumer.close();
                    }
    	        }
    	    }
            logInfo("Event handler '" + entry.getKey() + "' unloaded.");
    	}
        // Both maps are cleared so the next start registers handlers again without tripping the
        // duplicate check.
        this.invokeDelegates.clear();
        this.invokeDelegatesByEventId.clear();
    }
   
    protected void bindAdvisoryEvents() throws FabricEventDispatcherException {
        // Each configured advisory is bound at most once through bindProducerFor and recorded as
        // an advisory source flow.
        for (String advisory : this.sco.listAdvisories()) {
            if (!isBoundEventId(advisory)) {
                bindProducerFor(advisory);
                addSourceEventFlow(advisory, EventFlowEntity.SERVICE_EVENT_ADVISORY, null, null, false);
            }
        }
        // The notification producer is bound only when state advisory definitions exist.
        if (this.sco.getStateAdvisoryDefinitions().size() > 0 && !isBoundEventId("advisory.service.notif")) {
            bindProducerForSystem("advisory.service.notif");
            addSourceEventFlow("advisory.service.notif", EventFlowEntity.SERVICE_EVENT_ADVISORY, null, null, false);
        }
        if (this.sco.getMetrics().size() > 0 && !isBoundEventId("advisory.service.metric")) {
            bindProducerForSystem("advisory.service.metric");
            addSourceEventFlow("advisory.service.metric", EventFlowEntity.SERVICE_EVENT_ADVISORY, null, null, false);
        }
    }
    
    protected ServiceConfigurationObject loadSco() throws ServiceContextException {
    	try {
	        // Loaded without the final flag set; updateSco uses the same call to get a fresh copy
	        // to save.
	        ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(
		        this,
		        this.getName(),
		        this.getType(),
		        false
	        );
	        
	        // Every service can raise the framework exception, even when its configuration does
	        // not list it.
	        if (!sco.existsException("exception.service.Framework")) {
	        	sco.addException("exception.service.Framework");
	        }
	        // Adds one call-counter metric per handler that counts in steps of 1. These exist only
	        // in memory, because updateSco saves a fresh copy without them.
	        for (EventHandler eventHandler: sco.getEventHandlers()) {
	        	MetricDefinition metricDefinition = new MetricDefinition(InvokeDelegate.getMethodCallCounterMetric(eventHandler));
	        	metricDefinition.setIncrementUnits(1);
	        	sco.addMetric(metricDefinition);
			}
	        // Global variables are resolved last, over the whole object including the added parts,
	        // and the result is what init keeps as sco.
	        return (ServiceConfigurationObject) new GlobalVariablesResolverImpl(globalVariables).resolveVariables(sco);
    	}
        catch (Exception error) {
            throw new ServiceContextException(6065, "Loading SCO failed.", error);
        }
    	
    }
    
    /**
     * @param message The runtime advisory message.  
     */
    public void sendRuntimeAdvisory(String message) {
        // Raised through the runtime context. Failures are only logged, so lifecycle steps that
        // report progress this way never fail because of it.
        try {
            this.context.raiseRuntimeAdvisory(new RuntimeAdvisory(message));
        }
        catch (Exception error) {
            Trace.logException(this, error, true);
        }

    }
    
	public void sendStateChangeAdvisory() {
		// Does nothing before a dispatcher exists, as during construction. Failures are logged
		// without stopping the state change.
		if (this.dispatcher != null) {
			try {
				ComponentStateChangeAdvisory advisory = new ComponentStateChangeAdvisory();
				advisory.setState(this.state);
				// The message names the state being published, so while SUSPECT it reports SUSPECT
				// even when setState has just changed originalState.
				advisory.setMessage("Service '" + getType() + "." + getName() + "' state changed to " + this.state.name() + ".");
				this.dispatcher.raiseSystemAdvisory(advisory, EventScope.INHERITED);
			}
			catch (Exception error) {
				Trace.logException(this, error, false);
			}
		}
	}

	
	protected SemanticTypeCache getSemanticTypeCache() {
        return this.typeCache; 
    }
    
    @Override
	public EventIdentityPlugin getIdentityPlugin() {
        // Depends on the pool, so it fails before start has created it.
        return servicePool.getCurrentEIM();
    }
    
    @Override
	public MacroProcessor getMacroProcessor() {
        return servicePool.getMacroProcessor();
    }

    public ServicePool getServicePool() {
		return servicePool;
	}

	protected boolean hasIdentityManager() {
        return this.useEIM;
    }

    protected SemanticLexiconProcessorHolder<ServiceLexiconProcessor> getLexiconProcessorHolder() {
        return this.lexiconProcessorHolder;
    }
    
    @Override
    public ServiceContext getCallable() {
        return this;
    }
    
    @Override
    public ServiceConfigurationObject getServiceConfiguration() {
        return this.sco;
    }

    @Override
	public MetricsFactory getMetricsFactory() {
        return this.metricsFactory;
    }
    
	public StateAdvisoryFactory getNotificationsFactory() {
		return notificationsFactory;
	}

	@Override
	public void setEventScope(EventScope eventScope) {
		this.eventScope = eventScope;  
	}
	
	
    @Override
	public boolean isContainerFor(Service compareService) {
        // False before the pool exists; otherwise true only when the given instance belongs to
        // this pool.
        return servicePool != null && servicePool.isInPool(compareService);
    }
    
    
    
    /**
     * Helper Logger adapter. Adds Service prefix to the log messages.
     */
    private class LoggerDelegate implements Logger {
        
        private Logger logger;
        
        LoggerDelegate(Logger logger) {
            this.logger = logger;
        }
        
        @Override
		public void logDebug(String msg) {
            logger.logDebug(logPrefix + msg);
        }

        @Override
		public void logInfo(String msg) {
            logger.logInfo(logPrefix + msg); 
        }

        @Override
		public void logError(String msg) {
            logger.logError(logPrefix + msg);
        }
        
    }
    
    @Override
	public void setLogger(Logger logger) {
        // A ServiceLogger is kept as it is; any other logger is wrapped so messages get the
        // service prefix.
        if (logger instanceof ServiceLogger) {
            this.logger = logger;
        }
        else {
            this.logger = new LoggerDelegate(logger);  
        }
    }
    
    @Override
	public void logDebug(String msg) {
    	// Messages are dropped while no logger is set, as can happen during construction.
    	if (this.logger != null) {
    		this.logger.logDebug(msg);
    	}
    }

    @Override
	public void logInfo(String msg){
    	if (this.logger != null) {
    		this.logger.logInfo(msg); 
    	}
    }

    @Override
	public void logError(String msg) {
    	if (this.logger != null) {
    		this.logger.logError(msg);
    	}
    }

	@SuppressWarnings("deprecation")
	protected void createServicePool() throws ServiceContextException  {
        logDebug("Creating Service pool...");
        // The class is loaded again, here from the current manifest class loader, replacing the
        // one init loaded.
        String className = sco.getServiceClassName();
        logDebug("Service bean class name: " + className + ".");
        try {
            serviceClass = ClassUtils.loadClass(className, manifestManager.getManifestClassLoader());
        }
        catch (ClassNotFoundException error) {
            throw new ServiceContextException(6065, "Loading service class '" + className + "' failed.");
        }
        
        // An interruptable service must implement CancellableService, since cancel casts instances
        // to it.
        if (sco.isInterruptableService() && !CancellableService.class.isAssignableFrom(serviceClass)) {
            throw new ServiceContextException(6065, "Service is interruptable but does not implement " + CancellableService.class.getSimpleName() + " interface.");
        }
        
        // A daemon service must implement DaemonService.
        if (sco.isDaemonService() && !DaemonService.class.isAssignableFrom(serviceClass)) {
            throw new ServiceContextException(6065, "Service is a daemon but does not implement DaemonService interface.");
        }
        
        // Only a Long value takes effect, through intValue. 4 gives 4, while 4294967297 keeps only
        // its low 32 bits and gives 1.
        ConfigurationProperty property = sco.getAdvancedProperty("servicePoolSize");
        if (property != null) {
        	Object value = property.getValue(); 
        	if (value instanceof Long) {
        		this.servicePoolSize = ((Long)value).intValue(); 
        	}
        }
        
        // Zero or negative sizes are refused, including 2147483648, which intValue turns into
        // -2147483648.
        if (this.servicePoolSize <= 0) {
        	throw new ServiceContextException(6065, "Service pool size must be positive.");
        }
        
        EventIdentityPlugin eimPlugin = null;
        // The identity plugin is built only when the configuration names one; otherwise the pool
        // gets null and useEIM keeps its value.
        if (sco.hasEIMPlugin()) {
			eimPlugin = initEventIdentityManager();
		}

        servicePool = new ServicePool(servicePoolSize, serviceClass, eimPlugin);
        
        logDebug("Service pool created.");
    }
    
    @Override
	public List<String> listSinkEvents() {
        return this.sco.listSinkEvents();
    }
    
    @Override
	public boolean hasSinkEvents() {
        return this.sco.hasSinkEvents();
    }
    
    @Override
	public boolean existsEventHandler(String handlerName) {
        return this.sco.existsEventHandler(handlerName);
    }
    

	
	@Override
	public void raiseAdvisory(AdvisoryEventDatagram event) throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
		
		// State advisories and metric advisories have their own paths. Every other advisory must
		// be listed in the configuration.
		if (event instanceof StateAdvisory) {
		    raiseNotification((StateAdvisory) event);
		}
		else if (event instanceof MetricAdvisory) {
		    raiseMetricAdvisory((MetricAdvisory) event);
		}
		else {
            Trace.logDebug(ServiceContextImpl.class, "raiseAdvisory(" + event.getEventId() + ")");
            // The id is checked against the configured advisories before anything is sent, so an
            // unknown id raises nothing.
            if (!this.sco.listAdvisories().contains(event.getEventId())) {
                throw new FabricEventSourceException(6051, "Event prototype [" + event.getEventId() + "] does not exist in the advisories registry.");
            }
            // Connection state changes go out as system advisories; other advisories use the plain
            // advisory path. Both use the inherited scope.
            if (event instanceof ConnectionStateChangeAdvisory) {
                dispatcher.raiseSystemAdvisory(event, EventScope.INHERITED);
            }
            else {
                dispatcher.raiseAdvisory(event, EventScope.INHERITED);
            }
            // The advisory is then raised a second time as an actionable event, with its id
            // prefixed and no time to live. A sink failure here is only logged.
            try {
                FabricEventSinkFactoryImpl.reset(event);
                setEventIdToActionable(event);
                dispatcher.raiseActionableEvent(event, 0);
            }
            catch (FabricEventSinkException error) {
                Trace.logException(this, error, true);
            }
		}
		
		
	}
	
	
	
    /**
     * Sent first as a system advisory, then raised again as an actionable event under the prefixed
     * id with time to live 0.
     */
    public void raiseNotification(StateAdvisory event) throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        Trace.logDebug(ServiceContextImpl.class, "raiseNotification(" + event.getType() + ")");
        
        dispatcher.raiseSystemAdvisory(event, EventScope.INHERITED);
        FabricEventSinkFactoryImpl.reset(event);
        setEventIdToActionable(event);
        dispatcher.raiseActionableEvent(event, 0);
    }
    
    

    /**
     * Follows the same two steps as raiseNotification for metric advisories.
     */
    public void raiseMetricAdvisory(MetricAdvisory event) throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        Trace.logDebug(ServiceContextImpl.class, "raiseMetricAdvisory(" + event.getName() + ")");
        
        dispatcher.raiseSystemAdvisory(event, EventScope.INHERITED);
        FabricEventSinkFactoryImpl.reset(event);
        setEventIdToActionable(event);
        dispatcher.raiseActionableEvent(event, 0);
    }

	@Override
	public void raiseEvent(ImmutableEventDatagram event, long timeToLive) throws FabricEventSourceException, FabricEventException {
	    
		// Only events listed in the configuration's actionable registry may be raised.
		if (!sco.existsActionableEvent(event.getEventId())) {
			throw new FabricEventSourceException(6051, "Event prototype [" + event.getEventId() + "] does not exist in the actionable events registry.");
		}
		if (event instanceof EventDatagram) {
		    // With an identity plugin in use, the current one is tried first and the pool's
		    // default one after that. If neither exists, only a debug message is logged.
		    if (useEIM) {
                EventIdentityPlugin currentEIM = this.servicePool.getCurrentEIM();
                if (currentEIM == null) {
                    currentEIM = this.servicePool.getDefaultEIM();
                }
                if(currentEIM != null) { 
                    currentEIM.setDatagramIdentity((EventDatagram)event);
                }
                else {
                	logDebug("EIM is not available. Event Identity information is not set to outgoing event [" + event.getEventId() + "].");
                }
            }
            // Only EventDatagram instances get the "e.action." prefix and identity data; other
            // datagrams go out under their own id.
            setEventIdToActionable(event);
		}
		dispatcher.raiseActionableEvent(event, timeToLive);
	}

	private void setEventIdToActionable(ImmutableEventDatagram event) throws FabricEventSourceException {
	    try {
	        // Prefixes the event id, so "order.Created" becomes "e.action.order.Created". A format
	        // failure is logged, and the event is still raised under its old id.
	        FabricEventSourceFactoryImpl.setEventId(event, "e.action." + event.getEventId());
        } catch (SDOFormatException e) {
            Trace.logException(this, e, true);
        }
	}
	
	@Override
	public void raiseAcknowledgement(AcknowledgementEvent event, long timeToLive) throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
    	Trace.logDebug(ServiceContextImpl.class, "raiseAcknowledgement(" + event.getEventId() + ")");
        // Acknowledgements use the inherited scope, while acknowledgeEvent and
        // acknowledgeException below use LOCAL.
        dispatcher.raiseAcknowledgement(event, EventScope.INHERITED, timeToLive);
	}

	@Override
    public void acknowledgeEvent(EventDatagram sourceEvent, boolean withSourceData, AcknowledgeAction action, String recipientId, long timeToLive) 
            throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
		Trace.logDebug(ServiceContextImpl.class, "acknowledgeEvent(" + sourceEvent.getEventId() + "):WithSourceData=" + withSourceData + "; AcknowledgeAction=" + action + "; RecipientId=" + recipientId);
        dispatcher.acknowledgeEvent(sourceEvent, withSourceData, action, recipientId, EventScope.LOCAL, timeToLive);
	}

    @Override
	public void acknowledgeException(ExceptionEventDatagram event, AcknowledgeAction ackAction, String recipientId, long timeToLive) 
            throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        Trace.logDebug(ServiceContextImpl.class, "acknowledgeException(" + event.getEventId() + "):AcknowledgeAction=" + ackAction + "; RecipientId=" + recipientId);
        dispatcher.acknowledgeException(event, ackAction, recipientId, EventScope.LOCAL, timeToLive);
    }

	@Override
    public void acknowledgeAndForward(EventDatagram sourceEvent, boolean withSourceData, AcknowledgeAction action, String recipientId, long timeToLive) 
            throws FabricEventSourceException {
		Trace.logDebug(ServiceContextImpl.class, "acknowledgeAndForward(" + sourceEvent.getEventId() + "):WithSourceData=" + withSourceData + "; AcknowledgeAction=" + action + "; RecipientId=" + recipientId);
        dispatcher.acknowledgeAndForward(sourceEvent, withSourceData, action, recipientId, timeToLive);
	}

	@Override
    public AcknowledgementEvent raiseRequest(EventDatagram requestEvent, RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy,long timeout) 
            throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
		Trace.logDebug(ServiceContextImpl.class, "raiseRequest(" + requestEvent.getEventId() + "): " + "DistributionStrategy= " + distributionStrategy.toString() + "; MatchStrategy=" + matchStrategy.toString());
		
		// Same registry check as raiseEvent. Unlike raiseEvent, identity falls back to no one when
		// no current plugin exists; the default plugin is not tried.
		if (!sco.existsActionableEvent(requestEvent.getEventId())) {
			throw new FabricEventSourceException(6051, "Event prototype [" + requestEvent.getEventId() + "] does not exist in the actionable events registry.");
		}
		if (requestEvent instanceof EventDatagram) {
		    if (useEIM) {
		        EventIdentityPlugin currentEIM = this.servicePool.getCurrentEIM();
		        if (currentEIM != null) { 
		            currentEIM.setDatagramIdentity((EventDatagram)requestEvent);
                }
		        else {
                	logDebug("EIM is not available. Event Identity information is not set to outgoing event [" + requestEvent.getEventId() + "].");
                }
		    }
            setEventIdToActionable(requestEvent);
		}
		// Returns the acknowledgement the dispatcher gives back under the chosen distribution and
		// match strategies.
		return dispatcher.raiseActionableRequest(requestEvent, distributionStrategy, matchStrategy, timeout);
	}


	/*
	 * (non-Javadoc)
	 * @see com.alvitra.sef.dispatcher.LocalFabricComponent#bindProducerFor(java.lang.String)
	 */
	@Override
    void bindProducerFor(String eventId) throws FabricEventDispatcherException {
		// The connection and component state-change ids are bound with the first flag set to true;
		// every other id is bound with both flags false.
		if ("advisory.connection.StateChange".equals(eventId))
			boundEventIds.bindEventId(eventId, true, false);
		else if ("advisory.component.StateChange".equals(eventId))
			boundEventIds.bindEventId(eventId, true, false);
		else
			boundEventIds.bindEventId(eventId, false, false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.sef.dispatcher.LocalFabricComponent#unbindProducerFor(java.lang.String)
	 */
	@Override
	void unbindProducerFor(String eventId) {
		boundEventIds.unbindEventId(eventId, false);
	}

	@Override
	public AccessorsPool getAccessorsPool() {
	    return super.getAccessorsPool();
	}

	@Override
	public DataspaceAccessor createDataspaceAccessor(DataspaceType dataspaceType, String dataspaceName) throws FabricComponentAccessorException {
	    return super.createDataspaceAccessor(dataspaceType, dataspaceName);
	}

	@Override
	public DataspaceAccessor createDataspaceAccessor(String nodeName, DataspaceType dataspaceType, String dataspaceName) throws FabricComponentAccessorException {
	    return super.createDataspaceAccessor(nodeName, dataspaceType, dataspaceName);
	}

	@Override
	public ServiceAccessor createServiceAccessor(String serviceType, String serviceName) throws FabricComponentAccessorException {
	    return super.createServiceAccessor(serviceType, serviceName);
	}
	
	@Override
	public ServiceAccessor createServiceAccessor(String nodeName, String serviceType, String serviceName) throws FabricComponentAccessorException {
	    return super.createServiceAccessor(nodeName, serviceType, serviceName);
	}
	
	
    @Override
    public List<String> listActionableEvents() {
        return this.sco.listActionableEvents();
    }

    
    @Override
    public boolean hasActionableEvents() {
        return this.sco.hasActionableEvents();
    }


    @Override
    public boolean existsActionableEvent(String eventId) {
        return sco.existsActionableEvent(eventId);
    }

    
    @Override
    public List<String> listEventHandlers() {
        return sco.listEventHandlers();
    }

    @Override
    public EventHandler getEventHandler(String name) throws ServiceConfigurationException {
        return sco.getEventHandler(name);
    }

    @Override
    public List<EventHandler> getEventHandlers() {
        return sco.getEventHandlers();
    }

    @Override
    public List<String> listAdvisories() {
        return sco.listAdvisories();
    }

    @Override
    public boolean hasAdvisories() {
        return this.sco.hasAdvisories();
    }

    @Override
    public boolean existsAdvisory(String eventId) {
        return this.sco.existsAdvisory(eventId);
    }
    
    @Override
	public void raiseException(ExceptionEventDatagram event) throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {

        // Only ids in the configuration's exception list can be raised.
        if (!this.sco.listExceptions().contains(event.getEventId())) {
        	throw new FabricEventSourceException(6051, "Event prototype [" + event.getEventId() + "] does not exist in the exception events registry.");
		}
		
		if (useEIM) {
			EventIdentityPlugin currentEIM = this.servicePool.getCurrentEIM();
            if (currentEIM != null) {
            	// Exceptions get identity data through setExceptionIdentity, not
            	// setDatagramIdentity. With no current plugin the default one is not tried.
            	currentEIM.setExceptionIdentity(event);
            }
            else {
            	logDebug("EIM is not available. Event Identity information is not set on outgoing event [" + event.getEventId() + "].");
            }
		}
        
        // Raised as an actionable event under the "e.action." id with time to live 0.
        setEventIdToActionable(event);
        dispatcher.raiseActionableEvent(event, 0);
	}
    
    @Override
    public String getRuntimeContextName() {
        return this.context.getName();
    }

    @Override
    public ServiceStateAdvisoriesFactory getAdvisoriesFactory() {
        return this.notificationsFactory;
    }
    
    @Override
    public EventConsumer createEventConsumer(
            String consumerName, 
            FabricEventListener listener,
            String eventFilter, 
            String eventSelector) throws FabricEventDispatcherException {

        // Consumers created for service code are actionable consumers, so they receive the
        // "e.action." copies of events.
        return dispatcher.createActionableConsumer(
                consumerName, 
                listener, 
                eventFilter, 
                eventSelector);
    }
    
    @Override
    public EventAsyncConsumer createEventAsyncConsumer(
            String consumerName, 
            FabricEventListener listener,
            String eventFilter, 
            String eventSelector) throws FabricEventDispatcherException {

        return dispatcher.createActionableAsyncConsumer(
                consumerName, 
                listener, 
                eventFilter, 
                eventSelector);
    }

    @Override
    public void dropConsumer(String name) throws FabricEventDispatcherException {
        dispatcher.dropConsumer(name);
    }
    
    @Override
    public Moderator getModerator() {
        return moderator;
    }

    @Override
    void initSecurityManager() throws Exception {
        // do not initialize internal Security Manager
    }
    
    @Override
    public com.alvitra.sef.security.SecurityManager getSecurityManager() throws SecurityManagerException {
        try {
            return super.getSecurityManager();
        } 
        catch (Exception error) {
            // Any other failure is wrapped in a SecurityManagerException, so callers only need to
            // handle that type.
            if (error instanceof SecurityManagerException) {
                throw (SecurityManagerException) error;
            }
            else {
                throw new SecurityManagerException(6011, error);
            }
        }
    }

    /**
     * Gives the package access to the live map, not a copy.
     */
    Map<String, InvokeDelegate> getInvokeDelegates() {
        return invokeDelegates;
    }
    
    FilterMap<InvokeDelegate> getInvokeDelegatesByEventId() {
        return invokeDelegatesByEventId;
    }
    
    @Override
	protected void setState(ComponentState state) {
		// While SUSPECT, the requested state goes into originalState and shows once the overlay is
		// lifted; STOPPING during SUSPECT leaves state SUSPECT with originalState STOPPING.
		synchronized (stateChangeMutex) {
			if (this.state != ComponentState.SUSPECT) {
				this.state = state;
			}
			else {
			    // Service is in SUSPECT state
			    this.originalState = state;
			}
			// The advisory is sent even when only originalState changed, so it then reports
			// SUSPECT again.
			sendStateChangeAdvisory();
		}
	}
	
	@Override
	public void setSuspectState(SuspectState.SuspectStateOriginator originator, String lastError) {
		synchronized (stateChangeMutex) {
			// Ignored unless the current state counts as running. OUTSYNC is also ignored, so
			// SUSPECT never hides it.
			if (!state.isRunning()) {
				return;
			}
            if (state == ComponentState.OUTSYNC) {
				return;
			}
            // The SUSPECT message is logged only when the originator's record actually changed.
            if (suspectState.setSuspectState(originator, lastError)) {
            	logInfo("Set state to SUSPECT, originator: " + originator + ", state before : " + state);
    		}
    		// originalState is saved only on the first report, so a second originator does not
    		// overwrite it with SUSPECT.
    		if (state != ComponentState.SUSPECT) {
    		    originalState = state;
    			state = ComponentState.SUSPECT;
    			sendStateChangeAdvisory();
    		}
		}
	}

	@Override
	public void resetSuspectState(SuspectState.SuspectStateOriginator originator) {
		synchronized (stateChangeMutex) {
		    // Clears one originator. The previous state comes back only when no originator is
		    // left, so with two reports the first reset keeps SUSPECT.
		    if (suspectState.resetSuspectState(originator)) {
		        logInfo("Reset SUSPECT state, originator: " + originator);
            }
			if (!suspectState.isSuspect() && state == ComponentState.SUSPECT) {
				logInfo("Reset SUSPECT state to " + originalState);
				state = originalState;
				sendStateChangeAdvisory();
			}
		}
	}

    /**
     * Used by stop: clears all originators at once and restores originalState if the context was
     * SUSPECT.
     */
    private void resetSuspectState() {
        synchronized (stateChangeMutex) {
            suspectState.reset();
            if (state == ComponentState.SUSPECT) {
                state = originalState;
                sendStateChangeAdvisory();
            }
        }
    }

	/**
	 * Returns the plain property only when its type matches exactly; a mismatch names both types
	 * in the exception.
	 */
	protected ServiceConfigurationProperty assertPropertyExistenceAndType(String propertyName, ServicePropertyType type) throws ServiceConfigurationException {
    	ServiceConfigurationProperty property = sco.getProperty(propertyName);
    	if (property.getType() != type) {
    		throw new ServiceConfigurationException("Invalid property '" + propertyName +    "' type. Expected '" + type + "', but actual '" + property.getType() + "'.");
    	}
    	return property;
    }
    
    protected ConfigurationProperty assertAdvancedPropertyExistenceAndType(String propertyName, Class<?> type) throws ServiceConfigurationException {
    	ConfigurationProperty property = sco.getAdvancedProperty(propertyName);
    	if (property == null) {
    	    throw new ServiceConfigurationException("Advanced service property '" + propertyName + "' does not exist.");
        }
    	// The value class must equal the requested one exactly; a Long property requested as
    	// String fails with "Expected 'String', but actual 'Long'".
    	if (!property.getValueClass().equals(type)) {
    		throw new ServiceConfigurationException("Invalid advanced property '" + propertyName +
    			"' type. Expected '" + type.getSimpleName() + "', but actual '" + property.getValueClass().getSimpleName() + "'.");
    	}
    	return property;
    }
    
    @Override
	public boolean existsAdvancedProperty(String property) {
        return sco.existsAdvancedProperty(property);
    }
    
    @Override
	public String lookupAdvancedTextProperty(String property) throws ServiceConfigurationException {
    	// The advanced lookups return the stored value directly, without macro processing.
    	return (String) assertAdvancedPropertyExistenceAndType(property, String.class).getValue();
    }
    
    @Override
	public Long lookupAdvancedNumericProperty(String property) throws ServiceConfigurationException {
    	return (Long) assertAdvancedPropertyExistenceAndType(property, Long.class).getValue();
    }
    
    @Override
	public Boolean lookupAdvancedBooleanProperty(String property) throws ServiceConfigurationException {
    	return (Boolean) assertAdvancedPropertyExistenceAndType(property, Boolean.class).getValue();
    }

    @Override
	public Boolean lookupBooleanProperty(String property) throws ServiceConfigurationException {
    	// Plain property lookups resolve through the pool's macro processor, so they need start to
    	// have created the pool.
    	return (Boolean) assertPropertyExistenceAndType(property, ServicePropertyType.BOOLEAN).resolveValue(servicePool.getMacroProcessor());
    }
    
    @Override
	public Long lookupNumericProperty(String property) throws ServiceConfigurationException {
    	return (Long) assertPropertyExistenceAndType(property, ServicePropertyType.NUMERIC).resolveValue(servicePool.getMacroProcessor());
    }

    @Override
    public Double lookupDecimalProperty(String property) throws ServiceConfigurationException {
        return (Double)assertPropertyExistenceAndType(property, ServicePropertyType.DECIMAL).resolveValue(servicePool.getMacroProcessor());
    }

    @Override
	public String lookupPasswordProperty(String property) throws ServiceConfigurationException {
        ServiceConfigurationProperty propertyValue = sco.getProperty(property);
        // A PASSWORD value is returned as stored unless it is a global variable reference. A
        // reference is expanded by the macro processor and then Base64-decoded.
        if (propertyValue.getType() == ServicePropertyType.PASSWORD) {
            Object value = propertyValue.getValue();
            if (value == null) {
			    throw new ServiceConfigurationException("Property '" + property + "' value is not set. Unable to retrieve password value.");
            }
            String password = ((PasswordPropertyValue)value).getPassword();
			if (MacroProcessor.isGlobalVariable(password)) {
				password = servicePool.getMacroProcessor().process(password);
				password = new String(Base64.decode(password));
			}
			return password;
        }
        // A STRING value is always Base64-decoded, after expansion when it is a global variable
        // reference.
        if (propertyValue.getType() == ServicePropertyType.STRING) {
            Object value = propertyValue.getValue();
            if (value == null) {
                throw new ServiceConfigurationException("Property '" + property + "' value is not set. Unable to retrieve password value.");
            }
            if (MacroProcessor.isGlobalVariable((String)value)) {
                value = servicePool.getMacroProcessor().process((String)value);
            }
            return new String(Base64.decode((String) value));
        }
        // Any other type is refused with both allowed types named.
        throw new ServiceConfigurationException("Invalid property '" + property + "' type. Expected 'PASSWORD' or 'STRING', but actual '" + propertyValue.getType() + "'.");
    }

    @Override
    public boolean existsProperty(String property) {
        return sco.hasProperty(property);
    }
    
    @Override
	public String lookupStringProperty(String property) throws ServiceConfigurationException {
    	return (String) assertPropertyExistenceAndType(property, ServicePropertyType.STRING).resolveValue(servicePool.getMacroProcessor());
    }
    
    @Override
	public String lookupEnumProperty(String property) throws ServiceConfigurationException {
        return (String)assertPropertyExistenceAndType(property, ServicePropertyType.ENUMERATION).resolveValue(servicePool.getMacroProcessor());
    }
    
    @Override
	public ObjectPropertyValue lookupObjectProperty(String property) throws ServiceConfigurationException {
        return (ObjectPropertyValue)assertPropertyExistenceAndType(property, ServicePropertyType.OBJECT).resolveValue(servicePool.getMacroProcessor());
    }
    
    @SuppressWarnings("unchecked")
    @Override
	public Hashtable<String, ServiceConfigurationProperty> lookupTableProperty(String property) throws ServiceConfigurationException {
    	return (Hashtable<String, ServiceConfigurationProperty>) assertPropertyExistenceAndType(property, ServicePropertyType.TABLE).resolveValue(servicePool.getMacroProcessor());
    }
    
    @SuppressWarnings("unchecked")
    @Override
	public List<ServiceConfigurationProperty> lookupListProperty(String property) throws ServiceConfigurationException {
    	return (List<ServiceConfigurationProperty>) assertPropertyExistenceAndType(property, ServicePropertyType.LIST).resolveValue(servicePool.getMacroProcessor());
    }
        
	
	@Override
	public TransportFactory lookupTransportFactoryProperty(String property) throws ServiceConfigurationException {
        
		try {
			// Reads the raw value, not the macro-resolved one. A property with no value gives
			// null.
			TransportFactoryPropertyValue factory = (TransportFactoryPropertyValue)assertPropertyExistenceAndType(property, ServicePropertyType.TRANSPORT_FACTORY).getValue();
	        if (factory == null) {
                return null;
            }
            
            // The factory type's own package is loaded before the factory object, so its classes
            // can be found through the manifest class loader.
            loadFactoryPackage(PackageType.transport, factory);

            TransportFactory transportFactory = TransportConfigurationFactory.loadFactoryObject(
		        this, 
		        factory.getFactoryName(),
		        factory.getFactoryType(),
			    false
		    );
		    
			// Global variables in the loaded factory are resolved before it is returned. Any
			// failure is logged and wrapped with the property name.
			return (TransportFactory) new GlobalVariablesResolverImpl(globalVariables).resolveVariables(transportFactory);
		} 
		catch (Exception error) {
			Trace.logException(this, error, true);
			throw new ServiceConfigurationException("Unable to initialize TRANSPORT Factory property '" + property + "'. " + error.getMessage());
		}
	}

    @Override
	public ClientFactory lookupClientFactoryProperty(String property) throws ServiceConfigurationException {
        
        try {
            // Same steps as the transport lookup: raw value, package load, factory load and
            // variable resolution, but for client factories.
            ClientFactoryPropertyValue factory = (ClientFactoryPropertyValue)assertPropertyExistenceAndType(property, ServicePropertyType.CLIENT_FACTORY).getValue();
            if (factory == null) {
                return null;
            }
            
            loadFactoryPackage(PackageType.client, factory);

            ClientFactory clientFactory = ClientConfigurationFactory.loadFactoryObject(
                this, 
                factory.getFactoryName(),
                factory.getFactoryType(),
                false
            );
            
            return (ClientFactory) new GlobalVariablesResolverImpl(globalVariables).resolveVariables(clientFactory);
        } 
        catch (Exception error) {
            Trace.logException(this, error, true);
            throw new ServiceConfigurationException("Unable to initialize CLIENT Factory property '" + property + "'. " + error.getMessage());
        }
    }

    /**
     * @param type 
     * @param factory
     * @throws Exception
     */
    private void loadFactoryPackage(PackageType type, AbstractFactoryPropertyValue factory) throws Exception {
        // Load specific package for the Factory object
        if (PackageStore.existsPackage(type, factory.getFactoryType())) {
            
            // Works only when the store holds a package for the factory type; otherwise it just
            // logs that none was found.
            logInfo("Package '"+ type + "." + factory.getFactoryType() + "' found for " + StringUtils.toCapitalized(type.name()) + " Factory '" + factory + "'.");
            
            // The load and registration run inside a store transaction. A package name is
            // registered with a class loader only once, so repeated lookups reuse it.
            PackageStore.beginXact(this);
            com.alvitra.repository.pkg.Package pkg = PackageStore.loadPackage(type, factory.getFactoryType());
            if(!manifestManager.getLoaderRegistry().isPackageRegistered(pkg.getFullName())){
            	manifestManager.getLoaderRegistry().registerClassLoader(pkg, PackageStore.loadPackageURLs(pkg), true, true);
            }
            PackageStore.commitXact();
            
        }
        else {
            logInfo("Specific package for " + StringUtils.toCapitalized(type.name()) + " Factory '" + factory + "' not found.");
        }
        
    }
    
	@Override
	public JDBCFactory lookupJdbcFactoryProperty(String property) throws ServiceConfigurationException {
    	try {
    		// Unlike transport and client factories, no package is loaded first. A property with
    		// no value gives null.
    		JDBCFactoryPropertyValue factory = (JDBCFactoryPropertyValue) assertPropertyExistenceAndType(property, ServicePropertyType.JDBC_FACTORY).getValue();
    		return factory != null 
    				? JDBCConfigurationFactory.getJDBCFactory(this, factory.getFactoryName(), factory.getFactoryType())
    				: null;
    	} 
    	catch (Exception error) {
    		Trace.logException(this, error, true);
    		throw new ServiceConfigurationException("Unable to initialize JDBC Factory property '" + property + "'. " + error.getMessage());
    	}
	}

	@Override
	public boolean hasEventProperty(String property) throws ServiceConfigurationException {
		// Reads the event the pool reports as current. Events that are not IAbstractDataEvent give
		// false here and null from the other event lookups.
		ImmutableEventDatagram event = servicePool.getEvent();
		if (event instanceof IAbstractDataEvent) {
			try {
				return ((IAbstractDataEvent) event).existsEventProperty(property);
			} 
			catch (SDOException error) {
				throw new ServiceConfigurationException(error);
			}
		}
		return false;
	}
	
	@Override
	public String lookupEventProperty(String property) throws ServiceConfigurationException {
		ImmutableEventDatagram event = servicePool.getEvent();
		if (event instanceof IAbstractDataEvent) {
			try {
				return ((IAbstractDataEvent) event).getEventStringProperty(property);
			} 
			catch (SDOException error) {
				throw new ServiceConfigurationException(error);
			}
		}
		return null;
	}
   
	@Override
	public String lookupEventCorrelationId() {
	    // Returns the current event's correlation id, or null when the event does not carry data.
	    ImmutableEventDatagram event = servicePool.getEvent();
        if (event instanceof IAbstractDataEvent) {
            return ((IAbstractDataEvent) event).getCorrelationId();
        }
		return null;
	}


	@Override
	public String lookupEventKey() {
	    ImmutableEventDatagram event = servicePool.getEvent();
        if (event instanceof IAbstractDataEvent) {
            return ((IAbstractDataEvent) event).getEventKey();
        }
		return null;
	}


	@Override
	public String lookupEventGroupId() {
	    ImmutableEventDatagram event = servicePool.getEvent();
        if (event instanceof IAbstractDataEvent) {
            return ((IAbstractDataEvent) event).getEventGroupId();
        }
		return null;	
	}
	
	
	private void loadPackageManifest() throws ServiceContextException {
        
		try {
		    
			// The manifest is loaded first, so a missing service package can be added and saved
			// before the manifest manager is initialized.
			manifestManager.doLoadManifest();
			
			String pkgName = getPackageName();
			
			if (!manifestManager.existsPackage(pkgName)) {
				
				RepositoryAccessor accessor = this.context.getRepositoryAccessor();
				
				// A service type with no package in the repository gets an empty one, so the
				// manifest always has an entry for the service.
				if (!accessor.existsPackage(PackageType.service, this.getType())) {
					Trace.logInfo(ServiceContextImpl.class, "WARNING: Service package '" + getPackageName() + "' does not exist. Creating empty package...");
					accessor.addPackage(com.alvitra.repository.pkg.Package.create(PackageType.service, this.getType()));
				}
				
				PackageDescriptor descriptor = PackageDescriptor.create(
						accessor.getPackage(PackageType.service, this.getType()), 
						true
					);
				
				// The descriptor is added and the manifest saved; the existence check above keeps
				// the entry from being added twice.
				manifestManager.manifest.add(descriptor);
				manifestManager.doSaveManifest();
			}
	        
	        // Runs whether or not an entry was added. Any failure during loading is wrapped.
	        manifestManager.doInit();
			
		} catch (Exception error) {
			throw new ServiceContextException(6065, "Loading Service Package Manifest failed.", error);
		}
	}

	private void loadServiceClass() throws ServiceContextException {
	    logDebug("Service bean class name: " + sco.getServiceClassName() + ".");
        try {
            // Uses the class loader built by the manifest, so the class can come from the
            // service's packages.
            this.serviceClass = ClassUtils.loadClass(sco.getServiceClassName(), manifestManager.getManifestClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ServiceContextException(6065, "Loading service class '" + sco.getServiceClassName() + "' failed.");
        }
	}
	
	private void unloadPackageManifest() throws ServiceContextException {
	    if (manifestManager != null) {
	        manifestManager.destroy();
	    }
	}
	
	private String getPackageName() {
	    // Full name of this service type's package, the name checked against the manifest.
	    return com.alvitra.repository.pkg.Package.getFullName(PackageType.service, this.getType());
	}
	
	@Override
	public ServicePropertyType getPropertyType(String propertyName) throws ServiceConfigurationException {
		return sco.getProperty(propertyName).getType();
	}
	
	@Override
	public Object lookupProperty(String propertyName) throws ServiceConfigurationException {
		return sco.getProperty(propertyName).resolveValue(servicePool.getMacroProcessor());
	}
	
	@Override
	public ImmutableEventDatagram createResponseEvent(String methodName) throws ServiceConfigurationException {
		
		// The first handler whose method name matches decides; when none matches, null is
		// returned.
		for (EventHandler handler: sco.getEventHandlers()) {
			if (handler.getMethodName().equals(methodName)) {
				String eventId = handler.getResponseEventId();
	    		// The response prototype must be in the cache, and a datagram factory must exist
	    		// for its model.
	    		Prototype eventPrototype = RuntimeContext.getInstance().getDatagramPrototypeCache().lookupPrototype(eventId);
	    		if (eventPrototype == null) {
	    			throw new ServiceConfigurationException("Specified prototype '" + eventId + "' does not exist.");
	    		}
	    		DatagramFactory factory = RuntimeContext.getInstance().getDatagramFactoryManager().lookupDatagramFactoryByModel(eventPrototype.getModelName());
	    		if (factory == null) {
	    			throw new ServiceConfigurationException("Unable to resolve Datagram Factory for specified prototype '" + eventPrototype + "'.");
	    		}
	    		try {
					return factory.createEvent(eventId);
				} catch (Exception error) {
					Trace.logError(EventPrototypeComparator.class, error.getMessage());
					throw new ServiceConfigurationException(error);
				}
			}
		}
		
		return null;
	}
	
	
	@Override
	public void cancel() throws ServiceContextException {
		
	    // Only interruptable services that are running can be cancelled.
	    if (!sco.isInterruptableService()) {
	        throw new ServiceContextException(6002, "Non interruptable service cannot be canceled.");
	    }
	    
	    if (!isRunning()) {
            throw new ServiceContextException(6002, "Not running service cannot be canceled.");
        }
	    
	    // Before the pool exists nothing is cancelled and no notification is sent.
	    if (this.servicePool != null) {
		    this.servicePool.cancelOperation();
		    sendCancelNotification(false);
	    }
	}

	void cancel(Service service) throws ServiceFrameworkException {
	    
        // Cancelling a single instance of a non-interruptable service is only logged, not thrown.
        if (!sco.isInterruptableService()) {
            logError("Non interruptable service cannot be canceled.");
            return;
        }
        
		// The cast is backed by createServicePool, which rejects interruptable services that do
		// not implement CancellableService.
		CancellableService cancellableService = (CancellableService) service;
		cancellableService.cancel();
		sendCancelNotification(true);
	}
    
	private void sendCancelNotification(boolean isSingleService) {
	    try {
            
            // Needs the notifications factory built in start. Any failure, including its absence,
            // is logged, and the cancellation stays in effect.
            StateAdvisory cancelNotif = notificationsFactory.createAdvisory("Cancel");
	        
            cancelNotif.setMessage("Service '" + this.getType() + "." + this.getName() 
            	+ "' received cancel request.");
            
            // A "Cancel" state advisory goes through raiseAdvisory, which sends it on as a
            // notification.
            raiseAdvisory(cancelNotif);
        }
        catch (Exception error) {
            logError("Service Context cancelled all current requests upon 'cancel' request." 
                + " But unable to send out 'Cancel' notification. " + error.getMessage());
        }
	}

	
	void authenticate(User user) {
        // Binds the user the first time. Later calls rebind only for a different user name, so the
        // same name is a no-op.
        if (securityContext == null) {
            bindUser(this.context.securityManagerImpl, user);
        }
        else if (!securityContext.getUser().getName().equals(user.getName())) {
            rebindUser(this.context.securityManagerImpl, user);
        }
    }

	@Override
    public Connection getJDBCConnection(String dataspaceName) throws SQLException {
	    // The connection is opened with this component's security context.
	    return this.context.getDataspaceManager().getJDBCConnection(dataspaceName, securityContext);
	}

    @Override
    void initIsSecurityEnabled() {
        isSecurityEnabled = this.context.isSecurityEnabled();
    }
    
    @Override
	public SLResponse onStatement(DSLStatement statement) throws Exception {
       // DSL statements are passed on to the service pool.
       return servicePool.onStatement(statement);
    }

    
    public boolean isRunning() {
        // While OUTSYNC, the state saved before the change decides; an OUTSYNC context that was
        // STARTED still counts as running.
        return state == ComponentState.OUTSYNC ? originalState.isRunning() : getState().isRunning();
    }


    /*----------------------------------------------------------------------------------------------------
     * Event Triggers 
     */
    
    private void initEventTriggers() throws ServiceConfigurationException {
        
        // Triggers are initialized and enabled only during start, after handlers; stop unloads
        // them again.
        eventTriggerManager.initializeAndEnableEventTriggers();
    }

    private void unloadEventTriggers() {
        eventTriggerManager.unloadEventTriggers();
    }

    @Override
    public EventTriggerData getEventTriggerData(String triggerName) throws ServiceConfigurationException {
        return eventTriggerManager.getEventTriggerData(triggerName);
    }

    @Override
    public List<String> listEventTriggers() {
        return eventTriggerManager.listEventTriggers();
    }

    @Override
    public boolean hasEventTriggers() {
        return eventTriggerManager.hasEventTriggers();
    }

    @Override
    public boolean existsEventTrigger(String triggerName) {
        return eventTriggerManager.existsEventTrigger(triggerName);
    }

    @Override
    public EventTriggerDefinition getEventTriggerDefinition(String triggerName) throws ServiceConfigurationException {
        return eventTriggerManager.getEventTriggerDefinition(triggerName);
    }

    /**
     * The methods that change triggers are synchronized on this context, so add, alter, remove,
     * compile and enable run one at a time.
     */
    @Override
    public synchronized void addEventTrigger(String triggerSyntax) throws ServiceConfigurationException {
        eventTriggerManager.addEventTrigger(triggerSyntax);
    }

    @Override
    public synchronized void alterEventTrigger(String triggerSyntax) throws ServiceConfigurationException {
        eventTriggerManager.alterEventTrigger(triggerSyntax);
    }

    @Override
    public List<EventTriggerDefinition> getEventTriggerDefinitions() {
        return eventTriggerManager.getEventTriggerDefinitions();
    }

    @Override
    public synchronized void removeEventTrigger(String triggerName) throws ServiceConfigurationException {
        eventTriggerManager.removeEventTrigger(triggerName);
    }

    @Override
    public synchronized void removeAllEventTriggers() throws ServiceConfigurationException, IllegalTriggerStateException {
        eventTriggerManager.removeAllEventTriggers();
    }

    @Override
    public synchronized void compileEventTrigger(String triggerName) throws EventTriggerCompileException, IllegalTriggerStateException {
        eventTriggerManager.compileEventTrigger(triggerName);
    }

    @Override
    public synchronized void enableEventTrigger(String triggerName) throws ServiceConfigurationException {
        eventTriggerManager.enableEventTrigger(triggerName);
    }

    @Override
    public synchronized void disableEventTrigger(String triggerName) throws ServiceConfigurationException {
        eventTriggerManager.disableEventTrigger(triggerName);
    }

    @Override
    public String getLastError(String triggerName) {
        return eventTriggerManager.getLastError(triggerName);
    }

    @Override
    public TriggerActionTime getTriggerActionTime(String triggerName) {
        return eventTriggerManager.getTriggerActionTime(triggerName);
    }

    @Override
    public EventTriggerState getTriggerState(String triggerName) {
        return eventTriggerManager.getTriggerState(triggerName);
    }
    
    @Override
    public String getEventTriggerSyntax(String triggerName) throws ServiceConfigurationException {
        return eventTriggerManager.getEventTriggerSyntax(triggerName);
    }

    @Override
    public boolean isEventTriggerAutoEnable(String triggerName) throws IllegalTriggerStateException {
        return eventTriggerManager.isEventTriggerAutoEnable(triggerName);
    }

    @Override
    public void setEventTriggerAutoEnable(String triggerName, boolean autoEnable) throws IllegalTriggerStateException,
            ServiceConfigurationException {
        eventTriggerManager.setEventTriggerAutoEnable(triggerName, autoEnable);

    }

    /*----------------------------------------------------------------------------------------------------
     * Active Events
     */

    @Override
    public List<ActiveEvent> listActiveEvents() {

        // The list is built in order: handler sinks, actionable events, exceptions and advisories
        // as actionable entries, trigger events, then advisories again. An advisory "c" therefore
        // shows up once as Actionable and once as Advisory.
        List<ActiveEvent> result = new ArrayList<ActiveEvent>();

        // List request events
        for (EventHandler eventHandler : getEventHandlers()) {
            // Handlers with an empty request id are left out. Sink entries carry no scope and keep
            // a selector only when one is set.
            if (eventHandler.getRequestEventId() != null && eventHandler.getRequestEventId().length() > 0) {
                ActiveEvent activeEvent = new ActiveEvent(eventHandler.getRequestEventId());
                activeEvent.setType(ActiveEvent.ActiveEventType.Sink);
                activeEvent.setEventScope(null);
                if (eventHandler.getRequestSelector() != null && eventHandler.getRequestSelector().length() > 0) {
                    activeEvent.setSelector(eventHandler.getRequestSelector());
                }
                resolveActiveEventModel(activeEvent);
                result.add(activeEvent);
            }
        }

        // List actionable events
        listActionableActiveEventsFor(listActionableEvents(), result);
        // List exceptions
        listActionableActiveEventsFor(sco.listExceptions(), result);
        
        // List advisories
        listActionableActiveEventsFor(sco.listAdvisories(), result);

        // List source events and events used in the trigger, but not used in any Flows
        for (EventTriggerDefinition definition : eventTriggerManager.getEventTriggerDefinitions()) {
            // Only compiled triggers add entries. Each raised id is listed as Exception when it is
            // a configured exception, otherwise as Source, with the trigger's scope.
            if (definition instanceof EventTriggerCompiledDefinition) {
                EventTriggerCompiledDefinition compiledDefinition = (EventTriggerCompiledDefinition) definition;
                for (String eventId : compiledDefinition.getRaisedEventIds()) {
                    ActiveEvent activeEvent = new ActiveEvent(eventId);
                    if (sco.listExceptions().contains(eventId)) {
                        activeEvent.setType(ActiveEvent.ActiveEventType.Exception);
                    } else {
                        activeEvent.setType(ActiveEvent.ActiveEventType.Source);
                    }
                    activeEvent.setEventScope(definition.getEventScope());
                    resolveActiveEventModel(activeEvent);
                    result.add(activeEvent);
                }
                // Find events used in the trigger, but not used in any Flows
                List <String> usedEventIds = compiledDefinition.getUsedEventIds();
                // Remove raised events
                usedEventIds.removeAll(compiledDefinition.getRaisedEventIds());
                // Remove actionable event
                if (compiledDefinition.getActionableEventId() != null) {
                    // Used ids that are raised, actionable or already listed are taken out; only
                    // the rest are added with type None.
                    usedEventIds.remove(compiledDefinition.getActionableEventId());
                }
                // Remove processed events
                for (ActiveEvent activeEvent : result) {
                    usedEventIds.remove(activeEvent.getEventId());
                }
                
                // Add events used in the trigger, but not used in any Flows
                for (String eventId : usedEventIds) {
                    ActiveEvent activeEvent = new ActiveEvent(eventId);
                    activeEvent.setType(ActiveEvent.ActiveEventType.None);
                    resolveActiveEventModel(activeEvent);
                    result.add(activeEvent);
                }
            }
        }
        // Advisories are listed again as Advisory entries with inherited scope, next to the
        // Actionable entries added earlier.
        for (String advisory : sco.listAdvisories()) {
            ActiveEvent activeEvent = new ActiveEvent(advisory);
            activeEvent.setType(ActiveEvent.ActiveEventType.Advisory);
            activeEvent.setEventScope(EventScope.INHERITED);
            resolveActiveEventModel(activeEvent);
            result.add(activeEvent);
        }
        return result;
    }

    private void listActionableActiveEventsFor(List<String> events, List<ActiveEvent> result) {
        // Builds the base entry for each id: Actionable type and LOCAL scope.
        Function<String, ActiveEvent> newActionableLocalActiveEvent = (String actionableEvent) -> {
            ActiveEvent activeEvent = new ActiveEvent(actionableEvent);
            activeEvent.setType(ActiveEvent.ActiveEventType.Actionable);
            activeEvent.setEventScope(EventScope.LOCAL);
            return activeEvent;
        };
        for (String actionableEvent : events) {
            ActiveEvent activeEvent = null;
            // Every trigger whose actionable id matches adds its own entry, so an event "b" used
            // by triggers T1 and T2 is listed twice, once per trigger.
            for (EventTriggerDefinition definition : eventTriggerManager.getEventTriggerDefinitions()) {
                if (definition.getActionableEventId() != null 
                        && definition.getActionableEventId().equals(actionableEvent)) {
                    activeEvent = newActionableLocalActiveEvent.apply(actionableEvent);
                    activeEvent.setTrigger(definition.getName());
                    if (definition.getEventSelector() != null && definition.getEventSelector().length() > 0) {
                        activeEvent.setSelector(definition.getEventSelector());
                    }
                    resolveActiveEventModel(activeEvent);
                    result.add(activeEvent);
                }
            }
            // Ids that no trigger uses still get one plain entry without a trigger or selector.
            if (activeEvent == null) {
                activeEvent = newActionableLocalActiveEvent.apply(actionableEvent);                
                resolveActiveEventModel(activeEvent);
                result.add(activeEvent);                    
            }
        }
    }

    private void resolveActiveEventModel(ActiveEvent activeEvent) {
        // "Unknown" is kept when the prototype cache cannot give a model; the error is logged and
        // the entry is still added.
        String eventModel = "Unknown";
        try {
            eventModel = context.getDatagramPrototypeCache().getModel(activeEvent.getEventId());
        }
        catch (DatagramFactoryException e) {
            logError("Event model not found for event [" + activeEvent.getEventId() + "]. Cause: " + e.getMessage());
        }
        activeEvent.setEventModel(eventModel);
    }

    @SuppressWarnings("deprecation")
    private void validatePrototypesTriggersAndHandlers() {

        logInfo("Validating event prototypes...");
        
        List<String> errors = new LinkedList<>(); 
        
        boolean serviceStatus = true;
        try {
        	// A test instance of the service class is created once so a class that cannot be
        	// instantiated is caught during init.
        	serviceClass.newInstance();
        }
        catch (Throwable error) {
        	Trace.logException(this, error, false);
        	logError("Creating Service class instance failed.", errors);
        	serviceStatus = false;
        }
        
        // validate Event Prototypes
        boolean status = true;
        // Uses &= and not &&, so every prototype is checked and every failure is recorded even
        // after the first one fails.
        for (String eventId : sco.listActionableEvents()) {
            status &= validateEventPrototype("Actionable", eventId, errors);
        }
        for (String eventId : sco.listExceptions()) {
            status &= validateEventPrototype("Exception", eventId, errors);
        }
        for (String eventId : sco.listAdvisories()) {
            status &= validateEventPrototype("Advisory", eventId, errors);
        }

        // Handlers with empty request or response ids pass, because validateEventPrototype accepts
        // null and empty ids.
        for (EventHandler handler : getEventHandlers()) {
            status &= validateEventPrototype("Handler '" + handler.getHandlerName() + "' request event id ", handler.getRequestEventId(), errors);
            status &= validateEventPrototype("Handler '" + handler.getHandlerName() + "' response event id ", handler.getResponseEventId(), errors);
        }
        
        if (serviceStatus && status) {
            logInfo("Event prototypes validated.");
        }
        else {
            if (!status) {
                logError("Validation of service event prototypes failed.", errors);
            }
            // All messages are joined with newlines into the descriptor's last error, and the
            // context moves to PENDING so it has to be reloaded.
            descriptor.setLastError(String.join("\n", errors));
            logError("Set to PENDING state. Reload the service to recover from PENDING state.");
            setState(ComponentState.PENDING);
        }
        
    }
    
    private void setToPendingState() {
        // Logs the recovery hint and goes through setState, so while SUSPECT only originalState
        // becomes PENDING.
        logError("Set to PENDING state. Reload the service to recover from PENDING state.");
        setState(ComponentState.PENDING);
    }

    private boolean validateEventPrototype(String name, String eventId, List<String> errors) {
        // A missing id counts as valid.
        if (eventId == null || eventId.isEmpty()) {
            return true;
        }
        Prototype prototype = context.getDatagramPrototypeCache().lookupPrototype(eventId);
        if (prototype == null) {
            logError(name + " event [" + eventId + "] prototype does not exist.", errors);
            return false;
        }
        // A prototype that exists but is marked invalid also fails.
        if (prototype.isValid() == false) {
            logError(name + " event [" + eventId + "] prototype is invalid.", errors);
            return false;
        }
        return true;
    }


    /**
     * Logs the message and also adds it to the list that ends up in the descriptor's last error.
     */
    private void logError(String error, List<String> errors) {
        logError(error);
        errors.add(error);
    }

    /*----------------------------------------------------------------------------------------------------
     * Outsync Handler 
     */
    private class OutsyncHandler implements FabricEventListener {
        /* (non-Javadoc)
         * @see com.alvitra.sef.FabricEventListener#onEvent(com.alvitra.sdo.ImmutableEventDatagram)
         */
        @Override
        public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
            // The consumer is registered for the repository artifact-change advisory, which this
            // handler treats as RepositoryArtifactStateChangeAdvisory.
            RepositoryArtifactStateChangeAdvisory advisory = (RepositoryArtifactStateChangeAdvisory) event;
            // Changes made by updateSco are ignored through scoUpdate. Otherwise a service
            // artifact whose path ends with type.name.sco counts, as in "Billing.main.sco" for
            // type "Billing" and name "main".
            if (!scoUpdate 
                && advisory.getEntityType() == CachedEntity.SERVICE 
                && advisory.getArtifactPath().endsWith(getType() + "." + getName() + ".sco")) {
                // The current state is saved only on the first change, so repeated advisories do
                // not overwrite originalState with OUTSYNC.
                synchronized (stateChangeMutex) {
                    if (state != ComponentState.OUTSYNC) {
                        originalState = state;
                        setState(ComponentState.OUTSYNC);
                    }
                }
            }
        }
    }
    
    private void registerOutsyncHandler() throws FabricEventDispatcherException {
        // Registered as a hidden consumer, and it is dropped as a system consumer under the same
        // name.
        dispatcher.createHiddenEventConsumer("ServiceOutsyncHandler", 
            new OutsyncHandler(), 
            "advisory.repository.ArtifactChange", 
            null
        );
    }

    private void unregisterOutsyncHandler() throws FabricEventDispatcherException {
        if (dispatcher != null) {
            // Guarded because destroy can run after an init that failed before the dispatcher
            // existed.
            dispatcher.dropSystemConsumer("ServiceOutsyncHandler");
        }
    }

    @Override
    public boolean isNativeContext(MFSession session) {
        return session instanceof ServiceMFSession;
    }

    @Override
    public String getStartupDir() {
        return this.context.getStartupDir();
    }
    
    public void updateSco(Consumer<ServiceConfigurationObject> updater) throws ServiceConfigurationException {
        // A fresh copy is loaded, without the framework additions and variable resolution that
        // loadSco applies, so those are not written back.
        ServiceConfigurationObject scoForSave = ServiceConfigurationFactory.loadConfigurationObject(this, getName(), getType(), false);
        updater.accept(scoForSave);
        try {
            // The flag is set only around saving and updating the in-memory copy, so the outsync
            // handler ignores advisories it sees during that time.
            scoUpdate = true;
            ServiceConfigurationFactory.saveConfigurationObject(scoForSave);
            // The same updater is applied to the in-memory configuration, so the running context
            // matches what was saved.
            updater.accept(sco);
        }
        finally {
            // Cleared in finally so a failed save does not leave outsync detection switched off.
            scoUpdate = false;
        }
    }

    Class<?> getServiceClass() {
        // Returns the loaded class when there is one. Otherwise it tries the manifest class loader
        // and returns null on any failure.
        Class<?> result = serviceClass;
        if (result == null) {
            try {
                result = ClassUtils.loadClass(sco.getServiceClassName(), manifestManager.getManifestClassLoader());
            }
            catch(Throwable ignored) {
            }
        }
        return result;
    }

    String getFullNameInLocalNode() {
        // Builds the component name from type and name, used in destroy's error messages.
        return ModeratorUtils.makeComponentFullName(type, this.name);
    }
    

}
