/*
 * Handles START TNODES (alias START TASK NODES) with an optional per-node timeout in seconds that
 * defaults to 180. convertDslToSl parses the timeout into a Definition. invoke passes it to
 * doInvoke, which sends mnode request code 4 through the Activator, along with a NodesCommandData
 * built from the session and that timeout. The mnode's reply, cast to SLResponse, is returned as
 * the result.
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

class StartTnodesOperation extends AbstractActivatorOperation {
    public static final String NAME = "start tnodes";

    StartTnodesOperation() {
        createDSLSyntax(NAME);

        // The alias means START TASK NODES is parsed to this same operation.
        syntax.setAction("START TNODES").setAlias("START TASK NODES");
        syntax.addModifier(new Modifier("TIMEOUT", false).
                addParameter(new LongParameter("Timeout")).setSyntaxHintSpace());
        syntax.setDescription("Starts all task nodes in the sysplex.");
        syntax.setSyntaxDescription("Optional parameters:\n" +
                "  timeout <Timeout> - Wait time (in seconds) for starting of a single task node.\n" +
                "                      Default is 180 seconds.\n");
        syntax.setExamples(NAME + "\n" +
                "start task nodes timeout 60");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // Long.parseLong throws NumberFormatException for text that is not a whole number. Without
        // the modifier the value is 180, the same as the field default and the help text.
        return new Definition(dsl.existsParameter("Timeout") ?
                Long.parseLong(dsl.getParameter("Timeout").getValue()) : 180L);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // There are two timeouts: the invoke timeout goes to invokeMNodeRequest, while the
        // Definition timeout, in seconds per task node, goes inside the command data.
        return doInvoke(callable, session, timeout, ((Definition) statement).timeout);
    }

    /**
     * The session must be an ActivatorMFSession, or the cast throws ClassCastException. Because
     * the method is static, other code can start task nodes without building a Definition.
     */
    static SLResponse doInvoke(Activator callable, MFSession session, long timeout, long operationTimeout) throws Exception {
        // 4 - mnode request code for starting the task nodes
        return (SLResponse) callable.invokeMNodeRequest(4,
                new Activator.NodesCommandData((ActivatorMFSession) session, true, operationTimeout), timeout);
    }

    static class Definition extends AbstractSLStatement {
        /**
         * The 180 default is always overwritten by the constructor.
         */
        long timeout = 180L;

        Definition(long timeout) {
            super(NAME);
            this.timeout = timeout;
        }
    }
}
