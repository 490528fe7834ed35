/*
 * Keeps a snapshot table that is filled from events of one MapEvent or RowEvent prototype and can
 * be saved to and reloaded from a snapshot directory. compile builds the columns from a file
 * descriptor, from the row event prototype or from the explicit definition, then calls open when
 * the store is already started. open reloads data from disk once, starts the periodic autosave
 * and, if the started flag is set, creates the event consumer. close stops both. Each event
 * reaches onEvent, which turns it into a row that is appended or, on a constraint conflict,
 * written over the conflicting row. internalSession is guarded by internalSessionMutex, and
 * autosaveLock keeps disk saves and directory copies from overlapping.
 */
package com.alvitra.ds.schema.collection.tspace.table;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.snapshot.IndexSnapshot;
import com.alvitra.ds.persist.snapshot.RowSnapshot;
import com.alvitra.ds.persist.snapshot.RowStoreSnapshot;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.SnapshotDataspaceTable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.stable.index.SIndex;
import com.alvitra.ds.stable.table.StorageManager;
import com.alvitra.ds.stable.table.TableMetadata;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorRecord;
import com.alvitra.lib.file.FileDescriptorRepositoryUtils;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventSelectorFormatException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.slex.file.SLFileSessionContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Snapshot Collection - Snapshot Table automatically updated when it is Started.
 */
public class SnapshotCollection extends TableCollection implements FabricEventListener {

    /**
     * Repository name of the file descriptor; when set, compile takes the columns from its single
     * record and getSQL writes the FROM FILE DESCRIPTOR form instead of the regular DDL.
     */
    private String fileDescriptorName;
    /**
     * Cache filled by getFileDescriptor after the first successful repository lookup; a failed
     * lookup leaves it null, so the next call looks it up again.
     */
    private FileDescriptor fileDescriptor;
    private boolean fromExistingTable = false;
    /**
     * Event prototype id; when non-null, compile checks the prototype against the table, and
     * getSQL and the properties report the consumer settings.
     */
    private String constrainedEventId;
    private boolean asyncConsumer;
    private EventScope eventScope = EventScope.INHERITED;
    private String eventWhenClause;
    private List<String> primaryKeyColumns;
    /**
     * Desired consumer state kept in the DDL; open and startAutosaveAndConsumer create the
     * consumer only when it is true, and start/stop change it.
     */
    private boolean started = false;

    /**
     * Non-null from a successful doStart until doStop drops it; doStart creates nothing while it
     * is set, so repeated start calls do not register a second consumer.
     */
    private EventConsumer consumer;
    /**
     * Filled by compileInternalStatements with one placeholder per table column; only
     * insertWithStatement reads it.
     */
    private Statement insertStatement;
    /**
     * Created on demand by onEvent and closed by doStop; both happen while holding
     * internalSessionMutex, so an insert in progress is never cut off by a close.
     */
    private Session internalSession;
    private final Object internalSessionMutex = new Object();

    private boolean isLinked = false;
    private String linkFilepath = null;
    private boolean linkToDelimited = false;
    /**
     * When set, onAggregateOthers reports this error instead of any snapshot or autosave problem.
     */
    private Exception linkException = null;
    /**
     * Last failure of a load or an autosave run; a successful autosave clears it, and the
     * properties show its full stack trace.
     */
    private Exception snapshotException = null;
    private String snapshotDirectory;
    /**
     * An interval of 0 or less turns autosave off; a positive value needs
     * autosaveIntervalTimeUnit, because startAutosave calls name() on it.
     */
    private long autosaveInterval;
    private TimeUnit autosaveIntervalTimeUnit;
    /**
     * Passed to materializeTo on autosave, and on manual saves only when they target
     * snapshotDirectory.
     */
    private int autosaveGeneration;
    /**
     * Milliseconds of the last successful autosave; 0 until then, which the properties show as
     * n/a.
     */
    private long lastAutosaveTime;
    /**
     * Non-null while autosave is scheduled; onAggregateOthers treats null with a positive interval
     * on an online dataspace as a stopped autosave.
     */
    private ScheduledExecutorService autosaveScheduledExecutor;
    /**
     * Public so that copyDataToAnotherCollection called on another instance can take it too; held
     * during every autosave write and every directory copy.
     */
    public final ReentrantLock autosaveLock = new ReentrantLock();
    /**
     * Set only at the end of a load that did not throw; open skips reloading while it is true, and
     * close clears it so the next open reads the disk again.
     */
    private boolean wasSuccessfullyLoaded = false;

    /**
     * Construct Snapshot Table.
     *
     * @param dataspace Dataspace.
     * @param name Collection Name.
     * @param memoryModel Memory Model.
     */
    public SnapshotCollection(DataspaceStore dataspace, NameManager.ObjectName name, MemoryModel memoryModel) {
        super(dataspace, name, CollectionType.SNAPSHOT_TABLE, memoryModel, 16);
    }

    @Override
    protected void doCreateTable(DataspaceStore database, NameManager.ObjectName tableName, int tableType) {
        // The tableType argument is not used; every other method casts table to
        // SnapshotDataspaceTable and relies on this method having created one.
        this.table = new SnapshotDataspaceTable(database, tableName, this);
    }

    /**
     * Open.
     */
    @Override
    public void open(Session session) {
        super.open(session);

        // Any failure, including a failed load, is only logged here, so open returns normally;
        // when the load throws, autosave and the consumer are not started and the error stays in
        // snapshotException for the state report.
        try {
            if (!wasSuccessfullyLoaded) {
                // Data is not loaded for a session that is creating a dataspace like another one;
                // autosave and the consumer are still started.
                if (!session.isCreatingDataspaceLike) {
                    loadSnapshotCollectionOrThrowException(session);
                }
            }
            startAutosaveAndConsumer();
        } catch (Exception e) {
            Trace.logError(this, "Failed to open snapshot collection: " + getObjectName().getSchemaQualifiedStatementName());
        }
    }

