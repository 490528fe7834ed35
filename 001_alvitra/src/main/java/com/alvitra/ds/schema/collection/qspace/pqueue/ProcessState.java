package com.alvitra.ds.schema.collection.qspace.pqueue;

/**
 * Enumeration of the possible states for events added to ProcessQueue.
 *
 */
public enum ProcessState
{
    /**
     * ProcessQueueProxy moves events to LOCKED or LOCKED_FOR_OFFER when taken, and to the later
     * states through its transition methods.
     */
    ENQUEUED,
    LOCKED,
    LOCKED_FOR_OFFER,
    ACKNOWLEDGED,
    UNKNOWN,
    IN_TRANSACTION,
    UNDELIVERED,
    UNACKNOWLEDGED,
    SKIPPED,
    PENDING,
    EXPIRED,
    DISCARDED,
    FORWARDED;
}
