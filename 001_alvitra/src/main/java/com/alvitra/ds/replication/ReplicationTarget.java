/*
 * Keeps a local collection in step with a remote replication source, acting as the replica side of
 * one replication pair. `open` reads or creates the replica's row in RDS.REPLICAS, and `start`,
 * `stop`, `suspend` and `resume` move the replica between states. `attachToSource` checks the
 * pairing, fetches the source definition, creates or checks the target collection, compiles
 * triggers and DML statements, and registers with the replication manager. Batches then arrive
 * through `onRequest`, and each transaction is applied inside one local transaction, after which
 * `replicationId` is advanced and stored. Every state change goes through `setState`, which raises
 * advisories, filters repeats through a message cache and notifies the manager.
 */
package com.alvitra.ds.replication;

import com.alvitra.Trace;
import com.alvitra.Trace.Level;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.qspace.aqueue.AuditQueueCollection;
import com.alvitra.ds.schema.collection.tspace.vtable.VirtualTableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.server.VirtualServerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.AbstractReplicationEventTrigger;
import com.alvitra.ds.trigger.ReplicationModifyTrigger;
import com.alvitra.ds.trigger.ReplicationValidateTrigger;
import com.alvitra.ds.types.BinaryType;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.advisory.AbstractReplicationAdvisory;
import com.alvitra.sdo.advisory.ReplicaMetricAdvisory;
import com.alvitra.sdo.advisory.ReplicaStateChangeAdvisory;
import com.alvitra.sdo.advisory.ReplicationExceptionAdvisory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.dispatcher.AbstractReplicationManager;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.ReplicationTargetReference;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.LexerFactory.DummyTokenType;
import com.alvitra.tools.lexer.Token;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.alvitra.Trace.Level.DEBUG;
import static com.alvitra.Trace.Level.ERROR;
import static com.alvitra.Trace.Level.INFO;
import static com.alvitra.Trace.isDebugEnabled;
import static com.alvitra.Trace.isEnabled;
import static com.alvitra.Trace.logException;
import static org.hsqldb.lib.StringConverter.byteArrayToSQLHexString;
import static com.alvitra.sef.evtrigger.function.types.TypeFactory.unwrapBoxer;
import static com.alvitra.tools.lexer.LexerFactory.createLexer;
import static com.alvitra.tools.log.monitor.Utils.formatException;
import static com.alvitra.tools.log.monitor.Utils.formatExceptionWithUnrepeatedCauses;

/**
 * Replica endpoint for one source. Through `FabricRequestListener` it receives data batches, and
 * through `SchemaObject` it takes part in the schema catalog. The fields `state`, `isSuspended`,
 * `replicationId` and the compiled statements are shared between the lifecycle methods and
 * `onRequest`. Most mutating paths take the session's manual replication lock on this object's
 * name before changing them.
 */
public class ReplicationTarget extends AbstractReplicationEntity implements FabricRequestListener, SchemaObject, SourceEventFlowData {

    /**
     * Default gap, in milliseconds, between pairing checks in `attachToSourceMonitor`. It is used
     * when the source batch interval is unknown, zero or below 5000 ms.
     */
    public static final long SOURCE_CHECK_TIMEOUT_MS = 10000L;
    /**
     * 1000 * 60 * 15 = 900000 ms, which is 15 minutes. It is passed as the expiration timeout of
     * `messagesExpirationCache`.
     */
    public static final long MESSAGE_EXPIRATION_TIMEOUT = 1000 * 60 * 15;
    /**
     * 1000 * 60 * 30 = 1800000 ms, which is 30 minutes. It is passed as the cleanup timeout of
     * `messagesExpirationCache`.
     */
    public static final long MESSAGE_EXPIRATION_CLEANUP_TIMEOUT = 1000 * 60 * 30;

    protected ReplicationEntityName sourceEntityName = null;
    /**
     * Built in the constructor from the runtime node name, this dataspace's type and name, the
     * replica name and the target collection. It identifies this replica in every request sent to
     * the source.
     */
    protected ReplicationEntityName targetEntityName = null;
    protected String targetCollectionName = null;
    /**
     * Lends the single reusable session that applies replicated data and persists the replication
     * ID. `detachFromSource` closes it, and `attachToSource` reopens it.
     */
    protected final SessionWrapperHolder sessionWrapperHolder = new SessionWrapperHolder();
    protected NameManager.ObjectName name = null;
    protected boolean withMaterialization = false;
    /**
     * When true, `checkAndCreateTargetCollection` drops an existing target collection and
     * recreates it from the source SQL. The value is also reported by `isNew` and emitted as RENEW
     * by `getSQL`.
     */
    protected boolean renewCollection = false;
    /**
     * Starts as INACTIVE unless the constructor's `stopped` flag sets STOPPED. After construction
     * it is changed through `setState`, except on the log-replay paths and in `suspend`, which
     * assign it directly.
     */
    protected ReplicaState state = ReplicaState.INACTIVE;
    protected String lastError = null;
    protected boolean isSuspended = false;
    /**
     * Sent to the source in every REPLICA_STATE_CHANGED request and emitted by `getSQL` as "retry
     * count".
     */
    protected int retryCount = -1;
    /**
     * When false, an UPDATE is applied with the compiled UPDATE statement. When true, it is
     * applied as a delete by the old key followed by an insert of the new row.
     */
    private volatile boolean upsert;
    /**
     * When set, a DELETE that does not affect exactly one row is recorded in the transaction's
     * ignored-failure list and reported through `onReplicationFail`, instead of failing the whole
     * transaction.
     */
    private volatile boolean ignoreOnFailDelete;
    /**
     * Same as the delete flag, but for an UPDATE count other than one, and for a failed insert in
     * upsert mode.
     */
    private volatile boolean ignoreOnFailUpdate;
    /**
     * When set, a failed INSERT is recorded as an ignored failure and replaced by
     * `Result.updateNoResult`, so the transaction continues.
     */
    private volatile boolean ignoreOnFailInsert;
    /**
     * Metrics publishing window. `startPublisher` converts it to milliseconds with
     * `publishTimeWindowUnit`; for example, 5 with MINUTES gives 300000 ms. A zero value, like a
     * zero batch window, is left out of `getSQL`.
     */
    private long publishTimeWindow;
    private TimeUnit publishTimeWindowUnit;
    private long publishBatchWindow;

    protected long identity;
    /**
     * Statement names of the target columns that are neither generated nor identity, in table
     * order. `null` means `buildColumnNames` must rebuild the array; `recompileStatements` resets
     * it.
     */
    protected String[] columnNames = null;
    protected Statement insertStat = null;
    protected Statement deleteStat = null;
    protected Statement updateStat = null;
    /**
     * Target column indexes used in the WHERE clause of the delete and update statements, in
     * parameter order. `null` means the next `buildDeleteUpdateWhere` recomputes them. Columns of
     * `BinaryType` are removed from this list when the WHERE text is built.
     */
    protected List<Integer> deleteUpdateStatPrimaryKeyIndexes = null;
    /**
     * Column names that key deletes and updates instead of the table's primary key. An empty list
     * is normalized to `null`, so the rest of the code only tests for `null`.
     */
    protected List<String> primaryReplicationKey;
    /**
     * Column indexes resolved from `primaryReplicationKey` by `buildPrimaryReplicationKeyIndexes`.
     * They are sent to the source as the primary key when no modify trigger is set.
     */
    protected List<Integer> primaryReplicationKeyIndexes;
    protected Statement truncateStat = null;
    /**
     * Compiled lazily by `updateReplicationId` on the first session that needs it, and reused on
     * later calls.
     */
    protected Statement updateReplicationId = null;
    /**
     * Number of entries in `columnNames`. It is also the length of a compacted insert row when
     * `containsIdentity` is true.
     */
    protected int numberOfColumns = 0;
    /**
     * True when at least one column is generated or identity. `buildRowForInsertOrUpdate` then
     * drops those columns from incoming rows to match the insert statement's column list.
     */
    protected boolean containsIdentity = false;
    /**
     * A batch's sync value also chooses, in `onRequest`, whether the batch session becomes the
     * parent session and which processing path runs.
     */
    protected boolean sync = true;                          // updated from the source definition and from each batch
    protected boolean rollbackOnFailure = false;            // updated from the source definition and from each batch
    /**
     * Until this is true, `updateSyncAndRollbackOnFailure` reports no change, and the sync mode is
     * reported as `null` to the manager and in `getReplicaInfo`.
     */
    protected boolean isSyncSet = false;                    // set once the source definition has been received
    protected int DEFAULT_FETCH_SIZE = 1000;

    // Replica version stored in RDS.REPLICAS.
    protected ReplicationTargetReference reference;
    /**
     * Loaded by `open` from the registry row, or set to 1 for a new row. Each replicated TRUNCATE
     * increments it and writes it to the VERSION column.
     */
    protected AtomicInteger version = new AtomicInteger();

    // Replication ID stored in RDS.REPLICAS and reported to the source.
    protected AtomicLong replicationId = new AtomicLong();
    /**
     * Time in milliseconds of the last batch received while attached, or of the last scheduled
     * pairing check. `attachToSourceMonitor` uses it to space out checks.
     */
    protected long lastRequestFromSource = 0;

    // Whether replica is registered in the replication manager or not.
    private boolean registered = false;

    // Whether replica should be attached to source after initialization or after resume.
    private volatile boolean shouldBeAttachedToSource = false;

    // Session of the running materialization request. It is used as parent session of the truncate.
    private Session materializationSession;

    /**
     * Source batch interval taken from the queue settings during attach. It is -1 before the first
     * attach and 0 after a detach or destroy, and either value makes the monitor use
     * `SOURCE_CHECK_TIMEOUT_MS`.
     */
    private long batchInterval = -1;
    /**
     * Source enabled flag from the last successful pairing check. It is included in trace prefixes
     * and in `getReplicaInfo`.
     */
    private boolean sourceEnabled = true;
    /**
     * Set only on a real stop/start transition, or on the first start or attach when still 0.
     */
    private long lastTimeStartedStopped = 0;
    private long lastTimeResumedSuspended = 0;
    private long lastTimeStateChanged = 0;
    /**
     * Time of the last state report to the manager. `setState` repeats an unchanged state to the
     * manager at most once every 60 seconds.
     */
    private long lastTimeStateChangedNotified = 0;

    /**
     * Set before a transaction is applied, so after a failure it holds the transaction that
     * failed.
     */
    private ReplicationDataTransaction lastReplicationUnit = null;

    /**
     * Schema change timestamps captured at attach; -1 means not captured yet. A later difference
     * makes the replica go INACTIVE and reattach.
     */
    private long sourceTableSchemaChangeTimestamp = -1;
    private long targetTableSchemaChangeTimestamp = -1;

    private ReplicationDeliveryMetrics metrics;
    /**
     * Classification of the source primary key against the target primary key, computed by
     * `checkPrimaryKeyMetaSchema` and reported with every state update.
     */
    private ReplicationMetaSchema metaSchema = ReplicationMetaSchema.NONE;

    /**
     * Keyed by trigger name, so adding a trigger with an existing name replaces the old one. The
     * `LinkedHashMap` keeps insertion order, which is the order in which validation triggers fire
     * and recompile.
     */
    private Map<String, ReplicationValidateTrigger> validationTriggers = new LinkedHashMap<>();
    private ReplicationModifyTrigger replicationModifyTrigger;

    /**
     * Deduplicates repeated state and exception messages. Its `addMessage` returns `null` for a
     * message that should not be raised again, and callers then skip the advisory.
     */
    private MessagesExpirationCache messagesExpirationCache = new MessagesExpirationCache(MESSAGE_EXPIRATION_TIMEOUT, MESSAGE_EXPIRATION_CLEANUP_TIMEOUT);
    private ReplicationSourceInfo replicationSourceInfo;
    /**
     * When not `null`, it holds the reason the next `attachToSource` moves an attached replica to
     * INACTIVE and reattaches. `attachToSource` clears it once it takes the lock.
     */
    private String needsReattach = null;

    /**
     * Groups rows under one replication group ID. The constructor adds the first row, so a group
     * built this way is never empty.
     */
    static class ReplicationRowGroup {
        private List<Object[]> rows = new ArrayList<>();
        private Long replicationGroupId;

        public ReplicationRowGroup(Long replicationGroupId, Object[] row) {
            this.replicationGroupId = replicationGroupId;
            rows.add(row);
        }

        List<Object[]> getRows() {
            return rows;
        }

        void addRow(Object[] row) {
            rows.add(row);
        }

        Long getReplicationGroupId() {
            return replicationGroupId;
        }
    }

    /**
     * Stores the replica definition. The replica starts INACTIVE, or STOPPED when `stopped` is
     * set, and sets up the metrics container. It does not contact the source or the registry;
     * `open` and `attachToSource` do that.
     */
    public ReplicationTarget(DataspaceStore store, NameManager.ObjectName name, ReplicationEntityName sourceEntityName,
                             String targetCollection, boolean withMaterialization, boolean newCollection, boolean stopped, boolean isSuspended, int retryCount,
                             boolean upsert, boolean ignoreOnFailDelete, boolean ignoreOnFailUpdate, boolean ignoreOnFailInsert,
                             long publishTimeWindow, TimeUnit publishTimeWindowUnit, long publishBatchWindow,
                             List<String> primaryReplicationKey) {
        // The schema name of the replica object is used as the dataspace name for the base entity.
        super(store, name.schema.name);
        this.name = name;
        this.sourceEntityName = sourceEntityName;
        this.withMaterialization = withMaterialization;
        this.renewCollection = newCollection;
        this.targetCollectionName = targetCollection;
        this.retryCount = retryCount;
        this.upsert = upsert;
        this.ignoreOnFailDelete = ignoreOnFailDelete;
        this.ignoreOnFailUpdate = ignoreOnFailUpdate;
        this.ignoreOnFailInsert = ignoreOnFailInsert;
        this.publishTimeWindow = publishTimeWindow;
        this.publishTimeWindowUnit = publishTimeWindowUnit;
        this.publishBatchWindow = publishBatchWindow;
        this.primaryReplicationKey = primaryReplicationKey;
        if (this.primaryReplicationKey != null && this.primaryReplicationKey.size() == 0) {
            this.primaryReplicationKey = null;
        }
        if (stopped) {
            this.state = ReplicaState.STOPPED;
        }
        this.isSuspended = isSuspended;
        this.targetEntityName = new ReplicationEntityName(DataspaceStoreManager.getRuntimeContext().getName(), dataspace.getType(), dataspace.getName(), name.name, targetCollection);

        metrics = new ReplicationDeliveryMetrics();
        // Lets the metrics track global minimum and maximum units by delivery time.
        metrics.addGlobalMinMaxComparator("DELIVERY_TIME", (o1, o2) -> Long.compare(o1.getDeliveryTime(), o2.getDeliveryTime()));
    }

    /**
     * Creates the manager reference only once. `destroy` sets it back to `null`, so a later call
     * creates a new one.
     */
    void initReference() {
        if (reference == null) {
            reference = replicationManager.addTargetReference(this);
        }
    }

    public long getIdentity() {
        return identity;
    }

    public void setIdentity(long identity) {
        this.identity = identity;
    }

    public ReplicaState getState() {
        return state;
    }

    public boolean isSuspended() {
        return isSuspended;
    }

    public String getLastError() {
        return lastError;
    }

    @Override
    public Collection getCollection() {
        return collection;
    }

    /**
     * Registers this replica with the manager and loads VERSION and REPLICATION_ID from
     * RDS.REPLICAS. If no row exists, it inserts one with version 1 and replication ID -1. Any
     * registry read or insert failure throws `DataspaceException`, so the replica never runs
     * without a registry row. It starts the metrics publisher last.
     */
    public void open(Session session) {
        trace(DEBUG, "Opening...");
        replicationManager.addTarget(this);
        initReference();
        // Values are escaped with `escapeSqlLiteral`, so a name such as a'b is written as 'a''b'
        // inside the literal.
        Result temp = session.executeDirectStatement("select VERSION, REPLICATION_ID from  RDS.REPLICAS  where DATASPACE_NAME = '"
                + escapeSqlLiteral(name.schema.name) + "' and NAME = '" + escapeSqlLiteral(name.name) + "'");
        // A missing result, an error or a result without data means the registry could not be
        // read. This is fatal, unlike the case of a readable registry with no row.
        if (temp == null || temp.isError() || !temp.isData() || temp.navigator == null) {
            throw new DataspaceException("Unable to retrieve information about replica from the registry. " + (temp != null && temp.getException() != null ? formatException(temp.getException()) : ""));
        }
        // The row is accepted only when VERSION is an `Integer` and REPLICATION_ID a `Long`.
        // Otherwise the replica is treated as new and a fresh row is inserted.
        if (temp.navigator.next() && temp.navigator.getCurrent(0) instanceof Integer && temp.navigator.getCurrent(1) instanceof Long) {
            int version = (int) temp.navigator.getCurrent(0);
            long replicationId = (long) temp.navigator.getCurrent(1);
            setInitVersion(version);
            setInitReplicationId(replicationId);
        } else {
            // -1 marks a replica that has never synchronized. `attachToSource` turns it into 0
            // when the source is also at 0, or reports OUTSYNC otherwise.
            setInitVersion(1);
            setInitReplicationId(-1);
            // Column order in the insert: dataspace type, dataspace name, replica name, version,
            // replication ID.
            temp = session.executeDirectStatement("insert into RDS.REPLICAS  values ('" + escapeSqlLiteral(dataspace.getType()) + "','"
                    + escapeSqlLiteral(dataspace.getName()) + "','" + escapeSqlLiteral(name.name) + "', " + getVersion() + ", " + getReplicationId() + ")");
            if (temp == null || temp.isError()) {
                throw new DataspaceException("Unable to add information about new replica to the registry. " + (temp != null && temp.getException() != null ? formatExceptionWithUnrepeatedCauses(temp.getException()) : ""));
            }
        }
        startPublisher();
        trace(DEBUG, "Opened. ReplicationId: {}, version: {}, state: ", replicationId.get(), version.get());
    }

