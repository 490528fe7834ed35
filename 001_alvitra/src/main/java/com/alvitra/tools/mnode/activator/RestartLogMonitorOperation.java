/*
 * Defines a console command that restarts the Log Monitor on the current node or, with 'at
 * domain', on all nodes of the sysplex. convertDslToSl turns the at-domain flag into a broadcast
 * Definition. invoke hands it to the inherited broadcast-aware invoke overload, and invokeLocal
 * performs the actual stop-then-start on one node.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Restarts the Log Monitor.
 */
class RestartLogMonitorOperation extends AbstractLogMonitorOperation
{
    public final static String NAME = "restart log monitor";

    RestartLogMonitorOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("RESTART LOG MONITOR");

        addAtDomainModifier();

        syntax.setDescription("Restarts the Log Monitor.");

        syntax.setSyntaxDescription("restart log monitor            - Restarts the current Log Monitor.\n" +
                "restart log monitor at domain  - Restarts all Log Monitors of the sysplex.");

        syntax.setExamples("restart log monitor\n" +
                "restart log monitor at domain");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStmt) throws ParsingException
    {
        return new Definition(AtNodeOrAtDomainModifier.atDomain(dslStmt));
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        // The cast selects the inherited invoke overload for broadcast definitions rather than
        // recursing into this method.
        return invoke((Definition)sl, session, timeout);
    }

    @Override
    SLResponse invokeLocal(BroadcastDefinition definition, AbstractMFSession session, long timeout) throws Exception
    {
        // Stop runs before start, in sequence on the same callable, so an exception from
        // stopLogMonitor means startLogMonitor is never reached.
        callable.stopLogMonitor();
        callable.startLogMonitor();
        return new SLResponse();
    }

    static class Definition extends BroadcastDefinition
    {
        Definition(boolean broadcast)
        {
            super(NAME, broadcast);
        }
    }
}
