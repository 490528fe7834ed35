package com.alvitra.sef.enums;

/**
 * Enumeration to identify methods for event dispatching.
 */
public enum DispatchMode {

	/**
	 * A dispatching method in which the event is scheduled for delivery by a
	 * dedicated thread.
	 */
	ASYNC,

	/**
	 * A dispatching method in which the current thread is blocked to deliver an
	 * event.
	 */
	DIRECT

}
