/*
 * Unchecked API key error that carries only a message and extends ApiKeyErrorException.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

public class ApiKeyErrorInvalidArgumentsException extends ApiKeyErrorException {

	public ApiKeyErrorInvalidArgumentsException(String message) {
		super(message);
	}

}
