/*
 * Stores audit events as rows of an internal table and serves them back as a queue. compile builds
 * the table (SeqId identity key, event property columns, Source, Message, Created) and, when a
 * window type is set, a window trigger. compileInternalStatements then prepares the SQL that the
 * other methods execute, so it must run before any push, read or remove. Rows are written by
 * pushElement and read by getElement, getElementWithSelector, dfetchElement and the iterator. Each
 * of these readers turns a row back into an event with instantiateAuditEvent, which depends on the
 * column order fixed in storedColumns.
 */
package com.alvitra.ds.schema.collection.qspace.aqueue;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.TableWorks;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.window.BatchSizeTableWindowTrigger;
import com.alvitra.ds.trigger.window.BatchTimeTableWindowTrigger;
import com.alvitra.ds.trigger.window.SlidingSizeTableWindowTrigger;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.ds.utils.TableSlidingTimeWindowChecker;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the AuditQueue class.
 * <p>
 * <p/>
 * This implementation of event queue is used only for audit event storing inside the dataspace.
 * </p>
 * <p/>
 * This implementation uses standard event queue handling and storage mechanism.
 *
 * @see AuditQueueProxy
 */
public class AuditQueueCollection extends EventQueueCollection {

    /*statement for removing all audit data by service instance id*/
    protected Statement removeAuditByProcessIdStat = null;
    /*statement for removing all audit data by service group id*/
    protected Statement removeAuditByProcessGroupStat = null;
    /*statement for performing retain all collection operation*/
    protected Statement selectForRetainStat = null;
    /*String containing columns which are selected from the table*/
    protected String storedColumns = null;


    /**
     * Every audit queue is created with the AUDIT_QUEUE type; only the store, name, memory model
     * and the two consumer flags come from the caller, and the other superclass arguments are
     * fixed.
     */
    public AuditQueueCollection(DataspaceStore store, NameManager.ObjectName name,
                                MemoryModel memoryModel,
                                boolean isConsumer,
                                boolean isConsumerAsync) {
        super(store, name, CollectionType.AUDIT_QUEUE, memoryModel, null, null, false, false, isConsumer, isConsumerAsync);
    }

    public String getModel() {
        return "AuditQueue";
    }


    @Override
    protected EventFlowEntity getEventFlowEntity() {
        return EventFlowEntity.DATASPACE_AUDIT_QUEUE;
    }


    /**
     * Builds the backing table and must precede compileInternalStatements, whose SQL names the
     * columns added here. SeqId is added first, so column 0 is the identity column that the
     * primary key, the descending reads and removal by key all rely on.
     */
    @Override
    public void compile(Session session, SchemaObject parentObject) {
        initEventMapper();

        intiEventIdFilter();


        // The internal table reuses the collection's own name and schema.
        NameManager.ObjectName internalTableName = store.nameManager.newObjectName(
                name.name, name.isNameQuoted, 3);
        internalTableName.schema = name.schema;
        // create dummy table

        table = TableUtil.newTable(store, getInternalTableType(memoryModel), internalTableName);

        addIdentityColumn(table, "SeqId", Type.SQL_INTEGER);

        // The mapper's property columns are added before Source, Message and Created, the same
        // order as the insert column list built in compileInternalStatements.
        eventPropertiesMapper.addPropertyColumns(table);
        addColumn(table, "Source", Type.STRING);
        addColumn(table, "Message", Type.STRING);
        addColumn(table, "Created", Type.SQL_TIMESTAMP);


        NameManager.ObjectName internalTableIndexName =
                NameManager.newInfoSchemaObjectName(internalTableName.name,
                        false, 21);


        // Primary key on column 0, the SeqId identity column.
        table.createPrimaryKeyConstraint(internalTableIndexName, new int[]{0}, true);

        // The secondary index is skipped while the session is processing the log; otherwise it
        // covers the three id columns that removeElement, contains and the drop methods filter on.
        if (!session.isProcessingLog()) {
            TableWorks tableWorks = new TableWorks(session, table);

            NameManager.ObjectName complexIndexName =
                    store.nameManager.newAutoName(
                            table.getObjectName().name + "_index",
                            table.getObjectName().schema, table.getObjectName(),
                            21);
            tableWorks.addIndex(new int[]{
                            table.getColumnIndex("CorrelationId"),
                            table.getColumnIndex("EventGroupId"),
                            table.getColumnIndex("EventKey")
                    },
                    complexIndexName, false, null);


        }

        // Column structures are finalised only after every column and index exists, and the window
        // is attached only after the table has been compiled.
        table.setColumnStructures();

        table.compile(session, parentObject);

        initializeDataType(session);

        if (windowType != null) {
            activateWindow(session, internalTableName);
        }
    }

