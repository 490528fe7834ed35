/*
 * Maps the thirteen interval codes onto a start and an end field and carries out the type's
 * operations on them: conversion from text, numbers and other intervals, range checks, formatting,
 * comparison, negation and the result types of arithmetic. Every conversion ends in
 * convertToTypeLimits, which cuts parts below the last field and rejects a leading field with more
 * digits than the precision. Year-month values carry one month count, and the others carry seconds
 * plus a signed nanosecond fraction. Both formatters walk the fields from start to end, dividing
 * by each field's size. getIntervalType checks the code and defaults the precision, and
 * newIntervalType does neither.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The interval types, codes 101 (YEAR) to 113 (MINUTE TO SECOND). The precision is the number of
 * digits of the leading field, the scale the number of digits of the fraction of the seconds.
 * YEAR, MONTH and YEAR TO MONTH values are IntervalMonthData, the others IntervalSecondData.
 */
public final class IntervalType extends Type {

    private static final String[] fieldNames = { "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND" };

    /** The seconds of one unit of the day-time fields DAY, HOUR, MINUTE, SECOND. */
    private static final long[] fieldSeconds = { 0, 0, 86400, 3600, 60, 1 };

    /** The range of a field that is not the leading one. */
    private static final long[] fieldLimits = { 0, 12, 0, 24, 60, 60 };


    private final int startField;
    private final int endField;

    private IntervalType(int type, long precision, int scale) {
        // The first super argument is 107 for codes 101, 102 and 107 and 110 for the rest.
        // isMonthType tests typeComparisonGroup against that same 107, so this choice decides the
        // data class of every value.
        super(type <= 102 || type == 107 ? 107 : 110, type, precision, scale);

        this.startField = getStartField(type);
        this.endField   = getEndField(type);
    }

    /**
     * Returns the first field of the interval type: 0 YEAR, 1 MONTH, 2 DAY, 3 HOUR, 4 MINUTE,
     * 5 SECOND.
     */
    private static int getStartField(int type) {
        // Codes 101 to 106 are the single fields YEAR to SECOND in order, so the default case maps
        // them by subtraction. Codes 107 to 113 are the two-field ranges.
        switch (type) {

            case 107 :
                return 0;

            case 108 :
            case 109 :
            case 110 :
                return 2;

            case 111 :
            case 112 :
                return 3;

            case 113 :
                return 4;

            default :
                return type - 101;
        }
    }

    /**
     * For the single-field codes the end equals the start, so code 104 gives HOUR for both.
     */
    private static int getEndField(int type) {
        switch (type) {

            case 107 :
                return 1;

            case 108 :
                return 3;

            case 109 :
            case 111 :
                return 4;

            case 110 :
            case 112 :
            case 113 :
                return 5;

            default :
                return type - 101;
        }
    }

    static IntervalType newIntervalType(int type, long precision, int scale) {
        return new IntervalType(type, precision, scale);
    }

