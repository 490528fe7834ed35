package com.alvitra.ds.io.scriptio;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.persist.LogFileIndex;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.RowStoreAVLDisk;
import com.alvitra.ds.persist.RowStoreAVLMemory;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.HsqlArrayList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the script of a dataspace store (its objects, the roots of the indexes of persistent
 * tables and the rows of logged memory tables) and the recovery log, one statement a line.
 * Line breaks and backslashes inside a statement are written as \n, \r and \\.
 * In the recovery log the statements of a session follow a line /*C&lt;session id&gt;*&#47;, and a
 * SET DATASPACE line when the dataspace of the session changes.
 */
public abstract class ScriptWriterBase {

    /** the script formats; the engine writes the first */
    public static final String[] LIST_SCRIPT_FORMATS = new String[]{ "TEXT" };

    static final String SESSION_ID_PREFIX    = "/*C";
    static final String CHECKPOINT_ID_PREFIX = "/*CHECKPOINT ";
    static final String COMMENT_SUFFIX       = "*/";
    static final String END_LINE             = "/*END*/";
    static final String SET_DATASPACE        = "SET DATASPACE ";
    static final String INSERT_INTO          = "INSERT INTO ";
    static final String DELETE_FROM          = "DELETE FROM ";
    static final String SET_TABLE            = "SET TABLE ";
    static final String INDEX_ROOTS          = " INDEX '";

    protected final DataspaceStore store;
    protected final String         outFile;
    protected final boolean        includeCachedData;
    protected final boolean        isDump;
    protected FileOutputStream     fileStreamOut;
    protected BufferedOutputStream out;
    protected long                 byteCount;
    protected boolean              isClosed;
    protected long                 checkpointId;

    /** the session of the last statement written to the log */
    protected Session currentSession;

    /** delay in milliseconds before the log is synced; 0 syncs at each commit */
    protected int                  writeDelay;
    private java.util.Timer        syncTimer;
    private volatile boolean       needsSync;

    /**
     * A script file.
     *
     * @param includeCachedData write the rows of persistent tables too
     * @param isNewFile the file must not exist yet
     * @param isDump the script is made for a SCRIPT statement or a backup
     */
    ScriptWriterBase(DataspaceStore store, String file, boolean includeCachedData,
                     boolean isNewFile, boolean isDump) {

        this.store             = store;
        this.outFile           = file;
        this.includeCachedData = includeCachedData;
        this.isDump            = isDump;

        if (isNewFile && new File(file).exists()) {
            throw Error.error(452, "file already exists: " + file);
        }

        openFile(false);
    }

    /**
     * The recovery log, written after the statements it holds.
     */
    ScriptWriterBase(DataspaceStore store, String file) {

        this.store             = store;
        this.outFile           = file;
        this.includeCachedData = false;
        this.isDump            = false;

        openFile(true);
    }

