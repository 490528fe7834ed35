package com.alvitra.ds.session;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceCompleteException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.jdbc.JDBCConnection;
import com.alvitra.ds.lib.CountUpDownLatch;
import com.alvitra.ds.mf.DataspaceMFSession;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.ds.persist.FlobManager;
import com.alvitra.ds.persist.LobManager;
import com.alvitra.ds.persist.fulltext.FullTextManager;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.result.ResultLobFactory;
import com.alvitra.ds.result.ResultLobFactoryFactory;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.rights.UserWrapper;
import com.alvitra.ds.schema.server.AbstractVirtualClientServerObject;
import com.alvitra.ds.schema.server.VirtualServerObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.Pair;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.slex.SLSessionData;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.store.ValuePool;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A session of a dataspace store: it compiles and runs the statements of one user, one at a time,
 * in its own transaction, and keeps what the user set for the session.
 * <p>
 * A statement runs to completion in the calling thread. A statement that runs another statement
 * of the same session runs it nested: the nested statement gets its own frame of the session
 * context and does not commit. The session is used by one thread at a time.
 */
public class Session implements SessionInterface, AutoCloseable {

    /** The session whose statement the current thread is running. */
    public static final ThreadLocal<Session> sessionThreadLocal = new ThreadLocal<>();

    /** The default size of the blocks in which files are sent to and from clients: 5 MB. */
    static final int DEFAULT_TRANSFER_BUFFER_SIZE = 5 * 1024 * 1024;

    /** How long a wait for other sessions goes before the abort of the transaction is checked. */
    static final long LATCH_WAIT_MILLIS = 1000;

    // identity

    private final long sessionId;

    private final long connectTime;

    private volatile boolean isClosed;

    public DataspaceStore dataspaceStore;

    private UserWrapper user;

    /** The dataspace unqualified names refer to. */
    public NameManager.ObjectName currentDataspace;

    public final SessionContext sessionContext;

    public final SessionData sessionData;

    /** The parser of the statement being compiled. */
    public ParserCommand parser;

    // settings

    public boolean isReadOnlyDefault;

    public int isolationLevelDefault;

    public int isolationLevel;

    private int fetchSize = -1;

    private int statementFetchSize = -1;

    private long requestTimeout;

    private int transferBufferSize = DEFAULT_TRANSFER_BUFFER_SIZE;

    private SLFileSessionContext slFileSessionContext = SLFileSessionContext.SERVER;

    private SLFileSessionContext statementSLFileSessionContext;

    private boolean isInteractive;

    private boolean isSDSRuntimeSession;

    private boolean isScripting;

    private boolean isTypesCheck;

    private boolean isCompleteMode;

    private boolean isReplicationDisabled;

    private boolean isAutoCommitVtables = true;

    private boolean useCurrentDataspaceSessionInSysQuery;

    private long parentSessionId = -1;

    // the fabric session this session serves

    private DataspaceMFSession mfSession;

    private SLSessionData slSessionData;

    private String componentName;

    private String slSessionName;

    private String slResourceName;

    /** The virtual server the statements of the session are sent to, or null. */
    public AbstractVirtualClientServerObject serverContext;

    /** The SLANG session sys queries of this session run in, created on first use. */
    public SLSession slSessionForSysQuery;

    /** The dropbox file systems opened by the session, by dropbox and user. */
    public final Map<String, FileSystem> dropBoxFileSystems = new HashMap<>();

    /** The connections to virtual servers used in the current transaction. */
    private final Map<VirtualServerObject, Pair<DatabaseConnection, Boolean>> virtualConnections =
        new HashMap<>();

    private JDBCConnection jdbcConnection;

    // state of the statement being run

    /** Whether the session replays the script or the log of the store. */
    public boolean isProcessingLog;

    /** Whether the session replays the recovery log of the store. */
    public boolean isProcessingRecoveryLog;

    /** The dataspace last written to the log for this session, or null. */
    public NameManager.ObjectName loggedSchema;

    /** Whether the session is creating a dataspace like another one. */
    public boolean isCreatingDataspaceLike;

    /** Whether a replication statement is running. */
    public boolean executingReplication;

    /** Whether a script with a catch block is running. */
    public boolean insideTryCatchScript;

    private Number lastIdentity = ValuePool.getLong(0);

    private final HsqlArrayList warnings = new HsqlArrayList();

    /** The number of statements of the session running, nested in each other. */
    private int statementCounter;

    private volatile Thread currentThread;

    private long lastThreadId = -1;

    private Calendar calendar;

    private Scanner scanner;

    private BaseStoreProperties clientProperties;

    /** Statements prepared through execute(), by id. */
    private final Map<Long, Statement> preparedStatements = new HashMap<>();

    private long nextStatementId = 1;

    // transaction state, shared with the transaction manager

    public final HsqlArrayList rowActionList = new HsqlArrayList(32, true);

    /** The index in rowActionList of the first action of the running statement. */
    public int actionIndex;

    public long actionTimestamp;

    public long actionStartTimestamp;

    public long transactionTimestamp;

    public long transactionEndTimestamp;

    public boolean isTransaction;

    public boolean isPreTransaction;

    public volatile boolean abortTransaction;

    public volatile boolean redoAction;

    /** Counted up by the transaction manager for each session this session waits for. */
    public final CountUpDownLatch latch = new CountUpDownLatch();

    /** The sessions waiting for this one, and those this one waits for. */
    public final OrderedHashSet waitingSessions = new OrderedHashSet();

    public final OrderedHashSet waitedSessions = new OrderedHashSet();

    public final OrderedHashSet tempSet = new OrderedHashSet();

    // replication lock

    public NameManager.ObjectName replicationLockObjectName;

    public int replicationLockManualDepth;

    /** The sessions waiting for the replication lock of this one, and the one this one waits for. */
    public final OrderedHashSet replicationWaitingSessions = new OrderedHashSet();

    public final OrderedHashSet replicationWaitedSessions = new OrderedHashSet();

    Session(DataspaceStore store, UserWrapper user, boolean autoCommit, boolean readOnly,
            long id) {

        this.sessionId      = id;
        this.connectTime    = System.currentTimeMillis();
        this.dataspaceStore = store;
        this.user           = user;

        sessionContext              = new SessionContext(this);
        sessionContext.isAutoCommit = autoCommit;
        sessionContext.isReadOnly   = readOnly;
        isReadOnlyDefault           = readOnly;
        isolationLevelDefault       = store.defaultIsolationLevel;
        isolationLevel              = isolationLevelDefault;
        sessionData                 = new SessionData(this);
        parser                      = new ParserCommand(this, new Scanner());
        currentDataspace            = user.getInitialOrDefaultSchema();
    }

