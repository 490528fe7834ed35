package com.alvitra.ds.persist;

import com.alvitra.ds.CheckpointManager;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.io.scriptio.ScriptReaderBase;
import com.alvitra.ds.io.scriptio.ScriptReaderText;
import com.alvitra.ds.io.scriptio.ScriptWriterText;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.HsqlArrayList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * The files of a file based dataspace store:
 * the script (.log) holds the state at the last checkpoint, the recovery log (.rcv) the
 * statements and committed row changes since then, the data file (.dat) the rows of the
 * persistent tables, and .err the statements that failed when the recovery log was read.
 * Each log has an index (.idx).
 * A checkpoint writes the new script as .log.new, saves the data file for the new checkpoint,
 * puts the new script in place and starts an empty recovery log.
 */
public class Log {

    private final DataspaceStore store;
    private final Logger         logger;
    private final String         baseFileName;
    public final String          logFileName;
    private final String         recoveryLogFileName;
    private final String         errorFileName;

    /** the writer of the recovery log */
    public ScriptWriterText dbLogWriter;

    /** the index of the recovery log */
    public LogFileIndex recoveryLogIndex;

    private DataFileCache cache;
    private long          checkpointId;
    private int           writeDelay;
    private boolean       incBackup;

    /** set while an outside party holds the log; writers wait for it */
    private volatile CountDownLatch lockLatch;

    public Log(DataspaceStore store) {

        this.store          = store;
        this.logger         = store.dataspaceLogger;
        baseFileName        = store.getPath();
        logFileName         = baseFileName + Logger.logFileExtension;
        recoveryLogFileName = baseFileName + Logger.recoveryLogFileExtension;
        errorFileName       = baseFileName + Logger.errorSqlFileExtension;
        writeDelay          = logger.getWriteDelay();
        incBackup           = logger.propIncrementBackup;
    }

    /**
     * Reads the script and the recovery log, then makes a checkpoint when the recovery log had
     * statements, and opens the recovery log for writing.
     */
    void open() {

        File script    = new File(logFileName);
        File newScript = new File(logFileName + Logger.newFileExtension);

        if (newScript.exists()) {
            if (script.exists()) {

                // a checkpoint stopped before its script was complete
                newScript.delete();
                new File(logFileName + Logger.indexFileExtension + Logger.newFileExtension)
                    .delete();
            } else {
                newScript.renameTo(script);
                new File(logFileName + Logger.indexFileExtension + Logger.newFileExtension)
                    .renameTo(new File(logFileName + Logger.indexFileExtension));
            }
        }

        if (script.exists()) {
            checkpointId = readCheckpointId();
        }

        promoteNewDataFile();

        if (script.exists()) {
            processScript();
        }

        boolean recovered = false;

        if (new File(recoveryLogFileName).length() > 0) {
            processRecoveryLog();

            recovered = true;
        }

        if (!store.isFilesReadOnly()) {
            openRecoveryLog(true);

            if (recovered || !script.exists()) {
                checkpoint(false, null);
            }
        }
    }

