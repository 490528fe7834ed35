/*
 * Proxies a replication target found through lookupReplicationTarget by name; each getter sends
 * one remote call through the inherited chain and returns the answer cast to the declared type.
 */
package com.alvitra.cli.http;

import com.alvitra.ds.replication.ReplicaState;
import com.alvitra.ds.replication.ReplicationMetaSchema;
import com.alvitra.sef.moderator.ReplicationTargetReference;

class HTTPReplicationTargetReference extends HTTPEntityReference implements ReplicationTargetReference
{
	HTTPReplicationTargetReference(String name, HTTPFabricConnection connection)
	{
		super(name, connection);
		// Sets the lookup step of every call chain to lookupReplicationTarget, using the name
		// given here.
		getMethod = "lookupReplicationTarget";
	}

	@Override public String getSourceName()
	{
		Object result = invoke("getSourceName", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, String.class);

		return (String)result;
	}

	@Override public boolean isNew()
	{
		Object result = invoke("isNew", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);

		return (Boolean)result;
	}

	@Override public boolean withMaterialization()
	{
		// The remote method is isMaterialized, not withMaterialization; renaming either side
		// breaks the mapping.
		Object result = invoke("isMaterialized", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);

		return (Boolean)result;
	}

	@Override public ReplicaState getState()
	{
		Object result = invoke("getState", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, ReplicaState.class);

		return (ReplicaState)result;
	}

	@Override public boolean isSuspended()
	{
		Object result = invoke("isSuspended", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);

		return (Boolean)result;
	}

	@Override public Boolean getSync()
	{
		// Unlike the other flags, the answer is returned as a Boolean object without unboxing, so
		// the caller receives the wrapper as is.
		Object result = invoke("getSync", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);

		return (Boolean)result;
	}

	@Override public ReplicationMetaSchema getMetaSchema()
	{
		Object result = invoke("getMetaSchema", new Object[] {});
		// The meta schema object comes back whole from the server and is cast after its type
		// check.
		HTTPFabricConnection.processServerAnswer(result, ReplicationMetaSchema.class);

		return (ReplicationMetaSchema)result;
	}

	@Override public String getTargetCollectionName()
	{
		Object result = invoke("getTargetCollectionName", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, String.class);

		return (String)result;
	}
}