    private void openFile(boolean append) {

        try {
            File file = new File(outFile);

            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }

            fileStreamOut = new FileOutputStream(file, append);
            out           = new BufferedOutputStream(fileStreamOut, 1 << 16);
            byteCount     = append ? file.length()
                                   : 0;
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), outFile
            });
        }
    }

    /**
     * The script begins with the id of the checkpoint it belongs to.
     */
    public void setCheckpointId(long id) {
        checkpointId = id;
    }

    public long getByteCount() {
        return byteCount;
    }

    public String getFileName() {
        return outFile;
    }

    /**
     * Writes one statement as a line.
     */
    protected abstract void writeLine(String line);

    /**
     * The values of the row as a list of SQL literals.
     */
    protected abstract String getValuesText(Table table, Object[] data);

    /**
     * The condition of a DELETE that finds the row: its primary key, or all its columns.
     */
    protected abstract String getDeleteConditionText(Table table, Object[] data);

    /**
     * Writes the whole script; with logIndex, each line is indexed.
     */
    public void writeAll(LogFileIndex logIndex) {

        if (checkpointId != 0) {
            writeLine(CHECKPOINT_ID_PREFIX + checkpointId + COMMENT_SUFFIX);
            indexLine(logIndex, LogRecordType.OTHER, -1, -1);
        }

        writeDDL(logIndex);
        writeIndexRoots(logIndex);
        writeExistingData(logIndex);
        writeLine(END_LINE);
        indexLine(logIndex, LogRecordType.OTHER, -1, -1);
        sync();
    }

    private long lastLineStart;

    private void indexLine(LogFileIndex logIndex, LogRecordType type, long dataspaceId,
                           long objectId) {

        if (logIndex != null) {
            logIndex.indexLogRecord(type, (int) (byteCount - lastLineStart), dataspaceId,
                                    objectId, null);
        }

        lastLineStart = byteCount;
    }

    /**
     * The statements that make the objects of the store, from DataspaceStore.getScript; the
     * schema manager records the index entry of each statement in logIndexBuilder.
     */
    protected void writeDDL(LogFileIndex logIndex) {

        boolean ownBuilder = false;

        if (logIndex != null && store.logIndexBuilder == null) {
            store.generateLogIndex = true;
            store.logIndexBuilder  = new HashMap<>();
            ownBuilder             = true;
        }

        try {
            Result                                  ddl   = store.getScript(!includeCachedData);
            RowSetNavigator                         nav   = ddl.navigator;
            Map<Integer, DataspaceStore.DDLRecordNode> nodes = store.logIndexBuilder;
            int                                     i     = 0;

            nav.beforeFirst();

            while (nav.next()) {
                Object[] row = nav.getCurrent();

                lastLineStart = byteCount;

                writeLine((String) row[0]);

                DataspaceStore.DDLRecordNode node = nodes == null ? null
                                                                  : nodes.get(i);

                if (node == null) {
                    indexLine(logIndex, LogRecordType.OTHER, -1, -1);
                } else {
                    indexLine(logIndex, node.type, node.dataspaceId, node.objectId);
                }

                i++;
            }
        } finally {
            if (ownBuilder) {
                store.generateLogIndex = false;
                store.logIndexBuilder  = null;
            }
        }
    }

    /**
     * The tables whose rows are written or whose index roots are written, those of the lob
     * dataspaces included: their definitions are made anew when the store opens, their rows
     * come from the script.
     */
    protected Table[] getTables() {

        HsqlArrayList list   = store.schemaManager.getAllTables(true);
        Table[]       tables = new Table[list.size()];

        for (int i = 0; i < tables.length; i++) {
            tables[i] = (Table) list.get(i);
        }

        return tables;
    }

    /**
     * SET TABLE t INDEX 'roots count' for each persistent table whose rows stay in the data
     * file.
     */
    protected void writeIndexRoots(LogFileIndex logIndex) {

        if (includeCachedData) {
            return;
        }

        for (Table table : getTables()) {
            if (!table.isCached()) {
                continue;
            }

            PersistentStore rowStore = store.persistentStoreCollection.getStore(table);

            if (!(rowStore instanceof RowStoreAVLDisk)) {
                continue;
            }

            int[]         roots = ((RowStoreAVLDisk) rowStore).getAccessorPositions();
            StringBuilder sb    = new StringBuilder();

            sb.append(SET_TABLE).append(table.getObjectName().getSchemaQualifiedStatementName());
            sb.append(INDEX_ROOTS);

            for (int root : roots) {
                sb.append(root).append(' ');
            }

            sb.append(rowStore.elementCount()).append('\'');
            writeLine(sb.toString());
            indexLine(logIndex, LogRecordType.OTHER, table.getObjectName().schema.getId(),
                      table.getObjectName().getId());
        }
    }

    /**
     * INSERT statements for the committed rows of the logged memory tables, and of the
     * persistent tables when the cached data is included.
     */
    protected void writeExistingData(LogFileIndex logIndex) {

        for (Table table : getTables()) {
            if (!table.isLogged() || table.isText()) {
                continue;
            }

            if (table.isCached() && !includeCachedData) {
                continue;
            }

            PersistentStore rowStore = store.persistentStoreCollection.getStore(table);

            if (!(rowStore instanceof RowStoreAVLMemory || rowStore instanceof RowStoreAVLDisk)
                    || table.getIndexCount() == 0) {
                continue;
            }

            RowIterator it          = table.getPrimaryIndex().firstRow(null, rowStore);
            long        dataspaceId = table.getObjectName().schema.getId();
            long        objectId    = table.getObjectName().getId();

            try {
                while (it.hasNext()) {
                    Row row = it.getNextRow();

                    writeLine(getInsertText(table, row.getData()));
                    indexLine(logIndex, LogRecordType.INSERT, dataspaceId, objectId);
                }
            } finally {
                it.release();
            }
        }
    }

    protected String getInsertText(Table table, Object[] data) {
        return INSERT_INTO + table.getObjectName().getSchemaQualifiedStatementName()
               + " VALUES(" + getValuesText(table, data) + ")";
    }

    // the recovery log
    public synchronized void writeLogStatement(Session session, String statement) {
        writeLine(statement);
        scheduleSync();
    }

    public synchronized void writeInsertStatement(Session session, Row row, Table table) {
        writeLine(getInsertText(table, row.getData()));
        scheduleSync();
    }

    public synchronized void writeDeleteStatement(Session session, Table table,
            Object[] data) {

        writeLine(DELETE_FROM + table.getObjectName().getSchemaQualifiedStatementName()
                  + " WHERE " + getDeleteConditionText(table, data));
        scheduleSync();
    }

    public synchronized void writeSequenceStatement(Session session, NumberSequence seq) {
        writeLine(seq.getRestartSQL());
        scheduleSync();
    }

    public synchronized void writeCommitStatement(Session session) {

        writeLine("COMMIT");

        if (writeDelay == 0) {
            sync();
        } else {
            scheduleSync();
        }
    }

    public synchronized void writePrepareCommitStatement(Session session) {
        writeLine("PREPARE COMMIT");
        sync();
    }

    /**
     * Writes the session line when the session changes, and a SET DATASPACE line when the
     * current dataspace of the session is not the one last logged for it.
     */
    public synchronized void writeSessionIdAndSchema(Session session) {

        if (session == null) {
            return;
        }

        writeSessionIdAndSchema(session, session.currentDataspace);
    }

    public synchronized void writeSessionIdAndSchema(Session session,
            NameManager.ObjectName schema) {

        if (session == null) {
            return;
        }

        if (session != currentSession) {
            writeLine(SESSION_ID_PREFIX + session.getId() + COMMENT_SUFFIX);

            currentSession = session;
        }

        if (schema != null && schema != session.loggedSchema) {
            writeLine(SET_DATASPACE + schema.statementName);

            session.loggedSchema = schema;
        }
    }

    /**
     * Writes the session line whatever the session of the last statement, with the dataspace of
     * the name when one is given.
     */
    public synchronized void writeSessionIdWithoutChecks(Session session,
            NameManager.ObjectName name) {

        if (session == null) {
            return;
        }

        writeLine(SESSION_ID_PREFIX + session.getId() + COMMENT_SUFFIX);

        currentSession = session;

        if (name != null) {
            NameManager.ObjectName schema = name.type == 2 ? name
                                                           : name.schema;

            if (schema != null) {
                writeLine(SET_DATASPACE + schema.statementName);

                session.loggedSchema = schema;
            }
        }
    }

    /**
     * A new log file starts without a current session.
     */
    public synchronized void resetSession() {
        currentSession = null;
    }

    public synchronized void setWriteDelay(int delay) {

        writeDelay = delay;

        if (syncTimer != null) {
            syncTimer.cancel();

            syncTimer = null;
        }

        if (delay > 0) {
            syncTimer = new java.util.Timer("DS:LogSync:" + outFile, true);

            syncTimer.schedule(new java.util.TimerTask() {

                public void run() {

                    if (needsSync) {
                        sync();
                    }
                }
            }, delay, delay);
        }
    }

    private void scheduleSync() {

        if (writeDelay == 0) {
            flush();
        } else {
            needsSync = true;
        }
    }

    protected synchronized void flush() {

        if (isClosed) {
            return;
        }

        try {
            out.flush();
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), outFile
            });
        }
    }

    /**
     * Flushes the written lines and forces them to the disk.
     */
    public synchronized void sync() {

        if (isClosed) {
            return;
        }

        try {
            out.flush();
            fileStreamOut.getFD().sync();

            needsSync = false;
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), outFile
            });
        }
    }

    public synchronized void close() {

        if (isClosed) {
            return;
        }

        if (syncTimer != null) {
            syncTimer.cancel();

            syncTimer = null;
        }

        sync();

        try {
            out.close();
        } catch (IOException e) {
            throw Error.error(e, 452, 0, new Object[] {
                e.toString(), outFile
            });
        } finally {
            isClosed = true;
        }
    }

    public boolean isClosed() {
        return isClosed;
    }
}
