package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Shows the log of the last restore of the current node (Restore.log in the working directory),
 * which tells how the restore went after the session was lost at unloading the node.
 */
public class ShowRestoreLogOperation extends AbstractFrmOperation<RuntimeContext> {

    public static final String NAME = "show restore log";

    public ShowRestoreLogOperation() {
        createDSLSyntax(NAME);

        setAdministrative(true);

        syntax.setAction("SHOW RESTORE LOG");

        syntax.setDescription("Shows the log (" + RestoreNodeOperation.LOG_FILENAME + ") of the last restore of the current node.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        File logFile = new File(callable.getStartupDir(), RestoreNodeOperation.LOG_FILENAME);
        // A missing file is reported as a failed response rather than an exception.
        if (!logFile.exists()) {
            return new SLResponse("Restore log not found.", false);
        }

        RowSet result = new RowSet(createResultDescriptor("Restore Log"));
        try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                addValues(result, line);
            }
        }
        return new SLResponse(result);
    }

    public static class Definition extends AbstractSLStatement {
        public Definition() {
            super(NAME);
        }
    }
}
