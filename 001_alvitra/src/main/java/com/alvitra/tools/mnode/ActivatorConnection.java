/*
 * Keeps an MNode linked to the Activator over a network connection and turns the Activator's
 * requests and one-way packets into calls on the MNodeContainer. init must run before start,
 * because start drives the ConnectionMonitor that init builds. The monitor creates, opens and
 * connects the connection, and retries on later runs whenever the shared connection field is null
 * or not opened. Incoming requests pass through PacketHandlerImpl, which switches on the request
 * type byte, and internal requests are then dispatched by integer id to the handler map.
 * AccessorProxyImpl answers session commands locally through SessionDSLProvider when it can and
 * otherwise forwards them to the Activator as routed requests.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.dispatcher.AbstractAccessorProxy;
import com.alvitra.sef.dispatcher.AbstractActivatorConnection;
import com.alvitra.sef.dispatcher.SLFileMessageRaiserRemote;
import com.alvitra.sef.dispatcher.SLWrapper;
import com.alvitra.sef.exchange.FabricCluster;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.DefaultConnectionStateHandler;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.GetTransferBufferSizeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SLSessionData;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.SetSessionContextOperation;
import com.alvitra.slex.SetTransferBufferSizeOperation;
import com.alvitra.slex.ShowSessionContextOperation;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.tools.mnode.activator.Activator;
import com.alvitra.tools.mnode.activator.ActivatorMFSession;
import com.alvitra.tools.mnode.activator.ActivatorNetworkConnection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * url is the only non-transient field, so after construction or deserialization the instance must
 * go through init before start, before any request and before packets arrive.
 */
public class ActivatorConnection extends AbstractActivatorConnection implements SLCallable {
  /**
   * The monitor parses this into a LinkAddress only when it creates a new connection, so a setUrl
   * takes effect after the current connection has been dropped.
   */
  private String url;
  private transient MNodeContainer container;
  /**
   * Keys are the internal request ids 1 to 14 registered in initRequestHandlers, and values are
   * the handlers that forward to the container.
   */
  private transient Map<Integer, MNodeRequestHandler> requestHandlers;
  private transient ActivatorNetworkConnection.ConnectionFactory connectionFactory;
  /**
   * Set by the monitor and cleared by onClose, closeConnection, destroy and the monitor's own
   * failure paths; isReady and every invoke or send call read it.
   */
  private transient ActivatorNetworkConnection connection;
  private transient ConnectionMonitor connectionMonitor;
  private transient SessionDSLProvider dslProvider;
  /**
   * Keyed by SL session name, so a second open under the same name replaces the earlier raiser in
   * the map.
   */
  private transient Map<String, SLFileMessageRaiserRemote> fileRaisers;

  ActivatorConnection() {
    this("tlp://localhost:6666");
  }

  ActivatorConnection(String url) {
    this.url = url;
  }

  String getUrl() {
    return url;
  }

  void setUrl(String url) {
    this.url = url;
  }

  /**
   * The ConnectionMonitor constructor can throw FabricException, which is why init declares it;
   * nothing here connects, as the first attempt happens in start.
   */
  void init(MNodeContainer container)
      throws FabricException {
    this.container = container;

    initRequestHandlers();
    connectionFactory = new ActivatorNetworkConnection.ConnectionFactory(
        new ConnectionStateHandlerImpl(), ThreadPoolType.DYNAMIC, 10);
    connectionMonitor = new ConnectionMonitor();
    dslProvider = new SessionDSLProvider();
    fileRaisers = new HashMap<>();
  }

  /**
   * The monitor is not stopped here, so unless stop is called first, the monitor's next run
   * creates a new connection.
   */
  void destroy() {
    if (connection != null) {
      connection.close(true);
      connection = null;
    }
  }

  /**
   * Runs one check synchronously so the first connection attempt happens in the caller's thread,
   * then starts the worker for the repeated checks.
   */
  void start() {
    connectionMonitor.doExecute();
    connectionMonitor.start();
  }

  public void stop() {
    connectionMonitor.stop();
  }

  /**
   * Only drops the current connection; a running monitor sees the null field and reconnects on its
   * next run.
   */
  void closeConnection() {
    if (connection != null) {
      connection.close(true);
      connection = null;
    }
  }

