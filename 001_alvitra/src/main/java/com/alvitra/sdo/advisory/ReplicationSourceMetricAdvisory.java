/*
 * Carries metrics for a replication source as an advisory event. The source is named by dataspace
 * type, dataspace name and source name, and the figures come as one window report from
 * ReplicationSourceMetrics. The no-argument constructor assigns the event identifier, and each
 * field stays null until its setter runs.
 */
package com.alvitra.sdo.advisory;

import com.alvitra.ds.replication.ReplicationSourceMetrics;

public class ReplicationSourceMetricAdvisory extends AdvisoryEvent{
    /**
     * SystemAdvisories registers this class's prototype under this key.
     */
    public final static String EVENT_ID = "advisory.replication.source.Metrics";
    private String sourceDataspaceType = null;
    private String sourceDataspaceName = null;
    private String sourceName = null;
    /**
     * The setter stores the reference as given, without copying.
     */
    private ReplicationSourceMetrics.ReplicationSourceMetricWindowReport report;

    public ReplicationSourceMetricAdvisory() {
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

    public ReplicationSourceMetrics.ReplicationSourceMetricWindowReport getReport() {
        return report;
    }

    public void setReport(ReplicationSourceMetrics.ReplicationSourceMetricWindowReport report) {
        this.report = report;
    }
}
