/*
 * Checked exception for object configuration failures, whose toString prefixes the message with a
 * fixed label.
 */
package com.alvitra.runtime.mf.admin.obj;

/**
    Object Configuration Exception
*/
public class ObjectConfigurationException extends Exception
{
	public ObjectConfigurationException (String msg)
	{
		super(msg);
	}

	public ObjectConfigurationException (Throwable t)
	{
		// The cause's message becomes this message, so a null cause throws NullPointerException
		// here.
		super(t.getMessage(), t);
	}

	public ObjectConfigurationException (String msg, Throwable t)
	{
		super(msg, t);
	}

	@Override
	public String toString()
	{
		return ("Object Configuration Exception: " + getMessage());
	}
}
