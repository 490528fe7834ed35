/*
 * Builds the Swagger description of the customized REST calls that the configured dataspace rules
 * expose on this node. build() creates the document with host, info, security and base path, then
 * build(Swagger) takes the rules kept by the access-list filter. For every dataspace a rule's
 * dataspace macro accepts, it adds one path per matching collection, queue or function, or a
 * single any-statement path. Dataspace names, object names and JDBC schemas are read over
 * per-dataspace JDBC connections and cached in this instance's maps, as is the filtered rule list.
 * Later build calls therefore reuse what the first call found. URIs come from resolvers that put
 * real dataspace and object names into the rule's external URI and emit "{name}" templates for the
 * values callers supply.
 */
package com.alvitra.sef.network.http.server.swagger.apicustomizer;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Queue;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueProxy;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueProxy;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.omf.odata.v4.server.jdbc.connector.JdbcOverFabricConnectionImpl;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModelGenerator;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceAnyStatementRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceAnyStatementRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceAnyStatementRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceCollectionRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceCollectionRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceCollectionRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceODataRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRuleWrapper;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;
import com.alvitra.sef.network.http.server.swagger.SwaggerServlet;
import com.alvitra.sef.network.http.server.swagger.dataspace.AccessList;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspaceApiDiscover;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspaceSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspacesAccessList;
import com.alvitra.sef.network.http.server.swagger.dataspace.SwaggerTypeResolver;

import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Api customizer dataspace swagger builder.
 *
 */
public class ApiCustomizerDataspaceSwaggerBuilder extends AbstractApiCustomizerSwaggerBuilder
{
    /**
     * Access list that limits which dataspaces and objects are documented; when it is null,
     * build(Swagger) returns its input untouched.
     */
    private final DataspacesAccessList                          dataspaceAccessList;
    /**
     * Passed on to DataspaceSwaggerBuilder when the query timeout parameter is described.
     */
    private       SwaggerServlet.AbstractSwaggerBuilderFactory  factory;
    /**
     * Filled on first use by getDataspacesList and reused afterwards; it stays null while the
     * listing itself yields null.
     */
    private       List<String>                                  dataspacesList;
    /**
     * Name caches keyed by dataspace name; an entry is stored only after a successful JDBC
     * listing, so a failed listing is tried again on the next lookup.
     */
    private       Map<String, List<String>>                     functionNamesMap  = new HashMap<>();
    private       Map<String, List<String>>                     tableNamesMap     = new HashMap<>();
    private       Map<String, List<String>>                     queueNamesMap     = new HashMap<>();
    /**
     * Schema caches keyed by dataspace name, one per object kind, because each schema is generated
     * with a different access list of table, queue or function names.
     */
    private       Map<String, JdbcModel.JdbcSchema>             queueSchemaMap    = new HashMap<>();
    private       Map<String, JdbcModel.JdbcSchema>             tableSchemaMap    = new HashMap<>();
    private       Map<String, JdbcModel.JdbcSchema>             functionSchemaMap = new HashMap<>();
    /**
     * Null until getDataspaceRulesThatSatisfyToDataspaceAccessList first runs; after that the list
     * is cached even when it is empty, so the configuration is read once per builder.
     */
    private       List<AbstractDataspaceRule>                   dataspaceRules    = null;


    /**
     * Constructs instance of ApiCustomizerDataspaceSwaggerBuilder.
     *
     * @param client              client.
     * @param dataspaceAccessList dataspace access list to build upon.
     * @param factory             swagger builder factory.
     */
    public ApiCustomizerDataspaceSwaggerBuilder(String                                       client,
                                                DataspacesAccessList                         dataspaceAccessList,
                                                SwaggerServlet.AbstractSwaggerBuilderFactory factory)
    {
        // The client value goes to the base builder, which supplies the connection, configuration
        // and shared helpers used below.
        super(client);
        this.dataspaceAccessList = dataspaceAccessList;
        this.factory             = factory;
    }

    /**
     * Builds swagger object.
     *
     * @param swagger    swagger object to populate.
     * @return swagger instance.
     */
    @Override
    public Swagger build(Swagger swagger) throws SwaggerBuilderException
    {
        // Without an access list nothing is added, and not even the base path is set.
        if (dataspaceAccessList == null)
            return swagger;

        // A base path already present, for example the one set by build(), is kept;
        // relativeUriFromBasePath later strips it from each rule URI.
        if (swagger.getBasePath() == null)
            swagger.setBasePath(getBasePath());

        // A fresh type resolver is created for every build and given the swagger being filled, so
        // the type definitions it produces belong to this document.
        swaggerTypeResolver = new SwaggerTypeResolver(swagger, new SemanticTypeResolver());

        // Only rules that match at least one allowed dataspace object are visited; the list is
        // computed on the first build and reused.
        for (AbstractDataspaceRule rule : getDataspaceRulesThatSatisfyToDataspaceAccessList())
        {
            try
            {
                // A wrapper that cannot be created throws APICustomizerException, and the rule is
                // skipped by the continue below.
                AbstractDataspaceRuleWrapper wrapper = (AbstractDataspaceRuleWrapper)rule.createWrapper();

                // breakIfFound is false, so the callback runs for every dataspace the rule's
                // dataspace macro accepts; its boolean result has no effect here.
                acceptsDataspaces(wrapper,(dataspace, oal) ->
                {
                    try
                    {
                        // Dispatch on the rule's type. A DataspaceODataRule can pass the filter
                        // but matches none of these branches, so it adds no paths in this builder.
                        if (rule instanceof DataspaceAnyStatementRule)
                            addAnyStatementCall((DataspaceAnyStatementRuleWrapper)wrapper, swagger, dataspace);
                        else if (rule instanceof DataspaceCollectionRule)
                            addCollectionCalls((DataspaceCollectionRuleWrapper)wrapper, swagger, dataspace);
                        else if (rule instanceof DataspaceFunctionRule)
                            addFunctionCalls((DataspaceFunctionRuleWrapper)wrapper, swagger, dataspace);
                        else if (rule instanceof DataspaceQueueRule)
                            addQueueCalls((DataspaceQueueRuleWrapper)wrapper, swagger, dataspace);
                    } catch (SwaggerBuilderException exception)
                    {
                        // A failure in one dataspace is logged and does not stop the other
                        // dataspaces or rules.
                        Trace.logException(this, exception, true);
                    }

                    return true;
                },false);
            } catch (APICustomizerException exception)
            {
                // A rule whose wrapper cannot be created adds nothing, and the loop moves on to
                // the next rule.
                continue;
            }
        }

        return swagger;
    }

