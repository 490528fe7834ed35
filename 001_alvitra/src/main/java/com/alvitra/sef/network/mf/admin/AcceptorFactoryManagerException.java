/*
 * Exception event for failures in the acceptor factory manager. It is built from a numeric code
 * and an optional message, cause and severity, all passed to IAbstractExceptionEvent. init assigns
 * the inherited event id and the "SEF" error prefix, and getPrefix names this event kind so it
 * reads apart from acceptor and factory events.
 */
package com.alvitra.sef.network.mf.admin;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class AcceptorFactoryManagerException extends IAbstractExceptionEvent
{
    /**
     * Event id that init writes into the inherited eventId field.
     */
    public static final String EVENT_ID = "exception.sef.AcceptorFactoryManager";

    public AcceptorFactoryManagerException(int code, String message)
    {
        super(code, message);
    }

    public AcceptorFactoryManagerException(int code, Throwable cause)
    {
        super(code, cause);
    }

    public AcceptorFactoryManagerException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }

    public AcceptorFactoryManagerException(int code, String message, Severity severity)
    {
        super(code, message, severity);
    }

    public AcceptorFactoryManagerException(int code, Throwable cause, Severity severity)
    {
        super(code, cause, severity);
    }

    public AcceptorFactoryManagerException(int code, String message, Throwable cause, Severity severity)
    {
        super(code, message, cause, severity);
    }

    /**
     * The constructors without a code are protected, so code outside the package and its
     * subclasses must always pass a code.
     */
    protected AcceptorFactoryManagerException()
    {
        super();
    }

    protected AcceptorFactoryManagerException(String message)
    {
        super(message);
    }

    protected void init()
    {
        eventId = EVENT_ID;
        errPrefix = "SEF";
    }

    protected String getPrefix()
    {
        return "Acceptor Factory Manager Exception";
    }
}