    /**
     * Rejects codes outside 101 to 113 and turns a precision of zero or less into 2, the value
     * getDefinition leaves unwritten.
     */
    static IntervalType getIntervalType(int type, long precision, int scale) {
        if (type < 101 || type > 113) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "IntervalType");
        }

        return new IntervalType(type, precision <= 0 ? 2 : precision, scale);
    }

    /**
     * Each start and end pair belongs to exactly one of the thirteen codes, so the first match is
     * the only one. A pair such as MONTH TO DAY has no code and throws.
     */
    private static int getTypeCode(int start, int end) {
        for (int type = 101; type <= 113; type++) {
            if (getStartField(type) == start && getEndField(type) == end) {
                return type;
            }
        }

        throw com.alvitra.ds.error.Error.error(5562);
    }

    @Override
    public boolean isIntervalType() {
        return true;
    }

    private boolean isMonthType() {
        return typeComparisonGroup == 107;
    }

    @Override
    public int displaySize() {
        // The extra 1 leaves room for a sign, and each further field adds a separator and two
        // digits. For DAY(2) TO SECOND(6): 3 + 3*3 = 12, plus 6 digits and a dot gives 19, the
        // length of "-99 23:59:59.999999".
        int size = (int) precision + 1;

        for (int i = startField + 1; i <= endField; i++) {
            size += 3;
        }

        return scale > 0 ? size + scale + 1 : size;
    }

    @Override
    public int getJDBCTypeCode() {
        return java.sql.Types.OTHER;
    }

    @Override
    public String getJDBCClassName() {
        return getInternalClass(null).getName();
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return isMonthType() ? IntervalMonthData.class : IntervalSecondData.class;
    }

    @Override
    public String getNameString() {
        return "INTERVAL " + qualifier();
    }

    private String qualifier() {
        return startField == endField ? fieldNames[startField]
                                      : fieldNames[startField] + " TO " + fieldNames[endField];
    }

    @Override
    public String getDefinition() {
        StringBuilder sb = new StringBuilder("INTERVAL ").append(fieldNames[startField]);

        // A precision of 2 and a seconds scale of 6 are left out. DAY(3) TO SECOND(2) prints
        // "INTERVAL DAY(3) TO SECOND(2)", and SECOND(2,6) prints "INTERVAL SECOND".
        if (precision != 2 || startField == 5 && scale != 6) {
            sb.append('(').append(precision);

            if (startField == 5 && scale != 6) {
                sb.append(',').append(scale);
            }

            sb.append(')');
        }

        if (startField != endField) {
            sb.append(" TO ").append(fieldNames[endField]);

            if (endField == 5 && scale != 6) {
                sb.append('(').append(scale).append(')');
            }
        }

        return sb.toString();
    }

    @Override
    public int compare(Session session, Object a, Object b) {
        // Null sorts below any value. Both values must be of one class, since b is cast to the
        // class found for a.
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        if (a instanceof IntervalMonthData) {
            return ((IntervalMonthData) a).compareTo((IntervalMonthData) b);
        }

        return ((IntervalSecondData) a).compareTo((IntervalSecondData) b);
    }

    /**
     * Drops the parts below the last field, and checks the leading field against the precision.
     */
    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        long limit = 1;

        // limit becomes 10 to the power of the precision, stopping before it could overflow. With
        // precision 2 it is 100, so a leading field of 99 passes and 100 throws.
        for (int i = 0; i < precision && limit < Long.MAX_VALUE / 10; i++) {
            limit *= 10;
        }

        if (a instanceof IntervalMonthData) {
            long months  = ((IntervalMonthData) a).getMonths();
            // With a YEAR start the leading field is whole years: 1200 months under precision 2 is
            // 100 years and fails.
            long leading = startField == 0 ? months / 12 : months;

            if (Math.abs(leading) >= limit) {
                throw com.alvitra.ds.error.Error.error(3435);
            }

            // A YEAR-only type keeps whole years, and division truncates toward zero, so 18 months
            // becomes 12 and -18 becomes -12.
            return endField == 0 ? new IntervalMonthData(months / 12 * 12) : a;
        }

        IntervalSecondData data    = (IntervalSecondData) a;
        long               seconds = data.getSeconds();
        long               unit    = fieldSeconds[endField];

        // fieldSeconds[startField] is nonzero here, because the types holding second values start
        // at DAY or later.
        if (Math.abs(seconds / fieldSeconds[startField]) >= limit) {
            throw com.alvitra.ds.error.Error.error(3435);
        }

        if (endField != 5) {
            // Parts below the last field are cut: HOUR TO MINUTE turns 3725 seconds into 3720 and
            // drops every nanosecond.
            return new IntervalSecondData(seconds / unit * unit, 0);
        }

        int factor = 1;

        // factor is 10 to the power of 9 minus the scale. With scale 2 it is 10^7, so 123456789
        // nanos becomes 120000000. Java's % keeps the sign, so negative nanos are also cut toward
        // zero.
        for (int i = scale; i < 9; i++) {
            factor *= 10;
        }

        int nanos = data.getNanos() - data.getNanos() % factor;

        // Returns the same object when no digit was dropped.
        return nanos == data.getNanos() ? data : new IntervalSecondData(seconds, nanos);
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        // Type code 0 and an interval of the same group need no parsing, only fitting to this
        // type's limits.
        if (otherType.typeCode == 0 || otherType.isIntervalType() && otherType.typeComparisonGroup == typeComparisonGroup) {
            return convertToTypeLimits(session, a);
        }

        if (otherType.isCharacterType()) {
            return convertToTypeLimits(session, fromString((String) a));
        }

        // A number is accepted only for a single-field type, where it counts units of that field.
        // canConvertFrom states the same rules.
        if (otherType.isNumberType() && startField == endField) {
            return convertToTypeLimits(session, fromNumber((Number) a));
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    private Object fromNumber(Number n) {
        if (isMonthType()) {
            // The fraction of a number is dropped for the month group. For YEAR, 2.7 gives 24
            // months.
            return new IntervalMonthData(startField == 0 ? n.longValue() * 12 : n.longValue());
        }

        // Going through the number's text keeps its decimal digits exactly. For HOUR, 1.5 gives
        // 5400 seconds, and for DAY, 0.25 gives 21600. Fraction digits past the ninth are cut by
        // intValue.
        BigDecimal seconds = new BigDecimal(n.toString()).multiply(BigDecimal.valueOf(fieldSeconds[startField]));
        long       whole   = seconds.longValue();
        int        nanos   = seconds.subtract(BigDecimal.valueOf(whole)).movePointRight(9).intValue();

        return new IntervalSecondData(whole, nanos);
    }

    /**
     * Reads the text of an interval of this type, such as "1-6" for YEAR TO MONTH or "-1 12:30"
     * for DAY TO MINUTE.
     */
    private Object fromString(String s) {
        s = s.trim();

        boolean negative = s.startsWith("-");

        // One leading sign applies to the whole value. After it, '-' only separates fields, as in
        // "1-6" for YEAR TO MONTH.
        if (negative || s.startsWith("+")) {
            s = s.substring(1).trim();
        }

        List<String> parts  = new ArrayList<>();
        String       digits = "";

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // A dot counts as a digit only in the last part and only when the type ends at SECOND.
            // So "1 02:30:00.5" parses, but a dot in any earlier field throws.
            if (Character.isDigit(c) || c == '.' && endField == 5 && parts.size() == endField - startField) {
                digits += c;
            } else if (c == ' ' || c == ':' || c == '-') {
                parts.add(digits);

                digits = "";
            } else {
                throw com.alvitra.ds.error.Error.error(3438, s);
            }
        }

        parts.add(digits);

        // There must be one part per field. Empty parts, as from doubled separators, reach
        // Long.parseLong or BigDecimal and fail there as NumberFormatException.
        if (parts.size() != endField - startField + 1) {
            throw com.alvitra.ds.error.Error.error(3438, s);
        }

        try {
            if (isMonthType()) {
                long months = 0;

                for (int i = 0; i < parts.size(); i++) {
                    long value = Long.parseLong(parts.get(i));

                    // Only the YEAR part is scaled: "1-6" gives 1*12 + 6 = 18 months.
                    months += startField + i == 0 ? value * 12 : value;
                }

                return new IntervalMonthData(negative ? -months : months);
            }

            long seconds = 0;
            int  nanos   = 0;

            for (int i = 0; i < parts.size(); i++) {
                int        field = startField + i;
                BigDecimal value = new BigDecimal(parts.get(i));

                // Each part is scaled by its field's seconds. "-1 12:30" for DAY TO MINUTE gives
                // 86400 + 43200 + 1800 = 131400, stored as -131400.
                seconds += value.longValue() * fieldSeconds[field];

                if (field == 5) {
                    // Only the SECOND part carries a fraction: "00.5" gives 500000000 nanos.
                    nanos = value.subtract(BigDecimal.valueOf(value.longValue())).movePointRight(9).intValue();
                }
            }

            // The sign goes on both parts, keeping seconds and nanos of one sign as the comparison
            // and formatting code expects.
            return negative ? new IntervalSecondData(-seconds, -nanos) : new IntervalSecondData(seconds, nanos);
        } catch (NumberFormatException e) {
            throw com.alvitra.ds.error.Error.error(3438, s);
        }
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        // Dispatch here is on the Java class of the value, since no source type is given.
        if (a instanceof IntervalMonthData || a instanceof IntervalSecondData) {
            return convertToTypeLimits(session, a);
        }

        if (a instanceof String) {
            return convertToTypeLimits(session, fromString((String) a));
        }

        if (a instanceof Number && startField == endField) {
            return convertToTypeLimits(session, fromNumber((Number) a));
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    @Override
    public String convertToString(Object a) {
        if (a == null) {
            return null;
        }

        if (a instanceof IntervalMonthData) {
            return intervalMonthToString(((IntervalMonthData) a).getMonths());
        }

        IntervalSecondData data = (IntervalSecondData) a;

        return intervalSecondToString(data.getSeconds(), data.getNanos(), true);
    }

    /**
     * Returns the text of a year-month interval in the fields of this type, such as "1-06".
     */
    public String intervalMonthToString(long months) {
        StringBuilder sb = new StringBuilder();

        // The sign is written once, before the absolute value is split. 18 months gives "1-06"
        // under YEAR TO MONTH, "1" under YEAR and "18" under MONTH.
        if (months < 0) {
            sb.append('-');

            months = -months;
        }

        if (startField == 0) {
            sb.append(months / 12);

            if (endField == 1) {
                sb.append('-').append(String.format("%02d", months % 12));
            }
        } else {
            sb.append(months);
        }

        return sb.toString();
    }

    /**
     * Returns the text of a day-time interval in the fields of this type, such as "1 02:30:00.5"
     * for DAY TO SECOND or "02:30" for HOUR TO MINUTE. The sign of a negative interval is written
     * only when signed is true.
     */
    public String intervalSecondToString(long seconds, int nanos, boolean signed) {
        StringBuilder sb = new StringBuilder();

        // A value is negative when either part is. Both parts are flipped so the division below
        // works on values of zero or more.
        if (seconds < 0 || nanos < 0) {
            if (signed) {
                sb.append('-');
            }

            seconds = -seconds;
            nanos   = -nanos;
        }

        for (int field = startField; field <= endField; field++) {
            // Only non-leading fields are reduced by their range, so the leading field may exceed
            // it: 108000 seconds under HOUR TO MINUTE prints "30:00". A field's range is never
            // zero when it is not leading, because second types start at DAY or later.
            long value = seconds / fieldSeconds[field];

            if (field == startField) {
                sb.append(value);
            } else {
                // Only the step from DAY to HOUR uses a space. Every other step uses a colon.
                sb.append(field == 3 && startField == 2 ? ' ' : ':');
                sb.append(String.format("%02d", value % fieldLimits[field]));
            }
        }

        if (endField == 5 && scale > 0) {
            // Adding 10^9 pads nanos to nine digits before the first scale digits are taken.
            // 5000000 nanos with scale 3 gives "1005000000", then "005".
            sb.append('.').append(Integer.toString(1000000000 + nanos).substring(1, 1 + scale));
        }

        return sb.toString();
    }

    @Override
    public String convertToSQLString(Object a) {
        if (a == null) {
            return "NULL";
        }

        // Gives, for example, "INTERVAL '1-06' YEAR TO MONTH". Precision and scale are not
        // written.
        return "INTERVAL '" + convertToString(a) + "' " + qualifier();
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        return otherType.typeCode == 0 || otherType.isCharacterType()
               || otherType.isIntervalType() && otherType.typeComparisonGroup == typeComparisonGroup
               || otherType.isNumberType() && startField == endField;
    }

    @Override
    public Object negate(Object a) {
        if (a == null) {
            return null;
        }

        if (a instanceof IntervalMonthData) {
            return new IntervalMonthData(-((IntervalMonthData) a).getMonths());
        }

        IntervalSecondData data = (IntervalSecondData) a;

        return new IntervalSecondData(-data.getSeconds(), -data.getNanos());
    }

    @Override
    public Type getAggregateType(Type other) {
        // A character or code-0 type yields this type unchanged.
        if (other == null || other.typeCode == 0) {
            return this;
        }

        if (other.isCharacterType()) {
            return this;
        }

        if (!other.isIntervalType() || other.typeComparisonGroup != typeComparisonGroup) {
            throw com.alvitra.ds.error.Error.error(5562);
        }

        IntervalType o = (IntervalType) other;

        // Widens to cover both field ranges with the larger precision and scale. HOUR TO MINUTE
        // with DAY TO HOUR gives DAY TO MINUTE, code 109.
        return getIntervalType(getTypeCode(Math.min(startField, o.startField), Math.max(endField, o.endField)),
                               Math.max(precision, o.precision), Math.max(scale, o.scale));
    }

    /**
     * Intervals add and subtract (OpTypes 32, 33) to their aggregate, multiply and divide by a
     * number (34, 35) to this type, and add to a datetime to the datetime type.
     */
    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        if (other == null || other.typeCode == 0) {
            return this;
        }

        if (other.isNumberType() && (operation == 34 || operation == 35)) {
            return this;
        }

        // Only addition yields the datetime type. Subtraction with a datetime finds no case and
        // throws.
        if (other.isDateTimeType() && operation == 32) {
            return other;
        }

        if (other.isIntervalType() && (operation == 32 || operation == 33)) {
            return getAggregateType(other);
        }

        throw com.alvitra.ds.error.Error.error(5563);
    }
}
