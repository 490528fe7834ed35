/*
 * Runs an RplScript block as an expression and turns its Result into row sets. getResult executes
 * the routine inside a pushed session context, with a fresh variable array and the routine set as
 * the current rplObject. getValue calls getResult and converts the outcome.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.RowSetFactoryForDSResult;
import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.rowset.RowSet;

import java.util.List;

public class ExecBlockExpression extends Expression
{
    private RplScript routine;
    private String sql;

    public ExecBlockExpression(RplScript routine, String sql)
    {
        super(1);
        this.routine = routine;
        this.sql = sql;
    }

    @Override
    public Object getValue(Session session)
    {
        Result result = getResult(session);
        // An error Result becomes a DataspaceException, built from the exception's cause chain
        // when one is attached and from the main string otherwise.
        if(result.isError())
        {
            if(result.getException() != null)
                throw new DataspaceException("Exec block error: " + Utils.formatExceptionWithUnrepeatedCauses(result.getException()));
            throw new DataspaceException("Exec block error: " + result.getMainString());
        }

        List<RowSet> rowSets = ((RowSetFactoryForDSResult)new RowSetFactoryForDSResult().setWithBlobs(true)).createRowSets(session, result);
        // No row sets yields null, one yields that RowSet itself, and more yield the whole list.
        if(rowSets.size() == 0)
            return null;
        if(rowSets.size() == 1)
            return rowSets.get(0);
        return rowSets;
    }

    @Override
    public Result getResult(Session session)
    {
        session.sessionContext.push();
        try
        {
            int len = routine.getVariableCount();
            // Each run gets its own variable array sized to the routine's variable count, so
            // values from an earlier run are not seen.
            session.sessionContext.routineVariables = new Object[len];

            RplSchemaObject rplObject = session.sessionContext.rplObject;
            Result result;
            try
            {
                // The routine is the current rplObject only during execute; the finally block puts
                // back the caller's object even if execute throws.
                session.sessionContext.rplObject = routine;
                result = routine.statement.execute(session);
            }
            finally
            {
                session.sessionContext.rplObject = rplObject;
            }

            session.sessionContext.closeRoutineVariables();
            return result;
        }
        finally
        {
            session.sessionContext.pop();
        }
    }

    public String getSQL()
    {
        return sql;
    }


}
