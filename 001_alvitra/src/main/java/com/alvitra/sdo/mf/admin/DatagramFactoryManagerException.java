/*
 * Signals a failure in the datagram factory manager's registry operations, such as adding or
 * removing a factory, with an error code, message, optional cause and optional severity. It has
 * the same shape as DatagramFactoryException but stamps its own event id through init and its own
 * label through getPrefix, so handlers can tell the two apart.
 */
package com.alvitra.sdo.mf.admin;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Defines exception thrown when an error occurs while the framework datagram factory
 * processes a request.
 */
public class DatagramFactoryManagerException
  extends IAbstractExceptionEvent
{
    public static final String EVENT_ID = "exception.sdo.DatagramFactoryManager";

    /**
     * Only subclasses and same-package code may build one without an error code.
     */
    protected DatagramFactoryManagerException(){super();}
    protected DatagramFactoryManagerException(String msg){super(msg);}
    public DatagramFactoryManagerException(int errorCode, String msg){super(errorCode, msg);}
    public DatagramFactoryManagerException(int errorCode, Throwable _t){super(errorCode, _t);}
    public DatagramFactoryManagerException(int errorCode, String msg, Throwable _t){super(errorCode, msg, _t);}
    public DatagramFactoryManagerException(int errorCode, String msg, Severity severity){super(errorCode, msg, severity);}
    public DatagramFactoryManagerException(int errorCode, Throwable _t, Severity severity){super(errorCode, _t, severity);}
    public DatagramFactoryManagerException(int errorCode, String msg, Throwable _t, Severity severity){super(errorCode, msg, _t, severity);}

    protected void init()
    {
        this.eventId = EVENT_ID;
        errPrefix = "SDO";
    }

    @Override
    protected String getPrefix()
    {
        return "Datagram Factory Manager Exception";
    }
}
