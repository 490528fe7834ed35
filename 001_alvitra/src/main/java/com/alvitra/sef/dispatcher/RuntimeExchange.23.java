package com.alvitra.sef.dispatcher;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.FabricExchangeState;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.utils.Utils;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Default implementation of {@link FabricExchange}.
 */
class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher,
        OutOfMemoryErrorHandler {
    /** Scavenger daemon */
    Scavenger scavenger = new Scavenger();
    /** Delay between sending synchronization token from node to node */
    transient long tokenDelay = 10L;
    /** Token monitor interval for root node */
    transient long tokenMonitorInterval = 60L;
    /** Token monitor interval for non-root nodes (fast-fail strategy) */
    transient long fastFailTimeout = 120L;
    /** Sysplex synchronizer */
    transient SysplexSynchronizer sysplexSynchronizer;
    /** Group manager */
    transient RuntimeFabricGroupManager groupManager;

    /**
     * Synchronizes Sysplex nodes by passing the synchronization token.
     */
    class SysplexSynchronizer {
        /** Mutex for passing synchronization token */
        private final Object tokenMutex = new Object();
        /** Synchronization token ID */
        private long tokenId = 0L;
        /** Contents of the synchronization token */
        private byte[] tokenPacket;
        /** Time of the last receiving token */
        private long tokenReceiptTime = -1L;
        /** Time of the last sending token */
        private long tokenSendingTime = -1L;
        /** Nodes of the token ring */
        private TreeSet<FabricAddress> tokenRing = new TreeSet<>();
        /** Address of the next node in synchronization token loop */
        private FabricAddress tokenDestination;
        /** Available paths to token ring destinations */
        private List<RoutingTable.Path> tokenRingPaths;
        /** Flag that indicates whether current node is root node */
        private volatile boolean isRoot = false;
        /** Flag that indicates whether token passing is active */
        private volatile boolean isTokenActive = false;
        /** Flag that indicates whether current node has synchronization token */
        private volatile boolean hasToken = false;
        /** Background task for sending synchronization token to another node */
        private TokenSender tokenSender;
        /** Background task for processing synchronization token received by current node */
        private TokenProcessor tokenProcessor;
        /** Token monitor */
        private TokenMonitor tokenMonitor;
        /** Flag that indicates whether any background node detaching is in progress */
        private volatile boolean forcedDisconnectInProgress = false;

        void restartTokenPassing() {
            synchronized (this) {
                // Only the root restarts the token, only while it is absent locally, and only when
                // there is a ring to pass it to; the check and the clearing of isTokenActive are
                // done under the synchronizer lock so two concurrent restarts cannot both proceed.
                if (!isRoot || !isTokenAbsent() || tokenRing.isEmpty()) {
                    return;
                }
                isTokenActive = false;
            }
            // Stopping Scavenger
            boolean startScavenger = scavenger.isRunning();
            if (startScavenger) {
                scavenger.stop();
            }

            // Resending synchronization token
            logInfo("Synchronization token is lost. Node " + getNodePrintName() + " is restarting token...");
            // Bad nodes are detached before the token ID is bumped and broadcast, so the restart
            // data can tell the other nodes whether Scavenger has to be started; badNodeAddress
            // was set by the last checkToken run that found a node holding the token longer than
            // longReplyTimeout.
            boolean nodesDetached = detachBadNodes(tokenMonitor.badNodeAddress);
            if (tokenProcessor != null) {
                // The ID is incremented before the broadcast so every node adopts the new ID
                // through onTokenRestart; a stale token still in flight then carries the old ID
                // and is rejected by hasToken(ByteBuffer).
                setTokenId(tokenId + 1L);
                broadcastWithAckToNodes(135, new TokenRestartData(tokenId, nodesDetached));
                if (activateToken()) {
                    logInfo("Synchronization token restarted by node " + getNodePrintName() + ".");
                    onExchangeUpdate(FabricExchangeState.TOKEN_RESTARTED, "Synchronization token restarted.", null,
                            false);
                } else {
                    logError("Restarting synchronization token failed in node " + getNodePrintName() + ".");
                    onExchangeUpdate(FabricExchangeState.TOKEN_RESTART_FAILED, "Restarting synchronization token failed.",
                            "Critical error. Probably the node should be restarted.", true);
                }
            }
            // Scavenger is started even if it was not running before when nodes were detached,
            // matching the startScavenger flag carried in TokenRestartData.
            if (startScavenger || nodesDetached) {
                scavenger.start();
            }
        }


        synchronized void onTokenRestart(Long tokenId) {
            hasToken = false;
            setTokenId(tokenId);
        }


        private boolean activateToken() {
            isTokenActive = true;
            hasToken = true;
            return passToken();
        }


        synchronized void resetToken(long tokenId) {
            setTokenId(tokenId);
            isTokenActive = true;
            hasToken = false;
        }


        private void handOverToken() {
            if (hasToken) {
                hasToken = false;
                raiseTokenRequest(tokenDestination);
            }
        }


        private void raiseTokenRequest(FabricAddress nodeAddress) {
            try {
                getConnection(nodeAddress).raiseTokenRequest(nodeAddress, packToken());
            } catch (Exception exception) {
                logException(exception, true, "Handing over synchronization token (ID=" + tokenId + ") failed.");
            }
        }


        private boolean passToken() {
            boolean result = true;
            // hasToken is checked once without the mutex and again inside it, because a restart or
            // reset can clear the flag during the tokenDelay sleep or while waiting for a join or
            // forced disconnect to finish.
            if (hasToken()) {
                // Sending the token to the next node
                Utils.sleep(tokenDelay);
                synchronized (tokenMutex) {
                    waitForJoin();
                    waitForForcedDisconnect();
                    if (hasToken) {
                        // The flag is cleared before sending, so a node never reports holding the
                        // token while it is in transit; if sending fails the token stays absent
                        // here until the monitor recovers it.
                        hasToken = false;
                        result = raiseTokenEvent();
                    }
                }
                // The monitor is resumed whether or not the send succeeded, so a token lost in
                // transit is eventually detected.
                resumeTokenMonitor();
            }
            return result;
        }


        /**
         * Up to three attempts are made, but only while each attempt simply timed out; any
         * exception from the sender or an interrupt of the waiting thread ends the loop at once.
         */
        private boolean raiseTokenEvent() {
            checkTokenSender();
            Throwable exception = null;
            int iAttempt = 0;
            do {
                exception = doRaiseTokenEvent();
                iAttempt++;
                // A pure timeout is reported on every attempt, but only the first report is raised
                // as critical, so a repeating timeout does not flood alerts.
                if (!tokenSender.isSent && tokenSender.exception == null && exception == null) {
                    logError(getPassingTokenErrorMessage(iAttempt) + " Cause: Timeout expired.");
                    onExchangeUpdate(FabricExchangeState.TOKEN_PASSING_TIMEOUT,
                            "Timeout expired for passing synchronization token (attempt #" + iAttempt + ").",
                            "Node " + getNodePrintName() + " could not pass the token during " + fastReplyTimeout +
                                    " milliseconds." + (iAttempt < 3? "\nNode will repeat the token passing.": ""),
                            iAttempt == 1);
                }
            } while (!tokenSender.isSent && exception == null && tokenSender.exception == null && iAttempt < 3);
            // isSent can still turn true after the loop if the sender finished late; only a send
            // not confirmed by then is treated as a failure.
            if (!tokenSender.isSent) {
                processTokenPassingError(exception, iAttempt);
                return false;
            }
            return true;
        }


        int counter = 0;
        private Throwable doRaiseTokenEvent() {
            tokenSender.execute();
            try {
                // After more than 100 sends, the node named "TestNode1" sleeps 5 ms before every
                // wait; the counter is never reset.
                if (++counter > 100 && node.getName().equals("TestNode1")) Utils.sleep(5);
                tokenSender.waitForCompletion(fastReplyTimeout);
            } catch (InterruptedException interruptedException) {
                // An interrupt is ignored if the token was already sent, because the outcome is
                // known even though the wait was cut short.
                if (!tokenSender.isSent) {
                    return interruptedException;
                }
            }
            return null;
        }


        private void processTokenPassingError(Throwable exception, int iAttempt) {
            String errorMessage = getPassingTokenErrorMessage(iAttempt) + " Cause: Timeout expired.";
            // An exception recorded by the sender thread takes precedence over an interrupt of the
            // waiting thread when building the error message.
            if (tokenSender.exception != null) {
                exception = tokenSender.exception;
            }
            if (exception != null) {
                logException(exception, true, getPassingTokenErrorMessage(iAttempt));
                errorMessage = getPassingTokenErrorMessage(iAttempt) + " Cause: " + exception.getMessage();
            } else {
                logError(errorMessage);
            }
            // The sender is reset so it reports no pending task until execute is called again.
            tokenSender.reset();
            Utils.sleep(100L);
            // No recovery is started while a forced disconnect is already in progress, since that
            // disconnect will change the ring anyway.
            if (!forcedDisconnectInProgress) {
                // Switching node to standalone mode
                if (tokenSender.errorCount >= 10L) {
                    String message = "Passing synchronization token failed " +
                            tokenSender.errorCount + " times in a row.";
                    String detailedMessage = message +  "\nNode will be transferred to standalone mode.";
                    FabricThreadManager.getInstance().createThread("EXCH:ForcedDetach",
                            "Detaches node " + getNodePrintName() + " from Sysplex.", () -> {
                        Utils.sleep(100L);
                        onExchangeUpdate(FabricExchangeState.FORCED_DETACH_FROM_SYSPLEX,
                                "Node is forcibly detached from sysplex.", detailedMessage, true);
                        detachFromSysplexForced(message);
                    }).start();

                }
                else // Restarting synchronization token
                    if (isRoot) {
                        doResync(true);
                    }
                    else
                        try {
                            logInfo("Node " + getNodePrintName() + " is notifying root node " +
                                    getFabricNodePrintName(sysplexSynchronizer.getRootNode()) +
                                    " about loss of synchronization token...");
                            raiseFastInternalRequest(sysplexSynchronizer.getRootNode(),
                                    135, errorMessage);
                        } catch (Exception internalError) {
                            logInternalRequestError(internalError, 135);
                        }
            }
        }


        private String getPassingTokenErrorMessage(int iAttempt) {
            return "Node " + getNodePrintName() + " failed to pass synchronization token " +
                    "(ID=" + tokenId + ") " + getDestination() + " (attempt #" + iAttempt + ").";
        }

        private String getDestination() {
            return "to node " + getFabricNodePrintName(tokenDestination);
        }


        /**
         * Background task for sending the synchronization token to another node.
         */
        private class TokenSender extends com.alvitra.lib.concurrent.worker.Worker implements IWorker {
            /** Flag that indicates whether synchronization token was successfully sent */
            volatile boolean isSent = true;
            /** Error occurred during token sending */
            Throwable exception;
            /** Current passing attempt */
            long iAttempt = 0L;
            /** Error count in a row */
            long errorCount = 0L;
            /** Maximum error count */
            private static final long MAX_ERROR_COUNT = 10L;


            /**
             * Creates new instance of {@link #TokenSender}.
             */
            TokenSender() {
                super("EXCH:Token.Sender", "Passes a synchronization token.");
            }


            /**
             * Starts execution.
             */
            void execute() {
                reset();
                wakeUp();
            }


            /**
             * Resets state of the task.
             */
            void reset() {
                isSent = false;
                exception = null;
            }


            /**
             * Waits for completion.
             * @param timeout   waiting timeout
             * @throws InterruptedException if thread is interrupted
             */
            synchronized void waitForCompletion(long timeout) throws InterruptedException {
                // Waiting uses an absolute end time, so spurious wakeups or notifications without
                // a send only wait out the remaining time, not a full new timeout. A timeout of 0
                // or less returns at once.
                long endTime = System.currentTimeMillis() + timeout;
                for (long remainingTime = timeout; !isSent && remainingTime > 0L;
                     remainingTime = endTime - System.currentTimeMillis()) {
                    wait(remainingTime);
                }
            }


            @Override
            protected void doExecute() throws FabricException, InterruptedException {
                try {
                    // The token packet is rebuilt by the group manager on every attempt, so a
                    // retry carries current group data rather than the packet from the failed
                    // attempt.
                    getConnection(tokenDestination).raiseTokenEvent(tokenDestination, packToken());
                    tokenSendingTime = System.currentTimeMillis();
                    isSent = true;
                    iAttempt = 0L;
                    errorCount = 0L;
                } catch (Throwable exception) {
                    // Errors thrown while the worker is being stopped are rethrown so the worker
                    // ends; while running they are only recorded for the waiting thread.
                    if (!isStarted()) {
                        if (exception instanceof InterruptedException) {
                            throw (InterruptedException) exception;
                        }
                        throw new FabricException(exception);
                    }
                    this.exception = exception;
                    errorCount++;
                }
                // notifyAll runs on success and on failure alike, so waitForCompletion returns
                // early in both cases instead of running out its timeout.
                synchronized (this) {
                    notifyAll();
                }
            }


            @Override
            protected boolean hasTasks() {
                // The worker has work only after execute has reset it and before it either sends
                // the token or records an error, so each execute produces exactly one send
                // attempt.
                return !isSent && exception == null;
            }
        }


        /**
         * Prepares up-to-date synchronization token data (more precisely, contents of synchronization token).<br>
         *
         * @return  synchronization token data
         */
        private byte[] packToken() {
            return groupManager.updateToken(tokenPacket);
        }


        /**
         * Creates new instance of {@link TokenSender} if it does not exist yet.
         */
        private void createTokenSender() {
            if (tokenSender == null) {
                doCreateTokenSender();
            }
        }


        /**
         * Stops token sending.
         */
        private synchronized void destroyTokenSender() {
            if (tokenSender != null) {
                tokenSender.stop(true);
                tokenSender = null;
            }
        }


        /**
         * Checks current instance of {@link TokenSender} and recreates it if it is not started.
         */
        private void checkTokenSender() {
            // A sender that has stopped, for example after an exception while being stopped, is
            // replaced before the next pass. A null sender is not created here; createTokenSender
            // has to have run first.
            if (tokenSender != null && !tokenSender.isStarted()) {
                doCreateTokenSender();
            }
        }


        /**
         * Creates new instance of {@link #TokenSender}.
         */
        private void doCreateTokenSender() {
            tokenSender = new TokenSender();
            tokenSender.start();
        }


        /**
         * Handles synchronization token receiving.
         */
        private void onToken(ByteBuffer tokenBuffer) {
            if (tokenProcessor != null) {
                tokenProcessor.wakeUp(tokenBuffer);
            }
        }


        /**
         * Background task for processing synchronization token received by current node.
         */
        private class TokenProcessor extends com.alvitra.lib.concurrent.worker.Worker implements IWorker {
            /** Contents of the synchronization token */
            private ByteBuffer tokenBuffer;

            /**
             * Creates new instance of {@link #TokenProcessor}.
             */
            TokenProcessor() {
                super("EXCH:Token.Processor", "Processes a synchronization token.");
            }

            @Override
            protected void doExecute() throws FabricException {
                // The buffer is taken and cleared under the worker lock so a token arriving
                // through wakeUp during processing is not lost or processed twice; processing ends
                // there, and the token is passed on outside the lock.
                synchronized (this) {
                    try {
                        if (!hasToken(tokenBuffer)) {
                            return;
                        }
                        tokenReceiptTime = System.currentTimeMillis();
                        // The monitor is paused while this node holds the token and resumed by
                        // passToken after it is sent, so holding time is not mistaken for loss.
                        suspendTokenMonitor();
                        groupManager.onToken(tokenBuffer);
                    } finally {
                        tokenBuffer = null;
                    }
                }
                // Only one waiter on tokenMutex is woken, the one that may be waiting in
                // waitForJoin or waitForForcedDisconnect for the token.
                notifyOnToken(false);
                passToken();
            }


            @Override
            synchronized protected boolean hasTasks() {
                return tokenBuffer != null;
            }


            /**
             * Wakes up token processor.
             * @param tokenBuffer   synchronization token data
             */
            synchronized void wakeUp(ByteBuffer tokenBuffer) {
                this.tokenBuffer = tokenBuffer;
                wakeUp();
            }
        }


        /**
         * Checks the ID of the received token and takes the token if it is the expected one.
         */
        synchronized private boolean hasToken( ByteBuffer tokenBuffer) {
            if (isTokenAbsent()) {
                // The ID is read from the buffer's current position, consuming the first 8 bytes
                // before the group manager reads the rest.
                long tokenId = tokenBuffer.getLong();
                if (this.tokenId != tokenId) {
                    // A local ID of 0 means this node has not yet seen a token, so it adopts
                    // whatever ID arrives; after that, only an exact ID match is accepted.
                    if (this.tokenId != 0L) {
                        logError("Wrong synchronization token (ID=" + tokenId + ") received (expected ID=" +
                                this.tokenId + "). Ignoring...");
                        return false;
                    }
                    setTokenId(tokenId);
                }
                hasToken = true;
                return true;
            }
            // A token arriving while this node already holds one is dropped.
            return false;
        }


        private void notifyOnToken(boolean all) {
            synchronized (tokenMutex) {
                if (all) {
                    tokenMutex.notifyAll();
                } else {
                    tokenMutex.notify();
                }
            }
        }


        /**
         * Creates new token processor is if does not exist yet.
         */
        private void createTokenProcessor() {
            if (tokenProcessor == null) {
                tokenProcessor = new TokenProcessor();
                tokenProcessor.start();
            }
        }


        /**
         * Stops token processor.
         */
        private synchronized void destroyTokenProcessor() {
            if (tokenProcessor != null) {
                tokenProcessor.stop(true);
                tokenProcessor = null;
            }
        }


        /**
         * Token monitoring service.
         */
        private class TokenMonitor extends MonitorWorker implements IWorker {
            /** Address of node that holds token for too long */
            FabricAddress badNodeAddress = null;


            /**
             * Creates new instance of {@link #TokenMonitor}.
             * @param timeout   check period
             * @throws FabricException if the monitor cannot be created
             */
            TokenMonitor(long timeout) throws FabricException {
                super("EXCH:Token.Monitor", "Monitors a synchronization token.", timeout);
            }

            @Override
            public void setTimeout(long timeout) {
                try {
                    super.setTimeout(timeout);
                } catch (FabricException ignored) {
                }
            }

            @Override
            protected void doExecute() throws FabricException {
                // With the time check, the token counts as absent only if it has been missing for
                // longer than the monitor period.
                if (isTokenAbsent(true)) {
                    long tokenAbsenceTime = sysplexSynchronizer.getTokenAbsenceTime();
                    logWarning("Synchronization token is absent in node " + getNodePrintName() +
                            " for at least " + getTokenTime(tokenAbsenceTime) + ". Attempting to recover if possible...");
                    onExchangeUpdate(FabricExchangeState.TOKEN_DELAYED, "Synchronization token is delayed.",
                            "Token is absent in node " + getNodePrintName() +
                                    " for at least " + getTokenTime(tokenAbsenceTime) + ".\nNode will try to recover the token if possible.",
                            false);
                    execute(false, false);
                }
            }


            /**
             * Starts execution.
             * @param forced    indicates whether execution is forced (token absence time is not checked)
             * @param skipCheck indicates that checks are skipped and action is taken immediately
             */
            void execute(boolean forced, boolean skipCheck) {
                // The root recovers the token by restarting it. Other nodes follow a fast-fail
                // rule and detach themselves to standalone mode when the token is missing too
                // long.
                if (isRoot) {
                    if (skipCheck || !checkToken(!forced, true)) {
                        onExchangeUpdate(FabricExchangeState.TOKEN_LOST, "Synchronization token is lost.",
                                "Node could not find the token. Token will be restarted.", true);
                        restartTokenPassing();
                    }
                } else {
                    if (isTokenAbsent(true)) {
                        onExchangeUpdate(FabricExchangeState.TOKEN_LOST, "Synchronization token is lost.",
                                "Node will be forcibly detached from sysplex (due to fast-fail strategy).", true);
                        onExchangeUpdate(FabricExchangeState.FORCED_DETACH_FROM_SYSPLEX,
                                "Node is forcibly detached from sysplex.", "Node will be transferred to standalone mode",
                                false);
                        detachFromSysplexForced("Synchronization token is lost.");
                    }
                }
                // The bad node found by checkToken is consumed by restartTokenPassing in the same
                // call and cleared here so it does not carry into a later round.
                badNodeAddress = null;
            }


            /**
             * Checks state of the synchronization token in other nodes before restarting it in current node. <br>
             * If any other node still has the token, no other actions from current node are needed.
             * @return  {@code true} if the token is active or {@code false} if it has to be restarted
             */
            private boolean checkToken(boolean checkTime, boolean firstTime) {
                logInfo("Node " + getNodePrintName() + " is checking state of synchronization token " +
                        (firstTime? "": "one more time") + "...");
                if (isTokenAbsent(checkTime)) {
                    // The last sending time is saved before querying so a token sent by this node
                    // while the replies were awaited is noticed and no restart is done.
                    long lastTokenSendingTime = tokenSendingTime;
                    long tokenAbsenceTime = Long.MAX_VALUE;
                    FabricAddress tokenNodeAddress = null;
                    TokenMonitorResult tokenData = null;
                    // Querying other nodes
                    Map<FabricAddress, Object> acks = broadcastWithAckToNodes(136,
                            new TokenMonitorData(tokenId), fastReplyTimeout);
                    // Analyzing reply packets
                    if (acks != null)
                        for (Map.Entry<FabricAddress, Object> entry : acks.entrySet()) {
                            if (entry.getValue() instanceof TokenMonitorResult) {
                                TokenMonitorResult result = (TokenMonitorResult) entry.getValue();
                                if (result.hasToken) {
                                    tokenNodeAddress = entry.getKey();
                                    tokenData = result;
                                    break;
                                }
                                else if (result.tokenAbsenceTime < tokenAbsenceTime) {
                                    tokenAbsenceTime = result.tokenAbsenceTime;
                                }
                            }
                        }
                    // A restart is allowed only if the token is still absent here, was not sent
                    // meanwhile, and every node reports it missing longer than fastReplyTimeout;
                    // with no replies the absence stays Long.MAX_VALUE and passes that test.
                    if (tokenData == null) {
                        // Token is still absent and was not sent meanwhile
                        if (isTokenAbsent(checkTime) &&
                                lastTokenSendingTime == tokenSendingTime &&
                                tokenAbsenceTime > fastReplyTimeout) {
                            return false;
                        }
                        logInfo("Synchronization token was not found anywhere in Sysplex (absent for at least " +
                                getTokenTime(tokenAbsenceTime) + ").");
                        // Repeating checks
                        return firstTime && checkToken(checkTime, false);
                    } else {
                        // Detecting bad node that holds the token for too long
                        if (tokenData.tokenHoldingTime > longReplyTimeout) {
                            badNodeAddress = tokenNodeAddress;
                            FabricNode badNode = getFabricNode(this.badNodeAddress);
                            if (badNode != null) {
                                logError("Node " + badNode.getPrintName() + " holds synchronization token too long (for at least " +
                                        getTokenTime(tokenData.tokenHoldingTime) + ").");
                            }
                            return false;
                        }
                        logInfo("Synchronization token is in node " + getFabricNodePrintName(tokenNodeAddress) +
                                " (for at least " + getTokenTime(tokenData.tokenHoldingTime) + ").");

                    }
                }
                logDebug("Synchronization token is active.");
                return true;
            }


            /**
             * Checks whether the synchronization token is absent after last checking.
             * @param checkTime if {@code true} token holding time is taken into account;
             *                  otherwise only current state of the token is returned
             * @return {@code true} if the token is absent or {@code false} otherwise
             */
            private boolean isTokenAbsent(boolean checkTime) {
                return checkTime? SysplexSynchronizer.this.isTokenAbsent(getTimeout()): SysplexSynchronizer.this.isTokenAbsent();
            }
        }


        /**
         * Creates new token monitor service if it does not exist yet.
         */
        private void createTokenMonitor() {
            if (tokenMonitor == null) {
                // The root always gets a monitor; other nodes get one only when fastFailTimeout is
                // positive, so 0 or less turns fast-fail off.
                if (isRoot) {
                    doCreateTokenMonitor(tokenMonitorInterval);
                }
                else if (fastFailTimeout > 0L) {
                    doCreateTokenMonitor(fastFailTimeout);
                }
            }
        }


        /**
         * Creates new instance of {@link TokenMonitor} and stars it.<br>
         * @param timeout   monitor checking timeout
         */
        private void doCreateTokenMonitor(long timeout) {
            try {
                tokenMonitor = new TokenMonitor(timeout);
                tokenMonitor.start();
            } catch (FabricException ignored) {
            }
        }


        /**
         * Stops token monitor.
         */
        private synchronized void destroyTokenMonitor() {
            if (tokenMonitor != null) {
                tokenMonitor.stop(true);
                tokenMonitor = null;
            }
        }


        /**
         * Suspends token monitoring.
         */
        private synchronized void suspendTokenMonitor() {
            if (tokenMonitor != null) {
                tokenMonitor.sleep();
            }
        }

        /**
         * Wakes up token monitoring.
         */
        private synchronized void resumeTokenMonitor() {
            if (tokenMonitor != null) {
                tokenMonitor.wakeUp();
            }
        }


        /**
         * Resets token monitoring.
         */
        private synchronized void resetTokenMonitor() {
            suspendTokenMonitor();
            Utils.sleep(10L);
            resumeTokenMonitor();
        }


        /**
         * Hurries up token monitoring.
         * @param   skipCheck indicates whether monitor should just take action without any checks
         */
        private void forceTokenMonitor(boolean skipCheck) {
            suspendTokenMonitor();
            tokenMonitor.execute(true, skipCheck);
            resumeTokenMonitor();
        }


        /**
         * Updates interval for token monitor.
         * @param interval  new interval value
         * @param forRoot   indicates whether the value is set for root node
         */
        private synchronized void setTokenMonitorInterval(long interval, boolean forRoot) {
            if (forRoot) {
                if (isRoot && tokenMonitor != null) {
                    tokenMonitor.setTimeout(interval);
                }
            }
            else {
                if (!isRoot) {
                    // For non-root nodes an interval of 0 or less removes the monitor, matching
                    // the creation rule; a later positive value does not recreate it here.
                    if (interval <= 0L) {
                        destroyTokenMonitor();
                    }
                    else if (tokenMonitor != null) {
                        tokenMonitor.setTimeout(interval);
                    }
                }
            }
        }


        /**
         * Changes monitoring interval based on number of nodes in Sysplex.
         */
        private synchronized void changeTokenMonitorInterval() {
            setTokenMonitorInterval(calculateTokenMonitorInterval(), true);
        }


        private long calculateTokenMonitorInterval() {
            double result = 0.0;
            if (tokenRingPaths != null) {
                // Path distances are summed and divided by 1000 to get milliseconds. Then one
                // tokenDelay is added per hop, counting the nodes plus one. The round trip is
                // doubled and never lowered below the configured interval. Example: distances of
                // 4,000,000 in total, 4 nodes and a 10 ms delay give 4000 + 50 = 4050, doubled to
                // 8100 ms.
                result = tokenRingPaths.stream().mapToDouble(path -> path.distance).sum();
            }
            result /= 1000.0; // In milliseconds
            result += (tokenRing.size() + 1) * tokenDelay; // Delays between nodes
            return Math.max((long)result * 2, tokenMonitorInterval);
        }


    }

    /**
     * Synchronization token restart data.
     */
    private static class TokenRestartData extends CloneableDataObject {
        /** New synchronization token identifier */
        long tokenId;
        /** Indicates whether Scavenger should be started */
        boolean startScavenger;

        private TokenRestartData(long tokenId, boolean startScavenger) {
            this.tokenId = tokenId;
            this.startScavenger = startScavenger;
        }
    }


    /**
     * Token monitor request data.
     */
    private static class TokenMonitorData extends CloneableDataObject {
        /** Synchronization token identifier */
        long tokenId;
        /** Requested action */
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


    /**
     * Result of {@link SysplexSynchronizer.TokenMonitor}.
     */
    private static class TokenMonitorResult extends CloneableDataObject {
        /** Indicates whether node currently has synchronization token */
        boolean hasToken;
        /** Time of token receipt in current node */
        long tokenReceiptTime;
        /** Time the token is held by current node */
        long tokenHoldingTime;
        /** Time the token was last sent from current node */
        long tokenSendingTime;
        /** Time token is missed (absent) in current node (if there is no token) */
        long tokenAbsenceTime;
        /** Local exchange configuration */
        List<ConfigurationParameter> parameters;
        /** Statistics of JVM */
        RowSet jvmStats;
        /** Thread states */
        RowSet threads;

        TokenMonitorResult(boolean hasToken, long tokenReceiptTime, long tokenHoldingTime, long tokenSendingTime, long tokenAbsenceTime) {
            this.hasToken = hasToken;
            this.tokenReceiptTime = tokenReceiptTime;
            this.tokenHoldingTime = tokenHoldingTime;
            this.tokenSendingTime = tokenSendingTime;
            this.tokenAbsenceTime = tokenAbsenceTime;
        }

    }

    /**
     * Describes instances running asynchronously in an executor.
     */
    private interface IWorker {
        /**
         * @return  reference to thread where current worker is run
         */
      FabricThread getThread();
    }

}
