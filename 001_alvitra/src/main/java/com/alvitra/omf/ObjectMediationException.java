package com.alvitra.omf;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * <p>
 * Exception thrown by the Object Mediation Framework
 * </p>
 * <p>
 * 
 * 
 */
public class ObjectMediationException extends IAbstractExceptionEvent {
    
    /**
     * Exception identification for events occurring within the Object
     * Mediation Framework. 
     * 
     */
    public static final String     EVENT_ID = "exception.omf.ObjectMediation";
    
    /**
     * <p>
     * Constructs an <code>ILoggableEvent</code> with the specified
     * error description.
     * </p>
     * 
     * @param e an error description message.
     */
    public ObjectMediationException(int errCode, String description) {
        // Each constructor passes straight to IAbstractExceptionEvent. The identity is set in
        // init.
        super(errCode, description);
    }
    
    /**
     * <p>
     * Constructs a thrown source event.
     * </p>
     * 
     * @param e an object being thrown.
     */
    public ObjectMediationException(int errCode, Throwable e) {
        super(errCode, e);
    }
    
    /**
     * <p>
     * Constructs a thrown source event with additional error message.
     * </p>
     * 
     * @param e an object being thrown.
     */
    public ObjectMediationException(int errCode, String description, Throwable e) {
        super(errCode, description, e);
    }

    /**
     * 
     * @param errCode
     * @param message
     * @param severity
     */
    public ObjectMediationException( int errCode, String message, Severity severity ) {
        super( errCode, message, severity );
    }

    public ObjectMediationException( int errCode, Throwable cause, Severity severity ) {
        super( errCode, cause, severity );
    }
    
    public ObjectMediationException( int errCode, String message, Throwable cause, 
                                      Severity severity ) {
        super( errCode, message, cause, severity );
    }

    /**
     * Default constructor.
     *
     */
    protected ObjectMediationException() {
        // The no-argument and description-only constructors are protected, so outside code must
        // always give an error code.
        super();
    }
    /**
     * @param description
     */
    protected ObjectMediationException( String description ) {
        super(description);
    }

    protected void init() {
        // Every ObjectMediationException carries EVENT_ID and the "OMF" prefix.
        eventId   = EVENT_ID;
		errPrefix = "OMF";
    }

    protected String getPrefix() {
        return "Object Mediation Exception";
    }
}
