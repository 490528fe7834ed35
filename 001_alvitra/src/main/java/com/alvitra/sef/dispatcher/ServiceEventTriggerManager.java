/*
 * Manages a service's event triggers and keeps two stores in step: the trigger syntax store
 * (SYSLDEF, through EventTriggerSyntaxStore) and the trigger list in the service configuration
 * object (SCO). It also uses an in-memory cache of parsed definitions and trigger instances. Add
 * and alter parse and validate the syntax, write it to SYSLDEF, then add it to the SCO, undoing
 * both if saving fails. Enable and disable first persist the AutoEnable flag, then load or unload
 * the trigger: AFTER triggers through a dispatcher consumer and sink event flow, BEFORE triggers
 * through the event handler's invoke delegate. Errors are recorded per trigger name and raise the
 * service suspect state for auto-enabled triggers.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.sef.service.mf.impl.AlterEventTriggerOperationImpl;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Package-private delegate bound to one service context; it mutates that context's configuration
 * object in place, so every SCO change here must be followed by saveSco to reach storage.
 */
class ServiceEventTriggerManager implements EventTriggerManagerDelegate {

    protected ServiceContextImpl serviceContext;
    /**
     * Taken from the context once at construction; add, remove and enable calls mutate it directly
     * and only saveSco persists it.
     */
    protected ServiceConfigurationObject sco;

    /**
     * Built with a reference back to this manager, so cache operations can call into it.
     */
    private ServiceEventTriggersCache cache;

    /**
     * Last error per trigger name, consulted by getLastError and getTriggerState only when no
     * trigger instance is cached; cleared on enable, successful validation, remove and removeAll.
     */
    private Map<String, String> lastErrors = new HashMap<>();

    ServiceEventTriggerManager(ServiceContextImpl serviceContext) {
        this.serviceContext = serviceContext;
        this.sco = serviceContext.getServiceConfiguration();
        this.cache = new ServiceEventTriggersCache(this);
    }

    @Override
    public synchronized List<String> listEventTriggers() {
        // Sorted, de-duplicated union of both stores, so a trigger present in SYSLDEF and in the
        // SCO is listed once.
        Set<String> result = new TreeSet<>();
        try {
            result.addAll(EventTriggerSyntaxStore.listTriggers(serviceContext));
        } catch (ServiceConfigurationException exception) {
            // A SYSLDEF read failure is only logged; the SCO names are still returned.
            serviceContext.logError("Failed to list event triggers from SYSLDEF. Cause: " + exception.getMessage());
        }
        result.addAll(sco.listEventTriggers());
        return new ArrayList<>(result);
    }

    @Override
    public synchronized EventTriggerData getEventTriggerData(final String triggerName) throws ServiceConfigurationException {
        return sco.getEventTriggerData(triggerName);
    }

    @Override
    public synchronized boolean hasEventTriggers() {
        return sco.hasEventTriggers();
    }

    @Override
    public synchronized boolean existsEventTrigger(final String triggerName) {
        return sco.existsEventTrigger(triggerName);
    }

    @Override
    public synchronized EventTriggerDefinition getEventTriggerDefinition(final String triggerName) throws ServiceConfigurationException {
        return cache.getOrCreateEventTriggerDefinition(triggerName);
    }

    @Override
    public synchronized List<EventTriggerDefinition> getEventTriggerDefinitions() {
        return cache.getOrCreateEventTriggerDefinitions();
    }

    /**
     * Adds a new event trigger definition.
     *
     * @param triggerSyntax Trigger definition syntax
     * @throws ServiceConfigurationException
     */
    @Override
    public synchronized void addEventTrigger(String triggerSyntax) throws ServiceConfigurationException {
        // The syntax is parsed first only to read the trigger name from it; nothing is written
        // until the name is checked against both stores.
        EventTriggerDefinition definition = cache.tryParseEventTriggerDefinition(null, triggerSyntax, false);
        String triggerName = definition.getName();
        boolean existsInSysldef = EventTriggerSyntaxStore.isSyntaxExists(serviceContext, triggerName);
        boolean existsInSco = sco.existsEventTrigger(triggerName);
        // The both-stores case is tested first so its message names neither store; otherwise the
        // message names the single store holding the name, e.g. a name only in the SCO gives the
        // third message.
        if (existsInSysldef && existsInSco) {
            throw new ServiceConfigurationException("Trigger with name '" + triggerName + "' already exists. Remove it before adding.");
        }
        if (existsInSysldef) {
            throw new ServiceConfigurationException("Trigger with name '" + triggerName + "' already exists in SYSLDEF. Remove it before adding.");
        }
        if (existsInSco) {
            throw new ServiceConfigurationException("Trigger with name '" + triggerName + "' already exists in SCO. Remove it before adding.");
        }

        // Compilation and validation run before anything is written, so a trigger that fails here
        // leaves both stores untouched.
        AbstractEventTrigger trigger = cache.tryParseCompileAndValidateEventTrigger(definition);
        validateEventTrigger(trigger);

        alterAddEventTriggerInternal(trigger, definition.getFullSyntax());
        serviceContext.logInfo("Trigger '" + triggerName + "' added.");

        // Auto-enable goes through the full enable path, which also needs the service to be
        // running before the trigger is loaded.
        if (definition.isAutoEnable()) {
            enableEventTrigger(trigger.getName());
        }
    }

