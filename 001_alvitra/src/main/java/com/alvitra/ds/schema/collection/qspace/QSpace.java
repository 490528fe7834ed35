/*
 * A dataspace of type QSPACE that registers queue, stream and function table factories and owns a
 * system tables manager, which it builds in the constructor and initializes in doInit. On open it
 * reads qspace.expiration_interval and, if positive, starts a background thread with its own
 * session that repeatedly moves PENDING rows of process queues to EXPIRED once their Expiration
 * time has passed. Close stops that thread, closes each collection, resets the system tables
 * manager and then calls the superclass close. Destroy also stops the thread before the superclass
 * teardown.
 */
package com.alvitra.ds.schema.collection.qspace;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.Iterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.function.FunctionTableFactoryImpl;
import com.alvitra.ds.schema.collection.qspace.aqueue.AuditQueueFactoryImpl;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueFactoryImpl;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueFactoryImpl;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueFactoryImpl;
import com.alvitra.ds.schema.collection.stream.SourceStreamFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.enums.EventScope;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Q-space dataspace implementation
 */
public class QSpace extends AbstractDataspace {

	/**
	 * Assigned only in doOpen when the interval is positive; otherwise it stays null, which is why
	 * doClose and doDestroy check for null before stopping it.
	 */
	protected FabricThread<?> expirationThread = null;
	/**
	 * Initialized in doInit and reset in doClose; process queue code reaches it through
	 * getQSpaceSysTablesManager.
	 */
	private QSpaceSysTablesManager qspaceSysTablesManager;

	/**
	 * Constructor.
	 */
	public QSpace( NameManager.ObjectName name
					, EventScope eventScope
					, Grantee owner
					, DataspaceStore store ) throws FabricNamingException {
		super( name, DataspaceType.QSPACE, eventScope, owner, store );
		qspaceSysTablesManager = new QSpaceSysTablesManager(store, this);
		Trace.logDebug( this, "QSpace '" + name.name + "' instance created." );
	}
	
	@Override
	protected void doInit(Session session) {
		super.doInit(session);
		// The superclass init runs first, then the process queue state and recipients tables are
		// initialized.
		qspaceSysTablesManager.initialize(session);
	}	

