/*
 * Holds a set operation over two operand queries, with optional ORDER BY and LIMIT, and evaluates
 * it in memory. A query is built by passing the left operand to the constructor, then calling
 * addUnion, addOrderByExpression and setLimitExpressions. resolve binds the references of both
 * operands, checks that their column counts match, merges their column types into resultMetaData,
 * and maps ORDER BY items to column indexes, in that order. At run time getRows fetches all rows
 * of both operands, converts them to the merged types, combines them by unionType with RowKey for
 * value equality, then sorts and slices them. getResult wraps those rows in a Result.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.OrderedIntHashSet;
import org.hsqldb.lib.Set;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query: a query specification (the subclass), or the UNION, INTERSECT or EXCEPT of two
 * queries, with an optional ORDER BY and LIMIT. getResult gives the rows in a Result.
 */
public class QueryExpression {

    /**
     * Set-operation codes stored in unionType. UNION_TERM behaves as UNION in both getRows and
     * getUnionName. NOUNION, or any other value, makes getRows throw a runtime error and makes
     * getUnionName return an empty string.
     */
    public static final int NOUNION       = 0,
                            UNION         = 1,
                            UNION_ALL     = 2,
                            INTERSECT     = 3,
                            INTERSECT_ALL = 4,
                            EXCEPT_ALL    = 5,
                            EXCEPT        = 6,
                            UNION_TERM    = 7;

    public ParserDQL.CompileContext compileContext;

    public ResultMetaData resultMetaData;

    /**
     * The expressions that refer to columns of enclosing queries.
     */
    public HsqlList unresolvedExpressions;

    /**
     * isCorrelated is set by resolveReferences when either operand is correlated. The other two
     * flags are only read back through their getters here.
     */
    public boolean isUpdatable;
    public boolean isInsertable;
    public boolean isCorrelated;

    /**
     * Operands of the set operation, both null in a query that is not a set operation. The
     * delegating methods below use both without a null check, so they need addUnion to have been
     * called.
     */
    QueryExpression leftQueryExpression;
    QueryExpression rightQueryExpression;
    /**
     * Starts at 0 (NOUNION) and is set by addUnion.
     */
    int             unionType;

    /**
     * ORDER BY items and LIMIT of the query.
     */
    final List<ExpressionOrderBy> orderByList = new ArrayList<ExpressionOrderBy>();
    /**
     * These are evaluated by getLimits on every execution, so they may be parameters.
     * resolveLimitTypes gives untyped parameters the INTEGER type.
     */
    Expression                    limitOffset;
    Expression                    limitCount;

    /**
     * For each ORDER BY item, the index of the column of the rows it sorts on.
     */
    int[] sortIndexes;

    /**
     * isResolved is set at the end of resolveTypes, so a second call returns at once.
     * isReturningResult is set and passed down by setReturningResult. columnsDefined is only set
     * by setColumnsDefined.
     */
    boolean isResolved;
    boolean isReturningResult;
    boolean columnsDefined;

    /**
     * view supplies the name of the table built by createTable, and tableColumnNames replaces
     * result column names by position. resultTable holds the table built by createTable.
     */
    View           view;
    HashMappedList tableColumnNames;
    TableBase      resultTable;
    Collection     selectIntoCollection;

    public QueryExpression(ParserDQL.CompileContext compileContext) {
        this.compileContext = compileContext;
    }

    /**
     * A set operation whose left operand is the query; the right operand is added with
     * addUnion.
     */
    public QueryExpression(ParserDQL.CompileContext compileContext,
                           QueryExpression leftQueryExpression) {

        this(compileContext);

        this.leftQueryExpression = leftQueryExpression;
    }

    public void addUnion(QueryExpression queryExpression, int unionType) {

        // Calling this again replaces the single right operand and the operation. A query over
        // three operands therefore needs a QueryExpression nested as one of the operands.
        this.rightQueryExpression = queryExpression;
        this.unionType            = unionType;
    }

    public void addOrderByExpression(ExpressionOrderBy e) {
        orderByList.add(e);
    }

