/*
 * Runs the age-based pruning of one windowed collection's base table as a background task. The
 * constructor finds the Created and SeqId column positions and binds the system producer for the
 * window change event. Each pass of run records the next check time, sleeps one interval, opens a
 * fresh session and calls deleteExpiredRows, then records the deleted count and the pass time and
 * closes the session. The producer is unbound once the loop ends.
 */
package com.alvitra.ds.utils;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;

import java.util.ArrayList;

/**
 * Background task that keeps an event table (or an audit queue, whose rows are kept like a
 * table's) within a sliding time window: every check interval it deletes the rows whose Created
 * timestamp is older than the window size. Unlike the queue checker it needs no Event column. It
 * runs until the thread is interrupted.
 */
public class TableSlidingTimeWindowChecker implements Runnable {

    protected AbstractDataspace dataspace;
    protected WindowCollection collection;
    protected CollectionWindowType windowType;
    protected long windowSizeInMillis;
    protected long windowCheckIntervalInMillis;
    /**
     * Column positions are resolved once in the constructor; a missing column fails construction,
     * so they are never negative here.
     */
    protected int seqIdColumnIndex;
    protected int createdColumnIndex;
    /**
     * Recompiled with each new session; here it is only handed to startTransactionWithWait to open
     * the scanning transaction, not executed.
     */
    protected Statement deleteStatement;

    public TableSlidingTimeWindowChecker(AbstractDataspace dataspace, WindowCollection collection, long windowSizeInMillis, long windowCheckIntervalInMillis, CollectionWindowType windowType) {
        this.dataspace = dataspace;
        this.collection = collection;
        this.windowType = windowType;
        this.windowSizeInMillis = windowSizeInMillis;
        this.windowCheckIntervalInMillis = windowCheckIntervalInMillis;

        createdColumnIndex = collection.getBaseTable().findColumn("Created");
        if (createdColumnIndex < 0) {
            throw new DataspaceException("Unable to initialize window mechanism because column with creation timestamp is missing.");
        }
        seqIdColumnIndex = collection.getBaseTable().findColumn("SeqId");
        if (seqIdColumnIndex < 0) {
            throw new DataspaceException("Unable to initialize window mechanism because column with SeqId is missing.");
        }
        // A failed bind is only logged, so the checker is still built; raising the event later has
        // its own catch.
        try {
            dataspace.bindProducerForSystem("event.CollectionWindowChange");
        } catch (Exception error) {
            Trace.logError(this, "Unable to bind event id for collection window change event.");
        }
    }

    @Override
    public void run() {
        Session windowCheckSession = null;
        try {
            while (true) {
                try {
                    // Published before sleeping, e.g. started at time T with a 60000 ms interval,
                    // the next check is reported at T + 60000.
                    collection.setNextSlidingTimeWindowCheckerTime(System.currentTimeMillis() + windowCheckIntervalInMillis);
                    Thread.sleep(windowCheckIntervalInMillis);
                    // A new session is made for each pass, as it is closed at the end of each.
                    if (windowCheckSession == null) {
                        windowCheckSession = dataspace.createSession();
                        deleteStatement = windowCheckSession.compileStatement("delete from " + collection.getBaseTable().getObjectName().getSchemaQualifiedStatementName());
                    }
                    collection.setLastSlidingTimeWindowDeletedRows(deleteExpiredRows(windowCheckSession));
                } catch (InterruptedException ex) {
                    break;
                } catch (Throwable ex) {
                    Trace.logException(this, ex, true);
                    if (windowCheckSession != null) {
                        try {
                            windowCheckSession.rollback(true);
                        } catch (Exception exception) {
                            Trace.logException(this, exception, true);
                        }
                    }
                } finally {
                    // Recorded on every pass, whether it succeeded, failed or was interrupted.
                    collection.setLastSlidingTimeWindowCheckerTime(System.currentTimeMillis());
                    if (windowCheckSession != null) {
                        try {
                            windowCheckSession.close();
                        } catch (Exception exception) {
                            Trace.logException(this, exception, true);
                        }
                        // Clearing it makes the next pass open a new session and recompile
                        // deleteStatement.
                        windowCheckSession = null;
                    }
                }
            }
        } finally {
            try {
                dataspace.unbindProducerFor("event.CollectionWindowChange");
            } catch (Exception error) {
                Trace.logError(this, "Unable to unbind event id for collection window change event.");
            }
        }
    }

