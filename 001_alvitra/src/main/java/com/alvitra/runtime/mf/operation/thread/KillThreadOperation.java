/*
 * Operation for the KILL THREAD command, built the same way as the interrupt operation. A numeric
 * ThreadId is kept as text in a Definition at parse time and is turned into a long only when
 * invoke asks the thread manager to kill that thread.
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

public class KillThreadOperation extends AbstractThreadOperation<RuntimeContext> {
    public static final String NAME = "kill thread";

    public KillThreadOperation() {
        super(true);

        createDSLSyntax(NAME);
        syntax.setAction("KILL THREAD").addActionParameter(new NumericParameter("ThreadId"));
        syntax.setDescription("Kills the specified thread.");
    }

    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException {
        return new Definition(statement.getParameter("ThreadId").getValue());
    }

    @Override
    public SLResponse invoke(final SLStatement definition, final MFSession session, final long timeout) throws Exception {
        // The id is parsed here rather than at parse time, so a value that is not a whole number
        // fails with NumberFormatException during invoke. When the manager reports false, the
        // caller gets the not-found message instead of an empty response.
        if (FabricThreadManager.getInstance().killThread(Long.parseLong(((Definition) definition).getThreadId())))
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
