/*
 * Client-side proxy for an asynchronous consumer. It adds remote getters for the delivery mode and
 * the delivery spin wait to the inherited receiver calls. The consumer is looked up on the server
 * through lookupAsyncConsumer, either by name or by fabric address.
 */
package com.alvitra.cli.http;

import com.alvitra.lib.evqueue.DeliveryMode;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.AsyncConsumerReference;

class HTTPAsyncConsumerReference extends HTTPReceiverReference implements AsyncConsumerReference {

    HTTPAsyncConsumerReference(String name, HTTPFabricConnection connection) {
        super(name, connection);
        getMethod = "lookupAsyncConsumer";
    }

    HTTPAsyncConsumerReference(FabricAddress address, HTTPFabricConnection connection) {
        super(address, connection);
        getMethod = "lookupAsyncConsumer";
    }

    @Override
    public DeliveryMode getDeliveryMode() throws HTTPFabricException
    {
        // An empty argument array is sent because the remote method takes no parameters.
        Object[] args = new Object[0];
        Object ret = invoke("getDeliveryMode", args);
        HTTPFabricConnection.processServerAnswer(ret, DeliveryMode.class);
        return (DeliveryMode)ret;
    }

    @Override
    public long getDeliverySpinWait() throws HTTPFabricException
    {
        Object[] args = new Object[0];
        Object ret = invoke("getDeliverySpinWait", args);
        // The reply is taken as any Number and widened with longValue, so an Integer 500 arrives
        // as 500L.
        HTTPFabricConnection.processServerAnswer(ret, Number.class);
        return ((Number)ret).longValue();
    }

}
