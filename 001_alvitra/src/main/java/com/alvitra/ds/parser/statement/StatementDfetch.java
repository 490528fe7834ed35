package com.alvitra.ds.parser.statement;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RangeIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.ExpressionLogical;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.expression.QuerySpecification;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.range.RangeVariableResolver;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.DfetchMonitor;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.transaction.TransactionManagerMVCC;
import com.alvitra.ds.types.Type;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Dfetch statement implementation.
 * It executes the query repeatedly until the result set contains a row.
 * It is waiting for changes in the collection until it gets the row or the timeout passes.
 * The fetched row is then deleted from the collection or updated.
 */
public class StatementDfetch extends StatementDMQL {
    
    // Columns appended to the select list, hidden from the returned metadata
    private Set<String> addedColumns;    
    private boolean deleteRow;
    private long timeout;
    private TimeUnit timeUnit;
    private DfetchMonitor dfetchMonitor;
    private ParserDQL.CompileContext compileContext;

    /**
     * Condition of dfetch (where condition in the query)
     */
    private Expression whereCondition;
    
    /**
     * Statement for row updating. Applied if deleteRow = false
     */
    private StatementDML updateRowStatement;
    
    /**
     * Per-thread flag, so concurrent dfetch executions of the same statement object do not share
     * the "already waited for catalog write" state.
     */
    private ThreadLocal<Boolean> executingUpdate = new ThreadLocal<Boolean>();
    
    public StatementDfetch(Session session, QuerySpecification query,
            ParserDQL.CompileContext compileContext, boolean deleteRow) {
        
        // The first argument differs for delete versus update mode.
        super(deleteRow ? 100 : 101, 
                2004, session.getCurrentDataspaceName());
        
        queryExpression = query;
        this.compileContext = compileContext;
        this.deleteRow = deleteRow;
        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
        // The first range variable is the table being fetched from. Its monitor is used for
        // waiting and notification.
        baseTable = rangeVariables[0].rangeTable;
        dfetchMonitor = rangeVariables[0].rangeTable.dfetchMonitor;
        whereCondition = ((QuerySpecification)queryExpression).queryCondition;
    }
    
    public void setAddedColumns(Set<String> addedColumns) {
        this.addedColumns = addedColumns;
    }
    
    public void setUpdateRowStatement(StatementDML updateRowStatement) {
        this.updateRowStatement = updateRowStatement;
    }
    
    public void setTimeout(long timeout, TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    Result getResult(final Session session) {
        executingUpdate.set(false);
        // A negative timeout is passed through as -1 (no waiting); otherwise it is converted to
        // milliseconds. timeUnit is only read when timeout is not negative.
        return getResultWithRetries(session, timeout >= 0 ? timeUnit.toMillis(timeout) : -1);
    }
    
    /**
     * beginTake/addWhereCondition are always paired with removeWhereCondition/endTake in the
     * finally block, whether the call returns, throws or exhausts retries.
     */
    Result getResultWithRetries(final Session session, long timeout) {
        try {
            dfetchMonitor.beginTake();
            dfetchMonitor.addWhereCondition(whereCondition);
            long timeoutRemaining = timeout;
            long start = System.currentTimeMillis();
            int retriesCount = 0;
            while (true) {
                try {
                    // Only a positive timeout is decremented. Zero keeps waiting in 60 s slices,
                    // and a negative value means a single attempt with no waiting. An exhausted
                    // budget becomes -1, so the next attempt runs the query once and returns
                    // without blocking.
                    if (timeout > 0) {
                        timeoutRemaining -= (System.currentTimeMillis() - start);
                        start = System.currentTimeMillis();
                        if (timeoutRemaining <= 0) {
                            timeoutRemaining = -1;
                        }
                    }
                    return getResultWithRetriesImpl(session, timeoutRemaining);
                } catch (RetryDfetchException exception) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    retriesCount ++;
                    if (retriesCount == 20) {
                        Trace.logError(this, "Dfetch max retries count " + 20 + 
                                " has reached.");
                        throw (DataspaceException) exception.getCause();
                    } else {
                        // Clears the session's redo flag left by the failed DML so the next
                        // attempt starts clean.
                        session.redoAction = false;
                    }
                }
            }
            
        } finally {
            dfetchMonitor.removeWhereCondition(whereCondition);
            dfetchMonitor.endTake();
        }
    }
    
