/*
 * Renders the web console's dataspace pages as row sets and HTML built from tokens. The top table
 * lists the local dataspaces of the runtime's dataspace manager, each with its page, OData and two
 * sets of Swagger links. The pages of one dataspace parse the [node.]type.name URI parameter and
 * get an accessor in init; getHtml then reads the fields set there, so init must run first.
 * Objects are read with DSQL list and describe statements. Each page shows its direct REST calls
 * plus the public calls of the API customizer rules that accept the object, or "n/a".
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.lib.utils.Base64;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.dataspace.ListDataspacesOperation;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.CustomizedRequestBuilder;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRuleParametersResolver;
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
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceODataRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRuleWrapper;
import com.alvitra.sef.network.http.server.authentication.XSessionAuthenticator;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;

import javax.servlet.ServletException;

/**
 * Pages of the dataspaces: the local and remote dataspaces, one dataspace with its API calls, and
 * its collections, functions, timers, event triggers and actors. The pages of one dataspace read
 * it through a dataspace accessor of the user's fabric connection, with DSQL list and describe
 * statements, so they serve remote dataspaces ([node.]type.name) as well. The Swagger link tokens
 * here are shared by the other pages that link to Swagger definitions.
 */
public class DataspacesHtmlTable extends AbstractHtmlTable {
    /**
     * Public and static so other pages can embed the same image tokens.
     */
    public static ImageToken SWAGGER_IMAGE = new ImageToken("/public/images/swagger.png");
    public static ImageToken ODATA_IMAGE = new ImageToken("/public/images/odata_v4.png");
    public static ImageToken DOWNLOAD_IMAGE = new ImageToken("/public/images/download.png");

    /**
     * Each name both declares a column in the constructors and addresses it in setColumn, so the
     * two uses must stay equal.
     */
    private static String COLUMN_NAME = "Name";
    private static String COLUMN_TYPE = "Type";
    private static String COLUMN_EVENT_SCOPE = "Event Scope";
    private static String COLUMN_STATE = "State";
    private static String COLUMN_ODATA = "OData v4";
    private static String COLUMN_SWAGGER = "Swagger.io";
    private static String COLUMN_CUSTOMIZED_SWAGGER = "Customized Swagger.io";
    private static String COLUMN_NODE_NAME = "Node Name";

    private static String COLUMN_CALL_METHOD = "Method";
    private static String COLUMN_CALL = "Call";

    // SWAGGER LINKS

    /**
     * Link to a Swagger definition served by the Swagger servlet, e.g. path "/ds/TSPACE.X" and
     * "json" give "/swagger/v2/ds/TSPACE.X/swagger.json".
     */
    public static class SwaggerJsonYamlLink extends LinkToken {
        /**
         * Prefix of the paths of the definitions that the API customizer rules produce.
         */
        public static final String API_CUSTOMIZER_SWAGGER_PREFIX = "/apicustomizer";

        /**
         * Kept apart from the URL, so the client download link can rebuild the URL with the token
         * in its own form.
         */
        private String xSessionToken;

        public SwaggerJsonYamlLink(String path, Object formatName) {
            // formatName is both the file extension and the link text, e.g. "json".
            super("/swagger/v2" + path + "/swagger." + formatName, formatName);
        }

        /**
         * Adds the session token of an authenticated request, so the definition can be read
         * outside of the session; a null token adds nothing.
         */
        public SwaggerJsonYamlLink addXSessionTokenParameter(String tokenId) {
            if (tokenId != null) {
                this.xSessionToken = tokenId;
                // Uses "&" when the URL already has a query, else "?":
                // "/swagger/v2/ds/TSPACE.X/swagger.json" with token abc becomes
                // ".../swagger.json?x-session-token=abc".
                setLinkTo(getLinkTo() + (getLinkTo().indexOf('?') != -1 ? "&" : "?") + "x-session-token=" + tokenId);
            }
            return this;
        }

        public String getXSessionToken() {
            return xSessionToken;
        }
    }

    /**
     * Link to the Swagger UI web application showing the definition of a JSON link.
     */
    public static class SwaggerUiLink extends LinkToken {
        public SwaggerUiLink(LinkToken jsonLink) {
            // Enabled by default.
            this(jsonLink, true);
        }

        public SwaggerUiLink(LinkToken jsonLink, boolean enabled) {
            // The UI gets the JSON link, token included, URL-encoded as its url parameter.
            super("/swaggerui/index.html?url=" + HTTPUtils.encodeString(jsonLink.getLinkTo()), "ui");
            if (!enabled) {
                // A disabled link still points to the UI but carries the inactive style.
                addStyle("sor-link-inactive");
            }
        }
    }

    /**
     * Link that generates and downloads a Java client for the definition of a JSON link. The
     * session token of the definition goes as the "h" parameter, which the client generator turns
     * back into the token.
     */
    public static class SwaggerClientDownloadLink extends LinkToken {
        public SwaggerClientDownloadLink(LinkToken jsonLink, String name) {
            this(jsonLink, name, true);
        }

        public SwaggerClientDownloadLink(LinkToken jsonLink, String name, boolean enabled) {
            // The generator gets the URL-encoded definition URL from getDefinitionUrl.
            super("/swagger/v2/client/gen/generate?language=java&url=" + HTTPUtils.encodeString(getDefinitionUrl(jsonLink)),
                    DOWNLOAD_IMAGE);
            // The name is HTML-encoded into the download name, e.g. "swagger_client_TSPACE.X.zip".
            setDownload("swagger_client_" + HTTPUtils.htmlEncode(name, false) + ".zip");
            if (!enabled) {
                addStyle("sor-link-inactive");
            }
        }

