package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.analyzer.TypeAnalyzer;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.concurrent.ExecutedTask;
import com.alvitra.lib.concurrent.TaskExecutor;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.event.RowArrayEvent;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.event.RowSetEvent;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.service.advisories.ServiceCallAdvisory;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.eim.EventIdentity;
import com.alvitra.service.osf.eim.EventIdentityPlugin;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.osf.evh.EventHandlerException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Invoke Delegate encapsulate event handler details and provides method to invoke request handling
 * method on the instance of service.
 */
final class InvokeDelegate implements FabricEventListener {

    // Service context
    private ServiceContextImpl context;

    // Service instance pool
    private ServicePool servicePool;

    // Service class
    private Class<?> serviceClass;

    // Event handler instance
    private EventHandler handler;

    // Service instance method represented by this delegate
    private Method methodObject;
    /**
     * Overload taking the request object plus a Map of event properties. It stays null when init
     * finds no such method, and then methodObject is used for every call.
     */
    private Method methodWithPropertiesObject;

    // Whether request is treated as a whole event
    private boolean requestAsEvent = false;

    // Whether response is treated as a whole event
    private boolean responseAsEvent = false;

    // Whether method has no return
    private boolean noReturn = false;

    // Whether method has no parameters
    private boolean noParams = false;

    // Outgoing event id
    private String outgoingEventId = "";

    // Response object class
    private Class<?> responseObjectClass;

    // Event prototypes. It will be used when new response datagram has to be created
    private ImmutableEventDatagram responseEventPrototype;

    // Selector expression to apply to all incoming events before calling event processor
    private SelectorExpression selector;

    // SDR Manager to fetch request payload from
    private ReferencePathManager sdrManager;

    // Event triggers that are called before processing. Concurrent map as it is both read and written.
    private final Map<String, AbstractEventTrigger> beforeTriggers = new ConcurrentHashMap<>();

    /**
     * Set from the "enableServiceStats" advanced property in init. When true, every invoke and
     * invokeRequest raises a ServiceCallAdvisory carrying the elapsed milliseconds of that call.
     */
    private boolean statsEnabled = false;

    /**
     * Computed once in init by getMethodCallCounterMetric. It is incremented in the finally blocks
     * of invoke and invokeRequest, so calls that throw are counted as well.
     */
    private String methodCallCounterMetric;

    EventHandler getEventHandler() {
        return handler;
    }

    /**
     * Initializes invoke delegate for the specified handler and method.
     *
     * @param serviceClass instance of the service interface class
     * @param pool instance of the service pool for this service
     * @param evh original event handler configuration
     * @param ctx service context
     * @param runtimeCtx runtime context to used to resolve SDRPath fields
     *
     * @throws EventHandlerException whenever possible error has been encountered during method
     *                               analysis (e.g Handler signature is not applicable to service
     *                               class)
     */
    void init(
        Class<?> serviceClass,
        ServicePool pool,
        EventHandler evh,
        ServiceContextImpl ctx,
        RuntimeContext runtimeCtx) throws EventHandlerException {
        // These fields are assigned before anything can fail, because retrieveTargetMethod and the
        // other helpers called below read handler, serviceClass and context.
        handler = evh;
        this.serviceClass = serviceClass;
        servicePool = pool;
        context = ctx;
        methodCallCounterMetric = getMethodCallCounterMetric(evh);

        try {
            String requestObjectClassName = handler.getRequestObjectClass();
            String responseObjectClassName = handler.getResponseObjectClass();

            // The sdo.sys.Void class name is the marker for "no return value". equals is called on
            // the configured name, so the handler must report a non-null response class name.
            if (responseObjectClassName.equals(com.alvitra.sdo.sys.Void.class.getName())) {
                // special case - handler has no return
                noReturn = true;
            }

            if (requestObjectClassName.equals(com.alvitra.sdo.sys.Void.class.getName())) {
                // Another special case - handler has no parameters
                noParams = true;
            }

            // Both classes are loaded even when they are Void. retrieveTargetMethod later filters
            // Void out of the parameter types, so a no-parameter handler is matched against a
            // method with no arguments.
            Class<?> requestObjectClass = ClassUtils
                .loadClass(requestObjectClassName,
                           context.manifestManager.getManifestClassLoader());
            responseObjectClass = ClassUtils
                .loadClass(responseObjectClassName,
                           context.manifestManager.getManifestClassLoader());

            // Only the first element of the pair is kept for the request side; it says whether the
            // method takes the whole datagram. The request prototype itself is discarded.
            if (!noParams) {
                // verifying both request/response messages against the method signature
                Pair<Boolean, ImmutableEventDatagram> verificationResult =
                    verifyPrototypeAndSemanticType(
                        handler.getRequestEventId(),
                        handler.getRequestSemanticType(),
                        handler.getRequestSDRPath(),
                        requestObjectClass,
                        "Request");
                requestAsEvent = verificationResult.first;

                // A manager is created only when a request SDR path is configured. getSourceObject
                // relies on it being non-null whenever that path is set and the handler does not
                // take the whole event.
                if (handler.getRequestSDRPath() != null) {
                    sdrManager = runtimeCtx.getSDRManagerFactory().createManager();
                }
            }

            // The response side uses no SDR path, so the declared response class is checked
            // against the prototype's payload class. The prototype is kept because
            // createResponseEvent clones it for every result.
            if (!noReturn) {
                Pair<Boolean, ImmutableEventDatagram> verificationResult =
                    verifyPrototypeAndSemanticType(
                        handler.getResponseEventId(),
                        handler.getResponseSemanticType(),
                        null,
                        responseObjectClass,
                        "Response");
                responseAsEvent = verificationResult.first;
                responseEventPrototype = verificationResult.second;
            }

            // Throws EventHandlerException unless exactly one method matches. That aborts init
            // through the catch block below.
            methodObject = retrieveTargetMethod(new Class<?>[]{requestObjectClass});

            // Looks up the (request, Map) overload. Any failure is swallowed and leaves the field
            // null, so the single-argument method is used at call time.
            try {
                methodWithPropertiesObject = retrieveTargetMethod(new Class<?>[]{requestObjectClass, Map.class});
            } catch (Exception ex) {
                // method not found with properties
            }

            // Stored so that invokeMethod can give every raised response this event id, whatever
            // id the method's own datagram carried.
            outgoingEventId = handler.getResponseEventId();
            initSelectorExpression();

            // Stats stay disabled unless the property exists; an existing property can switch them
            // on or off.
            if (context.existsAdvancedProperty("enableServiceStats")) {
                statsEnabled = context.lookupAdvancedBooleanProperty("enableServiceStats");
            }
        } catch (Exception error) {
            // Every failure is logged twice, raised as an exception event without a source event
            // (so no identity is applied), and then surfaces to the caller as an
            // EventHandlerException.
            Trace.logError(this, error.getMessage());
            ctx.logError("(DII) Initialization Error: " + error.getMessage());
            raiseException(new ServiceFrameworkException(6105,
                                                         error));

            if (error instanceof EventHandlerException) {
                // rethrowing the same exception as it is
                throw (EventHandlerException)error;
            } else {
                // wrapping original exception into event handler exception
                throw new EventHandlerException(error);
            }
        }
    }