    /**
     * Alters a triggers with given name. This method doesnt know which properties are changed.
     * Alter principle of this method is simple - remove old trigger and creates the new one.
     *
     * @param triggerSyntax Trigger definition syntax
     * @throws ServiceConfigurationException
     */
    @Override
    public synchronized void alterEventTrigger(String triggerSyntax) throws ServiceConfigurationException {
        // The ALTER statement is rewritten as a create statement so the same parser can be used;
        // the parse flag here is true, unlike in addEventTrigger.
        triggerSyntax = AlterEventTriggerOperationImpl.replaceAlterWithCreate(triggerSyntax);
        EventTriggerDefinition definition = cache.tryParseEventTriggerDefinition(null, triggerSyntax, true);

        // The new definition is validated before the old trigger is removed, so a failure throws
        // with the old trigger still in both stores; the error is recorded against the existing
        // name.
        AbstractEventTrigger trigger = cache.tryParseCompileAndValidateEventTrigger(definition);
        validateEventTrigger(trigger);
        // Throws if the name is in neither store, so alter works only on an existing trigger.
        removeEventTrigger(definition.getName());

        alterAddEventTriggerInternal(trigger, definition.getFullSyntax());
        serviceContext.logInfo("Trigger '" + definition.getName() + "' altered.");

        if (definition.isAutoEnable()) {
            enableEventTrigger(trigger.getName());
        }
    }

    /**
     * Saves trigger syntax to SYSLDEF, adds trigger to SCO and saves SCO.
     * In case of error SCO/SYSLDEF stores are rolled back and exception is thrown.
     */
    private void alterAddEventTriggerInternal(AbstractEventTrigger trigger, String triggerSyntax) throws ServiceConfigurationException {
        EventTriggerDefinition definition = trigger.triggerScript.getDefinition();
        String triggerName = definition.getName();
        // Syntax is written first with the enable/disable flag stripped; the flag is instead kept
        // as AutoEnable in the SCO trigger data set just below.
        EventTriggerSyntaxStore.saveSyntax(serviceContext, triggerName, AlterEventTriggerOperationImpl.removeEnableDisableFlag(triggerSyntax));
        try {
            sco.addEventTrigger(triggerName);
            sco.getEventTriggerData(triggerName).setAutoEnable(definition.isAutoEnable());
            // Each event raised by a LOCAL trigger is registered as an actionable event in the SCO
            // unless already present; removeEventTrigger drops it again when no other LOCAL
            // trigger raises it.
            if (trigger.triggerScript.getDefinition().getEventScope() == EventScope.LOCAL) {
                for (String eventId : trigger.triggerScript.getDefinition().getRaisedEventIds()) {
                    if (!sco.existsActionableEvent(eventId)) {
                        sco.addActionableEvent(eventId);
                    }
                }
            }
            saveSco();
        } catch (ServiceConfigurationException exception) {
            serviceContext.logError("Failed to save SCO with added trigger '" + triggerName + "'. Cause: " + exception.getMessage());
            try {
                sco.removeEventTrigger(triggerName);
            } catch (Exception e) {
                serviceContext.logError("Failed to remove trigger '" + triggerName + "'. Cause: " + e.getMessage());
            }
            try {
                EventTriggerSyntaxStore.removeSyntax(serviceContext, triggerName);
            } catch (ServiceConfigurationException e) {
                serviceContext.logError("Failed to remove syntax for trigger '" + triggerName + "'. Cause: " + e.getMessage());
            }
            throw exception;
        }
    }

