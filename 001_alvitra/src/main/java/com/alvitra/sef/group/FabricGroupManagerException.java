/*
 * Exception event raised by group manager operations, carrying an integer code with a message, a
 * cause or both, and optionally a severity. The public constructors pass these straight to the
 * matching constructors of IAbstractExceptionEvent, while init and getPrefix supply this type's
 * event identifier and labels.
 */
package com.alvitra.sef.group;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Class to represent the Fabric Group Manager exceptions.
 */

public class FabricGroupManagerException extends IAbstractExceptionEvent {

    public static final String EVENT_ID = "exception.sef.GroupManager";

    public FabricGroupManagerException(int code, String contents) {
        super(code, contents);
    }

    public FabricGroupManagerException(int code, Throwable thr) {
        super(code, thr);
    }

    public FabricGroupManagerException(int code, String contents, Throwable thr) {
        super(code, contents, thr);
    }

    public FabricGroupManagerException(int code, String contents, Severity severity) {
        super(code, contents, severity);
    }

    public FabricGroupManagerException(int code, Throwable thr, Severity severity) {
        super(code, thr, severity);
    }

    public FabricGroupManagerException(int code, String contents, Throwable thr, Severity severity) {
        super(code, contents, thr, severity);
    }

    protected FabricGroupManagerException() {
    }

    protected FabricGroupManagerException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Overrides the base hook to fill in the event identifier, the same text as EVENT_ID, and the
     * short error prefix tag used for this family of exceptions.
     */
    @Override
    protected void init() {
        this.eventId = "exception.sef.GroupManager";
        this.errPrefix = "SEF";
    }

    @Override
    protected String getPrefix() {
        return "Fabric Group Manager Exception";
    }
}