    /**
     * Finds and returns suitable instance method to invoke from the service implementation
     * object. Exactly one method with matching name, parameter types and return type has to
     * be found.
     *
     * @param paramTypes input parameter types
     *
     * @return instance of the <code>Method</code> class that is suitable for use
     *
     * @throws Exception when no single suitable method is found
     */
    private Method retrieveTargetMethod(Class<?>[] paramTypes) throws Exception {
        // Excluding void. Invoke handles null parameter truly
        Class<?>[] paramTypesWithoutVoid = Arrays.stream(paramTypes)
            .filter(c -> !c.equals(com.alvitra.sdo.sys.Void.class)).toArray(Class<?>[]::new);
        // Candidate methods are those matching the handler's method name and the Void-filtered
        // parameter types.
        List<Method> suitableMethods = ClassUtils
            .findSatisfiableMethods(serviceClass, handler.getMethodName(), paramTypesWithoutVoid, true, false);

        // An empty candidate list fails early, with the same message as the ambiguity check below.
        if (suitableMethods.isEmpty()) {
            // no suitable method was found
            throw new EventHandlerException("Suitable service method '" + handler.getMethodName() +
                                                "' not found for event handler '" +
                                                handler.getHandlerName() +  "'.");
        }

        List<Method> targetMethod;
        if (noReturn) {
            // Matcher treats method returning void  as returning NULL
            targetMethod = ClassUtils
                .findSatisfiableMethodsWithReturnType(suitableMethods.toArray(new Method[suitableMethods.size()]),
                                                      null, true);
        } else {
            // For handlers with a return value, the candidates are narrowed to methods whose
            // return type matches the loaded response class.
            targetMethod = ClassUtils
                .findSatisfiableMethodsWithReturnType(suitableMethods.toArray(new Method[suitableMethods.size()]),
                                                      responseObjectClass, true);
        }

        // Both zero and several matches are errors. For example, two overloads that both accept
        // the request class and return the response class leave a size of 2, and init fails.
        if (targetMethod == null || targetMethod.size() != 1) {
            throw new EventHandlerException("Suitable service method '" + handler.getMethodName() +
                                                "' not found for event handler '" +
                                                handler.getHandlerName() +  "'.");
        }

        return targetMethod.get(0);
    }

