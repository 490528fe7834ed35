/*
 * Provides the shared base for dataspace collections. It wraps a base Table together with the
 * collection's name, store, owning dataspace, memory model and a suspect-state holder, and builds
 * the schema-object and data-collection contracts on top of them. Subclasses add their DDL body,
 * owned components and extra state through overridable hooks such as getCollectionSQL,
 * getCollectionComponents, onAggregateOthers and getExposeCollectionClassesOthers. Trigger support
 * registers event prototypes keyed by schema, collection, timing and operation, and
 * getEventForTrigger fills instances of them with row data. Validation computes suspect states
 * from LOB and type checks, and aggregateStateHolder merges them with the states of referenced
 * objects for the property listing.
 */
package com.alvitra.ds.schema.collection;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.persist.LobValidator;
import com.alvitra.ds.persist.TableTypesValidator;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.constraint.ReferenceLink;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.state.StateHolder;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.types.AspectsType;
import com.alvitra.ds.types.FacetsType;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.RowChangeEvent;
import com.alvitra.sdo.event.RowEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.service.osf.config.ActiveEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The constructor leaves table null; it stays null until updateBaseTable or resetBaseTable sets
 * it, and many methods here dereference it directly.
 */
public abstract class AbstractCollection implements Collection, DataCollection {

	/** collection name */
	protected NameManager.ObjectName name = null;
	
	/** Dataspace this collection belongs to */
	protected AbstractDataspace dataspace = null;

	/** Store this collection belongs to */
	protected DataspaceStore store = null;

	/** Runtime context */
	protected RuntimeContext runtimeCtx = null;
	
	/** collection type */
	protected CollectionType type = CollectionType.TABLE;

	/** underlying table */
	protected Table table = null;

	/** Collection memory model */
	protected MemoryModel memoryModel = MemoryModel.MEMORY;

	/** When collection was modified last time */
	protected long changeTimestamp = 0;

	/** State */
	protected DataspaceStateHolder stateHolder = new DataspaceStateHolder();

