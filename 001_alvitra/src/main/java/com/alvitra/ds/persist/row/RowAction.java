package com.alvitra.ds.persist.row;

import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

/**
 * The uncommitted and not yet final changes of one row. Each change (insert or delete) is a
 * RowActionBase entry; the entries are kept in the order of the changes. The transaction manager
 * adds the entries, marks them committed or rolled back, and removes the RowAction from the row
 * once every transaction sees the same row.
 */
public class RowAction {

    public static final int ACTION_NONE          = 0;
    public static final int ACTION_INSERT        = 1;
    public static final int ACTION_DELETE        = 2;
    public static final int ACTION_INSERT_DELETE = 3;
    public static final int ACTION_DELETE_FINAL  = 4;

    /** read for a query */
    public static final int ACTION_READ_MODE = 0;

    /** read to check a unique index for duplicates */
    public static final int ACTION_DUP_MODE = 1;

    /** read to check a referential constraint */
    public static final int ACTION_REF_MODE = 2;

    public final TableBase       table;
    public final PersistentStore store;

    /** the row; a row of a data file stays in memory while it has a RowAction */
    public Row                   memoryRow;
    public final int             rowId;

    /** the entries, oldest first */
    private RowActionBase first;
    private RowActionBase last;

    /** set once the row has been removed from its store */
    public boolean deleteComplete;

    /**
     * A new RowAction for a change of a row.
     */
    public RowAction(Session session, TableBase table, PersistentStore store, Row row, int type,
                     long actionTimestamp, int[] colMap) {

        this.table     = table;
        this.store     = store;
        this.memoryRow = row;
        this.rowId     = row.getPos();
        first          = last = new RowActionBase(session, type, actionTimestamp, colMap);
    }

    /**
     * The type of the change of the session that made the last change: ACTION_INSERT,
     * ACTION_DELETE or ACTION_INSERT_DELETE when one session inserted and deleted the row.
     */
    public synchronized int getType() {

        RowActionBase action = last;

        if (action == null) {
            return ACTION_NONE;
        }

        if (action.type == ACTION_DELETE && first.type == ACTION_INSERT
                && first.session == action.session && first.commitTimestamp == 0) {
            return ACTION_INSERT_DELETE;
        }

        return action.type;
    }

    public synchronized Session getSession() {
        return last == null ? null
                            : last.session;
    }

    /**
     * Adds a change by a session.
     */
    public synchronized RowActionBase addAction(Session session, int type, long actionTimestamp,
            int[] colMap) {

        RowActionBase action = new RowActionBase(session, type, actionTimestamp, colMap);

        if (last == null) {
            first = last = action;
        } else {
            last.next = action;
            last      = action;
        }

        return action;
    }

    /**
     * True when a change of another session is not yet committed.
     */
    public synchronized boolean hasUncommittedAction(Session session) {

        for (RowActionBase action = first; action != null; action = action.next) {
            if (action.session != session && action.commitTimestamp == 0
                    && !action.rolledback) {
                return true;
            }
        }

        return false;
    }

    /**
     * The session with an uncommitted change of the row, other than the given session, or null.
     */
    public synchronized Session getUncommittedSession(Session session) {

        for (RowActionBase action = first; action != null; action = action.next) {
            if (action.session != session && action.commitTimestamp == 0
                    && !action.rolledback) {
                return action.session;
            }
        }

        return null;
    }

    /**
     * True when a delete committed after the given timestamp.
     */
    public synchronized boolean isDeletedAfter(long timestamp) {

        for (RowActionBase action = first; action != null; action = action.next) {
            if (action.type == ACTION_DELETE && action.commitTimestamp != 0
                    && action.commitTimestamp > timestamp) {
                return true;
            }
        }

        return false;
    }

    /**
     * Marks the changes of the session as committed with the given timestamp.
     *
     * @return the type of the change of the session
     */
    public synchronized int commit(Session session, long commitTimestamp) {

        int type = ACTION_NONE;

        for (RowActionBase action = first; action != null; action = action.next) {
            if (action.session == session && action.commitTimestamp == 0
                    && !action.rolledback) {
                action.commitTimestamp = commitTimestamp;

                if (type == ACTION_INSERT && action.type == ACTION_DELETE) {
                    type = ACTION_INSERT_DELETE;
                } else {
                    type = action.type;
                }
            }
        }

        return type;
    }

    /**
     * Marks the changes of the session made at or after the given timestamp as rolled back.
     *
     * @return the type of the change that was rolled back
     */
    public synchronized int rollback(Session session, long timestamp) {

        int type = ACTION_NONE;

        for (RowActionBase action = first; action != null; action = action.next) {
            if (action.session == session && action.commitTimestamp == 0
                    && !action.rolledback && action.actionTimestamp >= timestamp) {
                action.rolledback = true;

                if (type == ACTION_INSERT && action.type == ACTION_DELETE) {
                    type = ACTION_INSERT_DELETE;
                } else {
                    type = action.type;
                }
            }
        }

        return type;
    }

