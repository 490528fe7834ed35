/*
 * Holds one RPL routine (a function, procedure, trigger body or actor), with its parameters,
 * return type, compiled body statement and transient variables, and runs it. Callers build the
 * definition through addParameter and the setters, then resolve computes parameter types,
 * references and the event IDs the body raises, and invoke executes the body with the session's
 * current dataspace and routine object swapped in and restored afterwards. open and close bind and
 * unbind an event producer for each raised event ID, and the getSQL family regenerates DDL text
 * from the stored fields. Transient variable names and their value slots are shared state guarded
 * by one read-write lock. The state holder records the last error and a suspect state, and invoke
 * refuses to run while that state is set.
 */
package com.alvitra.ds.schema.procedure;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.NameManager.ObjectName;
import com.alvitra.ds.core.DataspaceStoreState;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.store.BitMap;
import org.hsqldb.store.ValuePool;
import com.alvitra.ds.parser.ParserDDL;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionContext;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.RowType;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.ds.utils.SourceEventFlowDataImpl;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.service.osf.config.ActiveEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Definition of RPL functions, procedures and trigger bodies.
 */
public class RplScript implements SchemaObject, Cloneable, RplSchemaObject {

    /**
     * Read by getSourceEventFlowData to choose the event flow entity. While it is null, open and
     * close pass null flow data.
     */
    public RoutineSchema routineSchema;

    private NameManager.ObjectName name;
    private NameManager.ObjectName specificName;
    /**
     * Filled by resolve with each parameter's data type, in parameter order. It stays null until
     * resolve runs, which also stops setReferences from reading parameter references.
     */
    Type[]                 parameterTypes;
    int                    typeGroups;
    Type                   returnType;
    Type[]                 tableType;
    public Collection         returnCollection;
    /**
     * Fixed for the instance by whichever constructor ran. The trigger, procedure and function
     * tests and both SQL generators branch on it.
     */
    final int              routineType;
    boolean                isDeterministic;
    /**
     * Defaults to true. The generated SQL prints NEW or OLD SAVEPOINT LEVEL from it for every
     * routine type except the one isFunction tests for.
     */
    boolean                isNewSavepointLevel     = true;
    public int                maxDynamicResults       = 0;
    public boolean         isRecursive;
    public boolean returnsCollection;
    /**
     * The compiled body. invoke, compile, getSQLBodyDefinition and getPrettyPrintSQL need it set,
     * while the definition generators fall back to the rpl text when it is null.
     */
    public Statement       statement;
    /**
     *  The IDs of events raised by this routine.
     */
    public List<String> eventIds = null;

    boolean                isAggregate;
    /**
     * Ordered map from parameter name to its ColumnSchema. A parameter's position in this list is
     * the index used by getParameter, resolve and the generated parameter list.
     */
    HashMappedList         parameterList           = new HashMappedList();
    /**
     * Cleared by compile before the body is compiled again.
     */
    public HashMappedList  scopeVariables          = new HashMappedList();
    RangeVariable[]        ranges                  = RangeVariable.emptyArray;
    /**
     * Number of routine variable slots. invoke allocates a new array of this size for each call,
     * or uses the shared empty array when it is zero.
     */
    public int             variableCount;
    /**
     * Objects the parameters and body refer to, with this routine's own names removed. It stays
     * null until setReferences runs.
     */
    OrderedHashSet         references;
    AbstractDataspace dataspace = null;
    public Table triggerTable;

    /**
     * Records the suspect state and last error. invoke checks it before running, setProcedure
     * replaces it whenever a non-null body is installed, and setAsAlteredRoutine shares another
     * routine's holder.
     */
    DataspaceStateHolder   stateHolder = new DataspaceStateHolder();
    /**
     * RPL body.
     */
    private String rpl = null;
    /**
     * Guards scopeTransientVariables and transientVariables together, so a new name and its value
     * slot appear in one step for any reader holding the read lock.
     */
    private ReadWriteLock transientVariablesLock = new ReentrantReadWriteLock();
    private Lock readTransientVariablesLock = transientVariablesLock.readLock();
    private Lock writeTransientVariablesLock = transientVariablesLock.writeLock();
    /**
     * Transient variable definitions by name. Entries are added together with a value slot in
     * transientVariables.
     */
    private HashMappedList scopeTransientVariables = new HashMappedList();
    /**
     * Value slots for the transient variables. It starts empty and grows by one per
     * addTransientVariable call, and close releases its values.
     */
    private Object[] transientVariables = new Object[0];

