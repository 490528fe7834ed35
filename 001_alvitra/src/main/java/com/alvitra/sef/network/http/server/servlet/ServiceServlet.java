/*
 * Serves GET and POST calls that invoke a fabric service, either by calling one of its event
 * handlers directly or by building an event and raising it as a request. processOperation matches
 * the path against the three registered invoke patterns, and processInvokeServiceOperation then
 * checks the parameters, resolves the node and service name, gets a service accessor from the
 * request's fabric connection and dispatches the call. processServiceReply shapes the result
 * before it is written. The FabricHTTPRequest is shared state: eventId and useEventWrapper may be
 * added to it during a call, and later handler lookups read those added values. Failures become
 * REST error replies, and once the service is known to exist these carry its state, which is
 * fetched through a command session.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.Trace;
import com.alvitra.cli.http.HTTPClientException;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricEventSourceFactory;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.HTTPRequestTrigger;
import com.alvitra.sef.network.http.server.uri.UriRegistry;
import com.alvitra.sef.network.http.server.uri.UriTree;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.slang.SLSession;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Servlet providing access to Alvitra Services from HTTP client.
* It calls {@link ServiceAccessor} to access specified service and exchanges event with it.<br>
*
* Servlet supports following URI patterns (under the "/service" prefix):<ul>
*         <li>/invoke<br></li>
*         <li>/invoke/{serviceName}<br></li>
*         <li>/invoke/{serviceName}/{eventHandlerName}<br></li></ul>
*
* Where:<ul>
*         <li>serviceName - Alvitra service name in format [nodeName.]serviceType.serviceName<br></li>
*         <li>eventHandlerName - Alvitra service event handler name<br></li></ul>
* and parameters are:<ul>
*         <li>service - name of the Alvitra Service, used if no service name is specified in the URI<br></li>
*         <li>nodeName - node name, not allowed if the service name already contains it<br></li>
*         <li>eventHandler - name of the event handler, not allowed if handler name is specified in the URI<br></li>
*         <li>eventId - id of the Alvitra Event Definition<br></li>
*         <li>event or data - event or data for GET requests; for POST requests they are taken from POST data<br></li>
*         <li>useEventWrapper - build the request event from an event wrapper<br></li>
*         <li>loadBalance - if not empty, the request is raised as an event instead of invoking the handler directly<br></li></ul>
*
* One of eventId, event and eventHandler parameters must be provided. Both eventId and eventHandler are not allowed.<br>
*/

public class ServiceServlet extends AbstractServlet
{
    /**
     * Built once in init. The registered values are placeholders, because processOperation only
     * checks whether a lookup returned null.
     */
    private UriRegistry<Object> registry;

    /**
     * Query parameter that is read only when the {serviceName} path segment is missing or empty.
     */
    private static final String SERVICE_NAME_PARAM = "service";
    /**
     * The names of the placeholders in the registered patterns, read back later through
     * getUriParameter.
     */
    private static final String SERVICE_NAME_PREFIX = "serviceName";
    private static final String EVENT_HANDLER_PREFIX = "eventHandlerName";

    /**
     * Registers /invoke, /invoke/{serviceName} and /invoke/{serviceName}/{eventHandlerName} under
     * the /service prefix. A pattern error stops the servlet from starting, with the error's
     * message carried into the ServletException.
     */
    @Override
    public void init() throws javax.servlet.ServletException
    {
        try
        {
            registry = new UriRegistry<>();
            registry.setPrefix("/service");
            registry.register("/invoke", new Object());
            registry.register("/invoke/{" + SERVICE_NAME_PREFIX + "}", new Object());
            String name = "/invoke";
            name += "/{" + SERVICE_NAME_PREFIX + "}";
            name += "/{" + EVENT_HANDLER_PREFIX + "}";
            registry.register(name, new Object());
        }
        catch (UriTree.UriException e)
        {
            throw new ServletException("Failed to initialize service uri registry. Cause: " + e.getMessage());
        }
    }

    @Override
    public String getServletInfo()
    {
        return "Service servlet.";
    }

