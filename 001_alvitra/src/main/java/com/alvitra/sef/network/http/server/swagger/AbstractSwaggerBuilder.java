/*
 * Shared base for builders that assemble a Swagger 2 model for the HTTP server. Subclasses call
 * its helpers to fill in the host, info, security schemes, media types, format parameters, schemas
 * and serialized examples. The schema helpers go through swaggerTypeResolver, which turns a type
 * into a Property. That Property is attached directly to a Response, or as a reference model to a
 * BodyParameter. The inner SwaggerExamplesProvider creates a default instance of a semantic type
 * or event, serializes it to JSON and XML, and attaches the text as examples. Host, scheme and
 * security URLs come from acceptorConfiguration when it is set, otherwise from fixed literals;
 * example and error-response failures are logged and swallowed, while schema helpers throw
 * SwaggerBuilderException.
 */
package com.alvitra.sef.network.http.server.swagger;

import com.alvitra.Trace;
import com.alvitra.Version;
import com.alvitra.lib.reflection.creator.ObjectCreatorFactory;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.DeltaEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes;
import com.alvitra.sef.network.http.server.servlet.RestErrorResponse;
import com.alvitra.sef.network.http.server.servlet.dataspace.DSResultUpdateCountResponse;
import com.alvitra.sef.network.http.server.swagger.dataspace.SwaggerTypeResolver;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import io.swagger.models.Info;
import io.swagger.models.Operation;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.auth.ApiKeyAuthDefinition;
import io.swagger.models.auth.BasicAuthDefinition;
import io.swagger.models.auth.In;
import io.swagger.models.auth.OAuth2Definition;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.Property;

import java.util.Arrays;

/**
 * Subclasses supply build() and are expected to set swaggerTypeResolver before using any schema or
 * example helper.
 */
public abstract class AbstractSwaggerBuilder implements SwaggerBuilder {

    protected HTTPServerFabricConnection connection;
    protected HTTPAcceptorConfiguration acceptorConfiguration;
    /**
     * Not assigned in this class; it must be set before any schema, error-response or examples
     * helper runs, since each of them calls it directly.
     */
    protected SwaggerTypeResolver swaggerTypeResolver;
    protected String basePath = null;	// Base REST URI path for swagger.
    /**
     * Client name given at construction; null or "ui" in any letter case makes isUiClient return
     * true.
     */
    protected String client;

// CREATION
// --------
    public AbstractSwaggerBuilder(String client) {

        this.client = client;
    }

    public void setConnection(HTTPServerFabricConnection connection) {
        this.connection = connection;
    }

    public void setAcceptorConfiguration(HTTPAcceptorConfiguration acceptorConfiguration) {
        this.acceptorConfiguration = acceptorConfiguration;
    }

    public void setBasePath(String basePath) {

        this.basePath = basePath;

    }

    /**
     * True for a null client as well as "ui", "UI" or any other case mix; any other value, for
     * example "cli", gives false.
     */
    protected boolean isUiClient() {
        return this.client == null || client.equalsIgnoreCase("ui");
    }

    /**
     * Without an acceptor configuration a fixed literal is returned, so the generated host is only
     * meaningful once setAcceptorConfiguration has been called.
     */
    private String resolveHost() {
        if (this.acceptorConfiguration != null) {
            return this.acceptorConfiguration.getResolvedUrlWithoutSchema();
        } else {
            return "HOST_PLACE_HOLDER";
        }
    }

    private String resolveHostWithSchema() {
        if (this.acceptorConfiguration != null) {
            return this.acceptorConfiguration.getResolvedUrlWithSchema();
        } else {
            return "HOST_WITH_SCHEMA_PLACE_HOLDER";
        }
    }

    /**
     * The scheme list is only touched when a configuration exists, and then it holds exactly one
     * entry: HTTPS when SSL is enabled, HTTP otherwise; without a configuration only the host
     * literal is set.
     */
    protected void setHost(Swagger swagger) {
        swagger.host(resolveHost());
        if (this.acceptorConfiguration != null)
            swagger.setSchemes(Arrays.asList(this.acceptorConfiguration.getEnableSSL() ? Scheme.HTTPS : Scheme.HTTP));
    }

    /**
     * Only the version field is filled; title and description are left unset.
     */
    protected void setInfo(Swagger swagger) {
        Info info = new Info();
        info.version(Version.getVersion());
        swagger.info(info);
    }

    /**
     * Prefix written in front of the description of whichever security scheme setSecurity picks as
     * the default.
     */
    public static String DEFAULT_AUTH_DESCRIPTION = "This is default authentication on schema generation time.";

