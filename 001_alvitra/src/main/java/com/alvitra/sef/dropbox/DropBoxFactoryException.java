/*
 * Exception event raised by the dropbox factory. Each public and protected constructor forwards
 * its code, message, cause and severity unchanged to the base event class. The overrides below fix
 * the event id, the error prefix and the display prefix for every instance.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class DropBoxFactoryException extends IAbstractExceptionEvent
{
	public static final String EVENT_ID = "exception.sef.DropBoxFactory";

	public DropBoxFactoryException(int err, String message)
	{
		super(err, message );
	}

	public DropBoxFactoryException(int err, Throwable cause)
	{
		super(err, cause);
	}

	public DropBoxFactoryException(int err, String message, Throwable cause)
	{
		super(err, message, cause);
	}

	public DropBoxFactoryException(int err, String message, Severity severity)
	{
		super(err, message, severity);
	}

	public DropBoxFactoryException(int err, Throwable cause, Severity severity)
	{
		super(err, cause, severity);
	}

	public DropBoxFactoryException(int err, String message, Throwable cause, Severity severity)
	{
		super(err, message, cause, severity);
	}

	protected DropBoxFactoryException()
	{
		super();
	}

	protected DropBoxFactoryException(String message)
	{
		super(message);
	}

	/**
	 * Sets the event id to EVENT_ID and the error prefix to "SEF" for this exception type.
	 */
	@Override
	protected void init()
	{
		eventId = EVENT_ID;
		errPrefix = "SEF";
	}

	@Override
    protected String getPrefix()
	{
		return "DropBox Factory Exception";
	}
}
