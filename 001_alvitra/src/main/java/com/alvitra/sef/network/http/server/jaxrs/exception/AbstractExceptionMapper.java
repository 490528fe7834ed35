package com.alvitra.sef.network.http.server.jaxrs.exception;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public abstract class AbstractExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {

	@Override
	public Response toResponse(T exception) {
		HttpResourceError error = new HttpResourceError();

		setCauses(error, exception);

		// A null or empty message falls back to toString(), so the body always names at least the
		// exception class.
		String message = exception.getMessage();
		if (message == null || message.length() == 0) {
			error.setMessage(exception.toString());
		} else {
			error.setMessage(exception.getMessage());
		}

		// Runs after the message is set, so a subclass may overwrite it; it must also set the
		// status used for the response.
		doInitError(error, exception);

		return Response.status(error.getStatus()).entity(error).build();
	}

	protected abstract void doInitError(HttpResourceError error, T exception);

	/**
	 * Walks through the exception causes of the specified exception.
	 * 
	 * @param error
	 *            The error beans.
	 * @param exception
	 *            The exception to walk through.
	 */
	public static void setCauses(HttpResourceError error, Throwable exception) {
		error.setCauses(getCauses(exception).toArray(new String[] {}));
	}

	/**
	 * Walks through the exception causes of the specified exception.
	 * 
	 * @param exception
	 *            The exception to walk through.
	 * @return The ordered causes.
	 */
	public static List<String> getCauses(Throwable exception) {
		List<String> causes = new ArrayList<String>();

		// Stops at a null cause or a cause that points to itself, the usual end of a cause chain.
		while ((null != exception) && (null != exception.getCause()) && (exception.getCause() != exception)) {
			// Causes are listed nearest first; the exception itself is not included.
			causes.add(exception.getCause().toString());

			exception = exception.getCause();
		}

		return causes;
	}

}
