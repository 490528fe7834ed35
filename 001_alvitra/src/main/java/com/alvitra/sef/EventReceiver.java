package com.alvitra.sef;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.enums.FlowControlMode;

/**
 * <b>EventReceiver</b> interface defines contract for the Event Receiver.
 * 
 *  It implicitly binds with the Event Receiver Manager using bi-lateral unique 
 *  reference pair <i>receiverName</i>, <i>componentName</i>.
 *
 */
public interface EventReceiver
{
	/**
	 * Returns the Event Receiver unique name.
	 * 
	 * @return	unique identifier of the Event Receiver
	 * 			A unique string identifying an Event Receiver.
	 */
	public String getName();
	
	/**
	 * Returns Event Filter defining all or  
	 * a subset of registered EventFabric Interface Elements.
	 * 
	 * @return	Event Filter defining all or a subset of 
	 * registered EventFabric Interface Elements.
	 */
	public String getEventFilter();

	/**
	 * Returns Event Selector defining a condition for predicate selection of the Events 
	 * within the Event Receiver.
	 * 
	 * @return	Event Selector defining a condition 
	 * for predicate selection of the Events for the Event Receiver.
	 */
	public String getEventSelector();

	/**
	 * Sets Selector for the Event Receiver  
	 * which assigns a predicate condition for 
	 * predicate selection of the Events in the Event Receiver.
	 * 
	 * @param eventSelector have to be a valid predicate condition 
	 * 		  conforming to the grammar of the Selector defined for the Event Bus.
	 * 
	 * @throws EventSelectorFormatException if filter string has illegal format
	 */
	public void setEventSelector(
		String eventSelector) throws EventSelectorFormatException;

	/**
	 * Returns maximum number of events the Event Receiver can accumulate.
	 * 
	 * @return	maximum number of events the Event Receiver can accumulate.
	 */
	public int getMaxDepth();

	/**
	 * Sets maximum number of the events the Event Receiver
	 * can accumulate in the internal small event queue.
	 * 
	 * @param maxDepth an integer defining maximum queue depth,
	 * 		  negative number means that queue depth is unlimited
	 * 
	 * @throws IllegalReceiverStateException 
	 * 			if an attempt to change depth is made when the Receiver is in SUSPENDED state
	 */
	public void setMaxDepth(
		int maxDepth) throws IllegalReceiverStateException;

	/**
	 * Returns event flow control on the transport channel level mode of operation for the Receiver
	 * 
	 * @return	event flow control on the channel level mode of operation for the Receiver
	 */
	public FlowControlMode getFlowControlMode();

	/**
	 * Sets Event flow control on the channel level mode of operation for the Receiver
	 * 
	 * @param flowControlMode a {@link FlowControlMode}
	 * 		  defining flow control mode of operation of the Receiver 
	 * 
	 * @throws IllegalReceiverStateException 
	 * 		   if the Receiver is in SUSPENDED state
	 */
	public void setFlowControlMode(
		FlowControlMode flowControlMode) 
			 throws IllegalReceiverStateException;

	/**
	 * Returns an instance of EventScope distribution criteria of the consumer.
	 * 
	 * @return	is a representation of the state of the event distribution criteria.
	 */
	public EventScope getEventScope();
	
	/**
	 * Returns <code>TRUE</code> if the Event Receiver is <i>NoLocal</i> and all or
	 * some of its properties have been set to the value <code>TRUE</code>.
	 *
	 * Note:
	 * ------------
	 * Each Event Receiver defines three boolean properties:
	 * 			a)<code>"noLocalBroadcast"</code>
	 * 			b)<code>"noLocalCluster"</code>
	 * 			c)<code>"noLocalNode"</code>
	 *
	 * First property applies <i>NoLocal</i> filtering operation to the Broadcast Events.
	 *
	 * Last two properties apply <i>NoLocal</i> filtering operation to the Distribution Request Events.
	 *
	 * For example, if broadcast Event property is set to <code>TRUE</code> the Event Dispatcher
	 * eliminates possibility for a Event to be delivered to
	 * a Receiver bound to the same Event Fabric Registered Component.
	 *
	 * Note, that NoLocal property for the Broadcast Events is set irrespectively to the channel
	 * over which the special Broadcast Event was dispatched, from inter EventFabric Exchange
	 * or for intra Event Bus Component.
	 * <p>
	 *
	 * @return <code>TRUE</code> if the Event Receiver is <i>NoLocal</i> and all or
	 * some of its properties have been set to the value <code>TRUE</code>.
	 * Otherwise <code>FALSE</code> value is returned.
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
	 * Closes the Event Receiver
	 */
	public void close();
	