    /**
     * Checks that the class a handler declares fits the configured prototype, and returns the pair
     * (takes whole event, prototype). A declared class that is itself a datagram type
     * short-circuits to (true, null) without creating any prototype. Otherwise the prototype is
     * built from eventId, its payload class is derived from the event kind, and the declared class
     * is compared against it, or against the SDR path's field class when a path is given.
     */
    private Pair<Boolean, ImmutableEventDatagram> verifyPrototypeAndSemanticType(
        String eventId,
        String semanticType,
        String sdrPath,
        Class<?> objectClass,
        String requestName) throws Exception {
        // first it is checked whether method handles event
        // then it retrieves single value object class of appropriate event
        boolean asEvent = false;
        if (ImmutableEventDatagram.class.isAssignableFrom(objectClass)) {
            // handling event prototype
            asEvent = true;
            return new Pair<>(asEvent, null);
        }

        // The instance created here is the one returned as the second element, and init keeps it
        // as the response prototype.
        ImmutableEventDatagram event =
            EventDatagramFactory.getInstance().createEvent(eventId);

        Class<?> actualClass = null;
        // Data and opaque prototypes must name a payload class. For example, a missing one on
        // request prototype "X" fails with "Prototype verification failed. Request prototype [X]
        // payload is NULL."
        if (event instanceof DataEvent) {
            if (((DataEvent)event).getPayloadClass() == null) {
                throw new IllegalArgumentException(
                    buildPrototypeVerificationError(
                        eventId,
                        "payload is NULL.",
                        requestName));
            } else {
                actualClass = ((DataEvent)event).getPayloadClass();
            }
        } else if (event instanceof  OpaqueEvent) {
            if (((OpaqueEvent)event).getPayloadClass() == null) {
                throw new IllegalArgumentException(
                    buildPrototypeVerificationError(
                        eventId,
                        "payload is NULL.",
                        requestName));
            } else {
                actualClass = ((OpaqueEvent)event).getPayloadClass();
            }
        }

        // These event kinds override any class found above with the fixed Java type their payload
        // accessor returns, matching what getEventData extracts at call time.
        if (event instanceof BytesEvent) {
            actualClass = byte[].class;
        } else if (event instanceof RowSetEvent) {
            actualClass = RowSet.class;
        } else if (event instanceof RowArrayEvent) {
            actualClass = RowArray.class;
        } else if (event instanceof RowEvent) {
            actualClass = Row.class;
        } else if (event instanceof TextEvent || event instanceof XMLEvent) {
            actualClass = String.class;
        }

        // fetching request class and checking it against method signature
        if (sdrPath != null) {
            // resolving class of the SDR path
            TypeAnalyzer analyzer = TypeAnalyzerFactory
                .getInstance()
                .createTypeAnalyzer();
            // An SDR path takes precedence over the prototype's payload class. The path must be
            // known to the type analyzer, otherwise verification fails.
            if (!analyzer.assertPath(sdrPath)) {
                throw new EventHandlerException(
                    "Invalid SDR Path '" + sdrPath + "'. Specified path does not exist.");
            }
            checkObjectClass(analyzer.getFieldClass(sdrPath), objectClass, eventId, requestName);
        } else if (actualClass != null) {
            // When no class could be derived, because the event kind is none of those listed
            // above, no type check is made at all.
            checkObjectClass(actualClass, objectClass, eventId, requestName);
        }

        // asEvent is always false here, since the datagram case returned earlier.
        return new Pair<>(asEvent, event);
    }

    private void checkObjectClass(
        Class<?> originalClass,
        Class<?> userSpecifiedClass,
        String eventId,
        String requestName) throws Exception {
        // The declared class must equal the prototype class or be a subtype of it. Prototype
        // Number with declared Integer passes. Prototype String with declared Object fails,
        // because String is not assignable from Object.
        if (!originalClass.isAssignableFrom(userSpecifiedClass)) {
            throw new EventHandlerException(
                buildPrototypeVerificationError(
                    eventId,
                    "does not match specified semantic type. Expected " +
                        originalClass.getName() + " but found " + userSpecifiedClass.getName() +
                        ".",
                    requestName));
        }
    }

    private String buildPrototypeVerificationError(
        String eventId,
        String cause,
        String requestName) {
        // For example, a request prototype "orders.in" with cause "payload is NULL." gives
        // "Prototype verification failed. Request prototype [orders.in] payload is NULL."
        return "Prototype verification failed. " +
            requestName + " prototype [" + eventId + "] " + cause;
    }

    /**
     * For example, handler name "Orders" gives "HandlerOrdersCallCounter". The method is public
     * and static, so other code can derive the same metric name from the handler alone.
     */
    public static String getMethodCallCounterMetric(EventHandler evh) {
        return "Handler" + evh.getHandlerName() + "CallCounter";
    }

    /**
     * Triggers are keyed by name, so adding one with an existing name replaces the earlier
     * trigger. The concurrent map lets adds and removes happen while invoke iterates the values.
     */
    void addBeforeEventTrigger(AbstractEventTrigger trigger) {
        beforeTriggers.put(trigger.getName(), trigger);
    }

    void removeBeforeEventTrigger(String triggerName) {
        beforeTriggers.remove(triggerName);
    }

    /**
     * Entry point for asynchronous events. It runs invoke with isEvent true, so the result is
     * raised as a datagram, and it never throws. Unlike onRequest, it does not check the selector.
     */
    @Override
    public void onEvent(ImmutableEventDatagram event) {
        ImmutableEventDatagram reply = null;

        try {
            // reply is the response datagram that invokeMethod raised, or null for handlers with
            // no return.
            reply = (ImmutableEventDatagram) invoke(event, true);
        } catch (Throwable e) {
            Throwable error = e;
            // Only exception events whose class appears in the target method's throws clause are
            // raised as they are. Any other Throwable is converted through createServiceException.
            if (error instanceof IAbstractExceptionEvent &&
                canExceptionBeThrownByMethod((Exception) error)) {
                // exceptions that are declared in the method signature are treated in in-band fashion
                // meaning that exceptions that are thrown by the service functions are treated as a
                // result of the called method
                raiseException((IAbstractExceptionEvent)error, event);
            } else {
                // other exceptions are treated as ServiceException errors
                raiseException(createServiceException(error), event);
            }

            // A requester waiting on an "e.reply." address still receives an acknowledgement on
            // failure. It carries a freshly converted service exception whose stack trace is
            // cleared if the service is configured to suppress traces.
            if (needsAcknowledgement(event)) {
                ServiceFrameworkException exception = createServiceException(error);
                suppressStackTrace(exception);
                acknowledgeEvent((EventDatagram)event, exception);
            }

            // Walks the whole cause chain, so each nested cause is logged on its own line to both
            // the trace and the service log.
            while (error != null) {
                Trace.logError(this, "(DII) Cause: " + error.getClass().getName() + ": " + error.getMessage());
                context.logError("(DII) Cause: " + error.getClass().getName() + ": " + error.getMessage());
                error = error.getCause();
            }
        }

        // Only successful calls that produced a reply are acknowledged here. Handlers with no
        // return give a null reply and send no acknowledgement.
        if (reply != null && needsAcknowledgement(event)) {
            acknowledgeEvent((EventDatagram)event, reply);
        }
    }

