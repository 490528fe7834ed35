/*
 * Reports a change in a replica's state, with a suspended flag and a free-text comment; the event
 * identifier is handed to the AbstractReplicationAdvisory constructor instead of being assigned
 * directly.
 */
package com.alvitra.sdo.advisory;

import com.alvitra.ds.replication.ReplicaState;

public class ReplicaStateChangeAdvisory extends AbstractReplicationAdvisory {
    public final static String EVENT_ID = "advisory.replica.StateChange";

    private boolean isSuspended = false;
    /**
     * Stays STOPPED, with isSuspended false, until the setters run.
     */
    private ReplicaState replicaState = ReplicaState.STOPPED;
    private String comment = null;

    public ReplicaStateChangeAdvisory() {
        super(EVENT_ID);
    }

    public boolean isSuspended() {
        return isSuspended;
    }

    public void setSuspended(boolean suspended) {
        isSuspended = suspended;
    }

    public ReplicaState getReplicaState() {
        return replicaState;
    }

    public void setReplicaState(ReplicaState replicaState) {
        this.replicaState = replicaState;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
