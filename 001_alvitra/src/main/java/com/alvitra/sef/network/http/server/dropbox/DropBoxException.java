/*
 * A runtime exception for DropBox requests that carries an HTTP status and a state string, which
 * DropBoxExceptionMapper copies into the error response.
 */
package com.alvitra.sef.network.http.server.dropbox;

public class DropBoxException extends RuntimeException {

    public static final int BAD_REQUEST_STATUS = 400;
    public static final int FORBIDDEN_STATUS = 403;
    public static final int NOT_FOUND_STATUS = 404;
    public static final int INVALID_ARGUMENTS_STATUS = 406;
    public static final int SERVER_ERROR_STATUS = 406;

    /**
     * Until set, state is "0000" and status is SERVER_ERROR_STATUS.
     */
    private String state = "0000";
    private int status = SERVER_ERROR_STATUS;

    public DropBoxException(String message) {
        super(message);
    }

    public DropBoxException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Setters return this so a throw can chain them, e.g. new DropBoxException("no
     * file").status(NOT_FOUND_STATUS).
     */
    public DropBoxException state(String state) {
        this.state = state;
        return this;
    }

    public String state() {
        return state;
    }

    public DropBoxException status(int status) {
        this.status = status;
        return this;
    }

    public int status() {
        return status;
    }

}
