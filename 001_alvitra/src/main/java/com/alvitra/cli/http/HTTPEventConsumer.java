/*
 * Client proxy for an event consumer on a remote fabric, and the base of the asynchronous variant.
 * open() gives the local listener the consumer's name, asks the server to create the consumer with
 * an HTTPEventListener bound to that name, and registers this proxy in the connection's
 * directConsumers map. After that, every query is one combined remote call: a lookup by consumer
 * name through the method field, then the requested method.
 */
package com.alvitra.cli.http;

import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.DispatchMode;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.fabric.HTTPEventListener;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;

/**
 * Provides access to the Consumer
 * The object  default creation and initialization is to be done by the access point
 */
class HTTPEventConsumer extends HTTPConsumerBase implements EventConsumer
{
  /** Listener, if any */
  protected HTTPListener listener;
  /**
   * Filter, scope and noLocal are kept so that open(), here and in subclasses, can send them with
   * the creation request.
   */
  protected String eventFilter;
  protected EventScope eventScope;
  protected boolean    noLocal;

  /** Make consumer visible from the access point */
  HTTPEventConsumer(String consumerName, FabricEventListener   listener,
                    String eventFilter,  String eventSelector, EventScope eventScope,
                    boolean noLocal,
                    HTTPFabricConnection fabricConnection)
  {
    super(consumerName, eventSelector, fabricConnection);

    // Because of this cast, only HTTPListener implementations are accepted; any other listener
    // fails here with ClassCastException.
    this.listener     = (HTTPListener)listener;
    this.eventFilter  = eventFilter;
    this.eventScope   = eventScope;
    this.noLocal      = noLocal;

    // The lookup method that invoke uses; a subclass may overwrite it after this constructor runs.
    this.method="getEventConsumer";
  }

  protected void open()
  {
    listener.setConsumer(getName());
    Object[] parameters = new Object[] {getName(),
            new HTTPEventListener(getName(), true),
            eventFilter, eventSelector, eventScope, noLocal};

    byte[] answ = connection.invoke("createEventConsumer", parameters, null);

    // If checkException throws, the consumer is not added to directConsumers.
    connection.checkException(answ);

    connection.directConsumers.put(getName(), this);
  }


  public ConsumerState getCurrentState() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getCurrentState", params);
    HTTPFabricConnection.processServerAnswer(answ, ConsumerState.class);

    return (ConsumerState) answ;
  }

  @Override
  public FabricEventListener getEventListener()
  {
    return listener;
  }

  public boolean matchesEventId(String eventId) throws HTTPFabricException
  {
    Object[] params = new Object[] {eventId};

    Object answ = invoke("matchesEventId", params);
    HTTPFabricConnection.processServerAnswer(answ, Boolean.class);

    return (Boolean) answ;
  }

  @Override
  public void setEventListener(FabricEventListener listener)
  {
    // Only the local reference is replaced and nothing is sent to the server; the same cast rule
    // as in the constructor applies.
    this.listener = (HTTPListener)listener;
  }

  @Override
  public DispatchMode getDispatchMode()
  {
    Object[] params = new Object[0];

    Object answ = invoke("getDispatchMode", params);
    HTTPFabricConnection.processServerAnswer(answ, DispatchMode.class);

    return (DispatchMode)answ;

  }

  /** Shorthand method for local access  */
  @Override
  protected Object invoke(String methodName, Object[] methodParameters) throws HTTPFabricException
  {
    HTTPFabricConnectionRemoteCall rmc = new HTTPFabricConnectionRemoteCall();

    // The consumer is found by name on every call, so no server-side handle is kept between calls.
    Object[] consParams = new Object[] {name};

    rmc.pushMethodCall(new RemoteMethodCall(method, consParams));
    rmc.pushMethodCall(new RemoteMethodCall(methodName, methodParameters));

    return connection.invokeRemoteCall(rmc, null);
  }
}
