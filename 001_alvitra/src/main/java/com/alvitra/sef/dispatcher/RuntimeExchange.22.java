package com.alvitra.sef.dispatcher;
import com.alvitra.ds.session.DataspaceSessionInfo;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.advisory.BlockedDataspaceSessionAdvisory;
import com.alvitra.sdo.advisory.BlockedThreadAdvisory;
import com.alvitra.sdo.advisory.ThreadDeadlockAdvisory;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.utils.Utils;
import java.io.File;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

    /**
     * Marks callers ACK as missing.
     */
    private static class MissingAck {
        static final MissingAck OBJECT = new MissingAck();
    }

    private static class BlockedThreadInfo {
        ThreadInfo info;
        long blockedTime;
        boolean isReported;
        BlockedThreadInfo(ThreadInfo info, long blockedTime, boolean isReported) {
            this.info = info;
            this.blockedTime = blockedTime;
            this.isReported = isReported;
        }
    }

    private static class ThreadDeadlock {
        long first;
        long second;
        ThreadDeadlock(long first, long second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object other){
            // Order-independent pair equality: (a, b) equals (b, a), so one deadlock seen from
            // either thread counts once.
            return this == other || (other instanceof ThreadDeadlock) && ((first == ((ThreadDeadlock)other).first) && (second == ((ThreadDeadlock)other).second) ||
                    ((first == ((ThreadDeadlock)other).second) && (second == ((ThreadDeadlock)other).first)));
        }

        @Override
        public int hashCode() {
            // Hashes the sum of the two ids so that (a, b) and (b, a), which are equal, also share
            // a hash code.
            return Long.hashCode(first + second);
        }
    }

    private class ThreadMonitor extends MonitorWorker {
        private Map<Long, BlockedThreadInfo> blockedThreads = new HashMap<>();
        private Set<ThreadDeadlock> reportedDeadlocks = new HashSet<>();
        private List<DataspaceSessionInfo> reportedSessions = null;

        ThreadMonitor(long timeout) throws FabricException {
            super("EXCH:ThreadMonitor", "Monitors a state of threads and Dataspace sessions in the current node.", timeout);
        }

        @Override
        protected void doExecute() throws FabricException {
            processDeadlocks();

            // A threshold of zero or less disables blocked-thread detection; deadlock and session
            // checks still run.
            if (blockedThreadAdvisoryThreshold > 0) {
                processBlockedThreads();
            }

            processBlockedDataspaceSessions();

            // Holding the token too long is only a warning here; callers passing true log it as an
            // error.
            sysplexSynchronizer.checkTokenDelay(false);
            sysplexSynchronizer.checkTokenThreads();
        }

        private void processDeadlocks() {
            Map<Long, Boolean> deadlockedThreads = getDeadlockedThreads();

            if (!deadlockedThreads.isEmpty()) {
                Set<ThreadDeadlock> newReportedDeadlocks = new HashSet<>();

                // Only entries still marked false are visited. Once a pair is reported, its second
                // thread is set to true so the same cycle is not reported again from the other
                // side in this pass.
                deadlockedThreads.entrySet().stream().filter(entry -> !entry.getValue()).forEach(entry -> {
                    ThreadInfo firstThreadInfo = FabricThreadManager.getInstance().getThreadBean().getThreadInfo(entry.getKey());
                    // A thread counts only if its lock owner is also in the deadlocked set. This
                    // ignores threads that merely wait on a deadlocked thread without being part
                    // of the cycle.
                    if (firstThreadInfo != null && deadlockedThreads.containsKey(firstThreadInfo.getLockOwnerId())) {
                        ThreadInfo secondThreadInfo = FabricThreadManager.getInstance().getThreadBean().getThreadInfo(firstThreadInfo.getLockOwnerId());
                        if (secondThreadInfo != null) {
                            ThreadDeadlock deadlock = new ThreadDeadlock(firstThreadInfo.getThreadId(), secondThreadInfo.getThreadId());
                            if (!reportedDeadlocks.contains(deadlock)) {
                                RuntimeExchange.this.logError("Thread deadlock found (first thread <" + deadlock.first + "," + firstThreadInfo.getThreadName()
                                        + ">, second thread <" + deadlock.second + "," + secondThreadInfo.getThreadName() + ">).");
                                raiseAdvisory(ThreadDeadlockAdvisory.class, firstThreadInfo, secondThreadInfo);
                                deadlockedThreads.put(deadlock.second, true);
                            }
                            // Pairs already reported are carried over too, so a deadlock that
                            // persists stays suppressed on later runs and is not raised again
                            // every cycle.
                            newReportedDeadlocks.add(deadlock);
                        }
                    }
                });

                // The set is replaced, not merged. A deadlock that has disappeared and later comes
                // back is then reported again.
                reportedDeadlocks = newReportedDeadlocks;
            }
            else {
                reportedDeadlocks.clear();
            }
        }

        private Map<Long, Boolean> getDeadlockedThreads() {
            Map<Long, Boolean> result = new HashMap<>();
            long[] deadlockedThreadIds = FabricThreadManager.getInstance().getThreadBean().findDeadlockedThreads();
            if (deadlockedThreadIds != null) {
                for (long threadId: deadlockedThreadIds) {
                    result.put(threadId, false);
                }
            }
            return result;
        }

        private void processBlockedThreads() {
            Map<Long, BlockedThreadInfo> newBlockedThreads = new HashMap<>();
            List<ThreadInfo> threadsInfo = FabricThreadManager.getInstance().getThreadsInfo();
            for (ThreadInfo info: threadsInfo) {
                // WAITING threads are included, but only those with a known lock owner (-1 means
                // there is none), since the owner must be named in the advisory.
                if ((info.getThreadState() == Thread.State.BLOCKED || info.getThreadState() == Thread.State.WAITING) && (info.getLockOwnerId() != -1)) {
                    ThreadInfo blockedByInfo = FabricThreadManager.getInstance().getThreadBean().getThreadInfo(info.getLockOwnerId());
                    if (blockedByInfo != null) {
                        long blockedTime = 0;
                        BlockedThreadInfo previousInfo = blockedThreads.get(info.getThreadId());
                        // Blocked time only accumulates while the same lock owner is seen on
                        // consecutive runs. A new owner, or a thread that was already reported,
                        // starts again from zero.
                        if ((previousInfo != null) && (previousInfo.info.getLockOwnerId() == info.getLockOwnerId()) && !previousInfo.isReported) {
                            // Each run adds one monitor timeout, so the time is an estimate in
                            // steps of the monitor period. For example, with a 60000 ms period and
                            // a 900 s threshold, the advisory fires on the 15th consecutive
                            // sighting.
                            blockedTime = previousInfo.blockedTime + getTimeout();
                            // The threshold is stored in seconds and blockedTime in milliseconds,
                            // hence the factor of 1000.
                            if (blockedTime >= blockedThreadAdvisoryThreshold * 1000) {
                                RuntimeExchange.this.logError("Blocked thread found (thread <" + info.getThreadId() + "," + info.getThreadName()
                                        + ">, blocked by thread <" + blockedByInfo.getThreadId() + "," + blockedByInfo.getThreadName() + ">).");
                                raiseAdvisory(BlockedThreadAdvisory.class, info, blockedByInfo);
                                previousInfo.isReported = true;
                            }
                        }
                        // The reported flag is carried forward so a thread stuck on the same owner
                        // is advised only once. Threads that are no longer blocked drop out,
                        // because the map is rebuilt on every run.
                        newBlockedThreads.put(info.getThreadId(), new BlockedThreadInfo(info, blockedTime, (previousInfo != null) && previousInfo.isReported));
                    }
                }
            }
            blockedThreads = newBlockedThreads;
        }

        private void raiseAdvisory(Class<? extends AdvisoryEvent> advisoryClass, ThreadInfo info1, ThreadInfo info2) {
            FabricThread thread1 = FabricThreadManager.getInstance().lookupThread(info1.getThreadId());
            FabricThread thread2 = FabricThreadManager.getInstance().lookupThread(info2.getThreadId());
            try {
                // Every advisory class passed here must have this exact six-argument constructor,
                // in the order (id, name, stack) for each thread. Any reflective failure is
                // logged, not thrown.
                Constructor<? extends AdvisoryEvent> constructor = advisoryClass.getConstructor(long.class, String.class, StackTraceElement[].class, long.class, String.class, StackTraceElement[].class);
                // A live FabricThread stack is preferred. Otherwise the ThreadInfo stack is used,
                // and an empty one is passed as null.
                AdvisoryEvent advisory = constructor.newInstance(info1.getThreadId(), info1.getThreadName(), (thread1 != null) ? thread1.getStackTrace() : ((info1.getStackTrace().length != 0) ? info1.getStackTrace() : null),
                        info2.getThreadId(), info2.getThreadName(), (thread2 != null) ? thread2.getStackTrace() : ((info2.getStackTrace().length != 0) ? info2.getStackTrace() : null));
                raiseSystemAdvisory(advisory);
            }
            catch (Exception exception) {
                RuntimeExchange.this.logException(exception, true);
                RuntimeExchange.this.logError("Creating " + advisoryClass.getSimpleName() + " instance failed.");
            }
        }

        private void processBlockedDataspaceSessions() {
            List<DataspaceSessionInfo> sessions = null;
            try {
                // A RuntimeException from the dataspace manager is swallowed and treated like "no
                // blocked sessions", which resets the reported list.
                sessions = context.getDataspaceManager().getBlockedSessions();
            } catch (RuntimeException e) {
            }
            if (sessions != null) {
                // An advisory is raised only when the blocked-session list changes, so an
                // unchanged blockage is reported once.
                if ((reportedSessions == null) || !Utils.equals(sessions, reportedSessions)) {
                    raiseAdvisory(sessions);
                }
            } else {
                reportedSessions = null;
            }
        }

        private void raiseAdvisory(List<DataspaceSessionInfo> sessions) {
            RuntimeExchange.this.logError("Blocked Dataspace sessions found (" + sessions.stream().map(DataspaceSessionInfo::toString).collect(Collectors.toList()) + ").");
            raiseSystemAdvisory(new BlockedDataspaceSessionAdvisory(sessions));
            reportedSessions = sessions;
        }

    }

    /**
     * Threshold in seconds (15 minutes by default); it is compared against milliseconds after
     * multiplying by 1000.
     */
    Long blockedThreadAdvisoryThreshold = 15 * 60L;

    transient RuntimeContext context;
    transient SysplexSynchronizer sysplexSynchronizer;
    transient RuntimeFabricGroupManager groupManager;


    // Collects nodes that did not acknowledge the survey or reported a bad token state
    private Map<FabricAddress, Object> survey() {
        Map<FabricAddress, Object> result = new HashMap<>();
        // Nodes that do not answer within fastReplyTimeout are expected to show up as MissingAck.
        // A false reply means SurveyEventListener found this node's token threads not ready.
        Map<FabricAddress, Object> acks = broadcastWithAckToNodes(134, null, fastReplyTimeout);
        if (acks != null) {
            acks.entrySet().stream()
                    .filter(entry -> ((entry.getValue() instanceof MissingAck) || ((entry.getValue() instanceof Boolean) && !(Boolean) entry.getValue())))
                    .forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        }

        return result;
    }

    private class SurveyEventListener extends InternalEventListenerWithAck<Void, ExchangeConnection> {

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, Void data, ExchangeConnection connection) throws Exception {
            // The reply is true only when both token threads are started and no token is in flight
            // from the sender.
            return sysplexSynchronizer.checkState();
        }
    }

    class SysplexSynchronizer {
        private final Object tokenMutex = new Object();
        private long tokenId = 0;
        private byte[] tokenPacket;
        private long tokenReceiptTime = -1;
        private long tokenSendingTime = -1;
        private TreeSet<FabricAddress> tokenRing = new TreeSet<>();
        private FabricAddress tokenDestination;
        private List<RoutingTable.Path> tokenRingPaths;
        private volatile boolean isRoot = false;
        private volatile boolean isTokenActive = false;
        private volatile boolean hasToken = false;
        private TokenSender tokenSender;
        private TokenProcessor tokenProcessor;
        private TokenMonitor tokenMonitor;
        private volatile boolean joinInProgress = false;
        private final Object joinMutex = new Object();
        private NodeExchangeConnection joiningConnection;
        private FabricNode joiningNode;
        private List<FabricNode> joiningNodes;
        private JoinMonitor joinMonitor;
        private File joinJarDir;
        private volatile boolean forcedDisconnectInProgress = false;
        private final Object forcedDisconnectMutex = new Object();
        private ForcedDisconnectProcessor forcedDisconnectProcessor;
        private Set<Long> completedForcedDisconnectProcessors = Collections.synchronizedSet(new HashSet<>());
        private volatile boolean needForcedCheckToken = false;

        private static final long MAX_TOKEN_SEND_ATTEMPTS = 3;
        private static final String TIMEOUT_EXPIRED_MESSAGE = " Cause: Timeout expired.";

        private void setTokenActive(boolean isTokenActive) {
            this.isTokenActive = isTokenActive;
        }

        private synchronized void setTokenId(long tokenId) {
            this.tokenId = tokenId;
            setTokenPacket();
        }

        long getTokenId() {
            // A tokenId of 0 means none has been assigned; callers still get 1, the first id used
            // by startTokenPassing.
            return tokenId != 0 ? tokenId : 1;
        }

        private byte[] setTokenPacket() {
            // The packet is the 8-byte big-endian form of tokenId and must be rebuilt whenever the
            // id changes; setTokenId does this.
            tokenPacket = ByteBuffer.allocate(8).putLong(tokenId).array();
            return tokenPacket;
        }

        private boolean hasToken(long tokenId) {
            // True only when this node holds the token and the ids match, so a stale or foreign
            // token id is not mistaken for the current one.
            return !hasToken || (this.tokenId != tokenId) ? false : true;
        }

        private synchronized boolean hasToken() {
            return !isTokenActive || !hasToken ? false : true;
        }

        private boolean isTokenAbsent() {
            // Absent means passing is active but this node does not hold the token. While passing
            // is inactive, callers never block waiting.
            return !isTokenActive || hasToken ? false : true;
        }

        private boolean isTokenAbsent(long timeout) {
            // Absent for at least timeout ms since the last send. This is used to detect a token
            // lost in the ring.
            return !isTokenAbsent() || (System.currentTimeMillis() - tokenSendingTime < timeout) ? false : true;
        }

        private long getTokenHoldingTime() {
            // Returns -1 when the token is not held or no receipt time has been recorded, so
            // checkTokenDelay never fires in that state.
            return !hasToken || (tokenReceiptTime <= 0) ? -1 : System.currentTimeMillis() - tokenReceiptTime;
        }

        private long getTokenAbsenceTime() {
            return hasToken || (tokenSendingTime <= 0) ? -1 : System.currentTimeMillis() - tokenSendingTime;
        }

        void checkTokenDelay(boolean error) {
            long tokenHoldingTime = getTokenHoldingTime();
            if (tokenHoldingTime > longReplyTimeout) {
                String message = "Node holds synchronization token too long (" + tokenHoldingTime + " msec).";
                if (error) {
                    logError(message);
                }
                else {
                    logWarning(message);
                }
            }
        }

        synchronized void checkTokenThreads() {
            // A dead monitor is simply recreated, but a dead processor or sender forces the node
            // out of the sysplex, because the token can no longer circulate through it.
            if ((tokenMonitor != null) && !tokenMonitor.getThread().isRunning()) {
                logError("Token Monitor thread is dead. Recreating...");
                tokenMonitor = null;
                createTokenMonitor();
            }

            if ((tokenProcessor != null) && !tokenProcessor.getThread().isRunning()) {
                detachFromSysplexForced("Token Processor thread is dead.");
            }

            if ((tokenSender != null) && !tokenSender.getThread().isRunning()) {
                detachFromSysplexForced("Token Sender thread is dead.");
            }
        }

        synchronized void addNode(FabricNode fabricNode) {
            tokenRing.add(fabricNode.getFabricAddress());
            onNodeAdd();
        }

        private void onNodeAdd() {
            updateTokenDestination();
            // Joining can make this node lowest or no longer lowest in the ring, so the root role
            // is re-evaluated before the token threads are ensured.
            if (shouldBecomeRoot()) {
                takeOverRootRole(true);
            }
            else {
                if (shouldReleaseRoot()) {
                    handOverRootRole();
                }
            }
            createTokenProcessor();
            createTokenSender();
            createTokenMonitor();
        }

        synchronized void removeNode(FabricNode fabricNode) {
            tokenRing.remove(fabricNode.getFabricAddress());
            onNodeRemove();
        }

        private void onNodeRemove() {
            // An empty ring has no first element, and updateTokenDestination would throw, so
            // nothing is recomputed.
            if (!tokenRing.isEmpty()) {
                updateTokenDestination();
                // Removing a node never takes root away from this node, it can only hand root to
                // it. The new root then forces an early token check, in case the token was lost
                // with the removed node.
                if (shouldBecomeRoot()) {
                    takeOverRootRole(false);
                }
            }
        }

        void recreateTokenRing() {
            tokenRing.clear();
            tokenRing.addAll(getNodeAddresses());
            updateTokenDestination();
        }

        void setTokenRingPaths(List<RoutingTable.Path> paths) {
            tokenRingPaths = paths;
            changeTokenMonitorInterval();
        }

        synchronized void reset() {
           tokenRing.clear();
           doReset();
        }

        synchronized Set<FabricAddress> getTokenRing() {
            // Returns a copy so callers can iterate without holding this object's lock.
            return new TreeSet<>(tokenRing);
        }

        private void doReset() {
            if (tokenProcessor != null) {
                // The token is deactivated before the threads are torn down, so waiters stop
                // treating it as merely absent.
                isTokenActive = false;
                destroyTokenMonitor();
                destroyTokenProcessor();
                destroyTokenSender();
                tokenDestination = null;
                if (isRoot) {
                    handOverRootRole();
                }
                // Token state is cleared only after the role hand-over, so the ring restarts from
                // id 0, reported as 1.
                tokenId = 0;
                tokenPacket = null;
                tokenReceiptTime = -1;
                tokenSendingTime = -1;
                hasToken = false;
                groupManager.notifyOnToken();
                // Wake up threads waiting for the synchronization token from a separate thread
                FabricThreadManager.getInstance().createThread("EXCH:SysplexSynchronizer.Reset", "Completes the SysplexSynchronizer reset.", () -> notifyOnToken(true)).start();
            }
        }

        private void updateTokenDestination() {
            // The token goes to the next higher address and wraps to the lowest, which forms a
            // ring ordered by FabricAddress.
            tokenDestination = tokenRing.higher(node.getFabricAddress());
            if (tokenDestination == null) {
                // Precondition: tokenRing is not empty, otherwise first() throws.
                tokenDestination = tokenRing.first();
            }
        }

        private boolean shouldBecomeRoot() {
            // Root is the node with the lowest address in the ring.
            return !isRoot && (tokenRing.lower(node.getFabricAddress()) == null);
        }

        private void takeOverRootRole(boolean onAddNode) {
            isRoot = true;
            destroyTokenMonitor();
            createTokenMonitor();

            if (onAddNode) {
                // After a join, the fresh monitor is given a moment to start before it is
                // suspended, so the new root does not run a token check at once.
                Utils.sleep(10);
                suspendTokenMonitor();
            }
            else {
                needForcedCheckToken = true;
            }

            logInfo("FAIR: Node " + getNodePrintName() + " assumed the role of a root.");
        }

        private void forcedCheckToken() {
            if (isRoot && needForcedCheckToken) {
                needForcedCheckToken = false;
                FabricThreadManager.getInstance().createThread("EXCH:Token.ForcedCheck", "Checks the synchronization token urgently.", () -> {
                    Utils.sleep(fastReplyTimeout);
                    sysplexSynchronizer.forceTokenMonitor(false);
                }).start();
            }
        }

        private boolean shouldReleaseRoot() {
            return isRoot && (tokenRing.lower(node.getFabricAddress()) != null);
        }

        private void handOverRootRole() {
            isRoot = false;
            destroyTokenMonitor();
            logInfo("FAIR: Node " + getNodePrintName() + " is not a root anymore.");
        }

        synchronized FabricAddress getRootNode() {
            // Yields this node when it is lowest; otherwise the ring's first entry, which is then
            // lower than this node.
            return (tokenRing.lower(getNodeAddress()) == null) ? getNodeAddress() : tokenRing.first();
        }

        Object invoke(Method method, Object... parameters) throws Exception {
            try {
                // Under tokenMutex the caller waits for the token, then for any join and forced
                // disconnect to finish, so synchronized methods run one at a time across the ring.
                synchronized (tokenMutex) {
                    waitForToken();
                    waitForJoin();
                    waitForForcedDisconnect();
                    logDebug("Invoking synchronized method '" + method.getName() + "'...");
                    return method.invoke(RuntimeExchange.this, parameters);
                }
            } catch (InvocationTargetException exception) {
                // Checked exceptions from the target are rethrown unwrapped. An OutOfMemoryError
                // is passed to the handler before being wrapped.
                if (exception.getTargetException() instanceof Exception) {
                    throw (Exception) exception.getTargetException();
                }
                else if (exception.getTargetException() instanceof OutOfMemoryError) {
                    handle((OutOfMemoryError) exception.getTargetException());
                }
                throw new ExchangeException("Unexpected exception.", exception.getTargetException());
            }
            catch (InterruptedException exception) {
                throw new ExchangeException("Waiting for synchronization token interrupted.", exception);
            } catch (Throwable exception) {
                throw new ExchangeException("Unexpected exception.", exception);
            }
        }

        Object invokeWithoutException(Method method, Object... parameters) {
            try {
                return invoke(method, parameters);
            } catch (Throwable exception) {
                logException(exception, true);
                return null;
            }
        }

        private void waitForToken() throws InterruptedException {
            while (isTokenAbsent()) {
                tokenMutex.wait();
            }
        }

        Object invokeWithTimeout(long timeout, Method method, Object... parameters) throws TimeoutException {
            // A timeout of zero or less means waiting without a limit, with failures logged rather
            // than thrown.
            if (timeout <= 0) {
                return invokeWithoutException(method, parameters);
            }
            try {
                synchronized (tokenMutex) {
                    waitForToken(timeout);
                    waitForJoin();
                    waitForForcedDisconnect();
                    logDebug("Invoking synchronized method '" + method.getName() + "'...");
                    return method.invoke(RuntimeExchange.this, parameters);
                }
            } catch (InvocationTargetException exception) {
                if (exception.getTargetException() instanceof Exception) {
                    logException(exception.getTargetException(), true);
                }
                else {
                    logException(exception.getTargetException(), true, "Unexpected exception.");
                }
                return null;
            }
            catch (InterruptedException exception) {
                // An interrupt is reported to the caller as a timeout.
                throw new TimeoutException("Waiting for synchronization token interrupted.");
            }
            catch (TimeoutException exception) {
                throw exception;
            }
            catch (Throwable exception) {
                logException(exception, true, "Unexpected exception.");
                return null;
            }
        }

        private void waitForToken(long timeout) throws InterruptedException, TimeoutException {
            long endTime = System.currentTimeMillis() + timeout;
            while (isTokenAbsent() && (System.currentTimeMillis() < endTime)) {
                // Spurious wakeups are covered by the loop. Each wait may last the full timeout,
                // but the end-time check stops the loop once the deadline has passed.
                tokenMutex.wait(timeout);
            }
            if (isTokenAbsent()) {
                throw new TimeoutException("Waiting time for synchronization token expired.");
            }
        }

        synchronized boolean checkState() {
            return (tokenSender != null) && tokenSender.isStarted() && !tokenSender.isSent && (tokenProcessor != null) && tokenProcessor.isStarted();
        }

        void startTokenPassing() {
            synchronized(this) {
                // Passing starts only once: when the token is active but not held, or the ring is
                // empty, nothing happens. The id is set under this lock, while activation runs
                // outside it.
                if (isTokenAbsent() && !tokenRing.isEmpty()) {
                    setTokenId(1);
                }
                else {
                    return;
                }
            }
            activateToken();
        }

    }

}
