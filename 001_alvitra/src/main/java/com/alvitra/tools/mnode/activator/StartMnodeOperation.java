/*
 * Handles START MNODE [TIMEOUT n] on top of the shared start/stop base class. The constructor
 * gives NAME to the base and adds help text. convertDslToSl reads a timeout in seconds, passing
 * getTimeout a fallback of 90. doOperation hands the base OPERATION_MESSAGE together with a task
 * that starts the management node. getThreadName and getThreadDescription supply the thread labels
 * the base asks for.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class StartMnodeOperation extends AbstractStartStopMnodeOperation {
    public static final String NAME = "start mnode";
    static final long DEFAULT_TIMEOUT = 90;  // in seconds
    static final String OPERATION_MESSAGE = "Launching management node";

    StartMnodeOperation() {
        super(NAME);

        syntax.setDescription("Starts the associated management node.");
        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "   timeout <Timeout> - Wait time (in seconds) for launch of the mnode.\n" +
                "                       Default timeout is " + DEFAULT_TIMEOUT + " seconds. Minimal possible value is 10 seconds.");
        syntax.setExamples(NAME + "\n" +
                NAME + " timeout 180");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // DEFAULT_TIMEOUT is passed to getTimeout as the fallback value, and the result stays in
        // seconds until doOperation converts it.
        return new Definition(getTimeout(dsl, DEFAULT_TIMEOUT));
    }

    @Override
    String getThreadName() {
        return "FSYS:Activator.StartMnode";
    }

    @Override
    String getThreadDescription() {
        return "Starts the management node.";
    }

    @Override
    void doOperation(final SLStatement statement, MFSession session) throws Exception {
        // The lambda defers the real start so the base doOperation decides when the task runs.
        doOperation(statement, session, OPERATION_MESSAGE, () -> doOperation(callable, statement));
    }

    /**
     * Being static and taking the Activator as an argument, this can start the mnode without an
     * operation instance.
     */
    static void doOperation(Activator callable, SLStatement statement) throws Exception {
        // The stored timeout is in seconds and becomes milliseconds here; for example, the default
        // of 90 becomes 90000. Large values can overflow the long product.
        callable.startMnode(false, ((AbstractDefinition) statement).timeout * 1000);
    }

    static class Definition extends AbstractStartStopMnodeOperation.AbstractDefinition {
        Definition(long timeout) {
            // A start never uses force, so the base definition always gets false here.
            super(NAME, timeout, false);
        }
    }
}