    /**
     * Builds swagger object.
     *
     * @return swagger instance.
     */
    @Override
    public Swagger build() throws SwaggerBuilderException
    {
        // Starts an empty document, sets its common sections through the base class, and fixes the
        // base path before the rule paths are added.
        Swagger swagger = new Swagger();

        setHost(swagger);
        setInfo(swagger);
        setSecurity(swagger);

        swagger.basePath(getBasePath());

        // When the access list names exactly one dataspace, the title and HTML description
        // describe that dataspace; otherwise they describe all customized dataspaces of the node.
        if (dataspaceAccessList != null &&
            dataspaceAccessList.getDataspacesAccessList().isSingleName())
        {
            String fullName = dataspaceAccessList.getDataspacesAccessList().getSingleName();

            swagger.getInfo().title(fullName);
            // ModeratorUtils splits the full dataspace name into its type and name parts, which
            // are shown as separate table rows of the HTML description.
            swagger.getInfo().description(
                "<div>" +
                "Customized REST operations for dataspace '" + fullName + "' " +
                "in node '" + RuntimeContext.getInstance().getName() + "'." +
                "<br><br>" +
                "<table>" +
                "<tr><td>Dataspace Type:</td><td>" +
                ModeratorUtils.extractComponentNameType(dataspaceAccessList.getDataspacesAccessList().getSingleName()) +
                "</td></tr>" +
                "<tr><td>Dataspace Name:</td><td>" +
                ModeratorUtils.extractComponentNameName(dataspaceAccessList.getDataspacesAccessList().getSingleName()) +
                "</td></tr>" +
                "<tr><td>Full Name:</td><td>" + fullName + "</td></tr>" +
                "</table>" +
                "</div>");
        }
        else
        {
            swagger.getInfo().title("Customized API to dataspaces in node '" + RuntimeContext.getInstance().getName() + "'.");
            swagger.getInfo().description("Customized API to dataspaces in node '" + RuntimeContext.getInstance().getName() + "'.");
        }

        // The base path is already set, so build(Swagger) keeps it and adds the rule paths.
        return build(swagger);
    }

    /**
     * Adds one operation for a rule that passes arbitrary DSQL text; it is called once per
     * accepted dataspace, so every dataspace gets its own path.
     */
    private void addAnyStatementCall(DataspaceAnyStatementRuleWrapper wrapper,
                                     Swagger                          swagger,
                                     String                           dataspaceName) throws SwaggerBuilderException
    {
        // The resolver gives the current dataspace name and no DSQL query text, because no query
        // exists when the call is only being described. A null URI ends the method with nothing
        // added.
        String uri = buildUri(wrapper, new DataspaceAnyStatementRuleParametersResolver(wrapper)
        {
            @Override
            protected String onGetDsqlQuery()
            {
                return null;
            }

            @Override
            protected String onGetDataspaceName()
            {
                return dataspaceName;
            }
        });

        if (uri == null)
            return;

        // Resolves which HTTP method to document, with GET given as the default; a null result
        // adds nothing for this URI.
        String method = acceptedByApplication(wrapper.getRule().getHttpMethod(), uri, "GET");

        if (method == null)
            return;

        // The rule's external URI is used as the tag, so every operation produced by one rule is
        // grouped under the same tag.
        String tag = wrapper.getRule().getExternalURI();

        swagger.tag(new Tag().name(tag));

        Operation operation = new Operation();

        operation.tag(tag);
        operation.summary("Customization of any DSQL statement call.");
        operation.description("Customization of any DSQL statement call.");

        Path path = new Path();

        path.set(method, operation);

        // Swagger keeps paths in a map keyed by the relative URI, so a later call that produces
        // the same key replaces this Path.
        swagger.path(relativeUriFromBasePath(uri), path);

        setSecurityDefinitionsForOperation(swagger, operation);
        addCustomizedProduces(operation, wrapper, false);
        addCustomizedResponses(operation, wrapper);

        // The success code comes from the rule; the body is documented as a plain string.
        operation.response(getSuccessCode(wrapper), new Response().description("OK").schema(new StringProperty()));

        // The DSQL text is documented as a required string, either in the header or in the URL
        // query, depending on the macro; any other source adds no query parameter.
        ParameterMacros dqlQueryMacros = wrapper.getDsqlQueryMacros();

        if (dqlQueryMacros.isHttpHeader())
        {
            operation.parameter(
                ((HeaderParameter)new HeaderParameter()
                    .name(dqlQueryMacros.getParameterName())
                    .description("DSQL query").required(true))
                    .type("string"));
        }
        else if (dqlQueryMacros.isUrlQueryParameter())
        {
            operation.parameter(((QueryParameter)new QueryParameter()
                .name(dqlQueryMacros.getParameterName()).description("DSQL query").required(true)).type("string"));
        }

        // Each optional control parameter is added only when its macro in the wrapper yields a
        // Swagger parameter.
        addResponseFormatParameter(operation, wrapper, false);
        addNorowsetParameter(operation, wrapper);
        addNorowsParameter(operation, wrapper);
        addQueryTimeoutParameter(operation, wrapper);
    }

