package com.alvitra.sef;

/**
 * Exception indicating that an {@link EventTrigger} SQL WHEN clause is malformed.
 * 
 */
public class InvalidWhenClauseException extends FabricException {
	/**
     * Constructor.
     */
    public InvalidWhenClauseException() { super(); }

    /**
     * Constructor.
     * @param message A description of the exception.
     */
    public InvalidWhenClauseException(String message) { super(message); }

    /**
     * Constructor.
     * @param exception {@link Throwable} that caused current exception.
     */
    public InvalidWhenClauseException(Throwable exception) { super(exception); }
    
    /**
     * Constructor.
     * @param message A description of the exception
     * @param exception {@link Throwable} that caused current exception.
     */
    public InvalidWhenClauseException(String message, Throwable exception) { super(message, exception); }
    
    /**
     * The source of exception.
     * @return Exception's start part.
     */
    protected String getPrefix() { return "Invalid WHEN Clause Exception"; } 
}