    /**
     * Always registers three schemes (basic, OAuth2 implicit, and a session-token api key read
     * from the x-session-token query parameter), then marks at most one as default by prefixing
     * its description. The OAuth2 and token URLs are built from the resolved host with scheme, so
     * the acceptor configuration should be set before this runs.
     */
    protected void setSecurity(Swagger swagger) {
        // Collect swagger security definitions.
        // Add basic security auth.
        swagger.securityDefinition("basicAuth", new BasicAuthDefinition());

        // OAuth2 definition.
        swagger.securityDefinition("oauth2Auth",
                new OAuth2Definition().implicit(resolveHostWithSchema() + "/security/oauth2/authorize"));

        // Session token definition.
        ApiKeyAuthDefinition apiKeyDefinition = new ApiKeyAuthDefinition("x-session-token", In.QUERY);
        apiKeyDefinition
                .setDescription("Token authorization URL: " +
                        resolveHostWithSchema() + "/security/apikey/token/authorize/basic");
        // The token scheme is keyed by the type name of an api-key definition rather than a
        // literal; the lookup further down uses the same expression, so both must stay in step.
        swagger.securityDefinition(new ApiKeyAuthDefinition().getType(), apiKeyDefinition);

        // Set default definition and description.
        SecuritySchemeDefinition defaultDefiniton = null;

        // Fix default definitions.
        if (this.acceptorConfiguration != null) {
            // BASIC and DIGEST both map to the basic scheme and OAUTH2 to the OAuth2 scheme; any
            // other authentication type leaves no default unless session authentication is on.
            switch (this.acceptorConfiguration.getAuthenticationType()) {
                case BASIC:
                case DIGEST:
                    defaultDefiniton = swagger.getSecurityDefinitions().get("basicAuth");
                    break;
                case OAUTH2:
                    defaultDefiniton = swagger.getSecurityDefinitions().get("oauth2Auth");
                    break;
            }

            // Checked after the switch, so session authentication overrides a basic or OAuth2
            // choice.
            if (this.acceptorConfiguration.getSessionAuthentication())
                defaultDefiniton = swagger.getSecurityDefinitions().get(new ApiKeyAuthDefinition().getType());
        }

        // Add description.
        if (defaultDefiniton != null) {
            // Worked example: the token scheme already has "Token authorization URL: ..." and so
            // becomes DEFAULT_AUTH_DESCRIPTION, a newline, then that text; the basic scheme has no
            // description and gets DEFAULT_AUTH_DESCRIPTION alone.
            String description = defaultDefiniton.getDescription();
            if (description == null)
                description = "";
            if (description.length() > 0)
                description = "\n" + description;
            description = DEFAULT_AUTH_DESCRIPTION + description;
            defaultDefiniton.setDescription(description);
        }
    }

    /**
     * Adds every definition name currently on the model, each with null scopes, so it must run
     * after setSecurity for the operation to list all three schemes.
     */
    protected void setSecurityDefinitionsForOperation(Swagger swagger, Operation operation) {
        swagger.getSecurityDefinitions().keySet().forEach(securityDefinitionName ->
                operation.addSecurity(securityDefinitionName, null));
    }

    protected void addDefaultConsumesXmlJson(Operation operation) {
        operation.consumes("application/json;swagger=true");
        operation.consumes("application/xml;swagger=true");
    }

    /**
     * Same two XML and JSON types as addDefaultConsumesXmlJson, plus text/plain.
     */
    protected void addDefaultConsumes(Operation operation) {
        operation.consumes("application/json;swagger=true");
        operation.consumes("application/xml;swagger=true");
        operation.consumes("text/plain");
    }

    /**
     * Adds exactly the given types and none of the defaults; an empty argument list adds nothing.
     */
    protected void addDefaultConsumes(Operation operation, String... formats) {

        for (String format : formats) {
            operation.consumes(format);
        }
    }

    protected void addDefaultProduces(Operation operation) {

        // Declares JSON, XML and HTML; addDefaultProducesXmlJson below leaves out HTML.
        addDefaultProduces(operation, "application/json;swagger=true", "application/xml;swagger=true", "text/html");
    }

    protected void addDefaultProducesXmlJson(Operation operation) {

        addDefaultProduces(operation, "application/json;swagger=true", "application/xml;swagger=true");
    }

    protected void addDefaultProduces(Operation operation, String... formats) {

        for (String format : formats) {
            operation.produces(format);
        }
    }

// RESPONSE-FORMAT PARAMETER: Add with no default.
// -------------------------
    protected void addResponseFormatParameterNoDefault(Operation operation) {
        // Passing null keeps the example "json;swagger=true" that the four-argument overload
        // always sets first.
        addResponseFormatParameter(operation, null);
    }

// RESPONSE-FORMAT PARAMETER: Add with JSON default.
// -------------------------
    protected void addResponseFormatParameter(Operation operation) {
        addResponseFormatParameter(operation, "json;swagger=true");
    }

