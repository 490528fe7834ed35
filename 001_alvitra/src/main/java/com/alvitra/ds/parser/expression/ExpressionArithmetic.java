/*
 * Evaluates unary minus, the four arithmetic operators and concatenation over numbers, datetime
 * values, intervals, strings, binary values and arrays. resolveTypes resolves the operands, lets
 * an untyped parameter take the other operand's type and picks the result type from the pair of
 * operand types. getValue later dispatches on those same types to datetime, interval or number
 * arithmetic, converting numeric operands to the result type first. numberArithmetic is static and
 * is also used by ExpressionAggregate to add running sums; it turns overflow into an error instead
 * of letting values wrap.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.IntervalMonthData;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

/**
 * Arithmetic: unary minus, +, -, *, / on numbers, datetime and interval values, and the
 * concatenation || of strings, binary values and arrays.
 */
public class ExpressionArithmetic extends Expression {

    public ExpressionArithmetic(int type, Expression left, Expression right) {

        super(type);

        nodes = new Expression[]{ left, right };
    }

    /**
     * Unary minus.
     */
    public ExpressionArithmetic(int type, Expression e) {

        super(type);

        // Unary minus keeps a one-element nodes array; getValue and getSQL test for NEGATE before
        // reading nodes[1].
        nodes = new Expression[]{ e };
    }

