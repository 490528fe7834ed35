/*
 * Turns an event prototype and its include and exclude lists into an ordered set of table columns,
 * SQL column and parameter fragments, and later fills statement parameters from event datagrams in
 * that same order. compile must run first, after setPrimaryKeyColumns when keys are wanted. It
 * fills systemProps, systemUserProps and userProps, appends one entry per column to columnTypes,
 * and builds the column, parameter and key strings. getColumnDefinitions and doSetColumnValues
 * then walk the same three groups in the same sequence (system, then analyzer-backed system
 * getters, then user properties), so type positions and parameter slots line up with column
 * positions. Prototypes are resolved through the runtime context's prototype cache and datagram
 * factory, and getter-backed values are read by reflection through EventSystemPropertiesGetters.
 */
package com.alvitra.ds.utils;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.NumberType;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.advisory.SystemAdvisories;
import com.alvitra.sdo.enums.PropertyType;
import com.alvitra.sdo.event.AuditEvent;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * The class processes included and excluded event datagram properties to add these properties as a dataspace columns.
 */
@SuppressWarnings("unchecked")
public class EventPropertiesMapper {

    /**
     * Types of system event properties.
     */
    public enum SystemProperty {
        /**
         * Constant names are matched case-sensitively by valueOf against include and exclude
         * strings, and each name is also used verbatim as its column name.
         */
        EventSource, EventId, EventKey, EventGroupId, CorrelationId, EventReplyTo, EventForwardTo, Timestamp,
        EventExpiration, ProcessId
    }

    /**
     * Holds one type per column, in the order system properties, then systemUserProps entries,
     * then user properties; getColumnDefinitions reads it by position, so that order must not
     * change.
     */
    protected List<Type> columnTypes = new ArrayList<>();
    protected String prototype = null;
    protected EventDatagram prototypeDatagram = null;
    /**
     * A null include list means every default system property plus every prototype property; a
     * list containing "*" adds the same defaults, and the other names in it are then added as
     * well.
     */
    protected List<String> includeProps = null;
    /**
     * Only a list holding exactly one "*" clears the defaults; any other list removes its named
     * entries one by one, and compile throws on names it cannot place.
     */
    protected List<String> excludeProps = null;
    /**
     * Read only when filling EventExpiration, to derive an expiration for events whose own
     * expiration is zero.
     */
    private WindowCollection windowCollection;
    protected List<String> primaryKeyColumns = null;
    /**
     * Created in compile only when the prototype was found in the prototype cache; otherwise it
     * stays null and non-enum include names can never become getter-backed columns.
     */
    protected EventSystemPropertiesGetters eventSystemPropertiesGetters = null;

    /**
     * Built as "[A],[B]," with the trailing comma kept; paramsList has the matching form "?,?,".
     */
    protected String columnList = "";
    protected String paramsList = "";
    /**
     * These two fragments have the form "[A] = ?,[B] = ?" with the trailing comma stripped at the
     * end of compile.
     */
    protected String pKeyColumnList = "";
    protected String notPKeyColumnList = "";
    protected List<SystemProperty> systemProps = new ArrayList<>();
    protected List<String> userProps = new ArrayList<>();
    /**
     * Insertion order fixes column order for these entries; an include name listed twice is stored
     * once, because put replaces the earlier entry.
     */
    protected LinkedHashMap<String, EventSystemPropertiesGetters.SystemPropertyGetter> systemUserProps =
            new LinkedHashMap<>();
    /**
     * Stay null until setPrimaryKeyColumns runs; compile only adds to them when primaryKeyColumns
     * is non-null.
     */
    protected List<SystemProperty> pKeySystemProps = null;
    protected List<String> pKeyUserProps = null;
    protected List<SystemProperty> notPKeySystemProps = new ArrayList<>();
    protected List<String> notPKeyUserProps = new ArrayList<>();

    /**
     * Creates a new event datagrams properties mapper.
     */
    public EventPropertiesMapper(String prototype, List<String> includeProps, List<String> excludeProps,
                                 WindowCollection windowCollection) {
        this.prototype = prototype;
        this.includeProps = includeProps;
        this.excludeProps = excludeProps;
        this.windowCollection = windowCollection;
    }

