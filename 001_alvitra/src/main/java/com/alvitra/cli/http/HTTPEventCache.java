/*
 * Client proxy for a remote event cache that is identified by its event filter. Each method builds
 * a two-step remote call, getEventCache with the stored filter and then the named method, and
 * sends both through the connection at once. No copy of the cache contents or settings is kept
 * here; every getter asks the server again.
 */
package com.alvitra.cli.http;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sef.EventCache;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the EventCache
 * The object default creation and initialization is to be done by the access point
 **/

public class HTTPEventCache implements EventCache
{

  protected HTTPFabricConnection connection;

  /**
   * Set in the constructor and sent with every call to locate the cache.
   */
  protected String eventFilter = null;

  HTTPEventCache(String eventFilter, HTTPFabricConnection fabricConnection)
  {
    this.connection = fabricConnection;
    this.eventFilter = eventFilter;
  }


  /** Shorthand method for local access  */
  protected Object invoke(String methodName, Object[] methodParameters) throws HTTPFabricException
  {
    // The cache is looked up again on every invocation, so this object keeps no server-side handle
    // between calls.
    HTTPFabricConnectionRemoteCall rmc = new HTTPFabricConnectionRemoteCall();
    rmc.pushMethodCall(new RemoteMethodCall("getEventCache", new Object[]{eventFilter}));
    rmc.pushMethodCall(new RemoteMethodCall(methodName, methodParameters));

    return connection.invokeRemoteCall(rmc, null);
  }

  // =====================  The proper interface implementation =================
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
  public void setMaxSize(int maxSize) throws HTTPFabricException
  {
    Object[] params = new Object[] {maxSize};

    // Nothing is stored locally; a later getMaxSize asks the server again.
    invoke("setMaxSize", params);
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

    // Builds a new list in which null elements are kept as nulls, while any other non-datagram
    // element stops the conversion. For example [e1, null] gives a list of two, while [e1, "x"]
    // throws an exception naming java.lang.String.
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

  @Override
  public void clear() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    invoke("clear", params);
  }

}
