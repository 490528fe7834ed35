package com.alvitra.ds.parser.statement;

import com.alvitra.ds.navigator.RowSetNavigator;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.OpTypes;
import com.alvitra.ds.parser.expression.QueryExpression;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

/**
 * An assignment of a routine body: SET of variables, parameters or array elements from one or
 * several expressions, SELECT ... INTO variables, and SET of the columns of the new row in a
 * trigger.
 */
public class StatementSet extends StatementDMQL {

    public static final int TRIGGER_SET   = 1;
    public static final int SELECT_INTO   = 2;
    public static final int VARIABLE_SET  = 3;

    /** The single source of a SET. */
    Expression expression;

    /** The sources of a SET with one expression per target. */
    Expression[] sources;

    /** The assigned variables, parameters, array elements or columns of the new row. */
    Expression[] targets;

    /** The index of each target in its range (the column of the new row for a trigger). */
    int[] variableIndexes;

    final int operationType;

    /**
     * SET of the columns of the new row in a trigger.
     */
    public StatementSet(Session session, Expression[] targets, Table table,
                        RangeVariable[] rangeVars, int[] indexes, Expression[] colExpressions,
                        ParserDQL.CompileContext compileContext) {

        super(StatementTypes.ASSIGNMENT, StatementTypes.X_SQL_CONTROL, null);

        this.operationType     = TRIGGER_SET;
        this.targets           = targets;
        this.targetTable       = table;
        this.baseTable         = table;
        this.variableIndexes   = indexes;
        this.updateExpressions = colExpressions;
        isTransactionStatement = false;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * SET of the targets from one expression: a value for one target, a row for several.
     */
    public StatementSet(Session session, Expression[] targets, Expression e, int[] indexes,
                        ParserDQL.CompileContext compileContext) {

        super(StatementTypes.ASSIGNMENT, StatementTypes.X_SQL_CONTROL, null);

        this.operationType     = VARIABLE_SET;
        this.targets           = targets;
        this.expression        = e;
        this.variableIndexes   = indexes;
        isTransactionStatement = false;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * SET of the targets from one expression each.
     */
    public StatementSet(Session session, Expression[] targets, Expression[] sources,
                        int[] indexes, ParserDQL.CompileContext compileContext) {

        super(StatementTypes.ASSIGNMENT, StatementTypes.X_SQL_CONTROL, null);

        this.operationType     = VARIABLE_SET;
        this.targets           = targets;
        this.sources           = sources;
        this.variableIndexes   = indexes;
        isTransactionStatement = false;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * SELECT ... INTO the targets: the query must give exactly one row.
     */
    public StatementSet(Session session, Expression[] targets, QueryExpression query,
                        int[] indexes, ParserDQL.CompileContext compileContext) {

        super(StatementTypes.SELECT_SINGLE, StatementTypes.X_SQL_DATA, null);

        this.operationType   = SELECT_INTO;
        this.queryExpression = query;
        this.targets         = targets;
        this.variableIndexes = indexes;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * Runs the assignment without the EXPLAIN handling: an assignment of a routine body is not
     * explained on its own.
     */
    @Override
    public Result execute(Session session) {

        Result result;

        try {
            result = getResult(session);
        } catch (Throwable t) {
            result = Result.newErrorResult(t, sql);
        }

        return result;
    }

    @Override
    Result getResult(Session session) {

        switch (operationType) {

            case TRIGGER_SET :
                return executeTriggerSetStatement(session);

            case SELECT_INTO :
                return executeSelectInto(session);

            case VARIABLE_SET :
                return executeAssignment(session);

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementSet");
        }
    }

    /**
     * Sets the columns of the new row of the trigger from the values of the expressions; the
     * values are all taken before any is set.
     */
    Result executeTriggerSetStatement(Session session) {

        Object[] values = new Object[updateExpressions.length];
        Type[]   types  = new Type[updateExpressions.length];

        for (int i = 0; i < values.length; i++) {
            values[i] = updateExpressions[i].getValue(session);
            types[i]  = updateExpressions[i].getDataType();
        }

        for (int i = 0; i < targets.length; i++) {
            assign(session, root, targets[i], values[i], types[i]);
        }

        return Result.updateZeroResult;
    }

    Result executeSelectInto(Session session) {

        Result result = queryExpression.getResult(session, 2);

        if (result.isError()) {
            return result;
        }

        RowSetNavigator navigator = result.getNavigator();

        if (navigator.isEmpty()) {
            return Result.newErrorResult(com.alvitra.ds.error.Error.error(1100), sql);
        }

        if (navigator.getSize() > 1) {
            return Result.newErrorResult(com.alvitra.ds.error.Error.error(3201), sql);
        }

        navigator.next();

        Object[] data  = navigator.getCurrent();
        Type[]   types = queryExpression.getColumnTypes();

        for (int i = 0; i < targets.length; i++) {
            assign(session, root, targets[i], data[i], types[i]);
        }

        return Result.updateZeroResult;
    }

    /**
     * Evaluates the sources and then assigns them, so that a SET of several targets sees the
     * values from before the statement.
     */
    Result executeAssignment(Session session) {

        Object[] values;
        Type[]   types = new Type[targets.length];

        if (sources != null) {
            values = new Object[sources.length];

            for (int i = 0; i < sources.length; i++) {
                values[i] = sources[i].getValue(session);
                types[i]  = sources[i].getDataType();
            }
        } else if (targets.length == 1) {
            values   = new Object[]{ expression.getValue(session) };
            types[0] = expression.getDataType();
        } else {
            values = expression.getRowValue(session);

            for (int i = 0; i < targets.length; i++) {
                types[i] = expression.getNodeDataType(i);
            }
        }

        for (int i = 0; i < targets.length; i++) {
            assign(session, root, targets[i], values[i], types[i]);
        }

        return Result.updateZeroResult;
    }

    /**
     * Assigns the value, converted to the type of the target, to a variable, a parameter, a
     * transient variable or a column of a trigger row, or to an element of an array held by
     * one of them.
     */
    static void assign(Session session, RplScript routine, Expression target, Object value,
                       Type sourceType) {

        Type targetType = target.getDataType();

        if (targetType != null && sourceType != null) {
            value = targetType.convertToType(session, value, sourceType);
        }

        if (target.opType == OpTypes.ARRAY_ACCESS) {
            assignArrayElement(session, routine, target, value);

            return;
        }

        ExpressionColumn column = (ExpressionColumn) target;
        int              index  = column.getColumnIndex();

        switch (target.opType) {

            case OpTypes.VARIABLE :
                session.sessionContext.routineVariables[index] = value;
                break;

            case OpTypes.PARAMETER :
                session.sessionContext.rplArguments[index] = value;
                break;

            case OpTypes.TRANSITION_VARIABLE : {
                Object[] row =
                    session.sessionContext.triggerArguments[column.rangeVariable.rangePosition];

                if (row == null) {
                    throw com.alvitra.ds.error.Error.error(2500);
                }

                row[index] = value;
                break;
            }
            default :
                // range type 5: the transient variables, which the routine keeps between calls
                if (column.rangeVariable != null && column.rangeVariable.rangeType == 5
                        && routine != null) {
                    routine.setTransientVariable(index, value);

                    break;
                }

                throw com.alvitra.ds.error.Error.error(2500);
        }
    }

    /**
     * Sets one element of an array (the index counts from 1); the array grows to the index, and
     * a new array replaces the old one in its variable.
     */
    private static void assignArrayElement(Session session, RplScript routine, Expression target,
                                           Object value) {

        Expression arrayExpression = target.nodes[0];
        Object     indexValue      = target.nodes[1].getValue(session);

        if (indexValue == null) {
            throw com.alvitra.ds.error.Error.error(3403);
        }

        int index = ((Number) indexValue).intValue() - 1;

        if (index < 0) {
            throw com.alvitra.ds.error.Error.error(3403);
        }

        Object[] array = (Object[]) arrayExpression.getValue(session);
        Object[] data  = new Object[array == null ? index + 1
                                                  : Math.max(array.length, index + 1)];

        if (array != null) {
            System.arraycopy(array, 0, data, 0, array.length);
        }

        data[index] = value;

        assign(session, routine, arrayExpression, data, null);
    }

    @Override
    public void resolve(Session session) {

        references = new OrderedHashSet();

        if (expression != null) {
            expression.collectObjectNames(references);
        }

        if (sources != null) {
            for (int i = 0; i < sources.length; i++) {
                sources[i].collectObjectNames(references);
            }
        }

        if (updateExpressions != null) {
            for (int i = 0; i < updateExpressions.length; i++) {
                updateExpressions[i].collectObjectNames(references);
            }
        }
    }

    @Override
    void collectTableNamesForRead(OrderedHashSet set) {

        if (queryExpression != null) {
            queryExpression.getBaseTableNames(set);
        }

        collectSubqueryAndRoutineTableNames(set);
    }

    @Override
    void collectTableNamesForWrite(OrderedHashSet set) {}

    @Override
    public String describe(Session session) {
        return sql;
    }
}