        private static String getDefinitionUrl(LinkToken jsonLink) {
            // Only a SwaggerJsonYamlLink with a token is rewritten. Adding the token always
            // appended a query, so the part from the first "?" is replaced by "?h=" and the Base64
            // of the token's bytes. Other links are used as they are.
            if (jsonLink instanceof SwaggerJsonYamlLink && ((SwaggerJsonYamlLink) jsonLink).getXSessionToken() != null) {
                String link = jsonLink.getLinkTo();
                return link.substring(0, link.indexOf('?')) + "?h="
                        + Base64.encodeBytes(((SwaggerJsonYamlLink) jsonLink).getXSessionToken().getBytes());
            }
            return jsonLink.getLinkTo();
        }
    }

    /**
     * The Swagger image followed by the JSON, YAML, UI and client links of a definition.
     */
    public static class SwaggerLinkWithImage extends ComplexToken {
        public SwaggerLinkWithImage(LinkToken jsonLink, LinkToken yamlLink, LinkToken uiLink, LinkToken clientDownloadLink) {
            // The order of the appends is the order on the page: image, json, yaml, ui, client.
            append(SWAGGER_IMAGE)
                    .append(jsonLink).append(" ")
                    .append(yamlLink).append(" ")
                    .append(uiLink).append(" ")
                    .append(clientDownloadLink);
        }
    }

    /**
     * Example: dataspace "TSPACE.X" in json gives path "/ds/TSPACE.X" and download name
     * "swagger_TSPACE.X.json"; customized adds the customizer prefix in front of the path.
     */
    public static class DataspaceSwaggerJsonYamlLink extends SwaggerJsonYamlLink {
        public DataspaceSwaggerJsonYamlLink(String dataspaceName, Object formatName, boolean customized) {
            // With customized set, "TSPACE.X" links to
            // "/swagger/v2/apicustomizer/ds/TSPACE.X/swagger.json".
            super((customized ? API_CUSTOMIZER_SWAGGER_PREFIX : "") + "/ds/" + dataspaceName, formatName);
            setDownload("swagger_" + HTTPUtils.htmlEncode(dataspaceName, false) + "." + formatName);
        }
    }

    public static class DataspaceSwaggerLinkWithImage extends SwaggerLinkWithImage {
        public DataspaceSwaggerLinkWithImage(String dataspaceName, String tokenId, boolean customized) {
            // Each link gets its own DataspaceSwaggerJsonYamlLink, because
            // addXSessionTokenParameter changes a link in place and the UI and client links are
            // built from the URL they are given.
            super(
                    new DataspaceSwaggerJsonYamlLink(dataspaceName, "json", customized).addXSessionTokenParameter(tokenId),
                    new DataspaceSwaggerJsonYamlLink(dataspaceName, "yaml", customized).addXSessionTokenParameter(tokenId),
                    new SwaggerUiLink(new DataspaceSwaggerJsonYamlLink(dataspaceName, "json", customized).addXSessionTokenParameter(tokenId)),
                    new SwaggerClientDownloadLink(
                            new DataspaceSwaggerJsonYamlLink(dataspaceName, "json", customized).addXSessionTokenParameter(tokenId),
                            dataspaceName));
        }
    }

    // DATASPACE LINKS

    public static class DataspaceLink extends LinkToken {
        public DataspaceLink(String dataspaceName) {
            this(dataspaceName, dataspaceName);
        }

        public DataspaceLink(String dataspaceName, Object displayName) {
            // The URI comes from the registry entry of DataspaceHtml, with the dataspace name as
            // its URI parameter.
            super(SorUriRegistry.registry().formatFullUri(DataspaceHtml.class, dataspaceName), displayName);
        }
    }

    /**
     * Link to the OData v4 service of a dataspace.
     */
    public static class DataspaceODataLink extends LinkToken {
        public DataspaceODataLink(String dataspaceName) {
            // E.g. "TSPACE.X" gives "/odata/v4/TSPACE.X/".
            super("/odata/v4/" + dataspaceName + "/", ODATA_IMAGE);
        }
    }

    // CONSTRUCTOR

    public DataspacesHtmlTable() {
        // The columns are declared in display order; init fills each one by name.
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        meta.addColumn(COLUMN_NAME, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_TYPE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_EVENT_SCOPE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_STATE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_ODATA, ExtendedRowMetaData.Align.CENTER);
        meta.addColumn(COLUMN_SWAGGER, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_CUSTOMIZED_SWAGGER, ExtendedRowMetaData.Align.LEFT);
        table = new RowSet(meta);
    }

    @Override
    public String getTitle() {
        return "Dataspaces";
    }

