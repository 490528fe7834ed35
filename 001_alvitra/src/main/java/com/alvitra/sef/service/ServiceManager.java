package com.alvitra.sef.service;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.service.dsl.DSLSyntaxFactoryManager;

import java.util.List;

/**
 * Service Manager is used to manage service's lifecycle (i.e. init, run,
 * suspend, resume, stop) in the context of Fabric.
 * 
 */
public interface ServiceManager {

    // services list, levels and credentials management
    
    /**
     * Returns the list of run-time e.g. started services in the format
     * of "component.service".
     * 
     * @return the list of started services
     */
    List<String> listRunningServices();
    
    /**
     * Returns a list of all services registered within the container.
     * 
     * @return a list of services registered within the container
     */
    List<String> listRegisteredServices();

    /**
     * Loaded means the service context exists, which is not the same as registered or running.
     */
    List<String> listLoadedServices();

    boolean isServiceLoaded(String name);

    /**
     * Sets maximum time (in seconds) allotted for service lifecycle 
     * operation (start call) to complete.
     * 
     * @param secs time to complete start service operation, in seconds
     */
    void setServiceStartTimeout(int secs);
    
    /**
     * In seconds, to match setServiceStartTimeout.
     */
    int getServiceStartTimeout();

    /**
     * Sets the flag that controls if services that failed to start will 
     * cause Fabric start up to abort, or if it should continue.
     * 
     * @param abort <code>true</code> to abort Fabric start up process
     *   if service fails to start, <code>false</code> to let Fabric 
     *   continue start up sequence disregarding service start up 
     *   failures
     */
    void setAbortOnFailure(boolean abort);

    /**
     * Returns value of the abort-on-failure flag.
     * 
     * @return <code>true</code> if container is programmed to fail to 
     *   start if a particular service fails to start or 
     *   <code>false</code> otherwise
     */
	boolean isAbortOnFailure();

    /** 
     * Registers a service in an offline mode.
     * <p>
     * Service descriptor must contain qualified name, e.g. 
     * "Modeler.GPEL-Next", as well as optionally log level
     * and log broadcast flag. It may also contain a serialized
     * form of the credentials of this service instance to assume.
     * 
     * @throws ServiceManagerException if error occurs, e.g. service
     *         with such name has already been registered or has been
     *         started
     */
    void registerService(ServiceDescriptor service) throws ServiceManagerException;

    /**
     * Runs the named service with the credentials given in place of those in its descriptor.
     */
    void runServiceAs(String serviceType, String serviceName, String credentials)
                          throws ServiceManagerException;

    /**
     * The sequence is the service's position in the manifest, which sets its start order.
     */
    void setServiceSequence(String serviceFqdn, int sequence) throws ServiceManagerException;

    int getServiceSequence(String serviceFqdn) throws ServiceManagerException;

    /** 
     * Registers a service in an offline mode at a specific position in the manifest.
     * <p>
     * Service descriptor must contain qualified name, e.g. 
     * "Modeler.GPEL-Next", as well as optionally log level
     * and log broadcast flag. It may also contain a serialized
     * form of the credentials of this service instance to assume.
     * <p>
     * @param sequence -1 move to head, or > totalItem then move to tail, or a move to the specific location.
     * @param service  - Service Descriptor for the service to be added
     * @throws ServiceManagerException if error occurs, e.g. service
     *         with such name has already been registered or has been
     *         started
     */
    void registerService(int sequence, ServiceDescriptor service) throws ServiceManagerException;

    /**
     * Takes the full "type.name" form, like the other lookups by name.
     */
    void unregisterService(String serviceName) throws ServiceManagerException;

    boolean isServiceRegistered(String serviceFqdn);

    /**
     * Turns use of the service manifest on or off as a whole.
     */
    void enableManifest(boolean enable) throws ServiceManagerException;

    // lifecycle management
    
    /**
     * Starts a service with given fully qualified name, e.g. 
     * "modeler.gpel-next".
     * 
     * @param serviceName fully qualified name of the service to start
     * @throws ServiceManagerException if error occurs, e.g. service
     *         with such FQDN does not exist
     */
    void startService(String serviceName) throws ServiceManagerException;

    /**
     * Starts a service with given fully qualified name, e.g. 
     * "modeler.gpel-next" and optional force flag. If <code>force</code>
     * is set to <code>true</code>, then service is (re)started 
     * unconditionally. Otherwise, service is (re)started only if it is
     * not running.
     * <p>
     * The first parameter is service's fully-qualified name, e.g. 
     * "modeler.gpel-next".
     * 
     * @param serviceName a fully qualified name of the service to be
     *        started, i.e. "modeler.gpel-next"  
     * @param force <code>true</code> to force service start up even if
     *        it is already running, and <code>false</code> otherwise
     * @throws ServiceManagerException if error occurs, e.g. service
     *         with such FQDN does not exist
     */
    void startService(String serviceName, boolean force) 
            throws ServiceManagerException;

    /**
     * Stop, suspend and resume all address the service by full name and call the matching
     * lifecycle method.
     */
    void stopService(String serviceName) throws ServiceManagerException;

    boolean isServiceRunning(String serviceName);

    void suspendService(String serviceName) throws ServiceManagerException;

    void resumeService(String serviceName) throws ServiceManagerException;

    /**
     * Forces service container to destroy this service's context.
     *  
     * @param serviceName fully qualified name of the service to unload
     *        service context for, e.g. "modeler.gpel-next"
     * @throws ServiceManagerException if error occurs
     */
    void unloadServiceContext(String serviceName) throws ServiceManagerException;
    
    /**
     * Forces service container to load this service's context.
     *  
     * @param serviceName fully qualified name of the service to load
     *        service context for, e.g. "modeler.gpel-next"
     * @throws ServiceManagerException if error occurs
     */
    void loadServiceContext(String serviceName) throws ServiceManagerException;
    
    /**
     * Returns the registered descriptor for the full name given.
     */
    ServiceDescriptor getService(String fqdn);

    /**
     * Replaces the stored settings with those of the descriptor, matched by its full name.
     */
    void updateService(ServiceDescriptor descriptor) throws ServiceManagerException;

    /**
     * Takes the full "type.name" and reports the lifecycle state as a ComponentState.
     */
    ComponentState getServiceState(String fullName);

    // log level, log broadcast, etc

    /**
     * Sets the log level of the service. 
     * 
     * @param name name of the service to set log level for
     * @param level log level to set.
     * @throws ServiceManagerException if error occurs
     */
    void setServiceLogLevel(String name, Trace.Level level) 
            throws ServiceManagerException;

    /**
     * Sets "log broadcast who owns this service" flag. If set to 
     * <code>true</code> all log records this service creates will be 
     * forwarded to the context of it owner (possibly out-of-process).
     * 
     * @param name name of the service to set log broadcast flag for
     * @param b <code>true</code> to broadcast service log records to the 
     *        service's owner context
     * @throws ServiceManagerException if error occurs
     */
    void setServiceLogBroadcast(String name, boolean b) 
            throws ServiceManagerException;

    /**
     * Sets the logger of the service. 
     * 
     * @param name name of the service to set logger for
     * @param logger logger to use to log service output
     */
    void setServiceLogger(String name, Logger logger);

    /**
     * Gives access to the DSL syntax factories held by this manager.
     */
    DSLSyntaxFactoryManager getDSLSyntaxFactoryManager();

}
