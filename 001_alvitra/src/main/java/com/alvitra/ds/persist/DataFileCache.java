package com.alvitra.ds.persist;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.io.rowio.RowInputBinaryDecode;
import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.io.rowio.RowOutputBinaryEncode;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import org.hsqldb.lib.FileAccess;
import org.hsqldb.lib.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The data file (.dat) of the persistent tables of a dataspace store, and the cache of its rows.
 * A row is stored at a position that is its byte offset divided by the file scale; its image
 * starts with its size. The header holds the end of the used space, the lost space, and the id
 * of the checkpoint whose state the file holds when it was saved.
 * Before the first change after a save, a backup of the saved file is made (.backup): pages
 * copied before they change (incremental) or a copy of the whole file. When the store opens and
 * the file was not saved for the checkpoint of its script, the backup is written back and the
 * recovery log then repeats the changes.
 */
public class DataFileCache {

    static final int MAGIC              = 0x44534631;
    static final int FLAG_SAVED         = 1;
    static final int FLAG_INCREMENTAL   = 2;
    static final int HEADER_SIZE        = 32;
    static final int POS_FLAGS          = 4;
    static final int POS_FREE_POS       = 8;
    static final int POS_LOST_SIZE      = 16;
    static final int POS_CHECKPOINT_ID  = 24;
    static final int SHADOW_PAGE_SIZE   = 4096;
    static final int MIN_REUSE_SIZE     = 16;

    protected FileAccess     fileAccess;
    public String            dataFileName;
    protected String         backupFileName;
    protected DataspaceStore dataspaceStore;

    /** the end of the used space of the file, in bytes */
    protected long fileFreePosition;

    /** the end of the used space when the file was last saved; later space needs no backup */
    public long fileStartFreePosition;
    protected int  maxCacheRows;
    protected long maxCacheBytes;
    protected long maxDataFileSize;
    protected int  cachedRowPadding = 8;
    protected int  cacheFileScale   = 1;
    protected boolean cacheReadonly;
    protected boolean fileModified;
    protected boolean incBackup;
    protected boolean isTemp;
    protected long    checkpointId;
    protected int     maxFreeBlocks;

    protected RandomAccessFile     dataFile;
    protected RAShadowFile         shadowFile;
    protected DataFileBlockManager freeBlocks;

    //
    protected RowInputInterface  rowIn;
    public RowOutputInterface    rowOut;

    //
    public Cache cache;

    //
    protected final ReentrantReadWriteLock lock      = new ReentrantReadWriteLock();
    protected final Lock                   readLock  = lock.readLock();
    protected final Lock                   writeLock = lock.writeLock();

    /**
     * The data file of the store, named after baseFileName with .dat.
     */
    public DataFileCache(DataspaceStore store, String baseFileName) {

        initParams(store, baseFileName, false);

        cache = new Cache(this);
    }

    /**
     * A data file of its own for the rows of a temporary table that have left memory; the file
     * is deleted when it is closed.
     */
    public DataFileCache(DataspaceStore store, String baseFileName, boolean temp) {

        initParams(store, baseFileName, temp);

        cache = new Cache(this);
    }

    /**
     * For file table caches, which set their parameters when they are initialised.
     */
    protected DataFileCache(DataspaceStore store) {

        this.dataspaceStore = store;
        this.fileAccess     = store.dataspaceLogger.getFileAccess();

        if (fileAccess == null) {
            fileAccess = FileUtil.getFileUtil();
        }
    }

    void initParams(DataspaceStore store, String baseFileName, boolean temp) {

        Logger logger = store.dataspaceLogger;

        this.dataspaceStore = store;
        this.isTemp         = temp;
        this.fileAccess     = logger.getFileAccess() == null ? FileUtil.getFileUtil()
                                                             : logger.getFileAccess();
        dataFileName        = baseFileName + Logger.dataFileExtension;
        backupFileName      = baseFileName + Logger.backupFileExtension;
        cacheFileScale      = logger.getCacheFileScale() < 1 ? 1
                                                             : logger.getCacheFileScale();
        cachedRowPadding    = cacheFileScale > 8 ? cacheFileScale
                                                 : 8;
        maxCacheRows        = logger.getCacheRowsDefault();
        maxCacheBytes       = (long) logger.getCacheSize();
        maxDataFileSize     = (long) Integer.MAX_VALUE * cacheFileScale;
        incBackup           = logger.propIncrementBackup;
        maxFreeBlocks       = logger.propMaxFreeBlocks;
    }

    /**
     * The offset where the rows start, a multiple of the scale.
     */
    long getInitialFreePosition() {
        return Math.max(HEADER_SIZE, cachedRowPadding);
    }

    /**
     * Opens the file again for the checkpoint it was last opened for.
     */
    public void open(boolean readonly) {
        open(readonly, checkpointId);
    }