    /**
     * The checkpoint id on the first line of the script, or 0.
     */
    private long readCheckpointId() {

        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(new java.io.FileInputStream(logFileName),
                                              StandardCharsets.UTF_8))) {
            String line   = reader.readLine();
            String prefix = "/*CHECKPOINT ";

            if (line != null && line.startsWith(prefix) && line.endsWith("*/")) {
                return Long.parseLong(line.substring(prefix.length(), line.length() - 2).trim());
            }

            return 0;
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * After a defrag that stopped once the new script was in place, the new data file, saved for
     * the checkpoint of that script, takes the place of the old one.
     */
    private void promoteNewDataFile() {

        String newName = baseFileName + Logger.newFileExtension + Logger.dataFileExtension;
        File   newFile = new File(newName);

        if (!newFile.exists()) {
            return;
        }

        boolean valid = false;

        try (RandomAccessFile raf = new RandomAccessFile(newFile, "r")) {
            if (raf.length() >= DataFileCache.HEADER_SIZE
                    && raf.readInt() == DataFileCache.MAGIC) {
                int flags = raf.readInt();

                raf.seek(DataFileCache.POS_CHECKPOINT_ID);

                long id = raf.readLong();

                valid = (flags & DataFileCache.FLAG_SAVED) != 0 && id == checkpointId;
            }
        } catch (IOException e) {
            valid = false;
        }

        if (valid && cache == null) {
            File dataFile = new File(baseFileName + Logger.dataFileExtension);

            dataFile.delete();
            new File(baseFileName + Logger.backupFileExtension).delete();
            newFile.renameTo(dataFile);
        } else {
            newFile.delete();
        }
    }

    private void processScript() {

        Session session = null;

        try {
            session = store.getSessionManager().getSysSessionForScript(store);

            ScriptReaderText reader = new ScriptReaderText(store, logFileName,
                this::recordFailure);

            try {
                boolean complete = reader.readScript(session, id -> checkpointId = id);

                if (!complete) {
                    logger.logSevereEvent("script " + logFileName + " is not complete", null);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), logFileName
            });
        } finally {
            if (session != null) {
                session.isProcessingLog = false;

                session.close();
            }
        }
    }

    private void processRecoveryLog() {

        try {
            ScriptReaderText reader = new ScriptReaderText(store, recoveryLogFileName,
                this::recordFailure);

            try {
                int failures = reader.readRecoveryLog();

                if (failures > 0) {
                    logger.logSevereEvent(failures + " statements of the recovery log failed; see "
                                          + errorFileName, null);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), recoveryLogFileName
            });
        }
    }

    /**
     * Adds a statement that failed to the .err file, one line of quoted values: the statement
     * id, the dataspace, the statement and the error.
     */
    void recordFailure(long lineNumber, String dataspace, String statement, Throwable error) {

        logger.logSevereEvent("recovery of statement " + lineNumber + " failed: " + statement,
                              error);

        try (Writer out = new OutputStreamWriter(new FileOutputStream(errorFileName, true),
                StandardCharsets.UTF_8)) {
            out.write(String.valueOf(lineNumber));
            out.write(',');
            out.write(quote(dataspace));
            out.write(',');
            out.write(quote(statement));
            out.write(',');
            out.write(quote(error == null ? null
                                          : error.getMessage() == null ? error.toString()
                                                                       : error.getMessage()));
            out.write(FileTableSettings.NL);
        } catch (IOException e) {
            logger.logSevereEvent("cannot write " + errorFileName, e);
        }
    }

    private static String quote(String value) {

        if (value == null) {
            return "";
        }

        value = value.replace("\r", "\\r").replace("\n", "\\n");

        return '"' + value.replace("\"", "\"\"") + '"';
    }

    private void openRecoveryLog(boolean append) {

        dbLogWriter = new ScriptWriterText(store, recoveryLogFileName);

        dbLogWriter.setWriteDelay(writeDelay);

        recoveryLogIndex = new LogFileIndex(recoveryLogFileName + Logger.indexFileExtension,
                                            logger.getFileAccess());

        recoveryLogIndex.openForWrite(append);
        recoveryLogIndex.setLogOffset(dbLogWriter.getByteCount());
    }

    private void closeRecoveryLog() {

        if (dbLogWriter != null) {
            dbLogWriter.close();
        }

        if (recoveryLogIndex != null) {
            recoveryLogIndex.close();
        }
    }

    public boolean hasCache() {
        return cache != null;
    }

    /**
     * The data file of the store, opened on first use for the checkpoint of the script.
     */
    public synchronized DataFileCache getCache() {

        if (cache == null) {
            cache = new DataFileCache(store, baseFileName);

            cache.setIncrementBackup(incBackup);
            cache.open(store.isFilesReadOnly(), checkpointId);
        }

        return cache;
    }

    public long getCheckpointId() {
        return checkpointId;
    }

    /**
     * Writes checkpoints and saves nothing else: the store closes after a checkpoint, so its
     * next opening reads only the script and the data file.
     */
    void shutdown() {

        if (!store.isFilesReadOnly()) {
            Result result = checkpoint(false, null);

            if (result.isError()) {
                throw Error.error(result);
            }
        }

        closeRecoveryLog();

        if (cache != null) {
            cache.close(false);

            cache = null;
        }
    }

    void synchLog() {

        if (dbLogWriter != null) {
            dbLogWriter.sync();
        }

        if (recoveryLogIndex != null) {
            recoveryLogIndex.synch();
        }
    }

    /**
     * Locks the log for an outside party: writes wait until unlock. The latch counts down at
     * unlock.
     */
    synchronized CountDownLatch lock() {

        if (lockLatch == null) {
            lockLatch = new CountDownLatch(1);
        }

        return lockLatch;
    }

    synchronized void unlock() {

        if (lockLatch != null) {
            lockLatch.countDown();

            lockLatch = null;
        }
    }

    private void waitForUnlock() {

        CountDownLatch latch = lockLatch;

        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();

                throw Error.error(452, e);
            }
        }
    }

    void writeOtherStatement(Session session, String s) {
        waitForUnlock();
        dbLogWriter.writeLogStatement(session, s);
    }

    void writeInsertStatement(Session session, Row row, Table table) {
        waitForUnlock();
        dbLogWriter.writeInsertStatement(session, row, table);
    }

    void writeDeleteStatement(Session session, Table table, Object[] row) {
        waitForUnlock();
        dbLogWriter.writeDeleteStatement(session, table, row);
    }

    void writeSequenceStatement(Session session, NumberSequence s) {
        waitForUnlock();
        dbLogWriter.writeSequenceStatement(session, s);
    }

    void writeCommitStatement(Session session) {
        waitForUnlock();
        dbLogWriter.writeCommitStatement(session);
    }

    void writePrepareCommitStatement(Session session) {
        waitForUnlock();
        dbLogWriter.writePrepareCommitStatement(session);
    }

    void writeSessionIdAndSchema(Session session) {
        dbLogWriter.writeSessionIdAndSchema(session);
    }

    void writeSessionIdAndSchema(Session session, NameManager.ObjectName schemaName) {
        dbLogWriter.writeSessionIdAndSchema(session, schemaName);
    }

    void writeSessionIdWithoutChecks(Session session, NameManager.ObjectName schemaName) {
        dbLogWriter.writeSessionIdWithoutChecks(session, schemaName);
    }

    void setWriteDelay(int delay) {

        writeDelay = delay;

        if (dbLogWriter != null) {
            dbLogWriter.setWriteDelay(delay);
        }
    }

    void setIncrementBackup(boolean value) {

        incBackup = value;

        if (cache != null) {
            cache.setIncrementBackup(value);
        }
    }

    public String getRecoveryLogFileName() {
        return recoveryLogFileName;
    }

    long getRecoveryLogSize() {
        return dbLogWriter == null ? new File(recoveryLogFileName).length()
                                   : dbLogWriter.getByteCount();
    }

    long getLogSize() {
        return new File(logFileName).length();
    }

    /**
     * Opens again the files that a blocking backup may have left closed.
     */
    void checkpointReopen() {

        if (store.isFilesReadOnly()) {
            return;
        }

        if (dbLogWriter == null || dbLogWriter.isClosed()) {
            openRecoveryLog(true);
        }
    }

    /**
     * Writes the state of the store as a new script, saves the data file for it, and starts an
     * empty recovery log. With defrag, or when the data file has more lost space than the
     * defrag limit, the persistent tables are first copied to a new data file.
     */
    synchronized Result checkpoint(boolean defrag,
                                   CheckpointManager.CheckpointStats.CheckpointAttempt attempt) {

        if (attempt != null) {
            attempt.setLockStartTimestamp(System.currentTimeMillis());
        }

        try {
            long newId = Math.max(System.currentTimeMillis(), checkpointId + 1);

            boolean doDefrag = defrag;

            if (!doDefrag && cache != null && cache.isDefragNeeded(logger.getDefragLimit())) {
                doDefrag = true;

                if (attempt != null) {
                    attempt.setForcedDefrag(true);
                }
            }

            DataFileCache newCache = null;

            if (doDefrag && cache != null) {
                newCache = defrag();
            }

            // 1. the new script
            String           newScriptName = logFileName + Logger.newFileExtension;
            String           newIndexName  = logFileName + Logger.indexFileExtension
                                             + Logger.newFileExtension;
            new File(newScriptName).delete();

            LogFileIndex     index         = new LogFileIndex(newIndexName,
                                                 logger.getFileAccess());
            ScriptWriterText writer        = new ScriptWriterText(store, newScriptName, false,
                                                 false, false);

            index.openForWrite(false);
            writer.setCheckpointId(newId);

            try {
                store.generateLogIndex = true;
                store.logIndexBuilder  = new java.util.HashMap<>();

                writer.writeAll(index);
            } finally {
                store.logIndexBuilder  = null;
                store.generateLogIndex = false;

                writer.close();
                index.close();
            }

            // 2. the data file holds the state of the new script
            if (newCache != null) {
                newCache.saveAndMark(newId);
                newCache.close(false);
            } else if (cache != null) {
                cache.saveAndMark(newId);
            }

            // 3. the new script takes the place of the old one
            File script = new File(logFileName);
            File index1 = new File(logFileName + Logger.indexFileExtension);

            script.delete();
            index1.delete();
            new File(newScriptName).renameTo(script);
            new File(newIndexName).renameTo(index1);

            checkpointId = newId;

            // 4. the backup of the data file is no longer needed
            if (newCache != null) {
                replaceDataFile(newCache);
            } else if (cache != null) {
                cache.deleteBackup();
            }

            // 5. an empty recovery log
            closeRecoveryLog();
            new File(recoveryLogFileName).delete();
            new File(recoveryLogFileName + Logger.indexFileExtension).delete();
            openRecoveryLog(false);
            store.setDBModified(StoreFilesState.MODIFIED);

            return Result.updateNoResult;
        } catch (DataspaceException e) {
            logger.logSevereEvent("checkpoint failed", e);

            return Result.newErrorResult(e, "CHECKPOINT");
        } finally {
            if (attempt != null) {
                attempt.setLockEndTimestamp(System.currentTimeMillis());
            }
        }
    }

    /**
     * Copies the rows of the persistent tables into a new data file, with new stores that take
     * the place of the old ones; the new file is put in place by replaceDataFile.
     */
    private DataFileCache defrag() {

        DataFileCache newCache = new DataFileCache(store,
            baseFileName + Logger.newFileExtension);

        new File(newCache.dataFileName).delete();
        newCache.setIncrementBackup(incBackup);
        newCache.open(false, checkpointId);

        HsqlArrayList tables = store.schemaManager.getAllTables(false);

        for (int i = 0; i < tables.size(); i++) {
            Table table = (Table) tables.get(i);

            if (!table.isCached()) {
                continue;
            }

            PersistentStore oldStore = store.persistentStoreCollection.getStore(table);

            if (!(oldStore instanceof RowStoreAVLDisk)) {
                continue;
            }

            RowStoreAVLDisk newStore = new RowStoreAVLDisk(newCache, table,
                table.getIndexList());
            RowIterator     it       = oldStore.rowIterator();

            try {
                while (it.hasNext()) {
                    Row row    = it.getNextRow();
                    Row newRow = (Row) newStore.getNewCachedObject(null, row.getData(), false);

                    newStore.indexRow(null, newRow);
                }
            } finally {
                it.release();
            }

            store.persistentStoreCollection.setStore(table, newStore);

            if (table.store == oldStore) {
                table.store = newStore;
            }
        }

        return newCache;
    }

    /**
     * Puts the new data file of a defrag in place and opens it for the stores of the
     * persistent tables.
     */
    private void replaceDataFile(DataFileCache newCache) {

        cache.close(false);
        new File(cache.dataFileName).delete();
        new File(baseFileName + Logger.backupFileExtension).delete();
        new File(newCache.dataFileName).renameTo(new File(cache.dataFileName));

        cache = null;

        DataFileCache reopened = getCache();

        HsqlArrayList tables = store.schemaManager.getAllTables(false);

        for (int i = 0; i < tables.size(); i++) {
            Table table = (Table) tables.get(i);

            if (!table.isCached()) {
                continue;
            }

            PersistentStore rowStore = store.persistentStoreCollection.getStore(table);

            if (rowStore instanceof RowStoreAVLDisk) {
                rowStore.setCache(reopened);
            }
        }
    }
}
