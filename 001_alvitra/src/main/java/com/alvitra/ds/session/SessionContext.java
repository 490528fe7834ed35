package com.alvitra.ds.session;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RangeIterator;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.types.CloseableWrapper;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.lib.analyzer.TypeAnalyzer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.LongDeque;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.store.ValuePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of a session while it runs statements: the arguments and variables of the routine
 * or trigger being run, the iterators of the ranges being read, the session variables and the
 * objects the RPL language works with.
 * <p>
 * A routine, trigger or nested statement runs in a new frame: push() saves the state of the
 * caller and pop() restores it.
 */
public class SessionContext {

    private final Session session;

    // settings of the session

    public boolean isAutoCommit;

    public boolean isReadOnly;

    /** The maximum number of rows of a query result, 0 for no limit. */
    public int currentMaxRows;

    // state of the running statement

    /** The values of the parameter markers of the statement being run. */
    public Object[] dynamicArguments = ValuePool.emptyObjectArray;

    /** The variables of the routine being run. */
    public Object[] routineVariables = ValuePool.emptyObjectArray;

    /** The arguments of the RPL routine being run. */
    public Object[] rplArguments = ValuePool.emptyObjectArray;

    /** The old and new rows, and the other values, that a trigger routine reads. */
    public Object[][] triggerArguments;

    /** The iterators of the ranges being read, by range position. */
    public RangeIterator[] rangeIterators = new RangeIterator[4];

    /** The number of frames pushed. */
    public int depth;

    /** The savepoints of the transaction: the size of the row action list, by name. */
    public HashMappedList savepoints = new HashMappedList();

    /** The action timestamp at each savepoint, in the order of the savepoints. */
    public LongDeque savepointTimestamps = new LongDeque();

    public Statement currentStatement;

    /** The text of the last statement the session ran. */
    public String lastStatement;

    // session variables

    /** The variables declared in the session, by name. */
    public HashMappedList sessionVariables = new HashMappedList();

    /** The range through which statements read the session variables. */
    public RangeVariable[] sessionVariablesRange;

    // RPL language

    public RplSchemaObject rplObject;

    public StatementCompound compoundStatementContext;

    public StatementCompound currentCompoundStatement;

    public RplScript currentRoutine;

    public ImmutableEventDatagram currentCollectionEventForTrigger;

    public ImmutableEventDatagram rplBlockCurrentEvent;

    public EventTriggerCompiledDefinition triggerDefinition;

    public String triggerEventId;

    public EventScope eventScope;

    /** The ids of the events raised by the routine being run, when they are collected. */
    public List<String> raisedEventIds;

    /** The values captured when a future function call was scheduled. */
    public ArrayList<Object> futureParams;

    /** Statements to run once the running top level statement has ended. */
    public List<Statement> postponedStatements = new ArrayList<>();

    public EventDatagramFactory eventDatagramFactory;

    public TypeAnalyzer typeAnalyzer;

    public ReferencePathManager sdrManager;

    /** The parameter values of virtual and function tables, by table name and parameter. */
    public Map<NameManager.ObjectName, Map<String, Expression>> vtableParameters =
        new HashMap<>();

    /** Collections of the session that are not in any dataspace, such as temporary tables. */
    private final HashMappedList sessionCollections = new HashMappedList();

    /** The collections in scope of the routines being compiled or run, innermost last. */
    private final HsqlArrayList routineCollections = new HsqlArrayList();

    /** Objects created while compiling in the current transaction, not yet in a dataspace. */
    private final OrderedHashSet schemaObjectsInTransaction = new OrderedHashSet();

    /** The saved frames of push(). */
    private final HsqlArrayList stack = new HsqlArrayList();

    SessionContext(Session session) {

        this.session = session;

        sessionVariablesRange = new RangeVariable[] {
            new RangeVariable(sessionVariables, null, true, 4)
        };

        RuntimeContext context = DataspaceStore.getContext();

        eventDatagramFactory = context.getEventDatagramFactory();
        typeAnalyzer         = context.getTypeAnalyzerFactory().createTypeAnalyzer();
        sdrManager           = context.getSDRManagerFactory().createManager();
    }

