package com.alvitra.sef.service;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class ServiceContextException extends IAbstractExceptionEvent {

    /**
     * Every instance carries this event id and the "SVC" error prefix, set in init.
     */
    public static final String EVENT_ID = "exception.service.Context";

    /**
     * Constructor.
     * 
     * @param code
     *            error's code
     * @param detail
     *            detail message of exception
     */
    public ServiceContextException(int code, String detail) {
        // Each constructor passes its arguments to the base event unchanged; the id and prefix
        // come from init.
        super(code, detail);
    }

    /**
     * Constructor.
     * 
     * @param code
     *            error's code
     * @param throwable
     *            a throwable caused the exception
     */
    public ServiceContextException(int code, Throwable throwable) {
        super(code, throwable);
    }

    /**
     * Constructor.
     * 
     * @param code
     *            error's code
     * @param detail
     *            detail message of exception
     * @param throwable
     *            a throwable caused the exception
     */
    public ServiceContextException(int code, String detail, Throwable throwable) {
        super(code, detail, throwable);
    }

    /**
     * Constructor.
     * 
     * @param code
     *            error's code
     * @param detail
     *            detail message of exception
     * @param severity
     *            exception event's severity
     */
    public ServiceContextException(int code, String detail, Severity severity) {
        super(code, detail, severity);
    }

    /**
     * Constructor.
     * 
     * @param code
     *            error's code
     * @param throwable
     *            a throwable caused the exception
     * @param severity
     *            exception event's severity
     */
    public ServiceContextException(int code, Throwable throwable, Severity severity) {
        super(code, throwable, severity);
    }

    /**
     * Constructor.
     * 
     * @param code
     *            error's code
     * @param detail
     *            detail message of exception
     * @param throwable
     *            a throwable caused the exception
     * @param severity
     *            exception event's severity
     */
    public ServiceContextException(int code, String detail, Throwable throwable, Severity severity) {
        super(code, detail, throwable, severity);
    }

    /**
     * Creates exception instance. Must be used for serialization purposes only.
     */
    protected ServiceContextException() {
        // Leaves code and detail unset; kept only so the base type can be rebuilt when
        // deserialized.
        super();
    }

    /**
     * Constructor.
     * 
     * @param detail
     *            detail message of exception
     */
    protected ServiceContextException(String detail) {
        // Detail without a code, open to subclasses only.
        super(detail);
    }

    @Override
    protected void init() {
        // Called by the base class to set the event id and prefix, not by these constructors
        // directly.
        eventId = EVENT_ID;
        errPrefix = "SVC";
    }
    
    @Override
    protected String getPrefix() {
        // Human-readable label placed in front of the error message.
        return "Service Context Exception";
    }
    
}
