package com.alvitra.ds;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.advisory.StateAdvisories;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.future.FutureFunctionManager;
import com.alvitra.ds.jdbc.JDBCConnection;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.expression.DataspaceQueryMemoryMonitor;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.ds.persist.DataspaceStoreProperties;
import com.alvitra.ds.persist.FlobManager;
import com.alvitra.ds.persist.LobManager;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.persist.Logger;
import com.alvitra.ds.persist.PersistentStoreCollectionDatabase;
import com.alvitra.ds.persist.StoreFilesState;
import com.alvitra.ds.persist.fulltext.FullTextManager;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.rights.GranteeManager;
import com.alvitra.ds.rights.UserManager;
import com.alvitra.ds.rights.UserWrapper;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaManager;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.DataspaceSessionInfo;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionManager;
import com.alvitra.ds.transaction.TransactionManager;
import com.alvitra.ds.transaction.TransactionManagerMV2PL;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.types.Collation;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.UserTypeModifier;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.dataspace.DataspaceManagerException;
import com.alvitra.sef.dataspace.Store;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.User;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/**
 * The dataspace store of a node: it keeps every dataspace of the node, their objects and data,
 * in the files of the node's .dscache directory, and hands out the sessions that work on them.
 * <p>
 * The dataspace manager loads the store by name and binds it in the repository. It then calls
 * init(RuntimeContext), create(), which opens the store's files and replays its script and log,
 * and open(), which brings the dataspaces online. close() shuts the store down.
 */
public class DataspaceStore implements Store {

    private static final long serialVersionUID = 7510262039846231571L;

    /** Name the store is registered under. */
    static final String STORE_NAME = "DataspaceStore";

    /** Directory of the store's files, below the runtime's directory, and the files' name. */
    static final String STORE_DIRECTORY = ".dscache";
    static final String STORE_FILE_NAME = "dtspace";

    /** Property that holds the state of the store in its properties file. */
    static final String STORE_STATE_PROPERTY = "dtspace.store_state";

    /** The name of the catalog of the store's dataspaces. */
    static final NameManager.ObjectName CATALOG_NAME =
        NameManager.newSystemObjectName("DATASPACE_STORE", SchemaObject.CATALOG);

    /** Property that holds the name that identifies the store in the logs of the runtime. */
    static final String UNIQUE_NAME_PROPERTY = "dtspace.unique_name";

    /** Whether SDS.SYSLDEF has the CREATED and MODIFIED columns. */
    public static boolean sysldefHasTimestamps;

    /** Numbers of the stores of this process. */
    private static int storeIdCount;

    private final String name = STORE_NAME;

    // parts of the store

    public transient NameManager nameManager;

    public transient SchemaManager schemaManager;

    public transient GranteeManager granteeManager;

    public transient UserManager userManager;

    /** The manager of the sessions of the store. */
    public transient SessionManager collectionSessionManager;

    /** The persistence of the store: its script, log, caches and backups. */
    public transient Logger dataspaceLogger;

    public transient DataspaceStoreProperties dataspaceStoreProperties;

    /**
     * The settings of the store, by name. They are kept with the store object in the repository
     * and in the store's properties file.
     */
    public Map<String, Object> properties = new HashMap<>();

    public transient LobManager lobManager;

    public transient FlobManager flobManager;

    public transient CheckpointManager checkpointManager;

    public transient TransactionManager txManager;

    public transient PersistentStoreCollectionDatabase persistentStoreCollection;

    public transient DataspaceQueryMemoryMonitor queryMemoryMonitor;

    public transient FutureFunctionManager futureFunctionManager;

    /** While the script is written, the log record of each of its statements, by position. */
    public transient Map<Integer, DDLRecordNode> logIndexBuilder;

    public transient boolean generateLogIndex;

    public transient Collation collation;

    public transient DataspaceStoreState storeState = DataspaceStoreState.SHUTDOWN;

    /** The directory of the store's files. */
    public transient String dataspaceLocation;

    // settings

    public transient int defaultIsolationLevel = 2;

    public transient boolean txConflictRollback;

    public transient int txConflictSpinLockTimeout;

    public transient boolean sqlEnforceNames;

    public transient boolean sqlEnforceRefs;

    public transient boolean sqlEnforceSize = true;

    public transient boolean sqlEnforceTypes;

    public transient boolean sqlEnforceTDCD = true;

    public transient boolean sqlEnforceTDCU = true;

    public transient boolean sqlTranslateTTI = true;

    public transient boolean sqlConcatNulls = true;

    public transient boolean sqlUniqueNulls = true;

    public transient boolean sqlConvertTruncate = true;

    public transient boolean sqlLongvarIsLob;

    public transient boolean sqlDoubleNaN = true;

    public transient int sqlAvgScale;

    public transient int sqlDefaultStringPrecision;

    public transient int resultMaxMemoryRows;

    private transient boolean isReferentialIntegrity = true;

    private transient boolean isReadOnly;

    private transient boolean isFilesReadOnly;

    private transient boolean isFilesInJar;

    private transient String path;

    private transient String uniqueName;

    private transient int storeId;

    private transient BaseStoreProperties urlProperties;

    private transient SysTablesManager sysTablesManager;

    private transient FullTextManager fullTextManager;

    private transient TimeZone timeZone;

    private transient Charset ccsid;

    private transient DataspaceLogger defaultLogger;

    /** The component loggers of the dataspaces, by dataspace name. */
    private transient Map<String, DataspaceLogger> loggers;

    /**
     * The record of one statement of the script: the object it defines, its dataspace and the
     * kind of log record. The script writer builds them into the index of the log.
     */
    public static class DDLRecordNode {

        public String objectName;

        public long dataspaceId;

        public long objectId;

