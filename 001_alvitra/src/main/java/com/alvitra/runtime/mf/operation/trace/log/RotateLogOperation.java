/*
 * Implements the "rotate log" command, which makes the process-wide trace logger close its current
 * file and start a new one. The constructor declares the grammar and the node modifier. isVisible
 * hides the command when there is no container, and invoke runs checkLog before rotating through
 * the ContainerLogger obtained from TraceConfigurator.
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
 * Implementation of 'rotate log' operation.
 * Rotates trace log file.
 */
public class RotateLogOperation<T extends RuntimeContext> extends AbstractLogOperation<T> {
    private static final String NAME = "rotate log";

    public RotateLogOperation(boolean isMnode) {
        super(isMnode);
        createDSLSyntax(NAME);
        this.syntax.setAction("ROTATE LOG");

        // The node modifier is added so that the base class can handle a node given in the
        // statement.
        addNodeModifier();

        this.syntax.setDescription(
            "Forcibly closes the current Trace Log file and opens a new one for further logging.\n" +
                "Saving the closed log file (and its naming) depends on the parameters of the node Logger.\n" +
                "The old file will be saved if 'logFileArchive' parameter is true and 'maximumLogFiles' is not 0.\n" +
                "These parameters can be changed by 'set node properties' command.");
    }

    @Override
    public boolean isVisible(MFSession session) {
        // Hidden when the callable has no container, on top of the base class's visibility rules.
        return (((RuntimeContext)callable).getContainer() != null) && super.isVisible(session);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
            throws Exception {
        // The rotation runs only after checkLog accepts the statement. Whether the old file is
        // kept depends on the logger's own settings, not on this code.
        checkLog((Definition)statement);

        ((ContainerLogger)TraceConfigurator.getInstance().getLogger()).rotate();

        return new SLResponse();
    }

    static class Definition extends AbstractDefinition {
        Definition(DSLStatement statement) {
            super(NAME, statement);
        }
    }
}
