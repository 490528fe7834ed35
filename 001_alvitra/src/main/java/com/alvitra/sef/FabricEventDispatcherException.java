/*
 * Exception for general event dispatcher failures, carrying an error code, a message, an optional
 * cause and an optional severity, each handed unchanged to the IAbstractExceptionEvent constructor
 * with the matching arguments.
 */
package com.alvitra.sef;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * This exception is called when an EventDispatcher implementation has a general error.
 * 
 *
 */
public class FabricEventDispatcherException extends IAbstractExceptionEvent{

	/**
	 * Identifier that init() stores in the inherited eventId field.
	 */
	public static final String EVENT_ID = "exception.sef.EventDispatcher";

	public FabricEventDispatcherException(int errorCode, String message) {
		super(errorCode, message);
	}

	public FabricEventDispatcherException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public FabricEventDispatcherException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public FabricEventDispatcherException(int errorCode, String message, Severity severity) {
		super(errorCode, message, severity);
	}

	public FabricEventDispatcherException(int errorCode, Throwable cause,Severity severity) {
		super(errorCode, cause, severity);
	}

	public FabricEventDispatcherException(int errorCode, String message, Throwable cause,Severity severity) {
		super(errorCode, message, cause,severity);
	}

	/**
	 * The no-argument and message-only constructors are protected, so only subclasses and code in
	 * this package can build one without an error code.
	 */
	protected FabricEventDispatcherException() {
		super();
	}

	protected FabricEventDispatcherException(String message) {
		super(message);
	}
	
	/**
	 * Writes this class's event identifier and the "SEF" error prefix into the inherited fields;
	 * it leaves errorCode untouched, unlike FabricRequestException.
	 */
	@Override
	protected void init() {
		this.eventId 	= EVENT_ID;
		this.errPrefix	= "SEF";
	}

	protected String getPrefix() {
		return "Fabric Event Dispatcher Exception";
	}
	
}
