/*
 * Base for references to exchange endpoints that live at a fabric address. It adds address-based
 * cluster matching and remote invocation to the entity data inherited from EntityReferenceImpl.
 * The exchange is transient and must be attached with bind or update before invokeOperation is
 * used, since every remote call goes through it. All three matchesCluster overloads reduce their
 * argument to a cluster number and test it against the endpoint's own address.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.moderator.EndpointReference;
import com.alvitra.sef.moderator.ExchangeRole;

abstract class EndpointReferenceImpl extends EntityReferenceImpl implements EndpointReference, ClusteredEntity
{
    FabricAddress address;
    /**
     * The exchange is not serialized, so a deserialized copy has no exchange until bind or update
     * runs.
     */
    transient AbstractExchange exchange;

    EndpointReferenceImpl(ExchangeRole exchangeRole, FabricAddress componentAddress,
                          EventScope eventScope, FabricAddress address)
    {
        super(exchangeRole, componentAddress, eventScope);
        this.address = address;
    }

    void bind(AbstractExchange exchange)
    {
        this.exchange = exchange;
    }

    /**
     * Re-points an existing reference by replacing both addresses and rebinding the exchange in
     * one call.
     */
    void update(FabricAddress componentAddress, FabricAddress address, AbstractExchange exchange)
    {
        this.componentAddress = componentAddress;
        this.address = address;

        bind(exchange);
    }

    public FabricAddress getAddress()
    {
        return address;
    }

    public boolean belongsTo(FabricAddress componentAddress)
    {
        return this.componentAddress.equals(componentAddress);
    }

    @Override
    public boolean matchesCluster(byte clusterNumber)
    {
        return address.matchesCluster(clusterNumber);
    }

    @Override
    public boolean matchesCluster(ImmutableEventDatagram sourceEvent)
    {
        return matchesCluster(InternalUtils.getClusterNumber(sourceEvent));
    }

    @Override
    public boolean matchesCluster(FabricAddress sourceAddress)
    {
        return matchesCluster(sourceAddress.getClusterNumber());
    }

    /**
     * Sends the method name, parameter types and values as an internal request to the node that
     * owns the address, and returns that request's result. An ExchangeException is wrapped
     * directly under code 6011. Any other failure is also wrapped under code 6011, with a message
     * naming the internal event.
     */
    Object invokeOperation(int eventId, String methodName, Class[] parameterTypes, Object[] parameters) throws FabricExchangeException
    {
        try
        {
            return exchange.raiseInternalRequest(
                    address.getNodeAddress(),
                    eventId,
                    new AbstractExchange.EndpointOperationData(address, methodName, parameterTypes, parameters));
        }
        catch (ExchangeException exception)
        {
            throw new FabricExchangeException(6011, exception);
        }
        catch (Exception exception)
        {
            throw new FabricExchangeException(6011,
                    "Raising of internal request [" + exchange.getInternalEventName(eventId) + "] failed.", exception);
        }
    }

    @Override
    public String toString()
    {
        return getName() + " [" + address + "], " + eventScope;
    }
}