	/**
	 * Constructor. Constructs the collection
	 * @param store dataspace store collection belongs to
	 * @param name collection name
	 * @param type of the collection
	 * @param memoryModel memory model of the collection
	 */
	protected AbstractCollection(DataspaceStore store,
								 NameManager.ObjectName name,
								 CollectionType type,
								 MemoryModel memoryModel) {
		this.store = store;
		this.name = name;
		this.type = type;
		this.memoryModel = memoryModel;

		// The runtime context comes from the store manager's static accessor, not from the store
		// argument; getTriggerEventId later uses it to reach the datagram factories and the
		// prototype cache.
		this.runtimeCtx = DataspaceStoreManager.getRuntimeContext();

		// Resolves the owning schema by the schema part of the collection name and casts it; if
		// the lookup yields null, dataspace stays null, which aggregateStateHolder reports as a
		// recovery-failed state.
		dataspace = (AbstractDataspace) store.schemaManager.findSchema(name.schema.name);
		// New collections start ONLINE; validate can later replace this holder with a newly
		// computed one.
		stateHolder.setState(DataspaceStoreState.ONLINE);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Collection interface
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Returns type of the schema object
	 * @return schema object type
	 */
	@Override
	public int getObjectType() {
		// Fixed schema-object type code returned by every subclass that does not override it.
		return 4;
	}

	/**
	 * Returns memory model of the collection
	 * @return memory model
	 */
	@Override
	public MemoryModel getMemoryModel() {
		return memoryModel;
	}
	
	/**
	 * The session is ignored; the result equals getMemoryModel().
	 */
	public MemoryModel getMemoryModel(Session session) {
		return memoryModel;
	}

	@Override
	public Table getBaseTable() {
		return this.table;
	}
	
	/**
	 * Swaps the table without touching the memory model, unlike resetBaseTable, which realigns the
	 * model to the new table type.
	 */
	public void updateBaseTable(Table t) {
		this.table = t;
	}

	public DataspaceStateHolder getStateHolder() {
		return this.stateHolder;
	}

	/**
	 * Replaces base table.
	 *
	 * @param newTable new base table
	 */
	@Override
	public void resetBaseTable(Table newTable) {
		// Requires a base table to be set already, since its type is read. The memory model
		// changes only when the internal table type differs.
		if (newTable.getTableType() != this.table.getTableType()) {
			// memory model follows the internal table type
			switch (newTable.getTableType()) {
			// Inverse of getInternalTableType: 4 gives MEMORY, 5 LOGGED and 6 PERSISTENT; any
			// other type code keeps the current model while the table is still replaced.
			case 4:
				this.memoryModel = MemoryModel.MEMORY;
				break;
			case 5:
				this.memoryModel = MemoryModel.LOGGED;
				break;
			case 6:
				this.memoryModel = MemoryModel.PERSISTENT;
				break;
			}
		}
		this.table = newTable;
	}

	/**
	 * Returns name
	 * @return collection name
	 */
	@Override
	public NameManager.ObjectName getObjectName() {
		return this.name;
	}

	/**
	 * Returns schema name this collection is in
	 * @return schema name
	 */
	@Override
	public NameManager.ObjectName getSchemaName() {
		return name.schema;
	}

	/**
	 * Returns catalog name
	 * @return catalog name of the store
	 */
	@Override
	public NameManager.ObjectName getCatalogName() {
		return store.getCatalogName();
	}

	/**
	 * Returns owner
	 * @return collection owner
	 */
	@Override
	public Grantee getOwner() {
		return name.schema.owner;
	}

	/**
	 * Returns list of schema objects referenced by this object
	 * @return list of referenced objects
	 */
	@Override
	public OrderedHashSet getReferences() {
		OrderedHashSet set = new OrderedHashSet();

		// Collects, in insertion order, the names of columns that reference other objects and the
		// names of user-defined types used by columns. A table without column types yields an
		// empty set, and OrderedHashSet keeps a type shared by several columns only once.
		if (table.colTypes != null) {
			for (int i = 0; i < table.colTypes.length; i++) {
				ColumnSchema col = table.getColumn(i);
				OrderedHashSet refsSet = col.getReferences();
				if (!refsSet.isEmpty())
					set.add(col.getObjectName());

				// For OtherType columns the semantic type name is resolved through the shared
				// cache and skipped when unknown; facet and aspect types count only when they
				// carry a user type modifier.
				Type type = table.colTypes[i];
				if (type instanceof OtherType) {
					NameManager.ObjectName typeName = SemanticTypeAndPrototypeSchemaObjectsCache.getSemanticTypeObjectName(type.getNameString());
					if (typeName != null)
						set.add(typeName);
				} else if ((type instanceof FacetsType || type instanceof AspectsType) && type.userTypeModifier != null)
					set.add(type.getObjectName());

			}
		}

		return set;
	}

	/**
	 * Returns list of schema objects owned by object
	 * @return list of components
	 */
	@Override
	public OrderedHashSet getComponents() {
		// Copies the hook's result into a new set, so callers do not receive the subclass's own
		// set; a null hook result gives an empty set.
		OrderedHashSet set = new OrderedHashSet();

		OrderedHashSet components = getCollectionComponents();
		if (components != null)
			set.addAll(components);

		return set;
	}
	
	/**
	 * Hook for subclasses; the base collection owns no components.
	 */
	public OrderedHashSet getCollectionComponents() {
		return null;
	}

	/**
	 * Performs local compilation of the object
	 * @param session client session
	 * @param parentObject parent object or null
	 */
	@Override
	public void compile(Session session, SchemaObject parentObject) {
	}

	@Override
	public void compileInternalStatements(Session session) {
	}

	/**
	 * Returns create SQL DDL with schema qualified name
	 * @return create SQL
	 */
	@Override
	public String getSQL() {
		// Uses the schema-qualified name with replication off.
		return getSQL(getObjectName().getSchemaQualifiedStatementName(), false);
	}
	
	@Override
	public String getSQL(String scopedName) {
		return getSQL(scopedName, false);
	}

	/**
	 * Returns create SQL DDL with new name
	 * @param scopedName new collection name
	 * @param replication flag indicating if SQL is built for replication
	 * @return create SQL
	 */
	public String getSQL(String scopedName, boolean replication) {
		// Builds 'CREATE <model> <type keyword> <name> <body>'. For a MEMORY TABLE named S.T with
		// the base empty body, this gives 'CREATE MEMORY TABLE S.T ' with a trailing space.
		StringBuilder sql = new StringBuilder();

		sql.append("CREATE").append(' ');

		// Memory Model
		sql.append(memoryModel.name()).append(' ');

		// Collection type
		sql.append(AbstractCollection.getCollectionTypeName(getCollectionType()));
		sql.append(' ');

		sql.append(scopedName);
		sql.append(' ');

		// collection sql
		sql.append(getCollectionSQL(replication));

		return sql.toString();
	}
	
	@Override
	public String getSQLForReplication(String replicaName) {
		// Same DDL, but with the replica name and replication set to true, so getCollectionSQL can
		// adapt the body.
		return getSQL(replicaName, true);
	}

	@Override
	public String[] getSQL(OrderedHashSet resolved, OrderedHashSet unresolved) {
		// Dependency-ordered DDL is produced by the base table, which receives this collection as
		// context.
		return table.getSQLForCollection(this, resolved, unresolved);
	}

	/**
	 * Hook returning the type-specific part of the DDL; replication says whether it is built for a
	 * replica.
	 */
	protected String getCollectionSQL(boolean replication) {
		return "";
	}

	/**
	 * Returns last change timestamp
	 * @return time when change was made
	 */
	@Override
	public long getChangeTimestamp() {
		return changeTimestamp;

	}

	/**
	 * Maps collection types to the keywords used in DDL and in property output. BLOCKING_QUEUE
	 * shares the QUEUE keyword, so the text alone cannot tell them apart, and unlisted types give
	 * UNKNOWN.
	 */
	public static String getCollectionTypeName(CollectionType type) {
		switch(type) {
			case TABLE: return "TABLE";
			case EVENT_TABLE: return "EVENT TABLE";
			case MAP: return "MAP";
			case VIEW: return "VIEW";
			case QUEUE: return "QUEUE";
			case BLOCKING_QUEUE: return "QUEUE";
			case EVENT_QUEUE: return "EVENT QUEUE";
			case MESSAGE_QUEUE: return "MESSAGE QUEUE";
			case PROCESS_QUEUE: return "PROCESS QUEUE";
			case AUDIT_QUEUE: return "AUDIT QUEUE";
			case FILE_TABLE: return "FILE TABLE";
			case SOURCE_STREAM: return "SOURCE STREAM";
			case VTABLE: return "VIRTUAL TABLE";
			case DIRECTORY_TABLE: return "DIRECTORY TABLE";
			case FUNCTION_TABLE: return "FUNCTION TABLE";
			case JOURNAL_FILE_TABLE: return "JOURNAL FILE TABLE";
			case SNAPSHOT_TABLE: return "SNAPSHOT TABLE";
			case LOG_FILE_TABLE: return "LOG FILE TABLE";
			case SEMAGRAPTH_TABLE: return "SEMAGRAPH TABLE";
			default: return "UNKNOWN";
		}
	}

	/**
	 * Upper-cases the first character and each one after a space and lower-cases the rest, keeping
	 * the spaces: EVENT QUEUE becomes 'Event Queue', and JOURNAL FILE TABLE becomes 'Journal File
	 * Table'.
	 */
	public static String getCollectionTypeNameCamelCase(CollectionType type) {
		StringBuilder name = new StringBuilder();
		char prev = 0;
		for (char c : AbstractCollection.getCollectionTypeName(type).toCharArray()) {
			if (prev == 0 || prev == ' ')
				name.append(Character.toUpperCase(c));
			else
				name.append(Character.toLowerCase(c));
			prev = c;
		}
		return name.toString();
	}

	/**
	 * Shorthand for a nullable column with no default value.
	 */
	protected final void addColumn(Table t, String columnName, Type columnType) {
		addColumn(t, columnName, columnType, true);
	}
	
	protected final void addColumn(Table t, String columnName, Type columnType, boolean nullable) {
		addColumn(t, columnName, columnType, nullable, null);
	}

	/**
	 * All addColumn overloads end here; the column gets an info-schema column name created under
	 * the table's object name.
	 */
	protected final void addColumn(Table t, String columnName, Type columnType, boolean nullable, Expression defaultValue) {
		NameManager.ObjectName cn = NameManager.newInfoSchemaColumnName(columnName, t.getObjectName());
		ColumnSchema c = new ColumnSchema(cn, columnType, nullable, false, defaultValue);
		t.addColumn(c);
	}

	/**
	 * Identity columns are created nullable with no default and get a new NumberSequence for the
	 * column type, whose start value and increment getCollectionProperties later reports.
	 */
	protected final void addIdentityColumn(Table t, String columnName, Type columnType) {
		NameManager.ObjectName cn = NameManager.newInfoSchemaColumnName(columnName, t.getObjectName());
		ColumnSchema c = new ColumnSchema(cn, columnType, true, false, null);
		NumberSequence sequence = new NumberSequence(null, 0, 1, columnType);
		c.setIdentity(sequence);
		t.addColumn(c);
	}

	/**
	 * Inverse of the switch in resetBaseTable: LOGGED gives 5 and PERSISTENT gives 6, while MEMORY
	 * or any other model falls through to 4.
	 */
	protected int getInternalTableType(MemoryModel model) {
		switch(model) {
			case LOGGED: return 5;
			case PERSISTENT: return 6;
		}

		return 4;

	}

	/**
	 * Returns collection properties
	 *
	 * @param session client session
	 * @return properties as a two column result
	 */
	@Override
	public Result getCollectionProperties(Session session) {
		// Builds a two-column STRING result of Property/Value rows in a fixed order; the state
		// rows added by exposeCollectionState fall between Data Scope and Source Links.
		ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{Type.STRING, Type.STRING}, new String[] {"Property", "Value"});
		RowSetNavigatorClient navigator = new RowSetNavigatorClient();
		Result results = Result.newDataResult(meta);
		results.setNavigator(navigator);

		navigator.add(new Object[] {"Name", name.name});
		navigator.add(new Object[] {"Type", AbstractCollection.getCollectionTypeName(type)});
		// When no memory model is set, table type 3 is shown as TRANSIENT and anything else as
		// n/a.
		navigator.add(new Object[] {"MemoryModel", (memoryModel != null) ? memoryModel.name() : (table.getTableType() == 3) ? "TRANSIENT" : "n/a"});
		navigator.add(new Object[] {"Data Scope", table.getDataScopeString()});
		exposeCollectionState(navigator, false);
		// Link names appear in schema-qualified form as a Java list string, for example [S.L1,
		// S.L2].
		navigator.add(new Object[] {"Source Links", getReferenceLinksNames(true).toString()});
		navigator.add(new Object[] {"Target Links", getReferenceLinksNames(false).toString()});
		navigator.add(new Object[] {"Replicated", isReplicated()});
		navigator.add(new Object[] {"Sample Element Count", table != null ? table.getSampleCountAsString(session) : "n/a"});
		navigator.add(new Object[] {"Read Only", table != null ? table.isReadOnly() : "n/a"});
		final String comment = table.getObjectName().comment;
		navigator.add(new Object[] {"Comment",  (comment != null) ? comment : ""});
		// Identity details are best effort: a failure reading the identity column or its sequence
		// is logged, and the Triggers row is still added afterwards.
		if (table.hasIdentityColumn()) {
			try {
				// put sequence related stuff

				ColumnSchema identityColumn = table.getColumn(table.getIdentityColumnIndex());
				NumberSequence sequence = identityColumn.getIdentitySequence();

				navigator.add(new Object[] {"Identity Column Name", identityColumn.getObjectName().name});
				navigator.add(new Object[] {"Identity SQL", sequence.getSQLColumnDefinition()});
				navigator.add(new Object[] {"Identity Start With", sequence.getStartValue()});
				navigator.add(new Object[] {"Identity Increment By", sequence.getIncrement()});
			}
			catch (Exception e) {
				Trace.logException(this, e, true);
			}
		}

		// Trigger names are joined by commas with no spaces; a missing trigger list gives an empty
		// string.
		results.navigator.add(new Object[] {"Triggers", table != null && table.triggerList != null ? Arrays.asList(table.triggerList).stream().map(t -> t.getObjectName().name).collect(Collectors.joining(",")) : ""});

		return results;
	}