    /**
     * Sets the OFFSET and LIMIT of the query; either may be null.
     */
    public void setLimitExpressions(Expression offset, Expression count) {

        limitOffset = offset;
        limitCount  = count;
    }

    //------------------------------------------------------------------------------------------------------------------
    // resolution
    //------------------------------------------------------------------------------------------------------------------

    public void resolve(Session session) {

        // References are bound with no outer ranges, so every column must resolve inside the
        // query. checkColumnsResolved rejects any leftovers before types are computed.
        resolveReferences(session, RangeVariable.emptyArray);
        ExpressionColumn.checkColumnsResolved(unresolvedExpressions);
        resolveTypes(session);
    }

    /**
     * Resolves the query inside a statement whose ranges are outerRanges; the types of the
     * result columns that are parameters are taken from targetTypes when given.
     */
    public void resolve(Session session, RangeVariable[] outerRanges,
                        Type[] targetTypes) {

        // Outer ranges let correlated columns bind to the enclosing statement. Target types are
        // passed down after resolveTypesPartOne and before resolveTypes, so the merge in
        // resolveTypes sees them.
        resolveReferences(session, outerRanges);
        ExpressionColumn.checkColumnsResolved(unresolvedExpressions);
        resolveTypesPartOne(session);

        if (targetTypes != null) {
            setTargetTypes(targetTypes);
        }

        resolveTypes(session);
    }

    /**
     * Does nothing here. The three-argument resolve calls it between reference resolution and
     * applying target types.
     */
    void resolveTypesPartOne(Session session) {}

    void setTargetTypes(Type[] targetTypes) {
        // The same array goes to both operands, so each operand types its columns by position from
        // it.
        leftQueryExpression.setTargetTypes(targetTypes);
        rightQueryExpression.setTargetTypes(targetTypes);
    }

    public void resolveReferences(Session session, RangeVariable[] outerRanges) {

        // Each operand resolves on its own against the same outer ranges. The unresolved list is
        // then reset, so entries from an earlier call are dropped before both operands' lists are
        // added.
        leftQueryExpression.resolveReferences(session, outerRanges);
        rightQueryExpression.resolveReferences(session, outerRanges);

        unresolvedExpressions = null;

        addUnresolved(leftQueryExpression.getUnresolvedExpressions());
        addUnresolved(rightQueryExpression.getUnresolvedExpressions());

        isCorrelated = leftQueryExpression.isCorrelated
                       || rightQueryExpression.isCorrelated;

        // Set operations pair columns by position, so both operands must have the same number of
        // columns. Otherwise error 5594 is thrown.
        if (leftQueryExpression.getColumnCount()
                != rightQueryExpression.getColumnCount()) {
            throw com.alvitra.ds.error.Error.error(5594);
        }
    }

    private void addUnresolved(HsqlList list) {

        // A null list means the operand has no outer references. If both lists are null,
        // unresolvedExpressions stays null, which areColumnsResolved treats as fully resolved.
        if (list == null) {
            return;
        }

        unresolvedExpressions = Expression.newUnresolvedList(unresolvedExpressions);

        for (int i = 0; i < list.size(); i++) {
            unresolvedExpressions.add(list.get(i));
        }
    }

    public void resolveTypes(Session session) {

        if (isResolved) {
            return;
        }

        leftQueryExpression.resolveTypes(session);
        rightQueryExpression.resolveTypes(session);

        // Column i of the result gets the aggregate of the two operands' column i types. Using
        // left.length is sound because resolveReferences has already checked that both counts are
        // equal.
        Type[] left  = leftQueryExpression.getColumnTypes();
        Type[] right = rightQueryExpression.getColumnTypes();
        Type[] types = new Type[left.length];

        for (int i = 0; i < types.length; i++) {
            types[i] = Expression.aggregateType(left[i], right[i]);
        }

        ResultMetaData leftMeta = leftQueryExpression.getMetaData();

        // Labels and column descriptions come only from the left operand, so the right query's
        // names never appear in the result. The arrays are cloned so that assigning entries here
        // does not change the left operand's arrays.
        resultMetaData = ResultMetaData.newResultMetaData(types.length);
        resultMetaData.columnLabels = leftMeta.columnLabels.clone();
        resultMetaData.columnTypes  = types;
        resultMetaData.columns      = leftMeta.columns.clone();

        // This must run after resultMetaData is filled, because the name lookup and type
        // assignment read its labels and types.
        resolveSortIndexes(session);

        isResolved = true;
    }