    /**
     * Opens the file for the state of the checkpoint whose script the store has read: when the
     * file was not saved for that checkpoint, its backup is written back first.
     */
    public void open(boolean readonly, long expectedCheckpointId) {

        writeLock.lock();

        try {
            File    file   = new File(dataFileName);
            boolean exists = file.exists() && file.length() >= HEADER_SIZE;

            if (isTemp) {
                file.delete();

                exists = false;
            }

            if (exists && !readonly) {
                restoreIfNeeded(expectedCheckpointId);
            }

            if (!exists) {
                if (readonly) {
                    throw Error.error(455);
                }

                createFile(expectedCheckpointId);
            }

            dataFile = new RandomAccessFile(dataFileName, readonly ? "r"
                                                                   : "rw");

            dataFile.seek(0);

            int magic = dataFile.readInt();

            if (magic != MAGIC) {
                throw Error.error(466, "not a data file: " + dataFileName);
            }

            int flags = dataFile.readInt();

            fileFreePosition = dataFile.readLong();

            long lostSize = dataFile.readLong();

            checkpointId          = dataFile.readLong();
            fileStartFreePosition = fileFreePosition;
            incBackup             = incBackup || (flags & FLAG_INCREMENTAL) != 0;
            cacheReadonly         = readonly;
            fileModified          = false;

            initBuffers();

            freeBlocks = new DataFileBlockManager(maxFreeBlocks, cacheFileScale,
                                                  MIN_REUSE_SIZE, lostSize);
        } catch (IOException e) {
            throw Error.error(e, 452, 42, new Object[] {
                e.toString(), dataFileName
            });
        } finally {
            writeLock.unlock();
        }
    }

    private void createFile(long id) throws IOException {

        try (RandomAccessFile raf = new RandomAccessFile(dataFileName, "rw")) {
            raf.setLength(0);
            raf.writeInt(MAGIC);
            raf.writeInt(FLAG_SAVED | (incBackup ? FLAG_INCREMENTAL
                                                 : 0));
            raf.writeLong(getInitialFreePosition());
            raf.writeLong(0);
            raf.writeLong(id);
            raf.setLength(getInitialFreePosition());
            raf.getFD().sync();
        }

        new File(backupFileName).delete();
    }

    /**
     * Writes the backup back into the data file unless the file is saved for the checkpoint.
     */
    private void restoreIfNeeded(long expectedCheckpointId) throws IOException {

        int  flags;
        long id;

        try (RandomAccessFile raf = new RandomAccessFile(dataFileName, "r")) {
            raf.readInt();

            flags = raf.readInt();

            raf.readLong();
            raf.readLong();

            id = raf.readLong();
        }

        File backup = new File(backupFileName);

        if ((flags & FLAG_SAVED) != 0 && id == expectedCheckpointId) {
            backup.delete();

            return;
        }

        if (!backup.exists()) {
            dataspaceStore.dataspaceLogger.logSevereEvent(
                "data file " + dataFileName + " does not match the script and has no backup",
                null);

            return;
        }

        dataspaceStore.dataspaceLogger.logInfoEvent("restoring data file " + dataFileName
                + " from its backup");

        long restoredId;

        if (isIncrementalBackupFile(backup)) {
            restoredId = RAShadowFile.restoreFile(backupFileName, dataFileName);
        } else {
            copyFile(backupFileName, dataFileName);

            try (RandomAccessFile raf = new RandomAccessFile(dataFileName, "r")) {
                raf.seek(POS_CHECKPOINT_ID);

                restoredId = raf.readLong();
            }
        }

        if (restoredId != expectedCheckpointId) {
            dataspaceStore.dataspaceLogger.logSevereEvent(
                "backup of data file " + dataFileName + " does not match the script", null);
        }

        backup.delete();
    }

    /**
     * A full copy starts with the magic of a data file; an incremental backup does not.
     */
    private boolean isIncrementalBackupFile(File backup) throws IOException {

        try (RandomAccessFile raf = new RandomAccessFile(backup, "r")) {
            return raf.length() < 4 || raf.readInt() != MAGIC;
        }
    }

