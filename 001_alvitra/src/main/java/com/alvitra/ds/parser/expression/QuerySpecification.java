/*
 * Compiles and runs one SELECT block. The parser fills it through the add methods.
 * resolveReferences binds column names, expands asterisks, collects aggregates and turns ORDER BY
 * items into column indexes. resolveTypes then checks types and grouping, splits the WHERE
 * condition per range and builds the result metadata, and getRows runs the query as nested loops
 * over one iterator per range. exprColumns is shared by every phase: its first indexLimitVisible
 * entries are the result columns, and the rest are hidden sort columns that are dropped after
 * sorting. resolveTypes calls resolveReferences when exprColumns is still null, and getRows calls
 * resolveTypes when the query is not yet resolved.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.navigator.RangeIterator;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.range.RangeVariableResolver;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.column.ColumnBase;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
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
 * SELECT [DISTINCT] columns FROM ranges WHERE condition GROUP BY ... HAVING ... ORDER BY ...
 * LIMIT. The rows are made by nested loops over the range iterators; each range tests its join
 * condition and the part of the WHERE condition that concerns it. A grouped query keeps the
 * state of its aggregates for each group and the column values of the first row of the group.
 */
public class QuerySpecification extends QueryExpression {

    /**
     * Filled from rangeVariableList by resolveReferences. Position i is loop level i in
     * iterateFrom and the index into levelConditions, so the first range added is the outermost
     * loop.
     */
    public RangeVariable[] rangeVariables = RangeVariable.emptyArray;

    /**
     * AND of every addQueryCondition argument. getCheckCondition also returns it, and
     * distributeConditions splits it among the ranges.
     */
    public Expression queryCondition;

    private final List<RangeVariable> rangeVariableList = new ArrayList<RangeVariable>();
    private final List<Expression>    selectList        = new ArrayList<Expression>();
    private final List<Expression>    groupByList       = new ArrayList<Expression>();
    /**
     * Each aggregate found in the select list, HAVING and ORDER BY. It is kept once per object
     * identity, and its index is also the index of its state in Group.states.
     */
    private final List<Expression>    aggregates        = new ArrayList<Expression>();

    private Expression havingCondition;
    private boolean    isDistinctSelect;
    private boolean    isGrouped;
    private boolean    isValueList;
    /**
     * Set at the end of the first resolveReferences; a later call only rebinds outer references.
     */
    private boolean    referencesResolved;

    /**
     * The select list followed by the ORDER BY expressions that are not in it.
     */
    Expression[] exprColumns;

    /**
     * The number of visible columns.
     */
    int indexLimitVisible;

    /**
     * The part of the WHERE condition tested on each range, and the part tested once.
     */
    private Expression[] levelConditions;
    private Expression   constantCondition;

    /**
     * Set only by setUpdatability when the query reads plain columns of one table; otherwise null.
     */
    private Table baseTable;
    /**
     * baseColumnMap[i] is the table column index of visible column i. For example, SELECT c, a
     * FROM t(a, b, c) gives {2, 0}.
     */
    private int[] baseColumnMap;

    public QuerySpecification(ParserDQL.CompileContext compileContext) {
        super(compileContext);
    }

    /**
     * SELECT * FROM table. isValueList marks a table that holds a list of values.
     */
    public QuerySpecification(Session session, Table table,
                              ParserDQL.CompileContext compileContext,
                              boolean isValueList) {

        this(compileContext);

        this.isValueList = isValueList;

        // The table becomes the single range, and the one select item stands for all of its
        // columns.
        addRangeVariable(new RangeVariable(table, null, null, null,
                                           compileContext));
        addSelectColumnExpression(new ExpressionColumn(null, null));
    }

    //------------------------------------------------------------------------------------------------------------------
    // building
    //------------------------------------------------------------------------------------------------------------------

    public void addRangeVariable(RangeVariable rangeVar) {
        // Ranges keep the order in which they are added, and that order is the nesting order of
        // the loops at execution.
        rangeVariableList.add(rangeVar);
    }

    public void addSelectColumnExpression(Expression e) {
        selectList.add(e);
    }

    /**
     * Adds a condition to the WHERE condition with AND.
     */
    public void addQueryCondition(Expression e) {
        // Repeated calls nest the conditions, so WHERE a AND b can be built from two calls.
        queryCondition = ExpressionLogical.andExpressions(queryCondition, e);
    }

    public void addGroupByColumnExpression(Expression e) {
        groupByList.add(e);
    }

    public void addHavingExpression(Expression e) {
        // A second call replaces the earlier HAVING condition rather than combining with it.
        havingCondition = e;
    }

    public void setDistinctSelect() {
        isDistinctSelect = true;
    }

    //------------------------------------------------------------------------------------------------------------------
    // resolution
    //------------------------------------------------------------------------------------------------------------------

