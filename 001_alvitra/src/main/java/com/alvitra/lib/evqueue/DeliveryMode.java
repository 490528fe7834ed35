package com.alvitra.lib.evqueue;

/**
 * How queued objects are handed to the EventQueueListener by the delivery worker.
 */
public enum DeliveryMode
{
	// consumers: event queue creator thread: only enqueues on this queue
	// delivery worker thread will call EventQueueListener#onObject()
	ASYNC,

	/**
	 * The delivery worker takes every queued object in one batch and passes them to the listener
	 * one at a time.
	 */
	ASYNC_PACED
}
