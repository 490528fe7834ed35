package com.alvitra.ds.persist;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.io.rowio.AbstractRowInputText;
import com.alvitra.ds.io.rowio.RowInputText;
import com.alvitra.ds.io.rowio.RowInputTextFileDescriptor;
import com.alvitra.ds.io.rowio.RowInputTextFileDescriptorTypesOnly;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.io.rowio.RowOutputText;
import com.alvitra.ds.io.rowio.RowOutputTextFileDescriptor;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.lib.file.FileDescriptorFactory;
import org.hsqldb.lib.IntKeyHashMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The cache of the rows of a file table linked to a local file. A row is the line at its
 * position; rows are written when they are inserted, and the cache may drop the data of saved
 * rows, which are read again from their lines. New rows wait in uncommittedCache until they are
 * written.
 */
public class FileTableCache extends DataFileCache {

    protected FileTable         table;
    protected FileTableSettings fileTableSettings;
    protected FileTableIOManager ioManager;
    protected IntKeyHashMap     uncommittedCache;
    protected String            header;
    protected boolean           isCompressed;
    protected boolean           appendable;

    public FileTableCache(FileTable table) {

        super(table.database);

        this.table            = table;
        this.uncommittedCache = new IntKeyHashMap();
    }

    /**
     * Takes the settings of the source; the cache is made for them.
     */
    public void init(String source) {

        doInit(source);

        cache = new Cache(this);
    }

    protected void doInit(String fileName) {

        fileTableSettings = table.getFileTableSettings(fileName);
        dataFileName      = fileTableSettings.getFileName();

        if (dataFileName == null || dataFileName.length() == 0) {
            throw Error.error(301);
        }

        maxCacheRows     = fileTableSettings.getMaxCacheRows();
        maxCacheBytes    = fileTableSettings.getMaxCacheBytes();
        maxDataFileSize  = Integer.MAX_VALUE;
        cachedRowPadding = 1;
        cacheFileScale   = 1;
    }

    /**
     * With appendable, rows are read as they are added to the end of the file.
     */
    public void setAppendable(boolean appendable) {
        this.appendable = appendable;
    }

    public void open(boolean readonly) {

        fileFreePosition = 0;

        try {
            File file = new File(dataFileName);

            if (!file.exists()) {
                if (readonly) {
                    throw Error.error(null, 452, 42, new Object[] {
                        "file not found", dataFileName
                    });
                }

                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
            }

            dataFile = new RandomAccessFile(file, readonly ? "r"
                                                           : "rw");

            initBuffers();

            freeBlocks = new DataFileBlockManager(0, cacheFileScale, 0, 0L);

            TextTableIOManager manager = new TextTableIOManager(dataFile, fileTableSettings,
                rowIn, rowOut, readonly, dataFileName, fileTableSettings.blockSize, table);

            ioManager        = manager;
            isCompressed     = manager.isCompressed();
            fileFreePosition = manager.getFileLength();
        } catch (IOException e) {
            throw Error.error(e, 452, 42, new Object[] {
                e.toString(), dataFileName
            });
        }

        cacheReadonly = readonly || isCompressed;
    }

    /**
     * The row reader and writer of the file: those of the file descriptor of the table, or those
     * of delimited text.
     */
    protected void initBuffers() {
        rowIn  = createRowInputObject();
        rowOut = createRowOutputObject();
    }

    public AbstractRowInputText createRowInputObject() {

        if (table.getFileDescriptorName() != null) {
            FileDescriptorFactory factory = table.getFileDescriptorProcessorFactory();

            return table.getTypesOnly()
                   ? new RowInputTextFileDescriptorTypesOnly(factory, fileTableSettings)
                   : new RowInputTextFileDescriptor(factory, fileTableSettings);
        }

        return new RowInputText(fileTableSettings);
    }

    protected RowOutputInterface createRowOutputObject() {

        if (table.getFileDescriptorName() != null) {
            return new RowOutputTextFileDescriptor(table.getFileDescriptorProcessorFactory(),
                                                   fileTableSettings.stringEncoding);
        }

        return new RowOutputText(fileTableSettings);
    }

    public boolean isFileCompressed() {
        return isCompressed;
    }

