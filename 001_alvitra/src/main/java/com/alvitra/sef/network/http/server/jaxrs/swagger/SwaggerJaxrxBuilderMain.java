package com.alvitra.sef.network.http.server.jaxrs.swagger;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.alvitra.sef.network.http.server.authentication.jaxrs.ApiKeySwaggerJaxrsBuilder;
import com.alvitra.sef.network.http.server.dropbox.DropBoxSwaggerJaxrsBuilder;
import com.alvitra.sef.network.http.server.swagger.clientgen.SwaggerClientGenSwaggerJaxrsBuilder;

import io.swagger.models.Swagger;
import io.swagger.util.Json;
import io.swagger.util.Yaml;

import java.io.File;
import java.nio.file.Paths;

/**
 * A main class for generating Swagger definitions and saving them on disk.
 * This is used mainly to create static Swagger json/yaml definitions.
 * These will be deployed in the war or jar file.
 * <p>
 * The Swagger builder should be called after all JAXRS resources are updated and build.
 *
 */
public class SwaggerJaxrxBuilderMain
{
	private String basePath;

	/**
	 * Constructor.
	 * @param basePath Base path
	 */
	public SwaggerJaxrxBuilderMain(String basePath)
	{
		this.basePath = basePath;
	}

	/**
	 * Build all swagger definitions.
	 * The definitions will be generated under a base path,
	 * in a path that reflects the package of the implementation.
	 * @throws Exception 
	 */
	private void buildAll() throws Exception
	{
		// Each builder writes into a directory named after its own package, which is the same
		// location getSwaggerContent reads from at run time.
		build(new DropBoxSwaggerJaxrsBuilder());
		build(new ApiKeySwaggerJaxrsBuilder());
		build(new SwaggerClientGenSwaggerJaxrsBuilder());
	}

	/**
	 * Build a swagger definition.
	 * @param builder Swagger JAXRS builder
	 * @throws Exception 
	 */
	private void build(SwaggerJaxrsBuilder builder) throws Exception
	{
		try
		{
			// The definition is built before the directory is created, so a failed build leaves no
			// directory behind.
			Swagger swagger = builder.build();
			(new File(getPath(builder))).mkdirs();
			save(Yaml.pretty(), builder, swagger, "yaml");
			// The YAML and JSON files are written from the same in-memory definition, so the two
			// formats stay consistent.
			save(Json.pretty(), builder, swagger, "json");
		}
		catch(Exception exception)
		{
			System.err.println("Failed to build swagger definition for '" + builder.getClass() + "'.");
			exception.printStackTrace(System.err);
			// The exception is rethrown after logging, so the first failing builder stops the
			// remaining builds and main ends with an error.
			throw exception;
		}
	}

	private void save(ObjectWriter writer, SwaggerJaxrsBuilder builder, Swagger swagger, String type) throws Exception
	{
		try
		{
			// The file name uses the lowercase type, which matches what the resource looks up when
			// it is asked for "json" or "yaml".
			File file = Paths.get(getPath(builder), "swagger." + type).toFile();
			System.out.println("Writing swagger " + type + " definition to " + file.getAbsolutePath());
			writer.writeValue(file, swagger);
		}
		catch(Exception exception)
		{
			System.err.println("Failed to build swagger " + type + " definition for '" + builder.getClass() + "'.");
			exception.printStackTrace(System.err);
			throw exception;
		}
	}

	private String getPath(SwaggerJaxrsBuilder builder)
	{
		String path = builder.getClass().getPackage().getName().replaceAll("\\.", "/");
		// A relative base path is resolved against the working directory of the process.
		return Paths.get(basePath, path).toAbsolutePath().toString();
	}

	/**
	 * Main function.
	 * @param args Target base path
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception
	{
		// Exactly one argument, the target base path, is required; anything else prints usage and
		// exits without generating anything.
		if (args.length != 1)
		{
			System.err.println("Usage: builder <target base path>");
			return;
		}

		System.out.println("Generating swagger definitions and save them to '" + args[0] + "'...");
		new SwaggerJaxrxBuilderMain(args[0]).buildAll();
		System.out.println("Swagger definitions generated and saved.");
	}

}
