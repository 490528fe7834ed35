/*
 * Exception event for failed SOAP requests that carries only the base error code, message, cause
 * and severity. Its init sets the request event id, which SystemExceptions lists, and the WS
 * prefix it shares with SOAP faults.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class SoapRequestException extends IAbstractExceptionEvent {
	
	public static final String EVENT_ID = "exception.ws.SoapRequest";
	
	public SoapRequestException(int errcode, String message) {
		super(errcode, message);
	}
	
	public SoapRequestException(int errcode, Throwable cause) {
		super(errcode, cause);
	}
	
	public SoapRequestException(int errcode, String message, Throwable cause) {
		super(errcode, message, cause);
	}
	
	public SoapRequestException(int errcode, String message, Severity severity) {
		super(errcode, message, severity);
	}
	
	public SoapRequestException(int errcode, Throwable cause, Severity severity) {
		super(errcode, cause, severity);
	}
	
	public SoapRequestException(int errcode, String message, Throwable cause, Severity severity) {
		super(errcode, message, cause, severity);
	}

	@Override
	protected void init() {
		eventId = EVENT_ID;
		errPrefix = "WS";
	}

	@Override
	protected String getPrefix() {
		return "SOAP Request Exception"; 
	}
	
	/**
	 * Protected, so only subclasses and code in this package can build one without an error code.
	 */
	@SuppressWarnings("unused")
	protected SoapRequestException(){
		super();
	}

	@SuppressWarnings("unused")
	protected SoapRequestException(String message) {
		super(message);
	}

}
