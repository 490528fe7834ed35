package com.alvitra.lib.evqueue;

/**
 * What enqueue does once the queue holds maxDepth objects.
 */
public enum FlowControlMode
{
	// if queue reaches max depth,
	// do not enqueue any new objects
	DROP,

	// if queue reaches max depth,
	// throw exception
	EXCEPTION,

	// no depth limit is applied
	EVENT_CACHE,

	// if queue reaches max depth, notification to listener
	NOTIFICATION
}
