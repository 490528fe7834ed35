/*
 * Runs and schedules the persistence checkpoints of a dataspace store. The constructor reads its
 * settings from the store's logger. start() then launches a single executor thread that takes
 * CheckpointAction values from a blocking queue. The queue is fed by an HsqlTimer task, by
 * enqueueCheckpointMVCC and by enqueueCheckpointRequired. For each action the executor weighs the
 * time since the last success or attempt and the recovery log size, then runs a compiled
 * CHECKPOINT statement in a session on the SYS dataspace. It records the outcome in shared
 * volatile flags, timestamps and CheckpointStats under propertiesMutex and re-arms the timer;
 * stop() must be called to post CHECKPOINT_STOP and join the thread.
 */
package com.alvitra.ds;

import com.alvitra.Trace;
import com.alvitra.ds.core.DataspaceStoreState;
import org.hsqldb.lib.HsqlTimer;
import org.hsqldb.store.ValuePool;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCommand;
import com.alvitra.ds.persist.DataspaceStoreDuplicatesResolver;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.security.User;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.util.Date;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages persisting dataspace store (both meta data and data) changes into disk using Dataspace Store checkpoint mechanism.
 * Provides checkpoints management: scheduling in timer, checkpoint initiated by MVCC, checkpoint executor thread.
 */
public class CheckpointManager
{
    /**
     * Set in the constructor; supplies the logger settings and log sizes, catalog table names, the
     * global change timestamp and the sessions used to run checkpoints.
     */
    private DataspaceStore store;

    /**
     * Messages placed on the executor queue; runInternal dispatches on the constant itself, while
     * the name string is only a short label.
     */
    public enum CheckpointAction
    {
        CHECKPOINT_STOP("stop"),
        CHECKPOINT_BY_TIMER("timer"),
        CHECKPOINT_BY_MVCC("mvcc"),
        CHECKPOINT_REQUIRED("request"),
        CHECKPOINT_SYSTEM("system");

        private final String name;

