/*
 * Serves ServiceAccessor calls in-process by handing them to one ServiceAccessorProxy rather than
 * sending them over the fabric. Datagram requests go straight to the proxy's onRequest.
 * Event-handler, trigger and sink queries are packed into an SLServiceCall and sent as an
 * "e.sys.sl.ServiceCall" request through SLRequestRaiser. Language, interrupt and completion
 * requests use the same raiser, and its DirectSLRequestRaiser again ends in onRequest. Failures
 * arrive either as a thrown FabricRequestException or as a non-OK SLResponse, and are unwrapped
 * into the declared exception types. Identity answers come from the proxy's accessor session and
 * MFSession, and the only mutable state is the default request timeout.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.utils.EIMObject;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.accessor.FabricComponentAccessorStateListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.MFSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <code>DirectServiceAccessor</code> is a service accessor that dispatches requests
 * directly to a local {@link ServiceAccessorProxy}.
 * Distribution strategies, asynchronous requests, component switching, state listeners
 * and event trigger management are not supported.
 */
public class DirectServiceAccessor implements ServiceAccessor {


    /**
     * Target of all dispatching and the source of session and naming data. It is set once in the
     * constructor and dereferenced without a null check, so a null proxy fails at first use with a
     * NullPointerException.
     */
    private ServiceAccessorProxy    serviceAccessorProxy;

    /**
     * Default timeout for the overloads that take none. It starts at 0 and changes only through
     * setRequestTimeout. invokeOperation reads it at each call, so a new value applies to every
     * later service call.
     */
    private long                    requestTimeout = 0;


    /**
     * Nothing is opened or registered here; the proxy alone backs every later call.
     */
    public DirectServiceAccessor(ServiceAccessorProxy serviceAccessorProxy) {
        this.serviceAccessorProxy = serviceAccessorProxy;
    }



    /**
     * Reads requestTimeout at call time, so a later setRequestTimeout affects subsequent calls
     * through this overload.
     */
    @Override
    public ImmutableEventDatagram invokeServiceRequest(ImmutableEventDatagram request)
        throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException {
        return invokeServiceRequest(request, requestTimeout);
    }

    /**
     * The proxy reports checked failures by wrapping them in FabricRequestException, and
     * invokeProxyOnRequest unwraps them. The datagram is passed to the proxy unchanged.
     */
    @Override
    public ImmutableEventDatagram invokeServiceRequest(ImmutableEventDatagram request, long timeout)
        throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException {
        // the timeout is ignored; the request is handed directly to the proxy
        return invokeProxyOnRequest(request);
    }

    @Override
    public Object invokeServiceRequest(String eventHandler, Object data)
        throws FabricComponentAccessorException, ServiceFrameworkException {
        return invokeServiceRequest(eventHandler, data, requestTimeout);
    }

    /**
     * Packs the handler name and payload as a two-element parameter array under
     * INVOKE_BY_EVENT_HANDLER. Code 6108 becomes the error code of any
     * FabricComponentAccessorException created when the response carries no recognized exception.
     * A ServiceFrameworkException from the service is rethrown as is, unlike in the two-argument
     * invokeOperation, which wraps it.
     */
    @Override
    public Object invokeServiceRequest(
        String                  eventHandler,
        Object                  data,
        long                    timeout)
        throws FabricComponentAccessorException, ServiceFrameworkException {
        return invokeOperation(
            SLServiceCall.Operation.INVOKE_BY_EVENT_HANDLER,
            new Object[] { eventHandler, data }, 6108
        );
    }


    /**
     * Sends a three-element array with properties third. The EIM overload also sends three
     * elements, but with eimData third, after data. Both share INVOKE_BY_EVENT_HANDLER and code
     * 6108.
     */
    @Override
    public Object invokeServiceRequest(
        String                  eventHandler,
        Object                  data,
        Map<String, Object>     properties,
        long                    timeout)
        throws FabricComponentAccessorException, ServiceFrameworkException {
        return invokeOperation(
            SLServiceCall.Operation.INVOKE_BY_EVENT_HANDLER,
            new Object[] { eventHandler, data, properties }, 6108
        );
    }

