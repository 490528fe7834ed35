/*
 * Exception type for global variable factory failures, passing messages and causes to
 * FabricException and supplying its own fixed prefix label through getPrefix.
 */
package com.alvitra.runtime.mf.admin.glv;

import com.alvitra.sef.FabricException;

/**
    Global Variable Factory Exception
*/
public class GlobalVariableFactoryException extends FabricException
{
	public GlobalVariableFactoryException (String message)
	{
		super (message);
	}

	public GlobalVariableFactoryException (String message, Throwable exception)
	{
		super (message, exception);
	}

	public GlobalVariableFactoryException (Throwable exception)
	{
		super (exception);
	}

	@Override
	protected String getPrefix()
	{
		return "Global Variable Factory Exception";
	}
}
