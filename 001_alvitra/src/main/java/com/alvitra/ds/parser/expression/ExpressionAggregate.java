/*
 * Computes SQL set functions over the rows of a group, keeping all progress in a per-group State
 * object that the caller holds and passes back on each call. Resolution reports the aggregate
 * itself as unresolved and fixes the result type from the argument type. For each row,
 * updateAggregatingValue receives the previous state (null for the first row) and returns the
 * updated one. getAggregatedValue then turns the final state into the result. Rows failing the
 * FILTER condition, null values and repeats under DISTINCT never reach the running values, and
 * SUM, AVG and MEDIAN share the add and divide helpers, which handle intervals and delegate
 * numbers to ExpressionArithmetic.numberArithmetic.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.ArrayListIdentity;
import org.hsqldb.lib.HsqlList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The set functions COUNT, SUM, MIN, MAX, AVG, EVERY, SOME, STDDEV_POP, STDDEV_SAMP, VAR_POP,
 * VAR_SAMP, ARRAY_AGG, GROUP_CONCAT and MEDIAN, with an optional DISTINCT and FILTER condition.
 * The query holds one state per group: updateAggregatingValue adds the value of a row to it and
 * getAggregatedValue gives the result.
 */
public class ExpressionAggregate extends Expression {

    /**
     * When true, each non-null value counts only once per group; the values seen so far are kept
     * in State.distinct.
     */
    boolean    isDistinctAggregate;
    /**
     * Defaults to the shared always-true expression, so updateAggregatingValue can test it without
     * a null check.
     */
    Expression condition = EXPR_TRUE;

    /**
     * The aggregate of the expression; for COUNT(*) the expression is null or an asterisk.
     */
    public ExpressionAggregate(int type, boolean distinct, Expression e) {

        super(type);

        // nodes[0] may be null for COUNT(*); isCountAll and resolveTypes allow for that before
        // reading it.
        nodes               = new Expression[]{ e };
        isDistinctAggregate = distinct;
    }

    /**
     * GROUP_CONCAT with a separator.
     */
    public ExpressionAggregate(int type, boolean distinct, Expression e,
                               Expression separator) {

        super(type);

        // The separator is kept as nodes[1] and is evaluated once, when getAggregatedValue builds
        // the GROUP_CONCAT string, not for each row.
        nodes               = new Expression[]{ e, separator };
        isDistinctAggregate = distinct;
    }

    protected boolean isSelfAggregate() {
        return true;
    }

    /**
     * True for COUNT(*) and for COUNT without an argument; such rows are counted without
     * evaluating anything, so rows with nulls count too.
     */
    private boolean isCountAll() {
        return opType == OpTypes.COUNT
               && (nodes[0] == null || nodes[0].opType == OpTypes.ASTERISK);
    }

    public Expression getCondition() {
        return condition;
    }

    public boolean hasCondition() {
        // Both null and the default always-true condition mean there is no FILTER clause, so
        // getSQL writes none.
        return condition != null && condition != EXPR_TRUE;
    }

    public void setCondition(Expression e) {
        condition = e;
    }

    //------------------------------------------------------------------------------------------------------------------
    // resolution
    //------------------------------------------------------------------------------------------------------------------

    /**
     * The arguments are resolved by the query when it computes the groups; here the condition is
     * checked and the aggregate itself is reported as unresolved, so that the query knows it.
     */
    public HsqlList resolveColumnReferences(Session session,
            RangeVariable[] rangeVarArray, int rangeCount,
            HsqlList unresolvedSet, boolean acceptsSequences) {

        // The condition is resolved against the same ranges with no outer unresolved set, so a
        // column it cannot resolve is reported at once by checkColumnsResolved rather than passed
        // upward.
        HsqlList conditionSet = condition.resolveColumnReferences(session,
            rangeVarArray, rangeCount, null, false);

        if (conditionSet != null) {
            ExpressionColumn.checkColumnsResolved(conditionSet);
        }

        if (unresolvedSet == null) {
            unresolvedSet = new ArrayListIdentity();
        }

        // The aggregate itself, not its argument columns, is added, so the enclosing query finds
        // it among the unresolved expressions and evaluates it per group.
        unresolvedSet.add(this);

        return unresolvedSet;
    }