    /**
     * Sets primary key columns for this table.
     */
    public void setPrimaryKeyColumns(List<String> primaryKeyColumns) {
        // Must be called before compile, since compile sorts each column into the key or non-key
        // lists; the lists are recreated empty here, so calling it after compile drops that
        // sorting while the key strings remain.
        this.primaryKeyColumns = primaryKeyColumns;
        this.pKeySystemProps = new ArrayList<>();
        this.pKeyUserProps = new ArrayList<>();
        this.notPKeySystemProps = new ArrayList<>();
        this.notPKeyUserProps = new ArrayList<>();
    }

    /**
     * Compiles a statement for properties table corresponding to specified event datagram prototype.
     */
    public void compile(Collection collection) throws DataspaceException {
        // EventId is added by default only when no prototype is given, or when the collection is
        // null (see addAllSystemAndUserProperties).
        boolean includeEventId = true;
        boolean isProcessQueue = collection instanceof ProcessQueueCollection;
        ImmutableEventDatagram event = null;
        if(prototype != null) {
            includeEventId = false;
            RuntimeContext runtimeCtx = DataspaceStoreManager.getRuntimeContext();
            // Returns null when the name is not a cached prototype, which leads either to the
            // wildcard case below or to an error.
            Prototype eventPrototype = runtimeCtx.getDatagramPrototypeCache().lookupPrototype(prototype);
            if(eventPrototype != null) {
                DatagramFactory factory = runtimeCtx.getDatagramFactoryManager().lookupDatagramFactoryByModel(
                        eventPrototype.getModelName());
                if(factory != null) {
                    try {
                        // Builds a sample event of the prototype; it supplies property names,
                        // types and BigDecimal sizes for the columns.
                        event = factory.createEvent(prototype);
                    } catch(Exception error) {
                        Trace.logError(EventQueueCollection.class, error.getMessage());
                        // Any factory failure is logged and rethrown wrapped, so compile stops
                        // with no columns built.
                        throw new DataspaceException(error);
                    }
                } else if(SystemAdvisories.isSystem(prototype)) {
                    // Prototypes without a model factory are accepted only when they are system
                    // advisories, whose sample event comes from the advisory registry.
                    event = (ImmutableEventDatagram) SystemAdvisories.getEventPrototypes().get(prototype);
                } else {
                    throw new DataspaceException("Unable to resolve Datagram Factory for specified prototype '" +
                            prototype + "' with '" + eventPrototype.getModelName() + "' model.");
                }
            } else if(!prototype.contains("*") &&
                    !prototype.contains("#") &&
                    !prototype.contains("&")) {
                // A missing prototype is an error only when its name has none of "*", "#" or "&";
                // otherwise compile continues with no sample event, no getters and only the
                // default and explicitly named columns.
                throw new DataspaceException("Specified prototype '" + prototype + "' does not exist.");
            }

            if(eventPrototype != null) {
                // prototypeDatagram is set only for EventDatagram samples; other sample events
                // still get analyzer getters, but user property types then fall back to STRING.
                if(event instanceof EventDatagram) {
                    prototypeDatagram = (EventDatagram) event;
                }
                eventSystemPropertiesGetters = new EventSystemPropertiesGetters(event);
            }
        }
        boolean excludeAll = false;

        if(includeProps != null) {
            if(includeProps.contains("*")) {
                addAllSystemAndUserProperties(prototypeDatagram, includeEventId, collection, isProcessQueue);
            }
        } else {
            // Defaults are added before the include loop, so explicitly named entries land after
            // them in column order.
            addAllSystemAndUserProperties(prototypeDatagram, includeEventId, collection, isProcessQueue);
        }

        // Clearing happens before the include loop, so include ["*","EventKey"] with exclude ["*"]
        // leaves EventKey as the only system column and no user columns.
        if(excludeProps != null && excludeProps.size() ==1 && excludeProps.get(0).equals("*")) {
            excludeAll = true;
            systemProps.clear();
            userProps.clear();
        }

        if(includeProps != null) {
            for(String property : includeProps) {
                if("*".equals(property)) {
                    continue;
                }
                try {
                    // valueOf throws IllegalArgumentException for any name that is not a constant,
                    // which sends the name to the getter and user property checks in the catch
                    // block.
                    SystemProperty prop = SystemProperty.valueOf(property);
                    // Process queues store the correlation value under the ProcessId column name;
                    // both constants read the correlation id when values are set.
                    if(isProcessQueue && prop == SystemProperty.CorrelationId) {
                        prop = SystemProperty.ProcessId;
                    }
                    systemProps.add(prop);
                } catch(IllegalArgumentException error) {
                    // An analyzer system property is checked first, so a name known to the
                    // analyzer becomes a getter-backed column even if it is also a prototype
                    // property.
                    if(eventSystemPropertiesGetters != null && eventSystemPropertiesGetters.existsSystemProperty(property)) {
                        systemUserProps.put(property, eventSystemPropertiesGetters.getSystemPropertyGetter(property));
                    } else if(prototypeDatagram != null && !prototypeDatagram.getEventPropertyNames().contains(
                            property)) {
                        // With a prototype sample, only its own property names are allowed;
                        // without one, any name is accepted as a user property of type STRING.
                        throw new DataspaceException("Unknown property '" + property +
                                "' inclusion for Event Prototype " + (prototype != null ? prototype : "unknown") +
                                " specified.");
                    } else {
                        userProps.add(property);
                    }
                }
            }
        }
        if(excludeProps != null && !excludeAll) {
            for(String property : excludeProps) {
                try {
                    SystemProperty prop = SystemProperty.valueOf(property);
                    // List.remove removes only the first matching entry, so a property present
                    // twice stays once.
                    systemProps.remove(prop);
                } catch(IllegalArgumentException error) {
                    // Non-enum names are removed only from userProps; a name not in the prototype,
                    // or any non-enum name when there is no prototype sample, throws.
                    if(prototypeDatagram != null && prototypeDatagram.getEventPropertyNames().contains(property)) {
                        userProps.remove(property);
                    } else {
                        throw new DataspaceException("Unknown property '" + property + "' specified.");
                    }
                }
            }
        }

        StringBuilder buffer = new StringBuilder();
        StringBuilder paramsBuffer = new StringBuilder();
        StringBuilder pKeyColumnListBuffer = new StringBuilder();
        StringBuilder notPKeyColumnListBuffer = new StringBuilder();
        boolean hasProcessId = false;
        // Each system property contributes one type, one column entry, one "?" and one key or
        // non-key fragment, in systemProps order.
        for(SystemProperty property : systemProps) {
            switch(property) {
                case EventSource:
                case EventId:
                case EventKey:
                case EventGroupId:
                case CorrelationId:
                case ProcessId:
                case EventReplyTo:
                case EventForwardTo: {
                    // Tracked so process queues can insist on a ProcessId column after inclusion
                    // and exclusion are applied.
                    if(property == SystemProperty.ProcessId) {
                        hasProcessId = true;
                    }
                    columnTypes.add(Type.STRING);
                    break;
                }
                case Timestamp:
                case EventExpiration: {
                    columnTypes.add(Type.SQL_TIMESTAMP);
                    break;
                }
            }
            buffer.append("[").append(property.name()).append("],");
            paramsBuffer.append("?,");
            // Key names must match the enum name exactly, for example "EventKey".
            if(primaryKeyColumns != null && primaryKeyColumns.contains(property.name())) {
                pKeySystemProps.add(property);
                pKeyColumnListBuffer.append("[").append(property.name()).append("] = ?,");
            } else {
                notPKeySystemProps.add(property);
                notPKeyColumnListBuffer.append("[").append(property.name()).append("] = ?,");
            }
        }

        // Excluding ProcessId, or excluding "*" without naming ProcessId or CorrelationId in the
        // include list, fails here for process queues.
        if(isProcessQueue && !hasProcessId) {
            throw new DataspaceException("Process queue collection requires ProcessId column. It can't be excluded.");
        }

        for(Map.Entry<String, EventSystemPropertiesGetters.SystemPropertyGetter> entry : systemUserProps.entrySet()) {
            Type columnType;
            try {
                // The getter's Java return class is mapped to an SQL type; if mapping throws, an
                // OtherType named after the class's simple name is used instead.
                columnType = Types.getParameterSQLType(null, entry.getValue().getType());
            } catch(Exception exception) {
                columnType = new OtherType(entry.getValue().getType().getSimpleName(), entry.getValue().getType());
            }
            columnTypes.add(columnType);
            buffer.append("[").append(entry.getKey()).append("],");
            paramsBuffer.append("?,");
            if(primaryKeyColumns != null && primaryKeyColumns.contains(entry.getKey())) {
                pKeyColumnListBuffer.append("[").append(entry.getKey()).append("] = ?,");
            } else {
                notPKeyColumnListBuffer.append("[").append(entry.getKey()).append("] = ?,");
            }
        }

        // User properties come last, after all getter-backed columns, in the order they were added
        // to userProps.
        for(String userProperty : userProps) {
            // Without a prototype sample every user column is STRING; a resolveSQLType failure is
            // logged and also leaves STRING.
            Type columnType = Type.STRING;
            if(prototypeDatagram != null) {
                try {
                    columnType = resolveSQLType(userProperty, prototypeDatagram);
                } catch(SDOException exception) {
                    Trace.logError(this, "Unable to define type of '" + userProperty +
                            "' event property. Using varchar type. Cause: " + exception.getMessage());
                }
            }
            columnTypes.add(columnType);
            buffer.append("[").append(userProperty).append("],");
            paramsBuffer.append("?,");
            if(primaryKeyColumns != null && primaryKeyColumns.contains(userProperty)) {
                pKeyUserProps.add(userProperty);
                pKeyColumnListBuffer.append("[").append(userProperty).append("] = ?,");
            } else {
                notPKeyUserProps.add(userProperty);
                notPKeyColumnListBuffer.append("[").append(userProperty).append("] = ?,");
            }
        }
        // Strips the last comma so the fragment reads, for example, "[EventKey] = ?,[EventId] =
        // ?".
        if(pKeyColumnListBuffer.length() > 0 &&
                pKeyColumnListBuffer.charAt(pKeyColumnListBuffer.length() - 1) == ',') {
            pKeyColumnListBuffer.setLength(pKeyColumnListBuffer.length() - 1);
        }
        if(notPKeyColumnListBuffer.length() > 0 &&
                notPKeyColumnListBuffer.charAt(notPKeyColumnListBuffer.length() - 1) == ',') {
            notPKeyColumnListBuffer.setLength(notPKeyColumnListBuffer.length() - 1);
        }

        // The results are read by the getters below and stay empty strings until compile has run.
        columnList = buffer.toString();
        paramsList = paramsBuffer.toString();
        pKeyColumnList = pKeyColumnListBuffer.toString();
        notPKeyColumnList = notPKeyColumnListBuffer.toString();
    }

