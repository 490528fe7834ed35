/*
 * Exception event type with no data of its own, built on IAbstractExceptionEvent, that supplies
 * only its error prefix and display label. The factory's semantic-type checks treat it and its
 * subclasses as one family.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class ApplicationFabricException extends IAbstractExceptionEvent
{
	// Actual methods
	protected ApplicationFabricException() { }
	/**
	 * All constructors are protected, so instances come only from subclasses or from this package,
	 * such as the no-argument prototype the factory registers.
	 */
	protected ApplicationFabricException(String message) { super(message); }
	protected ApplicationFabricException(int errorCode, String message) { super(errorCode, message); }
	protected ApplicationFabricException(int errorCode, Throwable cause) { super(errorCode, cause); }
	protected ApplicationFabricException(int errorCode, String message, Throwable cause) { super(errorCode, message, cause); }
	protected ApplicationFabricException(int errorCode, String message, Severity severity) { super(errorCode, message, severity); }
	protected ApplicationFabricException(int errorCode, Throwable cause, Severity severity) { super(errorCode, cause, severity); }
	protected ApplicationFabricException(int errorCode, String message, Throwable cause, Severity severity) { super(errorCode, message, cause, severity); }


    // ------------------------------------------------------------------------
	@Override
    protected void init () {
		// Only the error prefix is set here. No event id is assigned, which matches its factory
		// registration without one.
		errPrefix = "SDO";
    }

	@Override
    protected String getPrefix() {
	    return "Application Fabric Exception";
    }
}
