/*
 * Forwards system event raising and producer binding for subclasses to the one component given at
 * construction; binding failures are logged and swallowed, while raising and unbinding let
 * exceptions through.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;

public abstract class AbstractJobStatusRaiser {
  protected AbstractFabricComponent component;

  protected AbstractJobStatusRaiser(FabricComponent component) {
    // The cast throws ClassCastException at construction if the given component is not an
    // AbstractFabricComponent, so a wrong type fails here rather than on first use.
    this.component = (AbstractFabricComponent) component;
  }
  
  protected void raiseSystemEvent(ImmutableEventDatagram event) 
      throws FabricEventSourceException, 
      FabricUnboundEventException,
      FabricEventException {
    component.raiseSystemEvent(event);
  }
  
  protected void bindSystemEventId(String eventId) {
    try {
      component.bindProducerForSystem(eventId);
    } catch (FabricEventDispatcherException e) {
      Trace.logException(this, e, true);
      Trace.logError(this, "Binding event id [" + eventId  + "] failed.");
    }
  }
  
  protected void unbindSystemEventId(String eventId) {
    component.unbindProducerForSystem(eventId);
  }
}
