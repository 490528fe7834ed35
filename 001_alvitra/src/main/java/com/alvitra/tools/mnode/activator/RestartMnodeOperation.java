/*
 * Defines a console command that stops and then starts the management node, with an optional
 * timeout and a FORCE flag. The constructor adds FORCE on top of the syntax set up by the base
 * class. doOperation reuses the static stop and start routines of StopMnodeOperation and
 * StartMnodeOperation and passes them the same Definition, so its timeout and force values reach
 * both steps.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

/**
 * Restarts the associated management node.
 */
class RestartMnodeOperation extends AbstractStartStopMnodeOperation
{
    public final static String NAME = "restart mnode";

    /**
     * Fallback value handed to getTimeout when the statement gives none; the syntax text documents
     * it as 90 seconds.
     */
    private final static long DEFAULT_TIMEOUT = 90;

    RestartMnodeOperation()
    {
        super(NAME);

        syntax.addModifier(new Modifier("FORCE", false).setSyntaxHintSpace());

        syntax.setDescription("Restarts the associated management node.");

        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "   timeout <Timeout> - Wait time (in seconds) for shutdown and launch of the mnode (separately for each operation).\n" +
                "                       Default timeout is 90 seconds. Minimal possible value is 10 seconds.\n" +
                "   force             - Tries to stop the mnode forcibly (kill its process).");

        syntax.setExamples("restart mnode\n" +
                "restart mnode timeout 180\n" +
                "restart mnode force");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStmt) throws ParsingException
    {
        return new Definition(getTimeout(dslStmt, DEFAULT_TIMEOUT), dslStmt.existsModifier("FORCE"));
    }

    @Override
    String getThreadName()
    {
        return "FSYS:Activator.RestartMnode";
    }

    @Override
    String getThreadDescription()
    {
        return "Restarts the management node.";
    }

    @Override
    void doOperation(SLStatement sl, MFSession session) throws Exception
    {
        // The stop step runs to completion before the start step, so if it throws, the launch is
        // never attempted.
        doOperation(sl, session, "Shutting down management node",
                () -> StopMnodeOperation.doOperation((Activator)callable, sl));

        // A short pause from Utils.sleep separates the shutdown from the launch.
        Utils.sleep(100L);

        doOperation(sl, session, "Launching management node",
                () -> StartMnodeOperation.doOperation((Activator)callable, sl));
    }

    static class Definition extends AbstractDefinition
    {
        Definition(long timeout, boolean force)
        {
            super(NAME, timeout, force);
        }
    }
}
