/*
 * Consumer that, unlike the base class whose processEvent calls the listener on the dispatching
 * thread, puts each matched event into its own EventQueue named after the consumer. When built
 * with a listener, this object is handed to the queue as its EventQueueListener, and onObject
 * forwards each delivered event to that listener. Without one, callers pull events through the
 * receive methods, optionally narrowed by a selector string parsed on each call. Queue settings
 * and lifecycle calls pass straight to the queue, which is created only after the superclass
 * constructor has stored name, filter, selector and listener.
 */
package com.alvitra.lib.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.evqueue.DeliveryMode;
import com.alvitra.lib.evqueue.EventQueue;
import com.alvitra.lib.evqueue.EventQueueException;
import com.alvitra.lib.evqueue.EventQueueInterruptException;
import com.alvitra.lib.evqueue.EventQueueListener;
import com.alvitra.lib.evqueue.FlowControlMode;
import com.alvitra.lib.evqueue.IllegalQueueStateException;
import com.alvitra.lib.evqueue.NotificationListener;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.sdo.ImmutableEventDatagram;

/**
 * Implementation of <tt>EventAsyncConsumer</tt> interface.
 *
 */
public class EventAsyncConsumerImpl extends EventConsumerImpl implements EventAsyncConsumer, EventQueueListener<ImmutableEventDatagram> {
	
//================================================================================
//	Fields
//================================================================================
	
	/** 
	 * Local event queue.
	 */
	protected EventQueue<ImmutableEventDatagram> eventQueue;
	
//================================================================================
//	Constructors
//================================================================================
	
	protected EventAsyncConsumerImpl(String consumerName, String eventFilter, String eventSelector, EventListener listener) throws FilterFormatException, SelectorFormatException {
		// The filter string is parsed into a CompositeFilter first, so a FilterFormatException
		// surfaces before the superclass or the queue is touched.
		this(consumerName, new CompositeFilter(eventFilter), eventSelector, listener);
	}
	
//================================================================================
//	EventAsyncConsumer implementation
//================================================================================
	
	@Override
	public NotificationListener getNotificationListener() {
		return eventQueue.getNotificationListener();
	}

	@Override
	public void setNotificationListener(NotificationListener notificationListener) {
		eventQueue.setNotificationListener(notificationListener);
	}

	@Override
	public int getMaxDepth() {
		return eventQueue.getMaxDepth();
	}

	@Override
	public void setMaxDepth(int maxDepth) {
		eventQueue.setMaxDepth(maxDepth);
	}

	@Override
	public FlowControlMode getFlowControlMode() {
		return eventQueue.getFlowControlMode();
	}

	@Override
	public void setFlowControlMode(FlowControlMode flowControlMode) {
		eventQueue.setFlowControlMode(flowControlMode);
	}

	@Override
	public DeliveryMode getDeliveryMode() {
		return eventQueue.getDeliveryMode();
	}

	@Override
	public void setDeliveryMode(DeliveryMode deliveryMode) throws IllegalQueueStateException {
		// The queue may reject a change of delivery mode with IllegalQueueStateException, which
		// reaches the caller unchanged.
		eventQueue.setDeliveryMode(deliveryMode);
	}

	@Override
	public long getDeliverySpinWait() {
		return eventQueue.getDeliverySpinWait();
	}

	@Override
	public void setDeliverySpinWait(long deliverySpinWait) {
		eventQueue.setDeliverySpinWait(deliverySpinWait);
	}

	@Override
	public void onObject(ImmutableEventDatagram object) {
		try {
			// This runs on whatever thread the queue uses for delivery; catching Throwable keeps a
			// failing listener from escaping into that path, and the failure is only logged with
			// the event id, not retried here.
			listener.onEvent(object);
		} catch (Throwable e) {
			Trace.logException(this, e, true);
			Trace.logError(this, "Asynchronous processing of event [" + object.getEventId() + "] failed.");
		}
	}

	@Override
	public void start() {
		eventQueue.start();
	}

	@Override
	public void stop() {
		eventQueue.stop();
	}
	
	@Override
	public void stopDelayed(long delay) {
		eventQueue.stopDelayed(delay);
	}

	@Override
	public boolean isStarted() {
		return eventQueue.isStarted();
	}

