package com.alvitra.sef;

/**
 * Exception indicating that an {@link EventTrigger} constraint is malformed.
 * 
 */
public class InvalidEventTriggerSyntaxException extends FabricException {
	/**
     * Constructor.
     */
    public InvalidEventTriggerSyntaxException() { super(); }

    /**
     * Constructor.
     * @param message A description of the exception.
     */
    public InvalidEventTriggerSyntaxException(String message) { super(message); }

    /**
     * Constructor.
     * @param exception {@link Throwable} that caused current exception.
     */
    public InvalidEventTriggerSyntaxException(Throwable exception) { super(exception); }
    
    /**
     * Constructor.
     * @param message A description of the exception
     * @param exception {@link Throwable} that caused current exception.
     */
    public InvalidEventTriggerSyntaxException(String message, Throwable exception) { super(message, exception); }
    
    /**
     * The source of exception.
     * @return Exception's start part.
     */
    public String getPrefix() { return "Invalid Event Trigger Syntax Exception"; }
}
