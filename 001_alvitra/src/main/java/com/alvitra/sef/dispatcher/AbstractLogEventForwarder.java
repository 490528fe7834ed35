package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.ClientId;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.lib.evqueue.EventQueue;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.tools.log.monitor.LogEventForwarderState;

/**
 * Holds one connection and an optional external queue; connection is null before openConnection
 * and after closeConnection.
 */
public abstract class AbstractLogEventForwarder {
  
  /** the fabric connection */
  protected AbstractFabricConnection connection;
  
  /** the external event queue */
  protected EventQueue<MapEvent> externalEventQueue;
  
  /**
   * opens the connection with the fabric
   * 
   * @param addr the fabric address
   * @param attempts the number of reconnect attempts
   * @param interval the interval between reconnect attempts
   * @param user the fabric user
   * @param password the password of the fabric user
   * @param domain the domain of the fabric user
   * @param fabricNode the fabric node being monitored
   */
  protected void openConnection(String addr, int attempts, long interval,
      String user, String password, String domain, String fabricNode) 
    throws Exception
  {
    // Reconnect settings must be applied before createConnection so the connection picks them up.
    FabricConnectionFactory factory = new FabricConnectionFactory(addr);
    factory.setReconnectAttempts(attempts);
    factory.setReconnectInterval(interval);
    
    connection = (AbstractFabricConnection)factory.createConnection(user, password);
    
    // The system name is built from user, domain, a fixed resource and the monitored node, so each
    // node's forwarder is told apart.
    ClientId id = new ClientId();
    id.setName(user);
    id.setDomain(domain);
    id.setResource("LogMonitor");
    id.add("node", fabricNode);
    
    // The name must be set before open().
    connection.setSystemName(id.toString());
    connection.open();
    
    // Producers are bound after open; raising these events before binding would fail.
    connection.bindProducerFor("event.LogMonitor.Configuration");
    connection.bindProducerForSystem("event.log.monitor.Stream");
  }
  
  /**
   * closes the fabric connection
   */
  protected void closeConnection()
    throws Exception
  {
    // Throws NullPointerException if called when no connection is open.
    connection.close();
    connection = null;
  }
  
  /**
   * raises a request (e.g. a monitoring configuration)
   * 
   * @param configuration the request event
   */
  protected AcknowledgementEvent raiseRequest(EventDatagram configuration)
    throws Exception
  {
    // Waits up to 5000 ms for a reply matched by reply-to, with one receiver chosen by auction.
    return connection.raiseRequest(configuration, EventScope.GLOBAL, 
        RequestDistributionStrategy.AUCTION, 
        ReplyMatchStrategy.REPLY_TO, 5000L);
  }
  
  /**
   * raises an acknowledgement
   * 
   * @param ack the acknowledgement
   */
  protected void raiseAcknowledgement(AcknowledgementEvent ack)
    throws Exception
  {
    // A timeout of -1 is passed through as given to the connection.
    connection.raiseAcknowledgement(ack, EventScope.GLOBAL, -1L);
  }
  
  /**
   * creates the configuration consumer
   * 
   * @param configFilter the configuration filter
   * @param eventListener the configurator event listener
   */
  protected void createConfigurationConsumer(String configFilter, 
      FabricEventListener eventListener)
    throws Exception
  {
    // The filter is pasted into the selector unescaped, so a value with a quote changes the
    // expression.
    connection.createSystemEventAsyncConsumer("Configurator", eventListener,
        "event.LogMonitor.Configuration", 
        "name = '" + configFilter + "'", EventScope.GLOBAL, true).start();
  }
  
  /**
   * drops the configuration consumer
   */
  protected void dropConfigurationConsumer()
    throws Exception
  {
    // Skipped on a closed connection; a null connection still throws.
    if (connection.isOpened()) {
      connection.dropSystemConsumer("Configurator");
    }
  }
  
  /**
   * raises a log event
   * 
   * @param event the log event to raise
   * @param scope the log event scope
   */
  protected void raiseLogEvent(MapEvent event, EventScope scope)
    throws Exception
  {
    connection.raiseSystemEvent(event, scope);
  }
  
  /**
   * returns the log forwarder state
   * 
   * @return the log forwarder state
   */
  protected LogEventForwarderState getState() 
    throws Exception
  {
    // Open takes priority over reconnecting; a null connection reads as disconnected.
    if (connection != null && connection.isOpened()) {
      return LogEventForwarderState.CONNECTED;
    } else if (connection != null && connection.isReconnecting()) {
      return LogEventForwarderState.RECONNECTING;
    } else {
      return LogEventForwarderState.DISCONNECTED;
    }
  }
  
  /**
   * initializes the external event queue
   */
  protected abstract void initExternalEventQueue();
  
  /**
   * destroys the external event queue
   */
  protected void destroyExternalEventQueue() 
  {
    if (externalEventQueue != null) {
      // The queue is closed before it is stopped.
      externalEventQueue.close();
      externalEventQueue.stop();
      externalEventQueue = null;
    }
  }

}
