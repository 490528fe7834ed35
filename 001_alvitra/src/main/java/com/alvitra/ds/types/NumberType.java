/*
 * Maps SQL number values between Java classes and checks them against the type's range, precision
 * and scale. convertToType and convertToDefaultType turn any Number, numeric text or Boolean into
 * a value through convertNumber. That method truncates to an integral range, or rounds through
 * convertToTypeLimits to the declared precision and scale. compare chooses long, double or
 * BigDecimal arithmetic by the operands' classes, with toDecimal bridging mixed classes.
 * getAggregateType and getCombinedType derive result types from rank() and from precision and
 * scale. getNumberType hands out the shared constants for fixed-size codes and builds new
 * instances only for the rest.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * The number types: TINYINT (-6), SMALLINT (5), INTEGER (4) and BIGINT (25), the approximate REAL
 * (7), FLOAT (6) and DOUBLE (8), and the exact NUMERIC (2) and DECIMAL (3) with precision and
 * scale. Values are Integer for TINYINT, SMALLINT and INTEGER, Long for BIGINT, Double for the
 * approximate types and BigDecimal for NUMERIC and DECIMAL.
 */
public final class NumberType extends Type {

    static final int defaultNumericPrecision = 128;
    static final int defaultNumericScale     = 32;

    public NumberType(int type, long precision, int scale) {
        super(2, type, precision, scale);
    }

    /**
     * Fixed-size codes ignore precision and scale, so getNumberType(4, 99, 5) is still
     * SQL_INTEGER. Codes 2, 3 and any unlisted code get a new instance with the given values.
     */
    static NumberType getNumberType(int type, long precision, int scale) {
        switch (type) {

            case -6 :
                return TINYINT;

            case 5 :
                return SQL_SMALLINT;

            case 4 :
                return SQL_INTEGER;

            case 25 :
                return SQL_BIGINT;

            case 7 :
                return SQL_REAL;

            case 6 :
                return SQL_FLOAT;

            case 8 :
                return SQL_DOUBLE;

            default :
                return new NumberType(type, precision, scale);
        }
    }

    @Override
    public boolean isNumberType() {
        return true;
    }

    @Override
    public boolean isIntegralType() {
        return typeCode == -6 || typeCode == 5 || typeCode == 4 || typeCode == 25;
    }

    @Override
    public boolean isExactNumberType() {
        // Every code other than the three approximate ones counts as exact, NUMERIC and DECIMAL
        // included.
        return typeCode != 6 && typeCode != 7 && typeCode != 8;
    }

    private boolean isDecimalType() {
        return typeCode == 2 || typeCode == 3;
    }

    /**
     * Returns the rank of the type in widening: integral types by size, then decimal, then the
     * approximate types.
     */
    private int rank() {
        // Used by getAggregateType and getCombinedType, where the higher rank wins: SMALLINT (2)
        // with BIGINT (4) gives BIGINT. The default 6 covers REAL, FLOAT, DOUBLE and any unlisted
        // code.
        switch (typeCode) {

            case -6 :
                return 1;

            case 5 :
                return 2;

            case 4 :
                return 3;

            case 25 :
                return 4;

            case 2 :
            case 3 :
                return 5;

            default :
                return 6;
        }
    }

