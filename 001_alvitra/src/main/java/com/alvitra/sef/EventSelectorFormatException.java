package com.alvitra.sef;

import com.alvitra.sdo.IAbstractExceptionEvent;

/**
 * This exception is thrown in the event of syntactic error 
 * in Event Selector expression format.
 */
public class EventSelectorFormatException extends IAbstractExceptionEvent
{
	public static final String EVENT_ID = "exception.sef.EventSelectorFormat";
	
	/**
	 * Constructors are protected, so instances come only from subclasses or this package.
	 */
	protected EventSelectorFormatException() 
	{ super(); }

	protected EventSelectorFormatException(
		String message) 
	{ super(message); }
	
	protected EventSelectorFormatException(
		String message, Throwable cause) 
	{ super(message, cause); }
	
	@Override
	protected void init() 
	{
		// init() is called through the superclass constructors, so these fields are set before any
		// constructor body here runs. That is why they are assigned in an override rather than in
		// the constructors.
		eventId = EVENT_ID;
		errPrefix = "SEF";
		// Ties this exception to code 6058 in ErrorCodes; keep the two in step if either changes.
		errorCode = ErrorCodes.SEF_INVALID_EVENT_SELECTOR_FORMAT;
	}
	
	@Override
	public String getPrefix() 
	{ return "Event Selector Format Exception"; }
}
