package com.alvitra.sef;

/**
 * Exception indicating that a Range constraint boundary value type does not correspond to the Range type.
 * 
 */
public class InvalidRangeBoundaryTypeException extends FabricException {
	/**
     * Constructor.
     */
    public InvalidRangeBoundaryTypeException() { super(); }

    /**
     * Constructor.
     * @param message A description of the exception.
     */
    public InvalidRangeBoundaryTypeException(String message) { super(message); }

    /**
     * Constructor.
     * @param exception {@link Throwable} that caused current exception.
     */
    public InvalidRangeBoundaryTypeException(Throwable exception) { super(exception); }
    
    /**
     * Constructor.
     * @param message A description of the exception
     * @param exception {@link Throwable} that caused current exception.
     */
    public InvalidRangeBoundaryTypeException(String message, Throwable exception) { super(message, exception); }
    
    /**
     * The source of exception.
     * @return Exception's start part.
     */
    protected String getPrefix() { return "Invalid Range Boundary Type Exception"; }
}