    /**
     * Sets the <b>AutoEnable</b> property and enables the trigger if the service is running.
     *
     * @param triggerName Name of the trigger to enable
     */
    @Override
    public synchronized void enableEventTrigger(final String triggerName) throws ServiceConfigurationException {
        // AutoEnable is set to true and saved before any check, so it stays true even when this
        // call then throws or the service is not running.
        enableEventTriggerData(triggerName, true);

        AbstractEventTrigger trigger = cache.getEventTrigger(triggerName);
        // A cached ENABLED instance makes the call throw, although AutoEnable has already been
        // persisted above.
        if (trigger != null && trigger.getState() == EventTriggerState.ENABLED) {
            throw new ServiceConfigurationException("Event trigger already in ENABLED state.");
        }
        // Event Trigger can be loaded and become in ENABLED state
        // if consumer exist in Quiesced state. That means that state from cache should be replaced.
        unloadEventTrigger(triggerName, true);
        // Any earlier recorded error is dropped here; validation below records a new one if the
        // trigger is still invalid.
        lastErrors.remove(triggerName); // Keep last error until enable is called

        // Builds a fresh instance from the stored definition, since the unload above removed the
        // cached one.
        trigger = cache.getOrCreateEventTriggerOrThrowException(triggerName);
        // throws ServiceConfigurationException and invalidates the trigger
        validateEventTrigger(trigger);

        // When not running, the trigger is left compiled with AutoEnable true, which
        // initializeAndEnableEventTriggers acts on when it runs.
        if (!serviceContext.isRunning()) {
            Trace.logInfo(this, "Service is not running. Doesn't enable trigger '" + triggerName + "'.");
            return;
        }

        if (trigger.getState() == EventTriggerState.INVALID) {
            throw new ServiceConfigurationException("Event trigger cannot be enabled when state is INVALID.");
        }

        // enable can leave the instance INVALID instead of throwing, so the state is checked
        // afterwards and the error recorded by name.
        trigger.enable();
        if (trigger.getState() == EventTriggerState.INVALID) {
            invalidateEventTriggerData(triggerName, trigger.getLastError());
            throw new ServiceConfigurationException(trigger.getLastError());
        }

        try {
            // Create consumer for AFTER triggers, register with the handler's invoke delegate for BEFORE triggers
            if (trigger.getTriggerActionTime() == TriggerActionTime.AFTER) {
                // The consumer subscribes to the prefixed id from getActionableEventId, e.g.
                // "e.action.x" for actionable id "x", while the sink flow is registered with the
                // unprefixed id and takes the trigger's scope or, if null, the service's scope.
                AbstractFabricConsumer consumer = serviceContext.dispatcher.createActionableConsumer(triggerName, trigger, getActionableEventId(trigger), null);
                SinkEventFlowImpl eventFlow = serviceContext.addSinkEventFlow(EventFlowEntity.SERVICE_EVENT_TRIGGER_AFTER, triggerName, trigger.getActionableEventId(), consumer, false);
                eventFlow.setEntityScope(trigger.getEventScope() != null ? trigger.getEventScope() : serviceContext.getEventScope());
                trigger.setEventFlow(eventFlow);
            } else { // BEFORE
                // Enable method should identify event handler from trigger definitions each time when it is invoked
                InvokeDelegate delegate = serviceContext.getInvokeDelegates().get(trigger.triggerScript.getDefinition().getEventHandlerName());
                // A handler known to the SCO may still lack an invoke delegate in the context;
                // that case fails here and is turned into an invalid trigger by the catch below.
                if (delegate == null) {
                    throw new EventTriggerCompileException("Unable to get event handler '" + trigger.triggerScript.getDefinition().getEventHandlerName() + "' invoke delegate. Event Trigger '" + triggerName + "' cannot be created.");
                }
                delegate.addBeforeEventTrigger(trigger);
                SinkEventFlowImpl eventFlow = serviceContext.addSinkEventFlow(EventFlowEntity.SERVICE_EVENT_TRIGGER_BEFORE, triggerName, trigger.getEventScope(), null, null, delegate.getEventHandler().getRequestEventId(), trigger.getEventSelector(), false);
                eventFlow.addEntityParameter("eventHandler", delegate.getEventHandler().getHandlerName());
                trigger.setEventFlow(eventFlow);
            }
        } catch (Exception exception) {
            trigger.disable();
            String error = "Trigger initialization failed. Cause: " + exception.getMessage();
            invalidateEventTriggerData(trigger, error);
            throw new ServiceConfigurationException(error);
        }
        serviceContext.logInfo("Trigger '" + triggerName + "' enabled.");
    }