  /**
   * True once the connection exists and is opened; the session connect that the monitor performs
   * after open is not part of this check.
   */
  public boolean isReady() {
    return (connection != null && connection.isOpened());
  }

  /**
   * Delegates to the current connection; with no connection the call throws rather than waiting,
   * so AccessorProxyImpl.onRequest checks isReady first.
   */
  Object invokeRequest(byte requestType)
      throws Exception {
    return connection.invokeRequest(requestType);
  }

  Object invokeRequest(byte requestType, Object data)
      throws Exception {
    return connection.invokeRequest(requestType, data);
  }

  Object invokeRequest(byte requestType, Object data, long timeout)
      throws Exception {
    return connection.invokeRequest(requestType, data, timeout);
  }

  /**
   * The packet's type byte may be rewritten by convertType before the connection sends it.
   */
  byte[] invokeRoutedRequest(byte[] packet, long timeout)
      throws Exception {
    return connection.invokeRoutedRequest(convertType(packet), timeout);
  }

  // if client's request is a containers broadcast request
  // convert it to the routed request type
  private byte[] convertType(byte[] packet) {
    // The type is the packet's first byte; for example a packet starting with 10 is changed in
    // place to start with 8, and any other type is left as it is, so the caller's array also sees
    // the change.
    byte promptType = packet[0];
    if (promptType == BROADCAST_ROUTED_REQUEST_TYPE) {
      packet[0] = ROUTED_REQUEST_TYPE;
    }
    return packet;
  }

  void sendMessage(Object data)
      throws Exception {
    connection.sendMessage(data);
  }

  /**
   * Same as sendMessage(Object) but scoped to the given session id.
   */
  void sendMessage(long sessionId, Object data)
      throws Exception {

    connection.sendMessage(sessionId, data);
  }

  private class ConnectionStateHandlerImpl extends DefaultConnectionStateHandler {

    @Override
    public void onOpen(Connection connection, boolean isOutgoing)
        throws FabricException {

      Trace.logInfo(this, "Connection to Activator opened.");

      // Each opened connection gets its own PacketHandlerImpl, bound to it, so that requests and
      // packets from the Activator on this connection reach the methods below.
      connection.setPacketHandler(new PacketHandlerImpl(connection));
    }

    @Override
    public void onClose(Connection connection, boolean isNormal) {

      // Clearing the field makes isReady false and lets the monitor's next run create a fresh
      // connection.
      ActivatorConnection.this.connection = null;

      Trace.logInfo(this, "Connection to Activator closed.");
    }
  }

  private class PacketHandlerImpl extends ActivatorNetworkConnection.DefaultPacketHandler {

    PacketHandlerImpl(Connection connection) {
      super(connection);
    }

    /**
     * Cases that use break, and any unknown type, fall through to return null as the reply.
     */
    @Override
    protected Object processRequest(byte requestType, byte[] packet, Object data, long callTimeout)
        throws FabricException {
      switch (requestType) {
        case ActivatorConnection.OPEN_FILE_RAISER_REQUEST_TYPE:
          openFileRaiser((ActivatorMFSession) data);
          break;
        case ActivatorConnection.CLOSE_FILE_RAISER_REQUEST_TYPE:
          closeFileRaiser((ActivatorMFSession) data);
          break;
        case ActivatorConnection.RAISE_FILE_MESSAGE_REQUEST_TYPE:
          // raiseFileMessage reports failures by returning exception objects as the reply instead
          // of throwing them.
          return raiseFileMessage(data, callTimeout);
        case ActivatorConnection.MNODE_INTERNAL_REQUEST:
          // The requestId selects the handler in requestHandlers, and the payload is passed to it
          // unchanged.
          return onMnodeRequest(((Activator.MNodeRequestData) data).requestId,
                                ((Activator.MNodeRequestData) data).data);
        case ActivatorConnection.ROUTED_REQUEST_TYPE:
          try {
            // The original packet bytes are forwarded to the node named in the CommandData,
            // together with the caller's timeout.
            return container.invokeRoutedContainerRequest(
                ((Activator.CommandData) data).nodeName, packet,
                callTimeout);
          } catch (Exception e) {
            // FabricException is rethrown as it is, and anything else is wrapped, so this method
            // only ever throws FabricException.
            if (e instanceof FabricException)
              throw (FabricException) e;
            else
              throw new FabricException("Invocation of command failed.", e);
          }
        case ActivatorConnection.SHUTDOWN_REQUEST_TYPE:
          // The exit runs on a separate thread after a 500 ms pause, so this call returns null to
          // the caller first instead of the process ending inside the handler.
          FabricThreadManager.getInstance().createThread(
              "FSYS:Shutdown.Executor",
              "Executes a shutdown of the node.",
              () -> {
                com.alvitra.sef.utils.Utils.sleep(500L);
                Trace.logInfo(Activator.class, "Activator shut down. Exiting...");
                System.exit(0);
              }).start();
          break;
      }

      return null;
    }

