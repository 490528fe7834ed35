/*
 * Stores committed source transactions in an append-only file-queue table and delivers them to
 * attached replicas, each served by its own background processor thread. enqueue appends rows of
 * replication id, timestamp and the wrapped transaction through one data writer, which commit or
 * rollback then finishes. Each processor keeps its own replication id, reads batches of rows after
 * it, sends them to its replica and waits for an acknowledgement, then advances that id and
 * records it for the source. After each delivery attempt the queue purges rows below the smallest
 * non-negative replication id stored for this source's replicas. compile must run before enqueue
 * or commit, and compileInternalStatements before purging does anything; all processors share one
 * lock, and onAfterCommit or stop signal a processor's condition to wake it early.
 */
package com.alvitra.ds.replication;

import com.alvitra.Trace;
import com.alvitra.Trace.Level;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.jfq.FileQueueFilenameProvider;
import com.alvitra.ds.persist.jfq.FileQueueFilesManager;
import com.alvitra.ds.persist.jfq.FileQueueKeyColumnIndexes;
import com.alvitra.ds.persist.jfq.FileQueueKeyComparator;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.table.JournalFileQueueTable;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * The settings object is read again on each processor loop, so replacing it through
 * alterReplicationQueue also changes batch size and intervals for running processors.
 */
public class ReplicationQueueFileBased implements ReplicationQueue {

	/**
	 * Directory name where to store this queue files.
	 */
	public static final String REPLICATION_FILES_DIRECTORY = "replication";
	
	/**
	 * Replication queue name.
	 */
	protected NameManager.ObjectName queueName;

	/**
	 * Replication queue settings.
	 */
	protected ReplicationQueueSettings settings;
	
	/**
	 * Replication source which this queue belongs to.
	 */
	protected ReplicationSource source;
	
	/**
	 * File queue data writer used to write replication data. 
	 */
	private FileQueueFilesManager.FileQueueDataWriter dataWriter;

	/**
	 * Select min replication id from SOURCE_REPLICAS for this queue, excluding negative replication ids.
	 */
	protected Statement selectMinReplicationIdStat;

	/**
	 * Replication data storage.
	 */
	protected JournalFileQueueTable repQueueStorage;

	/**
	 * Dataspace.
	 */
	protected AbstractDataspace dataspace;

	/**
	 * Replication manager.
	 */
	protected ReplicationManager replicationManager;

	/**
	 * Fabric timer.
	 */
	protected FabricTimerManager timerManager = FabricTimerManager.getInstance(); 

	/**
	 * Every processor's condition is created from this single lock, and a condition may only be
	 * signalled or awaited while this lock is held, which is why each signal and await below is
	 * wrapped in lock and unlock.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Keyed by replica entity name in insertion order; steps that read and then modify the map, or
	 * iterate it to build lists and reports, hold the map's own monitor so they see a consistent
	 * set of processors.
	 */
	protected final Map<ReplicationEntityName, ReplicationProcessor> replicationProcessors =
			Collections.synchronizedMap(new LinkedHashMap<ReplicationEntityName, ReplicationProcessor>());

	/**
	 * Stays zero until the first purge attempt; after that it is set at the start of every
	 * attempt, even one that later returns early.
	 */
	private long lastTimeQueueCleaned = 0;

	/**
	 * Nothing is created on disk here; the queue name, table and data writer only exist after
	 * compile.
	 */
	public ReplicationQueueFileBased(AbstractDataspace dataspace, ReplicationManager replicationManager,
			ReplicationSource source, ReplicationQueueSettings settings) {
		this.dataspace = dataspace;
		this.replicationManager = replicationManager;
		this.source = source;
		this.settings = new ReplicationQueueSettings(settings);
	}

	@Override
	public void compile(Session session, SchemaObject parentObject) {
		trace(Level.DEBUG, "Compiling...");
		// Creating replication queue name and table.
		NameManager.ObjectName _queueName = source.getObjectName();
		String repQueueName = ReplicationQueue.getQueueName(_queueName.schema.name, _queueName.name);
		queueName = session.dataspaceStore.nameManager.newObjectName(
				repQueueName, true, 3);
		queueName.schema = SqlInvariants.RDS_SCHEMA_NAME;
		
		// Create replication queue table
		repQueueStorage = (JournalFileQueueTable)TableUtil.newTable(session.dataspaceStore, 15, queueName);
		
		// Adding columns.
		TableUtil.addColumn(repQueueStorage, "ReplicationId", Type.LONG);
		// enqueue builds its rows positionally in this same order, so adding or reordering columns
		// here must be mirrored there and in readNextBatch.
		TableUtil.addColumn(repQueueStorage, "Timestamp", Type.SQL_TIMESTAMP);
		TableUtil.addColumn(repQueueStorage, "ReplicationData", Type.OTHER);
		
		// The constraint name is built in the information schema from the queue name and its
		// quoting flag, separately from the queue name itself.
		NameManager.ObjectName internalTableIndexName = NameManager.newInfoSchemaObjectName(
				queueName.name, queueName.isNameQuoted, 21);
		
		// Create internal indexes for implementation purpose.		
		repQueueStorage.createPrimaryKeyConstraint(internalTableIndexName, new int[] { 
				repQueueStorage.getColumnIndex("ReplicationId") }, true);
		// ReplicationId gets a unique primary key, which is the key readers seek on; Timestamp
		// gets a secondary index.
		repQueueStorage.createIndexForColumns(session, 
				new int[] { repQueueStorage.getColumnIndex("Timestamp") });
		// Runs after every column, key and index is declared, and before the file settings and
		// compile below.
		repQueueStorage.setColumnStructures();		
		
		// Configure replication queue files manager.
		
		// Configure max file size for queue file.
		repQueueStorage.setMaxFileSizeBytes(settings.queueFileMaxFileSize);		
		
		// Configure flush timeout.
		repQueueStorage.setWriteFlushTimeout(settings.queueFileWriteFlushDelay);
		
		// Configure queue file write buffer size.
		repQueueStorage.setWriteBufferSizeBytes(settings.queueFileWriteBufferSize);
		
		// Configure transaction persistent type.
		repQueueStorage.setTransactionPersistentType(settings.transactionPersistenceType);
		
		// Compile replication queue table.
		repQueueStorage.compile(session, parentObject);
		
		// Create replication queue append-only data writer.
		dataWriter = repQueueStorage.getFilesManager().createDataWriter();
		
		// From here on dataWriter is set; enqueue and commit use it without a null check, so
		// calling either before compile throws a NullPointerException.
		trace(Level.DEBUG, "Compiled.");
	}


