package com.alvitra.sef;

import com.alvitra.sef.enums.DispatchMode;
import com.alvitra.sef.enums.EventScope;

/**
 * Interface EventConsumer defines the contract for the Fabric Event Consumer component.
 *
 * It provides the capabilities adjusting the following consumer properties:
 *
 * <li> Event delivery mode
 * <li> Event scope delivery mode
 *
 * Depending on all or some of these properties the Fabric
 * organizes various types of Event consumers applicable to different use cases.
 *
 *
 */
public interface EventConsumer
{
	/**
	 * Returns the Event Consumer unique name.
	 *
	 * @return the Event Consumer unique name.
	 */
	public String getName();

	/**
	 * Returns an instance of {@link FabricEventListener}
	 *
	 * @return an instance of {@link FabricEventListener}
	 */
	public FabricEventListener getEventListener();

	/**
	 * Sets the instance of {@link FabricEventListener} for the asynchronous consumer
	 *
	 * @param eventListener {@link FabricEventListener}
	 * 		  to bind to the asynchronous consumer for the Event delivery
	 */
	public void setEventListener(
		FabricEventListener eventListener);

	/**
	 * Returns Event Filter defining all or a subset of registered EventFabric Interface Elements
	 *
	 * @return	Event Filter defining all or a subset of registered EventFabric Interface Elements
	 */
	public String getEventFilter();

	/**
	 * Returns Event Selector defining a condition
	 * for predicate selection of the Events for the Event Consumer
	 *
	 * @return	Event Selector defining a condition
	 * for predicate selection of the Events for the Event Consumer
	 */
	public String getEventSelector();

	/**
	 * Sets Selector the Event Consumer
	 * which assigns a predicate condition for
	 * predicate selection of the Events in the Event Consumer
	 *
	 * @param eventSelector have to be a valid predicate condition
	 * 		  conforming to the grammar of the Selector defined for the Event Bus.
	 *
	 * @throws EventSelectorFormatException if selector has wrong format
	 */
	public void setEventSelector(
		String eventSelector) throws EventSelectorFormatException;

	/**
	 * Returns an instance of {@link DispatchMode}
	 * defining delivery mode of the Consumer
	 *
	 * @return an instance of {@link DispatchMode}
	 * defining delivery mode the Consumer
	 */
	public DispatchMode getDispatchMode();

	/**
	 * Returns an instance of {@link EventScope}
	 *
	 * @return	an instance of {@link EventScope}
	 * 			that characterizes scope of the consumed events
	 */
	public EventScope getEventScope();

	/**
	 * Returns <code>TRUE</code> if the consumer belongs to the <i>NoLocal</i> delivery criteria
	 * and its flag has been set to <code>TRUE</code>.
	 *
	 * Consumer that belongs to <i>NoLocal</i> delivery criteria receives events
	 * bypassing stage of local Event Filtering and Registration in the Fabric Service.
	 *
	 * @return <code>TRUE</code> if the consumer belongs to the <i>NoLocal</i> delivery criteria,
	 * <code>FALSE</code> otherwise.
	 */
	public boolean noLocal();


	/**
	 * Returns the Group name of this Consumer group or <code>null</code> if this consumer
	 * does not belong to any group.
	 *
	 * @return The Group name of this Consumer group or <code>null</code> if this consumer
	 * does not belong to any group.
	 */
	public String getGroupName();

	/**
	 * Closes an instance of EventConsumer
	 */
	public void close();
}