        public LogRecordType type;

        public DDLRecordNode() {}
    }

    /**
     * Made by the dataspace manager through reflection; no runtime context is reached yet.
     */
    public DataspaceStore() {}

    /**
     * Returns the runtime context the stores of this process work in.
     */
    public static RuntimeContext getContext() {
        return DataspaceStoreManager.getRuntimeContext();
    }

    /**
     * Called by the dataspace manager, through reflection, once the store is bound: finds the
     * store's files below the runtime's directory.
     */
    void init(RuntimeContext context) {

        DataspaceStoreManager.setRuntimeContext(context);

        Object startupDir = context.getEnvironment().get("alvitra.runtime.startup.dir");

        if (startupDir == null || startupDir.toString().length() == 0) {
            startupDir = System.getProperty("alvitra.runtime.startup.dir",
                                            System.getProperty("user.dir"));
        }

        dataspaceLocation = new File(startupDir.toString(), STORE_DIRECTORY).getPath();
        path              = new File(dataspaceLocation, STORE_FILE_NAME).getPath();
        urlProperties     = new BaseStoreProperties();
        loggers           = new HashMap<>();
        storeState        = DataspaceStoreState.SHUTDOWN;   // transient: null when read back

        synchronized (DataspaceStore.class) {
            storeId = ++storeIdCount;
        }
    }

    // Store: life cycle

    /**
     * Opens the store: makes its parts, opens its files and replays the script and the log,
     * makes the system dataspaces and tables that are missing and starts the dataspaces that
     * were started. The dataspaces come online with open().
     */
    @Override
    public synchronized void create() throws DataspaceManagerException {

        if (storeState != DataspaceStoreState.SHUTDOWN) {
            return;
        }

        storeState = DataspaceStoreState.OPENING;

        try {
            new File(dataspaceLocation).mkdirs();

            properties                = loadProperties();
            nameManager               = new NameManager();
            granteeManager            = new GranteeManager(this);
            userManager               = new UserManager(this, granteeManager);
            schemaManager             = new SchemaManager(this);
            persistentStoreCollection = new PersistentStoreCollectionDatabase();
            collectionSessionManager  = new SessionManager(this);
            collation                 = new Collation();
            txManager                 = new TransactionManagerMV2PL(this);
            lobManager                = new LobManager(this);
            flobManager               = new FlobManager(this);
            sysTablesManager          = new SysTablesManager(this);
            dataspaceLogger           = new Logger(this);
            futureFunctionManager     = new FutureFunctionManager();

            lobManager.createSchema();
            flobManager.createSchema();

            dataspaceLogger.openPersistence();

            // the engine's dates (DataspaceDateTime) are in the default zone: the store's zone
            TimeZone.setDefault(getTimeZone());

            uniqueName = dataspaceStoreProperties.getStringProperty(UNIQUE_NAME_PROPERTY);

            if (uniqueName == null) {
                uniqueName = "DATASPACE" + Long.toHexString(System.currentTimeMillis())
                    .toUpperCase(java.util.Locale.ENGLISH);

                properties.put(UNIQUE_NAME_PROPERTY, uniqueName);
                persistStoreState();
            }

            lobManager.open();
            flobManager.open();

            fullTextManager   = new FullTextManager(this);
            checkpointManager = new CheckpointManager(this);

            Session session = collectionSessionManager.newSysSession();

            try {
                createSystemDataspaces(session);
                sysTablesManager.initialize(session);
                checkSysldef();
                initDataspaces(session);
                session.commit(false);
            } finally {
                session.close();
            }

            Trace.logInfo(this, "Dataspace store opened at '" + path + "'.");
        } catch (Throwable t) {
            storeState = DataspaceStoreState.SHUTDOWN;

            throw new DataspaceManagerException(2002, "Opening of dataspace store failed.", t);
        }
    }

    /**
     * Brings the dataspaces that were online back online, and starts the checkpoints and the
     * future functions. When the recovery log holds failures the store stays RECOVERY_FAILED.
     */
    @Override
    public synchronized void open() throws DataspaceManagerException {

        if (storeState != DataspaceStoreState.OPENING) {
            return;
        }

        try {
            dataspaceLogger.relinkRecoveryLogTable();

            Session session = collectionSessionManager.newSysSession();

            try {
                for (AbstractDataspace dataspace : getDataspaces()) {
                    if (dataspace.isOnline()) {
                        try {
                            dataspace.open(session);
                        } catch (Exception e) {
                            Trace.logError(this, "Opening of dataspace '" + dataspace.getName()
                                                 + "' failed: " + e.getMessage());
                        }
                    }
                }

                session.commit(false);
            } finally {
                session.close();
            }

            DataspaceSchema sds = schemaManager.findSchema(SqlInvariants.SDS_SCHEMA);

            if (sds != null) {
                futureFunctionManager.init(this, sds);
            }

            futureFunctionManager.open();
            checkpointManager.start();

            if (storeState != DataspaceStoreState.RECOVERY_FAILED) {
                storeState = DataspaceStoreState.ONLINE;
            }

            persistStoreState();
        } catch (Throwable t) {
            throw new DataspaceManagerException(2002, "Opening of dataspace store failed.", t);
        }
    }

