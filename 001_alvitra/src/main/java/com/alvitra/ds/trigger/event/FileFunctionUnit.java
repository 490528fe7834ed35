/*
 * Exposes the scripting language's file functions as entries of a single function unit of type
 * FILE. These cover copy, move, rename and delete, ZIP and GZIP packing, listing, size and
 * existence checks, line counting, extracting a line range and splitting a file into slices. Each
 * entry is an inner class that reports its name, metadata, argument token codes and static return
 * type, and computes its value in getResult from already evaluated arguments and the session. Most
 * entries unslash a path, pass it through SessionData.checkDataspaceFileAccess and then ask a
 * fresh FileSystemProvider for a FileSystem matching that path, so Dropbox URLs and local paths go
 * through the same calls. Copy, move, rename and delete stream Dropbox paths directly and
 * otherwise delegate to a FileActionStrategy that receives the shared transaction log directory.
 * Failures surface as DataspaceException, and entries without a value return a new Void object.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.info.HelpRegistry;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.GzipUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.lib.utils.Utils;
import com.alvitra.lib.utils.ZipUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.evtrigger.file.CopyFileActionStrategy;
import com.alvitra.sef.evtrigger.file.DeleteFileActionStrategy;
import com.alvitra.sef.evtrigger.file.FileActionStrategy;
import com.alvitra.sef.evtrigger.file.MoveFileActionStrategy;
import com.alvitra.sef.evtrigger.file.RenameFileActionStrategy;
import com.alvitra.sef.evtrigger.function.expression.function.FileFunctionsUnit;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.tools.lexer.BufferUtils;
import com.alvitra.tools.lexer.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FileFunctionUnit extends FunctionUnit {
    /**
     * Transaction log directory handed to every strategy built in this unit. It is read once, when
     * the class loads, from the system property EVFSDaemon.txlog.dir and falls back to the
     * relative path ".txlog", so setting the property afterwards has no effect.
     */
    private static final String tempDir = System.getProperty("EVFSDaemon.txlog.dir", ".txlog");

    /**
     * Registers one instance of each of the 18 entry classes under FunctionsUnitType.FILE. Because
     * the entries are inner classes, each is bound to this unit instance, and entries that keep a
     * metadata field build it once here.
     */
    FileFunctionUnit() {
        super(FunctionsUnitType.FILE);
        addEntry(new CopyFileUnitEntry());
        addEntry(new MoveFileUnitEntry());
        addEntry(new RenameFileUnitEntry());
        addEntry(new DeleteFileUnitEntry());
        addEntry(new ZipFileUnitEntry());
        addEntry(new UnzipFileUnitEntry());
        addEntry(new CreateFileFunctionUnitEntry());
        addEntry(new CreateDirectoryFunctionUnitEntry());
        addEntry(new SizeFileUnitEntry());
        addEntry(new ListUnitEntry());
        addEntry(new ListDirsUnitEntry());
        addEntry(new LineCountFileUnitEntry());
        addEntry(new ExistsFunctionUnitEntry());
        addEntry(new GzipFileUnitEntry());
        addEntry(new GunzipFileUnitEntry());
        addEntry(new ExtractFilePartUnitEntry());
        addEntry(new SplitFileUnitEntry());
        addEntry(new ListZipEntriesUnitEntry());
    }

    /**
     * Base for the file functions whose local work is done by a FileActionStrategy. Subclasses
     * only build the strategy in createStrategy; getResult gives it the session's event datagram
     * factory, runs it and turns an unsuccessful outcome into a DataspaceException.
     */
    abstract class AbstractTransactionalFileFunctionUnitEntry extends AbstractFunctionUnitEntry {
        // Parser token codes describing the argument list
        @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    774,
                    788,
                    772
            };
        }

        /**
         * The static type is SQL_ALL_TYPES, the same type the other value-less entries in this
         * unit report; at run time the value is a Void object.
         */
        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            try {
                // The strategy is built from the raw argument array before anything else happens,
                // so a target argument that is not a String fails inside createStrategy, through
                // checkArgumentType, before any file is touched.
                FileActionStrategy trigger = createStrategy(args);
                trigger.setDatagramFactory(session.sessionContext.eventDatagramFactory);
                if (args[0] instanceof String) {
                    // A plain path string as first argument becomes the strategy's source path
                    // after unslashing, and the action then runs with no datagram.
                    trigger.setSourceFilePath(BufferUtils.unslashPath((String) args[0]));
                    trigger.invokeAction(null);
                } else {
                    if (!(args[0] instanceof ImmutableEventDatagram)) {
                        // A first argument that is neither a String nor an ImmutableEventDatagram
                        // is rejected, with the function name from getName in the message.
                        throw new DataspaceException("Invalid argument is passed to '" + getName() + "'.");
                    }
                    trigger.invokeAction((ImmutableEventDatagram) args[1]);
                }
                // Strategies report failure through isSuccessed rather than by throwing, so the
                // outcome has to be checked here. When the strategy gives no error message, a
                // generic text is used instead, so the exception never carries a null message.
                if (!trigger.isSuccessed()) {
                    String errorMsg;
                    if (trigger.getErrorMessage() != null) {
                        errorMsg = trigger.getErrorMessage();
                    } else {
                        errorMsg = "File function failed.";
                    }
                    throw new DataspaceException(errorMsg);
                }
            } catch (FabricEventException exception) {
                // A FabricEventException raised while the strategy runs is wrapped and kept as the
                // cause.
                throw new DataspaceException("Failed to evaluate function.", exception);
            }
            // Returns a new Void object rather than null to stand for "no value".
            return new com.alvitra.sdo.sys.Void();
        }

        /**
         * Called once per getResult with the raw argument array. Implementations read whatever
         * they need, such as the target path at index 1, directly from it.
         */
        protected abstract FileActionStrategy createStrategy(Object[] args);
    }

    /**
     * copy(source, target). Dropbox paths are copied by streaming; every other pair goes through a
     * CopyFileActionStrategy.
     */
    class CopyFileUnitEntry extends AbstractTransactionalFileFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return FileFunctionsUnit.CopyFunction.metadata;
        }

        @Override
        public String getName() {
            return "copy";
        }

        @Override
        protected FileActionStrategy createStrategy(Object[] args) {
            // checkArgumentType makes sure the target at index 1 is a String before it is
            // unslashed. Copy, move and rename all pass false as the third strategy argument.
            String fileName = checkArgumentType(args, 1, String.class);
            return new CopyFileActionStrategy(
                    BufferUtils.unslashPath(fileName),
                    tempDir,
                    false);
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            // Both paths are unslashed and then passed through the access check before the Dropbox
            // test, so the test and the streaming both use the paths the check returns.
            String sourceFile = BufferUtils.unslashPath((String) args[0]);
            String targetFile = BufferUtils.unslashPath((String) args[1]);

            sourceFile = SessionData.checkDataspaceFileAccess(session, sourceFile);
            targetFile = SessionData.checkDataspaceFileAccess(session, targetFile);
            // If either side is a Dropbox URL, the bytes go from a file system chosen for the
            // source into one chosen for the target. A local-to-Dropbox copy and a
            // Dropbox-to-local copy therefore share this code.
            if (DropBoxUtils.isDropBoxURL(sourceFile) || DropBoxUtils.isDropBoxURL(targetFile)) {
                FileSystem sourceFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(
                        session,
                        sourceFile);
                FileSystem targetFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(
                        session,
                        targetFile);
                // Try-with-resources closes both streams even when the copy fails. IOException and
                // UtilitiesException from the copy are each wrapped in DataspaceException.
                try (InputStream inputStream = sourceFileSystem.open(sourceFile);
                     OutputStream outputStream = targetFileSystem.create(targetFile)) {
                    FileIOUtils.copy(inputStream, outputStream);
                } catch (IOException e) {
                    throw new DataspaceException(e);
                } catch (UtilitiesException e) {
                    throw new DataspaceException(e);
                }
                return new com.alvitra.sdo.sys.Void();
            }
            // Neither path is a Dropbox URL: fall back to the strategy route, which gets the
            // original args array.
            return super.getResult(session, args, nodes);
        }
    }

    /**
     * move(source, target). For Dropbox paths this is a streamed copy followed by deleting the
     * source; other paths use a MoveFileActionStrategy.
     */
    class MoveFileUnitEntry extends AbstractTransactionalFileFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return FileFunctionsUnit.MoveFunction.metadata;
        }

        @Override
        public String getName() {
            return "move";
        }

        @Override
        protected FileActionStrategy createStrategy(Object[] args) {
            String fileName = checkArgumentType(args, 1, String.class);
            // Same construction as copy, differing only in the strategy class, so the log
            // directory and flag stay consistent across the three two-path functions.
            return new MoveFileActionStrategy(
                    BufferUtils.unslashPath(fileName),
                    tempDir,
                    false);
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            String sourceFile = BufferUtils.unslashPath((String) args[0]);
            String targetFile = BufferUtils.unslashPath((String) args[1]);

            sourceFile = SessionData.checkDataspaceFileAccess(session, sourceFile);
            targetFile = SessionData.checkDataspaceFileAccess(session, targetFile);
            // On the Dropbox route the move is not atomic. The content is copied first, and the
            // source is deleted only after that succeeds.
            if (DropBoxUtils.isDropBoxURL(sourceFile) || DropBoxUtils.isDropBoxURL(targetFile)) {
                FileSystem sourceFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(
                        session,
                        sourceFile);
                FileSystem targetFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(
                        session,
                        targetFile);
                try (InputStream inputStream = sourceFileSystem.open(sourceFile);
                     OutputStream outputStream = targetFileSystem.create(targetFile)) {
                    FileIOUtils.copy(inputStream, outputStream);
                } catch (IOException e) {
                    throw new DataspaceException(e);
                } catch (UtilitiesException e) {
                    throw new DataspaceException(e);
                }
                try {
                    // This runs only after the try-with-resources block has closed both streams,
                    // so the target is completely written before the source goes. If the copy
                    // throws, the source is never deleted. If this delete throws, the target
                    // already exists while the source is still there.
                    sourceFileSystem.delete(sourceFile, false);
                } catch (IOException e) {
                    throw new DataspaceException(e);
                }

                return new com.alvitra.sdo.sys.Void();
            }
            return super.getResult(session, args, nodes);
        }
    }


    /**
     * rename(source, target). Other paths use a RenameFileActionStrategy; on the Dropbox route it
     * does exactly what move does.
     */
    class RenameFileUnitEntry extends AbstractTransactionalFileFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return FileFunctionsUnit.RenameFunction.metadata;
        }

        @Override
        public String getName() {
            return "rename";
        }

        @Override
        protected FileActionStrategy createStrategy(Object[] args) {
            String fileName = checkArgumentType(args, 1, String.class);
            // Only the strategy class sets rename apart from move on the non-Dropbox route; the
            // target path and the shared log directory are passed the same way.
            return new RenameFileActionStrategy(
                    BufferUtils.unslashPath(fileName),
                    tempDir,
                    false);
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            String sourceFile = BufferUtils.unslashPath((String) args[0]);
            String targetFile = BufferUtils.unslashPath((String) args[1]);

            sourceFile = SessionData.checkDataspaceFileAccess(session, sourceFile);
            targetFile = SessionData.checkDataspaceFileAccess(session, targetFile);
            // For Dropbox paths, rename is done as a copy into the new path followed by a delete
            // of the old one, with false as the delete's second argument, just as in move.
            if (DropBoxUtils.isDropBoxURL(sourceFile) || DropBoxUtils.isDropBoxURL(targetFile)) {
                FileSystem sourceFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(
                        session,
                        sourceFile);
                FileSystem targetFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(
                        session,
                        targetFile);
                try (InputStream inputStream = sourceFileSystem.open(sourceFile);
                     OutputStream outputStream = targetFileSystem.create(targetFile)) {
                    FileIOUtils.copy(inputStream, outputStream);
                } catch (IOException e) {
                    throw new DataspaceException(e);
                } catch (UtilitiesException e) {
                    throw new DataspaceException(e);
                }
                try {
                    // Reached only after the target has been fully written and closed. A failure
                    // here leaves both the old and the new file in place.
                    sourceFileSystem.delete(sourceFile, false);
                } catch (IOException e) {
                    throw new DataspaceException(e);
                }

                return new com.alvitra.sdo.sys.Void();
            }
            return super.getResult(session, args, nodes);
        }
    }


    /**
     * delete(path) takes one path. Its strategy needs no target, so it is built without looking at
     * the arguments.
     */
    class DeleteFileUnitEntry extends AbstractTransactionalFileFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return FileFunctionsUnit.DeleteFunction.metadata;
        }

        @Override
        public String getName() {
            return "delete";
        }

        @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    772
            };
        }

        @Override
        protected FileActionStrategy createStrategy(Object[] args) {
            // The args array is ignored here, unlike copy, move and rename, which read their
            // target from index 1.
            return createStrategy();
        }

        protected FileActionStrategy createStrategy() {
            // Gets only the log directory and the same false flag the other strategies receive.
            return new DeleteFileActionStrategy(tempDir, false);
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            String sourceFile = BufferUtils.unslashPath((String) args[0]);

            sourceFile = SessionData.checkDataspaceFileAccess(session, sourceFile);
            // A Dropbox URL is deleted directly through its file system, with true as the second
            // argument where move and rename pass false. Any other path goes through the strategy.
            if (DropBoxUtils.isDropBoxURL(sourceFile)) {
                FileSystem sourceFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(
                        session,
                        sourceFile);
                try {
                    sourceFileSystem.delete(sourceFile, true);
                } catch (IOException e) {
                    throw new DataspaceException(e);
                }

                return new com.alvitra.sdo.sys.Void();
            }
            return super.getResult(session, args, nodes);
        }
    }

    /**
     * size(path) returns the size reported by the path's file system, typed as LONG.
     */
    class SizeFileUnitEntry extends AbstractFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return FileFunctionsUnit.SizeFunction.metadata;
        }

       @Override
        public String getName() {
            return "size";
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.LONG;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            String filepath = BufferUtils.unslashPath((String) args[0]);
            // The access-checked path is used both to choose the file system and for the size
            // query.
            filepath = SessionData.checkDataspaceFileAccess(session, filepath);
            FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance())
                    .createFileSystem(session, filepath);
            try {
                // Existence is checked first, so a missing file fails with a DataspaceException
                // that names the checked path.
                if (!fileSystem.exists(filepath)) {
                    throw new DataspaceException("File '" + filepath + "' doesn't exist.");
                }
                // IOException from either the existence check or the size query is wrapped in
                // DataspaceException.
                return fileSystem.getSize(filepath);
            } catch (IOException e) {
                throw new DataspaceException(e);
            }
        }
    }

    /**
     * list(directory, recursive?) returns the listing produced by the directory's file system,
     * typed as OTHER.
     */
    class ListUnitEntry extends AbstractFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            // The metadata is built anew on every call. It marks recursive as optional and appends
            // the shared Dropbox help text for the directory argument.
            return new FunctionMetaData(
                    "list",
                    TypeFactory.LIST,
                    FunctionMetaData.Arguments.builder()
                            .add("directory", TypeFactory.STRING, "directory to list")
                            .addOptional("recursive", TypeFactory.BOOLEAN, "recursive or not")
                            .build(),
                    "Gets file list.\n\n" + HelpRegistry.dropboxHelp("Directory ")
            );
        }

       @Override
        public String getName() {
            return "list";
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    842,
                    2,
                    774,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.OTHER;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            String filepath = BufferUtils.unslashPath((String) args[0]);

            filepath = SessionData.checkDataspaceFileAccess(session, filepath);

            boolean recursive;
            // An omitted recursive argument arrives as null and means non-recursive. Any other
            // value is cast to Boolean, so a non-boolean value throws ClassCastException.
            if (args[1] == null) {
                recursive = false;
            } else {
                recursive = (Boolean) args[1];
            }

            FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance())
                    .createFileSystem(session, filepath);
            try {
                // A missing directory is reported before listing, with the same "File ... doesn't
                // exist" wording used for files.
                if (!fileSystem.exists(filepath)) {
                    throw new DataspaceException("File '" + filepath + "' doesn't exist.");
                }

                // The list object is returned exactly as the file system produced it, with no
                // copying or filtering.
                return fileSystem.list(filepath, recursive);
            } catch (IOException e) {
                throw new DataspaceException(e);
            }
        }
    }


    /**
     * listDirs(directory, recursive?) works like list but keeps only entries whose isDirectory is
     * true.
     */
    class ListDirsUnitEntry extends AbstractFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return new FunctionMetaData(
                    "listDirs",
                    TypeFactory.LIST,
                    FunctionMetaData.Arguments.builder()
                            .add("directory", TypeFactory.STRING, "directory to list")
                            .addOptional("recursive", TypeFactory.BOOLEAN, "recursive or not")
                            .build(),
                    "Gets directory list.\n\n" + HelpRegistry.dropboxHelp("Directory ")
            );
        }

       @Override
        public String getName() {
            return "listDirs";
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    842,
                    2,
                    774,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.OTHER;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            String filepath = BufferUtils.unslashPath((String) args[0]);

            filepath = SessionData.checkDataspaceFileAccess(session, filepath);

            boolean recursive;
            // Same default as list: null means non-recursive.
            if (args[1] == null) {
                recursive = false;
            } else {
                recursive = (Boolean) args[1];
            }

            FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance())
                    .createFileSystem(session, filepath);
            try {
                if (!fileSystem.exists(filepath)) {
                    throw new DataspaceException("File '" + filepath + "' doesn't exist.");
                }

                // The listing is filtered to directories and copied into a new ArrayList, so
                // callers always get an ArrayList. For example, entries a, b.txt and c, where a
                // and c are directories, give [a, c] in listing order. With recursive true, nested
                // directories are included if the file system lists them.
                return new ArrayList<>(fileSystem.list(filepath, recursive)
                        .stream()
                        .filter((i) -> i.isDirectory())
                        .collect(Collectors.toList()));
            } catch (IOException e) {
                throw new DataspaceException(e);
            }
        }
    }


    /**
     * listZipEntries(zipFile) lists the entries of a ZIP archive without extracting it, reading
     * through the archive path's file system.
     */
    class ListZipEntriesUnitEntry extends AbstractFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return new FunctionMetaData(
                    "ListZipEntries",
                    TypeFactory.LIST,
                    FunctionMetaData.Arguments.builder()
                            .add("zipFile", TypeFactory.STRING, "ZIP file path")
                            .build(),
                    "Gets ZIP files without extraction.\n\n" + HelpRegistry.dropboxHelp("File ")
            );
        }

       @Override
        public String getName() {
            return "listZipEntries";
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.OTHER;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            try {
                // The whole body is inside the try, so an IOException from the existence check or
                // from reading the archive becomes a DataspaceException.
                String filepath = BufferUtils.unslashPath((String) args[0]);

                filepath = SessionData.checkDataspaceFileAccess(session, filepath);

                FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance())
                        .createFileSystem(session, filepath);

                if (!fileSystem.exists(filepath)) {
                    throw new DataspaceException("File '" + args[0] + "' doesn't exist.");
                }

                // ZipUtils gets the checked path together with the file system chosen for it, so
                // Dropbox archives are read the same way as local ones.
                return ZipUtils.listZipFileEntries(filepath, fileSystem);
            } catch (IOException e) {
                // Only the message of the IOException is kept; the exception itself is not
                // attached as a cause.
                throw new DataspaceException("Failed to evaluate function. " + "Cause: " + e.getMessage());
            }
        }

    }


    /**
     * lineCount(path, charset?, linesToAnalyze?) counts the lines of a text file and returns the
     * count as LONG.
     */
    class LineCountFileUnitEntry extends AbstractFunctionUnitEntry {

        @Override
        public FunctionMetaData getMetaData() {
            return FileFunctionsUnit.LineCountFunction.metadata;
        }

       @Override
        public String getName() {
            return "lineCount";
        }

       @Override
        public short[] getParameters() {
            return new short[] {
                    786,
                    788,
                    842,
                    2,
                    774,
                    788,
                    842,
                    2,
                    774,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.LONG;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            // The path is built with Paths.get after unslashing and turned back into a string when
            // the stream is opened. Reading goes through SessionData.createFileInputStream rather
            // than a FileSystem.
            Path path = Paths.get(BufferUtils.unslashPath((String) args[0]));

            Charset charset = StandardCharsets.UTF_8;
            // The optional arguments are checked by array length and type, so a missing slot or a
            // null value keeps the UTF-8 default. An unknown charset name makes Charset.forName
            // throw before the stream is opened.
            if (args.length >= 2 && args[1] instanceof String) {
                charset = Charset.forName((String) args[1]);
            }

            long lineCountToAnalyze = 0L;
            // The third argument defaults to 0 and is handed unchanged to getFileCharactersInfo.
            // Any Number is accepted and truncated to long.
            if (args.length >= 3 && args[2] instanceof Number) {
                lineCountToAnalyze = ((Number) args[2]).longValue();
            }

            // A single-element array is handed to createFileInputStream; its first element is read
            // afterwards and passed on as the length.
            long[] length = new long[1];
            try (InputStream inputStream = SessionData.createFileInputStream(session, path.toString(), false, true, length)) {
                return FileUtils.getFileCharactersInfo(inputStream, charset, lineCountToAnalyze, length[0]).getLinesCount();
            } catch (Exception ex) {
                // Any Exception from opening, reading or closing is reported as "IO error:" plus
                // its message; the original exception is not attached.
                throw new DataspaceException("IO error:" + ex.getMessage());
            }
        }

    }


    /**
     * zip(source, resultZip) compresses the source into a ZIP archive through ZipUtils.
     */
    class ZipFileUnitEntry extends AbstractFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return FileFunctionsUnit.ZipFunction.metadata;
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    774,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

       @Override
        public String getName() {
            return "zip";
        }

        protected FileActionStrategy createStrategy(Object[] args) {
            return null;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            try {
                // Both arguments are checked to be Strings, unslashed and access-checked. Each
                // path then gets its own FileSystem, so the source and the archive are resolved
                // independently.
                String sourcePath = BufferUtils.unslashPath(checkArgumentType(args, 0, String.class));
                String resultPath = BufferUtils.unslashPath(checkArgumentType(args, 1, String.class));

                sourcePath = SessionData.checkDataspaceFileAccess(session, sourcePath);
                resultPath = SessionData.checkDataspaceFileAccess(session, resultPath);

                ZipUtils.compress(sourcePath, resultPath,
                        new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, sourcePath),
                        new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, resultPath)
                );
            } catch (IOException exception) {
                // Only the IOException message reaches the script error.
                throw new DataspaceException("Failed to evaluate function. " + "Cause: " + exception.getMessage());
            }
            return new com.alvitra.sdo.sys.Void();
        }
    }


    /**
     * unzip(zipFile, resultFolder) extracts an archive into a folder through ZipUtils.
     */
    class UnzipFileUnitEntry extends AbstractFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return FileFunctionsUnit.UnzipFunction.metadata;
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    774,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

       @Override
        public String getName() {
            return "unzip";
        }

        protected FileActionStrategy createStrategy(Object[] args) {
            return null;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            try {
                // Same preparation as zip: type check, unslash, access check, and a separate file
                // system for the archive and for the destination folder.
                String sourceFile = BufferUtils.unslashPath(checkArgumentType(args, 0, String.class));
                String resultFolder = BufferUtils.unslashPath(checkArgumentType(args, 1, String.class));

                sourceFile = SessionData.checkDataspaceFileAccess(session, sourceFile);
                resultFolder = SessionData.checkDataspaceFileAccess(session, resultFolder);

                ZipUtils.extract(sourceFile,
                        resultFolder,
                        new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session,
                                sourceFile),
                        new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session,
                                resultFolder));
            } catch (IOException exception) {
                // As with zip, only the IOException message is kept.
                throw new DataspaceException("Failed to evaluate function. " + "Cause: " + exception.getMessage());
            }
            return new com.alvitra.sdo.sys.Void();
        }
    }


    /**
     * gzip(sourceFile, resultFile) compresses a single file into a GZIP file through GzipUtils.
     */
    class GzipFileUnitEntry extends AbstractFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            // The metadata is built on each call and declares VOIDTYPE as the result, in line with
            // the Void object that getResult returns.
            return new FunctionMetaData(
                    "gzip",
                    TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments.builder()
                            .add("sourceFile", TypeFactory.STRING, "source file path")
                            .add("resultFile", TypeFactory.STRING, "result gzip file path")
                            .build(),
                    "Compresses file 'sourceFile' and creates GZIP archive.\n\n" + HelpRegistry.dropboxHelp("Files ")
            );
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    774,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

       @Override
        public String getName() {
            return "gzip";
        }

        protected FileActionStrategy createStrategy(Object[] args) {
            return null;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            try {
                // Arguments are type-checked as Strings before unslashing, so a non-string
                // argument fails before any file system is created.
                String sourceFile = BufferUtils.unslashPath(checkArgumentType(args, 0, String.class));
                String resultFile = BufferUtils.unslashPath(checkArgumentType(args, 1, String.class));

                sourceFile = SessionData.checkDataspaceFileAccess(session, sourceFile);
                resultFile = SessionData.checkDataspaceFileAccess(session, resultFile);

                GzipUtils.compress(sourceFile,
                        resultFile,
                        new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session,
                                sourceFile),
                        new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session,
                                resultFile));
            } catch (IOException exception) {
                throw new DataspaceException("Failed to evaluate function. " + "Cause: " + exception.getMessage());
            }
            return new com.alvitra.sdo.sys.Void();
        }
    }


    /**
     * gunzip(sourceFile, resultFile) decompresses a GZIP file into a target file through
     * GzipUtils.
     */
    class GunzipFileUnitEntry extends AbstractFunctionUnitEntry {
        @Override
        public FunctionMetaData getMetaData() {
            return new FunctionMetaData(
                    "gunzip",
                    TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments.builder()
                            .add("sourceFile", TypeFactory.STRING, "source GZIP file path")
                            .add("resultFile", TypeFactory.STRING, "result file")
                            .build(),
                    "Uncompresses file 'sourceFile' and extracts it to 'resultFile'.\n\n" + HelpRegistry.dropboxHelp("Files ")
            );
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    774,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

       @Override
        public String getName() {
            return "gunzip";
        }

        protected FileActionStrategy createStrategy(Object[] args) {
            return null;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            try {
                // Same preparation as gzip. The source and result paths may point at different
                // file systems, because each gets its own.
                String sourceFile = BufferUtils.unslashPath(checkArgumentType(args, 0, String.class));
                String resultFile = BufferUtils.unslashPath(checkArgumentType(args, 1, String.class));

                sourceFile = SessionData.checkDataspaceFileAccess(session, sourceFile);
                resultFile = SessionData.checkDataspaceFileAccess(session, resultFile);

                GzipUtils.extract(sourceFile,
                        resultFile,
                        new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session,
                                sourceFile),
                        new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session,
                                resultFile));
            } catch (IOException exception) {
                throw new DataspaceException("Failed to evaluate function. " + "Cause: " + exception.getMessage());
            }
            return new com.alvitra.sdo.sys.Void();
        }
    }


    /**
     * Shared handling for createFile and createDirectory. It takes a path and an optional
     * permission string, refuses the two cache directories for non-Dropbox paths, parses the
     * permissions and then calls doAction.
     */
    abstract class AbstractCreateFileDirectoryFunctionUnitEntry extends AbstractFunctionUnitEntry {
       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    842,
                    2,
                    774,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            String path = BufferUtils.unslashPath((String) args[0]);
            String permissions = null;
            // The permission string is read only when a second slot exists. It stays null when the
            // slot is missing or holds null, and null is passed on to doAction unchanged.
            if (args.length > 1) {
                permissions = (String) args[1];
            }

            // doAction works on the checked path; the original path is kept for error messages.
            String securePath = SessionData.checkDataspaceFileAccess(session, path);

            // Cannot create/delete files/directories in ".dscache" and ".tfcache"
            if (!DropBoxUtils.isDropBoxURL(securePath)) {
                Path securePathPath = Paths.get(securePath);
                // Both cache directories are resolved against the process working directory.
                // Path.startsWith compares whole name elements: with working directory /work,
                // /work/.dscache/a is refused, but /work/.dscache2/a is not.
                Path dscahePathPath = Paths.get(".dscache").normalize().toAbsolutePath();
                Path tfcachePathPath = Paths.get(".tfcache").normalize().toAbsolutePath();

                if (securePathPath.startsWith(dscahePathPath)
                        || securePathPath.startsWith(tfcachePathPath)) {
                    // The refusal happens before permissions are parsed, so a bad permission
                    // string is not reported for a refused path.
                    throw com.alvitra.ds.error.Error.error(457,
                            "It is not allowed to create/delete files/directories in .dscache and .tfcache.");
                }
            }

            FilePermissions filePermissions = null;
            // Permissions are parsed only when given. The metadata describes the format as
            // -rwxrwxrwx, and parsing is left entirely to FilePermissions.parse.
            if (permissions != null) {
                filePermissions = FilePermissions.parse(permissions);
            }

            doAction(session, path, securePath, filePermissions);
            return new com.alvitra.sdo.sys.Void();
        }

        /**
         * Implementations perform the actual creation on securePath. They should report failures
         * with originalPath, which is what the script passed.
         */
        protected abstract void doAction(Session session, String originalPath, String securePath,
                                         FilePermissions filePermissions);
    }


    /**
     * exists(path) returns the file system's answer for the checked path, so a missing file gives
     * a false result rather than an error.
     */
    class ExistsFunctionUnitEntry extends AbstractFunctionUnitEntry {
        /**
         * Built once when the entry is constructed, unlike list and gzip, which rebuild their
         * metadata on each getMetaData call.
         */
        public final FunctionMetaData metadata = createMetaData();

        private FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "exists",
                    TypeFactory.BOOLEAN,
                    FunctionMetaData.Arguments.builder()
                            .add("path", TypeFactory.STRING, "file path")
                            .build(),
                    "Check if specified file or directory exists.\n\n" + HelpRegistry.dropboxHelp("File path ")
            );
        }

       @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

       @Override
        public String getName() {
            return "exists";
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    772
            };
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_BOOLEAN;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            String filepath = BufferUtils.unslashPath((String) args[0]);
            filepath = SessionData.checkDataspaceFileAccess(session, filepath);
            try {
                return new FileSystemProvider(RuntimeContext.getInstance())
                        .createFileSystem(session, filepath)
                        .exists(filepath);
            } catch (IOException e) {
                // Only IOException is wrapped; the boolean result is returned as produced.
                throw new DataspaceException(e);
            }
        }
    }


    /**
     * createDirectory(path, permission?) creates a directory through the path's file system.
     */
    class CreateDirectoryFunctionUnitEntry extends AbstractCreateFileDirectoryFunctionUnitEntry {
        /**
         * Built once per entry instance at construction and returned by getMetaData.
         */
        public final FunctionMetaData metadata = createMetaData();

        private FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "createDirectory",
                    TypeFactory.STRING,
                    FunctionMetaData.Arguments.builder()
                            .add("path", TypeFactory.STRING, "file path")
                            .addOptional("permission", TypeFactory.STRING, "permission in format -rwxrwxrwx")
                            .build(),
                    "Creates directory on specified path with specified permissions. "
                            + "If permission not specified default will be used.\n\n" + HelpRegistry.dropboxHelp("Path ")
            );
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

       @Override
        public String getName() {
            return "createDirectory";
        }

       @Override
        protected void doAction(Session session, String originalPath, String securePath,
                FilePermissions filePermissions) {
            try {
                // mkdir gets either the parsed permissions or null. The help text says a default
                // is used when no permission is given.
                new FileSystemProvider(RuntimeContext.getInstance())
                        .createFileSystem(session, securePath)
                        .mkdir(securePath, filePermissions);
            } catch (IOException exception) {
                // The message names the original path and uses exception.toString, so the
                // exception class name appears in the text along with its message.
                throw new DataspaceException("Failed to create directory '" +
                        originalPath + "'. " + "Cause: " + exception.toString());
            }
        }
    }


    /**
     * createFile(path, permission?) creates an empty file through the path's file system, using
     * the same validation as createDirectory.
     */
    class CreateFileFunctionUnitEntry extends AbstractCreateFileDirectoryFunctionUnitEntry {
        public final FunctionMetaData metadata = createMetaData();

        private FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "createFile",
                    TypeFactory.STRING,
                    FunctionMetaData.Arguments.builder()
                            .add("path", TypeFactory.STRING, "directory path")
                            .addOptional("permission", TypeFactory.STRING, "permission in format -rwxrwxrwx")
                            .build(),
                    "Creates file on specified path with specified permissions. "
                            + "If permission not specified default will be used.\n\n" + HelpRegistry.dropboxHelp("Path ")
            );
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

       @Override
        public String getName() {
            return "createFile";
        }

       @Override
        protected void doAction(Session session, String originalPath, String securePath,
                FilePermissions filePermissions) {
            try {
                FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance())
                        .createFileSystem(session, securePath);
                // createNewFile gets the checked path and the parsed permissions, or null when
                // none were given.
                fileSystem.createNewFile(securePath, filePermissions);
            } catch (IOException exception) {
                throw new DataspaceException("Failed to file '" +
                        originalPath + "'. " + "Cause: " + exception.toString());
            }
        }
    }


    /**
     * extractFilePart(source, target, startLine, endLine, charset?) copies a range of lines from
     * one file into another.
     */
    class ExtractFilePartUnitEntry extends AbstractFunctionUnitEntry {
        public final FunctionMetaData metadata = createMetaData();

        private FunctionMetaData createMetaData() {
            return new FunctionMetaData(
                    "extractFilePart",
                    TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments.builder()
                            .add("sourceFile", TypeFactory.STRING, "source file path")
                            .add("targetFile", TypeFactory.STRING, "target file path")
                            .add("startLine", TypeFactory.INT, "start line starting at 1")
                            .add("endLine", TypeFactory.INT, "end line including")
                            .addOptional("charset", TypeFactory.STRING, "charset")
                            .build(),
                    "Reads sources file from start line to end line and writes to target file.\n\n" + HelpRegistry.dropboxHelp("Files ")
            );
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

       @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    774,
                    788,
                    774,
                    788,
                    774,
                    788,
                    842,
                    2,
                    774,
                    788,
                    772
            };
        }

       @Override
        public String getName() {
            return "extractFilePart";
        }

       @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

       @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            try {
                String sourceFile = BufferUtils.unslashPath((String) args[0]);
                String targetFile = BufferUtils.unslashPath((String) args[1]);
                // Line bounds accept any Number and are truncated to long. A null or non-numeric
                // value throws, and the catch below reports it.
                long startLine = ((Number) args[2]).longValue();
                long endLine = ((Number) args[3]).longValue();

                Charset charset = StandardCharsets.UTF_8;
                // An optional fifth argument selects the charset; otherwise UTF-8 is used for both
                // counting and extraction.
                if (args.length > 4 && args[4] instanceof String) {
                    charset = Charset.forName((String) args[4]);
                }

                // Negative line numbers count back from the end of the file
                if (startLine < 0 || endLine < 0) {
                    // The source is read once in full just to count its lines, then opened again
                    // below for the extraction. When both bounds are zero or positive, this pass
                    // is skipped. Example: 100 lines, startLine -10, endLine -1 gives 90 and 99.
                    // Zero is not negative, so it is left unchanged.
                    try (InputStream inputStream = SessionData.createFileInputStream(session, sourceFile, false, true, null)) {
                        long totalLinesCount = FileUtils.getFileCharactersInfo(inputStream, charset).getLinesCount();

                        if (startLine < 0) {
                            startLine = totalLinesCount + startLine;
                        }

                        if (endLine < 0) {
                            endLine = totalLinesCount + endLine;
                        }
                    }
                }


                // Source and target are opened together in one try-with-resources, so both are
                // closed when extraction ends or fails.
                try (InputStream inputStream = SessionData.createFileInputStream(session, sourceFile, false, true, null);
                     OutputStream outputStream = SessionData.createFileOutputStream(session, targetFile, false, false)
                ) {
                    FileUtils.extractFilePart(inputStream, outputStream, startLine, endLine, charset);
                }
            } catch (Exception exception) {
                // Every failure, from casts and charset names to IO errors, becomes one
                // DataspaceException. Its text comes from
                // Utils.formatExceptionWithUnrepeatedCauses.
                throw new DataspaceException("Failed to extract file part: " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            }
            return new com.alvitra.sdo.sys.Void();
        }
    }

    /**
     * splitFile(source, targets, preserveFirstLine, slices, suffixId, slicesToWrite, charset?)
     * cuts a text file into slices and returns the total line count.
     */
    class SplitFileUnitEntry extends AbstractFunctionUnitEntry {
        public final FunctionMetaData metadata = createMetaData();

        private FunctionMetaData createMetaData() {
            // The metadata declares targetFileDirectory as accepting either a STRING or a LIST.
            // The samples show both forms: a list of Dropbox roots and a single local directory.
            return new FunctionMetaData(
                    "splitFile",
                    TypeFactory.LONG,
                    FunctionMetaData.Arguments.builder()
                            .add("sourceFile", TypeFactory.STRING, "source file path")
                            .add("targetFileDirectory", TypeFactory.STRING, TypeFactory.LIST, "target file directory or directories")
                            .add("preserveFirstLine", TypeFactory.BOOLEAN, "write first line to each file")
                            .add("numberOfSlices", TypeFactory.INT, "number of slices")
                            .add("suffixId", TypeFactory.STRING, "suffix id")
                            .add("slicesToWrite", TypeFactory.STRING, "number of slices to write")
                            .addOptional("charset", TypeFactory.STRING, "charset")
                            .build(),
                    "Splits file to specified number of slices and writes to the to specified target directory or directories.\n\n"
                            + HelpRegistry.dropboxHelp("Files ")
                            + "\n\nSamples:\n"
                            + "\n   list targets = new list"
                            + "\n   targets.add('dropbox://myfiles1/root')"
                            + "\n   targets.add('dropbox://myfiles2/root')"
                            + "\n   file.splitFile('dropbox://myfiles/root/largefile.txt', targets, true, 10, null, 0)"
                            + "\n   "
                            + "\n   file.splitFile('myfile.txt', './splitted', false, 10, null, 3)"
            );
        }

        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[]{
                    786,
                    788,
                    774,
                    788,
                    774,
                    788,
                    774,
                    788,
                    774,
                    788,
                    842,
                    2,
                    774,
                    788,
                    772
            };
        }

        @Override
        public String getName() {
            return "splitFile";
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.LONG;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            try {
                String sourceFile = BufferUtils.unslashPath((String) args[0]);
                List<String> targetFileDirectories = new ArrayList<>();
                // The target may be one path or a list of paths, and each is unslashed. A
                // non-string list element throws ClassCastException, which the outer catch
                // reports.
                if (args[1] instanceof List) {
                    for (Object d : (List) args[1]) {
                        targetFileDirectories.add(BufferUtils.unslashPath((String) d));
                    }
                } else {
                    targetFileDirectories.add(BufferUtils.unslashPath((String) args[1]));
                }
                // These casts unbox directly, so a null preserveFirstLine, slice count or
                // slicesToWrite throws NullPointerException, which is also reported through the
                // outer catch.
                boolean preserveFirstLine = (Boolean) args[2];
                int numberOfSlices = ((Number) args[3]).intValue();
                String suffixId = (String) args[4];
                int slicesToWrite = ((Number) args[5]).intValue();

                Charset charset = StandardCharsets.UTF_8;
                if (args.length > 6 && args[6] instanceof String) {
                    charset = Charset.forName((String) args[6]);
                }

                long[] length =  new long[1];
                // File.getName keeps only the last path segment, so slices are named after the
                // file and not its directory. For example, data/largefile.txt gives largefile.txt.
                String sourceFileName = new File(sourceFile).getName();

                try (InputStream inputStream = SessionData.createFileInputStream(session, sourceFile, false, true, length)) {
                    // A copy is needed because charset is reassigned above, so it is not
                    // effectively final and the anonymous class cannot capture it.
                    Charset finalCharset = charset;
                    // FileUtils.sliceFile calls back into this provider to name each slice and
                    // open a writer for it.
                    FileUtils.NextSliceOutputStreamProvider provider = new FileUtils.NextSliceOutputStreamProvider() {
                        @Override
                        public String createSliceName(int index, int maxIndex) throws IOException {
                            String filename = sourceFileName;
                            String extension = "";

                            int dotPos = filename.lastIndexOf(".");
                            // Only a dot after the first character splits off an extension. A name
                            // such as .data has dotPos 0 and is kept whole, giving .data_03.
                            if (dotPos > 0) {
                                extension = filename.substring(dotPos);
                                filename = filename.substring(0, dotPos);
                            }

                            // Slices are distributed round-robin over the target directories
                            int zeroCount = (int)Math.log10(maxIndex) + 1;
                            // The index is zero-padded to the number of digits in maxIndex. With
                            // maxIndex 10, log10 gives 1, so the width is 2, and index 3 of
                            // largefile.txt becomes largefile_03.txt.
                            String sliceFilename = filename + "_" + String.format("%0" + zeroCount + "d",index) + extension;
                            // With targets [a, b], index 3 gives 3 % 2 = 1, so this slice is
                            // written to b/largefile_03.txt.
                            String targetFileDirectory = targetFileDirectories.get(index % targetFileDirectories.size());
                            return targetFileDirectory + "/" + sliceFilename;
                        }

                        @Override
                        public OutputStream createNextSliceOutputStream(int index, int maxIndex) {
                            return null;
                        }

                        @Override
                        public OutputStreamWriter createNextSliceOutputStreamWriter(int index, int maxIndex) throws IOException {
                            // The slice path is built by createSliceName and logged before its
                            // output stream is opened through SessionData.
                            String slicePath = createSliceName(index, maxIndex);
                            Trace.logInfo(this, "new slice created " + slicePath);
                            // Each slice writer encodes in the same charset used to read the
                            // source.
                            return new OutputStreamWriter(SessionData.createFileOutputStream(session, slicePath, true, false), finalCharset);
                        }
                    };
                    // sliceFile receives the length obtained when opening the input stream, the
                    // provider, and the split options as parsed above.
                    FileUtils.SlicesInfo result = FileUtils.sliceFile(inputStream, length[0], charset, provider, preserveFirstLine, numberOfSlices, slicesToWrite);
                    // The total line count of the source is the function's LONG result.
                    return result.getTotalLineCount();
                }
            } catch (Exception exception) {
                // Any failure while parsing arguments, reading or writing slices becomes a
                // DataspaceException with the unrepeated cause chain in its text.
                throw new DataspaceException("Failed to slice file: " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            }
        }
    }
}