    public static final RplScript[] emptyArray = new RplScript[]{};
    //------------------------------------------------------------------------------------------------------------------
    //  Constructors
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Creates a routine of the given type.
     */
    public RplScript(DataspaceStore store, ObjectName name, int type) {
        this.name = name;
        this.routineType = type;
        this.returnType = Type.SQL_ALL_TYPES;

        // A plain routine gets exactly two range variables: its parameter list first, then its
        // transient variables.
        ranges = new RangeVariable[] { new RangeVariable(parameterList, null, false, 3),
            new RangeVariable(scopeTransientVariables, null, false, 5) };
        // The owning dataspace is looked up by the schema part of the name. getEvents, open, close
        // and aggregateStateHolder all depend on it.
        dataspace = (AbstractDataspace) store.schemaManager.findSchema(name.schema.name);
    }

    /**
     * Creates a trigger routine for the given table.
     */
    public RplScript(DataspaceStore store, ObjectName name, Table table, RangeVariable[] ranges) {
        this.name = name;
        // This is the type value that isTrigger and getSchemaName test for.
        this.routineType = 9;
        this.returnType = Type.SQL_ALL_TYPES;
        triggerTable = table;

        // copyOf builds a new array one slot longer than the caller's, so the caller's array is
        // untouched and the transient-variable range is always last. For example, two trigger
        // ranges become three, with index 2 holding the transient variables.
        RangeVariable[] temp = Arrays.copyOf(ranges, ranges.length + 1);
        temp[temp.length - 1] = new RangeVariable(scopeTransientVariables, null, false, 5);
        this.ranges = temp;
        dataspace = (AbstractDataspace) store.schemaManager.findSchema(name.schema.name);
    }

    /**
     * Creates an actor routine with the given range variables.
     */
    public RplScript(DataspaceStore store, ObjectName name, RangeVariable[] ranges) {
        this.name = name;
        this.routineType = 32;
        this.returnType = Type.SQL_ALL_TYPES;

        // Same layout as the trigger constructor: the given ranges keep their order and the
        // transient-variable range is appended at the end.
        RangeVariable[] temp = Arrays.copyOf(ranges, ranges.length + 1);
        temp[temp.length - 1] = new RangeVariable(scopeTransientVariables, null, false, 5);
        this.ranges = temp;
        dataspace = (AbstractDataspace) store.schemaManager.findSchema(name.schema.name);
    }


    /**
     * Gets the value of the transient variable at the given index.
     * @return transient variable value
     */
    public Object getTransientVariable(int index) {
        readTransientVariablesLock.lock();
        try {
            // Valid indices run from 0 to the slot count minus one. When no transient variables
            // exist, every index throws.
            if (index < 0 || index >= transientVariables.length) {
                throw new DataspaceException("Unable to retrieve transient variable.");
            }
            return transientVariables[index];
        } finally {
            readTransientVariablesLock.unlock();
        }
    }

    /**
     * Sets value of transient variable. <br>
     * @param value object value of the transient variable
     */
    public void setTransientVariable(int index, Object value) {
        writeTransientVariablesLock.lock();
        try {
            // The write lock excludes readers and other writers, so the bounds check and the store
            // see the same array.
            if (index < 0 || index >= transientVariables.length) {
                throw new DataspaceException("Unable to set transient variable.");
            }
            transientVariables[index] = value;
        } finally {
            writeTransientVariablesLock.unlock();
        }
    }

    /**
     * Returns number of transient variables in the RPL routine.
     * @return number of all transient variables
     */
    public int getNumberOfTransientVariables() {
        readTransientVariablesLock.lock();
        try {
            return transientVariables.length;
        } finally {
            readTransientVariablesLock.unlock();
        }
    }

    /**
     * Whether the RPL routine contains transient variable with the given name.
     * @param name name of the transient variable
     * @return true if the RPL routine has transient variable with the given
     * name, false otherwise
     */
    public boolean hasTransientVariable(String name) {
        readTransientVariablesLock.lock();
        try {
            // The lookup is by name in the definition map, not by value, so a variable whose value
            // is null still counts as present.
            return scopeTransientVariables.containsKey(name);
        } finally {
            readTransientVariablesLock.unlock();
        }
    }

    public HashMappedList getTransientVariables() {
        readTransientVariablesLock.lock();
        try {
            return scopeTransientVariables;
        } finally {
            readTransientVariablesLock.unlock();
        }
    }

