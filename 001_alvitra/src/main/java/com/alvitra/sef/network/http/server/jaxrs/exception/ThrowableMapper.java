/*
 * Maps any throwable to status 500; the message and cause chain are filled in by the base class.
 */
package com.alvitra.sef.network.http.server.jaxrs.exception;

public class ThrowableMapper extends AbstractExceptionMapper<Throwable>{

	@Override
	protected void doInitError(HttpResourceError error, Throwable exception) {
		error.setStatus(500);		
	}

}
