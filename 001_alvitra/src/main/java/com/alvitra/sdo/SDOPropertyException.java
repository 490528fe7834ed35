package com.alvitra.sdo;

/**
 * Represents an exception, which is thrown when *Property() or set*Property() is invoked with an invalid property name
 * or when property value mismatches properties class.
 */
public class SDOPropertyException extends SDOException
{
	/**
	 * Constructor for SDOPropertyException.
	 *
	 * 
	 * @param message  Message describing this exception.
	 */
	public SDOPropertyException(String message)
	{
		super(message);
	}

	/**
	 * Constructor for SDOPropertyException.
	 *
	 * 
	 * @param message  Message describing this exception.
	 * @param exc Cause of this exception.
	 */
	public SDOPropertyException(String message, Throwable exc)
	{
		super(message, exc);
	}


	/**
	 * Constructor for SDOPropertyException.
	 *
	 * 
	 * @param exc Cause of this exception.
	 */
	public SDOPropertyException(Throwable exc)
	{
		super(exc);
	}

	@Override
	protected String getPrefix()
	{
		// Used as the prefix of toString to tell property errors apart from other data object
		// errors.
		return "Event Property Exception";
	}
}
