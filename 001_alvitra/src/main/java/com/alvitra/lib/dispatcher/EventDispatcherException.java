/*
 * Checked exception for dispatcher failures, with a toString that folds in the cause's message.
 */
package com.alvitra.lib.dispatcher;

/**
 * Exception that is thrown on dispatcher errors.
 *
 */
public class EventDispatcherException extends Exception {
	public EventDispatcherException() {
		super();
	}
	
	public EventDispatcherException(String message) {
		super(message);
	}
	
	public EventDispatcherException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
	
	public EventDispatcherException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public String toString() {
		// Cause text is added only when a cause with a non-null message exists, e.g. "Event
		// Dispatcher Exception: x Cause: y".
		return ( "Event Dispatcher Exception: " + getMessage() + 
				 ((getCause() != null && getCause().getMessage() != null)? 
				  (" Cause: " + getCause().getMessage()) : "") );
	}
}
