/*
 * Unchecked exception for HTTP fabric failures. Its text also shows the cause's message when there
 * is one.
 */
package com.alvitra.cli.http;

/**
 * Runtime Http Fabric Exceptions.
 */
public class HTTPFabricException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HTTPFabricException(String message) {
		super(message);
	}

	public HTTPFabricException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The cause must not be null, because its message is read to become this exception's message.
	 */
	public HTTPFabricException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	@Override
	public String toString() {
		return "HTTP Fabric Exception: " + getMessage() + ((getCause() == null || getCause().getMessage() == null) ? "" : " Cause: " + getCause().getMessage());
	}
}
