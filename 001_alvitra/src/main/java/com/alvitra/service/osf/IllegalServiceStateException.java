package com.alvitra.service.osf;

/**
 * Thrown to indicate that a service method has been illegally invoked from within an incompatible service state.
 */
public class IllegalServiceStateException extends Exception {
    /**
     * Constructs an IllegalServiceStateException with no detail message.
     */
    public IllegalServiceStateException() {
    }

    /**
     * Constructs an IllegalServiceStateException with the specified detail
     * message.
     *
     * @param s the detail message
     */
    public IllegalServiceStateException(String s) {
        // Checked exception, so every caller that can reach an illegal state transition has to
        // declare or handle it.
        super(s);
    }

    /**
     * Constructs an IllegalServiceStateException with the specified cause
     * @param throwable
     */
    public IllegalServiceStateException(Throwable throwable) {
        // The cause's message is copied as this exception's message. A null throwable throws
        // NullPointerException here, before the superclass is reached.
        super(throwable.getMessage(), throwable);
    }

    /**
     * Constructs an IllegalServiceStateException with the specified detail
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
    public IllegalServiceStateException(String message, Throwable cause) {
        // The message is used as given. The cause's text is not added to it.
        super(message, cause);
    }
}
