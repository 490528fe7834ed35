package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.NamedObject;

/**
 * <code>RuntimeExchangeEventPublisher</code> is an additional interface (to {@link ExchangeEventPublisher})
 * for adding consumers to and removing them from event dispatchers.
 */

interface RuntimeExchangeEventPublisher
    extends ExchangeEventPublisher
 {
    /**
     * Add a consumer to an event dispatcher. This method can add consumers
     * as well as TCP clients.
     *
     * @param consumerRef TCP client reference
     * @param consumer local consumer
     * @param isSystem whether the local consumer is a system one
     * @param isTCPClient true to add a TCP client
     */
     void addToDispatcher(EndpointReferenceImpl consumerRef, NamedObject consumer, boolean isSystem, boolean isTCPClient);

    /**
     * Remove a consumer from event dispatcher. This method can remove consumers
     * as well as TCP clients.
     *
     * @param consumerRef TCP client reference
     * @param consumer local consumer
     * @param isTCPClient true to remove a TCP client
     */
     void removeFromDispatcher(EndpointReferenceImpl consumerRef, NamedObject consumer, boolean isTCPClient);

 }
