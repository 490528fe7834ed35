/*
 * Exception event for service validation failures that gathers name and value pairs, one per
 * failed field, beside the base message. Callers add pairs with addError after construction. They
 * then read the pairs back as a list or as one text block from getFullMessage.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

import java.util.ArrayList;
import java.util.List;

public class ValidationException extends IAbstractExceptionEvent {
	public static final String EVENT_ID = "exception.Validation";
	/**
	 * Starts empty and keeps insertion order and duplicates.
	 */
	private List<ValidationError> errors = new ArrayList<ValidationError>();
	
	public ValidationException(int errcode, String message) {
		super(errcode, message);
	}
	
	public ValidationException(int errcode, Throwable cause) {
		super(errcode, cause);
	}
	
	public ValidationException(int errcode, String message, Throwable cause) {
		super(errcode, message, cause);
	}
	
	public ValidationException(int errcode, String message, Severity severity) {
		super(errcode, message, severity);
	}
	
	public ValidationException(int errcode, Throwable cause, Severity severity) {
		super(errcode, cause, severity);
	}
	
	public ValidationException(int errcode, String message, Throwable cause, Severity severity) {
		super(errcode, message, cause, severity);
	}
	
	public void addError(String name, String value){
		this.errors.add(new ValidationError(name, value));
	}
	
	/**
	 * Returns a new list, so changing it leaves this exception's list alone, though the
	 * ValidationError objects in it are shared.
	 */
	public List<ValidationError> getErrors(){
		return new ArrayList<ValidationError>(this.errors);
	}

	/**
	 * Writes the base message on the first line, then one "name : value" line per error. For
	 * example, message "Bad input" with error age/-1 gives "Bad input\nage : -1\n".
	 */
	public String getFullMessage() {
		StringBuilder str = new StringBuilder();
		str.append(this.getMessage()).append("\n");
		for(ValidationError err : this.errors){
			str.append(err.name + " : " + err.value).append("\n");
		}
		return str.toString();
	}

	@Override
	protected void init() {
		eventId = EVENT_ID;
		errPrefix = "SVC";
	}

	@Override
	protected String getPrefix() {
		return "Service Validation Exception";
	}
	
	@SuppressWarnings("unused")
	protected ValidationException(){
		super();
	}

	@SuppressWarnings("unused")
	protected ValidationException(String message) {
		super(message);
	}
}
