/*
 * Exposes client generation as two JAX-RS operations on "/generate". GET takes the definition's
 * URL as a query parameter, and POST takes an uploaded definition as multipart form data. Both
 * pass the language, the properties and the raw servlet request and response to the injected
 * SwaggerClientGenService. The methods return void and leave the reply to that service. The
 * allowed language codes are written out for the API documentation.
 */
package com.alvitra.sef.network.http.server.swagger.clientgen;

import com.alvitra.sef.network.http.server.jaxrs.exception.HttpResourceError;
import com.alvitra.sef.network.http.server.jaxrs.injection.ServiceInject;
import com.alvitra.sef.network.http.server.jaxrs.swagger.FileParam;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/")
@Api(
        tags = "Swagger Client Generator",
        produces = MediaType.APPLICATION_OCTET_STREAM,
        consumes = MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_OCTET_STREAM)
@Consumes(MediaType.APPLICATION_JSON)
@ApiResponses({
        // These error responses are documented for every operation of the resource, next to each
        // method's own 200 entry.
        @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad request", response = HttpResourceError.class),
        @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized", response = HttpResourceError.class),
        @ApiResponse(code = HttpServletResponse.SC_METHOD_NOT_ALLOWED, message = "Invalid arguments", response = HttpResourceError.class),
        @ApiResponse(code = HttpServletResponse.SC_NOT_ACCEPTABLE, message = "Server error", response = HttpResourceError.class),
        @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal server error", response = HttpResourceError.class)
    })
public class SwaggerClientGenResource {

    // Filled by service injection, which SwaggerClientGenInjectionResolver serves with a new
    // SwaggerClientGenServiceIml.
    @ServiceInject
    SwaggerClientGenService service;

    // LinkedHashMap keeps insertion order, and it ends with 16 entries. The second "javascript"
    // put replaces the label "Javascript" with "NodeJS/Javascript" but keeps that key in third
    // position. "---" is a divider entry between the first nine languages and the rest.
    public static final Map<String, String> allowableLanguagesMap = new LinkedHashMap<String, String>();
    static{
        allowableLanguagesMap.put("java", "Java");
        allowableLanguagesMap.put("android", "Java Android");
        allowableLanguagesMap.put("javascript", "Javascript");
        allowableLanguagesMap.put("javascript", "NodeJS/Javascript");
        allowableLanguagesMap.put("csharp", "C#");
        allowableLanguagesMap.put("objc", "ObjC");
        allowableLanguagesMap.put("python", "Python");
        allowableLanguagesMap.put("scala", "Scala");
        allowableLanguagesMap.put("swift", "Swift");
        allowableLanguagesMap.put("---", "-----------");
        allowableLanguagesMap.put("cpprest", "C++");
        allowableLanguagesMap.put("clojure", "Clojure");
        allowableLanguagesMap.put("dart", "Dart");
        allowableLanguagesMap.put("groovy", "Groovy");
        allowableLanguagesMap.put("go", "Go");
        allowableLanguagesMap.put("php", "PHP");
        allowableLanguagesMap.put("ruby", "Ruby");
    }
    // Annotation attributes must be compile-time constants, so this list is written out instead of
    // being derived from the map. It holds the same 15 codes without the divider, with csharp
    // placed after swift rather than after javascript.
    static final String allowableLanguages = "java,android,javascript,objc,python,scala,swift,csharp,cpprest,clojure,dart,groovy,go,php,ruby";

    // GET variant: the definition is fetched from url. A missing properties parameter arrives as
    // an empty string because of DefaultValue. allowableValues only documents the codes, and
    // nothing in this method checks language.
    @Path("/generate")
    @GET
    @ApiOperation(value = "Generates swagger client in specified language for specified swagger definition.")
    @ApiResponses (
        @ApiResponse (code = HttpServletResponse.SC_OK, message = "OK", response = byte[].class))
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_JSON)
    public void generate(
            @ApiParam(value="URL to swagger definition.", required = true)
            @QueryParam("url") String url,
            @ApiParam(value="Client language.", allowableValues = allowableLanguages, required = true)
            @QueryParam("language") String language,
            @ApiParam(value="Language specific properties.", required = false)
            @QueryParam("properties") @DefaultValue("") String properties,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {
            service.generateFromUrl(url, language, properties, request, response);
    }

    // Shares the path with GET. Its method-level Consumes overrides the class-level JSON type so
    // multipart uploads match, and the service receives the whole request.
    @Path("/generate")
    @POST
    @ApiOperation(value = "Generates swagger client in specified language for specified swagger definition.")
    @ApiResponses (
        @ApiResponse (code = HttpServletResponse.SC_OK, message = "OK", response = byte[].class))
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void upload(
            @ApiParam(value="Swagger definition.", required = true)
            @FileParam("definition") String definition,
            @ApiParam(value="Client language.", allowableValues = allowableLanguages, required = true)
            @QueryParam("language") String language,
            @ApiParam(value="Language specific properties.", required = false)
            @QueryParam("properties") @DefaultValue("") String properties,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {
        // The argument order differs from generateFromUrl: request comes before properties.
        service.generateFromDefinition(language, request, properties, response);
    }
}
