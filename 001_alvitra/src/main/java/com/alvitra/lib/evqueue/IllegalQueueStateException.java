/*
 * Thrown when an operation needs the queue opened or stopped and it is not; toString uses its own
 * prefix.
 */
package com.alvitra.lib.evqueue;

public class IllegalQueueStateException extends EventQueueException
{
	////////////////////////////////////////////////////////////////////////
	public IllegalQueueStateException(String message)
	{
		super(message);
	}

	////////////////////////////////////////////////////////////////////////
	@Override
	protected String getPrefix()
	{
		return "Illegal Event Queue State Exception";
	}

	////////////////////////////////////////////////////////////////////////
}
