package com.alvitra.sef;

/**
 * Exception indicating that an Event Consumer is not in a proper state for specific action to be performed.
 * 
 */
public class IllegalConsumerStateException extends FabricException {
	/**
     * Constructor.
     */
    public IllegalConsumerStateException() { super(); }

    /**
     * Constructor.
     * @param message A description of the exception.
     */
    public IllegalConsumerStateException(String message) { super(message); }
    
    /**
     * Constructor.
     * @param cause {@link Throwable} that caused current exception.
     */
    public IllegalConsumerStateException(Throwable cause) { super(cause); }
    
    /**
     * Constructor.
     * @param message A description of the exception
     * @param cause {@link Throwable} that caused current exception.
     */
    public IllegalConsumerStateException(String message, Throwable cause) { super(message, cause); }

    /**
     * The source of exception.
     * @return Exception's start part.
     */
    protected String getPrefix() { return "Illegal Event Consumer State Exception"; }
}
