package com.alvitra.sdo;

/**
 * Represents an exception, which is thrown at runtime within the SDO facility.
 */
public class SDORuntimeException extends RuntimeException
{
	/**
	 * Constructor for SDORuntime exception.
	 *
	 * @param message  Message describing this exception.
	 */
	public SDORuntimeException(String message)
	{
		super(message);
	}

	/**
	 * Constructor for SDORuntimeException.
	 *
	 * @param message  Message describing this exception.
	 * @param exc Cause of this exception.
	 */
	public SDORuntimeException(String message, Throwable exc)
	{
		super(message, exc);
	}


	/**
	 * Constructor for SDORuntimeException.
	 *
	 * @param exc Cause of this exception.
	 */
	public SDORuntimeException(Throwable exc)
	{
		// The message comes from the cause, so a null cause throws NullPointerException.
		super(exc.getMessage(), exc);
	}

	/**
	 * <p>Get a textual representation of this Exception.</p>
	 *
	 * @return A textual representation of this Exception.
	 */
	@Override
	public String toString()
	{
		// The cause message is appended only when there is a cause with a non-null message.
		return "SDO Runtime Exception: " + getMessage() +
			((getCause() != null) && (getCause().getMessage() != null) ? " Cause: " + getCause().getMessage() : "");
	}
}