    // frames

    /**
     * Saves the state of the running statement and starts an empty one, for a routine, trigger
     * or nested statement.
     */
    public void push() {

        Frame frame = new Frame();

        frame.dynamicArguments = dynamicArguments;
        frame.routineVariables = routineVariables;
        frame.rplArguments     = rplArguments;
        frame.triggerArguments = triggerArguments;
        frame.rangeIterators   = rangeIterators;
        frame.currentStatement = currentStatement;
        frame.currentMaxRows   = currentMaxRows;
        frame.isAutoCommit     = isAutoCommit;
        frame.actionIndex      = session.actionIndex;

        stack.add(frame);

        dynamicArguments = ValuePool.emptyObjectArray;
        routineVariables = ValuePool.emptyObjectArray;
        rplArguments     = ValuePool.emptyObjectArray;
        triggerArguments = null;
        rangeIterators   = new RangeIterator[4];
        currentMaxRows   = 0;
        isAutoCommit     = false;

        depth++;
    }

    /**
     * Restores the state saved by the last push().
     */
    public void pop() {

        Frame frame = (Frame) stack.remove(stack.size() - 1);

        dynamicArguments = frame.dynamicArguments;
        routineVariables = frame.routineVariables;
        rplArguments     = frame.rplArguments;
        triggerArguments = frame.triggerArguments;
        rangeIterators   = frame.rangeIterators;
        currentStatement = frame.currentStatement;
        currentMaxRows   = frame.currentMaxRows;
        isAutoCommit     = frame.isAutoCommit;

        depth--;
    }

    /**
     * Pushes a frame whose statement reads the given parameter values.
     */
    public void pushDynamicArguments(Object[] args) {
        push();

        dynamicArguments = args;
    }

    /**
     * Pushes a frame whose statement reads the given parameter values and whose row changes are
     * undone on their own when it fails, without undoing those of the statement running around
     * it.
     */
    public void pushDynamicArgumentsWithRowActionList(Object[] args) {
        pushDynamicArguments(args);

        session.actionIndex = session.rowActionList.size();
    }

    /**
     * Restores the state saved by pushDynamicArgumentsWithRowActionList().
     */
    public void popWithWithRowActionList() {

        Frame frame = (Frame) stack.get(stack.size() - 1);

        session.actionIndex = frame.actionIndex;

        pop();
    }

    public void setDynamicArguments(Object[] args) {
        dynamicArguments = args;
    }

    /**
     * Keeps the iterator at its range position, so that expressions on that range read its
     * current row.
     */
    public void setRangeIterator(RangeIterator iterator) {

        int position = iterator.getRangePosition();

        if (position >= rangeIterators.length) {
            RangeIterator[] newIterators = new RangeIterator[position + 4];

            System.arraycopy(rangeIterators, 0, newIterators, 0, rangeIterators.length);

            rangeIterators = newIterators;
        }

        rangeIterators[position] = iterator;
    }

    /**
     * Closes the resources held by the variables of the routine that has ended.
     */
    public void closeRoutineVariables() {
        closeVariables(routineVariables);
    }

    /**
     * Closes the values that hold outside resources (dataspace, service, server, runtime and
     * dropbox references) and clears their slots. The array keeps its length.
     */
    public static void closeVariables(Object[] variables) {

        if (variables == null) {
            return;
        }

        for (int i = 0; i < variables.length; i++) {
            Object value = variables[i];

            if (value instanceof OtherTypeWrapper) {
                value = ((OtherTypeWrapper) value).getObject();
            }

            if (value instanceof CloseableWrapper) {
                ((CloseableWrapper) value).close();

                variables[i] = null;
            }
        }
    }

    // session variables

