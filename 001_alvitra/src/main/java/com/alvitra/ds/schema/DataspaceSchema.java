/*
 * Holds a dataspace's registry of named objects, one SchemaObjectSet per object kind, and drives
 * the dataspace's component lifecycle. Each set is built with an integer kind code, and
 * getObjectSet and schemaObjectIterator map those codes back to the same sets. The lifecycle runs
 * DESTROYED to INITIALIZED through init, to STARTED through open, back to STOPPED through close
 * and to DESTROYED through destroy; subclasses plug in through the doInit, doOpen, doClose and
 * doDestroy hooks. Script generation writes a CREATE statement, a SET statement and each set's DDL
 * into a shared list, and records each statement's list position in store.logIndexBuilder. An
 * optional attached metaset is resolved lazily from the scheduler under metasetMutex, and pending
 * dynamic and predefined values are pushed into it on first resolution.
 */
package com.alvitra.ds.schema;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceLogger;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.WrapperIterator;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.AbstractReplicationEventTrigger;
import com.alvitra.ds.trigger.SystemEventTrigger;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.types.MetasetTypeWrapper;
import com.alvitra.lib.numalloc.IntNumberAllocator;
import com.alvitra.omf.java.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.IllegalComponentStateException;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dispatcher.AbstractDataspaceComponent;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.SchedulerException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for a dataspace: combines the component state machine inherited from
 * AbstractDataspaceComponent with the SchemaObject contract, and leaves the six logging methods to
 * subclasses.
 */
public abstract class DataspaceSchema extends AbstractDataspaceComponent implements SchemaObject {
    /**
     * Hides the superclass's name field; onRename copies this object's plain name into super.name
     * so the two stay in step.
     */
    protected NameManager.ObjectName name;

    protected SchemaObjectSet triggerLookup; // all triggers including event triggers
    protected SchemaObjectSet constraintLookup; // table constraints
    protected SchemaObjectSet indexLookup; // all indexes in schema
    protected SchemaObjectSet tableLookup; // all tables including views in schema
    protected SchemaObjectSet collectionLookup; // collection in schema
    protected SchemaObjectSet sequenceLookup; // all sequences in schema
    protected SchemaObjectSet typeLookup; // all schema derived types
    protected SchemaObjectSet charsetLookup; // all schema derived character sets
    protected SchemaObjectSet collationLookup;
    protected SchemaObjectSet procedureLookup; // all procedures in schema
    protected SchemaObjectSet functionLookup;  // all functions in schema
    protected SchemaObjectSet specificRoutineLookup;
    protected SchemaObjectSet assertionLookup;
    protected SchemaObjectSet replicaLookup;
    protected SchemaObjectSet timerLookup;
    protected SchemaObjectSet jobLookup;
    protected SchemaObjectSet serverLookup;
    protected SchemaObjectSet actorLookup;
    protected SchemaObjectSet referenceLinkLookup;
    protected SchemaObjectSet fullTextIndexLookup; // full text indexes
    protected SchemaObjectSet facetsLookup; // all modelstream facets in schema
    protected SchemaObjectSet aspectsLookup; // all modelstream aspects in schema
    protected SchemaObjectSet kNodesLookup; // all modelstream kNodes in schema
    protected SchemaObjectSet kLinksLookup; // all modelstream kLinks in schema
    protected SchemaObjectSet kGraphsLookup; // all modelstream kGraphs in schema
    protected SchemaObjectSet kGraphInstancesLookup; // all modelstream kGraph instances in schema

    /**
     * Not a separate collection: the constructor casts tableLookup.map into this field, so changes
     * made through either reference are seen through both.
     */
    protected HashMappedList tableList;
    /**
     * Shares its map with sequenceLookup in the same way as tableList does with tableLookup.
     */
    protected HashMappedList sequenceList;

    protected long changeTimestamp;

    protected IntNumberAllocator objectIdAllocator = new IntNumberAllocator();

    /**
     * Static, so one set of names is shared by every dataspace instance; it is filled once by the
     * static block below.
     */
    protected static Set<String> systemSchemas = new HashSet<String> ();

    static {
        systemSchemas.add("SYS_LOBS");
        systemSchemas.add("SYS_FLOBS");
    }

    public HashMappedList getTables() { return tableList; }

