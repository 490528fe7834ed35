package com.alvitra.lib.txfs.exceptions;

/**
 * The rollback of a file transaction failed.
 */
public class RollbackException extends TransactionException {

    public RollbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
