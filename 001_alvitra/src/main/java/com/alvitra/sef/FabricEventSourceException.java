/*
 * Exception for general event source failures, built from an error code plus any mix of message,
 * cause and severity, all forwarded to IAbstractExceptionEvent without changes.
 */
package com.alvitra.sef;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * This exception is called when an EventSource implementation has a general error.
 * 
 *
 */
public class FabricEventSourceException extends IAbstractExceptionEvent{
	
	/**
	 * Event identifier assigned to the inherited eventId field by init().
	 */
	public static final String EVENT_ID = "exception.sef.EventSource";

	public FabricEventSourceException(int errorCode, String message) {
		super(errorCode, message);
	}

	public FabricEventSourceException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public FabricEventSourceException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public FabricEventSourceException(int errorCode, String message, Severity severity) {
		super(errorCode, message, severity);
	}

	public FabricEventSourceException(int errorCode, Throwable cause,Severity severity) {
		super(errorCode, cause, severity);
	}

	public FabricEventSourceException(int errorCode, String message, Throwable cause,Severity severity) {
		super(errorCode, message, cause,severity);
	}

	/**
	 * Protected, so outside this package only subclasses can create an instance that has no error
	 * code.
	 */
	protected FabricEventSourceException() {
		super();
	}

	protected FabricEventSourceException(String message) {
		super(message);
	}
	
	/**
	 * Assigns the source identifier and the "SEF" prefix to inherited fields; no fixed error code
	 * is set here.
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
		return "Fabric Event Source Exception";
	}
	
}
