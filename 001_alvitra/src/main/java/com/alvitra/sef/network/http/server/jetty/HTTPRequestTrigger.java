/*
 * Turns handled HTTP requests into fabric data events without making the request thread wait.
 * start reads the trigger settings, opens a fabric connection bound as producer of the request
 * event, and launches one background thread that drains a bounded queue and raises each event.
 * While a request is handled, request attributes carry the body size limit, the captured body, the
 * operation type, the component name and a sent flag. post reads these attributes, builds an
 * HTTPRequest data object and the event properties, and offers the event to the queue. stop
 * interrupts the thread, empties the queue and closes the connection, and post returns early while
 * the connection is null.
 */
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;

public class HTTPRequestTrigger
{
    /**
     * The same id is used to bind the producer in start and to create every event in post.
     */
    public static final String HTTP_REQUEST_EVENT_ID = "event.http.Request";

    public static final String ATTRIBUTE = HTTPRequestTrigger.class.getName();

    /**
     * Session id written to the event when the request has no existing session.
     */
    public static final String NO_SESSION = "no session";

    // http request trigger event details attributes
    public static final String ACCEPTOR_PROPERTY = "Acceptor";
    public static final String NODE_PROPERTY = "Node";
    public static final String OPERATION_TYPE_PROPERTY = "OperationType";
    public static final String COMPONENT_PROPERTY = "TargetComponent";
    public static final String USER_NAME = "UserName";
    public static final String USER_IP_ADDRESS = "UserIpAddress";
    public static final String AUTHENTICATION_TYPE = "AuthenticationType";
    public static final String REQUEST_TIMESTAMP = "RequestTimestamp";
    public static final String REQUEST_LATENCY = "RequestLatency";
    public static final String SESSION_ID = "SessionId";
    public static final String SESSION_REQUESTS_COUNT = "SessionRequestsCount";
    public static final String URI_PROPERTY = "Uri";
    public static final String METHOD_PROPERTY = "Method";
    /**
     * Any non-null value here makes post return at once, so it marks both an already queued event
     * and a request that should produce none.
     */
    public static final String ATTRIBUTE_TRIGGER_EVENT_SENT = "com.alvitra.sef.network.http.server.HTTPRequestTrigger.event.sent";
    /**
     * Holds the request body, already cut to the post size limit by setRequestContent.
     */
    public static final String ATTRIBUTE_POST_REQUEST_CONTENT = "com.alvitra.sef.network.http.server.HTTPRequestTrigger.post.request.content";
    public static final String ATTRIBUTE_OPERATION_TYPE = "com.alvitra.sef.network.http.server.HTTPRequestTrigger.operation.type";
    public static final String ATTRIBUTE_COMPONENT_NAME = "com.alvitra.sef.network.http.server.HTTPRequestTrigger.component.name";
    /**
     * Per-request copy of postMaxSize, set by setupRequest so that the static setRequestContent
     * can read the limit without a trigger instance.
     */
    public static final String ATTRIBUTE_POST_MAX_SIZE = "com.alvitra.sef.network.http.server.HTTPRequestTrigger.post.max.size";
    /**
     * Session attribute expected to hold an AtomicLong; post only increments it when it is present
     * and never creates it.
     */
    public static final String ATTRIBUTE_SESSION_REQUESTS_COUNT = "com.alvitra.sef.network.http.server.HTTPRequestTrigger.session.requests.count";


    /**
     * resolveOperationType picks most of these values from the URI prefix; AUTH_FAILED is never
     * chosen there, so only callers can set it, through setOperationType or the post argument.
     */
    public enum OperationType{
        DATASPACE,
        SERVICE,
        FABRIC,
        EXCHANGE,
        REPOSITORY,
        AUTH_FAILED,
        SOR,
        SECURITY,
        ODATA,
        OTHER
    }

