/*
 * Advisory event naming one kind of change seen by the coherence agent and the entity it affects:
 * an archive, package, semantic type or event prototype.
 */
package com.alvitra.sef.coherence;

import com.alvitra.sdo.advisory.AdvisoryEvent;

public final class CoherenceAgentAdvisory
    extends AdvisoryEvent
{
    //-----------------------------------------------------------------------
    // Public constants.
    //-----------------------------------------------------------------------

    public static final String EVENT_ID = "advisory.CoherenceAgent";

    //-----------------------------------------------------------------------
    // Private fields.
    //-----------------------------------------------------------------------

    private CoherenceAgentAdvisoryType type = null;
    /**
     * Name of the affected entity; stays null when built with the no-argument constructor.
     */
    private String entity = null;

    //-----------------------------------------------------------------------
    // Constructors.
    //-----------------------------------------------------------------------

    public CoherenceAgentAdvisory()
    {
        // Every instance carries the same event id, so listeners can match all coherence agent
        // advisories on EVENT_ID.
        this.eventId = CoherenceAgentAdvisory.EVENT_ID;
    }


    public CoherenceAgentAdvisory(CoherenceAgentAdvisoryType type, String entity)
    {
        // Chaining sets the event id before the change kind and the entity are stored.
        this();

        this.type = type;
        this.entity = entity;
    }

    //-----------------------------------------------------------------------
    // Public methods.
    //-----------------------------------------------------------------------

    
    public CoherenceAgentAdvisoryType getType() { return type; }

    
    public String getEntity() { return entity; }
}
