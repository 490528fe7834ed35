/*
 * Describes a dataspace type whose values are arbitrary Java objects, set by a numeric type code,
 * a name and a Java class given to the constructor. The JDBC and internal class queries return
 * that class, the type code queries return the stored code, and the name queries return the name.
 * Values pass through type conversions unchanged, except default conversion, which accepts only
 * Serializable objects. The string forms hex-encode the bytes of an OtherTypeWrapper. Aggregation
 * succeeds only with the same type code or with SQL_ALL_TYPES.
 */
package com.alvitra.ds.types;

import org.hsqldb.lib.StringConverter;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.io.Serializable;

// An instance of this class represents a loosely defined, persistent dataspace type
public class AbstractOtherTypeWrapper extends OtherType {
    private final String name;
    private final Class<?> wrapperClass;
    public AbstractOtherTypeWrapper(int typeCode, String name, Class<?> wrapperClass) {
        super(typeCode);
        this.name = name;
        this.wrapperClass = wrapperClass;
    }

    @Override
    public Type getCombinedType(Session session, Type other, int opType) {
        return null;
    }

    @Override
    public int displaySize() {
        // precision is wider than int, so values above Integer.MAX_VALUE are clamped before the
        // cast rather than wrapping around to a negative size.
        return precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) precision;
    }

    @Override
    public int getJDBCTypeCode() {
        return typeCode;
    }

    @Override
    public Class<?> getJDBCClass() {
        return wrapperClass;
    }

    @Override
    public String getJDBCClassName() {
        return wrapperClass.getName();
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return wrapperClass;
    }

    @Override
    public int getSQLGenericTypeCode() {
        return typeCode;
    }

    @Override
    public int typeCode() {
        return typeCode;
    }

    @Override
    public String getNameString() {
        return name;
    }

    // Returns the fully defined name
    public String getDefinition() {
        return name;
    }

    @Override
    public Type getAggregateType(Type other) {

        // Aggregating with a type of the same code, or with SQL_ALL_TYPES, yields this type; any
        // other pairing raises error 5562.
        if (typeCode == other.typeCode) {
            return this;
        }

        if (other == SQL_ALL_TYPES) {
            return this;
        }
        throw com.alvitra.ds.error.Error.error(5562);
    }

    /**
     * This session-less overload returns this type whatever the other type or operation.
     */
    public Type getCombinedType(Type other, int operation) {
        return this;
    }

    @Override
    public int compare(Session session, Object a, Object b) {

        // equals is called on a, so a must be non-null; equal values give 0 before any ordering is
        // tried.
        if (a.equals(b)) {
            return 0;
        }

        // When both values are Comparable, their natural order decides; otherwise any unequal pair
        // yields -1.
        if (a instanceof Comparable && b instanceof Comparable) {
            return ((Comparable)a).compareTo((Comparable)b);
        }

        return -1;
    }

    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        return a;
    }

    @Override
    public Object convertToType(SessionInterface session, Object a,
                                Type otherType) {
        return a;
    }

    @Override
    public Object convertToDefaultType(
            SessionInterface sessionInterface, Object a) {
        // Only Serializable objects are accepted as stored values; anything else raises error
        // 5561.
        if (a instanceof Serializable) {
            return a;
        } else {
            throw com.alvitra.ds.error.Error.error(5561);
        }
    }

    @Override
    public String convertToString(Object a) {
        if (a == null) {
            return null;
        } else {
            // A non-null value must be an OtherTypeWrapper, and its bytes are rendered as a hex
            // string.
            byte[] bytes = ((OtherTypeWrapper)a).getBytes();
            return StringConverter.byteArrayToHexString(bytes);
        }
    }

    @Override
    public String convertToSQLString(Object a) {
        if (a == null) {
            // null becomes the SQL keyword NULL; other values become a SQL hex literal of the
            // wrapper's bytes.
            return "NULL";
        } else {
            byte[] bytes = ((OtherTypeWrapper)a).getBytes();
            return StringConverter.byteArrayToSQLHexString(bytes);
        }
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        // Conversion is allowed from a type with the same code or with code 0, and refused for
        // every other source type.
        if (otherType.typeCode == typeCode) {
            return true;
        }

        // anything else that's serializable
        if (otherType.typeCode == 0) {
            return true;
        }
        return false;
    }

    public boolean isObjectType() {
        return true;
    }
}
