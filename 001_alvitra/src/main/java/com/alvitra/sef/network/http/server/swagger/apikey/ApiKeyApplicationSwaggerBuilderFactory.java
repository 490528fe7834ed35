/*
 * Creates an ApiKeyApplicationSwaggerBuilder per request, taking the application id from the URI
 * parameter named by applicationIdParameter and the client from getClientParameter. The factory
 * passes itself so the builder can later ask it for the servlet its sub-factories need.
 */
package com.alvitra.sef.network.http.server.swagger.apikey;

import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerServlet;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import javax.servlet.ServletException;

public class ApiKeyApplicationSwaggerBuilderFactory extends SwaggerServlet.AbstractSwaggerBuilderFactory {
    private static final String applicationIdParameter = "applicationId";

    @Override
    public SwaggerBuilder create(FabricHTTPRequest url, HTTPServerFabricConnection fabricConnection) throws ServletException, ServletError {
        return new ApiKeyApplicationSwaggerBuilder(url.getUriParameter(applicationIdParameter), this, getClientParameter(url));
    }
}
