package com.alvitra.ds.transaction;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.CachedObject;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.OrderedHashSet;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The work common to the transaction models: the change timestamps, the row changes of each
 * session and their end at commit and rollback, the waits of sessions for each other and the
 * locks on collections.
 * Each change of a row is a RowAction entry made at the action timestamp of the session; at
 * commit the entries get the commit timestamp and the store logs them. When no open transaction
 * is older than a committed change, the RowAction is removed from the row, and a deleted row
 * leaves the store.
 */
public abstract class TransactionManagerCommon implements TransactionManager {

    final DataspaceStore store;
    int                  txModel;
    final AtomicLong     globalChangeTimestamp = new AtomicLong(1);

    //
    final ReentrantReadWriteLock lock      = new ReentrantReadWriteLock();
    public final Lock            writeLock = lock.writeLock();

    /** the session that changes the catalog; other sessions wait for it (MVCC) */
    public volatile Session catalogWriteSession;

    /** the sessions with an open transaction */
    final LinkedHashSet<Session> liveTransactions = new LinkedHashSet<>();

    /** the sessions that prepared their commit, whose changes are logged */
    final HashSet<Session> preparedSessions = new HashSet<>();

    /** committed changes that an older open transaction may still need to see */
    final ArrayDeque<RowAction> committedActions = new ArrayDeque<>();

    /** the pending changes of rows of data files, by position, for rows read again */
    final HashMap<Integer, RowAction> rowActionMap = new HashMap<>();

    /** the tables locked by lockCollectionForWrite */
    final HashMap<NameManager.ObjectName, Session> collectionLocks = new HashMap<>();

    TransactionManagerCommon(DataspaceStore store, int txModel) {
        this.store   = store;
        this.txModel = txModel;
    }

    public long getGlobalChangeTimestamp() {
        return globalChangeTimestamp.get();
    }

    public long getNextGlobalChangeTimestamp() {
        return globalChangeTimestamp.incrementAndGet();
    }

    public int getTransactionControl() {
        return txModel;
    }

    public boolean isMVRows() {
        return txModel != LOCKS;
    }

    public boolean isMVCC() {
        return txModel == MVCC;
    }

    /**
     * Replaces the transaction manager of the store with one of the given model. Only the
     * session itself may be in a transaction, without changes.
     */
    public void setTransactionControl(Session session, int mode) {

        writeLock.lock();

        try {
            if (mode == txModel) {
                return;
            }

            for (Session live : liveTransactions) {
                if (live != session || !session.rowActionList.isEmpty()) {

                    // invalid transaction state: active SQL-transaction
                    throw com.alvitra.ds.error.Error.error(3701);
                }
            }

            TransactionManagerCommon manager;

            switch (mode) {

                case MVCC :
                    manager = new TransactionManagerMVCC(store);
                    break;

                case MVLOCKS :
                case LOCKS :
                    manager = new TransactionManagerMV2PL(store, mode);
                    break;

                default :
                    throw com.alvitra.ds.error.Error.error(5556);
            }

            manager.globalChangeTimestamp.set(globalChangeTimestamp.get());
            manager.liveTransactions.addAll(liveTransactions);

            store.txManager = manager;
        } finally {
            writeLock.unlock();
        }
    }

