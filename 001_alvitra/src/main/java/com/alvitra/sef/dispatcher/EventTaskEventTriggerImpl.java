/*
 * An event trigger tied to an event task that reports its action time as BEFORE. On binding or
 * unbinding an event, it registers or removes a source flow on its owning component. When a
 * disable or invalidate exception occurs it disables itself, and it logs only the innermost cause
 * of an exception.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.moderator.EventFlowEntity;

/**
 * The implementation of the event trigger that can be associated with the event task.
 */
public class EventTaskEventTriggerImpl extends AbstractEventTrigger {

    public EventTaskEventTriggerImpl(
            EventTriggerDefinition definition,
            FabricComponent component,
            RuntimeContext context
    ) {
        // The component must be an AbstractFabricComponent, otherwise the cast throws; init runs
        // only after the superclass has stored it.
        super((AbstractFabricComponent)component);
        init(definition, context);
    }

    @Override
    public TriggerActionTime getTriggerActionTime() {
        return TriggerActionTime.BEFORE;
    }

    void logInitializationException(Exception e) {
    }

    @Override
    void onBindEvent(String eventId) {
        // The flow is tagged with SCHEDULER_EVENT_TASK_TRIGGER and the trigger's name, the same
        // pair that onUnbindEvent uses to remove it.
        component.addSourceEventFlow(eventId, EventFlowEntity.SCHEDULER_EVENT_TASK_TRIGGER, getName(), getEventScope(), true);
    }

    @Override
    void onUnbindEvent(String eventId) {
        component.removeSourceEventFlow(eventId, EventFlowEntity.SCHEDULER_EVENT_TASK_TRIGGER, getName());
    }

    @Override
    protected void onDisableException() {
        disable();
    }

    @Override
    protected void onInvalidateException(String error) {
        disable();
    }

    @Override
    protected void logException(Throwable e) {
        e = getCause(e);
        Trace.logException(this,e,false);
    }

    protected static Throwable getCause(Throwable e) {
        Throwable cause = e;
        // Walks to the deepest cause; for example, a wrapper around a wrapper around an
        // IOException returns the IOException.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

}
