/*
 * Unchecked base exception for API key errors, carrying a message and optionally a cause.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

public class ApiKeyErrorException extends RuntimeException {
	public ApiKeyErrorException(String message) {
		super(message);
	}

	public ApiKeyErrorException(String message, Throwable exception) {
		super(message, exception);
	}

}