    @Override
    public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
        // Null when the request is not authenticated by session token; the Swagger links then
        // carry no token.
        String tokenId = XSessionAuthenticator.getTokenIfAuthenticated(url.getRequest());
        for (DataspaceComponent dataspace : runtime.getDataspaceManager().getDataspaces()) {
            // A failure for one dataspace is logged and skips only its row.
            try {
                // Local names have no node part, e.g. type TSPACE and name X give "TSPACE.X".
                String fullName = dataspace.getDataspaceType().name() + "." + dataspace.getName();
                Row row = table.newRow();
                row.setColumn(COLUMN_NAME, new DataspaceLink(fullName));
                row.setColumn(COLUMN_TYPE, dataspace.getDataspaceType().name());
                row.setColumn(COLUMN_EVENT_SCOPE, dataspace.getEventScope());
                row.setColumn(COLUMN_STATE, ListDataspacesOperation.getDataspaceStateString(dataspace));
                row.setColumn(COLUMN_ODATA, new DataspaceODataLink(fullName));
                // The plain and customized Swagger sets differ only by the "/apicustomizer"
                // prefix.
                row.setColumn(COLUMN_SWAGGER, new DataspaceSwaggerLinkWithImage(fullName, tokenId, false));
                row.setColumn(COLUMN_CUSTOMIZED_SWAGGER, new DataspaceSwaggerLinkWithImage(fullName, tokenId, true));
                table.addToRowSet(row);
            } catch (Exception exception) {
                Trace.logException(this, exception, false);
            }
        }
    }

    // REST CALLS

    /**
     * The table of the REST calls of a page: the method and the call.
     */
    public static RowSet createRowSetForCalls() {
        // The column names match the ones that addCallToRowSet sets, so it takes only row sets
        // made here.
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        meta.addColumn(COLUMN_CALL_METHOD, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_CALL, ExtendedRowMetaData.Align.LEFT);
        return new RowSet(meta);
    }

    public static void addCallToRowSet(RowSet callsRowSet, String method, Token call) {
        // A failure to build the row is logged, not thrown, so one bad call does not stop the
        // page.
        try {
            Row row = callsRowSet.newRow();
            row.setColumn(COLUMN_CALL_METHOD, method);
            row.setColumn(COLUMN_CALL, call);
            callsRowSet.addToRowSet(row);
        } catch (Exception exception) {
            Trace.logException(DataspacesHtmlTable.class, exception, false);
        }
    }

    /**
     * Adds a request built from an API customizer rule.
     */
    public static void addCallToRowSet(RowSet callsRowSet, HTTPRequest request) {
        // The method is shown upper-cased, e.g. "get" as "GET".
        addCallToRowSet(callsRowSet, request.getMethod().toUpperCase(), new HTTPRequestHtmlBuilder().buildToken(request));
    }

    public static String makeCallsTable(RowSet callsRowSet) {
        return new RowSetHtmlFormatter(SorServletCss.TABLE_DATASPACE_REST_CALL_STYLE, SorServletCss.TABLE_DATASPACE_REST_CALL_STYLE_ALT)
                .formatHorizontal(callsRowSet, false);
    }

    /**
     * A GET call with the given query parameters: the link carries their values encoded, while
     * the text shows them as they are. A parameter with a null value is written by its name only.
     */
    private static Token createGetCall(String url, Map<String, String> parameters) {
        // Two queries are built side by side. {"*": null, "where": "<condition>"} gives the text
        // "?*&where=<condition>", while the link carries the value encoded.
        StringBuilder query = new StringBuilder();
        StringBuilder encodedQuery = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // "?" goes only before the first parameter; an empty map leaves the URL unchanged.
            String separator = query.length() > 0 ? "&" : "?";
            query.append(separator).append(parameter.getKey());
            encodedQuery.append(separator).append(parameter.getKey());
            if (parameter.getValue() != null) {
                query.append("=").append(parameter.getValue());
                encodedQuery.append("=").append(HTTPUtils.encodeString(parameter.getValue()));
            }
        }
        // The link target is the encoded URL; the text shown is the raw one.
        return new LinkToken(url + encodedQuery, url + query);
    }

    /**
     * The calls that the API customizer's dataspace rules of one kind make of an object: every
     * rule that accepts the values of the resolver built for it adds its request. A failing rule
     * is logged and passed over.
     */
    private static <W extends AbstractRuleWrapper<?>> void addPublicCalls(HTTPAcceptorConfiguration serverConfig, RowSet callsRowSet,
            Class<? extends AbstractDataspaceRule> ruleClass, Function<W, AbstractDataspaceRuleParametersResolver> resolverFactory) {
        // Without an acceptor or customizer configuration no public calls are added, and the page
        // shows "n/a".
        if (serverConfig == null || serverConfig.getAPICustomizerConfiguration() == null) {
            return;
        }
        for (AbstractDataspaceRule rule : serverConfig.getAPICustomizerConfiguration().listDataspaceRules()) {
            // listDataspaceRules returns rules of every kind; only those of ruleClass apply here.
            if (!ruleClass.isInstance(rule)) {
                continue;
            }
            try {
                // Unchecked: the caller picks W to match what ruleClass's wrapper is. A mismatch
                // raises a ClassCastException in the factory, which the catch below logs.
                @SuppressWarnings("unchecked")
                W wrapper = (W) rule.createWrapper();
                // The resolver supplies the object's names and placeholder values, and accepts()
                // tells whether the rule applies to them.
                AbstractDataspaceRuleParametersResolver resolver = resolverFactory.apply(wrapper);
                if (resolver.accepts()) {
                    HTTPRequest customizedRequest = new CustomizedRequestBuilder(wrapper).build(resolver);
                    // The built URI is relative, so the acceptor's resolved URL with its scheme is
                    // put in front to show a full URL.
                    customizedRequest.setUri(serverConfig.getResolvedUrlWithSchema() + customizedRequest.getUri());
                    addCallToRowSet(callsRowSet, customizedRequest);
                }
            } catch (Exception exception) {
                // Only the message is logged, without the stack trace, and the next rule is tried.
                Trace.logError(DataspacesHtmlTable.class, "Failed to handle dataspace rule: " + rule + ". Cause: " + exception.getMessage());
            }
        }
    }

    /**
     * The direct calls and the public calls of an object as a property table.
     */
    private static String makeCallsHtml(String title, RowSet directCalls, RowSet publicCalls) {
        PropertiesHtmlTable properties = new PropertiesHtmlTable();
        properties.addIfNotNull("API Dataspace Call:", new HtmlCodeToken(makeCallsTable(directCalls)));
        // Without a rule for the object the cell shows "n/a" instead of an empty table.
        properties.addIfNotNull("Public Calls:", publicCalls.getRowCount() > 0 ? new HtmlCodeToken(makeCallsTable(publicCalls)) : new TextToken("n/a"));
        // The properties are formatted vertically, one label per row, inside the default div.
        return "<div class=\"" + SorServletCss.DEFAULT_DIV_STYLE + "\">\n<br>" + SorServletCss.bold(title) + "<br><br>"
                + new RowSetHtmlFormatter(SorServletCss.TABLE_SERVICE_CALL_STYLE).formatVertical(properties.getRowSet()) + "</div>\n";
    }

    // DATASPACE ACCESS

    /**
     * A dataspace name of the form [node.]type.name, with the type in upper case as the
     * dataspaces and the API customizer rules name it.
     */
    public static class DataspaceName {
        /**
         * Null for a local name made of two parts.
         */
        private final String nodeName;
        private final DataspaceType type;
        private final String name;

        public DataspaceName(String dataspaceName) throws ServletException {
            // Takes two or three dot-separated tokens: "TSPACE.X" has no node, while
            // "node1.TSPACE.X" has node "node1". More dots are rejected, so no part may contain a
            // dot.
            StringTokenizer tokenizer = new StringTokenizer(dataspaceName, ".");
            if (tokenizer.countTokens() < 2 || tokenizer.countTokens() > 3) {
                throw new ServletException("Invalid dataspace name '" + dataspaceName + "'. Should be in format " +
                        "[<DataspaceNode>.]<DataspaceType>.<DataspaceName>.");
            }
            // countTokens counts the tokens that remain, so it is read before the first nextToken.
            this.nodeName = tokenizer.countTokens() == 3 ? tokenizer.nextToken() : null;
            String typeName = tokenizer.nextToken();
            try {
                // Upper-casing lets "tspace.X" match TSPACE. An unknown type becomes a
                // ServletException instead of an IllegalArgumentException.
                this.type = DataspaceType.valueOf(typeName.toUpperCase());
            } catch (IllegalArgumentException exception) {
                throw new ServletException("Invalid dataspace type '" + typeName + "'.");
            }
            this.name = tokenizer.nextToken();
        }

        public String getNodeName() {
            return nodeName;
        }

        public DataspaceType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        /**
         * The name without the node, e.g. "TSPACE.X".
         */
        public String getTypeAndName() {
            return type.name() + "." + name;
        }

        @Override
        public String toString() {
            // Rebuilds the parsed form with the type upper-cased; the links use it as their URI
            // parameter.
            return (nodeName != null ? nodeName + "." : "") + getTypeAndName();
        }
    }

    /**
     * The dataspace accessor of the user's fabric connection for this dataspace.
     */
    static DataspaceAccessor getDataspaceAccessor(HTTPServerFabricConnection connection, DataspaceName dataspaceName) throws Exception {
        if (connection == null) {
            throw new ServletException("Server fabric connection doesn't exist.");
        }
        DataspaceAccessor accessor = connection.getOrCreateDataspaceAccessor(dataspaceName.getNodeName(), dataspaceName.getType(),
                dataspaceName.getName(),
                (dataspaceName.getNodeName() != null ? dataspaceName.getNodeName() + "://" : "") + dataspaceName.getTypeAndName()
                        + "_AccessorForHtml");
        if (accessor == null) {
            throw new ServletException("Unknown dataspace '" + dataspaceName + "'.");
        }
        // resync is tried only when the accessor is unavailable; if that fails too, the page is
        // refused.
        if (!accessor.isAvailable() && !accessor.resync()) {
            throw new ServletException("Dataspace '" + dataspaceName + "' is not available.");
        }
        return accessor;
    }

    // PAGES OF ONE DATASPACE

    /**
     * Base of the pages of one dataspace: the dataspace name of the URI, the acceptor
     * configuration and the accessor.
     */
    abstract static class AbstractDataspacePage extends AbstractHtmlPage {
        protected DataspaceName dataspaceName;
        protected HTTPAcceptorConfiguration serverConfig;
        protected DataspaceAccessor accessor;

        @Override
        public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
            // The dataspaceName URI parameter is required; when it is missing, the request helper
            // throws.
            dataspaceName = new DataspaceName(url.getUriParameterOrThrowException("dataspaceName"));
            // May be null. Then getDataspaceUrl gives a relative URL and addPublicCalls adds
            // nothing.
            serverConfig = (HTTPAcceptorConfiguration) url.getRequest().getServletContext().getAttribute(HTTPAcceptorConfiguration.ATTRIBUTE);
            // The accessor is obtained only after the name has parsed.
            accessor = getDataspaceAccessor(connection, dataspaceName);
        }

        /**
         * The result of a DSQL statement as a table, or the failure as text.
         */
        protected String executeToHtml(String statement) {
            try {
                // A failing statement becomes bold, HTML-encoded text in the page instead of
                // failing the whole page.
                return new RowSetHtmlFormatter(SorServletCss.TABLE_LIST_STYLE, SorServletCss.TABLE_LIST_STYLE_ALT)
                        .formatHorizontal(accessor.executeQuery(statement));
            } catch (Exception exception) {
                Trace.logException(this, exception, false);
                return SorServletCss.bold("<br>Failed to execute '" + HTTPUtils.htmlEncode(statement, true) + "', cause: "
                        + HTTPUtils.htmlEncode(exception.toString(), true) + ".<br>");
            }
        }

        protected String getDataspaceUrl() {
            return (serverConfig != null ? serverConfig.getResolvedUrlWithSchema() : "") + "/ds/" + dataspaceName;
        }
    }

    /**
     * A list of the objects of one kind of a dataspace, read with "list <kind>s"; the object names
     * link to their pages.
     */
    abstract static class AbstractDataspaceObjectsHtmlTable extends AbstractHtmlTable {
        protected DataspaceName dataspaceName;

        /**
         * The kind of object as the list statement names it, e.g. "event triggers".
         */
        protected abstract String getObjectsKind();

        /**
         * The 1-based column of the object name in the list result; by default the first column
         * whose name ends with "name", else the first column.
         */
        protected int getNameColumn(RowSet rowSet) {
            // E.g. columns [Type, Name] give 2; with no column ending in "name" the result is 1.
            List<String> columnNames = rowSet.getMeta().getColumnNames();
            for (int i = 0; i < columnNames.size(); i++) {
                if (columnNames.get(i).toLowerCase().endsWith("name")) {
                    return i + 1;
                }
            }
            return 1;
        }

        protected abstract Token createLink(String objectName);

        @Override
        public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
            dataspaceName = new DataspaceName(url.getUriParameterOrThrowException("dataspaceName"));
            // The list result's columns become the table's columns before its rows are copied.
            RowSet rowSet = getDataspaceAccessor(connection, dataspaceName).executeQuery("list " + getObjectsKind());
            initTableMetaFrom(rowSet);
            int nameColumn = getNameColumn(rowSet);
            while (rowSet.next()) {
                // The raw row is cloned, so replacing the name with a link leaves the query result
                // unchanged.
                Object[] values = rowSet.getCurrentRow().getRawData().clone();
                // A null name stays as it is, without a link.
                if (values[nameColumn - 1] != null) {
                    values[nameColumn - 1] = createLink(String.valueOf(values[nameColumn - 1]));
                }
                table.addToRowSet(values);
            }
        }
    }

    /**
     * A page of one object of a dataspace, with the result of "describe <kind> <name>".
     */
    abstract static class AbstractDataspaceObjectHtml extends AbstractDataspacePage {
        protected String objectName;

        protected abstract String getObjectKind();

        protected abstract String getObjectNameParameter();

        @Override
        public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
            super.init(runtime, connection, url);
            // Read after super.init, so a bad dataspace name or unavailable dataspace fails first.
            objectName = url.getUriParameterOrThrowException(getObjectNameParameter());
        }

        @Override
        public String getHtml() {
            StringBuilder builder = new StringBuilder();
            builder.append(getHeaderHtml());
            PropertiesHtmlTable properties = new PropertiesHtmlTable();
            properties.addIfNotNull("Dataspace", new DataspaceLink(dataspaceName.toString()));
            builder.append(properties.getHtml());
            builder.append(SorServletCss.subheader("Description"));
            // E.g. kind "event trigger" and name "T1" give "describe event trigger T1".
            builder.append(executeToHtml("describe " + getObjectKind() + " " + objectName));
            return builder.toString();
        }
    }

    /**
     * A link of a page of one dataspace, shown as a button with its image.
     */
    private static String makeButton(Class<? extends AbstractHtmlPage> pageClass, DataspaceName dataspaceName, ImageToken image, String text) {
        // Links to pageClass's URI for this dataspace and is formatted to HTML at once.
        return new LinkToken(SorUriRegistry.registry().formatFullUri(pageClass, dataspaceName.toString()),
                new ComplexToken().append(image).append(text))
                .addStyle(SorServletCss.LINK_BUTTON_STYLE).format(new HtmlTokenFormatter());
    }

    /**
     * One dataspace: its properties, links to its objects, and its DSQL calls.
     */
    public static class DataspaceHtml extends AbstractDataspacePage {
        /**
         * Null when the request carries no authenticated session token.
         */
        private String tokenId;

        @Override
        public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
            super.init(runtime, connection, url);
            tokenId = XSessionAuthenticator.getTokenIfAuthenticated(url.getRequest());
        }

        @Override
        public String getTitle() {
            return "Dataspace: " + dataspaceName;
        }

        @Override
        public String getHtml() {
            StringBuilder html = new StringBuilder();
            html.append(getHeaderHtml());

            PropertiesHtmlTable properties = new PropertiesHtmlTable();
            properties.addIfNotNull("Node Name", dataspaceName.getNodeName());
            properties.addIfNotNull("Dataspace Type", dataspaceName.getType().name());
            properties.addIfNotNull("Dataspace Name", dataspaceName.getName());
            // Availability is read again when the page is rendered, not taken from init.
            properties.addIfNotNull("Available", accessor.isAvailable());
            properties.addIfNotNull("OData v4", new DataspaceODataLink(dataspaceName.toString()));
            properties.addIfNotNull("Swagger.io", new DataspaceSwaggerLinkWithImage(dataspaceName.toString(), tokenId, false));
            properties.addIfNotNull("Customized Swagger.io", new DataspaceSwaggerLinkWithImage(dataspaceName.toString(), tokenId, true));
            html.append(properties.getHtml());

            html.append("<div class=\"" + SorServletCss.DEFAULT_DIV_STYLE + "\">\n");
            // Each button leads to a list page whose init looks the dataspace up again.
            html.append(makeButton(DataspaceCollectionsHtmlTable.class, dataspaceName, ServiceHtml.TYPE_BEAN_IMAGE, "Collections")).append("\n");
            html.append(makeButton(DataspaceFunctionsHtmlTable.class, dataspaceName, ServiceHtml.METHOD_IMAGE, "Functions")).append("\n");
            html.append(makeButton(DataspaceTimersHtmlTable.class, dataspaceName, ServiceHtml.EVENT_IMAGE, "Timers")).append("\n");
            html.append(makeButton(DataspaceEventTriggersHtmlTable.class, dataspaceName, ServiceHtml.EVENT_TRIGGER_IMAGE, "Event Triggers")).append("\n");
            html.append(makeButton(DataspaceActorsHtmlTable.class, dataspaceName, ServiceHtml.EVENT_HANDLER_IMAGE, "Actors")).append("\n");
            html.append("</div>\n");

            RowSet directCalls = createRowSetForCalls();
            Map<String, String> query = new LinkedHashMap<>();
            // Gives the call GET <dataspace url>/dsql?q=list collections, with the statement
            // encoded in the link.
            query.put("q", "list collections");
            addCallToRowSet(directCalls, "GET", createGetCall(getDataspaceUrl() + "/dsql", query));

            RowSet publicCalls = createRowSetForCalls();
            // Captured by the anonymous resolvers below.
            final String typeAndName = dataspaceName.getTypeAndName();
            // Any-statement rules get a placeholder statement and OData rules an empty tail; both
            // kinds add to the same public table.
            DataspacesHtmlTable.<DataspaceAnyStatementRuleWrapper>addPublicCalls(serverConfig, publicCalls, DataspaceAnyStatementRule.class,
                    wrapper -> new DataspaceAnyStatementRuleParametersResolver(wrapper) {
                        @Override
                        protected String onGetDataspaceName() {
                            return typeAndName;
                        }

                        @Override
                        protected String onGetDsqlQuery() {
                            return "<DSQL statement>";
                        }
                    });
            DataspacesHtmlTable.<AbstractDataspaceRuleWrapper<?>>addPublicCalls(serverConfig, publicCalls, DataspaceODataRule.class,
                    wrapper -> new DataspaceODataRuleParametersResolver(wrapper) {
                        @Override
                        protected String onGetDataspaceName() {
                            return typeAndName;
                        }

                        @Override
                        protected String onGetODataTail() {
                            return "";
                        }
                    });
            html.append(makeCallsHtml("Dataspace API Calls", directCalls, publicCalls));

            return html.toString();
        }
    }

    // COLLECTIONS

    public static class DataspaceCollectionsHtmlTable extends AbstractDataspaceObjectsHtmlTable {

        public static class DataspaceCollectionLink extends LinkToken {
            public DataspaceCollectionLink(String dataspaceName, String collectionName) {
                super(SorUriRegistry.registry().formatFullUri(DataspaceCollectionHtml.class, dataspaceName, collectionName), collectionName);
            }
        }

        @Override
        public String getTitle() {
            return "Dataspace Collections: " + dataspaceName;
        }

        @Override
        protected String getObjectsKind() {
            return "collections";
        }

        /**
         * "list collections" gives the type, then the name.
         */
        @Override
        protected int getNameColumn(RowSet rowSet) {
            return 2;
        }

        @Override
        protected Token createLink(String objectName) {
            return new ComplexToken().append(ServiceHtml.TYPE_BEAN_IMAGE).append(new DataspaceCollectionLink(dataspaceName.toString(), objectName));
        }
    }

    /**
     * One collection: its description, its tuples and its REST calls.
     */
    public static class DataspaceCollectionHtml extends AbstractDataspaceObjectHtml {
        @Override
        public String getTitle() {
            return "Dataspace Collection: " + dataspaceName + "." + objectName;
        }

        @Override
        protected String getObjectKind() {
            return "collection";
        }

        @Override
        protected String getObjectNameParameter() {
            return "collectionName";
        }

        @Override
        public String getHtml() {
            StringBuilder html = new StringBuilder(super.getHtml());
            html.append(SorServletCss.subheader("Tuples"));
            html.append(executeToHtml("describe collection " + objectName + " tuples"));

            String url = getDataspaceUrl() + "/collection/" + objectName;
            RowSet directCalls = createRowSetForCalls();
            Map<String, String> query = new LinkedHashMap<>();
            // A null value shows as a bare "*", giving GET
            // ".../collection/name?*&where=<condition>".
            query.put("*", null);
            query.put("where", "<condition>");
            addCallToRowSet(directCalls, "GET", createGetCall(url, query));
            // DELETE is shown as text, not as a link.
            addCallToRowSet(directCalls, "DELETE", new TextToken(url + "?where=<condition>"));

            RowSet publicCalls = createRowSetForCalls();
            final String typeAndName = dataspaceName.getTypeAndName();
            // Copied to a local for the resolvers, since the queue resolver's onGetObject
            // parameter would hide the objectName field.
            final String collectionName = objectName;
            DataspacesHtmlTable.<DataspaceCollectionRuleWrapper>addPublicCalls(serverConfig, publicCalls, DataspaceCollectionRule.class,
                    wrapper -> new DataspaceCollectionRuleParametersResolver(wrapper) {
                        @Override
                        protected String onGetDataspaceName() {
                            return typeAndName;
                        }

                        @Override
                        protected String onGetCollectionName(String parameterName) {
                            return collectionName;
                        }

                        @Override
                        protected String onGetSelector(String parameterName) {
                            return "<condition>";
                        }

                        @Override
                        protected String onGetColumn(String parameterName) {
                            // Each column placeholder repeats the parameter name in angle
                            // brackets, e.g. "id" gives "<id>".
                            return "<" + parameterName + ">";
                        }
                    });
            // Queue rules also match a collection and name it by the collection name.
            DataspacesHtmlTable.<DataspaceQueueRuleWrapper>addPublicCalls(serverConfig, publicCalls, DataspaceQueueRule.class,
                    wrapper -> new DataspaceQueueRuleParametersResolver(wrapper) {
                        @Override
                        protected String onGetDataspaceName() {
                            return typeAndName;
                        }

                        @Override
                        protected String onGetQueueName(String queueName) {
                            return collectionName;
                        }

                        @Override
                        protected String onGetSelector(String selectorName) {
                            return "<condition>";
                        }

                        @Override
                        protected String onGetObject(String objectName) {
                            return "<object>";
                        }
                    });
            html.append(makeCallsHtml("Collection API Calls", directCalls, publicCalls));
            return html.toString();
        }
    }

    // FUNCTIONS

    public static class DataspaceFunctionsHtmlTable extends AbstractDataspaceObjectsHtmlTable {

        public static class DataspaceFunctionLink extends LinkToken {
            public DataspaceFunctionLink(String dataspaceName, String functionName) {
                super(SorUriRegistry.registry().formatFullUri(DataspaceFunctionHtml.class, dataspaceName, functionName), functionName);
            }
        }

        @Override
        public String getTitle() {
            return "Dataspace Functions: " + dataspaceName;
        }

        @Override
        protected String getObjectsKind() {
            return "functions";
        }

        /**
         * "list functions" gives the name first.
         */
        @Override
        protected int getNameColumn(RowSet rowSet) {
            return 1;
        }

        @Override
        protected Token createLink(String objectName) {
            return new ComplexToken().append(ServiceHtml.METHOD_IMAGE).append(new DataspaceFunctionLink(dataspaceName.toString(), objectName));
        }
    }

    /**
     * One function: its documentation, description, parameters and REST calls.
     */
    public static class DataspaceFunctionHtml extends AbstractDataspaceObjectHtml {
        @Override
        public String getTitle() {
            return "Dataspace Function: " + dataspaceName + "." + objectName;
        }

        @Override
        protected String getObjectKind() {
            return "function";
        }

        @Override
        protected String getObjectNameParameter() {
            return "functionName";
        }

        @Override
        public String getHtml() {
            StringBuilder html = new StringBuilder();
            html.append(getHeaderHtml());
            PropertiesHtmlTable properties = new PropertiesHtmlTable();
            properties.addIfNotNull("Dataspace", new DataspaceLink(dataspaceName.toString()));
            html.append(properties.getHtml());

            // A failing doc query, no row or blank text each leave out the Documentation section.
            String doc = null;
            try {
                RowSet rowSet = accessor.executeQuery("describe function " + objectName + " doc");
                if (rowSet.next()) {
                    doc = rowSet.getString(1);
                }
            } catch (Exception exception) {
                Trace.logException(this, exception, false);
            }
            if (doc != null && doc.trim().length() > 0) {
                html.append(SorServletCss.subheader("Documentation"));
                html.append(SorServletCss.makeJavaDocHtm(doc, dataspaceName.getType(), dataspaceName.getName()));
            }

            html.append(SorServletCss.subheader("Description"));
            html.append(executeToHtml("describe function " + objectName));

            // The IN parameters make the query of the call.
            Map<String, String> query = new LinkedHashMap<>();
            html.append(SorServletCss.subheader("Parameters"));
            try {
                RowSet parameters = accessor.executeQuery("describe function " + objectName + " parameters");
                html.append(new RowSetHtmlFormatter(SorServletCss.TABLE_LIST_STYLE, SorServletCss.TABLE_LIST_STYLE_ALT).formatHorizontal(parameters));
                // Rewinds after the formatter has read the rows, so the same result also fills the
                // query.
                parameters.beforeFirst();
                while (parameters.next()) {
                    // A row whose third column is "IN" adds its first column as the name and its
                    // second in angle brackets. An IN row ("n", "INT") gives n=<INT>.
                    if ("IN".equalsIgnoreCase(parameters.getString(3))) {
                        query.put(parameters.getString(1), "<" + parameters.getString(2) + ">");
                    }
                }
            } catch (Exception exception) {
                Trace.logException(this, exception, false);
            }

            RowSet directCalls = createRowSetForCalls();
            // Parameters keep the order of the describe result, e.g.
            // ".../fn/f?a=<INT>&b=<STRING>".
            addCallToRowSet(directCalls, "GET", createGetCall(getDataspaceUrl() + "/fn/" + objectName, query));

            RowSet publicCalls = createRowSetForCalls();
            final String typeAndName = dataspaceName.getTypeAndName();
            final String functionName = objectName;
            DataspacesHtmlTable.<DataspaceFunctionRuleWrapper>addPublicCalls(serverConfig, publicCalls, DataspaceFunctionRule.class,
                    wrapper -> new DataspaceFunctionRuleParametersResolver(wrapper) {
                        @Override
                        protected String onGetDataspaceName() {
                            return typeAndName;
                        }

                        @Override
                        protected String onGetFunctionName() {
                            return functionName;
                        }

                        @Override
                        protected String onGetParameter(String name) {
                            return "<" + name + ">";
                        }
                    });
            html.append(makeCallsHtml("Function API Calls", directCalls, publicCalls));
            return html.toString();
        }
    }

    // TIMERS

    public static class DataspaceTimersHtmlTable extends AbstractDataspaceObjectsHtmlTable {
        @Override
        public String getTitle() {
            return "Dataspace Timers: " + dataspaceName;
        }

        @Override
        protected String getObjectsKind() {
            return "timers";
        }

        @Override
        protected Token createLink(String objectName) {
            // Timers are linked without an image.
            return new LinkToken(SorUriRegistry.registry().formatFullUri(DataspaceTimerHtml.class, dataspaceName.toString(), objectName), objectName);
        }
    }

    /**
     * Uses the inherited page: the properties and the result of "describe timer <name>".
     */
    public static class DataspaceTimerHtml extends AbstractDataspaceObjectHtml {
        @Override
        public String getTitle() {
            return "Dataspace Timer: " + dataspaceName + "." + objectName;
        }

        @Override
        protected String getObjectKind() {
            return "timer";
        }

        @Override
        protected String getObjectNameParameter() {
            return "timerName";
        }
    }

    // EVENT TRIGGERS

    public static class DataspaceEventTriggersHtmlTable extends AbstractDataspaceObjectsHtmlTable {
        @Override
        public String getTitle() {
            return "Dataspace Event Triggers: " + dataspaceName;
        }

        @Override
        protected String getObjectsKind() {
            return "event triggers";
        }

        @Override
        protected Token createLink(String objectName) {
            return new ComplexToken().append(ServiceHtml.EVENT_TRIGGER_IMAGE).append(
                    new LinkToken(SorUriRegistry.registry().formatFullUri(DataspaceEventTriggerHtml.class, dataspaceName.toString(), objectName), objectName));
        }
    }

    /**
     * Uses the inherited page with "describe event trigger <name>".
     */
    public static class DataspaceEventTriggerHtml extends AbstractDataspaceObjectHtml {
        @Override
        public String getTitle() {
            return "Dataspace Event Trigger: " + dataspaceName + "." + objectName;
        }

        @Override
        protected String getObjectKind() {
            return "event trigger";
        }

        @Override
        protected String getObjectNameParameter() {
            return "triggerName";
        }
    }

    // ACTORS

    public static class DataspaceActorsHtmlTable extends AbstractDataspaceObjectsHtmlTable {
        @Override
        public String getTitle() {
            return "Dataspace Actors: " + dataspaceName;
        }

        @Override
        protected String getObjectsKind() {
            return "actors";
        }

        @Override
        protected Token createLink(String objectName) {
            return new ComplexToken().append(ServiceHtml.EVENT_HANDLER_IMAGE).append(
                    new LinkToken(SorUriRegistry.registry().formatFullUri(DataspaceActorHtml.class, dataspaceName.toString(), objectName), objectName));
        }
    }

    /**
     * Uses the inherited page with "describe actor <name>".
     */
    public static class DataspaceActorHtml extends AbstractDataspaceObjectHtml {
        @Override
        public String getTitle() {
            return "Dataspace Actor: " + dataspaceName + "." + objectName;
        }

        @Override
        protected String getObjectKind() {
            return "actor";
        }

        @Override
        protected String getObjectNameParameter() {
            return "actorName";
        }
    }

    // REMOTE DATASPACES

    /**
     * The global dataspaces of the other nodes; each links to its dataspace page by node name,
     * type and name.
     */
    public static class RemoteDataspacesHtmlTable extends AbstractHtmlTable {

        public RemoteDataspacesHtmlTable() {
            ExtendedRowMetaData meta = new ExtendedRowMetaData();
            meta.addColumn(COLUMN_NAME, ExtendedRowMetaData.Align.LEFT);
            meta.addColumn(COLUMN_NODE_NAME, ExtendedRowMetaData.Align.LEFT);
            table = new RowSet(meta);
        }

        @Override
        public String getTitle() {
            return "Remote Dataspaces";
        }

        @Override
        public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
            // Only the remote dataspaces listed by the manager are shown; the local ones are in
            // the main table.
            for (String componentName : runtime.getDataspaceManager().listRemoteDataspaces()) {
                try {
                    // Token 0 is the node name, tokens 1 and 2 the type and the name.
                    List<String> nameTokens = ModeratorUtils.splitComponentFullName(componentName);
                    String typeAndName = nameTokens.get(1) + "." + nameTokens.get(2);

                    Row row = table.newRow();
                    // Tokens [node1, TSPACE, X] show "TSPACE.X" but link to "node1.TSPACE.X", so
                    // the page opens the remote dataspace.
                    row.setColumn(COLUMN_NAME, new DataspaceLink(nameTokens.get(0) + "." + typeAndName, typeAndName));
                    row.setColumn(COLUMN_NODE_NAME, nameTokens.get(0));
                    table.addToRowSet(row);
                } catch (Exception exception) {
                    // A name that does not split into three tokens fails here and skips only its
                    // own row.
                    Trace.logException(this, exception, false);
                }
            }
        }
    }
}
