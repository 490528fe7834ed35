/*
 * Event-framework exception that can carry a reference to an event consumer. init fixes the event
 * id, the "SEF" error prefix and error code 6035.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sef.moderator.EventConsumerReference;

public class FabricEventException extends IAbstractExceptionEvent
{
	// Class constants
	public static final String EVENT_ID = "exception.sef.Event";

    // Data attributes
    private EventConsumerReference consumer;

	// Java compatible constructors
    public FabricEventException (String message) { super(message); }
    /**
     * This constructor and the message and message-plus-cause forms mirror the standard Java
     * exception constructors and take no error code.
     */
    public FabricEventException (Throwable cause) { super(cause); }
    public FabricEventException (String message, Throwable cause) { super(message, cause); }

	// AkArgs
    public FabricEventException(int errorCode, String message) { super(errorCode, message); }
    public FabricEventException(int errorCode, Throwable cause) { super(errorCode, cause); }
    public FabricEventException(int errorCode, String message, Throwable cause) { super(errorCode, message, cause); }
    public FabricEventException(int errorCode, String message, Severity severity) { super(errorCode, message, severity); }
    public FabricEventException(int errorCode, Throwable cause, Severity severity) { super(errorCode, cause, severity); }
    public FabricEventException(int errorCode, String message, Throwable cause, Severity severity) { super(errorCode, message, cause, severity); }

	// Actual methods
    public EventConsumerReference getConsumer() {
	    // Returns null until setConsumer is called, because the field has no initializer.
	    return consumer;
    }

    public void setConsumer(EventConsumerReference consumer) {
	    // Unlike the connection-name setters in this package, no assertState call comes before the
	    // assignment.
	    this.consumer = consumer;
    }

    /**
     * The factory builds its prototype with this protected no-argument form.
     */
    protected FabricEventException() { }

    // ------------------------------------------------------------------------
	@Override
    protected void init() {
        eventId = EVENT_ID;
        errPrefix = "SEF";
        // init assigns 6035 together with the id and prefix. The error-code constructors pass
        // their own code to the base class.
        errorCode = 6035;
    }

	@Override
    protected String getPrefix() {
	    return "Fabric Event Exception";
    }
}