    /**
     * GET and POST share one path, and processInvokeServiceOperation checks the rules that differ
     * for POST.
     */
    @Override
    public void doGet(HttpServletRequest req,
                      HttpServletResponse res)
        throws ServletException, IOException
    {
        processOperation(req, res);
    }

    @Override
    public void doPost(HttpServletRequest req,
                       HttpServletResponse res)
           throws ServletException, IOException
    {
        processOperation(req, res);
    }

    /**
    * Parse RESTful URI and process REST operation.
    *
    * @param request - HTTP request
    * @param response - HTTP response
    *
    * @throws IOException
    */
    protected void processOperation(HttpServletRequest request,
                                    HttpServletResponse response)
    throws IOException
    {
        // The registry matches this wrapper's path, and the {serviceName} and {eventHandlerName}
        // values read later come from the same object.
        FabricHTTPRequest url = new FabricHTTPRequest(request);

        try
        {
            Object o = registry.lookup(url);

            // A path outside the three patterns gets a null lookup result and is answered as a 404
            // by the catch below.
            if (o == null)
                throw new ServletErrorNotFound(url.getUri());

            processInvokeServiceOperation(response, url);
        }
        catch (UriTree.UriException e)
        {
            // A path that cannot be parsed is reported with the 400 status of
            // ServletErrorInvalidUri.
            RestErrorResponse.build(new ServletErrorInvalidUri("Failed to parse uri '" + url.getUri() + "'.", e)).reply(url, response);
        }
        catch (ServletErrorNotFound e)
        {
            RestErrorResponse.build(e).reply(url, response);
        }
    }