    Result getResultWithRetriesImpl(final Session session, long timeoutRemaining) {
        Result result = getResultWithBlocking(session, timeoutRemaining);
        if (result.isError()) {
            return result;
        }
        
        RowSetNavigator navigator = result.getNavigator();
        if (navigator.hasNext()) {
            navigator.next();
            if (deleteRow) {
                deleteRow(session, result, navigator.getCurrent());
            } else {
                // Update only if updateRowStatement != null
                if (updateRowStatement != null) {
                    updateRow(session, result, navigator.getCurrent());
                }
            }
            // Bring cursor to the state before first (nothing more to iterate), 
            // for compatibility with other statements' ResultSets
            navigator.beforeFirst();
        }
        
        // Create new result metadata without the added columns at the end of the select clause
        if (addedColumns != null && addedColumns.size() > 0) {
            int size = result.metaData.getColumnCount() - addedColumns.size();
            ResultMetaData mds = ResultMetaData.newResultMetaData(size);
            if (result.metaData.colIndexes != null && result.metaData.colIndexes.length > size) {
                mds.colIndexes = Arrays.copyOf(
                        result.metaData.colIndexes, size);
            }
            if (result.metaData.columnLabels != null && result.metaData.columnLabels.length > size) {
                mds.columnLabels = Arrays.copyOf(
                        result.metaData.columnLabels, size);
            }
            if (result.metaData.columns != null && result.metaData.columns.length > size) {
                mds.columns = Arrays.copyOf(
                        result.metaData.columns, size);
            }
            if (result.metaData.columnTypes != null && result.metaData.columnTypes.length > size) {
                mds.columnTypes = Arrays.copyOf(
                        result.metaData.columnTypes, size);
            }
            result.metaData = mds;
        }
        
        return result;
    }    
    
    private Result getResultWithBlocking(
            Session session, long timeoutRemaining) {
        
        Result result = null;
        long start = System.currentTimeMillis();
        while (true) {
            // Range iterators left in the session from the previous polling pass would otherwise
            // resume where they stopped instead of rescanning the table.
            if (queryExpression instanceof QuerySpecification) {
                // Reset range iterators which correspond to the range variables of current query
                for (RangeVariable v : ((QuerySpecification)queryExpression).rangeVariables) {
                    for (RangeIterator iterator : session.sessionContext.rangeIterators) {
                        if (iterator instanceof RangeVariable.RangeIteratorBase) {
                            if (((RangeVariable.RangeIteratorBase)iterator).rangeVar == v) {
                                iterator.reset();
                            }
                        }
                    }
                }
            }
                    
            result = executeStatementWithIsolationHack(session, queryExpression);            
            result.setStatement(this);
            
            // Return on error
            if (result.isError()) {
                return result;
            }
            
            RowSetNavigator navigator = result.getNavigator();
            if (navigator.hasNext()) {
                // Bring cursor to the state before first (nothing more to iterate), 
                // for compatibility with other statements' ResultSets
                navigator.beforeFirst();
                return result;
            }
            // With a positive budget, the thread waits on the monitor until notified or the budget
            // expires. With zero, it waits at most 60 s and then re-polls indefinitely. An
            // interrupt turns the budget negative, so the current empty result is returned.
            try {
                if (timeoutRemaining > 0) {
                    dfetchMonitor.waitMillis(timeoutRemaining);
                } else if (timeoutRemaining == 0) {
                    dfetchMonitor.waitMillis(60000);
                }
            } catch (InterruptedException exception) {
                timeoutRemaining = -1;
                Trace.logInfo(this, "Dfetch thread has been interrupted.");
            }

            if (timeoutRemaining > 0) {
                timeoutRemaining -= (System.currentTimeMillis() - start);
                start = System.currentTimeMillis();
                // Only an exact zero is mapped to -1 here; a negative remainder already fails the
                // check below, so both end the wait.
                if (timeoutRemaining == 0) {
                    timeoutRemaining = -1;
                }
            }
            // An empty result is returned once the time is up; the caller sees no rows rather than
            // an error.
            if (timeoutRemaining < 0) {
                return result;
            }
        }
    }
    