    /**
     * Recorded start/stop and online/offline flags used when writing the CREATE statement; they
     * are kept apart from the component state, and the setters keep online true only while started
     * is true.
     */
    protected boolean started = true;
    protected boolean online = true;
    protected String metasetName;
    protected Metaset metaset;
    /**
     * Guards metasetName, metaset and the two pending value maps while they are replaced or while
     * the metaset is loaded lazily.
     */
    protected final Object metasetMutex = new Object();
    protected long createdAt;
    /**
     * Pending values set before the metaset is resolved; getMetaset pushes them into the metaset
     * and then drops them.
     */
    private Map<String, Object> metasetDynamicValues;
    private Map<String, Object> metasetPredefinedValues;


    /**
     * The kind code given to each SchemaObjectSet must match the code getObjectSet and
     * schemaObjectIterator use to find that set; a set created with a new code also needs a case
     * in both switches.
     */
    public DataspaceSchema(NameManager.ObjectName name, DataspaceType type, Grantee owner)
        throws FabricNamingException {
        super(type, name.getNameString());
        this.name = name;

        triggerLookup =
            new SchemaObjectSet(9);
        indexLookup =
            new SchemaObjectSet(21);
        constraintLookup =
            new SchemaObjectSet(6);
        tableLookup =
            new SchemaObjectSet(3);
        collectionLookup =
            new SchemaObjectSet(4);
        sequenceLookup =
            new SchemaObjectSet(8);
        typeLookup = new SchemaObjectSet(13);
        charsetLookup =
            new SchemaObjectSet(15);
        collationLookup =
            new SchemaObjectSet(16);
        procedureLookup =
            new SchemaObjectSet(18);
        functionLookup =
            new SchemaObjectSet(17);
        specificRoutineLookup =
            new SchemaObjectSet(25);
        assertionLookup = new SchemaObjectSet(7);
        replicaLookup = new SchemaObjectSet(29);
        timerLookup = new SchemaObjectSet(30);
        jobLookup = new SchemaObjectSet(31);
        serverLookup = new SchemaObjectSet(27);
        actorLookup = new SchemaObjectSet(32);
        referenceLinkLookup =
            new SchemaObjectSet(37);
        fullTextIndexLookup =
            new SchemaObjectSet(38);
        facetsLookup =
                new SchemaObjectSet(41);
        aspectsLookup =
                new SchemaObjectSet(42);
        kNodesLookup =
                new SchemaObjectSet(43);
        kLinksLookup =
                new SchemaObjectSet(44);
        kGraphsLookup =
                new SchemaObjectSet(45);
        kGraphInstancesLookup =
                new SchemaObjectSet(46);

        // Both aliases depend on the two sets being created just above; if either assignment moved
        // earlier, the cast would read a null map.
        tableList = (HashMappedList) tableLookup.map;
        sequenceList = (HashMappedList) sequenceLookup.map;

        // The owner is stored on the ObjectName itself, so getOwner reads it back from name rather
        // than from a field of this class.
        name.owner  = owner;
        context = DataspaceStoreManager.getRuntimeContext();
    }

    /**
     * Brings the component from DESTROYED to INITIALIZED; calling it again while already
     * INITIALIZED, STARTED or STOPPED does nothing, and any other state is rejected with a
     * DataspaceException.
     */
    public final void init(Session session) {

        if (state == ComponentState.INITIALIZED || state == ComponentState.STARTED || state == ComponentState.STOPPED) {

        } else if (state == ComponentState.DESTROYED) {
            SLOperationLogger.logDebug(this, "\nStarting dataspace...\n");

            // The state is INITIALIZING while the superclass and subclass setup run, so a failure
            // in either happens outside any settled state.
            setState(ComponentState.INITIALIZING);
            try {
                try {
                    super.init();
                } catch (IllegalComponentStateException error) {
                    // Wraps the checked state error so the method can stay free of a throws
                    // clause.
                    throw new DataspaceException(error);
                }

                doInit(session);

                setState(ComponentState.INITIALIZED);

                SLOperationLogger.logInfo(this, "Dataspace started.\n");
            }  catch (Exception exception) {
                // On failure destroy is tried so partial setup is undone; any error from that
                // cleanup is only logged, and the original exception is rethrown to the caller.
                SLOperationLogger.logInfo(this, "Start dataspace failed. " + Utils.formatExceptionWithUnrepeatedCauses(exception) + "\n");
                try {
                    destroy(session);
                } catch (Exception e) {
                    SLOperationLogger.logError(this, "Failed to stop dataspace. " + Utils.formatExceptionWithUnrepeatedCauses(e) + "\n");
                    Trace.logException(this, e, true);
                }
                throw exception;
            }
        } else {
            throw new DataspaceException("Invalid dataspace state for starting: " + state);
        }
    }

