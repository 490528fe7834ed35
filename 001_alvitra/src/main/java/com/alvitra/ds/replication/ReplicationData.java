/*
 * One captured change: the operation type from the base class, the affected row, an optional group
 * id, a key and SQL text. The five-argument constructor chooses which row to keep from the
 * operation type.
 */
package com.alvitra.ds.replication;

import java.util.List;

public class ReplicationData extends ReplicationDataBase {
	private Object[] row;
	private Long groupId;
	/**
	 * No constructor sets this; only setSql fills it.
	 */
	private String sql;
	private List<Integer> primaryKey;

	public ReplicationData(ReplicationOperationType operationType) {
		super(operationType);
	}

	public ReplicationData(ReplicationOperationType operationType, Object[] row, Long groupId) {
		this(operationType, row, groupId, null);
	}

	public ReplicationData(ReplicationOperationType operationType, Object[] row, Long groupId, List<Integer> primaryKey) {
		this(operationType);
		this.row = row;
		this.groupId = groupId;
		this.primaryKey = primaryKey;
	}

	/**
	 * Builds an UPDATE with no group id.
	 */
	public ReplicationData(Object[] oldRow, Object[] newRow, List<Integer> primaryKey) {
		this(ReplicationOperationType.UPDATE, oldRow, newRow, null, primaryKey);
	}

	/**
	 * INSERT keeps newRow, DELETE keeps oldRow, and UPDATE stores the two-element array {oldRow,
	 * newRow}, so getRow then returns the pair rather than a row. Any other type leaves row null.
	 */
	public ReplicationData(ReplicationOperationType operationType, Object[] oldRow, Object[] newRow, Long groupId, List<Integer> primaryKey) {
		super(operationType);
		switch (operationType) {
		case INSERT: {
			this.row = newRow;
			break;
		}
		case DELETE: {
			this.row = oldRow;
			break;
		}
		case UPDATE: {
			this.row = new Object[] {oldRow, newRow};
			break;
		}
		}
		this.groupId = groupId;
		this.primaryKey = primaryKey;
	}

	public Object[] getRow() {
		return row;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Long getGroupId() {
		return groupId;
	}

	public List<Integer> getPrimaryKey() {
		return primaryKey;
	}
}
