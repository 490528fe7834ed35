package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.types.OtherTypeWrapper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

/**
 * What facet and aspect joins match on and at which level, and how they compare values.
 */
public class FacetAspectJoinUtils {

    /**
     * What is compared: the keys of the facets, or their values.
     */
    public enum MatchOn {

        KEYS("keys"),
        VALUES("values"),
        VALUES_IGNORE_CASE("values ignore case");

        private final String syntax;

        MatchOn(String syntax) {
            this.syntax = syntax;
        }

        public String getSyntax() {
            return syntax;
        }

        /**
         * The match the text starts with; the longest syntax is tried first.
         */
        public static MatchOn parse(String sql) {

            MatchOn found = null;

            for (MatchOn matchOn : values()) {
                if (sql.startsWith(matchOn.syntax)
                        && (found == null
                            || matchOn.syntax.length() > found.syntax.length())) {
                    found = matchOn;
                }
            }

            if (found == null) {
                throw new DataspaceException("Invalid join match syntax: " + sql
                                             + ". Should start with one of "
                                             + Arrays.toString(values()));
            }

            return found;
        }
    }

    /**
     * How many of the right keys or values must be found on the left: all, exactly all, any,
     * none, or at least a given number.
     */
    public enum MatchLevel {
        ALL, EQ, ANY, NONE, DEGREE
    }

    /**
     * True when the two facet values are equal: numbers by value, arrays element by element.
     */
    public static boolean compareFacetValues(Object left, Object right) {
        return compareValues(left, right, false) == 0;
    }

    /**
     * The comparator of facet values for the match: 0 for equal values.
     */
    public static Comparator<Object> createValuesComparator(MatchOn matchOn) {

        final boolean ignoreCase = matchOn == MatchOn.VALUES_IGNORE_CASE;

        return (left, right) -> compareValues(left, right, ignoreCase);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValues(Object left, Object right,
                                     boolean ignoreCase) {

        left  = OtherTypeWrapper.unwrap(left);
        right = OtherTypeWrapper.unwrap(right);

        if (left == null || right == null) {
            return left == right ? 0
                                 : left == null ? -1
                                                : 1;
        }

        if (left instanceof Number && right instanceof Number) {
            try {
                return new BigDecimal(left.toString()).compareTo(
                    new BigDecimal(right.toString()));
            } catch (NumberFormatException e) {

                // NaN and infinities
                return Double.compare(((Number) left).doubleValue(),
                                      ((Number) right).doubleValue());
            }
        }

        if (left instanceof CharSequence && right instanceof CharSequence) {
            String a = left.toString();
            String b = right.toString();

            return ignoreCase ? a.compareToIgnoreCase(b)
                              : a.compareTo(b);
        }

        if (left instanceof Object[] && right instanceof Object[]) {
            return Arrays.deepEquals((Object[]) left, (Object[]) right) ? 0
                                                                        : 1;
        }

        if (left.getClass() == right.getClass() && left instanceof Comparable) {
            return ((Comparable) left).compareTo(right);
        }

        return left.equals(right) ? 0
                                  : 1;
    }
}
