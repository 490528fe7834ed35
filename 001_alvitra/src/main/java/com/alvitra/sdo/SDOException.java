package com.alvitra.sdo;

import com.alvitra.sef.FabricException;

/**
 * Signals that this exception is the abstract base of exceptions which relate to problems within
 * the SDO facility.
 */
public class SDOException extends FabricException
{
	/**
	 * Constructor for SDOException
	 *
	 * @param message Message describing this exception.
	 */
	public SDOException(String message)
	{
		super(message);
	}


	/**
	 * Constructor for SDOException.
	 *
	 * @param message  Message describing this exception.
	 * @param exc Cause of this exception.
	 */
	public SDOException(String message, Throwable exc)
	{
		super(message, exc);
	}


	/**
	 * Constructor for SDOException.
	 *
	 * @param exc Cause of this exception.
	 */
	public SDOException(Throwable exc)
	{
		// Reuses the cause's message, so a null cause throws NullPointerException.
		super(exc.getMessage(), exc);
	}

	@Override
	protected String getPrefix()
	{
		// Subclasses override this so toString names the concrete exception type.
		return "Data Object Exception";
	}
}
