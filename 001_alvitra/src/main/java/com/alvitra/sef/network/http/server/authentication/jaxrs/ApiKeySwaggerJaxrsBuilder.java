/*
 * Describes the API key service for swagger: its single documented resource class, its title and
 * description, and a base path shared with ApiKeyConfigurator's servlet mapping.
 */
package com.alvitra.sef.network.http.server.authentication.jaxrs;

import com.alvitra.sef.network.http.server.jaxrs.swagger.AbstractSwaggerJaxrsBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ApiKeySwaggerJaxrsBuilder extends AbstractSwaggerJaxrsBuilder {
    @Override
    protected Set<Class<?>> getClasses() {
        // A new set on each call, so callers may change it.
        return new HashSet<>(Arrays.asList(ApiKeyTokenResource.class));
    }

    @Override
    protected String getTitle() {
        return "AlviTra API Key Security";
    }

    @Override
    protected String getDescription() {
        return "AlviTra API Key tokens to access web applications.";
    }

    @Override
    protected String getBasePath() {
        // Reuses the constant, so the documented base path follows the servlet mapping.
        return ApiKeyConfigurator.API_KEY_PATH;
    }
}
