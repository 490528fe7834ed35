package com.alvitra.ds.replication;

public enum ReplicaState {
    STOPPED, // The replica is not capturing any data
    ACTIVE, // The replica is operational. All CUD operations in source are also processed in the replica
    INACTIVE, // The replica is not processing CUD operations in source, but still caching them
    OUTSYNC, // The replica was materialized, but can not keep recent data
    SYNCING, // The replica is being synced to the current or the most recent state - not in the replication
    FAILURE, // The replica can not be processed
    EVICTED, // The replication data was removed automatically because the source was removed
    DROPPED; // The replica collection in the target is not available.

	public String getStateWithSourceDisabled(boolean sourceEnabled) {
		// Only ACTIVE, OUTSYNC and SYNCING are decorated. For example, ACTIVE with the source
		// disabled gives "SOURCE_DISABLED(ACTIVE)".
		if (!sourceEnabled && (this == ACTIVE || this == OUTSYNC || this == SYNCING)) return "SOURCE_DISABLED(" + name() + ")";
		return name();
	}
}