    /**
     * Adds new transient variable to this routine.
     * @param name variable name
     * @param variable variable schema object
     */
    public void addTransientVariable(String name, ColumnSchema variable) {
        writeTransientVariablesLock.lock();
        try {
            // The new value slot sits at the old array length. For example, with two variables
            // present the third gets index 2, initialised to null, and the copy keeps the existing
            // values in slots 0 and 1.
            scopeTransientVariables.put(name, variable);
            Object[] temp = new Object[transientVariables.length + 1];
            System.arraycopy(transientVariables, 0, temp, 0, transientVariables.length);
            temp[transientVariables.length] = null;
            transientVariables = temp;
        } finally {
            writeTransientVariablesLock.unlock();
        }
    }

    public int getObjectType() {
        return routineType;
    }



    public ObjectName getObjectName() {
        return this.name;
    }

    public ObjectName getSchemaName() {
        // A trigger takes its schema from the table it fires on rather than from its own name.
        if (routineType == 9) {
            return triggerTable.getSchemaName();
        } else {
            return name.schema;
        }
    }

    public ObjectName getCatalogName() {
        return name.schema.schema;
    }

    public Grantee getOwner() {
        return name.schema.owner;
    }

    public OrderedHashSet getReferences() {
        return references;
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    public void compile(Session session, SchemaObject parentObject) {

        // The body is recompiled from the SQL text of the current statement, so statement must
        // already be set before compile is called.
        ParserDDL p = new ParserDDL(session, new Scanner(this.statement.getSQL()));

        p.read();

        // Clearing scope variables first keeps declarations from an earlier compile out of the new
        // one.
        scopeVariables.clear();
        Statement statement = p.compileSQLProcedureStatementOrNull(this, null);

        // Installing the new statement through setProcedure also gives the routine a new state
        // holder, which drops any recorded error or suspect state.
        setProcedure(statement);

        statement.resolve(session);

        // References are recomputed last because they come from the newly installed statement.
        setReferences();
    }

    public String getSQL() {
        return getDefinitionSQL(true);
    }

    public String getSQL(String name) {
        return getDefinitionSQL(name,true);
    }
    public String getSQLAlter() {

        // This form needs both specificName and statement to be set. Unlike the overload below, it
        // has no fallback to the rpl text.
        StringBuffer sb = new StringBuffer();

        sb.append("ALTER").append(' ').append("FUNCTION");
        sb.append(' ');
        sb.append(specificName.getSchemaQualifiedStatementName());
        sb.append(' ').append("AS");
        sb.append(' ').append(statement.getSQL());

        return sb.toString();
    }

    public String getSQLAlter(String name) {

        StringBuffer sb = new StringBuffer();

        sb.append("ALTER").append(' ').append("FUNCTION");
        sb.append(' ');
        sb.append(name);
        sb.append(' ').append("as");
        // Falls back to the stored rpl text when no compiled statement exists.
        sb.append(' ').append((statement != null) ? statement.getSQL() : rpl);

        return sb.toString();
    }

    public String getSQLDeclaration() {
        return getDefinitionSQL(false);
    }

    public String getSQLDeclaration(String name) {
        return getDefinitionSQL(name, false);
    }

    private String getDefinitionSQL(boolean withBody) {
        return getDefinitionSQL(name.getSchemaQualifiedStatementName(), withBody);
    }

    /**
     * Builds the CREATE text piece by piece. For a function with a plain return type, no specific
     * name, isDeterministic false and withBody true with only rpl set, the output is "CREATE
     * FUNCTION name(params) RETURNS <type>  NOT DETERMINISTIC  AS <rpl>". The double spaces come
     * from the separator before SPECIFIC and the one before AS.
     */
    private String getDefinitionSQL(String name,boolean withBody){
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE").append(' ');

        // AGGREGATE is a prefix, so an aggregate procedure prints as CREATE AGGREGATE PROCEDURE.
        if (isAggregate) {
            sb.append("AGGREGATE").append(' ');
        }

        if (routineType == 18) {
            sb.append("PROCEDURE");
        } else {
            sb.append("FUNCTION");
        }

        sb.append(' ');
        sb.append(name);
        sb.append('(');

        for (int i = 0; i < parameterList.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }

            ColumnSchema param = (ColumnSchema) parameterList.get(i);

            sb.append(param.getSQL());
        }

        sb.append(')');
        sb.append(' ');

        // Only the function type emits a RETURNS clause.
        if (routineType == 17) {
            sb.append("RETURNS");
            sb.append(' ');
            if(returnsCollection) {
                // Collection returns are described from the collection's base table. TABLE lists
                // its columns with their types, QUEUE uses the queue's element type, and MAP uses
                // the types of the first two columns. Any other collection type prints nothing
                // after RETURNS.
                switch(returnCollection.getCollectionType()) {
                    case TABLE: sb.append("TABLE");
                        sb.append(returnCollection.getBaseTable().getColumnListWithTypeSQL());
                        break;
                    case BLOCKING_QUEUE: sb.append("QUEUE");
                        sb.append("(");
                        sb.append(((BlockingQueueCollection)returnCollection).getDataType().getTypeDefinition());
                        sb.append(")");
                        break;
                    case MAP: sb.append("MAP");
                        sb.append("(");
                        sb.append(returnCollection.getBaseTable().getColumn(0).getDataType().getTypeDefinition());
                        sb.append(",");
                        sb.append(returnCollection.getBaseTable().getColumn(1).getDataType().getTypeDefinition());
                        sb.append(")");
                        break;
                    default:
                        break;
                }
            } else {
                sb.append(returnType.getTypeDefinition());
            }
            sb.append(' ');
        }

        // SPECIFIC is emitted only after setSpecificName has supplied a name.
        if (specificName != null) {
            sb.append("SPECIFIC");
            sb.append(' ');
            sb.append(specificName.getStatementName());
            sb.append(' ');
        }

        sb.append(' ');
        if (!isDeterministic) {
            sb.append("NOT");
            sb.append(' ');
        }

        sb.append("DETERMINISTIC");
        sb.append(' ');

        // The savepoint clause is written for every type except the function type. DYNAMIC RESULT
        // SETS is added only when the count is nonzero.
        if (routineType != 17) {

            if (isNewSavepointLevel) {
                sb.append("NEW");
            } else {
                sb.append("OLD");
            }

            sb.append(' ').append("SAVEPOINT").append(' ');
            sb.append("LEVEL").append(' ');
            if (maxDynamicResults != 0) {
                sb.append(' ').append("DYNAMIC").append(' ');
                sb.append("RESULT").append(' ').append("SETS");
                sb.append(' ').append(maxDynamicResults).append(' ');
            }
        }

        if (withBody) {
            if (this.statement != null) {
                sb.append(' ').append("AS").append(' ');
                sb.append(statement.getSQL());
            } else {
                sb.append(' ').append("AS").append(' ');
                sb.append(rpl);
            }
        } else {
            // The declaration form replaces the body with a fixed THROW EXCEPTION SQLSTATE clause,
            // so it carries no routine logic.
            sb.append("THROW").append(' ');
            sb.append("EXCEPTION").append(' ');
            sb.append("SQLSTATE").append(' ');
            sb.append('\'').append("45000").append('\'');
        }

        return sb.toString();
    }

