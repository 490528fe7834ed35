package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.numalloc.NumberAllocatorException;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.PeerState;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.security.UserState;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

class RuntimeExchange extends AbstractExchange implements FabricExchange,
      RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {
   //Internal events listeners:
   private class SetAnonymousRegistrationEventListener
         extends InternalEventListenerWithAck<Boolean, ExchangeConnection> {
      private SetAnonymousRegistrationEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, Boolean anonymousRegistration,
            ExchangeConnection connection) throws Exception {
         doSetAnonymousRegistrationCore(anonymousRegistration);
      }
   }

   private class SetAnonymousUserEventListener
         extends InternalEventListenerWithAck<UserState, ExchangeConnection> {
      private SetAnonymousUserEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, UserState anonymousUser,
            ExchangeConnection connection) throws Exception {
         doSetAnonymousUserCore(anonymousUser);
      }
   }

   private class SetAdvancedParameterEventListener
         extends InternalEventListenerWithAck<SetAdvancedParameterData, ExchangeConnection> {
      private SetAdvancedParameterEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, SetAdvancedParameterData data,
            ExchangeConnection connection) throws Exception {
         doSetAdvancedParameterCore(data.name, data.value, data.resolvedValue, sourceAddress);
      }
   }

   private class EstablishConnectionRequestListener
         extends InternalRequestListener<RoutingTable.Link, ExchangeConnection> {
      private EstablishConnectionRequestListener() {
         super();
      }

      @Override
      InternalEvent onRequest(FabricAddress sourceAddress, RoutingTable.Link link,
            ExchangeConnection connection) throws FabricException {
         // The connection is bound to the source address first and then cast to a node connection
         // to bind the routing link. Any other connection type fails with ClassCastException.
         bindConnection(connection, sourceAddress);
         ((NodeExchangeConnection) connection).bind(link);
         RuntimeExchange.this.logInfo("Peer link created: Node " + node.getFullPrintName()
               + " <==> Node " + getNodePrintName(sourceAddress) + ", DIRECT.");
         return EmptyEvent.defaultInstance;
      }
   }

   private class AddRoutingLinkEventListener
         extends InternalEventListenerWithAck<RoutingTable.Link, ExchangeConnection> {
      private AddRoutingLinkEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, RoutingTable.Link link, ExchangeConnection connection)
            throws Exception {
         routingTable.addLink(link);
      }
   }

   abstract class SpecialInternalEventListenerWithAck<TEventData, TConnection extends
         AbstractExchangeConnection> extends InternalEventListenerWithAck<TEventData, TConnection> {
      byte eventType;
      String sourceNodeName;

      SpecialInternalEventListenerWithAck() {
         super();
      }

      void setAcknowledgementParameters(byte eventType, String sourceNodeName) {
         this.eventType = eventType;
         this.sourceNodeName = sourceNodeName;
      }

      @SuppressWarnings("unchecked") @Override
      void acknowledgeBroadcast(TEventData eventData, TConnection connection,
            FabricAddress nodeAddress, Object data) throws FabricException {
         connection.raiseInternalEventSpecial(eventType, sourceNodeName,
               RuntimeExchange.this.createInternalEvent(49, data));
         logReplied(eventData);
      }
   }

   abstract class UserInternalEventListenerWithAck<TEventData, TConnection extends
         AbstractExchangeConnection> extends ConcurrentInternalEventListenerWithAck<TEventData, TConnection> {
      UserInternalEventListenerWithAck() {
         super();
      }

      // Runs on the system thread pool; falls back to the calling thread when the pool rejects the task.
      @Override
      void processEvent(FabricAddress sourceAddress, InternalEvent<TEventData> event,
            TConnection connection) {
         try {
            systemThreadPool.addTask(() -> {
               super.processEvent(sourceAddress, event, connection);
            });
         } catch (RejectedExecutionException exception) {
            super.processEvent(sourceAddress, event, connection);
         }
      }

      @Override
      int getAckEventId() {
         // Replies from these listeners use ack event id 51, not the default acknowledgement.
         return 51;
      }
   }

   private class NodeDisconnectEventListener
         extends SpecialInternalEventListenerWithAck<FabricAddress, ExchangeConnection> {
      private NodeDisconnectEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, FabricAddress nodeAddress, ExchangeConnection connection)
            throws Exception {
         // The connection is marked disconnected only when the address names a node that has a
         // direct connection here. Removal below still runs for any node that is known.
         if (nodeConnections.containsKey(nodeAddress)) {
            connection.isDisconnected = true;
         }
         FabricNode removedNode = getFabricNode(nodeAddress);
         if (removedNode != null) {
            // Acknowledgement parameters are set before the node is removed, so the reply can
            // still name the node. Event type 5 is the same id this listener is registered under.
            setAcknowledgementParameters((byte) 5, removedNode.getName());
            removeFabricNode(removedNode, true, false);
            // The scavenger is restarted after a node is removed, so the sysplex topology is
            // rechecked for the gap.
            scavenger.start();
         }
      }
   }

   private class NodeDisconnectConfirmEventListener
         extends InternalEventListener<String, ExchangeConnection> {
      private NodeDisconnectConfirmEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, String nodeName, ExchangeConnection connection)
            throws Exception {
         // Once a disconnect is confirmed, the node leaves the pending set and the token check is
         // forced right away instead of waiting for its normal schedule.
         disconnectedNodes.remove(nodeName);
         sysplexSynchronizer.forcedCheckToken();
      }
   }

   private class NodeDetachEventListener
         extends InternalEventListenerWithAck<NodeDetachData, ExchangeConnection> {
      private NodeDetachEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, NodeDetachData data, ExchangeConnection connection)
            throws Exception {
         doDetachNodeCore(data.nodeAddress, data.startScavenger, false);
      }
   }

   private class ChangeDataConstraintEventListener
         extends InternalEventListenerWithAck<AbstractFabricDataConstraint.Updater, ExchangeConnection> {
      private ChangeDataConstraintEventListener() {
         super();
      }

      @Override
      void onEvent(FabricAddress sourceAddress, AbstractFabricDataConstraint.Updater updater,
            ExchangeConnection connection) throws Exception {
         doChangeDataConstraint(updater, null, false);
      }
   }

   /**
    * Maps internal event and request ids to their listeners. Events and requests are registered
    * through separate methods, so the same id can appear in both, for example 105, 140 and 143.
    * Security listeners are added only when security is enabled, and the DropBox join service only
    * on a management node.
    */
   @Override
   void addInternalListeners() {
      addInternalEventListener(102, new JoinConfirmEventListener());
      addInternalEventListener(106, new SyncLevel1BackwardEventListener());
      addInternalEventListener(107, new SyncLevel2BackwardEventListener());
      addInternalEventListener(109, new SyncLevel12ForwardEventListener());
      addInternalEventListener(105, new SyncLevel3EventListener());
      addInternalEventListener(5, new NodeDisconnectEventListener());
      addInternalEventListener(110, new NodeDisconnectConfirmEventListener());
      addInternalEventListener(111, new NodeForcedDisconnectEventListener());
      addInternalEventListener(112, new NodeForcedDisconnectConfirmEventListener());
      addInternalEventListener(115, new AddRoutingLinkEventListener());
      addInternalEventListener(116, new RemoveRoutingLinkEventListener());
      addInternalEventListener(8, new AddEndpointEventListener());
      addInternalEventListener(9, new RemoveEndpointEventListener());
      addInternalEventListener(10, new AddComponentEventListener());
      addInternalEventListener(11, new ChangeComponentEventListener());
      addInternalEventListener(12, new ChangeConsumerEventListener());
      addInternalEventListener(13, new ChangeEventCacheEventListener());
      addInternalEventListener(18, new AddDataConstraintEventListener());
      addInternalEventListener(19, new RemoveDataConstraintEventListener());
      addInternalEventListener(20, new ChangeDataConstraintEventListener());
      addInternalEventListener(117, new UpdateGlobalVariablesEventListener());
      addInternalEventListener(120, new SetAnonymousRegistrationEventListener());
      addInternalEventListener(159, new SetAnonymousUserEventListener());
      addInternalEventListener(35, new RuntimeStartAcceptorEventListener());
      addInternalEventListener(36, new RuntimeStopAcceptorEventListener());
      addInternalEventListener(121, new AddExtensionJarEventListener());
      addInternalEventListener(122, new RemoveExtensionJarEventListener());
      addInternalEventListener(160, new AddJarEventListener());
      addInternalEventListener(161, new RemoveJarEventListener());
      addInternalEventListener(123, new AddPackageEventListener());
      addInternalEventListener(124, new RemovePackageEventListener());
      addInternalEventListener(125, new LoadPackageEventListener());
      addInternalEventListener(126, new UnloadPackageEventListener());
      addInternalEventListener(156, new ValidatePackageEventListener());
      addInternalEventListener(127, new AddSemanticTypeEventListener());
      addInternalEventListener(128, new RemoveSemanticTypeEventListener());
      addInternalEventListener(129, new AddEventPrototypeEventListener());
      addInternalEventListener(130, new RemoveEventPrototypeEventListener());
      addInternalEventListener(24, new AddReplicationEntityEventListener());
      addInternalEventListener(25, new RemoveReplicationEntityEventListener());
      addInternalEventListener(26, new ChangeReplicationEntityEventListener());
      addInternalEventListener(137, new AddTimeWindowEventListener());
      addInternalEventListener(138, new RemoveTimeWindowEventListener());
      addInternalEventListener(139, new ChangeTimeWindowEventListener());
      addInternalEventListener(135, new TokenRestartEventListener());
      addInternalEventListener(136, new TokenMonitorEventListener());
      addInternalEventListener(141, new UpdateDirectoryTableEventListener());
      addInternalEventListener(44, new CreateGroupEventListener());
      addInternalEventListener(45, new DropGroupEventListener());
      addInternalEventListener(46, new AddGroupMemberEventListener());
      addInternalEventListener(47, new RemoveGroupMemberEventListener());
      addInternalEventListener(140, new SchedulerOperationEventListener());
      addInternalEventListener(142, new StatsMonitorOperationEventListener());
      addInternalEventListener(143, new SlangOperationEventListener());
      addInternalEventListener(144, new SetAdvancedParameterEventListener());
      addInternalEventListener(145, new NodeDetachEventListener());
      addInternalEventListener(134, new SurveyEventListener());
      addInternalEventListener(147, new RoutedContainerRequestEventListener());
      addInternalEventListener(148, new ApiKeyReplicationRequestEventListener());
      addInternalEventListener(54, new ModeratorOperationEventListener());
      addInternalEventListener(149, new CheckEventFlowsEventListener());
      addInternalEventListener(150, new SetTimezoneEventListener());
      addInternalEventListener(151, new GetSemanticTypeDependenciesEventListener());
      addInternalEventListener(152, new CheckSemanticTypeDependenciesEventListener());
      addInternalEventListener(153, new UpdateGlobalCounterEventListener());
      addInternalEventListener(154, new DropBoxTableSynchronizationEventListener());
      addInternalEventListener(157, new GetExclusionListEventListener());
      addInternalEventListener(158, new UpdatePackageEventListener());

      // Internal Requests listeners:
      addInternalRequestListener(101, new JoinRequestListener());
      addInternalRequestListener(103, new SyncLevel1RequestListener());
      addInternalRequestListener(104, new SyncLevel2RequestListener());
      addInternalRequestListener(105, new SyncLevel3RequestListener());
      addInternalRequestListener(108, new SyncForwardRequestListener());
      addInternalRequestListener(113, new EstablishConnectionRequestListener());
      addInternalRequestListener(2, new ClientConnectRequestListener());
      addInternalRequestListener(4, new ClientConnectConfirmRequestListener());
      addInternalRequestListener(3, new ClientDisconnectRequestListener());
      addInternalRequestListener(14, new ClientAddEndpointRequestListener());
      addInternalRequestListener(15, new ClientRemoveEndpointRequestListener());
      addInternalRequestListener(16, new ClientChangeComponentRequestListener());
      addInternalRequestListener(17, new ClientChangeConsumerRequestListener());
      addInternalRequestListener(21, new ClientAddDataConstraintRequestListener());
      addInternalRequestListener(22, new ClientRemoveDataConstraintRequestListener());
      addInternalRequestListener(23, new ClientChangeDataConstraintRequestListener());
      addInternalRequestListener(27, new NodeGetCachedEventsRequestListener());
      addInternalRequestListener(28, new ClientGetCachedEventsRequestListener());
      addInternalRequestListener(30, new PingRequestListener());
      addInternalRequestListener(31, new IsSecurityEnabledRequestListener());
      addInternalRequestListener(34, new RepositoryAccessorRequestListener());
      addInternalRequestListener(131, new GetManagementNodeObjectRequestListener());
      addInternalRequestListener(37, new ExportSemanticTypeRequestListener());
      addInternalRequestListener(38, new ImportSemanticTypeRequestListener());
      addInternalRequestListener(39, new ExportEventPrototypeRequestListener());
      addInternalRequestListener(40, new ImportEventPrototypeRequestListener());
      addInternalRequestListener(42, new EventCacheOperationRequestListener());
      addInternalRequestListener(41, new EventConsumerOperationRequestListener());
      addInternalRequestListener(140, new SchedulerOperationRequestListener());
      addInternalRequestListener(44, new ClientCreateGroupRequestListener());
      addInternalRequestListener(45, new ClientDropGroupRequestListener());
      addInternalRequestListener(46, new ClientAddGroupMemberRequestListener());
      addInternalRequestListener(47, new ClientRemoveGroupMemberRequestListener());
      addInternalRequestListener(143, new SlangOperationRequestListener());
      addInternalRequestListener(52, new CreateFactoryConnectionComponentRequestListener());
      addInternalRequestListener(53, new FactoryConnectionComponentAccessorCreatedRequestListener());
      addInternalRequestListener(135, new TokenRestartRequestListener());
      addInternalRequestListener(54, new ModeratorOperationRequestListener());
      addInternalRequestListener(147, new RoutedContainerRequestRequestListener());
      addInternalRequestListener(56, new CloseAccessorsRequestListener());
      addInternalRequestListener(57, new GlobalCounterOperationRequestListener());
      addInternalRequestListener(155, new DropBoxTableSynchronizationRequestListener());

      if (context.isSecurityEnabled()) { // Security enabled.
         addInternalEventListener(119, new SecurityUpdateEventListener());
         addInternalEventListener(132, new IsOwnerActiveEventListener());
         addInternalEventListener(133, new GetOwnerComponentsEventListener());
         addInternalRequestListener(32, new SecurityManagerOperationRequestListener());
         addInternalRequestListener(33, new AnonymousRegistrationRequestListener());
      }

      if (context.getNodeRole() == FabricNodeRole.MANAGEMENT_NODE) {   // Services for MNode only.
         addInternalRequestListener(58, new DropBoxItemJoinToMNodeRequestListener());
      }
   }

   @Override
   protected void doDestroy() {
      // On destroy, the jar directory is deleted together with its contents.
      FileIOUtils.deleteFileDir(jarsDir);
   }

   @Override
   protected boolean isRuntime() {
      return true;
   }

   transient RuntimeContext context;

   void setContext(RuntimeContext context) {
      this.context = context;
   }

   protected PeerState getPeerState() {
      return peerState;
   }

   @Override
   void doStart() {
      logDebug("Runtime Exchange starting...");
      dispatcher.start();
      // The thread monitor is optional and is started only when present.
      if (threadMonitor != null) {
         threadMonitor.start();
      }
      startAccessorMonitor();
      logInfo("Runtime Exchange started.");
   }

   @Override
   void doStop() {
      Trace.logDebug(this, "Runtime Exchange stopping...");
      // The base stop runs before the accessor and thread monitors are destroyed, and the
      // dispatcher is stopped last.
      super.doStop();
      destroyAccessorMonitor();
      destroyThreadMonitor();
      dispatcher.stop();
      Trace.logInfo(this, "Runtime Exchange stopped.");
   }

   /**
    * Sets the shutting-down flag before detaching, so handlers running during detach can see that
    * this exchange is going away. The node leaves the sysplex first, and then clients and
    * diagnostic sessions are closed.
    */
   void detach(long timeout) {
      isShuttingDown = true;
      detachFromSysplex(false, timeout);
      detachClients();
      closeDiagnosticSessions();
   }

   /**
    * Returns only the node acceptors whose protocol matches exactly. If none match, the list is
    * empty.
    */
   protected List<LinkAddress> getAcceptors(LinkProtocol protocol) {
      return node.getAcceptors().stream().filter(linkAddress -> linkAddress.getProtocol() ==
            protocol).collect(Collectors.toList());
   }

   protected List<LinkAddress> getTLPAcceptors() {
      return getAcceptors(LinkProtocol.TLP);
   }

   /**
    * Allocator failures are rewrapped as ExchangeException and keep the original cause.
    */
   private short acquireNodeNumber() throws ExchangeException {
      try {
         return nodeNumberAllocator.getNumber();
      } catch (NumberAllocatorException exception) {
         throw new ExchangeException("Allocation of node number failed.", exception);
      }
   }

   /**
    * A component address combines this node's fabric address with a freshly allocated component
    * number.
    */
   private FabricAddress acquireAddress() throws ExchangeException {
      try {
         return new FabricAddress(node.getFabricAddress(), componentNumberAllocator.getNumber());
      } catch (NumberAllocatorException exception) {
         throw new ExchangeException("Acquiring of Fabric Address failed.", exception);
      }
   }

   private void acquireAddress(AbstractFabricComponent component) throws ExchangeException {
      component.getContextId().acquire(acquireAddress());
   }

   private void releaseAddress(FabricAddress address) {
      componentNumberAllocator.releaseNumber(address.getComponentNumber());
   }

   /**
    * Returns the component number to the allocator and then releases the component's context id,
    * which undoes the acquire step.
    */
   private void releaseAddress(FabricComponent component) {
      releaseAddress(component.getFabricAddress());
      component.getContextId().release();
   }

   abstract class AbstractJoinRequestListener<TRequestData, TConnection extends
         AbstractExchangeConnection> extends InternalRequestListener<TRequestData, TConnection> {
      AbstractJoinRequestListener() {
         super();
      }

      @Override
      InternalEvent onRequest(FabricAddress sourceAddress, TRequestData data, TConnection connection)
            throws Exception {
         // The join monitor is suspended while a join-related request is handled and is always
         // resumed in finally. A request that throws therefore never leaves the monitor suspended.
         sysplexSynchronizer.suspendJoinMonitor();
         try {
            InternalEvent reply = doOnRequest(sourceAddress, data, connection);
            return reply;
         } finally {
            sysplexSynchronizer.resumeJoinMonitor();
         }
      }

      abstract InternalEvent doOnRequest(FabricAddress sourceAddress, TRequestData data,
            TConnection connection) throws Exception;
   }

   // Methods for support of sysplex Join monitor.
   boolean isJoinInProgress() {
      return sysplexSynchronizer.joinInProgress;
   }

   Pair<Boolean, Throwable> joinSysplex(boolean firstTime, boolean noJoin) throws Exception {
      // Goes through the sysplex synchronizer instead of calling doJoinSysplex directly, which
      // keeps joins in order with other synchronizer work. The false argument is passed as
      // fromScavenger.
      return (Pair) sysplexSynchronizer.invoke(JOIN_SYSPLEX_METHOD, false, firstTime, noJoin);
   }

   /**
    * Runs the join loop and reports whether a real join happened together with the last join
    * error, or null when the final attempt succeeded. The join-in-progress flag is cleared in
    * finally, so a failure anywhere in the method never leaves it set.
    */
   private Pair<Boolean, Throwable> doJoinSysplex(boolean fromScavenger, boolean firstTime,
         boolean noJoin) {
      isJoinInProgress = true;
      try {
         // A join started outside the scavenger stops it first and recomputes discovery and
         // missing links. This keeps the scavenger from acting on the sysplex at the same time and
         // refreshes the absent-node set the loop below reads. When the scavenger itself calls
         // this, it has already done this work.
         if (!fromScavenger) {
            scavenger.stop();
            scavenger.calculateDiscoveryLinks();
            scavenger.findMissingLinks();
         }
         boolean isRealJoin = false;
         Throwable joinError = null;
         // With noJoin set, no join is attempted, but completion processing still runs and the
         // result is (false, null).
         if (!noJoin) {
            // Keeps attempting joins until the scavenger reports no absent nodes. A failed attempt
            // does not leave the loop; the next pass retries, and only the last attempt's error is
            // returned.
            while (!scavenger.absentNodes.isEmpty()) {
               isRealJoin = true;
               // The peer state is chosen on every pass: merging when already in a sysplex,
               // rejoining when called from the scavenger, and joining otherwise. A later pass can
               // therefore switch from joining to merging once the first attempt has placed this
               // node in a sysplex.
               peerState = inSysplex() ? PeerState.MERGING_SPX : fromScavenger
                     ? PeerState.REJOINING_SPX : PeerState.JOINING_SPX;
               onSysplexUpdate(ModeratorAdvisoryType.ATTACHING_TO_SYSPLEX, null);
               logInfo("Node " + getNodePrintName() + " is " + getPeerStateInfo() + "...");
               try {
                  doJoinSysplex();
                  // Success clears any error from an earlier failed pass, so the returned error
                  // reflects only the final attempt.
                  joinError = null;
               } catch (Throwable exception) {
                  joinError = processJoinFailure(exception);
               }
            }
         }
         processJoinCompletion(fromScavenger, firstTime, noJoin, isRealJoin);
         return new Pair<>(isRealJoin, joinError);
      } finally {
         isJoinInProgress = false;
      }
   }
}
