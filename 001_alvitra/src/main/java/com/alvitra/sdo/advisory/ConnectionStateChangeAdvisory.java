package com.alvitra.sdo.advisory;

import com.alvitra.sdo.enums.ConnectionState;

/**
 * Indicates that an connection state change has occurred.
 */
public final class ConnectionStateChangeAdvisory extends AdvisoryEvent {

    /**
     * Advisory event ID.
     */
    public static final String EVENT_ID = "advisory.connection.StateChange";

    /**
     * The state starts as CLOSED until setState is called.
     */
    private ConnectionState state = ConnectionState.CLOSED;
    private String message = null;
    private String connName = null;
    private String componentName = null;
    private String connUrl = null;

    /**
     * Construct Connection State Change Advisory
     */
    public ConnectionStateChangeAdvisory() {
        // Every other field stays null until its setter runs; each setter calls assertState first.
        eventId = EVENT_ID;
    }

    /**
     * @return the connection state for this advisory.
     */
    public ConnectionState getState() {
        return state;
    }

    /**
     * Sets the connection state for this advisory.
     * @param state
     */
    public void setState(ConnectionState state) {
        assertState();
        this.state = state;
    }

    /**
     * Sets a component name for this advisory.
     * @param componentName the component name
     */
    public void setComponentName(String componentName) {
        assertState();
        this.componentName = componentName;
    }

    /**
     * Returns a component name for this advisory.
     * @return
     */
    public String getComponentName() {
        return componentName;
    }

    /**
     * Sets a component connection URL for this advisory.
     * @param connUrl the component connection URL
     */
    public void setConnectionUrl(String connUrl) {
        assertState();
        this.connUrl = connUrl;
    }

    /**
     * Returns a component connection URL for this advisory.
     * @return
     */
    public String getConnectionUrl() {
        return connUrl;
    }

    /**
     * Sets the state as a text message for this advisory.
     * @param message
     */
    public void setMessage(String message) {
        assertState();
        this.message = message;
    }

    /**
     * @return the state text message for this advisory, null if there is no message.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Sets connection name.
     * @param connName the connection name
     */
    public void setConnectionName(String connName) {
        assertState();
        this.connName = connName;
    }

    /**
     * @return connection name, null if there is no connection name.
     */
    public String getConnectionName() {
        return this.connName;
    }

}
