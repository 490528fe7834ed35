/*
 * Stores incoming events as rows of a dataspace table, one column per mapped event property plus a
 * Created timestamp and, optionally, the whole event as an object or as a serialized blob. compile
 * builds the internal table and its optional window, and compileInternalStatements then prepares
 * the insert, update, existence, delete and read statements that the row operations reuse. open
 * subscribes the table as a direct or async event consumer; from then on onEvent upserts each
 * delivered event through a lazily created internal session. A window is enforced either by a
 * trigger on the table or, for sliding time windows, by a checker thread that open starts and
 * close stops. getSQL rebuilds the CREATE statement from the stored settings.
 */
package com.alvitra.ds.schema.collection.tspace.etable;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.TableWorks;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.trigger.window.BatchSizeTableWindowTrigger;
import com.alvitra.ds.trigger.window.BatchTimeTableWindowTrigger;
import com.alvitra.ds.trigger.window.CollectionWindowTrigger;
import com.alvitra.ds.trigger.window.SlidingSizeTableWindowTrigger;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.EventPropertiesMapper;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.ds.utils.TableSlidingTimeWindowChecker;
import com.alvitra.ds.utils.WindowCollection;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.event.AbstractMutableEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSinkException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.IllegalConsumerStateException;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.service.osf.config.ActiveEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Serves two roles: as a listener, onEvent receives events from the consumer registered in open;
 * as a window collection, it exposes its window settings and accepts sliding time window
 * statistics through the overriding setters.
 */