    /**
     * The table schema is loaded, or taken from the cache, once per dataspace; then every table
     * name accepted by the collection-name macro gets its own operation.
     */
    private void addCollectionCalls(DataspaceCollectionRuleWrapper wrapper,
                                    Swagger                        swagger,
                                    String                         dataspaceName) throws SwaggerBuilderException
    {
        JdbcModel.JdbcSchema schema = getTableSchema(dataspaceName);

        for (String collectionName : getTableNamesList(dataspaceName))
        {
            try
            {
                // A name missing from the schema passes a null table, which addCollectionCall logs
                // and skips.
                if (wrapper.getCollectionNameMacros().acceptsValue(collectionName))
                    addCollectionCall(wrapper, swagger, dataspaceName, collectionName, schema.tables.get(collectionName));
            }
            catch (Exception exception)
            {
                // Any failure for one collection, including a column lookup error from addColumns,
                // is logged and the loop goes on with the next name.
                Trace.logError(this, "Failed to add call for collection '" + collectionName + "'.");
                Trace.logException(this, exception, true);
            }
        }
    }

    /**
     * Checks that the rule's columns fit the table, builds the path, and then adds the response
     * and parameters for the rule's operation.
     */
    private void addCollectionCall(DataspaceCollectionRuleWrapper wrapper,
                                   Swagger                        swagger,
                                   String                         dataspaceName,
                                   String                         collectionName,
                                   JdbcModel.JdbcTable            table) throws SwaggerBuilderException
    {
        if (table == null)
        {
            Trace.logError(this, "Collection '" + collectionName + "' not found.");
            return;
        }

        // INSERT needs the column macros to cover exactly the table's columns: same count and same
        // name set. For example, table {ID, NAME} with macros ID and NAME passes; a lone macro ID
        // gives sizes 2 and 1, and the call is silently skipped.
        if (wrapper.getRule().getOperation() == DataspaceCollectionRule.DataspaceCollectionOperation.INSERT)
        {
            if (table.columns.size() != wrapper.getColumnsMacros().size() ||
                !table.columns.stream().map(c -> c.columnName).collect(Collectors.toSet()).equals(
                    wrapper.getColumnsMacros().stream().map(p -> p.first).collect(Collectors.toSet())))
                return;
        }

        // UPDATE and SELECT need every named rule column, trimmed and not counting "*", to exist
        // in the table; the table may have more. Macros " NAME" and "*" on table {ID, NAME} leave
        // an empty set and pass, while a macro AGE stays behind and skips the call.
        if (wrapper.getRule().getOperation() == DataspaceCollectionRule.DataspaceCollectionOperation.UPDATE ||
            wrapper.getRule().getOperation() == DataspaceCollectionRule.DataspaceCollectionOperation.SELECT)
        {
            Set<String> ruleColumns = wrapper.getColumnsMacros().stream().map(p -> p.first.trim()).collect(Collectors.toSet());

            ruleColumns.remove("*");

            ruleColumns.removeAll(table.columns.stream().map(c -> c.columnName).collect(Collectors.toSet()));

            if (ruleColumns.size() > 0)
                return;
        }

        // The resolver inserts the dataspace and collection names as literals and writes selectors
        // and column values as "{name}", so they appear as Swagger path templates.
        String uri = buildUri(wrapper, new DataspaceCollectionRuleParametersResolver(wrapper)
        {
            @Override
            protected String onGetDataspaceName()
            {
                return dataspaceName;
            }

            @Override
            protected String onGetCollectionName(String identifier)
            {
                return collectionName;
            }

            @Override
            protected String onGetSelector(String name)
            {
                return "{" + name + "}";
            }

            @Override
            protected String onGetColumn(String name)
            {
                return "{" + name + "}";
            }
        });

        if (uri == null)
            return;

        // A null method means the HTTP method is not accepted for this URI, so nothing is added.
        String method = acceptedByApplication(wrapper.getRule().getHttpMethod(), uri, "GET");

        if (method == null)
            return;

        String tag = wrapper.getRule().getExternalURI();

        swagger.tag(new Tag().name(tag));

        Operation operation = new Operation();

        operation.tag(tag);
        // The summary and description name the collection operation through the enum's string
        // form.
        operation.summary("Customization of collection '" + wrapper.getRule().getOperation().toString() + "' operation.");
        operation.description("Customization of collection '" + wrapper.getRule().getOperation().toString() + "' operation.");

        Path path = new Path();

        path.set(method, operation);

        swagger.path(relativeUriFromBasePath(uri), path);

        setSecurityDefinitionsForOperation(swagger, operation);
        addCustomizedProduces(operation, wrapper, false);
        addCustomizedResponses(operation, wrapper);

        // INSERT reports an update count and describes every column value as a required parameter.
        if (wrapper.getRule().getOperation() == DataspaceCollectionRule.DataspaceCollectionOperation.INSERT)
        {
            operation.response(getSuccessCode(wrapper), getResponseUpdateCount());
            addColumns(wrapper.getColumnsMacros(), table.columns, collectionName, operation, false, true);
            addRequestFormatParameter(operation, wrapper, false);
            addResponseFormatParameter(operation, wrapper, false);
            addNorowsetParameterForDSResultUpdateCount(operation, wrapper);
            addQueryTimeoutParameter(operation, wrapper);
        }
        else if (wrapper.getRule().getOperation() == DataspaceCollectionRule.DataspaceCollectionOperation.UPDATE)
        {
            operation.response(getSuccessCode(wrapper), getResponseUpdateCount());
            // UPDATE documents its column values as optional, because required is false.
            addColumns(wrapper.getColumnsMacros(), table.columns, collectionName, operation,false, false);

            // The selector macro, when it yields a parameter, becomes the where parameter. UPDATE
            // and DELETE pass "0=1" as the second argument, while SELECT below passes an empty
            // string.
            AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getSelectorMacros());

            if (parameter != null)
                DataspaceSwaggerBuilder.addWhereParameter(operation, "0=1", parameter);

            addRequestFormatParameter(operation, wrapper, false);
            addResponseFormatParameter(operation, wrapper, false);
            addNorowsetParameterForDSResultUpdateCount(operation, wrapper);
            addQueryTimeoutParameter(operation, wrapper);
        }
        else if (wrapper.getRule().getOperation() == DataspaceCollectionRule.DataspaceCollectionOperation.DELETE)
        {
            // DELETE has no column values, so no request format parameter is added.
            operation.response(getSuccessCode(wrapper), getResponseUpdateCount());

            AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getSelectorMacros());

