/*
 * Common base that fixes the operation type of replication data at construction, with no way to
 * change it later.
 */
package com.alvitra.ds.replication;

public abstract class ReplicationDataBase {
	private ReplicationOperationType operationType;

	public ReplicationDataBase(ReplicationOperationType operationType) {
		super();
		this.operationType = operationType;
	}

	public ReplicationOperationType getOperationType() {
		return operationType;
	}
}
