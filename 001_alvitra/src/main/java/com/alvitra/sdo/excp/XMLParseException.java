/*
 * Exception event for XML parsing failures with no fields of its own. Each public constructor
 * takes a numeric error code and passes its arguments straight to the base class. Its init sets
 * the parsing event id, which SystemExceptions lists, and the XML prefix.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class XMLParseException extends IAbstractExceptionEvent {
	
	public static final String EVENT_ID = "exception.xml.Parsing";
	
	public XMLParseException(int errcode, String message) {
		super(errcode, message);
	}
	
	public XMLParseException(int errcode, Throwable cause) {
		super(errcode, cause);
	}
	
	public XMLParseException(int errcode, String message, Throwable cause) {
		super(errcode, message, cause);
	}
	
	public XMLParseException(int errcode, String message, Severity severity) {
		super(errcode, message, severity);
	}
	
	public XMLParseException(int errcode, Throwable cause, Severity severity) {
		super(errcode, cause, severity);
	}
	
	public XMLParseException(int errcode, String message, Throwable cause, Severity severity) {
		super(errcode, message, cause, severity);
	}

	@Override
	protected void init() {
		eventId = EVENT_ID;
		errPrefix = "XML";
	}

	@Override
	protected String getPrefix() {
		return "XML Parse Exception"; 
	}
	
	/**
	 * Protected, so only subclasses and code in this package can create one without an error code.
	 */
	@SuppressWarnings("unused")
	protected XMLParseException(){
		super();
	}

	@SuppressWarnings("unused")
	protected XMLParseException(String message) {
		super(message);
	}

}
