package com.alvitra.sef;

/**
 * Exception indicating that execution of a prepared {@link SLStatement} object was interrupted.
 * 
 */
public class StreamInterruptException extends FabricException {
	/**
     * Constructor.
     */
    public StreamInterruptException() { super(); }

    /**
     * Constructor.
     * @param message A description of the exception.
     */
    public StreamInterruptException(String message) { super(message); }
    
    /**
     * Constructor.
     * @param cause {@link Throwable} that caused current exception.
     */
    public StreamInterruptException(Throwable cause) { super(cause); }
    
    /**
     * Constructor.
     * @param message A description of the exception
     * @param cause {@link Throwable} that caused current exception.
     */
    public StreamInterruptException(String message, Throwable cause) { super(message, cause); }

    /**
     * The source of exception.
     * @return Exception's start part.
     */
    protected String getPrefix() { return "Stream Interrupt Exception"; }
}
