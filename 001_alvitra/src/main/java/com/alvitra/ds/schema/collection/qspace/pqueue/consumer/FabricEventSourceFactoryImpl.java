package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import com.alvitra.sdo.FabricEventSourceFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sef.FabricEventSourceException;

/**
 * @see com.alvitra.sdo.FabricEventSourceFactory
 *      Protected Fabric Event Source factory implementation to enable access to
 *      protected static functions from this package.
 */
class FabricEventSourceFactoryImpl extends FabricEventSourceFactory
{
  /**
   * Makes the protected static setEventId callable from this package.
   */
  protected static void setEventId(ImmutableEventDatagram sdo, String eventId) throws SDOFormatException, FabricEventSourceException
  {
    FabricEventSourceFactory.setEventId(sdo, eventId);
  }
}
