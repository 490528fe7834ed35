/*
 * Read-only settings of a replication source: enabled, sync, rollback on failure, batch size and
 * interval, collection name, and its replicas.
 */
package com.alvitra.sef.moderator;

import com.alvitra.ds.replication.ReplicaInfo;

import java.util.List;

public interface ReplicationSourceReference extends EntityReference {

    boolean isEnabled();
    
    boolean isSync();
    
    boolean isRollbackOnFailure();
    
    int getBatchSize();
    
    long getBatchInterval();
    
    String getCollectionName();
    
    List<ReplicaInfo> listReplicas();
}
