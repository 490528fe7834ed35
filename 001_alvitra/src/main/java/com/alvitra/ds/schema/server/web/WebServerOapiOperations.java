/*
 * Adds OAPI catalog commands to a web server's DSL: describing the catalog, listing its resources
 * and models, describing one operation, and importing a full definition, a connection factory,
 * operations or models as slang commands. Each operation's convertDslToSl wraps the parsed
 * DSLStatement in its own Definition, and invoke unwraps it. invoke then runs the named HTTP
 * request through getSwaggerJson and turns the text into a (version, schema) pair with
 * convertSwaggerJsonToSchema, converting 1.x documents to 2.0 on the way. Describe and list
 * commands return a RowSet or raw JSON. Import commands configure a SwaggerImporter, let it
 * generate command text, and then either run that text through a fresh FabricConnection session
 * when build is requested or return it as feedback or a file.
 */
package com.alvitra.ds.schema.server.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.operation.AtModifier;
import com.alvitra.runtime.mf.operation.edl.AbstractCreateSdoFromXsdXmlOperation;
import com.alvitra.runtime.mf.operation.edl.AbstractCreateSdoOperation;
import com.alvitra.runtime.mf.operation.factory.DescribeConnectionFactoryOperation;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.network.http.server.swagger.clientgen.ApiListingReferenceLocal;
import com.alvitra.sef.network.http.server.swagger.clientgen.ResourceListingLocal;
import com.alvitra.sef.network.http.server.swagger.clientgen.SwaggerOldVersionConverter;
import com.alvitra.sef.network.http.server.swagger.importer.SwaggerImporter;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.FeedbackOperationInvoker;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.CompoundParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.slang.SLSession;

import io.swagger.models.HttpMethod;
import io.swagger.models.Info;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.util.Json;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds no state of its own: the nested operation classes share only the static helpers at the
 * bottom, and each helper gets everything it needs through its arguments.
 */
public class WebServerOapiOperations
{
    /**
     * Optional naming and placement options for generated SDOs.
     * setNamespaceArchiveAndModelProperties reads them back through the parameter names "prefix",
     * "postfix" and "typenamealiases", so those names must stay in step with that method.
     */
    static class ModelPropertiesModifier extends CompoundModifier
    {
        public ModelPropertiesModifier()
        {
            super("ModelPropertiesModifierCompound");

            // Prefix and postfix are optional, so an absent one leaves the importer's rewriter
            // untouched rather than setting an empty value.
            addModifier(new Modifier("NAME PREFIX").addParameter(new StringParameter("prefix")).setRequired(false));
            addModifier(new Modifier("NAME POSTFIX").addParameter(new StringParameter("postfix")).setRequired(false));
            // The pair labels "type name" and "type alias" must match the labels passed to
            // nameValueSetToMap when the aliases are read.
            addModifier(WebServerDSLProvider.createNameValueSet("NAME ALIASES", "typenamealiases", "type name", "type alias").setRequired(false));

            // The shared helper hands each namespace, archive and package modifier to this
            // callback, which gives it a four-space syntax hint and adds it to this compound. The
            // same options are then parsed by parseAfterBodyModifiers.
            AbstractCreateSdoOperation.CreateSdoAfterBodyParameters.addAfterBodyNamespaceArchivePackageModifiers(
                m -> addModifier((AbstractModifier<?>) m.setSyntaxHint(new SyntaxHint("    ", true))));
        }
    }

    /**
     * "WITH SDO" followed by the model property options. Operations test the keyword through
     * existsModifier("WITH SDO"), so the literal text is also the lookup key.
     */
    static class WithSdoModifier extends CompoundModifier
    {
        public WithSdoModifier()
        {
            super("WithSdoModifierCompound");
            addModifier(new Modifier("WITH SDO"));
            addModifier(new ModelPropertiesModifier());
        }
    }

    /**
     * Names the HTTP request that returns the schema, with optional request parameters and an
     * optional sub-path. getHttpRequest reads "requestName" and getSwaggerJson reads "path" from
     * what this compound produces.
     */
    static class AtHttpRequestPathModifier extends CompoundModifier
    {
        public AtHttpRequestPathModifier()
        {
            super("AtHttpRequestPathModifierCompound");
            // The at/@ marker is required, so every statement built from this compound names a
            // request.
            addModifier(new AtModifier("AtRequestNameModifier").setSyntaxHint(SyntaxHint.SPACE).setRequired(true));
            // The request name is registered as "requestName", the key getHttpRequest looks up.
            // Passing this::addParameter attaches the request parameters to this compound instead
            // of to the outer syntax.
            WebServerDSLProvider.WebServerCallHttpRequestOperation.addHttpRequestWithParameters("requestName", this::addParameter);
            // The path is appended to the request URI as plain text by getSwaggerJson, so it must
            // carry its own leading separator.
            addModifier(new Modifier("PATH").addParameter(new StringParameter("path")).setSyntaxHint(SyntaxHint.SPACE).setRequired(false));
        }
    }

    /**
     * Both modifiers get explicit names, and invoke methods test those names ("asjson",
     * "inversion2.0") instead of the keyword text. "IN VERSION 2.0" is optional and only matters
     * together with "AS JSON".
     */
    static class AsJsonModifier extends CompoundModifier
    {
        public AsJsonModifier()
        {
            super("AsJsonModifierCompound");
            addModifier(new Modifier("AS JSON").setName("asjson"));
            addModifier(new Modifier("IN VERSION 2.0").setName("inversion2.0").setRequired(false));
        }
    }

    /**
     * Up to three dot-separated identifiers, of which only the web server name is required.
     * setWebServerAndDataspaceNames decides from which of "DataspaceType" and "DataspaceName" are
     * present how to find the dataspace.
     */
    public static class WebServerNameParameter extends CompoundParameter
    {
        public WebServerNameParameter()
        {
            super("WebServerNameParameter");
            setParametersDelimiter('.');
            addParameter(new IdentifierParameter("DataspaceType").setRequired(false));
            addParameter(new IdentifierParameter("DataspaceName").setRequired(false));
            addParameter(new IdentifierParameter("WebServerName").setRequired(true));
        }
    }

    /**
     * "FROM OAPI CATALOG" followed by the request and path compound, used by the list,
     * describe-operation and import operations.
     */
    static class FromOapiModifier extends CompoundModifier
    {
        public FromOapiModifier()
        {
            super("FromOapiCompound");
            addModifier(new Modifier("FROM OAPI CATALOG"));
            addModifier(new AtHttpRequestPathModifier());
        }
    }


    /*** Help descriptions of parameters ***/

    private static String fromOapiParametersDescription()
    {
        // Help text shared by several operation descriptions. It is concatenated into each
        // description string, so its column layout has to match the surrounding lines.
        return
            "   from oapi catalog {at | @} <http request name> - HTTP request that returns oapi schema\n" +
            "     [(<name> = '<value>',... )]                  - HTTP request parameters\n" +
            "     [path '<path>']                              - particular path for the resource listing\n";
    }

    private static String withSdoParametersDescription(boolean withSdo)
    {
        // With withSdo true the "[with sdo]" line comes first and every other line gets two extra
        // leading spaces so they read as nested under it. For example, the prefix line starts with
        // five spaces instead of three. With false the with-sdo line is empty and the lines stay
        // flush.
        return (withSdo ? "   [with sdo]                              - import SDOs related to imported operations\n" : "") +
               (withSdo ? "  " : "") + "   [name prefix '<prefix>']              - name prefix for imported SDOs\n" +
               (withSdo ? "  " : "") + "   [name postfix '<postfix>']            - name prefix for imported SDOs\n" +
               (withSdo ? "  " : "") + "   [name aliases ('<name>' '<alias>',..)]- aliases for imported SDOs\n" +
               (withSdo ? "  " : "") + "   ns <namespace>                        - java package for imported SDOs\n" +
               (withSdo ? "  " : "") + "   {add | replace} archive <ArchiveName> - archive for imported SDOs\n" +
               (withSdo ? "  " : "") + "   {add | replace} package <PackageName> - package for imported SDOs\n";
    }


    /*** General implementation ***/

    static abstract class AbstractWebServerOapiCatalogOperation extends WebServerDSLProvider.AbstractWebServerOperation
    {
        /**
         * No setup here: each concrete subclass builds its own syntax in its constructor.
         */
        public AbstractWebServerOapiCatalogOperation()
        {
        }