    /**
     * Adds all the available system and user properties to the list.
     * @param datagram event datagram
     * @param includeEventId true if the EventId column should be included
     * @param collection a collection to which the event is added
     * @param isProcessQueue a flag indicated whether the collection is of process queue type
     */
    private void addAllSystemAndUserProperties(EventDatagram datagram, boolean includeEventId, Collection collection,
                                               boolean isProcessQueue) {
        // A null collection forces EventId even when a prototype was given, so includeEventId
        // alone does not decide it.
        if(includeEventId || collection == null) {
            systemProps.add(SystemProperty.EventId);
        }
        // Default column order is EventId (when added), ProcessId or CorrelationId, EventGroupId,
        // EventKey, EventSource, EventReplyTo, EventForwardTo, EventExpiration, Timestamp.
        if(isProcessQueue) {
            systemProps.add(SystemProperty.ProcessId);
        } else {
            systemProps.add(SystemProperty.CorrelationId);
        }
        systemProps.add(SystemProperty.EventGroupId);
        systemProps.add(SystemProperty.EventKey);
        systemProps.add(SystemProperty.EventSource);
        systemProps.add(SystemProperty.EventReplyTo);
        systemProps.add(SystemProperty.EventForwardTo);
        systemProps.add(SystemProperty.EventExpiration);
        systemProps.add(SystemProperty.Timestamp);
        // User columns follow the prototype's own property-name order; with no EventDatagram
        // sample none are added here.
        if(datagram != null) {
            for(String property : datagram.getEventPropertyNames()) {
                userProps.add(property);
            }
        }
    }

