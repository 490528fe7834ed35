/*
 * Computes a cluster label for each aggregated row value. It takes three operands: the value to
 * classify, a table name and a cluster count. As each row arrives, updateAggregatingValue adds the
 * string form of the first operand to the shared terms list whenever the row passes the condition.
 * The first getAggregatedValue call passes every collected term, the table name and the count to
 * SelectForClassifyExpression.execute, caches the returned labels per term in clustersMap, and
 * then looks up the requested value. All rows must be collected before the first
 * getAggregatedValue call, because the map is built only once.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.ArrayListIdentity;
import org.hsqldb.lib.HsqlList;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpressionClassifyAggregate extends Expression {

    /**
     * Read only by resolveTypes, to reject DISTINCT over LOB values, and by equals.
     */
    boolean isDistinctAggregate;
    /**
     * Per-row filter; the EXPR_TRUE default lets every row contribute a term.
     */
    Expression condition  = EXPR_TRUE;
    /**
     * Collected terms in arrival order, duplicates included; index i pairs with labels[i] from the
     * classifier.
     */
    List<String> terms = new ArrayList<String>();

    /**
     * Stays null until the first getAggregatedValue call and is reused afterwards.
     */
    private Map<String, Integer> clustersMap;

    /**
     * Operand slots: nodes[0] is the classified value, nodes[1] yields the table name and nodes[2]
     * yields the cluster count.
     */
    public ExpressionClassifyAggregate(boolean distinct, Expression e, Expression tableName, Expression clustersCount) {
        super(119);
        nodes = new Expression[3];
        isDistinctAggregate = distinct;
        nodes[0] = e;
        nodes[1] = tableName;
        nodes[2] = clustersCount;
    }

    protected boolean isSelfAggregate() {
        return true;
    }

    public String getSQL() {
        StringBuilder builder = new StringBuilder();

        String left      = getContextSQL(nodes[0]);
        String right     = getContextSQL(nodes[1]);
        String thirdArg= getContextSQL(nodes[2]);

        builder.append(' ').append("CLASSIFY") .append('(');
        builder.append(left).append(",").append(right).append(",").append(thirdArg).append(')');
        return builder.toString();
    }

    public Map<String, Object> describeJson(Session session) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("opType", "CLASSIFY");
        List<Object> argsExplained = new ArrayList<Object>();

        result.put("opType", "CLASSIFY");
        argsExplained.add(nodes[0].describeJson(session));
        argsExplained.add(nodes[1].describeJson(session));
        argsExplained.add(nodes[2].describeJson(session));

        result.put("args", argsExplained);
        return result;
    }

    public String describe(Session session, int blanks) {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');
        for (int i = 0; i < blanks; i++)
            builder.append(' ');

        builder.append("CLASSIFY").append(' ');
        builder.append(" arg=[");
        builder.append(nodes[0].describe(session, blanks +1));
        builder.append(",");
        builder.append(nodes[1].describe(session, blanks +1));
        builder.append(",");
        builder.append(nodes[2].describe(session, blanks +1));
        builder.append(']');
        return builder.toString();
    }

    /**
     * Resolves only the condition's columns, checking them on their own set. It then appends this
     * expression itself to the caller's set, creating an identity list if none was passed, so the
     * caller receives it back.
     */
    public HsqlList resolveColumnReferences(Session session,
                                                     RangeVariable[] rangeVarArray, int rangeCount, HsqlList unresolvedSet,
                                                     boolean acceptsSequences) {


        HsqlList conditionSet = condition.resolveColumnReferences(session,
                rangeVarArray, rangeCount, null, false);

        if (conditionSet != null) {
            ExpressionColumn.checkColumnsResolved(conditionSet);
        }

        if (unresolvedSet == null) {
            unresolvedSet = new ArrayListIdentity();
        }

        unresolvedSet.add(this);

        return unresolvedSet;
    }

    /**
     * Resolves every non-null operand first, because the checks below read nodes[0]'s parameter
     * state and data type.
     */
    public void resolveTypes(Session session, Expression parent) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].resolveTypes(session, this);
            }
        }

        if (nodes[0].isUnresolvedParam()) {
            throw com.alvitra.ds.error.Error.error(5567);
        }

        if (isDistinctAggregate && nodes[0].dataType.isLobType()) {
            throw com.alvitra.ds.error.Error.error(5534);
        }

        // The result is always an integer cluster label, whatever the operand types.
        this.dataType = Type.SQL_INTEGER;

        condition.resolveTypes(session, null);
    }

    public boolean equals(Expression other) {

        if (!(other instanceof ExpressionClassifyAggregate)) {
            return false;
        }

        ExpressionClassifyAggregate o = (ExpressionClassifyAggregate) other;

        // Beyond the base comparison, two aggregates also differ when their DISTINCT flag or
        // filter condition differs.
        if (opType != other.opType || exprSubType != other.exprSubType
                || isDistinctAggregate != o.isDistinctAggregate
                || !condition.equals(o.condition)) {
            return false;
        }

        return super.equals(other);
    }

    public Object updateAggregatingValue(Session session, Object currValue) {

        // Rows that fail the filter return null and add no term.
        if (!condition.testCondition(session)) {
            return null;
        }

        // String.valueOf turns a null value into the term "null", so null rows are still
        // classified.
        currValue = String.valueOf(nodes[0].getValue(session));

        terms.add((String) currValue);

        return currValue;
    }

    public Object getAggregatedValue(Session session, Object currValue) {
        // cluster labels are computed once for all collected terms and then looked up per term
        if (clustersMap == null) {
            try {
                // For example, terms ["a","b","a"] with count 2 might yield labels [0,1,0]; labels
                // needs at least as many entries as terms.
                int [] labels =  SelectForClassifyExpression.execute(session, terms, String.valueOf(nodes[1].getValue(session)), ((Number) nodes[2].getValue(session)).intValue());
                clustersMap = new HashMap<>();
                for (int i = 0; i < terms.size(); i++){
                    // For a repeated term, the label at its last position wins.
                    clustersMap.put(terms.get(i), labels[i]);
                }
            }catch (Exception e){
                throw new DataspaceException(e);
            }
        }
        // A value that was never collected, or a null currValue, maps to null.
        return clustersMap.get(currValue);
    }

    public Expression getCondition() {
        return condition;
    }

    public boolean hasCondition() {
        // False both for the default EXPR_TRUE and for a condition cleared to null.
        return condition != null && condition != EXPR_TRUE;
    }

    public void setCondition(Expression e) {
        condition = e;
    }
}
