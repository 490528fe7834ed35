package com.alvitra.ds.replication;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.Iterator;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.RowSetFactoryForDSResult;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.dispatcher.AbstractReplicationManager;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.sef.moderator.ReplicationTargetReference;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.tools.log.monitor.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ReplicationManager extends AbstractReplicationManager {
  /**
   * Background monitor of the replication sources and replicas of this dataspace.
   */
  protected TargetsSourceMonitor targetsThreadMonitor;


  public interface TargetsSourceMonitorAction {
    void execute(Session session);
  }

  public static class SendSourceUpdatedForPairedReplicasAction implements TargetsSourceMonitorAction {
    private ReplicationSource source;

    public SendSourceUpdatedForPairedReplicasAction(ReplicationSource source) {
      this.source = source;
    }

    @Override
    public void execute(Session session) {
      source.sendSourceUpdatedForPairedReplicas(session);
    }
  }

  public static class AttachToSourceMonitorAction implements TargetsSourceMonitorAction {
    private ReplicationTarget target;

    public AttachToSourceMonitorAction(ReplicationTarget target) {
      this.target = target;
    }

    @Override
    public void execute(Session session) {
      target.attachToSourceMonitor(session);
    }
  }

  static class CheckReplicaIsPairedWithSourceAction implements TargetsSourceMonitorAction {
    private ReplicationTarget target;

    public CheckReplicaIsPairedWithSourceAction(ReplicationTarget target) {
      this.target = target;
    }

    @Override
    public void execute(Session session) {
      target.checkReplicaIsPairedWithSourceMonitor(session);
    }
  }

  public static class SendReplicaStateChangeAction implements TargetsSourceMonitorAction {
    private ReplicationTarget target;
    private boolean withReplicationId;

    public SendReplicaStateChangeAction(ReplicationTarget target) {
      this(target, true);
    }

    public SendReplicaStateChangeAction(ReplicationTarget target, boolean withReplicationId) {
      this.target = target;
      this.withReplicationId = withReplicationId;
    }

    @Override
    public void execute(Session session) {
      target.sendReplicaStateChangedRequestMonitor(session, withReplicationId);
    }
  }

  static class SendReplicaDetachedAction implements TargetsSourceMonitorAction {
    private ReplicationTarget target;

    public SendReplicaDetachedAction(ReplicationTarget target) {
      this.target = target;
    }

    @Override
    public void execute(Session session) {
      target.sendReplicaDetachedMonitor(session);
    }
  }

  public static class CheckSourceReplicasAction implements TargetsSourceMonitorAction {
    private ReplicationSource source;

    public CheckSourceReplicasAction(ReplicationSource source) {
      this.source = source;
    }

    @Override
    public void execute(Session session) {
      source.checkSourceReplicas(session);
    }
  }

  public static class CleanupReplicationQueue implements TargetsSourceMonitorAction {
    private ReplicationQueue queue;

    public CleanupReplicationQueue(ReplicationQueue queue) {
      this.queue = queue;
    }

    @Override
    public void execute(Session session) {
      queue.deleteAcknowledgedDataFromReplicationQueue(session, null);
    }
  }


  /**
   * Runs queued monitor actions and, when idle for the check interval, checks all
   * replication targets and sources of the dataspace.
   */
  private class TargetsSourceMonitor implements Runnable {
    private FabricThread thread;
    private volatile boolean running;
    /** 30 sec */
    private final long CHECK_INTERVAL = 30 * 1000;
    private final BlockingQueue<TargetsSourceMonitorAction> queue;


    private class TargetsSourceMonitorRepeatedAction implements TargetsSourceMonitorAction {

      @Override
      public void execute(Session session) {
        // Check all targets + make sure that they are attached to sources
        for(ReplicationTarget target : targets) {
          try {
            target.attachToSourceMonitor(session);
          } finally {
            session.commit(true);
          }
        }

        // Check all sources + cleanup queues if needed
        for(ReplicationSource source : sources) {
          try {
            source.checkSourceReplicas(session);
          } finally {
            session.commit(true);
          }

          ReplicationQueue replicationQueue = source.getReplicationQueue();
          if(replicationQueue != null && System.currentTimeMillis() - replicationQueue.getLastTimeQueueCleaned() > CHECK_INTERVAL) {
            try {
              replicationQueue.deleteAcknowledgedDataFromReplicationQueue(session, null);
            } finally {
              session.commit(true);
            }
          }
        }
      }
    }


    public TargetsSourceMonitor() {
      this.queue = new LinkedBlockingQueue<>();
    }


    /**
     * Starts the monitor thread.
     */
    void start() {
      thread = FabricThreadManager.getInstance().createThread(
          "DSYS:ReplicationManager:TargetsSourceMonitor$" + dataspace.getObjectName().getSchemaQualifiedStatementName(),
          "Monitors replication sources and replicas in dataspace " + dataspace.getObjectName().getSchemaQualifiedStatementName() + ".",
          this);
      running = true;
      thread.start();
    }


    /**
     * Stops the monitor thread.
     */
    void stop() {
      if(thread != null) {
        running = false;
        thread.interrupt();
        thread = null;
      }
    }


    public void enqueue(TargetsSourceMonitorAction action) {
      queue.add(action);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
      long timeoutRemaining = -1;

      Session session = dataspace.createSession();
      while(running && !Thread.currentThread().isInterrupted()) {
        if(timeoutRemaining < 0) {
          timeoutRemaining = CHECK_INTERVAL;
        }

        long startTime = System.currentTimeMillis();
        TargetsSourceMonitorAction action = null;
        try {
          if(timeoutRemaining > 0) {
            action = queue.poll(timeoutRemaining, TimeUnit.MILLISECONDS);
          }
        } catch(InterruptedException e) {
          running = false;
          break;
        }

        if(action == null) {
          action = new TargetsSourceMonitorRepeatedAction();
          timeoutRemaining = -1;
        }

        try {
          action.execute(session);
        } catch(Exception e) {
          Trace.logException(this, e, true);
        } finally {
          session.commit(true);
        }

        // Calculate remaining amount of time to wait if there is a timer
        if(timeoutRemaining > 0) {
          timeoutRemaining -= (System.currentTimeMillis() - startTime);
          if(timeoutRemaining <= 0) {
            timeoutRemaining = 0;
          }
        }
      }
      session.close();
    }
  }


  /**
   * Constructor taking a reference to the ReplicationManager's dataspace.
   *
   * @param dataspace Reference to the dataspace SysObject
   */
  public ReplicationManager(AbstractDataspace dataspace) {
    super(dataspace);
  }


  /**
   * {@inheritDoc}
   * <p>Creates and starts the {@link TargetsSourceMonitor} for this Dataspace.
   */
  @Override
  public void open(Session session) {
    super.open(session);

    // monitor for sources and targets
    this.targetsThreadMonitor = new TargetsSourceMonitor();
    this.targetsThreadMonitor.start();
  }


  /**
   * {@inheritDoc}
   * <p>Stops the {@link TargetsSourceMonitor} for this Dataspace.
   */
  @Override
  public void close(Session session) {
    super.close(session);

    //stop the targets/sources monitor
    if(this.targetsThreadMonitor != null) {
      this.targetsThreadMonitor.stop();
      this.targetsThreadMonitor = null;
    }
  }


  //  -----------------------
  //    EventOperation Handler Method
  //  -----------------------

  /**
   * Replication Management Request Handler
   *
   * @param event   the request
   *
   * @return the reply to the request
   *
   * @throws FabricRequestException if an error occurs or processing fails
   */
  @Override
  public ImmutableEventDatagram onRequest(ImmutableEventDatagram event) throws FabricRequestException {
    ReplicationResponse response = new ReplicationResponse();

    try {
      OpaqueEvent replicationEvent  = (OpaqueEvent) event;
      ReplicationRequest  request  = (ReplicationRequest) replicationEvent.getData();
      // Drop the sub name of the replica entity name, except for source definition requests.
      if(request.getReplicaEntityName() != null && request.getOperation() != ReplicationRequest.RequestType.GET_SOURCE_DEFINITION) {
        request.setReplicaEntityName(new ReplicationEntityName(request.getReplicaEntityName().getNodeName(),
                request.getReplicaEntityName().getDataspaceType(), request.getReplicaEntityName().getDataspaceName(), request.getReplicaEntityName().getSourceOrReplicaName(), null));
      }
      switch(request.getOperation()) {
        case GET_SOURCE_DEFINITION: {
          trace(Trace.Level.DEBUG, "Getting source definition for {}.", request.getSourceName());

          //get definition for local source and return to caller
          ReplicationSource source  = getReplicationSource(request.getSourceName());
          ReplicationSourceInfo replicationSourceInfo = new ReplicationSourceInfo();
          response.setReplicationSourceInfo(replicationSourceInfo);
          response.setSourceTableSchemaChangeTimestamp(source.getCollection().getBaseTable().tableSchemaChangeTimestamp);
          replicationSourceInfo.setSourceCollectionType(source.getCollection().getCollectionType());

          trace(Trace.Level.DEBUG, "Getting column list...");
          if(request.getReplicaEntityName() != null) {
            List<SimpleColumnDescriptor> columns = new ArrayList<SimpleColumnDescriptor>();
            Set<String> hiddenColumns = new HashSet<String>();
            if(source.getCollection() instanceof JournalFileTableCollection) {
              JournalFileTableCollection.listSpecificJftColumns().forEach(c -> hiddenColumns.add((String) c.first));
              replicationSourceInfo.setSql("N/A");
            } else {
              replicationSourceInfo.setSql(source.getCollection().getSQLForReplication("[" + request.getReplicaEntityName().getCollectionName() + "]"));
            }
            Iterator iter = source.getCollection().getBaseTable().columnList.values().iterator();
            while(iter.hasNext()) {
              ColumnSchema column  = (ColumnSchema) iter.next();
              if(!hiddenColumns.contains(column.getNameString())) {
                columns.add(new SimpleColumnDescriptor(column.getNameString(), column.getDataType()));
              }
            }
            replicationSourceInfo.setColumnList(columns);
            replicationSourceInfo.setPrimaryKey(source.getCollection().getBaseTable().getPrimaryKey());
          }
          response.setReplicationId(source.getCommittedReplicationId());
          trace(Trace.Level.DEBUG, "Setting source information...");
          replicationSourceInfo.setEnabled(source.isEnabled());
          replicationSourceInfo.setRollbackOnFailure(source.getReplicationSourceSettings().rollbackOnFailure);
          replicationSourceInfo.setSync(source.getReplicationSourceSettings().sync);
          replicationSourceInfo.setVersion(source.getVersion());
          replicationSourceInfo.setReplicationId(source.getReplicationId());
          replicationSourceInfo.setCommittedReplicationId(source.getCommittedReplicationId());
          replicationSourceInfo.setReplicationSourceSettings(new ReplicationSource.ReplicationSourceSettings(source.getReplicationSourceSettings()));
          replicationSourceInfo.setReplicationQueueSettings(new ReplicationQueue.ReplicationQueueSettings(source.getReplicationQueueSettings()));
          replicationSourceInfo.setListReplicas(executeInManagerOrRequestSession(request.getSession(), s -> source.listReplicas(s)));
          replicationSourceInfo.setEventScope(source.getEventScope());
          replicationSourceInfo.setRollbackTriggerNames(source.listRollbackTriggerNames());
          replicationSourceInfo.setReplicationErrors(source.getReplicationErrors());

          if(request.isWithMetrics()) {
            replicationSourceInfo.setReplicaMetricsReportMap(source.getReplicaMetricsReportMap());
            replicationSourceInfo.setReplicationSourceMetricsReport(source.getReplicationSourceMetricsReport());
          }
          trace(Trace.Level.DEBUG, "Source definition ready.");
          break;
        }
        case CHECK_REPLICA_IS_PAIRED_WITH_SOURCE: {
          ReplicationSource replicationSource = getReplicationSource(request.getSourceName());
          ReplicaInfo replicaInfo = replicationSource.checkReplicaIsPairedWithSource(request);

          ReplicationSourceInfo replicationSourceInfo = new ReplicationSourceInfo();
          response.setReplicationSourceInfo(replicationSourceInfo);
          response.setReplicaInfo(replicaInfo);
          response.setSourceTableSchemaChangeTimestamp(replicationSource.getCollection().getBaseTable().tableSchemaChangeTimestamp);
          replicationSourceInfo.setEnabled(replicationSource.isEnabled());
          break;
        }
        case GET_SOURCE_REPLICATION_ID: {
          ReplicationSource replicationSource = getReplicationSource(request.getSourceName());
          response.setReplicationId(replicationSource.getCommittedReplicationId());
          break;
        }
        case ADD_REPLICA_TO_SOURCE: {
          ReplicationSource source = getReplicationSource(request.getSourceName());
          source.addReplicaToSource(request);

          updateSourceReplicasReference(request);
          break;
        }
        case REPLICA_STATE_CHANGED: {
          ReplicationSource source = getReplicationSource(request.getSourceName());
          source.attachOrUpdateReplica(request);
          updateSourceReplicasReference(request);
          break;
        }
        case REPLICA_DETACHED: {
          ReplicationSource source = getReplicationSource(request.getSourceName());
          source.detachReplica(request, false);
          updateSourceReplicasReference(request);
          break;
        }
        case REPLICA_REMOVED: {
          ReplicationSource source = getReplicationSource(request.getSourceName());
          source.detachReplica(request, true);
          updateSourceReplicasReference(request);
          break;
        }
        case SOURCE_FOR_REPLICA_IS_UPDATED: {
          ReplicationTarget target = (ReplicationTarget)managerSession.dataspaceStore.schemaManager.findSchemaObject(request.getReplicaEntityName().getSourceOrReplicaName(),
                  dataspace.getName(), 29);
          if(target != null) {
            enqueueMonitorAction(new CheckReplicaIsPairedWithSourceAction(target));
          }
          break;
        }
        case UPDATE_REPLICA_PARAMS: {
          ReplicationTarget target = (ReplicationTarget)managerSession.dataspaceStore.schemaManager.findSchemaObject(request.getReplicaEntityName().getSourceOrReplicaName(),
                  dataspace.getName(), 29);
          if(target != null) {
            target.updateSyncAndRollbackOnFailure(!request.isAsync(), request.isRollbackOnFailure());
          }
          break;
        }
        case GET_REPLICA_INFO: {
          ReplicationTarget target = (ReplicationTarget)managerSession.dataspaceStore.schemaManager.findSchemaObject(
                  request.getReplicaEntityName().getSourceOrReplicaName(),
                  dataspace.getName(),
                  29
          );
          if(target != null) {
            response.setReplicaInfo(target.getReplicaInfo(request.isWithMetrics()));
          } else {
            response.setReplicaInfo(new ReplicaInfo(request.getReplicaEntityName(), true));
          }
          break;
        }
        case CHECK_REPLICA_EXISTS: {
          if(DataspaceStore.getContext().getRunLevel() != 4) {
            response = new ReplicationResponse(false);
            response.setErrorMessage("Dataspace not yet initialized.");
            break;
          }
          ReplicationTarget target = (ReplicationTarget)managerSession.dataspaceStore.schemaManager.findSchemaObject(request.getReplicaEntityName().getSourceOrReplicaName(),
                  dataspace.getName(), 29);
          if(target != null) {
            //If the caller sees the replica as INACTIVE, send it the current state of the target.
            if(request.getReplicaState() == ReplicaState.INACTIVE) {
              enqueueMonitorAction(new SendReplicaStateChangeAction(target));
            } else if(request.getReplicaState() == null || request.isSuspended() != target.isSuspended()) {
              //if the caller doesn't know the state of the replica or its suspended flag differs,
              // send the replica state change request to the source.
              enqueueMonitorAction(new SendReplicaStateChangeAction(target));
            } else if(request.getReplicaState() != null && (
                        target.getState() == ReplicaState.INACTIVE 
                        || target.getState() == ReplicaState.FAILURE
                        || target.getState() == ReplicaState.STOPPED
                        || target.getState() == ReplicaState.EVICTED
                      )
            ) {
              //if the target is not running, tell the source that the replica is detached.
              enqueueMonitorAction(new SendReplicaDetachedAction(target));
            }
          } else {
            //instead of returning null here, return an "error" ReplicaInfo
            response.setReplicaInfo(new ReplicaInfo(request.getReplicaEntityName(), true));
          }
          break;
        }
        case SQL_REQUEST: {
          trace(Trace.Level.DEBUG, "Processing request {}, sql: {}", request.getOperation(), request.getSql());
          try(Session tempSession = dataspace.createSession()) {
            if(request.getRequestTimeout() >= 0) {
              tempSession.setRequestTimeout(request.getRequestTimeout());
            }

            Result r = tempSession.executeDirectStatement(request.getSql());
            if(r.isError()) {
              response.setException(r.getException());
            }
            if(r.isData()) {
              response.setRowSet(
                (RowSet) new RowSetFactoryForDSResult().createRowSets(tempSession, r).get(0)
              );
            }
          }
          break;
        }
        case MATERIALIZE_REQUEST: {
          ReplicationSource source = getReplicationSource(request.getSourceName());
          if(source.getCollection().getCollectionType() != CollectionType.JOURNAL_FILE_QUEUE &&
                  source.getCollection().getCollectionType() != CollectionType.JOURNAL_FILE_TABLE) {
            try (Session tempSession = dataspace.createSession()) {
              NameManager.ObjectName collectionName = source.getCollection().getBaseTable().getObjectName();
              tempSession.dataspaceStore.txManager.lockCollectionForWrite(tempSession, collectionName);
              try {
                ReplicationRequest newReq = new ReplicationRequest(ReplicationRequest.RequestType.START_MATERIALIZATION);
                newReq.setSourceName(source.getReplicationEntityName().getCollectionName());
                newReq.setReplicaEntityName(request.getReplicaEntityName());
                newReq.setFetchSize(request.getFetchSize());
                newReq.setRequestTimeout(request.getRequestTimeout() - (request.getRequestTimeout() / 10));
                newReq.setAppend(request.isAppend());

                try {
                  ReplicationResponse startMaterializationResponse = dataspace.getReplicationManager().sendReplicationManagementRequest(newReq,
                          request.getReplicaEntityName(), request.getRequestTimeout() - (request.getRequestTimeout() / 10));
                  if (!startMaterializationResponse.isOk()) {
                    response = startMaterializationResponse;
                  }
                } catch (Exception e) {
                  Trace.logError(this, "Unable to send start materialize request to the target. " + e.getMessage());
                  throw e;
                }
              } finally {
                tempSession.dataspaceStore.txManager.unlockCollectionForWrite(tempSession, collectionName);
              }
            }
          } else {
            throw new DataspaceException("Materialization Option Not Supported with External Data Sources.");
          }
          break;
        }
        case START_MATERIALIZATION: {
          //this code executes against the target
          try (Session tempSession = dataspace.createSession()) {
            tempSession.setRequestTimeout(request.getRequestTimeout());

            ReplicationTarget target = (ReplicationTarget) tempSession.dataspaceStore.schemaManager.findSchemaObject(
                    request.getReplicaEntityName().getSourceOrReplicaName(), dataspace.getName(), 29);
            if (target != null) {
              target.doMaterialize(tempSession, request.getFetchSize(), request.getRequestTimeout(), request.isAppend());
            } else {
              throw new DataspaceException("Target replica '" + request.getReplicaEntityName().getSourceOrReplicaName() + "' doesn't exist.");
            }
          }
          break;
        }
        default: {
          break;
        }
      }

    } catch(ReplicationException ex) {
      trace(Trace.Level.DEBUG, "Processing failed, code: {}, message: {}", ex.getCode(), Utils.formatExceptionWithUnrepeatedCauses(ex));
      response.setErrorStateAndMessage(ex.getCode(), ex.getMessage());

    } catch(Exception ex) {
      trace(Trace.Level.DEBUG, "Processing failed, message: {}", Utils.formatExceptionWithUnrepeatedCauses(ex));
      throw new FabricRequestException(ex);
    }

    try {
      OpaqueEvent responseEvent  = (OpaqueEvent) OpaqueDatagramFactory.getInstance().newEventInstance(OpaqueEvent.class.getSimpleName());
      responseEvent.setData(response);
      return responseEvent;
    } catch(Exception e) {
      //  Should never happen, but just in case
      throw new FabricRequestException("Internal Error: " + e.getMessage());
    }
  }


  /**
   * Gets the ReplicationSource object associated with the collection name given.
   *
   * @param sourceName name of the collection to find.
   *
   * @return the ReplicationSource object associated with the collection.
   * @throws ReplicationException if no source is found for the collection name.
   */
  protected ReplicationSource getReplicationSource(String sourceName) {
    Collection                collection           = (Collection)dataspace.lookupCollection(sourceName);
    if(collection == null) {
      throw new ReplicationException(ReplicationErrorCode.SOURCE_COLLECTION_NOT_FOUND, "Collection '" + sourceName + "' doesn't exist.");
    }
    ReplicationSource         replicationSource    = collection.getReplicationSource();
    if(replicationSource == null) {
      throw new ReplicationException(ReplicationErrorCode.SOURCE_NOT_FOUND, "Replication source on collection '" + sourceName + "' doesn't exist.");
    }
    if(replicationSource.opened == false) {
      throw new ReplicationException(ReplicationErrorCode.SOURCE_NOT_OPENED, "Replication source is not opened yet.");
    }
    return replicationSource;
  }


  /**
   * Sends a batch of replication data to either a replica or the dataspace that owns
   * the source of the replication data  (i.e. source) so that it can redistribute data to
   * other replicas.
   *
   * @see AbstractReplicationManager#sendReplicationDataWithAck
   */
  @Override
  protected ReplicationResponse sendReplicationDataWithAck(ReplicationEntityName replicaEntityName, RequestConsumerReference consumer, ReplicationDataBatch batch,
                                                           ReplicationEntityName from, long batchTimeout) {
    return super.sendReplicationDataWithAck(replicaEntityName, consumer, batch, from, batchTimeout);
  }


  /**
   * Sends a management request to a source and waits for response, timing out after 10 seconds.
   *
   * @see #sendReplicationManagementRequest(ReplicationRequest, ReplicationEntityName, long)
   */
  public ReplicationResponse sendReplicationManagementRequest(ReplicationRequest request, ReplicationEntityName to) {
    return sendReplicationManagementRequest(request, to, 10000L);
  }


  /**
   * Sends a management request to a source or replica and waits for response, with a configurable timeout interval.
   *
   * @see AbstractReplicationManager#sendReplicationManagementRequest(ReplicationRequest, ReplicationEntityName, long)
   */
  @Override
  public ReplicationResponse sendReplicationManagementRequest(ReplicationRequest request, ReplicationEntityName to, long timeout) {
    return super.sendReplicationManagementRequest(request, to, timeout);
  }


  /**
   * Sends a management request to a source and waits for response, timing out after 10 seconds.
   * <p/>
   * Sends a non-Session based replication management request to any source on the RBN.
   *
   * @see #sendReplicationManagementRequestGlobal(ReplicationRequest, ReplicationEntityName, long)
   */
  public static ReplicationResponse sendReplicationManagementRequestGlobal(ReplicationRequest request, ReplicationEntityName to) throws ReplicationException {
    return sendReplicationManagementRequestGlobal(request, to, 10000L);
  }


  /**
   * Sends a management request to a target or source and waits for response.
   * <p/>
   * Sends a non-Session based replication management request to any source on the RBN.
   *
   * @see AbstractReplicationManager#sendReplicationManagementRequestGlobal(ReplicationRequest, ReplicationEntityName, long)
   */
  public static ReplicationResponse sendReplicationManagementRequestGlobal(ReplicationRequest request, ReplicationEntityName to, long timeout) throws ReplicationException {
    return AbstractReplicationManager.sendReplicationManagementRequestGlobal(request, to, timeout);
  }


  /**
   * Registers the given target.
   *
   * @see AbstractReplicationManager#registerTarget(ReplicationTarget)
   */
  @Override
  protected void registerTarget(ReplicationTarget replicationTarget) {
    super.registerTarget(replicationTarget);
  }

  /**
   * Add a target.
   * @see AbstractReplicationManager#addTarget(ReplicationTarget)
   */
  @Override
  protected void addTarget(ReplicationTarget target) {
    super.addTarget(target);
  }

  /**
   * Adds a ReplicationTargetReference to the given target.
   *
   * @see AbstractReplicationManager#addTargetReference(ReplicationTarget)
   */
  @Override
  protected ReplicationTargetReference addTargetReference(ReplicationTarget replicationTarget) {
    return super.addTargetReference(replicationTarget);
  }

  /**
   * Remove the target from dataspace.
   * @see AbstractReplicationManager#removeTarget(ReplicationTarget)
   */
  @Override
  protected void removeTarget(ReplicationTarget replicationTarget) {
    super.removeTarget(replicationTarget);
  }

  /**
   * Update the target state.
   * @see AbstractReplicationManager#updateTargetState(ReplicationTarget, ReplicaState, boolean, Boolean, ReplicationMetaSchema)
   */
  @Override
  protected void updateTargetState(ReplicationTarget replicationTarget, ReplicaState state, boolean isSuspended, Boolean sync, ReplicationMetaSchema metaSchema) {
    super.updateTargetState(replicationTarget, state, isSuspended, sync, metaSchema);
  }


  /**
   * Adds a source.
   *
   * @see AbstractReplicationManager#addSource(ReplicationSource)
   */
  @Override
  protected void addSource(ReplicationSource source) {
    super.addSource(source);
  }

  /**
   * Adds a ReplicationSource reference to the list of existing sources.
   *
   * @see AbstractReplicationManager#addSourceReference(ReplicationSource)
   */
  @Override
  protected ReplicationSourceReference addSourceReference(ReplicationSource source) {
    return super.addSourceReference(source);
  }

  /**
   * Remove the source from dataspace.
   * @see AbstractReplicationManager#removeSource(ReplicationSource)
   */
  @Override
  protected void removeSource(ReplicationSource source) {
    super.removeSource(source);
  }

  /**
   * Update the reference of the source.
   * @see AbstractReplicationManager#updateSourceReference(ReplicationSource)
   */
  @Override
  protected void updateSourceReference(ReplicationSource source) {
    super.updateSourceReference(source);
  }


  /**
   * Updates the replicas stored in the reference of the given source.
   * <p>Uses the request {@link Session} to fetch the replicas, or the Manager {@link Session} if there is none.
   * <p>Logs any exceptions.
   *
   * @param source the {@link ReplicationSource}
   * @param requestSession optional request session (can be null)
   */
  protected void updateSourceReplicasReference(ReplicationSource source, Session requestSession) {
    try {
      super.updateSourceReplicas(source, executeInManagerOrRequestSession(requestSession, s -> source.listReplicas(s)));
    } catch(Exception e) {
      Trace.logError(this, "Failed to update source replica in reference. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(e));
    }
  }

  /**
   * Updates the replicas in the reference of the source named in the request. Logs any exceptions.
   *
   * @see #updateSourceReplicasReference(ReplicationSource, Session)
   */
  protected void updateSourceReplicasReference(ReplicationRequest request) {
    try {
      ReplicationSource source = getReplicationSource(request.getSourceName());
      updateSourceReplicasReference(source, request.getSession());
    } catch(Exception e) {
      Trace.logError(this, "Failed to update source replica in reference. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(e));
    }
  }


  /**
   * Unregisters the given target.
   * @see AbstractReplicationManager#unregisterTarget(ReplicationTarget)
   */
  @Override
  protected void unregisterTarget(ReplicationTarget replicationTarget) {
    super.unregisterTarget(replicationTarget);
  }


  /**
   * Looks up the {@link RequestConsumerReference} for the given replica.
   * @see AbstractReplicationManager#lookupReplicaConsumer(String, String, String, String)
   */
  @Override
  protected RequestConsumerReference lookupReplicaConsumer(String nodeName, String dataspaceType, String dataspaceName, String replicaName) {
    return super.lookupReplicaConsumer(nodeName, dataspaceType, dataspaceName, replicaName);
  }


  /**
   * Enqueues an action to the {@link TargetsSourceMonitor}.
   * <p>Does nothing if {@link TargetsSourceMonitor} is missing.
   * @param action the action to run on the monitor thread
   */
  protected void enqueueMonitorAction(TargetsSourceMonitorAction action) {
    TargetsSourceMonitor monitor = this.targetsThreadMonitor;
    if(monitor != null) {
      monitor.enqueue(action);
    }
  }
}