    /**
     * Builds a query parameter named responseFormat; callers needing another parameter kind pass
     * their own instance to the four-argument form.
     */
    protected void addResponseFormatParameter(Operation operation, String defaultType) {
        QueryParameter responseFormatParameter = new QueryParameter().name("responseFormat");
        addResponseFormatParameter(operation, defaultType, responseFormatParameter);
    }

    protected void addResponseFormatParameter(Operation operation, String defaultType,
                                              AbstractSerializableParameter responseFormatParameter) {
        // Optional string restricted to four values, with "json;swagger=true" as the initial
        // example.
        responseFormatParameter.description("Response data format. Overrides Accept header value.").required(false).
                type("string")._enum(
                Arrays.asList("json;swagger=true",
                        "xml;swagger=true",
                        "string",
                        "html")).
                example("json;swagger=true");

        operation.parameter(responseFormatParameter);

        // A non-null default replaces the example set above; for instance "xml;swagger=true" would
        // be shown instead, and it is not checked against the enum.
        if (defaultType != null) {
            responseFormatParameter.example(defaultType);
        }
    }

// REQUEST-FORMAT PARAMETER
// ------------------------
    protected void addRequestFormatParameter(Operation operation) {
        // Unlike responseFormat, html is not an allowed request format, and there is no overload
        // for choosing a different example.
        operation.parameter(new QueryParameter().name("requestFormat").
                description("Request data format. Overrides Content-Type header value.").
                required(false).
                type("string")._enum(
                Arrays.asList("json;swagger=true",
                        "xml;swagger=true",
                        "string")).
                example("json;swagger=true"));
    }

    /**
     * Builds a Response whose schema and JSON/XML examples describe
     * RestErrorResponse.HTTPException. If the type cannot be resolved, the failure is logged and a
     * bare Response with no schema, examples or description is returned.
     */
    protected Response httpExceptionResponse() {

        Response response = new Response();
        try {
            response.schema(
                    swaggerTypeResolver.createResolver().
                            getAndAddJavaTypeOrThrowException(
                                    RestErrorResponse.HTTPException.class));

            getExamplesProvider().examples(response, RestErrorResponse.HTTPException.class);

        } catch (SwaggerBuilderException exc) {
            Trace.logError(this, "Failed to add HTTPException definition.");
            Trace.logException(this, exc, false);
        }

        return response;
    }

    /**
     * Non-static inner class, so each instance belongs to a builder; getExamplesProvider creates a
     * new one on every call.
     */
    public class SwaggerExamplesProvider {

        private SemanticTypeResolver semanticTypeResolver;

        public SwaggerExamplesProvider(SemanticTypeResolver semanticTypeResolver) {

            this.semanticTypeResolver = semanticTypeResolver;
        }

        /**
         * Maps the class to its semantic type name through the resolver's cache, then continues as
         * the String overload.
         */
        public <T> T examples(T parameter, Class<?> clazz) {

            // Get semantic type from class.
            return examples(parameter, semanticTypeResolver.getSemanticTypeCache().resolveSemanticClass(clazz));
        }

        /**
         * Any failure, including a null instance from the object creator, is logged, and the
         * parameter comes back without examples.
         */
        public <T> T examples(T parameter, String semanticType) {

            try {
                // Create object.
                Object object = ObjectCreatorFactory.createObjectCreator().createDefaultObject(semanticType);
                if (object == null)
                    throw new Exception("Creation of semantic type instance failed.");
                return examples(parameter, object);
            } catch (Exception exc) {
                Trace.logError(this, "Failed to create sample object for type '" + semanticType + "'.");
                Trace.logException(this, exc, false);
            }

            return parameter;
        }

        /**
         * Builds an event by id, fills its payload with a default object, then serializes the
         * whole event; if the event cannot be created, nothing is added.
         */
        public <T> T examplesEvent(T parameter, String eventId) {

            // Create SDO object.
            EventDatagram event = null;
            try {
                event = EventDatagramFactory.getInstance().createEvent(eventId);
            } catch (DatagramFactoryException exc) {
                Trace.logError(this, "Failed to create instanceof event [" + eventId + "].");
                Trace.logException(this, exc, false);
                return parameter;
            }

            // Populate SDO object payload with sample data.
            if (event instanceof PayloadEvent) {
                try {
                    // Create object.
                    Object object =
                            ObjectCreatorFactory.createObjectCreator().createDefaultObject(
                                    ((PayloadEvent) event).getPayloadClass());
                    // A DataEvent carries the object as its data, while a DeltaEvent gets the same
                    // object as both before and after image; other payload events are left without
                    // a payload.
                    if (object == null)
                        throw new Exception("Creation of semantic type instance failed.");

                    // Assing to event.
                    if (event instanceof DataEvent)
                        ((DataEvent) event).setData(object);
                    else if (event instanceof DeltaEvent) {
                        ((DeltaEvent) event).setBeforeImage(object);
                        ((DeltaEvent) event).setAfterImage(object);
                    }
                } catch (Exception exc) {
                    // A failed payload is only logged; the event is still serialized below without
                    // sample data.
                    Trace.logError(this, "Failed to create instance of class "
                            + ((PayloadEvent) event).getPayloadClass() + ".");
                    Trace.logException(this, exc, false);
                }
            }

            return examples(parameter, event);
        }

