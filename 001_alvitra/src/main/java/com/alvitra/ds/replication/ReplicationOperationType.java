/*
 * Fixed set of eight replication operation kinds, INSERT through OTHER.
 */
package com.alvitra.ds.replication;

public enum ReplicationOperationType {
    INSERT,
    DELETE,
    UPDATE,
    TRUNCATE,
    TRANSACTION,
    BATCH,
    SQL,
    OTHER

}