    /**
     * For example, a replyTo of "e.reply.client1" needs an acknowledgement, while "reply.client1"
     * or null does not. Only EventDatagram instances qualify.
     */
    private boolean needsAcknowledgement(ImmutableEventDatagram event) {
        return event instanceof EventDatagram &&
            ((EventDatagram)event).getReplyTo() != null &&
            ((EventDatagram)event).getReplyTo().startsWith("e.reply.");
    }

    /**
     * Synchronous entry point. Events rejected by the selector throw FabricRequestException, and
     * because the catch wraps every Throwable, the caller receives it rewrapped through
     * createFabricRequestException. A null selector, meaning none was configured or it failed to
     * parse, accepts every event.
     */
    Object onRequest(ImmutableEventDatagram event, boolean isEvent) throws FabricRequestException {
        try {
            if (selector != null && !selector.matches(event)) {
                // throwing exception as the service processor isn't interested in the event
                // processing, so it may take propper action
                throw new FabricRequestException("Request event does not match the event handler selector.");
            } else {
                return invoke(event, isEvent);
            }
        } catch (Throwable error) {
            throw createFabricRequestException(error);
        }
    }

    /**
     * Calls the method with a ready request object. It bypasses triggers, identity, the selector
     * and result wrapping: isEvent is false and there is no event, so the properties overload is
     * never used. It returns the raw result, or null for handlers with no return.
     */
    Object invokeRequest(Object requestObject) throws Throwable {
        long start = System.currentTimeMillis();
        Service service = null;
        try {
            Trace.logDebug(
                InvokeDelegate.class,
                "(DII) Invoke '" + handler.getMethodName() + "' method on '" + serviceClass.getName() +
                    "' service.");

            // The borrow happens after start is taken, so the reported time includes any wait for
            // a free instance.
            service = servicePool.borrowService();

            return invokeMethod(service, requestObject, null, false);
        } finally {
            // service stays null when borrowing threw, and then nothing is released.
            if (service != null) {
                // releasing service instance
                servicePool.releaseService(service);
            }

            // Elapsed time is computed in finally, so calls that fail are timed and counted too.
            long end = System.currentTimeMillis();
            if (statsEnabled) {
                context.raiseSystemAdvisory(new ServiceCallAdvisory(handler.getHandlerName(),
                                                                    end - start));
            }

            // invoking generic service metric
            context.getMetricsFactory().nextMetricValue(methodCallCounterMetric);
        }
    }

    /**
     * Core path for datagrams. It sets the current event, fires enabled before-triggers, borrows a
     * service, applies identity and macro context, extracts the argument and invokes. The finally
     * block releases the service and the pool event and records stats and the call counter.
     */
    private Object invoke(ImmutableEventDatagram event, boolean isEvent) throws Throwable {
        if (event == null) {
            // Thrown before the try block, so nothing is released and the call counter is not
            // incremented.
            throw new Exception("(DII) Invoke Delegate received a null request datagram.");
        }

        long start = System.currentTimeMillis();

        Service service = null;
        try {
            // Set before the triggers run, so both triggers and service code can see the current
            // event. The finally block always calls releaseEvent.
            context.getServicePool().setEvent(event);

            for (AbstractEventTrigger trigger : beforeTriggers
                .values()) {
                // Only ENABLED triggers run. An exception from a trigger ends the call before any
                // service is borrowed.
                if (trigger.getState() == EventTriggerState.ENABLED) {
                    trigger.onEvent(event);
                }
            }

            // Borrowed after the triggers run, so an instance is not held while triggers execute.
            service = servicePool.borrowService();

            // setting EIM according to the incoming event
            setIdentity(servicePool.getCurrentEIM(), event);

            // setting context for macros
            context.getMacroProcessor().setEvent(event);

            if (requestAsEvent) {
                // cleanup event sink from previous usage
                FabricEventSinkFactoryImpl.reset(event);
            }

            // Handlers without parameters receive null. Otherwise getSourceObject picks the whole
            // event, the value at the SDR path, or the typed payload.
            return invokeMethod(service, noParams ? null : getSourceObject(event), event, isEvent);
        } finally {
            if (service != null) {
                // releasing service instance
                servicePool.releaseService(service);
            }

            // cleaning current event
            servicePool.releaseEvent();

            long end = System.currentTimeMillis();
            if (statsEnabled) {
                ServiceCallAdvisory statsAdvisory = new ServiceCallAdvisory(handler.getHandlerName(),
                                                                            end - start);
                // Correlation fields are copied onto the advisory only for EventDatagram requests.
                if (event instanceof EventDatagram) {
                    statsAdvisory.setEventGroupId(((EventDatagram)event).getEventGroupId());
                    statsAdvisory.setCorrelationId(((EventDatagram)event).getCorrelationId());
                    statsAdvisory.setEventKey(((EventDatagram)event).getEventKey());
                }
                context.raiseSystemAdvisory(statsAdvisory);
            }

            // invoking generic service metric
            context.getMetricsFactory().nextMetricValue(methodCallCounterMetric);
        }
    }

