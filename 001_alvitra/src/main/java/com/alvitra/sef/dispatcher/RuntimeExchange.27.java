package com.alvitra.sef.dispatcher;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.stats.AbstractShowUsageOperation;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dropbox.DropBoxTableManager;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.security.User;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

    transient RuntimeContext context;
    transient SysplexSynchronizer sysplexSynchronizer;
    transient EventFlowMapImpl eventFlowMap;

    static class ConfigurationParameter {
        String name;
        String value;
        boolean global;
        String description;
        
        ConfigurationParameter(String name, String value, boolean isGlobal, String description) {
            this.name = name; 
            this.value = value;
            this.global = isGlobal;
            this.description = description;
        }
    }

    /**
     * Listener with acknowledgement that processes events on the system thread pool,
     * or on the calling thread when the pool rejects the task.
     */
    abstract class UserInternalEventListenerWithAck<TEventData, TConnection extends AbstractExchange.AbstractExchangeConnection>
            extends AbstractExchange.ConcurrentInternalEventListenerWithAck<TEventData, TConnection> {

        @Override
        void processEvent(FabricAddress sourceAddress, AbstractExchange.InternalEvent<TEventData> event, TConnection connection) {
            try {
                // Runs the base processing on the system thread pool so the receiving connection
                // thread is not held while the operation executes.
                RuntimeExchange.this.systemThreadPool.addTask(() -> {
                    super.processEvent(sourceAddress, event, connection);
                });
            }
            catch (RejectedExecutionException exception) {
                // When the pool rejects the task, the event is processed on the calling thread
                // instead, so it is never dropped; the caller then waits for it to finish.
                super.processEvent(sourceAddress, event, connection);
            }
        }

        @Override
        int getAckEventId() {
            // Every listener of this kind acknowledges with event id 51.
            return 51;
        }
    }

    /** Reply placeholder for a node that did not acknowledge a broadcast. */
    private static class MissingAck {
        /**
         * A single shared instance is enough, so callers test for a missing reply with instanceof
         * rather than by comparing values.
         */
        static final MissingAck OBJECT = new MissingAck();
    }

    private static class TokenMonitorData extends CloneableDataObject {
        long tokenId;
        Action action;

        private enum Action {
            STANDARD,
            ADVISORY,
            SLANG
        }

        TokenMonitorData(long tokenId) {
            this(tokenId, Action.STANDARD);
        }

        TokenMonitorData(long tokenId, Action action) {
            this.tokenId = tokenId;
            this.action = action;
        }
    }

    private static class TokenMonitorResult extends CloneableDataObject {
        boolean hasToken;
        long tokenReceiptTime;
        long tokenHoldingTime;
        long tokenSendingTime;
        long tokenAbsenceTime;
        List<ConfigurationParameter> parameters;
        RowSet jvmStats;
        RowSet threads;

        TokenMonitorResult(boolean hasToken, long tokenReceiptTime, long tokenHoldingTime, long tokenSendingTime,
                           long tokenAbsenceTime) {
            this.hasToken = hasToken;
            this.tokenReceiptTime = tokenReceiptTime;
            this.tokenHoldingTime = tokenHoldingTime;
            this.tokenSendingTime = tokenSendingTime;
            this.tokenAbsenceTime = tokenAbsenceTime;
        }
    }

    /**
     * Broadcast SLANG operation request.
     * 
     * @param statement the SLANG operation
     * @param session current SLANG session 
     * @param timeout processing timeout in milliseconds
     * @param mnodesOnly whether the operation is for manager nodes only
     * @return map with the converted responses (or null)
     * @exception Exception if an error occurs
     */
    Map<String, Object> broadcastSlangRequest(SLStatement statement, MFSession session, long timeout, boolean mnodesOnly) throws Exception {
        
        // 143: SLANG operation event
        Map<FabricAddress, Object> responses = doBroadcastWithAckToNodesUser(143, new SlangData(statement, session, timeout), timeout, mnodesOnly);
        
        return responses != null ? convertBroadcastResponse(responses) : null;
    }
    
    /**
     * Listener for broadcast SLANG operations.
     */
    private class SlangOperationEventListener extends UserInternalEventListenerWithAck<SlangData, ExchangeConnection> {
        
        @Override
        Object onEventWithAck(FabricAddress sourceAddress, SlangData data, ExchangeConnection connection) throws Exception {
            return invokeSlangRequest(data);
        }

        @Override
        void logReceived(FabricAddress sourceAddress, SlangData data) {
            // Sysadmin requests and show-usage operations are not logged on receipt.
            if (!RuntimeExchange.suppressLog(data)) {
                logDebug("SLANG broadcast operation '" + data.statement.getName() + "' (by user " + data.session.getOwnerName() + ") received from " +
                                                         getNodeRecipient(sourceAddress));
            }
        }

        @Override
        void logReplied(SlangData data) {
        }
        
    }

    private interface IWorker {
        FabricThread getThread();
    }
    
    /**
     * Invoke a SLANG operation as the owner of the given session.
     * 
     * @param statement the SLANG operation
     * @param session current SLANG session 
     * @param timeout processing timeout in milliseconds
     * @return SLANG operation response
     * @exception Exception if an error occurs
     */
    SLResponse invokeSlangRequest(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The operation runs as the session's owner, so its rights apply on this node.
        return context.getLexiconProcessor().invoke(statement, new InstantMFSession(session, getUser(session.getOwnerName()), getNodeName()), timeout);
    }
    
    private SLResponse invokeSlangRequest(SlangData data) throws Exception {
        // A diagnostic session is replaced by a fresh diagnostic one; any other session keeps its
        // component, routing and session name.
        User user = getUser(data.session.getOwnerName());
        
        // invoke the SLANG request on the local node as the session owner
        return context.getLexiconProcessor().invoke(data.statement, 
                                                    data.session.isDiagnostic() ? new DiagnosticInstantMFSession(user, getNodeName()) :
                                                                                  new InstantMFSession(data.session, user, getNodeName()), 
                                                    data.timeout);
    }
    
    /**
     * Invoke a SLANG operation as the context user.
     * 
     * @param statement the SLANG operation
     * @param timeout processing timeout in milliseconds
     * @return SLANG operation response
     * @exception Exception if an error occurs
     */
    private SLResponse invokeSlangRequest(SLStatement statement, long timeout) throws Exception {
        
        // invoke the SLANG request on the local node as the context user
        return context.getLexiconProcessor().invoke(statement, new InstantMFSession(getUser(context.getUserName()), getNodeName()), timeout);
    }

    private User getUser(String user) throws Exception {
        // no user when security is disabled
        return context.isSecurityEnabled() ? context.securityManagerImpl.doGetUser(user) : null;
    }
    
    private static class SlangData extends CloneableDataObject {
        SLStatement statement;
        MFSession session;
        long timeout;
        
        SlangData(SLStatement statement, MFSession session, long timeout) {
            this.statement = statement; 
            this.session = session; 
            this.timeout = timeout; 
        }
    }

    private static class InstantMFSession extends AbstractMFSession {
        
        InstantMFSession(User user, String launchNodeName) {
            // Without a caller's session, the instant session is routed, carries no session name
            // and names the runtime context as its component.
            super("Instant", "RuntimeContext", user, true, null, launchNodeName);
        }
        
        InstantMFSession(MFSession session, User user, String launchNodeName) {
            super("Instant", session.getComponentName(), user, session.isRouted(), session.getSLSessionName(), launchNodeName);
        }
        
        @Override
        public boolean isInstant() {
            return true;
        }
        
    }
    
    private static class DiagnosticInstantMFSession extends InstantMFSession {

        DiagnosticInstantMFSession(User user, String launchNodeName) {
            super(user, launchNodeName);
        }
        
        @Override
        public boolean isDiagnostic() {
            return true;
        }
        
    }
    
    @Override
    boolean suppressLog(Object data) {
        // SLANG requests and drop box table synchronization data are not logged here
        return data instanceof SlangData || data instanceof DropBoxTableManager.DropBoxTableSynchronizationData;
    }
    
    private static boolean suppressLog(SlangData data) {
        return SecurityManagerImpl.isSysadmin(data.session.getOwnerName()) || data.statement instanceof AbstractShowUsageOperation.Definition;
    }
    
    List<ConfigurationParameter> getDynamicParameters(boolean skipThreadIds) {
        List<ConfigurationParameter> parameters = new ArrayList<>();
        addParameter("Node Name", getNodeName(), parameters);
        addParameter("Peer State", getPeerState(), parameters);
        addParameter("Node Address", getNodeAddress(), parameters);

        // The token fields are listed only while token passing is active; otherwise only name,
        // peer state and address appear.
        if (sysplexSynchronizer.isTokenActive) {
            addParameter("Is Root", sysplexSynchronizer.isRoot, parameters);
            addParameter("Has Token", sysplexSynchronizer.hasToken, parameters);
            addParameter("Token Id", sysplexSynchronizer.tokenId, parameters);
            addParameter("Token Packet", Utils.toString(sysplexSynchronizer.tokenPacket, ""), parameters);
            addParameter("Token Destination", formatTokenDestination(), parameters);
            addParameter("Token Receipt Time", getTokenTimestamp(sysplexSynchronizer.tokenReceiptTime), parameters);
            addParameter("Token Holding Time", getTokenTime(sysplexSynchronizer.getTokenHoldingTime()), parameters);
            addParameter("Token Sending Time", getTokenTimestamp(sysplexSynchronizer.tokenSendingTime), parameters);
            addParameter("Token Absence Time", getTokenTime(sysplexSynchronizer.getTokenAbsenceTime()), parameters);
            addWorkerParameter("Token Sender", sysplexSynchronizer.tokenSender, parameters, skipThreadIds);
            addWorkerParameter("Token Processor", sysplexSynchronizer.tokenProcessor, parameters, skipThreadIds);
            addWorkerParameter("Token Monitor", sysplexSynchronizer.tokenMonitor, parameters, skipThreadIds);
            addParameter("Join", formatInProgress(sysplexSynchronizer.joinInProgress), parameters);
            addForcedDisconnectionParameter(parameters, skipThreadIds);
        }
        
        return parameters;
    }
    
    private String formatTokenDestination() {
        FabricNode fabricNode = getFabricNode(sysplexSynchronizer.tokenDestination);
        // A destination that is no known node is shown as its bare address.
        return fabricNode != null ? fabricNode.getName() + "(" + sysplexSynchronizer.tokenDestination + ")" : sysplexSynchronizer.tokenDestination.toString();
    }
    
    private static String convertActive(boolean isActive) {
        return isActive ? "Active" : "Inactive";
    }
    
    private static String formatInProgress(boolean inProgress) {
        return inProgress ? "In Progress" : "Absent";
    }
    
    private static void addWorkerParameter(String name, IWorker worker, List<ConfigurationParameter> parameters, boolean skipThreadId) {
        // A null worker is reported as "Inactive" and gets no thread id entry.
        addParameter(name, convertActive(worker != null), parameters);
        if (!skipThreadId && worker != null) {
            addParameter(name + " Thread Id", worker.getThread().getId(), parameters);
        }
    }
    
    private void addForcedDisconnectionParameter(List<ConfigurationParameter> parameters, boolean skipThreadId) {
        addParameter("Forced Disconnection", formatInProgress(sysplexSynchronizer.forcedDisconnectInProgress), parameters);
        // The processor is listed only while a forced disconnection is in progress.
        if (sysplexSynchronizer.forcedDisconnectInProgress) {
            addWorkerParameter("Forced Disconnection Processor", sysplexSynchronizer.forcedDisconnectProcessor, parameters, skipThreadId);
        }
    }
    
    List<ConfigurationParameter> getDynamicParametersSummary() {
        return getDynamicParametersSummary(null);
    }

    private List<ConfigurationParameter> getDynamicParametersSummary(List<TokenMonitorResult> tokenMonitorResults) {
        // A caller that passes a result list asks for the advisory form and gets every node's
        // result back in that list; without a list the request counts as a SLANG request.
        TokenMonitorData.Action action = tokenMonitorResults != null ? TokenMonitorData.Action.ADVISORY : TokenMonitorData.Action.SLANG;
        List<ConfigurationParameter> parameters = new ArrayList<>();
        addParameter("Peer State", getPeerState(), parameters);
        
        if (inSysplex()) {
            // start with the locally recorded token times
            TokenMonitorResult tmr = new TokenMonitorResult(
                sysplexSynchronizer.hasToken,
                sysplexSynchronizer.tokenReceiptTime,
                sysplexSynchronizer.getTokenHoldingTime(),
                sysplexSynchronizer.tokenSendingTime,
                sysplexSynchronizer.getTokenAbsenceTime()
            );
            // In advisory mode the local result is added first, so the list always holds this
            // node's entry followed by one entry per node that replied.
            if (action == TokenMonitorData.Action.ADVISORY) {
                setExtendedData(tmr);
                tokenMonitorResults.add(tmr);
            }
            
            // Long.MAX_VALUE means no absence time was reported yet; if it stays there the token
            // reads as "Lost", since it is larger than any timeout.
            long tokenAbsenceTime = Long.MAX_VALUE;
            FabricAddress tokenLocation = sysplexSynchronizer.hasToken ? node.getFabricAddress() : null;
            // Until a holder or a more recent receipt is found, this node counts as the last
            // location of the token.
            FabricAddress tokenLastLocation = node.getFabricAddress();
            Set<FabricAddress> unreachableNodes = new HashSet<>();
            
            // When the token is held here and the request comes from SLANG, the other nodes' token
            // times are not needed, so a plain acknowledgement broadcast only finds the
            // unreachable nodes.
            if (tokenLocation != null && action == TokenMonitorData.Action.SLANG) {
                // the token is local and the request is issued via SLANG so only the unreachable nodes are needed
                getMissingNodes(unreachableNodes);
            }
            else {
                // 136: token monitor event
                Map<FabricAddress, Object> responses = broadcastWithAckToNodes(136, new TokenMonitorData(sysplexSynchronizer.tokenId, action), fastReplyTimeout);
                // A null response map adds no data; the local times and this node as last location
                // stay in force.
                if (responses != null) {
                    for (Map.Entry<FabricAddress, Object> e : responses.entrySet()) {
                        // the node did not reply
                        if (e.getValue() instanceof MissingAck) {
                            unreachableNodes.add(e.getKey());
                        }
                        else if (e.getValue() instanceof TokenMonitorResult) {
                            TokenMonitorResult currentTmr = (TokenMonitorResult)e.getValue();
                            // a node holding the token provides the result
                            if (currentTmr.hasToken) {
                                // A holder's result replaces whatever was kept before, and later
                                // nodes without the token no longer change it, because
                                // tokenLocation is now set.
                                tmr = currentTmr;
                                tokenLocation = tokenLastLocation = e.getKey();
                            }
                            else if (tokenLocation == null) {
                                // no holder found yet: keep the minimum absence time and the most recent receipt
                                if (currentTmr.tokenAbsenceTime < tokenAbsenceTime) {
                                    tokenAbsenceTime = currentTmr.tokenAbsenceTime;
                                }
                                // The reply with the latest receipt time marks the node that last
                                // saw the token; a tie keeps the earlier choice.
                                if (currentTmr.tokenReceiptTime > tmr.tokenReceiptTime) {
                                    tmr = currentTmr;
                                    tokenLastLocation = e.getKey();
                                }
                            }
                            
                            // Advisory mode records every result that arrived, including those
                            // from nodes without the token.
                            if (action == TokenMonitorData.Action.ADVISORY) {
                                tokenMonitorResults.add(currentTmr);
                            }
                        }
                    }
                }
            }

            // output final results
            addParameter("Root Node", getFabricNodeName(sysplexSynchronizer.getRootNode()), parameters);
            addParameter("Token Id", sysplexSynchronizer.tokenId, parameters);
            if (tokenLocation != null) {
                addParameter("Token State", "Active", parameters);
                addParameter("Token Location", getFabricNodeName(tokenLocation), parameters);
            }
            else {
                // the token counts as lost only when its absence exceeds the fast reply timeout
                addParameter("Token State", tokenAbsenceTime > fastReplyTimeout ? "Lost" : "Uncertain", parameters);
                addParameter("Token Last Location", getFabricNodeName(tokenLastLocation), parameters);
            }
            
            // add token times
            addTokenTimes(tmr, parameters);
            
            // add unreachable nodes, if any
            List<String> unreachableNodeNames = unreachableNodes.stream().map(this::getFabricNodeName).collect(Collectors.toList());
            // The list goes out even when it is empty, so the "Unreachable Nodes" entry is always
            // present.
            addParameter("Unreachable Nodes", unreachableNodeNames, parameters);
        }
        
        return parameters;
    }
    
    private static void addTokenTimes(TokenMonitorResult tmr, List<ConfigurationParameter> parameters) {
        addParameter("Token Receipt Time", getTokenTimestamp(tmr.tokenReceiptTime), parameters);
        addParameter("Token Holding Time", getTokenTime(tmr.tokenHoldingTime), parameters);
        addParameter("Token Sending Time", getTokenTimestamp(tmr.tokenSendingTime), parameters);
        addParameter("Token Absence Time", getTokenTime(tmr.tokenAbsenceTime), parameters);
    }
    
    private void getMissingNodes(Set<FabricAddress> missingNodes) {
        // 134: nodes that do not acknowledge this broadcast are missing
        Map<FabricAddress, Object> responses = broadcastWithAckToNodes(134, null);
        if (responses != null) {
            // Only the addresses are used; the content of the acknowledgements is ignored.
            missingNodes.addAll(responses.entrySet().stream().filter(e -> e.getValue() instanceof MissingAck).map(Map.Entry::getKey).collect(Collectors.toList()));
        }
    }
    
    private String getFabricNodeName(FabricAddress nodeAddress) {
        // The local address is matched first because the node itself may not be found by a fabric
        // node lookup.
        if (nodeAddress.equals(getNodeAddress())) {
            return getNodeName();
        }
        FabricNode fabricNode = getFabricNode(nodeAddress);
        // An address that resolves to no known node is shown as "N/A".
        return fabricNode != null ? fabricNode.getName() : "N/A";
    }
    
    private String getFabricNodePrintName(FabricAddress nodeAddress) {
        if (nodeAddress.equals(getNodeAddress())) {
            return getNodePrintName();
        }
        FabricNode fabricNode = getFabricNode(nodeAddress);
        // A known remote node is shown with this node's print name, and an unknown one with the
        // name derived from its address.
        return fabricNode != null ? getNodePrintName() : FabricNode.getPrintName(nodeAddress.toString());
    }
    
    private static String getTokenTimestamp(long timestamp) {
        // A timestamp of zero or less means the event never happened and is shown as "N/A";
        // SimpleDateFormat is not thread safe, so this shared formatter must only be used in ways
        // that avoid concurrent calls.
        return timestamp > 0 ? TIME_FORMAT.format(new Date(timestamp)) : "N/A";
    }

    private static String getTokenTime(long time) {
        // For example, 250 becomes "250 milliseconds"; zero or negative becomes "N/A".
        return time > 0 ? time + " milliseconds" : "N/A";
    }

    private static final SimpleDateFormat TIME_FORMAT;
    
    <TReply> List<TReply> broadcastModeratorRequest(FabricAddress excludeDestination, String methodName, Class[] parameterTypes, Object... parameters) {
        List<TReply> combinedResponse = new ArrayList<>();
        // 54: moderator operation event
        Map<FabricAddress, Object> broadcastResponses = broadcastWithAckToClients(54, new ModeratorOperationData(methodName, parameterTypes, parameters), excludeDestination);
        if (broadcastResponses != null) {
            // Only replies that are lists are merged; missing acknowledgements and other values
            // are dropped, so the result may be empty but is never null.
            broadcastResponses.entrySet().stream().filter(e -> e.getValue() instanceof List).forEach(e -> combinedResponse.addAll((List)e.getValue()));
        }
        return combinedResponse;
    }
    
    /** Request listener for moderator operations. */
    private class ModeratorOperationRequestListener extends InternalRequestListener<ModeratorOperationData, ExchangeConnection> {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, ModeratorOperationData data, ExchangeConnection connection) throws Exception {
            return createInternalEvent(invokeModeratorOperation(sourceAddress, data));
        }
    }

    /** Event listener with acknowledgement for moderator operations. */
    private class ModeratorOperationEventListener extends InternalEventListenerWithAck<ModeratorOperationData, ExchangeConnection> {
        @Override
        Object onEventWithAck(FabricAddress sourceAddress, ModeratorOperationData data, ExchangeConnection connection) throws Exception {
            return invokeModeratorOperation(sourceAddress, data);
        }
    }

    private Object invokeModeratorOperation(FabricAddress sourceAddress, ModeratorOperationData data) throws ExchangeException {
        try {
            // Generic requests call a ModeratorImpl method on the moderator; all others call a
            // FabricNode method on the node, looked up reflectively by name and exact parameter
            // types.
            if (data.generic) {
                return ModeratorImpl.class.getDeclaredMethod(data.methodName, data.parameterTypes).invoke(moderator, data.parameters);
            }
            else {
                // a null leading address parameter is replaced with the request's source address
                if (data.parameterTypes.length > 0 && data.parameterTypes[0] == FabricAddress.class && data.parameters[0] == null) {
                    // The array is changed in place, so the data object carries the source address
                    // after the call.
                    data.parameters[0] = sourceAddress;
                }
                return FabricNode.class.getDeclaredMethod(data.methodName, data.parameterTypes).invoke(node, data.parameters);
            }
        } catch (Throwable t) {
            // Every failure, including reflective lookup and invocation errors, is wrapped and
            // reported under the name of event 54.
            throw new ExchangeException("Processing of internal request [" + INTERNAL_EVENT_NAMES.get(54) + "] failed.", t);
        }
    }
    
    @Override
    EventFlowMap getEventFlowMap(boolean internal) {
        return eventFlowMap.normalize(internal);
    }
    
    @Override
    EventFlowMap getMergedEventFlowMap(boolean all) {
        EventFlowMapImpl map = (EventFlowMapImpl)getEventFlowMap(all);
        // The remote nodes build their maps with the same flag through the generic moderator call,
        // so each map matches the local view.
        Map<FabricAddress, Object> responses = broadcastWithAckToNodes(54, new ModeratorOperationData(true, "doGetEventFlowMap", 
                                                                                                      new Class[] { boolean.class }, all));
        if (responses != null) {
            // Replies that are not event flow maps, such as missing acknowledgements, are skipped,
            // so unreachable nodes add nothing to the merged map.
            responses.values().stream().filter(r -> r instanceof EventFlowMapImpl).forEach(m -> map.merge((EventFlowMapImpl)m));
        }
        return map;
    }
    
    boolean existsEventFlows(String eventTypeId, boolean inSysplex) {
        // A local match ends the check without a broadcast.
        if (doExistsEventFlows(eventTypeId)) {
            return true;
        }
        if (!inSysplex) {
            return false;
        }
        // 149: event flow existence check
        Map<FabricAddress, Object> responses = broadcastWithAckToNodes(149, eventTypeId);
        // Only a Boolean true counts; missing acknowledgements and null responses count as no
        // flows.
        return responses != null && responses.values().stream().anyMatch(r -> r instanceof Boolean && ((Boolean)r).booleanValue());
    }
    
    private class CheckEventFlowsEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {
        
        @Override
        Object onEventWithAck(FabricAddress sourceAddress, String eventTypeId, ExchangeConnection connection) throws Exception {
            return doExistsEventFlows(eventTypeId);
        }
    }

    private boolean doExistsEventFlows(String eventTypeId) {
        return getEventFlowMap(true).existsEventFlows(eventTypeId);
    }
    
    void closeAccessors(List<String> accessorNames) {
        // Called on the requesting node, so accessors on remote nodes are closed as well.
        doCloseAccessors(accessorNames, false);
    }
    
    private class CloseAccessorsRequestListener extends InternalRequestListener<List<String>, ExchangeConnection> {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, List<String> accessorNames, ExchangeConnection connection) throws Exception {
            // Run on behalf of another node, so the work stays local; passing false here would
            // send the request on again.
            doCloseAccessors(accessorNames, true);
            return EmptyEvent.defaultInstance;
        }
    }

    /**
     * Close specified accessors.
     * 
     * @param accessorNames the names of accessors to be closed
     * @param localOnly whether to only close accessors on the local node
     */
    private void doCloseAccessors(List<String> accessorNames, boolean localOnly) {
        
        Map<ComponentReference, List<String>> localNodeAccessors = new HashMap<>();
        Map<ComponentReference, List<String>> remoteClientAccessors = new HashMap<>();
        // A null map tells resolveAccessors to skip accessors that belong to remote nodes.
        Map<FabricAddress, List<String>> remoteNodeAccessors = localOnly ? null : new HashMap<>();
        resolveAccessors(accessorNames, localNodeAccessors, remoteClientAccessors, remoteNodeAccessors);
        
        // close all accessors for components that are local
        closeLocalAccessors(localNodeAccessors);

        // close accessors of remote clients connected to this node
        closeRemoteClientAccessors(remoteClientAccessors);
        
        // accessors on other nodes are only closed when not restricted to the local node
        if (!localOnly) {
            // Remote accessors are grouped by node address, so each node gets one request covering
            // all of its accessors.
            closeRemoteNodeAccessors(remoteNodeAccessors);
        }
    }
    
    /**
     * Resolve each of the given {@code accessorNames} to <em>local node</em> ({@code localNodeAccessors}), <em>remote client</em> 
     * ({@code remoteClientAccessors}) or <em>remote node</em> ({@code remoteNodeAccessors}).
     * 
     * @param accessorNames the set of accessor names
     * @param localNodeAccessors accessor names keyed by local components
     * @param remoteClientAccessors accessor names keyed by remote connected components
     * @param remoteNodeAccessors accessor names keyed by addresses of remote nodes (null to skip them)
     */
    private void resolveAccessors(List<String> accessorNames, Map<ComponentReference, List<String>> localNodeAccessors,
                                                              Map<ComponentReference, List<String>> remoteClientAccessors,
                                                              Map<FabricAddress, List<String>> remoteNodeAccessors) {
        for (String e : accessorNames) {
            // Names whose component cannot be found are skipped without an error.
            ComponentReference c = moderator.lookupComponent(ModeratorUtils.extractComponentNameFromConsumerName(e));
            if (c != null) {
                if (isLocal(c.getAddress())) {
                    // Components that are local but use the remote client model are closed through
                    // their client connection rather than as local node components.
                    addLocalNodeAccessor(e, c, c.getModel() == ComponentModel.REMOTE_CLIENT ? remoteClientAccessors : localNodeAccessors);
                    continue;
                }
                // Remote components are only collected when the caller supplied a map for them.
                if (remoteNodeAccessors != null) {
                    addRemoteNodeAccessor(e, c, remoteNodeAccessors);
                }
            }
        }
    }
    
    private void addLocalNodeAccessor(String accessorName, ComponentReference c, Map<ComponentReference, List<String>> result) {
        if (!result.containsKey(c)) {
            result.put(c, new ArrayList<>());
        }
        result.get(c).add(accessorName);
    }
    
    private void addRemoteNodeAccessor(String accessorName, ComponentReference c, Map<FabricAddress, List<String>> result) {
        // Accessors are grouped by the node that hosts the component, not by the component's own
        // address.
        FabricAddress nodeAddress = c.getAddress().getNodeAddress();
        if (!result.containsKey(nodeAddress)) {
            result.put(nodeAddress, new ArrayList<>());
        }
        result.get(nodeAddress).add(accessorName);
    }
    

}
