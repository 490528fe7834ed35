package com.alvitra.sdo.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * System event list
 */
public class SystemEvents {

    // System events.
    private static final Set<String> SYSTEM_EVENTS = new HashSet<String>();

    static {
        SYSTEM_EVENTS.add("event.Timer");
        SYSTEM_EVENTS.add("event.ds.hdfs.job");
        SYSTEM_EVENTS.add("event.Scheduler");
        SYSTEM_EVENTS.add("event.rejected.DataObject");
        SYSTEM_EVENTS.add(XMPPEvent.IQ_EVENT_ID);
        SYSTEM_EVENTS.add(XMPPEvent.MESSAGE_EVENT_ID);
        SYSTEM_EVENTS.add(XMPPEvent.PRESENCE_EVENT_ID);
        SYSTEM_EVENTS.add("event.CollectionWindowChange");
        SYSTEM_EVENTS.add("event.log.Trace");
        SYSTEM_EVENTS.add("event.SDS.API_KEY_APPLICATIONS.afterUpdate");
        SYSTEM_EVENTS.add("event.Scheduler.Email");
    }

    /**
     * Returns true if the event is a System Event.
     *
     * @param eventId the event id to be inspected.
     *
     * @return true if a system eventId, false otherwise.
     */
    public static boolean isSystem(String eventId) {
        return SYSTEM_EVENTS.contains(eventId);
    }

    /**
     * Returns a list of all system event ids.
     *
     * @return event Id list.
     */
    public static List<String> listSystemEventIds() {
        return new ArrayList(SYSTEM_EVENTS);
    }

    // Predefined events.
    private static final Set<String> PREDEFINED_EVENTS = new HashSet<String>();

    static {
        PREDEFINED_EVENTS.add("event.exception");
        PREDEFINED_EVENTS.add("event.audit");
        PREDEFINED_EVENTS.add("event.audit.process");
        PREDEFINED_EVENTS.add("event.audit.sql");
        PREDEFINED_EVENTS.add("event.audit.user");
        PREDEFINED_EVENTS.add("event.dropbox.notification");
        PREDEFINED_EVENTS.add("event.file.StateChange");
        PREDEFINED_EVENTS.add("event.http.Request");
        PREDEFINED_EVENTS.add("event.log.monitor.Stream");
        PREDEFINED_EVENTS.add("event.LogMonitor.Configuration");
        PREDEFINED_EVENTS.add("event.audio.Dispatch");
        PREDEFINED_EVENTS.add("event.audio.Transcript");
        PREDEFINED_EVENTS.add("event.Scheduler.Completion");
    }

    /**
     * Returns true if the event is a predefined System Event.
     *
     * @param eventId the event id to be inspected.
     *
     * @return true if a predefined eventId, false otherwise.
     */
    public static boolean isPredefined(String eventId) {
        return PREDEFINED_EVENTS.contains(eventId);
    }

    /**
     * Returns a list of all predefined system event ids.
     *
     * @return event Id list.
     */
    public static List<String> listPredefinedEventIds() {
        return new ArrayList(PREDEFINED_EVENTS);
    }
}