    /**
     * Runs the method, then turns its result into the outcome. That is null for handlers with no
     * return, an exception for a missing result, a raised response datagram when isEvent is true,
     * and the raw object otherwise.
     */
    private Object invokeMethod(
        Service service,
        Object requestObject,
        ImmutableEventDatagram requestEvent,
        boolean isEvent) throws Throwable {

        Object result = invokeMethodWithoutResultProcessing(service, requestObject, requestEvent);

        // If method call requires no result, just return ...
        if (noReturn) {
            return null;
        }

        // Handlers with a return value must return something; null is reported as a
        // ServiceFrameworkException.
        if (result == null) {
            Trace.logError(
                InvokeDelegate.class,
                "(DII) WARNING: Method '" + handler.getMethodName() + "' returned NULL result.");
            throw new ServiceFrameworkException(
                6108,
                "Method '" + handler.getMethodName() +
                    "' returned NULL result, expected object of class '" +
                    handler.getResponseObjectClass() + "'.");
        } else {
            if (isEvent) {
                // Either passes a returned datagram through unchanged or copies the plain result
                // into a clone of the response prototype.
                ImmutableEventDatagram responseEvent = createResponseEvent(result);

                if (responseEvent instanceof EventDatagram ||
                    responseEvent instanceof ExceptionEventDatagram) {

                    ImmutableEventDatagram outgoingEvent = responseEvent;
                    String responseEventId = responseEvent.getEventId();
                    // If the response has its own id that differs from the handler's response id,
                    // a clone is raised so the returned datagram keeps that id. For example, a
                    // method returning event "A" with outgoing id "B" raises a clone renamed "B",
                    // while the original stays "A".
                    if (responseEventId != null && !responseEventId.equals(outgoingEventId)) {
                        // cloning event and overwriting its event id
                        outgoingEvent = responseEvent.clone();
                    }

                    // Every raised response carries the handler's configured response event id.
                    FabricEventSourceFactoryImpl.setEventId(outgoingEvent, outgoingEventId);
                    if (responseEvent instanceof EventDatagram) {
                        context.raiseEvent(outgoingEvent, 0);
                    } else {
                        context.raiseException((ExceptionEventDatagram)outgoingEvent);
                    }

                    // When the raised object is the returned one, its sink state is reset
                    // afterwards and any original id is restored. The caller then receives a
                    // datagram without the renaming applied for raising.
                    if (responseEvent == outgoingEvent) {
                        FabricEventSinkFactoryImpl.reset(responseEvent);

                        if (responseEventId != null) {
                            FabricEventSourceFactoryImpl.setEventId(responseEvent, responseEventId);
                        }
                    }
                } else if (responseEvent instanceof AdvisoryEventDatagram) {
                    // Advisories are raised as they are, without the event id rewrite.
                    context.raiseAdvisory((AdvisoryEventDatagram)responseEvent);
                } else {
                    // Other datagram kinds are only logged, yet they are still returned to the
                    // caller.
                    context.logError(
                        "(DII) Unsupported event datagram returned as a result of handler execution.");
                }

                return responseEvent;
            } else {
                return result;
            }
        }
    }

    /**
     * Picks the timed path, the properties overload or the plain method. It unwraps reflection's
     * wrapper, so callers see the exception the method itself threw.
     */
    private Object invokeMethodWithoutResultProcessing(
        Service service, Object requestObject, ImmutableEventDatagram requestEvent) throws Throwable {
        try {
            Trace.logDebug(
                InvokeDelegate.class,
                "(DII) Invoke method '" + handler.getMethodName() + "' on '" +
                    serviceClass.getName() + "' service...");

            // A positive timeout sends every call through the timed path, which invokes
            // methodObject only.
            if (handler.getTimeout() > 0) {
                // invoking with specified timeout
                return invokeMethodWithTimeout(service, requestObject, requestEvent);
            } else if (noParams) {
                // For handlers with no parameters, Void was filtered from the overload's
                // signature, so it receives just the properties Map. It is used only when the
                // request is a data event.
                if (methodWithPropertiesObject != null && requestEvent instanceof IAbstractDataEvent) {
                    return methodWithPropertiesObject.invoke(service, getEventProperties((IAbstractDataEvent)requestEvent));
                } else {
                    return methodObject.invoke(service);
                }
            } else {
                if (methodWithPropertiesObject != null && requestEvent instanceof IAbstractDataEvent) {
                    return methodWithPropertiesObject.invoke(service, requestObject, getEventProperties((IAbstractDataEvent)requestEvent));
                } else {
                    return methodObject.invoke(service, requestObject);
                }
            }
        } catch (Throwable e) {
            Throwable exception = e;

            // unwrapping exception
            if (exception instanceof InvocationTargetException) {
                // Only one level is unwrapped: the cause of an InvocationTargetException is the
                // exception thrown inside the method.
                exception = exception.getCause();
            }

            Trace.logError(
                this,
                "(DII) Method '" + handler.getMethodName() + "' invoke exception: " +
                    exception.getMessage());
            context.logError(
                "(DII) Method '" + handler.getMethodName() + "' invoke exception: " +
                    exception.getMessage());
            Trace.logException(this, exception, true);

            // re-throwing original exception
            throw exception;
        } finally {
            // Runs on both success and failure, so every attempt logs a completion line.
            Trace.logDebug(
                InvokeDelegate.class,
                "(DII) Method '" + handler.getMethodName() + "' invoked on '" + serviceClass.getName() +
                    "' service.");
        }
    }

