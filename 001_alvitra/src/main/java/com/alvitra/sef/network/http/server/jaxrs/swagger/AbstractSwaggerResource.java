package com.alvitra.sef.network.http.server.jaxrs.swagger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;

import io.swagger.annotations.ApiOperation;
import io.swagger.jaxrs.ext.SwaggerExtension;
import io.swagger.jaxrs.ext.SwaggerExtensions;
import io.swagger.models.Swagger;
import io.swagger.util.Json;
import io.swagger.util.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.PathParam;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Swagger JAX-RX abstract resource.
 * 
 */
public abstract class AbstractSwaggerResource
{
	@Context
	private ServletContext context;
	
	/**
	 * This runs once per class load, and only when the Swagger JAX-RS reader can be loaded.
	 */
	static
	{
		/*
		 * NOTE: The extension is required only when the Swagger definition is to be generated
		 * at run time. The extension is aimed to make swagger 'multipart/form-data' and
		 * definitions to work together.
		 */
		if (buildInRuntime())
		{
			ArrayList<SwaggerExtension> extensions = new ArrayList<>(SwaggerExtensions.getExtensions());
			// The extension is inserted at index 0, so it sees parameters before the existing
			// extensions in the chain.
			extensions.add(0, new SwaggerParameterExtension());
			SwaggerExtensions.setExtensions(extensions);
		}
	}
	
	/**
	 * Get swagger json or yaml definition.
	 * @param type Type in which swagger is requested (json or yaml)
	 * @return Response
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON, "application/yaml"})
	@ApiOperation(value = "The swagger definition in either JSON or YAML", hidden = true)
	public Response get(@PathParam("type") String type)
	{
		// Any type other than "yaml" (ignoring case and surrounding spaces), including null, is
		// served as JSON.
		return Response.ok()
		.entity(buildSwaggerContent(type))
		.type(type != null && (type.trim().equalsIgnoreCase("yaml")) ? "application/yml" : MediaType.APPLICATION_JSON)
		.build();
	}
	
	/**
	 * Get attribute name.
	 * @param type Attribute type
	 * @return Attribute name
	 */
	private String getAttributeName(String type)
	{
		// The key includes the concrete resource class name, so each resource and format gets its
		// own cache entry in the servlet context.
		return getClass().getName() + "." + type;
	}

	/**
	 * Build Swagger content.
	 * @param type Swagger format type: json or yaml
	 * @return Swagger definition
	 */
	private String buildSwaggerContent(String type)
	{
		// Serialized content is cached in the servlet context, so the definition is built once per
		// format; later changes are not seen until the context is reset.
		String content = (String)context.getAttribute(getAttributeName(type));
		if (content != null)
		{
			return content;
		}
		
		Swagger swagger = buildSwagger(type);
		
		try
		{
			ObjectWriter mapper = null;
			if (type != null && type.trim().equalsIgnoreCase("yaml"))
			{
				mapper = Yaml.pretty();
				
			}
			else
			{
				mapper = Json.pretty();
			}
			content = mapper.writeValueAsString(swagger);
			// Concurrent first requests may each build and store the content, and the last write
			// wins.
			context.setAttribute(getAttributeName(type), content);
		}
		catch(JsonProcessingException exception)
		{
			throw new javax.ws.rs.ProcessingException("Swagger serialization error.", exception);
		}
		
		return content;
	}
	
	/**
	 * Build a Swagger definition.
	 * @param type Content type: json or yaml
	 * @return Swagger definition
	 * @throws javax.ws.rs.ProcessingException 
	 */
	private Swagger buildSwagger(String type)
	{
		// Configure
		SwaggerJaxrsBuilder builder = getSwaggerJaxrsBuilder();
		// The acceptor configuration is read from the servlet context on every uncached build.
		builder.setAcceptorConfiguration((HTTPAcceptorConfiguration)context.getAttribute(HTTPAcceptorConfiguration.ATTRIBUTE));
		
		// If build in run-time, create the swagger definition in run-time
		if (buildInRuntime())
		{
			try
			{
				return builder.build();
			}
			catch(SwaggerBuilderException exception)
			{
				throw new javax.ws.rs.ProcessingException("Swagger build error.", exception);
			}
		}

		// If build in deployment, load the swagger definition from swagger file
		String content = getSwaggerContent(type);

		// Read the swagger file
		ObjectReader mapper;
		if (type != null && type.trim().equalsIgnoreCase("yaml"))
		{
			mapper = Yaml.mapper().reader();
		}
		else
		{
			mapper = Json.mapper().reader();
		}
				
		Swagger swagger = null;
		mapper = mapper.withType(Swagger.class);
		try
		{
			swagger = mapper.readValue(content);
		}
		catch(IOException exception)
		{
			throw new javax.ws.rs.ProcessingException("Swagger deserialization error.", exception);
		}
		
		// Configure
		try
		{
			// init overrides host, security, info, base path, consumes and produces from the
			// static file with values for the running deployment.
			builder.init(swagger);
		}
		catch(SwaggerBuilderException exception)
		{
			// This is not a severe condition.
			Trace.logError(this, "Swagger initialization error.");
			// If init fails, the definition is still served as it was read from the file.
			Trace.logException(this, exception, true);
		}
		
		return swagger;
	}
	
	/**
	 * Check if build in run-time.
	 * @return True/false
	 */
	public static boolean buildInRuntime()
	{
		// Build during run time only if the builder will be available
		try
		{
			// Any failure to load, including linkage errors, means the definition is loaded from a
			// packaged file instead of being built.
			AbstractSwaggerResource.class.getClassLoader().loadClass("io.swagger.jaxrs.Reader");
		}
		catch(Throwable t)
		{
			return false;
		}
		return true;
	}

	/**
	 * Get swagger JAXRS builder.
	 * @return Swagger JAXRS builder
	 */
	protected abstract SwaggerJaxrsBuilder getSwaggerJaxrsBuilder();

	/**
	 * Get swagger contents.
	 * @param type Content type: json or yaml
	 * @return Swagger definition
	 */
	private String getSwaggerContent(String type)
	{
		Class<? extends SwaggerJaxrsBuilder> classType = getSwaggerJaxrsBuilder().getClass();
		// For example, a builder in package a.b with type "json" resolves to "a/b/swagger.json" on
		// the builder's class loader.
		String swaggerFilename = classType.getPackage().getName().replaceAll("\\.", "/") + "/swagger." + type;
		InputStream inputStream = classType.getClassLoader().getResourceAsStream(swaggerFilename);
		if (inputStream == null)
		{
			throw new javax.ws.rs.ProcessingException("Swagger resource '" + swaggerFilename + "' not found.");
		}
		try
		{
			// The bytes are decoded with the platform default charset.
			return new String(FileIOUtils.getStreamContent(inputStream, -1L));
		}
		catch(UtilitiesException exception)
		{
			throw new javax.ws.rs.ProcessingException("Failed to read swagger resource '" + swaggerFilename + "' not found.", exception);
		}
	}
}
