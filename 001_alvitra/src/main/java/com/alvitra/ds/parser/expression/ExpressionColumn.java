/*
 * Represents a name or placeholder in an expression tree: a table column, a routine variable or
 * parameter, a trigger row value, a dynamic parameter, DEFAULT, ROWNUM, an asterisk or NEXT VALUE
 * FOR a sequence. Constructors fix the kind, and setRangeVariable turns a column into a variable,
 * parameter or transition variable according to the range it is bound to. A named reference must
 * pass through resolveColumnReferences before getValue. That method tries the given ranges, then
 * the select list aliases pushed on this thread, then a path through a variable, then a loaded
 * class. If all of these fail, the reference joins the unresolved list that checkColumnsResolved
 * reports. Every addParentQuerySpecification call needs a matching
 * removeParentQuerySpecificationLast on the same thread.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RangeIterator;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.sef.dataspace.DataspaceManager;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.OrderedIntHashSet;
import org.hsqldb.lib.Set;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reference to a column of a table or query, to a variable, parameter or transient variable of
 * a routine, to a row of a trigger, or to a dynamic parameter. Once resolved it knows its range
 * variable and the column index in it; the value is read from the session context: the range
 * iterator of the range for a column, the routine variables, the routine arguments or the
 * trigger rows; a transient variable from the running routine.
 */
public class ExpressionColumn extends Expression {

    /**
     * The query specifications whose select list aliases may be referred to while a nested
     * expression is resolved (innermost last).
     */
    private static final ThreadLocal<ArrayList<QuerySpecification>> parentQuerySpecifications =
        new ThreadLocal<ArrayList<QuerySpecification>>() {

        // Each thread starts with its own empty list, so parses running on different threads never
        // see each other's aliases.
        protected ArrayList<QuerySpecification> initialValue() {
            return new ArrayList<QuerySpecification>();
        }
    };

    /**
     * Null until the reference is bound; getValue, equals, getSQL and collectObjectNames all
     * branch on it.
     */
    public RangeVariable rangeVariable;
    ColumnSchema        column;
    /**
     * Minus one until bound. Once set, it indexes the range's columns, and getValue uses the same
     * index into the routine variables, the routine arguments, the trigger row or the transient
     * variables.
     */
    int                 columnIndex = -1;
    /**
     * The schema, table and column names as written in SQL. A non-null tableName stops alias
     * lookup and enables the path form in resolveColumnReferences.
     */
    String              schema;
    String              tableName;
    String              columnName;

    /**
     * A select list expression this column refers to by its alias.
     */
    private Expression aliasTarget;

    /**
     * The class named by the column when it is the target of a static method call.
     */
    private Class<?> staticClass;

    /**
     * The sequence of NEXT VALUE FOR.
     */
    private NumberSequence sequence;

    /**
     * A column of a table, matched by name when the expression is resolved.
     */
    public ExpressionColumn(ColumnSchema column) {

        // Only the schema column and its name are known here; rangeVariable stays null, so
        // resolution later matches the reference by name.
        super(OpTypes.COLUMN);

        this.column     = column;
        this.dataType   = column.getDataType();
        this.columnName = column.getName().name;

    }

    /**
     * A column or variable at the given index of a range variable. When the range variable is
     * null, the name is matched when the expression is resolved.
     */
    public ExpressionColumn(ColumnSchema column, int index, String name,
                            RangeVariable rangeVar) {

        this(column);

        this.columnIndex = index;

        // A null name keeps the schema column's own name.
        if (name != null) {
            this.columnName = name;
        }

        // Without a range the kind stays COLUMN and isBound is false, so the index is kept but the
        // reference is still resolved by name.
        if (rangeVar != null) {
            setRangeVariable(rangeVar, index);
        }
    }

    /**
     * The column at the given index of a range variable.
     */
    public ExpressionColumn(RangeVariable rangeVar, int index) {

        super(OpTypes.COLUMN);

        // setRangeVariable fills column, so columnName can only be read from it after this call.
        setRangeVariable(rangeVar, index);

        columnName = column.getName().name;
    }

    /**
     * A column named in SQL, with its optional schema and table qualifiers.
     */
    public ExpressionColumn(String schema, String table, String column) {

        super(OpTypes.COLUMN);

        this.schema     = schema;
        this.tableName  = table;
        this.columnName = column;
    }

