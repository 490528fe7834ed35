/*
 * Implements the "list logs" command, which returns a row set describing the current node's log
 * files. invoke validates the statement and checks whether full paths may be shown, then lists the
 * files through the base class and adds one row per file. Each row holds the name or canonical
 * path, the creation date, the last-modified date and the size in MB.
 */
package com.alvitra.runtime.mf.operation.trace.log;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.dispatcher.AbstractRuntimeContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.io.File;

/**
 * Operation that lists log files.
 */
public class ListLogsOperation<T extends RuntimeContext> extends AbstractLogOperation<T> {
    /**
     * Public so that ExportLogOperation can name this command as its completion source.
     */
    public static final String NAME = "list logs";

    public ListLogsOperation(boolean isMnode) {
        super(isMnode);
        createDSLSyntax(NAME);
        this.syntax.setAction("LIST LOGS");
        this.syntax.addModifier(
            (AbstractModifier)new Modifier("ABSOLUTE", false).setSyntaxHintSpace());

        addNodeModifier();

        this.syntax.setDescription(
            "Shows a list of all Trace Log files of the current node.\n" +
                "This list includes the active log file and archived log files.");
        this.syntax.setSyntaxDescription(
            "Optional parameters:\n\n" +
                "   absolute - Specifies to use absolute paths to show result." +
                getNodeParameterDescription(" "));
        this.syntax.setExamples(
            "list logs\n" +
                "list logs absolute" + getNodeExamples());
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
            throws Exception {
        Definition definition = (Definition)statement;
        checkLog(definition);

        // Runs before any file is read, so a request for absolute paths that the runtime context
        // does not allow is refused before anything is listed.
        AbstractOperation.checkFullPathAllowed(
            (AbstractRuntimeContext)callable,
            definition.absolute);

        RowSet result = new RowSet(createResultDescriptor());
        addLogFiles(definition, result);

        return new SLResponse(result);
    }

    private void addLogFiles(Definition definition, RowSet result) throws Exception {
        // Rows follow the order returned by listLogFiles.
        for(File file : listLogFiles(definition)) {
            addLogFile(file, definition.absolute, result);
        }
    }

    /**
     * Any exception while reading one file's details is swallowed, so that file simply gets no row
     * and the rest are still listed.
     */
    private static void addLogFile(File file, boolean absolute, RowSet result) {
        try {
            // The argument order must match the four columns defined in createResultDescriptor.
            addValues(
                result,
                absolute ? file.getCanonicalPath() : file.getName(),
                formatCreationDate(file),
                formatDate(file.lastModified()),
                AbstractOperation.Scale.MB.format(file.length()));
        }
        catch(Exception e) {
            // do nothing
        }
    }

    /**
     * Column order here is the order in which addLogFile passes its values.
     */
    private static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();

        addColumn(result, "Log");
        addColumn(result, "Created On");
        addColumn(result, "Last Modified On");
        addColumn(result, "Size");

        return result;
    }

    protected static class Definition extends AbstractDefinition {
        boolean absolute;

        protected Definition(DSLStatement statement) {
            super(NAME, statement);

            // The flag is true only when the ABSOLUTE modifier is present; it then selects
            // canonical paths.
            this.absolute = statement.existsModifier("ABSOLUTE");
        }
    }
}