    /**
     * Supplies requestTimeout as the timeout and forwards to the five-argument form.
     */
    @Override
    public Object invokeServiceRequest(
        String                  eventHandler,
        EIMObject               eimData,
        Object                  data)
        throws FabricComponentAccessorException, ServiceFrameworkException {
        return invokeServiceRequest(
            eventHandler, eimData, data, requestTimeout);
    }

    /**
     * The array is ordered handler, data, eimData, not the signature order. Keep this order in
     * step with whatever unpacks INVOKE_BY_EVENT_HANDLER parameters.
     */
    @Override
    public Object invokeServiceRequest(
        String                  eventHandler,
        EIMObject               eimData,
        Object                  data,
        long                    timeout)
        throws FabricComponentAccessorException, ServiceFrameworkException {
        return invokeOperation(
            SLServiceCall.Operation.INVOKE_BY_EVENT_HANDLER,
            new Object[]{
                eventHandler, data, eimData
            },
            6108
        );
    }


    //------------------------------------------------------------------------------------------------
    //  THESE OPERATIONS ARE NOT SUPPORTED BY DirectServiceAccessor
    //------------------------------------------------------------------------------------------------



    @Override
    public ImmutableEventDatagram invokeServiceRequest(
        EventDatagram request,
        RequestDistributionStrategy strategy)
        throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException {
        // Throws an unchecked RuntimeException instead of any declared exception. Callers that
        // catch only FabricComponentAccessorException or ServiceFrameworkException will not
        // intercept it. The same holds for each operation in this class that reports itself
        // unsupported.
        throw new RuntimeException("Operation 'invokeServiceRequest(strategy)' is not supported by DirectServiceAccessor.");

    }

