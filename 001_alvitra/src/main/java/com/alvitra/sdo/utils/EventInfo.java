/*
 * Holds the data for one event: a datagram, a name and description that start as empty strings, a
 * scope, and an untyped attached object. Cloning gives the copy its own clone of the datagram. The
 * other fields keep whatever CloneableDataObject's clone gives them.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;

/**
 * Value Object to store event data.
 */
public class EventInfo extends CloneableDataObject {

    private EventDatagram event;
    private String name = "";
    private String description = "";
    private EventScope eventScope;
    /**
     * Untyped reference, so callers must cast it back to the type they stored.
     */
    private Object dataRef;


    public EventDatagram getEvent() {
        return event;
    }

    public void setEvent(EventDatagram event) {
        this.event = event;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public EventScope getEventScope() {
        return eventScope;
    }

    public void setEventScope(EventScope eventScope) {
        this.eventScope = eventScope;
    }

    public Object getDataRef() {
        return dataRef;
    }

    public void setDataRef(Object dataRef) {
        this.dataRef = dataRef;
    }

    @Override
    public EventInfo clone() {
        EventInfo result = (EventInfo) super.clone();
        // The cast means any non-null event must implement ImmutableEventDatagram, or clone throws
        // ClassCastException; a null event stays null.
        result.event = event != null ? (EventDatagram) ((ImmutableEventDatagram) event).clone() : event;
        return result;
    }

}
