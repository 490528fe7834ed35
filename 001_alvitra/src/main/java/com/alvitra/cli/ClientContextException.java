package com.alvitra.cli;

/**
 * The base class checked exception for client context.
 */
public class ClientContextException extends Exception
{
	/**
	 * A checked exception with a String message.
	 * 
	 * @param msg
	 */
	public ClientContextException(String msg)
	{
		super(msg);
	}

	/**
	 * A checked exception that wraps a cause.
	 * 
	 * @param cause
	 */
	public ClientContextException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * A checked exception that wraps a cause with a String message.
	 * @param string
	 * @param ex
	 */
	public ClientContextException(String string, Throwable ex)
	{
		super(string, ex);
	}
	
	/**
	 * Override the java.lang.Exception toString method so that the
	 * ClientContextException is written to the log file in a more reasonable
	 * format.
	 */
	@Override
	public String toString()
	{
		// Only the immediate cause's message is shown; a null message appears as "null".
		return "Client Context Exception: " + getMessage()
				+ ((this.getCause() != null) ? " Cause: "
						+ this.getCause().getMessage() : "");
	}
}
