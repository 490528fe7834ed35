package com.alvitra.sef.network.http.server.swagger.importer;

import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sef.network.http.server.apicustomizer.UriMatcher;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;

import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.CookieParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Turns a Swagger model into command text for an HTTP factory, a virtual web server, HTTP requests
 * and semantic types.
 */
public class SwaggerImporter {
    public static class ImportOperationInfo {
        public String path;
        /// HTTP method like 'get' or 'post'.
        public String method;
        //Name of the HTTP request to create. If it is null the name built using URI and method.
        public String name;
        /**
         * Per-operation flag that decides whether this operation's body and response models are
         * imported.
         */
        public boolean withSdo;

        public ImportOperationInfo(String path, String method, String name, boolean withSdo) {
            this.path = path;
            this.method = method;
            this.name = name;
            this.withSdo = withSdo;
        }
    }

    public static class ModelNamesRewriter {
        private String prefix;
        private String postfix;
        private Map<String, String> aliases = new HashMap<>();

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getPostfix() {
            return postfix;
        }

        public void setPostfix(String postfix) {
            this.postfix = postfix;
        }

        public Map<String, String> getAliases() {
            return aliases;
        }

        public void setAliases(Map<String, String> aliases) {
            this.aliases = aliases;
        }

        public void addAlias(String name, String alias) {
            aliases.put(name, alias);
        }

        /**
         * An alias wins outright and skips prefix and postfix; otherwise, with prefix "Api" and
         * postfix "Dto", "Pet" becomes "ApiPetDto".
         */
        public String rewrite(String name) {
            if (aliases.containsKey(name))
                return aliases.get(name);
            if (prefix != null) {
                name = prefix + name;
            }
            if (postfix != null) {
                name = name + postfix;
            }
            return name;
        }
    }

    private final Swagger swagger;
    private String httpFactoryName = "SwaggerImported";
    /**
     * Computed once from the initial factory name; setHttpFactoryFullName changes only this value,
     * and the create command still uses httpFactoryName.
     */
    private String httpFactoryFullName = "HTTP." + httpFactoryName;
    private String dataspaceFullName = null;
    private String webServerName = "SwaggerImported";
    private boolean withSdo;
    private List<ImportOperationInfo> importOperationInfos;
    private final ModelNamesRewriter rewriter = new ModelNamesRewriter();
    private final SwaggerImporterTypeCache typeCache;
    private String httpFactoryCreateCommand;
    private String webServerCreateCommand;
    /**
     * Keyed by request name, so two operations that resolve to the same name keep only the last
     * one built.
     */
    private Map<String, HTTPRequest> httpRequestMap = new HashMap<>();

    // region Initialization
    public SwaggerImporter(Swagger swagger) {
        this.swagger = swagger;
        this.typeCache = new SwaggerImporterTypeCache(swagger, this.rewriter);
    }
    // endregion

    // region Properties and methods

    /**
     * Build HTTP factory, virtual web server and HTTP requests.
     *
     * @throws SwaggerBuilderException
     */
    public void buildDefinitions() throws SwaggerBuilderException {
        // The factory and web server commands must be built before the requests; the web server
        // command refers to httpFactoryFullName.
        buildHttpFactoryDefinition();
        buildWebServerDefinition();
        buildHttpRequests();
        // When no operations were added, buildHttpRequests has already called importModels, so in
        // that case it runs twice.
        if (withSdo) {
            importModels();
        }
    }

    /**
     * @return HTTP factory fill name.
     */
    public String getHttpFactoryFullName() {
        return httpFactoryFullName;
    }

    /**
     * Set HTTP factory fill name.
     *
     * @param value
     * @return self reference
     */
    public SwaggerImporter setHttpFactoryFullName(String value) {
        httpFactoryFullName = value;
        return this;
    }

    /**
     * @return HTTP requests fold dataspace name.
     */
    public String getDataspaceFullName() {
        return dataspaceFullName;
    }

    /**
     * Set HTTP requests fold dataspace name.
     *
     * @param value
     * @return self reference
     */
    public SwaggerImporter setDataspaceFullName(String value) {
        dataspaceFullName = value;
        return this;
    }

    /**
     * @return Name of imported virtual web server.
     */
    public String getWebServerName() {
        return webServerName;
    }

    /**
     * Set Name of imported virtual web server.
     *
     * @param value - the name of imported virtual web server
     * @return self reference
     */
    public SwaggerImporter setWebServerName(String value) {
        webServerName = value;
        return this;
    }

