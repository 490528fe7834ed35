package com.alvitra.sef.dii;

/**
 * This exception is thrown when operations on the callable objects cache or method invocation errors occur
 * on a server-side AccessibleObject.
 */
public class AccessibleObjectsCacheException extends Exception {

    /**
     * Creates a new exception.
     * @param msg the error message.
     */
    public AccessibleObjectsCacheException(String msg) {
        // Used for unknown object ids, unknown methods and missing argument objects.
        super(msg);
    }


    /**
     * Creates a new exception.
     * @param msg the error message.
     * @param cause the cause.
     */
    public AccessibleObjectsCacheException(String msg, Throwable cause) {
        // Used when a checked exception from an invoked method is rethrown with its message and
        // cause.
        super(msg, cause);
    }
}