	/**
	 * Keeps the order in which the schema manager's iterator returns the links.
	 */
	private List<String> getReferenceLinksNames(boolean sourceLinks) {
		return getReferenceLinks(sourceLinks).stream().map(l -> l.getObjectName().getSchemaQualifiedStatementName()).collect(Collectors.toList());
	}

	/**
	 * Scans every reference link in the store and keeps those whose source column, or target
	 * column when sourceLinks is false, belongs to this collection's table.
	 */
	private List<ReferenceLink> getReferenceLinks(boolean sourceLinks) {
		List<ReferenceLink> lst = new ArrayList<>();

		// 37 is the reference link object type
		Iterator i = dataspace.getStore().schemaManager.databaseObjectIterator(37);
		while (i.hasNext()) {
			ReferenceLink l = (ReferenceLink)i.next();
			// Precedence groups this as (sourceLinks and source match) or (not sourceLinks and
			// target match), so each call tests only one side of the link.
			if (sourceLinks && isReferenceToThisTable(l.getObjectName(), l.getSourceColumnObjectName()) ||
				!sourceLinks && isReferenceToThisTable(l.getObjectName(), l.getTargetColumnObjectName()))
			lst.add(l);
		}

		return lst;
	}

	private boolean isReferenceToThisTable(NameManager.ObjectName linkName, NameManager.ObjectName columnName) {
		try {
			// A column name without a schema is treated as living in the link's schema, so the
			// link's schema is compared instead.
			if (columnName.schema == null) {
				if (!linkName.schema.name.equals(this.getObjectName().schema.name))
					return false;
			}
			else {
				if (!columnName.schema.name.equals(this.getObjectName().schema.name))
					return false;
			}

			// The column's parent must match this collection's simple name; for example, a column
			// S.ORDERS.ID matches only the collection ORDERS in schema S.
			if (!columnName.parent.name.equals(this.getObjectName().name))
				return false;

			return true;
		} catch (Exception e) {
			Trace.logException(this, e, true);
			return false;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// DataCollection interface
	//
	///////////////////////////////////////////////////////////////////////////


	/**
	 * Opens collection.
	 */
	@Override
	public void open(Session session) {
		// update triggers sequence
		table.updateTriggersOrderAndRemoveNulls();
	}

	/**
	 * Closes collection.
	 * To be overriden by subclasses
	 */
	@Override
	public void close() {
	}

	/**
	 * Destroys collection and its replication source.
	 * To be overriden by subclasses if they need to hook this event.
	 */
	@Override
	public void destroy(Session session) {
		// Only the replication source is destroyed here; the base table is left to subclasses.
		ReplicationSource repl = getReplicationSource();
		if (repl != null) 
			repl.destroy(session);
	}

	/**
	 * Returns list of the triggers assigned to the collection
	 * @return list of the triggers
	 */
	public List<String> listTriggers(Session session) {
		// The session is ignored; this gives the same list as listTriggers().
		return listTriggers();
	}

	/**
	 * The session is ignored.
	 */
	public String getCollectionName(Session session) {
		return getCollectionName();
	}

	/**
	 * Returns name of the collection
	 * @return collection name
	 */
	@Override
	public String getCollectionName() {
		return name.getNameString();
	}

	/**
	 * The session is ignored.
	 */
	public CollectionType getCollectionType(Session session) {
		return getCollectionType();
	}

	/**
	 * Returns type of the collection
	 * @return collection type
	 */
	@Override
	public CollectionType getCollectionType() {
		return type;
	}

	/**
	 * Returns list of the triggers assigned to the collection
	 * @return list of the triggers
	 */
	@Override
	public List<String> listTriggers() {
		// Names follow the order of table.getTriggers(); with no table, the result is an empty
		// list.
		List<String> triggerList = new ArrayList<>();

		if (table != null) {
			for (TriggerDef trigger : table.getTriggers()) {
				triggerList.add(trigger.getObjectName().name);
			}
		}
		return triggerList;
	}

	@Override
	public boolean isTriggerEventAutogenerated() {
		return true;
	}
	/**
	 * Interface method. Returns trigger event ID, registering its prototype if needed.
	 *
	 * @param op trigger timing
	 * @param trigType trigger operation type
	 * @return Generated event ID
	 */
	@Override
	public String getTriggerEventId(int op, int trigType) {
		// Event IDs have the form event.<schema>.<collection>.<timing><operation>, with the timing
		// and operation strings concatenated directly.
		String operation = TriggerDef.getTimingString(op);
		String type = TriggerDef.getEventTypeString(trigType);

		String eventId = "event." + name.schema.name + "." + name.name + "." + operation + type;

		// An existing prototype is returned as is, except for trigger type 82 on a
		// JournalFileTableCollection.
		if(PrototypeFactory.existsPrototype(eventId)) {
			// The double negation reads as trigType == 82 and this is a
			// JournalFileTableCollection; only that case inspects the cached prototype.
			if(!(trigType != 82 || !(this instanceof JournalFileTableCollection))) {
				Prototype p = null;
				// A cached RowChangeEvent prototype is kept. Any other cached model is removed,
				// ignoring removal errors, and rebuilt below; an empty cache entry also falls
				// through to the rebuild.
				if((p = this.runtimeCtx.getDatagramPrototypeCache().lookupPrototype(eventId)) != null) {
					if("RowChangeEvent".equals(p.getModelName())) {
						return eventId;
					}
					try {	
						PrototypeFactory.removeEventPrototype(eventId);
					}
					catch (DatagramFactoryException ignore) {
						// do nothing //
					}
				}
			} else {
				return eventId;
			}
		}
		try {
			// Trigger types 50, 19, 3001 and 3032 get a RowEvent template whose row metadata lists
			// each column's statement name in column order.
			if (trigType == 50 ||
				trigType == 19 ||
				trigType == 3001 ||
				trigType == 3032) {

				// Create row event template
				RowEvent nc = (RowEvent)this.runtimeCtx.getEventDatagramFactory().newEventInstance("RowEvent");
				RowMetaData rmd = new RowMetaData();
				for (int i = 0; i < table.getColumnCount(); i++) {
					ColumnSchema col = table.getColumn(i);
					final String statementName = col.getObjectName().getStatementName();
					rmd.addColumn(statementName);
				}
				nc.init(rmd);
				this.runtimeCtx.getDatagramPrototypeFactory().addEventPrototype(eventId, nc);
			}
			else if (trigType == 82) {

				// Create row change event template
				RowChangeEvent nc = (RowChangeEvent)this.runtimeCtx.getEventDatagramFactory().newEventInstance("RowChangeEvent");
				RowMetaData rmd = new RowMetaData();
				for (int i = 0; i < table.getColumnCount(); i++) {
					ColumnSchema col = table.getColumn(i);
					final String statementName = col.getObjectName().getStatementName();
					rmd.addColumn(statementName);
				}
				Row row = new Row(rmd);
				nc.setBeforeImage(row);
				row = new Row(rmd);
				nc.setAfterImage(row);
				this.runtimeCtx.getDatagramPrototypeFactory().addEventPrototype(eventId, nc);
			}
			else if (trigType == 1206) {

				// Create data event template
				DataEvent de = (DataEvent)this.runtimeCtx.getEventDatagramFactory().newEventInstance("DataEvent");
				de.setData(new String());
				this.runtimeCtx.getDatagramPrototypeFactory().addDataEventPrototype(eventId, de);
			}
		} catch (Exception e) {
			// Any failure while building or registering a template is logged and turned into a
			// null ID for the caller.
			Trace.logError(TableCollection.class, e.getMessage());
			return null;
		}

		// Trigger types outside these branches register nothing, but the ID is still returned.
		return eventId;
	}
	
	@Override
	public ImmutableEventDatagram getEventForTrigger(Session session, Object[] oldData, Object[] newData, int trigType, int type) {
		try {
			// Argument order matters: trigType is passed as the timing and type as the operation,
			// so type selects which template getTriggerEventId builds.
			ImmutableEventDatagram event = EventDatagramFactory.getInstance().createEvent(this.getTriggerEventId(trigType, type));
			// Operation type 1206 carries its payload in oldData[0], and the prototype must be a
			// DataEvent.
			if (type == 1206) {
				if (!(event instanceof DataEvent))
					throw new DataspaceException("Invalid event prototype in the event trigger. Should be DataEvent with string payload for malformed data.");

				((DataEvent)event).setData(oldData[0]);
				return event;
			}
			
			Row row = null;
			// With both images present, the old and new values fill the before and after rows of a
			// RowChangeEvent.
			if (oldData != null && newData != null) {
				if (!(event instanceof RowChangeEvent))
					throw new DataspaceException("Invalid event prototype in the event trigger.");

				RowChangeEvent nc = (RowChangeEvent) event;
				row  = nc.getBeforeImage();
				row.setRawData(oldData);

				row  = nc.getAfterImage();
				row.setRawData(newData);
				
				return nc;
			}

			// With only one side present, that array fills the single row of a RowEvent,
			// preferring oldData.
			Object[] data = oldData != null ? oldData : newData;
			if (!(event instanceof RowEvent))
				throw new DataspaceException("Invalid event prototype in the event trigger.");
			
			RowEvent nc = (RowEvent)event;
			row  = nc.getRow();
			row.setRawData(data);

			return nc;
		} catch (Exception e) {
			// Every failure, including the prototype checks above, is rethrown as a
			// DataspaceException that carries only the message.
			throw new DataspaceException(e.getMessage());
		}
	}

	/**
	 * The exception is built from the error result itself.
	 */
	public static void checkResultNotError(Result result) throws DataspaceException {
		if (result.isError())
			throw new DataspaceException(result);
	}

	/**
	 * Passes only for an update-count result equal to expected; for example, expecting 1 and
	 * getting 0 throws a message with both numbers.
	 */
	public static void checkUpdateCountIs(Result result, int expected) throws DataspaceException {
		if (result.isUpdateCount() && result.getUpdateCount() == expected)
			return;

		throw new DataspaceException("Operation failed. UpdateCount is invalid, expected " + expected + ", actually " + result.getUpdateCount());
	}

	public static void checkResultIsData(Result result) {
		if (result.isData())
			return;

		throw new DataspaceException("Operation failed. Result doesn't contain data.");
	}

	/**
	 * Wraps event as an object collection can accept
	 * @param session session calling the method
	 * @param event event
	 * @return the event itself
	 */
	@Override
	public Object wrapEvent(Session session, ImmutableEventDatagram event) {
		return event;
	}

	/**
	 * Unwraps event from object collection can accept
	 * @param session session calling the method
	 * @param datagram wrapped object
	 * @return unwrapped event or null
	 */
	@Override
	public ImmutableEventDatagram unwrapEvent(Session session, Object datagram) {
		// Any other object, including null, yields null rather than an exception.
		if (datagram instanceof ImmutableEventDatagram)
			return (ImmutableEventDatagram)datagram;

		return null;
	}

	/**
	 * Returns active events list
	 * @return list
	 */
	@Override
	public List<ActiveEvent> getEvents() {
		// The base collection has no active events; each call returns a new mutable list.
		return new ArrayList<>();
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Replication stuff
	//
	///////////////////////////////////////////////////////////////////////////

	@Override
	public ReplicationSource getReplicationSource() {
		// Replication state lives on the base table; without a table, the collection reports no
		// source and not replicated, and the drop and set calls do nothing.
		if (table != null)
			return table.getReplicationSource();

		return null;
	}

	@Override
	public void dropReplicationSource() {
		if (table != null)
			table.dropReplicationSource();
	}

	/**
	 * Is collection replicated
	 *
	 * @return true if the base table is replicated
	 */
	@Override
	public boolean isReplicated() {
		if (table != null)
			return table.isReplicated();

		return false;

	}
	
	@Override
	public void setReplicationSource(ReplicationSource replicationSource) {
		if (table != null)
			table.setReplicationSource(replicationSource);
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Common helper methods
	//
	///////////////////////////////////////////////////////////////////////////

	protected String makeDfetchSql(String cols, String filter, String lambda, String limit, long timeout, TimeUnit unit) {
		// Appends clauses in a fixed order: where filter, raw limit text, lambda in parentheses,
		// then the wait clause. For example, cols '*', filter 'a>1' and 5 SECONDS give 'dfetch *
		// from S.Q where a>1 wait 5 sec'.
		String sql = "dfetch " + cols + " from " + name.getSchemaQualifiedStatementName();

		// An empty filter is dropped like null, while limit and lambda are appended whenever they
		// are non-null.
		if (filter != null && filter.length() > 0)
			sql += " where " + filter;

		if (limit != null)
			sql += " " + limit;

		if (lambda != null)
			sql += " (" + lambda + ")";

		// -1 means no wait clause; any other value, including 0, adds one.
		if (timeout != -1)
			sql += " wait " + convertTimeoutForDfetch(timeout, unit) + " " + convertTimeunitForDfetch(unit);

		return sql;
	}



	/**
	 * Sub-millisecond units collapse to a timeout of 1 whatever value is given, and pair with
	 * 'ms'; for example, 500 MICROSECONDS becomes 'wait 1 ms'.
	 */
	protected long convertTimeoutForDfetch(long timeout, TimeUnit unit) {
		if (unit == TimeUnit.MICROSECONDS || unit == TimeUnit.NANOSECONDS)
			return 1;

		return timeout;
	}

	protected String convertTimeunitForDfetch(TimeUnit unit) {

		// MICROSECONDS and NANOSECONDS are mapped to MILLISECONDS before the switch, giving the
		// same 'ms' suffix that convertTimeoutForDfetch assumes.
		if (unit == TimeUnit.MICROSECONDS || unit == TimeUnit.NANOSECONDS)
			unit = TimeUnit.MILLISECONDS;

		switch(unit) {
			case MICROSECONDS:
			case MILLISECONDS:
			case NANOSECONDS:
				return "ms";
			case SECONDS:
				return "sec";
			case MINUTES:
				return "min";
			case HOURS:
				return "hr";
			case DAYS:
				return "day";
		}


		return null;
	}

	/**
	 * Returns session compilable SQL type from java type. Custom version to support BigDecimal.
	 *
	 * @param session client session
	 * @param param value to resolve the type for
	 * @return SQL type
	 */
	protected Type resolveType(Session session, Object param) {
		// A BigDecimal gets a type built from its own precision and scale, so 12.345 gives
		// precision 5 and scale 3. Other values are typed by their class, which requires a
		// non-null param.
		if (param instanceof BigDecimal)
			return Type.getType(3,  null, null, ((BigDecimal)param).precision(), ((BigDecimal)param).scale());

		return Types.getParameterSQLType(session, param.getClass());
	}

	/**
	 * Callback run against the looked-up collection while its accessor is still open; TT is the
	 * expected collection class.
	 */
	public interface CollectionDelegate<T, TT> {
		T delegate(TT collection, DataspaceAccessor accessor) throws Exception;
	}

	/**
	 * Executes delegate against a collection accessed through a dataspace accessor.
	 * The accessor is always closed afterwards.
	 */
	protected <T, TT> T executeWithRemoteCollection(String nodeName, String componentType, String componentName, String collectionName, CollectionDelegate<T, TT> delegate,
													Class<? extends TT> collectionClazz) {
		// An empty node name is treated the same as null.
		if (nodeName != null && nodeName.length() == 0)
			nodeName = null;

		T results = null;
		// componentType must name a DataspaceType constant; otherwise valueOf throws before any
		// accessor is opened.
		DataspaceType type = DataspaceType.valueOf(componentType);
		DataspaceAccessor accessor = null;
		try {
			try {
				accessor = dataspace.createDataspaceAccessor(nodeName, type, componentName);
			} catch (Exception e) {
				throw new DataspaceException("Failed to open accessor to " + ModeratorUtils.makeComponentFullName(nodeName, componentType, componentName) + ". Cause: " + e.getMessage());
			}

			// An accessor that opens but reports itself unavailable is rejected like a failed
			// open.
			if (accessor == null || !accessor.isAvailable())
				throw new DataspaceException("Failed to open accessor to " + ModeratorUtils.makeComponentFullName(nodeName, componentType, componentName));

			DataCollection dc = null;
			try {
				dc = accessor.lookupCollection(collectionName);
			} catch(Exception e) {
				throw new DataspaceException("Collection " + collectionName + " not found. Cause: " + e.getMessage());
			}

			if (dc == null)
				throw new DataspaceException("Collection '" + collectionName + "' not found in " + ModeratorUtils.makeComponentFullName(nodeName, componentType, componentName));

			// This runtime class check guards the unchecked cast to TT in the delegate call below.
			if (!collectionClazz.isAssignableFrom(dc.getClass()))
				throw new DataspaceException("Collection '" + collectionName + "' is not instance of Collection.");

			try {
				// Delegate failures are logged and rethrown with only their message; the
				// delegate's result is returned unchanged.
				results = delegate.delegate((TT) dc, accessor);
			} catch (Exception e) {
				Trace.logError(this, "Failed to execute delegate. Cause: " + e.getMessage());
				throw new DataspaceException(e.getMessage());
			}
		}
		finally {
			// Runs on success and on every failure after the accessor was created, so the accessor
			// is closed before the method returns or throws.
			if (accessor != null)
				accessor.close();
		}

		return results;
	}

	@Override
	public Long count(Session session) {
		// Runs select count(*) in the caller's session; an error result or a non-data result
		// throws.
		Result results = session.compileStatement("select count(*) from " + getObjectName().getSchemaQualifiedStatementName()).execute(session);
		checkResultNotError(results);
		checkResultIsData(results);

		// Returns -1 when no row comes back or the value is not a Number.
		if (results.navigator.next()) {
			Object c = results.navigator.getCurrent()[0];
			if (c instanceof Number)
				return ((Number)c).longValue();
		}

		// This shouldn't happen as this is "select count(*) ...", return unknown count
		return -1L;
	}

	/**
	 * Validates contents of the collection against Type and LOB implementation
	 * @param lobs flag indicating if LOBs have to be validated
	 * @param topN maximum number of errors to return for types validation
	 */
	public final void validate(boolean lobs, int topN) {
		// Starts from a new holder, so earlier suspect states are discarded once it replaces
		// stateHolder; type checks run with NormalizeScope.NONE.
		DataspaceStateHolder holder = new DataspaceStateHolder();
		// LOB checks run only on request; without them, the new holder reflects only the type
		// check.
		if (lobs)
			onValidateLobs(holder);

		onValidateTypes(holder, topN, TableTypesValidator.NormalizeScope.NONE);

		// replace with the newly computed state

		this.stateHolder= holder;
	}

	/**
	 * Validates LOBs and FLOBs of the base table, marking the holder suspect on failures.
	 * @param holder state holder to update
	 */
	private void onValidateLobs(DataspaceStateHolder holder) {
		// One validator comes from the store's LOB manager and one from its FLOB manager; their
		// results feed separate suspect originators.
		LobValidator clobsValidator = this.store.lobManager.getValidator();
		LobValidator flobsValidator = this.store.flobManager.getValidator(false);

		// validate clobs

		LobValidator.InvalidTable invalid = clobsValidator.checkTableLobs(this.getBaseTable(), null, null, true);

		// Each invalid column of each invalid row adds an entry 'NAME - references to broken LOB
		// ID(n)', and the list's string form becomes the lob suspect detail.
		if (invalid != null && invalid.getInvalidLobsCount() > 0) {
			List<String> l = new ArrayList<>();
			for (LobValidator.InvalidRow r : invalid.getInvalidRows()) {
				for (LobValidator.InvalidColumn c : r.getInvalidColumns()) {
					StringBuilder b = new StringBuilder();
					b.append(invalid.getColumnNames().get(c.getColumnId()));
					b.append(" - references to broken LOB ID(").append(c.getLobId()).append(")");
					l.add(b.toString());
				}
			}

			if (l.size() > 0)
				holder.setSuspectState(DataspaceStateHolder.lob, l.toString());
		}

		// validate flobs

		LobValidator.InvalidTable stateLocs = flobsValidator.checkTableLobs(this.getBaseTable(), null, null, false);

		// FLOB findings are logged as up to three separate warnings before the detail text is
		// built.
		if (stateLocs != null && (stateLocs.getInvalidLobsCount() > 0 || stateLocs.getInvalidLocations().size() > 0)) {
			if (stateLocs.getInvalidLocations().size() > 0)
				Trace.logError(this, "WARNING: Non-existent FLOB locations for collection: {}. Make collection SUSPECT.", stateLocs.getObjectName().getSchemaQualifiedStatementName());

			if (stateLocs.getInvalidLobsCount() > 0)
				Trace.logError(this, "WARNING: {} Invalid FLOB(s) detected in collection: {}.", stateLocs.getInvalidLobsCount(), stateLocs.getObjectName().getSchemaQualifiedStatementName());

			if (stateLocs.getBrokenLobsCount() > 0)
				Trace.logError(this, "WARNING: {} Broken FLOB(s) detected in collection: {}. Collection is ONLINE.", stateLocs.getBrokenLobsCount(), stateLocs.getObjectName().getSchemaQualifiedStatementName());

			// The detail joins the column summary and the location list with a newline when both
			// exist; two bad locations alone give 'Invalid location(s): a, b'.
			StringBuilder b = new StringBuilder();

			if (stateLocs.getInvalidLobsCount() > 0)
				b.append("Column(s) ")
					.append(stateLocs.getInvalidColumnNames().stream().collect(Collectors.joining(",")))
				.append(" ")
				.append("references to ").append(stateLocs.getInvalidLobsCount()).append(" invalid/broken FLOB(s) in ").append(stateLocs.getInvalidRowsCount()).append(" row(s)");

			if (stateLocs.getInvalidLocations().size() > 0) {
				if (b.length() > 0)
					b.append("\n");

				b.append("Invalid location(s): ").append(stateLocs.getInvalidLocations().stream().collect(Collectors.joining(", ")));
			}

			// only invalid locations make the collection suspect

			if (stateLocs.getInvalidLocations().size() > 0)
				holder.setSuspectState(DataspaceStateHolder.flob, b.toString());
		}
	}

	/**
	 * Validates collection contents against Type system implementation
	 * @param topN maximum number of the invalid records it will record during the validation
	 * @param scope normalize scope
	 * @return object containing result of the validations
	 */
	public TableTypesValidator.InvalidTypes validateTypes(int topN, TableTypesValidator.NormalizeScope scope) {
		// Unlike validate, this updates the outOfSync state of the live holder in place and
		// returns the validator's findings to the caller.
		return onValidateTypes(stateHolder, topN, scope);
	}

	/**
	 * Method validates data types only.
	 */
	private TableTypesValidator.InvalidTypes onValidateTypes(DataspaceStateHolder holder, int topN, TableTypesValidator.NormalizeScope scope) {
		// skip views
		
		if (table instanceof View)
			return null;
		
		// Views return null before this point without touching the holder. A null validator result
		// is treated like no findings and clears outOfSync.
		TableTypesValidator.InvalidTypes invalidTypes = new TableTypesValidator(store, topN, scope).validateTableTypes(table);

		if (invalidTypes != null && invalidTypes.getInvalidTypes().size() > 0) {
			// Only the first InvalidTable of each entry contributes; its columns render as 'NAME -
			// error ', concatenated across entries.
			String error = invalidTypes.getInvalidTypes().values().stream()
										.map(t -> ((TableTypesValidator.InvalidTable) t.get(0)).getInvalidColumns().stream()
																.map(c -> c.getColumnName() + " - " + c.getError() + " ")
																.collect(Collectors.joining()))
										.collect(Collectors.joining());

			// Removes the single trailing space left by the last rendered column.
			if (error.length() > 0 && error.charAt(error.length() - 1) == ' ')
				error = error.substring(0, error.length() - 1);

			holder.setSuspectState(DataspaceStateHolder.outOfSync, error);
		}
		else {
			holder.resetSuspectState(DataspaceStateHolder.outOfSync);
		}

		return invalidTypes;
	}

	public DataspaceStateHolder aggregateStateHolder() {
		// Aggregation writes into a clone of the collection's holder rather than into the holder
		// itself.
		DataspaceStateHolder targetStateHolder = (DataspaceStateHolder)getStateHolder().clone();

		try {
			// States of the objects from getReferences are merged through the store's schema
			// manager; a missing dataspace marks the result recovery-failed instead.
			if (this.dataspace != null)
				DataspaceStateHolder.aggregateState(targetStateHolder, getReferences(), this.dataspace.getStore().schemaManager);
			else
				targetStateHolder.setRecoveryFailedState();
			
			// The subclass hook runs after reference aggregation, inside the same try.
			onAggregateOthers(targetStateHolder);
		}
		catch (Exception e) {
			Trace.logException(this, e, true);

			// A failure becomes a suspect state keyed by this object's name instead of propagating
			// to the caller.
			targetStateHolder.setSuspectState(DataspaceStateHolder.object(getObjectName()),"Failed to aggregate state. Cause: " + e.getMessage());
		}

		return targetStateHolder;
	}

	protected void onAggregateOthers(DataspaceStateHolder h) {

	}

	/**
	 * Exposes collection state to given navigator
	 * @param navigator navigator to expose state to
	 * @param root flag passed on to the state exposure
	 */
	public void exposeCollectionState(RowSetNavigatorClient navigator, boolean root) {

		// These standard originators are always shown, and subclasses add more through
		// getExposeCollectionClassesOthers; the list is copied into an ArrayList because the hook
		// may return an immutable list.
		final List<Class<?>> classes = new ArrayList<>(Arrays.asList(DataspaceStateHolder.lob.getClass(),
																	 DataspaceStateHolder.flob.getClass(),
																	 DataspaceStateHolder.DomainSuspectStateOriginator.class,
																	 DataspaceStateHolder.TypeSuspectStateOriginator.class,
																	 DataspaceStateHolder.PrototypeSuspectStateOriginator.class,
																	 DataspaceStateHolder.OutOfSyncSuspectStateOriginator.class,
																	 DataspaceStateHolder.ServerConnectionDataspaceSuspectStateOriginator.class,
																	 DataspaceStateHolder.IndexSuspectStateOriginator.class));
		classes.addAll(getExposeCollectionClassesOthers());

		// The state is aggregated at call time, so each listing reflects the current states of
		// referenced objects.
		DataspaceStateHolder aggregatedHolder = aggregateStateHolder();

		aggregatedHolder.exposeState(navigator, root, false, "Collection State", null, classes);
	}

	protected List<Class<? extends StateHolder.SuspectStateOriginator>> getExposeCollectionClassesOthers() {
		return Collections.emptyList();
	}
	
	public AbstractDataspace getDataspace() {
		return dataspace;
	}
	
	public List<TriggerDef> getWindowTriggers() {
		// Reads the WINDOW_CHANGE slot of the per-type trigger arrays and drops null entries.
		TriggerDef[] trigVec = table.triggerLists[Trigger.Type.WINDOW_CHANGE.ordinal()];
		return Arrays.asList(trigVec).stream().filter(t -> t != null).collect(Collectors.toList());
	}
	
	///////////////////////////////////////////////////////////////////////////
	//
	// Alter check support
	//
	///////////////////////////////////////////////////////////////////////////
	
	private static HashSet<CollectionType> alterNotAllowedTypes = new HashSet<CollectionType>(Arrays.asList(CollectionType.AUDIT_QUEUE,
																											  CollectionType.BLOCKING_QUEUE,
																											  CollectionType.EVENT_QUEUE,
																											  CollectionType.EVENT_TABLE,
																											  CollectionType.MESSAGE_QUEUE,
																											  CollectionType.PROCESS_QUEUE,
																											  CollectionType.QUEUE));
	
	/**
	 * Rejects queue and event collection types unless the caller lists them as allowed. For
	 * example, allowing [QUEUE] lets a QUEUE pass but still rejects BLOCKING_QUEUE; a rejection is
	 * logged and thrown with the same text.
	 */
	public static void checkAlterAllowed(AbstractCollection c, String operationName, List<CollectionType> allowed) {
		// Works on a copy, so the removal below affects only this call and not the shared static
		// set.
		HashSet<CollectionType> notAllowedTypes = new HashSet<CollectionType>(alterNotAllowedTypes);
		if (allowed != null) 
			notAllowedTypes.removeAll(allowed);
	
		if (notAllowedTypes.contains(c.getCollectionType())) {
			Trace.logError(AbstractCollection.class, "WARNING: Operation '" + operationName + "' is not allowed for this type of collection " + c.getCollectionType().name() + ", collection: " + c.getObjectName().getSchemaQualifiedStatementName() + ".");
			throw new DataspaceException("Operation '" + operationName + "' is not allowed for this type of collection " + c.getCollectionType().name() + ", collection: " + c.getObjectName().getSchemaQualifiedStatementName() + ".");
		}
	}
}