    /**
    * Process REST operation to invoke service.
    *
    * @param response - HTTP response
    * @param url - Parsed HTTP request
    *
    * @throws IOException
    */
    protected void processInvokeServiceOperation(HttpServletResponse response,
                                                 FabricHTTPRequest url)
    throws IOException
    {
        // Declared outside the try so the catch blocks can use them. registeredServiceName stays
        // null until the service is confirmed to exist, so getServiceState answers UNKNOWN without
        // a query for any error raised before that point.
        String serviceFullName = null;
        String registeredServiceName = null;

        try
        {
            // The HTTP method is compared without regard to case.
            boolean isPost = url.getRequest().getMethod().equalsIgnoreCase("post");
            // The {eventHandlerName} path segment takes priority, and the eventHandler query
            // parameter is used only when that segment is absent.
            String eventHandlerName = getEventHandlerName(url);

            // A handler name may come from the path or from the query, but not from both.
            if (url.getUriParameter(EVENT_HANDLER_PREFIX) != null &&
                url.getParameter("eventHandler") != null)
                throw new ServletErrorInvalidUri("'eventHandler' parameter cannot be specified if handler name specified in URI.");

            // eventId together with any handler name is rejected. The message names the query
            // parameter if it was given; otherwise, as in /invoke/n.t.s/h?eventId=e, it names the
            // URI segment.
            if ((eventHandlerName != null) && (url.getParameter("eventId") != null))
            {
                if (url.getParameter("eventHandler") != null)
                    throw new ServletErrorInvalidUri("'eventId' and 'eventHandler' can not be specified simultaneously.");

                throw new ServletErrorInvalidUri("'eventId' can not be specified if handler name specified in URI.");
            }

            // useEventWrapper needs a target event, so it requires eventId or a handler name;
            // event alone is not enough.
            if ((url.getParameter("useEventWrapper") != null) &&
                (eventHandlerName == null) && (url.getParameter("eventId") == null))
                throw new ServletErrorInvalidUri("'useEventWrapper' should be specified with 'eventId' or 'eventHandler' parameter.");

            // A request with only data and no eventId, event or handler name is rejected here.
            if ((url.getParameter("eventId") == null) &&
                (url.getParameter("event") == null) &&
                (eventHandlerName == null))
                throw new ServletErrorInvalidUri("One of 'eventId' or 'eventHandler' or 'event' parameters should be specified.");

            // For POST, event and data are read from the body, so passing them as query parameters
            // is refused.
            if (isPost)
            {
                if (url.getParameter("event") != null)
                    throw new ServletErrorInvalidUri("For POST request 'event' query parameter parameter is not allowed. Event should be in POST data.");

                if (url.getParameter("data") != null)
                    throw new ServletErrorInvalidUri("For POST request 'data' query parameter parameter is not allowed. Data should be in POST data.");
            }

            // -------------------------------------------------------------------------------------------
            // Parse service name.
            // -------------------------------------------------------------------------------------------

            String serviceName = getServiceFullName(url);
            // Parses the name. Three or more dot-separated tokens mean node, type and name, and
            // any token after the third is dropped. For example, node1.http.main gives nodeName
            // node1 and serviceName http.main, while http.main leaves nodeName null.
            String nodeName = null;
            StringTokenizer tokenizer = new StringTokenizer(serviceName, ".");

            if (tokenizer.countTokens() >= 3)
            {
                nodeName = tokenizer.nextToken();
                serviceName = tokenizer.nextToken() + "." + tokenizer.nextToken();
            }

            // A node given both in the name and in the nodeName parameter is rejected.
            if (nodeName != null && url.getParameter("nodeName") != null)
                throw new ServletErrorInvalidUri("'nodeName' query parameter cannot be specified if service name specified in formant <nodeName>.<serviceType>.<serviceName>.");

            // With a two-part name, the node comes from the nodeName parameter, which may also be
            // absent.
            if (nodeName == null) nodeName = url.getParameter("nodeName");

            serviceFullName = (nodeName != null) ? (nodeName + "://" + serviceName) : serviceName;

            // -------------------------------------------------------------------------------------------
            // Populate Request Trigger values: operation type and component name.
            // -------------------------------------------------------------------------------------------

            HTTPRequestTrigger.setOperationType(url.getRequest(), HTTPRequestTrigger.OperationType.SERVICE);
            // The component name is built from the node and the two-part service name, not from
            // serviceFullName. postBefore runs only after both trigger values are stored on the
            // request.
            HTTPRequestTrigger.setComponentName(url.getRequest(), HTTPRequestTrigger.makeComponentName(nodeName, serviceName));
            getHTTPRequestTrigger().postBefore(url.getRequest());

            // -------------------------------------------------------------------------------------------
            // Get service accessor.
            // -------------------------------------------------------------------------------------------

            HTTPServerFabricConnection connection = getFabricConnectionOrThrowException(url.getRequest());

            // serviceFullName is passed on its own and also with a fixed suffix appended.
            ServiceAccessor accessor = connection.getOrCreateServiceAccessor(serviceFullName, serviceFullName+"_AccessorForServiceServlet");

            // Check if service exists.

            if (!accessor.isAvailable() && !accessor.resync())
                throw new FabricComponentAccessorException(6068, "Service '" + serviceFullName + "' does not exist or is not registered.");

            // Set only after isAvailable or resync has succeeded. From here on, error replies
            // include the service state.
            registeredServiceName = serviceFullName;

            // -------------------------------------------------------------------------------------------
            // Support Swagger for services.
            // -------------------------------------------------------------------------------------------

            // Update request if we need Event Wrapper.

            if (RestServletUtils.isSwaggerRequest(url) &&
                (url.getParameter("useEventWrapper") == null))
            {
                // There is an event handler, but there is no eventId in the URL.

                if (eventHandlerName != null &&
                    (url.getParameter("eventId") == null) &&
                    isEventInRequest(getEventHandler(url, accessor)))
                    url.addParameter("useEventWrapper", "true");
            }

            // When a wrapper is wanted for a named handler, eventId is set to that handler's
            // request event id and the local handler name is cleared, which sends the call down
            // the event branch. The path or query handler name remains on the request, so later
            // getEventHandler calls still match by name.
            if ((url.getParameter("useEventWrapper") != null) &&
                (eventHandlerName != null) &&
                (url.getParameter("eventId") == null))
            {
                EventHandler eventHandler = getEventHandler(url, accessor);

                url.addParameter("eventId", eventHandler.getRequestEventId());

                eventHandlerName = null;
            }

            // -------------------------------------------------------------------------------------------
            // No real event defined - so can invoke directly service.
            // -------------------------------------------------------------------------------------------

            Object reply;
            // A non-empty loadBalance value sends even a named-handler call down the event branch.
            String loadBalance = url.getParameter("loadBalance");

            // Direct invocation, used only when a handler name is still set and loadBalance is
            // absent or empty.
            if ((eventHandlerName != null) &&
                ((loadBalance == null) || (loadBalance.length() == 0)))
            {
                EventHandler handler = getEventHandler(url, accessor);
                // If no handler matches the name, a null semantic type is passed to
                // createDataObject.
                String requestSemanticType = (handler != null) ?  handler.getRequestSemanticType() : null;
                Object requestObject = ExchangeServletHelper.createDataObject(url, requestSemanticType);

                // Invokes the handler by name with the data object, using a timeout taken from the
                // request.
                reply = accessor.invokeServiceRequest(eventHandlerName, requestObject, ExchangeServletHelper.getTimeout(url));

                // A null reply from a handler whose response type is Void is replaced with a Void
                // object, so a reply object is still written.
                if ((reply == null) && (handler != null) && "Void".equals(handler.getResponseSemanticType()))
                    reply = new com.alvitra.sdo.sys.Void();
            }
            else
            {
                // -------------------------------------------------------------------------------------------
                // We have event.
                // -------------------------------------------------------------------------------------------

                if (url.getParameter("eventId") == null)
                {
                    // With eventId absent, getEventHandler can only match by handler name. eventId
                    // is therefore filled here only when a handler name is present and matches.
                    EventHandler handler = getEventHandler(url, accessor);

                    if (handler != null)
                        url.addParameter("eventId", handler.getRequestEventId());
                }

                ImmutableEventDatagram event;

                // Only the value true, in any case, builds the event from a wrapper. Any other
                // non-null value passes the checks above but takes the createEvent path.
                if ("true".equalsIgnoreCase(url.getParameter("useEventWrapper")))
                {
                    // POST reads the wrapper from the body and GET reads it from the data
                    // parameter, as the POST checks above require.
                    String data = isPost ? HTTPUtils.readPostRequestAsString(url.getRequest()) : url.getParameter("data");

                    event = ExchangeServletHelper.createEventFromWrapper(url, data);
                }
                else
                    event = ExchangeServletHelper.createEvent(url, null);

                // If no eventId was known yet, the built event's id is stored, so
                // processServiceReply can find the handler by eventId.
                if (url.getParameter("eventId") == null)
                    url.addParameter("eventId", event.getEventId());

                // --------------------------------------------------------------------------------------
                // Now invoke the service.
                // --------------------------------------------------------------------------------------

                reply = ExchangeServletHelper.raiseRequest(connection, event, serviceName, url);
            }

            // Every successful path ends here, whether the reply came from direct invocation or
            // from a raised event.
            processServiceReply(reply, response, url, connection, accessor);
        }
        catch (ServletErrorInvalidUri e)
        {
            // Invalid-URI errors are answered without logging and without service state.
            RestErrorResponse.build(e).reply(url, response);
        }
        catch (ServletError e)
        {
            // Other ServletErrors keep their own status and prefix and are logged with the service
            // state attached.
            Trace.logException(this, e, true);
            RestErrorResponse.build(e).setState(getServiceState(url, registeredServiceName)).reply(url,response);
        }
        catch (Exception e)
        {
            Trace.logException(this, e, true);
            // Any other failure, including one thrown by processServiceReply, is replied with the
            // SVC prefix.
            RestErrorResponse.build("SVC", e).setState(getServiceState(url, registeredServiceName)).reply(url,response);
        }
    }

