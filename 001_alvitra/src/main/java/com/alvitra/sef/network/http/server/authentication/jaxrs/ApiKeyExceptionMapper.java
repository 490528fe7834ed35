/*
 * Sets only the HTTP status on the error object the base mapper passes in for an
 * ApiKeyErrorException.
 */
package com.alvitra.sef.network.http.server.authentication.jaxrs;

import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorException;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorInvalidArgumentsException;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorUnauthorizedException;
import com.alvitra.sef.network.http.server.jaxrs.exception.AbstractExceptionMapper;
import com.alvitra.sef.network.http.server.jaxrs.exception.HttpResourceError;

import javax.ws.rs.ext.Provider;

/**
 * API key errors get the statuses ApiKeyTokenResource declares: 401 unauthorized, 405 invalid
 * arguments, 406 for other errors.
 */
@Provider
public class ApiKeyExceptionMapper extends AbstractExceptionMapper<ApiKeyErrorException> {

    @Override
    protected void doInitError(HttpResourceError error, ApiKeyErrorException exception) {
        // The unauthorized check comes first, so an exception that is an instance of both
        // subclasses gets 401.
        if (exception instanceof ApiKeyErrorUnauthorizedException) {
            error.setStatus(401);
        } else if (exception instanceof ApiKeyErrorInvalidArgumentsException) {
            error.setStatus(405);
        } else {
            // ApiKeyErrorException itself and any other subclass land here; for example, a new
            // error type gets 406 until it has its own branch.
            error.setStatus(406);
        }
    }
}