    /**
     * Returns columns names included in the statement.
     */
    public String getColumnsNames() {
        // Keeps the trailing comma, for example "[EventId],[EventKey],".
        return this.columnList;
    }

    /**
     * Returns a list of params for the statement.
     */
    public String getParamsList() {
        // Has one "?" per column, with a trailing comma, matching getColumnsNames.
        return this.paramsList;
    }

    /**
     * Adds columns corresponding to the prepared event datagram properties to the specified table.
     */
    public void addPropertyColumns(Table table) {
        // Columns are added in getColumnDefinitions order, which is also the order values are
        // written by setColumnValues.
        for (ColumnSchema columnSchema : getColumnDefinitions(table.getObjectName())) {
            table.addColumn(columnSchema);
        }
    }

    /**
     * Creates the columns corresponding to the prepared event datagram properties.
     *
     * @param tableName name of the table that the columns will be added to
     * @return generated columns
     */
    public List<ColumnSchema> getColumnDefinitions(NameManager.ObjectName tableName) {
        List<ColumnSchema> columnSchemas = new ArrayList<>();

        // Starts at -1 because every use pre-increments, so the first column takes
        // columnTypes.get(0).
        int index = -1;

        // Walking the three groups in compile's order keeps each column paired with the type
        // recorded for it there.
        for(SystemProperty sysProp : systemProps) {
            NameManager.ObjectName columnName = NameManager.newInfoSchemaColumnName(sysProp.name(), tableName);
            ColumnSchema columnSchema = new ColumnSchema(columnName, columnTypes.get(++index), true, false, null);
            columnSchemas.add(columnSchema);
        }

        for(Map.Entry<String, EventSystemPropertiesGetters.SystemPropertyGetter> entry : systemUserProps.entrySet()) {
            NameManager.ObjectName columnName = NameManager.newInfoSchemaColumnName(entry.getKey(), tableName);
            ColumnSchema columnSchema = new ColumnSchema(columnName, columnTypes.get(++index), true, false, null);
            columnSchemas.add(columnSchema);
        }

        for(String userProp : userProps) {
            NameManager.ObjectName columnName = NameManager.newInfoSchemaColumnName(userProp, tableName);
            ColumnSchema columnSchema = new ColumnSchema(columnName, columnTypes.get(++index), true, false, null);
            columnSchemas.add(columnSchema);
        }

        return columnSchemas;
    }

