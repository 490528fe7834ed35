package com.alvitra.service.osf;

/**
 * Unchecked counterpart to the checked framework exceptions, for failures that callers are not
 * forced to declare.
 */
public class ServiceRuntimeException extends RuntimeException {
    /**
     * Constructs an instance of <code>ServiceRuntimeException</code> with no
     * detail message.
     */
    public ServiceRuntimeException() {
    }

    /**
     * Constructs an instance of <code>ServiceRuntimeException</code> with the
     * specified detail message.
     * @param msg the detail message.
     */
    public ServiceRuntimeException(String msg) {
        // Only the detail message is set. The cause stays null until it is given through
        // initCause.
        super(msg);
    }

    /**
     * Constructs an ServiceRuntimeException with the specified cause
     * @param throwable
     */
    public ServiceRuntimeException(Throwable throwable) {
        // The message is taken from the cause. A null throwable fails with NullPointerException.
        super(throwable.getMessage(), throwable);
    }

    /**
     * Constructs an ServiceRuntimeException with the specified detail message
     * and cause.
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *                and indicates that the cause is nonexistent or unknown.)
     */
    public ServiceRuntimeException(String message, Throwable cause) {
        // Either argument may be null.
        super(message, cause);
    }
}
