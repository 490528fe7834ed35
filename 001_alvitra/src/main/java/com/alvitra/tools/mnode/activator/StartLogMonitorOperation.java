/*
 * Handles START LOG MONITOR [AT DOMAIN]. convertDslToSl turns the at-domain check into the
 * broadcast flag of a Definition. invoke passes that Definition to the inherited broadcast invoke.
 * invokeLocal is the local step: it starts callable's log monitor and returns an empty response.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class StartLogMonitorOperation extends AbstractLogMonitorOperation {
    public static final String NAME = "start log monitor";

    StartLogMonitorOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("START LOG MONITOR");
        // convertDslToSl later reads this modifier through AtNodeOrAtDomainModifier.atDomain to
        // decide whether to broadcast.
        addAtDomainModifier();
        syntax.setDescription("Starts the Log Monitor.\n" +
                "Monitor observes log files that are set in the configuration and sends events containing new records from these log files.\n" +
                "Each event contains one log record. Log records must have a standard format (Trace and Component format are supported).\n" +
                "Event id is 'event.log.monitor.Stream'.");
        syntax.setSyntaxDescription(NAME + "           - Starts the current Log Monitor.\n" +
                NAME + " at domain - Starts all Log Monitors of the sysplex.");
        syntax.setExamples(NAME + "\n" +
                NAME + " at domain");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        return new Definition(AtNodeOrAtDomainModifier.atDomain(dsl));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // Casting to Definition makes Java pick the more specific inherited invoke overload for
        // broadcast definitions, so this method does not call itself.
        return invoke((Definition) statement, session, timeout);
    }

    @Override
    SLResponse invokeLocal(BroadcastDefinition statement, AbstractMFSession session, long timeout) throws Exception {
        // The statement is not read here; whether to broadcast has already been settled by the
        // flag in the Definition.
        callable.startLogMonitor();
        return new SLResponse();
    }

    static class Definition extends BroadcastDefinition {
        Definition(boolean broadcast) {
            super(NAME, broadcast);
        }
    }
}
