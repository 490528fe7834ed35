/*
 * Lets exception events be filled in by property name, with each property's type registered in the
 * inherited fields map. A name is routed to a setter first, then to a field set through
 * reflection, and last to the superclass. Reflective fields come from the concrete datagram class
 * and from errorPrefix on IAbstractExceptionEvent. Reading properties goes to
 * EventDatagramWrapper.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

import java.util.Map;

public class ReflectiveExceptionEventWrapper extends ReflectiveEventWrapper<IAbstractExceptionEvent> {

    /**
     * Instantiates a new reflective exception event wrapper.
     */
    ReflectiveExceptionEventWrapper(Class datagramClass) {
        super(datagramClass);
        fields.put("durable", Boolean.class);
        fields.put("eventKey", String.class);
        fields.put("eventGroupId", String.class);
        fields.put("correlationId", String.class);
        fields.put("replyTo", String.class);
        fields.put("eventSink", byte[].class);
        fields.put("errorPrefix", String.class);
        fields.put("errorCode", Integer.class);
        fields.put("severity", Severity.class);
        fields.put("eventProperties", Map.class);

        // Only fields declared directly on datagramClass are mapped, not inherited ones, and
        // static or transient fields are skipped. These can overwrite a type registered above if
        // the names match. Nothing is mapped when datagramClass is IAbstractExceptionEvent itself.
        initReflectiveFields(datagramClass, IAbstractExceptionEvent.class);
        try {
            // errorPrefix has no setter branch in onSetField, so it is written through this field.
            // If the field is not declared there, the exception is swallowed and errorPrefix falls
            // through to super.onSetField.
            reflectiveFields.put("errorPrefix", IAbstractExceptionEvent.class.getDeclaredField("errorPrefix"));
        } catch (NoSuchFieldException ex) {
            // ignore exception
        }
    }

    /**
     * Set property to the datagram
     *
     * @param datagram - the datagram
     * @param name     - the property name
     * @param value    - the property value
     * @throws Exception - a exception object.
     */
    @Override
    protected void onSetField(IAbstractExceptionEvent datagram, String name, Object value) throws Exception {
        // The named branches are checked before reflective fields, so a subclass field with one of
        // these names is still set through the setter.
        if (name.equals("durable")) {
            datagram.setDurable((Boolean) convertValueTo(value, Boolean.class));
        } else if (name.equals("eventKey")) {
            // These string branches call toString directly, so a null value throws
            // NullPointerException here instead of being converted.
            datagram.setEventKey(value.toString());
        } else if (name.equals("eventGroupId")) {
            datagram.setEventGroupId(value.toString());
        } else if (name.equals("correlationId")) {
            datagram.setCorrelationId(value.toString());
        } else if (name.equals("replyTo")) {
            datagram.setReplyTo(value.toString());
        } else if (name.equals("eventSink")) {
            datagram.setEventSink(convertValueTo(value, byte[].class));
        } else if (name.equals("errorCode")) {
            datagram.setErrorCode((Integer) convertValueTo(value, Integer.class));
        } else if (name.equals("severity")) {
            datagram.setSeverity((Severity) convertValueTo(value, Severity.class));
        } else if (name.equals("eventProperties")) {
            EventDatagramWrapper.setEventProperties(datagram, value);
        } else if (!setReflectiveFields(datagram, name, value)) {
            super.onSetField(datagram, name, value);
        }
    }

    /**
     * Get the properties of the datagram
     *
     * @param datagram - the datagram
     * @return the property.
     */
    @Override
    public Map<String, EventWrapper.Property> getProperties(IAbstractExceptionEvent datagram) {
        return EventDatagramWrapper.getProperties(datagram);
    }
}
