/*
 * Signals a failure inside a datagram factory, carrying an error code, message, optional cause and
 * optional severity up to the shared exception-event base. The init hook stamps this class's event
 * id and the SDO error prefix, and getPrefix supplies the human-readable label.
 */
package com.alvitra.sdo.mf.admin;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Defines exception thrown when an error occurs while the Alvitra Framework datagram factory
 * processes a request.
 */
public class DatagramFactoryException
  extends IAbstractExceptionEvent
{
    public static final String EVENT_ID = "exception.sdo.DatagramFactory";

    /**
     * Constructors without an error code are protected, so only subclasses and same-package code
     * can build one without passing a code.
     */
    protected DatagramFactoryException(){super();}
    protected DatagramFactoryException(String msg){super(msg);}
    public DatagramFactoryException(int errorCode, String msg){super(errorCode, msg);}
    public DatagramFactoryException(int errorCode, Throwable _t){super(errorCode, _t);}
    public DatagramFactoryException(int errorCode, String msg, Throwable _t){super(errorCode, msg, _t);}
    public DatagramFactoryException(int errorCode, String msg, Severity severity){super(errorCode, msg, severity);}
    public DatagramFactoryException(int errorCode, Throwable _t, Severity severity){super(errorCode, _t, severity);}
    public DatagramFactoryException(int errorCode, String msg, Throwable _t, Severity severity){super(errorCode, msg, _t, severity);}

    protected void init()
    {
        this.eventId = EVENT_ID;
        errPrefix = "SDO";
    }

    @Override
    protected String getPrefix()
    {
        return "Datagram Factory Exception";
    }
}