    @Override
    public ImmutableEventDatagram invokeServiceRequest(
        EventDatagram request,
        RequestDistributionStrategy strategy,
        long timeout)
        throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException {
        throw new RuntimeException("Operation 'invokeServiceRequest(strategy)' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void invokeAsyncServiceRequest(
        ImmutableEventDatagram request)
        throws FabricComponentAccessorException, FabricEventSourceException {
        throw new RuntimeException("Operation 'invokeAsyncServiceRequest(strategy)' is not supported by DirectServiceAccessor.");
    }



    /*
     *  language calls, raised through a DirectSLRequestRaiser.
     */

    @Override
    public SLResponse invokeLanguageRequest(SLStatement statement) throws FabricComponentAccessorException {
        // Every language, interrupt and completion overload builds a fresh DirectSLRequestRaiser,
        // so each request is finally handled by serviceAccessorProxy.onRequest.
        return invokeLanguageRequest(statement, requestTimeout);
    }

    @Override
    public SLResponse invokeLanguageRequest(SLStatement statement, long timeout) throws FabricComponentAccessorException {
        // SLRequestRaiser sends the statement through the raiser passed in. The raiser keeps no
        // state beyond its link to this accessor, so creating one per call is enough.
        return SLRequestRaiser.invokeLanguageRequest(new DirectSLRequestRaiser(), statement, timeout);
    }


    @Override
    public SLResponse invokeLanguageRequest(String statement) throws FabricComponentAccessorException {
        return invokeLanguageRequest(statement, requestTimeout);
    }

    @Override
    public SLResponse invokeLanguageRequest(String statement, long timeout) throws FabricComponentAccessorException {
        return SLRequestRaiser.invokeLanguageRequest(new DirectSLRequestRaiser(), statement, timeout);
    }

    @Override
    public SLResponse invokeInterruptRequest(String command) throws FabricComponentAccessorException {
        // Interrupts have no timeout overload and always use the current requestTimeout.
        return SLRequestRaiser.invokeInterruptRequest(new DirectSLRequestRaiser(), command, requestTimeout);
    }

    @Override
    public SLResponse invokeCompleteRequest(String statement) throws FabricComponentAccessorException {
        return invokeCompleteRequest(statement, requestTimeout);
    }

    @Override
    public SLResponse invokeCompleteRequest(String command, long timeout) throws FabricComponentAccessorException {
        return SLRequestRaiser.invokeCompleteRequest(new DirectSLRequestRaiser(), command, timeout);
    }

    /**
     * Goes through the two-argument invokeOperation, so a ServiceFrameworkException reaches the
     * caller wrapped in a FabricComponentAccessorException with code 6011. The cast expects the
     * response object to be an EventHandler or null.
     */
    @Override
    public EventHandler lookupEventHandler(String handlerName)
        throws FabricComponentAccessorException {
        return (EventHandler)
            invokeOperation(
                SLServiceCall.Operation.LOOKUP_EVENT_HANDLER,
                new Object[]{handlerName}
        );
    }

    @Override
    public EventHandler lookupEventHandlerByMethod(String methodName)
        throws FabricComponentAccessorException {
        return (EventHandler)
            invokeOperation(
                SLServiceCall.Operation.LOOKUP_EVENT_HANDLER_BY_METHOD,
                new Object[]{methodName}
        );
    }

    @Override
    public boolean isEventHandlerValid(String handlerName)
        throws FabricComponentAccessorException {
        // Unboxing the Boolean throws NullPointerException if the response object is null. Unlike
        // hasSinkEvents and the similar methods below, nothing here catches it.
        return (Boolean)
            invokeOperation(
                SLServiceCall.Operation.IS_EVENT_HANDLER_VALID,
                new Object[]{handlerName}
        );
    }

    @Override
    public List<EventHandler> getEventHandlers()
        throws FabricComponentAccessorException {
        // The cast is unchecked. Elements are not verified as EventHandler until the caller reads
        // them, where a wrong type fails with ClassCastException.
        return (List<EventHandler>)
            invokeOperation(
                SLServiceCall.Operation.GET_EVENT_HANDLERS,
                null
           );
    }

    @Override
    public List<String> listEventHandlers()
        throws FabricComponentAccessorException {
        return (List<String>)
            invokeOperation(
                SLServiceCall.Operation.LIST_EVENT_HANDLERS,
                null
            );
    }

    @Override
    public List<ActiveEvent> listActiveEvents()
        throws FabricComponentAccessorException {
        return (List<ActiveEvent>)
            invokeOperation(
                SLServiceCall.Operation.LIST_ACTIVE_EVENTS,
                null
            );
    }

    @Override
    public String getEventHandlerParameterName(
        String handlerName) throws FabricComponentAccessorException {
        return (String)
            invokeOperation(
                SLServiceCall.Operation.GET_EVENT_HANDLER_PARAMETER_NAME,
                new Object[]{handlerName}
            );
    }

    @Override
    public RPLMethodsCache.RPLMethodInfo getEventHandlerRPLMethodInfo(
        String handlerName) throws FabricComponentAccessorException {
        return (RPLMethodsCache.RPLMethodInfo)
            invokeOperation(
                SLServiceCall.Operation.GET_EVENT_HANDLER_METHOD_INFO,
                new Object[]{handlerName}
            );
    }

    @Override
    public List<String> listSinkEvents() {
        // A failed call or a response of the wrong type is logged through Trace and replaced by a
        // new empty list. A caller therefore cannot tell "no sink events" from an error.
        try {
            return (List<String>)
                invokeOperation(
                    SLServiceCall.Operation.LIST_SINK_EVENTS,
                    null
                );
        } catch (Exception e) {
            Trace.logException(this, e, false);
            return new ArrayList<String>();
        }
    }

    @Override
    public boolean hasSinkEvents() {
        // A null response object also ends in the catch. Unboxing throws NullPointerException,
        // which is logged and answered with false.
        try {
            return (Boolean)
                invokeOperation(
                    SLServiceCall.Operation.HAS_SINK_EVENTS,
                    null
                );
        } catch (Exception e) {
            Trace.logException(this, e, false);
            return false;
        }
    }

    @Override
    public List<String> listActionableEvents() {
        // Same log-and-default pattern: any exception yields an empty list.
        try {
            return (List<String>)
                invokeOperation(
                    SLServiceCall.Operation.LIST_ACTIONABLE_EVENTS,
                    null
                );
        } catch (Exception e) {
            Trace.logException(this, e, false);
            return new ArrayList<String>();
        }
    }

    @Override
    public boolean hasActionableEvents() {
        // Any exception, including failed unboxing of a null result, yields false after logging.
        try {
            return (Boolean)
                invokeOperation(
                    SLServiceCall.Operation.HAS_ACTIONABLE_EVENTS,
                    null
                );
        } catch (Exception e) {
            Trace.logException(this, e, false);
            return false;
        }
    }

    @Override
    public boolean existsActionableEvent(String eventHandlerName) {
        // The handler name is the single parameter, and an error is answered as "does not exist".
        try {
            return (Boolean)
                invokeOperation(
                    SLServiceCall.Operation.EXISTS_ACTIONABLE_EVENTS,
                    new Object[]{eventHandlerName}
                );
        } catch (Exception e) {
            Trace.logException(this, e, false);
            return  false;
        }
    }

    @Override
    public List<String> listEventTriggers() {
        // Errors are logged and reported as an empty trigger list.
        try {
            return (List<String>)
                invokeOperation(
                    SLServiceCall.Operation.LIST_EVENT_TRIGGERS,
                    null
                );
        } catch (Exception e) {
            Trace.logException(this, e, false);
            return new ArrayList<String>();
        }
    }

    /**
     * Routed through invokeOperationServiceWithException, so failures surface as
     * ServiceConfigurationException, the only checked type this method declares.
     */
    @Override
    public EventTriggerData getEventTriggerData(String triggerName) throws ServiceConfigurationException {
        return (EventTriggerData)
            invokeOperationServiceWithException(
                SLServiceCall.Operation.GET_EVENT_TRIGGER_DATA,
                new Object[]{triggerName}
        );
    }

    @Override
    public boolean hasEventTriggers() {
        // An error is logged and reported as "no triggers".
        try {
            return (Boolean)
                invokeOperation(
                    SLServiceCall.Operation.HAS_EVENT_TRIGGERS,
                    null
                );
        } catch (Exception e) {
            Trace.logException(this, e, false);
            return false;
        }
    }

    @Override
    public boolean existsEventTrigger(String eventTriggerName) {
        // The trigger name is the single parameter, and any failure reads as "does not exist".
        try {
            return (Boolean)
                invokeOperation(
                    SLServiceCall.Operation.EXIST_EVENT_TRIGGER,
                    new Object[]{eventTriggerName}
                );
        } catch (Exception e) {
            Trace.logException(this, e, false);
            return false;
        }
    }


    /**
     * getName returns the same value. Both read the proxy's accessorSession field directly rather
     * than going through getAccessorSession.
     */
    @Override
    public String getAccessorName() {
        return serviceAccessorProxy.accessorSession.getAccessorName();
    }

    @Override
    public String getName() {
        return serviceAccessorProxy.accessorSession.getAccessorName();
    }

    @Override
    public EventScope getEventScope() {
        return serviceAccessorProxy.accessorSession.getEventScope();
    }

    /**
     * Returns an empty name. A node name parsed from the session's resource name is available from
     * getActualNodeName.
     */
    @Override
    public String getNodeName() {
        return ("");
    }

    /**
     * Component type and name are both parsed from the MFSession resource name by ModeratorUtils.
     * They change only if that resource name changes.
     */
    @Override
    public String getComponentType() {
        return ModeratorUtils.extractComponentNameType(serviceAccessorProxy.getMFSession().getResourceName());
    }

    @Override
    public String getComponentName() {
        return ModeratorUtils.extractComponentNameName(serviceAccessorProxy.getMFSession().getResourceName());
    }

    @Override
    public ComponentModel getComponentModel() {
        return ComponentModel.SERVICE;
    }

    @Override
    public long getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Affects only calls made afterwards. No validation is done, so zero or negative values are
     * stored as given.
     */
    @Override
    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    @Override
    public boolean isOpened() {
        return true;
    }

    /**
     * Does nothing. The proxy and its session stay in use, and isOpened still returns true
     * afterwards.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }


    /**
     * Unlike getAccessorName, this goes through the proxy's getAccessorSession method.
     */
    @Override
    public AccessorSessionReference getSession() {
        return serviceAccessorProxy.getAccessorSession();
    }

    @Override
    public String getActualNodeName() {
        return ModeratorUtils.extractNodeName(serviceAccessorProxy.getMFSession().getResourceName());
    }

    @Override
    public boolean autoSwitching() {
        throw new RuntimeException("Operation 'autoSwitching' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void setAutoSwitching(boolean autoSwitching) throws FabricComponentAccessorException {
        throw new RuntimeException("Operation 'setAutoSwitching' is not supported by DirectServiceAccessor.");
    }

    @Override
    public boolean switchComponent() throws FabricComponentAccessorException {
        throw new RuntimeException("Operation 'switchComponent' is not supported by DirectServiceAccessor.");
    }

    @Override
    public boolean resync() throws FabricComponentAccessorException {
        throw new RuntimeException("Operation 'resync' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void setStateListener(FabricComponentAccessorStateListener stateListener) {
        throw new RuntimeException("Operation 'setStateListener' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void setStateListener(FabricComponentAccessorStateListener stateListener, long pingInterval) {
        throw new RuntimeException("Operation 'setStateListener' is not supported by DirectServiceAccessor.");
    }


    //------------------------------------------------------------------------------------------------
    //                       EVENT TRIGGER MANAGEMENT OPERATIONS
    // These operations are NOT SUPPORTED by DirectServiceAccessor.
    //------------------------------------------------------------------------------------------------

    @Override
    public void addEventTrigger(String triggerDefinition) throws ServiceConfigurationException {
        // Trigger reads such as listEventTriggers, getEventTriggerData and existsEventTrigger
        // remain supported above. Only definition and lifecycle operations throw here.
        throw new RuntimeException("Operation 'addEventTrigger' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void alterEventTrigger(String triggerDefinition) throws ServiceConfigurationException {
        throw new RuntimeException("Operation 'alterEventTrigger' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void enableEventTrigger(String triggerName) throws ServiceConfigurationException {
        throw new RuntimeException("Operation 'enableEventTrigger' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void disableEventTrigger(String triggerName) throws ServiceConfigurationException {
        throw new RuntimeException("Operation 'disableEventTrigger' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void removeEventTrigger(String triggerName) throws ServiceConfigurationException {
        throw new RuntimeException("Operation 'removeEventTrigger' is not supported by DirectServiceAccessor.");
    }

    @Override
    public EventTriggerDefinition getEventTriggerDefinition(String triggerName) throws ServiceConfigurationException {
        throw new RuntimeException("Operation 'getEventTriggerDefinition' is not supported by DirectServiceAccessor.");
    }

    @Override
    public List<EventTriggerDefinition> getEventTriggerDefinitions() {
        throw new RuntimeException("Operation 'getEventTriggerDefinitions' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void removeAllEventTriggers() throws ServiceConfigurationException, IllegalTriggerStateException {
        throw new RuntimeException("Operation 'removeAllEventTriggers' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void compileEventTrigger(String triggerName)
        throws EventTriggerCompileException, IllegalTriggerStateException {
        throw new RuntimeException("Operation 'compileEventTrigger' is not supported by DirectServiceAccessor.");
    }

    @Override
    public String getLastError(String triggerName) {
        throw new RuntimeException("Operation 'getLastError' is not supported by DirectServiceAccessor.");
    }

    @Override
    public EventTriggerState getTriggerState(String triggerName) {
        throw new RuntimeException("Operation 'getTriggerState' is not supported by DirectServiceAccessor.");
    }

    @Override
    public TriggerActionTime getTriggerActionTime(String triggerName) {
        throw new RuntimeException("Operation 'getTriggerActionTime' is not supported by DirectServiceAccessor.");
    }

    @Override
    public String getEventTriggerSyntax(String triggerName) throws ServiceConfigurationException {
        throw new RuntimeException("Operation 'getEventTriggerSyntax' is not supported by DirectServiceAccessor.");
    }

    @Override
    public boolean isEventTriggerAutoEnable(String triggerName) throws IllegalTriggerStateException {
        throw new RuntimeException("Operation 'isEventTriggerAutoEnable' is not supported by DirectServiceAccessor.");
    }

    @Override
    public void setEventTriggerAutoEnable(
        String triggerName, boolean autoEnable)
            throws IllegalTriggerStateException, ServiceConfigurationException {
        throw new RuntimeException("Operation 'setEventTriggerAutoEnable' is not supported by DirectServiceAccessor.");
    }


    /**
     * A FabricComponentAccessorException or ServiceFrameworkException cause is rethrown itself.
     * Anything else, including a null cause, is wrapped with code 6011, keeping the
     * FabricRequestException as cause. Exceptions other than FabricRequestException are not caught
     * here.
     */
    private ImmutableEventDatagram invokeProxyOnRequest(ImmutableEventDatagram datagram)
        throws FabricComponentAccessorException, ServiceFrameworkException {
        try {
            return serviceAccessorProxy.onRequest(datagram);
        } catch (FabricRequestException e) {
            if (e.getCause() instanceof FabricComponentAccessorException) {
                throw (FabricComponentAccessorException) e.getCause();
            } else if (e.getCause() instanceof ServiceFrameworkException) {
                throw (ServiceFrameworkException) e.getCause();
            }
            // any other cause is wrapped
            throw new FabricComponentAccessorException(
                6011, e);
        }
    }

    /**
     * Narrows failures to FabricComponentAccessorException. Code 6011 labels wrapped responses,
     * and a ServiceFrameworkException from the three-argument form is wrapped with the same code.
     */
    protected Object invokeOperation(SLServiceCall.Operation serviceCallOperation, Object[] parameters)
        throws FabricComponentAccessorException {
        try {
            return invokeOperation(serviceCallOperation, parameters, 6011);
        } catch (ServiceFrameworkException e) {
            throw new FabricComponentAccessorException(6011, e);
        }
    }

    /**
     * The order of the checks matters. A direct FabricComponentAccessorException wins, then one
     * found as the cause, then a ServiceFrameworkException, directly or as the cause. So a
     * ServiceFrameworkException whose cause is a FabricComponentAccessorException surfaces as the
     * latter. Only one level of cause is inspected. For example, a RuntimeException caused by an
     * IOException becomes FabricComponentAccessorException(errorCode, thatRuntimeException).
     */
    protected Object invokeOperation(
        SLServiceCall.Operation serviceCallOperation, Object[] parameters, int errorCode)
        throws FabricComponentAccessorException, ServiceFrameworkException {
        SLServiceCall wrapper = new SLServiceCall(serviceCallOperation, parameters);
        SLResponse response = invokeRequest(
            "e.sys.sl.ServiceCall",
            wrapper, requestTimeout);
        // A non-OK response without an exception is reported with its text as the message.
        if (!response.isOK()) {
            if (response.getException() != null) {
                if (response.getException() instanceof FabricComponentAccessorException) {
                    throw (FabricComponentAccessorException) response.getException();
                } else if (response.getException().getCause() instanceof FabricComponentAccessorException) {
                    throw (FabricComponentAccessorException) response.getException().getCause();
                }
                else if (response.getException() instanceof ServiceFrameworkException) {
                    throw (ServiceFrameworkException) response.getException();
                } else if (response.getException().getCause() instanceof ServiceFrameworkException) {
                    throw (ServiceFrameworkException) response.getException().getCause();
                }
                throw new FabricComponentAccessorException(errorCode, response.getException());
            } else {
                throw new FabricComponentAccessorException(errorCode, response.getText());
            }
        }

        // On success the payload is returned uncast, and a null payload passes through. Callers
        // cast it to the type their operation yields.
        return response.getObject();
    }

    /**
     * Only the message of the FabricComponentAccessorException goes into the
     * ServiceConfigurationException; this call attaches neither its code nor the exception itself.
     */
    protected Object invokeOperationServiceWithException(
        SLServiceCall.Operation serviceCallOperation, Object[] parameters)
        throws ServiceConfigurationException {

        try {
            return invokeOperation(serviceCallOperation, parameters);
        } catch (FabricComponentAccessorException e) {
            throw new ServiceConfigurationException(e.getMessage());
        }

    }

    /**
     * Both invokeOperation forms send every service call through here under the fixed event id
     * e.sys.sl.ServiceCall.
     */
    SLResponse invokeRequest(String eventId, Object wrapper, long timeoutMillis)
        throws FabricComponentAccessorException {
        // !!! directServiceAccessor currently ignores timeout
        return SLRequestRaiser.invokeRequest(new DirectSLRequestRaiser(), eventId, wrapper, timeoutMillis);
    }


    /**
     * Non-static so that raiseSystemRequest can reach the enclosing accessor's proxy. It passes
     * the request straight to onRequest and lets any exception, checked or not, propagate to
     * SLRequestRaiser.
     */
    class DirectSLRequestRaiser implements SLRequestRaiser {
        @Override
        public ImmutableEventDatagram raiseSystemRequest(ImmutableEventDatagram request, long timeoutMillis)
            throws Exception {
            return serviceAccessorProxy.onRequest(request);
        }
    }

    /**
     * Exposes the proxy's MFSession, the same one that component and node names are parsed from.
     */
    public MFSession getMFSession() {
        return serviceAccessorProxy.getMFSession();
    }
}
