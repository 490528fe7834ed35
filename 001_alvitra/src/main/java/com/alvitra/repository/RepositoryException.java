/*
 * Repository API exception that carries an ErrorCodes value plus an optional message, cause and
 * severity, all handed to IAbstractExceptionEvent. The overridden hooks supply the event id
 * "exception.Repository", the "REP" error prefix and the "Repository Exception" text prefix.
 */
package com.alvitra.repository;

import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Signals a failure of a method in the Repository API.
 */
public class RepositoryException extends IAbstractExceptionEvent {
	public final static String EVENT_ID = "exception.Repository";

	public RepositoryException(int errCode, String message) {
		super (errCode, message);
	}

	public RepositoryException(int errCode, Throwable cause) {
		super (errCode, cause);
	}

	public RepositoryException(int errCode, String message, Throwable cause) {
		super (errCode, message, cause);
	}

	public RepositoryException(int errCode, String message, Severity severity) {
		super (errCode, message, severity);
	}

	public RepositoryException(int errCode, Throwable cause, Severity severity) {
		super (errCode, cause, severity);
	}

	public RepositoryException(int errCode, String message, Throwable cause, Severity severity) {
		super (errCode, message, cause, severity);
	}
	
	protected RepositoryException(){};

/**
 * Wraps a cache exception with error code REP_OPERATION_FAILED.
 * 
 * @param cause a TFCacheException
 */
	protected RepositoryException(TFCacheException cause){
		// The error code is assigned after the superclass call, so REP_OPERATION_FAILED replaces
		// whatever value that constructor left in the field.
		super(cause);
		super.errorCode = ErrorCodes.REP_OPERATION_FAILED;
	}

	protected RepositoryException(String message){
		super(message);
	}

	@Override
	protected String getPrefix() {
		return "Repository Exception";
	}

	@Override
	protected void init() {
		eventId = EVENT_ID;
        errPrefix = "REP";
	}

}
