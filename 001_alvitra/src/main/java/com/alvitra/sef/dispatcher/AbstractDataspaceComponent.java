/*
 * Base class for dataspace components that run on a local fabric component under the CTX_DATASPACE
 * model. init() runs these steps in a fixed order. When isComponent is set, it builds the
 * accessors pool, binds the component to the runtime context and loads the package manifest. It
 * then initializes collection factories and authenticates the owner. For real components it
 * finally installs proxies for SL file and audio system requests, and destroy() undoes this in
 * reverse. Event triggers are kept by name in a shared map: compiling creates them and enabling
 * registers a dispatcher consumer for them. Most raise, acknowledge and consumer calls pass to the
 * dispatcher or superclass, adding debug traces, metaset selector resolution or source-flow
 * records.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.mf.DataspaceSessionManager;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.ds.utils.SourceEventFlowDataImpl;
import com.alvitra.lib.selector.SelectorExternalDataSource;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.advisory.ComponentStateChangeAdvisory;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventRequestConsumer;
import com.alvitra.sef.EventTrigger;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.IllegalComponentStateException;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;
import com.alvitra.sef.advisories.StateAdvisoryFactory;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.pool.AccessorsPool;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.slex.SemanticLexiconProcessor;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Subclasses supply the owner name, collection factories, advisory definitions, the per-trigger
 * enable and disable hooks, and the actionable event id for each trigger.
 */
