/*
 * Serves HTTP requests under the /ds prefix against named dataspaces: a URI registry picks a
 * dispatcher for each request, service resolves and configures a DataspaceAccessor from the
 * dataspace segment, and the dispatcher turns the request into a DSQL statement or a queue
 * operation. Collection requests become insert, select, update or delete statements built from
 * request parameters, with values sent as bind arguments or as readFile/toFlob calls for uploaded
 * large objects. Queue collections instead get add, peek/poll or read/take. Parameters come from
 * the URL and then from either a JSON/XML tuple set in the body or multipart parts, and reach a
 * ParameterObserver callback that can ask for column types. Per-request accessor settings are
 * applied before dispatch and restored in a finally block, so dispatch has to run between
 * configure and unconfigure.
 */
package com.alvitra.sef.network.http.server.servlet.dataspace;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.alvitra.Trace;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.ds.collection.EventQueue;
import com.alvitra.cli.ds.collection.Queue;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueProxy;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueProxy;
import com.alvitra.ds.types.BinaryType;
import com.alvitra.ds.types.BlobType;
import com.alvitra.ds.types.ClobType;
import com.alvitra.ds.types.FlobType;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.odata.v4.server.jdbc.SqlTypeToEdmMapping;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.HTTPRequestTrigger;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;
import com.alvitra.sef.network.http.server.servlet.AbstractRestResponse;
import com.alvitra.sef.network.http.server.servlet.AbstractServlet;
import com.alvitra.sef.network.http.server.servlet.ExchangeServletHelper;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes.FormatAndMimeType;
import com.alvitra.sef.network.http.server.servlet.RestErrorResponse;
import com.alvitra.sef.network.http.server.servlet.RestServletUtils;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.servlet.ServletErrorInvalidUri;
import com.alvitra.sef.network.http.server.servlet.ServletErrorNotFound;
import com.alvitra.sef.network.http.server.uri.UriRegistry;
import com.alvitra.sef.network.http.server.uri.UriTree;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.network.http.server.utils.MultipartFormDataHelper;
import com.alvitra.slex.file.SLFileSessionContext;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;

import static com.alvitra.sef.network.http.server.servlet.RestServletUtils.getCharset;
import static com.alvitra.sef.network.http.server.servlet.RestServletUtils.getRequestFormatAndMimeType;
import static com.alvitra.sef.network.http.server.servlet.RestServletUtils.getResponseFormatAndMimeType;
import static com.alvitra.sef.network.http.server.servlet.RestServletUtils.isRequestResponseFormatParameter;
import static com.alvitra.sef.network.http.server.servlet.RestServletUtils.isSwaggerRequest;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Servlet that maps dataspace URIs to dispatchers and builds DSQL text from request parameters.
 * The registry and defaultQueryTimeout are set once in init. Later requests only read them, and
 * each request's state lives in locals and in its own DataspaceAccessorConfigurator.
 */
public class DataspaceServlet extends AbstractServlet {    
    public static final String QUERY_PARAMETER = "q";
    public static final String WHERE_PARAMETER = "where";
    public static final String LIMIT_PARAMETER = "limit";
    public static final String ORDERBY_PARAMETER = "order_by";
    public static final String USE_TUPLE_SET_PARAMETER = "useTupleSet";
    public static final String TUPLE_SET_PARAMETER = "tupleSet";
    public static final String QUEUE_DATA_PARAMETER = "data";
    public static final String NOROWSET_PARAMETER = "norowset";
    public static final String NOROWS_PARAMETER = "norows";
    public static final String TRANSFER_BUFFER_SIZE_PARAMETER = "transferBufferSize";
    public static final String QUERY_TIMEOUT_PARAMETER = "queryTimeout";
    public static final String NOHEADER_PARAMETER = "noheader";
    public static final int TRANSFER_BUFFER_SIZE_DEFAULT = 10140*1024;
    /**
     * The maximum is defined as ten times the default buffer size.
     */
    public static final int TRANSFER_BUFFER_SIZE_MAX = 10*TRANSFER_BUFFER_SIZE_DEFAULT;

    /**
     * Query timeout in seconds, read from the acceptor configuration in init. It is multiplied by
     * 1000 each time it is passed to setRequestTimeout.
     */
    private int defaultQueryTimeout;

    /**
     * Maps URI templates below the /ds prefix to the dispatcher that handles them. It is filled in
     * init and searched in service.
     */
    private UriRegistry<DataspaceRequestDispatcher> registry = new UriRegistry<>();
 
    /**
     * Strategy for one kind of dataspace URI. It gets the parsed request, the response to write
     * and an accessor that service has already configured.
     */
    interface DataspaceRequestDispatcher {
        void dispatch(FabricHTTPRequest url,
                      HttpServletResponse response,
                      DataspaceAccessor accessor) throws Exception;
    }

    /**
     * Handles {dataspaceName}/dsql, where the whole statement arrives in the q parameter.
     */
    private class DataspaceAnyRequestDispatcher implements DataspaceRequestDispatcher {
        @Override
        public void dispatch(FabricHTTPRequest url,
                             HttpServletResponse response,
                             DataspaceAccessor accessor) throws Exception {
            doAnyStatement(url, response, accessor);
        }        
    }
    
    /**
     * Handles {dataspaceName}/fn/{functionName}. It throws if the functionName URI parameter is
     * missing.
     */
    private class DataspaceFunctionRequestDispatcher implements DataspaceRequestDispatcher {
        @Override
        public void dispatch(FabricHTTPRequest url,
                             HttpServletResponse response,
                             DataspaceAccessor accessor)
                throws Exception {
            doFunctionCall(url, response, accessor,
                        url.getUriParameterOrThrowException("functionName"));
        }        
    }

    /**
     * Handles collection URIs. It looks the collection up first (an unknown name fails with 425)
     * and then picks the operation from the HTTP method and from whether the collection is a
     * Queue.
     */
    private class DataspaceCrudRequestDispatcher implements DataspaceRequestDispatcher {
        @Override
        public void dispatch(FabricHTTPRequest url,
                             HttpServletResponse response,
                             DataspaceAccessor accessor) throws Exception {
            String collectionName = url.getUriParameterOrThrowException("collectionName");
            DataCollection collection = getCollection(accessor, collectionName);
            // The method name is upper-cased so the switch labels match whatever case the client
            // sent.
            String method = url.getRequest().getMethod().toUpperCase();
            // Queues have no SQL semantics. POST and PUT both enqueue, while GET and DELETE both
            // fetch an element and differ only in whether it is removed.
            if (collection instanceof Queue) {
                Queue queue = (Queue) collection;
                switch (method) {
                    case "POST":
                    case "PUT":
                        doAdd(url, response, accessor, collectionName, queue);
                        break;
                    case "GET":
                    case "DELETE":
                        // Passing true for GET makes doReadTake peek or read without removing.
                        // DELETE passes false and so polls or takes.
                        doReadTake(url, response, accessor, collectionName, queue, method
                                .equals("GET"));
                        break;
                    default:
                        throw new ServletErrorInvalidUri("Unknown HTTP method.");
                }
            }
            else {
                // For other collections each method maps to one statement kind: POST to insert,
                // GET to select, PUT to update and DELETE to delete.
                switch (method) {
                    case "POST":
                        doInsert(url, response, accessor, collectionName);
                        break;
                    case "GET":
                        doSelect(url, response, accessor, collectionName);
                        break;

                    case "PUT":
                        doUpdate(url, response, accessor, collectionName);
                        break;

                    case "DELETE":
                        doDelete(url, response, accessor, collectionName);
                        break;
                    default:
                        throw new ServletErrorInvalidUri("Unknown HTTP method.");
                }                
            }
        } 
    }

    @Override
    public void init() throws ServletException {
        super.init();
        try {
            // Every template below is relative to this prefix, so the dsql route matches
            // /ds/{dataspaceName}/dsql.
            registry.setPrefix("/ds");
            registry.register("{dataspaceName}/dsql", 
                    new DataspaceAnyRequestDispatcher());
            // The bare {collectionName} form and the explicit collection/ form reach the same CRUD
            // dispatcher. Only the bare form is registered with the extra false argument.
            registry.register("{dataspaceName}/{collectionName}", 
                                new DataspaceCrudRequestDispatcher(), false);
            registry.register("{dataspaceName}/collection/{collectionName}", 
                                new DataspaceCrudRequestDispatcher());
            registry.register("{dataspaceName}/fn/{functionName}", 
                                new DataspaceFunctionRequestDispatcher());
        }
        catch (UriTree.UriException e) {
            // A template the registry rejects ends initialization with a ServletException, so the
            // servlet never serves requests with a partial registry.
            Trace.logError(this, "Initialization of dataspace uri registry failed. Cause: " +
                                                                        e.getMessage());
            throw new ServletException(e);
        }

        // Read once here. getDataspaceAccessor and the configurator both rely on this value for
        // the default timeout of every request.
        defaultQueryTimeout = JettyAdvancedProperties.build(getAcceptorConfiguration())
                    .getIntProperty("jetstream.dataspace.query.timeout.secs");
    }

    @Override
    public String getServletInfo() {
        return "Dataspace servlet.";
    }

