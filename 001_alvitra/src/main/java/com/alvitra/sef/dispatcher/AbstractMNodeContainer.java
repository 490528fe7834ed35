package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.SerialSchema;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.container.Container;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.tools.mnode.ManagementNode;
import com.alvitra.tools.mnode.activator.ActivatorMFSession;

import java.util.List;
import java.util.Map;

/**
 * Container that opens its own system connection at init and closes it at destroy; the connection
 * is null before init.
 */
public abstract class AbstractMNodeContainer extends Container {
  
  /** 
   * the system FabricConnection used by this AbstractMNodeContainer.
   */
  private transient AbstractFabricConnection connection;
  
  /**
   * initializes the AbstractMNodeContainer.
   * 
   * @see Container#doInit()
   * @see Container#init()
   */
  @Override
  public void doInit() throws FabricException {
    // The base container is initialized before the connection, because the name comes from the
    // context.
    super.doInit();
    try {
      openConnection();
    } catch (Exception e) {
      // Any open failure aborts init with a FabricException.
      throw new FabricException("Opening internal MNodeContainer connection failed.", e);
    } 
  }
  
  /**
   * destroys the AbstractMNodeContainer.
   * 
   * @see Container#doDestroy()
   * @see Container#destroy()
   */
  @Override
  protected void doDestroy() {
    try {
      // Close failures are only logged so the base destroy still runs.
      closeConnection();
    } catch (FabricConnectionException e) {
      Trace.logException(AbstractMNodeContainer.class, e, true);
      Trace.logError(AbstractMNodeContainer.class, "Closing internal MNodeContainer connection failed.");
    }
    // The base is destroyed after the connection, the reverse of init.
    super.doDestroy();
  }
  
  /**
   * opens the FabricConnection
   * 
   * @throws Exception
   */
  void openConnection() throws Exception
  {
    connection = (AbstractFabricConnection)((new FabricConnectionFactory()).createConnection());
    // Naming must precede open(); for node N the name is sys$MNodeContainer_N.
    connection.setSystemName(getConnectionName(getContext().getName()));
    connection.open();
  }
  
  /**
   * returns the connection name used by AbstractMNodeContainers
   * 
   * @param nodeName the name of the fabric node
   * @return the connection name for the specified fabric node
   */
  static String getConnectionName(String nodeName)
  {
    return("sys$MNodeContainer_" + nodeName);
  }
  
  /**
   * returns the full connection name used by AbstractMNodeContainers
   * @param nodeName
   * @return the full connection name for the specified fabric node
   */
  protected String getConnectionFullName(String nodeName) {
    // Needs an initialized connection for its type; before doInit this throws
    // NullPointerException.
    return ModeratorUtils.makeComponentFullName(
      nodeName, connection.getType(), getConnectionName(nodeName));
  }
  
  /**
   * closes the FabricConnection
   * 
   * @throws FabricConnectionException
   */
  void closeConnection() throws FabricConnectionException
  {
    // The field is not cleared after closing, so later calls still see the closed connection.
    if (connection != null) {
      connection.close();
    }
  }
  
  /**
   * returns the API FabricConnection used by this implementation
   * 
   * @return The FabricConnection used to implement this MNodeContainer.
   */
  protected FabricConnection getFabricConnection() {
    return(connection);
  }
  
  /**
   * returns a ManagementNode object
   * 
   * @param moduleName the name of the module
   * @return the MangementNode object
   * @throws Exception
   */
  protected ManagementNode getManagementNodeObject(String moduleName) throws Exception {
    // Request code 131 is passed through as given with no payload; the result is cast to
    // ManagementNode.
    return((ManagementNode)getContext().exchange.raiseInternalRequest(
        moduleName, 
        131, 
        null));
  }
  
  /**
   * creates an SLSession
   * @return the SLSession object
   * @throws FabricConnectionException
   */
  protected SLSession createSLSession() throws FabricConnectionException, SLSessionException {
    return connection.createSystemSLSession();
  }

  /**
   * creates an SLSession for a remote node.
   * @return the SLSession object
   * @throws FabricConnectionException
   */
  protected SLSession createSLSession(String remoteNodeName) throws FabricConnectionException, SLSessionException {
    return connection.createSystemSLSession(remoteNodeName);
  }

  /**
   * raises a system event
   * 
   * @param event the system event to raise
   * @param scope the scope of the system event
   * @throws Exception
   */
  protected void raiseEvent(ImmutableEventDatagram event, EventScope scope) throws Exception {
    
    connection.raiseSystemEvent(event, scope);
  }
  
  /**
   * returns the FabricNodeReference for a specified fabric node
   * 
   * @param nodeName the name of the fabric node
   * @return the FabricNodeReference associated with this node
   */
  protected FabricNodeReference getFabricNode(String nodeName) {
    
    return getContext().exchange.getFabricNode(nodeName);
  }
  
  /**
   * Returns a list of all registered MNode fabric nodes.
   * 
   * @return The list of MNodes.
   */
  protected List<FabricNodeReference> getMNodes() {
    
    return getContext().exchange.getMNodes();
  }
  
  /**
   * creates a system FabricRequestConsumer
   * 
   * @param topic the RequestConsumer topic
   * @param listener the RequestConsumer listener
   * @param scope the RequestConsumer scope
   * @return the internal RequestConsumerReference
   * @throws Exception
   */
  protected RequestConsumerReference createRequestConsumer(String topic, FabricRequestListener listener, EventScope scope) throws Exception
  {
    // The cast assumes the connection returns its own request consumer implementation.
    FabricEventRequestConsumerImpl rc = (FabricEventRequestConsumerImpl)connection.createSystemRequestConsumer(topic, listener, scope);
    return(rc.getReference());
  }
  
