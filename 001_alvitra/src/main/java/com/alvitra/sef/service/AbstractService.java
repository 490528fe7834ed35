package com.alvitra.sef.service;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sef.dispatcher.ServiceMFSession;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperties;
import com.alvitra.slex.MFSession;

/**
 * Abstract base class for all service types. Service containers must 
 * extended it in order to be compatible with the Torrent Data Fabric.
 * 
 */
public abstract class AbstractService implements Service, SLCallable {
	
    /**
     * Null until init() looks it up, so it must not be used from constructors.
     */
    protected ServiceContext ctx = null;
    protected RuntimeContext context = null;

    /**
     * Assigned in init() before doInit runs; the assert methods throw IllegalStateException while
     * it is still null.
     */
    protected ServiceConfigurationObject sco = null; 

	/**
	 * Default constructor. 
	 */
	protected AbstractService() {
		super();
		// Taken in the constructor, so getStartupDir works even before init().
		context = RuntimeContext.getInstance();
	}

	@Override
    public void destroy() throws ServiceFrameworkException {
		// default implementation do nothing
	}

	/**
	 * Initializes the service. Looks up the service context instance related 
	 * to this service, retrieves its Service Configuration Object (SCO), and 
	 * calls the concrete service container's {@link #doInit()} to perform 
	 * service-type specific initialization.
	 * <p>  
	 * Declared final to prevent subclasses overriding this method resulting 
	 * in ignoring processing the logic defined here (i.e., {@link #doInit()} 
	 * would never be called if this method were overriden). 
	 * 
     * @throws ServiceFrameworkException if error occurs
	 */
    @Override
    public final void init() throws ServiceFrameworkException {

        try {

	        // The context must be looked up before the SCO is read, since the SCO comes from the
	        // context.
	        ctx = context.lookupServiceContext(this);
            sco = ctx.getServiceConfiguration();

            doInit();

        }
        catch (ServiceFrameworkException e) {
            // Rethrown unchanged so callers still see the framework error code; only other
            // exceptions are wrapped.
            throw e;
        }
        catch(Exception e) {
            // Logged here before wrapping, so the original stack trace is kept even if the wrapper
            // is later dropped.
            Trace.logException(this, e, true);
            // Every other checked or runtime exception from lookup or doInit is reported to
            // callers as code 6065.
            throw new ServiceFrameworkException(6065, e);
        }

	}
	
    /**
     * Performs service-type specific initialization of the service. This 
     * method will be invoked by {@link #init()} once service context and its
     * SCO are initialized and available for initialization logic. This method 
     * can safely access {@link #ctx} and {@link #sco} class variables.
     * 
     * @throws ServiceFrameworkException if error occurs
     */
    protected abstract void doInit() throws ServiceFrameworkException;
    
	@Override
    public void resume() throws ServiceFrameworkException {
		// default implementation do nothing		
	}
	
	@Override
    public void start() throws ServiceFrameworkException {
		// default implementation do nothing		
	}
	
	@Override
    public void stop() throws ServiceFrameworkException {
		// default implementation do nothing		
	}

	@Override
    public void suspend() throws ServiceFrameworkException {
		// default implementation do nothing		
	}

    /**
     * Asserts that the specified service configuration property with given 
     * name exists in Service Configuration Object (SCO) attached to this 
     * service and throws {@link ServiceConfigurationException} if the check 
     * fails. 
     * 
	 * @param propName name of the property to check 
	 * @throws ServiceConfigurationException if there's no property with 
	 *    such name configured as a part of SCO 
	 * @throws IllegalStateException if SCO doesn't exist
     */
    protected void assertPropertyExist(String propName) throws ServiceConfigurationException {
        if(sco == null) {
            throw new IllegalStateException("Service Configuration Object is NULL. Could not validate configuration property.");
        }
        ServiceConfigurationProperties props = sco.getServiceConfigurationProperties();
        // Only checks that the key is present; a property with a null value passes, unlike in
        // assertPropertyExistAndNotNull.
        if(!props.hasProperty(propName)) {
            // Logged to the service log before throwing, so the missing name shows up even if the
            // caller swallows the exception.
            ctx.logError("'" + propName + "' service property is not specified.");
            throw new ServiceConfigurationException("Service configuration property '" + propName + "' does not exist in the configuration.");
        }
    }

    /**
     * Asserts that the specified service configuration property with given 
     * name exists in Service Configuration Object (SCO) attached to this 
     * service and its value isn't NULL and throws 
     * {@link ServiceConfigurationException} if the check fails. 
     * 
     * @param propName name of the property to check 
     * @throws ServiceConfigurationException if there's no property with such 
     *    name configured as a part of SCO or its value is NULL 
     * @throws IllegalStateException if SCO doesn't exist
     */
    protected void assertPropertyExistAndNotNull(String propName) throws ServiceConfigurationException {
        if(sco == null) {
            throw new IllegalStateException("Service Configuration Object is NULL. Could not validate configuration property.");
        }
        ServiceConfigurationProperties props = sco.getServiceConfigurationProperties();
        // The short-circuit OR means getProperty is only called for names that exist.
        if(!props.hasProperty(propName) || props.getProperty(propName).getValue() == null) {
            ctx.logError("'" + propName + "' service property value is NULL or does not exist.");
            throw new ServiceConfigurationException("Service configuration property '" + propName + "' is not set.");
        }
    }

	/**
	 * Returns <code>true</code> if the specified session represents native
	 * runtime context, i.e. it is a service framework session.
	 * 
	 * @param session session to check
	 * @return <code>true</code> if the session represents native context,
	 *        <code>false</code> otherwise
	 */
    @Override
    public boolean isNativeContext(MFSession session) {
	    // Only sessions of the service framework type count as native; any other session, and
	    // null, give false.
	    return session instanceof ServiceMFSession;
	}
	
	/**
	 * Returns start up directory that was used to start Fabric.
	 * 
	 * @return the startup directory
	 */
    @Override
    public String getStartupDir() {
		return context.getStartupDir();
	}

}
