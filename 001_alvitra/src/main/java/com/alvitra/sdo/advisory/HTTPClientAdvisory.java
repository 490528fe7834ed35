package com.alvitra.sdo.advisory;

import com.alvitra.sdo.sys.Text;

/**
 * Advisory that indicates that an HTTP Client action has occurred.
 */
public class HTTPClientAdvisory extends AdvisoryEvent {

    public static final String EVENT_ID = "advisory.client.http";

    protected Type eventType;
    protected String sessionId;
    protected Text eventText;


    public enum Type
    {
        CLIENT_CONNECTED,
        CLIENT_DISCONNECTED,
        LEASE_EXTENDED,
        LEASE_EXPIRED,
    }


    /**
     * Constructor for event registry.
     */
    public HTTPClientAdvisory() {
        this(EVENT_ID);
    }

    /**
     * Constructor
     *
     * @param eventType
     * @param sessionId
     * @param eventText
     */
    public HTTPClientAdvisory(Type eventType, String sessionId, String eventText) {
        this(EVENT_ID, eventType, sessionId, eventText);
    }


    /**
     * Protected constructor that allows subclasses to supply their own advisory event ID.
     *
     * @param anEventId an ID of this event
     */
    protected HTTPClientAdvisory(String anEventId) {
        // Defaults to CLIENT_CONNECTED with an empty session and empty text, so eventText is never
        // null.
        this(anEventId, Type.CLIENT_CONNECTED, "", "");
    }

    /**
     * Protected constructor that allows subclasses to supply their own advisory event ID.
     *
     * @param anEventId an ID of this event
     * @param eventType
     * @param sessionId
     * @param eventText
     */
    protected HTTPClientAdvisory(String anEventId, Type eventType, String sessionId, String eventText) {
        super();
        this.eventId = anEventId;
        this.eventType = eventType;
        this.sessionId = sessionId;
        // The string is wrapped in a Text; getEventText reads it back through getText.
        this.eventText = new Text(eventText);
    }

    /**
     * Return formatted advisory.
     * @return
     */
    public String toString() {
        // Output takes the form "TYPE: text, connection = session"; eventText goes through Text's
        // own toString.
        return eventType +
                ": " + eventText +
                ", connection = " + sessionId;
    }


    /**
     * @return brief client connection event description
     */
    public String getEventText() {
        return eventText.getText();
    }

    /**
     * @return client connection event type
     */
    public String getEventType() {
        // Throws NullPointerException when eventType is null, which only the four-argument
        // constructors allow.
        return eventType.toString();
    }


    /**
     * @return client connection session ID
     */
    public String getSessionId() {
        return sessionId;
    }
}
