/*
 * Runs as a background task that periodically removes queue rows whose Created timestamp is older
 * than the window size, then records timing and deleted-row counts on the collection and raises a
 * window-change system event. The constructor resolves the Event, Created and SeqId column
 * positions, failing if any is absent, and binds the event producer that run unbinds when it ends.
 * Each pass of run sleeps for the check interval, opens a session, compiles the delete statement
 * and calls deleteExpiredRows. That method first scans for expired rows inside a transaction, then
 * deletes them in auto-committed batches.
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
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;

import java.util.ArrayList;

public class QueueSlidingTimeWindowChecker implements Runnable {

    protected AbstractDataspace dataspace;
    protected EventQueueCollection collection;
    protected CollectionWindowType windowType;
    protected long windowSizeInMillis;
    protected long windowCheckIntervalInMillis;
    /**
     * Column positions are resolved once in the constructor and index directly into each row's
     * data array during the scan.
     */
    protected int eventColumnIndex;
    protected int seqIdColumnIndex;
    protected int createdColumnIndex;
    /**
     * Compiled in run for each new session and used only to start the scan transaction in
     * deleteExpiredRows.
     */
    protected Statement deleteStatement;

    public QueueSlidingTimeWindowChecker(AbstractDataspace dataspace, EventQueueCollection collection, long windowSizeInMillis, long windowCheckIntervalInMillis, CollectionWindowType windowType) {
        super();
        this.dataspace = dataspace;
        this.collection = collection;
        this.windowType = windowType;
        this.windowSizeInMillis = windowSizeInMillis;
        this.windowCheckIntervalInMillis = windowCheckIntervalInMillis;

        // findColumn reports a missing column with a negative index, which is turned into a
        // DataspaceException so the checker is never built without the columns it reads.
        eventColumnIndex = collection.getBaseTable().findColumn("Event");
        if (eventColumnIndex < 0) {
            throw new DataspaceException("Unable to initialize window mechanism because column with Event is missing.");
        }
        createdColumnIndex = collection.getBaseTable().findColumn("Created");
        if (createdColumnIndex < 0) {
            throw new DataspaceException("Unable to initialize window mechanism because column with creation timestamp is missing.");
        }
        seqIdColumnIndex = collection.getBaseTable().findColumn("SeqId");
        if (seqIdColumnIndex < 0) {
            throw new DataspaceException("Unable to initialize window mechanism because column with SeqId is missing.");
        }
        try {
            // A failed bind is only logged, so construction still succeeds and a later
            // raiseSystemEvent may fail; that failure is logged in deleteExpiredRows.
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
                    // The next check time is published before sleeping, so readers see when the
                    // upcoming pass is due.
                    collection.setNextSlidingTimeWindowCheckerTime(System.currentTimeMillis() + windowCheckIntervalInMillis);
                    Thread.sleep(windowCheckIntervalInMillis);
                    // The inner finally closes and nulls the session after every pass, so this
                    // branch runs on each pass and each check uses a fresh session and statement.
                    if (windowCheckSession == null) {
                        windowCheckSession = dataspace.createSession();
                        deleteStatement = windowCheckSession.compileStatement("delete from " + collection.getBaseTable().getObjectName().getSchemaQualifiedStatementName());
                    }
                    int deletedRows = deleteExpiredRows(windowCheckSession);
                    collection.setLastSlidingTimeWindowDeletedRows(deletedRows);
                } catch (InterruptedException ex) {
                    // An interrupt during the sleep or raised by deleteExpiredRows ends the loop;
                    // the outer finally then releases the session and unbinds the producer.
                    break;
                } catch (Throwable ex) {
                    // Any other failure is logged and the session is rolled back and dropped, and
                    // the loop keeps running so one bad pass does not stop window maintenance.
                    Trace.logException(this, ex, true);
                    try {
                        windowCheckSession.rollback(true);
                    } catch (Exception exception) {
                        Trace.logException(this, exception, true);
                    }
                    try {
                        try {
                            windowCheckSession.close();
                            windowCheckSession = null;
                        } catch (Exception exception) {
                            Trace.logException(this, exception, true);
                            windowCheckSession = null;
                        }
                    } finally {
                        windowCheckSession = null;
                    }
                } finally {
                    // Runs after every pass, including failed ones, so the last check time
                    // advances even when nothing was deleted.
                    collection.setLastSlidingTimeWindowCheckerTime(System.currentTimeMillis());
                    if (windowCheckSession != null) {
                        windowCheckSession.close();
                        windowCheckSession = null;
                    }
                }
            }
        } finally {
            if (windowCheckSession != null) {
                windowCheckSession.close();
            }
            try {
                dataspace.unbindProducerFor("event.CollectionWindowChange");
            } catch (Exception error) {
                Trace.logError(this, "Unable to bind event id for collection window change event.");
            }
        }
    }

    /**
     * Method goal is to remove rows older then specified time-span.
     *
     * Steps are following: <ul> <li>start transaction</li>
     * <li>find the largest "SeqId" of expired rows (skip the removal if there are no rows to delete)</li> <li>end the transaction</li> <li>remove
     * rows with "SeqId" smaller or equal to computed value in batches</li> </ul>
     *
     * @param windowCheckSession session used for the check
     * @return number of deleted rows
     * @throws InterruptedException if the thread is interrupted
     */
    private int deleteExpiredRows(Session windowCheckSession) throws InterruptedException {
        // Stays -1 when no row has expired; the check after the scan uses this to skip deletion.
        long minSeqId = -1;
        // The cutoff comes from the session's SQL timestamp; e.g. a session time of 1,000,000 ms
        // and a 60,000 ms window give 940,000, and rows created before that expire.
        long expiredTimestamp = windowCheckSession.getCurrentSqlTimestamp().getMilliseconds() - windowSizeInMillis;
        try {
            windowCheckSession.setAutoCommit(false);
            windowCheckSession.startTransactionWithWait(deleteStatement, true);
            // If the transaction is aborted while waiting, nothing is scanned; the finally still
            // commits and restores auto-commit.
            if (windowCheckSession.abortTransaction)
                return 0;
            // Thread.interrupted clears the flag, and the thrown exception reaches run, which
            // stops the checker.
            if (Thread.interrupted())
                throw new InterruptedException();
            // find which rows have to be removed
            PersistentStore tableStore = collection.getBaseTable().getRowStore(windowCheckSession);
            // The scan walks the primary index from the start and stops at the first row that is
            // not expired, so only the leading run of expired rows counts. With rows (SeqId 5,
            // 900,000), (6, 930,000) and (7, 950,000) and a cutoff of 940,000, minSeqId ends as 6.
            RowIterator it = collection.getBaseTable().getPrimaryIndex().firstRow(tableStore);
            try {
                while (it.hasNext()) {
                    Row row = it.getNextRow();
                    Object eventCreated = row.getData()[createdColumnIndex];
                    // A null Created value also stops the scan, so that row and every row after it
                    // stay in place.
                    if (eventCreated == null || ((TimestampData) eventCreated).getMilliseconds() >= expiredTimestamp) {
                        break;
                    }
                    minSeqId = ((Number) row.getData()[seqIdColumnIndex]).longValue();
                }
            } finally {
                if (it != null) {
                    it.release();
                }
            }
        } finally {
            // Committing in finally ends the scan transaction on every exit path, including the
            // early return and exceptions, before the batched deletes run.
            windowCheckSession.commitTransactionWithAction(false);
            windowCheckSession.setAutoCommit(true);
        }
        if (minSeqId >= 0) {
            int totalCount = 0;
            int updateCount;
            do {
                // With auto-commit on, each batch commits by itself, which keeps each transaction
                // to one bounded delete.
                windowCheckSession.setAutoCommit(true);
                Result removeRowsFromQueueResult = windowCheckSession
                        .executeDirectStatement("delete from " + collection.getBaseTable().getObjectName().getSchemaQualifiedStatementName() + " where SeqId <= "
                                + minSeqId + " and rownum() < 50000");
                if (removeRowsFromQueueResult.isError()) {
                    // The error propagates to run, which logs it and rolls back the session.
                    throw removeRowsFromQueueResult.getException();
                }
                updateCount = removeRowsFromQueueResult.getUpdateCount();
                totalCount += updateCount;
            } while (updateCount > 0);
            if (totalCount > 0) {
                try {
                    // Trigger and event failures are only logged, so the deleted count is still
                    // returned and recorded.
                    collection.getBaseTable().fireWindowTriggers(windowCheckSession, new ArrayList<>(), null);
                    MapEvent changeEvent = (MapEvent) EventDatagramFactory.getInstance().createEvent("event.CollectionWindowChange");
                    changeEvent.setEventStringProperty("collectionName", collection.getObjectName().name);
                    changeEvent.setEventStringProperty("windowType", windowType.name());
                    dataspace.raiseSystemEvent(changeEvent);
                } catch (Exception error) {
                    Trace.logException(this, error, true);
                }
            }
            Trace.logDebug(this, "{} rows with SeqId lower than {} removed from queue {}.", totalCount, minSeqId, collection.getObjectName().getSchemaQualifiedStatementName());
            return totalCount;
        } else {
            return 0;
        }
    }

}
