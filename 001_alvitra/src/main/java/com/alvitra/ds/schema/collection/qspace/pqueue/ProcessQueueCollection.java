/*
 * Keeps events as rows of an internal table and moves each row, keyed by ProcessId, through
 * process states, while a poller offers ENQUEUED rows to registered recipients. compile builds the
 * table and the optional metaset table, and compileInternalStatements prepares the SQL that the
 * other methods run, so both must run before any queue operation. open, start, resume, suspend and
 * stop change the shared queue state through updateQueueState, which saves it and notifies the
 * poller. The poller reads rows with getEventForPoller,
 * lockProcessForOfferAndIncreaseNumberOfAttempts and updateReceipts. Acknowledge, retry, discard,
 * re-offer and the take methods rewrite a row's State column.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.qspace.AbstractQueueCollection;
import com.alvitra.ds.schema.collection.qspace.QueueState;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.consumer.AcknowledgementList;
import com.alvitra.ds.schema.collection.qspace.pqueue.consumer.CertifiedRecipient;
import com.alvitra.ds.schema.collection.qspace.pqueue.consumer.ProcessQueueEventWrapper;
import com.alvitra.ds.schema.collection.qspace.pqueue.consumer.ProcessQueuePoller;
import com.alvitra.ds.schema.collection.qspace.pqueue.consumer.Recipient;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.TableWorks;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.EventPropertiesMapper;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.advisory.StateAdvisory;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.utils.EventPrototypeComparator;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.service.osf.config.ActiveEvent;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

/**
 * Process queue implementation in Dataspace
 */
public class ProcessQueueCollection extends EventQueueCollection implements DataCollection, AccessibleObject {

    /**
     * Both names match the MetaKey and MetaValue columns that compile creates in the metaset
     * table, so getMetaset and setProcessMeta work on the same columns these keys name.
     */
    public static final String META_KEY = "MetaKey";
    public static final String META_VALUE = "MetaValue";


    public static final int INITIAL_BLOB_SIZE = 1024;

    /**
     * Configuration used within Poller
     */
    public static class PollerConfiguration extends CloneableDataObject {

        /**
         * These defaults apply until setPollerConfiguration(PollerConfiguration) swaps in a whole
         * new object. getCollectionSQL writes each value back out as MAX ATTEMPTS, OFFER INTERVAL,
         * RECIPIENT TIMEOUT, SUSPEND ON FAIL and PARALLEL DEGREE, so the values survive when the
         * collection is recreated from its SQL.
         */
        public int maxAttempts = 3;

        public long offerInterval = 0;

        public boolean suspendOnFailure = false;

        public long recipientTimeout = 5000;

        /**
         * startPoller creates no poller when this is 0 or below, and checkParallelDegree refuses
         * any change to it unless the queue is STOPPED.
         */
        public int parallelDegree = 1;
    }

    /**
     * List of recipients who will consume events from this queue
     */
    protected List<Recipient> recipients = null;

    /**
     * Current queue state
     */
    protected QueueState state = QueueState.STOPPED;

    /**
     * Poller configuration
     */
    private PollerConfiguration pollerConfiguration = new PollerConfiguration();

    /**
     * Poller which offers enqueued processes to the recipients
     */
    private ProcessQueuePoller poller;

    /**
     * Updates process receipts statement
     */
    protected Statement updateReceiptsStat = null;

    /**
     * Retry process statement
     */
    protected Statement retryProcessStat = null;

    /**
     * Re-offer process statement
     */
    protected Statement reofferProcessStat = null;

    /**
     * Discard process statement
     */
    protected Statement discardProcessStat = null;

    /**
     * Get process state statement
     */
    protected Statement getProcessStateStat = null;

    /**
     * Set process state statement
     */
    protected Statement setProcessStateStat = null;

    /**
     * Sets process expiration time statement
     */
    protected Statement setProcessExpirationStat = null;

    /**
     * Acknowledge process statement
     */
    protected Statement acknowledgeProcessStat = null;

    /**
     * Get first enqueued process statement
     */
    protected Statement getElementStat = null;

    /**
     * Get last element from process queue statement
     */
    protected Statement getLastElementStat = null;

    /**
     * Adds process to the queue statement
     */
    protected Statement pushElementStat = null;

    /**
     * Retrieves process event by process id statement
     */
    protected Statement getElementByIdStat = null;

    /**
     * Counts processes grouped by state statement
     */
    protected Statement queueStatisticsStat = null;

    /**
     * Retrieves metaset statement
     */
    protected Statement getMetaSetStat = null;

    /**
     * Set metaset value for given process id statement
     */
    protected Statement setMetaStat = null;

    /**
     * Compiled statement which used to recover all LOCKED_FOR_OFFER messages
     * on process queue startup
     */
    protected Statement recoverLockedMessagesStat = null;

    /**
     * Compiled statement for retrieving event for the Poller.
     */
    protected Statement getEventForPollerStat = null;

    /**
     * Compiled statement for locking process for offer
     * and increase number of attempts.
     */
    protected Statement lockProcessForOfferAndIncreaseNumberOfAttempts = null;

    /**
     * Initial process state
     */
    protected ProcessState initialProcessState = null;

    /**
     * Metaset table object name
     */
    protected NameManager.ObjectName metasetTableName = null;

    /**
     *
     * @param store store which will holds this collection
     * @param name name of the collection
     * @param memoryModel memory model (disk or memory)
     * @param isSourceEventBlob if it is true then store event as blob
     * @param isConsumer if it is true then register this collection
     * as consumer for the window runner
     * @param isConsumerAsync if it is true then window runner
     * when send registered events to this collection will use async
     * model (in another case it will send them synchronously)
     */
    public ProcessQueueCollection(DataspaceStore store, NameManager.ObjectName name,
            MemoryModel memoryModel, boolean isSourceEventBlob, boolean isConsumer, boolean isConsumerAsync) {
        // Hands the process-queue collection type and the caller's storage and consumer flags to
        // the event queue base, which holds the table, serializer and session fields used
        // throughout this class.
        super(store, name, CollectionType.PROCESS_QUEUE, memoryModel, null, null, true, isSourceEventBlob, isConsumer, isConsumerAsync);

        // A copy-on-write list lets listRecipients, destroy, getCollectionProperties and
        // existEnabledRecipients iterate over a snapshot while the synchronized create and drop
        // methods, or loadRecipients, add and remove entries.
        recipients = new CopyOnWriteArrayList();
    }

    /**
     * Compiles collection
     *
     * @param session session within collection should be compiled
     * @param parentObject parent schema object
     */
    @Override
    public void compile(Session session, SchemaObject parentObject) {
        // The event mapper must be ready before addPropertyColumns is called below, because it
        // decides which event property columns the table gets.
        initEventMapper();
        intiEventIdFilter();

        // The internal table takes the collection's own name and schema, so every compiled
        // statement can address it through name.getSchemaQualifiedStatementName().
        NameManager.ObjectName internalTableName = store.nameManager.newObjectName(name.name, name.isNameQuoted, 3);
        internalTableName.schema = name.schema;
        table = TableUtil.newTable(store, getInternalTableType(memoryModel), internalTableName);

        // SeqId is the insertion order. getElementStat, the dfetch statements and the take methods
        // sort on it to choose the first or last row, and queueStatisticsStat counts it per state.
        addIdentityColumn(table, "SeqId", Type.SQL_INTEGER);
        // This method adds no ProcessId column itself, so the ProcessId column used for the
        // primary key and read by the trigger code has to come from these mapper columns.
        eventPropertiesMapper.addPropertyColumns(table);

        // These system columns hold the process lifecycle: Attempt counts offers, State holds a
        // ProcessState name, the three timestamps track creation, acknowledgement and expiry, and
        // Receipts holds the serialized acknowledgement list that the poller reads and writes.
        addColumn(table, "Attempt", Type.SQL_INTEGER);
        addColumn(table, "State", Type.STRING);
        addColumn(table, "Created", Type.SQL_TIMESTAMP);
        addColumn(table, "Acknowledged", Type.SQL_TIMESTAMP);
        addColumn(table, "Expiration", Type.SQL_TIMESTAMP);
        addColumn(table, "Receipts", Type.SQL_VARBINARY);
        // dataType has to be set before the non-blob branch below uses it as the Event column
        // type.
        initializeDataType(session);

        // When the source event is stored as a blob, getElement(Session, String) can cast the
        // column value to BlobDataID. The other branch stores it in the collection's own data
        // type.
        if (isSourceEventBlob) {
            addColumn(table, "Event", Type.SQL_BLOB);
        } else {
            addColumn(table, "Event", dataType);
        }
        // BatchId stays empty until takeForBatch writes it through its updater clause.
        addColumn(table, "BatchId", Type.STRING);

        NameManager.ObjectName internalTableIndexName = NameManager.newInfoSchemaObjectName(internalTableName.name, internalTableName.isNameQuoted, 21);
        // ProcessId is the primary key, so enqueuing a second event with the same id fails.
        // pushElement catches this failure and reports it as a duplicate process id.
        table.createPrimaryKeyConstraint(internalTableIndexName, new int[] { table.getColumnIndex("ProcessId") }, true);
        // The SeqId unique index and the State non-unique index are added only while the session
        // is not processing the log.
        if(!session.isProcessingLog()) {
            TableWorks tableWorks = new TableWorks(session, table);

            NameManager.ObjectName seqIdUniqueIndexName = store.nameManager.newAutoName(table.getObjectName().name + "_SeqId", table.getObjectName().schema, table.getObjectName(), 21);
            tableWorks.addIndex(new int[] { table.getColumnIndex("SeqId") }, seqIdUniqueIndexName, true, null);
            NameManager.ObjectName stateIndexName = store.nameManager.newAutoName(table.getObjectName().name + "_State", table.getObjectName().schema, table.getObjectName() , 21);
            tableWorks.addIndex(new int[]{table.getColumnIndex("State")}, stateIndexName, false, null);
        }
        // Column structures are finalized before the table compiles, and initializeDataType runs
        // again once compilation is done.
        table.setColumnStructures();
        table.compile(session, parentObject);
        initializeDataType(session);

        // The metaset table is looked up by name in the dataspace schema and created only when it
        // is absent, so an existing table is reused as it is.
        if (metasetTableName != null) {
            Table metaSetTable = (Table) store.schemaManager.findSchemaObject(metasetTableName.name, dataspace.getObjectName().name, 3);
            if (metaSetTable == null) {
                metaSetTable = TableUtil.newTable(store, getInternalTableType(memoryModel), metasetTableName);
                addColumn(metaSetTable, "ProcessId", Type.STRING);
                addColumn(metaSetTable, "MetaKey", Type.STRING);
                addColumn(metaSetTable, "MetaValue", Type.STRING);
                NameManager.ObjectName indexName = NameManager.newInfoSchemaObjectName(metasetTableName.name, metasetTableName.isNameQuoted, 21);
                // The primary key on columns 0 and 1 (ProcessId, MetaKey) allows one value per key
                // per process, so a second setProcessMeta call with the same key fails.
                metaSetTable.createPrimaryKeyConstraint(indexName, new int[]{0, 1}, true);

                metaSetTable.setColumnStructures();
                metaSetTable.compile(session, parentObject);
                store.schemaManager.addSchemaObject(metaSetTable);
            }
        }

        // A window is activated only when a window type was configured for the collection.
        if (windowType != null) {
            activateWindow(session, internalTableName);
        }
    }

