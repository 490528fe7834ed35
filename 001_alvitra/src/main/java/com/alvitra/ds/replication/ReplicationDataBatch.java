/*
 * A batch of replication transactions, always typed BATCH, carrying replication ids, sync and
 * rollback flags, size and read-time figures. Transactions are appended one at a time or set as a
 * list, and the statement methods sum the per-type counts that each transaction reports.
 */
package com.alvitra.ds.replication;

import com.alvitra.ds.session.Session;

import java.util.ArrayList;
import java.util.List;

public class ReplicationDataBatch extends ReplicationDataBase {
	/**
	 * Null after the no-argument constructor until addTransaction or setTransactions supplies a
	 * list.
	 */
	private List<ReplicationDataTransaction> transactions;
	private long committedReplicationId;
	private long currentReplicationId;
	private boolean sync;
	private boolean rollbackOnFailure;
	private long sizeInBytes = 0;
	private long batchReadStartTime = 0;
	private long batchReadEndTime = 0;
	/**
	 * Marked transient, so serialization that honours the modifier leaves the session out.
	 */
	private transient Session session;

	public ReplicationDataBatch() {
		super(ReplicationOperationType.BATCH);
	}

	public ReplicationDataBatch(ReplicationDataTransaction transaction) {
		super(ReplicationOperationType.BATCH);
		this.transactions = new ArrayList<ReplicationDataTransaction>(1);
		this.transactions.add(transaction);
	}

	public List<ReplicationDataTransaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<ReplicationDataTransaction> transactions) {
		this.transactions = transactions;
	}
	
	public void addTransaction(ReplicationDataTransaction transaction) {
		if (transactions == null) {
			transactions = new ArrayList<>();
		}
		transactions.add(transaction);
	}
	
	/**
	 * Counts transactions, not statements, and is zero while no list exists.
	 */
	public int size() {
		return transactions != null ? transactions.size() : 0;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void setCommittedReplicationId(long committedReplicationId) {
		this.committedReplicationId = committedReplicationId;
	}

	public long getCommittedReplicationId() {
		return committedReplicationId;
	}

	public void setCurrentReplicationId(long currentReplicationId) {
		this.currentReplicationId = currentReplicationId;
	}

	public long getCurrentReplicationId() {
		return currentReplicationId;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isRollbackOnFailure() {
		return rollbackOnFailure;
	}

	public void setRollbackOnFailure(boolean rollbackOnFailure) {
		this.rollbackOnFailure = rollbackOnFailure;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public long getBatchReadStartTime() {
		return batchReadStartTime;
	}

	public void setBatchReadStartTime(long batchReadStartTime) {
		this.batchReadStartTime = batchReadStartTime;
	}

	public long getBatchReadEndTime() {
		return batchReadEndTime;
	}

	public void setBatchReadEndTime(long batchReadEndTime) {
		this.batchReadEndTime = batchReadEndTime;
	}

	/**
	 * Totals the data items across all transactions.
	 */
	public int getStatementsCount() {
		return getTransactions().stream().mapToInt(t -> t.getSize()).sum();
	}
	
	/**
	 * Covers every transaction in the batch.
	 */
	public long[] getStatementsMap() {
		return getStatementsMap(size());
	}

	/**
	 * Counts by ReplicationOperationType ordinal over the last "last" transactions, adding one
	 * TRANSACTION per transaction read and one BATCH for the batch. With three transactions and
	 * last = 2, indexes 1 and 2 are read; if they hold two INSERTs and one UPDATE, the map has
	 * INSERT 2, UPDATE 1, TRANSACTION 2 and BATCH 1.
	 */
	public long[] getStatementsMap(int last) {
		long[] map = new long[ReplicationOperationType.values().length];
		for (int i = transactions.size() - last; i < transactions.size(); i++) {
			ReplicationDataTransaction t = transactions.get(i);
			long[] tmap = t.getStatementsMap();
			for (int j = 0; j < map.length; j++) {
				map[j] += tmap[j];
			}
			map[ReplicationOperationType.TRANSACTION.ordinal()] = map[ReplicationOperationType.TRANSACTION.ordinal()] + 1;
		}
		map[ReplicationOperationType.BATCH.ordinal()] = map[ReplicationOperationType.BATCH.ordinal()] + 1;
		return map;
	}
}
