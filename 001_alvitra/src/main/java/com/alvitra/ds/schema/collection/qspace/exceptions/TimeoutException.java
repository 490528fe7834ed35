/*
 * Unchecked exception holding only a caller-supplied message, separate from
 * java.util.concurrent.TimeoutException despite the shared simple name.
 */
package com.alvitra.ds.schema.collection.qspace.exceptions;

public class TimeoutException extends RuntimeException {
    public TimeoutException(String msg) {
        super(msg);
    }
}