    @Override
    public void compileInternalStatements(Session session) {
        // Sets State and Attempt only when the row's current state is one of four states passed at
        // run time. retryProcess passes UNDELIVERED, PENDING, EXPIRED and UNACKNOWLEDGED, and rows
        // in any other state are left unchanged.
        String SQL = "update "
                + name.getSchemaQualifiedStatementName()
                + " set                          State = ?,                         Attempt = ? where ProcessId = ? and (State = ? or State = ? or State = ? or State = ?)";
        retryProcessStat = session.compileStatement(SQL);

        SQL = "update "
                + name.getSchemaQualifiedStatementName()
                + " set State = ? "
                + "where ProcessId = ?";
        // An update without a state condition, so setProcessState and updateProcessState can move
        // a row from any state.
        setProcessStateStat = session.compileStatement(SQL);

        // Applies only to rows in the state given as the last parameter. It clears Receipts, so
        // the next offer starts with no acknowledgement list because getEventForPoller leaves
        // receipts unset when the column is null.
        SQL = "update "
                + name.getSchemaQualifiedStatementName()
                + " set                          State = ?,                         Attempt = ?,                         Receipts = NULL where ProcessId = ? and State = ?";
        reofferProcessStat = session.compileStatement(SQL);

        // Same shape as the retry update. discardProcess writes DISCARDED into it and passes the
        // same four allowed source states.
        SQL = "update "
                + name.getSchemaQualifiedStatementName()
                + " set                          State = ?,                         Attempt = ? where ProcessId = ? and (State = ? or State = ? or State = ? or State = ?)";
        discardProcessStat = session.compileStatement(SQL);

        SQL = "select State from " + name.getSchemaQualifiedStatementName() + " where ProcessId = ?";
        getProcessStateStat = session.compileStatement(SQL);

        SQL = "update " + name.getSchemaQualifiedStatementName()
                + " set Expiration = ? where ProcessId = ?";
        setProcessExpirationStat = session.compileStatement(SQL);

        SQL = "update " + name.getSchemaQualifiedStatementName()
                + " set State = ?, Acknowledged = ? where ProcessId = ?";
        acknowledgeProcessStat = session.compileStatement(SQL);

        SQL = "select Event from " + name.getSchemaQualifiedStatementName() + "  where ProcessId = ?";
        getElementByIdStat = session.compileStatement(SQL);

        // Returns the oldest row in the given state, ordered by SeqId ascending. The next
        // statement is the same query in descending order and yields the newest row.
        SQL = "select top 1 Event, ProcessId from " + name.getSchemaQualifiedStatementName() + "  " +
                "where State = ? order by SeqId asc";
        getElementStat = session.compileStatement(SQL);

        SQL = "select top 1 Event, ProcessId from " + name.getSchemaQualifiedStatementName() + "  " +
                "where State = ? order by SeqId desc";
        getElementLastStat = session.compileStatement(SQL);

        // The mapper's parameters come first. The five trailing placeholders stand for Attempt,
        // State, Created, Receipts and Event in that order, and pushElement fills its params array
        // in exactly this sequence.
        SQL = "insert into " + name.getSchemaQualifiedStatementName() +
                "(" + eventPropertiesMapper.getColumnsNames() + "  " +
                "Attempt, " +
                "  State, " +
                "  Created, " +
                "  Receipts, " +
                "  Event)" +
                "values (" + eventPropertiesMapper.getParamsList() +
                "?,?,?,?,?)";
        pushElementStat = session.compileStatement(SQL);

        SQL = "update " + name.getSchemaQualifiedStatementName() + " set Receipts = ? where ProcessId = ?";
        updateReceiptsStat = session.compileStatement(SQL);

        // Returns one (State, Count) row per state that has at least one row, so states with no
        // processes are missing from the result.
        SQL = "select State as \"State\"," +
                "count(SeqId) as \"Count\" " +
                "from " + name.getSchemaQualifiedStatementName() +
                " group by State";
        queueStatisticsStat = session.compileStatement(SQL);

        SQL = "select Event from " + name.getSchemaQualifiedStatementName() + " where SeqId = ?";
        getSourceEventStat = session.compileStatement(SQL);

        SQL = "select count(*) from " + name.getSchemaQualifiedStatementName();
        querySizeStat = session.compileStatement(SQL);

        SQL = "truncate collection " + name.getSchemaQualifiedStatementName();
        clearQueueStat = session.compileStatement(SQL);

        // Puts every LOCKED_FOR_OFFER row back to UNDELIVERED. doStart runs this each time the
        // queue starts.
        SQL = "update " + name.getSchemaQualifiedStatementName() +
                " set State = '" + ProcessState.UNDELIVERED + "' where " +
                " State = '" + ProcessState.LOCKED_FOR_OFFER + "'";
        recoverLockedMessagesStat = session.compileStatement(SQL);

        SQL = "select true from " + name.getSchemaQualifiedStatementName()
                + " where ProcessId = ?";
        containsStat = session.compileStatement(SQL);

        SQL = "delete from " + name.getSchemaQualifiedStatementName()
                + " where ProcessId = ?";
        removeElementByKeyStat = session.compileStatement(SQL);

        // The metaset statements exist only when a metaset table name was set before compilation.
        // Otherwise getMetaset returns null.
        if (metasetTableName != null) {
            SQL = "select MetaKey,MetaValue from "
                    + metasetTableName.getSchemaQualifiedStatementName()
                    + " where ProcessId = ?";
            getMetaSetStat = session.compileStatement(SQL);

            SQL = "insert into " + metasetTableName.getSchemaQualifiedStatementName()
                    + " VALUES (?,?,?)";
            setMetaStat = session.compileStatement(SQL);
        }
        // The poller's fetch takes the oldest ENQUEUED row and carries a 50-second wait clause.
        // getEventForPoller reads the columns by position: 0 Event, 1 ProcessId, 2 Attempt, 3
        // Receipts.
        SQL = "dfetch Event, ProcessId, Attempt, Receipts from " + name.getSchemaQualifiedStatementName()
                + " where State='" + ProcessState.ENQUEUED + "'"
                + " order by SeqId asc wait 50 sec";
        getEventForPollerStat = session.compileStatement(SQL);

        // Marks a row LOCKED_FOR_OFFER and stores the attempt count computed by the caller.
        // Because this is not a state-guarded update, it applies whatever state the row is in.
        SQL = "update " + name.getSchemaQualifiedStatementName() +
                " set State = '" + ProcessState.LOCKED_FOR_OFFER + "', " +
                "Attempt = ? where ProcessId=?";
        lockProcessForOfferAndIncreaseNumberOfAttempts = session.compileStatement(SQL);

        // open the queue and start the poller right away if the store is already running
        if(store.getStoreState().isStarted()) {
            // open restores the queue state from its saved configuration, and startPoller creates
            // a poller only when that state is not STOPPED, so open has to come first.
            open(session);
            startPoller();
        }
    }

    /**
     * Initializes process queue
     */
    @Override
    public void open(Session session) {
        // The base class opens first. The bindEvents call below then registers this queue as
        // producer of its exception event.
        super.doOpen(session);

        // A binding failure is only logged, so the queue still opens without the exception event
        // flow.
        try {
            bindEvents();
        } catch (Exception error) {
            Trace.logException(ProcessQueueCollection.class, error, true);
        }

        // When no queue state has been saved, the queue starts SUSPENDED and does not offer
        // anything until resume is called.
        QueueState initialQueueState = getQSpace().getQSpaceSysTablesManager()
                .getPprocessQueueStateTableManager()
                .getQueueState(session, getName());
        if (initialQueueState == null) {
            initialQueueState = QueueState.SUSPENDED;
        }
        updateQueueState(session, initialQueueState);

        // A saved RUNNING state runs doStart(session, false) and comes back running. A saved
        // SUSPENDED state runs doStart with suspend true. A saved STOPPED state only reloads the
        // recipients.
        if (state != QueueState.STOPPED) {
            doStart(session, state == QueueState.SUSPENDED);
        } else {
            loadRecipients(session);
        }
    }

    /**
     * Starts process queue
     */
    @Override
    public void start(Session session) {
        // Only a STOPPED queue is started, and it comes up SUSPENDED, so resume is needed before
        // processes are offered. Calling this on a queue that is already started does nothing.
        if (state == QueueState.STOPPED) {
            doStart(session, true);
            startPoller();
        }
    }

    /**
     * Start queue method
     *
     * @param session current session
     * @param suspend if true, the queue is started in suspended state
     */
    private void doStart(Session session, boolean suspend) {
        // The base start runs first. The state is then set from the flag, locked rows are
        // recovered, and the recipients are loaded last.
        super.start(session);

        if (suspend) {
            updateQueueState(session, QueueState.SUSPENDED);
        } else {
            updateQueueState(session, QueueState.RUNNING);
        }
        // Rows still marked LOCKED_FOR_OFFER at startup are returned to UNDELIVERED. An error is
        // only logged.
        Result result = session.executeCompiledStatement(recoverLockedMessagesStat, new java.lang.Object[0]);
        if (result.isError()) {
            Trace.logError(this, "Unable to recover locked for offer messages on startup. " + result.getException().toString());
        }
        // If any rows were recovered, suspend is called. It acts only on a RUNNING queue. For
        // example, doStart(session, false) with two locked rows ends SUSPENDED with a Suspended
        // advisory, while doStart(session, true) stays SUSPENDED without an advisory.
        if (result.getUpdateCount() > 0) {
            suspend(session);
        }
        loadRecipients(session);
    }