    /**
     * Only the broadcast routed type is handled; other types return null, and any failure of the
     * broadcast is wrapped in FabricException.
     */
    @Override
    protected Object processBroadcastRequest(byte requestType, byte[] packet,
                                             long callTimeout)
        throws FabricException {
      switch (requestType) {
        case BROADCAST_ROUTED_REQUEST_TYPE:
          try {
            return container.broadcastRoutedContainerRequest(packet, callTimeout);
          } catch (Exception e) {
            throw new FabricException(e);
          }
      }

      return null;
    }

    /**
     * Handles one-way packets that need no reply: events, log events and SL messages are raised on
     * the container, other payload types are ignored, and any failure is logged rather than
     * thrown.
     */
    @Override
    public void onPacket(byte[] packet) {
      try {
        // unpack the payload back to an object
        Object data = ActivatorConnection.this.connection.unpack(this.getMessageBytes(packet));

        if (data instanceof Activator.EventData) {
          container.raiseEvent(((Activator.EventData) data).event, ((Activator.EventData) data).eventScope);
        } else if (data instanceof Activator.LogEventData) {
          container.raiseLogEvent(((Activator.LogEventData) data).source,
                                  ((Activator.LogEventData) data).trace,
                                  ((Activator.LogEventData) data).eventScope);
        } else if (data instanceof SLMessage) {
          container.raiseSLMessage((SLMessage) data);
        }
      } catch (Exception e) {
        container.logException(e, "Packet processing failed.");
      }
    }
  }

  private class ConnectionMonitor extends MonitorWorker {
    /**
     * -1 means no creation failure is pending; otherwise it holds the time of the first failure in
     * the current run of failures.
     */
    private long errorTime = -1L;

    ConnectionMonitor()
        throws FabricException {

      super("FSYS:MNode:Activator.ConnectionMonitor", "Monitors a connection to Activator.",
          5L * 1000L);
    }

    @Override
    protected void doExecute() {
      // if NetworkConnection is not yet initialized
      if (connection == null) {
        try {
          // construct NetworkConnection
          connection = connectionFactory.
              createConnection(new LinkAddress(url), 10L);
          errorTime = -1L;
        } catch (
            Throwable e) {
          // Throttles logging: a first failure at t=0 only records 0; failures at 5000 through
          // 55000 ms stay silent; at 60000 the difference reaches 60000, so the error is logged
          // and the value reset to -1, and the next failure starts a new window.
          if (errorTime == -1L) {
            errorTime = System.currentTimeMillis();
          } else if (System.currentTimeMillis() - errorTime >= 60L * 1000L) {
            Trace.logException(Activator.class, e, false);

            Trace.logError(Activator.class, "Connecting to Activator failed.");
            errorTime = -1L;
          }

          // Skips the open and connect steps in this run; the next run tries to create the
          // connection again.
          return;
        }
      }

      // if NetworkConnection is not yet opened
      if (!connection.isOpened()) {
        try {
          // open NetworkConnection
          connection.open(true);

        } catch (Throwable e) {
          Trace.logException(Activator.class, e, true);

          Trace.logError(Activator.class, "Opening connection to Activator failed.");

          // Dropping the connection skips the connect block below and makes the next run start
          // again from creation.
          connection = null;
        }

        try {
          if (connection != null) {
            // Authenticates with the container's user name, password and process ID.
            connection.connect((byte) 1, null, null, container.getUserName(), container.getPassword(),
                               container.getProcessID(), false);
          }
        } catch (Throwable e) {
          Trace.logException(Activator.class, e, true);

          Trace.logError(Activator.class, "Establishing session with Activator failed.");

          // A connection that opened but failed to establish a session is closed and dropped, so
          // the next run starts again from creation.
          if (connection != null) {
            connection.close(true);
            connection = null;
          }
        }
      }
    }
  }