            if (parameter != null)
                DataspaceSwaggerBuilder.addWhereParameter(operation, "0=1", parameter);

            addNorowsetParameterForDSResultUpdateCount(operation, wrapper);
            addQueryTimeoutParameter(operation, wrapper);
        }
        else if (wrapper.getRule().getOperation() == DataspaceCollectionRule.DataspaceCollectionOperation.SELECT)
        {
            // The SELECT result is described as a row set of all table columns, whatever subset
            // the rule names.
            operation.response(getSuccessCode(wrapper),
                new Response().description("OK").schema(
                    DataspaceSwaggerBuilder.createDSRowSetProperty(
                        table.columns, table.tableName, swaggerTypeResolver)));

            AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getSelectorMacros());

            if (parameter != null)
                DataspaceSwaggerBuilder.addWhereParameter(operation, "", parameter);
            addResponseFormatParameter(operation, wrapper, false);
            addNorowsetParameter(operation, wrapper);
            addNorowsParameter(operation, wrapper);
            addQueryTimeoutParameter(operation, wrapper);
        }
    }

    /**
     * Same flow as addCollectionCalls, using the queue schema and the names accepted by the
     * queue-name macro.
     */
    private void addQueueCalls(DataspaceQueueRuleWrapper wrapper,
                               Swagger                   swagger,
                               String                    dataspaceName) throws SwaggerBuilderException
    {
        JdbcModel.JdbcSchema schema = getQueueSchema(dataspaceName);

        for (String collectionName : getQueueNamesList(dataspaceName))
        {
            try
            {
                if (wrapper.getQueueNameMacros().acceptsValue(collectionName))
                    addQueueCall(wrapper, swagger, dataspaceName, collectionName, schema.tables.get(collectionName));
            }
            catch (Exception exception)
            {
                // A failure for one queue is logged and the remaining queues are still processed.
                Trace.logError(this, "Failed to add call for collection '" + collectionName + "'.");
                Trace.logException(this, exception, true);
            }
        }
    }

    /**
     * Builds the queue path and describes PUT, READ or TAKE. It uses the live collection object
     * that getQueueSchema attached to the table.
     */
    private void addQueueCall(DataspaceQueueRuleWrapper wrapper,
                              Swagger                   swagger,
                              String                    dataspaceName,
                              String                    collectionName,
                              JdbcModel.JdbcTable       table) throws SwaggerBuilderException
    {
        if (table == null)
        {
            Trace.logError(this, "Queue '" + collectionName + "' not found.");
            return;
        }

        // Dataspace and queue names are inserted as literals; selector and object values become
        // "{name}" path templates.
        String uri = buildUri(wrapper, new DataspaceQueueRuleParametersResolver(wrapper)
        {
            @Override
            protected String onGetDataspaceName()
            {
                return dataspaceName;
            }

            @Override
            protected String onGetQueueName(String identifier)
            {
                return collectionName;
            }

            @Override
            protected String onGetSelector(String name)
            {
                return "{" + name + "}";
            }

            @Override
            protected String onGetObject(String name)
            {
                return "{" + name + "}";
            }
        });

        if (uri == null)
            return;

        String method = acceptedByApplication(wrapper.getRule().getHttpMethod(), uri, "GET");

        if (method == null)
            return;

        String tag = wrapper.getRule().getExternalURI();

        swagger.tag(new Tag().name(tag));

        Operation operation = new Operation();

        operation.tag(tag);
        operation.summary("Customization of queue '" + wrapper.getRule().getOperation().toString() + "' operation.");
        operation.description("Customization of queue '" + wrapper.getRule().getOperation().toString() + "' operation.");

        Path path = new Path();

        path.set(method, operation);

        swagger.path(relativeUriFromBasePath(uri), path);

        setSecurityDefinitionsForOperation(swagger, operation);
        addCustomizedProduces(operation, wrapper, false);
        addCustomizedResponses(operation, wrapper);

        // PUT reports an update count. The object can come from a parameter macro or from the HTTP
        // body.
        if (wrapper.getRule().getOperation() == DataspaceQueueRule.DataspaceQueueOperation.PUT)
        {
            operation.response(getSuccessCode(wrapper), getResponseUpdateCount());

            AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getObjectMacros());

            if (parameter != null)
            {
                // The exact class is compared, so only a BlockingQueueProxy takes this branch and
                // any other collection is handled as an EventQueueProxy. A blocking queue takes
                // its object type name from the column named "Object".
                if (table.collection.getClass() == BlockingQueueProxy.class)
                {
                    String typeName = table.columns.stream().filter(c -> c.columnName.equals("Object")).findFirst().get().columnTypeName;

                    parameter.description("Object of type '" + typeName + "' serialized in corresponding format.");
                }
                else
                    parameter.description(
                        "Event [" + ((EventQueueProxy)table.collection).getEventId() + "] serialized in corresponding format.");

                // The object parameter is always documented as an optional string, since it
                // carries serialized content.
                parameter.required(false).type("string");

                operation.parameter(parameter);
            }
            else if (wrapper.getObjectMacros().isHttpContent())
                DataspaceSwaggerBuilder.addQueueBodyParameter(operation, table, swaggerTypeResolver, getExamplesProvider());

            addRequestFormatParameter(operation, wrapper, false);
            addNorowsetParameterForDSResultUpdateCount(operation, wrapper);
            addQueryTimeoutParameter(operation, wrapper);
        }
        else if (wrapper.getRule().getOperation() == DataspaceQueueRule.DataspaceQueueOperation.READ ||
                 wrapper.getRule().getOperation() == DataspaceQueueRule.DataspaceQueueOperation.TAKE)
        {
            // The helper returns the response schema and, possibly, a consumer that makes further
            // changes to the Response once it is created.
            Pair<Property, Consumer> pair = DataspaceSwaggerBuilder.createQueueObjectProperty(
                                                  table, (Queue)table.collection, swaggerTypeResolver, getExamplesProvider());

            Response response = new Response().description("Result").schema(pair.first);

            if (pair.second != null)
                pair.second.accept(response);

            operation.response(getSuccessCode(wrapper), response);

            // Queues that are not exactly BlockingQueueProxy get an optional "selector" query
            // parameter when the object macro yields a parameter. That macro parameter only acts
            // as the condition and is not added itself.
            if (table.collection.getClass() != BlockingQueueProxy.class)
            {
                AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getObjectMacros());

                if (parameter != null)
                {
                    operation.parameter(((QueryParameter)new QueryParameter()
                        .name("selector").description("DSQL selector").required(false))
                        .property(new StringProperty()));
                }
            }

            addQueryTimeoutParameter(operation, wrapper);
        }
    }

    /**
     * Loads the function schema once per dataspace, then describes every function whose name the
     * function-name macro accepts; per-function failures are logged and skipped.
     */
    private void addFunctionCalls(DataspaceFunctionRuleWrapper wrapper,
                                  Swagger                      swagger,
                                  String                       dataspaceName) throws SwaggerBuilderException
    {
        JdbcModel.JdbcSchema schema = getFunctionSchema(dataspaceName);

        for (String functionName : getFunctionNamesList(dataspaceName))
        {
            try
            {
                if (wrapper.getFunctionNameMacros().acceptsValue(functionName))
                    addFunctionCall(wrapper, swagger, dataspaceName, functionName, schema.functions.get(functionName));
            }
            catch (Exception exception)
            {
                Trace.logError(this, "Failed to add call for function '" + functionName + "'.");
                Trace.logException(this, exception, true);
            }
        }
    }

    /**
     * Checks that the function's arguments and the rule's parameters match, builds the path, and
     * describes the response and the argument parameters.
     */
    private void addFunctionCall(DataspaceFunctionRuleWrapper wrapper,
                                 Swagger                      swagger,
                                 String                       dataspaceName,
                                 String                       functionName,
                                 JdbcModel.JdbcFunction       function) throws SwaggerBuilderException
    {
        if (function == null)
        {
            Trace.logError(this, "Function '" + functionName + "' not found.");
            return;
        }

        // The parameter macros must name exactly the function's arguments, in count and in names.
        // Arguments {A, B} with macros for A and B pass; macros for A alone give sizes 2 and 1,
        // and the function is skipped without a log entry.
        if (function.arguments.size() != wrapper.getParametersMacros().size() ||
            !function.arguments.stream().map(c -> c.columnName).collect(Collectors.toSet()).equals(
                wrapper.getParametersMacros().keySet().stream().collect(Collectors.toSet())))
            return;

        // The dataspace and function names are inserted as literals; every function parameter
        // becomes a "{name}" path template.
        String uri = buildUri(wrapper, new DataspaceFunctionRuleParametersResolver(wrapper)
        {
            @Override
            protected String onGetDataspaceName()
            {
                return dataspaceName;
            }

            @Override
            protected String onGetFunctionName()
            {
                return functionName;
            }

            @Override
            protected String onGetParameter(String name)
            {
                return "{" + name + "}";
            }
        });

        if (uri == null)
            return;

        String method = acceptedByApplication(wrapper.getRule().getHttpMethod(), uri, "GET");

        if (method == null)
            return;

        String tag = wrapper.getRule().getExternalURI();

        swagger.tag(new Tag().name(tag));

        Operation operation = new Operation();

        operation.tag(tag);
        operation.summary("Customization of function '" + functionName + "' call.");
        operation.description("Customization of function '" + functionName + "' call.");

        Path path = new Path();

        path.set(method, operation);

        swagger.path(relativeUriFromBasePath(uri), path);

        setSecurityDefinitionsForOperation(swagger, operation);
        addCustomizedProduces(operation, wrapper, false);
        addCustomizedResponses(operation, wrapper);

        // The description is enriched through the dataspace accessor. On SQLException the generic
        // description set above is kept.
        try (JdbcOverFabricConnectionImpl jdbc = new JdbcOverFabricConnectionImpl(connection, dataspaceName))
        {
            operation.description(
                DataspaceSwaggerBuilder.getFunctionDescription(jdbc.getDataspaceAccessor(), function, operation.getDescription()));
        }
        catch (SQLException exception)
        {
        }

        // The function response is described from the function metadata with the rule's success
        // code.
        DataspaceSwaggerBuilder.addFunctionResponse(
            operation,  function, getSuccessCode(wrapper),swaggerTypeResolver, getExamplesProvider());

        // addColumns takes a list of pairs, so the map of parameter macros is converted, in the
        // map's iteration order.
        List<Pair<String, ParameterMacros>> columnMacroses = wrapper.getParametersMacros().entrySet().stream().
            map(entry -> new Pair<String, ParameterMacros>(entry.getKey(), entry.getValue())).collect(Collectors.toList());

        // Function arguments are described as required parameters and looked up in the function's
        // argument list.
        addColumns(columnMacroses, function.arguments, functionName, operation, true, true);
        addRequestFormatParameter(operation, wrapper, false);
        addResponseFormatParameter(operation, wrapper, false);
        addNorowsetParameterForDSResultSingleValue(operation, wrapper);
        addQueryTimeoutParameter(operation, wrapper);
    }

    /**
     * Turns each column or argument macro that yields a Swagger parameter into a typed parameter,
     * and collects the names of complex columns for a note on the operation.
     */
    private void addColumns(List<Pair<String, ParameterMacros>> columnMacroses,
                            List<JdbcModel.JdbcColumn>          columns,
                            String                              name,
                            Operation                           operation,
                            boolean                             function,
                            boolean                             required) throws SwaggerBuilderException
    {
        String complexColumns = "";

        for (Pair<String, ParameterMacros> pair : columnMacroses)
        {
            // Macros that yield no parameter are skipped without looking up a column, so they need
            // not match one.
            AbstractSerializableParameter parameter = createParameterFromMacros(pair.second);

            if (parameter != null)
            {
                parameter.description("Value of " + (function ? "parameter" : "column") + " '" + pair.first + "'.").required(required);

                JdbcModel.JdbcColumn column =
                    columns.stream().filter(c -> c.columnName.equals(pair.first)).findFirst().orElse(null);

                // A macro naming a column that is not in the list throws. This aborts the rest of
                // the parameters for this operation, and the caller's loop logs it.
                if (column == null)
                    throw new SwaggerBuilderException(
                        (function ? "Parameter" : "Column") + " '" + pair.first + "' not found in " + (function ? "function." : "table."));

                // fillParameterForColumn sets the parameter's type from the column and returns the
                // complex-column text, extended when this column is complex.
                complexColumns =
                    DataspaceSwaggerBuilder.fillParameterForColumn(parameter, column,
                                                                   swaggerTypeResolver, name, true, complexColumns);

                operation.parameter(parameter);
            }
        }

        // The note is appended only when at least one complex column was found, and it tells
        // callers to encode those values in the requestFormat format.
        if (complexColumns.length() > 0)
            operation.description(operation.getDescription() +
                                 "\nFor complex columns " + complexColumns + " values should be specified in format that specified for requestFormat parameter.");
    }

    /**
     * Adds the norowset parameter in the form used for update-count results; nothing is added when
     * the macro yields no parameter.
     */
    private void addNorowsetParameterForDSResultUpdateCount(Operation                            operation,
                                                            AbstractDataspaceRuleWrapper         wrapper)
    {
        AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getNorowsetMacros());

        if (parameter != null)
            DataspaceSwaggerBuilder.addNorowsetParameterForDSResultUpdateCount(operation, parameter);
    }

    /**
     * Same as above, but in the norowset form for single-value results, which function calls use.
     */
    private void addNorowsetParameterForDSResultSingleValue(Operation                operation,
                                                            AbstractDataspaceRuleWrapper         wrapper)
    {
        AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getNorowsetMacros());

        if (parameter != null)
            DataspaceSwaggerBuilder.addNorowsetParameterForDSResultSingleValue(operation, parameter);
    }

    /**
     * Adds the norowset parameter in its row-set form, used by SELECT and any-statement calls.
     */
    private void addNorowsetParameter(Operation                            operation,
                                      AbstractDataspaceRuleWrapper         wrapper)
    {
        AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getNorowsetMacros());

        if (parameter != null)
            DataspaceSwaggerBuilder.addNorowsetParameter(operation, parameter);
    }

    /**
     * Adds the norows parameter when the wrapper's norows macro yields one.
     */
    private void addNorowsParameter(Operation                            operation,
                                    AbstractDataspaceRuleWrapper         wrapper)
    {
        AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getNorowsMacros());

        if (parameter != null)
            DataspaceSwaggerBuilder.addNorowsParameter(operation, parameter);
    }

    /**
     * Adds the query timeout parameter; the factory is passed so the helper can describe the
     * timeout.
     */
    private void addQueryTimeoutParameter(Operation                            operation,
                                          AbstractDataspaceRuleWrapper         wrapper)
    {
        AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getQueryTimeoutMacros());

        if (parameter != null)
            DataspaceSwaggerBuilder.addQueryTimeoutParameter(operation, parameter, factory);
    }

    /**
     * Runs the callback for every listed dataspace whose name the rule's dataspace macro accepts,
     * passing that dataspace's object access list. The callers treat a null access list as
     * allowing everything. When breakIfFound is true, the loop stops at the first callback that
     * returns true.
     */
    private void acceptsDataspaces(AbstractDataspaceRuleWrapper wrapper,
                                   BiFunction<String, DataspacesAccessList.DataspaceObjectsAccessList, Boolean> onDataspace,
                                   boolean                     breakIfFound) throws SwaggerBuilderException
    {
        for (String dataspace : getDataspacesList())
        {
            if (!isDataspaceMacroAcceptsValue(wrapper.getDataspaceNameMacros(), dataspace))
                continue;

            // The object access list is read from the same access list that produced the dataspace
            // names.
            DataspacesAccessList.DataspaceObjectsAccessList oal = dataspaceAccessList.getDataspaceObjectsAccessList(dataspace);

            if (onDataspace.apply(dataspace, oal) && breakIfFound)
                break;
        }
    }

    private boolean isDataspaceMacroAcceptsValue(ParameterMacros macros, String value)
    {
        // A direct macro match is enough. Otherwise a literal macro value is compared with the
        // name part by part.
        if (macros.acceptsValue(value))
            return true;

        if (macros.isAsValue())
        {
            String macroValue = macros.getValue();

            if (macroValue == null)
                return false;

            // The dot is escaped because split takes a regular expression; an unescaped dot would
            // match every character.
            String[] macroValues = macroValue.split("\\.");
            String[] values      = value.split("\\.");

            // Type part is compared case-insensitively, name part exactly.
            if (macroValues.length == 2 && values.length == 2)
                return macroValues[0].toLowerCase().equals(values[0].toLowerCase()) && macroValues[1].equals(values[1]);

            // If either side does not split into exactly two parts, only the second parts are
            // compared. For example, "a.b.c" and "x.b.y" both have "b" at index 1 and match.
            return macroValues[1].equals(values[1]);
        }

        return false;
    }

    /**
     * Lists the accessible dataspaces once per builder; every rule and every build reuse the list.
     */
    private List<String> getDataspacesList() throws SwaggerBuilderException
    {
        if (dataspacesList == null)
            dataspacesList = DataspaceSwaggerBuilder.listDataspaces(dataspaceAccessList, connection);

        return dataspacesList;
    }

    /**
     * Function names are listed over a JDBC connection and cached. On failure the error is logged
     * and null is returned, with nothing cached.
     */
    private List<String> getFunctionNamesList(String dataspaceName)
    {
        List<String> functionNamesList = functionNamesMap.get(dataspaceName);

        if (functionNamesList == null)
        {
            try (JdbcOverFabricConnectionImpl jdbc = new JdbcOverFabricConnectionImpl(connection, dataspaceName))
            {
                jdbc.connect();

                functionNamesList = new ArrayList<>(DataspaceApiDiscover.listFunctionNames(jdbc));

                functionNamesMap.put(dataspaceName, functionNamesList);
            }
            catch (Exception exception)
            {
                Trace.logError(this, "Failed to establish JDBC connection to dataspace '{}'.", dataspaceName);
                Trace.logException(this, exception, true);
            }
        }

        return functionNamesList;
    }

    /**
     * The listing asks for tables only.
     */
    private List<String> getTableNamesList(String dataspaceName)
    {
        return getTableQueuesNamesList(dataspaceName, tableNamesMap, true);
    }

    /**
     * The listing asks for queues only, shown by the flag pair passed below.
     */
    private List<String> getQueueNamesList(String dataspaceName)
    {
        return getTableQueuesNamesList(dataspaceName, queueNamesMap, false);
    }

    /**
     * Shared lazy loader for table and queue names. onlyTables selects which kind is listed and
     * which cache is filled; on failure it logs and returns null without caching.
     */
    private List<String> getTableQueuesNamesList(String                     dataspaceName,
                                                 Map<String, List<String>>  map,
                                                 boolean                    onlyTables)
    {
        List<String> list = map.get(dataspaceName);

        if (list == null)
        {
            try (JdbcOverFabricConnectionImpl jdbc = new JdbcOverFabricConnectionImpl(connection, dataspaceName))
            {
                jdbc.connect();

                // The two flags are opposite, so one call lists either tables or queues, never
                // both.
                list = new ArrayList<>(DataspaceApiDiscover.listCollectionNames(jdbc, false, onlyTables, !onlyTables));

                map.put(dataspaceName, list);
            }
            catch (Exception exception)
            {
                Trace.logError(this, "Failed to establish JDBC connection to dataspace '{}'.", dataspaceName);
                Trace.logException(this, exception, true);
            }
        }

        return list;
    }

    /**
     * Generates the schema for this dataspace, restricted to the listed table names, and caches
     * it; generation failures reach the caller as SwaggerBuilderException.
     */
    private JdbcModel.JdbcSchema getTableSchema(String dataspaceName) throws SwaggerBuilderException
    {
        JdbcModel.JdbcSchema schema = tableSchemaMap.get(dataspaceName);

        if (schema == null)
        {
            schema = fillSchema(new JdbcModelGenerator(JdbcModelGenerator.Scope.SWAGGER).
                setTablesAccessList(
                    new AccessList().include(getTableNamesList(dataspaceName))), dataspaceName);

            tableSchemaMap.put(dataspaceName, schema);
        }

        return schema;
    }

    /**
     * Like getTableSchema, but limited to the queue names. It also attaches the live collection
     * object to every queue table, which addQueueCall needs for its class checks and for the event
     * id.
     */
    private JdbcModel.JdbcSchema getQueueSchema(String dataspaceName) throws SwaggerBuilderException
    {
        JdbcModel.JdbcSchema schema = queueSchemaMap.get(dataspaceName);

        if (schema == null)
        {
            schema = fillSchema(new JdbcModelGenerator(JdbcModelGenerator.Scope.SWAGGER).
                setTablesAccessList(
                    new AccessList().include(getQueueNamesList(dataspaceName))), dataspaceName);

            try (JdbcOverFabricConnectionImpl jdbc = new JdbcOverFabricConnectionImpl(connection, dataspaceName))
            {
                jdbc.connect();

                // Each collection is looked up by its table name; a failed lookup is logged and
                // leaves that table's collection field as it was.
                schema.tables.entrySet().forEach(t ->
                {
                    try
                    {
                        t.getValue().collection = jdbc.getDataspaceAccessor().lookupCollection(t.getValue().tableName);
                    } catch (Exception exception)
                    {
                        Trace.logError(this, "Failed to get collection '" + t.getValue().tableName +
                            "'. Cause: " + exception.getMessage());
                    }
                });
            } catch (SQLException exception)
            {
            }

            queueSchemaMap.put(dataspaceName, schema);
        }

        return schema;
    }

    /**
     * Generates the function schema restricted to the listed function names and caches it per
     * dataspace.
     */
    private JdbcModel.JdbcSchema getFunctionSchema(String dataspaceName) throws SwaggerBuilderException
    {
        JdbcModel.JdbcSchema schema = functionSchemaMap.get(dataspaceName);

        if (schema == null)
        {
            schema = fillSchema(new JdbcModelGenerator(JdbcModelGenerator.Scope.SWAGGER).
                setFunctionsAccessList(
                    new AccessList().include(getFunctionNamesList(dataspaceName))), dataspaceName);

            functionSchemaMap.put(dataspaceName, schema);
        }

        return schema;
    }

    /**
     * Opens a connection, runs the generator and picks the schema named by the connection's own
     * dataspace name, not by the argument. A missing schema fails the build for that dataspace.
     */
    private JdbcModel.JdbcSchema fillSchema(JdbcModelGenerator modelGenerator,
                                            String             dataspaceName) throws SwaggerBuilderException
    {
        try
        {
            JdbcModel.JdbcSchema schema;

            try (JdbcOverFabricConnectionImpl jdbc = new JdbcOverFabricConnectionImpl(connection, dataspaceName))
            {
                jdbc.connect();

                JdbcModel jdbcModel = modelGenerator.createJdbcModel(jdbc);

                schema = jdbcModel.schemas.get(jdbc.getDataspaceName());

                if (schema == null)
                    throw new SwaggerBuilderException("Dataspace schema '" + dataspaceName + "' not found.");
            }

            return schema;
        }
        catch (SwaggerBuilderException exception)
        {
            // A missing schema is passed up unchanged, so it is not logged again or wrapped as a
            // connection failure.
            throw exception;
        }
        catch (Exception exception)
        {
            // Any other failure, such as connect or model generation, is logged with its stack
            // trace and wrapped as a connection failure that names the dataspace.
            Trace.logError(this, exception.getMessage());
            Trace.logException(this, exception, true);

            throw new SwaggerBuilderException("Failed to establish JDBC connection to dataspace '" + dataspaceName + "'.", exception);
        }
    }

    /**
     * Keeps the configured rules that reach at least one allowed object in at least one dataspace
     * the rule accepts. Listing stops at the first hit per rule. The result is cached, and an
     * empty list is cached when no configuration exists.
     */
    private List<AbstractDataspaceRule> getDataspaceRulesThatSatisfyToDataspaceAccessList() throws SwaggerBuilderException
    {
        if (dataspaceRules != null)
            return dataspaceRules;

        dataspaceRules = new ArrayList<>();

        APICustomizerConfiguration apiCustomizerConfiguration = getApiCustomizerConfiguration();

        if (apiCustomizerConfiguration == null)
            return dataspaceRules;

        for (AbstractDataspaceRule rule : apiCustomizerConfiguration.listDataspaceRules())
        {
            try
            {
                // A one-element array lets the lambdas record a match, since they cannot assign a
                // local variable of the enclosing method.
                boolean[]                   satisfy = {false};
                AbstractDataspaceRuleWrapper wrapper = (AbstractDataspaceRuleWrapper)rule.createWrapper();

                if (rule instanceof DataspaceAnyStatementRule)
                {
                    acceptsDataspaces(wrapper, (dataspace, oal) ->
                    {
                        // An any-statement rule matches when the dataspace has no object access
                        // list, or when its allowed any-DSQL methods are a non-empty string.
                        if (oal == null ||
                            (oal.getAnyDsqlMethods() != null && oal.getAnyDsqlMethods().length() > 0))
                        {
                            satisfy[0] = true;
                            return true;
                        }

                        return false;
                    }, true);
                }
                else if (rule instanceof DataspaceFunctionRule)
                {
                    acceptsDataspaces(wrapper, (dataspace, oal) ->
                    {
                        // A function rule matches on the first function that is allowed (no list,
                        // no function list, all allowed, or named) and is accepted by the rule's
                        // function-name macro.
                        for (String functionName : getFunctionNamesList(dataspace))
                        {
                            if ((oal == null ||
                                 (oal.getFunctions() == null || oal.getFunctions().isAllAllowed() || oal.getFunctions().isAllowed(functionName))) &&
                                ((DataspaceFunctionRuleWrapper)wrapper).getFunctionNameMacros().acceptsValue(functionName))
                            {
                                satisfy[0] = true;
                                return true;
                            }
                        }

                        return false;
                    }, true);
                }
                else if (rule instanceof DataspaceCollectionRule)
                {
                    acceptsDataspaces(wrapper, (dataspace, oal) ->
                    {
                        // A collection rule matches on the first table that is allowed by the
                        // tables access list and accepted by the collection-name macro.
                        for (String collectionName : getTableNamesList(dataspace))
                        {
                            if ((oal == null ||
                                 (oal.getTables() == null || oal.getTables().isAllAllowed() || oal.getTables().isAllowed(collectionName))) &&
                                ((DataspaceCollectionRuleWrapper)wrapper).getCollectionNameMacros().acceptsValue(collectionName))
                            {
                                satisfy[0] = true;
                                return true;
                            }
                        }

                        return false;
                    }, true);
                }
                else if (rule instanceof DataspaceQueueRule)
                {
                    acceptsDataspaces(wrapper, (dataspace, oal) ->
                    {
                        // Queue rules are checked against the same tables access list as
                        // collections, using the queue names and the queue-name macro.
                        for (String collectionName : getQueueNamesList(dataspace))
                        {
                            if ((oal == null ||
                                 (oal.getTables() == null || oal.getTables().isAllAllowed() || oal.getTables().isAllowed(collectionName))) &&
                                ((DataspaceQueueRuleWrapper)wrapper).getQueueNameMacros().acceptsValue(collectionName))
                            {
                                satisfy[0] = true;
                                return true;
                            }
                        }

                        return false;
                    }, true);
                }
                else if (rule instanceof DataspaceODataRule)
                {
                    acceptsDataspaces(wrapper, (dataspace, oal) ->
                    {
                        // An OData rule matches as soon as its dataspace macro accepts any listed
                        // dataspace; no object check is made.
                        satisfy[0] = true;
                        return true;
                    }, true);
                }

                // A rule is kept only when some callback set the flag. Rules whose wrapper cannot
                // be created skip this line through the exception and are left out.
                if (satisfy[0])
                    dataspaceRules.add(rule);
            }
            catch (APICustomizerException exception)
            {
            }
        }

        return dataspaceRules;
    }

    /**
     * Gives the base builder the same cached, filtered rule list that build(Swagger) iterates.
     */
    @Override
    protected List getRules() throws SwaggerBuilderException
    {
        return getDataspaceRulesThatSatisfyToDataspaceAccessList();
    }
}
