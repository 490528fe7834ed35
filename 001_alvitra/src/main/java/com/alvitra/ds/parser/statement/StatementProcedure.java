package com.alvitra.ds.parser.statement;

import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

/**
 * CALL of a procedure, or of a function or other expression whose value is returned as a
 * single value. The arguments of a procedure are evaluated in the calling session and handed
 * to the routine; after the call the values of its OUT and INOUT parameters go back to the
 * variables given for them.
 */
public class StatementProcedure extends StatementDMQL {

    /** The called expression, for a CALL of a function. */
    Expression expression;

    /** The called procedure. */
    public RplScript procedure;

    /** The argument expressions of the procedure. */
    Expression[] arguments = Expression.emptyArray;

    ResultMetaData resultMetaData;

    /**
     * CALL of an expression.
     */
    public StatementProcedure(Session session, Expression expression,
                              ParserDQL.CompileContext compileContext) {

        super(StatementTypes.CALL, StatementTypes.X_SQL_DATA,
              session.getCurrentDataspaceName());

        this.expression          = expression;
        this.statementReturnType = StatementTypes.RETURN_RESULT;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * CALL of a procedure with its arguments.
     */
    public StatementProcedure(Session session, RplScript procedure, Expression[] arguments,
                              ParserDQL.CompileContext compileContext) {

        super(StatementTypes.CALL, StatementTypes.X_SQL_DATA,
              session.getCurrentDataspaceName());

        this.procedure = procedure;
        this.arguments = arguments;

        if (procedure.getMaxDynamicResults() > 0) {
            statementReturnType = StatementTypes.RETURN_ANY;
        }

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    @Override
    Result getResult(Session session) {
        return expression == null ? getProcedureResult(session)
                                  : getExpressionResult(session);
    }

    /**
     * Runs the procedure with the values of the arguments and sets the variables of the OUT and
     * INOUT arguments. A result set the procedure opens is the result of the call.
     */
    Result getProcedureResult(Session session) {

        Object[] data = new Object[procedure.getParameterCount()];

        for (int i = 0; i < data.length; i++) {
            ColumnSchema param = procedure.getParameter(i);

            if (param.getParameterMode() != 4) {
                Object value = arguments[i].getValue(session);
                Type   type  = arguments[i].getDataType();

                data[i] = type == null ? value
                                       : param.getDataType().convertToType(session, value, type);
            }
        }

        Result result = procedure.invoke(session, data, null, true);

        if (result.isError()) {
            return result;
        }

        for (int i = 0; i < data.length; i++) {
            ColumnSchema param = procedure.getParameter(i);

            if (param.getParameterMode() != 1) {
                StatementSet.assign(session, root, arguments[i], data[i], param.getDataType());
            }
        }

        if (result.isData()) {
            return result;
        }

        return Result.updateZeroResult;
    }

    /**
     * Evaluates the expression; its value is the single value of the result.
     */
    Result getExpressionResult(Session session) {

        return Result.newPSMResult(expression.getValue(session), expression.getDataType());
    }

    @Override
    public ResultMetaData getResultMetaData() {

        if (isExplain) {
            return ResultMetaData.newSingleColumnMetaData("OPERATION");
        }

        if (expression == null) {
            return ResultMetaData.emptyResultMetaData;
        }

        if (resultMetaData == null) {
            resultMetaData = ResultMetaData.newSimpleResultMetaData(
                new Type[]{ expression.getDataType() }, new String[]{ PCOL_PREFIX + 0 });
        }

        return resultMetaData;
    }

    @Override
    void collectTableNamesForRead(OrderedHashSet set) {

        if (procedure != null) {
            set.addAll(procedure.getTableNamesForRead());
        }

        collectSubqueryAndRoutineTableNames(set);
    }

    @Override
    void collectTableNamesForWrite(OrderedHashSet set) {

        if (procedure != null) {
            set.addAll(procedure.getTableNamesForWrite());
        }

        for (int i = 0; i < routines.length; i++) {
            set.addAll(routines[i].getTableNamesForWrite());
        }
    }
}
