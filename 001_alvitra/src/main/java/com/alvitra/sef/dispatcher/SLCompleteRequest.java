package com.alvitra.sef.dispatcher;

/**
 * Request for the completions of a partial SL command, carried under EVENT_ID.
 */
public final class SLCompleteRequest extends AbstractSLWrapper
{
	static final String EVENT_ID = "e.sys.sl.CompleteRequest";

	private String command;

	SLCompleteRequest()
	{

	}

	SLCompleteRequest(String command, long timeout)
	{
		super(timeout);

		this.command = command;
	}

	String getCommand()
	{
		return this.command;
	}
}
