/*
 * Creates a directory in the dropbox, relative to the connection's current path. The constructor
 * defines MKDIR with one path parameter that runs to the end of the command. `onInvoke` unquotes
 * the path and writes it back into the `Definition`. It then refuses a path that already exists
 * and calls `mkdir` on a file system rooted at the current path.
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

public class MkdirDropBoxOperation extends AbstractDropBoxConnectionOperation {
    public static final String NAME = "mkdir";

    public MkdirDropBoxOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("MKDIR")
                .addParameter(new DropBoxPathParameter("path").setEndDelimiterToCommandEnd());
        syntax.setDescription("Creates new directory[s].");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement.getParameter("path").getValue());
    }

    @Override
    protected SLResponse onInvoke(SLStatement statement, MFSession session, DropBoxConnectionService callable, DropBoxAccessor dropBoxAccessor) throws Exception {
        try (FileSystem fileSystem = dropBoxAccessor.createFileSystemOnPath(callable.getCurrentPath(),
                session.getOwnerName(),
                callable.getDropBoxPathNotation())) {

            ((Definition) statement).path = unquote(((Definition) statement).path);

            // A file and a directory are treated alike: any existing entry with this path is
            // rejected.
            if (fileSystem.exists(((Definition) statement).path))
                throw new Exception("Specified file/directory already exist.");

            fileSystem.mkdir(((Definition) statement).path);

            return new SLResponse();
        }
    }

    static class Definition extends AbstractSLStatement {
        private String path;

        protected Definition(String path) {
            super(NAME);
            this.path = path;
        }
    }
}