	@Override
	public void suspend() {
		eventQueue.suspend();
	}

	@Override
	public void resume() {
		eventQueue.resume();
	}

	@Override
	public boolean isSuspended() {
		return eventQueue.isSuspended();
	}

	@Override
	public void clear() {
		eventQueue.clear();
	}

	@Override
	public int getCurrentDepth() {
		// Depth is the queue's current element count, not the configured limit returned by
		// getMaxDepth.
		return eventQueue.size();
	}

	@Override
	public ImmutableEventDatagram receive() throws EventQueueInterruptException {
		return eventQueue.dequeue();
	}

	@Override
	public ImmutableEventDatagram receive(long timeout) throws EventQueueInterruptException {
		return eventQueue.dequeue(timeout);
	}

	@Override
	public ImmutableEventDatagram receiveNoWait() {
		return eventQueue.dequeueNoWait();
	}

	@Override
	public ImmutableEventDatagram receive(String eventSelector) throws SelectorFormatException, EventQueueInterruptException {
		// The selector is parsed on every call, so a malformed selector throws
		// SelectorFormatException before the queue is consulted; subclasses holding a parsed
		// expression can call doReceive directly.
		return doReceive(SelectorParser.parse(eventSelector));
	}
	
	protected ImmutableEventDatagram doReceive(SelectorExpression selectorExpression) throws EventQueueInterruptException {
		// The expression's matches method is passed to the queue as the predicate for this
		// dequeue.
		return eventQueue.dequeue(selectorExpression::matches);
	}

	@Override
	public ImmutableEventDatagram receive(String eventSelector, long timeout) throws SelectorFormatException, EventQueueInterruptException {
		return doReceive(SelectorParser.parse(eventSelector), timeout);
	}
	
	protected ImmutableEventDatagram doReceive(SelectorExpression selectorExpression, long timeout) throws EventQueueInterruptException {
		return eventQueue.dequeue(selectorExpression::matches, timeout);
	}

	@Override
	public ImmutableEventDatagram receiveNoWait(String eventSelector) throws SelectorFormatException {
		return doReceiveNoWait(SelectorParser.parse(eventSelector));
	}
	
	protected ImmutableEventDatagram doReceiveNoWait(SelectorExpression selectorExpression) {
		return eventQueue.dequeueNoWait(selectorExpression::matches);
	}
	
//================================================================================
//	Protected methods
//================================================================================
	
	@Override
	protected void processEvent(ImmutableEventDatagram event) throws EventDispatcherException {
		try {
			// The event is only queued here, so the dispatcher returns without waiting for the
			// listener, and consumerState is not updated on this path as it is in the base class.
			eventQueue.enqueue(event);
		} catch (EventQueueException e) {
			// Queue failures are wrapped with the event id so the dispatcher sees a single
			// exception type.
			throw new EventDispatcherException("Processing of event [" + event.getEventId() + "] failed.", e);
		}
	}
	
	protected EventAsyncConsumerImpl(String consumerName, String eventFilter, EventListener listener) throws FilterFormatException {
		this(consumerName, new CompositeFilter(eventFilter), listener);
	}
	
	protected EventAsyncConsumerImpl(String consumerName, CompositeFilter eventFilter, EventListener listener) {
		super(consumerName, eventFilter, listener);
		// The queue mode is fixed here from the listener given at construction: with a listener
		// the queue is bound to this object as its listener, without one it is created plain for
		// receive calls.
		if (listener != null) {
			eventQueue = new EventQueue<>(consumerName, this);
		} else {
			eventQueue = new EventQueue<>(consumerName);
		}
	}
	
	protected EventAsyncConsumerImpl(String consumerName, CompositeFilter eventFilter, String eventSelector, EventListener listener) throws SelectorFormatException {
		super(consumerName, eventFilter, eventSelector, listener);
		// Same choice as the three-argument constructor; super has already parsed the selector, so
		// a SelectorFormatException leaves no queue created.
		if (listener != null) {
			eventQueue = new EventQueue<>(consumerName, this);
		} else {
			eventQueue = new EventQueue<>(consumerName);
		}
	}

	@Override
	protected String getPrefix() {
		// Prefix that tells this consumer kind apart from the base class's "Direct".
		return ( "Async" );
	}
}
