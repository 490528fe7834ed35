/*
 * SDOException subtype for event filter format errors; the constructors pass through to the
 * superclass and toString puts a fixed label before the message.
 */
package com.alvitra.sdo;

public class EventFilterFormatException extends SDOException
{

	public EventFilterFormatException(String message)
	{
		super(message);
	}

	public EventFilterFormatException(String message, Throwable t)
	{
		super(message, t);
	}

	public EventFilterFormatException(Throwable t)
	{
		super(t);
	}

	@Override
	public String toString()
	{
		return "Event Filter Format Exception: " + getMessage();
	}
	
}