        @Override
        public boolean isVisible(MFSession session)
        {
            // Shows these commands only when the inherited callable's server type equals the
            // predefined OAPI type name. A server of any other type never offers them.
            return WebServerObject.WebServerTypePredefined.OAPI.getName().equals(callable.getServerType());
        }
    }


    /*** import swagger definition implementation ***/

    public static class WebServerImportSwaggerDefinitionOperation extends AbstractWebServerOapiCatalogOperation
    {
        /**
         * Also passed to the Definition super constructor, which ties the SL statement to this
         * operation.
         */
        public static final String NAME = "import swagger definition";

        public WebServerImportSwaggerDefinitionOperation()
        {
            createDSLSyntax(NAME);
            // "FROM REQUEST" registers the request as "requestName", the same key the at/@ form
            // uses, so getSwaggerJson works for this syntax too. "PARAMETERS" fills
            // "PARAMETERSSET", which getSwaggerJson turns into the request parameter map.
            this.syntax.setAction("IMPORT SWAGGER DEFINITION")
                    .addModifier(new Modifier("FROM REQUEST").addParameter(new IdentifierParameter("http request name")
                                 .setName("requestName").setCompletionAdviser(new WebServerDSLProvider.HTTPRequestCompletionAdviser())))
                    .addModifier(WebServerDSLProvider.createNameValueSet("PARAMETERS", "PARAMETERSSET"))
                    .addModifier(new Modifier("HTTP FACTORY NAME").addParameter(new DescribeConnectionFactoryOperation.ConnectionFactoryTypeNameParameter()).setRequired(false))
                    .addModifier(new Modifier("WEB SERVER").addParameter(new WebServerNameParameter()).setRequired(false))
                ;
            // invoke later tests for the modifier "build" and the parameter "edlFile", both
            // lowercase, unlike the "BUILD" tested by the other import operations.
            AbstractCreateSdoFromXsdXmlOperation.appendSaveBuildModifier(syntax);
            // The optional WITH SDO compound also supplies the namespace, archive and package
            // options. Because setNamespaceArchiveAndModelProperties is called with
            // namespaceIsRequired true here, a namespace must be given even without WITH SDO.
            this.syntax.addModifier(new WithSdoModifier().setRequired(false));

            this.syntax.setDescription(
                "Reads OAPI schema from specified locations and generates the slang script with the following commands:\n" +
                "    - create http factory pointed to OAPI host\n" +
                "    - create web server based on created http factory\n" +
                "    - create HTTP requests which correspond to OAPI operations\n" +
                "    - create SDOs which correspond to OAPI models\n" +
                "\n" +
                "To execute script automatically specify 'build' option.");
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            // Keeps the DSLStatement intact so invoke can read every parameter by name instead of
            // re-parsing.
            return new Definition(statement);
        }

        @Override
        public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
        {
            // FeedbackOperationInvoker collects addFeedback messages while onInvoke runs. The
            // anonymous subclass reads the outer callable and the effectively final timeout.
            return new FeedbackOperationInvoker()
            {
                @Override
                protected SLResponse onInvoke(SLStatement definition, MFSession session) throws Exception
                {
                    // Only a Definition built by this operation's convertDslToSl is expected, so
                    // the cast recovers the original statement.
                    DSLStatement statement = ((Definition)definition).statement;

                    // get swagger schema
                    Swagger swagger = (Swagger)convertSwaggerJsonToSchema(getSwaggerJson((WebServerObject)callable, statement, timeout)).second;
                    // Reached only after the schema was fetched and parsed; an HTTP or parse
                    // failure skips all feedback and propagates out of invoke.
                    addFeedback("Swagger schema successfully parsed.");

                    // create importer
                    SwaggerImporter swaggerImporter = new SwaggerImporter(swagger);

                    // factory name is optional
                    if (statement.existsParameter("FactoryType"))
                        swaggerImporter.setHttpFactoryFullName(statement.getParameter("FactoryType").getValue() + "." +
                                                               statement.getParameter("FactoryName").getValue());

                    // common settings
                    setWebServerAndDataspaceNames((WebServerObject)callable, statement, swaggerImporter);
                    // namespaceIsRequired is true, so a missing namespace fails here before any
                    // commands are generated.
                    setNamespaceArchiveAndModelProperties(WebServerImportSwaggerDefinitionOperation.this, statement, swaggerImporter, true);

                    // build commands in the memory
                    swaggerImporter.buildDefinitions();

                    // From here all generated command text is held in the importer, and both the
                    // build branch and createOutputEdlFile read it from there.
                    addFeedback("Commands successfully generated.");

                    // build if needed
                    if (statement.existsModifier("build"))
                    {
                        // check that dataspace fullname is specified
                        if (swaggerImporter.getDataspaceFullName() == null)
                            throw new Exception("To build commands dataspace name should be set.");

                        // A new connection is created for each build and closed in the finally
                        // block, so no session outlives this call.
                        FabricConnection connection = new FabricConnectionFactory().createConnection();
                        // Starts null so the finally block can tell whether the session was ever
                        // created if open() throws.
                        SLSession slSession = null;
                        try
                        {
                            connection.open();
                            slSession = connection.createSLSession();

                            // execute
                            SLResponse slResponse;

                            addFeedback("\n\n// creating http connection factory");
                            addFeedback(swaggerImporter.getHttpFactoryCreateCommand());
                            addFeedback("...");
                            // The same text goes to feedback and to the session. The first
                            // response that is not OK is returned at once, skipping every later
                            // step. Commands already executed stay in effect.
                            slResponse = slSession.slangRequest(swaggerImporter.getHttpFactoryCreateCommand(), 30000);
                            if (! slResponse.isOK())
                                return slResponse;
                            addFeedback("OK\n\n");

                            addFeedback("// use dataspace");
                            addFeedback("use " + swaggerImporter.getDataspaceFullName());
                            addFeedback("...");
                            // The dataspace switch comes before the web server is created, and its
                            // response is checked like a create command.
                            slResponse = slSession.slangRequest("use " + swaggerImporter.getDataspaceFullName(), 30000);
                            if (! slResponse.isOK())
                                return slResponse;
                            addFeedback("OK\n\n");

                            addFeedback("// creating virtual web server");
                            addFeedback(swaggerImporter.getWebServerCreateCommand());
                            addFeedback("...");
                            slResponse = slSession.slangRequest(swaggerImporter.getWebServerCreateCommand(), 30000);
                            if (! slResponse.isOK())
                                return slResponse;
                            addFeedback("OK\n\n");

                            addFeedback("// use web server");
                            addFeedback("use server " + swaggerImporter.getWebServerName());
                            addFeedback("...");
                            // Switches into the newly created server, so every HTTP request
                            // command in the next loop runs after this switch.
                            slResponse = slSession.slangRequest("use server " + swaggerImporter.getWebServerName(), 30000);
                            if (! slResponse.isOK())
                                return slResponse;
                            addFeedback("OK\n\n");

                            addFeedback("// creating http requests\n");
                            // Each generated request command runs in turn, and the loop stops at
                            // the first failure, which is returned as is.
                            for (String edl : swaggerImporter.getHttpRequestsCreateCommands())
                            {
                                addFeedback(edl);
                                addFeedback("...");
                                slResponse = slSession.slangRequest(edl, 30000);
                                if (! slResponse.isOK())
                                    return slResponse;
                                addFeedback("OK\n");
                            }

                            // Two "use .." requests step back out before the SDO commands. Their
                            // responses are not checked.
                            slSession.slangRequest("use ..", 30000);
                            slSession.slangRequest("use ..", 30000);

                            addFeedback("// creating SDOs\n");
                            // Only the map's values are executed, in the iteration order of the
                            // map the importer returns.
                            for (String edl : swaggerImporter.getSemanticTypesCreateCommands().values())
                            {
                                addFeedback(edl);
                                addFeedback("...");
                                slResponse = slSession.slangRequest(edl, 30000);
                                if (! slResponse.isOK())
                                    return slResponse;
                                addFeedback("OK\n");
                            }
                        }
                        finally
                        {
                            // The session is closed before the connection it came from.
                            if (slSession != null)
                                slSession.close();
                            if (connection != null)
                                connection.close();
                        }
                    }
                    else if (statement.existsParameter("edlFile"))
                        addFeedback("Saving generated commands to file...");


                    // create output edl file if needed
                    createOutputEdlFile(session, statement, swaggerImporter);

                    // The result travels as feedback; the response itself carries no data.
                    return new SLResponse();
                }

                // Always builds the complete script text. It writes the text to the file when
                // "edlFile" was given, otherwise shows it as feedback unless a build already ran.
                // With both build and a file name, the file is still written after the build.
                protected void createOutputEdlFile(MFSession session, DSLStatement statement, SwaggerImporter swaggerImporter) throws Exception
                {
                    String outputEdlFileName = statement.existsParameter("edlFile") ? statement.getParameter("edlFile").getValue() : null;

                    StringBuilder builder = new StringBuilder();
                    builder.append("// creating http connection factory\n");
                    builder.append(swaggerImporter.getHttpFactoryCreateCommand());
                    // "$$" ends each command in the script. The factory command gets a newline
                    // before its terminator, the later commands do not.
                    builder.append("\n$$");
                    builder.append("\n\n");

                    builder.append("// use dataspace\n");
                    builder.append("use ").append(swaggerImporter.getDataspaceFullName());
                    builder.append("$$");
                    builder.append("\n\n");

                    builder.append("// creating virtual web server\n");
                    builder.append(swaggerImporter.getWebServerCreateCommand());
                    builder.append("$$");
                    builder.append("\n\n");

                    builder.append("// use web server\n");
                    builder.append("use server ").append(swaggerImporter.getWebServerName());
                    builder.append("$$");
                    builder.append("\n\n");

                    builder.append("// creating http requests\n");
                    for (String edl : swaggerImporter.getHttpRequestsCreateCommands())
                    {
                        builder.append(edl);
                        builder.append("$$\n\n");
                    }

                    builder.append("// creating SDOs\n");
                    for (String edl : swaggerImporter.getSemanticTypesCreateCommands().values())
                    {
                        builder.append(edl);
                        builder.append("$$\n\n");
                    }

                    // Without a file name nothing is written, and the script appears in feedback
                    // only when no build ran, so a plain build does not print the script twice.
                    if (outputEdlFileName != null)
                    {
                        try
                        {
                            ((SLFileUtils)new SLFileUtilsFactory().create(session, outputEdlFileName)).createFile(
                                builder.toString().getBytes(), false);
                        }
                        catch (IOException exception)
                        {
                            // Only IOException is wrapped with the file name; any other exception
                            // from the file utilities propagates as is.
                            throw new Exception("Failed to write output edl file '" + outputEdlFileName + "'. Cause: " + exception.toString());
                        }

                        addFeedback("EDL output file created.");
                    }
                    else if (!statement.existsModifier("build"))
                        addFeedback("\n" + builder.toString());
                }
            }.invoke(definition, session);
        }


