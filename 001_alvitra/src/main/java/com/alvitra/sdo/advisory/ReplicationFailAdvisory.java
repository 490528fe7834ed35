/*
 * Reports a failed replication by pairing the data transaction that failed with the
 * ReplicationException raised for it. Both references start null and are stored as given by their
 * setters. The event identifier is passed to the AbstractReplicationAdvisory constructor.
 */
package com.alvitra.sdo.advisory;

import com.alvitra.ds.replication.ReplicationDataTransaction;
import com.alvitra.ds.replication.ReplicationException;

public class ReplicationFailAdvisory extends AbstractReplicationAdvisory {
    public final static String EVENT_ID = "advisory.replication.Fail";
    private ReplicationDataTransaction replicationUnit;
    private ReplicationException exception;

    public ReplicationFailAdvisory() {
        super(EVENT_ID);
    }

    public void setReplicationUnit(ReplicationDataTransaction replicationUnit) {
        this.replicationUnit = replicationUnit;
    }

    public ReplicationDataTransaction getReplicationUnit() {
        return replicationUnit;
    }

    public void setException(ReplicationException exception) {
        this.exception = exception;
    }

    public ReplicationException getException() {
        return exception;
    }
}
