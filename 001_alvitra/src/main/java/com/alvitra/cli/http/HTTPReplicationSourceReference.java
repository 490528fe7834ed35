/*
 * Proxies a replication source found through lookupReplicationSource by name, reading its settings
 * and replica list with one remote call each.
 */
package com.alvitra.cli.http;

import com.alvitra.ds.replication.ReplicaInfo;
import com.alvitra.sef.moderator.ReplicationSourceReference;

import java.util.List;

class HTTPReplicationSourceReference extends HTTPEntityReference implements ReplicationSourceReference
{
	HTTPReplicationSourceReference(String name, HTTPFabricConnection connection)
	{
		super(name, connection);
		getMethod = "lookupReplicationSource";
	}

	@Override public boolean isEnabled()
	{
		Object result = invoke("isEnabled", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);

		// The checked Boolean is auto-unboxed for the primitive return type.
		return (Boolean)result;
	}

	@Override public boolean isSync()
	{
		Object result = invoke("isSync", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);

		return (Boolean)result;
	}

	@Override public boolean isRollbackOnFailure()
	{
		Object result = invoke("isRollbackOnFailure", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);

		return (Boolean)result;
	}

	@Override public int getBatchSize()
	{
		Object result = invoke("getBatchSize", new Object[] {});
		// Expects exactly Integer here, unlike receiver depths, which accept any Number.
		HTTPFabricConnection.processServerAnswer(result, Integer.class);

		return (Integer)result;
	}

	@Override public long getBatchInterval()
	{
		Object result = invoke("getBatchInterval", new Object[] {});
		// The interval must arrive as a Long, matching the long return type.
		HTTPFabricConnection.processServerAnswer(result, Long.class);

		return (Long)result;
	}

	@Override public String getCollectionName()
	{
		Object result = invoke("getCollectionName", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, String.class);

		return (String)result;
	}

	@Override public List<ReplicaInfo> listReplicas()
	{
		Object result = invoke("listReplicas", new Object[] {});
		HTTPFabricConnection.processServerAnswer(result, List.class);

		// Only the List type is checked; its elements are taken as ReplicaInfo unchecked, so a
		// wrong element type shows up only where a caller reads it.
		return (List)result;
	}
}
