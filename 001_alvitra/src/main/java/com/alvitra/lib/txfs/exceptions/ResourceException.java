package com.alvitra.lib.txfs.exceptions;

/**
 * A file or folder that a transaction works on cannot be locked, created, copied, moved or
 * restored.
 */
public class ResourceException extends TransactionException {

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