    /**
     * Chooses the window mechanism from windowType. Size windows and batch windows become table
     * triggers. The sliding time window sets no trigger; instead it gets a checker on its own
     * thread, with windowSize and windowCheckInterval converted to milliseconds. Any other
     * windowType leaves windowTrigger as it is.
     */
    @Override
    public void activateWindow(Session session, NameManager.ObjectName internalTableName) {
        NameManager.ObjectName windowTriggerName =
                NameManager.newInfoSchemaObjectName(internalTableName.name + "_window",
                        internalTableName.isNameQuoted, 9);
        switch (windowType) {
            case SLIDING_SIZE_WINDOW:
                windowTrigger = new SlidingSizeTableWindowTrigger(windowTriggerName, this, windowSize);
                break;
            case SLIDING_TIME_WINDOW:
                TableSlidingTimeWindowChecker checker = new TableSlidingTimeWindowChecker(
                        dataspace, this, SqlUtils.getTimeIntervalInMillis(windowSize,
                        timeWindowUnit), SqlUtils.getTimeIntervalInMillis(
                        windowCheckInterval, windowCheckIntervalUnit),
                        windowType);
                windowCheckThread = FabricThreadManager.getInstance().createThread(
                        name.name + "WindowCheck", "Time Window check thread.", checker);
                break;
            case BATCH_SIZE_WINDOW:
                windowTrigger = new BatchSizeTableWindowTrigger(windowTriggerName, this, windowSize);
                break;
            case BATCH_TIME_WINDOW:
                windowTrigger = new BatchTimeTableWindowTrigger(windowTriggerName, this,
                        SqlUtils.getTimeIntervalInMillis(windowSize, timeWindowUnit));
                break;
        }

        // When a trigger exists, it is attached to the table and compiled with this collection as
        // its parent.
        if (null != windowTrigger) {
            table.addTrigger(session, windowTrigger, windowTriggerName, 0);
            windowTrigger.compile(session, this);
        }

    }


    /**
     * Prepares the statements that the other methods run, each against the schema-qualified queue
     * name. The collection is opened straight away only when the store has already started.
     */
    @Override
    public void compileInternalStatements(Session session) {

        String SQL = null;

        // dropAuditForProcessInstance binds the instance to CorrelationId and the service group to
        // EventGroupId.
        SQL = "delete from " + name.getSchemaQualifiedStatementName() + " where CorrelationId = ? and EventGroupId = ?";
        removeAuditByProcessIdStat = session.compileStatement(SQL, 0);


        SQL = "delete from " + name.getSchemaQualifiedStatementName() + " where EventGroupId = ?";

        removeAuditByProcessGroupStat = session.compileStatement(SQL, 0);

        // removeElement and contains identify an event by these three ids, so every row sharing
        // them is affected.
        SQL = "delete from " + name.getSchemaQualifiedStatementName() + " where CorrelationId = ? and EventGroupId = ? and EventKey = ?";


        removeElementStat = session.compileStatement(SQL, 0);

        SQL = "purge queue " + name.getSchemaQualifiedStatementName();
        clearQueueStat = session.compileStatement(SQL);

        SQL = "select count(*) as num from " + name.getSchemaQualifiedStatementName();
        querySizeStat = session.compileStatement(SQL);

        // Parameter order is the mapper's values, then Source, Message and Created, which is
        // exactly how pushElement fills its array.
        SQL = "insert into " + name.getSchemaQualifiedStatementName()
                + "(" + eventPropertiesMapper.getColumnsNames() + "Source, Message, Created) "
                + "VALUES("
                + eventPropertiesMapper.getParamsList()
                + "?,?,?)";
        pushElementStat = session.compileStatement(SQL, 0);

        SQL = "select true from " + name.getSchemaQualifiedStatementName() + " where CorrelationId = ? and EventGroupId = ? and EventKey = ?";
        containsStat = session.compileStatement(SQL);


        // These are the columns every read returns: SeqId at 0 (the key), Message at 1, then the
        // property columns from 2 on. For example, a mapper list of "A, B, " becomes "A, B," after
        // trim, and "SeqId, Message, A, B" once the comma is stripped.
        storedColumns = "SeqId, Message, " + eventPropertiesMapper.getColumnsNames().trim();

        // strip the trailing comma of the column list
        if (storedColumns.charAt(storedColumns.length() - 1) == ',')
            storedColumns = storedColumns.substring(0, storedColumns.length() - 1);


        // With no order clause, the table decides which row comes first; getElementLastStat orders
        // by SeqId descending to take the row with the highest SeqId.
        SQL = "select top 1 " + storedColumns + " from " + name.getSchemaQualifiedStatementName();

        getElementStat = session.compileStatement(SQL, 0);


        SQL = "select top 1 " + storedColumns + " from " + name.getSchemaQualifiedStatementName() + " order by SeqId desc";

        getElementLastStat = session.compileStatement(SQL, 0);

        // Only the identity and the three ids are fetched, in this order, for the matching done in
        // retainAll.
        SQL = "select SeqId, CorrelationId, EventKey, EventGroupId from "
                + name.getSchemaQualifiedStatementName();

        selectForRetainStat = session.compileStatement(SQL, 0);


        // Backs removeElementByKey, which retainAll calls with a SeqId value.
        SQL = "delete from " + name.getSchemaQualifiedStatementName() + " where SeqId = ?";
        removeElementByKeyStat = session.compileStatement(SQL);


        if (store.getStoreState().isStarted()) {
            open(session);
        }
    }

