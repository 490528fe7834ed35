/*
 * Reference-counts the event ids one component binds. The first bind of an id registers a producer
 * with the component's dispatcher, and later binds only raise the count. Each unbind lowers the
 * count and releases the producer when the count reaches zero, or at once when the unbind is
 * forced.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.FabricEventDispatcherException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ComponentBoundEventIds
{
  protected AbstractFabricComponent component;
  /**
   * Maps each bound event id to its bind count; an id is present only while its count is at least
   * one.
   */
  protected Map<String, Integer> boundEventIds = new ConcurrentHashMap<String, Integer>();

  ComponentBoundEventIds(AbstractFabricComponent component)
  {
    this.component = component;
  }

  synchronized void bindEventId(String eventId, boolean isSystem, boolean checkUniqueness)
    throws FabricEventDispatcherException
  {
    if (checkUniqueness)
    {
      // Uniqueness is checked before any counting, on repeat binds too, so a failed check leaves
      // the counts unchanged.
      component.dispatcher.checkEventIdUniqueness(eventId);
    }

    // the producer is bound only once; further binds just increase the counter
    Integer counter = boundEventIds.get(eventId);
    if(counter == null)
    {
      // The system flag matters only on the first bind, when the producer is actually registered.
      if(isSystem)
        component.dispatcher.bindProducerForSystem(eventId);
      else
        component.dispatcher.bindProducerFor(eventId);
      boundEventIds.put(eventId, 1);
    }
    else
    {
      counter = counter.intValue() + 1;
      boundEventIds.put(eventId, counter);
    }
  }

  synchronized void unbindEventId(String eventId, boolean isForcible)
  {
    Integer counter = boundEventIds.get(eventId);
    // Unbinding an id that is not bound does nothing.
    if(counter != null)
    {
      counter = counter.intValue() - 1;
      // Example: two binds give a count of 2; the first unbind stores 1, and the second reaches 0
      // and unbinds the producer. A forced unbind removes the id after a single call.
      if(counter.intValue() <= 0 || isForcible)
      {
        component.dispatcher.unbindProducerFor(eventId);
        boundEventIds.remove(eventId);
      }
      else
        boundEventIds.put(eventId, counter);
    }
  }

  boolean isEventIdBound(String eventId)
  {
    return boundEventIds.containsKey(eventId);
  }
}
