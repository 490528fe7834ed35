package com.alvitra.sef;

import com.alvitra.lib.evqueue.DeliveryMode;
import com.alvitra.sef.enums.FlowControlMode;

/**
 * Interface <b>EventAsyncConsumer</b> defines the contract for the Fabric asynchronous Event consumer component.
 *
 * 
 *
 */
public interface EventAsyncConsumer extends EventConsumer
{
	/**
	 * Default timeout for close, in milliseconds: 30 * 1000 gives 30000, that is 30 seconds. The
	 * expression is evaluated in int arithmetic before widening to long, which is fine at this
	 * size but would overflow if the multiplier grew past about 2.1 billion. It is the natural
	 * wait to pass to close(long) when a caller has no better bound; after the wait expires the
	 * consumer is closed forcefully rather than waiting for in-flight delivery to finish. Changing
	 * it alters how long shutdown can block for every caller relying on the default, so raise it
	 * only where stopping slowly is acceptable and lower it only where losing queued events on
	 * forced close is acceptable.
	 */
	public static final long DEFAULT_CLOSE_TIMEOUT = 30 * 1000;
	
	/**
	 * Returns maximum number of events to accumulate in the event queue
	 * when consumer operates in NON-suspended mode
	 * 
	 * @return	maximum number of events in the event queue capable of event accumulation
	 */	
	public int getMaxDepth();

	/**
	 * Sets maximal number of the events to accumulate in the event queue
	 * when consumer operates in NON-suspended mode.
	 *
	 * @param maxDepth an integer defining maximum queue depth,
	 * 		  negative number means that queue depth is unlimited
	 * 
	 * @throws IllegalConsumerStateException 
	 * 			if an attempt to change queue depth is made when the consumer is in SUSPENDED state
	 */
	public void setMaxDepth(
		int maxDepth) throws IllegalConsumerStateException;
	
	/**
	 * Returns event flow control on the transport channel level mode of operation of the consumer
	 * 
	 * @return	event flow control on the channel level mode of operation
	 */
	public FlowControlMode getFlowControlMode();
	
	/**
	 * Sets flow control on the transport channel level  mode of operation of the consumer
	 * 
	 * @param flowControlMode a {@link FlowControlMode}
	 * 		  defining flow control mode of operation of the consumer 
	 * 
	 * @throws IllegalConsumerStateException 
	 * 			if the consumer is in NON-SUSPENDED state
	 */
	public void setFlowControlMode(
		FlowControlMode flowControlMode) 
			 throws IllegalConsumerStateException;
	
	/**
	 * Returns {@link DeliveryMode} of the Event Consumer
	 * 
	 * @return	{@link DeliveryMode} of the Event Consumer
	 */
	public DeliveryMode getDeliveryMode();
	
	/**
	 * Sets Event delivery mode of the Event Consumer
	 * 
	 * @param deliveryMode an instance of {@link DeliveryMode}
	 * 		  to assign to the Event Consumer
	 * 
	 * @throws IllegalConsumerStateException 
	 * 			if the consumer is in NON-SUSPENDED state
	 */	
	public void setDeliveryMode(
		DeliveryMode deliveryMode) 
			 throws IllegalConsumerStateException;
	
	/**
	 * Returns Event delivery spin-wait interval defined in milliseconds as long number of type long.
	 * This interval defines for how long the Event Queue thread will be sleeping
	 * when Event Queue depth reaches maximum and then fall down to zero.
	 * 
	 * @return	Event delivery spin-wait interval in milliseconds
	 */		
	public long getDeliverySpinWait();
	
	/**
	 * Sets Event delivery spin-wait interval in milliseconds
	 * 
	 * @param milliseconds Event delivery spin-wait interval in milliseconds
	 * 
	 * @throws IllegalConsumerStateException 
	 * 			if the consumer is in NON-SUSPENDED state
	 */	
	public void setDeliverySpinWait(
		long milliseconds) 
			 throws IllegalConsumerStateException;
	
	/**
	 * Causes the consumer to start consuming events
	 */
	public void start();
	
	/**
	 * Causes the consumer to stop consuming events at the end of the consumer life span
	 * Animato uses the following rules 
	 * to determine when a consumer is finalizable:
	 *<li>
	 * All references, in Java programming language, to the instance of the given Consumer 
	 * belonging to the current package dataspace have been released.
	 *</li>
	 *<li>
	 * The finalizer has not yet been automatically invoked.
	 * </li>
	 *<p> 
	 * When a consumer object is determined to be ready for finalization 
	 * it will: 
	 *<li> 
	 * Stop processing Events in the consumer Event Queue.
	 * </li> 
	 *<li>
	 * If Consumer is in 'on' mode then finalizer sets Event memory recovery flag, 
	 * making all Events in the Event Queue <i>released</i> for the recovery.
	 * </li> 
	 * <p> 
	 * Note: Consumer has to be explicitly stopped, to cause finalizer not to recover Event memory.
	 * 
	 */
	public void stop();
	
	/**
	 * Returns <code>true</code> if consumer has been started or
	 * <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if consumer has been started or
	 * <code>false</code> otherwise.
	 */
	public boolean isStarted();
	
	/**
	 * Suspends consuming events from the consumer queue.
	 * 
	 * Note
	 * --------------------------------------------------------------------
	 * Consumer has to be in START mode, which makes suspend operation necessary
	 * to be performed only after a start event.
	 * 
	 * Advisory Event is designed to notify an event consumer of consumer suspension, 
	 * to let the consumer do alter adjustments to the process of event consumption
	 * due to the suspension.
	 * 
	 * Dispatching computation thread in Animato is only a messenger of 
	 * advisory events engaged on request by the consumers in the consumer, 
	 * it does not dispatch advisory events destined for other consumers.
	 *
	 */
	public void suspend();
	
	/**
	 * Cancels the suspension of the consumer and 
	 * allows continuation of consuming of the events from the Event Queue.
	 */
	public void resume();
	
	/**
	 * Returns <code>true</code> if asynchronous consumer is in a suspended state
	 * and cannot receive events from the Event Bus
	 * 
	 * @return <code>true</code> if asynchronous consumer is in a suspended state
	 * and cannot receive events from the Event Bus or <code>false</code> otherwise
	 */
	public boolean isSuspended();
	
	/**
	 * Clears events in the Event Queue
	 */	
	public void clear();
	
	/**
	 * Returns current Event Queue depth defined as the number of events 
	 * waiting to be consumed in the Event Queue
	 * 
	 * @return	current Event Queue depth defined as the number of events 
	 * waiting to be consumed in the Event Queue
	 */
	public int getCurrentDepth();

	/**
	 * Closes Event Consumer and removes it from the consumer space.
	 */
	@Override
	public void close();
	
	/**
	 * Closes the Event Consumer and removes it from the consumer space
	 * if it will stop within timeout, otherwise is interrupts its operation
	 * adopting forceful close 
	 */
	public void close(
		long timeout);
	
	/**
	 * Force closing of the Event Consumer
	 */
	public void forceClose();
}
