package com.alvitra.cli;

/**
 * Runtime Exception for ClientContext.
 */
public class ClientContextRuntimeException extends RuntimeException
{
	/**
	 * A runtime exception for Client Context.
	 * 
	 * @param msg
	 */
	public ClientContextRuntimeException(String msg)
	{
		super(msg);
	}

	/**
	 * A runtime exception for Client Context.
	 * 
	 * @param cause
	 */
	public ClientContextRuntimeException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * A runtime exception for Client Context.
	 * 
	 * @param string
	 * @param ex
	 */
	public ClientContextRuntimeException(String string, Throwable ex)
	{
		super(string, ex);
	}

	/**
	 * Override the java.lang.Exception toString method so that the
	 * ClientContextRuntimeException is written to the log file in a more
	 * reasonable format.
	 */
	@Override
	public String toString()
	{
		// Only the immediate cause's message is shown; a null message appears as "null".
		return "Client Context Runtime Exception: " + getMessage()
				+ ((this.getCause() != null) ? " Cause: "
						+ this.getCause().getMessage() : "");
	}
}
