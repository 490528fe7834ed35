/*
 * Represents SQL conditions as a tree of expression nodes whose value is TRUE, FALSE or null. The
 * constructors fix the operation and its operands. resolveTypes types any untyped parameters and
 * stores comparisonType, plus constantLike when the LIKE pattern is a constant; getValue later
 * reads these. getValue dispatches on opType. Scalar comparisons go through compareValues and row
 * comparisons through compareRows, both converting operands to a common type from
 * comparisonType(Type, Type). IN, ANY and ALL share testQuantified, and LIKE runs the nested
 * matcher. getSQL, getOperationName, describe and describeJson render the same tree as text or
 * maps.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A condition: comparison, AND, OR, NOT, IS NULL, IN, LIKE, EXISTS, UNIQUE, OVERLAPS, NOT DISTINCT
 * and the quantified comparisons ANY and ALL. The value is Boolean.TRUE, Boolean.FALSE or null
 * (unknown), by the three-valued logic of SQL.
 */
public class ExpressionLogical extends Expression {

    /**
     * The type both operands of a comparison are converted to.
     */
    Type comparisonType;

    /**
     * Set when the operands are compared for an equality join.
     */
    boolean isEqualityMode;

    /**
     * For LIKE: the pattern compiled once when it is a constant.
     */
    private LikeMatcher constantLike;

    /**
     * The TRUE or FALSE constant.
     */
    ExpressionLogical(boolean b) {

        // A constant carries its result in valueData, so resolveTypes and getValue return early
        // for VALUE without touching nodes.
        super(OpTypes.VALUE);

        dataType  = Type.SQL_BOOLEAN;
        valueData = b ? Boolean.TRUE
                      : Boolean.FALSE;
    }

    /**
     * A condition of the given type whose nodes are set by the subclass.
     */
    public ExpressionLogical(int type) {

        super(type);

        dataType = Type.SQL_BOOLEAN;
    }

    /**
     * Equality of the two operands.
     */
    public ExpressionLogical(Expression left, Expression right) {
        // Delegates to the binary constructor with EQUAL as the operation.
        this(OpTypes.EQUAL, left, right);
    }

    /**
     * A binary condition.
     */
    public ExpressionLogical(int type, Expression left, Expression right) {

        super(type);

        nodes    = new Expression[]{ left, right };
        dataType = Type.SQL_BOOLEAN;
    }

    /**
     * A unary condition: NOT, IS NULL, EXISTS or UNIQUE.
     */
    public ExpressionLogical(int type, Expression e) {

        super(type);

        nodes    = new Expression[]{ e };
        dataType = Type.SQL_BOOLEAN;
    }

    /**
     * A quantified comparison (ANY, ALL): exprSubType is the comparison, right a subquery or a
     * value list.
     */
    public ExpressionLogical(int type, int comparison, Expression left,
                             Expression right) {

        this(type, left, right);

        // exprSubType holds the comparison (EQUAL, GREATER and so on) that testQuantified applies
        // to each right-hand value and that getSQL prints before ANY or ALL.
        exprSubType = comparison;
    }

    /**
     * LIKE with an optional escape character.
     */
    public ExpressionLogical(Expression left, Expression pattern,
                             Expression escape) {

        super(OpTypes.LIKE);

        // nodes has length 2 without an escape and 3 with one; testLike and getSQL test
        // nodes.length > 2 for the escape, and resolveTypes caches a constant pattern only when
        // the length is 2.
        nodes    = escape == null ? new Expression[]{ left, pattern }
                                  : new Expression[]{ left, pattern, escape };
        dataType = Type.SQL_BOOLEAN;
    }

    /**
     * Marks the comparison as an equality of two values that joins two ranges.
     */
    public void setEqualityMode() {
        // Within this class the flag only changes getOperationName, which then reports "EQUAL
        // (JOIN)".
        isEqualityMode = true;
    }

    /**
     * Combines two conditions with AND; either may be null or TRUE.
     */
    public static Expression andExpressions(Expression a, Expression b) {

        // The test against EXPR_TRUE is by identity, so only that instance is dropped;
        // andExpressions(null, x) returns x and andExpressions(null, null) returns null.
        if (a == null || a == EXPR_TRUE) {
            return b;
        }

        if (b == null || b == EXPR_TRUE) {
            return a;
        }

        return new ExpressionLogical(OpTypes.AND, a, b);
    }