    public void resolveReferences(Session session, RangeVariable[] outerRanges) {

        // Names already bound to this query's ranges stay bound. Only the expressions left for
        // enclosing queries are resolved again, now against the given outer ranges.
        if (referencesResolved) {

            // a second resolution binds the outer references to the given ranges
            if (unresolvedExpressions != null) {
                for (int i = 0; i < unresolvedExpressions.size(); i++) {
                    Expression e = (Expression) unresolvedExpressions.get(i);

                    e.resolveColumnReferences(session, outerRanges,
                                              outerRanges.length, null,
                                              false);
                }
            }

            return;
        }

        // The list wins unless it is empty and the public array was already set directly. With
        // both empty, the query has no ranges.
        if (!rangeVariableList.isEmpty() || rangeVariables.length == 0) {
            rangeVariables = rangeVariableList.toArray(new RangeVariable[0]);
        }

        // the columns of a derived table are known once its query is resolved
        for (int i = 0; i < rangeVariables.length; i++) {
            // A derived table's query is resolved first, so its columns are known before asterisks
            // are expanded and names are bound to it.
            if (rangeVariables[i].rangeSubQuery != null) {
                rangeVariables[i].rangeSubQuery.queryExpression.resolve(session);
            }
        }

        // Expansion must come before the select list is resolved. The new column expressions are
        // created already bound to a range and a column index.
        expandAsterisks();

        for (int i = 0; i < rangeVariables.length; i++) {
            Expression join = rangeVariables[i].getJoinCondition();

            if (join != null) {
                // Join conditions are resolved without permitting aggregates, so an aggregate
                // there raises error 5572.
                resolveExpression(session, join, outerRanges, false);
            }
        }

        for (int i = 0; i < selectList.size(); i++) {
            resolveExpression(session, selectList.get(i), outerRanges, true);
        }

        if (queryCondition != null) {
            resolveExpression(session, queryCondition, outerRanges, false);
        }

        // GROUP BY is resolved after the select list so that a grouping name can be replaced by an
        // already resolved select expression with that alias.
        resolveGroupBy(session, outerRanges);

        if (havingCondition != null) {
            resolveExpression(session, havingCondition, outerRanges, true);
        }

        // The working column list starts as the select list. resolveOrderBy appends hidden sort
        // columns to it, and it becomes exprColumns below.
        List<Expression> columns = new ArrayList<Expression>(selectList);

        indexLimitVisible = selectList.size();
        // One entry per ORDER BY item: the index in exprColumns of the column it sorts on.
        sortIndexes       = new int[orderByList.size()];

        for (int i = 0; i < orderByList.size(); i++) {
            sortIndexes[i] = resolveOrderBy(session, orderByList.get(i),
                                            columns, outerRanges);
        }

        exprColumns        = columns.toArray(new Expression[0]);
        // An aggregate without GROUP BY also makes the query grouped. All rows then fall into the
        // single group whose key is empty.
        isGrouped          = !groupByList.isEmpty() || !aggregates.isEmpty();
        referencesResolved = true;
    }

    /**
     * Replaces each asterisk of the select list with the columns of the ranges it names.
     */
    private void expandAsterisks() {

        // Walks the select list by index because the list changes size while it is walked.
        for (int i = 0; i < selectList.size(); i++) {
            Expression e = selectList.get(i);

            if (e.opType != OpTypes.ASTERISK) {
                continue;
            }

            ExpressionColumn asterisk = (ExpressionColumn) e;
            List<Expression> columns  = new ArrayList<Expression>();

            for (int r = 0; r < rangeVariables.length; r++) {
                RangeVariable range = rangeVariables[r];

                // Only ranges of type TABLE_RANGE contribute columns to an asterisk.
                if (range.rangeType != RangeVariable.TABLE_RANGE) {
                    continue;
                }

                // A qualified asterisk such as t.* takes the columns only of the range that
                // matches its schema and table name.
                if (asterisk.tableName != null
                        && !range.matchesName(asterisk.schema, asterisk.tableName)) {
                    continue;
                }

                for (int c = 0; c < range.getColumnCount(); c++) {
                    ExpressionColumn column = new ExpressionColumn(range, c);

                    // Column aliases of the range, such as those from t AS x(p, q), become the
                    // aliases of the expanded columns.
                    if (range.hasColumnAliases()) {
                        column.alias = range.getColumnAlias(c);
                    }

                    columns.add(column);
                }
            }

            // An asterisk that matches no range raises error 5501 with the asterisk's SQL.
            if (columns.isEmpty()) {
                throw com.alvitra.ds.error.Error.error(5501,
                                                      asterisk.getSQL());
            }

            selectList.remove(i);
            selectList.addAll(i, columns);

            // Skips the inserted columns. For [a, *, b] over ranges of 3 and 2 columns, five
            // columns land at index 1, i becomes 5, and the loop's increment lands on b at 6.
            i += columns.size() - 1;
        }
    }

    /**
     * Resolves the column references of the expression against the ranges of the query; the
     * others are bound to the outer ranges if possible and kept as references to enclosing
     * queries. Aggregates are collected when allowed.
     */
    private void resolveExpression(Session session, Expression e,
                                   RangeVariable[] outerRanges,
                                   boolean allowAggregates) {

        // Binds names to this query's ranges. The returned list holds the expressions left
        // unresolved and is null when there are none.
        HsqlList list = e.resolveColumnReferences(session, rangeVariables,
            rangeVariables.length, null, false);

        if (list == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Expression u = (Expression) list.get(i);

            // Aggregates come back in the unresolved list, and they are accepted only where
            // allowAggregates is true (select list, HAVING, ORDER BY); elsewhere they raise error
            // 5572.
            if (u.isSelfAggregate()) {
                if (!allowAggregates) {
                    throw com.alvitra.ds.error.Error.error(5572);
                }

                addAggregate(session, u, outerRanges);

                continue;
            }

            // Any other leftover is tried against the enclosing query's ranges. It is recorded in
            // unresolvedExpressions even when that succeeds, so a later resolveReferences can
            // rebind it.
            u.resolveColumnReferences(session, outerRanges,
                                      outerRanges.length, null, false);

            // The list comes from Expression.newUnresolvedList, given the current list. The
            // contains test keeps each expression in it only once.
            unresolvedExpressions = Expression.newUnresolvedList(unresolvedExpressions);

            if (!unresolvedExpressions.contains(u)) {
                unresolvedExpressions.add(u);
            }

            // Any leftover reference marks the query as depending on an enclosing query.
            isCorrelated = true;
        }
    }

    private void addAggregate(Session session, Expression aggregate,
                              RangeVariable[] outerRanges) {

        // Duplicates are detected by identity. Two separately parsed but equal aggregates, such as
        // SUM(x) written twice, are both kept and computed separately.
        for (Expression known : aggregates) {
            if (known == aggregate) {
                return;
            }
        }

        aggregates.add(aggregate);

        for (int i = 0; i < aggregate.nodes.length; i++) {
            Expression node = aggregate.nodes[i];

            // A null argument is skipped, and so is an asterisk argument such as the one in
            // COUNT(*). An aggregate inside an aggregate's argument raises error 5572.
            if (node != null && node.opType != OpTypes.ASTERISK) {
                if (node.isAggregate()) {
                    throw com.alvitra.ds.error.Error.error(5572);
                }

                // Arguments are resolved with aggregates forbidden, and their outer references are
                // recorded like any other.
                resolveExpression(session, node, outerRanges, false);
            }
        }
    }