    /**
     * Sets values of columns for a specified event datagram and window object.
     *
     * @param session session to set the values
     * @param event - event datagram which properties will be added to the table
     * @param params object with parameters to set the values to
     * @param dataspace dataspace of the component
     * @throws SQLException - if SQL error has occurred
     */
    public int setColumnValues(Session session, ImmutableEventDatagram event,
                               Object[] params, int paramsIndex, AbstractDataspace dataspace) throws SQLException {
        // Writes every system, getter-backed and user column; the returned value is the last
        // parameter index written.
        return doSetColumnValues(session, event, params, paramsIndex, dataspace, systemProps, userProps);
    }

    /**
     * Sets values of primary key columns for a specified event datagram and window object.
     *
     * @param session session to set the values
     * @param event - event datagram which properties will be added to the table
     * @param params object with parameters to set the values to
     * @param dataspace dataspace of the component
     * @throws SQLException - if SQL error has occurred
     */
    public int setPrimaryKeyColumnValues(Session session, ImmutableEventDatagram event, Object[] params,
                                         int index, AbstractDataspace dataspace) throws SQLException {
        // index is the slot before the first one written: passing 3 with two key columns writes
        // params[4] and params[5] and returns 5.
        return doSetColumnValues(session, event, params, index, dataspace, pKeySystemProps, pKeyUserProps);
    }

