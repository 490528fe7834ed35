package com.alvitra.sef;

import com.alvitra.Logger;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;

/**
 * The Managed Component defines a managed components methods that the framework
 * layer is aware of.
 * 
 * 
 */
public interface FabricManagedComponent extends FabricEventSink, FabricEventSource, 
FabricEventTriggerSource, FabricEventAdvisorySource {
		
	/**
	 * Return the state of the Component.
	 */
	public ComponentState getState();
	
	/**
	 * Get the Event Scope for this Component.
	 */
	public EventScope getEventScope();
	
	/**
	 * Set the Event Scope for this Component.
	 * @param scope
	 */
	public void setEventScope( EventScope scope );
	
	/**
	 * Gets the Logger instance.
	 */
	public Logger getLogger();

	/**
	 * Provides a mechanism by which the framework layer can bind a Logger 
	 * instance to a Component implementation. 
	 * @param logger
	 */
	public void setLogger(Logger logger);

}