    private void resolveGroupBy(Session session, RangeVariable[] outerRanges) {

        for (int i = 0; i < groupByList.size(); i++) {
            Expression e = groupByList.get(i);

            // A plain unbound name is first tried against the ranges. A null result means a range
            // column matched, so nothing more is done for it.
            if (e instanceof ExpressionColumn && !((ExpressionColumn) e).isBound()) {
                HsqlList list = e.resolveColumnReferences(session,
                    rangeVariables, rangeVariables.length, null, false);

                if (list == null) {
                    continue;
                }

                // The name matched no range column, so it is looked up as a select list alias.
                // exprColumns is still null here, so the select list is searched.
                Expression selected = findSelectListAlias(
                    ((ExpressionColumn) e).getColumnName());

                if (selected != null) {
                    // The grouping item becomes the very select expression, so isGroupedExpression
                    // later finds it equal to that column.
                    groupByList.set(i, selected);

                    continue;
                }
            }

            // Other items, and names matching neither a column nor an alias, get full resolution
            // with aggregates forbidden, so an aggregate here raises error 5572.
            resolveExpression(session, e, outerRanges, false);
        }
    }

    /**
     * Gives the index of the column an ORDER BY item sorts on: a position or an alias of the
     * select list, an expression of the select list, or a hidden column added for it.
     */
    private int resolveOrderBy(Session session, ExpressionOrderBy orderBy,
                               List<Expression> columns,
                               RangeVariable[] outerRanges) {

        Expression e = orderBy.getLeftNode();

        // A numeric literal is a 1-based position among the visible columns. ORDER BY 2 gives
        // index 1, while 0 or a number past the last visible column raises error 5576.
        if (e.opType == OpTypes.VALUE && e.valueData instanceof Number) {
            int index = ((Number) e.valueData).intValue() - 1;

            if (index < 0 || index >= indexLimitVisible) {
                throw com.alvitra.ds.error.Error.error(5576);
            }

            return index;
        }

        // An unqualified unbound name matches a select alias before any range column. With SELECT
        // a AS x, ORDER BY x sorts on column 0.
        if (e instanceof ExpressionColumn && ((ExpressionColumn) e).tableName == null
                && !((ExpressionColumn) e).isBound()) {
            String name = ((ExpressionColumn) e).getColumnName();

            for (int i = 0; i < indexLimitVisible; i++) {
                Expression column = columns.get(i);

                if (column.alias != null && column.alias.name.equals(name)) {
                    return i;
                }
            }
        }

        // Otherwise the item is resolved like a select expression, with aggregates allowed. An
        // equal visible column is then reused.
        resolveExpression(session, e, outerRanges, true);

        for (int i = 0; i < indexLimitVisible; i++) {
            if (columns.get(i).equals(e)) {
                return i;
            }
        }

        // With DISTINCT, sorting on anything that is not a visible column raises error 5576.
        if (isDistinctSelect) {
            throw com.alvitra.ds.error.Error.error(5576);
        }

        // The item becomes a hidden column after all columns added so far. Its index is at least
        // indexLimitVisible, and finishRows drops it after sorting.
        columns.add(e);

        return columns.size() - 1;
    }

    /**
     * The expression of the select list with the alias, or null.
     */
    public Expression findSelectListAlias(String name) {

        // Before resolution the select list is searched; afterwards only the visible part of
        // exprColumns. The first expression whose alias name equals the argument wins.
        List<Expression> list = exprColumns == null ? selectList
                                                    : java.util.Arrays.asList(exprColumns).subList(0, indexLimitVisible);

        for (Expression e : list) {
            if (e.alias != null && e.alias.name.equals(name)) {
                return e;
            }
        }

        return null;
    }

    void resolveTypesPartOne(Session session) {

        // Resolves the types of every column, including hidden ones, without the condition checks
        // and metadata steps of resolveTypes.
        for (int i = 0; i < exprColumns.length; i++) {
            exprColumns[i].resolveTypes(session, null);
        }
    }

    void setTargetTypes(Type[] targetTypes) {

        // A column whose type is still unknown takes the target type at its position, and known
        // types are kept. The loop stops at the shorter of the visible count and the array.
        for (int i = 0; i < indexLimitVisible && i < targetTypes.length; i++) {
            if (exprColumns[i].dataType == null) {
                exprColumns[i].dataType = targetTypes[i];
            }
        }
    }

    public void resolveTypes(Session session) {

        // Repeated calls do nothing once resolution has finished.
        if (isResolved) {
            return;
        }

        // With no earlier resolveReferences, the query is resolved as one with no enclosing
        // ranges.
        if (exprColumns == null) {
            resolveReferences(session, RangeVariable.emptyArray);
        }

        // Column types are resolved first, because visible ORDER BY items copy them below.
        for (int i = 0; i < exprColumns.length; i++) {
            exprColumns[i].resolveTypes(session, null);
        }

        for (int i = 0; i < rangeVariables.length; i++) {
            Expression join = rangeVariables[i].getJoinCondition();

            if (join != null) {
                resolveCondition(session, join);
            }
        }

        if (queryCondition != null) {
            resolveCondition(session, queryCondition);
        }

        for (int i = 0; i < groupByList.size(); i++) {
            groupByList.get(i).resolveTypes(session, null);
        }

        if (havingCondition != null) {
            resolveCondition(session, havingCondition);
        }

        for (int i = 0; i < orderByList.size(); i++) {
            ExpressionOrderBy orderBy = orderByList.get(i);

            // A hidden sort column resolves its own type, while a visible one takes the type of
            // the column it points to.
            if (sortIndexes[i] >= indexLimitVisible) {
                orderBy.resolveTypes(session, null);
            } else {
                orderBy.dataType = exprColumns[sortIndexes[i]].dataType;
            }
        }

        resolveLimitTypes(session);

        // The grouping check runs after types are resolved. It covers hidden sort columns as well
        // as visible ones.
        if (isGrouped) {
            checkGroupedColumns();
        }

        // When a result is returned, a visible column that is still an untyped parameter raises
        // error 5567.
        if (isReturningResult) {
            for (int i = 0; i < indexLimitVisible; i++) {
                if (exprColumns[i].isUnresolvedParam()) {
                    throw com.alvitra.ds.error.Error.error(5567);
                }
            }
        }

        // These steps need the finished types and conditions. distributeConditions must run before
        // getRows, which reads levelConditions and constantCondition.
        distributeConditions();
        createMetaData();
        setUpdatability();

        isResolved = true;
    }

