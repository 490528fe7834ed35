/*
 * Row cache for a file table whose data file lives on a remote file server and is reached through
 * a client connection. open creates and connects that connection with the dataspace manifest class
 * loader as the context loader. It then opens a random-access input and, when writable, an append
 * stream, and builds an ExternalFileTableIOManager that seeks to recorded offsets for reads and
 * appends rows for writes. New rows get a position from the IO manager and wait in
 * uncommittedCache until saveRow writes them and moves them to the main cache. Every cache
 * operation shown here except the two simple accessors and the null shortcut of get runs under
 * writeLock. close releases the streams, the file system and the connection in turn, and logs
 * failures instead of stopping.
 */
package com.alvitra.ds.persist;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.io.rowio.AbstractRowInputText;
import org.hsqldb.lib.IntKeyHashMap;
import com.alvitra.ds.schema.server.FileServerObject;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.lib.fs.client.AbstractFileSystemClientConnection;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.service.osf.clients.ClientConnection;

import java.io.IOException;
import java.io.OutputStream;

public class ExternalFileTableCache extends FileTableCache {
    private FileServerObject fileServer;
    private ClientConnection connection = null;
    private FileSystem fs = null;
    private FileInfo fileInfo = null;
    private RandomAccessInputStream input = null;
    private OutputStream output = null;

    /**
     * Rows added but not yet saved are held in this map, keyed by their position.
     */
    ExternalFileTableCache(FileTable table, FileServerObject fileServer) {
        super(table);
        this.table = table;
        this.fileServer = fileServer;
        this.uncommittedCache = new IntKeyHashMap();
    }

    /**
     * Throws error 301 when the settings give no file name. Otherwise it takes the row and byte
     * caps from the settings, leaves the file size unlimited, and sets padding and scale to 1.
     */
    protected void doInit(String fileName) {
        fileTableSettings = table.getFileTableSettings(fileName);
        dataFileName = fileTableSettings.getFileName();

        if (dataFileName == null) {
            throw Error.error(301);
        } else {
            this.maxCacheRows = fileTableSettings.getMaxCacheRows();
            this.maxCacheBytes = fileTableSettings.getMaxCacheBytes();
            this.maxDataFileSize = Long.MAX_VALUE;
            cachedRowPadding = 1;
            cacheFileScale = 1;
        }

    }

    public void open(boolean readonly) {
        // Reset first, so a failed open leaves the free position at 0.
        this.fileFreePosition = 0L;

        try {
            Trace.logDebug(this, "Opening up a client connection...");
            // The current context loader is saved and the manifest loader installed for
            // createConnection and connect. The finally below puts the saved loader back.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            ClassLoader systemClassLoaderChain = this.fileServer.getDataspace().getPackageManifestManager().getManifestClassLoader();
            Thread.currentThread().setContextClassLoader(systemClassLoaderChain);
            // The connection is named after the table, for example "FileTable$ORDERS" for a table
            // named ORDERS.
            this.connection = this.fileServer.createConnection("FileTable$" + table.getObjectName().name);
            Trace.logDebug(this, "Connection created.");

            try {
                this.connection.connect();
            } catch (Throwable connectError) {
                // On a connect failure the connection is deregistered and nulled before
                // rethrowing, so the outer catch does not remove it a second time.
                this.fileServer.removeConnection(this.connection);
                this.connection = null;
                throw connectError;
            } finally {
                Thread.currentThread().setContextClassLoader(loader);
            }

            // wait up to 5 seconds for the connection to open
            for (int counter = 0; this.connection.getState() != ConnectionState.OPEN && counter < 50; ++counter) {
                Thread.sleep(100L);
            }
            // Casts the connection to a file-system client connection to reach the remote file
            // system.
            this.fs = ((AbstractFileSystemClientConnection) this.connection).getFileSystem();
            this.input = this.fs.openForRandomRead(dataFileName, this.fileTableSettings.readBufferSize);
            if (!readonly) {
                initAppendOutput();
            }
            // The free position starts at the remote file's current size, so rows allocated
            // afterwards are placed after the existing content.
            this.fileInfo = this.fs.getInfo(this.dataFileName);
            this.fileFreePosition = this.fileInfo.getSize();
            initBuffers();
            this.freeBlocks = new DataFileBlockManager(0, this.cacheFileScale, 0, 0L);
            isCompressed = checkIfCompressed();

            // The IO manager shares this cache's input, rowIn and rowOut, and is always built with
            // its read-only flag true.
            this.ioManager = new ExternalFileTableIOManager(this.input, this, this.fileTableSettings, this.rowIn, this.rowOut, true, this.dataFileName, this.fileTableSettings.blockSize, table);
        } catch (Throwable error) {
            // Any failure during open deregisters a connection that is still set and is wrapped as
            // error 452 with the message and the data file name.
            if (this.connection != null) {
                this.fileServer.removeConnection(this.connection);
            }

            throw Error.error(error, 452, 42, new Object[]{error.toString(), this.dataFileName});
        }

        // Stored only after open succeeds.
        this.cacheReadonly = readonly;
    }