    /**
     * Autosave starts whatever the started flag says; only the event consumer depends on it.
     */
    public void startAutosaveAndConsumer() {
        Trace.logInfo(this, "Starting snapshot collection: " + getObjectName().getSchemaQualifiedStatementName());

        startAutosave();
        if (started) {
            doStart();
        }
    }

    /**
     * Close.
     */
    @Override
    public void close() {
        // The flag is cleared first, so the next open reloads from disk; autosave stops before the
        // consumer is dropped.
        wasSuccessfullyLoaded = false;
        stopAutosave();
        doStop();
        super.close();
    }

    /**
     * Start Collection.
     */
    private void doStart() {
        // The consumer name joins the dataspace type, the dataspace name, the collection name and
        // a suffix; for a dataspace "ds" and collection "T" a sync consumer is
        // "<type>_ds_T_LISTENER" and an async one "<type>_ds_T_ASYNC_LISTENER".
        if (consumer == null) {
            try {
                if (asyncConsumer) {
                    // An async consumer has to be started explicitly after it is created; a sync
                    // one is used as returned. Both kinds are registered as a sink event flow of
                    // this snapshot table.
                    consumer = dataspace.createEventAsyncConsumer(
                            dataspace.getDataspaceType().toString() + "_" + dataspace.getName() + "_" + name.name + "_ASYNC_LISTENER",
                            this, constrainedEventId, eventWhenClause, eventScope, false);
                    ((EventAsyncConsumer) consumer).start();

                    dataspace.addSinkEventFlow(EventFlowEntity.DATASPACE_SNAPSHOT_TABLE, name.name, consumer);
                } else {
                    consumer = dataspace.createEventConsumer(
                            dataspace.getDataspaceType().toString() + "_" + dataspace.getName() + "_" + name.name + "_LISTENER",
                            this, constrainedEventId, eventWhenClause, eventScope, false);

                    dataspace.addSinkEventFlow(EventFlowEntity.DATASPACE_SNAPSHOT_TABLE, name.name, consumer);
                }
            } catch (Exception exception) {
                // Every creation, start or registration failure is rethrown as DataspaceException,
                // so open logs it and start(Session) passes it to the caller.
                throw new DataspaceException("Failed to create consumer.", exception);
            }
        }
    }

    /**
     * Stop Collection.
     */
    private void doStop() {
        // A failed drop throws before the session block below runs, and the consumer field stays
        // set.
        if (consumer != null) {
            try {
                dataspace.dropConsumer(consumer.getName());
                consumer = null;
            } catch (FabricEventDispatcherException exception) {
                throw new DataspaceException("Failed to drop consumer.", exception);
            }
        }

        // Taking the mutex makes a close wait for any onEvent insert in progress to finish.
        synchronized (internalSessionMutex) {
            if (internalSession != null) {
                internalSession.close();
                internalSession = null;
            }
        }
    }

    /**
     * Start.
     */
    public void start(Session session) {
        // The flag is set before doStart, so it stays true and getSQL still writes START even when
        // consumer creation throws.
        started = true;
        doStart();
    }

    /**
     * Stop.
     */
    public void stop(Session session) {
        // The flag is cleared first, so a later open does not start the consumer again even if the
        // drop throws.
        started = false;
        doStop();
    }

    @Override
    public void destroy(Session session) {
        super.destroy(session);
    }

