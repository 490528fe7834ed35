package com.alvitra.sef.network.http.server.authentication.jwt;

/**
 * An exception thrown when building, decoding or verifying a JWT fails.
 **/
public class JWTException extends RuntimeException {

    public JWTException(String messgae, Throwable exception) {
        super(messgae, exception);
    }

    public JWTException(String message) {
        super(message);
    }
}
