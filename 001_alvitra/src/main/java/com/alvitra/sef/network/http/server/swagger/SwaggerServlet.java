/*
 * Serves Swagger 2 documents under /swagger/v2 for dataspaces, services, api-key applications and
 * two api-customizer families. init fills a URI registry that maps each path pattern to a builder
 * factory, then reads the default query timeout; service depends on that registry. For each
 * request, the matching factory creates a builder for the fabric connection. The builder then
 * receives the connection and acceptor configuration, builds the model, and the model is written
 * out as JSON or YAML. Lookup misses, servlet errors and any other exception are answered as REST
 * error responses in the swagger JSON format.
 */
package com.alvitra.sef.network.http.server.swagger;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;
import com.alvitra.sef.network.http.server.servlet.AbstractServlet;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes;
import com.alvitra.sef.network.http.server.servlet.RestErrorResponse;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.servlet.ServletErrorNotFound;
import com.alvitra.sef.network.http.server.swagger.apicustomizer.ApiCustomizerDataspaceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.apicustomizer.ApiCustomizerServiceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.apikey.ApiKeyApplicationSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspaceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.service.ServiceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.uri.UriRegistry;
import com.alvitra.sef.network.http.server.uri.UriTree;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import io.swagger.models.Swagger;
import io.swagger.util.Json;
import io.swagger.util.Yaml;

