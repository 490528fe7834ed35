package com.alvitra.sef;

/**
 * Exception indicating that a local Event Trigger is not in a proper state for specific action to be performed.
 * 
 */
public class IllegalTriggerStateException extends FabricRuntimeException {
	/**
     * Constructor.
     */
    public IllegalTriggerStateException() { super(); }

    /**
     * Constructor.
     * @param message A description of the exception.
     */
    public IllegalTriggerStateException(String message) { super(message); }
    
    /**
     * Constructor.
     * <p>Automatically sets message to <code>Throwable.getMessage</code> of the specified argument.</p>
     * @param cause {@link Throwable} that caused current exception.
     */
    public IllegalTriggerStateException(Throwable cause) { super(cause); }
    
    /**
     * The source of exception.
     * @return Exception's start part.
     */
    protected String getPrefix() { return "Illegal Event Trigger State Exception"; }
}
