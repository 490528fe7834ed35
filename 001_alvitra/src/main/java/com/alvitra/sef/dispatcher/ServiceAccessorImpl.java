/*
 * Gives a caller a handle on one service component of the fabric. It keeps the set of event ids
 * whose producers it has bound on the owning component, and routes synchronous, asynchronous and
 * administrative calls to that service. Event ids come from the component's consumers whose names
 * end in "HandlerInput". onSessionOpen collects and binds them, onSessionClose unbinds them, and
 * every datagram request first passes check, which collects and binds again on a miss. Datagram
 * requests go through owningComponent.dispatcher. Handler lookups, trigger management and sink or
 * actionable queries are wrapped as SLServiceCall operations and sent through invokeOperation,
 * which turns a failed response back into exceptions. The boundEventIds set is shared mutable
 * state created by onSessionOpen, so request methods expect that call to have happened first.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.utils.EIMObject;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accessor for a single service component; besides service calls it also carries a link to a
 * parent Session through AccessorParentSessionLink.
 */
class ServiceAccessorImpl extends AbstractComponentAccessor implements
        ServiceAccessor, AccessorParentSessionLink {

    /**
     * Event ids for which bindProducerFor returned without throwing on owningComponent. It is null
     * until onSessionOpen, and each open replaces it with a fresh empty set. System event ids are
     * never added.
     */
    private Set<String> boundEventIds;

    /**
     * Transient, so it is not written during serialization; it changes only through
     * setParentSession.
     */
    private transient Session parentSession;

    /**
     * The component model handed to the superclass is ComponentModel.SERVICE only when
     * disallowNonRemoteTransport is true, otherwise null.
     */
    ServiceAccessorImpl(AbstractFabricComponent owningFc,
            String nodeName, String serviceGroupName, String serviceName,
            boolean disallowNonRemoteTransport, SLSessionImpl slSession,
            boolean isInstantConnect) throws FabricComponentAccessorException {
        super(owningFc, nodeName, serviceGroupName, serviceName,
                disallowNonRemoteTransport? ComponentModel.SERVICE : null, 
                        slSession, isInstantConnect, null);                
    }

    /**
     * Builds the accessor from node, component and receptor references that are already resolved,
     * instead of from names.
     */
    ServiceAccessorImpl(AbstractFabricComponent owningFc,
            FabricNodeReference nodeRef, ComponentReference componentRef,
            RequestConsumerReference accReceptor, SLSessionImpl slSession)
            throws FabricComponentAccessorException {

        super(owningFc, nodeRef, componentRef, accReceptor, slSession);
    }

    /**
     * Returns a copy, so callers cannot change the accessor's set; before the first open it
     * returns an empty list.
     */
    public List<String> listBoundEventIds() {
        return boundEventIds != null ? new ArrayList<String>(boundEventIds)
                : new ArrayList<String>();
    }

    /**
     * Resets the field first so ids from an earlier session do not carry over. Candidates are
     * gathered in a local set that shadows the field, and bindEventIds then records only the ids
     * it bound successfully.
     */
    void onSessionOpen(SessionResponse response) {
        initBoundEventIds();

        Set<String> boundEventIds = new HashSet<String>();

        // With a node name, ids come from this accessor's own component reference. Without one,
        // every fabric node known to the moderator is scanned for a component with the same full
        // name.
        if (nodeName != null) {
            // remote service
            getEventIdsForBinding(component, boundEventIds);
        } else {
            // local service
            getEventIdsForBinding(boundEventIds);
        }

        bindEventIds(boundEventIds);
    }

    /**
     * Synchronized on this, the same monitor checkEventId holds.
     */
    private synchronized void initBoundEventIds() {
        this.boundEventIds = new HashSet<String>();
    }

    /**
     * Locks owningComponent so that bind calls made on it through this method do not interleave.
     * Candidates already in the field are skipped. Example: with candidates {a, b} and a field
     * holding {a}, only b is processed; if binding b throws, the field stays {a}.
     */
    private void bindEventIds(Set<String> boundEventIds) {
        synchronized (owningComponent) {
            for (String eventId : boundEventIds) {
                if (!this.boundEventIds.contains(eventId)) {

                    // Import prototype if not already available
                    if (owningComponent instanceof RemoteClientComponent) {
                        // A prototype is imported only for a RemoteClientComponent that has no
                        // binding for the id yet and when PrototypeFactory has no prototype for
                        // it. If the import fails, the failure is logged and binding is still
                        // attempted.
                        if (!owningComponent.isBoundEventId(eventId)) {
                            if (!PrototypeFactory.existsPrototype(eventId)) {
                                try {
                                    ((RemoteClientComponent) owningComponent).connection.importEventPrototype(eventId);
                                } catch (Exception ex) {
                                    // errors are logged and ignored
                                    logException(ex,
                                            "Importing event prototype ["
                                                    + eventId + "] failed.");
                                }
                            }
                        }
                    }
                    try {
                        // System event ids are skipped, so they are never recorded; checkEventId
                        // therefore rejects them with code 6129.
                        if (!SDOUtils.isSystemEventId(eventId)) {
                            owningComponent.bindProducerFor(eventId, false);
                            // The id is added only after bindProducerFor returns, so the set holds
                            // only ids whose binding call did not throw.
                            this.boundEventIds.add(eventId);
                        }
                    } catch (Exception ex) {
                        // errors are logged and ignored
                        logException(ex, "Binding producer for [" + eventId
                                + "] event failed.");
                    }
                }
            }
        }
    }

    /**
     * Uses a single target set across all nodes, so an id found on any node counts once.
     */
    private void getEventIdsForBinding(Set<String> boundEventIds) {

        String fullComponentName = getComponentFullName();
        // collect event ids from all nodes
        for (final FabricNodeReference fabricNodeRef : owningComponent.moderator
                .getFabricNodes()) {
            getEventIdsForBinding(fabricNodeRef, fullComponentName,
                    boundEventIds);
        }
    }

    private void getEventIdsForBinding(FabricNodeReference nodeRef,
            String fullComponentName, Set<String> boundEventIds) {

        // The lookup result may be null when the node does not host the component; the next
        // overload ignores a null reference.
        ComponentReference compRef = nodeRef.lookupComponent(fullComponentName);

        getEventIdsForBinding(compRef, boundEventIds);
    }

    private void getEventIdsForBinding(ComponentReference compRef,
            Set<String> boundEventIds) {

        // Only a reference whose model equals this accessor's componentModel contributes ids.
        if ((compRef != null) && (compRef.getModel() == componentModel)) {
            Set<String> bindEventIds = new HashSet<String>();

            // Both direct and async consumers in INHERITED scope are read into a temporary set,
            // which is merged only after both lists are processed.
            getEventIds(compRef.getDirectConsumers(EventScope.INHERITED),
                    bindEventIds);
            getEventIds(compRef.getAsyncConsumers(EventScope.INHERITED),
                    bindEventIds);

            boundEventIds.addAll(bindEventIds);
        }
    }

    private static <T extends EventConsumerReference> void getEventIds(
            List<T> eventConsumerRefs, Set<String> eventIdSet) {

        // Only consumers whose name ends in "HandlerInput" count, and their event filter string is
        // taken as the event id. If two consumers share a filter, the id is stored once.
        for (EventConsumerReference consumerRef : eventConsumerRefs) {
            // process only event handlers
            if (consumerRef.getName().endsWith("HandlerInput")) {
                // add event id to set
                eventIdSet.add(consumerRef.getEventFilter());
            }
        }
    }

    /**
     * Unbinds everything recorded for this session; the set object stays and is emptied.
     */
    void onSessionClose() {
        unbindEventIds(this.boundEventIds);
    }

    /**
     * Does nothing when the set is null (close before open) or empty. unbindProducerFor is not
     * guarded, so if one call throws, removeAll is not reached and every id stays recorded. When
     * given the field itself, removeAll empties it.
     */
    private void unbindEventIds(Set<String> eventIdsToUnbind) {
        if (eventIdsToUnbind != null && eventIdsToUnbind.size() > 0) {
            synchronized (owningComponent) {

                for (String eventId : eventIdsToUnbind) {
                    owningComponent.unbindProducerFor(eventId, false);
                }
                this.boundEventIds.removeAll(eventIdsToUnbind);
            }
        }
    }

    // simple invoke - rely on configured request timeout ONLY
    public ImmutableEventDatagram invokeServiceRequest(
            ImmutableEventDatagram requestDg)
            throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException {
        // Uses the accessor's configured requestTimeout.
        return invokeServiceRequest(requestDg, requestTimeout);
    }

    // simple invoke - acceptable request timeout specified
    public ImmutableEventDatagram invokeServiceRequest(
            ImmutableEventDatagram requestDg, long timeoutInt)
            throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException {

        // Runs before dispatch: the session must be open, the service available and the event id
        // bound.
        check(requestDg.getEventId());

        try {
            // Sends the request through the dispatcher on this accessor's session and returns the
            // reply datagram.
            return owningComponent.dispatcher.raiseRequest(this.session,
                    requestDg, timeoutInt);
        } catch (FabricRequestException ex) {
            
            // Unwraps the cause. An accessor exception or a framework exception is rethrown
            // unchanged, and anything else is wrapped with code 6011. Example: a
            // FabricRequestException caused by a ServiceFrameworkException reaches the caller as
            // that ServiceFrameworkException.
            if(ex.getCause() instanceof FabricComponentAccessorException) {
                throw (FabricComponentAccessorException) ex.getCause();
            }
            
            if(ex.getCause() instanceof ServiceFrameworkException) {
                throw (ServiceFrameworkException) ex.getCause();
            }
            throw new FabricComponentAccessorException(6011,
                    ex);
        
        } catch (FabricUnboundEventException ex) {
            throw new FabricComponentAccessorException(
                    6011, ex);
        }

    }

    // invoke via SLCall - rely on configured timeout ONLY
    public Object invokeServiceRequest(String eventHandlerName, Object xmlData)
            throws FabricComponentAccessorException, ServiceFrameworkException {
        return invokeServiceRequest(eventHandlerName, xmlData, requestTimeout);
    }

    // invoke via SLCall - acceptable request timeout specified
    public Object invokeServiceRequest(String eventHandlerName, Object plData,
            long timeoutInt) throws FabricComponentAccessorException, ServiceFrameworkException {
        // The handler name and payload become the SLServiceCall parameters, and failures that are
        // not unwrapped get code 6108 instead of 6011.
        return this.invokeOperation(SLServiceCall.Operation.INVOKE_BY_EVENT_HANDLER, new Object[] {eventHandlerName, plData}, 6108);
    }

    // invoke via SLCall - acceptable request timeout specified and user-defined session properties
    public Object invokeServiceRequest(String eventHandlerId, Object plData, Map<String, Object> properties,
            long timeoutInt) throws FabricComponentAccessorException, ServiceFrameworkException {
        // The caller's properties map travels as a third operation parameter after the payload.
        return this.invokeOperation(SLServiceCall.Operation.INVOKE_BY_EVENT_HANDLER, new Object[] {eventHandlerId, plData, properties}, 6108);
    }
    
    // invoke via SLCall - rely on configured timeout ONLY
    public Object invokeServiceRequest(String eventHandlerName,
            EIMObject eimData, Object plData)
            throws FabricComponentAccessorException, ServiceFrameworkException {
        return invokeServiceRequest(eventHandlerName, eimData, plData,
                requestTimeout);
    }

    // invoke via SLCall - acceptable request timeout specified
    public Object invokeServiceRequest(String eventHandlerName,
            EIMObject eimData, Object plData, long timeoutInt)
            throws FabricComponentAccessorException, ServiceFrameworkException {
        // The parameters are sent as name, payload, then EIM data, which is not the order of this
        // method's arguments.
        return this.invokeOperation(SLServiceCall.Operation.INVOKE_BY_EVENT_HANDLER, new Object[] {eventHandlerName, plData, eimData}, 6108);
    }

    // simple invoke using request distribution strategy - rely on configured request timeout ONLY
    public ImmutableEventDatagram invokeServiceRequest(final EventDatagram requestDg,
            final RequestDistributionStrategy distributionStrategy)
            throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException {

        return invokeServiceRequest(requestDg, distributionStrategy,
                requestTimeout);
    }

    // simple invoke using request distribution strategy - acceptable request timeout specified
    public ImmutableEventDatagram invokeServiceRequest(final EventDatagram requestDg,
            final RequestDistributionStrategy distributionStrategy,
            final long timeoutInt) throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException {

        // Uses the same bound-id check as the session-based overloads.
        check(requestDg.getEventId());

        AcknowledgementEvent ack;
        try {
            // Raised without this accessor's session, in INHERITED scope, with the reply matched
            // by REPLY_TO and the given distribution strategy.
            ack = owningComponent.dispatcher
                    .raiseRequest(requestDg, EventScope.INHERITED,
                            distributionStrategy, ReplyMatchStrategy.REPLY_TO,
                            timeoutInt);
        } catch (FabricUnboundEventException ex) {
            throw new FabricComponentAccessorException(
                    6011, ex);
        } catch (FabricEventException ex) {
            throw new FabricComponentAccessorException(
                    6011, ex);
        }

        // The acknowledgement's data is cast to a datagram. A failure in getData or the cast is
        // wrapped with code 6011 and a message naming the event id.
        ImmutableEventDatagram result;
        try {
            result = (ImmutableEventDatagram) ack.getData();
        } catch (Exception ex) {
            throw new FabricComponentAccessorException(
                    6011,
                    "Obtaining response for event ["
                            + requestDg.getEventId() + "] failed.", ex);
        }

        // A result object that is also a ServiceFrameworkException is thrown instead of returned.
        if (result instanceof ServiceFrameworkException) {
            throw (ServiceFrameworkException) result;
        }

        return result;
    }

    /**
     * Fire-and-forget: it returns once raiseEvent returns and reads no reply. Both dispatch
     * failure types become code 6011.
     */
    public void invokeAsyncServiceRequest(ImmutableEventDatagram requestDg)
            throws FabricComponentAccessorException, FabricEventSourceException {

        check(requestDg.getEventId());

        try {
            owningComponent.dispatcher.raiseEvent(requestDg,
                    EventScope.INHERITED, -1L);
        } catch (FabricUnboundEventException ex) {
            throw new FabricComponentAccessorException(
                    6011, ex);
        } catch (FabricEventException ex) {
            throw new FabricComponentAccessorException(
                    6011, ex);
        }

    }

    /**
     * The id check runs last because it may scan every node and bind producers, which is only
     * useful once the session is open and the service is available.
     */
    private void check(String eventId) throws FabricComponentAccessorException {
        checkOpened();
        checkAvailable();
        checkEventId(eventId);
    }

    /**
     * On a miss, all fabric nodes are scanned again and any new ids are bound, so a handler that
     * appears after the session opened can still be reached. Example: a handler for "x" registered
     * after open makes the first "x" call miss, the rescan binds "x", and the call proceeds. Holds
     * this and then takes the owningComponent lock inside bindEventIds.
     */
    private synchronized void checkEventId(String eventId)
            throws FabricComponentAccessorException {
        if (!boundEventIds.contains(eventId)) {
            Set<String> eventIds = new HashSet<String>();

            getEventIdsForBinding(eventIds);

            bindEventIds(eventIds);

            if (!boundEventIds.contains(eventId)) {
                // Reached only when the rescan still found no handler for the id, which includes
                // every system event id.
                throw new FabricComponentAccessorException(
                        6129,
                        "Event [" + eventId
                                + "] does not correspond to any event handler or service is not started.");
            }
        }
    }

    /**
     * Each lookup sends one SLServiceCall operation and casts the returned object to the expected
     * type.
     */
    public EventHandler lookupEventHandler(String eventHandlerName)
            throws FabricComponentAccessorException {

        return (EventHandler) invokeOperation(
                SLServiceCall.Operation.LOOKUP_EVENT_HANDLER,
                new Object[] { eventHandlerName });
    }

    public EventHandler lookupEventHandlerByMethod(String methodName)
            throws FabricComponentAccessorException {

        return (EventHandler) invokeOperation(
                SLServiceCall.Operation.LOOKUP_EVENT_HANDLER_BY_METHOD, new Object[] { methodName });
    }

    public boolean isEventHandlerValid(String eventHandlerName)
            throws FabricComponentAccessorException {
        // The service's Boolean reply is unboxed.
        return ((Boolean) invokeOperation(
                SLServiceCall.Operation.IS_EVENT_HANDLER_VALID,
                new Object[] { eventHandlerName })).booleanValue();
    }

    public List<EventHandler> getEventHandlers()
            throws FabricComponentAccessorException {
        // The list casts are unchecked, so element types are not verified here.
        return (List<EventHandler>) invokeOperation(
                SLServiceCall.Operation.GET_EVENT_HANDLERS, null);
    }

    public List<String> listEventHandlers()
            throws FabricComponentAccessorException {
        return (List<String>) invokeOperation(
                SLServiceCall.Operation.LIST_EVENT_HANDLERS, null);
    }

    public List<ActiveEvent> listActiveEvents()
            throws FabricComponentAccessorException {
        return (List<ActiveEvent>) invokeOperation(
                SLServiceCall.Operation.LIST_ACTIVE_EVENTS, null);
    }

    public String getEventHandlerParameterName(String eventHandlerName)
            throws FabricComponentAccessorException {

        return (String) invokeOperation(
                SLServiceCall.Operation.GET_EVENT_HANDLER_PARAMETER_NAME,
                new Object[] { eventHandlerName });
    }

    public RPLMethodsCache.RPLMethodInfo getEventHandlerRPLMethodInfo(String eventHandlerName)
            throws FabricComponentAccessorException {

        return (RPLMethodsCache.RPLMethodInfo) invokeOperation(
                SLServiceCall.Operation.GET_EVENT_HANDLER_METHOD_INFO,
                new Object[] { eventHandlerName });
    }

    /**
     * These queries log any failure through Trace and return an empty list or false, so a failure
     * looks the same as having no events.
     */
    @Override
    public List<String> listSinkEvents() {
        try {
            return (List<String>) invokeOperation(
                    SLServiceCall.Operation.LIST_SINK_EVENTS, null);
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return new ArrayList<String>();
        }
    }

    @Override
    public boolean hasSinkEvents() {
        try {
            return ((Boolean) invokeOperation(
                    SLServiceCall.Operation.HAS_SINK_EVENTS, null))
                    .booleanValue();
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return false;
        }
    }

    @Override
    public List<String> listActionableEvents() {
        try {
            return (List<String>) invokeOperation(
                    SLServiceCall.Operation.LIST_ACTIONABLE_EVENTS, null);
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return new ArrayList<String>();
        }
    }

    @Override
    public boolean hasActionableEvents() {
        try {
            return ((Boolean) invokeOperation(
                    SLServiceCall.Operation.HAS_ACTIONABLE_EVENTS, null))
                    .booleanValue();
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return false;
        }
    }

    /**
     * Failure is logged and reported as false, the same as a missing event.
     */
    public boolean existsActionableEvent(String eventId) {
        try {
            return ((Boolean) invokeOperation(
                    SLServiceCall.Operation.EXISTS_ACTIONABLE_EVENTS,
                    new Object[] {eventId})).booleanValue();
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return false;
        }
    }
    
    /**
     * Any failure is logged and an empty list returned.
     */
    public List<String> listEventTriggers() {

        try {
            List<String> trList = (List<String>) invokeOperation(
                    SLServiceCall.Operation.LIST_EVENT_TRIGGERS, null);
            return trList;
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return new ArrayList<String>();
        }
    }

    /**
     * Failures surface as ServiceConfigurationException through
     * invokeOperationServiceWithException.
     */
    public EventTriggerData getEventTriggerData(String eventTriggerName)
            throws ServiceConfigurationException {
        return (EventTriggerData) invokeOperationServiceWithException(
                SLServiceCall.Operation.GET_EVENT_TRIGGER_DATA,
                new Object[] { eventTriggerName });
    }

    /**
     * Any failure is logged and false returned.
     */
    public boolean hasEventTriggers() {

        try {
            return ((Boolean) invokeOperation(
                    SLServiceCall.Operation.HAS_EVENT_TRIGGERS, null))
                    .booleanValue();
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return false;
        }

    }

    /**
     * Any failure is logged and reported as false, the same as "does not exist".
     */
    public boolean existsEventTrigger(String eventTriggerName) {
        try {
            return ((Boolean) invokeOperation(
                    SLServiceCall.Operation.EXIST_EVENT_TRIGGER,
                    new Object[] { eventTriggerName })).booleanValue();
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return false;
        }
    }

    /**
     * Adding and altering take full script text; the enable, disable and remove calls take a
     * trigger name.
     */
    public void addEventTrigger(String scriptText)
            throws ServiceConfigurationException {
        invokeOperationServiceWithException(
                SLServiceCall.Operation.ADD_EVENT_TRIGGER,
                new Object[] { scriptText });
    }

    public void alterEventTrigger(String scriptText)
            throws ServiceConfigurationException {
        invokeOperationServiceWithException(
                SLServiceCall.Operation.ALTER_EVENT_TRIGGER,
                new Object[] { scriptText });
    }

    public void enableEventTrigger(String eventTriggerName)
            throws ServiceConfigurationException {
        invokeOperationServiceWithException(
                SLServiceCall.Operation.ENABLE_EVENT_TRIGGER,
                new Object[] { eventTriggerName });
    }

    public void disableEventTrigger(String eventTriggerName)
            throws ServiceConfigurationException {
        invokeOperationServiceWithException(
                SLServiceCall.Operation.DISABLE_EVENT_TRIGGER,
                new Object[] { eventTriggerName });
    }

    public void removeEventTrigger(String eventTriggerName)
            throws ServiceConfigurationException {
        invokeOperationServiceWithException(
                SLServiceCall.Operation.REMOVE_EVENT_TRIGGER,
                new Object[] { eventTriggerName });
    }

    public EventTriggerDefinition getEventTriggerDefinition(String eventTriggerName)
            throws ServiceConfigurationException {
        return (EventTriggerDefinition) invokeOperationServiceWithException(
                SLServiceCall.Operation.GET_EVENT_TRIGGER_DEFINITION,
                new Object[] { eventTriggerName });
    }

    /**
     * Returns the trigger's syntax string as the service sends it.
     */
    public String getEventTriggerSyntax(String eventTriggerName) throws ServiceConfigurationException {            
        return (String) invokeOperationServiceWithException(
                SLServiceCall.Operation.GET_EVENT_TRIGGER_SYNTAX,
                new Object[] { eventTriggerName });
    }
    
    /**
     * Any failure is logged and an empty list returned.
     */
    public List<EventTriggerDefinition> getEventTriggerDefinitions() {                
        try {
            List<EventTriggerDefinition> trList = (List<EventTriggerDefinition>) invokeOperation(
                    SLServiceCall.Operation.GET_EVENT_TRIGGER_DEFINITIONS, null);
            return trList;
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return new ArrayList<EventTriggerDefinition>();
        }
    }

    /**
     * Removes every trigger in one operation; the only failure this body raises is a
     * ServiceConfigurationException.
     */
    public void removeAllEventTriggers() throws ServiceConfigurationException,
            IllegalTriggerStateException {
        invokeOperationServiceWithException(
                SLServiceCall.Operation.REMOVE_ALL_EVENT_TRIGGERS, null);
    }

    /**
     * Any failure, including accessor-level ones, is wrapped in EventTriggerCompileException.
     */
    public void compileEventTrigger(String eventTriggerName)
            throws EventTriggerCompileException, IllegalTriggerStateException {
        try {
            invokeOperation(SLServiceCall.Operation.COMPILE_EVENT_TRIGGER,
                    new Object[] { eventTriggerName });

        } catch (Exception e) {
            throw new EventTriggerCompileException(e);
        }
    }

    /**
     * This and the two state getters below log failures and return null, so null means either no
     * value or a failed call.
     */
    public String getLastError(final String eventTriggerName) {
        try {
            return (String) invokeOperation(
                    SLServiceCall.Operation.GET_LAST_ERROR,
                    new Object[] { eventTriggerName });
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return null;
        }
    }

    public EventTriggerState getTriggerState(final String eventTriggerName) {

        try {
            return (EventTriggerState) invokeOperation(
                    SLServiceCall.Operation.GET_TRIGGER_STATE,
                    new Object[] { eventTriggerName });
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return null;
        }
    }

    public TriggerActionTime getTriggerActionTime(final String eventTriggerName) {
        try {
            return (TriggerActionTime) invokeOperation(
                    SLServiceCall.Operation.GET_TRIGGER_ACTION_TIME,
                    new Object[] { eventTriggerName });
        } catch (Exception ex) {
            Trace.logException(this, ex, false);
            return null;
        }
    }

    /**
     * Any failure, not only a trigger state problem, is wrapped in IllegalTriggerStateException.
     */
    public boolean isEventTriggerAutoEnable(final String triggerName)
            throws IllegalTriggerStateException {
        try {
            return ((Boolean) invokeOperation(
                    SLServiceCall.Operation.GET_TRIGGER_AUTO_ENABLE,
                    new Object[] { triggerName }))
                    .booleanValue();
        } catch (Exception ex) {
            throw new IllegalTriggerStateException(ex);
        }
    }

    /**
     * The flag is sent boxed as a second parameter, and any failure is wrapped in
     * ServiceConfigurationException.
     */
    public void setEventTriggerAutoEnable(String triggerName, boolean b)
            throws IllegalTriggerStateException,
            ServiceConfigurationException {
        try {
            invokeOperation(
                    SLServiceCall.Operation.SET_TRIGGER_AUTO_ENABLE,
                    new Object[] { triggerName, Boolean.valueOf(b) });
        } catch (Exception ex) {
            throw new ServiceConfigurationException(ex);
        }
    }

    /**
     * Converts an accessor failure into a configuration exception that carries only the message,
     * so the original cause is not chained.
     */
    protected Object invokeOperationServiceWithException(SLServiceCall.Operation operation, Object[] params) throws ServiceConfigurationException {
        try {
            return invokeOperation(operation, params);
        } catch(FabricComponentAccessorException e) {
            throw new ServiceConfigurationException(e.getMessage());
        }
    }

    /**
     * Uses error code 6011 and folds ServiceFrameworkException into an accessor exception, so
     * callers of this overload see only FabricComponentAccessorException.
     */
    protected Object invokeOperation(SLServiceCall.Operation operation, Object[] params) throws FabricComponentAccessorException {
        try {
            return invokeOperation(operation, params, 6011);
        } catch(ServiceFrameworkException e) {
            throw new FabricComponentAccessorException(6011, e);
        }
    }
        
    /**
     * Sends the operation as an SLServiceCall on the system event "e.sys.sl.ServiceCall" with
     * requestTimeout. Exceptions thrown by invokeRequest itself propagate unchanged.
     */
    protected Object invokeOperation(SLServiceCall.Operation operation, Object[] params, int errorCode) throws FabricComponentAccessorException, ServiceFrameworkException {
        // NOT catching any exceptions - MUST be handled from outside!
        SLResponse response = invokeRequest("e.sys.sl.ServiceCall",
                new SLServiceCall(operation, params), requestTimeout);
        // On a failed response the checks run in this order: the exception as an accessor
        // exception, its cause as one, the exception as a framework exception, and its cause as
        // one. Otherwise it is wrapped with errorCode. Example: a RuntimeException whose cause is
        // a ServiceFrameworkException leads to that cause being thrown.
        if (!response.isOK()) {
            if (response.getException() != null) {
                if(response.getException() instanceof FabricComponentAccessorException) {
                    throw (FabricComponentAccessorException)response.getException();
                }                
                if(response.getException().getCause() instanceof FabricComponentAccessorException) {
                    throw (FabricComponentAccessorException)response.getException().getCause();
                }                
                if(response.getException() instanceof ServiceFrameworkException) {
                    throw (ServiceFrameworkException)response.getException();
                }                
                if(response.getException().getCause() instanceof ServiceFrameworkException) {
                    throw (ServiceFrameworkException)response.getException().getCause();
                }                
                throw new FabricComponentAccessorException(
                        errorCode, response.getException());
            } else {
                // With no exception attached, the response text becomes the message of the wrapped
                // error.
                throw new FabricComponentAccessorException(
                        errorCode, response.getText());
            }
        }
        // On success the raw response object is returned for the caller to cast.
        return response.getObject();
    }

    /**
     * A plain field write with no synchronization.
     */
    public void setParentSession(Session session) {
        this.parentSession = session;
    }

    public Session getParentSession() {
        return this.parentSession;
    }
}