	@Override
	public void compileInternalStatements(Session session) {
		// Takes the minimum over this source's replicas while skipping negative ids; when no row
		// matches, SQL min yields null, which the purge treats as nothing to delete. Its two
		// parameters are bound in order as schema name, then source name.
		String SQL = 
				"select min(REPLICATION_ID) from RDS.SOURCE_REPLICAS " + 
                "where SOURCE_DATASPACE_NAME = ? and SOURCE_NAME = ? and REPLICATION_ID >= 0";
		// Compiled once and reused; the purge also uses this object as its monitor, so purges
		// started by several processor threads run one at a time.
		selectMinReplicationIdStat = 
				session.compileStatement(SQL);
	}

	/**
	 * Nothing to open: the table and writer are already prepared by compile.
	 */
	@Override
	public void open(Session session) {

	}

	@Override
	public void close() {
		trace(Level.DEBUG, "Closing...");

		// Processors are stopped before the storage is closed so that their data readers end
		// first; each stop can block for its bounded join and may then interrupt the thread.
		replicationProcessors.entrySet().forEach(e -> e.getValue().stop());

		// The null check lets close run even when compile never finished.
		if(repQueueStorage!=null)
			repQueueStorage.close();
		trace(Level.DEBUG, "Closed.");
	}

	@Override
	public void destroy() {
		// A null table means compile never created one, so there is nothing to destroy.
		if(repQueueStorage!=null)
			repQueueStorage.destroy();
	}

	@Override
	public void onRename(Session session) {
		trace(Level.DEBUG, "Renaming...");
		trace(Level.DEBUG, "Renamed.");
	}

	@Override
	public Table getReplicationQueueStorage() {
		return repQueueStorage;
	}

	@Override
	public void enqueue(Session session, ReplicationDataTransaction replicationDataTransaction) {
		trace(Level.DEBUG, "Enqueue replication data transaction replicationId {}, size: {}", 
				replicationDataTransaction.getReplicationId(), replicationDataTransaction.getSize());
		
		// Row values follow the column order set in compile; the timestamp comes from the
		// session's current SQL time, not the system clock.
		Object[] rowdata = new Object[] { replicationDataTransaction.getReplicationId(), 
				session.getCurrentSqlTimestamp(), new OtherTypeWrapper(replicationDataTransaction) };
		
		// The row is appended inside a writer transaction that the surrounding transaction later
		// finishes through commit or rollback.
		try {
			dataWriter.startTransaction();
			dataWriter.append(rowdata);
			dataWriter.persistTransaction();	
		} 
		catch (IOException e) {
			// I/O failures surface as a ReplicationException with
			// INSERT_TO_REPLICATION_QUEUE_FAILED, so the caller sees the enqueue as failed.
			throw new ReplicationException(ReplicationErrorCode.INSERT_TO_REPLICATION_QUEUE_FAILED,
					"Unable to add replication data to replication queue. "+
					Utils.formatExceptionWithUnrepeatedCauses(e), e);
		}

		trace(Level.DEBUG, "Enqueue replication data replicationId {} finished.", 
				replicationDataTransaction.getReplicationId());
	}

	@Override
	public void commit() {
		try {
			// Finishes whatever enqueue appended since the last commit or rollback.
			dataWriter.commit();
		}
		catch (IOException e) {
			throw new ReplicationException(ReplicationErrorCode.INSERT_TO_REPLICATION_QUEUE_FAILED,
					"Commit to replication queue failed. "+
					Utils.formatException(e), e);
		}
	}


	@Override
	public void rollback() {
		try {
			// Unlike commit, this tolerates being called before compile has created the writer.
			if(dataWriter!=null)
				dataWriter.rollback();
		}
		catch (IOException e) {
			throw new ReplicationException(ReplicationErrorCode.INSERT_TO_REPLICATION_QUEUE_FAILED,
					"Rollback to replication queue failed. "+
					Utils.formatException(e), e);
		}
	}

	@Override
	public void onAfterCommit() {
		// Wakes processors early rather than leaving them to their own timed wait. Example: with
		// batchSize 100, a processor at id 500 and committed id 600, the gap of 100 meets the
		// threshold and it is signalled; at committed 550 it is signalled only if batchInterval
		// has passed since its last processed data.
		trace(Level.DEBUG, "On after commit, committed replicationId: {}", source.getCommittedReplicationId());

		try {
			replicationProcessors.values().forEach(repProcessor -> {
				// The unlocked check cheaply skips suspended processors; it is repeated under the
				// lock because suspension can change in between. A negative processor id disables
				// the backlog test, leaving only the interval test.
				if(!repProcessor.isSuspended()) {
					lock.lock();
					try {
						if ( !repProcessor.isSuspended() && ((repProcessor.replicationId.get() >= 0 && source.getCommittedReplicationId() -
								repProcessor.replicationId.get() >= settings.batchSize) || 
								(System.currentTimeMillis() - repProcessor.lastProcessedDataTimestamp >= settings.batchInterval))) {
							// A signal reaches only a thread already waiting; a processor that is
							// busy at this moment checks the backlog itself before it next waits.
							repProcessor.lockCondition.signal();
						}					
					} finally {
						lock.unlock();
					}
				}
			});

		} catch (Exception e) {
			// Failures here are only logged, so waking processors never makes the commit that
			// triggered it fail.
			Trace.logException(this, e, true);
		}
	}

	@Override
	public List<ReplicaInfo> listAttachedReplicas() {
		List<ReplicaInfo> result;
		// Builds a snapshot under the map monitor, so the returned list is not changed by later
		// attaches or detaches.
		synchronized (replicationProcessors) {
			result = new ArrayList<>();
			for(Map.Entry<ReplicationEntityName, ReplicationProcessor> repProcessor: replicationProcessors.entrySet()) {
				result.add(new ReplicaInfo(repProcessor.getKey(), 
						repProcessor.getValue().getReplicaState(),
						repProcessor.getValue().isSuspended(), repProcessor.getValue().replicationId.get() ));
			}
		}
		return result;
	}

