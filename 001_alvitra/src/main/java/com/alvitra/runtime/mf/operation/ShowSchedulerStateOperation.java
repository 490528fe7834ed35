/*
 * Registers the SHOW SCHEDULER STATE statement. invoke answers with the fixed text ENABLED without
 * reading the statement, the session or the timeout.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ShowSchedulerStateOperation extends AbstractDiagnosticOperation<RuntimeContext> {
    public static final String NAME = "show scheduler state";

    public ShowSchedulerStateOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("SHOW SCHEDULER STATE");

        syntax.setDescription("Shows information about the version of Runtime.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // The statement has no parameters, so a fresh Definition holding only NAME is all that
        // invoke needs.
        return new ShowSchedulerStateOperation.Definition();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The reply is a constant; no scheduler object is queried.
        return new SLResponse("ENABLED");
    }

    public static class Definition extends AbstractSLStatement {
        public Definition() {
            super(NAME);
        }
    }
}
