/*
 * Exception for general event sink failures; each constructor passes its error code, message,
 * cause and severity straight to IAbstractExceptionEvent, and only init() and getPrefix() give the
 * class its own identity.
 */
package com.alvitra.sef;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * This exception is called when an EventSink implementation has a general error.
 * 
 *
 */
public class FabricEventSinkException extends IAbstractExceptionEvent{

	/**
	 * Value that init() copies into the inherited eventId field.
	 */
	public static final String EVENT_ID = "exception.sef.EventSink";
	

	public FabricEventSinkException(int errorCode, String message) {
		super(errorCode, message);
	}

	public FabricEventSinkException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public FabricEventSinkException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public FabricEventSinkException(int errorCode, String message, Severity severity) {
		super(errorCode, message, severity);
	}

	public FabricEventSinkException(int errorCode, Throwable cause,Severity severity) {
		super(errorCode, cause, severity);
	}

	public FabricEventSinkException(int errorCode, String message, Throwable cause,Severity severity) {
		super(errorCode, message, cause,severity);
	}

	/**
	 * Protected constructors without an error code, usable only by subclasses and classes in this
	 * package.
	 */
	protected FabricEventSinkException() {
		super();
	}

	protected FabricEventSinkException(String message) {
		super(message);
	}
	
	/**
	 * Sets the sink identifier and the "EVT" prefix, which differs from the "SEF" prefix used by
	 * the source, dispatcher, trigger and request exceptions.
	 */
	@Override
	protected void init() {
		this.eventId 	= EVENT_ID;
		this.errPrefix	= "EVT";
	}

	protected String getPrefix() {
		return "Fabric Event Sink Exception";
	}
	
	
	
}
