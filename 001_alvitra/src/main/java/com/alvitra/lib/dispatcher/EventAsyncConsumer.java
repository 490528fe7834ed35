package com.alvitra.lib.dispatcher;

import com.alvitra.lib.evqueue.DeliveryMode;
import com.alvitra.lib.evqueue.EventQueueInterruptException;
import com.alvitra.lib.evqueue.FlowControlMode;
import com.alvitra.lib.evqueue.IllegalQueueStateException;
import com.alvitra.lib.evqueue.NotificationListener;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.sdo.ImmutableEventDatagram;

/**
 * Interface to consume asynchronous events from a queue.
 *
 * A consumer monitors a queue for occurrence of suitable events.
 * <P>
 * If an event satisfies the consumer's selection criterion, it is synchronized
 * and delivered to the consumer by invoking the consumer's
 * notification listener, if registered, otherwise the event is
 * enqueued in the consumer's delivery queue waiting for asynchronous
 * consumption.
 */
public interface EventAsyncConsumer extends EventConsumer {
    
    /**
     * Retrieves the notification listener for this consumer.
     * 
     * @return the notification listener or null if event delivery is
     * asynchronous.
     */
    NotificationListener getNotificationListener();

    /**
     * Sets the notification listener for this consumer.
     * 
     * @param listener the notification listener to set or null for
     * asynchronous event delivery.
     */
    void setNotificationListener(NotificationListener listener);

    /**
     * Retrieves the maximum depth (capacity) of the consumer queue.
     * 
     * @return the maximum depth of the consumer queue.
     */
    int getMaxDepth();

    /**
     * Sets the maximum depth (capacity) of the consumer queue.
     * <P>
     * The depth of the consumer queue cannot be bound.
     * 
     * @param maxDepth - the maximum depth to set.
     */
    void setMaxDepth(int maxDepth);

    /**
     * Retrieves the flow control mode of the consumer queue.
     * 
     * @return the flow control mode.
     */
    FlowControlMode getFlowControlMode();

    /**
     * Sets the flow control mode of the consumer queue.
     * 
     * @param flowControlMode - the flow control mode to set.
     */
    void setFlowControlMode(FlowControlMode flowControlMode);

    /**
     * Retrieves the delivery mode of the consumer.
     * 
     * @return the delivery mode.
     */
    DeliveryMode getDeliveryMode();

    /**
     * Sets the delivery mode of the consumer.
     * <P>
     * If the consumer role is also defined as the producer role, and the
     * delivery mode is DIRECT_EXECUTION, which requires an event processing
     * thread, then a {@link IllegalQueueStateException} is thrown
     * if the flow control mode is not LOSS_ON_MAX_DEPTH_REACHED. This is
     * because unbounded queuing could lead to a deadlock in condition of
     * dual role queue.
     * <P>
     * If on the contrary, the DeliveryMode is set to DIRECT_EXECUTION, and
     * the flow control mode is LOSS_ON_MAX_DEPTH_REACHED, then the
     * consumer immediately starts an event processing thread.
     * <P>
     * If on the contrary, the DeliveryMode is set to DIRECT_EXECUTION, and
     * the flow control mode is not LOSS_ON_MAX_DEPTH_REACHED, then the
     * thread is not immediately started but the consumer waits a start()
     * method invocation. This allows a consumer to control synchronously
     * the processing threads and in particular the entity that produces.
     * The consumer is forced also to wait for a start() method invocation
     * by setting the spinwait interval to 0.
     * 
     * @param deliveryMode - the delivery mode to set.
     * 
     * @throws IllegalQueueStateException if the consumer role is also
     * defined as the producer role, and the delivery mode is
     * DIRECT_EXECUTION, which requires an event processing thread. and the
     * flow control mode is not LOSS_ON_MAX_DEPTH_REACHED.
     */
    void setDeliveryMode(DeliveryMode deliveryMode)
            throws IllegalQueueStateException;

    /**
     * Retrieves the delivery spinwait interval in milliseconds.
     * <P>
     * This is the interval on once the event retrieval is reattempted
     * after a null one has been received.
     * 
     * @return the spinwait interval.
     */
    long getDeliverySpinWait();

    /**
     * Sets the delivery spinwait interval in milliseconds.
     * <P>
     * This is the interval on once the event retrieval is reattempted
     * after a null one has been received.
     * <P>
     * If the delivery mode is DIRECT_EXECUTION and the flow control mode
     * was not LOSS_ON_MAX_DEPTH_REACHED, then by passing an spinwait
     * interval of 0 the thread is forced to wait for a
     * start() invocation before the first receive is attempted.
     * 
     * @param spinwait - the interval to set. A 0 value indicates using a
     * blocking getNotification behavior.
     */
    void setDeliverySpinWait(long spinwait);

    /**
     * Starts asynchronous event retrieval.
     * <P>
     * Enables asynchronous event retrieval which has been previously
     * disabled.
     */
    void start();

    /**
     * Stops asynchronous event retrieval.
     * <P>
     * Disables asynchronous event retrieval for this consumer.
     * <P>
     * Events for this consumer are no longer retrieved with the
     * possible exception of events that have been prefetched before this
     * consumer was disabled.
     */
    void stop();

