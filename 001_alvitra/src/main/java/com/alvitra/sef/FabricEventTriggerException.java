/*
 * Exception for general event trigger failures, constructed from an error code with an optional
 * message, cause and severity, all forwarded unchanged to IAbstractExceptionEvent.
 */
package com.alvitra.sef;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * This exception is called when an EventTrigger implementation has a general error.
 * 
 *
 */
public class FabricEventTriggerException extends IAbstractExceptionEvent{
	
	/**
	 * Written into the inherited eventId field by init().
	 */
	public static final String EVENT_ID = "exception.sef.EventTrigger";
	
	public FabricEventTriggerException(int errorCode, String message) {
		super(errorCode, message);
	}

	public FabricEventTriggerException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public FabricEventTriggerException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public FabricEventTriggerException(int errorCode, String message, Severity severity) {
		super(errorCode, message, severity);
	}

	public FabricEventTriggerException(int errorCode, Throwable cause,Severity severity) {
		super(errorCode, cause, severity);
	}

	public FabricEventTriggerException(int errorCode, String message, Throwable cause,Severity severity) {
		super(errorCode, message, cause,severity);
	}

	/**
	 * The no-argument and message-only constructors are protected and reachable only from
	 * subclasses or this package.
	 */
	protected FabricEventTriggerException() {
		super();
	}

	protected FabricEventTriggerException(String message) {
		super(message);
	}
	
	/**
	 * Stores the trigger identifier and the "SEF" prefix in inherited fields, leaving the error
	 * code as the constructor supplied it.
	 */
	@Override
	protected void init() {
		this.eventId 	= EVENT_ID;
		this.errPrefix	= "SEF";
	}

	/**
	 * Returns the label naming this exception type.
	 */
	protected String getPrefix() {
		return "Fabric Event Trigger Exception";
	}
	
}