    /**
     * Same clause order as getDefinitionSQL, but each clause starts on a new indented line, the
     * name is printed with getNameString, and the body always comes from statement, so statement
     * must be non-null.
     */
    public String getPrettyPrintSQL() {
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE").append(' ');

        if (isAggregate) {
            sb.append("AGGREGATE").append(' ');
        }

        if (routineType == 18) {
            sb.append("PROCEDURE");
        } else {
            sb.append("FUNCTION");
        }

        sb.append(' ');
        sb.append(name.getNameString());
        sb.append('(');

        for (int i = 0; i < parameterList.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }

            ColumnSchema param = (ColumnSchema) parameterList.get(i);

            sb.append(param.getSQL());
        }

        sb.append(')');

        if (routineType == 17) {
            sb.append('\n');
            sb.append(INDENT);
            sb.append("RETURNS");
            sb.append(' ');
            if(returnsCollection) {
                switch(returnCollection.getCollectionType()) {
                    case TABLE: sb.append("TABLE");
                        sb.append(returnCollection.getBaseTable().getColumnListWithTypeSQL());
                        break;
                    case BLOCKING_QUEUE: sb.append("QUEUE");
                        sb.append("(");
                        sb.append(((BlockingQueueCollection)returnCollection).getDataType().getTypeDefinition());
                        sb.append(")");
                        break;
                    case MAP: sb.append("MAP");
                        sb.append("(");
                        sb.append(returnCollection.getBaseTable().getColumn(0).getDataType().getTypeDefinition());
                        sb.append(",");
                        sb.append(returnCollection.getBaseTable().getColumn(1).getDataType().getTypeDefinition());
                        sb.append(")");
                        break;
                    default:
                        break;
                }
            } else {
                sb.append(returnType.getTypeDefinition());
            }
            sb.append(' ');
        }

        if (specificName != null) {
            sb.append('\n');
            sb.append(INDENT);
            sb.append("SPECIFIC");
            sb.append(' ');
            sb.append(specificName.getStatementName());
            sb.append(' ');
        }

