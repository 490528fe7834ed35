/*
 * Copies the status and state of a DropBoxException into the HttpResourceError the base mapper
 * builds, so values chained on the exception reach the response.
 */
package com.alvitra.sef.network.http.server.dropbox;

import com.alvitra.sef.network.http.server.jaxrs.exception.AbstractExceptionMapper;
import com.alvitra.sef.network.http.server.jaxrs.exception.HttpResourceError;

import javax.ws.rs.ext.Provider;

@Provider
public class DropBoxExceptionMapper extends AbstractExceptionMapper<DropBoxException> {

    @Override
    protected void doInitError(HttpResourceError error, DropBoxException exception) {
        error.setStatus(exception.status());
        error.setState(exception.state());
    }

}
