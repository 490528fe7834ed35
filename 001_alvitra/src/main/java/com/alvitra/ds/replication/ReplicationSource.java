package com.alvitra.ds.replication;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.lib.CountUpDownLatch;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.table.AppendableFileTableReader;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.sdo.advisory.AbstractReplicationAdvisory;
import com.alvitra.sdo.advisory.ReplicaStateChangeAdvisory;
import com.alvitra.sdo.advisory.ReplicaTimeoutAdvisory;
import com.alvitra.sdo.advisory.ReplicationExceptionAdvisory;
import com.alvitra.sdo.advisory.ReplicationFailAdvisory;
import com.alvitra.sdo.advisory.ReplicationSourceMetricAdvisory;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.slex.SizeUnit;
import com.alvitra.tools.log.monitor.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Replication source is link between DataspaceStore collection and
 * Replication queue. Replication source listens collection changes to
 * get data that should be replicated and enqueue this data
 * to Replication queue in internal queue presentation. Also it is bridge
 * between replicas (and/or replica processes) and Replication queue
 * and is used to manage replicas and replication queue.
 */
public class ReplicationSource extends AbstractReplicationEntity
        implements AppendableFileTableReader.AppendableFileTableReaderReplicationListener,
        SourceEventFlowData {

    /**
     * Identity used in traces, advisories and registry lookups; built from the runtime context
     * name, dataspace type, dataspace name and collection name, and rebuilt by onRename.
     */
    protected ReplicationEntityName entityName;
    /**
     * Created once by initReference through the manager and cleared by destroy.
     */
    protected ReplicationSourceReference reference;

    /**
     * Holds count 1 from construction until open ends, and close sets it back to 1, so checkOpened
     * in the change callbacks waits while the source is being opened.
     */
    protected CountUpDownLatch openedLatch = new CountUpDownLatch();
    /**
     * Volatile, so checkOpened on session threads sees the value that open and close write.
     */
    protected volatile boolean opened = false;
    /**
     * Toggled by enable and disable. Change capture does not consult it, but
     * alterReplicationSource refuses to change sync or rollback on failure while it is true, and
     * listPairedReplicas copies it into each ReplicaInfo.
     */
    protected boolean enabled = true;
    /**
     * Fixed at construction from the base table; when false, extractLobs returns rows without
     * copying them.
     */
    protected boolean hasLobs = false;
    /**
     * Must be set before compile: compileQueue, compileStrategy, getSQL and trace unbox sync and
     * rollbackOnFailure, and unboxing a null Boolean throws NullPointerException.
     */
    protected ReplicationSourceSettings replicationSourceSettings;

    /**
     * Queue options; read by the trace in open and by getSQL, and merged into new settings by
     * alterReplicationSource.
     */
    protected ReplicationQueue.ReplicationQueueSettings replicationQueueSettings;

    /**
     * Non-null only when the source is asynchronous. Most methods branch on it and use
     * syncReplicaInfo when it is null.
     */
    protected ReplicationQueue replicationQueue;
    /**
     * State of the single replica used in synchronous mode. It is also the monitor that callers
     * hold while they read or change several of its fields together.
     */
    protected final SyncReplicaInfo syncReplicaInfo = new SyncReplicaInfo();
    /**
     * Registry version; loaded from REPLICATION_SOURCES in open and incremented by each replicated
     * truncate.
     */
    protected AtomicInteger version = new AtomicInteger();
    /**
     * Id of the newest transaction, committed or not. lockReplicationIdForSession increments it
     * once for each claiming session, and a rollback resets it to committedReplicationId. Example:
     * committed 41, a session claims 42, and a rollback sets it back to 41, so the next claim gets
     * 42 again.
     */
    protected AtomicLong replicationId = new AtomicLong();
    /**
     * Id of the last committed transaction. It is copied from replicationId on commit and sent to
     * the sync replica as the batch's current id.
     */
    protected AtomicLong committedReplicationId = new AtomicLong();
    /**
     * Guards sessionId and the transaction and metrics fields that are set while a session owns
     * the replication id.
     */
    private final ReentrantLock sessionIdLock = new ReentrantLock();
    /**
     * Signalled by unlockReplicationIdForSession to wake the sessions waiting for the id.
     */
    private final Condition sessionIdLockCondition = sessionIdLock.newCondition();
    /**
     * Id of the session that owns the current replication id, or -1 when no session owns it.
     */
    private long sessionId = -1L;
    /**
     * Changes collected for the owning session; created when a session claims the id and set back
     * to null when that session releases it.
     */
    private ReplicationDataTransaction replicationDataTransaction = null;
    /**
     * Source metric for the current transaction, with the same lifetime as
     * replicationDataTransaction.
     */
    private ReplicationSourceMetrics.ReplicationSourceMetric.ReplicationSourceMetricBuilder replicationSourceMetricsBuilder = null;
    /**
     * Aggregates per-transaction metrics; startPublisher configures it to publish them as
     * advisories.
     */
    private ReplicationSourceMetrics replicationSourceMetrics = new ReplicationSourceMetrics();
    /**
     * Chosen by compileStrategy from sync and rollbackOnFailure, and replaced by
     * alterReplicationSource.
     */
    protected ReplicationStrategy strategy;

    /**
     * Compiled once in compile and shared by all sessions, which is why
     * updateSourceReplicasReplicationId synchronizes on it.
     */
    protected Statement updateSourceReplicas;
    /**
     * Cache of the paired replicas and their merged primary key, consulted by every change
     * callback.
     */
    protected final PairedReplicasInfo pairedReplicasInfo = new PairedReplicasInfo();

    private MonitorWorker reportingWorker;

    /**
     * Replica management takes the read lock with tryLock and fails at once when
     * alterReplicationSource holds the write lock.
     */
    private final ReentrantReadWriteLock alterLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock alterReadLock = alterLock.readLock();
    private final ReentrantReadWriteLock.WriteLock alterWriteLock = alterLock.writeLock();

    /**
     * Used by raiseReplicationException when expiration is requested; a null from addMessage
     * suppresses the advisory.
     */
    private MessagesExpirationCache messagesExpirationCache = new MessagesExpirationCache(
            15 * 60 * 1000, 30 * 60 * 1000);

    /**
     * Uses null Booleans and -1 numbers as not-set markers, so mergeFrom and initWithDefaults fill
     * only the fields a statement left out. The no-arg constructor overrides the field
     * initializers with these markers, except the time unit, which starts as MILLISECONDS.
     */
    public static class ReplicationSourceSettings {
        static final boolean DEFAULT_SYNC = true;
        static final boolean DEFAULT_ROLLBACK_ON_FAILURE = false;
        static final long DEFAULT_BATCH_TIMEOUT = 60000;
        static final long DEFAULT_METRICS_TIME_WINDOW = 0;
        static final TimeUnit DEFAULT_METRICS_TIME_WINDOW_UNIT = null;
        static final int DEFAULT_METRICS_BATCHES_WINDOW = 0;

        public Boolean sync = null;
        public Boolean rollbackOnFailure = null;
        public long batchTimeout = DEFAULT_BATCH_TIMEOUT;
        public long publishMetricsTimeWindow = DEFAULT_METRICS_TIME_WINDOW;
        public TimeUnit publishMetricsTimeWindowUnit = TimeUnit.MILLISECONDS;
        public int publishMetricsUnitWindow = DEFAULT_METRICS_BATCHES_WINDOW;

        public ReplicationSourceSettings() {
            this.sync = null;
            this.rollbackOnFailure = null;
            this.batchTimeout = -1;
            this.publishMetricsTimeWindow = -1;
            this.publishMetricsTimeWindowUnit = TimeUnit.MILLISECONDS;
            this.publishMetricsUnitWindow = -1;
        }

        /**
         * Copies all six fields, markers included, so a copy still merges like the instance it was
         * taken from.
         */
        public ReplicationSourceSettings(ReplicationSourceSettings from) {
            this.sync = from.sync;
            this.rollbackOnFailure = from.rollbackOnFailure;
            this.batchTimeout = from.batchTimeout;
            this.publishMetricsTimeWindow = from.publishMetricsTimeWindow;
            this.publishMetricsTimeWindowUnit = from.publishMetricsTimeWindowUnit;
            this.publishMetricsUnitWindow = from.publishMetricsUnitWindow;
        }

        /**
         * Replaces each remaining marker with its DEFAULT_ constant. Example: an untouched
         * instance becomes sync true, rollbackOnFailure false and batchTimeout 60000.
         */
        public void initWithDefaults() {
            if (sync == null) {
                sync = DEFAULT_SYNC;
            }
            if (rollbackOnFailure == null) {
                rollbackOnFailure = DEFAULT_ROLLBACK_ON_FAILURE;
            }
            if (batchTimeout == -1) {
                batchTimeout = DEFAULT_BATCH_TIMEOUT;
            }
            if (publishMetricsTimeWindow == -1) {
                publishMetricsTimeWindow = DEFAULT_METRICS_TIME_WINDOW;
            }
            if (publishMetricsTimeWindowUnit == null) {
                publishMetricsTimeWindowUnit = DEFAULT_METRICS_TIME_WINDOW_UNIT;
            }
            if (publishMetricsUnitWindow == -1) {
                publishMetricsUnitWindow = DEFAULT_METRICS_BATCHES_WINDOW;
            }
        }

        /**
         * Fills only the unset fields from the argument, so explicitly set values win. Example:
         * this has sync false and batchTimeout -1, and the argument has sync true and batchTimeout
         * 30000; the result keeps sync false and takes batchTimeout 30000.
         */
        public void mergeFrom(ReplicationSourceSettings from) {
            if (sync == null) {
                sync = from.sync;
            }
            if (rollbackOnFailure == null) {
                rollbackOnFailure = from.rollbackOnFailure;
            }
            if (batchTimeout == -1) {
                batchTimeout = from.batchTimeout;
            }
            if (publishMetricsTimeWindow == -1) {
                publishMetricsTimeWindow = from.publishMetricsTimeWindow;
            }
            if (publishMetricsTimeWindowUnit == null) {
                publishMetricsTimeWindowUnit = from.publishMetricsTimeWindowUnit;
            }
            if (publishMetricsUnitWindow == -1) {
                publishMetricsUnitWindow = from.publishMetricsUnitWindow;
            }
        }
    }

    /**
     * Helper class to keep existing replicas names and primary keys for Collection.
     */
    static class PairedReplicasInfo {
        /**
         * Keyed by replica full name, so adding the same replica again replaces its key list
         * instead of adding a second entry.
         */
        private Map<String, List<Integer>> replicas = new HashMap<>();
        /**
         * Sorted union of all replicas' key column positions, or null when rows must be replicated
         * whole.
         */
        private List<Integer> primaryKey;

        synchronized void reset() {
            this.replicas.clear();
            this.primaryKey = null;
        }

        /**
         * Each add or remove recomputes the merged key from all entries.
         */
        synchronized void addReplica(ReplicaInfo replicaInfo) {
            replicas.put(replicaInfo.getReplicaEntityName().getFullName(),
                    replicaInfo.getPrimaryKey());
            updatePrimaryKey();
        }

        synchronized void addReplica(ReplicationRequest request) {
            replicas.put(request.getReplicaEntityName().getFullName(),
                    request.getPrimaryKey());
            updatePrimaryKey();
        }

        synchronized void removeReplica(ReplicaInfo replicaInfo) {
            replicas.remove(replicaInfo.getReplicaEntityName().getFullName());
            updatePrimaryKey();
        }

        synchronized void removeReplica(ReplicationEntityName replicaEntityName) {
            replicas.remove(replicaEntityName.getFullName());
            updatePrimaryKey();
        }

        synchronized int getPairedReplicasCount() {
            return replicas.size();
        }

        synchronized List<Integer> getPrimaryKey() {
            return primaryKey;
        }

        /**
         * Runs only from the synchronized members above. Example: replica A with key [2, 0] and
         * replica B with [1, 2] give [0, 1, 2]. Adding a replica C whose key is null or empty
         * makes the result null, and an empty map also gives null.
         */
        private void updatePrimaryKey() {
            Set<Integer> primaryKeySet = null;
            for (Map.Entry<String, List<Integer>> entry : replicas.entrySet()) {
                if (entry.getValue() == null || entry.getValue().size() == 0) {
                    primaryKeySet = null; // at least one replica w/o primaryKey => no primary key
                    break;
                }
                if (primaryKeySet == null) {
                    primaryKeySet = new TreeSet<>();
                }
                for (int i : entry.getValue()) {
                    primaryKeySet.add(i); // adding to sorted unique set
                }
            }
            if (primaryKeySet == null) {
                primaryKey = null;
            } else {
                primaryKey = new ArrayList<>(primaryKeySet);
            }
        }
    }


    /**
     * Error statistics for replication. replicationErrorsSince is the wall-clock time of the first
     * error since the last reset, with 0 meaning none; the count and the last error grow until
     * resetReplicationErrors.
     */
    public static class ReplicationError {
        private long replicationErrorsSince = 0;
        private long replicationErrorsCount = 0;
        private ReplicationException lastReplicationError = null;

        public ReplicationError() {
        }

        private ReplicationError(long replicationErrorsSince, long replicationErrorsCount,
                                 ReplicationException lastReplicationError) {
            this.replicationErrorsSince = replicationErrorsSince;
            this.replicationErrorsCount = replicationErrorsCount;
            this.lastReplicationError = lastReplicationError;
        }

        public long getReplicationErrorsSince() {
            return replicationErrorsSince;
        }

        public long getReplicationErrorsCount() {
            return replicationErrorsCount;
        }

        public ReplicationException getLastReplicationError() {
            return lastReplicationError;
        }

        synchronized void resetReplicationErrors() {
            replicationErrorsSince = 0;
            replicationErrorsCount = 0;
            lastReplicationError = null;
        }

        /**
         * Only the first error after a reset stamps the time; later errors keep that time and just
         * bump the count and replace the last error.
         */
        synchronized void increaseReplicationErrors(ReplicationException exception) {
            if (replicationErrorsSince == 0) {
                replicationErrorsSince = System.currentTimeMillis();
            }
            replicationErrorsCount++;
            lastReplicationError = exception;
        }

        /**
         * Copies under the lock, so getReplicationErrors returns a consistent snapshot of all
         * three fields.
         */
        @Override
        protected synchronized ReplicationError clone() {
            return new ReplicationError(
                    replicationErrorsSince,
                    replicationErrorsCount,
                    lastReplicationError
            );
        }

        /**
         * Merges another snapshot without taking a lock: the counts add, the start time becomes
         * the earlier non-zero one, and a non-null last error from the argument wins. Example:
         * this started at 1000 with 2 errors and the argument at 800 with 3; the result starts at
         * 800 with 5.
         */
        public void add(ReplicationError replicationError) {
            if (replicationError == null) return;
            replicationErrorsCount += replicationError.replicationErrorsCount;
            if (replicationErrorsSince == 0) {
                replicationErrorsSince = replicationError.replicationErrorsSince;
            } else if (replicationError.replicationErrorsSince > 0){
                replicationErrorsSince = Math.min(replicationError.replicationErrorsSince, replicationErrorsSince);
            }
            if (replicationError.lastReplicationError != null) {
                lastReplicationError = replicationError.lastReplicationError;
            }
        }
    }


    /**
     * None of its members synchronize. Callers that must read or write several fields together
     * hold the instance's monitor.
     */
    class SyncReplicaInfo {
        private ReplicationEntityName entityName;
        private RequestConsumerReference requestConsumerReference;
        private boolean suspended = false;
        /**
         * Refreshed by the setters for name, consumer and state. detachReplica ignores a detach
         * request stamped at or before this time.
         */
        private long updateTimestamp;
        private ReplicaState replicaState;
        private long replicationId;
        private int retryCount;
        private ReplicationError replicationError = new ReplicationError();
        /**
         * Delivery metrics; null until a replica is attached, and set back to null when the
         * replica is removed.
         */
        private ReplicationDeliveryMetrics metrics;

        public SyncReplicaInfo() {
            this.entityName = null;
            this.requestConsumerReference = null;
            this.suspended = false;
            this.replicaState = ReplicaState.INACTIVE;
            this.updateTimestamp = System.currentTimeMillis();
        }

        /**
         * Assigns the fields directly instead of going through the setters, so no state-change
         * advisory is raised.
         */
        public void reset() {
            entityName = null;
            requestConsumerReference = null;
            suspended = false;
            updateTimestamp = System.currentTimeMillis();
            replicationId = 0;
            retryCount = 0;
            replicationError = new ReplicationError();
            metrics = null;
            replicaState = ReplicaState.INACTIVE;
        }

        public ReplicationEntityName getEntityName() {
            return entityName;
        }

        public RequestConsumerReference getRequestConsumerReference() {
            return requestConsumerReference;
        }

        public boolean isSuspended() {
            return suspended;
        }

        public long getUpdateTimestamp() {
            return updateTimestamp;
        }

        /**
         * Goes through setReplicaStateAndSuspended, so a change of the flag raises an advisory.
         */
        public void setSuspended(boolean suspended) {
            setReplicaStateAndSuspended(this.replicaState, suspended);
        }

        public void setEntityName(ReplicationEntityName entityName) {
            this.entityName = entityName;
            this.updateTimestamp = System.currentTimeMillis();
        }

        public void setRequestConsumerReference(RequestConsumerReference requestConsumerReference) {
            this.requestConsumerReference = requestConsumerReference;
            this.updateTimestamp = System.currentTimeMillis();
        }

        public void setReplicaState(ReplicaState replicaState) {
            setReplicaStateAndSuspended(replicaState, this.suspended);
        }

        /**
         * Raises the state-change advisory only when the state or the suspended flag differs and a
         * replica is named; the timestamp is refreshed in every case. Example: moving from
         * INACTIVE, not suspended, to INACTIVE, suspended raises one advisory, and repeating the
         * same call raises none.
         */
        public void setReplicaStateAndSuspended(ReplicaState replicaState, boolean suspended) {
            boolean changed = false;
            if (replicaState != this.replicaState
                    || suspended != this.suspended) {
                changed = true;
            }
            this.replicaState = replicaState;
            this.suspended = suspended;
            this.updateTimestamp = System.currentTimeMillis();
            if (changed && entityName != null) {
                raiseReplicaStateChangeAdvisory(entityName, replicaState, suspended, this.replicationId);
            }
        }

        public ReplicaState getReplicaState() {
            return replicaState;
        }

        public void setReplicationId(long replicationId) {
            this.replicationId = replicationId;
        }

        public long getReplicationId() {
            return replicationId;
        }

        /**
         * Taken from the attach request. doApplyCommitP1 sends at most retryCount + 1 times for
         * values of 0 or more, and once for negative values.
         */
        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public ReplicationDeliveryMetrics getMetrics() {
            return metrics;
        }

        public void setMetrics(ReplicationDeliveryMetrics metrics) {
            this.metrics = metrics;
        }
    }

    /**
     * Strategies of data replication according to replication settings.
     */
    abstract class ReplicationStrategy {

        /**
         * Updates REPLICATION_SOURCES.REPLICATION_ID; the parameters are the replication id, the
         * schema name and the collection name, in that order.
         */
        protected Statement updateReplicationSource;

        ReplicationStrategy() {
        }

        /**
         * Must run before applyCommitP1, which executes the compiled statement on every commit.
         */
        void compile(Session session) {
            String SQL = "update RDS.REPLICATION_SOURCES set REPLICATION_ID = ? where DATASPACE_NAME = ? and NAME = ?";
            updateReplicationSource = session.compileStatement(SQL);
        }

        /**
         * Called from onBeforeCommit with the owning session's transaction. It may merge grouped
         * delete and insert pairs into updates. It records the commit end time only when there is
         * data, which later decides whether unlockReplicationIdForSession records a source metric.
         * It then runs doApplyCommitP1 with session.executingReplication set, and finally stores
         * the transaction's id in the registry, even when the transaction was empty.
         */
        void applyCommitP1(Session session, ReplicationDataTransaction replicationDataTransaction,
                           ReplicationEntityName replicationSourceEntityName) {
            ReplicationSource.this.trace(Trace.Level.DEBUG, "Replication data transaction replicationId: {}...",
                    replicationDataTransaction.getReplicationId());

            // Rebinds only the local variable; the source's own replicationDataTransaction field
            // keeps the untransformed object.
            replicationDataTransaction = transformGroupsToUpdate(replicationDataTransaction);

            if (replicationDataTransaction.getSize() > 0 && replicationSourceMetricsBuilder != null) {
                replicationSourceMetricsBuilder.setUnitCommitEndTime();
                for (ReplicationData data : replicationDataTransaction.getData()) {
                    replicationSourceMetricsBuilder.addOperation(data.getOperationType());
                }
                replicationSourceMetricsBuilder.setUnitProcessingStartTime();
            }

            // The finally clears the flag even when doApplyCommitP1 throws, as the
            // rollback-on-failure strategy does; in that case the registry update below is
            // skipped.
            try {
                session.executingReplication = true;
                if (replicationDataTransaction != null && replicationDataTransaction.getSize() > 0) {
                    doApplyCommitP1(session, replicationDataTransaction, replicationSourceEntityName);
                }
            } finally {
                session.executingReplication = false;
            }
            updateReplicationSourceOnCommit(session, replicationDataTransaction);

            if (replicationSourceMetricsBuilder != null) {
                replicationSourceMetricsBuilder.setUnitProcessingEndTime();
            }
        }

        /**
         * Pairs grouped DELETE and INSERT records by position into update records: the delete's
         * row is the old row and the insert's row is the new one. Example: grouped D(r1), I(s1),
         * D(r2), I(s2) become update(r1, s1) and update(r2, s2), using the deletes' keys, and
         * ungrouped records are appended after them. With no inserts, or with unequal counts such
         * as two deletes and one insert, the transaction is returned unchanged. Grouped records of
         * other types are not copied into a rebuilt transaction.
         */
        private ReplicationDataTransaction transformGroupsToUpdate(ReplicationDataTransaction
                                                                           replicationDataTransaction) {
            if (!replicationDataTransaction.hasGroup()) return replicationDataTransaction;

            List<ReplicationData> xdata = new ArrayList<>();
            List<ReplicationData> udata = new ArrayList<>();
            List<ReplicationData> ungroupedData = new ArrayList<>();
            for (ReplicationData data : replicationDataTransaction.getData()) {
                if (data.getGroupId() != null) {
                    switch (data.getOperationType()) {
                        case DELETE:
                            xdata.add(data);
                            break;
                        case INSERT:
                            udata.add(data);
                    }
                } else {
                    ungroupedData.add(data);
                }
            }

            // Pairing by index relies on the deletes and inserts of the groups arriving in
            // matching order.
            if (udata.size() > 0 && udata.size() == xdata.size()) {
                replicationDataTransaction = new ReplicationDataTransaction(replicationDataTransaction.getReplicationId());
                for (int i = 0; i < udata.size(); i++) {
                    replicationDataTransaction.addData(
                            new ReplicationData(
                                    xdata.get(i).getRow(),
                                    udata.get(i).getRow(),
                                    xdata.get(i).getPrimaryKey()));
                }

                // Ungrouped records keep their relative order but follow all the merged updates,
                // and their presence is logged at ERROR level.
                if (ungroupedData != null && ungroupedData.size() > 0) {
                    ReplicationSource.this.trace(Trace.Level.ERROR,
                            "Transaction has {} ungrouped data and {} updates.", ungroupedData.size(), udata.size());
                    for (ReplicationData data : ungroupedData) {
                        replicationDataTransaction.addData(data);
                    }
                }
            }
            return replicationDataTransaction;
        }

        /**
         * Hooks that the asynchronous strategy overrides; for the synchronous strategies, commit
         * phase two, rollback and after-commit have nothing to do.
         */
        void onAfterCommit() {
        }

        abstract void doApplyCommitP1(Session session, ReplicationDataTransaction replicationDataTransaction,
                                      ReplicationEntityName replicationSourceEntityName);

        void applyCommitP2() {
        }

        void rollbackCommit() {
        }

        /**
         * Tries up to 20 times, and an error result or a thrown exception, which is logged, leads
         * to another attempt. When the session is idle at top level (no open transaction, no
         * replication or statement running, context depth 0), the statement runs as its own
         * compiled execution. Otherwise its arguments are pushed onto the session context, so it
         * runs inside the work already in progress, and the context is popped afterwards.
         */
        void updateReplicationSourceOnCommit(Session session, ReplicationDataTransaction replicationDataTransaction) {
            ReplicationSource.this.trace(Trace.Level.DEBUG, "Updating replication source table.");
            int count = 0;
            Result result = null;
            while (count < 20) {
                try {
                    count++;
                    Object[] params =
                            new Object[]{
                                    replicationDataTransaction.getReplicationId(),
                                    ReplicationSource.this.collection.getObjectName().schema.name,
                                    ReplicationSource.this.collection.getObjectName().name};
                    if (!session.isInMidTransaction()
                            && !session.executingReplication
                            && session.getCurrentStatementCounter() == 0
                            && session.sessionContext.depth == 0) {
                        result = session.executeCompiledStatement(updateReplicationSource, params);
                    } else {
                        session.sessionContext.pushDynamicArgumentsWithRowActionList(params);
                        try {
                            result = updateReplicationSource.execute(session);
                        } finally {
                            session.redoAction = false;   // let not do & undo in SP if we already OK
                            session.sessionContext.popWithWithRowActionList();
                        }
                    }
                    if (result.isError()) {
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    Trace.logException(this, e, true);
                }
            }
            // Reached after a success or after the last attempt; only a final error result is
            // logged, together with the attempt count.
            if (result.isError()) {
                Trace.logException(this, result.getException(), true);
                ReplicationSource.this.trace(Trace.Level.ERROR,
                        "Unable to update REPLICATION_SOURCES table. {} attempts have been done.", count);
            }
        }
    }

    /**
     * Replication strategy for cases where replica confirms data changes (ACK).
     */
    abstract class AbstractSyncReplicationStrategy extends ReplicationStrategy {

        AbstractSyncReplicationStrategy() {
        }

        /**
         * Sends the transaction to the one named replica and waits for its acknowledgement. Every
         * failure, including the detached and suspended checks, ends in onException, so the
         * subclass decides whether the commit goes on. When no replica is named, nothing is sent.
         */
        @Override
        void doApplyCommitP1(Session session, ReplicationDataTransaction replicationDataTransaction,
                             ReplicationEntityName replicationSourceEntityName) {
            ReplicationDataBatch replicationDataBatch = null;
            ReplicationEntityName synReplicaEntityName = null;
            try {
                RequestConsumerReference synReplicaConsumerReference;
                boolean synReplicaSuspended;
                int retryCount;
                // Copies the fields under the monitor and releases it before the network call, so
                // attach and detach are not blocked while a batch is in flight.
                synchronized (syncReplicaInfo) {
                    synReplicaEntityName = syncReplicaInfo.getEntityName();
                    synReplicaConsumerReference = syncReplicaInfo.getRequestConsumerReference();
                    synReplicaSuspended = syncReplicaInfo.isSuspended();
                    retryCount = syncReplicaInfo.retryCount;
                }
                if (synReplicaEntityName != null) {
                    if (synReplicaConsumerReference == null) {
                        throw new ReplicationException(ReplicationErrorCode.REPLICA_IS_DETACHED,
                                "Replica is detached.");
                    } else if (synReplicaSuspended) {
                        throw new ReplicationException(ReplicationErrorCode.REPLICA_IS_SUSPENDED,
                                "Replica is suspended.");
                    }

                    replicationDataBatch = new ReplicationDataBatch(replicationDataTransaction);
                    replicationDataBatch.setSession(session);
                    replicationDataBatch.setSync(true);
                    replicationDataBatch.setRollbackOnFailure(replicationSourceSettings.rollbackOnFailure);
                    // The batch carries the last committed id, not the id of the transaction being
                    // sent.
                    replicationDataBatch.setCurrentReplicationId(committedReplicationId.get());
                    int currentRetriesCount = 0;
                    ReplicationResponse response;
                    Throwable exception;
                    // Loop count example: retryCount 2 gives attempts 1, 2 and 3 before giving up,
                    // while 0 or a negative value gives one attempt.
                    do {
                        // resend batch on failure up to retryCount times
                        currentRetriesCount++;
                        ReplicationDeliveryMetrics.ReplicationDeliveryMetric.ReplicationDeliveryMetricBuilder metricBuilder
                                = ReplicationDeliveryMetrics.ReplicationDeliveryMetric.builder();
                        // Sync batches are built in memory, so the read phase is stamped with two
                        // back-to-back times.
                        metricBuilder.setBatchReadStartTime(System.currentTimeMillis());

                        metricBuilder.setBatchReadEndTime(System.currentTimeMillis());
                        metricBuilder.setStatementsMap(replicationDataBatch.getStatementsMap());
                        metricBuilder.setDeliveryStartTime(System.currentTimeMillis());
                        metricBuilder.setUnitsCount(1); // for sync currently we send only one unit
                        if (replicationSourceMetricsBuilder != null) {
                            replicationSourceMetricsBuilder.setUnitProcessingTargetStartTime();
                        }
                        response = replicationManager.sendReplicationDataWithAck(
                                synReplicaEntityName,
                                synReplicaConsumerReference,
                                replicationDataBatch,
                                ReplicationSource.this.entityName,
                                replicationSourceSettings.batchTimeout
                        );
                        if (replicationSourceMetricsBuilder != null) {
                            replicationSourceMetricsBuilder.setUnitProcessingTargetEndTime();
                        }

                        // The state reported by the replica is applied whether or not the send
                        // succeeded, and this may raise a state-change advisory.
                        if (response.getReplicaInfo() != null && response.getReplicaInfo().getState() != null) {
                            syncReplicaInfo.setReplicaState(response.getReplicaInfo().getState());
                        }

                        metricBuilder.setStatementsMapTime(response.getStatementsMapTime());
                        metricBuilder.setTargetProcessingTime(response.getBatchProcessingTime());

                        metricBuilder.setDeliveryEndTime(System.currentTimeMillis());
                        // On success the errors are reset. A replica that reports itself suspended
                        // still has its acknowledged id stored in SOURCE_REPLICAS, but the method
                        // then throws REPLICA_IS_SUSPENDED, and the in-memory id stays unchanged.
                        if (response.isOk()) {
                            if (response.getReplicaInfo() != null &&
                                    !response.getReplicaInfo().isSuspended()) { // no metrics if suspended
                                syncReplicaInfo.metrics.addMetric(metricBuilder.build());
                            }

                            syncReplicaInfo.replicationError.resetReplicationErrors();
                            if (response.getReplicaInfo() != null &&
                                    response.getReplicaInfo().isSuspended()) {
                                syncReplicaInfo.setSuspended(true);
                                updateSourceReplicasReplicationId(session,
                                        synReplicaEntityName, response.getReplicationId());
                                throw new ReplicationException(ReplicationErrorCode.REPLICA_IS_SUSPENDED,
                                        "Replica is suspended.");
                            }
                            // Persists the acknowledged id to the registry before updating the
                            // in-memory copy.
                            updateSourceReplicasReplicationId(session,
                                    synReplicaEntityName, response.getReplicationId());
                            syncReplicaInfo.setReplicationId(response.getReplicationId());
                            return;
                        }
                        // Each failed attempt records a failed-unit metric and one error.
                        metricBuilder.setFailedUnitsCount(1);
                        metricBuilder.setFailedStatementsMap(replicationDataBatch.getStatementsMap());
                        if (response.getReplicaInfo() != null &&
                                !response.getReplicaInfo().isSuspended()) { // no metrics if suspended
                            syncReplicaInfo.metrics.addMetric(metricBuilder.build());
                        }

                        syncReplicaInfo.replicationError
                                .increaseReplicationErrors(new ReplicationException(
                                        response.getReplicationErrorCode(), response.getErrorMessage()));
                        exception = response.getException();
                        if (exception == null) {
                            exception = new ReplicationException(response.getReplicationErrorCode(), response.getErrorMessage());
                        }
                    } while (retryCount >= 0 && currentRetriesCount <= retryCount);
                    // Only the last attempt's exception is thrown; the earlier ones remain only in
                    // the error count.
                    throw exception;
                }
            } catch (Throwable e) {
                Throwable exception = e;
                // Stamps the target start time when the failure came before any send, so the
                // metric still has a start.
                if (replicationSourceMetricsBuilder != null && replicationSourceMetricsBuilder.getUnitProcessingTargetStartTime() == 0) {
                    replicationSourceMetricsBuilder.setUnitProcessingTargetStartTime();
                }

                // A TimeoutException anywhere in the cause chain adds a timeout advisory before
                // the general handling.
                if (com.alvitra.sef.utils.Utils.getCauseAssignable(exception, TimeoutException.class) != null) {
                    raiseTimeoutAdvisory(synReplicaEntityName, replicationSourceSettings.batchTimeout, replicationDataBatch);
                }
                // Any other exception is wrapped as INTERNAL_ERROR, so onException always receives
                // a ReplicationException.
                if (!(exception instanceof ReplicationException)) {
                    exception = new ReplicationException(ReplicationErrorCode.INTERNAL_ERROR,
                            e.getMessage(), e);
                }
                // This count comes on top of the per-attempt counts, so a batch that fails all
                // three attempts with retryCount 2 adds four errors.
                syncReplicaInfo.replicationError.increaseReplicationErrors((ReplicationException) exception);
                onException(session, replicationDataTransaction, replicationSourceEntityName, (ReplicationException) exception);
            }
        }

        protected abstract void onException(Session session, ReplicationDataTransaction replicationDataTransaction,
                                            ReplicationEntityName replicationSourceEntityName, ReplicationException exception);
    }


    class SyncReplicationStrategy extends AbstractSyncReplicationStrategy {

        SyncReplicationStrategy() {
            super();
        }

        /**
         * Reports the failed unit in a ReplicationFailAdvisory and returns, so the local commit
         * goes on. If the advisory itself fails, both exceptions are logged.
         */
        @Override
        protected void onException(Session session, ReplicationDataTransaction replicationDataTransaction,
                                   ReplicationEntityName replicationSourceEntityName, ReplicationException exception) {
            try {
                // sent advisory on error
                ReplicationFailAdvisory advisory = new ReplicationFailAdvisory();
                fillReplicaAdvisory(advisory, replicationSourceEntityName, replicationDataTransaction.getReplicationId());
                advisory.setReplicationUnit(replicationDataTransaction);
                advisory.setException(exception);
                dataspace.raiseSystemAdvisory(advisory);
            } catch (Exception e) {
                ReplicationSource.this.trace(Trace.Level.ERROR, "Failed to send replication failed advisory for replica.");
                Trace.logException(this, e, true);
                Trace.logException(this, exception, true);
            }
        }
    }

    /**
     * Replication strategy w/ Rollback on Failure option.
     */
    class RollbackOnFailureReplicationStrategy extends AbstractSyncReplicationStrategy {

        RollbackOnFailureReplicationStrategy() {
            super();
        }

        /**
         * Runs onReplicationRollback in a new session that try-with-resources closes, then throws.
         * The exception leaves onBeforeCommit, so the registry update in applyCommitP1 is skipped.
         */
        @Override
        protected void onException(Session session, ReplicationDataTransaction replicationDataTransaction,
                                   ReplicationEntityName replicationSourceEntityName, ReplicationException exception) {
            // triggers rollback
            try (Session triggerSession = dataspace.createSession()) {
                onReplicationRollback(triggerSession, replicationDataTransaction, exception);
            }
            throw new DataspaceException(
                    "Rollback on Failure case: " + Utils.formatExceptionWithUnrepeatedCauses(exception));
        }
    }

    /**
     * Replication strategy for cases where replica does not confirm data changes (ACK).
     */
    class AsyncReplicationStrategy extends ReplicationStrategy {
        AsyncReplicationStrategy() {
            super();
        }

        /**
         * Writes the transaction into the queue inside the committing session; delivery is left to
         * the queue.
         */
        @Override
        void doApplyCommitP1(Session session, ReplicationDataTransaction replicationDataTransaction,
                             ReplicationEntityName replicationSourceEntityName) {
            replicationQueue.enqueue(session, replicationDataTransaction);
        }

        /**
         * The after-commit, phase-two and rollback hooks here all delegate to the queue.
         * unlockReplicationIdForSession calls the phase-two and rollback hooks, and the
         * after-commit callbacks call the first one.
         */
        @Override
        void onAfterCommit() {
            super.onAfterCommit();
            replicationQueue.onAfterCommit();
        }

        @Override
        void applyCommitP2() {
            replicationQueue.commit();
        }

        @Override
        void rollbackCommit() {
            replicationQueue.rollback();
        }
    }

    /**
     * Leaves the source unopened: settings, compile and open must follow before callbacks can pass
     * checkOpened, which waits on the latch that is set to 1 here.
     */
    public ReplicationSource(DataspaceStore store, Collection collection) {
        super(store, collection.getObjectName().schema.name, collection);
        this.collection = collection;
        entityName = new ReplicationEntityName(DataspaceStoreManager.getRuntimeContext().getName(),
                dataspace.getType(),
                dataspace.getName(),
                collection.getObjectName().name);

        this.hasLobs = collection.getBaseTable().hasLobColumn();
        openedLatch.setCount(1);
    }

    /**
     * Builds the queue before the strategy. It then compiles the SOURCE_REPLICAS statement, whose
     * parameter order matches updateSourceReplicasReplicationIdInternal, and binds this source as
     * producer of five advisory topics.
     */
    public void compile(Session session) {
        trace(Trace.Level.DEBUG, "Compiling...");
        compileQueue(session, replicationSourceSettings, replicationQueueSettings);
        compileStrategy(session, replicationSourceSettings);

        String SQL = "update RDS.SOURCE_REPLICAS set REPLICATION_ID = ? " +
                "where  SOURCE_DATASPACE_NAME = ? and  SOURCE_NAME = ? and  " +
                "REPLICA_NODE = ? and  REPLICA_DATASPACE_NAME = ? and " +
                "REPLICA_NAME = ?";
        updateSourceReplicas = session.compileStatement(SQL);

        // Each bind has its own catch, so a failed bind is ignored without skipping the others;
        // destroy unbinds the same five topics.
        try {
            dataspace.bindProducerForSystem("advisory.replica.StateChange",
                    this);
        } catch (FabricEventDispatcherException e) {
        }
        try {
            dataspace.bindProducerForSystem("advisory.replication.Exception",
                    this);
        } catch (FabricEventDispatcherException e) {
        }
        try {
            dataspace.bindProducerForSystem("advisory.replica.Timeout",
                    this);
        } catch (FabricEventDispatcherException e) {
        }
        try {
            dataspace.bindProducerForSystem("advisory.replication.source.Metrics",
                    this);
        } catch (FabricEventDispatcherException e) {
        }
        try {
            dataspace.bindProducerForSystem("advisory.replication.Fail",
                    this);
        } catch (FabricEventDispatcherException e) {
        }
        trace(Trace.Level.DEBUG, "Compiled.");
    }

    /**
     * Creates a file-based queue only for asynchronous settings; for synchronous ones the field is
     * left as it is, and alterReplicationSource sets it to null before calling this. An existing
     * queue is compiled, its storage is registered as a schema object, and its internal statements
     * are compiled.
     */
    private void compileQueue(Session session, ReplicationSourceSettings replicationSourceSettings,
                              ReplicationQueue.ReplicationQueueSettings replicationQueueSettings) {
        if (!replicationSourceSettings.sync) {
            replicationQueue = new ReplicationQueueFileBased(dataspace, replicationManager,
                    this, replicationQueueSettings);
        }
        if (replicationQueue != null) {
            replicationQueue.compile(session, null);
            if (replicationQueue.getReplicationQueueStorage() != null) {
                store.schemaManager.addSchemaObject(replicationQueue.getReplicationQueueStorage());
            }
            replicationQueue.compileInternalStatements(session);
        }
    }

    /**
     * ASYNC wins over rollbackOnFailure. Otherwise rollbackOnFailure selects the rollback
     * strategy, and the plain synchronous strategy covers the remaining case.
     */
    private void compileStrategy(Session session, ReplicationSourceSettings replicationSourceSettings) {
        if (!replicationSourceSettings.sync) {
            strategy = new AsyncReplicationStrategy();
        } else if (replicationSourceSettings.rollbackOnFailure) {
            strategy = new RollbackOnFailureReplicationStrategy();
        } else {
            strategy = new SyncReplicationStrategy();
        }
        strategy.compile(session);
    }

    /**
     * The steps run in a fixed order: register with the manager, load or create the registry row,
     * hook journal appends, open the queue and replicas, reconcile the id with the queue, and
     * start metrics. Only then is the source marked opened and the latch released, so callbacks
     * waiting in checkOpened see a fully set-up source.
     */
    public void open(Session session) {
        trace(Trace.Level.DEBUG, "Opening...");
        if (opened) {
            throw new DataspaceException("Replication source '"
                    + getReplicationEntityName().getFullNameNoDataspaceTypeNoNodeName()
                    + "' already opened.");
        }

        replicationManager.addSource(this);
        initReference();

        // Looks for replication_Id & version in the registry
        Result temp = session.executeDirectStatement("select VERSION, REPLICATION_ID " +
                " from " +
                " RDS.REPLICATION_SOURCES  where " +
                " DATASPACE_NAME = '" + collection.getObjectName().schema.name + "' and "
                + " NAME = '" + collection.getObjectName().name + "'");

        // A missing navigator or a non-data result is treated like an error. An empty row set is
        // not, and leads to the insert below.
        if (temp == null || temp.isError()
                || !temp.isData() || temp.navigator == null) {
            throw new DataspaceException("Unable to add retrieve information about " +
                    "replication source from the registry. " +
                    (temp != null && temp.getException() != null ? Utils.formatException(temp.getException()) : ""));
        }

        // Values of Java types other than Integer and Long are treated like a missing row: the
        // source restarts at version 1 and id 0, and a new row is inserted.
        if (temp.navigator.next() && temp.navigator.getCurrent(0) instanceof Integer &&
                temp.navigator.getCurrent(1) instanceof Long) {
            int version = (int) temp.navigator.getCurrent(0);
            long replicationId = (long) temp.navigator.getCurrent(1);
            setInitVersion(version);
            setInitReplicationId(replicationId);
        } else {
            setInitVersion(1);
            setInitReplicationId(0);

            // Column order: dataspace type, dataspace name, collection name, version, replication
            // id.
            temp = session.executeDirectStatement("insert into "
                    + "RDS.REPLICATION_SOURCES  "
                    + " values ('" + dataspace.getType() + "','"
                    + dataspace.getName() + "','"
                    + collection.getObjectName().name + "', "
                    + getVersion() + ", "
                    + getReplicationId() + ")");

            if (temp == null || temp.isError()) {
                throw new DataspaceException("Unable to add information about " +
                        "new replication source to the registry. " +
                        (temp != null && temp.getException() != null ? Utils.formatException(temp.getException()) : ""));
            }
        }

        // Journal-file collections report their changes through onJftAppend and onJftTruncate, so
        // the source registers itself as the base table's listener.
        if (collection instanceof JournalFileTableCollection) {
            Table base = collection.getBaseTable();
            if (base instanceof FileTable) {
                FileTable table = (FileTable) base;
                table.setAppendableReaderListener(this);
            }
        }

        openReplicationQueueAndReplicas(session);

        // Raises replicationId to max replicationId from replication queue if it is greater.
        // Warning about it.
        if (replicationQueue != null) {
            try {
                Result result = session.executeDirectStatement(
                        "select max(ReplicationId) from " + ReplicationQueue.getQueueFullNameNoNodeName(
                                getObjectName().schema.name,
                                getReplicationEntityName().getSourceOrReplicaName()));

                if (result.isError()) {
                    raiseReplicationException(result.getException() != null ? result.getException() :
                            new DataspaceException(result), false);
                } else if (result.navigator.next()) {
                    // Example: a queue maximum of 120 with a source id of 100 raises the id to
                    // 120, so the next claim gets 121. A maximum of 90 only warns, and a null
                    // maximum from an empty queue changes nothing.
                    long maxReplicationId = -1;
                    if (result.navigator.getCurrent(0) != null) {
                        maxReplicationId = ((Number) result.navigator.getCurrent(0)).longValue();
                        if (maxReplicationId > replicationId.get()) {
                            String error = "WARNING: max replicationId(" + maxReplicationId
                                    + ") from replication queue > source replicationId(" + replicationId.get() + ")."
                                    + " Set source replicationId to " + maxReplicationId + ".";
                            raiseReplicationException(new Exception(error), false);
                            trace(Trace.Level.ERROR, error);
                            replicationId.set(maxReplicationId);
                        } else if (maxReplicationId < replicationId.get()) {
                            String error = "WARNING: max replicationId(" + maxReplicationId
                                    + ") from replication queue < source replication Id(" + replicationId.get() + "). ";
                            raiseReplicationException(new Exception(error), false);
                            trace(Trace.Level.ERROR, error);
                        }
                    }
                }
            } catch (Exception ex) {
                raiseReplicationException(ex, false);
                Trace.logException(this, ex, true);
            }
        }

        // The periodic replica check is queued only once the store context is initialized.
        if (DataspaceStore.getContext().isInitialized()) {
            replicationManager.enqueueMonitorAction
                    (new ReplicationManager.CheckSourceReplicasAction(this));
        }

        startPublisher(replicationSourceSettings);

        // Set last, after the publisher starts; releasing the latch is what lets the waiting
        // callbacks continue.
        opened = true;
        openedLatch.setCount(0);
        trace(Trace.Level.INFO, "Opened. Batch size: {}, batch interval: {}, batch error interval: {}.",
                replicationQueueSettings.batchSize, replicationQueueSettings.batchInterval,
                replicationQueueSettings.batchIntervalError);
    }

    /**
     * Seeds the paired-replica cache from the registry, skipping EVICTED rows. In synchronous
     * mode, when replicas exist and none is attached yet, the first one is named without a
     * consumer, so the next commit with data raises REPLICA_IS_DETACHED into onException instead
     * of sending nothing.
     */
    private void openReplicationQueueAndReplicas(Session session) {
        if (replicationQueue != null) replicationQueue.open(session);

        // add replicas
        List<ReplicaInfo> replicas = listReplicas(session);
        for (ReplicaInfo replica : replicas) {
            // init without request consumers
            if (replica.getState() != ReplicaState.EVICTED) {
                pairedReplicasInfo.addReplica(replica);
            }
        }
        if (replicationQueue == null) {
            synchronized (syncReplicaInfo) {
                if (replicas.size() > 0) {
                    if (syncReplicaInfo.getRequestConsumerReference() == null) {
                        syncReplicaInfo.setEntityName(replicas.get(0).getReplicaEntityName());
                    }
                }
            }
        }
    }

    /**
     * Synchronized and idempotent: the manager is asked for a reference only when none is held.
     */
    synchronized void initReference() {
        // get or create source reference
        if (reference == null) {
            reference = replicationManager.addSourceReference(this);
        }
    }

    /**
     * Claims the replication id before checking the pairings. Even with no paired replicas, the
     * session therefore holds the id until commit, and the commit still stores the incremented id
     * in REPLICATION_SOURCES. The row is stored whole, with its LOB values resolved.
     */
    public void onInsert(Session session, Object[] newData, Long groupId) {
        if (session.isReplicationDisabled()) return;

        checkOpened();

        lockReplicationIdForSession(session);

        if (pairedReplicasInfo.getPairedReplicasCount() == 0) {
            // skip replication
            return;
        }

        // Appends under the source monitor, which the synchronized methods and the other callbacks
        // also use.
        synchronized (this) {
            newData = extractLobs(session, newData, null);
            replicationDataTransaction.addData(
                    new ReplicationData(ReplicationOperationType.INSERT, newData, groupId));
        }
    }

    /**
     * With handlePrimaryKey, the row is first cut to the merged key columns, and LOBs are then
     * resolved at those positions; the record also carries the key list. Journal deletes pass
     * false and send the full row.
     */
    public void onDelete(Session session, Table table, Object[] data, boolean handlePrimaryKey, Long groupId) {
        if (session.isReplicationDisabled()) return;

        checkOpened();

        lockReplicationIdForSession(session);

        if (pairedReplicasInfo.getPairedReplicasCount() == 0) {
            // skip replication
            return;
        }

        synchronized (this) {
            if (handlePrimaryKey) {// fill old data and reduce row to primary key
                data = reduceRowToKeys(data, pairedReplicasInfo.getPrimaryKey());
            }
            data = extractLobs(session, data, pairedReplicasInfo.getPrimaryKey());
            replicationDataTransaction.addData(
                    new ReplicationData(ReplicationOperationType.DELETE, data, groupId,
                            pairedReplicasInfo.getPrimaryKey()));
        }
    }

    /**
     * The old row is always cut to the merged key, whatever handlePrimaryKey says, while the new
     * row stays whole. LOBs are resolved in both, using the key positions for the old row.
     * Example: key [0, 2] turns the old row [a, b, c] into [a, c].
     */
    public void onUpdate(Session session, Table table, Object[] oldData, Object[] newData,
                         boolean handlePrimaryKey, Long groupId) {
        if (session.isReplicationDisabled()) return;

        checkOpened();

        lockReplicationIdForSession(session);

        if (pairedReplicasInfo.getPairedReplicasCount() == 0) {
            // skip replication
            return;
        }

        synchronized (this) {
            oldData = reduceRowToKeys(oldData, pairedReplicasInfo.getPrimaryKey());
            newData = extractLobs(session, newData, null);
            oldData = extractLobs(session, oldData, pairedReplicasInfo.getPrimaryKey());
            replicationDataTransaction.addData(
                    new ReplicationData(oldData, newData, pairedReplicasInfo.getPrimaryKey()));
        }
    }

    /**
     * Waits up to 10000 on the latch; an interrupt clears the interrupt flag and falls through to
     * the check. Throws when the source is still not opened, as after close or when open has not
     * finished in time.
     */
    private void checkOpened() {
        try {
            openedLatch.await(10000);
        } catch (InterruptedException e) {
            Thread.interrupted();
        }
        if (!opened) {
            throw new DataspaceException("Replication source '"
                    + getReplicationEntityName().getFullNameNoDataspaceTypeNoNodeName()
                    + "' is not opened.");
        }
    }

    /**
     * Extracts Blobs and CLOBs from row data.
     */
    private Object[] extractLobs(Session session, Object[] rowData, List<Integer> primaryKey) {
        // Works on a copy, so the caller's array is not changed. counter is the position in
        // rowData for column i: with a full row it runs in step with i, and with a key-reduced row
        // it is i's index in the key list, with non-key columns skipped. Example: key [0, 3] with
        // a BLOB in column 3 resolves rowData[1]. BlobData goes through extractBlob and ClobData
        // through extractClob, and an SQLException becomes a DataspaceException.
        if (hasLobs) {
            rowData = Arrays.copyOf(rowData, rowData.length);
            int counter = -1;
            for (int i = 0; i < collection.getBaseTable().getColumnTypes().length; i++) {
                // The full-row test mirrors reduceRowToKeys, which leaves a row whole when the key
                // is null, empty or covers every column.
                if (primaryKey == null
                        || primaryKey.size() == 0
                        || primaryKey.size() == collection.getBaseTable().columnCount) {
                    // replicate all
                    counter++;   // if not reduced to primary key - all columns
                } else {
                    // replicate primary key
                    counter = primaryKey.indexOf(i);
                    if (counter == -1) {
                        continue;
                    }
                }
                Type colType = collection.getBaseTable().getColumnTypes()[i];
                if (colType.isLobType()) {
                    try {
                        if (rowData[counter] instanceof BlobData) {
                            rowData[counter] = SqlUtils.extractBlob(
                                    session, (BlobDataID) rowData[counter]);
                        } else if (rowData[counter] instanceof ClobData) {
                            rowData[counter] = SqlUtils.extractClob(session, (ClobData) rowData[counter]);
                        }
                    } catch (SQLException e) {
                        trace(Trace.Level.ERROR, "Unable to replicate lob for the column '"
                                + collection.getBaseTable().getColumn(counter).getNameString());
                        Trace.logException(this, e, true);
                        throw new DataspaceException("Unable to replicate lob for the column '"
                                + collection.getBaseTable().getColumn(counter).getNameString()
                                + "'. " + Utils.formatExceptionWithUnrepeatedCauses(e));
                    }
                }
            }
        }
        return rowData;
    }

    /**
     * Reduces populated row to list of keys.
     *
     * @param rowData    populated data
     * @param primaryKey list of positions in rowData for keys or null if replicate all
     * @return List w/ keys data
     */
    private Object[] reduceRowToKeys(Object[] rowData, List<Integer> primaryKey) {
        // Example: row [a, b, c, d] with key [0, 2] gives [a, c]; a key of size 4, or an empty or
        // null key, returns the same array.
        if (primaryKey != null
                && primaryKey.size() != 0
                && primaryKey.size() != rowData.length) { // return all if size = 0 or = all columns
            Object[] rowDataReduced = new Object[primaryKey.size()];
            int i = 0;
            for (Integer key : primaryKey) {
                rowDataReduced[i++] = rowData[key];
            }
            rowData = rowDataReduced;
        }
        return rowData;
    }

    /**
     * Tables not marked replicated, and tables inside journal-file collections, are skipped before
     * the id is claimed. Under the monitor, the version is incremented in memory and written with
     * the current id to REPLICATION_SOURCES. A write error raises an expiring advisory and is
     * logged, but the TRUNCATE record is still added.
     */
    public void onTruncate(Session session, Table table) {
        if (session.isReplicationDisabled() || !table.isReplicated()) {
            return;
        }

        checkOpened();

        if (table instanceof FileTable
                && ((FileTable) table).getParent() instanceof JournalFileTableCollection) { // skip journal table
            return;
        }

        lockReplicationIdForSession(session);

        if (pairedReplicasInfo.getPairedReplicasCount() == 0) {
            // skip replication
            return;
        }

        synchronized (this) {
            // The increment happens before the write, so the in-memory version advances even when
            // the write fails.
            int newVersion = version.incrementAndGet();
            long currentRepId = replicationId.get();
            Result result = session.executeDirectStatement(
                    "update RDS.REPLICATION_SOURCES " +
                            " set VERSION = " + newVersion
                            + ", REPLICATION_ID = " + currentRepId + " " +
                            " where DATASPACE_TYPE = '" + dataspace.getType() + "' " +
                            "and DATASPACE_NAME = '" + dataspace.getName() + "' " +
                            "and NAME = '" + getName() + "'");

            if (result.isError()) {
                raiseReplicationException(result.getException()!= null ?
                        result.getException() : new DataspaceException(result), true);
                dataspace.logError("Unable to update replication source version after truncate. " +
                        (result.getException()!= null ?
                                Utils.formatExceptionWithUnrepeatedCauses(result.getException()) : ""));
            }

            replicationDataTransaction.addData(new ReplicationData(ReplicationOperationType.TRUNCATE));
        }
    }

    /**
     * Tries to add session to replication id global lock.
     * Blocks until the lock is released by another session.
     */
    private void lockReplicationIdForSession(Session session) {
        // Re-entrant per session: a session that already owns the id returns at once, so all its
        // callbacks in one transaction share one id and one ReplicationDataTransaction. Example:
        // session 7 owns id 42, and session 9 waits on the condition until session 7 releases it,
        // then claims 43, or 42 again if session 7 rolled back.
        sessionIdLock.lock();
        try {
            if (sessionId == session.getId()) {
                return;
            }
            while (!Thread.currentThread().isInterrupted()) {
                if (sessionId == -1) {
                    sessionId = session.getId();
                    // The new id is reserved here by incrementing; it becomes committed only in
                    // unlockReplicationIdForSession.
                    replicationDataTransaction = new ReplicationDataTransaction(replicationId.incrementAndGet());
                    replicationSourceMetricsBuilder = ReplicationSourceMetrics.ReplicationSourceMetric.builder();
                    replicationSourceMetricsBuilder.setUnitCommitStartTime();
                    break;
                }

                // An interrupt does not end the wait: the flag is cleared and the loop waits
                // again, so the loop ends without claiming only if the flag is set when the loop
                // condition is checked.
                try {
                    sessionIdLockCondition.await();
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }
            }
        } finally {
            sessionIdLock.unlock();
        }
    }

    /**
     * Returns false when the session does not own the id. A rollback restores replicationId from
     * committedReplicationId, rolls back the strategy and records a null metric. A commit makes
     * the current id committed, runs commit phase two, and records the source metric only when
     * applyCommitP1 stamped a commit end time, which happens only for transactions with data. In
     * both cases the per-transaction fields are cleared and all waiters are woken.
     */
    private boolean unlockReplicationIdForSession(Session session, boolean rollback) {
        sessionIdLock.lock();
        try {
            if (sessionId != session.getId()) {
                return false;
            }
            sessionId = -1L;
            if (rollback) {
                replicationId.set(committedReplicationId.get());
                strategy.rollbackCommit();
                replicationSourceMetrics.addMetric(null);
            } else {
                committedReplicationId.set(replicationId.get());
                DurationTimer timer = new DurationTimer();
                strategy.applyCommitP2();
                timer.stop();
                if (replicationSourceMetricsBuilder != null && replicationSourceMetricsBuilder.getUnitCommitEndTime() > 0) {
                    replicationSourceMetricsBuilder.addUnitProcessingTime(timer.getDuration());
                    replicationSourceMetrics.addMetric(replicationSourceMetricsBuilder.build());
                }
            }
            replicationDataTransaction = null;
            replicationSourceMetricsBuilder = null;
            sessionIdLockCondition.signalAll();
            return true;
        } finally {
            sessionIdLock.unlock();
        }
    }

    /**
     * Returns when no session holds the id; otherwise runs phase one of the strategy. Its
     * exceptions, such as the rollback-on-failure DataspaceException, propagate to the caller.
     */
    @Override
    public void onBeforeCommit(Session session) {
        if (replicationDataTransaction == null) {
            return;
        }

        strategy.applyCommitP1(session, replicationDataTransaction, entityName);
    }

    /**
     * Only the owning session releases the id, so the strategy's after-commit hook runs once per
     * transaction.
     */
    @Override
    public void onAfterCommit(Session session) {
        if (replicationDataTransaction == null) {
            return;
        }
        if (unlockReplicationIdForSession(session, false)) {
            strategy.onAfterCommit();
        }
    }

    /**
     * Releases the id with rollback set, which restores replicationId to the committed value and
     * calls the strategy's rollbackCommit, then runs the after-commit hook.
     */
    @Override
    public void onAfterCommitConfirm(Session session) {
        if (unlockReplicationIdForSession(session, true)) {
            strategy.onAfterCommit();
        }
    }

    /**
     * Re-registers the source under the name its collection now has. Outside log replay, four
     * registry statements are postponed: rows already stored under the new name are deleted first,
     * then rows under the old name are renamed, for REPLICATION_SOURCES and SOURCE_REPLICAS alike,
     * so each table ends with one set of rows under the new name. The queue is renamed, and the
     * manager reference is refreshed only when the dataspace is STARTED.
     */
    public synchronized void onRename(Session session) {
        replicationManager.removeSource(this);
        ReplicationEntityName oldName = entityName;
        entityName = new ReplicationEntityName(DataspaceStoreManager.getRuntimeContext().getName(),
                dataspace.getType(),
                dataspace.getName(),
                collection.getObjectName().name);
        if (!session.isProcessingLog() && !session.isProcessingRecoveryLog()) {
            session.sessionContext.postponedStatements.add(
                    session.compileStatement("delete from RDS.REPLICATION_SOURCES  "
                            + "where DATASPACE_TYPE = '" + dataspace.getType() + "' "
                            + "and DATASPACE_NAME = '" + dataspace.getName() + "' "
                            + "and NAME = '" + collection.getObjectName().name + "'"));
            session.sessionContext.postponedStatements.add(
                    session.compileStatement("update RDS.REPLICATION_SOURCES  "
                            + "set DATASPACE_NAME = '" + dataspace.getName() + "', "
                            + "NAME = '" + collection.getObjectName().name + "' "
                            + "where DATASPACE_TYPE = '" + dataspace.getType() + "' "
                            + "and DATASPACE_NAME = '" + oldName.getDataspaceName() + "' "
                            + "and NAME = '" + oldName.getSourceOrReplicaName() + "'"));
            session.sessionContext.postponedStatements.add(
                    session.compileStatement("delete from  RDS.SOURCE_REPLICAS  "
                            + "where SOURCE_DATASPACE_TYPE = '" + dataspace.getType() + "' "
                            + "and SOURCE_DATASPACE_NAME = '" + dataspace.getName() + "' "
                            + "and SOURCE_NAME = '" + collection.getObjectName().name + "'"));
            session.sessionContext.postponedStatements.add(
                    session.compileStatement("update RDS.SOURCE_REPLICAS  "
                            + "set SOURCE_DATASPACE_NAME = '" + dataspace.getName() + "',"
                            + " SOURCE_NAME = '" + collection.getObjectName().name + "' "
                            + " where SOURCE_DATASPACE_TYPE = '" + dataspace.getType() + "' "
                            + "and SOURCE_DATASPACE_NAME = '" + oldName.getDataspaceName() + "' "
                            + "and SOURCE_NAME = '" + oldName.getSourceOrReplicaName() + "'"));
        }
        if (replicationQueue != null) {
            replicationQueue.onRename(session);
        }
        replicationManager.addSource(this);
        if (dataspace.getState() == ComponentState.STARTED) {
            initReference();
        }
    }

    @Override
    public void onJftAppend(Session session, Object[] data, Long groupId) {
        if (session.isReplicationDisabled()) return;
        Object[] newData = new Object[data.length - 3];
        System.arraycopy(data, 3, newData, 0, data.length - 3);

        if (data[2].equals("I") || data[2].equals("U")) {
            onInsert(session, newData, groupId);
        } else if (data[2].equals("D") ||
                data[2].equals("X")) {
            onDelete(session, collection.getBaseTable(), newData, false, groupId);
        }
    }

    @Override
    public void onJftTruncate(Session session) {
        onTruncate(session, collection.getBaseTable());
    }

    public ReplicationEntityName getReplicationEntityName() {
        return entityName;
    }

    /**
     * Enable and disable change only the manager reference and metrics publishing; the change
     * callbacks keep capturing while the source is disabled.
     */
    public synchronized void enable(Session session) {
        trace(Trace.Level.DEBUG, "Enabled.");
        enabled = true;
        replicationManager.updateSourceReference(this);

        startPublisher(replicationSourceSettings);
    }

    public synchronized void disable() {
        trace(Trace.Level.DEBUG, "Disabled.");
        enabled = false;
        replicationManager.updateSourceReference(this);

        stopPublisher();
    }

    /**
     * The latch is raised and opened is cleared first, so later callbacks wait in checkOpened and
     * then throw. Producer bindings, registry rows and manager registration stay until destroy.
     */
    public synchronized void close(Session session) {
        trace(Trace.Level.DEBUG, "Closing...");
        openedLatch.setCount(1); // reset back to close
        opened = false;
        stopPublisher();
        if (collection instanceof JournalFileTableCollection) {
            Table base = collection.getBaseTable();
            if (base instanceof FileTable) {
                FileTable table = (FileTable) base;
                table.removeAppendableReaderListener();
            }
        }
        if (replicationQueue != null) {
            replicationQueue.close();
        }
        trace(Trace.Level.DEBUG, "Closed.");
    }

    /**
     * Unbinds the advisory topics, deletes this source's rows from SOURCE_REPLICAS and
     * REPLICATION_SOURCES, drops the queue, and detaches the source from the manager and the
     * collection. Registry errors are only logged, and the teardown continues past them.
     * replicationManager is null afterwards, so members that use it throw NullPointerException if
     * called later.
     */
    public synchronized void destroy(Session session) {
        trace(Trace.Level.DEBUG, "Destroying...");
        try {
            dataspace.unbindProducerFor("advisory.replica.StateChange", this);
        } catch (Exception ignore) {
        }
        try {
            dataspace.unbindProducerFor("advisory.replication.Exception", this);
        } catch (Exception ignore) {
        }
        try {
            dataspace.unbindProducerFor("advisory.replica.Timeout", this);
        } catch (Exception ignore) {
        }
        try {
            dataspace.unbindProducerFor("advisory.replication.source.Metrics", this);
        } catch (Exception ignore) {
        }
        try {
            dataspace.unbindProducerFor("advisory.replication.Fail", this);
        } catch (Exception ignore) {
        }

        // remove from SOURCE_REPLICAS
        trace(Trace.Level.DEBUG, "Removing from SOURCE_REPLICAS");
        Result result = session.executeDirectStatement(
                "delete from RDS.SOURCE_REPLICAS " +
                        "where SOURCE_DATASPACE_NAME = '" + getObjectName().schema.name + "' " +
                        "and SOURCE_NAME='" + getName() + "'"
        );
        session.clearWarnings();
        if (result.isError() && result.getException() != null) {
            trace(Trace.Level.ERROR, "Failed to remove source-replica pairs for source. Cause: {}",
                    Utils.formatExceptionWithUnrepeatedCauses(result.getException()));
        }

        trace(Trace.Level.DEBUG, "Removing from REPLICATION_SOURCES");
        result = session.executeDirectStatement(
                "delete from RDS.REPLICATION_SOURCES " +
                        " where  DATASPACE_NAME = '"
                        + getObjectName().schema.name + "'"
                        + "and NAME = '" + getObjectName().name + "'");
        session.clearWarnings();
        if (result == null || result.isError()) {
            trace(Trace.Level.ERROR, "Unable to remove information about " +
                    "replication source from the registry. " +
                    (result != null && result.getException() != null ? Utils.formatExceptionWithUnrepeatedCauses(result.getException()) : ""));
        }

        destroyReplicationQueue(session);

        replicationManager.removeSource(this);
        replicationManager = null;
        reference = null;
        if (collection != null) {
            collection.setReplicationSource(null);
        }

        trace(Trace.Level.DEBUG, "Destroyed.");
    }

    /**
     * Unregisters the queue storage and, outside log replay, writes a DROP_OBJECT log record
     * holding a drop-table statement for its table, before destroying the queue itself.
     */
    private void destroyReplicationQueue(Session session) {
        if (replicationQueue != null) {
            trace(Trace.Level.DEBUG, "Removing replication queue.");
            if (replicationQueue.getReplicationQueueStorage() != null) {
                store.schemaManager.removeSchemaObject(
                        replicationQueue.getReplicationQueueStorage().getObjectName());
                if (!session.isProcessingRecoveryLog() && !session.isProcessingLog()) {
                    session.dataspaceStore.dataspaceLogger.writeOtherStatement(session, LogRecordType.DROP_OBJECT,
                            "drop table " + NameManager.quoteNameIfNeeded(
                                    replicationQueue.getReplicationQueueStorage().getObjectName().name) + " if exists",
                            replicationQueue.getReplicationQueueStorage().getObjectName());
                }
            }
            replicationQueue.destroy();
        }
    }

    /**
     * Rebuilds the CREATE REPLICATION SOURCE statement, adding an option only when its value
     * differs from the literal or DEFAULT_ constant it is compared to. Example: a synchronous
     * source with rollback on failure and no metric windows gives CREATE REPLICATION SOURCE AT,
     * the schema-qualified name, then SYNC ROLLBACK ON FAILURE. Queue options appear only for
     * ASYNC sources, and the block, buffer, flush-delay and persistence options only for
     * JOURNAL_FILE queues.
     */
    public String getSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE").append(' ');
        sb.append("REPLICATION").append(' ');
        sb.append("SOURCE").append(' ');
        sb.append("AT").append(' ');
        sb.append(collection.getObjectName().getSchemaQualifiedStatementName());
        if (replicationSourceSettings.sync) {
            sb.append(' ').append("SYNC");
        } else {
            sb.append(' ').append("ASYNC");
        }
        if (replicationSourceSettings.rollbackOnFailure) {
            sb.append(' ').append("ROLLBACK").append(' ').append("ON").append(' ').append("FAILURE");
        }

        if (!replicationSourceSettings.sync) {
            if (replicationQueueSettings.batchSize != 1000) {
                sb.append(' ').append("BATCH").append(' ').append("SIZE").append(' ').append(replicationQueueSettings.batchSize);
            }
            if (replicationQueueSettings.batchInterval != 1000L) {
                sb.append(' ').append("BATCH").append(' ').append("INTERVAL").
                        append(' ').append(replicationQueueSettings.batchInterval);
            }
            if (replicationQueueSettings.batchIntervalError != 20000L) {
                sb.append(' ').append("BATCH").append(' ').append("ERROR").append(' ').append("INTERVAL").
                        append(' ').append(replicationQueueSettings.batchIntervalError);
            }
            if (replicationSourceSettings.batchTimeout != ReplicationSourceSettings.DEFAULT_BATCH_TIMEOUT) {
                sb.append(' ').append("BATCH").append(' ').append("TIMEOUT").append(' ').append(replicationSourceSettings.batchTimeout);
            }
            // Sizes are printed in the unit that SizeUnit.convertToBestEvent chooses for the byte
            // value.
            if (replicationQueueSettings.queueMaxSize != 0L) {
                sb.append(' ').append("QUEUE").append(' ').append("SIZE").append(' ').
                        append(SizeUnit.convertToBestEvent(replicationQueueSettings.queueMaxSize, SizeUnit.BYTES).toString());
            }
            if (replicationQueueSettings.type == ReplicationQueue.QueueType.JOURNAL_FILE) {
                if (replicationQueueSettings.queueFileMaxFileSize != 134217728L) {
                    sb.append(' ').append("QUEUE").append(' ').append("BLOCK").append(' ').append("SIZE").append(' ').
                            append(SizeUnit.convertToBestEvent(replicationQueueSettings.queueFileMaxFileSize, SizeUnit.BYTES).toString());
                }

                if (replicationQueueSettings.queueFileWriteBufferSize != 16384L) {
                    sb.append(' ').append("WRITE").append(' ').append("BUFFER").append(' ').append("SIZE").append(' ').
                            append(SizeUnit.convertToBestEvent(replicationQueueSettings.queueFileWriteBufferSize, SizeUnit.BYTES).toString());
                }

                if (replicationQueueSettings.queueFileWriteFlushDelay != 500L) {
                    sb.append(' ').append("WRITE").append(' ').append("FLUSH").append(' ').append("DELAY").append(' ').
                            append(replicationQueueSettings.queueFileWriteFlushDelay);
                }

                if (replicationQueueSettings.transactionPersistenceType != ReplicationQueue.ReplicationQueueSettings.DEFAULT_TRANSACTION_PERSISTENCE_TYPE) {
                    sb.append(' ').append("RU").append(' ').append("PERSIST").append(' ').
                            append(replicationQueueSettings.transactionPersistenceType.toString().toLowerCase());
                }
            }
        }

        // The clause appears when either window is set, and each set window adds its own part.
        if (replicationSourceSettings.publishMetricsTimeWindow != ReplicationSourceSettings.DEFAULT_METRICS_TIME_WINDOW ||
                replicationSourceSettings.publishMetricsUnitWindow != ReplicationSourceSettings.DEFAULT_METRICS_BATCHES_WINDOW) {
            sb.append(' ').append("PUBLISH").append(' ').append("STATISTICS").append(' ').append("FOR").append(' ');

            if (replicationSourceSettings.publishMetricsTimeWindow != ReplicationSourceSettings.DEFAULT_METRICS_TIME_WINDOW) {
                sb.append(' ').append("TIME").append(' ').append("WINDOW").append(' ').append(replicationSourceSettings.publishMetricsTimeWindow).append(' ');
                SqlUtils.timeUnitToString(sb, replicationSourceSettings.publishMetricsTimeWindowUnit);
            }

            if (replicationSourceSettings.publishMetricsUnitWindow != ReplicationSourceSettings.DEFAULT_METRICS_BATCHES_WINDOW) {
                sb.append(' ').append("UNIT").append(' ').append("WINDOW")
                        .append(' ').append(replicationSourceSettings.publishMetricsUnitWindow);
            }
        }

        return sb.toString();
    }

    public FabricAddress getComponentAddress() {
        return dataspace.getFabricAddress();
    }

    public EventScope getEventScope() {
        return dataspace.getEventScope();
    }

    @Override
    public Collection getCollection() {
        return collection;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ReplicationSourceReference getReference() {
        return reference;
    }

    @Override
    public String getName() {
        return collection.getObjectName().name;
    }

    public ReplicationQueue getReplicationQueue() {
        return replicationQueue;
    }

    @Override
    public NameManager.ObjectName getObjectName() {
        return collection.getObjectName();
    }

    public ReplicationQueue.ReplicationQueueSettings getReplicationQueueSettings() {
        return replicationQueueSettings;
    }

    public void setReplicationQueueSettings(ReplicationQueue.ReplicationQueueSettings replicationQueueSettings) {
        this.replicationQueueSettings = replicationQueueSettings;
    }

    public void setReplicationSourceSettings(ReplicationSourceSettings replicationSourceSettings) {
        this.replicationSourceSettings = replicationSourceSettings;
    }

    public ReplicationSourceSettings getReplicationSourceSettings() {
        return replicationSourceSettings;
    }

    /**
     * Sets both ids, so a later rollback cannot reset below this value.
     */
    public void setInitReplicationId(long replicationId) {
        this.replicationId.set(replicationId);
        this.committedReplicationId.set(replicationId);
    }

    /**
     * May include an id reserved by an uncommitted transaction; getCommittedReplicationId gives
     * the last committed one.
     */
    public long getReplicationId() {
        return this.replicationId.get();
    }

    public long getCommittedReplicationId() {
        return this.committedReplicationId.get();
    }

    public void setInitVersion(int version) {
        this.version.set(version);
    }

    public int getVersion() {
        return this.version.get();
    }

    /**
     * Attaches replica to the replication source or updates it.
     *
     * @param request Replication Request w/ replica details
     */
    public void attachOrUpdateReplica(final ReplicationRequest request) throws ReplicationException {
        // Each of the following steps can end with an exception: fail at once while an alter holds
        // the write lock; detach when the source table schema changed since the replica's
        // timestamp, where -1 skips the check; update the SOURCE_REPLICAS row and detach when none
        // matched; cache the pairing; resolve the replica's request consumer; attach it to the
        // queue or to syncReplicaInfo; and re-read the pairing to catch a concurrent evict.
        if (!alterReadLock.tryLock()) {
            throw new ReplicationException(ReplicationErrorCode.ALTER_IS_IN_PROGRESS,
                    "Replication source alter is in progress.");
        }
        try {
            trace(Trace.Level.DEBUG, "Attaching or updating replica {}...", request.getReplicaEntityName());
            if (request.getSourceTableSchemaChangeTimestamp() != -1 &&
                    request.getSourceTableSchemaChangeTimestamp() !=
                            collection.getBaseTable().tableSchemaChangeTimestamp) {
                // if schema changed - detach replica and throw exception
                detachReplica(request, false);
                throw new ReplicationException(
                        ReplicationErrorCode.SOURCE_TABLE_SCHEMA_CHANGED,
                        "Source table schema has been changed. Reattach is required.");
            }
            int updateCount = replicationManager.executeInManagerOrRequestSession(request.getSession(), (session) ->
                    updateSourceReplicasTable(session, request)
            );
            // A count of 0 means no SOURCE_REPLICAS row matches this source and replica.
            if (updateCount == 0) {
                detachReplica(request, false);
                throw new ReplicationException(
                        ReplicationErrorCode.SOURCE_AND_REPLICA_NOT_PAIRED,
                        "Source and replica not paired.");
            }
            // The cache is updated before the consumer lookup, so a REPLICA_CONSUMER_NOT_FOUND
            // failure still leaves the pairing cached.
            pairedReplicasInfo.addReplica(request);
            ReplicationQueue replicationQueue = this.replicationQueue; // local cache for null-safe & thread-safe
            if (replicationQueue != null) {
                // run cleanup
                replicationManager.enqueueMonitorAction(
                        new ReplicationManager.CleanupReplicationQueue(replicationQueue));
            }

            RequestConsumerReference replicaRequestConsumer = replicationManager.lookupReplicaConsumer(
                    request.getReplicaEntityName().getNodeName(),
                    request.getReplicaEntityName().getDataspaceType(),
                    request.getReplicaEntityName().getDataspaceName(),
                    request.getReplicaEntityName().getSourceOrReplicaName());
            if (replicaRequestConsumer == null) {
                throw new ReplicationException(ReplicationErrorCode.REPLICA_CONSUMER_NOT_FOUND,
                        "Unable to resolve replica '" + request.getReplicaEntityName().getSourceOrReplicaName()
                                + "' request consumer. ");
            }
            if (replicationQueue != null) {
                replicationQueue.attachOrUpdateReplica(request, replicaRequestConsumer);
            } else {
                synchronized (syncReplicaInfo) {
                    // Metrics are created for a first attach or when they were cleared, and are
                    // kept when a replica is already named.
                    if (syncReplicaInfo.getEntityName() == null || syncReplicaInfo.metrics == null) {
                        syncReplicaInfo.setMetrics(createDeliveryMetrics());
                    }
                    syncReplicaInfo.setEntityName(request.getReplicaEntityName());
                    syncReplicaInfo.setRequestConsumerReference(replicaRequestConsumer);
                    // May raise a state-change advisory if the state or the suspended flag
                    // differs.
                    syncReplicaInfo.setReplicaStateAndSuspended(request.getReplicaState(), request.isSuspended());
                    syncReplicaInfo.setRetryCount(request.getRetryCount());
                }
            }

            // check on concurrency with evict
            List<ReplicaInfo> infos = replicationManager.executeInManagerOrRequestSession(request.getSession(), (session) ->
                    listPairedReplicas(session, request.getReplicaEntityName())
            );
            // An evict between the update above and this point deletes the row; the replica is
            // then detached with removal.
            if (infos.size() == 0) {
                // have been evicted by concurrent evictReplica
                detachReplica(request, true);
                throw new ReplicationException(
                        ReplicationErrorCode.SOURCE_AND_REPLICA_NOT_PAIRED,
                        "Source and replica is evicted.");
            }

            // Refreshes the manager's source reference after a successful attach.
            replicationManager.addSourceReference(this);
        } finally {
            alterReadLock.unlock();
        }
    }

    /**
     * Detaches each attached replica without removal and with timestamp -1, which skips the
     * timestamp check.
     */
    public void detachAllReplicas(Session requestSession) {
        trace(Trace.Level.DEBUG, "Detaching all replicas");
        List<ReplicaInfo> replicas = listAttachedReplicas();
        for (ReplicaInfo replica : replicas) {
            detachReplica(replica.getReplicaEntityName(), requestSession, false, -1);
        }
    }

    /**
     * A null dataspaceName matches every replica on the node; each match is detached without
     * removal using the given timestamp.
     */
    public void detachAllReplicasFromDataspace(String nodeName, String dataspaceType, String dataspaceName,
                                               boolean withRemove, long timestamp) {
        trace(Trace.Level.DEBUG, "Detaching all replicas from dataspace {}://{}.{}. Timestamp: {}.",
                nodeName, dataspaceType, dataspaceName, timestamp);
        List<ReplicaInfo> replicas = listAttachedReplicas();
        for (ReplicaInfo replica : replicas) {
            if (replica.getReplicaEntityName().getNodeName().equals(nodeName) &&
                    (dataspaceName == null || (replica.getReplicaEntityName().getDataspaceType().equals(dataspaceType) &&
                            replica.getReplicaEntityName().getDataspaceName().equals(dataspaceName)))) {
                detachReplica(replica.getReplicaEntityName(), null, false, timestamp);
            }
        }
    }

    /**
     * Matches the attached replicas with equalsNoCollection and detaches each match with the given
     * options.
     */
    public void detachReplicaIfAttached(ReplicationEntityName replicaEntityName, Session requestSession,
                                        boolean withRemove, long timestamp) {
        trace(Trace.Level.DEBUG, "Detaching replica {} if attached. Timestamp: {}.", replicaEntityName, timestamp);
        List<ReplicaInfo> replicas = listAttachedReplicas();
        for (ReplicaInfo replica : replicas) {
            if (replica.getReplicaEntityName().equalsNoCollection(replicaEntityName)) {
                detachReplica(replicaEntityName, requestSession, withRemove, timestamp);
            }
        }
    }

    public void detachReplica(final ReplicationRequest request, boolean withRemove) {
        detachReplica(request.getReplicaEntityName(), request.getSession(), withRemove, -1);
    }

    /**
     * In asynchronous mode, the queue reports whether it detached the replica, and its
     * acknowledged data is then cleaned up. In synchronous mode, the named replica is detached
     * only when the timestamp is -1 or later than its last update. Example: with the last update
     * at 1000, a request stamped 900 changes nothing, while one stamped 1100 clears the consumer
     * and sets INACTIVE, or DROPPED with removal, which also clears the name and metrics.
     */
    public void detachReplica(final ReplicationEntityName replicaEntityName, Session requestSession,
                              boolean withRemove, long timestamp) {
        if (!alterReadLock.tryLock()) {
            throw new ReplicationException(ReplicationErrorCode.ALTER_IS_IN_PROGRESS,
                    "Replication source alter is in progress.");
        }
        try {
            trace(Trace.Level.DEBUG, "Detaching replica {} with remove: {}. Timestamp: {}.",
                    replicaEntityName, withRemove, timestamp);
            boolean detached = false;
            if (replicationQueue != null) {
                // detaching replica if there is replica w/ replicaEntityName
                detached = replicationQueue.detachReplica(replicaEntityName, timestamp, withRemove);
                // run cleanup
                replicationManager.executeInManagerOrRequestSession(requestSession, (session) ->
                        replicationQueue.deleteAcknowledgedDataFromReplicationQueue(session, null));
            } else {
                synchronized (syncReplicaInfo) {
                    if (syncReplicaInfo.getEntityName() != null &&
                            syncReplicaInfo.getEntityName().equalsNoCollection(replicaEntityName) &&
                            (timestamp == -1 || timestamp > syncReplicaInfo.getUpdateTimestamp())) {
                        syncReplicaInfo.setRequestConsumerReference(null);
                        syncReplicaInfo.setReplicaState(withRemove ? ReplicaState.DROPPED : ReplicaState.INACTIVE);
                        if (withRemove) {
                            syncReplicaInfo.setEntityName(null);
                            syncReplicaInfo.setMetrics(null);
                        }
                        detached = true;
                    } else if (syncReplicaInfo.getEntityName() == null) {
                        detached = true;
                    }
                }
            }
            // Removal deletes the SOURCE_REPLICAS row and the cache entry; a plain detach marks
            // the row INACTIVE and keeps the pairing.
            if (detached) {
                if (withRemove) {
                    replicationManager.executeInManagerOrRequestSession(requestSession, (session) ->
                            removeFromSourceReplicasTable(session, replicaEntityName));
                    pairedReplicasInfo.removeReplica(replicaEntityName);
                } else {
                    replicationManager.executeInManagerOrRequestSession(requestSession, (session) ->
                            detachFromSourceReplicasTable(session, replicaEntityName));
                }
            }
        } finally {
            alterReadLock.unlock();
        }
    }

    /**
     * Removes data from source_replicas for replicas and from paired replicas cache.
     *
     * @param replicaEntityName Replica data
     * @param requestSession    Optional session that was used in request
     */
    public void evictReplica(final ReplicationEntityName replicaEntityName, Session requestSession) {
        // The row delete is passed a null request session, while the later queue cleanup uses
        // requestSession. detachReplica takes the read lock again on the same thread, which
        // tryLock allows while no other thread holds the write lock.
        if (!alterReadLock.tryLock()) {
            throw new ReplicationException(ReplicationErrorCode.ALTER_IS_IN_PROGRESS,
                    "Replication source alter is in progress.");
        }
        try {
            trace(Trace.Level.DEBUG, "Evicting replica {}.", replicaEntityName);
            replicationManager.executeInManagerOrRequestSession(null, (session) ->
                    removeFromSourceReplicasTable(session, replicaEntityName)
            );
            pairedReplicasInfo.removeReplica(replicaEntityName);
            detachReplica(replicaEntityName, requestSession, true, -1);
            if (replicationQueue != null) {
                // remove acknowledged replication data
                replicationQueue.deleteAcknowledgedDataFromReplicationQueue(
                        requestSession, null);
            }
            replicationManager.updateSourceReplicasReference(this, requestSession);
        } finally {
            alterReadLock.unlock();
        }
    }

    /**
     * Returns replicas that are attached or switched to state.
     *
     * @return List of ReplicaInfo
     */
    public List<ReplicaInfo> listAttachedReplicas() {
        // Returns an empty list instead of blocking while another thread holds the alter write
        // lock. alterReplicationSource itself gets the real list, because the holder of the write
        // lock may also take the read lock. In synchronous mode the list has at most one entry,
        // built from syncReplicaInfo.
        List<ReplicaInfo> result = new ArrayList<>();
        if (!alterReadLock.tryLock()) {
            return result;
        }
        try {
            synchronized (syncReplicaInfo) {
                if (replicationQueue != null) {
                    result.addAll(replicationQueue.listAttachedReplicas());
                } else {
                    if (syncReplicaInfo.entityName != null) {
                        result.add(new ReplicaInfo(syncReplicaInfo.getEntityName(),
                                syncReplicaInfo.getReplicaState(),
                                syncReplicaInfo.isSuspended(),
                                syncReplicaInfo.getReplicationId()));
                    }
                }
                return result;
            }
        } finally {
            alterReadLock.unlock();
        }
    }

    /**
     * Returns paired replicas from SOURCE_REPLICAS and attached replicas.
     *
     * @param session session to use
     * @return list of paired replicas
     */
    public List<ReplicaInfo> listReplicas(Session session) {
        // Merges registry rows with live state. A row whose replica is attached is replaced by the
        // attached info; otherwise its state is cleared to null unless it is EVICTED. Attached
        // replicas without a registry row are left out. Example: rows A and B with only A attached
        // give A's live info and B with a null state.
        List<ReplicaInfo> allReplicasInfo = listPairedReplicas(session);
        List<ReplicaInfo> attachedReplicas = listAttachedReplicas();
        List<ReplicaInfo> result = new ArrayList<>();
        for (ReplicaInfo replicaInfo : allReplicasInfo) {
            boolean attached = false;
            for (ReplicaInfo attachedReplica : attachedReplicas) {
                if (attachedReplica.getReplicaEntityName().equalsNoCollection(replicaInfo.getReplicaEntityName())) {
                    result.add(attachedReplica);
                    attached = true;
                    break;
                }
            }
            if (!attached) {
                if (replicaInfo.getState() != ReplicaState.EVICTED) {
                    replicaInfo.setState(null); // stays only for EVICTED info
                }
                result.add(replicaInfo);
            }
        }
        return result;
    }

    /**
     * Asks each replica's node whether the replica still exists. The timestamp is taken before the
     * request, so in synchronous mode a re-attach that lands while the request is in flight is
     * newer, and the resulting detach is ignored. A replica reported missing is detached with
     * removal, an existing one refreshes the cached key, an unreachable manager leads to a detach
     * without removal, and other errors are only logged.
     */
    public void checkSourceReplicas(Session session) {
        List<ReplicaInfo> allReplicas = listReplicas(session);
        for (ReplicaInfo replicaInfo : allReplicas) {
            long requestTimestamp = System.currentTimeMillis();
            ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.CHECK_REPLICA_EXISTS);
            request.setReplicaEntityName(replicaInfo.getReplicaEntityName());
            // A known live state is sent along, while a null or EVICTED state is sent as null.
            if (replicaInfo.getState() != null && replicaInfo.getState() != ReplicaState.EVICTED) {
                request.setReplicaState(replicaInfo.getState());
                request.setSuspended(replicaInfo.isSuspended());
            } else {
                request.setReplicaState(null);
            }
            try {
                ReplicationResponse response = replicationManager.sendReplicationManagementRequest(request,
                        replicaInfo.getReplicaEntityName());
                if (response.isOk()
                        && response.getReplicaInfo() != null) {
                    if (response.getReplicaInfo().isNotExists()) {
                        trace(Trace.Level.DEBUG, "WARNING: Replica {} is not present in target dataspace. " +
                                        "Detaching and unpair it from source..",
                                replicaInfo.getReplicaEntityName());
                        detachReplica(replicaInfo.getReplicaEntityName(), session, true, requestTimestamp);
                        replicationManager.updateSourceReplicasReference(this, session);
                    } else {
                        pairedReplicasInfo.addReplica(response.getReplicaInfo());
                    }
                }
            } catch (ReplicationException exception) {
                if (exception.getCode() == ReplicationErrorCode.REPLICATION_MANAGER_NOT_REACHABLE) {
                    // if node is not reachable
                    trace(Trace.Level.DEBUG, "WARNING: Replication manager not reachable. " +
                            "Detaching replica: " + replicaInfo.getReplicaEntityName() + ".");
                    if (Trace.isDebugEnabled(this.getClass()))
                    {
                        Trace.logException(this, exception, true);
                    }
                    detachReplica(replicaInfo.getReplicaEntityName(), session, false, requestTimestamp);
                    replicationManager.updateSourceReplicasReference(this, session);
                } else {
                    Trace.logException(this, exception, false);
                }
            } catch (Exception exception) {
                Trace.logException(this, exception, false);
            }
        }
    }

    /**
     * Notifies every registry pairing, whether attached or not.
     */
    public void sendSourceUpdatedForPairedReplicas(Session session) {
        trace(Trace.Level.DEBUG, "Sending source is updated to attached replicas.");
        // send source updated for paired replicas
        List<ReplicaInfo> replicas = listPairedReplicas(session);
        for (ReplicaInfo replicaInfo : replicas) {
            sendSourceUpdatedForReplica(session, replicaInfo.getReplicaEntityName());
        }
    }

    /**
     * Passes 2000 as the timeout and swallows any failure.
     */
    public void sendSourceUpdatedForReplica(Session session, ReplicationEntityName replicaEntityName) {
        trace(Trace.Level.DEBUG, "Sending source is updated to replica {}.", replicaEntityName);
        ReplicationRequest request =
                new ReplicationRequest(ReplicationRequest.RequestType.SOURCE_FOR_REPLICA_IS_UPDATED);
        request.setReplicaEntityName(replicaEntityName);
        try {
            replicationManager.sendReplicationManagementRequest(request, replicaEntityName, 2000);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the registry row for the replica. Failures while listing become INTERNAL_ERROR, but
     * the NOT_PAIRED exception for a missing row is thrown after the try, so it is not wrapped.
     */
    public ReplicaInfo checkReplicaIsPairedWithSource(ReplicationRequest request) throws ReplicationException {
        try {
            trace(Trace.Level.DEBUG, "Checking paired replicas for replica {}.", request.getReplicaEntityName());
            List<ReplicaInfo> infos = replicationManager.executeInManagerOrRequestSession(request.getSession(), (session) ->
                    listPairedReplicas(session)
            );
            trace(Trace.Level.DEBUG, "Paired replicas: {}.",
                    infos.stream().map(r -> r.getReplicaEntityName()).collect(Collectors.toList()));
            for (ReplicaInfo replicaInfo : infos) {
                if (replicaInfo.getReplicaEntityName().equalsNoCollection(request.getReplicaEntityName())) {
                    return replicaInfo;
                }
            }
        } catch (Exception ex) {
            Trace.logException(this, ex, true);
            throw new ReplicationException(ReplicationErrorCode.INTERNAL_ERROR, "Internal Error: " + ex.getMessage());
        }
        throw new ReplicationException(ReplicationErrorCode.SOURCE_AND_REPLICA_NOT_PAIRED,
                "Replica is not paired with replication source. Recreate replica to pair again.");
    }

    /**
     * Writes a new pairing. A synchronous source refuses any second row, even for the same
     * replica, while an asynchronous one refuses only a replica that is already paired. Example: a
     * SYNC source with one row rejects every request with SOURCE_ALREADY_PAIRED. The row is
     * inserted before the cache is updated, so a failed insert leaves the cache unchanged.
     */
    public void addReplicaToSource(ReplicationRequest request) throws ReplicationException {
        if (!alterReadLock.tryLock()) {
            throw new ReplicationException(ReplicationErrorCode.ALTER_IS_IN_PROGRESS,
                    "Replication source alter is in progress.");
        }
        try {
            trace(Trace.Level.DEBUG, "Adding replica {} to source.", request.getReplicaEntityName());
            List<ReplicaInfo> infos = replicationManager.executeInManagerOrRequestSession(
                    request.getSession(), (session) ->
                            listPairedReplicas(session)
            );
            if (infos.size() > 0 && replicationSourceSettings.sync) {
                // sync source can be paired w/ 1 replica
                throw new ReplicationException(ReplicationErrorCode.SOURCE_ALREADY_PAIRED,
                        "Synchronous replication source '" + getReplicationEntityName().toString()
                                + "' is already paired with replica '"
                                + infos.get(0).getReplicaEntityName().toString()
                                + "'. Synchronous source can be paired with one replica only.");
            } else {
                // check for already paired and exit
                for (ReplicaInfo replicaIndo : infos) {
                    if (replicaIndo.getReplicaEntityName().equalsNoCollection(request.getReplicaEntityName())) {
                        throw new ReplicationException(ReplicationErrorCode.SOURCE_ALREADY_PAIRED,
                                "Replication source '" + getReplicationEntityName().toString()
                                        + "' is already paired with this replica '"
                                        + replicaIndo.getReplicaEntityName().toString()
                                        + "'. Unlink them first.");
                    }
                }
            }
            replicationManager.executeInManagerOrRequestSession(request.getSession(), (session) ->
                    insertSourceReplicaRecord(session, request)
            );
            pairedReplicasInfo.addReplica(request);
        } finally {
            alterReadLock.unlock();
        }
    }

    /**
     * Reads every SOURCE_REPLICAS row of this source; positions 0 to 6 follow the select list. The
     * collection part of each replica name is null, and a state that is null or, after
     * upper-casing, not a ReplicaState name becomes INACTIVE. Errors are thrown as the result's
     * exception or as a DataspaceException.
     */
    private List<ReplicaInfo> listPairedReplicas(Session session) {
        // select from SOURCE_REPLICAS
        Result result = session.executeDirectStatement("select" +
                " REPLICA_NODE," +
                " REPLICA_DATASPACE_TYPE," +
                " REPLICA_DATASPACE_NAME," +
                " REPLICA_NAME," +
                " REPLICATION_ID," +
                " PRIMARY_KEY," +
                " STATE " +
                "from RDS.SOURCE_REPLICAS" +
                " where " +
                " SOURCE_DATASPACE_TYPE = '" + dataspace.getType() + "'" +
                " and " +
                " SOURCE_DATASPACE_NAME = '" + dataspace.getName() + "'" +
                " and SOURCE_NAME = '" + getName() + "'");
        if (result.isError()) {
            throw result.getException() != null ? result.getException() :
                    new DataspaceException("Failed to select from SOURCE_REPLICAS table.");
        }
        List<ReplicaInfo> replicas = new ArrayList<>();
        RowSetNavigator navigator = result.getNavigator();
        while (navigator.next()) {
            Object[] current = navigator.getCurrent();
            ReplicaInfo info = new ReplicaInfo(
                    new ReplicationEntityName((String) current[0], (String) current[1],
                            (String) current[2], (String) current[3], null), false);
            info.setReplicationId((Long) current[4]);
            info.setSourceEnabled(enabled);
            info.setPrimaryKey(intArrayToList((Object[]) current[5]));
            try {
                info.setState(ReplicaState.valueOf(((String) current[6]).toUpperCase()));
            } catch (Exception ex) {
                info.setState(ReplicaState.INACTIVE);
            }
            replicas.add(info);
        }
        return replicas;
    }


    /**
     * Parameterized lookup of one exact pairing, dataspace types included; only the replication id
     * and the key are filled. attachOrUpdateReplica uses an empty result to detect a concurrent
     * evict.
     */
    private List<ReplicaInfo> listPairedReplicas(Session session, ReplicationEntityName replicaEntityName) {
        // select from SOURCE_REPLICAS
        Result result = executeWithArguments(session, "select" +
                " REPLICATION_ID," +
                " PRIMARY_KEY " +
                "from RDS.SOURCE_REPLICAS" +
                " where " +
                " SOURCE_DATASPACE_TYPE = ?" +
                " and " +
                " SOURCE_DATASPACE_NAME = ?" +
                " and SOURCE_NAME = ?" +
                " and REPLICA_NODE = ?" +
                " and " +
                " REPLICA_DATASPACE_TYPE = ?" +
                " and " +
                " REPLICA_DATASPACE_NAME = ?" +
                " and " +
                " REPLICA_NAME = ?",
                String.valueOf(dataspace.getType()),
                dataspace.getName(),
                getName(),
                replicaEntityName.getNodeName(),
                replicaEntityName.getDataspaceType(),
                replicaEntityName.getDataspaceName(),
                replicaEntityName.getSourceOrReplicaName());
        if (result.isError()) {
            throw result.getException() != null ? result.getException() :
                    new DataspaceException("Failed to select from SOURCE_REPLICAS table.");
        }
        List<ReplicaInfo> replicas = new ArrayList<>();
        RowSetNavigator navigator = result.getNavigator();
        while (navigator.next()) {
            Object[] current = navigator.getCurrent();
            ReplicaInfo info = new ReplicaInfo(replicaEntityName, false);
            info.setReplicationId((Long) current[0]);
            info.setPrimaryKey(intArrayToList((Object[]) current[1]));
            replicas.add(info);
        }
        return replicas;
    }

    /**
     * Compiles the SQL on every call and binds params positionally.
     */
    private Result executeWithArguments(Session session, String sql, Object... params) {
        Statement statement = session.compileStatement(sql);
        return session.executeCompiledStatement(statement, params);
    }

    /**
     * Returns null for null input, otherwise a new list in array order.
     */
    public static List<Integer> intArrayToList(int[] values) {
        if (values == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * Same for array column values; each element is cast to Integer.
     */
    public static List<Integer> intArrayToList(Object[] values) {
        if (values == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (Object value : values) {
            list.add((Integer) value);
        }
        return list;
    }

    /**
     * Marks the pairing INACTIVE and stamps LAST_MODIFIED, matching on the source dataspace name
     * and source name plus the replica node, dataspace name and replica name; returns the updated
     * row count.
     */
    private int detachFromSourceReplicasTable(Session session, ReplicationEntityName replicaEntityName) {
        trace(Trace.Level.DEBUG, "Detaching replica {} from source-replicas table.", replicaEntityName);
        Result result = executeWithArguments(session,
                "update RDS.SOURCE_REPLICAS set STATE = 'INACTIVE', LAST_MODIFIED=now() " +
                        "where  SOURCE_DATASPACE_NAME = ? " +
                        "and SOURCE_NAME = ? " +
                        "and REPLICA_NODE = ? " +
                        "and REPLICA_DATASPACE_NAME = ? " +
                        "and REPLICA_NAME = ?",
                dataspace.getName(),
                getName(),
                replicaEntityName.getNodeName(),
                replicaEntityName.getDataspaceName(),
                replicaEntityName.getSourceOrReplicaName());
        return result.getUpdateCount();
    }

    /**
     * Adds replica to SOURCE_REPLICAS.
     */
    private int insertSourceReplicaRecord(Session session, ReplicationRequest request) throws ReplicationException {
        // The eight placeholders are bound to dataspace type, dataspace name, source name, replica
        // node, upper-cased replica dataspace type, replica dataspace name, replica name and
        // state; the id, now() and the key are written into the text. The key uses the list's
        // string form, so [0, 2] becomes ARRAY[0, 2], and a null key writes null. Errors, whether
        // returned or thrown while reading the result, become an INTERNAL_ERROR
        // ReplicationException.
        Result result = executeWithArguments(session,
                "insert into RDS.SOURCE_REPLICAS values(" +
                        "?, " +
                        "?, " +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        request.getReplicationId() + ", " +
                        "now()," +
                        (request.getPrimaryKey() != null ? "ARRAY" + request.getPrimaryKey() : "null") + ")",
                String.valueOf(dataspace.getType()),
                dataspace.getName(),
                request.getSourceName(),
                request.getReplicaEntityName().getNodeName(),
                request.getReplicaEntityName().getDataspaceType().toUpperCase(),
                request.getReplicaEntityName().getDataspaceName(),
                request.getReplicaEntityName().getSourceOrReplicaName(),
                request.getReplicaState().name());

        String errorMessage = null;
        try {
            if (result.isError()) {
                if (result.getException() != null) {
                    errorMessage = Utils.formatExceptionWithUnrepeatedCauses(result.getException());
                } else {
                    errorMessage = "Insert failed.";
                }
            }
        } catch (Exception exception) {
            errorMessage = Utils.formatExceptionWithUnrepeatedCauses(exception);
        }
        if (errorMessage != null) {
            errorMessage = "Failed to pair source '" + getReplicationEntityName().toString()
                    + "' and replica '" + request.getReplicaEntityName().toString()
                    + "'. " + errorMessage;
            throw new ReplicationException(ReplicationErrorCode.INTERNAL_ERROR, errorMessage);
        }
        return result.getUpdateCount();
    }

    /**
     * Updates replica state and replicationId in SOURCE_REPLICAS table.
     *
     * @return number of updated rows
     */
    private int updateSourceReplicasTable(Session session, ReplicationRequest request) {
        // An id of -2 keeps the stored value by writing REPLICATION_ID = REPLICATION_ID, and a
        // null key keeps PRIMARY_KEY. Example: id 57 and key [1] write REPLICATION_ID = 57 and
        // PRIMARY_KEY=ARRAY[1]. Errors and zero matches are only logged; attachOrUpdateReplica
        // treats a count of 0 as an unpaired replica.
        Result result = executeWithArguments(session,
                "update RDS.SOURCE_REPLICAS set STATE = ?, " +
                        "LAST_MODIFIED=now(), " +
                        "REPLICATION_ID = " + String.valueOf(request.getReplicationId() != -2 ? request.getReplicationId() : "REPLICATION_ID") + ", " +
                        " PRIMARY_KEY=" + (request.getPrimaryKey() != null ? "ARRAY" + request.getPrimaryKey() : "PRIMARY_KEY") + " " +
                        "where  SOURCE_DATASPACE_NAME = ? " +
                        "and SOURCE_NAME = ? " +
                        "and REPLICA_NODE = ? " +
                        "and REPLICA_DATASPACE_NAME = ? " +
                        "and REPLICA_NAME = ?",
                request.getReplicaState().name(),
                dataspace.getName(),
                getName(),
                request.getReplicaEntityName().getNodeName(),
                request.getReplicaEntityName().getDataspaceName(),
                request.getReplicaEntityName().getSourceOrReplicaName());
        if (result.isError()) {
            dataspace.logError("ERROR: unable to update replica '" + request.getReplicaEntityName()
                    + "' state and replicationId for source '" + getName() + "'. " +
                    (result.getException() != null ? Utils.formatException(result.getException()) : ""));
        }
        if (result.getUpdateCount() == 0) {
            dataspace.logError("ERROR: unable to update replica '" + request.getReplicaEntityName()
                    + "' state and replicationId for source '" + getName() + "'.");
        }
        return result.getUpdateCount();
    }

    /**
     * Deletes the pairing row; errors are logged and the update count is returned.
     */
    private int removeFromSourceReplicasTable(Session session, ReplicationEntityName replicaEntityName) {
        trace(Trace.Level.DEBUG, "Removing replica {} from source-replicas table.", replicaEntityName);
        Result result = executeWithArguments(session,
                "delete from RDS.SOURCE_REPLICAS " +
                        "where SOURCE_DATASPACE_NAME = ? " +
                        " and SOURCE_NAME = ? " +
                        "and REPLICA_NODE = ? " +
                        "and REPLICA_DATASPACE_NAME = ? " +
                        "and REPLICA_NAME = ?",
                dataspace.getName(),
                getName(),
                replicaEntityName.getNodeName(),
                replicaEntityName.getDataspaceName(),
                replicaEntityName.getSourceOrReplicaName());
        if (result.isError()) {
            dataspace.logError("ERROR: unable to remove replica '" + replicaEntityName
                    + "' meta data for source '" + getName() + "'. " +
                    (result.getException() != null ? Utils.formatException(result.getException()) : ""));
        }
        return result.getUpdateCount();
    }

    /**
     * Used to update replicationId in metadata after commit,
     * Note: we use same Statement object in different Session objects
     * for avoiding multiple read/parse/compile.
     */
    protected void updateSourceReplicasReplicationId(Session session,
                                                     ReplicationEntityName replicaEntityName, Long replicationId) {
        // Synchronizes on the statement because its compiled object is shared by sessions. Tries
        // up to 10 times, retrying on error results and on logged exceptions, and logs the last
        // error.
        synchronized (updateSourceReplicas) {
            int count = 0;
            Result result = null;
            while (count < 10) {
                try {
                    count++;
                    result = updateSourceReplicasReplicationIdInternal(session,
                            replicaEntityName, replicationId, updateSourceReplicas);
                    if (result.isError()) {
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    Trace.logException(this, e, true);
                }
            }
            if (result.isError()) {
                dataspace.logError("Unable to update source-replicas '" + replicaEntityName
                        + "' for source '" + entityName + "'. " + count + " attempts have been done."
                        + (result.getException() != null ?
                        Utils.formatExceptionWithUnrepeatedCauses(result.getException()) : ""));
            }
        }
    }

    /**
     * The parameter order follows the statement compiled in compile. As in
     * updateReplicationSourceOnCommit, the idle-session test chooses between a standalone
     * execution and a run inside the session's current context.
     */
    private Result updateSourceReplicasReplicationIdInternal(Session session, ReplicationEntityName replicaEntityName,
                                                             Long replicationId, Statement statement) {
        Object[] params =
                new Object[]{
                        replicationId,
                        getObjectName().schema.name,
                        getName(),
                        replicaEntityName.getNodeName(),
                        replicaEntityName.getDataspaceName(),
                        replicaEntityName.getSourceOrReplicaName()};

        if (!session.isInMidTransaction()
                && !session.executingReplication && session.getCurrentStatementCounter() == 0
                && session.sessionContext.depth == 0) {
            return session.executeCompiledStatement(statement, params);
        } else {
            session.sessionContext.pushDynamicArgumentsWithRowActionList(params);
            try {
                return statement.execute(session);
            } finally {
                session.redoAction = false;   // let not do & undo in SP if we already OK
                session.sessionContext.popWithWithRowActionList();
            }
        }
    }

    /**
     * Asynchronous sources report the queue's errors; synchronous ones return a snapshot of the
     * single replica's errors, so callers cannot change the live counters.
     */
    public ReplicationError getReplicationErrors() {
        ReplicationQueue replicationQueue = this.replicationQueue;
        if (replicationQueue != null) {
            return replicationQueue.getReplicationErrors();
        } else if (syncReplicaInfo.replicationError != null) {
            return syncReplicaInfo.replicationError.clone();
        }
        return new ReplicationError();
    }

    /**
     * Prefix example: [name,sync,enabled,42:41] shows the current and committed ids. It reads
     * replicationSourceSettings, so the settings must be set before any trace.
     */
    private void trace(Trace.Level level, String message, Object... args) {
        if (Trace.isEnabled(this.getClass(), level)) {
            Trace.log(this, level, "Replication source ["
                            + getReplicationEntityName() + ","
                            + (replicationSourceSettings.sync ? "sync" : "async") + ","
                            + (enabled ? "enabled" : "disabled") + ","
                            + getReplicationId() + ":" + getCommittedReplicationId() + "] : " + message,
                    args);
        }
    }

    /**
     * The advisory's id is the committed id the batch was built with, and the batch size in
     * records and bytes comes from the batch. Failures are only logged.
     */
    public void raiseTimeoutAdvisory(ReplicationEntityName replicaEntityName, long timeout, ReplicationDataBatch batch) {
        try {
            ReplicaTimeoutAdvisory advisory = new ReplicaTimeoutAdvisory();
            fillReplicaAdvisory(advisory, replicaEntityName, batch.getCurrentReplicationId());
            advisory.setTimeout(timeout);
            advisory.setBatchSize(batch.size());
            advisory.setBatchSizeInBytes(batch.getSizeInBytes());

            dataspace.raiseSystemAdvisory(advisory);
        } catch (Exception e) {
            trace(Trace.Level.ERROR, "Failed to send replica timeout advisory for replica {}."
                    , replicaEntityName.getFullName());
            Trace.logException(this, e, true);
        }
    }

    /**
     * Logs the change at INFO, then raises the advisory; failures to raise it are logged, not
     * thrown.
     */
    public void raiseReplicaStateChangeAdvisory(ReplicationEntityName replicaEntityName,
                                                ReplicaState replicaState, boolean isSuspended,
                                                long replicationId) {
        try {
            trace(Trace.Level.INFO, "Replica state changed: name: {}, state: {}, isSuspended: {}, replicationId: {}",
                    replicaEntityName.getFullNameNoDataspaceType(),
                    replicaState, isSuspended,
                    replicationId);
            ReplicaStateChangeAdvisory advisory = new ReplicaStateChangeAdvisory();
            fillReplicaAdvisory(advisory, replicaEntityName, replicationId);

            advisory.setSuspended(isSuspended);
            advisory.setReplicaState(replicaState);
            dataspace.raiseSystemAdvisory(advisory);
        } catch (Exception e) {
            trace(Trace.Level.ERROR, "Failed to send replica state change advisory for replica {}."
                    , replicaEntityName.getFullName());
            Trace.logException(this, e, true);
        }
    }

    /**
     * Used for source-level problems: the advisory names no replica and carries replicationId -3.
     */
    @Override
    public boolean raiseReplicationException(Throwable exception, boolean withExpiration) {
        raiseReplicationException(null, -3, exception, true);
        return withExpiration; // expiration is always applied here
    }

    /**
     * With expiration, the cache decides: a null MessageInfo means the message is suppressed and
     * false is returned; otherwise the advisory includes the cache's repeat information. Without
     * expiration, the advisory is raised every time.
     */
    public boolean raiseReplicationException(ReplicationEntityName replicaEntityName,
                                             long replicationId, Throwable exception, boolean withExpiration) {
        MessagesExpirationCache.MessageInfo messageInfo = null;
        if (withExpiration) {
            messageInfo = messagesExpirationCache.addMessage(
                    new ReplicationTarget.ExceptionMessage(exception));
            if (messageInfo == null) {
                return false;
            }
            raiseReplicationExceptionAdvisory(replicaEntityName, replicationId, exception, messageInfo);
        } else {
            raiseReplicationExceptionAdvisory(replicaEntityName, replicationId, exception, null);
        }
        return true;
    }

    /**
     * Logs at DEBUG, with or without a replica name, then raises the advisory; failures are
     * logged, not thrown.
     */
    private void raiseReplicationExceptionAdvisory(ReplicationEntityName replicaEntityName,
                                                   long replicationId, Throwable exception,
                                                   MessagesExpirationCache.MessageInfo messageInfo) {
        try {
            if (replicaEntityName != null) {
                trace(Trace.Level.DEBUG, "Replication exception caught for replica {}, " +
                                "replicationId: {}: {}. {}", replicaEntityName.getFullNameNoDataspaceType(),
                        replicationId, Utils.formatExceptionWithUnrepeatedCauses(exception),
                        messageInfo != null ? messageInfo.getRepeatedInfo() : "");
            } else {
                trace(Trace.Level.DEBUG, "Replication exception caught: {}. {}",
                        Utils.formatExceptionWithUnrepeatedCauses(exception),
                        messageInfo != null ? messageInfo.getRepeatedInfo() : "");
            }
            ReplicationExceptionAdvisory advisory = new ReplicationExceptionAdvisory();
            advisory.fillFromException(exception, messageInfo);
            fillReplicaAdvisory(advisory, replicaEntityName, replicationId);
            dataspace.raiseSystemAdvisory(advisory);
        } catch (Exception e) {
            trace(Trace.Level.ERROR, "Failed to send replication exception advisory.");
            Trace.logException(this, e, true);
        }
    }

    /**
     * The source fields always come from this source's name; the replica fields are set only when
     * a replica name is given.
     */
    private void fillReplicaAdvisory(AbstractReplicationAdvisory advisory,
                                     ReplicationEntityName replicaEntityName, long replicationId) {
        advisory.setOriginator("source");
        advisory.setSourceNodeName(getReplicationEntityName().getNodeName());
        advisory.setSourceDataspaceType(getReplicationEntityName().getDataspaceType());
        advisory.setSourceDataspaceName(getReplicationEntityName().getDataspaceName());
        advisory.setSourceName(getReplicationEntityName().getSourceOrReplicaName());
        if (replicaEntityName != null) {
            advisory.setReplicaNodeName(replicaEntityName.getNodeName());
            advisory.setReplicaDataspaceType(replicaEntityName.getDataspaceType());
            advisory.setReplicaDataspaceName(replicaEntityName.getDataspaceName());
            advisory.setReplicaName(replicaEntityName.getSourceOrReplicaName());
        }
        advisory.setReplicationId(replicationId);
    }

    /**
     * Registers global minimum and maximum tracking by delivery time and by network time.
     */
    public ReplicationDeliveryMetrics createDeliveryMetrics() {
        ReplicationDeliveryMetrics metrics = new ReplicationDeliveryMetrics();
        metrics.addGlobalMinMaxComparator("DELIVERY_TIME",
                (o1, o2) -> Long.compare(o1.getDeliveryTime(), o2.getDeliveryTime()));
        metrics.addGlobalMinMaxComparator("NETWORK_TIME",
                (o1, o2) -> Long.compare(o1.getNetworkTime(), o2.getNetworkTime()));
        return metrics;
    }

    /**
     * Keys are replica full names; in synchronous mode the map holds at most the single named
     * replica.
     */
    public Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> getReplicaMetricsReportMap() {
        Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> map = new HashMap<>();
        ReplicationQueue replicationQueue = this.replicationQueue;
        if (replicationQueue != null) {
            map.putAll(replicationQueue.getMetricsReportMap());
        } else {
            synchronized (syncReplicaInfo) {
                if (syncReplicaInfo.getEntityName() != null && syncReplicaInfo.metrics != null) {
                    map.put(syncReplicaInfo.getEntityName().getFullName(),
                            syncReplicaInfo.metrics.toReplicaMetricsReport());
                }
            }
        }
        return map;
    }

    public ReplicationSourceMetrics.ReplicationSourceMetricsReport getReplicationSourceMetricsReport() {
        return replicationSourceMetrics.toReplicationSourceMetricsReport();
    }

    /**
     * Resets the delivery metrics of the queue or of the sync replica, then the source's own
     * metrics.
     */
    public void resetMetrics() {
        ReplicationQueue replicationQueue = this.replicationQueue;
        if (replicationQueue != null) {
            replicationQueue.resetDeliveryMetrics();
        } else {
            synchronized (syncReplicaInfo) {
                if (syncReplicaInfo.getEntityName() != null && syncReplicaInfo.metrics != null) {
                    syncReplicaInfo.metrics.resetAll();
                }
            }
        }
        replicationSourceMetrics.resetAll();
    }

    /**
     * Missing values in the new settings are first filled from the current ones. When sync and
     * rollbackOnFailure stay the same, the queue is altered in place and the publisher is
     * restarted if a metric window changed. Otherwise the source must be disabled, SYNC allows at
     * most one pairing, and rollback needs SYNC. The method then claims the replication id,
     * waiting out any running transaction, and takes the alter write lock, so attach, detach and
     * evict fail at once while the queue or strategy is swapped.
     */
    public synchronized void alterReplicationSource(Session session,
                                                    ReplicationSourceSettings replicationSourceSettingsNew,
                                                    ReplicationQueue.ReplicationQueueSettings replicationQueueSettingsNew) {
        replicationSourceSettingsNew.mergeFrom(replicationSourceSettings);
        replicationQueueSettingsNew.mergeFrom(replicationQueueSettings);
        ReplicationSourceSettings replicationSourceSettingsUpdated = new ReplicationSourceSettings();
        ReplicationQueue.ReplicationQueueSettings replicationQueueSettingsUpdated = new ReplicationQueue.ReplicationQueueSettings();
        trace(Trace.Level.INFO, "ALTER: Start.");
        // During log replay, the queue and replicas are not reopened and replicas are not
        // notified.
        boolean processingLog = session.isProcessingLog() || session.isProcessingRecoveryLog();
        try {
            if (replicationSourceSettingsNew.sync == replicationSourceSettings.sync
                    && replicationSourceSettingsNew.rollbackOnFailure
                    == replicationSourceSettings.rollbackOnFailure) {
                if (replicationQueue != null) {
                    replicationQueue.alterReplicationQueue(replicationQueueSettingsNew);
                    replicationQueueSettingsUpdated.mergeFrom(replicationQueueSettingsNew);
                }
                if ((replicationSourceSettingsNew.publishMetricsTimeWindow
                        != replicationSourceSettings.publishMetricsTimeWindow)
                        || (replicationSourceSettingsNew.publishMetricsTimeWindowUnit
                        != replicationSourceSettings.publishMetricsTimeWindowUnit)
                        || (replicationSourceSettingsNew.publishMetricsUnitWindow
                        != replicationSourceSettings.publishMetricsUnitWindow)) {
                    trace(Trace.Level.INFO, "ALTER: Updating metrics settings...");
                    startPublisher(replicationSourceSettingsNew);
                    replicationSourceSettingsUpdated.publishMetricsTimeWindow
                            = replicationSourceSettingsNew.publishMetricsTimeWindow;
                    replicationSourceSettingsUpdated.publishMetricsTimeWindowUnit
                            = replicationSourceSettingsNew.publishMetricsTimeWindowUnit;
                    replicationSourceSettingsUpdated.publishMetricsUnitWindow
                            = replicationSourceSettingsNew.publishMetricsUnitWindow;
                }
            } else {
                if (isEnabled()) {
                    throw new DataspaceException(
                            "Replication source should be disabled " +
                                    "to alter sync and rollback on failure.");
                }
                if (replicationSourceSettingsNew.sync != replicationSourceSettings.sync
                        && replicationSourceSettingsNew.sync
                        && listPairedReplicas(session).size() > 1) {
                    throw new DataspaceException(
                            "Replication source should be paired with at most 1 replica to alter it to SYNC.");
                }
                if (replicationSourceSettingsNew.rollbackOnFailure
                        != replicationSourceSettings.rollbackOnFailure
                        && replicationSourceSettingsNew.rollbackOnFailure
                        && !replicationSourceSettingsNew.sync) {
                    throw new DataspaceException(
                            "Rollback on failure can be set for SYNC replication source only.");
                }
                // The id is claimed before the write lock, and both are released in the finally,
                // the id with rollback so the reserved id is given back. Example: committed 10,
                // the claim makes 11, and the release resets it to 10.
                lockReplicationIdForSession(session);
                alterWriteLock.lock();
                try {
                    if (replicationSourceSettingsNew.sync != replicationSourceSettings.sync) {
                        // Collected under the write lock; the read tryLock inside succeeds because
                        // this thread holds the write lock.
                        List<ReplicaInfo> attachedReplicas = listAttachedReplicas();
                        if (replicationQueue != null) {
                            trace(Trace.Level.INFO, "ALTER: Closing replication queue...");
                            replicationQueue.close();
                            trace(Trace.Level.INFO, "ALTER: Destroying replication queue...");
                            destroyReplicationQueue(session);
                            replicationQueue = null;
                        } else {
                            synchronized (syncReplicaInfo) {
                                trace(Trace.Level.INFO, "ALTER: Resetting SYNC replica info...");
                                syncReplicaInfo.reset();
                            }
                        }
                        trace(Trace.Level.INFO, "ALTER: Resetting strategy...");
                        strategy = null;

                        trace(Trace.Level.INFO, "ALTER: Compiling queue and strategy...");
                        compileQueue(session, replicationSourceSettingsNew, replicationQueueSettingsNew);
                        compileStrategy(session, replicationSourceSettingsNew);

                        trace(Trace.Level.INFO, "ALTER: Opening queue and strategy...");
                        if (!processingLog) {
                            openReplicationQueueAndReplicas(session);
                            replicationSourceSettings = replicationSourceSettingsNew;
                            replicationQueueSettings = replicationQueueSettingsNew;
                            // Only the first previously attached replica is re-attached; a failure
                            // is logged and the replica is left to attach later.
                            if (attachedReplicas.size() > 0) {
                                ReplicaInfo attachedReplica = attachedReplicas.get(0);
                                try {
                                    RequestConsumerReference replicaRequestConsumer = replicationManager.
                                            lookupReplicaConsumer(
                                                    attachedReplica.getReplicaEntityName().getNodeName(),
                                                    attachedReplica.getReplicaEntityName().getDataspaceType(),
                                                    attachedReplica.getReplicaEntityName().getDataspaceName(),
                                                    attachedReplica.getReplicaEntityName().getSourceOrReplicaName());
                                    if (replicaRequestConsumer == null) {
                                        throw new ReplicationException(ReplicationErrorCode.REPLICA_CONSUMER_NOT_FOUND,
                                                "Unable to resolve replica '"
                                                        + attachedReplica.getReplicaEntityName().getSourceOrReplicaName()
                                                        + "' request consumer. ");
                                    }

                                    if (replicationQueue != null) {
                                        replicationQueue.attachReplica(attachedReplica, replicaRequestConsumer);
                                    } else {
                                        synchronized (syncReplicaInfo) {
                                            syncReplicaInfo.setMetrics(createDeliveryMetrics());
                                            syncReplicaInfo.setEntityName(attachedReplica.getReplicaEntityName());
                                            syncReplicaInfo.setRequestConsumerReference(replicaRequestConsumer);
                                            syncReplicaInfo.setReplicaStateAndSuspended(
                                                    attachedReplica.getState(), attachedReplica.isSuspended());
                                            syncReplicaInfo.setRetryCount(attachedReplica.getRetryCount());
                                        }
                                    }
                                } catch (Exception exception) {
                                    trace(Trace.Level.ERROR,
                                            "ALTER: Failed to attach replica {}. Will be attached later.",
                                            attachedReplica.getReplicaEntityName());
                                    Trace.logException(this, exception, true);
                                }
                            }
                        }

                    } else if (replicationSourceSettingsNew.rollbackOnFailure
                            != replicationSourceSettings.rollbackOnFailure) {
                        // Same mode but a different rollback flag: only the strategy is rebuilt.
                        strategy = null;
                        compileStrategy(session, replicationSourceSettingsNew);
                    }
                    replicationSourceSettings = replicationSourceSettingsNew;
                    replicationQueueSettings = replicationQueueSettingsNew;
                } finally {
                    alterWriteLock.unlock();
                    // Runs even when the swap throws, so neither the lock nor the id stays held
                    // after an exception.
                    unlockReplicationIdForSession(session, true);
                }
                if (!processingLog) {
                    // send params to attached replicas
                    List<ReplicaInfo> allReplicas = listReplicas(session);
                    // Each pairing is sent the new mode; failed requests are logged, not retried.
                    for (ReplicaInfo replicaInfo : allReplicas) {
                        ReplicationRequest request = new ReplicationRequest(
                                ReplicationRequest.RequestType.UPDATE_REPLICA_PARAMS);
                        request.setReplicaEntityName(replicaInfo.getReplicaEntityName());
                        request.setAsync(!replicationSourceSettingsNew.sync);
                        request.setRollbackOnFailure(replicationSourceSettingsNew.rollbackOnFailure);
                        ReplicationResponse response = replicationManager.sendReplicationManagementRequest(
                                request, replicaInfo.getReplicaEntityName());
                        if (!response.isOk()) {
                            trace(Trace.Level.ERROR,
                                    "ALTER: Failed to send UPDATE_REPLICA_PARAMS request to replica {}.",
                                    replicaInfo.getReplicaEntityName());
                        }
                    }
                }
            }
        } finally {
            // The settings objects still differ from the new ones when the in-place path ran or
            // the swap threw before assigning them. The stored settings then become a merged copy.
            // sync follows whether a queue now exists. The batch timeout and the queue batch size,
            // interval and error interval come from the new values, and so do the metric windows
            // when they changed. Every other field comes from the current settings.
            if (replicationQueueSettings != replicationQueueSettingsNew
                    || replicationSourceSettings != replicationSourceSettingsNew) {
                replicationSourceSettingsUpdated.sync = replicationQueue == null;
                replicationSourceSettingsUpdated.batchTimeout = replicationSourceSettingsNew.batchTimeout;
                replicationQueueSettingsUpdated.batchInterval = replicationQueueSettingsNew.batchInterval;
                replicationQueueSettingsUpdated.batchIntervalError = replicationQueueSettingsNew.batchIntervalError;
                replicationQueueSettingsUpdated.batchSize = replicationQueueSettingsNew.batchSize;
                replicationSourceSettingsUpdated.mergeFrom(replicationSourceSettings);
                replicationQueueSettingsUpdated.mergeFrom(replicationQueueSettings);
                replicationSourceSettings = replicationSourceSettingsUpdated;
                replicationQueueSettings = replicationQueueSettingsUpdated;
            }
        }
        // Skipped during log replay.
        if (!processingLog) {
            replicationManager.addSourceReference(this);
        }
        trace(Trace.Level.INFO, "ALTER: Finish.");
    }

    /**
     * Converts the time window with its unit, so 5 with SECONDS gives 5000 ms, and installs a
     * callback that turns each completed window's aggregate into a
     * ReplicationSourceMetricAdvisory. Callback failures go through the expiring
     * raiseReplicationException; setup failures are raised without expiration and logged.
     */
    private void startPublisher(ReplicationSourceSettings replicationSourceSettings) {
        try {
            replicationSourceMetrics.setPublishMetricsParameters(
                    getReplicationEntityName().getFullName(),
                    replicationSourceSettings.publishMetricsTimeWindowUnit.toMillis(replicationSourceSettings.publishMetricsTimeWindow),
                    replicationSourceSettings.publishMetricsUnitWindow,
                    (metricsAggregator, info) -> {
                        try {
                            ReplicationSourceMetrics.ReplicationSourceMetricsReportFacet facet = metricsAggregator.toReport();
                            facet.setEndTime(info.getEndTime());
                            ReplicationSourceMetrics.ReplicationSourceMetricWindowReport report =
                                    new ReplicationSourceMetrics.ReplicationSourceMetricWindowReport(facet, info);

                            ReplicationSourceMetricAdvisory advisory = new ReplicationSourceMetricAdvisory();
                            advisory.setSourceDataspaceType(getReplicationEntityName().getDataspaceType());
                            advisory.setSourceDataspaceName(getReplicationEntityName().getDataspaceName());
                            advisory.setSourceName(getReplicationEntityName().getSourceOrReplicaName());
                            advisory.setReport(report);

                            dataspace.raiseSystemAdvisory(advisory);
                        } catch (Exception ex) {
                            if (raiseReplicationException(ex, true)) {
                                trace(Trace.Level.ERROR, "Failed to send replication metrics advisory");
                                Trace.logException(this, ex, true);
                            }
                        }
                    }
            );
        } catch (Exception exception) {
            raiseReplicationException(exception, false);
            trace(Trace.Level.ERROR, "Failed to start publisher.");
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Clears the publishing parameters with a null name, a null callback and zero windows.
     */
    private void stopPublisher() {
        if (replicationSourceMetrics != null) {
            replicationSourceMetrics.setPublishMetricsParameters(null,
                    0, 0, null);
        }
    }

    /**
     * Event-flow identity: the full source name, the REPLICATION_SOURCE type, a fresh empty
     * parameter map and a null scope.
     */
    @Override
    public String getEntityName() {
        return getReplicationEntityName().getFullName();
    }

    @Override
    public EventFlowEntity getEntity() {
        return EventFlowEntity.REPLICATION_SOURCE;
    }

    @Override
    public HashMap<String, String> getEntityParameters() {
        return new HashMap<>();
    }

    @Override
    public EventScope getEntityScope() {
        return null;
    }
}
