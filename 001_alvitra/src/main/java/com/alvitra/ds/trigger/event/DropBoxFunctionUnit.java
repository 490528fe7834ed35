/*
 * Exposes drop box file operations as named functions that expressions can call. Each operation is
 * a nested entry class, and the unit's constructor registers one instance of each. Every call
 * takes the same path: getResult checks that a box name was bound through withDropBoxName, opens a
 * file system rooted at that box for the session, passes it to the entry's doGetResult, and closes
 * it when the call returns or throws. Most entries check their argument types, normalize paths
 * with BufferUtils.unslashPath and delegate to one FileSystem method, while put and get stream a
 * file between session-local storage and the box.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.tools.lexer.BufferUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Groups the eleven entries under FunctionsUnitType.DROPBOX; the unit itself holds no box name,
 * only the entries do.
 */
public class DropBoxFunctionUnit extends FunctionUnit {
   
    
    /**
     * The instances registered here never have dropBoxName set, so calling one directly fails in
     * getResult; callers must first obtain a bound copy through withDropBoxName.
     */
    public DropBoxFunctionUnit() {
        super(FunctionsUnitType.DROPBOX);
        addEntry(new LsFunctionUnitEntry()); 
        addEntry(new PutFunctionUnitEntry()); 
        addEntry(new GetFunctionUnitEntry()); 
        addEntry(new CopyFunctionUnitEntry()); 
        addEntry(new MoveFunctionUnitEntry()); 
        addEntry(new RenameFunctionUnitEntry()); 
        addEntry(new DeleteFunctionUnitEntry()); 
        addEntry(new CreateFileFunctionUnitEntry()); 
        addEntry(new CreateDirectoryFunctionUnitEntry()); 
        addEntry(new ExistsFunctionUnitEntry()); 
        addEntry(new GetInfoFunctionUnitEntry()); 
    }
    
    /**
     * Holds the box name and the shared open, delegate and close sequence, so a subclass only
     * supplies metadata, parameter codes, a return type and doGetResult.
     */
    public static abstract class AbstractDropBoxFunctionUnitEntry extends AbstractFunctionUnitEntry {
        /**
         * Stays null on registered templates and is set only on copies made by withDropBoxName;
         * getResult refuses to run while it is null.
         */
        protected String dropBoxName;

        @Override
        public String getName() {
            return getMetaData().getFunctionName();
        }

        /**
         * Binds a copy instead of mutating this entry, so one template can serve several boxes:
         * binding "a" and then "b" yields two independent entries, and the template's own name
         * remains null.
         */
        public FunctionUnitEntry withDropBoxName(String dropBoxName) {
            final AbstractDropBoxFunctionUnitEntry result = clone();
            result.dropBoxName = dropBoxName;
            return result;
        }

        @Override
        public Object getResult(Session session, Object[] args, Expression[] nodes) {
            // Checked before any file system is opened, so an unbound entry fails fast without
            // touching the session.
            if(dropBoxName == null) {
                throw new DataspaceException("DropBox name is not specified.");
            }
            try {
                // The URL is built with an empty relative part, so the file system is rooted at
                // the box itself; try-with-resources gives each call its own file system and
                // closes it even when doGetResult throws, so nothing is shared between calls.
                try (FileSystem fileSystem = SessionData.createDropBoxFileSystem(session, new String[]{DropBoxUtils.getDropBoxURL(dropBoxName, "")})) {
                    return doGetResult(fileSystem, session, args, nodes);
                }
            } catch(IOException e) {
                throw new DataspaceException(e);
            }
        }
        
        /**
         * Receives an already open file system that getResult closes after this returns;
         * implementations validate args themselves because no type checking happens before this
         * point.
         */
        protected abstract Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException;