    /**
     * Checks whether the request semantic type of the handler is an event.
     * A missing handler or an empty semantic type is treated as an event.
     *
     * @param eventHandler - event handler
     * @return true if the handler expects an event in the request.
     */
    protected boolean isEventInRequest(EventHandler eventHandler)
    {
        // With no handler or no declared type, the request is assumed to be an event.
        if (eventHandler == null)
            return true;

        String semanticTypeName = eventHandler.getRequestSemanticType();

        if (semanticTypeName == null || semanticTypeName.trim().length() == 0)
            return true;

        try
        {
            // A type name not found in the cache counts as not an event.
            SemanticType semanticType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType(semanticTypeName);

            if (semanticType == null)
                return false;

            // The type's class is loaded through the system class loader chain, and it counts as
            // an event if it is assignable to ImmutableEventDatagram.
            Class semanticTypeClass = RuntimeContext.getInstance().getPackageLoaderRegistry().getSystemClassLoaderChain().loadClass(semanticType.getClassName());

            if (ImmutableEventDatagram.class.isAssignableFrom(semanticTypeClass))
                return true;
        }
        catch (Exception e)
        {
            // Fall back to the well-known event type names.

            if (semanticTypeName.equals("event") || semanticTypeName.equals("ImmutableEventDatagram"))
                return true;
        }

        // The class was found but is not an event type.
        return false;
    }

