/*
 * Defines a console command that restarts the task nodes by running the stop-tnodes routine and
 * then the start-tnodes routine. convertDslToSl reads the optional stop and start timeouts,
 * falling back to 20 and 180. invoke passes them to the static doInvoke methods of
 * StopTnodesOperation and StartTnodesOperation.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.LongParameter;

/**
 * Restarts all task nodes in the sysplex.
 */
class RestartTnodesOperation extends AbstractActivatorOperation
{
    public final static String NAME = "restart tnodes";

    RestartTnodesOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("RESTART TNODES").setAlias("RESTART TASK NODES");

        syntax.addModifier(new Modifier("STOP TIMEOUT", false).addParameter(new LongParameter("StopTimeout")).setSyntaxHintSpace());
        syntax.addModifier(new Modifier("START TIMEOUT", false).addParameter(new LongParameter("StartTimeout")).setSyntaxHintSpace());

        syntax.setDescription("Restarts all task nodes in the sysplex.");

        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "  stop timeout  - Wait time (in seconds) for shutdown of a single task node.\n" +
                "                  Default is 20 seconds.\n" +
                "  start timeout - Wait time (in seconds) for starting of a single task node.\n" +
                "                  Default is 180 seconds.\n");

        syntax.setExamples("restart tnodes\n" +
                "restart task nodes stop timeout 30 start timeout 60");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStmt) throws ParsingException
    {
        // Each timeout is taken from its LongParameter when present and otherwise defaults to 20
        // for stop and 180 for start. For example, 'stop timeout 30' alone yields a Definition of
        // (30, 180).
        return new Definition(dslStmt.existsParameter("StopTimeout") ? Long.parseLong(dslStmt.getParameter("StopTimeout").getValue()) : 20,
                              dslStmt.existsParameter("StartTimeout") ? Long.parseLong(dslStmt.getParameter("StartTimeout").getValue()) : 180);
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        Definition definition = (Definition)sl;

        // The stop routine receives the per-node stop timeout and a final argument of true. The
        // outer operation timeout goes to both routines.
        SLResponse resp = StopTnodesOperation.doInvoke(callable, session, timeout, definition.stopTimeout, true);
        // A failed stop response is returned as is, so no start is attempted after an incomplete
        // shutdown.
        if (!resp.isOK())
            return resp;

        return StartTnodesOperation.doInvoke(callable, session, timeout, definition.startTimeout);
    }

    static class Definition extends AbstractSLStatement
    {
        long stopTimeout = 20;
        long startTimeout = 180;

        Definition(long stopTimeout, long startTimeout)
        {
            super(NAME);

            this.stopTimeout = stopTimeout;
            this.startTimeout = startTimeout;
        }
    }
}
