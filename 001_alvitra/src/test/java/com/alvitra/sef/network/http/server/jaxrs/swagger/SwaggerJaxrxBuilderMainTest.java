/*
 * Runs the swagger builder's main with a temporary folder as its only argument. It checks that,
 * for each of the three packages under BASE, the builder wrote a swagger.json and a swagger.yaml
 * that both parse into Swagger 2.0 models of the same API. A second test checks that the same
 * resources are already on the test class path.
 */
package com.alvitra.sef.network.http.server.jaxrs.swagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import io.swagger.models.Swagger;
import io.swagger.util.Json;
import io.swagger.util.Yaml;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J26: the build tool writes the swagger.json/yaml resources that AbstractSwaggerResource reads
 * from the package of each builder.
 */
public class SwaggerJaxrxBuilderMainTest
{
	private static final String BASE = "com/alvitra/sef/network/http/server/";
	private static final String[] PACKAGES = {"dropbox", "authentication/jaxrs", "swagger/clientgen"};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesSwaggerDefinitionsThatParse() throws Exception
	{
		SwaggerJaxrxBuilderMain.main(new String[] {folder.getRoot().getPath()});

		for (String pkg : PACKAGES)
		{
			File dir = new File(folder.getRoot(), BASE + pkg);
			Swagger json = Json.mapper().readValue(new File(dir, "swagger.json"), Swagger.class);
			Swagger yaml = Yaml.mapper().readValue(new File(dir, "swagger.yaml"), Swagger.class);
			assertEquals("2.0", json.getSwagger());
			assertFalse(pkg, json.getPaths().isEmpty());
			// The YAML copy must match the JSON one in base path and in its set of paths, and the
			// package name is the message, so a failure names the builder that wrote the bad pair.
			assertEquals(pkg, json.getBasePath(), yaml.getBasePath());
			assertEquals(pkg, json.getPaths().keySet(), yaml.getPaths().keySet());
		}
	}

	@Test
	public void buildPutsDefinitionsOnTheClasspath()
	{
		// The module's build runs the tool at process-classes into target/classes.
		for (String pkg : PACKAGES)
		{
			for (String type : new String[] {"json", "yaml"})
			{
				assertNotNull(pkg + " " + type, getClass().getClassLoader().getResource(BASE + pkg + "/swagger." + type));
			}
		}
	}
}