    /**
     * Takes the dataspaces offline, closes every session and closes the store's files.
     */
    @Override
    public synchronized void close() throws DataspaceManagerException {

        if (storeState == DataspaceStoreState.SHUTDOWN) {
            return;
        }

        storeState = DataspaceStoreState.CLOSING;

        try {
            futureFunctionManager.close();

            Session session = collectionSessionManager.newSysSession();

            try {
                for (AbstractDataspace dataspace : getDataspaces()) {
                    try {
                        if (dataspace.getState() == ComponentState.STARTED) {
                            dataspace.close(session);
                        }

                        dataspace.destroy(session);
                    } catch (Exception e) {
                        Trace.logError(this, "Closing of dataspace '" + dataspace.getName()
                                             + "' failed: " + e.getMessage());
                    }
                }
            } finally {
                session.close();
            }

            collectionSessionManager.closeAllSessions(false);
            fullTextManager.closeAll();
            dataspaceLogger.closePersistence();
            lobManager.close();
            flobManager.close();
            collectionSessionManager.closeAllSessions(true);
        } catch (Throwable t) {
            throw new DataspaceManagerException(2002, "Closing of dataspace store failed.", t);
        } finally {
            storeState = DataspaceStoreState.SHUTDOWN;
        }

        Trace.logInfo(this, "Dataspace store closed.");
    }

    /**
     * Holds the writing of the log, for a backup of the files; returns the latch that opens
     * when the log is held, or null.
     */
    @Override
    public CountDownLatch lock() throws DataspaceManagerException {
        return dataspaceLogger.lock();
    }

    @Override
    public void unlock() throws DataspaceManagerException {
        dataspaceLogger.unlock();
    }

    /**
     * Makes the system dataspace SDS, with its table of definitions, the replication
     * dataspace RDS and the scheduler's dataspace SCH when they do not exist.
     */
    private void createSystemDataspaces(Session session) {

        String owner = getSystemOwnerName();

        for (String dataspace : new String[] {
            SqlInvariants.SDS_SCHEMA, SqlInvariants.RDS_SCHEMA, "SCH"
        }) {
            if (schemaManager.findSchema(dataspace) == null) {
                execute(session, getCreateDataspaceSQL(dataspace, DataspaceType.TSPACE,
                                                       EventScope.OBSERVABLE, owner, true));
            }
        }

        if (schemaManager.findSchemaObject("SYSLDEF", SqlInvariants.SDS_SCHEMA,
                                           SchemaObject.COLLECTION) == null) {
            execute(session,
                    "create persistent table SDS.SYSLDEF (COMPONENT_TYPE varchar(255), "
                    + "COMPONENT_NAME varchar(255), ENTITY_TYPE varchar(255), "
                    + "ENTITY_NAME varchar(255), DEFINITION varchar(16777216), "
                    + "CREATED timestamp, MODIFIED timestamp)");
        }

        // the statements the recovery of the log could not run, as Log writes them to .err
        if (schemaManager.findSchemaObject("RECOVERY_LOG", SqlInvariants.SDS_SCHEMA,
                                           SchemaObject.COLLECTION) == null) {
            execute(session,
                    "create file table SDS.RECOVERY_LOG (STATEMENT_ID bigint, "
                    + "DATASPACE varchar(255), STATEMENT varchar(16777216), "
                    + "ERROR varchar(16777216))");
            execute(session,
                    "link file table SDS.RECOVERY_LOG source '" + STORE_DIRECTORY + "/"
                    + STORE_FILE_NAME + Logger.errorSqlFileExtension + "'");
        }

        // the registry of the replication sources and replicas of the node
        String replicationEntity = "(DATASPACE_TYPE varchar(255), DATASPACE_NAME varchar(255), "
                                   + "NAME varchar(255), VERSION integer, REPLICATION_ID bigint)";
        String[][] replicationTables = {
            {"REPLICATION_SOURCES", replicationEntity},
            {"REPLICAS", replicationEntity},
            {"SOURCE_REPLICAS", "(SOURCE_DATASPACE_TYPE varchar(255), "
                                + "SOURCE_DATASPACE_NAME varchar(255), SOURCE_NAME varchar(255), "
                                + "REPLICA_NODE varchar(255), REPLICA_DATASPACE_TYPE varchar(255), "
                                + "REPLICA_DATASPACE_NAME varchar(255), REPLICA_NAME varchar(255), "
                                + "STATE varchar(255), REPLICATION_ID bigint, "
                                + "LAST_MODIFIED timestamp, PRIMARY_KEY integer array)"}
        };

        for (String[] table : replicationTables) {
            if (schemaManager.findSchemaObject(table[0], SqlInvariants.RDS_SCHEMA,
                                               SchemaObject.COLLECTION) == null) {
                execute(session, "create persistent table RDS." + table[0] + " " + table[1]);
            }
        }
    }

    private void checkSysldef() {

        SchemaObject object = schemaManager.findSchemaObject("SYSLDEF", SqlInvariants.SDS_SCHEMA,
                              SchemaObject.TABLE);

        sysldefHasTimestamps = object instanceof Table
                               && ((Table) object).findColumn("CREATED") >= 0;
    }

    /**
     * Starts the dataspaces that were started when the store closed.
     */
    private void initDataspaces(Session session) {

        for (AbstractDataspace dataspace : getDataspaces()) {
            if (dataspace.isStarted()) {
                try {
                    dataspace.init(session);
                } catch (Exception e) {
                    Trace.logError(this, "Starting of dataspace '" + dataspace.getName()
                                         + "' failed: " + e.getMessage());
                }
            }
        }
    }

    private static void execute(Session session, String sql) {

        Result result = session.executeDirectStatement(sql);

        if (result.isError()) {
            throw new DataspaceException(result);
        }
    }

    /**
     * Returns the name of the runtime's security principal, the owner of the system dataspaces.
     */
    private String getSystemOwnerName() {

        try {
            return getContext().getDeploymentDescriptor().getSecurityPrincipal();
        } catch (Exception e) {
            return UserManager.SYSTEM_USER_NAME;
        }
    }

    // Store: dataspaces

    @Override
    public DataspaceComponent createDataspace(DataspaceType dataspaceType, String dataspaceId,
            EventScope scope, User behalfUser,
            String description) throws DataspaceManagerException {
        return createDataspace(dataspaceType, dataspaceId, scope, null, true, behalfUser,
                               description);
    }

