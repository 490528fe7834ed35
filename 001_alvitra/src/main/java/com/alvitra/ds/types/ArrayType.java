/*
 * Defines the SQL ARRAY type over one element type, whose values are Object[] arrays of element
 * values. Every conversion into this type maps each element through the element type, then runs
 * convertToTypeLimits, which enforces the cardinality limit and limits each element. Comparison is
 * element by element, with length breaking ties. getAggregateType and getCombinedType work out the
 * element type and cardinality that result when two array types meet in a union or a
 * concatenation.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.sql.SQLException;
import java.util.List;

/**
 * The ARRAY type (50) of an element type. Values are Object[] of element values. A maximum
 * cardinality of 0 or less sets no limit.
 */
public class ArrayType extends Type {

    /**
     * getDefinition leaves this cardinality out of the text, so an array with 1024 elements prints
     * as a plain "ARRAY".
     */
    public static final int defaultArrayCardinality = 1024;

    /**
     * Never null: the constructor puts SQL_ALL_TYPES in place of a null element type.
     */
    final Type dataType;
    /**
     * Public and changeable through setMaxCardinality; convertToTypeLimits reads it on each call,
     * so a change applies to later conversions.
     */
    public int maxCardinality;

    public ArrayType(Type dataType, int maxCardinality) {
        // Both the type group and the type code are 50; the package-private constructor below lets
        // other codes be given.
        this(50, 50, dataType, maxCardinality);
    }

    ArrayType(int typeGroup, int type, Type dataType, int maxCardinality) {
        super(typeGroup, type, 0, 0);

        // Defaulting here means the element methods called on dataType never meet a null type.
        this.dataType       = dataType == null ? SQL_ALL_TYPES : dataType;
        this.maxCardinality = maxCardinality;
    }

    public void setMaxCardinality(int maxCardinality) {
        this.maxCardinality = maxCardinality;
    }

    @Override
    public boolean isArrayType() {
        return true;
    }

    @Override
    public Type collectionBaseType() {
        return dataType;
    }

    @Override
    public int displaySize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getJDBCTypeCode() {
        return java.sql.Types.ARRAY;
    }

    @Override
    public String getJDBCClassName() {
        return java.sql.Array.class.getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        return java.sql.Array.class;
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return Object[].class;
    }

    @Override
    public String getNameString() {
        return "ARRAY";
    }

    @Override
    public String getFullNameString() {
        return getDefinition();
    }

    @Override
    public String getDefinition() {
        // For example, if the element definition is INTEGER and maxCardinality is 10, the result
        // is "INTEGER ARRAY[10]". With 1024, Integer.MAX_VALUE or 0, it is just "INTEGER ARRAY".
        StringBuilder sb = new StringBuilder(dataType.getTypeDefinition()).append(" ARRAY");

        if (maxCardinality > 0 && maxCardinality != defaultArrayCardinality
                && maxCardinality != Integer.MAX_VALUE) {
            sb.append('[').append(maxCardinality).append(']');
        }

        return sb.toString();
    }

    /**
     * Compares element by element; a shorter array that is a prefix of the other sorts first.
     */
    @Override
    public int compare(Session session, Object a, Object b) {
        // Identical references, including two nulls, are equal. Otherwise a null sorts before any
        // array.
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        Object[] arrA = (Object[]) a;
        Object[] arrB = (Object[]) b;
        // Only the common prefix is compared element by element. For example, [1,5] against
        // [1,2,3] is decided at index 1 by the element type, whereas [1,2] against [1,2,3] ties on
        // both elements and falls to the length compare below, giving -1.
        int      n    = Math.min(arrA.length, arrB.length);

        for (int i = 0; i < n; i++) {
            int c = dataType.compare(session, arrA[i], arrB[i]);

            if (c != 0) {
                return c;
            }
        }

        return Integer.compare(arrA.length, arrB.length);
    }

    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        Object[] arr = (Object[]) a;

        // The cardinality check comes before any element work, so an oversized array fails with
        // error 3490 without converting its elements.
        if (maxCardinality > 0 && arr.length > maxCardinality) {
            throw com.alvitra.ds.error.Error.error(3490);
        }

        // A new array is always returned, even for an empty input, so the caller's array is not
        // changed by the element limits.
        Object[] result = new Object[arr.length];

        for (int i = 0; i < arr.length; i++) {
            result[i] = dataType.convertToTypeLimits(session, arr[i]);
        }

        return result;
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        // A source type code of 0 carries no element type to convert from, so the value takes the
        // same path as a plain Java value.
        if (otherType.typeCode == 0) {
            return convertToDefaultType(session, a);
        }

        if (!otherType.isArrayType()) {
            throw com.alvitra.ds.error.Error.error(5561);
        }

        Object[] arr       = (Object[]) a;
        Type     otherBase = otherType.collectionBaseType();
        Object[] result    = new Object[arr.length];

        for (int i = 0; i < arr.length; i++) {
            // Each element converts from the other array's element type. The result then passes
            // through convertToTypeLimits, which checks the cardinality.
            result[i] = dataType.convertToType(session, arr[i], otherBase);
        }

