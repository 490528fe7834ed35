/*
 * Signals a Fabric Component configuration error: each constructor passes its message and cause
 * unchanged to FabricException, and getPrefix returns this type's own fixed label.
 */
package com.alvitra.sef;

/**
 * This exception signals a Fabric Component configuration error
 *  
 */
public class FabricComponentConfigurationException extends FabricException
{
	public FabricComponentConfigurationException()
	{ super(); }
	
	public FabricComponentConfigurationException(String msg)
	{ super(msg); }
	
	/**
	 * Wraps an underlying cause without a message of its own.
	 */
	public FabricComponentConfigurationException(
		Throwable exc)
	{ super(exc); }
	
	public FabricComponentConfigurationException(
		String msg, Throwable exc)
	{ super(msg, exc); }

	@Override
	protected String getPrefix() 
	{ return "Fabric Component Configuration Exception"; }
}