    @Override
    public boolean isFileCompressed() {
        return isCompressed;
    }

    /**
     * Opens the append stream lazily. It can still return null when the cache is read-only or the
     * append call failed, and writeRow checks for that.
     */
    public OutputStream getOutput() {
        if (this.output == null) {
            initAppendOutput();
        }
        return this.output;
    }

    /**
     * Failures are logged rather than thrown and leave output unset. The stack trace is logged
     * only when debug is enabled for this class.
     */
    private void initAppendOutput() {
        if (this.cacheReadonly)
            return;

        try {
            this.output = fs.append(this.dataFileName, 1024);
        } catch (Exception ex) {
            Trace.logError(this, "WARNING: Cannot open append stream for source file " + this.dataFileName + " and file table " + this.table.getObjectName().getSchemaQualifiedStatementName());
            if (Trace.isDebugEnabled(getClass()))
                Trace.logException(this, ex, true);
        }
    }

    public ClientConnection getConnection() {
        return this.connection;
    }

    public FileSystem getFileSystem() {
        return this.fs;
    }

    private boolean checkIfCompressed() {
        return false;
    }

    /**
     * Reopens with the read-only flag recorded by the last successful open.
     */
    void reopen() {
        this.open(this.cacheReadonly);
    }

    /**
     * Order matters: pending rows are saved, then output is flushed and closed, input synched and
     * closed, the file system closed, and the connection disconnected. Each step catches its own
     * errors so later steps still run. The finally always deregisters the connection and releases
     * the lock.
     */
    public void close(boolean write) {
        this.writeLock.lock();

        try {
            try {
                this.cache.saveAll();
            } catch (Throwable error) {
                Trace.logException(this, error, true);
            }

            try {
                if (output != null) {
                    output.flush();
                    this.output.close();
                    this.output = null;
                }
            } catch (Throwable error) {
                Trace.logException(this, error, true);
            }

            try {
                if (input != null) {
                    this.input.synch();
                    this.input.close();
                    this.input = null;
                }
            } catch (Throwable error) {
                Trace.logException(this, error, true);
            }

            try {
                if (this.fs != null) {
                    this.fs.close();
                }
            } catch (Throwable error) {
                Trace.logException(this, error, true);
            }

            try {
                if (this.connection != null) {
                    this.connection.disconnect();
                }
            } catch (Throwable error) {
                Trace.logException(this, error, true);
            }

            this.uncommittedCache.clear();
        } catch (Throwable error) {
            Trace.logException(this, error, true);
            return;
        } finally {
            if (this.connection != null) {
                this.fileServer.removeConnection(this.connection);
            }

            this.connection = null;
            this.writeLock.unlock();
        }

    }

    /**
     * Clears unsaved rows before closing. Any failure is rethrown as error 452 with the file name.
     */
    void purge() {
        this.writeLock.lock();

        try {
            this.uncommittedCache.clear();
            this.close(false);
        } catch (Throwable error) {
            throw Error.error(error, 452, 44, new Object[]{error.toString(), this.dataFileName});
        } finally {
            this.writeLock.unlock();
        }

    }

    /**
     * The IO manager gives the row its next row number as its position and returns the new end
     * offset. An offset beyond maxDataFileSize is logged as severe and raised as error 468.
     */
    private int setFilePos(CachedObject row) {
        long newPosition = this.ioManager.allocateRow(row);
        if (newPosition > this.maxDataFileSize) {
            this.dataspaceStore.dataspaceLogger.logSevereEvent("data file reached maximum size " + this.dataFileName, null);
            throw Error.error(468);
        } else {
            this.clearRowImage(row);

            return row.getPos();
        }
    }

    /**
     * Looks in the unsaved rows first, then in the main cache. Returns the released row's storage
     * size, or 0 when neither holds the position.
     */
    public int remove(int pos, PersistentStore store) {
        this.writeLock.lock();

        try {
            CachedObject row = (CachedObject) this.uncommittedCache.remove(pos);
            if (row == null) {
                row = this.cache.release(pos);
            }

            return row == null ? 0 : row.getStorageSize();
        } finally {
            this.writeLock.unlock();
        }
    }

    public void removePersistence(CachedObject row) {
        this.writeLock.lock();

        try {
            this.clearRowImage(row);
        } finally {
            this.writeLock.unlock();
        }

    }

    private void clearRowImage(CachedObject row) {
        this.ioManager.clearRowImage(row);
    }

