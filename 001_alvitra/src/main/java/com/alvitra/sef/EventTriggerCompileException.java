package com.alvitra.sef;

/**
 * This exception is thrown by the compile method of the Event Trigger.
 *  
 */
public class EventTriggerCompileException extends FabricException
{
	public EventTriggerCompileException()
	{ super(); }
	
	public EventTriggerCompileException(String msg)
	{ super(msg); }
	
	public EventTriggerCompileException(
		Throwable exc)
	{ super(exc); }
	
	public EventTriggerCompileException(
		String msg, Throwable exc)
	{ super(msg, exc); }

	/**
	 * Label that prefixes the message of this exception; each FabricException subclass supplies
	 * its own to tell failures apart.
	 */
	@Override
	protected String getPrefix() 
	{ return "Event Trigger Compile Exception"; }
}