  /**
   * Accessor proxy whose MF session is an ActivatorMFSession; its requests are answered only while
   * isReady holds.
   */
  class AccessorProxyImpl extends AbstractAccessorProxy {
    private ActivatorMFSession mfSession;

    AccessorProxyImpl(String mfSessionName, String componentName, ComponentOwner componentOwner,
                      boolean useSemanticObjects, String slSessionName, SLSessionData setOptions) {
      // No local SemanticLexiconProcessor is given; commands are served by dslProvider or by the
      // Activator in onRequest.
      super((SemanticLexiconProcessor) null);

      // The session carries the container context name followed by "[Activator]", and whether the
      // component comes from the slang tool.
      this.mfSession = new ActivatorMFSession(mfSessionName, componentName, componentOwner, useSemanticObjects,
                                              slSessionName, setOptions,
                                              MNodeContainer.getContext().getName()
                                                  + "[Activator]",
                                              ActivatorMFSession.isFromSlangTool(componentName));
    }

    /**
     * Errors reported through this hook are discarded.
     */
    @Override
    protected void logError(Throwable e) {
    }

    @Override
    protected MFSession getMFSession() {
      return mfSession;
    }

    @Override
    protected void setAccessorSession(AccessorSessionReference value) {
      super.setAccessorSession(value);
    }

    /**
     * Closing only removes and closes the file raiser registered under this session's SL session
     * name, if there is one.
     */
    @Override
    public void close() {
      closeFileRaiser(mfSession);
    }

    @Override
    public ImmutableEventDatagram onRequest(ImmutableEventDatagram event)
        throws FabricRequestException {

      try {
        if (!ActivatorConnection.this.isReady())
          throw new FabricRequestException("Session with Activator is not established.");

        // The event must be an OpaqueEvent carrying an SLWrapper; any other shape fails the cast,
        // and the exception is wrapped below like any other failure.
        SLWrapper commandWrapper = (SLWrapper) ((OpaqueEvent) event).getData();

        // invoke session command locally in MNode
        SLResponse slResponse = ActivatorConnection.this.invokeSessionCommand(dslProvider, mfSession, commandWrapper,
                                                                             commandWrapper.getOperationTimeout());

        // if result is null - forward command to Activator
        if (slResponse == null) {
          // Forwarded as a routed request with the command's own operation timeout as the call
          // timeout.
          slResponse =
              (SLResponse) ActivatorConnection.this.invokeRequest(ActivatorConnection.ROUTED_REQUEST_TYPE,
                                         new Activator.CommandData(mfSession,
                                                                   commandWrapper),
                                         commandWrapper.getOperationTimeout());
        }

        return createResponseEvent(slResponse);
      } catch (Exception e) {
        // Every exception, including the not-ready FabricRequestException thrown above, is wrapped
        // once more in a new FabricRequestException.
        throw new FabricRequestException(e);
      }
    }
  }

  /**
   * Registers the session operations that onRequest can answer inside the MNode without a round
   * trip to the Activator.
   */
  class SessionDSLProvider extends AbstractDSLProvider<ActivatorConnection> {
    SessionDSLProvider() {
      super("ActivatorConnection.SessionDSLProvider", ActivatorConnection.this,
            SuggestionGroup.SESSION_OPERATIONS);

      registerOperation(new SetTransferBufferSizeOperation<>());
      registerOperation(new GetTransferBufferSizeOperation<>());
      registerOperation(new SetSessionContextOperation<>());
      registerOperation(new ShowSessionContextOperation<>());

      // Activation comes after all four operations are registered, against this connection as the
      // context.
      activate(ActivatorConnection.this);
    }
  }

  /**
   * Request type codes taken from a packet's first byte, as in convertType;
   * RAISE_FILE_MESSAGE_REQUEST_TYPE uses 6, out of numeric order with the rest.
   */
  private static final byte SHUTDOWN_REQUEST_TYPE = (byte) 4;
  private static final byte ROUTED_REQUEST_TYPE = (byte) 8;
  private static final byte MNODE_INTERNAL_REQUEST = (byte) 9;
  private static final byte BROADCAST_ROUTED_REQUEST_TYPE = (byte) 10;
  private static final byte OPEN_FILE_RAISER_REQUEST_TYPE = (byte) 12;
  private static final byte CLOSE_FILE_RAISER_REQUEST_TYPE = (byte) 13;
  private static final byte RAISE_FILE_MESSAGE_REQUEST_TYPE = (byte) 6;