    protected void doInit(Session session) {

    }

    /**
     * Takes a STARTED component through close first, which leaves it STOPPED, so the second check
     * then lets the teardown run. Teardown errors are logged and not rethrown, and the finally
     * block sets DESTROYED whether or not teardown succeeded.
     */
    public final void destroy(Session session) {
        if (state == ComponentState.STARTED || state == ComponentState.STARTING) {
            close(session);
        }
        if (state == ComponentState.INITIALIZED || state == ComponentState.STOPPED) {
            SLOperationLogger.logDebug(this, "\nStopping dataspace...\n");
            // DESTROYING marks the span in which the superclass teardown runs before the subclass
            // hook doDestroy.
            setState(ComponentState.DESTROYING);
            try {
                super.destroy();
                doDestroy(session);

                SLOperationLogger.logInfo(this, "Dataspace stopped.\n");

            } catch (Exception e) {
                SLOperationLogger.logError(this, "Failed to stop dataspace.\n");
                Trace.logException(this, e, true);
            } finally {
                setState(ComponentState.DESTROYED);
            }
        } else {
            throw new DataspaceException("Invalid dataspace state for stopping: " + state);
        }
    }

    protected void doDestroy(Session session) {

    }

    /**
     * Moves the dataspace online: from DESTROYED it runs init first, it returns at once if already
     * STARTED, and it goes on to STARTING only from INITIALIZED or STOPPED.
     */
    public final void open(Session session) {
        if (state == ComponentState.DESTROYED || state == ComponentState.NOT_INITIALIZED) {
            init(session);
        }
        if (state == ComponentState.STARTED) {
            return;
        }
        if (state == ComponentState.INITIALIZED || state == ComponentState.STOPPED) {

            SLOperationLogger.logDebug(this, "\nMoving dataspace to ONLINE...\n");

            setState(ComponentState.STARTING);
            try {
                doOpen(session);
                setState(ComponentState.STARTED);

                SLOperationLogger.logInfo(this, "Dataspace is ONLINE.\n");

            } catch (Exception e) {
                // On failure it tries to close and mark the component STOPPED; an error in that
                // cleanup is logged, and the first exception is always rethrown.
                SLOperationLogger.logInfo(this, "Failed to move dataspace to ONLINE. " + Utils.formatExceptionWithUnrepeatedCauses(e) + "\n");
                try {
                    close(session);
                    setState(ComponentState.STOPPED);
                } catch (Exception ee) {
                    SLOperationLogger.logError(this, "Failed to offline dataspace.\n");
                    Trace.logException(this, ee, true);
                }
                throw e;
            }
        } else {
            throw new DataspaceException("Invalid dataspace state for onlining: " + state);
        }
    }

    protected void doOpen(Session session) {

    }

    /**
     * Takes a STARTED component to STOPPED through doClose; a call while STOPPED or INITIALIZED is
     * a no-op. If doClose throws, the state stays STOPPING and the exception is passed up after
     * logging.
     */
    public final void close(Session session) {
        if (state == ComponentState.STOPPED || state == ComponentState.INITIALIZED) {
        } else if (state == ComponentState.STARTED) {
            SLOperationLogger.logDebug(this, "\nMoving dataspace to OFFLINE...\n");

            setState(ComponentState.STOPPING);
            try {
                doClose(session);
                setState(ComponentState.STOPPED);

                SLOperationLogger.logInfo(this, "Dataspace is OFFLINE.\n");

            } catch (Exception e) {
                SLOperationLogger.logError(this, "Failed to offline dataspace.\n");
                Trace.logException(this, e, true);
                throw e;
            }
        } else {
            throw new DataspaceException("Invalid dataspace state for offlining: " + state);
        }
    }

    protected void doClose(Session session) {

    }

