/*
 * Turns one trace record from a log source into a map event of type event.log.monitor.Stream. It
 * copies the source type and name plus the record's timestamp, level, component, entity and
 * message into named properties. The class also inherits the shared utility methods of its parent.
 */
package com.alvitra.tools.log.monitor;

import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.trace.TraceRecord;

public class Utils extends com.alvitra.sef.utils.Utils {

    public static MapEvent createEvent(LogEventSource source, TraceRecord trace) throws Exception {
        MapEvent result = (MapEvent) EventDatagramFactory.getInstance().createEvent("event.log.monitor.Stream");
        result.setEventStringProperty("sourceType", source.getSourceType());
        result.setEventStringProperty("sourceName", source.getSourceName());
        result.setEventLongProperty("logTimestamp", trace.getTimestamp());
        result.setEventStringProperty("level", trace.getLevel());
        // Trace-type records report their class name as the component; other records report their
        // component field.
        result.setEventStringProperty("component", trace.isTrace() ? trace.getClassName() : trace.getComponent());
        // The entity property is only set when present, so events for records without one lack
        // that key entirely.
        if (trace.getEntity() != null) {
            result.setEventStringProperty("entity", trace.getEntity());
        }
        result.setEventStringProperty("message", trace.getMessage());
        return result;
    }

}