    @Override
    protected void service(HttpServletRequest request,
                           HttpServletResponse response)
            throws ServletException, IOException {
        // Wraps the raw request so URI template parameters and query parameters can be read
        // through one object.
        FabricHTTPRequest url = new FabricHTTPRequest(request);
        try {
            DataspaceRequestDispatcher dispatcher = registry.lookup(url);
            // No matching template is reported as not found before any dataspace work is done.
            if (dispatcher == null) {
                throw new ServletErrorNotFound(url.getUri());
            }

            String dataspaceName = url.getUriParameter("dataspaceName");
            // The trigger is tagged and postBefore runs before the dataspace name check, so
            // requests rejected for a missing name still pass through the trigger.
            HTTPRequestTrigger.setOperationType(url.getRequest(),
                                HTTPRequestTrigger.OperationType.DATASPACE);
            HTTPRequestTrigger.setComponentName(url.getRequest(), dataspaceName);
            getHTTPRequestTrigger().postBefore(request);
            
            if (dataspaceName == null) {
                throw new ServletErrorInvalidUri("No dataspace name specified.");
            }
            // Resolves node, type and name from the dataspace segment and can fail with status
            // 424. See getDataspaceAccessor.
            DataspaceAccessor accessor = getDataspaceAccessor(url, dataspaceName);
            
            // The configurator saves the accessor's previous settings. The finally block must run
            // unconfigure even when dispatch throws, or the changed buffer size, blob size or
            // timeout would stay on the accessor.
            DataspaceAccessorConfigurator configurator =
                            new DataspaceAccessorConfigurator(accessor, url);
            configurator.configure();
            try {
                dispatcher.dispatch(url, response, accessor);
            }
            finally {                    
                configurator.unconfigure();
            }
        } catch (ServletErrorInvalidUri exception) {
            // Invalid-URI and not-found errors are returned without logging. Any other
            // ServletError is logged first, and every remaining exception is turned into a 500
            // "Processing error." response.
            RestErrorResponse.build(exception).reply(url, response);
        } catch (ServletErrorNotFound exception) {
            RestErrorResponse.build(exception).reply(url, response);
        } catch (ServletError exception) {
            Trace.logException(this, exception, true);
            RestErrorResponse.build(exception).reply(url, response);
        }
        catch (Exception exception) {
            Trace.logException(this, exception, true);
            RestErrorResponse.build(
                        new ServletError(500, "DSQL", "Processing error.", exception))
                                                .reply(url, response);
        }
    }

