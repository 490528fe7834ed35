/*
 * Declares an entity's event scope and whether it belongs to a cluster, tested by cluster id,
 * datagram or fabric address.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;

interface ClusteredEntity
{
  EventScope getEventScope();

  boolean matchesCluster(byte clusterId);

  boolean matchesCluster(ImmutableEventDatagram datagram);

  boolean matchesCluster(FabricAddress address);

}
