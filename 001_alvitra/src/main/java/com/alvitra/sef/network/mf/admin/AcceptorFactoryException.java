/*
 * Exception event for acceptor factory failures. It carries a numeric code with an optional
 * message, cause and severity, all handed to IAbstractExceptionEvent. init sets the inherited
 * event id and error prefix, and getPrefix gives the label that distinguishes it from acceptor and
 * manager events.
 */
package com.alvitra.sef.network.mf.admin;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class AcceptorFactoryException extends IAbstractExceptionEvent
{
    /**
     * Event id that init writes into the inherited eventId field.
     */
    public static final String EVENT_ID = "exception.sef.AcceptorFactory";

    public AcceptorFactoryException(int code, String message)
    {
        super(code, message);
    }

    public AcceptorFactoryException(int code, Throwable cause)
    {
        super(code, cause);
    }

    public AcceptorFactoryException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }

    public AcceptorFactoryException(int code, String message, Severity severity)
    {
        super(code, message, severity);
    }

    public AcceptorFactoryException(int code, Throwable cause, Severity severity)
    {
        super(code, cause, severity);
    }

    public AcceptorFactoryException(int code, String message, Throwable cause, Severity severity)
    {
        super(code, message, cause, severity);
    }

    /**
     * The constructors without a code are protected, so code outside the package and its
     * subclasses must always pass a code.
     */
    protected AcceptorFactoryException()
    {
        super();
    }

    protected AcceptorFactoryException(String message)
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
        return "Acceptor Factory Exception";
    }
}
