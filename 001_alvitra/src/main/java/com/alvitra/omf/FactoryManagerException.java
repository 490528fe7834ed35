package com.alvitra.omf;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Exception thrown by Factory Manager Implementation
 * 
 */
public class FactoryManagerException extends IAbstractExceptionEvent
{
	/**
	 * Exception identification for events occurring within the Object
	 * Mediation Framework FactoryManager implementation. 
	 * 
	 */
	public static final String     EVENT_ID = "exception.omf.FactoryManager";
    
    /**
     * <p>
     * Constructs an <code>ILoggableEvent</code> with the specified
     * error description.
     * </p>
     * 
     * @param e an error description message.
     */
    public FactoryManagerException(int errCode, String description) {
        // Each constructor passes straight to IAbstractExceptionEvent. The event id and the "OMF"
        // prefix are set in init rather than in these constructors.
        super(errCode, description);
    }
    
    /**
     * <p>
     * Constructs a thrown source event.
     * </p>
     * 
     * @param e an object being thrown.
     */
    public FactoryManagerException(int errCode, Throwable e) {
        super(errCode, e);
    }
    
    /**
     * <p>
     * Constructs a thrown source event with additional error message.
     * </p>
     * 
     * @param e an object being thrown.
     */
    public FactoryManagerException(int errCode, String description, Throwable e) {
        super(errCode, description, e);
    }

    /**
     * 
     * @param errCode
     * @param message
     * @param severity
     */
    public FactoryManagerException( int errCode, String message, Severity severity ) {
        super( errCode, message, severity );
    }

    public FactoryManagerException( int errCode, Throwable cause, Severity severity ) {
        super( errCode, cause, severity );
    }
    
    public FactoryManagerException( int errCode, String message, Throwable cause, 
                                      Severity severity ) {
        super( errCode, message, cause, severity );
    }

    /**
     * Default constructor.
     *
     */
    protected FactoryManagerException() {
        // The no-argument and description-only constructors are protected, so outside code must
        // always give an error code.
        super();
    }
    /**
     * @param description
     */
    protected FactoryManagerException( String description ) {
        super(description);
    }

	/* (non-Javadoc)
	 * @see com.alvitra.sdo.IAbstractExceptionEvent#init()
	 */
	@Override
	protected void init() {
		// Every FactoryManagerException reports the same EVENT_ID and the "OMF" prefix, whichever
		// constructor built it.
		this.eventId   = EVENT_ID;
		this.errPrefix = "OMF";
	}

	/* (non-Javadoc)
	 * @see com.alvitra.sdo.IAbstractExceptionEvent#getPrefix()
	 */
	@Override
	protected String getPrefix() {
		// getPrefix is a text label shown with the error. The word "Exception" appears twice in
		// this string.
		return "Factory Manager Exception Exception";
	}
}