  /**
   * The raiser is stored only after open succeeds, so a raiser that failed to open is never
   * registered; an IOException becomes a FabricException that keeps its message and cause.
   */
  private void openFileRaiser(ActivatorMFSession mfSession)
      throws FabricException {
    SLFileMessageRaiserRemote fileRaiser =
        new SLFileMessageRaiserRemote(mfSession.getComponentName(),
                                      mfSession.getSLSessionName(), null);

    try {
      fileRaiser.open();
    } catch (IOException e) {
      if (e.getCause() != null)
        throw new FabricException(e.getMessage(), e.getCause());
      else
        throw new FabricException(e.getMessage());
    }

    fileRaisers.put(mfSession.getSLSessionName(), fileRaiser);
  }

  /**
   * A null session or a name with no registered raiser is ignored, so closing twice does nothing
   * the second time.
   */
  private void closeFileRaiser(ActivatorMFSession mfSession) {
    if (mfSession != null) {
      SLFileMessageRaiserRemote fileRaiser = fileRaisers.remove(mfSession.getSLSessionName());

      if (fileRaiser != null)
        fileRaiser.close();
    }
  }

  /**
   * Returns rather than throws: FileNotFoundException is returned as it is, other IOExceptions are
   * wrapped, and a missing raiser yields a returned FabricException naming the session.
   */
  private Object raiseFileMessage(Object data, long callTimeout)
      throws FabricException {

    SLFileMessage fileMessage = (SLFileMessage) ((OpaqueDatagram) data).getData();
    try {
      SLFileMessageRaiserRemote fileRaiser =
          fileRaisers.get(fileMessage.getSLSessionName());
      if (fileRaiser != null)
        return fileRaiser.raise(fileMessage, callTimeout);
    } catch (IOException e) {
      return e instanceof FileNotFoundException ? e :
             new FabricException("Raising File Message request failed.", e);
    }

    return new FabricException(
        "SLFileMessage raiser not found for '" + fileMessage.getSLSessionName() + "' session.");
  }

  /**
   * Sessions of type ActivatorMFSession count as native to this context; any other MFSession does
   * not.
   */
  @Override
  public boolean isNativeContext(MFSession mfSession) {
    return (mfSession instanceof ActivatorMFSession);
  }

  /**
   * An id with no registered handler, such as 0 or 15, throws FabricException naming the id.
   */
  private Object onMnodeRequest(int requestType, Object requestData)
      throws FabricException {

    MNodeRequestHandler requestHandler = requestHandlers.get(requestType);

    if (requestHandler == null)
      throw new FabricException("Unknown internal request [" + requestType + "] received.");

    return requestHandler.onRequest(requestData);
  }

  /**
   * Handlers are stored raw in the map, so the payload type sent for an id must match that
   * handler's type argument or the call fails with ClassCastException.
   */
  private interface MNodeRequestHandler<T> {
    Object onRequest(T data)
        throws FabricException;
  }

  /**
   * A ConcurrentHashMap, because it is read from the connection's request handling while being
   * filled here during init.
   */
  private void initRequestHandlers() {
    requestHandlers = new ConcurrentHashMap<>();

    requestHandlers.put(1, new GetNodeLogsRequestHandler());
    requestHandlers.put(2, new UploadImageRequestHandler());
    requestHandlers.put(3, new GetStartTnodesTimeoutRequestHandler());
    requestHandlers.put(4, new StartTnodesRequestHandler());
    requestHandlers.put(5, new StopTnodesRequestHandler());
    requestHandlers.put(6, new JoinSysplexRequestHandler());
    requestHandlers.put(7, new GetTnodeNamesRequestHandler());
    requestHandlers.put(8, new CheckTnodesRequestHandler());
    requestHandlers.put(9, new StopMnodesRequestHandler());
    requestHandlers.put(10, new ListNodesRequestHandler());
    requestHandlers.put(11, new GetMnodeNamesRequestHandler());
    requestHandlers.put(12, new CreateClusterRequestHandler());
    requestHandlers.put(13, new DropClusterRequestHandler());
    requestHandlers.put(14, new RestartTnodesRequestHandler());
  }

