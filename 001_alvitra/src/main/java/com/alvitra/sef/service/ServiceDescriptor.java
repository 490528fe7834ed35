package com.alvitra.sef.service;

import com.alvitra.Trace;
import com.alvitra.sdo.CloneableDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a service which is represented by this descriptor.
 * 
 */
public class ServiceDescriptor extends CloneableDataObject {
    
    /**
     * Type and name together make the full name "type.name", which ServiceManager uses as the key.
     */
    protected String type = null;
    protected String name = null;
    
    protected boolean autostart = false;
    /**
     * Defaults to INFO; setLogLevel(null) is allowed, and the getter still returns INFO.
     */
    protected Trace.Level logLevel = Trace.Level.INFO;
    protected boolean logBroadcast = false;
    /**
     * Serialized login credentials, stored by reference and not copied on set or get.
     */
    protected byte[] credentials = null;
    
    /**
     * Holds full names of the services that must start first; duplicates are not rejected and a
     * null list may be set.
     */
    protected List<String> dependencies = new ArrayList<String>();

    /** Transient */
    private transient String lastError;
    
    /**
     * Constructor.
     * 
     * @param type
     *            type of the service
     * @param name
     *            name of the service
     */
    public ServiceDescriptor(String type, String name) {
        super();
        doInit(type, name);
    }

    /**
     * Constructor.
     * 
     * @param fqdn
     *            a full name of the service in the form of "type.name"
     */
    public ServiceDescriptor(String fqdn) {
        super();
        // The full name is split by ServiceName, which decides how a dot inside the name is
        // handled.
        ServiceName serviceName = new ServiceName(fqdn);
        doInit(serviceName.getType(), serviceName.getName());
    }

    /**
     * @param type
     *            service type
     * @param name
     *            service name
     */
    private void doInit(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Returns type of the service.
     * 
     * @return type of the service
     */
    public String getType() {
        return type;
    }
    
    /**
     * Returns name of the service.
     * 
     * @return name of the service
     */
    public String getName() {
        return name;
    }

    /**
     * Returns <code>true</code> if the service should be started
     * automatically during Fabric's start-up sequence, <code>false</code> 
     * otherwise.
     * 
     * @return <code>true</code> if the service should be started
     *         automatically during Fabric's start-up sequence, 
     *         <code>false</code> otherwise
     */
    public boolean isAutostart() {
        return autostart;
    }

    /**
     * Sets the automatic start up mode. If value of the flag is set 
     * to <code>true</code>, this service will be started during Fabric's 
     * start-up bootstrapping process.
     * 
     * @param b <code>true</code> to instruct Fabric to start this service
     *        automatically during its start-up, <code>false</code> otherwise  
     */
    public void setAutostart(boolean b) {
        autostart = b;
    }

    /**
     * Returns list of dependencies - fully qualified names of the services 
     * that this service depends on, i.e. it's expected to be started 
     * first, before this one.
     * 
     * @return a list of services that this service depends on
     */
    public List<String> getDependencies() {
        // The live list is returned, so changes made by the caller change this descriptor.
        return dependencies;
    }

    /**
     * Sets the list of dependencies - fully qualified names of the 
     * services that this services depends on.
     * 
     * @param dependencies list of dependencies to set 
     */
    public void setDependencies(List<String> dependencies) {
        // Stored by reference; a null list makes the add, remove and clear methods throw
        // NullPointerException.
        this.dependencies = dependencies;
    }

    /**
     * Adds a service as a dependency (i.e. a service that needs to be have 
     * been started before this one is) for this service.
     * 
     * @param serviceType type of the service to add as this service's
     *        dependency 
     * @param serviceName name of the service to add as this service's
     *        dependency
     */
    public void addDependency(String serviceType, String serviceName) {
        // Joined the same way as getFullName, so removeDependency with the full name matches it.
        dependencies.add(serviceType + "." + serviceName);
    }

    /**
     * Clears the list of dependencies (i.e. services that this service
     * is dependent on and which needs to be started before) of
     * this service.
     */
    public void clearDependencies() {
        dependencies.clear();
    }

    /**
     * Adds a service as a dependency for this service. This method is
     * similar to {@link #addDependency(String, String)} method, but 
     * dependency service full name must be already formatted, 
     * e.g. "container.AMQBroker".
     * 
     * @param serviceFullName full name of the service that this one
     *        depends on, e.g. "container.AMQBroker"
     */
    public void addDependency(String serviceFullName) {
        dependencies.add(serviceFullName);
    }
    
    /**
     * Removes the specified service from the list of services which this
     * service depends on.  
     * 
     * @param serviceFullName full name of the service to remove from the
     *        list of service dependencies, e.g. "container.AMQBroker"
     */
    public void removeDependency(String serviceFullName) {
        // Removes only the first equal entry; any duplicate stays.
        dependencies.remove(serviceFullName);
    }

    /**
     * Sets the serialized credentials that service will use to login.
     * 
     * @param credentials <code>byte[]</code> that is a serialized form of 
     *        the login credentials for the service instance  
     */
    public void setCredentials(byte[] credentials) {
        this.credentials = credentials;
    }

    /**
     * @return a serialized form of a credentials granting this service an
     *         access to another context
     */
    public byte[] getCredentials() {
        return credentials;
    }

    /**
     * Sets the log level of the service. 
     * 
     * @param level log level to set
     */
    public void setLogLevel(Trace.Level level) {
        logLevel = level;
    }

    /**
     * Returns log level of this service, {@link Trace.Level#INFO} if none 
     * is set.
     * 
     * @return log level of this service
     */
    public Trace.Level getLogLevel() {
        // Null falls back to INFO, so callers never get null.
        return logLevel == null ? Trace.Level.INFO : logLevel;
    }

    /**
     * If set to <code>true</code> this is a suggestion to Fabric runtime to 
     * forward service log event to the instance of Fabric that manages 
     * this service.
     * 
     * @param logBroadcast <code>true</code> if this service requests to forward  
     *        its log events to the Fabric instance that controls this service
     *        lifecycle
     */
    public void setLogBroadcast(boolean logBroadcast) {
        this.logBroadcast = logBroadcast;
    }

    /**
     * Returns a fully qualified name of this service in the form of 
     * "type.name".
     *  
     * @return a fully qualified name of this service
     */
    public String getFullName() {
        return getFullName(type, name);
    }

    /**
     * Returns a full name in the form of "component.name".
     * 
     * @param component the component
     * @param name the name of the component
     * @return the full name compound
     */
    public static String getFullName(String component, String name) {
        // No null checks: a null part ends up as the text "null", as in "null.x".
        return component + "." + name;
    }
    
    /**
     * Returns the "forward-log"/log-broadcast property of the service descriptor.
     * 
     * @return <code>true</code> if service requests forwarding its log events to 
     *        caller's runtime, <code>false</code> otherwise
     */
    public boolean getLogBroadcast() {
        return logBroadcast;
    }

    /** @return last error (if any) */
    public String getLastError() {
        return lastError;
    }
    
    /**
     * Sets the last error related to health and state of this service.
     *  
     * @param lastError last error related to service operation 
     */
    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    @Override
    public ServiceDescriptor clone() {
        // The shallow clone shares credentials and lastError; only the dependency list is copied
        // below.
        final ServiceDescriptor clone = (ServiceDescriptor) super.clone();
        
        // The cast assumes an ArrayList; a list of any other type set through setDependencies
        // makes clone throw ClassCastException.
        clone.dependencies = this.dependencies == null ? 
            null : (List<String>)((ArrayList<String>)this.dependencies).clone();

        return clone;
    }

}
