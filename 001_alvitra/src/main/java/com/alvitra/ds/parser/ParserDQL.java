/*
 * Parses the query and value-expression part of the dataspace SQL dialect by recursive descent
 * over the scanner's tokens, building expression trees, types, names and query trees. Value
 * readers form a precedence ladder: OR, then AND, then NOT, then predicates, then concatenation,
 * addition, multiplication and unary signs, down to primaries such as literals, names and calls.
 * Each level calls the next tighter one and loops on its own operators. Query readers build
 * QueryExpression and QuerySpecification objects, and record subqueries, parameters, WITH queries
 * and referenced tables in one CompileContext that reset clears between statements. Several
 * readers look ahead with a separate Scanner or save and rewind the position to back out of a
 * guessed path. The completion helpers do nothing outside complete mode.
 */
package com.alvitra.ds.parser;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.parser.completion.CollectionFilter;
import com.alvitra.ds.parser.completion.DataspaceTypesCompleter;
import com.alvitra.ds.parser.completion.FunctionSQLCompleter;
import com.alvitra.ds.parser.completion.ReplicationSourceOrReplicaNameGlobalCompleter;
import com.alvitra.ds.parser.completion.SchemaObjectCompleter;
import com.alvitra.ds.parser.completion.SchemaObjectFilter;
import com.alvitra.ds.parser.completion.VariableCompleter;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionAggregate;
import com.alvitra.ds.parser.expression.ExpressionArithmetic;
import com.alvitra.ds.parser.expression.ExpressionArrayUnnest;
import com.alvitra.ds.parser.expression.ExpressionClassifyAggregate;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.ExpressionExpand;
import com.alvitra.ds.parser.expression.ExpressionFacetsValue;
import com.alvitra.ds.parser.expression.ExpressionLogical;
import com.alvitra.ds.parser.expression.ExpressionLogicalAspect;
import com.alvitra.ds.parser.expression.ExpressionLogicalFacet;
import com.alvitra.ds.parser.expression.ExpressionOp;
import com.alvitra.ds.parser.expression.ExpressionOrderBy;
import com.alvitra.ds.parser.expression.ExpressionSpathAccessor;
import com.alvitra.ds.parser.expression.ExpressionUnfold;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.expression.FacetAspectJoinUtils;
import com.alvitra.ds.parser.expression.OpTypes;
import com.alvitra.ds.parser.expression.FindTextExpression;
import com.alvitra.ds.parser.expression.QueryExpression;
import com.alvitra.ds.parser.expression.QuerySpecification;
import com.alvitra.ds.parser.expression.ReadTakeExpression;
import com.alvitra.ds.parser.expression.ReferenceExpression;
import com.alvitra.ds.parser.expression.SubQuery;
import com.alvitra.ds.parser.expression.ToUrlExpression;
import com.alvitra.ds.parser.statement.StatementQuery;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.persist.fulltext.FullTextIndex;
import com.alvitra.ds.persist.fulltext.FullTextQuery;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.tspace.table.SnapshotCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.FunctionCustom;
import com.alvitra.ds.schema.procedure.FunctionSQL;
import com.alvitra.ds.schema.procedure.FunctionSQLInvoked;
import com.alvitra.ds.schema.procedure.FunctionUnitCall;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.event.FunctionUnit;
import com.alvitra.ds.trigger.event.FunctionUnitEntry;
import com.alvitra.ds.trigger.event.TriggerFunctionUnitManager;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.AspectsSchemaObject;
import com.alvitra.ds.types.AspectsType;
import com.alvitra.ds.types.EventType;
import com.alvitra.ds.types.FacetsSchemaObject;
import com.alvitra.ds.types.FacetsType;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionsPrefixCompleter;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.OrderedHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Parser of queries and value expressions: types, names of schema objects, value and boolean
 * expressions, function calls, query specifications with joins, grouping and ordering, and
 * subqueries. The completion helpers that suggest object names and types are here as well.
 */
public class ParserDQL extends ParserBase {

    /**
     * One context per parser, passed to every QuerySpecification, QueryExpression, SubQuery and
     * RangeVariable built here, so they all share the same parameter list, subquery list and range
     * variable counter. Its collections hold only what the current statement has added since the
     * last reset.
     */
    protected CompileContext compileContext;

    /** The routine compiled last by a definition that has an RPL body. */
    protected RplScript routine;

    /**
     * The context is bound to the same session as the parser and starts empty, so a parser can
     * read its first statement without a reset.
     */
    public ParserDQL(Session session, Scanner scanner) {

        super(session, scanner);

        compileContext = new CompileContext(session);
    }

    @Override
    public void reset(String sql) {

        // The base reset runs first and takes the new text. The context is cleared afterwards, so
        // range variable indexes, parameter indexes and the subquery depth of the new statement
        // start from zero.
        super.reset(sql);

        compileContext.reset();
    }

    /** Returns the short form of a time unit, as the statements write it. */
    public static String timeUnitToString(TimeUnit unit) {

        // A null unit gives the millisecond form, the same as MILLISECONDS and any unit the switch
        // does not list, such as MICROSECONDS or NANOSECONDS. For example, TimeUnit.HOURS gives HR
        // and TimeUnit.NANOSECONDS gives MS.
        if (unit == null) {
            return "MS";
        }

        switch (unit) {

            case SECONDS :
                return "SEC";

            case MINUTES :
                return "MIN";

            case HOURS :
                return "HR";

            case DAYS :
                return "DAYS";

            case MILLISECONDS :
            default :
                return "MS";
        }
    }

    // ----------------------------------------------------------------------------------------
    // the state of one compilation

    /**
     * What one statement compilation collects: its range variables, dynamic parameters,
     * subqueries and routines, and the flags of the context it is compiled in.
     */
    public static class CompileContext {

        final Session session;

        /** Set while the body of a trigger or an actor is compiled. */
        public boolean triggerOrActor;

        /** Set while an EXEC BLOCK FOR ... body is compiled for the scheduler. */
        public boolean isSchedulerExecBlock;

        /** The depth of the subquery being read; 0 at the top level. */
        public int subqueryDepth;

        /**
         * Counter behind getNextRangeVarIndex; it goes back to zero on reset, so the first range
         * variable of each statement gets index 0.
         */
        private int           rangeVarIndex;
        /**
         * The three lists keep everything in the order it was added. Each getter below copies into
         * a new array sized to the list, so a caller's array does not change when the parser adds
         * more, and an empty list gives a zero-length array, not null.
         */
        private HsqlArrayList rangeVariables = new HsqlArrayList();
        private HsqlArrayList parameters     = new HsqlArrayList();
        private HsqlArrayList subqueries     = new HsqlArrayList();
        /**
         * Ordered sets: a routine or object name added twice is kept once, in first-seen order.
         * readColumnNameList depends on the same add method returning false for a repeat.
         */
        private OrderedHashSet routines      = new OrderedHashSet();
        private OrderedHashSet schemaObjectNames = new OrderedHashSet();

        /** The queries named by WITH, by name, with the names given to their columns. */
        private final Map<String, Object[]> namedSubqueries = new HashMap<>();

        public CompileContext(Session session) {
            this.session = session;
        }

        /** Clears what was collected, for the next statement. */
        public void reset() {

            // Both counters return to zero and every collection is emptied, including the WITH
            // names, so a query named in one statement cannot be found from the next.
            rangeVarIndex = 0;
            subqueryDepth = 0;

            rangeVariables.clear();
            parameters.clear();
            subqueries.clear();
            routines.clear();
            schemaObjectNames.clear();
            namedSubqueries.clear();
        }

        /** Records a query named by WITH, with the names of its columns or null. */
        public void addNamedSubquery(String name, SubQuery subQuery,
                                     NameManager.SimpleName[] columnNames) {
            // The pair is stored as an array: slot 0 is the SubQuery and slot 1 the column names
            // or null, and readTablePrimary casts the slots in that order. A second WITH query of
            // the same name replaces the first, because HashMap.put overwrites.
            namedSubqueries.put(name, new Object[] {
                subQuery, columnNames
            });
        }

        /**
         * Returns the query named by WITH and the names of its columns, or null when no query
         * of the statement has the name.
         */
        public Object[] getNamedSubquery(String name) {
            return namedSubqueries.get(name);
        }

        /** Returns the index for a new range variable of the statement. */
        public int getNextRangeVarIndex() {
            // Post-increment: the first call after reset returns 0, the next 1, and so on. The
            // counter is separate from the size of the range variable list, so taking an index
            // does not register anything.
            return rangeVarIndex++;
        }

        /** Records a range variable of the statement. */
        public void registerRangeVariable(RangeVariable range) {
            rangeVariables.add(range);
        }

        public RangeVariable[] getRangeVariables() {

            // The copy is sized from the list at the time of the call; range variables registered
            // later are not in the returned array.
            RangeVariable[] array = new RangeVariable[rangeVariables.size()];

            rangeVariables.toArray(array);

            return array;
        }

        /** Records a dynamic parameter, a '?' in the text, in the order of the text. */
        public void addParameter(Expression parameter) {
            // The index is taken from the list size before the add, so parameters are numbered 0,
            // 1, 2 in the order their '?' tokens are read. Setting it before add keeps each
            // parameter's index equal to its position in the list.
            parameter.parameterIndex = parameters.size();

            parameters.add(parameter);
        }

        public Expression[] getParameters() {

            Expression[] array = new Expression[parameters.size()];

            parameters.toArray(array);

            return array;
        }

        public void addSubquery(SubQuery subquery) {
            subqueries.add(subquery);
        }

        public SubQuery[] getSubqueries() {

            SubQuery[] array = new SubQuery[subqueries.size()];

            subqueries.toArray(array);

            return array;
        }

        /** Records a user routine the statement calls. */
        public void addRoutine(RplScript routine) {
            routines.add(routine);
        }

        public RplScript[] getRoutines() {

            RplScript[] array = new RplScript[routines.size()];

            routines.toArray(array);

            return array;
        }

        /** Records the name of a schema object the statement refers to. */
        public void addSchemaObjectName(NameManager.ObjectName name) {
            schemaObjectNames.add(name);
        }

        /**
         * Returns the set itself, not a copy as the array getters do, so anything the caller adds
         * or removes changes the context too.
         */
        public OrderedHashSet getSchemaObjectNames() {
            return schemaObjectNames;
        }
    }

    /** Options of the object name suggestions: with or without system objects, names only. */
    public static class CompleteSchemaObjectParams {

        /**
         * Defaults: system objects are included, full entries rather than names only, and only the
         * current dataspace is searched.
         */
        boolean withSystem = true;
        boolean onlyNames;
        boolean inAllDataspaces;

        /**
         * Builder start: each setter returns this, so options chain, as in
         * create().withSystem(false).onlyNames(true).
         */
        public static CompleteSchemaObjectParams create() {
            return new CompleteSchemaObjectParams();
        }

        public CompleteSchemaObjectParams withSystem(boolean withSystem) {

            this.withSystem = withSystem;

            return this;
        }

        public CompleteSchemaObjectParams onlyNames(boolean onlyNames) {

            this.onlyNames = onlyNames;

            return this;
        }

        public CompleteSchemaObjectParams inAllDataspaces(boolean inAllDataspaces) {

            this.inAllDataspaces = inAllDataspaces;

            return this;
        }
    }

    // ----------------------------------------------------------------------------------------
    // completion of names

    /** Suggests names of objects of the given types, when completing here. */
    public void completeSchemaObject(SchemaObjectFilter filter, Integer... objectTypes) {
        // Uses the default options from create: system objects included, full entries, current
        // dataspace only.
        completeSchemaObject(filter, CompleteSchemaObjectParams.create(), objectTypes);
    }

    public void completeSchemaObject(SchemaObjectFilter filter, CompleteSchemaObjectParams params,
                                     Integer... objectTypes) {

        // Outside complete mode the call returns at once, so parsing code may call it at any point
        // without checking the mode itself.
        if (!isCompleteMode()) {
            return;
        }

        // The completer is built for the current dataspace's name. The filter and the three
        // options go in as given, and a null filter is passed through unchanged.
        SchemaObjectCompleter completer = new SchemaObjectCompleter(store,
            session.getCurrentDataspaceName().name, objectTypes).filter(filter)
                .onlyNames(params.onlyNames).withSystem(params.withSystem)
                .inAllDataspaces(params.inAllDataspaces);

        // throwException(false) here, while the collection, event id, replication and select
        // helpers pass true. A caller that relies on the completion ending the parse must not use
        // this path.
        new PrefixDataspaceCompleter().completers(completer).withRead(false).spaceFirst(true)
            .throwException(false).complete();
    }

    /** Returns the completer of type names. */
    public PrefixCompleter getTypesCompleter() {
        // Built from the store's static context, not from this parser's store field, so the type
        // names offered do not depend on which store the parser was created with.
        return new DataspaceTypesCompleter(DataspaceStore.getContext());
    }

    /** Suggests type names, when completing here. */
    public void completeTypes(boolean spaceFirst, boolean throwException) {

        if (!isCompleteMode()) {
            return;
        }

        // The two flags come from the caller, unlike the other helpers, which fix spaceFirst to
        // true.
        new PrefixDataspaceCompleter().completers(getTypesCompleter()).withRead(false)
            .spaceFirst(spaceFirst).throwException(throwException).complete();
    }

    /** Suggests collection names, when completing here. */
    public void completeCollection() {
        completeCollection(null);
    }

    public void completeCollection(CollectionFilter filter) {

        if (!isCompleteMode()) {
            return;
        }

        // The object completer is narrowed to the single COLLECTION type. The filter, which is
        // null from the no-argument overload, is passed on as is.
        new PrefixDataspaceCompleter().completers(
            new SchemaObjectCompleter(store, session.getCurrentDataspaceName().name,
                                      Integer.valueOf(SchemaObject.COLLECTION)).filter(filter))
            .withRead(false).spaceFirst(true).throwException(true).complete();
    }

    /** Suggests the ids of the events known to the runtime, in brackets. */
    public void completeEventId(Predicate<String> filter) {

        if (!isCompleteMode()) {
            return;
        }

        // Each id that passes the filter, or every id when the filter is null, is wrapped in
        // square brackets, so an id abc is offered as [abc]. The order is that of the runtime's
        // list.
        List<String> ids = new ArrayList<>();

        for (String eventId : DataspaceStore.getContext().getDatagramPrototypeFactory()
                .listEventIds()) {
            if (filter == null || filter.test(eventId)) {
                ids.add("[" + eventId + "]");
            }
        }

        // ids.toArray() gives an Object array, which is handed to the suggestion builder as the
        // fixed list of words to offer.
        new PrefixDataspaceCompleter().completers(SuggestionsPrefixCompleter.build(ids.toArray()))
            .withRead(false).spaceFirst(true).throwException(true).complete();
    }

    /** Suggests the names of the replication sources (or replicas) of all nodes. */
    public void completeReplicationSourceNameGlobal(boolean replicationSource) {
        completeReplicationSourceNameGlobal(replicationSource, null);
    }

    public void completeReplicationSourceNameGlobal(boolean replicationSource,
            ReplicationSourceOrReplicaNameGlobalCompleter.EntityReferenceFilter filter) {

        if (!isCompleteMode()) {
            return;
        }

        new PrefixDataspaceCompleter().completers(
            new ReplicationSourceOrReplicaNameGlobalCompleter(replicationSource, filter))
            .withRead(false).spaceFirst(true).throwException(true).complete();
    }

    /**
     * Suggests what may start a value at this point: variables, functions and, for a query
     * statement, the SELECT keyword.
     *
     * @param isQuery       whether a query may stand here
     * @param isVariable    whether the value is a variable reference (after '@')
     */
    public void completeSelectStatement(boolean isQuery, boolean isVariable) {

        if (!isCompleteMode()) {
            return;
        }

        // After '@' only variable names fit, so the variable completer runs alone with
        // withRead(true) and spaceFirst(false), and the method returns before functions or SELECT
        // are offered.
        if (isVariable) {
            new PrefixDataspaceCompleter().completers(new VariableCompleter(session))
                .withRead(true).spaceFirst(false).throwException(true).complete();

            return;
        }

        // Where a query may stand, the literal suggestion select is offered after variables and
        // functions; elsewhere only variables and functions are.
        PrefixCompleter[] completers = isQuery
                                       ? new PrefixCompleter[] {
            new VariableCompleter(session), new FunctionSQLCompleter(),
            SuggestionsPrefixCompleter.build("select")
        }
                                       : new PrefixCompleter[] {
            new VariableCompleter(session), new FunctionSQLCompleter()
        };

        new PrefixDataspaceCompleter().completers(completers).withRead(false).spaceFirst(true)
            .throwException(true).complete();
    }

    // ----------------------------------------------------------------------------------------
    // names

    /** Returns the name of the current dataspace. */
    protected NameManager.ObjectName getCurrentSchemaName() {
        return session.getCurrentDataspaceName();
    }

    /** Returns the name of the dataspace with the given name, or throws when there is none. */
    protected NameManager.ObjectName getSchemaName(String name) {

        // The lookup uses the name as read. A missing dataspace raises error 4850 with that name,
        // instead of returning null, so callers never get a null result.
        NameManager.ObjectName schema = store.schemaManager.getSchemaHsqlName(name);

        if (schema == null) {
            throw com.alvitra.ds.error.Error.error(4850, name);
        }

        return schema;
    }

    /**
     * Reads the name of a new object of the given type, optionally qualified with the name of its
     * dataspace. The dataspace part is checked to exist; an unqualified name has no schema yet.
     */
    public NameManager.ObjectName readNewSchemaObjectName(int type, boolean checkSchema) {

        // The first word and its quoted flag are saved before reading on, because when a period
        // follows, that word turns out to be the dataspace and the next word is the object name.
        checkIsSimpleName();

        String  name     = token.tokenString;
        boolean isQuoted = token.isDelimitedIdentifier;

        read();

        NameManager.ObjectName schema = null;

        // Schemas, labels, variables, parameters and columns take no dataspace prefix. For those
        // types a following period is left unread for the caller: reading a.b as a COLUMN returns
        // a and stops at the period.
        if (token.tokenType == Tokens.PERIOD && type != SchemaObject.SCHEMA
                && type != SchemaObject.LABEL && type != SchemaObject.VARIABLE
                && type != SchemaObject.PARAMETER && type != SchemaObject.COLUMN) {
            read();
            checkIsSimpleName();

            // The dataspace is resolved as soon as its name is read, so an unknown dataspace fails
            // here, with error 4850, before the object name is checked.
            schema   = getSchemaName(name);
            name     = token.tokenString;
            isQuoted = token.isDelimitedIdentifier;

            read();
        }

        // An unqualified name leaves schema null here. Filling in a dataspace is left to the
        // caller.
        NameManager.ObjectName objectName = store.nameManager.newObjectName(name, isQuoted, type);

        if (schema != null) {
            objectName.schema = schema;

            // With checkSchema set, a name qualified with a system dataspace raises error 5503,
            // except while the session processes its log or recovery log, where such names are
            // accepted.
            if (checkSchema && SqlInvariants.isSystemSchemaName(schema.name)
                    && !session.isProcessingLog() && !session.isProcessingRecoveryLog()) {
                throw com.alvitra.ds.error.Error.error(5503, schema.name);
            }
        }

        return objectName;
    }