    private void resolveCondition(Session session, Expression e) {

        e.resolveTypes(session, null);

        // An untyped parameter used as a condition is given the boolean type.
        if (e.isUnresolvedParam()) {
            e.dataType = Type.SQL_BOOLEAN;
        }

        // A typed condition that is not boolean raises error 5568. A condition whose type stays
        // null passes.
        if (e.dataType != null && !e.dataType.isBooleanType()) {
            throw com.alvitra.ds.error.Error.error(5568);
        }
    }

    private void distributeConditions() {

        // The WHERE condition is split into one part per range, indexed like rangeVariables, plus
        // a part tested once. The replace methods run this again after changing the condition.
        RangeVariableResolver resolver =
            new RangeVariableResolver(rangeVariables, queryCondition,
                                      compileContext);

        levelConditions   = resolver.getWhereConditions();
        constantCondition = resolver.getConstantCondition();
    }

    /**
     * In a grouped query each column must be an aggregate, a GROUP BY expression, or made of
     * them and of values that do not depend on the rows.
     */
    private void checkGroupedColumns() {

        // Checks every column, hidden sort columns included, so ORDER BY on a non-grouped column
        // of a grouped query raises error 5574.
        for (int i = 0; i < exprColumns.length; i++) {
            if (!isGroupedExpression(exprColumns[i])) {
                throw com.alvitra.ds.error.Error.error(5574,
                        exprColumns[i].getSQL());
            }
        }

        if (havingCondition != null && !isGroupedExpression(havingCondition)) {
            throw com.alvitra.ds.error.Error.error(5574,
                                                  havingCondition.getSQL());
        }
    }

    private boolean isGroupedExpression(Expression e) {

        // A null node or an aggregate counts as grouped.
        if (e == null || e.isSelfAggregate()) {
            return true;
        }

        for (Expression group : groupByList) {
            // Grouping expressions are compared with equals, so a + 1 is accepted when GROUP BY
            // has a + 1.
            if (group.equals(e)) {
                return true;
            }
        }

        if (e instanceof ExpressionColumn) {
            RangeVariable range = ((ExpressionColumn) e).rangeVariable;

            // A column bound to no range passes. A column of this query's ranges that matched no
            // grouping expression fails. A column of an enclosing query's range passes, since it
            // is one value for all rows here.
            if (range == null) {
                return true;
            }

            for (int i = 0; i < rangeVariables.length; i++) {
                if (rangeVariables[i] == range) {
                    return false;
                }
            }

            return true;
        }

        // A composite expression is grouped when all its nodes are. With GROUP BY a, a * 2 passes
        // and a + b fails through b.
        for (int i = 0; i < e.nodes.length; i++) {
            if (!isGroupedExpression(e.nodes[i])) {
                return false;
            }
        }

        return true;
    }

    private void createMetaData() {

        String[]     labels  = new String[indexLimitVisible];
        Type[]       types   = new Type[indexLimitVisible];
        ColumnBase[] columns = new ColumnBase[indexLimitVisible];

        for (int i = 0; i < indexLimitVisible; i++) {
            Expression e = exprColumns[i];
            String label;

            // The label comes from the names in tableColumnNames when present for that position,
            // then the alias, then the column name, else C and the 1-based position: an unnamed
            // third column is C3.
            if (tableColumnNames != null && i < tableColumnNames.size()) {
                label = getResultColumnName(i);
            } else if (e.alias != null) {
                label = e.alias.name;
            } else if (e instanceof ExpressionColumn) {
                label = e.getColumnName();
            } else {
                label = "C" + (i + 1);
            }

            labels[i] = label;
            // A column whose type is still unknown is reported as SQL_VARCHAR.
            types[i]  = e.dataType == null ? Type.SQL_VARCHAR
                                           : e.dataType;

            ColumnSchema column = e.getColumn();

            // Only plain column references carry their table column. Other expressions get a
            // ColumnBase that holds only the label.
            if (column != null && e.opType == OpTypes.COLUMN) {
                columns[i] = column;
            } else {
                columns[i] = new ColumnBase(null, null, null, label);
            }
        }

        resultMetaData              = ResultMetaData.newResultMetaData(indexLimitVisible);
        resultMetaData.columnLabels = labels;
        resultMetaData.columnTypes  = types;
        resultMetaData.columns      = columns;
    }

    /**
     * A query on a single table whose columns are all columns of the table can be updated.
     */
    private void setUpdatability() {

        // Cleared first, so a second call leaves no values from an earlier one.
        isUpdatable  = false;
        isInsertable = false;
        baseTable    = null;

        // Only a query on a single range that is neither grouped nor DISTINCT can qualify.
        if (rangeVariables.length != 1 || isGrouped || isDistinctSelect) {
            return;
        }

        RangeVariable range = rangeVariables[0];

        // The range must be a table, not a derived table.
        if (range.rangeTable == null || range.rangeSubQuery != null) {
            return;
        }

        int[] map = new int[indexLimitVisible];

        for (int i = 0; i < indexLimitVisible; i++) {
            Expression e = exprColumns[i];

            // Every visible column must be a plain column of that range; one computed or outer
            // column makes the query read-only. Hidden sort columns are not checked.
            if (!(e instanceof ExpressionColumn) || e.opType != OpTypes.COLUMN
                    || ((ExpressionColumn) e).rangeVariable != range) {
                return;
            }

            map[i] = ((ExpressionColumn) e).columnIndex;
        }

        baseTable     = range.rangeTable;
        baseColumnMap = map;
        isUpdatable   = true;
        isInsertable  = true;
    }

