package com.alvitra.sef;

import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.List;

/**
 * The Source Event Trigger Interface defines methods for discovering the source 
 * of a particular of triggers that may be fired by an component manager.
 * 
 */
public interface FabricEventTriggerSource {    

	/**
	 * List all event triggers of a Component by name.
	 */
	public List<String> listEventTriggers();

	/**
	 * Returns the trigger data of the event trigger with the given name.
	 * @param triggerName
	 */
	public EventTriggerData getEventTriggerData( String triggerName ) throws ServiceConfigurationException;

	/**
	 * Returns true if a Component has any event triggers.
	 */
	public boolean hasEventTriggers();

	/**
	 * Returns true if the given event trigger exists on the Component.
	 * @param triggerName
	 */
	public boolean existsEventTrigger( String triggerName );

}
