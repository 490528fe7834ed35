/*
 * Runs the data change statements against one base table, with getResult choosing the insert,
 * update, merge or delete path from the statement type. Each path first collects the new or
 * affected rows into a navigator while walking its source or target range, releasing every
 * iterator in a finally block. Only then does it apply the changes, in separate passes over that
 * navigator: before-row triggers, the change itself through the table and session, the integrity
 * checks, then the after-row and statement triggers. The static update and delete routines also
 * serve the referential actions, so a CASCADE, SET NULL or SET DEFAULT on a referencing table runs
 * through the same passes recursively. All foreign key checks and actions are skipped when the
 * session's dataspace store does not enforce referential integrity.
 */
package com.alvitra.ds.parser.statement;

import com.alvitra.ds.navigator.RangeIterator;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.navigator.RowSetNavigatorDataChange;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.OpTypes;
import com.alvitra.ds.parser.expression.QueryExpression;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.types.Type;

/**
 * A data change: INSERT, UPDATE, DELETE, MERGE (and the delete and update of a DFETCH). The
 * rows to change are collected first; then the before triggers run, the rows change through
 * the session (which records each change for commit and rollback), the constraints are
 * checked and the after triggers run.
 */
public class StatementDML extends StatementDMQL {

    /** The target columns of an update or a merge. */
    Expression[] targets;

    /** The source of a MERGE. */
    RangeVariable sourceTableRange;

