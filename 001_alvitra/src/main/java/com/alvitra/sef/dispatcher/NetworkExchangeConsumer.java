/*
 * Declares what the dispatcher needs from a consumer reached over the network: its own and
 * component addresses, selector setup, address checks and group name.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.selector.SelectorExternalDataSource;
import com.alvitra.sef.exchange.FabricAddress;

interface NetworkExchangeConsumer extends ExchangeConsumer {

  FabricAddress getAddress();

  FabricAddress getComponentAddress();

  void initSelectorExpression(SelectorExternalDataSource dataSource);

  boolean belongsTo(FabricAddress address);
  boolean noLocal();
  boolean isSuitable(FabricAddress address);

  String getGroupName();

}
