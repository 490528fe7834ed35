/*
 * Describes the BOOLEAN type: its JDBC mapping, a display width of 5 (the length of FALSE), its
 * ordering and its conversions from character, bit and numeric values. Text goes through
 * fromString, which accepts TRUE, FALSE and UNKNOWN in any case and with surrounding spaces;
 * UNKNOWN gives null. Numbers are compared as doubles with zero, so 0 and 0.0 give FALSE and any
 * other value gives TRUE. In aggregates and combined operations, BOOLEAN pairs only with null,
 * type code 0 or another boolean type.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

/**
 * The BOOLEAN type (16). Values are Boolean.
 */
public final class BooleanType extends Type {

    BooleanType() {
        super(16, 16, 0, 0);
    }

    @Override
    public boolean isBooleanType() {
        return true;
    }

    @Override
    public int displaySize() {
        return 5;
    }

    @Override
    public int getJDBCTypeCode() {
        return java.sql.Types.BOOLEAN;
    }

    @Override
    public String getJDBCClassName() {
        return Boolean.class.getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        return Boolean.class;
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return Boolean.class;
    }

    @Override
    public String getNameString() {
        return "BOOLEAN";
    }

    @Override
    public String getDefinition() {
        return "BOOLEAN";
    }

    /**
     * FALSE sorts before TRUE.
     */
    @Override
    public int compare(Session session, Object a, Object b) {
        // Null sorts before both values, and Boolean.compare puts false before true.
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        return Boolean.compare((Boolean) a, (Boolean) b);
    }

    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        return a;
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        if (otherType.isBooleanType()) {
            return a;
        }

        // A character value is cast to String here, so the source must hold Strings.
        if (otherType.isCharacterType()) {
            return fromString((String) a);
        }

        if (otherType.isBitType()) {
            // Bit values are converted by the source type's own convertSQLToJava, and its result
            // is returned as is.
            return otherType.convertSQLToJava(session, a);
        }

        if (otherType.isNumberType()) {
            // The comparison is on the double value, so a fraction such as 0.1 gives TRUE, and
            // NaN, being unequal to 0, also gives TRUE.
            return Boolean.valueOf(((Number) a).doubleValue() != 0);
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    private static Boolean fromString(String s) {
        // Trimming lets text such as " true " match. Any text other than the three words throws
        // error 3438.
        s = s.trim();

        if (s.equalsIgnoreCase("TRUE")) {
            return Boolean.TRUE;
        }

        if (s.equalsIgnoreCase("FALSE")) {
            return Boolean.FALSE;
        }

        if (s.equalsIgnoreCase("UNKNOWN")) {
            // UNKNOWN is the SQL unknown truth value and maps to null.
            return null;
        }

        throw com.alvitra.ds.error.Error.error(3438);
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        // The value passes through OtherTypeWrapper.unwrap before the checks below, so they test
        // the result of that call rather than the value as given.
        a = OtherTypeWrapper.unwrap(a);

        if (a == null || a instanceof Boolean) {
            return a;
        }

        if (a instanceof String) {
            return fromString((String) a);
        }

        if (a instanceof Number) {
            return Boolean.valueOf(((Number) a).doubleValue() != 0);
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    @Override
    public String convertToString(Object a) {
        return a == null ? null : ((Boolean) a).booleanValue() ? "TRUE" : "FALSE";
    }

    @Override
    public String convertToSQLString(Object a) {
        // A null prints as the literal UNKNOWN rather than NULL.
        return a == null ? "UNKNOWN" : convertToString(a);
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        return otherType.typeCode == 0 || otherType.isBooleanType() || otherType.isCharacterType()
               || otherType.isBitType() || otherType.isNumberType();
    }

    @Override
    public Type getAggregateType(Type other) {
        // Aggregation throws 5562 for any other type, while getCombinedType throws 5563 for the
        // same case.
        if (other == null || other.typeCode == 0 || other.isBooleanType()) {
            return this;
        }

        throw com.alvitra.ds.error.Error.error(5562);
    }

    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        if (other != null && other.typeCode != 0 && !other.isBooleanType()) {
            throw com.alvitra.ds.error.Error.error(5563);
        }

        return this;
    }
}
