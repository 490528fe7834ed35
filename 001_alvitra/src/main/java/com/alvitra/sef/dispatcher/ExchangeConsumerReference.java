package com.alvitra.sef.dispatcher;

import com.alvitra.sef.exchange.FabricAddress;

/**
 * Provides an interface for the exchange consumer reference that encapsulates the specified exchange and
 * updates its references for the exchange when it changes.
 */
interface ExchangeConsumerReference {

    /**
     * Notifies the exchange consumer reference that the underlying consumer object has updated
     * its state and needs to rebind the referenced objects.
     *
     * @param data the data sent with the original event that requires reference updates.
     * @param sourceNodeName the address of the node that has originated the change.
     * @param targetNodeName the address of the node where the actual change occurred.
     * @param exchange the exchange object for the node where the actual change occurred.
     */
    public void update(String data, FabricAddress sourceNodeName, FabricAddress targetNodeName, AbstractExchange exchange);

}