        CheckpointAction(String name)
        {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Time interval configured for checkpoint to be executed periodically.
     */
    private long checkpointInterval = 3600000;
    /**
     * Time interval used after failure to run checkpoint on configured checkpoint interval.
     */
    private long checkpointIntervalRepeat = 5 * 60000;
    /**
     * Maximum time interval, exceeding which the checkpoint should be executed with full lock.
     */
    private long checkpointIntervalCritical = 5 * 60 * 60000;
    /**
     * Recovery log size target for checkpoint without lock.
     * Checkpoint with lock is executed using with LockTimeout1 if previous size of recovery log is below this threshold.
     */
    private long logSizeMax = 50 * 1024 * 1024;
    /**
     * If recovery log size is above this threshold, checkpoint is executed with full lock.
     * When previous size of recovery log is between LogMaxSize and LogCriticalSize,
     * checkpoint is executed with lock with lockTimeout2.
     */
    private long logSizeCritical = 200 * 1024 * 1024;
    /**
     * Checkpoint with lock is normally run only if previous size of recovery log is below LoggMaxSize threshold.
     * In this case if checkpoint is not able to acquire global lock within LockTimeout1 interval checkpoint is cancelled.
     * If checkpoint is already overdue by more than CheckpointIntervalCritical time interval or recovery log size is exceeding LogCriticalSize
     * threshold the lock should be applied unconditionally with no timeout (as if lockTimeout==0).
     */
    private long checkpointLockTimeout1 = 100;
    /**
     * When previous size of recovery log is between LogMaxSize and LogCriticalSize,
     * checkpoint is executed with lock with lockTimeout2.
     */
    private long checkpointLockTimeout2 = 200;
    /**
     * Whether or not to check for dataspace duplicates during checkpoint execution.
     */
    private boolean checkpointCheckConsistency = false;
    /**
     * Set when the manager is started and cleared when it is stopped.
     */
    private volatile boolean started = false;
    /**
     * Guards checkpointManagedByMVCC, checkpointRequired, the attempt and success timestamps and
     * the stats counters as a group, so a flag test and the matching enqueue or update cannot
     * interleave with another thread's change. It is a separate monitor from this manager
     * (start/stop) and from the executor (executeCheckpoint).
     */
    private final Object propertiesMutex = new Object();
    /**
     * Flag indicating if checkpoint execution should be managed by MVCC.
     */
    private volatile boolean checkpointManagedByMVCC = false;
    /**
     * Indicates if the checkpoint needs to be executed as soon as possible.
     */
    private volatile boolean checkpointRequired = false;
    /**
     * Timestamp when last checkpoint execution attempt occurred: successful or failed.
     */
    private volatile long lastCheckpointAttemptTimestamp = 0;
    /**
     * Timestamp of last successful checkpoint execution in milliseconds.
     */
    private volatile long lastCheckpointSuccessfulTimestamp = 0;
    /**
     * Time when this manager was created.
     */
    private volatile long startTimestamp = 0;
    /**
     * Checkpoint executor handles checkpoint scheduled in timer, checkpoint initiated by MVCC and checkpoint required.
     */
    private CheckpointExecutor checkpointExecutor;
    /**
     * Non-null from start() until stop() has joined it; run() may replace it through start() after
     * an unexpected exception.
     */
    private Thread checkpointExecutorThread;
    /**
     * Indicates if the dataspace store checkpointing is disabled.
     */
    private final boolean checkpointDisabled;
    /**
     * Statistics for all checkpoint attempts.
     */
    private final CheckpointStats totalStats = new CheckpointStats();
    /**
     * Statistics for checkpoint attempts during this usage of dataspace store.
     */
    private final CheckpointStats localStats = new CheckpointStats();
    /**
     * Indicates checkpoint is in progress.
     */
    private volatile boolean checkpointInProgress = false;
    /**
     * Timer used to schedule checkpoint executions.
     */
    private final HsqlTimer timer = new HsqlTimer();
    /**
     * Timer task used only for scheduling checkpoint execution in the future.
     */
    private Object timerTask;

    /**
     * When the store's logger is not logged, checkpointDisabled is set and every public entry
     * point that checks it returns at once, so no thread or timer is ever created.
     */
    public CheckpointManager(DataspaceStore store) {
        this.store = store;
        this.checkpointExecutor = new CheckpointExecutor();

        checkpointDisabled = !store.dataspaceLogger.isLogged();

        this.startTimestamp = System.currentTimeMillis();

        // Interval settings pass through convertInterval, so they accept forms such as "1 h" or a
        // plain millisecond count, and null or empty values fall back to the setter's default.
        setCheckpointInterval(store.dataspaceLogger.propCheckpointInterval);
        setCheckpointIntervalRepeat(store.dataspaceLogger.propCheckpointIntervalRepeat);
        setCheckpointIntervalCritical(store.dataspaceLogger.propCheckpointIntervalCritical);
        setCheckpointLockTimeout1(store.dataspaceLogger.propCheckpointLockTimeout1);
        setCheckpointLockTimeout2(store.dataspaceLogger.propCheckpointLockTimeout2);
        setCheckpointCheckConsistency(store.dataspaceLogger.propCheckpointCheckConsistency);
        // Log sizes are configured in megabytes and stored in bytes, e.g. 50 becomes 52,428,800;
        // the 1024L literal keeps the product in long arithmetic.
        setLogSizeMax(store.dataspaceLogger.propLogSize * 1024L * 1024);
        setLogSizeCritical(store.dataspaceLogger.propLogSizeCritical * 1024L * 1024);
    }

    /**
     * Null or empty means "1 h", which convertInterval turns into 3,600,000 ms.
     */
    public void setCheckpointInterval(String value) {
        if (value == null || value.length() == 0)
            value = "1 h";

        this.checkpointInterval = convertInterval(value);
    }

    /**
     * Null or empty means "1 m", i.e. 60,000 ms between retries.
     */
    public void setCheckpointIntervalRepeat(String value) {
        if (value == null || value.length() == 0)
            value = "1 m";

        this.checkpointIntervalRepeat = convertInterval(value);
    }

    /**
     * Null or empty means "5 h", i.e. 18,000,000 ms before a lock without timeout is forced.
     */
    public void setCheckpointIntervalCritical(String value) {
        if (value == null || value.length() == 0)
            value = "5 h";

        this.checkpointIntervalCritical = convertInterval(value);
    }

    /**
     * "100" has no unit, so convertInterval parses it as plain milliseconds and returns 100.
     */
    public void setCheckpointLockTimeout1(String value) {
        if (value == null || value.length() == 0)
            value = "100";

        this.checkpointLockTimeout1 = convertInterval(value);
    }

    /**
     * Same parsing as timeout1; the default "200" yields 200 ms.
     */
    public void setCheckpointLockTimeout2(String value) {
        if (value == null || value.length() == 0)
            value = "200";

        this.checkpointLockTimeout2 = convertInterval(value);
    }

    public void setCheckpointCheckConsistency(boolean checkpointCheckConsistency) {
        this.checkpointCheckConsistency = checkpointCheckConsistency;
    }

    public long getLogSizeMax()
    {
        return logSizeMax;
    }

    /**
     * Takes bytes; the constructor converts the configured megabytes before calling this.
     */
    public void setLogSizeMax(long maxSize)
    {
        this.logSizeMax = maxSize;
    }

    public void setLogSizeCritical(long criticalSize)
    {
        this.logSizeCritical = criticalSize;
    }

    /**
     * Before any success, the time is measured from manager creation, so a fresh store is not seen
     * as overdue at once. For example, created at 10:00 with no success, it returns 5 h at 15:00,
     * which equals the default critical interval.
     */
    private long getTimeSinceLastSuccessfulCheckpoint()
    {
        if (lastCheckpointSuccessfulTimestamp > 0)
            return System.currentTimeMillis() - lastCheckpointSuccessfulTimestamp;
        else
            return System.currentTimeMillis() - startTimestamp;
    }

    public CheckpointStats getTotalStats()
    {
        return totalStats;
    }

    public long getCheckpointInterval()
    {
        return checkpointInterval;
    }

    public long getCheckpointIntervalRepeat()
    {
        return checkpointIntervalRepeat;
    }

    public long getCheckpointIntervalCritical()
    {
        return checkpointIntervalCritical;
    }

    public long getLogSizeCritical()
    {
        return logSizeCritical;
    }

    public long getCheckpointLockTimeout1()
    {
        return checkpointLockTimeout1;
    }

    public long getCheckpointLockTimeout2()
    {
        return checkpointLockTimeout2;
    }

    public boolean isCheckpointCheckConsistency()
    {
        return checkpointCheckConsistency;
    }

    public long getLastCheckpointAttemptTimestamp()
    {
        return lastCheckpointAttemptTimestamp;
    }

    public long getLastCheckpointSuccessfulTimestamp()
    {
        return lastCheckpointSuccessfulTimestamp;
    }

    /**
     * Returns 0 when no task was ever scheduled or the timer no longer reports a next run time for
     * it.
     */
    public long getNextCheckpointTimestamp()
    {
        // The timer task may be replaced concurrently.
        // To avoid NPE local variable is used.
        Object timerTaskLocal = this.timerTask;
        if (timerTaskLocal != null)
        {
            Date nextCheckpointDate = HsqlTimer.getNextScheduled(timerTaskLocal);
            if (nextCheckpointDate != null)
            {
                return nextCheckpointDate.getTime();
            }
        }
        return 0;
    }

    /**
     * started is set before the thread is launched, so a thread that dies early sees it and
     * restarts. The first timer run comes a full interval after start; each call creates a new
     * thread and timer task.
     */
    public synchronized void start() {
        if (checkpointDisabled)
            return;

        started = true;

        Trace.logInfo(this, "Starting checkpoint manager. Checkpoint interval: {} ms, interval repeat: {} ms, interval critical: {} ms, lock timeout1: {} ms, lock timeout2: {}ms, log max size: {}, log critical size: {}",
                        checkpointInterval, checkpointIntervalRepeat, checkpointIntervalCritical, checkpointLockTimeout1, checkpointLockTimeout2,
                        SizeUnit.convertToBestFractional(logSizeMax, SizeUnit.BYTES).toStringWithPrecision(2),
                        SizeUnit.convertToBestFractional(logSizeCritical, SizeUnit.BYTES).toStringWithPrecision(2));

        checkpointExecutorThread = new Thread(checkpointExecutor);
        checkpointExecutorThread.start();

        scheduleCheckpointIn(checkpointInterval);
    }

    /**
     * started is cleared first so a failing executor does not restart itself, and the timer task
     * is cancelled so no new CHECKPOINT_BY_TIMER arrives. After that, running is cleared and
     * CHECKPOINT_STOP is posted to wake the 10-second poll at once. The join waits up to 2 minutes
     * for a checkpoint in progress, then the thread is interrupted and given one more minute.
     */
    public synchronized void stop() {
        if (checkpointDisabled)
            return;

        started = false;
        if (timerTask != null)
        {
            Object timerTaskLocal = timerTask;
            HsqlTimer.cancel(timerTaskLocal);
        }

        if (checkpointExecutorThread != null)
        {
            Trace.logInfo(this, "Stopping checkpoint manager.");
            checkpointExecutor.running = false;

            // Notify that we are closing.
            checkpointExecutor.queue.offer(CheckpointAction.CHECKPOINT_STOP);
            // Join immediately after.
            try {
                checkpointExecutorThread.join(120000);
            } catch (InterruptedException e) {
                Trace.logException(this, e, true);
            }
            // Interrupt in case it is still alive.
            checkpointExecutorThread.interrupt();

            try {
                checkpointExecutorThread.join(60000);
            } catch (InterruptedException e) {
                Trace.logException(this, e, true);
            }

            checkpointExecutorThread = null;
        }
    }

    /**
     * Waits up to 120 s for the executor thread to end without asking it to stop; it returns at
     * once when disabled or never started.
     */
    public synchronized void join()
    {
        if (checkpointDisabled)
            return;

        if (checkpointExecutorThread != null)
        {
            try {
                checkpointExecutorThread.join(120000);
            } catch (InterruptedException e) {
                Trace.logException(this, e, true);
            }
        }
    }

    /**
     * Returns CHECKPOINT statement.
     */
    public Statement getCheckpointStatement(boolean withDefrag, boolean auto, long lockTimeout, CheckpointStats.CheckpointAttempt checkpointAttempt)
    {
        // The argument order (defrag, auto, lock timeout, attempt record) is what the command
        // receives. The compile timestamp is taken from the transaction manager's global change
        // timestamp.
        NameManager.ObjectName[] names = store.schemaManager.getCatalogAndBaseTableNames();
        Object[] args = new Object[] {withDefrag, auto, lockTimeout, checkpointAttempt};
        Statement cs = new StatementCommand(1002, args, null, names);
        cs.setCompileTimestamp(store.txManager.getGlobalChangeTimestamp());
        cs.setSQL("CHECKPOINT");

        return cs;
    }

    /**
     * Returns the current size of the recovery log which is reset after each checkpoint.
     */
    public long getRecoveryLogSize()
    {
        return store.dataspaceLogger.getRecoveryLogSize();
    }

    /**
     * Returns the current size of the log.
     */
    public long getLogSize()
    {
        return store.dataspaceLogger.getLogSize();
    }

    /**
     * Schedules checkpoint execution in the timer.
     */
    private void scheduleCheckpointIn(long inTime)
    {
        // The timer task only enqueues CHECKPOINT_BY_TIMER, so the checkpoint itself always runs
        // on the executor thread. Callers use this at start and after the previous timer task has
        // fired, and the timerTask reference is overwritten.
        if (checkpointDisabled)
            return;

        log(Trace.Level.DEBUG, "Schedule checkpoint by timer at {}(in {} ms).", AbstractDSLOperation.formatDateMillis(System.currentTimeMillis() + inTime), inTime);

        // timerTask is read without a lock by getNextCheckpointTimestamp and stop, which copy it
        // to a local before use.
        timerTask = timer.scheduleAfter(inTime, () -> {
            checkpointExecutor.queue.offer(CheckpointAction.CHECKPOINT_BY_TIMER);
        });
    }

    /**
     * Reschedules checkpoint execution in the timer.
     */
    private void rescheduleCheckpointIn(long inTime)
    {
        // Used after a failed MVCC or required attempt to bring the next timer run to the repeat
        // interval. For example, a timer due in 40 minutes is cancelled and re-armed 60,000 ms out
        // with the default repeat.
        if (checkpointDisabled)
            return;

        // Only a task that is still pending is moved; a cancelled task, or one that has already
        // run, is left as it is.
        Object timerTaskLocal = timerTask;
        Date nextCheckpointDate = timerTaskLocal != null ? HsqlTimer.getNextScheduled(timerTaskLocal) : null;
        if (nextCheckpointDate != null && nextCheckpointDate.getTime() > System.currentTimeMillis())
        {
            HsqlTimer.cancel(timerTaskLocal);
            timerTask = timer.scheduleAfter(inTime, () -> {
                checkpointExecutor.queue.offer(CheckpointAction.CHECKPOINT_BY_TIMER);
            });
            log(Trace.Level.DEBUG, "Reschedule checkpoint by timer at {}(in {} ms).", AbstractDSLOperation.formatDateMillis(System.currentTimeMillis() + inTime), inTime);
        }
    }

    /**
     * Enqueues checkpoint execution to be executed by MVCC.
     *
     * @return If checkpoint was enqueued, which happens only when checkpoint is managed by MVCC.
     */
    public boolean enqueueCheckpointMVCC()
    {
        // Only an ONLINE store accepts the request. The executor later decides on its own, from
        // time and log size, whether the checkpoint actually runs.
        if (checkpointDisabled)
            return false;

        if (store.storeState != DataspaceStoreState.ONLINE)
            return false;

        // The flag test and the offer happen under the mutex so a concurrent successful
        // checkpoint, which clears the flag, cannot slip between them.
        synchronized (propertiesMutex) {
            if (checkpointManagedByMVCC) {
                log(Trace.Level.DEBUG, "Enqueue checkpoint by MVCC.");
                checkpointExecutor.queue.offer(CheckpointAction.CHECKPOINT_BY_MVCC);
                return true;
            }
        }

        return false;
    }

    /**
     * Marks checkpoint as required and enqueues its execution immediately (before waiting for the next interval),
     * unless checkpoint is managed by MVCC and neither recovery log size nor time since last successful checkpoint is critical.
     */
    public void enqueueCheckpointRequired()
    {
        // Sets the flag even when nothing is queued; the timer branch then switches to the repeat
        // interval. For example, with MVCC managing, a recovery log of 120 MB against a 200 MB
        // critical size and a last success 2 h ago against 5 h, nothing is enqueued.
        if (checkpointDisabled)
            return;

        if (store.storeState != DataspaceStoreState.ONLINE)
            return;

        // Check if checkpoint was already marked as required and return.
        if (checkpointRequired)
            return;

        synchronized (propertiesMutex) {
            if (checkpointRequired)
                return;

            checkpointRequired = true;

            // Enqueue checkpoint required only if MVCC does not manage checkpoint or checkpoint is critical.
            if (!checkpointManagedByMVCC || getRecoveryLogSize() >= logSizeCritical
                    || checkpointIntervalCritical > 0 && getTimeSinceLastSuccessfulCheckpoint() >= checkpointIntervalCritical)
            {
                log(Trace.Level.DEBUG, "Enqueue checkpoint required.");
                checkpointExecutor.queue.offer(CheckpointAction.CHECKPOINT_REQUIRED);
            }
        }
    }

    /**
     * Once set, the timer acts as a retry timer on the repeat interval; a successful checkpoint
     * clears it in updateCheckpointResult.
     */
    public void setCheckpointManagedByMVCC() {
        if (checkpointDisabled)
            return;

        synchronized (propertiesMutex) {
            log(Trace.Level.DEBUG, "Set checkpoint manage by mvcc.");
            this.checkpointManagedByMVCC = true;
        }
    }

    // ============== Methods called from Checkpoint Executor thread ================
    public void setLastCheckpointAttemptTimestamp(boolean auto) {
        // Called only after the session is connected, so a failed user lookup or connect is not
        // counted as an attempt. The stats counters are plain ints, so they are changed only under
        // this mutex.
        synchronized(propertiesMutex)
        {
            totalStats.incAttemptsCount();
            localStats.incAttemptsCount();
            if (auto)
            {
                totalStats.incAttemptsCountAuto();
                localStats.incAttemptsCountAuto();
            }
            lastCheckpointAttemptTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * On success, the new lastCheckpointSuccessfulTimestamp is what the executor's schedule
     * helpers compare to detect success. Clearing both flags returns the timer to the normal
     * interval.
     */
    public void updateCheckpointResult(Result result) {
        synchronized (propertiesMutex)
        {
            if (!result.isError())
            {
                totalStats.incSuccessCount();
                localStats.incSuccessCount();
                lastCheckpointSuccessfulTimestamp = System.currentTimeMillis();
                checkpointManagedByMVCC = false;
                checkpointRequired = false;

                log(Trace.Level.DEBUG, "Checkpoint successfully executed.");
            }
            else
            {
                log(Trace.Level.DEBUG, "Checkpoint error" + (result.getException() != null ? ": " + result.getException().toString() : "."));

                // Failures with error code -4866 are logged only at debug level, without a full
                // stack trace.
                if (result.getException() != null && result.getErrorCode() != -4866)
                    Trace.logException(this, result.getException(), true);
            }
        }
    }

    /**
     * Adds the record to both windows; executeCheckpoint does this itself for auto attempts, so
     * this is for attempts recorded elsewhere.
     */
    public void addCheckpointAttempt(CheckpointStats.CheckpointAttempt checkpointAttempt)
    {
        totalStats.addAttempt(checkpointAttempt);
        localStats.addAttempt(checkpointAttempt);
    }

    public boolean isCheckpointManagedByMVCC() {
        return checkpointManagedByMVCC;
    }

    public boolean isCheckpointRequired() {
        return checkpointRequired;
    }

    public boolean isCheckpointInProgress() {
        return checkpointInProgress;
    }

    /**
     * Exposes executeCheckpoint to other callers; because that method is synchronized on the
     * executor, such calls never run at the same time as the executor thread's own checkpoint.
     */
    public CheckpointExecutor getCheckpointExecutor() {
        return checkpointExecutor;
    }

    /**
     * The single consumer of the action queue. The queue is unbounded, so producers never block,
     * and duplicate actions are each judged afresh against the current times and sizes.
     */
    public class CheckpointExecutor implements Runnable
    {
        private BlockingQueue<CheckpointAction> queue = new LinkedBlockingQueue<CheckpointAction>();
        /**
         * Cleared by stop() before it posts CHECKPOINT_STOP; checked both before and after each
         * poll.
         */
        private volatile boolean running = true;

        /**
         * If runInternal ends with an exception while the manager is still started and not
         * stopped, start() launches a replacement thread and schedules a new timer task, and this
         * thread then ends.
         */
        @Override
        public void run() {
            try
            {
                runInternal();
            }
            catch (Exception e)
            {
                Trace.logException(this, e, true);
            }

            if (running && started)
            {
                log(Trace.Level.INFO, "Re-running checkpoint executor thread.");
                start();
            }
        }

        private void runInternal()
        {
            log(Trace.Level.INFO, "Checkpoint manager thread started.");
            while (!Thread.interrupted() && running)
            {
                CheckpointAction action = null;
                try
                {
                    // The 10-second timeout makes the loop recheck running and the interrupt flag
                    // even when no action arrives.
                    action = queue.poll(10, TimeUnit.SECONDS);
                    if (action != null)
                    {
                        if (action == CheckpointAction.CHECKPOINT_STOP)
                        {
                            Trace.logInfo(this, "CheckpointExecutor thread is stopped.");
                            break;
                        }
                    }
                    else
                        continue;
                }
                catch (InterruptedException e)
                {
                    Trace.logInfo(this, "CheckpointExecutor thread is interrupted.");
                    break;
                }

                // stop() may have cleared running while this thread was waiting in poll.
                if (!running)
                {
                    break;
                }

                log(Trace.Level.DEBUG, "Checkpoint action: {}.", action);

                // Unlike getTimeSinceLastSuccessfulCheckpoint, this uses the raw timestamp, so
                // before the first success the value is the whole epoch time and the timer branch
                // treats the checkpoint as overdue.
                long timeSinceCheckpointSuccessful = System.currentTimeMillis() - lastCheckpointSuccessfulTimestamp;
                long timeSinceCheckpointAttempt = System.currentTimeMillis() - lastCheckpointAttemptTimestamp;

                if (action == CheckpointAction.CHECKPOINT_BY_TIMER)
                {
                    // In the normal mode, a recent success, for example one driven by MVCC, pushes
                    // the timer to the interval measured from that success. With a 60-minute
                    // interval and a success 45 minutes ago, the next run is in 15 minutes plus 10
                    // ms, so the elapsed time is at least the interval when it fires.
                    if (!checkpointManagedByMVCC && !checkpointRequired)
                    {
                        if (timeSinceCheckpointSuccessful < checkpointInterval)
                        {
                            scheduleCheckpointIn(checkpointInterval - timeSinceCheckpointSuccessful + 10);
                            continue;
                        }

                        executeCheckpointAutoAndSchedule(action);
                    }
                    else
                    {
                        // In MVCC or required mode the timer retries on the repeat interval
                        // measured from the last attempt. With a repeat of 1 minute and an attempt
                        // 20 s ago, it is re-armed 40 s out.
                        if (timeSinceCheckpointAttempt >= checkpointIntervalRepeat)
                        {
                            executeCheckpointAutoAndSchedule(action);
                        }
                        else
                        {
                            scheduleCheckpointIn(checkpointIntervalRepeat - timeSinceCheckpointAttempt);
                        }
                    }
                }
                else if (action == CheckpointAction.CHECKPOINT_BY_MVCC)
                {
                    // MVCC requests run when the interval or max log size is -1, the last success
                    // is at least the repeat interval old, or the recovery log exceeds the max.
                    // For example, a success 30 s ago with a 1-minute repeat and a 10 MB log
                    // against 50 MB drops the request without rescheduling.
                    if (checkpointInterval == -1 ||
                        timeSinceCheckpointSuccessful >= checkpointIntervalRepeat ||
                        logSizeMax == -1 || getRecoveryLogSize() > logSizeMax)
                    {
                        executeCheckpointAutoAndReschedule(action);
                    }
                }
                else if (action == CheckpointAction.CHECKPOINT_REQUIRED)
                {
                    // A required checkpoint runs unconditionally; the filtering already happened
                    // in enqueueCheckpointRequired.
                    executeCheckpointAutoAndReschedule(action);
                }
            }
            log(Trace.Level.INFO, "Checkpoint manager thread finished.");
        }

        /**
         * executeCheckpoint returns nothing, so success is detected by a change in
         * lastCheckpointSuccessfulTimestamp. A failure re-arms the timer on the repeat interval
         * and a success on the full interval.
         */
        private synchronized void executeCheckpointAutoAndSchedule(CheckpointAction action)
        {
            long lastCheckpointSuccessfulTimestampOld = lastCheckpointSuccessfulTimestamp;
            executeCheckpoint(action, false, true, getCheckpointLockTimeout());

            if (lastCheckpointSuccessfulTimestampOld == lastCheckpointSuccessfulTimestamp)
                scheduleCheckpointIn(checkpointIntervalRepeat);
            else
                scheduleCheckpointIn(checkpointInterval);
        }

        /**
         * Only a failure moves the pending timer. After a success the timer is left as is, and
         * when it fires the timer branch pushes it out relative to the new success.
         */
        private synchronized void executeCheckpointAutoAndReschedule(CheckpointAction action)
        {
            long lastCheckpointSuccessfulTimestampOld = lastCheckpointSuccessfulTimestamp;
            executeCheckpoint(action, false, true, getCheckpointLockTimeout());

            if (lastCheckpointSuccessfulTimestampOld == lastCheckpointSuccessfulTimestamp)
                rescheduleCheckpointIn(checkpointIntervalRepeat);
        }

        /**
         * Executes checkpoint.
         */
        public synchronized void executeCheckpoint(CheckpointAction action, boolean withDefrag, boolean auto, long lockTimeout)
        {
            // Synchronized on the executor, so checkpoints from any caller run one at a time, and
            // checkpointInProgress is true for the whole run.
            if (checkpointDisabled)
                return;

            checkCheckpointCounts();

            Session sysSession = null;

            // The record captures the action, the chosen lock timeout, the defrag flag and the
            // recovery log size before the checkpoint starts; its success flag stays false unless
            // the result sets it.
            CheckpointStats.CheckpointAttempt checkpointAttempt = new CheckpointStats.CheckpointAttempt(action, System.currentTimeMillis(), lockTimeout,
                withDefrag, store.checkpointManager.getRecoveryLogSize());

            try
            {
                checkpointInProgress = true;

                // use the deployment security principal to create a session on the SYS dataspace
                String ddxUserName = DataspaceStoreManager.getRuntimeContext().getDeploymentDescriptor().getSecurityPrincipal();
                try
                {
                    // The lookup, connect and execution share this inner try, so any failure here
                    // becomes an error result for auto runs and drives the retry scheduling.
                    User user = DataspaceStoreManager.getRuntimeContext().getSecurityManager().lookupUser(ddxUserName);
                    sysSession = store.connect(user);
                    sysSession.setDataspace("SYS");
                    setLastCheckpointAttemptTimestamp(auto);

                    log(Trace.Level.DEBUG, "Start checkpoint execution, defrag: {}, auto: {}, lockTimeout: {}.", withDefrag, auto, lockTimeout);

                    Statement checkpoint = getCheckpointStatement(false, true, lockTimeout, checkpointAttempt);
                    Result result = sysSession.executeCompiledStatement(checkpoint, ValuePool.emptyObjectArray);
                    checkpointAttempt.setSuccess(!result.isError());
                    // The flag is set before the result is applied: a success clears it again, and
                    // a failure leaves it set, so the timer then retries on the repeat interval.
                    // The nested lock on propertiesMutex is reentrant.
                    if (auto)
                    {
                        synchronized (propertiesMutex)
                        {
                            checkpointManagedByMVCC = true;
                            updateCheckpointResult(result);
                        }
                    }
                }
                catch (Exception error)
                {
                    log(Trace.Level.DEBUG, "Checkpoint exception.");
                    Trace.logException(this, error, true);
                    if (auto)
                    {
                        // Wrapping the exception in an error result reuses the failure path of
                        // updateCheckpointResult, so the flags and success timestamp stay
                        // unchanged.
                        updateCheckpointResult(Result.newErrorResult(error));
                    }
                    Trace.logError(this, error.getMessage());
                    Trace.logException(this, error, true);
                }
            }
            catch (Exception e)
            {
                // Reached for exceptions thrown before the inner try, such as while obtaining the
                // deployment's security principal.
                checkpointAttempt.setSuccess(false);
            }
            finally
            {
                // The end timestamp is always stamped, and only auto attempts enter the attempt
                // windows. The session is closed whether or not the checkpoint succeeded.
                checkpointAttempt.setEndTimestamp(System.currentTimeMillis());

                if (auto)
                {
                    totalStats.addAttempt(checkpointAttempt);
                    localStats.addAttempt(checkpointAttempt);
                }

                checkpointInProgress = false;
                if (sysSession != null) {
                    sysSession.close();
                }
            }
        }

        private void checkCheckpointCounts()
        {
        }

        /**
         * A result of 0 means the lock is taken with no timeout. With the defaults: a 30 MB
         * recovery log and a success 1 h ago gives 100; 120 MB gives 200; 250 MB gives 0. If the
         * critical size is configured as 0, the first test is skipped, and a 60 MB log against a
         * 50 MB max falls through to the last branch and also gives 0.
         */
        private long getCheckpointLockTimeout()
        {
            long logSize = getRecoveryLogSize();
            long timeSinceLastSuccessfulCheckpoint = getTimeSinceLastSuccessfulCheckpoint();
            // Checkpoint with lock if recovery log size is critical or checkpoint overdue more than critical checkpoint interval.
            if (logSizeCritical > 0 && logSize >= logSizeCritical ||
                checkpointIntervalCritical > 0 && timeSinceLastSuccessfulCheckpoint >= checkpointIntervalCritical)
            {
                log(Trace.Level.INFO, "WARNING: executing checkpoint with lock because {}", logSizeCritical > 0 && logSize >= logSizeCritical ?
                    "log size is critical" : "time without checkpoint in critical");
                return 0;
            }

            if (logSize < logSizeMax)
            {
                return checkpointLockTimeout1;
            }
            else if (logSize < logSizeCritical)
            {
                return checkpointLockTimeout2;
            }
            else
            {
                log(Trace.Level.INFO, "WARNING: executing checkpoint with lock because log size is critical");
                return 0;
            }
        }
    }

    /**
     * Label passed into the duplicate-check log lines, marking the check run before the
     * checkpoint.
     */
    public DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates checkConsistencyAndLogBefore()
    {
        return checkConsistencyAndLog("BEFORE CHECKPOINT");
    }

    /**
     * Same as the check before, labelled for the check after the checkpoint.
     */
    public DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates checkConsistencyAndLogAfter()
    {
        return checkConsistencyAndLog("AFTER CHECKPOINT");
    }

    /**
     * Checks database consistency with find duplicates, prints log message and returns result.
     * Returns null if the check is disabled or fails.
     */
    private DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates checkConsistencyAndLog(String message)
    {
        // check dataspace duplicates
        if (checkpointCheckConsistency)
        {
            // The durationMs of the returned result is later subtracted from the attempt's
            // duration by CheckpointAttempt.getDuration.
            DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates duplicates = null;
            try {
                DataspaceStoreDuplicatesResolver resolver = new DataspaceStoreDuplicatesResolver(store);
                duplicates = resolver.findDuplicates(false, false);
                Trace.logInfo(this, "Checkpoint check consistency time: {} ms", duplicates.durationMs);
                // A summary line with counts and names is written first, then a second line
                // carrying the full result serialized as JSON.
                if (duplicates.hasDuplicates())
                {
                    Trace.logInfo(this, "WARNING: DATASPACE DUPLICATES FOUND {}, COUNT: {}, DATASPACES: {}, TABLES: {}",
                        message, duplicates.getDuplicateKeysCount(), duplicates.getDuplicateDataspaceNames(), duplicates.getDuplicateTableNames());

                    // write additional information including duplicates json to the log
                    Trace.logInfo(this, "WARNING: DATASPACE DUPLICATES {}, DETAILS: {}", message, HTTPUtils.getJsonSerializerForJaxrx().serialize(duplicates));
                }
            } catch (Exception e) {
                Trace.logError(this, "Failed to check for duplicates.");
                Trace.logException(this, e, true);
                return null;
            }
            return duplicates;
        }
        else
            return null;
    }

    /**
     * Converts the String image of an interval into a numeric value in milliseconds.
     * <br>
     * Formats:
     *     "[\d]+\s+s(ec)?" (seconds)
     *     "[\d]+\s+m(in)?" (minutes)
     *     "[\d]+\s+h(r)?" (hours)
     *     "[\d]+" (milliseconds)
     *
     * @param  value of the String
     * @return The String value as a numeric interval in milliseconds
     */
    public static long convertInterval(String value) {
        // A null value gives 0. Otherwise the first "digits, whitespace, word" run anywhere in the
        // string is used, with the unit lowercased. For example, "30 sec" gives 30,000 and "2 H"
        // gives 7,200,000. A unit not listed keeps scale 1, so "5 days" gives 5.
        if (value == null)
            return 0;

        long actualValue = 0;
        long scale = 1;

        Pattern pattern = Pattern.compile("(\\d+)\\s+(\\w+)");
        Matcher matcher = pattern.matcher(value);

        if (matcher.find()) {
            String numberValue = matcher.group(1);
            try
            {
                actualValue = Long.valueOf(numberValue);
            } catch (NumberFormatException ex) {
                throw new DataspaceException("Failed to convert interval value " + value + ".", ex);
            }
            String unit = matcher.group(2);

            unit = unit.trim().toLowerCase();

            if (unit.equals("s") || unit.equals("sec"))
            {
                scale = 1000;
            }
            else if (unit.equals("m") || unit.equals("min"))
            {
                scale = 60000;
            }
            else if (unit.equals("h") || unit.equals("hr"))
            {
                scale = 60000 * 60;
            }

            actualValue = actualValue * scale;

            return actualValue;
        } else {
            try
            {
                return Long.valueOf(value);
            } catch (NumberFormatException ex) {
                throw new DataspaceException("Failed to convert interval value " + value + ".", ex);
            }
        }
    }

    /**
     * Prefixes every message with a snapshot of the attempt and success times, the current mode,
     * the required flag and both log sizes. The volatile fields are read without a lock, so the
     * snapshot may mix values from a concurrent update.
     */
    private void log(Trace.Level level, String message, Object... args)
    {
        // Add context to the message, so it is easier to troubleshoot.
        message = "Checkpoint[" +
                "lastStartTime=" + (lastCheckpointAttemptTimestamp != 0 ? AbstractDSLOperation.formatDateMillis(lastCheckpointAttemptTimestamp) : "none") +
                ", lastSuccessTime=" + (lastCheckpointSuccessfulTimestamp != 0 ? AbstractDSLOperation.formatDateMillis(lastCheckpointSuccessfulTimestamp) : "none") +
                ", Initiated by " + (checkpointManagedByMVCC ? "MVCC" : "Scheduler") +
                ", required=" + checkpointRequired +
                ", logSize=" + SizeUnit.convertToBestEvent(getLogSize(), SizeUnit.BYTES).toStringWithPrecision(2) +
                ", recoveryLogSize=" + SizeUnit.convertToBestEvent(getRecoveryLogSize(), SizeUnit.BYTES).toStringWithPrecision(2) +
                "]: " + message;
        Trace.log(this, level, message, args);

        switch (level)
        {
            case DEBUG:
                break;
        }
    }

    /**
     * Counters are plain ints and are updated under propertiesMutex. The attempt window is a
     * concurrent queue, bounded by age and count in addAttempt.
     */
    public static class CheckpointStats
    {
        private long startTime;
        private int attemptsCount;
        private int attemptsCountAuto;
        private int successCount;
        private long autoDuration;

        /**
         * One record per checkpoint attempt. isAuto is true whenever an action was given, and the
         * four-argument constructor leaves action null.
         */
        public static class CheckpointAttempt
        {
            private CheckpointAction action;
            private long startTimestamp;
            private long endTimestamp;
            private long lockEndTimestamp;
            private long lockStartTimestamp;
            private final long lockTimeout;
            private boolean success;
            private boolean defrag;
            private long logSize;
            private boolean forcedDefrag;

            private DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates duplicatesBefore;
            private DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates duplicatesAfter;

            public CheckpointAttempt(CheckpointAction action, long startTimestamp, long lockTimeout, boolean defrag, long logSize) {
                this.action = action;
                this.startTimestamp = startTimestamp;
                this.lockTimeout = lockTimeout;
                this.defrag = defrag;
                this.logSize = logSize;
            }

            public CheckpointAttempt(long startTimestamp, long lockTimeout, boolean defrag, long logSize) {
                this(null, startTimestamp, lockTimeout, defrag, logSize);
            }

            public void setSuccess(boolean success)
            {
                this.success = success;
            }

            public CheckpointAction getAction()
            {
                return action;
            }

            public long getLockTimeout()
            {
                return lockTimeout;
            }

            public long getStartTimestamp()
            {
                return startTimestamp;
            }

            public long getEndTimestamp()
            {
                return endTimestamp;
            }

            public boolean isSuccess()
            {
                return success;
            }

            public void setEndTimestamp(long endTimestamp)
            {
                this.endTimestamp = endTimestamp;
            }

            /**
             * Excludes time spent in the duplicate checks: a 12,000 ms attempt with a 2,000 ms
             * check before and a 1,500 ms check after reports 8,500.
             */
            public long getDuration()
            {
                long duration = endTimestamp - startTimestamp;
                if (duplicatesBefore != null)
                    duration = duration - duplicatesBefore.durationMs;
                if (duplicatesAfter != null)
                    duration = duration - duplicatesAfter.durationMs;
                return duration;
            }

            public boolean isAuto()
            {
                return action != null;
            }

            public boolean isDefrag()
            {
                return defrag;
            }

            public boolean isForcedDefrag()
            {
                return forcedDefrag;
            }

            public long getLogSize()
            {
                return logSize;
            }

            public void setLockEndTimestamp(long lockEndTimestamp)
            {
                this.lockEndTimestamp = lockEndTimestamp;
            }

            public long getLockEndTimestamp()
            {
                return lockEndTimestamp;
            }

            public void setLockStartTimestamp(long lockStartTimestamp)
            {
                this.lockStartTimestamp = lockStartTimestamp;
            }

            public long getLockStartTimestamp()
            {
                return lockStartTimestamp;
            }

            /**
             * Returns 0 when neither lock timestamp has been set.
             */
            public long getLockDuration()
            {
                return lockEndTimestamp - lockStartTimestamp;
            }

            public void setForcedDefrag(boolean forcedDefrag)
            {
                this.forcedDefrag = forcedDefrag;
            }

            public void setDuplicatesBefore(DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates duplicatesBefore)
            {
                this.duplicatesBefore = duplicatesBefore;
            }

            public void setDuplicatesAfter(DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates duplicatesAfter)
            {
                this.duplicatesAfter = duplicatesAfter;
            }

            public DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates getDuplicatesBefore()
            {
                return duplicatesBefore;
            }

            public DataspaceStoreDuplicatesResolver.DataspaceStoreDuplicates getDuplicatesAfter()
            {
                return duplicatesAfter;
            }
        }

        private Queue<CheckpointAttempt> attempts = new ConcurrentLinkedQueue<CheckpointAttempt>();

        public CheckpointStats()
        {
            startTime = System.currentTimeMillis();
        }

        public void incAttemptsCount()
        {
            attemptsCount++;
        }

        public void incAttemptsCountAuto()
        {
            attemptsCountAuto++;
        }

        public void incSuccessCount()
        {
            successCount++;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public int getAttemptsCount()
        {
            return attemptsCount;
        }

        public int getAttemptsCountAuto()
        {
            return attemptsCountAuto;
        }

        public int getSuccessCount()
        {
            return successCount;
        }

        /**
         * Attempts that never reached a success, e.g. 10 attempts and 7 successes give 3.
         */
        public int getFailCount()
        {
            return attemptsCount - successCount;
        }

        /**
         * Integer division of the summed auto durations: 10,000 ms over 3 auto attempts gives
         * 3,333. The sum grows in addAttempt and is not reduced when old records leave the window.
         */
        public long getAverageAutoDuration()
        {
            return attemptsCountAuto > 0 ? autoDuration / attemptsCountAuto : 0;
        }

        /**
         * Age limit for kept attempt records, measured from each record's start timestamp.
         */
        private static final long ATTEMPTS_PERIOD = TimeUnit.DAYS.toMillis(14);

        /**
         * Records leave the head while their start is at least 14 days old, stopping at the first
         * younger one. If more than 2000 remain, one more is removed, so a queue of 2001 drops to
         * 2000 and returns to 2001 after the add.
         */
        public void addAttempt(CheckpointAttempt checkpointAttempt)
        {
            CheckpointAttempt attempt = attempts.peek();
            while (attempt != null && System.currentTimeMillis() - attempt.getStartTimestamp() >= ATTEMPTS_PERIOD)
            {
                attempts.poll();
                attempt = attempts.peek();
            }
            if (attempts.size() > 2000)
                attempts.poll();

            attempts.add(checkpointAttempt);
            // Only attempts with an action count toward the average auto duration.
            if (checkpointAttempt.isAuto())
                autoDuration += checkpointAttempt.getDuration();
        }

        /**
         * Returns the live queue; its iterators, being those of a concurrent queue, may or may not
         * reflect records added or removed during iteration.
         */
        public Queue<CheckpointAttempt> getAttempts()
        {
            return attempts;
        }
    }
}
