/*
 * Accepts JSON-encoded chains of remote method calls over HTTP, runs them by reflection against
 * the session's fabric connection, and writes the last result back as JSON or as a JSONP callback.
 * doPost first sends multipart uploads for URIs ending in "filespace" to processFilespacePost.
 * Other requests go through doRequest: requests marked "reverse" are handed to the connection's
 * holders, and the rest go to processRequest. processRequest handles logout, checks the magic
 * prefix, drops repeated "unique" ids through a per-session queue, then deserializes the call
 * chain for HTTPRemoteMethodCallExecutor, where each call's result becomes the target of the next.
 * Errors are turned into an HTTPClientException with code 1016 and sent as the reply.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.Trace;
import com.alvitra.cli.http.HTTPClientException;
import com.alvitra.cli.http.HTTPDataspaceAccessor;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;
import com.alvitra.sef.network.http.server.fabric.HTTPEventListener;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricEventSourceFactory;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCallPostprocessor;
import com.alvitra.sef.network.http.server.jetty.HTTPRequestTrigger;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.network.http.server.utils.MultipartFormDataHelper;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

public class JsonExchangeServlet extends AbstractServlet
{
	/**
	 * Every POST body and every GET "request" parameter must begin with MAGIC_START.
	 * processRequest strips it before the JSON is parsed.
	 */
	public static final String MAGIC_START = "5eeve2ec";
	public static final String MAGIC_END = "ce2evee5";

	/**
	 * Raw bytes written in place of a JSON reply when isProcessed reports that the request's
	 * unique id was already seen in this session.
	 */
	public static final byte[] REQUEST_ALREADY_PROCESSED = "!@#$request with specifed unique id already processed$#@!".getBytes();
	/**
	 * Session attribute key under which the per-session RequestUniqueQueue is stored, built lazily
	 * by isProcessed.
	 */
	public static final String SESSION_ATTRIBUTE_REQUEST_UNIQUES = JsonExchangeServlet.class.getName() + ".requests.uniques";

	public static final String PARAMETER_UNIQUE = "unique";
	public static final String PARAMETER_LOGIN = "login";
	public static final String PARAMETER_LOGOUT = "logout";
	public static final String PARAMETER_REVERSE = "reverse";
	public static final String PARAMETER_RECONNECT = "reconnect";

	/**
	 * Names of the servlet init parameters that init reads to override the two static defaults
	 * below.
	 */
	public static final String SERVLET_PARAMETER_ALLOW_DUPLICATE = "allow.duplicate.request";
	public static final String SERVLET_PARAMETER_UNIQUE_QUEUE_MAX_SIZE = "request.unique.queue.max.size";

	/**
	 * Static, so the value set by any instance's init is shared by every instance in the JVM. When
	 * true, isProcessed never reports a duplicate.
	 */
	private static boolean allowDuplicateRequest = false;
	/**
	 * Size at which RequestUniqueQueueSimpleImpl discards its 1000 oldest ids.
	 */
	private static int requestUniqueQueueMaxSize = 25000;

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    public String getServletInfo()
    {
        return "Fabric exchange servlet.";
    }

    public void init() throws ServletException
    {		
    	super.init();
    	// The current static values are passed in as the defaults for parameters that are not
    	// configured.
    	allowDuplicateRequest = RestServletUtils.getServletInitParameter(getServletConfig(), SERVLET_PARAMETER_ALLOW_DUPLICATE, allowDuplicateRequest, Boolean.class);
    	requestUniqueQueueMaxSize = RestServletUtils.getServletInitParameter(getServletConfig(), SERVLET_PARAMETER_UNIQUE_QUEUE_MAX_SIZE, requestUniqueQueueMaxSize, Integer.class);
    }

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
    {
		// processFilespacePost returns false for URIs not ending in "filespace", so only those
		// POSTs skip the JSON call path.
		if (processFilespacePost(request, response))
			return;// request server side file operation, got file upload
                    // request
		doRequest(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // GET uses the same path as POST. The call text comes from the "request" parameter instead
        // of the body.
        doRequest(request, response);
    }


    protected void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
		FabricHTTPRequest url = new FabricHTTPRequest(request);
        try
        {
            // A "reverse" request carries no call to run. It is offered to the file
            // download/upload holder, then to the audio holder, and goes to the reverse processor
            // only if both hold() calls return false.
            if(url.getParameter(PARAMETER_REVERSE) != null)
            {
                HTTPRequestTrigger.ignoreRequest(url.getRequest());
                HTTPServerFabricConnection fabricConnection = getFabricConnectionOrThrowException(url.getRequest());

                if(!fabricConnection.getSLFileDownloadUploadRequestsHolder().hold(url, response) &&
                    !fabricConnection.getSLAudioRequestsHolder().hold(url, response))				
                    fabricConnection.getReverseProcessor().holdReverseConnection(url, response);
			}
			else
				processRequest(url, response);
		}
		catch (Throwable t)
		{
			HTTPClientException exception = new HTTPClientException(1016, t.getMessage());
			sendJsonReply(exception, url, response);
		}
	}

    protected void processRequest(FabricHTTPRequest url, HttpServletResponse response)
        throws ServletException, IOException
    {
        // getSession() creates a session when none exists, so a session id is always available
        // here.
        String sessionId = url.getRequest().getSession().getId();

        // Logout removes the session's connection and invalidates the session. Any exception from
        // invalidate is swallowed, and no reply body is written.
        if (url.getParameter(PARAMETER_LOGOUT) != null)
        {
            getFabricConnectionsProviders().removeConnection(sessionId, false);
            HttpSession session = url.getRequest().getSession();
            if (session != null)
            {
                try
                {
                    session.invalidate();
                } catch (Exception ignored) {}
            }

            Trace.logDebug(this, "User '{}' has logged out", url.getRequest().getRemoteUser());
            return;
        }

        String requestText;
        if (url.getRequest().getMethod().equalsIgnoreCase("POST"))
        {
            // Reads the first MAGIC_START.length() bytes of the body and compares them with the
            // magic. A read that returns fewer bytes counts as a wrong prefix.
            // readPostRequestAsString then reads the remaining body.
            byte magic[] = new byte[MAGIC_START.length()];
            int read = url.getRequest().getInputStream().read(magic);
            if ((read != MAGIC_START.length()) || !MAGIC_START.equals(new String(magic)))
            {
                // A positive count means some other prefix was sent. A count of 0 or -1 means the
                // body was empty.
                if (read > 0)
                    throw new ServletException("Incorrect request (wrong magic word): " + new String(magic));
                else
                    throw new ServletException("Incorrect request (no magic word)");
            }
            requestText = HTTPUtils.readPostRequestAsString(url.getRequest());
        }
        else
        {
            requestText = url.getParameter("request");
            if (!requestText.startsWith(MAGIC_START))
                throw new ServletException("Incorrect request (no magic word). Request: " + formatForTrace(requestText));
            // Example: "5eeve2ec{...}" leaves "{...}" for the JSON parser.
            requestText = requestText.substring(MAGIC_START.length());
        }

        // The duplicate check runs after the magic check and before the connection lookup. A
        // repeated request gets the REQUEST_ALREADY_PROCESSED marker and runs nothing.
        if (isProcessed(url))
        {
            response.getOutputStream().write(REQUEST_ALREADY_PROCESSED);
            response.getOutputStream().flush();
            return;
        }

        HTTPServerFabricConnection fabricConnection = null;
        try
        {
            fabricConnection = getFabricConnectionOrThrowException(url.getRequest());
        }
        catch (Exception e)
        {
            // The lookup failure is logged with the request context and rethrown to doRequest,
            // which sends the error reply.
            Trace.logDebug(this, "Fabric connection does not exist for request session: {}, unique: {}, uri: {}, request: {}", url.getRequest().getSession().getId(), url.getParameter("unique"), url.getRequest().getRequestURI(), formatForTrace(requestText));
            throw e;
        }

        try
        {
            // The guard keeps the truncated request string from being built when debug logging is
            // off.
            if (Trace.isDebugEnabled(this.getClass()))
                Trace.logDebug(this, "{} Start processing of request, unique: {}, uri: {}, request: {}", fabricConnection, url.getParameter("unique"), url.getRequest().getRequestURI(), formatForTrace(requestText));
            Object obj = processJsonRequest(url, requestText, fabricConnection);
            sendJsonReply(obj, url, response);
            Trace.logDebug(this, "{} End processing of request, unique: {}.", fabricConnection, url.getParameter("unique"));
        } catch (Throwable t)
        {
            try
            {
                Trace.logError(this, "{} Processing of request failed, unique: {}, request: {}", fabricConnection, url.getParameter("unique"), formatForTrace(requestText));
                if (Trace.isDebugEnabled(this.getClass()))
                    Trace.logException(this, (Throwable) t, true);
                HTTPClientException exception = new HTTPClientException(1016, t);
                // The exception is passed to HTTPFabricEventSourceFactory.coalesce only for an
                // open connection whose event scope is not LOCAL.
                if((fabricConnection != null) && fabricConnection.isOpened() && (fabricConnection.getEventScope() != EventScope.LOCAL))
					HTTPFabricEventSourceFactory.coalesce(exception, fabricConnection.getFabricAddress());
                sendJsonReply(exception, url, response);
            }
            catch (Exception ei)
            {
                Trace.logError(this, fabricConnection + " Sending http client exception failed.");
                Trace.logException(this, ei, true);
            }
        }
    }

    /* Truncates long requests for logging */
    private static String formatForTrace(String request)
    {
        // Example: a 5000-character request is logged as its first 2048 characters followed by
        // "...".
        return (request.length() > 2048) ? request.substring(0, 2048) + "..." : request;
    }

    /**
     * Returns true only when duplicates are disallowed, "unique" parses as a long, a session
     * already exists, the "FabricSession" parameter is present, and the queue has already seen the
     * id. A missing or non-numeric unique makes Long.valueOf throw, so the request counts as new.
     */
    private boolean isProcessed(FabricHTTPRequest url)
    {
        if (allowDuplicateRequest)
            return false;

		Long unique = null;
        String paramUnique = url.getParameter(PARAMETER_UNIQUE);
        try
        {
            unique = Long.valueOf(paramUnique);
        } catch (Exception ignored)
        {
            Trace.logDebug(this, "Invalid unique {} in request {}?{}", paramUnique, url.getUri(), url.getQuery());
			return false;
        }

		HttpSession session = url.getRequest().getSession(false);

		if((session != null) && (url.getParameter("FabricSession") != null))
        {
            RequestUniqueQueue requestUniqueQueue = (RequestUniqueQueue) session.getAttribute(SESSION_ATTRIBUTE_REQUEST_UNIQUES);
            if(requestUniqueQueue == null)
            {
                // The queue is created on the first qualifying request of a session and stays in
                // the session after that.
                requestUniqueQueue = new RequestUniqueQueueSimpleImpl();
                session.setAttribute(SESSION_ATTRIBUTE_REQUEST_UNIQUES, requestUniqueQueue);
			}

			return requestUniqueQueue.isProcessed(unique);
		}
		else
			return false;
    }

    protected Object processJsonRequest(FabricHTTPRequest url, String requestText, HTTPServerFabricConnection fabricConnection) throws Throwable
    {
    	// The serializer depends on the request. The instanceof check rejects a deserialized
    	// object of any other type before the cast.
    	JSONSerializer jser = getJsonSerializer(url);
        Object methodCallObj = jser.deserialize(HTTPFabricConnectionRemoteCall.class, requestText);
		if (!(methodCallObj instanceof HTTPFabricConnectionRemoteCall))
			throw new ServletException("Unexpected request data: " + methodCallObj.getClass().getName() + ", expected: HTTPFabricConnectionRemoteCall");
		HTTPFabricConnectionRemoteCall httpFabricConnectionRemoteCall = (HTTPFabricConnectionRemoteCall)methodCallObj;
		// A new executor is made for each request because it keeps the running call target in
		// mutable state.
		Object obj = new HTTPRemoteMethodCallExecutor(url, fabricConnection).execute(httpFabricConnectionRemoteCall);
		return obj;
	}

	/**
	 * An argument that is an HTTPEventListener gets the current fabric connection injected before
	 * the invocation. All other arguments pass through unchanged.
	 */
	protected static Object resolveReferences(Object obj, HTTPServerFabricConnection fabricConnection)
	{
		if(obj instanceof HTTPEventListener)
		{
			HTTPEventListener listener = (HTTPEventListener)obj;
			listener.setFabricConnection(fabricConnection);
			return listener;
		}

		return obj;
	}

	/**
	 * Runs a chained call. caller starts as the fabric connection, and each invoked method's
	 * result replaces it, so with calls a() then b(), b runs on a's result. The final caller is
	 * the reply.
	 */
	class HTTPRemoteMethodCallExecutor
	{
	    private FabricHTTPRequest url;
		private Object caller;
		private HTTPServerFabricConnection fabricConnection;

		HTTPRemoteMethodCallExecutor(FabricHTTPRequest url, HTTPServerFabricConnection fabricConnection)
		{
            this.url = url;
			this.fabricConnection = fabricConnection;
			caller = fabricConnection;
		}

		/**
		 * Order: every queued method call, then the postprocessor, then handling of the first
		 * call's name, then processAccessibleObjects on the final result.
		 */
		Object execute(HTTPFabricConnectionRemoteCall httpFabricConnectionRemoteCall) throws Throwable
		{
			// caller is null only when the connection is null. In that case nothing runs and the
			// reply is null.
			if(caller == null)
				return null;

			RemoteMethodCall remoteMethodCall;
			while((remoteMethodCall = httpFabricConnectionRemoteCall.getNextMethodCall()) != null)
				caller = execute(remoteMethodCall);

			caller = execute(httpFabricConnectionRemoteCall.getPostprocessorMethodCall());

			// Only the first call's name matters here. Any first call other than ping or touch
			// refreshes the connection with touch(), and a touch request is also passed to
			// HTTPRequestTrigger.ignoreRequest.
			String name = httpFabricConnectionRemoteCall.getMethodCall(0).getMethodName(); // The first method analyzed only
			if(!(name.equals("ping") || name.equals("touch")))
			{
                fabricConnection.touch();
            }
            if(name.equals("touch"))
                HTTPRequestTrigger.ignoreRequest(url.getRequest());

			HTTPDataspaceAccessor.processAccessibleObjects(caller, null);

			return caller;
		}

		Object execute(RemoteMethodCall remoteMethodCall) throws Throwable
		{
			try
			{
				// A null result from an earlier call makes the next call in the chain fail with a
				// message naming that call.
				if(caller == null)
					throw new Exception("Failed to call remote method '" + remoteMethodCall.toString() +
						"' on null object.");

				// authenticate() runs when the "anonymous" parameter is present, unless the method
				// is one of the six names listed.
				if (!(remoteMethodCall.getMethodName().equals("createUser") ||
                      remoteMethodCall.getMethodName().equals("getSysplexDomain") ||
					  remoteMethodCall.getMethodName().equals("getAcceptorName") ||
					  remoteMethodCall.getMethodName().equals("isApiKeyAuthenticationEnabled") ||
					  remoteMethodCall.getMethodName().equals("getRuntimeVersion") ||
					  remoteMethodCall.getMethodName().equals("listOrganizations")) &&
					  (url.getRequest().getParameter("anonymous") != null))
					fabricConnection.authenticate();

				Class<?> callerClass = caller.getClass();
				// For a StaticMethodWrapper the method is looked up on the wrapped class.
				// Method.invoke ignores the receiver for static methods, so invoking on the
				// wrapper still works.
				if(callerClass == StaticMethodWrapper.class)
				{
					callerClass = ((StaticMethodWrapper)caller).getStaticClass();
				}
				// The method is found by name and argument classes. When it is found, its
				// parameter types are given to applyTypes before the arguments are read.
				Method method = ClassUtils.getDeclaredOrInheritedMethodCastNumerics(callerClass,
					remoteMethodCall.getMethodName(), remoteMethodCall.getArgumentClasses());
				if(method != null)
					remoteMethodCall.applyTypes(method.getParameterTypes());

				if(method == null)
					throw new NoSuchMethodException("No such method '" + remoteMethodCall + "' in class '" +
						callerClass.getName() + "'");

				String className = method.getDeclaringClass().getSimpleName();
				// createSystemRequestConsumer declared in AbstractFabricConnection is made
				// accessible whatever its modifiers.
				if(className.equals("AbstractFabricConnection"))
				{
					if(method.getName().equals("createSystemRequestConsumer")) {
						method.setAccessible(true);
					}
				}

				// Without setAccessible, reflectively calling a public method declared in a
				// non-public class throws IllegalAccessException.
				if (Modifier.isPublic(method.getModifiers())) {
					method.setAccessible(true);
				}

				Object[] arguments = remoteMethodCall.getArguments();
				// The argument array's elements are replaced in place with the resolved values.
				for(int i = 0; i < arguments.length; i++)
                    arguments[i] = resolveReferences(arguments[i], fabricConnection);

				// The result becomes the target of the next call in the chain.
				caller = method.invoke(caller, remoteMethodCall.getArguments());

				if (remoteMethodCall.getMethodName().equals("open"))
				    AuthenticationHelper.touchSession(url.getRequest().getSession());

				// A touch on a connection that is not opened is reported as an error instead of a
				// normal reply.
				if (remoteMethodCall.getMethodName().equals("touch") && !fabricConnection.isOpened())
				    throw new Exception("Fabric connection is not opened.");
			}
			catch (InvocationTargetException e)
			{
				// The reflective wrapper is removed, so the client sees the method's own
				// exception. A failed "open" also removes the session's connection.
				if (remoteMethodCall.getMethodName().equals("open"))
					getFabricConnectionsProviders().removeConnection(url.getRequest().getSession().getId(), false);

				throw e.getTargetException();
			}

			return caller;
		}

		/**
		 * Maps the chain's final result. IS_NULL gives a Boolean. GET_NAMES_FROM_LIST turns a list
		 * of NamedObjects named a, b and c into ["a","b","c"]. GET_NAME_IF_NOT_NULL calls
		 * getName() through execute, so the usual auth and lookup rules apply. No postprocessor
		 * leaves the result unchanged.
		 */
		Object execute(RemoteMethodCallPostprocessor postprocessor) throws Throwable
		{
			if(postprocessor == null)
				return caller;

			switch(postprocessor)
			{
				case IS_NULL:
				{
					caller = caller == null;
					break;
				}
				case GET_NAMES_FROM_LIST:
				{
					if(!(caller instanceof List<?>))
						throw new Exception("Postprocessor GET_NAMES_FROM_LIST failed: caller is of type " +
							caller.getClass().getName() + ", should be List<?>.");
					List<String> reply = new ArrayList<>();
					for(Object obj : (List<?>)caller)
					{
						// Every element must be a NamedObject. The first element that is not one
						// fails the whole postprocessor.
						if(!(obj instanceof NamedObject))
							throw new Exception("Postprocessor GET_NAMES_FROM_LIST failed: caller element is of type " +
								obj.getClass().getName() + ", should be AbstractNamedObject.");
						reply.add(((NamedObject)obj).getName());
					}
					caller = reply;
					break;
				}
			case GET_NAME_IF_NOT_NULL:
					// A null result stays null instead of failing the getName() call.
					if (caller == null)
						break;

					RemoteMethodCall getName = new RemoteMethodCall("getName", new Object[0]);
				    caller = execute(getName);

					break;
			default:
					break;
			}

			return caller;
		}
    }

	/**
	 * A single isProcessed call both tests and records the id, so it must be called exactly once
	 * per request.
	 */
	public interface RequestUniqueQueue
	{
		boolean isProcessed(Long unique);
	}

    // <editor-fold defaultstate="collapsed" desc=" JSON Send Query data back to client ">
    protected JSONSerializer getJsonSerializer(FabricHTTPRequest url)
	{
		// A null url gives a null request to the serializer factory.
		return HTTPUtils.getJsonSerializerForFabric((url != null)?url.getRequest():null);
	}

	/**
	 * Serialization has three tiers: the object itself, then the serialization exception, then a
	 * hand-built error string. The text is then wrapped for JSONP and for sequenceId as needed.
	 */
	protected void sendJsonReply(Object object, FabricHTTPRequest url, HttpServletResponse response)
			throws ServletException, IOException
	{

        String json = null;
        try
        {
            json = getJsonSerializer(url).serialize(object);
        } catch (Exception e)
        {
            try
            {
                json = getJsonSerializer(url).serialize(e);
            } catch (SerializerException e2)
            {
                json = "{ \"error\" : \"deserialization of object '" + object + "' failed."
                        + "\"cause\" : \"" + e2.toString() + "\"}";
            }
        }

        try
        {
            // callback parameter request for crossdomain data
            String callback = url.getParameter("callback");
            // With a callback parameter the reply is JSONP: the callback name and "(" are printed,
            // then the JSON, then the callback name and ");". Empty JSON becomes '' so the call
            // always has an argument.
            if (callback != null)
            {
                if (json == null || json.length() == 0)
                    json = "''";
                response.setContentType("text/javascript; charset=UTF-8");
                response.getOutputStream().println(callback + "(");
                printWithSequence(url, response, json);
                response.getOutputStream().println(callback + ");");
			}
			else
			{
				response.setContentType("application/json; charset=UTF-8");
                printWithSequence(url, response, json);
			}
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}

		// flushBuffer commits the headers and body once the full reply has been written.
		response.flushBuffer();
	}

    private void printWithSequence(FabricHTTPRequest url, HttpServletResponse response, String json) throws ServletException, IOException {
        // Example: sequenceId 7 and JSON {"a":1} produce {"sequenceId" : "7", "event" : {"a":1}}.
        String sequenceId = url.getParameter("sequenceId");
        if (sequenceId != null)
            response.getOutputStream().print("{\"sequenceId\" : \"" + sequenceId + "\", \"event\" : ");
        response.getOutputStream().print(json);
        if (sequenceId != null)
            response.getOutputStream().print("}");
    }
    // </editor-fold>

    /*
   filespace POST management
  */
    private boolean processFilespacePost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Returns false only when the URI does not end with "filespace". Otherwise it returns true
        // or throws. Form fields become request attributes with trailing NULs removed. A non-empty
        // action needs file data.
        String uri = request.getRequestURI();
        //Check url
        if (!uri.endsWith("filespace")) return false;

        byte[] fileData = null;
        String fileName = null;
        // Parse the request to get file items.
        try {
            List<FileItem> items = MultipartFormDataHelper.getOrParseMultiParts(request, getAcceptorConfiguration(), 1);
            for (FileItem item : items) {
                if (item.isFormField()) {
                    //got parameter
                    request.setAttribute(item.getFieldName(), HTTPUtils.removeTrailingNullsForString(item.get()));
                } else {
                    // Got file.
                    fileName = item.getName();
                    // If several file parts are sent, the last part's name and bytes are kept.
                    fileData = item.get();
                }
            }
        } catch (Exception e) {
            Trace.logError(this, "Unable to parse the request! " + e.getMessage());
            throw new ServletException("Unable to parse post request. Cause: " + e.getMessage());
        }

        //Get action form url
        final String action = (String) request.getAttribute("action");
        if (action == null) throw new ServletException("Empty action parameter for uploading operation specified");
        // The actions are checked with separate ifs. A non-empty action that matches none of them
        // writes nothing, but still returns true.
        if (!action.isEmpty()) {
            if (fileData == null)
                throw new ServletException("No file data specified.");

            if (action.equals("get-as-base64")) {
                // Returns the uploaded bytes as Base64 text and closes the output stream.
                String base64str = Base64.encodeBytes(fileData);
                response.setContentType("text/plain; charset=UTF-8");
                response.getOutputStream().print(base64str);
                response.getOutputStream().close();
                Trace.logDebug(this, "Replied with base64-encoding of " + fileData.length + " bytes");
            }

            if (action.equals("raise-as-bytes")) {
                String eventId = (String) request.getAttribute("eventId");
                if (eventId == null) throw new ServletException("Empty eventId parameter for uploading operation specified");

				String stringScope = (String) request.getAttribute("scope");
                if (stringScope == null)
					stringScope = "INHERITED";
				// A missing scope defaults to INHERITED. An unknown name makes valueOf throw
				// IllegalArgumentException, which propagates out of doPost.
				EventScope scope = EventScope.valueOf(stringScope);

				HTTPServerFabricConnection fabricConnection = getFabricConnectionOrThrowException(request);
                try {
                    // The producer is bound before the event is created. A failure in binding,
                    // creation, the BytesEvent cast or raising is answered with "NOK" instead of
                    // an error.
                    fabricConnection.bindProducerFor(eventId);
                    BytesEvent bev = (BytesEvent) EventDatagramFactory.getInstance().createEvent(eventId);
                    bev.setBytes(fileData);
                    fabricConnection.raiseEvent(bev, scope, 0);
                    Trace.logDebug(this,"BytesEvent from file was sent with eventId: " + eventId + " and " + scope + " scope.");
                    response.setContentType("text/plain; charset=UTF-8");
                    response.getOutputStream().print("OK");
                    response.getOutputStream().close();
                } catch (Exception e) {
                    Trace.logError(this,"Unable to buid produccer for " + eventId + " or create and send bytes Event. Event will not be sent. " + e.getMessage());
                    response.setContentType("text/plain; charset=UTF-8");
                    response.getOutputStream().print("NOK");
                    response.getOutputStream().close();
                }
            }
            if (action.equals("save-to-disk")) {
                String path = (String) request.getAttribute("path");
                if (path == null) throw new ServletException("Empty upload path specified!");

                // The target is path concatenated directly with the uploaded name, so path must
                // end with a separator: "/data/" and "a.txt" give "/data/a.txt".
                BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(path + fileName));
                fileOut.write(fileData);
                fileOut.close();

                response.setContentType("text/plain; charset=UTF-8");
                response.getOutputStream().print("OK");
                response.getOutputStream().close();
            }
        } else {
            throw new ServletException("Empty file action specified!");
        }
        return true;
    }

	/**
	 * Keeps ids in arrival order in a list, and each lookup is a linear scan.
	 */
	class RequestUniqueQueueSimpleImpl implements RequestUniqueQueue
	{
		private List<Long> processedRequests = new ArrayList<Long>();

		public boolean isProcessed(Long unique)
		{
			// A new id is recorded and false is returned. A repeated id returns true and is not
			// added again.
			boolean contains = processedRequests.contains(unique);
			if(!contains)
				processedRequests.add(unique);

			// Example with the default 25000: when the list reaches 25000 ids and the current id
			// is not among the first 1000, those 1000 are removed, leaving 24000.
			if((processedRequests.size() >= requestUniqueQueueMaxSize) && !processedRequests.subList(0, 1000).contains(unique))
				processedRequests.subList(0, 1000).clear();

			return contains;
		}
	}
}