    /**
     * Copies every named property into a new map. For example, properties "region" and "priority"
     * yield a two-entry map, and an event without properties gives an empty map.
     */
    private static Map<String, Object> getEventProperties(IAbstractDataEvent event) throws SDOException {
        Map<String, Object> properties = new HashMap<>();
        for (String propName : event.getEventPropertyNames()) {
            properties.put(propName, event.getEventObjectProperty(propName));
        }

        return properties;
    }

    /**
     * Runs the method as a TaskExecutor task bounded by the handler timeout. The task re-applies
     * the request event and the identity plugin captured on the calling side, and releases both
     * after the call. On any failure the service is cancelled through the context.
     */
    private Object invokeMethodWithTimeout(
        Service service,
        Object requestObject,
        final ImmutableEventDatagram requestEvent) throws Throwable {
        try {
            // Captured before the task is built, so the task applies the identity plugin of the
            // caller's current call.
            final EventIdentityPlugin eim = servicePool.getCurrentEIM();

            class ServiceStartTask
                implements ExecutedTask<Object, Pair<Service, Object>> {
                @Override
                public Object execute(Pair<Service, Object> data)
                    throws InvocationTargetException, IllegalAccessException {
                    // The invokeRequest path passes no event, so in that case only the identity
                    // plugin is set.
                    if (requestEvent != null) {
                        servicePool.setEvent(requestEvent);
                    }

                    servicePool.setCurrentEIM(eim);
                    try {
                        if (noParams) {
                            return methodObject.invoke(data.first);
                        } else {
                            return methodObject.invoke(
                                data.first,
                                data.second);
                        }
                    } finally {
                        servicePool.releaseEvent();
                        servicePool.releaseCurrentEIM();
                    }
                }

                @Override
                public String getType() {
                    return "SVC";
                }

                @Override
                public String getName() {
                    return "Invoke.Delegate:EventHandlerTimer";
                }

                @Override
                public String getDescription() {
                    // For example, handler "Orders" with timeout 500 describes itself as "Executes
                    // Event Handler 'Orders' request with the 500 timeout."
                    return "Executes Event Handler '" + handler.getHandlerName() +
                        "' request with the " + handler.getTimeout() + " timeout.";
                }
            }

            TaskExecutor<Object, Pair<Service, Object>> executor = new TaskExecutor<>();
            // The pair carries the borrowed instance and the request object; the task reads them
            // as data.first and data.second.
            return executor.execute(
                new ServiceStartTask(),
                new Pair<>(service, requestObject),
                handler.getTimeout());
        } catch (Throwable exception) {
            // cancelling garbaged service, so it won't attempt to do anything
            context.cancel(service);

            // The service is cancelled on every failure, not only on timeouts. Timeouts are then
            // reported as a ServiceFrameworkException with "Timeout expired.", and all other
            // exceptions are rethrown unchanged.
            if (exception instanceof TimeoutException) {
                // wrapping exception
                throw new ServiceFrameworkException(
                    6108,
                    "Timeout expired.");
            } else {
                throw exception;
            }
        }
    }

    /**
     * Checks whether specified exception could be thrown by the invoked method.
     * Thrown exception list is retrieved from the <code>methodObject.getExceptionTypes()</code>
     * call and is matched against class of the specified exception parameter.
     *
     * @param exception <code>Exception</code> object that should be checked
     *
     * @return <code>true</code> whenever <code>exception</code> could be thrown by the
     *         invoked method, <code>false</code> otherwise.
     */
    private boolean canExceptionBeThrownByMethod(Exception exception) {
        // Subclasses count as declared. A method declaring IOException matches a thrown
        // FileNotFoundException. With no resolved method, nothing matches.
        if (methodObject != null) {
            return Arrays.stream(methodObject.getExceptionTypes()).anyMatch(exceptionClass ->
                exceptionClass.isAssignableFrom(exception.getClass()));
        } else {
            return false;
        }
    }

    /**
     * Used from init, where no source event exists, so no identity is copied onto the exception.
     */
    private void raiseException(IAbstractExceptionEvent exceptionEvent) {
        raiseException(exceptionEvent, null);
    }

