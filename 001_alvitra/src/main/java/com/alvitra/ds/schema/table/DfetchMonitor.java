/*
 * Lets threads that take rows from a table sleep until a matching row is inserted. A taker calls
 * beginTake, which counts it and holds takeLock, then waitMillis, which releases that lock while
 * waiting, and finally endTake. Inserting code calls a rowsInserted variant or rowInserted. Each
 * returns false at once when no taker is counted; otherwise it tests rows under the same lock and
 * signals all waiters on the first row that passes. A row passes when an unconditional
 * registration exists or any registered where condition is true for it.
 */
package com.alvitra.ds.schema.table;

import com.alvitra.ds.navigator.RangeIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorData;
import com.alvitra.ds.navigator.RowSetNavigatorDataChange;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.session.Session;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wakes up waiting takes on a table when an inserted row matches one of the registered where conditions.
 */
public class DfetchMonitor {

    /**
     * Shared by takers and inserters; waitMillis must run while it is held, between beginTake and
     * endTake, because Condition.await needs the owning lock.
     */
    private ReentrantLock takeLock;

    private Condition takeCondition;

    /**
     * Incremented before beginTake locks, so inserters see a taker even while it is still blocked
     * acquiring the lock or is waiting.
     */
    private AtomicInteger takesCount = new AtomicInteger(0);

    private List<Expression> whereConditions = new ArrayList<>();

    /**
     * Counts registrations made with null or EXPR_TRUE; while non-zero, every non-null row wakes
     * takers without evaluating whereConditions.
     */
    private int trueConditionsCount = 0;

    private Table parentTable;

    public DfetchMonitor(Table parentTable) {
        super();
        this.parentTable = parentTable;
        takeLock = new ReentrantLock();
        takeCondition = takeLock.newCondition();
    }

    public void beginTake() {
        takesCount.incrementAndGet();
        takeLock.lock();
    }

    public void endTake() {
        takesCount.decrementAndGet();
        takeLock.unlock();
    }

    public void waitMillis(long millis) throws InterruptedException {
        // The boolean from await is dropped, so callers cannot tell a timeout from a signal and
        // must look for rows again.
        takeCondition.await(millis, TimeUnit.MILLISECONDS);
    }

    public boolean rowsInserted(Session session, List<Object[]> newRows) {
        // Unlocked fast path for when nobody waits; the count is read again under the lock because
        // the last taker may have ended in between.
        if (takesCount.get() == 0) {
            return false;
        }
        takeLock.lock();
        try {
            if (takesCount.get() == 0) {
                return false;
            }
            // Stops at the first match; rowInserted locks takeLock again, which ReentrantLock
            // allows for the holding thread, and has already signalled.
            for (Object[] data : newRows) {
                if (rowInserted(session, data)) {
                    return true;
                }
            }
            return false;
        }
        finally {
            takeLock.unlock();
        }
    }

    public boolean rowsInserted(Session session, RowSetNavigator newRows) {
        if (takesCount.get() == 0) {
            return false;
        }
        takeLock.lock();
        try {
            if (takesCount.get() == 0) {
                return false;
            }
            // Rewinds first, so the navigator is left wherever the scan stopped.
            newRows.beforeFirst();
            while (newRows.hasNext()) {
                Object[] row = newRows.getNext();
                boolean b = rowInserted(session, row);
                if (b) {
                    return true;
                }
            }
            return false;
        } finally {
            takeLock.unlock();
        }
    }

    public boolean rowsInserted(Session session, RowSetNavigatorDataChange newRows) {
        if (takesCount.get() == 0) {
            return false;
        }
        takeLock.lock();
        try {
            if (takesCount.get() == 0) {
                return false;
            }
            newRows.beforeFirst();
            while (newRows.next()) {
                Object[] row = newRows.getCurrentChangedData();
                boolean b = rowInserted(session, row);
                if  (b) {
                    return true;
                }
            }
            return false;
        } finally {
            takeLock.unlock();
        }
    }