    /**
     * Creates a dataspace on behalf of the user, who becomes its owner. With an origin, the
     * objects of the origin dataspace are made in the new one too, without their data. With
     * openNew the dataspace is started and brought online at once.
     */
    @Override
    public DataspaceComponent createDataspace(DataspaceType dataspaceType, String dataspaceId,
            EventScope scope, String originId, boolean openNew, User behalfUser,
            String description) throws DataspaceManagerException {

        checkOnline();

        if (schemaManager.findSchema(dataspaceId) != null) {
            throw new DataspaceManagerException(2012, "Dataspace '" + dataspaceId
                                                + "' already exists.");
        }

        DataspaceSchema origin = null;

        if (originId != null) {
            origin = schemaManager.findSchema(originId);

            if (origin == null) {
                throw new DataspaceManagerException(2011, "Dataspace '" + originId
                                                    + "' does not exist.");
            }
        }

        Session session = connect(behalfUser);

        try {
            UserWrapper owner = session.getUser();

            session.setAutoCommit(false);
            execute(session, getCreateDataspaceSQL(NameManager.quoteNameIfNeeded(dataspaceId),
                    dataspaceType, scope == null ? EventScope.LOCAL
                                                 : scope, owner.getObjectName().statementName,
                    openNew));

            if (origin != null) {
                copyDataspaceObjects(session, origin, dataspaceId);
            }

            session.commit(false);
        } catch (Exception e) {
            session.rollback(false);

            throw new DataspaceManagerException(2002, "Creation of dataspace '" + dataspaceId
                                                + "' failed.", e);
        } finally {
            session.close();
        }

        DataspaceComponent dataspace = lookup(dataspaceId);
        DataspaceLogger    logger    = loggers.get(dataspaceId);

        if (dataspace instanceof AbstractDataspace && logger != null) {
            ((AbstractDataspace) dataspace).setLogger(logger);
        }

        if (dataspace instanceof AbstractDataspace && openNew) {
            Session openSession = collectionSessionManager.newSysSession();

            try {
                ((AbstractDataspace) dataspace).open(openSession);
            } catch (Exception e) {
                throw new DataspaceManagerException(2002, "Dataspace '" + dataspaceId
                                                    + "' was created but could not be opened.",
                                                    e);
            } finally {
                openSession.close();
            }
        }

        return dataspace;
    }

    /**
     * Makes in the new dataspace the objects of the origin, in the order they depend on each
     * other. Collections do not load the data of the origin.
     */
    private void copyDataspaceObjects(Session session, DataspaceSchema origin, String newName) {

        int[] types = {
            SchemaObject.SEQUENCE, SchemaObject.SERVER, SchemaObject.FACETS, SchemaObject.ASPECTS,
            SchemaObject.KNODE_TYPE, SchemaObject.KLINK_TYPE, SchemaObject.KGRAPH_TYPE,
            SchemaObject.COLLECTION, SchemaObject.TEXT_INDEX, SchemaObject.TIMER,
            SchemaObject.FUNCTION, SchemaObject.PROCEDURE, SchemaObject.ACTOR,
            SchemaObject.REFERENCE_LINK
        };
        String quotedName = NameManager.quoteNameIfNeeded(newName);

        session.isCreatingDataspaceLike = true;

        try {
            session.setDataspace(newName);

            for (int type : types) {
                Iterator it = schemaManager.dataspaceObjectIterator(origin.getName(), type);

                while (it.hasNext()) {
                    SchemaObject object = (SchemaObject) it.next();
                    String       sql    = object.getSQLInSchema(quotedName);

                    if (sql != null) {
                        execute(session, sql);
                    }
                }
            }
        } finally {
            session.isCreatingDataspaceLike = false;
        }
    }

    private static String getCreateDataspaceSQL(String name, DataspaceType type, EventScope scope,
            String owner, boolean online) {

        StringBuilder sb = new StringBuilder(128);

        sb.append("CREATE DATASPACE ").append(name);
        sb.append(" TYPE ").append(type.name());
        sb.append(" EVENT SCOPE ").append(scope.name());
        sb.append(" AUTHORIZATION ").append(owner);
        sb.append(online ? " START ONLINE"
                         : " STOP OFFLINE");
        sb.append(" CREATED TIMESTAMP ").append(System.currentTimeMillis());

        return sb.toString();
    }

    /**
     * Drops a dataspace on behalf of the user.
     *
     * @param cascade whether the objects of the dataspace are dropped with it; otherwise a
     *                dataspace that still holds objects is not dropped
     * @param force   whether a dataspace that is online is dropped too
     */
    @Override
    public void dropDataspace(String dataspaceId, User behalfUser, boolean cascade,
                              boolean force) throws DataspaceManagerException {

        checkOnline();

        DataspaceSchema schema = schemaManager.findSchema(dataspaceId);

        if (schema == null) {
            throw new DataspaceManagerException(2011, "Dataspace '" + dataspaceId
                                                + "' does not exist.");
        }

        if (schema instanceof AbstractDataspace
                && ((AbstractDataspace) schema).getState() == ComponentState.STARTED
                && !force) {
            throw new DataspaceManagerException(2014, "Dataspace '" + dataspaceId
                                                + "' is online. Take it offline first.");
        }

        Session session = connect(behalfUser);

        try {
            if (schema instanceof AbstractDataspace) {
                AbstractDataspace dataspace = (AbstractDataspace) schema;

                if (dataspace.getState() == ComponentState.STARTED) {
                    dataspace.close(session);
                }

                if (dataspace.getState() != ComponentState.DESTROYED
                        && dataspace.getState() != ComponentState.NOT_INITIALIZED) {
                    dataspace.destroy(session);
                }
            }

            execute(session, "DROP DATASPACE " + schema.getObjectName().statementName
                             + (cascade ? " CASCADE"
                                        : ""));
            granteeManager.removeDbObject(schema.getObjectName());
            loggers.remove(dataspaceId);
        } catch (Exception e) {
            throw new DataspaceManagerException(2002, "Dropping of dataspace '" + dataspaceId
                                                + "' failed.", e);
        } finally {
            session.close();
        }
    }