	@Override
	public void attachOrUpdateReplica(ReplicationRequest request, RequestConsumerReference replicaRequestConsumer) {
		trace(Level.DEBUG, "Attaching or updating replica {}...", request.getReplicaEntityName());

		synchronized (replicationProcessors) {
			// Either updates the existing processor for this replica or creates one; a replication
			// id of -2 means keep the current id on update and means do not create a processor at
			// all.
			ReplicationProcessor repProcessor = replicationProcessors.get(request.getReplicaEntityName());

			if (repProcessor != null) {
				trace(Level.DEBUG, 
						"Updating replica {}, suspended: {}, state: {}, replicationId: {}->{}.",
						request.getReplicaEntityName(), 
						request.isSuspended(), request.getReplicaState(), repProcessor.replicationId.get(),
						request.getReplicationId());

				// Update timestamp.
				repProcessor.setRetryCount(request.getRetryCount());
				// detachReplica compares event timestamps with this value and ignores detach
				// events that are not strictly newer.
				repProcessor.updateTimestamp = System.currentTimeMillis();

				// Example: a request with id 750 moves the processor to read after 750; a request
				// with id -2 leaves its id untouched.
				if (request.getReplicationId() != -2L) {
					repProcessor.replicationId.set(request.getReplicationId());
				}

				repProcessor.replicaRequestConsumerReference = replicaRequestConsumer;

				// Raises a state-change advisory only if the state or the suspended flag actually
				// differs from the current values.
				repProcessor.setReplicaStateAndSuspended(request.getReplicaState(), request.isSuspended());

				// A no-op while the thread exists; after a detach without removal the thread field
				// is null, so this starts a fresh thread and sets running again.
				repProcessor.start();

			} 
			else if (request.getReplicationId() != -2L) {
				trace(Level.DEBUG, 
						"Adding replica {}, state: {}, replicationId: {}.",
						request.getReplicaEntityName(), request.getReplicaState(), request.getReplicationId());

				// Add new replication processor.
				repProcessor = new ReplicationProcessor(
						request.getReplicationId(), request.getReplicaEntityName(), replicaRequestConsumer);

				// The thread starts before state and retry count are set below; until
				// setReplicaState runs, the null state fails the state test in run, so nothing is
				// read from the queue.
				repProcessor.start();

				// Update timestamp.
				repProcessor.updateTimestamp = System.currentTimeMillis();

				repProcessor.setReplicaState(request.getReplicaState());
				repProcessor.setRetryCount(request.getRetryCount());

				// Registered last, still under the map monitor, so other map users never see a
				// half-built processor.
				replicationProcessors.put(request.getReplicaEntityName(), repProcessor);
			}
		}

	}

	@Override
	public void attachReplica(ReplicaInfo attachedReplica, RequestConsumerReference replicaRequestConsumer) {

		synchronized (replicationProcessors) {
			// Unlike attachOrUpdateReplica, an existing processor is left untouched, and state,
			// retry count and suspension are set before its thread starts.
			ReplicationProcessor repProcessor = replicationProcessors.get(attachedReplica.getReplicaEntityName());

			if (repProcessor == null) {
				trace(Level.DEBUG, 
						"Adding replica from replica info {}, state: {}, replicationId: {}.",
						attachedReplica.getReplicaEntityName(), attachedReplica.getState(), attachedReplica.getReplicationId());

				// Add new replication processor.
				repProcessor = new ReplicationProcessor(
						attachedReplica.getReplicationId(), attachedReplica.getReplicaEntityName(), replicaRequestConsumer);

				// Update timestamp.
				repProcessor.updateTimestamp = System.currentTimeMillis();

				repProcessor.setReplicaState(attachedReplica.getState());
				repProcessor.setRetryCount(attachedReplica.getRetryCount());
				// setReplicaState above already moved the state from null and raised an advisory;
				// this call raises another only if the suspended flag differs from the default
				// false.
				repProcessor.setSuspended(attachedReplica.isSuspended());

				repProcessor.start();			

				replicationProcessors.put(attachedReplica.getReplicaEntityName(), repProcessor);
			}
		}

	}	

	@Override
	public boolean detachReplica(ReplicationEntityName entityName, long timestamp, boolean withRemove) {
		trace(Level.DEBUG, "Detaching replica {}...", entityName);

		boolean result = true;

		synchronized (replicationProcessors) {

			ReplicationProcessor replicationProcessor = replicationProcessors.get(entityName);
			// This trace fires exactly when the event is newer than the last update, which is also
			// when the detach below goes ahead.
			if (replicationProcessor != null && timestamp != -1 && timestamp > replicationProcessor.updateTimestamp) {
				trace(Level.DEBUG, "WARNING: Detaching replica with update timestamp {} < event timestamp {}.", 
						replicationProcessor.updateTimestamp, timestamp);
			}

			if (replicationProcessor != null && (timestamp == -1 || timestamp > replicationProcessor.updateTimestamp)) {

				// Set replica as dropped or inactive.
				replicationProcessor.setReplicaState(withRemove ? ReplicaState.DROPPED : ReplicaState.INACTIVE);

				if (withRemove) {
					// Without removal the processor stays listed as INACTIVE with its thread
					// stopped, and a later attachOrUpdateReplica can restart it.
					replicationProcessors.remove(entityName);
				}
				//terminate the replication processor thread.
				replicationProcessor.stop();

				result = true;
			} 
			else if (replicationProcessor != null) {
				// Replica wasn't detached, because timestamp of the event is not after the replica update timestamp.
				result = false;
			}

			// Enqueue CleanupReplicationQueue task into the replication monitor queue.
			replicationManager.enqueueMonitorAction(
					new ReplicationManager.CleanupReplicationQueue(ReplicationQueueFileBased.this));
		}
		return result;
	}