    /**
     * Stops asynchronous event retrieval.
     * <P>
     * Disables asynchronous retrieval for this consumer.
     * <P>
     * Events for this consumer are no longer retrieved with the
     * possible exception of events that have been prefetched before this
     * consumer was disabled and events contained in the received queue that
     * have not been accessed.
     * <P>
     * Please notice that due to the fact that in case of multithreaded
     * consumption, being not possible to know the events contained in the
     * working threads, the method doesn't warrant that other events are not
     * retrieved in a while.
     * <P>
     * For example, if the consumer is used by red-green processing threads
     * and have N events in the <I>red</I> queue (red depth), then in case
     * of single stopped() invocation, in the worst case the consumer can
     * retrieve additional N events before actually stopping.
     * 
     * @param millis - the max delay millis.
     */
    void stopDelayed(long millis);


    /**
     * Checks if asynchronous retrieval of events is occurring or not.
     * 
     * @return true if asynchronous event retrieval is active.
     */
    boolean isStarted();


    /**
     * Suspends asynchronous event retrieval.
     * <P>
     * Events for this consumer are no longer retrieved with the possible
     * exception of events that have been prefetched before this consumer
     * was suspended.
     * <P>
     * Events for this consumer continue to be enqueued as
     * long as the queue depth for the consumer is not reached.
     * <P>
     * Compared with leveraging stop/start methods, a suspension/resume
     * strategy ensures that either events are sent to the consumer as soon
     * as its suspension ends, or are lost in case of queue depth exceeding.
     * Instead, when stopping, the delay due to getting in live subsequent
     * events can run into the following start() invocation. 
     */
    void suspend();

    /**
     * Resumes asynchronous event retrieval.
     * <P>
     * Enables asynchronous event retrieval which has been previously
     * suspended.
     */
    void resume();

    /**
     * Checks if asynchronous retrieval of events has been suspended or not.
     * 
     * @return true if asynchronous event retrieval is suspended.
     */
    boolean isSuspended();
    
    
    /**
     * Removes all events from the consumer delivery queue and releases them.
     */
    void clear();
    
    
    /**
     * Retrieves the current event count in the consumer queue.
     * 
     * @return the current count of enqueued events awaiting delivery.
     */
    int getCurrentDepth();

    /**
     * Receives the next event and blocks the caller until a new event is
     * ready to be retrieved and the receive is successfully completed.
     * 
     * @return the next event or null if the event queue is empty and
     * closed.
     * @throws EventQueueInterruptException if the wait for a notification
     * has been interrupted for an external reason.
     */
    ImmutableEventDatagram receive() throws EventQueueInterruptException;

    /**
     * Receives the next event and blocks caller for the specified time
     * until a new event is ready to be retrieved and the receive is
     * successfully completed, or the specified wait time elapses.
     * 
     * @param timeout - maximum wait time in milliseconds.
     *  
     * @return the next received event or null if the event queue is empty
     * or if the specified timeout has expired.
     * @throws EventQueueInterruptException if the wait for a notification
     * has been interrupted for an external reason.
     */
    ImmutableEventDatagram receive(long timeout)
            throws EventQueueInterruptException;

    /**
     * Receives a new event if immediately available, otherwise returns null.
     * 
     * @return the next event or null if not immediately available.
     */
    ImmutableEventDatagram receiveNoWait();


    /**
     * Receives a new conditioned event and blocks the caller until a new
     * qualifying event is ready to be retrieved and the receive is
     * successfully completed.
     * <P>
     * An event qualifies if it matches the given selection criterion,
     * represented in a string by the parameter.
     * 
     * @param selector - criterion string.
     * 
     * @return the first appropriate qualified event or null if the event
     * queue is empty and closed.
     * 
     * @throws SelectorFormatException if its format is incompatible with
     * event content.
     * @throws EventQueueInterruptException if the wait for a notification
     * has been interrupted for an external reason.
     */
    ImmutableEventDatagram receive(String selector)
            throws SelectorFormatException, EventQueueInterruptException;

    /**
     * Receives a new conditioned event and blocks the caller for the specified
     * time until a new qualifying event is ready to be retrieved and the
     * receive is successfully completed, or the specified wait time elapses.
     * <P>
     * An event qualifies if it matches the given selection criterion,
     * represented in a string by the parameter.
     * 
     * @param selector - criterion string.
     * @param timeout - maximum wait time in milliseconds.
     *  
     * @return the first qualified event or null if the event queue is empty
     * or if the specified timeout has expired.
     * 
     * @throws SelectorFormatException if its format is incompatible with
     * event content.
     * @throws EventQueueInterruptException if the wait for a notification
     * has been interrupted for an external reason.
     */
    ImmutableEventDatagram receive(String selector, long timeout)
            throws SelectorFormatException, EventQueueInterruptException;
 
    /**
     * Receives a new conditioned event if immediately available, otherwise
     * returns null.
     * <P>
     * A qualifying event is taken from the queue if it matches the given
     * selection criterion, represented in a string by the parameter.
     * <P>
     * An event qualifies if it matches the given selection criterion.
     * 
     * @param selector - criterion string.
     * 
     * @return the first qualified event or null if no event is matching the
     * selector
     *  
     * @throws SelectorFormatException if its format is incompatible with
     * event content.
     */
    ImmutableEventDatagram receiveNoWait(String selector)
            throws SelectorFormatException;

}
