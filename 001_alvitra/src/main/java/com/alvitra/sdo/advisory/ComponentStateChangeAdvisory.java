package com.alvitra.sdo.advisory;

import com.alvitra.sef.enums.ComponentState;

/**
 * Advisory for component state transitions.
 */
public final class ComponentStateChangeAdvisory extends AdvisoryEvent
{
    /**
     * Event ID for component state change advisories.
     */
    public static final String EVENT_ID = "advisory.component.StateChange";

    /**
     * State associated with the advisory.
     */
    private ComponentState state = ComponentState.NOT_INITIALIZED;

    /**
     * Optional descriptive message for the advisory.
     */
    private String		message;


    /**
     * Construct ComponentStateChange Advisory
     */
    public ComponentStateChangeAdvisory()
    {
        super();
        // The state defaults to NOT_INITIALIZED and the message to null until their setters are
        // called.
        this.eventId = EVENT_ID;
    } // public ComponentStateChangeAdvisory()

    /**
     * Return the component state for this advisory.
     * @return
     */
    public ComponentState getState()
    {
        return state;
    } // getState()

    /**
     * Sets the component state for this advisory.
     * @param state
     */
    public void setState( ComponentState state)
    {
        assertState();
        this.state = state;
    } // void setState( ComponentState state)

    /**
     * Sets the component state as a text message for this advisory.
     * @param message
     */
    public void setMessage( String message)
    {
        assertState();
        this.message = message;
    } // void setMessage(String message)

    /**
     * Returns the component state text message for this advisory.
     * @return
     */
    public String getMessage()
    {
        return this.message;
    } // String getMessage()

} // public class ComponentStateChangeAdvisory extends AdvisoryEvent
