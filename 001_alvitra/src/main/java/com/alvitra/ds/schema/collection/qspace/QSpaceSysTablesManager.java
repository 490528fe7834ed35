package com.alvitra.ds.schema.collection.qspace;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueRecipientsTableManager;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueStateTableManager;
import com.alvitra.ds.session.Session;

/**
 * Q-space system tables manager.
 */
public class QSpaceSysTablesManager {
	private DataspaceStore store;
	private QSpace qspace; 
	private ProcessQueueStateTableManager processQueueStateTableManager;
	private ProcessQueueRecipientsTableManager processQueueRecipientsTableManager;
	
	QSpaceSysTablesManager(DataspaceStore store, QSpace qspace) {
		this.store = store;
		this.qspace = qspace;
		// Both managers are built from this object and reach the store and the Q-space through it.
		this.processQueueStateTableManager = new ProcessQueueStateTableManager(this);		
		this.processQueueRecipientsTableManager = new ProcessQueueRecipientsTableManager(this);
	}
	
	/**
	 * Synchronized so the two system table managers are set up together and in this order.
	 */
	synchronized void initialize(Session session) {
		processQueueStateTableManager.initialize(session);
		processQueueRecipientsTableManager.initialize(session);
	}
	
	/**
	 * Get process queue state table manager.
	 * @return Process queue state table manager
	 */
	public ProcessQueueStateTableManager getPprocessQueueStateTableManager() {
		return processQueueStateTableManager;
	}
	
	/**
	 * Get process queue recipients table manager.
	 * @return Process queue recipients table manager
	 */
	public ProcessQueueRecipientsTableManager getProcessQueueRecipientsTableManager() {
		return processQueueRecipientsTableManager;
	}
	
	/**
	 * Get Q-space schema name.
	 * @return Q-space schema name
	 */
	public String getQSpaceName() {
		return qspace.getName();
	}
	
	/**
	 * Get Store.
	 * @return store
	 */
	public DataspaceStore getStore() {
		return store;
	}
	
	/**
	 * Get Q-Space.
	 * @return Q-Space
	 */
	public QSpace getQspace() {
		return qspace;
	}
	
	public void reset() {
		processQueueStateTableManager.reset();
		processQueueRecipientsTableManager.reset();
	}
}