    /** Reads the name of a new object that belongs to another object, such as a parameter. */
    public NameManager.ObjectName readNewDependentSchemaObjectName(
            NameManager.ObjectName parentName, int type) {

        checkIsSimpleName();

        NameManager.ObjectName name = store.nameManager.newObjectName(token.tokenString,
            token.isDelimitedIdentifier, type);

        read();

        // The new name belongs to the parent and inherits its dataspace. With no parent both stay
        // null.
        name.parent = parentName;
        name.schema = parentName == null ? null
                                         : parentName.schema;

        return name;
    }

    /** Reads the name of a new dataspace. */
    protected NameManager.ObjectName readNewSchemaName() {

        checkIsSimpleName();

        NameManager.ObjectName name = store.nameManager.newObjectName(token.tokenString,
            token.isDelimitedIdentifier, SchemaObject.SCHEMA);

        read();
        // The system-name check runs after read(), so when it fails the parser has already moved
        // past the name.
        SqlInvariants.checkSchemaNameNotSystem(name.name);

        return name;
    }

    /** Reads the name of an existing dataspace. */
    protected NameManager.ObjectName readSchemaName() {

        checkIsSimpleName();

        String name = token.tokenString;

        // The token is read before the lookup, so an unknown dataspace reports the name just
        // passed.
        read();

        return getSchemaName(name);
    }

    /**
     * Reads the name of an existing object of the given type, optionally qualified with its
     * dataspace, and returns the object; an object that does not exist is an error.
     */
    public SchemaObject readSchemaObjectName(int type) {

        // The reading is done by the OrNull variant, which also sets lastReadName, so the error
        // shows the name as written, such as ds1.orders, not only its last part.
        SchemaObject object = readSchemaObjectNameOrNull(type);

        if (object == null) {
            throw com.alvitra.ds.error.Error.error(5501, lastReadName);
        }

        return object;
    }

    /** The text of the last object name read, for error messages. */
    protected String lastReadName;

    /**
     * Reads the name of an existing object of the given type and returns the object, or null
     * when there is no such object.
     */
    public SchemaObject readSchemaObjectNameOrNull(int type) {

        checkIsSimpleName();

        String name       = token.tokenString;
        String schemaName = null;

        read();

        // Unlike readNewSchemaObjectName, any object type may be qualified here. Only one period
        // is taken; a second is left for the caller.
        if (token.tokenType == Tokens.PERIOD) {
            read();
            checkIsSimpleName();

            schemaName = name;
            name       = token.tokenString;

            read();
        }

        // Stored before the lookup, so the name is available for the error when the object is
        // missing. Schema ds1 and name t give ds1.t; an unqualified t is kept as t.
        // readReadTakeExpression also uses it in its message.
        lastReadName = schemaName == null ? name
                                          : schemaName + "." + name;

        return findSchemaObject(name, schemaName, type);
    }

    /**
     * Finds an object by name in the given dataspace, or in the current one and then in the
     * system dataspace for an unqualified name.
     */
    protected SchemaObject findSchemaObject(String name, String schemaName, int type) {

        // A qualified name is searched only in its own dataspace; the transient collections and
        // the system dataspace below are not tried.
        if (schemaName != null) {
            return store.schemaManager.findSchemaObject(name, schemaName, type);
        }

        NameManager.ObjectName current = getCurrentSchemaName();
        // The current dataspace name may be null. Then the search goes straight to the transient
        // collections, for the COLLECTION type only, and the system dataspace.
        SchemaObject object = current == null ? null
                                              : store.schemaManager.findSchemaObject(name,
                                                  current.name, type);

        // Transient collections are searched only for the COLLECTION type, only after the current
        // dataspace has no match, and by exact, case-sensitive comparison of the name.
        if (object == null && type == SchemaObject.COLLECTION) {
            for (Collection collection : store.schemaManager.listTransientCollections()) {
                if (collection.getObjectName().name.equals(name)) {
                    return collection;
                }
            }
        }

        if (object == null) {
            // The system dataspace is the last place looked, so an object of the current dataspace
            // hides a system object of the same name and type.
            object = store.schemaManager.findSchemaObject(name, SqlInvariants.SDS_SCHEMA, type);
        }

        return object;
    }

    /**
     * Reads a possibly qualified name and returns its parts: the dataspace name or null, and the
     * object name.
     */
    protected String[] readQualifiedName() {

        checkIsSimpleName();

        String first = token.tokenString;

        read();

        // Only one period is taken: a.b.c returns {a, b} and leaves the second period unread. Slot
        // 0 is null for an unqualified name, which suits findSchemaObject's schemaName parameter
        // directly.
        if (token.tokenType == Tokens.PERIOD) {
            read();
            checkIsSimpleName();

            String second = token.tokenString;

            read();

            return new String[] {
                first, second
            };
        }

        return new String[] {
            null, first
        };
    }

    /** Reads the name of a column, a simple name. */
    protected NameManager.ObjectName readNewColumnName(NameManager.ObjectName tableName) {

        checkIsSimpleName();

        NameManager.ObjectName name = store.nameManager.newObjectName(token.tokenString,
            token.isDelimitedIdentifier, SchemaObject.COLUMN);

        read();

        // The table name may be null, as readRowDefinition passes it, leaving the column with no
        // parent and no dataspace.
        name.parent = tableName;
        name.schema = tableName == null ? null
                                        : tableName.schema;

        return name;
    }

    /**
     * Reads a list of column names up to the closing bracket, which is read too. With
     * readAscDesc set, each name may be followed by ASC or DESC; the flags of the names read with
     * DESC are set in quotedFlags when it is given.
     */
    public void readColumnNameList(OrderedHashSet set, boolean[] quotedFlags,
                                   boolean readAscDesc) {

        // i counts the names read and indexes quotedFlags, which records for each name whether it
        // was a delimited identifier. Names past the array's length are read but get no flag, and
        // a null array records nothing.
        int i = 0;

        while (true) {
            checkIsSimpleName();

            // The set doubles as the duplicate check: add returns false for a name already
            // present, and the repeated name raises error 5577 before it is read.
            if (!set.add(token.tokenString)) {
                throw com.alvitra.ds.error.Error.error(5577, token.tokenString);
            }

            if (quotedFlags != null && i < quotedFlags.length) {
                quotedFlags[i] = token.isDelimitedIdentifier;
            }

            read();

            i++;

            // A following ASC or DESC is read and dropped; this method keeps no record of the
            // direction.
            if (readAscDesc) {
                if (token.tokenType == Tokens.ASC || token.tokenType == Tokens.DESC) {
                    read();
                }
            }

            if (readIfThis(Tokens.COMMA)) {
                continue;
            }

            break;
        }

        // The opening bracket is the caller's to read before the call, but the closing one is read
        // here. A name list that ends in a comma fails at checkIsSimpleName on the bracket.
        readThis(Tokens.CLOSEBRACKET);
    }