    /**
     * An asterisk, * or table.*, expanded by the query that holds it.
     */
    public ExpressionColumn(String schema, String table) {

        super(OpTypes.ASTERISK);

        this.schema    = schema;
        this.tableName = table;
    }

    /**
     * A dynamic parameter (8), the DEFAULT keyword (4) or the row number (14).
     */
    public ExpressionColumn(int type) {

        super(type);

        // A dynamic parameter keeps a null dataType, which isUnresolvedParam reports until a type
        // is given. DEFAULT gets neither a type nor a nullability here.
        if (type == OpTypes.DYNAMIC_PARAM) {
            nullability = NULLABLE_UNKNOWN;
        } else if (type == OpTypes.ROWNUM) {
            dataType = Type.SQL_INTEGER;
        }
    }

    /**
     * NEXT VALUE FOR a sequence: each evaluation takes the next value of the sequence.
     */
    public ExpressionColumn(NumberSequence sequence) {

        super(OpTypes.SEQUENCE);

        this.sequence = sequence;
        this.dataType = sequence.getDataType();
    }

    /**
     * Derives opType from the range type so that getValue reads the matching session array. For
     * example, a PARAMETER_RANGE range at index 2 gives opType PARAMETER, and getValue then
     * returns rplArguments[2]. Every other range type, TRANSIENT_RANGE included, stays COLUMN and
     * is told apart in getValue by the range type.
     */
    private void setRangeVariable(RangeVariable rangeVar, int index) {

        rangeVariable = rangeVar;
        columnIndex   = index;
        column        = rangeVar.getColumn(index);
        dataType      = column.getDataType();

        switch (rangeVar.rangeType) {

            case RangeVariable.TRANSITION_RANGE :
                opType = OpTypes.TRANSITION_VARIABLE;
                break;

            case RangeVariable.PARAMETER_RANGE :
                opType = OpTypes.PARAMETER;
                break;

            case RangeVariable.VARIABLE_RANGE :
                opType = OpTypes.VARIABLE;
                break;

            default :
                opType = OpTypes.COLUMN;
                break;
        }

        // When the range reports the slot as nullable, that wins over the column's declared
        // nullability.
        if (rangeVar.isNullable(index)) {
            nullability = NULLABLE;
        } else {
            nullability = column.getNullability();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // parent queries
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Makes the select list aliases of the query visible to the column references resolved until
     * the matching removeParentQuerySpecificationLast().
     */
    public static void addParentQuerySpecification(QuerySpecification query) {
        // Lists are searched innermost last, so the query added most recently shadows the outer
        // ones.
        parentQuerySpecifications.get().add(query);
    }

    /**
     * Removes only the innermost query. On an empty list it does nothing rather than throw.
     */
    public static void removeParentQuerySpecificationLast() {

        ArrayList<QuerySpecification> list = parentQuerySpecifications.get();

        if (!list.isEmpty()) {
            list.remove(list.size() - 1);
        }
    }

    /**
     * A qualified name never matches an alias. The search runs from the innermost query outward
     * and the first hit wins. A hit that is this same expression is skipped, so a select item
     * aliased with its own name does not refer to itself.
     */
    private Expression findParentAlias() {

        if (tableName != null) {
            return null;
        }

        ArrayList<QuerySpecification> list = parentQuerySpecifications.get();

        for (int i = list.size() - 1; i >= 0; i--) {
            Expression e = list.get(i).findSelectListAlias(columnName);

            if (e != null && e != this) {
                return e;
            }
        }

        return null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // resolution
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Raises error 5501 for the first expression of the set that is not bound.
     */
    public static void checkColumnsResolved(HsqlList set) {

        // A null set means resolution left nothing unresolved.
        if (set == null) {
            return;
        }

        for (int i = 0; i < set.size(); i++) {
            Expression e = (Expression) set.get(i);

            // Bound references from enclosing queries are skipped. Because the first offending
            // entry throws, only one error is ever reported, showing the written full name for a
            // column or the SQL for any other expression.
            if (e instanceof ExpressionColumn) {
                if (((ExpressionColumn) e).isBound()) {

                    // a reference to a column of an enclosing query
                    continue;
                }

                throw com.alvitra.ds.error.Error.error(5501,
                        ((ExpressionColumn) e).getFullName());
            }

            throw com.alvitra.ds.error.Error.error(5501, e.getSQL());
        }
    }

    /**
     * True when the reference is bound to a range, a select list alias or a class.
     */
    boolean isBound() {
        // Any kind other than COLUMN counts as bound, since parameters, variables, DEFAULT and the
        // like need no name lookup.
        return rangeVariable != null || aliasTarget != null
               || staticClass != null || opType != OpTypes.COLUMN;
    }

    /**
     * For schema s, table t and column c this gives "s.t.c"; with a null column name and table t
     * it gives "t.*". resolveStaticClass also uses this string as a class name.
     */
    String getFullName() {

        StringBuilder sb = new StringBuilder();

        if (schema != null) {
            sb.append(schema).append('.');
        }

        if (tableName != null) {
            sb.append(tableName).append('.');
        }

        sb.append(columnName == null ? "*"
                                     : columnName);

        return sb.toString();
    }

    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, int rangeCount,
            HsqlList unresolvedSet, boolean acceptsSequences) {

        // These kinds carry no name to look up, so the list passes through unchanged.
        switch (opType) {

            case OpTypes.DYNAMIC_PARAM :
            case OpTypes.DEFAULT :
            case OpTypes.ROWNUM :
            case OpTypes.ASTERISK :
            case OpTypes.SEQUENCE :
                return unresolvedSet;

            default :
                break;
        }

        // A reference that is already bound keeps its first binding when it is resolved again.
        if (rangeVariable != null || aliasTarget != null
                || staticClass != null) {
            return unresolvedSet;
        }

        // Ranges are tried in array order up to rangeCount, skipping null slots. The first range
        // whose qualifiers and column name match binds the reference, so an earlier range shadows
        // later ones with the same column name.
        for (int i = 0; i < rangeCount; i++) {
            RangeVariable range = rangeVarArray[i];

            if (range == null) {
                continue;
            }

            if (resolveColumnReference(range)) {
                return unresolvedSet;
            }
        }

        // The alias target is taken only after no range matched. Its type is copied now and copied
        // again in resolveTypes.
        Expression target = findParentAlias();

        if (target != null) {
            aliasTarget = target;
            dataType    = target.dataType;

            return unresolvedSet;
        }

        // a.b[.c] that names no column is the value of the variable or column a at the path b[/c]
        if (tableName != null) {
            // For a.b.c (schema a, table b, column c) the base is column a and the path is "b/c".
            // For a.b (table a, column b) the base is a and the path is "b".
            ExpressionSpathAccessor path = new ExpressionSpathAccessor(
                new ExpressionColumn(null, null, schema != null ? schema : tableName));

            path.setSpath(schema != null ? tableName + "/" + columnName : columnName);

            // Null is passed as the list, so a null result means the base name resolved with
            // nothing left over. The accessor then becomes the alias target that getValue
            // delegates to.
            if (path.resolveColumnReferences(session, rangeVarArray, rangeCount, null, false)
                    == null) {
                path.resolveTypes(session, this);

                aliasTarget = path;
                dataType    = path.dataType;

                return unresolvedSet;
            }
        }

        // A class load is tried only when the inherited canBeStaticCall flag equals 1.
        if (canBeStaticCall == 1 && resolveStaticClass()) {
            return unresolvedSet;
        }

        // The reference is added to the list from newUnresolvedList and returned, so the caller
        // can try outer ranges or report it.
        unresolvedSet = newUnresolvedList(unresolvedSet);

        unresolvedSet.add(this);

        return unresolvedSet;
    }

    /**
     * Binds the column to the range variable when the names match. Returns true when bound.
     */
    boolean resolveColumnReference(RangeVariable range) {

        // A reference without a column name, such as an asterisk, never matches a range.
        if (columnName == null) {
            return false;
        }

        if (!range.matchesName(schema, tableName)) {
            return false;
        }

        int index = range.findColumn(columnName);

        if (index < 0) {
            return false;
        }

        // The name as written is put back after binding.
        String name = columnName;

        setRangeVariable(range, index);

        columnName = name;

        return true;
    }

    /**
     * Binds the column to the class its qualified name names, for a static method call.
     */
    private boolean resolveStaticClass() {

        // The written full name serves as the class name: schema java, table lang and column Math
        // give "java.lang.Math". Any Throwable from loading, including linkage errors, counts as
        // "not a class", and resolution falls through to the unresolved list.
        try {
            staticClass = ClassUtils.loadClass(getFullName(),
                    DataspaceManager.getContext().getSystemClassLoaderChain());
        } catch (Throwable e) {
            staticClass = null;
        }

        if (staticClass == null) {
            return false;
        }

        // The type wraps the class under its simple name; getValue returns the Class object
        // itself.
        dataType = new OtherType(staticClass.getSimpleName(), staticClass);

        return true;
    }

    public void resolveTypes(Session session, Expression parent) {

        // Only alias-bound references change here, which picks up a target type that was settled
        // after this reference was bound.
        if (aliasTarget != null) {
            dataType = aliasTarget.dataType;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // evaluation
    //------------------------------------------------------------------------------------------------------------------

    public Object getValue(Session session) {

        // Order matters: an alias or class binding wins over opType, since both leave opType as
        // COLUMN.
        if (aliasTarget != null) {
            return aliasTarget.getValue(session);
        }

        if (staticClass != null) {
            return staticClass;
        }

        switch (opType) {

            case OpTypes.DEFAULT :
                return null;

            case OpTypes.SEQUENCE :
                return sequence.getValueObject();

            case OpTypes.DYNAMIC_PARAM :
                // parameterIndex is inherited and is not set in this class.
                return session.sessionContext.dynamicArguments[parameterIndex];

            case OpTypes.VARIABLE :
                return session.sessionContext.routineVariables[columnIndex];

            case OpTypes.PARAMETER :
                return session.sessionContext.rplArguments[columnIndex];

            case OpTypes.TRANSITION_VARIABLE : {
                // The trigger row is chosen by the range's position. A null row gives null instead
                // of failing.
                Object[] data =
                    session.sessionContext.triggerArguments[rangeVariable.rangePosition];

                return data == null ? null
                                    : data[columnIndex];
            }
            case OpTypes.COLUMN : {
                // An unresolved column fails here with the same error that checkColumnsResolved
                // raises.
                if (rangeVariable == null) {
                    throw com.alvitra.ds.error.Error.error(5501, getFullName());
                }

                if (rangeVariable.rangeType == RangeVariable.TRANSIENT_RANGE) {
                    return getRoutine(session).getTransientVariable(columnIndex);
                }

                // The iterator is chosen by the range's position. A missing array, an array too
                // short or an empty slot all mean that no query over this range is running.
                RangeIterator[] iterators = session.sessionContext.rangeIterators;
                RangeIterator iterator = iterators == null
                                         || rangeVariable.rangePosition >= iterators.length ? null
                                                                                            : iterators[rangeVariable.rangePosition];

                if (iterator == null) {
                    throw new DataspaceException("Column " + getFullName()
                                                 + " is read outside of its query.");
                }

                return iterator.getCurrent(columnIndex);
            }
            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionColumn");
        }
    }

    /**
     * The running routine whose transient variables the range holds: the routine, or the routine
     * of the actor or trigger, that the session context runs.
     */
    private RplScript getRoutine(Session session) {

        // Only a script, an actor or a trigger yields a routine; any other object leaves it null,
        // and the read then fails.
        RplSchemaObject object  = session.sessionContext.rplObject;
        RplScript       routine = null;

        if (object instanceof RplScript) {
            routine = (RplScript) object;
        } else if (object instanceof Actor) {
            routine = ((Actor) object).getRoutine();
        } else if (object instanceof TriggerDef) {
            routine = ((TriggerDef) object).routine;
        }

        // The identity check ensures the range's variables belong to the running routine.
        // Otherwise columnIndex would read another routine's transient variables.
        if (routine == null
                || routine.getTransientVariables() != rangeVariable.getVariables()) {
            throw new DataspaceException("Transient variable " + columnName
                                         + " is read outside of its routine.");
        }

        return routine;
    }

    /**
     * The length of a value: characters of a string, elements of an array, collection or map,
     * bytes of binary data. Null for a null value.
     */
    public static Object getLength(Session session, Object value) {

        // Wrapped values are unwrapped first, so their contents are measured.
        value = OtherTypeWrapper.unwrap(value);

        if (value == null) {
            return null;
        }

        // Checks run in this order. "abc" gives 3, an int[4] gives 4, and a two-entry map gives 2,
        // all as Integer. Binary data gives a Long, and any other class raises error 5563 with its
        // class name.
        if (value instanceof CharSequence) {
            return Integer.valueOf(((CharSequence) value).length());
        }

        if (value instanceof Collection) {
            return Integer.valueOf(((Collection<?>) value).size());
        }

        if (value instanceof Map) {
            return Integer.valueOf(((Map<?, ?>) value).size());
        }

        if (value.getClass().isArray()) {
            return Integer.valueOf(Array.getLength(value));
        }

        if (value instanceof BinaryData) {
            return Long.valueOf(((BinaryData) value).length(session));
        }

        throw com.alvitra.ds.error.Error.error(5563,
                "length of " + value.getClass().getName());
    }

    //------------------------------------------------------------------------------------------------------------------
    // accessors
    //------------------------------------------------------------------------------------------------------------------

    public ColumnSchema getColumn() {
        return column;
    }

    public String getColumnName() {

        // Priority: the alias, then the name as written, then the schema column's name, and the
        // empty string when there is none.
        if (alias != null) {
            return alias.name;
        }

        if (columnName != null) {
            return columnName;
        }

        return column == null ? ""
                              : column.getName().name;
    }

    public String getAlias() {

        if (alias != null) {
            return alias.name;
        }

        return getColumnName();
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * Points a resolved column to another range variable of the same table (a copy of a query).
     */
    public void replaceRangeVariables(RangeVariable[] ranges,
                                      RangeVariable[] newRanges) {

        // The two arrays run in parallel and only the first matching slot is swapped. columnIndex
        // and column are kept, so the new range must have the same column layout.
        for (int i = 0; i < ranges.length; i++) {
            if (rangeVariable == ranges[i]) {
                rangeVariable = newRanges[i];

                break;
            }
        }
    }

    public Expression replaceColumnReferences(RangeVariable range,
            Expression[] list) {

        // Only a plain column of the given range is replaced, by the entry at its columnIndex.
        // Variables and parameters bound to that range stay as they are.
        if (rangeVariable == range && opType == OpTypes.COLUMN) {
            return list[columnIndex];
        }

        return this;
    }

    public boolean hasReference(RangeVariable range) {
        return rangeVariable == range;
    }

    public boolean isUnresolvedParam() {
        return opType == OpTypes.DYNAMIC_PARAM && dataType == null;
    }

    public boolean isFutureFunctionSensitive() {

        switch (opType) {

            case OpTypes.COLUMN :
                // A column bound to a class is false. An unresolved plain column is true.
                return aliasTarget != null
                       ? aliasTarget.isFutureFunctionSensitive()
                       : staticClass == null;

            case OpTypes.VARIABLE :
            case OpTypes.PARAMETER :
            case OpTypes.TRANSITION_VARIABLE :
            case OpTypes.DYNAMIC_PARAM :
            case OpTypes.ROWNUM :
                return true;

            default :
                return false;
        }
    }

    public OrderedHashSet collectAllExpressions(OrderedHashSet set,
            OrderedIntHashSet typeSet, OrderedIntHashSet stopAtTypeSet) {

        // This is a leaf, so only this node is tested. The set is created lazily and stays null if
        // nothing matched and none was given.
        if (typeSet.contains(opType)) {
            if (set == null) {
                set = new OrderedHashSet();
            }

            set.add(this);
        }

        return set;
    }

    /**
     * Adds the names of the column and of its table.
     */
    public void collectObjectNames(Set set) {

        // Only bound plain columns report names: the range table's name and the column's name,
        // each only when present.
        if (opType != OpTypes.COLUMN || rangeVariable == null) {
            return;
        }

        if (rangeVariable.rangeTable != null) {
            set.add(rangeVariable.rangeTable.getObjectName());
        }

        if (column != null && column.getName() != null) {
            set.add(column.getName());
        }
    }

    public boolean equals(Expression other) {

        if (other == this) {
            return true;
        }

        if (!(other instanceof ExpressionColumn) || opType != other.opType) {
            return false;
        }

        ExpressionColumn o = (ExpressionColumn) other;

        // Once either side is bound, equality means the same range object and the same index. So
        // t.a and a bound to index 0 of the same range are equal although written differently.
        // Unbound references compare the written names and the parameter index.
        if (rangeVariable != null || o.rangeVariable != null) {
            return rangeVariable == o.rangeVariable
                   && columnIndex == o.columnIndex;
        }

        return equalNames(columnName, o.columnName)
               && equalNames(tableName, o.tableName)
               && equalNames(schema, o.schema)
               && parameterIndex == o.parameterIndex;
    }

    private static boolean equalNames(String a, String b) {
        // Two null names are equal; a null and a non-null name are not.
        return a == null ? b == null
                         : a.equals(b);
    }

    //------------------------------------------------------------------------------------------------------------------
    // SQL and descriptions
    //------------------------------------------------------------------------------------------------------------------

    public String getSQL() {

        switch (opType) {

            case OpTypes.DEFAULT :
                return "DEFAULT";

            case OpTypes.DYNAMIC_PARAM :
                return "?";

            case OpTypes.ROWNUM :
                return "ROWNUM()";

            case OpTypes.SEQUENCE :
                return "NEXT VALUE FOR " + sequence.getObjectName().getSchemaQualifiedStatementName();

            case OpTypes.ASTERISK : {
                StringBuilder sb = new StringBuilder();

                if (tableName != null) {
                    sb.append(NameManager.quoteNameIfNeeded(tableName)).append('.');
                }

                return sb.append('*').toString();
            }
            default : {
                // Alias- or class-bound references print only the written column name, without
                // qualifiers.
                if (aliasTarget != null || staticClass != null) {
                    return NameManager.quoteNameIfNeeded(columnName);
                }

                StringBuilder sb = new StringBuilder();

                // A table range prints its alias if it has one, else the schema-qualified table
                // name. The dot is added only when a qualifier was written.
                if (rangeVariable != null
                        && rangeVariable.rangeType == RangeVariable.TABLE_RANGE) {
                    if (rangeVariable.tableAlias != null) {
                        sb.append(rangeVariable.tableAlias.getStatementName());
                    } else if (rangeVariable.rangeTable != null
                               && rangeVariable.rangeTable.getObjectName() != null) {
                        sb.append(rangeVariable.rangeTable.getObjectName().getSchemaQualifiedStatementName());
                    }

                    if (sb.length() > 0) {
                        sb.append('.');
                    }
                } else if (rangeVariable != null
                           && rangeVariable.rangeType == RangeVariable.TRANSITION_RANGE
                           && rangeVariable.tableAlias != null) {
                    sb.append(rangeVariable.tableAlias.getStatementName()).append('.');
                } else if (rangeVariable == null && tableName != null) {
                    if (schema != null) {
                        sb.append(NameManager.quoteNameIfNeeded(schema)).append('.');
                    }

                    sb.append(NameManager.quoteNameIfNeeded(tableName)).append('.');
                }

                // A bound column prints its schema statement name; otherwise the written name is
                // quoted when needed.
                if (column != null && rangeVariable != null) {
                    sb.append(column.getName().statementName);
                } else {
                    sb.append(NameManager.quoteNameIfNeeded(columnName));
                }

                return sb.toString();
            }
        }
    }

    String getOperationName() {

        switch (opType) {

            case OpTypes.COLUMN :
                return "COLUMN";

            case OpTypes.VARIABLE :
                return "VARIABLE";

            case OpTypes.PARAMETER :
                return "PARAMETER";

            case OpTypes.TRANSITION_VARIABLE :
                return "TRANSITION VARIABLE";

            case OpTypes.DYNAMIC_PARAM :
                return "DYNAMIC PARAM";

            case OpTypes.DEFAULT :
                return "DEFAULT";

            case OpTypes.ROWNUM :
                return "ROWNUM";

            case OpTypes.ASTERISK :
                return "ASTERISK";

            default :
                return super.getOperationName();
        }
    }

    /**
     * Writes a newline, then blanks spaces, then the kind and SQL. For blanks 2 this gives a
     * newline, two spaces and "COLUMN: " followed by getSQL(), plus " AS " and the alias if one is
     * set.
     */
    public String describe(Session session, int blanks) {

        StringBuilder sb = new StringBuilder(64);

        sb.append('\n');

        for (int i = 0; i < blanks; i++) {
            sb.append(' ');
        }

        sb.append(getOperationName()).append(": ").append(getSQL());

        if (alias != null) {
            sb.append(" AS ").append(alias.name);
        }

        return sb.toString();
    }

    public Map<String, Object> describeJson(Session session) {

        // LinkedHashMap keeps the keys in insertion order: opType, name, then alias.
        Map<String, Object> result = new LinkedHashMap<String, Object>();

        result.put("opType", getOperationName());
        result.put("name", getSQL());

        if (alias != null) {
            result.put("alias", alias.name);
        }

        return result;
    }
}
