package com.alvitra.tools.log.monitor;

import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.trace.TraceRecord;

/**
 * Delivers log events to the local management node.
 */
public interface LogEventLocalForwarder {

    /**
     * Raises a ready log event.
     */
    void raiseLogEvent(MapEvent event, EventScope eventScope) throws Exception;

    /**
     * Raises the log event of a trace record of the given source.
     */
    void raiseLogEvent(LogEventSource source, TraceRecord trace, EventScope eventScope) throws Exception;
}