    /**
     * Accepts only AuditEvent instances; null or any other type throws DataspaceException naming
     * the class, or null. The method is synchronized on the collection, so pushes through this
     * entry point run one at a time.
     */
    @Override
    protected synchronized boolean pushElement(Session session, java.lang.Object element) {

        if (!(element instanceof AuditEvent)) {
            throw new DataspaceException("Invalid object type, shoud be AuditEvent, but passed: " + (element != null ? element.getClass().getName() : null) + " in pushElement.");
        }


        return pushElement(session, (AuditEvent) element);
    }


    /**
     * Inserts one row. The array holds the mapper's values followed by three system values. index
     * starts at -1 because every write pre-increments: if the mapper fills slots 0..3 and leaves
     * index at 3, then Source, Message and Created land at 4, 5 and 6.
     */
    @Override
    protected boolean pushElement(Session session, ImmutableEventDatagram element) {

        checkIncomingEventMatchesConstraint(element);

        try {

            int systemColumnCount = 3;

            int paramColumnCount = eventPropertiesMapper.getColumnsCount();

            java.lang.Object[] params = new java.lang.Object[systemColumnCount + paramColumnCount];

            int index = -1;

            index = eventPropertiesMapper.setColumnValues(session, element, params, index, dataspace);

            // Source is the moderator's name for the sending component. It is "Unknown" when the
            // address resolves to no component, and null when the event carries no source address.
            byte[] address = element.getEventSource();

            if (address != null) {
                FabricAddress source = new FabricAddress(address);

                ComponentReference component = dataspace.getModerator().lookupComponent(source);

                String sourceName = null;

                if (component != null) {
                    sourceName = component.getName();
                } else {
                    sourceName = "Unknown";
                }

                params[++index] = sourceName;
            } else {
                params[++index] = null;
            }


            // Message holds the audit text. A datagram that is not an AuditEvent fails this cast,
            // and the catch below rethrows the failure as DataspaceException.
            params[++index] = ((AuditEvent) element).getAuditData();

            params[++index] = session.getCurrentSqlTimestamp();


            Result result = session.executeCompiledStatement(pushElementStat, params);

            // A failed insert, or one that did not change exactly one row, is logged first; the
            // checks that follow then reject the result.
            if (result.isError() || result.getUpdateCount() != 1) {
                Trace.logError(AuditQueueCollection.class, "Unable to put new message to the audit queue. " + result.getException().getMessage());
            }

            checkResultNotError(result);

            checkUpdateCountIs(result, 1);

            return true;

        } catch (Exception error) {

            // Every exception from the block, including those raised by the checks, is logged and
            // rethrown wrapped in DataspaceException.
            Trace.logException(AuditQueueCollection.class, error, true);

            throw new DataspaceException(error);
        }
    }

    /**
     * Returns the first row, or the row with the highest SeqId when isLast is set, as a pair of
     * SeqId and event, or null when the queue is empty. The row stays in the table.
     */
    @Override
    protected KeyValue getElement(Session session, boolean isLast) {

        Result result = session.executeCompiledStatement((isLast) ? (getElementLastStat) : (getElementStat), new java.lang.Object[0]);

        KeyValue eventData = extractEventFromResult(session, result);

        return eventData;
    }

