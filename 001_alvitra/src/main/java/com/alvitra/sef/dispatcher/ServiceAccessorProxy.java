/*
 * Routes requests arriving at a service component through the request handling inherited from
 * AbstractAccessorProxy. Service-call events go to invokeOperation, which switches on the
 * requested operation and answers with a response event. Any other event goes to the single
 * delegate registered for its event id. One session, built in the constructor, is returned by
 * getMFSession, and the two delegate maps are taken from the service context. While a request or
 * DSL completion runs, a DirectServiceAccessor wrapping this proxy is registered with
 * ParentAccessorHolder and then reset in a finally block.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCacheImpl;
import com.alvitra.lib.filter.FilterMap;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.sys.Text;
import com.alvitra.sdo.utils.EIMObject;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SLSessionData;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class ServiceAccessorProxy extends AbstractAccessorProxy {

    private ServiceContextImpl context;
    private ServiceMFSession session;
    /**
     * Keyed by event handler name; getInvokeDelegate reads it when an INVOKE_BY_EVENT_HANDLER call
     * is served.
     */
    private Map<String, InvokeDelegate> invokeDelegates;
    /**
     * Maps an event id to a list of delegates; invokeOtherRequest accepts only a list of exactly
     * one.
     */
    private FilterMap<InvokeDelegate> invokeDelegatesByEventId;

    ServiceAccessorProxy(String sessionName, String userSessionId, ComponentOwner owner, boolean isUserSession,
                         ServiceContextImpl context, String sourceLexiconName, SLSessionData slSessionData) {

        super(context.getLexiconProcessorHolder());

        // The session dataspace comes from the "sessionDataspace" advanced property, trimmed. It
        // falls back to "SDS" when the property is absent, its value is null, or the trimmed text
        // is empty; for example a value of "  " gives "SDS".
        String dataspaceName = null;
        ConfigurationProperty dataspaceProperty = context.getServiceConfiguration().getAdvancedProperty("sessionDataspace");
        if (dataspaceProperty != null && dataspaceProperty.getValue() != null)
            dataspaceName = String.valueOf(dataspaceProperty.getValue()).trim();

        if (dataspaceName == null || dataspaceName.trim().isEmpty())
            dataspaceName = "SDS";

        this.context = context;
        // The session carries the service's full name and the resolved dataspace, and the caller's
        // SL session data is attached before any request can use it.
        this.session = new ServiceMFSession(sessionName, userSessionId, owner, isUserSession, context.context,
                sourceLexiconName, context.getFullName(), dataspaceName);
        this.session.setSLSessionData(slSessionData);

        this.invokeDelegates = context.getInvokeDelegates();
        this.invokeDelegatesByEventId = context.getInvokeDelegatesByEventId();
    }

    @Override
    public ImmutableEventDatagram onRequest(ImmutableEventDatagram request) throws FabricRequestException {

        // A fresh accessor wrapping this proxy is offered to ParentAccessorHolder for the length
        // of the request. The finally block passes the same instance back, so the reset runs even
        // when the request throws.
        DirectServiceAccessor accessor = new DirectServiceAccessor(this);
        ParentAccessorHolder.setServiceAccessorIfNotSet(accessor);

        try {
            return super.onRequest(request);
        } finally {
            ParentAccessorHolder.resetServiceAccessor(accessor);
        }
    }

    @Override
    protected ImmutableEventDatagram invokeDSLCompletionRequest(String command, MFSession session) throws Exception {

        // Same registration as in onRequest, here around DSL completion so completion code sees
        // the same holder state as a request.
        DirectServiceAccessor accessor = new DirectServiceAccessor(this);
        ParentAccessorHolder.setServiceAccessorIfNotSet(accessor);

        try {
            return super.invokeDSLCompletionRequest(command, session);
        } finally {
            ParentAccessorHolder.resetServiceAccessor(accessor);
        }
    }

    @Override
    protected ImmutableEventDatagram invokeOtherRequest(ImmutableEventDatagram inputEvent) throws FabricRequestException {

        // Service-call events skip the event-id lookup and are served by the operation switch.
        if (inputEvent.getEventId().equals("e.sys.sl.ServiceCall")) {
            return invokeOperation((OpaqueEvent)inputEvent);
        }

        try {
            List<InvokeDelegate> delegates = invokeDelegatesByEventId.get(inputEvent.getEventId());
            // A missing entry gives 6106. Any other count than one, including an empty list, gives
            // 6107.
            if (delegates == null)
                throw new FabricComponentAccessorException(6106, "Event handler not found for event [" + inputEvent.getEventId() + "].");
            if (delegates.size() != 1)
                throw new FabricComponentAccessorException(6107, "Too many suitable event handlers found for event [" + inputEvent.getEventId() + "].");

            InvokeDelegate delegate = delegates.get(0);
            // The flag is true because the caller supplied a ready event rather than raw data.
            return (ImmutableEventDatagram)delegate.onRequest(inputEvent, true);
        }
        catch (Throwable e) {
            // Request exceptions pass through unchanged; anything else, including errors, is
            // wrapped.
            if (e instanceof FabricRequestException)
                throw (FabricRequestException)e;
            throw new FabricRequestException(e);
        }
    }

    /**
     * Reads the SLServiceCall from the event data and performs the operation it names, storing any
     * result in an SLResponse that is wrapped by createResponseEvent. Operations that only change
     * state, and any operation without a case here, return a response whose object was never set.
     */
    private OpaqueEvent invokeOperation(OpaqueEvent inputEvent) throws FabricRequestException {
        try {
            SLResponse response = new SLResponse();

            SLServiceCall serviceCall = (SLServiceCall)inputEvent.getData();

            switch (serviceCall.getOperation()) {
                case INVOKE_BY_EVENT_HANDLER: {
                    // Invocation is allowed only while the service is STARTED or SUSPECT; any
                    // other state gives 6078.
                    if (context.getState() != ComponentState.STARTED && context.getState() != ComponentState.SUSPECT)
                        throwException(6078, "Service " + context.getFullName() + " is unavailable. State=" + context.getState() + ".");

                    // Parameter 0 is the handler name and parameter 1 the input data. An optional
                    // parameter 2 is either a property Map or an EIMObject.
                    String eventHandlerName = (String)serviceCall.getParameters()[0];

                    EventHandler eventHandler = getEventHandler(eventHandlerName);
                    if (!eventHandler.isValid())
                        throwException(6104, "Event handler '" + eventHandlerName + "'" + inService() + " is invalid.");

                    Object inputData = serviceCall.getParameters()[1];

                    // Null input is accepted only by handlers whose request semantic type is
                    // "Void"; other handlers get 6004.
                    if (inputData == null) {
                        if (!eventHandler.getRequestSemanticType().equals("Void"))
                            throwException(6004, "Request data for event handler '" + eventHandlerName + "'" + inService() +
                                    " is null, but should be of type '" + eventHandler.getRequestSemanticType() + "'.");
                    }
                    else {
                        // The class of the input data must map to a known semantic type, or the
                        // call fails with 6024.
                        SemanticType inputSemanticType = context.getSemanticTypeCache().lookupSemanticClass(inputData.getClass());
                        if (inputSemanticType == null)
                            throwException(6024, "Semantic type not found for request data class '" + inputData.getClass().getName() +
                                    "' when invoking event handler '" + eventHandlerName + "'" + inService() + ".");

                        if (!inputSemanticType.getTypeName().equals(eventHandler.getRequestSemanticType())) {
                            // On a type mismatch a Text value is unwrapped to its plain text and
                            // looked up again. A Text sent to a handler expecting that plain type
                            // is therefore accepted, while other mismatches still fail below.
                            if (inputData.getClass() == Text.class) {
                                inputData = ((Text)inputData).getText();
                                inputSemanticType = context.getSemanticTypeCache().lookupSemanticClass(inputData.getClass());
                            }
                            if (!inputSemanticType.getTypeName().equals(eventHandler.getRequestSemanticType()))
                                throwException(6024, "Request data type '" + inputSemanticType.getTypeName() +
                                        "' does not match with event handler '" + eventHandlerName + "' request type '" + eventHandler.getRequestSemanticType() +
                                        "'" + inService() + ".");
                        }
                    }

                    // Recorded before any wrapping, so a caller-supplied event and an event built
                    // here are told apart when the delegate is called.
                    boolean isEventRequest = (inputData instanceof ImmutableEventDatagram);
                    if (!(inputData instanceof ImmutableEventDatagram)) {
                        // Raw data is wrapped into the handler's request event only when the
                        // handler declares a request event id, the data is non-null and the type
                        // is not "Void". A Map in parameter 2 supplies the event properties.
                        if (eventHandler.getRequestEventId() != null && inputData != null && !eventHandler.getRequestSemanticType().equals("Void")) {
                            Map<String, Object> properties = null;
                            if (serviceCall.getParameters().length > 2 && serviceCall.getParameters()[2] instanceof Map)
                                properties = (Map<String, Object>)serviceCall.getParameters()[2];

                            inputData = createRequestEvent(eventHandler.getRequestEventId(), inputData, properties);
                        }
                    }
                    // EIM header fields are applied only when the input is now an event and
                    // parameter 2 is an EIMObject, so one call cannot pass both properties and EIM
                    // data.
                    if (serviceCall.getParameters().length > 2 && inputData instanceof ImmutableEventDatagram && serviceCall.getParameters()[2] instanceof EIMObject) {
                        setEIMData((ImmutableEventDatagram)inputData, (EIMObject)serviceCall.getParameters()[2]);
                    }

                    InvokeDelegate delegate = getInvokeDelegate(eventHandlerName);

                    // Events go to the delegate's event entry point; raw objects go through
                    // invokeRequest, which converts failures with the delegate's own exception
                    // factory.
                    if (inputData instanceof ImmutableEventDatagram) {
                        response.setObject(delegate.onRequest((ImmutableEventDatagram)inputData, isEventRequest));
                    }
                    else {
                        response.setObject(invokeRequest(delegate, inputData));
                    }
                    break;
                }

                case LOOKUP_EVENT_HANDLER:
                    // An unknown name leaves the response object unset instead of raising 6103 as
                    // the other handler lookups do.
                    String eventHandlerName = (String)serviceCall.getParameters()[0];
                    if (context.existsEventHandler(eventHandlerName))
                        response.setObject(context.getEventHandler(eventHandlerName));
                    break;

                case LOOKUP_EVENT_HANDLER_BY_METHOD:
                	String methodName = (String) serviceCall.getParameters()[0];
                	// Each matching handler is set in turn, so the last match in stream order wins
                	// and no match leaves the response unset.
                	context.getEventHandlers().stream()
                		.filter(h -> h.getMethodName().equals(methodName))
                		.forEach(response::setObject);
                	break;

                case IS_EVENT_HANDLER_VALID: {
                    // getEventHandler throws 6103 when the name is unknown, so validity is only
                    // reported for existing handlers.
                    EventHandler eventHandler = getEventHandler((String) serviceCall.getParameters()[0]);
                    response.setObject(eventHandler.isValid);
                    break;
                }

                case GET_EVENT_HANDLERS:
                    response.setObject(context.getEventHandlers());
                    break;

                case LIST_EVENT_HANDLERS:
                    response.setObject(context.listEventHandlers());
                    break;

                case LIST_ACTIVE_EVENTS:
                    response.setObject(context.listActiveEvents());
                    break;

                case GET_EVENT_HANDLER_PARAMETER_NAME: {
                    String parameterName = null;
                    final EventHandler handler = context.getEventHandler((String) serviceCall.getParameters()[0]);
                    if (handler != null) {
                        final Class<?> serviceClass = context.getServiceClass();
                        if (serviceClass != null) {
                            // Takes any public method of the service class with the handler's
                            // method name and exactly one parameter. Without the compiler's
                            // parameter-name option, reflection yields generated names such as
                            // "arg0". The result stays null when the handler, the service class or
                            // the method is missing.
                            parameterName = Arrays.stream(serviceClass.getMethods())
                                    .filter(m -> m.getName().equals(handler.getMethodName()) && m.getParameterCount() == 1)
                                    .map(m -> m.getParameters()[0].getName())
                                    .findAny().orElse(null);
                        }
                    }
                    response.setObject(parameterName);
                    break;
                }

                case GET_EVENT_HANDLER_METHOD_INFO: {
                    RPLMethodsCache.RPLMethodInfo methodInfo = null;
                    final EventHandler handler = context.getEventHandler((String) serviceCall.getParameters()[0]);
                    if (handler != null) {
                        final Class<?> serviceClass = context.getServiceClass();
                        if (serviceClass != null) {
                            // Same method match as for the parameter name; the method info is left
                            // null when no match is found.
                            Method method = Arrays.stream(serviceClass.getMethods())
                                    .filter(m -> m.getName().equals(handler.getMethodName()) && m.getParameterCount() == 1)
                                    .findAny().orElse(null);
                            if (method != null)
                                methodInfo = RPLMethodsCacheImpl.getRPLMethodInfo(method);
                        }
                    }
                    response.setObject(methodInfo);
                    break;
                }

                case GET_EVENT_TRIGGER_DEFINITION:
                    response.setObject(context.getEventTriggerDefinition((String)serviceCall.getParameters()[0]));
                    break;

                case GET_EVENT_TRIGGER_SYNTAX:
                    response.setObject(context.getEventTriggerSyntax((String)serviceCall.getParameters()[0]));
                    break;

                case ADD_EVENT_TRIGGER:
                    context.addEventTrigger((String)serviceCall.getParameters()[0]);
                    break;

                case ALTER_EVENT_TRIGGER:
                    context.alterEventTrigger((String)serviceCall.getParameters()[0]);
                    break;

                case ENABLE_EVENT_TRIGGER:
                    context.enableEventTrigger((String)serviceCall.getParameters()[0]);
                    break;

                case DISABLE_EVENT_TRIGGER:
                    context.disableEventTrigger((String)serviceCall.getParameters()[0]);
                    break;

                case REMOVE_EVENT_TRIGGER:
                    context.removeEventTrigger((String)serviceCall.getParameters()[0]);
                    break;

                case GET_EVENT_TRIGGER_DEFINITIONS:
                    response.setObject(context.getEventTriggerDefinitions());
                    break;

                case REMOVE_ALL_EVENT_TRIGGERS:
                    context.removeAllEventTriggers();
                    break;

                case GET_LAST_ERROR:
                    response.setObject(context.getLastError((String)serviceCall.getParameters()[0]));
                    break;

                case GET_TRIGGER_STATE:
                    response.setObject(context.getTriggerState((String)serviceCall.getParameters()[0]));
                    break;

                case GET_TRIGGER_ACTION_TIME:
                    response.setObject(context.getTriggerActionTime((String)serviceCall.getParameters()[0]));
                    break;

                case COMPILE_EVENT_TRIGGER:
                    context.compileEventTrigger((String)serviceCall.getParameters()[0]);
                    break;

                case GET_TRIGGER_AUTO_ENABLE:
                    response.setObject(context.isEventTriggerAutoEnable((String) serviceCall.getParameters()[0]));
                    break;

                case SET_TRIGGER_AUTO_ENABLE:
                    // Parameter 1 must be a Boolean; a value of any other type fails the cast and
                    // is wrapped by the catch below.
                    context.setEventTriggerAutoEnable((String)serviceCall.getParameters()[0], (Boolean)serviceCall.getParameters()[1]);
                    break;

                case GET_EVENT_TRIGGER_DATA:
                    response.setObject(context.getEventTriggerData((String)serviceCall.getParameters()[0]));
                    break;

                case LIST_EVENT_TRIGGERS:
                    response.setObject(context.listEventTriggers());
                    break;

                case HAS_EVENT_TRIGGERS:
                    response.setObject(context.hasEventTriggers());
                    break;

                case EXIST_EVENT_TRIGGER:
                    response.setObject(context.existsEventTrigger((String) serviceCall.getParameters()[0]));
                    break;

                case HAS_SINK_EVENTS:
                    response.setObject(context.hasSinkEvents());
                    break;

                case LIST_SINK_EVENTS:
                    response.setObject(context.listSinkEvents());
                    break;

                case LIST_ACTIONABLE_EVENTS:
                    response.setObject(context.listActionableEvents());
                    break;

                case HAS_ACTIONABLE_EVENTS:
                    response.setObject(context.hasActionableEvents());
                    break;

                case EXISTS_ACTIONABLE_EVENTS: {
                    response.setObject(context.existsActionableEvent((String) serviceCall.getParameters()[0]));
                    break;
                }
            }
            // Reached for every operation, including those that only change state, so the caller
            // always gets an event back unless an exception was thrown.
            return createResponseEvent(response);
       }
       catch (Throwable e) {
           // Same exception policy as invokeOtherRequest: request exceptions pass through and all
           // others are wrapped.
           if (e instanceof FabricRequestException)
               throw (FabricRequestException)e;
           throw new FabricRequestException(e);
       }
    }

    /**
     * Creates an empty event of the given id from the runtime's factory and lets InvokeDelegate
     * fill it with the data and optional properties.
     */
    private ImmutableEventDatagram createRequestEvent(String eventId, Object requestData, Map<String, Object> properties) throws Exception {
        ImmutableEventDatagram event = context.context.getEventDatagramFactory().createEvent(eventId);

        InvokeDelegate.fillEvent(event, requestData, properties);

        return event;
    }

    /**
     * Copies each non-null EIM field (correlation id, group id, key, reply-to) onto the event.
     * Null fields leave the event's existing values in place, and events of any other datagram
     * kind are left unchanged.
     */
    private void setEIMData(ImmutableEventDatagram event, EIMObject eimData) throws Exception {
        if (event instanceof EventDatagram) {
            EventDatagram eventDatagram = (EventDatagram)event;

            if (eimData.getCorrelationId() != null)
                eventDatagram.setCorrelationIdAsBytes(eimData.getCorrelationId());
            if (eimData.getEventGroupId() != null)
                eventDatagram.setEventGroupId(eimData.getEventGroupId());
            if (eimData.getEventKey() != null)
                eventDatagram.setEventKey(eimData.getEventKey());
            if (eimData.getReplyTo() != null)
                eventDatagram.setReplyTo(eimData.getReplyTo());
        }
        else if (event instanceof ExceptionEventDatagram) {
            ExceptionEventDatagram eventDatagram = (ExceptionEventDatagram)event;

            if (eimData.getCorrelationId() != null)
                eventDatagram.setCorrelationIdAsBytes(eimData.getCorrelationId());
            if (eimData.getEventGroupId() != null)
                eventDatagram.setEventGroupId(eimData.getEventGroupId());
            if (eimData.getEventKey() != null)
                eventDatagram.setEventKey(eimData.getEventKey());
            if (eimData.getReplyTo() != null)
                eventDatagram.setReplyTo(eimData.getReplyTo());
        }
    }

    /**
     * Every failure from the delegate, including errors, becomes the exception the delegate itself
     * builds, so handler failures are reported in the delegate's terms.
     */
    private Object invokeRequest(InvokeDelegate delegate, Object inputObject) throws FabricRequestException {
        try {
            return delegate.invokeRequest(inputObject);
        }
        catch (Throwable e) {
            throw delegate.createFabricRequestException(e);
        }
    }

    /**
     * Fails with 6103 naming the service when the handler does not exist; otherwise returns the
     * context's handler.
     */
    private EventHandler getEventHandler(String eventHandlerName) throws Exception {
        if (!context.existsEventHandler(eventHandlerName))
            throw new FabricComponentAccessorException(6103, "Event handler '" + eventHandlerName + "' not found in service " + context.getFullName() + ".");

        return context.getEventHandler(eventHandlerName);
    }

    /**
     * A handler can exist in the context without a delegate; that case fails with a request
     * exception that has no number.
     */
    private InvokeDelegate getInvokeDelegate(String eventHandlerName) throws FabricRequestException {
        InvokeDelegate delegate = invokeDelegates.get(eventHandlerName);

        if (delegate != null)
            return delegate;

        throw new FabricRequestException("Invoke Delegate not found for event handler '" + eventHandlerName + "'.");
    }

    /**
     * Always throws, which lets each validation above be written as a single guarded statement.
     */
    private static void throwException(int number, String message) throws FabricComponentAccessorException {
        throw new FabricComponentAccessorException(number, message);
    }

    /**
     * Starts with a space so it can be appended directly after a quoted name in error messages.
     */
    private String inService() {
        return " in service " + context.getFullName();
    }

    /**
     * The exception is traced with its stack, and a short message is also recorded in the service
     * context's error log.
     */
    @Override
    protected void logError(Throwable exception) {
        Trace.logException(this, exception, true);
        context.logError("Processing DSL statement failed. " + exception.getMessage());
    }

    @Override
    protected MFSession getMFSession() {
        return session;
    }

    /**
     * The session is closed before the superclass releases its own resources.
     */
    @Override
    public void close() {
        session.close();
        super.close();
    }

    /**
     * Runs the session's interrupt listener once and then clears it, so a second interrupt of the
     * same command throws "cannot be interrupted".
     */
    @Override
    protected void doInvokeInterruptRequest(String requestId, MFSession session) throws Exception {
        Runnable interruptListener = ((AbstractMFSession)session).getInterruptListener();
        if (interruptListener != null) {
            interruptListener.run();
            ((AbstractMFSession)session).setInterruptListener(null);
        }
        else
            throw new Exception("This command cannot be interrupted.");
    }
}
