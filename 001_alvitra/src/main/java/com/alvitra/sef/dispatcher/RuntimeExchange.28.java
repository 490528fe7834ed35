package com.alvitra.sef.dispatcher;
import com.alvitra.lib.numalloc.ByteNumberAllocator;
import com.alvitra.lib.numalloc.NumberAllocatorException;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.stats.ShowStatsOperation;
import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dataspace.DataspaceManagerException;
import com.alvitra.sef.dropbox.DropBoxTable;
import com.alvitra.sef.dropbox.DropBoxTableManager;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.ClientThresholdAdvisory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.FabricExchangeAdvisory;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.exchange.FabricExchangeState;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.ComponentReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

    Scavenger scavenger = new Scavenger();

    Long globalCounter = 0L;

    transient RuntimeContext context;
    transient SysplexSynchronizer sysplexSynchronizer;
    transient ByteNumberAllocator clusterNumberAllocator;
    transient Map<String, Byte> clusterNumbers; // cluster name -> cluster number
    transient Map<String, Set<String>> clusterNodes; // cluster name -> node name set

    transient Map<String, ClientThresholdProcessor> clientThresholdProcessors;

    transient volatile boolean isJoinInProgress = false;

    transient boolean outOfMemory = false;

    static class ConfigurationParameter {

        String name;
        String value;
        boolean global;
        String description;

        ConfigurationParameter(String name, String value, boolean global, String description) {
            this.name = name;
            this.value = value;
            this.global = global;
            this.description = description;
        }
    }

    abstract class UserInternalEventListenerWithAck<TEventData, TConnection extends AbstractExchangeConnection>
            extends ConcurrentInternalEventListenerWithAck<TEventData, TConnection> {

        @Override
        void processEvent(final FabricAddress sourceAddress, final InternalEvent<TEventData> event, final TConnection connection) {
            try {
                // Handing user-level work to the system pool keeps the receiving thread free for
                // other internal traffic.
                systemThreadPool.addTask(() -> {
                    UserInternalEventListenerWithAck.super.processEvent(sourceAddress, event, connection);
                });
            }
            catch (RejectedExecutionException e) { // adding task to thread pool failed
                // If the pool rejects the task, the request is handled on the calling thread so it
                // still gets processed and acknowledged, at the cost of blocking the caller.
                super.processEvent(sourceAddress, event, connection); // process request in current thread in that case
            }
        }

        @Override
        int getAckEventId() {
            return 51;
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

        TokenMonitorResult(boolean hasToken, long tokenReceiptTime, long tokenHoldingTime, long tokenSendingTime, long tokenAbsenceTime) {
            this.hasToken = hasToken;
            this.tokenReceiptTime = tokenReceiptTime;
            this.tokenHoldingTime = tokenHoldingTime;
            this.tokenSendingTime = tokenSendingTime;
            this.tokenAbsenceTime = tokenAbsenceTime;
        }
    }

    private void closeLocalAccessors(Map<ComponentReference, List<String>> accessors) {
        synchronized (accessorsMutex) {
            for (Map.Entry<ComponentReference, List<String>> entry : accessors.entrySet()) {
                closeLocalAccessors((ComponentReferenceImpl) entry.getKey(), entry.getValue());
            }
        }
    }

    private void closeRemoteClientAccessors(Map<ComponentReference, List<String>> accessors) {
        for (Map.Entry<ComponentReference, List<String>> entry : accessors.entrySet()) {
            try {
                final ExchangeConnection connection = getClient(entry.getKey().getAddress());
                if (connection != null) {
                    connection.raiseInternalRequest(56, entry.getValue());
                }
            } catch (Exception e) {
                logInternalRequestError(e, 56);
            }
        }
    }

    private void closeRemoteNodeAccessors(Map<FabricAddress, List<String>> accessors) {
        for (Map.Entry<FabricAddress, List<String>> entry : accessors.entrySet()) {
            try {
                raiseInternalRequest(entry.getKey(), 56, entry.getValue());
            } catch (Exception e) {
                logInternalRequestError(e, 56);
            }
        }
    }

    private FabricExchangeAdvisory onExchangeUpdate(FabricExchangeState state, String message, String detailedMessage, boolean withFullInfo) {
        RowSet summaryInfo = null;
        RowSet fullInfo = null;
        RowSet jvmStats = null;

        // Failing to gather full state is logged, and the advisory is still raised with null info
        // sets.
        if (withFullInfo) {
            try {
                // Get the full Exchange state
                List<TokenMonitorResult> results = new ArrayList<TokenMonitorResult>();
                List<ConfigurationParameter> summaryParameters = getDynamicParametersSummary(results);
                summaryInfo = ShowExchangeStateOperation.addParameters(summaryParameters);

                fullInfo = new RowSet(ShowExchangeStateOperation.createResultDescriptor());
                jvmStats = new RowSet(ShowStatsOperation.createResultDescriptor());

                boolean firstIteration = true;
                // Column headers are written only for the first node's parameters; later nodes
                // append rows under them.
                for (TokenMonitorResult result : results) {
                    ShowExchangeStateOperation.addParameters(result.parameters, fullInfo, !firstIteration);
                    jvmStats.addAll(result.jvmStats);
                    firstIteration = false;
                }
            } catch (Exception e) {
                logException(e, true, "Obtaining global Exchange state failed.");
            }
        }

        FabricExchangeAdvisory result = new FabricExchangeAdvisory(getNodeName(), state, message, detailedMessage, summaryInfo, fullInfo, jvmStats);
        onExchangeUpdate(result);
        return result;
    }

    /**
     * Runs asynchronously, so failures here are logged and never reach the caller.
     */
    private void onExchangeUpdate(final FabricExchangeAdvisory advisory) {
        // raise it in the system thread pool so the caller doesn't need to wait
        executeInSystemThreadPool(() -> {
            try {
                // The advisory is coalesced before it is raised.
                coalesce(advisory); // Coalesce the advisory
                raiseEvent(advisory, node.getFabricAddress(), EventScope.GLOBAL);
            }
            catch (Throwable e) {
                logException(e, true);
                logError("Raising advisory '" + advisory.getEventId() + "' failed.");
            }
        });
    }

    // Returns the token ring, each pair defining a (source node, destination node) connection
    List<Pair<String, String>> getTokenRing() {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        Set<FabricAddress> addresses = new TreeSet<FabricAddress>(getNodeAddresses());

        // The emptiness check runs before this node is added, so a node alone in the fabric gets
        // no ring at all.
        if (!addresses.isEmpty()) {
            addresses.add(getNodeAddress()); // Add this node to the ring

            Iterator<FabricAddress> iter = addresses.iterator();

            String sourceNode = getFabricNodeName(iter.next());
            String firstNode = sourceNode;
            String destinationNode = "N/A";

            while (iter.hasNext()) {
                destinationNode = getFabricNodeName(iter.next());

                result.add(new Pair<String, String>(sourceNode, destinationNode));
                sourceNode = destinationNode;
            }

            // Close the ring

            result.add(new Pair<String, String>(sourceNode, firstNode));
        }

        return result;
    }

    private static class RoutedContainerRequestData extends CloneableDataObject {

        byte[] data;
        long timeout;

        RoutedContainerRequestData(byte[] data, long timeout) {
            this.data = data;
            this.timeout = timeout;
        }
    }

    Object invokeRoutedContainerRequest(String nodeName, byte[] data, long timeout) throws Exception {
        return raiseInternalRequest(nodeName, 147, new RoutedContainerRequestData(data, timeout), timeout); // Get the invocation result
    }

    private class RoutedContainerRequestRequestListener extends InternalRequestListener<RoutedContainerRequestData, ExchangeConnection> {

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, RoutedContainerRequestData data, ExchangeConnection connection) throws Exception {
            // Invoke the container request. Allow to throw exceptions from the action up to exchange.
            return createInternalEvent(context.container.invokeRoutedRequest(data.data, data.timeout));
        }
    }

    Map<String, Object> broadcastRoutedContainerRequest(byte[] data, long timeout, boolean mnodesOnly) throws Exception {
        Map<FabricAddress, Object> acks = doBroadcastWithAckToNodesUser(147, new RoutedContainerRequestData(data, timeout), timeout, mnodesOnly);

        // Convert acks from Map<FabricAddress, Object> -> Map<String, Object>

        return acks != null ? convertBroadcastResponse(acks) : null;
    }

    private class RoutedContainerRequestEventListener extends UserInternalEventListenerWithAck<RoutedContainerRequestData, ExchangeConnection> {

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, RoutedContainerRequestData data, ExchangeConnection connection) throws Exception {
            // Invoke the container request. Allow to throw exceptions from the action up to exchange.
            return context.container.invokeRoutedRequest(data.data, data.timeout);
        }
    }

    void invokeApiKeyReplicationRequest(AbstractApiKeyManager.ApiKeyReplicationRequestData data) throws Exception {
        broadcastToNodes(148, data, false);
    }

    private class ApiKeyReplicationRequestEventListener extends InternalEventListener<AbstractApiKeyManager.ApiKeyReplicationRequestData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, AbstractApiKeyManager.ApiKeyReplicationRequestData data, ExchangeConnection connection) throws Exception {
            // Invoke the request. Allow to throw exceptions from the manager up to exchange
            ((AbstractApiKeyManager)context.getHTTPAuthenticationManager().getApiKeyManager()).invokeApiKeyReplicationRequest(data);
        }
    }

    // DropBox table synchronization events
    //

    void invokeDropBoxTableSynchronizationEvent(DropBoxTableManager.DropBoxTableSynchronizationData data) throws Exception {
        broadcastToNodes(154, data, false);
    }

    Object invokeDropBoxTableSynchronizationRequest(FabricNode node, DropBoxTableManager.DropBoxTableSynchronizationData data) throws Exception {
        return raiseInternalRequest(node.getName(), 155, data);
    }

    private class DropBoxTableSynchronizationRequestListener extends InternalRequestListener<DropBoxTableManager.DropBoxTableSynchronizationData, ExchangeConnection> {

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, DropBoxTableManager.DropBoxTableSynchronizationData data, ExchangeConnection connection) throws Exception {
            // Invoke the request. Allow to throw exceptions from the manager up to exchange
            Object result = context.getDropBoxManagerRemote().getDropBoxTableManager().invokeDropBoxTableSynchronizationRequest(data);

            return createInternalEvent(result);
        }
    }

    private class DropBoxTableSynchronizationEventListener extends InternalEventListener<DropBoxTableManager.DropBoxTableSynchronizationData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, DropBoxTableManager.DropBoxTableSynchronizationData data, ExchangeConnection connection) throws Exception {
            // Incremental sync events are dropped while a join is running, since the joining node
            // takes its table state from the join request instead.
            if (!isJoinInProgress) { // Do not apply events while join process is in progress
                // Invoke the request. Allow to throw exceptions from the manager up to exchange
                context.getDropBoxManagerRemote().getDropBoxTableManager().invokeDropBoxTableSynchronizationRequest(data);
            }
        }
    }

    List<DropBoxTable.DropBoxTableItem> invokeDropBoxItemJoinToMNodeRequest(FabricNode mnode, DropBoxTableManager.DropBoxTableSynchronizationData data) throws Exception {
        return (List<DropBoxTable.DropBoxTableItem>)raiseInternalRequest(mnode.getName(), 58, data);
    }

    private class DropBoxItemJoinToMNodeRequestListener extends InternalRequestListener<DropBoxTableManager.DropBoxTableSynchronizationData, ExchangeConnection> {

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, DropBoxTableManager.DropBoxTableSynchronizationData data, ExchangeConnection connection) throws Exception {
            // Invoke the request. Allow to throw exceptions from the manager up to exchange
            Object result = context.getDropBoxManagerRemote().getDropBoxTableManager().invokeDropBoxTableSynchronizationRequest(data);

            return createInternalEvent(result);
        }
    }

    @Override
    public void handle(OutOfMemoryError error) {
        logException(error, true);
        outOfMemory = true;
        logError("OutOfMemoryError caught. Scavenger will be stopped.");
        scavenger.stop();
    }

    private String getTimezone() {
        TimeZone tz = context.getNodeTimezone();

        // Falls back to the JVM default zone when the node has no timezone set.
        return tz != null ? tz.getID() : TimeZone.getDefault().getID();
    }

    // DataspaceManager interface
    //

    void setTimezone(AbstractDataspaceManager manager, TimeZone timezone) throws Exception {
        sysplexSynchronizer.invoke(SET_TIMEZONE_METHOD, manager, timezone);
    }

    private static final Method SET_TIMEZONE_METHOD;

    /**
     * The local manager is updated first, then the zone ID is broadcast; peers rebuild the zone
     * from that ID.
     */
    private void doSetTimezone(AbstractDataspaceManager manager, TimeZone timezone) throws DataspaceManagerException {
        manager.doSetTimezone(timezone);

        // Broadcast timezone to nodes

        broadcastWithAckToNodes(150, timezone.getID());
    }

    private class SetTimezoneEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, String timezone, ExchangeConnection connection) throws Exception {
            doSetTimezone(timezone);
        }
    }

    private void doSetTimezone(String timezone) {
        context.getDataspaceManager().doSetTimezone(TimeZone.getTimeZone(timezone));
    }

    // Clustering
    //

    @Override
    boolean isClustered() {
        return context.isClustered();
    }

    List<String> listClusters() {
        // Returns a copy of the keys so callers can iterate while clusters are added or removed;
        // null means cluster numbering was never set up.
        return clusterNumbers != null ? new ArrayList<String>(clusterNumbers.keySet()) : null; // Do not acquire the global lock
    }

    private byte getClusterNumber(String clusterName) {
        // A null map or null cluster name yields -1. A cluster name missing from the map makes get
        // return null, and unboxing it to byte throws NullPointerException.
        return clusterNumbers != null && clusterName != null ? clusterNumbers.get(clusterName) : (byte) -1; // Do not acquire the global lock
    }

    private byte getClusterNumber(FabricNode fabricNode) {
        return getClusterNumber(fabricNode.getClusterName());
    }

    /**
     * Gives every cluster name not yet known a fresh number; names already mapped keep the number
     * they have. A null list does nothing.
     */
    private void synchronizeClusterNumbers(List<String> nodeClusters) throws ExchangeException {
        if (nodeClusters != null) {
            for (String clusterName : nodeClusters) {
                if (!clusterNumbers.containsKey(clusterName)) {
                    clusterNumbers.put(clusterName, acquireClusterNumber());
                }
            }
        }
    }

    private byte acquireClusterNumber() throws ExchangeException {
        // Allocate a unique cluster number for a new cluster

        try {
            // Without an allocator every new cluster gets -1, so those clusters share a number.
            return clusterNumberAllocator != null ? clusterNumberAllocator.getNumber() : (byte) -1;
        } catch (NumberAllocatorException e) {
            throw new ExchangeException("Allocation of cluster number failed.", e);
        }
    }

    /**
     * When updateNumbers is set, the number is taken from the node's own address rather than
     * allocated, so this node adopts the numbering already used elsewhere.
     */
    private void addFabricNodeToCluster(FabricNode fabricNode, boolean updateNumbers) {
        if (isClustered()) {
            if (updateNumbers) {
                clusterNumbers.put(fabricNode.getClusterName(), fabricNode.getFabricAddress().getClusterNumber());
            }

            // Add the node

            clusterNodes.computeIfAbsent(fabricNode.getClusterName(), k -> new HashSet<String>()).add(fabricNode.getName());
        }
    }

    private void removeFabricNodeFromCluster(FabricNode fabricNode) {
        if (isClustered()) {
            Set<String> nodes = clusterNodes.get(fabricNode.getClusterName());

            if (nodes != null) {
                nodes.remove(fabricNode.getName());

                // The cluster and its number are dropped only when its last node leaves. The
                // number is then handed back to the allocator so a later cluster can reuse it.
                if (nodes.isEmpty()) {
                    // Remove cluster

                    clusterNodes.remove(fabricNode.getClusterName());
                    clusterNumbers.remove(fabricNode.getClusterName());

                    // Release the cluster number

                    clusterNumberAllocator.releaseNumber(fabricNode.getFabricAddress().getClusterNumber());
                }
            }
        }
    }

    // Global counter operations

    private void synchronizeGlobalCounter(long newValue) {
        // The unlocked read only ever moves the counter forward; a value that is equal or lower is
        // ignored, so a stale copy cannot roll back a newer one.
        if (newValue > globalCounter) { // Do not acquire the global lock
            doUpdateGlobalCounter(newValue);
        }
    }

    private class UpdateGlobalCounterEventListener extends InternalEventListenerWithAck<Long, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, Long data, ExchangeConnection connection) throws FabricException {
            doUpdateGlobalCounter(data);
        }
    }

    private class GlobalCounterOperationRequestListener extends InternalRequestListener<GlobalCounterOperation, ExchangeConnection> {

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, GlobalCounterOperation operation, ExchangeConnection connection) throws Exception {
            return createInternalEvent(doInvoke(operation));
        }

        // Perform the global counter operation

        private long doInvoke(GlobalCounterOperation operation) {
            // Unknown operations return -1, which a caller cannot tell apart from a real counter
            // value only by its sign, because counter values never go below 0.
            switch (operation) {
                case NEXT:
                    return nextGlobalCount();
                case SHOW:
                    return showGlobalCounter();
                case RESET:
                    return resetGlobalCounterNoCheck();

                default:
                    return -1L;
            }
        }
    }

    // Global counter API

    private static final Method NEXT_GLOBAL_COUNT;
    private static final Method SHOW_GLOBAL_COUNTER;
    private static final Method RESET_GLOBAL_COUNTER;

    @Override
    public long nextGlobalCount() {
        // Runs through the sysplex synchronizer, so the increment is serialized across nodes;
        // nextGlobalCountNotSync bypasses it and relies on the caller already holding that order.
        return (Long) sysplexSynchronizer.invokeWithoutException(NEXT_GLOBAL_COUNT);
    }

    protected long nextGlobalCountNotSync() {
        return doNextGlobalCount();
    }

    private long doNextGlobalCount() {
        return updateGlobalCounter(globalCounter + 1);
    }

    @Override
    public long showGlobalCounter() {
        return (Long) sysplexSynchronizer.invokeWithoutException(SHOW_GLOBAL_COUNTER);
    }

    private long doShowGlobalCounter() {
        return globalCounter;
    }

    @Override
    public long resetGlobalCounter() throws FabricExchangeException {
        // Check whether user is administrator

        if (inSysplex() && !context.securityContext.getUser().isAdministrator()) {
            throw new FabricExchangeException(6092, "User '" + context.getUserName() + "' has insufficient rights to reset the global counter.");
        }

        return resetGlobalCounterNoCheck();
    }

    long resetGlobalCounterNoCheck() {
        return (Long) sysplexSynchronizer.invokeWithoutException(RESET_GLOBAL_COUNTER);
    }

    private long doResetGlobalCounter() {
        return updateGlobalCounter(0L);
    }

    /**
     * Stores and persists first, then broadcasts the stored value, so peers receive exactly what
     * this node saved. The return value is the field after the update, e.g. a counter of 41 goes
     * to 42 for NEXT and to 0 for RESET.
     */
    private long updateGlobalCounter(long newValue) {
        doUpdateGlobalCounter(newValue);

        // Broadcast the new global counter to nodes
        broadcastWithAckToNodes(153, globalCounter);

        return globalCounter;
    }

    // Set and save the new global counter without acquiring the lock
    private void doUpdateGlobalCounter(long newValue) {
        globalCounter = newValue;
        context.saveExchange();
    }

    // Raises threshold advisories for a client protocol
    private class ClientThresholdProcessor {

        String protocol;

        int threshold;
        ThresholdAdvisoryType type = ThresholdAdvisoryType.BELOW_THRESHOLD;

        ClientThresholdProcessor(String protocol, int threshold) {
            this.protocol = protocol;
            this.threshold = threshold;
        }

        /**
         * Raises an advisory only when the value crosses the threshold, not on every sample.
         * Example: with threshold 100, the readings 99, 100, 150, 99 raise ABOVE at 100 and BELOW
         * at 99, and nothing else.
         */
        void process(int currentValue) {
            if (type == ThresholdAdvisoryType.BELOW_THRESHOLD) {
                if (currentValue >= threshold) {
                    type = ThresholdAdvisoryType.ABOVE_THRESHOLD;
                    raiseAdvisory(currentValue);
                }
            }
            else {
                if (currentValue < threshold) {
                    type = ThresholdAdvisoryType.BELOW_THRESHOLD;
                    raiseAdvisory(currentValue);
                }
            }
        }

        private void raiseAdvisory(int currentValue) {
            raiseSystemAdvisory(new ClientThresholdAdvisory(protocol, type, threshold, currentValue));
        }
    }

    private void processClientThreshold(String protocol, int currentValue) {
        // Each value is checked against the '*' wildcard processor and then against the protocol's
        // own processor, so one reading can raise two advisories. An empty map skips both lookups.
        if (!clientThresholdProcessors.isEmpty()) {
            doProcessClientThreshold("*", currentValue); // Process 'all protocols' wildcard
            doProcessClientThreshold(protocol, currentValue);
        }
    }

    private void doProcessClientThreshold(String protocol, int currentValue) {
        ClientThresholdProcessor processor = clientThresholdProcessors.get(protocol);

        if (processor != null) {
            processor.process(currentValue);
        }
    }

    // Debugging

    private static final SimpleDateFormat DATE_FORMAT;

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe.
     */
    public static synchronized void printDebug(String message) {
        System.out.println("{" + DATE_FORMAT.format(new Date(System.currentTimeMillis())) + "} {" + Thread.currentThread() + "(" + Thread.currentThread().getId() + ")} " + message);
    }

    /**
     * Blocks until a byte arrives on standard input.
     */
    private static synchronized void pressAnyKey(String where) throws Exception {
        System.out.print("Press any key in '" + where + "':");
        System.in.read();

        printDebug("Key pressed.");
    }

    FabricAddress getTokenDestination() {
        return sysplexSynchronizer.tokenDestination;
    }

    void setTokenDestination(FabricAddress tokenDestination) {
        sysplexSynchronizer.tokenDestination = tokenDestination;
    }
}
