package com.alvitra.ds.range;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RangeIterator;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionLogical;
import com.alvitra.ds.parser.expression.SubQuery;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.PersistentStoreTypesCheckDelegate;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.Set;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A range of rows an expression can refer to: a table or view of the FROM clause, a derived
 * table, the old or new row of a trigger (transition range), the parameters of a routine, the
 * variables of a compound statement, or the transient variables a routine keeps between calls. The columns of a table range are read through the range
 * iterator that the range puts at its position in the session context.
 */
public class RangeVariable {

    public static final RangeVariable[] emptyArray = new RangeVariable[0];

    public static final int TABLE_RANGE      = 1;
    public static final int TRANSITION_RANGE = 2;
    public static final int PARAMETER_RANGE  = 3;
    public static final int VARIABLE_RANGE   = 4;
    public static final int TRANSIENT_RANGE  = 5;

    public int rangeType;

    public Table rangeTable;

    /**
     * The rows of a derived table of the FROM clause.
     */
    public SubQuery rangeSubQuery;

    public NameManager.SimpleName tableAlias;

    /**
     * The names given to the columns in the FROM clause, as in t AS x(a, b).
     */
    private NameManager.SimpleName[] columnAliases;

    /**
     * The columns of a derived table, or of a parameter, variable or transition range.
     */
    private HashMappedList variables;

    public boolean isVariable;

    public boolean isLeftJoin;
    public boolean isRightJoin;

    /**
     * The index of the range iterator in the session context.
     */
    public int rangePosition;

    /**
     * The columns marked as used by the statement; when some are marked, only they are read.
     */
    private boolean[] usedColumns;

    /**
     * The ON condition, or the condition a statement gives the range.
     */
    private Expression joinCondition;

    /**
     * The part of the statement's WHERE condition that is tested on this range.
     */
    private Expression whereCondition;

    /**
     * A range of parameters (3), variables (4), transient variables (5) or the columns of a
     * trigger row (2).
     */
    public RangeVariable(HashMappedList variables,
                         NameManager.SimpleName rangeName, boolean isVariable,
                         int rangeType) {

        this.variables  = variables;
        this.rangeType  = rangeType;
        this.tableAlias = rangeName;
        this.isVariable = isVariable;
    }

    /**
     * A table range of a statement; it takes the next range position of the compile context.
     */
    public RangeVariable(Table table, NameManager.SimpleName alias,
                         OrderedHashSet columnList,
                         NameManager.SimpleName[] columnNameList,
                         ParserDQL.CompileContext compileContext) {

        rangeType     = TABLE_RANGE;
        rangeTable    = table;
        tableAlias    = alias;
        columnAliases = columnNameList;

        if (table != null) {
            usedColumns = new boolean[table.getColumnCount()];
        }

        if (compileContext != null) {
            rangePosition = compileContext.getNextRangeVarIndex();

            compileContext.registerRangeVariable(this);
        }
    }

    /**
     * A derived table of the FROM clause.
     */
    public RangeVariable(SubQuery subQuery, NameManager.SimpleName alias,
                         NameManager.SimpleName[] columnNameList,
                         ParserDQL.CompileContext compileContext) {

        rangeType     = TABLE_RANGE;
        rangeSubQuery = subQuery;
        tableAlias    = alias;
        columnAliases = columnNameList;

        if (compileContext != null) {
            rangePosition = compileContext.getNextRangeVarIndex();

            compileContext.registerRangeVariable(this);
        }
    }

    /**
     * A range over the table at the given position, with no alias.
     */
    public RangeVariable(Table table, int position) {

        rangeType     = TABLE_RANGE;
        rangeTable    = table;
        rangePosition = position;
        usedColumns   = new boolean[table.getColumnCount()];
    }

    //------------------------------------------------------------------------------------------------------------------
    // columns
    //------------------------------------------------------------------------------------------------------------------

    /**
     * The alias of the range, or the name of its table.
     */
    public NameManager.SimpleName getTableAlias() {

        if (tableAlias != null || rangeTable == null) {
            return tableAlias;
        }

        return NameManager.getSimpleName(rangeTable.getObjectName().name,
                                         rangeTable.getObjectName().isNameQuoted);
    }

    /**
     * The variables or derived columns of the range; null for a table range.
     */
    public HashMappedList getVariables() {

        if (variables == null && rangeSubQuery != null) {
            variables = rangeSubQuery.queryExpression.getColumns();
        }

        return variables;
    }

