package com.alvitra.lib.txfs.exceptions;

/**
 * Failure of a file transaction or of one of its actions.
 */
public class TransactionException extends RuntimeException {

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
