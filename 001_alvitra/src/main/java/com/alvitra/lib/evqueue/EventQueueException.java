/*
 * Checked base exception for queue errors. toString joins an overridable prefix, the message and
 * any cause's message, e.g. "Event Queue Exception: Queue 'q': max depth was reached."
 */
package com.alvitra.lib.evqueue;

public class EventQueueException extends Exception
{
	////////////////////////////////////////////////////////////////////////
	public EventQueueException()
	{
	}

	////////////////////////////////////////////////////////////////////////
	public EventQueueException(String message)
	{
		super(message);
	}

	////////////////////////////////////////////////////////////////////////
	public EventQueueException(Throwable exception)
	{
		// The message is taken from the cause, so the cause must be non-null.
		super(exception.getMessage(), exception);
	}

	////////////////////////////////////////////////////////////////////////
	public EventQueueException(String message, Throwable exception)
	{
		super(message, exception);
	}

	////////////////////////////////////////////////////////////////////////
	@Override
	public String toString()
	{
		// The cause part is appended only when a cause is set.
		return getPrefix() + ": " + getMessage() + (getCause() != null ? " Cause: " + getCause().getMessage() : "");
	}

	////////////////////////////////////////////////////////////////////////
	protected String getPrefix()
	{
		return "Event Queue Exception";
	}

	////////////////////////////////////////////////////////////////////////
}