    public int getColumnCount() {

        if (rangeTable != null) {
            return rangeTable.getColumnCount();
        }

        HashMappedList list = getVariables();

        return list == null ? 0
                            : list.size();
    }

    public ColumnSchema getColumn(int i) {

        if (rangeTable != null) {
            return rangeTable.getColumn(i);
        }

        return (ColumnSchema) getVariables().get(i);
    }

    /**
     * The name of the column as the statement sees it: the column alias when one is given.
     */
    public NameManager.SimpleName getColumnAlias(int i) {

        if (columnAliases != null && i < columnAliases.length) {
            return columnAliases[i];
        }

        ColumnSchema column = getColumn(i);

        return NameManager.getSimpleName(column.getName().name,
                                         column.getName().isNameQuoted);
    }

    public boolean hasColumnAliases() {
        return columnAliases != null;
    }

    /**
     * The index of the column or variable with the name, or -1.
     */
    public int findColumn(String name) {

        if (columnAliases != null) {
            for (int i = 0; i < columnAliases.length; i++) {
                if (columnAliases[i].name.equals(name)) {
                    return i;
                }
            }

            return -1;
        }

        if (rangeTable != null) {
            return rangeTable.findColumn(name);
        }

        HashMappedList list = getVariables();

        return list == null ? -1
                            : list.getIndex(name);
    }

    /**
     * True when a reference qualified by the schema and table names belongs to this range.
     */
    public boolean matchesName(String schemaName, String tableName) {

        if (tableName == null) {

            // the columns of a trigger row are named with the row name
            return rangeType != TRANSITION_RANGE || tableAlias == null;
        }

        if (tableAlias != null) {
            return schemaName == null && tableAlias.name.equals(tableName);
        }

        if (rangeTable == null) {
            return false;
        }

        NameManager.ObjectName name = rangeTable.getObjectName();

        if (!name.name.equals(tableName)) {
            return false;
        }

        return schemaName == null || name.schema == null
               || name.schema.name.equals(schemaName);
    }

    /**
     * Marks a column as used by the statement.
     */
    public void addColumn(int columnIndex) {

        if (usedColumns == null) {
            usedColumns = new boolean[getColumnCount()];
        }

        usedColumns[columnIndex] = true;
    }