    public void resolveTypes(Session session, Expression parent) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].resolveTypes(session, this);
            }
        }

        if (opType == OpTypes.NEGATE) {
            if (nodes[0].isUnresolvedParam()) {
                throw com.alvitra.ds.error.Error.error(5567);
            }

            // Negation keeps the operand's type; only numbers, intervals or an untyped operand are
            // accepted.
            dataType = nodes[0].dataType;

            if (dataType != null && !dataType.isNumberType()
                    && !dataType.isIntervalType()) {
                throw com.alvitra.ds.error.Error.error(5563);
            }

            return;
        }

        Expression left  = nodes[0];
        Expression right = nodes[1];

        // With two parameters neither side has a type to infer from.
        if (left.isUnresolvedParam() && right.isUnresolvedParam()) {
            throw com.alvitra.ds.error.Error.error(5567);
        }

        if (opType == OpTypes.CONCAT) {
            resolveConcatTypes(session);

            return;
        }

        // A single parameter takes the other operand's type, set on the parameter node itself, so
        // in ? + 1 the parameter gets the type of 1.
        if (left.isUnresolvedParam()) {
            left.dataType = right.dataType;
        } else if (right.isUnresolvedParam()) {
            right.dataType = left.dataType;
        }

        Type a = left.dataType;
        Type b = right.dataType;

        // If either side has no type the result takes the other side's type, or stays null when
        // neither has one.
        if (a == null || b == null) {
            dataType = a == null ? b
                                 : a;

            return;
        }

        // Two datetime values subtracted give an interval in days to seconds.
        if (a.isDateTimeType() && b.isDateTimeType()
                && opType == OpTypes.SUBTRACT) {
            dataType = Type.SQL_INTERVAL_DAY_TO_SECOND;

            return;
        }

        // A number or interval plus a datetime keeps the datetime type, e.g. 1 + a timestamp
        // column gives a timestamp.
        if (b.isDateTimeType() && !a.isDateTimeType()
                && opType == OpTypes.ADD) {
            dataType = b;

            return;
        }

        // A datetime on the left with a number or interval on the right keeps the datetime type
        // for any operator.
        if (a.isDateTimeType()
                && (b.isNumberType() || b.isIntervalType())) {
            dataType = a;

            return;
        }

        // + with a character operand is rejected; text is joined only by ||.
        if ((a.isCharacterType() || b.isCharacterType())
                && opType == OpTypes.ADD) {
            throw com.alvitra.ds.error.Error.error(5563);
        }

        dataType = a.getCombinedType(session, b, opType);
    }

    private void resolveConcatTypes(Session session) {

        Expression left  = nodes[0];
        Expression right = nodes[1];

        if (left.isUnresolvedParam()) {
            left.dataType = right.dataType;
        } else if (right.isUnresolvedParam()) {
            right.dataType = left.dataType;
        }

        Type a = left.dataType;
        Type b = right.dataType;

        // Two arrays give their combined array type and two binary values give VARBINARY; every
        // other pair, such as 1 || 'a', gives a string.
        if (a != null && b != null && a.isArrayType() && b.isArrayType()) {
            dataType = a.getAggregateType(b);
        } else if (a != null && b != null && a.isBinaryType()
                   && b.isBinaryType()) {
            dataType = Type.SQL_VARBINARY;
        } else {
            dataType = Type.STRING;
        }
    }

    public Object getValue(Session session) {

        if (opType == OpTypes.NEGATE) {
            // The operand is read with the result type requested.
            Object a = nodes[0].getValue(session, dataType);

            if (a == null) {
                return null;
            }

            if (a instanceof IntervalSecondData) {
                IntervalSecondData i = (IntervalSecondData) a;

                // Both fields are negated, so the seconds and nanoseconds keep the same sign.
                return new IntervalSecondData(-i.getSeconds(), -i.getNanos());
            }

            if (a instanceof IntervalMonthData) {
                return new IntervalMonthData(-((IntervalMonthData) a).getMonths());
            }

            return dataType.negate(a);
        }

        Object a = nodes[0].getValue(session);
        Object b = nodes[1].getValue(session);

        // concat is handled before the null test below because it does its own null check.
        if (opType == OpTypes.CONCAT) {
            return concat(session, a, b);
        }

        if (a == null || b == null) {
            return null;
        }

        Type aType = nodes[0].dataType;
        Type bType = nodes[1].dataType;

        // Dispatch by type needs both operand types; with an untyped operand the values go
        // straight to numeric conversion.
        if (aType != null && bType != null) {
            // Any datetime operand goes to datetime arithmetic, even when the other side is a
            // number.
            if (aType.isDateTimeType() || bType.isDateTimeType()) {
                return datetimeArithmetic(session, a, b, aType, bType);
            }

            // An interval result means interval plus or minus interval, or an interval scaled by a
            // number.
            if (dataType.isIntervalType()) {
                return intervalArithmetic(a, b);
            }
        }

        // Both operands are converted to the result type so numberArithmetic, which matches pairs
        // by class, gets values of one class.
        if (aType != null && aType != dataType) {
            a = dataType.convertToType(session, a, aType);
        } else if (aType == null) {
            a = dataType.convertToDefaultType(session, a);
        }

        if (bType != null && bType != dataType) {
            b = dataType.convertToType(session, b, bType);
        } else if (bType == null) {
            b = dataType.convertToDefaultType(session, b);
        }

        // The result scale is passed for decimal division.
        return numberArithmetic(opType, a, b, dataType.scale);
    }

    /**
     * Applies the operation to two numbers of the same internal class.
     */
    static Object numberArithmetic(int operation, Object a, Object b, int scale) {

        // Math.addExact and its siblings throw ArithmeticException on overflow, which is mapped to
        // error 3403 instead of a wrapped value.
        try {
            // A mixed pair such as Integer and Long fails the first three branches and is computed
            // in double by the last.
            if (a instanceof Integer && b instanceof Integer) {
                int x = ((Integer) a).intValue();
                int y = ((Integer) b).intValue();

                switch (operation) {

                    case OpTypes.ADD :
                        return Integer.valueOf(Math.addExact(x, y));

                    case OpTypes.SUBTRACT :
                        return Integer.valueOf(Math.subtractExact(x, y));

                    case OpTypes.MULTIPLY :
                        return Integer.valueOf(Math.multiplyExact(x, y));

                    case OpTypes.DIVIDE :
                        // Division by zero is checked first so it gets error 3432 rather than the
                        // overflow error from the catch.
                        if (y == 0) {
                            throw com.alvitra.ds.error.Error.error(3432);
                        }

                        // Integer division truncates toward zero: -7 / 2 gives -3.
                        return Integer.valueOf(x / y);
                }
            } else if (a instanceof Long && b instanceof Long) {
                long x = ((Long) a).longValue();
                long y = ((Long) b).longValue();

                switch (operation) {

                    case OpTypes.ADD :
                        return Long.valueOf(Math.addExact(x, y));

                    case OpTypes.SUBTRACT :
                        return Long.valueOf(Math.subtractExact(x, y));

                    case OpTypes.MULTIPLY :
                        return Long.valueOf(Math.multiplyExact(x, y));

                    case OpTypes.DIVIDE :
                        if (y == 0) {
                            throw com.alvitra.ds.error.Error.error(3432);
                        }

                        return Long.valueOf(x / y);
                }
            } else if (a instanceof BigDecimal && b instanceof BigDecimal) {
                BigDecimal x = (BigDecimal) a;
                BigDecimal y = (BigDecimal) b;

                switch (operation) {

                    case OpTypes.ADD :
                        return x.add(y);

                    case OpTypes.SUBTRACT :
                        return x.subtract(y);

                    case OpTypes.MULTIPLY :
                        return x.multiply(y);

                    case OpTypes.DIVIDE :
                        if (y.signum() == 0) {
                            throw com.alvitra.ds.error.Error.error(3432);
                        }

                        // The scale is the larger of the requested and the dividend's, truncating:
                        // 1.00 / 3 at scale 2 gives 0.33.
                        return x.divide(y, Math.max(scale, x.scale()),
                                        RoundingMode.DOWN);
                }
            } else if (a instanceof Number && b instanceof Number) {
                double x = ((Number) a).doubleValue();
                double y = ((Number) b).doubleValue();

                switch (operation) {

                    case OpTypes.ADD :
                        return Double.valueOf(x + y);

                    case OpTypes.SUBTRACT :
                        return Double.valueOf(x - y);

                    case OpTypes.MULTIPLY :
                        return Double.valueOf(x * y);

                    case OpTypes.DIVIDE :
                        // Double division by zero gives infinity or NaN, as Java defines, with no
                        // error.
                        return Double.valueOf(x / y);
                }
            }
        } catch (ArithmeticException e) {
            throw com.alvitra.ds.error.Error.error(3403);
        }

        // Reached when the classes match no branch or the operation is not one of the four.
        throw com.alvitra.ds.error.Error.error(5563);
    }

    private Object intervalArithmetic(Object a, Object b) {

        if (a instanceof IntervalSecondData && b instanceof IntervalSecondData) {
            IntervalSecondData x = (IntervalSecondData) a;
            IntervalSecondData y = (IntervalSecondData) b;
            // Working in total nanoseconds handles borrows: 3 s 100000000 ns minus 1 s 500000000
            // ns gives 1600000000 ns, so 1 s 600000000 ns.
            long nanos = x.getSeconds() * 1000000000L + x.getNanos();
            long other = y.getSeconds() * 1000000000L + y.getNanos();

            nanos = opType == OpTypes.SUBTRACT ? nanos - other
                                               : nanos + other;

            return new IntervalSecondData(nanos / 1000000000L,
                                          (int) (nanos % 1000000000L));
        }

        if (a instanceof IntervalMonthData && b instanceof IntervalMonthData) {
            long x = ((IntervalMonthData) a).getMonths();
            long y = ((IntervalMonthData) b).getMonths();

            return new IntervalMonthData(opType == OpTypes.SUBTRACT ? x - y
                                                                    : x + y);
        }

        // What remains is one interval and one number; the number is the factor, on either side.
        Object     interval = a instanceof Number ? b
                                                  : a;
        double     factor   = ((Number) (a instanceof Number ? a
                                                           : b)).doubleValue();

        if (opType == OpTypes.DIVIDE) {
            // Division becomes multiplication by the reciprocal: 10 months / 4 gives factor 0.25,
            // 2.5 months, and Math.round gives 3 months.
            factor = 1 / factor;
        }

        if (interval instanceof IntervalMonthData) {
            return new IntervalMonthData(
                Math.round(((IntervalMonthData) interval).getMonths() * factor));
        }

        IntervalSecondData i = (IntervalSecondData) interval;
        // The scaled nanoseconds are computed in double and truncated by the cast to long.
        double nanos = (i.getSeconds() * 1000000000.0 + i.getNanos()) * factor;
        long   n     = (long) nanos;

        return new IntervalSecondData(n / 1000000000L, (int) (n % 1000000000L));
    }

    /**
     * datetime + interval, datetime + number of days, and datetime - datetime as an interval in
     * seconds.
     */
    private Object datetimeArithmetic(Session session, Object a, Object b,
                                      Type aType, Type bType) {

        if (aType.isDateTimeType() && bType.isDateTimeType()) {
            // The difference is taken in milliseconds, then split: 1500 ms gives 1 s and 500000000
            // ns.
            long x = toMillis(a);
            long y = toMillis(b);
            long d = x - y;

            return new IntervalSecondData(d / 1000, (int) (d % 1000) * 1000000);
        }

        // The datetime may be on either side; the other operand is the amount to add or subtract.
        Object datetime = aType.isDateTimeType() ? a
                                                 : b;
        Object amount   = aType.isDateTimeType() ? b
                                                 : a;
        boolean subtract = opType == OpTypes.SUBTRACT;

        // Month intervals go through a calendar so that month lengths are respected.
        if (amount instanceof IntervalMonthData) {
            long months = ((IntervalMonthData) amount).getMonths();

            return addMonths(datetime, subtract ? -months
                                                : months);
        }

        long millis;
        int  nanos = 0;

        if (amount instanceof IntervalSecondData) {
            IntervalSecondData i = (IntervalSecondData) amount;

            // A seconds interval splits into whole milliseconds plus the nanoseconds below one
            // millisecond.
            millis = i.getSeconds() * 1000 + i.getNanos() / 1000000;
            nanos  = i.getNanos() % 1000000;
        } else if (amount instanceof Number) {
            // A plain number counts days: 1.5 gives 129600000 ms.
            millis = Math.round(((Number) amount).doubleValue() * 86400000L);
        } else {
            throw com.alvitra.ds.error.Error.error(5563);
        }

        if (subtract) {
            millis = -millis;
            nanos  = -nanos;
        }

        if (datetime instanceof TimestampData) {
            TimestampData ts    = (TimestampData) datetime;
            long          total = ts.getMilliseconds() + millis;
            int           n     = ts.getNanos() + nanos;

            // floorMod rounds negative totals down as well, so a value just before the epoch moves
            // to the start of the earlier day.
            if (dataType.typeCode == 91) {

                // a date stays at the start of its day
                total -= Math.floorMod(total, 86400000L);
                n      = 0;
            }

            // floorMod keeps the nanosecond field between 0 and 999999999.
            return new TimestampData(total, Math.floorMod(n, 1000000000),
                                     ts.getZone());
        }

        if (datetime instanceof TimeData) {
            TimeData t       = (TimeData) datetime;
            // Times wrap around the day: 23:00 plus 2 hours gives 01:00; millis / 1000 drops any
            // part below one second.
            long     seconds = Math.floorMod(t.getSeconds() + millis / 1000, 86400L);

            return new TimeData((int) seconds, t.getNanos(), t.getZone());
        }

        throw com.alvitra.ds.error.Error.error(5563);
    }

    private static long toMillis(Object value) {

        if (value instanceof TimestampData) {
            return ((TimestampData) value).getMilliseconds();
        }

        if (value instanceof TimeData) {
            // A time becomes milliseconds since the start of the day.
            return ((TimeData) value).getSeconds() * 1000L
                   + ((TimeData) value).getNanos() / 1000000;
        }

        throw com.alvitra.ds.error.Error.error(5563);
    }

    private static Object addMonths(Object datetime, long months) {

        // Month arithmetic is done only for timestamps.
        if (!(datetime instanceof TimestampData)) {
            throw com.alvitra.ds.error.Error.error(5563);
        }

        TimestampData ts       = (TimestampData) datetime;
        Calendar      calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Shifting by the zone offset in seconds applies the months in local time before shifting
        // back; Calendar.add clamps the day, so 31 January plus one month gives the last day of
        // February.
        calendar.setTimeInMillis(ts.getMilliseconds() + ts.getZone() * 1000L);
        calendar.add(Calendar.MONTH, (int) months);

        return new TimestampData(calendar.getTimeInMillis() - ts.getZone() * 1000L,
                                 ts.getNanos(), ts.getZone());
    }

    private Object concat(Session session, Object a, Object b) {

        if (a == null || b == null) {
            return null;
        }

        // Wrapped values are unwrapped before their classes are checked.
        a = OtherTypeWrapper.unwrap(a);
        b = OtherTypeWrapper.unwrap(b);

        if (dataType.isArrayType()) {
            List<Object> list = new ArrayList<Object>();

            // Each side may be an array, a collection or a single value, so array || value appends
            // that value.
            addElements(list, a);
            addElements(list, b);

            return list.toArray();
        }

        // Binary values are joined by copying both byte arrays into a new one.
        if (dataType.isBinaryType() && a instanceof BinaryData
                && b instanceof BinaryData) {
            byte[] x = ((BinaryData) a).getBytes();
            byte[] y = ((BinaryData) b).getBytes();
            byte[] r = new byte[x.length + y.length];

            System.arraycopy(x, 0, r, 0, x.length);
            System.arraycopy(y, 0, r, x.length, y.length);

            return new BinaryData(r, false);
        }

        // Otherwise both sides are rendered as text, each through its own operand type.
        return toText(nodes[0].dataType, a) + toText(nodes[1].dataType, b);
    }

    private static String toText(Type type, Object value) {

        // Strings are used as they are; other values use their type's string form, or
        // String.valueOf when untyped.
        if (value instanceof String) {
            return (String) value;
        }

        if (type != null) {
            return type.convertToString(value);
        }

        return String.valueOf(value);
    }

    private static void addElements(List<Object> list, Object value) {

        // Array elements and collection elements are added one by one; any other value is added as
        // one element.
        if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                list.add(o);
            }
        } else if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else {
            list.add(value);
        }
    }

    public String getSQL() {

        String left = getContextSQL(nodes[0]);

        if (opType == OpTypes.NEGATE) {
            return "-" + left;
        }

        // The right operand is read only after NEGATE is ruled out, since unary minus has no
        // nodes[1].
        String right = getContextSQL(nodes[1]);

        switch (opType) {

            case OpTypes.ADD :
                return left + '+' + right;

            case OpTypes.SUBTRACT :
                return left + '-' + right;

            case OpTypes.MULTIPLY :
                return left + '*' + right;

            case OpTypes.DIVIDE :
                return left + '/' + right;

            case OpTypes.CONCAT :
                return left + "||" + right;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201,
                        "ExpressionArithmetic");
        }
    }

    String getOperationName() {

        switch (opType) {

            case OpTypes.NEGATE :
                return "NEGATE";

            case OpTypes.ADD :
                return "ADD";

            case OpTypes.SUBTRACT :
                return "SUBTRACT";

            case OpTypes.MULTIPLY :
                return "MULTIPLY";

            case OpTypes.DIVIDE :
                return "DIVIDE";

            case OpTypes.CONCAT :
                return "CONCAT";

            default :
                return super.getOperationName();
        }
    }
}
