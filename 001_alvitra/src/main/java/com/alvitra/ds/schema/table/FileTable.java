/*
 * Links a table to a text data file, local or reached through an external file server, and keeps
 * its rows in a FileTableCache-backed store. connect expands macros in the data source, opens the
 * cache, skips the magic prefix and any header lines, and then takes one of three paths: it loads
 * every row into the store, records a start position for streaming, or hands the position to an
 * AppendableFileTableReader that follows data appended to the file. isConnected, ioManager, store
 * and the reader are shared by all operations, and a ReentrantLock serializes starting, stopping,
 * truncating and resuming the reader. The source must be set while unlinked and before connect;
 * compress and decompress rebuild the file and then disconnect and reconnect. The
 * SourceStreamProvider methods are called as initForStreaming, createRowParser, then repeated
 * getNextRowForStream, initParserWithRow and materializeRowForStream.
 */
package com.alvitra.ds.schema.table;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.io.rowio.AbstractRowInputText;
import com.alvitra.ds.io.rowio.RowInputInterface;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.StringConverter;
import com.alvitra.ds.persist.ExternalFileTableIOManager;
import com.alvitra.ds.persist.FileTableCache;
import com.alvitra.ds.persist.FileTableIOManager;
import com.alvitra.ds.persist.FileTableSettings;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAVLDiskData;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.collection.stream.SourceStreamProvider;
import com.alvitra.ds.schema.server.FileServerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorFactory;
import com.alvitra.lib.file.FileDescriptorRecord;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.advisory.JournalFileTableStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.service.osf.clients.ClientConnection;
import com.alvitra.tools.lexer.BufferUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A table whose rows are stored in the file named by the data source.
 */
public class FileTable extends Table implements SourceStreamProvider {

    /**
     * Holds the unexpanded source text, which may contain macros; connect, existsDataSource and
     * getFileTableSettings expand it each time, while the DDL writes it back as stored. The empty
     * string means "no source": connect then returns without linking, and checkDataReadOnly
     * rejects writes.
     */
    String                dataSource        =
        "";    // The source connection or file name
    /**
     * Set inside connect once the headers have been read, and cleared again if loading fails or
     * disconnect runs; most operations check it before touching store or ioManager.
     */
    boolean               isConnected       =
        false;              // Set to true if link is open
    /**
     * Recorded only after a successful connect; the next connect passes it to the IO manager
     * unless its own argument already requests stream mode.
     */
    boolean               isForStream       =
        false;              // Set to true for streaming
    boolean               isCompressed      =
        false;              // Set to true if file is compressed
    /**
     * Cannot be combined with stream mode in connect; it selects the appendable-reader path in
     * connect and in truncate, and adds FOR APPEND to the DDL.
     */
    boolean               isForAppend       =
        false;              // Set to true to read appended to the end of file
    /**
     * -1 means not set; in append mode connect replaces any value of 0 or less with 500, and the
     * DDL writes the interval only when it is positive.
     */
    long                  checkInterval     =
        -1L;                // activity  check interval
    /**
     * Passed to the AppendableFileTableReader constructor, so changing it after connect does not
     * affect a reader that already exists.
     */
    private boolean suspendOnFail = false;    // suspend on fail

    /**
     * Header line count taken from the cache on each connect; initForStreaming reuses it to skip
     * the same lines when rewinding.
     */
    int       ignoreFirstLines = 0;     // Initial lines to ignore if any
    // read from schema configuration
    private FileDescriptor
              fileDescriptor,
              fileDescriptorOrig;
    /**
     * Setting this name discards both cached descriptors, so the next getFileDescriptor looks them
     * up again.
     */
    private String fileDescriptorName;
    /**
     * Consulted only when recordTypes is empty; if true, the descriptor factory is not limited to
     * the first record's type.
     */
    private boolean typesOnly;
    /**
     * Non-empty list restricts the descriptor factory to these record types and takes precedence
     * over typesOnly.
     */
    private List<String> recordTypes;

    /**
     * Obtained from the cache in connect and set to null by disconnect; initForStreaming refuses
     * to run while it is null.
     */
    private FileTableIOManager ioManager = null;    // I/O services
    /**
     * Read position for streaming; each getNextRowForStream sets it to the manager's last position
     * plus the size of the row just read.
     */
    private long nextPosForStream =
        0;          // The position of the next row read

    /**
     * When this is a JournalFileTableCollection, the class switches to journal behaviour: sequence
     * init, start advisories, truncate callbacks and START JOURNAL DDL.
     */
    private FileTableCollection parent = null;      // Owning collection, if any
    /**
     * A non-null server makes the table external: ioManager is then treated as an
     * ExternalFileTableIOManager, checkOperation restricts statement types, and the DDL gains an
     * AT clause.
     */
    private FileServerObject fileServer = null;     // External file server, if any

    /**
     * Constructor
     *
     * @param db            Database instance
     * @param name          Table name
     * @param type          Table type
     */
    public FileTable(DataspaceStore db, NameManager.ObjectName name, int type) {
        // A null parent means checkStatements, journal start logic and the journal DDL form are
        // never used for this table.
        this(db, name, type, null);
    }


