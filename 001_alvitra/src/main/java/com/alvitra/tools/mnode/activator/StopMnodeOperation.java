/*
 * Handles STOP MNODE [TIMEOUT n] [FORCE] on the shared start/stop base class. The constructor
 * gives NAME to the base and adds the FORCE modifier and help text. convertDslToSl builds a
 * Definition from a timeout in seconds, with a fallback of 30, and the FORCE flag. doOperation
 * hands the base OPERATION_MESSAGE with a task that calls stopMnode with both values. The thread
 * name and description are supplied through the two getters.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

class StopMnodeOperation extends AbstractStartStopMnodeOperation {
    public static final String NAME = "stop mnode";
    static final long DEFAULT_TIMEOUT = 30;  // in seconds
    static final String OPERATION_MESSAGE = "Shutting down management node";

    StopMnodeOperation() {
        super(NAME);

        // FORCE takes no parameter; only whether it is present matters, and convertDslToSl reads
        // it with existsModifier.
        syntax.addModifier(new Modifier("FORCE", false).setSyntaxHintSpace());
        syntax.setDescription("Stops the associated management node.");
        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "   timeout <Timeout> - Wait time (in seconds) for shutdown of the mnode.\n" +
                "                       Default timeout is " + DEFAULT_TIMEOUT + " seconds. Minimal possible value is 10 seconds.\n" +
                "   force             - Tries to stop the mnode forcibly (kill its process).");
        syntax.setExamples(NAME + "\n" +
                NAME + " timeout 60\n" +
                NAME + " force");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // The timeout and the force flag are independent, so a command can set either one, both or
        // neither.
        return new Definition(getTimeout(dsl, DEFAULT_TIMEOUT), dsl.existsModifier("FORCE"));
    }

    @Override
    String getThreadName() {
        return "FSYS:Activator.StopMnode";
    }

    @Override
    String getThreadDescription() {
        return "Stops the management node.";
    }

    @Override
    void doOperation(final SLStatement statement, MFSession session) throws Exception {
        // As with starting, the lambda lets the base doOperation run the stop at its own point.
        doOperation(statement, session, OPERATION_MESSAGE, () -> doOperation(callable, statement));
    }

    /**
     * Being static, this can stop the mnode for any Activator without an operation instance.
     */
    static void doOperation(Activator callable, SLStatement statement) throws Exception {
        // The seconds are converted to milliseconds; for example, the default of 30 becomes 30000.
        // force comes straight from the FORCE modifier.
        callable.stopMnode(((AbstractDefinition) statement).force, ((AbstractDefinition) statement).timeout * 1000);
    }

    static class Definition extends AbstractStartStopMnodeOperation.AbstractDefinition {
        Definition(long timeout, boolean force) {
            super(NAME, timeout, force);
        }
    }
}