    /**
     * Closes the file. The rows were written when they were inserted.
     */
    public void close(boolean write) {

        writeLock.lock();

        try {
            uncommittedCache.clear();

            if (cache != null) {
                cache.clear();
            }

            if (dataFile != null) {
                if (write && !cacheReadonly) {
                    dataFile.getFD().sync();
                }

                dataFile.close();

                dataFile = null;
            }

            fileModified = false;
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), dataFileName
            });
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Drops the rows not yet written and closes the file.
     */
    void purge() {

        writeLock.lock();

        try {
            uncommittedCache.clear();
            close(false);
        } catch (Throwable error) {
            throw Error.error(error, 452, 44, new Object[] {
                error.toString(), dataFileName
            });
        } finally {
            writeLock.unlock();
        }
    }

    void reopen() {
        open(cacheReadonly);
    }

    public int remove(int pos, PersistentStore store) {

        writeLock.lock();

        try {
            CachedObject row = (CachedObject) uncommittedCache.remove(pos);

            if (row == null) {
                row = cache.release(pos);
            }

            return row == null ? 0
                               : row.getStorageSize();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Clears the line of the row.
     */
    public void removePersistence(CachedObject row) {

        writeLock.lock();

        try {
            setFileModified();
            ioManager.clearRowImage(row);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Puts a row read from the file into the cache.
     */
    public void addInit(CachedObject object) {

        writeLock.lock();

        try {
            cache.put(object.getPos(), object);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Gives a new row its place at the end of the file; it is written by saveRow.
     */
    public void add(CachedObject object) {

        writeLock.lock();

        try {
            if (cacheReadonly) {
                throw Error.error(456);
            }

            long newPosition = ioManager.allocateRow(object);

            if (newPosition > maxDataFileSize) {
                dataspaceStore.dataspaceLogger.logSevereEvent(
                    "data file reached maximum size " + dataFileName, null);

                throw Error.error(468);
            }

            fileFreePosition = newPosition;

            uncommittedCache.put(object.getPos(), object);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Reads the line of the object again. With a types check store, the row made by the store
     * is returned and not cached; otherwise the data of the object is read again and it enters
     * the cache.
     */
    public CachedObject get(CachedObject object, PersistentStore store, boolean keep) {

        if (object == null) {
            return null;
        }

        writeLock.lock();

        try {
            ioManager.readRow(object);

            boolean isTypesCheck = store instanceof PersistentStoreTypesCheckDelegate;

            try {
                rowIn.setTypesCheck(isTypesCheck);

                if (isTypesCheck) {
                    object = store.get(rowIn);
                } else {
                    store.get(rowIn);
                    cache.put(object.getPos(), object);
                }
            } finally {
                rowIn.setTypesCheck(false);
            }

            return object;
        } catch (IOException e) {
            dataspaceStore.dataspaceLogger.logSevereEvent(dataFileName + " getFromFile problem "
                                                          + object.getPos(), e);

            throw Error.error(484, e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The row at pos: from the cache, or read from the line at pos.
     */
    public CachedObject get(int pos, PersistentStore store, boolean keep) {

        writeLock.lock();

        try {
            CachedObject object = cache.get(pos);

            if (object == null) {
                object = (CachedObject) uncommittedCache.get(pos);
            }

            if (object != null) {
                return object;
            }

            AbstractRowInputText in = ioManager.readNextRow(pos);

            if (in == null || in.getPos() != pos) {
                throw Error.error(484, "no row at position " + pos);
            }

            return store.get(in);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The lines of file tables are written by saveRow only.
     */
    protected void saveRows(CachedObject[] rows, int offset, int count) {}

    /**
     * Writes the line of the row; the row moves from uncommittedCache to the cache.
     */
    public void saveRow(CachedObject row) {

        writeLock.lock();

        try {
            setFileModified();
            ioManager.writeRow(row);
            uncommittedCache.remove(row.getPos());
            cache.put(row.getPos(), row);
        } catch (DataspaceException e) {
            dataspaceStore.dataspaceLogger.logSevereEvent("saveRow failed", e);

            throw Error.error(466, e);
        } finally {
            writeLock.unlock();
        }
    }

    public String getHeader() {
        return header;
    }

    public void setHeaderInitialise(String header) {
        this.header = header;
    }

    /**
     * Writes the header of an empty file whose first lines are a header.
     */
    public void setHeader(String header) {

        if (!fileTableSettings.ignoreFirst || fileFreePosition != 0L) {
            throw Error.error(486);
        }

        try {
            fileFreePosition = ioManager.writeHeader(header, fileTableSettings.stringEncoding);
            this.header      = header;
        } catch (DataspaceException e) {
            throw new DataspaceException(e, Error.getMessage(467), 467);
        }
    }

    public int getLineNumber() {
        return ((AbstractRowInputText) rowIn).getLineNumber();
    }

    public FileTableSettings getTextFileSettings() {
        return fileTableSettings;
    }

    public boolean isIgnoreFirstLine() {
        return fileTableSettings.ignoreFirst;
    }

    public int getIgnoreFirstLines() {
        return fileTableSettings.ignoreFirstLines;
    }

    protected void setFileModified() {
        fileModified = true;
    }

    public boolean isModified() {
        return fileModified;
    }

    public FileTableIOManager getIOManager() {
        return ioManager;
    }

    /**
     * The name of the copy that convert writes.
     */
    public String getConvertedFileName() {
        return dataFileName + ".cmpz";
    }

    /**
     * Replaces the file by its converted copy; the cache is closed.
     */
    public void replaceDataFile(String convertedFileName) {

        File converted = new File(convertedFileName);
        File file      = new File(dataFileName);

        if (!converted.exists()) {
            throw Error.error(452, "file not found: " + convertedFileName);
        }

        file.delete();

        if (!converted.renameTo(file)) {
            throw Error.error(452, "cannot rename " + convertedFileName);
        }
    }

    public String getFileName() {
        return dataFileName;
    }
}