public class EventTableCollection extends TableCollection implements FabricEventListener
         , WindowCollection {
    /**
     * A user-added column that compile appends after the event columns and getCollectionSQL
     * renders back as ADD COLUMNS; defaultExpr may be null for no default, and
     * setAdditionalColumnDefault changes it in place.
     */
    public static class AdditionalColumn {
        String columnName;
        Type columnType;
        Expression defaultExpr;
        public AdditionalColumn(String columnName, Type columnType, Expression defaultExpr) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.defaultExpr = defaultExpr;
        }
    }
    /**
     * Built by initEventMapper from eventId, the include/exclude lists and the key columns; it
     * defines the property columns, the SQL fragments and the parameter filling for every internal
     * statement, so it must be rebuilt before the statements are recompiled.
     */
    protected EventPropertiesMapper eventPropertiesMapper = null;
    /**
     * When non-empty, incoming events with another id (compared ignoring case) are rejected; the
     * id is also the consumer subscription, the trigger event id and a referenced prototype.
     */
    protected String eventId = null;
    /**
     * Filter handed to the event consumer, rendered as WHEN (...) in the SQL and shown in the
     * properties.
     */
    protected String selector = null;
    /**
     * When true an Event column holds the whole event; isSourceEventBlob selects serialized blob
     * storage over an object wrapper, and this changes how every read and write path converts the
     * event.
     */
    protected boolean withSourceEvent = false;
    protected boolean isSourceEventBlob = false;
    /**
     * isConsumer makes open subscribe the table to eventId; isConsumerAsync selects the async
     * consumer, whose registered name differs from the direct one and must match the name that
     * close drops.
     */
    protected boolean isConsumer = false;
    protected boolean isConsumerAsync = false;
    protected EventScope eventScope = EventScope.OBSERVABLE;
    /**
     * Used only by onEvent; it is created on the first event and again whenever it is found
     * closed.
     */
    protected Session internalSession=null;
    protected List<String> includeProps=null;
    protected List<String> excludeProps=null;
    /**
     * Names of the logical key columns; non-null enables the update and existence statements and a
     * unique index, while null makes every upsert a plain insert.
     */
    protected List<String> primaryKeyColumns = null;
    /**
     * Set once open has registered the consumer and cleared by close, so calling open again does
     * not register a second consumer.
     */
    protected boolean isStarted=false;
    //window
    protected TriggerDef windowTrigger = null;
    protected CollectionWindowType windowType = null;
    protected long windowSize = 0;
    protected TimeUnit timeWindowUnit = null;
    /**
     * Check interval for sliding time windows; defaults to 1000 with a null unit and is converted
     * together with its unit by SqlUtils in activateWindow.
     */
    protected long windowCheckInterval=1000;
    protected TimeUnit windowCheckIntervalUnit = null;
    protected FabricThread<?> windowCheckThread = null;
    /**
     * Converts events to and from bytes for blob storage; left null if the constructor cannot
     * create it.
     */
    protected JSerializer serializer;
    //internal statements
    protected Statement pushElementStat=null;
    protected Statement updateElementStat=null;
    protected Statement deleteElementStat=null;
    protected Statement checkForExistence=null;
    protected Statement readElementNoSelectorStat=null;

    /**
     * Stores the definition only; no table exists until compile. A failure to create the
     * serializer is logged rather than thrown.
     */
    public EventTableCollection(DataspaceStore database, NameManager.ObjectName name, MemoryModel memoryModel
            , String eventId, String selector, List<String> includeProps, List<String> excludeProps
            , boolean withSourceEvent, boolean isSourceEventBlob
            , boolean isConsumer, boolean isConsumerAsync, int consumerMaxDepth
            , List<String> primaryKeyColumns) {
        super(database, name, CollectionType.EVENT_TABLE, memoryModel);
        this.eventId   = eventId;
        this.selector= selector;
        this.includeProps=includeProps;
        this.excludeProps=excludeProps;
        this.primaryKeyColumns = primaryKeyColumns;
        this.isConsumer=isConsumer;
        this.isConsumerAsync=isConsumerAsync;
        this.withSourceEvent=withSourceEvent;
        this.isSourceEventBlob=isSourceEventBlob;
        this.consumerMaxDepth = consumerMaxDepth;
        try {
            JSerializerFactory serializerFactory = runtimeCtx.getJSerializerFactory();
            // The serializer name is built from the collection name, e.g. a collection named
            // Orders gets EventTableOrdersSerializer.
            this.serializer = serializerFactory.createSerializer("EventTable"+name.name+"Serializer");
        } catch(Exception error) {
            Trace.logException(EventTableCollection.class, error, true);
        }
    }
    public boolean isStarted() { return isStarted; }
    public void setEventScope(EventScope eventScope) {
        this.eventScope = eventScope;
    }
    public EventScope getEventScope() {
        return this.eventScope;
    }
    //WindowCollection
    @Override
    public CollectionWindowType getWindowType() { return windowType; }
    public void setWindowType(CollectionWindowType windowType) {
        this.windowType = windowType;
    }
    @Override
    public long getWindowSize() { return windowSize; }
    public void setWindowSize(long windowSize) { this.windowSize = windowSize; }
    @Override
    public TimeUnit getTimeWindowUnit() { return timeWindowUnit; }
    public void setTimeWindowUnit(TimeUnit timeWindowUnit) {
        this.timeWindowUnit = timeWindowUnit;
    }
    public long getWindowCheckInterval() { return windowCheckInterval; }
    public void setWindowCheckInterval(long interval) { windowCheckInterval = interval; }
    public TimeUnit getWindowCheckIntervalUnit() {
        return windowCheckIntervalUnit;
    }
    public void setWindowCheckIntervalUnit(TimeUnit unit) {
        this.windowCheckIntervalUnit = unit;
    }
    //WindowCollection
    @Override
    public void compile(Session session, SchemaObject parentObject) {
        // The mapper is built first because it adds the property columns below and later supplies
        // the key column indices.
        initEventMapper();
        NameManager.ObjectName internalTableName = store.nameManager.newObjectName(name.name, name.isNameQuoted
                , 3);
        //use same schema as a collection
        internalTableName.schema = name.schema;
        //create table and columns
        table = TableUtil.newTable(store, getInternalTableType(memoryModel), internalTableName);
        // SeqId is column 0 and becomes the physical primary key; dfetchEvent orders by it to find
        // the last event.
        addIdentityColumn(table, "SeqId", Type.SQL_INTEGER);
        //props id -> columns
        eventPropertiesMapper.addPropertyColumns(table);
        addColumn(table, "Created", Type.SQL_TIMESTAMP);
        if (withSourceEvent) {
            if (isSourceEventBlob)
                addColumn(table, "Event", Type.SQL_BLOB);
            else
                addColumn(table, "Event", Type.EVENT);
        }
        // Added columns are not named in the insert statement, so inserted rows take their default
        // expressions.
        if (additionalColumns != null && additionalColumns.size() > 0)
            for(AdditionalColumn additionalColumn: additionalColumns)
                addColumn(table, additionalColumn.columnName, additionalColumn.columnType, true,
                        additionalColumn.defaultExpr);
        NameManager.ObjectName primaryKeyName =
                NameManager.newInfoSchemaObjectName(internalTableName.name, internalTableName.isNameQuoted
                        , 21);
        // The physical primary key is always SeqId alone; the logical key columns get their own
        // unique index below.
        table.createPrimaryKeyConstraint(primaryKeyName, new int[] {0}, false);
        //compile table after column define
        table.compile(session, parentObject);
        // The unique index is not created while the log is being processed;
        // updatePrimaryKeyColumns likewise does nothing then.
        if (primaryKeyColumns != null && !session.isProcessingLog()) {
            NameManager.ObjectName primaryKeyUniqueIndexName = store.nameManager.newAutoName(getPrimaryKeyIndexNamePrefix()
                    , table.getObjectName().schema, table.getObjectName(), 21);
            TableWorks tableWorks = new TableWorks(session, table);
            tableWorks.addIndex(eventPropertiesMapper.getPrimaryKeyColumnIndices(1),
                    primaryKeyUniqueIndexName, true, null);
        }
        // Window objects are created only when a window type was set before compile.
        if (windowType != null) {
            activateWindow(session, internalTableName);
        }
    }
    /**
     * Real index names start with this prefix followed by the part added by newAutoName, so
     * updatePrimaryKeyColumns matches the index by prefix when dropping it.
     */
    private String getPrimaryKeyIndexNamePrefix() { return table.getObjectName().name + "_UI"; }
    /**
     * Replaces the logical key: every new column must exist, then the old unique index is dropped,
     * the mapper is rebuilt, a new index is added if a list was given and the statements are
     * recompiled. Null removes the key, so later upserts become plain inserts. Nothing happens
     * while the log is being processed.
     */
    public void updatePrimaryKeyColumns(Session session, List<String> primaryKeyColumnsNew) {
        if (!session.isProcessingLog()) {
            //check columns
            if (primaryKeyColumnsNew != null)
                for(String pkCol: primaryKeyColumnsNew) {
                    // A missing column aborts before any index is dropped, so the old key stays in
                    // place.
                    if (table.findColumn(pkCol) == -1)
                        throw new DataspaceException("Primary key column '" + pkCol + "' doesn't exist in table.");
                }
            //remove primary key unique index
            TableWorks tableWorks = new TableWorks(session, table);
            Index primaryKeyIndex = Arrays.stream(table.getIndexList())
                    .filter(i -> i.getObjectName().name.startsWith(NameManager.escapeNewAutoNamePrefix(
                            getPrimaryKeyIndexNamePrefix())))
                    .findAny().orElse(null);
            if (primaryKeyIndex != null) {
                tableWorks.dropIndex(primaryKeyIndex.getObjectName().name);
            }
            // Copied so that later changes to the caller's list do not alter the key.
            primaryKeyColumns = primaryKeyColumnsNew != null? new ArrayList<>(primaryKeyColumnsNew) : null;
            // The mapper must be rebuilt before the index is added and the statements are
            // recompiled, because both read the key columns from it.
            initEventMapper();
            //add primary key unique index
            if (primaryKeyColumnsNew != null) {
                NameManager.ObjectName primaryKeyUniqueIndexName = store.nameManager.newAutoName(getPrimaryKeyIndexNamePrefix()
                        , table.getObjectName().schema, table.getObjectName(), 21);
                tableWorks.addIndex(eventPropertiesMapper.getPrimaryKeyColumnIndices(1),
                        primaryKeyUniqueIndexName, true, null);
            }
            compileInternalStatements(session);
        }
    }
    /**
     * Builds every statement from the mapper's fragments, so it must run after initEventMapper; on
     * a store that has already started it also opens the collection.
     */
    @Override
    public void compileInternalStatements(Session session) {
        String SQL = null;
        //push
        SQL = "insert into "+name.getSchemaQualifiedStatementName()+"(" +
                eventPropertiesMapper.getColumnsNames()+  "  Created"+
                (withSourceEvent ?",Event" :"")+")values" +
                " ("+eventPropertiesMapper.getParamsList() + (withSourceEvent?"?,":"")+"?)";
        pushElementStat = session.compileStatement(SQL);
        if (primaryKeyColumns != null) {
            //update
            SQL = "update " + name.getSchemaQualifiedStatementName() + " set " +
                    eventPropertiesMapper.getNotPrimaryKeyColumnNamesWithParams() + (withSourceEvent ? ",Event=?" : "") +
                    " where " + eventPropertiesMapper.getPrimaryKeyColumnNamesWithParams().
                            replaceAll(","," AND ");
            updateElementStat = session.compileStatement(SQL);
            //check for exists
            SQL = "select 1 from " + name.getSchemaQualifiedStatementName() + " where " +
                    eventPropertiesMapper.getPrimaryKeyColumnNamesWithParams().
                            replaceAll(",", " AND ");
            checkForExistence = session.compileStatement(SQL);
        }
        //delete
        String primaryKeyColumnsWithParams=eventPropertiesMapper.getPrimaryKeyColumnNamesWithParams().
                replaceAll(",", " AND ");
        String notPrimaryKeyColumnsWithParams=eventPropertiesMapper.getNotPrimaryKeyColumnNamesWithParams().
                replaceAll(",", " AND ");
        String allColumnsWithParams=null;
        if (primaryKeyColumnsWithParams != null && primaryKeyColumnsWithParams.length() > 0)
            allColumnsWithParams = primaryKeyColumnsWithParams;
        if (notPrimaryKeyColumnsWithParams != null && notPrimaryKeyColumnsWithParams.length() > 0)
            if (allColumnsWithParams == null)
                allColumnsWithParams = notPrimaryKeyColumnsWithParams;
            else
                allColumnsWithParams += (" and " + notPrimaryKeyColumnsWithParams);
        if (primaryKeyColumnsWithParams != null && primaryKeyColumnsWithParams.length() > 0) {
            SQL = "delete from "+name.getSchemaQualifiedStatementName()+" where "+
                    primaryKeyColumnsWithParams;
            deleteElementStat = session.compileStatement(SQL);
        } else if (allColumnsWithParams != null) {
            SQL = "delete from "+name.getSchemaQualifiedStatementName()+" where "+
                    allColumnsWithParams;
            deleteElementStat = session.compileStatement(SQL);
        } else if (withSourceEvent) {
            // With blob storage the match goes through fromBinary(Event) rather than the column
            // itself.
            if (isSourceEventBlob)
                SQL = "delete from "+name.getSchemaQualifiedStatementName()+" where fromBinary(Event) = ?";
            else
                SQL = "delete from "+name.getSchemaQualifiedStatementName()+" where Event = ?";
            deleteElementStat = session.compileStatement(SQL);
        }
        //readElementNoSelectorStat
        if (withSourceEvent) {
            SQL = "select top 1 SeqId, Event from "+name.getSchemaQualifiedStatementName();
            readElementNoSelectorStat = session.compileStatement(SQL);
        }
        // Statements can be recompiled on a running store; opening here registers the consumer if
        // it is not already started.
        if (store.getStoreState().isStarted())
            open(session);
    }

    /**
     * Registers the consumer at most once while isStarted is false; if registration fails it
     * throws DataspaceException and leaves isStarted false. The window check thread, if there is
     * one, is started afterwards.
     */
    @Override
    public void open(Session session) {
        super.open(session);
        if (isConsumer && !isStarted) {
            try {
                if (isConsumerAsync) {
                    // The async consumer gets a max depth only when a positive value was given,
                    // and it is started here; the direct consumer is not started explicitly.
                    EventAsyncConsumer consumer =
                            dataspace.createEventAsyncConsumer("TSPACE_"+this.name.name+"_ASYNC_LISTENER"
                                    , this, eventId, selector, eventScope, false);
                    if (consumerMaxDepth > 0)
                        consumer.setMaxDepth(consumerMaxDepth);
                    consumer.start();
                    dataspace.addSinkEventFlow(EventFlowEntity.DATASPACE_EVENT_TABLE
                            , name.name, consumer);
                    // Kept so that getCollectionProperties can report the async consumer's depth.
                    this.consumer = consumer;
                } else {
                    EventConsumer consumer =
                            dataspace.createEventConsumer("TSPACE_"+this.name.name+"_LISTENER"
                                        , this, eventId, selector, eventScope, false);
                    dataspace.addSinkEventFlow(EventFlowEntity.DATASPACE_EVENT_TABLE,
                                    name.name, consumer);
                    this.consumer = consumer;
                }
                Trace.logDebug(this,"Event Table '" + name.name + "' has been registered as consumer of '" + eventId + "' events.");
            } catch(FabricEventDispatcherException | IllegalConsumerStateException error)
            {
                 throw new DataspaceException("Unable to register '"+ name.name+"' table as consumer."
                         , error);
            }
            isStarted=true;
        }
        if (windowCheckThread != null)
            windowCheckThread.start();
    }

    /**
     * start and stop map onto open and close, so the consumer and the window thread follow the
     * collection's lifecycle.
     */
    public void start(Session session) {
        open(session); //redefine start behavior as open
    }

    public void stop(Session session) { close(); } //redefine stop behavior as close

    /**
     * Creates a new mapper rather than updating the old one; its key columns are taken from
     * primaryKeyColumns at the time of the call.
     */
    protected void initEventMapper() {
        eventPropertiesMapper = new EventPropertiesMapper(eventId, includeProps, excludeProps, this);
        eventPropertiesMapper.setPrimaryKeyColumns(primaryKeyColumns);
        eventPropertiesMapper.compile(this);
    }
    private EventConsumer consumer;

    /**
     * Sliding size, batch size and batch time windows get a trigger added to the table; a sliding
     * time window gets a checker thread, which is only created here and is started by open or
     * startWindow. Size windows pass windowSize unchanged, while time windows convert it with
     * timeWindowUnit through SqlUtils.
     */
    public void activateWindow(Session session, NameManager.ObjectName internalTableName) {
        NameManager.ObjectName windowTriggerName = NameManager.newInfoSchemaObjectName(internalTableName.name + "_window"
                , internalTableName.isNameQuoted, 9);
        switch(windowType) {
            case SLIDING_SIZE_WINDOW:
                windowTrigger = new SlidingSizeTableWindowTrigger(windowTriggerName, this, windowSize);
                break;
            case SLIDING_TIME_WINDOW:
                // The window length and the check interval are each converted with their own unit,
                // and the checker receives this collection and the window type.
                TableSlidingTimeWindowChecker checker = new TableSlidingTimeWindowChecker(dataspace,
                        this, SqlUtils.getTimeIntervalInMillis(windowSize, timeWindowUnit),
                        SqlUtils.getTimeIntervalInMillis(windowCheckInterval, windowCheckIntervalUnit),
                        windowType);
                windowCheckThread = FabricThreadManager.getInstance().createThread(
                        name.name + "WindowCheck", "Time Window check thread.",checker );
                break;
            case BATCH_SIZE_WINDOW:
                windowTrigger = new BatchSizeTableWindowTrigger(windowTriggerName, this, windowSize);
                break;
            case BATCH_TIME_WINDOW:
                windowTrigger = new BatchTimeTableWindowTrigger(windowTriggerName, this,
                        SqlUtils.getTimeIntervalInMillis(windowSize, timeWindowUnit));
                break;
        }
        if (windowTrigger != null) {
            table.addTrigger(session, windowTrigger, windowTriggerName, 0);
            windowTrigger.compile(session, this);
        }
    }

    public void startWindow() {
        if (windowCheckThread != null) {
            windowCheckThread.start();
        }
    }

    /**
     * Stops and discards the thread, and removes and destroys the trigger. windowType itself is
     * kept, so the result is true whenever a window type is set, even if nothing was active.
     */
    public boolean removeWindow() {
        if (windowType != null) {
            if (windowCheckThread != null) {
                windowCheckThread.stop();
                windowCheckThread = null;
            }
            if (windowTrigger != null) {
                table.removeTrigger(windowTrigger);
                ((CollectionWindowTrigger)windowTrigger).destroy();
                windowTrigger = null;
            }
            return true;
        }
        return false;
    }

    /**
     * A null or empty eventId accepts any event; otherwise the ids must match ignoring case, e.g.
     * orderEvent matches OrderEvent.
     */
    protected void checkIncommingEventMatchesContstraint(ImmutableEventDatagram event) {
        if (eventId != null && eventId.length() != 0) {
            if (!(event.getEventId() != null && event.getEventId().equalsIgnoreCase(eventId)))
                    throw new DataspaceException("Incompatible event types. Table constrained by [" + eventId
                            + "], while given event with id [" +event.getEventId() + "].");
        }
    }

    /**
     * Inserts exactly one row for the event and fails unless the update count is 1.
     */
    protected void putEventIntoTable(Session session, ImmutableEventDatagram element) {
        checkIncommingEventMatchesContstraint(element);
        try {
            //props + created
            int columnCount=1;
            if (withSourceEvent)
                columnCount++;
            columnCount += eventPropertiesMapper.getColumnsCount();
            //populate args
            Object[] params = new Object[columnCount];
            int index=-1;
            index = eventPropertiesMapper.
                    setColumnValues(session, element, params, index, dataspace);
            //Created
            params[++index]=session.getCurrentSqlTimestamp();
            //event
            try {
                if (withSourceEvent) {
                    if (isSourceEventBlob) {
                        byte[] serializedBlob = serializer.serialize(element);
                        params[++index] = SqlUtils.allocateBlob(session, serializedBlob);
                    } else
                        params[++index] = new OtherTypeWrapper(element);
                }
            } catch (IAbstractExceptionEvent error) {
                Trace.logException(this, error, true);
                throw new DataspaceException("Unable to set event column. "+error.getMessage());
            }
            //perform insert
            ImmutableEventDatagram current = session.sessionContext.currentCollectionEventForTrigger;
            session.sessionContext.currentCollectionEventForTrigger = element;
            Result result = session.executeCompiledStatement(pushElementStat, params);
            session.sessionContext.currentCollectionEventForTrigger = current;
            checkResultNotError(result);
            checkUpdateCountIs(result, 1);
        } catch(SQLException error) {
            Trace.logException(EventTableCollection.class, error, true);
            throw new DataspaceException(error.getMessage());
        }
    }

    /**
     * Returns true only when exactly one row was updated; 0 means no row held those key values.
     */
    protected boolean updateEventInTable(Session session, ImmutableEventDatagram element) {
        checkIncommingEventMatchesContstraint(element);
        try {
            //not primary keys + sourceEvent(optional) + primary keys
            int columnCount=0;
            columnCount+=eventPropertiesMapper.getNotPrimaryKeyColumnsCount();
            if (withSourceEvent)
                columnCount++;
            columnCount+=eventPropertiesMapper.getPrimaryKeyColumnsCount();
            //populate args
            Object[] params = new Object[columnCount];
            int index=-1;
            index = eventPropertiesMapper.
                    setNotPrimaryKeyColumnValues(session, element, params, index, dataspace);
            //event
            try {
                if (withSourceEvent) {
                    if (isSourceEventBlob) {
                        byte[] serializedBlob = serializer.serialize(element);
                        params[++index] = SqlUtils.allocateBlob(session, serializedBlob);
                    } else
                        params[++index] = new OtherTypeWrapper(element);
                }
            } catch (IAbstractExceptionEvent error) {
                Trace.logException(this, error, true);
                throw new DataspaceException("Unable to set event column. "+error.getMessage());
            }
            //primary keys
            index = eventPropertiesMapper.
                    setPrimaryKeyColumnValues(session, element, params, index, dataspace);
            //perform update
            ImmutableEventDatagram current = session.sessionContext.currentCollectionEventForTrigger;
            session.sessionContext.currentCollectionEventForTrigger = element;
            Result result = session.executeCompiledStatement(updateElementStat, params);
            session.sessionContext.currentCollectionEventForTrigger = current;
            checkResultNotError(result);
            return result.getUpdateCount() == 1;
        } catch(SQLException error) {
            Trace.logException(EventTableCollection.class, error, true);
            throw new DataspaceException(error.getMessage());
        }
    }

    /**
     * Needs deleteElementStat; the parameters mirror compileInternalStatements: the key values, or
     * else the non-key property values, or else the event itself.
     */
    protected boolean deleteEventFromTable(Session session, ImmutableEventDatagram element) {
        if (deleteElementStat == null)
            throw new DataspaceException("Delete operations allowed if at least one event " +
                    "property, or primary key or with event source specified.");
        try {
            boolean wholeEvent=false;
            //props or primary keys
            int columnCount=0;
            if (eventPropertiesMapper.getPrimaryKeyColumnsCount() > 0)
                columnCount+=eventPropertiesMapper.getPrimaryKeyColumnsCount();
            else
                columnCount+=eventPropertiesMapper.getNotPrimaryKeyColumnsCount();
            // The whole event becomes the match value only when there are neither key nor property
            // columns.
            if (columnCount==0 && withSourceEvent) {
                wholeEvent = true;
                columnCount++;
            }
            //populate args
            Object[] params = new Object[columnCount];
            int index=-1;
            if (!wholeEvent) {
                if (eventPropertiesMapper.getPrimaryKeyColumnsCount() > 0)
                    index = eventPropertiesMapper.
                            setPrimaryKeyColumnValues(session, element, params, index, dataspace);
                else
                    index = eventPropertiesMapper.
                            setNotPrimaryKeyColumnValues(session, element, params, index, dataspace);
            } else {
                if (withSourceEvent) {
                    params[++index]=new OtherTypeWrapper(element);
                }
            }
            //perform delete
            Result result = session.executeCompiledStatement(deleteElementStat, params);
            checkResultNotError(result);
            return result.getUpdateCount() != 1;
        } catch(Exception error) {
            Trace.logException(EventTableCollection.class, error, true);
            throw new DataspaceException(error.getMessage());
        }
    }

    /**
     * Returns false without querying when no key is defined. Any error, non-data result or empty
     * result also gives false, which makes the upsert insert.
     */
    protected boolean checkEventExistenceInTable(Session session, ImmutableEventDatagram element) {
        if (primaryKeyColumns == null || primaryKeyColumns.size() <= 0)
            return false; //do not suppose column primaryness without explicit definition
        try {
            int columnCount=0;
            columnCount+=eventPropertiesMapper.getPrimaryKeyColumnsCount();
            //populate args
            Object[] params = new Object[columnCount];
            int index=-1;
            index = eventPropertiesMapper.
                        setPrimaryKeyColumnValues(session, element, params, index, dataspace);
            //perform existence check
            Result result = session.executeCompiledStatement(checkForExistence, params);
            if (result.isError())
                return false;
            if (!result.isData())
                return false;
            if (!result.navigator.first())
                return false;
            return true;
        } catch(SQLException error) {
            Trace.logException(EventTableCollection.class, error, true);
            return false;
        } catch(Throwable error) {
            error.printStackTrace();
            return false;
        }
    }

    //event listener providing insert into table
    @Override
    public synchronized void onEvent(ImmutableEventDatagram event) throws FabricEventException {
        if (internalSession == null || internalSession.isClosed())
            internalSession = dataspace.createSession();
        try {
            putEventIntoTableOrUpdate(internalSession, event);
        } catch(DataspaceException error) {
            throw new FabricEventException(error.getMessage());
        }
    }
    /**
     * Updates when a row with the event's key values exists and inserts otherwise; without key
     * columns the existence check is always false, so it always inserts.
     */
    protected void putEventIntoTableOrUpdate(Session session, ImmutableEventDatagram event) {
        if (checkEventExistenceInTable(session, event)) {
            Trace.logDebug(EventTableCollection.class, "Existing event is updating in the table...");
            updateEventInTable(session, event);
            Trace.logDebug(EventTableCollection.class, "Event updated");
        } else {
            Trace.logDebug(EventTableCollection.class, "New event is inserted into the table...");
            putEventIntoTable(session, event);
            Trace.logDebug(EventTableCollection.class, "Event inserted.");
        }
    }
    @Override
    public AccessibleObjectProxy getProxy() { return new EventTableProxy(); }

    /**
     * Destroying releases only runtime resources, through close.
     */
    @Override
    public void destroy(Session session) {
        close();
    }

    /**
     * Stops the window thread, destroys the trigger and drops the consumer under the same name
     * open built; isStarted is cleared only after the drop succeeds.
     */
    @Override
    public void close() {
        if (windowCheckThread != null) {
            windowCheckThread.stop();
            windowCheckThread = null;
        }
        if (windowTrigger != null)
            ((CollectionWindowTrigger)windowTrigger).destroy();
        if (isConsumer && isStarted) {
            try {
                if (isConsumerAsync) {
                    dataspace.dropConsumer("TSPACE_"+this.name.name+"_ASYNC_LISTENER");
                } else {
                    dataspace.dropConsumer("TSPACE_"+this.name.name+"_LISTENER");
                }
                Trace.logDebug(this,"Event table '" + name.name + "' has been unregistered as consumer of '" + eventId + "' events.");
            } catch(FabricEventDispatcherException error) {
                throw new DataspaceException("Unable to unregister '" + name.name + "' queue as consumer. " + error.getMessage());
            }
            isStarted=false;
        }
    }

    /**
     * The replication form leaves out the consumer and window clauses; see getCollectionSQL.
     */
    @Override
    public String getSQLForReplication(String replicaName) {
        return getSQL(replicaName, true/*replication*/);
    }

    @Override
    public String getSQL() {
        return getSQL(getObjectName().getSchemaQualifiedStatementName(), false/*original*/);
    }

    /**
     * The result is CREATE, the memory model name, the collection type name and the given name,
     * followed by the clauses from getCollectionSQL.
     */
    @Override
    public String getSQL(String name, boolean forReplication) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE").append(' ');
        builder.append(memoryModel.name()).append(' ');
        builder.append(getCollectionTypeName( getCollectionType() ));
        builder.append(' ');
        builder.append(name);
        builder.append(' ');
        builder.append(getCollectionSQL(forReplication));
        return builder.toString();
    }

    /**
     * Clauses come in a fixed order: constraint, include, exclude, key, source event, consumer,
     * window, added columns. Example: eventId Order, include (a,b), key (a) and a blob source
     * event give CONSTRAINED BY "Order" INCLUDE PROPERTIES (a,b) PRIMARY KEY (a) WITH SOURCE EVENT
     * AS BLOB.
     */
    @Override
    public String getCollectionSQL(boolean forReplication) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("CONSTRAINED").append(' ').append("BY").append(' ');
        buffer.append('"').append(eventId).append('"');
        if (includeProps != null && includeProps.size() > 0) {
            buffer.append(' ').append("INCLUDE").append(' ').append("PROPERTIES").append(' ');
            buffer.append("(");
            boolean first=true;
            for(String prop: includeProps) {
                if (!first)
                    buffer.append(",");
                else
                    first=false;
                buffer.append(prop);
            }
            buffer.append(")");
        }
        if (excludeProps != null && excludeProps.size() > 0) {
            buffer.append(' ').append("EXCLUDE").append(' ').append("PROPERTIES").append(' ');
            buffer.append("(");
            boolean first=true;
            for(String prop: excludeProps) {
                if (!first)
                    buffer.append(",");
                else
                    first=false;
                buffer.append(prop);
            }
            buffer.append(")");
        }
        if (this.primaryKeyColumns != null && primaryKeyColumns.size() > 0) {
            buffer.append(' ').append("PRIMARY").append(' ').append("KEY").append(' ');
            buffer.append("(");
            boolean first=true;
            for(String key: primaryKeyColumns) {
                if (!first)
                    buffer.append(",");
                else
                    first=false;
                buffer.append(key);
            }
            buffer.append(")");
        }
        if (this.withSourceEvent) {
            buffer.append(' ').append("WITH");
            buffer.append(' ').append("SOURCE");
            buffer.append(' ').append("EVENT");
            if (this.isSourceEventBlob) {
                buffer.append(' ').append("AS");
                buffer.append(' ').append("BLOB");
            }
        }

        // The consumer, max depth, scope and WHEN selector appear only in non-replication SQL; the
        // scope is written only when it differs from OBSERVABLE, the field's default.
        if (this.isConsumer && !forReplication) {
            if (this.isConsumerAsync)
                buffer.append(' ').append("ASYNC");
            buffer.append(' ').append("CONSUMER");
            // The max depth appears only for an async consumer with a positive depth, e.g. ASYNC
            // CONSUMER (100).
            if (this.isConsumerAsync && this.consumerMaxDepth > 0) {
                buffer.append(' ').append("(").append(this.consumerMaxDepth).append(")");
            }
            if (eventScope != null && eventScope != EventScope.OBSERVABLE) {
                buffer.append(' ').append("EVENT").append(' ').
                        append("SCOPE").append(' ').append(eventScope.toString());
            }

            if (this.selector != null)
                buffer.append(' ').append("WHEN").append("(").append(selector).append(")");
        }
        if (!forReplication)
            appendWindowInformation(buffer);
        if (additionalColumns != null && additionalColumns.size() > 0) {
            buffer.append(' ').append("ADD").
                    append(' ').append("COLUMNS").append(' ');
            buffer.append("(");
            boolean first=true;
            for(AdditionalColumn additionalColumn: additionalColumns) {
                if (!first)
                    buffer.append(",");
                else
                    first=false;
                // Each column name is bracketed and followed by its type definition and, if it has
                // one, a DEFAULT expression.
                buffer.append('[').append(additionalColumn.columnName).append(']').append(' ').
                        append(additionalColumn.columnType.getTypeDefinition());
                if (additionalColumn.defaultExpr != null) {
                    buffer.append(' ').append("DEFAULT").append(' ').
                            append(additionalColumn.defaultExpr.getSQL());
                }
            }
            buffer.append(")");
        }
        return buffer.toString();
    }
    /**
     * Example: a sliding time window of 10 with a check interval of 1000 yields SLIDING TIME
     * WINDOW 10, then its unit, then CHECK INTERVAL 1000 and that unit. A unit is left out when it
     * is null.
     */
    protected void appendWindowInformation(StringBuilder buffer) {
        if (windowType != null) {
            switch(windowType) {
                case SLIDING_SIZE_WINDOW:
                    buffer.append(' ').append("SLIDING");
                    buffer.append(' ').append("SIZE"); break;
                case BATCH_SIZE_WINDOW:
                    buffer.append(' ').append("BATCH");
                    buffer.append(' ').append("SIZE"); break;
                case BATCH_TIME_WINDOW:
                    buffer.append(' ').append("BATCH");
                    buffer.append(' ').append("TIME"); break;
                case SLIDING_TIME_WINDOW:
                    buffer.append(' ').append("SLIDING");
                    buffer.append(' ').append("TIME"); break;
            }
            buffer.append(' ').append("WINDOW");
            buffer.append(' ').append(windowSize);
            if (timeWindowUnit != null) {
                buffer.append(' ');
                SqlUtils.timeUnitToString(buffer, timeWindowUnit);
            }
            if (windowType == CollectionWindowType.SLIDING_TIME_WINDOW) {
                buffer.append(' ').append("CHECK")
                        .append(' ').append("INTERVAL").append(' ')
                        .append(windowCheckInterval);
                if (windowCheckIntervalUnit != null) {
                    buffer.append(' ');
                    SqlUtils.timeUnitToString(buffer, windowCheckIntervalUnit);
                }
            }
        }
    }
    /**
     * Rebuilds the stored event from a trigger row: for trigger types 50 and 82 from newData, for
     * 19 from oldData, and null for any other type or without a source event. Blob values are
     * extracted and deserialized; serializer or SQL errors are logged and give null. A found event
     * has its sink reset and its id set before it is returned.
     */
    @Override
    public ImmutableEventDatagram getEventForTrigger(Session session, Object[] oldData, Object[] newData
            , int when, int triggerType) {
        ImmutableEventDatagram event = null;
        if (!withSourceEvent)
            return null;
        try {
            // The Event column is found by name, so its position after the property and added
            // columns does not matter.
            int indexOfEventData=table.getColumnIndex("Event");
            if (triggerType == 50 && newData != null) {
                if (!isSourceEventBlob) {
                    event =
                            (ImmutableEventDatagram) (((OtherTypeWrapper) newData[indexOfEventData])
                                    .getObject());
                } else {
                    byte[] eventData = null;
                    BlobDataID blobId = (BlobDataID) newData[indexOfEventData];
                    //extract blob
                    eventData = SqlUtils.extractBlob(session, blobId);
                    event = (EventDatagram)serializer.deserialize(eventData);
                }
            } else if (triggerType == 82 && newData != null) {
                if (!isSourceEventBlob) {
                    event =
                            (ImmutableEventDatagram) (((OtherTypeWrapper) newData[indexOfEventData])
                                    .getObject());
                } else {
                    byte[] eventData = null;
                    BlobDataID blobId = (BlobDataID) newData[indexOfEventData];
                    //extract blob
                    eventData = SqlUtils.extractBlob(session, blobId);
                    event = (EventDatagram)serializer.deserialize(eventData);
                }
            } else if (triggerType == 19 && oldData != null) {
                if (!isSourceEventBlob) {
                    event =
                            (ImmutableEventDatagram) (((OtherTypeWrapper) oldData[indexOfEventData])
                                    .getObject());
                } else {
                    byte[] eventData = null;
                    BlobDataID blobId = (BlobDataID) oldData[indexOfEventData];
                    //extract blob
                    eventData = SqlUtils.extractBlob(session, blobId);
                    event = (EventDatagram)serializer.deserialize(eventData);
                }
            }
        } catch(JSerializerException error) {
            Trace.logError(EventTableCollection.class, error.getMessage());
        } catch(SQLException error) {
            Trace.logError(EventTableCollection.class, error.getMessage());
        }
        if (event != null)
            prepareEventForOffer(event, eventId);
        return event;
    }

    /**
     * Errors in either step are logged and ignored so the event is still returned; the event id is
     * set only on AbstractMutableEvent instances.
     */
    protected void prepareEventForOffer(ImmutableEventDatagram event, String eventId) {
        //handle Sink/Source
        try {
            FabricEventSinkFactoryImpl.reset(event);
        } catch (FabricEventSinkException error) {
            //ignore
            Trace.logException(EventTableCollection.class, error, true);
        }
        if (event instanceof AbstractMutableEvent) {
            try {
                FabricEventSourceFactoryImpl.setEventId(event, eventId);
            } catch (SDOException error) {
                //ignore
                Trace.logException(EventTableCollection.class, error, true);
            } catch (FabricEventSourceException error) {
                //ignore
                Trace.logException(EventTableCollection.class, error, true);
            }
        }
    }
    /**
     * The success flag from deleteEventFromTable is not passed on.
     */
    public void delete(Session session, ImmutableEventDatagram event) {
        deleteEventFromTable(session, event);
    }
    /**
     * Always inserts, unlike upsert, which checks the key first.
     */
    public void insert(Session session, ImmutableEventDatagram event) {
        Trace.logDebug(EventTableCollection.class, "New event is going to be inserted into the table...");
        putEventIntoTable(session, event);
        Trace.logDebug(EventTableCollection.class, "Event inserted.");
    }
    public void upsert(Session session, ImmutableEventDatagram event) {
        putEventIntoTableOrUpdate(session, event);
    }
    /**
     * Appends name/value rows after the base properties: state, event and selector, consumer
     * details, key columns, window settings and window trigger names. A null time unit is shown as
     * sec, and next and last check times show n/a while they are zero.
     */
    @Override
    public Result getCollectionProperties(Session session) {
        Result result = super.getCollectionProperties(session);
        result.navigator.add(new Object[] { "State", isStarted ?"STARTED":"STOPPED"});
        result.navigator.add(new Object[] { "Event", StringUtils.wrapEventId(eventId)+
                (this.selector != null ?" when ("+selector+")" :"")});
        result.navigator.add(new Object[] { "Consumer", isConsumer ?"TRUE" :"FALSE"});
        if (isConsumer) {
            result.navigator.add(new Object[]{"Consumer Type", isConsumerAsync?"ASYNC" :"DIRECT"});
            // Depth figures are read live from the async consumer and appear only once open has
            // created it.
            if (isConsumerAsync && consumer != null && (consumer instanceof EventAsyncConsumer)) {
                result.navigator.add(new Object[]{"Consumer Max Depth", ((EventAsyncConsumer) consumer).getMaxDepth()});
                result.navigator.add(new Object[]{"Consumer Depth", ((EventAsyncConsumer) consumer).getCurrentDepth()});
            }
            result.navigator.add(new Object[]{"Event Scope", eventScope != null? eventScope.toString(): "n/a"});
            result.navigator.add(new Object[]{"With Source Event", withSourceEvent ? "TRUE" : "FALSE"});
            if (withSourceEvent)
                result.navigator.add(new Object[]{"Source Event Type", isSourceEventBlob ? "BLOB" : "EVENT"});
        }
        result.navigator.add(new Object[] { "Primary Key Columns", primaryKeyColumns != null ?
                primaryKeyColumns : "[]"});
        //window
        if (windowType != null) {
            result.navigator.add(new Object[] {"Window Type", windowType.toString()});
            if (windowType == CollectionWindowType.BATCH_SIZE_WINDOW ||
                    windowType == CollectionWindowType.SLIDING_SIZE_WINDOW)
                result.navigator.add(new Object[] {"Window Size", windowSize});
            else
                result.navigator.add(new Object[] {"Time Window",windowSize+" "+(timeWindowUnit != null? ParserDQL.
                        timeUnitToString(timeWindowUnit): "sec")});
            if (windowType == CollectionWindowType.SLIDING_TIME_WINDOW) {
                result.navigator.add(new Object[]{"Window Check Interval",
                        windowCheckInterval + " " + (windowCheckIntervalUnit != null ? ParserDQL.timeUnitToString
                                (windowCheckIntervalUnit) : "sec")});
                result.navigator.add(new Object[]{"Next Check Time", nextSlidingTimeWindowCheckerTime != 0?
                    DataspaceDateTime.getSqlTimestampString(nextSlidingTimeWindowCheckerTime,
                            session.getTimeZone()): "n/a"});
                result.navigator.add(new Object[]{"Last Check Time", lastSlidingTimeWindowCheckerTime != 0?
                    DataspaceDateTime.getSqlTimestampString(lastSlidingTimeWindowCheckerTime,
                            session.getTimeZone()): "n/a"});
                result.navigator.add(new Object[]{"Last Deleted Rows", lastSlidingTimeWindowDeletedRows});
            }
        }
        //triggers
        result.navigator.add(new Object[] {"Window Triggers", this.getWindowTriggers().stream().
                map(t ->t.getObjectName().name).collect(Collectors.joining(","))});
        return result;
    }
    /**
     * Ignores both arguments, so every trigger event of this table carries the constraining event
     * id.
     */
    @Override
    public String getTriggerEventId(int whenType, int operationType) {
        return eventId;
    }
    @Override
    public boolean isTriggerEventAutogenerated() { return false; }
    /**
     * Turns an event into an Event column value for the current storage mode; any failure becomes
     * a DataspaceException.
     */
    @Override
    public Object wrapEvent(Session session, ImmutableEventDatagram event) {
        try {
            if (isSourceEventBlob) {
                byte[] serializedBlob = serializer.serialize(event);
                return SqlUtils.allocateBlob(session, serializedBlob);
            } else {
                return new OtherTypeWrapper(event);
            }
        } catch(Exception error) {
            throw new DataspaceException(error);
        }
    }
    /**
     * Inverse of wrapEvent: in blob mode a BlobDataID is extracted and deserialized, an
     * OtherTypeWrapper is unwrapped in either mode, null gives null and any other value is
     * rejected.
     */
    @Override
    public ImmutableEventDatagram unwrapEvent(Session session, Object data) {
        if (data == null) return null;
        ImmutableEventDatagram event = null;
        if (isSourceEventBlob && data instanceof BlobDataID) {
            byte[] eventData = null;
            try {
                BlobDataID blobId = (BlobDataID) data;
                eventData = SqlUtils.extractBlob(session, blobId);
                //deserialize
                event = (ImmutableEventDatagram)serializer.deserialize(eventData);
            } catch (Exception exception) {
                Trace.logException(EventTableCollection.class, exception, true);
                throw new DataspaceException("Unable to extract Event data from collection. Cause: " + exception.getMessage());
            }
        } else if (data instanceof OtherTypeWrapper) {
            event = (ImmutableEventDatagram)OtherTypeWrapper.unwrap(data);
        } else
            throw new DataspaceException("Unable to extract Event data from collection.");
        return event;
    }
    /**
     * Take passes delete row as the dfetch updater so the fetched row is removed; the Last
     * variants fetch the highest SeqId. Both need a source event because the result comes from the
     * Event column.
     */
    public ImmutableEventDatagram waitToTake(Session session, String selector, long timeout, TimeUnit unit) {
        return waitToTake(session, selector, timeout, unit, false);
    }
    public ImmutableEventDatagram waitToTakeLast(Session session, String selector, long timeout, TimeUnit unit) {
        return waitToTake(session, selector, timeout, unit, true);
    }
    public ImmutableEventDatagram waitToTake(Session session, String selector, long timeout, TimeUnit unit, boolean isLast) {
        if (!withSourceEvent)
            throw new DataspaceException("take/waitToTake event operation allowed for table with source event only.");
        return dfetchEvent(session, selector, "delete row", timeout, unit, isLast);
    }
    public ImmutableEventDatagram waitToRead(Session session, String selector, long timeout, TimeUnit unit) {
        return waitToRead(session, selector, timeout, unit, false);
    }
    public ImmutableEventDatagram waitToReadLast(Session session, String selector, long timeout, TimeUnit unit) {
        return waitToRead(session, selector, timeout, unit, true);
    }
    public ImmutableEventDatagram waitToRead(Session session, String selector, long timeout, TimeUnit unit, boolean isLast) {
        if (!withSourceEvent)
            throw new DataspaceException("read/waitToRead event operation allowed for table with source event only.");
        // A timeout of -1 with no selector uses the precompiled first-row read, which does not
        // look at isLast.
        if (timeout == -1 && (selector == null || selector.length()==0)) {
            Result result = session.executeCompiledStatement(readElementNoSelectorStat, new Object[0]);
            return extractEventFromResult(session, result);
        } else
            return dfetchEvent(session, selector, "", timeout, unit, isLast);
    }
    /**
     * Compiles a new statement on each call from makeDfetchSql with SeqId and Event, an optional
     * descending SeqId order and the timeout. In blob mode autocommit is off for the call, a
     * DataspaceException rolls back and is rethrown, and finally commits and turns autocommit back
     * on.
     */
    protected ImmutableEventDatagram dfetchEvent(Session session, String selector
            , String updater, long timeout, TimeUnit unit, boolean isLast) {
        try {
            if (isSourceEventBlob) {
                session.setAutoCommit(false);
            }
            String dfetchSql = makeDfetchSql("SeqId, Event", selector, updater
                    , isLast?"order by SeqId desc":null, timeout, unit);
            Statement dfetchStat = session.compileStatement(dfetchSql);
            Result result = session.executeCompiledStatement(dfetchStat, new Object[0]);
            return extractEventFromResult(session, result);
        } catch(DataspaceException exception) {
            if (isSourceEventBlob)
                session.rollback(true);
            throw exception;
        } finally {
            if (isSourceEventBlob) {
                session.commit(true);
                session.setAutoCommit(true);
            }
        }
    }
    /**
     * Reads only the first row; column 1 is Event because both read paths select SeqId, Event. No
     * row gives null.
     */
    private ImmutableEventDatagram extractEventFromResult(Session session, Result result) {
        checkResultNotError(result);
        checkResultIsData(result);
        RowSetNavigator rowSet=result.navigator;
        if (rowSet.next()) {
            return unwrapEvent(session, rowSet.getCurrent(1/*event column*/));
        }
        return null;
    }

    /**
     * Adds two entries: eventId as a Sink in the dataspace's scope, and the id from
     * getTriggerEventId as an Actionable event in LOCAL scope; in this class both ids are eventId.
     */
    @Override
    public List<ActiveEvent> getEvents() {
        List<ActiveEvent> events = super.getEvents();
        ActiveEvent event = new ActiveEvent(eventId);
        event.setType(ActiveEvent.ActiveEventType.Sink);
        event.setEventScope(dataspace.getEventScope());
        event.setEventModel(SqlUtils.resolveEventModel(runtimeCtx, eventId));
        events.add(event);
        //add source event as generated too
        String actionableEventId = getTriggerEventId(8, 50);
        event = new ActiveEvent(actionableEventId);
        event.setType(ActiveEvent.ActiveEventType.Actionable);
        event.setEventScope(EventScope.LOCAL);
        event.setEventModel(SqlUtils.resolveEventModel(runtimeCtx, actionableEventId));
        events.add(event);
        return events;
    }

    /**
     * Adds the event prototype object as a dependency whenever eventId is non-empty.
     */
    @Override
    public OrderedHashSet getReferences() {
        OrderedHashSet set = super.getReferences();
        if (eventId != null && eventId.length() > 0) {
            set.add(SemanticTypeAndPrototypeSchemaObjectsCache.
                    createOrGetEventPrototypeObjectName(eventId));
        }
        return set;
    }

    /**
     * When the prototype exists, compiles a throwaway mapper against it to check that the property
     * lists still fit, and on failure marks the prototype suspect with the error message instead
     * of throwing. A missing prototype is not reported here.
     */
    @Override
    protected void onAggregateOthers(DataspaceStateHolder holder) {
        //check ds.eventPrototype exists
        if (eventId != null && eventId.length() > 0) {
            if (PrototypeFactory.existsPrototype(eventId)) {
                try {
                    new EventPropertiesMapper(eventId, includeProps, excludeProps,
                            this).compile(this);
                } catch (Exception exception) {
                    holder.setSuspectState(DataspaceStateHolder.
                            prototype(eventId), exception.getMessage());
                }
            }
        }
    }

    /**
     * Sliding time window statistics, written only through the setters below and read only by
     * getCollectionProperties; a zero time is shown as n/a.
     */
    private long nextSlidingTimeWindowCheckerTime;
    private int lastSlidingTimeWindowDeletedRows;
    private long lastSlidingTimeWindowCheckerTime;
    /**
     * Async consumer queue limit; 0 or less leaves the consumer's own default and is left out of
     * the SQL.
     */
    private int consumerMaxDepth;

    @Override
    public void setNextSlidingTimeWindowCheckerTime(long nextSlidingTimeWindowCheckerTime) {
        this.nextSlidingTimeWindowCheckerTime = nextSlidingTimeWindowCheckerTime;
    }

    @Override
    public void setLastSlidingTimeWindowDeletedRows(int lastSlidingTimeWindowDeletedRows) {
        this.lastSlidingTimeWindowDeletedRows = lastSlidingTimeWindowDeletedRows;
    }

    @Override
    public void setLastSlidingTimeWindowCheckerTime(long lastSlidingTimeWindowCheckerTime) {
        this.lastSlidingTimeWindowCheckerTime = lastSlidingTimeWindowCheckerTime;
    }
    /**
     * Null until set or first added; compile and getCollectionSQL both skip it when it is null or
     * empty.
     */
    private List<AdditionalColumn> additionalColumns;
    /**
     * Keeps the given list itself rather than a copy and returns this for chaining.
     */
    public EventTableCollection setAdditionalColumns(List<AdditionalColumn> additionalColumns) {
        this.additionalColumns = additionalColumns;
        return this;
    }
    public void addAdditionalColumn(AdditionalColumn additionalColumn) {
        if (additionalColumns == null)
            additionalColumns = new ArrayList<>();
        additionalColumns.add(additionalColumn);
    }
    /**
     * Removes every entry whose name matches exactly, case included; a null list is left
     * untouched.
     */
    public void dropAdditionalColumn(String name) {
        if (additionalColumns != null) {
            additionalColumns.removeIf(a -> a.columnName.equals(name));
        }
    }
    /**
     * Only user-added columns may be dropped; any other name, or having no added columns at all,
     * throws.
     */
    public void checkDropColumnAllowed(String name) {
        if (additionalColumns == null ||
                !additionalColumns.stream().
                        filter(additionalColumn -> additionalColumn.columnName.equals(name)).
                        findAny().isPresent())
            throw new DataspaceException("Column '"+name+"' cannot be dropped.");
    }
    /**
     * Changes the default of the first entry with exactly that name and ignores unknown names;
     * this updates the stored definition that getCollectionSQL writes out.
     */
    public void setAdditionalColumnDefault(String nameString, Expression e) {
        if (additionalColumns != null) {
            for(AdditionalColumn additionalColumn: additionalColumns) {
                if (additionalColumn.columnName.equals(nameString)) {
                    additionalColumn.defaultExpr = e;
                    break;
                }
            }
        }
    }
}
