package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.lib.evqueue.EventQueue;
import com.alvitra.lib.evqueue.FlowControlMode;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.enums.EventScope;

import java.util.Date;

/**
 * Single process-wide sender reached through the static instance; init and destroy are no-ops
 * until an instance is set.
 */
public abstract class AbstractLogEventSender 
  extends AbstractRuntimeFactory
{
  
  /** the implementation instance */
  protected static AbstractLogEventSender instance = null;
  
  /** the source type of the log events */
  protected String sourceType;
  /** the source name of the log events */
  protected String sourceName;
  
  /** the fabric connection */
  protected AbstractFabricConnection connection;
  
  /** the event queue use to raise trace events */
  protected EventQueue<ImmutableEventDatagram> eventQueue;
  
  /** the thread id used by the event queue use for delivery */
  protected long eventQueueThreadId;
  
  /** specifies whether it is fully initialized or not */
  protected boolean isInitialized = false;
  
  
  /**
   * initializes the LogEventSender, if any
   */
  static void init() {
    if (instance != null) {
      instance.doInit();
    }
  }
  
  /**
   * destroys the LogEventSender, if any
   */
  static void destroy() {
    if (instance != null) {
      instance.doDestroy();
    }
  }

  /**
   * initializes the event sender
   */
  protected void doInit() 
  {
    // Repeated calls are ignored once initialization has succeeded; a failure leaves the flag
    // false so a later call retries.
    if (!isInitialized) {
      try {
        openConnection();
        // Binding needs the open connection, and the queue must exist before the flag allows
        // sending.
        bindEvents();
        initEventQueue();
        // The flag is set last so no event is queued before source fields and the queue are ready.
        sourceType = getContext().getNodeRole().name();
        sourceName = getContext().getName();
        isInitialized = true;
      } catch (Exception e) {
        Trace.logException(this, e, true);
        Trace.logError(this, "Initializing LogEventSender failed.");
      }
    }
  }
  
  /**
   * destroys the event sender
   */
  protected void doDestroy() 
  {
    if (isInitialized) {
      // Cleared first so the delivery lambda and doSendEvent stop using the connection while it is
      // torn down.
      isInitialized = false;
      try {
        // The queue is shut before the connection it delivers on.
        destroyEventQueue();
        // Any failure is logged and swallowed; the sender stays marked uninitialized.
        closeConnection();
      } catch (Throwable t) {
        Trace.logException(this, t, true);
        Trace.logError(this, "Destroying LogEventSender failed.");
      }
    }
  }
  
  /**
   * opens the fabric connection
   */
  private void openConnection() throws Exception
  {
    // The connection name carries the node name so each node has its own sender.
    connection = 
      (AbstractFabricConnection)(new FabricConnectionFactory()).createConnection();
    connection.setSystemName("LogEventSender_" + getContext().getName());
    connection.open();
  }
  
  /**
   * closes the fabric connection
   */
  private void closeConnection() throws Exception
  {
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }
  
  /**
   * binds fabric events
   */
  private void bindEvents() throws Exception {
    connection.bindProducerForSystem("event.log.Trace");
  }
  
  /**
   * initializes the event queue
   */
  private void initEventQueue() 
  {
    eventQueue = new EventQueue<ImmutableEventDatagram>(
      "FSYS:Trace.LogEventSender", 
      event -> {
        if (isInitialized) {
          try {
            connection.raiseSystemEvent(event, EventScope.GLOBAL);
          } catch (Throwable t) {
            // Logged against Trace rather than this class; this runs on the delivery thread, whose
            // events doSendEvent skips, so logging here cannot requeue itself.
            Trace.logException(Trace.class, t, true);
          }
        }
      });
    // A full queue drops events instead of blocking the logging thread.
    eventQueue.setFlowControlMode(FlowControlMode.DROP);
    eventQueue.start();
    // Recorded after start so the delivery thread id is known for the skip check in doSendEvent.
    eventQueueThreadId = eventQueue.getDeliveryThreadId();
  }
  
  /**
   * destroys the event queue
   */
  private void destroyEventQueue() 
  {
    if (eventQueue != null) {
      eventQueue.close();
      eventQueue.stop();
      eventQueue = null;
    }
  }
  
  /**
   * sends a trace event
   * 
   * @param ts the trace event timestamp
   * @param level the trace event level
   * @param component the trace event component (usually a class name)
   * @param message the trace event message
   */
  protected void sendEvent(Date ts, String level, String component, 
      String message)
    throws Exception
  {
    // Trace events use this sender's own source type and name, set in doInit.
    doSendEvent(true, sourceType, sourceName, ts, level, component, null, null, message); 
  }
  
  /**
   * sends a log event
   * 
   * @param sourceType the source type of the log event
   * @param sourceName the source name of the log event
   * @param ts the log event timestamp
   * @param level the log event level
   * @param component the log event component
   * @param entity the log event entity
   * @param message the trace event message
   */
  protected void sendEvent(String sourceType, String sourceName, Date ts, 
    String level, String component, String entity, String message) 
    throws Exception
  {
    // Log events carry caller-given source fields plus this node's name.
    doSendEvent(false, sourceType, sourceName, ts, level, null, component, entity, message); 
  }
  
  /**
   * sends a trace or a log event
   * 
   * @param isTrace {@code true} if it is a trace event, {@code false} otherwise
   * @param sourceType the source type of the log event
   * @param sourceName the source name of the log event
   * @param ts the log event timestamp
   * @param level the log event level
   * @param tcomponent the trace event component (usually a class name)
   * @param lcomponent the log event component
   * @param entity the log event entity
   * @param message the trace event message
   */
  private synchronized void doSendEvent(boolean isTrace, String sourceType, String sourceName, Date ts, 
      String level, String tcomponent, String lcomponent, String entity, String message) 
    throws Exception
  {
    // events raised on the queue's own delivery thread are skipped
    if (isInitialized) { 
      // Skipping the delivery thread stops a failed raise, which logs, from feeding events back
      // into its own queue.
      if (Thread.currentThread().getId() != eventQueueThreadId) {
        eventQueue.enqueue(createEvent(isTrace, sourceType, sourceName, ts, 
          level, tcomponent, lcomponent, entity, message));
      }
    }
  }
  
  /**
   * creates a log event.
   * 
   * @param isTrace {@code true} if it is a trace event, {@code false} otherwise
   * @param sourceType the source type of the log event
   * @param sourceName the source name of the log event
   * @param ts the log event timestamp
   * @param level the log event level
   * @param tcomponent the trace event component
   * @param lcomponent the log event component
   * @param entity the log event entity
   * @param message the trace event message
   * @return the created log event
   */
  private EventDatagram createEvent(boolean isTrace, 
      String sourceType, String sourceName, 
      Date ts, String level, 
      String tcomponent, String lcomponent, String entity,
      String message) 
    throws Exception
  {
    // The cast assumes the factory returns a MapEvent for this event id.
    MapEvent result = (MapEvent)(EventDatagramFactory.getInstance().createEvent(
        "event.log.Trace"));
    result.setEventStringProperty("sourceType", sourceType);
    result.setEventStringProperty("sourceName", sourceName);
    // A null ts throws NullPointerException here.
    result.setEventLongProperty("logTimestamp", ts.getTime());
    result.setEventStringProperty("level", level);
    if (isTrace) {
      // it is a trace event
      result.setEventStringProperty("component", tcomponent);
    } else {
      // it is a log event
      result.setEventStringProperty("node", this.sourceName);
      // The log component goes into the same component property as a trace component; only the
      // node and entity keys differ.
      result.setEventStringProperty("component", lcomponent);
      // A null entity leaves the property unset rather than setting it to null.
      if (entity != null) {
        result.setEventStringProperty("entity", entity);
      }
    }
    result.setEventStringProperty("message", message);
    return result;
  }
  
  /**
   * Tears down on collection if destroy was never called; finalize is deprecated and may never
   * run.
   */
  @Override
  protected void finalize() throws Throwable {
    doDestroy();
    super.finalize();
  }
}