    /**
     * Add information about Swagger operation that need to be imported to the web server.
     * @param importOperationInfo - the information about operation within path with specific HTTP method to be imported.
     */
    public void addImportOperationInfo(ImportOperationInfo importOperationInfo) {
        if (importOperationInfos == null)
            importOperationInfos = new ArrayList<>();
        importOperationInfos.add(importOperationInfo);
    }

    /**
     * Set flag to import models for imported operations or for the whole Swagger definition if no operations will be added.
     * @param value - flat whether need to import referenced models of the operations.
     */
    public void setWithSdo(boolean value) {
        withSdo = value;
    }

    /**
     * @return Flag whether need to import referenced models of the operations
     */
    public boolean getWithSdo() {
        return withSdo;
    }

    /**
     * Model names rewrite rules before import of the class.
     *
     * @return Rewriter of the model names.
     */
    public ModelNamesRewriter getRewriter() {
        return rewriter;
    }

    /**
     * @return Command to create HTTP factory of the Swagger definitions
     */
    public String getHttpFactoryCreateCommand() {
        return httpFactoryCreateCommand;
    }

    /**
     * @return Command to create virtual web server bound to the created HTTP factory
     */
    public String getWebServerCreateCommand() {
        return webServerCreateCommand;
    }

    /**
     * @return Array of commands to create HTTP requests
     */
    public List<String> getHttpRequestsCreateCommands() {
        // Regenerated from httpRequestMap on every call; the order follows HashMap iteration and
        // is not stable.
        return httpRequestsToCommands();
    }

    /**
     * @return Dictionary of HTTP requests with corresponding names that was imported.
     */
    public Map<String, HTTPRequest> getHttpRequests() {
        return httpRequestMap;
    }

    /**
     * @return Commands to create semantic types from operations to be imported.
     * @throws SwaggerBuilderException
     */
    public Map<String, String> getSemanticTypesCreateCommands() throws SwaggerBuilderException {
        return typeCache.getSwaggerSdoModelsCommands();
    }

    /**
     * @return Commands to alter semantic types from operations to be imported.
     * @throws SwaggerBuilderException
     */
    public Map<String, String> getSemanticTypesAlterCommands() throws SwaggerBuilderException {
        return typeCache.getSwaggerSdoModelsCommands(true);
    }

    /**
     * Build create command to create HTTP factory from Swagger definitions. The result command is inside HttpFactoryCreateCommand property
     *
     * @throws SwaggerBuilderException
     */
    public void buildHttpFactoryDefinition() throws SwaggerBuilderException {
        StringBuilder command = new StringBuilder();
        command.append("create http connection factory ").append(httpFactoryName);
        // Throws NullPointerException when the definition has no host.
        String url = swagger.getHost().trim();
        // A host without a scheme gets one; HTTP is preferred over HTTPS when both are listed.
        if (url.indexOf("://") == -1) {
            if (swagger.getSchemes().contains(Scheme.HTTP)) {
                url = "http://" + url;
            } else if (swagger.getSchemes().contains(Scheme.HTTPS)) {
                url = "https://" + url;
            } else {
                // Also reached with an empty scheme list; a null scheme list throws
                // NullPointerException on contains.
                throw new SwaggerBuilderException("Unsupported schemas '" + swagger.getSchemes() + "'.");
            }
        }
        // Single quotes are doubled so the URL stays inside the quoted literal of the command.
        command.append(" url '").append(url.replaceAll("'", "''")).append("'\n");
        command.append("  set properties(\n");
        command.append("    description='Factory generated from swagger definition.',\n");
        command.append("    EnableOAuth=true,\n");
        command.append("    TrustAllCertificates=false\n");
        command.append("  )");
        httpFactoryCreateCommand = command.toString();
    }

    /**
     * Build create command to create Virtual Web Server from Swagger definitions. The result command is inside WebServerCreateCommand property
     */
    public void buildWebServerDefinition() {
        StringBuilder command = new StringBuilder();
        // The server name goes in brackets without quote escaping, while the factory reference
        // uses httpFactoryFullName.
        command.append("create virtual web server [").append(webServerName).append("] using ").append(httpFactoryFullName);
        webServerCreateCommand = command.toString();
    }

