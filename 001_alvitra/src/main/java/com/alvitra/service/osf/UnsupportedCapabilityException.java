package com.alvitra.service.osf;

/**
 * Thrown to indicate that an optional service capability is not currently supported by the underlying service.
 */
public class UnsupportedCapabilityException extends Exception {
    /**
     * Constructs an UnsupportedCapabilityException with no detail message.
     */
    public UnsupportedCapabilityException() {
    }

    /**
     * Constructs an UnsupportedCapabilityException with the specified detail
     * message.
     *
     * @param s the detail message
     */
    public UnsupportedCapabilityException(String s) {
        // Checked, so callers of an optional capability have to plan for it being absent.
        super(s);
    }

    /**
     * Constructs an UnsupportedCapabilityException with the specified cause
     * @param throwable
     */
    public UnsupportedCapabilityException(Throwable throwable) {
        // The message comes from the cause. Passing null throws NullPointerException, not this
        // exception.
        super(throwable.getMessage(), throwable);
    }

    /**
     * Constructs an UnsupportedCapabilityException with the specified detail
     * message and cause.  Note that the detail message associated with
     * <code>cause</code> is <i>not</i> automatically incorporated into
     * this exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *                and indicates that the cause is nonexistent or unknown.)
     */
    public UnsupportedCapabilityException(String message, Throwable cause) {
        // The cause's message is not merged into the given message.
        super(message, cause);
    }
}