    /**
     * True when only some columns are marked as used, so that the others need not be read.
     */
    boolean hasUsedColumns() {

        if (usedColumns == null) {
            return false;
        }

        for (int i = 0; i < usedColumns.length; i++) {
            if (usedColumns[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the column can be null in the rows of the range, as the columns of the inner
     * side of an outer join.
     */
    public boolean isNullable(int columnIndex) {
        return isLeftJoin || rangeTable == null
               || getColumn(columnIndex).isNullable();
    }

    /**
     * True when all the rows of the table are read; the ranges are scanned without an index.
     */
    public boolean isFullScan() {
        return rangeType == TABLE_RANGE;
    }

    //------------------------------------------------------------------------------------------------------------------
    // conditions
    //------------------------------------------------------------------------------------------------------------------

    public Expression getJoinCondition() {
        return joinCondition;
    }

    public void setJoinCondition(Expression e) {
        joinCondition = e;
    }

    /**
     * Adds a condition to the join condition with AND.
     */
    public void addJoinCondition(Expression e) {
        joinCondition = ExpressionLogical.andExpressions(joinCondition, e);
    }

    public Expression getWhereCondition() {
        return whereCondition;
    }

    public void setWhereCondition(Expression e) {
        whereCondition = e;
    }

    /**
     * Clears the WHERE conditions given to the range, so that they can be given again.
     */
    public void resetConditions() {
        whereCondition = null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // iteration
    //------------------------------------------------------------------------------------------------------------------

    /**
     * An iterator over the rows of the range that pass its join and WHERE conditions, put in the
     * session context at the position of the range.
     */
    public RangeIterator getIterator(Session session) {
        return getIterator(session, whereCondition);
    }

    /**
     * An iterator that tests the given WHERE condition instead of the one given to the range.
     */
    public RangeIteratorMain getIterator(Session session, Expression where) {

        RangeIteratorMain it = new RangeIteratorMain(session, this, where);

        session.sessionContext.setRangeIterator(it);

        return it;
    }

    /**
     * Adds the name of the table of the range.
     */
    public void collectObjectNames(Set set) {

        if (rangeTable != null) {
            set.add(rangeTable.getObjectName());
        }

        if (rangeSubQuery != null) {
            rangeSubQuery.queryExpression.collectObjectNames(set);
        }
    }

    /**
     * The FROM clause item of the range.
     */
    public String getSQL() {

        StringBuilder sb = new StringBuilder();

        if (rangeTable != null) {
            sb.append(rangeTable.getObjectName().getSchemaQualifiedStatementName());
        } else if (rangeSubQuery != null) {
            sb.append('(').append(rangeSubQuery.queryExpression.getSQL()).append(')');
        }

        if (tableAlias != null) {
            sb.append(" AS ").append(tableAlias.getStatementName());
        }

        if (columnAliases != null) {
            sb.append('(');

            for (int i = 0; i < columnAliases.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }

                sb.append(columnAliases[i].getStatementName());
            }

            sb.append(')');
        }

        return sb.toString();
    }

    /**
     * The description of the range for EXPLAIN.
     */
    public String describe(Session session, int blanks) {

        StringBuilder sb = new StringBuilder();
        String        b  = " ".repeat(Math.max(0, blanks));

        sb.append(b).append("table=[").append(getSQL()).append("]\n");
        sb.append(b).append("type=[").append(isLeftJoin && isRightJoin ? "FULL"
                                                                       : isLeftJoin ? "LEFT"
                                                                                    : isRightJoin ? "RIGHT"
                                                                                                  : "INNER").append("]\n");
        sb.append(b).append("access=[").append(isFullScan() ? "FULL SCAN"
                                                            : "VARIABLES").append("]\n");

        if (joinCondition != null) {
            sb.append(b).append("join condition=[");
            sb.append(joinCondition.describe(session, blanks + 1));
            sb.append("]\n");
        }

        if (whereCondition != null) {
            sb.append(b).append("where condition=[");
            sb.append(whereCondition.describe(session, blanks + 1));
            sb.append("]\n");
        }

        return sb.toString();
    }

    public Map<String, Object> describeJson(Session session) {

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        result.put("table", getSQL());
        result.put("joinType", isLeftJoin && isRightJoin ? "FULL"
                                                         : isLeftJoin ? "LEFT"
                                                                      : isRightJoin ? "RIGHT"
                                                                                    : "INNER");
        result.put("access", isFullScan() ? "FULL SCAN"
                                          : "VARIABLES");

        if (joinCondition != null) {
            result.put("joinCondition", joinCondition.describeJson(session));
        }

        if (whereCondition != null) {
            result.put("whereCondition", whereCondition.describeJson(session));
        }

        return result;
    }

    //------------------------------------------------------------------------------------------------------------------
    // iterators
    //------------------------------------------------------------------------------------------------------------------

    /**
     * A range iterator over the rows of a row iterator; the current row data may be replaced
     * with setCurrent.
     */
    public static class RangeIteratorBase implements RangeIterator {

        public Session         session;
        public RangeVariable   rangeVar;
        public int             rangePosition;
        public RowIterator     it;
        public PersistentStore store;
        public Row             currentRow;
        public Object[]        currentData;
        public boolean         isBeforeFirst;

        protected RangeIteratorBase() {
            isBeforeFirst = true;
        }

        public boolean isBeforeFirst() {
            return isBeforeFirst;
        }

        public boolean next() {

            isBeforeFirst = false;
            currentData   = null;

            if (it == null) {
                currentRow = null;

                return false;
            }

            currentRow = it.getNextRow();

            return currentRow != null;
        }

        public Row getCurrentRow() {
            return currentRow;
        }

        public Object[] getCurrent() {

            if (currentData != null) {
                return currentData;
            }

            return currentRow == null ? null
                                      : currentRow.getData();
        }

        public Object getCurrent(int i) {

            Object[] data = getCurrent();

            return data == null ? null
                                : data[i];
        }

        public void setCurrent(Object[] data) {
            currentData = data;
        }

        public void reset() {

            if (it != null) {
                it.release();
            }

            it            = null;
            currentRow    = null;
            currentData   = null;
            isBeforeFirst = true;
        }

        public int getRangePosition() {
            return rangePosition;
        }

        public Row getNextRow() {
            return next() ? currentRow
                          : null;
        }

        public Object[] getNext() {
            return next() ? getCurrent()
                          : null;
        }

        public boolean hasNext() {
            return it != null && it.hasNext();
        }

        public void remove() {

            if (it != null) {
                it.remove();
            }
        }

        public boolean setRowColumns(boolean[] columns) {
            return it != null && it.setRowColumns(columns);
        }

        public void release() {

            if (it != null) {
                it.release();
            }
        }

        public long getRowId() {
            return currentRow == null ? -1
                                      : currentRow.getPos();
        }
    }

    /**
     * The iterator of a table or derived table range. A row is returned when it passes the join
     * condition and then the WHERE condition. For a left outer join a row of nulls is returned
     * once when no row passes the join condition. For a right outer join the rows that were
     * matched are recorded, so that the others can be returned by nextUnmatched() afterwards.
     */
    public static final class RangeIteratorMain extends RangeIteratorBase {

        private final Expression where;
        private List<Object[]>   derivedRows;
        private int              derivedIndex;
        private boolean          hasMatch;
        private boolean          nullRowDone;
        private java.util.Set<Object> matched;
        private boolean          unmatchedPhase;

        RangeIteratorMain(Session session, RangeVariable rangeVar,
                          Expression where) {

            this.session       = session;
            this.rangeVar      = rangeVar;
            this.rangePosition = rangeVar.rangePosition;
            this.where         = where;

            if (rangeVar.isRightJoin) {
                matched = new HashSet<Object>();
            }
        }

        private void open() {

            RangeVariable range = rangeVar;

            if (range.rangeSubQuery != null) {
                derivedRows  = range.rangeSubQuery.getRows(session);
                derivedIndex = 0;
            } else if (range.rangeTable instanceof View) {
                derivedRows = ((View) range.rangeTable).queryExpression.getRows(
                    session, 0);
                derivedIndex = 0;
            } else if (session.isTypesCheck()) {

                // the rows are read again from the files, with the raw bytes of the objects
                store = new PersistentStoreTypesCheckDelegate(
                    range.rangeTable.getRowStore(session));
                it = range.rangeTable.getPrimaryIndex().firstRow(session, store);
            } else {
                store = range.rangeTable.getRowStore(session);
                it    = range.rangeTable.rowIteratorClustered(session);
            }

            if (it != null && range.hasUsedColumns()) {
                it.setRowColumns(range.usedColumns);
            }
        }

        /**
         * Reads the next row of the source into currentData; false at the end.
         */
        private boolean readRow() {

            if (derivedRows != null) {
                if (derivedIndex >= derivedRows.size()) {
                    currentData = null;

                    return false;
                }

                currentData = derivedRows.get(derivedIndex++);

                return true;
            }

            currentRow = it.getNextRow();

            if (currentRow == null) {
                currentData = null;

                return false;
            }

            currentData = currentRow.getData();

            return true;
        }

        private Object rowKey() {

            if (derivedRows != null) {
                return new IdentityKey(currentData);
            }

            return Long.valueOf(currentRow.getPos());
        }

        public boolean next() {

            if (isBeforeFirst) {
                isBeforeFirst = false;
                hasMatch      = false;
                nullRowDone   = false;

                open();
            }

            while (true) {
                if (!readRow()) {
                    if (rangeVar.isLeftJoin && !hasMatch && !nullRowDone
                            && !unmatchedPhase) {
                        nullRowDone = true;
                        currentRow  = null;
                        currentData = new Object[rangeVar.getColumnCount()];

                        if (where == null || where.testCondition(session)) {
                            return true;
                        }
                    }

                    currentData = null;
                    currentRow  = null;

                    return false;
                }

                if (unmatchedPhase) {
                    if (matched != null && matched.contains(rowKey())) {
                        continue;
                    }
                } else {
                    Expression join = rangeVar.joinCondition;

                    if (join != null && !join.testCondition(session)) {
                        continue;
                    }

                    hasMatch = true;

                    if (matched != null) {
                        matched.add(rowKey());
                    }
                }

                if (where != null && !where.testCondition(session)) {
                    continue;
                }

                return true;
            }
        }

        /**
         * Starts again from the first row to return the rows that no row of the preceding ranges
         * matched (right outer join); the preceding ranges are then null.
         */
        public void startUnmatched() {

            super.reset();

            derivedRows    = null;
            unmatchedPhase = true;
        }

        public void reset() {

            super.reset();

            derivedRows = null;
        }

        public void setCurrent(Object[] data) {

            currentData = data;
            currentRow  = null;
        }

        public long getRowId() {
            return currentRow == null ? -1
                                      : currentRow.getPos();
        }
    }

    /**
     * Identity of a row of a derived table.
     */
    private static final class IdentityKey {

        private final Object value;

        IdentityKey(Object value) {
            this.value = value;
        }

        public boolean equals(Object other) {
            return other instanceof IdentityKey
                   && ((IdentityKey) other).value == value;
        }

        public int hashCode() {
            return System.identityHashCode(value);
        }
    }
}
