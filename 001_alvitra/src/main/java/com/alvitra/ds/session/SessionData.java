package com.alvitra.ds.session;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.persist.PersistentStoreCollectionSession;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;
import com.alvitra.sef.dropbox.DropBoxFileSystem;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileInputStreamFactory;
import com.alvitra.slex.file.SLFileOutputStream;
import com.alvitra.slex.file.SLFileOutputStreamFactory;
import com.alvitra.slex.file.SLFileSessionContext;
import org.hsqldb.lib.LongDeque;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The data a session holds besides its statements: the row stores of its temporary tables, the
 * results that a client reads in blocks, the LOBs and FLOBs it created or released, and its
 * access to files.
 * <p>
 * Files are reached on the side the session's file context names: on the client through SL file
 * streams, on the server through the local file system (only below the runtime's directory,
 * unless the store allows full paths), or in a dropbox.
 */
public class SessionData {

    private final Session session;

    /** The row stores of the session's temporary and result tables. */
    public final PersistentStoreCollectionSession persistentStoreCollection;

    /** Whether compiling may skip objects that a definition refers to and that do not exist. */
    private boolean ignoreDependencies;

    /** Results a client reads in blocks, by id. */
    private final Map<Long, Result> resultMap = new HashMap<>();

    private long nextResultId = 1;

    /** The LOBs the session created in the current transaction. */
    private final LongDeque newLobIds = new LongDeque();

    /** The LOBs created while the current row was being built. */
    private final LongDeque rowLobIds = new LongDeque();

    /** The FLOBs no longer used by any row, to delete when the transaction commits. */
    private final LongDeque flobsToDelete = new LongDeque();

    SessionData(Session session) {
        this.session                   = session;
        this.persistentStoreCollection = new PersistentStoreCollectionSession(session);
    }

    // dependencies

    public boolean isIgnoreDependencies() {
        return ignoreDependencies;
    }

    public void setIgnoreDependencies(boolean ignoreDependencies) {
        this.ignoreDependencies = ignoreDependencies;
    }

    // results read in blocks

    /**
     * Keeps the result so that the client can read its rows in blocks, and gives it its id.
     */
    long registerResult(Result result) {

        synchronized (resultMap) {
            long id = nextResultId++;

            result.setResultId(id);
            resultMap.put(id, result);

            return id;
        }
    }

    /**
     * Returns a block of rows of a kept result.
     */
    RowSetNavigatorClient getRowSetSlice(long id, int offset, int size) {
        return new RowSetNavigatorClient(getKeptResult(id).getNavigator(), offset, size);
    }

    /**
     * Returns a block of rows of a kept result as a result with its metadata, the answer to a
     * client's request for the block.
     */
    Result getResultSlice(long id, int offset, int size) {

        Result slice = Result.newDataResult(getKeptResult(id).metaData);

        slice.setNavigator(getRowSetSlice(id, offset, size));

        return slice;
    }

    private Result getKeptResult(long id) {

        Result result;

        synchronized (resultMap) {
            result = resultMap.get(id);
        }

        if (result == null) {
            throw com.alvitra.ds.error.Error.error(3603);
        }

        return result;
    }

    void closeNavigator(long id) {

        synchronized (resultMap) {
            resultMap.remove(id);
        }
    }

    /**
     * Forgets the results kept for the client.
     */
    public void closeAllNavigators() {

        synchronized (resultMap) {
            resultMap.clear();
        }
    }

    // LOBs and FLOBs

    /**
     * Records a LOB the session has created in its current transaction.
     */
    void registerNewLob(long id) {
        newLobIds.add(id);
        rowLobIds.add(id);
    }

    /**
     * Starts the conversion of a new row: the LOBs created from now on belong to that row.
     */
    public void startRowProcessing() {
        rowLobIds.clear();
    }

    /**
     * Returns the LOBs created since the current row started.
     */
    public LongDeque getRowLobIds() {
        return rowLobIds;
    }

