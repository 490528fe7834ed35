/*
 * Checked exception for event processing failures; toString follows the dispatcher exception's
 * format.
 */
package com.alvitra.lib.dispatcher;

/**
 * Exception that is thrown on event processing errors.
 *
 */
public class EventException extends Exception {
	public EventException() {
		super();
	}

	public EventException(String message) {
		super(message);
	}
	
	public EventException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
	
	public EventException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public String toString() {
		// The cause-only constructor reuses the cause's message, and " Cause: " is appended only
		// when that cause has a non-null message.
		return ( "Event Exception: " + getMessage() + 
				 ((getCause() != null && getCause().getMessage() != null)? 
				  (" Cause: " + getCause().getMessage()) : "") );
	}
}