    /** Reads a bracketed list of column names into an array of simple names. */
    protected NameManager.SimpleName[] readColumnNames() {

        // Unlike readColumnNameList, this reads both brackets, keeps repeated names and stores
        // each name's quoting inside its SimpleName.
        readThis(Tokens.OPENBRACKET);

        HsqlArrayList list = new HsqlArrayList();

        while (true) {
            checkIsSimpleName();
            list.add(NameManager.getSimpleName(token.tokenString, token.isDelimitedIdentifier));
            read();

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        NameManager.SimpleName[] names = new NameManager.SimpleName[list.size()];

        list.toArray(names);

        return names;
    }

    /** Reads an optional alias: AS name, or a name that is not a keyword. */
    protected NameManager.SimpleName readAliasOrNull() {

        // After AS a name is required. Without AS only a non-reserved word that is not a stop word
        // becomes the alias, so in FROM t WHERE x = 1 the WHERE is not taken as an alias of t.
        if (token.tokenType == Tokens.AS) {
            read();
            checkIsSimpleName();
        } else if (!isNonReservedName() || isAliasStopWord()) {
            return null;
        }

        NameManager.SimpleName alias = NameManager.getSimpleName(token.tokenString,
            token.isDelimitedIdentifier);

        read();

        return alias;
    }

    /** Words that end a table reference or a select item even though they are not reserved. */
    private boolean isAliasStopWord() {

        // A quoted word is never a stop word, so a quoted "LIMIT" or "FACET" can still serve as an
        // alias.
        if (token.isDelimitedIdentifier) {
            return false;
        }

        // FACET or ASPECT followed by JOIN starts a join, not an alias. It is checked apart from
        // the switch because FACET and ASPECT are matched as words, not by their token codes.
        if (isFacetAspectJoin()) {
            return true;
        }

        // These words are not reserved, so without this list SELECT a LIMIT 5 would read LIMIT as
        // the alias of a, and FROM t ORDER BY x would read ORDER as the alias of t.
        switch (token.tokenType) {

            case Tokens.LIMIT :
            case Tokens.OFFSET :
            case Tokens.FETCH :
            case Tokens.TOP :
            case Tokens.WAIT :
            case Tokens.DELETE :
            case Tokens.UPDATE :
            case Tokens.ORDER :
            case Tokens.GROUP :
            case Tokens.HAVING :
            case Tokens.WHERE :
            case Tokens.UNION :
            case Tokens.EXCEPT :
            case Tokens.INTERSECT :
            case Tokens.MINUS_EXCEPT :
            case Tokens.INTO :
            case Tokens.FROM :
            case Tokens.WINDOW :
            case Tokens.FOR :
                return true;

            default :
                return false;
        }
    }

    /**
     * Reads the name of a replication source or replica as written in the statement, up to the
     * next blank: [node://][TYPE.]dataspace:name, dataspace:name or name, or a bracketed name.
     */
    public ReplicationEntityName readReplicationEntityName() {

        // Scans the raw text from the start of the current token instead of joining tokens, so the
        // name runs as one string up to a blank, ';', ',' or ')', whatever characters it holds.
        String sql   = scanner.sqlString;
        int    start = scanner.getTokenPosition();
        int    end   = start;

        // At end of input the name is refused with an unexpected-token error before any character
        // of the text is looked at.
        if (token.tokenType == Tokens.X_ENDPARSE) {
            throw unexpectedToken();
        }

        // A name that starts with '[' and was scanned as one delimited identifier is skipped
        // whole: the scan begins at the scanner's current position, after that token.
        if (sql.charAt(start) == '[' && token.isDelimitedIdentifier) {
            end = scanner.getCurrentPosition();
        }

        while (end < sql.length()) {
            char c = sql.charAt(end);

            if (Character.isWhitespace(c) || c == ';' || c == ',' || c == ')') {
                break;
            }

            // Inside '[' the scan counts nesting, so blanks and stop characters within brackets
            // stay in the name. In x:[a b] the blank is kept: the inner loop stops on the ']' that
            // brings the depth back to zero, and the end++ below then steps past it.
            if (c == '[') {
                int depth = 0;

                for (; end < sql.length(); end++) {
                    if (sql.charAt(end) == '[') {
                        depth++;
                    } else if (sql.charAt(end) == ']' && --depth == 0) {
                        break;
                    }
                }
            }

            end++;
        }

        // Math.min keeps the end within the text. When a '[' is never closed, the inner loop stops
        // at the text's length and the end++ after it still runs, one past the end.
        String fullName = sql.substring(start, Math.min(end, sql.length()));

        // The scanner is moved to the end of the name and read() loads the next token, so parsing
        // resumes just after the name, at the stop character or blank.
        scanner.position(Math.min(end, sql.length()));
        read();

        // The current dataspace is looked up by name and its event scope is passed with the
        // session and the raw text. A current dataspace that exists is needed here.
        return new ReplicationEntityName(session, fullName,
                                         store.schemaManager.findSchema(
                                             getCurrentSchemaName().name).getEventScope());
    }

    /**
     * Returns the type of the runtime's collection kind named by the current token, such as
     * Table or EventQueue, or null when it names none.
     */
    public com.alvitra.sef.evtrigger.function.types.Type<?> getDataspaceCollectionType() {

        // Only an undelimited identifier is tried; a quoted word or any other kind of token gives
        // null without asking the type factory.
        if (token.isDelimitedIdentifier || !token.isUndelimitedIdentifier) {
            return null;
        }

        com.alvitra.sef.evtrigger.function.types.Type<?> type =
            TypeFactory.getType(token.tokenString);

        if (type == null) {
            return null;
        }

        try {
            // The type's Java class is loaded with Class.forName, not through the runtime's class
            // loader chain as findSemanticType does, and must be a DataCollection subtype. A known
            // type of another kind, or a class that cannot be found, gives null.
            Class<?> typeClass = Class.forName(type.getJavaClassName());

            return com.alvitra.cli.ds.DataCollection.class.isAssignableFrom(typeClass) ? type
                                                                                        : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ----------------------------------------------------------------------------------------
    // types

    /** The Java classes of the type names that declarations in the RPL style use. */
    private static final Map<String, Class<?>> javaTypeNames = new LinkedHashMap<>();

    static {
        // Keys are upper case and lookups use toUpperCase, so string, String and STRING all give
        // String.class. MAPENTRY and ENTRY are two names for the same class. CHARACTER never
        // reaches this map in readTypeDefinition, because its keyword token is handled first
        // there.
        javaTypeNames.put("STRING", String.class);
        javaTypeNames.put("SHORT", Short.class);
        javaTypeNames.put("LONG", Long.class);
        javaTypeNames.put("BYTE", Byte.class);
        javaTypeNames.put("CHARACTER", Character.class);
        javaTypeNames.put("OBJECT", Object.class);
        javaTypeNames.put("LIST", java.util.List.class);
        javaTypeNames.put("MAP", java.util.Map.class);
        javaTypeNames.put("MAPENTRY", java.util.Map.Entry.class);
        javaTypeNames.put("ENTRY", java.util.Map.Entry.class);
        javaTypeNames.put("QUEUE", java.util.concurrent.BlockingQueue.class);
        javaTypeNames.put("SQLDATE", java.sql.Date.class);
        javaTypeNames.put("SQLTIME", java.sql.Time.class);
        javaTypeNames.put("SQLTIMESTAMP", java.sql.Timestamp.class);
        javaTypeNames.put("BIGDECIMAL", java.math.BigDecimal.class);
        javaTypeNames.put("BIGINTEGER", java.math.BigInteger.class);
        javaTypeNames.put("ROW", com.alvitra.sdo.rowset.Row.class);
        javaTypeNames.put("ROWSET", com.alvitra.sdo.rowset.RowSet.class);
    }

    /** Returns true when the current token is a word that names a type of the engine. */
    private boolean isSqlTypeToken() {

        // Keyword tokens count only when unquoted: a quoted "INTEGER" is a name, not a type.
        switch (token.tokenType) {

            case Tokens.CHAR :
            case Tokens.CHARACTER :
            case Tokens.VARCHAR :
            case Tokens.NCHAR :
            case Tokens.NATIONAL :
            case Tokens.CLOB :
            case Tokens.NCLOB :
            case Tokens.BINARY :
            case Tokens.VARBINARY :
            case Tokens.BLOB :
            case Tokens.BIT :
            case Tokens.BOOLEAN :
            case Tokens.SMALLINT :
            case Tokens.INT :
            case Tokens.INTEGER :
            case Tokens.BIGINT :
            case Tokens.REAL :
            case Tokens.FLOAT :
            case Tokens.DOUBLE :
            case Tokens.NUMERIC :
            case Tokens.DECIMAL :
            case Tokens.DEC :
            case Tokens.DATE :
            case Tokens.TIME :
            case Tokens.TIMESTAMP :
            case Tokens.INTERVAL :
                return !token.isDelimitedIdentifier;

            default :
                break;
        }

        // Literals and quoted words are not type names. The remaining words are matched by their
        // upper-cased text rather than by token code.
        if (token.isDelimitedIdentifier || token.tokenType == Tokens.X_VALUE) {
            return false;
        }

        // These are the same seventeen words that readNamedType matches by text, so both lists
        // need the same change when a type word is added. The Java-style names are checked by
        // isTypeToken instead.
        switch (token.tokenString.toUpperCase()) {

            case "TINYINT" :
            case "LONGVARCHAR" :
            case "LONGVARBINARY" :
            case "VARCHAR_IGNORECASE" :
            case "DATETIME" :
            case "OTHER" :
            case "FLOB" :
            case "EVENT" :
            case "FACETS" :
            case "ASPECTS" :
            case "CATEGORY" :
            case "TERM" :
            case "DATASPACE" :
            case "SERVICE" :
            case "RUNTIME" :
            case "SERVER" :
            case "DROPBOX" :
                return true;

            default :
                return false;
        }
    }

    /**
     * Returns true when the current token starts a type: an engine type, a Java-style type name
     * of the RPL and, with includeUserTypes, a type or semantic type defined by the user.
     */
    public boolean isTypeToken(boolean includeUserTypes) {

        // The order matches readTypeDefinition: engine types first, then Java-style names, then
        // user types, and the last only when includeUserTypes is set.
        if (isSqlTypeToken()) {
            return true;
        }

        if (token.isDelimitedIdentifier || token.tokenType == Tokens.X_VALUE
                || token.tokenType == Tokens.X_ENDPARSE || !token.isUndelimitedIdentifier) {
            return false;
        }

        // Java-style names such as list or bigdecimal are accepted whatever includeUserTypes says,
        // since this check comes before it.
        if (javaTypeNames.containsKey(token.tokenString.toUpperCase())) {
            return true;
        }

        if (!includeUserTypes) {
            return false;
        }

        // A reserved word is never looked up as a user type, even when a domain of that name
        // exists.
        if (token.isReservedIdentifier) {
            return false;
        }

        // findUserType tries the current dataspace, then the system one, then the runtime's
        // semantic types, so this check can build a semantic type context and load a class.
        return findUserType(token.tokenString) != null;
    }

    /** Finds a type, domain or semantic type the user defined, or null. */
    protected Type findUserType(String name) {

        // Domains and distinct types of the current dataspace win over those of SYS_SCHEMA, and
        // both win over semantic types. The current dataspace name is read without a null check.
        Type type = store.schemaManager.getDomainOrDistinctType(name,
            getCurrentSchemaName().name, false);

        if (type == null) {
            type = store.schemaManager.getDomainOrDistinctType(name, SqlInvariants.SYS_SCHEMA,
                    false);
        }

        if (type != null) {
            return type;
        }

        return findSemanticType(name);
    }

    /** Returns the type of a semantic type of the runtime with the given name, or null. */
    protected Type findSemanticType(String name) {

        // Any exception while building or loading the semantic type is caught and gives null, so a
        // name that fails to load reads as no type at all rather than raising an error.
        try {
            com.alvitra.sef.evtrigger.function.types.Type<?> semantic =
                TypeFactory.createSemanticTypeType(name,
                    new TriggerFunctionParserContextImpl(DataspaceManager.getContext()));

            if (semantic == null) {
                return null;
            }

            // The class is loaded through the runtime's system class loader chain and mapped to an
            // engine type by the same mapping readNamedType uses for the Java-style names.
            Class<?> typeClass = ClassUtils.loadClass(semantic.getJavaClassName(),
                DataspaceManager.getContext().getSystemClassLoaderChain());

            return Types.getParameterSQLType(session, typeClass);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads an optional (precision) and returns it, or the default. */
    private long readPrecisionOrDefault(long defaultValue) {

        // Without '(' nothing is read and the default comes back: VARCHAR gives 0 and CHAR gives
        // 1.
        if (token.tokenType != Tokens.OPENBRACKET) {
            return defaultValue;
        }

        read();

        long value = readLong();

        // the size of a large object may carry a multiplier
        if (token.tokenType == Tokens.K || token.tokenType == Tokens.M
                || token.tokenType == Tokens.G) {
            // A K, M or G token after the number multiplies it by 1024, 1048576 or 1073741824:
            // BLOB(2M) reads 2, sees M and returns 2097152. The value is a long, so a large count
            // times the int multiplier does not overflow at int size.
            int multiplier = token.tokenType == Tokens.K ? 1024
                                                         : token.tokenType == Tokens.M
                                                           ? 1024 * 1024
                                                           : 1024 * 1024 * 1024;

            value *= multiplier;

            read();
        }

        // CHARACTERS or OCTETS is accepted and dropped: CHAR(10 OCTETS) and CHAR(10) give the same
        // precision of 10.
        if (token.tokenType == Tokens.CHARACTERS || token.tokenType == Tokens.OCTETS) {
            read();
        }

        readThis(Tokens.CLOSEBRACKET);

        return value;
    }

    /**
     * Reads a data type.
     *
     * @param allowCollation   whether a COLLATE clause may follow a character type
     * @param includeUserTypes whether the names of user and semantic types are accepted
     */
    public Type readTypeDefinition(boolean allowCollation, boolean includeUserTypes) {

        Type   type     = null;
        // The word is kept as written because readArrayType needs it to tell byte[] from other
        // arrays. readNamedType gets the upper-cased form, except for a quoted word, whose text is
        // kept as is.
        String typeName = token.tokenString;
        String upper    = token.isDelimitedIdentifier ? typeName
                                                      : typeName.toUpperCase();

        // A quoted word goes to the default branch whatever its text, so it never takes a keyword
        // path and is looked up as a named type.
        switch (token.isDelimitedIdentifier ? Tokens.X_DELIMITED_IDENTIFIER
                                            : token.tokenType) {

            case Tokens.CHAR :
            case Tokens.CHARACTER :
            case Tokens.NCHAR : {
                read();

                boolean varying = false;

                // CHAR VARYING is a VARCHAR. CHAR LARGE OBJECT is a CLOB with the CLOB default
                // size, and its break leaves the switch before the CHAR precision is read.
                if (token.tokenType == Tokens.VARYING) {
                    read();

                    varying = true;
                } else if (token.tokenType == Tokens.LARGE) {
                    read();
                    readThis(Tokens.OBJECT);

                    type = Type.getType(Type.SQL_CLOB.typeCode, null, null,
                                        readPrecisionOrDefault(Type.SQL_CLOB.precision), 0);

                    break;
                }

                // A fixed CHAR with no length gets 1 and a varying one 0, so CHAR is CHAR(1) and
                // CHAR VARYING has no stated length.
                long precision = readPrecisionOrDefault(varying ? 0
                                                                : 1);

                type = Type.getType(varying ? Type.SQL_VARCHAR.typeCode
                                            : Type.SQL_CHAR.typeCode, null, null, precision, 0);

                break;
            }
            // NATIONAL CHARACTER [VARYING] gives the same types and defaults as CHAR and CHAR
            // VARYING; no national character set is recorded.
            case Tokens.NATIONAL :
                read();
                readThis(Tokens.CHARACTER);

                if (readIfThis(Tokens.VARYING)) {
                    type = Type.getType(Type.SQL_VARCHAR.typeCode, null, null,
                                        readPrecisionOrDefault(0), 0);
                } else {
                    type = Type.getType(Type.SQL_CHAR.typeCode, null, null,
                                        readPrecisionOrDefault(1), 0);
                }
                break;

            case Tokens.VARCHAR :
                read();

                type = Type.getType(Type.SQL_VARCHAR.typeCode, null, null,
                                    readPrecisionOrDefault(0), 0);
                break;

            case Tokens.CLOB :
            case Tokens.NCLOB :
                read();

                type = Type.getType(Type.SQL_CLOB.typeCode, null, null,
                                    readPrecisionOrDefault(Type.SQL_CLOB.precision), 0);
                break;

            // BINARY follows CHAR: BINARY VARYING is VARBINARY, BINARY LARGE OBJECT is a BLOB, and
            // a plain BINARY without length defaults to 1.
            case Tokens.BINARY : {
                read();

                boolean varying = false;

                if (token.tokenType == Tokens.VARYING) {
                    read();

                    varying = true;
                } else if (token.tokenType == Tokens.LARGE) {
                    read();
                    readThis(Tokens.OBJECT);

                    type = Type.getType(Type.SQL_BLOB.typeCode, null, null,
                                        readPrecisionOrDefault(Type.SQL_BLOB.precision), 0);

                    break;
                }

                type = Type.getType(varying ? Type.SQL_VARBINARY.typeCode
                                            : Type.SQL_BINARY.typeCode, null, null,
                                    readPrecisionOrDefault(varying ? 0
                                                                   : 1), 0);
                break;
            }
            case Tokens.VARBINARY :
                read();

                type = Type.getType(Type.SQL_VARBINARY.typeCode, null, null,
                                    readPrecisionOrDefault(0), 0);
                break;

            case Tokens.BLOB :
                read();

                type = Type.getType(Type.SQL_BLOB.typeCode, null, null,
                                    readPrecisionOrDefault(Type.SQL_BLOB.precision), 0);
                break;

            // BIT and BIT VARYING both default to a length of 1, unlike VARCHAR and VARBINARY,
            // which default to 0.
            case Tokens.BIT : {
                read();

                boolean varying = readIfThis(Tokens.VARYING);

                type = Type.getType(varying ? Type.SQL_BIT_VARYING.typeCode
                                            : Type.SQL_BIT.typeCode, null, null,
                                    readPrecisionOrDefault(1), 0);
                break;
            }
            case Tokens.BOOLEAN :
                read();

                type = Type.SQL_BOOLEAN;
                break;

            case Tokens.SMALLINT :
                read();

                type = Type.SQL_SMALLINT;
                break;

            case Tokens.INT :
            case Tokens.INTEGER :
                read();

                type = Type.SQL_INTEGER;
                break;

            case Tokens.BIGINT :
                read();

                type = Type.SQL_BIGINT;
                break;

            case Tokens.REAL :
                read();

                type = Type.SQL_REAL;
                break;

            case Tokens.FLOAT :
                read();
                // A FLOAT precision is read and thrown away: FLOAT(24) and FLOAT(53) both give
                // SQL_FLOAT.
                readPrecisionOrDefault(0);

                type = Type.SQL_FLOAT;
                break;

            case Tokens.DOUBLE :
                read();
                // DOUBLE and DOUBLE PRECISION give the same type; the second word is optional.
                readIfThis(Tokens.PRECISION);

                type = Type.SQL_DOUBLE;
                break;

            case Tokens.NUMERIC :
            case Tokens.DECIMAL :
            case Tokens.DEC : {
                // The type code must be taken before read() moves past the keyword. DECIMAL and
                // DEC both give SQL_DECIMAL.
                int typeCode = token.tokenType == Tokens.NUMERIC ? Type.SQL_NUMERIC.typeCode
                                                                 : Type.SQL_DECIMAL.typeCode;

                read();

                // Without brackets the precision is SQL_DECIMAL's own and the scale is 0.
                // NUMERIC(10,2) gives precision 10 and scale 2. The K, M and G multipliers of
                // readPrecisionOrDefault are not read here.
                long precision = Type.SQL_DECIMAL.precision;
                int  scale     = 0;

                if (readIfThis(Tokens.OPENBRACKET)) {
                    precision = readLong();

                    if (readIfThis(Tokens.COMMA)) {
                        scale = readInteger();
                    }

                    readThis(Tokens.CLOSEBRACKET);
                }

                type = Type.getType(typeCode, null, null, precision, scale);
                break;
            }
            case Tokens.DATE :
                read();

                type = Type.SQL_DATE;
                break;

            case Tokens.TIME :
            case Tokens.TIMESTAMP : {
                boolean isTime = token.tokenType == Tokens.TIME;

                read();

                // The number in brackets is the digits of fractional seconds and is passed as the
                // scale, with precision 0: TIME defaults to 0 digits and TIMESTAMP to 6, so
                // TIMESTAMP(3) has scale 3.
                int scale = (int) readPrecisionOrDefault(isTime ? 0
                                                                : 6);
                boolean withZone = false;

                if (token.tokenType == Tokens.WITH) {
                    read();
                    readThis(Tokens.TIME);
                    readThis(Tokens.ZONE);

                    withZone = true;
                } else if (token.tokenType == Tokens.WITHOUT) {
                    // WITHOUT TIME ZONE is read only to accept it; it gives the same type as
                    // writing no zone clause.
                    read();
                    readThis(Tokens.TIME);
                    readThis(Tokens.ZONE);
                }

                int typeCode = isTime ? (withZone ? Type.SQL_TIME_WITH_TIME_ZONE.typeCode
                                                  : Type.SQL_TIME.typeCode)
                                      : (withZone ? Type.SQL_TIMESTAMP_WITH_TIME_ZONE.typeCode
                                                  : Type.SQL_TIMESTAMP.typeCode);

                type = Type.getType(typeCode, null, null, 0, scale);
                break;
            }
            case Tokens.INTERVAL :
                read();

                type = readIntervalType();
                break;

            default :
                // Every word that is not an SQL type keyword, and every quoted word, is handled by
                // readNamedType.
                type = readNamedType(upper, typeName, includeUserTypes);
        }

        // Any path that leaves the type null, such as an unknown name or a user type where user
        // types are not allowed, ends here with an unexpected-token error at the unread word.
        if (type == null) {
            throw unexpectedToken();
        }

        // The collation name is read and dropped; the character type is not changed.
        if (allowCollation && type.isCharacterType() && token.tokenType == Tokens.COLLATE) {
            read();
            readQualifiedName();
        }

        // a Java-style array: int[] or byte[] for binary data
        if (token.tokenType == Tokens.LEFTBRACKET) {
            // The brackets follow the type as the user wrote it, and typeName lets byte[] become
            // binary data rather than an array of bytes.
            type = readArrayType(type, 0, typeName, false, false);
        }

        // an SQL array: INTEGER ARRAY or INTEGER ARRAY[10]
        while (token.tokenType == Tokens.ARRAY) {
            read();

            // ARRAY may repeat, each time adding a level, so INTEGER ARRAY ARRAY is an array of
            // arrays. Each level gets 1024 as its cardinality unless [n] follows it.
            int cardinality = 1024;

            if (token.tokenType == Tokens.LEFTBRACKET) {
                read();

                cardinality = readInteger();

                readThis(Tokens.RIGHTBRACKET);
            }

            type = new ArrayType(type, cardinality);
        }

        return type;
    }

    /** Reads the fields of an INTERVAL type, after INTERVAL. */
    private Type readIntervalType() {

        // The leading precision defaults to 2. Only SECOND as the first field gets a default scale
        // of 6. With TO, the scale comes from the last field, and only a SECOND end may carry its
        // own (n): DAY(3) TO SECOND(2) gives precision 3 and scale 2.
        int start = readIntervalField();
        int precision = (int) readPrecisionOrDefault(2);
        int end   = start;
        int scale = start == Tokens.SECOND ? 6
                                           : 0;

        if (readIfThis(Tokens.TO)) {
            end   = readIntervalField();
            scale = end == Tokens.SECOND ? (int) readPrecisionOrDefault(6)
                                         : 0;
        }

        return Type.getType(getIntervalTypeCode(start, end), null, null, precision, scale);
    }

    private int readIntervalField() {

        // The token code of the field is returned and serves as the field's id in
        // getIntervalTypeCode.
        int field = token.tokenType;

        switch (field) {

            case Tokens.YEAR :
            case Tokens.MONTH :
            case Tokens.DAY :
            case Tokens.HOUR :
            case Tokens.MINUTE :
            case Tokens.SECOND :
                read();

                return field;

            default :
                throw unexpectedToken();
        }
    }

    /** Returns the SQL code of the interval type with the given first and last fields. */
    static int getIntervalTypeCode(int start, int end) {

        // An end field that the start does not pair with gives the start's single-field code: DAY
        // TO MONTH gives 103, the same as DAY alone. HOUR TO SECOND gives 112. SECOND, and any
        // other start, gives 106.
        switch (start) {

            case Tokens.YEAR :
                return end == Tokens.MONTH ? 107
                                           : 101;

            case Tokens.MONTH :
                return 102;

            case Tokens.DAY :
                return end == Tokens.HOUR ? 108
                                          : end == Tokens.MINUTE ? 109
                                                                 : end == Tokens.SECOND ? 110
                                                                                        : 103;

            case Tokens.HOUR :
                return end == Tokens.MINUTE ? 111
                                            : end == Tokens.SECOND ? 112
                                                                   : 104;

            case Tokens.MINUTE :
                return end == Tokens.SECOND ? 113
                                            : 105;

            default :
                return 106;
        }
    }

    /**
     * Reads a type given by a word that is not an SQL type keyword: the engine's own types, the
     * Java-style names of the RPL, and user and semantic types.
     */
    private Type readNamedType(String upper, String typeName, boolean includeUserTypes) {

        // A literal or the end of input cannot name a type, so null comes back and
        // readTypeDefinition reports the token.
        if (token.tokenType == Tokens.X_VALUE || token.tokenType == Tokens.X_ENDPARSE) {
            return null;
        }

        // A quoted word is switched on a value that matches no case, so a quoted "FLOB" is not the
        // FLOB type; it goes on to the user type lookup.
        switch (token.isDelimitedIdentifier ? "" : upper) {

            case "TINYINT" :
                read();

                return Type.TINYINT;

            case "LONGVARCHAR" :
            case "VARCHAR_IGNORECASE" :
                read();

                // LONGVARCHAR and VARCHAR_IGNORECASE both give a plain VARCHAR with an optional
                // length; nothing here marks case-insensitive comparison.
                return Type.getType(Type.SQL_VARCHAR.typeCode, null, null,
                                    readPrecisionOrDefault(0), 0);

            case "LONGVARBINARY" :
                read();

                return Type.getType(Type.SQL_VARBINARY.typeCode, null, null,
                                    readPrecisionOrDefault(0), 0);

            case "DATETIME" :
                read();

                return Type.SQL_TIMESTAMP;

            case "OTHER" :
                read();

                return new OtherType();

            case "CATEGORY" :
                read();

                return Type.CATEGORY;

            case "TERM" :
                read();

                return Type.TERM;

            case "DATASPACE" :
                read();

                return new com.alvitra.ds.types.DataspaceType();

            case "SERVICE" :
                read();

                return new com.alvitra.ds.types.ServiceType();

            case "RUNTIME" :
                read();

                return new com.alvitra.ds.types.RuntimeType();

            case "SERVER" :
                read();

                return new com.alvitra.ds.types.ServerType();

            case "DROPBOX" :
                read();

                return new com.alvitra.ds.types.DropboxType();

            case "EVENT" :
                read();

                return new EventType();

            case "FLOB" :
                read();

                return readFlobType();

            // FACETS alone gives a facets type without a definition. FACETS(name) binds it to a
            // facets object: a qualified name is searched in its own dataspace, and an unqualified
            // one only in SDS_SCHEMA. The schema name passed is never null, so the fallbacks of
            // findSchemaObject do not apply.
            case "FACETS" : {
                read();

                if (!readIfThis(Tokens.OPENBRACKET)) {
                    return new FacetsType(null);
                }

                String[] name = readQualifiedName();

                readThis(Tokens.CLOSEBRACKET);

                // The cast is to FacetsSchemaObject; a missing definition raises error 5501 with
                // the name as written.
                FacetsSchemaObject facets = (FacetsSchemaObject) findSchemaObject(name[1],
                    name[0] == null ? SqlInvariants.SDS_SCHEMA
                                    : name[0], SchemaObject.FACETS);

                if (facets == null) {
                    throw com.alvitra.ds.error.Error.error(5501, name[1]);
                }

                return new FacetsType(facets);
            }
            case "ASPECTS" : {
                read();

                if (!readIfThis(Tokens.OPENBRACKET)) {
                    return new AspectsType(null);
                }

                String[] name = readQualifiedName();

                readThis(Tokens.CLOSEBRACKET);

                AspectsSchemaObject aspects = (AspectsSchemaObject) findSchemaObject(name[1],
                    name[0] == null ? SqlInvariants.SDS_SCHEMA
                                    : name[0], SchemaObject.ASPECTS);

                if (aspects == null) {
                    throw com.alvitra.ds.error.Error.error(5501, name[1]);
                }

                return new AspectsType(aspects);
            }
            default :
                break;
        }

        // Java-style names come after the engine's words, so a word in both lists takes the engine
        // meaning.
        if (!token.isDelimitedIdentifier) {
            Class<?> javaClass = javaTypeNames.get(upper);

            if (javaClass != null) {
                read();

                return Types.getParameterSQLType(session, javaClass);
            }
        }

        // The runtime's type factory is asked with the name as written, not upper-cased. If its
        // class cannot be loaded, the exception is caught, the token is left unread, and the user
        // type lookup below runs.
        if (!token.isDelimitedIdentifier) {
            com.alvitra.sef.evtrigger.function.types.Type<?> runtimeType =
                TypeFactory.getType(typeName);

            if (runtimeType != null && runtimeType.getJavaClassName() != null) {
                try {
                    Class<?> typeClass = ClassUtils.loadClass(runtimeType.getJavaClassName(),
                        DataspaceManager.getContext().getSystemClassLoaderChain());

                    read();

                    return Types.getParameterSQLType(session, typeClass);
                } catch (Exception e) {

                    // not a class of the runtime: read as a user type below
                }
            }
        }

        if (!includeUserTypes) {
            return null;
        }

        // The qualifier, if any, is whatever readTokenPrefixName returns. A qualified name is
        // searched only in that dataspace; an unqualified one goes through findUserType's three
        // places.
        String schemaName = readTokenPrefixName();
        String name       = token.tokenString;
        Type   type;

        if (schemaName != null) {
            type = store.schemaManager.getDomainOrDistinctType(name, schemaName, false);
        } else {
            type = findUserType(name);
        }

        // The word is consumed only when a type is found, so a failed lookup leaves it for
        // readTypeDefinition's unexpected-token error.
        if (type != null) {
            read();
        }

        return type;
    }

    /** Reads the options of a FLOB type: FLOB(AUTOTAG LOCATION 'path' CHARSET 'name'). */
    private Type readFlobType() {

        // Options come in any order with no commas between them, and each is applied as it is
        // read. FLOB() with nothing inside is accepted and gives the same type as FLOB alone.
        FlobType type = new FlobType();

        if (!readIfThis(Tokens.OPENBRACKET)) {
            return type;
        }

        // The option word is upper-cased before the switch, so autotag and AUTOTAG are the same.
        // Any other word raises an unexpected-token error naming it.
        while (token.tokenType != Tokens.CLOSEBRACKET) {
            String option = token.tokenString.toUpperCase();

            read();

            switch (option) {

                case "AUTOTAG" :
                    type.setAutotag(Boolean.TRUE);
                    break;

                case "LOCATION" :
                    type.setLocation(readQuotedString());
                    break;

                case "CHARSET" :
                    type.setCharset(readQuotedString());
                    break;

                default :
                    throw unexpectedToken(option);
            }
        }

        read();

        return type;
    }

    /**
     * Reads the brackets of a Java-style array after a type or a variable name: int[] or
     * name[10]. A byte array is binary data.
     *
     * @param depth               the number of array levels read so far
     * @param typeName            the name of the element type as written
     * @param required            whether at least one pair of brackets must follow
     * @param originalTypeIsArray whether the type was already an array before the name
     */
    public Type readArrayType(Type type, int depth, String typeName, boolean required,
                              boolean originalTypeIsArray) {

        if (required && token.tokenType != Tokens.LEFTBRACKET) {
            throw unexpectedToken();
        }

        while (token.tokenType == Tokens.LEFTBRACKET) {
            // mightExpectBracket is raised while each bracket pair is read and restored in
            // finally, so an error inside still leaves the scanner flag as it was before.
            boolean saved = scanner.mightExpectBracket;

            scanner.mightExpectBracket = true;

            try {
                read();

                // An empty [] gives the default cardinality 1024; [10] gives 10.
                int cardinality = 1024;

                if (token.tokenType == Tokens.X_VALUE) {
                    cardinality = readInteger();
                }

                readThis(Tokens.RIGHTBRACKET);

                // Only the first level of a plain byte type becomes VARBINARY: byte[] is binary
                // data and byte[][] is an array of binary values. A type that was already an array
                // before the name stays an array.
                if (depth == 0 && !originalTypeIsArray && "byte".equalsIgnoreCase(typeName)
                        && !type.isArrayType()) {
                    type = Type.SQL_VARBINARY;
                } else {
                    type = new ArrayType(type, cardinality);
                }

                depth++;
            } finally {
                scanner.mightExpectBracket = saved;
            }
        }

        return type;
    }

    /** Returns the default of a variable of the type: an empty array for an array, else null. */
    public Expression createArrayDefaults(Type type) {

        // An array variable starts as an empty Object array of its type. Any other type returns
        // null, which leaves the default to the caller.
        if (type.isArrayType()) {
            return new ExpressionValue(new Object[0], type);
        }

        return null;
    }

    /**
     * Reads a bracketed list of column definitions, name and type, and returns the columns by
     * name.
     */
    public HashMappedList readRowDefinition() {

        // Columns keep the order they are written. Their names have no parent table, since
        // readNewColumnName gets null, and collation and user types are allowed in their types.
        HashMappedList list = new HashMappedList();

        readThis(Tokens.OPENBRACKET);

        while (true) {
            NameManager.ObjectName name = readNewColumnName(null);
            Type type = readTypeDefinition(true, true);

            ColumnSchema column = new ColumnSchema(name, type, true, false, null);

            // add returns false for a column name already present, which raises error 5578.
            if (!list.add(name.name, column)) {
                throw com.alvitra.ds.error.Error.error(5578, name.name);
            }

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        return list;
    }

    // ----------------------------------------------------------------------------------------
    // value expressions

    /** Reads a value expression, boolean conditions included. */
    public Expression XreadValueExpression() {
        // A boolean condition such as a = b AND c is also a value here; the reader starts at the
        // OR level.
        return XreadAllTypesCommonValueExpression(true);
    }

    /** Reads a value expression, or returns null when no value starts at the current token. */
    public Expression XreadValueExpressionOrNull() {

        // Only the current token is checked against a fixed stop list, so any other word, even a
        // misspelled keyword, counts as a start and fails later inside the value reader.
        if (!isValueStart()) {
            return null;
        }

        return XreadValueExpression();
    }

    /**
     * Reads a value expression where a query may also stand: a SELECT gives a row subquery
     * whose rows are the value.
     */
    public Expression XreadValueExpressionWithContext() {

        // Only SELECT or WITH at the current token gives this row subquery. A bracketed (SELECT
        // ...) goes through the value reader instead and becomes a scalar subquery in
        // readBracketedExpression.
        if (token.tokenType == Tokens.SELECT || token.tokenType == Tokens.WITH) {
            SubQuery subQuery = XreadSubqueryBody(RangeVariable.emptyArray, 22);

            return new Expression(22, subQuery);
        }

        return XreadValueExpression();
    }

    /** Reads a boolean condition: predicates joined by AND, OR and NOT. */
    public Expression XreadBooleanValueExpression() {
        return readOrExpression();
    }

    /**
     * Reads a value expression; with boole set, comparisons and boolean operators are part of
     * it, otherwise it ends before them.
     */
    public Expression XreadAllTypesCommonValueExpression(boolean boole) {
        // With boole false the reader starts at the concatenation level, so it ends before
        // comparison operators, AND and OR, leaving them unread.
        return boole ? readOrExpression()
                     : readConcatExpression();
    }

    /** Reads a character value: operands joined by ||. */
    public Expression XreadStringValueExpression() {
        return readConcatExpression();
    }

    /** Reads the left operand of a predicate: a value or a row of values. */
    public Expression XreadRowValuePredicand() {
        return readConcatExpression();
    }

    /** Returns true when the current token can start a value. */
    protected boolean isValueStart() {

        // These tokens close or separate a clause. Everything else, keywords included, is taken as
        // a possible start.
        switch (token.tokenType) {

            case Tokens.X_ENDPARSE :
            case Tokens.SEMICOLON :
            case Tokens.CLOSEBRACKET :
            case Tokens.CLOSEBRACE :
            case Tokens.COMMA :
            case Tokens.END :
            case Tokens.THEN :
            case Tokens.ELSE :
            case Tokens.FROM :
            case Tokens.WHERE :
            case Tokens.ON :
            case Tokens.AS :
            case Tokens.EQUALS :
                return false;

            default :
                return true;
        }
    }

    /**
     * OR binds loosest: a OR b AND c parses as a OR (b AND c).
     */
    private Expression readOrExpression() {

        Expression e = readAndExpression();

        // Each OR read wraps the tree so far with the next AND-level operand, so repeated ORs nest
        // to the left: a OR b OR c becomes (a OR b) OR c.
        while (token.tokenType == Tokens.OR) {
            read();

            e = new ExpressionLogical(50, e, readAndExpression());
        }

        return e;
    }

    private Expression readAndExpression() {

        Expression e = readNotExpression();

        // AND binds tighter than OR and groups to the left in the same way: a AND b AND c becomes
        // (a AND b) AND c.
        while (token.tokenType == Tokens.AND) {
            read();

            e = new ExpressionLogical(49, e, readNotExpression());
        }

        return e;
    }

    private Expression readNotExpression() {

        // NOT is read recursively, so NOT NOT x gives two nested negations. It covers a whole
        // predicate: NOT a = b negates the comparison, not a.
        if (token.tokenType == Tokens.NOT) {
            read();

            return new ExpressionLogical(48, readNotExpression());
        }

        return readPredicate();
    }

    private Expression readPredicate() {

        // EXISTS and UNIQUE take a bracketed query, built as a table subquery and wrapped in a
        // logical node with the two different codes.
        if (token.tokenType == Tokens.EXISTS || token.tokenType == Tokens.UNIQUE) {
            int opType = token.tokenType == Tokens.EXISTS ? 55
                                                          : 57;

            read();
            readThis(Tokens.OPENBRACKET);

            SubQuery subQuery = XreadSubqueryBody(RangeVariable.emptyArray, 23);

            readThis(Tokens.CLOSEBRACKET);

            return new ExpressionLogical(opType, new Expression(23, subQuery));
        }

        // Every other predicate starts with a concatenation-level operand, so the operands of a
        // comparison hold no AND, OR or NOT without brackets.
        Expression e = XreadRowValuePredicand();

        return XreadPredicateRightPart(e);
    }

    /** Returns the comparison operation of the current token, or -1. */
    private int getComparisonOpType() {

        // -1 marks no comparison operator, and the caller then goes on to IS, NOT, LIKE, BETWEEN
        // and IN.
        switch (token.tokenType) {

            case Tokens.EQUALS :
                return 41;

            case Tokens.GREATER_EQUALS :
                return 42;

            case Tokens.GREATER :
                return 43;

            case Tokens.LESS :
                return 44;

            case Tokens.LESS_EQUALS :
                return 45;

            case Tokens.NOT_EQUALS :
                return 46;

            default :
                return -1;
        }
    }

    /**
     * Reads the part of a predicate after its left operand: a comparison, IS [NOT] NULL,
     * [NOT] LIKE, [NOT] BETWEEN, [NOT] IN. Returns the operand itself when no predicate follows.
     */
    public Expression XreadPredicateRightPart(Expression l) {

        int opType = getComparisonOpType();

        if (opType != -1) {
            read();

            // Quantified comparison: = ANY (SELECT ...) keeps the comparison code and wraps the
            // table subquery. SOME takes the same code as ANY.
            if (token.tokenType == Tokens.ALL || token.tokenType == Tokens.ANY
                    || token.tokenType == Tokens.SOME) {
                int quantifier = token.tokenType == Tokens.ALL ? 51
                                                               : 52;

                read();
                readThis(Tokens.OPENBRACKET);

                SubQuery subQuery = XreadSubqueryBody(RangeVariable.emptyArray, 23);

                readThis(Tokens.CLOSEBRACKET);

                return new ExpressionLogical(quantifier, opType, l,
                                             new Expression(23, subQuery));
            }

            // The right side is also read at concatenation level, so a = b = c stops after b and
            // leaves the second = unread for the caller.
            Expression r = XreadRowValuePredicand();

            return new ExpressionLogical(opType, l, r);
        }

        boolean not = false;

        switch (token.tokenType) {

            case Tokens.IS : {
                read();

                if (readIfThis(Tokens.NOT)) {
                    not = true;
                }

                Expression e;

                switch (token.tokenType) {

                    case Tokens.NULL :
                        read();

                        e = new ExpressionLogical(47, l);
                        break;

                    case Tokens.TRUE :
                    case Tokens.FALSE :
                        // IS TRUE and IS FALSE become an equality with a boolean literal, so x IS
                        // TRUE is built like x = TRUE. The literal is made before read() while the
                        // token still holds TRUE or FALSE.
                        e = new ExpressionLogical(41, l,
                                                  new ExpressionValue(Boolean.valueOf(
                                                      token.tokenType == Tokens.TRUE),
                                                          Type.SQL_BOOLEAN));

                        read();
                        break;

                    case Tokens.DISTINCT :
                        read();
                        readThis(Tokens.FROM);

                        // not is flipped, so IS DISTINCT FROM gives the negated node and IS NOT
                        // DISTINCT FROM gives the node alone.
                        e = new ExpressionLogical(58, l, XreadRowValuePredicand());
                        not = !not;
                        break;

                    default :
                        throw unexpectedToken();
                }

                return not ? new ExpressionLogical(48, e)
                           : e;
            }
            case Tokens.NOT : {
                // NOT after an operand belongs to the predicate only before LIKE, IN or BETWEEN.
                // Otherwise the position is restored and the operand comes back with NOT still
                // unread.
                int position = getPosition();

                read();

                if (token.tokenType != Tokens.LIKE && token.tokenType != Tokens.IN
                        && token.tokenType != Tokens.BETWEEN) {
                    rewind(position);

                    return l;
                }

                not = true;
                break;
            }
            default :
                break;
        }

        Expression e;

        switch (token.tokenType) {

            case Tokens.LIKE : {
                read();

                Expression pattern = XreadStringValueExpression();
                Expression escape  = null;

                if (readIfThis(Tokens.ESCAPE)) {
                    escape = XreadSimpleValueExpressionPrimary();
                }

                e = new ExpressionLogical(l, pattern, escape);
                break;
            }
            case Tokens.BETWEEN : {
                read();

                // SYMMETRIC and ASYMMETRIC are read the same way and the bounds are never swapped:
                // x BETWEEN 5 AND 1 stays x >= 5 AND x <= 1, using the codes getComparisonOpType
                // gives for >= and <=.
                if (token.tokenType == Tokens.SYMMETRIC || token.tokenType == Tokens.ASYMMETRIC) {
                    read();
                }

                Expression low = XreadRowValuePredicand();

                readThis(Tokens.AND);

                Expression high = XreadRowValuePredicand();

                // The operand l is the same object in both comparisons, not a copy.
                e = new ExpressionLogical(49, new ExpressionLogical(42, l, low),
                                          new ExpressionLogical(45, l, high));
                break;
            }
            case Tokens.IN : {
                read();

                e = new ExpressionLogical(54, l, readInValues());
                break;
            }
            default :
                return l;
        }

        return not ? new ExpressionLogical(48, e)
                   : e;
    }

    /** Reads the values after IN: a bracketed list or a subquery. */
    private Expression readInValues() {

        // A list of values becomes one node holding all elements. IN () fails, because a value is
        // required before the first comma check and the value reader rejects ')'.
        readThis(Tokens.OPENBRACKET);

        if (token.tokenType == Tokens.SELECT || token.tokenType == Tokens.WITH) {
            SubQuery subQuery = XreadSubqueryBody(RangeVariable.emptyArray, 23);

            readThis(Tokens.CLOSEBRACKET);

            return new Expression(23, subQuery);
        }

        HsqlArrayList list = new HsqlArrayList();

        while (true) {
            list.add(XreadValueExpression());

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        Expression[] nodes = new Expression[list.size()];

        list.toArray(nodes);

        return new Expression(26, nodes);
    }

    /**
     * || binds looser than + and -, so a || b + c is a || (b + c), and repeated || nest to the
     * left.
     */
    private Expression readConcatExpression() {

        Expression e = readAdditiveExpression();

        while (token.tokenType == Tokens.CONCAT) {
            read();

            e = new ExpressionArithmetic(36, e, readAdditiveExpression());
        }

        return e;
    }

    private Expression readAdditiveExpression() {

        Expression e = readTermExpression();

        // Addition and subtraction group to the left: a - b - c becomes (a - b) - c, not a - (b -
        // c).
        while (token.tokenType == Tokens.PLUS || token.tokenType == Tokens.MINUS) {
            int opType = token.tokenType == Tokens.PLUS ? 32
                                                        : 33;

            read();

            e = new ExpressionArithmetic(opType, e, readTermExpression());
        }

        return e;
    }

    private Expression readTermExpression() {

        Expression e = readFactorExpression();

        while (token.tokenType == Tokens.ASTERISK || token.tokenType == Tokens.DIVIDE) {
            int opType = token.tokenType == Tokens.ASTERISK ? 34
                                                            : 35;

            read();

            e = new ExpressionArithmetic(opType, e, readFactorExpression());
        }

        return e;
    }

    private Expression readFactorExpression() {

        // A minus before a numeric literal is folded into the literal, with the literal's own
        // type, so -5 is one constant rather than a negation node. Before anything else the minus
        // builds a negation node.
        if (token.tokenType == Tokens.MINUS) {
            read();

            if (token.tokenType == Tokens.X_VALUE && token.tokenValue instanceof Number) {
                Type type = token.dataType;
                Object value = type.negate(token.tokenValue);

                read();

                return new ExpressionValue(value, type);
            }

            return new ExpressionArithmetic(31, readFactorExpression());
        }

        // A unary plus is read and dropped; +x gives the same tree as x.
        if (token.tokenType == Tokens.PLUS) {
            read();

            return readFactorExpression();
        }

        // Subscripts and AT modifiers bind tighter than a sign, so -a[1] negates the element a[1].
        Expression e = XreadSimpleValueExpressionPrimary();

        return readPostfix(e);
    }

    /** Reads what may follow a value: array subscripts and AT TIME ZONE. */
    private Expression readPostfix(Expression e) {

        // Subscripts chain left to right, so a[1][2] indexes the result of a[1]. [*] builds an
        // unnest node instead of an index.
        while (token.tokenType == Tokens.LEFTBRACKET) {
            read();

            if (token.tokenType == Tokens.ASTERISK) {
                read();
                readThis(Tokens.RIGHTBRACKET);

                e = new ExpressionArrayUnnest(e, true);

                continue;
            }

            Expression index = XreadValueExpression();

            readThis(Tokens.RIGHTBRACKET);

            e = new ExpressionOp(99, e, index);
        }

        return XreadModifier(e);
    }

    /** Reads an optional AT TIME ZONE or AT LOCAL after a date-time value. */
    public Expression XreadModifier(Expression e) {

        if (token.tokenType != Tokens.AT) {
            return e;
        }

        // AT followed by anything other than LOCAL or TIME is not a modifier: the position is
        // restored and the value returned with AT unread.
        int position = getPosition();

        read();

        // AT LOCAL builds the same node as AT TIME ZONE, with a null zone operand.
        if (token.tokenType == Tokens.LOCAL) {
            read();

            return new ExpressionOp(92, e, null);
        }

        if (token.tokenType == Tokens.TIME) {
            read();
            readThis(Tokens.ZONE);

            return new ExpressionOp(92, e, XreadSimpleValueExpressionPrimary());
        }

        rewind(position);

        return e;
    }

    /**
     * Reads a value without operators around it: a literal, a name, a function call, a bracketed
     * expression or row, CASE, CAST, a subquery, a parameter or an @variable.
     */
    public Expression XreadSimpleValueExpressionPrimary() {

        Expression e;

        switch (token.tokenType) {

            case Tokens.X_VALUE :
                e = new ExpressionValue(token.tokenValue, token.dataType);

                read();

                return e;

            case Tokens.NULL :
                read();

                // NULL becomes a value with no type. The type is left for later resolution.
                return new ExpressionValue(null, null);

            case Tokens.TRUE :
            case Tokens.FALSE :
                e = new ExpressionValue(Boolean.valueOf(token.tokenType == Tokens.TRUE),
                                        Type.SQL_BOOLEAN);

                read();

                return e;

            case Tokens.QUESTION :
                read();

                // Each '?' becomes a parameter node registered at once, so parameter indexes
                // follow the order in which the '?' tokens are read.
                e = new ExpressionColumn(8);

                compileContext.addParameter(e);

                return e;

            case Tokens.DEFAULT :
                read();

                return new ExpressionColumn(4);

            case Tokens.AT_SIGN :
                read();
                checkIsSimpleName();

                // The name after '@' becomes a column reference with no table or dataspace
                // qualifier, the same node readNameExpression builds for a plain one-part name.
                e = new ExpressionColumn(null, null, token.tokenString);

                read();

                return e;

            case Tokens.OPENBRACKET :
                return readBracketedExpression();

            case Tokens.CASE :
                return readCaseExpression();

            case Tokens.CAST :
            case Tokens.CONVERT :
                return readCastExpression();

            case Tokens.NULLIF :
                return readNullIfExpression();

            case Tokens.COALESCE :
            case Tokens.IFNULL :
                return readCoalesceExpression();

            // EXISTS and UNIQUE inside a value lead back to readPredicate, so EXISTS (...) can
            // stand anywhere a value can.
            case Tokens.EXISTS :
            case Tokens.UNIQUE :
                return readPredicate();

            case Tokens.ARRAY :
                return readCollection(19);

            case Tokens.DATE :
            case Tokens.TIME :
            case Tokens.TIMESTAMP :
            case Tokens.INTERVAL : {
                // DATE, TIME, TIMESTAMP and INTERVAL start a literal only when a literal or a
                // minus comes next. Otherwise the word falls through to the date-time functions
                // and then to the name reader, so a column named date can still be used.
                if (isFollowedByValue()) {
                    return readDateTimeIntervalLiteral();
                }

                break;
            }
            case Tokens.COUNT :
            case Tokens.SUM :
            case Tokens.AVG :
            case Tokens.MIN :
            case Tokens.MAX :
            case Tokens.EVERY :
            case Tokens.SOME :
            case Tokens.STDDEV_POP :
            case Tokens.STDDEV_SAMP :
            case Tokens.VAR_POP :
            case Tokens.VAR_SAMP :
            case Tokens.ARRAY_AGG :
            case Tokens.GROUP_CONCAT :
            case Tokens.MEDIAN :
                // An aggregate word is a call only when '(' comes next, checked first on the raw
                // next character and then on the next token. Otherwise it is read as a name, so a
                // column called count stays usable.
                if (scanner.isNextCharacterOpenBracket() || isFollowedByOpenBracket()) {
                    return readAggregate();
                }

                break;

            case Tokens.READ :
            case Tokens.TAKE :
                // READ and TAKE start a queue expression only when a word comes next, such as
                // FIRST or the queue clause. Otherwise they are read as names.
                if (isFollowedByWord()) {
                    return readReadTakeExpression();
                }

                break;

            case Tokens.NEXT :
                // peekNext has confirmed VALUE, so two read() calls step over NEXT and VALUE. The
                // sequence must exist, or readSchemaObjectName raises its missing-object error.
                if (peekNext().token.tokenType == Tokens.VALUE) {
                    read();
                    read();
                    readThis(Tokens.FOR);

                    return new ExpressionColumn(
                        (NumberSequence) readSchemaObjectName(SchemaObject.SEQUENCE));
                }

                break;

            default :
                break;
        }

        // Date-time functions are tried before the name reader, since their keywords would
        // otherwise reach readNameExpression.
        Expression dateTime = XreadDateTimeValueFunctionOrNull();

        if (dateTime != null) {
            return dateTime;
        }

        return readNameExpression();
    }

    /** Returns true when the token after the current one is a literal. */
    private boolean isFollowedByValue() {

        Scanner peek = peekNext();

        // A minus counts too, because readDateTimeIntervalLiteral accepts a sign between INTERVAL
        // and its quoted text.
        return peek.token.tokenType == Tokens.X_VALUE || peek.token.tokenType == Tokens.MINUS;
    }

    /** Returns true when the token after the current one is '('. */
    private boolean isFollowedByOpenBracket() {
        return peekNext().token.tokenType == Tokens.OPENBRACKET;
    }

    /** Returns true when the token after the current one is a word. */
    private boolean isFollowedByWord() {

        Token next = peekNext().token;

        return next.isUndelimitedIdentifier || next.isDelimitedIdentifier;
    }

    /** Returns a scanner positioned on the token after the current one. */
    protected Scanner peekNext() {

        // A new scanner over the same text starts at the current scanner's position, so looking
        // ahead never moves the parser. Each call scans again, and readNameExpression can peek
        // more than once for the same token.
        Scanner peek = new Scanner(scanner.sqlString);

        peek.position(scanner.getCurrentPosition());
        peek.scanNext();

        return peek;
    }

    /** Reads ( ... ): a subquery, a value, or a row of values. */
    private Expression readBracketedExpression() {

        readThis(Tokens.OPENBRACKET);

        if (token.tokenType == Tokens.SELECT || token.tokenType == Tokens.WITH) {
            SubQuery subQuery = XreadSubqueryBody(RangeVariable.emptyArray, 21);

            readThis(Tokens.CLOSEBRACKET);

            return new Expression(21, subQuery);
        }

        Expression e = XreadValueExpression();

        // (a) gives the value itself with no row node. (a, b) gives a row of two values. A row
        // needs its comma right after the first value.
        if (token.tokenType == Tokens.COMMA) {
            HsqlArrayList list = new HsqlArrayList();

            list.add(e);

            while (readIfThis(Tokens.COMMA)) {
                list.add(XreadValueExpression());
            }

            Expression[] nodes = new Expression[list.size()];

            list.toArray(nodes);

            e = new Expression(25, nodes);
        }

        readThis(Tokens.CLOSEBRACKET);

        return e;
    }

    /** Reads CASE ... END, simple or searched, as nested CASEWHEN operations. */
    private Expression readCaseExpression() {

        readThis(Tokens.CASE);

        Expression operand = null;

        // Anything other than WHEN after CASE is the operand of a simple CASE; it is read at
        // concatenation level.
        if (token.tokenType != Tokens.WHEN) {
            operand = XreadRowValuePredicand();
        }

        HsqlArrayList conditions = new HsqlArrayList();
        HsqlArrayList results    = new HsqlArrayList();

        while (readIfThis(Tokens.WHEN)) {
            Expression condition;

            if (operand == null) {
                condition = XreadBooleanValueExpression();
            } else {
                // With an operand, WHEN may hold a predicate tail such as > 5 or IS NULL, applied
                // to the operand. Every WHEN shares the same operand object.
                condition = XreadPredicateRightPart(operand);

                // When no predicate follows, XreadPredicateRightPart returns the operand itself,
                // detected here by identity, and WHEN v is read as an equality between the operand
                // and v.
                if (condition == operand) {
                    condition = new ExpressionLogical(operand, XreadRowValuePredicand());
                }
            }

            readThis(Tokens.THEN);

            conditions.add(condition);
            results.add(XreadValueExpression());
        }

        if (conditions.isEmpty()) {
            throw unexpectedToken();
        }

        // Without ELSE the result is an untyped null value.
        Expression elseExpression = new ExpressionValue(null, null);

        if (readIfThis(Tokens.ELSE)) {
            elseExpression = XreadValueExpression();
        }

        readThis(Tokens.END);

        // END CASE is accepted as well as END.
        readIfThis(Tokens.CASE);

        Expression e = elseExpression;

        // The nodes are built from the last WHEN back to the first, so the first WHEN tested is
        // the first written. CASE WHEN c1 THEN r1 WHEN c2 THEN r2 ELSE e END becomes a node for c1
        // whose alternative pairs r1 with the node for c2, which pairs r2 with e.
        for (int i = conditions.size() - 1; i >= 0; i--) {
            Expression alternative = new ExpressionOp(96, (Expression) results.get(i), e);

            e = new ExpressionOp(93, (Expression) conditions.get(i), alternative);
        }

        return e;
    }

    /** Reads CAST(value AS type) or CONVERT(value, type). */
    private Expression readCastExpression() {

        boolean isConvert = token.tokenType == Tokens.CONVERT;

        read();
        readThis(Tokens.OPENBRACKET);

        // A value is required: in CAST(AS INT) the OrNull reader stops at AS and the
        // unexpected-token error is raised there.
        Expression e = XreadValueExpressionOrNull();

        if (e == null) {
            throw unexpectedToken();
        }

        // CONVERT takes a comma and CAST takes AS; after that both read a full type, with
        // collation and user types allowed, and build the same node.
        if (isConvert) {
            readThis(Tokens.COMMA);
        } else {
            readThis(Tokens.AS);
        }

        Type type = readTypeDefinition(true, true);

        readThis(Tokens.CLOSEBRACKET);

        return new ExpressionOp(e, type);
    }

    /** Reads NULLIF(a, b) as CASE WHEN a = b THEN NULL ELSE a END. */
    private Expression readNullIfExpression() {

        read();
        readThis(Tokens.OPENBRACKET);

        Expression a = XreadValueExpression();

        readThis(Tokens.COMMA);

        Expression b = XreadValueExpression();

        readThis(Tokens.CLOSEBRACKET);

        // The first argument appears twice in the tree, as the compared value and as the result,
        // as the same object.
        Expression alternative = new ExpressionOp(96, new ExpressionValue(null, null), a);

        return new ExpressionOp(93, new ExpressionLogical(a, b), alternative);
    }

    /** Reads COALESCE(a, b, ...) as nested CASE WHEN x IS NOT NULL THEN x ELSE ... END. */
    private Expression readCoalesceExpression() {

        read();
        readThis(Tokens.OPENBRACKET);

        HsqlArrayList list = new HsqlArrayList();

        while (true) {
            list.add(XreadValueExpression());

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        // Built from the end: the last argument is the fallback with no test, and each earlier one
        // is tested for not null in turn. COALESCE(a) alone gives a itself. IFNULL takes this path
        // too, so it accepts any number of arguments.
        Expression e = (Expression) list.get(list.size() - 1);

        for (int i = list.size() - 2; i >= 0; i--) {
            Expression value     = (Expression) list.get(i);
            Expression condition = new ExpressionLogical(48,
                new ExpressionLogical(47, value));

            e = new ExpressionOp(93, condition, new ExpressionOp(96, value, e));
        }

        return e;
    }

    /**
     * Reads an array value: ARRAY[a, b], ARRAY(subquery), [a, b] or {a, b}; the opType is that
     * of the result, 19 for an array.
     */
    public Expression readCollection(int opType) {

        // mightExpectBracket is raised only around the read that steps past ARRAY, and the finally
        // puts it back even if that read fails.
        boolean saved = scanner.mightExpectBracket;

        scanner.mightExpectBracket = true;

        try {
            if (token.tokenType == Tokens.ARRAY) {
                read();
            }
        } finally {
            scanner.mightExpectBracket = saved;
        }

        // A '(' here must hold a query: ARRAY(SELECT ...) becomes an array subquery of code 100.
        if (token.tokenType == Tokens.OPENBRACKET) {
            read();

            SubQuery subQuery = XreadSubqueryBody(RangeVariable.emptyArray, 100);

            readThis(Tokens.CLOSEBRACKET);

            return new Expression(100, subQuery);
        }

        int close;

        // Square brackets or braces open the element list, and the same kind must close it. Any
        // other token after ARRAY is an unexpected-token error.
        if (token.tokenType == Tokens.LEFTBRACKET) {
            close = Tokens.RIGHTBRACKET;
        } else if (token.tokenType == Tokens.OPENBRACE) {
            close = Tokens.CLOSEBRACE;
        } else {
            throw unexpectedToken();
        }

        read();

        HsqlArrayList list = new HsqlArrayList();

        // [] and {} give an empty array; a trailing comma is not allowed, since a value must
        // follow each comma.
        if (token.tokenType != close) {
            while (true) {
                list.add(XreadValueExpression());

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }
        }

        readThis(close);

        Expression[] nodes = new Expression[list.size()];

        list.toArray(nodes);

        return new Expression(opType, nodes);
    }

    /** Reads DATE 'text', TIME 'text', TIMESTAMP 'text' or INTERVAL 'text' fields. */
    public Expression readDateTimeIntervalLiteral() {

        int tokenType = token.tokenType;

        read();

        if (tokenType == Tokens.INTERVAL) {
            // The sign comes before the quoted text and the fields after it. The text is converted
            // with the interval type those fields give and then negated, so INTERVAL -'3' DAY is
            // minus three days.
            boolean minus = readIfThis(Tokens.MINUS);
            String  text  = readQuotedString();
            Type    type  = readIntervalType();
            Object  value = type.convertToType(session, text, Type.SQL_VARCHAR);

            if (minus) {
                value = type.negate(value);
            }

            return new ExpressionValue(value, type);
        }

        String text = readQuotedString();
        Type   type;

        switch (tokenType) {

            case Tokens.DATE :
                type = Type.SQL_DATE;
                break;

            case Tokens.TIME :
                // hasZone decides between the type with time zone and the plain one, by the text
                // alone.
                type = hasZone(text) ? Type.SQL_TIME_WITH_TIME_ZONE
                                     : Type.SQL_TIME;
                break;

            default :
                type = hasZone(text) ? Type.SQL_TIMESTAMP_WITH_TIME_ZONE
                                     : Type.SQL_TIMESTAMP;
        }

        Object value = type.convertToType(session, text, Type.SQL_VARCHAR);

        return new ExpressionValue(value, type);
    }

    private static boolean hasZone(String text) {

        // Only the part after the last blank or 'T' is examined. A '+' or a '-' past its first
        // character, or a trailing Z, marks a zone. For 10:00:00+02:00 the '+' is at index 8, so
        // the time has a zone. With neither a blank nor a T, t is -1 and the whole text is
        // examined.
        int t = Math.max(text.lastIndexOf(' '), text.lastIndexOf('T'));
        String time = text.substring(t + 1);

        return time.indexOf('+') > 0 || time.lastIndexOf('-') > 0 || time.endsWith("Z");
    }

    /**
     * Reads a function that gives the current date or time, such as CURRENT_TIMESTAMP, or
     * returns null when the current token is not one.
     */
    public Expression XreadDateTimeValueFunctionOrNull() {

        switch (token.tokenType) {

            case Tokens.CURRENT_DATE :
            case Tokens.CURRENT_TIME :
            case Tokens.CURRENT_TIMESTAMP :
            case Tokens.LOCALTIME :
            case Tokens.LOCALTIMESTAMP :
            case Tokens.NOW :
            case Tokens.SYSDATE :
            case Tokens.SYSTIMESTAMP :
            case Tokens.TODAY :
                break;

            default :
                return null;
        }

        // A null function makes this method return null, and the caller reads the word as a name.
        FunctionSQL function = FunctionSQL.newSQLFunction(token.tokenString, compileContext);

        if (function == null) {
            return null;
        }

        return readSQLFunction(function);
    }

    /**
     * Reads a call of an SQL function whose name is the current token; the arguments are read
     * as the function's parse list describes them.
     */
    public Expression readSQLFunction(FunctionSQL function) {

        // The function object is filled in place by readFunctionArguments and returned as the
        // expression.
        read();
        readFunctionArguments(function);

        return function;
    }

    /** Reads the arguments of the function after its name. */
    protected void readFunctionArguments(FunctionSQL function) {

        short[] parseList = function.parseList;

        // A function with a null or empty parse list gets the shared empty argument array, and
        // nothing after its name is read.
        if (parseList == null || parseList.length == 0) {
            function.setArguments(Expression.emptyArray);

            return;
        }

        HsqlArrayList list = new HsqlArrayList();

        readByParseList(parseList, 0, parseList.length, list);

        Expression[] args = new Expression[list.size()];

        list.toArray(args);
        function.setArguments(args);
    }

    /**
     * Reads the tokens and values a parse list asks for. A parse list is a sequence of codes:
     * a token code is a token to read; QUESTION reads a value; X_POS_INTEGER reads an integer;
     * X_KEYSET n k1..kn reads one of the n keywords, whose code becomes a value; X_OPTION n makes
     * the next n codes optional, and X_REPEAT n repeats them. Values go into the list in order,
     * with null for each value of an option that is left out.
     */
    private void readByParseList(short[] list, int start, int end, HsqlArrayList values) {

        int i = start;

        // Worked example: the codes OPENBRACKET, QUESTION, X_OPTION 2 COMMA QUESTION, CLOSEBRACKET
        // applied to f(a) read '(' and a. The ')' does not start the optional group, so one null
        // is added for its value, and ')' is read. The values are [a, null].
        while (i < end) {
            int code = list[i];

            switch (code) {

                case Tokens.QUESTION :
                    values.add(XreadValueExpression());

                    i++;
                    break;

                case Tokens.X_POS_INTEGER : {
                    int value = readInteger();

                    // A negative integer raises error 5563.
                    if (value < 0) {
                        throw com.alvitra.ds.error.Error.error(5563);
                    }

                    values.add(new ExpressionValue(Integer.valueOf(value), Type.SQL_INTEGER));

                    i++;
                    break;
                }
                case Tokens.X_KEYSET : {
                    // The matched keyword's token code is stored as an integer value, so the
                    // function sees which keyword was written, not its text. i then skips the
                    // count and all n keywords.
                    int count = list[i + 1];

                    if (!isInKeySet(list, i + 2, count)) {
                        throw unexpectedToken();
                    }

                    values.add(new ExpressionValue(Integer.valueOf(token.tokenType),
                                                   Type.SQL_INTEGER));
                    read();

                    i += 2 + count;
                    break;
                }
                case Tokens.X_OPTION : {
                    int count = list[i + 1];
                    int from  = i + 2;
                    // Math.min keeps a group whose count runs past this call's range within the
                    // range.
                    int to    = Math.min(from + count, end);

                    if (isGroupStart(list, from, to)) {
                        readByParseList(list, from, to, values);
                    } else {
                        // For a skipped option one null is added for each value the group would
                        // have given, so later values keep their positions in the list.
                        for (int k = 0; k < countValues(list, from, to); k++) {
                            values.add(null);
                        }
                    }

                    i = to;
                    break;
                }
                case Tokens.X_REPEAT : {
                    int count = list[i + 1];
                    int from  = i + 2;
                    int to    = Math.min(from + count, end);

                    // A repeated group is read as long as the current token starts it. Zero
                    // matches add nothing, unlike a skipped option, which adds nulls.
                    while (isGroupStart(list, from, to)) {
                        readByParseList(list, from, to, values);
                    }

                    i = to;
                    break;
                }
                default :
                    // Any other code is a token that must appear here, and readThis raises an
                    // error if it does not.
                    readThis(code);

                    i++;
            }
        }
    }

    private boolean isInKeySet(short[] list, int from, int count) {

        for (int k = 0; k < count; k++) {
            if (token.tokenType == list[from + k]) {
                return true;
            }
        }

        return false;
    }

    /** Returns true when the current token starts the group of parse list codes. */
    private boolean isGroupStart(short[] list, int from, int to) {

        // An empty group never starts.
        if (from >= to) {
            return false;
        }

        int code = list[from];

        switch (code) {

            case Tokens.QUESTION :
                // A value may start with any token except ')' or ',', so an optional value is
                // taken whenever the argument list has not ended.
                return token.tokenType != Tokens.CLOSEBRACKET
                       && token.tokenType != Tokens.COMMA;

            case Tokens.X_POS_INTEGER :
                return token.tokenType == Tokens.X_VALUE;

            case Tokens.X_KEYSET :
                return isInKeySet(list, from + 2, list[from + 1]);

            case Tokens.X_OPTION :
            case Tokens.X_REPEAT :
                // A nested option or repeat starts when its first inner code does; the count after
                // its header bounds the inner group.
                return isGroupStart(list, from + 2, Math.min(from + 2 + list[from + 1], to));

            default :
                return token.tokenType == code;
        }
    }

    /** Counts the values a group of parse list codes gives. */
    private static int countValues(short[] list, int from, int to) {

        // Nested groups are counted too: an option or repeat header is skipped by one extra step
        // and the loop then counts its inner codes. For QUESTION, X_KEYSET 2 k1 k2, i moves from 1
        // to 4 and then to 5, so the count is 2.
        int count = 0;

        for (int i = from; i < to; i++) {
            switch (list[i]) {

                case Tokens.QUESTION :
                case Tokens.X_POS_INTEGER :
                    count++;
                    break;

                case Tokens.X_KEYSET :
                    count++;

                    i += 1 + list[i + 1];
                    break;

                case Tokens.X_OPTION :
                case Tokens.X_REPEAT :
                    i++;
                    break;

                default :
            }
        }

        return count;
    }

    /**
     * Reads an aggregate function: COUNT(*), COUNT([DISTINCT] value), SUM, AVG, MIN, MAX and the
     * others.
     */
    private Expression readAggregate() {

        int tokenType = token.tokenType;
        int opType;

        switch (tokenType) {

            case Tokens.COUNT :
                opType = 71;
                break;

            case Tokens.SUM :
                opType = 72;
                break;

            case Tokens.MIN :
                opType = 73;
                break;

            case Tokens.MAX :
                opType = 74;
                break;

            case Tokens.AVG :
                opType = 75;
                break;

            case Tokens.EVERY :
                opType = 76;
                break;

            case Tokens.SOME :
                opType = 77;
                break;

            case Tokens.STDDEV_POP :
                opType = 78;
                break;

            case Tokens.STDDEV_SAMP :
                opType = 79;
                break;

            case Tokens.VAR_POP :
                opType = 80;
                break;

            case Tokens.VAR_SAMP :
                opType = 81;
                break;

            case Tokens.ARRAY_AGG :
                opType = 82;
                break;

            case Tokens.GROUP_CONCAT :
                opType = 83;
                break;

            default :
                // MEDIAN is the only aggregate word from the primary reader without its own case,
                // so it takes this default code.
                opType = 85;
        }

        read();
        readThis(Tokens.OPENBRACKET);

        boolean distinct = false;

        if (token.tokenType == Tokens.DISTINCT) {
            read();

            distinct = true;
        } else {
            // ALL is read and adds nothing; it gives the same node as no quantifier.
            readIfThis(Tokens.ALL);
        }

        Expression e;

        // Only COUNT without DISTINCT treats '*' as all rows. With DISTINCT, or for any other
        // aggregate, the '*' goes to the value reader.
        if (opType == 71 && token.tokenType == Tokens.ASTERISK && !distinct) {
            read();

            e = new ExpressionColumn(null, null);
        } else {
            e = XreadValueExpression();
        }

        Expression aggregate = new ExpressionAggregate(opType, distinct, e);

        readThis(Tokens.CLOSEBRACKET);

        return aggregate;
    }

    /** Returns true when a point and a name part follow the current token with no blank. */
    protected boolean isPeriodNext() {

        String sql = scanner.sqlString;
        int    pos = scanner.getCurrentPosition();

        // Looks at the raw characters right after the current token, so t.col is a qualified name
        // but t . col with blanks is not. A period followed by a digit is not taken as a name
        // part.
        if (pos + 1 >= sql.length() || sql.charAt(pos) != '.') {
            return false;
        }

        char next = sql.charAt(pos + 1);

        return Character.isLetter(next) || next == '_' || next == '$' || next == '['
               || next == '"' || next == '*';
    }

    /**
     * Reads a name and what it names: a column or variable (with up to two qualifiers, and a
     * path into its value beyond), a function, a routine of the user, a function of a function
     * unit (unit.function(...)), a method of a snapshot collection or the Java method of a
     * value.
     */
    protected Expression readNameExpression() {

        if (!(token.isUndelimitedIdentifier || token.isDelimitedIdentifier)) {
            throw unexpectedToken();
        }

        List<String> parts     = new ArrayList<>();
        int          tokenType = token.tokenType;

        parts.add(token.tokenString);

        while (isPeriodNext()) {
            // Two reads step over the period and onto the next part, which the character check has
            // already seen.
            read();
            read();

            // A '*' ends the name: the last part is the table and the one before it, if any, the
            // dataspace. From a.b.c.* only b and c are kept.
            if (token.tokenType == Tokens.ASTERISK) {
                read();

                String table  = parts.get(parts.size() - 1);
                String schema = parts.size() > 1 ? parts.get(parts.size() - 2)
                                                 : null;

                return new ExpressionColumn(schema, table);
            }

            if (!(token.isUndelimitedIdentifier || token.isDelimitedIdentifier)) {
                throw unexpectedToken();
            }

            parts.add(token.tokenString);
        }

        // Whether '(' follows is checked with peekNext while the current token is still the last
        // part of the name.
        boolean call = isFollowedByOpenBracket();
        int     n    = parts.size();

        if (n == 1) {
            String name = parts.get(0);

            // A one-part call first tries the named special forms and SQL and custom functions,
            // unless the name was quoted, and then the user's routines. A call that matches none
            // raises error 5501.
            if (call && !token.isDelimitedIdentifier) {
                Expression e = readNamedFunction(name, tokenType);

                if (e != null) {
                    return e;
                }
            }

            if (call) {
                Expression e = readRoutineCall(null, name);

                if (e != null) {
                    return e;
                }

                throw com.alvitra.ds.error.Error.error(5501, name);
            }

            read();

            return new ExpressionColumn(null, null, name);
        }

        if (n == 2) {
            String first  = parts.get(0);
            String second = parts.get(1);

            if (call) {
                // Two-part calls try a function unit of the first name, then a routine in a
                // dataspace of that name, then a snapshot collection, then a Java method of the
                // variable. A name that is both a function unit and a dataspace takes the function
                // unit.
                FunctionUnit unit = TriggerFunctionUnitManager.lookupFunctionUnit(first);

                if (unit != null) {
                    FunctionUnitEntry entry = unit.getEntry(second);

                    // An unknown entry of a known unit raises error 5501 with the full dotted
                    // name; there is no fallback to a routine.
                    if (entry == null) {
                        throw com.alvitra.ds.error.Error.error(5501, first + "." + second);
                    }

                    FunctionUnitCall function = new FunctionUnitCall(entry);

                    read();
                    readFunctionArguments(function);

                    return function;
                }

                // A routine lookup that finds nothing, or finds something that is not a routine,
                // does not raise an error; the collection and method checks below still run.
                if (store.schemaManager.findSchema(first) != null) {
                    Expression e = readRoutineCall(first, second);

                    if (e != null) {
                        return e;
                    }
                }
            }

            SchemaObject object = findSchemaObject(first, null, SchemaObject.COLLECTION);

            // This runs whether or not a call follows: even a.b without brackets goes to the
            // collection reader when a is a snapshot collection and this parser is a
            // ParserCommand.
            if (object instanceof SnapshotCollection && this instanceof ParserCommand) {
                List<String> spath = new ArrayList<>();

                spath.add(second);

                return new ParserSnapshotCollectionCall((ParserCommand) this).readMethod(
                    (SnapshotCollection) object, spath);
            }

            // a.b(...) where a is not a collection calls method b on the variable a.
            if (call) {
                read();

                return readMethodCall(new ExpressionColumn(null, null, first), second);
            }

            // a.b without brackets is column b of table or range a.
            read();

            return new ExpressionColumn(null, first, second);
        }

        // Three parts name dataspace, table and column. Four or more take the first two as table
        // and column and join the rest with '/' into a path inside the column's value, so a.b.c.d
        // is column b of a with path c/d.
        Expression column = new ExpressionColumn(n == 3 ? parts.get(0)
                                                        : null, parts.get(n == 3 ? 1
                                                                                 : 0), parts.get(
                                                                                     n == 3 ? 2
                                                                                            : 1));

        if (n > 3) {
            ExpressionSpathAccessor accessor = new ExpressionSpathAccessor(column);
            // When a call follows, the last part is the method name and is left out of the path:
            // a.b.c.d() gives path c and method d.
            int                     last     = call ? n - 1
                                                    : n;

            accessor.setSpath(String.join("/", parts.subList(2, last)));

            column = accessor;
        }

        if (call) {
            String method = parts.get(n - 1);

            // With three parts and a call, the parts are table, column and method: a.b.m() calls m
            // on column b of a, replacing the dataspace-qualified node built above.
            if (n == 3) {
                column = new ExpressionColumn(null, parts.get(0), parts.get(1));
            }

            read();

            return readMethodCall(column, method);
        }

        read();

        return column;
    }

    /**
     * With '(' the current token, reads the arguments of a Java method of the value and returns
     * the call; calls chained with a point follow.
     */
    protected Expression readMethodCall(Expression parent, String methodName) {

        readThis(Tokens.OPENBRACKET);

        List<Expression> arguments = new ArrayList<>();

        // An empty argument list is allowed: x.size() gives a call with no arguments.
        if (token.tokenType != Tokens.CLOSEBRACKET) {
            while (true) {
                arguments.add(XreadValueExpression());

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        ExpressionOp call = new ExpressionOp(parent, arguments);

        call.setMethodName(methodName);

        // A point after the closing bracket continues the chain only when a name and '(' follow,
        // so x.f().g() calls g on the result of f. The point is read as a token here, so blanks
        // around it are allowed. Otherwise the position is restored and the point stays for the
        // caller.
        if (token.tokenType == Tokens.PERIOD) {
            int position = getPosition();

            read();

            if ((token.isUndelimitedIdentifier || token.isDelimitedIdentifier)
                    && isFollowedByOpenBracket()) {
                String next = token.tokenString;

                read();

                return readMethodCall(call, next);
            }

            rewind(position);
        }

        return call;
    }

    /**
     * Reads a call of a function known by its name alone, the current token; returns null when
     * the name is not one.
     */
    private Expression readNamedFunction(String name, int tokenType) {

        // These names are matched case-insensitively and before any SQL or custom function, so a
        // function of the same name can never be called as a plain one-part name.
        switch (name.toUpperCase()) {

            case "UNNEST" : {
                read();
                readThis(Tokens.OPENBRACKET);

                Expression e = XreadValueExpression();

                readThis(Tokens.CLOSEBRACKET);

                return new ExpressionArrayUnnest(e, false);
            }
            case "UNFOLD" : {
                read();
                readThis(Tokens.OPENBRACKET);

                Expression   e       = XreadValueExpression();
                List<String> columns = new ArrayList<>();

                // Column names may follow the value, each after a comma; UNFOLD(x) with none gives
                // an empty list.
                while (readIfThis(Tokens.COMMA)) {
                    checkIsSimpleName();
                    columns.add(token.tokenString);
                    read();
                }

                readThis(Tokens.CLOSEBRACKET);

                return new ExpressionUnfold(e, columns);
            }
            case "EXPAND" : {
                read();
                readThis(Tokens.OPENBRACKET);

                Expression left = XreadValueExpression();

                readThis(Tokens.COMMA);

                Expression right      = XreadValueExpression();
                boolean    withUnfold = false;

                // An optional third argument must be the word UNFOLD; any other word raises an
                // unexpected-token error naming UNFOLD.
                if (readIfThis(Tokens.COMMA)) {
                    if (!"UNFOLD".equalsIgnoreCase(token.tokenString)) {
                        throw unexpectedToken("UNFOLD");
                    }

                    read();

                    withUnfold = true;
                }

                readThis(Tokens.CLOSEBRACKET);

                return new ExpressionExpand(left, right, withUnfold);
            }
            case "CLASSIFY" : {
                read();
                readThis(Tokens.OPENBRACKET);

                // DISTINCT is optional before the first of the three required values.
                boolean distinct = readIfThis(Tokens.DISTINCT);
                Expression e = XreadValueExpression();

                readThis(Tokens.COMMA);

                Expression tableName = XreadValueExpression();

                readThis(Tokens.COMMA);

                Expression clusters = XreadValueExpression();

                readThis(Tokens.CLOSEBRACKET);

                return new ExpressionClassifyAggregate(distinct, e, tableName, clusters);
            }
            case "TOURL" : {
                read();
                readThis(Tokens.OPENBRACKET);

                ToUrlExpression.ToUrlLink link     = readToUrlLink(false);
                ToUrlExpression.ToUrlLink linkName = null;
                String                    format   = null;
                String                    mimeType = null;

                // A non-literal second argument is the link name, and a format may follow it. A
                // literal second argument is the format itself. The mime type is read only after a
                // format, so toUrl(x, 'csv', 'text/csv') sets format and mime type, and toUrl(x,
                // n) sets only the link name.
                if (readIfThis(Tokens.COMMA)) {
                    if (token.tokenType != Tokens.X_VALUE) {
                        linkName = readToUrlLink(true);

                        if (readIfThis(Tokens.COMMA)) {
                            format = readQuotedString();
                        }
                    } else {
                        format = readQuotedString();
                    }

                    if (format != null && readIfThis(Tokens.COMMA)) {
                        mimeType = readQuotedString();
                    }
                }

                readThis(Tokens.CLOSEBRACKET);

                return new ToUrlExpression(link, linkName, format, mimeType);
            }
            case "VALUE_REFERENCE" : {
                read();
                readThis(Tokens.OPENBRACKET);

                Expression e = XreadValueExpression();

                readThis(Tokens.CLOSEBRACKET);

                // The single argument must come out of the value reader as an ExpressionOp node,
                // such as x.get(); a plain column or literal raises an unexpected-token error.
                if (!(e instanceof ExpressionOp)) {
                    throw unexpectedToken("VALUE_REFERENCE needs a method call");
                }

                return new ReferenceExpression((ExpressionOp) e);
            }
            default :
                break;
        }

        // SQL functions are tried before custom ones, and the custom lookup also gets the name's
        // own token code.
        FunctionSQL function = FunctionSQL.newSQLFunction(name, compileContext);

        if (function == null) {
            function = FunctionCustom.newCustomFunction(name, tokenType);
        }

        if (function == null) {
            return null;
        }

        return readSQLFunction(function);
    }

    /**
     * Reads the link or the link name of toUrl: a bracketed query, or a value.
     */
    private ToUrlExpression.ToUrlLink readToUrlLink(boolean isName) {

        // A '(' counts as a query only when SELECT comes next. Only a query specification is read,
        // so UNION or ORDER BY inside these brackets is not taken and fails at the closing
        // bracket.
        if (token.tokenType == Tokens.OPENBRACKET
                && peekNext().token.tokenType == Tokens.SELECT) {
            read();

            QuerySpecification select = XreadQuerySpecification();

            readThis(Tokens.CLOSEBRACKET);

            return isName ? new ToUrlExpression.ToUrlLinkNameQuerySpecification(select)
                          : new ToUrlExpression.ToUrlLinkQuerySpecification(select);
        }

        return new ToUrlExpression.ToUrlLinkExpression(XreadValueExpression());
    }

    /**
     * Reads the call of a routine of the user, with the routine name the current token; returns
     * null when there is no such routine.
     */
    protected Expression readRoutineCall(String schemaName, String name) {

        // The routine is looked up as a FUNCTION object. Anything found that is not a
        // RoutineSchema counts as absent. A null dataspace name goes through every fallback of
        // findSchemaObject.
        SchemaObject object = findSchemaObject(name, schemaName, SchemaObject.FUNCTION);

        if (!(object instanceof RoutineSchema)) {
            return null;
        }

        FunctionSQLInvoked function = new FunctionSQLInvoked((RoutineSchema) object);

        read();
        readThis(Tokens.OPENBRACKET);

        HsqlArrayList list = new HsqlArrayList();

        if (token.tokenType != Tokens.CLOSEBRACKET) {
            while (true) {
                list.add(XreadValueExpression());

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        Expression[] args = new Expression[list.size()];

        list.toArray(args);
        function.setArguments(args);

        return function;
    }

    // ----------------------------------------------------------------------------------------
    // values of the engine's own statements

    /**
     * Reads the text of a WHEN (condition) selector of an event subscription and returns the
     * condition as written.
     */
    public String readWhenClause() {

        readThis(Tokens.WHEN);
        readThis(Tokens.OPENBRACKET);

        int start = getPosition();
        int depth = 1;

        // Tokens are skipped while the bracket depth is counted, until the ')' that closes WHEN's
        // '('. WHEN (a = (b)) gives the text a = (b).
        while (true) {
            if (token.tokenType == Tokens.X_ENDPARSE) {
                throw unexpectedToken();
            }

            if (token.tokenType == Tokens.OPENBRACKET) {
                depth++;
            } else if (token.tokenType == Tokens.CLOSEBRACKET) {
                depth--;

                if (depth == 0) {
                    break;
                }
            }

            read();
        }

        // The text stops at the start of the closing bracket token, so the bracket is left out;
        // the read() after it consumes it.
        String selector = scanner.sqlString.substring(start, scanner.getTokenPosition()).trim();

        read();

        return selector;
    }

    /**
     * Reads the value of a FACETS column: ( key : value, ... ) pairs whose keys are the columns
     * of the facets, and returns a value of those facets.
     */
    public Expression readFacetsValue(List<ColumnSchema> columns) {

        Map<String, Object> values = new LinkedHashMap<>();

        // Empty brackets give an empty map. The opening bracket is read by the caller, and the
        // closing one is left unread here too.
        if (token.tokenType == Tokens.CLOSEBRACKET) {
            return new ExpressionFacetsValue(values, null);
        }

        while (true) {
            checkIsSimpleName();

            String key = token.tokenString;

            read();

            ColumnSchema column = null;

            // Keys are matched against column names with String.equals, so the match is exact and
            // case-sensitive.
            for (ColumnSchema c : columns) {
                if (c.getNameString().equals(key)) {
                    column = c;

                    break;
                }
            }

            if (column == null) {
                throw new DataspaceException("Invalid key '" + key + "' specified for facets.");
            }

            // key : value and key = value are both accepted.
            if (!readIfThis(Tokens.COLON)) {
                readThis(Tokens.EQUALS);
            }

            Expression value = XreadValueExpression();

            // The value is computed while parsing, with no range variables, and converted to the
            // column's type, so the map holds values, not expressions.
            value.resolveTypes(session, null);

            // A key written twice keeps its first position in the LinkedHashMap and takes the
            // later value.
            values.put(key, column.getDataType().convertToType(session, value.getValue(session),
                    value.getDataType()));

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        return new ExpressionFacetsValue(values, null);
    }

    /**
     * Reads READ or TAKE from a blocking queue:
     * READ|TAKE [FIRST|LAST] [FOR LOCK|OFFER|BATCH 'id'] FROM queue [WHERE condition]
     * [WAIT n unit].
     */
    public Expression readReadTakeExpression() {

        boolean isRead = token.tokenType == Tokens.READ;

        read();

        boolean isLast = false;

        // FIRST is the default; only LAST sets isLast.
        if (token.tokenType == Tokens.FIRST || token.tokenType == Tokens.LAST) {
            isLast = token.tokenType == Tokens.LAST;

            read();
        }

        int    takeFor = -1;
        String batchId = null;

        // FOR is read only after TAKE. After READ it stays unread and readThis(FROM) then fails on
        // it. takeFor holds the token code of LOCK, OFFER or BATCH, or -1 without FOR.
        if (!isRead && readIfThis(Tokens.FOR)) {
            switch (token.tokenType) {

                case Tokens.LOCK :
                case Tokens.OFFER :
                    takeFor = token.tokenType;

                    read();
                    break;

                case Tokens.BATCH :
                    takeFor = token.tokenType;

                    read();

                    batchId = readQuotedString();
                    break;

                default :
                    throw unexpectedToken();
            }
        }

        readThis(Tokens.FROM);

        SchemaObject object = readSchemaObjectName(SchemaObject.COLLECTION);

        // The queue must exist, or readSchemaObjectName raises its error, and it must be a
        // blocking queue. The message uses the name as written.
        if (!(object instanceof BlockingQueueCollection)) {
            throw new DataspaceException("Collection '" + lastReadName
                                         + "' is not a blocking queue.");
        }

        String condition = null;

        if (readIfThis(Tokens.WHERE)) {
            // The condition is parsed to check it and to find where it ends. The tree built is
            // dropped, and the text from its start, taken by getLastPart, is kept instead.
            int start = getPosition();

            XreadBooleanValueExpression();

            condition = getLastPart(start);
        }

        // Without WAIT the timeout is -1 in milliseconds. WAIT 5 reads the count, and the unit
        // after it is read with milliseconds as the default.
        long     timeout = -1;
        TimeUnit unit    = TimeUnit.MILLISECONDS;

        if (readIfThis(Tokens.WAIT)) {
            timeout = readLong();
            unit    = readTimeUnit(TimeUnit.MILLISECONDS);
        }

        return new ReadTakeExpression((BlockingQueueCollection) object, isRead, condition,
                                      timeout, unit, takeFor, batchId, isLast);
    }

    /**
     * Reads a full text search after FIND: FIND [TEXT | MATCH] query [IN index, ...]
     * [STATISTICS] [ASC | DESC] [TOP n]. Without indexes every full text index of the
     * dataspace is searched.
     */
    public Expression readFindTextExpression() {

        FullTextQuery.SearchType searchType = FullTextQuery.SearchType.TEXT;

        // TEXT is a token, but MATCH is a plain word, compared by text and only when unquoted.
        if (token.tokenType == Tokens.TEXT) {
            read();
        } else if ("MATCH".equalsIgnoreCase(token.tokenString) && !token.isDelimitedIdentifier) {
            read();

            searchType = FullTextQuery.SearchType.MATCH;
        }

        // The query text is a simple primary: a literal, a name, a call or a bracketed expression.
        // Without brackets, 'a' || 'b' would stop after 'a'.
        Expression          queryText = XreadSimpleValueExpressionPrimary();
        List<FullTextIndex> indexes   = new ArrayList<>();

        // Each index named after IN must exist; a missing one raises error 5501, and the result is
        // cast to FullTextIndex.
        if (readIfThis(Tokens.IN)) {
            while (true) {
                indexes.add((FullTextIndex) readSchemaObjectName(SchemaObject.TEXT_INDEX));

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }
        }

        FullTextQuery.ReturnType returnType = FullTextQuery.ReturnType.DATA;

        if ("STATISTICS".equalsIgnoreCase(token.tokenString) && !token.isDelimitedIdentifier) {
            read();

            returnType = FullTextQuery.ReturnType.STATISTICS;
        }

        // Results are in descending order unless ASC is written.
        FullTextQuery.OrderType orderType = FullTextQuery.OrderType.DESC;

        if (token.tokenType == Tokens.ASC || token.tokenType == Tokens.DESC) {
            orderType = token.tokenType == Tokens.ASC ? FullTextQuery.OrderType.ASC
                                                      : FullTextQuery.OrderType.DESC;

            read();
        }

        Expression top = null;

        // TOP and LIMIT are two words for the same count, read as a simple primary.
        if (readIfThis(Tokens.TOP) || readIfThis(Tokens.LIMIT)) {
            top = XreadSimpleValueExpressionPrimary();
        }

        return new FindTextExpression(queryText, new HashMap<>(), indexes, returnType,
                                      new ArrayList<>(), searchType, orderType, true, true,
                                      true, top);
    }

    /**
     * Reads a request to raise: a value expression that builds the request, resolved against the
     * range variables.
     */
    public Expression readRaiseRequestExpression(RangeVariable[] rangeVars) {

        Expression e = XreadValueExpression();

        // Names are resolved at once against the given range variables, so an unknown name fails
        // while the statement is parsed.
        resolveOuterReferencesAndTypes(rangeVars, e);

        return e;
    }

    /**
     * Resolves the names of the expression against the range variables and sets its types.
     */
    public void resolveOuterReferencesAndTypes(RangeVariable[] rangeVars, Expression e) {

        if (e == null) {
            return;
        }

        // Names no range variable resolves are collected, and checkColumnsResolved raises an error
        // for them, so types are only set on a tree whose names all resolved.
        HsqlList unresolved = e.resolveColumnReferences(session, rangeVars, null);

        ExpressionColumn.checkColumnsResolved(unresolved);
        e.resolveTypes(session, null);
    }

    /**
     * Resolves the expression against the variables of the block, or of the routine at its top
     * level.
     */
    public void resolveOuterReferencesAndTypes(RplScript routine, StatementCompound context,
            Expression e) {

        // Inside a block the block's range variables are used; at the routine's top level, with a
        // null context, the routine's parameters.
        RangeVariable[] rangeVars = context == null ? routine.getParameterRangeVariables()
                                                    : context.getRangeVariables();

        resolveOuterReferencesAndTypes(rangeVars, e);
    }

    /**
     * Makes a value assigned to a FLOB target fit the target: the value takes the target's
     * FLOB type when it has none of its own.
     */
    public void resolveFlobExpression(Session session, Expression expression, Type targetType) {

        // Values assigned to targets of any other type, and null expressions, are left as they
        // are.
        if (expression == null || !(targetType instanceof FlobType)) {
            return;
        }

        Type type = expression.getDataType();

        // A value already typed as FLOB keeps its own type. Otherwise it gets a new FlobType built
        // from the target's, not the target's own instance.
        if (type == null || !(type instanceof FlobType)) {
            expression.setDataType(session, new FlobType((FlobType) targetType));
        }
    }

    // ----------------------------------------------------------------------------------------
    // queries

    /**
     * Reads a query at the current token (SELECT, a bracketed query, TABLE name or VALUES) as a
     * subquery of the given kind: 21 scalar, 22 row, 23 table, 100 array.
     */
    public SubQuery XreadSubqueryBody(RangeVariable[] outerRanges, int opType) {

        // The depth rises while the inner query is read and falls in finally, so an error inside
        // cannot leave it raised. The SubQuery is built at the outer depth: a subquery of a
        // top-level query gets 0, and subqueries nested in it get 1.
        compileContext.subqueryDepth++;

        QueryExpression queryExpression;

        try {
            queryExpression = XreadQueryExpression();
        } finally {
            compileContext.subqueryDepth--;
        }

        SubQuery subQuery = new SubQuery(store, compileContext.subqueryDepth, queryExpression,
                                         opType);

        // The subquery is registered after the ones inside it, which were added while its query
        // was read, so getSubqueries lists inner subqueries before outer ones.
        compileContext.addSubquery(subQuery);

        return subQuery;
    }

    /**
     * Reads a query expression: query terms joined by UNION, EXCEPT and INTERSECT, with ORDER BY
     * and LIMIT / OFFSET / FETCH at the end.
     */
    public QueryExpression XreadQueryExpression() {

        // WITH may start any query expression, including one in brackets. Its names go into the
        // context for the whole statement, not only for this query.
        if (token.tokenType == Tokens.WITH) {
            XreadWithClause();
        }

        QueryExpression queryExpression = XreadQueryTerm();

        while (true) {
            int unionType;

            switch (token.tokenType) {

                case Tokens.UNION :
                    read();

                    // UNION DISTINCT is UNION: DISTINCT is read and adds nothing. MINUS_EXCEPT
                    // takes the EXCEPT path.
                    unionType = readIfThis(Tokens.ALL) ? QueryExpression.UNION_ALL
                                                       : QueryExpression.UNION;

                    readIfThis(Tokens.DISTINCT);
                    break;

                case Tokens.EXCEPT :
                case Tokens.MINUS_EXCEPT :
                    read();

                    unionType = readIfThis(Tokens.ALL) ? QueryExpression.EXCEPT_ALL
                                                       : QueryExpression.EXCEPT;

                    readIfThis(Tokens.DISTINCT);
                    break;

                case Tokens.INTERSECT :
                    read();

                    unionType = readIfThis(Tokens.ALL) ? QueryExpression.INTERSECT_ALL
                                                       : QueryExpression.INTERSECT;

                    readIfThis(Tokens.DISTINCT);
                    break;

                default :
                    unionType = -1;
            }

            if (unionType == -1) {
                break;
            }

            // Set operators are read left to right with equal precedence, so a UNION b INTERSECT c
            // becomes (a UNION b) INTERSECT c; other groupings need brackets.
            QueryExpression right  = XreadQueryTerm();
            QueryExpression union  = new QueryExpression(compileContext, queryExpression);

            union.addUnion(right, unionType);

            queryExpression = union;
        }

        // ORDER BY and the limit clauses apply to the combined query, not only to its last term.
        if (token.tokenType == Tokens.ORDER) {
            read();
            readThis(Tokens.BY);
            readOrderByList(queryExpression);
        }

        // Slot 0 is the offset and slot 1 the count, in the order XreadLimitOrNull returns them.
        Expression[] limit = XreadLimitOrNull();

        if (limit != null) {
            queryExpression.setLimitExpressions(limit[0], limit[1]);
        }

        return queryExpression;
    }

    /**
     * Reads WITH name [(columns)] AS (query) [, ...]: queries that the query after them reads
     * by name, as derived tables.
     */
    private void XreadWithClause() {

        readThis(Tokens.WITH);

        // WITH RECURSIVE raises an unsupported-feature error.
        if (token.tokenType == Tokens.RECURSIVE) {
            throw unsupportedFeature("WITH RECURSIVE");
        }

        while (true) {
            checkIsSimpleName();

            String name = token.tokenString;

            read();

            NameManager.SimpleName[] columns = null;

            if (token.tokenType == Tokens.OPENBRACKET) {
                columns = readColumnNames();
            }

            readThis(Tokens.AS);
            readThis(Tokens.OPENBRACKET);

            // The depth is raised and lowered as in XreadSubqueryBody, and the table subquery is
            // built at the outer depth.
            compileContext.subqueryDepth++;

            QueryExpression queryExpression;

            try {
                queryExpression = XreadQueryExpression();
            } finally {
                compileContext.subqueryDepth--;
            }

            readThis(Tokens.CLOSEBRACKET);

            SubQuery subQuery = new SubQuery(store, compileContext.subqueryDepth,
                                             queryExpression, 23);

            compileContext.addSubquery(subQuery);
            // The query is registered both as a subquery and by name. Each FROM reference to the
            // name builds a range variable over this same SubQuery object.
            compileContext.addNamedSubquery(name, subQuery, columns);

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }
    }

    /** Reads one query term: a query specification, a bracketed query, TABLE name or VALUES. */
    private QueryExpression XreadQueryTerm() {

        switch (token.tokenType) {

            case Tokens.OPENBRACKET : {
                read();

                QueryExpression queryExpression = XreadQueryExpression();

                readThis(Tokens.CLOSEBRACKET);

                return queryExpression;
            }
            case Tokens.SELECT :
                return XreadQuerySpecification();

            case Tokens.TABLE : {
                // TABLE name reads like SELECT * FROM name, and an alias and column list after the
                // name are read too.
                read();

                QuerySpecification select = new QuerySpecification(compileContext);

                select.addSelectColumnExpression(new ExpressionColumn(null, null));
                select.addRangeVariable(readTableRangeVariable());

                return select;
            }
            case Tokens.VALUES : {
                read();

                QueryExpression values = null;

                // each row, a value or a (row of values), is a select of its values; the rows
                // are joined with UNION ALL
                do {
                    // VALUES (1, 2), (3, 4) gives two selects of two columns joined by UNION ALL;
                    // VALUES 1, 2 gives two rows of one column.
                    QuerySpecification row = new QuerySpecification(compileContext);
                    Expression         e   = XreadValueExpression();

                    // A row node from readBracketedExpression is split into columns. (1) alone
                    // gives no row node, so it is one column.
                    for (Expression column : e.opType == 25 ? e.nodes
                                                            : new Expression[] {e}) {
                        row.addSelectColumnExpression(column);
                    }

                    if (values == null) {
                        values = row;
                    } else {
                        values = new QueryExpression(compileContext, values);

                        values.addUnion(row, QueryExpression.UNION_ALL);
                    }
                } while (readIfThis(Tokens.COMMA));

                return values;
            }
            default :
                throw unexpectedToken();
        }
    }

    /** Reads SELECT ... [FROM ...] [WHERE ...] [GROUP BY ...] [HAVING ...]. */
    public QuerySpecification XreadQuerySpecification() {

        QuerySpecification select = new QuerySpecification(compileContext);

        XreadSelect(select, Tokens.SELECT);
        XreadTableExpression(select);

        return select;
    }

    /**
     * Reads the keyword (SELECT), TOP n or LIMIT offset limit, DISTINCT or ALL and the list of
     * selected values, each with an optional alias.
     */
    public void XreadSelect(QuerySpecification select, int keyword) {

        readThis(keyword);

        // TOP n sets offset 0 and limit n. LIMIT takes two values with no comma, offset first, so
        // SELECT LIMIT 10 5 sets offset 10 and limit 5. These go to the query specification, apart
        // from any limit read after the whole query.
        if (token.tokenType == Tokens.TOP) {
            read();

            Expression limit = XreadSimpleValueExpressionPrimary();

            select.setLimitExpressions(new ExpressionValue(Integer.valueOf(0), Type.SQL_INTEGER),
                                       limit);
        } else if (token.tokenType == Tokens.LIMIT) {
            read();

            Expression offset = XreadSimpleValueExpressionPrimary();
            Expression limit  = XreadSimpleValueExpressionPrimary();

            select.setLimitExpressions(offset, limit);
        }

        if (token.tokenType == Tokens.DISTINCT) {
            read();

            select.setDistinctSelect();
        } else {
            readIfThis(Tokens.ALL);
        }

        while (true) {
            Expression e;

            // A bare '*' is read here. t.* goes through the value reader, which builds the same
            // kind of node with qualifiers.
            if (token.tokenType == Tokens.ASTERISK) {
                read();

                e = new ExpressionColumn(null, null);
            } else {
                e = XreadValueExpression();

                // An alias is looked for after each value, but not after a bare '*'.
                NameManager.SimpleName alias = readAliasOrNull();

                if (alias != null) {
                    e.setAlias(alias);
                }
            }

            select.addSelectColumnExpression(e);

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }
    }

    /** Reads the FROM, WHERE, GROUP BY and HAVING clauses of a query specification. */
    public void XreadTableExpression(QuerySpecification select) {

        // FROM is optional, so SELECT 1 gets no range variables.
        if (readIfThis(Tokens.FROM)) {
            XreadFromClause(select);
        }

        if (readIfThis(Tokens.WHERE)) {
            select.addQueryCondition(XreadBooleanValueExpression());
        }

        if (token.tokenType == Tokens.GROUP) {
            read();
            readThis(Tokens.BY);

            // GROUP BY takes any value expressions, separated by commas.
            while (true) {
                select.addGroupByColumnExpression(XreadValueExpression());

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }
        }

        if (readIfThis(Tokens.HAVING)) {
            select.addHavingExpression(XreadBooleanValueExpression());
        }
    }

    /** Reads the table references of FROM, separated by commas, each with its joins. */
    private void XreadFromClause(QuerySpecification select) {

        while (true) {
            XreadTableReference(select);

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }
    }

    /** Reads a table, a derived table or a joined table. */
    private void XreadTableReference(QuerySpecification select) {

        RangeVariable range = readTablePrimary();

        select.addRangeVariable(range);

        // range is the left side of the next join. It starts at the first table and moves to each
        // joined one, so USING and NATURAL compare with the table just before, not with the first.
        while (true) {
            boolean left    = false;
            boolean right   = false;
            boolean cross   = false;
            boolean natural = false;
            int     match   = 0;

            switch (token.tokenType) {

                case Tokens.CROSS :
                    read();

                    cross = true;
                    break;

                case Tokens.NATURAL :
                    read();

                    natural = true;
                    break;

                case Tokens.INNER :
                    read();
                    break;

                case Tokens.LEFT :
                    read();
                    readIfThis(Tokens.OUTER);

                    left = true;
                    break;

                case Tokens.RIGHT :
                    read();
                    readIfThis(Tokens.OUTER);

                    right = true;
                    break;

                case Tokens.FULL :
                    read();
                    readIfThis(Tokens.OUTER);

                    left  = true;
                    right = true;
                    break;

                // A bare JOIN is an inner join: no flags are set.
                case Tokens.JOIN :
                    break;

                default :
                    // A word that starts no join ends this reference. The method returns with the
                    // token unread, for the comma or the next clause.
                    if (isFacetAspectJoin()) {
                        match = isWord("FACET") ? OpTypes.FACET_JOIN
                                                : OpTypes.ASPECT_JOIN;

                        read();
                        break;
                    }

                    return;
            }

            // After NATURAL, an optional INNER, LEFT, RIGHT or FULL may follow: NATURAL LEFT sets
            // only left, NATURAL RIGHT only right, and NATURAL FULL both.
            if (natural) {
                if (token.tokenType == Tokens.INNER) {
                    read();
                } else if (token.tokenType == Tokens.LEFT || token.tokenType == Tokens.RIGHT
                           || token.tokenType == Tokens.FULL) {
                    left  = token.tokenType != Tokens.RIGHT;
                    right = token.tokenType != Tokens.LEFT;

                    read();
                    readIfThis(Tokens.OUTER);
                }
            }

            readThis(Tokens.JOIN);

            RangeVariable joined = readTablePrimary();

            // The outer-join flags go on the joined range, the right side of the join.
            joined.isLeftJoin  = left;
            joined.isRightJoin = right;
            select.addRangeVariable(joined);

            // CROSS JOIN takes no condition, so an ON after it is not read here.
            if (cross) {
                continue;
            }

            if (natural) {
                // The condition is built from the two tables' columns while parsing.
                joined.addJoinCondition(getNaturalJoinCondition(range, joined));

                range = joined;

                continue;
            }

            if (match != 0) {
                readThis(Tokens.ON);
                joined.addJoinCondition(readFacetAspectJoinCondition(match));

                range = joined;

                continue;
            }

            // Other joins need ON or USING; anything else raises an unexpected-token error.
            if (readIfThis(Tokens.ON)) {
                joined.addJoinCondition(XreadBooleanValueExpression());
            } else if (readIfThis(Tokens.USING)) {
                readThis(Tokens.OPENBRACKET);

                Expression condition = null;

                while (true) {
                    checkIsSimpleName();

                    String column = token.tokenString;

                    read();

                    // USING (a, b) becomes left.a = right.a AND left.b = right.b, each side
                    // qualified by its range's alias, and joined with the same code
                    // readAndExpression uses for AND.
                    Expression equal = new ExpressionLogical(
                        new ExpressionColumn(null, range.getTableAlias().name, column),
                        new ExpressionColumn(null, joined.getTableAlias().name, column));

                    condition = condition == null ? equal
                                                  : new ExpressionLogical(49, condition, equal);

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
                joined.addJoinCondition(condition);
            } else {
                throw unexpectedToken();
            }

            range = joined;
        }
    }

    /** Returns true when the current word is FACET or ASPECT and JOIN follows it. */
    private boolean isFacetAspectJoin() {
        return (isWord("FACET") || isWord("ASPECT"))
               && peekNext().token.tokenType == Tokens.JOIN;
    }

    /**
     * Returns the condition of a NATURAL JOIN: the columns of the same name of the two ranges
     * are equal.
     */
    private Expression getNaturalJoinCondition(RangeVariable left, RangeVariable right) {

        Expression condition = null;

        // Each column of the right table that the left table also has adds one equality, in the
        // right table's column order: left (id, name) and right (id, price) give left.id =
        // right.id.
        for (int i = 0; i < right.rangeTable.getColumnCount(); i++) {
            String column = right.rangeTable.getColumn(i).getNameString();

            if (left.rangeTable.findColumn(column) < 0) {
                continue;
            }

            Expression equal = new ExpressionLogical(
                new ExpressionColumn(null, left.getTableAlias().name, column),
                new ExpressionColumn(null, right.getTableAlias().name, column));

            condition = condition == null ? equal
                                          : new ExpressionLogical(OpTypes.AND, condition, equal);
        }

        // With no shared column the join gets the constant true condition.
        return condition == null ? Expression.EXPR_TRUE
                                 : condition;
    }

    /**
     * Reads the condition of a FACET JOIN or ASPECT JOIN, after ON: left, right (match): a facet
     * join matches [KEYS | VALUES [IGNORE CASE]] at a level ALL | EQ | ANY | NONE | DEGREE n, an
     * aspect join at a level alone.
     */
    private Expression readFacetAspectJoinCondition(int match) {

        // The two operands are full value expressions separated by a comma; the match part follows
        // in brackets.
        Expression left = XreadValueExpression();

        readThis(Tokens.COMMA);

        Expression right = XreadValueExpression();

        readThis(Tokens.OPENBRACKET);

        int start = getPosition();

        // Tokens are skipped up to the first ')', with no nesting. End of input raises an
        // unexpected-token error.
        while (token.tokenType != Tokens.CLOSEBRACKET) {
            if (token.tokenType == Tokens.X_ENDPARSE) {
                throw unexpectedToken();
            }

            read();
        }

        String spec = getLastPart(start);

        read();

        // A facet join hands the raw text between the brackets to FacetJoin.parseSQL.
        if (match == OpTypes.FACET_JOIN) {
            return new ExpressionLogicalFacet(left, right,
                                              ExpressionLogicalFacet.FacetJoin.parseSQL(spec));
        }

        // An aspect join splits the text on white space; the first word names the level,
        // case-insensitively, and an unknown level raises an unexpected-token error with the text.
        String[] parts = spec.trim().split("\\s+");
        FacetAspectJoinUtils.MatchLevel level;

        try {
            level = FacetAspectJoinUtils.MatchLevel.valueOf(parts[0].toUpperCase());
        } catch (IllegalArgumentException e) {
            throw unexpectedToken(spec);
        }

        int degree = 0;

        // DEGREE needs exactly one more word, the degree: (DEGREE 2) gives degree 2. Other levels
        // keep degree 0.
        if (level == FacetAspectJoinUtils.MatchLevel.DEGREE) {
            if (parts.length != 2) {
                throw unexpectedToken(spec);
            }

            degree = Integer.parseInt(parts[1]);
        }

        return new ExpressionLogicalAspect(left, right,
                                           new ExpressionLogicalAspect.AspectJoin(level, degree));
    }

    /** Reads a table or collection name, or a bracketed subquery, with its alias. */
    private RangeVariable readTablePrimary() {

        // A derived table is read like XreadSubqueryBody: a table subquery built at the outer
        // depth. A column list is read only after an alias.
        if (token.tokenType == Tokens.OPENBRACKET) {
            read();

            compileContext.subqueryDepth++;

            QueryExpression queryExpression;

            try {
                queryExpression = XreadQueryExpression();
            } finally {
                compileContext.subqueryDepth--;
            }

            readThis(Tokens.CLOSEBRACKET);

            SubQuery subQuery = new SubQuery(store, compileContext.subqueryDepth,
                                             queryExpression, 23);

            compileContext.addSubquery(subQuery);

            NameManager.SimpleName   alias   = readAliasOrNull();
            NameManager.SimpleName[] columns = null;

            // Without an alias a following '(' is left unread, since column names can only follow
            // an alias.
            if (alias != null && token.tokenType == Tokens.OPENBRACKET) {
                columns = readColumnNames();
            }

            return new RangeVariable(subQuery, alias, columns, compileContext);
        }

        // A single unqualified word is checked against the WITH names first. The period check
        // keeps ds.t from matching a WITH query named ds, and a WITH name hides a table of the
        // same name.
        if (isSimpleName() && peekNext().token.tokenType != Tokens.PERIOD) {
            Object[] named = compileContext.getNamedSubquery(token.tokenString);

            if (named != null) {
                NameManager.SimpleName name = NameManager.getSimpleName(token.tokenString,
                    token.isDelimitedIdentifier);

                read();

                NameManager.SimpleName   alias   = readAliasOrNull();
                // The column names given in WITH apply unless this reference gives its own after
                // an alias. Without an alias the WITH name names the range.
                NameManager.SimpleName[] columns = (NameManager.SimpleName[]) named[1];

                if (alias != null && token.tokenType == Tokens.OPENBRACKET) {
                    columns = readColumnNames();
                }

                return new RangeVariable((SubQuery) named[0], alias == null ? name
                                                                            : alias, columns,
                                         compileContext);
            }
        }

        return readTableRangeVariable();
    }

    /** Reads a table, view or collection name with its alias and returns its range variable. */
    protected RangeVariable readTableRangeVariable() {

        Table table = readTableName();

        NameManager.SimpleName   alias   = readAliasOrNull();
        NameManager.SimpleName[] columns = null;

        if (alias != null && token.tokenType == Tokens.OPENBRACKET) {
            columns = readColumnNames();
        }

        return new RangeVariable(table, alias, null, columns, compileContext);
    }

    /**
     * Reads the name of a table, a view or a collection and returns the table: for a
     * collection, its base table.
     */
    protected Table readTableName() {

        checkIsSimpleName();

        String[] name   = readQualifiedName();
        Table    table  = findTable(name[1], name[0]);

        if (table == null) {
            throw com.alvitra.ds.error.Error.error(5501, name[0] == null ? name[1]
                                                                         : name[0] + "."
                                                                           + name[1]);
        }

        // Each table read here is recorded among the context's object names; derived tables and
        // WITH references are not.
        compileContext.addSchemaObjectName(table.getObjectName());

        return table;
    }

    /** Finds a table, view or collection by name, or returns null. */
    protected Table findTable(String name, String schemaName) {

        // Tables are tried first, then views, then collections. A found object that is not a Table
        // does not stop the search; the collection lookup still runs, and a collection gives its
        // base table.
        SchemaObject object = findSchemaObject(name, schemaName, SchemaObject.TABLE);

        if (object == null) {
            object = findSchemaObject(name, schemaName, SchemaObject.VIEW);
        }

        if (object instanceof Table) {
            return (Table) object;
        }

        object = findSchemaObject(name, schemaName, SchemaObject.COLLECTION);

        if (object instanceof Collection) {
            return ((Collection) object).getBaseTable();
        }

        return null;
    }

    /** Reads the ORDER BY list into the query. */
    protected void readOrderByList(QueryExpression queryExpression) {

        while (true) {
            Expression        e       = XreadValueExpression();
            ExpressionOrderBy orderBy = new ExpressionOrderBy(e);

            if (token.tokenType == Tokens.DESC) {
                read();
                orderBy.setDescending();
            } else {
                readIfThis(Tokens.ASC);
            }

            // NULLS FIRST sets nulls-last to false and NULLS LAST to true. Without NULLS nothing
            // is set, and ExpressionOrderBy keeps its default.
            if (token.tokenType == Tokens.NULLS) {
                read();

                if (readIfThis(Tokens.FIRST)) {
                    orderBy.setNullsLast(false);
                } else {
                    readThis(Tokens.LAST);
                    orderBy.setNullsLast(true);
                }
            }

            queryExpression.addOrderByExpression(orderBy);

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }
    }

    /**
     * Reads LIMIT n [OFFSET m], OFFSET m [ROWS] [FETCH FIRST|NEXT n ROWS ONLY] or FETCH ...
     * alone, and returns the offset and the count, or null.
     */
    protected Expression[] XreadLimitOrNull() {

        Expression offset = null;
        Expression limit  = null;

        // LIMIT n OFFSET m sets both. In the comma form the first value is the offset: LIMIT 10, 5
        // gives offset 10 and count 5.
        if (token.tokenType == Tokens.LIMIT) {
            read();

            limit = XreadSimpleValueExpressionPrimary();

            if (readIfThis(Tokens.OFFSET)) {
                offset = XreadSimpleValueExpressionPrimary();
            } else if (readIfThis(Tokens.COMMA)) {
                // The value read first moves to the offset, and the value after the comma becomes
                // the count.
                offset = limit;
                limit  = XreadSimpleValueExpressionPrimary();
            }
        } else if (token.tokenType == Tokens.OFFSET) {
            read();

            offset = XreadSimpleValueExpressionPrimary();

            if (token.tokenType == Tokens.ROW || token.tokenType == Tokens.ROWS) {
                read();
            }
        }

        // FETCH replaces any count read by LIMIT: LIMIT 5 FETCH FIRST 3 ROWS ONLY gives a count of
        // 3.
        if (token.tokenType == Tokens.FETCH) {
            read();

            if (token.tokenType == Tokens.FIRST || token.tokenType == Tokens.NEXT) {
                read();
            }

            limit = XreadSimpleValueExpressionPrimary();

            if (token.tokenType == Tokens.ROW || token.tokenType == Tokens.ROWS) {
                read();
            }

            readThis(Tokens.ONLY);
        }

        // With neither part null comes back, and the caller sets no limits.
        if (offset == null && limit == null) {
            return null;
        }

        // An offset alone is not changed, but a count without an offset gets an offset of 0, so
        // slot 0 is never null when the array is returned.
        if (offset == null) {
            offset = new ExpressionValue(Integer.valueOf(0), Type.SQL_INTEGER);
        }

        return new Expression[] {
            offset, limit
        };
    }

    /**
     * Compiles a query that returns a result, resolved against the outer range variables.
     *
     * @param props     result properties (unused for a plain query)
     * @param isRoutine whether the query is compiled in a routine body
     */
    public StatementQuery compileCursorSpecification(int props, boolean isRoutine,
            RangeVariable[] outerRanges) {

        QueryExpression queryExpression = XreadQueryExpression();

        // FOR READ ONLY, FOR FETCH ONLY and FOR UPDATE [OF columns] are read and not recorded.
        // After any other FOR the position is restored, leaving FOR for the caller.
        if (token.tokenType == Tokens.FOR) {
            int position = getPosition();

            read();

            if (token.tokenType == Tokens.READ || token.tokenType == Tokens.FETCH) {
                read();
                readThis(Tokens.ONLY);
            } else if (token.tokenType == Tokens.UPDATE) {
                read();

                if (readIfThis(Tokens.OF)) {
                    readColumnNameList(new OrderedHashSet(), null, false);
                }
            } else {
                rewind(position);
            }
        }

        // The query is resolved against the outer ranges only after its whole text is read. The
        // statement is then built from the context, which holds the parameters and subqueries
        // collected while reading.
        queryExpression.setReturningResult();
        queryExpression.resolve(session, outerRanges, null);

        return new StatementQuery(session, queryExpression, compileContext);
    }

    /**
     * Compiles DECLARE name CURSOR [WITH HOLD] [WITH RETURN] FOR query. Returns null, with the
     * position restored, when the declaration is not one of a cursor.
     */
    public StatementQuery compileDeclareCursor(boolean isRoutine, RangeVariable[] outerRanges) {

        // Reads speculatively: when no name follows DECLARE, or CURSOR does not follow the
        // modifiers, the position is restored to DECLARE and null comes back, so the caller can
        // read another kind of declaration.
        int position = getPosition();

        readThis(Tokens.DECLARE);

        if (!isSimpleName()) {
            rewind(position);

            return null;
        }

        // checkSchema is false, so a cursor name qualified with a system dataspace is not refused
        // here.
        NameManager.ObjectName name = readNewSchemaObjectName(SchemaObject.CURSOR, false);

        // SENSITIVE, INSENSITIVE, ASENSITIVE, SCROLL and NO are skipped in any order and number,
        // so NO SCROLL is two skipped words.
        while (token.tokenType == Tokens.SENSITIVE || token.tokenType == Tokens.INSENSITIVE
                || token.tokenType == Tokens.ASENSITIVE || token.tokenType == Tokens.SCROLL
                || token.tokenType == Tokens.NO) {
            read();
        }

        if (token.tokenType != Tokens.CURSOR) {
            rewind(position);

            return null;
        }

        read();

        // Each WITH or WITHOUT must be followed by HOLD or RETURN, otherwise readThis(RETURN)
        // raises an error. None of these choices is recorded.
        while (token.tokenType == Tokens.WITH || token.tokenType == Tokens.WITHOUT) {
            read();

            if (!readIfThis(Tokens.HOLD)) {
                readThis(Tokens.RETURN);
            }
        }

        readThis(Tokens.FOR);

        StatementQuery cursor = compileCursorSpecification(0, isRoutine, outerRanges);

        // The cursor name keeps its quoting but not its dataspace qualifier.
        cursor.setCursorName(NameManager.getSimpleName(name.name, name.isNameQuoted));

        return cursor;
    }
}