  /**
   * creates a system FabricEventAsyncConsumer
   * 
   * @param topic the EventAsyncConsumer topic
   * @param listener the FabricEventAsyncConsumer listener
   * @param eventId the EventAsyncConsumer event id
   * @param selector the EventAsyncConsumer selector expression/criteria
   * @return the EventAsyncConsumer
   * @throws Exception
   */
  protected EventAsyncConsumer createAsyncConsumer(String topic, FabricEventListener listener, String eventId, String selector) throws Exception
  {
    // Consumers are always global and created with the final flag set to true.
    EventAsyncConsumer eac = connection.createSystemEventAsyncConsumer(topic, listener, eventId, selector, EventScope.GLOBAL, true);
    
    return(eac);
  }
  
  /**
   * drops a system FabricConsumer.
   *  
   * @param topic the name of the consumer (i.e., the topic) to drop
   */
  protected void dropSystemConsumer(String topic)
  {
    try
    {
      // A failed drop is logged, not thrown.
      connection.dropSystemConsumer(topic);
    }
    catch(FabricConnectionException e)
    {
      logException(e);
    }
  }
  
  /**
   * invokes a routed container request
   * 
   * @param receiver the routed container request receiver
   * @param payload the encoded routed container request payload (subrequest name + subrequest parameters)
   * @param timeout the routed container request timeout
   * @return the routed container request response
   * @throws Exception 
   */
  protected Object invokeRoutedContainerRequest(String receiver, byte[] payload, long timeout) 
    throws Exception
  {
    return (Object)getContext().exchange.invokeRoutedContainerRequest(
        receiver, payload, timeout);
  } 
  
  /**
   * broadcasts a routed container request to all the nodes
   * 
   * @param payload the encoded routed container request payload (subrequest name + subrequest parameters)
   * @param timeout the routed container request timeout
   * @return the map with {@code receiver name : receiver response}
   * @throws Exception 
   */
  protected Map<String, Object> broadcastRoutedContainerRequest(byte[] payload, long timeout)
    throws Exception
  {
    // The true flag is passed to the exchange as given.
    return getContext().exchange.broadcastRoutedContainerRequest(
        payload, timeout, true);
  }
  
  /**
   * invokes a SLANG request locally
   * 
   * @param statement the SLANG statement
   * @param session the SLANG session
   * @param timeout the timeout
   * @return the SLANG response 
   * @throws Exception
   */
  protected SLResponse invokeSlangRequest(SLStatement statement, MFSession session, long timeout)
    throws Exception
  {
    return invokeSlangRequest(getContext().getName(), statement, session, timeout);
  }
  
  /**
   * invokes a SLANG request
   * 
   * @param receiver the node name of the SLANG request receiver
   * @param statement the SLANG statement
   * @param session the SLANG session
   * @param timeout the timeout
   * @return the SLANG response 
   * @throws Exception
   */
  protected SLResponse invokeSlangRequest(String receiver, 
      SLStatement statement, MFSession session, long timeout)
    throws Exception
  {
    // The local name selects the overload without a receiver, so local requests avoid routing; a
    // null receiver throws.
    return (receiver.equals(getContext().getName())) ? 
        getContext().exchange.invokeSlangRequest(statement, session, timeout) :
        getContext().exchange.invokeSlangRequest(receiver, statement, session, timeout);
  }
  
  /**
   * raises a SLANG message locally
   * 
   * @param message the SLANG message
   * @throws Exception
   */
  protected void raiseSLMessage(SLMessage message)
    throws Exception
  {
    AbstractOperation.raiseSLMessage(message);
  }
  
  /**
   * joins the sysplex
   * 
   * @param session the current MF session 
   * @throws Exception
   */
  protected void joinSysplex(ActivatorMFSession session) 
    throws Exception
  {
    // The flags true and false go to the exchange as given; the session is not used.
    Pair<Boolean, Throwable> join = getContext().exchange.joinSysplex(true, false);
    // A failure is returned, not thrown, so it is rethrown here with a formatted cause.
    if (join.second != null) {
      throw new FabricException("Joining the sysplex failed.\n       Cause: " + 
        AbstractSLANGTool.formatException(join.second));
    }
  }
  
//////////////////////////////////////////////////////////////////////////////
// EVENT API Components
//////////////////////////////////////////////////////////////////////////////
  
  /**
   * resets an event
   * 
   * @param event the event to reset
   * @throws Exception
   */
  protected void resetEvent(final ImmutableEventDatagram event) 
      throws Exception {
    
    FabricEventSinkFactoryImpl.reset(event);
  }
  
  /**
   * returns the SemanticType associated with the specified class.
   *
   * @param objectClass the class broached by this operation.
   * @return the semantic type associated with class; null if no such
   * corresponding type exists.
   */
  protected SemanticType lookupSemanticClass(Class objectClass) {
    // Relies on the widened access in AbstractJSerializer.
    return context.getJSerializer().lookupSemanticClass(objectClass);
  }
  
  /**
   * generates and sets the serial support from the given serial schema.
   *
   * @param type the semantic type to map.
   * @param clazz the java class to map.
   * @param serialSchema the serial schema.
   */
  protected void setSerialSupport(SemanticType type,
                                  Class clazz,
                                  SerialSchema serialSchema)
    throws JSerializerException {
    // Generation runs first; if it throws, no support is set for the type.
    setSerialSupport(type, 
        context.getJSerializer().generateSerialSupport(clazz, serialSchema));
  }
}
