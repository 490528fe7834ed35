package com.alvitra.sef;

/**
 * Exception indicating that an action script is malformed.
 * 
 */
public class InvalidActionScriptSyntaxException extends FabricException {
	/**
     * Constructor.
     */
    public InvalidActionScriptSyntaxException() { super(); }

    /**
     * Constructor.
     * @param message A description of the exception.
     */
    public InvalidActionScriptSyntaxException(String message) { super(message); }

    /**
     * Constructor.
     * @param exception {@link Throwable} that caused current exception.
     */
    public InvalidActionScriptSyntaxException(Throwable exception) { super(exception); }
    
    /**
     * Constructor.
     * @param message A description of the exception
     * @param exception {@link Throwable} that caused current exception.
     */
    public InvalidActionScriptSyntaxException(String message, Throwable exception) { super(message, exception); }
    
    /**
     * The source of exception.
     * @return Exception's start part.
     */
    protected String getPrefix() { return "Invalid Action Script Syntax Exception"; }
}
