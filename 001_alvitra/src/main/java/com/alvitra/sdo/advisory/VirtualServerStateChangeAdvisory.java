/*
 * Carries the details of a virtual server state change as an advisory event: a started flag,
 * server, factory and component names, and a connection state. The constructor stamps the
 * inherited event identifier with EVENT_ID, then callers fill the fields through setters. Each
 * setter first calls the inherited assertState check before storing its value, and getters return
 * the stored values as they are.
 */
package com.alvitra.sdo.advisory;

import com.alvitra.sdo.enums.ConnectionState;

/**
 * VirtualServerStateChangeAdvisory advisory.
 */
public class VirtualServerStateChangeAdvisory
    extends AdvisoryEvent
{
    // Public Constants -------------------------------------------------------

    /** The advisory identifier */
    public static final String EVENT_ID = "advisory.virtual.server.StateChange";

    // Private Data -----------------------------------------------------------

    private boolean         isStarted      = false;
    private String          serverName     = null;
    private String          factoryType    = null;
    private String          factoryName    = null;
    private String          componentName  = null;
    /**
     * Starts at CLOSED, unlike the name fields, which stay null until their setters run, so a
     * reader gets CLOSED and null for anything never set.
     */
    private ConnectionState connectionState = ConnectionState.CLOSED;

    // Public Constructors ----------------------------------------------------

    /**
     * Creates a new <code>VirtualServerStateChangeAdvisory</code> instance.
     */
    public VirtualServerStateChangeAdvisory()
    {
        // Sets the inherited event identifier so every instance reports EVENT_ID without the
        // caller supplying it.
        this.eventId = EVENT_ID;

        return;
    }

    // Public Methods ---------------------------------------------------------

    public boolean isStarted()
    {
        return isStarted;
    }

    public void setStarted(boolean isStarted)
    {
        assertState();

        this.isStarted = isStarted;

        return;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        assertState();

        this.serverName = serverName;

        return;
    }

    public String getFactoryType()
    {
        return factoryType;
    }

    public void setFactoryType(String factoryType)
    {
        assertState();

        this.factoryType = factoryType;

        return;
    }

    public String getFactoryName()
    {
        return factoryName;
    }

    public void setFactoryName(String factoryName)
    {
        assertState();

        this.factoryName = factoryName;

        return;
    }

    public String getComponentName()
    {
        return componentName;
    }

    public void setComponentName(String componentName)
    {
        assertState();

        this.componentName = componentName;

        return;
    }

    public ConnectionState getConnectionState()
    {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState)
    {
        assertState();

        // There is no null check here, so passing null replaces the CLOSED default with null.
        this.connectionState = connectionState;

        return;
    }
}