    /**
     * <b>AutoEnable</b> property changes right away when disableEventTrigger is called.
     * That mean that disabled event trigger should stay disabled after <b>Service Restart</b> and
     * enabled event should stay enabled.
     * If event trigger doesn't exist in cache, disable/enable method just marks trigger
     * with right property in SCO for load on restart.
     *
     * @param triggerName Name of the trigger to disable
     */
    @Override
    public synchronized void disableEventTrigger(String triggerName) throws ServiceConfigurationException {
        // AutoEnable false is persisted first; the trigger is unloaded but kept in the cache, so
        // its instance and state remain visible to getTriggerState.
        enableEventTriggerData(triggerName, false);
        unloadEventTrigger(triggerName, false);
        resetSuspectState(triggerName);
        serviceContext.logInfo("Trigger '" + triggerName + "' disabled.");
    }

    /**
     * Creates and validates the event trigger without enabling it.
     *
     * @throws IllegalTriggerStateException - if trigger exists in ENABLED state.
     */
    @Override
    public synchronized void compileEventTrigger(String triggerName) throws EventTriggerCompileException, IllegalTriggerStateException {
        // Compiling only builds and validates the instance; AutoEnable and the dispatcher are not
        // touched.
        try {
            AbstractEventTrigger trigger = cache.getEventTrigger(triggerName);
            if (trigger != null && trigger.getState() == EventTriggerState.ENABLED) {
                throw new IllegalTriggerStateException("Event trigger cannot be compiled in ENABLED state.");
            }
            // Event Trigger can be loaded and become in ENABLED state
            // if consumer exist in Quiesced state. That means that state from cache should be replaced
            unloadEventTrigger(triggerName, true);

            trigger = cache.getOrCreateEventTriggerOrThrowException(triggerName); // throws exception
            validateEventTrigger(trigger);
            serviceContext.logInfo("Trigger '" + triggerName + "' initialized (and now in state " + getTriggerState(triggerName) + ").");
        } catch (ServiceConfigurationException error) {
            // Configuration failures surface as compile exceptions with the same message;
            // IllegalTriggerStateException passes through unchanged.
            throw new EventTriggerCompileException(error.getMessage());
        }
    }

    /**
     * removes from SEF + unloads from dispatcher + removes syntax from SYSLDEF store + remove from SCO by modifying list of tiggers
     */
    @Override
    public synchronized void removeEventTrigger(String triggerName) throws ServiceConfigurationException {
        // The trigger is unloaded but left in the cache here so its compiled definition can still
        // be read for the actionable event cleanup below.
        unloadEventTrigger(triggerName, false);
        AbstractEventTrigger trigger = cache.getEventTrigger(triggerName);
        if (trigger != null && trigger.getEventScope() == EventScope.LOCAL) {
            EventTriggerCompiledDefinition definition = trigger.triggerScript.getDefinition();
            for (String eventId : definition.getRaisedEventIds()) {
                if (sco.existsActionableEvent(eventId)) {
                    // An event stays registered if any other LOCAL compiled definition also raises
                    // it; e.g. with A and B both raising "ev1", removing A keeps ev1 and removing
                    // B afterwards drops it.
                    boolean lastUse = true;
                    for (EventTriggerDefinition def : getEventTriggerDefinitions()) {
                        if (!def.getName().equals(definition.getName()) && (def.getEventScope() == EventScope.LOCAL) && (def instanceof EventTriggerCompiledDefinition)) {
                            for (String defEventId : ((EventTriggerCompiledDefinition) def).getRaisedEventIds()) {
                                if (defEventId.equals(eventId)) {
                                    lastUse = false;
                                }
                            }
                        }
                    }
                    if (lastUse) {
                        sco.removeActionableEvent(eventId);
                    }
                }
                // saveSco is called once for each raised event id, whether or not that id was
                // removed.
                saveSco();
            }
        }
        // Cache, last error and suspect state are cleared before the existence check, so even a
        // call that throws leaves no state behind for the name.
        cache.removeEventTrigger(triggerName);
        lastErrors.remove(triggerName);
        resetSuspectState(triggerName);
        // Throws only when the name is in neither store; otherwise the SCO entry is removed if
        // present and the syntax removal runs in every case.
        if (!sco.existsEventTrigger(triggerName) && !EventTriggerSyntaxStore.isSyntaxExists(serviceContext, triggerName)) {
            throw new ServiceConfigurationException("Trigger '" + triggerName + "' doesn't exist.");
        } else {
            if (sco.existsEventTrigger(triggerName)) {
                sco.removeEventTrigger(triggerName);
                saveSco();
            }
            EventTriggerSyntaxStore.removeSyntax(serviceContext, triggerName);
        }
        serviceContext.logInfo("Trigger '" + triggerName + "' removed.");
    }

