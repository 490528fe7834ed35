package com.alvitra.ds.types;

import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.ds.session.Session;
import com.alvitra.sdo.ImmutableEventDatagram;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * The SQL types of Java classes, for parameters, function results and columns made from Java
 * objects.
 */
public class Types {

    /** The types of the classes of plain values, by class name. */
    private static final Map<String, Type> typesByClassName = new HashMap<>();

    static {
        put(Type.SQL_VARCHAR, String.class);
        put(Type.SQL_INTEGER, Integer.class, int.class);
        put(Type.SQL_SMALLINT, Short.class, short.class);
        put(Type.TINYINT, Byte.class, byte.class);
        put(Type.SQL_BIGINT, Long.class, long.class);
        put(Type.SQL_DOUBLE, Double.class, double.class, Float.class, float.class);
        put(Type.SQL_DECIMAL, BigDecimal.class, BigInteger.class);
        put(Type.SQL_BOOLEAN, Boolean.class, boolean.class);
        put(Type.SQL_VARBINARY, byte[].class, BinaryData.class);
        put(Type.SQL_DATE, java.sql.Date.class);
        put(Type.SQL_TIME, java.sql.Time.class);
        put(Type.SQL_TIMESTAMP, java.sql.Timestamp.class, TimestampData.class);
        put(Type.SQL_BLOB, java.sql.Blob.class);
        put(Type.SQL_CLOB, java.sql.Clob.class);
        put(Type.OTHER, Object.class);
        put(FacetsType.DEFAULT, Facets.class);
        put(AspectsType.DEFAULT, Aspects.class);
    }

    private static void put(Type type, Class<?>... classes) {
        for (Class<?> c : classes) {
            typesByClassName.put(c.getName(), type);
        }
    }

    /**
     * Returns the SQL type of the class of the given name if it is the class of a plain value
     * (String, the numbers, Boolean, byte[], java.sql dates, BLOB and CLOB, Object, Facets and
     * Aspects), otherwise null.
     */
    public static Type getParameterSQLType(Session session, String className) {
        return className == null ? null : typesByClassName.get(className);
    }

    /**
     * Returns the SQL type of values of the class: the type of a plain value class, EVENT for
     * event classes, an ARRAY of the component type for arrays, and for any other class an OTHER
     * type of that class.
     */
    public static Type getParameterSQLType(Session session, Class<?> c) {
        if (c == null) {
            return null;
        }

        Type type = typesByClassName.get(c.getName());

        if (type != null) {
            return type;
        }

        if (ImmutableEventDatagram.class.isAssignableFrom(c)) {
            return new EventType(c.getSimpleName(), c);
        }

        if (c.isArray()) {
            Type elementType = getParameterSQLType(session, c.getComponentType());

            return new ArrayType(elementType, Integer.MAX_VALUE);
        }

        if (java.util.Date.class.isAssignableFrom(c)) {
            return Type.getSystemType("date");
        }

        return new OtherType(c.getSimpleName(), c);
    }
}
