/*
 * Unchecked exception that wraps key generation and key decoding failures together with their
 * cause.
 */
package com.alvitra.sef.keys;

public class SSSecurityKeyException extends RuntimeException {

    public SSSecurityKeyException(String message) {
        super(message);
    }

    public SSSecurityKeyException(String message, Throwable exception) {
        super(message, exception);
    }
}
