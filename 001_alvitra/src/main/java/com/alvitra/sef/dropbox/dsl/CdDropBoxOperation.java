/*
 * Implements cd. The argument is resolved against the connection's current path, and a file system
 * opened without that path checks that the target exists, is a directory and can be listed. The
 * target is then stored as the new current path, and the reply is a prompt showing the drop box
 * name and that path. Commands such as cp open their file systems on the stored path.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 'cd' dsl operation for drop box. Changes current directory for data transfer operations.
 */
public class CdDropBoxOperation extends AbstractDropBoxConnectionOperation {
    public static final String NAME = "cd";

    public CdDropBoxOperation() {
        createDSLSyntax(NAME);
        // The path runs to the end of the command, and completion offers directories only.
        syntax.setAction("CD")
                .addParameter(new DropBoxPathParameter("path").setCompleter(new DropBoxPathCompleter(DropBoxPathCompleter.PathScope.DIRECTORIES)).setEndDelimiterToCommandEnd());

        syntax.setDescription("Changes the current directory.");
    }

    static class Definition extends AbstractSLStatement {
        private String path;

        protected Definition(String path) {
            super(NAME);
            this.path = path;
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition(dslStatement.getParameter("path").getValue());
    }

    @Override
    protected SLResponse onInvoke(SLStatement definition, MFSession session, DropBoxConnectionService dropBoxConnectionService, DropBoxAccessor dropBoxAccessor) throws Exception {
        // The current path is not given here because it is joined in by hand below; the try block
        // closes the file system.
        try (FileSystem fileSystem = dropBoxAccessor.createFileSystem(session.getOwnerName(), dropBoxConnectionService.getDropBoxPathNotation())) {
            String path = unquote(((Definition)definition).path);

            // A lone slash resets to the root; anything else is joined to the current path and
            // normalized, so current a/b with ../c gives a/c.
            Path p = path.equalsIgnoreCase("/") ? Paths.get(".") : Paths.get(dropBoxConnectionService.getCurrentPath(), path);
            p = p.normalize();

            String newDirPath = p.toString();
            // On S3 the directory is checked with a trailing slash; an empty result, which is what
            // the root normalizes to, becomes ./ first.
            if (dropBoxAccessor.isS3() && !newDirPath.endsWith("/")) {
                if (newDirPath.length() == 0) {
                    newDirPath = ".";
                }
                newDirPath += "/";
            }
            if (!fileSystem.exists(newDirPath)) {
                throw new Exception("Specified path doesn't exist.");
            }
            if (!fileSystem.isDirectory(newDirPath)) {
                throw new Exception("Specified path points to a file.");
            }

            // An empty argument passes the checks above as the current directory and is then reset
            // to the root.
            if (path.length() == 0) {
                p = Paths.get(".");
                if (p.normalize().toString().contains("..")) {
                    throw new Exception("Specified path points out of drop box location.");
                }
                path = p.normalize().toString();
                newDirPath = path;
                if (dropBoxAccessor.isS3() && !newDirPath.endsWith("/")) {
                    newDirPath += "/";
                }
            }

            // Listing happens before the path is stored, so an unreadable directory fails the
            // command and leaves the current path unchanged.
            fileSystem.list(newDirPath);

            // The root is stored as an empty current path, so the prompt shows only the drop box
            // name.
            if (newDirPath.equals(".") || newDirPath.equals("./")) {
                newDirPath = "";
            }
            dropBoxConnectionService.setCurrentPath(newDirPath);

            PromptSLResponse response = new PromptSLResponse(session.getOwnerName(), getRuntimeContext().getName(), "DropBox", dropBoxAccessor.getDropBox().getName() + (newDirPath.length() > 0 ? "/" + newDirPath : ""));
            response.setPrompt(response.getPrompt(false));

            return response;
        }
    }
}
