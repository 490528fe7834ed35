package com.alvitra.sef;

/**
 * Exception indicating that an Event Receiver is not in a proper state for specific action to be performed.
 * 
 */
public class IllegalReceiverStateException extends FabricException {
	/**
     * Constructor.
     */
    public IllegalReceiverStateException() { super(); }

    /**
     * Constructor.
     * @param message A description of the exception.
     */
    public IllegalReceiverStateException(String message) { super(message); }
    
    /**
     * Constructor.
     * @param cause {@link Throwable} that caused current exception.
     */
    public IllegalReceiverStateException(Throwable cause) { super(cause); }
    
    /**
     * Constructor.
     * @param message A description of the exception
     * @param cause {@link Throwable} that caused current exception.
     */
    public IllegalReceiverStateException(String message, Throwable cause) { super(message, cause); }

    /**
     * The source of exception.
     * @return Exception's start part.
     */
    protected String getPrefix() { return "Illegal Event Receiver State Exception"; }
}