    /**
     * Hook for subclasses; does nothing at this level.
     */
    public void persist(Session session) {

    }

    public int getObjectType() {
        return 2;
    }

    public NameManager.ObjectName getObjectName() {
        return name;
    }

    /**
     * This object records no enclosing schema or catalog name, so callers of these two getters
     * must expect null.
     */
    public NameManager.ObjectName getSchemaName() {
        return null;
    }

    public NameManager.ObjectName getCatalogName() {
        return null;
    }

    public Grantee getOwner() {
        return name.owner;
    }

    /**
     * Returns a fresh empty set on each call, so a caller that adds to it changes nothing held
     * here.
     */
    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    public void compile(Session session, SchemaObject parentObject) {}

    public long getChangeTimestamp() {
        return changeTimestamp;
    }

    public String getSQL() {
        return getSQL(getObjectName().statementName);
    }

    /**
     * Builds the statement that recreates this dataspace under the given name. With no logger and
     * no metaset, a dataspace named DS1 that is started and online gives "CREATE DATASPACE DS1
     * TYPE <type> EVENT SCOPE <scope> AUTHORIZATION <owner> START ONLINE CREATED TIMESTAMP
     * <createdAt>".
     */
    public String getSQL(String name) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("CREATE").append(' ');
        sb.append("DATASPACE").append(' ');
        sb.append(name).append(' ');
        sb.append("TYPE").append(' ');
        sb.append(getDataspaceType().name()).append(' ');
        sb.append("EVENT").append(' ').append("SCOPE").append(' ');
        sb.append(eventScope.name()).append(' ');
        // The LOG LEVEL clause is written only when a logger is set, since getLogger would
        // otherwise return null here.
        if (logger != null) {
            sb.append("LOG").append(' ').append("LEVEL").append(' ');
            sb.append(getLogger().getLogLevel().name()).append(' ');
        }
        sb.append("AUTHORIZATION").append(' ');
        sb.append(getOwner().getObjectName().getStatementName());
        sb.append(' ').append((started ? "START" : "STOP"));
        sb.append(' ').append((online ? "ONLINE" : "OFFLINE"));
        this.appendMetaset(sb);
        sb.append(" CREATED TIMESTAMP ").append(this.createdAt);
        return sb.toString();
    }

    /**
     * Adds nothing when no metaset name is attached. Otherwise it writes the name and then each
     * value map, serialized and wrapped in single quotes, that is not null.
     */
    public void appendMetaset(StringBuilder sb) {
        if (this.metasetName != null) {
            sb.append(" METASET ").append(this.metasetName);
            // Goes through the getter, so once the runtime context is up this reads the live
            // properties of the resolved metaset rather than the pending map.
            Map<String, Object> dynamicValues = this.getMetasetDynamicValues();
            if (dynamicValues != null) {
                sb.append(" WITH DYNAMIC VALUES '").append(MetasetTypeWrapper.serializeMetasetValues(dynamicValues)).append("'");
            }
            Map<String, Object> predefinedValues = this.getMetasetPredefinedValues();
            if (predefinedValues != null) {
                sb.append(" WITH PREDEFINED VALUES '").append(MetasetTypeWrapper.serializeMetasetValues(predefinedValues)).append("'");
            }
        }
    }

    /** generates the SET statement for the given schema */
    static String getSetSchemaSQL(NameManager.ObjectName schemaName) {

        StringBuffer sb = new StringBuffer();
        sb.append("SET").append(' ');
        sb.append("DATASPACE").append(' ');
        sb.append(schemaName.statementName);

        return sb.toString();
    }

    /**
     * Adds the SET statement with the given schema name to the array of
     * SQL strings, and creates the corresponding index entry.
     */
    static void addSetSchemaSQLAndIndex(List<String> list,
                                        NameManager.ObjectName schemaName, final DataspaceStore store) {

        // The SET statement is added to the list before its index node, so list.size() - 1 below
        // is the position of that statement.
        String setSchema = DataspaceSchema.getSetSchemaSQL(schemaName);

        list.add(setSchema);
        DataspaceStore.DDLRecordNode node = new DataspaceStore.DDLRecordNode();
        node.objectName = schemaName.getSchemaQualifiedStatementName();
        node.dataspaceId = schemaName.getId();
        // A SET statement is tied to no single schema object, so the node carries -1 in place of
        // an object id, with the dataspace id alone naming its owner.
        node.objectId = -1;
        node.type = LogRecordType.OTHER;

        // The key is the list position of the statement just added: if the list held 4 statements
        // before this call, the SET statement sits at index 4 and is indexed under 4.
        store.logIndexBuilder.put(list.size() - 1, node);
    }

    /**
     * Writes this dataspace's DDL into list, starting with its SET statement and then each object
     * set in the fixed order below; the same resolved and unresolved sets are passed to every
     * call. Index, trigger, constraint, table, type, charset, collation and specific routine sets
     * are not written by this method; addTriggerSQL and addSimpleObjects cover triggers and the
     * type, charset and collation sets.
     */
    public void getSQLArray(List<String> list, OrderedHashSet resolved,
                            OrderedHashSet unresolved, final DataspaceStore store) {
        addSetSchemaSQLAndIndex(list, name, store);
        sequenceLookup.getSQL(list, resolved, unresolved, store);
        serverLookup.getSQL(list, resolved, unresolved, store);
        facetsLookup.getSQL(list, resolved, unresolved, store);
        aspectsLookup.getSQL(list, resolved, unresolved, store);
        kNodesLookup.getSQL(list, resolved, unresolved, store);
        kLinksLookup.getSQL(list, resolved, unresolved, store);
        kGraphsLookup.getSQL(list, resolved, unresolved, store);
        kGraphInstancesLookup.getSQL(list, resolved, unresolved, store);

        collectionLookup.getSQL(list, resolved, unresolved, store);

        fullTextIndexLookup.getSQL(list, resolved, unresolved, store);

        timerLookup.getSQL(list, resolved, unresolved, store);
        jobLookup.getSQL(list, resolved, unresolved, store);
        replicaLookup.getSQL(list, resolved, unresolved, store);
        functionLookup.getSQL(list, resolved, unresolved, store);
        procedureLookup.getSQL(list, resolved, unresolved, store);

        actorLookup.getSQL(list, resolved, unresolved, store);
        assertionLookup.getSQL(list, resolved, unresolved, store);
        referenceLinkLookup.getSQL(list, resolved, unresolved, store);
    }

    /**
     * Adds one restart statement per sequence, and indexes each one under its list position
     * together with the sequence's dataspace id and object id.
     */
    public void getSequenceRestartSQL(List<String> list, final DataspaceStore store) {
        Iterator it = sequenceLookup.map.values().iterator();
        while (it.hasNext()) {
            NumberSequence sequence = (NumberSequence) it.next();
            String ddl = sequence.getRestartSQL();
            list.add(ddl);
            DataspaceStore.DDLRecordNode node = new DataspaceStore.DDLRecordNode();
            node.objectName = sequence.getObjectName().getSchemaQualifiedStatementName();
            node.dataspaceId = sequence.getObjectName().schema.getId();
            node.objectId = sequence.getObjectName().getId();
            node.type = LogRecordType.OTHER;

            store.logIndexBuilder.put(list.size() - 1, node);
        }
    }

    /**
     * Lets every table add its own trigger SQL first; after that, of the triggers held in this
     * dataspace's trigger set, only system event and replication event triggers are written, each
     * indexed as a CREATE record.
     */
    public void addTriggerSQL(List<String> list, final DataspaceStore store) {
        Iterator it = tableLookup.map.values().iterator();
        while (it.hasNext()) {
            Table table = (Table) it.next();

            table.addTriggerSQL(list, store);
        }
        it = triggerLookup.map.values().iterator();
        TriggerDef trigger;
        while (it.hasNext()) {
            trigger = (TriggerDef) it.next();
            // The two branches build the same index node; any trigger of another class in this set
            // is passed over here.
            if (trigger instanceof SystemEventTrigger) {
                list.add(trigger.getSQL());
                DataspaceStore.DDLRecordNode node = new DataspaceStore.DDLRecordNode();
                node.objectName = trigger.getObjectName().getSchemaQualifiedStatementName();
                node.dataspaceId = trigger.getObjectName().schema.getId();
                node.objectId = trigger.getObjectName().getId();
                node.type = LogRecordType.CREATE;

                store.logIndexBuilder.put(list.size() - 1, node);
            }
            else if (trigger instanceof AbstractReplicationEventTrigger) {
                list.add(trigger.getSQL());
                DataspaceStore.DDLRecordNode node = new DataspaceStore.DDLRecordNode();
                node.objectName = trigger.getObjectName().getSchemaQualifiedStatementName();
                node.dataspaceId = trigger.getObjectName().schema.getId();
                node.objectId = trigger.getObjectName().getId();
                node.type = LogRecordType.CREATE;

                store.logIndexBuilder.put(list.size() - 1, node);
            }
        }
    }

    /**
     * Adds the type, charset and collation objects to the caller's unresolved set rather than
     * writing SQL for them, so the caller settles their order together with other objects.
     */
    public void addSimpleObjects(OrderedHashSet unresolved) {

        unresolved.addAll(typeLookup.map.values());
        unresolved.addAll(charsetLookup.map.values());
        unresolved.addAll(collationLookup.map.values());
    }

    /**
     * Looks at only six of the sets; a dataspace that holds only, for example, timers or jobs
     * still counts as empty here.
     */
    boolean isEmpty() {

        return sequenceLookup.isEmpty() && tableLookup.isEmpty()
            && typeLookup.isEmpty() && charsetLookup.isEmpty()
            && collationLookup.isEmpty() && specificRoutineLookup.isEmpty();
    }

    /**
     * Maps a kind code to the set built with that code in the constructor. Codes 3 and 5 both give
     * the table set, 13 and 14 the type set, 17 and 19 the function set; a code with no case ends
     * in runtime error 201.
     */
    public SchemaObjectSet getObjectSet(int type) {

        switch (type) {

            case 21 :
                return indexLookup;

            case 9 :
                return triggerLookup;

            case 6 :
                return constraintLookup;

            case 7 :
                return assertionLookup;

            case 4 :
                return collectionLookup;

            case 8 :
                return sequenceLookup;

            case 3 :
            case 5 :
                return tableLookup;

            case 13 :
            case 14 :
                return typeLookup;

            case 15 :
                return charsetLookup;

            case 16 :
                return collationLookup;

            case 18 :
                return procedureLookup;

            case 17 :
            case 19 :
                return functionLookup;

            case 25 :
                return specificRoutineLookup;
            case 29:
                return replicaLookup;
            case 30:
                return timerLookup;
            case 31:
                return jobLookup;
            case 27:
                return serverLookup;
            case 32:
                return actorLookup;
            case 37:
                return referenceLinkLookup;
            case 38:
                return fullTextIndexLookup;
            case 41:
                return facetsLookup;
            case 42:
                return aspectsLookup;
            case 43:
                return kNodesLookup;
            case 44:
                return kLinksLookup;
            case 45:
                return kGraphsLookup;
            case 46:
                return kGraphInstancesLookup;
        }

        throw com.alvitra.ds.error.Error.runtimeError(201, "Schema");
    }

    /**
     * Chains the value iterators of the lookup sets one after another with WrapperIterator, which
     * walks its first iterator to the end before it moves to the second, so the order seen by a
     * caller is the order of the calls below.
     */
    Iterator schemaObjectIterator() {

        Iterator iterator = sequenceLookup.map.values().iterator();

        iterator = new WrapperIterator(iterator,
            tableLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                collectionLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                replicaLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                timerLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                jobLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            serverLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            charsetLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            collationLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            procedureLookup.map.values().iterator());

        iterator = new WrapperIterator(iterator,
            functionLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            functionLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            procedureLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            specificRoutineLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            typeLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            assertionLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            triggerLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            indexLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            constraintLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            actorLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            referenceLinkLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
            fullTextIndexLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                facetsLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                aspectsLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                kNodesLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                kLinksLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                kGraphsLookup.map.values().iterator());
        iterator = new WrapperIterator(iterator,
                kGraphInstancesLookup.map.values().iterator());

        return iterator;
    }

    /**
     * Returns an iterator over the single set for a kind code, or throws runtime error 201 for a
     * code with no case; it differs from getObjectSet for code 19, which here walks functions and
     * then procedures.
     */
    Iterator schemaObjectIterator(int type) {

        switch (type) {

            case 21 :
                return indexLookup.map.values().iterator();

            case 9 :
                return triggerLookup.map.values().iterator();

            case 6 :
                return constraintLookup.map.values().iterator();

            case 7 :
                return assertionLookup.map.values().iterator();

            case 4 :
                return collectionLookup.map.values().iterator();

            case 8 :
                return sequenceLookup.map.values().iterator();

            case 5 :
                return tableLookup.map.values().iterator();

            case 3 :
                return tableLookup.map.values().iterator();

            case 13 :
            case 14 :
                return typeLookup.map.values().iterator();

            case 15 :
                return charsetLookup.map.values().iterator();

            case 16 :
                return collationLookup.map.values().iterator();

            case 17 :
                return functionLookup.map.values().iterator();

            case 18 :
                return procedureLookup.map.values().iterator();

            case 19 :
                // functions followed by procedures
                Iterator functions     = functionLookup.map.values().iterator();
                Iterator procedures    = procedureLookup.map.values().iterator();

                return new WrapperIterator(functions, procedures);

            case 25 :
                return specificRoutineLookup.map.values().iterator();
            case 29:
                return replicaLookup.map.values().iterator();
            case 30:
                return timerLookup.map.values().iterator();
            case 31:
                return jobLookup.map.values().iterator();
            case 27:
                return serverLookup.map.values().iterator();
            case 32:
                return actorLookup.map.values().iterator();
            case 37:
                return referenceLinkLookup.map.values().iterator();
            case 38:
                return fullTextIndexLookup.map.values().iterator();
            case 41:
                return facetsLookup.map.values().iterator();
            case 42:
                return aspectsLookup.map.values().iterator();
            case 43:
                return kNodesLookup.map.values().iterator();
            case 44:
                return kLinksLookup.map.values().iterator();
            case 45:
                return kGraphsLookup.map.values().iterator();
            case 46:
                return kGraphInstancesLookup.map.values().iterator();
        }

        throw com.alvitra.ds.error.Error.runtimeError(201, "Schema");
    }

    /**
     * The two list clears empty the table and sequence maps that the table and sequence sets also
     * hold, since they share those maps. After the fields are set to null, any later use of them
     * through getObjectSet or either iterator method dereferences null.
     */
    void clearStructures() {
        tableList.clear();
        sequenceList.clear();

        triggerLookup            = null;
        indexLookup              = null;
        constraintLookup         = null;
        collectionLookup             = null;
        replicaLookup = null;
        procedureLookup          = null;
        functionLookup           = null;
        sequenceLookup           = null;
        tableLookup              = null;
        typeLookup               = null;
        charsetLookup            = null;
        specificRoutineLookup    = null;
        assertionLookup          = null;
        timerLookup = null;
        jobLookup = null;
        serverLookup = null;
        actorLookup = null;
        referenceLinkLookup = null;
        facetsLookup = null;
        aspectsLookup = null;
        kNodesLookup = null;
        kLinksLookup = null;
        kGraphsLookup = null;
        kGraphInstancesLookup = null;
    }

    /**
     * Sets the Logger for this component.
     *
     * @param logger the Logger for this component.
     * @throws DataspaceException if the logger is NOT of type DataspaceLogger.
     */
    @Override
    public void setLogger(Logger logger) {
        // Null is let through to clear the logger; any other logger must be a DataspaceLogger so
        // that the cast in getLogger cannot fail.
        if (logger != null && !(logger instanceof DataspaceLogger))
            throw new DataspaceException("Logger should be of type DataspaceLogger.");

        super.setLogger(logger);
    }

    public void onRename() {
        super.onRename();
        // super.name is the inherited string field hidden by this class's ObjectName field; it is
        // reset from the renamed ObjectName after the superclass's own rename work.
        super.name = name.name;
    }

    /**
     * @return the Logger for this component.
     */
    public DataspaceLogger getLogger() {
        return (DataspaceLogger) logger;
    }

    public abstract void logDebug(String message);

    public abstract void logDebug(String component, String message);

    public abstract void logError(String message);

    public abstract void logError(String component, String message);

    public abstract void logInfo(String message);

    public abstract void logInfo(String component, String message);

    /**
     * Setting online to true also sets started, so online never holds true while started is false.
     */
    public void setOnline(boolean online) {
        this.online = online;
        if (online) {
            this.started = true;
        }
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Stopping also takes the dataspace offline, which keeps the same rule from the other side;
     * starting leaves the online flag as it was.
     */
    public void setStarted(boolean started) {
        this.started = started;
        if (!started) {
            this.online = false;
        }
    }

    /**
     * Sets the name with no check against the scheduler and drops the cached metaset and any
     * pending values, so the next getMetaset looks the name up again.
     */
    public void initMetasetName(String metasetName) {
        synchronized (metasetMutex) {
            this.metasetName = metasetName;
            this.metaset = null;
            this.metasetDynamicValues = null;
            this.metasetPredefinedValues = null;
        }
    }

    /**
     * A non-null name must exist in the scheduler, and attaching the name already attached is
     * refused; a null name passes both checks and detaches the metaset. On success the cached
     * metaset and pending values are dropped, as in initMetasetName.
     */
    public void setMetasetName(String metasetName) {
        synchronized (metasetMutex) {
            if (metasetName != null && !DataspaceManager.getContext().getScheduler().existsMetaset(metasetName)) {
                throw new DataspaceException("Metaset not found.");
            }
            if (this.metasetName != null && metasetName != null && this.metasetName.equals(metasetName)) {
                throw new DataspaceException("Specified metaset already attached.");
            }
            this.metasetName = metasetName;
            this.metaset = null;
            this.metasetDynamicValues = null;
            this.metasetPredefinedValues = null;
        }
    }

    public String getMetasetName() {
        return this.metasetName;
    }

    /**
     * The first check runs without the lock and the second runs under it, so two threads that both
     * find no metaset load it only once. Pending dynamic values and then pending predefined values
     * are pushed into the resolved metaset; a value the scheduler refuses is logged and skipped,
     * and the maps are then dropped.
     */
    public Metaset getMetaset() {
        if (this.metaset == null) {
            synchronized (metasetMutex) {
                if (this.metaset == null && this.metasetName != null) {
                    this.metaset = DataspaceManager.getContext().getScheduler().getMetaset(this.metasetName);
                }
            }
        }

        if (this.metaset != null && this.metasetDynamicValues != null) {
            for (Map.Entry<String, Object> metasetValue: this.metasetDynamicValues.entrySet()) {
                try {
                    this.metaset.set(metasetValue.getKey(), metasetValue.getValue());
                } catch (SchedulerException e) {
                    logError(e.getErrorMessage());
                }
                // The loop keeps reading the map it started with, because the entry set was taken
                // before this field was set to null.
                this.metasetDynamicValues = null;
            }
        }

        if (this.metaset != null && this.metasetPredefinedValues != null) {
            for (Map.Entry<String, Object> metasetValue: this.metasetPredefinedValues.entrySet()) {
                try {
                    this.metaset.set(metasetValue.getKey(), metasetValue.getValue());
                } catch (SchedulerException e) {
                    logError(e.getErrorMessage());
                }
                this.metasetPredefinedValues = null;
            }
        }

        return this.metaset;
    }

    public void setMetasetDynamicValues(Map<String, Object> metasetDynamicValues) {
        this.metasetDynamicValues = metasetDynamicValues;
    }

    /**
     * Once the runtime context is initialized, this reads the live dynamic properties of the
     * resolved metaset; before that it returns the pending map given to setMetasetDynamicValues,
     * which may be null.
     */
    public Map<String, Object> getMetasetDynamicValues() {
        if (RuntimeContext.isInitialized()) {
            return getMetaset().getDynamicProperties();
        }
        else {
            return this.metasetDynamicValues;
        }
    }

    public void setMetasetPredefinedValues(Map<String, Object> metasetPredefinedValues) {
        this.metasetPredefinedValues = metasetPredefinedValues;
    }

    /**
     * Follows the same rule as getMetasetDynamicValues, but for predefined properties.
     */
    public Map<String, Object> getMetasetPredefinedValues() {
        if (RuntimeContext.isInitialized()) {
            return getMetaset().getPredefinedProperties();
        }
        else {
            return this.metasetPredefinedValues;
        }
    }

    /**
     * Both matches are passed to the incoming values of the selector data source inherited from
     * the superclass.
     */
    public boolean matchesDomain(String domainName, Object value) {
        return getSelectorDataSource().getInValues().matchesDomain(domainName, value);
    }

    public boolean matchesRange(String rangeName, Object value) {
        return getSelectorDataSource().getInValues().matchesRange(rangeName, value);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