    //------------------------------------------------------------------------------------------------------------------
    // execution
    //------------------------------------------------------------------------------------------------------------------

    /**
     * The state of a group: the rows of the ranges at its first row and its aggregates.
     */
    private static final class Group {

        /**
         * A copy of each range's current row at the group's first row, indexed like
         * rangeVariables. It is restored before the group's columns are computed.
         */
        final Object[][] rangeData;
        /**
         * The running state of each aggregate, indexed like aggregates. It starts null and is
         * replaced by each updateAggregatingValue call.
         */
        final Object[]   states;

        Group(Object[][] rangeData, int aggregateCount) {
            this.rangeData = rangeData;
            this.states    = new Object[aggregateCount];
        }
    }

    public List<Object[]> getRows(Session session, int maxRows) {

        if (!isResolved) {
            resolveTypes(session);
        }

        // The session's iterators at this query's range positions are saved here and put back in
        // the finally block. Any iterator placed at those positions during the run is then
        // replaced by the saved one.
        int                 count          = rangeVariables.length;
        RangeIterator[]     saved          = new RangeIterator[count];
        RangeVariable.RangeIteratorMain[] its = new RangeVariable.RangeIteratorMain[count];
        // The current aggregate values are saved too, because getGroupedRows replaces them and the
        // finally block puts them back.
        IdentityHashMap<Expression, Object> savedAggregates = Expression.aggregateValues.get();

        for (int i = 0; i < count; i++) {
            RangeIterator[] current = session.sessionContext.rangeIterators;
            int             pos     = rangeVariables[i].rangePosition;

            if (current != null && pos < current.length) {
                saved[i] = current[pos];
            }
        }

        try {
            for (int i = 0; i < count; i++) {
                // Each iterator gets its range's share of the WHERE condition, so rows that fail
                // it are filtered at that loop level.
                its[i] = rangeVariables[i].getIterator(session,
                                                       levelConditions[i]);
            }

            return isGrouped ? getGroupedRows(session, its, maxRows)
                             : getSimpleRows(session, its, maxRows);
        } finally {
            // Runs even when an error is thrown, so iterators are released and the saved state
            // restored on every exit.
            Expression.aggregateValues.set(savedAggregates);

            for (int i = 0; i < count; i++) {
                if (its[i] != null) {
                    its[i].release();
                }

                RangeIterator[] current = session.sessionContext.rangeIterators;
                int             pos     = rangeVariables[i].rangePosition;

                if (current != null && pos < current.length) {
                    current[pos] = saved[i];
                }
            }
        }
    }

    /**
     * Calls the consumer for each combination of rows of the ranges that passes the conditions;
     * iteration stops when the consumer returns false.
     */
    private void iterate(Session session,
                         RangeVariable.RangeIteratorMain[] its,
                         RowConsumer consumer) {

        // The part of the condition that depends on no range is tested once; when it fails, no
        // rows are produced at all.
        if (constantCondition != null
                && !constantCondition.testCondition(session)) {
            return;
        }

        // With no ranges, as in SELECT 1, there is one row when the WHERE condition passes or is
        // absent, and none otherwise.
        if (its.length == 0) {
            if (queryCondition == null || queryCondition.testCondition(session)) {
                consumer.accept();
            }

            return;
        }

        // A false result means the consumer asked to stop, so the right join pass is skipped too.
        if (!iterateFrom(session, its, 0, consumer)) {
            return;
        }

        // the rows of right joined ranges that no row of the preceding ranges matched
        for (int r = 1; r < its.length; r++) {
            // Each right-joined range after the first gets a second pass. The ranges before it
            // hold all-null rows, and startUnmatched is called on it. Ranges after it are looped
            // normally.
            if (!rangeVariables[r].isRightJoin) {
                continue;
            }

            for (int i = 0; i < r; i++) {
                its[i].setCurrent(new Object[rangeVariables[i].getColumnCount()]);
            }

            its[r].startUnmatched();

            if (!iterateFrom(session, its, r, consumer)) {
                return;
            }
        }
    }

    private boolean iterateFrom(Session session,
                                RangeVariable.RangeIteratorMain[] its,
                                int first, RowConsumer consumer) {

        // Depth-first nested loop. A range that yields a row moves the loop to the next range, the
        // last range hands each row to the consumer, and an exhausted range steps back one level.
        int level = first;

        while (level >= first) {
            if (!its[level].next()) {
                // An inner range is reset when exhausted so it starts over for the next row of the
                // range before it. The first range is not reset, so its exhaustion ends the loop.
                if (level > first) {
                    its[level].reset();
                }

                level--;

                continue;
            }

            if (level < its.length - 1) {
                level++;

                continue;
            }

            // With two ranges of 2 and 3 rows and no conditions, the consumer is called 6 times,
            // and the loop ends when the first range runs out.
            if (!consumer.accept()) {
                return false;
            }
        }

        return true;
    }

    private interface RowConsumer {

        /**
         * Handles the current rows of the ranges; false to stop.
         */
        boolean accept();
    }

    private Object[] getColumnValues(Session session) {

        // Includes hidden columns, because sorting reads them by index.
        Object[] row = new Object[exprColumns.length];

        for (int i = 0; i < exprColumns.length; i++) {
            row[i] = exprColumns[i].getValue(session);
        }

        return row;
    }

    private List<Object[]> getSimpleRows(final Session session,
                                         RangeVariable.RangeIteratorMain[] its,
                                         int maxRows) {

        final List<Object[]> rows  = new ArrayList<Object[]>();
        int[]                limit = getLimits(session, maxRows);

        // without sorting and DISTINCT the rows past the limit are not read
        final int enough = orderByList.isEmpty() && !isDistinctSelect
                           && limit[1] > 0 ? limit[0] + limit[1]
                                           : Integer.MAX_VALUE;

        iterate(session, its, () -> {

            rows.add(getColumnValues(session));

            return rows.size() < enough;
        });

        return finishRows(session, rows, maxRows);
    }

