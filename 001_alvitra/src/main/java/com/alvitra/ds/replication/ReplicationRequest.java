/*
 * Holds the parameters of one replication request. The request type is fixed at construction, and
 * the remaining fields are filled in as that type needs them. Most fields start at -1, null or 0,
 * which stand for "not set", and clone delegates to CloneableDataObject.
 */
package com.alvitra.ds.replication;

import com.alvitra.ds.session.Session;
import com.alvitra.sdo.CloneableDataObject;

import java.util.List;

/**
 * <p>
 * Class to reflect Replication requests parameters
 */
public class ReplicationRequest extends CloneableDataObject
{
  public enum RequestType
  {
    GET_SOURCE_DEFINITION,
    GET_SOURCE_REPLICATION_ID,
    ADD_REPLICA_TO_SOURCE,
    CHECK_REPLICA_IS_PAIRED_WITH_SOURCE,
    MATERIALIZE_REQUEST,
    START_MATERIALIZATION,
    REPLICA_STATE_CHANGED,
    REPLICA_REMOVED,
    CHECK_REPLICA_EXISTS,
    REPLICA_DETACHED,
    GET_REPLICA_INFO,
    SOURCE_FOR_REPLICA_IS_UPDATED,
    UPDATE_REPLICA_PARAMS,
    SQL_REQUEST
  }
  /**
   * Has no setter, so it can only be set through the public constructor; it is null only for an
   * instance made by the private constructor.
   */
  private RequestType type = null;
  private String sourceName = null;
  /**
   * -1 marks the collection type as not set.
   */
  private int collectionType = -1;
  /**
   * Requests are asynchronous unless setAsync(false) is called.
   */
  private boolean isAsync = true;
  private int fetchSize = 0;
  /**
   * requestTimeout, replicationId and retryCount below all start at -1, which marks them as not
   * set, and a caller cannot tell that apart from an explicit -1.
   */
  private long requestTimeout = -1;
  private boolean append = false;
  private long replicationId = -1;
  private ReplicaState replicaState = null;
  private boolean isSuspended = false;
  private ReplicationEntityName replicaEntityName;
  private Session session = null;
  private String sql = null;
  /**
   * The setter stores the caller's list reference directly, so later changes to that list show
   * through this request.
   */
  private List<Integer> primaryKey;
  private int retryCount = -1;
  /**
   * withMetrics, rollbackOnFailure and sourceTableSchemaChangeTimestamp have no initializer and
   * start at false, false and 0.
   */
  private boolean withMetrics;
  private boolean rollbackOnFailure;
  private long sourceTableSchemaChangeTimestamp;

  /**
   * Only callable from inside this class; an instance made this way has a null type.
   */
  private ReplicationRequest() {}

  public ReplicationRequest(RequestType operationType)
  {
    this.type = operationType;
  }

  /**
   * Returns the RequestType passed to the constructor.
   */
  public RequestType getOperation()
  {
    return this.type;
  }

  public String getSourceName()
  {
    return sourceName;
  }

  public void setSourceName(String collectionName)
  {
    this.sourceName = collectionName;
  }

  public int getCollectionType()
  {
    return collectionType;
  }

  public void setCollectionType(int collectionType)
  {
    this.collectionType = collectionType;
  }

  public boolean isAsync()
  {
    return isAsync;
  }

  public void setAsync(boolean isAsync)
  {
    this.isAsync = isAsync;
  }

  public int getFetchSize()
  {
    return fetchSize;
  }

  public void setFetchSize(int fetchSize)
  {
    this.fetchSize = fetchSize;
  }

  public long getRequestTimeout()
  {
    return requestTimeout;
  }

  public void setRequestTimeout(long requestTimeout)
  {
    this.requestTimeout = requestTimeout;
  }

  public boolean isAppend()
  {
    return append;
  }

  public void setAppend(boolean append)
  {
    this.append = append;
  }

  public long getReplicationId()
  {
    return replicationId;
  }

  public void setReplicationId(long replicationId)
  {
    this.replicationId = replicationId;
  }

  public ReplicaState getReplicaState()
  {
    return replicaState;
  }

  public void setReplicaState(ReplicaState replicaState)
  {
    this.replicaState = replicaState;
  }

  public void setSuspended(boolean suspended)
  {
    isSuspended = suspended;
  }

  public boolean isSuspended()
  {
    return isSuspended;
  }

  public void setReplicaEntityName(ReplicationEntityName replicaEntityName)
  {
    this.replicaEntityName = replicaEntityName;
  }

  public ReplicationEntityName getReplicaEntityName()
  {
    return replicaEntityName;
  }

  public Session getSession()
  {
    return session;
  }

  public void setSession(Session session)
  {
    this.session = session;
  }

  public void setSql(String sql)
  {
    this.sql = sql;
  }

  public String getSql()
  {
    return sql;
  }

  public List<Integer> getPrimaryKey()
  {
    return primaryKey;
  }

  public void setPrimaryKey(List<Integer> primaryKey)
  {
    this.primaryKey = primaryKey;
  }

  public void setRetryCount(int retryCount)
  {
    this.retryCount = retryCount;
  }

  public int getRetryCount()
  {
    return retryCount;
  }

  public void setWithMetrics(boolean withMetrics)
  {
    this.withMetrics = withMetrics;
  }

  public boolean isWithMetrics()
  {
    return withMetrics;
  }

  public boolean isRollbackOnFailure()
  {
    return rollbackOnFailure;
  }

  public void setRollbackOnFailure(boolean rollbackOnFailure)
  {
    this.rollbackOnFailure = rollbackOnFailure;
  }

  public void setSourceTableSchemaChangeTimestamp(long sourceTableSchemaChangeTimestamp)
  {
    this.sourceTableSchemaChangeTimestamp = sourceTableSchemaChangeTimestamp;
  }

  public long getSourceTableSchemaChangeTimestamp()
  {
    return sourceTableSchemaChangeTimestamp;
  }

  /**
   * Returns whatever CloneableDataObject.clone produces, typed as Object, so the caller must cast
   * it back to ReplicationRequest.
   */
  @Override
  public Object clone()
  {
    return super.clone();
  }

}
