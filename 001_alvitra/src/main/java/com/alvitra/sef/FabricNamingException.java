/*
 * Adds only a label to FabricException.
 */
package com.alvitra.sef;

public class FabricNamingException extends FabricException {

	public FabricNamingException() {
		super();
	}
	
	public FabricNamingException(String message) {
		super(message);
	}
	
	public FabricNamingException(Throwable exception) {
		super(exception);
	}
	
	public FabricNamingException(String message, Throwable exception) {
		super(message,exception);
	}
	
	/**
	 * Makes toString() begin "Fabric Naming Exception: ", as in "Fabric Naming Exception: not
	 * bound".
	 */
	protected String getPrefix() {
		return "Fabric Naming Exception";
	}
}
