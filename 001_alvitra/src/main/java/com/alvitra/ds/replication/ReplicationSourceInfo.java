/*
 * Describes the state of one replication source: its flags, its replication ids, the source and
 * queue settings, the attached replicas, the column and key layout, errors and metrics. It is a
 * plain holder, and each setter stores the reference it receives, so lists, arrays and settings
 * objects stay shared with the caller.
 */
package com.alvitra.ds.replication;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.enums.EventScope;

import java.util.List;
import java.util.Map;

public class ReplicationSourceInfo extends CloneableDataObject
{
   /**
    * enabled, rollbackOnFailure and sync have no initializer and start at false, version starts at
    * 0, and both replication ids start at 0.
    */
   private boolean enabled;
   private boolean rollbackOnFailure;
   private boolean sync;
   private EventScope eventScope;
   private int version;
   private long replicationId;
   /**
    * Kept apart from replicationId; each has its own setter and neither one updates the other.
    */
   private long committedReplicationId;
   private CollectionType sourceCollectionType;

   /**
    * These two fields have no access modifier, so classes in the same package can read and assign
    * them directly without going through the accessors.
    */
   ReplicationSource.ReplicationSourceSettings replicationSourceSettings;
   ReplicationQueue.ReplicationQueueSettings replicationQueueSettings;
   private List<ReplicaInfo> listReplicas;
   private List<String> rollbackTriggerNames;
   private String sql = null;
   private List<SimpleColumnDescriptor> columnList = null;
   /**
    * Stored as int[], whereas ReplicationRequest holds its primary key as List<Integer>, so moving
    * a key between the two requires a conversion.
    */
   private int[] primaryKey;
   private ReplicationSource.ReplicationError replicationErrors;
   private Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> replicaMetricsReportMap;
   private ReplicationSourceMetrics.ReplicationSourceMetricsReport replicationSourceMetricsReport;

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   public boolean isRollbackOnFailure()
   {
      return rollbackOnFailure;
   }

   public void setRollbackOnFailure(boolean rollbackOnFailure)
   {
      this.rollbackOnFailure = rollbackOnFailure;
   }

   public boolean isSync()
   {
      return sync;
   }

   public void setSync(boolean sync)
   {
      this.sync = sync;
   }

   public int getVersion()
   {
      return version;
   }

   public void setVersion(int version)
   {
      this.version = version;
   }

   public long getReplicationId()
   {
      return replicationId;
   }

   public void setReplicationId(long replicationId)
   {
      this.replicationId = replicationId;
   }

   public long getCommittedReplicationId()
   {
      return committedReplicationId;
   }

   public void setCommittedReplicationId(long committedReplicationId)
   {
      this.committedReplicationId = committedReplicationId;
   }

   public List<ReplicaInfo> getListReplicas()
   {
      return listReplicas;
   }

   /**
    * Stores the caller's list itself, so replicas later added to or removed from that list show up
    * here.
    */
   public void setListReplicas(List<ReplicaInfo> listReplicas)
   {
      this.listReplicas = listReplicas;
   }

   public EventScope getEventScope()
   {
      return eventScope;
   }

   public void setEventScope(EventScope eventScope)
   {
      this.eventScope = eventScope;
   }

   public String getSql()
   {
      return sql;
   }

   public void setSql(String sql)
   {
      this.sql = sql;
   }

   /**
    * Returns null when no column list was ever set.
    */
   public List<SimpleColumnDescriptor> getColumnList()
   {
      return columnList;
   }

   public void setColumnList(List<SimpleColumnDescriptor> columnList)
   {
      this.columnList = columnList;
   }

   public int[] getPrimaryKey()
   {
      return primaryKey;
   }

   /**
    * Stores the array reference as passed; writes to the caller's array change this key.
    */
   public void setPrimaryKey(int[] primaryKey)
   {
      this.primaryKey = primaryKey;
   }

   public List<String> getRollbackTriggerNames()
   {
      return rollbackTriggerNames;
   }

   public void setRollbackTriggerNames(List<String> rollbackTriggerNames)
   {
      this.rollbackTriggerNames = rollbackTriggerNames;
   }

   public void setReplicationErrors(ReplicationSource.ReplicationError replicationErrors)
   {
      this.replicationErrors = replicationErrors;
   }

   public ReplicationSource.ReplicationError getReplicationErrors()
   {
      return replicationErrors;
   }

   public void setReplicaMetricsReportMap(Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> replicaMetricsReportMap)
   {
      this.replicaMetricsReportMap = replicaMetricsReportMap;
   }

   public Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> getReplicaMetricsReportMap()
   {
      return replicaMetricsReportMap;
   }

   public ReplicationSource.ReplicationSourceSettings getReplicationSourceSettings()
   {
      return replicationSourceSettings;
   }

   public void setReplicationSourceSettings(ReplicationSource.ReplicationSourceSettings replicationSourceSettings)
   {
      this.replicationSourceSettings = replicationSourceSettings;
   }

   /**
    * Returns the stored settings object itself, so calling mergeFrom or initWithDefaults on the
    * result changes the settings held here.
    */
   public ReplicationQueue.ReplicationQueueSettings getReplicationQueueSettings()
   {
      return replicationQueueSettings;
   }

   public void setReplicationQueueSettings(ReplicationQueue.ReplicationQueueSettings replicationQueueSettings)
   {
      // Keeps the reference as given; use the ReplicationQueueSettings copy constructor first if
      // later changes must not reach this object.
      this.replicationQueueSettings = replicationQueueSettings;
   }

   public void setReplicationSourceMetricsReport(ReplicationSourceMetrics.ReplicationSourceMetricsReport replicationSourceMetricsReport)
   {
      this.replicationSourceMetricsReport = replicationSourceMetricsReport;
   }

   public ReplicationSourceMetrics.ReplicationSourceMetricsReport getReplicationSourceMetricsReport()
   {
      return replicationSourceMetricsReport;
   }

   public void setSourceCollectionType(CollectionType sourceCollectionType)
   {
      this.sourceCollectionType = sourceCollectionType;
   }

   /**
    * Returns null until setSourceCollectionType has been called.
    */
   public CollectionType getSourceCollectionType()
   {
      return sourceCollectionType;
   }
}