    @Override
    public DataspaceComponent lookup(String dataspaceId) {

        if (schemaManager == null) {
            return null;
        }

        DataspaceSchema schema = schemaManager.findSchema(dataspaceId);

        return schema instanceof AbstractDataspace ? (AbstractDataspace) schema
                                                   : null;
    }

    @Override
    public DataspaceComponent[] getDataspaceComponents() {

        List<AbstractDataspace> dataspaces = getDataspaces();

        return dataspaces.toArray(new DataspaceComponent[0]);
    }

    /**
     * Returns the dataspaces of the store, the LOB dataspaces left out.
     */
    private List<AbstractDataspace> getDataspaces() {

        List<AbstractDataspace> list = new ArrayList<>();

        if (schemaManager == null) {
            return list;
        }

        for (DataspaceSchema schema : schemaManager.getAllSchemas()) {
            if (schema instanceof AbstractDataspace
                    && !SqlInvariants.isLobsSchemaName(schema.getName())) {
                list.add((AbstractDataspace) schema);
            }
        }

        return list;
    }

    @Override
    public void initDataspace(String dataspaceId, String behalfUserName) {
        changeDataspaceState(dataspaceId, behalfUserName, 0);
    }

    @Override
    public void openDataspace(String dataspaceId, String behalfUserName) {
        changeDataspaceState(dataspaceId, behalfUserName, 1);
    }

    @Override
    public void closeDataspace(String dataspaceId, String behalfUserName) {
        changeDataspaceState(dataspaceId, behalfUserName, 2);
    }

    @Override
    public void destroyDataspace(String dataspaceId, String behalfUserName) {
        changeDataspaceState(dataspaceId, behalfUserName, 3);
    }

    /**
     * Starts (0), brings online (1), takes offline (2) or stops (3) the dataspace, on behalf of a
     * user who may change it, and keeps the new state for the next opening of the store.
     */
    private void changeDataspaceState(String dataspaceId, String behalfUserName, int action) {

        AbstractDataspace dataspace = (AbstractDataspace) lookup(dataspaceId);

        if (dataspace == null) {
            throw new DataspaceException("Dataspace '" + dataspaceId + "' does not exist.");
        }

        UserWrapper user = userManager.get(behalfUserName);

        user.checkSchemaUpdateOrGrantRights(dataspace.getName());

        Session session = collectionSessionManager.newSession(this, user, false, true);

        try {
            switch (action) {

                case 0 :
                    dataspace.init(session);
                    dataspace.setStarted(true);
                    break;

                case 1 :
                    dataspace.open(session);
                    dataspace.setOnline(true);
                    break;

                case 2 :
                    dataspace.close(session);
                    dataspace.setOnline(false);
                    break;

                default :
                    dataspace.destroy(session);
                    dataspace.setStarted(false);
                    break;
            }

            schemaManager.setSchemaChangeTimestamp();
        } finally {
            session.close();
        }
    }

    private void checkOnline() throws DataspaceManagerException {

        if (storeState == DataspaceStoreState.SHUTDOWN
                || storeState == DataspaceStoreState.CLOSING) {
            throw new DataspaceManagerException(2007, "Dataspace store is not open.");
        }
    }

    // Store: sessions and connections

    /**
     * Opens a session of the fabric user; a null user is the store's system user.
     */
    public Session connect(User user) {

        UserWrapper wrapper = userManager.get(user);

        return collectionSessionManager.newSession(this, wrapper, false, true);
    }

    /**
     * Returns a JDBC connection to the dataspace for the user of the invoking session.
     */
    @Override
    public Connection getJDBCConnection(String dataspaceId,
                                        String invokingSessionId) throws SQLException {

        Session invoking = null;

        try {
            invoking = collectionSessionManager.getSession(Long.parseLong(invokingSessionId));
        } catch (NumberFormatException e) {}

        if (invoking == null) {
            throw new SQLException("Session '" + invokingSessionId + "' does not exist.");
        }

        Session session = collectionSessionManager.newSession(this, invoking.getUser(), false,
                              true);

        return newJDBCConnection(session, dataspaceId);
    }

    /**
     * Returns a JDBC connection to the dataspace for the user of the security context.
     */
    @Override
    public Connection getJDBCConnection(String dataspaceId,
                                        SecurityContext securityContext) throws SQLException {
        return getJDBCConnection(dataspaceId, securityContext, null);
    }

    /**
     * Returns a JDBC connection to the dataspace for the user of the security context, with the
     * connection properties given: requestTimeout and defaultFetchSize.
     */
    @Override
    public Connection getJDBCConnection(String dataspaceId, SecurityContext securityContext,
            BaseStoreProperties baseStoreProperties) throws SQLException {

        User user = securityContext == null ? null
                                            : securityContext.getUser();

        if (user == null) {
            throw new SQLException("The security context has no user.");
        }

        Session session;

        try {
            session = connect(user);
        } catch (DataspaceException e) {
            throw new SQLException(e.getMessage(), e);
        }

        if (baseStoreProperties != null) {
            String timeout = baseStoreProperties.getProperty(DataspaceUrlProperties.requestTimeout);
            String fetch = baseStoreProperties.getProperty(DataspaceUrlProperties.defaultFetchSize);

            try {
                if (timeout != null) {
                    session.setRequestTimeout(Long.parseLong(timeout));
                }

                if (fetch != null) {
                    session.setFetchSize(Integer.parseInt(fetch));
                }
            } catch (NumberFormatException e) {
                session.close();

                throw new SQLException("Invalid connection property: " + e.getMessage());
            }
        }

        return newJDBCConnection(session, dataspaceId);
    }

