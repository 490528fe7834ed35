package com.alvitra.sef;

/**
 * FabricManagedComponentException is a general exception for the Fabric Layer. This
 * class represents and implementation of a managed component.
 * 
 *
 */
public class FabricManagedComponentException extends FabricException{
	
	public FabricManagedComponentException() {
		super();
	}
	
	public FabricManagedComponentException(String message) {
		super(message);
	}
	
	/**
	 * Passes to the FabricException constructor, which needs a non-null exception.
	 */
	public FabricManagedComponentException(Throwable exception) {
		super(exception);
	}
	
	public FabricManagedComponentException(String message, Throwable exception) {
		super(message,exception);
	}
	
	/**
	 * Supplies the label used by FabricException.toString().
	 */
	protected String getPrefix() {
		return "Fabric Managed Component Exception";
	}
	
}
