package com.alvitra.ds.transaction;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.CachedObject;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

/**
 * Controls the transactions of the sessions of a dataspace store: the locks a statement needs
 * before it runs, the row changes of each transaction, and their end at commit or rollback.
 * A session runs a statement with beginAction, waits on its latch for the sessions it waits for,
 * then calls beginActionResume, runs the statement and ends with completeActions or
 * rollbackAction; a session with redoAction set waits again and runs the statement again.
 */
public interface TransactionManager {

    int LOCKS   = 0;
    int MVLOCKS = 1;
    int MVCC    = 2;

    int ACTION_READ = RowAction.ACTION_READ_MODE;
    int ACTION_DUP  = RowAction.ACTION_DUP_MODE;
    int ACTION_REF  = RowAction.ACTION_REF_MODE;

    long getGlobalChangeTimestamp();

    long getNextGlobalChangeTimestamp();

    /**
     * True when readers see the committed state of rows while other sessions change them.
     */
    boolean isMVRows();

    boolean isMVCC();

    int getTransactionControl();

    /**
     * Changes the transaction model of the store; no other session may be in a transaction.
     */
    void setTransactionControl(Session session, int mode);

    void completeActions(Session session);

    boolean prepareCommitActions(Session session);

    boolean commitTransaction(Session session);

    void rollback(Session session);

    void rollbackAction(Session session);

    /**
     * Rolls back to the savepoint at index in session.sessionContext.savepoints; the later
     * savepoints are removed.
     */
    void rollbackSavepoint(Session session, int index);

    /**
     * Rolls back the changes recorded from position start of session.rowActionList that were
     * made at or after timestamp.
     */
    void rollbackPartial(Session session, int start, long timestamp);

    /**
     * Gives a row read again from a data file the pending change that the instance it replaces
     * had.
     */
    void setTransactionInfo(CachedObject object);

    /**
     * add transaction info to a row just inserted
     */
    void addInsertAction(Session session, Table table, PersistentStore store, Row row,
                         int[] colMap);

    /**
     * add transaction info to a row just deleted
     */
    RowAction addDeleteAction(Session session, Table table, Row row, int[] colMap);

    /**
     * Whether the row is there for the session in the given mode (ACTION_READ, ACTION_DUP,
     * ACTION_REF).
     */
    boolean canRead(Session session, PersistentStore store, Row row, int mode, int[] colMap);

    void beginTransaction(Session session);

    void beginAction(Session session, Statement cs);

    void beginActionResume(Session session);

    /**
     * Takes a lock on the table for the session until unlockCollectionForWrite; other sessions
     * that change the table wait.
     */
    void lockCollectionForWrite(Session session, NameManager.ObjectName name);

    void unlockCollectionForWrite(Session session, NameManager.ObjectName name);
}
