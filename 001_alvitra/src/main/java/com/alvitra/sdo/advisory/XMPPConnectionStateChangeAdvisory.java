package com.alvitra.sdo.advisory;

import com.alvitra.sdo.enums.ConnectionState;

/**
 * XMPPConnectionStateChangeAdvisory.
 */
public final class XMPPConnectionStateChangeAdvisory
    extends AdvisoryEvent
{
    /**
     * The advisory ID.
     */
    public final static String EVENT_ID = "advisory.connection.xmpp.StateChange";

    /**
     * Defaults are CLOSED and empty names; the three-argument constructor can still store null for
     * any of them.
     */
    private ConnectionState state = ConnectionState.CLOSED;
    private String connName = "";
    private String componentName = "";

    /**
     * Creates a XMPPConnectionStateChangeAdvisory.
     */
    public XMPPConnectionStateChangeAdvisory()
    {
        eventId = EVENT_ID;

        return;
    }

    /**
     * Creates a XMPPConnectionStateChangeAdvisory with the supplied
     * connection state, connection name and component name.
     *
     * @param state a connections state.
     * @param connName a connections name.
     * @param componentName a connections component name.
     */
    public XMPPConnectionStateChangeAdvisory(ConnectionState state,
                                             String connName,
                                             String componentName)
    {
        // Runs the no-argument constructor first so eventId is always EVENT_ID.
        this();

        // Direct assignment skips assertState, unlike setState and the other setters.
        this.state = state;
        this.connName = connName;
        this.componentName = componentName;

        return;
    }

    /**
     * Gets the connections state.
     *
     * @return a connections state.
     */
    public ConnectionState getState()
    {
        return state;
    }

    /**
     * Sets the connections state.
     *
     * @param state a connections state.
     */
    public void setState(ConnectionState state)
    {
        // The check precedes the write, so a rejected call keeps the old state.
        assertState();

        this.state = state;

        return;
    }

    /**
     * Gets the component name.
     *
     * @return a component name.
     */
    public String getComponentName()
    {
        return componentName;
    }

    /**
     * Sets the component name.
     *
     * @param componentName a component name.
     */
    public void setComponentName(String componentName)
    {
        assertState();

        this.componentName = componentName;

        return;
    }

    /**
     * Gets the connection name.
     *
     * @return a connection name.
     */
    public String getConnectionName()
    {
        return connName;
    }

    /**
     * Sets the connection name.
     *
     * @param connName a connection name.
     */
    public void setConnectionName(String connName)
    {
        assertState();

        this.connName = connName;

        return;
    }
}
