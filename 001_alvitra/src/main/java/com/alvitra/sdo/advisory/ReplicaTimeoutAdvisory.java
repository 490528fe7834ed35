package com.alvitra.sdo.advisory;

/**
 * Advisory raised by a replication source when a replica does not confirm a batch in time; it
 * carries the timeout and the size of the batch that was waiting.
 */
public class ReplicaTimeoutAdvisory extends AbstractReplicationAdvisory {
    public final static String EVENT_ID = "advisory.replica.Timeout";

    /** timeout that elapsed, in milliseconds */
    private long timeout = 0;

    /** number of entries in the unconfirmed batch */
    private int batchSize = 0;

    /** size of the unconfirmed batch in bytes */
    private long batchSizeInBytes = 0;

    public ReplicaTimeoutAdvisory() {
        super(EVENT_ID);
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public long getBatchSizeInBytes() {
        return batchSizeInBytes;
    }

    public void setBatchSizeInBytes(long batchSizeInBytes) {
        this.batchSizeInBytes = batchSizeInBytes;
    }
}
