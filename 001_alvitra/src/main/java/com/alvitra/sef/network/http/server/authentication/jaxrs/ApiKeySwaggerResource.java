/*
 * Serves the API key swagger definition in the format the {type} path parameter picks, with a new
 * builder for each call of getSwaggerJaxrsBuilder.
 */
package com.alvitra.sef.network.http.server.authentication.jaxrs;

import com.alvitra.sef.network.http.server.jaxrs.swagger.AbstractSwaggerResource;
import com.alvitra.sef.network.http.server.jaxrs.swagger.SwaggerJaxrsBuilder;

import javax.ws.rs.Path;

/**
 * Matches only swagger.json and swagger.yaml.
 */
@Path("/swagger.{type:json|yaml}")
public class ApiKeySwaggerResource extends AbstractSwaggerResource {
    @Override
    protected SwaggerJaxrsBuilder getSwaggerJaxrsBuilder() {
        return new ApiKeySwaggerJaxrsBuilder();
    }
}