        /*** Inner Classes ***/

        static class Definition extends AbstractSLStatement
        {
            /**
             * The parsed DSL statement, kept unchanged for invoke to read parameters and modifiers
             * from.
             */
            private DSLStatement statement;

            protected Definition(DSLStatement statement)
            {
                // NAME identifies the operation this SL statement belongs to.
                super(NAME);
                this.statement = statement;
            }
        }
    }

    /**
     * Copies namespace, archive and package settings and the SDO naming options from the statement
     * into the importer. namespaceIsRequired is passed on to the parser, so a caller can make the
     * namespace mandatory only when SDOs will be generated.
     */
    private static void setNamespaceArchiveAndModelProperties(AbstractDSLOperation operation, DSLStatement statement,
                                                              SwaggerImporter swaggerImporter, boolean namespaceIsRequired) throws Exception
    {
        // namespace/archive/package
        AbstractCreateSdoOperation.CreateSdoAfterBodyParameters params = AbstractCreateSdoOperation.CreateSdoAfterBodyParameters.parseAfterBodyModifiers(operation, statement, namespaceIsRequired);
        // The importer receives the parsed namespace, archive and package values together with
        // their add-or-replace flags as parsed.
        swaggerImporter.setNamespace(params.namespace);
        swaggerImporter.setArchive(params.archiveName, params.addArchive);
        swaggerImporter.setPackage(params.packageName, params.addPackage);

        // additional properties
        swaggerImporter.setWithSdo(statement.existsModifier("WITH SDO"));

        // Prefix and postfix are only pushed to the rewriter when given, so absent options keep
        // whatever the rewriter already holds.
        if (statement.existsParameter("prefix"))
            swaggerImporter.getRewriter().setPrefix(statement.getParameter("prefix").getValue());
        if (statement.existsParameter("postfix"))
            swaggerImporter.getRewriter().setPostfix(statement.getParameter("postfix").getValue());
        // Aliases are always set, collected into a new HashMap. With no "NAME ALIASES" option the
        // rewriter gets whatever nameValueSetToMap returns for a missing set.
        swaggerImporter.getRewriter().setAliases(WebServerDSLProvider.nameValueSetToMap(statement, "typenamealiases", new HashMap<String, String>(), "type name", "type alias"));
    }


    /*** describe oapi catalog implementation ***/

    public static class WebServerDescribeOapiCatalogOperation extends AbstractWebServerOapiCatalogOperation
    {
        /**
         * Also passed to the Definition super constructor below.
         */
        public static final String NAME = "describe oapi catalog";

        public WebServerDescribeOapiCatalogOperation()
        {
            createDSLSyntax(NAME);
            this.syntax.setAction("DESCRIBE OAPI CATALOG");
            // Here the request compound follows the action directly, without the FROM OAPI CATALOG
            // keyword the list and import commands use.
            this.syntax.addModifier(new AtHttpRequestPathModifier().setSyntaxHint(SyntaxHint.SPACE));
            // Optional, so without it invoke returns a property/value RowSet instead of JSON.
            this.syntax.addModifier(new AsJsonModifier().setRequired(false));

            this.syntax.setDescription(
                "Describes OAPI catalog schema located at specified location.\n" +
                "\n" +
                "There can be two different OAPI catalog schemas:\n" +
                "   - swagger resource listing(old versions 1.x)\n" +
                "     this listing contains of paths to particular swagger schemas\n" +
                "   - swagger schema definition(versions from 1.0)\n" +
                "\n" +
                "If 'resource listing' is specified then 'path <resource path>' option can be specified to get information about particular resource.\n" +
                "\n" +
                "Swagger schemas are different between version 1.x and 2.x. We only work with 2.0.\n" +
                "So if schema of version prior 2.0 is specified it will be transformed to version 2.0 at first.\n" +
                "\n" +
                "Parameters:\n" +
                "\n" +
                "   {at | @} <http request name> - http request that returns schema\n" +
                "    [('<name>' '<value>',... )] - http request parameters\n" +
                "   [path '<path>']              - particular path for the resource listing\n" +
                "   as json                      - display schema in json format\n" +
                "   as json in version 2.0       - display schema transformed to version 2.0 in json format");
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            return new Definition(statement);
        }

        @Override
        public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
        {
            // The statement carries "requestName", the optional "path", and possibly the "asjson"
            // and "inversion2.0" flags.
            DSLStatement statement = ((Definition)definition).statement;

            // get swagger schema
            String json = getSwaggerJson(callable, statement, timeout);

            // if json is needed - return it
            if (statement.existsModifier("asjson"))
            {
                // Re-serializes only when the parsed result is a Swagger model and the source
                // version is not "2.0". For example, a 1.2 document converted to a Swagger model
                // is returned as pretty-printed 2.0 JSON. A 2.0 document, or a converted resource
                // listing, is returned as fetched.
                if (statement.existsModifier("inversion2.0"))
                {
                    Pair<String, Object> schemaPair = convertSwaggerJsonToSchema(json);
                    if (schemaPair.second instanceof Swagger && ! "2.0".equals(schemaPair.first))
                        json = Json.mapper().writer().withDefaultPrettyPrinter().writeValueAsString(schemaPair.second);
                }

                // Without conversion the fetched JSON text is returned exactly as the server sent
                // it.
                return new SLResponse(json);
            }

            // get schema object
            Pair<String, Object> schemaPair = convertSwaggerJsonToSchema(json);

            // Two columns, property and value, filled one row per property below.
            RowSet result = new RowSet(WebServerDSLProvider.createResultDescriptorPropertyValue());
            // A converted old resource listing has info but no host or base path, so those rows
            // appear only in the Swagger branch.
            if (schemaPair.second instanceof ResourceListingLocal)
            {
                ResourceListingLocal listingLocal = (ResourceListingLocal)schemaPair.second;

                result.addToRowSet(new Object[]{"Type", "Resource Listing"});
                result.addToRowSet(new Object[]{"Swagger Version", schemaPair.first});
                describeSwaggerInfo(result, listingLocal.getInfo());
            }
            else
            {
                Swagger swagger = (Swagger)schemaPair.second;

                result.addToRowSet(new Object[]{"Type", "Swagger"});
                result.addToRowSet(new Object[]{"Swagger Version", schemaPair.first});
                describeSwaggerInfo(result, swagger.getInfo());

                // Host and base path may be null in the schema and are added as they are, without
                // the "none" substitution used for info fields.
                result.addToRowSet(new Object[]{"Host", swagger.getHost()});
                result.addToRowSet(new Object[]{"Base Path", swagger.getBasePath()});
            }

            return new SLResponse(result);
        }

