package com.alvitra.sef.service;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Service Manager Exception
 *
 */
public class ServiceManagerException extends IAbstractExceptionEvent {
	/**
	 * Exception eventId
	 */
	public static final String EVENT_ID = "exception.service.Manager";
	

	/**
	 * Constructor with <code>errorCode</code> and <code>errorMessage</code> 
	 * as arguments
	 * @param errorCode Unique error code
	 * @param errorMessage Error message text
	 */
	public ServiceManagerException(int errorCode, String errorMessage) {
		// Each public constructor passes straight to the superclass. The code and message are kept
		// there, not in this class.
		super(errorCode, errorMessage);
	}
	
	/**
	 * Constructor with <code>errorCode</code> and <code>cause</code> 
	 * as arguments
	 * @param errorCode Unique error code
	 * @param cause Original exception which caused this exception to be 
	 * thrown
	 */
	public ServiceManagerException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}
	
	/**
	 * Constructor with <code>errorCode</code>, <code>errorMessage</code> and 
	 * <code>cause</code> as arguments
	 * @param errorCode Unique error code
	 * @param errorMessage Error message text
	 * @param cause Original exception which caused this exception to be 
	 * thrown
	 */
	public ServiceManagerException(int errorCode, String errorMessage, 
										Throwable cause) {
		super(errorCode, errorMessage, cause);
	}
	
	/**
	 * Constructor with <code>errorCode</code> and <code>errorMessage</code> 
	 * and <code>severity</code> as arguments
	 * @param errorCode Unique error code
	 * @param errorMessage Error message text
	 * @param severity Severity value
	 */
	public ServiceManagerException(int errorCode, String errorMessage, 
										Severity severity) {
		super(errorCode, errorMessage, severity);
	}
	
	/**
	 * Constructor with <code>errorCode</code>, <code>cause</code> and 
	 * <code>severity</code> as arguments
	 * @param errorCode Unique error code
	 * @param cause Original exception which caused this exception to be 
	 * thrown 
	 * @param severity Severity value
	 */
	public ServiceManagerException(int errorCode, Throwable cause, 
										Severity severity) {
		super(errorCode, cause, severity);
	}
	
	/**
	 * Constructor with <code>errorCode</code>, <code>errorMessage</code>, 
	 * <code>cause</code> and <code>severity</code> as arguments
	 * @param errorCode Unique error code
	 * @param errorMessage Error message text
	 * @param cause Original exception which caused this exception to be 
	 * thrown
	 * @param severity Severity value
	 */
	public ServiceManagerException(int errorCode, String errorMessage, 
										Throwable cause, Severity severity) {
		super(errorCode, errorMessage, cause, severity);
	}


	/**
	 * Default constructor
	 */
	protected ServiceManagerException() {
	}
	
	/**
	 * Constructor with errorMessage as arguments
	 * @param errorMessage Error message text
	 */
	protected ServiceManagerException(String errorMessage) {
		super(errorMessage);
	}
	
	/**
	 * Fills in default values for event ID and error code prefix
	 */
	protected void init() {		
		// Every instance gets the fixed event ID, whichever constructor built it, so all service
		// manager failures share one ID and differ only by error code.
		eventId = EVENT_ID;
		// The short prefix goes into error codes. It is separate from the longer text returned by
		// getPrefix().
		errPrefix = "SVC";
	}
	
	/**
	 * @see com.alvitra.sdo.IAbstractExceptionEvent#getPrefix()
	 */
	protected String getPrefix() {
		return "Service Manager Exception";
	}
}