    /**
     * Service may have state. We obtain the state during the failure process.
     * If obtain the state is not possible we just return UNKNOWN.
     * @param url - URI
     * @param serviceFullName - service name
     * @return Service State.
     */
    protected String getServiceState(FabricHTTPRequest url, String serviceFullName)
    {
        // A null name means the service was never confirmed, so no session is opened.
        if (serviceFullName == null)
            return "UNKNOWN";

        try
        {
            HTTPServerFabricConnection connection = getFabricConnectionOrThrowException(url.getRequest());

            // The session is closed in finally, whether the command succeeds or fails.
            SLSession session = connection.createSLSession();

            try
            {
                // Runs the state command with a 30000 ms timeout, and the response text is the
                // state.
                SLResponse response = session.slangRequest("show service state " + serviceFullName,
                                                           30000l);

                // A failed response is turned into a throwable so that the outer catch logs it and
                // answers UNKNOWN.
                if (!response.isOK())
                {
                    if (response.getException() != null)
                        throw response.getException();
                    else if (response.getText() != null)
                        throw new Exception(response.getText());
                }

                return response.getText();
            }
            finally
            {
                session.close();
            }
        }
        catch (Throwable e)
        {
            // Any Throwable is logged and ends in UNKNOWN, so the error reply can still be sent.
            Trace.logError(this, "Obtaining service '" + serviceFullName + "' state failed.");
            Trace.logException(this, e, false);
            return "UNKNOWN";
        }
    }

    /**
     * Send response to the caller.
     * A failed SLResponse is replied as an HTTP client exception.
     * If the reply is an event and the handler's response object class is not an event,
     * the payload of the event is replied instead of the event itself.
     *
     * @param reply - result
     * @param response - http response
     * @param url - http request
     * @param connection - fabric connection
     * @param accessor - service accessor
     * @throws Exception
     */
    protected void processServiceReply(Object reply,
                                       HttpServletResponse response,
                                       FabricHTTPRequest url,
                                       HTTPServerFabricConnection connection,
                                       ServiceAccessor accessor) throws Exception
    {
        // Any reply that is neither a failed SLResponse nor an event to unwrap is written
        // unchanged.
        Object replyObject = reply;

        if (reply instanceof SLResponse)
        {
            SLResponse resp = (SLResponse)reply;

            if(!resp.isOK())
            {
                // A failed SLResponse becomes an HTTPClientException with code 1016, tagged with
                // the connection's fabric address. A successful SLResponse is written as is.
                HTTPClientException httpException = new HTTPClientException(1016, resp.getException());

                HTTPFabricEventSourceFactory.coalesce(httpException, connection.getFabricAddress());

                replyObject = httpException;
            }
        }
        else if (reply instanceof ImmutableEventDatagram)
        {
            // The handler is matched by handler name, or otherwise by the eventId that
            // processInvokeServiceOperation may have added.
            EventHandler handler = getEventHandler(url, accessor);

            if (handler != null)
            {
                ServiceContext serviceContext = getServiceContext(url);

                // The manifest class loader of a service found in the local runtime is preferred,
                // and the system chain is used otherwise.
                ClassLoader classLoader = (serviceContext != null) ? serviceContext.getPackageManifestManager().getManifestClassLoader() :
                                                                     RuntimeContext.getInstance().getSystemClassLoaderChain();

                Class responseObjectClass = ClassUtils.loadClass(handler.getResponseObjectClass(), classLoader);

                // When the handler's declared response class is not an event type, only the
                // event's payload is returned to the caller.
                if (!ImmutableEventDatagram.class.isAssignableFrom(responseObjectClass))
                {
                    try
                    {
                        replyObject = ExchangeServletHelper.getResultObject((ImmutableEventDatagram)reply);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // This ServletException reaches the generic catch in
                        // processInvokeServiceOperation and is answered with the SVC prefix.
                        throw new ServletException("Unsupported event received as a result of service invocation. Unable to extract its payload.");
                    }
                }
            }
        }

        RestResponse.build(replyObject).reply(url, response);
    }

