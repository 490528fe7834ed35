/*
 * Holds the settings of one replication source and exposes them through
 * ReplicationSourceReference, tagging itself with the REPLICATION_SOURCE role through the
 * superclass. Every setting is fixed at construction except the enabled flag and the replica list,
 * which same-package code can replace through setEnabled and setReplicas.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.ds.replication.ReplicaInfo;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.ReplicationSourceReference;

import java.util.List;

class ReplicationSourceReferenceImpl extends ReplicationEntityReferenceImpl implements ReplicationSourceReference
{
	/**
	 * Not final, unlike most of the settings, because setEnabled changes it after construction.
	 */
	private boolean isEnabled;
	private final boolean isSync;
	private final boolean isRollbackOnFailure;
	private final int batchSize;
	private final long batchInterval;
	private final String collectionName;
	private List<ReplicaInfo> replicas;
	
	public ReplicationSourceReferenceImpl(FabricAddress componentAddress, String name, EventScope eventScope,
			boolean isEnabled, boolean isSync, boolean isRollbackOnFailure, 
			int batchSize, long batchInterval, String collectionName, List<ReplicaInfo> replicas)
	{
		super(ExchangeRole.REPLICATION_SOURCE, componentAddress, name, eventScope);
		this.isEnabled = isEnabled;
		this.isSync = isSync;
		this.isRollbackOnFailure = isRollbackOnFailure;
		this.batchSize = batchSize;
		this.batchInterval = batchInterval;
		this.collectionName = collectionName;
		this.replicas = replicas;
	}

	@Override
	public boolean isEnabled()
	{
		return isEnabled;
	}
	
	@Override
	public boolean isSync()
	{
		return isSync;
	}
    
	@Override
	public boolean isRollbackOnFailure()
	{
		return isRollbackOnFailure;
	}
	
	@Override
	public int getBatchSize()
	{
		return batchSize;
	}
	
	@Override
	public long getBatchInterval()
	{
		return batchInterval;
	}
	
	@Override
	public String getCollectionName()
	{
		return collectionName;
	}
	
	@Override
	public List<ReplicaInfo> listReplicas()
	{
		// Returns the stored list itself, so callers get whatever list the constructor or the last
		// setReplicas call supplied, including null.
		return replicas;
	}
	
	void setEnabled(boolean enabled)
	{
		this.isEnabled = enabled;
	}

	/**
	 * Replaces the whole list reference rather than editing the list held before.
	 */
	void setReplicas(List<ReplicaInfo> replicas)
	{
		this.replicas = replicas;
	}
}
