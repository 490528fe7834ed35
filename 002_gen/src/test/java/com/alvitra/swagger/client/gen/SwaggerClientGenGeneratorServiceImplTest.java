/*
 * Generates client code from one small Swagger 2.0 definition through the service interface. It
 * checks the folder that comes back, the zip made of that folder, the names derived from the
 * definition's title, and the 400 errors for bad input.
 */
package com.alvitra.swagger.client.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvitra.lib.utils.ZipUtils;
import com.alvitra.sef.network.http.server.swagger.clientgen.SwaggerClientGenGeneratorService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.ws.rs.ClientErrorException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Client generation as the node's SwaggerClientGenServiceIml runs it: the plug-in class loaded by
 * name, generate() into a temporary directory, the result zipped with ZipUtils.
 */
public class SwaggerClientGenGeneratorServiceImplTest
{
	/**
	 * One GET operation on /pets/{id} that returns the Pet model; the folder, artifact and package
	 * names checked below come from the title My HTTPServer API.
	 */
	static final String DEFINITION =
		"{\"swagger\":\"2.0\",\"info\":{\"title\":\"My HTTPServer API\",\"version\":\"1.0.0\"},\"basePath\":\"/api\"," +
		"\"paths\":{\"/pets/{id}\":{\"get\":{\"operationId\":\"getPet\"," +
		"\"parameters\":[{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"type\":\"integer\",\"format\":\"int64\"}]," +
		"\"responses\":{\"200\":{\"description\":\"a pet\",\"schema\":{\"$ref\":\"#/definitions/Pet\"}}}}}}," +
		"\"definitions\":{\"Pet\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"integer\",\"format\":\"int64\"},\"name\":{\"type\":\"string\"}}}}}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path generate(String definition, String lang, String properties) throws Exception
	{
		// The implementation is made by reflection through its no-argument constructor and cast to
		// the interface, so it needs such a constructor.
		SwaggerClientGenGeneratorService service = (SwaggerClientGenGeneratorService)
			Class.forName("com.alvitra.swagger.client.gen.SwaggerClientGenGeneratorServiceImpl").getDeclaredConstructor().newInstance();
		return service.generate(definition, lang, properties, tmp.getRoot().toPath());
	}

	@Test
	public void generatesJavaClientZip() throws Exception
	{
		Path appDirectory = generate(DEFINITION, "java", "");
		// With no appName, the folder takes the title exactly as it is, space included.
		assertEquals(tmp.getRoot().toPath().resolve("My HTTPServer API"), appDirectory);

		File zip = new File(tmp.getRoot(), "client.zip");
		ZipUtils.compress(appDirectory.toFile(), zip);
		try (ZipFile zipFile = new ZipFile(zip))
		{
			List<String> names = Collections.list(zipFile.entries()).stream().map(e -> e.getName()).toList();
			assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("com/alvitra/swagger/client/api/DefaultApi.java")));
			assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("com/alvitra/swagger/client/model/Pet.java")));
			// The entry name is plain pom.xml, so ZipUtils is expected to store names relative to
			// the folder it compresses.
			assertTrue(names.toString(), names.contains("pom.xml"));
		}
		String pom = new String(Files.readAllBytes(appDirectory.resolve("pom.xml")));
		// For example, My HTTPServer API becomes my-http-server-api, between the stswagger-client-
		// prefix and the -java language suffix.
		assertTrue(pom.contains("<artifactId>stswagger-client-my-http-server-api-java</artifactId>"));
	}

	@Test
	public void propertiesOverrideDefaults() throws Exception
	{
		// appName from the properties names the folder; packageName comes from the title
		Path appDirectory = generate(DEFINITION, "python", "{\"appName\":\"petapp\"}");
		assertEquals(tmp.getRoot().toPath().resolve("petapp"), appDirectory);
		// The same title becomes the Python package name my_http_server_api.
		assertTrue(Files.isRegularFile(appDirectory.resolve("my_http_server_api/api_client.py")));
	}

	private void assertBadRequest(String definition, String properties) throws Exception
	{
		try
		{
			generate(definition, "python", properties);
			fail("no error");
		}
		catch (ClientErrorException ex)
		{
			// Bad input must come out as a JAX-RS client error with status 400; any other
			// exception escapes and fails the test.
			assertEquals(400, ex.getResponse().getStatus());
		}
	}

	@Test
	public void badDefinitionIsBadRequest() throws Exception
	{
		assertBadRequest("not a definition {", "");
		// A Swagger 1.2 document, which has no swagger field, is refused in the same way as text
		// that does not parse.
		assertBadRequest("{\"swaggerVersion\":\"1.2\",\"apis\":[]}", "");
	}

	@Test
	public void badPropertiesAreBadRequest() throws Exception
	{
		// Properties must be a JSON object, so an array is refused.
		assertBadRequest(DEFINITION, "[\"appName\"]");
		// An appName that climbs out of the output root is refused, and nothing may be created
		// beside the temporary root.
		assertBadRequest(DEFINITION, "{\"appName\":\"../outside\"}");
		assertTrue(!new File(tmp.getRoot().getParentFile(), "outside").exists());
	}
}