    /**
     * Removes the entries that no live transaction needs to see: rolled back entries, and
     * committed entries that are older than every live transaction.
     *
     * @param oldestLiveTimestamp the timestamp of the oldest transaction that is still open
     * @return the state of the row after the merge: ACTION_NONE when no entry is left and the row
     *         is a normal row, ACTION_DELETE_FINAL when the row is deleted for every transaction
     *         and must be removed from the store, or ACTION_INSERT / ACTION_DELETE while entries
     *         remain
     */
    public synchronized int mergeToTimestamp(long oldestLiveTimestamp) {

        boolean       deleted  = false;
        RowActionBase previous = null;

        for (RowActionBase action = first; action != null; action = action.next) {
            boolean remove = false;

            if (action.rolledback) {
                remove = true;

                if (action.type == ACTION_INSERT) {

                    // an insert that was rolled back leaves no row
                    deleted = true;
                }
            } else if (action.commitTimestamp != 0
                       && action.commitTimestamp < oldestLiveTimestamp) {
                remove = true;

                if (action.type == ACTION_DELETE) {
                    deleted = true;
                }
            }

            if (remove) {
                if (previous == null) {
                    first = action.next;
                } else {
                    previous.next = action.next;
                }

                if (last == action) {
                    last = previous;
                }
            } else {
                previous = action;
            }
        }

        if (deleted) {
            first = last = null;

            return ACTION_DELETE_FINAL;
        }

        if (first == null) {
            return ACTION_NONE;
        }

        return last.type;
    }

    /**
     * True when the row is visible to the session in the given mode.
     * In read mode a change of another session is seen once it committed before the snapshot of
     * the session (the start of its transaction for repeatable read and serializable, the start
     * of its statement otherwise). In the duplicate and reference modes every row counts that is
     * inserted, committed or not, and not deleted by a committed change or by the session.
     */
    public synchronized boolean canRead(Session session, int mode) {

        long    snapshot = getSnapshot(session);
        boolean inserted = true;
        boolean deleted  = false;

        for (RowActionBase action = first; action != null; action = action.next) {
            if (action.rolledback) {
                if (action.type == ACTION_INSERT) {
                    inserted = false;
                }

                continue;
            }

            boolean own       = session != null && action.session == session;
            boolean committed = action.commitTimestamp != 0;
            boolean visible;

            if (own) {
                visible = true;
            } else if (mode == ACTION_READ_MODE) {
                visible = committed && action.commitTimestamp < snapshot;
            } else {
                visible = action.type == ACTION_INSERT || committed;
            }

            if (action.type == ACTION_INSERT) {
                inserted = visible;
            } else if (action.type == ACTION_DELETE && visible) {
                deleted = true;
            }
        }

        return inserted && !deleted;
    }

    static long getSnapshot(Session session) {

        if (session == null) {
            return Long.MAX_VALUE;
        }

        int isolation = session.getIsolation();

        // 8: serializable, 4: repeatable read
        if (isolation == 8 || isolation == 4) {
            return session.transactionTimestamp;
        }

        return session.actionTimestamp;
    }

    /**
     * The columns changed by the last change, or null for all columns.
     */
    public synchronized int[] getChangeColumnMap() {
        return last == null ? null
                            : last.changeColumnMap;
    }

    public String toString() {

        StringBuilder sb = new StringBuilder("RowAction ");

        sb.append(rowId);

        synchronized (this) {
            for (RowActionBase action = first; action != null; action = action.next) {
                sb.append(' ').append(action);
            }
        }

        return sb.toString();
    }

    /**
     * One change of the row by one session.
     */
    public static class RowActionBase {

        public final Session session;
        public final int     type;
        public final long    actionTimestamp;
        public long          commitTimestamp;
        public boolean       rolledback;
        public boolean       prepared;
        public final int[]   changeColumnMap;
        RowActionBase        next;

        RowActionBase(Session session, int type, long actionTimestamp, int[] colMap) {
            this.session         = session;
            this.type            = type;
            this.actionTimestamp = actionTimestamp;
            this.changeColumnMap = colMap;
        }

        public String toString() {
            return (type == ACTION_INSERT ? "I"
                                          : "D") + (session == null ? ""
                                                                    : String.valueOf(
                                                                    session.getId())) + ":"
                                                                        + actionTimestamp + "/"
                                                                        + commitTimestamp
                                                                        + (rolledback ? "R"
                                                                                      : "");
        }
    }
}
