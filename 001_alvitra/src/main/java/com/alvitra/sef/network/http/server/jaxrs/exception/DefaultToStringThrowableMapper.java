package com.alvitra.sef.network.http.server.jaxrs.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * The last resort of a mappers chain: the exception and its causes as plain text, one per line,
 * so that the answer needs no serializer. The status is the one of a WebApplicationException's
 * response, else 500.
 */
public class DefaultToStringThrowableMapper implements ExceptionMapper<Throwable> {

	@Override
	public Response toResponse(Throwable exception) {
		int status = 500;
		if (exception instanceof WebApplicationException && ((WebApplicationException) exception).getResponse() != null) {
			status = ((WebApplicationException) exception).getResponse().getStatus();
		}

		StringBuilder text = new StringBuilder(String.valueOf(exception));
		for (String cause : AbstractExceptionMapper.getCauses(exception)) {
			text.append('\n').append(cause);
		}

		return Response.status(status).entity(text.toString()).type(MediaType.TEXT_PLAIN_TYPE).build();
	}
}
