/*
 * Carries a command to interrupt and its timeout, kept by AbstractSLWrapper, as an event of type
 * EVENT_ID.
 */
package com.alvitra.sef.dispatcher;

public final class SLInterruptRequest extends AbstractSLWrapper
{
	static final String EVENT_ID = "e.sys.sl.InterruptRequest";

	private String command;

	/**
	 * Leaves the command null.
	 */
	SLInterruptRequest()
	{

	}

	SLInterruptRequest(String command, long timeout)
	{
		super(timeout);

		this.command = command;
	}

	String getCommand()
	{
		return this.command;
	}
}
