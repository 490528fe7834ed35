package com.alvitra.ds.parser.statement;

import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;

/**
 * An expression as a statement of a routine body: RETURN of a value (type 58), the condition of
 * an IF, CASE or loop (type 1201), or a method or function unit call whose value is not used
 * (type 3125).
 *
 * RETURN and a condition give a value result (Result.newPSMResult) that carries the value; the
 * enclosing blocks hand a RETURN up to the routine, and test a condition themselves.
 */
public class StatementExpression extends StatementDMQL {

    Expression expression;

    public StatementExpression(Session session, ParserDQL.CompileContext compileContext,
                               int type, Expression expression) {

        super(type, StatementTypes.X_SQL_CONTROL, null);

        switch (type) {

            case StatementTypes.RETURN :
            case StatementTypes.CONDITION :
            case StatementTypes.EXPRESSION_CALL :
                break;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementExpression");
        }

        isTransactionStatement = false;
        this.expression        = expression;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public String getSQL() {

        if (sql != null) {
            return sql;
        }

        StringBuilder sb = new StringBuilder();

        switch (type) {

            case StatementTypes.RETURN :
                sb.append("RETURN").append(' ');
                break;

            default :
                break;
        }

        sb.append(expression.getSQL());

        return sb.toString();
    }

    /**
     * Runs the statement without the EXPLAIN handling of the other data statements: an
     * expression of a routine body is never explained on its own.
     */
    @Override
    public Result execute(Session session) {

        Result result;

        try {
            result = getResult(session);
        } catch (Throwable t) {
            result = Result.newErrorResult(t, getSQL());
        }

        return result;
    }

    @Override
    Result getResult(Session session) {

        switch (type) {

            case StatementTypes.RETURN :
            case StatementTypes.CONDITION : {
                Result result = Result.newPSMResult(type, null, expression.getValue(session));

                result.valueType = expression.getDataType();

                return result;
            }

            case StatementTypes.EXPRESSION_CALL :
                expression.getValue(session);

                return Result.updateZeroResult;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementExpression");
        }
    }

    /**
     * Collects the objects the expression refers to.
     */
    @Override
    public void resolve(Session session) {

        references = new OrderedHashSet();

        expression.collectObjectNames(references);
    }

    @Override
    void collectTableNamesForRead(OrderedHashSet set) {
        collectSubqueryAndRoutineTableNames(set);
    }

    @Override
    void collectTableNamesForWrite(OrderedHashSet set) {}

    @Override
    public String describe(Session session) {
        return getSQL();
    }
}
