package com.alvitra.sef.service.advisories;

import com.alvitra.sdo.advisory.AdvisoryEvent;

/**
 * <p>Advisory reporting a service call handler and its execution time.
 *
 */

public final class ServiceCallAdvisory extends AdvisoryEvent {
	/**
	 * Advisory event ID
	 */
	public static final String EVENT_ID = "advisory.service.Call";
	
	/**
	 * Handler name
	 */
	protected String	handlerName;
	/**
	 * Handler execution time
	 */
	protected long 		handlerExecutionTime = 0;
	
	/**
	 * Constructor
	 */
	public ServiceCallAdvisory() {
		super();
		// The event ID is set after super(), so it is the final value, whatever the superclass
		// assigned.
		eventId = EVENT_ID;
	}
	
	/**
	 * Constructor
	 * @param handlerName
	 * @param executionTime
	 */
	public ServiceCallAdvisory(String handlerName, long executionTime) {
		// Delegating to the no-argument constructor makes this path set the event ID too.
		this();
		this.handlerName = handlerName;
		this.handlerExecutionTime = executionTime;
	}

	/**
	 * @return the handlerName
	 */
	public String getHandlerName() {
		return handlerName;
	}

	/**
	 * @return the handlerExecutionTime
	 */
	public long getHandlerExecutionTime() {
		return handlerExecutionTime;
	}
	
}