	@Override
	public int deleteAcknowledgedDataFromReplicationQueue(Session session, Statement streamBookmarkStatement) {
		try {
			trace(Level.DEBUG, "Deleting acknowledged replication data...");

			// Delete data related to replication ids less than min committed replication id.
			if (selectMinReplicationIdStat == null) {
				// Null until compileInternalStatements has run, so earlier calls delete nothing.
				return 0;
			}

			synchronized (selectMinReplicationIdStat) {
				// Recorded before the query runs, so getLastTimeQueueCleaned reflects attempts,
				// not only successful deletions.
				lastTimeQueueCleaned = System.currentTimeMillis();

				// Calculate min replication id which is depended on replication data.
				Result result = session.executeCompiledStatement(selectMinReplicationIdStat, new Object[] {
						this.source.getObjectName().schema.name, this.source.getObjectName().name });
				// An error result without an exception is not reported here; it falls through to
				// the isData check.
				if (result.isError()) {
					if (result.getException() != null) {
						this.dataspace.logError("Unable to select min replication is from source_replicas table. "
								+ Utils.formatException(result.getException()));
						return 0;
					}
				}

				if (result.isData()) {
					// No row at all means there is nothing to compare against, so nothing is
					// deleted.
					if (!result.getNavigator().next()) {
						return 0;
					}

					Object[] row = result.getNavigator().getCurrent();

					// If row data is null, then further deleting from replication queue can not be done 
					// and we should exit.
					if (row[0] == null) {
						return 0;
					}

					// Deleting whole replication data related to replication ids less than min replication id.
					long minReplicationId = ((Number) row[0]).longValue();

					// Delete all data related to replication ids less than min replicationId.
					if (repQueueStorage != null && repQueueStorage.getFilesManager() != null) {
						repQueueStorage.getFilesManager().cleanUp(
								new ReplicationQueueReplicationIdComparator(minReplicationId));
					}
				}
			}
			return 0;
		}
		catch(Exception exc) {
			// Errors are raised to the source and logged instead of thrown, so a failed purge
			// never ends the calling processor's loop.
			source.raiseReplicationException(exc, true);
			Trace.logException(this, exc, true);
			return 0;
		}
	}

	@Override
	public ReplicationSource.ReplicationError getReplicationErrors() {
		// Collects each processor's error record into a fresh ReplicationError, one entry per
		// processor.
		ReplicationSource.ReplicationError replicationError = new ReplicationSource.ReplicationError();
		for (ReplicationProcessor replicationProcessor: replicationProcessors.values()) {
			replicationError.add(replicationProcessor.replicationError);
		}
		return replicationError;
	}	

	@Override
	public Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> getMetricsReportMap() {
		// Keys are replica full names, and HashMap gives the report no particular order.
		Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> map = new HashMap<>();
		synchronized (replicationProcessors) {
			for (Map.Entry<ReplicationEntityName, ReplicationProcessor> processor: replicationProcessors.entrySet()) {
				map.put(processor.getKey().getFullName(), processor.getValue().metrics.toReplicaMetricsReport());
			}
		}

		return map;
	}

	@Override
	public void resetDeliveryMetrics() {
		synchronized (replicationProcessors) {
			for (Map.Entry<ReplicationEntityName, ReplicationProcessor> processor: replicationProcessors.entrySet()) {
				processor.getValue().metrics.resetAll();
			}
		}

	}

	
	@Override
	public void alterReplicationQueue(ReplicationQueueSettings replicationQueueSettingsNew) {		
		// Only values that changed are pushed to the files manager; after compile, changes go
		// there rather than to the table setters used during compile.
		if (replicationQueueSettingsNew.queueFileMaxFileSize != settings.queueFileMaxFileSize ||
				replicationQueueSettingsNew.queueFileWriteBufferSize != settings.queueFileWriteBufferSize ||
				replicationQueueSettingsNew.queueFileWriteFlushDelay != settings.queueFileWriteFlushDelay || 
				replicationQueueSettingsNew.transactionPersistenceType != settings.transactionPersistenceType) {
						
			// configure max file size for queue file.
			if (replicationQueueSettingsNew.queueFileMaxFileSize != settings.queueFileMaxFileSize) {
				repQueueStorage.getFilesManager().setMaxFileSizeBytes(replicationQueueSettingsNew.queueFileMaxFileSize);
			}
			
			// configure write buffer size.
			if (replicationQueueSettingsNew.queueFileWriteBufferSize != settings.queueFileWriteBufferSize) {
				repQueueStorage.getFilesManager().setWriteBufferSizeBytes(replicationQueueSettingsNew.queueFileWriteBufferSize);
			}
				
			// configure flush timeout.		
			if (replicationQueueSettingsNew.queueFileWriteFlushDelay != settings.queueFileWriteFlushDelay) {
				repQueueStorage.getFilesManager().setFlushTimeout(replicationQueueSettingsNew.queueFileWriteFlushDelay);
			}	
						
			// configure transaction persistent type.
			if (replicationQueueSettingsNew.transactionPersistenceType != settings.transactionPersistenceType) {
				repQueueStorage.getFilesManager().setTransactionPersistentType(replicationQueueSettingsNew.transactionPersistenceType);
			}
		}
		
		// copy new values into internal settings
		settings = replicationQueueSettingsNew;			
	}

	@Override
	public long getLastTimeQueueCleaned() {
		return lastTimeQueueCleaned;
	}

	/**
	 * Inner class sharing the outer lock, settings, source and queue storage; each instance owns
	 * one thread running run, and its replicationId marks the last id delivered, so reads start at
	 * the next id.
	 */
	public class ReplicationProcessor implements Runnable {

		private final ReplicationEntityName replicaEntityName;

		private RequestConsumerReference replicaRequestConsumerReference;

		/**
		 * Created from the shared outer lock; onAfterCommit and stop signal it to cut short the
		 * timed wait in run.
		 */
		private final Condition lockCondition;

		/**
		 * Replication thread which make replication data to replicas.
		 */
		protected FabricThread<?> replicationThread;

		private AtomicLong replicationId;

		/**
		 * Cleared by stop and on interruption to end the loop in run; start sets it again so a
		 * stopped processor can be restarted.
		 */
		private volatile boolean running;

		private volatile boolean isSuspended;

		/**
		 * Set on attach and update; detachReplica refuses events whose timestamp is not strictly
		 * newer.
		 */
		public volatile long updateTimestamp;

		public ReplicaState replicaState;

		/**
		 * A value of -1 means retry without limit; otherwise the replica is suspended once
		 * consecutive attempts exceed it.
		 */
		private int retryCount;

		private ReplicationSource.ReplicationError replicationError;

		private ReplicationDeliveryMetrics metrics;

		/**
		 * Attempts since the replication id last advanced; it is reset when the id moves forward,
		 * when the replica is not eligible, and on failures other than target processing errors.
		 */
		private long currentRetriesCount;

