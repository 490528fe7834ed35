/*
 * Implements the "reset log sequence" command. invoke validates the statement and then tells the
 * process-wide trace logger, obtained from TraceConfigurator, to reset the sequence it uses for
 * archived file names. The command is visible only when the callable has a container.
 */
package com.alvitra.runtime.mf.operation.trace.log;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.container.ContainerLogger;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Implementation of 'reset log sequence' operation.
 * Resets the sequence used in the names of archived trace log files.
 */
public class ResetLogSequenceOperation extends AbstractLogOperation<RuntimeContext> {
    private static final String NAME = "reset log sequence";

    public ResetLogSequenceOperation() {
        // Passes false, so this command is always built with isMnode false and declares no node
        // modifier.
        super(false);
        createDSLSyntax(NAME);
        this.syntax.setAction("RESET LOG SEQUENCE");
        this.syntax.setDescription(
            "Resets the current sequence that is used in the names of archived Trace Log files.\n" +
                "This operation is only actual if the 'logID' parameter of the node Logger is set " +
                "to 'sequence'.");
    }

    @Override
    public boolean isVisible(MFSession session) {
        // Hidden when the callable has no container, on top of the base class's visibility rules.
        return (callable.getContainer() != null) && super.isVisible(session);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
            throws Exception {
        // The global trace logger is used as a ContainerLogger, and the reset happens only after
        // checkLog accepts the statement.
        checkLog((Definition)statement);

        ((ContainerLogger)TraceConfigurator.getInstance().getLogger()).resetSequence();

        return new SLResponse();
    }

    static class Definition extends AbstractDefinition {
        Definition(DSLStatement statement) {
            super(NAME, statement);
        }
    }
}
