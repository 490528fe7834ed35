package com.alvitra.sef;

import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.List;

/**
 * Interface EventTriggerManagerDelegate to provide Event Trigger Manager functionality 
 * for EventAdmin delegate bound to the Event Trigger Plug-in.
 *
 */
public interface EventTriggerManagerDelegate extends FabricEventTriggerSource
{
	/**
	 * Adds Event Trigger to the Event Trigger Manager
	 * after reading corresponding event trigger configuration for the name provided
	 * 
	 * @param triggerName for which configuration is added to Event Trigger Manager
	 * 
	 * @throws ServiceConfigurationException if the configuration is invalid or cannot be resolved
	 */
	public void addEventTrigger(
		String triggerName) throws ServiceConfigurationException;
	
	/**
	 * Alters Event Trigger configuration for the name provided
	 * 
	 * @param triggerName for which configuration should be altered
	 * 
	 * @throws ServiceConfigurationException if the configuration is invalid or cannot be resolved
	 */
	public void alterEventTrigger(
		String triggerName) throws ServiceConfigurationException;
	
	/**
	 * Enables Event Trigger or does nothing if Event Trigger has been already enabled
	 * 
	 * @param triggerName of the Event Trigger to enable
	 * 
	 * @throws ServiceConfigurationException if the configuration is invalid or cannot be resolved
	 */
	public void enableEventTrigger(
		String triggerName) throws ServiceConfigurationException;
	
	/**
	 * Disables Event Trigger or does nothing if Event Trigger has been already disabled
	 * 
	 * @param triggerName of the Event Trigger to disable
	 * 
	 * @throws ServiceConfigurationException if the configuration is invalid or cannot be resolved
	 */
	public void disableEventTrigger(
		String triggerName) throws ServiceConfigurationException;
		
	/**
	 * Removes Event Trigger 
	 * 
	 * @param triggerName of the Event Trigger to remove
	 * 
	 * @throws ServiceConfigurationException if the configuration is invalid or cannot be resolved
	 */
	public void removeEventTrigger(
		String triggerName) throws ServiceConfigurationException;
	
	/**
	 * Returns Event Trigger
	 * 
	 * @param triggerName for which Event Trigger definition is returned
	 * 
	 * @return	Event Trigger definition
	 * 
	 * @throws ServiceConfigurationException if Event Trigger definition not exists
	 */
	public EventTriggerDefinition getEventTriggerDefinition(
		String triggerName) throws ServiceConfigurationException;
	
	/**
	 * Returns a List of Event Trigger definitions configured for the Event Trigger Manager
	 * 
	 * @return	List of Event Trigger definitions configured for the Event Trigger Manager
	 */
	public List<EventTriggerDefinition> getEventTriggerDefinitions();
	
	/**
	 * Removes all Event Triggers managed by Event Trigger Manager 
	 * 
	 * @throws ServiceConfigurationException if the configuration is invalid
	 * @throws IllegalTriggerStateException if Event Trigger is in suspended state 
	 */
	public void removeAllEventTriggers() throws ServiceConfigurationException, IllegalTriggerStateException;
	
	/**
	 * Compiles Event Trigger with the triggerName 
	 * 
	 * @param triggerName of the Event Trigger to compile and initialize
	 * 
	 * @throws EventTriggerCompileException if Event Trigger compilation failed
	 * @throws IllegalTriggerStateException if Event Trigger is in suspended state
	 */
	public void compileEventTrigger(
		String triggerName) throws EventTriggerCompileException, IllegalTriggerStateException;
	
	/**
	 * Returns last error for the Event Trigger specified by the trigger name.
	 * 
	 * @param triggerName of Event Trigger for which the last error is returned
	 * 
	 * @return	last registered error for the Event Trigger or <code>null</code> 
	 * 			if Event Trigger does not exists
	 */
	public String getLastError(
		String triggerName);
	
	/**
	 * Returns state of the Event Trigger specified by the trigger name.
	 * 
	 * @param triggerName of Event Trigger for which the state is returned
	 * 
	 * @return	state for the Event Trigger or <code>NULL</code> 
	 * 			if Event Trigger does not exist
	 */
	public EventTriggerState getTriggerState(
		String triggerName);
	
	/**
	 * Returns {@link TriggerActionTime} on which Event Trigger
	 * execution is scheduled
	 * 
	 * @param triggerName of Event Trigger for which threshold time is returned
	 * 
	 *  @return {@link TriggerActionTime} on which Event Trigger
	 * 	execution is scheduled
	 */
	public TriggerActionTime getTriggerActionTime(
		String triggerName);
	
	/**
	 * Returns Event Trigger syntax specified by the trigger name.
	 * 
	 * @param triggerName of Event Trigger for which the syntax is returned
	 * 
	 * @throws ServiceConfigurationException if Event Trigger does not exist
	 */
	public String getEventTriggerSyntax(
		String triggerName) throws ServiceConfigurationException;
	
	/**
	 * Returns <code>true</code> if Event Trigger specified by the triggerName
	 * is managed by Event Trigger Manager.
	 * 
	 * @param triggerName of Event Trigger ot get 
	 * 
	 * @return	<code>true</code> if Event Trigger specified by the triggerName
	 * is managed by Event Trigger Manager.
	 * 
	 * @throws IllegalTriggerStateException if Event Trigger is in suspended state
	 */
	public boolean isEventTriggerAutoEnable(
		String triggerName) throws IllegalTriggerStateException;
	
	/**
	 * Sets state if Event Trigger specified by the triggerName
	 * to management operation by the Event Trigger Manager
	 * 
	 * @param triggerName of Event Trigger to adjust
	 * @param autoEnable is <code>true</code> for Event Trigger managed by Event Trigger Manager
	 * 
	 * @throws IllegalTriggerStateException if Event Trigger is in suspended state
	 * @throws ServiceConfigurationException if adjustment cannot be performed
	 */
	public void setEventTriggerAutoEnable(
		String triggerName, boolean autoEnable) throws IllegalTriggerStateException, ServiceConfigurationException;
}
