package com.alvitra.sef.dispatcher;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.replication.MessagesExpirationCache;
import com.alvitra.lib.concurrent.ExecutedTask;
import com.alvitra.lib.concurrent.TaskExecutor;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.utils.CryptoUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.advisory.DaemonServiceBlockedAdvisory;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.IllegalComponentStateException;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.service.DaemonServiceBlockedException;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceLogger;
import com.alvitra.sef.service.ServiceLoggerImpl;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.sef.service.ServiceManagerException;
import com.alvitra.sef.service.ServiceManifest;
import com.alvitra.sef.service.ServiceManifestFactory;
import com.alvitra.sef.service.dsl.DSLSyntaxFactoryManager;
import com.alvitra.sef.utils.Utils;
import com.alvitra.service.osf.config.EventTriggerData;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ServiceManagerImpl implements ServiceManager {
	// Runtime context reference.
	protected RuntimeContext context;
	
	// Manifest factory.
	protected ServiceManifestFactory manifestFactory;
	
	// Service manifest.
	protected ServiceManifest manifest;
	
	// Service manifest persistence mode.
	protected boolean persistent = false;
    
    // Map containing service container impl references (service full name ==> service)
    protected Map<String, ServiceContextImpl> services;

    // DSL Syntax Factory Manager
    protected DSLSyntaxFactoryManager syntaxFactoryManager;

    // Map of service loggers added directly through 'setServiceLogger'. 
    private Map<String, Logger> loggers = Collections.synchronizedMap(new HashMap<String, Logger>());
    private Logger defaultLogger;

    // Monitor to detect unresponsive daemon services
    private ServiceMonitor serviceMonitor;

    // Separator of service name and user name in stored credentials.
    private static final String CREDENTIALS_SEP = ":";
	
	// Encryption layer key.
    private static final byte[] KEY = new byte[]{
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

	/**
	 * Creates services container manager instance.
	 * @param context Associated DX runtime context instance.
	 * @param defaultLogger default logger to be used as default for all loaded services.
	 */
	protected ServiceManagerImpl(RuntimeContext context, Logger defaultLogger) {
		this.context = context;
		this.defaultLogger = defaultLogger;
	}
	
	/**
	 * Initializes service manager and 
	 * associated service manifest and container manifest structure.
	 */
	protected void init() {
		Trace.logInfo(ServiceManagerImpl.class, "Initializing Service Manager...");
		
		// Reading configuration.
		initServiceManifest();

		// Initializing DSL Syntax Factory Manager
		initDSLSyntaxFactoryManager();

		// Initializing local services map.
		services = new ConcurrentHashMap<String, ServiceContextImpl>();

		// Check if manifest is used and destroy factory.
		persistent = manifest.isManifestUsed();
		if (!persistent) {
			// Clean up manifest.
			manifest.clear();
			// Destroy manifest factory if persistent mode is disabled.
			manifestFactory.destroy();
		}

		// Initializing service contexts.
		initServiceContexts(); 

		Trace.logInfo(ServiceManagerImpl.class, "Service Manager initialized.");	
	}
	
	/**
	 * Destroys service manager and 
	 * associated service manifest and container manifest structure.
	 */	
	protected void destroy() {
		Trace.logInfo(ServiceManagerImpl.class, "Destroying Service Manager...");
		
		// Destroing service contexts.
		destroyServiceContexts(); 

		// Destroying configuration.
		if (manifest != null) {
			manifest = null;
			manifestFactory.destroy();
		}
		
		Trace.logInfo(ServiceManagerImpl.class, "Service Manager destroyed.");		
	}
	
	/**
	 * Loads services container manifest from repository.
	 */
	protected void initServiceManifest() {
		try {
			Trace.logDebug(ServiceManagerImpl.class, "Loading Service Manager configuration...");

			manifestFactory = new ServiceManifestFactory();
			manifest = manifestFactory.create();

			Trace.logDebug(ServiceManagerImpl.class, "Service Manager configuration loaded.");
		} catch (Exception e) {
			Trace.logException(ServiceManagerImpl.class, e, true);
			throw new RuntimeException("Initialization of Service Manifest failed.", e);
		}
	}

	/**
	 * Instantiates DSL Syntax Factory Manager.
	 */
	protected void initDSLSyntaxFactoryManager() {
		try {
			Trace.logDebug(ServiceManagerImpl.class, "Loading DSL Syntax Factory Manager configuration...");

			syntaxFactoryManager = new DSLSyntaxFactoryManager();

			Trace.logDebug(ServiceManagerImpl.class, "Loading DSL Syntax Factory Manager configuration loaded.");
		} catch (Exception e) {
			Trace.logException(ServiceManagerImpl.class, e, true);
			throw new RuntimeException("Initialization of DSL Syntax Factory Manager failed.", e);
		}
	}

	/** @see com.alvitra.sef.service.ServiceManager#getDSLSyntaxFactoryManager */
	@Override
	public DSLSyntaxFactoryManager getDSLSyntaxFactoryManager() {
		return syntaxFactoryManager;
	}

	/**
	 * Instantiates services.
	 */
	private void initServiceContexts() {
		if (manifest != null) {			
			// Iterating services.
			for (ServiceDescriptor svc : manifest.services()) {
				// Loading service.
				try {
					loadServiceContext(svc.getFullName());
				} catch (Exception e) {
					Trace.logException(this, e, true);
					Trace.logError(this, "Loading service context '" + svc.getFullName() + "' failed.");
				}
			}
		}
	}
	
	/**
	 * Destroys services.
	 */
	private void destroyServiceContexts() {
		if (manifest != null) {			
			// Iterating services.
			for (ServiceDescriptor svc : manifest.services()) {
				// Unloading service.
				try {
					unloadServiceContext(svc.getFullName());
				} catch (Exception e) {
					Trace.logException(this, e, false);
					Trace.logError(this, "Destroying service context '" + svc.getFullName() + "' failed.");
				}
			}
		}
	}
	
	/**
	 * Starts registered services in sequence. Services, that 
	 * have unresolved dependencies are skipped, and will be
	 * attempted to be started latter (if dependency services
	 * are started).
	 * @throws ServiceManagerException Thrown in case when service initialization fails in fatal manner.
	 */
	protected synchronized void start() throws ServiceManagerException {
		if (persistent) {
			Trace.logInfo(ServiceManagerImpl.class, "Starting Service Manager...");			

	        // Initialize service monitor.
		    if (serviceMonitor == null) {
		        try {
                    serviceMonitor = new ServiceMonitor();
                    serviceMonitor.start();
                } catch (FabricException e) {
                    logError("Service monitor start failed.");
                    logException(e);

                    if (serviceMonitor != null) {
                        serviceMonitor.stop();
                    }

                    serviceMonitor = null;
                }
            }

			// Check if dataspace is recovered completely.
			try {
				if (context.isDataspaceBound() &&
						!manifest.isStartOnSuspectDataspace() &&
						context.getDataspaceManager().getStoreState() == DataspaceStoreState.RECOVERY_FAILED) {
					logError("Dataspace store recovery failed. Service Manager start cancelled.");
					return;
				}
			} catch (Exception e) {
				throw new ServiceManagerException(6076, e);
			}
			
			List<ServiceDescriptor> services = new ArrayList<ServiceDescriptor>();
			for (ServiceDescriptor svc : manifest.services()) {
				if (svc.isAutostart()) {
					services.add(svc);
				}
			}
			
			// Repeat while some services remain and the last pass started at least one of them.
			int cnt;
			do {
				cnt = services.size(); 
				services = startServices(services);
			} while (!services.isEmpty() && cnt != services.size());
			
			if (!services.isEmpty()) {
				for (ServiceDescriptor svc : services) {
					logError("Service '" + svc.getFullName() + "' was not started due to unresolved dependencies.");
				}
			}
			
			Trace.logInfo(ServiceManagerImpl.class, "Service Manager started.");			
		}
	}
	
	/**
	 * Attempts to start provided list of services. If service start attempt fails,
	 * due to unstarted dependency, such service is skipped.  
	 * @return Returns list of services (unstarted dependencies) that were skipped.
	 * @throws ServiceManagerException Thrown in case when service initialization fails in fatal manner.
	 */
	protected List<ServiceDescriptor> startServices(List<ServiceDescriptor> services) throws ServiceManagerException {
		List<ServiceDescriptor> notStarted = new ArrayList<ServiceDescriptor>();
	
		// Iterating services.
		for (ServiceDescriptor svc : services) {
			if (checkServiceDependencies(svc)) {
				doStartService(svc, true);
			} else {
				notStarted.add(svc);
			}
		}
		
		return notStarted;
	}
	
	/**
	 * Stops services in reverse sequence.
	 */
	protected synchronized void stop() {
		Trace.logInfo(ServiceManagerImpl.class, "Stopping Service Manager...");

        // Stop service monitor.
        if (serviceMonitor != null) {
            try {
                serviceMonitor.stop(1000L);
            } catch (Exception e) {
                logError("Service monitor stop failed.");
                logException(e);
            }
            serviceMonitor = null;
        }

		List<ServiceDescriptor> allServices = manifest.services();
		
		for (int i = allServices.size() - 1; i >= 0; i--) {
			ServiceDescriptor service = allServices.get(i);

			try {
				// Stop running service.
				ServiceContextImpl serviceContext = getServiceContext(service);
				if (serviceContext != null && serviceContext.isRunning()) {
					stopService(service.getFullName());
				}
			} catch (Exception e) {
				logException(e);
				logError("Stopping service '" + service.getFullName() + "' failed.");
			}
		}
		
		Trace.logInfo(ServiceManagerImpl.class, "Service Manager stopped.");
	}
	
	/**
	 * Checks if all registered depndent services are initialized. 
	 * @return Returns true if all dependent services are started.
	 */
	protected boolean checkServiceDependencies(ServiceDescriptor desc) {
		return desc.getDependencies() == null ||
		       desc.getDependencies().isEmpty() ||
		       !desc.getDependencies().stream()
				.map(depServiceName -> services.get(depServiceName))
				.anyMatch(depService -> depService == null || depService.getState() != ComponentState.STARTED);
	}
	
	/**
	 * Adds service ServiceDescriptor at the end of services table.
	 * @param svc ServiceDescriptor data structure containing necessary information for service to be registered.
     * @throws ServiceManagerException if service was not added to service manager.
	 */
	@Override
	public synchronized void registerService(ServiceDescriptor svc) throws ServiceManagerException {
        registerService(manifest.services().size() + 1, svc);		
	}

	/**
	 * Adds service ServiceDescriptor at specified position location into services table.
	 * @param pos Position.
	 * @param svc ServiceDescriptor data structure containing necessary information for service to be registered.
     * @throws ServiceManagerException if service was not added to service manager.
	 */
	@Override
	public synchronized void registerService(int pos, ServiceDescriptor svc) throws ServiceManagerException {
        // Checking if service is already registered.
        if (isServiceRegistered(svc.getFullName())) {
            throw new ServiceManagerException(6071,
                    "Service '" + svc.getFullName() + "' is already registered.");
        }

		// Check if SCO for provided service exists.
		RepositoryAccessor accessor = context.getRepositoryAccessor();
		try {
            if (!accessor.existsServiceConfiguration(svc.getName(), svc.getType())) {
                throw new ServiceManagerException(6064, 
                        "SCO does not exist for specified '" + svc.getFullName() + "' service.");
            }
        } catch (Exception e) {
            throw new ServiceManagerException(6025,
                    "Registering service '" + svc.getFullName() + "' failed.", e);
        }

        // Performing check on dependencies.
		if (svc.getDependencies() != null) {
			for (String dfn : svc.getDependencies()) {
				if (!manifest.existsService(dfn)) {
					throw new ServiceManagerException(6067,
							"Dependency '" + dfn + "' does not exist.");
				}
			}
		}		
		
		// Adding descriptor to services table.
		manifest.addServiceAt(pos, svc);

        // Notifying persistent layer.  
        updateManifest();

        // Create service.
        try {
            createServiceContext(svc);
        } catch (Exception e) {
            Trace.logException(this, e, false);
            
            svc.setLastError(Utils.formatException(e, "\n"));
            throw new ServiceManagerException(6065,
                    "Creating Service Context for '" + svc.getFullName() + "' service failed.", e);
        }
	}	

    /**
     * Sets the user under the scope of which the daemon service will run.
     *
     * @param serviceFullName Service full name.
     * @param userName User name.
     * @param userPassword User password.
     * @throws ServiceManagerException in case if user credentials cannot be changed.
     */
    @Override
    public synchronized void runServiceAs(String serviceFullName, String userName, String userPassword)
            throws ServiceManagerException {

        ServiceDescriptor descriptor = getServiceDescriptor(serviceFullName);

        try {
            // Obtain credentials.
            if (context.securityManager.existsUser(userName)) {
                context.securityManagerImpl.authenticate(userName, userPassword);
            } else {
                throw new ServiceManagerException(6098, "User '" + userName + "' does not exist.");
            }

            // Encrypt credentials.
            final String credentialsString = serviceFullName + CREDENTIALS_SEP + userName;
            final byte[] credentials = CryptoUtils.encrypt(credentialsString.getBytes(), KEY);

            // Set credentials to descriptor.
            descriptor.setCredentials(credentials);
            updateManifest();

        } catch (SecurityManagerException e) {
            throw new ServiceManagerException(e.getErrorCode(), e.getErrorMessage());
        } catch (GeneralSecurityException e) {
            throw new ServiceManagerException(6072,
                    "Encryption of user credentials failed.", e);
        }
    }

	/**
	 * Changes service sequence in services table.
	 * @param service Service name.
	 * @param seq New sequence number.
     * @throws ServiceManagerException if fails.
	 */
	@Override
	public synchronized void setServiceSequence(String service, int seq) 
	throws ServiceManagerException {
		manifest.setServiceSequence(service, seq);
		updateManifest();
	}
	
    /** @see com.alvitra.sef.service.ServiceManager#setServiceStartTimeout */
    @Override
    public synchronized void setServiceStartTimeout(int timeout) {
        manifest.setStartTimeout(timeout);
        updateManifest();
    }

    /** @see com.alvitra.sef.service.ServiceManager#getServiceStartTimeout() */
    @Override
    public int getServiceStartTimeout() {
        return manifest.getStartTimeout();
    }
	
    /** @see com.alvitra.sef.service.ServiceManager#setAbortOnFailure */
    @Override
    public synchronized void setAbortOnFailure(boolean abortOnFailure) {
        manifest.setAbortOnFailure(abortOnFailure);
        updateManifest();
    }

    /** @see com.alvitra.sef.service.ServiceManager#isAbortOnFailure() */
    @Override
    public boolean isAbortOnFailure() {
        return manifest.isAbortOnFailure();
    }
	
	/**
	 * Returns service sequence on service manifest.
	 * @param service Service name.
	 * @return Returns service sequence.
     * @throws ServiceManagerException if service is not registered.
	 */
	@Override
	public synchronized int getServiceSequence(String service) 
	throws ServiceManagerException {
		int seq = manifest.getServiceSequence(service);
		if (seq == -1) {
			throwServiceNotExists(service);
		}
		return seq;
	}
	
	/**
	 * Checks if service is registered.
	 * @param svc Service full name expressed as service_type.service_name.
	 * @return Returns true if service is registered in Service Manager.
	 */
	@Override
	public boolean isServiceRegistered(String svc) {
		return manifest.existsService(svc);
	}
	
	/**
	 * Enables/disables services configuration.
	 * @param enable True to enable services configuration,
	 * flase to disable it.
     * @throws ServiceManagerException If fails.
	 */
	@Override
	public synchronized void enableManifest(boolean enable) throws ServiceManagerException {
		try {
			if (!persistent && enable) {
				// Enabling services contaninr.
				
				// Creating new service manifest instance.
				ServiceManifest m = manifestFactory.create();
				
				// Iterating services of the current manifest.
				// Adding those that do not exist in loaded version.
				manifest.services().stream()
				    .filter(s -> !m.existsService(s.getFullName()))
			        .forEach(m::addService);
				
				// Assigning new version of manifest.
				manifest = m;
				manifest.useManifest(true);
				persistent = true;
				
				// Updating persistent structure.
				updateManifest();
			} else if (persistent && !enable) {
				// Disabling service container.
				
				// Disabling manifest. Notify persistence controller about the change.
				manifest.useManifest(false);
				updateManifest();
				
				// Now destroy manifest factory.
				manifestFactory.destroy();
				persistent = false;
			}
		} catch (FabricException e) {
			throw new ServiceManagerException(6011, e);
		}
	}
	
	@Override
	public synchronized ServiceDescriptor getService(String svc) {
		ServiceDescriptor desc = manifest.getService(svc);
		if (desc != null) {
			// Service descriptor needs to be clonned. 
			desc = desc.clone();
		}
		return desc;
	}

	/**
	 * Lists running services.
	 * @return Returns list of started services.
	 */
	@Override
	public List<String> listRunningServices() {
		return services.entrySet().stream()
			    .filter(s -> s.getValue().isRunning())
			    .map(Map.Entry::getKey)
			    .collect(Collectors.toList());
	}

	/**
	 * Lists loaded services.
	 * @return Returns list of loaded services.
	 */
	@Override
	public List<String> listLoadedServices() {
		return new ArrayList<String>(services.keySet());
	}
	
	/**
	 * Checks if service is loaded.
	 * @param svc Service full name expressed as service_type.service_name.
	 * @return Returns true if service is loaded in Service Manager.
	 */
	@Override
	public boolean isServiceLoaded(String svc) {
		// Checking in services table if key exist.
		return services.containsKey(svc);
	}
	
	/**
	 * Sets specified service logging level.
	 * @param service Service name.
	 * @param lvl Logging level.
     * @throws ServiceManagerException if fails.
	 */
	@Override
	public synchronized void setServiceLogLevel(String service, Trace.Level lvl) 
	throws ServiceManagerException {
		ServiceDescriptor desc = getServiceDescriptor(service);
		// Setting log level to descriptor.
		desc.setLogLevel(lvl);
		// Updating manifest.
		updateManifest();
		// Check if service is loaded and change log level for live service.
		ServiceContextImpl svc = getServiceContext(desc);
        if (svc != null) {
        	Logger logger = svc.getLogger();
        	if (logger instanceof ServiceLogger) {
        		((ServiceLogger)logger).setLogLevel(lvl);
        	}
        }
	}
	
	/**
	 * Enables service log/alert broadcast.
	 * @param service Service name.
	 * @param broadcast Broadcast enabler.
     * @throws ServiceManagerException if fails.
	 */
	@Override
	public synchronized void setServiceLogBroadcast(
			String service, boolean broadcast) throws ServiceManagerException {
		ServiceDescriptor desc = getServiceDescriptor(service);
		// Setting log broadcast to descriptor.
		desc.setLogBroadcast(broadcast);
		// Updating manifest.
		updateManifest();
		// Check if service is loaded and change log broadcast for live service.
		ServiceContextImpl svc = getServiceContext(desc);
        if (svc != null) {
        	Logger logger = svc.getLogger();
        	if (logger instanceof ServiceLogger) {
        		((ServiceLogger)logger).setBroadcast(broadcast);
        	}
        }		
	}

	/**
	 * Lists registered services. 
	 * @return Returns list of registered services.
	 */
	@Override
	public synchronized List<String> listRegisteredServices() {
		// Listing services full names.
		return manifest.services().stream()
			    .map(ServiceDescriptor::getFullName)
			    .collect(Collectors.toList());
	}
	
	/**
	 * Unregisters provided service, removes service from manifest, and
	 * stops service if started.
	 * @param svc Service full name expressed as service_type.service_name.
     * @throws ServiceManagerException if service unregister fails.
	 */
	@Override
	public synchronized void unregisterService(String svc) throws ServiceManagerException {
		// Check if service exists in manifest.
		ServiceDescriptor service = manifest.getService(svc);
		if (service != null) {
            try {
                // Parsing service type and name.
                Pair<String, String> name = getServiceTypeAndName(svc);

                try {
                    // Load service configuration object to check its references.
                    RepositoryAccessor accessor = context.getRepositoryAccessor();
                    if (accessor.existsServiceConfiguration(name.second, name.first)) {
                        ServiceConfigurationObject sco = accessor.loadServiceConfiguration(name.second, name.first);
                        for (String etName : sco.listEventTriggers()) {
                            EventTriggerData etd = sco.getEventTriggerData(etName);
                            // If an event trigger is defined under the service configuration object,
                            // then it may be actual dependency for the services or the DX runtime itself.
                            if (etd != null) {
                                throw new ServiceManagerException(6075,
                                        "Service '" + svc + "' is actual dependent on event trigger '" + etName + "' and cannot be unregistered.");
                            }
                        }
                    }

                    // Stopping service if it is running.
                    unloadServiceContext(svc);

                    // Iterating declared dependencies.
                    for (ServiceDescriptor sd : manifest.services()) {
                        if (sd.getDependencies() != null) {
                            if (sd.getDependencies().contains(svc)) {
                                throw new ServiceManagerException(6075,
                                        "Service '" + svc + "' is actual dependency of " + sd.getFullName() + "' service and cannot be unregistered.");
                            }
                        }
                    }
                } catch (Exception e) {
                    throw processException(6025,
                                    "Unegistering service '" + svc + "' failed.", e, service);
                }

                manifest.removeService(name.first, name.second);

                updateManifest();

                // Clear last error of the removed service.
                clearLastError(null, service);
            } catch (FabricException e) {
                throw new ServiceManagerException(6006, e.getMessage());
            }
		}
	}
	
	/**
	 * Starts service.
	 * @param svc Service full name expressed as service_type.service_name.
     * @throws ServiceManagerException if service start failed.
	 */
	@Override
	public synchronized void startService(String svc) throws ServiceManagerException {
		// Check if service exists in manifest.
		ServiceDescriptor service = getServiceDescriptor(svc);
		// Checking service dependencies.
		if (checkServiceDependencies(service)) {
			// Start service.
			doStartService(service, false);	
		} else {
		    throw processException("Starting service '" + service.getFullName() + "' failed.",
		            new ServiceManagerException(6076,
		            "Service dependencies are not started."), service);
		}		
	}
	
	/**
	 * Starts service with ability to ignore its dependency requirements.
	 * @param svc Service full name expressed as service_type.service_name.
	 * @param ignoreDependency Set to true in order to start service forcifully ignoring
	 * its dependencies.
     * @throws ServiceManagerException if service start failed.
	 */
	@Override
	public synchronized void startService(String svc, boolean ignoreDependency)
	throws ServiceManagerException {
		// Check if service exists in manifest.
		ServiceDescriptor service = getServiceDescriptor(svc);
		// Checking service dependencies.
		if (checkServiceDependencies(service)) {
			// Start serive.
			doStartService(service, false);
		} else {
			if (ignoreDependency) {
				// Forcifully starting service.
				doStartService(service, false);
			} else {
			    throw processException("Starting service '" + service.getFullName() + "' failed.",
			            new ServiceManagerException(6076,
			            "Service dependencies are not started."), service);
			}
		}		
	}
	
	/**
	 * Internal handling of service start process.
	 * @param service Service descriptor.
	 * @param atStartup True if service is started during service manager startup.
	 * @throws ServiceManagerException if service start failed.
	 */
	protected void doStartService(final ServiceDescriptor service, boolean atStartup) 
    throws ServiceManagerException {
		// Check current state of the service context.
		ServiceContextImpl impl = getServiceContext(service);
		if (impl != null) {
			if (impl.getState() == ComponentState.SUSPECT)
				throw new ServiceManagerException(6131,
						"Service '" + service.getFullName() + "' is in suspect state. Stop it first.");
			
			if (impl.isRunning()) {
				throw new ServiceManagerException(6079,
						"Service '" + service.getFullName() + "' is already started.");
			}
		}

		final boolean isOutsync = impl != null && impl.getState() == ComponentState.OUTSYNC;
		
		// Start service.
		try {
			class ServiceStartTask implements ExecutedTask<Boolean, ServiceDescriptor> {
				@Override
				public Boolean execute(ServiceDescriptor svc) throws Exception {
					// Lookup service in loaded services hash map.
					ServiceContextImpl serviceContext = getServiceContext(svc);

					if (serviceContext == null) {
						// Attempt to load service.
						serviceContext = createServiceContext(svc);
					} else if (isOutsync) {
						reloadServiceContext(svc.getFullName());
						serviceContext = getServiceContext(svc);
					}
					
					ServiceManagerImpl.this.authenticate(svc, serviceContext);
					// Asking service context to initialize and start running.
					serviceContext.start();
					// Clean up last error on success start.
					ServiceManagerImpl.this.clearLastError(serviceContext, svc);
					return true;
				}

				@Override
				public String getType() {
					return "SVC";
				}

				@Override
				public String getName() {
					return "Service.Manager:Bootstrap";
				}
				
				@Override
				public String getDescription() {
					return "Initializes and starts '" + service.getFullName() + "' service.";
				}
			}

			// Execute starting service with timeout.
			(new TaskExecutor<Boolean, ServiceDescriptor>())
			    .execute(new ServiceStartTask(), service, manifest.getStartTimeout());
		} catch (Throwable e) {
			if (!atStartup || manifest.isAbortOnFailure()) {
			   // simply report the exception to API caller
			   throw processException("Starting service '" + service.getFullName() + "' failed.", e, service);
			}

			// not aborting on first service failure, just log an error and continue
            logException(e);
            logError("Starting service '" + service.getFullName() + "' failed. Skipping...");

			// exception must be processed
			processException("Starting service '" + service.getFullName() + "' failed.", e, service);
		}
	}
	
	/**
	 * Stops service.
	 * @param svc Service full name expressed as service_type.service_name.
     * @throws ServiceManagerException if service stop failed.
	 */
	@Override
	public void stopService(String svc) throws ServiceManagerException {
	    doStopService(svc, false);
    }

	/**
	 * Stops service.
	 * @param svc Service full name expressed as service_type.service_name.
	 * @param ignoreOutsync ignore OUTSYNC service state and do not reload it if OUTSYNC.
     * @throws ServiceManagerException if service stop failed.
	 */
	synchronized void doStopService(String svc, boolean ignoreOutsync) throws ServiceManagerException {
		// Check if service is loaded.
		ServiceContextImpl service = services.get(svc);
		if (service != null) {
			if (service.isRunning()) {
                boolean isOutsync = service.getState() == ComponentState.OUTSYNC;

				try {
					service.stop();

					if (!ignoreOutsync && isOutsync) {
					    reloadServiceContext(svc);
                    }

                    clearLastError(service, service.descriptor);
				} catch (Throwable e) {
                    throw processException("Stopping service '" + svc + "' failed.", e, service.descriptor);
				}
			} else {
				throw new ServiceManagerException(6078,
						"Service '" + svc + "' is not started.");
			}
		} else {
			throwServiceNotExists(svc);
		}
	}

    private void reloadServiceContext(String svc) throws ServiceManagerException {
        unloadServiceContext(svc);
        loadServiceContext(svc);
    }

	/**
	 * Instantiates service context for the service specified in service descriptor.
     * @param svc Service full name expressed as service_type.service_name.
	 * @throws ServiceManagerException if service load failed.
	 */
	@Override
	public synchronized void loadServiceContext(String svc) throws ServiceManagerException {
		// Check if service exists in manifest.
		ServiceDescriptor service = getServiceDescriptor(svc);
		// Lookup service in loaded services hash map.
		ServiceContextImpl serviceContext = getServiceContext(service);
		if (serviceContext == null) {
			// Attempt to load service.
			try {
				serviceContext = createServiceContext(service);
                clearLastError(serviceContext, service);
			} catch (Throwable e) {
                throw processException("Loading service '" + svc + "' failed.", e, service);
			}
		} else {
			throw new ServiceManagerException(6002,
				"Service '" + svc + "' already loaded.");
		}
	}
	
	/**
	 * Unloads specified service from service container and destroys it.
     * @param svc Service full name expressed as service_type.service_name.
	 * @throws ServiceManagerException if service unload failed.
	 */
	@Override
	public synchronized void unloadServiceContext(String svc) throws ServiceManagerException {
		// Check if service exists in manifest.
		ServiceDescriptor service = getServiceDescriptor(svc);
		if (service != null) {
            try {
                ServiceContextImpl serviceContext = services.get(svc);
                if (serviceContext != null) {
                    if (serviceContext.isRunning()) {
                        doStopService(svc, true);
                    }
                    // Destroy service context.
                    serviceContext.destroy();
                    // Remove from table.
                    services.remove(svc);

                    clearLastError(serviceContext, service);
                }
            } catch (Throwable e) {
                throw processException("Unloading service '" + svc + "' failed.", e, service);
            }
		}
	}

    private ServiceManagerException processException(int error, String message, Throwable e, ServiceDescriptor service) {
        ServiceManagerException ex = new ServiceManagerException(error, message, e);
        if (service != null) {
            service.setLastError(Utils.formatException(ex, "\n"));
        }

        return ex;
    }

    private ServiceManagerException processException(String message, Throwable e, ServiceDescriptor service) {
        return processException(6002, message, e, service);
    }

    private void clearLastError(ServiceContextImpl serviceContext, ServiceDescriptor service) {
	    if (serviceContext == null || (serviceContext.getState() != ComponentState.PENDING && serviceContext.getState() != ComponentState.SUSPECT)) {
	        service.setLastError(null);
        }
    }

    /**
     * Checks if service is running.
     * @param svc Service full name expressed as service_type.service_name.
     * @return Returns service running state.
     */
    @Override
    public boolean isServiceRunning(String svc) {
        ServiceContextImpl impl = services.get(svc);
        return impl != null && impl.isRunning();
    }

    /**
     * Resumes service execution if it is suspended.
     * @param svc Service full name expressed as service_type.service_name.
     */
    @Override
    public synchronized void resumeService(String svc) throws ServiceManagerException {
        // Get service implementation.
        ServiceContextImpl service = services.get(svc);

        try {
            if (service != null && service.getState() == ComponentState.SUSPENDED) {
                service.resume();
            } else {
                throw new ServiceManagerException(6077, "Service '" + svc + "' is not suspended.");
            }
        } catch (IllegalComponentStateException e) {
            throw processException("Resuming service '" + svc + "' failed.", e, service.descriptor);
        }
    }

    /**
     * Suspends service execution if it is started.
     * @param svc Service full name expressed as service_type.service_name.
     */
    @Override
    public synchronized void suspendService(String svc) throws ServiceManagerException {
        // Get service implementation.
        ServiceContextImpl service = services.get(svc);

        try {
            if (service != null && service.isRunning()) {
                service.suspend();
            } else {
                throw new ServiceManagerException(6078, "Service '" + svc + "' is not started.");
            }
        } catch (IllegalComponentStateException e) {
            throw processException("Suspending service '" + svc + "' failed.", e, service.descriptor);
        }
    }

	@Override
	public synchronized void updateService(ServiceDescriptor descriptor) throws ServiceManagerException {
		if (!manifest.removeService(descriptor.getType(), descriptor.getName())) {
			throwServiceNotExists(descriptor.getType() + "." + descriptor.getName());
		}
		manifest.addService(descriptor);
		updateManifest();
	}

	/**
	 * Returns service state for the service specified by its name.
	 * @param svc Service full name expressed as service_type.service_name.
	 * @return Returns service state if it is loaded, null otherwise.
	 */
	@Override
	public ComponentState getServiceState(String svc) {
		// Get service implementation.
		ServiceContextImpl impl = services.get(svc);
		if (impl != null) {
			return impl.getState();
		}
		return null;
	}

    /**
     * Sets service logger for specified service.<br>
     * <br>
     * Service loggers are obtained by the service manager in following way:<br>
     * - if service logger is set by this method, it takes precedence;<br>
     * - if service logger was not set by this method and default logger is set for service manager, it takes precedence;<br>
     * - otherwise, default service logger is used.
     * @param svc Service full name expressed as service_type.service_name.
     * @param logger logger to set for specified service.
     */
    @Override
    public synchronized void setServiceLogger(String svc, Logger logger) {
        ServiceContextImpl impl = services.get(svc);

        loggers.put(svc, logger);

        if (impl != null) {
            impl.setLogger(logger);
        }
    }

    /**
	 * Parses full service name and returns service name tokens.
	 * @param fullName Full service name expressed as service_type.service_name.
	 * @return Returns pairs of service name tokens.
	 * @throws FabricException Thrown in case when invalid service name is provided.
	 */
	private static Pair<String,String> getServiceTypeAndName(String fullName) 
	throws FabricException {
		StringTokenizer tokens = new StringTokenizer(fullName, ".", false);
		Utils.check(tokens.countTokens() == 2, "Full service name has wrong format.");
		return new Pair<String,String>(tokens.nextToken(), tokens.nextToken());		
	}
	
	/**
	 * Resolves service full name and user name from stored (encrypted) credentials.
	 * Returned first property of pair is service full name and second - user name.
	 * @return Returns pair of service full name and user name.
	 * @throws Exception Thrown if credentials decryption failes.
	 */
	private Pair<String,String> resolveUserFromCredentials(byte[] credentials) 
	throws Exception {
		// Decrypting user credentials.
        byte[] user = CryptoUtils.decrypt(credentials, KEY);
	    // Tokenizing stringified user credentials.
    	StringTokenizer strtz = new StringTokenizer(new String(user), CREDENTIALS_SEP);
    	// Validating number of tokens, must be 2.
    	if (strtz.countTokens() != 2) {
    		throw new ServiceManagerException(6074, "User credentials corrupted.");
    	}
    	return new Pair<String,String>(strtz.nextToken(), strtz.nextToken());
	}
	
	/**
	 * Updates repository manifest.
	 */
	protected void updateManifest() {
		if (persistent) {
			manifest.touch();
			manifestFactory.updateObject(manifest);
		}
	}
	
	/**
	 * Creates service context based on provided service descriptor. 
	 * @param desc Service descriptor data structure.
	 */
	protected ServiceContextImpl createServiceContext(ServiceDescriptor desc) throws Exception {
		// Create service implementation.
		ServiceContextImpl svc = new ServiceContextImpl(desc, this);

		// Assign logger.
        Logger logger = loggers.get(desc.getFullName());
        if (logger == null) {
            if (defaultLogger != null) {
                logger = defaultLogger;
            } else {
                logger = new ServiceLoggerImpl(desc.getFullName(), desc.getLogLevel(), context.getNodeTimezone());
                ((ServiceLogger)logger).setBroadcast(desc.getLogBroadcast());
            }
        }
        svc.setLogger(logger);

		// Initializing service.
		try {
	    	svc.init();
		} catch (Exception e) {
			svc.destroy();
			throw e;
		}		

		// Add created service to map.
		services.put(desc.getFullName(), svc);
		
		return svc;
	}	
	
	/**
	 * Retrieves service context from services table.
	 * @param desc Service descriptor data structure.
	 * @return Returns Service context associated with specified descriptor 
	 * or null if no such context exists.
	 */
	protected ServiceContextImpl getServiceContext(ServiceDescriptor desc) {
		return services.get(desc.getFullName());
	}
	
	/**
	 * Retrieves services descriptor (as stored in service manager).
	 * @param service Service full name.
	 * @throws ServiceManagerException Thrown in case service descriptor is not found
	 * in service manager descriptors table.
	 */
	private ServiceDescriptor getServiceDescriptor(String service) throws ServiceManagerException {
		ServiceDescriptor desc = manifest.getService(service);
		if (desc == null) {
			throwServiceNotExists(service);
		}
		return desc;
	} 
	
	/**
	 * Sets runtime user for running service.
	 * @param desc Service descriptor data structure.
	 * @throws Exception Thrown in case user cannot be resolved or authenticated.
	 */
    void authenticate(ServiceDescriptor desc, ServiceContextImpl impl)
			throws Exception {
		// Retrieving runtime user.		
		User runtime = getUser(desc, impl);
		if (runtime != null) {
			// Set user as runtime user.
			impl.authenticate(runtime);
		}
	}
	
	/**
	 * Obtains user object for running service.
	 * @param desc Service descriptor data structure.
	 * @return Returns user object if security is enabled, returns null otherwise.
	 * @throws Exception Thrown in case user credentials cannot be resolved.
	 */
	private User getUser(ServiceDescriptor desc, ServiceContextImpl impl)
    throws Exception {
		if (context.isSecurityEnabled()) {
			SecurityManagerImpl secmgr = context.securityManagerImpl;
			
			// Check if credentials are available. 
			if (desc.getCredentials() != null) {
				// Getting user credentials.
				try {
					// Resolve user credentials from service descriptor.
					Pair<String,String> credentials = resolveUserFromCredentials(desc.getCredentials());
					// Validate user credentials.
	    			if (desc.getFullName().equals(credentials.first) &&
	    				secmgr.existsUser(credentials.second)) {
			    		// Attempting to get user from the repository.
    		    		User user = secmgr.lookupUser(credentials.second);
    		    		// Set user as runtime user. 
    		    		return user;
					} else {
						throw new ServiceManagerException(6074, "User credentials corrupted.");	
					}
				} catch (GeneralSecurityException e) {
					throw new ServiceManagerException(6073,
							"Decryption of user credentials failed.", e);						
				}
			} else {
				// Using runtime user.
				return secmgr.getRuntimeUser();
			}
		}
		
		return null;
	}
	
	/**
	 * Throws service does not exist service manager related exception.
	 * @param service Service name.
	 */
	private void throwServiceNotExists(String service) throws ServiceManagerException {
		throw new ServiceManagerException(6070, 
				"Service '" + service + "' is not registered.");
	}

    /**
     * Intercepts an error log message with the exception trace.
     * @param e the exception to be logged.
     */
    void logException(Throwable e) {
        Trace.logException(this, e, false);
    }

    /**
     * Intercepts an error log message.
     * @param message Message to be logged.
     */
	void logError(String message) {
		Trace.logError(this, message);
	}
	
	/**
	 * Intercepts an informational log message.
	 * @param message Message to be logged.
	 */
	void logInfo(String message) {
		Trace.logInfo(this, message);
	}
	
	/**
	 * Intercepts a debug log message.
	 * @param message Message to be logged.
	 */
	void logDebug(String message) {
		Trace.logDebug(this, message);
	}

    //---------------------------------------------------------------
    //------------------< service monitor code >-------------------
    //---------------------------------------------------------------

    private class ServiceMonitor extends MonitorWorker {
	    static final long CHECK_INTERVAL = 30000L; // in ms
        static final long REPORT_INTERVAL = 300000L; // in ms

	    private MessagesExpirationCache advisoriesExpirationCache; // advisories expiration cache to avoid per 30 seconds sending of the same advisory

        protected ServiceMonitor() throws FabricException {
            super("SVC:ServiceMonitor", "Monitors locking state of daemon services.", CHECK_INTERVAL);

            advisoriesExpirationCache = new MessagesExpirationCache(REPORT_INTERVAL, 2 * REPORT_INTERVAL);
        }

        class DaemonServiceBlockedAdvisoryMessage implements MessagesExpirationCache.Message {
            private final String message;

            public DaemonServiceBlockedAdvisoryMessage(DaemonServiceBlockedAdvisory advisory) {
                this.message = advisory.getServiceType() + "." + advisory.getServiceName();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof DaemonServiceBlockedAdvisoryMessage)) return false;
                DaemonServiceBlockedAdvisoryMessage that = (DaemonServiceBlockedAdvisoryMessage) o;
                return Objects.equals(message, that.message);
            }

            @Override
            public int hashCode() {
                return Objects.hash(message);
            }
        }

        @Override
        protected void doExecute() throws FabricException, InterruptedException {
	        List<DaemonServiceBlockedAdvisory> advisories = new ArrayList<DaemonServiceBlockedAdvisory>();

            synchronized (ServiceManagerImpl.this) {
                // collect advisories while locked and send them after the lock is released
                // (to avoid locking of services during the advisory sending)
                for (ServiceContextImpl serviceContext : ServiceManagerImpl.this.services.values()) {
                    try {
                        serviceContext.checkServiceIsNotBlocked();
                    } catch (DaemonServiceBlockedException e) {
                        advisories.add(new DaemonServiceBlockedAdvisory(serviceContext.getRuntimeContextName(),
                                serviceContext.getType(), serviceContext.getName(), e.getIterationStartTime(),
                                e.getPassiveIterationInterval(), e.getMaxIterationWorkTime(), e.getCurrentTime()));
                    }
                }
            }

            // send advisories
            for (DaemonServiceBlockedAdvisory advisory : advisories) {
                try {
                    // add message to cache and send advisory only if the cache accepts it
                    if (advisoriesExpirationCache.addMessage(new DaemonServiceBlockedAdvisoryMessage(advisory)) != null) {
                        ((AbstractRuntimeContext) ServiceManagerImpl.this.context).getSystemConnection().raiseSystemAdvisory(advisory, EventScope.GLOBAL);
                    }
                } catch (Exception e) {
                    Trace.logError(this, "Sending Daemon Service Blocked Advisory failed.");
                    Trace.logException(this, e, true);
                }
            }

	        // remove expired messages
            advisoriesExpirationCache.cleanup();
        }
	}
}