	/**
	 * Clears the receiver accumulated events
	 */	
	public void clear();
	
	/**
	 * Returns current Queue Depth for the Event Receiver,
	 * the number of events in the Queue.
	 * 
	 * @return	current Queue Depth for the Event Receiver,
	 * the number of events in the Queue.
	 */
	public int getCurrentDepth();
	
	/**
	 * Receives next event from the receiver buffer
	 * 
	 * @return a nearest {@link ImmutableEventDatagram}
	 * delivered to the receiver event Queue
	 * 
	 * @throws StreamInterruptException in case of any failure
	 */	
	public ImmutableEventDatagram receive()
				throws StreamInterruptException;
	
	/**
	 * Receives next event from the receiver buffer
	 * 
	 * @param timeout in milliseconds to wait for an event
	 * 
	 * @return next {@link ImmutableEventDatagram}
	 * delivered to the Event Receiver buffer if any arrives
	 * within a timeout window, otherwise <code>null</code> is returned
	 * 
	 * @throws StreamInterruptException in case of any failure
	 */	
	public ImmutableEventDatagram receive(
		long timeout)
				throws StreamInterruptException;
	
	/**
	 * Receives next event in {@link ImmutableEventDatagram} form
	 * from a receiver buffer without blocking
	 * 
	 * @return next available {@link ImmutableEventDatagram}
	 * delivered to the receiver event Queue if any, 
	 * or <code>null</code> if event is absent
	 */	
	public ImmutableEventDatagram receiveNoWait();
	
	/**
	 * Receives a next event matching Event selector from the receiver buffer
	 * 
	 * @param eventSelector have to be a valid predicate condition 
	 * 		  conforming to the grammar of the Selector defined for the Event Bus.
	 * 
	 * @return next event matching Event selector
	 * 
	 * @throws EventSelectorFormatException if selector has wrong form
	 * @throws StreamInterruptException in case of any failure
	 */	
	public ImmutableEventDatagram receive(
		String eventSelector) throws EventSelectorFormatException, StreamInterruptException;
	
	/**
	 * Receives a next matching the event selector event within 
	 * timeout in milliseconds to wait for an event
	 * 
	 * @param eventSelector have to be a valid predicate condition 
	 * 		  conforming to the grammar of the Selector defined for the Event Bus.
	 * @param timeout in milliseconds to wait for an event
	 *
	 * @return next {@link ImmutableEventDatagram}
	 * delivered to the Event Receiver buffer if any arrives
	 * within a timeout window, otherwise <code>null</code> is returned
	 * 
	 * @throws EventSelectorFormatException if selector has wrong form
	 * @throws StreamInterruptException in case of any failure
	 */	
	public ImmutableEventDatagram receive(
		String eventSelector,
		long timeout)	
				throws EventSelectorFormatException, StreamInterruptException;
	
	/**
	 * Receives a next event matching Event Selector from the receiver buffer without blocking
	 * 
	 * @param eventSelector have to be a valid predicate condition 
	 * 		  conforming to the grammar of the Selector defined for the Event Bus.
	 * 
	 * @return next event matching Event Selector in {@link ImmutableEventDatagram}
	 * 			from the receiver data buffer or <code>null</code> if event is absent
	 * 
	 * @throws EventSelectorFormatException if selector has wrong form
	 */	
	public ImmutableEventDatagram receiveNoWait(
		String eventSelector)	throws EventSelectorFormatException;
}
