package com.alvitra.ds.parser.statement;

import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;

/**
 * Runs the RPL block of an actor or of a replication trigger. The owner of the block prepares
 * the session context (routine variables, trigger rows, the current event) and sets the values
 * of the argument expressions before it runs the statement, so the block runs in that context
 * rather than in a new one. The result of the block is the result of the statement, so that an
 * ACCEPT of a validate trigger reaches the trigger.
 */
public class StatementRplExec extends StatementDMQL {

    /** The RPL block; replaced when its owner is compiled again. */
    public RplScript procedure;

    /** The arguments; their owner sets their values before each run. */
    Expression[] arguments;

    public StatementRplExec(Session session, RplScript procedure, Expression[] arguments,
                            ParserDQL.CompileContext compileContext) {

        super(StatementTypes.CALL, StatementTypes.X_SQL_DATA,
              session.getCurrentDataspaceName());

        this.procedure = procedure;
        this.arguments = arguments;

        setDatabaseObjects(session, compileContext);
    }

    public Expression[] getArguments() {
        return arguments;
    }

    @Override
    Result getResult(Session session) {

        if (procedure == null) {
            throw new com.alvitra.ds.DataspaceException("RPL block " + sql + " is not compiled.");
        }

        Object[] data = new Object[arguments.length];

        for (int i = 0; i < arguments.length; i++) {
            data[i] = arguments[i] == null ? null
                                           : arguments[i].getValue(session);
        }

        return procedure.invoke(session, data, null, false);
    }

    @Override
    void collectTableNamesForRead(OrderedHashSet set) {

        if (procedure != null) {
            set.addAll(procedure.getTableNamesForRead());
        }
    }

    @Override
    void collectTableNamesForWrite(OrderedHashSet set) {

        if (procedure != null) {
            set.addAll(procedure.getTableNamesForWrite());
        }
    }

    @Override
    public String describe(Session session) {
        return sql;
    }
}
