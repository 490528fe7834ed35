/*
 * Holds the settings and run-time status of one replication flow as a mutable bean: the source
 * node and dataspace, a list of replicas, the queue settings, error counters and metric-publishing
 * settings. The nested ReplicationQueue, Replica and ReplicationFlowMetrics classes are plain
 * holders that callers reach through the flow's getters and setters. No member validates input or
 * synchronizes, so callers own any locking and any consistency between fields. List and map
 * getters return the stored collection itself rather than a copy, so changes made through them
 * change the flow.
 */
package com.alvitra.ds.replication;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.persist.jfq.FileQueueTransactionFilePersistent;
import com.alvitra.sef.enums.EventScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ReplicationFlow {


    private String nodeName;
    private String dataspaceType;
    private String dataspaceName;
    private String replicationSourceName;
    private CollectionType sourceCollectionType;
    private boolean enabled;
    private EventScope eventScope;
    private boolean rollbackOnFailure;
    private boolean sync;
    private int version;
    /**
     * replicationId and committedReplicationId both start at 0 and change only through their
     * setters. This class keeps no ordering between them.
     */
    private long replicationId;
    private long committedReplicationId;
    /**
     * queue stays null until setQueue is called, so getQueue returns null on a freshly constructed
     * flow.
     */
    private ReplicationQueue queue;
    /**
     * The error fields start at 0, 0 and null and have no increment or clear methods. A caller
     * that counts errors reads the value, computes the new one and writes it back, so concurrent
     * writers can overwrite each other's updates.
     */
    private long replicationErrorsSince = 0;
    private long replicationErrorsCount = 0;
    private String lastReplicationError = null;
    /**
     * Both lists start empty so a new flow can be iterated without a null check.
     * setRollbackTriggers or setReplicas can still store null; addReplica handles that case for
     * replicas.
     */
    private List<String> rollbackTriggers = new ArrayList<String>();
    private List<Replica> replicas = new ArrayList<Replica>();
    /**
     * The time window and its TimeUnit are stored separately and never converted here. The window
     * 5 with unit SECONDS stays the pair (5, SECONDS) until a reader combines them.
     */
    private long publishMetricsTimeWindow;
    private TimeUnit publishMetricsTimeWindowUnit;
    private int publishMetricsUnitWindow;
    /**
     * metrics is null until setMetrics runs; nothing here builds it from the replicas.
     */
    private ReplicationFlowMetrics metrics;


    /**
     * Groups the batching and file-queue settings of a flow. Every numeric field defaults to 0 and
     * transactionPersistenceType defaults to null. The setters accept negative or zero sizes
     * unchanged.
     */
    public static class ReplicationQueue {
        private int batchSize;
        private long batchInterval;
        private long batchIntervalError;
        private long queueMaxSize;
        private long queueFileMaxFileSize;
        private long queueFileWriteBufferSize;
        private long queueFileWriteFlushDelay;
        private FileQueueTransactionFilePersistent.TransactionPersistentType transactionPersistenceType;

        public ReplicationQueue(){}

        public int getBatchSize() {
            return batchSize;
        }

        public void setBatchSize(int batchSize) {
            this.batchSize = batchSize;
        }

        public long getBatchInterval() {
            return batchInterval;
        }

        public void setBatchInterval(long batchInterval) {
            this.batchInterval = batchInterval;
        }

        public long getBatchIntervalError() {
            return batchIntervalError;
        }

        public void setBatchIntervalError(long batchIntervalError) {
            this.batchIntervalError = batchIntervalError;
        }

        public long getQueueMaxSize() {
            return queueMaxSize;
        }

        public void setQueueMaxSize(long queueMaxSize) {
            this.queueMaxSize = queueMaxSize;
        }

        public long getQueueFileMaxFileSize() {
            return queueFileMaxFileSize;
        }

        public void setQueueFileMaxFileSize(long queueFileMaxFileSize) {
            this.queueFileMaxFileSize = queueFileMaxFileSize;
        }

        public long getQueueFileWriteBufferSize() {
            return queueFileWriteBufferSize;
        }

        public void setQueueFileWriteBufferSize(long queueFileWriteBufferSize) {
            this.queueFileWriteBufferSize = queueFileWriteBufferSize;
        }

        public long getQueueFileWriteFlushDelay() {
            return queueFileWriteFlushDelay;
        }

        public void setQueueFileWriteFlushDelay(long queueFileWriteFlushDelay) {
            this.queueFileWriteFlushDelay = queueFileWriteFlushDelay;
        }

        public FileQueueTransactionFilePersistent.TransactionPersistentType getTransactionPersistenceType() {
            return transactionPersistenceType;
        }

        public void setTransactionPersistenceType(FileQueueTransactionFilePersistent.TransactionPersistentType transactionPersistenceType) {
            this.transactionPersistenceType = transactionPersistenceType;
        }


    }
    /**
     * Settings and live status of one replica in the flow, read and written only through its
     * accessors.
     */
    public static class Replica {
        private String nodeName;
        private String dataspaceType;
        private String dataspaceName;
        private String replicaName;
        private String replicaCollectionName;
        /**
         * renew, withMaterialization and suspended are Boolean objects and start null, unlike the
         * primitive flags around them. This matters for their getters.
         */
        private Boolean renew;
        private Boolean withMaterialization;
        private ReplicaState replicaState;
        private boolean attached;
        private boolean notExists;
        private Boolean suspended;
        /**
         * Explicitly false, which is the same value a boolean field gets by default.
         */
        private boolean unreachable = false;
        private ReplicationMetaSchema metaSchema;
        /**
         * Boxed Long that starts null until setReplicaReplicationId stores a value.
         */
        private Long replicaReplicationId;
        /**
         * successTriggers and failTriggers start as empty lists. validationTriggers,
         * transformTriggerMappers and primaryReplicationKey start null, so code that iterates them
         * must check for null first.
         */
        private List<String> successTriggers = new ArrayList<String>();
        private List<String> failTriggers = new ArrayList<String>();
        private List<String> validationTriggers;
        private String transformTrigger;
        private boolean transformTriggerUsingMapper;
        private List<String> transformTriggerMappers;
        private int retryCount;
        private CollectionType targetCollectionType;
        private String targetVirtualServerName;
        private String targetVirtualServerType;
        /**
         * The three timestamps default to 0 and are plain longs. This class fixes neither their
         * unit nor their epoch.
         */
        private long lastTimeResumedSuspended;
        private long lastTimeStateChanged;
        private long lastTimeStartedStopped;
        private String lastError;
        private boolean upsert;
        private boolean ignoreOnFailDelete;
        private boolean ignoreOnFailUpdate;
        private boolean ignoreOnFailInsert;
        private List<String> primaryReplicationKey;

        public Replica(){}

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        public String getDataspaceType() {
            return dataspaceType;
        }

        public void setDataspaceType(String dataspaceType) {
            this.dataspaceType = dataspaceType;
        }

        public String getDataspaceName() {
            return dataspaceName;
        }

        public void setDataspaceName(String dataspaceName) {
            this.dataspaceName = dataspaceName;
        }

        public String getReplicaName() {
            return replicaName;
        }

        public void setReplicaName(String replicaName) {
            this.replicaName = replicaName;
        }

        public String getReplicaCollectionName() {
            return replicaCollectionName;
        }

        public void setReplicaCollectionName(String replicaCollectionName) {
            this.replicaCollectionName = replicaCollectionName;
        }

        /**
         * Returns a primitive unboxed from the Boolean field, so calling this before setRenew
         * throws NullPointerException.
         */
        public boolean isRenew() {
            return renew;
        }

        /**
         * Takes a primitive, so after any call the field holds a non-null Boolean.
         */
        public void setRenew(boolean renew) {
            this.renew = renew;
        }

        /**
         * Unboxes like isRenew, so setWithMaterialization must run first or the call throws
         * NullPointerException.
         */
        public boolean isWithMaterialization() {
            return withMaterialization;
        }

        public void setWithMaterialization(boolean withMaterialization) {
            this.withMaterialization = withMaterialization;
        }

        public boolean isAttached() {
            return attached;
        }

        public void setAttached(boolean attached) {
            this.attached = attached;
        }

        public boolean isNotExists() {
            return notExists;
        }

        public void setNotExists(boolean notExists) {
            this.notExists = notExists;
        }

        public ReplicaState getReplicaState() {
            return replicaState;
        }

        public void setReplicaState(ReplicaState replicaState) {
            this.replicaState = replicaState;
        }

        /**
         * Returns the Boolean itself, so null (never set) passes through. Callers see three
         * states; Boolean.TRUE.equals(isSuspended()) treats null as not suspended without
         * unboxing.
         */
        public Boolean isSuspended() {
            return suspended;
        }

        public void setSuspended(Boolean suspended) {
            this.suspended = suspended;
        }

        /**
         * Unboxes the Long field, so it throws NullPointerException until setReplicaReplicationId
         * has stored a value.
         */
        public long getReplicaReplicationId() {
            return replicaReplicationId;
        }

        public void setReplicaReplicationId(long replicaReplicationId) {
            this.replicaReplicationId = replicaReplicationId;
        }

        /**
         * Returns the live list; adding a trigger to it changes this replica directly.
         */
        public List<String> getSuccessTriggers() {
            return successTriggers;
        }

        public void setSuccessTriggers(List<String> successTriggers) {
            this.successTriggers = successTriggers;
        }

        public List<String> getFailTriggers() {
            return failTriggers;
        }

        /**
         * Stores the given reference, so null is accepted and later changes to the caller's list
         * show up here.
         */
        public void setFailTriggers(List<String> failTriggers) {
            this.failTriggers = failTriggers;
        }

        public boolean isUnreachable() {
            return unreachable;
        }

        public void setUnreachable(boolean unreachable) {
            this.unreachable = unreachable;
        }

        public ReplicationMetaSchema getMetaSchema() {
            return metaSchema;
        }

        public void setMetaSchema(ReplicationMetaSchema metaSchema) {
            this.metaSchema = metaSchema;
        }

        /**
         * retryCount starts at 0 and accepts any int; no bound is checked.
         */
        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        public int getRetryCount() {
            return this.retryCount;
        }

        public void setTargetCollectionType(CollectionType targetCollectionType) {
            this.targetCollectionType = targetCollectionType;
        }

        public CollectionType getTargetCollectionType() {
            return this.targetCollectionType;
        }

        public void setTargetVirtualServerName(String targetVirtualServerName) {
            this.targetVirtualServerName = targetVirtualServerName;
        }

        public String getTargetVirtualServerName() {
            return this.targetVirtualServerName;
        }

        public void setTargetVirtualServerType(String targetVirtualServerType) {
            this.targetVirtualServerType = targetVirtualServerType;
        }

        public String getTargetVirtualServerType() {
            return this.targetVirtualServerType;
        }

        public void setLastTimeResumedSuspended(long lastTimeResumedSuspended) {
            this.lastTimeResumedSuspended = lastTimeResumedSuspended;
        }

        public long getLastTimeResumedSuspended() {
            return this.lastTimeResumedSuspended;
        }

        public void setLastTimeStateChanged(long lastTimeStateChanged) {
            this.lastTimeStateChanged = lastTimeStateChanged;
        }

        public long getLastTimeStateChanged() {
            return this.lastTimeStateChanged;
        }

        public void setLastTimeStartedStopped(long lastTimeStartedStopped) {
            this.lastTimeStartedStopped = lastTimeStartedStopped;
        }

        public long getLastTimeStartedStopped() {
            return this.lastTimeStartedStopped;
        }

        public void setLastError(String lastError) {
            this.lastError = lastError;
        }

        public String getLastError() {
            return this.lastError;
        }

        public void setUpsert(boolean upsert) {
            this.upsert = upsert;
        }

        public boolean isUpsert() {
            return this.upsert;
        }

        public void setIgnoreOnFailDelete(boolean ignoreOnFailDelete) {
            this.ignoreOnFailDelete = ignoreOnFailDelete;
        }

        public boolean isIgnoreOnFailDelete() {
            return this.ignoreOnFailDelete;
        }

        public void setIgnoreOnFailUpdate(boolean ignoreOnFailUpdate) {
            this.ignoreOnFailUpdate = ignoreOnFailUpdate;
        }

        public boolean isIgnoreOnFailUpdate() {
            return this.ignoreOnFailUpdate;
        }

        public void setIgnoreOnFailInsert(boolean ignoreOnFailInsert) {
            this.ignoreOnFailInsert = ignoreOnFailInsert;
        }

        public boolean isIgnoreOnFailInsert() {
            return this.ignoreOnFailInsert;
        }

        /**
         * Stored as given. There is no default list, so getValidationTriggers returns null until
         * this runs.
         */
        public void setValidationTriggers(List<String> validationTriggers) {
            this.validationTriggers = validationTriggers;
        }

        public List<String> getValidationTriggers() {
            return this.validationTriggers;
        }

        public String getTransformTrigger() {
            return transformTrigger;
        }

        public void setTransformTrigger(String transformTrigger) {
            this.transformTrigger = transformTrigger;
        }

        /**
         * The flag and the mapper list are independent fields. Setting this to true does not
         * create the list, and setting the list does not set the flag.
         */
        public boolean isTransformTriggerUsingMapper() {
            return transformTriggerUsingMapper;
        }

        public void setTransformTriggerUsingMapper(boolean transformTriggerUsingMapper) {
            this.transformTriggerUsingMapper = transformTriggerUsingMapper;
        }

        public List<String> getTransformTriggerMappers() {
            return transformTriggerMappers;
        }

        public void setTransformTriggerMappers(List<String> transformTriggerMappers) {
            this.transformTriggerMappers = transformTriggerMappers;
        }

        /**
         * Stored by reference with no copy, so later changes to the caller's list change the key
         * this replica reports.
         */
        public void setPrimaryReplicationKey(List<String> primaryReplicationKey) {
            this.primaryReplicationKey = primaryReplicationKey;
        }

        public List<String> getPrimaryReplicationKey() {
            return this.primaryReplicationKey;
        }

    }

    /**
     * Leaves every field at its initializer: empty replicas and rollbackTriggers lists, zero
     * counters, and null queue, metrics and names.
     */
    public ReplicationFlow(){

    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getDataspaceType() {
        return dataspaceType;
    }

    public void setDataspaceType(String dataspaceType) {
        this.dataspaceType = dataspaceType;
    }

    public String getDataspaceName() {
        return dataspaceName;
    }

    public void setDataspaceName(String dataspaceName) {
        this.dataspaceName = dataspaceName;
    }

    public String getReplicationSourceName() {
        return replicationSourceName;
    }

    public void setReplicationSourceName(String replicationSourceName) {
        this.replicationSourceName = replicationSourceName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public EventScope getEventScope() {
        return eventScope;
    }

    public void setEventScope(EventScope eventScope) {
        this.eventScope = eventScope;
    }

    public boolean isRollbackOnFailure() {
        return rollbackOnFailure;
    }

    public void setRollbackOnFailure(boolean rollbackOnFailure) {
        this.rollbackOnFailure = rollbackOnFailure;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getReplicationId() {
        return replicationId;
    }

    public void setReplicationId(long replicationId) {
        this.replicationId = replicationId;
    }

    public long getCommittedReplicationId() {
        return committedReplicationId;
    }

    public void setCommittedReplicationId(long committedReplicationId) {
        this.committedReplicationId = committedReplicationId;
    }

    public ReplicationQueue getQueue() {
        return queue;
    }

    public void setQueue(ReplicationQueue queue) {
        this.queue = queue;
    }

    public long getReplicationErrorsSince() {
        return replicationErrorsSince;
    }

    public void setReplicationErrorsSince(long replicationErrorsSince) {
        this.replicationErrorsSince = replicationErrorsSince;
    }

    public long getReplicationErrorsCount() {
        return replicationErrorsCount;
    }

    public void setReplicationErrorsCount(long replicationErrorsCount) {
        this.replicationErrorsCount = replicationErrorsCount;
    }

    public String getLastReplicationError() {
        return lastReplicationError;
    }

    public void setLastReplicationError(String lastReplicationError) {
        this.lastReplicationError = lastReplicationError;
    }

    public List<String> getRollbackTriggers() {
        return rollbackTriggers;
    }

    public void setRollbackTriggers(List<String> rollbackTriggers) {
        this.rollbackTriggers = rollbackTriggers;
    }

    /**
     * Returns the stored list, so callers that add or remove through it bypass addReplica.
     */
    public List<Replica> getReplicas() {
        return replicas;
    }

    /**
     * Accepts null. Afterwards getReplicas returns null until addReplica recreates the list.
     */
    public void setReplicas(List<Replica> replicas) {
        this.replicas = replicas;
    }

    /**
     * Creates the list only if it is null, for example after setReplicas(null). No duplicate check
     * is done, so adding the same replica twice stores it twice, and a null argument is appended
     * as an element.
     */
    public void addReplica(Replica replica) {
        if(replicas == null) {
            replicas = new ArrayList<>();
        }
        replicas.add(replica);
    }

    public void setPublishMetricsTimeWindow(long publishMetricsTimeWindow) {
        this.publishMetricsTimeWindow = publishMetricsTimeWindow;
    }

    public long getPublishMetricsTimeWindow() {
        return publishMetricsTimeWindow;
    }

    public void setPublishMetricsTimeWindowUnit(TimeUnit publishMetricsTimeWindowUnit) {
        this.publishMetricsTimeWindowUnit = publishMetricsTimeWindowUnit;
    }

    public TimeUnit getPublishMetricsTimeWindowUnit() {
        return publishMetricsTimeWindowUnit;
    }

    public void setPublishMetricsUnitWindow(int publishMetricsUnitWindow) {
        this.publishMetricsUnitWindow = publishMetricsUnitWindow;
    }

    public int getPublishMetricsUnitWindow() {
        return publishMetricsUnitWindow;
    }

    public ReplicationFlowMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(ReplicationFlowMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Maps a name to its ReplicaMetricsReport. The map is null until it is set or the first report
     * is added.
     */
    public static class ReplicationFlowMetrics {
        private Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> replicaMetricReports;

        public ReplicationFlowMetrics() {

        }

        public Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> getReplicaMetricReports() {
            return replicaMetricReports;
        }

        public void setReplicaMetricReports(Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> replicaMetricReports) {
            this.replicaMetricReports = replicaMetricReports;
        }

        /**
         * Creates a HashMap on the first add, then calls put. A second report under an existing
         * name replaces the first, so adding "r1" twice leaves one entry holding the later report.
         */
        public void addReplicaMetricReport(String name, ReplicationDeliveryMetrics.ReplicaMetricsReport replicaMetricReport) {
            if(replicaMetricReports == null) {
                replicaMetricReports = new HashMap<>();
            }
            replicaMetricReports.put(name, replicaMetricReport);
        }

    }

    /**
     * Source collection type for the flow, stored as given with no check against the replicas'
     * target collection types.
     */
    public void setSourceCollectionType(CollectionType sourceCollectionType) {
        this.sourceCollectionType= sourceCollectionType;
    }

    public CollectionType getSourceCollectionType() {
        return sourceCollectionType;
    }
}
