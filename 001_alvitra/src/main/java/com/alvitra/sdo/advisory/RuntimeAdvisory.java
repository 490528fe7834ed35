package com.alvitra.sdo.advisory;

import com.alvitra.sdo.enums.Severity;

/**
 * This class provides a basic advisory controlled by the application.
 * It's useful to advert the state or information changes.
 *
 */
public final class RuntimeAdvisory extends AdvisoryEvent
{
	/** Advisory event name. */
	public static final String EVENT_ID = "advisory.Runtime";

	private String message;
	private Severity severity = Severity.INFO;

	/**
	 * Creates a new default Runtime Advisory.
	 */
	public RuntimeAdvisory()
	{
		eventId = EVENT_ID;
	}

	/**
	 * 
	 * Creates a new default Runtime Advisory with a message.
	 *
	 * @param message Message.
	 */
	public RuntimeAdvisory(String message)
	{
		// Chaining to the default constructor sets the event id before the message is stored.
		this();
		this.message = message;
	}

	/**
	 * Creates a new default Runtime Advisory with a message and severity.
	 * 
	 * @param message Message.
	 * @param severity Severity.
	 */
	public RuntimeAdvisory(String message, Severity severity)
	{
	    // The chain runs through the message constructor, then the default one, so the event id
	    // and message are both set before severity.
	    this(message);
	    this.severity = severity;
	}

	/**
	 * Sets the message associated with a change in the state of this component.
	 * @param message Message.
	 */
	public void setMessage(String message)
	{
		// The setters call assertState(); the constructors assign fields directly without it.
		assertState();
		this.message = message;
	}

	/**
	 * Returns the message associated with a change in the state of this component.
	 * @return Message.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Sets the severity for this component/runtime advisory.
	 * @param severity Severity.
	 */
	public void setSeverity(Severity severity)
	{
		assertState();
		this.severity = severity;
	}

	/**
	 * Returns the severity of this advisory.
	 * @return Severity.
	 */
	public Severity getSeverity()
	{
		return severity;
	}
}
