/*
 * An ordered list of replication data under one replication id, typed TRANSACTION. It counts its
 * items and reports how many there are of each operation type.
 */
package com.alvitra.ds.replication;

import java.util.ArrayList;
import java.util.List;

public class ReplicationDataTransaction extends ReplicationDataBase {
	private List<ReplicationData> data;
	private long replicationId = 0;

	public ReplicationDataTransaction(long replicationId) {
		super(ReplicationOperationType.TRANSACTION);
		this.replicationId = replicationId;
		data = new ArrayList<ReplicationData>();
	}

	public ReplicationDataTransaction(long replicationId, ReplicationData data) {
		this(replicationId);
		this.data.add(data);
	}

	public List<ReplicationData> getData() {
		return data;
	}

	public void setData(List<ReplicationData> data) {
		this.data = data;
	}

	public void addData(ReplicationData data) {
		this.data.add(data);
	}

	public long getReplicationId() {
		return replicationId;
	}

	public void setReplicationId(long replicationId) {
		this.replicationId = replicationId;
	}

	/**
	 * setData can replace the list with null, so getSize and hasGroup treat null as empty.
	 */
	public int getSize() {
		return data == null ? 0 : data.size();
	}

	/**
	 * The array is indexed by ReplicationOperationType ordinal; two INSERTs and one DELETE give 2
	 * at INSERT, 1 at DELETE and 0 elsewhere.
	 */
	public long[] getStatementsMap() {
		long[] map = new long[ReplicationOperationType.values().length];
		data.stream().forEach(d -> map[d.getOperationType().ordinal()] = map[d.getOperationType().ordinal()] + 1);
		return map;
	}

	public boolean hasGroup() {
		// True as soon as any one item carries a non-null group id.
		return data != null && data.stream().filter(d -> d.getGroupId() != null).findAny().orElse(null) != null;
	}

}
