package com.alvitra.sdo.advisory;

/**
 * XMPPClientAdvisory.
 */
public final class XMPPClientAdvisory
    extends AdvisoryEvent
{
    /**
     * The advisory ID.
     */
    public static final String EVENT_ID = "advisory.client.xmpp";

    /**
     * Fields default to empty strings rather than null, but the three-argument constructor and the
     * setters store whatever they are given, null included.
     */
    private String sessionId = "";
    private String status    = "";
    private String message   = "";

    /**
     * Creates a XMPPClientAdvisory.
     */
    public XMPPClientAdvisory()
    {
        eventId = EVENT_ID;

        return;
    }

    /**
     * Creates a XMPPClientAdvisory with the supplied session ID,
     * status and message.
     *
     * @param sessionId a session ID.
     * @param status a status.
     * @param message a message.
     */
    public XMPPClientAdvisory(String sessionId,
                              String status,
                              String message)
    {
        // Chains to the no-argument constructor so eventId is set before the fields are filled.
        this();

        // The constructor assigns fields directly without assertState, so these values are set
        // even where a setter call would be checked.
        this.sessionId = sessionId;
        this.status = status;
        this.message = message;

        return;
    }

    /**
     * Gets the session ID.
     *
     * @return a session ID.
     */
    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * Sets the session ID.
     *
     * @param sessionId a session ID.
     */
    public void setSessionId(String sessionId)
    {
        // Checked before assigning, so a failed check leaves the earlier session ID in place.
        assertState();

        this.sessionId = sessionId;

        return;
    }

    /**
     * Gets the status.
     *
     * @return a status.
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * Sets the status.
     *
     * @param status a status.
     */
    public void setStatus(String status)
    {
        assertState();

        this.status = status;

        return;
    }

    /**
     * Gets the message.
     *
     * @return a message.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Sets the message.
     *
     * @param message a message.
     */
    public void setMessage(String message)
    {
        assertState();

        this.message = message;

        return;
    }
}
