package com.alvitra.ds.transaction;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

/**
 * Multi version concurrency control: sessions change tables without table locks, readers see
 * the rows committed before their snapshot, and two sessions changing the same row conflict.
 * A session that meets an uncommitted change of another session waits up to the spin lock
 * timeout of the store for it to end; then the statement fails and, unless the store rolls back
 * conflicting transactions, runs again once the other session has ended. A statement that
 * changes the catalog waits until no other transaction is open, and other sessions wait for it
 * (catalogWriteSession).
 */
public class TransactionManagerMVCC extends TransactionManagerCommon {

    public TransactionManagerMVCC(DataspaceStore store) {
        super(store, MVCC);
    }

    boolean setLocks(Session session, Statement cs) {

        if (catalogWriteSession != null && catalogWriteSession != session) {
            session.tempSet.add(catalogWriteSession);
        } else if (cs.isCatalogLock()) {
            addAll(session.tempSet, liveTransactions, session);
        }

        addCollectionLockHolders(session, cs.getTableNamesForWrite());

        if (!session.tempSet.isEmpty()) {
            return false;
        }

        if (cs.isCatalogLock()) {
            catalogWriteSession = session;
        }

        return true;
    }

    void releaseLocks(Session session) {}

    /**
     * A row changed by another open transaction is a conflict, after waiting for the other
     * session for the spin lock timeout; so is a row deleted by a transaction that committed
     * after the snapshot of the session.
     */
    void checkDelete(Session session, Table table, Row row) {

        RowAction action = row.rowAction;

        if (action == null) {
            return;
        }

        Session other = action.getUncommittedSession(session);

        if (other != null) {
            long timeout  = store.txConflictSpinLockTimeout;
            long deadline = System.currentTimeMillis() + timeout;

            while (other != null && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();

                    break;
                }

                other = action.getUncommittedSession(session);
            }
        }

        if (other != null) {
            conflict(session, other);
        }

        long snapshot = session.getIsolation() >= 4 ? session.transactionTimestamp
                                                    : session.actionTimestamp;

        if (action.isDeletedAfter(snapshot)
                || !action.canRead(session, RowAction.ACTION_READ_MODE)) {
            throw com.alvitra.ds.error.Error.error(4871);
        }
    }

    /**
     * Fails the statement of session; it runs again after other ends, or the transaction is
     * rolled back when the store says so or when other waits for session.
     */
    private void conflict(Session session, Session other) {

        writeLock.lock();

        try {
            if (store.txConflictRollback
                    || isWaitingFor(other, session, new java.util.HashSet<>())) {
                session.abortTransaction = true;
            } else {
                session.tempSet.clear();
                session.tempSet.add(other);
                waitFor(session);

                session.redoAction = true;
            }
        } finally {
            writeLock.unlock();
        }

        throw com.alvitra.ds.error.Error.error(4871);
    }
}