    public void resolveTypes(Session session, Expression parent) {

        // The separator node is resolved here as well; an asterisk argument has no type to
        // resolve.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null && nodes[i].opType != OpTypes.ASTERISK) {
                nodes[i].resolveTypes(session, this);
            }
        }

        condition.resolveTypes(session, null);

        // COUNT(*) returns before nodes[0] is read, since that node may be null.
        if (isCountAll()) {
            dataType = Type.SQL_BIGINT;

            return;
        }

        // A bare parameter as the argument leaves no type to infer the result from, so it is
        // rejected.
        if (nodes[0].isUnresolvedParam()) {
            throw com.alvitra.ds.error.Error.error(5567);
        }

        Type type = nodes[0].dataType;

        // LOB arguments are refused when DISTINCT is given.
        if (isDistinctAggregate && type != null && type.isLobType()) {
            throw com.alvitra.ds.error.Error.error(5534);
        }

        switch (opType) {

            case OpTypes.COUNT :
                dataType = Type.SQL_BIGINT;
                break;

            case OpTypes.SUM :
                // SUM result: intervals keep their type, approximate numbers become DOUBLE, type
                // code 25 becomes DECIMAL, other non-integral exact types take the type combined
                // for addition, and the remaining integral types become BIGINT.
                checkNumber(type);

                if (type.isIntervalType()) {
                    dataType = type;
                } else if (!type.isExactNumberType()) {
                    dataType = Type.SQL_DOUBLE;
                } else if (type.typeCode == 25) {
                    dataType = Type.SQL_DECIMAL;
                } else if (!type.isIntegralType()) {
                    dataType = type.getCombinedType(session, type, OpTypes.ADD);
                } else {
                    dataType = Type.SQL_BIGINT;
                }
                break;

            case OpTypes.AVG :
            case OpTypes.MEDIAN :
                checkNumber(type);

                // Integral and approximate arguments keep their type, so AVG of an integral column
                // is integral: values 3 and 4 sum to 7, and divide gives 7 / 2 = 3.
                dataType = type.isExactNumberType() && !type.isIntegralType()
                           ? type.getCombinedType(session, type, OpTypes.ADD)
                           : type;
                break;

            case OpTypes.MIN :
            case OpTypes.MAX :
                dataType = type;
                break;

            case OpTypes.EVERY :
            case OpTypes.SOME :
                // A null argument type is allowed; any other non-boolean type is rejected.
                if (type != null && !type.isBooleanType()) {
                    throw com.alvitra.ds.error.Error.error(5563);
                }

                dataType = Type.SQL_BOOLEAN;
                break;

            case OpTypes.STDDEV_POP :
            case OpTypes.STDDEV_SAMP :
            case OpTypes.VAR_POP :
            case OpTypes.VAR_SAMP :
                checkNumber(type);

                dataType = Type.SQL_DOUBLE;
                break;

            case OpTypes.ARRAY_AGG :
                // The element type is the argument type, with the default array cardinality.
                dataType = new ArrayType(type, ArrayType.defaultArrayCardinality);
                break;

            case OpTypes.GROUP_CONCAT :
                dataType = Type.STRING;
                break;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionAggregate");
        }
    }

    /**
     * A null type passes, as does any number or interval type.
     */
    private static void checkNumber(Type type) {

        if (type != null && !type.isNumberType() && !type.isIntervalType()) {
            throw com.alvitra.ds.error.Error.error(5563);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // evaluation
    //------------------------------------------------------------------------------------------------------------------

    /**
     * The state of one group.
     */
    static final class State {

        /**
         * Rows that passed the filter, had a non-null value and were new under DISTINCT; for
         * COUNT(*) every row that passed the filter.
         */
        long            count;
        /**
         * Running sum for SUM and AVG, current extreme for MIN and MAX, running boolean for EVERY
         * and SOME; null until the first value arrives.
         */
        Object          value;
        /**
         * Running sums in double for the variance functions, so the mean and variance come from
         * one pass.
         */
        double          sum;
        double          sumOfSquares;
        /**
         * Created on the first non-null value when DISTINCT is set.
         */
        HashSet<Object> distinct;
        /**
         * Values for ARRAY_AGG, GROUP_CONCAT and MEDIAN in arrival order; stays null if no value
         * was added, which makes those results null.
         */
        List<Object>    list;
    }

    public Object updateAggregatingValue(Session session, Object currValue) {

        // The first row of a group arrives with a null state.
        State state = currValue == null ? new State()
                                        : (State) currValue;

        // A filtered-out row still returns a State, so a group whose rows all fail the filter gets
        // COUNT 0 and null for most other functions.
        if (!condition.testCondition(session)) {
            return state;
        }

        if (isCountAll()) {
            state.count++;

            return state;
        }

        Object value = nodes[0].getValue(session);

        // Nulls are skipped for every function except COUNT(*), so COUNT(x) counts only non-null
        // x.
        if (value == null) {
            return state;
        }

        if (isDistinctAggregate) {
            if (state.distinct == null) {
                state.distinct = new HashSet<Object>();
            }

            // Java arrays compare by identity, so array values are wrapped as lists, which compare
            // element by element; two equal arrays then count once.
            Object key = value instanceof Object[] ? Arrays.asList((Object[]) value)
                                                   : value;

            // A repeated value leaves the whole state unchanged, including the count.
            if (!state.distinct.add(key)) {
                return state;
            }
        }

        state.count++;

        Type type = nodes[0].dataType;

        switch (opType) {

            case OpTypes.COUNT :
                break;

            case OpTypes.SUM :
            case OpTypes.AVG : {
                // Values are converted to the accumulating type first: for SUM over INTEGER the
                // result is BIGINT, so adding 2000000000 twice gives a Long 4000000000 instead of
                // an Integer overflow error in numberArithmetic.
                Object converted = type == null || type == dataType || type.isIntervalType()
                                   ? value
                                   : sumType().convertToType(session, value, type);

                // The first value starts the sum; later values go through add, which handles both
                // interval classes and plain numbers.
                state.value = state.value == null ? converted
                                                  : add(state.value, converted);
                break;
            }
            case OpTypes.MIN :
                // A strictly smaller value replaces the minimum, so among equal values the first
                // one seen is kept.
                if (state.value == null
                        || compare(session, value, state.value) < 0) {
                    state.value = value;
                }
                break;

            case OpTypes.MAX :
                if (state.value == null
                        || compare(session, value, state.value) > 0) {
                    state.value = value;
                }
                break;

            case OpTypes.EVERY :
                // Runs a logical AND over the boolean values, starting from the first value.
                state.value = state.value == null ? value
                                                  : Boolean.valueOf(((Boolean) state.value).booleanValue()
                                                                    && ((Boolean) value).booleanValue());
                break;

            case OpTypes.SOME :
                // Runs a logical OR over the boolean values, starting from the first value.
                state.value = state.value == null ? value
                                                  : Boolean.valueOf(((Boolean) state.value).booleanValue()
                                                                    || ((Boolean) value).booleanValue());
                break;

            case OpTypes.STDDEV_POP :
            case OpTypes.STDDEV_SAMP :
            case OpTypes.VAR_POP :
            case OpTypes.VAR_SAMP : {
                // The value is read as a double, so the sum and the sum of squares accumulate in
                // floating point.
                double d = ((Number) value).doubleValue();

                state.sum          += d;
                state.sumOfSquares += d * d;
                break;
            }
            case OpTypes.ARRAY_AGG :
            case OpTypes.GROUP_CONCAT :
            case OpTypes.MEDIAN :
                if (state.list == null) {
                    state.list = new ArrayList<Object>();
                }

                // Values are stored as read, unconverted; MEDIAN sorts them and GROUP_CONCAT
                // renders them only when the result is built.
                state.list.add(value);
                break;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionAggregate");
        }

        return state;
    }

    public Object getAggregatedValue(Session session, Object currValue) {

        // A group with no state gets an empty one, so COUNT gives 0 and the value-based results
        // give null.
        State state = currValue == null ? new State()
                                        : (State) currValue;

        switch (opType) {

            case OpTypes.COUNT :
                return Long.valueOf(state.count);

            case OpTypes.SUM :
                // No counted value leaves the sum null, so SUM over an empty group is null, not
                // zero.
                return state.value;

            case OpTypes.AVG : {
                // Zero counted rows give null instead of dividing by zero.
                if (state.count == 0) {
                    return null;
                }

                return divide(state.value, state.count);
            }
            case OpTypes.MIN :
            case OpTypes.MAX :
            case OpTypes.EVERY :
            case OpTypes.SOME :
                return state.value;

            case OpTypes.STDDEV_POP :
            case OpTypes.STDDEV_SAMP :
            case OpTypes.VAR_POP :
            case OpTypes.VAR_SAMP : {
                boolean sample = opType == OpTypes.STDDEV_SAMP
                                 || opType == OpTypes.VAR_SAMP;
                long    n      = state.count;

                // The sample forms divide by n - 1, so they need two values; one value gives null
                // for them but 0 for the population forms.
                if (n == 0 || (sample && n == 1)) {
                    return null;
                }

                double mean     = state.sum / n;
                // Example values 1, 2, 3: sum 6, sumOfSquares 14, n 3, mean 2, 14 - 12 = 2, so
                // VAR_POP 2/3, VAR_SAMP 2/2 = 1, STDDEV_SAMP 1.
                double variance = (state.sumOfSquares - n * mean * mean)
                                  / (sample ? n - 1
                                            : n);

                // Rounding in the one-pass formula can make the variance of nearly equal values
                // slightly negative; clamping to 0 keeps Math.sqrt from giving NaN.
                if (variance < 0) {
                    variance = 0;
                }

                return Double.valueOf(opType == OpTypes.STDDEV_POP
                                      || opType == OpTypes.STDDEV_SAMP
                                      ? Math.sqrt(variance)
                                      : variance);
            }
            case OpTypes.ARRAY_AGG :
                // toArray returns a new Object[] holding the values in arrival order.
                return state.list == null ? null
                                          : state.list.toArray();

            case OpTypes.GROUP_CONCAT : {
                if (state.list == null) {
                    return null;
                }

                // The default separator is a comma; a null separator value keeps it.
                String separator = ",";

                if (nodes.length > 1 && nodes[1] != null) {
                    Object s = nodes[1].getValue(session);

                    if (s != null) {
                        separator = s.toString();
                    }
                }

                StringBuilder sb   = new StringBuilder();
                Type          type = nodes[0].dataType;

                for (int i = 0; i < state.list.size(); i++) {
                    if (i > 0) {
                        sb.append(separator);
                    }

                    Object value = state.list.get(i);

                    // Each value is rendered through the argument type's string form, or
                    // String.valueOf when the argument has no type.
                    sb.append(type == null ? String.valueOf(value)
                                           : type.convertToString(value));
                }

                return sb.toString();
            }
            case OpTypes.MEDIAN : {
                if (state.list == null) {
                    return null;
                }

                final Type type = nodes[0].dataType;

                // The list is sorted in place with the argument type's ordering, at result time
                // rather than per row.
                state.list.sort((a, b) -> type.compare(session, a, b));

                int    size   = state.list.size();
                // For odd sizes this is the exact middle, index 2 of 5; for even sizes it is the
                // upper of the two middle values, index 2 of 4.
                Object middle = state.list.get(size / 2);

                if (size % 2 == 1) {
                    return dataType.convertToType(session, middle, type);
                }

                Object lower = dataType.convertToType(session,
                                                      state.list.get(size / 2 - 1),
                                                      type);

                middle = dataType.convertToType(session, middle, type);

                // Example: sorted 1, 3, 5, 8 gives lower 3 and middle 5, sum 8, and divide by 2
                // gives 4.
                return divide(add(lower, middle), 2);
            }
            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionAggregate");
        }
    }

    /**
     * SUM accumulates in its result type; AVG accumulates integral values in BIGINT and others in
     * its result type.
     */
    private Type sumType() {
        return opType == OpTypes.SUM ? dataType
                                     : dataType.isIntegralType() ? Type.SQL_BIGINT
                                                                 : dataType;
    }

    private int compare(Session session, Object a, Object b) {

        Type type = nodes[0].dataType;

        // Without an argument type the values fall back to the generic object comparison.
        return type == null ? ExpressionLogical.compareObjects(a, b)
                            : type.compare(session, a, b);
    }

    private static Object add(Object a, Object b) {

        if (a instanceof com.alvitra.ds.types.IntervalSecondData) {
            com.alvitra.ds.types.IntervalSecondData x =
                (com.alvitra.ds.types.IntervalSecondData) a;
            com.alvitra.ds.types.IntervalSecondData y =
                (com.alvitra.ds.types.IntervalSecondData) b;
            // Nanoseconds are added as long and the overflow carried into seconds: 1 s 700000000
            // ns plus 2 s 500000000 ns gives 1200000000 ns, so 4 s 200000000 ns.
            long nanos = x.getNanos() + (long) y.getNanos();

            return new com.alvitra.ds.types.IntervalSecondData(
                x.getSeconds() + y.getSeconds() + nanos / 1000000000L,
                (int) (nanos % 1000000000L));
        }

        if (a instanceof com.alvitra.ds.types.IntervalMonthData) {
            return new com.alvitra.ds.types.IntervalMonthData(
                ((com.alvitra.ds.types.IntervalMonthData) a).getMonths()
                + ((com.alvitra.ds.types.IntervalMonthData) b).getMonths());
        }

        // numberArithmetic needs both values of a matching class; an Integer and Long pair falls
        // to its double branch.
        return ExpressionArithmetic.numberArithmetic(OpTypes.ADD, a, b, 0);
    }

    /**
     * The sum divided by a count, in the type of the result.
     */
    private Object divide(Object sum, long count) {

        if (sum instanceof Long) {
            // Integer division truncates: a sum of 7 over 2 rows gives 3.
            long value = ((Long) sum).longValue() / count;

            // The Long is kept only when the result type code is 25; otherwise it is narrowed to
            // Integer.
            return dataType.typeCode == 25 ? (Object) Long.valueOf(value)
                                           : (Object) Integer.valueOf((int) value);
        }

        if (sum instanceof Integer) {
            return Integer.valueOf((int) (((Integer) sum).intValue() / count));
        }

        if (sum instanceof BigDecimal) {
            BigDecimal value = (BigDecimal) sum;

            // The scale is at least 10 with half-up rounding: 10 divided by 3 gives 3.3333333333.
            return value.divide(BigDecimal.valueOf(count),
                                Math.max(value.scale(), 10), RoundingMode.HALF_UP);
        }

        if (sum instanceof Number) {
            // Other numbers, such as Double, are divided as doubles.
            return Double.valueOf(((Number) sum).doubleValue() / count);
        }

        if (sum instanceof com.alvitra.ds.types.IntervalSecondData) {
            com.alvitra.ds.types.IntervalSecondData x =
                (com.alvitra.ds.types.IntervalSecondData) sum;
            // The interval is turned into total nanoseconds, divided and split again: 10 s over 4
            // rows gives 2 s 500000000 ns.
            long nanos = (x.getSeconds() * 1000000000L + x.getNanos()) / count;

            return new com.alvitra.ds.types.IntervalSecondData(nanos / 1000000000L,
                    (int) (nanos % 1000000000L));
        }

        if (sum instanceof com.alvitra.ds.types.IntervalMonthData) {
            // Months use integer division: 7 months over 2 rows gives 3 months.
            return new com.alvitra.ds.types.IntervalMonthData(
                ((com.alvitra.ds.types.IntervalMonthData) sum).getMonths() / count);
        }

        throw com.alvitra.ds.error.Error.error(5563);
    }

    public boolean equals(Expression other) {

        if (!(other instanceof ExpressionAggregate)) {
            return false;
        }

        ExpressionAggregate o = (ExpressionAggregate) other;

        // The operation, DISTINCT and filter must all match before the arguments are compared.
        if (opType != o.opType || isDistinctAggregate != o.isDistinctAggregate
                || !condition.equals(o.condition)) {
            return false;
        }

        // One COUNT(*) may hold a null argument and another an asterisk, so both are matched here
        // instead of by comparing nodes.
        if (isCountAll()) {
            return o.isCountAll();
        }

        return super.equals(other);
    }

    //------------------------------------------------------------------------------------------------------------------
    // SQL and descriptions
    //------------------------------------------------------------------------------------------------------------------

    public String getSQL() {

        // Produces text such as SUM(DISTINCT x) FILTER (WHERE y > 0) or GROUP_CONCAT(x SEPARATOR
        // ';').
        StringBuilder sb = new StringBuilder(64);

        sb.append(getOperationName()).append('(');

        if (isDistinctAggregate) {
            sb.append("DISTINCT ");
        }

        if (isCountAll()) {
            sb.append('*');
        } else {
            sb.append(nodes[0].getSQL());

            if (nodes.length > 1 && nodes[1] != null) {
                sb.append(" SEPARATOR ").append(nodes[1].getSQL());
            }
        }

        sb.append(')');

        if (hasCondition()) {
            sb.append(" FILTER (WHERE ").append(condition.getSQL()).append(')');
        }

        return sb.toString();
    }

    String getOperationName() {

        switch (opType) {

            case OpTypes.COUNT :
                return "COUNT";

            case OpTypes.SUM :
                return "SUM";

            case OpTypes.MIN :
                return "MIN";

            case OpTypes.MAX :
                return "MAX";

            case OpTypes.AVG :
                return "AVG";

            case OpTypes.EVERY :
                return "EVERY";

            case OpTypes.SOME :
                return "SOME";

            case OpTypes.STDDEV_POP :
                return "STDDEV_POP";

            case OpTypes.STDDEV_SAMP :
                return "STDDEV_SAMP";

            case OpTypes.VAR_POP :
                return "VAR_POP";

            case OpTypes.VAR_SAMP :
                return "VAR_SAMP";

            case OpTypes.ARRAY_AGG :
                return "ARRAY_AGG";

            case OpTypes.GROUP_CONCAT :
                return "GROUP_CONCAT";

            case OpTypes.MEDIAN :
                return "MEDIAN";

            default :
                return super.getOperationName();
        }
    }
}
