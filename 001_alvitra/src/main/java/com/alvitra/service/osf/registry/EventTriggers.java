/*
 * Holds an ordered list of named event trigger definitions behind the EventTriggersConfiguration
 * interface. Triggers are added either as ready-made EventTriggerData or by name, in which case a
 * new entry with auto-enable off is built, and both paths refuse a name that already exists.
 * Lookup, existence checks and removal scan the list in order, and every method copes with the
 * list being null.
 */
package com.alvitra.service.osf.registry;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.service.osf.ErrorMessages;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.EventTriggersConfiguration;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Event trigger definitions object.
 */

public class EventTriggers extends CloneableDataObject implements EventTriggersConfiguration {

    /**
     * The list is the only state; it keeps insertion order, but listEventTriggers returns the
     * names sorted rather than in this order.
     */
    private List<EventTriggerData> triggers = new ArrayList<>();

    /**
     * Default constructor.
     */
    public EventTriggers() {
    }

    /**
     * Compares names ignoring case and returns the first match in list order, or null when nothing
     * matches or the list is null.
     */
    @Override
    public EventTriggerData getEventTriggerData(final String triggerName) {
        if (this.triggers != null) {
            for (EventTriggerData triggerData : this.triggers) {
                if (triggerData.getName().equalsIgnoreCase(triggerName)) {
                    return triggerData;
                }
            }
        }
        return null;
    }

    public void addEventTriggerData(final EventTriggerData eventTriggerData) throws ServiceConfigurationException {
        // The duplicate check goes through existsEventTrigger, so it compares names with exact
        // case.
        if (existsEventTrigger(eventTriggerData.getName())) {
            throw new ServiceConfigurationException(ErrorMessages.format("Event trigger %s already exists.", eventTriggerData.getName()));
        }
        // Recreates the list if it has been set to null, so adding always succeeds once the
        // duplicate check passes.
        if (this.triggers == null) {
            this.triggers = new ArrayList<>();
        }
        this.triggers.add(eventTriggerData);
    }

    @Override
    public void addEventTrigger(final String triggerName) throws ServiceConfigurationException {
        if (triggerName == null) {
            throw new ServiceConfigurationException(ErrorMessages.format("Null trigger specified."));
        }
        if (existsEventTrigger(triggerName)) {
            throw new ServiceConfigurationException(ErrorMessages.format("Event trigger %s already exists.", triggerName));
        }
        // A trigger created by name always starts with auto-enable off; the duplicate check is
        // repeated inside addEventTriggerData.
        EventTriggerData triggerData = new EventTriggerData(triggerName);
        triggerData.setAutoEnable(false);
        addEventTriggerData(triggerData);
    }

    @Override
    public void removeEventTrigger(final String triggerName) throws ServiceConfigurationException {
        if (triggerName == null) {
            throw new ServiceConfigurationException(ErrorMessages.format("Null trigger name specified."));
        }
        if (!existsEventTrigger(triggerName)) {
            throw new ServiceConfigurationException(ErrorMessages.format("Unknown trigger name specified '%1$s'.", triggerName));
        }
        if (this.triggers != null) {
            // Exact-case matches are gathered into a separate list and removed afterwards, so the
            // list being iterated is never modified mid-loop, which would throw
            // ConcurrentModificationException.
            List<EventTriggerData> toRemove = new ArrayList<>();
            for (EventTriggerData triggerData : this.triggers) {
                if (triggerData.getName().equals(triggerName)) {
                    toRemove.add(triggerData);
                }
            }
            this.triggers.removeAll(toRemove);
        }
    }

    @Override
    public void removeAllEventTriggers() {
        if (this.triggers != null) {
            this.triggers.clear();
        }
    }

    /**
     * Uses exact, case-sensitive comparison; a null name never matches, so it returns false.
     */
    @Override
    public boolean existsEventTrigger(final String triggerName) {
        if (this.triggers != null) {
            for (EventTriggerData triggerData : this.triggers) {
                if (triggerData.getName().equals(triggerName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasEventTriggers() {
        return this.triggers != null && !this.triggers.isEmpty();
    }

    @Override
    public List<String> listEventTriggers() {
        // Returns a new sorted list of names, empty when there are no triggers, so callers cannot
        // change the registry through it.
        List<String> result = new ArrayList<>();
        if (this.triggers != null) {
            for (EventTriggerData triggerData : this.triggers) {
                result.add(triggerData.getName());
            }
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public Object clone() {
        EventTriggers result = (EventTriggers) super.clone();
        // The clone's list receives the same EventTriggerData objects as this one; the trigger
        // objects themselves are not cloned.
        if (this.triggers != null) {
            for (EventTriggerData triggerData : this.triggers) {
                result.triggers.add(triggerData);
            }
        }
        return result;
    }
}
