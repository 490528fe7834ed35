/*
 * Describes a replication target: source name, state, suspension, materialization, meta schema and
 * target collection. getSync returns a boxed Boolean, so unlike the primitive flags it can be
 * null.
 */
package com.alvitra.sef.moderator;

import com.alvitra.ds.replication.ReplicaState;
import com.alvitra.ds.replication.ReplicationMetaSchema;
import com.alvitra.sef.enums.EventScope;

public interface ReplicationTargetReference extends EntityReference {

    @Override
    EventScope getEventScope();

    String getSourceName();
    
    boolean isNew();
    
    boolean withMaterialization();
    
    ReplicaState getState();
    
    boolean isSuspended();
    
    Boolean getSync();
    
    ReplicationMetaSchema getMetaSchema();
    
    String getTargetCollectionName();
}