    /**
     * Single consumer of eventsQueue. An interrupt from stop ends the loop, while a failure to
     * raise one event is only logged, so the next events are still raised.
     */
    private class EventRaiser implements Runnable{
        public void run(){
            do {
                DataEvent event = null;
                try{
                    event = eventsQueue.take();
                }catch (InterruptedException ignored){
                    logDebug("HTTP:RequestTriggerRaiser_"+configuration.getName()+" thread interrupted.");
                    return;
                }
                if (event != null) {
                    try {
                        // stop can set the connection to null while events are still being taken,
                        // so it is checked for each event.
                        if (connection != null) {
                            connection.raiseEvent(event, EventScope.INHERITED, 0);
                        }
                    } catch ( Exception e ) {
                        logError("Failed to raise http trigger event. Cause: " + e.getMessage());
                    }
                }
            } while (true);
        }
    }

    private RuntimeContext context;
    private HTTPAcceptorConfiguration configuration;
    private FabricConnection connection;
    private BlockingQueue<DataEvent> eventsQueue;
    private FabricThread<?> eventRaiserThread;
    /**
     * The boxed settings stay null until start has read them, which is why postBefore checks
     * includeStats for null.
     */
    private Boolean includeStats;
    private Boolean includeQuery;
    private Boolean includeHeaders;
    /**
     * Stays 0 unless start reads it, and with 0 setRequestContent stores no body.
     */
    private int postMaxSize;
    private Integer eventQueueCapacity;
    

