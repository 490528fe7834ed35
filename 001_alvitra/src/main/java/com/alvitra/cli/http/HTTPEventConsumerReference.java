/*
 * Remote reference to an event consumer, located either by name or by fabric address, used to
 * query its settings. Both constructors set the lookup method to lookupEventConsumer after the
 * superclass constructor has run. Each query goes through the inherited invoke and passes its
 * answer through processServerAnswer before casting.
 */
package com.alvitra.cli.http;

import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.EventConsumerReference;

class HTTPEventConsumerReference extends HTTPConsumerReference implements EventConsumerReference
{
  HTTPEventConsumerReference(String consumerName, HTTPFabricConnection fabricConnection)
  {
    super(consumerName, fabricConnection);
    getMethod = "lookupEventConsumer";
  }

  /**
   * Address-based variant; it uses the same lookup method as the name-based constructor.
   */
  HTTPEventConsumerReference(FabricAddress consAddress, HTTPFabricConnection fabricConnection)
  {
    super(consAddress, fabricConnection);
    getMethod = "lookupEventConsumer";

  }

  @Override
  public String getEventFilter() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getEventFilter", params);
    HTTPFabricConnection.processServerAnswer(answ, String.class);

    return (String) answ;
  }

  @Override
  public String getEventSelector() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getEventSelector", params);
    HTTPFabricConnection.processServerAnswer(answ, String.class);

    return (String) answ;
  }

  @Override
  public boolean matchesEventId(String eventId) throws HTTPFabricException
  {
    Object[] params = new Object[] {eventId};

    Object answ = invoke("matchesEventId", params);
    HTTPFabricConnection.processServerAnswer(answ, Boolean.class);

    return (Boolean)answ;
  }

  /**
   * The server is asked on each call; the value is not kept here.
   */
  @Override
  public boolean noLocal() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("noLocal", params);
    HTTPFabricConnection.processServerAnswer(answ, Boolean.class);

    return (Boolean)answ;
  }

  @Override
  public String getGroupName() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getGroupName", params);
    HTTPFabricConnection.processServerAnswer(answ, String.class);

    return (String) answ;
  }

}