    /**
     * Removes from SEF + unloads from dispatcher + removes all syntax from SYSLDEF store + removes from SCO by modifying list of tiggers
     */
    @Override
    public synchronized void removeAllEventTriggers() throws ServiceConfigurationException, IllegalTriggerStateException {
        // Only cached triggers are unloaded and have their LOCAL actionable events removed,
        // without checking for other users, since every trigger is being removed.
        for (AbstractEventTrigger eventTrigger : cache.getEventTriggers()) {
            unloadEventTrigger(eventTrigger.getName(), false);
            resetSuspectState(eventTrigger.getName());
            if (eventTrigger.triggerScript.getDefinition().getEventScope() == EventScope.LOCAL) {
                for (String eventId : eventTrigger.triggerScript.getDefinition().getRaisedEventIds()) {
                    if (sco.existsActionableEvent(eventId)) {
                        sco.removeActionableEvent(eventId);
                    }
                }
            }
        }
        // Saved once after the per-trigger cleanup and again after the SCO trigger list is
        // emptied; SYSLDEF is cleared last.
        saveSco();
        cache.removeAllEventTriggers();
        lastErrors.clear();
        sco.removeAllEventTriggers();
        saveSco();
        EventTriggerSyntaxStore.removeSyntaxes(serviceContext);
        serviceContext.logInfo("All triggers removed.");
    }

    /**
     * A cached instance's own error wins even when it is null; the recorded error is used only
     * when no instance is cached.
     */
    @Override
    public synchronized String getLastError(String triggerName) {
        // trigger is loaded
        AbstractEventTrigger trigger = cache.getEventTrigger(triggerName);
        if (trigger != null) {
            return trigger.getLastError();
        }

        // last error is in last error queue
        if (this.lastErrors.get(triggerName) != null) {
            return lastErrors.get(triggerName);
        }

        // last error is not in last error queue and trigger exists
        if (sco.getEventTriggerData(triggerName) != null) {
            return null;
        }

        // trigger exists but not in SCO
        try {
            if (EventTriggerSyntaxStore.isSyntaxExists(serviceContext, triggerName)) {
                return "Trigger exists in SYSLDEF but doesn't exist in SCO. Try to remove it...";
            }
        } catch (ServiceConfigurationException exception) {
            serviceContext.logError("Failed to get syntax from SYSLDEF. Cause: " + exception.getMessage());
            return null;
        }

        // trigger doesn't exist
        return null;
    }

    /**
     * TriggerState in SCO describes the property AutoEnable, which reflects actual trigger state before trigger is loaded.
     * For example, after SEF start or SEF MF start.
     * This method can be called pre-SEF-MF or before-SEF-start, that's why we provide back the value from SCO .
     */
    @Override
    public synchronized EventTriggerState getTriggerState(String triggerName) {
        // Reports the live state of a cached instance only for INVALID, or for ENABLED/DISABLED
        // while the service runs; otherwise it maps AutoEnable to ENABLED or DISABLED, e.g. an
        // INITIALIZED instance with AutoEnable true reports ENABLED. Any other state falls through
        // to the lookups below.
        AbstractEventTrigger trigger = cache.getEventTrigger(triggerName);
        if (trigger != null) {
            switch (trigger.getState()) {
                case INVALID:
                    return trigger.getState();
                case DISABLED:
                case ENABLED:
                    if (serviceContext.isRunning()) {
                        return trigger.getState();
                    } else { // if service is not running then getting state via AutoEnable property from SEF
                        return (trigger.triggerScript.getDefinition().isAutoEnable())
                                ? EventTriggerState.ENABLED : EventTriggerState.DISABLED;
                    }
                case NOT_INITIALIZED:
                case INITIALIZED:
                    return (trigger.triggerScript.getDefinition().isAutoEnable())
                            ? EventTriggerState.ENABLED : EventTriggerState.DISABLED;
                default:
                    break;
            }
        }
        // last error is in last error queue
        if (this.lastErrors.get(triggerName) != null) {
            // With no cached instance, a recorded error outranks the SCO AutoEnable value.
            return EventTriggerState.INVALID;
        }
        if (sco.getEventTriggerData(triggerName) != null) {
            return (sco.getEventTriggerData(triggerName).isAutoEnable())
                    ? EventTriggerState.ENABLED : EventTriggerState.DISABLED;
        }

        try {
            // A name found only in SYSLDEF is reported INVALID; null means a SYSLDEF read failure
            // or a name in neither store.
            if (EventTriggerSyntaxStore.isSyntaxExists(serviceContext, triggerName)) {
                return EventTriggerState.INVALID;
            }
        } catch (ServiceConfigurationException exception) {
            serviceContext.logError("Failed to get syntax from SYSLDEF. Cause: " + exception.getMessage());
            return null;
        }

        // trigger doesn't exist
        return null;
    }