    /**
     * Stores the data of a LOB sent with a request: the data comes with the result, or from the
     * given stream.
     */
    void allocateLobForResult(com.alvitra.ds.result.ResultLob result, InputStream inputStream) {

        long id = result.getLobID();

        switch (result.getSubType()) {

            case 7 : {
                InputStream stream = inputStream != null ? inputStream
                                                         : result.getInputStream();
                Result out = session.dataspaceStore.lobManager.setBytesForNewBlob(id, stream,
                    result.getBlockLength());

                checkLobResult(out);

                break;
            }
            case 8 : {
                InputStream stream = inputStream != null ? inputStream
                                                         : result.getInputStream();
                Result out;

                if (stream == null && result.getReader() != null) {
                    out = session.dataspaceStore.lobManager.setChars(id, 0,
                        readChars(result.getReader(), result.getBlockLength()));
                } else {
                    out = session.dataspaceStore.lobManager.setCharsForNewClob(id, stream,
                        result.getBlockLength(), false);
                }

                checkLobResult(out);

                break;
            }
            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                    "SessionData.allocateLobForResult " + result.getSubType());
        }
    }

    /**
     * Deletes the LOBs created in the transaction that is rolled back.
     */
    void deleteNewLobs() {

        for (int i = 0; i < newLobIds.size(); i++) {
            session.dataspaceStore.lobManager.deleteLob(newLobIds.get(i));
        }

        newLobIds.clear();
        rowLobIds.clear();
    }

    void clearNewLobs() {
        newLobIds.clear();
        rowLobIds.clear();
    }

    /**
     * Queues a FLOB that no row uses any more; it is deleted when the transaction commits.
     */
    public void addFlobToDelete(long flobId) {
        flobsToDelete.add(flobId);
    }

    /**
     * Deletes the FLOBs queued in the transaction that has committed.
     */
    void deleteQueuedFlobs() {

        if (flobsToDelete.isEmpty()) {
            return;
        }

        session.dataspaceStore.flobManager.deleteUnusedFlobs(flobsToDelete);
        flobsToDelete.clear();
    }

    void clearQueuedFlobs() {
        flobsToDelete.clear();
    }

    /**
     * Links the file as FLOB data of the given type: the file stays where it is and the value
     * refers to it.
     *
     * @param allowInvalidLocation whether a file in a location that is not valid is linked too
     */
    public FlobData linkFlob(String filename, String charset, Type type, boolean isManaged,
                             boolean allowInvalidLocation) {
        return session.dataspaceStore.flobManager.createFlob(type, filename, charset, true,
                isManaged, allowInvalidLocation);
    }

    /**
     * Returns the length of the file the session can reach, or -1 when it does not exist.
     */
    public long getFilelLength(String filename) throws IOException {

        String[] path = {filename};

        try (FileSystem fileSystem = createFileSystem(session, path)) {
            return fileSystem.getSize(path[0]);
        }
    }

    /**
     * Writes a value to the stream: the bytes of a binary value, a BLOB or a stream, or the
     * characters of a text value or CLOB in the given charset (the session's CCSID when null).
     */
    public void writeData(OutputStream outputStream, Object data, String charset)
            throws IOException {

        Charset chars = charset == null ? session.getSessionCCSID()
                                        : Charset.forName(charset);

        if (data instanceof byte[]) {
            outputStream.write((byte[]) data);
        } else if (data instanceof BlobData) {
            try (InputStream in = ((BlobData) data).getBinaryStream(session)) {
                in.transferTo(outputStream);
            }
        } else if (data instanceof InputStream) {
            ((InputStream) data).transferTo(outputStream);
        } else {
            Writer writer = new OutputStreamWriter(outputStream, chars);

            if (data instanceof ClobData) {
                try (Reader reader = ((ClobData) data).getCharacterStream(session)) {
                    reader.transferTo(writer);
                }
            } else if (data instanceof char[]) {
                writer.write((char[]) data);
            } else {
                writer.write(String.valueOf(data));
            }

            writer.flush();
        }

        outputStream.flush();
    }

    // files

    /**
     * Checks that the session may use the file and returns the path to use. A file of the client
     * or of a dropbox is taken as it is; a file of the server must lie below the runtime's
     * directory, unless the store allows full paths, and its full path is returned.
     *
     * @throws DataspaceException when access to the file is denied
     */
    public static String checkDataspaceFileAccess(Session session, String path) {

        if (path == null || path.length() == 0) {
            throw new DataspaceException("The file path is not specified.");
        }

        if (DropBoxUtils.isDropBoxURL(path)) {
            return path;
        }

        if (session.getSLFileSessionContext() == SLFileSessionContext.CLIENT) {
            return path;
        }

        String securePath = session.dataspaceStore.dataspaceLogger.getSecurePath(path);

        if (securePath == null) {
            throw com.alvitra.ds.error.Error.error(457, path);
        }

        return securePath;
    }

    /**
     * Returns the file system the session reaches the files through. Each path of the array is
     * checked and replaced by the path to use; the first one chooses the file system.
     */
    public static FileSystem createFileSystem(Session session, String[] paths) {

        checkPaths(session, paths);

        return new FileSystemProvider(DataspaceStore.getContext()).createFileSystem(session,
                paths[0]);
    }

    /**
     * Returns the dropbox file system of the paths, which must be dropbox URLs.
     */
    public static DropBoxFileSystem createDropBoxFileSystem(Session session, String[] paths) {

        checkPaths(session, paths);

        if (!DropBoxUtils.isDropBoxURL(paths[0])) {
            throw new DataspaceException("'" + paths[0] + "' is not a dropbox path.");
        }

        return (DropBoxFileSystem) DropBoxUtils.createFileSystem(DataspaceStore.getContext(),
                session.getUsername(), paths[0]);
    }

    /**
     * Opens a file for reading.
     *
     * @param forceServer  read the server's file even when the session's files are on the client
     * @param allowDropBox whether the path may be a dropbox URL
     * @param length       when not null, its first element receives the length of the file
     */
    public static InputStream createFileInputStream(Session session, String path,
            boolean forceServer, boolean allowDropBox, long[] length) throws IOException {

        if (DropBoxUtils.isDropBoxURL(path)) {
            checkDropBoxAllowed(path, allowDropBox);

            String[]         paths      = {path};
            final FileSystem fileSystem = createFileSystem(session, paths);

            if (length != null) {
                length[0] = fileSystem.getSize(paths[0]);
            }

            return new FilterInputStream(fileSystem.open(paths[0])) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        fileSystem.close();
                    }
                }
            };
        }

        if (!forceServer && session.getSLFileSessionContext() == SLFileSessionContext.CLIENT) {
            SLFileInputStream stream = new SLFileInputStreamFactory().create(session, path).open();

            if (length != null) {
                length[0] = stream.getFileLength();
            }

            return stream;
        }

        File file = new File(serverPath(session, path));

        if (length != null) {
            length[0] = file.length();
        }

        return new FileInputStream(file);
    }

    /**
     * Opens a file for writing.
     *
     * @param overwrite whether an existing file is replaced
     * @param append    whether the data is added at the end of an existing file
     * @throws IOException when the file exists and is neither to be replaced nor appended to
     */
    public static OutputStream createFileOutputStream(Session session, String path,
            boolean overwrite, boolean append) throws IOException {

        if (DropBoxUtils.isDropBoxURL(path)) {
            String[]           paths      = {path};
            final FileSystem   fileSystem = createFileSystem(session, paths);
            final OutputStream out        = append && fileSystem.exists(paths[0])
                                            ? fileSystem.append(paths[0])
                                            : fileSystem.create(paths[0], overwrite);

            return new java.io.FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        fileSystem.close();
                    }
                }
            };
        }

        if (session.getSLFileSessionContext() == SLFileSessionContext.CLIENT) {
            SLFileOutputStream stream = new SLFileOutputStreamFactory().create(session, path);

            return append ? stream.openForAppend()
                          : stream.create(overwrite, null);
        }

        File file = new File(serverPath(session, path));

        if (file.exists() && !overwrite && !append) {
            throw new IOException("File '" + path + "' already exists.");
        }

        File parent = file.getAbsoluteFile().getParentFile();

        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        return new FileOutputStream(file, append);
    }

    private static String serverPath(Session session, String path) {

        String securePath = session.dataspaceStore.dataspaceLogger.getSecurePath(path);

        if (securePath == null) {
            throw com.alvitra.ds.error.Error.error(457, path);
        }

        return securePath;
    }

    private static void checkPaths(Session session, String[] paths) {

        for (int i = 0; i < paths.length; i++) {
            paths[i] = checkDataspaceFileAccess(session, paths[i]);
        }
    }

    private static void checkDropBoxAllowed(String path, boolean allowDropBox) {

        if (!allowDropBox) {
            throw new DataspaceException("A dropbox file cannot be used here: '" + path + "'.");
        }
    }

    private static char[] readChars(Reader reader, long length) {

        char[] chars = new char[(int) length];
        int    count = 0;

        try {
            while (count < chars.length) {
                int read = reader.read(chars, count, chars.length - count);

                if (read < 0) {
                    break;
                }

                count += read;
            }
        } catch (IOException e) {
            throw com.alvitra.ds.error.Error.error(3474, e);
        }

        return count == chars.length ? chars
                                     : java.util.Arrays.copyOf(chars, count);
    }

    private static void checkLobResult(Result result) {

        if (result != null && result.isError()) {
            throw result.getException();
        }
    }

    /**
     * Releases what the session holds when it is closed.
     */
    void close() {

        closeAllNavigators();

        try {
            persistentStoreCollection.release();
        } catch (Exception e) {
            Trace.logException(this, e, false);
        }

        newLobIds.clear();
        rowLobIds.clear();
        flobsToDelete.clear();
    }
}
