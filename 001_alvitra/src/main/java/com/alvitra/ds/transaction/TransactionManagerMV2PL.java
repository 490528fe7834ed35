package com.alvitra.ds.transaction;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Table locks held till the end of the transaction (two phase locking). A statement that
 * changes a table needs its write lock, which excludes the other sessions that change or lock
 * the table. In the MVLOCKS model readers take no lock and see the committed rows; in the LOCKS
 * model readers take read locks, which writers wait for.
 */
public class TransactionManagerMV2PL extends TransactionManagerCommon {

    final HashMap<NameManager.ObjectName, Session>          tableWriteLocks = new HashMap<>();
    final HashMap<NameManager.ObjectName, HashSet<Session>> tableReadLocks  = new HashMap<>();

    public TransactionManagerMV2PL(DataspaceStore store) {
        super(store, MVLOCKS);
    }

    /**
     * @param txModel LOCKS or MVLOCKS
     */
    public TransactionManagerMV2PL(DataspaceStore store, int txModel) {
        super(store, txModel == LOCKS ? LOCKS
                                      : MVLOCKS);
    }

    boolean setLocks(Session session, Statement cs) {

        NameManager.ObjectName[] writeNames = cs.getTableNamesForWrite();
        NameManager.ObjectName[] readNames  = cs.getTableNamesForRead();

        if (writeNames != null) {
            for (NameManager.ObjectName name : writeNames) {
                Session holder = tableWriteLocks.get(name);

                if (holder != null && holder != session) {
                    session.tempSet.add(holder);
                }

                HashSet<Session> readers = tableReadLocks.get(name);

                if (readers != null) {
                    addAll(session.tempSet, readers, session);
                }
            }
        }

        if (txModel == LOCKS && readNames != null) {
            for (NameManager.ObjectName name : readNames) {
                Session holder = tableWriteLocks.get(name);

                if (holder != null && holder != session) {
                    session.tempSet.add(holder);
                }
            }
        }

        addCollectionLockHolders(session, writeNames);

        if (!session.tempSet.isEmpty()) {
            return false;
        }

        if (writeNames != null) {
            for (NameManager.ObjectName name : writeNames) {
                tableWriteLocks.put(name, session);
            }
        }

        if (txModel == LOCKS && readNames != null) {
            for (NameManager.ObjectName name : readNames) {
                if (tableWriteLocks.get(name) != session) {
                    tableReadLocks.computeIfAbsent(name, k -> new HashSet<>()).add(session);
                }
            }
        }

        return true;
    }

    void releaseLocks(Session session) {

        removeValue(tableWriteLocks, session);
        releaseReadLocks(session);
    }

    private void releaseReadLocks(Session session) {
        tableReadLocks.values().removeIf(readers -> readers.remove(session) && readers.isEmpty());
    }

    /**
     * With read committed isolation (level 2 or lower), the read locks of the LOCKS model end
     * with the statement, and the sessions waiting for them go on.
     */
    public void completeActions(Session session) {

        if (txModel != LOCKS || session.isolationLevel > 2) {
            return;
        }

        writeLock.lock();

        try {
            releaseReadLocks(session);
            wakeWaitingSessions(session);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The table is locked for the session, so no other session has a pending change of the row.
     */
    void checkDelete(Session session, Table table, Row row) {

        RowAction action = row.rowAction;

        if (action != null && !action.canRead(session, RowAction.ACTION_READ_MODE)) {

            // the row was deleted by the session itself
            throw com.alvitra.ds.error.Error.error(4871);
        }
    }

    boolean isTableLockedByOther(Session session, NameManager.ObjectName name) {

        Session holder = tableWriteLocks.get(name);

        return holder != null && holder != session;
    }
}