public abstract class AbstractDataspaceComponent extends LocalFabricComponent
    implements DataspaceComponent, EventTriggerManagerDelegate {

    /**
     * When false, init() skips pool creation, context binding, manifest loading and request
     * proxies, but still initializes collection factories and authenticates. destroy() then skips
     * manifest unload and unbind. authenticate() reads context, so context must already be set by
     * other means in that case.
     */
    protected boolean isComponent = true;
    /**
     * Keyed by the name each trigger reports after init, so a second trigger with the same name
     * replaces the first. Transient, like the other runtime fields, so Java serialization leaves
     * it out.
     */
    protected transient Map<String, EventTrigger> eventTriggers = new HashMap<String, EventTrigger>();
    /**
     * Null until something assigns it; bindAdvisories() dereferences it, so it must be set before
     * that call.
     */
    protected transient StateAdvisoryFactory advisoriesFactory = null;

    /**
     * Created by createSessionManager() and cleared by destroySessionManager();
     * getSessionManager() returns null outside that window.
     */
    protected transient DataspaceSessionManager sessionManager = null;

    protected transient SemanticLexiconProcessor lexiconProcessor = null;

    /**
     * The enum form of the type; the constructor also stores its name() string through setType for
     * the generic component layer.
     */
    private DataspaceType type;

    /**
     * Fixes type, name and CTX_DATASPACE model at construction; setName may reject the name with
     * FabricNamingException before the object is usable.
     */
    public AbstractDataspaceComponent(DataspaceType type, String name) throws FabricNamingException {
        super();
        this.type = type;
        setType(type.name());
        setName(name);
        setModel(ComponentModel.CTX_DATASPACE);
    }

    @Override
    public DataspaceType getDataspaceType() {
        return type;
    }

    /**
     * Final so subclasses cannot reorder the steps. The pool is built against
     * DataspaceStoreManager's runtime context before the context field is assigned from the same
     * source, and initInternal receives that context's datagram prototype cache.
     */
    protected final void init() throws IllegalComponentStateException {
        try {
            if (isComponent) {
                accessorsPool = new AccessorsPool(this, DataspaceStoreManager.getRuntimeContext());
                accessorsPool.init();
                context = DataspaceStoreManager.getRuntimeContext();
                initInternal(context.getDatagramPrototypeCache());

                try {
                    // A bind failure becomes a DataspaceException whose message is "Dataspace
                    // opening failed." followed directly by the cause's message, with no
                    // separator.
                    context.bind(this);
                } catch (RuntimeContextException e) {
                    throw new DataspaceException("Dataspace opening failed." + e.getMessage());
                }

                // The manifest manager is created and then loaded; a load failure is wrapped with
                // its cause kept (see loadPackageManifest).
                initPackageManifestManager();
                loadPackageManifest();
            }

            // Runs for both components and non-components, after binding when binding happens.
            initializeCollectionFactories();

            // Owner binding depends on context.securityManagerImpl, so it has to follow context
            // assignment.
            authenticate();
            if (isComponent) {
                // Failures inside these two proxy builders are logged there and not rethrown, so
                // init() still completes if a proxy cannot be created.
                createSLFileRequestConsumerProxy();
                createSLAudioRequestConsumerProxy();
            }
        } catch (Exception e) {
            // Any failure from the steps above ends up here. Its stack trace is logged, and the
            // IllegalComponentStateException carries only the message, not the cause.
            Trace.logException(this, e, true);
            throw new IllegalComponentStateException(e.getMessage());
        }
    }

    /**
     * Order is session manager, then subclass teardown, then manifest unload and unbind by
     * contextId. Exceptions from the first two propagate to the caller. Exceptions from the last
     * block are only logged. If unloading the manifest throws, the unbind is skipped.
     */
    protected final void destroy() {
        destroySessionManager();
        destroyInternal();
        if (isComponent) {
            try {
                unloadPackageManifest();
                if (context != null) {
                    context.unbind(contextId);
                }
            } catch (Exception e) {
                Trace.logException(this, e, true);
                Trace.logError(this, "Unbinding component failed.");
            }
        }
    }

    /**
     * Looks the owner up by the subclass-provided name (second argument false). A User is bound as
     * a user and a Group as a group. Any other result, including null, binds nothing and raises no
     * error.
     */
    private void authenticate() throws Exception {
        ComponentOwner owner = context.securityManagerImpl.getComponentOwner(findCurrentOwnerName(), false);
        if (owner instanceof User)
            bindUser(context.securityManagerImpl, (User)owner);
        else if (owner instanceof Group)
            bindGroup(context.securityManagerImpl, (Group)owner);
    }
    
    /**
     * Re-runs owner binding, e.g. after the owner changed; any failure becomes a
     * DataspaceException that carries neither the cause nor its message.
     */
    public void reInitOwner() {
        try {
            authenticate();
        } catch (Exception e) {
            throw new DataspaceException("Dataspace owner re-initialization failed");
        }
    }
    
    protected abstract String findCurrentOwnerName();

    /**
     * Copies the flag from the runtime context, so context must be assigned before this runs.
     */
    @Override
    void initIsSecurityEnabled() {
        this.isSecurityEnabled = context.isSecurityEnabled();
    }

    private void loadPackageManifest() {
        try {
            // Wrapped below with the original exception as cause, unlike the bind failure in
            // init().
            manifestManager.load();

        } catch (Exception e) {
            throw new DataspaceException("Loading Dataspace Package Manifest failed. ", e);
        }
    }

    private void unloadPackageManifest() {
        // Null check lets destroy() run even when init() failed before the manifest manager was
        // created.
        if (manifestManager != null)
            manifestManager.destroy();
    }

    protected void createSessionManager() {
        // Built over the current context with this component as owner; destroy() tears it down
        // through destroySessionManager().
        sessionManager = new DataspaceSessionManager(context, this);
        sessionManager.init();
    }

    protected void destroySessionManager() {
        if (sessionManager != null) {
            // Nulling the field after destroy makes a repeated call a no-op.
            sessionManager.destroy();
            sessionManager = null;
        }
    }

    /**
     * Package-private; the declared return type is the abstract session manager, and the result is
     * null when none is active.
     */
    AbstractSessionManager getSessionManager() {
        return sessionManager;
    }

    protected abstract void initializeCollectionFactories();

    public StateAdvisoryFactory getAdvisoriesFactory() {
        return advisoriesFactory;
    }

    @Override
    public void compileEventTrigger(String triggerName) throws EventTriggerCompileException,
        IllegalTriggerStateException {
        // Definition lookup, creation and optional auto-enable. Configuration and dispatcher
        // errors are logged, not thrown. Because createEventTrigger swallows its own failures, a
        // failed creation leaves no map entry, and enableEventTrigger then quietly does nothing.
        try {
            EventTriggerDefinition triggerDefinition = getEventTriggerDefinition(triggerName);
            createEventTrigger(triggerDefinition);
            if (triggerDefinition.isAutoEnable()) {
                enableEventTrigger(triggerName);
            }
        } catch (ServiceConfigurationException e) {
            Trace.logError(this, e.getMessage());
        } catch (FabricEventDispatcherException e) {
            Trace.logError(this, e.getMessage());
        }
    }

    public abstract List<StateAdvisoryDefinition> getStateAdvisoryDefinitions();

    protected void createEventTrigger(EventTriggerDefinition definition) throws FabricEventDispatcherException {
        // Any exception during construction or init is printed and swallowed, so the trigger is
        // simply absent from eventTriggers and the caller gets no exception.
        try {
            AbstractEventTrigger trigger = new EventTriggerImpl(this);
            trigger.init(definition, context);
            // Registered under the name from the initialized trigger, which enable and disable use
            // as both the map key and the dispatcher consumer name.
            eventTriggers.put(trigger.getName(), trigger);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trigger bound to this component. Binding an event id records a non-system source event flow
     * of kind DATASPACE_EVENT_TRIGGER named after the trigger with its scope. Unbinding removes
     * that flow. The exception hooks intentionally do nothing.
     */
    private class EventTriggerImpl extends AbstractEventTrigger {

        protected EventTriggerImpl(AbstractFabricComponent component) {
            super(component);
        }

        @Override
        void onBindEvent(String eventId) {
            // component is the owner passed to the super constructor, i.e. the enclosing dataspace
            // component.
            component.addSourceEventFlow(eventId, EventFlowEntity.DATASPACE_EVENT_TRIGGER, getName(), getEventScope(),
                false);
        }

        @Override
        void onUnbindEvent(String eventId) {
            component.removeSourceEventFlow(eventId, EventFlowEntity.DATASPACE_EVENT_TRIGGER, getName());
        }

        @Override
        protected void onInvalidateException(String excpId) {
        }

        @Override
        protected void onDisableException() {
        }
    }

    @Override
    public void enableEventTrigger(final String triggerName) {
        // Unknown names and triggers already ENABLED are ignored, so repeated calls are harmless.
        EventTrigger trigger = eventTriggers.get(triggerName);
        if (trigger != null && trigger.getState() != EventTriggerState.ENABLED) {
            // State first, then the subclass hook, then the dispatcher consumer. The trigger must
            // implement FabricEventListener or the cast below throws ClassCastException.
            trigger.enable();
            doEnableEventTrigger(triggerName);
            try {
                // The consumer is named after the trigger so disableEventTrigger can drop it by
                // the same name. A creation failure is only logged and leaves the trigger marked
                // ENABLED without a consumer.
                dispatcher.createActionableConsumer(triggerName, (FabricEventListener)trigger,
                    getTriggerActionableEventId(triggerName), trigger.getEventSelector());
            } catch (FabricEventDispatcherException ex) {
                Trace.logException(this, ex, true);
            }
        }
    }

    @Override
    public void disableEventTrigger(String triggerName) {
        EventTrigger trigger = eventTriggers.get(triggerName);
        // Only an ENABLED trigger is disabled; the steps mirror enableEventTrigger in reverse:
        // state, dispatcher consumer, subclass hook.
        if (trigger != null && trigger.getState() == EventTriggerState.ENABLED) {
            trigger.disable();

            try {
                // A drop failure is logged and the subclass hook still runs.
                dispatcher.dropConsumer(triggerName);
            } catch (FabricEventDispatcherException ex) {
                Trace.logException(this, ex, true);
            }

            doDisableEventTrigger(triggerName);
        }
    }

    protected abstract void doEnableEventTrigger(String triggerName);

    protected abstract void doDisableEventTrigger(String triggerName);

    /**
     * Supplies the event id the actionable consumer of the named trigger listens on.
     */
    protected abstract String getTriggerActionableEventId(String name);

    @Override
    public void raiseSystemAdvisory(AdvisoryEventDatagram event) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        // Straight pass-through; unlike raiseAdvisory and the scoped raiseEvent, the system
        // variants add no debug trace.
        super.raiseSystemAdvisory(event);
    }

    @Override
    public void raiseSystemEvent(ImmutableEventDatagram event) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        super.raiseSystemEvent(event);
    }

    @Override
    public void raiseAdvisory(AdvisoryEventDatagram event) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        Trace.logDebug(this, "raiseAdvisory(" + event.getEventId() + ")");
        super.raiseAdvisory(event);
    }

    @Override
    public void raiseEvent(ImmutableEventDatagram event, long timeToLive) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        super.raiseEvent(event, timeToLive);
    }

    @Override
    public void raiseEvent(ImmutableEventDatagram event, EventScope scope, long timeToLive)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        Trace.logDebug(this, "raiseEvent(" + event.getEventId() + ")");
        super.raiseEvent(event, scope, timeToLive);
    }

    public void raiseException(ExceptionEventDatagram event) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        // Goes to the dispatcher directly with INHERITED scope, bypassing the superclass.
        dispatcher.raiseException(event, EventScope.INHERITED);
    }

    public void raiseActionableEvent(ImmutableEventDatagram event, long timeout) throws FabricEventSourceException,
        FabricEventException {
        Trace.logDebug(this, "raiseActionableEvent(" + event.getEventId() + ")");
        // Only an EventDatagram gets its id set, on the passed event itself, to "e.action." plus
        // the old id. For example "orders.new" becomes "e.action.orders.new". Other datagrams are
        // raised with their id unchanged.
        if (event instanceof EventDatagram) {
            try {
                FabricEventSourceFactoryImpl.setEventId(event, "e.action." + event.getEventId());
            } catch (SDOFormatException e) {
                // On a format error the stack trace is printed and the event is still raised with
                // whatever id it has.
                e.printStackTrace();
            }
        }
        dispatcher.raiseActionableEvent(event, timeout);
    }

    public void acknowledgeEvent(EventDatagram sourceEvent, boolean withSourceData, AcknowledgeAction action,
        String recipientId, EventScope scope, long timeout) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        Trace.logDebug(this, "acknowledgeEvent(" + sourceEvent.getEventId() + "):" + "WithSourceData="
            + withSourceData + "; " + "AcknowledgeAction=" + action + "; " + "RecipientId=" + recipientId);
        // The scope and timeout are passed to the dispatcher as given.
        dispatcher.acknowledgeEvent(sourceEvent, withSourceData, action, recipientId, scope, timeout);
    }

    public void acknowledgeAndForward(EventDatagram sourceEvent, boolean withSourceData, AcknowledgeAction action,
        String recipientId, long timeout) throws FabricEventSourceException {
        Trace.logDebug(this, "acknowledgeAndForward(" + sourceEvent.getEventId() + "):" + "WithSourceData="
            + withSourceData + "; " + "AcknowledgeAction=" + action + "; " + "RecipientId=" + recipientId);
        // Unlike acknowledgeEvent there is no scope argument, and only FabricEventSourceException
        // is declared.
        dispatcher.acknowledgeAndForward(sourceEvent, withSourceData, action, recipientId, timeout);
    }

    @Override
    public AcknowledgementEvent raiseRequest(EventDatagram requestEvent,
        RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeout)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        // toString() on both strategies means a null strategy throws NullPointerException before
        // any request is raised.
        Trace.logDebug(this, "raiseRequest(" + requestEvent.getEventId() + "): " + "DistributionStrategy= "
            + distributionStrategy.toString() + "; " + "MatchStrategy=" + matchStrategy.toString());
        return super.raiseRequest(requestEvent, distributionStrategy, matchStrategy, timeout);
    }

    @Override
    public ImmutableEventDatagram raiseRequest(RequestConsumerReference consumer, ImmutableEventDatagram request,
        long timeout) throws FabricEventSourceException, FabricUnboundEventException, FabricRequestException {
        // Direct request to one known consumer reference; the trace shows only the request id.
        Trace.logDebug(this, "raiseRequest(" + request.getEventId() + "): ");
        return super.raiseRequest(consumer, request, timeout);
    }

    @Override
    public AcknowledgementEvent raiseSystemRequest(EventDatagram requestEvent,
        RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeout)
        throws FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        // Pass-through without trace, matching the other system variants.
        return super.raiseSystemRequest(requestEvent, distributionStrategy, matchStrategy, timeout);
    }

    public void raiseAcknowledgement(AcknowledgementEvent event, long timeout) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException {
        // Traced against the class rather than this instance, then raised through the dispatcher
        // with INHERITED scope.
        Trace.logDebug(AbstractDataspaceComponent.class, "raiseAcknowledgement(" + event.getEventId() + ")");
        dispatcher.raiseAcknowledgement(event, EventScope.INHERITED, timeout);
    }

    /**
     * Method is used to resolve metaset properties in event selector.
     *
     * @param eventSelector
     *            selector string expression
     * @return resolved selector string expression
     */
    @SuppressWarnings("unchecked")
    private String resolveSelectorMetasetProperties(String eventSelector) {
        // Without a metaset the selector is returned untouched.
        Metaset ms = getMetaset();
        if (ms != null) {
            // Unchecked cast of the metaset values. String values are replaced in this same map by
            // their single-quoted form, so they drop into a selector as string literals;
            // non-strings are inserted by their string form.
            Map<String, Object> vals = (Map<String, Object>) ms.getValues();
            for (String key : vals.keySet()) {
                Object obj = vals.get(key);
                if (obj instanceof String) {
                    vals.put(key, "'" + (String)vals.get(key) + "'");
                }
            }

            // Placeholders look like $metaset:{key} with the substitutor's default "}" suffix.
            // With region=EU the selector "region = $metaset:{region}" becomes "region = 'EU'".
            // Placeholders with no matching key stay as written.
            StrSubstitutor sub = new StrSubstitutor(vals);
            sub.setVariablePrefix("$metaset:{");
            eventSelector = sub.replace(eventSelector);
        }
        return eventSelector;
    }


    public EventConsumer createEventConsumer(final String consumerName, final FabricEventListener listener,
        final String eventFilter, final String eventSelector, final EventScope scope, boolean internal)
        throws FabricEventDispatcherException {
        // The selector is resolved against the metaset before the dispatcher sees it.
        return dispatcher.createEventConsumer(consumerName, listener, eventFilter,
            resolveSelectorMetasetProperties(eventSelector), scope, internal);
    }

    public EventRequestConsumer createRequestConsumer(final String consumerName, final FabricRequestListener listener,
        final EventScope scope) throws FabricEventDispatcherException {
        // Request consumers take no filter or selector, so no metaset resolution applies.
        return dispatcher.createRequestConsumer(consumerName, listener, scope);
    }

    public EventAsyncConsumer createActionableEventAsyncConsumer(final String consumerName,
        final FabricEventListener listener, final String eventFilter, final String eventSelector)
        throws FabricEventDispatcherException {
        // Unlike createEventConsumer and createEventAsyncConsumer, the selector goes to the
        // dispatcher unresolved, so $metaset:{...} placeholders reach it as literal text.
        return dispatcher.createActionableAsyncConsumer(consumerName, listener, eventFilter, eventSelector);
    }

    public EventAsyncConsumer createEventAsyncConsumer(final String consumerName, final FabricEventListener listener,
        final String eventFilter, final String eventSelector, EventScope eventScope, boolean internal)
        throws FabricEventDispatcherException {
        // Same metaset resolution as createEventConsumer, for the asynchronous consumer.
        return dispatcher.createEventAsyncConsumer(consumerName, listener, eventFilter,
            resolveSelectorMetasetProperties(eventSelector), eventScope, internal);
    }

    public void dropConsumer(final String consumerId) throws FabricEventDispatcherException {
        dispatcher.dropConsumer(consumerId);
    }

    public EventAsyncConsumer getEventAsyncConsumer(final String consumerName) {
        return dispatcher.getEventAsyncConsumer(consumerName);
    }

    @Override
    public void bindProducerFor(String eventId) throws FabricEventDispatcherException {
        // First flag false marks a non-system binding; the system variants below pass true. No
        // source flow is recorded by this overload.
        boundEventIds.bindEventId(eventId, false, false);
    }

    public void bindProducerFor(String eventId, SourceEventFlowData flowData)
        throws FabricEventDispatcherException {
        // Binds first, then records the source flow when flowData is present.
        boundEventIds.bindEventId(eventId, false, false);
        addSourceEventFlow(eventId, flowData, false);
    }

    @Override
    public void bindProducerForSystem(String eventId) throws FabricEventDispatcherException {
        // System binding without any source-flow record.
        boundEventIds.bindEventId(eventId, true, false);
    }

    public void bindProducerForSystem(String eventId,
        SourceEventFlowData flowData) throws FabricEventDispatcherException {
        boundEventIds.bindEventId(eventId, true, false);
        addSourceEventFlow(eventId, flowData, true);
    }

    private void addSourceEventFlow(String eventId, SourceEventFlowData flowData, boolean isSystem) {
        // A null flowData records nothing. Otherwise its entity, name, scope and parameters are
        // unpacked into the parameterised overload with the given system flag.
        if (flowData != null)
            addSourceEventFlow(eventId, flowData.getEntity(), flowData.getEntityName(), flowData.getEntityScope(),
                flowData.getEntityParameters(), isSystem);
    }

    @Override
    public void unbindProducerFor(String eventId) {
        boundEventIds.unbindEventId(eventId, false);
    }

    public void unbindProducerFor(String eventId, SourceEventFlowData flowData) {
        // Unbinds as non-system, then removes the flow matching the entity and name, when flowData
        // is given.
        boundEventIds.unbindEventId(eventId, false);
        if (flowData != null)
            removeSourceEventFlow(eventId, flowData.getEntity(), flowData.getEntityName());
    }

    @Override
    public boolean isBoundEventId(String eventId) {
        return boundEventIds.isEventIdBound(eventId);
    }

    public User authenticateUser(String username, String password) throws SecurityManagerException {
        // Plain-text password authentication through the security manager with this component as
        // the requesting party; the two extra arguments are passed as null.
        return context.securityManagerImpl.authenticate(AuthenticationType.PASSWORD_PLAIN_TEXT, username, password,
            null, null, this);
    }

    protected void bindAdvisories() throws DataspaceComponentException {
        try {
            // Both advisory event ids are bound as system producers with DATASPACE_EVENT_ADVISORY
            // flow data and no name, scope or parameters.
            bindProducerForSystem("advisory.ds.notif",
                new SourceEventFlowDataImpl(EventFlowEntity.DATASPACE_EVENT_ADVISORY, null, null, null));
            bindProducerForSystem("advisory.component.StateChange",
                new SourceEventFlowDataImpl(EventFlowEntity.DATASPACE_EVENT_ADVISORY, null, null, null));
        } catch (FabricEventDispatcherException e) {
            // Dispatcher failures are rethrown with their error code kept.
            throw new DataspaceComponentException(e.getErrorCode(), e);
        }

        // advisoriesFactory must be non-null here, since its advisory names are read after
        // binding.
        if (advisoriesFactory.listAdvisoryNames().size() > 0) {
        }
    }

    public SourceEventFlowImpl addSourceEventFlow(String eventId, EventFlowEntity entity, String entityName,
        EventScope entityScope) {
        // Convenience overload: non-system, no entity parameters.
        return addSourceEventFlow(eventId, entity, entityName, entityScope, false);
    }

    @Override
    public SourceEventFlowImpl addSourceEventFlow(String eventId, EventFlowEntity entity, String entityName,
        EventScope entityScope, boolean isSystem) {
        return super.addSourceEventFlow(eventId, entity, entityName, entityScope, isSystem);
    }

    public SourceEventFlowImpl addSourceEventFlow(String eventId, EventFlowEntity entity, String entityName,
        EventScope entityScope, HashMap<String, String> entityParameters) {
        // Non-system form of the parameterised overload below.
        return addSourceEventFlow(eventId, entity, entityName, entityScope, entityParameters, false);
    }

    public SourceEventFlowImpl addSourceEventFlow(String eventId, EventFlowEntity entity, String entityName,
        EventScope entityScope, HashMap<String, String> entityParameters, boolean isSystem) {
        // Parameters are attached only when the superclass returns a flow; on null the parameters
        // are dropped and null is returned.
        SourceEventFlowImpl result = addSourceEventFlow(eventId, entity, entityName, entityScope, isSystem);
        if (result != null)
            result.setEntityParameters(entityParameters);

        return result;
    }

    public void addSinkEventFlow(EventFlowEntity entity, String entityName, EventConsumer consumer) {
        // Defaults to a non-system sink flow.
        addSinkEventFlow(entity, entityName, consumer, false);
    }

    public void addSinkEventFlow(EventFlowEntity entity, String entityName, EventConsumer consumer,
        boolean isSystem) {
        // Consumers that are not AbstractFabricConsumer are ignored. The cast makes Java pick the
        // superclass overload taking AbstractFabricConsumer, so this call does not recurse into
        // this method.
        if (consumer instanceof AbstractFabricConsumer) {
            addSinkEventFlow(entity, entityName, (AbstractFabricConsumer)consumer, isSystem);
        }
    }

    @Override
    public void removeSourceEventFlow(String eventId, EventFlowEntity entity, String entityName) {
        super.removeSourceEventFlow(eventId, entity, entityName);
    }

    @Override
    public AccessorsPool getAccessorsPool() {
        return super.getAccessorsPool();
    }

    @Override
    public DataspaceAccessor createDataspaceAccessor(DataspaceType dataspaceType, String dataspaceName)
        throws FabricComponentAccessorException {
        // Plain delegations to the superclass.
        return super.createDataspaceAccessor(dataspaceType, dataspaceName);
    }

    @Override
    public DataspaceAccessor createDataspaceAccessor(String serviceNodeName, DataspaceType dataspaceType,
        String dataspaceName) throws FabricComponentAccessorException {
        return super.createDataspaceAccessor(serviceNodeName, dataspaceType, dataspaceName);
    }

    @Override
    public ServiceAccessor createServiceAccessor(String serviceClassId, String serviceId)
        throws FabricComponentAccessorException {
        return super.createServiceAccessor(serviceClassId, serviceId);
    }

    @Override
    public ServiceAccessor createServiceAccessor(String serviceNodeName, String serviceClassId, String serviceId)
        throws FabricComponentAccessorException {
        return super.createServiceAccessor(serviceNodeName, serviceClassId, serviceId);
    }

    public FabricConnection getSystemConnection() {
        // Taken from DataspaceManager's static context, not from this component's context field.
        // That context must be an AbstractRuntimeContext, or the cast throws ClassCastException.
        return ((AbstractRuntimeContext)DataspaceManager.getContext()).getSystemConnection();
    }

    public void forwardEvent(EventDatagram edt) {
        // Requires a non-empty forwardTo. The event's own id is replaced by it, e.g. forwardTo
        // "audit.copy" makes the id "audit.copy". The component binds as producer for that id only
        // for the duration of the raise, with time-to-live -1.
        if (edt.getForwardTo() != null && edt.getForwardTo().length() != 0) {
            try {
                FabricEventSourceFactoryImpl.setEventId(edt, edt.getForwardTo());
                bindProducerFor(edt.getForwardTo());
                super.raiseEvent(edt, -1);
                unbindProducerFor(edt.getForwardTo());
            } catch (Exception e) {
                throw new DataspaceException("Raising event on [" + edt.getForwardTo() + "]. Cause: "
                    + e.getMessage());
            }
        } else
            throw new DataspaceException("ForwardTo eventId does not set for event.");
    }

    @Override
    protected void setState(ComponentState state) {
        // Every state change made through setState is followed by a state-change advisory, after
        // the superclass has recorded the new state.
        super.setState(state);
        sendStateChangeAdvisory(state);
    }

    /**
     * onRename() method is invoked when component name has been changed.
     * For dataspace we don't need to report this change anywhere.
     */
    public void onRename() {}

    public void sendStateChangeAdvisory(ComponentState state) {
        // No dispatcher means no advisory; this lets setState run before the dispatcher exists.
        if (dispatcher != null) {
            try {
                ComponentStateChangeAdvisory advisory = new ComponentStateChangeAdvisory();
                advisory.setState(state);
                // The message reads like "Dataspace 'T.orders' state changed to S." for type T,
                // name orders and state S.
                advisory
                    .setMessage("Dataspace '" + getType() + "." + getName() + "' state changed to " + state.name() + ".");
                dispatcher.raiseSystemAdvisory(advisory, EventScope.INHERITED);
            } catch (Exception e) {
                // Failures are logged and not rethrown, so raising the advisory never blocks the
                // state change.
                Trace.logException(this, e, false);
            }
        }
    }

    protected SelectorExternalDataSource getSelectorDataSource() {
        // Requires a dispatcher; the source comes straight from it.
        return dispatcher.getSelectorDataSource();
    }

    protected void createSLFileRequestConsumerProxy() {
        // Looks up the system request consumer by the name SLFileMessage defines. A new one is
        // registered only when none exists under that name, so an existing consumer is reused.
        // Errors are logged with the consumer and dataspace names and not rethrown.
        String fileRequestConsumerName = SLFileMessage.getRequestConsumerName();
        try {
            EventRequestConsumer requestConsumer = getSystemRequestConsumer(fileRequestConsumerName);
            if (requestConsumer == null) {
                createSystemRequestConsumer(fileRequestConsumerName, new SLFileMessageListenerProxy(),
                    EventScope.INHERITED);
            }
        } catch (Exception e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Creation of file request consumer '" + fileRequestConsumerName + "' for dataspace '"
                + getName() + "' failed.");
        }
    }

    EventRequestConsumer getSystemRequestConsumer(final String consumerName) throws FabricConnectionException {
        // Package-private helpers used by the proxy builders; both go straight to the dispatcher's
        // system-consumer API.
        return dispatcher.getSystemRequestConsumer(consumerName);
    }

    EventRequestConsumer createSystemRequestConsumer(final String consumerName, final FabricRequestListener listener,
        final EventScope eventScope) throws FabricConnectionException, FabricEventDispatcherException {

        return dispatcher.createSystemRequestConsumer(consumerName, listener, eventScope);
    }

    /**
     * The class represents request listener which is responsible
     * for handling of systems requests for file retrieves
     * with SLFileMessage as payload.
     */
    class SLFileMessageListenerProxy implements FabricRequestListener {

        public SLFileMessageListenerProxy() {
        }

        @Override
        public ImmutableEventDatagram onRequest(ImmutableEventDatagram request) throws FabricRequestException {
            // Only OpaqueDatagram requests are handled; any other type is rejected with its simple
            // class name in the message.
            if (request instanceof OpaqueDatagram) {
                try {
                    // The payload must be an SLFileMessage; a ClassCastException here is caught
                    // below and wrapped like any other failure.
                    SLFileMessage payload = (SLFileMessage)((OpaqueDatagram)request).getData();
                    //Find the accessor bound to the requested resource session
                    //and forward the message through its parent session.
                    AbstractComponentAccessor accessor = (AbstractComponentAccessor)accessors.values()
                        .stream()
                        .filter(a -> (a.getSession() != null
                            && a.getSession().getName().startsWith(payload.getResourceName() + ":") && a.getSession()
                            .getSessionName()
                            .equals(payload.getSessionName())))
                        .findAny()
                        .orElse(null);

                    // The match needs a session whose name starts with the resource name plus ":"
                    // and whose session name equals the payload's. Resource "store" matches
                    // "store:1" but not "storeX:1". With several matches, findAny may return any
                    // one of them.
                    if (accessor != null) {
                        // The matched accessor must also implement AccessorParentSessionLink; the
                        // request is relayed through its parent session.
                        AccessorParentSessionLink accessorParentSessionLink = (AccessorParentSessionLink)accessor;
                        if (accessorParentSessionLink.getParentSession() != null) {
                            // The remote raiser targets the parent session's component and SL
                            // session name, is opened, and is then given the payload together with
                            // the payload's own timeout.
                            SLFileMessageRaiserRemote raiserRemote = new SLFileMessageRaiserRemote(
                                accessorParentSessionLink.getParentSession().getComponentName(),
                                accessorParentSessionLink.getParentSession().getSLSessionName(), null);
                            raiserRemote.open();
                            SLFileMessage responsePayload = raiserRemote.raise(payload, payload.getTimeout());

                            // The reply payload from the parent session is wrapped in a response
                            // event, with null as the first argument.
                            return SLFileMessageListener.createSLFileMessageResponseEvent(null, responsePayload);
                        } else {
                            throw new Exception("Accessor corresponding to session '" + payload.getSessionName() +
                                "' on resource '" + payload.getResourceName() + "' doesn't have parent session link.");
                        }
                    } else {
                        throw new Exception("Accessor corresponding to session '" + payload.getSessionName() +
                            "' on resource '" + payload.getResourceName() + "' not found.");
                    }
                } catch (Exception e) {
                    // A FileNotFoundException is passed back to the requester without being
                    // logged; every other failure is logged first. All failures reach the caller
                    // as FabricRequestException.
                    if (!(e instanceof FileNotFoundException))
                        Trace.logException(this, e, true);
                    throw new FabricRequestException(e);
                }
            } else {
                throw new FabricRequestException("Wrong event datagram '" + request.getClass().getSimpleName() +
                    "' received (expected 'OpaqueDatagram').");
            }
        }
    }

    protected void createSLAudioRequestConsumerProxy() {
        // Same lookup-or-create logic as the file proxy, using the consumer name SLAudioMessage
        // defines.
        String audioRequestConsumerName = SLAudioMessage.getRequestConsumerName();
        try {
            EventRequestConsumer requestConsumer = getSystemRequestConsumer(audioRequestConsumerName);
            if (requestConsumer == null) {
                createSystemRequestConsumer(audioRequestConsumerName, new SLAudioMessageListenerProxy(), EventScope.INHERITED);
            }
        } catch (Exception e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Creation of audio request consumer '" + audioRequestConsumerName + "' for dataspace '"
                + getName() + "' failed.");
        }
    }

    /**
     * The class represents request listener which is responsible
     * for handling of systems requests for audio retrieves
     * with SLAudioMessage as payload.
     */
    class SLAudioMessageListenerProxy implements FabricRequestListener {

        public SLAudioMessageListenerProxy() {
        }

        @Override
        public ImmutableEventDatagram onRequest(ImmutableEventDatagram request) throws FabricRequestException {
            // Same flow as the file proxy: opaque check, accessor lookup by resource prefix and
            // session name, then relay through the parent session.
            if (request instanceof OpaqueDatagram) {
                try {
                    SLAudioMessage payload = (SLAudioMessage)((OpaqueDatagram)request).getData();
                    //Find the accessor bound to the requested resource session
                    //and forward the message through its parent session.
                    AbstractComponentAccessor accessor = (AbstractComponentAccessor)accessors.values()
                        .stream()
                        .filter(a -> (a.getSession() != null
                            && a.getSession().getName().startsWith(payload.getResourceName() + ":") && a.getSession()
                            .getSessionName()
                            .equals(payload.getSessionName())))
                        .findAny()
                        .orElse(null);

                    // Matching rule as in the file proxy: session name prefix "resource:" plus an
                    // equal session name; any one of several matches may be used.
                    if (accessor != null) {
                        AccessorParentSessionLink accessorParentSessionLink = (AccessorParentSessionLink)accessor;
                        if (accessorParentSessionLink.getParentSession() != null) {
                            SLAudioMessageRaiserRemote raiserRemote = new SLAudioMessageRaiserRemote(
                                accessorParentSessionLink.getParentSession().getComponentName(),
                                accessorParentSessionLink.getParentSession().getSLSessionName(), null);
                            raiserRemote.open();
                            // The remote call uses the timeout carried by the audio payload.
                            SLAudioMessage responsePayload = raiserRemote.raise(payload, payload.getTimeout());

                            return SLAudioMessageListener.createSLAudioMessageResponseEvent(null, responsePayload);
                        } else {
                            throw new Exception("Accessor corresponding to session '" + payload.getSessionName() +
                                "' on resource '" + payload.getResourceName() + "' doesn't have parent session link.");
                        }
                    } else {
                        throw new Exception("Accessor corresponding to session '" + payload.getSessionName() +
                            "' on resource '" + payload.getResourceName() + "' not found.");
                    }
                } catch (Exception e) {
                    // Unlike the file proxy, every failure is logged here, including
                    // FileNotFoundException, before being wrapped.
                    Trace.logException(this, e, true);
                    throw new FabricRequestException(e);
                }
            } else {
                throw new FabricRequestException("Wrong event datagram '" + request.getClass().getSimpleName() +
                    "' received (expected 'OpaqueDatagram').");
            }
        }
    }

}