		/**
		 * Drops to 1 after any error and returns to settings.batchSize after an error-free
		 * delivery.
		 */
		private int currentBatchSize;

		private long currentBatchInterval;

		/**
		 * Read by onAfterCommit for its interval test; zero until the first batch is processed.
		 */
		private long lastProcessedDataTimestamp;

		ReplicationProcessor(long replicationId, ReplicationEntityName replicaEntityName, 
				RequestConsumerReference replicaRequestConsumerReference) {
			this.running = true;
			this.isSuspended = false;
			this.replicationError = new ReplicationSource.ReplicationError();
			this.metrics = new ReplicationDeliveryMetrics();
			this.replicaEntityName = replicaEntityName;
			this.replicaRequestConsumerReference = replicaRequestConsumerReference;
			this.lockCondition = lock.newCondition();
			this.lastProcessedDataTimestamp = 0;

			// An id of -1 starts the processor at the source's currently committed id, so the
			// replica receives only transactions committed afterwards.
			if (replicationId == -1) {
				this.replicationId = new AtomicLong(source.getCommittedReplicationId());
			} else {
				this.replicationId = new AtomicLong(replicationId);
			}

			// Creating delivery metrics
			this.metrics = source.createDeliveryMetrics();
		}

		public RequestConsumerReference getReplicaRequestConsumerReference() {
			return this.replicaRequestConsumerReference;
		}

		/**
		 * Routes through setReplicaStateAndSuspended so a change raises the advisory.
		 */
		public void setSuspended(boolean isSuspended) {
			setReplicaStateAndSuspended(this.replicaState, isSuspended);
		}

		public boolean isSuspended() {
			return this.isSuspended;
		}

		/**
		 * Keeps the current suspended flag and routes through setReplicaStateAndSuspended so a
		 * change raises the advisory.
		 */
		public void setReplicaState(ReplicaState replicaState) {
			setReplicaStateAndSuspended(replicaState, this.isSuspended);
		}

		public ReplicaState getReplicaState() {
			return replicaState;
		}

		/**
		 * Example: ACTIVE and not suspended, called with ACTIVE and true, counts as changed and
		 * raises one advisory carrying the current replication id; calling it again with the same
		 * values raises nothing.
		 */
		public void setReplicaStateAndSuspended(ReplicaState replicaState, boolean isSuspended) {
			boolean changed = false;
			if(this.replicaState!=replicaState||
					this.isSuspended!=isSuspended)
				changed = true;

			this.replicaState = replicaState;
			this.isSuspended = isSuspended;

			if(changed) {
				source.raiseReplicaStateChangeAdvisory(
						this.replicaEntityName,
						this.replicaState, this.isSuspended, this.replicationId.get());
			}

		}

		/**
		 * Method used to start replication thread for that processor. 
		 */
		synchronized void start() {		
			// Does nothing while a thread exists, so repeated attach or update calls never start a
			// second thread.
			if (this.replicationThread == null) {
				trace(Level.DEBUG, "Starting replication thread.");
				running = true;
				replicationThread = FabricThreadManager.getInstance().createThread(
						"DSYS:ReplicationProcessor:"+source.getName()+"-"+replicaEntityName.toString(),
						"Asynchronously processes replication changes delivering them to one replicas in micro-batches.", this);

				this.replicationThread.start();
				trace(Level.DEBUG, "Replication thread started.");
			}
		}

		/**
		 * Method used to stop replication thread for that processor. 
		 */
		synchronized void stop() {		
			// Clears running and signals the condition so a waiting thread wakes and leaves its
			// loop; if it is still running after the bounded join, it is interrupted and signalled
			// again.
			if (this.replicationThread != null) {
				trace(Level.DEBUG, "Stopping replication thread.");
				running = false;
				lock.lock();
				try {
					lockCondition.signal();
				} finally {
					lock.unlock();
				}
				this.replicationThread.join(2000);
				if (this.replicationThread.isRunning()) {
					this.replicationThread.interrupt();
					lock.lock();
					try {
						lockCondition.signal();
					} finally {
						lock.unlock();
					}
				}

				// Cleared even if the thread has not yet finished, so a later start can create a
				// new one.
				this.replicationThread = null;
				trace(Level.DEBUG, "Replication thread stopped.");
			}
		}