        /**
         * Examples for supported by swagger formats application/json and application/xml.
         */
        private <T> T examples(T parameter, Object object) {
            // JSON and XML are serialized in separate calls, each with its own error handling, so
            // a failing XML serialization still leaves the JSON example in place.
            examples(parameter, object,
                    HTTPUtils.getJsonSerializerForRest(FormatAndMimeTypes.JSON_SWAGGER),
                    "application/json;swagger=true");
            examples(parameter, object,
                    HTTPUtils.getXmlSerializer(),
                    "application/xml;swagger=true");
            return parameter;
        }

        private <T> T examples(T parameter, Object object, TextSerializer serializer, String mimeType) {
            // Serialize object to text.
            try {
                String textObject = serializer.serialize(object);
                // Response and BodyParameter keep one example per media type, but an
                // AbstractSerializableParameter holds a single example, so the XML pass replaces
                // the JSON text written just before it.
                if (parameter instanceof Response)
                    ((Response) parameter).example(mimeType, textObject);
                else if (parameter instanceof BodyParameter)
                    ((BodyParameter) parameter).example(mimeType, textObject);
                else if (parameter instanceof AbstractSerializableParameter)
                    ((AbstractSerializableParameter) parameter).example(textObject);
                else
                    throw new Exception("Unsupported parameter '" + parameter.getClass() + "'.");
            } catch (Exception exc) {
                Trace.logError(this, "Failed to serialize sample object of type '" + object.getClass() + "'.");
                Trace.logException(this, exc, false);
            }

            return parameter;
        }
    }

    protected SwaggerExamplesProvider getExamplesProvider() {
        return new SwaggerExamplesProvider(swaggerTypeResolver.getSemanticTypeResolver());
    }

    /**
     * Resolves the wrapper type for an event, using the handler name as type-name prefix, and
     * attaches it as schema(T, Property) does.
     */
    public <T> T schemaEventWrapper(T parameter, String handlerName, String eventId) throws SwaggerBuilderException {

        return schema(parameter,
                swaggerTypeResolver.createResolver().setPrefix(handlerName).
                        getAndAddEventWrapperTypeOrThrowException(eventId));
    }

    /**
     * The postfix replaces the dots in the event id with underscores, so an id "a.b.c" gives
     * "a_b_c".
     */
    protected <T> T schemaEvent(T parameter, String eventId) throws SwaggerBuilderException {

        return schema(parameter,
                swaggerTypeResolver.createResolver().
                        setPostfix(eventId.replace('.', '_')).
                        getAndAddEventTypeOrThrowException(eventId));
    }

    /**
     * Schema by semantic type name; a resolution failure propagates as SwaggerBuilderException
     * instead of being logged.
     */
    public <T> T schema(T parameter, String semanticTypeName) throws SwaggerBuilderException {

        Property property = swaggerTypeResolver.
                createResolver().
                getAndAddJavaTypeOrThrowException(semanticTypeName);

        return schema(parameter, property);
    }

    protected <T> T schema(T parameter, Class<?> semanticTypeClass) throws SwaggerBuilderException {

        Property property =
                swaggerTypeResolver.
                        createResolver().
                        getAndAddJavaTypeOrThrowException(semanticTypeClass);

        return schema(parameter, property);
    }

    /**
     * A Response takes the property directly, a BodyParameter gets a reference model built from
     * it, and any other type throws; the same object is returned so calls can be chained.
     */
    protected <T> T schema(T parameter, Property property) throws SwaggerBuilderException {

        if (parameter instanceof Response)
            ((Response) parameter).schema(property);
        else if (parameter instanceof BodyParameter)
            ((BodyParameter) parameter).schema(swaggerTypeResolver.createRefModel(property));
        else
            throw new SwaggerBuilderException("Unsupported parameter '" + parameter.getClass() + "'.");

        return parameter;
    }

    /**
     * Builds an "OK" response typed as DSResultUpdateCount; unlike httpExceptionResponse, a
     * resolution failure propagates to the caller.
     */
    protected Response getResponseUpdateCount()
            throws SwaggerBuilderException {

        Response response = new Response().description("OK");
        schema(response, DSResultUpdateCountResponse.DSResultUpdateCount.class);

        return response;
    }
}
