package com.alvitra.ds.parser.expression;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.Collation;
import com.alvitra.ds.types.RowType;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.ArrayListIdentity;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.OrderedIntHashSet;
import org.hsqldb.lib.Set;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of an SQL expression tree. The base class holds literal values, rows, value lists,
 * arrays and subqueries; the subclasses hold column references, operations, logical conditions,
 * functions and aggregates. An expression is resolved in two steps: its column references are
 * bound to range variables (resolveColumnReferences), then its data type is worked out
 * (resolveTypes). Column values are read through the range iterators of the session context, so
 * the same tree can be evaluated for each row of a query.
 */
public class Expression {

    public static final Expression[] emptyArray = new Expression[0];

    public static final Expression EXPR_TRUE  = new ExpressionLogical(true);
    public static final Expression EXPR_FALSE = new ExpressionLogical(false);

    /**
     * Nullability codes: 0 no nulls, 1 nullable, 2 unknown.
     */
    static final byte NO_NULLS         = 0;
    static final byte NULLABLE         = 1;
    static final byte NULLABLE_UNKNOWN = 2;

    /**
     * Values of the aggregate expressions of the group being evaluated; set by QuerySpecification
     * while it computes the select list of a grouped query.
     */
    static final ThreadLocal<IdentityHashMap<Expression, Object>> aggregateValues =
        new ThreadLocal<IdentityHashMap<Expression, Object>>();

    public int opType;
    public int exprSubType;

    public NameManager.SimpleName alias;

    public Expression[] nodes;
    public Type         dataType;
    public Object       valueData;
    public SubQuery     subQuery;
    public Collation    collation;

    /**
     * A model of the value the expression yields, known while parsing (for example the table
     * model of a snapshot call), used to complete and check chained calls.
     */
    public Object metaResultObject;

    /**
     * 1 when a column node may name a class whose static method is called.
     */
    public int canBeStaticCall;

    /**
     * Index of a dynamic parameter in the statement arguments.
     */
    public int parameterIndex = -1;

    /**
     * True when a subquery of this expression refers to columns of an enclosing query.
     */
    public boolean isCorrelated;

    protected byte nullability = NULLABLE_UNKNOWN;

    public Expression(int type) {
        opType = type;
        nodes  = emptyArray;
    }

    /**
     * Subquery expression: type is one of 21 scalar, 22 row, 23 table, 55 exists, 100 array.
     */
    public Expression(int type, SubQuery subQuery) {
        this(type);

        this.subQuery = subQuery;
    }

    /**
     * Row, value list or array of the given elements.
     */
    public Expression(int type, Expression[] list) {
        this(type);

        nodes = list == null ? emptyArray
                             : list;
    }

    //------------------------------------------------------------------------------------------------------------------
    // evaluation
    //------------------------------------------------------------------------------------------------------------------

