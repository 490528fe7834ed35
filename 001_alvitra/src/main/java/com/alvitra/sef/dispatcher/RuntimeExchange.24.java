package com.alvitra.sef.dispatcher;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.runtime.PeerState;
import com.alvitra.runtime.mf.operation.stats.ShowStatsOperation;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.FabricExchangeState;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.utils.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher,
        OutOfMemoryErrorHandler {
    Scavenger scavenger = new Scavenger();
    transient Map<FabricAddress, NodeExchangeConnection> nodeConnections;
    transient SysplexSynchronizer sysplexSynchronizer;
    transient volatile PeerState peerState;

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

    private static class NodeForcedDisconnectEventData extends CloneableDataObject {
        List<FabricAddress> routedTasks;
        boolean joinInterrupted;

        public NodeForcedDisconnectEventData(List<FabricAddress> routedTasks, boolean joinInterrupted) {
            this.routedTasks = routedTasks;
            this.joinInterrupted = joinInterrupted;
        }
    }

    private interface IWorker {
        FabricThread getThread();
    }

    class SysplexSynchronizer {
        //
        //  Context
        //

        //  --------------------------------------
        //  Token
        //  --------------------------------------
        // NB: synchronized changes (aka write) + independent reading for fast use (avoid synchronized block)
        private volatile boolean isRoot = false;
        private volatile boolean isTokenActive = false;
        private volatile boolean hasToken = false;

        //  --------------------------------------
        //  Join
        //  --------------------------------------
        private volatile boolean joinInProgress = false;
        private final Object joinMutex = new Object();
        private NodeExchangeConnection joiningConnection;
        private FabricNode joiningNode;
        private List<FabricNode> joiningNodes;
        private JoinMonitor joinMonitor;
        private File joinJarDir;

        //  --------------------------------------
        //  Forced Disconnect
        //  --------------------------------------
        private volatile boolean forcedDisconnectInProgress = false;
        private final Object forcedDisconnectMutex = new Object();
        private ForcedDisconnectProcessor forcedDisconnectProcessor;
        private Set<Long> completedForcedDisconnectProcessors = Collections.synchronizedSet(new HashSet<Long>());

        //
        //  Methods
        //

        //  --------------------------------------
        //  Join
        //  --------------------------------------
        /**
         * Blocks the current thread till there is no active join operation.
         */
        private void waitForJoin() {
            // Loops on the flag to guard against spurious wakeups. completeJoin clears the flag
            // and calls notifyAll under the same mutex.
            synchronized (joinMutex) {
                while (true) {
                    if (!joinInProgress) {
                        break;
                    } else
                        try {
                            joinMutex.wait();
                        } catch (InterruptedException ex) {
                            // Outside a sysplex an interrupt is swallowed and the wait continues.
                            // Inside one it becomes an unchecked failure.
                            if (RuntimeExchange.this.inSysplex())
                                throw new RuntimeException("Method 'waitForJoin' interrupted.");
                        }
                }
            }
        }

        private void startJoin(NodeExchangeConnection connection, String nodeName) {
            synchronized (joinMutex) {
                joinInProgress = true;
                joiningConnection = connection;
                joiningConnection.onStartJoin(nodeName);
                // A root whose token ring is active suspends its token monitor while the join
                // runs. The token is then marked active even if it was not.
                if (isRoot && isTokenActive) {
                    suspendTokenMonitor();
                }
                setTokenActive(true);
                createJoinMonitor(nodeName);
            }
        }

        private boolean completeJoin(NodeExchangeConnection connection, boolean isNormal) {
            synchronized (joinMutex) {
                // A stale or duplicate completion from a connection other than the joining one is
                // ignored and reports false, so state belonging to another join is never cleared.
                if (!joinInProgress || connection != joiningConnection) {
                    return false;
                }

                destroyJoinMonitor();
                if (joinJarDir != null) {
                    FileIOUtils.deleteFileDir(joinJarDir);
                    joinJarDir = null;
                }
                joiningConnection.onCompleteJoin(isNormal);
                joiningConnection = null;
                joiningNode = null;
                joiningNodes = null;
                joinInProgress = false;
                // After an abnormal join, a node that has not ended up in the sysplex deactivates
                // its token.
                if (!isNormal && !RuntimeExchange.this.inSysplex()) {
                    RuntimeExchange.this.sysplexSynchronizer.setTokenActive(false);
                }
                joinMutex.notifyAll();

                return true;
            }
        }

        /**
         * Synchronizes on the synchronizer object, not joinMutex, so the join fields may change
         * between reads. The result is null when no join is running. Otherwise the list holds
         * name, thread id, elapsed time, monitor activity and, when a monitor exists, its thread
         * id.
         */
        private synchronized List<Object> getJoinInfo() {
            List<Object> result = null;

            if (joinInProgress) {
                result = new ArrayList<Object>();
                result.add(joiningConnection.joinNodeName);
                result.add(joiningConnection.joinThreadId);
                result.add(Utils.toTimeString(System.currentTimeMillis() - joiningConnection.joinStartTime));
                result.add(RuntimeExchange.convertActive(joinMonitor != null));
                if (joinMonitor != null) {
                    result.add(joinMonitor.getThread().getId());
                }
            }

            return result;
        }

        //  --------------------------------------
        //  Join Monitor
        //  --------------------------------------
        private class JoinMonitor extends MonitorWorker implements RuntimeExchange.IWorker {
            private String joiningNode;

            protected JoinMonitor(String joiningNode) throws FabricException {
                super("EXCH:JoinMonitor", "Monitors the current Join operation.",
                        RuntimeExchange.SysplexSynchronizer.this.getJoinMonitorTimeout());
                this.joiningNode = joiningNode;
            }

            protected void doExecute() throws FabricException, InterruptedException {
                synchronized (RuntimeExchange.SysplexSynchronizer.this.joinMutex) {
                    // The monitor cancels only if the join it was created for is still the current
                    // one. This matters because a timeout can fire after that join completed and
                    // another began.
                    if (RuntimeExchange.SysplexSynchronizer.this.joinInProgress &&
                            RuntimeExchange.SysplexSynchronizer.this.joiningConnection != null &&
                            joiningNode.equals(RuntimeExchange.SysplexSynchronizer.this.joiningConnection.joinNodeName)) {
                        RuntimeExchange.this.logWarning("Join of node " +
                                FabricNode.getPrintName(RuntimeExchange.SysplexSynchronizer.this.joiningConnection.joinNodeName) +
                                " hung for at least " + getTimeoutSec() + " seconds and will be cancelled.");
                        RuntimeExchange.this.onExchangeUpdate(FabricExchangeState.JOIN_FAILED,
                                "Join operation cancelled.",
                                "Join of node " + FabricNode.getPrintName(RuntimeExchange.SysplexSynchronizer.this.joiningConnection.joinNodeName) +
                                        " hung for at least " + getTimeoutSec() + " seconds.\n" +
                                        "Joining node did not send a request to the next step. Operation will be cancelled.",
                                false);
                        // Closing the connection is expected to reach completeJoin, which clears
                        // the join state.
                        RuntimeExchange.SysplexSynchronizer.this.joiningConnection.close(false);
                    }
                }
            }

            private long getTimeoutSec() {
                return getTimeout() / 1000;
            }
        }

        private long getJoinMonitorTimeout() {
            // Example: a longReplyTimeout of 30000 ms gives a 60000 ms join timeout, which
            // getTimeoutSec reports as 60.
            return 2L * RuntimeExchange.this.longReplyTimeout;
        }

        private void createJoinMonitor(String joiningNode) {
            // At most one monitor exists at a time. A failure to construct it leaves the join
            // running without a timeout.
            if (joinMonitor == null) {
                try {
                    joinMonitor = new JoinMonitor(joiningNode);
                    joinMonitor.start();
                } catch (FabricException ignored) {
                }
            }
        }

        private void destroyJoinMonitor() {
            if (joinMonitor != null) {
                joinMonitor.stop(true);
                joinMonitor = null;
            }
        }

        private void suspendJoinMonitor() {
            if (joinMonitor != null) {
                joinMonitor.sleep();
            }
        }

        private void resumeJoinMonitor() {
            if (joinMonitor != null) {
                joinMonitor.wakeUp();
            }
        }

        //  --------------------------------------
        //  Forced Disconnect
        //  --------------------------------------
        /**
         * Starts a forced disconnect when an unexpected release of a network link with the direct task is detected.
         */
        void startForcedDisconnect(FabricAddress directTask, boolean joinInterrupted) {
            // Checked once without the lock so the common case, a disconnect already running,
            // skips the mutex. It is checked again under forcedDisconnectMutex so that only one
            // processor is ever created. A caller that loses the race adds its task to the running
            // processor in the else branch. A caller arriving while the flag is set adds nothing
            // here, because the running processor's loop is expected to pick up further losses.
            if (!forcedDisconnectInProgress) {
                synchronized (forcedDisconnectMutex) {
                    if (!forcedDisconnectInProgress) {
                        forcedDisconnectInProgress = true;
                        // A forced disconnect never starts while a join holds joinMutex. This call
                        // blocks under forcedDisconnectMutex until completeJoin clears
                        // joinInProgress and notifies.
                        waitForJoin();
                        forcedDisconnectProcessor = new ForcedDisconnectProcessor(joinInterrupted);
                        forcedDisconnectProcessor.addDirectTask(directTask);
                        forcedDisconnectProcessor.start();
                    } else {
                        forcedDisconnectProcessor.addDirectTask(directTask);
                    }
                }
            }
        }

        /**
         * Starts a forced disconnect when an unexpected release of a network link with the node is detected.
         */
        void startForcedDisconnect(List<FabricAddress> routedTasks, boolean joinInterrupted) {
            // Same double-checked start as the direct-task variant. Routed tasks are merged into
            // the processor's set, so duplicates across calls collapse.
            if (!forcedDisconnectInProgress) {
                synchronized (forcedDisconnectMutex) {
                    if (!forcedDisconnectInProgress) {
                        forcedDisconnectInProgress = true;
                        waitForJoin();
                        forcedDisconnectProcessor = new ForcedDisconnectProcessor(joinInterrupted);
                        forcedDisconnectProcessor.addRoutedTasks(routedTasks);
                        forcedDisconnectProcessor.start();
                    } else {
                        forcedDisconnectProcessor.addRoutedTasks(routedTasks);
                    }
                }
            }
        }

        private void stopForcedDisconnect() {
            synchronized (forcedDisconnectMutex) {
                if (forcedDisconnectInProgress) {
                    forcedDisconnectProcessor.stop();
                    forcedDisconnectProcessor = null;
                    forcedDisconnectInProgress = false;
                }
            }
        }

        /**
         * Blocks the current thread till there is no active forced disconnect.
         */
        private void waitForForcedDisconnect() {
            synchronized (forcedDisconnectMutex) {
                while (forcedDisconnectInProgress) {
                    // The processor thread registers its id in doComplete before clearing the
                    // flag. If that thread reaches here, it returns at once instead of waiting on
                    // itself. The id is removed again in doExecute's finally block.
                    if (completedForcedDisconnectProcessors.contains(Thread.currentThread().getId())) {
                        return;
                    }
                    try {
                        forcedDisconnectMutex.wait();
                    } catch (InterruptedException ex) {
                        if (RuntimeExchange.this.inSysplex())
                            throw new RuntimeException("Method 'waitForForcedDisconnect' interrupted.");
                        else
                            break;
                    }
                }
            }
        }

        /**
         * Returns true if there is no active forced disconnect.
         */
        private boolean isForcedDisconnectCompleted() {
            // Reads forcedDisconnectProcessor without the mutex. A processor that has set
            // isCompleted but has not yet cleared itself already counts as completed.
            return forcedDisconnectProcessor == null || forcedDisconnectProcessor.isCompleted;
        }

        /**
         * Callback on completion of the forced disconnect processing.
         */
        private void onForcedDisconnectComplete() {
            // Only the root with an active token ring that lacks the token forces the token
            // monitor. This regenerates a token that may have been lost with a disconnected node.
            if (isTokenActive && isRoot && !hasToken) {
                forceTokenMonitor(false);
            }
        }

        /**
         * Processor of a forced disconnect. It receives disconnected direct and routed FabricExchange tasks
         * and continues processing till there are no disconnected tasks.
         */
        private class ForcedDisconnectProcessor extends SingleTaskWorker implements RuntimeExchange.IWorker {
            private Set<FabricAddress> directTasks = new HashSet<FabricAddress>();
            private Set<FabricAddress> routedTasks = new HashSet<FabricAddress>();
            private boolean joinInterrupted = false;

            volatile boolean isCompleted = false;

            ForcedDisconnectProcessor(boolean joinInterrupted) {
                super("EXCH:ForcedDisconnect.Processor", "Processes a forced disconnect (i.e. unexpected release of network link with the node).");
                this.joinInterrupted = joinInterrupted;
            }

            void addDirectTask(FabricAddress task) {
                directTasks.add(task);
            }

            void addRoutedTasks(List<FabricAddress> tasks) {
                routedTasks.addAll(tasks);
            }

            protected void doExecute() throws FabricException {
                try {
                    List<FabricAddress> currentDirectTasks = new ArrayList<FabricAddress>();
                    List<FabricAddress> currentRoutedTasks = new ArrayList<FabricAddress>();

                    // Each pass drains the pending sets into the current lists under the mutex,
                    // then disconnects outside it. Tasks reported during a pass are handled on the
                    // next pass. The loop ends only when a pass finds both sets empty.
                    while (hasTasks(currentDirectTasks, currentRoutedTasks)) {
                        doDisconnect(currentDirectTasks, currentRoutedTasks);
                        currentDirectTasks.clear();
                        currentRoutedTasks.clear();
                    }
                    onForcedDisconnectComplete();
                    // The scavenger runs after the token callback, and only when the loop exited
                    // without throwing.
                    scavenger.start();
                } catch (Throwable ex) {
                    throw new FabricException("Unexpected exception.", ex);
                } finally {
                    // Runs even on failure, so forcedDisconnectInProgress is always cleared and
                    // waiters are always released. The later remove means the thread-id marker
                    // lives only for the span of this call.
                    doComplete();
                    completedForcedDisconnectProcessors.remove(Thread.currentThread().getId());
                }
            }

            private boolean hasTasks(List<FabricAddress> currentDirectTasks, List<FabricAddress> currentRoutedTasks) {
                if (!inSysplex()) {
                    // Leaving the sysplex ends processing at once. doComplete always returns
                    // false, so the loop stops.
                    return doComplete();
                }
                // The one-second pause lets related link losses arrive and be batched into the
                // same pass.
                Utils.sleep(1000);
                synchronized (forcedDisconnectMutex) {
                    if (directTasks.isEmpty() && routedTasks.isEmpty()) {
                        // isCompleted is set before the sysplex-wide check, so
                        // isForcedDisconnectCompleted reports true to peers polling with event 112
                        // while this node waits for them.
                        isCompleted = true;
                        // check sysplex status
                        askSysplexForCompletion();
                        // normal exit
                        return doComplete();
                    } else {
                        currentDirectTasks.addAll(directTasks);
                        directTasks.clear();
                        currentRoutedTasks.addAll(routedTasks);
                        routedTasks.clear();
                        return true;
                    }
                }
            }

            private boolean doComplete() {
                synchronized (forcedDisconnectMutex) {
                    if (forcedDisconnectInProgress && forcedDisconnectProcessor == this) {
                        completedForcedDisconnectProcessors.add(Thread.currentThread().getId());
                        forcedDisconnectInProgress = false;
                        forcedDisconnectProcessor = null;
                        forcedDisconnectMutex.notifyAll();
                    }
                }
                return false;
            }

            private void askSysplexForCompletion() {
                Utils.sleep(1000);
                // The node repeats the broadcast each second until every ack is not Boolean false,
                // or until the sleep or the thread is interrupted. A null ack map counts as
                // completed.
                while (!Thread.currentThread().isInterrupted()) {
                    boolean completed = true;
                    Map<FabricAddress, Object> acks = broadcastWithAckToNodes(112, null);
                    if (acks != null) {
                        for (Object ack : acks.values()) {
                            if (ack instanceof Boolean && !((Boolean) ack)) {
                                completed = false;
                                break;
                            }
                        }
                    }
                    if (completed || !Utils.sleep(1000)) break;
                }
            }

            private void doDisconnect(List<FabricAddress> currentDirectTasks, List<FabricAddress> currentRoutedTasks) {

                // When no node connections remain, this node stops being a member and becomes
                // standalone instead of removing nodes one by one. The check for STANDALONE avoids
                // switching twice.
                if (nodeConnections.isEmpty() && peerState != PeerState.STANDALONE) {
                    switchToStandaloneRole(joinInterrupted);
                } else {
                    // Only directly observed losses are broadcast to other nodes with event 111.
                    // Routed losses came from others, so they are not re-announced.
                    if (!currentDirectTasks.isEmpty()) {
                        broadcastToNodes(111,
                                new NodeForcedDisconnectEventData(currentDirectTasks, joinInterrupted),
                                false);
                    }

                    // The set merges direct and routed addresses that map to the same node, so
                    // each node is removed once. Addresses with no known node are skipped.
                    Set<FabricNode> removedNodes = new HashSet<FabricNode>();
                    addRemovedNodes(currentDirectTasks, removedNodes);
                    addRemovedNodes(currentRoutedTasks, removedNodes);
                    for (FabricNode fabricNode : removedNodes) {
                        removeFabricNode(fabricNode, false, joinInterrupted);
                    }
                }
            }

            private void addRemovedNodes(List<FabricAddress> addresses, Set<FabricNode> result) {
                for (FabricAddress address : addresses) {
                    FabricNode fabricNode = getFabricNode(address);
                    if (fabricNode != null) {
                        result.add(fabricNode);
                    }
                }
            }
        }
    }

    private static class TokenRestartData extends CloneableDataObject {
        long tokenId;
        boolean startScavenger;

        private TokenRestartData(long tokenId, boolean startScavenger) {
            this.tokenId = tokenId;
            this.startScavenger = startScavenger;
        }
    }

    private class TokenRestartEventListener extends AbstractExchange.InternalEventListenerWithAck<TokenRestartData, ExchangeConnection> {
        private TokenRestartEventListener() {
            super();
        }

        @Override
        void onEvent(FabricAddress sourceAddress, TokenRestartData data, ExchangeConnection connection) throws Exception {
            sysplexSynchronizer.onTokenRestart(data.tokenId);
            if (data.startScavenger) {
                scavenger.start();
            }
        }
    }

    private class TokenRestartRequestListener extends AbstractExchange.InternalRequestListener<String, ExchangeConnection> {
        private TokenRestartRequestListener() {
            super();
        }

        @Override
        AbstractExchange.InternalEvent onRequest(FabricAddress sourceAddress, String message, ExchangeConnection connection) throws Exception {
            logInfo("Token is lost in " + getNodeRecipient(sourceAddress) + " Cause: " + message);
            // A lost-token report from any node triggers a full resync. An empty reply
            // acknowledges it.
            resync(true);
            return AbstractExchange.EmptyEvent.defaultInstance;
        }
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

    private class TokenMonitorEventListener extends AbstractExchange.InternalEventListenerWithAck<TokenMonitorData, ExchangeConnection> {
        private TokenMonitorEventListener() {
            super();
        }

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, TokenMonitorData data, ExchangeConnection connection) throws Exception {

            // hasToken is evaluated against the probe's token id, so a stale id can report false
            // even while a token is held.
            TokenMonitorResult result = new TokenMonitorResult(sysplexSynchronizer.hasToken(data.tokenId),
                    sysplexSynchronizer.tokenReceiptTime,
                    sysplexSynchronizer.getTokenHoldingTime(),
                    sysplexSynchronizer.tokenSendingTime,
                    sysplexSynchronizer.getTokenAbsenceTime());
            // A STANDARD probe resets the token monitor as a side effect. ADVISORY adds global and
            // non-global parameters plus JVM stats. SLANG adds only non-global parameters.
            if (data.action == TokenMonitorData.Action.STANDARD) {
                sysplexSynchronizer.resetTokenMonitor();
            } else if (data.action == TokenMonitorData.Action.ADVISORY) {
                setExtendedData(result);
            } else {
                result.parameters = getDynamicParameters(false);
            }
            return result;
        }
    }

    private void setExtendedData(TokenMonitorResult result) {
        result.parameters = getDynamicParameters(true);
        result.jvmStats = doInvokeSlangRequest(new ShowStatsOperation.Definition());
    }

    private RowSet doInvokeSlangRequest(SLStatement statement) {
        try {
            // Uses the fast reply timeout. Any failure is logged and yields null jvmStats instead
            // of failing the probe.
            return invokeSlangRequest(statement, fastReplyTimeout).getRowSet();
        } catch (Exception e) {
            logException(e, true);
        }
        return null;
    }
}
