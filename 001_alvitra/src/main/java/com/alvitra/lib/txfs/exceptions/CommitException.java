package com.alvitra.lib.txfs.exceptions;

/**
 * The commit of a file transaction failed; the message tells which recovery was started.
 */
public class CommitException extends TransactionException {

    public CommitException(String message, Throwable cause) {
        super(message, cause);
    }
}