    /**
     * Deletes by CorrelationId, EventGroupId and EventKey. Returns true when at least one row was
     * removed and false when none matched.
     */
    @Override
    protected boolean removeElement(Session session, EventDatagram element) {

        Result result = session.executeCompiledStatement(removeElementStat, new java.lang.Object[]{
                element.getCorrelationId(), element.getEventGroupId(), element.getEventKey()});


        checkResultNotError(result);

        return (result.getUpdateCount() > 0) ? true : false;
    }

    /**
     * Fetches a row through SQL that makeDfetchSql builds from the selector, updater, timeout and
     * optional descending SeqId order. Autocommit is off while the statement runs; a
     * DataspaceException rolls back and is rethrown, and the finally block commits and restores
     * autocommit. The SQL changes with each call, so it is compiled every time rather than cached.
     */
    @Override
    protected KeyValue dfetchElement(Session session, String selector, String updater,
                                          long timeout, TimeUnit unit, boolean isLast) {

        try {

            session.setAutoCommit(false);
            String dfetchSql =
                    makeDfetchSql(storedColumns, selector, updater, isLast ? "order by SeqId desc" : null, timeout, unit);
            Statement dfetchStat = session.compileStatement(dfetchSql);
            Result result = session.executeCompiledStatement(dfetchStat, new java.lang.Object[0]);
            return extractEventFromResult(session, result);

        } catch (DataspaceException exception) {

            session.rollback(true);
            throw exception;

        } finally {

            session.commit(true);
            session.setAutoCommit(true);

        }
    }

    /**
     * Reads only the first row of the result: column 0 becomes the key and the row is turned into
     * an AuditEvent. Returns null for an empty result, after the error and data checks have run.
     */
    private KeyValue extractEventFromResult(Session session, Result result) {

        checkResultNotError(result);

        checkResultIsData(result);

        RowSetNavigator rowSet = result.navigator;

        if (rowSet.next()) {
            return new KeyValue(rowSet.getCurrent(0), instantiateAuditEvent(rowSet));
        } else {
            return null;
        }
    }

    /**
     * A non-empty selector is placed verbatim as the where clause of a direct statement; a null or
     * empty selector falls back to getElement. Only the first returned row is used, and isLast
     * adds descending SeqId order so that row is the match with the highest SeqId.
     */
    @Override
    protected KeyValue getElementWithSelector(Session session, String selector, boolean isLast) {

        if (selector != null && selector.length() != 0) {

            Result result = session.executeDirectStatement(
                    "select " + storedColumns + " from " + name.getSchemaQualifiedStatementName()
                            + " where " + selector + ((isLast) ? " order by SeqId desc" : ""));

            return extractEventFromResult(session, result);

        }

        return getElement(session, isLast);
    }


