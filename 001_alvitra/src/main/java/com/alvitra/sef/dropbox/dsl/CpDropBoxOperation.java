/*
 * Implements cp. It takes a source path and a target path, each with the default path completer.
 * The file is copied through a file system opened on the connection's current path, so relative
 * names resolve from the directory set by cd.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class CpDropBoxOperation extends AbstractDropBoxConnectionOperation {
    public static final String NAME = "cp";

    public CpDropBoxOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("CP")
                .addParameter(new DropBoxPathParameter("from"))
                .addParameter(new DropBoxPathParameter("to"));

        syntax.setDescription("Copies the file.");
    }

    static class Definition extends AbstractSLStatement {
        /**
         * Raw parameter text; quotes and escaped spaces are removed by unquote only when the
         * command runs.
         */
        private final String from, to;

        protected Definition(String from, String to) {
            super(NAME);
            this.from = from;
            this.to = to;
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition(dslStatement.getParameter("from").getValue(), dslStatement.getParameter("to").getValue());
    }

    @Override
    protected SLResponse onInvoke(SLStatement definition, MFSession session, DropBoxConnectionService dropBoxConnectionService, DropBoxAccessor dropBoxAccessor) throws Exception {
        // Both arguments are unquoted first. The try block closes the file system before the empty
        // response returns, and a failed copy reaches the caller from the base invoke as a
        // FabricException.
        try (FileSystem fileSystem = dropBoxAccessor.createFileSystemOnPath(dropBoxConnectionService.getCurrentPath(), session.getOwnerName(), dropBoxConnectionService.getDropBoxPathNotation())) {
            fileSystem.copy(unquote(((Definition)definition).from), unquote(((Definition)definition).to));
        }

        return new SLResponse();
    }
}
