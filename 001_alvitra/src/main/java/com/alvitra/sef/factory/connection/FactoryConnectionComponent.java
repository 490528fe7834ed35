/*
 * Contract for a fabric component that backs factory connections. It exposes its connection
 * service, a full name, and a way to raise system advisory events.
 */
package com.alvitra.sef.factory.connection;

import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;

public interface FactoryConnectionComponent extends FabricComponent {

  void raiseSystemAdvisory(AdvisoryEventDatagram advisoryData)
      throws FabricEventSourceException, FabricUnboundEventException, FabricEventException;

  FactoryConnectionService getFactoryService();

  /**
   * Sessions built by FactoryConnectionMFSession pass this name to their base class.
   */
  public String getFullName();

}
