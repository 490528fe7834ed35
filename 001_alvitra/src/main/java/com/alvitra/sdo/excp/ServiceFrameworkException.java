/*
 * Service framework exception event with no data of its own. init sets its event id and the "SVC"
 * error prefix, and getPrefix supplies its display label.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Defines the ServiceFrameworkException used to denote Service Framework processing errors. 
 */
public class ServiceFrameworkException extends IAbstractExceptionEvent
{
    // Class constants
    public static final String EVENT_ID = "exception.service.Framework";

	// AkArgs
    public ServiceFrameworkException(int errorCode, String message) { super(errorCode, message); }
    /**
     * Every public constructor requires an error code.
     */
    public ServiceFrameworkException(int errorCode, Throwable cause) { super(errorCode, cause); }
    public ServiceFrameworkException(int errorCode, String message, Throwable cause) { super(errorCode, message, cause); }
    public ServiceFrameworkException(int errorCode, String message, Severity severity) { super(errorCode, message, severity); }
    public ServiceFrameworkException(int errorCode, Throwable cause, Severity severity) { super(errorCode, cause, severity); }
    public ServiceFrameworkException(int errorCode, String message, Throwable cause, Severity severity) { super(errorCode, message, cause, severity); }

	/**
	 * The code-less forms are protected for the factory prototype and for subclasses.
	 */
	protected ServiceFrameworkException() { }
	protected ServiceFrameworkException(String message) { super(message); }
    
    // ------------------------------------------------------------------------
    @Override
    protected void init() {
        eventId = EVENT_ID;
        // The "SVC" prefix is used by no other exception class in this package.
        errPrefix = "SVC";
    }

    @Override
    protected String getPrefix() {
        return "Service Framework Exception";
    }
}
