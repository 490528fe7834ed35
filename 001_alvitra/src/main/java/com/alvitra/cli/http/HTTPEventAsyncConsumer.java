/*
 * Client-side proxy for an asynchronously delivered event consumer on a remote fabric, reached
 * over HTTP. Every operation goes through the inherited invoke, which pushes a lookup of this
 * consumer by name and then the requested method into one remote call. The setters and start,
 * stop, suspend and resume copy the last accepted values into local fields. open() turns those
 * fields into reopen actions on the connection, so that a recreated consumer gets back its
 * started, suspended and tuning state.
 */
package com.alvitra.cli.http;

import com.alvitra.lib.evqueue.DeliveryMode;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.enums.FlowControlMode;
import com.alvitra.sef.network.http.server.fabric.HTTPEventListener;

/**
 * Provides access to the Consumer
 * The object  default creation and initialization is to be done by the access point
 */
public class HTTPEventAsyncConsumer extends HTTPEventConsumer implements EventAsyncConsumer
{

  /**
   * Local copies of the run state. They are updated after each successful start, stop, suspend or
   * resume, and re-read from the server when one of those calls fails; open() reads them to decide
   * which reopen actions to register.
   */
  private boolean isStarted = false;
  private boolean isSuspended = false;

  // -2 marks a value that has not been set by the client
  private int maxDepth = -2;
  /**
   * null means never set, so open() registers no reopen action for it; the same holds for
   * deliveryMode below.
   */
  private FlowControlMode flowControlMode = null;

  private DeliveryMode deliveryMode = null;
  /**
   * Uses the same -2 "unset" marker as maxDepth, so a client that sets -2 itself looks unset and
   * gets no replay on reopen.
   */
  private long deliverySpinWait = -2L;

  /** Make consumer visible from the access point */
  HTTPEventAsyncConsumer(String consumerName, FabricEventListener   listener,
                         String eventFilter,  String eventSelector, EventScope eventScope,
                         boolean noLocal,
                         HTTPFabricConnection fabricConnection)
  {
    super(consumerName, listener, eventFilter, eventSelector, eventScope, noLocal, fabricConnection);
    // Overwrites the lookup name chosen by the superclass constructor, so the inherited invoke
    // finds this consumer through getEventAsyncConsumer instead of getEventConsumer.
    method = "getEventAsyncConsumer";
  }


  @Override
  protected void open()
  {
    listener.setConsumer(getName());
    // The false flag passed to HTTPEventListener differs from the synchronous consumer's open(),
    // which passes true.
    Object[] parameters = new Object[] {getName(),
            new HTTPEventListener(getName(), false),
            eventFilter, eventSelector, eventScope, noLocal};

    byte[] answ = connection.invoke("createEventAsyncConsumer", parameters, null);

    // If checkException throws, the steps below are skipped, so a refused creation leaves no
    // asyncConsumers entry and no reopen actions.
    connection.checkException(answ);

    connection.asyncConsumers.put(getName(), this);

    // Define actions to perform in case of reopen
    if(isStarted)
    {
      // start is registered before suspend, so the replay restarts the consumer before suspending
      // it; a suspended flag on a stopped consumer is not replayed.
      connection.reopenAction(this::start);
      if(isSuspended)
      {
        connection.reopenAction(this::suspend);
      }
    }

    // These lambdas read the fields when they run, not when they are registered, so a later
    // setMaxDepth changes the value that is replayed.
    if(maxDepth != -2)
      connection.reopenAction(() -> setMaxDepth(maxDepth));

    if(flowControlMode != null)
      connection.reopenAction(() -> setFlowControlMode(flowControlMode));

    if(deliveryMode != null)
      connection.reopenAction(() -> setDeliveryMode(deliveryMode));

    if(deliverySpinWait != -2L)
      connection.reopenAction(() -> setDeliverySpinWait(deliverySpinWait));

  }

  @Override
  public int getMaxDepth() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getMaxDepth", params);
    HTTPFabricConnection.processServerAnswer(answ, Number.class);

