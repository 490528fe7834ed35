/*
 * Six meta-schema modes; each Replica stores one as metaSchema.
 */
package com.alvitra.ds.replication;

public enum ReplicationMetaSchema {
    NONE,
    PK_MATCH,
    NPK_MATCH,
    PK_NPK,
    NPK_PK,
    NON_MATCH
}
