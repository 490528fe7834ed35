package com.alvitra.runtime;

/**
 * A Runtime Context exception.
 * Along with a basic exception message, the <code>RuntimeContextException</code> class
 * provides the exception chaining capability.
 */
public class RuntimeContextException 
		extends Exception
{
	public RuntimeContextException()
	{
		super();
	}
	
	
	public RuntimeContextException(String theMessage)
	{
		super(theMessage);
	}
	
	
	/**
	 * Reuses the cause's message as this exception's message; passing a null cause throws
	 * NullPointerException here.
	 */
	public RuntimeContextException(Throwable theCause)
	{
		super(theCause.getMessage(), theCause);
	}
	
	
	public RuntimeContextException(String theMessage, Throwable theCause)
	{
		super(theMessage, theCause);
	}
	
	/**
	 * Returns the message, followed by the cause's message if there is one.
	 */
	public String toString()
	{
		// The cause's message is appended only when both the cause and its message are non-null.
		return "Runtime Context Exception: " + getMessage() + (getCause() != null && getCause().getMessage() != null ? " Cause: " + getCause().getMessage() : "");
	}
}