    private List<Object[]> getGroupedRows(final Session session,
                                          final RangeVariable.RangeIteratorMain[] its,
                                          int maxRows) {

        // Groups are keyed by their grouping values. The map keeps them in the order their first
        // rows were seen.
        final Map<RowKey, Group> groups = new LinkedHashMap<RowKey, Group>();
        final int                width  = groupByList.size();

        // Cleared while rows are read, and set to the per-group values only after all groups are
        // complete.
        Expression.aggregateValues.set(null);

        iterate(session, its, () -> {

            Object[] key = new Object[width];

            for (int i = 0; i < width; i++) {
                key[i] = groupByList.get(i).getValue(session);
            }

            RowKey rowKey = new RowKey(key, width);
            Group  group  = groups.get(rowKey);

            if (group == null) {
                Object[][] data = new Object[its.length][];

                for (int i = 0; i < its.length; i++) {
                    Object[] current = its[i].getCurrent();

                    // Copied with clone, so later moves of the iterator do not change the saved
                    // row. A range with no current row keeps null.
                    data[i] = current == null ? null
                                              : current.clone();
                }

                group = new Group(data, aggregates.size());

                groups.put(rowKey, group);
            }

            for (int i = 0; i < aggregates.size(); i++) {
                // Every row, the first included, updates each aggregate's state of its group.
                group.states[i] = aggregates.get(i).updateAggregatingValue(
                    session, group.states[i]);
            }

            return true;
        });

        // With aggregates but no GROUP BY and no rows, one group with all-null range rows is made:
        // COUNT over an empty table gives one row. With GROUP BY, no rows give no groups.
        if (groups.isEmpty() && groupByList.isEmpty()) {

            // an aggregate of no rows gives one row
            Object[][] data = new Object[its.length][];

            for (int i = 0; i < its.length; i++) {
                data[i] = new Object[rangeVariables[i].getColumnCount()];
            }

            groups.put(new RowKey(new Object[0], 0),
                       new Group(data, aggregates.size()));
        }

        List<Object[]>                      rows   = new ArrayList<Object[]>();
        // One map serves every group. The keys are the aggregate expressions, so each group
        // overwrites the previous group's values.
        IdentityHashMap<Expression, Object> values = new IdentityHashMap<Expression, Object>();

        Expression.aggregateValues.set(values);

        for (Group group : groups.values()) {
            for (int i = 0; i < its.length; i++) {
                // Restoring the group's first rows makes non-aggregate column references read the
                // first row of that group.
                its[i].setCurrent(group.rangeData[i]);
            }

            for (int i = 0; i < aggregates.size(); i++) {
                Expression aggregate = aggregates.get(i);

                values.put(aggregate,
                           aggregate.getAggregatedValue(session, group.states[i]));
            }

            // HAVING is tested after the group's aggregate values are set, so it can use them.
            if (havingCondition != null
                    && !havingCondition.testCondition(session)) {
                continue;
            }

            rows.add(getColumnValues(session));
        }

        return finishRows(session, rows, maxRows);
    }

    /**
     * Applies DISTINCT, ORDER BY and LIMIT, and drops the hidden columns.
     */
    private List<Object[]> finishRows(Session session, List<Object[]> rows,
                                      int maxRows) {

        // DISTINCT compares only the visible columns.
        if (isDistinctSelect) {
            rows = distinct(rows, indexLimitVisible);
        }

        // Sorting needs the types of all columns, because sortIndexes can point at hidden columns.
        sortRows(session, rows, getAllColumnTypes());

        rows = sliceRows(session, rows, maxRows);

        // Hidden columns are dropped only after sorting and slicing, which read them.
        if (exprColumns.length > indexLimitVisible) {
            for (int i = 0; i < rows.size(); i++) {
                rows.set(i, java.util.Arrays.copyOf(rows.get(i),
                                                    indexLimitVisible));
            }
        }

        return rows;
    }

    private Type[] getAllColumnTypes() {

        Type[] types = new Type[exprColumns.length];

        for (int i = 0; i < types.length; i++) {
            types[i] = exprColumns[i].dataType;
        }

        return types;
    }

    //------------------------------------------------------------------------------------------------------------------
    // accessors
    //------------------------------------------------------------------------------------------------------------------

    public int getColumnCount() {
        // Before resolution this counts select items, so an unexpanded asterisk counts as one.
        return exprColumns == null ? selectList.size()
                                   : indexLimitVisible;
    }

    public Type[] getColumnTypes() {

        // After resolveTypes the metadata types are returned. Before that, types are read from the
        // expressions and may be null.
        if (resultMetaData != null) {
            return resultMetaData.columnTypes;
        }

        Type[] types = new Type[getColumnCount()];

        for (int i = 0; i < types.length; i++) {
            types[i] = exprColumns == null ? selectList.get(i).dataType
                                           : exprColumns[i].dataType;
        }

        return types;
    }

