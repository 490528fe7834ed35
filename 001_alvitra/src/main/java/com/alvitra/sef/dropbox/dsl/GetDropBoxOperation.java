/*
 * Copies one file out of the dropbox into the session's local file store. The constructor
 * registers the GET syntax with a `src` and a `dst` path, and `convertDslToSl` stores both raw
 * values in a `Definition`. `onInvoke` opens a file system rooted at the connection's current path
 * and unquotes both paths. It then checks that the source exists and is not a directory, and
 * resolves the destination. Finally it streams the bytes across. Every validation failure throws
 * before the output stream is created, so nothing is written locally.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dropbox.DropBoxAccessor;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileOutputStream;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.SLFilePathCompleter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;

public class GetDropBoxOperation extends AbstractDropBoxConnectionOperation {
    public static final String NAME = "get";

    public GetDropBoxOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("GET")
                .addParameter(new DropBoxPathParameter("src dropbox file").setName("src"))
                .addParameter(new DropBoxPathParameter("dst local path").setCompleter(new SLFilePathCompleter(false)).setName("dst"));
        syntax.setDescription("Gets file from drop box and saves it locally.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // Both values are stored exactly as typed, quotes included; unquoting happens later in
        // `onInvoke`.
        return new Definition(statement.getParameter("src").getValue(), statement.getParameter("dst").getValue());
    }

    @Override
    protected SLResponse onInvoke(SLStatement statement, MFSession session, DropBoxConnectionService callable, DropBoxAccessor dropBoxAccessor) throws Exception {
        // The try-with-resources closes the dropbox file system once the copy ends, whether it
        // succeeds or throws.
        try (FileSystem fileSystem = dropBoxAccessor.createFileSystemOnPath(callable.getCurrentPath(),
                session.getOwnerName(),
                callable.getDropBoxPathNotation())) {
            String src = unquote(((Definition) statement).src);
            if (!fileSystem.exists(src)) throw new Exception("Source file doesn't exist.");

            if (fileSystem.isDirectory(src)) throw new Exception("Source file is a directory.");

            String dst = ((Definition) statement).dst;

            dst = unquote(dst);

            SLFileUtils fileUtils = new SLFileUtilsFactory().create(session, dst);

            //dst names a directory - keep the source file name
            if (fileUtils.isDirectory() || dst.endsWith("/")) {
                // For example, dst "backup/" with src "reports/q1.csv" becomes "backup/q1.csv".
                dst = Paths.get(dst, new File(src).getName()).toString();
            }

            // A bare name such as "out.txt" has no parent, so the check falls back to "./", the
            // session's working directory.
            String parentDstStr = (Paths.get(dst).getParent() != null ? Paths.get(dst).getParent().toString() : "./");
            if (!fileUtils.exists(parentDstStr)) {
                throw new Exception("Destination directory doesn't exist.");
            }
            if (!fileUtils.isDirectory(parentDstStr)) {
                throw new Exception("Destination directory is not a directory.");
            }

            try (InputStream inputStream = fileSystem.open(src);
                 SLFileOutputStream outputStream = fileUtils.createSLFileOutputStream(dst)) {
                // The stream must be opened explicitly before anything is written to it.
                outputStream.open();

                // The buffer size comes from the session's transfer settings rather than a fixed
                // constant.
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, session.getSLSessionData().getTransferBufferSize());

                FileIOUtils.copy(inputStream, bufferedOutputStream);
                // The buffered wrapper is not a try resource and is never closed. Without this
                // flush, bytes still held in its buffer would be lost when `outputStream` closes.
                bufferedOutputStream.flush();
            }

            return new SLResponse();
        }
    }

    /**
     * Carries the unparsed `src` and `dst` strings from parsing to invocation; they may still be
     * quoted.
     */
    static class Definition extends AbstractSLStatement {
        private final String src;
        private final String dst;

        protected Definition(String src, String dst) {
            super(NAME);
            this.src = src;
            this.dst = dst;
        }
    }
}
