package com.alvitra.sdo;

import com.alvitra.sdo.enums.Severity;

/**
 * The SecurityViolationException is thrown when a security constraint is
 * violated.
 */
public class SecurityViolationException extends IAbstractExceptionEvent
{
	/**
	 * Every instance gets this id from init(), so it counts as a normal event, and properties that
	 * do not already exist cannot be set on it.
	 */
	public static final String EVENT_ID = "exception.sdo.Security";

   /**
 	 * Constructor for a SecurityViolationException.
	 * A descriptive message is provided.
	 *
	 * @param errorCode Exception code number.
	 * @param errorMessage Details of exception.
	 */
	public SecurityViolationException(int errorCode, String errorMessage)
	{
		// Severity defaults to GENERIC; the code and message are applied after init(), so
		// getErrorCodeAsString gives, for example, "SDO-7".
		super(errorCode, errorMessage);
	}

   /**
	 * Constructor for an SecurityViolationException.
 	 * A cause is provided.
 	 *
	 * @param errorCode Exception code number.
	 * @param cause Cause of failure.
	 */
	public SecurityViolationException(int errorCode, Throwable cause)
	{
		// The message is taken from the cause, so a null cause throws NullPointerException.
		super(errorCode, cause);
	}

   /**
	 * Constructor for an SecurityViolationException.
	 * Both a description and a cause are provided.
	 *
	 * @param errorCode Exception code number.
	 * @param errorMessage Details of exception.
	 * @param cause Cause of failure.
	 */
	public SecurityViolationException(int errorCode, String errorMessage, Throwable cause)
	{
		super(errorCode, errorMessage, cause);
	}

   /**
 	 * Constructor for an SecurityViolationException.
	 * A descriptive message and severity is provided.
	 *
	 * @param errorCode Exception code number.
	 * @param errorMessage Details of exception.
	 * @param severity Event exception serverity level.
	 */
	public SecurityViolationException(int errorCode, String errorMessage, Severity severity)
	{
		super(errorCode, errorMessage, severity);
	}

    /**
     * Constructor for an SecurityViolationException.
     * Both a cause and severity is provided.
     *
     * @param errorCode Exception code number.
     * @param cause The cause
     * @param severity Event exception severity level.
     */
    public SecurityViolationException(int errorCode, Throwable cause, Severity severity)
    {
        super(errorCode, cause, severity);
    }

   /**
	 * Constructor for an SecurityViolationException.
	 * A descriptive message, cause and severity is provided.
	 *
	 * @param errorCode Exception code number.
	 * @param errorMessage Details of exception.
	 * @param cause Cause of failure.
	 * @param severity Event exception serverity level.
	 */
	public SecurityViolationException(int errorCode, String errorMessage, Throwable cause, Severity severity)
	{
		super(errorCode, errorMessage, cause, severity);
	}

	/**
	 * Leaves the error code at 0 and the message at "?", so getErrorCodeAsString returns "SDO-0".
	 */
	protected SecurityViolationException()
	{
		super();
	}

	protected SecurityViolationException(String s)
	{
		super(s);
	}

	@Override
	protected void init()
	{
		// The prefix set here is used by getErrorCodeAsString, giving "SDO-" codes in place of the
		// default "OMF-" prefix.
		eventId = SecurityViolationException.EVENT_ID;
		errPrefix = "SDO";
	}

	@Override
	protected String getPrefix()
	{
		return "Security Violation Exception";
	}
}