    @Override
    public synchronized TriggerActionTime getTriggerActionTime(String triggerName) {
        // Any failure, including a syntax that no longer parses, is reported as null rather than
        // thrown.
        try {
            EventTriggerDefinition definition = cache.getOrCreateEventTriggerDefinition(triggerName);
            if (definition == null) {
                return null;
            }
            return definition.getTriggerActionTime();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public synchronized String getEventTriggerSyntax(String triggerName) throws ServiceConfigurationException {
        String syntax = EventTriggerSyntaxStore.loadSyntax(serviceContext, triggerName);
        if (syntax != null) {
            return syntax;
        }
        // trigger doesn't exist
        return null;
    }

    /**
     * checks auto-enabled status in the SCO, which reflects if event trigger is auto-enabled during SEF start/restart
     */
    @Override
    public boolean isEventTriggerAutoEnable(String triggerName) throws IllegalTriggerStateException {
        // Reads the persisted SCO flag, not the cached definition; a name missing from the SCO
        // throws instead of returning false.
        EventTriggerData data = sco.getEventTriggerData(triggerName);
        if (data == null) {
            throw new IllegalTriggerStateException("Event trigger doesn't exist.");
        }
        return data.isAutoEnable();
    }

    @Override
    public void setEventTriggerAutoEnable(String triggerName, boolean autoEnable)
            throws IllegalTriggerStateException, ServiceConfigurationException {
        // The existence check is needed because enableEventTriggerData silently skips the SCO when
        // the trigger data is missing.
        EventTriggerData data = sco.getEventTriggerData(triggerName);
        if (data == null) {
            throw new IllegalTriggerStateException("Event trigger doesn't exist.");
        }
        enableEventTriggerData(triggerName, autoEnable);
    }

    /**
     * Saves a freshly loaded configuration object rather than this.sco: only the framework
     * exception and the event trigger data are copied into it.
     */
    protected synchronized void saveSco() throws ServiceConfigurationException {
        ServiceConfigurationObject scoForSave = ServiceConfigurationFactory.loadConfigurationObject(serviceContext, serviceContext.getName(), serviceContext.getType(), false);
        // The framework exception must stay in the saved SCO
        if (!scoForSave.existsException("exception.service.Framework")) {
            scoForSave.addException("exception.service.Framework");
        }
        // The trigger list is replaced wholesale; names listed in the SCO without trigger data are
        // left out of the saved object.
        scoForSave.removeAllEventTriggers();
        for (String triggerName : sco.listEventTriggers()) {
            EventTriggerData eventTriggerData = sco.getEventTriggerData(triggerName);
            if (eventTriggerData != null) {
                scoForSave.addEventTriggerData(eventTriggerData);
            }
        }
        try {
            // The context flag is set only for the duration of the save and reset in finally,
            // whether or not the save fails.
            serviceContext.scoUpdate = true;
            ServiceConfigurationFactory.saveConfigurationObject(scoForSave);
        } catch (ServiceConfigurationException exception) {
            // A failed save stops the context if it is running and then destroys it; failures
            // there are logged and the original exception is rethrown.
            serviceContext.logError("Failed to save SCO. Destroying the service context....");
            Trace.logException(this, exception, true);
            try {
                if (serviceContext.isRunning()) {
                    serviceContext.stop();
                }
                serviceContext.destroy();
            } catch (Exception e) {
                serviceContext.logError("Failed to stop and destroy service context... ");
                Trace.logException(this, exception, true);
            }
            throw exception;
        } finally {
            serviceContext.scoUpdate = false;
        }
    }

    protected void enableEventTriggerData(String triggerName, boolean enabled) throws ServiceConfigurationException {
        // In SEF, the property changes right away, so SEF should change it in SCO
        EventTriggerData triggerData = sco.getEventTriggerData(triggerName);
        // XOR saves only when the stored flag differs: stored true and enabled false gives true,
        // so it updates and saves; stored true and enabled true gives false, so no save. Missing
        // data skips the SCO entirely.
        if ((triggerData != null && triggerData.isAutoEnable() ^ enabled)) {
            triggerData.setAutoEnable(enabled);
            saveSco();
        }
        // The definition is updated as well, because getTriggerState reads AutoEnable from it when
        // the service is not running.
        EventTriggerDefinition definition = cache.getOrCreateEventTriggerDefinition(triggerName);
        if (definition != null) {
            definition.setAutoEnable(enabled);
        }
    }

    /**
     * Called after successful validation to drop the recorded error and clear the suspect state
     * raised by an earlier failure.
     */
    protected void validateEventTriggerData(String triggerName) {
        lastErrors.remove(triggerName);
        resetSuspectState(triggerName);
    }

    protected void invalidateEventTriggerData(String triggerName, String error) {
        // Errors are recorded only for names known to the SCO, and the suspect state is raised
        // only when the trigger is auto-enabled, so a failing disabled trigger does not mark the
        // service suspect.
        if (sco.existsEventTrigger(triggerName)) {
            lastErrors.put(triggerName, error);
            if (sco.getEventTriggerData(triggerName).isAutoEnable()) {
                setSuspectState(triggerName, error);
            }
        }
    }

    /**
     * This overload also moves the instance itself to INVALID with the same message.
     */
    void invalidateEventTriggerData(AbstractEventTrigger trigger, String error) {
        invalidateEventTriggerData(trigger.getName(), error);
        trigger.invalidate(error);
    }

    /**
     * Synchronizes the list of triggers in SCO with the triggers stored in SYSLDEF.
     * Does nothing if any cached trigger is ENABLED.
     * @param withCreate flag indicates that triggers should be created in SEF immediately
     */
    protected void syncEventTriggers(boolean withCreate) throws ServiceConfigurationException {
        boolean scoChanged = false;
        try {
            // A single ENABLED instance aborts the sync before the cache or SCO is touched.
            for (AbstractEventTrigger trigger : cache.getEventTriggers()) {
                if (trigger.getState() == EventTriggerState.ENABLED) {
                    serviceContext.logError("Failed to sync event triggers when triggers are loaded.");
                    return;
                }
            }
            // removing all triggers from SEF cache, they will be created below if withCreate = true
            cache.removeAllEventTriggers();

            // SYSLDEF is treated as authoritative: e.g. SYSLDEF {a,b} and SCO {b,c} give SCO
            // {a,b}, with a added and c removed.
            List<String> sysldefTriggers = EventTriggerSyntaxStore.listTriggers(serviceContext);
            for (String sysldefTrigger : sysldefTriggers) {
                if (!sco.existsEventTrigger(sysldefTrigger)) {
                    serviceContext.logError("Trigger '" + sysldefTrigger + "' exists in SYSLDEF and does not exist in SCO. Adding it to SCO...");
                    sco.addEventTrigger(sysldefTrigger);
                    scoChanged = true;
                }
            }
            for (String scoTrigger : sco.listEventTriggers()) {
                if (!sysldefTriggers.contains(scoTrigger)) {
                    serviceContext.logError("Trigger '" + scoTrigger + "' exists in SCO and does not exist in SYSLDEF. Removing it from SCO...");
                    sco.removeEventTrigger(scoTrigger);
                    scoChanged = true;
                }
            }
        } catch (Exception exception) {
            Trace.logError(this, "Synchronization of event triggers failed. Cause: " + exception.getMessage());
        }

        if (scoChanged) {
            saveSco();
        }
        if (withCreate) {
            cache.initializeEventTriggers();
        }
    }

    protected void initializeAndEnableEventTriggers() throws ServiceConfigurationException {
        // After syncing, each SCO trigger is enabled if AutoEnable is set, otherwise only
        // compiled; each failure is logged so one bad trigger does not stop the rest.
        syncEventTriggers(false);
        List<String> triggers = sco.listEventTriggers();
        for (String trigger : triggers) {
            if (sco.getEventTriggerData(trigger).isAutoEnable()) {
                try {
                    enableEventTrigger(trigger);
                } catch (Exception exception) {
                    serviceContext.logError("Enabling of event trigger '" + trigger + "' failed. Cause: " + exception.getMessage());
                }
            } else {
                try {
                    compileEventTrigger(trigger);
                } catch (Exception exception) {
                    serviceContext.logDebug("Initialization of event trigger '" + trigger + "' failed. Cause: " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Unloads every cached trigger but keeps the instances in the cache.
     */
    protected synchronized void unloadEventTriggers() {
        for (AbstractEventTrigger trigger : cache.getEventTriggers()) {
            unloadEventTrigger(trigger.getName(), false);
        }
    }

    /**
     * With withRemove the instance is dropped from the cache first but still used locally below to
     * detach it.
     */
    synchronized void unloadEventTrigger(String triggerName, boolean withRemove) {
        AbstractEventTrigger trigger = cache.getEventTrigger(triggerName);
        if (trigger == null) {
            return;
        }

        if (withRemove) {
            cache.removeEventTrigger(triggerName);
        }

        boolean wasUnloaded = false;
        // wasUnloaded only decides whether the unload is logged.
        if (trigger.getState() == EventTriggerState.ENABLED) {
            wasUnloaded = true; // since an instance exists and it is ENABLED than it should have been loaded
            trigger.disable();
        }

        // no need to remove consumer if the DISABLED trigger doesn't have consumer
        if (trigger.getTriggerActionTime() == TriggerActionTime.AFTER) {
            try {
                // A failure to drop the consumer is swallowed, so the unload continues and the
                // trigger is still treated as removed by callers.
                if (serviceContext.dispatcher.existsConsumer(trigger.getName())) {
                    serviceContext.dispatcher.dropConsumer(trigger.getName());
                    wasUnloaded = true;
                }
            } catch (FabricEventDispatcherException e) {
                // consumer could not be dropped; ignored
            }
        } else { // BEFORE
            // The delegate is looked up by the handler name in the definition; if none exists
            // there is nothing to detach.
            InvokeDelegate delegate = serviceContext.getInvokeDelegates().get(trigger.triggerScript.getDefinition().getEventHandlerName());
            if (delegate != null) {
                delegate.removeBeforeEventTrigger(triggerName);
                wasUnloaded = true;
            }
        }

        if (wasUnloaded) {
            serviceContext.logInfo("Trigger '" + triggerName + "' unloaded.");
        }
    }

    private String getActionableEventId(AbstractEventTrigger trigger) {
        // Prefixes the trigger's actionable id, e.g. "x" becomes "e.action.x"; used only for the
        // AFTER consumer in enableEventTrigger.
        return "e.action." + trigger.getActionableEventId();
    }

    /**
     * On any check failure the trigger is invalidated and the exception rethrown; on success any
     * recorded error and suspect state are cleared.
     */
    private void validateEventTrigger(AbstractEventTrigger trigger) throws ServiceConfigurationException {
        try {
            EventTriggerCompiledDefinition definition = trigger.triggerScript.getDefinition();
            if (definition.getActionableEventId() != null && !definition.getActionableEventId().isEmpty()) {
                String eventId = definition.getActionableEventId();
                // The actionable event passes if the SCO defines it as an actionable event, an
                // exception or an advisory.
                if (!sco.existsActionableEvent(eventId) && !sco.existsException(eventId) && !sco.existsAdvisory(eventId)) {
                    throw new ServiceConfigurationException("Trigger actionable event [" + eventId + "] is undefined.");
                }
            }
            if (definition.getEventHandlerName() != null && definition.getEventHandlerName().length() > 0) {
                if (sco.getEventHandler(definition.getEventHandlerName()) == null) {
                    throw new ServiceConfigurationException("Unknown event handler name '" + definition.getEventHandlerName() + "'.  Event Trigger '" + definition.getName() + "' cannot be created.");
                }
            }
            for (String eventId : definition.getRaisedEventIds()) {
                // Reply event ids are exempt from the check that a raised event must not be some
                // handler's request event.
                if (trigger.triggerScript.isEventIdForReply(eventId)) {
                    continue;
                }
                for (EventHandler eventHandler : sco.getEventHandlers()) {
                    String requestEventId = eventHandler.getRequestEventId();
                    if ((requestEventId != null) && (requestEventId.equals(eventId))) {
                        throw new ServiceConfigurationException("Trigger event [" + eventId + "] cannot be request event of handler '" + eventHandler.getHandlerName() + "' because it is raised from event trigger '" + trigger.getName() + "'.");
                    }
                }
            }
        } catch (ServiceConfigurationException exception) {
            invalidateEventTriggerData(trigger, exception.getMessage());
            throw exception;
        }
        validateEventTriggerData(trigger.getName());
    }

    private void setSuspectState(String triggerName, String lastError) {
        // The originator is keyed by trigger name, so each trigger raises and clears its own
        // suspect entry.
        serviceContext.setSuspectState(SuspectState.SuspectStateOriginator.trigger(triggerName), lastError);
    }

    private void resetSuspectState(String triggerName) {
        serviceContext.resetSuspectState(SuspectState.SuspectStateOriginator.trigger(triggerName));
    }
}
