/*
 * Holds the settings of one replication target and exposes them through
 * ReplicationTargetReference, tagging itself with the REPLICATION_TARGET role through the
 * superclass. The fields are package-private and not final, so other classes in this package can
 * assign them after construction. Each getter returns the field's current value.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.ds.replication.ReplicaState;
import com.alvitra.ds.replication.ReplicationMetaSchema;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.ReplicationTargetReference;

class ReplicationTargetReferenceImpl extends ReplicationEntityReferenceImpl implements ReplicationTargetReference
{
	/**
	 * Name of the source this target refers to, returned unchanged by getSourceName.
	 */
	String sourceName;
	boolean isNew;
	boolean withMaterialization;
	ReplicaState state;
	boolean isSuspended;
	Boolean sync; // always null here
	ReplicationMetaSchema metaSchema;
	String targetCollectionName;

	public ReplicationTargetReferenceImpl(FabricAddress componentAddress, String name, EventScope eventScope, String sourceName, 
			boolean isNew, boolean withMaterialization, ReplicaState state, boolean isSuspended, 
			ReplicationMetaSchema metaSchema, String targetCollectionName)
	{
		super(ExchangeRole.REPLICATION_TARGET, componentAddress, name, eventScope);
		this.sourceName = sourceName;
		this.isNew = isNew;
		this.withMaterialization = withMaterialization;
		this.state = state;
		this.isSuspended = isSuspended;
		// No constructor parameter feeds this field, so getSync returns null unless same-package
		// code assigns the field later.
		this.sync = null;
		this.metaSchema = metaSchema;
		this.targetCollectionName = targetCollectionName;
	}

	@Override
	public String getSourceName()
	{
		return sourceName;
	}
	
	@Override
	public boolean isNew()
	{
		return isNew;
	}
	
	@Override
	public boolean withMaterialization()
	{
		return withMaterialization;
	}
	
	@Override
	public ReplicaState getState()
	{
		return state;
	}
	
	@Override
	public boolean isSuspended()
	{
		return isSuspended;
	}
	
	@Override
	public Boolean getSync()
	{
		return sync;
	}
	
	@Override
	public ReplicationMetaSchema getMetaSchema()
	{
		return metaSchema;
	}
	
	@Override
	public String getTargetCollectionName()
	{
		return targetCollectionName;
	}
}
