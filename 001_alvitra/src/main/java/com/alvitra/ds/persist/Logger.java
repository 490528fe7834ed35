/*
 * Connects a DataspaceStore to its files: openPersistence chooses a FileAccess, decides from the
 * presence of the .log or .log.new file whether the store is new, loads and back-fills store
 * properties through setVariables, builds the event and SQL logs and, for file databases, opens a
 * Log. The write methods append records to that Log under one write lock, measuring each record's
 * byte size and passing it to the recovery log index. Checkpoint and backup share the backupState
 * counter, so only one of them runs at a time. Factory methods pick row stores and indexes by
 * table type code, and a map keeps one text cache per file table.
 */
package com.alvitra.ds.persist;

import com.alvitra.Trace;
import com.alvitra.ds.CheckpointManager;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.DataspaceURL;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.io.scriptio.ScriptWriterBase;
import com.alvitra.ds.io.scriptio.ScriptWriterText;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.FileAccess;
import org.hsqldb.lib.FileUtil;
import org.hsqldb.lib.FrameworkLogger;
import org.hsqldb.lib.HashMap;
import org.hsqldb.lib.InputStreamInterface;
import org.hsqldb.lib.InputStreamWrapper;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.SimpleLog;
import org.hsqldb.lib.StringUtil;
import org.hsqldb.lib.tar.DbBackup;
import org.hsqldb.lib.tar.TarMalformatException;
import com.alvitra.ds.parser.expression.DataspaceQueryMemoryMonitor;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.index.IndexAVL;
import com.alvitra.ds.persist.index.IndexAVLMemory;
import com.alvitra.ds.persist.jfq.IndexJFQ;
import com.alvitra.ds.persist.jfq.RowStoreJFQ;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.snapshot.IndexSnapshot;
import com.alvitra.ds.persist.snapshot.RowStoreSnapshot;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.server.FileServerObject;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.ds.schema.table.JournalFileQueueTable;
import com.alvitra.ds.schema.table.SnapshotDataspaceTable;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.stable.index.SIndexType;
import com.alvitra.ds.transaction.TransactionManagerMV2PL;
import com.alvitra.ds.transaction.TransactionManagerMVCC;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.RowType;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.timer.FabricTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages the persistence of a dataspace store: event and statement logs,
 * the recovery log, caches, backups and file table caches.
 */
public class Logger {

    /**
     * Event log and SQL statement log, both built in openPersistence; they get a file location
     * only for writable file databases and a null location otherwise, and they stay null until
     * openPersistence has run.
     */
    public SimpleLog appLog, sqlLog;
    /**
     * fwLogger is created on first use by getEventLogger, and only once the store reports a unique
     * name.
     */
    FrameworkLogger fwLogger,sqlLogger;
    private DataspaceStore store;
    /**
     * Set true only after the Log has opened; checkpointInternal calls log.checkpoint only while
     * it is true, and setLogData ANDs it into loggingEnabled.
     */
    private boolean logsStatements;             // statements are logged
    /**
     * Gate checked by every write method before it takes the lock; openPersistence sets it from
     * dtspace.log_data and the files-read-only flag, so a store without a Log never appends.
     */
    private boolean loggingEnabled;

    /**
     * Derived from the store model in openPersistence; when false no Log is opened and the store
     * counts as new on every open.
     */
    boolean    propIsFileDatabase   = false;
    boolean    propFilesReadOnly    = false;    
    boolean    propStoreReadOnly    = false;
    boolean    propIncrementBackup  = false;
    boolean    propNioDataFile      = false;
    /**
     * Bytes; setVariables replaces this default with dtspace.nio_max_size, which is given in
     * megabytes, e.g. 256 becomes 268435456.
     */
    long        propNioMaxSize       = 256 * 1024 * 1024L;
    /**
     * Rounded down to a power of two in setVariables, e.g. a configured 600 becomes 512.
     */
    int         propMaxFreeBlocks    = 512;
    int         propCacheMaxRows;
    /**
     * Bytes, converted from the kilobyte value of dtspace.cache_size, e.g. 10000 becomes 10240000.
     */
    int         propCacheMaxSize;
    int         propCacheFileScale;
    int propCacheDefragLimit;
    public boolean     propTextAllowFullPath;
    /**
     * Forced to 0 when dtspace.write_delay is false, and getValueStringForProperty reports
     * write_delay as true exactly when this is non-zero.
     */
    int         propWriteDelay;
    public int     propLogSize;
    public int     propLogSizeCritical;
    boolean    propLogData          = true;
    int         propEventLogLevel;
    int         propSqlLogLevel;
    int         propGC;
    /**
     * Stays at its previous value when dtspace.tx_management matches none of the three names, and
     * mode 0 leaves the store's existing transaction manager in place.
     */
    int         propTxMode           = 0;
    boolean    propRefIntegrity     = true;
    /**
     * Bytes per LOB block; the lob file scale properties are in kilobytes, so scale 32 gives this
     * default of 32768.
     */
    int         propLobBlockSize     = 32 * 1024;
    boolean    propLobInMem         = false;
    boolean    propExtendedSqlAudit = false;
    String      propScriptFormat     = "TEXT";
    String      propFlobLocationPath;
    public String      propCheckpointInterval   = null;
    public String      propCheckpointIntervalRepeat   = null;
    public String      propCheckpointIntervalCritical   = null;
    public String      propCheckpointLockTimeout1   = null;
    public String      propCheckpointLockTimeout2   = null;
    public boolean propCheckpointCheckConsistency   = false;
    public String      indexOperationMaxTime   = null;

    /**
     * Open only for file databases between openPersistence and closePersistence and null
     * otherwise, which is why the cache and size getters check it.
     */
    Log     log;

    /**
     * Built only when the connection URL carries crypt_key; stays null otherwise.
     */
    private Crypto crypto;
    boolean    cryptLobs;
    public FileAccess fileAccess;
    public boolean isStoredFileAccess;

    String      tempDirectoryPath;
    /**
     * Keys are table object names and values FileTableCache instances; openTextFilePersistence
     * closes any entry for a table before adding the new one, so each table has at most one cache
     * here.
     */
    private HashMap textCacheList = new HashMap();
    public boolean  isNewDatabase;
    public boolean  isSingleFile;
    /**
     * Stopped and cleared first in closePersistence; nothing in this class assigns it.
     */
    private FabricTimer checkpointTimer = null;
    /**
     * Holds stateNormal, stateBackup or stateCheckpoint; backup and checkpoint both switch it with
     * compareAndSet from stateNormal and reset it in finally, so an operation started while the
     * other runs throws at once instead of waiting.
     */
    AtomicInteger  backupState  = new AtomicInteger();
    static final int   stateNormal          = 0;
    static final int   stateBackup          = 1;
    static final int   stateCheckpoint      = 2;

    // database files
    public static final String    oldFileExtension            = ".v";
    public static final String    newFileExtension            = ".new";
    public static final String    appLogFileExtension         = ".app.log";
    public static final String    sqlLogFileExtension         = ".sql.log";
    public static final String    recoveryLogFileExtension    = ".rcv";
    public static final String    logFileExtension            = ".log";
    public static final String    dataFileExtension           = ".dat";
    public static final String    backupFileExtension         = ".backup";
    public static final String    lobsFileExtension           = ".lobs";
    public static final String    indexFileExtension          = ".idx";
    public static final String    tmpFileExtension            = ".tmp";
    public static final String    errorSqlFileExtension       = ".err";

    // Lock for file write access
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The write lock covers each log append together with the two byte-count reads around it, so
     * the size handed to the recovery log index is that record's alone; checkpoint and the setters
     * hold it too, so settings never change in the middle of an append.
     */
    private Lock readLock = lock.readLock();
    private Lock writeLock = lock.writeLock();



    /**
     * Constructs a new Logger object with the given Dataspace object.
     *
     * @param  database the database with which the interface is
     *              associated
     */
    public Logger(DataspaceStore database) {
        // Only the store reference is kept; openPersistence must run before any write, log or
        // cache method, since it creates fileAccess, appLog, sqlLog and log.
        store = database;
    }

