/*
 * Adds consumer delivery rules to an endpoint reference: a noLocal flag and the name of the group
 * the consumer joined, if any. Both are fixed at construction.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.ExchangeRole;

abstract class EventConsumerReferenceImpl extends EndpointReferenceImpl implements EventConsumerReference, NetworkExchangeConsumer
{
    boolean noLocal;
    String groupName;

    EventConsumerReferenceImpl(ExchangeRole role, FabricAddress componentAddress,
                               EventScope eventScope, FabricAddress address, boolean noLocal, FabricGroupLinkImpl groupLink)
    {
        super(role, componentAddress, eventScope, address);
        this.noLocal = noLocal;
        // The group name is copied once from the link; null means the consumer has no group.
        groupName = groupLink != null ? groupLink.getGroup().getName() : null;
    }

    public boolean noLocal()
    {
        return noLocal;
    }

    public boolean isSuitable(FabricAddress componentAddress)
    {
        // Only the consumer's own component is rejected, and only when noLocal is set. With
        // noLocal true and componentAddress equal to the owner's, the result is false; any other
        // address, or noLocal false, gives true.
        return !noLocal() || !belongsTo(componentAddress);
    }

    public String getGroupName()
    {
        return groupName;
    }
}