    /**
     * Removes the rows older than the window size. The largest SeqId of the expired rows is found
     * in one short transaction, walking the primary index (SeqId, so creation order) up to the
     * first row that has not expired; the rows up to that SeqId are then deleted in autocommit
     * batches.
     *
     * @param windowCheckSession session used for the check
     * @return number of deleted rows
     * @throws InterruptedException if the thread is interrupted
     */
    private int deleteExpiredRows(Session windowCheckSession) throws InterruptedException {
        long maxSeqId = -1;
        // For example, with the session time at 1,000,000 ms and a 300,000 ms window, rows created
        // before 700,000 ms have expired.
        long expiredTimestamp = windowCheckSession.getCurrentSqlTimestamp().getMilliseconds() - windowSizeInMillis;
        try {
            windowCheckSession.setAutoCommit(false);
            windowCheckSession.startTransactionWithWait(deleteStatement, true);
            // Returning here still runs the finally below, so the transaction is committed and
            // autocommit restored.
            if (windowCheckSession.abortTransaction)
                return 0;
            // Thread.interrupted clears the flag, so it is turned into an exception that run
            // treats as the stop signal.
            if (Thread.interrupted())
                throw new InterruptedException();
            PersistentStore tableStore = collection.getBaseTable().getRowStore(windowCheckSession);
            RowIterator it = collection.getBaseTable().getPrimaryIndex().firstRow(tableStore);
            try {
                while (it.hasNext()) {
                    Row row = it.getNextRow();
                    Object created = row.getData()[createdColumnIndex];
                    // The scan stops at the first row that has not expired or that has no Created
                    // value. For example, with Created values 100, 200 and 900 and a threshold of
                    // 700, maxSeqId is the SeqId of the second row.
                    if (created == null || ((TimestampData) created).getMilliseconds() >= expiredTimestamp) {
                        break;
                    }
                    maxSeqId = ((Number) row.getData()[seqIdColumnIndex]).longValue();
                }
            } finally {
                it.release();
            }
        } finally {
            // The scan transaction is committed whether the scan ended normally, was aborted or
            // threw. Autocommit is then restored, so each batch delete below commits on its own.
            windowCheckSession.commitTransactionWithAction(false);
            windowCheckSession.setAutoCommit(true);
        }
        // -1 means the first row in index order has not expired, or the table is empty.
        if (maxSeqId < 0) {
            return 0;
        }
        int totalCount = 0;
        int updateCount;
        do {
            // Each statement is capped by rownum() < 50000. The loop repeats until a statement
            // removes nothing, so it always ends with one extra statement that deletes 0 rows.
            Result result = windowCheckSession.executeDirectStatement("delete from "
                    + collection.getBaseTable().getObjectName().getSchemaQualifiedStatementName()
                    + " where SeqId <= " + maxSeqId + " and rownum() < 50000");
            if (result.isError()) {
                throw result.getException();
            }
            updateCount = result.getUpdateCount();
            totalCount += updateCount;
        } while (updateCount > 0);
        // Window triggers and the change event follow only actual deletions; failures here are
        // logged and the count is still returned.
        if (totalCount > 0) {
            try {
                collection.getBaseTable().fireWindowTriggers(windowCheckSession, new ArrayList<>(), null);
                MapEvent changeEvent = (MapEvent) EventDatagramFactory.getInstance().createEvent("event.CollectionWindowChange");
                changeEvent.setEventStringProperty("collectionName", collection.getObjectName().name);
                changeEvent.setEventStringProperty("windowType", windowType.name());
                dataspace.raiseSystemEvent(changeEvent);
            } catch (Exception error) {
                Trace.logException(this, error, true);
            }
        }
        Trace.logDebug(this, "{} rows with SeqId up to {} removed from table {}.", totalCount, maxSeqId, collection.getObjectName().getSchemaQualifiedStatementName());
        return totalCount;
    }
}