		public void run() {
			trace(Level.DEBUG, "Replication thread run.");

			// Create session for thread.
			try (Session threadSession = dataspace.createSession()) {

				// Creating data reader for replication queue.
				try (FileQueueFilesManager.FileQueueDataReader dataReader = repQueueStorage.getFilesManager().createDataReader()) {

					// Retry count and batch size are reset each time a thread starts, so a restart
					// begins with full-size batches.
					currentRetriesCount = 0;
					currentBatchSize = settings.batchSize;

					// Main cycle for replication queue thread.
					while (running && !Thread.currentThread().isInterrupted()) {
						// Setting replication batch interval as default.
						currentBatchInterval = settings.batchInterval;

						// The batch interval is reset to the normal value on each pass and only
						// raised to the error interval by a failure in the current pass.
						try {
							// currentReplicationId is replication id after which we start to read replication
							// data from the replication queue.
							long currentReplicationId = this.replicationId.get();
							// The remaining wait below is measured from this time; it is moved
							// forward when data is read.
							long lastDataTimestamp = System.currentTimeMillis();								
							boolean queueIsEmpty = false;
							// Reads only when not suspended, in ACTIVE, OUTSYNC or SYNCING state,
							// with a non-negative id and committed data beyond it. Example: id 40
							// with committed 40 reads nothing; committed 45 reads from 41.
							if ((!isSuspended) && (
									replicaState == ReplicaState.ACTIVE || 
									replicaState == ReplicaState.OUTSYNC || 
									replicaState == ReplicaState.SYNCING) && currentReplicationId >= 0 && 
									(source.getCommittedReplicationId() > currentReplicationId)) {

								trace(Level.DEBUG, "Selecting rows starting at {}...", currentReplicationId);
								try {
									// Read data from queue, start at currentReplicationId + 1, limit batch size to currentBatchSize
									ReplicationDataBatch batch = 
											readNextBatch(dataReader, currentBatchSize, currentReplicationId);
									
									// Batch is delivered as non-synchronous.
									batch.setSync(false);

									// If batch is not empty, further replication to replicas will be done.
									if (batch.size() > 0) {
										// Because the wait is measured from here, delivery time
										// counts against the interval: with an interval of 1000
										// and 300 spent delivering, the thread waits at most 700.
										lastDataTimestamp = System.currentTimeMillis();
										
										// Deliver current batch to replica.
										processBatch(threadSession, currentReplicationId, batch);
									} else { //replication batch is empty
										// An empty read forces a wait even when the committed id
										// is far ahead, so the thread does not spin while rows are
										// not yet readable.
										queueIsEmpty = true;
									}
								}
								catch(InterruptedException exc) {
									// Interruption is passed up to the outer catch, which ends the
									// loop.
									throw exc;
								}
								catch(Exception exc) {

									// In case of exception while reading replication data to replica,
									// we will just process them one by one.
									currentBatchSize = 1;
									// A read failure switches to one-row batches and the error
									// interval, then pauses a fixed 1000 before the wait below.
									currentBatchInterval = settings.batchIntervalError;

									Thread.sleep(1000);
									queueIsEmpty = true;
									if(source.raiseReplicationException(this.replicaEntityName, 
											currentReplicationId, exc, true))		
										Trace.logException(this, exc, true);

								}
							}  
							else {
								// While the replica is not eligible, retries start from zero
								// again.
								currentRetriesCount = 0;
							}

							lock.lock();
							try {
								// Skips the wait when more than a full batch is pending. Example:
								// batchSize 100, id 200, committed 450 reads again at once;
								// committed 280 waits for the rest of the interval or for a
								// signal.
								if(running&&(isSuspended || 									
										source.getCommittedReplicationId() <= this.replicationId.get() + settings.batchSize || queueIsEmpty)) {
									long interval = currentBatchInterval - (System.currentTimeMillis() - lastDataTimestamp);
									// A zero or negative remainder means the interval has already
									// passed, so there is no wait.
									if (interval > 0)
										lockCondition.await(interval, TimeUnit.MILLISECONDS);
								}

							} finally {
								lock.unlock();
							}
						} 
						catch(InterruptedException exc) {
							// Interruption is the only exception that ends the loop here; stop
							// relies on it when the thread outlives the join.
							running = false;
							trace(Level.DEBUG, "Replication queue thread was interrupted. Stopping replication...");
						}
						catch(Throwable exc) {
							// Other failures keep the loop running and are logged only when the
							// source reports that the error should be logged.
							if(source.raiseReplicationException(this.replicaEntityName, 
									this.replicationId.get(), exc, true)) {
								trace(Level.ERROR, "Replication queue exception.");
								Trace.logException(this, exc, true);
							}
						}
					}					
				}
			}
			catch(Exception exc) {
				// Failing to create the session or reader ends the thread; the flag passed is
				// false, unlike the per-batch failures.
				source.raiseReplicationException(this.replicaEntityName, 
						this.replicationId.get(), exc, false);
				trace(Level.ERROR, "Replication queue initialization exception.");
				Trace.logException(this, exc, true);
			}
			trace(Level.DEBUG, "Replication thread finished.");
		}

