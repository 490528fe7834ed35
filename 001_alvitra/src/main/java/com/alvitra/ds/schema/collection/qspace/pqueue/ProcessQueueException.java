/*
 * Event-style exception for process-queue failures. Each public constructor forwards its error
 * code, message, cause and severity unchanged to the SDO exception-event base.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class ProcessQueueException extends IAbstractExceptionEvent {


    /**
     * Event identifier that init() assigns to each instance.
     */
    public static final String EVENT_ID = "exception.dataspace.ProcessQueue";

    public ProcessQueueException(int errorCode, String message) {
        super(errorCode, message);
    }

    public ProcessQueueException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ProcessQueueException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ProcessQueueException(int errorCode, String message, Severity severity) {
        super(errorCode, message, severity);
    }

    public ProcessQueueException(int errorCode, Throwable cause, Severity severity) {
        super(errorCode, cause, severity);
    }

    public ProcessQueueException(int errorCode, String message, Throwable cause, Severity severity) {
        super(errorCode, message, cause, severity);
    }

    /**
     * Protected no-argument form for subclasses; it passes no error code or message to the base.
     */
    protected ProcessQueueException() {

    }

    protected ProcessQueueException(String message) {
        super(message);
    }

    @Override
    protected void init() {
        // Overrides the base hooks so instances carry this event id and the short PQE error
        // prefix.
        eventId = EVENT_ID;
        errPrefix = "PQE";
    }

    @Override
    protected String getPrefix() {
        // Readable label, distinct from the short errPrefix set in init().
        return "Process Queue Exception";
    }
}
