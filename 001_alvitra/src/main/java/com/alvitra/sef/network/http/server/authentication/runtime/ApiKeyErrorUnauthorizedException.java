/*
 * Unchecked API key error that HTTPAuthenticationManagerImpl throws when credentials are missing,
 * authentication fails or user lookup fails.
 */
package com.alvitra.sef.network.http.server.authentication.runtime;

public class ApiKeyErrorUnauthorizedException extends ApiKeyErrorException {

	public ApiKeyErrorUnauthorizedException(String message) {
		super(message);
	}

	public ApiKeyErrorUnauthorizedException(String message, Exception exception) {
		super(message, exception);
	}

}