        return convertToTypeLimits(session, result);
    }

    /**
     * Converts an Object[], a List or a java.sql.Array element by element.
     */
    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        // The value is unwrapped first, so a wrapped array is recognised by the instanceof tests
        // that follow.
        a = OtherTypeWrapper.unwrap(a);

        if (a == null) {
            return null;
        }

        Object[] arr;

        if (a instanceof Object[]) {
            arr = (Object[]) a;
        } else if (a instanceof List) {
            arr = ((List<?>) a).toArray();
        } else if (a instanceof java.sql.Array) {
            try {
                // A SQLException from the JDBC array is reported as conversion error 5561,
                // carrying its message.
                arr = (Object[]) ((java.sql.Array) a).getArray();
            } catch (SQLException e) {
                throw com.alvitra.ds.error.Error.error(5561, e.getMessage());
            }
        } else {
            throw com.alvitra.ds.error.Error.error(5561);
        }

        Object[] result = new Object[arr.length];

        for (int i = 0; i < arr.length; i++) {
            // An element type with code 0 has no default conversion, so elements pass through as
            // they are.
            result[i] = dataType.typeCode == 0 ? arr[i] : dataType.convertToDefaultType(session, arr[i]);
        }

        return convertToTypeLimits(session, result);
    }

    @Override
    public Object convertJavaToSQL(SessionInterface session, Object a) {
        return convertToDefaultType(session, a);
    }

    /**
     * Returns an Object[] of the Java values of the elements.
     */
    @Override
    public Object convertSQLToJava(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        Object[] arr    = (Object[]) a;
        // No cardinality check here: values leaving the engine are only mapped element by element
        // to their Java form.
        Object[] result = new Object[arr.length];

        for (int i = 0; i < arr.length; i++) {
            result[i] = dataType.convertSQLToJava(session, arr[i]);
        }

        return result;
    }

    @Override
    public String convertToString(Object a) {
        return a == null ? null : convertToSQLString(a);
    }

    /**
     * Returns the array constructor, such as ARRAY[1,2].
     */
    @Override
    public String convertToSQLString(Object a) {
        if (a == null) {
            return "NULL";
        }

        Object[]      arr = (Object[]) a;
        // With elements printed as 1 and 2, the result is ARRAY[1,2]; an empty array gives
        // ARRAY[].
        StringBuilder sb  = new StringBuilder("ARRAY[");

        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                sb.append(',');
            }

            sb.append(dataType.convertToSQLString(arr[i]));
        }

        return sb.append(']').toString();
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        // Only a code-0 type or an array whose element types convert qualifies. canBeAssignedFrom
        // below also accepts a null type.
        return otherType.typeCode == 0
               || otherType.isArrayType() && dataType.canConvertFrom(otherType.collectionBaseType());
    }

    @Override
    public boolean canBeAssignedFrom(Type otherType) {
        if (otherType == null || otherType.typeCode == 0) {
            return true;
        }

        return otherType.isArrayType() && dataType.canBeAssignedFrom(otherType.collectionBaseType());
    }

    @Override
    public Type getAggregateType(Type other) {
        if (other == null || other.typeCode == 0 || other == this) {
            return this;
        }

        if (!other.isArrayType()) {
            throw com.alvitra.ds.error.Error.error(5562);
        }

        ArrayType o        = (ArrayType) other;
        Type      elements = dataType.getAggregateType(o.dataType);
        // An unlimited side makes the result unlimited. Otherwise the larger limit wins, so limits
        // of 10 and 20 give 20, and 10 with 0 gives 0.
        int       max      = maxCardinality <= 0 || o.maxCardinality <= 0 ? 0
                                                                         : Math.max(maxCardinality, o.maxCardinality);

        return new ArrayType(elements, max);
    }

    /**
     * Concatenation (OpTypes 36) of two arrays, or of an array and an element, is an array of the
     * sum of the cardinalities.
     */
    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        // Operations other than concatenation use the same rules as a union.
        if (operation != 36) {
            return getAggregateType(other);
        }

        if (other == null || other.typeCode == 0) {
            return this;
        }

        Type otherBase = other.isArrayType() ? other.collectionBaseType() : other;
        // A single element counts as a cardinality of one. For example, an ARRAY[10] concatenated
        // with an element gives 11, and with an ARRAY[5] gives 15; an unlimited side keeps the
        // result unlimited.
        int  otherMax  = other.isArrayType() ? ((ArrayType) other).maxCardinality : 1;
        int  max       = maxCardinality <= 0 || otherMax <= 0 ? 0 : maxCardinality + otherMax;

        return new ArrayType(dataType.getAggregateType(otherBase), max);
    }

    @Override
    public boolean equals(Object other) {
        // The && short-circuits, so the casts to ArrayType run only after super.equals has
        // returned true.
        return super.equals(other) && dataType.equals(((ArrayType) other).dataType)
               && maxCardinality == ((ArrayType) other).maxCardinality;
    }

    @Override
    public int hashCode() {
        // maxCardinality is not hashed, so types that differ only in cardinality share a hash
        // code, which stays consistent with equals.
        return super.hashCode() ^ dataType.hashCode();
    }
}