    public void startPoller() {
        // Creates a poller only for a queue that is not STOPPED, has no poller yet and has a
        // positive parallel degree, so repeated calls keep the existing poller.
        if (state != QueueState.STOPPED && poller == null && pollerConfiguration.parallelDegree > 0) {
            poller = new ProcessQueuePoller(this, dataspace);
            poller.start();
        }
    }

    /**
     * Stops process queue
     */
    @Override
    public void stop(Session session) {
        // STOPPED is saved and the poller notified before the poller is stopped. The field is then
        // cleared, so a later startPoller builds a new poller.
        super.stop(session);
        updateQueueState(session, QueueState.STOPPED);

        if (poller != null) {
            poller.stop();
            poller = null;
        }
    }

    /**
     * Suspends process queue
     */
    public synchronized void suspend(Session session) {
        // Only a RUNNING queue is suspended. A STOPPED or already SUSPENDED queue is left as it
        // is. The method is synchronized with resume and updateQueueState.
        if (state != QueueState.RUNNING) {
            return;
        }
        if (state != QueueState.SUSPENDED) {
            updateQueueState(session, QueueState.SUSPENDED);
            try {
                // The advisory is raised after the state change is applied. If raising it fails,
                // the stack trace is printed and the queue stays suspended.
                StateAdvisory advisory = dataspace.getAdvisoriesFactory().createAdvisory("qspace.ProcessQueue.Suspended");
                advisory.setMessage("Process queue has been suspended. Please retry or discard undelivered messages.");
                advisory.setProperty("dataspace", dataspace.getName());
                advisory.setProperty("collection", getName());
                advisory.setEventGroupId(getCollectionName());
                dataspace.raiseSystemAdvisory(advisory);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }    

    /**
     * Resumes process queue
     */
    public synchronized void resume(Session session) {
        // A STOPPED queue is started unsuspended and its poller is launched. If doStart recovered
        // locked rows it has already suspended itself, and the check below brings it back to
        // RUNNING with a Resumed advisory.
        if (state == QueueState.STOPPED) {
            doStart(session, false);
            startPoller();
        }
        // A queue that is already RUNNING at this point gets no advisory. For example, resuming a
        // STOPPED queue without locked rows changes state silently.
        if (state != QueueState.RUNNING) {
            updateQueueState(session, QueueState.RUNNING);
            try {
                StateAdvisory advisory = dataspace.getAdvisoriesFactory().createAdvisory("qspace.ProcessQueue.Resumed");
                advisory.setMessage("Process queue has resumed. ");
                advisory.setProperty("dataspace", dataspace.getName());
                advisory.setProperty("collection", getName());
                dataspace.raiseSystemAdvisory(advisory);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    protected void bindEvents() throws Exception {
        // Registers the queue as producer of the process-queue exception event and adds a source
        // event flow for it. unbindEvents removes both and is called by destroy.
        bindProducerFor("exception.dataspace.ProcessQueue");
        dataspace.addSourceEventFlow("exception.dataspace.ProcessQueue", EventFlowEntity.DATASPACE_EVENT_EXCEPTION, getName(), getEventScope());        
    }

    protected void unbindEvents() throws Exception {
        unbindProducerFor("exception.dataspace.ProcessQueue");
        dataspace.removeSourceEventFlow("exception.dataspace.ProcessQueue", EventFlowEntity.DATASPACE_EVENT_EXCEPTION, getName());
    }
    /**
     * Retries process identified by processId
     * @param session process queue session
     * @param processId process identifier
     */
    public void retryProcess(Session session, String processId, String comment) {
        // The local state here is the process state, while this.state is the queue state. While
        // the queue is suspended only UNDELIVERED or UNACKNOWLEDGED processes may be retried, and
        // a missing process (null) is refused.
        ProcessState state = getProcessState(session, processId);
        if ( (this.state == QueueState.SUSPENDED) && 
             (state != ProcessState.UNDELIVERED) && (state != ProcessState.UNACKNOWLEDGED) ) {
            throw new RuntimeException("Process '" + processId + "' could not be retried because process queue is suspended.");
        }
        // Retrying sets the row back to ENQUEUED with Attempt 0. The SQL guard leaves
        // ACKNOWLEDGED, DISCARDED or other rows unchanged with no error, and the advisory below is
        // raised whenever the statement does not fail, whatever the update count.
        Result result = session.executeCompiledStatement(retryProcessStat,
                new java.lang.Object[]{ProcessState.ENQUEUED.name(), 0, processId, ProcessState.UNDELIVERED.name(), ProcessState.PENDING.name(), ProcessState.EXPIRED.name(), ProcessState.UNACKNOWLEDGED.name()});
        if (result.isError()) {
            Trace.logError(DataspaceStore.class, "Unable to retry process '" + processId + "'.");
        }
        checkResultNotError(result);
        try {
            StateAdvisory advisory = dataspace.getAdvisoriesFactory().createAdvisory("qspace.ProcessQueue.RequestRetried");
            advisory.setProperty("dataspace", dataspace.getName());
            advisory.setProperty("collection", getName());
            advisory.setProperty("process_id", processId);
            advisory.setProperty("comment", comment);
            dataspace.raiseSystemAdvisory(advisory);
        } catch (Exception error) {
            Trace.logError(this, "Failed to raise retried advisory for process '" + processId + "'. Cause: " + error.getMessage());
            error.printStackTrace();
        }
    }

    /**
     * Re-offers acknowledged process identified by processId
     * @param session process queue session
     * @param processId process identifier
     */
    public void reofferProcess(Session session, String processId, String comment) {
        // Re-offering is refused whenever the queue is suspended, whatever the process's state.
        // Only ACKNOWLEDGED rows match the update, which resets them to ENQUEUED with Attempt 0
        // and clears Receipts.
        if (state == QueueState.SUSPENDED) {
            throw new RuntimeException("Process '" + processId + "' could not be re-offered while process queue is suspended.");
        }
        Result result = session.executeCompiledStatement(reofferProcessStat,
                new java.lang.Object[]{ProcessState.ENQUEUED.name(), 0, processId, ProcessState.ACKNOWLEDGED.name()});
        if (result.isError()) {
            Trace.logError(this, "Unable to re-offer process '" + processId + "'.");
        }
        checkResultNotError(result);
        try {
            StateAdvisory advisory = dataspace.getAdvisoriesFactory().createAdvisory("qspace.ProcessQueue.RequestReoffered");
            advisory.setProperty("dataspace", dataspace.getName());
            advisory.setProperty("collection", getName());
            advisory.setProperty("process_id", processId);
            advisory.setProperty("comment", comment);
            dataspace.raiseSystemAdvisory(advisory);
        } catch (Exception error) {
            Trace.logError(this, "Failed to raise re-offered advisory for process '" + processId + "'. Cause: " + error.getMessage());
            error.printStackTrace();
        }
    }   
    
    /**
     * Sets state for the process.
     * Not allowed while the queue is suspended or the process is locked for offer.
     * 
     * @param session session used during method invocation
     * @param processId process id
     * @param processState new state
     */
    public void setProcessState(Session session, String processId, ProcessState processState) {
        // The current state is read before the checks. A LOCKED_FOR_OFFER row is being offered by
        // the poller, so it cannot be changed by hand, and every change is refused while the queue
        // is suspended.
        ProcessState currentState = getProcessState(session, processId);
        
        if(state == QueueState.SUSPENDED) {
            throw new RuntimeException("Process '" + processId + "' state could not be changed while process queue is suspended.");
        }
        if(currentState == ProcessState.LOCKED_FOR_OFFER) {
            throw new RuntimeException("Process '" + processId + "' is locked for offer and its state could not be changed.");                        
        }
        
        Result result = session.executeCompiledStatement(setProcessStateStat,
                new java.lang.Object[]{processState.name(), processId});
        if (result.isError()) {
            Trace.logError(this, "Unable to set process '" + processId + "' state to '" + processState + "'.");
        }
        checkResultNotError(result);
    }

    /**
     * Inserts one metaset row. A repeated (processId, key) pair breaks the metaset table's primary
     * key, and the error is reported through the result check.
     */
    public void setProcessMeta(Session session, String processId, String key, String value) {
        Result result = session.executeCompiledStatement(setMetaStat,
                new java.lang.Object[]{processId, key, value});
        if (result.isError()) {
            Trace.logError(DataspaceStore.class, "Unable to set process '" + processId + "' meta '" + key + "'.");
        }
        checkResultNotError(result);
    }

    /**
     * Returns metaset for specified process id
     *
     * @param session session used for operation
     * @param processId process id
     *
     * @return metaset
     */
    public Map<String, java.lang.Object> getMetaset(Session session, String processId) {
        // Returns null when the queue has no metaset table. Otherwise it returns a new map of
        // MetaKey to MetaValue, which is empty when the process has no meta entries.
        if (getMetaSetStat != null) {
            Result result = session.executeCompiledStatement(getMetaSetStat, new java.lang.Object[] {processId});
            if (result.isError() || !result.isData()) {
                Trace.logError(DataspaceStore.class, "Unable to retrieve metaset for process '" + processId + "'.");
            }
            checkResultNotError(result);
            checkResultIsData(result);

            Map<String, java.lang.Object> metaset = new HashMap();
            RowSetNavigator rowSet = result.navigator;
            while (rowSet.next()) {
                metaset.put((String) rowSet.getCurrent(0), rowSet.getCurrent(1));
            }

            return metaset;
        }

        return null;
    }

    /**
     * Returns state for the process
     *
     * @param session session used during method call
     * @param processId process id
     *
     * @return process state
     */
    public ProcessState getProcessState(Session session, String processId) {
        // Returns null when no row has this ProcessId. The stored string is turned into the enum
        // with valueOf, which throws IllegalArgumentException for a name that is not a
        // ProcessState.
        Result result = session.executeCompiledStatement(getProcessStateStat, new java.lang.Object[] { processId });
        checkResultNotError(result);
        checkResultIsData(result);

        RowSetNavigator rowSet = result.navigator;
        if (rowSet.next()) {
            return ProcessState.valueOf((String) rowSet.getCurrent(0));
        }
        return null;
    }

    /**
     * Discards process with specified identifier
     * @param processId process identifier
     */
    public void discardProcess(Session session, String processId, String comment) {
        // Same rules as retryProcess: while suspended, only UNDELIVERED or UNACKNOWLEDGED
        // processes may be discarded. This method signals refusal with a DataspaceException, where
        // retryProcess throws a RuntimeException.
        ProcessState state = getProcessState(session, processId);
        if ( (this.state == QueueState.SUSPENDED) && 
             (state != ProcessState.UNDELIVERED) && (state != ProcessState.UNACKNOWLEDGED)) {
            throw new DataspaceException("Process '" + processId + "' could not be discarded because process queue is suspended.");
        }
        // The row becomes DISCARDED with Attempt 0, but only when it is currently UNDELIVERED,
        // PENDING, EXPIRED or UNACKNOWLEDGED.
        Result result = session.executeCompiledStatement(discardProcessStat,
                new java.lang.Object[]{ProcessState.DISCARDED.name(), 0, processId, ProcessState.UNDELIVERED.name(), ProcessState.PENDING.name(), ProcessState.EXPIRED.name(), ProcessState.UNACKNOWLEDGED.name()});
        if (result.isError()) {
            Trace.logError(DataspaceStore.class, "Unable to discard process '" + processId + "'.");
        }
        checkResultNotError(result);

        try {
            StateAdvisory advisory = dataspace.getAdvisoriesFactory().createAdvisory("qspace.ProcessQueue.RequestDiscarded");
            advisory.setProperty("dataspace", dataspace.getName());
            advisory.setProperty("collection", getName());
            advisory.setProperty("process_id", processId);
            advisory.setProperty("comment", comment);
            dataspace.raiseSystemAdvisory(advisory);
        } catch (Exception error) {
            Trace.logError(this, "Failed to raise discarded advisory for process '" + processId + "'. Cause: " + error.getMessage());
            error.printStackTrace();
        }        
    }

    /**
     * Returns queue state
     *
     * @param session session used during method call
     * @return process queue state
     */
    public QueueState getQueueState(Session session) {
        // Returns the in-memory state, with no query and no lock. The session argument is not
        // used.
        return this.state;
    }

    /**
     * Updates queue state
     *
     */
    private synchronized void updateQueueState(Session session, QueueState newState) {
        // Does nothing when the state is unchanged. The new state is saved except while the
        // session is null or replaying the recovery log, but the in-memory field and the poller
        // notification are updated in every case.
        if (state != newState) {
            if (session != null && !session.isProcessingRecoveryLog()) {
                getQSpace().getQSpaceSysTablesManager().getPprocessQueueStateTableManager()
                    .updateQueueStateConfiguration(session, getName(), newState);
            }
            Trace.logInfo(this, "Process queue " + getName() + " state changed to " + newState);

            this.state = newState;
            if (poller != null) {
                poller.queueStateChanged();
            }
        }
    }

    /**
     * Updates process state
     *
     * @param session session for process queue
     * @param processId process identifier
     * @param state new process state
     */
    public boolean updateProcessState(Session session, final String processId, ProcessState state) {
        // ACKNOWLEDGED is sent to acknowledge so the Acknowledged timestamp is written too. Every
        // other state is written directly, and true means at least one row was updated.
        if (state == ProcessState.ACKNOWLEDGED) {
            return acknowledge(session, processId);
        }
        Result result = session.executeCompiledStatement(setProcessStateStat,
                new java.lang.Object[]{state.name(), processId});
        if (result.isError()) {
            Trace.logError(ProcessQueueCollection.class, "Unable to mark process '" + processId + "' as '" + state.name() + "'.");
        }
        checkResultNotError(result);
        return result.getUpdateCount() > 0;
    }

    /**
     * Set or resets process expiration time
     *
     * @param session session for process queue
     * @param processId process identifier
     * @param expiration expiration time
     */
    public void setProcessExpiration(Session session, String processId, long expiration) {
        // expiration is converted by session.getSqlTimestamp before it is stored. Exactly one
        // updated row is logged as success, and zero rows, such as for an unknown process, is
        // logged as an error without throwing.
        Result result = session.executeCompiledStatement(setProcessExpirationStat,
                new java.lang.Object[]{session.getSqlTimestamp(expiration), processId});
        if (result.isError()) {
            Trace.logError(ProcessQueueCollection.class, "Unable to set process '" + processId + "' expiration time to '" + new Timestamp(expiration) + "'.");
        }
        checkResultNotError(result);
        if (result.getUpdateCount() == 1) {
            Trace.logDebug(ProcessQueueCollection.class, "Expiration at '" + new Timestamp(expiration).toString() + "' has been set for '" + processId + "' process.");
        } else {
            Trace.logError(this, "Failed to set expiration at '" + new Timestamp(expiration).toString() + "' for '" + processId + "' process.");
        }
    }

    /**
     * Acknowledges process in internal queue process table
     *
     * @param processId process identifier
     */
    public boolean acknowledge(Session session, final String processId) {
        // Writes ACKNOWLEDGED together with the session's current timestamp. It returns true only
        // when exactly one row changed, so an unknown ProcessId returns false.
        Result result = session.executeCompiledStatement(acknowledgeProcessStat,
                new java.lang.Object[]{ProcessState.ACKNOWLEDGED.name(), session.getCurrentSqlTimestamp(), processId});
        if (result.isError()) {
            if (result.getException() != null) {
                Trace.logError(ProcessQueueCollection.class, "Unable to acknowledge process '" + processId + "'. " + result.getException().getMessage());
                result.getException().printStackTrace();
            } else {
                Trace.logError(ProcessQueueCollection.class, "Unable to acknowledge process '" + processId + "'.");
            }
        }
        checkResultNotError(result);
        if (result.getUpdateCount() == 1) {
            Trace.logDebug(ProcessQueueCollection.class, "Process '" + processId + "' has been acknowledged.");
        }
        return result.getUpdateCount() == 1;
    }

    @Override
    public void close() {
        // The order is: stop consuming, stop the poller, stop the window thread, then close the
        // internal session under its own lock. The queue state is not changed or saved.
        unregisterQueueAsConsumer();

        if (poller != null) {
            poller.stop();
            poller = null;
        }
        if (windowCheckThread != null) {
            windowCheckThread.stop();
            windowCheckThread = null;
        }

        if (internalQueueSession != null) {
            synchronized (internalQueueSession) {
                internalQueueSession.close();
                internalQueueSession = null;
            }
        }
    }

    @Override
    public void destroy(Session session) {
        // Failure to unbind events is logged without stopping the rest of the teardown.
        try {
            unbindEvents();
        } catch (Exception exception) {
            Trace.logException(this, exception, false);
        }
        // The metaset table is dropped only if it is registered. The drop is written to the log
        // unless the session is replaying either log, so a replay does not record it twice.
        if (metasetTableName != null && store.schemaManager.getSchemaObject(metasetTableName) != null) {
            store.schemaManager.removeSchemaObject(metasetTableName);
            if (!session.isProcessingRecoveryLog() && !session.isProcessingLog()) {
                session.dataspaceStore.dataspaceLogger.writeOtherStatement(session,
                        LogRecordType.DROP_OBJECT, "drop table " + metasetTableName.name + " if exists", metasetTableName);
            }
        }
        // Removes the saved queue state and each saved recipient record, then empties the
        // in-memory list.
        getQSpace().getQSpaceSysTablesManager().getPprocessQueueStateTableManager().removeQueueState(session, getName());
        for (Recipient recipient: recipients) {
            getQSpace().getQSpaceSysTablesManager().getProcessQueueRecipientsTableManager().removeRecipient(session, getName(), recipient.getName());
        }
        recipients.clear();
    }

    @Override
    protected EventFlowEntity getEventFlowEntity() {
        return EventFlowEntity.DATASPACE_PROCESS_QUEUE;
    }

    @Override
    public void clear(Session session) {
        super.clear(session);
    }

    @Override
    public String getName() {
        return name.name;
    }

    @Override
    public String getQueueName() throws JMSException {
        return getName();
    }

    @Override
    protected boolean pushElement(Session session, java.lang.Object element) {
        // Only EventDatagram is accepted. For null, the error message shows null in place of a
        // class name.
        if (element instanceof EventDatagram) {
            return pushElement(session, (EventDatagram) element);
        }
        throw new DataspaceException("Invalid object type, should be EventDatagram, but passed: " +
                ((element != null)?element.getClass().getName():null) + " in pushElement.");
    }

    @Override
    protected boolean pushElement(Session session, ImmutableEventDatagram event) {
        Trace.logDebug(ProcessQueueCollection.class, "New event to be enqueued...");
        checkIncomingEventMatchesConstraint(event);
        try {
            // params holds the mapper's values followed by five system values. The mapper returns
            // the index of the last slot it filled. With four property columns it fills 0 to 3,
            // then Attempt goes to 4, State 5, Created 6, Receipts 7 and Event 8, for an array of
            // length 9.
            int systemColumnCount = 5;
            int paramColumnCount = eventPropertiesMapper.getColumnsCount();
            java.lang.Object[] params = new java.lang.Object[systemColumnCount + paramColumnCount];
            int index = -1;
            index = eventPropertiesMapper.setColumnValues(session, event, params,  index, dataspace);
            index++;
            params[index] = 0;
            // A configured initial state replaces ENQUEUED. Rows entered in another state, such as
            // PENDING, are not picked up by the poller, which fetches only ENQUEUED rows.
            if (initialProcessState != null) {
                index++;
                params[index] = initialProcessState.name();
            } else {
                index++;
                params[index] = ProcessState.ENQUEUED.name();
            }
            index++;
            params[index] = session.getCurrentSqlTimestamp();
            index++;
            // Receipts starts null, so the first poll begins without an acknowledgement list.
            params[index] = null;
            index++;
            params[index] = wrapEvent(session, event);
            Result result = session.executeCompiledStatement(pushElementStat, params);

            // -104: unique constraint violation, i.e. the process id is already in the queue
            if (result.isError() && result.getException() != null && result.getException().getErrorCode() == -104
                ) {
                // A duplicate is logged, written to the dataspace error log and raised as
                // ProcessQueueException 2014. If raising fails, that is logged, and the result
                // check and the false return still follow.
                Trace.logError(ProcessQueueCollection.class, "Unable to enqueue event. " + result.getException().getMessage());

                dataspace.logError("Dataspace Error " + result.getErrorCode() + ": Duplicate process id '" +
                        ((EventDatagram)event).getCorrelationId() + "' in process queue '" + getName() + "'.");
                try {
                    ProcessQueueException exception = new ProcessQueueException(2014,
                            "Duplicate process id '" +
                            ((EventDatagram)event).getCorrelationId() + "' in process queue '" +
                            dataspace.getName() + ":" + getName() + "'.");
                    dataspace.raiseException(exception);
                } catch (Exception exception) {
                    Trace.logException(this, exception, true);
                    Trace.logError(this, "Error during 'raiseException()' method invocation.");
                }
                checkResultNotError(result);
                return false;
            } else {
                checkResultNotError(result);
            }

            return true;
        } catch (SQLException error) {
            // The SQLException is wrapped so callers see only DataspaceException.
            throw new DataspaceException("Failed to enqueue event. Cause: " + error.getMessage());
        }
    }

    @Override
    protected AbstractQueueCollection.KeyValue getElement(Session session, boolean isLast) {
        // Picks the first or last ENQUEUED row by SeqId and returns it as ProcessId and event, or
        // null when none is enqueued.
        Result result = session.executeCompiledStatement((isLast) ? getElementLastStat : getElementStat,
                new java.lang.Object[]{ProcessState.ENQUEUED.name()});
        return extractProcessFromResultSet(session, result);
    }

    @Override
    protected boolean removeElement(Session session, EventDatagram event) {
        // The event's correlation id is used as its ProcessId, as in contains and in the duplicate
        // message of pushElement.
        return dropProcess(session, event.getCorrelationId());
    }

    @Override
    protected AbstractQueueCollection.KeyValue dfetchElement(Session session, String selector, String updater, 
                                                             final long timeout, final TimeUnit unit, boolean isLast) {
        try {
            // With no selector, only ENQUEUED rows are fetched. takeFor always passes its own
            // selector.
            if (selector == null) {
                selector = "State = '" + ProcessState.ENQUEUED.toString() + "'";
            }
            String dfetchSql = makeDfetchSql("Event, ProcessId",
                                             selector, updater,
                                             (isLast) ? "order by SeqId desc" : "order by SeqId asc",
                                             timeout, unit);

            // Autocommit is switched off for the fetch and update. A DataspaceException rolls back
            // and is rethrown. The finally block then commits and switches autocommit back on,
            // after a rollback as well.
            session.setAutoCommit(false);
            Statement dfetchStat = session.compileStatement(dfetchSql);
            Result result = session.executeCompiledStatement(dfetchStat, new java.lang.Object[0]);
            return extractProcessFromResultSet(session, result);
        } catch (DataspaceException exception) {
            session.rollback(true);
            throw exception;
        } finally {
            session.commit(true);
            session.setAutoCommit(true);
        }
    }

    @Override
    protected AbstractQueueCollection.KeyValue getElementWithSelector(Session session, String selector, boolean isLast) {
        // A null or empty selector uses the compiled first or last query. Any other selector text
        // is placed in a directly executed where clause as given.
        if (selector == null || selector.length() == 0) {
            return getElement(session, isLast);
        }
        Result result = session.executeDirectStatement("select top 1 " +
                "Event, ProcessId from " + name.getSchemaQualifiedStatementName() + " " +
                "where " + selector + (isLast ? " order by SeqId desc" : " order by SeqId asc"));
        return extractProcessFromResultSet(session, result);
    }

    /**
     * Prepares KeyValue object from the first row of the query result
     *
     * @param session current session
     * @param result query result
     * @return KeyValue object with process id as key and unwrapped event as value, or null if there is no row
     */
    protected KeyValue extractProcessFromResultSet(Session session, Result result) {
        // Only the first row is read, and the navigator is left on it, so getEventForPoller can
        // then read columns 2 and 3 from the same row.
        checkResultNotError(result);
        checkResultIsData(result);
        RowSetNavigator rowSet = result.navigator;
        if (rowSet.next()) {
            try {
                ImmutableEventDatagram eventObject = unwrapEvent(session, rowSet.getCurrent(0));
                return new AbstractQueueCollection.KeyValue(rowSet.getCurrent(1), eventObject);
            } catch (DataspaceException error) {
                // 3474: the stored lob is not valid
                if (Math.abs(error.getErrorCode()) == 3474 && rowSet != null) {
                    // The corrupt row is marked UNDELIVERED, so it is no longer ENQUEUED and is
                    // not fetched again, and the error is then rethrown.
                    Trace.logError(this, "Process '" + rowSet.getCurrent(1).toString() + "' message is corrupted (lob is no valid) and need to be resubmitted from the source.");
                    updateProcessState(session, rowSet.getCurrent(1).toString(), ProcessState.UNDELIVERED);
                }
                throw error;
            } catch (Exception error) {
                Trace.logException(this, error, true);
                // Any other failure while unwrapping is logged and wrapped in a
                // DataspaceException.
                throw new DataspaceException("Failed to get process. Cause: " + error.getMessage());
            }
        }
        return null ;
    }

    /**
     * Returns true if process queue contains provided element.
     *
     * @param session session
     * @param o element to test
     *
     * @return true if process queue contains provided element
     */
    @Override
    public boolean contains(Session session, java.lang.Object o) {
        checkOperationIsSupported(containsStat, "contains");
        // Anything other than an EventDatagram returns false. A match is found by the datagram's
        // correlation id against ProcessId.
        if (!(o instanceof EventDatagram)) {
            return false;
        }
        Result result = session.executeCompiledStatement(containsStat, new java.lang.Object[]{((EventDatagram) o).getCorrelationId()});
        checkResultNotError(result);
        if (result.navigator != null && result.navigator.next()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Deletes process from queue table
     *
     * @param session session for process queue
     * @param processId process identifier
     */
    public boolean dropProcess(Session session, String processId) {
        // Deletes by ProcessId and returns true when any row was deleted. An unknown id returns
        // false without error.
        Result result = session.executeCompiledStatement(removeElementByKeyStat,
                new java.lang.Object[]{processId});
        if (result.isError()) {
            Trace.logError(ProcessQueueCollection.class, "Unable to remove process '" + processId + "'.");
        }
        checkResultNotError(result);
        if (result.getUpdateCount() <= 1) {
            if (result.getUpdateCount() == 1) {
                Trace.logDebug(ProcessQueueCollection.class, "Process '" + processId + "' has been removed.");
            }
        } else {
            Trace.logError(this, "More then 1 processes '" + processId + "' have been removed.");
        }
        return result.getUpdateCount() > 0 ;
    }

    /**
     * Creates and binds recipient to process queue
     *
     * @param recipientName recipient name
     * @param token recipient token
     * @param certified certified
     * @param subscriptionRule subscription rule
     * @param enabled enabled
     *
     * @return recipient
     */
    private Recipient createRecipient(Session session, String recipientName, String token, boolean certified, String eventId, String subscriptionRule, boolean enabled) {
        // Duplicate names are checked against the in-memory list, which loadRecipients clears
        // first, so reloading from the system table does not trip this check.
        if (listRecipients(session).contains(recipientName)) {
            throw new DataspaceException("Failed to create recipient with name '" + recipientName + "'. Already exists.");
        }
        try {
            // The recipient's event id must be equivalent to the queue's event id. A mismatch
            // reported by the comparator becomes a DataspaceException, and no recipient is
            // created.
            EventPrototypeComparator.compare(this.eventId, eventId);
        } catch (UtilitiesException error) {
            throw new DataspaceException("Specified recipient EventId [" + eventId + "] is not equivalent to '" + this.eventId + ". " + error.getMessage());
        }
        Recipient recipient;
        // A certified recipient keeps the token, while a plain recipient is built without it.
        if (certified) {
            recipient = new CertifiedRecipient(dataspace, recipientName, token, subscriptionRule, eventId, enabled);
        } else {
            recipient = new Recipient(dataspace, recipientName, subscriptionRule, eventId, enabled);
        }

        try {
            // Failure to bind the recipient's event id is only logged, so the recipient is still
            // added and the poller notified.
            bindProducerFor(recipient.getEventId());
            dataspace.addSourceEventFlow(recipient.getEventId(), EventFlowEntity.DATASPACE_PROCESS_QUEUE_RECIPIENT, recipient.getName(), getEventScope(), Utils.createMap("collection", getName()));
        } catch (FabricEventDispatcherException error) {
            Trace.logError(ProcessQueueCollection.class, "Unable to bind certified recipient Event Id. " + error.getMessage());
        }

        recipients.add(recipient);
        if (poller != null) {
            poller.queueStateChanged();
        }
        return recipient;
    }

    /**
     * Removes recipient with specified name
     *
     * @param recipientName name of the recipient
     */
    private void removeRecipient(String recipientName) {
        // getRecipient throws for an unknown name before anything is removed or unbound.
        Recipient recipient = getRecipient(recipientName);
        recipients.remove(recipient);
        try {
            unbindProducerFor(recipient.getEventId());
            dataspace.removeSourceEventFlow(recipient.getEventId(), EventFlowEntity.DATASPACE_PROCESS_QUEUE_RECIPIENT, recipient.getName());
        } catch (FabricEventDispatcherException error) {
            Trace.logError(ProcessQueueCollection.class, "Unable to unbind recipient Event Id. " + error.getMessage());
        }
        if (poller != null) {
            poller.queueStateChanged();
        }
    }

    /**
     * Retrieves recipients from system table
     *
     * @return list of the recipients
     */
    public List<ProcessQueueRecipientsTableManager.RecipientInfo> getRecipients(Session session) {
        // Reads the saved recipient records, not the in-memory list. loadRecipients rebuilds the
        // in-memory recipients from this.
        return getQSpace().getQSpaceSysTablesManager().getProcessQueueRecipientsTableManager()
                .getRecipients(session, getName());
    }

    /**
     * Returns list with recipients names
     *
     * @return list of the recipients
     */
    public List<String> listRecipients(Session session) {
        // Names come from the in-memory list, so the result reflects recipients created or dropped
        // since the last load.
        List<String> result = new ArrayList();
        for (Recipient recipient: recipients) {
            result.add(recipient.getName());
        }
        return result;
    }

    @Override
    public Result getCollectionProperties(Session session) {
        // Adds rows to the base properties. The Size row runs the queue's size query each time
        // this is called.
        Result result = super.getCollectionProperties(session);
        result.navigator.add(new java.lang.Object[]{"Process Queue State", state.name()});
        result.navigator.add(new java.lang.Object[]{"Size", size(session)});
        if (pollerConfiguration != null) {
            result.navigator.add(new java.lang.Object[]{"Poller Max Attempts", pollerConfiguration.maxAttempts});
            result.navigator.add(new java.lang.Object[]{"Poller Offer Interval", pollerConfiguration.offerInterval});
            result.navigator.add(new java.lang.Object[]{"Poller Suspend On Failure", pollerConfiguration.suspendOnFailure});
            result.navigator.add(new java.lang.Object[]{"Poller Recipient Timeout", pollerConfiguration.recipientTimeout});
            result.navigator.add(new java.lang.Object[]{"Poller Parallel Degree", pollerConfiguration.parallelDegree});
        }

        List<String> recipientNames = new ArrayList();
        if (recipients != null) {
            for (Recipient recipient : recipients) {
                recipientNames.add(recipient.getName());
            }
        }
        result.navigator.add(new java.lang.Object[]{"Recipients", recipientNames});

        if (metasetTableName != null) {
            result.navigator.add(new java.lang.Object[] {"MetaSet Table Name", metasetTableName.name});
        }

        return result;
    }

    /**
     * Loads recipients. Used during startup of server or queue
     */
    protected void loadRecipients(Session session) {
        // The in-memory list is cleared and rebuilt through the private createRecipient, which
        // does not write to the system table, so loading never duplicates the saved records. Each
        // recipient's event id is bound again.
        Trace.logDebug(ProcessQueueCollection.class, "Loading '" + getName() + "' process queue recipients...");
        if (recipients != null) {
            recipients.clear();
        }
        for (ProcessQueueRecipientsTableManager.RecipientInfo recipientInfo : getRecipients(session)) {
            createRecipient(session, recipientInfo.getRecipientName(), recipientInfo.getToken(), recipientInfo.isCertified(), recipientInfo.getEventId(), recipientInfo.getSubscriptionRule(), recipientInfo.isEnabled());
        }
        Trace.logDebug(ProcessQueueCollection.class, "Recipients loaded.");
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        // Returns a new proxy on every call.
        return new ProcessQueueProxy();
    }

    @Override
    public boolean isTriggerEventAutogenerated() {
        return false;
    }

    @Override
    public String getTriggerEventId(int whenType, int operationType) {
        // after process state change trigger
        if (whenType == 8 && operationType == 82) {
            try {
                String when = TriggerDef.getTimingString(whenType);
                String operation = TriggerDef.getEventTypeString(operationType);

                // For the state-change trigger the event id is built as
                // event.<schema>.<collection>.<timing><operation>. Its prototype is registered
                // once with a ProcessStateChange payload, and later calls find the prototype and
                // return the same id.
                String eventId = "event." + name.schema.name + "." + name.name + "." + when + operation;

                if (PrototypeFactory.existsPrototype(eventId)) {
                    return eventId;
                }
                DataEvent dataEvent = (DataEvent) runtimeCtx.getEventDatagramFactory().newEventInstance("DataEvent");
                dataEvent.setData(new ProcessStateChange());
                runtimeCtx.getDatagramPrototypeFactory().addDataEventPrototype(eventId, dataEvent);
                return eventId;
            } catch (Exception error) {
                throw new DataspaceException(error.getMessage());
            }
        }
        // Every other timing and operation pair is left to the base collection.
        return super.getTriggerEventId(whenType, operationType);
    }

    @Override
    public ImmutableEventDatagram getEventForTrigger(Session session, java.lang.Object[] oldData, java.lang.Object[] newData, int when, int operationType) {
        // after process state change trigger
        if (when == 8 && operationType == 82) {
            // Each required column is looked up by name in the new row. If a column is missing or
            // holds an unexpected type, the code logs and returns null, and no event is raised for
            // that change.
            int index = table.findColumn(EventPropertiesMapper.SystemProperty.ProcessId.name());
            if (index == -1 || !(newData[index] instanceof String)) {
                Trace.logError(ProcessQueueCollection.class, "Unable to extract EventId from the ProcessQueue '" + name.name + "'.");
                return null;
            }
            String processId = (String) newData[index];
            index = table.findColumn(EventPropertiesMapper.SystemProperty.EventGroupId.name());
            if (index == -1 || !(newData[index] instanceof String)) {
                Trace.logError(ProcessQueueCollection.class, "Unable to extract Process Group from the ProcessQueue '" + name.name + "'.");
                return null;
            }
            String processGroup = (String) newData[index];
            index = table.findColumn(EventPropertiesMapper.SystemProperty.EventKey.name());
            if (index == -1 || !(newData[index] instanceof String)) {
                Trace.logError(ProcessQueueCollection.class, "Unable to extract Process Step from the ProcessQueue '" + name.name + "'.");
                return null;
            }
            String processStep = (String) newData[index];

            index = table.findColumn("Attempt");
            if (index == -1 || !(newData[index] instanceof Integer)) {
                Trace.logError(ProcessQueueCollection.class, "Unable to extract Attempt from the ProcessQueue '" + name.name + "'.");
                return null;
            }
            int attempt = (Integer) newData[index];

            index = table.findColumn("State");
            if (index == -1 || !(newData[index] instanceof String)) {
                Trace.logError(ProcessQueueCollection.class, "Unable to extract State from the ProcessQueue '" + name.name + "'.");
                return null;
            }
            String state = (String) newData[index];

            index = table.findColumn("Created");
            if (index == -1 || !(newData[index] instanceof TimestampData)) {
                Trace.logError(ProcessQueueCollection.class, "Unable to extract Timestamp Created from the ProcessQueue '" + name.name + "'.");
                return null;
            }
            Timestamp ts_created = (Timestamp) SqlUtils.convertSqlToJava(session, (TimestampData) newData[index], Type.SQL_TIMESTAMP);

            // Acknowledged and Expiration are optional, unlike the columns above. They stay null
            // when the column is absent or not a timestamp, and are then left off the payload.
            Timestamp ts_acknowledged = null;
            index = table.findColumn("Acknowledged");
            if (index != -1 && (newData[index] instanceof TimestampData)) {
            	ts_acknowledged = (Timestamp) SqlUtils.convertSqlToJava(session, (TimestampData) newData[index], Type.SQL_TIMESTAMP);
            }

            Timestamp expiration = null;
            index = table.findColumn("Expiration");
            if (index != -1 && newData[index] instanceof TimestampData) {
                expiration = (Timestamp) SqlUtils.convertSqlToJava(session, (TimestampData) newData[index], Type.SQL_TIMESTAMP);
            }

            try {
                EventDatagramFactory factory = EventDatagramFactory.getInstance();
                DataEvent event = (DataEvent) factory.createEvent(getTriggerEventId(when, operationType));
                ProcessStateChange stateChange = new ProcessStateChange();

                stateChange.setProcessId(processId);
                stateChange.setEventId(eventId);
                stateChange.setProcessGroupId(processGroup);
                stateChange.setProcessStep(processStep);
                stateChange.setAttempt(attempt);
                stateChange.setState(state);
                stateChange.setTimestampCreated(ts_created.toString());
                if (ts_acknowledged != null) {
                	stateChange.setTimestampAcknowledged(ts_acknowledged.toString());
                }
                if (expiration != null) {
                    stateChange.setExpiration(expiration.toString());
                }

                // The event carries the process id, group and step in its correlation id, group id
                // and key, so listeners can route it as they would the original event.
                event.setCorrelationId(processId);
                event.setEventGroupId(processGroup);
                event.setEventKey(processStep);
                event.setData(stateChange);
                Trace.logDebug(ProcessQueueCollection.class, "New event has been raised by ProcessStateChange trigger. Process '" + processId + "' state changed.");

                return event;
            } catch (SecurityViolationException error) {
                // Failures to create the event are logged and the method returns null, as it does
                // for missing columns.
                Trace.logError(ProcessQueueCollection.class, "Unable to create event with '" + eventId + "' EventId. " + error.getMessage());
            } catch (DatagramFactoryException error) {
                Trace.logError(ProcessQueueCollection.class, "Unable to create event with '" + eventId + "' EventId. " + error.getMessage());
            }
            catch (SDOException error) {
                Trace.logError(ProcessQueueCollection.class, "Unable to create event with '" + eventId + "' EventId. " + error.getMessage());
            }
            return null;
        } else {
            return super.getEventForTrigger(session, oldData, newData, when, operationType);
        }
    }

    /**
     * Retrieves queue statistics from persistence data source
     *
     * @return result with number of processes per state
     */
    public Result getQueueStatistics(Session session) {
        // Rows are (State, Count). The caller checks the result for errors itself.
        return session.executeCompiledStatement(queueStatisticsStat, new java.lang.Object[0]);
    }

    /**
     * Creates certified recipient
     *
     * @param session session
     * @param name name of the recipient
     * @param token token associated with recipient
     * @param subscriptionRule subscription rule
     */
    public synchronized void createCertifiedRecipient(Session session, String name, String token, String eventId, String subscriptionRule) {
        // The recipient is created in memory first and saved afterwards, so a duplicate name or a
        // mismatched event id throws before anything is written. New recipients are always
        // enabled.
        Recipient recipient = createRecipient(session, name, token, true, eventId, subscriptionRule, true);

        getQSpace().getQSpaceSysTablesManager().getProcessQueueRecipientsTableManager().createRecipient(session, getName(), recipient);
    }


    /**
     * Creates common (not certified) recipient
     *
     * @param session session
     * @param name name of the recipient
     * @param subscriptionRule subscription rule
     */
    public synchronized void createRecipient(Session session, String name, String eventId, String subscriptionRule) {
        // Same order as createCertifiedRecipient, but with no token and a plain Recipient.
        Recipient recipient = createRecipient(session, name, null, false, eventId, subscriptionRule, true);

        getQSpace().getQSpaceSysTablesManager().getProcessQueueRecipientsTableManager().createRecipient(session, getName(), recipient);
    }

    /**
     * Returns recipient
     *
     * @param name name of the recipient
     * @return recipient with specified name
     */
    private Recipient getRecipient(String name) {
        if (recipients != null) {
            for (Recipient recipient: recipients) {
                if (recipient.getName().equals(name)) {
                    return recipient;
                }
            }
        }
        // A name that is not found throws a DataspaceException instead of returning null, and
        // enable, disable and removeRecipient all rely on that.
        throw new DataspaceException("Recipient " + name + "' doesn't exist.");
    }

    /**
     * Enables recipient
     *
     * @param session session
     * @param name name of the recipient
     */
    public void enableRecipient(Session session, String name) {
        // Only the in-memory recipient changes. The poller is told so it can take the change into
        // account.
        getRecipient(name).enable();
        if (poller != null) {
            poller.queueStateChanged();
        }
    }

    /**
     * Disables recipient
     *
     * @param session session
     * @param name name of the recipient
     */
    public void disableRecipient(Session session, String name) {
        getRecipient(name).disable();
        if (poller != null) {
            poller.queueStateChanged();
        }
    }

    public List<Recipient> getRecipients() {
        // Returns the live list, so changes made by this class show through to callers.
        return recipients;
    }

    /**
     * Drops recipient
     *
     * @param session current session
     * @param name drops recipient with specified name
     */
    public synchronized void dropRecipient(Session session, String name) {
        // The recipient is removed in memory and unbound first, so an unknown name throws before
        // the saved record is touched.
        removeRecipient(name);
        getQSpace().getQSpaceSysTablesManager().getProcessQueueRecipientsTableManager().removeRecipient(session, getName(), name);
    }

    /**
     * Retries process
     *
     * @param session current process queue session
     * @param processId process identifier
     */
    public void retryProcess(Session session, String processId) {
        // Convenience form of retryProcess with a null comment, which then appears in the
        // advisory.
        retryProcess(session, processId, null);
    }

    /**
     * Discards process
     *
     * @param session current process queue session
     * @param processId process identifier
     */
    public void discardProcess(Session session, String processId) {
        discardProcess(session, processId, null);
    }

    /**
     * Set up initial process state
     *
     * @param state initial process state
     */
    public void setInitialProcessState(ProcessState state) {
        // Must be set before enqueuing begins. pushElement writes this state into every new row,
        // and getCollectionSQL writes it out as INITIAL PROCESS STATE.
        this.initialProcessState = state;
    }

    /**
     * Set up metaset table name
     *
     * @param name metaset table name
     */
    public void setMetasetTableName(NameManager.ObjectName name) {
        // Must be set before compile and compileInternalStatements, which create the metaset table
        // and its statements only when this is not null.
        this.metasetTableName = name;
    }

    @Override
    public String getCollectionSQL(boolean forReplication) {
        // Rebuilds the queue's definition clause. For example, with event id ev, source stored as
        // blob, a synchronous consumer and default poller settings, it yields CONSTRAINED BY "ev"
        // WITH SOURCE EVENT AS BLOB CONSUMER MAX ATTEMPTS 3 OFFER INTERVAL 0 RECIPIENT TIMEOUT
        // 5000 SUSPEND ON FAIL false PARALLEL DEGREE 1.
        StringBuilder buffer = new StringBuilder();
        buffer.append("CONSTRAINED").append(' ').append("BY").append(' ');
        buffer.append('"').append(eventId).append('"');

        if (includeProps != null && includeProps.size() > 0) {
            buffer.append(' ').append("INCLUDE").append(' ').append("PROPERTIES").append(' ');
            buffer.append("(");
            boolean first = true;
            for (String prop : includeProps) {
                if (!first) {
                    buffer.append(",");
                } else {
                    first = false;
                }
                buffer.append(prop);
            }
            buffer.append(")");
        }

        if (excludeProps != null && excludeProps.size() > 0) {
            buffer.append(' ').append("EXCLUDE").append(' ').append("PROPERTIES").append(' ');
            buffer.append("(");
            boolean first = true;
            for (String prop : excludeProps) {
                if (!first) {
                    buffer.append(",");
                } else {
                    first = false;
                }
                buffer.append(prop);
            }
            buffer.append(")");
        }        
        
        if (isSourceEventBlob) {
            buffer.append(' ').append("WITH");
            buffer.append(' ').append("SOURCE");
            buffer.append(' ').append("EVENT");
            buffer.append(' ').append("AS");
            buffer.append(' ').append("BLOB");
        } else {
            buffer.append(' ').append("WITH");
            buffer.append(' ').append("SOURCE");
            buffer.append(' ').append("EVENT");
        }

        // Consumer options and, further down, window information are left out when generating SQL
        // for replication.
        if (isConsumer && !forReplication) {
            if (isConsumerAsync) {
                buffer.append(' ').append("ASYNC");
            }
            buffer.append(' ').append("CONSUMER");
            // The event scope is written only when it differs from OBSERVABLE, and the WHEN clause
            // only for a non-empty selector.
            if (eventScope != null && eventScope != EventScope.OBSERVABLE) {
                buffer.append(' ').append("EVENT").append(' ').append("SCOPE").append(' ');
                buffer.append(eventScope.toString());
            }
            if (selector != null && selector.length() > 0) {
                buffer.append(' ').append("WHEN").append("(");
                buffer.append(selector).append(")");
            }
        }

        if (initialProcessState != null) {
            buffer.append(' ').append("INITIAL").append(' ').append("PROCESS").append(' ').append("STATE").append(' ').append(initialProcessState.name());
        }

        if (metasetTableName != null) {
            buffer.append(' ').append("WITH").append(' ').append("METASET").append(' ').append(metasetTableName.name);
        }
        if (!forReplication) {
            appendWindowInformation(buffer);
        }
        if (pollerConfiguration != null) {
            buffer.append(' ').append("MAX").append(' ').append("ATTEMPTS").append(' ').append(pollerConfiguration.maxAttempts);
            buffer.append(' ').append("OFFER").append(' ').append("INTERVAL").append(' ').append(pollerConfiguration.offerInterval);
            buffer.append(' ').append("RECIPIENT").append(' ').append("TIMEOUT").append(' ').append(pollerConfiguration.recipientTimeout);
            buffer.append(' ').append("SUSPEND").append(' ').append("ON").append(' ').append("FAIL").append(' ').append(pollerConfiguration.suspendOnFailure);
            buffer.append(' ').append("PARALLEL").append(' ').append("DEGREE").append(' ').append(pollerConfiguration.parallelDegree);
        }

        return buffer.toString();
    }

    public EventDatagram getElement(Session session, final String processId) {
        Result result = session.executeCompiledStatement(getElementByIdStat,
                new java.lang.Object[]{processId});

        checkResultNotError(result);
        checkResultIsData(result);
        RowSetNavigator rowSet = result.navigator;
        if (rowSet.next()) {
            try {
                // The Event column is cast to BlobDataID, so this lookup expects the source event
                // to be stored as a blob. It returns null when the id is unknown.
                BlobDataID blobId = (BlobDataID) rowSet.getCurrent(0);
                byte[] eventData = SqlUtils.extractBlob(session, blobId);
                return (EventDatagram) serializer.deserialize(eventData);
            } catch (Exception error) {
                Trace.logException(this, error, true);
                throw new DataspaceException("Failed to get process from process queue. Cause: " + error.getMessage());
            }
        }
        return null ;
    }

    public boolean acknowledge(Session session, String processId, AcknowledgeAction ackAction) {
        ProcessState newState = null;
        // Maps the acknowledge action to the next process state. ACKNOWLEDGE_AND_RETRY maps to
        // LOCKED_FOR_OFFER, and RESCIND maps back to ENQUEUED. The default case throws for any
        // action not listed.
        switch (ackAction) {
            case ACKNOWLEDGE: {
                newState = ProcessState.ACKNOWLEDGED;
                break;
            }
            case ACKNOWLEDGE_AND_RETRY: {
                newState = ProcessState.LOCKED_FOR_OFFER;
                break;
            }
            case ACKNOWLEDGE_AND_DISCARD: {
                newState = ProcessState.DISCARDED;
                break;
            }
            case ACKNOWLEDGE_AND_EXPIRE: {
                newState = ProcessState.EXPIRED;
                break;
            }
            case ACKNOWLEDGE_UNDELIVERED: {
                newState = ProcessState.UNDELIVERED;
                break;
            }
            case ACKNOWLEDGE_AND_SUSPEND: {
                // The queue is suspended before the process is marked UNDELIVERED. suspend does
                // nothing unless the queue is RUNNING.
                suspend(session);
                newState = ProcessState.UNDELIVERED;
                break;
            }
            case ACKNOWLEDGE_AND_FORWARD: {
                newState = ProcessState.FORWARDED;
                // Forwarding happens before the state update, so if forwarding throws, the row
                // keeps its previous state.
                forwardEvent(session, processId);
                break;
            }
            case RESCIND: {
                newState = ProcessState.ENQUEUED;
                break;
            }
            case RESCIND_AND_DISCARD: {
                newState = ProcessState.DISCARDED;
                break;
            }
            case RESCIND_AND_FORWARD: {
                newState = ProcessState.FORWARDED;
                forwardEvent(session, processId);
                break;
            }
            default: {
                throw new DataspaceException("Unsupported action " + ackAction);
            }
        }
        // Sent through updateProcessState, so the plain ACKNOWLEDGE action also stamps the
        // Acknowledged time.
        return updateProcessState(session, processId, newState);
    }

    private void forwardEvent(Session session, String processId) {
        // Reloads the stored event by id and requires a non-empty ForwardTo before passing it to
        // the dataspace.
        EventDatagram event = getElement(session, processId);
        if (event == null) {
            throw new DataspaceException("Process '" + processId + "' doesn't exist.");
        }
        if(event.getForwardTo() ==  null || event.getForwardTo().length() == 0) {
            throw new DataspaceException("ForwardTo eventId doesn't set for process '" + processId + "'.");
        }
        dataspace.forwardEvent(event);
    }

    public EventDatagram takeForBatch(Session session, String selector, long timeout, TimeUnit unit, String batchId) {
        return takeForBatch(session, selector, timeout, unit, batchId, false);
    }

    public EventDatagram takeLastForBatch(Session session, String selector, long timeout, TimeUnit unit, String batchId) {
        return takeForBatch(session, selector, timeout, unit, batchId, true);
    }

    public EventDatagram takeForBatch(Session session, String selector, long timeout, TimeUnit unit, String batchId, boolean isLast) {
        // A batch take marks the row IN_TRANSACTION and stamps BatchId. Single quotes are doubled,
        // so b'1 becomes 'b''1', and a null batch id becomes the text null through String.valueOf.
        return takeFor(session, "", selector, timeout, unit, ProcessState.IN_TRANSACTION, "BatchId = '" + String.valueOf(batchId).replace("'", "''") + "'", isLast);
    }

    public EventDatagram takeFor(Session session, String processId, String selector, long timeout, TimeUnit unit, ProcessState newState) {
        return takeFor(session, processId, selector, timeout, unit, newState, false);
    }

    public EventDatagram takeLastFor(Session session, String processId, String selector, long timeout, TimeUnit unit, ProcessState newState) {
        return takeFor(session, processId, selector, timeout, unit, newState, true);
    }

    public EventDatagram takeFor(Session session, String processId, String selector, long timeout, TimeUnit unit, ProcessState newState, boolean isLast) {
        return takeFor(session, processId, selector, timeout, unit, newState, "", isLast);
    }

    private EventDatagram takeFor(Session session, String processId, String selector, long timeout, TimeUnit unit, ProcessState newState, String updater, boolean isLast) {
        // Given a process id, the selector restricts by ProcessId alone, with no state condition,
        // ANDed with the caller's selector. Without one, only ENQUEUED rows qualify. For example,
        // selector Attempt > 0 with no id becomes (Attempt > 0) AND State = 'ENQUEUED'.
        if (processId != null && processId.length() > 0) {
            String processIdSelector = " ProcessId = '" + processId.replace("'", "''") + "'";
            if (selector != null && selector.length() != 0) {
                selector = "(" + selector + ") AND " + processIdSelector;
            } else {
                selector = processIdSelector;
            }
        } else {
            String stateSelector = "State = '" + ProcessState.ENQUEUED + "'";
            if (selector != null && selector.length() != 0) {
                selector = "(" + selector + ") AND " + stateSelector;
            } else {
                selector = stateSelector;
            }
        }
        // The new state is appended to any updater passed in. For a batch take this gives update
        // row set BatchId = 'b1', State = 'IN_TRANSACTION'.
        String stateUpdater = "State = '" + newState.toString() + "'";
        if (updater != null && updater.length() != 0) {
            updater = updater + ", " + stateUpdater;
        } else {
            updater = stateUpdater;
        }
        updater = "update row set " + updater;
        KeyValue keyValue = dfetchElement(session, selector, updater, timeout, unit, isLast);
        // Returns null when the fetch finds no row within the timeout.
        if (keyValue == null) {
            return null;
        }
        return (EventDatagram) keyValue.value;
    }

    public boolean existEnabledRecipients() {
        // Returns false for an empty list, and otherwise true as soon as one enabled recipient is
        // found.
        if (recipients == null || recipients.size() == 0) {
            return false;
        }       
        
        for(Recipient recipient : recipients) {
            if(recipient.isEnabled()) {
                return true;
            }
        }
        
        return false;
    }

    public ProcessQueueEventWrapper getEventForPoller(Session session) {
        // The fetch takes the oldest ENQUEUED row. Once it is unwrapped, Attempt and Receipts are
        // read from the same current row, and null is returned when no row arrived.
        Result result = session.executeCompiledStatement(getEventForPollerStat,
                new java.lang.Object[] {});
        KeyValue keyValue = extractProcessFromResultSet(session, result);
        if (keyValue == null) {
            return null;
        }
        ProcessQueueEventWrapper wrapper = new ProcessQueueEventWrapper((EventDatagram) keyValue.value);
        wrapper.attempts = (Integer) result.navigator.getCurrent(2);
        java.lang.Object data = result.navigator.getCurrent(3);
        if (data != null) {            
            try {
                // A Receipts value that cannot be deserialized is logged, and the wrapper is
                // returned with receipts left unset.
                byte[] ackListData =  (byte[]) SqlUtils.convertSqlToJava(session, data, Type.SQL_VARBINARY);
                if (ackListData != null) {
                    wrapper.receipts = (AcknowledgementList) serializer.deserialize(ackListData);
                }
            } catch (Exception error) {
                Trace.logException(this, error, true);
            }
        }        
        return wrapper;
    }

    public void lockProcessForOfferAndIncreaseNumberOfAttempts(Session session, ProcessQueueEventWrapper wrapper) {
        // The count is incremented in the wrapper before the update, so the stored Attempt becomes
        // the previous value plus one, for example 0 to 1. If the update then fails, the wrapper
        // keeps the new count.
        wrapper.attempts++;
        Result result = session.executeCompiledStatement(lockProcessForOfferAndIncreaseNumberOfAttempts, new java.lang.Object[] {
            wrapper.attempts,
            wrapper.event.getCorrelationId()
        });

        String error = "Unable to lock and update number of attempts for '" + wrapper.event.getCorrelationId() + "' process.";

        if (result.isError()) {
            Trace.logError(this, error);
            if (result.getException() != null) {
                Trace.logException(this, result.getException(), true);
            }
        }
        checkResultNotError(result);

        // Zero updated rows means the process no longer exists, and that is treated as an error.
        if (result.getUpdateCount() == 0) {
            throw new DataspaceException(error);
        }
    }

    public void updateReceipts(Session session, ProcessQueueEventWrapper wrapper) {
        java.lang.Object data = null;
        try {
            // A failure to serialize leaves data null, which ends in the second exception below.
            // Zero updated rows ends in the first.
            byte[] ackListData =  serializer.serialize(wrapper.receipts);
            if (ackListData != null) {
                data = SqlUtils.convertJavaToSql(session, ackListData, Type.SQL_VARBINARY);
            }
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
        if (data != null) {
            Result result = session.executeCompiledStatement(updateReceiptsStat,
                    new java.lang.Object[]{data, wrapper.event.getCorrelationId()});
            checkResultNotError(result);
            if (result.getUpdateCount() > 0) {
                return;
            }
            throw new DataspaceException("Unable to update recipients in queue '" + getName() + "' for process '" + wrapper.event.getCorrelationId() + "'.");
        } else {
            throw new DataspaceException("Unable to update recipients in queue '" + getName() + "' for process '" + wrapper.event.getCorrelationId() + "'. provided data is null.");
        }
    }

    /**
     * Checks that parallel degree is not changed while the queue is not stopped
     *
     * @param newParallelDegree new parallel degree
     */
    private void checkParallelDegree(int newParallelDegree) {
        // While the queue is not STOPPED, only the current parallel degree is accepted, so passing
        // the same value is allowed.
        if(state != QueueState.STOPPED) {
            if(pollerConfiguration.parallelDegree != newParallelDegree) {
                throw new DataspaceException("Altering of process queue parallel degree is not allowed when process queue is not stopped.");
            }
        }
    }

    public PollerConfiguration getPollerConfiguration() {
        return pollerConfiguration;
    }
    
    public void setPollerConfiguration(PollerConfiguration pollerConfiguration) {
        // Replaces the whole configuration object directly, checking the parallel degree first.
        checkParallelDegree(pollerConfiguration.parallelDegree);
        this.pollerConfiguration = pollerConfiguration;
    }

    private void setPollerConfiguration(Session session, long offerInterval, long recipientTimeout,
                int maxAttempts, boolean suspendOnFailure, int parallelDegree) {
        // Changes go through an alter process queue statement instead of editing the fields here.
        // Each public setter fills the other four values from the current configuration, so only
        // one setting changes per call.
        String SQL = "alter process queue " + name.getSchemaQualifiedStatementName()
                + " set max attempts " + maxAttempts + " offer interval " + offerInterval +
                " recipient timeout " + recipientTimeout + " suspend on fail " + suspendOnFailure +
                " parallel degree " + parallelDegree;

        Result result = session.executeDirectStatement(SQL);
        checkResultNotError(result);
    }

    public void setPollerConfiguration(Session session, long offerInterval, long recipientTimeout, int maxAttempts, boolean suspendOnFailure) {
        setPollerConfiguration(session, offerInterval,  recipientTimeout,  maxAttempts, suspendOnFailure, getParallelDegree(session));
    }

    public void setMaxAttempts(Session session, int maxAttempts) {
        setPollerConfiguration(session, getOfferInterval(session), getRecipientTimeout(session), maxAttempts, getSuspendOnFailure(session), getParallelDegree(session));
    }
    public int getMaxAttempts(Session session) {
        return pollerConfiguration.maxAttempts;
    }

    public void setOfferInterval(Session session, long offerInterval) {
        setPollerConfiguration(session, offerInterval, getRecipientTimeout(session), getMaxAttempts(session), getSuspendOnFailure(session), getParallelDegree(session));
    }

    public long getOfferInterval(Session session) {
        return pollerConfiguration.offerInterval;
    }

    public void setRecipientTimeout(Session session, long recipientTimeout) {
        setPollerConfiguration(session, getOfferInterval(session), recipientTimeout, getMaxAttempts(session), getSuspendOnFailure(session), getParallelDegree(session));
    }

    public long getRecipientTimeout(Session session) {
        return pollerConfiguration.recipientTimeout;
    }

    public void setSuspendOnFailure(Session session, boolean suspendOnFailure) {
        setPollerConfiguration(session, getOfferInterval(session), getRecipientTimeout(session), getMaxAttempts(session), suspendOnFailure, getParallelDegree(session));
    }

    public boolean getSuspendOnFailure(Session session) {
        return pollerConfiguration.suspendOnFailure;
    }
    
    public void setParallelDegree(Session session, int parallelDegree) {
        // The parallel degree is checked before the statement runs, so a change on a queue that is
        // not stopped fails without executing anything.
        checkParallelDegree(parallelDegree);
        setPollerConfiguration(session, getOfferInterval(session), getRecipientTimeout(session), getMaxAttempts(session), getSuspendOnFailure(session), parallelDegree);
    }
    
    public int getParallelDegree(Session session) {
        return pollerConfiguration.parallelDegree;
    }

    @Override
    public List<ActiveEvent> getEvents() {
        // Adds two source events to the base list, the process-queue exception event and the
        // dataspace notification advisory, each with the dataspace's event scope and its resolved
        // event model.
        List<ActiveEvent> events =  super.getEvents();

        ActiveEvent event = new  ActiveEvent("exception.dataspace.ProcessQueue");
        event.setType(ActiveEvent.ActiveEventType.Source);
        event.setEventScope(dataspace.getEventScope());
        event.setEventModel(SqlUtils.resolveEventModel(runtimeCtx, event.getEventId()));
        events.add(event);

        ActiveEvent event1 = new  ActiveEvent("advisory.ds.notif");
        event1.setType(ActiveEvent.ActiveEventType.Source);
        event1.setEventScope(dataspace.getEventScope());
        event1.setEventModel(SqlUtils.resolveEventModel(runtimeCtx, event1.getEventId()));
        events.add(event1);
        return events;
    }
}
