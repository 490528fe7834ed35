/*
 * Tests whether two values, each flattened into a list of items, match at the level an AspectJoin
 * gives. getValue unwraps both operands and settles nulls first. It then flattens each side with
 * toValues, and matches counts how many right items have an equal item on the left according to
 * FacetAspectJoinUtils.compareFacetValues. That count is turned into the result for the level. The
 * constructor sets equality mode, and the class renders its own SQL and descriptions instead of
 * using the comparison and type resolution of ExpressionLogical.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A binary logical operation that determines whether two aspects sets match at the match level
 * given by its {@link AspectJoin}: all the right values are on the left, the two sets are equal,
 * they share any value, no value, or at least a given number of values.
 */
public class ExpressionLogicalAspect extends ExpressionLogical {

    /**
     * Immutable join settings: the match level and the minimum match count, which only DEGREE
     * uses.
     */
    public static class AspectJoin {

        private final FacetAspectJoinUtils.MatchLevel matchLevel;
        private final int                             degree;

        public AspectJoin(FacetAspectJoinUtils.MatchLevel matchLevel, int degree) {
            this.matchLevel = matchLevel;
            this.degree     = degree;
        }

        public FacetAspectJoinUtils.MatchLevel getMatchLevel() {
            return matchLevel;
        }

        public int getDegree() {
            return degree;
        }

        /**
         * Renders the level in lower case, with the degree only for DEGREE, e.g. "(degree 3)".
         */
        public String getSQL() {
            // The level name is lowercased, so DEGREE with 3 renders "(degree 3)" and ANY renders
            // "(any)".
            return "(" + matchLevel.name().toLowerCase()
                   + (matchLevel == FacetAspectJoinUtils.MatchLevel.DEGREE
                      ? " " + degree
                      : "") + ")";
        }
    }

    private final AspectJoin aspectJoin;

    public ExpressionLogicalAspect(Expression left, Expression right,
                                   AspectJoin aspectJoin) {

        // The single-argument parent constructor sets only the operation, so nodes are filled in
        // here.
        super(OpTypes.ASPECT_JOIN);

        this.aspectJoin = aspectJoin;
        nodes           = new Expression[]{ left, right };
        dataType        = Type.SQL_BOOLEAN;

        setEqualityMode();
    }

    /**
     * Only the children are resolved; no comparisonType is derived, since getValue does its own
     * matching.
     */
    public void resolveTypes(Session session, Expression parent) {

        for (int i = 0; i < nodes.length; i++) {
            nodes[i].resolveTypes(session, this);
        }

        dataType = Type.SQL_BOOLEAN;
    }

    /**
     * Two nulls match; a single null never does.
     */
    public Object getValue(Session session) {

        Object left  = OtherTypeWrapper.unwrap(nodes[0].getValue(session));
        Object right = OtherTypeWrapper.unwrap(nodes[1].getValue(session));

        // Unlike SQL comparisons the result is never unknown: two nulls give TRUE and one null
        // gives FALSE.
        if (left == null && right == null) {
            return Boolean.TRUE;
        }

        if (left == null || right == null) {
            return Boolean.FALSE;
        }

        return Boolean.valueOf(matches(toValues(left), toValues(right)));
    }

    /**
     * The values of an aspects set: the elements of a collection or array, the keys of facets,
     * or a single value.
     */
    private static List<Object> toValues(Object value) {

        List<Object> list = new ArrayList<Object>();

        // For a Map only the keys are compared and the values are ignored.
        if (value instanceof Map) {
            list.addAll(((Map<?, ?>) value).keySet());
        } else if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                list.add(o);
            }
        } else {
            list.add(value);
        }

        return list;
    }

    private static boolean contains(List<Object> list, Object value) {

        for (Object o : list) {
            if (FacetAspectJoinUtils.compareFacetValues(o, value)) {
                return true;
            }
        }

        return false;
    }

    private boolean matches(List<Object> left, List<Object> right) {

        // found counts right items that have a match on the left, so duplicates on the right count
        // each time: right [a, a] against left [a] gives 2.
        int found = 0;

        for (Object value : right) {
            if (contains(left, value)) {
                found++;
            }
        }

        switch (aspectJoin.matchLevel) {

            case ALL :
                // ALL: every right item is found on the left, which is also TRUE for an empty
                // right list.
                return found == right.size();

            case EQ : {
                // EQ adds the reverse check that every left item is on the right; multiplicity is
                // ignored, so [a, a] and [a] are equal.
                if (found != right.size()) {
                    return false;
                }

                for (Object value : left) {
                    if (!contains(right, value)) {
                        return false;
                    }
                }

                return true;
            }
            case ANY :
                return found > 0;

            case NONE :
                return found == 0;

            case DEGREE :
                // DEGREE needs at least degree matches: with degree 2, three found items give
                // TRUE.
                return found >= aspectJoin.degree;

            default :
                return false;
        }
    }

    public String getSQL() {

        StringBuilder builder = new StringBuilder();

        // Rendered as "left,right (level)", for example "a,b (any)".
        builder.append(getContextSQL(nodes[0])).append(",");
        builder.append(getContextSQL(nodes[1]));
        builder.append(' ').append(aspectJoin.getSQL());

        return builder.toString();
    }

    public Map<String, Object> describeJson(Session session) {

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        result.put("opType", "ASPECT JOIN");
        result.put("argLeft", nodes[0].describeJson(session));
        result.put("argRight", nodes[1].describeJson(session));

        return result;
    }

    public String describe(Session session, int blanks) {

        StringBuilder builder = new StringBuilder();

        builder.append('\n');

        for (int i = 0; i < blanks; i++) {
            builder.append(' ');
        }

        // The join settings follow the fixed "ASPECT JOIN" label, and both children are described
        // one space deeper.
        builder.append("ASPECT JOIN ").append(aspectJoin.getSQL());
        builder.append(" arg_left=[");
        builder.append(nodes[0].describe(session, blanks + 1));
        builder.append("] arg_right=[");
        builder.append(nodes[1].describe(session, blanks + 1));
        builder.append(']');

        return builder.toString();
    }
}
