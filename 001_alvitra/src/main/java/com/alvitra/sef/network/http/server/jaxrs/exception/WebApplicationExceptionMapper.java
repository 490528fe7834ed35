/*
 * Reuses the status of the response carried by a WebApplicationException, for example 404, and
 * falls back to 500 when no response is attached.
 */
package com.alvitra.sef.network.http.server.jaxrs.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

@Provider
public class WebApplicationExceptionMapper extends AbstractExceptionMapper<WebApplicationException> {

	@Override
	protected void doInitError(HttpResourceError error, WebApplicationException exception) {
		error.setStatus((exception.getResponse() != null) ? exception.getResponse().getStatus() : 500);		
	}
}