        /**
         * Requires a non-null info. Each missing scalar becomes "none", and contact and license
         * are null-checked first, so a missing contact gives "none" in all three contact rows.
         */
        private void describeSwaggerInfo(RowSet result, Info info) throws SQLException
        {
            result.addToRowSet(new Object[]{"API Version", WebServerDSLProvider.valueOr(info.getVersion(), "none")});
            result.addToRowSet(new Object[]{"Title", WebServerDSLProvider.valueOr(info.getTitle(), "none")});
            result.addToRowSet(new Object[]{"Description", WebServerDSLProvider.valueOr(info.getDescription(), "none")});
            result.addToRowSet(new Object[]{"Terms Of Service", WebServerDSLProvider.valueOr(info.getTermsOfService(), "none")});
            result.addToRowSet(new Object[]{"Contact Name", info.getContact() != null ? WebServerDSLProvider.valueOr(info.getContact().getName(), "none") :"none"});
            result.addToRowSet(new Object[]{"Contact Email", info.getContact() != null ? WebServerDSLProvider.valueOr(info.getContact().getEmail(), "none") :"none"});
            result.addToRowSet(new Object[]{"Contact URL", info.getContact() != null ? WebServerDSLProvider.valueOr(info.getContact().getUrl(), "none") :"none"});
            result.addToRowSet(new Object[]{"Licence Name", info.getLicense() != null ? WebServerDSLProvider.valueOr(info.getLicense().getName(), "none") :"none"});
            result.addToRowSet(new Object[]{"Licence URL", info.getLicense() != null ? WebServerDSLProvider.valueOr(info.getLicense().getUrl(), "none") :"none"});
        }


        /*** Inner Classes ***/

        static class Definition extends AbstractSLStatement
        {
            private DSLStatement statement;

            protected Definition(DSLStatement statement)
            {
                super(NAME);
                this.statement = statement;
            }
        }
    }


    /*** list resources implementation ***/

    public static class WebServerListResourcesFromOapiOperation extends AbstractWebServerOapiCatalogOperation
    {
        /**
         * Also passed to the Definition super constructor below.
         */
        public static final String NAME = "list resources";

        public WebServerListResourcesFromOapiOperation()
        {
            createDSLSyntax(NAME);
            this.syntax.setAction("LIST RESOURCES");
            this.syntax.addModifier(new FromOapiModifier().setSyntaxHint(SyntaxHint.SPACE));

            this.syntax.setDescription("Lists resources from OAPI catalog schema located on the specified location.");

            // This call follows the shorter description above, and the text built here is what
            // remains set on the syntax.
            this.syntax.setDescription(
                "Lists resources from OAPI catalog schema located at specified location.\n" +
                "\n" +
                "There can be two different OAPI catalog schemas:\n" +
                "   - swagger resource listing(old versions 1.x)\n" +
                "   - swagger schema definition(versions from 1.0)\n" +
                "\n" +
                "If 'resource listing' is specified then list of resources in this listing will be displayed.\n" +
                "To get information about particular resource 'path <resource path>' option should be specified.\n" +
                "\n" +
                "If swagger schema is specified then list resources from this schema will be displayed.\n" +
                "\n" +
                "Parameters:\n" +
                "\n" +
                fromOapiParametersDescription());
        }

        @Override
        public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
        {
            // The statement holds the request name and optional path gathered by FromOapiModifier.
            DSLStatement statement = ((Definition)definition).statement;

            // get swagger schema
            Pair<String, Object> schemaPair = convertSwaggerJsonToSchema(getSwaggerJson(callable, statement, timeout));

            // populate result set
            RowSet result;
            // A resource listing yields Path/Description rows, a Swagger schema yields
            // Resource/Method/Summary rows, so the column layout depends on the document kind.
            if (schemaPair.second instanceof ResourceListingLocal)
            {
                result = new RowSet(createResultDescriptorResource());
                ResourceListingLocal listingLocal = (ResourceListingLocal)schemaPair.second;

                // A listing without apis gives an empty RowSet rather than an error.
                if (listingLocal.getApis() != null)
                    for (ApiListingReferenceLocal api: listingLocal.getApis())
                        result.addToRowSet(new Object[]{api.getPath(), WebServerDSLProvider.valueOr(api.getDescription(), "")});
            }
            else
            {
                result = new RowSet(createResultDescriptorOperation());
                Swagger swagger = (Swagger)schemaPair.second;

                // One row per path and method pair. For example, a path with GET and POST
                // operations produces two rows for the same resource. Summaries may be null.
                for (Map.Entry<String, Path> pathEntry : swagger.getPaths().entrySet())
                    for (Map.Entry<HttpMethod, Operation> operationEntry : pathEntry.getValue().getOperationMap().entrySet())
                        result.addToRowSet(new Object[]{pathEntry.getKey(), operationEntry.getKey().toString(), operationEntry.getValue().getSummary()});
            }

            return new SLResponse(result);
        }

        /**
         * Same wrapping as in the other operations, so invoke can read the statement back.
         */
        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            return new Definition(statement);
        }


        /*** Inner Classes ***/

        static class Definition extends AbstractSLStatement
        {
            private DSLStatement statement;

            protected Definition(DSLStatement statement)
            {
                super(NAME);
                this.statement = statement;
            }
        }

        /**
         * Column layout for the resource listing branch of invoke.
         */
        private static RowMetaData createResultDescriptorResource()
        {
            RowMetaData result = new RowMetaData(10);

            addColumn(result, "Path");
            addColumn(result, "Description");

            return result;
        }