    private Connection newJDBCConnection(Session session, String dataspaceId) throws SQLException {

        try {
            if (dataspaceId != null) {
                session.setDataspace(dataspaceId);
            }

            return new JDBCConnection(session);
        } catch (DataspaceException e) {
            session.close();

            throw new SQLException(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
        }
    }

    /**
     * Returns what the sessions that wait for other sessions show.
     */
    @Override
    public List<DataspaceSessionInfo> getBlockedSessions() {

        List<DataspaceSessionInfo> list = new ArrayList<>();

        if (collectionSessionManager == null) {
            return list;
        }

        for (Session session : collectionSessionManager.getAllSessions()) {
            if (session.isBlocked()) {
                list.add(session.getSessionInfo());
            }
        }

        return list;
    }

    // Store: description

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SemanticType getSemanticType() {

        SemanticType type = TypeFactory.createSemanticType(name, DataspaceStore.class);

        type.setDescription("Dataspace Store.");

        return type;
    }

    @Override
    public long getSerialVersionUID() {
        return serialVersionUID;
    }

    @Override
    public Object clone() {

        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getVendorString() {
        return "Alvitra Dataspace Store " + Version.getVersion();
    }

    /**
     * Returns the types of dataspace the store can create.
     */
    @Override
    public List<String> getSupportedDataspaceModels() {

        List<String> list = new ArrayList<>();

        list.add(DataspaceType.TSPACE.name());
        list.add(DataspaceType.QSPACE.name());
        list.add(DataspaceType.FSPACE.name());
        list.add(DataspaceType.CSPACE.name());

        return list;
    }

    // Store: semantic types

    /**
     * Returns the names of the objects that use the semantic type: tables, functions, actors
     * and triggers.
     */
    @Override
    public HashSet<NameManager.ObjectName> getSemanticTypeReferences(SemanticType semanticType) {

        HashSet<NameManager.ObjectName> set  = new HashSet<>();
        Type                            type = findSemanticSQLType(semanticType.getTypeName());

        if (type == null) {
            return set;
        }

        OrderedHashSet references = schemaManager.getReferencesTo(type.getObjectName());

        for (int i = 0; i < references.size(); i++) {
            NameManager.ObjectName reference = (NameManager.ObjectName) references.get(i);

            set.add(reference.parent != null && reference.type == SchemaObject.COLUMN
                    ? reference.parent
                    : reference);
        }

        return set;
    }

    /**
     * Makes the semantic type usable as a type of the dataspaces: a distinct type of the
     * catalog dataspace whose values are objects of the type's class.
     */
    @Override
    public void addSemanticType(SemanticType semanticType) {

        if (schemaManager == null || findSemanticSQLType(semanticType.getTypeName()) != null) {
            return;
        }

        Class<?> typeClass;

        try {
            typeClass = ClassUtils.loadClass(semanticType.getClassName(),
                                             getContext().getSystemClassLoaderChain());
        } catch (Exception e) {
            Trace.logError(this, "Semantic type '" + semanticType.getTypeName()
                                 + "' is not added to the dataspaces: " + e.getMessage());

            return;
        }

        NameManager.ObjectName typeName = nameManager.newObjectName(semanticType.getTypeName(),
                                          true, SchemaObject.TYPE);

        typeName.schema = SqlInvariants.SYS_SCHEMA_NAME;

        OtherType type = new OtherType(semanticType.getTypeName(), typeClass);

        type.userTypeModifier = new UserTypeModifier(typeName, SchemaObject.TYPE, type);

        schemaManager.addSchemaObject(type);
    }

    /**
     * Removes the distinct type of the semantic type, when no object uses it.
     */
    @Override
    public void removeSemanticType(String semanticTypeName) {

        if (schemaManager == null) {
            return;
        }

        Type type = findSemanticSQLType(semanticTypeName);

        if (type == null) {
            return;
        }

        if (!schemaManager.getReferencesTo(type.getObjectName()).isEmpty()) {
            throw new DataspaceException("Semantic type '" + semanticTypeName
                                         + "' is used by dataspace objects.");
        }

        schemaManager.removeSchemaObject(type.getObjectName());
    }

    /**
     * Checks that the semantic types fit the dataspaces: types to add must not clash with a
     * distinct type of another class, and types to remove must not be used by any object.
     */
    @Override
    public void checkSemanticTypes(List<SemanticType> semanticTypes, boolean onAdd) {

        if (schemaManager == null) {
            return;
        }

        for (SemanticType semanticType : semanticTypes) {
            Type type = findSemanticSQLType(semanticType.getTypeName());

            if (type == null) {
                continue;
            }

            if (onAdd) {
                if (type instanceof OtherType && semanticType.getClassName() != null
                        && !semanticType.getClassName().equals(
                            ((OtherType) type).getInternalClass(null).getName())) {
                    throw new DataspaceException("Semantic type '" + semanticType.getTypeName()
                                                 + "' does not match the type of the dataspaces.");
                }
            } else if (!getSemanticTypeReferences(semanticType).isEmpty()) {
                throw new DataspaceException("Semantic type '" + semanticType.getTypeName()
                                             + "' is used by dataspace objects.");
            }
        }
    }

    private Type findSemanticSQLType(String typeName) {

        SchemaObject object = schemaManager.findSchemaObject(typeName, SqlInvariants.SYS_SCHEMA,
                              SchemaObject.TYPE);

        return object instanceof Type ? (Type) object
                                      : null;
    }

    // Store: loggers, time zone and charset

    /**
     * Gives the dataspace its component logger.
     */
    @Override
    public void setLogger(String dataspaceId, DataspaceLogger dataspaceLogger) {

        loggers.put(dataspaceId, dataspaceLogger);

        DataspaceComponent dataspace = lookup(dataspaceId);

        if (dataspace instanceof AbstractDataspace) {
            ((AbstractDataspace) dataspace).setLogger(dataspaceLogger);
        }
    }

    @Override
    public void setDefaultLogger(DataspaceLogger dataspaceLogger) {
        this.defaultLogger = dataspaceLogger;
    }

    @Override
    public DataspaceLogger getDefaultLogger() {
        return defaultLogger;
    }

    /**
     * Returns the time zone of the store: the one set, else the one of its properties, else the
     * zone of the runtime.
     */
    @Override
    public TimeZone getTimeZone() {

        if (timeZone == null) {
            String id = dataspaceStoreProperties == null ? null
                                                         : dataspaceStoreProperties
                                                             .getStringProperty("dtspace.timezone");

            timeZone = id == null || "default".equalsIgnoreCase(id) ? TimeZone.getDefault()
                                                                    : TimeZone.getTimeZone(id);
        }

        return timeZone;
    }

    /**
     * Sets the time zone of the store, which is also the default zone of the runtime, and keeps
     * it in the store's properties.
     */
    @Override
    public void setTimeZone(TimeZone timeZone) {

        this.timeZone = timeZone;

        TimeZone.setDefault(timeZone);

        if (properties != null && dataspaceStoreProperties != null) {
            properties.put("dtspace.timezone", timeZone.getID());
            persistStoreState();
        }
    }

    @Override
    public Charset getCCSID() {

        if (ccsid == null) {
            String name = dataspaceStoreProperties == null ? null
                                                           : dataspaceStoreProperties
                                                               .getStringProperty("file.ccsid");

            ccsid = Charset.forName(name == null ? DataspaceStoreProperties.getDefaultCCSID()
                                                 : name);
        }

        return ccsid;
    }

    /**
     * Sets the charset of the store's text files and keeps it in the store's properties.
     */
    public void setCCSID(String ccsidName) {

        Charset charset;

        try {
            charset = Charset.forName(ccsidName);
        } catch (Exception e) {
            throw new DataspaceException("Unknown charset '" + ccsidName + "'.");
        }

        this.ccsid = charset;

        properties.put("file.ccsid", charset.name());
        persistStoreState();
    }

    // state of the store

    @Override
    public DataspaceStoreState getStoreState() {
        return storeState;
    }

    public void setStoreState(DataspaceStoreState state) {
        this.storeState = state;
    }

    /**
     * Writes the state of the store and its settings to its properties file.
     */
    public synchronized void persistStoreState() {

        if (dataspaceStoreProperties == null || isFilesReadOnly) {
            return;
        }

        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            dataspaceStoreProperties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }

        dataspaceStoreProperties.setProperty(STORE_STATE_PROPERTY, storeState.name());

        try {
            dataspaceStoreProperties.save();
        } catch (Exception e) {
            Trace.logError(this, "Unable to save the properties of the dataspace store: "
                                 + e.getMessage());
        }
    }

    /**
     * Reads the settings kept with the store object, then those persisted in the store's
     * properties file, if there is one.
     */
    private Map<String, Object> loadProperties() {

        Map<String, Object> map  = new HashMap<>();
        File                file = new File(path + ".properties");

        if (properties != null) {
            map.putAll(properties);
        }

        if (file.exists()) {
            Properties persisted = new Properties();

            try (InputStream in = new FileInputStream(file)) {
                persisted.load(in);
            } catch (IOException e) {
                Trace.logError(this, "Unable to read the properties of the dataspace store: "
                                     + e.getMessage());
            }

            for (String key : persisted.stringPropertyNames()) {
                map.put(key, persisted.getProperty(key));
            }
        }

        return map;
    }

    /**
     * Adds a row for each property of the state of the store.
     */
    public void exposeDataspaceStoreState(RowSetNavigatorClient navigator) {

        navigator.add(new Object[] {"State", String.valueOf(storeState)});
        navigator.add(new Object[] {"Path", path});
        navigator.add(new Object[] {"Unique Name", String.valueOf(uniqueName)});
        navigator.add(new Object[] {"Files Read Only", String.valueOf(isFilesReadOnly)});
        navigator.add(new Object[] {"Dataspaces", String.valueOf(getDataspaces().size())});
        navigator.add(new Object[] {"Sessions",
                                    String.valueOf(collectionSessionManager.getAllSessions().length)});
        navigator.add(new Object[] {"Blocked Sessions",
                                    String.valueOf(getBlockedSessions().size())});
        navigator.add(new Object[] {"Log Size", String.valueOf(dataspaceLogger.getLogSize())});
        navigator.add(new Object[] {"Recovery Log Size",
                                    String.valueOf(dataspaceLogger.getRecoveryLogSize())});
        navigator.add(new Object[] {"Time Zone", getTimeZone().getID()});
        navigator.add(new Object[] {"CCSID", getCCSID().name()});
    }

    /**
     * Checks the collections of every dataspace; with LOBs their LOB values are checked too.
     */
    public void validate(boolean withLobs) {

        for (AbstractDataspace dataspace : getDataspaces()) {
            dataspace.validate(withLobs);
        }
    }

    /**
     * Returns the statements that make the store again: the roles and rights and the objects of
     * the dataspaces, one statement a row.
     */
    public Result getScript(boolean indexRoots) {

        Result                result    = Result.newSingleColumnResult("COMMAND");
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();

        result.setNavigator(navigator);

        for (String sql : granteeManager.getSQLArray()) {
            navigator.add(new Object[] {sql});
        }

        int granteeLines = navigator.getSize();

        for (String sql : schemaManager.getSQLArray()) {
            navigator.add(new Object[] {sql});
        }

        // the schema manager keys the log records by the rows of its own statements
        if (logIndexBuilder != null && granteeLines > 0) {
            Map<Integer, DDLRecordNode> records = new HashMap<>(logIndexBuilder);

            logIndexBuilder.clear();

            for (Map.Entry<Integer, DDLRecordNode> entry : records.entrySet()) {
                logIndexBuilder.put(entry.getKey() + granteeLines, entry.getValue());
            }
        }

        return result;
    }

    // files

    public String getPath() {
        return path;
    }

    /**
     * Returns the model of the store's files: one of the DataspaceURL constants.
     */
    public String getModel() {
        return DataspaceURL.S_FILE;
    }

    public BaseStoreProperties getURLProperties() {
        return urlProperties;
    }

    @Override
    public DataspaceStoreProperties getProperties() {
        return dataspaceStoreProperties;
    }

    public DataspaceStoreProperties getDataspaceStoreProperties() {
        return dataspaceStoreProperties;
    }

    public void setDBModified(StoreFilesState state) {

        if (dataspaceStoreProperties != null) {
            dataspaceStoreProperties.setDBModified(state);
        }
    }

    public boolean isFilesReadOnly() {
        return isFilesReadOnly;
    }

    public void setFilesReadOnly() {
        isFilesReadOnly = true;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly() {
        isReadOnly      = true;
        isFilesReadOnly = true;
    }

    public boolean isFilesInJar() {
        return isFilesInJar;
    }

    /**
     * Returns the name of the store that identifies it in the logs of the runtime.
     */
    public String getUniqueName() {
        return uniqueName;
    }

    public int getStoreId() {
        return storeId;
    }

    /**
     * Returns the name of the catalog the dataspaces of the store belong to.
     */
    public NameManager.ObjectName getCatalogName() {
        return CATALOG_NAME;
    }

    /**
     * Returns the settings of the store a client needs, as "key=value" pairs separated by ";".
     */
    public String getClientPropertiesAsString() {
        return "jdbc.translate_tti_types=" + sqlTranslateTTI;
    }

    // parts

    public SessionManager getSessionManager() {
        return collectionSessionManager;
    }

    public CheckpointManager getCheckpointManager() {
        return checkpointManager;
    }

    public SysTablesManager getSysTablesManager() {
        return sysTablesManager;
    }

    public FullTextManager getFullTextManager() {
        return fullTextManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public GranteeManager getGranteeManager() {
        return granteeManager;
    }

    // events of the dataspaces

    /**
     * Tells whether an event trigger of the dataspace acts on the event.
     */
    public boolean existsActionableEvent(Session session, String dataspaceName, String eventId) {
        return listActionableEvents(session, dataspaceName).contains(eventId);
    }

    /**
     * Returns the ids of the events the event triggers of the dataspace act on.
     */
    public List<String> listActionableEvents(Session session, String dataspaceName) {

        List<String> list = new ArrayList<>();
        Iterator     it   = schemaManager.dataspaceObjectIterator(dataspaceName,
                                SchemaObject.TRIGGER);

        while (it.hasNext()) {
            Object trigger = it.next();

            if (trigger instanceof EventTriggerDefSQL) {
                String eventId =
                    ((EventTriggerDefSQL) trigger).getTriggerDefinition().getActionableEventId();

                if (eventId != null && !list.contains(eventId)) {
                    list.add(eventId);
                }
            }
        }

        return list;
    }

    /**
     * Tells whether the dataspace raises advisories: the advisories of its state.
     */
    public boolean hasAdvisories(Session session, String dataspaceName) {
        return schemaManager.findSchema(dataspaceName) != null
               && !StateAdvisories.getStateAdvisoryDefinitions().isEmpty();
    }

    // settings

    public boolean isReferentialIntegrity() {
        return isReferentialIntegrity;
    }

    public void setReferentialIntegrity(boolean ref) {
        isReferentialIntegrity = ref;
    }

    public void setResultMaxMemoryRows(int size) {
        resultMaxMemoryRows = size;
    }

    public void setStrictNames(boolean mode) {
        sqlEnforceNames = mode;
    }

    public void setStrictColumnSize(boolean mode) {
        sqlEnforceSize = mode;
    }

    public void setStrictTypes(boolean mode) {
        sqlEnforceTypes = mode;
    }

    public void setStrictReferences(boolean mode) {
        sqlEnforceRefs = mode;
    }

    public void setStrictTDCD(boolean mode) {
        sqlEnforceTDCD = mode;
    }

    public void setStrictTDCU(boolean mode) {
        sqlEnforceTDCU = mode;
    }

    public void setTranslateTTI(boolean mode) {
        sqlTranslateTTI = mode;
    }

    public void setConcatNulls(boolean mode) {
        sqlConcatNulls = mode;
    }

    public void setUniqueNulls(boolean mode) {
        sqlUniqueNulls = mode;
    }

    public void setConvertTrunc(boolean mode) {
        sqlConvertTruncate = mode;
    }

    public void setAvgScale(int scale) {
        sqlAvgScale = scale;
    }

    public void setDoubleNaN(boolean mode) {
        sqlDoubleNaN = mode;
    }

    public void setLongVarIsLob(boolean mode) {
        sqlLongvarIsLob = mode;
    }

    public void setDefaultStringPrecision(int precision) {
        sqlDefaultStringPrecision = precision;
    }
}
