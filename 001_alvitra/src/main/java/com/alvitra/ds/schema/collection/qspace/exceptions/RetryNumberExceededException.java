/*
 * Unchecked exception that carries only the message the caller supplies.
 */
package com.alvitra.ds.schema.collection.qspace.exceptions;

public class RetryNumberExceededException extends RuntimeException {
    public RetryNumberExceededException(String msg) {
        super(msg);
    }
}
