/*
 * Consumer contract that adds an address suitability check to ExchangeConsumer.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.exchange.FabricAddress;

interface ExchangeEventConsumer extends ExchangeConsumer
{
    boolean isSuitable(FabricAddress address);
}
