/*
 * Ties a named group to a client exchange. Every consumer joins the inherited local dispatcher. A
 * network consumer whose noLocal() is false is also tracked by a network dispatcher, which sends
 * raised events through the exchange with the group's uid in each packet header. Both dispatchers
 * are created lazily and once by initDispatchers, which getNetworkDispatcher calls.
 * addToDispatcher, removeFromDispatcher, raiseEvent and clear use the dispatchers directly, and
 * networkDispatcher is assigned only in initDispatchers, so it must have run before any of them.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;

import java.nio.ByteBuffer;

/**
 * Client fabric group class. Provides consumer/exchange registration and
 * raising events.
 */
class ClientFabricGroup extends AbstractFabricGroup implements ClientExchangeEventPublisher {

    /**
     * Marked transient, so Java serialization of the group skips the exchange and the network
     * dispatcher.
     */
    private transient ClientExchange exchange;
    private transient NetworkEventDispatcher networkDispatcher;

    ClientFabricGroup(String name, String description, ClientExchange exchange) {
        super(name, description, (short) 0);
        this.exchange = exchange;
    }

    ClientFabricGroup(AbstractFabricGroup other, ClientExchange exchange) {
        super(other);
        this.exchange = exchange;
    }

    @Override
    synchronized void initDispatchers() {
        // The null check runs under the method's lock, so concurrent callers create the network
        // dispatcher only while dispatcher is still null.
        if (dispatcher == null) {
            super.initDispatcher(exchange);
            networkDispatcher = new NetworkEventDispatcher();
        }
    }

    @Override
    ClientExchange.NetworkEventDispatcher getNetworkDispatcher() {
        initDispatchers();
        return networkDispatcher;
    }

    @Override
    public void addToDispatcher(EndpointReferenceImpl reference, NamedObject consumer, boolean isSystem) {
        // Removal below applies the same tests, so a consumer leaves exactly the dispatchers it
        // joined.
        dispatcher.addConsumer(consumer, isSystem);
        if (reference instanceof NetworkExchangeConsumer)
            if (!((NetworkExchangeConsumer) reference).noLocal())
                networkDispatcher.addConsumer((NetworkExchangeConsumer) reference);
    }

    @Override
    public void removeFromDispatcher(EndpointReferenceImpl reference, NamedObject consumer) {
        dispatcher.dropConsumer(consumer);
        if (reference instanceof NetworkExchangeConsumer)
            if (!((NetworkExchangeConsumer) reference).noLocal())
                networkDispatcher.removeConsumer((NetworkExchangeConsumer) reference);
    }

    @Override
    public void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope)
            throws EventException, FabricException, FabricEventSourceException, FabricEventException {
        // Events go only through the network dispatcher with their scope, and the local dispatcher
        // is not called here.
        networkDispatcher.raiseEvent(event, eventScope);
    }

    private class NetworkEventDispatcher extends ClientExchange.NetworkEventDispatcher {

        NetworkEventDispatcher() {
            // Qualified superclass constructor call: it makes the group's exchange the enclosing
            // ClientExchange instance of the inner base class.
            exchange.super();
        }

        @Override
        int getPacketSize(byte[] eventBytes) {
            // extra room for the group uid
            return super.getPacketSize(eventBytes) + 2;
        }

        @Override
        void putPacketHeader(ByteBuffer packet) {
            // Writes byte 9 followed by the group's short uid, and those 2 uid bytes are the extra
            // room that getPacketSize adds.
            packet.put((byte) 9).putShort(uid);
        }
    }

    @Override
    void clear() {
        // Only the network dispatcher is cleared.
        networkDispatcher.clear();
    }
}
