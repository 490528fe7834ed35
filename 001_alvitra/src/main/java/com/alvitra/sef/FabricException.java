/*
 * Root checked exception whose toString() joins a label from getPrefix(), so each subclass changes
 * only its label.
 */
package com.alvitra.sef;

/**
 * Root Exception for the Framework API.
 */
public class FabricException extends Exception {
	
	public FabricException() {
		super();
	}
	
	public FabricException(String message) {
		super(message);
	}
	
	/**
	 * The argument must be non-null, since its message is read before the superclass constructor
	 * runs.
	 */
	public FabricException(Throwable exception) {
		super(exception.getMessage(),exception);
	}
	
	public FabricException(String message, Throwable exception) {
		super(message,exception);
	}
	
	/**
	 * With message "lookup failed" and a cause whose message is "timeout", this returns "Fabric
	 * Exception: lookup failed Cause: timeout"; the suffix is dropped when there is no cause or
	 * the cause has no message.
	 */
	public String toString() {
		return getPrefix() + ": " + getMessage() + (getCause() != null && getCause().getMessage() != null ? " Cause: " + getCause().getMessage() : "");
	}
	
	protected String getPrefix() {
		return "Fabric Exception";
	}
	
}
