/*
 * Handles STOP MNODES with an optional per-node timeout in seconds that defaults to 10.
 * convertDslToSl builds a Definition holding that timeout. invoke sends mnode request code 9
 * through the Activator with a NodesCommandData built from the session and the timeout. The
 * mnode's reply, cast to SLResponse, is returned.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.NumericParameter;

class StopMnodesOperation extends AbstractActivatorOperation {
    public static final String NAME = "stop mnodes";
    private AbstractDSLOperation.ProgressMonitor progressMonitor;

    StopMnodesOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("STOP MNODES");
        // A NumericParameter is used here, while the tnode commands use LongParameter for their
        // timeout.
        syntax.addModifier(new Modifier("TIMEOUT", false).addParameter(new NumericParameter("Timeout")).setSyntaxHintSpace());
        syntax.setDescription("Stops all mnodes in the sysplex along with their Activators (except the current Activator).");
        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "  timeout <Timeout> - Wait time (in seconds) for normal shutdown of a single node.\n" +
                "                      If the timeout expires before shutdown completion, the node forcibly detaches from the sysplex.\n" +
                "                      Non-positive value means that forced detaching will not be used.\n" +
                "                      Default is 10 seconds.");
        syntax.setExamples(NAME + "\n" +
                NAME + " timeout 20");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // Integer.valueOf parses an int, so a fraction or a value outside the int range throws
        // NumberFormatException. The ternary then unboxes the Integer and widens it to long to
        // match 10L. For example, "timeout 20" gives 20L.
        return new Definition(dsl.existsParameter("Timeout") ?
                Integer.valueOf(dsl.getParameter("Timeout").getValue()) : 10L);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The session must be an ActivatorMFSession for the cast in the command data to succeed.
        Definition definition = (Definition) statement;
        // 9 - mnode request code for stopping the mnodes
        return (SLResponse) callable.invokeMNodeRequest(9,
                new Activator.NodesCommandData((ActivatorMFSession) session, true, definition.timeout),
                timeout);
    }

    static class Definition extends AbstractSLStatement {
        /**
         * The 10 default is always overwritten by the constructor.
         */
        long timeout = 10L;

        Definition(long timeout) {
            super(NAME);
            this.timeout = timeout;
        }
    }
}
