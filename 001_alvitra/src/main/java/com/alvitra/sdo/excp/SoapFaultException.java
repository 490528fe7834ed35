/*
 * Exception event for SOAP faults that keeps the fault's code, string, text, cause and message as
 * separate strings beside the base message. The string constructors build the base message from
 * these parts. The int-code constructors pass straight to the base and set no fault part. Its init
 * and getPrefix overrides tie the class to its event id, the WS prefix and error code 5000.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class SoapFaultException extends IAbstractExceptionEvent {
	
	public static final String EVENT_ID = "exception.ws.SoapFault";
	/**
	 * Each fault part starts as an empty string, so a getter returns "" rather than null for any
	 * part its constructor did not set.
	 */
	private String faultCode = "";
	private String faultString= "";
	private String faultText = "";
	private String faultCause = "";
	private String faultMessage = "";
	
	public SoapFaultException(String code, String value) {
		super("Fault String: " + value);
		this.faultCode = code;
		this.faultString = value;
	}
	
	public SoapFaultException(String code, String value, String text) {
		super("Fault String: " + value + ", Fault Text: " + text);
		this.faultCode = code;
		this.faultString = value;
		this.faultText = text;
	}
	
	/**
	 * Also joins all four parts with single spaces into faultText: code "C", value "V", cause "X"
	 * and message "M" give "C V X M", and a null part shows as "null".
	 */
	public SoapFaultException(String code, String value, String cause, String message) {
		super("Fault String: " + value + ", Fault Cause: " + cause + ", Fault Message: " + message);
		this.faultCode = code;
		this.faultString = value;
		this.faultCause = cause;
		this.faultMessage = message;
		this.faultText = code + " " + value + " " + cause + " " + message;
	}
	
	/**
	 * The int-code constructors set no fault part, so all five getters return "" for these
	 * instances.
	 */
	public SoapFaultException(int errcode, String message) {
		super(errcode, message);
	}
	
	public SoapFaultException(int errcode, Throwable cause) {
		super(errcode, cause);
	}
	
	public SoapFaultException(int errcode, String message, Throwable cause) {
		super(errcode, message, cause);
	}
	
	public SoapFaultException(int errcode, String message, Severity severity) {
		super(errcode, message, severity);
	}
	
	public SoapFaultException(int errcode, Throwable cause, Severity severity) {
		super(errcode, cause, severity);
	}
	
	public SoapFaultException(int errcode, String message, Throwable cause, Severity severity) {
		super(errcode, message, cause, severity);
	}
	
	public String getSoapFaultCode() {
		return faultCode;
	}
	
	public String getSoapFaultString() {
		return faultString;
	}
	
	public String getSoapFaultText() {
		return faultText;
	}
	
	public String getSoapFaultCause() {
		return faultCause;
	}
	
	public String getSoapFaultMessage() {
		return faultMessage;
	}

	@Override
	protected void init() {
		eventId = EVENT_ID;
		errPrefix = "WS";
		errorCode = 5000;
	}

	@Override
	protected String getPrefix() {
		return "SOAP Fault Exception"; 
	}
	
	@SuppressWarnings("unused")
	protected SoapFaultException(){
		super();
	}

	@SuppressWarnings("unused")
	protected SoapFaultException(String message) {
		super(message);
	}

}