    // identity

    @Override
    public long getId() {
        return sessionId;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public UserWrapper getUser() {
        return user;
    }

    public Grantee getGrantee() {
        return user;
    }

    public String getUsername() {
        return user.getObjectName().name;
    }

    public boolean isAdmin() {
        return user.isAdmin();
    }

    public DataspaceStore getDataspaceStore() {
        return dataspaceStore;
    }

    @Override
    public String getStoreUniqueName() {
        return dataspaceStore.getUniqueName();
    }

    @Override
    public String getInternalConnectionURL() {
        return dataspaceStore.getModel() + dataspaceStore.getPath();
    }

    // dataspace

    public NameManager.ObjectName getCurrentDataspaceName() {
        return currentDataspace;
    }

    public void setCurrentDataspaceName(NameManager.ObjectName name) {
        currentDataspace = name;
    }

    /**
     * Makes the named dataspace the current one.
     */
    public void setDataspace(String name) {
        currentDataspace = dataspaceStore.schemaManager.getSchemaHsqlName(name);
    }

    // checks

    /**
     * Throws unless the user is an administrator.
     */
    public void checkAdmin() {

        if (!isAdmin()) {
            throw com.alvitra.ds.error.Error.error(5507);
        }
    }

    /**
     * Throws when the session or the store may not change definitions: when the session is
     * read-only or the store's files are. Replaying a script or log is not checked.
     */
    public void checkDDLWrite() {

        if (isProcessingLog || isProcessingRecoveryLog) {
            return;
        }

        checkReadWrite();

        if (dataspaceStore.isFilesReadOnly()) {
            throw com.alvitra.ds.error.Error.error(455);
        }
    }

    private void checkReadWrite() {

        if (sessionContext.isReadOnly) {
            throw com.alvitra.ds.error.Error.error(3706);
        }
    }

    public boolean isProcessingLog() {
        return isProcessingLog;
    }

    public boolean isProcessingRecoveryLog() {
        return isProcessingRecoveryLog;
    }

    // compiling

    public Statement compileStatement(String sql) {
        return compileStatement(sql, 0);
    }

    /**
     * Compiles one statement.
     *
     * @param props the result properties of the statement
     */
    public Statement compileStatement(String sql, int props) {

        ParserCommand outer = parser;

        parser = new ParserCommand(this, new Scanner(sql));

        try {
            return parser.compileStatement(props);
        } finally {
            parser = outer;
        }
    }

    /**
     * Returns what completes the statement being typed: its next words or names.
     */
    public DSLCompletion complete(String sql) {

        boolean       outerMode  = isCompleteMode;
        ParserCommand outer      = parser;
        DSLCompletion completion = null;

        isCompleteMode = true;
        parser         = new ParserCommand(this, new Scanner(sql));

        try {
            parser.compileStatement(0);
        } catch (DataspaceCompleteException e) {
            completion = e.getCompletion();
        } catch (DataspaceException e) {

            // a statement that does not parse still offers what was collected up to the error
        } finally {
            List<DSLCompletion> collected = parser.getCompletions();

            if (collected != null) {
                for (DSLCompletion c : collected) {
                    completion = CompoundCompleter.mergeCompletions(sql, completion, c);
                }
            }

            parser         = outer;
            isCompleteMode = outerMode;
        }

        return completion;
    }

    /**
     * Tells whether statements are compiled only to find how they go on.
     */
    public boolean isCompleteMode() {
        return isCompleteMode;
    }

    // running

    /**
     * Compiles and runs one statement. Errors are returned in the result.
     */
    public Result executeDirectStatement(String sql) {

        try {
            Statement cs = compileStatement(sql);

            return executeCompiledStatement(cs, ValuePool.emptyObjectArray);
        } catch (Throwable t) {
            return Result.newErrorResult(t, sql);
        }
    }

    /**
     * Runs a compiled statement with the given parameter values, in the session's transaction.
     * A statement of a session that is already running one runs nested in it.
     */
    public Result executeCompiledStatement(Statement cs, Object[] pvals) {

        Session outerSession = sessionThreadLocal.get();
        Thread  thread       = Thread.currentThread();
        boolean nested       = statementCounter > 0 && sessionContext.depth == 0;

        sessionThreadLocal.set(this);

        statementCounter++;

        currentThread = thread;
        lastThreadId  = thread.getId();

        if (nested) {
            sessionContext.push();
        }

        try {
            return executeStatement(cs, pvals);
        } finally {
            if (nested) {
                sessionContext.pop();
            }

            statementCounter--;

            if (statementCounter == 0) {
                currentThread = null;
                isScripting   = false;

                resetStatementFetchSize();
                resetStatementSLFileSessionContext();
            }

            sessionThreadLocal.set(outerSession);
        }
    }

    private Result executeStatement(Statement cs, Object[] pvals) {

        if (isClosed) {
            return Result.newErrorResult(com.alvitra.ds.error.Error.error(1353));
        }

        if (abortTransaction) {
            rollbackNoCheck(false);

            return Result.newErrorResult(com.alvitra.ds.error.Error.error(4861));
        }

        boolean topLevel = sessionContext.depth == 0;

        // a definition commits the work done before it
        if (cs.isAutoCommitStatement() && topLevel) {
            try {
                if (sessionContext.isReadOnly) {
                    throw com.alvitra.ds.error.Error.error(3706);
                }

                commit(false);
            } catch (Throwable t) {
                return Result.newErrorResult(t, cs.getSQL());
            }
        }

        Statement outerStatement = sessionContext.currentStatement;

        sessionContext.currentStatement = cs;

        Result result;

        try {
            if (cs.isTransactionStatement()) {
                result = executeInTransaction(cs, pvals);
            } else {
                actionTimestamp = dataspaceStore.txManager.getNextGlobalChangeTimestamp();

                sessionContext.setDynamicArguments(pvals);

                result = cs.execute(this);
            }
        } catch (Throwable t) {
            result = Result.newErrorResult(t, cs.getSQL());
        }

        if (result == null) {
            result = Result.newErrorResult(com.alvitra.ds.error.Error.error(1252), cs.getSQL());
        }

        if (topLevel) {
            sessionContext.lastStatement = cs.getSQL();

            if (!result.isError() && !sessionContext.postponedStatements.isEmpty()) {
                result = executePostponedStatements(result);
            }

            if (sessionContext.isAutoCommit || cs.isAutoCommitStatement()) {
                try {
                    if (result.isError()) {
                        rollbackNoCheck(false);
                    } else {
                        commit(false);
                    }
                } catch (Throwable t) {
                    result = Result.newErrorResult(t, cs.getSQL());
                }
            }
        }

        sessionContext.currentStatement = outerStatement;

        return result;
    }

    /**
     * Runs the statement within the transaction: takes the locks it needs, waiting for the
     * sessions that hold them, and runs it again when the transaction manager asks for that.
     */
    private Result executeInTransaction(Statement cs, Object[] pvals) {

        Result result;

        while (true) {
            actionIndex = rowActionList.size();

            dataspaceStore.txManager.beginAction(this, cs);

            cs = sessionContext.currentStatement;

            if (cs == null) {
                return Result.newErrorResult(com.alvitra.ds.error.Error.error(1252));
            }

            if (abortTransaction) {
                return abortedResult();
            }

            awaitLatch();

            if (abortTransaction) {
                return abortedResult();
            }

            dataspaceStore.txManager.beginActionResume(this);

            sessionContext.setDynamicArguments(pvals);

            result = cs.execute(this);

            endAction(result);

            if (abortTransaction) {
                return abortedResult();
            }

            if (!redoAction) {
                break;
            }

            redoAction = false;

            awaitLatch();

            if (abortTransaction) {
                return abortedResult();
            }
        }

        return result;
    }

    /**
     * Waits until the sessions this one waits for have released what it needs, or until the
     * transaction is aborted. An interrupted wait aborts the transaction.
     *
     * @return false when the wait was interrupted
     */
    private boolean awaitLatch() {

        try {
            while (!latch.await(LATCH_WAIT_MILLIS)) {
                if (abortTransaction) {
                    break;
                }
            }

            return true;
        } catch (InterruptedException e) {
            abortTransaction = true;

            return false;
        }
    }

    private Result abortedResult() {

        rollbackNoCheck(false);

        return Result.newErrorResult(com.alvitra.ds.error.Error.error(4861));
    }

    /**
     * Ends the action of a statement: its row changes are kept, or undone when it failed.
     */
    private void endAction(Result result) {

        if (result.isError()) {
            dataspaceStore.txManager.rollbackAction(this);
        } else {
            sessionData.persistentStoreCollection.clearStatementTables();
            dataspaceStore.txManager.completeActions(this);
        }
    }

    /**
     * Runs the statements queued while the top level statement ran, each nested in the session.
     */
    private Result executePostponedStatements(Result result) {

        List<Statement> statements = sessionContext.postponedStatements;

        sessionContext.postponedStatements = new java.util.ArrayList<>();

        for (Statement statement : statements) {
            sessionContext.push();

            try {
                Result r = executeStatement(statement, ValuePool.emptyObjectArray);

                if (r.isError()) {
                    return r;
                }
            } finally {
                sessionContext.pop();
            }
        }

        return result;
    }

    /**
     * Returns the number of statements of the session running, nested in each other.
     */
    public int getCurrentStatementCounter() {
        return statementCounter;
    }

    public long getCurrentThreadId() {

        Thread thread = currentThread;

        return thread == null ? -1
                              : thread.getId();
    }

    public long getLastThreadId() {
        return lastThreadId;
    }

    /**
     * Interrupts the statement the session is running; a wait for a lock ends with an error.
     */
    public void interruptCurrentProcessing() {

        Thread thread = currentThread;

        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Throws when the current thread has been interrupted, to stop a long operation.
     */
    public static void checkIfThreadIsInterrupted() {

        if (Thread.currentThread().isInterrupted()) {
            throw new DataspaceException("The processing has been interrupted.");
        }
    }

    // transactions

    public boolean isAutoCommit() {
        return sessionContext.isAutoCommit;
    }

    /**
     * Switches auto commit; the work done so far is committed. A nested statement does not
     * change the setting of the session.
     */
    public void setAutoCommit(boolean autoCommit) {

        if (isClosed || sessionContext.depth > 0) {
            return;
        }

        if (autoCommit != sessionContext.isAutoCommit) {
            commit(false);

            sessionContext.isAutoCommit = autoCommit;
        }
    }

    public void startTransaction() {
        dataspaceStore.txManager.beginTransaction(this);
    }

    public boolean isInMidTransaction() {
        return isTransaction;
    }

    /**
     * Starts a transaction and takes the locks the statement needs, without running it. The
     * session waits for the sessions that hold them. When the wait is interrupted the
     * transaction is marked to be aborted.
     *
     * @param keepInterrupt whether an interrupted wait leaves the thread interrupted
     */
    public void startTransactionWithWait(Statement cs, boolean keepInterrupt) {

        sessionContext.currentStatement = cs;
        actionIndex                     = rowActionList.size();

        dataspaceStore.txManager.beginAction(this, cs);

        if (!awaitLatch() && keepInterrupt) {
            Thread.currentThread().interrupt();
        }

        if (!abortTransaction) {
            dataspaceStore.txManager.beginActionResume(this);
        }
    }

    /**
     * Ends the action started by startTransactionWithWait() and commits the transaction.
     */
    public void commitTransactionWithAction(boolean chain) {

        try {
            if (abortTransaction) {
                rollbackNoCheck(chain);
            } else {
                dataspaceStore.txManager.completeActions(this);
                commit(chain);
            }
        } finally {
            sessionContext.currentStatement = null;
        }
    }

    /**
     * Records the insertion of the row in the transaction.
     */
    public void addInsertAction(Table table, PersistentStore store, Row row, int[] colMap) {

        if (abortTransaction) {
            throw com.alvitra.ds.error.Error.error(4861);
        }

        dataspaceStore.txManager.addInsertAction(this, table, store, row, colMap);
    }

    /**
     * Records the deletion of the row in the transaction.
     */
    public void addDeleteAction(Table table, Row row, int[] colMap) {

        if (abortTransaction) {
            throw com.alvitra.ds.error.Error.error(4861);
        }

        dataspaceStore.txManager.addDeleteAction(this, table, row, colMap);
    }

    /**
     * Records the deletion of the row as the first half of an update of every column: the row
     * with its new values is inserted next.
     */
    public void addDeleteActionForUpdate(Table table, Row row, int[] colMap) {

        if (colMap == null) {
            colMap = new int[table.getColumnCount()];

            for (int i = 0; i < colMap.length; i++) {
                colMap[i] = i;
            }
        }

        addDeleteAction(table, row, colMap);
    }

    public long getTransactionSize() {
        return rowActionList.size();
    }

    @Override
    public void commit(boolean chain) {

        if (isClosed || sessionContext.depth > 0) {
            return;
        }

        if (!isTransaction) {
            commitVtables();
            endTransaction(true, chain);

            return;
        }

        List<ReplicationSource> sources   = getReplicationSources();
        boolean                 committed = false;

        try {
            commitFullText();

            for (ReplicationSource source : sources) {
                source.onBeforeCommit(this);
            }

            if (!dataspaceStore.txManager.commitTransaction(this)) {
                rollbackNoCheck(chain);

                throw com.alvitra.ds.error.Error.error(4861);
            }

            committed = true;

            for (ReplicationSource source : sources) {
                source.onAfterCommit(this);
            }

            commitVtables();
        } finally {
            for (ReplicationSource source : sources) {
                source.onAfterCommitConfirm(this);
            }

            if (committed) {
                endTransaction(true, chain);
            }
        }
    }

    @Override
    public void rollback(boolean chain) {

        if (sessionContext.depth > 0) {
            return;
        }

        rollbackNoCheck(chain);
    }

    private void rollbackNoCheck(boolean chain) {

        if (isClosed) {
            return;
        }

        rollbackVtables();

        if (isTransaction) {
            List<ReplicationSource> sources = getReplicationSources();

            try {
                dataspaceStore.txManager.rollback(this);
            } finally {
                for (ReplicationSource source : sources) {
                    source.onAfterCommitConfirm(this);
                }
            }

            FullTextManager fullTextManager = dataspaceStore.getFullTextManager();

            if (fullTextManager != null) {
                fullTextManager.rollback(this);
            }
        }

        endTransaction(false, chain);
    }

    /**
     * Puts the row changes of the transaction into the full-text indexes of their tables. When
     * that fails and the indexes are to stay in step with the data, the commit fails; otherwise
     * the indexes are marked for a new synchronization.
     */
    private void commitFullText() {

        FullTextManager fullTextManager = dataspaceStore.getFullTextManager();

        if (fullTextManager == null) {
            return;
        }

        try {
            fullTextManager.commit(this);
        } catch (Exception e) {
            String actions = fullTextManager.getRowActionListToLog(this);

            Trace.logError(this, "Failed to update the full-text indexes of session " + sessionId
                                 + ": " + e.getMessage()
                                 + (actions == null ? "" : " Row actions: " + actions));

            if (fullTextManager.txSyncEnable()) {
                fullTextManager.setTxCollectionSuspectState(this);

                throw new DataspaceException("Failed to update the full-text indexes.", e);
            }

            fullTextManager.setTxTextIndexSuspectState(this);
        }
    }

    /**
     * Returns the replication sources of the replicated tables the transaction changed.
     */
    private List<ReplicationSource> getReplicationSources() {

        List<ReplicationSource> sources = new java.util.ArrayList<>();

        if (isReplicationDisabled) {
            return sources;
        }

        Object[] actions = rowActionList.getArray();
        int      count   = rowActionList.size();

        for (int i = 0; i < count; i++) {
            RowAction action = (RowAction) actions[i];

            if (action == null || !(action.table instanceof Table)) {
                continue;
            }

            Table             table  = (Table) action.table;
            ReplicationSource source = table.getReplicationSource();

            if (source != null && table.isReplicated() && !sources.contains(source)) {
                sources.add(source);
            }
        }

        return sources;
    }

    private void endTransaction(boolean commit, boolean chain) {

        abortTransaction = false;

        sessionContext.clearSchemaObjectsInTransaction();
        sessionContext.savepoints.clear();
        sessionContext.savepointTimestamps.clear();
        sessionData.persistentStoreCollection.clearTransactionTables();

        if (commit) {
            sessionData.clearNewLobs();
            sessionData.deleteQueuedFlobs();
        } else {
            sessionData.deleteNewLobs();
            sessionData.clearQueuedFlobs();
        }

        if (!chain) {
            sessionContext.isReadOnly = isReadOnlyDefault;
            isolationLevel            = isolationLevelDefault;
        }
    }

    @Override
    public void startPhasedTransaction() {
        startTransaction();
    }

    @Override
    public void prepareCommit() {

        if (isClosed) {
            throw com.alvitra.ds.error.Error.error(1303);
        }

        if (!dataspaceStore.txManager.prepareCommitActions(this)) {
            rollbackNoCheck(false);

            throw com.alvitra.ds.error.Error.error(4861);
        }

        dataspaceStore.dataspaceLogger.writePrepareCommitStatement(this);
    }

    @Override
    public void savepoint(String name) {

        sessionContext.savepoints.remove(name);
        sessionContext.savepoints.add(name, ValuePool.getInt(rowActionList.size()));
        sessionContext.savepointTimestamps.addLast(actionTimestamp);
    }

    @Override
    public void rollbackToSavepoint(String name) {

        int index = sessionContext.savepoints.getIndex(name);

        if (index < 0) {
            throw com.alvitra.ds.error.Error.error(4821, name);
        }

        dataspaceStore.txManager.rollbackSavepoint(this, index);
    }

    @Override
    public void releaseSavepoint(String name) {

        int index = sessionContext.savepoints.getIndex(name);

        if (index < 0) {
            throw com.alvitra.ds.error.Error.error(4821, name);
        }

        while (sessionContext.savepoints.size() > index) {
            sessionContext.savepoints.remove(sessionContext.savepoints.size() - 1);
            sessionContext.savepointTimestamps.removeLast();
        }
    }

    // virtual servers

    public boolean isAutoCommitVtables() {
        return isAutoCommitVtables;
    }

    public void setAutoCommitVtables(boolean autoCommit) {
        this.isAutoCommitVtables = autoCommit;
    }

    /**
     * Returns the connection to the virtual server used in the current transaction, or null.
     */
    public DatabaseConnection getVirtualConnectionFor(VirtualServerObject server) {

        Pair<DatabaseConnection, Boolean> pair = virtualConnections.get(server);

        return pair == null ? null
                            : pair.first;
    }

    /**
     * Keeps the connection to the virtual server, with its own auto commit setting, until the
     * transaction ends.
     */
    public void putVirtualConnection(VirtualServerObject server,
                                     Pair<DatabaseConnection, Boolean> connection) {
        virtualConnections.put(server, connection);
    }

    /**
     * Commits the work done through the connections to virtual servers and gives them back.
     */
    public void commitVtables() {
        endVtables(true);
    }

    /**
     * Rolls back the work done through the connections to virtual servers and gives them back.
     */
    public void rollbackVtables() {
        endVtables(false);
    }

    private void endVtables(boolean commit) {

        if (virtualConnections.isEmpty()) {
            return;
        }

        DataspaceException error = null;
        Iterator<Map.Entry<VirtualServerObject, Pair<DatabaseConnection, Boolean>>> it =
            virtualConnections.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<VirtualServerObject, Pair<DatabaseConnection, Boolean>> entry = it.next();
            DatabaseConnection connection = entry.getValue().first;

            it.remove();

            try {
                if (commit) {
                    connection.commit();
                } else {
                    connection.rollback();
                }

                connection.setAutoCommit(entry.getValue().second);
            } catch (java.sql.SQLException e) {
                if (error == null) {
                    error = VirtualServerObject.sqlToDataspaceException(connection, e);
                }
            } finally {
                entry.getKey().releaseConnection(connection);
            }
        }

        if (error != null) {
            throw error;
        }
    }

    // replication

    public boolean isReplicationDisabled() {
        return isReplicationDisabled;
    }

    public void disableReplication(boolean disabled) {
        this.isReplicationDisabled = disabled;
    }

    public void setParentSessionId(long id) {
        this.parentSessionId = id;
    }

    /**
     * Takes the replication lock of the object; the session waits while another session holds
     * it. The lock is taken again by the session that holds it, and freed when it has been
     * released as many times.
     */
    public void lockReplicationManual(NameManager.ObjectName name) {
        dataspaceStore.getSessionManager().lockReplication(this, name);
    }

    public void unlockReplicationManual(NameManager.ObjectName name) {
        dataspaceStore.getSessionManager().unlockReplication(this, name);
    }

    // settings

    @Override
    public boolean isReadOnlyDefault() {
        return isReadOnlyDefault;
    }

    @Override
    public void setReadOnlyDefault(boolean readOnly) {

        isReadOnlyDefault = readOnly;

        if (!isTransaction) {
            sessionContext.isReadOnly = readOnly;
        }
    }

    public boolean isReadOnly() {
        return sessionContext.isReadOnly;
    }

    /**
     * Makes the current transaction read-only or read-write.
     */
    public void setReadOnly(boolean readOnly) {

        if (!readOnly && dataspaceStore.isFilesReadOnly()) {
            throw com.alvitra.ds.error.Error.error(456);
        }

        if (isInMidTransaction()) {
            throw com.alvitra.ds.error.Error.error(3701);
        }

        sessionContext.isReadOnly = readOnly;
    }

    @Override
    public int getIsolation() {
        return isolationLevel;
    }

    /**
     * Sets the isolation level of the next transaction.
     */
    public void setIsolation(int level) {

        if (isInMidTransaction()) {
            throw com.alvitra.ds.error.Error.error(3701);
        }

        isolationLevel = level;
    }

    @Override
    public void setIsolationDefault(int level) {

        isolationLevelDefault = level;

        if (!isInMidTransaction()) {
            isolationLevel = level;
        }
    }

    public int getFetchSize() {
        return statementFetchSize >= 0 ? statementFetchSize
                                       : fetchSize;
    }

    public void setFetchSize(int size) {
        this.fetchSize = size;
    }

    /**
     * Sets the fetch size for the statement being run only.
     */
    public void setStatementFetchSize(int size) {
        this.statementFetchSize = size;
    }

    public void resetStatementFetchSize() {
        this.statementFetchSize = -1;
    }

    public int getMaxRows() {
        return sessionContext.currentMaxRows;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(long timeout) {
        this.requestTimeout = timeout;
    }

    public int getTransferBufferSize() {
        return transferBufferSize;
    }

    public void setTransferBufferSize(int size) {
        this.transferBufferSize = size;
    }

    /**
     * Returns the side the session's files are on: the one set for the statement being run, or
     * else the one of the session.
     */
    public SLFileSessionContext getSLFileSessionContext() {
        return statementSLFileSessionContext != null ? statementSLFileSessionContext
                                                     : slFileSessionContext;
    }

    public void setSLFileSessionContext(SLFileSessionContext context) {
        this.slFileSessionContext = context;
    }

    public void setStatementSLFileSessionContext(SLFileSessionContext context) {
        this.statementSLFileSessionContext = context;
    }

    public void resetStatementSLFileSessionContext() {
        this.statementSLFileSessionContext = null;
    }

    /**
     * Tells whether the files of the statement are on the client and travel through SL file
     * streams.
     */
    public boolean isSLFileStreamNeeded() {
        return getSLFileSessionContext() == SLFileSessionContext.CLIENT;
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    public void setInteractive(boolean interactive) {
        this.isInteractive = interactive;
    }

    public boolean isSDSRuntimeSession() {
        return isSDSRuntimeSession;
    }

    public void setSDSRuntimeSession(boolean sdsRuntimeSession) {
        this.isSDSRuntimeSession = sdsRuntimeSession;
    }

    /**
     * Marks the running statement as one to write to the script.
     */
    public void setScripting(boolean scripting) {
        this.isScripting = scripting;
    }

    public boolean isScripting() {
        return isScripting;
    }

    /**
     * Switches the checking of the types of the values read, for the validation of stored data.
     */
    public void setTypesCheck(boolean typesCheck) {
        this.isTypesCheck = typesCheck;
    }

    public boolean isTypesCheck() {
        return isTypesCheck;
    }

    public boolean isUseCurrentDataspaceSessionInSysQuery() {
        return useCurrentDataspaceSessionInSysQuery;
    }

    /**
     * Sets whether sys queries run in a SLANG session of this session, and returns the previous
     * setting.
     */
    public boolean setUseCurrentDataspaceSessionInSysQuery(boolean use) {

        boolean previous = useCurrentDataspaceSessionInSysQuery;

        useCurrentDataspaceSessionInSysQuery = use;

        return previous;
    }

    // the fabric session

    public DataspaceMFSession getMFSession() {
        return mfSession;
    }

    public void setMFSession(DataspaceMFSession mfSession) {
        this.mfSession = mfSession;
    }

    public void setSLSessionData(SLSessionData slSessionData) {
        this.slSessionData = slSessionData;
    }

    public SLSessionData getSLSessionData() {
        return slSessionData;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getSLSessionName() {
        return slSessionName;
    }

    public void setSLSessionName(String slSessionName) {
        this.slSessionName = slSessionName;
    }

    public void setSLResourceName(String slResourceName) {
        this.slResourceName = slResourceName;
    }

    // time

    @Override
    public TimeZone getTimeZone() {
        return dataspaceStore.getTimeZone();
    }

    @Override
    public int getZoneSeconds() {
        return getTimeZone().getOffset(System.currentTimeMillis()) / 1000;
    }

    @Override
    public Calendar getCalendar() {

        if (calendar == null || !calendar.getTimeZone().equals(getTimeZone())) {
            calendar = new GregorianCalendar(getTimeZone());
        }

        return calendar;
    }

    /**
     * Returns the instant as a timestamp of the session's time zone.
     */
    public TimestampData getSqlTimestamp(long millis) {
        return new TimestampData(millis + getTimeZone().getOffset(millis));
    }

    public TimestampData getCurrentSqlTimestamp() {
        return getSqlTimestamp(System.currentTimeMillis());
    }

    @Override
    public TimestampData getCurrentDate() {

        long millis = getCurrentSqlTimestamp().getMilliseconds();

        return new TimestampData(millis - Math.floorMod(millis, 24L * 60 * 60 * 1000));
    }

    public Charset getSessionCCSID() {
        return dataspaceStore.getCCSID();
    }

    // identity values and warnings

    public Number getLastIdentity() {
        return lastIdentity;
    }

    public void setLastIdentity(Number identity) {
        this.lastIdentity = identity;
    }

    @Override
    public void addWarning(DataspaceException warning) {

        if (warnings.size() < 64) {
            warnings.add(warning);
        }
    }

    public void clearWarnings() {
        warnings.clear();
    }

    /**
     * Returns the warnings raised since they were last read, and forgets them.
     */
    public DataspaceException[] getAndClearWarnings() {

        DataspaceException[] array = new DataspaceException[warnings.size()];

        warnings.toArray(array);
        warnings.clear();

        return array;
    }

    // LOBs and FLOBs

    @Override
    public BlobDataID createBlob(long length) {

        long lobId = dataspaceStore.lobManager.createBlob(this, length);

        if (lobId == 0) {
            throw com.alvitra.ds.error.Error.error(3474);
        }

        sessionData.registerNewLob(lobId);

        return new BlobDataID(lobId);
    }

    @Override
    public ClobDataID createClob(long length) {

        long lobId = dataspaceStore.lobManager.createClob(this, length);

        if (lobId == 0) {
            throw com.alvitra.ds.error.Error.error(3474);
        }

        sessionData.registerNewLob(lobId);

        return new ClobDataID(lobId);
    }

    @Override
    public void allocateResultLob(ResultLob result, InputStream dataInput) {
        sessionData.allocateLobForResult(result, dataInput);
    }

    /**
     * Creates the FLOB of the given type for the file.
     */
    public FlobData createFlob(Type type, String filename, String charset, boolean isLinked,
                               boolean isManaged, boolean allowInvalidLocation) {
        return dataspaceStore.flobManager.createFlob(type, filename, charset, isLinked, isManaged,
                allowInvalidLocation);
    }

    /**
     * Runs an operation on a LOB sent by a client: reads, writes, searches, truncates or copies
     * its data, or stores the data of a new LOB and answers with the id of the LOB. Operations on
     * a FLOB go to the flob manager.
     */
    private Result performLOBOperation(ResultLob cmd) {

        if (cmd.isFlob()) {
            return performFLOBOperation(cmd);
        }

        LobManager       lobManager = dataspaceStore.lobManager;
        ResultLobFactory factory    = ResultLobFactoryFactory.getLobResultFactory();
        long             id         = cmd.getLobID();
        long             offset     = cmd.getOffset();
        long             length     = cmd.getBlockLength();

        switch (cmd.getSubType()) {

            case 1 :
                return lobManager.getBytes(id, offset, (int) length);

            case 2 :
                return lobManager.setBytes(id, offset, cmd.getByteArray(), (int) length);

            case 3 :
                return lobManager.getChars(id, offset, (int) length);

            case 4 :
                return lobManager.setChars(id, offset, cmd.getCharArray());

            case 5 :
            case 6 : {
                boolean binary = cmd.getSubType() == 5;
                Result  lob    = lobManager.getLength(id);

                if (!lob.isError()) {
                    int lobLength = (int) ((ResultLob) lob).getBlockLength();

                    lob = binary ? lobManager.getBytes(id, 0, lobLength)
                                 : lobManager.getChars(id, 0, lobLength);
                }

                if (lob.isError()) {
                    return lob;
                }

                // bytes as ISO-8859-1 characters keep their values, one character each
                String text = binary
                              ? new String(((ResultLob) lob).getByteArray(), StandardCharsets.ISO_8859_1)
                              : new String(((ResultLob) lob).getCharArray());
                String pattern = binary
                                 ? new String(cmd.getByteArray(), StandardCharsets.ISO_8859_1)
                                 : new String(cmd.getCharArray());
                int    index   = text.indexOf(pattern, (int) offset);
                long   position = index < 0 ? -1 : index + 1;

                return binary ? factory.newLobGetBytePatternPositionResponse(id, position)
                              : factory.newLobGetCharPatternPositionResponse(id, position);
            }
            case 7 :
            case 8 : {
                boolean   binary = cmd.getSubType() == 7;
                long      lobId  = id != 0 ? id
                                           : binary ? createBlob(length).getId()
                                                    : createClob(length).getId();
                ResultLob create = binary
                                   ? factory.newLobCreateBlobRequest(sessionId, lobId, cmd.getInputStream(), length)
                                   : factory.newLobCreateClobRequest(sessionId, lobId, cmd.getReader(), length);

                create.stream = cmd.getInputStream();

                allocateResultLob(create, null);

                return binary ? factory.newLobCreateBlobResponse(lobId)
                              : factory.newLobCreateClobResponse(lobId);
            }
            case 9 :
                return lobManager.truncate(id, offset);

            case 10 :
                return lobManager.getLength(id);

            case 11 :
                return lobManager.getLob(id, offset, length);

            case 12 :
                return lobManager.createDuplicateLob(id);

            case 13 :
                return lobManager.getTruncateLength(id);

            default :
                return Result.newErrorResult(com.alvitra.ds.error.Error.error(1501));
        }
    }

    /**
     * Runs an operation on a FLOB, whose data the flob manager keeps in a file.
     */
    private Result performFLOBOperation(ResultLob cmd) {

        FlobManager flobManager = dataspaceStore.flobManager;
        long        id          = cmd.getLobID();
        long        offset      = cmd.getOffset();
        long        length      = cmd.getBlockLength();
        Result      result;

        switch (cmd.getSubType()) {

            case 1 :
                result = flobManager.getBytes(id, offset, (int) length);
                break;

            case 2 :
                result = flobManager.setBytes(id, offset, cmd.getByteArray(), (int) length);
                break;

            case 3 :
                result = flobManager.getChars(this, id, offset, (int) length);
                break;

            case 4 :
                result = flobManager.setChars(id, offset, cmd.getCharArray());
                break;

            case 5 :
                result = flobManager.position(id, offset, cmd.getByteArray());
                break;

            case 6 :
                result = flobManager.position(id, offset, cmd.getCharArray());
                break;

            case 7 :
                result = flobManager.setBytes(flobManager.getFlobData(id), cmd.getInputStream(),
                                              length);
                break;

            case 8 : {
                FlobData flob = flobManager.getFlobData(id);

                result = flobManager.setChars(flob, cmd.getReader(), length, flob.getCharset());
                break;
            }
            case 9 :
                result = flobManager.truncate(id, offset);
                break;

            case 10 :
                result = flobManager.getLengthResult(id);
                break;

            case 11 :
                result = flobManager.getFlob(id, offset, length);
                break;

            case 12 :
                result = flobManager.createDuplicateLob(id);
                break;

            default :
                result = null;
        }

        // the flob manager has no result for the operations it does not do on files
        return result != null ? result
                              : Result.newErrorResult(com.alvitra.ds.error.Error.error(1501));
    }

    // requests of JDBC and of remote clients

    /**
     * Runs a request: a statement to prepare or run, a block of rows to fetch, a LOB operation,
     * the end of a transaction or a session attribute to read or set.
     */
    @Override
    public synchronized Result execute(Result cmd) {

        if (isClosed) {
            return Result.newErrorResult(com.alvitra.ds.error.Error.error(1353));
        }

        Session outerSession = sessionThreadLocal.get();

        sessionThreadLocal.set(this);

        try {
            Result result = executeRequest(cmd);

            if (!warnings.isEmpty()) {
                if (result.isUpdateCount() && result.getChainedResult() == null) {
                    result = Result.newUpdateCountResult(result.getUpdateCount());
                }

                result.addWarnings(getAndClearWarnings());
            }

            return result;
        } catch (Throwable t) {
            return Result.newErrorResult(t);
        } finally {
            sessionThreadLocal.set(outerSession);
        }
    }

    private Result executeRequest(Result cmd) {

        switch (cmd.getType()) {

            case 18 :
                return performLOBOperation((ResultLob) cmd);

            case 34 : {
                Statement cs = compileStatement(cmd.getMainString(),
                                                cmd.getExecuteProperties());

                return executeForClient(cs, ValuePool.emptyObjectArray, cmd);
            }
            case 35 : {
                Statement cs = getPreparedStatement(cmd.getStatementID());

                return executeForClient(cs, cmd.getParameterData(), cmd);
            }
            case 37 : {
                Statement cs = compileStatement(cmd.getMainString(),
                                                cmd.getExecuteProperties());

                synchronized (preparedStatements) {
                    long id = nextStatementId++;

                    cs.setID(id);
                    preparedStatements.put(id, cs);
                }

                return Result.newPrepareResponse(cs);
            }
            case 36 : {
                synchronized (preparedStatements) {
                    preparedStatements.remove(cmd.getStatementID());
                }

                return Result.updateZeroResult;
            }
            case 13 :
                return sessionData.getResultSlice(cmd.getResultId(), cmd.getUpdateCount(),
                                                  cmd.getFetchSize());

            case 40 :
                closeNavigator(cmd.getResultId());

                return Result.updateZeroResult;

            case 7 :
                return getAttributesResult(cmd.getStatementType());

            case 6 : {
                Object[] data = cmd.getSingleRowData();
                int      id   = ((Number) data[0]).intValue();

                setAttribute(id, id == 0 ? data[1]
                                         : id == 3 ? data[3]
                                                   : data[2]);

                return Result.updateZeroResult;
            }
            case 33 :
                return endTransactionRequest(cmd.getActionType(), cmd.getMainString());

            case 38 :
                if (cmd.getConnectionAttrType() == 10027) {
                    savepoint(cmd.getMainString());
                }

                return Result.updateZeroResult;

            case 39 :
                startPhasedTransaction();

                return Result.updateZeroResult;

            case 12 :
                prepareCommit();

                return Result.updateZeroResult;

            case 10 :
                resetSession();

                return Result.newConnectionAcknowledgeResponse(sessionId,
                        dataspaceStore.getStoreId(), dataspaceStore.getUniqueName(),
                        dataspaceStore.getClientPropertiesAsString());

            case 32 :
                close();

                return Result.updateZeroResult;

            default :
                return Result.newErrorResult(com.alvitra.ds.error.Error.error(1501));
        }
    }

    private Result endTransactionRequest(int action, String savepointName) {

        switch (action) {

            case 0 :
                commit(false);
                break;

            case 6 :
                commit(true);
                break;

            case 1 :
                rollback(false);
                break;

            case 7 :
                rollback(true);
                break;

            case 2 :
                rollbackToSavepoint(savepointName);
                break;

            case 4 :
                releaseSavepoint(savepointName);
                break;

            case 12 :
                prepareCommit();
                break;

            default :
                return Result.newErrorResult(com.alvitra.ds.error.Error.error(1501));
        }

        return Result.updateZeroResult;
    }

    /**
     * Runs a statement for a client, with the row limit and fetch size of its request. A result
     * with more rows than the client fetches at once is kept for the later blocks.
     */
    private Result executeForClient(Statement cs, Object[] pvals, Result cmd) {

        int maxRows = (int) cmd.getUpdateCount();

        sessionContext.currentMaxRows = Math.max(maxRows, 0);

        Result result;

        try {
            result = executeCompiledStatement(cs, pvals);
        } finally {
            sessionContext.currentMaxRows = 0;
        }

        int requestFetchSize = cmd.getFetchSize();

        if (result.isData() && requestFetchSize > 0) {
            RowSetNavigator navigator = result.getNavigator();

            if (navigator != null && navigator.getSize() > requestFetchSize) {
                navigator.setId(sessionData.registerResult(result));
                navigator.setSession(this);
                result.setFetchSize(requestFetchSize);
            }
        }

        return result;
    }

    private Statement getPreparedStatement(long id) {

        Statement cs;

        synchronized (preparedStatements) {
            cs = preparedStatements.get(id);
        }

        if (cs == null) {
            throw com.alvitra.ds.error.Error.error(1252);
        }

        return cs;
    }

    @Override
    public RowSetNavigatorClient getRows(long navigatorId, int offset, int size) {
        return sessionData.getRowSetSlice(navigatorId, offset, size);
    }

    @Override
    public void closeNavigator(long navigatorId) {
        sessionData.closeNavigator(navigatorId);
    }

    /**
     * Returns the attributes of the session: 0 the isolation level, 1 auto commit, 2 read only,
     * 3 the current dataspace.
     */
    private Result getAttributesResult(int id) {

        Result   result = Result.newSessionAttributesResult();
        Object[] data   = result.getSingleRowData();

        data[0] = ValuePool.getInt(id);
        data[1] = ValuePool.getInt(isolationLevel);
        data[3] = currentDataspace == null ? null
                                           : currentDataspace.name;

        switch (id) {

            case 1 :
                data[2] = ValuePool.getBoolean(sessionContext.isAutoCommit);
                break;

            case 2 :
                data[2] = ValuePool.getBoolean(isReadOnlyDefault);
                break;

            default :
                break;
        }

        return result;
    }

    @Override
    public Object getAttribute(int id) {

        switch (id) {

            case 0 :
                return ValuePool.getInt(isolationLevel);

            case 1 :
                return ValuePool.getBoolean(sessionContext.isAutoCommit);

            case 2 :
                return ValuePool.getBoolean(isReadOnlyDefault);

            case 3 :
                return currentDataspace == null ? null
                                                : currentDataspace.name;

            default :
                return null;
        }
    }

    @Override
    public void setAttribute(int id, Object value) {

        switch (id) {

            case 0 :
                setIsolationDefault(((Number) value).intValue());
                break;

            case 1 :
                setAutoCommit(((Boolean) value).booleanValue());
                break;

            case 2 :
                setReadOnlyDefault(((Boolean) value).booleanValue());
                break;

            case 3 :
                setDataspace((String) value);
                break;

            default :
                break;
        }
    }

    @Override
    public Scanner getScanner() {

        if (scanner == null) {
            scanner = new Scanner();
        }

        return scanner;
    }

    @Override
    public int getStreamBlockSize() {
        return 512 * 1024;
    }

    @Override
    public BaseStoreProperties getClientProperties() {

        if (clientProperties == null) {
            clientProperties = BaseStoreProperties.delimitedArgPairsToProps(
                dataspaceStore.getClientPropertiesAsString(), "=", ";", null);
        }

        return clientProperties;
    }

    @Override
    public JDBCConnection getJDBCConnection() {
        return jdbcConnection;
    }

    @Override
    public void setJDBCConnection(JDBCConnection connection) {
        this.jdbcConnection = connection;
    }

    // life cycle

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Ends the work of the session and forgets what it set: the transaction is rolled back, the
     * kept results, session variables and collections are dropped and the settings take their
     * defaults again.
     */
    @Override
    public void resetSession() {

        rollbackNoCheck(false);

        sessionData.closeAllNavigators();
        sessionContext.reset();

        synchronized (preparedStatements) {
            preparedStatements.clear();
        }

        sessionContext.isAutoCommit = true;
        isReadOnlyDefault           = false;
        sessionContext.isReadOnly   = false;
        isolationLevelDefault       = dataspaceStore.defaultIsolationLevel;
        isolationLevel              = isolationLevelDefault;
        currentDataspace            = user.getInitialOrDefaultSchema();

        resetStatementFetchSize();
        resetStatementSLFileSessionContext();
    }

    /**
     * Closes the session: its transaction is rolled back and what it holds is released.
     */
    @Override
    public void close() {

        if (isClosed) {
            return;
        }

        synchronized (this) {
            if (isClosed) {
                return;
            }

            try {
                rollbackNoCheck(false);
            } catch (Throwable t) {
                Trace.logException(this, t, false);
            }

            dataspaceStore.getSessionManager().releaseReplicationLocks(this);

            try {
                sessionContext.reset();
                sessionData.close();
            } catch (Throwable t) {
                Trace.logException(this, t, false);
            }

            if (slSessionForSysQuery != null) {
                try {
                    slSessionForSysQuery.close();
                } catch (Throwable t) {
                    Trace.logException(this, t, false);
                }

                slSessionForSysQuery = null;
            }

            for (FileSystem fileSystem : dropBoxFileSystems.values()) {
                try {
                    fileSystem.close();
                } catch (Throwable t) {
                    Trace.logException(this, t, false);
                }
            }

            dropBoxFileSystems.clear();

            isClosed = true;

            dataspaceStore.getSessionManager().removeSession(this);
        }
    }

    /**
     * Returns what the list of blocked sessions shows of this session.
     */
    public DataspaceSessionInfo getSessionInfo() {

        DataspaceSessionInfo info = new DataspaceSessionInfo();

        info.setId(sessionId);
        info.setUser(getUsername());
        info.setDataspace(currentDataspace == null ? null
                                                   : currentDataspace.name);
        info.setConnectedTs(connectTime);
        info.setInTran(isTransaction);
        info.setTranSize(rowActionList.size());
        info.setLatchCount(waitedSessions.size());
        info.setWaitingForThis(getIds(waitingSessions, replicationWaitingSessions));
        info.setThisWaitingFor(getIds(waitedSessions, replicationWaitedSessions));

        Statement statement = sessionContext.currentStatement;

        info.setCurrentStatement(statement == null ? null
                                                   : statement.getSQL());
        info.setLastStatement(sessionContext.lastStatement);
        info.setReplicationLockObjectName(replicationLockObjectName);
        info.setReplicationLockManualDepth(replicationLockManualDepth);

        return info;
    }

    private static List<Long> getIds(OrderedHashSet sessions, OrderedHashSet replicationSessions) {

        List<Long> ids = new java.util.ArrayList<>();

        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                ids.add(((Session) sessions.get(i)).getId());
            }
        }

        synchronized (replicationSessions) {
            for (int i = 0; i < replicationSessions.size(); i++) {
                ids.add(((Session) replicationSessions.get(i)).getId());
            }
        }

        return ids;
    }

    /**
     * Tells whether the session waits for another session.
     */
    public boolean isBlocked() {
        return !waitedSessions.isEmpty() || !replicationWaitedSessions.isEmpty();
    }

    @Override
    public String toString() {
        return "Session " + sessionId + " (" + getUsername() + ")";
    }
}