    public void beginTransaction(Session session) {

        writeLock.lock();

        try {
            if (!session.isTransaction) {
                session.actionTimestamp      = getNextGlobalChangeTimestamp();
                session.transactionTimestamp = session.actionTimestamp;
                session.isTransaction        = true;

                liveTransactions.add(session);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The statement may run: it gets its action timestamp, and starts the transaction of the
     * session when there is none.
     */
    public void beginActionResume(Session session) {

        writeLock.lock();

        try {
            session.actionTimestamp      = getNextGlobalChangeTimestamp();
            session.actionStartTimestamp = session.actionTimestamp;

            if (!session.isTransaction) {
                session.transactionTimestamp = session.actionTimestamp;
                session.isTransaction        = true;

                liveTransactions.add(session);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void beginAction(Session session, Statement cs) {

        writeLock.lock();

        try {
            if (cs == null || session.abortTransaction) {
                return;
            }

            session.tempSet.clear();

            if (setLocks(session, cs)) {
                return;
            }

            waitFor(session);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Takes the locks the statement needs when no other session holds them; otherwise puts the
     * sessions that hold them in session.tempSet.
     *
     * @return true when the statement may run
     */
    abstract boolean setLocks(Session session, Statement cs);

    /**
     * Releases the locks the session holds till the end of its transaction.
     */
    abstract void releaseLocks(Session session);

    /**
     * Makes the session wait for the sessions in its tempSet, or aborts its transaction when
     * one of them waits for it.
     */
    void waitFor(Session session) {

        Object[] blockers = session.tempSet.toArray();

        for (Object blocker : blockers) {
            if (isWaitingFor((Session) blocker, session, new HashSet<>())) {
                session.abortTransaction = true;

                session.tempSet.clear();

                return;
            }
        }

        for (Object o : blockers) {
            Session blocker = (Session) o;

            if (session.waitedSessions.add(blocker)) {
                blocker.waitingSessions.add(session);
                session.latch.countUp();
            }
        }

        session.tempSet.clear();
    }

    /**
     * True when from waits for target, directly or through other sessions.
     */
    boolean isWaitingFor(Session from, Session target, HashSet<Session> visited) {

        if (from == target) {
            return true;
        }

        if (!visited.add(from)) {
            return false;
        }

        Object[] waited = from.waitedSessions.toArray();

        for (Object o : waited) {
            if (isWaitingFor((Session) o, target, visited)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lets the sessions waiting for session go on: a session that waits for no other session
     * then takes the locks of its statement, or waits for the sessions that hold them now.
     */
    void wakeWaitingSessions(Session session) {

        Object[] waiting = session.waitingSessions.toArray();

        session.waitingSessions.clear();

        for (Object o : waiting) {
            Session waitingSession = (Session) o;

            waitingSession.waitedSessions.remove(session);

            if (waitingSession.waitedSessions.isEmpty() && !waitingSession.abortTransaction) {
                Statement cs = waitingSession.sessionContext.currentStatement;

                waitingSession.tempSet.clear();

                if (cs != null && !setLocks(waitingSession, cs)) {
                    waitFor(waitingSession);
                }
            }

            waitingSession.latch.countDown();
        }
    }

    /**
     * The changes of a statement that ran stay in the transaction; the models that hold locks
     * for a statement only release them here.
     */
    public void completeActions(Session session) {}

    public void rollbackAction(Session session) {
        rollbackPartial(session, session.actionIndex, session.actionStartTimestamp);
    }

    public void rollbackSavepoint(Session session, int index) {

        long timestamp = session.sessionContext.savepointTimestamps.get(index);
        int  start = ((Integer) session.sessionContext.savepoints.get(index)).intValue();

        while (session.sessionContext.savepoints.size() > index + 1) {
            session.sessionContext.savepoints.remove(
                session.sessionContext.savepoints.size() - 1);
            session.sessionContext.savepointTimestamps.removeLast();
        }

        rollbackPartial(session, start, timestamp);
    }

    public void rollbackPartial(Session session, int start, long timestamp) {

        writeLock.lock();

        try {
            Object[] list  = session.rowActionList.getArray();
            int      limit = session.rowActionList.size();

            if (start < 0) {
                start = 0;
            }

            for (int i = limit - 1; i >= start; i--) {
                RowAction action = (RowAction) list[i];

                if (action == null) {
                    continue;
                }

                int type = action.rollback(session, timestamp);

                if (type == RowAction.ACTION_NONE) {
                    continue;
                }

                Row row = getRow(action);

                if (type == RowAction.ACTION_INSERT
                        || type == RowAction.ACTION_INSERT_DELETE) {
                    if (!action.deleteComplete) {
                        action.store.rollbackRow(session, row, type, txModel);

                        action.deleteComplete = true;
                    }
                }

                mergeAction(action, row);
            }

            if (start < limit) {
                session.rowActionList.setSize(start);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void rollback(Session session) {

        writeLock.lock();

        try {
            rollbackPartial(session, 0, session.transactionTimestamp);

            if (preparedSessions.remove(session)) {

                // the changes were logged at prepare
                store.dataspaceLogger.writeRollbackStatement(session);
            }

            endTransaction(session);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Logs the changes of the session before its commit; they are made final without logging
     * at commit.
     */
    public boolean prepareCommitActions(Session session) {

        writeLock.lock();

        try {
            if (session.abortTransaction) {
                return false;
            }

            if (!checkCommit(session)) {
                return false;
            }

            Object[]           list  = session.rowActionList.getArray();
            int                limit = session.rowActionList.size();
            HashSet<RowAction> done  = new HashSet<>();

            for (int i = 0; i < limit; i++) {
                RowAction action = (RowAction) list[i];

                if (action == null || !done.add(action)) {
                    continue;
                }

                int type = action.getType();

                if (action.getSession() != session) {
                    continue;
                }

                action.store.commitRowWith2PCLogOnly(session, getRow(action), type, txModel);
            }

            preparedSessions.add(session);

            return true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Checks before a commit that the changes of the session do not conflict with committed
     * changes of other sessions.
     */
    boolean checkCommit(Session session) {
        return true;
    }

    public boolean commitTransaction(Session session) {

        writeLock.lock();

        try {
            if (session.abortTransaction) {
                return false;
            }

            if (!checkCommit(session)) {
                return false;
            }

            long    commitTimestamp = getNextGlobalChangeTimestamp();
            boolean prepared        = preparedSessions.remove(session);
            Object[] list           = session.rowActionList.getArray();
            int      limit          = session.rowActionList.size();
            Map<Long, Integer> lobUsage = new HashMap<>();

            session.transactionEndTimestamp = commitTimestamp;

            for (int i = 0; i < limit; i++) {
                RowAction action = (RowAction) list[i];

                if (action == null) {
                    continue;
                }

                int type = action.commit(session, commitTimestamp);

                if (type == RowAction.ACTION_NONE) {
                    continue;
                }

                Row row = getRow(action);

                if (type == RowAction.ACTION_INSERT || type == RowAction.ACTION_DELETE) {
                    store.lobManager.addUsageChanges(lobUsage, action.table, row.getData(),
                                                     type == RowAction.ACTION_INSERT ? 1 : -1);
                }

                if (prepared) {
                    action.store.commitRowWith2PCNoLog(session, row, type, txModel);
                } else {
                    action.store.commitRow(session, row, type, txModel);
                }

                if (type == RowAction.ACTION_INSERT_DELETE) {
                    action.deleteComplete = true;
                }
            }

            if (!lobUsage.isEmpty()) {
                store.lobManager.adjustUsageCounts(lobUsage);
            }

            if (limit > 0) {
                store.dataspaceLogger.writeCommitStatement(session);
            }

            endTransaction(session);

            for (int i = 0; i < limit; i++) {
                RowAction action = (RowAction) list[i];

                if (action != null) {
                    mergeAction(action, getRow(action));
                }
            }

            session.rowActionList.clear();

            return true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Ends the transaction of the session: its locks are released, the sessions waiting for it
     * go on, and committed changes that no transaction needs any more are made final.
     */
    void endTransaction(Session session) {

        liveTransactions.remove(session);

        session.isTransaction = false;

        releaseLocks(session);

        if (catalogWriteSession == session) {
            catalogWriteSession = null;
        }

        wakeWaitingSessions(session);
        mergeCommittedActions();
    }

    /**
     * The timestamp of the oldest open transaction, or the next timestamp when there is none.
     */
    long getOldestLiveTimestamp() {

        long oldest = Long.MAX_VALUE;

        for (Session session : liveTransactions) {
            if (session.transactionTimestamp < oldest) {
                oldest = session.transactionTimestamp;
            }
        }

        return oldest == Long.MAX_VALUE ? globalChangeTimestamp.get() + 1
                                        : oldest;
    }

    /**
     * Removes the entries of the RowAction that no open transaction needs: a row without entries
     * becomes a plain row, a row deleted for all transactions leaves the store, and a row that
     * an open transaction may still see waits in committedActions.
     */
    void mergeAction(RowAction action, Row row) {

        int state = action.mergeToTimestamp(getOldestLiveTimestamp());

        switch (state) {

            case RowAction.ACTION_NONE :
                releaseAction(action, row);
                break;

            case RowAction.ACTION_DELETE_FINAL :
                if (!action.deleteComplete) {
                    action.store.commitRow(null, row, RowAction.ACTION_DELETE_FINAL, txModel);

                    action.deleteComplete = true;
                }

                releaseAction(action, row);
                break;

            default :
                if (!action.hasUncommittedAction(null) && !committedActions.contains(action)) {
                    committedActions.add(action);
                }
        }
    }

    private void releaseAction(RowAction action, Row row) {

        if (row != null && row.rowAction == action) {
            row.rowAction = null;

            if (!row.isMemory()) {
                row.keepInMemory(false);
            }
        }

        if (row != null && !row.isMemory()) {
            rowActionMap.remove(action.rowId);
        }
    }

    void mergeCommittedActions() {

        if (committedActions.isEmpty()) {
            return;
        }

        Iterator<RowAction> it = committedActions.iterator();

        while (it.hasNext()) {
            RowAction action = it.next();

            it.remove();
            mergeAction(action, getRow(action));
        }
    }

    /**
     * The row of the action; a row of a data file is read through its store.
     */
    Row getRow(RowAction action) {
        return action.memoryRow;
    }

    public void setTransactionInfo(CachedObject object) {

        if (object.isMemory()) {
            return;
        }

        Row       row    = (Row) object;
        RowAction action = rowActionMap.get(row.getPos());

        if (action != null && action.table == row.getTable()) {
            row.rowAction = action;

            row.keepInMemory(true);
        }
    }

    /**
     * Records the insert and puts the row into the indexes of the store; when an index refuses
     * the row, nothing is recorded.
     */
    public void addInsertAction(Session session, Table table, PersistentStore store, Row row,
                                int[] colMap) {

        writeLock.lock();

        try {
            if (!session.isTransaction) {
                beginTransaction(session);
            }

            RowAction action = row.rowAction;

            if (action == null) {
                action = new RowAction(session, table, store, row, RowAction.ACTION_INSERT,
                                       session.actionTimestamp, colMap);
                row.rowAction = action;
            } else {
                action.addAction(session, RowAction.ACTION_INSERT, session.actionTimestamp,
                                 colMap);
            }
        } finally {
            writeLock.unlock();
        }

        try {
            store.indexRow(session, row);
        } catch (RuntimeException e) {
            row.rowAction = null;

            throw e;
        }

        writeLock.lock();

        try {
            keepRow(row.rowAction, row);
            session.rowActionList.add(row.rowAction);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Records the delete; a conflict with the change of another session is found first.
     */
    public RowAction addDeleteAction(Session session, Table table, Row row, int[] colMap) {

        PersistentStore rowStore = table.getRowStore(session);

        row = getLiveRow(rowStore, row);

        checkDelete(session, table, row);

        writeLock.lock();

        try {
            if (!session.isTransaction) {
                beginTransaction(session);
            }

            RowAction action = row.rowAction;

            if (action == null) {
                action = new RowAction(session, table, rowStore, row, RowAction.ACTION_DELETE,
                                       session.actionTimestamp, colMap);
                row.rowAction = action;
            } else {
                action.addAction(session, RowAction.ACTION_DELETE, session.actionTimestamp,
                                 colMap);
            }

            keepRow(action, row);
            session.rowActionList.add(action);

            return action;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Throws when the session may not delete the row now.
     */
    abstract void checkDelete(Session session, Table table, Row row);

    /**
     * A row of a data file with a pending change stays in memory.
     */
    private void keepRow(RowAction action, Row row) {

        if (!row.isMemory()) {
            row.keepInMemory(true);
            rowActionMap.put(action.rowId, action);
        }
    }

    /**
     * The instance of the row that the store holds now: a row of a data file may have left the
     * cache since it was read.
     */
    private static Row getLiveRow(PersistentStore store, Row row) {

        if (row.isMemory() || row.isInMemory()) {
            return row;
        }

        return (Row) store.get(row, false);
    }

    public boolean canRead(Session session, PersistentStore store, Row row, int mode,
                           int[] colMap) {

        RowAction action = row.rowAction;

        if (action == null) {
            return true;
        }

        return action.canRead(session, mode);
    }

    public void lockCollectionForWrite(Session session, NameManager.ObjectName name) {

        while (true) {
            writeLock.lock();

            try {
                Session holder = collectionLocks.get(name);

                if ((holder == null || holder == session)
                        && !isTableLockedByOther(session, name)) {
                    collectionLocks.put(name, session);

                    return;
                }
            } finally {
                writeLock.unlock();
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();

                throw com.alvitra.ds.error.Error.error(4861);
            }
        }
    }

    /**
     * True when another session holds a lock on the table that a collection lock must wait for.
     */
    boolean isTableLockedByOther(Session session, NameManager.ObjectName name) {
        return false;
    }

    public void unlockCollectionForWrite(Session session, NameManager.ObjectName name) {

        writeLock.lock();

        try {
            if (collectionLocks.get(name) == session) {
                collectionLocks.remove(name);
            }

            wakeWaitingSessions(session);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Puts the sessions other than session that hold a collection lock on one of the names in
     * session.tempSet.
     */
    void addCollectionLockHolders(Session session, NameManager.ObjectName[] names) {

        if (names == null || collectionLocks.isEmpty()) {
            return;
        }

        for (NameManager.ObjectName name : names) {
            Session holder = collectionLocks.get(name);

            if (holder != null && holder != session) {
                session.tempSet.add(holder);
            }
        }
    }

    static void addAll(OrderedHashSet set, Iterable<Session> sessions, Session except) {

        for (Session session : sessions) {
            if (session != except) {
                set.add(session);
            }
        }
    }

    static <K> void removeValue(Map<K, Session> map, Session session) {
        map.values().removeIf(value -> value == session);
    }
}
