/*
 * Base for replication entities. It resolves the dataspace for a schema name through the store's
 * schema manager and keeps that dataspace's replication manager. It also holds three ordered sets
 * of event triggers, keyed by trigger name. addTrigger routes each trigger into a set by its
 * replication trigger type, and each on* method runs every trigger of the matching set, passing
 * the session, the transaction or single data item, and the failure cause. Subclasses supply the
 * name, the object name and the exception handling.
 */
package com.alvitra.ds.replication;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.ReplicationEventTrigger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractReplicationEntity {
	protected DataspaceStore store;
	protected AbstractDataspace dataspace;
	protected Collection collection;
	protected ReplicationManager replicationManager;
	/**
	 * LinkedHashMap keeps triggers in registration order, so they fire in that order; re-adding a
	 * name replaces the trigger but keeps its original position.
	 */
	protected Map<String, ReplicationEventTrigger> successTriggers = new LinkedHashMap<>();
	protected Map<String, ReplicationEventTrigger> rollbackTriggers = new LinkedHashMap<>();
	protected Map<String, ReplicationEventTrigger> failTriggers = new LinkedHashMap<>();

	public AbstractReplicationEntity(DataspaceStore store, String schemaName) {
		super();
		this.store = store;
		// The schema found under schemaName must be an AbstractDataspace, or the cast throws.
		dataspace = (AbstractDataspace) store.schemaManager.findSchema(schemaName);
		this.replicationManager = dataspace.getReplicationManager();
	}
	
	public abstract String getName();

	public AbstractReplicationEntity(DataspaceStore store, String schemaName, Collection collection) {
		this(store, schemaName);
		this.collection = collection;
	}
	
	public void onReplicationSuccess(Session session, ReplicationDataTransaction transaction) {
		// Success carries no cause, so every trigger receives null as the throwable.
		successTriggers.entrySet().forEach(e -> e.getValue().execute(session, transaction, null));
	}

	public void onReplicationFail(Session session, ReplicationDataTransaction transaction, Throwable exception) {
		failTriggers.entrySet().forEach(e -> e.getValue().execute(session, transaction, exception));
	}

	public void onReplicationFail(Session session, ReplicationData replicationData, Throwable exception) {
		failTriggers.entrySet().forEach(e -> e.getValue().execute(session, replicationData, exception));
	}
	
	public void onReplicationRollback(Session session, ReplicationDataTransaction transaction, Throwable exception) {
		rollbackTriggers.entrySet().forEach(e -> e.getValue().execute(session, transaction, exception));
	}

	public void addTrigger(ReplicationEventTrigger trigger) {
		// A trigger whose type is not SUCCESS, FAIL or ROLLBACK is not registered anywhere.
		switch (trigger.getReplicationTriggerType()) {
		case SUCCESS: {
			successTriggers.put(trigger.getObjectName().name, trigger);
			break;
		}
		case FAIL: {
			failTriggers.put(trigger.getObjectName().name, trigger);
			break;
		}
		case ROLLBACK: {
			rollbackTriggers.put(trigger.getObjectName().name, trigger);
			break;
		}
		default: {
			break;
		}
		}
	}
	
	/**
	 * Searches success, then fail, then rollback, so if one name sits in more than one map the
	 * success entry is returned.
	 */
	public ReplicationEventTrigger getTrigger(String name) {
		ReplicationEventTrigger trigger = successTriggers.get(name);
		if (trigger == null) {
			trigger = failTriggers.get(name);
		}
		if (trigger == null) {
			trigger = rollbackTriggers.get(name);
		}
		return trigger;
	}
	
	/**
	 * Only the argument's name is used. Every entry removed under that name from any of the three
	 * maps is terminated, and it may be a different instance from the argument.
	 */
	public void removeTrigger(ReplicationEventTrigger trigger) {
		String name = trigger.getObjectName().name;
		trigger = successTriggers.remove(name);
		if (trigger != null) trigger.terminate();
		trigger = failTriggers.remove(name);
		if (trigger != null) trigger.terminate();
		trigger = rollbackTriggers.remove(name);
		if (trigger != null) trigger.terminate();
	}

	/**
	 * Returns a copy, so callers can change the list without touching the registered triggers.
	 */
	public List<String> listSuccessTriggerNames() {
		return new ArrayList<String>(successTriggers.keySet());
	}
	
	public List<String> listFailTriggerNames() {
		return new ArrayList<String>(failTriggers.keySet());
	}
	
	public List<String> listRollbackTriggerNames() {
		return new ArrayList<String>(rollbackTriggers.keySet());
	}

	public Collection getCollection() {
		return collection;
	}

	public abstract NameManager.ObjectName getObjectName();
	
	public AbstractDataspace getDataspace() {
		return dataspace;
	}
	
	public void enqueueMonitorAction(ReplicationManager.TargetsSourceMonitorAction action) {
		replicationManager.enqueueMonitorAction(action);
	}
	
	public abstract boolean raiseReplicationException(Throwable e, boolean printErrorMessage);
}