    // The answer is cast to Number rather than Integer, so any boxed numeric answer is accepted
    // and intValue narrows it.
    return ((Number)answ).intValue();
  }

  @Override
  public void setMaxDepth(int newValue) throws HTTPFabricException
  {
    Object[] params = new Object[] {newValue};

    invoke("setMaxDepth", params);
    // The value is recorded only after invoke returns, so a rejected value never becomes a reopen
    // action.
    this.maxDepth = newValue;
  }

  @Override
  public FlowControlMode getFlowControlMode() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getFlowControlMode", params);
    HTTPFabricConnection.processServerAnswer(answ, FlowControlMode.class);

    return (FlowControlMode)answ;
  }

  @Override
  public void setFlowControlMode(FlowControlMode newMode) throws HTTPFabricException
  {
    Object[] params = new Object[] {newMode};

    invoke("setFlowControlMode", params);

    this.flowControlMode = newMode;
  }

  @Override
  public DeliveryMode getDeliveryMode() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getDeliveryMode", params);
    HTTPFabricConnection.processServerAnswer(answ, DeliveryMode.class);

    return (DeliveryMode)answ;
  }

  @Override
  public void setDeliveryMode(DeliveryMode newMode) throws HTTPFabricException
  {
    Object[] params = new Object[] {newMode};

    invoke("setDeliveryMode", params);

    this.deliveryMode = newMode;
  }

  @Override
  public long getDeliverySpinWait() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getDeliverySpinWait", params);
    HTTPFabricConnection.processServerAnswer(answ, Number.class);

    return ((Number)answ).longValue();
  }

  @Override
  public void setDeliverySpinWait(long milliseconds) throws HTTPFabricException
  {
    Object[] params = new Object[] {milliseconds};

    invoke("setDeliverySpinWait", params);
    this.deliverySpinWait = milliseconds;
  }

  @Override
  public void start() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    try
    {
      invoke("start", params);
      isStarted = true;
    } catch (Exception ex)
    {
      // The failed call may still have reached the server, so the real state is asked for. If that
      // query fails too, the flag keeps its old value; the original exception is rethrown either
      // way.
      try
      {
        isStarted = this.isStarted();
      } catch (Exception exx)
      {
        // just skip it
      }

      throw ex;
    }
  }

  @Override
  public void stop() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    try
    {
      invoke("stop", params);
      isStarted = false;
    } catch (Exception ex)
    {
      // Same recovery as in start: refresh the flag from the server if possible, then rethrow the
      // original exception.
      try
      {
        isStarted = this.isStarted();
      } catch (Exception exx)
      {
        // just skip it
      }

      throw ex;
    }
  }

  @Override
  public void suspend() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    try
    {
      invoke("suspend", params);
      isSuspended = true;
    } catch (Exception e)
    {
      // Same recovery pattern, applied to the suspended flag.
      try
      {
        isSuspended = this.isSuspended();
      } catch (Exception exx)
      {
        // just skip it
      }

      throw e;
    }
  }

  @Override
  public void resume() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    try
    {
      invoke("resume", params);
      isSuspended = false;
    } catch (Exception e)
    {
      // Same recovery pattern: isSuspended() re-reads the flag before the original exception is
      // rethrown.
      try
      {
        isSuspended = this.isSuspended();
      } catch (Exception exx)
      {
        // just skip it
      }

      throw e;
    }
  }

  @Override
  public void clear() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    invoke("clear", params);
  }

  @Override
  public int getCurrentDepth() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("getCurrentDepth", params);
    HTTPFabricConnection.processServerAnswer(answ, Number.class);

    return ((Number)answ).intValue();
  }

  @Override
  public void close(long shutdownTimeout) throws HTTPFabricException
  {
    // Only forwards the timeout; the local state fields are left as they were.
    Object[] params = new Object[] {shutdownTimeout};
    invoke("close", params);
  }

  @Override
  public void forceClose()
  {
    Object[] params = new Object[0];

    invoke("forceClose", params);
  }


  public ImmutableEventDatagram receive() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("receive", params);
    HTTPFabricConnection.processServerAnswer(answ, ImmutableEventDatagram.class);

    return (ImmutableEventDatagram)answ;
  }

  public ImmutableEventDatagram receive(long clientSpinWait) throws HTTPFabricException
  {
    // Every receive variant sends the same remote method name and differs only in its parameter
    // list, here a single long.
    Object[] params = new Object[] {clientSpinWait};

    Object answ = invoke("receive", params);
    HTTPFabricConnection.processServerAnswer(answ, ImmutableEventDatagram.class);

    return (ImmutableEventDatagram)answ;
  }

  public ImmutableEventDatagram receiveNoWait() throws HTTPFabricException
  {
    Object[] params = new Object[0];

    Object answ = invoke("receiveNoWait", params);
    HTTPFabricConnection.processServerAnswer(answ, ImmutableEventDatagram.class);

    return (ImmutableEventDatagram)answ;
  }


  public ImmutableEventDatagram receive(String msgSelector) throws HTTPFabricException
  {
    Object[] params = new Object[] {msgSelector};

    Object answ = invoke("receive", params);
    HTTPFabricConnection.processServerAnswer(answ, ImmutableEventDatagram.class);

    return (ImmutableEventDatagram)answ;
  }

  public ImmutableEventDatagram receive(String msgSelector, long clientSpinWait) throws HTTPFabricException
  {
    // The selector comes first and the wait second, so this list differs from the one-String and
    // one-long variants.
    Object[] params = new Object[] {msgSelector, clientSpinWait};

    Object answ = invoke("receive", params);
    HTTPFabricConnection.processServerAnswer(answ, ImmutableEventDatagram.class);

    return (ImmutableEventDatagram)answ;
  }


  public ImmutableEventDatagram receiveNoWait(String msgSelector) throws HTTPFabricException
  {
    Object[] params = new Object[] {msgSelector};

    Object answ = invoke("receiveNoWait", params);
    HTTPFabricConnection.processServerAnswer(answ, ImmutableEventDatagram.class);

    return (ImmutableEventDatagram)answ;
  }

  @Override
  public boolean isStarted()
  {
    Object[] params = new Object[0];

    Object answ = invoke("isStarted", params);
    HTTPFabricConnection.processServerAnswer(answ, Boolean.class);

    // The server's answer is cached so that open() replays what the server last reported and start
    // or stop can refresh the flag after a failure.
    this.isStarted = (Boolean) answ;
    return (Boolean) answ;
  }

  @Override
  public boolean isSuspended()
  {
    Object[] params = new Object[0];

    Object answ = invoke("isSuspended", params);
    HTTPFabricConnection.processServerAnswer(answ, Boolean.class);

    this.isSuspended = (Boolean) answ;
    return (Boolean) answ;
  }
}
