/*
 * Keeps the agent's replication rules and writes the agent back through the factory that created
 * it. The factory calls setFactory on each agent it creates; init then links the rules to this
 * agent. Replacing the exclusion list passes through the rules and returns here to
 * updateInRepository.
 */
package com.alvitra.sef.coherence;

import com.alvitra.sef.dispatcher.AbstractCoherenceAgent;

public class CoherenceAgent
    extends AbstractCoherenceAgent
{
    //-----------------------------------------------------------------------
    // Package methods.
    //-----------------------------------------------------------------------

    void setFactory(CoherenceAgentFactory factory)
    {
        // updateInRepository depends on this reference.
        this.factory = factory;
        this.context = CoherenceAgentFactory.getContext();
    }

    //-----------------------------------------------------------------------
    // Public methods.
    //-----------------------------------------------------------------------

    @Override
    protected void init()
    {
        // Rules that are already present are kept; a fresh set is made only when none exists.
        // Either way they are linked back to this agent.
        if (replicationRules == null)
            replicationRules = new ReplicationRules();
        
        replicationRules.init(this);
    }

    @Override
    protected void destroy()
    {
        // nothing to do here
    }


    public ReplicationRules getReplicationRules() { return replicationRules; }


    //-----------------------------------------------------------------------
    // AbstractCoherenceAgent implementation.
    //-----------------------------------------------------------------------

    @Override
    protected void updateInRepository()
    {
        factory.updateObject(this);
    }


    /**
     * Synchronized on the agent. The rules take the new list and then call updateInRepository, so
     * init must have run first.
     */
    @Override
    protected synchronized void setExclusionList(ReplicationRules.ExclusionList exclusionList)
    {
        replicationRules.setExclusionList(exclusionList);
    }
}
