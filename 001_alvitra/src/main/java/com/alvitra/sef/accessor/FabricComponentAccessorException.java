/*
 * Exception event for failed Fabric Component Accessor operations, such as the language, interrupt
 * and complete requests or switching. Each public constructor takes a numeric error code and
 * passes it, together with a message, a cause and/or a Severity, straight to
 * IAbstractExceptionEvent. The protected constructors take no error code. init() tags every
 * instance with EVENT_ID and the "SEF" error prefix.
 */
package com.alvitra.sef.accessor;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Exception raised when an operation on a Fabric Component Accessor fails.
 */
public class FabricComponentAccessorException extends IAbstractExceptionEvent {
	public static final String EVENT_ID = "exception.sef.ComponentAccessor";
	
	public FabricComponentAccessorException(int errorCode, String message) {
		super(errorCode, message);
	}
	
	public FabricComponentAccessorException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}
	
	public FabricComponentAccessorException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}
	
	public FabricComponentAccessorException(int errorCode, String message, Severity severity) {
		super(errorCode, message, severity);
	}
	
	public FabricComponentAccessorException(int errorCode, Throwable cause, Severity severity) {
		super(errorCode, cause, severity);
	}
	
	public FabricComponentAccessorException(int errorCode, String message, Throwable cause, Severity severity) {
		super(errorCode, message, cause, severity);
	}
	
	// ---------- implementation

    protected FabricComponentAccessorException() { super(); }
    
    protected FabricComponentAccessorException(String message) { super(message); }

	@Override
	protected void init() {
    	eventId = EVENT_ID;
    	errPrefix = "SEF";
	}
	
	/**
	 * Replaces the base label with this accessor-specific one.
	 */
	@Override
	protected String getPrefix() {
		return "Fabric Component Accessor Exception";
	}
}