    /**
     * Sets values of not primary key columns for a specified event datagram and window object.
     *
     * @param session session to set the values
     * @param event - event datagram which properties will be added to the table
     * @param params object with parameters to set the values to
     * @param dataspace dataspace of the component
     * @throws SQLException - if SQL error has occurred
     */
    public int setNotPrimaryKeyColumnValues(Session session, ImmutableEventDatagram event, Object[] params,
                                            int index, AbstractDataspace dataspace) throws SQLException {
        // Uses the non-key lists built by compile, so it writes nothing useful unless
        // setPrimaryKeyColumns ran before compile.
        return doSetColumnValues(session, event, params, index, dataspace, notPKeySystemProps, notPKeyUserProps);
    }

    /**
     * Does the actual work of setting values of columns for a specified event datagram and window object.
     *
     * @param session session to set the values
     * @param event - event datagram which properties will be added to the table
     * @param params object with parameters to set the values to
     * @param index - parameter index
     * @param dataspace - dataspace
     * @param sysProperties system properties
     * @param userProperties user properties
     * @throws SQLException - if SQL error has occurred
     */
    private int doSetColumnValues(Session session, ImmutableEventDatagram event,
                                  Object[] params, int index, AbstractDataspace dataspace,
                                  List<SystemProperty> sysProperties, List<String> userProperties) throws SQLException {
        EventDatagram datagram = null;
        AdvisoryEventDatagram advisoryEventDatagram = null;
        // The two casts are independent; an event that is neither type gets null for every
        // datagram-specific field.
        if (event instanceof EventDatagram) {
            datagram = (EventDatagram) event;
        }
        if (event instanceof AdvisoryEventDatagram) {
            advisoryEventDatagram = (AdvisoryEventDatagram) event;
        }

        for(SystemProperty property : sysProperties) {
            switch(property) {
                case EventSource: {
                    // The source address is resolved through the moderator to a component name,
                    // with "Unknown" when no component matches and null when there is no dataspace
                    // or no source.
                    if (dataspace != null && event.getEventSource() != null) {
                        FabricAddress source = new FabricAddress(event.getEventSource());
                        ComponentReference component = dataspace.getModerator().lookupComponent(source);
                        String sourceName;
                        if (component != null) {
                            sourceName = component.getName();
                        } else {
                            sourceName = "Unknown";
                        }
                        params[++index] = sourceName;
                    } else {
                        params[++index] = null;
                    }
                    break;
                }
                case EventId: {
                    // EventId is available on every ImmutableEventDatagram, so it needs no cast.
                    params[++index] = event.getEventId();
                    break;
                }
                case EventKey: {
                    if (datagram != null) {
                        params[++index] = datagram.getEventKey();
                    } else if (advisoryEventDatagram != null) {
                        params[++index] = advisoryEventDatagram.getEventKey();
                    } else {
                        params[++index] = null;
                    }
                    break;
                }
                case EventGroupId: {
                    if (datagram != null) {
                        params[++index] = datagram.getEventGroupId();
                    } else if (advisoryEventDatagram != null) {
                        params[++index] = advisoryEventDatagram.getEventGroupId();
                    } else {
                        params[++index] = null;
                    }
                    break;
                }
                case CorrelationId:
                // Both constants write the correlation id, so a process queue's ProcessId column
                // holds the event's correlation id.
                case ProcessId: {
                    if (datagram != null) {
                        params[++index] = datagram.getCorrelationId();
                    } else if (advisoryEventDatagram != null) {
                        params[++index] = advisoryEventDatagram.getCorrelationId();
                    } else {
                        params[++index] = null;
                    }
                    break;
                }
                case EventReplyTo: {
                    if (datagram != null) {
                        params[++index] = datagram.getReplyTo();
                    } else {
                        params[++index] = null;
                    }
                    break;
                }
                case EventForwardTo: {
                    if (datagram != null) {
                        params[++index] = datagram.getForwardTo();
                    } else {
                        params[++index] = null;
                    }
                    break;
                }
                case Timestamp: {
                    // The event timestamp is converted through the session, so getTimestamp is
                    // expected to be non-null here.
                    params[++index] = session.getSqlTimestamp(event.getTimestamp().getTime());
                    break;
                }
                case EventExpiration: {
                    if (datagram != null) {
                        // The slot is first filled with the event's own expiration; the block
                        // below may overwrite that same slot.
                        params[++index] = session.getSqlTimestamp(datagram.getEventExpiration());
                        // Zero expiration with a batch or sliding time window that has a time unit
                        // is replaced by now plus the window length: a 30-second sliding window
                        // stores current time plus 30000 ms.
                        if(datagram.getEventExpiration() == 0 && windowCollection != null &&
                                (windowCollection.getWindowType() == CollectionWindowType.BATCH_TIME_WINDOW ||
                                        windowCollection.getWindowType() == CollectionWindowType.SLIDING_TIME_WINDOW) &&
                                windowCollection.getTimeWindowUnit() != null) {
                            TimestampData current = session.getCurrentSqlTimestamp();
                            current = new TimestampData(current.getMilliseconds() +
                                    windowCollection.getTimeWindowUnit().toMillis(windowCollection.getWindowSize()),
                                    current.getNanos(), current.getZone());
                            // Uses index without incrementing, overwriting the value just written
                            // rather than taking a new slot.
                            params[index] = current;
                        }
                    } else {
                        params[++index] = null;
                    }
                    break;
                }
            }
        }

        // Events that are not EventDatagram get no getter-backed or user values, so the returned
        // index then covers only system columns.
        if(datagram != null) {
            // Every getter-backed column is written by all three public setters, since this map is
            // not split into key and non-key parts.
            for(Map.Entry<String, EventSystemPropertiesGetters.SystemPropertyGetter> entry : systemUserProps.entrySet()) {
                try {
                    Object value = entry.getValue().get(datagram);
                    if(value != null) {
                        // Float is widened to Double and Byte or Short to Integer, matching the
                        // SQL_DOUBLE and SQL_INTEGER column types.
                        if(value instanceof Float) {
                            value = ((Float)value).doubleValue();
                        } else if(value instanceof Byte || value instanceof Short) {
                            value = ((Number)value).intValue();
                        }
                    }
                    params[++index] = value;
                } catch(Exception error) {
                    // Any failure, including a reflective getter error, is rethrown as
                    // SQLException carrying only the message.
                    throw new SQLException(error.getMessage());
                }
            }
            for (String property : userProperties) {
                try {
                    Object value = datagram.getEventObjectProperty(property);
                    // For audit events the Severity column holds the string form of getSeverity
                    // rather than the raw property value.
                    if(datagram instanceof AuditEvent && property.equals("Severity")) {
                        value = ((AuditEvent)datagram).getSeverity().toString();
                    }
                    if(value != null) {
                        // Without a prototype sample every user column is STRING, so values are
                        // stored via toString and the numeric conversions below no longer apply.
                        if(prototypeDatagram == null) {
                            value = value.toString();
                        }
                        if(value instanceof Float) {
                            value = ((Float) value).doubleValue();
                        } else if (value instanceof Byte || value instanceof Short) {
                            value = ((Number) value).intValue();
                        }
                    }
                    params[++index] = value;
                } catch (Exception error) {
                    throw new SQLException(error.getMessage());
                }
            }
        }
        return index;
    }