    /**
     * Build create HTTP web server and semantic types commands based on added operations to be imported.
     *
     * @throws SwaggerBuilderException
     */
    public void buildHttpRequests() throws SwaggerBuilderException {
        // With explicit operations only those are built; with none, every path and method is built
        // and withSdo is ignored per operation.
        if (importOperationInfos != null && importOperationInfos.size() > 0) {
            for (SwaggerImporter.ImportOperationInfo importOperationInfo : importOperationInfos) {
                Path path = swagger.getPaths().get(importOperationInfo.path);
                if (path == null)
                    throw new SwaggerBuilderException("Operation with path '" + importOperationInfo.path + "' doesn't exist.");
                // An entry with a null method is skipped without error.
                if (importOperationInfo.method != null) {
                    // Throws IllegalArgumentException for a method name that is not an HttpMethod
                    // constant.
                    HttpMethod method = HttpMethod.valueOf(importOperationInfo.method.toUpperCase());
                    Operation operation = path.getOperationMap().get(method);
                    if (operation == null)
                        throw new SwaggerBuilderException("Operation with path '" + importOperationInfo.path + "' and method '" +
                                importOperationInfo.method + "' doesn't exist.");
                    buildHttpRequest(importOperationInfo.path, method, operation, importOperationInfo.name, importOperationInfo.withSdo);
                }
            }
        } else {
            for (Map.Entry<String, Path> pathPair : swagger.getPaths().entrySet()) {
                for (Map.Entry<HttpMethod, Operation> operationPair : pathPair.getValue().getOperationMap().entrySet()) {
                    // Passing false means whole-definition import never imports models per
                    // operation; importModels below covers that.
                    buildHttpRequest(pathPair.getKey(), operationPair.getKey(), operationPair.getValue(), null, false);
                }
            }
            if (withSdo) {
                importModels();
            }
        }
    }

    /**
     * Build create command to create HTTP request from Swagger operation definitions. The result command stored in HttpRequestMap
     */
    private void buildHttpRequest(String path, HttpMethod method, Operation operation,
                                  String name, boolean importSdo) {
        // For example "/pets/{id}" with GET gives "pets_id_get".
        if (name == null)
            name = uriToRequestName(path) + "_" + method.toString().toLowerCase();

        HTTPRequest request = new HTTPRequest();
        request.setMethod(method.toString());
        // Joins the base path with the operation path, then normalizes the result and drops a
        // trailing slash; a null base path becomes the text "null".
        request.setUri(UriMatcher.normalizeUriWithLastSlashRemove(swagger.getBasePath() + path));

        // Process parameters
        for (Parameter parameter : operation.getParameters()) {
            if (parameter instanceof QueryParameter) {
                // The parameter default becomes the request's initial value, and it may be null.
                request.addQueryParameter((parameter.getName()), Objects.toString(((QueryParameter) parameter).getDefaultValue(), null));
            } else if (parameter instanceof HeaderParameter) {
                request.addHeader(parameter.getName(), Objects.toString(((HeaderParameter) parameter).getDefaultValue(), null));
            } else if (parameter instanceof FormParameter) {
                request.addFormParameter(parameter.getName(), Objects.toString(((FormParameter) parameter).getDefaultValue(), null));
            } else if (parameter instanceof CookieParameter) {
                request.addCookie(parameter.getName(), Objects.toString(((CookieParameter) parameter).getDefaultValue(), null));
            } else if (parameter instanceof BodyParameter) {
                // Add JSON data
                Map<String, String> examples = ((BodyParameter) parameter).getExamples();
                if (examples != null) {
                    for (Map.Entry<String, String> example : examples.entrySet()) {
                        // Any example whose media type key contains "json" sets the data; when
                        // several match, the last one iterated wins.
                        if (example.getKey().contains("json")) {
                            request.setData(example.getValue());
                        }
                    }
                }
                // Add semantic type
                Model model = ((BodyParameter) parameter).getSchema();
                // Only referenced schemas give a request semantic type; inline body models are
                // ignored.
                if (model instanceof RefModel) {
                    String modelName = ((RefModel) model).getSimpleRef();
                    // The rewritten name is stored so the request type matches the name under
                    // which the model is imported.
                    request.setRequestSemanticType(rewriter.rewrite(modelName));
                    if (importSdo)
                        typeCache.importModel((RefModel) model);
                }
            } else if (parameter instanceof PathParameter) {
            }
        }

        // Add responses
        for (Map.Entry<String, Response> response : operation.getResponses().entrySet()) {
            String code = response.getKey();
            // The Swagger "default" response maps to the wildcard code "*".
            if ("default".equals(code))
                code = "*";
            Property schema = response.getValue().getSchema();
            if (schema != null) {
                String type = SwaggerImporterTypeCache.resolvePropertyType(schema, null, rewriter);
                // "//" is used as the path key for each response code's semantic type.
                request.getResponseSemanticTypes().set(code, "//", type);
                if (importSdo && schema instanceof RefProperty)
                    typeCache.importModel((RefProperty) schema);
            }
        }

        this.httpRequestMap.put(name, request);
    }

