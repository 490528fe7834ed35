package com.alvitra.service.osf.eim.mf;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Exception Event for OSF exceptions.
 */
public class EventIdentityPluginManagerException extends IAbstractExceptionEvent {

    /**
     * Event id that init assigns to every exception of this type.
     */
    public final static String EVENT_ID = "exception.osf.EventIdentityPluginManager";

    /**
     * Construct an event exception based on an error message.
     *
     * @param id The event identification.
     * @param msg The error message.
     */
    public EventIdentityPluginManagerException(int id, String msg) {
        super(id, msg);
    }

    /**
     * Construct an event exception based on an OSF exception.
     *
     * @param id The event identification.
     * @param exception The OSF exception.
     */
    public EventIdentityPluginManagerException(int id, Throwable exception) {
        super(id, exception);
    }

    /**
     * Construct an event exception based on an OSF exception.
     *
     * @param id The event identification.
     * @param msg The error message.
     * @param exception The OSF exception.
     */
    public EventIdentityPluginManagerException(int id, String msg, Throwable exception) {
        super(id, msg, exception);
    }

    /**
     * Construct an event exception based on an error message. Additionally, allow for overriding
     * default severity associated with msgId.
     *
     * @param id The event identification.
     * @param msg The error message.
     * @param severity The severity overriding the default severity in properties file.
     */
    public EventIdentityPluginManagerException(int id, String msg, Severity severity) {
        super(id, msg, severity);
    }

    /**
     * Constructs an event exception based on an OSF exception. Additionally, allow
     * for overriding default severity associated with msgId.
     *
     * @param id The event identification.
     * @param exception The OSF exception.
     * @param severity The severity overriding default severity in properties file.
     */
    public EventIdentityPluginManagerException(int id, Throwable exception, Severity severity) {
        super(id, exception, severity);
    }

    /**
     * Construct an event exception based on an error message and an OSF exception, overriding
     * the default severity.
     *
     * @param id The event identification.
     * @param msg The error message.
     * @param exception The OSF exception.
     * @param severity The severity overriding default severity in properties file.
     */
    public EventIdentityPluginManagerException(int id, String msg, Throwable exception, Severity severity) {
        super(id, msg, exception, severity);
    }

    /**
     * Protected no-argument and string-id constructors, not meant for direct use by client code.
     */
    protected EventIdentityPluginManagerException() {
        super();
    }

    /**
     * @param id The error message.
     */
    protected EventIdentityPluginManagerException(String id) {
        super(id);
    }

    /**
     * Called by constructor to set event id and error prefix code.
     *
     */
    @Override
    protected void init() {
        // The superclass calls init from its constructors, so the id and prefix are set before any
        // constructor body here runs.
        this.eventId = EVENT_ID;
        // Error prefix code for these exceptions; the ids passed in (for example 6031 to 6034) are
        // numbered under it.
        this.errPrefix = "OSF";
    }

    /**
     * @see com.alvitra.sdo.IAbstractExceptionEvent#getPrefix()
     */
    @Override
    protected String getPrefix() {
        return "Event Identity Plugin Manager Exception";
    }

}
