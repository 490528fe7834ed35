/*
 * Exception event for slang session requests, marked by its own event id and the "SLE" error
 * prefix. The constructors pass error codes, messages, causes and severities unchanged to
 * IAbstractExceptionEvent. The overridden init and getPrefix hooks supply the values that identify
 * this exception.
 */
package com.alvitra.slex.slang;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class SLSessionException extends IAbstractExceptionEvent {


    /**
     * The init hook copies this value into the inherited eventId field.
     */
    public static final String EVENT_ID = "exception.slex.SLSession";

    public SLSessionException(int errCode, String strMsg) {
        super (errCode, strMsg);
    }

    public SLSessionException(int errCode, Throwable tw) {
        super (errCode, tw);
    }

    public SLSessionException (int errCode, String strMsg, Throwable tw) {
        super(errCode, strMsg, tw);
    }

    public SLSessionException (int errCode, String strMsg, Severity severity) {
        super(errCode ,strMsg, severity);
    }

    public SLSessionException (int errCode, Throwable tw, Severity severity) {
        super(errCode, tw, severity);
    }

    public SLSessionException (int errCode, String strMsg, Throwable tw, Severity severity) {
        super(errCode, strMsg, tw, severity);
    }

    protected SLSessionException() {
    }


    protected SLSessionException(String s) {
        super(s);
    }

    /**
     * Sets the inherited eventId and errPrefix fields instead of taking them as constructor
     * arguments.
     */
    @Override
    protected void       init() {

        eventId = EVENT_ID;
        errPrefix = "SLE";

    }

    @Override
    protected String     getPrefix() {

        return "Semantic Language Session Exception";
    }
}