    /**
     * Opens the persistence interface on cached files.
     */
    public void openPersistence() {

        // A custom FileAccess class named in the URL is loaded by reflection; it needs a public
        // constructor taking a single Object, which receives the storage_key property, possibly
        // null.
        String fileAccessClassName = store.getURLProperties().getProperty("fileaccess_class_name");

        if (fileAccessClassName != null) {
            String storageKey = store.getURLProperties().getProperty("storage_key");

            try {
                Class<?> accessClass = Class.forName(fileAccessClassName);
                Constructor<?> constructor = accessClass.getConstructor(new Class[] { Object.class });
                fileAccess = (FileAccess) constructor.newInstance(new Object[] { storageKey });

                isStoredFileAccess = true;

            } catch (Exception e) {
                // The failure is only traced, not rethrown, and isStoredFileAccess stays false.
                Trace.logError(this,e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        } else {

            // Without a custom class the FileUtil default is used, selected by whether the store's
            // files live in a jar.
            fileAccess = FileUtil.getFileAccess(store.isFilesInJar());
        }

        // A leftover .err file is removed on every open, so when isRecoveryLogFailuresEmpty falls
        // back to that file it sees only failures written since this open.
        if (fileAccess.isStreamElement(store.getPath() + ".err"))
            fileAccess.removeElement(store.getPath() + ".err");

        propIsFileDatabase =
            DataspaceURL.isFileBasedDatabaseType(store.getModel());

        // A fresh properties object is attached before setVariables reads it; everything below
        // depends on it.
        store.dataspaceStoreProperties   = new DataspaceStoreProperties(store);

        // A .log file marks an existing store as MODIFIED; failing that, a .log.new file marks it
        // MODIFIED_NEW; with neither file the store is treated as new.
        if (propIsFileDatabase) {
            boolean exists = fileAccess.isStreamElement(
                                                   store.getPath() + ".log");


            if (!exists) {
                exists       = fileAccess.isStreamElement(
                                                   store.getPath() + ".log.new");


                if (exists) {
                    store.setDBModified(StoreFilesState.MODIFIED_NEW);
                }
            } else {
                store.setDBModified(StoreFilesState.MODIFIED);
            }

            isNewDatabase = !exists;
        } else {
            isNewDatabase = true;
        }

        // A new store takes all URL properties; for an existing store only the two read-only flags
        // can be raised from the URL, and only for this open.
        if (isNewDatabase) {
            store.dataspaceStoreProperties.setURLProperties(store.getURLProperties());
            store.setDBModified(StoreFilesState.NOT_MODIFIED_NEW);
        } else {
            // allows temporary readonly override
            if (store.getURLProperties().isPropertyTrue("dtspace.files_readonly")) {

                store.dataspaceStoreProperties.setProperty("dtspace.files_readonly", true);
            }

            if (store.getURLProperties().isPropertyTrue("dtspace.readonly")) {

                store.dataspaceStoreProperties.setProperty("dtspace.readonly", true);
            }
        }

        // Must run after the properties are attached and before the logs are built, because it
        // sets propEventLogLevel, the read-only state of the store and the temp directory used
        // below.
        setVariables();

        String appLogLocation = null;
        String sqlLogLocation = null;

        // File-backed logs exist only when the store is a file database with writable files;
        // otherwise both SimpleLogs get a null location.
        if (propIsFileDatabase && !store.isFilesReadOnly()) {
            appLogLocation = store.getPath() + Logger.appLogFileExtension;
            sqlLogLocation = store.getPath() + Logger.sqlLogFileExtension;
        }

        // The last argument selects the level names: false for the event log, true for the SQL log.
        appLog         = new SimpleLog(appLogLocation, propEventLogLevel, false);
        sqlLog         = new SimpleLog(sqlLogLocation, propSqlLogLevel, true);

        // Referential integrity comes from sql.ref_integrity as read by setVariables.
        store.setReferentialIntegrity(propRefIntegrity);

        // Non-file stores stop here with log null and both logging flags false, so every write
        // method does nothing for them.
        if (!isFileDatabase()) {
            return;
        }
        // open the log or script file or create new

        logsStatements = false;
        // logsStatements is held false while log.open runs and raised only after it returns, so
        // checkpointInternal does not call log.checkpoint on a Log that is still opening.
        log            = new Log(store);
        log.open();
        logsStatements = true;
        // setLogData later recomputes this flag the same way and also ANDs in logsStatements.
        loggingEnabled = propLogData && !store.isFilesReadOnly();
    }

    /**
     * Reads the store properties into the logger and store settings and
     * persists the defaults of properties that are missing.
     */
    private void setVariables() {

        // Reads the properties attached by openPersistence, applies them to this logger and to
        // store fields, and writes defaults for several missing keys into store.properties; those
        // defaults are persisted once at the end when needToPersist was raised.
        DataspaceStoreProperties props = store.getDataspaceStoreProperties();

        // Encryption settings come only from the connection URL, not from the persisted
        // properties.
        String cryptKey = store.getURLProperties().getProperty("crypt_key");

        if (cryptKey != null) {
            String cryptType = store.getURLProperties().getProperty("crypt_type");
            String cryptProvider = store.getURLProperties().getProperty("crypt_provider");

            crypto = new Crypto(cryptKey, cryptType,cryptProvider);
        }

        // Read-only flags are applied to the store first, because the temp directory below is
        // chosen only when the files are writable.
        if (props.isPropertyTrue("dtspace.readonly")) {
            store.setReadOnly();
        }

        if (props.isPropertyTrue("dtspace.files_readonly")) {
            store.setFilesReadOnly();
        }

        if (!store.isFilesReadOnly()) {
            if (store.getModel() == "mem://" || isStoredFileAccess) {

                tempDirectoryPath = props.getStringProperty("dtspace.temp_directory");

            } else {

                // Without a configured directory the temp path is cut from the store path at the
                // first occurrence of "dtspace" and "tmp" is appended, e.g. "/data/dtspace/db1"
                // gives "/data/tmp"; the path must contain "dtspace", since indexOf returns -1
                // otherwise and substring throws.
                String fullPath = store.getPath();

                fullPath = fullPath.substring(0, fullPath.indexOf("dtspace"));

                tempDirectoryPath = fullPath + "tmp";
            }

            if (tempDirectoryPath != null) {
                // makeDirectories creates the directory, and its return value replaces the path.
                tempDirectoryPath = FileUtil.makeDirectories(tempDirectoryPath);
            }
        }

        propScriptFormat        = props.getStringProperty("dtspace.script_format");
        propMaxFreeBlocks       = store.dataspaceStoreProperties.getIntegerProperty(
                "dtspace.cache_free_count_scale");
        propMaxFreeBlocks = ArrayUtil.getTwoPowerFloor(propMaxFreeBlocks);

        // The in-memory result row limit is set only when a temp directory exists.
        if (tempDirectoryPath != null) {
            int rows =
                    props.getIntegerProperty(
                            "dtspace.result_max_memory_rows");
            store.setResultMaxMemoryRows(rows);
        }

        String cache_extension =
            props.getStringProperty("dtspace.default_memory_model");

        // CACHED and PERSISTENT both select the PERSISTENT model; an unrecognised or missing value
        // leaves the schema manager's default untouched.
        if ("CACHED".equalsIgnoreCase(cache_extension)) {
            store.schemaManager.setDefaultMemoryModel(
                MemoryModel.PERSISTENT);
        } else if ("PERSISTENT".equalsIgnoreCase(cache_extension)) {
            store.schemaManager.setDefaultMemoryModel(
                MemoryModel.PERSISTENT);
        } else if ("LOGGED".equalsIgnoreCase(cache_extension)) {
            store.schemaManager.setDefaultMemoryModel(
                MemoryModel.LOGGED);
        } else if ("MEMORY".equalsIgnoreCase(cache_extension)) {
            store.schemaManager.setDefaultMemoryModel(MemoryModel.MEMORY);
        }

        String txMode = props.getStringProperty("dtspace.tx_management");

        // 0 = LOCKS, 1 = MVLOCKS, 2 = MVCC
        if ("MVCC".equalsIgnoreCase(txMode)) {
            propTxMode = 2;
        } else if ("MVLOCKS".equalsIgnoreCase(txMode)) {
            propTxMode = 1;
        } else if ("LOCKS".equalsIgnoreCase(txMode)) {
            propTxMode = 0;
        }

        // Only modes 1 and 2 replace store.txManager; mode 0 keeps whatever manager the store
        // already has.
        switch (propTxMode) {
            case 1 :
                store.txManager = new TransactionManagerMV2PL(store);
                break;
            case 2:
                store.txManager = new TransactionManagerMVCC(store);
                break;
            default:
                break;
        }

        String txLevel =
            props.getStringProperty("dtspace.tx_isolation_level");

        // 8 = SERIALIZABLE, 2 = READ COMMITTED
        if ("SERIALIZABLE".equalsIgnoreCase(txLevel)) {
            // Any value other than SERIALIZABLE, including a missing one, gives level 2.
            store.defaultIsolationLevel = 8;
        } else {
            store.defaultIsolationLevel = 2;
        }

        // Raised whenever a default is written into store.properties below, so persistStoreState
        // runs at most once per call.
        boolean needToPersist = false;

        store.txConflictRollback = store.dataspaceStoreProperties.isPropertyTrue(
                "dtspace.tx_conflict_rollback");
        store.txConflictSpinLockTimeout =
                store.dataspaceStoreProperties.getIntegerProperty("dtspace.tx_conflict_spin_lock_timeout",0);
        store.sqlEnforceNames = props.isPropertyTrue("sql.enforce_names");
        store.sqlEnforceRefs = props.isPropertyTrue("sql.enforce_refs");
        store.sqlEnforceSize  =
            props.isPropertyTrue("sql.enforce_size");

        // sql.enforce_strict_size is a second name for the same switch: either property being true
        // enables size enforcement.
        if (!store.sqlEnforceSize) {
            store.sqlEnforceSize =
                props.isPropertyTrue("sql.enforce_strict_size");
        }

        store.sqlEnforceTypes =
            props.isPropertyTrue("sql.enforce_types");
        store.sqlEnforceTDCD =
            props.isPropertyTrue("sql.enforce_tdc_delete");
        store.sqlEnforceTDCU =
            props.isPropertyTrue("sql.enforce_tdc_update");
        store.sqlTranslateTTI =
            props.isPropertyTrue("jdbc.translate_tti_types");



        store.sqlConcatNulls =
            props.isPropertyTrue("sql.concat_nulls");
        store.sqlUniqueNulls =
            props.isPropertyTrue("sql.unique_nulls");
        store.sqlConvertTruncate =
            props.isPropertyTrue("sql.convert_trunc");

        // Padding is on when sql.pad_space is true or absent, because the lookup defaults to true.
        if (store.dataspaceStoreProperties.isPropertyTrue("sql.pad_space",true)) {
            store.collation.setPadding(true);
        }

        // A missing key is stored as true so the default is written back with the other defaults.
        if (!store.properties.containsKey("sql.pad_space")) {
            store.properties.put("sql.pad_space",true);
            store.collation.setPadding(true);
            needToPersist = true;
        }

        if (props.isPropertyTrue("sql.compare_in_locale")) {
            store.collation.setCollationAsLocale();
        }

        propEventLogLevel      = props.getIntegerProperty("dtspace.applog");
        propFilesReadOnly      = props.isPropertyTrue("dtspace.files_readonly");
        propStoreReadOnly      =
            props.isPropertyTrue("dtspace.readonly");
        propIncrementBackup    = props.isPropertyTrue("dtspace.incremental_backup");
        propNioDataFile        = props.isPropertyTrue("dtspace.nio_data_file");
        // Megabytes to bytes; the first multiplication is in int and the second in long, e.g. 256
        // gives 268435456.
        propNioMaxSize         = props.getIntegerProperty("dtspace.nio_max_size") * 1024 * 1024L;
        propCacheMaxRows       = props.getIntegerProperty("dtspace.cache_rows");
        // Kilobytes to bytes, e.g. 10000 gives 10240000.
        propCacheMaxSize       = props.getIntegerProperty("dtspace.cache_size") * 1024;
        // The NoCheck setters still enforce the power-of-two rules but skip the checks tied to
        // existing LOBs or an open cache.
        setLobFileScaleNoCheck(props.getIntegerProperty("dtspace.lob_file_scale"));

        setLobInMemoryNoCheck(Boolean.parseBoolean(props.getProperty("dtspace.lob_in_mem")));

        propExtendedSqlAudit   =
            Boolean.parseBoolean(props.getProperty("dtspace.extended_sql_audit"));
        // Accepts 1 or a power of two from 8 to 1024; anything else throws while the properties
        // are read.
        setCacheFileScaleNoCheck(props.getIntegerProperty("dtspace.cache_file_scale"));

        propFlobLocationPath  = props.getStringProperty("dtspace.flob_location_path");

        // The FLOB location is written back only when the key is missing from store.properties.
        if (!store.properties.containsKey("dtspace.flob_location_path")) {
            store.properties.put("dtspace.flob_location_path",propFlobLocationPath);
            needToPersist = true;
        }

        propCacheDefragLimit   = props.getIntegerProperty("dtspace.defrag_limit");
        propTextAllowFullPath  = props.isPropertyTrue("file.allow_full_path");
        propWriteDelay         = props.getIntegerProperty("dtspace.write_delay_millis");

        // A false dtspace.write_delay overrides any configured milliseconds.
        if (!props.isPropertyTrue("dtspace.write_delay")) {
            propWriteDelay = 0;
        }

        propLogSize            = props.getIntegerProperty("dtspace.log_size");
        propLogData            = props.isPropertyTrue("dtspace.log_data");
        propGC                 = props.getIntegerProperty("runtime.gc_interval");
        propRefIntegrity       =
            props.isPropertyTrue("sql.ref_integrity");
        propCheckpointInterval =
                props.getProperty("dtspace.checkpoint_interval");
        propCheckpointIntervalRepeat =
                props.getStringProperty("dtspace.checkpoint_interval_repeat");
        propCheckpointIntervalCritical =
                props.getStringProperty("dtspace.checkpoint_interval_critical");
        propCheckpointLockTimeout1 =
                props.getStringProperty("dtspace.checkpoint_lock_timeout1");
        propCheckpointLockTimeout2 =
                props.getStringProperty("dtspace.checkpoint_lock_timeout2");
        propCheckpointCheckConsistency = props.getBooleanProperty("dtspace.checkpoint_check_consistency");
        propLogSizeCritical =
                props.getIntegerProperty("dtspace.log_size_critical");



        // The checkpoint settings are back-filled as one group keyed only on
        // checkpoint_interval_repeat: if that key exists the other five are not added even when
        // some of them are missing.
        if (!store.properties.containsKey("dtspace.checkpoint_interval_repeat")) {
            store.properties.put("dtspace.checkpoint_interval_repeat",propCheckpointIntervalRepeat);
            store.properties.put("dtspace.checkpoint_interval_critical",propCheckpointIntervalCritical);
            store.properties.put("dtspace.checkpoint_lock_timeout1",propCheckpointLockTimeout1);
            store.properties.put("dtspace.checkpoint_lock_timeout2",propCheckpointLockTimeout2);
            store.properties.put("dtspace.checkpoint_check_consistency",propCheckpointCheckConsistency);
            store.properties.put("dtspace.log_size_critical",propLogSizeCritical);
            needToPersist = true;
        }

        indexOperationMaxTime =
                props.getStringProperty("dtspace.index_operation_max_time");
        // Same back-fill rule for the index operation time limit, which is also handed to every
        // AVL index created by newIndex.
        if (!store.properties.containsKey("dtspace.index_operation_max_time")) {
            store.properties.put("dtspace.index_operation_max_time",indexOperationMaxTime);
            needToPersist = true;
        }
        Trace.logInfo(this, "Index operation max time: " + indexOperationMaxTime);

        // The default dataspace named in the properties is looked up and installed on the schema
        // manager.
        NameManager.ObjectName dataspaceName =
                store.schemaManager.
                findSchemaHsqlName(props.getStringProperty("dtspace.default_dataspace"));
        store.schemaManager.setDefaultSchemaHsqlName(dataspaceName);

        // query memory limit
        int memLimit =
                props.getIntegerProperty("dtspace.query_mem_limit");
        int memLimitChkRows =
                props.getIntegerProperty("dtspace.query_mem_limit_chk_rows_start");
        int memLimitChkRowsInterval =
                props.getIntegerProperty("dtspace.query_mem_limit_chk_rows_interval");
        // The query memory monitor is rebuilt on every call from three integer settings, and all
        // three are back-filled when the limit key is missing.
        store.queryMemoryMonitor =
                new DataspaceQueryMemoryMonitor(memLimit,memLimitChkRows,memLimitChkRowsInterval);
        if (!store.properties.containsKey("dtspace.query_mem_limit")) {
            store.properties.put("dtspace.query_mem_limit",memLimit);
            store.properties.put("dtspace.query_mem_limit_chk_rows_start",memLimitChkRows);
            store.properties.put("dtspace.query_mem_limit_chk_rows_interval",memLimitChkRowsInterval);
            needToPersist = true;
        }

        // typesafe
        OtherType.typeSafe =
            props.isPropertyTrue("dtspace.typesafe");
        // OtherType.typeSafe is static, so this setting is shared by every store in the JVM; a
        // missing key is stored as true and forces the flag on.
        if (!store.properties.containsKey("dtspace.typesafe")) {
            store.properties.put("dtspace.typesafe",true);
            OtherType.typeSafe = true;
            needToPersist = true;
        }

        // installation ignore first x lines
        if (!store.properties.containsKey("file.ignore_first_lines")) {
            // A missing key gets 0.
            store.properties.put("file.ignore_first_lines",0);
            needToPersist = true;
        }

        // local timezone, default = system timezone

        if (true) {
            String timezone = props.getStringProperty("dtspace.timezone");
            // A missing value or a missing key stores the platform default timezone supplied by
            // DataspaceStoreProperties.
            if (timezone == null || !store.properties.containsKey("dtspace.timezone")) {
                store.properties.put("dtspace.timezone",DataspaceStoreProperties.getDefaultTimezone());
                needToPersist = true;
                timezone = DataspaceStoreProperties.getDefaultTimezone();
            }

            if ("default".equalsIgnoreCase(timezone)) {
                timezone = DataspaceStoreProperties.getDefaultTimezone();
            }
        }

        // ccsid

        if (true) {
            String fileCCSID = props.getStringProperty("file.ccsid");

            // Same rule for file.ccsid with the default CCSID.
            if (fileCCSID == null || !store.properties.containsKey("file.ccsid")) {
                store.properties.put("file.ccsid",DataspaceStoreProperties.getDefaultCCSID());
                needToPersist = true;
            }
        }

        // encoding

        if (true) {
            if (!store.properties.containsKey("file.encoding")) {
                store.properties.remove("file.encoding");
                needToPersist = true;
            }
        }

        if (needToPersist) {
            // Persisted only when at least one default was added above.
            store.persistStoreState();
        }
    }

    /**
     * Closes all files of an established database and resets all
     * variables to the initial state.
     */
    public boolean closePersistence() {

        // The checkpoint timer stops first so no scheduled checkpoint starts while the files
        // close.
        if (checkpointTimer != null) {
            checkpointTimer.stop();
            checkpointTimer = null;
        }

        // Without a Log, as for a non-file store or a second close, only the text caches are
        // closed and the call reports success.
        if (log == null) {
            closeAllTextCaches(false);

            return true;
        }

        // Log, LOB and FLOB data are synchronised and unused LOBs and FLOBs removed before the
        // checkpoint manager stops and the Log shuts down.
        log.synchLog();
        store.lobManager.synch();
        store.lobManager.deleteUnusedLobs();
        store.flobManager.synch();
        store.flobManager.deleteUnusedFlobs();

        if (store.checkpointManager != null) {
            store.checkpointManager.stop();
        }

        try {
            // On failure the error goes to the event log, log is cleared and false is returned; on
            // that path appLog stays open and the logging flags keep their values.
            log.shutdown();
        } catch (Throwable t) {
            store.dataspaceLogger.logSevereEvent("error closing log", t);
            log = null;
            return false;
        }

        store.dataspaceLogger.logInfoEvent("Database closed");
        log = null;

        appLog.close();

        // Clearing both flags turns later write calls into no-ops.
        logsStatements = false;
        loggingEnabled   = false;

        return true;
    }

    /**
     * Returns a new unique name.
     *
     * @return  a new unique name
     */
    String newUniqueName() {

        // The current time in milliseconds is written as hex, left-padded with '0' to 16 digits,
        // and its last seven digits are kept in upper case after "DATASPACE"; e.g. 0x123456789AB
        // pads to "00000123456789ab" and gives "DATASPACE56789AB". Two calls in the same
        // millisecond return the same name, and seven hex digits repeat after 2^28 milliseconds.
        String name =
            StringUtil.toPaddedString(
                Long.toHexString(System.currentTimeMillis()), 16, '0', false);

        name = "DATASPACE" + name.substring(9).toUpperCase(Locale.ENGLISH);

        return name;
    }

    /**
     * Returns true if changes are written to the script file or database files.
     * False if the database is pure in memory or the files do not allow write.
     */
    public boolean isLogged() {
        // True only for file-based models whose files are writable; unlike loggingEnabled it
        // ignores dtspace.log_data.
        return DataspaceURL.isFileBasedDatabaseType(store.getModel())
               && !store.isFilesReadOnly();
    }

    /**
     * Creates fwLogger on demand; while the store has no unique name it returns without one, and
     * later calls try again.
     */
    private void getEventLogger() {

        if (fwLogger != null) {
            return;
        }

        String name = store.getUniqueName();

        if (name == null) {
            return;
        }

        fwLogger = FrameworkLogger.getLog("ENGINE",
                                       "dtstore." + store.getUniqueName());

    }

    /**
     * Levels 0 to 3 are accepted; sqllog selects whether the SQL log or the event log changes
     * level, and any other level throws error 5556.
     */
    public void setEventLogLevel(int level,boolean sqllog) {
        if (level >=0 && level <= 3) {
            if (sqllog) {
                propSqlLogLevel = level;
                sqlLog.setLevel(propSqlLogLevel);
            } else {
                propEventLogLevel = level;
                appLog.setLevel(propEventLogLevel);
            }
        } else {
            throw com.alvitra.ds.error.Error.error(5556);
        }
    }

    /**
     * Sends the message to the framework logger when one exists, to appLog at level 1 and to
     * Trace; appLog is checked for null, so this also works before openPersistence.
     */
    public void logSevereEvent(String content,Throwable t) {

        getEventLogger();

        if (fwLogger != null) {
            fwLogger.severe(content, t);
        }

        if (appLog != null) {
            if (t == null) {
                appLog.logContext(1,content);
            } else {
                appLog.logContext(t,content,1);
            }
        }
        Trace.logError(this, content);
        if (t != null) {
            Trace.logException(this, t, false);
        }
    }

    /**
     * Warnings share level 1 with severe events in appLog and are traced at info level with a
     * "WARNING: " prefix.
     */
    public void logWarningEvent(String content,Throwable t) {

        getEventLogger();

        if (fwLogger != null) {
            fwLogger.warning(content, t);
        }

        appLog.logContext(t,content,1);
        Trace.logInfo(this, "WARNING: " + content);
    }

    /**
     * Info events go to appLog at level 2.
     */
    public void logInfoEvent(String content) {

        getEventLogger();

        if (fwLogger != null) {
            fwLogger.info(content);
        }

        appLog.logContext(2,content);
        Trace.logDebug(this, content);
    }

    /**
     * Detail events go to appLog at level 3, the most verbose level setEventLogLevel accepts.
     */
    public void logDetailEvent(String content) {

        getEventLogger();

        if (fwLogger != null) {
            fwLogger.finest(content);
        }

        if (appLog != null) {
            appLog.logContext(3, content);
        }
        Trace.logDebug(this, content);
    }


    /**
     * Statements whose type exceeds the SQL log level are dropped; the rest are written at level 3
     * with the session id, the SQL cut to its first 100 characters and, for type 3 only, the
     * parameter values rendered as SQL literals.
     */
    public void logStatementEvent(Session session,Statement cs, Object[] params,int type) {
        getEventLogger();

        if (sqlLogger != null) {
            sqlLogger.finest(cs.getSQL());
        }

        if (sqlLog != null) {
            if (type > propSqlLogLevel)
                return;

            String sessionId = Long.toString(session.getId());
            String statement = cs.getSQL();
            String parmLine = "";
            if (statement.length() > 100) {
                statement = statement.substring(0,100);
            }

            // parameter values are only logged at detail level
            if (type == 3) {

                if (params != null && params.length > 0) {
                    parmLine =
                            RowType.convertToSQLString(params,cs.getParametersMetaData().getParameterTypes(),32);
                }
            }

            sqlLog.logContext(3,sessionId,statement,parmLine);
        }

    }

    public int getSqlEventLogLevel() {
        return propSqlLogLevel;
    }

    /**
     * Null until a Log is open; newStore depends on this to refuse table type 6 when there is no
     * data cache.
     */
    private DataFileCache getCache() {

        if (log != null) {
            return log.getCache();
        }

        return null;
    }

    private boolean hasCache() {

        if (log != null) {
            return log.hasCache();
        }

        return false;
    }

    /**
     * Writes a session record first, using the name's own schema when the name is neither type 1
     * nor type 2 and has a schema, otherwise the session's current schema. DISCONNECT also writes
     * an unconditional session-id record. The statement's size is the byte-count difference around
     * the append and is indexed under the caller's record type.
     */
    public void writeOtherStatement(Session session, LogRecordType type,String s, NameManager.ObjectName schemaName) {

        if (loggingEnabled) {
            writeLock.lock();
            try {
                NameManager.ObjectName nameForIndex = schemaName;
                if (schemaName != null && schemaName.type != 2 && schemaName.type != 1 && schemaName.schema != null) {
                    writeSessionIdAndSchema(session,schemaName.schema);
                } else {
                    writeSessionIdAndSchema(session);
                }

                if (s != null && s.equalsIgnoreCase("DISCONNECT")) {
                    writeSessionIdWithoutChecks(session,schemaName);
                }
                // Reading the count before and after the append while holding the write lock gives
                // exactly this record's length; the int cast holds sizes below 2^31 bytes.
                long posStart = log.dbLogWriter.getByteCount();
                log.writeOtherStatement(session, s);

                int size = (int)(log.dbLogWriter.getByteCount() - posStart);
                indexRecoveryLogRecord(session, nameForIndex, type, size);
            } finally {
                writeLock.unlock();
            }


        }
    }

    public void writeInsertStatement(Session session, Row row, Table t) {

        // A null session throws NullPointerException before any other check, and tables that are
        // not logged return without touching the lock.
        Objects.requireNonNull(session);

        if (!t.isLogged()) {
            return;
        }

        if (loggingEnabled) {
            writeLock.lock();
            try {
                NameManager.ObjectName nameForIndex = t.getObjectName();
                writeSessionIdAndSchema(session,t.getObjectName().schema);
                long posStart = log.dbLogWriter.getByteCount();
                log.writeInsertStatement(session, row, t);
                int size = (int)(log.dbLogWriter.getByteCount() - posStart);
                indexRecoveryLogRecord(session, nameForIndex, LogRecordType.INSERT, size);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Same sequence as writeInsertStatement, indexed as DELETE under the table's object name.
     */
    public void writeDeleteStatement(Session session, Table t, Object[] row) {

        Objects.requireNonNull(session);

        if (!t.isLogged()) {
            return;
        }

        if (loggingEnabled) {
            writeLock.lock();
            try {
                NameManager.ObjectName nameForIndex = t.getObjectName();
                writeSessionIdAndSchema(session,t.getObjectName().schema);
                long posStart = log.dbLogWriter.getByteCount();
                log.writeDeleteStatement(session, t, row);
                int size = (int)(log.dbLogWriter.getByteCount() - posStart);
                indexRecoveryLogRecord(session,nameForIndex, LogRecordType.DELETE,size);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Sequence changes are indexed as OTHER under the sequence's name.
     */
    public void writeSequenceStatement(Session session, NumberSequence s) {

        if (loggingEnabled) {
            writeLock.lock();
            try {
                writeSessionIdAndSchema(session,s.getObjectName().schema);
                long posStart = log.dbLogWriter.getByteCount();
                log.writeSequenceStatement(session, s);
                int size = (int)(log.dbLogWriter.getByteCount() - posStart);
                indexRecoveryLogRecord(session, s.getObjectName(), LogRecordType.OTHER,size);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * After the checked session record an unconditional session-id record is written, so the
     * commit always follows an explicit session id; the commit itself is indexed with no name,
     * giving ids -1 and -1.
     */
    public void writeCommitStatement(Session session) {

        if (loggingEnabled) {
            writeLock.lock();
            try {
                writeSessionIdAndSchema(session);
                writeSessionIdWithoutChecks(session,null);

                long posStart = log.dbLogWriter.getByteCount();

                log.writeCommitStatement(session);

                int size = (int)(log.dbLogWriter.getByteCount() - posStart);
                indexRecoveryLogRecord(session, null, LogRecordType.COMMIT,size);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Same sequence as writeCommitStatement, indexed as PREPARE_COMMIT.
     */
    public void writePrepareCommitStatement(Session session) {

        if (loggingEnabled) {
            writeLock.lock();
            try {
                writeSessionIdAndSchema(session);
                writeSessionIdWithoutChecks(session,null);

                long posStart = log.dbLogWriter.getByteCount();
                log.writePrepareCommitStatement(session);
                int size = (int)(log.dbLogWriter.getByteCount() - posStart);
                indexRecoveryLogRecord(session, null, LogRecordType.PREPARE_COMMIT,size);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * The rollback is written as the plain statement "ROLLBACK" but indexed as ROLLBACK rather
     * than OTHER.
     */
    public void writeRollbackStatement(Session session) {

        if (loggingEnabled) {
            writeLock.lock();
            try {
                writeSessionIdAndSchema(session);
                writeSessionIdWithoutChecks(session,null);

                long posStart = log.dbLogWriter.getByteCount();
                log.writeOtherStatement(session, "ROLLBACK");
                int size = (int)(log.dbLogWriter.getByteCount() - posStart);
                indexRecoveryLogRecord(session,null, LogRecordType.ROLLBACK,size);
            } finally {
                writeLock.unlock();
            }
        }
    }

    // write the current session id with current schema 
    private void writeSessionIdAndSchema(Session session) {
        // An index entry is added only when the Log actually wrote bytes; when nothing was written
        // for the session, nothing is indexed.
        long posStart = log.dbLogWriter.getByteCount();
        log.writeSessionIdAndSchema(session);
        int size = (int)(log.dbLogWriter.getByteCount() - posStart);
        if (size > 0) {
            indexRecoveryLogRecord(session, session.currentDataspace,LogRecordType.SESSION,size);
        }
    }

    // write the current session id with the requested schema 
    private void writeSessionIdAndSchema(Session session,NameManager.ObjectName schemaName) {
        // Same measurement, with the caller's schema name both written and indexed.
        long posStart = log.dbLogWriter.getByteCount();
        log.writeSessionIdAndSchema(session,schemaName);
        int size = (int)(log.dbLogWriter.getByteCount() - posStart);
        if (size > 0) {
            indexRecoveryLogRecord(session, schemaName,LogRecordType.SESSION,size);
        }
    }

    /**
     * Called after the checked variants; the index entry again depends on a non-zero byte count.
     */
    private void writeSessionIdWithoutChecks(Session session, NameManager.ObjectName schemaName) {
        long posStart = log.dbLogWriter.getByteCount();
        log.writeSessionIdWithoutChecks(session,schemaName);
        int size = (int)(log.dbLogWriter.getByteCount() - posStart);
        if (size > 0) {
            indexRecoveryLogRecord(session, schemaName,LogRecordType.SESSION,size);
        }
    }

    /**
     * Locks are taken in the order LOB manager, write lock, backupState, and the LOB manager is
     * released in finally even when the checkpoint throws.
     */
    public Result checkpoint(final boolean defrag,
                             final CheckpointManager.CheckpointStats.CheckpointAttempt attempt) {
        try {
            store.lobManager.lock();
            return checkpointWithLock(defrag, attempt);
        }finally {
            store.lobManager.unlock();
        }
    }

    private Result checkpointWithLock(final boolean defrag,
                                      final CheckpointManager.CheckpointStats.CheckpointAttempt attempt) {
        writeLock.lock();
        try {
            // A backup or another checkpoint holding backupState makes this throw error 457 at
            // once; the state returns to normal in finally whatever checkpointInternal does.
            if (!backupState.compareAndSet(stateNormal, stateCheckpoint)) {
                throw com.alvitra.ds.error.Error.error(457);
            }
            try {
                return checkpointInternal(defrag, attempt);
            }finally {
                backupState.set(stateNormal);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public CountDownLatch lock() {
        // Delegates to the Log, so an open Log is required.
        return log.lock();
    }

    public void unlock() {
        log.unlock();
    }

    Result checkpointInternal(boolean defrag,CheckpointManager.CheckpointStats.CheckpointAttempt attempt) {

        // With a Log the checkpoint runs there and the session collection manager's logged schemas
        // are reset; without one, stores that are not file databases and not MVCC only delete
        // unused LOBs and FLOBs. The result stays updateNoResult unless log.checkpoint returns
        // another.
        Result result = Result.updateNoResult;

        if (logsStatements) {
            store.dataspaceLogger.logInfoEvent("Checkpoint start");
            result = log.checkpoint(defrag,attempt);
            store.collectionSessionManager.resetLoggedSchemas();
            store.dataspaceLogger.logInfoEvent("Checkpoint end");

        } else if (!isFileDatabase() && !store.txManager.isMVCC()) {
            store.lobManager.deleteUnusedLobs();
            store.flobManager.deleteUnusedFlobs();
        }

        return result;
    }

    public void setLogSize(int megas) {
        writeLock.lock();
        try {
            propLogSize = megas;

            if (store.checkpointManager != null) {
                // The property is in megabytes and the checkpoint manager receives bytes, e.g. 200
                // becomes 209715200.
                store.checkpointManager.setLogSizeMax(propLogSize * 1024 * 1024);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void setLogData(boolean value) {
        writeLock.lock();
        try {
            propLogData    = value;
            loggingEnabled = this.propLogData && !store.isFilesReadOnly();

            // ANDing with logsStatements means enabling data logging on a store without an open
            // Log has no effect.
            loggingEnabled &= logsStatements;
        } finally {
            writeLock.unlock();
        }
    }


    public void setScriptType(final String type) {
        writeLock.lock();
        try {
            // Setting the current format does nothing; a different format enqueues a checkpoint
            // through the checkpoint manager.
            if (type.equals(propScriptFormat)) {
                return;
            }
            propScriptFormat = type;
            store.getCheckpointManager().enqueueCheckpointRequired();
        } finally {
            writeLock.unlock();
        }
    }

    public void setWriteDelay(int value) {
        writeLock.lock();
        try {
            propWriteDelay = value;

            if (log != null) {
                log.setWriteDelay(value);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public Crypto getCrypto() {
        return crypto;
    }

    public int getWriteDelay() {
        return propWriteDelay;
    }

    public int getLobBlockSize() {
        return propLobBlockSize;
    }

    public boolean isLobInMem() {
        return propLobInMem;
    }

    public String getFlobLocationPath() {
        return propFlobLocationPath;
    }

    public void setIncrementBackup(boolean val) {
        writeLock.lock();
        try {
            // An unchanged value returns early; otherwise the Log is updated, a checkpoint is
            // enqueued when it has a data cache, and the property changes even when no Log is
            // open.
            if (val == propIncrementBackup) {
                return;
            }
            if (log != null) {
                log.setIncrementBackup(val);

                if (log.hasCache()) {
                    store.getCheckpointManager().enqueueCheckpointRequired();
                }
            }

            propIncrementBackup = val;
        } finally {
            writeLock.unlock();
        }
    }

    public void setCacheMaxRows(int value) {
        propCacheMaxRows = value;
    }

    public int getCacheRowsDefault() {
        return propCacheMaxRows;
    }

    public void setCacheSize(int value) {
        // Argument in kilobytes, stored in bytes.
        propCacheMaxSize = value * 1024;
    }

    public int getCacheSize() {
        return propCacheMaxSize;
    }

    public void setCacheFileScale(int value) {

        // Setting the current value succeeds even with a cache open, because this early return
        // comes before the cache check.
        if (this.propCacheFileScale == value) {
            return;
        }

        checkPower(value, 10);

        // Together with checkPower this leaves 1 and the powers of two from 8 to 1024 as accepted
        // values.
        if (value < 8 && value != 1) {
            throw com.alvitra.ds.error.Error.error(5556);
        }

        // The scale cannot change once a data cache exists.
        if (hasCache()) {
            throw com.alvitra.ds.error.Error.error(469);
        }

        this.propCacheFileScale = value;
    }

    public void setCacheFileScaleNoCheck(int value) {

        // Same value checks without the cache check, used while setVariables reads the properties.
        checkPower(value, 10);

        if (value < 8 && value != 1) {
            throw com.alvitra.ds.error.Error.error(5556);
        }

        this.propCacheFileScale = value;
    }

    public int getCacheFileScale() {
        return propCacheFileScale;
    }

    public void setLobFileScale(int value) {

        // The argument is in kilobytes and the comparison is with bytes, e.g. 32 matches 32768 and
        // returns early.
        if (this.propLobBlockSize == value * 1024) {
            return;
        }

        checkPower(value, 5);

        // A change is refused while any LOB exists.
        if (store.lobManager.getLobCount() > 0) {
            throw com.alvitra.ds.error.Error.error(469);
        }

        this.propLobBlockSize = value * 1024;

        // Closing and reopening the LOB manager makes the new block size take effect.
        store.lobManager.close();
        store.lobManager.open();
    }

    public void setLobFileScaleNoCheck(int value) {

        checkPower(value, 5);

        this.propLobBlockSize = value * 1024;
    }

    public void setLobInMemoryNoCheck(boolean value) {
        this.propLobInMem = value;
    }

    public int getLobFileScale() {
        // Block size converted back to kilobytes.
        return propLobBlockSize / 1024;
    }

    public void setDefagLimit(int value) {
        propCacheDefragLimit = value;
    }

    public int getDefragLimit() {
        return propCacheDefragLimit;
    }

    public void setNioDataFile(boolean value) {
        propNioDataFile = value;
    }

    public void setNioMaxSize(int value) {

        // Megabytes. Accepted are powers of two from 8 to 1024 and any multiple of 512 from 1024
        // up, e.g. 64 and 1536 pass while 4 and 1000 fail; the value is stored in bytes.
        if (value < 8) {
            throw com.alvitra.ds.error.Error.error(5556);
        }

        if (!ArrayUtil.isTwoPower(value, 10)
                && !(value >= 1 << 10 && (value % 512) == 0)) {
            throw com.alvitra.ds.error.Error.error(5556);
        }

        propNioMaxSize = value * 1024L * 1024;
    }

    public FileAccess getFileAccess() {
        return fileAccess;
    }

    public boolean isStoredFileAccess() {
        return isStoredFileAccess;
    }

    public boolean isFileDatabase() {
        return propIsFileDatabase;
    }


    public String getTempDirectoryPath() {
        // Null when the store's files are read-only, since setVariables sets it only for writable
        // files.
        return tempDirectoryPath;
    }

    static void checkPower(int value, int test) {

        // ArrayUtil.isTwoPower accepts 2^0 through 2^test, so test 10 allows 1 to 1024 and test 5
        // allows 1 to 32; anything else throws error 5556.
        if (!ArrayUtil.isTwoPower(value, test)) {
            throw com.alvitra.ds.error.Error.error(5556);
        }
    }

    public void setCheckpointRequired() {
        store.getCheckpointManager().enqueueCheckpointRequired();
    }


    public PersistentStore newStore(Session session,
                                           PersistentStoreCollection persistentStoreCollection,
                                           TableBase table) {

        // Chooses the row store by table type code. Codes 2, 9, 10 and 11 need a session and yield
        // null without one; code 6 needs the data cache and, when there is none, breaks out to the
        // runtime error below, which also ends every unlisted code.
        switch (table.getTableType()) {

            case 1:
                return new RowStoreAVLHybridExtended(session,persistentStoreCollection, table, false);
            case 2:
            case 9:
            case 10:
            case 11:
                if (session == null) {
                    return null;
                }
                return new RowStoreAVLHybrid(session,persistentStoreCollection, table,true);
            case 3:
                return new RowStoreAVLHybridExtended(session,persistentStoreCollection, table, true);
            case 4:
            case 5:
            case 12:
            case 13:
                return new RowStoreAVLMemory(persistentStoreCollection, (Table) table);
            case 6: {
                DataFileCache cache = getCache();

                if (cache == null) {
                    break;
                }
                return new RowStoreAVLDisk(persistentStoreCollection, cache, (Table) table);
            }
            case 8 : {
                    return new RowStoreAVLDiskData(persistentStoreCollection, (Table)table);
                }
            case 14:
                return new RowStoreDataChange(session,persistentStoreCollection, table);
            case 15:
                return new RowStoreJFQ(persistentStoreCollection, (JournalFileQueueTable) table);
            case 16:
                return new RowStoreSnapshot(persistentStoreCollection, (SnapshotDataspaceTable) table);
        }

        throw com.alvitra.ds.error.Error.runtimeError(201, "Logger");
    }

    /**
     * factory method
     */
    public Index newIndex(NameManager.ObjectName indexName, long id,
            TableBase table, int[] column,
            boolean[] descending, boolean[] nullsLast, Type[] colTypes,
            boolean pk, boolean unique, boolean constraint,
            boolean forward,SIndexType sIndexType) {

        // Codes 2, 3, 6, 8, 9, 10, 11, 12 and 14 get IndexAVL, 15 gets IndexJFQ, 1, 4, 5 and 13
        // get IndexAVLMemory and 16 gets IndexSnapshot; only the two AVL kinds receive
        // indexOperationMaxTime, and any other code throws a runtime error.
        switch (table.getTableType()) {

            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                return new IndexAVL(indexName, id, table, column,
                                             descending, nullsLast, colTypes,
                                             pk, unique, constraint, forward,
                                             this.indexOperationMaxTime);
            case 15:
                return new IndexJFQ(indexName, id, table, column,
                                             descending, nullsLast, colTypes,
                                             pk, unique, constraint, forward);
            case 1:
            case 4:
            case 5:
            case 13:

                return new IndexAVLMemory(indexName, id, table, column,
                                             descending, nullsLast, colTypes,
                                             pk, unique, constraint, forward,
                                             this.indexOperationMaxTime);

            case 16:
                return new IndexSnapshot(indexName, id, table, column,
                    descending, nullsLast, colTypes,
                    pk, unique, constraint, forward, sIndexType);
        }

        throw com.alvitra.ds.error.Error.runtimeError(201, "Logger");
    }

    /**
     * Builds a replacement for an existing index over new columns: it keeps the old index's name
     * and persistence id, sets pk, unique, constraint and forward to false, and handles only codes
     * 4, 5, 6, 8 and 16.
     */
    public Index newIndex(Table table, Index old,
                                  int[] colIndex, SIndexType sIndexType) {

        // create column values
        boolean[] booleans    = new boolean[colIndex.length];
        // One all-false array is passed as both descending and nullsLast, and the column types are
        // projected from the table in colIndex order.
        Type[] cols = new Type[colIndex.length];

        ArrayUtil.projectRow(table.getColumnTypes(), colIndex, cols);

        switch (table.getTableType()) {

            case 4:
            case 5:
                return new IndexAVLMemory(old.getObjectName(),
                                             old.getPersistenceId(), table,
                                             colIndex, booleans, booleans,
                                             cols, false, false, false, false,this.indexOperationMaxTime);
            case 6:
            case 8:
                return new IndexAVL(old.getObjectName(),
                                             old.getPersistenceId(), table,
                                             colIndex, booleans, booleans,
                                             cols, false, false, false, false,this.indexOperationMaxTime);
            case 16:
                return new IndexSnapshot(old.getObjectName(),
                    old.getPersistenceId(), table,
                    colIndex, booleans, booleans,
                    cols, false, false, false, false, sIndexType);
        }

        throw com.alvitra.ds.error.Error.runtimeError(201, "Logger");
    }

    /**
     * Reports the live value of a property, mostly from this logger's or the store's fields rather
     * than the stored properties; names are lowercased, e.g. transaction control 1 gives "mvlocks"
     * and isolation level 2 gives "read committed". Unknown names return null.
     */
    public String getValueStringForProperty(String prop) {
        String value = "";
        if ("dtspace.tx_management".equals(prop)) {
            switch (store.txManager.getTransactionControl()) {
                case 0:
                    value = "LOCKS".toLowerCase(); break;
                case 1:
                    value = "MVLOCKS".toLowerCase(); break;
                case 2:
                    value = "MVCC".toLowerCase(); break;
            }
            return value;
        } else if ("dtspace.tx_isolation_level".equals(prop)) {
            switch (store.defaultIsolationLevel) {
                case 2:
                    value = new StringBuffer("READ").append(' ').append("COMMITTED").toString().toLowerCase(); break;
                case 8:
                    value = "SERIALIZABLE".toLowerCase(); break;
            }
            return value;
        } else if ("dtspace.applog".equals(prop)) {
            return String.valueOf(appLog.getLevel());
        } else if ("dtspace.lob_file_scale".equals(prop)) {
            return String.valueOf(propLobBlockSize);
        } else if ("dtspace.lob_in_mem".equals(prop)) {
            return String.valueOf(propLobInMem);
        } else if ("dtspace.extended_sql_audit".equals(prop)) {
            return String.valueOf(propExtendedSqlAudit);
        } else if ("dtspace.flob_location_path".equals(prop)) {
            return String.valueOf(propFlobLocationPath);
        } else if ("dtspace.cache_file_scale".equals(prop)) {
            return String.valueOf(propCacheFileScale);
        } else if ("dtspace.cache_free_count_scale".equals(prop)) {
            return String.valueOf(propMaxFreeBlocks);
        } else if ("dtspace.cache_rows".equals(prop)) {
            return String.valueOf(propCacheMaxRows);
        } else if ("dtspace.cache_size".equals(prop)) {
            return String.valueOf(propCacheMaxSize);
        } else if ("dtspace.default_memory_model".equals(prop)) {
            // Anything other than PERSISTENT or LOGGED is reported as "memory".
            return
                    (store.schemaManager.getDefaultMemoryModel() ==
                            MemoryModel.PERSISTENT) ? "persistent"
                            : (store.schemaManager.getDefaultMemoryModel() ==
                            MemoryModel.LOGGED) ? "logged" : "memory";
        } else if ("dtspace.defrag_limit".equals(prop)) {
            return String.valueOf(propCacheDefragLimit);
        } else if ("dtspace.files_readonly".equals(prop)) {

            return store.dataspaceStoreProperties.getPropertyString("dtspace.files_readonly");

        } else if ("dtspace.log_data".equals(prop)) {
            return String.valueOf(propLogData);
        } else if ("dtspace.log_size".equals(prop)) {
            return String.valueOf(propLogSize);
        } else if ("dtspace.log_size_critical".equals(prop)) {
            return String.valueOf(propLogSizeCritical);
        } else if ("dtspace.nio_data_file".equals(prop)) {
            return String.valueOf(propNioDataFile);
        } else if ("dtspace.nio_max_size".equals(prop)) {
            return String.valueOf(propNioMaxSize);
        } else if ("dtspace.script_format".equals(prop)) {
            return (ScriptWriterBase.LIST_SCRIPT_FORMATS[0]).toLowerCase();
        } else if ("dtspace.temp_directory".equals(prop)) {
            return null;
        } else if ("dtspace.result_max_memory_rows".equals(prop)) {
            return String.valueOf(propCacheDefragLimit);
        } else if ("dtspace.write_delay".equals(prop)) {
            return String.valueOf(propWriteDelay != 0);
        } else if ("dtspace.write_delay_millis".equals(prop)) {
            return String.valueOf(propWriteDelay);
        } else if ("sql.ref_integrity".equals(prop)) {
            return store.isReferentialIntegrity() ? "true":"false";
        } else if ("sql.compare_in_locale".equals(prop)) {
            return null;
        } else if ("sql.enforce_size".equals(prop)) {
            return String.valueOf(store.sqlEnforceSize);
        } else if ("sql.enforce_strict_size".equals(prop)) {
            return String.valueOf(store.sqlEnforceSize);
        } else if ("sql.enforce_refs".equals(prop)) {
            return String.valueOf(store.sqlEnforceRefs);
        } else if ("sql.enforce_names".equals(prop)) {
            return String.valueOf(store.sqlEnforceNames);
        } else if ("sql.enforce_types".equals(prop)) {
            return String.valueOf(store.sqlEnforceTypes);
        } else if ("jdbc.translate_tti_types".equals(prop)) {
            return String.valueOf(store.sqlTranslateTTI);
        } else if ("sql.longvar_is_lob".equals(prop)) {
            return String.valueOf(store.sqlLongvarIsLob);
        } else if ("dtspace.checkpoint_interval".equals(prop)) {
            return String.valueOf(propCheckpointInterval);
        } else if ("dtspace.checkpoint_interval_repeat".equals(prop)) {
            return String.valueOf(propCheckpointIntervalRepeat);
        } else if ("dtspace.checkpoint_interval_critical".equals(prop)) {
            return String.valueOf(propCheckpointIntervalCritical);
        } else if ("dtspace.checkpoint_lock_timeout1".equals(prop)) {
            return String.valueOf(propCheckpointLockTimeout1);
        } else if ("dtspace.checkpoint_lock_timeout2".equals(prop)) {
            return String.valueOf(propCheckpointLockTimeout2);
        } else if ("dtspace.checkpoint_check_consistency".equals(prop)) {
            return String.valueOf(propCheckpointCheckConsistency);
        } else if ("dtspace.index_operation_max_time".equals(prop)) {
            return String.valueOf(indexOperationMaxTime);
        } else if ("dtspace.query_mem_limit".equals(prop)) {
            // With a monitor the live values are reported; without one, the stored property
            // string.
            return store.queryMemoryMonitor != null ?
                    String.valueOf(store.queryMemoryMonitor.getThresholdPercent()) :
                        store.dataspaceStoreProperties.getPropertyString("dtspace.query_mem_limit");
        } else if ("dtspace.query_mem_limit_chk_rows_start".equals(prop)) {
            return store.queryMemoryMonitor != null ?
                    String.valueOf(store.queryMemoryMonitor.getChkRowsStart()) :
                    store.dataspaceStoreProperties.getPropertyString("dtspace.query_mem_limit_chk_rows_start");
        } else if ("dtspace.query_mem_limit_chk_rows_interval".equals(prop)) {
            return store.queryMemoryMonitor != null ?
                    String.valueOf(store.queryMemoryMonitor.getChkRowsInterval()) :
                    store.dataspaceStoreProperties.getPropertyString("dtspace.query_mem_limit_chk_rows_interval");
        } else if ("dtspace.typesafe".equals(prop)) {
            return store.dataspaceStoreProperties.getPropertyString("dtspace.typesafe");

        }
        return null;
    }

    public void backup(String name, boolean script, boolean blocking,boolean compress) {

        // If a backup or checkpoint holds backupState, error 470 is thrown immediately rather than
        // waiting; the state is reset in finally.
        if (backupState.compareAndSet(stateNormal, stateBackup)) {
            try {
                backupInternal(name, script,blocking,compress);
            } finally {
                backupState.set(stateNormal);
            }
        } else {
            throw com.alvitra.ds.error.Error.error(470, "BACKUP IN PROGRESS");
        }
    }

    /**
     * Used for generated archive names such as "db1-" plus date and time in this pattern; backup
     * routes its callers through backupState, one at a time.
     */
    private SimpleDateFormat backupFileFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    /**
     * First character of the platform file separator, used with '/' to detect a directory
     * destination.
     */
    private Character runtimeFileDelim = new Character(System.getProperty("file.separator").charAt(0));

    /**
     * The last DbBackup built; it stays in this field after backupInternal returns.
     */
    DbBackup backup;

    /**
     * Writes a tar archive of the store. Script mode dumps a log-format script into the temp
     * directory and archives that; otherwise the store files are archived directly, and in
     * non-blocking mode the data and recovery files are read through size-limited streams so
     * writes during the backup stay out. IO and tar errors become error 452, and finally deletes
     * the temporary script and, for blocking backups, reopens the Log.
     */
    void backupInternal(String dest, boolean script,boolean blocking, boolean compressed) {

        String scriptFilePath = null;
        String databaseName = store.getPath();
        // File name only, used in generated archive names and in the log messages.
        String databaseInstanceName = new File(databaseName).getName();         //no '{file.separator}' chars in it

        // dest dir or file name
        char lastChar = dest.charAt(dest.length() - 1);
        // dest must be non-empty because its last character is read; for dest "/bk/" and instance
        // "db1" with compression the archive becomes "db1-" plus the formatted time plus ".tar.gz"
        // inside "/bk".
        boolean isDir = (lastChar == '/') || (lastChar == runtimeFileDelim.charValue());

        // archive file name SUFFIX ('.tar','.tgz' etc., if needed)
        String archiveFileSuffix = compressed ? ".tar.gz" : ".tar";

        // archive file
        // if dest ends with '/', assume a name is not given, so generate a name
        File f = isDir
                ? new File(
                    dest.substring(0, dest.length() - 1),
                    databaseInstanceName + "-" + backupFileFormat.format(new Date()) + archiveFileSuffix)
                : new File(dest);

        // The name must end in .tar, .tar.gz or .tgz, ignoring case, or error 462 is thrown, and
        // the compressed flag must agree with the extension or error 463 follows; a generated name
        // passes both.
        boolean compressedExtension = f.getName().toLowerCase().endsWith(".tar.gz")
                || f.getName().toLowerCase().endsWith(".tgz");
        if (!compressedExtension && !f.getName().toLowerCase().endsWith(".tar")) {
            throw com.alvitra.ds.error.Error.error(null,
            		462,
                    0,
                    new String[] {f.getName(),".tar, .tar.gz, .tgz"});
        }

        if (compressed != compressedExtension) {
            throw com.alvitra.ds.error.Error.error(null,
            		463,
                    0,
                    new Object[] {new Boolean(compressed),f.getName()});
        }

        try {
            store.dataspaceLogger.logInfoEvent(
                "Initiating backup of instance '" + databaseInstanceName + "'");

            if (script) {

                // Script mode needs a temp directory; without one the method returns after the
                // start message and writes no archive.
                String path = getTempDirectoryPath();
                if (path == null) {
                    return;
                }
                path = path + "/" + new File(store.getPath()).getName();
                scriptFilePath = path + Logger.logFileExtension;

                // The log index is written beside the log file with ".idx" and ".v" appended, and
                // store.generateLogIndex and logIndexBuilder stay set only while writeAll runs.
                LogFileIndex logIndex = new LogFileIndex(log.logFileName + Logger.indexFileExtension + Logger.oldFileExtension,fileAccess);
                logIndex.openForWrite(false);

                ScriptWriterText dsw =
                    new ScriptWriterText(store, scriptFilePath,
                                         true, false, true);

                store.generateLogIndex = true;
                store.logIndexBuilder = new java.util.HashMap<>();
                dsw.writeAll(logIndex);
                dsw.close();
                logIndex.close();
                store.logIndexBuilder = null;
                store.generateLogIndex = false;
                // The archive is built from the temp path that holds the script just written.
                backup = new DbBackup(f, path, true);

                backup.write();

            } else {

                backup = new DbBackup(f, databaseName);
                // With abortUponModify false the archive proceeds even when files change while it
                // is written.
                backup.setAbortUponModify(false);

                if (!blocking) {

                    File file = null;

                    // The data file parts apply only when the store has a data cache.
                    if (hasCache()) {
                        DataFileCache dc = getCache();
                        RAShadowFile sf = dc.getShadowFile();

                        // With no shadow file the .dat file is left out; with one, the .dat stream
                        // stops at fileStartFreePosition and the shadow file's contents are added
                        // as ".backup".
                        if (sf == null) {
                            backup.setFileIgnore(".dat");
                        } else {
                            file = new File(dc.dataFileName);

                            InputStreamWrapper isw = new InputStreamWrapper(
                                new FileInputStream(file));

                            isw.setSizeLimit(dc.fileStartFreePosition);

                            backup.setStream(".dat", isw);

                            InputStreamInterface isi = sf.getInputStream();

                            backup.setStream(".backup", isi);
                        }
                    }

                    // The recovery log length is read once here, so records appended while the
                    // archive is written are not included.
                    file = new File(log.getRecoveryLogFileName());

                    long fileLength = file.length();

                    InputStreamWrapper isw = new InputStreamWrapper(
                        new FileInputStream(file));

                    isw.setSizeLimit(fileLength);
                    backup.setStream(".rcv", isw);
                }

                backup.write();

            }

            store.dataspaceLogger.logInfoEvent(
                "Successfully backed up instance '" + databaseInstanceName + "' to '" + dest + "'");
        } catch (IOException ioe) {
            throw com.alvitra.ds.error.Error.error(452, ioe.toString());
        } catch (TarMalformatException tme) {
            throw com.alvitra.ds.error.Error.error(452, tme.toString());
        } finally {
            if (scriptFilePath != null) {
                // Deleted whether or not the backup succeeded.
                FileUtil.getFileUtil().delete(scriptFilePath);
            }

            if (blocking) {
                // Blocking backups end with log.checkpointReopen, after a failure as well.
                log.checkpointReopen();
            }
        }
    }

    /******** Security block for secure directory path ********/

    public String getSecurePath(String path) {

        // Resolves path against the runtime startup directory, or user.dir when that is unset, "."
        // or empty; relative paths are joined to it, both sides canonicalized, and a result that
        // does not start with the startup directory gives null unless file.allow_full_path is set.
        // E.g. startup "/srv/app" and "data/in.csv" give "/srv/app/data/in.csv".
        String startup_dir = (String) DataspaceStoreManager.getRuntimeContext().getEnvironment().get("alvitra.runtime.startup.dir");

        if (startup_dir == null || startup_dir.equals(".") || startup_dir.length() == 0) {
            startup_dir = System.getProperty("user.dir");
        }

        File pathFile = new File(path);

        if (!pathFile.isAbsolute()) {
            path = startup_dir + File.separator + path;
        }

        startup_dir = FileUtil.getFileUtil().canonicalOrAbsolutePath(startup_dir);
        path = FileUtil.getFileUtil().canonicalOrAbsolutePath(path);

        if (!path.startsWith(startup_dir) && !store.dataspaceLogger.propTextAllowFullPath) {
          return null;
        }

        return path;
    }

    public DataFileCache openTextFilePersistence(FileTable table,
            String source,boolean readOnlyData,
            FileServerObject externalObject,
                boolean appendable) {

        //If already open, close this
        closeTextCache(table);

        // Any cache open for the table was closed above. Paths are checked with getSecurePath only
        // when no external server object is given, and a rejected path throws error 471; the cache
        // opens read-only when readOnlyData is set or the store files are read-only, and is then
        // registered under the table's name.
        String originalSource = source;

        if (externalObject == null) {
            source = getSecurePath(originalSource);
        }

        if (source == null) {
            throw com.alvitra.ds.error.Error.error(471,
                              new Object[] { "Source file '"
                                              + originalSource
                                              + "' is external file." });
        }

        FileTableCache fc = null;

        if (externalObject == null) {
            fc = new FileTableCache(table);
        } else {
            fc = new ExternalFileTableCache(table, externalObject);
        }

        fc.setAppendable(appendable);
        fc.init(source);
        fc.open(readOnlyData || store.isFilesReadOnly());

        textCacheList.put(table.getObjectName(), fc);

        return fc;
    }

    public void closeTextCache(Table table) {

        // Removing before closing leaves no entry even when close throws, and a DataspaceException
        // from close is ignored.
        FileTableCache fc =
            (FileTableCache) textCacheList.remove(table.getObjectName());

        if (fc != null) {
            try {
                fc.close(true);
            } catch (DataspaceException e) {}
        }
    }

    void closeAllTextCaches(boolean script) {

        // Entries stay in the map; with script true, caches of writable tables are purged instead
        // of closed, and every other cache is closed.
        Iterator it = textCacheList.values().iterator();

        while (it.hasNext()) {
            FileTableCache tc = (FileTableCache) it.next();

            if (script && !tc.table.isDataReadOnly()) {
                tc.purge();
            } else {
                tc.close(true);
            }
        }
    }

    boolean isAnyTextCacheModified() {

        // True as soon as any cache reports a modification; false for an empty map.
        Iterator it = textCacheList.values().iterator();

        while (it.hasNext()) {
            FileTableCache tc = (FileTableCache) it.next();

            if (tc.isModified()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Re-links the Recovery Log table View to the Recovery File
     */
    public void relinkRecoveryLogTable() {
        // Uses a system session switched to SDS to find RECOVERY_LOG with lookup type 4, unlinks
        // and relinks it when it is linked so it reads the file again, then marks the store
        // RECOVERY_FAILED when failures exist; the session is closed in finally.
        Session session = null;
        try {
            session = store.getSessionManager().getSysSessionForScript(store);
            session.setDataspace("SDS");
            SchemaObject recoveryErrors = store.schemaManager.findSchemaObject("RECOVERY_LOG", "SDS", 4);

            FileTableCollection recLogTable = (FileTableCollection) recoveryErrors;

            if (recLogTable != null && recLogTable.isLinked()) {
                recLogTable.unlink(session);
                recLogTable.link(session, false);
            }
            if(! store.dataspaceLogger.isRecoveryLogFailuresEmpty(session)) {
                store.setStoreState(DataspaceStoreState.RECOVERY_FAILED);
            }
            String storeState = DataspaceStoreState.ONLINE.name();

        } finally {
            if (session != null) {
                session.close();
                session = null;
            }
        }

    }

    /**
     * check the Recovery Log file for failures
     * @param session - session used to count the rows of the recovery log table
     * @return boolean (true if failure file is EMPTY)
     */
    public boolean isRecoveryLogFailuresEmpty(Session session) {

        SchemaObject recoveryErrors = store.schemaManager.findSchemaObject("RECOVERY_LOG", "SDS", 4);

        // A linked recovery table counts as empty when its store has no rows; otherwise the .err
        // file beside the store decides, and a missing or zero-length file counts as empty.
        if (recoveryErrors instanceof FileTableCollection && ((FileTableCollection) recoveryErrors).isLinked()) {
            PersistentStore persistentStore = store.persistentStoreCollection.getStore(((FileTableCollection) recoveryErrors).getBaseTable());
            long size = persistentStore.elementCount(session);
            if (size > 0) {
                return false;
            } else {
                return true;
            }

        } else {
            File failures = new File(store.getPath() + Logger.errorSqlFileExtension);
            if (failures.exists() && failures.length() > 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void indexRecoveryLogRecord(Session session, NameManager.ObjectName schema, LogRecordType recordType, int size){

        // Maps the name to the ids given to the recovery log index: a schema name gives its own id
        // and -1, any other name its schema's id and its own id, and null gives -1 for both.
        if (schema != null) {
            // type 2: the name itself is a schema
            if (schema.type == 2) {
                log.recoveryLogIndex.indexLogRecord(recordType,size,schema.getId(),-1,session);
            } else {
                log.recoveryLogIndex.indexLogRecord(recordType,size,schema.schema.getId(),schema.getId(),session);
            }
        } else {
            log.recoveryLogIndex.indexLogRecord(recordType,size,-1,-1,session);
        }
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        // Sets the flag directly, without the dtspace.log_data, read-only and open-Log conditions
        // that openPersistence and setLogData apply.
        this.loggingEnabled = loggingEnabled;
    }

    public long getRecoveryLogSize() {
        // 0 when no Log is open; getLogSize below follows the same rule.
        if (log != null) {
            return log.getRecoveryLogSize();
        } else {
            return 0;
        }
    }

    public long getLogSize() {
        if (log != null) {
            return log.getLogSize();
        } else {
            return 0;
        }
    }

}