    /**
     * ORDER BY of a set operation names a result column by position or by name.
     */
    void resolveSortIndexes(Session session) {

        sortIndexes = new int[orderByList.size()];

        for (int i = 0; i < sortIndexes.length; i++) {
            Expression e     = orderByList.get(i).getLeftNode();
            int        index = -1;

            // A numeric literal is a 1-based position, so ORDER BY 2 gives index 1. A column
            // reference is matched case-sensitively against the result labels, and the first match
            // wins. Any other expression leaves the index at -1.
            if (e.opType == OpTypes.VALUE && e.valueData instanceof Number) {
                index = ((Number) e.valueData).intValue() - 1;
            } else if (e instanceof ExpressionColumn) {
                String name = ((ExpressionColumn) e).getColumnName();

                for (int j = 0; j < resultMetaData.columnLabels.length; j++) {
                    if (name.equals(resultMetaData.columnLabels[j])) {
                        index = j;

                        break;
                    }
                }
            }

            // Out-of-range items raise error 5576. For example, ORDER BY 0 gives -1, and ORDER BY
            // 5 on a three-column result gives 4; both are rejected.
            if (index < 0 || index >= getColumnCount()) {
                throw com.alvitra.ds.error.Error.error(5576);
            }

            // The sort expression takes the result column's type. sortIndexes[i] lines up with
            // orderByList.get(i), which sortRows relies on.
            e.dataType     = resultMetaData.columnTypes[index];
            sortIndexes[i] = index;
        }

        resolveLimitTypes(session);
    }

