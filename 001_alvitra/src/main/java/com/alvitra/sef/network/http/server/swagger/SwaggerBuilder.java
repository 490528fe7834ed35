package com.alvitra.sef.network.http.server.swagger;

import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;

import io.swagger.models.Swagger;

/**
 * Implementations receive the connection and acceptor configuration through the setters before
 * build is called.
 */
public interface SwaggerBuilder {

    void setConnection(HTTPServerFabricConnection connection);

    void setAcceptorConfiguration(HTTPAcceptorConfiguration acceptorConfiguration);
    /**
     * Build swagger connector definition.
     *
     * @return Swagger model.
     */
    Swagger build()
            throws SwaggerBuilderException;

    /**
     * Build definitions and paths.
     *
     * @param swagger Swagger model. Initial swagger template.
     * @return The same model with added information.
     */
    Swagger build(Swagger swagger)
            throws SwaggerBuilderException;
}
