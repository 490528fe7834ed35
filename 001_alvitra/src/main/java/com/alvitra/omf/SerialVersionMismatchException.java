package com.alvitra.omf;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Exception indicating incompatible serial version IDs between objects where 
 * compatibility is desired.
 * 
 */
public class SerialVersionMismatchException extends IAbstractExceptionEvent {
    /**
     * Exception identification for serialization version mismatch exceptions.
     * 
     */
    public static final String     EVENT_ID = "exception.omf.SerialVersionMismatch";
    
    /**
     * <p>
     * Constructs an <code>ILoggableEvent</code> with the specified
     * error description.
     * </p>
     * 
     * @param e an error description message.
     */
    public SerialVersionMismatchException(int errCode, String description) {
        // Each constructor passes straight to IAbstractExceptionEvent. The event id, the prefix
        // and the default code come from init.
        super(errCode, description);
    }
    
    /**
     * <p>
     * Constructs a thrown source event.
     * </p>
     * 
     * @param e an object being thrown.
     */
    public SerialVersionMismatchException(int errCode, Throwable e) {
        super(errCode, e);
    }
    
    /**
     * <p>
     * Constructs a thrown source event with additional error message.
     * </p>
     * 
     * @param e an object being thrown.
     */
    public SerialVersionMismatchException(int errCode, String description, Throwable e) {
        super(errCode, description, e);
    }

    /**
     * 
     * @param errCode
     * @param message
     * @param severity
     */
    public SerialVersionMismatchException( int errCode, String message, Severity severity ) {
        super( errCode, message, severity );
    }

    public SerialVersionMismatchException( int errCode, Throwable cause, Severity severity ) {
        super( errCode, cause, severity );
    }
    
    public SerialVersionMismatchException( int errCode, String message, Throwable cause, 
                                      Severity severity ) {
        super( errCode, message, cause, severity );
    }

    /**
     * Default constructor.
     *
     */
    protected SerialVersionMismatchException() {
        // The no-argument and description-only constructors are protected, so outside code must
        // always give an error code.
        super();
    }
    /**
     * @param description
     */
    protected SerialVersionMismatchException( String description ) {
        super(description);
    }

/* (non-Javadoc)
	 * @see com.alvitra.sdo.IAbstractExceptionEvent#init()
	 */
	@Override
	protected void init() {
		// Every SerialVersionMismatchException carries EVENT_ID and the "OMF" prefix.
		this.eventId   = EVENT_ID;
		this.errPrefix = "OMF";
		// The code is set to the general error 3000 here. Whether this replaces a code given to a
		// constructor depends on when the base class calls init.
		this.errorCode = ErrorCodes.OMF_GENERAL_ERROR;
	}

	/* (non-Javadoc)
	 * @see com.alvitra.sdo.IAbstractExceptionEvent#getPrefix()
	 */
	@Override
	protected String getPrefix() {
		return "Serial Version Mismatch Exception";
	}
}