    public void addSessionVariable(ColumnSchema variable) {

        String name = variable.getObjectName().name;

        if (sessionVariables.containsKey(name)) {
            throw com.alvitra.ds.error.Error.error(5504, name);
        }

        sessionVariables.add(name, variable);
    }

    public void removeSessionVariables(NameManager.ObjectName[] names) {

        for (int i = 0; i < names.length; i++) {
            sessionVariables.remove(names[i].name);
        }
    }

    // collections

    /**
     * Adds a collection that lives in the session only: in the innermost routine being run or
     * compiled, or else in the session itself.
     */
    public void addSessionCollection(Collection collection) {

        String         name = collection.getObjectName().name;
        HashMappedList map  = routineCollections.isEmpty() ? sessionCollections
                                                           : (HashMappedList) routineCollections
                                                               .get(routineCollections.size() - 1);

        map.put(name, collection);
    }

    /**
     * Returns the collection of the session of the given name, looking in the routines from the
     * innermost outwards and then in the session, or null.
     */
    public Collection findSessionCollection(String name) {

        for (int i = routineCollections.size() - 1; i >= 0; i--) {
            Object collection = ((HashMappedList) routineCollections.get(i)).get(name);

            if (collection != null) {
                return (Collection) collection;
            }
        }

        return (Collection) sessionCollections.get(name);
    }

    public void pushRoutineCollections(HashMappedList collections) {
        routineCollections.add(collections);
    }

    public void popRoutineCollections() {
        routineCollections.remove(routineCollections.size() - 1);
    }

    /**
     * Returns the value of the parameter of a virtual or function table set for this session,
     * or null.
     */
    public Expression getVtableParameter(NameManager.ObjectName table, String parameter) {

        Map<String, Expression> parameters = vtableParameters.get(table);

        return parameters == null ? null
                                  : parameters.get(parameter);
    }

    // objects of the transaction

    /**
     * Records an object created while compiling, so that the statements compiled after it in the
     * same transaction find it.
     */
    public void addSchemaObjectInTransaction(SchemaObject object) {
        schemaObjectsInTransaction.add(object);
    }

    /**
     * Returns the object created in the current transaction with the given name, dataspace and
     * type, or null.
     */
    public SchemaObject findSchemaObjectInTransaction(String name, String schemaName, int type) {

        for (int i = 0; i < schemaObjectsInTransaction.size(); i++) {
            SchemaObject           object     = (SchemaObject) schemaObjectsInTransaction.get(i);
            NameManager.ObjectName objectName = object.getObjectName();

            if (objectName.name.equals(name) && object.getObjectType() == type
                    && (schemaName == null
                        || (objectName.schema != null
                            && objectName.schema.name.equals(schemaName)))) {
                return object;
            }
        }

        return null;
    }

    void clearSchemaObjectsInTransaction() {
        schemaObjectsInTransaction.clear();
    }

    /**
     * Ends the session: drops the session variables and collections and closes what they hold.
     */
    void reset() {

        while (depth > 0) {
            pop();
        }

        closeRoutineVariables();

        dynamicArguments = ValuePool.emptyObjectArray;
        routineVariables = ValuePool.emptyObjectArray;
        rplArguments     = ValuePool.emptyObjectArray;
        triggerArguments = null;
        rangeIterators   = new RangeIterator[4];
        currentStatement = null;
        rplObject        = null;

        sessionVariables.clear();
        sessionCollections.clear();
        routineCollections.clear();
        postponedStatements.clear();
        vtableParameters.clear();
        schemaObjectsInTransaction.clear();
    }

    /** The state saved by push(). */
    private static final class Frame {
        Object[]        dynamicArguments;
        Object[]        routineVariables;
        Object[]        rplArguments;
        Object[][]      triggerArguments;
        RangeIterator[] rangeIterators;
        Statement       currentStatement;
        int             currentMaxRows;
        boolean         isAutoCommit;
        int             actionIndex;
    }
}