        /**
         * Copies by reflection, so every subclass needs an accessible no-argument constructor; the
         * nested entries rely on their implicit default one.
         */
        @Override
        protected AbstractDropBoxFunctionUnitEntry clone() {
            try {
                // The new instance starts from default field values, so only what withDropBoxName
                // sets afterwards carries over; any other instance field added to a subclass would
                // be lost in the copy.
                return (AbstractDropBoxFunctionUnitEntry) this.getClass().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    public static class LsFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        /**
         * Built once when the class initializes and shared by every bound copy, since clones only
         * differ in dropBoxName.
         */
        private static final FunctionMetaData metadata = createMetaData();
        
        /**
         * Declares one required path and one optional flag; the second argument may therefore be
         * absent from args at call time.
         */
        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("ls", TypeFactory.LIST,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("directory", TypeFactory.STRING, "directory to list")
                            .addOptional("recursive", TypeFactory.BOOLEAN, "recursive or not")
                            .build(),
                    "Returns list of files in specified folder.\n"
                            + "\n"
                            + "Samples:\n"
                            + "\n"
                            + "   ls('.')\n"
                            + "   ls('.', true)\n"
                            + "   ls('*.txt')\n"
                            + "   ls('some/path/*.csv')");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        // Parser codes describing the expected argument layout
        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                842,
                2,
                774,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            // Reports Type.OTHER even though the metadata declares a LIST, so the value handed
            // back is whatever object fileSystem.list returns.
            return Type.OTHER;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            // Defaults to a non-recursive listing when the flag is omitted or null.
            boolean recursive = false;
            // A null first argument fails the instanceof test too, so it is rejected with the same
            // message as a non-string.
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            // The length test is needed because the flag is optional: ls('.') arrives with one
            // element and stays non-recursive, ls('.', true) sets recursive, and ls('.', null) is
            // treated as omitted.
            if(args.length > 1 && args[1] != null) {
                if(!(args[1] instanceof Boolean)) {
                    throw new DataspaceException("Seconds argument should be a boolean.");
                }
                recursive = (Boolean)args[1];
            }
            // The path is normalized before listing, and the same normalization is applied to
            // every path argument in this unit.
            final String path = BufferUtils.unslashPath((String)args[0]);
            return fileSystem.list(path, recursive);
        }
    }
    
    public static class PutFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        /**
         * Source is read from session-local storage and the target is written inside the box.
         */
        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("put", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("localFile", TypeFactory.STRING, "source local file")
                            .add("targetFile", TypeFactory.STRING, "target file or directory")
                            .build(),
                    "Copies local file to target dropbox file or directory.");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                774,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            // The declared return type is SQL_ALL_TYPES although the runtime value is always a
            // Void instance.
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            if(!(args[1] instanceof String)) {
                throw new DataspaceException("Second argument should be a path.");
            }
            // File is used only to join paths and take the last name component; no local disk
            // access happens through these objects.
            File sourceFile = new File(BufferUtils.unslashPath((String)args[0]));
            File targetFile = new File(BufferUtils.unslashPath((String)args[1]));
            // Resolves the target. A missing target is used as the new file's path, an existing
            // file is an error, and an existing directory receives the source's name. For example,
            // put('data/a.csv', 'in') with a directory 'in' writes 'in/a.csv', and fails if that
            // already exists.
            if(fileSystem.exists(targetFile.getPath())) {
                FileInfo info = fileSystem.getInfo(targetFile.getPath());
                if(info.isFile()) {
                    throw new IOException("Target file already exist.");
                }
                // getName takes only the last component of the local path, so 'data/a.csv'
                // contributes 'a.csv' and the local folder structure is dropped.
                targetFile = new File(targetFile.getPath(), sourceFile.getName());
                if(fileSystem.exists(targetFile.getPath())) {
                    throw new IOException("Target file already exist.");
                }
            }
            
            // Streams close in reverse order of opening: the buffered stream flushes into the box
            // stream before that closes, then the local input closes, so the written data is
            // complete before the file system is released.
            try (InputStream sourceInputStream = SessionData.createFileInputStream(session, sourceFile.getPath(), false, true, null)) {
                try (OutputStream outputStream = fileSystem.create(targetFile.getPath())) {
                    try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
                        FileIOUtils.copy(new BufferedInputStream(sourceInputStream), bufferedOutputStream);
                    } catch(UtilitiesException ex) {
                        throw new IOException(ex);
                    }
                }
            }
            