    /**
     * Find SQL type for specified property by analyzing a prototype datagram.
     *
     * @param propertyName name of the property which type should be checked
     * @param datagram prototype event
     * @return a SQL type
     * @throws SDOException if property type is not supported
     */
    protected Type resolveSQLType(String propertyName, EventDatagram datagram) throws SDOException {
        // A property with no declared type maps to STRING.
        PropertyType propType = datagram.getEventPropertyType(propertyName);
        if (propType == null) {
            return Type.STRING;
        } else {
            switch (propType) {
                case Boolean: {
                    return Type.SQL_BOOLEAN;
                }
                // Byte, Short and Integer all map to SQL_INTEGER, which is why their values are
                // converted with intValue before being written.
                case Byte:
                case Short:
                case Integer: {
                    return Type.SQL_INTEGER;
                }
                case Float:
                case Double: {
                    return Type.SQL_DOUBLE;
                }
                case Long: {
                    return Type.LONG;
                }
                case String: {
                    return Type.STRING;
                }
                // Precision and scale are taken from the prototype sample's current value of the
                // property, so the column size follows that sample.
                case BigDecimal: {
                    Object propValue = datagram.getEventObjectProperty(propertyName);
                    return new NumberType(3,
                            EventPropertyValidator.getBigDecimalPrecision(propValue),
                            EventPropertyValidator.getBigDecimalScale(propValue));
                }
                // Any other declared property type is rejected with a DataspaceException naming
                // the property.
                default: throw new DataspaceException("Unable to get '" + propertyName + "' property type.");
            }
        }
    }