    private void raiseException(IAbstractExceptionEvent exceptionEvent, ImmutableEventDatagram event) {
        try {
            // supresing exception stack traces if requested by service configuration
            suppressStackTrace(exceptionEvent);

            // With a source event, identity is copied from it onto the exception event. The
            // current plugin is preferred and the default is the fallback; if neither exists, the
            // exception is raised without identity.
            if (event != null) {
                // initializing response event to the same correlation id
                EventIdentityPlugin eim = servicePool.getCurrentEIM();
                if (eim == null) {
                    eim = servicePool.getDefaultEIM();
                }

                if (eim != null) {
                    setIdentity(eim, event);
                    eim.setExceptionIdentity(exceptionEvent);
                }
            }

            // raising exception event
            context.raiseException(exceptionEvent);
        } catch (Exception exception) {
            // Failures here are logged and swallowed, so error handling in onEvent and init never
            // throws from this step.
            context.logError("(DII) Raising exception event failed. Cause: " + exception.toString());
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Builds an acknowledgement for the incoming event and attaches either the reply or the
     * exception as its data. Failures are logged only.
     */
    private void acknowledgeEvent(EventDatagram event, ImmutableEventDatagram reply) {
        try {
            AcknowledgementEvent ackEvent = EventDatagramFactory
                .getInstance()
                .createAcknowledgement(event);
            ackEvent.setData(reply);
            context.raiseAcknowledgement(ackEvent, -1);
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
            context.logError("(DII) Raising acknowledgement failed. Cause: " + exception.toString());
        }
    }

    /**
     * Wraps any error as a service exception inside a FabricRequestException, clearing stack
     * traces when the service configuration asks for it.
     */
    FabricRequestException createFabricRequestException(Throwable error) {
        FabricRequestException result = new FabricRequestException(createServiceException(error));
        suppressStackTrace(result);
        return result;
    }

    /**
     * An existing ServiceFrameworkException passes through unchanged. An error with no message
     * uses its class name instead; for example, a NullPointerException with a null message becomes
     * "java.lang.NullPointerException".
     */
    private ServiceFrameworkException createServiceException(Throwable error) {
        if (error instanceof ServiceFrameworkException) {
            return (ServiceFrameworkException)error;
        } else {
            return error.getMessage() == null
                ? new ServiceFrameworkException(6108,
                                                error.getClass().getName())
                : new ServiceFrameworkException(6108,
                                                error);
        }
    }

    /**
     * Applies only when the advanced property exists and its value, read as a Boolean, is true.
     */
    private void suppressStackTrace(IAbstractExceptionEvent exception) {
        // supressing stack traces
        if (context.getServiceConfiguration()
                .existsAdvancedProperty("exceptionSuppressStacktrace") &&
            (Boolean)context.getServiceConfiguration()
                .getAdvancedProperty("exceptionSuppressStacktrace")
                .getValue()) {
            doSuppressStackTrace(exception);
        }
    }

    /**
     * Clears the trace on the exception and, recursively, on every exception in its cause chain.
     */
    private static void doSuppressStackTrace(Throwable exception) {
        exception.setStackTrace(new StackTraceElement[0]);
        if (exception.getCause() != null) {
            doSuppressStackTrace(exception.getCause());
        }
    }

    /**
     * Event datagrams give their identity directly, and exception datagrams through a built
     * EventIdentity. Any other datagram kind leaves the plugin untouched.
     */
    private void setIdentity(EventIdentityPlugin plugin, ImmutableEventDatagram event) {

        if (plugin == null) {
            // no identity plugin specified
            Trace.logDebug(this, "(DII) Event plugin not set.");
        } else if (event instanceof EventDatagram) {
            Trace.logDebug(this, "(DII) Event Datagram identity check.");

            // processing event datagram
            plugin.acceptDatagramIdentity((EventDatagram)event);
        } else if (event instanceof ExceptionEventDatagram) {
            Trace.logDebug(this, "(DII) Exception Datagram identity check.");

            // processing exception event
            EventIdentity identity = new EventIdentity();
            // Built field by field, because exception datagrams go through acceptIdentity rather
            // than acceptDatagramIdentity.
            identity.correlationId = ((ExceptionEventDatagram)event).getCorrelationIdAsBytes();
            identity.eventGroupId = ((ExceptionEventDatagram)event).getEventGroupId();
            identity.eventKey = ((ExceptionEventDatagram)event).getEventKey();

            plugin.acceptIdentity(identity);
        }
    }

    private void initSelectorExpression() {
        String handlerSelector = handler.getRequestSelector();

        // A null or unparsable selector leaves the field null, and onRequest then accepts every
        // event.
        if (handlerSelector != null) {
            try {
                selector = SelectorParser.parse(handlerSelector);
            } catch (SelectorFormatException e) {
                // invalid selector is ignored
            }
        }
    }

    /**
     * The order of precedence is the whole event, then the value at the SDR path, then the typed
     * payload from getEventData.
     */
    private Object getSourceObject(ImmutableEventDatagram sourceEvent) throws Exception {
        if (requestAsEvent) {
            return sourceEvent;
        } else if (handler.getRequestSDRPath() != null) {
            return sdrManager.getValueAtPath(handler.getRequestSDRPath(), sourceEvent);
        } else {
            return getEventData(sourceEvent);
        }
    }

    /**
     * Mirrors getSourceObject for the response side: null for handlers with no return, the whole
     * event for datagram handlers, and the typed payload otherwise.
     */
    Object getResponseObject(ImmutableEventDatagram event) throws Exception {
        if (noReturn) {
            return null;
        } else if (responseAsEvent) {
            return event;
        } else {
            return getEventData(event);
        }
    }

    /**
     * The first matching kind wins, checked in this order. Event types outside the list throw
     * IllegalArgumentException.
     */
    private static Object getEventData(ImmutableEventDatagram event) throws Exception {
        if (event instanceof DataEvent) {
            return ((DataEvent)event).getData();
        } else if (event instanceof BytesEvent) {
            return ((BytesEvent)event).getBytes();
        } else if (event instanceof RowSetEvent) {
            return ((RowSetEvent)event).getRowSet();
        } else if (event instanceof RowArrayEvent) {
            return ((RowArrayEvent)event).getRowArray();
        } else if (event instanceof RowEvent) {
            return ((RowEvent)event).getRow();
        } else if (event instanceof TextEvent) {
            return ((TextEvent)event).getText();
        } else if (event instanceof XMLEvent) {
            return ((XMLEvent)event).getXML();
        } else if (event instanceof OpaqueEvent) {
            return ((OpaqueEvent)event).getData();
        } else if (event instanceof FileEvent) {
            return ((FileEvent)event).getFileData();
        } else if (event instanceof MapEvent) {
            return ((MapEvent)event).getMap();
        }  else {
            throw new IllegalArgumentException(
                "Event type '" + event.getClass() + "' is unsupported in services.");
        }
    }

    /**
     * Datagram results are cast directly. Other results are type-checked first and then copied
     * into a clone, so the shared prototype is never modified.
     */
    private ImmutableEventDatagram createResponseEvent(Object invocationResult) throws Exception {
        if (responseAsEvent) {
            return (ImmutableEventDatagram)invocationResult;

        } else {
            checkResponseObject(invocationResult);

            ImmutableEventDatagram responseEvent = responseEventPrototype.clone();
            fillEvent(responseEvent, invocationResult, null);

            return responseEvent;
        }
    }

    /**
     * On a mismatch the class is reloaded once through the manifest class loader, and the field
     * keeps the reloaded class for later calls. A mismatch that remains after reloading throws.
     */
    private void checkResponseObject(Object result) throws ServiceFrameworkException {
        if (!responseObjectClass.isAssignableFrom(result.getClass())) {
            // possible class reload - checking whether class has been reloaded
            try {
                responseObjectClass = ClassUtils.loadClass(
                        responseObjectClass.getName(),
                        context.manifestManager.getManifestClassLoader());
            } catch (ClassNotFoundException ex) {
                // class not found, nothing to reload
            }

            if (!responseObjectClass.isAssignableFrom(result.getClass())) {
                throw new ServiceFrameworkException(
                        6108,
                        "Data object returned from the method incompatible with the response " +
                                "semantic type.");
            }
        }
    }

    /**
     * Copies data into the event according to its kind. DataEvent is set first, then at most one
     * branch of the chain runs. Row, text and bytes kinds change only when the data has the
     * matching Java type. Properties are copied only for data events.
     */
    static void fillEvent(ImmutableEventDatagram event, Object data, Map<String, Object> properties)
        throws Exception {
        if (event instanceof DataEvent) {
            ((DataEvent)event).setData(data);
        }

        if (event instanceof BytesEvent && data instanceof byte[]) {
            ((BytesEvent)event).setBytes((byte[])data);
        } else if (event instanceof RowSetEvent && data instanceof RowSet) {
            setRowSet((RowSetEvent)event, (RowSet)data);
        } else if (event instanceof RowArrayEvent && data instanceof RowArray) {
            setRowArray((RowArrayEvent)event, (RowArray)data);
        } else if (event instanceof RowEvent && data instanceof Row) {
            setRow((RowEvent)event, (Row)data);
        } else if (event instanceof TextEvent && data instanceof String) {
            ((TextEvent)event).setText((String)data);
        } else if (event instanceof XMLEvent && data instanceof String) {
            ((XMLEvent)event).setXML((String)data);
        } else if (event instanceof OpaqueEvent) {
            ((OpaqueEvent)event).setData(data);
        } else if (event instanceof FileEvent) {
            ((FileEvent)event).setFileData((byte[])data);
        } else if (event instanceof MapEvent) {
            ((MapEvent)event).setMap((Map)data);
        }

        // Properties are written through the EventDatagram interface. A null map skips this step,
        // as the direct fillEvent call in createResponseEvent does.
        if (properties != null && event instanceof IAbstractDataEvent) {
            for (String propName : properties.keySet()) {
                ((EventDatagram)event)
                    .setEventObjectProperty(propName, properties.get(propName));
            }
        }
    }

    /**
     * Row-based payloads are checked against the prototype's metadata and then written by
     * reflection into the event's "rowSet", "rowArray" or "row" field.
     */
    private static void setRowSet(RowSetEvent event, RowSet data) throws Exception {
        setRowData(
            data.getRowMetaData(),
            event.getRowSet().getRowMetaData(),
            event,
            "rowSet",
            data);
    }

    private static void setRowArray(RowArrayEvent event, RowArray data) throws Exception {
        setRowData(
            data.getMetaData(),
            event.getRowArray().getMetaData(),
            event,
            "rowArray",
            data);
    }

    private static void setRow(RowEvent event, Row data) throws Exception {
        setRowData(data.getMetaData(), event.getRow().getMetaData(), event, "row", data);
    }

    private static void setRowData(
        RowMetaData resultMeta,
        RowMetaData protoMeta,
        ImmutableEventDatagram event,
        String fieldName,
        Object data) throws Exception {
        // The metadata check is skipped when either side has no metadata.
        if (protoMeta != null && resultMeta != null) {
            // compare result with prototype
            compareRowMetaData(resultMeta, protoMeta);
        }

        setField(event, fieldName, data);
    }

    private static void setField(
        ImmutableEventDatagram event, String fieldName, Object data) throws Exception {
        // getDeclaredField looks only at the event's own runtime class. setAccessible lets the
        // write bypass Java access checks.
        Field field = event.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(event, data);
    }

    /**
     * Compares the column count first, then every column by position for name and type. For
     * example, 3 returned columns against a 2-column prototype fail, and "id" against "ID" fails
     * because names are compared case-sensitively.
     */
    private static void compareRowMetaData(RowMetaData source, RowMetaData target) throws Exception {
        if (source.getColumnCount() != target.getColumnCount()) {
            throw new IllegalArgumentException(
                "Number of columns in returned row does not match number of columns in prototype.");
        }

        for (int i = 0; i < source.getColumnCount(); i++) {
            ColumnDescriptor sourceColumn = source.getColumnDescriptor(i);
            ColumnDescriptor targetColumn = target.getColumnDescriptor(i);
            if (!sourceColumn.getName().equals(targetColumn.getName()) ||
                sourceColumn.getType() != targetColumn.getType()) {
                throw new IllegalArgumentException(
                    "Column meta data in returned row does not match the one in prototype.");
            }
        }
    }
}
