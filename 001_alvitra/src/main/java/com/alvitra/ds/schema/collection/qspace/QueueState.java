package com.alvitra.ds.schema.collection.qspace;

/**
 * State of the queue. Queue can be in one of these states: STOPPED, RUNNING, SUSPENDED.
 *
 */
public enum QueueState {
	/**
	 * A queue is always in exactly one of these states.
	 */
	STOPPED,
	RUNNING,
	SUSPENDED;
}