    // Doubles single quotes so that the value can be used inside a SQL string literal.
    private static String escapeSqlLiteral(Object value) {
        // `String.valueOf` turns a `null` value into the text "null" rather than failing.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * While a log is being replayed, only the state field is set and the source is not contacted.
     * Otherwise, a replica that is not already STOPPED is detached without its own state change,
     * set to STOPPED (which raises the advisory) and has its metrics publisher stopped. Repeated
     * calls leave a stopped replica as it is.
     */
    public void stop(Session session) {
        trace(DEBUG, "Stopping...");
        if (state != ReplicaState.STOPPED) {
            lastTimeStartedStopped = System.currentTimeMillis();
        }
        if (!session.isProcessingLog() && !session.isProcessingRecoveryLog) {
            if (state != ReplicaState.STOPPED) {
                // `false` skips the INACTIVE transition inside detach, because STOPPED is set
                // right after.
                detachFromSource(session, false);
                setState(ReplicaState.STOPPED, null);
                stopPublisher();
            }
        } else {
            state = ReplicaState.STOPPED;
        }
        trace(DEBUG, "Stopped.");
    }

    /**
     * Reverses `stop`. When a log is not being replayed, a STOPPED replica gets fresh metrics, a
     * restarted publisher, INACTIVE state and an attach attempt. A replica in any other state is
     * left as it is. During replay only the field is set to INACTIVE.
     */
    public void start(Session session) {
        trace(DEBUG, "Starting...");
        // Also records a start time the first time, when no start or stop was ever recorded.
        if (state == ReplicaState.STOPPED || lastTimeStartedStopped == 0) {
            lastTimeStartedStopped = System.currentTimeMillis();
        }
        if (!session.isProcessingLog() && !session.isProcessingRecoveryLog) {
            if (state == ReplicaState.STOPPED) {
                resetMetrics();
                startPublisher();
                setState(ReplicaState.INACTIVE, null);
                attachToSource(session);
            }
        } else {
            state = ReplicaState.INACTIVE;
        }
        trace(DEBUG, "Started.");
    }

    /**
     * Marks the replica suspended and tells the source. If the request throws, the replica becomes
     * INACTIVE through `sourceDisconnected`. A SYNCING replica becomes OUTSYNC because data stops
     * being applied. During log replay only the flag is set.
     */
    public void suspend(Session session) {
        trace(DEBUG, "Suspending...");
        if (!isSuspended) {
            lastTimeResumedSuspended = System.currentTimeMillis();
        }
        if (!session.isProcessingLog() && !session.isProcessingRecoveryLog) {
            // The state change is sent to the source; if the request fails,
            // the replica is moved to INACTIVE state.
            if (!isSuspended) {
                // The flag is set before the request, so the request already carries `suspended =
                // true`.
                isSuspended = true;
                try {
                    sendReplicaStateChangedRequest(null);
                } catch (Exception exception) {
                    sourceDisconnected("Unable to suspend replica on source. Replica is moved to INACTIVE state.");
                }
                if (state == ReplicaState.SYNCING) {
                    // Assigned directly, without `setState`. The `setSuspended` call that follows
                    // raises the advisory carrying the new state.
                    state = ReplicaState.OUTSYNC;
                }
                if (isSuspended) {
                    // `sendAnyway` is needed here because the flag is already true, so
                    // `setSuspended` would otherwise see no change and stay silent.
                    setSuspended(true, true);
                }
            }
        } else {
            isSuspended = true;
        }
        trace(DEBUG, "Suspended.");
    }

    public void resetMetrics() {
        metrics.resetAll();
    }

    /**
     * Stores new metrics publishing windows and reconfigures the publisher right away. A `null`
     * argument fails with `NullPointerException` when it is unboxed into the long fields.
     */
    public void alterPublishParameters(final Long publishTimeWindow, final TimeUnit publishTimeWindowUnit, final Long publishBatchWindow) {
        this.publishTimeWindow = publishTimeWindow;
        this.publishTimeWindowUnit = publishTimeWindowUnit;
        this.publishBatchWindow = publishBatchWindow;
        startPublisher();
    }

    /**
     * Configures the metrics aggregator with this replica's name, the time window in milliseconds
     * and the batch window. For each closed window it calls back to build a
     * `ReplicaMetricAdvisory` naming source and replica and raise it. Failures inside the callback
     * go through the expiring message cache; a failure to configure is always reported.
     */
    private void startPublisher() {
        try {
            metrics.setPublishMetricsParameters(getTargetEntityName().getFullName(), publishTimeWindowUnit.toMillis(publishTimeWindow), publishBatchWindow, (metricsAggregator, info) -> {
                try {
                    ReplicationDeliveryMetrics.ReplicaMetricsReportFacet facet = metricsAggregator.toReport();
                    facet.setEndTime(info.getEndTime());
                    ReplicationDeliveryMetrics.ReplicaMetricsWindowReport report = new ReplicationDeliveryMetrics.ReplicaMetricsWindowReport(facet, info);

                    ReplicaMetricAdvisory advisory = new ReplicaMetricAdvisory();
                    advisory.setSourceDataspaceType(getSourceEntityName().getDataspaceType());
                    advisory.setSourceDataspaceName(getSourceEntityName().getDataspaceName());
                    advisory.setSourceName(getSourceEntityName().getSourceOrReplicaName());
                    advisory.setTargetDataspaceType(getTargetEntityName().getDataspaceType());
                    advisory.setTargetDataspaceName(getTargetEntityName().getDataspaceName());
                    advisory.setReplicaName(getTargetEntityName().getSourceOrReplicaName());
                    advisory.setReport(report);
                    dataspace.raiseSystemAdvisory(advisory);
                } catch (Exception exception) {
                    // Logs only when the message cache accepted the exception, so a repeating
                    // failure does not flood the log.
                    if (raiseReplicationException(exception, true)) {
                        trace(ERROR, "Failed to send replication metrics advisory");
                        logException(this, exception, true);
                    }
                }
            });
        } catch (Exception exception) {
            raiseReplicationException(exception, false);
            trace(ERROR, "Failed to start publisher.");
            logException(this, exception, true);
        }
    }

    /**
     * Clears the publishing parameters, with a `null` name, zero windows and no callback, so no
     * more metrics advisories are published until `startPublisher` runs again.
     */
    private void stopPublisher() {
        metrics.setPublishMetricsParameters(null, 0, 0, null);
    }

    /**
     * Clears the suspended flag and tells the source. If the replica was connected, it asks the
     * source for its replication ID: an equal ID gives ACTIVE and a different one gives OUTSYNC,
     * after which the state is resent on a best-effort basis. If any request fails, the replica
     * goes INACTIVE through `sourceDisconnected`. During log replay only the flag is cleared.
     */
    public void resume(Session session) {
        trace(DEBUG, "Resuming...");
        if (isSuspended) {
            lastTimeResumedSuspended = System.currentTimeMillis();
        }
        if (!session.isProcessingLog() && !session.isProcessingRecoveryLog) {
            // The state change is sent to the source; if the request fails,
            // the replica is moved to INACTIVE state.
            if (isSuspended) {
                // Cleared before the request so the source sees the replica as resumed.
                isSuspended = false;
                try {
                    sendReplicaStateChangedRequest(null);
                } catch (Exception exception) {
                    sourceDisconnected("Unable to resume replica on source. Replica is moved to INACTIVE state.");
                }
                // INACTIVE, FAILURE and EVICTED replicas are not paired with a running source, so
                // there is no ID to compare; the next attach handles them.
                if (state != ReplicaState.INACTIVE && state != ReplicaState.FAILURE && state != ReplicaState.EVICTED) {
                    try {
                        // Get replication ID from the source.
                        ReplicationResponse response = ReplicationUtil.getSourceReplicationId(session, dataspace, sourceEntityName, targetEntityName);
                        if (response.isOk()) {
                            // For example, source ID 120 against local ID 118 gives OUTSYNC, while
                            // 118 against 118 gives ACTIVE.
                            if (response.getReplicationId() != replicationId.get()) {
                                setState(ReplicaState.OUTSYNC, null);
                            } else {
                                setState(ReplicaState.ACTIVE, null);
                            }
                            try {
                                sendReplicaStateChangedRequest(null);
                            } catch (Exception exception) {
                                // If this request fails we don't want to fail resume, so that exception is ignored.
                            }
                        } else {
                            sourceDisconnected(response.getErrorMessage());
                        }
                    } catch (Exception exception) {
                        sourceDisconnected("Unable to send 'get source definition' replication request. " + formatExceptionWithUnrepeatedCauses(exception));
                    }
                }
                if (!isSuspended) {
                    // Forces the advisory and manager update, because the flag was already cleared
                    // above and would otherwise count as unchanged.
                    setSuspended(false, true);
                }
            }
        } else {
            isSuspended = false;
        }
        trace(DEBUG, "Resumed.");
    }

    /**
     * Runs the monitor step on a temporary session, which try-with-resources closes afterwards.
     */
    public void attachToSourceMonitor() {
        try (Session session = dataspace.createSession()) {
            attachToSourceMonitor(session);
        }
    }

    /**
     * Periodic monitor step under the replication lock. If attachment is wanted it tries
     * `attachToSource`, which does nothing unless the replica is INACTIVE or FAILURE. Then, for a
     * detached or connected replica, it checks pairing once the interval has passed. The interval
     * is twice the batch interval when that is at least 5000 ms, and otherwise
     * `SOURCE_CHECK_TIMEOUT_MS`: 8000 gives 16000 ms, while 3000, 0 or -1 give 10000 ms.
     */
    public void attachToSourceMonitor(Session session) {
        session.lockReplicationManual(getObjectName());
        try {
            if (shouldBeAttachedToSource) {
                attachToSource(session);
            }
            if (!shouldBeAttachedToSource
                    || (state != ReplicaState.INACTIVE && state != ReplicaState.FAILURE && state != ReplicaState.EVICTED)) {
                if (System.currentTimeMillis() - lastRequestFromSource > (batchInterval > 0 ? (batchInterval >= 5000 ? 2 * batchInterval : SOURCE_CHECK_TIMEOUT_MS) : SOURCE_CHECK_TIMEOUT_MS)) {
                    // The timestamp is updated before the check, so a failing check is not retried
                    // on the very next monitor pass.
                    lastRequestFromSource = System.currentTimeMillis();
                    checkReplicaIsPairedWithSource(session);
                }
            }
        } finally {
            session.unlockReplicationManual(getObjectName());
        }
    }

    /**
     * Same pairing condition as `attachToSourceMonitor`, but without the time throttle. It runs
     * whenever the manager asks.
     */
    public void checkReplicaIsPairedWithSourceMonitor(Session session) {
        session.lockReplicationManual(getObjectName());
        try {
            if (!shouldBeAttachedToSource
                    || (state != ReplicaState.INACTIVE && state != ReplicaState.FAILURE && state != ReplicaState.EVICTED)) {
                checkReplicaIsPairedWithSource(session);
            }
        } finally {
            session.unlockReplicationManual(getObjectName());
        }
    }

    /**
     * Resends the state only for a replica that should be attached and is in a connected state.
     * Inactive, failed, stopped and evicted replicas are skipped.
     */
    public void sendReplicaStateChangedRequestMonitor(Session session, boolean withReplicationId) {
        session.lockReplicationManual(getObjectName());
        try {
            if (shouldBeAttachedToSource
                    && state != ReplicaState.INACTIVE && state != ReplicaState.FAILURE && state != ReplicaState.STOPPED && state != ReplicaState.EVICTED) {
                sendReplicaStateChangedRequest(session, withReplicationId);
            }
        } finally {
            session.unlockReplicationManual(getObjectName());
        }
    }

    /**
     * Tells the source that the replica is detached when attachment is no longer wanted, or when
     * the replica is FAILURE or STOPPED.
     */
    public void sendReplicaDetachedMonitor(Session session) {
        session.lockReplicationManual(getObjectName());
        try {
            if (!shouldBeAttachedToSource
                    || (state == ReplicaState.FAILURE || state == ReplicaState.STOPPED)) {
                sendReplicaDetached(session);
            }
        } finally {
            session.unlockReplicationManual(getObjectName());
        }
    }

    /**
     * Pairs the replica with its source. An attached replica is first moved to INACTIVE when its
     * table, modify trigger or validation triggers changed, or when `needsReattach` holds a
     * reason, so that it reattaches. Only INACTIVE or FAILURE replicas go on. Under the lock it
     * checks pairing, loads the source definition, prepares the collection, triggers and
     * statements, registers, compares replication IDs to pick ACTIVE or OUTSYNC, and reports the
     * result. Every failure leaves a state and message rather than throwing.
     */
    public void attachToSource(Session parentSession) {
        if (state == ReplicaState.ACTIVE || state == ReplicaState.OUTSYNC || state == ReplicaState.SYNCING) {
            // If the replica table or one of the triggers has changed it is necessary to reattach to the source.
            if (collection != null && targetTableSchemaChangeTimestamp != -1 &&
                    targetTableSchemaChangeTimestamp != collection.getBaseTable().tableSchemaChangeTimestamp) {
                setState(ReplicaState.INACTIVE, "Replica table schema has been changed. It can be caused by replica table alter operation. Reattach will be done automatically.");
            } else if (replicationModifyTrigger != null && replicationModifyTrigger.needsRecompile()) {
                setState(ReplicaState.INACTIVE, "Replication modify trigger has been changed. Reattach will be done automatically.");
            } else if (needsReattach != null) {
                setState(ReplicaState.INACTIVE, needsReattach);
            } else {
                for (ReplicationValidateTrigger validationTrigger : validationTriggers.values()) {
                    if (validationTrigger.needsRecompile()) {
                        setState(ReplicaState.INACTIVE, "Validation trigger '" +
                                validationTrigger.getObjectName().name + "' has been changed. Reattach will be done automatically." );
                        break;
                    }
                }
            }
        }
        // A fast check without the lock. It is repeated under the lock because another thread may
        // finish an attach in between.
        if (state != ReplicaState.INACTIVE && state != ReplicaState.FAILURE) {
            return;
        }
        trace(DEBUG, "Attaching to source {}...", getSourceEntityName());
        parentSession.lockReplicationManual(getObjectName());
        try {
            if (state != ReplicaState.INACTIVE && state != ReplicaState.FAILURE) {
                return;
            }
            if (lastTimeStartedStopped == 0) {
                lastTimeStartedStopped = System.currentTimeMillis();
            }
            if (lastTimeResumedSuspended == 0) {
                lastTimeResumedSuspended = System.currentTimeMillis();
            }
            needsReattach = null;
            // Reopens the session holder after a possible detach and forces a new session, so no
            // session from before the detach or schema change is reused.
            sessionWrapperHolder.openSession();
            sessionWrapperHolder.needToRecreateSession();
            // On failure, the check has already set INACTIVE or EVICTED through
            // `sourceDisconnected` or `setState`.
            if (!checkReplicaIsPairedWithSource(parentSession)) {
                trace(DEBUG, "Attach failed. Replica is not paired with source or source is not reachable.");
                return;
            }
            ReplicationResponse response;
            try {
                trace(DEBUG, "Getting source definition...");
                // Get source definition from the source.
                response = ReplicationUtil.getSourceDefinition(parentSession, sourceEntityName, targetEntityName, false, false);
                if (!response.isOk()) {
                    sourceDisconnected(response);
                    return;
                }
                // `recompileTrigger` later passes the stored source info to each trigger's range
                // variables, so it must be set before `recompileTriggers` runs.
                replicationSourceInfo = response.getReplicationSourceInfo();
                sourceTableSchemaChangeTimestamp = response.getSourceTableSchemaChangeTimestamp();
            } catch (Exception exception) {
                logException(this, exception, false);
                sourceDisconnected("Unable to send 'get source definition' replication request. " + formatExceptionWithUnrepeatedCauses(exception));
                return;
            }
            // A missing SQL text means the definition cannot be used, so the replica goes to
            // FAILURE.
            if (response.getReplicationSourceInfo().getSql() == null) {
                setState(ReplicaState.FAILURE, "Replication source responded with null SQL.");
                return;
            }
            // The collection must exist before triggers and key checks can resolve columns against
            // it. Any error here sets FAILURE with the formatted cause.
            try {
                checkAndCreateTargetCollection(parentSession, response);
                recompileTriggers(parentSession);
                checkPrimaryReplicationKey();
                checkPrimaryKeyMetaSchema(response);
            } catch (Exception exception) {
                trace(ERROR, formatExceptionWithUnrepeatedCauses(exception));
                setState(ReplicaState.FAILURE, formatExceptionWithUnrepeatedCauses(exception));
                return;
            }
            // Statements are compiled on the holder session that later applies batches. Closing
            // the wrapper returns that session to the holder.
            try (SessionWrapper wrapper = sessionWrapperHolder.getSessionWrapper(null)) {
                recompileStatements(wrapper.getSession());
            } catch (Exception exception) {
                logException(this, exception, false);
                setState(ReplicaState.FAILURE, "Failed to compile replica statements. " + formatExceptionWithUnrepeatedCauses(exception));
                return;
            }
            // `isSyncSet` turns on change detection in `updateSyncAndRollbackOnFailure` and makes
            // `getReplicaInfo` report the mode.
            sync = response.getReplicationSourceInfo().isSync();
            isSyncSet = true;
            rollbackOnFailure = response.getReplicationSourceInfo().isRollbackOnFailure();
            // A new replica (-1) meeting an empty source (0) adopts 0 and stores it, so the
            // comparison below gives ACTIVE.
            if (replicationId.get() == -1 && response.getReplicationId() == 0) {
                replicationId.set(0);
                executeInRequestOrTargetSession(parentSession, (session) -> updateReplicationId(session, replicationId.get()));
            }
            registerTarget();
            // -1 is still present only when the source was already past 0, meaning it held data
            // before the replica existed.
            if (replicationId.get() == -1) {
                setState(ReplicaState.OUTSYNC, "Replication source was filled with some data when replica was being created. " +
                        "Execute 'reset replica' or 'materialize replica' to synchronize source and target.");
            } else if (response.getReplicationId() > replicationId.get()) {
                setState(ReplicaState.OUTSYNC, "Replication source replication ID(" + response.getReplicationId() +
                        ") is greater than replica replication ID(" + replicationId.get() + ")." +
                        (isSync() ? " Reset replica or materialization is needed." : " Should become synchronized automatically."));
            } else if (response.getReplicationId() < replicationId.get()) {
                setState(ReplicaState.OUTSYNC, "Replication source replication ID(" + response.getReplicationId() +
                        ") is lower than replica replication ID(" + replicationId.get() +
                        "). Is seems that something is wrong. Reset replica or materialization is needed.");
            } else {
                setState(ReplicaState.ACTIVE, null);
            }
            // Read by `attachToSourceMonitor` to space out pairing checks.
            batchInterval = response.getReplicationSourceInfo().getReplicationQueueSettings().batchInterval;
            try {
                sendReplicaStateChangedRequest(parentSession);
            } catch (Exception exception) {
                // Undoes the registration, because the source was not told about the new state.
                unregisterTarget();
                logException(this, exception, false);
                setState(ReplicaState.FAILURE, "Unable to send replica state change request. " + formatExceptionWithUnrepeatedCauses(exception));
                return;
            }
            trace(DEBUG, "Attached to source.");
        } finally {
            // Set even on failure or early return, so the monitor keeps retrying the attach until
            // a detach or destroy clears it.
            shouldBeAttachedToSource = true;
            parentSession.unlockReplicationManual(getObjectName());
        }
    }

    /** Helper method. Drops the target collection if it has to be renewed, creates it from the source SQL if it
      * does not exist, or otherwise checks its columns against the source columns.
      */
    private void checkAndCreateTargetCollection(Session parentSession, ReplicationResponse response)
            throws Exception {
        // Always looks the collection up again, so an earlier reference is not reused after a drop
        // or recreate. A mismatch nulls `collection` before throwing.
        collection = (Collection) dataspace.lookupCollection(targetCollectionName);
        if (renewCollection && collection != null) {
            trace(DEBUG, "Dropping target collection {}.", targetCollectionName);
            // Clears the schema references tied to this replica before the drop. After the
            // collection is recreated, the references are set back to this replica.
            dataspace.getStore().schemaManager.replaceReferences(this, null);
            parentSession.executeDirectStatement("drop collection " + "[" + targetCollectionName + "]");
            collection = null;
        }
        if (collection == null) {
            trace(DEBUG, "Creating target collection {}.", targetCollectionName);
            // The text "N/A" means the source supplies no DDL, so the collection cannot be created
            // here and must already exist.
            if (response.getReplicationSourceInfo().getSql().equals("N/A")) {
                throw new Exception("Target collection for JFT source should exist.");
            }
            Result result = parentSession.executeDirectStatement(response.getReplicationSourceInfo().getSql());
            if (result.isError()) {
                throw new Exception("Unable to create target table. " + formatExceptionWithUnrepeatedCauses(result.getException()));
            }
            collection = (Collection) dataspace.lookupCollection(targetCollectionName);
            if (collection == null) {
                throw new Exception("Unable to create target collection.");
            }
            dataspace.getStore().schemaManager.replaceReferences(this, this);
        } else if (replicationModifyTrigger == null) {
            trace(DEBUG, "Checking target collection {} columns.", targetCollectionName);
            List<SimpleColumnDescriptor> columns = response.getReplicationSourceInfo().getColumnList();
            // For example, a 5-column source and a 6-column target fail here before any per-column
            // check.
            if (columns.size() != collection.getBaseTable().columnList.size()) {
                final int replicaColumnSize = collection.getBaseTable().columnList.size();
                collection = null;
                throw new Exception("Replication Target Meta Data mismatch. Replica is expecting "
                            + replicaColumnSize + " tuples but Source had " + columns.size()
                            + ". Replication modify trigger may be needed.");
            } else {
                // Columns are compared by position. Names must match exactly, with case-sensitive
                // `equals`, and so must JDBC type codes.
                int counter = -1;
                for (
                        org.hsqldb.lib.Iterator iter = collection.getBaseTable().columnList.values().iterator(); 
                        iter.hasNext();) {
                    ColumnSchema targetColumn = (ColumnSchema) iter.next();
                    counter++;
                    SimpleColumnDescriptor sourceColumn = columns.get(counter);
                    if (!targetColumn.getNameString().equals(sourceColumn.getColumnName())) {
                        collection = null;
                        throw new Exception("Replication Target Meta Data mismatch. Replica has '" + targetColumn.getNameString()
                                + "' column instead of '" + sourceColumn.getColumnName()
                                + "' on The source. Replication modify trigger may be needed.");
                    }
                    if (targetColumn.getDataType().getJDBCTypeCode() != sourceColumn.getJdbcType()) {
                        collection = null;
                        throw new Exception("Replication Target Meta Data mismatch. Replica column '" + targetColumn.getNameString()
                                + "' data type '" + Type.getTypeName(targetColumn.getDataType().getJDBCTypeCode())
                                + "' does not match data type '" + Type.getTypeName(sourceColumn.getJdbcType())
                                + "' on the Source. Replication modify trigger may be needed.");
                    }
                }
            }
        }
        // Kept so `attachToSource` can detect a later table alter.
        targetTableSchemaChangeTimestamp = collection.getBaseTable().tableSchemaChangeTimestamp;
    }

    /**
     * Recompiles the modify trigger first, then the validation triggers in insertion order. The
     * first failure stops the loop and propagates.
     */
    private void recompileTriggers(Session session) throws Exception {
        if (replicationModifyTrigger != null) {
            recompileTrigger(session, replicationModifyTrigger);
        }
        for (ReplicationValidateTrigger trigger : validationTriggers.values()) {
            recompileTrigger(session, trigger);
        }
    }

    /**
     * Refreshes the trigger's range variables from the source definition and recompiles it. A
     * trigger left in suspect state is turned into an exception. Every error is rethrown with the
     * trigger's name added.
     */
    private void recompileTrigger(Session session, AbstractReplicationEventTrigger trigger) throws Exception {
        try {
            trigger.updateRangeVariables(session, replicationSourceInfo);
            trigger.recompileTrigger(session);
            if (trigger.getStateHolder().isSuspectState()) {
                throw new Exception(trigger.getStateHolder().getLastOrSyntaxOrAllErrors());
            }
        } catch (Exception exception) {
            throw new Exception("Compilation of trigger '" + trigger.getObjectName().name + "' is failed. " + formatExceptionWithUnrepeatedCauses(exception));
        }
    }

    /**
     * Fills in a default key for audit queue targets when none is configured, then checks that
     * every key column exists and resolves their indexes. A missing column throws
     * `DataspaceException`.
     */
    private void checkPrimaryReplicationKey() {
        if (primaryReplicationKey == null && collection instanceof AuditQueueCollection) {
            // Automatically use [CorrelationId, EventGroupId, EventKey] as primary replication key for qspace replications.
            primaryReplicationKey = new ArrayList<>();
            primaryReplicationKey.add("CorrelationId");
            primaryReplicationKey.add("EventGroupId");
            primaryReplicationKey.add("EventKey");
        }
        if (primaryReplicationKey != null) {
            checkPrimaryReplicationKey(primaryReplicationKey);
            buildPrimaryReplicationKeyIndexes();
        }
    }

    /**
     * Classifies the source primary key against the target primary key by column index. Both empty
     * gives NPK_MATCH. Equal lengths with the same indexes in the same order give PK_MATCH. Only
     * the source empty gives NPK_PK, and only the target empty gives PK_NPK. Any other case gives
     * NON_MATCH. For example, {0,2} against {0,2} is PK_MATCH, while {0,2} against {2,0} is
     * NON_MATCH because order counts.
     */
    private void checkPrimaryKeyMetaSchema(ReplicationResponse response) {
        int[] sourcePrimaryKey = response.getReplicationSourceInfo().getPrimaryKey();
        int[] targetPrimaryKey = collection.getBaseTable().getPrimaryKey();
        if (sourcePrimaryKey.length == targetPrimaryKey.length) {
            if (sourcePrimaryKey.length == 0) {
                metaSchema = ReplicationMetaSchema.NPK_MATCH;
            } else {
                metaSchema = ReplicationMetaSchema.PK_MATCH;
                // The labeled block allows leaving at the first differing index without a flag
                // variable.
                key_match:
                {
                    for (int i = 0; i < sourcePrimaryKey.length; i++) {
                        if (sourcePrimaryKey[i] != targetPrimaryKey[i]) {
                            metaSchema = ReplicationMetaSchema.NON_MATCH;
                            break key_match;
                        }
                    }
                }
            }
        } else {
            if (sourcePrimaryKey.length == 0) {
                metaSchema = ReplicationMetaSchema.NPK_PK;
            } else if (targetPrimaryKey.length == 0) {
                metaSchema = ReplicationMetaSchema.PK_NPK;
            } else {
                metaSchema = ReplicationMetaSchema.NON_MATCH;
            }
        }
    }

    /**
     * Guarded by `registered`, so repeated attaches register the target with the manager only
     * once.
     */
    private void registerTarget() {
        if (!registered) {
            trace(DEBUG, "Registering target.");
            replicationManager.registerTarget(this);
            registered = true;
        }
    }

    /**
     * Not guarded: it calls the manager even when the target is not registered, and always clears
     * the flag.
     */
    private void unregisterTarget() {
        trace(DEBUG, "Unregistering target.");
        replicationManager.unregisterTarget(this);
        registered = false;
    }

    /**
     * Synchronized like `setState`, so concurrent disconnect reports are applied one at a time.
     */
    public synchronized void sourceDisconnected(String message) {
        trace(DEBUG, "Source disconnected. Message: {}", message);
        setState(ReplicaState.INACTIVE, message);
    }

    public synchronized void sourceDisconnected(ReplicationResponse response) {
        trace(DEBUG, "Source disconnected. Code: {}, message: {}.", response.getReplicationErrorCode(), response.getErrorMessage());
        // A source that no longer knows this replica evicts it. `attachToSource` does not go on
        // from EVICTED, so an evicted replica is not reattached by itself.
        if (response.getReplicationErrorCode() == ReplicationErrorCode.SOURCE_AND_REPLICA_NOT_PAIRED) {
            setState(ReplicaState.EVICTED, response.getErrorMessage());
        } else {
            setState(ReplicaState.INACTIVE, response.getErrorMessage());
        }
    }

    /**
     * Stops taking data from the source, under the lock. Clearing `shouldBeAttachedToSource` first
     * makes a concurrent `onRequest` answer "detached" instead of applying data. It notifies the
     * source, unregisters and closes the holder session, so later borrowers get a wrapper whose
     * `getSession` throws. `stop` passes `withStateChange = false` because it sets STOPPED itself.
     */
    public void detachFromSource(Session session, boolean withStateChange) {
        trace(DEBUG, "Detaching from source...");
        session.lockReplicationManual(getObjectName());
        try {
            shouldBeAttachedToSource = false;
            batchInterval = 0;
            sendReplicaDetached(session);
            unregisterTarget();
            sessionWrapperHolder.closeSession();
            if (withStateChange) {
                setState(ReplicaState.INACTIVE, "Source detached.");
            }
            trace(DEBUG, "Detached from source.");
        } finally {
            session.unlockReplicationManual(getObjectName());
        }
    }

    /**
     * Removes the replica from the source and the manager under the lock and drops the reference,
     * so `initReference` would create a new one. Outside the lock it stops metrics publishing and
     * unbinds the three advisory producers bound in `compile`, ignoring unbinding failures.
     */
    public void destroy(Session session) {
        trace(DEBUG, "Destroying...");
        session.lockReplicationManual(getObjectName());
        try {
            shouldBeAttachedToSource = false;
            batchInterval = 0;
            sendReplicaRemoved(session);
            replicationManager.removeTarget(this);
            this.reference = null;
            trace(DEBUG, "Destroyed.");
        } finally {
            session.unlockReplicationManual(getObjectName());
        }
        stopPublisher();
        try {
            dataspace.unbindProducerFor("advisory.replication.replica.Metrics", this);
        } catch (Exception exception) {
        }
        try {
            dataspace.unbindProducerFor("advisory.replica.StateChange", this);
        } catch (Exception exception) {
        }
        try {
            dataspace.unbindProducerFor("advisory.replication.Exception", this);
        } catch (Exception exception) {
        }
    }

    /**
     * Removes the replica locally first, by taking it out of the manager, unregistering it and
     * closing its session. The removal request to the source is sent last, and it does not throw
     * on the error codes it skips.
     */
    public void detachFromSourceAndDestroy(Session session) {
        trace(DEBUG, "Detaching from source and destroying...");
        session.lockReplicationManual(getObjectName());
        try {
            shouldBeAttachedToSource = false;
            batchInterval = 0;
            replicationManager.removeTarget(this);
            unregisterTarget();
            sessionWrapperHolder.closeSession();
            sendReplicaRemoved(session);
            trace(DEBUG, "Detached from source and destroyed.");
        } finally {
            session.unlockReplicationManual(getObjectName());
        }
    }

    /**
     * Accepts the source's current replication ID as the local one and stores it in the registry.
     * OUTSYNC or SYNCING becomes ACTIVE, and other states stay as they are. STOPPED and FAILURE
     * are refused. If the source cannot be reached, the replica goes INACTIVE and a
     * `DataspaceException` is thrown.
     */
    public void reset(Session session) {
        trace(DEBUG, "Resetting...");
        if(state == ReplicaState.STOPPED || state == ReplicaState.FAILURE) {
            throw new DataspaceException("Replica should be started to reset.");
        }
        try {
            ReplicationResponse response = ReplicationUtil.getSourceReplicationId(session, dataspace, sourceEntityName, targetEntityName);
            if (!response.isOk()) {
                sourceDisconnected(response);
                throw new DataspaceException(response.getErrorMessage());
            }
            replicationId.set(response.getReplicationId());
        } catch (Exception error) {
            sourceDisconnected("Source is unavailable. " + formatExceptionWithUnrepeatedCauses(error));
            throw new DataspaceException("Unable to send 'get source replication id' replication request. " + formatExceptionWithUnrepeatedCauses(error));
        }
        // Writes through the request session when one is given, otherwise through the holder
        // session.
        executeInRequestOrTargetSession(session, (s) -> updateReplicationId(s, replicationId.get()));
        if (state == ReplicaState.OUTSYNC || state == ReplicaState.SYNCING) {
            setState(ReplicaState.ACTIVE, null);
        }
        // Always send replica state changed requests. Do not fail on it.
        try {
            sendReplicaStateChangedRequest(null);
        } catch (Exception exception) {
            sourceDisconnected(exception.getMessage());
        }
        trace(DEBUG, "Reset finished.");
    }

    /**
     * Stores the given ID in the registry first, then in memory, then notifies the source. A
     * failed notification only moves the replica to INACTIVE.
     */
    public void setReplicationId(Session session, long replicationId) {
        trace(DEBUG, "Setting replication ID from {} to {}...", this.replicationId.get(), replicationId);
        executeInRequestOrTargetSession(session, (s) -> updateReplicationId(s, replicationId));
        trace(INFO, "WARNING: Replication ID {} has been changed from {} to {}.", this.replicationId.get(), replicationId);
        this.replicationId.set(replicationId);
        // Always send replica state changed requests. Do not fail on it.
        try {
            sendReplicaStateChangedRequest(null);
        } catch (Exception exception) {
            sourceDisconnected(exception.getMessage());
        }
        trace(DEBUG, "Setting replication ID finished.");
    }

    /**
     * Moves past the current unit without applying it. For example, local ID 41 becomes 42, and
     * the log reports unit 41 as skipped.
     */
    public void skipCurrentUnitOnReplica(Session session) {
        trace(DEBUG, "Skipping current replication unit with ID {}...", this.replicationId.get());
        final long replicationId = this.replicationId.get() + 1;
        executeInRequestOrTargetSession(session, (s) -> updateReplicationId(s, replicationId));
        this.replicationId.set(replicationId);
        trace(INFO, "WARNING: Replication unit with ID {} has been skipped.", replicationId - 1);
        // Always send replica state changed requests. Do not fail on it.
        try {
            sendReplicaStateChangedRequest(null);
        } catch (Exception exception) {
            sourceDisconnected(exception.getMessage());
        }
        trace(DEBUG, "Skipping current replication unit finished.");
    }

    /**
     * Asks the source to start materializing this replica. The replica must be connected and have
     * no modify trigger. The calling session is kept in `materializationSession` for the duration
     * of the request, so `doMaterialize` can use it as the parent of its truncate session;
     * `finally` clears it. A positive timeout is cut by 10% for the wait and by another 10% for
     * the request: 60000 gives 54000 ms to wait and 48600 ms in the request.
     */
    public void materialize(Session session, boolean append) {
        trace(DEBUG, "Materializing...");
        if(state != ReplicaState.INACTIVE && state != ReplicaState.STOPPED && state != ReplicaState.FAILURE && state != ReplicaState.EVICTED) {
            if (replicationModifyTrigger != null) {
                throw new DataspaceException("Materialization is not allowed for non symetric replication with modify trigger.");
            }
            ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.MATERIALIZE_REQUEST);
            request.setFetchSize(session.getFetchSize());
            request.setRequestTimeout(session.getRequestTimeout());
            request.setSourceName(sourceEntityName.getSourceOrReplicaName());
            request.setReplicaEntityName(targetEntityName);
            request.setAppend(append);
            materializationSession = session;
            try {
                long timeout = session.getRequestTimeout();
                if (timeout > 0) {
                    timeout = timeout - timeout / 10;
                }
                request.setRequestTimeout(timeout - timeout / 10);
                ReplicationResponse response = dataspace.getReplicationManager().sendReplicationManagementRequest(request, sourceEntityName, timeout);
                if(!response.isOk()) {
                    throw new DataspaceException(response.getErrorMessage());
                }
            } catch (Exception error) {
                trace(ERROR, "Unable to send materialize request to the source. " + formatExceptionWithUnrepeatedCauses(error));
                // Rethrown after logging, so the caller sees the original error.
                throw error;
            } finally {
                materializationSession = null;
            }
            trace(DEBUG, "Materialized.");
        } else {
            throw new DataspaceException("Replica should be in ACTIVE or OUTSYNC state.");
        }
    }

