package com.alvitra.sef.dispatcher;

import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;

/**
 * Provides an interface for abstract exchange consumer. E.g. subscription. Any kind of exchange that
 * can be used by fabric operations, sources/sinks to receive or exchange event datagrams.
 */
interface ExchangeConsumer extends ClusteredEntity {

    /**
     * @return the event scope applied for the subscription.
     */
    @Override
    public EventScope getEventScope();

    /**
     * @return the event filter used for the underlying consumer.
     */
    public CompositeFilter getCompositeFilter();

    /**
     * Uses underlying consumer filter to verify if the subscription matches the specified event.
     *
     * @param datagram the event datagram to verify.
     * @return true if the subscription matches the specified event.
     */
    public boolean matches(ImmutableEventDatagram datagram);
}
