package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import com.alvitra.sdo.FabricEventSinkFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricEventSinkException;

/**
 * Protected Fabric Event Sink factory implementation to enable access to
 * protected static functions from this package.
 *
 * See the {@link com.alvitra.sdo.FabricEventSinkFactory} class docs for details.
 */
class FabricEventSinkFactoryImpl extends FabricEventSinkFactory
{
  /**
   * Widens access to the protected static reset so classes in this package can call it.
   */
  protected static void reset(ImmutableEventDatagram event, boolean fromNewSource) throws FabricEventSinkException
  {
    FabricEventSinkFactory.reset(event, fromNewSource);
  }
}
