/*
 * Holds the state and configuration of one replica as plain fields with getters and setters, with
 * no validation or derived values. One constructor describes an existing replica with its state,
 * suspension and replication id. The other only records a replica name with a notExists flag,
 * leaving state and replicationId null. List setters store the caller's list reference and getters
 * return that same list, so changes made on either side are shared.
 */
package com.alvitra.ds.replication;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.sef.enums.EventScope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReplicaInfo {
	/**
	 * ReplicaState.getStateWithSourceDisabled renders this together with sourceEnabled, showing
	 * ACTIVE, OUTSYNC and SYNCING as SOURCE_DISABLED(name) when the source is disabled.
	 */
	private ReplicaState state;
	/**
	 * Suspension is tracked apart from state, so a replica can be suspended whatever its
	 * ReplicaState.
	 */
	private boolean isSuspended;
	/**
	 * Defaults to true, so both constructors give an enabled source until setSourceEnabled(false)
	 * is called.
	 */
	private boolean sourceEnabled = true;
	private ReplicationEntityName replicaEntityName;
	/**
	 * Set only through the constructors, since there is no setter.
	 */
	private boolean notExists = false;
	/**
	 * Boxed, so null means no replication id, as after the two-argument constructor.
	 */
	private Long replicationId;
	private boolean withMaterialization;
	private boolean renew;
	/**
	 * These lists hold trigger names, not trigger objects, and stay null until their setters are
	 * called.
	 */
	private List<String> successTriggers;
	private List<String> failTriggers;
	private List<String> validationTriggers;
	private EventScope eventScope;
	private ReplicationEntityName sourceEntityName;
	/**
	 * A Boolean rather than a boolean, so null, meaning never set, stays distinct from true and
	 * false.
	 */
	private Boolean sync;
	private CollectionType targetCollectionType;
	private String targetVirtualServerName;
	private String targetVirtualServerType;
	private ReplicationMetaSchema metaSchema;
	private String lastError;
	/**
	 * Held as a list of integers, unlike primaryReplicationKey, which is a list of strings; the
	 * two are set independently.
	 */
	private List<Integer> primaryKey;
	/**
	 * Starts at zero and changes only through setRetryCount.
	 */
	private int retryCount;
	/**
	 * These three timestamps are stored as given; the class never sets or compares them itself.
	 */
	private long lastTimeStartedStopped;
	private long lastTimeResumedSuspended;
	private long lastTimeStateChanged;
	/**
	 * Holds whatever report was last set; the class never refreshes it.
	 */
	private ReplicationDeliveryMetrics.ReplicaMetricsReport replicaMetricsReport;
	private boolean upsert;
	/**
	 * One flag per operation kind (delete, update, insert), each set on its own.
	 */
	private boolean ignoreOnFailDelete;
	private boolean ignoreOnFailUpdate;
	private boolean ignoreOnFailInsert;
	private String transformTrigger;
	/**
	 * Pairs with transformTriggerMappers, which lists the mapper names; nothing here checks that
	 * the flag and the list agree.
	 */
	private boolean transformTriggerUsingMapper;
	private List<String>transformTriggerMappers;
	/**
	 * Read together with publishTimeWindowUnit, since the number alone carries no unit.
	 */
	private long publishTimeWindow;
	private TimeUnit publishTimeWindowUnit;
	/**
	 * A plain long, with no unit field of its own.
	 */
	private long publishBatchWindow;
	private List<String> primaryReplicationKey;

	public List<String> getPrimaryReplicationKey() {
		return primaryReplicationKey;
	}

	public void setPrimaryReplicationKey(List<String> primaryReplicationKey) {
		this.primaryReplicationKey = primaryReplicationKey;
	}

	/**
	 * Leaves every configuration field at its default: references and lists null, flags false
	 * except sourceEnabled, and numbers zero.
	 */
	public ReplicaInfo(ReplicationEntityName replicaEntityName, ReplicaState state, boolean isSuspended, Long replicationId) {
		this.replicaEntityName = replicaEntityName;
		this.state = state;
		this.isSuspended = isSuspended;
		this.notExists = false;
		this.replicationId = replicationId;
	}

	/**
	 * Reports a replica by name only; state, replicationId and all settings stay null or default.
	 */
	public ReplicaInfo(ReplicationEntityName replicaEntityName, boolean notExists) {
		this.replicaEntityName = replicaEntityName;
		this.notExists = notExists;
	}

	public ReplicaState getState() {
		return state;
	}

	public void setState(ReplicaState state) {
		this.state = state;
	}
	
	public boolean isSourceEnabled() {
		return sourceEnabled;
	}
	
	public void setSourceEnabled(boolean sourceEnabled) {
		this.sourceEnabled = sourceEnabled;
	}

	public boolean isSuspended() {
		return isSuspended;
	}

	public void setSuspended(boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

	public ReplicationEntityName getReplicaEntityName() {
		return replicaEntityName;
	}

	public void setReplicaEntityName(ReplicationEntityName replicaEntityName) {
		this.replicaEntityName = replicaEntityName;
	}

	public boolean isNotExists() {
		return notExists;
	}

	public void setReplicationId(Long replicationId) {
		this.replicationId = replicationId;
	}

	public Long getReplicationId() {
		return replicationId;
	}

	public void setWithMaterialization(boolean withMaterialization) {
		this.withMaterialization = withMaterialization;
	}

	public boolean isWithMaterialization() {
		return withMaterialization;
	}

	public void setRenew(boolean renew) {
		this.renew = renew;
	}

	public boolean isRenew() {
		return renew;
	}

	public void setSuccessTriggers(ArrayList<String> successTriggers) {
		this.successTriggers = successTriggers;
	}

	public List<String> getSuccessTriggers() {
		return successTriggers;
	}

	public void setFailTriggers(List<String> failTriggers) {
		this.failTriggers = failTriggers;
	}

	public List<String> getFailTriggers() {
		return failTriggers;
	}

	public void setEventScope(EventScope eventScope) {
		this.eventScope = eventScope;
	}

	public EventScope getEventScope() {
		return eventScope;
	}

	public void setSourceEntityName(ReplicationEntityName sourceEntityName) {
		this.sourceEntityName = sourceEntityName;
	}

	public ReplicationEntityName getSourceEntityName() {
		return sourceEntityName;
	}

	public void setSync(Boolean sync) {
		this.sync = sync;
	}

	public Boolean getSync() {
		return sync;
	}

	public void setTargetCollectionType(CollectionType targetCollectionType) {
		this.targetCollectionType = targetCollectionType;
	}

	public CollectionType getTargetCollectionType() {
		return targetCollectionType;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public String getLastError() {
		return lastError;
	}

	public List<Integer> getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(List<Integer> primaryKey) {
		this.primaryKey = primaryKey;
	}

	public ReplicationMetaSchema getMetaSchema() {
		return metaSchema;
	}

	public void setMetaSchema(ReplicationMetaSchema metaSchema) {
		this.metaSchema = metaSchema;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setLastTimeStartedStopped(long lastTimeStartedStopped) {
		this.lastTimeStartedStopped = lastTimeStartedStopped;
	}

	public long getLastTimeStartedStopped() {
		return lastTimeStartedStopped;
	}

	public void setLastTimeResumedSuspended(long lastTimeResumedSuspended) {
		this.lastTimeResumedSuspended = lastTimeResumedSuspended;
	}

	public long getLastTimeResumedSuspended() {
		return lastTimeResumedSuspended;
	}

	public void setLastTimeStateChanged(long lastTimeStateChanged) {
		this.lastTimeStateChanged = lastTimeStateChanged;
	}

	public long getLastTimeStateChanged() {
		return lastTimeStateChanged;
	}

	public String getTargetVirtualServerName() {
		return targetVirtualServerName;
	}

	public void setTargetVirtualServerName(String targetVirtualServerName) {
		this.targetVirtualServerName = targetVirtualServerName;
	}

	public String getTargetVirtualServerType() {
		return targetVirtualServerType;
	}

	public void setTargetVirtualServerType(String targetVirtualServerType) {
		this.targetVirtualServerType = targetVirtualServerType;
	}

	public void setReplicaMetricsReport(ReplicationDeliveryMetrics.ReplicaMetricsReport replicaMetricsReport) {
		this.replicaMetricsReport = replicaMetricsReport;
	}

	public ReplicationDeliveryMetrics.ReplicaMetricsReport getReplicaMetricsReport() {
		return replicaMetricsReport;
	}

	public void setUpsert(boolean upsert) {
		this.upsert = upsert;
	}

	public boolean isUpsert() {
		return upsert;
	}

	public void setIgnoreOnFailDelete(boolean ignoreOnFailDelete) {
		this.ignoreOnFailDelete = ignoreOnFailDelete;
	}

	public boolean isIgnoreOnFailDelete() {
		return ignoreOnFailDelete;
	}

	public void setIgnoreOnFailUpdate(boolean ignoreOnFailUpdate) {
		this.ignoreOnFailUpdate = ignoreOnFailUpdate;
	}

	public boolean isIgnoreOnFailUpdate() {
		return ignoreOnFailUpdate;
	}

	public void setIgnoreOnFailInsert(boolean ignoreOnFailInsert) {
		this.ignoreOnFailInsert = ignoreOnFailInsert;
	}

	public boolean isIgnoreOnFailInsert() {
		return ignoreOnFailInsert;
	}

	public void setValidationTriggers(List<String> validationTriggers) {
		this.validationTriggers = validationTriggers;
	}

	public List<String> getValidationTriggers() {
		return validationTriggers;
	}

	public void setTransformTrigger(String transformTrigger) {
		this.transformTrigger = transformTrigger;
	}

	public String getTransformTrigger() {
		return transformTrigger;
	}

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

	public void setPublishTimeWindow(long publishTimeWindow) {
		this.publishTimeWindow = publishTimeWindow;
	}

	public long getPublishTimeWindow() {
		return publishTimeWindow;
	}

	public void setPublishTimeWindowUnit(TimeUnit publishTimeWindowUnit) {
		this.publishTimeWindowUnit = publishTimeWindowUnit;
	}

	public TimeUnit getPublishTimeWindowUnit() {
		return publishTimeWindowUnit;
	}

	public void setPublishBatchWindow(long publishBatchWindow) {
		this.publishBatchWindow = publishBatchWindow;
	}

	public long getPublishBatchWindow() {
		return publishBatchWindow;
	}
}