		/**
		 * Delivers a batch to the replica, records metrics and handles errors and retries.
		 */
		private void processBatch(Session session, 
				long currentReplicationId, ReplicationDataBatch replicationBatch) throws InterruptedException {

			// An empty batch does nothing, leaving counters and timestamps as they were.
			if (replicationBatch.size() == 0) {
				return;
			}

			trace(Level.DEBUG, "Replicating batch of size {}, starting at {}.", replicationBatch.size(),
					currentReplicationId);

			// Set both before sending and after the purge, so onAfterCommit's interval test counts
			// from the latest activity.
			lastProcessedDataTimestamp = System.currentTimeMillis();

			replicationBatch.setCurrentReplicationId(currentReplicationId);
			// The batch carries both the starting id and the committed id at send time for the
			// replica to use.
			replicationBatch.setCommittedReplicationId(source.getCommittedReplicationId());

			// Replication batch timeout.
			long batchTimeout = source.getReplicationSourceSettings().batchTimeout;

			try {
				// Creating replication metrics
				ReplicationDeliveryMetrics.ReplicationDeliveryMetric.ReplicationDeliveryMetricBuilder metricBuilder =
						ReplicationDeliveryMetrics.ReplicationDeliveryMetric.builder();
				metricBuilder.setUnitsCount(replicationBatch.size());
				metricBuilder.setStatementsMap(replicationBatch.getStatementsMap());
				metricBuilder.setBatchSizeInBytes(replicationBatch.getSizeInBytes());
				metricBuilder.setDeliveryStartTime(System.currentTimeMillis());
				metricBuilder.setBatchReadStartTime(replicationBatch.getBatchReadStartTime());
				metricBuilder.setBatchReadEndTime(replicationBatch.getBatchReadEndTime());

				// Sending replication batch to the replica.
				currentRetriesCount++;

				// The retry counter is raised before each send and cleared below only when the
				// replica's returned id moves forward.
				ReplicationResponse replicationResponse = 
						replicationManager.sendReplicationDataWithAck(
								this.replicaEntityName, this.replicaRequestConsumerReference, replicationBatch,
								source.getReplicationEntityName(), batchTimeout);
				if(replicationResponse != null) {
					if (replicationResponse.isOk()) {
						// Only an OK response clears the accumulated errors; a not-OK response
						// adds one built from its code and message.
						this.replicationError.resetReplicationErrors();
					} else {
						replicationError.increaseReplicationErrors(new ReplicationException(
								replicationResponse.getReplicationErrorCode(), replicationResponse.getErrorMessage()));
					}

					metricBuilder.setStatementsMapTime(replicationResponse.getStatementsMapTime());
					metricBuilder.setTargetProcessingTime(replicationResponse.getBatchProcessingTime());
					metricBuilder.setDeliveryEndTime(System.currentTimeMillis());

					if (!replicationResponse.isOk()) {
						metricBuilder.setFailedUnitsCount(1);

						// Failed transaction StatementsMap, which led to exception.
						int index = replicationResponse.getProcessedTransactionsCount() - 1;
						// The failing transaction is taken as the last processed one. Example: 3
						// processed gives index 2; 0 processed is clamped to index 0.
						if (index < 0) {
							index = 0;
						}
						metricBuilder.setFailedStatementsMap(replicationBatch.getTransactions().get(index).getStatementsMap());
					}

					// Example: a batch of 10 with 4 processed and 1 failed reports 5 unprocessed;
					// the clamp keeps the count from going negative.
					if (replicationResponse.getProcessedTransactionsCount() != replicationBatch.size()) {
						int unprocessedUnitsCount = 
								replicationBatch.size() - replicationResponse.getProcessedTransactionsCount();
						if(metricBuilder.getFailedUnitsCount() > 0) {
							unprocessedUnitsCount = unprocessedUnitsCount - (int) metricBuilder.getFailedUnitsCount();
						}

						if (unprocessedUnitsCount < 0) {
							unprocessedUnitsCount = 0;
						}
						metricBuilder.setUnprocessedUnitsCount(unprocessedUnitsCount);

						metricBuilder.setUnprocessedStatementsMap(
								replicationBatch.getStatementsMap(unprocessedUnitsCount));
					}			

					// The metric is recorded only when the response carries replica info for a
					// replica that is not suspended.
					if (replicationResponse.getReplicaInfo() != null && !replicationResponse.getReplicaInfo().isSuspended()) {
						metrics.addMetric(metricBuilder.build());
					}							

					trace(Level.DEBUG, "Update replicationId from {} to {}", this.replicationId.get(), replicationResponse.getReplicationId());
					// The id is taken from the response even when it is not greater; only a real
					// advance clears the retry counter.
					if (replicationResponse.getReplicationId() > this.replicationId.get()) {
						currentRetriesCount = 0;	
					}
					// The id is also written to the source replicas table, which feeds the minimum
					// that the purge relies on.
					this.replicationId.set(replicationResponse.getReplicationId());

					// Sets replication id for replica in source replicas.
					source.updateSourceReplicasReplicationId(session, 
							replicaEntityName, replicationResponse.getReplicationId());

					// Suspension with a state sets both; suspension alone sets only the flag; a
					// state alone keeps the current flag, so a response never clears suspension
					// here.
					if (replicationResponse.getReplicaInfo() != null) {

						if (replicationResponse.getReplicaInfo().getState() != null && replicationResponse.getReplicaInfo().isSuspended()) {
							// Set replica state and suspended flag.
							setReplicaStateAndSuspended(replicationResponse.getReplicaInfo().getState(), replicationResponse.getReplicaInfo().isSuspended());
						} else if (replicationResponse.getReplicaInfo().isSuspended()){
							setSuspended(true);
						} else if (replicationResponse.getReplicaInfo().getState() != null){
							// Update replica state at this side.
							setReplicaState(replicationResponse.getReplicaInfo().getState());
						} 
					}
				}
				else {
					replicationError.increaseReplicationErrors(new ReplicationException(
							ReplicationErrorCode.INTERNAL_ERROR, "Null response on replication returned."));	

					trace(Level.DEBUG, "Replication error: {}.", source.getReplicationErrors().getLastReplicationError());
				}
			}  
			catch(ReplicationException exc) {
				// A timeout anywhere in the cause chain raises a timeout advisory carrying the
				// whole batch instead of raising the exception to the source.
				if(Utils.getCauseAssignable(exc, TimeoutException.class) != null) { 
					// Handling timeout.
					handleBatchTimeoutException(replicationBatch, batchTimeout);
				}
				else {
					if (source.raiseReplicationException(this.replicaEntityName, currentReplicationId, 
							exc, true))
						Trace.logException(this, exc, true);
				}

				// Retries are counted only for failures of processing on target.
				if (exc.getCode() != ReplicationErrorCode.REPLICATION_PROCESSING_ON_TARGET_FAILED) {
					// Other codes reset the counter, so only repeated target-side failures can
					// reach retryCount and suspend the replica.
					currentRetriesCount = 0;
				}
				replicationError.increaseReplicationErrors(exc);

				if(Trace.isDebugEnabled(this.getClass())) {
					trace(Level.DEBUG, "Replication error: {}.", source.getReplicationErrors().getLastReplicationError());
					Trace.logException(this, exc, true);
				}
			}			
			catch(Exception exc) {
				if(Utils.getCauseAssignable(exc, TimeoutException.class) != null) {
					handleBatchTimeoutException(replicationBatch, batchTimeout);
				}
				else {
					if (source.raiseReplicationException(this.replicaEntityName, currentReplicationId, 
							exc, true))
						Trace.logException(this, exc, true);
				}
				// Failures that are not ReplicationExceptions always reset the counter and are
				// recorded as INTERNAL_ERROR.
				currentRetriesCount = 0;
				replicationError.increaseReplicationErrors(new ReplicationException(
						ReplicationErrorCode.INTERNAL_ERROR, exc.getMessage(), exc));

				if(Trace.isDebugEnabled(this.getClass())) {
					trace(Level.DEBUG, "Replication error: {}.", source.getReplicationErrors().getLastReplicationError());
					Trace.logException(this, exc, true);
				}
			}


			// Errors persist until an OK response clears them, so batches stay at one row with the
			// error interval until a delivery succeeds.
			if (replicationError.getLastReplicationError() != null) {
				// If any error occurred -- we will send only 1 unit (transaction) per batch
				// with the error interval between retries.
				currentBatchSize = 1;
				currentBatchInterval = settings.batchIntervalError;
				Thread.sleep(1000);
			} else {
				currentBatchSize = settings.batchSize;
			}

			// Delete all acknowledged data from the replication queue.
			deleteAcknowledgedDataFromReplicationQueue(session, null);

			// The purge has just run after this delivery attempt. Example for the check that
			// follows: with retryCount 3, a fourth consecutive attempt without id progress
			// suspends the replica; -1 never does.
			lastProcessedDataTimestamp = System.currentTimeMillis();
			if(retryCount!=-1&&currentRetriesCount > retryCount) {	
				// Suspend replication if current retries count is bigger than replication retry count. 
				// If replication retry count is equal to -1, try to replicate batch infinitely.
				setSuspended(true);

				// Executing through session suspend replica statement!
				try {
					// Besides the local flag, the suspension is also issued as a statement on the
					// thread's session; an error result is turned into an exception so it is
					// logged below.
					Result _result = session.executeDirectStatement(
							"suspend replica ["+this.replicaEntityName.getFullName()+"]");
					if(_result.isError()) {
						if(_result.getException()!=null) {
							throw _result.getException();
						}
						else
							throw new Exception(_result.getMainString());
					}						
				}
				catch(InterruptedException exc) {
					// Interruption is rethrown so run ends its loop rather than treating it as a
					// suspend failure.
					throw exc;
				}	
				catch(Exception exc) {
					source.raiseReplicationException(this.replicaEntityName, 
							currentReplicationId, exc, true);
					Trace.logError(this, "Failed to suspend replica "+this.replicaEntityName.getFullName());
					Trace.logException(this, exc, true);
				}	
			}
		}