    /**
     * Compile Collection.
     */
    @Override
    public void compile(Session session, SchemaObject parentCollection) {
        // Columns come from one of three sources, checked in order: the file descriptor, the row
        // event prototype when the table has no columns yet, or the explicit table definition,
        // which is then checked against the event.
        FileDescriptor fileDescriptor = getFileDescriptor();
        if (fileDescriptor != null) {
            // Only a descriptor with exactly one record type can be used, because the columns are
            // taken from record 0 alone.
            if (fileDescriptor.getRecords().size() != 1) {
                throw new DataspaceException("File Descriptor contains Multiple Record Types. Can only be used with TYPE "
                        + "ONLY file tables or with specified record type.");
            }

            FileDescriptorRecord fileDescriptorRecord = (FileDescriptorRecord) fileDescriptor.getRecords().get(0);
            FileTableCollection.handleRecordTypeDefinition(session, fileDescriptorRecord, (field, dataType) -> {
                addColumn(table, field.getFieldName(), dataType, field.isNullable());
            });

            NameManager.ObjectName primaryKeyName = session.dataspaceStore.nameManager.newAutoName("IDX", null, table.getSchemaName(), table.getObjectName(), 21);
            table.createPrimaryKey(primaryKeyName, null, true);

            table.setColumnStructures();
        }

        // The prototype is turned into a sample event only so its class can be checked (MapEvent
        // or RowEvent) and, for rows, its column metadata read.
        if (constrainedEventId != null) {
            Prototype prototype = DataspaceStore.getContext().getDatagramPrototypeFactory().lookupPrototype(constrainedEventId);
            if (prototype == null) {
                throw new DataspaceException("Event prototype [" + constrainedEventId + "] doesn't exist.");
            }

            EventDatagram event;
            try {
                event = DataspaceStore.getContext().getEventDatagramFactory().createEvent(prototype);
            } catch (DatagramFactoryException exception) {
                throw new DataspaceException("Failed to create instance of event [" + constrainedEventId + "].", exception);
            }

            if (event instanceof MapEvent) {
                // A MapEvent carries no column metadata, so the table must define its own columns.
                if (table.getColumnCount() == 0) {
                    throw new DataspaceException("Snapshot table definition is not specified.");
                }
            } else if (event instanceof RowEvent) {
                try {
                    Row row = ((RowEvent) event).getRow();
                    if (row == null) {
                        throw new DataspaceException("Row in row event prototype [" + constrainedEventId + "] is null.");
                    }

                    RowMetaData metaData = row.getMeta();
                    if (metaData == null) {
                        throw new DataspaceException("Metadata in row event prototype [" + constrainedEventId + "] is null.");
                    }

                    // With no defined columns the table copies the event's columns; RowMetaData
                    // positions run from 1 to getColumnCount.
                    if (table.getColumnCount() == 0) {
                        //Generate definition based on event.
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            ColumnDescriptor columnDescriptor = metaData.getColumnDescriptor(i);
                            Type dataType = Type.getDefaultType(columnDescriptor);
                            // Object-typed columns are rejected, so the derived table holds only
                            // primitive types.
                            if (dataType.isObjectType()) {
                                throw new DataspaceException("Snapshot table support only primitive types.");
                            }

                            addColumn(table, columnDescriptor.getName(), dataType, columnDescriptor.isNullable());
                        }

                        NameManager.ObjectName primaryKeyName = session.dataspaceStore.nameManager.newAutoName("IDX", null, table.getSchemaName(), table.getObjectName(), 21);
                        // The named columns are turned into column positions in the order they are
                        // listed, which can differ from the table order; with no names the primary
                        // key is created the same way as for a file descriptor.
                        if (primaryKeyColumns != null && primaryKeyColumns.size() > 0) {
                            int[] pkcolumns = new int[primaryKeyColumns.size()];
                            for (int i = 0; i < pkcolumns.length; i++) {
                                pkcolumns[i] = table.getColumnIndex(primaryKeyColumns.get(i));
                            }

                            table.createPrimaryKeyConstraint(primaryKeyName, pkcolumns, true);
                        } else {
                            table.createPrimaryKey(primaryKeyName, null, true);
                        }

                        table.setColumnStructures();
                    } else {
                        // Primary key columns may only be given when the columns are taken from
                        // the event, not when the table already defines them.
                        if (primaryKeyColumns != null && primaryKeyColumns.size() > 0) {
                            throw new DataspaceException("Primary key can only be specified if table definition is not specified.");
                        }

                        //Check table definition with event.
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            ColumnDescriptor columnDescriptor = metaData.getColumnDescriptor(i);
                            Type dataType = Type.getDefaultType(columnDescriptor.getType().getType(), columnDescriptor.getPrecision(), columnDescriptor.getScale());

                            ColumnSchema column = table.getColumn(columnDescriptor.getName());
                            if (column == null) {
                                throw new DataspaceException("RowEvent prototype [" + constrainedEventId + "] and table definition mismatch. Column '"
                                        + columnDescriptor.getName() + "' doesn't exist.");
                            } else if (column.getDataType().typeComparisonGroup != dataType.typeComparisonGroup) {
                                throw new DataspaceException("RowEvent prototype [" + constrainedEventId + "] and table definition mismatch. Column '"
                                        + columnDescriptor.getName() + "' type mismatch '"
                                        + column.getDataType().getNameString() + "' and '" + dataType.getNameString() + "'.");
                            }
                        }
                    }
                } catch (SecurityViolationException securityViolationException) {
                    throw new DataspaceException("Failed to get row from RowEvent.", securityViolationException);
                }
            } else {
                throw new DataspaceException("Snapshot table can be constrained by MapEvent or RowEvent.");
            }
        }

        // The base compile runs only after the columns and primary key have been added to the
        // table.
        super.compile(session, parentCollection);

        //Start event listener if table exist in started store.
        if (store.getStoreState().isStarted()) {
            open(session);
        }
    }

    @Override
    public void compileInternalStatements(Session session) {
        // Builds one placeholder per column, with a comma after each one except the last; for a
        // table T with 3 columns the text is "INSERT INTO T VALUES(?,?,?)".
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ").append(getObjectName().getStatementName()).append(" VALUES(");
        for (int i = 0; i < table.columnCount; i++) {
            builder.append("?");
            if (i != table.columnCount - 1) {
                builder.append(",");
            }
        }
        builder.append(")");
        insertStatement = session.compileStatement(builder.toString());
    }


    /**
     * Populate Snapshot Collection from File.
     */
    public void materializeFrom(Session session, String filePath, boolean isDelimitedFile, boolean deleteExisting, boolean resetAutosaveData) {
        ((SnapshotDataspaceTable) table).materializeFrom(session, filePath, isDelimitedFile, deleteExisting, resetAutosaveData);
    }

    /**
     * Only a primary index that is present but not built is touched; a valid SIndex is reset and
     * rebuilt from the table's current selection, and an invalid one is only logged.
     */
    public void rebuildPrimaryKeyIfNeeded() {
        // check loaded primary key index, rebuild it if necessary
        Index primaryIndex = getBaseTable().getPrimaryIndex();
        if (primaryIndex != null && !primaryIndex.isBuilt()) {
            SIndex sPrimaryIndex = ((IndexSnapshot) primaryIndex).getSIndex();

            if (sPrimaryIndex.isValid()) {
                Trace.logInfo(this, "Rebuilding primary key {} for snapshot {}.", sPrimaryIndex.getName(), getCollectionName());
                sPrimaryIndex.reset();
                sPrimaryIndex.build(((IndexSnapshot) primaryIndex).getTable().getSTable().getSelection());
            } else {
                Trace.logInfo(this,  "Primary key {} for snapshot {} is not valid.", sPrimaryIndex.getName(), getCollectionName());
            }
        }
    }

    public void materializeFrom(Session session, Collection sourceCollection) {
        ((SnapshotDataspaceTable) table).materializeFrom(session, sourceCollection);
    }

    /**
     * Save Snapshot Collection Data.
     */
    public void materializeTo(Session session, String filePath) {
        ((SnapshotDataspaceTable) table).materializeTo(session, filePath, Objects.equals(filePath, snapshotDirectory) && autosaveGeneration != 0 ? autosaveGeneration : 0);
    }

    /**
     * Set File Descriptor Name.
     */
    public void setFileDescriptorName(String fileDescriptorName) {
        this.fileDescriptorName = fileDescriptorName;
    }

    /**
     * Get File Descriptor Name.
     */
    public String getFileDescriptorName() {
        return fileDescriptorName;
    }

    /**
     * Get File Descriptor.
     */
    public FileDescriptor getFileDescriptor() {
        // With no name, no lookup is done and null is returned; compile then skips the file
        // descriptor path.
        if (fileDescriptorName == null) {
            return null;
        } else if (fileDescriptor != null) {
            return fileDescriptor;
        } else {
            try {
                fileDescriptor = FileDescriptorRepositoryUtils.lookupFileDescriptor(fileDescriptorName);
                if (fileDescriptor == null) {
                    // A missing descriptor is an error rather than null, so callers past the name
                    // check always get a descriptor or an exception.
                    throw new DataspaceException("File descriptor '" + fileDescriptorName + "' doesn't exist.");
                }

                return fileDescriptor;
            } catch (ObjectConfigurationException exception) {
                throw new DataspaceException("Failed to access repository. Cause: " + exception.getMessage());
            }
        }
    }

    @Override
    public String getSQL() {
        // The schema-qualified statement name becomes the table name in the generated DDL.
        return getSQL(name.getSchemaQualifiedStatementName());
    }

    /**
     * Return SQL String.
     */
    @Override
    public String getSQL(String schemaName) {
        // The parameter is written as the table name. The file descriptor form is, for example,
        // "CREATE SNAPSHOT TABLE S.T FROM FILE DESCRIPTOR 'fd'"; otherwise the base DDL is
        // followed by the snapshot, autosave and event clauses that apply.
        StringBuilder builder = new StringBuilder();

        if (fileDescriptorName != null) {
            builder.append("CREATE").append(' ').append("SNAPSHOT").append(' ').append("TABLE").append(' ');
            builder.append(schemaName).append(' ');
            builder.append("FROM").append(' ').append("FILE").append(' ').append("DESCRIPTOR").append(" '").append(fileDescriptorName).append("'");
        } else {
            builder.append(super.getSQL(schemaName));
            if (snapshotDirectory != null) {
                builder.append(" snapshot at '").append(snapshotDirectory).append("'");
                // The autosave and generation clauses are written only when a snapshot directory
                // is set and the interval is positive.
                if (autosaveInterval > 0) {
                    builder.append(" autosave ").append(autosaveInterval).append(" ").append(SqlUtils.timeUnitToString(autosaveIntervalTimeUnit));
                    builder.append(" generation ").append(autosaveGeneration);
                }
            }
            if (constrainedEventId != null) {
                builder.append(" CONSTRAINED BY ").append(StringUtils.wrapEventId(constrainedEventId));
                if (asyncConsumer) {
                    builder.append(" ASYNC CONSUMER ");
                }
                if (eventScope != null) {
                    builder.append(" EVENT SCOPE ").append(eventScope.toString());
                }

                if (eventWhenClause != null && eventWhenClause.length() > 0) {
                    builder.append(" WHEN(").append(eventWhenClause).append(")");
                }

                // START is written only inside the CONSTRAINED BY clause, so the started flag of a
                // collection without an event is not saved.
                if (started) {
                    builder.append(" START");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Only stored and returned here; no other method in this class reads it.
     */
    public boolean isFromExistingTable() {
        return fromExistingTable;
    }

    public void setFromExistingTable(boolean fromExistingTable) {
        this.fromExistingTable = fromExistingTable;
    }

    /**
     * Return Properties Result.
     */
    @Override
    public Result getCollectionProperties(Session session) {
        // Rows are appended to the base properties; rows about the event show "none" when the
        // collection is not constrained by an event.
        Result result = super.getCollectionProperties(session);

        result.navigator.add(new Object[] {"File Descriptor", fileDescriptorName != null ? fileDescriptorName : "none"});
        result.navigator.add(new Object[] {"Last Loaded From", ((SnapshotDataspaceTable) table).getLastLoadedFrom() != null ? ((SnapshotDataspaceTable) table).getLastLoadedFrom() : "none"});
        result.navigator.add(new Object[] {"Last Saved To", ((SnapshotDataspaceTable) table).getLastSavedTo() != null ? ((SnapshotDataspaceTable) table).getLastSavedTo() : "none"});
        result.navigator.add(new Object[] {"Constrained By", StringUtils.wrapEventId(constrainedEventId)});
        result.navigator.add(new Object[] {"Consumer Type", constrainedEventId != null ? asyncConsumer ? "ASYNC" : "SYNC" : "none"});
        result.navigator.add(new Object[] {"Event Scope", constrainedEventId != null ? (eventScope != null ? eventScope.toString() : "none") : "none"});
        result.navigator.add(new Object[] {"When Clause", constrainedEventId != null ? (eventWhenClause != null ? eventWhenClause : "none") : "none"});
        result.navigator.add(new Object[] {"State", constrainedEventId != null ? (started ? "STARTED" : "STOPPED") : "none"});
        result.navigator.add(new Object[] {"Snapshot Directory", Optional.ofNullable(snapshotDirectory).orElse("")});
        result.navigator.add(new Object[] {"Auto Save Interval", autosaveInterval != 0 ? autosaveInterval : ""});
        result.navigator.add(new Object[] {"Auto Save Interval Unit", autosaveIntervalTimeUnit != null ? SqlUtils.timeUnitToString(autosaveIntervalTimeUnit).toLowerCase() : ""});
        result.navigator.add(new Object[] {"Auto Save Generation", autosaveGeneration});
        result.navigator.add(new Object[] {"Last Autosave Time", lastAutosaveTime > 0 ? DataspaceDateTime.formatTimestamp(session, lastAutosaveTime) : "n/a"});
        // The full stack trace goes into one property value; an empty string means there has been
        // no failure since the last successful autosave.
        String snapshotExceptionString = "";
        if (snapshotException != null) {
            StringWriter stringWriter = new StringWriter();
            snapshotException.printStackTrace(new PrintWriter(stringWriter));
            snapshotExceptionString = stringWriter.toString();
        }
        result.navigator.add(new Object[] {"Last Auto Save Exception", snapshotExceptionString});

        return result;
    }

    @Override
    protected void onAggregateOthers(DataspaceStateHolder dataspaceState) {
        // iterate over all indices to check their state
        for (Index index : table.getIndexList()) {
            if (!index.isBuilt()) {
                dataspaceState.setSuspectState(DataspaceStateHolder.index(index.getObjectName()), "not built");
            }
            if (!index.isValid()) {
                dataspaceState.setSuspectState(DataspaceStateHolder.index(index.getObjectName()), "not valid");
            }
        }

        // Only one invalid state is reported, chosen in order: link error, then snapshot error,
        // then an autosave that should be running and is not.
        if (linkException != null) {
            dataspaceState.setSuspectState(DataspaceStateHolder.invalid, Utils.formatExceptionWithUnrepeatedCauses(linkException));
        } else if (snapshotException != null) {
            dataspaceState.setSuspectState(DataspaceStateHolder.invalid, Utils.formatExceptionWithUnrepeatedCauses(snapshotException) + " Run snapshot manually to fix metadata. All data on disk will be lost");
        } else if (autosaveInterval > 0 && autosaveScheduledExecutor == null && dataspace != null && dataspace.isOnline()) {
            // Autosave is configured but its executor is not running while the dataspace is online
            dataspaceState.setSuspectState(DataspaceStateHolder.invalid, "Autosave thread is not started. It can be because dataspace is in recovery failed state or problem with snapshot metadata. " +
                    "Collection: " + getObjectName().getSchemaQualifiedStatementName());
        }
    }

    /**
     * Set Constrained Event Id.
     */
    public void setConstrainedEventId(String constrainedEventId) {
        this.constrainedEventId = constrainedEventId;
    }

    /**
     * Get Constrained Event Id.
     */
    public String getConstrainedEventId() {
        return constrainedEventId;
    }

    /**
     * Set Async Consumer.
     */
    public void setAsyncConsumer(boolean asyncConsumer) {
        this.asyncConsumer = asyncConsumer;
    }

    /**
     * Return Async Consumer.
     */
    public boolean isAsyncConsumer() {
        return asyncConsumer;
    }

    /**
     * Set Event Scope Type.
     */
    public void setEventScope(EventScope eventScope) {
        this.eventScope = eventScope;
    }

    /**
     * Return Event Scope Type.
     */
    public EventScope getEventScope() {
        return eventScope;
    }

    /**
     * Set Event When Clause.
     */
    public void setEventWhenClause(String eventWhenClause) {
        this.eventWhenClause = eventWhenClause;
    }

    /**
     * Get Event When Clause.
     */
    public String getEventWhenClause() {
        return eventWhenClause;
    }

    public void setPrimaryKeyColumns(List<String> primaryKeyColumns) {
        this.primaryKeyColumns = primaryKeyColumns;
    }

    public List<String> getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    /**
     * Set Started State.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Return Started State.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * On Event Datagram Notification.
     *
     * @param event Event Datagram.
     */
    @Override
    public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
        // The mutex serializes inserts from consumer threads, and a session closed by doStop or
        // elsewhere is replaced before the insert.
        synchronized (internalSessionMutex) {
            if (internalSession == null || internalSession.isClosed()) {
                internalSession = dataspace.createSession();
            }

            insertEvent(event);
        }
    }

    /**
     * Values are matched to table columns by name, and a column missing from the event gets its
     * default value; for a table (A,B,C) and a MapEvent holding A and C, the arguments are [A
     * value, default of B, C value].
     */
    private void insertEvent(ImmutableEventDatagram event) throws FabricEventException {
        Object[] insertArguments = new Object[table.columnCount];

        for (int i = 0; i < table.columnCount; i++) {
            ColumnSchema column = table.getColumn(i);
            String columnName = column.getNameString();
            if (event instanceof MapEvent) {
                try {
                    if (((MapEvent) event).itemExists(columnName)) {
                        insertArguments[i] = ((MapEvent) event).getObject(column.getNameString());
                    } else {
                        insertArguments[i] = column.getDefaultValue(internalSession);
                    }
                } catch (SecurityViolationException | SDOException exception) {
                    throw new FabricEventException("Failed to get item '" + columnName + "' from MapEvent.", exception);
                }
            } else if (event instanceof RowEvent) {
                try {
                    // The row is read again for each column; a RowEvent with a null row is not
                    // checked here.
                    Row row = ((RowEvent) event).getRow();
                    if (row.findColumn(columnName) != -1) {
                        insertArguments[i] = row.getColumn(columnName);
                    } else {
                        insertArguments[i] = column.getDefaultValue(internalSession);
                    }
                } catch (SecurityViolationException | RowException securityViolationException) {
                    throw new FabricEventException("Failed to get row from MapEvent.", securityViolationException);
                }
            } else {
                // Any other event class is rejected, and the check repeats for each column.
                throw new FabricEventException("Invalid event model '" + event.getClass().getSimpleName() + "'.");
            }
        }

        insertDirect(insertArguments);
    }

    /**
     * The write lock stays held while the upsert fallback runs, so no other writer can change the
     * conflicting row between the failed append and the update.
     */
    private void insertDirect(Object[] insertArguments) throws FabricEventException {
        RowStoreSnapshot rowStore = (RowStoreSnapshot) table.getRowStore(internalSession);
        rowStore.writeLock();
        try {
            // Append directly for snapshot
            rowStore.appendRowDataNoLock(internalSession, insertArguments);
        } catch (DataspaceException dataspaceException) {
            upsertDirect(rowStore, insertArguments, dataspaceException, new ArrayList<String>());
        } finally {
            rowStore.writeUnlock();
        }
    }

    private void upsertDirect(RowStoreSnapshot rowStore, Object[] insertArguments, DataspaceException dataspaceException, List<String> processedIndexes) {
        // Constraint violations are reused to turn the insert into an update of the conflicting row (upsert)
        if (dataspaceException.getErrorCode() == -104) {
            String msg = dataspaceException.getMessage();
            // The index name is the trimmed text after the last "violation:"; the colon search
            // starts at that marker and finds its own colon, so "... violation: IDX_T_1" yields
            // "IDX_T_1".
            int pos = msg.lastIndexOf("violation: ");
            if (pos != -1) {
                pos = msg.indexOf(":", pos);
                msg = msg.substring(pos+1);
                msg = msg.trim();

                // Each index is handled at most once per insert, so the recursion depth is bounded
                // by the number of indexes on the table.
                if (! processedIndexes.contains(msg)) {
                    Index brokenIndex = null;
                    // Find broken index
                    for (Index i : table.getIndexList()) {
                        if (msg.equals(i.getObjectName().name)) {
                            brokenIndex = i;
                            break;
                        }
                    }
                    if (brokenIndex != null) {
                        processedIndexes.add(msg);

                        // The conflicting row is looked up in the named index with the new values,
                        // then every column is overwritten in place using an identity column map.
                        RowIterator selector = brokenIndex.findFirstRow(internalSession, rowStore, insertArguments);
                        RowSnapshot foundRow = (RowSnapshot) selector.getNextRow();
                        if (foundRow != null) {
                            int rowId = foundRow.getRowIndex();
                            int[] columnMap = new int[insertArguments.length];
                            for (int i = 0; i < columnMap.length; i++) {
                                columnMap[i] = i;
                            }

                            // The update may clash with a different unique index, and the
                            // recursive call then overwrites that index's conflicting row the same
                            // way.
                            try {
                                rowStore.setRowValuesNoLock(rowId, columnMap, insertArguments);
                            } catch (DataspaceException newDException) { // try to check other indices which fires constraint
                                upsertDirect(rowStore, insertArguments, newDException, processedIndexes);
                            }

                            // A handled conflict returns without an error; when no conflicting row
                            // is found, the original exception is rethrown below.
                            return;
                        }
                    } else {
                        Trace.logError(this, "SIndex '" + msg + "' not found for table '" + getObjectName().getStatementName() + "'.");
                    }
                }
            }
        }

        throw dataspaceException;
    }

    /**
     * Runs the statement built by compileInternalStatements through the internal session, so that
     * method must run first; an error result becomes a DataspaceException.
     */
    private void insertWithStatement(Object[] insertArguments) throws FabricEventException {
        if (insertStatement == null) {
            throw new FabricEventException("Insert statement is null.");
        }

        Result result = internalSession.executeCompiledStatement(insertStatement, insertArguments);
        if (result.isError()) {
            throw new DataspaceException(result);
        }
    }

    public boolean isLinked() {
        return isLinked;
    }

    public SnapshotCollection setLinked(boolean linked) {
        isLinked = linked;
        return this;
    }

    public String getLinkFilepath() {
        return linkFilepath;
    }

    public SnapshotCollection setLinkFilepath(String linkFilepath) {
        this.linkFilepath = linkFilepath;
        return this;
    }

    public boolean isLinkToDelimited() {
        return linkToDelimited;
    }

    public SnapshotCollection setLinkToDelimited(boolean linkToDelimited) {
        this.linkToDelimited = linkToDelimited;
        return this;
    }

    public Exception getLinkException() {
        return linkException;
    }

    public SnapshotCollection setLinkException(Exception linkException) {
        this.linkException = linkException;
        return this;
    }

    /**
     * Returns null for a collection that is not linked; otherwise the text has the form LINK
     * SNAPSHOT S.T TO ' snap ''path', with " read only " added for a read-only table.
     */
    public String getDataSourceDDL() {
        if (isLinked) {
            StringBuilder builder = new StringBuilder(128);
            builder.append("LINK").append(' ').append("SNAPSHOT").append(' ');
            builder.append(getObjectName().getSchemaQualifiedStatementName());
            builder.append(' ').append("TO").append(' ').append('\'');
            if (linkToDelimited) {
                builder.append(" delimited file ");
            } else {
                builder.append(" snap ");
            }
            builder.append('\'').append(linkFilepath).append('\'');
            if (getBaseTable().isReadOnly()) {
                builder.append(" read only ");
            }
            return builder.toString();
        } else
            return null;
    }

    public void setSnapshotDirectory(String snapshotDirectory) {
        this.snapshotDirectory = snapshotDirectory;
    }

    public String getSnapshotDirectory() {
        return snapshotDirectory;
    }

    public void setAutosaveInterval(long autosaveInterval) {
        this.autosaveInterval = autosaveInterval;
    }

    public long getAutosaveInterval() {
        return autosaveInterval;
    }

    public void setAutosaveGeneration(int autosaveGeneration) {
        this.autosaveGeneration = autosaveGeneration;
    }

    public int getAutosaveGeneration() {
        return autosaveGeneration;
    }

    public void setAutosaveIntervalTimeUnit(TimeUnit autosaveIntervalTimeUnit) {
        this.autosaveIntervalTimeUnit = autosaveIntervalTimeUnit;
    }

    public TimeUnit getAutosaveIntervalTimeUnit() {
        return autosaveIntervalTimeUnit;
    }

    public Exception getSnapshotException() {
        return snapshotException;
    }

    public SnapshotCollection setSnapshotException(Exception snapshotException) {
        this.snapshotException = snapshotException;
        return this;
    }

    /**
     * A single-threaded executor runs one-shot tasks that reschedule themselves, so runs never
     * overlap and each interval counts from the end of the previous run; the null check keeps a
     * second open from creating another executor.
     */
    private void startAutosave() {
        if (autosaveInterval > 0 && autosaveScheduledExecutor == null) {
            autosaveScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            Trace.logInfo(this, "Scheduling next autosave for snapshot table {} in {} {}",
                    getObjectName().getSchemaQualifiedStatementName(), autosaveInterval, autosaveIntervalTimeUnit.name());
            autosaveScheduledExecutor.schedule(new AutosaveRunnable(), autosaveInterval, autosaveIntervalTimeUnit);
        }
    }

    /**
     * shutdown lets a save in progress finish, and clearing the field lets a later startAutosave
     * create a new executor.
     */
    private void stopAutosave() {
        if (autosaveScheduledExecutor != null) {
            autosaveScheduledExecutor.shutdown();
            autosaveScheduledExecutor = null;
        }
    }

    /**
     * Takes the store read lock, then autosaveLock, and releases them in reverse order; a
     * successful save records its time and clears snapshotException, and a failure stores the
     * exception instead.
     */
    private class AutosaveRunnable implements Runnable {
        @Override
        public void run() {
            long start = System.currentTimeMillis();
            Session session = dataspace.createSession();
            try {
                getBaseTable().store.readLock();

                autosaveLock.lock();
                try {
                    ((SnapshotDataspaceTable) table).materializeTo(session, snapshotDirectory, autosaveGeneration);

                    lastAutosaveTime = System.currentTimeMillis();
                    snapshotException = null;
                    Trace.logDebug(this, "Autosave snapshot table {} to {}, duration: {} ms", getObjectName().getSchemaQualifiedStatementName(),
                            snapshotDirectory, (lastAutosaveTime - start));
                } finally {
                    autosaveLock.unlock();
                    getBaseTable().store.readUnlock();
                }
            } catch (Exception e) {
                Trace.logError(this, "Autosave for snapshot table {} failed.", getObjectName().getSchemaQualifiedStatementName());
                Trace.logException(this, e, true);
                snapshotException = e;
            } finally {
                // The session is created for each run and closed whether the save succeeded or
                // not.
                session.close();
            }

            // The next run is scheduled through the field; once stopAutosave has shut the executor
            // down or cleared the field, scheduling throws, the exception is ignored, and the
            // chain ends.
            try {
                Trace.logDebug(this, "Scheduling next autosave for snapshot table {} in {} {}",
                        getObjectName().getSchemaQualifiedStatementName(), autosaveInterval, autosaveIntervalTimeUnit.name());
                autosaveScheduledExecutor.schedule(new AutosaveRunnable(), autosaveInterval, autosaveIntervalTimeUnit);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A live consumer must accept the new selector before the field changes, so a rejected clause
     * leaves both unchanged; with no consumer the clause is stored unchecked and used by the next
     * doStart.
     */
    public void updateWhenClause(String eventWhenClause) {
        if (constrainedEventId == null) {
            throw new DataspaceException("Cannot update when clause, snapshot collection is not constrained by event ID.");
        }

        if (consumer != null) {
            try {
                consumer.setEventSelector(eventWhenClause);
            } catch (EventSelectorFormatException exception) {
                throw new DataspaceException("Invalid when clause.", exception);
            }
        }
        this.eventWhenClause = eventWhenClause;
    }

    /**
     * Applies the same prototype checks as compile, for the id given rather than the stored one,
     * and never derives columns or changes the table.
     */
    public void checkConstrainedEvent(String constrainedEventId) {
        Prototype prototype = DataspaceStore.getContext().getDatagramPrototypeFactory().lookupPrototype(constrainedEventId);
        if (prototype == null) {
            throw new DataspaceException("Event prototype [" + constrainedEventId + "] doesn't exist.");
        }

        EventDatagram event;
        try {
            event = DataspaceStore.getContext().getEventDatagramFactory().createEvent(prototype);
        } catch (DatagramFactoryException exception) {
            throw new DataspaceException("Failed to create instance of event [" + constrainedEventId + "].", exception);
        }

        if (event instanceof MapEvent) {
            // MapEvent needs no further check
        } else if (event instanceof RowEvent) {
            try {
                Row row = ((RowEvent) event).getRow();
                if (row == null) {
                    throw new DataspaceException("Row in row event prototype [" + constrainedEventId + "] is null.");
                }

                RowMetaData metaData = row.getMeta();
                if (metaData == null) {
                    throw new DataspaceException("Metadata in row event prototype [" + constrainedEventId + "] is null.");
                }
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    ColumnDescriptor columnDescriptor = metaData.getColumnDescriptor(i);
                    Type dataType = Type.getDefaultType(columnDescriptor.getType().getType(), columnDescriptor.getPrecision(),
                            columnDescriptor.getScale());

                    ColumnSchema column = table.getColumn(columnDescriptor.getName());
                    if (column == null) {
                        throw new DataspaceException("RowEvent prototype [" + constrainedEventId + "] and table definition mismatch. Column '"
                                + columnDescriptor.getName() + "' doesn't exist.");
                    } else if (column.getDataType().typeComparisonGroup != dataType.typeComparisonGroup) {
                        throw new DataspaceException("RowEvent prototype [" + constrainedEventId + "] and table definition mismatch. Column '"
                                + columnDescriptor.getName() + "' type mismatch '"
                                + column.getDataType().getNameString() + "' and '" + dataType.getNameString() + "'.");
                    }
                }
            } catch (SecurityViolationException securityViolationException) {
                throw new DataspaceException("Failed to get row from RowEvent.", securityViolationException);
            }
        } else {
            throw new DataspaceException("Snapshot table can be constrained by MapEvent or RowEvent.");
        }
    }

    /**
     * Both tables are expected under this collection's snapshot directory; createFileSystem may
     * rewrite the path in the array, so the rewritten path is used after it.
     */
    public void copyDataToAnotherCollection(Session session,  SnapshotCollection snapshotCollection) {
        String storePath = null;
        String[] storePathTmp = {getSnapshotDirectory()};
        try (FileSystem fileSystem = SessionData.createFileSystem(session, storePathTmp)){
            storePath = storePathTmp[0];

            //build source table directory path
            String tableDirPath = StorageManager.buildDirectoryPath(fileSystem, storePath, ((SnapshotDataspaceTable)table).getSTable().name());
            String anotherCollectionTableDirPath = StorageManager.buildDirectoryPath(fileSystem, storePath, ((SnapshotDataspaceTable)snapshotCollection.getBaseTable()).getSTable().name());

            //Prevent concurrent autosaves of both collections
            autosaveLock.lock();
            snapshotCollection.autosaveLock.lock();

            try {
                // The target table directory is removed completely before the copy, so no files
                // from its earlier contents remain.
                if (fileSystem.exists(anotherCollectionTableDirPath)) {
                    fileSystem.delete(anotherCollectionTableDirPath, true);
                }
                FileIOUtils.copyDirectory(fileSystem, tableDirPath, anotherCollectionTableDirPath);

                // correct table name in metadata
                TableMetadata metadata = StorageManager.readTableMetadata(fileSystem, anotherCollectionTableDirPath);
                metadata.setName(((SnapshotDataspaceTable)snapshotCollection.getBaseTable()).getSTable().name());
                StorageManager.writeTableMetadata(fileSystem, anotherCollectionTableDirPath, metadata);
            } finally {
                snapshotCollection.autosaveLock.unlock();
                autosaveLock.unlock();
            }
        } catch (IOException exception) {
            throw new DataspaceException("Failed copy store snap data from table " + getObjectName().getSchemaQualifiedStatementName() + " to table " +
                    snapshotCollection.getObjectName().getSchemaQualifiedStatementName() + " at " + storePath, exception);
        }
    }

    public void loadSnapshotCollectionOrThrowException(Session session) {
        // Only a persistent collection with a snapshot directory loads anything; otherwise the
        // method returns at once and wasSuccessfullyLoaded stays false.
        if (getMemoryModel() == MemoryModel.PERSISTENT && getSnapshotDirectory() != null) {
            Trace.logInfo(this, "Loading snapshot collection: " + getObjectName().getSchemaQualifiedStatementName());

            try {
                // Switch current session SLFileSessionContext correctly for working with server files
                SLFileSessionContext oldContext = session.getSLFileSessionContext();
                // Snapshot files are read from the server file system whatever context the session
                // had, and the old context is put back in the finally block.
                session.setSLFileSessionContext(SLFileSessionContext.SERVER); // snapshot data always on server filesystem
                try {
                    // load snapshot data
                    String[] tempFilepath = new String[1];
                    tempFilepath[0] = getSnapshotDirectory();
                    try (FileSystem fileSystem = SessionData.createFileSystem(session, tempFilepath)) {
                        // snapshot directory must exist
                        if (!fileSystem.exists(tempFilepath[0]) || !fileSystem.isDirectory(tempFilepath[0])) {
                            // A missing or non-directory path is an error, but a directory without
                            // table metadata is not; then nothing is loaded and the load still
                            // counts as successful.
                            throw new DataspaceException("Specified snapshot directory " + getSnapshotDirectory() + " doesn't exist.");
                        }
                        String tableDirFullPath = StorageManager.buildDirectoryPath(fileSystem, tempFilepath[0], ((SnapshotDataspaceTable) getBaseTable()).getSTable().name());
                        String metadataFullPath = StorageManager.getMetadataFilePath(fileSystem, tableDirFullPath);

                        // load only if snapshot metadata exists
                        if (fileSystem.exists(metadataFullPath)) {
                            // Loads the snap format (not delimited), keeps existing rows and keeps
                            // the autosave data, as the three false flags select.
                            materializeFrom(session, getSnapshotDirectory(), false, false, false);
                            // check loaded primary key index, rebuild it if necessary
                            rebuildPrimaryKeyIfNeeded();
                        }
                    }
                } finally {
                    // Restored even when the load throws, so the caller's session keeps its
                    // original file context.
                    session.setSLFileSessionContext(oldContext);
                }

                // check loaded primary key index, rebuild it if necessary
                rebuildPrimaryKeyIfNeeded();

                wasSuccessfullyLoaded = true;
            } catch (Exception e) {
                // The failure is recorded for the state report and rethrown, wrapped as
                // DataspaceException when it is not one already.
                setSnapshotException(e);
                throw e instanceof DataspaceException ? ((DataspaceException) e) : new DataspaceException(e);
            }
        }
    }
}