    /**
     * Enqueues one object. The value comes from the data parameter or, if that parameter is
     * absent, from the raw request body. It is deserialized with the queue's element type when one
     * is known, and the reply is an update count of 1.
     */
    private void doAdd(final FabricHTTPRequest url, HttpServletResponse response,
                       DataspaceAccessor accessor,
                       String collectionName,
                       Queue queue)
            throws ServletError, IOException {
        // Index 0 holds the value and index 1 records that a data parameter was seen. An array is
        // used so the anonymous observer can write to it.
        final Object[] data = new Object[2];
        
        listParameters(url, new ParameterObserver() {
            @Override
            public void onParameter(String parameterName,
                                    Object parameterValue) throws ServletError {
                // Format, timeout, norowset and the two token headers are allowed but ignored.
                // data is the only other parameter accepted, and anything else fails the request.
                if (!isRequestResponseFormatParameter(url, parameterName) &&
                        !isQueryTimeoutParameter(parameterName) &&
                        !parameterName.equalsIgnoreCase(NOROWSET_PARAMETER) &&
                        !parameterName.equalsIgnoreCase("x-session-token") &&
                        !parameterName.equalsIgnoreCase("x-resource-token")) {
                    if (parameterName.equalsIgnoreCase(QUEUE_DATA_PARAMETER)) {
                        data[0] = parameterValue;
                        data[1] = true;
                    }
                    else            
                        throw new ServletErrorInvalidUri("Invalid add request, unknown parameter '" +
                                                    parameterName + "'.");
                }
            }

            // Both type lookups return null, so tuple-set and multipart values are not converted
            // by column type here.
            @Override
            public String getParameterSemanticType(String parameterName) {
                return null;
            }

            @Override
            public String getParameterType(String parameterName) {
                return null;
            }
        });

        // The body is read only when no data parameter was seen. For example, ?data= makes
        // getParameterValue return null while data[1] is true, so the body is skipped and the null
        // check below rejects the request.
        if (data[1] == null)
            data[0] = HTTPUtils.readPostRequestAsString(url.getRequest());

        if (data[0] == null)
            throw new ServletErrorInvalidUri("Invalid add request, " + QUEUE_DATA_PARAMETER +
                                                                "  parameter not specified.");
        // A data value from http{content-bytes} is a byte[] and is rejected here, because only
        // text can be deserialized below.
        if (data[0] instanceof String == false)
            throw new ServletErrorInvalidUri("Invalid add request, " + QUEUE_DATA_PARAMETER +
                                                                " parameter should be of type string.");

        String type = null;
        // This is an exact class comparison, so any queue whose class is not BlockingQueueProxy
        // goes to the event-queue branch and is cast to EventQueueProxy.
        if (queue.getClass() == BlockingQueueProxy.class) {
            Map<String, String> types = getCollectionColumnTypes(accessor, collectionName);
            // The element type of a blocking queue is read from its "Object" column in the
            // collection's tuple description.
            type = types.get("Object");
        }
        else {
            // For an event queue the type comes from the prototype registered for its event id. A
            // missing prototype leaves the type null.
            String eventId = ((EventQueueProxy) queue).getEventId();
            Prototype prototype = RuntimeContext.getInstance().getDatagramPrototypeCache()
                                                       .lookupPrototype(eventId);
            if (prototype != null)
                type = prototype.getModelName();
        }
        
        // a generic object type is deserialized without a semantic type
        if (type != null && type.equalsIgnoreCase("object"))
            type = null;

        FormatAndMimeType requestFormat = getRequestFormatAndMimeType(url);
                
        // With a null type the value is deserialized generically. With a named type the JSON or
        // XML serializer builds that model.
        Object object = processRequestParameter((String) data[0], requestFormat, type);
             
        try {
            // An exception from add is logged at debug level and returned as a 500 that names the
            // queue.
            queue.add(object);
            DSResultUpdateCountResponse.build(1, url)
                                    .reply(url, response);
        }
        catch (Exception exception) {
            Trace.logDebug(this, exception.getMessage());
            throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "DSQL", "Failed to add object to the queue '" + collectionName + "'",
                    exception);
        }
    }

    /**
     * Fetches the next element of a queue. GET keeps it and DELETE removes it. A selector (the
     * selector or where parameter) is allowed for event queues only.
     */
    private void doReadTake(FabricHTTPRequest url,
                            HttpServletResponse response,
                            DataspaceAccessor accessor,
                            String collectionName,
                            Queue queue,
                            boolean isRead) throws ServletError {
        String selector = null;

        for (String parameterName : url.listParameterNames()) {
            if (!isRequestResponseFormatParameter(url, parameterName) &&
                    !isQueryTimeoutParameter(parameterName) &&
                    !parameterName.equalsIgnoreCase("x-session-token") &&
                    !parameterName.equalsIgnoreCase("x-resource-token")) {
                if (parameterName.equalsIgnoreCase("selector") ||
                        parameterName.equalsIgnoreCase(WHERE_PARAMETER)) {
                    // If both selector and where are given, whichever the loop reaches last wins.
                    selector = url.getParameter(parameterName);                    
                }
                else                    
                    throw new ServletErrorInvalidUri(
                            "Invalid read/take request, unknown parameter '" + parameterName + "'.");
            }
        }
        
        try {
            Object result;
            
            // Only event queues take a selector, and they use read or take with it. Without a
            // selector, an event queue falls through to plain peek or poll like any other queue.
            if (queue instanceof EventQueue && selector != null) {
                EventQueue eventQueue = (EventQueue) queue;
                if (isRead)
                    result = eventQueue.read(selector);
                else
                    result = eventQueue.take(selector);
            }
            else {
                // This ServletErrorInvalidUri is thrown inside the try block. The catch below
                // rethrows ServletErrors unchanged, so the client gets the invalid-URI error
                // instead of a generic 500.
                if (selector != null)
                    throw new ServletErrorInvalidUri(
                            "Invalid read/take request, selector can be specified for event queue only.");
                if (isRead)
                    result = queue.peek();
                else
                    result = queue.poll();
            }
            // The result is written by DSResultObjectResponse in the requested response format.
            DSResultObjectResponse.build(result)
                .reply(url, response);
        }
        catch (Exception exception) {
            if (exception instanceof ServletError)
                throw (ServletError) exception;
            Trace.logDebug(this, exception.getMessage());
            throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "DSQL","Failed to read/take object from the queue '" + collectionName +
                    "'.", exception);
                    
        }
    }
    
    /**
     * Builds "insert into <collection> (cols) values (params)" from the request parameters and
     * runs it with bind values. The reply is the update count from the returned row set.
     */
    private void doInsert(final FabricHTTPRequest url, HttpServletResponse response,
                         DataspaceAccessor accessor,
                         String collectionName) throws Exception {                

        FormatAndMimeType requestFormat = getRequestFormatAndMimeType(url);
                
        final StringBuilder queryBuilder = new StringBuilder();
        // The collection name is written without brackets here, while select, update and delete
        // wrap it in [ ].
        queryBuilder.append("insert into ").append(collectionName).append(" (");
              
        final StringBuilder params = new StringBuilder();                
        final List<Object> values = new ArrayList<>();   
        // One-element cache for the collection's column types. The observer callbacks fill it
        // lazily on first use, so a describe query runs only if a tuple set or multipart part
        // needs a type.
        final Map<String, String>[] collectionColumnTypes = new LinkedHashMap[1];
       
        // Swagger clients get useTupleSet=true unless they sent it, so their body is read as a
        // tuple set instead of as multipart.
        addDefaultParametersForSwaggerClient(url, USE_TUPLE_SET_PARAMETER);
        listParameters(url, new ParameterObserver() {
            @Override
            public void onParameter(String parameterName,
                                    Object parameterValue) {
                if (!isRequestResponseFormatParameter(url, parameterName) &&
                        !parameterName.equalsIgnoreCase(TRANSFER_BUFFER_SIZE_PARAMETER) &&
                        !isQueryTimeoutParameter(parameterName) &&
                        !parameterName.equalsIgnoreCase(NOROWSET_PARAMETER) &&
                        !parameterName.equalsIgnoreCase("x-session-token") &&
                        !parameterName.equalsIgnoreCase("x-resource-token")) {
                    
                    // params being empty means this is the first column. Each column adds at least
                    // a "?" or a function call to params, so after the first column a comma goes
                    // before every later one in both lists.
                    if (params.length() != 0) {
                        queryBuilder.append(",");
                        params.append(",");
                    }
                    // Each remaining parameter name becomes a column name as it is. Unknown names
                    // are left for the dataspace to reject when the statement runs.
                    queryBuilder.append(parameterName);
                    // A FunctionWrapper adds its call text, such as readFile(...) or toFlob(...),
                    // in place of "?". Its own bind values are appended in order, so the values
                    // list still lines up with the placeholders.
                    if (parameterValue instanceof FunctionWrapper) {
                        params.append(((FunctionWrapper) parameterValue).getFunctionCall());
                        values.addAll(((FunctionWrapper) parameterValue).getParameterValues());
                    }
                    else {
                        params.append("?");
                        values.add(parameterValue);
                    }
                }
            }

            @Override
            public String getParameterSemanticType(String parameterName) {
                return getCollectionColumnSemanticType(accessor, collectionName,
                                                collectionColumnTypes, parameterName);
            }        
            
            @Override
            public String getParameterType(String parameterName) {
                return getCollectionColumnType(accessor, collectionName,
                                                collectionColumnTypes, parameterName);
            }
            
        });
       
        // For example, parameters a=1 and b=2 produce "insert into coll (a,b) values (?,?)" with
        // values [1, 2].
        queryBuilder.append(") values (")
                    .append(params.toString()).append(")");
        String query = queryBuilder.toString();
        Trace.logDebug(this, query);
        
        // String values are converted per request format only after the statement text is built.
        // byte[] and wrapper values are left unchanged.
        processRequestParameters(values, requestFormat);           

        try {
            RowSet rowSet = accessor.executeQuery(query, values.toArray());
            DSResultUpdateCountResponse.build(rowSet, url)
                    .reply(url, response);
            rowSet.close();    
        }
        catch (Exception exception) {
            Trace.logDebug(this, "Failed to execute insert query: {}", query);
            Trace.logDebug(this, exception.getMessage());
            Trace.logDebug(this, "Insert values: {}", values);
            throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "DSQL","Failed to execute insert query '" + query + "'.",
                    exception);
        }
    }
    
    /**
     * Builds "select <cols> from [<collection>] [where] [order by] [limit]" from query-string
     * parameters and replies with the row set. Columns come either from parameter names or from a
     * tupleSet document, and not from both.
     */
    private void doSelect(FabricHTTPRequest url, HttpServletResponse response,
                          DataspaceAccessor accessor,
                          String collectionName) throws ServletError {    
        
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select ");
        
        StringBuilder whereClause = new StringBuilder();
        String limit = null;
        String orderBy = null;
        String tupleSet = null;
        // Stays true until a column is added. If no column is chosen, "*" is selected.
        boolean noColumnsSpecified = true;
        
        // Swagger clients get norowset and norows set to true unless they sent them.
        addDefaultParametersForSwaggerClient(url, NOROWSET_PARAMETER, 
                            NOROWS_PARAMETER);
        for (String parameterName : url.listParameterNames()) {
            if (!isRequestResponseFormatParameter(url, parameterName) &&
                    !isQueryTimeoutParameter(parameterName) &&
                    !parameterName.equalsIgnoreCase("x-session-token") &&
                    !parameterName.equalsIgnoreCase("x-resource-token")) {
            
                // The where check runs first, so a parameter named where or where(...) is never
                // taken as a column name.
                if (getWhereClauseAndCheckThatFirst(parameterName, 
                                url.getParameter(parameterName), whereClause))
                    ;
                else if (parameterName.equalsIgnoreCase(LIMIT_PARAMETER)) {
                    // The value is checked to parse as an Integer, but the original text is
                    // appended. For example, "10" becomes " limit 10".
                    limit = url.getParameter(parameterName);
                    try {
                        Integer.valueOf(limit);
                    } catch (Exception exceptino) {
                        throw new ServletErrorInvalidUri("Invalid limit '" + limit + "' parameter value. Should be an Integer.");
                    }
                }
                else if (parameterName.equalsIgnoreCase(ORDERBY_PARAMETER)) {
                    // The order-by text is appended as given, after the where clause.
                    orderBy = url.getParameter(parameterName);
                }
                else if (parameterName.equalsIgnoreCase(NOROWSET_PARAMETER) ||
                            parameterName.equalsIgnoreCase(NOROWS_PARAMETER) ||
                            parameterName.equalsIgnoreCase(NOHEADER_PARAMETER));
                else if (parameterName.equalsIgnoreCase(TUPLE_SET_PARAMETER)) {
                    tupleSet = url.getParameter(parameterName);
                    // An empty or valueless tupleSet becomes "" and still counts as given, which
                    // selects "*" below.
                    if (tupleSet == null || tupleSet.length() == 0)
                        tupleSet = "";
                }
                else {
                    // Any other parameter names a column. The values "false" and "0" (after
                    // trimming) leave it out, and any other value, including none, keeps it. For
                    // example, ?a=1&b=false&c selects "a,c".
                    String value = url.getParameter(parameterName);
                    if (value != null && value.length() > 0) {
                        value = value.trim();
                        if (value.equalsIgnoreCase("false") ||
                                value.equals("0"))
                            continue;
                    }
                    
                    if(!noColumnsSpecified)
                        queryBuilder.append(",");
                   
                    queryBuilder.append(parameterName);
                    noColumnsSpecified = false;
                }
            }
        }
        
        if (tupleSet != null) {
            // tupleSet and column-name parameters are mutually exclusive. Naming any column and
            // also giving a tupleSet fails.
            if (!noColumnsSpecified)
                throw new ServletErrorInvalidUri("One of tupleSet or column names should be specified in the query.");

            FormatAndMimeType requestFormat = getRequestFormatAndMimeType(url);

            // For an XML request the tupleSet is read as XML. For any other request format it is
            // read as JSON.
            if (tupleSet.equals(""))
                noColumnsSpecified = true;
            else if (requestFormat.isFormat("xml")) {
                HierarchicalStreamReader reader;
                try {
                    reader = HTTPUtils.getXmlSerializer().createReader(new StringReader(
                            tupleSet));
                }
                catch (Exception exception) {
                    Trace.logException(this, exception, false);
                    throw new ServletError(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "OMF", "Failed to parse XML tuple set.", exception);
                }
                // Each child element must be a leaf with a value. Only the values "true" and "1"
                // (ignoring case) add the element name as a column.
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String name = reader.getNodeName();
                    Object value = reader.getValue();
                    if (value == null || reader.hasMoreChildren())
                        throw new ServletError(
                                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                "OMF",
                                "Invalid value for element '" + name + "' in tupleSet specified.");
                    String svalue = String.valueOf(value);
                    if (svalue.equalsIgnoreCase("true") ||
                            svalue.equalsIgnoreCase("1")) {
                        if (!noColumnsSpecified)
                            queryBuilder.append(",");
                        queryBuilder.append(name);
                        noColumnsSpecified = false;
                    }
                    reader.moveUp();
                }
            }
            else {
                // The JSON tuple set must be one flat object. For example,
                // {"a":true,"b":"1","c":0} selects "a,b", since only values whose text is "true"
                // or "1" count.
                try (JsonParser parser = HTTPUtils.getJsonSerializerForRest(requestFormat)
                        .createParser(tupleSet)) {
                    JsonToken token = parser.nextToken();
                    if (token != JsonToken.START_OBJECT)
                        throw new ServletError(
                                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                "OMF", "JSON tuple set should be in " +
                                        TUPLE_SET_PARAMETER + " parameter.");
                    while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                        if (token != JsonToken.FIELD_NAME)
                            throw new ServletError(
                                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                    "OMF", "Invalid tuple set format, at " +
                                    parser.getCurrentLocation());
                        String name = parser.getCurrentName();
                        token = parser.nextToken();
                        // Only string, integer and boolean values are accepted. Nested objects,
                        // arrays, floats and nulls are rejected.
                        if (token != JsonToken.VALUE_STRING &&
                            token != JsonToken.VALUE_NUMBER_INT &&
                            token != JsonToken.VALUE_FALSE &&
                            token != JsonToken.VALUE_TRUE)
                            throw new ServletError(
                                HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                "OMF", "Invalid value for element '" + name + 
                                "' in tupleSet specified.");
                        String value = parser.getValueAsString();
                        if ("true".equalsIgnoreCase(value) ||
                                "1".equalsIgnoreCase(value)) {
                            if (!noColumnsSpecified)
                                queryBuilder.append(",");
                            queryBuilder.append(name);
                            noColumnsSpecified = false;
                        }                    
                    }
                }
                catch (IOException exception) {
                    Trace.logException(this, exception, false);
                    throw new ServletError(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "OMF", "Failed to parse JSON tuple set.", exception);    
                }
            }
        }
    
        if (noColumnsSpecified)
            queryBuilder.append("*");
        
        // The collection name is bracketed. The where clause, which already starts with " where ",
        // goes before order by and limit to keep valid statement order.
        queryBuilder.append(" from ").
                     append("[").append(collectionName).append("]");

        queryBuilder.append(whereClause.toString());

        if (orderBy != null)
            queryBuilder.append(" order by ").append(orderBy);
        if (limit != null)
            queryBuilder.append(" limit ").append(limit);
        
        String query = queryBuilder.toString();
        Trace.logDebug(this, query);

        try {        
            // The statement runs without bind values because every part of it was already placed
            // in the text.
            RowSet rowSet = accessor.executeQuery(query);
            DSRowSetResponse.build(rowSet)
                     .reply(url, response);
            rowSet.close();
        } catch (Exception exception) {
            Trace.logDebug(this, "Failed to execute select query: " + query);
            Trace.logDebug(this, exception.getMessage());
            throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "DSQL","Failed to execute select query '" + query + "'.",
                    exception);
        }
    }
    
    /**
     * Builds "update [<collection>] set col=?,... [where ...]" from the request parameters. Values
     * are bound in column order, and the reply is the update count.
     */
    private void doUpdate(final FabricHTTPRequest url, HttpServletResponse response,
                          DataspaceAccessor accessor,
                          String collectionName) throws ServletError, IOException {
        
        FormatAndMimeType requestFormat = getRequestFormatAndMimeType(url);

        final StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("update [").append(collectionName).append("] set ");

        final List<Object> values = new ArrayList<>();

        final StringBuilder whereClause = new StringBuilder();

        final Map<String, String>[] collectionColumnTypes = new LinkedHashMap[1];
        // Marks whether the next set item is the first one, which decides whether a comma goes
        // before it. It is an array so the anonymous observer can change it.
        final boolean first[] = { true };

        addDefaultParametersForSwaggerClient(url, USE_TUPLE_SET_PARAMETER);
        listParameters(url, new ParameterObserver() {
            @Override
            public void onParameter(String parameterName,
                                    Object parameterValue) throws ServletError {
                if (!isRequestResponseFormatParameter(url, parameterName) &&
                        !parameterName.equalsIgnoreCase(TRANSFER_BUFFER_SIZE_PARAMETER) &&
                        !isQueryTimeoutParameter(parameterName) &&
                        !parameterName.equalsIgnoreCase(NOROWSET_PARAMETER) &&
                        !parameterName.equalsIgnoreCase("x-session-token") &&
                        !parameterName.equalsIgnoreCase("x-resource-token")) {
                    // A where parameter from the URL, or a where field in the tuple set, becomes
                    // the where clause. Any other parameter becomes a set assignment.
                    if (getWhereClauseAndCheckThatFirst(parameterName, parameterValue, 
                                        whereClause))
                        ;
                    else {
                        if (!first[0])
                            queryBuilder.append(",");
                        else
                            first[0] = false;

                        // Wrapped values put their function call after "=" and add their own bind
                        // values in the same position.
                        if (parameterValue instanceof FunctionWrapper) {
                            queryBuilder.append(parameterName).append("=")
                            .append(((FunctionWrapper) parameterValue).getFunctionCall());
                            values.addAll(((FunctionWrapper) parameterValue).getParameterValues());
                        }
                        else {
                            queryBuilder.append(parameterName).append("=").append("?");
                            values.add(parameterValue);
                        }
                    }
                }
            }       

            @Override
            public String getParameterSemanticType(String parameterName) {
                return getCollectionColumnSemanticType(accessor, collectionName,
                                                collectionColumnTypes, parameterName);
            }        

            @Override
            public String getParameterType(String parameterName) {
                return getCollectionColumnType(accessor, collectionName,
                                                collectionColumnTypes, parameterName);
            }
            
        });
        
        // The where clause goes after all set items. For example, a=1, b=2 and where=id=5 give
        // "update [c] set a=?,b=? where id=5" with values [1, 2].
        queryBuilder.append(whereClause.toString());

        String query = queryBuilder.toString();
        Trace.logDebug(this, query);
        
        // String values are deserialized per request format after the text is built, as in
        // doInsert.
        processRequestParameters(values, requestFormat);           

        try {
            RowSet rowSet = accessor.executeQuery(query, values.toArray());
            DSResultUpdateCountResponse.build(rowSet, url)
                     .reply(url, response);
            rowSet.close();    
        }
        catch (Exception exception) {
            Trace.logDebug(this, "Failed to execute update query: " + query);
            Trace.logDebug(this, exception.getMessage());
            throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "DSQL","Failed to execute update query '" + query + "'.",
                    exception);
        }
    }
    
    /**
     * Builds "delete from [<collection>]" plus an optional where clause and replies with the
     * update count. Besides the ignored format, timeout and token parameters, only where and
     * norowset are accepted.
     */
    private void doDelete(final FabricHTTPRequest url, HttpServletResponse response,
                          DataspaceAccessor accessor,
                          String collectionName) throws ServletError, IOException {

        final StringBuilder queryBuilder = new StringBuilder();
        
        queryBuilder.append("delete from [").append(collectionName).append("]");        
       
        final StringBuilder whereClause = new StringBuilder();
        listParameters(url, new ParameterObserver() {
            @Override
            public void onParameter(String parameterName,
                                    Object parameterValue) throws ServletError {
                if (!isRequestResponseFormatParameter(url, parameterName) &&
                        !isQueryTimeoutParameter(parameterName) &&
                        !parameterName.equalsIgnoreCase("x-session-token") &&
                        !parameterName.equalsIgnoreCase("x-resource-token")) {
                
                    if (getWhereClauseAndCheckThatFirst(parameterName, 
                                    parameterValue, whereClause))
                        ;
                    else if (parameterName.equalsIgnoreCase(NOROWSET_PARAMETER))
                        ;
                    else
                        throw new ServletErrorInvalidUri("Invalid delete request, unknown parameter '" +
                                                parameterName + "'.");
                }
            }

            @Override
            public String getParameterSemanticType(String parameterName) {
                return null;
            }        

            @Override
            public String getParameterType(String parameterName) {
                return null;
            }
            
        });

        // Without a where parameter the statement is just "delete from [<collection>]".
        queryBuilder.append(whereClause.toString());

        String query = queryBuilder.toString();
        Trace.logDebug(this, query);

        try {
            RowSet rowSet = accessor.executeQuery(query);
            DSResultUpdateCountResponse.build(rowSet, url)
                     .reply(url, response);
            rowSet.close();    
        } catch (Exception exception) {
            Trace.logDebug(this, "Failed to execute delete query: " + query);
            Trace.logDebug(this, exception.getMessage());
            throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "DSQL","Failed to execute delete query '" + query + "'.",
                    exception);
        }
    }
    
    /**
     * For Swagger requests, each named parameter that is absent is added with the value "true". A
     * parameter the client already sent keeps its value.
     */
    private void addDefaultParametersForSwaggerClient(FabricHTTPRequest url,
                                        String ...parameters) {
        if (isSwaggerRequest(url)) {
            Arrays.asList(parameters).forEach((parameter) ->
            {
                if (url.getParameter(parameter) == null)
                    url.addParameter(parameter, "true");
            });
        }
    }

    /**
     * Calls a dataspace function. It first describes the function's IN parameters, then collects
     * their values by name from the request, builds "call fn(...)" in declared order, and replies
     * with either one value or a row set or update count.
     */
    private void doFunctionCall(final FabricHTTPRequest url,
                                HttpServletResponse response,
                                DataspaceAccessor accessor,
                                String functionName)
            throws ServletError, IOException {
        FormatAndMimeType requestFormat = getRequestFormatAndMimeType(url);
        
        // A LinkedHashMap keeps the parameters in the order the describe query returned them,
        // which fixes the argument order of the call.
        final Map<String, String> parameterNamesTypes = new LinkedHashMap<>();              

        try {
            // Each row of the describe result gives column 1 as the name, column 2 as the type and
            // column 3 as the direction. Only IN parameters are kept.
            RowSet rowSet = accessor.executeQuery("describe function " + functionName +
                                        " parameters");
            while (rowSet.next()) {
                if ("IN".equalsIgnoreCase(rowSet.getString(3)))
                    parameterNamesTypes.put(rowSet.getString(1), rowSet.getString(2));
            }            
            rowSet.close();
        }
        catch (Exception exception) {
            Trace.logDebug(this, exception.toString());
            // Any failure of the describe query is reported as an unknown function.
            throw new ServletErrorInvalidUri("Function '" + 
                        functionName + "' doesn't exist.", null);
        }
        addDefaultParametersForSwaggerClient(url, USE_TUPLE_SET_PARAMETER, 
                        NOROWSET_PARAMETER);
        // Holds the value given for each declared parameter, so values can be checked against the
        // declared list and ordered by it.
        final Map<String, Object> parameterValuesMap = new HashMap<>();
        listParameters(url, new ParameterObserver() {
            @Override
            public void onParameter(String parameterName,
                                    Object parameterValue) throws ServletError {
                if (!isRequestResponseFormatParameter(url, parameterName) &&
                        !isQueryTimeoutParameter(parameterName) &&
                        !parameterName.equalsIgnoreCase("x-session-token") &&
                        !parameterName.equalsIgnoreCase("x-resource-token")) {
                    // These are response-control flags and are not function arguments.
                    if (parameterName.equalsIgnoreCase(NOROWSET_PARAMETER) ||
                            parameterName.equalsIgnoreCase(NOROWS_PARAMETER) ||
                            parameterName.equalsIgnoreCase(TRANSFER_BUFFER_SIZE_PARAMETER) ||
                            parameterName.equalsIgnoreCase(NOHEADER_PARAMETER));
                    else if (!parameterNamesTypes.containsKey(parameterName))
                            throw new ServletErrorInvalidUri("Invalid DSQL function request" +
                                ", unknown function parameter '" + parameterName + "'.");
                    else {                        
                        // put returns the earlier value, so a second value for the same name is
                        // reported as given twice.
                        if (parameterValuesMap
                                .put(parameterName, parameterValue) != null)
                            throw new ServletErrorInvalidUri("Invalid DSQL function request" +
                                ", function parameter '" + parameterName + "' specified twice.");
                    }
                }
            }       

            @Override
            public String getParameterSemanticType(String parameterName) {
                return getCollectionColumnSemanticType(parameterNamesTypes, parameterName);
            }        

            @Override
            public String getParameterType(String parameterName) {
                if (parameterNamesTypes != null)
                    return parameterNamesTypes.get(parameterName);
                return null;
            }
            
        });                
        
        final StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("call ").append(functionName).append("(");

        List<Object> parameterValues = new ArrayList<>();
        // The loop walks the declared parameters so the call arguments follow declaration order,
        // whatever order the request used.
        for (String parameterName : parameterNamesTypes.keySet()) {
            Object parameterValue = parameterValuesMap.get(parameterName);

            // A parameter counts as given when its key is present, even with a null value, which
            // binds null. A parameter that is not present at all fails the request.
            if (parameterValue == null && !parameterValuesMap.containsKey(parameterName))
                throw new ServletErrorInvalidUri("Invalid DSQL function call request" +
                        ", function parameter '" + parameterName + "' not specified.");
            // A comma is needed unless the text still ends with "(", which means no argument has
            // been added yet.
            if (queryBuilder.charAt(queryBuilder.length() - 1) != '(')
                queryBuilder.append(", ");
            if (parameterValue instanceof FunctionWrapper) {
                queryBuilder.append(((FunctionWrapper) parameterValue).getFunctionCall());
                parameterValues.addAll(((FunctionWrapper) parameterValue).getParameterValues());
            }
            else {
                queryBuilder.append("?");            
                parameterValues.add(parameterValue);
            }
        }

        // For example, a function f with IN parameters x and y, both given as plain values, gives
        // "call f(?, ?)".
        queryBuilder.append(")");        
        String query = queryBuilder.toString();
        Trace.logDebug(this, query);
        
        processRequestParameters(parameterValues, requestFormat);

        DataspaceAccessorConfigurator configurator = null;
        // When a binary response without a row set is asked for, this call gets its own
        // configurator that raises the downloadable blob size to 10485760. The finally block
        // restores the earlier value.
        if (getResponseFormatAndMimeType(url).isBinary() 
                    && AbstractRestResponse.isNorowset(url)) {
            configurator = new DataspaceAccessorConfigurator(accessor, url);
            configurator.configureDownloadableBlobSize(10485760);
        }
        RowSet rowSet = null;
        try {
            rowSet = accessor.executeQuery(query, parameterValues.toArray());
            // Calling next twice checks for exactly one row. A single column not named UpdateCount
            // with one row is returned as a single value. beforeFirst rewinds after the check so
            // the response reads from the start.
            if (rowSet.getMeta().getColumnCount() == 1 &&
                    !rowSet.getMeta().getColumnName(1).equals("UpdateCount") &&
                    rowSet.next() && !rowSet.next()) {
                // single value
                rowSet.beforeFirst();
                DSResultSingleValueResponse.build(rowSet, url)
                            .reply(url, response);
            }
            else {
                rowSet.beforeFirst();
                // Anything else goes to the shared update-count or row-set decision.
                buildAndReplyUpdateCountOrRowSetResult(url,
                            response, rowSet);
            }
        }
        catch (Exception exception) {
            Trace.logDebug(this, "Failed to execute function : {}", query);
            Trace.logDebug(this, exception.getMessage());
            Trace.logDebug(this, "Function parameter values: {}", parameterValues);
            throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "DSQL","Failed to execute function '" + query + "'.",
                    exception);
        }    
        finally {
            // The blob size is restored and the row set closed here whether or not the call
            // succeeded.
            if (configurator != null)
                configurator.unconfigureDownloadableBlobSize();
            if (rowSet != null)
                rowSet.close();
        }
    }
    
    /**
     * Runs the statement in the q parameter as given. Apart from q, only the response flags and
     * the ignored format, timeout and token parameters are accepted.
     */
    private void doAnyStatement(FabricHTTPRequest url,
                                HttpServletResponse response,
                                DataspaceAccessor accessor)
            throws ServletError {
        
        String query = null;

        for (String parameterName : url.listParameterNames()) {
            if (!isRequestResponseFormatParameter(url, parameterName) &&
                    !isQueryTimeoutParameter(parameterName) &&
                    !parameterName.equalsIgnoreCase("x-session-token") &&
                    !parameterName.equalsIgnoreCase("x-resource-token")) {
                if (parameterName.equalsIgnoreCase(QUERY_PARAMETER)) {
                    query = url.getParameter(parameterName);                    
                }    
                else if (parameterName.equalsIgnoreCase(NOROWSET_PARAMETER) ||
                            parameterName.equalsIgnoreCase(NOROWS_PARAMETER) ||
                            parameterName.equalsIgnoreCase(NOHEADER_PARAMETER));
                else 
                    throw new ServletErrorInvalidUri("Invalid DSQL statement request" +
                                ", unknown parameter '" + parameterName + "'.");
            }
        }
        
        Trace.logDebug(this, query);

        try {        
            // If executeQuery returns null, an empty RowSet is used instead, so the reply code has
            // a row set to write.
            RowSet rowSet = accessor.executeQuery(query);
            if (rowSet == null)
                rowSet = new RowSet();           
            buildAndReplyUpdateCountOrRowSetResult(url, response, rowSet);
            rowSet.close();
        } catch (Exception exception) {
            Trace.logDebug(this, "Failed to execute query: " + query);
            Trace.logDebug(this, exception.getMessage());
            throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "DSQL","Failed to execute query '" + query + "'.",
                    exception);
        }
    }
    
    /**
     * True for the BLOB names and for the binary and varbinary names. The binary names are
     * compared case-sensitively, while the LOB checks ignore case.
     */
    private boolean isBinaryType(String type) {
        return isBlobType(type) ||
               (type != null &&
                 (type.equals(BinaryType.BINARY_NAME) ||
                  type.equals(BinaryType.BINARY_FULL_NAME) ||
                  type.equals(BinaryType.VBINARY_NAME) ||
                  type.equals(BinaryType.VBINARY_FULL_NAME)));
    }
    
    /**
     * True for CLOB, BLOB and FLOB column types, which decide whether a part stored on disk is
     * read by file name.
     */
    private boolean isLobType(String type) {
        return (isClobType(type) ||
                isBlobType(type) ||
                isFlobType(type));
    }

    private boolean isClobType(String type) {
        return (type != null &&
                  (type.equalsIgnoreCase(ClobType.NAME_STRING) ||
                   type.equalsIgnoreCase(ClobType.NAME_FULL_STRING)));
    }

    private boolean isBlobType(String type) {
        return (type != null &&
                  (type.equalsIgnoreCase(BlobType.NAME_STRING) ||
                   type.equalsIgnoreCase(BlobType.NAME_FULL_STRING)));
    }
    
    /**
     * Ignores case and matches the FLOB name by itself or followed by "(", so a parameterized FLOB
     * type also counts.
     */
    private boolean isFlobType(String type) {
        return (type != null &&
                 (type.toLowerCase().equals(FlobType.NAME_STRING.toLowerCase()) ||
                  type.toLowerCase()
                      .startsWith(FlobType.NAME_STRING.toLowerCase() + "(")));
    }
    
    /**
     * An autotag FLOB is a FLOB type whose text contains "autotag" in any case. Such a type is
     * allowed to have no file name.
     */
    private boolean isFlobAutotagType(String type) {     
        return isFlobType(type) && 
               type.toLowerCase().contains("autotag");
    }
    
    /**
     * Reports every URL parameter to the observer first, then the body parameters. The body is
     * read as a tuple set if useTupleSet was in the URL, and as multipart otherwise. Callers see
     * URL parameters before body parameters.
     */
    private void listParameters(FabricHTTPRequest url,
                                  ParameterObserver observer)
            throws IOException, ServletError {   
        
        boolean useTupleSet = false;

        for (String parameterName : url.listParameterNames()) {
            // The flag is matched case-sensitively. useTupleSet in any other case is passed to the
            // observer as an ordinary parameter.
            if (parameterName.equals(USE_TUPLE_SET_PARAMETER))
                useTupleSet = true; 
            else {
                // Values go through getParameterValue, so body markers are resolved and quoted
                // strings unquoted before the observer sees them.
                Object parameterValue = getParameterValue(url, parameterName);
                observer.onParameter(parameterName, parameterValue);
            }
        }        
        
        if (useTupleSet)
            listParametersFromTupleSet(url, observer);
        else
            listParametersFromMultiparts(url, observer);
    }

    private void listParametersFromMultiparts(FabricHTTPRequest url,
                                              ParameterObserver observer) 
            throws IOException, ServletError {                               
        // A null result means there is no multipart content, and nothing more is reported.
        List<FileItem> parts = MultipartFormDataHelper
                                    .getOrParseMultiParts(url.getRequest(),
                                    getAcceptorConfiguration(), -1);
        
        if (parts != null) {            
            for (FileItem part : parts) {                  
                Object parameterValue;   
                String contentType = part.getContentType();
                // The charset comes from the part's content type. A charset the JVM does not
                // support is dropped, so the defaults below are used instead.
                String charset = getCharset(contentType);
                if (charset != null && !Charset.isSupported(charset))
                    charset = null;
                // The observer's column type decides the path: LOB parts on disk are passed by
                // file, FLOB values go through toFlob, binary values stay bytes, and everything
                // else is decoded to text.
                String parameterType = observer.getParameterType(part.getFieldName());
                boolean isLobType = isLobType(parameterType);
                boolean isFlobType = isFlobType(parameterType);                
                boolean isBinaryType = isBinaryType(parameterType);
                // A LOB part the upload library wrote to disk is not loaded into memory. The
                // statement instead reads the stored file through readFile, with the absolute path
                // put into the call text.
                if (!part.isInMemory() && isLobType) {
                    DiskFileItem filePart = (DiskFileItem) part;
                    FunctionWrapper wrapper = new ReadFunctionWrapper(
                            filePart.getStoreLocation().getAbsolutePath());
                    // use toFlob function only if target type is FLOB. for other
                    // large objects (Blob, Clob) use readFile function.
                    if (isFlobType) {
                        // A FLOB target wraps the readFile call in toFlob and keeps the part's
                        // charset, which may be null, along with the file name.
                        wrapper = new ToFlobFunctionWrapper((ReadFunctionWrapper) wrapper);
                        wrapper.setCharset(charset);
                        ((ToFlobFunctionWrapper) wrapper).setFilename(
                                getFlobFilename(part, parameterType));
                    }
                    else if (!isBinaryType)
                        wrapper.setCharset(charset != null ? charset : UTF_8.name());
                    observer.onParameter(part.getFieldName(), wrapper);
                    // A wrapped file part has already been reported, so the in-memory handling
                    // below is skipped.
                    continue;
                }
                else
                    parameterValue = part.get();

                if (isFlobType) {
                    // use toFlob function only if target type is FLOB
                    ToFlobFunctionWrapper wrapper = new ToFlobFunctionWrapper(parameterValue);
                    wrapper.setCharset(charset);
                    wrapper.setFilename(getFlobFilename(part, parameterType));
                    parameterValue = wrapper;
                }                                   
                else if (!isBinaryType){
                    try {
                        if (charset != null)
                            parameterValue = new String((byte[]) parameterValue, charset);
                        else
                            parameterValue = new String((byte[]) parameterValue, UTF_8);
                    }
                    catch (Exception exception) {
                        parameterValue = new String((byte[]) parameterValue);                        
                    }
                }
                observer.onParameter(part.getFieldName(), parameterValue);
            }
        }
    }

    /**
     * Reads the whole body as a JSON object or an XML document and reports each top-level field to
     * the observer. The format comes from the request format, and any other format is rejected.
     */
    private void listParametersFromTupleSet(FabricHTTPRequest url,
                                            ParameterObserver observer)
            throws IOException, ServletError {
        
        String content = HTTPUtils.readPostRequestAsString(url.getRequest());
            
        // An empty or blank body is an error, because the caller asked for a tuple set.
        if (content == null || content.trim().length() == 0)
            throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "OMF", "Tuple set is empty.");
        
        FormatAndMimeType requestFormat = getRequestFormatAndMimeType(url);

        if (requestFormat.isFormat("json")) {
            // The no-root serializer is used, so the body's top-level object holds the fields
            // directly.
            JSONSerializer serializer = HTTPUtils.
                                    getJsonSerializerForRestNoRoot(requestFormat);
            try (JsonParser parser = serializer.createParser(content)) {
                if (parser.nextToken() != JsonToken.START_OBJECT)
                    throw new ServletError(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "OMF", "JSON tuple set should be in POST data.");
                                
                JsonToken token;
                // Each field name must be followed by one value. The parser is left after that
                // value, so the next loop pass reads the next field name.
                while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                    if (token != JsonToken.FIELD_NAME)
                        throw new ServletError(
                                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                "OMF", "JSON tuple set has incorrect format.");
                    String name = parser.getCurrentName();
                    token = parser.nextToken();
                    Object value;
                    try {
                        // With a known semantic type the value is deserialized into that model.
                        // Otherwise it is deserialized generically.
                        String parameterType = observer.getParameterSemanticType(name);
                        if (parameterType != null)
                            value = serializer.deserialize(parameterType, parser);
                        else
                            value = serializer.deserialize(parser);
                    }
                    catch (Exception exception) {
                        Trace.logException(this, exception, false);
                        throw new ServletError(
                                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                "OMF", "Implicit data marshaling from JSON failed for field '"
                                + name + "' failed. ", exception);
                    }
                    observer.onParameter(name, value);
                }
           } 
            catch (Exception exception) {
                Trace.logException(this, exception, false);
                throw new ServletError(
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "OMF", "Failed to parse JSON tuple set.", exception);        
            }
        }
        else if (requestFormat.isFormat("xml")) {
            try {
                // The XML helper gets the same two observer calls, one for types and one for
                // values, so XML fields are handled like JSON fields.
                ExchangeServletHelper.XmlParserHelper parser = 
                        new ExchangeServletHelper.XmlParserHelper(
                            (name) -> observer.getParameterSemanticType(name),
                            (name, value) -> observer.onParameter(name, value), 
                            requestFormat);
                parser.parse(content);
            }
            catch (ExchangeServletHelper.XmlParserHelperException exception) {
                throw new ServletError(
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                        "OMF", "Failed to parse XML tuple set.", exception);
            }
        }
        else
            throw new ServletError(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "OMF", "JSON or XML tuple set are supported only.");
    }
    
    /**
     * Returns the upload's file name for toFlob. A missing name is replaced with "unknownname",
     * but only for autotag FLOB types. For other types the request fails.
     */
    private String getFlobFilename(FileItem part, String parameterType) 
                                                throws ServletErrorInvalidUri {
        String filename = part.getName();
        // Without a filename the type can't be detected automatically,
        // so a missing name is only accepted for autotag FLOB types.
        if (filename == null || filename.length() == 0) {
            if (!isFlobAutotagType(parameterType))
                throw new ServletErrorInvalidUri("Filename not specified for " +
                            "multipart field '" + part.getFieldName() + "'. " +  
                            "If target FLOB type is not autotag filename " +
                            "should be specified.");
            filename = "unknownname";               
        }
        return filename;
    }
    
    /**
     * Runs "describe collection <name> tuples" and returns column name to type in row order. Any
     * failure is reported as an unknown collection.
     */
    private Map<String, String> getCollectionColumnTypes(DataspaceAccessor accessor,
                                                         String collectionName) throws ServletErrorInvalidUri {
        Map<String, String> collectionColumnTypes = new LinkedHashMap<>();            
        try {
            RowSet rowSet = accessor.executeQuery("describe collection " + collectionName +
                                        " tuples");
            while (rowSet.next()) {
                collectionColumnTypes.put(rowSet.getString(1),
                            rowSet.getString(2));
            }
            rowSet.close();
            return collectionColumnTypes;
        }
        catch (Exception exception) {
            Trace.logDebug(this, exception.toString());
            throw new ServletErrorInvalidUri("Collection '" + 
                        collectionName + "' doesn't exist.", null);
            
        }
    }
    
    /**
     * Returns the declared type of one column. The first call loads the types into types[0] so
     * later calls for the same request reuse them. If loading fails, the error is logged, null is
     * returned, and the next call tries again.
     */
    private String getCollectionColumnType(DataspaceAccessor accessor, 
                String collectionName, Map<String, String>[] types, String columnName) {        
        if (types[0] == null) {
            try {
                types[0] = getCollectionColumnTypes(accessor, collectionName);
            } catch (ServletErrorInvalidUri exception) {
                Trace.logError(this, "Failed to get collection column list. Cause: " +
                                exception.getMessage());
            }
        }                                               
        if (types[0] != null)
            return types[0].get(columnName);
        return null;
    }
    
    /**
     * Same lazy loading as getCollectionColumnType, but it returns the semantic type of the
     * column.
     */
    private String getCollectionColumnSemanticType(DataspaceAccessor accessor,
                                                String collectionName,
                                                Map<String, String>[] types,
                                                String columnName) {
        if (types[0] == null) {
            try {
                types[0] = getCollectionColumnTypes(accessor, collectionName);
            } catch (ServletErrorInvalidUri exception) {
                Trace.logError(this, "Failed to get collection column list. Cause: " +
                                exception.getMessage());
            }
        }
        
        if (types[0] != null) {
            return getCollectionColumnSemanticType(types[0], columnName);
        }
        
        return null;
    }
    
    /**
     * Maps a column's SQL type text to a semantic type. A type the mapping does not know is
     * returned unchanged. For an array, the item type is mapped and "[]" added, so an array with
     * no readable item type becomes "object[]".
     */
    private String getCollectionColumnSemanticType(Map<String, String> types,
                                                   String columnName) {
        String columnType = types.get(columnName);
        int sqlType = SqlTypeToEdmMapping.getPrimitiveSqlType(columnType);
        if (sqlType == -1)
            return columnType;
        if (sqlType == Types.ARRAY) {
            String itemType = SqlTypeToEdmMapping.extractItemTypeFromArrayType(columnType);
            String itemSemanticType = "object";
            if (itemType != null) {
                itemSemanticType = SqlTypeToEdmMapping.getSemanticTypeFromSqlType(itemType);
                // If an SQL type has no semantic counterpart, its own name is used.
                if (itemSemanticType == null)
                    itemSemanticType = itemType;
            }
            return itemSemanticType + "[]";
        }
        String columnSemanticType = SqlTypeToEdmMapping.getSemanticTypeFromSqlType(columnType);
        if (columnSemanticType == null)
            columnSemanticType = columnType;
        return columnSemanticType;
    }
    
    /**
     * Callback used by listParameters and its helpers. onParameter gets each name and value, and
     * the two type methods let the readers convert values by column type. Returning null means no
     * type is known.
     */
    public interface ParameterObserver {
        public void onParameter(String parameterName, Object parameterValue)
                                                throws ServletError;
        
        public String getParameterSemanticType(String parameterName);
        
        public String getParameterType(String parameterName);
    }
    
    /**
     * Stands in for a value whose SQL text is a function call instead of "?". getFunctionCall is
     * the text to insert, and getParameterValues lists the bind values inside it, in order.
     */
    private static abstract class FunctionWrapper {
        protected String charset;
        
        public abstract String getFunctionCall();
        
        public List<Object> getParameterValues() {
            // By default the call text holds no placeholders, so nothing is added to the bind
            // list.
            return Collections.EMPTY_LIST;
        }
        
        public void setCharset(String charset) {
            this.charset = charset;
        }
    }
    
    /**
     * Reads an uploaded file that is on disk. The statement gets a readFile call on its path
     * instead of the file's contents.
     */
    private static class ReadFunctionWrapper extends FunctionWrapper {
        private String filename;
        
        ReadFunctionWrapper(String filename) {
            this.filename = filename;
        }

        @Override
        public String getFunctionCall() {
            // For example, with path p and charset UTF-8 this gives readFile('p', 0, -1, 'UTF-8',
            // 'client'). With no charset the fourth argument is 'binary'.
            return "readFile('" + filename + "', 0, -1, " +
                    (charset != null ? ("'" + charset + "'") : "'binary'") + ", 'client')";
        }        
    }
    
    /**
     * Turns content into a FLOB value with a file name. The content is either a nested readFile
     * call or a single bound value.
     */
    private static class ToFlobFunctionWrapper extends FunctionWrapper {
        private String filename;
        private ReadFunctionWrapper readFunctionWrapper;
        private List<Object> values;
        
        /**
         * This form nests a readFile call, so it adds no bind values of its own.
         */
        ToFlobFunctionWrapper(ReadFunctionWrapper readFunctionWrapper) {
            this.readFunctionWrapper = readFunctionWrapper;
        }
        
        /**
         * This form binds the in-memory value as the one "?" in the call.
         */
        ToFlobFunctionWrapper(Object parameterValue) {
            values = new ArrayList<>();
            values.add(parameterValue);
        }
        
        public void setFilename(String filename) {
            this.filename = filename;
        }

        @Override
        public String getFunctionCall() {
            // For example, a bound value with file name a.txt and no charset gives toFlob('a.txt',
            // ?, null).
            return "toFlob('" + filename + "', " +
                    (readFunctionWrapper != null ? 
                        readFunctionWrapper.getFunctionCall() : "?") + 
                    ", " +
                    (charset != null ? ("'" + charset + "'") : "null") +")";
        }

        @Override
        public List<Object> getParameterValues() {
            return values != null ? values : super.getParameterValues();
        }
    }
          
    /**
     * Applies per-request accessor settings and puts them back afterwards. Each setting saves its
     * old value first, and unconfigure must be called on the same instance.
     */
    private class DataspaceAccessorConfigurator {
        private DataspaceAccessor accessor;
        private FabricHTTPRequest url;
        /**
         * -2 marks a setting that was never captured, so the matching restore is skipped.
         */
        private int oldTransferBufferSize = -2;
        private int oldDownloadable = -2;
        private int queryTimeout = -2;
      
        public DataspaceAccessorConfigurator(DataspaceAccessor accessor,
                                             FabricHTTPRequest url) {
            this.accessor = accessor;
            this.url = url;
        }

        /**
         * The transfer buffer size is changed only if the request set it. The blob size is set to
         * 0 for html and string responses. The timeout is always computed.
         */
        public void configure() {
            configureTransferBufferSize();
            
            FormatAndMimeType responseFormatAndMimeType = 
                    RestServletUtils.getResponseFormatAndMimeType(url);
            // For html and string responses the downloadable blob size is set to 0.
            if (responseFormatAndMimeType.isFormat("html") ||
                            responseFormatAndMimeType.isFormat("string"))
                configureDownloadableBlobSize(0);
            
            configureDataspaceAccessorQueryTimeout();
        }

        /**
         * Settings are restored in the reverse order of configure.
         */
        public void unconfigure() {
            unconfigureDataspaceAccessorQueryTimeout();
            unconfigureDownloadableBlobSize();
            unconfigureTransferBufferSize();
        }

        public void configureTransferBufferSize() {
            if (AbstractRestResponse.isTransferBufferSizeSet(url)) {
                try {
                    // If reading the old size fails, it stays at -2. The new size is still set,
                    // but the restore step will then skip it.
                    oldTransferBufferSize = accessor.getTransferBufferSize();
                } catch (DataspaceComponentException exception) {
                    Trace.logError(this, "Failed to get transfer buffer size. Cause: " +
                            exception.getMessage());
                }
                try {
                    accessor.setTransferBufferSize(AbstractRestResponse.getTransferBufferSize(url));   
                } catch (DataspaceComponentException exception) {
                    Trace.logError(this, "Failed to set transfer buffer size. Cause: " +
                            exception.getMessage());
                }
            }
        }
        
        public void unconfigureTransferBufferSize() {
            if (oldTransferBufferSize != -2) {
                try {
                    accessor.setTransferBufferSize(oldTransferBufferSize);   
                }
                catch (DataspaceComponentException exception) {
                    Trace.logError(this, "Failed to set old transfer buffer size. Cause: " +
                            exception.getMessage());
                }
            }
        }
        
        /**
         * Saves the current blob size and sets a new one. Failures are only logged, so the request
         * goes on with whatever size the accessor has.
         */
        public void configureDownloadableBlobSize(int downloadableBlobSize) {
            try {
                oldDownloadable = accessor.getDownloadableBlobSize();                
            } catch (DataspaceComponentException exception) {
                Trace.logError(this, "Failed to get downloadable blob size. Cause: " +
                    exception.getMessage());
            }
            try {
                accessor.setDownloadableBlobSize(downloadableBlobSize);
            }
            catch (DataspaceComponentException exception) {
                Trace.logError(this, "Failed to set downloadable size. Cause: " +
                        exception.getMessage());
            }

        }
        
        public void unconfigureDownloadableBlobSize() {
            if (oldDownloadable != -2) {
                try {
                    accessor.setDownloadableBlobSize(oldDownloadable);
                }
                catch (DataspaceComponentException e) {
                    Trace.logError(this, "Failed to set downloadable blob size. Cause: " +
                            e.getMessage());
                }
            }
        }
        
        /**
         * The parameter is in seconds. For example, queryTimeout=30 gives
         * setRequestTimeout(30000). A value that is not an integer is logged and the default is
         * used.
         */
        public void configureDataspaceAccessorQueryTimeout() {
            String queryTimeoutString = url.getParameter(QUERY_TIMEOUT_PARAMETER);
            queryTimeout = defaultQueryTimeout;
            if (queryTimeoutString != null && queryTimeoutString.length() > 0) {
                try {                    
                    // query timeout parameter is given in seconds
                    queryTimeout = Integer.valueOf(queryTimeoutString);              
                }
                catch (Exception exception) {
                    Trace.logError(this,
                                "Invalid queryTimeout parameter '" +
                                queryTimeoutString + "' specified. ");
                }
            }
            // The accessor already has the default from getDataspaceAccessor, so it is changed
            // only when the request asks for a different value.
            if (queryTimeout != defaultQueryTimeout)
                accessor.setRequestTimeout(queryTimeout * 1000);
        }
    
        public void unconfigureDataspaceAccessorQueryTimeout() {
            // The timeout is reset to the default whether or not configure changed it.
            accessor.setRequestTimeout(defaultQueryTimeout * 1000);
        }
    }
    
    /**
     * Reads one URL parameter. The values http{content} and http{content-bytes} stand for the
     * request body, as converted text or raw bytes. Then '' becomes an empty string, text wrapped
     * in single quotes is unwrapped, and an empty value becomes null.
     */
    private Object getParameterValue(FabricHTTPRequest url, String parameterName) 
                                                        throws IOException {
        Object parameterValue = url.getParameter(parameterName);
                
        if (parameterValue != null &&
              (parameterValue.equals("http{content}") ||
                   parameterValue.equals("http{content-bytes}"))) {
            byte[] content = HTTPUtils.readPostRequest(url.getRequest());
            if (parameterValue.equals("http{content}"))
                parameterValue = HTTPUtils.convertPostData(url.getRequest(), content);
            else
                parameterValue = content;
        }

        if (parameterValue instanceof String) {
            // For example, "''" gives "", "'abc'" gives "abc", "" gives null, and "abc" stays as
            // it is.
            if (((String) parameterValue).equals("''"))
                parameterValue = "";
            else if (((String) parameterValue).startsWith("'") &&
                     ((String) parameterValue).endsWith("'"))
                parameterValue = ((String) parameterValue).substring(1,
                                        ((String) parameterValue).length() - 1);
            else if (((String)parameterValue).length() == 0)
                parameterValue = null;
        }
        return parameterValue;       
    }
    
    /**
     * A result with one column named UpdateCount and exactly one row is sent as an update count.
     * Anything else is sent as a row set. beforeFirst rewinds after the next calls used for the
     * check.
     */
    private void buildAndReplyUpdateCountOrRowSetResult(
            FabricHTTPRequest url,
            HttpServletResponse response,
            RowSet rowSet) throws Exception {
        if (rowSet.getMeta().getColumnCount() == 1 &&
                rowSet.getMeta().getColumnName(1).equals("UpdateCount") &&
                rowSet.next() && !rowSet.next()) {
            rowSet.beforeFirst();
            DSResultUpdateCountResponse.build(rowSet, url)
                        .reply(url, response);
        }
        else {
            rowSet.beforeFirst();
            DSRowSetResponse.build(rowSet)
                        .reply(url, response);
        }
    }
    
    /**
     * Returns true if the parameter is a where clause and appends it to whereClause. Returns false
     * for any other parameter. A second where clause is rejected. Both where=<cond> and a name
     * written as where(<cond>) are accepted.
     */
    private boolean getWhereClauseAndCheckThatFirst(String parameterName, 
                                        Object whereValue, StringBuilder whereClause) 
                                                        throws ServletError {        
        // This records whether the clause was empty before this call, which is how a second where
        // is spotted.
        boolean first = (whereClause.length() == 0);        
      
        if (parameterName.equalsIgnoreCase(WHERE_PARAMETER))
            whereClause.append(" where ").append(whereValue);
        else if (parameterName.length() >= 7 &&
                parameterName.substring(0, 6).
                            equalsIgnoreCase(WHERE_PARAMETER + "("))
        {
            String where = parameterName.substring(6, parameterName.length() - 1).trim();
            if (where.length() > 0)
                whereClause.append(" where ").append(where);
            else 
                whereClause = null;
        }
        else
            return false;

        // The first where clause returns true. A where after one is already present reaches the
        // exception.
        if ((whereClause != null && whereClause.length() <= 0) ||
            first)
            return true;
        throw new ServletErrorInvalidUri("Invalid update request, two where clauses specified.");
    }
    
    /**
     * Parses [node.]type.name, finds or creates the accessor through the request's fabric
     * connection, makes sure it is available, and resets its timeout and session context. Every
     * failure is a 424 error.
     */
    private DataspaceAccessor getDataspaceAccessor(FabricHTTPRequest url, String dataspace) throws Exception {
        HTTPServerFabricConnection fabricConnection = getFabricConnectionOrThrowException(url.getRequest());

        // For example, "a.b.c" gives node "a", type "b" and name "c". "b.c" has no node. One token
        // or more than three fails.
        StringTokenizer tokenizer = new StringTokenizer(dataspace, ".");
        if (tokenizer.countTokens() < 2 || tokenizer.countTokens() > 3) {
            throw new ServletError(424, "URL",
                    "Invalid Dataspace Resource '" + dataspace + "'. Should be in format " +
                            "[<DataspaceNode>.]<DataspaceType>.<DataspaceName>.");
        }
        String dataspaceNode = null;
        if (tokenizer.countTokens() == 3) {
            dataspaceNode = tokenizer.nextToken();
        }
        
        DataspaceType dataspaceType;
        String type = tokenizer.nextToken();
        String dataspaceName = tokenizer.nextToken();
        
        try {
            // The type is upper-cased before the enum lookup. A name the enum does not contain is
            // reported as an invalid type.
            dataspaceType = DataspaceType.valueOf(type.toUpperCase());
        }
        catch (Exception exception) {
            throw new ServletError(424, "URL", 
                                    "Invalid Dataspace type '" + type + "'.");
        }
        
        DataspaceAccessor dataspaceAccessor = fabricConnection.getOrCreateDataspaceAccessor(dataspaceNode, dataspaceType,
                dataspaceName, (dataspaceNode != null ? dataspaceNode + "://" :"") + 
                    dataspaceType + "." + dataspaceName + "_AccessorForDataspaceServlet");
        if (dataspaceAccessor == null) {
            throw new ServletError(424, "URL", 
                    "Unknown Dataspace Resource '" + dataspace + "'.");
        }
        
        // An unavailable accessor gets one resync. The request fails only if that also fails.
        if (!dataspaceAccessor.isAvailable() && !dataspaceAccessor.resync()) {
            throw new ServletError(424, "URL", 
                    "Dataspace Resource '" + dataspace + "' not available.");
        }
        // The timeout is reset to the default on every request, so the configurator starts each
        // time from the configured value.
        dataspaceAccessor
                .setRequestTimeout(defaultQueryTimeout * 1000);
        dataspaceAccessor.setSessionContext(SLFileSessionContext.SERVER);
        return dataspaceAccessor;
    }
    
    /**
     * Looks up the collection and fails with status 425 if it does not exist. The message names
     * the collection and the accessor's component.
     */
    private DataCollection getCollection(DataspaceAccessor accessor, String collectionName) throws Exception {
        DataCollection collection = accessor.lookupCollection(collectionName);
        if (collection == null) {
            throw new ServletError(425,
                        "URL", "Unknown Dataspace Collection Entity '"
                        + collectionName + "' @ Resource '" + accessor.getComponentName() + "'.");
        }
        return collection;
    }   

    /**
     * Replaces each String in the list, in place, with its deserialized form for the request
     * format. Other objects, such as bytes or function wrappers, stay as they are.
     */
    private void processRequestParameters(List<Object> params, FormatAndMimeType requestFormat) throws ServletError {
        for (int i = 0; i < params.size(); ++i) {
            Object param = params.get(i);
            if (param instanceof String) {
                param = processRequestParameter((String) param, requestFormat);
                params.set(i, param);
            }
        }
    }
        
    private Object processRequestParameter(String data, FormatAndMimeType requestFormat) throws ServletError {
        return processRequestParameter(data, requestFormat, null);
    }
    
    /**
     * Converts request text according to the format. JSON that is an unquoted string stays a
     * String, and other JSON is deserialized. XML starting with "<" is deserialized, and other XML
     * text stays a String. The string format keeps the text, and any other format is rejected.
     */
    private Object processRequestParameter(String data, FormatAndMimeType requestFormat, 
                                    String semanticType) throws ServletError {
        Object object;
        if (requestFormat.isFormat("json")) {
            try {
                // Unquoted JSON text, such as a bare word, is kept as a String instead of being
                // parsed.
                if (JSONSerializer.isUnquotedString(data)) {
                    object = data;
                }
                else {
                    JSONSerializer serializer = 
                        HTTPUtils.getJsonSerializerForRest(requestFormat);
                    object = semanticType != null ?
                            serializer.deserialize(semanticType, data) : 
                                                 serializer.deserialize(data);
                }
            }
            catch (Exception exception) {
                Trace.logException(this, exception, false);
                throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "OMF", "Implicit data marshaling from JSON failed. ", exception);
            }
        }
        else if (requestFormat.isFormat("xml")) {
            try {
                // Only text that looks like an element is parsed as XML. Plain text or a null
                // value passes through unchanged.
                if (data != null && data.startsWith("<")) {
                    object = semanticType != null ?
                        HTTPUtils.getXmlSerializer().deserialize(semanticType, data.getBytes()) :
                        HTTPUtils.getXmlSerializer().deserialize(data.getBytes());
                }
                else
                    object = data;
            }
            catch (Exception exception) {
                Trace.logException(this, exception, false);
                throw new ServletError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "OMF", "Implicit data marshaling from XML failed. ", exception);
            }
        }
        else if (requestFormat.isFormat("string")) {
            object = data;
        }
        else
            throw new ServletErrorInvalidUri("Unknown request format '" + requestFormat + 
                                            "' specified.");
        return object;
    }

    private boolean isQueryTimeoutParameter(String parameterName) {
        // The queryTimeout parameter is matched ignoring case and is handled by the configurator,
        // not by the statement builders.
        return parameterName.equalsIgnoreCase(QUERY_TIMEOUT_PARAMETER);
    }
}