	/**
	 * Initializes the collection factories installed in this dataspace by default.
	 */
	@Override
	protected void initializeCollectionFactories() {
        collectionFactoryFactories.registerCollectionFactory(BlockingQueueFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(EventQueueFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(AuditQueueFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(ProcessQueueFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(SourceStreamFactoryImpl.class);
        collectionFactoryFactories.registerCollectionFactory(FunctionTableFactoryImpl.class);
	}

	@Override
	protected void doOpen(Session session) {
		super.doOpen(session);

		// The property is given in seconds and converted to milliseconds: the default 60 gives
		// 60000. A value of 0 or less disables expiration.
		int expirationInterval = store.getProperties().getIntegerProperty( "qspace.expiration_interval", 60 ) * 1000;

		// If expiration interval set > 0 run expiration thread
		if ( expirationInterval > 0 ) {

			Runnable expirationEngine = new Runnable() {
				@Override
				public void run() {
					//In separate thread create separate session that will get scheduled to expire messages
					Session session = createSession();
					try {
						session.setDataspace(getName());

						// Runs until interrupted. Sleeping comes first, so the first scan happens
						// one interval after the thread starts.
						while (true) {
							Thread.sleep(expirationInterval);

							//get current time 
							Timestamp currentTime = new Timestamp(System.currentTimeMillis());
							// The dataspace objects are fetched again on every pass, so process
							// queues created after open are scanned too.
							Iterator iter = store.schemaManager.dataspaceObjectIterator( getName(), 4 );
							while (iter.hasNext()) {
								Object schemaObject = iter.next();
								// Only process queues are queried for State and Expiration; all
								// other objects are skipped.
								if (schemaObject instanceof ProcessQueueCollection) {
									ProcessQueueCollection queue = (ProcessQueueCollection)schemaObject;
									
									// Both statements are compiled per queue on each pass because
									// the queue name is part of the SQL text.
									Statement listPendingProcessesStat = session.compileStatement("select ProcessId, Expiration from [" + queue.getName() + "] where State = ?", 0);
									Statement markAsExpiredProcessStat = session.compileStatement("update [" + queue.getName() + "] set State = ? where ProcessId = ?", 0);
									
									// Ids are collected first and updated afterwards, so the
									// update statement runs only after navigation of the select
									// result has finished.
									List<String> expiredProcesses = new ArrayList<String>();
									Result result = session.executeCompiledStatement(listPendingProcessesStat, new Object[] {ProcessState.PENDING.name()});
									if (! result.isError() && result.isData()) {
										RowSetNavigator rowSet = result.navigator;
										while (rowSet.next()) {
											// Column indexes follow the select list, with 0 as
											// ProcessId and 1 as Expiration. A null expiration
											// means the process never expires.
											TimestampData expiration = (TimestampData)rowSet.getCurrent(1);
											if (expiration == null) {
												continue;
											}
											Timestamp exp = (Timestamp)SqlUtils.convertSqlToJava(session, expiration, Type.SQL_TIMESTAMP);
											// Only strictly earlier times count. An expiration
											// equal to the scan time waits for the next pass.
											if ((expiration != null) && (exp.before(currentTime))) {
												String processId = (String)rowSet.getCurrent(0);
												expiredProcesses.add(processId);
											}
										}
										for (String processId : expiredProcesses) {
											Trace.logDebug(this, "Process '" + processId + "' expired. Changing its state to EXPIRED.");
											result = session.executeCompiledStatement(markAsExpiredProcessStat, new Object[] {ProcessState.EXPIRED.name(), processId});
											// An error, or an update count other than exactly one
											// row, is logged and the loop goes on to the next id.
											if (result.isError() || result.getUpdateCount() != 1) {
												Trace.logError(this, "Unable mark process " + processId + " as expired in the '" + queue.getName() +
														           "' queue. " + result.getException().getMessage());
											}
										}
									} else {
										Trace.logError(this, "Unable to retrieve list of PENDING messages from '" +
												           queue.getName() + "' queue which may need to be expired. " +
												           result.getException().getMessage());
									}
								}
							}
						}						
					} catch (InterruptedException error) {
						// An interrupt ends the thread quietly. Any other Throwable is logged and
						// also ends the thread, and the session is closed in both cases.
						Trace.logDebug(this, "Expiration thread was interrupted. ");
						return;
					} catch (Throwable error) {
						Trace.logInfo(this, "Expiration thread exception. ");
						Trace.logException(this, error, true);
					} finally {
						if (session != null) {
							session.close();
						}
					}
				}
			};

			// The thread is only created here; it is started below, after logging.
			expirationThread = 
					FabricThreadManager.getInstance()
										.createThread("DSYS:Expiration.Mechanism", 
											          "Looks for expired messages and updates their state.", 
											          expirationEngine);
			Trace.logInfo(this, "Expiration thread is scheduled with '" + expirationInterval + "' interval.");
		} else {
			Trace.logInfo(this, "Expiration thread for '" + getName() + "' dataspace is disabled.");
		}

		if (expirationThread != null) {
			expirationThread.start();
		}
	}
	
	@Override
	protected void doDestroy(Session session) throws DataspaceException {

		// stop the expiration thread for this dataspace
		if ( expirationThread != null ) {
			// Stopped before superclass teardown so the scan no longer touches this dataspace's
			// objects.
			expirationThread.stop();
		}

		super.doDestroy(session);
	}

	@Override
	protected void doClose(Session session) {
		if ( expirationThread != null ) {
			// The thread is stopped before the collections are closed, so no scan runs against a
			// collection being closed.
			expirationThread.stop();
		}
		
		Iterator iter = store.schemaManager.dataspaceObjectIterator( this.getName(), 4 );
		while(iter.hasNext()) {
			Object schemaObject = iter.next();
			// The cast assumes every object the iterator returns here is a Collection.
			Collection collection = (Collection)schemaObject;
			wrapInLoggedClosing("collection", collection, ()->collection.close());
		}
		// Reset after the collections are closed and before the superclass close; the next doInit
		// initializes the managers again.
		qspaceSysTablesManager.reset();
		super.doClose(session);
	}
	
	public QSpaceSysTablesManager getQSpaceSysTablesManager() {
		return qspaceSysTablesManager;
	}
}