    /**
     * Copies all source rows into the target with replication disabled on the session, so the
     * inserts are not replicated again. Unless appending, it first truncates the target in a
     * temporary session whose parent is `materializationSession`, which therefore must be set by a
     * running `materialize`. Any error is wrapped as MATERIALIZATION_FAILED. Replication is
     * re-enabled and the row set and accessor are closed in every case. `reset` then adopts the
     * source replication ID.
     */
    public void doMaterialize(Session session, int fetchSize, long timeout, boolean append) {
        trace(DEBUG, "Materializing internal... fetch size: {}, timeout: {}, append: {}.", fetchSize, timeout, append);
        DataspaceAccessor accessor = null;
        RowSet rowSet = null;
        try {
            session.disableReplication(true);
            if (!append) {
                try (Session tempSession = dataspace.createSession()) {
                    tempSession.disableReplication(true);
                    // If no `materialize` is running, `materializationSession` is `null` and this
                    // throws, which the outer catch turns into MATERIALIZATION_FAILED.
                    tempSession.setParentSessionId(materializationSession.getId());
                    Result result = tempSession.executeCompiledStatement(truncateStat, new Object[]{});
                    if (result.isError()) {
                        throw result.getException();
                    }
                }
            }
            accessor = dataspace.createDataspaceAccessor(sourceEntityName.getNodeName(), DataspaceType.valueOf(sourceEntityName.getDataspaceType()),
                    sourceEntityName.getDataspaceName());
            accessor.setFetchSize(fetchSize);
            if (timeout >= 0) {
                accessor.setRequestTimeout(timeout);
            }
            // Selects the same column names as the insert statement, so the source must have
            // columns with those names, in an order that fits `insertStat`.
            rowSet = accessor.executeQuery("select " + getColumnNamesAsOneString() + " from [" + sourceEntityName.getSourceOrReplicaName() + "]");
            while (rowSet.next()) {
                Object[] sourceData = rowSet.getCurrentRow().getRawData();
                // Converts raw source values into the parameter forms that `insertStat` expects
                // before the insert runs.
                sourceData = SqlUtils.prepareDataForInsert(session, insertStat, sourceData);
                Result result = session.executeCompiledStatement(insertStat, sourceData);
                if (result.isError()) {
                    trace(ERROR, "Unable to insert row from the source. ");
                    throw new DataspaceException(result);
                }
            }
        } catch (Throwable error) {
            trace(ERROR, "Materialization of replica failed. " + formatExceptionWithUnrepeatedCauses(error));
            throw new ReplicationException(ReplicationErrorCode.MATERIALIZATION_FAILED, formatExceptionWithUnrepeatedCauses(error));
        } finally {
            session.disableReplication(false);
            if (rowSet != null) {
                rowSet.close();
            }
            if (accessor != null) {
                accessor.close();
            }
        }
        reset(session);
        trace(DEBUG, "Materializing internal finished.");
    }

