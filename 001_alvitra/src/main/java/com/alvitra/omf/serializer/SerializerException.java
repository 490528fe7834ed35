package com.alvitra.omf.serializer;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Base for serializer errors; each carries an error code and can also carry a cause and a
 * severity.
 */
public abstract class SerializerException extends IAbstractExceptionEvent {

	/**
	 * Create a new exception.
	 */
	protected SerializerException() {
	}
	
	/**
	 * Create a new exception.
	 * 
	 * @param message
	 *            exception detail message.
	 */
	protected SerializerException(String message) {
		super(message);
	}
	
	/**
	 * Create a new exception.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param message
	 *            exception detail message.
	 */
	protected SerializerException(int errorCode, String message) {
		super(errorCode, message);
	}
	
	/**
	 * Create a new exception.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param cause
	 *            cause
	 */
	protected SerializerException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}
	
	/**
	 * Create a new exception.
	 * 
	 * @param errorCode
	 *            the error code
	 * @param message
	 *            exception detail message.
	 * @param cause
	 *            cause
	 */
	protected SerializerException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}
	
	/**
	 * These forms also take a severity, in addition to the error code and a message and/or cause.
	 */
	protected SerializerException(int errorCode, String message, Severity severity) {
		super(errorCode, message, severity);
	}

	protected SerializerException(int errorCode, Throwable cause, Severity severity) {
		super(errorCode, cause, severity);
	}

	protected SerializerException(int errorCode, String message, Throwable cause, Severity severity) {
		super(errorCode, message, cause, severity);
	}

}
