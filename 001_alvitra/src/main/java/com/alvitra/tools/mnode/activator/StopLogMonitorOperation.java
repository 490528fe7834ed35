/*
 * Handles STOP LOG MONITOR [AT DOMAIN], mirroring the start command. convertDslToSl turns the
 * at-domain check into the broadcast flag of a Definition, and invoke hands it to the inherited
 * broadcast invoke. invokeLocal stops callable's log monitor and returns an empty response.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class StopLogMonitorOperation extends AbstractLogMonitorOperation {
    public static final String NAME = "stop log monitor";

    StopLogMonitorOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("STOP LOG MONITOR");
        addAtDomainModifier();
        syntax.setDescription("Stops the Log Monitor.");
        syntax.setSyntaxDescription(NAME + "            - Stops the current Log Monitor.\n" +
                NAME + " at domain  - Stops all Log Monitors of the sysplex.");
        syntax.setExamples(NAME + "\n" +
                NAME + " at domain");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // Without AT DOMAIN the flag is false, so only the current node's monitor is stopped.
        return new Definition(AtNodeOrAtDomainModifier.atDomain(dsl));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The cast to Definition selects the inherited broadcast overload instead of this method,
        // so the call does not recurse.
        return invoke((Definition) statement, session, timeout);
    }

    @Override
    SLResponse invokeLocal(BroadcastDefinition statement, AbstractMFSession session, long timeout) throws Exception {
        // The statement's contents are not needed here, since stopping takes no arguments.
        callable.stopLogMonitor();
        return new SLResponse();
    }

    static class Definition extends BroadcastDefinition {
        Definition(boolean broadcast) {
            super(NAME, broadcast);
        }
    }
}