    static void copyFile(String from, String to) throws IOException {

        try (InputStream in = new FileInputStream(from);
                OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[65536];

            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }

            out.flush();
            ((FileOutputStream) out).getFD().sync();
        }
    }

    /**
     * Makes the row reader and writer of the file, encrypting when the store has a crypt key.
     */
    protected void initBuffers() {

        if (rowOut == null) {
            Crypto crypto = dataspaceStore.dataspaceLogger.getCrypto();

            rowOut = new RowOutputBinaryEncode(crypto, 256, cachedRowPadding);
            rowIn  = new RowInputBinaryDecode(crypto, new byte[256]);
        }
    }

    /**
     * Before the first change after a save, the backup of the saved file is made and the file
     * is marked as changed.
     */
    protected void setFileModified() {

        if (fileModified) {
            return;
        }

        try {
            if (!isTemp) {
                if (incBackup) {
                    shadowFile = new RAShadowFile(dataFile, backupFileName, checkpointId,
                                                  fileStartFreePosition, SHADOW_PAGE_SIZE);
                } else {
                    dataFile.getFD().sync();
                    copyFile(dataFileName, backupFileName);
                }
            }

            dataFile.seek(POS_FLAGS);
            dataFile.writeInt(incBackup ? FLAG_INCREMENTAL
                                        : 0);
            dataFile.getFD().sync();

            fileModified = true;
        } catch (IOException e) {
            throw Error.error(466, e);
        }
    }

    /**
     * Gives the object a place in the file and adds it to the cache; the image is written when
     * the object is saved.
     */
    public void add(CachedObject object) {

        writeLock.lock();

        try {
            int size = object.getStorageSize();

            if (size == 0) {
                size = object.getRealSize(rowOut);

                object.setStorageSize(size);
            }

            long pos = freeBlocks.get(size);

            if (pos < 0) {
                pos = fileFreePosition;

                if (pos + size > maxDataFileSize) {
                    dataspaceStore.dataspaceLogger.logSevereEvent(
                        "data file reached maximum size " + dataFileName, null);

                    throw Error.error(468);
                }

                fileFreePosition += size;
            }

            object.setPos((int) (pos / cacheFileScale));
            cache.put(object.getPos(), object);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The object at pos, read from the file when it is not in the cache.
     */
    public CachedObject get(int pos, PersistentStore store, boolean keep) {

        if (pos < 0) {
            return null;
        }

        writeLock.lock();

        try {
            CachedObject object = cache.get(pos);

            if (object == null) {
                object = getFromFile(pos, store, keep, false);
            }

            if (keep) {
                object.keepInMemory(true);
            }

            return object;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The instance in the cache of the given object, read again when it has left the cache.
     */
    public CachedObject get(CachedObject object, PersistentStore store, boolean keep) {

        if (object.isInMemory()) {
            if (keep) {
                object.keepInMemory(true);
            }

            return object;
        }

        return get(object.getPos(), store, keep);
    }

    /**
     * Reads the object at pos from the file. In types check mode the object is made from the
     * raw values and does not enter the cache.
     */
    public CachedObject getFromFile(int pos, PersistentStore store, boolean keep,
                                    boolean typesCheck) {

        writeLock.lock();

        try {
            if (!typesCheck) {
                CachedObject object = cache.get(pos);

                if (object != null) {
                    return object;
                }
            }

            readObject(pos);
            rowIn.setTypesCheck(typesCheck);

            CachedObject object;

            try {
                object = store.get(rowIn);
            } finally {
                rowIn.setTypesCheck(false);
            }

            if (object == null) {
                throw Error.error(466, "no row at position " + pos);
            }

            if (!typesCheck) {
                cache.put(pos, object);

                // the transaction manager gives back the pending change of the row
                store.set(object);
            }

            return object;
        } catch (IOException e) {
            dataspaceStore.dataspaceLogger.logSevereEvent(dataFileName
                    + " getFromFile problem " + pos, e);

            throw Error.error(466, e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Reads the image at pos into rowIn.
     */
    protected void readObject(int pos) throws IOException {

        long offset = (long) pos * cacheFileScale;

        dataFile.seek(offset);

        int size = dataFile.readInt();

        if (size <= 0 || offset + size > fileFreePosition) {
            throw new IOException("invalid row size " + size + " at position " + pos);
        }

        rowIn.resetRow(pos, size);
        dataFile.seek(offset);
        dataFile.readFully(rowIn.getBuffer(), 0, size);
    }

    /**
     * Removes the object from the cache and frees its space in the file.
     *
     * @return the size of the freed space
     */
    public int remove(int pos, PersistentStore store) {

        writeLock.lock();

        try {
            CachedObject object = cache.release(pos);
            int          size;

            if (object == null) {
                readObject(pos);

                size = rowIn.getSize();
            } else {
                size = object.getStorageSize();
            }

            freeBlocks.add((long) pos * cacheFileScale, size);

            return size;
        } catch (IOException e) {
            throw Error.error(466, e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Rows of the data file leave the file through remove; this is for file tables, whose
     * lines are cleared.
     */
    public void removePersistence(CachedObject object) {
        remove(object.getPos(), null);
    }

    /**
     * Removes the object from the cache without freeing its space.
     */
    public CachedObject release(int pos) {

        writeLock.lock();

        try {
            return cache.release(pos);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Writes the images of the rows, which are sorted by position.
     */
    protected void saveRows(CachedObject[] rows, int offset, int count) {

        try {
            setFileModified();

            for (int i = offset; i < offset + count; i++) {
                writeRow(rows[i]);
            }
        } catch (IOException e) {
            dataspaceStore.dataspaceLogger.logSevereEvent("saveRows failed", e);

            throw Error.error(466, e);
        }
    }

    /**
     * Writes the image of one row.
     */
    public void saveRow(CachedObject row) {

        writeLock.lock();

        try {
            setFileModified();
            writeRow(row);
        } catch (IOException e) {
            dataspaceStore.dataspaceLogger.logSevereEvent("saveRow failed", e);

            throw Error.error(466, e);
        } finally {
            writeLock.unlock();
        }
    }

    private void writeRow(CachedObject row) throws IOException {

        long offset = (long) row.getPos() * cacheFileScale;

        rowOut.reset();
        row.write(rowOut);

        int size = rowOut.size();

        if (shadowFile != null) {
            shadowFile.copy(offset, size);
        }

        dataFile.seek(offset);
        dataFile.write(rowOut.getBuffer(), 0, size);
    }

    /**
     * Saves all changed rows and writes the header, marking the file saved for the given
     * checkpoint; the backup is kept until deleteBackup is called.
     */
    public void saveAndMark(long checkpointId) {

        writeLock.lock();

        try {
            if (cacheReadonly) {
                return;
            }

            cache.saveAll();

            if (shadowFile != null) {
                shadowFile.copy(0, HEADER_SIZE);
            }

            dataFile.seek(POS_FLAGS);
            dataFile.writeInt(FLAG_SAVED | (incBackup ? FLAG_INCREMENTAL
                                                      : 0));
            dataFile.writeLong(fileFreePosition);
            dataFile.writeLong(freeBlocks.getLostBlocksSize()
                               + freeBlocks.getFreeBlocksSize());
            dataFile.writeLong(checkpointId);
            dataFile.setLength(Math.max(dataFile.length(), fileFreePosition));
            dataFile.getFD().sync();

            this.checkpointId = checkpointId;
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), dataFileName
            });
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Drops the backup once the script of the saved checkpoint is in place; the next change
     * starts a new one.
     */
    public void deleteBackup() {

        writeLock.lock();

        try {
            if (shadowFile != null) {
                shadowFile.close();

                shadowFile = null;
            }

            new File(backupFileName).delete();

            fileModified          = false;
            fileStartFreePosition = fileFreePosition;

            // the free blocks were counted as lost space in the saved header
            freeBlocks = new DataFileBlockManager(maxFreeBlocks, cacheFileScale,
                                                  MIN_REUSE_SIZE,
                                                  freeBlocks.getLostBlocksSize()
                                                  + freeBlocks.getFreeBlocksSize());
        } catch (IOException e) {
            throw Error.error(466, e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Closes the file; with write, the rows are saved and the file marked saved for the current
     * checkpoint first. A temporary file is deleted.
     */
    public void close(boolean write) {

        writeLock.lock();

        try {
            if (dataFile == null) {
                return;
            }

            if (write && !cacheReadonly && !isTemp) {
                saveAndMark(checkpointId);
                deleteBackup();
            }

            if (shadowFile != null) {
                shadowFile.close();

                shadowFile = null;
            }

            dataFile.close();

            dataFile = null;

            cache.clear();

            if (isTemp) {
                new File(dataFileName).delete();
            }
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), dataFileName
            });
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Removes all rows from the cache without saving them.
     */
    public void clear() {

        writeLock.lock();

        try {
            cache.clear();
        } finally {
            writeLock.unlock();
        }
    }

    public void writeLock() {
        writeLock.lock();
    }

    public void writeUnlock() {
        writeLock.unlock();
    }

    public boolean isDataReadOnly() {
        return cacheReadonly;
    }

    public RAShadowFile getShadowFile() {
        return shadowFile;
    }

    public long getFileFreePos() {
        return fileFreePosition;
    }

    public long getLostBlockSize() {
        return freeBlocks == null ? 0
                                  : freeBlocks.getLostBlocksSize()
                                    + freeBlocks.getFreeBlocksSize();
    }

    public int getAccessCount() {
        return cache.incrementAccessCount();
    }

    public String getFileName() {
        return dataFileName;
    }

    public void setIncrementBackup(boolean value) {
        incBackup = value;
    }

    /**
     * True when the lost space of the file is more than limit percent of its size.
     */
    public boolean isDefragNeeded(int limit) {

        if (limit <= 0 || fileFreePosition <= getInitialFreePosition()) {
            return false;
        }

        return getLostBlockSize() * 100 / fileFreePosition > limit;
    }
}
