/*
 * Exception type for the Java serializer: each public constructor hands its numeric code, message,
 * cause and severity unchanged to SerializerException, while the overrides below fix the event id,
 * the "OMF" error prefix and the display prefix.
 */
package com.alvitra.omf.java;

import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.enums.Severity;

/**
 * This class extends the serializer exception class by setting the
 * event id and error prefix of the Java serializer.
 */
public class JSerializerException extends SerializerException
{
	public static final String EVENT_ID = "exception.omf.JSerializer";

    /**
     * In JSerializer the code 3014 marks a write failure, 3015 a read failure and 3022 a semantic
     * type that cannot be found.
     */
    public JSerializerException(int exceptionCode, String string)
    {
        super(exceptionCode, string);
    }

    public JSerializerException(int exceptionCode, Throwable throwable)
    {
        super(exceptionCode, throwable);
    }

    public JSerializerException(int exceptionCode, String string, Throwable throwable)
    {
        super(exceptionCode, string, throwable);
    }

    public JSerializerException(int exceptionCode, String string, Severity severity)
    {
        super(exceptionCode, string, severity);
    }

    public JSerializerException(int exceptionCode, Throwable throwable, Severity severity)
    {
        super(exceptionCode, throwable, severity);
    }

    public JSerializerException(int exceptionCode, String string, Throwable throwable, Severity severity)
    {
        super(exceptionCode, string, throwable, severity);
    }

	/**
	 * These two carry no exception code and can be called only from subclasses or this package.
	 */
	protected JSerializerException()
	{
		super();
	}
	
	protected JSerializerException(final String message)
	{
		super(message);
	}

	@Override
	protected void init()
	{
		eventId = EVENT_ID;
		errPrefix = "OMF";
	}

	@Override
	protected String getPrefix()
	{
		return "Java Serializer Exception";
	}
}
