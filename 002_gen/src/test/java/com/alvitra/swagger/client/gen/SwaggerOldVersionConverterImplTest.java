/*
 * Feeds Swagger 1.2 documents to the converter and checks the two kinds of result: a resource
 * listing comes back as a ResourceListingLocal, and an API declaration as a Swagger 2.0 model.
 * Text that is cut short must fail with IOException.
 */
package com.alvitra.swagger.client.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alvitra.sef.network.http.server.swagger.clientgen.ResourceListingLocal;
import com.alvitra.sef.network.http.server.swagger.clientgen.SwaggerOldVersionConverter;

import io.swagger.models.Swagger;
import io.swagger.util.Json;

import java.io.IOException;

import org.junit.Test;

/**
 * Swagger 1.x conversion as WebServerOapiOperations.convertSwaggerJsonToSchema runs it: the plug-in
 * class loaded by name and given the document with its parsed tree.
 */
public class SwaggerOldVersionConverterImplTest
{
	private Object convert(String json) throws Exception
	{
		SwaggerOldVersionConverter converter = (SwaggerOldVersionConverter)
			Class.forName("com.alvitra.swagger.client.gen.SwaggerOldVersionConverterImpl").getDeclaredConstructor().newInstance();
		// Passes both the raw text and Jackson's tree of it; the result is an Object because its
		// type depends on the kind of document.
		return converter.convert(json, Json.mapper().readTree(json));
	}

	@Test
	public void convertsResourceListing() throws Exception
	{
		// A listing only points at API paths, with no operations or models.
		ResourceListingLocal listing = (ResourceListingLocal) convert(
			"{\"apiVersion\":\"1.0\",\"swaggerVersion\":\"1.2\",\"apis\":[{\"path\":\"/pet\",\"description\":\"Pets\"}]," +
			"\"info\":{\"title\":\"Pet Store\",\"license\":\"Apache 2.0\",\"licenseUrl\":\"http://localhost/license\"}}");
		assertEquals("1.2", listing.getSwaggerVersion());
		assertEquals("Pet Store", listing.getInfo().getTitle());
		// The top-level apiVersion must end up as the info version, and the license string as the
		// license name.
		assertEquals("1.0", listing.getInfo().getVersion());
		assertEquals("Apache 2.0", listing.getInfo().getLicense().getName());
		assertEquals(1, listing.getApis().size());
		assertEquals("/pet", listing.getApis().get(0).getPath());
		assertEquals("Pets", listing.getApis().get(0).getDescription());
	}

	@Test
	public void convertsApiDeclarationToSwagger20() throws Exception
	{
		Swagger swagger = (Swagger) convert(
			"{\"apiVersion\":\"1.0\",\"swaggerVersion\":\"1.2\",\"basePath\":\"http://localhost:7890/api\",\"resourcePath\":\"/pet\"," +
			"\"apis\":[{\"path\":\"/pet/{petId}\",\"operations\":[{\"method\":\"GET\",\"nickname\":\"getPetById\",\"type\":\"Pet\"," +
			"\"parameters\":[{\"name\":\"petId\",\"required\":true,\"type\":\"integer\",\"format\":\"int64\",\"paramType\":\"path\"}]}]}]," +
			"\"models\":{\"Pet\":{\"id\":\"Pet\",\"properties\":{\"name\":{\"type\":\"string\"}}}}}");
		assertEquals("2.0", swagger.getSwagger());
		assertEquals("/api", swagger.getBasePath());
		// A 1.2 nickname becomes the operation's operationId, and the models become definitions.
		assertEquals("getPetById", swagger.getPath("/pet/{petId}").getGet().getOperationId());
		assertNotNull(swagger.getDefinitions().get("Pet"));
	}

	@Test(expected = IOException.class)
	public void unreadableDocumentFails() throws Exception
	{
		// Made directly instead of by name and given no tree, so the truncated text alone must
		// raise the IOException.
		SwaggerOldVersionConverter converter = new SwaggerOldVersionConverterImpl();
		converter.convert("{\"swaggerVersion\":", null);
	}
}