    /**
     * The delete reuses this statement's range variables with the join condition narrowed to the
     * fetched row's key. The original condition is restored even if the delete throws.
     */
    private void deleteRow(Session session, Result result, Object[] current) {
        // compile where condition and set it into rangeVariables
        Expression oldCondition = compileWhereCondition(session, result, current);
        
        // compile delete statement and execute
        StatementDML deleteStatement = new StatementDML(session, rangeVariables[0].rangeTable, 
                rangeVariables, compileContext, false, 
                19);
        try {
            executeStatement(session, deleteStatement, "delete");
        } finally {
            // Restore old conditions
            setJoinCondition(session, oldCondition, false);
        }
    }
    
    /**
     * Unlike delete, the old condition is not restored if the update throws.
     */
    private void updateRow(Session session, Result result, Object[] current) {
        // If no update statement specified, don't execute update
        if (updateRowStatement == null) {
            return;
        }
        // compile where condition and set it into rangeVariables
        Expression oldCondition = compileWhereCondition(session, result, current);
        
        // compile update statement and execute
        executeStatement(session, updateRowStatement, "update");
        // Restore old conditions
        setJoinCondition(session, oldCondition, false);
    }
    
    /**
     * Compile where condition for update or delete statement and add it to range variables
     * @param session Session
     * @param result Dfetched result
     * @param current Dfetched row
     * @return old condition that was used before
     */
    private Expression compileWhereCondition(Session session, Result result, Object[] current) {
        // Find identity columns
        Set<ColumnSchema> columns = new HashSet<ColumnSchema>();
        if (baseTable.hasPrimaryKey()) {
            for (int index : baseTable.getPrimaryKey()) {
                columns.add(baseTable.getColumn(index));
            }
        } else if (baseTable.hasIdentityColumn()) {
            columns.add(baseTable.getColumn(baseTable.getIdentityColumnIndex()));
        } else {
            throw new DataspaceException("Identity or primary key not exist in table '" 
                    + baseTable.getObjectName().name + "'.");
        }
    
        // build where condition. key1 = value1 AND key2 = value2 ...
        ExpressionLogical whereCondition = null;
        for (ColumnSchema column : columns) {
            ExpressionColumn expressionColumn = new ExpressionColumn(column);
            
            int columnIndex = -1;
            // The key column must appear in the fetched select list. If a name occurs more than
            // once, the last matching index wins.
            for (int index = 0; index < result.metaData.columnLabels.length; index ++) {
                if (result.metaData.columns[index].getNameString().equals(column.getNameString())) {
                    columnIndex = index;
                }
            }
            if (columnIndex == -1) {
                throw new DataspaceException("Column '" + column.getNameString() 
                        + "' not found in result set.");
            }
            ExpressionValue expressionValue = new ExpressionValue(current[columnIndex], 
                    result.metaData.columnTypes[columnIndex]);
            
            ExpressionLogical condition = new ExpressionLogical(
                    expressionColumn, expressionValue);
            
            if (whereCondition == null) {
                whereCondition = condition;
            } else {
                // 49: AND
                whereCondition = new ExpressionLogical(
                        49, whereCondition, condition);
            }
        }
        
        // Resolved first against no ranges and then against this statement's range variables. Any
        // column still unresolved raises an error.
        HsqlList unresolved = whereCondition.resolveColumnReferences(session, 
                new RangeVariable[0], null);
        unresolved = Expression.resolveColumnSet(session, rangeVariables, 
                rangeVariables.length, unresolved, null);
        ExpressionColumn.checkColumnsResolved(unresolved);
        whereCondition.resolveTypes(session, null);

        if (whereCondition.isUnresolvedParam()) {
            whereCondition.dataType = Type.SQL_BOOLEAN;
        }

        if (whereCondition.getDataType() != Type.SQL_BOOLEAN) {
            throw com.alvitra.ds.error.Error.error(5568);
        }
        
        // Set current range var condition to point to the row which Dfetched. 
        // This will make base table scan only that row (Which that dfetched)
        return setJoinCondition(session, whereCondition, false);
    }
    