            // A Void object stands for no result, and every operation without a value in this unit
            // returns one.
            return new com.alvitra.sdo.sys.Void();
        }
    }

        
    public static class GetFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        private static FunctionMetaData createMetaData() {
            // Mirror of put: the source is inside the box and the target is on a file system
            // chosen for the session by the target path.
            return new FunctionMetaData("get", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("remoteFile", TypeFactory.STRING, "remote source file")
                            .add("localFile", TypeFactory.STRING, "target local file or directory")
                            .build(),
                    "Copies remote file to target local file or directory.");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                774,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            if(!(args[1] instanceof String)) {
                throw new DataspaceException("Second argument should be a path.");
            }
            File sourceFile = new File(BufferUtils.unslashPath((String)args[0]));
            File targetFile = new File(BufferUtils.unslashPath((String)args[1]));
            
            // The target file system comes from FileSystemProvider for the target path and is
            // closed here, separately from the box file system, which getResult owns.
            try (FileSystem targetFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, targetFile.getPath())) {
                // Applies the same target resolution as put, but against the local target file
                // system: a missing path is created, an existing file fails, and an existing
                // directory gets the source's name appended.
                if(targetFileSystem.exists(targetFile.getPath())) {
                    FileInfo info = targetFileSystem.getInfo(targetFile.getPath());
                    if(info.isFile()) {
                        throw new IOException("Target file already exist.");
                    }
                    targetFile = new File(targetFile.getPath(), sourceFile.getName());
                    if(targetFileSystem.exists(targetFile.getPath())) {
                        throw new IOException("Target file already exist.");
                    }
                }

                // The box stream is opened only after the target checks pass, so a rejected target
                // leaves both file systems untouched.
                try(InputStream sourceInputStream = fileSystem.open(sourceFile.getPath())) {
                    try(OutputStream outputStream = targetFileSystem.create(targetFile.getPath())) {
                        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
                            FileIOUtils.copy(new BufferedInputStream(sourceInputStream), outputStream);
                        } catch(UtilitiesException ex) {
                            throw new IOException(ex);
                        }
                    }
                }
            }

            return new com.alvitra.sdo.sys.Void();
        }
    }

    public static class CopyFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        private static FunctionMetaData createMetaData() {
            // Both paths refer to the box; nothing crosses to local storage.
            return new FunctionMetaData("copy", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("src", TypeFactory.STRING, "source file")
                            .add("target", TypeFactory.STRING, "target file or directory")
                            .build(),
                    "Copies source file to target file or  directory.");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                774,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            if(!(args[1] instanceof String)) {
                throw new DataspaceException("Second argument should be a path.");
            }
            // Whether the target is treated as a file or as a directory is left to
            // fileSystem.copy, and no existence checks are made here, unlike in put and get.
            fileSystem.copy(BufferUtils.unslashPath((String)args[0]), BufferUtils.unslashPath((String)args[1]));
            return new com.alvitra.sdo.sys.Void();
        }
    }

    public static class MoveFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        private static FunctionMetaData createMetaData() {
            // Same argument shape and validation as copy; only the delegated FileSystem call
            // differs.
            return new FunctionMetaData("move", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("src", TypeFactory.STRING, "source file")
                            .add("target", TypeFactory.STRING, "target file or directory")
                            .build(),
                    "Moves source file to target file or  directory.");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                774,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            if(!(args[1] instanceof String)) {
                throw new DataspaceException("Second argument should be a path.");
            }
            // Both paths are normalized independently before delegation, so relative and slashed
            // forms are resolved the same way for source and target.
            fileSystem.move(BufferUtils.unslashPath((String)args[0]), BufferUtils.unslashPath((String)args[1]));
            return new com.alvitra.sdo.sys.Void();
        }
    }

    public static class RenameFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        private static FunctionMetaData createMetaData() {
            // The metadata describes the target as a file only, unlike copy and move, which also
            // accept a directory.
            return new FunctionMetaData("rename", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("src", TypeFactory.STRING, "source file")
                            .add("target", TypeFactory.STRING, "target file")
                            .build(),
                    "Renames source file to target file.");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                774,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            if(!(args[1] instanceof String)) {
                throw new DataspaceException("Second argument should be a path.");
            }
            // Conflicts such as an existing target are left entirely to fileSystem.rename.
            fileSystem.rename(BufferUtils.unslashPath((String)args[0]), BufferUtils.unslashPath((String)args[1]));
            return new com.alvitra.sdo.sys.Void();
        }
    }

    public static class DeleteFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        private static FunctionMetaData createMetaData() {
            // The recursion flag is a required argument here, unlike in ls where it is optional.
            return new FunctionMetaData("delete", TypeFactory.BOOLEAN,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("< file or directory>", TypeFactory.STRING, "file or directory to delete")
                            .add("recursive", TypeFactory.BOOLEAN, "delete subdirectories or not")
                            .build(),
                    "Deletes specified file or directory.\n"
                            + "\n"
                            + "Samples:\n"
                            + "\n"
                            + "  delete('file1.txt', false)\n"
                            + "  delete('myfolder', true)\n"
                            + "  delete('*.xml', false)\n"
                            + "  delete('somefolder/*.xml', false)\n");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                774,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_BOOLEAN;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            // A null flag fails the instanceof test and is rejected instead of defaulting to
            // false.
            if(!(args[1] instanceof Boolean)) {
                throw new DataspaceException("Second argument should be a boolean.");
            }
            // The boolean from fileSystem.delete is passed straight through, which matches the
            // SQL_BOOLEAN return type reported for this entry.
            return fileSystem.delete(BufferUtils.unslashPath((String)args[0]), (Boolean)args[1]);
        }
    }

    public static class CreateFileFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        private static FunctionMetaData createMetaData() {
            // Takes a single path, so its parameter codes are shorter than those of the
            // two-argument entries.
            return new FunctionMetaData("createFile", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("filepath", TypeFactory.STRING, "file path")
                            .build(),
                    "Creates file with specified name.");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            
            // Any error for an existing or unreachable path comes from createNewFile as an
            // IOException, which getResult wraps.
            fileSystem.createNewFile(BufferUtils.unslashPath((String)args[0]));
            return new com.alvitra.sdo.sys.Void();
        }
    }

    public static class CreateDirectoryFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("createDirectory", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("directoryPath", TypeFactory.STRING, "directory path")
                            .build(),
                    "Creates directory with specified name.");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_ALL_TYPES;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            
            // No check for an existing directory is made here; that case is left to mkdir.
            fileSystem.mkdir(BufferUtils.unslashPath((String)args[0]));
            return new com.alvitra.sdo.sys.Void();
        }
    }

    public static class ExistsFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        private static FunctionMetaData createMetaData() {
            // Returns a plain boolean, so it works as a guard before put, get or createFile, which
            // otherwise fail on existing targets.
            return new FunctionMetaData("exists", TypeFactory.BOOLEAN,
                    FunctionMetaData.Arguments
                            .builder()
                            .add("path", TypeFactory.STRING, "file or directory path")
                            .build(),
                    "Check if specified file or directory exist.");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            return Type.SQL_BOOLEAN;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            // The result comes directly from fileSystem.exists on the normalized path, with no
            // conversion.
            return fileSystem.exists(BufferUtils.unslashPath((String)args[0]));
        }
    }

    public static class GetInfoFunctionUnitEntry extends AbstractDropBoxFunctionUnitEntry {
        private static final FunctionMetaData metadata = createMetaData();
        
        private static FunctionMetaData createMetaData() {
            // The return type is declared as a semantic type built around FileInfo, so expressions
            // see the info object's own type rather than a string or list.
            return new FunctionMetaData("getInfo",  TypeFactory.createSemanticTypeType(FileInfo.class),
                    FunctionMetaData.Arguments
                            .builder()
                            .add("path", TypeFactory.STRING, "file or directory path")
                            .build(),
                    "Returns info for specified entry.");
        }
                
        @Override
        public FunctionMetaData getMetaData() {
            return metadata;
        }

        @Override
        public short[] getParameters() {
            return new short[] {
                786,
                788, 
                772,
            };
        }

        @Override
        public Type resolveReturnDataType(Session session, Expression[] params) {
            // Type.OTHER signals a non-scalar result, consistent with the FileInfo object returned
            // below.
            return Type.OTHER;
        }

        @Override
        public Object doGetResult(FileSystem fileSystem, Session session, Object[] args, Expression[] nodes) throws IOException {
            if(!(args[0] instanceof String)) {
                throw new DataspaceException("First argument should be a path.");
            }
            // The FileInfo is returned as-is, so callers get the same object that put and get use
            // to tell files from directories.
            return fileSystem.getInfo(BufferUtils.unslashPath((String)args[0]));
        }
    }
}