    /**
     * Gets number of columns added to table corresponding to event datagram properties.
     */
    public int getColumnsCount() {
        // Counts every column, including getter-backed ones, and is zero before compile.
        return columnTypes.size();
    }

    /**
     * Returns number of primary key columns.
     */
    public int getPrimaryKeyColumnsCount() {
        // Counts the configured key names, not the columns that matched them.
        return (primaryKeyColumns != null ? primaryKeyColumns.size() : 0);
    }

    /**
     * Returns number of not primary key columns.
     */
    public int getNotPrimaryKeyColumnsCount() {
        // Counts only system and user non-key columns collected by compile.
        return (notPKeySystemProps.size() + notPKeyUserProps.size());
    }

    /**
     * Returns pKeyColumnList.
     */
    public String getPrimaryKeyColumnNamesWithParams() {
        // Has the form "[A] = ?,[B] = ?", without a trailing comma.
        return pKeyColumnList;
    }

    /**
     * Returns notPKeyColumnList.
     */
    public String getNotPrimaryKeyColumnNamesWithParams() {
        // Has the same form as the key list and is empty when every column is a key.
        return notPKeyColumnList;
    }

    /**
     * Returns indices of primary key columns specified for properties table.
     *
     * @param offset default offset in columns indices
     * @return integer array with columns indices
     */
    public int[] getPrimaryKeyColumnIndices(int offset) {
        // Maps each key name to a column position: with systemProps [EventId, CorrelationId,
        // EventKey], userProps [amount, region], keys [region, EventKey] and offset 1, the result
        // is [5, 3].
        return primaryKeyColumns.stream()
                .map(primaryKeyColumnName -> {

                    // Find system prop
                    int systemPropIndex = IntStream.range(0, systemProps.size())
                            .filter(i -> primaryKeyColumnName.equals(systemProps.get(i).name()))
                            .findFirst()
                            .orElse(-1);
                    // A system property match takes precedence; only names not found there are
                    // looked up among user properties.
                    if (systemPropIndex == -1) {
                        // Find user prop
                        int userPropIndex = userProps.indexOf(primaryKeyColumnName);
                        if (userPropIndex != -1) {
                            // User positions start after all system properties, so region at user
                            // index 1 with three system properties and offset 1 gives 5.
                            return systemProps.size() + userPropIndex + offset;
                        }
                        // A key name matching neither group fails the whole call with a
                        // DataspaceException.
                        throw new DataspaceException("Unable to find column for primary key column '" + primaryKeyColumnName + "'");
                    }
                    return systemPropIndex + offset;
                })
                .mapToInt(Integer::intValue)
                .toArray();
    }
}