    @Override
    public int displaySize() {
        switch (typeCode) {

            case -6 :
                return 4;

            case 5 :
                return 6;

            case 4 :
                return 11;

            case 25 :
                return 20;

            case 6 :
            case 7 :
            case 8 :
                return 23;

            default :
                // NUMERIC and DECIMAL use precision plus two, capped so the int cast cannot
                // overflow: precision 10 gives 12.
                return precision + 2 > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) precision + 2;
        }
    }

    @Override
    public int getJDBCTypeCode() {
        // The internal BIGINT code 25 is not java.sql.Types.BIGINT, so it is mapped; every other
        // code passes through as the JDBC code.
        return typeCode == 25 ? java.sql.Types.BIGINT : typeCode;
    }

    @Override
    public String getJDBCClassName() {
        return getJDBCClass().getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        switch (typeCode) {

            case -6 :
            case 5 :
            case 4 :
                return Integer.class;

            case 25 :
                return Long.class;

            case 6 :
            case 7 :
            case 8 :
                return Double.class;

            default :
                return BigDecimal.class;
        }
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        // Internal values use the JDBC classes; convertSQLToJava narrows TINYINT, SMALLINT and
        // REAL only on the way out.
        return getJDBCClass();
    }

    @Override
    public int getJDBCPrecision() {
        switch (typeCode) {

            case 6 :
            case 7 :
            case 8 :
                // 17 significant digits are enough to round-trip any double.
                return 17;

            default :
                return super.getJDBCPrecision();
        }
    }

    @Override
    public String getNameString() {
        switch (typeCode) {

            case -6 :
                return "TINYINT";

            case 5 :
                return "SMALLINT";

            case 4 :
                return "INTEGER";

            case 25 :
                return "BIGINT";

            case 7 :
                return "REAL";

            case 6 :
                return "FLOAT";

            case 8 :
                return "DOUBLE";

            case 2 :
                return "NUMERIC";

            default :
                return "DECIMAL";
        }
    }

    @Override
    public String getDefinition() {
        if (!isDecimalType()) {
            return getNameString();
        }

        // A zero scale is left out: precision 10, scale 2 gives DECIMAL(10,2), and scale 0 gives
        // DECIMAL(10).
        return getNameString() + '(' + precision + (scale == 0 ? "" : "," + scale) + ')';
    }

    @Override
    public int compare(Session session, Object a, Object b) {
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        // Integer and Long are compared as long, so Integer 5 against Long 7 gives -1.
        if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long)) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }

        if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float) {
            // If either side is floating point, both are compared as double; Double.compare puts
            // NaN above every other value and -0.0 below 0.0.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }

        // Remaining mixes, such as BigDecimal with Integer, go through toDecimal; signum limits
        // the result to -1, 0 or 1.
        return Integer.signum(toDecimal(a).compareTo(toDecimal(b)));
    }

    /**
     * NaN and infinities have no decimal form and raise error 3403. Number classes not handled
     * explicitly go through longValue, which drops any fraction.
     */
    private static BigDecimal toDecimal(Object a) {
        if (a instanceof BigDecimal) {
            return (BigDecimal) a;
        }

        if (a instanceof BigInteger) {
            return new BigDecimal((BigInteger) a);
        }

        if (a instanceof Double || a instanceof Float) {
            double d = ((Number) a).doubleValue();

            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw com.alvitra.ds.error.Error.error(3403);
            }

            // BigDecimal.valueOf uses the double's shortest text, so 0.1 becomes exactly 0.1, not
            // its binary expansion.
            return BigDecimal.valueOf(d);
        }

        return BigDecimal.valueOf(((Number) a).longValue());
    }

    /**
     * Checks an integral value against the range of the type, and rounds a decimal value to the
     * scale and checks it against the precision.
     */
    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        switch (typeCode) {

            case -6 :
                // TINYINT and SMALLINT values are held as Integer, so their narrower range is
                // enforced only here: 200 fails as TINYINT, 100 passes.
                checkRange(((Number) a).longValue(), Byte.MIN_VALUE, Byte.MAX_VALUE);

                return a;

            case 5 :
                checkRange(((Number) a).longValue(), Short.MIN_VALUE, Short.MAX_VALUE);

                return a;

            case 2 :
            case 3 :
                // For DECIMAL(5,2), 123.456 rounds to 123.46, which has 3 integer digits, within
                // 5-2=3. 1234.5 becomes 1234.50, has 4 integer digits and fails. A precision of 0
                // skips the digit check. The value must already be a BigDecimal here.
                BigDecimal d = ((BigDecimal) a).setScale(scale, RoundingMode.HALF_DOWN);

                if (precision > 0 && d.precision() - d.scale() > precision - scale) {
                    throw com.alvitra.ds.error.Error.error(3403);
                }

                return d;

            default :
                return a;
        }
    }

    private static void checkRange(long value, long min, long max) {
        if (value < min || value > max) {
            throw com.alvitra.ds.error.Error.error(3403);
        }
    }

    /**
     * Converts a number of any class to the class of this type, checking the range.
     */
    private Object convertNumber(SessionInterface session, Object a) {
        // Integral targets truncate toward zero, so 3.9 becomes 3 and -3.9 becomes -3, before the
        // Integer range check. TINYINT and SMALLINT then get their narrower check from
        // convertToTypeLimits.
        switch (typeCode) {

            case -6 :
            case 5 :
            case 4 : {
                BigDecimal d = toDecimal(a).setScale(0, RoundingMode.DOWN);

                if (d.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0
                        || d.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
                    throw com.alvitra.ds.error.Error.error(3403);
                }

                return convertToTypeLimits(session, Integer.valueOf(d.intValue()));
            }

            case 25 : {
                BigDecimal d = toDecimal(a).setScale(0, RoundingMode.DOWN);

                // The Long range is checked first because longValue would silently keep only the
                // low bits of a larger value.
                if (d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0
                        || d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
                    throw com.alvitra.ds.error.Error.error(3403);
                }

                return Long.valueOf(d.longValue());
            }

            case 6 :
            case 7 :
            case 8 :
                // Approximate targets take the doubleValue of any Number, with no range check.
                return Double.valueOf(((Number) a).doubleValue());

            default :
                // NUMERIC and DECIMAL stay exact through toDecimal, then are rounded and checked
                // against precision.
                return convertToTypeLimits(session, toDecimal(a));
        }
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        // Number and NULL-typed sources are converted directly, character sources are parsed, and
        // booleans become 1 or 0. Any other source type raises error 5561.
        if (otherType.isNumberType() || otherType.typeCode == 0) {
            return convertNumber(session, a);
        }

        if (otherType.isCharacterType()) {
            return convertNumber(session, parse((String) a));
        }

        if (otherType.isBooleanType()) {
            return convertNumber(session, ((Boolean) a).booleanValue() ? 1 : 0);
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    /**
     * Text with an exponent becomes Double and other text becomes BigDecimal, so '1.5' stays exact
     * while '1e3' is approximate. Whitespace is trimmed first, and unreadable text raises error
     * 3438.
     */
    private static Number parse(String s) {
        s = s.trim();

        try {
            if (s.indexOf('E') >= 0 || s.indexOf('e') >= 0) {
                return Double.valueOf(s);
            }

            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw com.alvitra.ds.error.Error.error(3438);
        }
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        // Strips an OtherTypeWrapper before the class checks below.
        a = OtherTypeWrapper.unwrap(a);

        if (a == null) {
            return null;
        }

        if (a instanceof Number) {
            return convertNumber(session, a);
        }

        if (a instanceof String) {
            return convertNumber(session, parse((String) a));
        }

        if (a instanceof Boolean) {
            return convertNumber(session, ((Boolean) a).booleanValue() ? 1 : 0);
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    /**
     * TINYINT and SMALLINT go to JDBC as Byte and Short, REAL as Float.
     */
    @Override
    public Object convertSQLToJava(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        // The internal Integer or Double is narrowed to the JDBC class for TINYINT, SMALLINT and
        // REAL; other codes return the value unchanged.
        switch (typeCode) {

            case -6 :
                return Byte.valueOf(((Number) a).byteValue());

            case 5 :
                return Short.valueOf(((Number) a).shortValue());

            case 7 :
                return Float.valueOf(((Number) a).floatValue());

            default :
                return a;
        }
    }

    @Override
    public String convertToString(Object a) {
        if (a == null) {
            return null;
        }

        if (a instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so 1E+3 prints as 1000.
            return ((BigDecimal) a).toPlainString();
        }

        return a.toString();
    }

    @Override
    public String convertToSQLString(Object a) {
        if (a == null) {
            return "NULL";
        }

        if (a instanceof Double) {
            double d = (Double) a;

            // NaN and infinities have no numeric literal, so they are written as division
            // expressions.
            if (Double.isNaN(d)) {
                return "(0E0/0E0)";
            }

            if (Double.isInfinite(d)) {
                return d > 0 ? "1E0/0" : "-1E0/0";
            }

            return Double.toString(d);
        }

        return convertToString(a);
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        // The accepted sources match the branches of convertToType: NULL, number, character and
        // boolean.
        return otherType.typeCode == 0 || otherType.isNumberType() || otherType.isCharacterType()
               || otherType.isBooleanType();
    }

    @Override
    public Object negate(Object a) {
        if (a == null) {
            return null;
        }

        switch (typeCode) {

            case -6 :
            case 5 :
            case 4 : {
                int i = (Integer) a;

                // Negating Integer.MIN_VALUE wraps back to itself, so it is rejected. The negated
                // value then passes through convertToTypeLimits, so TINYINT -128 negates to 128
                // and fails its range.
                if (i == Integer.MIN_VALUE) {
                    throw com.alvitra.ds.error.Error.error(3403);
                }

                return convertToTypeLimits(null, Integer.valueOf(-i));
            }

            case 25 : {
                long l = (Long) a;

                // Same wrap guard for BIGINT; no further range check is needed at Long width.
                if (l == Long.MIN_VALUE) {
                    throw com.alvitra.ds.error.Error.error(3403);
                }

                return Long.valueOf(-l);
            }

            case 6 :
            case 7 :
            case 8 :
                return Double.valueOf(-((Double) a).doubleValue());

            default :
                return ((BigDecimal) a).negate();
        }
    }

    @Override
    public Type getAggregateType(Type other) {
        // The NULL type or the same instance leaves this type unchanged. Character types decide
        // the result themselves, and other non-number types raise error 5562.
        if (other == null || other.typeCode == 0 || other == this) {
            return this;
        }

        if (other.isCharacterType()) {
            return other.getAggregateType(this);
        }

        if (!other.isNumberType()) {
            throw com.alvitra.ds.error.Error.error(5562);
        }

        NumberType o = (NumberType) other;

        if (isDecimalType() && o.isDecimalType()) {
            // Keeps the larger integer part and the larger scale. DECIMAL(5,2) with DECIMAL(6,1)
            // gives max(3,5)=5 integer digits and scale 2, so precision 7. The result keeps this
            // type's code.
            int  newScale   = Math.max(scale, o.scale);
            long whole      = Math.max(precision - scale, o.precision - o.scale);

            return getNumberType(typeCode, whole + newScale, newScale);
        }

        if (isDecimalType() && o.isIntegralType()) {
            // The decimal is kept if its integer digits cover the integral type's precision.
            // Otherwise precision grows: DECIMAL(5,2) with an integral type of precision 10
            // becomes precision 12, scale 2.
            return precision - scale >= o.precision ? this
                                                   : getNumberType(typeCode, o.precision + scale, scale);
        }

        if (o.isDecimalType() && isIntegralType()) {
            // Swaps the operands so the decimal-with-integral branch above handles this case.
            return o.getAggregateType(this);
        }

        // What is left is integral pairs and pairs with an approximate type: the higher rank wins,
        // and a tie keeps this type.
        return rank() >= o.rank() ? this : other;
    }

    /**
     * The result of an arithmetic operation (OpTypes 32 to 35): the approximate type if either is
     * approximate, a DECIMAL of the combined precision and scale if either is exact with a scale,
     * otherwise the wider integral type.
     */
    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        // The NULL type yields this type, and an interval with operation 34 yields the interval.
        if (other == null || other.typeCode == 0) {
            return this;
        }

        if (other.isIntervalType() && operation == 34) {
            return other;
        }

        if (!other.isNumberType()) {
            throw com.alvitra.ds.error.Error.error(5563);
        }

        NumberType o = (NumberType) other;

        // Any approximate operand makes the result SQL_DOUBLE, even REAL with REAL.
        if (rank() == 6 || o.rank() == 6) {
            return SQL_DOUBLE;
        }

        if (!isDecimalType() && !o.isDecimalType()) {
            // Two integral types give the wider one: INTEGER with SMALLINT gives INTEGER.
            return rank() >= o.rank() ? this : other;
        }

        // At least one side is NUMERIC or DECIMAL here; an integral side contributes its own
        // precision and scale, and the result always has code 3.
        long p1 = precision, p2 = o.precision;
        int  s1 = scale, s2 = o.scale;

        switch (operation) {

            case 34 :
                // Precisions and scales add: DECIMAL(5,2) with DECIMAL(4,1) gives DECIMAL(9,3).
                return getNumberType(3, p1 + p2, s1 + s2);

            case 35 :
                int newScale = Math.max(s1, s2);

                // DECIMAL(5,2) with DECIMAL(4,1) gives scale max(2,1)=2 and precision 5-2+1+2=6,
                // so DECIMAL(6,2).
                return getNumberType(3, p1 - s1 + s2 + newScale, newScale);

            default :
                int sc = Math.max(s1, s2);

                // Keeps the wider integer part plus one digit and the larger scale. DECIMAL(5,2)
                // with DECIMAL(4,1) gives max(3,3)+2+1=6, so DECIMAL(6,2).
                return getNumberType(3, Math.max(p1 - s1, p2 - s2) + sc + 1, sc);
        }
    }
}
