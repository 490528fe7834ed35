/*
 * Creates event datagrams and acknowledgements by calling the fabric's event or opaque datagram
 * factory over the connection. Created events are remembered by id, so a repeated request returns
 * the same instance without a remote call. Both creation paths share one cache, so an id cached
 * with a non-opaque datagram makes createOpaqueEvent throw. A per-thread slot with a nesting
 * counter lets code find the factory bound to its thread, which is why setCurrentThreadFactory and
 * unsetCurrentThreadFactory have to be called in pairs.
 */
package com.alvitra.cli.http;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;

import java.util.HashMap;

public class HTTPEventFactory
{
  protected HTTPFabricConnection connection;

  /**
   * Shared by createEvent, createOpaqueEvent and addEventPrototype. This class never removes
   * entries, so each id keeps one instance for the lifetime of the factory.
   */
  protected HashMap<String, ImmutableEventDatagram> eventsCache = new HashMap<>();

  HTTPEventFactory(HTTPFabricConnection fabricConnection)
  {
    this.connection = fabricConnection;
  }

  public AcknowledgementEvent createAcknowledgement(final EventDatagram request) throws HTTPFabricException
  {
    return createAcknowledgement(request, false);
  }

  public AcknowledgementEvent createAcknowledgement(final EventDatagram request, boolean withSourceData) throws HTTPFabricException
  {
    // Acknowledgements are not cached; each call goes to the server.
    Object[] params = new Object[] {request, withSourceData};

    Object answ = invokeEventFactory("createAcknowledgement", params);
    HTTPFabricConnection.processServerAnswer(answ, AcknowledgementEvent.class);

    return (AcknowledgementEvent) answ;
  }

  public ImmutableEventDatagram createEvent(String eventId) throws HTTPFabricException
  {
    return createEvent(eventId, true);
  }

  /**
   * On a cache hit, withImport is ignored. On a miss with withImport false, nothing is fetched and
   * null is returned, so callers must expect null.
   */
  public ImmutableEventDatagram createEvent(String eventId, boolean withImport) throws HTTPFabricException
  {
    // reduce new instances creation by storing events in cache
    ImmutableEventDatagram event = eventsCache.get(eventId);
    if(event != null)
      return event;

    if(withImport)
    {
      Object[] params = new Object[] {eventId};

      Object answ = invokeEventFactory("createEvent", params);
      HTTPFabricConnection.processServerAnswer(answ, EventDatagram.class);
      // The answer must be an EventDatagram, although the cache and the return type use the wider
      // ImmutableEventDatagram.
      event = (EventDatagram)answ;

      // save created event into the cache
      eventsCache.put(eventId, event);
    }

    return event;
  }

  public OpaqueDatagram createOpaqueEvent(String eventId) throws HTTPFabricException
  {
    // reduce new instances creation by storing events in cache
    ImmutableEventDatagram event = eventsCache.get(eventId);
    if(event != null)
    {
      // A cached event of another model is treated as an error rather than fetched again, e.g. an
      // id that createEvent cached with a non-opaque datagram.
      if(event instanceof OpaqueDatagram)
        return (OpaqueDatagram)event;
      else
        throw new HTTPFabricException("Invalid event ["+eventId+"] model. Expected opaque, but passed '" +event.getClass().getSimpleName()+"'.");
    }

    Object[] params = new Object[] {eventId};

    // Uses the opaque factory instead of the event factory, with the same remote method name.
    Object answ = invokeOpaqueFactory("createEvent", params);
    HTTPFabricConnection.processServerAnswer(answ, OpaqueDatagram.class);
    event = (OpaqueDatagram)answ;

    // save created event into the cache
    eventsCache.put(eventId, event);

    return (OpaqueDatagram) event;
  }

  protected Object invokeOpaqueFactory(String methodName, Object[] methodParameters) throws HTTPFabricException
  {
    HTTPFabricConnectionRemoteCall rmc = new HTTPFabricConnectionRemoteCall();

    // The two invoke helpers differ only in the factory getter that is pushed first.
    rmc.pushMethodCall(new RemoteMethodCall("getOpaqueDatagramFactory", new Object[] {}));
    rmc.pushMethodCall(new RemoteMethodCall(methodName, methodParameters));

    return connection.invokeRemoteCall(rmc, null);
  }

  protected Object invokeEventFactory(String methodName, Object[] methodParameters) throws HTTPFabricException
  {
    HTTPFabricConnectionRemoteCall rmc = new HTTPFabricConnectionRemoteCall();

    rmc.pushMethodCall(new RemoteMethodCall("getEventDatagramFactory", new Object[] {}));
    rmc.pushMethodCall(new RemoteMethodCall(methodName, methodParameters));

    return connection.invokeRemoteCall(rmc, null);
  }


  /**
   * Overwrites any existing entry for the name, unlike the create methods, which only fill cache
   * misses.
   */
  protected void addEventPrototype(String eventName, ImmutableEventDatagram newInstance)
  {
    eventsCache.put(eventName, newInstance);
  }

  protected boolean existsEventPrototype(final String eventName)
  {
    return eventsCache.containsKey(eventName);
  }


  // =====================================================================================

  private static final ThreadLocal<Pair<HTTPEventFactory, Integer>> currentThreadFactory = new ThreadLocal<>();

  /** May return NULL if no factory has been specified for this thread */
  public static HTTPEventFactory getCurrentThreadFactory()
  {
    // The per-thread slot holds the bound factory and a nesting count; without a slot there is no
    // factory to return.
    Pair<HTTPEventFactory, Integer> pair = currentThreadFactory.get();

    if(pair != null)
      return pair.first;
    else
      return null;
  }

  /**
   * The first call on a thread binds this factory with count 1. Later calls only raise the count,
   * even when made on a different factory, which stays unbound. Example: set, set gives count 2,
   * and two unsets bring it to 0 and clear the slot.
   */
  protected void setCurrentThreadFactory()
  {
    // Parameter 'Integer' specifies 'recursion' count.
    Pair<HTTPEventFactory, Integer> existingRecord = currentThreadFactory.get();
    if(existingRecord == null)
    {
      existingRecord = new Pair<>(this, 0);
    }

    existingRecord.second++;

    currentThreadFactory.set(existingRecord);
  }

  protected void unsetCurrentThreadFactory()
  {
    // With nothing bound, the empty slot is simply removed. A count at or below 0 also clears the
    // slot, so an extra unset cannot leave a negative count behind.
    Pair<HTTPEventFactory, Integer> existingRecord = currentThreadFactory.get();
    if(existingRecord != null)
    {
      existingRecord.second--;            // Count the "recursive" calls

      if(existingRecord.second <= 0)
        currentThreadFactory.remove();
    }
    else
      currentThreadFactory.remove();

  }


}
