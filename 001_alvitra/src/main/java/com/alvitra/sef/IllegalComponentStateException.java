package com.alvitra.sef;

/**
 * Exception indicating that a component is not in a proper state for specific action to be performed.
 * 
 */
public class IllegalComponentStateException extends FabricException {
	/**
     * Constructor.
     */
    public IllegalComponentStateException() { super(); }

    /**
     * Constructor.
     * @param message A description of the exception.
     */
    public IllegalComponentStateException(String message) { super(message); }
    
    /**
     * Constructor.
     * @param cause {@link Throwable} that caused current exception.
     */
    public IllegalComponentStateException(Throwable cause) { super(cause); }
    
    /**
     * Constructor.
     * @param message A description of the exception
     * @param cause {@link Throwable} that caused current exception.
     */
    public IllegalComponentStateException(String message, Throwable cause) { super(message, cause); }

    /**
     * The source of exception.
     * @return Exception's start part.
     */
    protected String getPrefix() { return "Illegal Event Component State Exception"; }
}
