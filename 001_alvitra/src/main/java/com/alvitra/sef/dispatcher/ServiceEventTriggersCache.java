package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.evtrigger.function.TriggerScript;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.service.mf.impl.CreateEventTriggerOperationImpl;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.tools.parser.AbstractParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Class manages the service event triggers. It gets definitions and compiled scripts from local cache.
 * If there is no entity in cache, this class initializes the entity from the stored trigger syntax and the
 * service configuration object.
 */
class ServiceEventTriggersCache {

    private ServiceEventTriggerManager manager;

    /**
     * Definitions holds parsed definitions only while a trigger is being built or after the build
     * failed. A trigger that builds fully is moved into the triggers map.
     */
    private Map<String, EventTriggerDefinition> definitions = new HashMap<>();
    private Map<String, AbstractEventTrigger> triggers = new HashMap<>();

    private CreateEventTriggerOperationImpl createEventTriggerOperation = new CreateEventTriggerOperationImpl();

    /**
     * Constructor
     * @param manager service event trigger manager
     */
    ServiceEventTriggersCache(ServiceEventTriggerManager manager) {
        this.manager = manager;
    }

    /**
     * Initialize all event triggers defined for the service
     */
    public synchronized void initializeEventTriggers() {
        // A failure for one trigger is logged at debug level and skipped, so the remaining
        // triggers still initialise.
        for (String triggerName : manager.sco.listEventTriggers()) {
            try {
                getOrCreateEventTriggerOrThrowException(triggerName);
            } catch (Exception e) {
                manager.serviceContext.logDebug(
                        "Initialization of event trigger '" + triggerName + "' failed. Cause: " + e.getMessage());
            }
        }
    }