    public QuerySpecification getMainSelect() {
        return this;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public int[] getBaseTableColumnMap() {
        return baseColumnMap;
    }

    public Expression getCheckCondition() {
        return queryCondition;
    }

    /**
     * The expressions of the query: columns, conditions and groups.
     */
    private List<Expression> getAllExpressions() {

        // After resolution, exprColumns holds the expanded select list plus the hidden sort
        // columns. Before resolution, the select list is used.
        List<Expression> list = new ArrayList<Expression>();

        if (exprColumns != null) {
            list.addAll(java.util.Arrays.asList(exprColumns));
        } else {
            list.addAll(selectList);
        }

        if (queryCondition != null) {
            list.add(queryCondition);
        }

        if (havingCondition != null) {
            list.add(havingCondition);
        }

        list.addAll(groupByList);

        for (RangeVariable range : getRangeVariableArray()) {
            if (range.getJoinCondition() != null) {
                list.add(range.getJoinCondition());
            }
        }

        return list;
    }

    private RangeVariable[] getRangeVariableArray() {
        // Before resolveReferences fills the array, the ranges added so far are read from the
        // list.
        return rangeVariables.length > 0 || rangeVariableList.isEmpty()
               ? rangeVariables
               : rangeVariableList.toArray(new RangeVariable[0]);
    }

    public boolean hasReference(RangeVariable range) {

        for (Expression e : getAllExpressions()) {
            if (e.hasReference(range)) {
                return true;
            }
        }

        return false;
    }

    public void getBaseTableNames(OrderedHashSet set) {

        for (RangeVariable range : getRangeVariableArray()) {
            if (range.rangeTable != null && range.rangeTable.getObjectName() != null) {
                set.add(range.rangeTable.getObjectName());
            }

            // Derived tables add the base tables of their own queries, recursively.
            if (range.rangeSubQuery != null) {
                range.rangeSubQuery.queryExpression.getBaseTableNames(set);
            }
        }
    }

    public void getRangeVariables(OrderedHashSet set) {

        for (RangeVariable range : getRangeVariableArray()) {
            set.add(range);
        }
    }

    /**
     * The subqueries of the expressions and of the FROM clause.
     */
    public OrderedHashSet getSubqueries() {

        OrderedHashSet    set      = new OrderedHashSet();
        OrderedIntHashSet types    = new OrderedIntHashSet();
        OrderedIntHashSet stopAt   = new OrderedIntHashSet();
        OrderedHashSet    found    = null;
        // The operation types whose expressions carry a subquery; stopAt is left empty.
        int[]             subTypes = {
            OpTypes.SCALAR_SUBQUERY, OpTypes.ROW_SUBQUERY,
            OpTypes.TABLE_SUBQUERY, OpTypes.RECURSIVE_SUBQUERY,
            OpTypes.ARRAY_SUBQUERY, OpTypes.EXISTS
        };

        for (int type : subTypes) {
            types.add(type);
        }

        for (Expression e : getAllExpressions()) {
            found = e.collectAllExpressions(found, types, stopAt);
        }

        if (found != null) {
            for (int i = 0; i < found.size(); i++) {
                SubQuery subQuery = ((Expression) found.get(i)).subQuery;

                // Only found expressions with a subquery attached are added. The ordered set keeps
                // each subquery once.
                if (subQuery != null) {
                    set.add(subQuery);
                }
            }
        }

        for (RangeVariable range : getRangeVariableArray()) {
            if (range.rangeSubQuery != null) {
                set.add(range.rangeSubQuery);
            }
        }

        return set;
    }

    public void replaceColumnReference(RangeVariable range, Expression[] list) {

        // Both exprColumns and the select list are updated, because after resolution they hold the
        // same expressions.
        if (exprColumns != null) {
            for (int i = 0; i < exprColumns.length; i++) {
                exprColumns[i] = exprColumns[i].replaceColumnReferences(range,
                        list);
            }
        }

        for (int i = 0; i < selectList.size(); i++) {
            selectList.set(i, selectList.get(i).replaceColumnReferences(range,
                    list));
        }

        if (queryCondition != null) {
            queryCondition = queryCondition.replaceColumnReferences(range, list);
        }

        if (havingCondition != null) {
            havingCondition = havingCondition.replaceColumnReferences(range,
                    list);
        }

        for (int i = 0; i < groupByList.size(); i++) {
            groupByList.set(i, groupByList.get(i).replaceColumnReferences(range,
                    list));
        }

        for (RangeVariable r : getRangeVariableArray()) {
            if (r.getJoinCondition() != null) {
                r.setJoinCondition(r.getJoinCondition().replaceColumnReferences(range,
                        list));
            }
        }

        // After resolution, the per-range split of the WHERE condition is rebuilt from the changed
        // condition.
        if (isResolved) {
            distributeConditions();
        }
    }

    public void replaceRangeVariables(RangeVariable[] ranges,
                                      RangeVariable[] newRanges) {

        for (Expression e : getAllExpressions()) {
            e.replaceRangeVariables(ranges, newRanges);
        }

        // Ranges are matched by identity, and ranges[j] becomes newRanges[j]. rangeVariableList is
        // left as it was.
        for (int i = 0; i < rangeVariables.length; i++) {
            for (int j = 0; j < ranges.length; j++) {
                if (rangeVariables[i] == ranges[j]) {
                    rangeVariables[i] = newRanges[j];
                }
            }
        }
    }

    /**
     * Replaces the expressions that are keys of the map with their values, in all the
     * expressions of the query.
     */
    public void replaceExpressions(Map<Expression, Expression> map) {

        if (exprColumns != null) {
            for (int i = 0; i < exprColumns.length; i++) {
                exprColumns[i] = exprColumns[i].replaceExpressions(map);
            }
        }

        for (int i = 0; i < selectList.size(); i++) {
            selectList.set(i, selectList.get(i).replaceExpressions(map));
        }

        if (queryCondition != null) {
            queryCondition = queryCondition.replaceExpressions(map);
        }

        if (havingCondition != null) {
            havingCondition = havingCondition.replaceExpressions(map);
        }

        for (int i = 0; i < groupByList.size(); i++) {
            groupByList.set(i, groupByList.get(i).replaceExpressions(map));
        }

        for (RangeVariable range : getRangeVariableArray()) {
            if (range.getJoinCondition() != null) {
                range.setJoinCondition(range.getJoinCondition().replaceExpressions(map));
            }
        }

        // After resolution the WHERE condition is split again, since replacements may change which
        // ranges it refers to.
        if (isResolved) {
            distributeConditions();
        }
    }

    public OrderedHashSet collectAllExpressions(OrderedHashSet set,
            OrderedIntHashSet typeSet, OrderedIntHashSet stopAtTypeSet) {

        for (Expression e : getAllExpressions()) {
            set = e.collectAllExpressions(set, typeSet, stopAtTypeSet);
        }

        return set;
    }

    public void collectObjectNames(Set set) {

        for (RangeVariable range : getRangeVariableArray()) {
            range.collectObjectNames(set);
        }

        for (Expression e : getAllExpressions()) {
            e.collectObjectNames(set);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // SQL and descriptions
    //------------------------------------------------------------------------------------------------------------------

    public String getSQL() {

        StringBuilder sb = new StringBuilder(128);

        sb.append("SELECT ");

        if (isDistinctSelect) {
            sb.append("DISTINCT ");
        }

        // Only visible columns are printed. Hidden sort columns reach the SQL through the ORDER BY
        // clause.
        int visible = exprColumns == null ? selectList.size()
                                          : indexLimitVisible;

        for (int i = 0; i < visible; i++) {
            Expression e = exprColumns == null ? selectList.get(i)
                                               : exprColumns[i];

            if (i > 0) {
                sb.append(',');
            }

            sb.append(e.getSQL());

            // AS is printed unless the expression is a column whose alias is its own column name.
            if (e.alias != null && !(e instanceof ExpressionColumn
                                     && e.alias.name.equals(((ExpressionColumn) e).columnName))) {
                sb.append(" AS ").append(e.alias.getStatementName());
            }
        }

        RangeVariable[] ranges = getRangeVariableArray();

        if (ranges.length > 0) {
            sb.append(" FROM ");

            for (int i = 0; i < ranges.length; i++) {
                RangeVariable range = ranges[i];

                if (i > 0) {
                    // No keyword is printed before the first range. Left plus right prints FULL
                    // JOIN, and a plain range with a condition prints JOIN. With no condition, a
                    // comma is printed.
                    if (range.isLeftJoin && range.isRightJoin) {
                        sb.append(" FULL JOIN ");
                    } else if (range.isLeftJoin) {
                        sb.append(" LEFT JOIN ");
                    } else if (range.isRightJoin) {
                        sb.append(" RIGHT JOIN ");
                    } else if (range.getJoinCondition() != null) {
                        sb.append(" JOIN ");
                    } else {
                        sb.append(',');
                    }
                }

                sb.append(range.getSQL());

                if (i > 0 && range.getJoinCondition() != null) {
                    sb.append(" ON ").append(range.getJoinCondition().getSQL());
                }
            }
        }

        if (queryCondition != null) {
            sb.append(" WHERE ").append(queryCondition.getSQL());
        }

        if (!groupByList.isEmpty()) {
            sb.append(" GROUP BY ");

            for (int i = 0; i < groupByList.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }

                sb.append(groupByList.get(i).getSQL());
            }
        }

        if (havingCondition != null) {
            sb.append(" HAVING ").append(havingCondition.getSQL());
        }

        appendOrderAndLimitSQL(sb);

        return sb.toString();
    }

    public String describe(Session session, int blanks) {

        StringBuilder sb = new StringBuilder();
        // A negative indent counts as zero.
        String        b  = " ".repeat(Math.max(0, blanks));

        sb.append(b).append(isValueList ? "VALUES"
                                        : "SELECT").append('\n');
        sb.append(b).append("isDistinctSelect=[").append(isDistinctSelect).append("]\n");
        sb.append(b).append("isGrouped=[").append(isGrouped).append("]\n");
        // True when the query has any aggregate, whether or not it has GROUP BY.
        sb.append(b).append("isAggregated=[").append(!aggregates.isEmpty()).append("]\n");
        sb.append(b).append("columns=[");

        for (int i = 0; i < getColumnCount(); i++) {
            Expression e = exprColumns == null ? selectList.get(i)
                                               : exprColumns[i];

            sb.append(e.describe(session, blanks + 2));
        }

        sb.append("\n").append(b).append("]\n");

        RangeVariable[] ranges = getRangeVariableArray();

        for (int i = 0; i < ranges.length; i++) {
            sb.append(b).append("[range variable ").append(i + 1).append("\n");
            sb.append(ranges[i].describe(session, blanks + 2));
            sb.append(b).append("]\n");
        }

        if (queryCondition != null) {
            sb.append(b).append("queryCondition=[");
            sb.append(queryCondition.describe(session, blanks + 2));
            sb.append("]\n");
        }

        if (!groupByList.isEmpty()) {
            sb.append(b).append("groupColumns=[");

            for (Expression e : groupByList) {
                sb.append(e.describe(session, blanks + 2));
            }

            sb.append("]\n");
        }

        if (havingCondition != null) {
            sb.append(b).append("havingCondition=[");
            sb.append(havingCondition.describe(session, blanks + 2));
            sb.append("]\n");
        }

        return sb.toString();
    }

    public Map<String, Object> describeJson(Session session) {

        // The linked map keeps the keys in insertion order. The condition and grouping keys appear
        // only when the query has them.
        Map<String, Object> result  = new LinkedHashMap<String, Object>();
        List<Object>        columns = new ArrayList<Object>();
        List<Object>        ranges  = new ArrayList<Object>();

        result.put("isDistinctSelect", Boolean.valueOf(isDistinctSelect));
        result.put("isGrouped", Boolean.valueOf(isGrouped));
        result.put("isAggregated", Boolean.valueOf(!aggregates.isEmpty()));

        for (int i = 0; i < getColumnCount(); i++) {
            Expression e = exprColumns == null ? selectList.get(i)
                                               : exprColumns[i];

            columns.add(e.describeJson(session));
        }

        result.put("columns", columns);

        for (RangeVariable range : getRangeVariableArray()) {
            ranges.add(range.describeJson(session));
        }

        result.put("rangeVariables", ranges);

        if (queryCondition != null) {
            result.put("queryCondition", queryCondition.describeJson(session));
        }

        if (!groupByList.isEmpty()) {
            List<Object> groups = new ArrayList<Object>();

            for (Expression e : groupByList) {
                groups.add(e.describeJson(session));
            }

            result.put("groupColumns", groups);
        }

        if (havingCondition != null) {
            result.put("havingCondition", havingCondition.describeJson(session));
        }

        return result;
    }
}