    void resolveLimitTypes(Session session) {

        if (limitOffset != null) {
            // An untyped parameter such as LIMIT ? is given INTEGER so that getLimits can read its
            // value as a Number.
            if (limitOffset.isUnresolvedParam()) {
                limitOffset.dataType = Type.SQL_INTEGER;
            }

            limitOffset.resolveTypes(session, null);
        }

        if (limitCount != null) {
            if (limitCount.isUnresolvedParam()) {
                limitCount.dataType = Type.SQL_INTEGER;
            }

            limitCount.resolveTypes(session, null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // execution
    //------------------------------------------------------------------------------------------------------------------

    /**
     * The result of the query, with at most maxRows rows when maxRows is positive.
     */
    public Result getResult(Session session, int maxRows) {

        // getRows has already applied maxRows, OFFSET and LIMIT. The rows are added to a
        // client-side navigator in their sorted order.
        List<Object[]>        rows      = getRows(session, maxRows);
        Result                result    = Result.newDataResult(getMetaData());
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();

        result.setNavigator(navigator);

        for (int i = 0; i < rows.size(); i++) {
            navigator.add(rows.get(i));
        }

        return result;
    }

    /**
     * The rows of the query, at most maxRows when maxRows is positive.
     */
    public List<Object[]> getRows(Session session, int maxRows) {

        // With no left operand this is not a set operation, so the rows are read back from
        // getResult's navigator in the order it holds them.
        if (leftQueryExpression == null) {

            // a query of another kind gives its rows in a result
            Result          result    = getResult(session, maxRows);
            RowSetNavigator navigator = result.getNavigator();
            List<Object[]>  rows      = new ArrayList<Object[]>();

            navigator.beforeFirst();

            while (navigator.next()) {
                rows.add(navigator.getCurrent());
            }

            return rows;
        }

        // Operands are fetched with maxRows 0, which means all rows, because LIMIT and maxRows
        // apply only after the rows are combined and sorted.
        List<Object[]> left  = leftQueryExpression.getRows(session, 0);
        List<Object[]> right = rightQueryExpression.getRows(session, 0);
        Type[]         ltype = leftQueryExpression.getColumnTypes();
        Type[]         rtype = rightQueryExpression.getColumnTypes();
        Type[]         types = getColumnTypes();
        List<Object[]> rows  = new ArrayList<Object[]>();

        // Values are converted in place to the merged types, so equal values from the two sides
        // have the same type when RowKey hashes and compares them.
        convertRows(session, left, ltype, types);
        convertRows(session, right, rtype, types);

        switch (unionType) {

            case UNION_ALL :
                rows.addAll(left);
                rows.addAll(right);
                break;

            case UNION :
            case UNION_TERM :
                rows.addAll(left);
                rows.addAll(right);
                // UNION keeps the first occurrence of each row, with left rows coming before right
                // rows.
                rows = distinct(rows, types.length);
                break;

            case INTERSECT :
            case INTERSECT_ALL : {
                // Each right row can match one left row. For example, with left [a,a,b] and right
                // [a,c], the counts are a:1 and c:1. The first a is kept and a's count drops to 0,
                // the second a is skipped, and b is skipped, giving [a].
                Map<RowKey, Integer> counts = countRows(right, types.length);

                for (Object[] row : left) {
                    RowKey  key   = new RowKey(row, types.length);
                    Integer count = counts.get(key);

                    if (count != null && count.intValue() > 0) {
                        rows.add(row);
                        counts.put(key, Integer.valueOf(count.intValue() - 1));
                    }
                }

                // INTERSECT then removes duplicates among the kept rows, while INTERSECT ALL keeps
                // them.
                if (unionType == INTERSECT) {
                    rows = distinct(rows, types.length);
                }
                break;
            }
            case EXCEPT :
            case EXCEPT_ALL : {
                // With left [a,a,b] and right [a], EXCEPT ALL drops the first a and lowers its
                // count to 0, then keeps the second a and b, giving [a,b]. EXCEPT never lowers the
                // count, so every a is dropped, giving [b].
                Map<RowKey, Integer> counts = countRows(right, types.length);

                for (Object[] row : left) {
                    RowKey  key   = new RowKey(row, types.length);
                    Integer count = counts.get(key);

                    if (count != null && count.intValue() > 0) {
                        if (unionType == EXCEPT_ALL) {
                            counts.put(key, Integer.valueOf(count.intValue() - 1));
                        }

                        continue;
                    }

                    rows.add(row);
                }

                if (unionType == EXCEPT) {
                    rows = distinct(rows, types.length);
                }
                break;
            }
            default :
                // Reached for NOUNION or any unknown code.
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "QueryExpression");
        }

        // Sorting comes before slicing, so OFFSET and LIMIT pick rows from the sorted order.
        sortRows(session, rows, types);

        return sliceRows(session, rows, maxRows);
    }

    private static void convertRows(Session session, List<Object[]> rows,
                                    Type[] from, Type[] to) {

        // A value is converted only when both types are known and differ by identity. Null values
        // pass through unchanged.
        for (Object[] row : rows) {
            for (int i = 0; i < to.length; i++) {
                if (row[i] != null && from[i] != null && to[i] != null
                        && from[i] != to[i]) {
                    row[i] = to[i].convertToType(session, row[i], from[i]);
                }
            }
        }
    }

    private static Map<RowKey, Integer> countRows(List<Object[]> rows,
            int width) {

        // Maps each distinct row, compared on its first width values, to the number of times it
        // occurs. INTERSECT and EXCEPT spend these counts.
        Map<RowKey, Integer> counts = new java.util.HashMap<RowKey, Integer>();

        for (Object[] row : rows) {
            RowKey  key   = new RowKey(row, width);
            Integer count = counts.get(key);

            counts.put(key, Integer.valueOf(count == null ? 1
                                                          : count.intValue() + 1));
        }

        return counts;
    }

    /**
     * The rows without duplicates of their first width values, in their order.
     */
    static List<Object[]> distinct(List<Object[]> rows, int width) {

        // RowKey compares values with Arrays.deepEquals, so two nulls are equal and nested arrays
        // are compared by content.
        HashSet<RowKey> seen   = new HashSet<RowKey>();
        List<Object[]>  result = new ArrayList<Object[]>();

        for (Object[] row : rows) {
            if (seen.add(new RowKey(row, width))) {
                result.add(row);
            }
        }

        return result;
    }

    /**
     * Sorts the rows by the ORDER BY items.
     */
    void sortRows(final Session session, List<Object[]> rows,
                  final Type[] types) {

        if (orderByList.isEmpty()) {
            return;
        }

        // Direction and null placement are read once into arrays, so the comparator does not query
        // the ORDER BY items on every comparison.
        final int[]     indexes    = sortIndexes;
        final boolean[] descending = new boolean[indexes.length];
        final boolean[] nullsLast  = new boolean[indexes.length];

        for (int i = 0; i < indexes.length; i++) {
            descending[i] = orderByList.get(i).isDescending();
            nullsLast[i]  = orderByList.get(i).isNullsLast();
        }

        rows.sort((a, b) -> {

            for (int i = 0; i < indexes.length; i++) {
                Object x = a[indexes[i]];
                Object y = b[indexes[i]];
                int    result;

                // Two nulls tie and the next key decides. Otherwise, with nullsLast, a null x
                // returns 1 and a null y returns -1, so nulls sort after values, and without
                // nullsLast they sort first. This branch returns before the descending flip, so
                // DESC does not move nulls.
                if (x == null || y == null) {
                    if (x == y) {
                        continue;
                    }

                    result = (x == null) == nullsLast[i] ? 1
                                                         : -1;

                    return result;
                }

                // A column with no known type falls back to ExpressionLogical.compareObjects.
                Type type = types[indexes[i]];

                result = type == null
                         ? ExpressionLogical.compareObjects(x, y)
                         : type.compare(session, x, y);

                // DESC negates the comparison. A tie moves on to the next key, and a full tie
                // returns 0. List.sort is stable, so fully tied rows keep their combined order.
                if (result != 0) {
                    return descending[i] ? -result
                                         : result;
                }
            }

            return 0;
        });
    }

    /**
     * Applies OFFSET, LIMIT and maxRows to the rows.
     */
    List<Object[]> sliceRows(Session session, List<Object[]> rows, int maxRows) {

        int[] limits = getLimits(session, maxRows);
        int   offset = limits[0];
        int   count  = limits[1];

        // With no offset and no limit, the same list is returned, not a copy.
        if (offset == 0 && count == 0) {
            return rows;
        }

        // For example, OFFSET 3 with no limit over 10 rows gives from 3 and to 10. OFFSET 15 gives
        // from 10 and to 10, an empty list. OFFSET 2 LIMIT 5 gives rows 2 to 6.
        int from = Math.min(offset, rows.size());
        int to   = count == 0 ? rows.size()
                              : Math.min(rows.size(), from + count);

        return new ArrayList<Object[]>(rows.subList(from, to));
    }

    /**
     * The OFFSET and the number of rows (0 for all) of the query.
     */
    int[] getLimits(Session session, int maxRows) {

        int offset = 0;
        int count  = 0;

        if (limitOffset != null) {
            Object value = limitOffset.getValue(session);

            if (value != null) {
                offset = ((Number) value).intValue();

                // A negative OFFSET or LIMIT raises error 3453. A null value leaves the default of
                // 0.
                if (offset < 0) {
                    throw com.alvitra.ds.error.Error.error(3453);
                }
            }
        }

        if (limitCount != null) {
            Object value = limitCount.getValue(session);

            if (value != null) {
                count = ((Number) value).intValue();

                if (count < 0) {
                    throw com.alvitra.ds.error.Error.error(3453);
                }
            }
        }

        // maxRows only lowers the limit. For example, maxRows 10 with LIMIT 20 gives 10, with
        // LIMIT 5 gives 5, and with no LIMIT gives 10.
        if (maxRows > 0 && (count == 0 || maxRows < count)) {
            count = maxRows;
        }

        return new int[]{ offset, count };
    }

    /**
     * Values of a row compared by value, as DISTINCT, UNION and INTERSECT compare them.
     */
    static final class RowKey {

        private final Object[] values;

        RowKey(Object[] row, int width) {
            // A row of exactly width values is held as it is, so it must not change while it is a
            // key. Other rows are copied, and Arrays.copyOf cuts longer rows and pads shorter ones
            // with nulls.
            values = row.length == width ? row
                                         : Arrays.copyOf(row, width);
        }

        /**
         * equals and hashCode both work deeply on the same array, so rows that are equal here land
         * in the same HashMap and HashSet bucket.
         */
        public boolean equals(Object other) {
            return other instanceof RowKey
                   && Arrays.deepEquals(values, ((RowKey) other).values);
        }

        public int hashCode() {
            return Arrays.deepHashCode(values);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // accessors
    //------------------------------------------------------------------------------------------------------------------

    public ResultMetaData getMetaData() {
        return resultMetaData;
    }

    public Type[] getColumnTypes() {
        // Before resolveTypes fills resultMetaData, the left operand's types stand in.
        return resultMetaData == null ? leftQueryExpression.getColumnTypes()
                                      : resultMetaData.columnTypes;
    }

    public int getColumnCount() {
        // The left operand sets the column count, which resolveReferences checks against the right
        // operand.
        return leftQueryExpression.getColumnCount();
    }

    public boolean isSingleColumn() {
        return getColumnCount() == 1;
    }

    public HsqlList getUnresolvedExpressions() {
        return unresolvedExpressions;
    }

    /**
     * True when every reference to an enclosing query is bound to one of its ranges.
     */
    public boolean areColumnsResolved() {

        // A null list means no outer references were collected.
        if (unresolvedExpressions == null) {
            return true;
        }

        for (int i = 0; i < unresolvedExpressions.size(); i++) {
            Object e = unresolvedExpressions.get(i);

            // Only column references are checked for binding. Other entries never make this return
            // false.
            if (e instanceof ExpressionColumn
                    && !((ExpressionColumn) e).isBound()) {
                return false;
            }
        }

        return true;
    }

    public QuerySpecification getMainSelect() {
        return leftQueryExpression.getMainSelect();
    }

    public QueryExpression getLeftQueryExpression() {
        return leftQueryExpression;
    }

    public QueryExpression getRightQueryExpression() {
        return rightQueryExpression;
    }

    /**
     * The subqueries of the query and of its operands.
     */
    public OrderedHashSet getSubqueries() {

        OrderedHashSet set = new OrderedHashSet();

        // Both operands are read whenever a left operand exists. A query that is not a set
        // operation adds nothing here.
        if (leftQueryExpression != null) {
            set.addAll(leftQueryExpression.getSubqueries());
            set.addAll(rightQueryExpression.getSubqueries());
        }

        return set;
    }

    /**
     * The result columns, by name.
     */
    public HashMappedList getColumns() {

        // This reads the merged types in resultMetaData, so it needs resolveTypes to have run.
        // Names come from getResultColumnName in column order.
        HashMappedList list   = new HashMappedList();
        ResultMetaData meta   = getMetaData();
        int            count  = getColumnCount();

        for (int i = 0; i < count; i++) {
            String name = getResultColumnName(i);
            ColumnSchema column = new ColumnSchema(
                NameManager.newSystemObjectName(name, SchemaObject.COLUMN),
                meta.columnTypes[i], true, false, null);

            list.add(name, column);
        }

        return list;
    }

    String getResultColumnName(int i) {

        // Names set for the view replace the result labels at the positions they cover. Later
        // positions fall back to the labels.
        if (tableColumnNames != null && i < tableColumnNames.size()) {
            Object key = tableColumnNames.getKey(i);

            // A key that is an ObjectName gives its plain name. Any other key gives its string
            // form.
            return key instanceof NameManager.ObjectName ? ((NameManager.ObjectName) key).name
                                                         : String.valueOf(key);
        }

        return getMetaData().columnLabels[i];
    }

    public NameManager.ObjectName[] getResultColumnNames() {

        HashMappedList          columns = getColumns();
        // The names are taken from the ColumnSchema objects that getColumns builds, in column
        // order.
        NameManager.ObjectName[] names  = new NameManager.ObjectName[columns.size()];

        for (int i = 0; i < names.length; i++) {
            names[i] = ((ColumnSchema) columns.get(i)).getName();
        }

        return names;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * The names of the result columns given by a view definition.
     */
    public void setTableColumnNames(HashMappedList list) {
        tableColumnNames = list;
    }

    public void setColumnsDefined() {
        columnsDefined = true;
    }

    /**
     * Marks the query as the statement's result rather than a subquery: the types of its
     * columns must then be known.
     */
    public void setReturningResult() {

        // The flag is passed down recursively, so every nested operand of a set operation is
        // marked too.
        isReturningResult = true;

        if (leftQueryExpression != null) {
            leftQueryExpression.setReturningResult();
            rightQueryExpression.setReturningResult();
        }
    }

    /**
     * Creates the table that describes the result columns, as a view or derived table has.
     */
    public void createTable(Session session) {

        // A view's own name is used when one is set. Otherwise a new system name, SYSTEM_SUBQUERY,
        // is created.
        NameManager.ObjectName name = view != null ? view.getObjectName()
                                                   : session.dataspaceStore.nameManager.newObjectName(
                                                       "SYSTEM_SUBQUERY", false, 3);
        Table    table = TableUtil.newTable(session.dataspaceStore, 2, name);
        Type[]   types = getColumnTypes();

        // Columns are added in result order with the merged types and the names from
        // getResultColumnName.
        for (int i = 0; i < types.length; i++) {
            TableUtil.addColumn(table, getResultColumnName(i), types[i]);
        }

        resultTable = table;
    }

    public TableBase getResultTable() {
        return resultTable;
    }

    public Table getBaseTable() {
        return null;
    }

    public boolean isUpdatable() {
        return isUpdatable;
    }

    public boolean isInsertable() {
        return isInsertable;
    }

    public int[] getBaseTableColumnMap() {
        return null;
    }

    public Expression getCheckCondition() {
        return null;
    }

    public boolean hasReference(RangeVariable range) {
        return leftQueryExpression.hasReference(range)
               || rightQueryExpression.hasReference(range);
    }

    public void getBaseTableNames(OrderedHashSet set) {
        leftQueryExpression.getBaseTableNames(set);
        rightQueryExpression.getBaseTableNames(set);
    }

    public void getRangeVariables(OrderedHashSet set) {
        leftQueryExpression.getRangeVariables(set);
        rightQueryExpression.getRangeVariables(set);
    }

    public void replaceColumnReference(RangeVariable range, Expression[] list) {
        leftQueryExpression.replaceColumnReference(range, list);
        rightQueryExpression.replaceColumnReference(range, list);
    }

    public void replaceRangeVariables(RangeVariable[] ranges,
                                      RangeVariable[] newRanges) {
        leftQueryExpression.replaceRangeVariables(ranges, newRanges);
        rightQueryExpression.replaceRangeVariables(ranges, newRanges);
    }

    public OrderedHashSet collectAllExpressions(OrderedHashSet set,
            OrderedIntHashSet typeSet, OrderedIntHashSet stopAtTypeSet) {

        set = leftQueryExpression.collectAllExpressions(set, typeSet,
                stopAtTypeSet);
        set = rightQueryExpression.collectAllExpressions(set, typeSet,
                stopAtTypeSet);

        return set;
    }

    public void collectObjectNames(Set set) {
        leftQueryExpression.collectObjectNames(set);
        rightQueryExpression.collectObjectNames(set);
    }

    /**
     * The collection of a SELECT ... INTO collection.
     */
    public void setSelectIntoCollection(Collection collection) {
        selectIntoCollection = collection;
    }

    public Collection getSelectIntoCollection() {
        return selectIntoCollection;
    }

    /**
     * The INTO collection of the query or of one of its operands.
     */
    public Collection findSelectIntoCollection() {

        // The search checks this query first, then the whole left subtree, then the right one, and
        // returns the first collection found.
        if (selectIntoCollection != null) {
            return selectIntoCollection;
        }

        Collection collection = null;

        if (leftQueryExpression != null) {
            collection = leftQueryExpression.findSelectIntoCollection();

            if (collection == null) {
                collection = rightQueryExpression.findSelectIntoCollection();
            }
        }

        return collection;
    }

    //------------------------------------------------------------------------------------------------------------------
    // SQL and descriptions
    //------------------------------------------------------------------------------------------------------------------

    static String getUnionName(int unionType) {

        // Used by getSQL, describe and describeJson. UNION_TERM prints as UNION.
        switch (unionType) {

            case UNION :
            case UNION_TERM :
                return "UNION";

            case UNION_ALL :
                return "UNION ALL";

            case INTERSECT :
                return "INTERSECT";

            case INTERSECT_ALL :
                return "INTERSECT ALL";

            case EXCEPT :
                return "EXCEPT";

            case EXCEPT_ALL :
                return "EXCEPT ALL";

            default :
                return "";
        }
    }

    public String getSQL() {

        StringBuilder sb = new StringBuilder();

        // The left operand, the operation and the right operand are written in turn, then ORDER BY
        // and LIMIT for the whole set operation.
        sb.append(leftQueryExpression.getSQL()).append(' ');
        sb.append(getUnionName(unionType)).append(' ');
        sb.append(rightQueryExpression.getSQL());
        appendOrderAndLimitSQL(sb);

        return sb.toString();
    }

    void appendOrderAndLimitSQL(StringBuilder sb) {

        if (!orderByList.isEmpty()) {
            sb.append(" ORDER BY ");

            for (int i = 0; i < orderByList.size(); i++) {
                ExpressionOrderBy e = orderByList.get(i);

                if (i > 0) {
                    sb.append(',');
                }

                Expression node = e.getLeftNode();

                // An item with an alias is written by its alias, otherwise by its own SQL.
                sb.append(node.alias != null ? node.alias.getStatementName()
                                             : node.getSQL());

                if (e.isDescending()) {
                    sb.append(" DESC");
                }

                if (e.isNullsLast()) {
                    sb.append(" NULLS LAST");
                }
            }
        }

        // LIMIT is written before OFFSET, and each one only when it is set.
        if (limitCount != null) {
            sb.append(" LIMIT ").append(limitCount.getSQL());
        }

        if (limitOffset != null) {
            sb.append(" OFFSET ").append(limitOffset.getSQL());
        }
    }

    public String describe(Session session, int blanks) {

        StringBuilder sb = new StringBuilder();
        // Each nesting level indents its operands two spaces more. A negative blanks value is
        // treated as 0.
        String        b  = " ".repeat(Math.max(0, blanks));

        sb.append(b).append(getUnionName(unionType)).append("\n");
        sb.append(b).append("Left Query=[\n");
        sb.append(leftQueryExpression.describe(session, blanks + 2));
        sb.append(b).append("]\n");
        sb.append(b).append("Right Query=[\n");
        sb.append(rightQueryExpression.describe(session, blanks + 2));
        sb.append(b).append("]\n");

        return sb.toString();
    }

    public Map<String, Object> describeJson(Session session) {

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        // The keys go into a LinkedHashMap, so they come out in insertion order, and the operands
        // are described recursively.
        result.put("setOperation", getUnionName(unionType));
        result.put("leftQuery", leftQueryExpression.describeJson(session));
        result.put("rightQuery", rightQueryExpression.describeJson(session));

        return result;
    }
}
