/*
 * Checked exception for language requests that cannot be handled; only the no-argument constructor
 * adds the "Syntax Error: " prefix.
 */
package com.alvitra.slex;

public class UnsupportedRequestException extends Exception
{
	public static final String SYNTAX_ERROR = "Syntax Error: "; 
	
	public UnsupportedRequestException()
	{
		super(SYNTAX_ERROR + "Unsupported language request.");
	}
	
	public UnsupportedRequestException(String message)
	{
		super(message);
	}
	
	protected UnsupportedRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
