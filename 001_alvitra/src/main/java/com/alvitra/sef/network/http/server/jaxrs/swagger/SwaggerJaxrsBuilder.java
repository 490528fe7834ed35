package com.alvitra.sef.network.http.server.jaxrs.swagger;

import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;

import io.swagger.models.Swagger;

/**
 * A swagger java builder.
 *
 */
public interface SwaggerJaxrsBuilder
{
	/**
	 * Set acceptor configuration.
	 * @param acceptorConfiguration Acceptor configuration
	 */
	void setAcceptorConfiguration(HTTPAcceptorConfiguration acceptorConfiguration);
	
	/**
	 * Initialize a Swagger bean definition.
	 * @param swagger Swagger definition
	 * @throws SwaggerBuilderException 
	 */
	void init(final Swagger swagger) throws SwaggerBuilderException;
	
	/**
	 * Build a swagger definition.
	 * @return Swagger definition
	 * @throws SwaggerBuilderException 
	 */
	Swagger build() throws SwaggerBuilderException;
}
