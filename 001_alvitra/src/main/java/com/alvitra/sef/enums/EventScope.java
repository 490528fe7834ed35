package com.alvitra.sef.enums;

/** 
 * Enumerates all supported types of event scopes for inter-component communication.
 * <p/>
 * These types are used to control the scope of domain events. 
 */
public enum EventScope {

    
    /**
     * Instructs the domain-context to define local scope by using a
     * default policy set on a runtime-context.
     */
    INHERITED,
    
    
    /**
     * Defines inter-component event scope to be strictly local.  
     * The event is assumed to be intended for local components and is not processed 
     * for publication to any other context.
     */
    LOCAL,
    
    /**
     * Defines inter-component event scope to be "observable".  
     * The event is assumed to be intended for the local RTC and
     * can be published to other contexts but achieves delivery only to the 
     * remote contexts that register interest in the event.
     */
    OBSERVABLE,
    
    /**
     * Defines inter-component event scope to be of "cluster" scope.  
     * The event is treated as a global event, whereby the context publishes the 
     * event to the other members of the globally cluster, but the event is not
     * available to other RTCs of other clusters.
     * This scope should be interpreted as being "global" when there is no 
     * clustering. 
     */
    CLUSTER,
    
    /**
     * Defines inter-component event scope to be global.  
     * The event is assumed to be of global scope, intended for use by all components
     * and can be published to other contexts regardless of registered interest.  
     * Every RTC with the trust relationship can receive and process a domain event of global scope.
     * <p/>
     * Important: This scope should be used with caution in order to prevent
     * event "pollution" of remote contexts.
     */
    GLOBAL        
    
}