    /**
     * Sends a pairing check with a 20-second timeout. A non-OK answer goes through
     * `sourceDisconnected` and returns false, and a send failure sets INACTIVE and returns false.
     * A changed source schema timestamp sets INACTIVE and queues a reattach, but still returns
     * true because the replica is paired.
     */
    private boolean checkReplicaIsPairedWithSource(Session session) {
        trace(DEBUG, "Check if replica is paired with source {}.", getSourceEntityName());
        try {
            ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.CHECK_REPLICA_IS_PAIRED_WITH_SOURCE);
            request.setSourceName(sourceEntityName.getSourceOrReplicaName());
            request.setReplicaEntityName(targetEntityName);
            request.setSession(session);
            ReplicationResponse response = dataspace.getReplicationManager().sendReplicationManagementRequest(request, sourceEntityName,
                    20000L);
            if(!response.isOk()) {
                sourceDisconnected(response);
                return false;
            }
            sourceEnabled = response.getReplicationSourceInfo().isEnabled();
            // -1 means no definition was received yet, so there is nothing to compare.
            if (sourceTableSchemaChangeTimestamp != -1 &&
                    response.getSourceTableSchemaChangeTimestamp() != sourceTableSchemaChangeTimestamp) {
                setState(ReplicaState.INACTIVE, "Source table schema has been changed. It can be caused by source table alter operation. " +
                        "Reattach will be done automatically in 30 seconds maximum.");
                enqueueReattachAction();
            }
        } catch (Exception exception) {
            setState(ReplicaState.INACTIVE, "Unable to send 'check replica is paired with source' replication request. " + formatExceptionWithUnrepeatedCauses(exception));
            return false;
        }
        return true;
    }

    /**
     * Sends the current replication ID with the state.
     */
    private ReplicationResponse sendReplicaStateChangedRequest(Session session) {
        return sendReplicaStateChangedRequest(session, true);
    }
    /**
     * Reports state, suspension, retry count, source schema timestamp and the replication ID (or
     * -2) to the source. Without a modify trigger it also sends key columns: the configured key
     * indexes, or else the target primary key, or `null` when there is no collection. A non-OK
     * answer calls `sourceDisconnected`, and exceptions from sending reach the caller.
     */
    private ReplicationResponse sendReplicaStateChangedRequest(Session session, boolean withReplicationId) {
        trace(DEBUG, "Send replica state changed request.");
        ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.REPLICA_STATE_CHANGED);
        request.setSourceName(sourceEntityName.getSourceOrReplicaName());
        request.setReplicaEntityName(targetEntityName);
        // -2 tells the source not to update the replication ID.
        request.setReplicationId(withReplicationId ? replicationId.get() : -2L);
        request.setReplicaState(state);
        request.setSuspended(isSuspended);
        request.setSession(session);
        if (replicationModifyTrigger == null) {
            request.setPrimaryKey(primaryReplicationKeyIndexes != null ?
                    primaryReplicationKeyIndexes :
                    collection != null ? ReplicationSource.intArrayToList(collection.getBaseTable().getPrimaryKey()) : null);
        }
        request.setRetryCount(retryCount);
        request.setSourceTableSchemaChangeTimestamp(sourceTableSchemaChangeTimestamp);
        ReplicationResponse response = dataspace.getReplicationManager().sendReplicationManagementRequest(request, sourceEntityName);
        if(!response.isOk()) {
            sourceDisconnected(response);
        }
        return response;
    }

    /**
     * Notifies the source that the replica is removed. Errors meaning the source, its collection
     * or the manager cannot be found are skipped quietly. Other failures are logged with a hint to
     * unpair by hand, and no `Exception` reaches the caller.
     */
    private void sendReplicaRemoved(Session session) {
        trace(DEBUG, "Send replica removed request.");
        ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.REPLICA_REMOVED);
        request.setSourceName(sourceEntityName.getSourceOrReplicaName());
        request.setReplicaEntityName(targetEntityName);
        request.setSession(session);
        try {
            ReplicationResponse response = dataspace.getReplicationManager().sendReplicationManagementRequest(request, sourceEntityName);
            if(!response.isOk()) {
                throw new DataspaceException(response.getErrorMessage());
            }
        } catch (Exception exception) {
            if (exception instanceof ReplicationException &&
                    (((ReplicationException)exception).getCode() == ReplicationErrorCode.SOURCE_COLLECTION_NOT_FOUND
                    || ((ReplicationException)exception).getCode() == ReplicationErrorCode.SOURCE_NOT_FOUND
                    || ((ReplicationException)exception).getCode() == ReplicationErrorCode.REPLICATION_MANAGER_NOT_REACHABLE)) {
            } else {
                trace(ERROR, formatExceptionWithUnrepeatedCauses(exception));
                trace(ERROR, "Unable to notify source '{}' about replica removal. Please manually unpair replica from source when it becomes available.", sourceEntityName.toString());
            }
        }
    }

    /**
     * Same pattern as `sendReplicaRemoved`, but it also reports the current state and replication
     * ID with the detach.
     */
    private void sendReplicaDetached(Session session) {
        trace(DEBUG, "Send replica detached request.");
        ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.REPLICA_DETACHED);
        request.setSourceName(sourceEntityName.getSourceOrReplicaName());
        request.setReplicaEntityName(targetEntityName);
        request.setReplicaState(state);
        request.setReplicationId(replicationId.get());
        request.setSession(session);
        try {
            ReplicationResponse response = dataspace.getReplicationManager().sendReplicationManagementRequest(request, sourceEntityName);
            if(!response.isOk()) {
                throw new DataspaceException(response.getErrorMessage());
            }
        } catch (Exception exception) {
            if (exception instanceof ReplicationException &&
                    (((ReplicationException)exception).getCode() == ReplicationErrorCode.SOURCE_COLLECTION_NOT_FOUND
                            || ((ReplicationException)exception).getCode() == ReplicationErrorCode.SOURCE_NOT_FOUND
                            || ((ReplicationException)exception).getCode() == ReplicationErrorCode.REPLICATION_MANAGER_NOT_REACHABLE)) {
            } else {
                trace(ERROR, formatExceptionWithUnrepeatedCauses(exception));
                trace(ERROR, "Unable to notify source '{}' about replica detaching. Please manually detach replica from source when it becomes available.", sourceEntityName.toString());
            }
        }
    }

    /**
     * Handles one data batch from the source, under the lock on the borrowed holder session. A
     * detached replica replies with a non-OK response. A suspended replica tells the source
     * (without an ID) and replies with its current ID, leaving the data unapplied. Otherwise the
     * batch runs through the sync or async path while delivery metrics are gathered. An
     * `SDOException` raises an exception advisory, and any other failure also sets OUTSYNC; both
     * are rethrown as `FabricRequestException`.
     */
    @Override
    public ImmutableEventDatagram onRequest(ImmutableEventDatagram event) throws FabricRequestException {
        DurationTimer deliveryTimer = new DurationTimer();
        OpaqueEvent replicationEvent = (OpaqueEvent) event;
        ReplicationDataBatch batch;
        try {
            batch = (ReplicationDataBatch) replicationEvent.getData();
        } catch (SDOException exception) {
            raiseReplicationException(exception, true);
            throw new FabricRequestException(exception);
        }
        // Each batch carries the current sync and rollbackOnFailure values of the source, so keep them up to date.
        updateSyncAndRollbackOnFailure(batch.isSync(), batch.isRollbackOnFailure());
        trace(DEBUG, "Processing batch at replicationId {} of size {}.", batch.getCurrentReplicationId(), batch.size());
        OpaqueEvent outputEvent;
        // In sync mode the batch's session becomes the parent of the holder session.
        // `getSessionWrapper` applies it only when source and replica are on the same node.
        try(SessionWrapper sessionWrapper = sessionWrapperHolder.getSessionWrapper(sync ? batch.getSession() : null)) {
            sessionWrapper.getSession().lockReplicationManual(getObjectName());
            try {
                ReplicationResponse response;
                if (!shouldBeAttachedToSource) {
                    trace(DEBUG, "It seems that replica was detached or removed. Don't process replication data.");
                    response = new ReplicationResponse();
                    response.setIsOk(false);
                    response.setErrorMessage("Replica is detached or removed.");
                    response.setReplicationId(replicationId.get());
                    initReplicationResponseReplicaInfo(response);
                } else {
                    // Updated only for an attached replica, so incoming batches postpone the
                    // monitor's pairing check.
                    lastRequestFromSource = System.currentTimeMillis();
                    if (isSuspended) {
                        trace(DEBUG, "Replica is suspended. Don't process replication data.");
                        // -2 is sent instead of the ID, so the source does not take a replication
                        // ID from a replica that is not applying data.
                        sendReplicaStateChangedRequest(null, false);
                        response = new ReplicationResponse();
                        response.setReplicationId(replicationId.get());
                        initReplicationResponseReplicaInfo(response);
                    } else {
                        ReplicationDeliveryMetrics.ReplicationDeliveryMetric.ReplicationDeliveryMetricBuilder metricBuilder = ReplicationDeliveryMetrics.ReplicationDeliveryMetric.builder();
                        metricBuilder.setUnitsCount(batch.size());
                        metricBuilder.setStatementsMap(batch.getStatementsMap());
                        metricBuilder.setBatchSizeInBytes(batch.getSizeInBytes());
                        metricBuilder.setBatchReadStartTime(batch.getBatchReadStartTime());
                        metricBuilder.setBatchReadEndTime(batch.getBatchReadEndTime());
                        metricBuilder.setDeliveryStartTime(deliveryTimer.getStartTime());
                        DurationTimer batchTimer = new DurationTimer();
                        if (isSync()) {
                            response = processReplicationDataSync(batch, sessionWrapper.getSession(), metricBuilder);
                        } else {
                            response = processReplicationDataAsync(batch, sessionWrapper.getSession(), metricBuilder);
                        }
                        metricBuilder.addStatementTime(ReplicationOperationType.BATCH, batchTimer.getDuration());
                        metricBuilder.setTargetProcessingTime(deliveryTimer.getDuration());
                        metricBuilder.setDeliveryEndTime(System.currentTimeMillis());

                        // For example, a batch of 10 with 6 processed and 1 failed counts 3 as
                        // unprocessed. A negative difference is clamped to 0.
                        if (response.getProcessedTransactionsCount() != batch.size()) {
                            int unprocessedUnitsCount = batch.size() - response.getProcessedTransactionsCount();
                            if (metricBuilder.getFailedUnitsCount() > 0) {
                                unprocessedUnitsCount = (int) (unprocessedUnitsCount - metricBuilder.getFailedUnitsCount());
                            }
                            if (unprocessedUnitsCount < 0) {
                                unprocessedUnitsCount = 0;
                            }
                            metricBuilder.setUnprocessedUnitsCount(unprocessedUnitsCount);
                            metricBuilder.setUnprocessedStatementsMap(batch.getStatementsMap(unprocessedUnitsCount));
                        }

                        ReplicationDeliveryMetrics.ReplicationDeliveryMetric metric = metricBuilder.build();
                        response.setStatementsMapTime(metric.getStatementsMapTime());
                        metrics.addMetric(metric);
                    }
                }
                // Set on every reply path, including the detached and suspended replies.
                response.setBatchProcessingTime(deliveryTimer.getDuration());
                OpaqueEvent responseEvent = (OpaqueEvent) OpaqueDatagramFactory.getInstance().newEventInstance("OpaqueEvent");
                responseEvent.setData(response);
                outputEvent = responseEvent;
            } catch (SDOException exception) {
                raiseReplicationException(exception, true);
                throw new FabricRequestException(exception);
            } catch (Throwable exception) {
                raiseReplicationException(exception, true);
                setState(ReplicaState.OUTSYNC, formatExceptionWithUnrepeatedCauses(exception));
                throw new FabricRequestException(exception);
            } finally {
                sessionWrapper.getSession().unlockReplicationManual(getObjectName());
            }
        } finally {
            trace(DEBUG, "Finished processing of batch at replicationId {} of size {}", batch.getCurrentReplicationId(), batch.size());
        }
        return outputEvent;
    }

    /**
     * Stores the batch's flags. The manager is told only after the definition is received, and
     * only when the sync mode flips or, in sync mode, the rollback flag flips. For example, a
     * change of the rollback flag under async mode is stored but not reported.
     */
    public void updateSyncAndRollbackOnFailure(boolean sync, boolean rollbackOnFailure) {
        boolean changed = isSyncSet && (this.sync != sync || (sync && this.rollbackOnFailure != rollbackOnFailure));
        this.sync = sync;
        this.rollbackOnFailure = rollbackOnFailure;
        if (changed) {
            replicationManager.updateTargetState(this, state, isSuspended, isSyncSet ? this.sync : null, metaSchema);
        }
    }

    /**
     * Attaches the replica's target name, state, suspension flag and current replication ID to a
     * reply.
     */
    private void initReplicationResponseReplicaInfo(ReplicationResponse response) {
        response.setReplicaInfo(new ReplicaInfo(targetEntityName, state, isSuspended, replicationId.get()));
    }

    /**
     * Applies the single transaction of a sync batch. An ID mismatch outside OUTSYNC sets OUTSYNC.
     * With rollback on failure it then throws so the source rolls back; otherwise the data is
     * still applied. On success the reply counts one processed transaction and carries the
     * incremented ID. On failure it sets OUTSYNC and returns a non-OK reply, with the error code
     * when the exception is a `ReplicationException`.
     */
    private ReplicationResponse processReplicationDataSync(ReplicationDataBatch batch, Session session,
                                     ReplicationDeliveryMetrics.ReplicationDeliveryMetric.ReplicationDeliveryMetricBuilder metricBuilder) throws FabricRequestException {
        // On replication ID mismatch the replica becomes OUTSYNC.
        if ((batch.getCurrentReplicationId() != replicationId.get()) && state != ReplicaState.OUTSYNC) {
            if (rollbackOnFailure) {
                setState(ReplicaState.OUTSYNC, batch.getCurrentReplicationId() > replicationId.get() ?
                        "Source replication ID(" + batch.getCurrentReplicationId() + ") is greater than target replication ID(" + replicationId.get() + "). Since replication is 'rollback on failure' fail replication." :
                        "Source replication ID(" + batch.getCurrentReplicationId() + ") is lower than target replication ID(" + replicationId.get() + "). Since replication is 'rollback on failure' fail replication.");
                throw new FabricRequestException("Replica is out of sync.");
            } else {
                setState(ReplicaState.OUTSYNC, batch.getCurrentReplicationId() > replicationId.get() ?
                        "Source replication ID(" + batch.getCurrentReplicationId() + ") is greater than target replication ID(" + replicationId.get() + "). Because replication is not 'rollback on failure', continue processing." :
                        "Source replication ID(" + batch.getCurrentReplicationId() + ") is lower than target replication ID(" + replicationId.get() + "). Because replication is not 'rollback on failure', continue processing.");
                // Do not return to continue process replication data, ignoring different replication ID.
            }
        }
        try {
            // The batch session is passed as the request session, so the registry update of the
            // replication ID runs through it.
            processReplicationDataTransaction((ReplicationDataTransaction) batch.getTransactions().get(0), batch.getSession(), session, metricBuilder);
            ReplicationResponse response = new ReplicationResponse();
            response.setProcessedTransactionsCount(1);
            response.setReplicationId(replicationId.get());
            initReplicationResponseReplicaInfo(response);
            return response;
        } catch (Exception exception) {
            raiseReplicationException(exception, true);
            setState(ReplicaState.OUTSYNC, formatExceptionWithUnrepeatedCauses(exception));
            ReplicationResponse response = new ReplicationResponse();
            response.setIsOk(false);
            response.setReplicationId(replicationId.get());
            if (exception instanceof ReplicationException) {
                response.setErrorStateAndMessage(((ReplicationException)exception).getCode(), exception.getMessage());
            } else {
                response.setErrorMessage(exception.getMessage());
            }
            initReplicationResponseReplicaInfo(response);
            return response;
        }
    }

    /**
     * Applies the transactions of an async batch in order. An ID mismatch sets OUTSYNC, notifies
     * the source without an ID and replies with the local ID without applying anything. A replica
     * that is not ACTIVE, OUTSYNC or SYNCING replies without applying anything. After all
     * transactions succeed, it becomes ACTIVE when the local ID equals the batch's committed ID,
     * and an OUTSYNC replica becomes SYNCING otherwise. For example, committed 200 and local 200
     * give ACTIVE, while local 180 gives SYNCING.
     */
    private ReplicationResponse processReplicationDataAsync(ReplicationDataBatch batch, Session session,
                                                            ReplicationDeliveryMetrics.ReplicationDeliveryMetric.ReplicationDeliveryMetricBuilder metricBuilder) throws FabricRequestException {
        if (batch.getCurrentReplicationId() != replicationId.get()) {
            trace(DEBUG, "Source replicationId {} != target replicationId {}. Set status OUTSYNC and replying with target replicationId.",
                    batch.getCurrentReplicationId(), replicationId.get());
            setState(ReplicaState.OUTSYNC, batch.getCurrentReplicationId() > replicationId.get() ?
                    "Source replication ID(" + batch.getCurrentReplicationId() + ") is greater than target replication ID(" + replicationId.get() + "). If not resolved automatically, needs to be fixed manually using commands 'reset replica' or 'materialize replica'." :
                    "Source replication ID(" + batch.getCurrentReplicationId() + ") is lower than target replication ID(" + replicationId.get() + "). If not resolved automatically, needs to be fixed manually using commands 'reset replica' or 'materialize replica'.");
            // Notify the source about the OUTSYNC state.
            try {
                // If this request fails we do not want to fail the reply.
                sendReplicaStateChangedRequest(null, false);
            } catch (Exception exception) {
                sourceDisconnected(exception.getMessage());
            }
            ReplicationResponse response = new ReplicationResponse();
            response.setReplicationId(replicationId.get());
            initReplicationResponseReplicaInfo(response);
            return response;
        }
        if (state != ReplicaState.ACTIVE && state != ReplicaState.OUTSYNC && state != ReplicaState.SYNCING) {
            trace(DEBUG, "Replica is not in ACTIVE or OUTSYNC or SYNCING state, rejecting request.");
            ReplicationResponse response = new ReplicationResponse();
            response.setReplicationId(replicationId.get());
            initReplicationResponseReplicaInfo(response);
            return response;
        }
        int processedTransactionsCount = 0;
        ReplicationResponse response = null;
        try {
            // Each transaction commits on its own, so a failure part-way keeps the earlier
            // transactions; `processedTransactionsCount` reports how many there were.
            for (ReplicationDataTransaction transaction : batch.getTransactions()) {
                processReplicationDataTransaction(transaction, batch.getSession(), session, metricBuilder);
                processedTransactionsCount++;
            }
            if (batch.getCommittedReplicationId() == replicationId.get()) {
                setState(ReplicaState.ACTIVE, null);
            } else if (state == ReplicaState.OUTSYNC) {
                setState(ReplicaState.SYNCING, null);
            }
            response = new ReplicationResponse();
            response.setReplicationId(replicationId.get());
            initReplicationResponseReplicaInfo(response);
            return response;
        } catch (Exception exception) {
            raiseReplicationException(exception, true);
            // -4865 is the statement timeout error code.
            if (exception instanceof DataspaceException && ((DataspaceException)exception).getErrorCode() == -4865) {
                trace(ERROR, "RU Batch Timeout Exceeded. Rolling Back Delivery. Batch size: {}, batch replication ID: {}, processed RU count: {}.",
                        batch.size(), batch.getCurrentReplicationId(), processedTransactionsCount);
                setState(ReplicaState.OUTSYNC, "RU Batch Timeout Exceeded. Rolling Back Delivery.");
            } else {
                setState(ReplicaState.OUTSYNC, formatExceptionWithUnrepeatedCauses(exception));
            }
            response = new ReplicationResponse();
            response.setIsOk(false);
            response.setReplicationId(replicationId.get());
            if (exception instanceof ReplicationException) {
                response.setErrorStateAndMessage(((ReplicationException)exception).getCode(), exception.getMessage());
            } else {
                response.setErrorMessage(exception.getMessage());
            }
            initReplicationResponseReplicaInfo(response);
            return response;
        } finally {
            // Both the success and the failure replies get the processed count. The early replies
            // for a mismatched ID or a rejected state do not.
            if (response != null) {
                response.setProcessedTransactionsCount(processedTransactionsCount);
            }
        }
    }

    /**
     * Applies one source transaction atomically with autocommit off for the session and virtual
     * tables. Each item may be discarded by a validation trigger or reshaped by the modify trigger
     * before it is applied. After commit, the replication ID advances: sync mode adds one (57
     * becomes 58), and async mode takes the transaction's own ID. The ID is stored and success
     * triggers run. On any failure both rollbacks are tried, fail triggers run, and the error is
     * rethrown. Original autocommit is restored at the end.
     */
    private void processReplicationDataTransaction(ReplicationDataTransaction transaction, Session requestSession, Session session,
                                                   ReplicationDeliveryMetrics.ReplicationDeliveryMetric.ReplicationDeliveryMetricBuilder metricBuilder) throws FabricRequestException {
        List<Pair<ReplicationData, Exception>> ignoredFailed = new ArrayList<>();
        final boolean isAutoCommit = session.isAutoCommit();
        // On failure the whole transaction is rolled back to avoid data inconsistency.
        int unitIndex = 0;
        try {
            DurationTimer transactionTimer = new DurationTimer();
            trace(DEBUG, "Processing transaction of {} statements...", transaction.getSize());
            // Recorded before applying, so it names the failing transaction when an error occurs.
            lastReplicationUnit = transaction;
            session.setAutoCommit(false);
            session.setAutoCommitVtables(false);
            // We will try to process all data pieces in the transaction.
            for (ReplicationData data : transaction.getData()) {
                if (fireValidationTrigger(session, data)) {
                    // data has been discarded
                    metricBuilder.incrementDiscardedStatementTemp(data.getOperationType());
                    // The discarded item is counted but does not advance `unitIndex`.
                    continue;
                }
                data = modifyData(session, data);
                processReplicationData(data, requestSession, session, ignoredFailed, metricBuilder);
                unitIndex++;
            }
            // Virtual tables are committed before the session, in the same order as the rollback
            // in the catch.
            session.commitVtables();
            session.commit(true);
            metricBuilder.commitStatementsTimeTemp();
            metricBuilder.commitDiscardedIgnoredStatementTemp();
            metricBuilder.addStatementTime(ReplicationOperationType.TRANSACTION, transactionTimer.getDuration());
            if (sync) {
                // If replication is sync then replicationId variable is used as current replication id of the target.
                // It is incremented as much as processed ReplicationUnits.
                replicationId.incrementAndGet();
            } else {
                // If replication is async then replicationId variable is used as last processed replication id of the target.
                // It is set according to ReplicationUnit replication id.
                replicationId.set(transaction.getReplicationId());
            }
            // Autocommit is restored before the registry update, so the new ID is written outside
            // the data transaction that was just committed.
            session.setAutoCommit(true);
            // The replication ID is stored only after a successful commit.
            executeInRequestSessionOrSession(requestSession, session, (s) -> updateReplicationId(s, replicationId.get()));
            onReplicationSuccess(session, transaction);
        } catch (Throwable exception) {
            // Ignored failures are not reported on their own, because the whole transaction is
            // reported as failed below.
            ignoredFailed.clear();
            metricBuilder.setFailedUnitsCount(1);
            metricBuilder.setFailedStatementsMap(transaction.getStatementsMap());
            try {
                // The virtual table rollback has its own guards, so the session rollback below
                // still runs even if this one throws.
                try {
                    session.rollbackVtables();
                } catch (Exception rollbackException) {
                    raiseReplicationException(rollbackException, true);
                }
            } catch (Throwable ignored) {
                // The rollback of the session below is still performed.
            }
            try {
                session.rollback(true);
            } catch (Exception rollbackException) {
                raiseReplicationException(rollbackException, true);
            }
            onReplicationFail(session, transaction, exception);
            if (exception instanceof RuntimeException) {
                throw (RuntimeException)exception;
            }
            throw new DataspaceException(exception, true);
        } finally {
            // Runs fail triggers for each ignored failure. After a failed transaction the list is
            // already empty.
            ignoredFailed.forEach((pair) -> onReplicationFail(session, pair.first, pair.second));
            try {
                metricBuilder.resetStatementsTimeTemp();
                metricBuilder.resetDiscardedIgnoredStatementsMapTemp();
                session.setAutoCommitVtables(true);
                // Restores the caller's autocommit mode, which the success path had set to true.
                session.setAutoCommit(isAutoCommit);
            } catch (Exception exception) {
                raiseReplicationException(exception, true);
            }
        }
    }

    /**
     * Returns the data unchanged when no modify trigger is set; otherwise it returns the trigger's
     * output.
     */
    private ReplicationData modifyData(Session session, ReplicationData data) {
        if (replicationModifyTrigger != null) {
            data = replicationModifyTrigger.execute(session, data);
        }
        return data;
    }

    /**
     * The first validation trigger returning true discards the item, and later triggers are not
     * run for it.
     */
    private boolean fireValidationTrigger(Session session, ReplicationData data) {
        for (Map.Entry<String, ReplicationValidateTrigger> entry : validationTriggers.entrySet()) {
            if (entry.getValue().execute(session, data)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Executes one replicated operation with the compiled statements. An error result is thrown as
     * `FabricRequestException` unless the matching ignore flag turned it into an ignored failure.
     * Ignored items increment the ignored-statement counter, while the others record their
     * execution time.
     */
    private Result processReplicationData(ReplicationData data, Session requestSession, Session session, List<Pair<ReplicationData, Exception>> ignoredFailed,
                                          ReplicationDeliveryMetrics.ReplicationDeliveryMetric.ReplicationDeliveryMetricBuilder metricBuilder) throws FabricRequestException {
        Result result;
        DurationTimer timer = new DurationTimer();
        int ignoredFailedSize = ignoredFailed.size();
        switch (data.getOperationType()) {
            case TRUNCATE:
                // Runs on the request session when one is given. Its result is checked by the
                // generic error handling below.
                result = executeInRequestSessionOrSession(requestSession, session, (sessionLocal) -> sessionLocal.executeCompiledStatement(truncateStat, new Object[]{}));
                // The version is bumped in memory before the registry update; for example, 3
                // becomes 4. A failed update is reported and logged but does not fail the
                // transaction.
                final int newVersion = version.incrementAndGet();
                Result tempResult = executeInRequestSessionOrSession(requestSession, session,
                        (sessionLocal) -> sessionLocal.executeDirectStatement("update RDS.REPLICAS  set VERSION = "
                                + newVersion + " where DATASPACE_NAME = '" + escapeSqlLiteral(name.schema.name) + "' and NAME = '"
                                + escapeSqlLiteral(name.name) + "'"));
                if (tempResult.isError()) {
                    raiseReplicationException((tempResult.getException() != null)
                            ? tempResult.getException()
                            : new DataspaceException(tempResult), true);
                    dataspace.logError("Unable to update replica version after truncate. "
                            + (tempResult.getException() != null ? formatExceptionWithUnrepeatedCauses(tempResult.getException()) : ""));
                }
                break;
            case INSERT:
                Object[] row = buildRowForInsertOrUpdate(session, data.getRow());
                traceStatement(DEBUG, session, "insert", insertStat, row);
                result = session.executeCompiledStatement(insertStat, row);
                if (result != null) {
                    if (isDebugEnabled(getClass())) {
                        if (result.isError()) {
                            trace(DEBUG, (ignoreOnFailInsert ? "" : "WARNING: ") + "INSERT statement result is error.");
                            logException(this, new DataspaceException(result), true);
                        }
                    }
                    // Leaves with the real result unless the insert failed and failures may be
                    // ignored. In that case the failure is recorded and replaced with a no-result
                    // update count, so the check below passes.
                    if (!ignoreOnFailInsert || !result.isError()) {
                        break;
                    }
                    ignoredFailed.add(new Pair<>(data, result.getException() != null ? result.getException() : new DataspaceException(result)));
                    result = Result.updateNoResult;
                }
                break;
            case DELETE:
                // WHERE values are taken from the incoming row, using the source key column list.
                Object[] rowForDelete = buildRowForDeleteUpdateWhere(session, data.getRow(), data.getPrimaryKey(), true);
                traceStatement(DEBUG, session, "delete", deleteStat, rowForDelete);
                result = session.executeCompiledStatement(deleteStat, rowForDelete);
                if (result != null) {
                    if (isDebugEnabled(getClass())) {
                        if (!result.isUpdateCount()) {
                            trace(DEBUG, "WARNING: DELETE statement result is not Update Count.");
                        } else {
                            trace(DEBUG, (!ignoreOnFailDelete && result.getUpdateCount() != 1 ? "WARNING: " : "") + "DELETE returned Update Count: {}",
                                    result.getUpdateCount());
                        }
                    }
                    // A non-count result is always fatal, even with `ignoreOnFailDelete`.
                    if (!result.isUpdateCount()) {
                        throw new DataspaceException("DELETE statement did not return an Update Count.");
                    }
                    // Without the ignore flag, zero or several deleted rows fail the transaction.
                    if (!ignoreOnFailDelete && result.getUpdateCount() != 1) {
                        traceStatement(ERROR, session, "delete", deleteStat, rowForDelete);
                        trace(ERROR, "WARNING: DELETE statement returned Update Count: {}", result.getUpdateCount());
                        if (result.getUpdateCount() == 0) {
                            throw new DataspaceException("DELETE statement returned zero Update Count.");
                        }
                        if (result.getUpdateCount() > 0) {
                            throw new DataspaceException("DELETE statement deleted more than one row.");
                        }
                        break;
                    } else if (ignoreOnFailDelete && result.getUpdateCount() != 1) {
                        ignoredFailed.add(new Pair<>(data, new DataspaceException("DELETE statement returned Update Count(" +
                                result.getUpdateCount() + ") is not equal to 1.")));
                    }
                }
                break;
            case UPDATE:
                // An UPDATE carries a two-element row: the old row first, the new row second.
                Object[] oldRow = (Object[]) data.getRow()[0];
                Object[] newRow = (Object[]) data.getRow()[1];
                newRow = buildRowForInsertOrUpdate(session, newRow);
                oldRow = buildRowForDeleteUpdateWhere(session, oldRow, data.getPrimaryKey(), true);
                if (!upsert) {
                    // Parameters are the SET values followed by the WHERE values. For example, 4
                    // SET columns and 1 key give a 5-element array with the key at index 4.
                    newRow = Arrays.copyOf(newRow, newRow.length + oldRow.length);
                    System.arraycopy(oldRow, 0, newRow, newRow.length - oldRow.length, oldRow.length);
                    traceStatement(DEBUG, session, "update", updateStat, newRow);
                    result = session.executeCompiledStatement(updateStat, newRow);
                    if (result != null) {
                        if (isDebugEnabled(getClass())) {
                            if (!result.isUpdateCount()) {
                                trace(DEBUG, "WARNING: UPDATE statement result is not Update Count.");
                            } else {
                                trace(DEBUG, (!ignoreOnFailUpdate && result.getUpdateCount() != 1 ? "WARNING: " : "") + "UPDATE returned Update Count: {}", result.getUpdateCount());
                            }
                        }
                        if (!result.isUpdateCount()) {
                            throw new DataspaceException("UPDATE statement did not return an Update Count.");
                        }
                        if (!ignoreOnFailUpdate && result.getUpdateCount() != 1) {
                            traceStatement(ERROR, session, "update", updateStat, newRow);
                            trace(ERROR, "WARNING: UPDATE statement returned Update Count: {}", result.getUpdateCount());
                            if (result.getUpdateCount() == 0) {
                                throw new DataspaceException("UPDATE statement returned zero Update Count.");
                            } else if (result.getUpdateCount() > 0) {
                                throw new DataspaceException("UPDATE statement updated more than one row.");
                            }
                            break;
                        } else if (ignoreOnFailUpdate && result.getUpdateCount() != 1) {
                            ignoredFailed.add(new Pair<>(data, new DataspaceException("UPDATE statement returned Update Count(" +
                                    result.getUpdateCount() + ") is not equal to 1.")));
                        }
                    }
                    break;
                } else {
                    // Upsert mode deletes by the old key, then inserts the new row. The delete
                    // count is not checked, so a missing old row still leads to the insert.
                    traceStatement(DEBUG, session, "upsert-delete", deleteStat, oldRow);
                    result = session.executeCompiledStatement(deleteStat, oldRow);
                    // If the delete returns an error, the insert is skipped and the error is
                    // thrown by the generic check below.
                    if (result != null && !result.isError()) {
                        if (isDebugEnabled(getClass())) {
                            if (!result.isUpdateCount()) {
                                trace(DEBUG, "WARNING: UPSERT-DELETE statement result is not Update Count.");
                            } else {
                                trace(DEBUG, "UPSERT-DELETE statement returned Update Count: {}", result.getUpdateCount());
                            }
                        }
                        if (!result.isUpdateCount()) {
                            throw new DataspaceException("UPSERT-DELETE statement did not return an Update Count.");
                        }
                        traceStatement(DEBUG, session, "upsert-insert", insertStat, newRow);
                        result = session.executeCompiledStatement(insertStat, newRow);
                        // A failed insert is ignored only under `ignoreOnFailUpdate`, because it
                        // stands for an update.
                        if (ignoreOnFailUpdate && result.isError()) {
                            ignoredFailed.add(new Pair<>(data, result.getException() != null ? result.getException() : new DataspaceException(result)));
                            result = Result.updateNoResult;
                        }
                    }
                    break;
                }
            default:
                throw new FabricRequestException("Unsupported replication operation type on data: " + data.getOperationType());
        }
        if (result == null) {
            throw new FabricRequestException("Null result!");
        }
        if (result.isError()) {
            if (isDebugEnabled(getClass())) {
                logException(this, result.getException(), true);
            }
            throw new FabricRequestException(result.getException());
        }
        // An item that added an ignored failure counts as ignored and its time is not recorded.
        if (ignoredFailedSize != ignoredFailed.size()) {
            metricBuilder.incrementIgnoredStatementTemp(data.getOperationType());
        } else {
            metricBuilder.addStatementTimeTemp(data.getOperationType(), timer.getDuration());
        }
        return result;
    }

    /**
     * Formats the statement only when the trace level is enabled, because `printPreparedStatement`
     * lexes the SQL.
     */
    private void traceStatement(Level level, Session session, String name, Statement statement, Object[] row) {
        if (isEnabled(getClass(), level)) {
            trace(level, "Executing {} statement\n{}\n{}", name, statement.sql, printPreparedStatement(session, statement.sql, row));
        }
    }

    /** Helper method. It is used for INSERT and UPDATE statements. Generated and identity columns are left out
      * and LOB values are allocated in the session.
      */
    private Object[] buildRowForInsertOrUpdate(Session session, Object[] row) {
        if (containsIdentity) {
            int index = 0;
            Object[] resultRow = new Object[numberOfColumns];
            for (int i = 0; i < collection.getBaseTable().getColumnCount(); i++) {
                ColumnSchema column = collection.getBaseTable().getColumn(i);
                if (!(column.isGenerated() || column.isIdentity())) {
                    resultRow[index++] = updateBlobValueForInsertOrUpdate(session, column, row[i]);
                }
            }
            row = resultRow;
        } else if (collection.getBaseTable().hasLobColumn()) {
            int index = 0;
            for (int i = 0; i < collection.getBaseTable().getColumnCount(); i++) {
                ColumnSchema column = collection.getBaseTable().getColumn(i);
                row[index] = updateBlobValueForInsertOrUpdate(session, column, row[index]);
                index++;
            }
        }
        return row;
    }

    /**
     * Turns a `byte[]` into an allocated BLOB and a `char[]` into an allocated CLOB for LOB
     * columns. Other values, including `null`, pass through. An allocation failure is rethrown
     * with the column name.
     */
    private Object updateBlobValueForInsertOrUpdate(Session session, ColumnSchema column, Object value) {
        if (column.getDataType().isLobType()) {
            try {
                if (value instanceof byte[]) {
                    return SqlUtils.allocateBlob(session, (byte[])value);
                } else if (value instanceof char[]) {
                    return SqlUtils.allocateClob(session, (char[])value);
                }
            } catch (SQLException error) {
                throw new DataspaceException("Unable to allocate replicated lob for the column '" + column.getNameString() + "'. " + formatExceptionWithUnrepeatedCauses(error));
            }
        }
        return value;
    }

    /** Helper method. It is used for DELETE and UPDATE statements. Builds the values for the WHERE clause
      * from the key columns of the target.
      *
      * @param primaryKey    List of the columns that comes from source replica.
      */
    Object[] buildRowForDeleteUpdateWhere(Session session, Object[] row, List<Integer> primaryKey, boolean recompileIfMismatch) {
        List<Integer> columnIndexToSourceRowIndex = null;
        if (primaryKey != null && primaryKey.size() > 0) {
            // The capacity is only a hint. The loop below pads with `null` as needed, so an
            // unsorted key list still maps correctly.
            columnIndexToSourceRowIndex = new ArrayList<>(primaryKey.get(primaryKey.size() - 1) + 1);
            for (int i = 0; i < primaryKey.size(); i++) {
                while (columnIndexToSourceRowIndex.size() <= primaryKey.get(i)) {
                    columnIndexToSourceRowIndex.add(null);
                }
                columnIndexToSourceRowIndex.set(primaryKey.get(i), i);
            }
        }
        // `null` indexes mean the statements were invalidated, for example by
        // `alterPrimaryReplicationKey`. They are rebuilt once, and the retry passes `false` so it
        // cannot recurse again.
        if (recompileIfMismatch && deleteUpdateStatPrimaryKeyIndexes == null) {
            recompileStatements(session);
            return buildRowForDeleteUpdateWhere(session, row, primaryKey, false);
        }
        if (deleteUpdateStatPrimaryKeyIndexes == null) {
            throw new ReplicationException(ReplicationErrorCode.REPLICATION_DATA_AND_TARGET_PRIMARY_KEY_MISMATCH, "Failed to build target primary key indexes.");
        }
        Object[] rowForDelete = new Object[deleteUpdateStatPrimaryKeyIndexes.size()];
        for (int i = 0; i < deleteUpdateStatPrimaryKeyIndexes.size(); i++) {
            int keyColumnIndex = deleteUpdateStatPrimaryKeyIndexes.get(i);
            if (((columnIndexToSourceRowIndex != null &&
                    (columnIndexToSourceRowIndex.size() <= keyColumnIndex ||
                            columnIndexToSourceRowIndex.get(keyColumnIndex) == null)) ||
                    (columnIndexToSourceRowIndex == null && row.length <= keyColumnIndex))) {
                if (recompileIfMismatch && !deleteKeysMatch()) {  // we recompile only if deleteKeysMatch returns false;
                    recompileStatements(session);
                    return buildRowForDeleteUpdateWhere(session, row, primaryKey, false);
                } else {
                    throw new ReplicationException(ReplicationErrorCode.REPLICATION_DATA_AND_TARGET_PRIMARY_KEY_MISMATCH,
                            "Target executes delete on columns " + deleteUpdateStatPrimaryKeyIndexes + ". But replication data contains only columns " + primaryKey +
                                    ". Execute this transaction manually or create primary key on target table that corresponds to replication data.");
                }
            }
            rowForDelete[i] = row[columnIndexToSourceRowIndex != null ? columnIndexToSourceRowIndex.get(keyColumnIndex) : keyColumnIndex];
        }
        return rowForDelete;
    }

    /**
     * Reports whether the current WHERE columns already follow the intended key, in which case a
     * recompile would not help. A configured replication key cannot be checked and counts as
     * matching. Using all columns of a table that has a primary key counts as matching. Otherwise
     * the indexes must equal the table's primary key, position by position.
     */
    private boolean deleteKeysMatch() {
        if (deleteUpdateStatPrimaryKeyIndexes == null) {
            return false;
        }

        if (primaryReplicationKey != null) {
            return true; // no way to check
        }

        // All target columns are used as the key while the target has a primary key.
        if (deleteUpdateStatPrimaryKeyIndexes.size() == collection.getBaseTable().getColumnCount() && collection.getBaseTable().getPrimaryKey().length != 0) {
            return true;
        }

        if ((deleteUpdateStatPrimaryKeyIndexes.size() != collection.getBaseTable().getPrimaryKey().length)) {
            return false;
        }

        for (int i = 0; i < deleteUpdateStatPrimaryKeyIndexes.size(); i++) {
            if (deleteUpdateStatPrimaryKeyIndexes.get(i) != collection.getBaseTable().getPrimaryKey()[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean isNew() {
        return renewCollection;
    }

    public boolean isWithMaterialization() {
        return withMaterialization;
    }

    public void setWithMaterialization(boolean withMaterialization) {
        this.withMaterialization = withMaterialization;
    }

    public ReplicationEntityName getSourceEntityName() {
        return sourceEntityName;
    }

    public ReplicationEntityName getTargetEntityName() {
        return targetEntityName;
    }

    public void setSourceEntityName(ReplicationEntityName sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    /**
     * Records a state and message. The state-change time changes only on a real transition, while
     * `lastError` is always overwritten, and `null` clears it. FAILURE, INACTIVE and OUTSYNC
     * messages pass through the expiring cache, and an advisory is raised on a change or when the
     * cache accepts the message. The manager is told on a change, or when at least 60 s have
     * passed since the last report; for example, OUTSYNC repeated every 10 s reaches the manager
     * once a minute.
     */
    private synchronized void setState(ReplicaState state, String lastError) {
        boolean changed = false;
        if (this.state != state) {
            this.state = state;
            lastTimeStateChanged = System.currentTimeMillis();
            changed = true;
        }
        this.lastError = lastError;
        MessagesExpirationCache.MessageInfo messageInfo = null;
        if (state == ReplicaState.FAILURE || state == ReplicaState.INACTIVE || state == ReplicaState.OUTSYNC) {
            messageInfo = messagesExpirationCache.addMessage(new ReplicationTarget.StateMessage(state, lastError));
        }
        if (changed || messageInfo != null) {
            raiseReplicaStateChangeAdvisory(lastError, messageInfo);
        }
        if (changed || (System.currentTimeMillis() - lastTimeStateChangedNotified >= 60000)) {
            lastTimeStateChangedNotified = System.currentTimeMillis();
            replicationManager.updateTargetState(this, state, isSuspended, isSyncSet ? sync : null, metaSchema);
        }
    }

    /**
     * Updates the flag. On a change, or when forced, it raises the advisory and updates the
     * manager.
     */
    private void setSuspended(boolean isSuspended, boolean sendAnyway) {
        boolean changed = this.isSuspended != isSuspended;
        this.isSuspended = isSuspended;
        if (sendAnyway || changed) {
            raiseReplicaStateChangeAdvisory(null, null);
            replicationManager.updateTargetState(this, state, isSuspended, isSyncSet ? sync : null, metaSchema);
        }
    }

    /**
     * Binds the three advisory producers used by this replica. Binding errors are ignored, and
     * `destroy` unbinds the same names.
     */
    @Override
    public void compile(Session session, SchemaObject parentObject) {
        try {
            dataspace.bindProducerForSystem("advisory.replication.replica.Metrics", this);
        } catch (FabricEventDispatcherException exception) {
        }
        try {
            dataspace.bindProducerForSystem("advisory.replica.StateChange", this);
        } catch (FabricEventDispatcherException exception) {
        }
        try {
            dataspace.bindProducerForSystem("advisory.replication.Exception", this);
        } catch (FabricEventDispatcherException exception) {
        }
    }

    @Override
    public int getObjectType() {
        return 29;
    }

    @Override
    public NameManager.ObjectName getObjectName() {
        return name;
    }

    public String getTargetCollectionName() {
        return targetCollectionName;
    }

    @Override
    public NameManager.ObjectName getSchemaName() {
        return name.schema;
    }

    @Override
    public NameManager.ObjectName getCatalogName() {
        return store.getCatalogName();
    }

    @Override
    public Grantee getOwner() {
        return name.schema.owner;
    }

    /**
     * Returns at most one reference: the target collection, looked up first with object type 4 and
     * then with 3. The set is empty when neither lookup finds it.
     */
    @Override
    public OrderedHashSet getReferences() {
        OrderedHashSet references = new OrderedHashSet();
        // The target collection is looked up directly by its object types.
        SchemaObject targetCollection = dataspace.getStore().schemaManager.findSchemaObject(targetCollectionName,
                getObjectName().schema.name, 4);
        if (targetCollection == null) {
            targetCollection = dataspace.getStore().schemaManager.findSchemaObject(targetCollectionName,
                    getObjectName().schema.name, 3);
        }
        if (targetCollection != null) {
            references.add(targetCollection.getObjectName());
        }
        return references;
    }

    @Override
    public OrderedHashSet getComponents() {
        return new OrderedHashSet();
    }

    @Override
    public long getChangeTimestamp() {
        return 0;
    }

    @Override
    public String getSQL() {
        return getSQL(name.getSchemaQualifiedStatementName());
    }

    /**
     * Rebuilds a CREATE REPLICA statement from the current settings, so a replica that is stopped
     * or suspended at call time gets STOP or SUSPEND. For example, delete and insert ignore flags
     * give "IGNORE ON FAIL (DELETE,INSERT)".
     */
    @Override
    public String getSQL(String name) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE").append(' ');
        builder.append("REPLICA").append(' ');
        builder.append(name).append(' ');
        builder.append("FOR").append(' ');
        builder.append('[').append(sourceEntityName.toString()).append(']').append(' ');
        builder.append("AT").append(' ');
        builder.append('[').append(targetCollectionName).append(']').append(' ');
        if (renewCollection) {
            builder.append(' ').append("RENEW");
        }
        if (withMaterialization) {
            builder.append(' ').append("WITH").append(' ').append("MATERIALIZATION");
        }
        if (state == ReplicaState.STOPPED) {
            builder.append(' ').append("STOP");
        }
        if (isSuspended) {
            builder.append(' ').append("SUSPEND");
        }
        builder.append(" retry count ").append(retryCount);
        // Only the non-default update mode is written out; upsert is assumed when the clause is
        // absent.
        if (!upsert) {
            builder.append(' ').append("ON").append(' ').append("UPDATE").append(' ').append("UPDATE");
        }
        if (ignoreOnFailDelete || ignoreOnFailUpdate || ignoreOnFailInsert) {
            builder.append(' ').append("IGNORE").append(' ').append("ON").append(' ').append("FAIL").append(" (");
            if (ignoreOnFailDelete) {
                builder.append("DELETE");
            }
            if (ignoreOnFailUpdate) {
                if (ignoreOnFailDelete) {
                    builder.append(",");
                }
                builder.append("UPDATE");
            }
            if (ignoreOnFailInsert) {
                if (ignoreOnFailUpdate || ignoreOnFailDelete) {
                    builder.append(",");
                }
                builder.append("INSERT");
            }
            builder.append(')');
        }
        // PUBLISH STATISTICS appears only if at least one window is non-zero, and each window is
        // written only when it is non-zero.
        if (publishTimeWindow != 0 || publishBatchWindow != 0) {
            builder.append(' ').append("PUBLISH").append(' ').append("STATISTICS").append(' ').append("FOR").append(' ');
            if (publishTimeWindow != 0) {
                builder.append(' ').append("TIME").append(' ').append("WINDOW").append(' ').append(publishTimeWindow).append(' ');
                SqlUtils.timeUnitToString(builder, publishTimeWindowUnit);
            }
            if (publishBatchWindow != 0) {
                builder.append(' ').append("BATCH").append(' ').append("WINDOW").append(' ').append(publishBatchWindow);
            }
        }
        if (primaryReplicationKey != null) {
            // Key column names are quoted where needed and joined with commas.
            builder.append(' ').append("PRIMARY").append(' ').append("KEY").
                    append(' ').append("(").append(primaryReplicationKey.stream().
                            map(k -> NameManager.quoteNameIfNeeded(k)).collect(Collectors.joining(","))).append(")");
        }
        return builder.toString();
    }

    public FabricAddress getComponentAddress() {
        return dataspace.getFabricAddress();
    }

    public EventScope getEventScope() {
        return dataspace.getEventScope();
    }

    private void setInitReplicationId(long replicationId) {
        this.replicationId.set(replicationId);
    }

    public long getReplicationId() {
        return replicationId.get();
    }

    public void setInitVersion(int version) {
        this.version.set(version);
    }

    public int getVersion() {
        return version.get();
    }

    public ReplicationTargetReference getReference() {
        return reference;
    }

    @Override
    public String getName() {
        return name.name;
    }

    public ReplicationMetaSchema getMetaSchema() {
        return metaSchema;
    }

    /**
     * Compiles insert, then delete, then update, then truncate against the current collection.
     * Insert fills `columnNames` and delete fills the WHERE key indexes, and update reuses both.
     */
    private void compileStatements(Session session) {
        compileInsertStat(session);
        compileDeleteStat(session);
        compileUpdateStat(session);
        StringBuilder buffer = new StringBuilder();
        buffer.append("TRUNCATE").append(' ').append("COLLECTION").append(' ');
        buffer.append(collection.getObjectName().getSchemaQualifiedStatementName());
        truncateStat = session.compileStatement(buffer.toString());
    }

    /**
     * Clears the cached columns and key indexes, so every statement is rebuilt from the
     * collection's current definition.
     */
    private void recompileStatements(Session session) {
        columnNames = null;
        numberOfColumns = 0;
        containsIdentity = false;
        deleteUpdateStatPrimaryKeyIndexes = null;
        compileStatements(session);
    }

    /** Helper method. It is called from compileStatements() method only.
      */
    private void compileInsertStat(Session session) {
        // For example, columns A and B give "insert into S.T(A,B)values (?,?)".
        buildColumnNames();
        String columnNames = getColumnNamesAsOneString();
        String columnParameters = getColumnParameters();
        String SQL = "insert into " + collection.getObjectName().getSchemaQualifiedStatementName() + "(" +
                columnNames + ")" + "values (" + columnParameters + ")";
        insertStat = session.compileStatement(SQL);
    }

    /** Helper method. It is called from compileStatements() method only.
      */
    private void compileUpdateStat(Session session) {
        // For example, columns A and B with key A give "UPDATE S.T SET A=?, B=? WHERE A = ? ". The
        // parameter order of SET then WHERE matches how `processReplicationData` joins the new row
        // and the key values.
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ");
        builder.append(collection.getObjectName().getSchemaQualifiedStatementName());
        builder.append(" SET ");
        buildColumnNames();
        boolean first = true;
        for (String columnName : columnNames) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(columnName).append("=").append("?");
            first = false;
        }
        builder.append(" WHERE ");
        builder.append(buildDeleteUpdateWhere());
        updateStat = session.compileStatement(builder.toString());
    }

    /** Helper method. It is called from compileStatements() method only.
     */
    private void compileDeleteStat(Session session) {
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ");
        builder.append(collection.getObjectName().getSchemaQualifiedStatementName());
        builder.append(" WHERE ");
        builder.append(buildDeleteUpdateWhere());
        deleteStat = session.compileStatement(builder.toString());
    }

    /** Helper method. It is called from compileInsertStat() and compileUpdateStat() methods.
     *
     */
    private void buildColumnNames() {
        // Does nothing while `columnNames` is set, so the second caller during a compile reuses
        // the first result.
        if (columnNames == null) {
            numberOfColumns = 0;
            containsIdentity = false;
            List<String> temp = new ArrayList<>();
            for (int i = 0; i < collection.getBaseTable().getColumnCount(); i++) {
                ColumnSchema column = collection.getBaseTable().getColumn(i);
                if (!(column.isGenerated() || column.isIdentity())) {
                    numberOfColumns++;
                    temp.add(column.getObjectName().getStatementName());
                } else {
                    containsIdentity = true;
                }
            }
            columnNames = temp.toArray(new String[temp.size()]);
        }
    }

    private String getColumnNamesAsOneString() {
        boolean first = true;
        StringBuilder buffer = new StringBuilder();
        for (String columnName : columnNames) {
            if (!first) {
                buffer.append(',');
            } else {
                first = false;
            }
            buffer.append(columnName);
        }
        return buffer.toString();
    }

    private String getColumnParameters() {
        StringBuilder buffer = new StringBuilder();
        boolean first  = true;
        for (String columnName : columnNames) {
            if (!first) {
                buffer.append(',');
            } else {
                first = false;
            }
            buffer.append("?");
        }
        return buffer.toString();
    }

    /**
     * Resolves the key indexes once: from the configured replication key, else the table's primary
     * key, else every column. It then writes "col = ?" terms joined by AND, and removes
     * `BinaryType` columns from the index list so placeholders and parameters stay aligned. For
     * example, a table without a primary key (ID, DATA binary, NAME) gives indexes [0,2] and "ID =
     * ? AND NAME = ? ".
     */
    private String buildDeleteUpdateWhere() {
        if (deleteUpdateStatPrimaryKeyIndexes == null) {
            if (primaryReplicationKey != null) {
                // Replica is explicitly configured to use primary replication key, so we use it.
                buildPrimaryReplicationKeyIndexes();
                // A copy is taken, because binary columns are removed from this list below and
                // `primaryReplicationKeyIndexes` is also sent to the source.
                deleteUpdateStatPrimaryKeyIndexes = new ArrayList<>(primaryReplicationKeyIndexes);
            } else {
                deleteUpdateStatPrimaryKeyIndexes = ReplicationSource.intArrayToList(collection.getBaseTable().getPrimaryKey());
                if (deleteUpdateStatPrimaryKeyIndexes == null) {
                    deleteUpdateStatPrimaryKeyIndexes = new ArrayList<>();
                }
                if (deleteUpdateStatPrimaryKeyIndexes.size() == 0) {
                    // Without a primary key all columns are used in the WHERE clause.
                    for (int i = 0; i < collection.getBaseTable().columnList.size(); i++) {
                        deleteUpdateStatPrimaryKeyIndexes.add(i);
                    }
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        HashMappedList cols = collection.getBaseTable().columnList;
        Iterator<Integer> keysIterator = deleteUpdateStatPrimaryKeyIndexes.iterator();
        boolean first = true;
        while (keysIterator.hasNext()) {
            int j = keysIterator.next();
            if (cols != null) {
                ColumnSchema col = (ColumnSchema) cols.get(j);
                if (col.dataType instanceof BinaryType) {
                    keysIterator.remove();
                } else {
                    if (!first) {
                        builder.append(" AND ");
                    }
                    builder.append(col.getObjectName().statementName).append(" = ? ");
                    first = false;
                }
            }
        }
        return builder.toString();
    }

    /**
     * Writes the given ID to the replica's registry row. An error result is reported through the
     * exception cache and logged unless suppressed, then returned. A thrown exception is reported
     * the same way, and `null` is returned.
     */
    private Result updateReplicationId(Session session, long replicationId) {
        try {
            if (updateReplicationId == null) {
                String buffer = "UPDATE RDS.REPLICAS set REPLICATION_ID = ? where DATASPACE_NAME = ? and NAME = ?";
                updateReplicationId = session.compileStatement(buffer);
            }
            Result result = session.executeCompiledStatement(updateReplicationId, new Object[]{replicationId, name.schema.name, name.name});
            if (result.isError() && raiseReplicationException((result.getException() != null) ? result.getException() : new DataspaceException(result), true)) {
                trace(ERROR, "Failed to update replicationId to value " + replicationId + "." +
                        (result.getException() != null ? " Cause: " + formatExceptionWithUnrepeatedCauses(result.getException()) : ""));
            }
            return result;
        } catch (Exception exception) {
            if (raiseReplicationException(exception, true)) {
                logException(this, exception, true);
            }
            return null;
        }
    }

    /**
     * True for the connected states, and for any state other than INACTIVE, STOPPED, FAILURE and
     * EVICTED.
     */
    public boolean isAttachedToSource() {
        return state != ReplicaState.INACTIVE && state != ReplicaState.STOPPED && state != ReplicaState.FAILURE && state != ReplicaState.EVICTED;
    }

    /**
     * With expiration, the exception goes through the message cache and returns false when it is
     * suppressed as a repeat; callers use that to skip their own logging. Without expiration the
     * advisory is always raised and true is returned.
     */
    @Override
    public boolean raiseReplicationException(Throwable exception, boolean withExpiration) {
        if (withExpiration) {
            MessagesExpirationCache.MessageInfo messageInfo = messagesExpirationCache.addMessage(new ReplicationTarget.ExceptionMessage(exception));
            if (messageInfo == null) {
                return false;
            }
            raiseReplicationExceptionAdvisory(exception, messageInfo);
        } else {
            raiseReplicationExceptionAdvisory(exception, null);
        }
        return true;
    }

    /**
     * Traces the state and raises a state-change advisory. When both a comment C and repeat info R
     * are present, the advisory comment becomes "C (R)". Without a comment it is R alone. Failures
     * are only logged.
     */
    private void raiseReplicaStateChangeAdvisory(String comment, MessagesExpirationCache.MessageInfo messageInfo) {
        try {
            trace(INFO, "Replica state changed: " + "state: {}, isSuspended: {}, comment: '{}'. {}", state,
                    isSuspended, (comment != null ? comment : "n/a"), (messageInfo != null ? messageInfo.getRepeatedInfo() : ""));

            String repeatedInfo = messageInfo != null ? messageInfo.getRepeatedInfo() : "";
            if (repeatedInfo != null && repeatedInfo.length() > 0 && comment != null && comment.length() > 0) {
                repeatedInfo = "(" + repeatedInfo + ")";
            }

            ReplicaStateChangeAdvisory advisory = new ReplicaStateChangeAdvisory();
            fillReplicaAdvisory(advisory);
            advisory.setSuspended(isSuspended);
            advisory.setReplicaState(state);
            advisory.setComment(comment != null ? comment + " " + repeatedInfo : repeatedInfo);
            dataspace.raiseSystemAdvisory(advisory);
        } catch (Exception exception) {
            trace(ERROR, "Failed to send replica state change advisory.");
            logException(this, exception, true);
        }
    }

    /**
     * Traces the exception and raises an exception advisory built from it and any repeat info.
     * Failures are only logged.
     */
    private void raiseReplicationExceptionAdvisory(Throwable exception, MessagesExpirationCache.MessageInfo messageInfo) {
        try {
            trace(INFO, "Replication exception caught: {}. {}", formatExceptionWithUnrepeatedCauses(exception),
                    (messageInfo != null ? messageInfo.getRepeatedInfo() : ""));

            ReplicationExceptionAdvisory advisory = new ReplicationExceptionAdvisory();
            advisory.fillFromException(exception, messageInfo);
            fillReplicaAdvisory(advisory);
            dataspace.raiseSystemAdvisory(advisory);
        } catch (Exception advisoryException) {
            trace(ERROR, "Failed to send replication exception advisory.");
            logException(this, advisoryException, true);
        }
    }

    /**
     * Fills the originator, the source and replica names and the current replication ID shared by
     * all replica advisories.
     */
    private void fillReplicaAdvisory(AbstractReplicationAdvisory advisory) {
        advisory.setOriginator("replica");
        advisory.setSourceNodeName(sourceEntityName.getNodeName());
        advisory.setSourceDataspaceType(sourceEntityName.getDataspaceType());
        advisory.setSourceDataspaceName(sourceEntityName.getDataspaceName());
        advisory.setSourceName(sourceEntityName.getSourceOrReplicaName());
        advisory.setReplicaNodeName(targetEntityName.getNodeName());
        advisory.setReplicaDataspaceType(targetEntityName.getDataspaceType());
        advisory.setReplicaDataspaceName(targetEntityName.getDataspaceName());
        advisory.setReplicaName(targetEntityName.getSourceOrReplicaName());
        advisory.setReplicationId(replicationId.get());
    }

    /**
     * Try-with-resources handle on a borrowed session. On close, the session goes back to the
     * holder as idle if it is the one currently lent. Otherwise it is closed, as it is when the
     * holder was closed meanwhile.
     */
    static class SessionWrapper implements AutoCloseable {
        private Session session;
        private SessionWrapperHolder holder;

        public SessionWrapper(Session session, SessionWrapperHolder holder) {
            this.session = session;
            this.holder = holder;
        }

        public Session getSession() {
            // A wrapper issued after the holder was closed holds no session, so using it fails
            // here.
            if ((session == null) || session.isClosed()) {
                throw new DataspaceException("Replication target is closed.");
            }
            return session;
        }

        @Override
        public void close() {
            holder.sessionLock.lock();
            try {
                if (holder.sessionClosed) {
                    if (session != null) {
                        session.close();
                    }
                    session = null;
                }
                if (session != null) {
                    // Only the session recorded as lent is returned as idle. A session replaced
                    // during a recreate no longer matches and is closed instead.
                    if (session == holder.targetSessionAcquired) {
                        holder.targetSessionAcquired = null;
                        holder.targetSession = session;
                    } else {
                        session.close();
                    }
                }
            } finally {
                holder.sessionLock.unlock();
            }
        }
    }

    /**
     * Keeps at most one idle session and records the one lent out. A borrower arriving while it is
     * lent gets a new session, which is closed on return. All fields are read and written under
     * `sessionLock`.
     */
    private class SessionWrapperHolder {
        protected Session targetSession = null;     // Idle session, handed out by getSessionWrapper().
        protected Session targetSessionAcquired = null; // Only for SessionWrapper close() process.
        protected boolean needToRecreateSession = false;
        protected boolean sessionClosed = false;    // When replica is detached and removed we close session and set this field to true.
        protected final ReentrantLock sessionLock = new ReentrantLock();

        public SessionWrapperHolder() {
        }

        /**
         * Lends the idle session, creating one with replication disabled if needed, after dropping
         * the old one when a recreate was requested. The parent session ID is set only when source
         * and replica share a node name, and -1 is used otherwise. After `closeSession` it returns
         * an empty wrapper.
         */
        private SessionWrapper getSessionWrapper(Session parentSession) {
            sessionLock.lock();
            try {
                if (sessionClosed) {
                    return new ReplicationTarget.SessionWrapper(null, this);
                }
                if (needToRecreateSession) {
                    if (targetSession != null) {
                        targetSession.close();
                        targetSession = null;
                    }
                    targetSessionAcquired = null;
                    needToRecreateSession = false;
                }
                if (targetSession == null) {
                    targetSession = dataspace.createSession();
                    targetSession.disableReplication(true);
                }
                // -1 clears any parent left from an earlier loan of the same session.
                targetSession.setParentSessionId((parentSession != null
                        && sourceEntityName != null && targetEntityName != null
                        && Objects.equals(sourceEntityName.getNodeName(), targetEntityName.getNodeName()))
                        ? parentSession.getId() : -1);
                targetSessionAcquired = targetSession;
                targetSession = null;
                return new ReplicationTarget.SessionWrapper(targetSessionAcquired, this);
            } finally {
                sessionLock.unlock();
            }
        }

        private void openSession() {
            sessionLock.lock();
            try {
                this.sessionClosed = false;
            } finally {
                sessionLock.unlock();
            }
        }

        /**
         * Closes the idle session and forgets the lent one. Because `sessionClosed` is set, the
         * lent session is closed when its wrapper is closed.
         */
        private void closeSession() {
            sessionLock.lock();
            try {
                if (targetSession != null) {
                    targetSession.close();
                    targetSession = null;
                }
                targetSessionAcquired = null;
                this.sessionClosed = true;
            } finally {
                sessionLock.unlock();
            }
        }

        private void needToRecreateSession() {
            sessionLock.lock();
            try {
                this.needToRecreateSession = true;
            } finally {
                sessionLock.unlock();
            }
        }
    }

    /**
     * Borrows the holder session and runs the function through `executeInRequestSessionOrSession`.
     * The holder session is fetched even when a request session is given, so this throws while the
     * holder is closed.
     */
    public <T> T executeInRequestOrTargetSession(Session requestSession, Function<Session, T> function) {
        T result;
        try (SessionWrapper wrapper = sessionWrapperHolder.getSessionWrapper(null)) {
            result = executeInRequestSessionOrSession(requestSession, wrapper.getSession(), function);
        }
        return result;
    }

    /**
     * A request session runs the function through `AbstractReplicationManager.executeWithPush`;
     * otherwise the function runs directly on `session`.
     */
    public <T> T executeInRequestSessionOrSession(Session requestSession, Session session, Function<Session, T> function) {
        T result;
        if (requestSession != null) {
            result = AbstractReplicationManager.executeWithPush(requestSession, function);
        } else {
            result = function.apply(session);
        }
        return result;
    }

    public boolean isSyncSet() {
        return isSyncSet;
    }

    /**
     * Builds a snapshot of settings, triggers and state. When not attached, the collection is
     * looked up by name, and lookup errors leave its type `null`. The sync mode is `null` until a
     * definition arrives, and metrics are added only on request.
     */
    public ReplicaInfo getReplicaInfo(boolean withMetrics) {
        ReplicaInfo replicaInfo = new ReplicaInfo(targetEntityName, state, isSuspended, replicationId.get());
        replicaInfo.setWithMaterialization(withMaterialization);
        replicaInfo.setRenew(renewCollection);
        replicaInfo.setSuccessTriggers(new ArrayList<>(successTriggers.keySet()));
        replicaInfo.setFailTriggers(new ArrayList<>(failTriggers.keySet()));
        replicaInfo.setValidationTriggers(new ArrayList<>(validationTriggers.keySet()));
        replicaInfo.setTransformTrigger(replicationModifyTrigger != null ? replicationModifyTrigger.getObjectName().name : null);
        replicaInfo.setTransformTriggerUsingMapper(
                replicationModifyTrigger != null ? replicationModifyTrigger.getMapperName() != null : false);
        replicaInfo.setTransformTriggerMappers(
                replicationModifyTrigger != null ? replicationModifyTrigger.getMapperNames() : null);
        replicaInfo.setEventScope(getEventScope());
        replicaInfo.setSourceEntityName(sourceEntityName);
        replicaInfo.setSync(isSyncSet ? this.sync : null);
        Collection collectionLocal = collection;
        if (collectionLocal == null) {
            try {
                collectionLocal = (Collection) dataspace.lookupCollection(targetCollectionName);
            } catch (Exception exception) {
            }
        }
        replicaInfo.setTargetCollectionType(collectionLocal != null ? collectionLocal.getCollectionType() : null);
        if (collectionLocal != null && collectionLocal instanceof VirtualTableCollection) {
            VirtualServerObject server = ((VirtualTableCollection)collectionLocal).getServer();
            if (server != null) {
                replicaInfo.setTargetVirtualServerName(server.getObjectName().getNameString());
                replicaInfo.setTargetVirtualServerType(server.getServerType());
            }
        }
        replicaInfo.setLastError(lastError);
        replicaInfo.setSourceEnabled(sourceEnabled);
        replicaInfo.setMetaSchema(metaSchema);
        replicaInfo.setRetryCount(retryCount);
        replicaInfo.setLastTimeStartedStopped(lastTimeStartedStopped);
        replicaInfo.setLastTimeResumedSuspended(lastTimeResumedSuspended);
        replicaInfo.setLastTimeStateChanged(lastTimeStateChanged);
        replicaInfo.setUpsert(upsert);
        replicaInfo.setIgnoreOnFailDelete(ignoreOnFailDelete);
        replicaInfo.setIgnoreOnFailUpdate(ignoreOnFailUpdate);
        replicaInfo.setIgnoreOnFailInsert(ignoreOnFailInsert);
        replicaInfo.setPrimaryReplicationKey(primaryReplicationKey);
        replicaInfo.setPublishTimeWindow(publishTimeWindow);
        replicaInfo.setPublishTimeWindowUnit(publishTimeWindowUnit);
        replicaInfo.setPublishBatchWindow(publishBatchWindow);
        if (withMetrics) {
            replicaInfo.setReplicaMetricsReport(getReplicaMetricsReport());
        }
        return replicaInfo;
    }

    /**
     * Prefixes each trace message with the target name, the state text (adjusted for a disabled
     * source), suspended or resumed, and the replication ID.
     */
    private void trace(Level level, String message, Object... args) {
        if (isEnabled(getClass(), level)) {
            Trace.log(this, level, "Replica [" + getTargetEntityName() + "," + getState().getStateWithSourceDisabled(sourceEnabled)
                    + "," + (isSuspended ? "suspended" : "resumed") + "," + getReplicationId() + "] : " + message, args);
        }
    }

    public boolean isSourceEnabled() {
        return sourceEnabled;
    }

    public boolean isRollbackOnFailure() {
        return rollbackOnFailure;
    }

    public boolean isSync() {
        return sync;
    }

    /**
     * Stores the new count and queues a monitor action, so the source receives it through a later
     * state-change request.
     */
    public void alterRetryCount(int retryCount) {
        this.retryCount = retryCount;
        replicationManager.enqueueMonitorAction(new ReplicationManager.SendReplicaStateChangeAction(this, false));
    }

    public ReplicationDeliveryMetrics.ReplicaMetricsReport getReplicaMetricsReport() {
        return metrics.toReplicaMetricsReport();
    }

    /**
     * The ignore and upsert fields are volatile, so a new value applies to the next replicated
     * statement without a recompile.
     */
    public void alterUpsert(boolean upsert) {
        this.upsert = upsert;
    }

    public void alterIgnoreOnFailDelete(boolean ignoreOnFailDelete) {
        this.ignoreOnFailDelete = ignoreOnFailDelete;
    }

    public void alterIgnoreOnFailUpdate(boolean ignoreOnFailUpdate) {
        this.ignoreOnFailUpdate = ignoreOnFailUpdate;
    }

    public void alterIgnoreOnFailInsert(boolean ignoreOnFailInsert) {
        this.ignoreOnFailInsert = ignoreOnFailInsert;
    }

    /**
     * Checks the new key against the current collection (the check is skipped when there is none)
     * and turns an empty list into `null`. It clears the derived indexes, so the next delete or
     * update recompiles its statements in `buildRowForDeleteUpdateWhere`.
     */
    public void alterPrimaryReplicationKey(List<String> primaryReplicationKey) {
        checkPrimaryReplicationKey(primaryReplicationKey);
        this.primaryReplicationKey = primaryReplicationKey;
        if (this.primaryReplicationKey != null && this.primaryReplicationKey.size() == 0) {
            this.primaryReplicationKey = null;
        }
        // Reset it, so it will be rebuilt on next use.
        primaryReplicationKeyIndexes = null;
        deleteUpdateStatPrimaryKeyIndexes = null;
    }

    /**
     * Checks whether all columns in primaryReplicationKey exist in the target table.
     *
     * @param key columns list to check for
     */
    private void checkPrimaryReplicationKey(List<String> key) {
        if (collection == null) {
            return;
        }
        if (key != null) {
            for (String column : key) {
                int columnIndex = collection.getBaseTable().findColumn(column);
                if (columnIndex == -1) {
                    throw new DataspaceException("Invalid primary replication key specified. Column with name [" + column + "] doesn't exist in target table.");
                }
            }
        }
    }

    /**
     * Utility method to build primary replication key indexes.
     */
    private void buildPrimaryReplicationKeyIndexes() {
        if (primaryReplicationKey == null) {
            primaryReplicationKeyIndexes = null;
            return;
        }
        primaryReplicationKeyIndexes = new ArrayList<>();
        for (String column : primaryReplicationKey) {
            int columnIndex = collection.getBaseTable().findColumn(column);
            if (columnIndex == -1) {
                throw new DataspaceException("Invalid primary replication key specified. Column with name [" + column + "] doesn't exist in target table.");
            }
            primaryReplicationKeyIndexes.add(columnIndex);
        }
    }

    /**
     * Renders a statement with its parameters inlined, for logging only.
     */
    public static String printPreparedStatement(Session session, String statement, Object[] parameters) {
        return printPreparedStatement(session, new StringBuilder(), statement, parameters).toString();
    }

    /**
     * Lexes the SQL and replaces each `?` token with a printable value; for example, "A = ? AND B
     * = ?" with [5,"x"] gives "A = 5 AND B = 'x'". A question mark inside a literal or comment is
     * part of another token and is left as it is. Placeholders beyond the parameter count print
     * OUT_OF_INDEX_PARAMETER. If lexing fails, the builder is reset and gets the raw SQL, a
     * newline and the parameters joined by commas.
     */
    public static StringBuilder printPreparedStatement(Session session, StringBuilder builder, String statement, Object[] parameters) {
        final int originalBuilderLength = builder.length();
        try {
            Lexer<DummyTokenType> lexer = createLexer(statement);
            lexer.setSkipComments(false);
            Token<DummyTokenType> token;
            int index = 0;
            int lastPosition = 0;
            while (true) {
                token = lexer.readToken();
                if ((token == null) || (token.getCommonType() == CommonTokenType.BUFFER_END)) {
                    break;
                }
                if (token.getCommonType() == CommonTokenType.QUESTION) {
                    // Copies the text between the previous placeholder and this one, then moves
                    // past the token.
                    builder.append(statement.substring(lastPosition, lexer.getCurrentTokenPosition()));
                    lastPosition = lexer.getCurrentPosition();
                    if (index < parameters.length) {
                        final Object parameter = parameters[index];
                        builder.append(convertParameterToPrintable(session, parameter));
                    } else {
                        builder.append("OUT_OF_INDEX_PARAMETER");
                    }
                    index++;
                }
            }
            builder.append(statement.substring(lastPosition));
        } catch (LexerException exception) {
            // Do nothing, except report the exception. We do not want to
            // fail because of log reporting issue.
            builder.setLength(originalBuilderLength);
            builder.append(statement).append("\n");
            builder.append(Arrays.asList(parameters).stream().map(p -> String.valueOf(p)).collect(Collectors.joining(",")));
            logException(ReplicationTarget.class, exception, true);
        }
        return builder;
    }

    /**
     * Formats one parameter for logs. Times and dates use the session time zone when there is a
     * session. LOBs, arrays and other objects become bracketed tags, and byte arrays become SQL
     * hex. Boxed primitives print as-is, and strings are quoted without escaping. A `null`
     * parameter returns `null`, which `StringBuilder` appends as "null".
     */
    private static String convertParameterToPrintable(Session session, Object parameter) {
        if(parameter == null) {
            return null;
        }
        // Unwrapped first, so a wrapped value is formatted by its real type.
        parameter = OtherTypeWrapper.unwrap(parameter);
        if (parameter instanceof TimeData) {
            parameter = Type.SQL_TIME.convertToString(parameter);
        } else if (parameter instanceof TimestampData) {
            parameter = Type.SQL_TIMESTAMP.convertToString(parameter);
        } else if (parameter instanceof Timestamp) {
            parameter = DataspaceDateTime.getSqlTimestampString((Timestamp) parameter, session != null ? session.getTimeZone() : null);
        } else if (parameter instanceof Time) {
            parameter = DataspaceDateTime.getSqlTimeString(((Time) parameter).getTime(), session != null ? session.getTimeZone() : null);
        } else if (parameter instanceof Date) {
            parameter = DataspaceDateTime.getSqlDateString(((Date) parameter).getTime(), session != null ? session.getTimeZone() : null);
        } else if (parameter instanceof java.util.Date) {
            parameter = DataspaceDateTime.getJavaDateTimeString((java.util.Date) parameter, session != null ? session.getTimeZone() : null);
        } else if (parameter instanceof ClobData || parameter instanceof ClobDataID) {
            return "[ CLOB ]";
        } else if (parameter instanceof BlobData || parameter instanceof BlobDataID) {
            return "[ BLOB ]";
        } else if (parameter instanceof byte[]) {
            // VARBINARY
            return byteArrayToSQLHexString((byte[]) parameter);
        } else if (parameter.getClass().isArray()) {
            return "[ ARRAY ]";
        } else if (parameter.getClass().isPrimitive() || unwrapBoxer(parameter.getClass()).isPrimitive()) {
            return String.valueOf(parameter);
        } else if (!(parameter instanceof String)) {
            return "[ OBJECT " + parameter.getClass().getSimpleName() + " ]";
        }
        if (parameter instanceof String) {
            parameter = "'" + parameter + "'";
        }
        return String.valueOf(parameter);
    }

    /**
     * Stored under the trigger's name; a trigger with the same name replaces the earlier entry.
     */
    public void addValidationTrigger(ReplicationValidateTrigger trigger) {
        validationTriggers.put(trigger.getObjectName().name, trigger);
    }

    public ReplicationValidateTrigger getValidationTrigger(String name) {
        return validationTriggers.get(name);
    }

    /**
     * Removes by name and terminates the stored trigger, which may be a different instance from
     * the argument. An unknown name does nothing.
     */
    public void removeValidationTrigger(ReplicationValidateTrigger trigger) {
        String name = trigger.getObjectName().name;
        trigger = validationTriggers.remove(name);
        if (trigger != null) {
            trigger.terminate();
        }
    }

    public List<String> listValidationTriggerNames() {
        return new ArrayList<>(validationTriggers.keySet());
    }

    public ReplicationDataTransaction getLastReplicationUnit() {
        return lastReplicationUnit;
    }

    public void setReplicationModifyTrigger(ReplicationModifyTrigger trigger) {
        replicationModifyTrigger = trigger;
    }

    public ReplicationModifyTrigger getReplicationModifyTrigger() {
        return replicationModifyTrigger;
    }

    /**
     * Besides terminating the trigger, it records a reason, so the next `attachToSource` moves the
     * replica to INACTIVE and reattaches with the columns checked again.
     */
    public void removeReplicationModifyTrigger() {
        if (replicationModifyTrigger != null) {
            needsReattach = "Replication modify trigger has been dropped. Reattach will be done automatically.";
            replicationModifyTrigger.terminate();
            replicationModifyTrigger = null;
        }
    }

    /** Method implementation of the {@link SourceEventFlowData} interface */
    @Override
    public EventFlowEntity getEntity() {
        return EventFlowEntity.REPLICA;
    }

    /** Method implementation of the {@link SourceEventFlowData} interface */
    @Override
    public String getEntityName() {
        return this.getTargetEntityName().getFullName();
    }

    /** Method implementation of the {@link SourceEventFlowData} interface */
    @Override
    public EventScope getEntityScope() {
        // No scope is reported for the event flow.
        return null;
    }

    /** Method implementation of the {@link SourceEventFlowData} interface */
    @Override
    public HashMap<String, String> getEntityParameters() { return new HashMap<>();}

    /**
     * Cache key for state messages. Equality uses the state and the error text, so the same state
     * repeated with the same text is treated as a repeat.
     */
    static class StateMessage implements MessagesExpirationCache.Message {
        private final ReplicaState state;
        private final String lastError;

        StateMessage(ReplicaState state, String lastError) {
            this.state = state;
            this.lastError = lastError;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ReplicationTarget.StateMessage)) return false;
            ReplicationTarget.StateMessage that = (ReplicationTarget.StateMessage) o;
            return state == that.state && Objects.equals(lastError, that.lastError);
        }

        @Override
        public int hashCode() {
            return Objects.hash(state, lastError);
        }
    }

    /**
     * Cache key for exceptions. It compares the formatted text computed once in the constructor,
     * so two exceptions with the same text count as one message.
     */
    public static class ExceptionMessage implements MessagesExpirationCache.Message {
        private final String exceptionMessage;

        ExceptionMessage(Throwable exception) {
            this.exceptionMessage = formatExceptionWithUnrepeatedCauses(exception);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ReplicationTarget.ExceptionMessage)) return false;
            ReplicationTarget.ExceptionMessage that = (ReplicationTarget.ExceptionMessage) o;
            return Objects.equals(exceptionMessage, that.exceptionMessage);
        }

        @Override
        public int hashCode() {
            return Objects.hash(exceptionMessage);
        }
    }

    public ReplicationSourceInfo getReplicationSourceInfo() {
        return replicationSourceInfo;
    }

    /**
     * Queues an attach monitor action. `checkReplicaIsPairedWithSource` uses it after detecting a
     * change in the source schema.
     */
    public void enqueueReattachAction() {
        enqueueMonitorAction(new ReplicationManager.AttachToSourceMonitorAction(this));
    }
}