    public Object getValue(Session session) {

        if (isSelfAggregate()) {
            return getCurrentAggregateValue();
        }

        switch (opType) {

            case OpTypes.VALUE :
                return valueData;

            case OpTypes.DEFAULT :
                return null;

            case OpTypes.ROW :
            case OpTypes.VALUELIST : {
                if (nodes.length == 1 && opType == OpTypes.ROW) {
                    return nodes[0].getValue(session);
                }

                return getRowValue(session);
            }
            case OpTypes.ARRAY : {
                Object[] array = new Object[nodes.length];
                Type     base  = dataType == null ? null
                                                  : dataType.collectionBaseType();

                for (int i = 0; i < nodes.length; i++) {
                    array[i] = base == null ? nodes[i].getValue(session)
                                            : nodes[i].getValue(session, base);
                }

                return array;
            }
            case OpTypes.SCALAR_SUBQUERY : {
                List<Object[]> rows = subQuery.getRows(session);

                if (rows.isEmpty()) {
                    return null;
                }

                if (rows.size() > 1) {
                    throw com.alvitra.ds.error.Error.error(3201);
                }

                return rows.get(0)[0];
            }
            case OpTypes.ROW_SUBQUERY : {
                List<Object[]> rows = subQuery.getRows(session);

                if (rows.size() > 1) {
                    throw com.alvitra.ds.error.Error.error(3201);
                }

                Object[] row = rows.isEmpty() ? new Object[getDegree()]
                                              : rows.get(0);

                return row.length == 1 ? row[0]
                                       : row;
            }
            case OpTypes.ARRAY_SUBQUERY : {
                List<Object[]> rows  = subQuery.getRows(session);
                Object[]       array = new Object[rows.size()];

                for (int i = 0; i < array.length; i++) {
                    array[i] = rows.get(i)[0];
                }

                return array;
            }
            case OpTypes.EXISTS :
                return subQuery.getRows(session).isEmpty() ? Boolean.FALSE
                                                           : Boolean.TRUE;

            case OpTypes.TABLE_SUBQUERY :
                return getResult(session);

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "Expression");
        }
    }

    /**
     * This is used to coerce the natural type of the value to the type needed in an expression.
     */
    public Object getValue(Session session, Type type) {

        Object value = getValue(session);

        if (type == null || dataType == null || dataType == type || value == null) {
            return value;
        }

        return type.convertToType(session, value, dataType);
    }

    /**
     * Returns the values of a row, a row subquery or a value list.
     */
    public Object[] getRowValue(Session session) {

        switch (opType) {

            case OpTypes.ROW :
            case OpTypes.VALUELIST : {
                Object[] data = new Object[nodes.length];

                for (int i = 0; i < nodes.length; i++) {
                    data[i] = nodes[i].getValue(session);
                }

                return data;
            }
            case OpTypes.ROW_SUBQUERY :
            case OpTypes.TABLE_SUBQUERY : {
                List<Object[]> rows = subQuery.getRows(session);

                if (rows.size() > 1) {
                    throw com.alvitra.ds.error.Error.error(3201);
                }

                return rows.isEmpty() ? new Object[getDegree()]
                                      : rows.get(0);
            }
            default : {
                Object value = getValue(session);

                return value instanceof Object[] && getDegree() > 1 ? (Object[]) value
                                                                    : new Object[]{ value };
            }
        }
    }

    /**
     * Returns the result of the expression: all the rows of a subquery, or a single row with the
     * value of any other expression.
     */
    public Result getResult(Session session) {

        if (subQuery != null && subQuery.queryExpression != null) {
            return subQuery.queryExpression.getResult(session,
                    session.getMaxRows());
        }

        Object value = getValue(session);
        Type   type  = dataType == null ? Type.SQL_ALL_TYPES
                                        : dataType;
        String label = alias == null ? "C1"
                                     : alias.name;
        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
            new Type[]{ type }, new String[]{ label });
        Result                result    = Result.newDataResult(meta);
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();

        result.setNavigator(navigator);
        navigator.add(new Object[]{ value });

        return result;
    }

    /**
     * True only when the value is Boolean.TRUE; null and FALSE fail the condition.
     */
    public boolean testCondition(Session session) {
        return Boolean.TRUE.equals(getValue(session));
    }

    /**
     * Evaluates the uncorrelated subqueries of the tree once for the current statement.
     */
    public void materialise(Session session) {

        if (subQuery != null) {
            subQuery.materialise(session);
        }

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].materialise(session);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // aggregates
    //------------------------------------------------------------------------------------------------------------------

    /**
     * True for an aggregate function node, whose value is computed over the rows of a group.
     */
    protected boolean isSelfAggregate() {
        return false;
    }

    /**
     * True when the tree holds an aggregate outside of any subquery.
     */
    public boolean isAggregate() {

        if (isSelfAggregate()) {
            return true;
        }

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null && nodes[i].isAggregate()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds the value of the current row to the state of the group and returns the new state.
     */
    public Object updateAggregatingValue(Session session, Object currValue) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "Expression");
    }

    /**
     * Returns the value of the aggregate from the state of a group.
     */
    public Object getAggregatedValue(Session session, Object currValue) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "Expression");
    }

    Object getCurrentAggregateValue() {

        IdentityHashMap<Expression, Object> values = aggregateValues.get();

        if (values == null || !values.containsKey(this)) {

            // an aggregate evaluated outside of a grouped query
            throw com.alvitra.ds.error.Error.error(5572);
        }

        return values.get(this);
    }

    //------------------------------------------------------------------------------------------------------------------
    // resolution
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Resolves the column references against all the given range variables; sequences are
     * accepted.
     */
    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, HsqlList unresolvedSet) {
        return resolveColumnReferences(session, rangeVarArray,
                                       rangeVarArray.length, unresolvedSet,
                                       true);
    }

    /**
     * Resolves the column references against the first rangeCount range variables. The
     * references that are not found are added to unresolvedSet (created when null), which is
     * returned.
     */
    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, int rangeCount,
            HsqlList unresolvedSet, boolean acceptsSequences) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null) {
                continue;
            }

            unresolvedSet = nodes[i].resolveColumnReferences(session,
                    rangeVarArray, rangeCount, unresolvedSet,
                    acceptsSequences);
        }

        if (subQuery != null && subQuery.queryExpression != null) {
            subQuery.queryExpression.resolveReferences(session,
                    rangeVarArray);

            HsqlList list =
                subQuery.queryExpression.getUnresolvedExpressions();

            if (list != null) {
                isCorrelated = true;

                for (int i = 0; i < list.size(); i++) {
                    Expression e = (Expression) list.get(i);

                    unresolvedSet = e.resolveColumnReferences(session,
                            rangeVarArray, rangeCount, unresolvedSet,
                            acceptsSequences);
                }
            }

            subQuery.isCorrelated = isCorrelated
                                    || subQuery.queryExpression.isCorrelated;
        }

        return unresolvedSet;
    }

    /**
     * Resolves each expression of sourceSet against the range variables and adds the ones still
     * unresolved to targetSet, which is returned (created when needed).
     */
    public static HsqlList resolveColumnSet(Session session,
            RangeVariable[] rangeVars, int rangeCount, HsqlList sourceSet,
            HsqlList targetSet) {

        if (sourceSet == null) {
            return targetSet;
        }

        for (int i = 0; i < sourceSet.size(); i++) {
            Expression e = (Expression) sourceSet.get(i);

            targetSet = e.resolveColumnReferences(session, rangeVars,
                                                  rangeCount, targetSet,
                                                  false);
        }

        return targetSet;
    }

    /**
     * Works out the data type of the expression after the types of its nodes.
     */
    public void resolveTypes(Session session, Expression parent) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].resolveTypes(session, this);
            }
        }

        switch (opType) {

            case OpTypes.VALUE :
            case OpTypes.DEFAULT :
                break;

            case OpTypes.ROW :
            case OpTypes.VALUELIST : {
                if (nodes.length == 1 && opType == OpTypes.ROW) {
                    dataType = nodes[0].dataType;

                    break;
                }

                Type[] types = new Type[nodes.length];

                for (int i = 0; i < nodes.length; i++) {
                    types[i] = nodes[i].dataType;
                }

                dataType = new RowType(types, null);

                break;
            }
            case OpTypes.ARRAY : {
                Type base = null;

                for (int i = 0; i < nodes.length; i++) {
                    base = aggregateType(base, nodes[i].dataType);
                }

                if (dataType == null || !dataType.isArrayType()) {
                    dataType = new ArrayType(base == null ? Type.SQL_ALL_TYPES
                                                          : base, nodes.length);
                }

                break;
            }
            case OpTypes.SCALAR_SUBQUERY :
            case OpTypes.ROW_SUBQUERY :
            case OpTypes.TABLE_SUBQUERY :
            case OpTypes.ARRAY_SUBQUERY :
            case OpTypes.EXISTS : {
                QueryExpression query = subQuery.queryExpression;

                if (!query.areColumnsResolved()) {
                    ExpressionColumn.checkColumnsResolved(
                        query.getUnresolvedExpressions());
                }

                query.resolveTypes(session);

                Type[] types = query.getColumnTypes();

                if (opType == OpTypes.EXISTS) {
                    dataType = Type.SQL_BOOLEAN;
                } else if (opType == OpTypes.ARRAY_SUBQUERY) {
                    dataType = new ArrayType(types[0],
                                             ArrayType.defaultArrayCardinality);
                } else if (types.length == 1) {
                    dataType = types[0];
                } else if (opType == OpTypes.SCALAR_SUBQUERY) {
                    throw com.alvitra.ds.error.Error.error(5564);
                } else {
                    dataType = new RowType(types, null);
                }

                break;
            }
            default :
                break;
        }
    }

    /**
     * Replaces the range variables of the tree, as when a query is copied for a view.
     */
    public void replaceRangeVariables(RangeVariable[] ranges,
                                      RangeVariable[] newRanges) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].replaceRangeVariables(ranges, newRanges);
            }
        }

        if (subQuery != null && subQuery.queryExpression != null) {
            subQuery.queryExpression.replaceRangeVariables(ranges, newRanges);
        }
    }

    /**
     * Replaces the columns of the given range variable with the expressions of the list, by
     * column index.
     */
    public Expression replaceColumnReferences(RangeVariable range,
            Expression[] list) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i] = nodes[i].replaceColumnReferences(range, list);
            }
        }

        if (subQuery != null && subQuery.queryExpression != null) {
            subQuery.queryExpression.replaceColumnReference(range, list);
        }

        return this;
    }

    /**
     * Replaces the nodes that are keys of the map with their values, throughout the tree.
     */
    public Expression replaceExpressions(Map<Expression, Expression> map) {

        Expression replacement = map.get(this);

        if (replacement != null) {
            return replacement;
        }

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i] = nodes[i].replaceExpressions(map);
            }
        }

        return this;
    }

    /**
     * True when a column of the range variable is referenced in the tree.
     */
    public boolean hasReference(RangeVariable range) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null && nodes[i].hasReference(range)) {
                return true;
            }
        }

        return subQuery != null && subQuery.queryExpression != null
               && subQuery.queryExpression.hasReference(range);
    }

    /**
     * Collects the expressions whose type is in typeSet, not looking inside expressions whose
     * type is in stopAtTypeSet. The set is created when null and returned.
     */
    public OrderedHashSet collectAllExpressions(OrderedHashSet set,
            OrderedIntHashSet typeSet, OrderedIntHashSet stopAtTypeSet) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                set = nodes[i].collectAllExpressions(set, typeSet,
                                                     stopAtTypeSet);
            }
        }

        if (typeSet.contains(opType)) {
            if (set == null) {
                set = new OrderedHashSet();
            }

            set.add(this);
        }

        if (subQuery != null && subQuery.queryExpression != null
                && !stopAtTypeSet.contains(opType)) {
            set = subQuery.queryExpression.collectAllExpressions(set,
                    typeSet, stopAtTypeSet);
        }

        return set;
    }

    /**
     * Adds the names of the schema objects the tree refers to (tables, columns, functions).
     */
    public void collectObjectNames(Set set) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].collectObjectNames(set);
            }
        }

        if (subQuery != null && subQuery.queryExpression != null) {
            subQuery.queryExpression.collectObjectNames(set);
        }
    }

    /**
     * True when the value depends on the state of the session at the time of evaluation
     * (variables, parameters or rows), so that a future call must capture it.
     */
    public boolean isFutureFunctionSensitive() {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null && nodes[i].isFutureFunctionSensitive()) {
                return true;
            }
        }

        return subQuery != null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // accessors
    //------------------------------------------------------------------------------------------------------------------

    public int getType() {
        return opType;
    }

    public Type getDataType() {
        return dataType;
    }

    /**
     * Sets the type of a parameter or of a value that is to be converted to the type.
     */
    public void setDataType(Session session, Type type) {

        if (opType == OpTypes.VALUE && valueData != null && dataType != null
                && type != null && dataType != type) {
            valueData = type.convertToType(session, valueData, dataType);
        }

        dataType = type;
    }

    /**
     * Makes the expression a constant with the given value.
     */
    public void setAsConstantValue(Object value) {

        valueData = value;
        opType    = OpTypes.VALUE;
        nodes     = emptyArray;
    }

    public byte getNullability() {

        if (opType == OpTypes.VALUE) {
            return valueData == null ? NULLABLE
                                     : NO_NULLS;
        }

        return nullability;
    }

    /**
     * The number of values of a row; 1 for a single value.
     */
    public int getDegree() {

        switch (opType) {

            case OpTypes.ROW :
                return nodes.length;

            case OpTypes.ROW_SUBQUERY :
            case OpTypes.TABLE_SUBQUERY :
                return subQuery == null || subQuery.queryExpression == null ? 1
                                                                            : subQuery.queryExpression.getColumnCount();

            default :
                return 1;
        }
    }

    /**
     * The type of the i-th value of a row; the type of the expression for a single value.
     */
    public Type getNodeDataType(int i) {

        if (opType == OpTypes.ROW && nodes.length > 1) {
            return nodes[i].dataType;
        }

        if (dataType instanceof RowType) {
            return ((RowType) dataType).getTypesArray()[i];
        }

        if (i == 0 || getDegree() == 1) {
            return dataType;
        }

        throw com.alvitra.ds.error.Error.runtimeError(201, "Expression");
    }

    public Type[] getNodeDataTypes() {

        Type[] types = new Type[getDegree()];

        for (int i = 0; i < types.length; i++) {
            types[i] = getNodeDataType(i);
        }

        return types;
    }

    public Expression getLeftNode() {
        return nodes.length > 0 ? nodes[0]
                                : null;
    }

    public Expression getRightNode() {
        return nodes.length > 1 ? nodes[1]
                                : null;
    }

    /**
     * The column of a column reference; null for other expressions.
     */
    public ColumnSchema getColumn() {
        return null;
    }

    /**
     * The name under which the expression appears in a result.
     */
    public String getColumnName() {
        return alias == null ? getAlias()
                             : alias.name;
    }

    public String getAlias() {

        if (alias != null) {
            return alias.name;
        }

        return "";
    }

    public void setAlias(NameManager.SimpleName name) {
        alias = name;
    }

    /**
     * True for a dynamic parameter whose type is not known yet.
     */
    public boolean isUnresolvedParam() {
        return false;
    }

    /**
     * True when the value does not depend on rows, variables or parameters.
     */
    public boolean isConstant() {

        switch (opType) {

            case OpTypes.VALUE :
                return true;

            case OpTypes.ROW :
            case OpTypes.VALUELIST :
            case OpTypes.ARRAY :
            case OpTypes.CAST :
            case OpTypes.NEGATE :
            case OpTypes.ADD :
            case OpTypes.SUBTRACT :
            case OpTypes.MULTIPLY :
            case OpTypes.DIVIDE :
            case OpTypes.CONCAT :
                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i] != null && !nodes[i].isConstant()) {
                        return false;
                    }
                }

                return true;

            default :
                return false;
        }
    }

    /**
     * Structural comparison: same operation, value and nodes.
     */
    public boolean equals(Expression other) {

        if (other == this) {
            return true;
        }

        if (other == null || opType != other.opType
                || exprSubType != other.exprSubType
                || getClass() != other.getClass()) {
            return false;
        }

        if (opType == OpTypes.VALUE) {
            return valueData == null ? other.valueData == null
                                     : valueData.equals(other.valueData);
        }

        if (subQuery != other.subQuery) {
            return false;
        }

        if (nodes.length != other.nodes.length) {
            return false;
        }

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null ? other.nodes[i] != null
                                 : !nodes[i].equals(other.nodes[i])) {
                return false;
            }
        }

        return true;
    }

    //------------------------------------------------------------------------------------------------------------------
    // SQL and descriptions
    //------------------------------------------------------------------------------------------------------------------

    /**
     * The SQL of a node as it appears inside a larger expression: simple nodes as they are,
     * compound ones in parentheses.
     */
    protected String getContextSQL(Expression expression) {

        if (expression == null) {
            return null;
        }

        String sql = expression.getSQL();

        if (expression.isSelfAggregate()) {
            return sql;
        }

        switch (expression.opType) {

            case OpTypes.VALUE :
            case OpTypes.COLUMN :
            case OpTypes.ROW :
            case OpTypes.FUNCTION :
            case OpTypes.SQL_FUNCTION :
            case OpTypes.ALTERNATIVE :
            case OpTypes.CASEWHEN :
            case OpTypes.CAST :
            case OpTypes.VARIABLE :
            case OpTypes.PARAMETER :
            case OpTypes.DYNAMIC_PARAM :
            case OpTypes.TRANSITION_VARIABLE :
            case OpTypes.METHOD_CALL :
                return sql;

            default :
                return "(" + sql + ")";
        }
    }

    public String getSQL() {

        StringBuilder sb = new StringBuilder(64);

        switch (opType) {

            case OpTypes.VALUE :
                if (valueData == null) {
                    return "NULL";
                }

                if (dataType == null) {
                    return String.valueOf(valueData);
                }

                try {
                    return dataType.convertToSQLString(valueData);
                } catch (Throwable error) {
                    return "VALUE";
                }
            case OpTypes.DEFAULT :
                return "DEFAULT";

            case OpTypes.ROW :
            case OpTypes.VALUELIST :
                sb.append('(');
                appendNodesSQL(sb);
                sb.append(')');

                return sb.toString();

            case OpTypes.ARRAY :
                sb.append("ARRAY").append('[');
                appendNodesSQL(sb);
                sb.append(']');

                return sb.toString();

            case OpTypes.ARRAY_SUBQUERY :
                return "ARRAY(" + subQuery.queryExpression.getSQL() + ")";

            case OpTypes.EXISTS :
                return "EXISTS (" + subQuery.queryExpression.getSQL() + ")";

            case OpTypes.SCALAR_SUBQUERY :
            case OpTypes.ROW_SUBQUERY :
            case OpTypes.TABLE_SUBQUERY :
                return "(" + subQuery.queryExpression.getSQL() + ")";

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "Expression");
        }
    }

    private void appendNodesSQL(StringBuilder sb) {

        for (int i = 0; i < nodes.length; i++) {
            if (i > 0) {
                sb.append(',');
            }

            sb.append(nodes[i].getSQL());
        }
    }

    /**
     * A description of the expression tree for EXPLAIN, indented by blanks.
     */
    public String describe(Session session, int blanks) {

        StringBuilder sb = new StringBuilder(64);

        sb.append('\n');

        for (int i = 0; i < blanks; i++) {
            sb.append(' ');
        }

        switch (opType) {

            case OpTypes.VALUE :
                sb.append("VALUE = ").append(getSQL());
                sb.append(", TYPE = ").append(dataType == null ? "NULL"
                                                               : dataType.getNameString());

                return sb.toString();

            case OpTypes.ROW :
            case OpTypes.VALUELIST :
            case OpTypes.ARRAY :
                sb.append(getOperationName()).append(" = ");

                for (int i = 0; i < nodes.length; i++) {
                    sb.append(nodes[i].describe(session, blanks + 1));
                    sb.append(' ');
                }

                return sb.toString();

            case OpTypes.SCALAR_SUBQUERY :
            case OpTypes.ROW_SUBQUERY :
            case OpTypes.TABLE_SUBQUERY :
            case OpTypes.ARRAY_SUBQUERY :
            case OpTypes.EXISTS :
                sb.append(getOperationName()).append(" = [");
                sb.append(subQuery.queryExpression.describe(session,
                        blanks + 1));
                sb.append(']');

                return sb.toString();

            default :
                sb.append(getOperationName());

                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i] != null) {
                        sb.append(" arg").append(i + 1).append("=[");
                        sb.append(nodes[i].describe(session, blanks + 1));
                        sb.append(']');
                    }
                }

                return sb.toString();
        }
    }

    /**
     * The description of the expression tree as nested maps, for EXPLAIN in JSON form.
     */
    public Map<String, Object> describeJson(Session session) {

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        result.put("opType", getOperationName());

        switch (opType) {

            case OpTypes.VALUE :
                result.put("value", getSQL());
                result.put("type", dataType == null ? "NULL"
                                                    : dataType.getNameString());

                return result;

            case OpTypes.SCALAR_SUBQUERY :
            case OpTypes.ROW_SUBQUERY :
            case OpTypes.TABLE_SUBQUERY :
            case OpTypes.ARRAY_SUBQUERY :
            case OpTypes.EXISTS :
                result.put("query",
                           subQuery.queryExpression.describeJson(session));

                return result;

            default : {
                List<Object> args = new ArrayList<Object>();

                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i] != null) {
                        args.add(nodes[i].describeJson(session));
                    }
                }

                if (!args.isEmpty()) {
                    result.put("args", args);
                }

                return result;
            }
        }
    }

    /**
     * The name of the operation in descriptions.
     */
    String getOperationName() {

        switch (opType) {

            case OpTypes.VALUE :
                return "VALUE";

            case OpTypes.DEFAULT :
                return "DEFAULT";

            case OpTypes.ROW :
                return "ROW";

            case OpTypes.VALUELIST :
                return "VALUELIST";

            case OpTypes.ARRAY :
                return "ARRAY";

            case OpTypes.SCALAR_SUBQUERY :
                return "SCALAR SUBQUERY";

            case OpTypes.ROW_SUBQUERY :
                return "ROW SUBQUERY";

            case OpTypes.TABLE_SUBQUERY :
                return "TABLE SUBQUERY";

            case OpTypes.ARRAY_SUBQUERY :
                return "ARRAY SUBQUERY";

            case OpTypes.EXISTS :
                return "EXISTS";

            default :
                return getClass().getSimpleName().toUpperCase();
        }
    }

    /**
     * The expressions of the list in a new identity list, as the unresolved sets are kept.
     */
    static HsqlList newUnresolvedList(HsqlList list) {
        return list == null ? new ArrayListIdentity()
                            : list;
    }

    public String toString() {
        return getSQL();
    }

    /**
     * The type that can hold values of both types; either may be null.
     */
    static Type aggregateType(Type a, Type b) {

        if (a == null || a == Type.SQL_ALL_TYPES) {
            return b;
        }

        if (b == null || b == Type.SQL_ALL_TYPES) {
            return a;
        }

        return a.getAggregateType(b);
    }
}