    /**
     * Set join condition into range variables of compiled queries.
     * @param session Session
     * @param condition Join condition
     * @param add If true, then new condition will be appended to existing (AND), 
     *        otherwise replaced
     * @return Old condition that was before setting new condition
     */
    private Expression setJoinCondition(Session session, Expression condition, boolean add) {
        // Set current range var condition to point to the row which Dfetched. 
        // This will make base table scan only that row (Which that dfetched)
        Expression oldCondition = rangeVariables[0].getJoinCondition();
        if (add) {
            rangeVariables[0].addJoinCondition(condition);
        } else {
            rangeVariables[0].setJoinCondition(condition);
            // After replacing the condition, the range variables are rebuilt by the resolver and
            // the field is reassigned. Anything holding the old array does not see the change.
            rangeVariables[0].resetConditions();
        }
        RangeVariableResolver resolver = new RangeVariableResolver(
                rangeVariables, null, compileContext);
        
        // reset range variables and reassign filter conditions,
        // also put table filter conditions into range variables
        resolver.processConditions(session);        
        rangeVariables = resolver.rangeVariables;
        return oldCondition;
    }
    
    public boolean isExecutingUpdate() {
        Boolean executingUpdateValue = executingUpdate.get();
        return executingUpdateValue != null && executingUpdateValue;
    }
    
    private Result executeStatementWithIsolationHack(
            Session session, Object statement) {
        return executeStatementWithIsolationHackInternal(session, statement);
    }
    
    /**
     * Changes the isolation level for the dfetch query, so that rows 
     * committed after dfetch statement creation are visible
     */
    private Result executeStatementWithIsolationHackInternal(
            Session session, Object statement) {
        
        TransactionManagerMVCC tx = session.dataspaceStore.txManager.isMVCC() ?
                (TransactionManagerMVCC)session.dataspaceStore.txManager : null;
        // Only DML statements wait for a pending catalog write; the polling query does not. The
        // executingUpdate flag makes this wait happen at most once per getResult call, because
        // getResult resets it to false and it is set to true here.
        if (tx != null && !(statement instanceof QuerySpecification) && !executingUpdate.get()) {
            tx.writeLock.lock();
            try {
                executingUpdate.set(true);
                // The latch is counted up while the write lock is held, so the catalog writer
                // cannot release waiters between the check and the registration. Without a catalog
                // writer, await returns as soon as the latch count reaches zero.
                if (tx.catalogWriteSession != null) {
                    session.latch.countUp();
                    tx.catalogWriteSession.waitingSessions.add(session);
                    session.waitedSessions.add(tx.catalogWriteSession);
                }
            } finally {
                tx.writeLock.unlock();
            }
            
            // Wait until catalog write action complete
            try {
                session.latch.await();
            } catch (InterruptedException e) {
                throw new DataspaceException("Session has been interrupted.");
            }
        }

        // Visibility is widened only for the duration of one execution and restored in the finally
        // block, so the session's own timestamps are never left at Long.MAX_VALUE. Serializable
        // and repeatable read (8, 4) lift both timestamps; read committed (2) only needs the
        // action timestamp. Other levels run unchanged.
        long actionTimestampBkp = session.actionTimestamp;
        long transactionTimestampBkp = session.transactionTimestamp;
        // 8: serializable, 4: repeatable read, 2: read committed
        if (session.getIsolation() == 8 ||
                session.getIsolation() == 4) {
            session.transactionTimestamp = Long.MAX_VALUE;
            session.actionTimestamp = Long.MAX_VALUE;
        } else if (session.getIsolation() == 2) {
            session.actionTimestamp = Long.MAX_VALUE;
        }
        try {
            return (statement instanceof QuerySpecification) ? 
                    ((QuerySpecification)statement).getResult(session, session.getMaxRows())
                            : ((StatementDML)statement).getResult(session);
        } finally {
            session.actionTimestamp = actionTimestampBkp;
            session.transactionTimestamp = transactionTimestampBkp;
        }
    }
    
