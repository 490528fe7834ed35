/*
 * Dispatcher exception signalling an invalid dispatcher state.
 */
package com.alvitra.lib.dispatcher;

/**
 * Exception that is thrown when dispatcher
 * is in invalid state.
 *
 */
public class IllegalDispatcherStateException extends EventDispatcherException {
	public IllegalDispatcherStateException(String message) {
		super(message);
	}
	
	public IllegalDispatcherStateException(Throwable cause) {
		super(cause);
	}
	
	public IllegalDispatcherStateException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public String toString() {
		// Unlike its parent, this appends the cause whenever one is set, so a cause with no
		// message prints " Cause: null".
		return ( "Illegal Event Dispatcher State Exception: " + getMessage() + 
				 ((getCause() != null)? (" Cause: " + getCause().getMessage()) : "") );
	}
}
