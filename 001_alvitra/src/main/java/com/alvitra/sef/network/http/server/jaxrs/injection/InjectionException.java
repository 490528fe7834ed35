/*
 * Unchecked exception for injection failures, optionally wrapping the reflective cause.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

public class InjectionException extends RuntimeException {

	public InjectionException(String message, Exception cause) {
		super(message, cause);
	}

	public InjectionException(String message) {
		super(message);
	}
}
