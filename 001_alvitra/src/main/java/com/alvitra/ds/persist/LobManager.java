package com.alvitra.ds.persist;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultLobFactory;
import com.alvitra.ds.result.ResultLobFactoryFactory;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.LobData;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.HsqlArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the BLOBs and CLOBs of a dataspace store. The bytes of the lobs are held in blocks of a
 * LobStore (the lobs file of the store, or memory); the SYS_LOBS dataspace says which lobs exist
 * (LOB_IDS: id, length, type) and which runs of blocks hold each of them (LOB_PARTS), so a lob
 * lives on across a restart through the log and the script like any logged table. A CLOB keeps
 * two bytes (UTF-16) per character; its length and offsets count characters.
 * <p>
 * The number of committed rows that refer to each lob is kept in memory: it is counted from the
 * tables when the manager opens and changed by each commit. deleteUnusedLobs deletes the lobs no
 * row refers to, except those that a session still open has made and not yet stored in a row.
 */
public class LobManager {
    private static final String LOB_SCHEMA_SQL = "/com/alvitra/ds/resources/lob-schema.sql";

    private static final int BLOB = Type.SQL_BLOB.typeCode;
    private static final int CLOB = Type.SQL_CLOB.typeCode;

    /** The number of blocks copied at a time when a lob is duplicated. */
    private static final int COPY_BLOCKS = 16;

    private DataspaceStore dataspaceStore;

    private Session sysLobSession;
    private LobStore lobStore;
    private int blockSize;
    private long nextLobId;

    /** The free runs of blocks below highBlock: first block to number of blocks. */
    private final TreeMap<Integer, Integer> freeBlocks = new TreeMap<>();
    private int highBlock;

    /** Lob id to the number of committed rows that refer to it. */
    private final Map<Long, Integer> usageCounts = new HashMap<>();
    /** Lobs no committed row has referred to yet, with the id of the session that made them. */
    private final Map<Long, Long> newLobs = new HashMap<>();
    /** False when some table could not be counted; then no lob is deleted as unused. */
    private boolean usageCountsComplete;

    private Statement selectMaxLobIdStm;
    private Statement insertLobStm;
    private Statement selectLobStm;
    private Statement updateLobLengthStm;
    private Statement deleteLobStm;
    private Statement selectAllLobIdsStm;
    private Statement selectLobCountStm;
    private Statement deleteAllLobsStm;
    private Statement selectPartsStm;
    private Statement selectAllPartsStm;
    private Statement insertPartStm;
    private Statement updatePartStm;
    private Statement deletePartStm;
    private Statement deleteAllPartsStm;

    private final Lock sessionLock = new ReentrantLock();

    public LobManager(DataspaceStore dataspaceStore) {
        this.dataspaceStore = dataspaceStore;
    }

