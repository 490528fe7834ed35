/*
 * Operation for the INTERRUPT THREAD command. The constructor builds its syntax with one numeric
 * ThreadId. convertDslToSl keeps that parameter's raw text in a Definition. invoke parses the text
 * to a long and asks the thread manager to interrupt that thread, answering with an empty response
 * when the manager reports success.
 */
package com.alvitra.runtime.mf.operation.thread;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.NumericParameter;

public class InterruptThreadOperation extends AbstractThreadOperation<RuntimeContext> {
    public static final String NAME = "interrupt thread";

    public InterruptThreadOperation() {
        // Passes true as the administrative flag, unlike the default base constructor.
        super(true);

        createDSLSyntax(NAME);
        syntax.setAction("INTERRUPT THREAD").addActionParameter(new NumericParameter("ThreadId"));
        syntax.setDescription("Interrupts the specified thread.");
    }

    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException {
        return new Definition(statement.getParameter("ThreadId").getValue());
    }

    @Override
    public SLResponse invoke(final SLStatement definition, final MFSession session, final long timeout) throws Exception {
        // Long.parseLong throws NumberFormatException for text that is not a whole number. A false
        // result from the manager becomes the not-found response below.
        if (FabricThreadManager.getInstance().interruptThread(Long.parseLong(((Definition) definition).getThreadId())))
            return new SLResponse();
        return new SLResponse("Thread not found.", false);
    }

    public static class Definition extends AbstractSLStatement {
        private String threadId;

        public Definition(final String threadId) {
            super(NAME);
            this.threadId = threadId;
        }

        public String getThreadId() {
            return threadId;
        }
    }
}
