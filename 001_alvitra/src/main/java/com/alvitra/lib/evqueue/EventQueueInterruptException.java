/*
 * Thrown when a waiting queue call ends because the queue was closed or the thread was
 * interrupted; toString uses its own prefix.
 */
package com.alvitra.lib.evqueue;

public class EventQueueInterruptException extends EventQueueException
{
	////////////////////////////////////////////////////////////////////////
	public EventQueueInterruptException(String message)
	{
		super(message);
	}

	////////////////////////////////////////////////////////////////////////
	@Override
	protected String getPrefix()
	{
		return "Event Queue Interrupt Exception";
	}

	////////////////////////////////////////////////////////////////////////
}