    /**
     * Constructor
     *
     * @param db            Database instance
     * @param name          Table name
     * @param type          Table type
     * @param parent        Parent collection
     */
    public FileTable(DataspaceStore db, NameManager.ObjectName name, int type, FileTableCollection parent) {
        super(db, name, type);
        this.parent = parent;
    }


    public boolean isForAppend() {
        return isForAppend;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    /**
     * Connects to the external data source using the settings previously
     * specified. The source may exist or not, depending on the isReadonly or
     * isForAppend setting. If isReadonly=true then the source is read only.
     * If isReadonly=false then
     * the source may not exist; if it does exist, it will be appended to.
     *
     * @param session       Current user session
     */
    public void connect(Session session) {
        // Uses the table's current read-only flag; every connect overload ends in the
        // five-argument version and fills in the stored append flag and check interval where they
        // are not passed.
        connect(session, isReadOnly);
    }

    public void connect(Session session, boolean readOnly) {
        connect(session, readOnly, false);
    }

    public void connect(Session session, boolean readOnly, boolean isForStream) {
        // Takes the append mode and check interval from the fields.
        connect(session, readOnly, isForStream, this.isForAppend, this.checkInterval);
    }

    public void connect(Session session, boolean isReadOnly, boolean isForStream, boolean isForAppend) {
        connect(session, isReadOnly, isForStream, isForAppend, this.checkInterval);
    }

    /**
     * Connects to the external data source using the settings previously
     * specified. The source may exist or not, depending on the isReadonly or
     * isForAppend setting. If isReadonly=true then the source is read only.
     * If isReadonly=false then
     * the source may not exist; if it does exist, it will be appended to.
     * Unless isForStream or isForAppend is set, each row of the file is
     * inserted into the table.
     *
     * @param session       Current user session
     * @param isReadOnly    Sets the data source mode
     * @param isForStream   Set to true if used to stream with continuous query
     * @param isForAppend   Append rows of file to the table
     * @param checkInterval The check interval
     */
    public void connect(Session session, boolean isReadOnly, boolean isForStream, boolean isForAppend, long checkInterval) {

        // A linked table must be disconnected before it can be linked again, even to the same
        // source.
        if (isConnected) {
            throw new DataspaceException("File table already linked. Unlink first.");
        }

        // An empty source leaves isConnected false and raises no error, so callers cannot tell a
        // skipped link from a successful one except through isConnected.
        if (dataSource.length() == 0) {

            // This ignores linking if datasource value is empty.
            return;
        }

        // Checked before any store or file is touched, so this rejection leaves no state behind.
        if (isForStream && isForAppend) {
            throw new DataspaceException(
                    "File table can not be linked in 'for stream' and 'for append' mode simultaneously.");
        }

        // The store comes from the database's collection and is kept in the field; resetting its
        // accessor keys for the index list has to happen before any row is indexed in it.
        PersistentStore store = database.persistentStoreCollection.getStore(this);

        this.store = store;
        this.store.resetAccessorKeys(indexList);

        FileTableCache cache = null;

        try {
            // Macros are expanded for this open only; the stored dataSource keeps its unexpanded
            // form.
            String realSource = new MacroProcessor().process(dataSource);

            // The read-only flag, file server and append mode are passed to the cache opener; any
            // failure from here on is handled by the catch below, which undoes the partial link.
            cache = (FileTableCache) database.dataspaceLogger.openTextFilePersistence(this, realSource, isReadOnly, fileServer, isForAppend);

            store.setCache(cache);

            isCompressed = cache.isFileCompressed();
            ioManager = cache.getIOManager();

            // The manager is reset first so reads start from the beginning of the file; a true
            // argument forces stream mode, otherwise the mode of the last successful link is used.
            ioManager.reset();
            ioManager.setForStream(isForStream ? true : this.isForStream);    // This is an override as long as param is true

            // readMagic returns the position just past any leading magic; every later position in
            // this method is counted from it.
            long nextpos = ioManager.readMagic();

            // If header init  ( or init headers ) present we load first line
            ignoreFirstLines = cache.getIgnoreFirstLines();
            // An explicit count from the cache takes priority; the single-line flag is used only
            // when the count is 0 or less. Example: count 0 with the flag set skips 1 line, and
            // count 3 skips 3 lines whether the flag is set or not.
            if (ignoreFirstLines <= 0) {
                if (cache.isIgnoreFirstLine()) {
                    ignoreFirstLines = 1;
                }
            }

            if (ignoreFirstLines > 0) {
                // readHeaderLines returns how far it advanced, so nextpos then points at the first
                // data row; the header text is handed to the cache for later use.
                nextpos += ioManager.readHeaderLines(ignoreFirstLines);

                cache.setHeaderInitialise(ioManager.getHeaderLine());
            }

            // Set before rows are loaded; the catch block resets it if anything later fails.
            isConnected = true;

            if (isForStream) {
                // Stream mode loads nothing here; the row position is saved for
                // getNextRowForStream.
                nextPosForStream = nextpos;
            } else if (!isForAppend) {

                // Load the data into the cache
                for (; ; ) {

                    // stop loading if the thread has been interrupted
                    Session.checkIfThreadIsInterrupted(); 

                    // Each pass checks for thread interruption, reads the row starting at nextpos,
                    // then rebases nextpos on the manager's last position.
                    RowInputInterface rowIn = ioManager.readNextRow(nextpos);

                    nextpos = ioManager.getLastPos();

                    // A null row input marks the end of the file; a null row from the store also
                    // ends the load.
                    if (rowIn == null) {
                        break;
                    }

                    Row row = (Row) store.get(rowIn);

                    if (row == null) {
                        break;
                    }

                    Object[] data = row.getData();

                    // The next read position is the row start plus its storage size, e.g. last
                    // position 100 and size 40 give 140.
                    nextpos += row.getStorageSize();

                    systemUpdateIdentityValue(data);
                    // Constraint checks and indexing run outside the inner try, so a violating row
                    // propagates to the outer catch and fails the whole link, clearing any rows
                    // already loaded.
                    enforceRowConstraints(session, data);

                    store.indexRow(session, row);

                    // Insert triggers fire and the session commits once per loaded row; an
                    // exception thrown here is caught and loading goes on with the next row.
                    try {
                        fireTriggers(session, Trigger.Type.INSERT_AFTER_ROW, null, data, null);
                        session.commit(true);
                    } catch (Exception e) {
                    }
                }

                // file free position should never be less than this
                ioManager.setFileFreePosition(nextpos);
            } else {
                // Append mode with no positive interval falls back to 500; the local value is
                // stored in the field after the link succeeds.
                if (checkInterval <= 0) {
                    checkInterval = 500;
                }

                // The reader is created for every append-mode link, but it is started only outside
                // log and recovery processing; otherwise it waits for a later
                // startAppendableFileTableReader call.
                appendableFileTableReader = new AppendableFileTableReader(parent, ioManager, nextpos, store, checkInterval, suspendOnFail);

                // The field is set before starting because startAppendableFileTableReader returns
                // early unless this.isForAppend is true.
                if (!session.isProcessingLog() && !session.isProcessingRecoveryLog()) { // do not start appendable reader
                    // on instance recovery
                    this.isForAppend = isForAppend;

                    startAppendableFileTableReader(session);
                }
            }
        } catch (Throwable exception) {
            // Failure path: it logs the cause, stops any reader, reads the line number before
            // clearing the data, and closes the cache and releases the store only if the cache was
            // opened. It then rethrows as error 483 with the line number and the original message.
            logError("Connection to source failed.");
            Trace.logException(this, exception, false);
            isConnected = false;

            if (Trace.isDebugEnabled(getClass())) {
                Trace.logException(this, exception, true);
            }

            if (appendableFileTableReader != null) {
                appendableFileTableReader.stop();
            }

            int linenumber = (ioManager == null) ? 0 : ioManager.getLineNumber();

            clearAllData(session);

            if (cache != null) {
                database.dataspaceLogger.closeTextCache(this);

                store.release();
            }

            throw com.alvitra.ds.error.Error.error(exception, 483, 0, new Object[]{ new Integer(linenumber), exception.getMessage() });
        }

        // Mode fields are stored only after a successful link, so a failed connect keeps the
        // previous values (apart from the append flag, which may already be set just before the
        // reader starts).
        this.isForAppend = isForAppend;
        this.checkInterval = checkInterval;
        this.isForStream = isForStream;
        this.isReadOnly = isReadOnly;

        // A writable link checks the statements of the parent collection
        if (this.parent != null && !this.isReadOnly) {

            // Only writable links of tables that belong to a collection ask the collection to
            // check its statements.
            this.parent.checkStatements(session);
        }
    }

    /**
     * Guards the reader's lifecycle, so start, disconnect, truncate and resume never overlap on
     * one table.
     */
    private final ReentrantLock appendableFileTableReaderLock = new ReentrantLock();

    /**
     * Does nothing unless the table is linked in append mode; it also checks the reader's
     * isStarted, so repeated calls start the reader only once.
     */
    public void startAppendableFileTableReader(Session session) {
        appendableFileTableReaderLock.lock();
        try {
            if (!isForAppend)
                return;
            if (!isConnected())
                return;
            if (!appendableFileTableReader.isStarted()) {
                // For journal tables the collection's sequence id is initialised first. With the
                // NO_RECOVERY strategy the reader skips the current file length, so only data
                // appended after the start is read. If reading the length fails, the reader keeps
                // its initial position.
                if (parent instanceof JournalFileTableCollection) {
                    // journal file table can start either from beginning or end of file
                    // depending on JournalFileTableCollection#processingStrategy

                    ((JournalFileTableCollection) parent).initSeqId(session);
                    if (((JournalFileTableCollection) parent).getProcessingStrategy(session) == JournalFileTableCollection.ProcessingStrategy.NO_RECOVERY) {
                        try {
                            appendableFileTableReader.setSkipSize(ioManager.getFileLength());
                            logInfo("Staring JFT from end of file, position " + appendableFileTableReader.getStatistics().getSkipSize() + ".");
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The reader gets its own new session for the caller's user, bound to this
                // database and this table's schema, so it does not share the caller's session.
                Session session1 = database.getSessionManager().newSession(database, session.getUser(), false, true);

                session1.dataspaceStore = database;
                session1.setCurrentDataspaceName(getObjectName().schema);

                appendableFileTableReader.setSession(session1);
                appendableFileTableReader.start();

                // Journal tables log the start and raise a STARTED state-change advisory through
                // the collection.
                if (parent instanceof JournalFileTableCollection) {
                    logInfo("Journal file table has been started.");
                    ((JournalFileTableCollection) parent).raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState.STARTED, null);
                }

            }
        } finally {
            appendableFileTableReaderLock.unlock();
        }
    }

    /**
     * Converts the existing file to compressed form. If already compressed,
     * throws an exception.
     */
    public void compress(Session session) {

        // Requires a linked, uncompressed table. The file is converted into the cache's
        // converted-file name, the table is unlinked, the data file is replaced, and the table is
        // relinked with the current read-only flag and stored modes. The flag is set last because
        // connect sets isCompressed from the cache's own report.
        if (!isConnected) {
            throw new DataspaceException("File table is not connected to its source.");
        }

        if (isCompressed) {
            throw new DataspaceException("Collection already compressed.");
        }

        FileTableCache cache = (FileTableCache) store.getCache();
        String convertedFileName = cache.getConvertedFileName();
        FileTableIOManager ioManager = cache.getIOManager();
        ioManager.convert(convertedFileName, cache);

        disconnect();
        cache.replaceDataFile(convertedFileName);
        connect(session);

        this.isCompressed = true;
    }

    /**
     * Converts the existing file object to decompressed form. If already
     * decompressed, throws an exception.
     */
    public void decompress(Session session) {

        // Same sequence as compress (convert, unlink, replace, relink), guarded by the opposite
        // precondition; the flag is cleared last because connect sets it from the cache.
        if (!isConnected) {
            throw new DataspaceException("File table is not connected to its source.");
        }

        if (!isCompressed) {
            throw new DataspaceException("Collection is not compressed.");
        }

        FileTableCache cache = (FileTableCache) store.getCache();
        String convertedFileName = cache.getConvertedFileName();
        FileTableIOManager ioManager = cache.getIOManager();

        ioManager.convert(convertedFileName, cache);
        disconnect();
        cache.replaceDataFile(convertedFileName);
        connect(session);

        this.isCompressed = false;
    }

    /**
     * Disconnects from the file. Data is not altered or disposed, only the
     * cache and store is/are shutdown.
     *
     * @throws DataspaceException
     */
    public void disconnect() {
        // Runs under the reader lock: it stops any reader, drops the store field, then looks the
        // store up again from the collection to close its cache, remove its rows and release it.
        // The reader object is kept, so getAppendableStatistics still works after unlinking.
        appendableFileTableReaderLock.lock();
        try {
            if (appendableFileTableReader != null) {
                appendableFileTableReader.stop();
            }
            store = null;
            PersistentStore store = database.persistentStoreCollection.getStore(this);
            if (store != null) {
                if (store.getCache() != null) {
                    store.getCache().close(true);
                }
                store.removeAll();
                store.release();
            }
            if (ioManager != null) {
                ioManager = null;
            }
            isConnected = false;
        } finally {
            appendableFileTableReaderLock.unlock();
        }
    }

    /**
     * Sets the data source (file name or connection details) for the table.
     * If the table is
     * already linked to the same source, then the method returns without reporting
     * an error.
     *
     * @param dataSource    The data source name (file name)
     * @param session       session
     * @throws DataspaceException if table is connected
     */
    public void setDataSource(Session session, String dataSource) {

        // Schema update or grant rights are checked for every table type except 7.
        if (getTableType() != 7)
            session.getGrantee().checkSchemaUpdateOrGrantRights(getSchemaName().name);

        // Null becomes the empty string and surrounding blanks are removed, e.g. " a.csv " becomes
        // "a.csv". Repeating the current source while linked is a no-op, and any other source
        // while linked is an error.
        dataSource = (dataSource == null) ? ""
                : dataSource.trim();
        if (this.dataSource.equals(dataSource) && isConnected) {
            return;
        }

        if (isConnected) {
            throw new DataspaceException("Table is linked. Unlink first.");
        }

        this.dataSource = dataSource;
        // The stored value is the trimmed input after BufferUtils.replaceSpecialCharsBackward;
        // this form is what connect expands and what the DDL writes.
        this.dataSource = BufferUtils.replaceSpecialCharsBackward(dataSource);

    }

    public void setFileServer(FileServerObject fileServer) {
        this.fileServer = fileServer;
    }

    public FileServerObject getFileServer() {
        return fileServer;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    public String getDataSource() {
        return dataSource;
    }

    /**
     * A header can be set only when the linked cache skips a first line; otherwise, including when
     * there is no cache, error 486 is thrown.
     */
    public void setHeader(String header) {

        PersistentStore store = database.persistentStoreCollection.getStore(this);
        FileTableCache cache = (FileTableCache) store.getCache();

        if (cache != null) {
            if (cache.isIgnoreFirstLine()) {
                cache.setHeader(header);
                return;
            }
        }

        throw com.alvitra.ds.error.Error.error(486);
    }

    /**
     * Returns the cache's header wrapped in single quotes by StringConverter, ready for
     * getDataSourceHeader's DDL, or null when there is no cache or no header.
     */
    public String getHeader() {

        PersistentStore store = database.persistentStoreCollection.getStore(this);
        FileTableCache cache = (FileTableCache) store.getCache();
        String header = (cache == null) ? null
                : cache.getHeader();

        return (header == null) ? null
                : StringConverter.toQuotedString(header, '\'', true);
    }

    /**
     * If the dataSource value is empty, this method throws an exception.
     *
     * @throws DataspaceException
     */
    @Override
    public void checkDataReadOnly() {

        // An empty source is reported before the read-only state, so an unlinked table always
        // gives error 481.
        if (dataSource.length() == 0) {
            throw com.alvitra.ds.error.Error.error(481);
        }

        if (isReadOnly) {
            throw com.alvitra.ds.error.Error.error(456);
        }
    }

    /**
     * If the data source  has been configured but not connected the
     * method returns true.
     */
    @Override
    public boolean isDataReadOnly() {
        // Short-circuits on an unlinked table, so store is dereferenced only while linked.
        return !isConnected() || super.isDataReadOnly()
                || store.getCache().isDataReadOnly();
    }


    /**
     * @param value true to set table read only
     */
    @Override
    public void setDataReadOnly(boolean value) {

        // Only switching to writable does real work: it fails when database files are read-only,
        // and it reopens a linked cache in writable mode. Switching to read-only just records the
        // flag.
        if (!value) {
            if (database.isFilesReadOnly()) {
                throw com.alvitra.ds.error.Error.error(455);
            }

            if (isConnected()) {
                store.getCache().close(true);
                store.getCache().open(value);
            }
        }

        isReadOnly = value;
    }

    @Override
    boolean isIndexCached() {
        // File tables always report their indexes as not cached.
        return false;
    }

    void setIndexRoots(String s) {
    }

    /**
     * Returns the Data Definition Language (DDL) setting for the data source.
     */
    public String getDataSourceDDL() {

        // Journal tables produce "START JOURNAL FILE TABLE <name>", with " SUSPEND ON FAIL" when a
        // reader exists and the collection asks for it, or null when unlinked. Other tables
        // produce a LINK statement, e.g. source data.csv in append mode with interval 1000 gives
        // "LINK FILE TABLE <name> SOURCE 'data.csv' FOR APPEND WITH CHECK INTERVAL 1000".
        String dataSource = getDataSource();

        if (dataSource == null) {
            return null;
        }

        if (parent instanceof JournalFileTableCollection) {
            if (isConnected) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("START").append(' ').append("JOURNAL").append(' ').append("FILE").append(' ').append("TABLE");
                buffer.append(' ').append(getObjectName().getSchemaQualifiedStatementName());

                if (parent instanceof JournalFileTableCollection && appendableFileTableReader != null) {
                    if (((JournalFileTableCollection) parent).isSuspendOnFail())
                        buffer.append(" SUSPEND ON FAIL");
                }
                return buffer.toString();

            } else {
                return null;
            }
        } else {
            StringBuilder builder = new StringBuilder(128);

            builder.append("LINK").append(' ').append("FILE").append(' ').append("TABLE").append(' ');
            builder.append(getObjectName().getSchemaQualifiedStatementName());
            builder.append(' ').append("SOURCE").append(' ').append('\'');
            builder.append(dataSource);
            builder.append('\'');

            if (isForStream) {
                builder.append(' ').append("FOR").append(' ').append("STREAM");
            }

            if (isForAppend) {
                builder.append(' ').append("FOR").append(' ').append("APPEND");
                if (checkInterval > 0) {
                    builder.append(' ').append("WITH").append(' ').append("CHECK").append(' ').append("INTERVAL").append(' ').append(checkInterval);
                }
            }
            return builder.toString();
        }
    }

    /**
     * Use by Import Table style continuous query
     */
    @Override
    public void initForStreaming() {

        // Rewinds for a new stream pass: reset, skip the magic, then skip the same number of
        // header lines connect skipped. Any failure is rethrown as a DataspaceException that
        // carries the cause's message.
        if (ioManager == null) {
            throw new DataspaceException("Unable to stream unlinked file table.");
        }

        try {
            ioManager.reset();

            nextPosForStream = ioManager.readMagic();

            if (ignoreFirstLines > 0) {
                nextPosForStream += ioManager.readHeaderLines(ignoreFirstLines);
            }
        } catch (Exception exception) {
            throw new DataspaceException("Failed to read header. Cause: " + exception.getMessage());
        }
    }

    /**
     * Use by Import Table style continuous query
     *
     * @return next row
     */
    @Override
    public Object getNextRowForStream() {

        try {
            // Both the end of data and a read failure (which is logged) return null, so callers
            // stop on either.
            RowInputInterface rowIn = ioManager.readNextRow(nextPosForStream);

            nextPosForStream = ioManager.getLastPos();

            if (rowIn != null)
                nextPosForStream += rowIn.getSize();

            return rowIn;
        } catch (Exception exception) {
            Trace.logException(this,exception,false);

            if (Trace.isDebugEnabled(this.getClass())) {
                Trace.logException(this,exception,true);
            }

            return null;
        }
    }

    /**
     * Use by Import Table style continuous query
     *
     * @param session open session
     * @param rowParser     row parser
     * @param row           row
     * @return Row data
     */
    @Override
    public Object[] materializeRowForStream(Session session, Object rowParser, Object row) {

        try {
            // Parses the row through the given parser, then converts the SQL values to Java
            // objects using the table's column types; null is returned, after logging, on any
            // failure.
            Object[] data = RowAVLDiskData.getRowData(this, (RowInputInterface) rowParser);

            data = (Object[]) SqlUtils.convertSqlToJava(session, data, getColumnTypes());

            return data;
        } catch (Exception exception) {
            Trace.logException(this,exception,false);

            if (Trace.isDebugEnabled(getClass())) {
                 Trace.logException(this,exception,true);
            }

            return null;
        }
    }

    /**
     * Use by Import Table style continuous query
     *
     * @return row parser
     */
    @Override
    public Object createRowParser() {
        // Returns null while the table has no store, for example after disconnect.
        if (store != null) {
            FileTableCache cache = (FileTableCache) store.getCache();
            return cache.createRowInputObject();
        }
        return null;
    }

    /**
     * Use by Import Table style continuous query
     *
     * @param parser parser
     * @param row    row
     */
    @Override
    public void initParserWithRow(Object parser, Object row) {
        // Points the parser at the exact slice (text, position, size) of the row input returned by
        // getNextRowForStream; both arguments must be AbstractRowInputText or the casts fail.
        AbstractRowInputText rowObject = (AbstractRowInputText) row;

        ((AbstractRowInputText) parser).setSource(rowObject.getText(), rowObject.getPos(), rowObject.getSize());
    }

    String getDataSourceHeader() {

        // Builds "SET TABLE <name> SOURCE HEADER '<header>'" from the quoted header, or returns
        // null when there is none.
        String header = getHeader();

        if (header == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(128);

        builder.append("SET").append(' ').append("TABLE").append(' ');
        builder.append(getObjectName().getSchemaQualifiedStatementName());
        builder.append(' ').append("SOURCE").append(' ');
        builder.append("HEADER").append(' ');
        builder.append(header);

        return builder.toString();
    }

    /**
     * Inserts a row into the linked file table.
     *
     * @param session       session
     * @param store         persistent object store
     * @param data          row data
     * @return inserted row
     */
    @Override
    public Row insertData(Session session, PersistentStore store, Object[] data) {

        // Rows can be inserted only into a linked table; each new row is created in the given
        // store, indexed, and then committed to persistence, in that order.
        if (!isConnected) {
            throw new DataspaceException("File table is not linked.");
        }

        Row row = (Row) store.getNewCachedObject(session, data, false);

        store.indexRow(session, row);
        store.commitPersistence(row);

        return row;
    }

    /**
     * Checks file existence.
     */
    public boolean existsDataSource() {
        // An empty source counts as existing. A local source is checked through the settings'
        // resolved file name, which must be an existing, readable regular file. An external source
        // needs a linked external cache and its file system; a missing cache or an IOException
        // (logged) yields false.
        if (dataSource == null || dataSource.length() == 0)
            return true;

        String resolvedDataSource = new MacroProcessor().process(dataSource);
        if (fileServer == null) {
            resolvedDataSource = getFileTableSettings(null).getFileName();
            Path resolvedDataSourcePath = Paths.get(resolvedDataSource);
            return Files.isRegularFile(resolvedDataSourcePath) && Files.isReadable(resolvedDataSourcePath) && Files.exists(resolvedDataSourcePath);
        } else if ((ExternalFileTableIOManager) ioManager != null && ((ExternalFileTableIOManager) ioManager).getExternalFileTableCache() != null) {
            FileSystem fs = ((ExternalFileTableIOManager) ioManager).getExternalFileTableCache().getFileSystem();
            try {
                resolvedDataSource = getFileTableSettings(null).getFileName();
                return fs != null && fs.exists(resolvedDataSource);
            } catch (IOException e) {
                Trace.logException(this, e, false);

                if (Trace.isDebugEnabled(this.getClass())) {
                    Trace.logException(this, e, true);
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Local tables always report OPEN; external tables report their client connection's state, or
     * CLOSED when the table is unlinked or has no connection.
     */
    public ConnectionState getConnectionState() {
        if (fileServer != null) {
            if ((ExternalFileTableIOManager) ioManager != null && ((ExternalFileTableIOManager) ioManager).getExternalFileTableCache() != null) {
                ClientConnection conn = ((ExternalFileTableIOManager) ioManager).getExternalFileTableCache().getConnection();
                if (conn != null) {
                    return conn.getState();
                }
            }
            return ConnectionState.CLOSED;
        } else {
            return ConnectionState.OPEN;
        }
    }

    /**
     * Sets the file descriptor name.
     */
    public void setFileDescriptorName(String fileDescriptorName) {
        this.fileDescriptorName = fileDescriptorName;
        fileDescriptor = null;
        fileDescriptorOrig = null;
    }

    /**
     * Sets the types only mode
     */
    public void setTypesOnly(boolean typesOnly) {
        this.typesOnly = typesOnly;
    }

    /**
     * Gets the file descriptor name.
     */
    public String getFileDescriptorName() {
        return fileDescriptorName;
    }

    /**
     * Gets the types only mode
     */
    public boolean getTypesOnly() {
        return typesOnly;
    }

    /**
     * Sets the record types.
     */
    public void setRecordTypes(List<String> recordTypes) {
        this.recordTypes = recordTypes;
    }

    /**
     * Gets the record types.
     */
    public List<String> getRecordTypes() {
        return recordTypes;
    }

    public FileDescriptor getFileDescriptor() {

        // Lookup is lazy: without a name there is no descriptor, and otherwise both fields are
        // filled on first use from two lookups of the same name.
        if (fileDescriptorName == null) {
            return null;
        }

        if (fileDescriptor != null) {
            return fileDescriptor;
        }

        fileDescriptor = getFileDescriptor(fileDescriptorName);
        fileDescriptorOrig = getFileDescriptor(fileDescriptorName);

        return fileDescriptor;
    }

    public FileDescriptor getFileDescriptorOrig() {

        // Called for its lazy-loading side effect, so the original descriptor is filled before it
        // is returned.
        getFileDescriptor();

        return fileDescriptorOrig;
    }


    public static FileDescriptor getFileDescriptor(String fileDescriptorName) {

        try {
            // A name that resolves to nothing raises a DataspaceException; repository access
            // errors are wrapped in one as well.
            FileDescriptor fileDescriptor = FileDescriptorRepositoryUtils.lookupFileDescriptor(fileDescriptorName);
            if (fileDescriptor == null) {
                throw new DataspaceException("File descriptor '" + fileDescriptorName + "' doesn't exist.");
            }
            return fileDescriptor;

        } catch (ObjectConfigurationException e) {
            throw new DataspaceException("Failed to access repository. Cause: " + e.getMessage());
        }
    }

    /**
     * Creates file descriptor processor instance.
     */
    public FileDescriptorFactory getFileDescriptorProcessorFactory() {
        // The factory takes its date and time formats from the table's file settings, then is
        // initialised with the descriptor and the runtime's class loader chain. Observed record
        // types: an explicit list if given, otherwise (unless typesOnly) the first record's type
        // key, with null turned into the empty string.
        if (getFileDescriptor() != null) {
            FileDescriptorFactory factory = new FileDescriptorFactory();
            FileTableSettings s = getFileTableSettings(null);
            factory.getFormatterFactory().setDateFormat(s.dateFormat);
            factory.getFormatterFactory().setSqlDateFormat(s.sqlDateFormat);
            factory.getFormatterFactory().setSqlTimeFormat(s.sqlTimeFormat);
            factory.getFormatterFactory().setSqlTimestampFormat(s.sqlTimestampFormat);
            factory.init(getFileDescriptor(), DataspaceStoreManager.getRuntimeContext().getSystemClassLoaderChain(), DataspaceStoreManager.getRuntimeContext());

            if (recordTypes!=null && recordTypes.size()>0) {
                factory.setObservableRecordTypes(recordTypes);
            } else {
                if (!typesOnly) {
                    String key = ((FileDescriptorRecord) fileDescriptor.getRecords().get(0)).getTypeKey();
                    if (key == null)
                        key = "";
                    factory.setObservableRecordType(key);
                }
            }

            return factory;
        } else {
            throw new DataspaceException("File table is not constrained by file descriptor.");
        }
    }


    /**
     * Generates the DDL for the table.
     *
     * @return the complete SQL DDL
     */
    @Override
    public String getSQL() {
        return super.getSQL();
    }


    @Override
    protected void appendExternalServerInfo(StringBuffer sb) {
        // External tables add " AT <server name> " to the DDL built by the superclass.
        if (fileServer != null) {
            sb.append(' ').append("AT").append(' ').append(fileServer.getObjectName().getSchemaQualifiedStatementName()).append(' ');
        }
    }

    public void checkOperation(int type) {
        if (fileServer != null) {
            // External tables allow only statement types 50 and 85; any other type is rejected
            // with this message.
            if (type != 50 && type != 85) {
                throw new DataspaceException("External file table read and insert to the end operations only.");
            }
        }
    }

    public AppendableFileTableReader.Statistics getAppendableStatistics() {
        // Null when the table has never been linked in append mode.
        return appendableFileTableReader != null ? appendableFileTableReader.getStatistics() : null;
    }

    public void fireMalformedDataTrigger(Session session, String text, Object[] data, Exception ex) {
        // The malformed source text is passed as the single value of the first row argument, and
        // the parsed data as the second.
        fireTriggers(session, Trigger.Type.AFTER_MALFORMED_DATA, new Object[]{ text }, data, null);
    }

    public void setCheckInterval(Session session, Long checkInterval) {
        // Changes only the stored value used by the next connect or DDL; a reader that already
        // exists keeps its interval, and a null argument fails on unboxing.
        this.checkInterval = checkInterval;
    }

    public void setForAppend(boolean forAppend) {
        this.isForAppend = forAppend;
    }


    private AppendableFileTableReader appendableFileTableReader;

    /**
     * In append mode the table lock is taken first and then the reader's truncate lock, both
     * released in reverse order in finally blocks. The reader truncates, with force passed
     * through, and journal collections are notified. Otherwise a linked table truncates the file,
     * empties the store and clears the cache, and a journal collection is notified even when the
     * table is unlinked.
     */
    public void truncate(Session session, boolean force) {
        if (isForAppend()) {
            appendableFileTableReaderLock.lock();
            try {

                if (appendableFileTableReader != null) {
                    appendableFileTableReader.truncateLock();
                }

                try {
                    if (appendableFileTableReader != null) {
                        appendableFileTableReader.truncate(force);
                    }
                    if (parent instanceof JournalFileTableCollection) {
                        ((JournalFileTableCollection) parent).onTruncate(session);
                    }
                } finally {
                    if (appendableFileTableReader != null) {
                        appendableFileTableReader.truncateUnlock();
                    }
                }
            } finally {
                appendableFileTableReaderLock.unlock();
            }
        } else {
            if (isConnected) {
                if (ioManager != null) {
                    ioManager.truncate();
                }
                if (store != null) {
                    store.removeAll();
                    store.getCache().clear();
                }
            }
            if (parent instanceof JournalFileTableCollection) {
                ((JournalFileTableCollection) parent).onTruncate(session);
            }
        }
    }


    public FileTableCollection getParent() {
        return parent;
    }

    /**
     * A null argument means the table's own source with macros expanded, and a null stored source
     * is treated as empty; a non-null argument is used exactly as given. The settings also trigger
     * loading of the file descriptor.
     */
    public FileTableSettings getFileTableSettings(String dataSource) {
        if (dataSource == null) {
            dataSource = this.dataSource;
            if (dataSource == null) {
                dataSource = "";
            }
            dataSource = new MacroProcessor().process(dataSource);
        }
        return new FileTableSettings(database, dataSource, getFileDescriptor());
    }

    public void setSuspendOnFail(boolean suspendOnFail) {
        this.suspendOnFail = suspendOnFail;
    }

    public boolean isSuspendOnFail() {
        return suspendOnFail;
    }

    /**
     * Holds at most one listener: setting replaces the current one and remove clears it.
     */
    private AppendableFileTableReader.AppendableFileTableReaderReplicationListener appendableFileTableReaderReplicationListener;

    public void setAppendableReaderListener(AppendableFileTableReader.AppendableFileTableReaderReplicationListener listener) {
        appendableFileTableReaderReplicationListener = listener;
    }

    public AppendableFileTableReader.AppendableFileTableReaderReplicationListener getAppendableReaderListener() {
        return appendableFileTableReaderReplicationListener;
    }

    public void removeAppendableReaderListener() {
        appendableFileTableReaderReplicationListener = null;
    }

    /**
     * Takes the reader lock so a resume cannot run during start, disconnect or truncate; it does
     * nothing without a reader.
     */
    public void resume(Session session) {
        appendableFileTableReaderLock.lock();
        try {
            if (appendableFileTableReader != null) {
                appendableFileTableReader.resume();
            }
        } finally {
            appendableFileTableReaderLock.unlock();
        }
    }

    public void logInfo(String message) {
        log(Trace.Level.INFO, message);
    }


    public void logError(String message) {
        log(Trace.Level.ERROR, message);
    }

    public void logDebug(String message) {
        log(Trace.Level.DEBUG, message);
    }

    /**
     * With a database, the message is logged against the table's schema; without one, it is logged
     * with no dataspace.
     */
    private void log(Trace.Level level, String message) {
        if (database != null) {
            log(level, (AbstractDataspace) database.schemaManager.findSchema(getObjectName().schema.name), getObjectName(), message);
        } else {
            log(level, null, getObjectName(), message);
        }
    }

    public static void log(Trace.Level level, AbstractDataspace ds, NameManager.ObjectName objectName, String message) {
        AbstractDataspace.log(FileTable.class, level, ds, objectName, message);
    }


    @Override
    public OrderedHashSet getReferences() {
        // Adds the file descriptor's object name to the inherited references, so anything that
        // walks references sees the descriptor this table depends on.
        OrderedHashSet set = super.getReferences();
        if (fileDescriptorName != null) {
            set.add(SemanticTypeAndPrototypeSchemaObjectsCache.createOrGetFileDescriptorObjectName(fileDescriptorName));
        }
        return set;
    }
}