    /**
     * Makes the SYS_LOBS dataspace from the statements of the schema script, each of which ends
     * with a semicolon at the end of a line; lines starting with "--" are comments.
     */
    public void createSchema() {
        sysLobSession = dataspaceStore.collectionSessionManager.getSysLobSession();
        sysLobSession.setAutoCommit(true);
        try (InputStream fis = AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
            @Override
            public InputStream run() {
                return getClass().getResourceAsStream(LOB_SCHEMA_SQL);
            }
        })) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "ISO-8859-1"));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("--") || line.length() == 0) {
                    continue;
                }
                if (line.endsWith(";")) {
                    builder.append(line, 0, line.length() - 1);
                    Statement statement = sysLobSession.compileStatement(builder.toString());
                    Result result = statement.execute(sysLobSession);
                    if (result.isError()) {
                        throw result.getException();
                    }
                    builder.setLength(0);
                } else {
                    builder.append(line).append("\n");
                }
            }
        } catch (Exception exception) {
            throw new DataspaceException("Failed to create schema 'SYS_LOBS'.", exception);
        }
        compileStatements();
    }

    private void compileStatements() {
        selectMaxLobIdStm = sysLobSession.compileStatement("SELECT MAX(LOB_ID) FROM SYS_LOBS.LOB_IDS");
        insertLobStm = sysLobSession.compileStatement("INSERT INTO SYS_LOBS.LOB_IDS VALUES(?,?,?)");
        selectLobStm = sysLobSession.compileStatement("SELECT LOB_LENGTH, LOB_TYPE FROM SYS_LOBS.LOB_IDS WHERE LOB_ID = ?");
        updateLobLengthStm = sysLobSession.compileStatement("UPDATE SYS_LOBS.LOB_IDS SET LOB_LENGTH = ? WHERE LOB_ID = ?");
        deleteLobStm = sysLobSession.compileStatement("DELETE FROM SYS_LOBS.LOB_IDS WHERE LOB_ID = ?");
        selectAllLobIdsStm = sysLobSession.compileStatement("SELECT LOB_ID FROM SYS_LOBS.LOB_IDS");
        selectLobCountStm = sysLobSession.compileStatement("SELECT COUNT(*) FROM SYS_LOBS.LOB_IDS");
        deleteAllLobsStm = sysLobSession.compileStatement("DELETE FROM SYS_LOBS.LOB_IDS");
        selectPartsStm = sysLobSession.compileStatement("SELECT PART_OFFSET, BLOCK_ADDR, BLOCK_COUNT FROM SYS_LOBS.LOB_PARTS WHERE LOB_ID = ? ORDER BY PART_OFFSET");
        selectAllPartsStm = sysLobSession.compileStatement("SELECT BLOCK_ADDR, BLOCK_COUNT FROM SYS_LOBS.LOB_PARTS");
        insertPartStm = sysLobSession.compileStatement("INSERT INTO SYS_LOBS.LOB_PARTS VALUES(?,?,?,?)");
        updatePartStm = sysLobSession.compileStatement("UPDATE SYS_LOBS.LOB_PARTS SET BLOCK_COUNT = ? WHERE LOB_ID = ? AND PART_OFFSET = ?");
        deletePartStm = sysLobSession.compileStatement("DELETE FROM SYS_LOBS.LOB_PARTS WHERE LOB_ID = ? AND PART_OFFSET = ?");
        deleteAllPartsStm = sysLobSession.compileStatement("DELETE FROM SYS_LOBS.LOB_PARTS");
    }

    /**
     * Opens the block store with the lob block size of the logger: the lobs file of a file
     * store, or memory when the store has no files or dtspace.lob_in_mem is set (the lobs of an
     * earlier run are then gone, and so are their rows). Then the free blocks, the next lob id
     * and the usage counts are found.
     */
    public void open() {
        lock();
        try {
            Logger logger = dataspaceStore.dataspaceLogger;
            blockSize = logger.getLobBlockSize();
            if (logger.isFileDatabase() && !logger.isLobInMem()) {
                lobStore = new LobStoreRAFile(dataspaceStore.getPath() + Logger.lobsFileExtension, blockSize,
                                              dataspaceStore.isFilesReadOnly());
            } else {
                lobStore = new LobStoreMem(blockSize);
                checkResultNoError(execute(deleteAllPartsStm), "Failed to clear lob parts.");
                checkResultNoError(execute(deleteAllLobsStm), "Failed to clear lob ids.");
            }
            Number maxId = getResultData(execute(selectMaxLobIdStm), "Failed to get the greatest lob id.");
            nextLobId = maxId == null ? 1 : maxId.longValue() + 1;
            findFreeBlocks();
            countUsage();
        } finally {
            unlock();
        }
    }

    public void close() {
        lock();
        try {
            if (lobStore != null) {
                lobStore.close();
                lobStore = null;
            }
        } finally {
            unlock();
        }
    }

    public void lock() {
        sessionLock.lock();
    }

    public void unlock() {
        sessionLock.unlock();
    }

    public void synch() {
        lock();
        try {
            if (lobStore != null) {
                lobStore.synch();
            }
        } finally {
            unlock();
        }
    }

    public int getLobCount() {
        lock();
        try {
            Number count = getResultData(execute(selectLobCountStm), "Failed to count lobs.");
            return count.intValue();
        } finally {
            unlock();
        }
    }

    // usage counts

    /**
     * Counts the rows of the tables of the store that refer to each lob. Tables whose rows are
     * not all held by the store when it opens (text, journal and snapshot tables) cannot be
     * counted; when one of them has a lob column, no lob is deleted as unused.
     */
    private void countUsage() {
        Map<Long, Integer> counts = new HashMap<>();
        boolean complete = true;
        HsqlArrayList tables = dataspaceStore.schemaManager.getAllTables(false);
        for (int i = 0; i < tables.size(); i++) {
            Table table = (Table) tables.get(i);
            if (!table.hasLobColumn() || table.getTableType() == TableBase.TEMP_TABLE
                    || table.getTableType() == TableBase.VIEW_TABLE) {
                continue;
            }
            if (table.getTableType() != TableBase.MEMORY_TABLE && table.getTableType() != TableBase.LOGGED_TABLE
                    && table.getTableType() != TableBase.CACHED_TABLE) {
                Trace.logInfo(this, "Lobs are not deleted as unused: the lob columns of table {} are not counted.",
                              table.getObjectName().getSchemaQualifiedStatementName());
                complete = false;
                continue;
            }
            try {
                RowIterator it = table.rowIterator(getSession());
                try {
                    while (it.hasNext()) {
                        Row row = it.getNextRow();
                        addUsageChanges(counts, table, row.getData(), 1);
                    }
                } finally {
                    it.release();
                }
            } catch (Exception exception) {
                Trace.logError(this, "Lobs are not deleted as unused: failed to count the lobs of table {}: {}",
                               table.getObjectName().getSchemaQualifiedStatementName(), exception.toString());
                complete = false;
            }
        }
        synchronized (usageCounts) {
            usageCounts.clear();
            usageCounts.putAll(counts);
            newLobs.clear();
            usageCountsComplete = complete;
        }
    }

    /**
     * Adds delta to the change of the usage count of each lob the row data of the table refers
     * to.
     */
    public void addUsageChanges(Map<Long, Integer> changes, TableBase table, Object[] data, int delta) {
        for (int i = 0; i < table.colTypes.length; i++) {
            if (table.colTypes[i].isLobType() && data[i] instanceof LobData) {
                changes.merge(((LobData) data[i]).getId(), delta, Integer::sum);
            }
        }
    }

    /**
     * Applies the changes of the usage counts of the rows a transaction has committed, all at
     * once. A lob that a row refers to is no longer new.
     */
    public void adjustUsageCounts(Map<Long, Integer> changes) {
        synchronized (usageCounts) {
            for (Map.Entry<Long, Integer> change : changes.entrySet()) {
                int count = usageCounts.getOrDefault(change.getKey(), 0) + change.getValue();
                if (count > 0) {
                    usageCounts.put(change.getKey(), count);
                    newLobs.remove(change.getKey());
                } else {
                    usageCounts.remove(change.getKey());
                }
            }
        }
    }

    /**
     * Deletes the lobs that no committed row refers to, except those that an open session has
     * made and not stored yet. Failures are logged.
     */
    public void deleteUnusedLobs() {
        lock();
        try {
            List<Long> lobIds = getAllLobIds();
            List<Long> unused = new ArrayList<>();
            synchronized (usageCounts) {
                if (!usageCountsComplete) {
                    return;
                }
                for (Long lobId : lobIds) {
                    Long sessionId = newLobs.get(lobId);
                    if (!usageCounts.containsKey(lobId)
                            && (sessionId == null || dataspaceStore.collectionSessionManager.getSession(sessionId) == null)) {
                        unused.add(lobId);
                    }
                }
            }
            for (Long lobId : unused) {
                Result result = deleteLob(lobId);
                if (result.isError()) {
                    Trace.logError(this, "Failed to delete unused lob {}: {}", lobId, result.getException().getMessage());
                }
            }
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        } finally {
            unlock();
        }
    }

    // lobs

    public long createBlob(Session session, long length) {
        return createLob(session, BLOB);
    }

    public long createClob(Session session, long length) {
        return createLob(session, CLOB);
    }

    /**
     * Makes an empty lob of the type; its data is set next. Returns 0 when it cannot be made.
     */
    private long createLob(Session session, int type) {
        lock();
        try {
            long lobId = nextLobId;
            Result result = execute(insertLobStm, lobId, 0L, type);
            checkResultIsUpdateCount(result, 1, "Failed to insert new lob id '" + lobId + "'.");
            nextLobId++;
            if (session != null) {
                synchronized (usageCounts) {
                    newLobs.put(lobId, session.getId());
                }
            }
            return lobId;
        } catch (Exception exception) {
            Trace.logException(this, exception, false);
            return 0;
        } finally {
            unlock();
        }
    }

    public Result deleteLob(long lobId) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId);
            for (int[] part : lob.parts) {
                checkResultNoError(execute(deletePartStm, lobId, part[0]), "Failed to delete part of lob '" + lobId + "'.");
                releaseBlocks(part[1], part[2]);
            }
            checkResultNoError(execute(deleteLobStm, lobId), "Failed to delete lob '" + lobId + "'.");
            synchronized (usageCounts) {
                newLobs.remove(lobId);
                usageCounts.remove(lobId);
            }
            return Result.updateZeroResult;
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    public Result getLength(long lobId) {
        lock();
        try {
            return getFactory().newLobSetResponse(lobId, getLobInfo(lobId).length);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    /**
     * The length of the lob, as the answer to a truncate.
     */
    public Result getTruncateLength(long lobId) {
        lock();
        try {
            return getFactory().newLobTruncateResponse(lobId, getLobInfo(lobId).length);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    public Result getBytes(long lobId, long offset, int length) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId, BLOB);
            checkRange(lob, offset);
            length = (int) Math.min(length, lob.length - offset);
            byte[] bytes = new byte[length];
            readBytes(lob, offset, bytes, 0, length);
            return getFactory().newLobGetBytesResponse(lobId, offset, bytes);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    public Result getChars(long lobId, long offset, int length) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId, CLOB);
            checkRange(lob, offset);
            length = (int) Math.min(length, lob.length - offset);
            byte[] bytes = new byte[length * 2];
            readBytes(lob, offset * 2, bytes, 0, bytes.length);
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (((bytes[i * 2] & 0xff) << 8) | (bytes[i * 2 + 1] & 0xff));
            }
            return getFactory().newLobGetCharsResponse(lobId, offset, chars);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    /**
     * Writes length bytes at the offset of the BLOB, which grows when they go past its end;
     * answers the length of the lob after the write.
     */
    public Result setBytes(long lobId, long offset, byte[] bytes, int length) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId, BLOB);
            writeBytes(lob, offset, bytes, 0, length);
            setLength(lob, Math.max(lob.length, offset + length));
            return getFactory().newLobSetResponse(lobId, lob.length);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    /**
     * Writes the characters at the offset of the CLOB, which grows when they go past its end;
     * answers the length of the lob after the write.
     */
    public Result setChars(long lobId, long offset, char[] chars) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId, CLOB);
            byte[] bytes = toBytes(chars, chars.length);
            writeBytes(lob, offset * 2, bytes, 0, bytes.length);
            setLength(lob, Math.max(lob.length, offset + chars.length));
            return getFactory().newLobSetResponse(lobId, lob.length);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the data of a new BLOB from the stream: length bytes, or fewer when the stream ends
     * first.
     */
    public Result setBytesForNewBlob(long lobId, InputStream inputStream, long length) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId, BLOB);
            long written = writeStream(lob, inputStream, length);
            setLength(lob, written);
            return getFactory().newLobSetResponse(lobId, written);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    /**
     * Sets the data of a new CLOB from the stream, which gives two bytes (UTF-16, high byte
     * first) per character. When the stream ends before length characters the CLOB takes what
     * was read if adjustLength is set, else it is an error.
     */
    public Result setCharsForNewClob(long lobId, InputStream inputStream, long length, boolean adjustLength) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId, CLOB);
            long written = writeStream(lob, inputStream, length * 2) / 2;
            if (written < length && !adjustLength) {
                throw new DataspaceException("Clob '" + lobId + "' data ended after " + written + " of " + length + " characters.");
            }
            setLength(lob, written);
            return getFactory().newLobSetResponse(lobId, written);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    /**
     * Cuts the lob to the given length (bytes of a BLOB, characters of a CLOB); its blocks past
     * the new end are freed.
     */
    public Result truncate(long lobId, long offset) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId);
            if (offset < lob.length) {
                int keepBlocks = blocksFor(lob.type == CLOB ? offset * 2 : offset);
                for (int[] part : lob.parts) {
                    if (part[0] >= keepBlocks) {
                        checkResultNoError(execute(deletePartStm, lobId, part[0]), "Failed to delete part of lob '" + lobId + "'.");
                        releaseBlocks(part[1], part[2]);
                    } else if (part[0] + part[2] > keepBlocks) {
                        int count = keepBlocks - part[0];
                        checkResultNoError(execute(updatePartStm, count, lobId, part[0]), "Failed to shorten part of lob '" + lobId + "'.");
                        releaseBlocks(part[1] + count, part[2] - count);
                    }
                }
                setLength(lob, offset);
            }
            return getFactory().newLobTruncateResponse(lobId, lob.length);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    /**
     * Makes a new lob of the same type with the part of the lob from the offset, of the given
     * length or up to its end; answers the id of the new lob.
     */
    public Result getLob(long lobId, long offset, long length) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId);
            checkRange(lob, offset);
            return copyLob(lob, offset, Math.min(length, lob.length - offset));
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    /**
     * Makes a new lob with a copy of the data of the lob; answers the id of the new lob.
     */
    public Result createDuplicateLob(long lobId) {
        lock();
        try {
            LobInfo lob = getLobInfo(lobId);
            return copyLob(lob, 0, lob.length);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        } finally {
            unlock();
        }
    }

    /**
     * Copies length units from the offset of the lob into a new lob, made for the session of
     * the current thread.
     */
    private Result copyLob(LobInfo lob, long offset, long length) {
        long newLobId = createLob(Session.sessionThreadLocal.get(), lob.type);
        if (newLobId == 0) {
            throw com.alvitra.ds.error.Error.error(3474);
        }
        LobInfo newLob = getLobInfo(newLobId);
        int unit = lob.type == CLOB ? 2 : 1;
        byte[] buffer = new byte[COPY_BLOCKS * blockSize];
        long done = 0;
        while (done < length * unit) {
            int count = (int) Math.min(buffer.length, length * unit - done);
            readBytes(lob, offset * unit + done, buffer, 0, count);
            writeBytes(newLob, done, buffer, 0, count);
            done += count;
        }
        setLength(newLob, length);
        return lob.type == CLOB ? getFactory().newLobCreateClobResponse(newLobId)
                                : getFactory().newLobCreateBlobResponse(newLobId);
    }

    // validation

    /**
     * The validator of the BLOB and CLOB columns: a lob is broken (error 3476) when LOB_IDS has
     * no row of its type for it or its parts do not hold all its bytes.
     */
    public LobValidator getValidator() {
        return new LobValidator(dataspaceStore,
                                getSession(),
                                this::lock,
                                this::unlock,
                                this::getAllLobIds,
                                Type::isLobType,
                                lobData -> {
            lock();
            try {
                LobInfo lob = getLobInfo(lobData.getId(), lobData instanceof ClobData ? CLOB : BLOB);
                int blocks = 0;
                for (int[] part : lob.parts) {
                    if (part[0] != blocks) {
                        throw new DataspaceException("Lob '" + lob.id + "' misses blocks from block " + blocks + ".");
                    }
                    blocks += part[2];
                }
                if (blocks < blocksFor(lob.type == CLOB ? lob.length * 2 : lob.length)) {
                    throw new DataspaceException("Lob '" + lob.id + "' misses blocks from block " + blocks + ".");
                }
                return lobData;
            } catch (Exception exception) {
                throw new DataspaceException("Lob is broken. " + exception.getMessage(), "0000", 3476);
            } finally {
                unlock();
            }
        });
    }

    private List<Long> getAllLobIds() {
        List<Long> lobIds = new ArrayList<Long>();
        lock();
        try {
            Result result = execute(selectAllLobIdsStm);
            checkResultIsData(result, "Failed to get all lob ids.");
            while (result.navigator.next()) {
                lobIds.add(((Number) result.navigator.getCurrent()[0]).longValue());
            }
        } finally {
            unlock();
        }
        return lobIds;
    }

    // lob data in blocks

    /**
     * The row of a lob in LOB_IDS and its parts: {first block in the lob, first block in the
     * store, number of blocks}, in the order of the lob.
     */
    private static class LobInfo {
        long id;
        long length;
        int type;
        List<int[]> parts = new ArrayList<>();
    }

    private LobInfo getLobInfo(long lobId) {
        Result result = execute(selectLobStm, lobId);
        checkResultIsData(result, "Cannot get lob '" + lobId + "'.");
        if (!result.navigator.next()) {
            throw new DataspaceException("Lob '" + lobId + "' doesn't exist.");
        }
        LobInfo lob = new LobInfo();
        lob.id = lobId;
        lob.length = ((Number) result.navigator.getCurrent()[0]).longValue();
        lob.type = ((Number) result.navigator.getCurrent()[1]).intValue();
        result = execute(selectPartsStm, lobId);
        checkResultIsData(result, "Cannot get the parts of lob '" + lobId + "'.");
        while (result.navigator.next()) {
            Object[] row = result.navigator.getCurrent();
            lob.parts.add(new int[]{((Number) row[0]).intValue(), ((Number) row[1]).intValue(), ((Number) row[2]).intValue()});
        }
        return lob;
    }

    /**
     * The lob, which must be of the type (a BLOB or a CLOB).
     */
    private LobInfo getLobInfo(long lobId, int type) {
        LobInfo lob = getLobInfo(lobId);
        if (lob.type != type) {
            throw new DataspaceException("Lob '" + lobId + "' is not a " + (type == CLOB ? "CLOB." : "BLOB."));
        }
        return lob;
    }

    private void checkRange(LobInfo lob, long offset) {
        if (offset < 0 || offset > lob.length) {
            throw com.alvitra.ds.error.Error.error(3431);
        }
    }

    private void setLength(LobInfo lob, long length) {
        Result result = execute(updateLobLengthStm, length, lob.id);
        checkResultIsUpdateCount(result, 1, "Failed to set the length of lob '" + lob.id + "'.");
        lob.length = length;
    }

    private int blocksFor(long byteLength) {
        return (int) ((byteLength + blockSize - 1) / blockSize);
    }

    /**
     * The part of the lob that holds the block of the lob, or null.
     */
    private int[] findPart(LobInfo lob, long block) {
        for (int[] part : lob.parts) {
            if (part[0] <= block && block < part[0] + part[2]) {
                return part;
            }
        }
        return null;
    }

    private void readBytes(LobInfo lob, long position, byte[] buffer, int offset, int length) {
        while (length > 0) {
            int[] part = findPart(lob, position / blockSize);
            if (part == null) {
                throw new DataspaceException("Lob '" + lob.id + "' has no block for byte " + position + ".");
            }
            int count = (int) Math.min(length, (long) (part[0] + part[2]) * blockSize - position);
            int inBlock = (int) (position % blockSize);
            int firstBlock = part[1] + (int) (position / blockSize - part[0]);
            byte[] bytes = lobStore.getBlockBytes(firstBlock, (inBlock + count + blockSize - 1) / blockSize);
            System.arraycopy(bytes, inBlock, buffer, offset, count);
            position += count;
            offset += count;
            length -= count;
        }
    }

    /**
     * Writes the bytes at the byte position of the lob, adding blocks when they go past its
     * blocks; a gap between the end of the data and the position is written with zeros.
     */
    private void writeBytes(LobInfo lob, long position, byte[] buffer, int offset, int length) {
        long dataEnd = lob.type == CLOB ? lob.length * 2 : lob.length;
        int haveBlocks = lob.parts.isEmpty() ? 0 : lob.parts.get(lob.parts.size() - 1)[0] + lob.parts.get(lob.parts.size() - 1)[2];
        int needBlocks = blocksFor(position + length);
        if (needBlocks > haveBlocks) {
            int address = allocateBlocks(needBlocks - haveBlocks);
            Result result = execute(insertPartStm, lob.id, haveBlocks, address, needBlocks - haveBlocks);
            if (result.isError()) {
                releaseBlocks(address, needBlocks - haveBlocks);
                checkResultNoError(result, "Failed to add blocks to lob '" + lob.id + "'.");
            }
            lob.parts.add(new int[]{haveBlocks, address, needBlocks - haveBlocks});
        }
        if (position > dataEnd) {
            byte[] zeros = new byte[(int) Math.min(blockSize, position - dataEnd)];
            for (long p = dataEnd; p < position; p += zeros.length) {
                putBytes(lob, p, zeros, 0, (int) Math.min(zeros.length, position - p));
            }
        }
        putBytes(lob, position, buffer, offset, length);
    }

    private void putBytes(LobInfo lob, long position, byte[] buffer, int offset, int length) {
        while (length > 0) {
            int[] part = findPart(lob, position / blockSize);
            int count = (int) Math.min(length, (long) (part[0] + part[2]) * blockSize - position);
            lobStore.setBlockBytes(buffer, ((long) part[1] - part[0]) * blockSize + position, offset, count);
            position += count;
            offset += count;
            length -= count;
        }
    }

    /**
     * Writes the stream into the lob from its start, up to length bytes; returns the number of
     * bytes written.
     */
    private long writeStream(LobInfo lob, InputStream inputStream, long length) throws IOException {
        byte[] buffer = new byte[COPY_BLOCKS * blockSize];
        long written = 0;
        while (written < length) {
            int count = inputStream.read(buffer, 0, (int) Math.min(buffer.length, length - written));
            if (count < 0) {
                break;
            }
            writeBytes(lob, written, buffer, 0, count);
            written += count;
        }
        return written;
    }

    private static byte[] toBytes(char[] chars, int length) {
        byte[] bytes = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            bytes[i * 2] = (byte) (chars[i] >> 8);
            bytes[i * 2 + 1] = (byte) chars[i];
        }
        return bytes;
    }

    // free blocks

    /**
     * Finds the free runs of blocks from the parts of all lobs: the gaps between them, and all
     * blocks from the end of the last.
     */
    private void findFreeBlocks() {
        Result result = execute(selectAllPartsStm);
        checkResultIsData(result, "Failed to get the lob parts.");
        TreeMap<Integer, Integer> used = new TreeMap<>();
        while (result.navigator.next()) {
            Object[] row = result.navigator.getCurrent();
            used.put(((Number) row[0]).intValue(), ((Number) row[1]).intValue());
        }
        freeBlocks.clear();
        highBlock = 0;
        for (Map.Entry<Integer, Integer> run : used.entrySet()) {
            if (run.getKey() > highBlock) {
                freeBlocks.put(highBlock, run.getKey() - highBlock);
            }
            highBlock = Math.max(highBlock, run.getKey() + run.getValue());
        }
    }

    /**
     * Takes count blocks from the first free run that is long enough, else from the end of the
     * store; returns the first of them.
     */
    private int allocateBlocks(int count) {
        Iterator<Map.Entry<Integer, Integer>> it = freeBlocks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> run = it.next();
            if (run.getValue() >= count) {
                int address = run.getKey();
                int rest = run.getValue() - count;
                it.remove();
                if (rest > 0) {
                    freeBlocks.put(address + count, rest);
                }
                return address;
            }
        }
        int address = highBlock;
        highBlock += count;
        return address;
    }

    /**
     * Gives the blocks back: they join the free runs next to them, or shorten the store when
     * they are at its end.
     */
    private void releaseBlocks(int address, int count) {
        if (count <= 0) {
            return;
        }
        Map.Entry<Integer, Integer> before = freeBlocks.floorEntry(address);
        if (before != null && before.getKey() + before.getValue() == address) {
            freeBlocks.remove(before.getKey());
            address = before.getKey();
            count += before.getValue();
        }
        Integer after = freeBlocks.remove(address + count);
        if (after != null) {
            count += after;
        }
        if (address + count == highBlock) {
            highBlock = address;
        } else {
            freeBlocks.put(address, count);
        }
    }

    // statements

    /**
     * The session of the statements; a new one when the store has closed the sessions.
     */
    private Session getSession() {
        if (sysLobSession.isClosed()) {
            sysLobSession = dataspaceStore.collectionSessionManager.getSysLobSession();
            sysLobSession.setAutoCommit(true);
        }
        return sysLobSession;
    }

    private Result execute(Statement statement, Object... parameters) {
        return getSession().executeCompiledStatement(statement, parameters);
    }

    private static ResultLobFactory getFactory() {
        return ResultLobFactoryFactory.getLobResultFactory();
    }

    /**
     * Returns the first column of the first row, or null when there is no row.
     */
    private <T> T getResultData(Result result, String error) {
        checkResultIsData(result, error);
        RowSetNavigator navigator = result.getNavigator();
        if (!navigator.next()) {
            return null;
        }
        return (T) navigator.getCurrent()[0];
    }

    private static void checkResultNoError(Result result, String error) {
        FlobManager.checkResultNoError(result, error);
    }

    private void checkResultIsData(Result result, String error) {
        checkResultNoError(result, error);
        if (!result.isData()) {
            throw new DataspaceException(error + " Statement returned no data.");
        }
    }

    private void checkResultIsUpdateCount(Result result, int updateCount, String error) {
        checkResultNoError(result, error);
        if (!result.isUpdateCount() || result.getUpdateCount() != updateCount) {
            throw new DataspaceException(error + " Statement update count is not '" + updateCount + "'.");
        }
    }
}