    private void executeStatement(Session session, StatementDML statement, String name) {
        try {
            Result result = executeStatementWithIsolationHack(
                    session, statement);            
            // On error
            if (result.isError()) {
                // Error 4871, and -4871 as an exception code below, signals a concurrent change to
                // the row. Both are converted to a retry; every other error propagates.
                if (result.getErrorCode() == 4871) {
                    Trace.logDebug(this,
                            "Dfetch: row change by multiple transactions. " + 
                            "Retrying dfetch.");
                    throw new RetryDfetchException(new DataspaceException(result));
                } else {
                    throw new DataspaceException(result);
                }
            }
            // Retry on 0 rows updated
            if (result.isUpdateCount() && result.getUpdateCount() == 0) {
                Trace.logDebug(this,
                        "Dfetch updated zero rows. Retrying dfetch.");
                throw new RetryDfetchException(new DataspaceException(
                        "Dfetch update/delete statement returned zero update count."));
            // Fail unless exactly one row updated
            } else if (!result.isUpdateCount() || result.getUpdateCount() != 1) {
                throw new DataspaceException("More then one row updated/deleted in dfetch statement." +
                        " UpdateCount: " + result.getUpdateCount());
            }
        } catch (RetryDfetchException exception) {
            throw exception;

        } catch (DataspaceException exception) {
            if (exception.getErrorCode() == -4871) {
                Trace.logDebug(this,
                        "Dfetch: row change by multiple transactions. " + 
                        "Retrying dfetch.");
                throw new RetryDfetchException(exception);
            } else {
                throw exception;
            }
            
        } catch (Throwable exception) {
            Trace.logException(this, exception, true);
            throw new DataspaceException("Failed to " + name + " row." +
                    " Cause: " + exception.getMessage());
        }
    }
    
    /**
     * Returns the result metadata for this statement.
     */
    public ResultMetaData getResultMetaData() {
        return queryExpression.getMetaData();
    }

    // reads
    void collectTableNamesForRead(OrderedHashSet set) {
        queryExpression.getBaseTableNames(set);

        for (int i = 0; i < subqueries.length; i++) {
            if (subqueries[i].queryExpression != null) {
                subqueries[i].queryExpression.getBaseTableNames(set);
            }
        }

        for (int i = 0; i < routines.length; i++) {
            set.addAll(routines[i].getTableNamesForRead());
        }
    }

    // writes
    void collectTableNamesForWrite(OrderedHashSet set) {
        if (queryExpression.isUpdatable) {
            queryExpression.getBaseTableNames(set);
        }
    }

    /**
     * Returns the bitmap of Result properties
     */
    public int getResultProperties() {
        return 0;
    }
    
    static class RetryDfetchException extends RuntimeException {
        
        public RetryDfetchException(DataspaceException cause) {
            super(cause);
        }        
    }
}
