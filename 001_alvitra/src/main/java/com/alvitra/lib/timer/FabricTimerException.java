/*
 * Checked exception for timer errors. Its constructors are protected, so only this package and
 * subclasses create it, and toString adds the cause's message after a prefix that subclasses can
 * override.
 */
package com.alvitra.lib.timer;

public class FabricTimerException extends Exception {
	protected FabricTimerException() {
		super();
	}

	protected FabricTimerException(String message) {
		super(message);
	}

	protected FabricTimerException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	protected FabricTimerException(String message, Throwable cause) {
		super(message, cause);        
	}
	
	@Override
	public String toString() {
		return (getPrefix() + ": " + getMessage() + (getCause() != null ? " Cause: " + getCause().getMessage() : ""));
	}
	
	protected String getPrefix() {
		return "Fabric Timer Exception";
	}
}