    private String getServiceFullName(FabricHTTPRequest url)
    throws ServletErrorInvalidUri
    {
        // An empty {serviceName} segment is treated like a missing one and falls back to the
        // service query parameter.
        String serviceFullName = url.getUriParameter(SERVICE_NAME_PREFIX);

        if ((serviceFullName == null) || (serviceFullName.length() == 0))
        {
            serviceFullName = url.getParameter(SERVICE_NAME_PARAM);

            // Only null is rejected here. An empty query value then fails the dot check below.
            if (serviceFullName == null)
                throw new ServletErrorInvalidUri("No service name specified.");
        }

        // At least one dot is required, so main is rejected while http.main passes.
        if (serviceFullName.indexOf('.') == -1)
            throw new ServletErrorInvalidUri("Invalid service name '" + serviceFullName + "' specified.");

        return serviceFullName;
    }

    private String getServiceName(FabricHTTPRequest url)
    throws ServletErrorInvalidUri
    {
        String serviceFullName = getServiceFullName(url);

        StringTokenizer tokenizer = new StringTokenizer(serviceFullName, ".");

        // Strips the node only from a name with exactly three tokens, so node1.http.main gives
        // http.main. Names with any other token count are returned unchanged.
        if (tokenizer.countTokens() == 3)
        {
            tokenizer.nextToken();
            return tokenizer.nextToken() + "." + tokenizer.nextToken();
        }
        else
            return serviceFullName;
    }

    private ServiceContext getServiceContext(FabricHTTPRequest url)
    throws ServletErrorInvalidUri
    {
        String serviceName = getServiceName(url);

        // Looks the component up by its two-part name. null is returned when it is not found or is
        // not a ServiceContext, and processServiceReply then uses the system class loader chain.
        FabricComponent service = RuntimeContext.getInstance().lookupComponentByFQName(serviceName);

        if (service instanceof ServiceContext)
            return (ServiceContext)service;

        return null;
    }

    /**
     * Reads the handler list from the accessor on every call.
     */
    private EventHandler getEventHandler(FabricHTTPRequest url, ServiceAccessor accessor)
    throws FabricComponentAccessorException
    {
        return getEventHandler(url, accessor.getEventHandlers());
    }

    private String getEventHandlerName(FabricHTTPRequest url)
    {
        String handlerName = url.getUriParameter(EVENT_HANDLER_PREFIX);

        if (handlerName == null)
            handlerName = url.getParameter("eventHandler");

        return handlerName;
    }

    /**
     * A handler name, if present, is the only match key, and a failed name match does not fall
     * back to eventId. In either loop the first match wins, and null is returned when nothing
     * matches.
     */
    private EventHandler getEventHandler(FabricHTTPRequest url, List<EventHandler> handlers)
    {
        String handlerName = getEventHandlerName(url);

        if (handlerName != null)
        {
            for (EventHandler handler : handlers)
            {
                if (handler.getHandlerName().equals(handlerName))
                    return handler;
            }
        }
        else
        {
            String eventId = url.getParameter("eventId");

            if (eventId != null)
            {
                for (EventHandler handler : handlers)
                {
                    if (handler.getRequestEventId().equals(eventId))
                        return handler;
                }
            }
        }

        return null;
    }
}