    /**
     * Returns false for null or non-AuditEvent arguments without querying; otherwise returns true
     * when any row has the same three ids.
     */
    @Override
    public boolean contains(Session session, java.lang.Object o) {

        checkOperationIsSupported(containsStat, "contains");

        if (o == null || !(o instanceof AuditEvent)) {
            return false;
        }

        AuditEvent event = (AuditEvent) o;

        Result result = session.executeCompiledStatement(containsStat,
                new java.lang.Object[]{event.getCorrelationId(), event.getEventGroupId(), event.getEventKey()});

        checkResultNotError(result);

        return (result.navigator != null && result.navigator.next()) ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public AbstractIterator iterator(Session session) {
        return new AuditQueueIterator(this, session);
    }


    /**
     * Deletes every row that matches no AuditEvent in c, comparing CorrelationId, EventKey and
     * EventGroupId, where two nulls count as equal. Elements that are null or not AuditEvent match
     * nothing, so a collection holding no AuditEvent empties the queue. Each row scans all of c,
     * so the cost grows with rows times elements. Returns true when any row was removed.
     */
    @Override
    public boolean retainAll(Session session, Collection<?> c) {

        boolean modified = false;
        //first query all elements from dataspace together with identifying data
        Result result = session.executeCompiledStatement(selectForRetainStat, new java.lang.Object[0]);

        checkResultNotError(result);

        checkResultIsData(result);

        RowSetNavigator rowSet = result.navigator;

        // Column positions follow selectForRetainStat: 0 SeqId, 1 CorrelationId, 2 EventKey, 3
        // EventGroupId.
        while (rowSet.next()) {
            String CorrelationId = (String) rowSet.getCurrent(1);
            String EventKey = (String) rowSet.getCurrent(2);
            String EventGroupId = (String) rowSet.getCurrent(3);

            boolean retained = false;

            Iterator<?> iter = c.iterator();

            while (iter.hasNext()) {
                java.lang.Object o = iter.next();


                if (o == null || !(o instanceof AuditEvent)) {
                    continue;
                }

                AuditEvent event = (AuditEvent) o;


                if ((CorrelationId == event.getCorrelationId() || CorrelationId != null && CorrelationId.equals(event.getCorrelationId()))
                        && (EventKey == event.getEventKey() || EventKey != null && EventKey.equals(event.getEventKey()))
                        && (EventGroupId == event.getEventGroupId() || EventGroupId != null && EventGroupId.equals(event.getEventGroupId()))) {
                    retained = true;
                    break;
                }
            }

            // remove the row only when no element of the collection matches it
            if (!retained) {
                // Rows are deleted by SeqId while the loop walks a result fetched beforehand.
                modified |= removeElementByKey(session, rowSet.getCurrent(0));
            }
        }

        return modified;
    }


    /**
     * Deletes all audit rows of one instance within one service group; returns true when at least
     * one row was removed.
     */
    public boolean dropAuditForProcessInstance(Session session, String serviceGroup, String instance) {
        Result result = session.executeCompiledStatement(
                removeAuditByProcessIdStat, new java.lang.Object[]{instance, serviceGroup});

        checkResultNotError(result);

        return (result.getUpdateCount() > 0) ? true : false;
    }


    /**
     * Deletes all audit rows whose EventGroupId equals group; returns true when any were removed.
     */
    public boolean dropAuditForServiceGroup(Session session, String group) {
        Result result = session.executeCompiledStatement(removeAuditByProcessGroupStat, new java.lang.Object[]{group});

        checkResultNotError(result);

        return (result.getUpdateCount() > 0) ? true : false;
    }

    @Override
    public Result getCollectionProperties(Session session) {
        return super.getCollectionProperties(session);
    }


    /**
     * Each call hands out a new AuditQueueProxy as the client-side view of this collection.
     */
    @Override
    public AccessibleObjectProxy getProxy() {
        return new AuditQueueProxy();
    }


    /**
     * Builds an AuditEvent of the collection's eventId from a row laid out as storedColumns.
     * Message is at 1, then the property positions: 2, 3 and 4 for correlation id, group id and
     * key; 6 and 7 for reply-to and forward-to; 8 for expiration; 10 for severity; 11 for content
     * type. These positions assume the mapper's column order. A null column leaves that setter
     * uncalled, and any other failure is rethrown as DataspaceException.
     */
    protected AuditEvent instantiateAuditEvent(RowSetNavigator rowSet) {

        try {


            AuditEvent event = (AuditEvent) EventDatagramFactory.getInstance().createEvent(eventId);

            String str = (String) rowSet.getCurrent(1);

            if (str != null) {
                event.setAuditData(str);
            }

            str = (String) rowSet.getCurrent(2);

            if (str != null) {
                event.setCorrelationId(str);
            }

            str = (String) rowSet.getCurrent(3);

            if (str != null) {
                event.setEventGroupId(str);
            }

            str = (String) rowSet.getCurrent(4);

            if (str != null) {
                event.setEventKey(str);
            }

            str = (String) rowSet.getCurrent(6);

            if (str != null) {
                event.setReplyTo(str);
            }

            str = (String) rowSet.getCurrent(7);

            if (str != null) {
                event.setForwardTo(str);
            }

            //the following 'try/catch' blocks skip values that do not fit
            //the expected types in the dataspace
            try {

                // Expiration is read as a timestamp and set on the event in milliseconds.
                TimestampData date = (TimestampData) rowSet.getCurrent(8);

                if (date != null) {
                    event.setEventExpiration(date.getMilliseconds());
                }

            } catch (Exception e) {

            }

            try {
                str = (String) rowSet.getCurrent(10);

                if (str != null) {
                    // Severity is parsed by enum constant name; an unknown name throws inside
                    // valueOf and is swallowed by the empty catch, leaving severity unset.
                    event.setSeverity(Severity.valueOf(str));
                }

            } catch (Exception e) {

            }

            try {
                str = (String) rowSet.getCurrent(11);

                if (str != null) {
                    // Content type is likewise parsed from the enum constant name.
                    event.setContentType(AuditEvent.ContentType.valueOf(str));
                }

            } catch (Exception e) {
            }

            return event;

        } catch (Exception exception) {

            throw new DataspaceException(exception);
        }
    }
}
