package com.alvitra.ds.schema.procedure;

import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

/**
 * A call of a function of a dataspace in an expression. The routine is chosen among those of
 * the name by the types of the arguments when the expression is resolved.
 */
public class FunctionSQLInvoked extends Expression {

    public RoutineSchema routineSchema;
    public RplScript     routine;

    public FunctionSQLInvoked(RoutineSchema routineSchema) {

        super(27);

        this.routineSchema = routineSchema;
        this.nodes         = Expression.emptyArray;
    }

    public void setArguments(Expression[] arguments) {
        this.nodes = arguments;
    }

    /**
     * Resolves the arguments, then chooses the routine for their types; the type of the call
     * is the return type of the routine.
     */
    public void resolveTypes(Session session, Expression parent) {

        Type[] types = new Type[nodes.length];

        for (int i = 0; i < nodes.length; i++) {
            Expression e = nodes[i];

            e.resolveTypes(session, this);

            types[i] = e.dataType;
        }

        routine  = routineSchema.getSpecificRoutine(types);
        dataType = routine.getReturnType();
    }

    /**
     * Evaluates the arguments, converted to the types of the parameters, and runs the routine;
     * an error of the routine fails the expression.
     */
    public Object getValue(Session session) {

        Object[] data = new Object[nodes.length];

        for (int i = 0; i < nodes.length; i++) {
            data[i] = nodes[i].getValue(session, routine.getParameter(i).getDataType());
        }

        Result result = routine.invoke(session, data, null, true);

        if (result.isError()) {
            throw result.getException();
        }

        return result.valueData;
    }

    /**
     * Returns the call with the SQL of its arguments.
     */
    public String getSQL() {

        StringBuilder sb = new StringBuilder();

        sb.append(routineSchema.getObjectName().getSchemaQualifiedStatementName());
        sb.append('(');

        for (int i = 0; i < nodes.length; i++) {
            if (i > 0) {
                sb.append(',');
            }

            sb.append(nodes[i].getSQL());
        }

        sb.append(')');

        return sb.toString();
    }

    /**
     * Returns a CALL of the function with a parameter marker for each argument, so that the
     * call can be compiled once and run later with values taken now.
     */
    public String getSQLWithQuestions() {

        StringBuilder sb = new StringBuilder("CALL ");

        sb.append(routineSchema.getObjectName().getSchemaQualifiedStatementName());
        sb.append('(');

        for (int i = 0; i < nodes.length; i++) {
            if (i > 0) {
                sb.append(',');
            }

            sb.append('?');
        }

        sb.append(')');

        return sb.toString();
    }
}