  private class GetNodeLogsRequestHandler implements MNodeRequestHandler<Void> {

    @Override
    public Object onRequest(Void data)
        throws FabricException {
      return container.getNodeLogs();
    }

  }

  private class UploadImageRequestHandler implements MNodeRequestHandler<Activator.UploadImageCommandData> {

    @Override
    public Object onRequest(Activator.UploadImageCommandData data)
        throws FabricException {
      return container.uploadImage(data.session, data.images, data.withWait);
    }

  }

  private class GetStartTnodesTimeoutRequestHandler implements MNodeRequestHandler<Activator.NodesCommandData> {

    @Override
    public Object onRequest(Activator.NodesCommandData data)
        throws FabricException {
      return container.getStartTnodesTimeout(data.session, data.atDomain, data.nodeTimeout);
    }

  }

  private class StartTnodesRequestHandler implements MNodeRequestHandler<Activator.NodesCommandData> {

    @Override
    public Object onRequest(Activator.NodesCommandData data)
        throws FabricException {
      return container.startTnodes(data.session, data.atDomain, data.nodeTimeout);
    }

  }

  private class StopTnodesRequestHandler implements MNodeRequestHandler<Activator.NodesCommandData> {

    @Override
    public Object onRequest(Activator.NodesCommandData data)
        throws FabricException {
      // The false flag here is the only difference from RestartTnodesRequestHandler, which passes
      // true to the same call.
      return container.stopTnodes(data.session, data.atDomain, data.nodeTimeout, false);
    }

  }

  private class JoinSysplexRequestHandler implements MNodeRequestHandler<ActivatorMFSession> {

    @Override
    public Object onRequest(ActivatorMFSession data)
        throws FabricException {
      // Joining produces no result, so the reply is null.
      container.joinSysplex(data);
      return null;
    }

  }

  private class GetTnodeNamesRequestHandler implements MNodeRequestHandler<Void> {

    @Override
    public Object onRequest(Void data)
        throws FabricException {
      return container.getTnodeNames();
    }

  }

  private class CheckTnodesRequestHandler implements MNodeRequestHandler<Activator.CommandData> {

    @Override
    public Object onRequest(Activator.CommandData data)
        throws FabricException {
      // The session inside CommandData is cast to ActivatorMFSession before the check.
      return container.checkTnodes(data.nodeName, (ActivatorMFSession) data.mfSession);
    }

  }

  private class StopMnodesRequestHandler implements MNodeRequestHandler<Activator.NodesCommandData> {

    @Override
    public Object onRequest(Activator.NodesCommandData data)
        throws FabricException {
      return container.stopMnodes(data.session, data.nodeTimeout);
    }
  }

  private class ListNodesRequestHandler implements MNodeRequestHandler<ActivatorMFSession> {

    @Override
    public Object onRequest(ActivatorMFSession data)
        throws FabricException {
      return container.listNodes(data);
    }

  }

  private class GetMnodeNamesRequestHandler implements MNodeRequestHandler<Void> {

    @Override
    public Object onRequest(Void data)
        throws FabricException {
      return container.getMnodeNames();
    }

  }

  private class CreateClusterRequestHandler implements MNodeRequestHandler<Activator.CommandData> {

    @Override
    public Object onRequest(Activator.CommandData data)
        throws FabricException {
      // CommandData's data must hold a FabricCluster, and the reply is null.
      container.createCluster((ActivatorMFSession) data.mfSession, (FabricCluster) data
          .data);
      return null;
    }

  }

  private class DropClusterRequestHandler implements MNodeRequestHandler<Activator.CommandData> {

    @Override
    public Object onRequest(Activator.CommandData data)
        throws FabricException {
      // Only the session is used; the reply is null.
      container.dropCluster((ActivatorMFSession) data.mfSession);
      return null;
    }

  }

  private class RestartTnodesRequestHandler implements MNodeRequestHandler<Activator.NodesCommandData> {

    @Override
    public Object onRequest(Activator.NodesCommandData data)
        throws FabricException {
      // Restart is served by stopTnodes with the flag set to true.
      return container.stopTnodes(data.session, data.atDomain, data.nodeTimeout, true);
    }

  }

}
