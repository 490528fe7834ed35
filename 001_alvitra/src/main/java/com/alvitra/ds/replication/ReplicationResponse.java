/*
 * Carries the outcome of a replication request, marking success or failure through isOk and
 * holding result data such as replica and source info, a row set, timings and counts. Each of the
 * three error setters also clears isOk, so recording any error marks the response as failed.
 */
package com.alvitra.ds.replication;

import com.alvitra.ds.DataspaceException;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.rowset.RowSet;

/**
 * <p>
 * Class representing replication response
 */
public class ReplicationResponse extends CloneableDataObject
{
   /**
    * Starts true and is cleared by setErrorMessage, setErrorStateAndMessage and setException.
    */
   private boolean isOk = true;
   private String errorMessage = null;
   private ReplicationErrorCode replicationErrorCode = null;
   private DataspaceException exception;
   /**
    * Defaults to 0, unlike ReplicationRequest, whose replicationId starts at -1.
    */
   private long replicationId = 0;
   private ReplicationSourceInfo replicationSourceInfo;
   private ReplicaInfo replicaInfo;
   private RowSet rowSet;
   private long batchProcessingTime;
   private int processedTransactionsCount;
   private long[] statementsMapTime;
   private long sourceTableSchemaChangeTimestamp;

   public ReplicationResponse()
   {
      // A response built with no arguments reports success until an error setter is called.
      this(true);
   }

   public ReplicationResponse(boolean isOk)
   {
      this.isOk = isOk;
   }

   public boolean isOk()
   {
     return isOk;
   }

   /**
    * Setting this back to true does not clear an error message, error code or exception that was
    * already stored.
    */
   public void setIsOk(boolean value)
   {
      isOk = value;
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   public long getReplicationId()
   {
      return replicationId;
   }

   public void setReplicationId(long rid)
   {
      replicationId = rid;
   }

   /**
    * Storing any message, even null, marks the response as failed.
    */
   public void setErrorMessage(String errorMessage)
   {
      isOk = false;
      this.errorMessage = errorMessage;
   }

   /**
    * Sets the code and the message together and clears isOk; the exception field is left as it
    * was.
    */
   public void setErrorStateAndMessage(ReplicationErrorCode replicationErrorCode, String errorMessage)
   {
      isOk = false;
      this.replicationErrorCode = replicationErrorCode;
      this.errorMessage = errorMessage;
   }

   public ReplicationErrorCode getReplicationErrorCode()
   {
      return replicationErrorCode;
   }

   public ReplicationSourceInfo getReplicationSourceInfo()
   {
      return replicationSourceInfo;
   }

   public void setReplicationSourceInfo(ReplicationSourceInfo replicationSourceInfo)
   {
      this.replicationSourceInfo = replicationSourceInfo;
   }

   @Override
   public Object clone()
   {
      return super.clone();
   }

   public ReplicaInfo getReplicaInfo()
   {
      return replicaInfo;
   }

   public void setReplicaInfo(ReplicaInfo replicaInfo)
   {
      this.replicaInfo = replicaInfo;
   }

   /**
    * Clears isOk without filling errorMessage, so a caller checking only getErrorMessage can see
    * null on a failed response.
    */
   public void setException(DataspaceException exception)
   {
      isOk = false;
      this.exception = exception;
   }

   public DataspaceException getException()
   {
      return exception;
   }

   public void setRowSet(RowSet rowSet)
   {
      this.rowSet = rowSet;
   }

   public RowSet getRowSet()
   {
      return rowSet;
   }

   public long getBatchProcessingTime()
   {
      return batchProcessingTime;
   }

   public void setBatchProcessingTime(long batchProcessingTime)
   {
      this.batchProcessingTime = batchProcessingTime;
   }

   public void setProcessedTransactionsCount(int processedTransactionsCount)
   {
      this.processedTransactionsCount = processedTransactionsCount;
   }

   public int getProcessedTransactionsCount()
   {
      return processedTransactionsCount;
   }

   /**
    * Stores the caller's array reference as is, so later writes to that array show through this
    * response.
    */
   public void setStatementsMapTime(long[] statementsMapTime)
   {
      this.statementsMapTime = statementsMapTime;
   }

   public long[] getStatementsMapTime()
   {
      return statementsMapTime;
   }

   public void setSourceTableSchemaChangeTimestamp(long sourceTableSchemaChangeTimestamp)
   {
      this.sourceTableSchemaChangeTimestamp = sourceTableSchemaChangeTimestamp;
   }

   public long getSourceTableSchemaChangeTimestamp()
   {
      return sourceTableSchemaChangeTimestamp;
   }
}