    /**
     * DELETE (type 19, or the DFETCH delete) and TRUNCATE (type 1205) of the rows of the target
     * table that the range variable selects.
     */
    public StatementDML(Session session, Table targetTable, RangeVariable[] rangeVars,
                        ParserDQL.CompileContext compileContext, boolean restartIdentity,
                        int type) {

        // The type comes from the caller, so this one constructor builds every delete variant and
        // TRUNCATE; getResult sends any of them to executeDeleteStatement.
        super(type, StatementTypes.X_SQL_DATA_CHANGE, session.getCurrentDataspaceName());

        this.targetTable          = targetTable;
        // Every constructor sets baseTable to the target table, and execution reads only
        // baseTable.
        this.baseTable            = targetTable;
        this.targetRangeVariables = rangeVars;
        this.restartIdentity      = restartIdentity;

        // Objects are resolved and access rights are checked once, when the statement is built
        // with the compiling session, not on each execution.
        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * INSERT of the rows of a VALUES list.
     */
    public StatementDML(Session session, Table targetTable, int[] columnMap,
                        Expression insertExpression, boolean[] checkColumns,
                        ParserDQL.CompileContext compileContext) {

        super(StatementTypes.INSERT, StatementTypes.X_SQL_DATA_CHANGE,
              session.getCurrentDataspaceName());

        this.targetTable        = targetTable;
        this.baseTable          = targetTable;
        this.insertColumnMap    = columnMap;
        this.insertCheckColumns = checkColumns;
        // queryExpression stays null here, which is how executeInsertStatement picks the VALUES
        // path.
        this.insertExpression   = insertExpression;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * INSERT of the rows of a query.
     */
    public StatementDML(Session session, Table targetTable, int[] columnMap,
                        QueryExpression queryExpression, boolean[] checkColumns,
                        ParserDQL.CompileContext compileContext) {

        super(StatementTypes.INSERT, StatementTypes.X_SQL_DATA_CHANGE,
              session.getCurrentDataspaceName());

        this.targetTable        = targetTable;
        this.baseTable          = targetTable;
        this.insertColumnMap    = columnMap;
        this.insertCheckColumns = checkColumns;
        // insertExpression stays null here, so executeInsertStatement reads the rows from the
        // query.
        this.queryExpression    = queryExpression;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * UPDATE (type 82, or the DFETCH update) of the rows the range variable selects: the
     * columns of updateColumnMap get the values of the update expressions.
     */
    public StatementDML(Session session, Expression[] targets, Table targetTable,
                        RangeVariable[] rangeVars, int[] updateColumnMap,
                        Expression[] colExpressions, boolean[] checkColumns,
                        ParserDQL.CompileContext compileContext) {

        // This constructor always sets UPDATE_WHERE, which getResult routes to
        // executeUpdateStatement.
        super(StatementTypes.UPDATE_WHERE, StatementTypes.X_SQL_DATA_CHANGE,
              session.getCurrentDataspaceName());

        this.targets              = targets;
        this.targetTable          = targetTable;
        this.baseTable            = targetTable;
        this.targetRangeVariables = rangeVars;
        this.updateColumnMap      = updateColumnMap;
        this.updateExpressions    = colExpressions;
        this.updateCheckColumns   = checkColumns;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * MERGE: the first range variable is the source, the second the target. A source row with
     * matching target rows updates them, one without inserts a row.
     */
    public StatementDML(Session session, Expression[] targets, RangeVariable[] rangeVars,
                        int[] insertColMap, int[] updateColMap, boolean[] checkColumns,
                        Expression mergeCondition, Expression insertExpr,
                        Expression[] updateExpr, ParserDQL.CompileContext compileContext) {

        super(StatementTypes.MERGE, StatementTypes.X_SQL_DATA_CHANGE,
              session.getCurrentDataspaceName());

        this.targets              = targets;
        // rangeVars needs at least two entries, with the source at index 0 and the target at index
        // 1. targetRangeVariables keeps both, and executeMergeStatement opens a new iterator on
        // index 1 for each source row.
        this.sourceTableRange     = rangeVars[0];
        this.targetTable          = rangeVars[1].rangeTable;
        this.baseTable            = targetTable;
        this.targetRangeVariables = rangeVars;
        this.insertCheckColumns   = checkColumns;
        this.insertColumnMap      = insertColMap;
        this.updateColumnMap      = updateColMap;
        this.insertExpression     = insertExpr;
        this.updateExpressions    = updateExpr;
        // The merge condition is tested once per pair of source and target row, with both range
        // iterators current in the session context.
        this.condition            = mergeCondition;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    @Override
    Result getResult(Session session) {

        // The read-only check comes before the dispatch, so on a read-only table no path reads
        // rows or evaluates an expression.
        baseTable.checkDataReadOnly();

        switch (type) {

            case StatementTypes.INSERT :
                return executeInsertStatement(session);

            case StatementTypes.UPDATE_WHERE :
            case StatementTypes.UPDATE_CURSOR :
            case StatementTypes.DFETCH_UPDATE :
                return executeUpdateStatement(session);

            case StatementTypes.MERGE :
                return executeMergeStatement(session);

            case StatementTypes.DELETE_WHERE :
            case StatementTypes.DELETE_CURSOR :
            case StatementTypes.DFETCH_DELETE :
            case StatementTypes.TRUNCATE :
                return executeDeleteStatement(session);

            default :
                // Any type outside the listed cases is a runtime error.
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementDML");
        }
    }

    //------------------------------------------------------------------------------------------
    //  INSERT
    //------------------------------------------------------------------------------------------

    Result executeInsertStatement(Session session) {

        // All new rows are collected here first, so nothing is inserted until the whole VALUES
        // list or query result has been read.
        RowSetNavigator newData = new RowSetNavigatorClient();
        Type[]          colTypes = baseTable.getColumnTypes();

        if (insertExpression != null) {
            // A single ROW expression counts as one row; otherwise each node of the list is a row.
            // A node that is not itself a ROW is turned into a one-value row on the next line.
            Expression[] rows = insertExpression.opType == OpTypes.ROW
                                ? new Expression[]{ insertExpression }
                                : insertExpression.nodes;

            for (int i = 0; i < rows.length; i++) {
                Expression[] values = rows[i].opType == OpTypes.ROW ? rows[i].nodes
                                                                     : new Expression[]{ rows[i] };

                newData.add(getInsertData(session, colTypes, values));
            }
        } else {
            Result          queryResult = queryExpression.getResult(session, 0);
            RowSetNavigator navigator   = queryResult.getNavigator();
            Type[]          sourceTypes = queryExpression.getColumnTypes();

            while (navigator.hasNext()) {
                Object[] sourceData = navigator.getNext();
                // Each row starts from the table's new-row data, so any column missing from
                // insertColumnMap keeps that value.
                Object[] data       = baseTable.getNewRowData(session);

                // Query column i goes to table column insertColumnMap[i], converted from the
                // query's type. For example, map {2,0} puts source column 0 in table column 2 and
                // source column 1 in table column 0.
                for (int i = 0; i < insertColumnMap.length; i++) {
                    int j = insertColumnMap[i];

                    data[j] = colTypes[j].convertToType(session, sourceData[i], sourceTypes[i]);
                }

                newData.add(data);
            }

            // The query navigator is released only after every row has been copied into newData.
            navigator.release();
        }

        int count = insertRowSet(session, newData);

        return Result.newUpdateCountResult(count);
    }

    /**
     * Returns the new row for one row of a VALUES list: the defaults of the table with the given
     * values in the insert columns. A DEFAULT keyword keeps the default of its column.
     */
    Object[] getInsertData(Session session, Type[] colTypes, Expression[] values) {

        Object[] data = baseTable.getNewRowData(session);

        for (int i = 0; i < values.length; i++) {
            Expression e = values[i];
            // values[i] maps to insertColumnMap[i], so a row must hold no more values than the map
            // has entries.
            int        j = insertColumnMap[i];

            // Skipping leaves the value from getNewRowData, so here DEFAULT takes whatever the new
            // row already holds.
            if (e.opType == OpTypes.DEFAULT) {
                continue;
            }

            Object value = e.getValue(session);
            // An expression with no data type of its own is taken as already being of the column's
            // type, so the conversion uses the column type on both sides.
            Type   type  = e.getDataType() == null ? colTypes[j]
                                                   : e.getDataType();

            data[j] = colTypes[j].convertToType(session, value, type);
        }

        return data;
    }

    /**
     * Inserts the rows: the before triggers may change each row, then the rows go in and are
     * checked, then the after triggers run. Returns the number of rows inserted.
     */
    int insertRowSet(Session session, RowSetNavigator newData) {

        PersistentStore store = baseTable.getRowStore(session);

        // beforeFirst rewinds the navigator so each of the three passes sees every row. All before
        // triggers finish before the first insert, and every insert and check finishes before the
        // first after trigger.
        newData.beforeFirst();

        while (newData.hasNext()) {
            Object[] data = newData.getNext();

            baseTable.fireTriggers(session, Trigger.Type.INSERT_BEFORE_ROW, null, data, null);
        }

        newData.beforeFirst();

        while (newData.hasNext()) {
            Object[] data = newData.getNext();

            baseTable.insertSingleRow(session, store, data, null);
            // A null oldData marks the row as new, so checkInsert gets true. A null updatedCols
            // means every foreign key of the table is checked.
            performIntegrityChecks(session, baseTable, null, data, null);
        }

        newData.beforeFirst();

        while (newData.hasNext()) {
            Object[] data = newData.getNext();

            baseTable.fireTriggers(session, Trigger.Type.INSERT_AFTER_ROW, null, data, null);
            // Every inserted row fires CHANGE_AFTER_ROW right after its INSERT_AFTER_ROW.
            baseTable.fireTriggers(session, Trigger.Type.CHANGE_AFTER_ROW, null, data, null);
        }

        // The statement-level trigger fires once with the whole set, even when the set is empty.
        baseTable.fireTriggers(session, Trigger.Type.INSERT_AFTER, newData);

        // The count is the number of collected rows, for example zero when the query returns
        // nothing.
        return newData.getSize();
    }

    //------------------------------------------------------------------------------------------
    //  UPDATE
    //------------------------------------------------------------------------------------------

    Result executeUpdateStatement(Session session) {

        Type[]                    colTypes   = baseTable.getColumnTypes();
        RowSetNavigatorDataChange navigator  = new RowSetNavigatorDataChange(session);
        // getTargetIterator makes this iterator current in the session context, so the condition
        // and the update expressions read the row it is on.
        RangeIterator             it         = getTargetIterator(session);

        try {
            while (it.next()) {
                // With a null condition, every row of the range is updated.
                if (condition != null && !condition.testCondition(session)) {
                    continue;
                }

                Row      row     = it.getCurrentRow();
                // New values are computed during the scan but applied only after it ends, so each
                // update expression sees the table before any change made by this statement.
                Object[] newData = getUpdatedData(session, baseTable, updateColumnMap,
                                                  updateExpressions, colTypes, row.getData());

                navigator.addRow(session, row, newData, colTypes, updateColumnMap);
            }
        } finally {
            // Released in finally, so the iterator is freed even when an expression throws.
            it.release();
        }

        int count = update(session, baseTable, navigator);

        return Result.newUpdateCountResult(count);
    }

    /**
     * Returns a copy of the row with the updated columns set from the update expressions. An
     * expression of a row value sets several columns; a DEFAULT keyword sets the default of the
     * column.
     */
    static Object[] getUpdatedData(Session session, Table table, int[] columnMap,
                                   Expression[] colExpressions, Type[] colTypes,
                                   Object[] oldData) {

        // The copy leaves the stored row's array unchanged, which lets the navigator hold the old
        // and new versions side by side.
        Object[] data = (Object[]) oldData.clone();
        // ix indexes columnMap and advances once per column set, not once per expression. For
        // example, with expressions (ROW(a,b), c) and map {4,1,2}, the ROW sets columns 4 and 1,
        // ix becomes 2, and c sets column 2.
        int      ix   = 0;

        for (int i = 0; i < colExpressions.length; i++) {
            Expression e = colExpressions[i];

            if (e.opType == OpTypes.ROW) {
                Expression[] nodes = e.nodes;

                for (int j = 0; j < nodes.length; j++, ix++) {
                    setUpdatedValue(session, table, columnMap[ix], nodes[j], colTypes, data);
                }
            } else if (e.opType == OpTypes.ROW_SUBQUERY) {
                // A row subquery yields one row of values, and each value uses the next columnMap
                // entry. Its source type comes from the matching node when that node exists and
                // has a data type, otherwise from the column type.
                Object[] values = e.getRowValue(session);

                for (int j = 0; j < values.length; j++, ix++) {
                    int colIndex = columnMap[ix];

                    data[colIndex] = colTypes[colIndex].convertToType(session, values[j],
                            e.nodes.length > j && e.nodes[j].getDataType() != null
                            ? e.nodes[j].getDataType()
                            : colTypes[colIndex]);
                }
            } else {
                setUpdatedValue(session, table, columnMap[ix], e, colTypes, data);

                ix++;
            }
        }

        return data;
    }

    private static void setUpdatedValue(Session session, Table table, int colIndex,
                                        Expression e, Type[] colTypes, Object[] data) {

        if (e.opType == OpTypes.DEFAULT) {
            // In an update, DEFAULT writes the column's own default value; the insert path instead
            // keeps the new-row value.
            data[colIndex] = table.getColumn(colIndex).getDefaultValue(session);

            return;
        }

        Object value = e.getValue(session);
        Type   type  = e.getDataType() == null ? colTypes[colIndex]
                                               : e.getDataType();

        data[colIndex] = colTypes[colIndex].convertToType(session, value, type);
    }

    /**
     * Applies the updates of the navigator: the before triggers may change the new rows, then
     * each old row is deleted and its new version inserted and checked, then the after triggers
     * run. Returns the number of rows updated.
     */
    static int update(Session session, Table table, RowSetNavigatorDataChange navigator) {

        PersistentStore store = table.getRowStore(session);

        // Four passes over the rows: before triggers, then the referential actions and deletes of
        // the old rows, then the inserts and checks of the new rows, then the after triggers.
        navigator.beforeFirst();

        while (navigator.next()) {
            table.fireTriggers(session, Trigger.Type.UPDATE_BEFORE_ROW,
                               navigator.getCurrent(), navigator.getCurrentChangedData(),
                               navigator.getCurrentChangedColumns());
        }

        navigator.beforeFirst();

        while (navigator.next()) {
            Row row = navigator.getCurrentRow();

            // This runs before the old row is recorded as deleted. It passes the old and new data,
            // so a constraint whose key value does not change causes no action.
            performReferentialActions(session, table, row.getData(),
                                      navigator.getCurrentChangedData(),
                                      navigator.getCurrentChangedColumns());
            // The old row's deletion goes through the session with the changed columns, and the
            // session records it.
            session.addDeleteAction(table, row, navigator.getCurrentChangedColumns());
        }

        navigator.beforeFirst();

        while (navigator.next()) {
            Object[] data = navigator.getCurrentChangedData();
            int[]    cols = navigator.getCurrentChangedColumns();

            // The previous pass deleted all old rows before this first new version goes in.
            table.insertSingleRowForUpdate(session, store, data, cols);
            // The old data is not null, so checkInsert gets false and only the foreign keys over a
            // changed column are checked.
            performIntegrityChecks(session, table, navigator.getCurrent(), data, cols);
        }

        navigator.beforeFirst();

        while (navigator.next()) {
            Object[] oldData = navigator.getCurrent();
            Object[] data    = navigator.getCurrentChangedData();
            int[]    cols    = navigator.getCurrentChangedColumns();

            table.fireTriggers(session, Trigger.Type.UPDATE_AFTER_ROW, oldData, data, cols);
            table.fireTriggers(session, Trigger.Type.CHANGE_AFTER_ROW, oldData, data, cols);
        }

        table.fireTriggers(session, Trigger.Type.UPDATE_AFTER, navigator);

        return navigator.getSize();
    }

    //------------------------------------------------------------------------------------------
    //  MERGE
    //------------------------------------------------------------------------------------------

    Result executeMergeStatement(Session session) {

        Type[]                    colTypes      = baseTable.getColumnTypes();
        RowSetNavigatorDataChange updateRowSet  = new RowSetNavigatorDataChange(session);
        RowSetNavigator           insertRowSet  = new RowSetNavigatorClient();
        RangeIterator             sourceIterator = sourceTableRange.getIterator(session);

        // The source iterator becomes current so the condition and the insert values can read the
        // source row.
        session.sessionContext.setRangeIterator(sourceIterator);

        try {
            while (sourceIterator.next()) {
                // A new target iterator is opened for each source row, so the target is scanned
                // once per source row.
                RangeIterator targetIterator = targetRangeVariables[1].getIterator(session);
                boolean       matched        = false;

                session.sessionContext.setRangeIterator(targetIterator);

                try {
                    while (targetIterator.next()) {
                        if (condition != null && !condition.testCondition(session)) {
                            continue;
                        }

                        // matched is set even when there are no update expressions, so a source
                        // row with a match never inserts.
                        matched = true;

                        // With no update expressions, MERGE only inserts the source rows that have
                        // no match.
                        if (updateExpressions.length > 0) {
                            Row      row  = targetIterator.getCurrentRow();
                            Object[] data = getUpdatedData(session, baseTable, updateColumnMap,
                                                           updateExpressions, colTypes,
                                                           row.getData());

                            updateRowSet.addRow(session, row, data, colTypes, updateColumnMap);
                        }
                    }
                } finally {
                    targetIterator.release();
                }

                if (!matched && insertExpression != null) {
                    // Only the first row of a VALUES list is used; each unmatched source row
                    // inserts exactly one row.
                    Expression row = insertExpression.opType == OpTypes.ROW
                                     ? insertExpression
                                     : insertExpression.nodes[0];
                    Expression[] values = row.opType == OpTypes.ROW ? row.nodes
                                                                    : new Expression[]{ row };

                    insertRowSet.add(getInsertData(session, colTypes, values));
                }
            }
        } finally {
            sourceIterator.release();
        }

        // Updates are applied before inserts, so rows inserted by this MERGE are never updated by
        // it. The result is the sum of both counts.
        int count = update(session, baseTable, updateRowSet);

        count += insertRowSet(session, insertRowSet);

        return Result.newUpdateCountResult(count);
    }

    //------------------------------------------------------------------------------------------
    //  DELETE
    //------------------------------------------------------------------------------------------

    Result executeDeleteStatement(Session session) {

        RowSetNavigatorDataChange navigator = new RowSetNavigatorDataChange(session);
        RangeIterator             it        = getTargetIterator(session);

        try {
            while (it.next()) {
                if (condition != null && !condition.testCondition(session)) {
                    continue;
                }

                // Only the row itself is added with no new data; delete later reads the old data
                // through getCurrent.
                navigator.addRow(it.getCurrentRow());
            }
        } finally {
            it.release();
        }

        int count = delete(session, baseTable, navigator);

        // The identity sequence is reset only after every row is deleted, and only when
        // restartIdentity was set through the delete constructor.
        if (restartIdentity && baseTable.identitySequence != null) {
            baseTable.identitySequence.reset();
        }

        return Result.newUpdateCountResult(count);
    }

    /**
     * Deletes the rows of the navigator: the before triggers run, the rows that refer to them
     * are dealt with as their foreign keys say, the rows are deleted, and the after triggers
     * run. Returns the number of rows deleted.
     */
    static int delete(Session session, Table table, RowSetNavigatorDataChange navigator) {

        // Three passes: all before triggers, then every referential action and delete, then the
        // after triggers.
        navigator.beforeFirst();

        while (navigator.next()) {
            table.fireTriggers(session, Trigger.Type.DELETE_BEFORE_ROW, navigator.getCurrent(),
                               null, null);
        }

        navigator.beforeFirst();

        while (navigator.next()) {
            Row row = navigator.getCurrentRow();

            // A null newData selects each foreign key's delete action. CASCADE calls delete again
            // on the referencing table, so a chain of keys is followed to its end.
            performReferentialActions(session, table, row.getData(), null, null);
            session.addDeleteAction(table, row, null);
        }

        navigator.beforeFirst();

        while (navigator.next()) {
            Object[] data = navigator.getCurrent();

            table.fireTriggers(session, Trigger.Type.DELETE_AFTER_ROW, data, null, null);
            table.fireTriggers(session, Trigger.Type.CHANGE_AFTER_ROW, data, null, null);
        }

        table.fireTriggers(session, Trigger.Type.DELETE_AFTER, navigator);

        return navigator.getSize();
    }

    /**
     * Returns the iterator over the target rows, as the current iterator of its range.
     */
    private RangeIterator getTargetIterator(Session session) {

        // The first target range variable is used when one exists; otherwise the first of
        // rangeVariables is used.
        RangeVariable range = targetRangeVariables != null && targetRangeVariables.length > 0
                              ? targetRangeVariables[0]
                              : rangeVariables[0];
        RangeIterator it    = range.getIterator(session);

        session.sessionContext.setRangeIterator(it);

        return it;
    }

    //------------------------------------------------------------------------------------------
    //  integrity
    //------------------------------------------------------------------------------------------

    /**
     * Checks a new or changed row: the not null columns and the check constraints of the table,
     * and, when the store enforces referential integrity, the foreign keys of the table. With
     * updatedCols set only the foreign keys over a changed column are checked.
     */
    public static void performIntegrityChecks(Session session, Table table, Object[] oldData,
                                              Object[] newData, int[] updatedCols) {

        // A delete has no new row, so there is nothing to check.
        if (newData == null) {
            return;
        }

        table.enforceRowConstraints(session, newData);

        if (!session.dataspaceStore.isReferentialIntegrity()) {
            return;
        }

        // Only foreign keys over a changed column are checked. With updatedCols {3}, a key over
        // {3,4} is checked and a key over {1} is skipped.
        for (int i = 0; i < table.fkConstraints.length; i++) {
            Constraint c = table.fkConstraints[i];

            if (updatedCols == null || hasCommonColumn(c.getRefColumns(), updatedCols)) {
                // The last argument is true only for a new row, that is, when oldData is null.
                c.checkInsert(session, table, newData, oldData == null);
            }
        }
    }

    /**
     * Applies the foreign keys that refer to a row that is deleted (newData null) or whose key
     * is updated: rows that refer to it are deleted (CASCADE), get nulls or their defaults
     * (SET NULL, SET DEFAULT), or, for RESTRICT and NO ACTION, the change fails.
     */
    static void performReferentialActions(Session session, Table table, Object[] oldData,
                                          Object[] newData, int[] updatedCols) {

        if (!session.dataspaceStore.isReferentialIntegrity()) {
            return;
        }

        for (int i = 0; i < table.fkMainConstraints.length; i++) {
            Constraint c        = table.fkMainConstraints[i];
            int[]      mainCols = c.getMainColumns();

            // For an update, a constraint is skipped when none of its main columns changed or when
            // the key values compare equal.
            if (newData != null) {
                if (updatedCols != null && !hasCommonColumn(mainCols, updatedCols)) {
                    continue;
                }

                // keysEqual treats two nulls as equal, so a key that stays null triggers no
                // action.
                if (keysEqual(session, table.getColumnTypes(), mainCols, oldData, newData)) {
                    continue;
                }
            }

            Table                     refTable = c.getRef();
            int[]                     refCols  = c.getRefColumns();
            // findReferencingRows scans the whole referencing table for rows that match the old
            // key.
            RowSetNavigatorDataChange refRows  = findReferencingRows(session, c, oldData);

            if (refRows.isEmpty()) {
                continue;
            }

            int action = newData == null ? c.getDeleteAction()
                                         : c.getUpdateAction();

            switch (action) {

                case Constraint.CASCADE :
                    // On an update, CASCADE copies the new key values into the referencing rows
                    // instead of deleting them.
                    if (newData == null) {
                        delete(session, refTable, refRows);
                    } else {
                        setReferencingValues(session, refTable, refRows, refCols,
                                             mainCols, newData, false);
                    }
                    break;

                case Constraint.SET_NULL :
                    // A null newMainData with setDefault false makes setReferencingValues write
                    // null into every foreign key column.
                    setReferencingValues(session, refTable, refRows, refCols, mainCols, null,
                                         false);
                    break;

                case Constraint.SET_DEFAULT :
                    setReferencingValues(session, refTable, refRows, refCols, mainCols, null,
                                         true);
                    break;

                default :
                    // Any other action fails with the first referencing row found, before anything
                    // is changed for this constraint.
                    refRows.beforeFirst();
                    refRows.next();

                    throw c.getException(refRows.getCurrent());
            }
        }
    }

    /**
     * Returns the rows of the referencing table whose foreign key columns equal the key of the
     * given row of the main table.
     */
    private static RowSetNavigatorDataChange findReferencingRows(Session session, Constraint c,
                                                                 Object[] mainData) {

        RowSetNavigatorDataChange rows     = new RowSetNavigatorDataChange(session);
        Table                     refTable = c.getRef();
        int[]                     refCols  = c.getRefColumns();
        int[]                     mainCols = c.getMainColumns();
        Type[]                    refTypes = refTable.getColumnTypes();
        RowIterator               it       = refTable.rowIterator(session);

        try {
            while (it.hasNext()) {
                Row      row  = it.getNextRow();
                Object[] data = row.getData();
                boolean  same = true;

                // The loop stops at the first column that differs. A null on either side means no
                // match, so a row with a null foreign key column is never treated as referring.
                for (int i = 0; i < refCols.length && same; i++) {
                    Object refValue  = data[refCols[i]];
                    Object mainValue = mainData[mainCols[i]];

                    same = refValue != null && mainValue != null
                           && refTypes[refCols[i]].compare(session, refValue, mainValue) == 0;
                }

                if (same) {
                    rows.addRow(row);
                }
            }
        } finally {
            it.release();
        }

        return rows;
    }

    /**
     * Updates the foreign key columns of the referencing rows to the new key of the main row,
     * to null, or to their defaults.
     */
    private static void setReferencingValues(Session session, Table refTable,
                                             RowSetNavigatorDataChange refRows, int[] refCols,
                                             int[] mainCols, Object[] newMainData,
                                             boolean setDefault) {

        Type[]                    types   = refTable.getColumnTypes();
        RowSetNavigatorDataChange updates = new RowSetNavigatorDataChange(session);

        refRows.beforeFirst();

        while (refRows.next()) {
            Row      row  = refRows.getCurrentRow();
            // The data is copied so the stored row keeps its old values for the nested update.
            Object[] data = (Object[]) row.getData().clone();

            for (int i = 0; i < refCols.length; i++) {
                if (newMainData != null) {
                    data[refCols[i]] = newMainData[mainCols[i]];
                } else if (setDefault) {
                    data[refCols[i]] = refTable.getColumn(refCols[i]).getDefaultValue(session);
                } else {
                    data[refCols[i]] = null;
                }
            }

            // The foreign key columns are passed as the changed columns, so the nested update
            // checks and cascades only through those columns.
            updates.addRow(session, row, data, types, refCols);
        }

        // The nested update runs the full trigger, check and referential passes, so changes spread
        // along further foreign keys.
        update(session, refTable, updates);
    }

    private static boolean keysEqual(Session session, Type[] types, int[] cols, Object[] a,
                                     Object[] b) {

        for (int i = 0; i < cols.length; i++) {
            Object x = a[cols[i]];
            Object y = b[cols[i]];

            // A null equals only a null: with one side null and the other not, x != y and the keys
            // differ.
            if (x == null || y == null) {
                if (x != y) {
                    return false;
                }

                continue;
            }

            if (types[cols[i]].compare(session, x, y) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares every pair of entries; an empty array on either side gives false.
     */
    private static boolean hasCommonColumn(int[] a, int[] b) {

        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i] == b[j]) {
                    return true;
                }
            }
        }

        return false;
    }

    //------------------------------------------------------------------------------------------
    //  tables
    //------------------------------------------------------------------------------------------

    @Override
    void collectTableNamesForRead(OrderedHashSet set) {

        // The read set skips the base table and views.
        for (int i = 0; i < rangeVariables.length; i++) {
            Table rangeTable = rangeVariables[i].rangeTable;

            if (rangeTable != null && rangeTable != baseTable && !rangeTable.isView()) {
                set.add(rangeTable.getObjectName());
            }
        }

        if (queryExpression != null) {
            queryExpression.getBaseTableNames(set);
        }

        collectSubqueryAndRoutineTableNames(set);
    }

    /**
     * The changed table, and the tables the triggers on its changes may write.
     */
    @Override
    void collectTableNamesForWrite(OrderedHashSet set) {

        // Without a base table, nothing is added.
        if (baseTable == null) {
            return;
        }

        set.add(baseTable.getObjectName());

        // Referential actions may delete or update rows in the tables whose foreign keys point at
        // the base table, so those tables are added to the write set as well.
        for (int i = 0; i < baseTable.fkMainConstraints.length; i++) {
            Table ref = baseTable.fkMainConstraints[i].getRef();

            if (ref != null) {
                set.add(ref.getObjectName());
            }
        }
    }
}