    /**
     * This method initializes all event triggers for the service and returns a list of definitions from the cached
     * entities
     * @return list of all trigger definitions for the service
     */
    public synchronized List<EventTriggerDefinition> getOrCreateEventTriggerDefinitions() {
        // Triggers whose definition cannot be loaded give null and are filtered out, so the list
        // can be shorter than the stored trigger names.
        return manager.sco.listEventTriggers().stream()
            .map(this::getOrCreateEventTriggerDefinition)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * This method gets trigger definition from local cache (or create new cache entry, if there is no definition for
     * the given event trigger)
     * @param triggerName name of the requested event trigger
     * @return event trigger definition or null, if it cannot be loaded
     */
    public synchronized EventTriggerDefinition getOrCreateEventTriggerDefinition(String triggerName) {
        EventTriggerDefinition definition = null;
        // A loaded trigger's definition comes first, then a definition left from a failed build; a
        // fresh load is tried only when both are missing.
        AbstractEventTrigger trigger = triggers.get(triggerName);
        if (trigger != null) {
            definition = trigger.triggerScript.getDefinition();
        }
        if (definition == null) {
            definition = definitions.get(triggerName);
        }
        if (definition == null) {
            try {
                trigger = getOrCreateEventTriggerOrThrowException(triggerName);
                definition = trigger.triggerScript.getDefinition();
            } catch (ServiceConfigurationException se) {
                // After a failed load this returns whatever definition the build left behind,
                // which may be partial or null.
                definition = definitions.get(triggerName);
            }
        }
        return definition;
    }

    /**
     * This method gets event trigger entities from local cache
     * @return returns list of all event triggers loaded to cache
     */
    public synchronized List<AbstractEventTrigger> getEventTriggers() {
        return new ArrayList<>(triggers.values());
    }

    /**
     * This method gets event trigger entity from local cache. No attempt is made to initialize event trigger on miss.
     * @param triggerName name of the requested event trigger
     * @return event trigger entity or null, if event trigger is not loaded
     */
    public synchronized AbstractEventTrigger getEventTrigger(String triggerName) {
        return triggers.get(triggerName);
    }

    /**
     * Initialize event trigger from the stored syntax for the given service. This method gets event
     * trigger entity from local cache. If there is no event trigger in local cache then it tries to load the trigger.
     * @param triggerName name of the requested event trigger
     * @return event trigger entity
     * @throws ServiceConfigurationException on problems while initializing event trigger.
     */
    public synchronized AbstractEventTrigger getOrCreateEventTriggerOrThrowException(String triggerName)
            throws ServiceConfigurationException {
        AbstractEventTrigger eventTrigger = triggers.get(triggerName);
        if (eventTrigger != null) {
            // Event trigger is in cache. Just return it.
            return eventTrigger;
        }
        // The trigger must exist in the service configuration before its syntax is loaded.
        EventTriggerData triggerData = manager.sco.getEventTriggerData(triggerName);
        if (triggerData == null) {
            throw new ServiceConfigurationException("Event trigger '" + triggerName + "' does not exist in SCO.");
        }

        String syntax = EventTriggerSyntaxStore.loadSyntax(manager.serviceContext, triggerName);
        if (syntax == null) {
            String error = "Event trigger does not exist in SYSLDEF.";
            // With no stored syntax, any leftover definition is dropped so it cannot be served as
            // if the trigger still existed.
            definitions.remove(triggerName);
            manager.invalidateEventTriggerData(triggerName, error);
            throw new ServiceConfigurationException("Event trigger '" + triggerName + "' does not exist in SYSLDEF.");
        }

        // Passing the name makes the parser reject syntax whose declared name differs from the
        // requested one.
        EventTriggerDefinition definition = tryParseEventTriggerDefinition(triggerName, syntax, false);
        // Put trigger definition in temporary cache.
        definitions.put(triggerName, definition);

        // The bare definition is cached first, so a failing compile still leaves a definition for
        // getOrCreateEventTriggerDefinition to return.
        TriggerScript triggerScript = tryParseAndCompileTriggerScript(definition);
        // Replace with full the event trigger definition with parameters in the cache
        definitions.put(triggerName, triggerScript.getDefinition());

        // The compiled script replaces the bare definition because it carries the filled-in
        // parameters.
        eventTrigger = tryParseCompileAndValidateEventTrigger(triggerScript);
        // The auto-enable flag is taken from the configuration, not from the syntax, and is set
        // only once the trigger is valid.
        eventTrigger.triggerScript.getDefinition().setAutoEnable(triggerData.isAutoEnable());

        // Put the event trigger in cache when it is valid
        triggers.put(triggerName, eventTrigger);
        // Remove event trigger definition from cache. Keep in case of failure
        definitions.remove(triggerName);
        // The leftover definition is removed only on success, so failure paths keep it for later
        // lookups.
        return eventTrigger;
    }

    /**
     * Try to parse the definition of the event trigger. Throw exception if something goes wrong.
     *
     * @param triggerName Name of the event trigger. If name is set, the method also checks name in trigger syntax.
     * @param syntax      DSL of the event trigger.
     * @param alter       true if parse for ALTER Trigger operation.
     * @return definition of the event trigger
     * @throws ServiceConfigurationException in case of parsing problems
     */
    public synchronized EventTriggerDefinition tryParseEventTriggerDefinition(
            String triggerName, String syntax, boolean alter) throws ServiceConfigurationException {
        try {
            DSLStatement statement = createEventTriggerOperation.parseDsl(syntax);
            EventTriggerDefinition definition = CreateEventTriggerOperationImpl.parseEventTriggerSlangDefinition(statement);

            // A null triggerName skips the name check; this is how syntax not yet tied to a stored
            // trigger is parsed.
            if (triggerName != null && !definition.getName().equals(triggerName)) {
                String error = "Trigger '" + triggerName
                        + "' name mismatch, name in syntax '" + definition.getName() + "'.";
                manager.invalidateEventTriggerData(triggerName, error);
                throw new ServiceConfigurationException(error);
            }
            if (alter) {
                EventTriggerDefinition oldDefinition = null;
                // For ALTER, old parameters come from the loaded trigger first, then from a
                // leftover definition. With neither, the new definition is used without merging.
                AbstractEventTrigger oldTrigger = triggers.get(definition.getName());
                if (oldTrigger != null) {
                    oldDefinition = oldTrigger.triggerScript.getDefinition();
                }
                if (oldDefinition == null) {
                    oldDefinition = definitions.get(triggerName);
                }
                if (oldDefinition != null) {
                    CreateEventTriggerOperationImpl.mergeParametersForAlter(statement, oldDefinition, definition);
                }
            }
            return definition;
        } catch (ParsingException pe) {
            String error = "Failed to parse trigger syntax '" + syntax + "'. Cause: " + pe.getMessage();
            // Parse failures mark the stored trigger invalid only when a name was given.
            if (triggerName != null) {
                manager.invalidateEventTriggerData(triggerName, error);
            }
            throw new ServiceConfigurationException(error);
        }
    }

    /**
     * Try to create and validate the event trigger from the definition. Throw exception if something goes wrong.
     *
     * @param definition script definition
     * @return trigger constructed from the given script.
     * @throws ServiceConfigurationException in case of parsing or compilation problems
     */
    public synchronized AbstractEventTrigger tryParseCompileAndValidateEventTrigger(EventTriggerDefinition definition)
            throws ServiceConfigurationException {
        AbstractEventTrigger eventTrigger = createEventTrigger(manager.serviceContext);
        eventTrigger.init(definition, manager.serviceContext.context);
        if (eventTrigger.getState() == EventTriggerState.INVALID) {
            manager.serviceContext.logDebug(
                    "Initialization of event trigger '" + definition.getName() + "' failed.");
            manager.invalidateEventTriggerData(definition.getName(), eventTrigger.getLastError());
            // Parser errors keep their cause in the thrown exception; other errors pass on only
            // the message.
            if (eventTrigger.getLastErrorException() instanceof AbstractParserException) {
                throw new ServiceConfigurationException(
                        eventTrigger.getLastError(),
                        eventTrigger.getLastErrorException()
                );
            } else {
                throw new ServiceConfigurationException(eventTrigger.getLastError());
            }
        }
        return eventTrigger;
    }

    /**
     * Try to create and validate the event trigger from the compiled script. Throw exception if something goes wrong.
     *
     * @param triggerScript the definition of event trigger
     * @return trigger constructed from the given script.
     * @throws ServiceConfigurationException in case of parsing or compilation problems
     */
    private synchronized AbstractEventTrigger tryParseCompileAndValidateEventTrigger(TriggerScript triggerScript)
            throws ServiceConfigurationException {
        AbstractEventTrigger eventTrigger = createEventTrigger(manager.serviceContext);
        eventTrigger.init(triggerScript, manager.serviceContext.context);
        if (eventTrigger.getState() == EventTriggerState.INVALID) {
            manager.serviceContext.logDebug(
                    "Initialization of event trigger '" + triggerScript.getDefinition().getName() + "' failed.");
            manager.invalidateEventTriggerData(triggerScript.getDefinition().getName(), eventTrigger.getLastError());
            if (eventTrigger.getLastErrorException() instanceof AbstractParserException) {
                throw new ServiceConfigurationException(
                        eventTrigger.getLastError(),
                        eventTrigger.getLastErrorException()
                );
            } else {
                throw new ServiceConfigurationException(eventTrigger.getLastError());
            }
        }
        return eventTrigger;
    }

    /**
     * Try to parse the definition to the compiled trigger script
     *
     * @param definition the definition of event trigger
     * @return trigger constructed from the given script.
     * @throws ServiceConfigurationException in case of parsing or compilation problems
     */
    private synchronized TriggerScript tryParseAndCompileTriggerScript(EventTriggerDefinition definition)
            throws ServiceConfigurationException {
        try {
            // Any compile failure, including unchecked ones, is turned into
            // ServiceConfigurationException after the trigger is marked invalid.
            return TriggerScript.parseAndCompile(definition, manager.serviceContext, manager.serviceContext.context);
        } catch (Exception e) {
            manager.serviceContext.logDebug("Initialization of event trigger '" + definition.getName() + "' failed.");
            manager.invalidateEventTriggerData(definition.getName(), e.getMessage());
            throw new ServiceConfigurationException(e.getMessage());
        }
    }

    /**
     * Factory method to create triggers for services.
     *
     * @param component Component to create trigger entity
     * @return event trigger entity but not loaded and doesn't listen any event
     */
    private AbstractEventTrigger createEventTrigger(AbstractFabricComponent component) {
        return new ServiceEventTrigger(component);
    }

    /**
     * This class implements service event trigger specific part for the service component service.
     */
    class ServiceEventTrigger extends AbstractEventTrigger {

        /**
         * Constructor
         * @param component - service context
         */
        protected ServiceEventTrigger(AbstractFabricComponent component) {
            super(component);
        }

        @Override
        void onBindEvent(String eventId) {
            // The event flow is registered with routing off; the handler name is attached only
            // when one is set.
            SourceEventFlowImpl eventFlow = component.addSourceEventFlow(
                    eventId,
                    getEventFlowEntity(),
                    getName(),
                    getEventScope(),
                    false
            );
            if (getEventHandlerName() != null) {
                eventFlow.addEntityParameter("eventHandler", getEventHandlerName());
            }
        }

        @Override
        void onUnbindEvent(String eventId) {
            component.removeSourceEventFlow(eventId, getEventFlowEntity(), getName());
        }

        private EventFlowEntity getEventFlowEntity() {
            // Every action time other than BEFORE maps to the AFTER flow entity.
            return getTriggerActionTime() == TriggerActionTime.BEFORE ?
                    EventFlowEntity.SERVICE_EVENT_TRIGGER_BEFORE :
                    EventFlowEntity.SERVICE_EVENT_TRIGGER_AFTER;
        }

        @Override
        protected void onDisableException() {
            try {
                logInfo("Disable event trigger '" + getName() + "' function called.");
                // A failure to disable is logged and not rethrown, so the error path that calls
                // this cannot throw again.
                manager.disableEventTrigger(getName());
            } catch (ServiceConfigurationException sce) {
                logError("Disable trigger operation failed for trigger '" + getName() + "'. Cause: " +
                        sce.getMessage()
                );
            }
        }

        @Override
        protected void onInvalidateException(String error) {
            logInfo("Invalidate event trigger '" + getName() + "' function called.");
            // The trigger is unloaded before it is marked invalid, so it stops receiving events
            // before its stored state changes.
            manager.unloadEventTrigger(getName(), false);
            manager.invalidateEventTriggerData(this, error);
        }

        @Override
        protected String getOnEventErrorMessage() {
            return "Event Trigger Script" + " '" + getName() + "' in Service [" +
                    manager.serviceContext.getFullNameInLocalNode() + "] execution failed.";
        }

        @Override
        protected void logDebug(String s) {
            manager.serviceContext.logDebug(getTracePrefix() + s);
        }

        @Override
        protected void logInfo(String s) {
            manager.serviceContext.logInfo(getTracePrefix() + s);
        }

        @Override
        protected void logError(String s) {
            manager.serviceContext.logError(getTracePrefix() + s);
        }
    }

    /**
     * Remove the event trigger and its definition from the local cache.
     * @param triggerName name of the trigger to remove.
     */
    public synchronized void removeEventTrigger(String triggerName) {
        // Both maps are cleared so a later lookup reloads from the stored syntax rather than from
        // a stale leftover.
        triggers.remove(triggerName);

        definitions.remove(triggerName);
    }

    /**
     * Clear all cached event triggers
     */
    public synchronized void removeAllEventTriggers() {
        triggers.clear();

        definitions.clear();
    }
}
