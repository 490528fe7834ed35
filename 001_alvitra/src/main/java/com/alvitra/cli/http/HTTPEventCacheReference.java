/*
 * Read-only remote reference to an event cache, reached through the moderator interface and
 * located by event filter. Calls go through the invoke inherited from HTTPEndpointReference; this
 * class only sets the lookup name and checks and casts the answers. Unlike HTTPEventCache, it has
 * no setMaxSize or clear.
 */
package com.alvitra.cli.http;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sef.moderator.EventCacheReference;

import java.util.ArrayList;
import java.util.List;

class HTTPEventCacheReference extends HTTPEndpointReference implements EventCacheReference
{
  HTTPEventCacheReference(String eventFilter, HTTPFabricConnection fabricConnection)
  {
    super(eventFilter, fabricConnection);
    // Assigned after super returns, so the superclass constructor cannot see this value.
    getMethod = "lookupEventCache";
  }

  @Override
  public String getEventFilter()
  {
    Object[] params = new Object[0];

    Object answ = invoke("getEventFilter", params);
    HTTPFabricConnection.processServerAnswer(answ, String.class);

    return (String)answ;
  }

  @Override
  public int getMaxSize()
  {
    Object[] params = new Object[0];

    Object answ = invoke("getMaxSize", params);
    HTTPFabricConnection.processServerAnswer(answ, Number.class);

    // The answer is cast through Number, so any boxed numeric answer is narrowed with intValue.
    return ((Number)answ).intValue();
  }

  @Override
  public CacheThresholdAction getThresholdAction()
  {
    Object[] params = new Object[0];

    Object answ = invoke("getThresholdAction", params);
    HTTPFabricConnection.processServerAnswer(answ, CacheThresholdAction.class);

    return (CacheThresholdAction)answ;
  }

  @Override
  public int getSize() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getSize", params);
    HTTPFabricConnection.processServerAnswer(answ, Number.class);

    return ((Number)answ).intValue();
  }

  @Override
  public List<ImmutableEventDatagram> getEvents() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getEvents", params);
    HTTPFabricConnection.processServerAnswer(answ, Object[].class);

    // Same conversion as the cache proxy: nulls pass through, and any other element type throws
    // HTTPFabricException naming its class.
    List<ImmutableEventDatagram> result = new ArrayList<>();

    Object[] arr =  (Object[])answ;
    for (Object elem : arr)
    {
      if(elem != null && !(elem instanceof ImmutableEventDatagram))
        throw new HTTPFabricException("Wrong object received '"+elem.getClass()+"' instead of 'ImmutableEventDatagram'.");

      result.add((ImmutableEventDatagram) elem);
    }

    return result;
  }
}
