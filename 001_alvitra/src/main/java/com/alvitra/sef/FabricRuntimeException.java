package com.alvitra.sef;

/**
 * Superclass for all run-time exception classes raised inside SEF. 
 * <p>Provides full set of the object constructors and an overridden instance <code>toString()</code> method.
 * Can be raised (and can be used with <code>catch</code> operator) like any other exceptions in Java.
 *  
 */
public class FabricRuntimeException extends RuntimeException {
	public FabricRuntimeException() { super(); }
    public FabricRuntimeException(String message) { super(message); }
    /**
     * A null cause throws NullPointerException here, because its message is read before the
     * superclass constructor runs. The cause's own message becomes this exception's message.
     */
    public FabricRuntimeException(Throwable cause) { super(cause.getMessage(), cause); }
    public FabricRuntimeException(String message, Throwable cause) { super(message, cause); }
    /**
     * Output has the form "<prefix>: <message>", plus " Cause: <cause message>" only when a cause
     * exists. Subclasses change only the prefix, by overriding getPrefix().
     */
    public String toString() { return getPrefix() + ": " + getMessage() + ((getCause() != null) ? " Cause: " + getCause().getMessage() : ""); }

    /**
     * Subclasses override this to label their text in toString().
     */
    protected String getPrefix() { return "Fabric Runtime Exception"; }
}
