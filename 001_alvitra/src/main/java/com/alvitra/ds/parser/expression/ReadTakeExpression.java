/*
 * Evaluates to one read or take against the blocking queue collection supplied at construction,
 * and takes its data type from that queue. getValue picks a path in three steps. First, any
 * takeFor other than -1 sends the call to the process-queue take methods. Otherwise an event queue
 * gets the condition-aware read and take calls, and any other queue gets a plain peek or poll. All
 * settings are fixed in the constructor and are only read afterwards.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.Set;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.session.Session;

import java.util.concurrent.TimeUnit;

/**
 * Implementation of Expression to read or take event queue.
 */
public class ReadTakeExpression extends Expression {
    private BlockingQueueCollection queue;
    private boolean isRead;
    private String whereClause;
    private long timeout;
    private TimeUnit timeUnit;
    /**
     * -1 selects the plain read or take paths. 600, 1037 and 1032 select process-queue takes, and
     * any other value is rejected.
     */
    private int takeFor;
    /**
     * Only the takeFor 1032 path passes this on.
     */
    private String batchId;
    private boolean isLast;

    public ReadTakeExpression(BlockingQueueCollection queue,
                              boolean isRead,
                              String searchCondition,
                              long timeout,
                              TimeUnit timeUnit,
                              int takeFor,
                              String batchId,
                              boolean isLast) {
        super(1);

        this.queue = queue;
        this.isRead = isRead;
        this.whereClause = searchCondition;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        this.takeFor = takeFor;
        this.batchId = batchId;
        this.isLast = isLast;
    }

    @Override
    public void resolveTypes(Session session, Expression parent) {
        // The result type always follows the queue's element type, so this needs no session or
        // parent information.
        dataType = queue.getDataType();
    }

    @Override
    public Object getValue(Session session) {
        try {
            if (takeFor != -1) { // -1 means plain read or take
                // Any takeFor other than -1 requires the queue to be a ProcessQueueCollection;
                // otherwise this cast throws ClassCastException.
                ProcessQueueCollection pQueue = (ProcessQueueCollection) queue;
                // Both this branch and the 1037 branch call takeFor; they differ only in the
                // ProcessState they pass, LOCKED or LOCKED_FOR_OFFER.
                if (takeFor == 600) {
                    return pQueue.takeFor(session, "", whereClause, this.timeout, this.timeUnit, ProcessState.LOCKED, isLast);
                } else if (takeFor == 1037) {// take locked for offer
                    return pQueue.takeFor(session, "", whereClause, this.timeout, this.timeUnit, ProcessState.LOCKED_FOR_OFFER, isLast);
                } else if (takeFor == 1032) {// take for batch
                    return pQueue.takeForBatch(session, whereClause, this.timeout, this.timeUnit, batchId, isLast);
                } else {
                    throw new DataspaceException("Invalid takeFor " + takeFor);
                }
            } else {
                if (queue instanceof EventQueueCollection) {
                    EventQueueCollection eQueue = (EventQueueCollection) queue;
                    if (isRead) {
                        // For a read, a timeout of -1 means the non-waiting read; any other value
                        // waits up to timeout in timeUnit.
                        if (timeout != -1) {
                            return eQueue.waitToRead(session, whereClause, timeout, timeUnit, isLast);
                        } else {
                            return eQueue.read(session, whereClause, isLast);
                        }
                    } else { // Take
                        // A take on an event queue always waits, and passes the timeout through
                        // even when it is -1.
                        return eQueue.waitToTake(session, whereClause, this.timeout, this.timeUnit, isLast);
                    }
                } else {
                    // For queues that are not event queues, the where clause is ignored; a read
                    // also ignores the timeout.
                    if (isRead) {
                        return queue.peek(session, isLast);
                    } else { // Take
                        return queue.poll(session, this.timeout, this.timeUnit, isLast);
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait yields a null value instead of an exception.
            return null;
        }
    }

    public String getSQL() {
        StringBuilder sb = new StringBuilder();

        if (isRead) {
            sb.append("read ");
        } else {
            sb.append("take ");
        }

        // Only the verb and the queue name are rendered, so the output is "read from " or "take
        // from " followed by the schema-qualified name, with no condition or timeout.
        sb.append("from ").append(queue.getObjectName().getSchemaQualifiedStatementName());

        return sb.toString();
    }

    @Override
    public void collectObjectNames(Set set) {
        super.collectObjectNames(set);
        // The queue's base table is recorded as the dependency, rather than the queue object
        // itself.
        set.add(queue.getBaseTable().getObjectName());
    }
}
