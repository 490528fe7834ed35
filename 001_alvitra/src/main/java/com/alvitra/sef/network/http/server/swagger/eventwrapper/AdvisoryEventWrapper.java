/*
 * Wraps an AdvisoryEvent of whatever concrete class is passed in, combining four fixed fields with
 * fields discovered by reflection between that class and AdvisoryEvent. EventWrapperFactory builds
 * one the first time it meets an advisory class and caches it.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.advisory.AdvisoryEvent;

public class AdvisoryEventWrapper extends ReflectiveEventWrapper<AdvisoryEvent> {

    /**
     * The fixed fields are put before initReflectiveFields runs, so they come first in the
     * insertion-ordered field map.
     */
    AdvisoryEventWrapper(Class clazz) {
        super(clazz);
        fields.put("eventKey", String.class);
        fields.put("eventGroupId", String.class);
        fields.put("durable", Boolean.class);
        fields.put("correlationId", String.class);

        initReflectiveFields(clazz, AdvisoryEvent.class);
    }

    @Override
    protected void onSetField(AdvisoryEvent event, String name, Object value) throws Exception {
        if (name.equals("durable")) {
            event.setDurable(convertValueTo(value, Boolean.class));
        } else if (name.equals("eventKey")) {
            event.setEventKey(value.toString());
        } else if (name.equals("eventGroupId")) {
            event.setEventGroupId(value.toString());
        } else if (name.equals("correlationId")) {
            event.setCorrelationId(value.toString());
        } else if (!setReflectiveFields(event, name, value)) {
            super.onSetField(event, name, value);
        }
    }

}