        /**
         * Column layout for the Swagger branch of invoke, in the same order as the row arrays
         * built there.
         */
        private static RowMetaData createResultDescriptorOperation()
        {
            RowMetaData result = new RowMetaData(10);

            addColumn(result, "Resource");
            addColumn(result, "Method");
            addColumn(result, "Summary");

            return result;
        }
    }


    /*** import http connection factory implementation ***/

    public static class WebServerImportHttpConnectionFactoryFromOapiOperation extends AbstractWebServerOapiCatalogOperation
    {
        /**
         * Also passed to the Definition super constructor below.
         */
        public static final String NAME = "import http connection factory";

        public WebServerImportHttpConnectionFactoryFromOapiOperation()
        {
            createDSLSyntax(NAME);
            // The action parameter provides "FactoryType" and "FactoryName", which invoke joins
            // with a dot into the factory's full name.
            this.syntax.setAction("IMPORT HTTP CONNECTION FACTORY").addActionParameter(new DescribeConnectionFactoryOperation.ConnectionFactoryTypeNameParameter());
            this.syntax.addModifier(new FromOapiModifier());
            // Optional. When given, setWebServerAndDataspaceNames fills the dataspace and web
            // server names and adds the web server steps to the output.
            this.syntax.addModifier(new Modifier("CREATE WEB SERVER").addParameter(new WebServerNameParameter()).setRequired(false));
            // The statement is tested for "BUILD", the uppercase keyword text declared here.
            this.syntax.addModifier(new Modifier("BUILD").setRequired(false));

            this.syntax.setDescription(
                "Reads OAPI schema from specified location and generates the slang script with the following commands:\n" +
                "    - create http factory pointed to OAPI host\n" +
                "    - create web server based on created http factory(if 'create web server option is specified)\n" +
                "\n" +
                "To execute script automatically specify 'build' option.\n" +
                "\n" +
                "Parameters:\n" +
                "\n" +
                fromOapiParametersDescription() +
                "   [create web server [<DataspaceType>.][<DataspaceName>.]<WebServerName>] - generate 'create web server' operation\n" +
                "   [build]                                 - execute generated slang operations");
        }

        @Override
        public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
        {
            return new FeedbackOperationInvoker()
            {
                @Override
                protected SLResponse onInvoke(SLStatement definition, MFSession session) throws Exception
                {
                    DSLStatement statement = ((Definition)definition).statement;

                    // get swagger schema
                    Pair<String, Object> schemaPair = convertSwaggerJsonToSchema(getSwaggerJson((WebServerObject)callable, statement, timeout));
                    // Rejects a converted resource listing because it has no host to build a
                    // factory from.
                    if (!(schemaPair.second instanceof Swagger))
                        throw new Exception("Provided catalog is not a Swagger schema and doesn't contain host information.");

                    // create importer
                    SwaggerImporter swaggerImporter = new SwaggerImporter((Swagger)schemaPair.second);
                    // Joined as type.name; both parameters come from the required action
                    // parameter.
                    swaggerImporter.setHttpFactoryFullName(statement.getParameter("FactoryType").getValue() + "." +
                                                           statement.getParameter("FactoryName").getValue());
                    // Generates only the factory command, not request or SDO commands, so this
                    // import needs no namespace.
                    swaggerImporter.buildHttpFactoryDefinition();

                    // common settings
                    setWebServerAndDataspaceNames((WebServerObject)callable, statement, swaggerImporter);

                    addFeedback("Commands successfully generated.");


                    // build if needed
                    if (statement.existsModifier("BUILD"))
                    {
                        FabricConnection connection = new FabricConnectionFactory().createConnection();
                        SLSession slSession = null;
                        try
                        {
                            connection.open();
                            slSession = connection.createSLSession();

                            // execute
                            SLResponse slResponse;

                            addFeedback("\n\n// creating http connection factory");
                            addFeedback(swaggerImporter.getHttpFactoryCreateCommand());
                            addFeedback("...");
                            // The factory is created first. A failure is returned before any
                            // dataspace or server step runs.
                            slResponse = slSession.slangRequest(swaggerImporter.getHttpFactoryCreateCommand(), 30000);
                            if (! slResponse.isOK())
                                return slResponse;
                            addFeedback("OK\n\n");

                            // Dataspace and web server steps run only when a dataspace name was
                            // set, which happens only when "create web server" was given.
                            if (swaggerImporter.getDataspaceFullName() != null)
                            {
                                addFeedback("// use dataspace");
                                addFeedback("use " + swaggerImporter.getDataspaceFullName());
                                addFeedback("...");
                                slResponse = slSession.slangRequest("use " + swaggerImporter.getDataspaceFullName(), 30000);
                                if (! slResponse.isOK())
                                    return slResponse;
                                addFeedback("OK\n\n");

                                addFeedback("// creating virtual web server");
                                addFeedback(swaggerImporter.getWebServerCreateCommand());
                                addFeedback("...");
                                slResponse = slSession.slangRequest(swaggerImporter.getWebServerCreateCommand(), 30000);
                                if (! slResponse.isOK())
                                    return slResponse;
                                addFeedback("OK\n\n");
                            }
                        }
                        finally
                        {
                            if (slSession != null)
                                slSession.close();
                            if (connection != null)
                                connection.close();
                        }
                    }
                    else
                    {
                        StringBuilder builder = new StringBuilder();
                        // The script switches the delimiter to "$$" first and restores it at the
                        // end, so each generated command can be terminated with "$$".
                        builder.append("set delimiter $$\n");

                        builder.append("// creating http connection factory\n");
                        builder.append(swaggerImporter.getHttpFactoryCreateCommand());
                        builder.append("\n$$");
                        builder.append("\n\n");

                        // Same condition as in the build branch, so the printed script contains
                        // exactly the steps a build would run.
                        if (swaggerImporter.getDataspaceFullName() != null)
                        {
                            builder.append("// use dataspace\n");
                            builder.append("use ").append(swaggerImporter.getDataspaceFullName());
                            builder.append(" $$");
                            builder.append("\n\n");

                            builder.append("// creating virtual web server\n");
                            builder.append(swaggerImporter.getWebServerCreateCommand());
                            builder.append(" $$");
                            builder.append("\n\n");
                        }

                        builder.append("set delimiter\n");

                        addFeedback("\n" + builder.toString());
                    }

                    // All output goes through feedback; the response carries no data.
                    return new SLResponse();
                }
            }.invoke(definition, session);
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            return new Definition(statement);
        }


        /*** Inner Classes ***/

        static class Definition extends AbstractSLStatement
        {
            private DSLStatement statement;

            protected Definition(DSLStatement statement)
            {
                super(NAME);
                this.statement = statement;
            }
        }
    }


    /*** describe operation implementation ***/

    public static class WebServerDescribeOapiOperationOperation extends AbstractWebServerOapiCatalogOperation
    {
        /**
         * Also passed to the Definition super constructor below.
         */
        public static final String NAME = "describe operation";

        public WebServerDescribeOapiOperationOperation()
        {
            createDSLSyntax(NAME);
            this.syntax.setAction("DESCRIBE OPERATION");
            this.syntax
                    .addModifier(new Modifier("RESOURCE").addParameter(new StringParameter("resource").setName("OperationResource")).setSyntaxHint(SyntaxHint.SPACE))
                    .addModifier(new Modifier("METHOD").addParameter(new WebServerDSLProvider.HttpMethodEnum("method").setName("OperationMethod").setRequired(true)).setSyntaxHint(SyntaxHint.SPACE));
            this.syntax.addModifier(new FromOapiModifier());
            this.syntax.addModifier(new AsJsonModifier().setRequired(false));

            this.syntax.setDescription(
                "Describes operation with specified resource and method from OAPI catalog schema located at specified location.\n" +
                "\n" +
                "Parameters:\n" +
                "\n" +
                "   resource '<resource>'        - operation resource\n" +
                "   method <method>              - operation method\n" +
                fromOapiParametersDescription() +
                "   as json                      - display operation in json format\n" +
                "   as json in version 2.0       - display operation transformed to version 2.0 in json format");
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            return new Definition(statement);
        }

        @Override
        public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
        {
            DSLStatement statement = ((Definition)definition).statement;

            // The resource must be written exactly as it appears as a key in the schema's paths
            // for the 2.0 lookup below.
            String resource = statement.getParameter("OperationResource").getValue();
            // Upper-casing lets HttpMethod.valueOf match the enum constant, for example "get"
            // becomes GET. A name with no matching constant makes valueOf throw
            // IllegalArgumentException.
            String method = statement.getParameter("OperationMethod").getValue().toUpperCase();

            // get swagger schema
            String json = getSwaggerJson(callable, statement, timeout);

            // if json version is old - get only operation part
            if (statement.existsModifier("asjson") && !statement.existsModifier("inversion2.0"))
            {
                JsonNode jsonTree = Json.mapper().readTree(json);
                // Only old documents have "swaggerVersion"; for 2.0 input this branch is skipped
                // and the Swagger model is used.
                if (jsonTree.has("swaggerVersion"))
                {
                    // Without an "apis" array the code falls through to conversion and the 2.0
                    // lookup.
                    jsonTree = jsonTree.get("apis");
                    if (jsonTree != null)
                    {
                        boolean pathFound = false;
                        for (int i = 0; i < jsonTree.size(); i++)
                        {
                            JsonNode path = jsonTree.get(i);
                            // Paths are compared ignoring case, and the first operation whose
                            // method also matches ignoring case is returned.
                            if (path.get("path") != null && resource.equalsIgnoreCase(path.get("path").asText()))
                            {
                                pathFound = true;
                                JsonNode operations = path.get("operations");
                                for (int j = 0; j < operations.size(); j++)
                                {
                                    JsonNode operation = operations.get(j);
                                    if (operation.get("method") != null && method.equalsIgnoreCase(operation.get("method").asText()))
                                        return new SLResponse(Json.mapper().writer().withDefaultPrettyPrinter().writeValueAsString(operation));
                                }
                            }
                        }

                        // pathFound separates a known resource with no matching method from a
                        // resource that is not there at all, giving two different messages.
                        if (pathFound)
                            throw new Exception("Operation with specified resource and method doesn't exist.");
                        else
                            throw new Exception("Operation with specified resource doesn't exist.");
                    }
                }
            }

            // get swagger schema
            Pair<String, Object> schemaPair = convertSwaggerJsonToSchema(json);
            // A converted resource listing has no operations, so only a Swagger model goes on.
            if (!(schemaPair.second instanceof Swagger))
                throw new Exception("Provided catalog is not a Swagger schema and doesn't contain operations.");
            Swagger swagger = (Swagger)schemaPair.second;

            // Looked up with the resource string as given.
            Path path = swagger.getPath(resource);
            if (path == null)
                throw new Exception("Operation with specified resource doesn't exist.");

            // getOperationMap is keyed by HttpMethod, so the upper-cased name must match a
            // constant.
            Operation operation = path.getOperationMap().get(HttpMethod.valueOf(method));
            if (operation == null)
                throw new Exception("Operation with specified resource and method doesn't exist.");

            // if json is needed - return it
            if (statement.existsModifier("asjson"))
                return new SLResponse(Json.mapper().writer().withDefaultPrettyPrinter().writeValueAsString(operation));


            // return descriptive resultset
            RowSet result = new RowSet(WebServerDSLProvider.createResultDescriptorPropertyValue());

            result.addToRowSet(new Object[]{"Path", resource});
            result.addToRowSet(new Object[]{"Method", method});
            result.addToRowSet(new Object[]{"Summary", operation.getSummary()});
            result.addToRowSet(new Object[]{"Description", operation.getDescription()});
            result.addToRowSet(new Object[]{"Operation Id", operation.getOperationId()});
            // Produces and consumes are added as list objects, and null values stay null in the
            // row.
            result.addToRowSet(new Object[]{"Produces", operation.getProduces()});
            result.addToRowSet(new Object[]{"Consumes", operation.getConsumes()});

            // Each parameter becomes name(location), for example "petId(path), limit(query)". An
            // operation without parameters gives an empty string.
            result.addToRowSet(new Object[]{"Parameters", operation.getParameters() != null ? operation.getParameters().stream()
                .map(p -> p.getName() + "(" + p.getIn() + ")").collect(Collectors.joining(", ")) : ""});

            // Each response becomes "code - schema type", with "unknown" when the response has no
            // schema. For example, a 200 with an array schema and a 404 without one give "200 -
            // array, 404 - unknown".
            result.addToRowSet(new Object[]{"Responses", operation.getResponses() != null ? operation.getResponses().entrySet().stream()
                .map(e -> e.getKey() + " - " + (e.getValue().getSchema() != null ? e.getValue().getSchema().getType() : "unknown"))
                .collect(Collectors.joining(", ")) : ""});

            result.addToRowSet(new Object[]{"Tags", operation.getTags()});

            return new SLResponse(result);
        }


        /*** Inner Classes ***/

        static class Definition extends AbstractSLStatement
        {
            private DSLStatement statement;

            protected Definition(DSLStatement statement)
            {
                super(NAME);
                this.statement = statement;
            }
        }
    }


    /*** import operation implementation ***/

    public static class WebServerImportOperationFromOapiOperation extends AbstractWebServerOapiCatalogOperation
    {
        /**
         * Also passed to the Definition super constructor below.
         */
        public static final String NAME = "import operation";

        public WebServerImportOperationFromOapiOperation()
        {
            createDSLSyntax(NAME);
            this.syntax.setAction("IMPORT OPERATION");
            // Either "all", or a resource with a required method and an optional request name
            // given with AS. invoke tells them apart by whether "OperationResource" is present.
            this.syntax.addModifier(new ChoiceModifier("OperationChoice").addPossibleValue("all")
                                        .addModifier(new CompoundModifier("OperationPathMethodCompound")
                                        .addModifier(new Modifier("RESOURCE").addParameter(new StringParameter("resource").setName("OperationResource")))
                                        .addModifier(new Modifier("METHOD").addParameter(new WebServerDSLProvider.HttpMethodEnum("method").setName("OperationMethod").setRequired(true)))
                                        .addModifier(new Modifier("AS").addParameter(new IdentifierParameter("name").setName("OperationName")).setRequired(false))));
            this.syntax.addModifier(new FromOapiModifier());
            // TO is required, so "WebServerName" is always present and
            // setWebServerAndDataspaceNames always fills the dataspace and server names here.
            this.syntax.addModifier(new Modifier("TO").addParameter(new WebServerNameParameter()).setRequired(true));
            this.syntax.addModifier(new WithSdoModifier().setRequired(false));
            this.syntax.addModifier(new Modifier("BUILD").setRequired(false));

            this.syntax.setDescription(
                "Reads OAPI schema from specified locations and generates the slang script with the following commands:\n" +
                "    - create HTTP requests which correspond to OAPI operations\n" +
                "    - create SDOs which correspond to OAPI models(if 'with sdo' option is specified)\n" +
                "\n" +
                "To execute script automatically specify 'build' option.\n" +
                "\n" +
                "Parameters:\n" +
                "\n" +
                "   { all | * }                             - import all operations\n" +
                "   resource '<resource>' method <method>   - import only operation on specified resource with specified method\n" +
                "     [as <name>]                           - HTTP request name for specified operation with specified name\n" +
                fromOapiParametersDescription() +
                "   to [<DataspaceType>.][<DataspaceName>.]<WebServerName> - WEB server where generated http request should be stored\n" +
                withSdoParametersDescription(true) +
                "   [build]                                 - execute generated slang operations");
        }

        /**
         * The outer parameter is called statement, but onInvoke receives it again as definition
         * and unwraps the DSL statement from that.
         */
        @Override
        public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
        {
            return new FeedbackOperationInvoker()
            {
                @Override
                protected SLResponse onInvoke(SLStatement definition, MFSession session) throws Exception
                {
                    DSLStatement statement = ((Definition)definition).statement;

                    // get swagger schema
                    Pair<String, Object> schemaPair = convertSwaggerJsonToSchema(getSwaggerJson((WebServerObject)callable, statement, timeout));
                    // A converted resource listing holds no operations, so it is rejected before
                    // the importer is created.
                    if (!(schemaPair.second instanceof Swagger))
                        throw new Exception("Provided catalog is not a Swagger schema and doesn't contain operations.");

                    // create importer
                    SwaggerImporter swaggerImporter = new SwaggerImporter((Swagger)schemaPair.second);
                    swaggerImporter.setWithSdo(statement.existsModifier("WITH SDO"));

                    // The namespace is required only when WITH SDO was given, because only SDO
                    // commands use it.
                    setNamespaceArchiveAndModelProperties(WebServerImportOperationFromOapiOperation.this, statement, swaggerImporter, swaggerImporter.getWithSdo());

                    // build commands in the memory
                    if (statement.existsParameter("OperationResource"))
                        swaggerImporter.addImportOperationInfo(new SwaggerImporter.ImportOperationInfo(
                            statement.getParameter("OperationResource").getValue(),
                            statement.getParameter("OperationMethod").getValue(),
                            statement.getParameter("OperationName").getValue(),
                            swaggerImporter.getWithSdo()));
                    swaggerImporter.buildHttpRequests();
                    // Here the names are set after the request commands are built, and the web
                    // server definition is built inside this call.
                    setWebServerAndDataspaceNames((WebServerObject)callable, statement, swaggerImporter);

                    addFeedback("Commands successfully generated.");

                    // build if needed
                    if (statement.existsModifier("BUILD"))
                    {
                        FabricConnection connection = new FabricConnectionFactory().createConnection();
                        SLSession slSession = null;
                        try
                        {
                            connection.open();
                            slSession = connection.createSLSession();

                            // execute
                            SLResponse slResponse;

                            // No factory or server is created by this import: the build switches
                            // into an existing dataspace and server before creating requests.
                            addFeedback("// use dataspace");
                            addFeedback("use " + swaggerImporter.getDataspaceFullName());
                            addFeedback("...");
                            slResponse = slSession.slangRequest("use " + swaggerImporter.getDataspaceFullName(), 30000);
                            if (! slResponse.isOK())
                                return slResponse;
                            addFeedback("OK\n\n");

                            addFeedback("// use web server");
                            addFeedback("use server " + swaggerImporter.getWebServerName());
                            addFeedback("...");
                            slResponse = slSession.slangRequest("use server " + swaggerImporter.getWebServerName(), 30000);
                            if (! slResponse.isOK())
                                return slResponse;
                            addFeedback("OK\n\n");

                            addFeedback("// creating http requests\n");
                            for (String edl : swaggerImporter.getHttpRequestsCreateCommands())
                            {
                                addFeedback(edl);
                                addFeedback("...");
                                slResponse = slSession.slangRequest(edl, 30000);
                                if (! slResponse.isOK())
                                    return slResponse;
                                addFeedback("OK\n");
                            }

                            // Two "use .." requests step back out before the SDO commands. Their
                            // responses are not checked.
                            slSession.slangRequest("use ..", 30000);
                            slSession.slangRequest("use ..", 30000);

                            addFeedback("// creating SDOs\n");
                            // Without WITH SDO the importer may produce no SDO commands, and then
                            // only the header feedback appears.
                            for (String edl : swaggerImporter.getSemanticTypesCreateCommands().values())
                            {
                                addFeedback(edl);
                                addFeedback("...");
                                slResponse = slSession.slangRequest(edl, 30000);
                                if (! slResponse.isOK())
                                    return slResponse;
                                addFeedback("OK\n");
                            }
                        }
                        finally
                        {
                            if (slSession != null)
                                slSession.close();
                            if (connection != null)
                                connection.close();
                        }
                    }
                    else
                    {
                        StringBuilder builder = new StringBuilder();
                        // As in the factory import, the script sets the "$$" delimiter first and
                        // resets it at the end.
                        builder.append("set delimiter $$\n");

                        builder.append("// use dataspace\n");
                        builder.append("use ").append(swaggerImporter.getDataspaceFullName());
                        builder.append(" $$");
                        builder.append("\n\n");

                        builder.append("// use web server\n");
                        builder.append("use server ").append(swaggerImporter.getWebServerName());
                        builder.append(" $$");
                        builder.append("\n\n");

                        builder.append("// creating http requests\n");
                        for (String edl : swaggerImporter.getHttpRequestsCreateCommands())
                        {
                            builder.append(edl);
                            builder.append("$$\n\n");
                        }

                        // The two "use .." lines mirror the two unchecked requests in the build
                        // branch.
                        builder.append("use ..\n");
                        builder.append("use ..\n\n");

                        builder.append("// creating SDOs\n");
                        for (String edl : swaggerImporter.getSemanticTypesCreateCommands().values())
                        {
                            builder.append(edl);
                            // Each SDO command is followed by a newline and then "$$", unlike
                            // request commands, where "$$" follows directly.
                            builder.append("\n$$\n\n");
                        }

                        builder.append("set delimiter\n");

                        addFeedback("\n" + builder.toString());
                    }

                    return new SLResponse();
                }
            }.invoke(statement, session);
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            return new Definition(statement);
        }


        /*** Inner Classes ***/

        static class Definition extends AbstractSLStatement
        {
            private DSLStatement statement;

            protected Definition(DSLStatement statement)
            {
                super(NAME);
                this.statement = statement;
            }
        }
    }


    /*** list models implementation ***/

    public static class WebServerListModelsFromOapiOperation extends AbstractWebServerOapiCatalogOperation
    {
        /**
         * Also passed to the Definition super constructor below.
         */
        public static final String NAME = "list models";

        public WebServerListModelsFromOapiOperation()
        {
            createDSLSyntax(NAME);
            this.syntax.setAction("LIST MODELS");
            this.syntax.addModifier(new FromOapiModifier().setSyntaxHint(SyntaxHint.SPACE));

            this.syntax.setDescription("Lists models from OAPI catalog schema located at specified location.");
        }

        @Override
        public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
        {
            DSLStatement statement = ((Definition)definition).statement;

            // get swagger schema
            Pair<String, Object> schemaPair = convertSwaggerJsonToSchema(getSwaggerJson((WebServerObject)callable, statement, timeout));
            // Models exist only in a Swagger model, so a converted resource listing is rejected.
            if (! (schemaPair.second instanceof Swagger))
                throw new Exception("Provides schema is not an Swagger schema and doesn't contain models.");

            RowSet result = new RowSet(createResultDescriptorModel());
            Swagger swagger = (Swagger)schemaPair.second;
            // One single-column row per definition name, in the key order of the definitions map.
            for (String model : swagger.getDefinitions().keySet())
                result.addToRowSet(new Object[]{model});

            return new SLResponse(result);
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            return new Definition(statement);
        }


        /*** Inner Classes ***/

        static class Definition extends AbstractSLStatement
        {
            private DSLStatement statement;

            protected Definition(DSLStatement statement)
            {
                super(NAME);
                this.statement = statement;
            }
        }

        /**
         * One column, "Model", matching the one-element rows added in invoke.
         */
        private static RowMetaData createResultDescriptorModel()
        {
            RowMetaData result = new RowMetaData(10);
            addColumn(result, "Model");
            return result;
        }
    }


    /*** import model implementation ***/

    public static class WebServerImportModelFromOapiOperation extends AbstractWebServerOapiCatalogOperation
    {
        /**
         * Also passed to the Definition super constructor below.
         */
        public static final String NAME = "import model";

        public WebServerImportModelFromOapiOperation()
        {
            createDSLSyntax(NAME);
            this.syntax.setAction("IMPORT MODEL");
            // Either "all", or one NAME with an optional AS alias, followed by the optional model
            // naming options. invoke uses the "all" modifier to choose between them.
            this.syntax.addModifier(
                        new CompoundModifier("ModelChoiceCompound").addModifier(new ChoiceModifier("ModelChoice").addPossibleValue("all")
                            .addModifier(new CompoundModifier("NameAsCompound")
                                .addModifier(new Modifier("NAME").addParameter(new StringParameter("name")))
                                .addModifier(new Modifier("AS").addParameter(new StringParameter("alias")).setRequired(false))))
                        .addModifier(new ModelPropertiesModifier().setRequired(false)));
            this.syntax.addModifier(new FromOapiModifier());
            this.syntax.addModifier(new Modifier("BUILD").setRequired(false));

            this.syntax.setDescription(
                "Reads OAPI schema from specified locations and generates the slang script with the following commands:\n" +
                "    - create SDOs which correspond to OAPI models\n" +
                "\n" +
                "To execute script automatically specify 'build' option.\n" +
                "\n" +
                "Parameters:\n" +
                "\n" +
                "   { all | * }                             - import all models\n" +
                "   name '<name>'                           - import only model with specified name\n" +
                "     [as '<alias>']                        - name of imported SDO\n" +
                withSdoParametersDescription(false) +
                fromOapiParametersDescription() +
                "   [build]                                 - execute generated slang operations");
        }

        @Override
        public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
        {
            return new FeedbackOperationInvoker()
            {
                @Override
                protected SLResponse onInvoke(SLStatement definition, MFSession session) throws Exception
                {
                    DSLStatement statement = ((Definition)definition).statement;

                    // get swagger schema
                    Pair<String, Object> schemaPair = convertSwaggerJsonToSchema(getSwaggerJson((WebServerObject)callable, statement, timeout));
                    if (! (schemaPair.second instanceof Swagger))
                        throw new Exception("Provides schema is not an Swagger schema and doesn't contain models.");

                    // create importer
                    SwaggerImporter swaggerImporter = new SwaggerImporter((Swagger)schemaPair.second);

                    // A namespace is always required here, because every command this import
                    // generates is an SDO command.
                    setNamespaceArchiveAndModelProperties(WebServerImportModelFromOapiOperation.this, statement, swaggerImporter, true);

                    // build commands in the memory
                    if (statement.existsModifier("all"))
                        swaggerImporter.importModels();
                    else
                    {
                        String name = statement.getParameter("name").getValue();
                        if (statement.existsParameter("alias"))
                            swaggerImporter.getRewriter().addAlias(name, statement.getParameter("alias").getValue());
                        // importModel returns false for an unknown name, which becomes an error
                        // before any command is built or run.
                        if (! swaggerImporter.importModel(name))
                            throw new Exception("Model '" + name + "' doesn't exist.");
                    }

                    addFeedback("Commands successfully generated.");

                    // build if needed
                    if (statement.existsModifier("BUILD"))
                    {
                        FabricConnection connection = new FabricConnectionFactory().createConnection();
                        SLSession slSession = null;
                        try
                        {
                            connection.open();
                            slSession = connection.createSLSession();

                            // execute
                            SLResponse slResponse;

                            // Only SDO commands run, with no dataspace or server switch
                            // beforehand.
                            addFeedback("// creating SDOs\n");
                            for (String edl : swaggerImporter.getSemanticTypesCreateCommands().values())
                            {
                                addFeedback(edl);
                                addFeedback("...");
                                slResponse = slSession.slangRequest(edl, 30000);
                                if (! slResponse.isOK())
                                    return slResponse;
                                addFeedback("OK\n");
                            }
                        }
                        finally
                        {
                            if (slSession != null)
                                slSession.close();
                            if (connection != null)
                                connection.close();
                        }
                    }
                    else
                    {
                        StringBuilder builder = new StringBuilder();
                        // The delimiter is set to "$$" for the SDO commands and reset at the end,
                        // as in the other import scripts.
                        builder.append("set delimiter $$\n");

                        builder.append("// creating SDOs\n");
                        for (String edl : swaggerImporter.getSemanticTypesCreateCommands().values())
                        {
                            builder.append(edl);
                            builder.append("$$\n\n");
                        }

                        builder.append("set delimiter\n");

                        addFeedback("\n" + builder.toString());
                    }

                    return new SLResponse();
                }
            }.invoke(definition, session);
        }

        @Override
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
        {
            return new Definition(statement);
        }


        /*** Inner Classes ***/

        static class Definition extends AbstractSLStatement
        {
            private DSLStatement statement;

            protected Definition(DSLStatement statement)
            {
                super(NAME);
                this.statement = statement;
            }
        }
    }


    /*** private methods ***/

    private static void setWebServerAndDataspaceNames(WebServerObject callable, DSLStatement statement, SwaggerImporter swaggerImporter) throws Exception
    {
        // Without "WebServerName" nothing is set on the importer, so the web server and dataspace
        // names and the web server definition are left untouched.
        if (statement.existsParameter("WebServerName"))
        {
            swaggerImporter.setWebServerName(statement.getParameter("WebServerName").getValue());

            String dataspaceType;
            String dataspaceName;

            // Three cases, from most to least explicit. Type and name given are used as they are.
            // A name alone is looked up in the callable's dataspace store, and the type comes from
            // the found component. Neither takes both from the callable's own dataspace. Each case
            // ends as "type.name".
            if (statement.existsParameter("DataspaceType"))
            {
                // dataspace full path is presented - use it
                dataspaceType = statement.getParameter("DataspaceType").getValue();
                dataspaceName = statement.getParameter("DataspaceName").getValue();
            }
            else if (statement.existsParameter("DataspaceName"))
            {
                // dataspace short name is presented - lookup type
                dataspaceName = statement.getParameter("DataspaceName").getValue();
                DataspaceComponent dataspaceComponent = callable.getDataspace().getStore().lookup(dataspaceName);
                // An unknown short dataspace name fails here, before any command is generated.
                if (dataspaceComponent == null)
                    throw new Exception("Dataspace with name '" + dataspaceName + "' doesn't exist.");
                dataspaceType = dataspaceComponent.getDataspaceType().toString();
            }
            else
            {
                // dataspace is not specified - use server dataspace
                dataspaceType = callable.getDataspace().getDataspaceType().toString();
                dataspaceName = callable.getDataspace().getName();
            }
            swaggerImporter.setDataspaceFullName(dataspaceType + "." + dataspaceName);

            // Called only after both names are set, because the web server command is built from
            // them.
            swaggerImporter.buildWebServerDefinition();
        }
    }

    private static HTTPRequest getHttpRequest(final WebServerObject callable, DSLStatement statement) throws Exception
    {
        // Reads the name registered as "requestName" by the request modifiers or by FROM REQUEST.
        return getHttpRequest(callable, statement.getParameter("requestName").getValue());
    }

    private static HTTPRequest getHttpRequest(final WebServerObject callable, String requestName) throws Exception
    {
        try
        {
            // lookup object
            HTTPRequest httpRequest = HTTPRequestRepositoryUtils.lookupHttpRequest(callable.getObjectName(), requestName);
            if (httpRequest == null)
                throw new Exception("HTTP request with specified name doesn't exist.");

            // return found HTTPRequest
            return httpRequest;
        }
        catch (ObjectConfigurationException exception)
        {
            // Configuration failures are wrapped with the original exception as cause; a missing
            // request raises its own plain exception from inside the try.
            throw new Exception("Failed to get HTTP request object.", exception);
        }
    }

    private static String getSwaggerJson(final WebServerObject callable, DSLStatement statement, long timeout) throws Exception
    {
        HTTPRequest httpRequest = getHttpRequest(callable, statement);

        // The path is concatenated to the URI string with no separator added. For example, a URI
        // ending in "/api-docs" with path "/pet" ends in "/api-docs/pet". The change is made on
        // the HTTPRequest object that the lookup returned.
        if (statement.existsParameter("path"))
            httpRequest.setUri(httpRequest.getUri() + statement.getParameter("path").getValue());

        // The request parameter map comes from the name/value set "PARAMETERSSET".
        return getSwaggerJson(callable, httpRequest, WebServerDSLProvider.nameValueSetToMap(statement, "PARAMETERSSET", null), timeout);
    }

    @SuppressWarnings("unchecked")
    private static String getSwaggerJson(WebServerObject callable, HTTPRequest request, final  Map<String, String> parametersMap, long timeout) throws Exception
    {
        // get response
        HTTPResponse response = (HTTPResponse) callable.executeRequest(null, request, timeout, parametersMap);
        // Only status 200 counts as success. Any other status, such as 201 or 404, raises an
        // exception that includes the status code and the response body text.
        if (response.getStatusCode() != 200)
            throw new Exception("Failed to get Swagger definition. Status code: " + response.getStatusCode() + ". Data: " + response.getDataString());
        // A 200 with no data is treated as a failure rather than parsed as an empty document.
        if (response.getData() == null)
            throw new Exception("Failed to get Swagger definition. Returned data is null.");

        // return string
        return response.getDataString();
    }

    /**
     * Returns (version, schema). An old document is recognised by a top-level "swaggerVersion" key
     * and converted by a class loaded at runtime. The result of that conversion may be a resource
     * listing, which is why callers test for Swagger with instanceof. Any other document is read
     * straight into a Swagger model, and its "swagger" field becomes the version.
     */
    public static Pair<String, Object> convertSwaggerJsonToSchema(final String jsonString) throws Exception
    {
        // create tree from json
        JsonNode jsonTree = Json.mapper().readTree(jsonString);

        // if it is old swagger schema - convert to 2.0
        if (jsonTree.has("swaggerVersion"))
        {
            Class<?> converterClass;
            try
            {
                // Any Throwable is caught, so a missing class or a linkage error both become the
                // same message about the extra library.
                converterClass = loadSwaggerOldVersionConverterImpl();
            }
            catch (Throwable exception)
            {
                throw new Exception("Provided swagger definition is of old version. To convert it to version 2.0 additional library is required. " +
                                    "Please add stswagger-client-gen.jar as ext archive.");
            }

            SwaggerOldVersionConverter converter;
            try
            {
                // Class.newInstance needs an accessible no-argument constructor, and the instance
                // must implement SwaggerOldVersionConverter or the cast fails.
                converter = (SwaggerOldVersionConverter)converterClass.newInstance();
            }
            catch (Exception exception)
            {
                throw new Exception("Failed to create instance of '" + converterClass + "'.");
            }

            // The version is the original "swaggerVersion" text, such as "1.2", not the converted
            // one. Callers rely on that to tell converted documents apart from 2.0 ones.
            return new Pair<>(jsonTree.get("swaggerVersion").asText(), converter.convert(jsonString, jsonTree));

        }

        // just parse swagger
        Swagger swagger = Json.mapper().readValue(jsonString, Swagger.class);
        // For a 2.0 document getSwagger() returns "2.0", the value the describe operation compares
        // against.
        return new Pair<>(swagger.getSwagger(), swagger);
    }

    private static Class<?> loadSwaggerOldVersionConverterImpl() throws ClassNotFoundException
    {
        // The converter is resolved by its fully qualified name through the runtime's system class
        // loader chain, so it is needed only when an old document actually arrives. Without it the
        // call throws ClassNotFoundException.
        return RuntimeContext.getInstance().getPackageLoaderRegistry().
            getSystemClassLoaderChain().loadClass("com.alvitra.swagger.client.gen.SwaggerOldVersionConverterImpl");
    }
}
