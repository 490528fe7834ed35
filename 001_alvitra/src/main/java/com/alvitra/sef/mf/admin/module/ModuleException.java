package com.alvitra.sef.mf.admin.module;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Base class for all module exceptions.
 */
public class ModuleException extends IAbstractExceptionEvent {

    /**
     * Exception's event ID.
     */
    public static final String EVENT_ID = "exception.sef.Module";


    /**
     * Creates instance of ModuleException.
     */
    protected ModuleException() {

        super();
    }


    /**
     * Creates instance of ModuleException.
     * 
     * @param msg
     *        A message explaining the exception in detail.
     */
    protected ModuleException(String msg) {

        // Kept protected so that outside code supplies an exception ID through the public
        // constructors.
        super(msg);
    }


    /**
     * Creates instance of ModuleException.
     * 
     * @param exceptionId
     *        The ID of this exception, defined in the exceptions dictionary.
     * @param msg
     *        A message explaining the exception in detail, if not defined in the dictionary.
     */
    public ModuleException(int exceptionId, String msg) {

        super(exceptionId, msg);
    }


    /**
     * Creates instance of ModuleException.
     * 
     * @param exceptionId
     *        The ID of this exception, defined in the exceptions dictionary.
     * @param t
     *        Original throwable.
     */
    public ModuleException(int exceptionId, Throwable t) {

        super(exceptionId, t);
    }


    /**
     * Creates instance of ModuleException.
     * 
     * @param exceptionId
     *        The ID of this exception, defined in the exceptions dictionary.
     * @param msg
     *        A message explaining the exception in detail, if not defined in the dictionary.
     * @param t
     *        Original throwable.
     */
    public ModuleException(int exceptionId, String msg, Throwable t) {

        super(exceptionId, msg, t);
    }


    /**
     * Creates instance of ModuleException.
     * 
     * @param exceptionId
     *        The ID of this exception, defined in the exceptions dictionary.
     * @param msg
     *        A message explaining the exception in detail, if not defined in the dictionary.
     * @param severity
     *        exception's severity.
     */
    public ModuleException(int exceptionId, String msg, Severity severity) {

        super(exceptionId, msg, severity);
    }


    /**
     * Creates instance of ModuleException.
     * 
     * @param exceptionId
     *        The ID of this exception, defined in the exceptions dictionary.
     * @param t
     *        Original throwable.
     * @param severity
     *        exception's severity.
     */
    public ModuleException(int exceptionId, Throwable t, Severity severity) {

        super(exceptionId, t, severity);
    }


    /**
     * Creates instance of ModuleException.
     * 
     * @param exceptionId
     *        The ID of this exception, defined in the exceptions dictionary.
     * @param msg
     *        A message explaining the exception in detail, if not defined in the dictionary.
     * @param t
     *        Original throwable.
     * @param severity
     *        exception's severity.
     */
    public ModuleException(int exceptionId, String msg, Throwable t, Severity severity) {

        super(exceptionId, msg, t, severity);
    }


    /**
     * Called by the base exception to fill in the event ID and error prefix, so every
     * ModuleException is published under EVENT_ID with the SEF prefix.
     */
    @Override
    protected void init() {

        eventId = EVENT_ID;
        errPrefix = "SEF";
    }


    /**
     * This text is shown ahead of the message when the exception is formatted.
     */
    @Override
    protected String getPrefix() {

        return "Module Exception";
    }
}