    /**
     * Import concrete model type to the server.
     *
     * @param name - type name
     * @return true when the model was imported
     */
    public boolean importModel(String name) {
        return typeCache.importModel(name);
    }

    /**
     * Import recursively all added models (by default built on added operations) to the server as SDO models.
     */
    public void importModels() {
        typeCache.importModels();
    }

    /**
     * Converts URI of the operation to request name.
     *
     * @param uri - the uri of the operation
     * @return the request name
     */
    private String uriToRequestName(String uri) {
        // Letters, digits, '_' and '-' are kept; every other character becomes '_' except at the
        // start, so "/a/{b}" gives "a__b_" and not "_a_".
        uri = UriMatcher.normalizeUriWithLastSlashRemove(uri);
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (Character.isLetterOrDigit(c) || "_-".indexOf(c) != -1)
                name.append(c);
            else if (name.length() != 0)
                name.append("_");
        }
        return name.toString();
    }

    /**
     * Builds commands to create HTTP requests.
     *
     * @return the array of commands to create HTTP requests
     */
    private List<String> httpRequestsToCommands() {
        // One create command per entry in httpRequestMap, with single quotes doubled in every
        // literal.
        List<String> commands = new ArrayList();
        for (Map.Entry<String, HTTPRequest> pair : httpRequestMap.entrySet()) {
            StringBuilder command = new StringBuilder();
            HTTPRequest request = pair.getValue();
            command.append("create http request ").append(pair.getKey());
            command.append("\n  method ").append(request.getMethod().toLowerCase());
            command.append("\n  uri '").append(request.getUri().replaceAll("'", "''")).append("'");
            // The body is included only when data was set from a JSON example.
            if (request.getDataString() != null) {
                command.append("\n  body data '").append(request.getDataString().replaceAll("'", "''")).append("'");
            }
            appendNameValueMap(command, "\n  query parameters", request.getQueryParameters());
            appendNameValueMap(command, "\n  form parameters", request.getFormParameters());
            appendNameValueMap(command, "\n  headers", request.getHeaders());
            appendNameValueMap(command, "\n  cookies", request.getCookies());
            Map<String, Map<String, String>> map = request.getResponseSemanticTypes().getMap();
            if (map != null && map.size() > 0) {
                command.append("\n  response semantic types (");
                boolean first = true;
                // first marks the outer list but is reused for the inner list, so it is reset
                // before the inner loop and set false after each group.
                for (Map.Entry<String, Map<String, String>> pathPair : map.entrySet()) {
                    if (!first)
                        command.append(",");
                    command.append("\n    '").append(pathPair.getKey().replaceAll("'", "''")).append("' (");
                    first = true;
                    for (Map.Entry<String, String> semanticTypesPair : pathPair.getValue().entrySet()) {
                        if (!first)
                            command.append(", ");
                        command.append("'").append(semanticTypesPair.getKey().replaceAll("'", "''")).append("' '")
                                .append(semanticTypesPair.getValue().replaceAll("'", "''")).append("'");
                        first = false;
                    }
                    command.append(")");
                    first = false;
                }
                command.append(")");
            }
            if (request.getRequestSemanticType() != null) {
                command.append("\n  request semantic type '").append(request.getRequestSemanticType().replaceAll("'", "''")).append("'");
            }

            commands.add(command.toString());
        }
        return commands;
    }

    /**
     * Appends Name-Value map to Ssg create object command.
     *
     * @param command - the command
     * @param name    - the name
     * @param map     - the name-value map
     */
    private void appendNameValueMap(StringBuilder command, String name, Map<String, String> map) {
        // An empty or null map adds nothing, so the clause keyword does not appear.
        if (map != null && map.size() > 0) {
            command.append(name).append("(");
            command.append(map.entrySet().stream()
                    .map(e -> "'" + e.getKey().replaceAll("'", "''") + "' " +
                            (e.getValue() != null ? "'" + e.getValue().replaceAll("'", "''") + "'" : "null"))
                    .collect(Collectors.joining(",")));
            command.append(")");
        }
    }

    public void setNamespace(String namespace) {
        typeCache.setNamespace(namespace);
    }

    public void setArchive(String archive, boolean createNew) {
        typeCache.setArchive(archive, createNew);
    }

    public void setPackage(String packageName, boolean createNew) {
        typeCache.setPackage(packageName, createNew);
    }

    // endregion
}