        sb.append('\n');
        sb.append(INDENT);
        if (!isDeterministic) {
            sb.append("NOT");
            sb.append(' ');
        }

        sb.append("DETERMINISTIC");
        sb.append(' ');

        if (routineType != 17) {

            if (isNewSavepointLevel) {
                sb.append("NEW");
            } else {
                sb.append("OLD");
            }

            sb.append(' ').append("SAVEPOINT").append(' ');
            sb.append("LEVEL").append(' ');
            if (maxDynamicResults != 0) {
                sb.append(' ').append("DYNAMIC").append(' ');
                sb.append("RESULT").append(' ').append("SETS");
                sb.append(' ').append(maxDynamicResults).append(' ');
            }
        }
        sb.append('\n');
        sb.append(INDENT).append("AS").append(' ');
        sb.append('\n');

        // A compound body is written as nested BEGIN TRANSACTION and END blocks. Any other body is
        // printed on one line at double indentation.
        if (statement instanceof StatementCompound) {
            sb.append('\n');
            printCompoundStatement(sb, INDENT, (StatementCompound)statement);
        } else {
            sb.append(INDENT).append(INDENT).append(statement.getSQL());
        }
        return sb.toString();
    }

    public static final String INDENT = "    ";
    /**
     * Recurses once per nested compound and adds one INDENT per level. Each call first writes a
     * newline, so a blank line precedes every BEGIN. For example, with indention INDENT and
     * statements s1 plus a nested compound holding s2, the output is "\n    BEGIN TRANSACTION\n
     * s1;\n\n        BEGIN TRANSACTION\n            s2;\n        END\n    END\n".
     */
    private void printCompoundStatement(StringBuffer sb, String indention, StatementCompound stat) {
        sb.append('\n');

        sb.append(indention).append("BEGIN").append(
            " ").append("TRANSACTION").append('\n');

        for(Statement temp : stat.getStatements()) {
            if (temp instanceof StatementCompound) {
                printCompoundStatement(sb, INDENT + indention, (StatementCompound)temp);
            } else {
                sb.append((INDENT + indention)).append(temp.getSQL()).append(';').append('\n');
            }
        }
        sb.append(indention).append("END").append('\n');
    }
    /**
     * Returns the procedure body SQL String
     */
    public String getSQLBodyDefinition() {
        // Requires statement to be set.
        return statement.getSQL();
    }

    public String getExternalName() {
        return null;
    }

    public long getChangeTimestamp() {
        return 0;
    }

    //------------------------------------------------------------------------------------------------------------------
    //  Shared methods
    //------------------------------------------------------------------------------------------------------------------

    public void addParameter(ColumnSchema param) {

        ObjectName name = param.getObjectName();
        // An unnamed parameter gets an automatic name built from its position. For example, an
        // unnamed third parameter is named from index 2.
        String paramName = (name == null) ? NameManager.getAutoNoNameColumnString(parameterList.size()) : name.name;
        parameterList.add(paramName, param);
    }

    public void setReturnType(Type type) {

        returnType = type;
    }

    public Type getReturnType() {
        return returnType;
    }

    public void setTableType(Type[] types) {
        tableType = types;
    }

    public Type[] getTableType() {
        return tableType;
    }

    public Table getTable() {
        // Requires setReturnCollection to have been called; otherwise returnCollection is null.
        return returnCollection.getBaseTable();
    }

    public void setProcedure(Statement statement) {

        // A non-null body resets the state holder, while passing null keeps the existing one.
        if (statement != null) {
            this.stateHolder = new DataspaceStateHolder();
        }


        this.statement = statement;
    }

    public Statement getProcedure() {
        return statement;
    }

    public void setSpecificName(ObjectName name) {
        specificName = name;
    }

    public int getMaxDynamicResults() {
        return maxDynamicResults;
    }
    
    public void setName(ObjectName name) {
        this.name = name;
    }

    public ObjectName getSpecificName() {
        return specificName;
    }

    public void setDeterministic(boolean value) {
        isDeterministic = value;
    }

    public boolean isDeterministic() {
        return isDeterministic;
    }

    public void setNewSavepointLevel(boolean value) {
        isNewSavepointLevel = value;
    }

    public void setMaxDynamicResults(int value) {
        maxDynamicResults = value;
    }

    /**
     * Sets the collection returned by this routine and derives the row
     * return type from it.
     */
    public void setReturnCollection(Collection collection) {
        this.returnCollection = collection;
        this.returnsCollection = true;
        Type[] types = collection.getBaseTable().getColumnTypes();
        // The row return type comes from the base table's column types together with the
        // collection type. The flag set just above drives the RETURNS clause and isTableCapable.
        this.returnType = new RowType(types, collection.getCollectionType());
    }

    public boolean returnsCollection() {
        return this.returnsCollection;
    }


    public void setAggregate(boolean isAggregate) {
        this.isAggregate = isAggregate;
    }

    public boolean isAggregate() {
        return this.isAggregate;
    }

    /**
     * Sets RPL text.
     * @param rpl RPL text
     */
    public void setRpl(
            String rpl) {
        this.rpl = rpl;
    }
    //------------------------------------------------------------------------------------------------------------------
    //  Resolvers
    //------------------------------------------------------------------------------------------------------------------

    public void resolve(Session session) {

        // Rebuilt on every resolve, so parameters added since the last resolve are included.
        parameterTypes = new Type[parameterList.size()];
        typeGroups = 0;

        for (int i = 0; i < parameterTypes.length; i++) {
            ColumnSchema param = (ColumnSchema) parameterList.get(i);

            parameterTypes[i] = param.dataType;

            // Only the first four parameters take part in the type-group step.
            if (i < 4) {
                BitMap.setByte(typeGroups, (byte) param.dataType.typeComparisonGroup, i * 8);
            }
        }

        // An aggregate must have exactly four parameters. The second must have type code 16, the
        // first two must have parameter mode 1, and the last two must have mode 2. Any mismatch
        // raises error 5610.
        if (isAggregate) {
            if (parameterTypes.length != 4) {
                throw com.alvitra.ds.error.Error.error(5610);
            }

            boolean check = parameterTypes[1].typeCode == 16;
            ColumnSchema param = (ColumnSchema) parameterList.get(0);

            check &= param.getParameterMode() == 1;
            param = (ColumnSchema) parameterList.get(1);
            check &= param.getParameterMode() == 1;
            param = (ColumnSchema) parameterList.get(2);
            check &= param.getParameterMode() == 2;
            param = (ColumnSchema) parameterList.get(3);
            check &= param.getParameterMode() == 2;

            if (!check) {
                throw com.alvitra.ds.error.Error.error(5610);
            }
        }

        // Runs after parameterTypes is built, because setReferences reads parameter references
        // only once that array exists.
        resolveReferences(session);
    }

    public void resolveReferences(Session session) {
        // A new list is placed on the session context so that the event IDs added while the body
        // resolves can be collected for this routine alone.
        session.sessionContext.raisedEventIds = new ArrayList<String>();

        if (statement != null) {
            statement.resolve(session);
            checkSQLData(session);
        }

        setReferences();

        // eventIds is replaced only when at least one ID was collected. A resolve that finds none
        // keeps the earlier list.
        if (session.sessionContext.raisedEventIds.size() > 0){
            this.eventIds = session.sessionContext.raisedEventIds;
        }

        // The session field is cleared so that later resolution outside this routine does not
        // append to the list.
        session.sessionContext.raisedEventIds = null;

    }

    private void setReferences() {

        OrderedHashSet set = new OrderedHashSet();

        // The loop bound is parameterTypes.length, the parameter count at the last resolve.
        if (parameterTypes != null) {
            for (int i = 0; i < parameterTypes.length; i++) {
                ColumnSchema param = (ColumnSchema) parameterList.get(i);

                set.addAll(param.getReferences());
            }
        }

        if (statement != null) {
            set.addAll(statement.getReferences());
        }

        // remove self references
        isRecursive = false;

        // Self references are checked under both the specific name and the object name. For
        // example, a body that calls its own routine name has that name removed and isRecursive
        // set to true.
        if (set.contains(getSpecificName())) {
            set.remove(getSpecificName());

            isRecursive = true;
        }

        if (set.contains(getObjectName())) {
            set.remove(getObjectName());

            isRecursive = true;
        }

        references = set;
    }

    void checkSQLData(Session session) {

        // Looks up, through the schema manager, each referenced name whose type code is 25. The
        // returned object is not kept, so only what the lookup itself does matters here.
        OrderedHashSet set = statement.getReferences();

        for (int i = 0; i < set.size(); i++) {
            ObjectName name = (ObjectName) set.get(i);

            if (name.type == 25) {
                session.dataspaceStore.schemaManager.getSchemaObject(name);
            }
        }
    }

    public boolean isTrigger() {
        return routineType == 9;
    }

    public boolean isProcedure() {
        return routineType == 18;
    }

    public boolean isFunction() {
        return routineType == 17;
    }

    public ColumnSchema getParameter(int i) {
        return (ColumnSchema) parameterList.get(i);
    }

    Type[] getParameterTypes() {
        return parameterTypes;
    }

    int getParameterSignature() {
        return typeGroups;
    }

    public int getParameterCount() {
        return parameterList != null ? parameterList.size() : 0;
    }

    /**
     * Counts parameters whose mode equals the given value, and returns 0 when none match.
     */
    public int getParameterCount(int type) {
        int count = 0;

        for (int i = 0;i < parameterList.size();i++) {
            ColumnSchema col = (ColumnSchema)parameterList.get(i);

            if(col.getParameterMode() == type) {
                count++;
            }
        }

        return count;
    }

    public int getParameterIndex(String name) {
        return parameterList.getIndex(name);
    }

    public RangeVariable[] getParameterRangeVariables() {
        return ranges;
    }

    public int getVariableCount() {
        return variableCount;
    }

    public NameManager.ObjectName[] getTableNamesForRead() {
        if (statement == null) {
            return NameManager.ObjectName.emptyArray;
        } else {
            return statement.getTableNamesForRead();
        }
    }

    public NameManager.ObjectName[] getTableNamesForWrite() {
        if (statement == null) {
            return NameManager.ObjectName.emptyArray;
        } else {
            return statement.getTableNamesForWrite();
        }
    }

    /**
     * Copies the body-related fields from the given routine by reference, including its state
     * holder and ranges. This routine's names, parameters and return type stay as they are.
     */
    public void setAsAlteredRoutine(RplScript routine) {

        this.isDeterministic   =  routine.isDeterministic;
        this.maxDynamicResults =  routine.maxDynamicResults;
        this.isRecursive       =  routine.isRecursive;
        this.statement         =  routine.statement;
        this.references        =  routine.references;
        this.variableCount     =  routine.variableCount;
        this.ranges            =  routine.ranges;
        this.stateHolder       =  routine.stateHolder;
        this.eventIds          = routine.eventIds;
        this.rpl               = routine.rpl;
    }

    //------------------------------------------------------------------------------------------------------------------
    //  Interface methods
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Invokes the underlying routine.
     * @param session current session
     * @param data RPL routine arguments
     * @param aggregateData aggregate data
     * @param push whether to push a new session context for the call
     * @return result of an execution
     */
    public Result invoke(
                                   Session session,
                                   Object[]            data,
                                   Object[]            aggregateData,
                                   boolean             push) {

        // A suspect routine returns an error result at once, without touching the session context.
        if (stateHolder.isSuspectState()) {
            return Result.newErrorResult(new IllegalStateException(
                "RPL routine is invalid. Please check the last error."));
        }
        // When push is true, a new context level and a new routine collection map are pushed. The
        // finally block pops them in reverse order.
        if (push) {
            session.sessionContext.push();
            session.sessionContext.pushRoutineCollections(new HashMappedList());
        }

        Result result;

        // The caller's current dataspace and routine object are saved here and restored in
        // finally, so a nested invoke hands control back with the outer values intact.
        ObjectName currentDataspace = session.currentDataspace;
        RplSchemaObject rplObject = session.sessionContext.rplObject;

        try {
            session.currentDataspace = getObjectName().schema;
            session.sessionContext.rplObject = this;
            session.sessionContext.rplArguments = data;
            // Each call gets its own routine variable array of variableCount slots, or the shared
            // empty array when there are none.
            session.sessionContext.routineVariables = ValuePool.emptyObjectArray;
            if (variableCount > 0) {
                session.sessionContext.routineVariables = new Object[variableCount];
            }

            result = statement.execute(session);

            session.sessionContext.closeRoutineVariables();
            // The last error is updated three ways. An error carrying an exception records its
            // message, a success clears it to an empty string, and an error without an exception
            // leaves it unchanged.
            if (result.isError() && result.getException() != null) {
                stateHolder.setLastError(result.getException().getMessage());
            } else if (!result.isError()) {
                stateHolder.setLastError("");
                
            }

            // Copies the arguments after the first back into aggregateData, so data must have at
            // least aggregateData.length + 1 entries. For example, with aggregateData of length 3,
            // data[1], data[2] and data[3] are copied.
            if (aggregateData != null) {
                for (int i = 0; i < aggregateData.length; i++) {
                    aggregateData[i] = data[i + 1];
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including those from the state checks above, becomes an error result
            // and its message is recorded as the last error.
            stateHolder.setLastError(e.getMessage());
            result = Result.newErrorResult(e);
        } finally {
            session.sessionContext.rplObject = rplObject;
            session.currentDataspace = currentDataspace;
            if (push) {
                session.sessionContext.popRoutineCollections();
                session.sessionContext.pop();
            }
        }
        return result;
    }

    public List<ActiveEvent> getEvents() {

        // Uses the routine's own name and the scope of its dataspace, so dataspace must be
        // non-null.
        return getEvents(getObjectName().name,this.dataspace.getEventScope());
    }

    public List<ActiveEvent> getEvents(String objectName, EventScope scope) {

        List<ActiveEvent> result = new ArrayList<ActiveEvent>();

        // Each raised event ID becomes a Source event with the given scope. With no event IDs, the
        // result is an empty list.
        if (this.eventIds != null){
            for (String eventId : eventIds) {
                ActiveEvent event = new ActiveEvent(eventId);
                event.setType(ActiveEvent.ActiveEventType.Source);
                event.setEventScope(scope);
                event.setEventModel(SqlUtils.resolveEventModel(DataspaceStoreManager.getRuntimeContext(), eventId));
                result.add(event);
            }
        }

        return result;
    }

    @Override
    public void invalidate(String lastError) {
        this.stateHolder.setSuspectState(DataspaceStateHolder.invalid, lastError);
    }

    @Override
    public DataspaceStateHolder getStateHolder() {
        return this.stateHolder;
    }

    @Override
    public DataspaceStateHolder aggregateStateHolder() {
        // A clone is aggregated so that combining in the states of referenced objects leaves this
        // routine's own holder unchanged.
        DataspaceStateHolder state = (DataspaceStateHolder) this.getStateHolder().clone();
        if (this.dataspace != null) {
            DataspaceStateHolder.aggregateState(state,getReferences(), dataspace.getStore().schemaManager);
        }  else {
            // Without a dataspace there is no schema manager to consult, so the aggregated state
            // is marked as a failed recovery.
            state.setRecoveryFailedState();
        }

        return state;
    }

    @Override
    public String getStateName(DataspaceStoreState state) {
        return state.toString();
    }

    public boolean isEventCapable() {

        return this.eventIds != null && eventIds.size() > 0 ;
    }

    public boolean isTableCapable() {
        return returnsCollection();
    }

    public void open(Session session) {
        open(session, getSourceEventFlowData());
    }

    public void open(Session session, SourceEventFlowData flowData) {
        try {
            // The loop is inside the try, so a dispatcher failure is logged and the remaining
            // event IDs are left unbound.
            if (this.eventIds !=  null){
                for (String eventId : this.eventIds) {
                    dataspace.bindProducerFor(eventId, flowData);
                }
            }
        } catch (FabricEventDispatcherException error) {
            Trace.logException(Actor.class, error, false);
        }
    }

    @Override
    public void disable() {
        // Every call throws.
        throw new DataspaceException("Disable functionality is not supported in function.");
    }

    public void close() {
        close(getSourceEventFlowData());
    }

    public void close(SourceEventFlowData flowData) {
        // Transient variable values are released under the write lock so that no concurrent reader
        // or writer sees them while they close.
        writeTransientVariablesLock.lock();
        try {
            SessionContext.closeVariables(transientVariables);
        } finally {
            writeTransientVariablesLock.unlock();
        }

        // Producers are unbound with the same kind of flow data that open uses. Exceptions from
        // unbinding are not caught here.
        if (this.eventIds !=  null){
            for (String eventId : this.eventIds) {
                dataspace.unbindProducerFor(eventId, flowData);
            }
        }
    }

    private SourceEventFlowData getSourceEventFlowData() {
        // The flow entity follows the type of routineSchema, not this routine's own type. A null
        // routineSchema, or a type other than 17 or 32, yields null.
        if (routineSchema != null) {
            switch(routineSchema.getObjectType()) {
                case 17 :
                    return new SourceEventFlowDataImpl(EventFlowEntity.DATASPACE_FUNCTION, routineSchema.getObjectName().name, null, null);
                case 32 :
                    return new SourceEventFlowDataImpl(EventFlowEntity.DATASPACE_ACTOR, routineSchema.getObjectName().name, null, null);
                default:
                    break;
            }
        }


        return null;
    }

    public RplScript duplicate() {
        try {
            // Object.clone copies every field by reference, so the copy shares the parameter list,
            // ranges, locks, statement and state holder with the original. Only the transient
            // variable definitions and values are replaced with new empty ones.
            RplScript script = (RplScript) super.clone();
            script.scopeTransientVariables = new HashMappedList();
            script.transientVariables = new Object[0];
            return script;
        } catch (CloneNotSupportedException e) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "Type");
        }
    }

    public String getRpl() {
        return rpl;
    }
}