    /**
     * Puts an already positioned row straight into the main cache, with no allocation and without
     * passing through uncommittedCache.
     */
    public void addInit(CachedObject object) {
        this.writeLock.lock();

        try {
            this.cache.put(object.getPos(), object);
        } finally {
            this.writeLock.unlock();
        }

    }

    /**
     * Allocation must run first because it sets the position used as the key in uncommittedCache.
     */
    public void add(CachedObject object) {
        this.writeLock.lock();

        try {
            this.setFilePos(object);
            this.uncommittedCache.put(object.getPos(), object);
        } finally {
            this.writeLock.unlock();
        }

    }

    /**
     * Loads the row's text into rowIn through the IO manager. A types-check store returns a new
     * object, which replaces the argument and is not cached. Any other store fills the given
     * object, which is then cached by position. On an IOException the problem is logged, the cache
     * is forced to clean up, a GC is requested, and the object is returned as it was.
     */
    public CachedObject get(CachedObject object, PersistentStore store, boolean keep) {
        if (object == null) {
            return null;
        } else {
            this.writeLock.lock();

            try {
                this.ioManager.readRow(object);
                boolean isTypesCheck = store instanceof PersistentStoreTypesCheckDelegate;
                try {
                    this.rowIn.setTypesCheck(isTypesCheck);
                    if (isTypesCheck) {
                        object = store.get(this.rowIn);
                    } else {
                        store.get(this.rowIn);
                        this.cache.put(object.getPos(), object);
                    }
                } finally {
                    // Resets the types-check flag even when store.get throws, so later reads do
                    // not inherit it.
                    this.rowIn.setTypesCheck(false);
                }
                return object;
            } catch (IOException err) {
                this.dataspaceStore.dataspaceLogger.logSevereEvent(this.dataFileName + " getFromFile problem " + object.getPos(), err);
                this.cache.forceCleanUp();
                System.gc();
                return object;
            } finally {
                this.writeLock.unlock();
            }
        }
    }

    /**
     * Lookup by position alone is not supported here and always raises runtime error 201.
     */
    public CachedObject get(int pos, PersistentStore store, boolean keep) {
        throw Error.runtimeError(201, "TextCache");
    }

    /**
     * Intentionally empty; rows are written one at a time through saveRow.
     */
    protected void saveRows(CachedObject[] rows, int offset, int count) {
    }

    /**
     * Marks the file modified, appends the row, then moves it from uncommittedCache to the main
     * cache. Any failure is logged and raised as error 466.
     */
    public void saveRow(CachedObject row) {
        this.writeLock.lock();

        try {
            this.setFileModified();
            this.ioManager.writeRow(row);
            this.uncommittedCache.remove(row.getPos());
            this.cache.put(row.getPos(), row);
        } catch (Throwable error) {
            this.dataspaceStore.dataspaceLogger.logSevereEvent("saveRow failed", error);
            throw Error.error(466, error);
        } finally {
            this.writeLock.unlock();
        }

    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public void setHeaderInitialise(String header) {
        this.header = header;
    }

    /**
     * Allowed only when ignoreFirst is set and nothing has been written yet (free position 0),
     * otherwise error 486. The IO manager built in open always throws from writeHeader, and that
     * is rewrapped as error 467.
     */
    public void setHeader(String header) {
        if (!this.fileTableSettings.ignoreFirst || this.fileFreePosition != 0L)
            throw Error.error(486);

        try {
            this.fileFreePosition = this.ioManager.writeHeader(header, this.fileTableSettings.stringEncoding);
            this.header = header;
        } catch (DataspaceException e) {
            throw new DataspaceException(e, Error.getMessage(467), 467);
        }
    }

    @Override
    public int getLineNumber() {
        // Relies on rowIn being a text row input.
        return ((AbstractRowInputText) this.rowIn).getLineNumber();
    }

    @Override
    public FileTableSettings getTextFileSettings() {
        return fileTableSettings;
    }

    @Override
    public boolean isIgnoreFirstLine() {
        return fileTableSettings.ignoreFirst;
    }

    @Override
    public int getIgnoreFirstLines() {
        return fileTableSettings.ignoreFirstLines;
    }

    @Override
    protected void setFileModified() {
        fileModified = true;
    }

    @Override
    public FileTableIOManager getIOManager() {
        return ioManager;
    }

    /**
     * For example, "data.csv" maps to "data.csv.cmpz".
     */
    @Override
    public String getConvertedFileName() {
        return dataFileName + ".cmpz";
    }

    /**
     * Deletes the current data file and then renames target to its name, through fileAccess.
     */
    public void replaceinput(String target) {
        this.fileAccess.removeElement(this.dataFileName);
        this.fileAccess.renameElement(target, this.dataFileName);
    }
}
