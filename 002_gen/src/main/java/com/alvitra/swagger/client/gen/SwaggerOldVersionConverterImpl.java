/*
 * Converts a pre-2.0 Swagger JSON document into a model object. convert parses the payload only
 * when no tree is passed in, then uses isResourceListing to pick a branch. A resource listing is
 * migrated and copied into a ResourceListingLocal with its info and API path and description
 * references. Anything else goes, as the raw payload string, to the nested SwaggerConverter, whose
 * overrides read listings and declarations from JSON text and migrate them before binding.
 */
package com.alvitra.swagger.client.gen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.swagger.clientgen.ApiListingReferenceLocal;
import com.alvitra.sef.network.http.server.swagger.clientgen.ResourceListingLocal;
import com.alvitra.sef.network.http.server.swagger.clientgen.SwaggerOldVersionConverter;

import io.swagger.models.Contact;
import io.swagger.models.Info;
import io.swagger.models.License;
import io.swagger.models.apideclaration.ApiDeclaration;
import io.swagger.models.auth.AuthorizationValue;
import io.swagger.models.resourcelisting.ApiListingReference;
import io.swagger.models.resourcelisting.ResourceListing;
import io.swagger.parser.SwaggerCompatConverter;
import io.swagger.report.MessageBuilder;
import io.swagger.transform.migrate.ApiDeclarationMigrator;
import io.swagger.transform.migrate.ResourceListingMigrator;
import io.swagger.util.Json;

import java.io.IOException;
import java.util.List;

public class SwaggerOldVersionConverterImpl implements SwaggerOldVersionConverter
{
	static
	{
		Trace.logInfo(SwaggerOldVersionConverterImpl.class, Version.getVersionString());
	}
	
	public SwaggerOldVersionConverterImpl()
	{ }
	
	@Override
	public Object convert(String payload, JsonNode jsonNodeTree) throws IOException
	{
		// A caller that has already parsed the payload can pass the tree to skip a second parse;
		// the tree serves only for the branch choice and the listing branch.
		if (jsonNodeTree == null)
			jsonNodeTree = Json.mapper().readTree(payload);
		
		if (isResourceListing(jsonNodeTree) == true)
		{
			// Migration reshapes the older JSON so it binds to ResourceListing in the convertValue
			// call that follows.
			jsonNodeTree = new ResourceListingMigrator().migrate(new MessageBuilder(), jsonNodeTree);
			ResourceListing resourceListing = Json.mapper().convertValue(jsonNodeTree, ResourceListing.class);
			ResourceListingLocal listingLocal = new ResourceListingLocal();
			listingLocal.setApiVersion(resourceListing.getApiVersion());
			listingLocal.setSwaggerVersion(resourceListing.getSwaggerVersion().toValue());
			// Only title, description, terms, contact URL and license are copied into Info, and
			// its version comes from the listing's apiVersion.
			listingLocal.setInfo
			(
				new Info()
					.version(resourceListing.getApiVersion())
					.title(resourceListing.getInfo().getTitle())
					.description(resourceListing.getInfo().getDescription())
					.termsOfService(resourceListing.getInfo().getTermsOfServiceUrl())
					.contact(new Contact().url(resourceListing.getInfo().getContact()))
					.license(new License().name(resourceListing.getInfo().getLicense()).url(resourceListing.getInfo().getLicenseUrl()))
			);
			
			// Each referenced API keeps just its path and description; operations are not read in
			// this branch.
			for (ApiListingReference api : resourceListing.getApis())
			{
				ApiListingReferenceLocal apiLocal = new ApiListingReferenceLocal();
				apiLocal.setPath(api.getPath());
				apiLocal.setDescription(api.getDescription());
				listingLocal.addApi(apiLocal);
			}
			
			return listingLocal;
		}
		else
		{
			return new SwaggerConverter().read(payload);
		}
	}
	
	private boolean isResourceListing(JsonNode jsonNodeTree)
	{
		// A document counts as a resource listing when it has a non-empty "apis" array whose first
		// entry has a "description" field; a missing or empty "apis" returns false, sending the
		// document to SwaggerConverter.
		JsonNode nodeApis = jsonNodeTree.get("apis");
		if ( nodeApis == null || (nodeApis.size() == 0) )
			return false;
		
		JsonNode api = nodeApis.get(0);
		
		return api != null && api.has("description");
	}
	
	static class SwaggerConverter extends SwaggerCompatConverter
	{
		@Override
		public ResourceListing readResourceListing(String obj, MessageBuilder messages, List<AuthorizationValue> auths)
		{
	        // Reads obj as JSON content, migrates it and binds it; any failure is rethrown
	        // unchecked with the original as its cause.
	        ResourceListing output = null;
	        JsonNode jsonNode = null;
	        try
	        {
	            jsonNode = Json.mapper().readTree(obj);
	            jsonNode = new ResourceListingMigrator().migrate(messages, jsonNode);
	            output = Json.mapper().convertValue(jsonNode, ResourceListing.class);
	        }
	        catch (Exception ex)
	        {
	            throw new RuntimeException(ex);
	        }
	        return output;
	    }
		
		@Override
		public ApiDeclaration readDeclaration(String obj, MessageBuilder messages, List<AuthorizationValue> auths)
		{
	        ApiDeclaration output = null;
	        try
	        {
	            JsonNode jsonNode = null;
            	jsonNode = Json.mapper().readTree(obj);
	            // The "authorizations" block is dropped from the root object before migration, so
	            // it never reaches the ApiDeclaration model.
	            if (jsonNode.isObject())
	                ((ObjectNode) jsonNode).remove("authorizations");

	            ApiDeclarationMigrator migrator = new ApiDeclarationMigrator();
	            jsonNode = migrator.migrate(messages, jsonNode);
	            output = Json.mapper().convertValue(jsonNode, ApiDeclaration.class);
	        }
	        catch (IllegalArgumentException ex)
	        {
	            return null;
	        }
	        catch (Exception ex)
	        {
	            ex.printStackTrace();
	        }
	        return output;
	    }
	}
}
