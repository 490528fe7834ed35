/*
 * Exception for failures while delivering a request to a request consumer; unlike the sibling
 * exceptions it also offers public constructors without an error code, because init() assigns a
 * fixed one.
 */
package com.alvitra.sef;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * This exception is thrown for issues communicating a request for an
 * RequestConsumer.
 * 
 */
public class FabricRequestException extends IAbstractExceptionEvent {

	/**
	 * Identifier that init() places in the inherited eventId field.
	 */
	public final static String EVENT_ID = "exception.sef.Request";
	
	/**
	 * Public message-only, cause-only and message-with-cause forms are offered here, whereas the
	 * sibling exceptions require an error code on their public constructors.
	 */
	public FabricRequestException(String message) {
		super(message);
	}

	public FabricRequestException(Throwable cause) {
		super(cause);
	}

	public FabricRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public FabricRequestException(int errorCode, String message) {
		super(errorCode, message);
	}

	public FabricRequestException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public FabricRequestException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public FabricRequestException(int errorCode, String message, Severity severity) {
		super(errorCode, message, severity);
	}

	public FabricRequestException(int errorCode, Throwable cause,Severity severity) {
		super(errorCode, cause, severity);
	}

	public FabricRequestException(int errorCode, String message, Throwable cause,Severity severity) {
		super(errorCode, message, cause,severity);
	}
	
	/**
	 * The no-argument constructor is protected, so only subclasses or classes in this package can
	 * use it.
	 */
	protected FabricRequestException() {
		super();
	}
	
	/**
	 * Besides the identifier and the "SEF" prefix, this sets errorCode to 6036, so the code-less
	 * constructors still get an error code.
	 */
	@Override
	protected void init() {
		this.eventId 	= EVENT_ID;
		this.errPrefix	= "SEF";
		this.errorCode	= 6036;
	}

	/**
	 * Returns the label naming this exception type.
	 */
	protected String getPrefix() {
		return "Fabric Request Exception";
	}

}
