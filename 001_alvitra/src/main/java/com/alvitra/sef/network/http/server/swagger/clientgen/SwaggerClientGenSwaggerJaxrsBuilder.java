/*
 * Describes the client-generator API to Swagger: the single resource class
 * SwaggerClientGenResource, a title, a description and the base path "/swagger/v2/client/gen".
 */
package com.alvitra.sef.network.http.server.swagger.clientgen;

import com.alvitra.sef.network.http.server.jaxrs.swagger.AbstractSwaggerJaxrsBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SwaggerClientGenSwaggerJaxrsBuilder extends AbstractSwaggerJaxrsBuilder {
    @Override
    protected Set<Class<?>> getClasses() {
        // The set returned here decides which JAX-RS classes are scanned into the generated
        // Swagger document.
        return new HashSet<>(Arrays.asList(SwaggerClientGenResource.class));
    }

    @Override
    protected String getTitle() {
        return "AlviTra Swagger Client Generator";
    }

    @Override
    protected String getDescription() {
        return "AlviTra Swagger Client Generator.";
    }

    @Override
    protected String getBasePath() {
        return "/swagger/v2/client/gen";
    }
}
