/*
 * Exception event for acceptor failures. It is built from a numeric code plus any of a message, a
 * cause and a severity, all passed to IAbstractExceptionEvent. init fills the inherited event id
 * and the "SEF" error prefix, and getPrefix supplies the label for this kind of event.
 */
package com.alvitra.sef.network.mf.admin;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class AcceptorException extends IAbstractExceptionEvent
{
    /**
     * Event id that init writes into the inherited eventId field.
     */
    public static final String EVENT_ID = "exception.sef.Acceptor";

    public AcceptorException(int code, String message)
    {
        super(code, message);
    }

    public AcceptorException(int code, Throwable cause)
    {
        super(code, cause);
    }

    public AcceptorException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }

    public AcceptorException(int code, String message, Severity severity)
    {
        super(code, message, severity);
    }

    public AcceptorException(int code, Throwable cause, Severity severity)
    {
        super(code, cause, severity);
    }

    public AcceptorException(int code, String message, Throwable cause, Severity severity)
    {
        super(code, message, cause, severity);

    }

    /**
     * The constructors without a code are protected, so code outside the package and its
     * subclasses must always pass a code.
     */
    protected AcceptorException()
    {
        super();
    }

    protected AcceptorException(String message)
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
        return "Acceptor Exception";
    }
}
