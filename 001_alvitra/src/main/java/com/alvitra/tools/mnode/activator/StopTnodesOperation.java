/*
 * Handles STOP TNODES (alias STOP TASK NODES) with an optional per-node timeout in seconds that
 * defaults to 20. convertDslToSl parses the timeout into a Definition, and invoke passes it to
 * doInvoke with onRestart false. doInvoke picks the mnode request code from onRestart and sends it
 * through the Activator with a NodesCommandData built from the session and the timeout. The reply,
 * cast to SLResponse, is returned.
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

class StopTnodesOperation extends AbstractActivatorOperation {
    public static final String NAME = "stop tnodes";

    StopTnodesOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("STOP TNODES").setAlias("STOP TASK NODES");
        syntax.addModifier(new Modifier("TIMEOUT", false).addParameter(new LongParameter("Timeout")).setSyntaxHintSpace());
        syntax.setDescription("Stops all task nodes in the sysplex.");
        syntax.setSyntaxDescription("Optional parameters:\n" +
                "\n" +
                "  timeout <Timeout> - Wait time (in seconds) for shutdown of a single task node.\n" +
                "                      Default is 20 seconds.\n");
        syntax.setExamples(NAME + "\n" +
                "stop task nodes timeout 30");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // Long.parseLong rejects text that is not a whole number with NumberFormatException.
        // Without the modifier the value is 20.
        return new Definition(dsl.existsParameter("Timeout") ?
                Long.parseLong(dsl.getParameter("Timeout").getValue()) : 20L);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        // Because onRestart is false, this command always sends request code 5.
        return doInvoke(callable, session, timeout, definition.timeout, false);
    }

    /**
     * Only direct callers of this static method can choose onRestart true, which sends code 14
     * instead of 5. The session must be an ActivatorMFSession, or the cast throws
     * ClassCastException.
     */
    static SLResponse doInvoke(Activator callable, MFSession session, long timeout, long operationTimeout, boolean onRestart) throws Exception {
        // mnode request codes: 14 - stop task nodes on restart, 5 - stop task nodes
        return (SLResponse) callable.invokeMNodeRequest(onRestart ? 14 :
                        5,
                new Activator.NodesCommandData((ActivatorMFSession) session, true, operationTimeout),
                timeout);
    }

    static class Definition extends AbstractSLStatement {
        /**
         * The 20 default is always overwritten by the constructor.
         */
        long timeout = 20L;

        Definition(long timeout) {
            super(NAME);
            this.timeout = timeout;
        }
    }
}
