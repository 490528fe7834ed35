/*
 * Serves the DropBox Swagger definition as swagger.json or swagger.yaml, built with a new
 * DropBoxSwaggerJaxrsBuilder each time the base class asks for one.
 */
package com.alvitra.sef.network.http.server.dropbox;

import com.alvitra.sef.network.http.server.jaxrs.swagger.AbstractSwaggerResource;
import com.alvitra.sef.network.http.server.jaxrs.swagger.SwaggerJaxrsBuilder;

import javax.ws.rs.Path;

@Path("/swagger.{type:json|yaml}")
public class DropBoxSwaggerResource extends AbstractSwaggerResource {
    @Override
    protected SwaggerJaxrsBuilder getSwaggerJaxrsBuilder() {
        return new DropBoxSwaggerJaxrsBuilder();
    }
}