    //------------------------------------------------------------------------------------------------------------------
    // resolution
    //------------------------------------------------------------------------------------------------------------------

    public void resolveTypes(Session session, Expression parent) {

        if (opType == OpTypes.VALUE) {
            return;
        }

        // Children resolve first so their dataType is known before this node derives comparison
        // types from them.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].resolveTypes(session, this);
            }
        }

        dataType = Type.SQL_BOOLEAN;

        switch (opType) {

            case OpTypes.EQUAL :
            case OpTypes.GREATER_EQUAL :
            case OpTypes.GREATER :
            case OpTypes.SMALLER :
            case OpTypes.SMALLER_EQUAL :
            case OpTypes.NOT_EQUAL :
            case OpTypes.NOT_DISTINCT :
                // NOT_DISTINCT uses the same common-type rules as the ordinary comparisons.
                resolveComparisonTypes(session, nodes[0], nodes[1]);
                break;

            case OpTypes.AND :
            case OpTypes.OR :
            case OpTypes.NOT :
                // An untyped parameter under AND, OR or NOT becomes boolean; a typed operand that
                // is not boolean raises error 5568.
                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i].isUnresolvedParam()) {
                        nodes[i].dataType = Type.SQL_BOOLEAN;
                    } else if (nodes[i].dataType != null
                               && !nodes[i].dataType.isBooleanType()) {
                        throw com.alvitra.ds.error.Error.error(5568);
                    }
                }
                break;

            case OpTypes.IS_NULL :
                // A lone parameter in IS NULL has no other operand to take a type from, so it is
                // rejected with 5567.
                if (nodes[0].isUnresolvedParam()) {
                    throw com.alvitra.ds.error.Error.error(5567);
                }
                break;

            case OpTypes.LIKE :
                // Untyped parameters in the value, pattern or escape position are typed VARCHAR.
                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i].isUnresolvedParam()) {
                        nodes[i].dataType = Type.SQL_VARCHAR;
                    }
                }

                // A constant pattern without escape is compiled once here; a null constant leaves
                // constantLike null, so testLike reads the pattern on each call and returns null.
                if (nodes[1].isConstant() && nodes.length == 2) {
                    Object pattern = nodes[1].getValue(session);

                    constantLike = pattern == null ? null
                                                   : new LikeMatcher(pattern.toString(), null);
                }
                break;

            case OpTypes.IN :
            case OpTypes.ALL_QUANTIFIED :
            case OpTypes.ANY_QUANTIFIED :
                // IN, ANY and ALL fold the left type with every right-hand type into one
                // comparisonType.
                resolveListTypes(session);
                break;

            default :
                break;
        }
    }

    private void resolveComparisonTypes(Session session, Expression left,
                                        Expression right) {

        // With both sides untyped there is no type to copy, so error 5567 is raised.
        if (left.isUnresolvedParam() && right.isUnresolvedParam()) {
            throw com.alvitra.ds.error.Error.error(5567);
        }

        // An untyped side takes the other side's type: in "? = col" with col INTEGER, the
        // parameter becomes INTEGER.
        if (left.isUnresolvedParam()) {
            left.dataType = right.dataType;
        } else if (right.isUnresolvedParam()) {
            right.dataType = left.dataType;
        }

        // Cached for compareValues so that getValue need not derive the type for each row.
        comparisonType = comparisonType(left.dataType, right.dataType);
    }

    private void resolveListTypes(Session session) {

        Expression left  = nodes[0];
        Expression right = nodes[1];
        Type       type  = left.dataType;

        if (right.opType == OpTypes.VALUELIST || right.opType == OpTypes.ROW) {
            // Each list element is folded into the running type; an untyped element takes left's
            // original dataType, which may itself be null.
            for (int i = 0; i < right.nodes.length; i++) {
                Expression e = right.nodes[i];

                if (e.isUnresolvedParam()) {
                    e.dataType = left.dataType;
                }

                type = comparisonType(type, e.dataType);
            }
        } else if (right.subQuery != null) {
            // Only the first column of the subquery counts; with no column types the left type is
            // kept.
            Type[] types = right.subQuery.queryExpression.getColumnTypes();

            if (types.length > 0) {
                type = comparisonType(type, types[0]);
            }
        } else {
            // Any other right operand, such as a single value or a collection-valued expression,
            // contributes its own dataType.
            type = comparisonType(type, right.dataType);
        }

        // An untyped left operand receives the combined type. This runs after the loop, so
        // elements copied left's type as it was before.
        if (left.isUnresolvedParam()) {
            left.dataType = type;
        }

        comparisonType = type;
    }

    /**
     * The common type of two compared values. Values that have no common type are compared as
     * they are, by the type of the left operand.
     */
    static Type comparisonType(Type a, Type b) {

        // Null or SQL_ALL_TYPES counts as unknown and the other type wins. When both are unknown
        // the result may be null, and compareValues then falls back to compareObjects.
        if (a == null || a == Type.SQL_ALL_TYPES) {
            return b;
        }

        if (b == null || b == Type.SQL_ALL_TYPES) {
            return a;
        }

        // An object type is taken as is without aggregation; when both are object types, a wins.
        if (a.isObjectType() || b.isObjectType()) {
            return a.isObjectType() ? a
                                    : b;
        }

        // A RuntimeException from getAggregateType becomes error 5562 naming both types, so
        // incompatible operands fail here rather than being compared.
        try {
            return a.getAggregateType(b);
        } catch (RuntimeException e) {
            throw com.alvitra.ds.error.Error.error(5562,
                    a.getNameString() + ", " + b.getNameString());
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // evaluation
    //------------------------------------------------------------------------------------------------------------------

    public Object getValue(Session session) {

        switch (opType) {

            case OpTypes.VALUE :
                return valueData;

            case OpTypes.AND : {
                // A FALSE on either side decides even when the other is unknown: null AND FALSE is
                // FALSE, null AND TRUE is null. The right side is not evaluated when the left is
                // FALSE.
                Object a = nodes[0].getValue(session);

                if (Boolean.FALSE.equals(a)) {
                    return Boolean.FALSE;
                }

                Object b = nodes[1].getValue(session);

                if (Boolean.FALSE.equals(b)) {
                    return Boolean.FALSE;
                }

                return a == null || b == null ? null
                                              : Boolean.TRUE;
            }
            case OpTypes.OR : {
                // Mirrors AND with TRUE deciding: null OR TRUE is TRUE, null OR FALSE is null, and
                // a TRUE left skips the right side.
                Object a = nodes[0].getValue(session);

                if (Boolean.TRUE.equals(a)) {
                    return Boolean.TRUE;
                }

                Object b = nodes[1].getValue(session);

                if (Boolean.TRUE.equals(b)) {
                    return Boolean.TRUE;
                }

                return a == null || b == null ? null
                                              : Boolean.FALSE;
            }
            case OpTypes.NOT : {
                Object a = nodes[0].getValue(session);

                // Unknown stays unknown under NOT; otherwise the Boolean is inverted.
                return a == null ? null
                                 : Boolean.valueOf(!((Boolean) a).booleanValue());
            }
            case OpTypes.IS_NULL : {
                // A row IS NULL is TRUE only when every field is null, so (1, null) IS NULL is
                // FALSE; an empty row gives TRUE.
                if (nodes[0].getDegree() > 1) {
                    Object[] row = nodes[0].getRowValue(session);

                    for (int i = 0; i < row.length; i++) {
                        if (row[i] != null) {
                            return Boolean.FALSE;
                        }
                    }

                    return Boolean.TRUE;
                }

                return nodes[0].getValue(session) == null ? Boolean.TRUE
                                                          : Boolean.FALSE;
            }
            case OpTypes.EQUAL :
            case OpTypes.GREATER_EQUAL :
            case OpTypes.GREATER :
            case OpTypes.SMALLER :
            case OpTypes.SMALLER_EQUAL :
            case OpTypes.NOT_EQUAL : {
                // Operands of degree above one are compared field by field with the field types of
                // each side.
                if (nodes[0].getDegree() > 1) {
                    return compareRows(session, opType,
                                       nodes[0].getRowValue(session),
                                       nodes[1].getRowValue(session),
                                       nodes[0].getNodeDataTypes(),
                                       nodes[1].getNodeDataTypes());
                }

                // A null left returns unknown before the right operand is evaluated.
                Object a = nodes[0].getValue(session);

                if (a == null) {
                    return null;
                }

                Object b = nodes[1].getValue(session);

                if (b == null) {
                    return null;
                }

                return compareValues(session, opType, a, b,
                                     nodes[0].dataType, nodes[1].dataType);
            }
            case OpTypes.NOT_DISTINCT : {
                Object a = nodes[0].getValue(session);
                Object b = nodes[1].getValue(session);

                // Two nulls are equal and one null is unequal: null vs null is TRUE and null vs 5
                // is FALSE, never unknown.
                if (a == null || b == null) {
                    return a == b ? Boolean.TRUE
                                  : Boolean.FALSE;
                }

                return compareValues(session, OpTypes.EQUAL, a, b,
                                     nodes[0].dataType, nodes[1].dataType);
            }
            case OpTypes.LIKE :
                return testLike(session);

            case OpTypes.IN :
                // IN is evaluated as = ANY.
                return testQuantified(session, OpTypes.EQUAL, false);

            case OpTypes.ANY_QUANTIFIED :
                return testQuantified(session, exprSubType, false);

            case OpTypes.ALL_QUANTIFIED :
                return testQuantified(session, exprSubType, true);

            case OpTypes.EXISTS :
                // EXISTS depends only on whether the subquery returns any row, so it is never
                // unknown.
                return nodes[0].subQuery.getRows(session).isEmpty()
                       ? Boolean.FALSE
                       : Boolean.TRUE;

            case OpTypes.UNIQUE :
                return testUnique(session);

            case OpTypes.OVERLAPS :
                return testOverlaps(session);

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionLogical");
        }
    }

    /**
     * Compares two non-null values by the comparison type and returns the result of the
     * comparison operation.
     */
    Boolean compareValues(Session session, int operation, Object a, Object b,
                          Type aType, Type bType) {

        // Uses the type cached by resolveTypes and derives it per call when that was not set.
        Type type = comparisonType;

        if (type == null) {
            type = comparisonType(aType, bType);
        }

        int result;

        if (type == null) {
            result = compareObjects(a, b);
        } else {
            // Each operand is converted only when its type is known and differs from the common
            // type, so both reach type.compare in the same representation.
            if (aType != null && aType != type) {
                a = type.convertToType(session, a, aType);
            }

            if (bType != null && bType != type) {
                b = type.convertToType(session, b, bType);
            }

            // type.compare returns a negative, zero or positive number, which testResult maps to
            // the operation's outcome.
            result = type.compare(session, a, b);
        }

        return Boolean.valueOf(testResult(operation, result));
    }

    /**
     * Compares values of unknown type: comparables of the same class by their order, others by
     * equality only.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compareObjects(Object a, Object b) {

        // Wrapped values are unwrapped so their contents are compared.
        a = OtherTypeWrapper.unwrap(a);
        b = OtherTypeWrapper.unwrap(b);

        // Values of the same Comparable class are compared in their natural order.
        if (a instanceof Comparable && b != null
                && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }

        // Numbers of different classes are compared as doubles: Integer 2 against Long 3 gives -1.
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(),
                                  ((Number) b).doubleValue());
        }

        // Anything else supports equality only: unequal values yield 1, so NOT_EQUAL, GREATER and
        // GREATER_EQUAL hold while SMALLER and SMALLER_EQUAL fail.
        return a.equals(b) ? 0
                           : 1;
    }

    /**
     * Maps the sign of a comparison result to the six comparison operations; for example -4 with
     * SMALLER is true. Any other operation raises runtime error 201.
     */
    static boolean testResult(int operation, int result) {

        switch (operation) {

            case OpTypes.EQUAL :
                return result == 0;

            case OpTypes.NOT_EQUAL :
                return result != 0;

            case OpTypes.GREATER :
                return result > 0;

            case OpTypes.GREATER_EQUAL :
                return result >= 0;

            case OpTypes.SMALLER :
                return result < 0;

            case OpTypes.SMALLER_EQUAL :
                return result <= 0;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionLogical");
        }
    }

    /**
     * Compares two rows value by value: equality needs all values equal, an order comparison is
     * decided by the first pair that differs. A null value makes the result unknown.
     */
    private Boolean compareRows(Session session, int operation, Object[] a,
                                Object[] b, Type[] aTypes, Type[] bTypes) {

        // Rows of different length cannot be compared and raise error 5564.
        if (a.length != b.length) {
            throw com.alvitra.ds.error.Error.error(5564);
        }

        for (int i = 0; i < a.length; i++) {
            // A null in a pair reached before the deciding pair makes the result unknown. Pairs
            // after the first difference are never read, so (1, null) < (2, null) is TRUE.
            if (a[i] == null || b[i] == null) {
                return null;
            }

            // The common type is derived per field on each call rather than cached.
            Type type = comparisonType(aTypes[i], bTypes[i]);
            Object x  = a[i];
            Object y  = b[i];
            int result;

            if (type == null) {
                result = compareObjects(x, y);
            } else {
                if (aTypes[i] != null && aTypes[i] != type) {
                    x = type.convertToType(session, x, aTypes[i]);
                }

                if (bTypes[i] != null && bTypes[i] != type) {
                    y = type.convertToType(session, y, bTypes[i]);
                }

                result = type.compare(session, x, y);
            }

            // The first differing pair decides: NOT_EQUAL is TRUE, EQUAL is FALSE, and the other
            // operations follow the sign of that pair.
            if (result != 0) {
                return Boolean.valueOf(operation == OpTypes.NOT_EQUAL
                                       || (operation != OpTypes.EQUAL
                                           && testResult(operation, result)));
            }
        }

        // All pairs equal: TRUE for =, >= and <=, FALSE for <>, < and >; for example (1, 2) <= (1,
        // 2) is TRUE.
        return Boolean.valueOf(operation == OpTypes.EQUAL
                               || operation == OpTypes.GREATER_EQUAL
                               || operation == OpTypes.SMALLER_EQUAL);
    }

    /**
     * IN, ANY and ALL: compares the left value with each value of the list or subquery.
     */
    private Object testQuantified(Session session, int operation,
                                  boolean all) {

        Expression right = nodes[1];
        // A null left value gives unknown at once, even for an empty list.
        Object     left  = nodes[0].getValue(session);

        if (left == null) {
            return null;
        }

        Type    rightType;
        boolean hasNull = false;

        if (right.opType == OpTypes.VALUELIST || right.opType == OpTypes.ROW) {
            for (int i = 0; i < right.nodes.length; i++) {
                Object value = right.nodes[i].getValue(session);

                // Null right values are skipped but remembered, because they can turn a FALSE for
                // ANY or a TRUE for ALL into unknown.
                if (value == null) {
                    hasNull = true;

                    continue;
                }

                boolean match = compareValues(session, operation, left, value,
                                              nodes[0].dataType,
                                              right.nodes[i].dataType).booleanValue();

                // The loop stops at the first result that differs from all: ANY (all false) stops
                // at the first true match and ALL stops at the first false one.
                if (match != all) {
                    return Boolean.valueOf(match);
                }
            }
        } else {
            List<Object[]> rows;

            if (right.subQuery != null) {
                // Only the first column of each subquery row is compared, using the type of the
                // subquery's first column.
                rows      = right.subQuery.getRows(session);
                rightType = right.subQuery.queryExpression.getColumnTypes()[0];
            } else {
                // Without a subquery, an array or Collection value is expanded into one-element
                // rows and any other value becomes a single row, compared with the operand type's
                // collectionBaseType.
                Object value = right.getValue(session);

                rows      = new java.util.ArrayList<Object[]>();
                rightType = right.dataType == null ? null
                                                   : right.dataType.collectionBaseType();

                if (value instanceof Object[]) {
                    for (Object element : (Object[]) value) {
                        rows.add(new Object[]{ element });
                    }
                } else if (value instanceof java.util.Collection) {
                    for (Object element : (java.util.Collection<?>) value) {
                        rows.add(new Object[]{ element });
                    }
                } else {
                    rows.add(new Object[]{ value });
                }
            }

            for (int i = 0; i < rows.size(); i++) {
                Object value = rows.get(i)[0];

                if (value == null) {
                    hasNull = true;

                    continue;
                }

                boolean match = compareValues(session, operation, left, value,
                                              nodes[0].dataType,
                                              rightType).booleanValue();

                if (match != all) {
                    return Boolean.valueOf(match);
                }
            }
        }

        // No deciding value was found. Nulls make the answer unknown; otherwise ANY gives FALSE
        // and ALL gives TRUE. So 3 IN (1, null) is null, 3 IN (1, 2) is FALSE, and ALL over an
        // empty list is TRUE.
        if (hasNull) {
            return null;
        }

        return Boolean.valueOf(all);
    }

    private Object testLike(Session session) {

        Object value = nodes[0].getValue(session);

        if (value == null) {
            return null;
        }

        // The cached matcher is used when the pattern was constant; otherwise pattern and escape
        // are read on each call, and a null in either gives unknown.
        LikeMatcher matcher = constantLike;

        if (matcher == null) {
            Object pattern = nodes[1].getValue(session);

            if (pattern == null) {
                return null;
            }

            String escape = null;

            if (nodes.length > 2) {
                Object e = nodes[2].getValue(session);

                if (e == null) {
                    return null;
                }

                // Any escape string is passed on, and LikeMatcher rejects one whose length is not
                // exactly one with error 3439.
                escape = e.toString();
            }

            matcher = new LikeMatcher(pattern.toString(), escape);
        }

        // Character-typed values are matched as their toString; others are first converted through
        // SQL_VARCHAR.convertToString.
        String string = nodes[0].dataType != null
                        && nodes[0].dataType.isCharacterType() ? value.toString()
                                                               : Type.SQL_VARCHAR.convertToString(value);

        return Boolean.valueOf(matcher.matches(string));
    }

    private Object testUnique(Session session) {

        // Rows are compared pairwise with Arrays.equals. A row containing a null is never taken as
        // the first of a pair, so null-containing rows do not count as duplicates; an empty result
        // is TRUE.
        List<Object[]> rows = nodes[0].subQuery.getRows(session);

        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);

            if (hasNull(row)) {
                continue;
            }

            for (int j = i + 1; j < rows.size(); j++) {
                if (java.util.Arrays.equals(row, rows.get(j))) {
                    return Boolean.FALSE;
                }
            }
        }

        return Boolean.TRUE;
    }

    private static boolean hasNull(Object[] row) {

        for (int i = 0; i < row.length; i++) {
            if (row[i] == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * (start1, end1) OVERLAPS (start2, end2): the periods share a point in time.
     */
    private Object testOverlaps(Session session) {

        // The type of the left row's first field is used for every endpoint comparison.
        Object[] a     = nodes[0].getRowValue(session);
        Object[] b     = nodes[1].getRowValue(session);
        Type[]   types = nodes[0].getNodeDataTypes();
        Type     type  = types[0];

        // Any null endpoint makes the result unknown.
        if (a[0] == null || a[1] == null || b[0] == null || b[1] == null) {
            return null;
        }

        Object s1 = a[0], e1 = a[1], s2 = b[0], e2 = b[1];

        // Each period is normalised so that start is not after end: (10, 5) becomes (5, 10).
        if (type.compare(session, s1, e1) > 0) {
            Object t = s1;

            s1 = e1;
            e1 = t;
        }

        if (type.compare(session, s2, e2) > 0) {
            Object t = s2;

            s2 = e2;
            e2 = t;
        }

        // The bounds are strict, so periods that only touch do not overlap: (1, 5) and (5, 9) give
        // FALSE because 5 < 5 fails.
        return Boolean.valueOf(type.compare(session, s1, e2) < 0
                               && type.compare(session, s2, e1) < 0);
    }

    //------------------------------------------------------------------------------------------------------------------
    // SQL and descriptions
    //------------------------------------------------------------------------------------------------------------------

    static String getOperator(int operation) {

        // Only the six comparison operations have a symbol; any other value yields an empty
        // string.
        switch (operation) {

            case OpTypes.EQUAL :
                return "=";

            case OpTypes.GREATER_EQUAL :
                return ">=";

            case OpTypes.GREATER :
                return ">";

            case OpTypes.SMALLER :
                return "<";

            case OpTypes.SMALLER_EQUAL :
                return "<=";

            case OpTypes.NOT_EQUAL :
                return "<>";

            default :
                return "";
        }
    }

    public String getSQL() {

        if (opType == OpTypes.VALUE) {
            return Boolean.TRUE.equals(valueData) ? "TRUE"
                                                  : "FALSE";
        }

        // Both operand texts are built up front for every operation, including the unary ones,
        // which only use the left text.
        String left  = getContextSQL(nodes.length > 0 ? nodes[0]
                                                      : null);
        String right = getContextSQL(nodes.length > 1 ? nodes[1]
                                                      : null);
        StringBuilder sb = new StringBuilder(64);

        switch (opType) {

            case OpTypes.NOT :
                // NOT wrapped around IS NULL is printed as "x IS NOT NULL" rather than "NOT x IS
                // NULL".
                if (nodes[0].opType == OpTypes.IS_NULL) {
                    sb.append(getContextSQL(nodes[0].nodes[0])).append(' ');
                    sb.append("IS NOT NULL");

                    return sb.toString();
                }

                return sb.append("NOT ").append(left).toString();

            case OpTypes.IS_NULL :
                return sb.append(left).append(" IS NULL").toString();

            case OpTypes.EQUAL :
            case OpTypes.GREATER_EQUAL :
            case OpTypes.GREATER :
            case OpTypes.SMALLER :
            case OpTypes.SMALLER_EQUAL :
            case OpTypes.NOT_EQUAL :
                // The operator symbol is appended directly between the two operand texts with no
                // added spaces.
                return sb.append(left).append(getOperator(opType)).append(right).toString();

            case OpTypes.NOT_DISTINCT :
                return sb.append(left).append(" IS NOT DISTINCT FROM ").append(right).toString();

            case OpTypes.AND :
                return sb.append(left).append(" AND ").append(right).toString();

            case OpTypes.OR :
                return sb.append(left).append(" OR ").append(right).toString();

            case OpTypes.LIKE :
                sb.append(left).append(" LIKE ").append(right);

                if (nodes.length > 2) {
                    sb.append(" ESCAPE ").append(getContextSQL(nodes[2]));
                }

                return sb.toString();

            case OpTypes.IN :
                // The list or subquery of IN, ANY and ALL is printed with its own getSQL rather
                // than through getContextSQL.
                return sb.append(left).append(" IN ").append(nodes[1].getSQL()).toString();

            case OpTypes.ANY_QUANTIFIED :
            case OpTypes.ALL_QUANTIFIED :
                return sb.append(left).append(getOperator(exprSubType)).append(opType == OpTypes.ANY_QUANTIFIED ? " ANY "
                                                                                                                : " ALL ").append(nodes[1].getSQL()).toString();

            case OpTypes.EXISTS :
                return sb.append("EXISTS ").append(nodes[0].getSQL()).toString();

            case OpTypes.UNIQUE :
                return sb.append("UNIQUE ").append(nodes[0].getSQL()).toString();

            case OpTypes.OVERLAPS :
                return sb.append(left).append(" OVERLAPS ").append(right).toString();

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionLogical");
        }
    }

    String getOperationName() {

        switch (opType) {

            case OpTypes.VALUE :
                return "VALUE";

            case OpTypes.NOT :
                return "NOT";

            case OpTypes.IS_NULL :
                return "IS NULL";

            case OpTypes.EQUAL :
                return isEqualityMode ? "EQUAL (JOIN)"
                                      : "EQUAL";

            case OpTypes.GREATER_EQUAL :
                return "GREATER_EQUAL";

            case OpTypes.GREATER :
                return "GREATER";

            case OpTypes.SMALLER :
                return "SMALLER";

            case OpTypes.SMALLER_EQUAL :
                return "SMALLER_EQUAL";

            case OpTypes.NOT_EQUAL :
                return "NOT_EQUAL";

            case OpTypes.NOT_DISTINCT :
                return "NOT DISTINCT";

            case OpTypes.AND :
                return "AND";

            case OpTypes.OR :
                return "OR";

            case OpTypes.LIKE :
                return "LIKE";

            case OpTypes.IN :
                return "IN";

            case OpTypes.ANY_QUANTIFIED :
                // Quantified comparisons combine the quantifier with the comparison symbol, for
                // example "ANY >=".
                return "ANY " + getOperator(exprSubType);

            case OpTypes.ALL_QUANTIFIED :
                return "ALL " + getOperator(exprSubType);

            case OpTypes.EXISTS :
                return "EXISTS";

            case OpTypes.UNIQUE :
                return "UNIQUE";

            case OpTypes.OVERLAPS :
                return "OVERLAPS";

            default :
                return super.getOperationName();
        }
    }

    public String describe(Session session, int blanks) {

        // Constants are described by the superclass.
        if (opType == OpTypes.VALUE) {
            return super.describe(session, blanks);
        }

        StringBuilder sb = new StringBuilder(64);

        // Each node starts a new line indented by blanks spaces, and its children are described
        // one space deeper; a LIKE escape node is not included.
        sb.append('\n');

        for (int i = 0; i < blanks; i++) {
            sb.append(' ');
        }

        sb.append(getOperationName());

        if (getLeftNode() != null) {
            sb.append(" arg_left=[");
            sb.append(nodes[0].describe(session, blanks + 1));
            sb.append(']');
        }

        if (getRightNode() != null) {
            sb.append(" arg_right=[");
            sb.append(nodes[1].describe(session, blanks + 1));
            sb.append(']');
        }

        return sb.toString();
    }

    public Map<String, Object> describeJson(Session session) {

        if (opType == OpTypes.VALUE) {
            return super.describeJson(session);
        }

        // LinkedHashMap keeps the keys in insertion order: opType, then argLeft, then argRight.
        Map<String, Object> result = new LinkedHashMap<String, Object>();

        result.put("opType", getOperationName());

        if (getLeftNode() != null) {
            result.put("argLeft", nodes[0].describeJson(session));
        }

        if (getRightNode() != null) {
            result.put("argRight", nodes[1].describeJson(session));
        }

        return result;
    }

    /**
     * A LIKE pattern: % matches any sequence, _ any single character; the escape character
     * makes the next character literal.
     */
    static final class LikeMatcher {

        /**
         * pattern holds the characters left after escapes are removed; literal marks the positions
         * that were escaped, where % and _ match only themselves.
         */
        private final char[]  pattern;
        private final boolean[] literal;

        LikeMatcher(String pattern, String escape) {

            // An escape must be exactly one character, otherwise error 3439.
            if (escape != null && escape.length() != 1) {
                throw com.alvitra.ds.error.Error.error(3439);
            }

            // When there is no escape, esc is never used, because the test below also checks
            // escape != null.
            char      esc   = escape == null ? 0
                                             : escape.charAt(0);
            char[]    chars = new char[pattern.length()];
            boolean[] lit   = new boolean[pattern.length()];
            int       n     = 0;

            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);

                // The escape character makes the next character literal, and an escape at the end
                // raises 3436. With escape '\', the pattern "a\%b" becomes a, %, b with % literal.
                if (escape != null && c == esc) {
                    if (i + 1 >= pattern.length()) {
                        throw com.alvitra.ds.error.Error.error(3436);
                    }

                    chars[n] = pattern.charAt(++i);
                    lit[n++] = true;

                    continue;
                }

                chars[n] = c;
                lit[n++] = false;
            }

            // The arrays are trimmed to n, which is shorter than the input by the number of
            // escapes.
            this.pattern = java.util.Arrays.copyOf(chars, n);
            this.literal = java.util.Arrays.copyOf(lit, n);
        }

        boolean matches(String s) {

            // Matches greedily and backtracks to the last % seen: starPi is that %'s pattern
            // position and starSi is the input position it currently absorbs up to.
            int si = 0, pi = 0, starPi = -1, starSi = 0;

            while (si < s.length()) {
                // A % records the backtrack point and first matches no characters.
                if (pi < pattern.length && !literal[pi] && pattern[pi] == '%') {
                    starPi = pi++;
                    starSi = si;
                } else if (pi < pattern.length
                           && ((!literal[pi] && pattern[pi] == '_')
                               || pattern[pi] == s.charAt(si))) {
                    pi++;
                    si++;
                } else if (starPi >= 0) {
                    // On a mismatch after a %, the % absorbs one more input character and matching
                    // resumes after it: "a%c" against "abbc" retries at b, then at the second b,
                    // then matches c.
                    pi = starPi + 1;
                    si = ++starSi;
                } else {
                    // A mismatch with no earlier % cannot be recovered.
                    return false;
                }
            }

            // Trailing % characters match the empty rest of the input.
            while (pi < pattern.length && !literal[pi] && pattern[pi] == '%') {
                pi++;
            }

            // The match holds only when the whole pattern is used: "abc" against pattern "a" is
            // false.
            return pi == pattern.length;
        }
    }
}
