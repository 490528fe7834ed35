/*
 * Adds the header fields shared by every mutable EventDatagram, such as routing ids, durability,
 * expiration and a map of event properties, between the eventId check and each concrete wrapper.
 * Concrete wrappers handle their own names first and call down to here. This class also converts
 * the event's named properties to and from plain maps.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.EventDatagramWithProperties;
import com.alvitra.sdo.SDOException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class EventDatagramWrapper<T extends EventDatagram> extends ImmutableEventDatagramWrapper<T> {

    protected EventDatagramWrapper(Class<T> clazz) {
        super(clazz);

        fields.put("durable",Boolean.class);
        fields.put("eventKey",String.class);
        fields.put("eventGroupId",String.class);
        fields.put("correlationId",String.class);
        fields.put("replyTo",String.class);
        fields.put("forwardTo",String.class);
        fields.put("expiration",Long.class);
        fields.put("eventProperties",Map.class);
    }

    protected void onSetField(T event, String name, Object value) throws Exception {
        // A null value skips every setter below and goes straight to the eventId check, where it
        // ends in an exception. So a null for any name that reaches this method is rejected.
        if (value == null) {
            super.onSetField(event,name,value);
            return;
        }
        if (name.equals("durable")) {
            event.setDurable(convertValueTo(value, Boolean.class));
        } else if (name.equals("eventKey")) {
            event.setEventKey(value.toString());
        } else if (name.equals("eventGroupId")) {
            event.setEventGroupId(value.toString());
        } else if ( name.equals("correlationId") ) {
            event.setCorrelationId(value.toString());
        } else if ( name.equals("replyTo") ) {
            event.setReplyTo(value.toString());
        } else if ( name.equals("forwardTo") ) {
            event.setForwardTo(value.toString());
        } else if ( name.equals("expiration") ) {
            event.setEventExpiration(convertValueTo(value,Long.class));
        } else if ( name.equals("eventProperties") ) {
            setEventProperties(event, value);
        } else {
            super.onSetField(event,name,value);
        }
    }

    /**
     * Casts the event to EventDatagramWithProperties. A T that does not implement it fails here
     * with ClassCastException.
     */
    public Map<String, Property> getProperties(T event) {
        return getProperties( (EventDatagramWithProperties) event);
    }

    /**
     * Builds an insertion-ordered map of name to Property, leaving each type null. A property
     * whose read throws SDOException is left out, so the map can hold fewer entries than
     * getEventPropertyNames returns.
     */
    public static Map<String,Property> getProperties(EventDatagramWithProperties event) {
        Map<String,Property> properties = new LinkedHashMap<String,Property>();
            for( String name : event.getEventPropertyNames() ) {
                try {
                    properties.put(name,new Property(name,null,event.getEventObjectProperty(name)));
                } catch (SDOException e) {
                    // doing nothing here
                }
            }
        return properties;
    }

    @SuppressWarnings("unchecked")
	static void setEventProperties(EventDatagramWithProperties event, Object value) throws Exception {
        for (String propertyName : event.getEventPropertyNames()) {
            Object propertyValue = ((Map<String, Object>) value).remove(propertyName);
            if (propertyValue != null) {
                propertyValue = TypeFactory.convertPropertyValue(event.getEventPropertyType(propertyName), propertyValue);
                event.setEventObjectProperty(propertyName, propertyValue);
            }
        }
    }
}
