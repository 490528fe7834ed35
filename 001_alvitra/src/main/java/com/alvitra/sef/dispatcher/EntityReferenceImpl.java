/*
 * Holds the shared data of entity references: role, owning component address and event scope.
 * Equality, hashing and ordering are all based only on getName(), which the subclasses supply.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.sef.moderator.ExchangeRole;

abstract class EntityReferenceImpl extends CloneableDataObject implements EntityReference
{
    ExchangeRole exchangeRole;
    FabricAddress componentAddress;
    EventScope eventScope;

    EntityReferenceImpl(ExchangeRole exchangeRole, FabricAddress componentAddress, EventScope eventScope)
    {
        this.exchangeRole = exchangeRole;
        this.componentAddress = componentAddress;
        this.eventScope = eventScope;
    }

    public ExchangeRole getExchangeRole()
    {
        return exchangeRole;
    }

    public FabricAddress getComponentAddress()
    {
        return componentAddress;
    }

    public EventScope getEventScope()
    {
        return eventScope;
    }

    @Override
    public String toString()
    {
        return getName() + ", " + eventScope;
    }

    /**
     * Ordering by name keeps compareTo consistent with equals and hashCode.
     */
    @Override
    public int compareTo(NamedObject other)
    {
        return getName().compareTo(other.getName());
    }

    @Override
    public boolean equals(Object other)
    {
        // Two EntityReferenceImpl instances with equal names are equal even when they are
        // different subclasses or have different addresses or scopes. Sets and maps keyed by
        // references therefore hold one entry per name.
        return this == other
                || other instanceof EntityReferenceImpl && getName().equals(((EntityReferenceImpl)other).getName());
    }

    @Override
    public int hashCode()
    {
        return getName().hashCode();
    }
}