import java.io.IOException;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SwaggerServlet extends AbstractServlet {

    /**
     * Maps URI patterns, which may contain {name} parameters, to factories; built in init and only
     * read afterwards in service.
     */
    private UriRegistry<SwaggerBuilderFactory> registry;
    /**
     * Filled only at the end of init, after the registry, so a registration failure leaves it
     * unset.
     */
    private Integer defaultQueryTimeout;

// SWAGGER-BUILDER FACTORY
// -----------------------
    public interface SwaggerBuilderFactory {

        /**
         * Receives the wrapped request so a factory can read URI parameters and query parameters
         * such as client.
         */
        public SwaggerBuilder create(FabricHTTPRequest url, HTTPServerFabricConnection connection)
            throws ServletException, ServletError;
        public void setServlet(SwaggerServlet servlet);
        public SwaggerServlet getServlet();

    } // end of interface SwaggerBuilderFactory

    /**
     * Holds the servlet reference that service sets before each create call, and supplies the
     * default for the client parameter.
     */
    abstract public static class AbstractSwaggerBuilderFactory implements SwaggerBuilderFactory {
        private SwaggerServlet swaggerServlet;
        public void setServlet(SwaggerServlet servlet) {
            this.swaggerServlet = servlet;
        }
        public SwaggerServlet getServlet() {
            return this.swaggerServlet;
        }
        /**
         * A missing client parameter becomes "ui", which AbstractSwaggerBuilder.isUiClient also
         * treats as the UI client.
         */
        protected String getClientParameter(FabricHTTPRequest url) {
            // Get the client parameter. If "null" use default "ui".
            String client = url.getParameter("client");
            if (client == null)
                client = "ui";
            return client;
        }
    }

// CREATION
// --------
    public SwaggerServlet() {
    }

// INITIALIZE
// ----------
    public void init()
        throws ServletException {

        super.init();

        try {
            this.registry = new UriRegistry<>();
            // Every pattern registered below sits under this prefix.
            this.registry.setPrefix("/swagger/v2");

            // Note, that UriRegistry and UriTree support URI parameters.

            // Dataspace registrations.
            this.registry.register("ds/swagger.json", new DataspaceSwaggerBuilderFactory());
            // Each family is registered four ways (JSON and YAML, each with and without a name
            // segment), and every pattern gets its own factory instance.
            this.registry.register("ds/swagger.yaml", new DataspaceSwaggerBuilderFactory());
            // The {dataspaceName} segment is a URI parameter the factory can read from the
            // request.
            this.registry.register("ds/{dataspaceName}/swagger.json", new DataspaceSwaggerBuilderFactory());
            this.registry.register("ds/{dataspaceName}/swagger.yaml", new DataspaceSwaggerBuilderFactory());

            // Service registrations.
            this.registry.register("service/swagger.json", new ServiceSwaggerBuilderFactory());
            this.registry.register("service/swagger.yaml", new ServiceSwaggerBuilderFactory());
            this.registry.register("service/{serviceName}/swagger.json", new ServiceSwaggerBuilderFactory());
            this.registry.register("service/{serviceName}/swagger.yaml", new ServiceSwaggerBuilderFactory());

            // ApiKey application registrations.
            this.registry.register("apikeyapplication/swagger.json", new ApiKeyApplicationSwaggerBuilderFactory());
            this.registry.register("apikeyapplication/swagger.yaml", new ApiKeyApplicationSwaggerBuilderFactory());
            this.registry.register("apikeyapplication/{applicationId}/swagger.json", new ApiKeyApplicationSwaggerBuilderFactory());
            this.registry.register("apikeyapplication/{applicationId}/swagger.yaml", new ApiKeyApplicationSwaggerBuilderFactory());

            // ApiCustomizer Dataspace registrations.
            this.registry.register("apicustomizer/ds/swagger.json", new ApiCustomizerDataspaceSwaggerBuilderFactory());
            this.registry.register("apicustomizer/ds/swagger.yaml", new ApiCustomizerDataspaceSwaggerBuilderFactory());
            this.registry.register("apicustomizer/ds/{dataspaceName}/swagger.json", new ApiCustomizerDataspaceSwaggerBuilderFactory());
            this.registry.register("apicustomizer/ds/{dataspaceName}/swagger.yaml", new ApiCustomizerDataspaceSwaggerBuilderFactory());

            // ApiCustomizer Service registrations.
            this.registry.register("apicustomizer/service/swagger.json", new ApiCustomizerServiceSwaggerBuilderFactory());
            this.registry.register("apicustomizer/service/swagger.yaml", new ApiCustomizerServiceSwaggerBuilderFactory());
            this.registry.register("apicustomizer/service/{serviceName}/swagger.json", new ApiCustomizerServiceSwaggerBuilderFactory());
            this.registry.register("apicustomizer/service/{serviceName}/swagger.yaml", new ApiCustomizerServiceSwaggerBuilderFactory());

        } catch (UriTree.UriException exc) {
            // An invalid pattern makes servlet initialization fail, so the timeout below is never
            // read.
            Trace.logError(this, "Initialization of swagger uri registry failed. Cause: " + exc.getMessage());
            throw new ServletException(exc);
        }

        // Apply advanced parameters.
        this.defaultQueryTimeout =
            JettyAdvancedProperties.build(getAcceptorConfiguration()).
                getIntProperty("jetstream.dataspace.query.timeout.secs");
    }

    public String getServletInfo() {
        return "Swagger servlet.";
    }

    /**
     * Returns the timeout read in init, so it is only meaningful after init has completed.
     */
    public int getDefaultQueryTimeout() {
        return this.defaultQueryTimeout;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        // Wrap request.
        FabricHTTPRequest url = new FabricHTTPRequest(request);
        try {

            // Fabric: Get registered uri handler.
            SwaggerBuilderFactory factory = this.registry.lookup(url);
            // No registered pattern matched the request.
            if (factory == null)
                throw new ServletErrorNotFound(url.getRequest().getPathInfo(), "Swagger");
            // The servlet reference is set on the shared factory on every request, before create,
            // which may rely on getServlet.
            factory.setServlet(this);

            // Get fabric connection.
            HTTPServerFabricConnection fabricConnection =
                getFabricConnectionOrThrowException(request);

            // Create swagger builder.
            SwaggerBuilder builder =
                factory.create(url, fabricConnection);
            // Connection and acceptor configuration are set after create and before build, so the
            // host, scheme and security helpers see them during the build.
            builder.setConnection(fabricConnection);
            builder.setAcceptorConfiguration(getAcceptorConfiguration());

            // Build swagger schema.
            Swagger swagger =
                builder.build();

            // Fix swagger schema if some parts of it skipped.
            // I.e. 'swagger.paths'.
            if (swagger.getPaths() == null)
                swagger.setPaths(new LinkedHashMap<>());

            // Write swagger schema to response.
            ObjectWriter mapper;
            // Any URI not ending in ".json", such as one ending in "swagger.yaml", is written as
            // YAML with content type application/yml.
            if (url.getUri().endsWith(".json")) {
                mapper = Json.pretty();
                response.setContentType("application/json; charset=UTF-8");
            } else {
                mapper = Yaml.pretty();
                response.setContentType("application/yml; charset=UTF-8");
            }
            // The document is pretty-printed and followed by a line separator.
            response.getWriter().
                println(mapper.writeValueAsString(swagger));

        } catch (ServletErrorNotFound exc) {
            // Not-found errors are replied to without a logged exception, unlike the two branches
            // below.
            RestErrorResponse.build(exc).reply(url, response, FormatAndMimeTypes.JSON_SWAGGER);
        } catch (ServletError exc) {
            Trace.logException(this, exc, true);
            RestErrorResponse.build(exc).reply(url, response, FormatAndMimeTypes.JSON_SWAGGER);
        } catch (Exception exc) {
            // Any other failure becomes a 500 reply with category "OMF" and the original exception
            // as its cause.
            Trace.logException(this, exc, true);
            RestErrorResponse.build(
                new ServletError(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "OMF", "Processing error.", exc)).
                reply(url, response, FormatAndMimeTypes.JSON_SWAGGER);
        }
    }

} // end of class SwaggerServlet
