package com.alvitra.lib.reflection;

/**
 * An object cannot be created, or one of its fields cannot be found, read or written.
 */
public class ObjectAccessException extends RuntimeException {

    public ObjectAccessException(String message) {
        super(message);
    }

    public ObjectAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
