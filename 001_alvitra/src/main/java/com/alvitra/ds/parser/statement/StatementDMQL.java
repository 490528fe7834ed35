package com.alvitra.ds.parser.statement;

import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.QueryExpression;
import com.alvitra.ds.parser.expression.SubQuery;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the statements that read or change data: queries, data changes, assignments, calls
 * and the expressions of routine bodies. It holds what the parser gathered while compiling the
 * statement (range variables, dynamic parameters, subqueries, called routines) and works out
 * from it the tables the statement reads and writes.
 */
public abstract class StatementDMQL extends Statement {

    /** Prefix of the labels of the dynamic parameters in the parameter metadata. */
    public static final String PCOL_PREFIX = "@p";

    /** The table named in the statement (for a view, the view). */
    Table targetTable;

    /** The table whose rows change: the target table or the base table of a view. */
    Table baseTable;

    /** The range variables over the target table. */
    RangeVariable[] targetRangeVariables;

    /** The search condition of an update, a delete or a merge, when not put in the ranges. */
    Expression condition;

    /** For TRUNCATE: restart the identity of the table. */
    boolean restartIdentity;

    int[]        insertColumnMap = new int[]{};
    int[]        updateColumnMap = new int[]{};
    Expression[] updateExpressions = Expression.emptyArray;
    Expression   insertExpression;
    boolean[]    insertCheckColumns;
    boolean[]    updateCheckColumns;

    /** The query of a query statement, an INSERT ... SELECT or a SELECT ... INTO. */
    QueryExpression queryExpression;

    /** The name of a declared cursor. */
    NameManager.SimpleName cursorName;

    /** The dynamic parameters, in the order of their markers. */
    Expression[] parameters;

    ResultMetaData parameterMetaData = ResultMetaData.emptyParamMetaData;

    SubQuery[]      subqueries     = new SubQuery[0];
    RplScript[]     routines       = RplScript.emptyArray;
    RangeVariable[] rangeVariables = RangeVariable.emptyArray;

    StatementDMQL(int type, int group, NameManager.ObjectName schemaName) {

        super(type, group);

        this.schemaName             = schemaName;
        this.isTransactionStatement = true;
    }

    public void setCursorName(NameManager.SimpleName name) {
        cursorName = name;
    }

    public NameManager.SimpleName getCursorName() {
        return cursorName;
    }

    /**
     * Runs the statement; any failure becomes an error result carrying the SQL text.
     */
    @Override
    public Result execute(Session session) {

        if (isExplain) {
            return Result.newSingleColumnStringResult("OPERATION", describe(session));
        }

        Result result;

        try {
            result = getResult(session);
        } catch (Throwable t) {
            result = Result.newErrorResult(t, sql);
        }

        return result;
    }

    abstract Result getResult(Session session);

    /** Adds the names of the tables the statement reads. */
    abstract void collectTableNamesForRead(OrderedHashSet set);

    /** Adds the names of the tables the statement changes. */
    abstract void collectTableNamesForWrite(OrderedHashSet set);

    /**
     * Takes over what the parser gathered while compiling the statement and works out the tables
     * read and written and the objects referred to.
     */
    void setDatabaseObjects(Session session, ParserDQL.CompileContext compileContext) {

        parameters = compileContext.getParameters();

        setParameterMetaData();

        subqueries     = compileContext.getSubqueries();
        rangeVariables = compileContext.getRangeVariables();
        routines       = compileContext.getRoutines();

        OrderedHashSet set = new OrderedHashSet();

        collectTableNamesForWrite(set);

        if (set.size() > 0) {
            writeTableNames = new NameManager.ObjectName[set.size()];

            set.toArray(writeTableNames);
            set.clear();
        }

        collectTableNamesForRead(set);

        for (int i = 0; i < writeTableNames.length; i++) {
            set.remove(writeTableNames[i]);
        }

        if (set.size() > 0) {
            readTableNames = new NameManager.ObjectName[set.size()];

            set.toArray(readTableNames);
        }

        references = new OrderedHashSet();

        references.addAll(compileContext.getSchemaObjectNames());

        if (targetTable != null) {
            references.add(targetTable.getObjectName());
        }
    }

    /**
     * Checks that the user of the session may run the statement on its tables.
     */
    void checkAccessRights(Session session) {

        if (targetTable != null && !targetTable.isTemp()) {
            switch (type) {

                case StatementTypes.DELETE_WHERE :
                case StatementTypes.DELETE_CURSOR :
                case StatementTypes.TRUNCATE :
                case StatementTypes.DFETCH_DELETE :
                    session.getGrantee().checkDelete(targetTable);
                    break;

                default :
                    break;
            }
        }

        for (int i = 0; i < routines.length; i++) {
            session.getGrantee().checkUsage(routines[i]);
        }
    }

    /**
     * Adds the tables the subqueries and the called routines read.
     */
    void collectSubqueryAndRoutineTableNames(OrderedHashSet set) {

        for (int i = 0; i < subqueries.length; i++) {
            if (subqueries[i].queryExpression != null) {
                subqueries[i].queryExpression.getBaseTableNames(set);
            }
        }

        for (int i = 0; i < routines.length; i++) {
            set.addAll(routines[i].getTableNamesForRead());
        }
    }

    void setParameterMetaData() {

        int count = parameters == null ? 0
                                       : parameters.length;

        if (count == 0) {
            parameterMetaData = ResultMetaData.emptyParamMetaData;

            return;
        }

        parameterMetaData = ResultMetaData.newParameterMetaData(count);

        for (int i = 0; i < count; i++) {
            parameterMetaData.columnLabels[i]  = PCOL_PREFIX + (i + 1);
            parameterMetaData.columnTypes[i]   = parameters[i].getDataType();
            parameterMetaData.paramModes[i]    = 1;
            parameterMetaData.paramNullable[i] = 2;
        }
    }

    @Override
    public ResultMetaData getResultMetaData() {

        if (isExplain) {
            return ResultMetaData.newSingleColumnMetaData("OPERATION");
        }

        return ResultMetaData.emptyResultMetaData;
    }

    @Override
    public ResultMetaData getParametersMetaData() {
        return parameterMetaData;
    }

    @Override
    public final boolean isCatalogLock() {
        return false;
    }

    @Override
    public boolean isCatalogChange() {
        return false;
    }

    /**
     * Describes the statement and the plan of its query.
     */
    @Override
    public String describe(Session session) {

        StringBuilder sb = new StringBuilder();

        sb.append(sql == null ? "" : sql);

        if (queryExpression != null) {
            sb.append('\n').append(queryExpression.describe(session, 2));
        }

        return sb.toString();
    }

    @Override
    public Map<String, Object> describeJson(Session session) {

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        result.put("sql", sql);

        if (queryExpression != null) {
            result.put("query", queryExpression.describeJson(session));
        }

        return result;
    }
}