    public HTTPRequestTrigger(RuntimeContext context, HTTPAcceptorConfiguration configuration){
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * Does nothing when the trigger is disabled. The queue is created before the raiser thread
     * starts, because EventRaiser takes from it as soon as it runs. If any step fails, stop
     * releases whatever was already built.
     */
    public void start(){
        if (configuration.isRequestTriggerEnabled()){
            try {
                JettyAdvancedProperties.Properties properties = JettyAdvancedProperties.build(configuration);
                includeStats = properties.getBooleanProperty("jetstream.request.trigger.include.stats");
                includeQuery = properties.getBooleanProperty("jetstream.request.trigger.include.query");
                postMaxSize = properties.getIntProperty("jetstream.request.trigger.post.max.size");
                includeHeaders = properties.getBooleanProperty("jetstream.request.trigger.include.headers");
                this.eventQueueCapacity = properties.getIntProperty("jetstream.request.trigger.event.queue.capacity");
                this.connection = (new FabricConnectionFactory()).createConnection();
                this.connection.open();
                this.connection.bindProducerFor(HTTP_REQUEST_EVENT_ID);
                // The capacity bounds memory: when the queue is full, post logs and drops the
                // event instead of waiting.
                eventsQueue = new LinkedBlockingQueue<>(eventQueueCapacity);

                eventRaiserThread =
                    FabricThreadManager.getInstance().createThread(
                        "HTTP:RequestTriggerRaiser_"+configuration.getName(),
                        "Raises http trigger event for '" + configuration.getName() + "' acceptor.",
                        new EventRaiser());
                eventRaiserThread.start();
            }
            catch (Exception exception) {
                logError("Failed to initialize http request trigger. Cause: "+exception.getMessage());
                this.stop();
            }
        }
    }

    /**
     * Each resource is checked for null, so stop can run after a failed start or more than once.
     */
    public void stop(){
        if (eventRaiserThread != null){
            eventRaiserThread.interrupt();
            // Waits up to one second for the raiser thread to finish after the interrupt.
            eventRaiserThread.join(1000);
            eventRaiserThread = null;
        }
        if (eventsQueue != null){
            // Events that were queued but not yet raised are discarded.
            eventsQueue.clear();
        }
        if (connection != null) {
            try {
                connection.close();
                // The field is cleared only when close succeeds; if close throws, the connection
                // reference stays set.
                connection = null;
            } catch (FabricConnectionException e) {
                logError("Failed to close connection used in http request trigger. Cause: " + e.getMessage());
            }
        }
    }

    /**
     * Called by the handler before the request is handled, so the limit is on the request by the
     * time any code captures the body.
     */
    public void setupRequest(HttpServletRequest request){
        request.setAttribute(ATTRIBUTE_POST_MAX_SIZE, postMaxSize);
    }

    public static void ignoreRequest(HttpServletRequest request){
        request.setAttribute(ATTRIBUTE_TRIGGER_EVENT_SENT, true);
    }

    /**
     * With a limit of 1024, a 3000-byte body is stored as its first 1024 bytes and a 500-byte body
     * is stored whole. If setupRequest did not run, or the limit is 0 or less, nothing is stored.
     */
    public static void setRequestContent(HttpServletRequest request, byte[] content){
        Integer postMaxSize = (Integer)request.getAttribute(ATTRIBUTE_POST_MAX_SIZE);
        if (postMaxSize == null || postMaxSize <= 0){
            return;
        }
        byte[] data = content;
        if (data != null && data.length > postMaxSize){
            data = Arrays.copyOf(data, postMaxSize);
        }
        request.setAttribute(ATTRIBUTE_POST_REQUEST_CONTENT, data);
    }

    public static void setOperationType(HttpServletRequest request, OperationType opType){
        request.setAttribute(ATTRIBUTE_OPERATION_TYPE, opType);
    }

    public static void setComponentName(HttpServletRequest request, String componentName){
        request.setAttribute(ATTRIBUTE_COMPONENT_NAME, componentName);
    }

    /**
     * Posts early only when the trigger is enabled and stats are explicitly off. With stats on, it
     * leaves the event to the post after handling, where the latency is measured.
     */
    public void postBefore(HttpServletRequest request){
        if (configuration.isRequestTriggerEnabled() && includeStats != null && !includeStats) {
            post(request);
        }
    }

    public void post(HttpServletRequest request){
        post(request, null);
    }

    public void post(HttpServletRequest request, OperationType operationType){
        post(request, operationType, null);
    }

    /**
     * The operation type comes from the argument, then the request attribute, then the URI prefix.
     * The component comes from the argument, then the attribute, and is sent as an empty string if
     * neither is set.
     */
    public void post(HttpServletRequest request, OperationType operationType, String component){
        if (!configuration.isRequestTriggerEnabled()){
            return;
        }
        // check if already posted
        if (request.getAttribute(ATTRIBUTE_TRIGGER_EVENT_SENT) != null){
            return;
        }
        if (connection == null){
            logDebug("WARNING: HTTP request trigger is enabled but trigger is not initialized. It can be because acceptor not yet restarted or some error on acceptor start occurred. Please check trace log.");
            return;
        }
        if (operationType == null) {
            operationType = (OperationType) request.getAttribute(ATTRIBUTE_OPERATION_TYPE);
        }
        // resolveOperationType returns null only when the request URI is null, and in that case no
        // event is built.
        if (operationType == null) {
            operationType = resolveOperationType(operationType, request);
        }
        if (operationType == null){
            return;
        }
        if (component == null){
            component = (String)request.getAttribute(ATTRIBUTE_COMPONENT_NAME);
        }
        // build http request sdo data object
        HTTPRequest httpRequestData = new HTTPRequest();

        httpRequestData.setMethod(getMethod(request));
        httpRequestData.setUri(getUri(request));

        // includeQuery and includeHeaders are set only by a successful start, and the connection
        // check above returns early otherwise.
        if (includeQuery){
            httpRequestData.setQueryParameters(getQueryParameters(request));
        }

        if (includeHeaders){
            httpRequestData.setHeaders(getHeaders(request));
        }

        // The body is present only if setRequestContent ran with a positive limit; otherwise the
        // data stays null.
        byte[] data = (byte[])request.getAttribute(ATTRIBUTE_POST_REQUEST_CONTENT);
        httpRequestData.setData(data);

        if (Trace.isDebugEnabled(this.getClass())) {
            logDebug("Http triggering request operation type " + operationType + ", request " + httpRequestData.toString());
        }
        try{
            DataEvent event = (DataEvent) EventDatagramFactory.getInstance().createEvent(HTTP_REQUEST_EVENT_ID);
            event.setData(httpRequestData);
            event.setEventStringProperty(ACCEPTOR_PROPERTY, configuration.getName());
            event.setEventStringProperty(NODE_PROPERTY, context.getName());
            event.setEventStringProperty(OPERATION_TYPE_PROPERTY, operationType.toString());
            event.setEventStringProperty(COMPONENT_PROPERTY, component != null ? component : "");
            // Uses the container's remote user first, then the user name from an HTTPCredentials
            // request attribute, else an empty string.
            event.setEventStringProperty(USER_NAME, (request.getRemoteUser() != null)? request.getRemoteUser() : (request.getAttribute(HTTPCredentials.ATTRIBUTE) != null)? ((HTTPCredentials) request.getAttribute(HTTPCredentials.ATTRIBUTE)).getUserName() : "");
            event.setEventStringProperty(USER_IP_ADDRESS, (request.getRemoteAddr() != null)? request.getRemoteAddr() : "");
            event.setEventStringProperty(AUTHENTICATION_TYPE, (configuration.getAuthenticationType() != null)? configuration.getAuthenticationType().toString() : "");

            // The timestamp is read from Jetty's Request type. A request of another type throws
            // ClassCastException here, which the catch below logs, and no event is queued.
            long requestTimestamp = ((Request) request).getTimeStamp();
            event.setEventLongProperty(REQUEST_TIMESTAMP, requestTimestamp);
            if (includeStats){
                // For example, a request stamped at 1000 ms and posted at 1250 ms gets a latency
                // of 250.
                event.setEventLongProperty(REQUEST_LATENCY, System.currentTimeMillis()-requestTimestamp);
            }

            // Passing false means posting never creates a session. A counter standing at 4 makes
            // the event carry 5; a session with no counter gives 0.
            HttpSession session = request.getSession(false);
            String sessionId = NO_SESSION;
            long sessionRequestsCount = 0;
            if (session != null) {
                sessionId = session.getId();
                AtomicLong sessionRequestCounter = (AtomicLong)session.getAttribute(ATTRIBUTE_SESSION_REQUESTS_COUNT);
                if (sessionRequestCounter != null) {
                    sessionRequestsCount = sessionRequestCounter.incrementAndGet();
                }
            }
            event.setEventStringProperty(SESSION_ID, sessionId);
            event.setEventLongProperty(SESSION_REQUESTS_COUNT, sessionRequestsCount);

            // offer never blocks the request thread. The sent flag is set only when the event is
            // queued, so after a full queue a later post on the same request tries again.
            if (eventsQueue.offer(event)){
                request.setAttribute(ATTRIBUTE_TRIGGER_EVENT_SENT, true);
            }else{
                logError(
                    "Failed to add http trigger event, events queue is full. Capacity: " + eventQueueCapacity);
            }
        }
        catch (Exception e) {
            logError(
                "Failed to create and fill event [" + HTTP_REQUEST_EVENT_ID + "]. Cause: " + e.getMessage());
        }

    }

    /**
     * Replaces the operationType argument with a match on the URI prefix, tested in order. For
     * example, "fabric/x" gets a leading slash and becomes FABRIC, "/odata/v4/Items" is ODATA and
     * "/odata/v2" is OTHER. startsWith also matches longer segments, so "/dsx" counts as
     * DATASPACE.
     */
    private OperationType resolveOperationType(OperationType operationType, HttpServletRequest request){
        String uri = request.getRequestURI();
        if (uri == null){
            return null;
        }
        if (!uri.startsWith("/")){
            uri = "/" + uri;
        }
        if (uri.startsWith("/security")){
            operationType = HTTPRequestTrigger.OperationType.SECURITY;
        } else if (uri.startsWith("/fabric")){
            operationType = HTTPRequestTrigger.OperationType.FABRIC;
        } else if (uri.startsWith("/exchange")){
            operationType = HTTPRequestTrigger.OperationType.EXCHANGE;
        } else if(uri.startsWith("/repository")){
            operationType = HTTPRequestTrigger.OperationType.REPOSITORY;
        } else if(uri.startsWith("/sor")){
            operationType = HTTPRequestTrigger.OperationType.SOR;
        } else if(uri.startsWith("/service")){
            operationType = HTTPRequestTrigger.OperationType.SERVICE;
        } else if(uri.startsWith("/ds")){
            operationType = HTTPRequestTrigger.OperationType.DATASPACE;
        } else if(uri.startsWith("/odata/v4")){
            operationType = HTTPRequestTrigger.OperationType.ODATA;
        } else{
            operationType = HTTPRequestTrigger.OperationType.OTHER;
        }
        return operationType;
    }

    /**
     * Prefers the API_CUSTOMIZER_ORIGINAL_METHOD attribute when set, otherwise the servlet method.
     */
    private String getMethod(HttpServletRequest request){
        Object method = request.getAttribute("API_CUSTOMIZER_ORIGINAL_METHOD");
        if (method == null) {
            method = request.getMethod();
        }
        return (String)method;
    }

    private String getUri(HttpServletRequest request){
        Object uri = request.getAttribute("API_CUSTOMIZER_ORIGINAL_URI");
        if (uri != null){
            // getPathQuery includes the query string, while the fallback getRequestURI gives only
            // the path.
            return ((HttpURI)uri).getPathQuery();
        }
        return request.getRequestURI();
    }

    /**
     * Keeps only values that are arrays, and takes the first element of each: a=[1,2] becomes a=1,
     * and an empty array becomes "". Values that are not arrays are dropped.
     */
    private Map<String, String> getQueryParameters(HttpServletRequest request){
        Object parameters = request.getAttribute("API_CUSTOMIZER_ORIGINAL_QUERY_PARAMETERS");
        if (parameters == null) {
            parameters = request.getParameterMap();
        }
        Map parametersMap = (Map)parameters;
        Map<String, String> result = new HashMap<>();
        if (parametersMap != null) {
            for (Object key : parametersMap.keySet()) {
                Object value = ((Map) parameters).get(key);
                if (value != null && value instanceof Object[]) {
                    // get the first value only
                    if (((Object[]) value).length > 0) {
                        result.put((String) key, (String) ((Object[]) value)[0]);
                    }else{
                        result.put((String) key, "");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty map, when the request has no headers. getHeader returns only the
     * first value of a repeated header.
     */
    private Map<String, String> getHeaders(HttpServletRequest request){
        Map<String, String> headers = null;
        Enumeration headersEnumeration =  request.getHeaderNames();
        while (headersEnumeration.hasMoreElements()){
            String headerName = (String)headersEnumeration.nextElement();
            String headerValue = request.getHeader(headerName);
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(headerName, headerValue);
        }
        return headers;
    }


    /**
     * Node "n1" and component "orders" give "n1.orders"; a null node name returns the component
     * name unchanged.
     */
    public static String makeComponentName(String nodeName, String componentName){
        if (nodeName != null) {
            componentName = nodeName + "." + componentName;
        }
        return componentName;
    }


    private void logDebug(String msg){
        log(Trace.Level.DEBUG, msg);
    }

    private void logError(String msg){
        log(Trace.Level.ERROR, msg);
    }

    /**
     * Prefixes the acceptor name and formats the message only when the level is enabled; levels
     * other than the three handled here write nothing.
     */
    private void log(Trace.Level level, String message){
        if (Trace.isEnabled(this.getClass(), level)) {
            message = "[HTTPAcceptor." + configuration.getName() + "] " + message;
            switch (level) {
                case ERROR:
                    Trace.logError(this, message);
                    break;
                case INFO:
                    Trace.logInfo(this, message);
                    break;
                case DEBUG:
                    Trace.logDebug(this, message);
                    break;
            }
        }
    }

}
