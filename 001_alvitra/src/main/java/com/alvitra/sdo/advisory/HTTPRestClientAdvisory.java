package com.alvitra.sdo.advisory;

/**
 * Advisory that indicates that an HTTP REST Client action has occurred.
 */
public final class HTTPRestClientAdvisory extends HTTPClientAdvisory {

    public static final String EVENT_ID = "advisory.client.http.rest";

    /**
     * Constructor for event registry.
     */
    public HTTPRestClientAdvisory() {
        // Goes through the protected constructor so this subtype keeps its own EVENT_ID with the
        // same defaults as its parent.
        super(EVENT_ID);
    }

    /**
     * Constructor
     *
     * @param eventType
     * @param sessionId
     * @param eventText
     */
    public HTTPRestClientAdvisory(Type eventType, String sessionId, String eventText) {
        // Uses the REST event ID in place of the parent's "advisory.client.http".
        super(EVENT_ID, eventType, sessionId, eventText);
    }

}
