package com.alvitra.sef;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.TriggerActionTime;

import java.util.List;

/**
 * Interface EventTrigger defines contract for the Fabric Event Trigger.
 * 
 * Event Trigger class is injected in the Event stream Listener code 
 * by the platform compiler generating a metered response to the incoming events, 
 * that have positive matches against the condition implemented 
 * in the Event Trigger code.
 *
 */
public interface EventTrigger
{
	/**
	 * Returns the name of the Event Trigger
	 * 
	 * @return the name of the Event Trigger
	 * 		   A unique string identifying an Event Trigger or an empty string if name is undefined
	 */
	public String getName();
	
	/**
	 * Returns the state of the Event Trigger as {@link EventTriggerState}
	 * 
	 * @return	state of the Event Trigger as {@link EventTriggerState}
	 */
	public EventTriggerState getState();
	
	/**
	 * Returns last error encountered for the Event Trigger
	 * 
	 * @return	last error encountered for the Event Trigger
	 */
	public String getLastError();
	
	/**
	 * Returns the time threshold when Event Trigger Action is executed
	 * 
	 * @return	time threshold when Event Trigger Action is executed
	 */
	public TriggerActionTime getTriggerActionTime();
	
	/**
	 * Returns actionable EventID for the Event Trigger action
	 * to be executed when trigger conditions are verified
	 * 
	 * @return actionable EventID for the Event Trigger action
	 * 		   Actionable event ID may be <code>null</code> if single action callback is registered
	 * 		   for trigger or trigger is advisory capable  
	 */
	public String getActionableEventId();
	
	/**
	 * Returns EventScope
	 * 
	 * @return	EventScope
	 */
	public EventScope getEventScope();
	
	/**
	 * Returns a list of the EventIDs bound to Event Trigger
	 * 
	 * @return	a list of root EventIDs bound to Event Trigger.
	 * 			A list of GraphID bound to the Event Trigger is not defined 
	 * 			when Event Trigger has been bound to an <i>advisory</i> event.
	 */
	public List<String> getTriggerEventIds();
	
	/**
	 * Returns event selector for EventAdmin configured Event Trigger
	 * 
	 * @return	Event Classifier bound to EventGraph that triggers Event Trigger
	 */
	public String getEventSelector();
	
	/**
	 * Returns <code>true</code> if EventAdmin configured Event Trigger bound to Event Classifier
	 * 
	 * @return	<code>true</code> if EventAdmin configured Event Trigger bound to Event Classifier
	 */
	public boolean hasEventSelector();
	
	/**
	 * Returns <code>true</code> if Event Trigger is bound to Fabric advisory condition
	 * or <code>false</code> otherwise.
	 * 
	 * <p>
	 * An advisory event is an advisory indication 
	 * of a condition which might require the message to be <i>handled</i>. 
	 * For example, on reaching capacity, 
	 * an advisory message might be emitted which indicates a capacity condition.
	 * </p>
	 * 
	 * @return	<code>true</code> if Event Trigger is bound to Fabric advisory condition
	 * or <code>false</code> otherwise
	 */
	public boolean isAdvisoryCapable();
	
	/**
	 * Returns <code>true</code> if Event Trigger is bound to Fabric Events
	 * 
	 * @return	<code>true</code> if Event Trigger is bound to Fabric Events
	 */
	public boolean isEventCapable();
	
	/**
	 * Switches Event Trigger to ENABLED state executing Event Trigger Action
	 * each time when trigger action conditions are matched
	 */
	public void enable();
	
	/**
	 * Switches Event Trigger to DISABLED state making Event Trigger
	 * action conditions inapplicable
	 */
	public void disable();
}