		/**
		 * Method handles exception when batch processing on replica takes longer time than
		 * batchTimeout.
		 * @param replicationBatch
		 * @param batchTimeout
		 */
		private void handleBatchTimeoutException(ReplicationDataBatch replicationBatch, long batchTimeout) {
			// If we got TimeoutException in case of replication timeout,	we will send advisory with timeout,
			// together with complete replication batch.
			trace(Level.ERROR, "Timeout error on batch of size {}, total statements count {}, batch size in bytes {}. Timeout: {} ms.",
					replicationBatch.size(), replicationBatch.getStatementsCount(), replicationBatch.getSizeInBytes(), batchTimeout);

			// Timeout advisory will be raised.
			source.raiseTimeoutAdvisory(this.replicaEntityName, batchTimeout, replicationBatch);
		}

		/**
		 * Reads the next batch of replication data starting after currentReplicationId.
		 */
		private ReplicationDataBatch readNextBatch(FileQueueFilesManager.FileQueueDataReader dataReader, 
				int currentBatchSize, long currentReplicationId) throws IOException {
			// The read start and end times bracket the file read and are later copied into the
			// delivery metric.
			ReplicationDataBatch replicationDataBatch = new ReplicationDataBatch();

			// Setting batch read start time
			replicationDataBatch.setBatchReadStartTime(System.currentTimeMillis());

			// Seeks on column 0 for the first row at the next id. Example: current id 40 seeks key
			// 41.
			dataReader.seekToFirst(new ReplicationQueueReplicationIdComparator(currentReplicationId+1), 
					new ReplicationQueueReplicationIdIndexes(), FileQueueFilesManager.SeekType.LESS_EQUALS_OR_NEXT);

			// Returns at most currentBatchSize rows, possibly none.
			Object[][] data = dataReader.readNextBatch(currentBatchSize);	

			// Column 2 holds the wrapped transaction written by enqueue, unwrapped and cast back
			// in row order.
			for(Object[] rowData: data)
				replicationDataBatch.addTransaction((ReplicationDataTransaction)OtherTypeWrapper.unwrap(rowData[2]));

			// Set size of read log batch in bytes
			replicationDataBatch.setSizeInBytes(dataReader.getLastReadSizeInBytes());

			// Set batch read end time
			replicationDataBatch.setBatchReadEndTime(System.currentTimeMillis());

			return replicationDataBatch;
		}

		/**
		 * Sends trace.
		 * 
		 * @param level
		 */
		private void trace(Level level, String message, Object... args) {
			// Every message is prefixed with source, replica and the current replication id, and
			// is built only when that trace level is enabled.
			if(Trace.isEnabled(this.getClass(), level)) {
				Trace.log(this, level, "Replication processor ["+source.getReplicationEntityName()+"->"+this.replicaEntityName+","+
						replicationId.get()+"] : "+message, args);
			}
		}

		/**
		 * @param retryCount the retryCount to set
		 */
		public void setRetryCount(int retryCount) {
			// Takes effect on the next check after a delivery attempt; -1 means unlimited retries.
			this.retryCount = retryCount;
		}

		/**
		 * @return the retryCount
		 */
		public int getRetryCount() {
			return retryCount;
		}
	}

	/**
	 * Sends trace.
	 * 
	 * @param level
	 */
	private void trace(Level level, String message, Object... args) {
		if(Trace.isEnabled(this.getClass(), level)) {
			// Every message is prefixed with the source entity name, and is built only when that
			// trace level is enabled.
			Trace.log(this, level, "Replication queue ["+source.getReplicationEntityName()+"] : "+message, args);
		}
	}

	public static class ReplicationQueueReplicationIdComparator implements FileQueueKeyComparator {

		/**
		 * The fixed key compared against each row's ReplicationId.
		 */
		private long replicationId;

		public ReplicationQueueReplicationIdComparator(long replicationId) {
			this.replicationId = replicationId;
		}

		@Override
		public int compareTo(Object[] row) {
			// Example: a key of 41 against a row id of 45 gives a negative result, against 41
			// zero, and against 30 a positive result.
			return Long.compare(this.replicationId, ((Number)row[0]).longValue());
		}

	}

	public static class ReplicationQueueReplicationIdIndexes implements FileQueueKeyColumnIndexes {

		@Override
		public int[] getColumnIndexes() {
			// Column 0 is ReplicationId, matching the comparator above and the primary key created
			// in compile.
			return new int[] {0}; 
		}	

	}

	/**
	 * @see FileQueueFilenameProvider
	 */
	public static class ReplicationQueueFilenameProvider implements FileQueueFilenameProvider {

		private final String baseFilename;

		private final String filenamePattern;

		private static final String FILE_EXTENSION = "rpl"; 
		
		/**
		 * The base name joins the escaped dataspace and source names. Example: dataspace ds and
		 * source src give rsq_ds_src_, and the pattern then matches names such as
		 * rsq_ds_src_12345.rpl.
		 */
		ReplicationQueueFilenameProvider(ReplicationSource replicationSource) {
			baseFilename = "rsq_" + FileQueueFilenameProvider.escapeFilename(replicationSource.getReplicationEntityName().getDataspaceName()) 
					+ "_" + FileQueueFilenameProvider.escapeFilename(
							replicationSource.getReplicationEntityName().getSourceOrReplicaName()) + "_";
			// pattern also captures timestamp part of the name
			filenamePattern = Pattern.quote(baseFilename) + "(\\d*)\\." + FILE_EXTENSION;		
		}

		@Override
		public String buildBaseFilename() {
			return baseFilename;
		}

		@Override
		public String getNextFilename() {
			// The numeric part is the current time in milliseconds, which the pattern's digit
			// group captures.
			return baseFilename + System.currentTimeMillis() + "." + FILE_EXTENSION;
		}

		@Override
		public String getFilenamePattern() {
			return filenamePattern;
		}
		
	}

}
