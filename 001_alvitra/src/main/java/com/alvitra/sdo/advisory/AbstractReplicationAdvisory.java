package com.alvitra.sdo.advisory;

import com.alvitra.ds.replication.ReplicationEntityName;

/**
 * Abstract replication advisory. Some common code goes into this class and is used by other advisories
 * for replication.
 *
 */
public abstract class AbstractReplicationAdvisory extends AdvisoryEvent {

    public final static String SOURCE = "source";
    public final static String REPLICA = "replica";

    /**
     * Constructor.
     *
     * @param eventId
     */
    public AbstractReplicationAdvisory(String eventId) {
        // Base construction runs first; eventId is assigned afterwards, so subclasses pass their
        // ID here rather than setting it later.
        super();
        this.eventId = eventId;
    }

    /**
     * Returns name of the component that created this advisory.
     * @return
     */
    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    /**
     * Returns source node name
     * @return
     */
    public String getSourceNodeName() {
        return sourceNodeName;
    }

    public void setSourceNodeName(String sourceNodeName) {
        this.sourceNodeName = sourceNodeName;
    }

    /**
     * Returns source dataspace type
     * @return
     */
    public String getSourceDataspaceType() {
        return sourceDataspaceType;
    }

    public void setSourceDataspaceType(String sourceDataspaceType) {
        this.sourceDataspaceType = sourceDataspaceType;
    }

    /**
     * Returns source dataspace/channel name
     * @return
     */
    public String getSourceDataspaceName() {
        return sourceDataspaceName;
    }

    public void setSourceDataspaceName(String sourceDataspaceName) {
        this.sourceDataspaceName = sourceDataspaceName;
    }

    /**
     * Returns replica node name
     * @return
     */
    public String getReplicaNodeName() {
        return replicaNodeName;
    }

    public void setReplicaNodeName(String replicaNodeName) {
        this.replicaNodeName = replicaNodeName;
    }

    /**
     * Returns replica dataspace type
     * @return
     */
    public String getReplicaDataspaceType() {
        return replicaDataspaceType;
    }

    public void setReplicaDataspaceType(String replicaDataspaceType) {
        this.replicaDataspaceType = replicaDataspaceType;
    }

    /**
     * Returns replica dataspace/channel name
     * @return
     */
    public String getReplicaDataspaceName() {
        return replicaDataspaceName;
    }

    public void setReplicaDataspaceName(String replicaDataspaceName) {
        this.replicaDataspaceName = replicaDataspaceName;
    }

    /**
     * Returns source entity name
     * @return
     */
    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * Returns replica entity name
     * @return
     */
    public String getReplicaName() {
        return replicaName;
    }

    public void setReplicaName(String replicaName) {
        this.replicaName = replicaName;
    }

    /**
     * Returns replication id
     * @return
     */
    public long getReplicationId() {
        return replicationId;
    }

    public void setReplicationId(long replicationId) {
        this.replicationId = replicationId;
    }

    /**
     * Returns source full name
     * @return
     */
    public String getSourceFullName() {
        // A new ReplicationEntityName is built on every call from the current source fields, so
        // the result reflects later setter calls; fields still null are passed as they are.
        return new ReplicationEntityName(sourceNodeName, sourceDataspaceType,
                sourceDataspaceName, sourceName).getFullName();
    }

    /**
     * Returns source node full name without dataspace type
     * @return
     */
    public String getSourceFullNameNoDataspaceType() {
        // Same four source fields as getSourceFullName, but formatted without the dataspace type.
        return new ReplicationEntityName(sourceNodeName, sourceDataspaceType,
                sourceDataspaceName, sourceName).getFullNameNoDataspaceType();
    }

    /**
     * Returns replica full name
     *
     * @return
     */
    public String getReplicaFullName() {
        // Built from the replica fields only; source fields never influence the replica name.
        return new ReplicationEntityName(replicaNodeName, replicaDataspaceType,
                replicaDataspaceName, replicaName).getFullName();
    }

    /**
     * Returns replica node full name without dataspace type
     * @return
     */
    public String getReplicaFullNameNoDataspaceType() {
        // Replica counterpart of getSourceFullNameNoDataspaceType, rebuilt on each call.
        return new ReplicationEntityName(replicaNodeName, replicaDataspaceType,
                replicaDataspaceName, replicaName).getFullNameNoDataspaceType();
    }


    /** advisory originator name */
    private String originator = null;

    /** source node name */
    private String sourceNodeName = null;

    /** source dataspace type */
    private String sourceDataspaceType = null;
    /**
     * The dataspace name also holds a channel name, per the getter's contract.
     */
    private String sourceDataspaceName = null;
    private String replicaNodeName = null;
    private String replicaDataspaceType = null;
    private String replicaDataspaceName = null;

    /** source entity name being replicated */
    private String sourceName = null;

    /** replica entity name */
    private String replicaName = null;

    /** Replication id */
    private long replicationId = -3;
}
