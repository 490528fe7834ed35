package com.alvitra.sdo;

/**
 * Signals that SDO occurred within the SDO libraries supporting "format events".
 * <p>"Format" events describe the type requirements an event must conform to
 * in terms of a class definition.</p>
 *
 */
public class SDOFormatException extends SDOException
{
	/**
	 * Constructor for SDOException.
	 *
	 * @param message  Message describing this exception.
	 */
	public SDOFormatException(String message)
	{
		super(message);
	}


	/**
	 * Constructor for SDOException.
	 *
	 * @param message  Message describing this exception.
	 * @param exc Cause of this exception.
	 */
	public SDOFormatException(String message, Throwable exc)
	{
		super(message, exc);
	}


	/**
	 * Constructor for SDOException.
	 *
	 * @param exc Cause of this exception.
	 */
	public SDOFormatException(Throwable exc)
	{
		// Passes the message from the cause; a null cause throws NullPointerException in the
		// superclass constructor.
		super(exc);
	}

	/**
	 * <p>Get a textual representation of this Exception.</p>
	 *
	 * @return A textual representation of this Exception.
	 */
	@Override
	public String toString()
	{
		// Overrides the inherited toString, so the cause message is not included here, unlike in
		// SDORuntimeException.
		return "Data Object Format Exception: " + getMessage();
	}

}
