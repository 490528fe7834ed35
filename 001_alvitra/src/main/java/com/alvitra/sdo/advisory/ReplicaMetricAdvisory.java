/*
 * Carries a replica's delivery metrics as an advisory event. The source is named by dataspace
 * type, dataspace name and source name, the target by dataspace type, dataspace name and replica
 * name, and the figures arrive as one window report from ReplicationDeliveryMetrics. The
 * no-argument constructor fixes the event identifier, and each field stays null until its setter
 * runs.
 */
package com.alvitra.sdo.advisory;

import com.alvitra.ds.replication.ReplicationDeliveryMetrics;

public class ReplicaMetricAdvisory extends AdvisoryEvent {
    /**
     * SystemAdvisories registers a prototype of this class under this key, so isSystem returns
     * true for it.
     */
    public final static String EVENT_ID = "advisory.replication.replica.Metrics";
    private String sourceDataspaceType = null;
    private String sourceDataspaceName = null;
    private String sourceName = null;
    private String targetDataspaceType = null;
    private String targetDataspaceName = null;
    private String replicaName = null;
    /**
     * The setter stores the given reference without copying, so later changes to that report
     * object show through this advisory.
     */
    private ReplicationDeliveryMetrics.ReplicaMetricsWindowReport report;

    public ReplicaMetricAdvisory() {
        eventId = EVENT_ID;
    }

    public String getSourceDataspaceType() {
        return sourceDataspaceType;
    }

    public void setSourceDataspaceType(String sourceDataspaceType) {
        this.sourceDataspaceType = sourceDataspaceType;
    }

    public String getSourceDataspaceName() {
        return sourceDataspaceName;
    }

    public void setSourceDataspaceName(String sourceDataspaceName) {
        this.sourceDataspaceName = sourceDataspaceName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getTargetDataspaceType() {
        return targetDataspaceType;
    }

    public void setTargetDataspaceType(String targetDataspaceType) {
        this.targetDataspaceType = targetDataspaceType;
    }

    public String getTargetDataspaceName() {
        return targetDataspaceName;
    }

    public void setTargetDataspaceName(String targetDataspaceName) {
        this.targetDataspaceName = targetDataspaceName;
    }

    public String getReplicaName() {
        return replicaName;
    }

    public void setReplicaName(String replicaName) {
        this.replicaName = replicaName;
    }

    public ReplicationDeliveryMetrics.ReplicaMetricsWindowReport getReport() {
        return report;
    }

    public void setReport(ReplicationDeliveryMetrics.ReplicaMetricsWindowReport report) {
        this.report = report;
    }
}