    public boolean rowInserted(Session session, Object[] row) {
        // A null row never wakes anyone, even with unconditional registrations.
        if (row == null) {
            return false;
        }
        if (takesCount.get() == 0) {
            return false;
        }
        takeLock.lock();
        try {
            if (takesCount.get() == 0) {
                return false;
            }

            boolean conditionIsOk = true;
            // With no unconditional registration and an empty whereConditions list, the loop never
            // runs and conditionIsOk stays false, so nothing is signalled.
            if (trueConditionsCount == 0) {
                conditionIsOk = false;
                for (Expression whereCondition : whereConditions) {
                    // A one-row navigator advanced onto the row lets the condition's columns read
                    // it through the session's range iterator at that navigator's range position.
                    RowSetNavigatorData rowRangeIterator = new RowSetNavigatorData(session);
                    rowRangeIterator.add(row);
                    rowRangeIterator.next();
                    RangeVariable rangeVariable = new RangeVariable(parentTable, rowRangeIterator.getRangePosition());

                    Queue<RangeVariable> updatedRangeVariables = null;
                    RangeIterator updatedRangeIterator = null;
                    try {
                        // Column bindings are swapped and the session's iterator at that position
                        // saved before being replaced, so the finally block restores the shared
                        // expression and session even if testCondition throws.
                        updatedRangeVariables = updateExpressionRangeVariables(whereCondition, rangeVariable);
                        updatedRangeIterator = session.sessionContext.rangeIterators[rowRangeIterator.getRangePosition()];
                        session.sessionContext.setRangeIterator(rowRangeIterator);

                        if (whereCondition.testCondition(session)) {
                            conditionIsOk = true;
                            break;
                        }
                    } finally {
                        if (updatedRangeVariables != null) {
                            // Revert walks the tree in the same pre-order; every touched column
                            // now has a non-null range variable, so the same nodes are visited and
                            // the FIFO queue hands back each original in order.
                            revertExpressionRangeVariables(whereCondition, updatedRangeVariables);
                        }
                        session.sessionContext.rangeIterators[rowRangeIterator.getRangePosition()] = updatedRangeIterator;
                    }
                }
            }

            if (!conditionIsOk) {
                return false;
            }
            takeCondition.signalAll();
            return true;
        } finally {
            takeLock.unlock();
        }
    }

    private Queue<RangeVariable> updateExpressionRangeVariables(Expression where, RangeVariable newRangeVariable) {
        Queue<RangeVariable> oldRangeVariables = new ArrayDeque<>();
        updateExpressionRangeVariables(where, newRangeVariable, oldRangeVariables);
        return oldRangeVariables;
    }

    private void updateExpressionRangeVariables(Expression where, RangeVariable newRangeVariable, Queue<RangeVariable> oldRangeVariables) {
        // A bound column is recorded before its children are visited; columns without a range
        // variable are left alone.
        if (where instanceof ExpressionColumn) {
            if (((ExpressionColumn)where).rangeVariable != null) {
                oldRangeVariables.add(((ExpressionColumn)where).rangeVariable);
                ((ExpressionColumn)where).rangeVariable = newRangeVariable;
            }
        }
        for (Expression node : where.nodes) {
            updateExpressionRangeVariables(node, newRangeVariable, oldRangeVariables);
        }
    }

    private void revertExpressionRangeVariables(Expression where, Queue<RangeVariable> oldRangeVariables) {
        if (where instanceof ExpressionColumn) {
            if (((ExpressionColumn)where).rangeVariable != null) {
                ((ExpressionColumn)where).rangeVariable = oldRangeVariables.remove();
            }
        }
        for (Expression node : where.nodes) {
            revertExpressionRangeVariables(node, oldRangeVariables);
        }
    }

    public void addWhereCondition(Expression where) {
        // Null and EXPR_TRUE are counted, not stored, and make every row match; other conditions
        // are kept by reference.
        if (where != null && where != Expression.EXPR_TRUE) {
            whereConditions.add(where);
        } else {
            trueConditionsCount++;
        }
    }

    public void removeWhereCondition(Expression where) {
        // List.remove drops the first equal entry and does nothing if none exists. Two
        // addWhereCondition(null) calls then one removeWhereCondition(null) leave the count at 1,
        // so rows still match unconditionally.
        if (where != null && where != Expression.EXPR_TRUE) {
            whereConditions.remove(where);
        } else {
            trueConditionsCount--;
        }
    }
}
