/*
 * Gives the base exchange object factory what it needs to build CoherenceAgent objects: the class,
 * a default instance, the /sys/coherence namespace and a name. It also hands each created agent a
 * reference back to this factory.
 */
package com.alvitra.sef.coherence;

import com.alvitra.sef.mf.admin.ExchangeObjectFactory;

public class CoherenceAgentFactory
    extends ExchangeObjectFactory<CoherenceAgent>
{
    //-----------------------------------------------------------------------
    // Private fields.
    //-----------------------------------------------------------------------

    private static boolean isCreated = false;

    //-----------------------------------------------------------------------
    // ExchangeObjectFactory implementation.
    //-----------------------------------------------------------------------

    @Override
    protected boolean isCreated() { return isCreated; }


    /**
     * The created flag is static, so every factory instance shares it.
     */
    @Override
    protected void setCreated(boolean isCreated) { CoherenceAgentFactory.isCreated = isCreated; }


    @Override
    protected CoherenceAgent createDefaultObject() { return new CoherenceAgent(); }


    @Override
    protected Class getObjectClass() { return CoherenceAgent.class; }


    @Override
    protected String getObjectNamespace() { return "/sys/coherence"; }


    @Override
    protected String getObjectName() { return "CoherenceAgent"; }


    /**
     * setFactory gives the agent the reference that updateInRepository uses to write itself back.
     */
    @Override
    protected void processCreatedObject(CoherenceAgent object) { object.setFactory(this); }
}
