/*
 * Maps Java reflection types to SqlEdmType values: listed classes get primitive kinds from a
 * static table, arrays and parameterized collections become collections of their element type,
 * maps become the object type, and other classes become complex types named after the class. Those
 * results are then refined through the semantic type cache of the serializer context. The public
 * get(Type) dispatches to the Class and ParameterizedType overloads and logs an error and returns
 * the object type for anything they leave null, such as wildcards, type variables, excluded
 * classes or parameterized types that are neither collections nor maps.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.Trace;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to map java type to edm type
 */
public class JavaTypeToEdmMapping {

    /**
     * The lookup uses the exact class, so a subclass not listed here becomes a complex type
     * instead of a primitive.
     */
    private static final Map<Class<?>, EdmPrimitiveTypeKind> primitiveTypeMap =
        new HashMap<>();

    private static final List<Class<?>> excludedClassesMap =
        new ArrayList<>();

    // Add primitive type mapping
    static {
        primitiveTypeMap.put(Boolean.class, EdmPrimitiveTypeKind.Boolean);
        primitiveTypeMap.put(Byte.class, EdmPrimitiveTypeKind.Byte);
        primitiveTypeMap.put(Character.class, EdmPrimitiveTypeKind.String);
        primitiveTypeMap.put(Integer.class, EdmPrimitiveTypeKind.Int32);
        primitiveTypeMap.put(Short.class, EdmPrimitiveTypeKind.Int16);
        primitiveTypeMap.put(Long.class, EdmPrimitiveTypeKind.Int64);
        primitiveTypeMap.put(Double.class, EdmPrimitiveTypeKind.Double);
        // Float is mapped to the Double kind, and BigInteger below to Decimal.
        primitiveTypeMap.put(Float.class, EdmPrimitiveTypeKind.Double);
        primitiveTypeMap.put(BigDecimal.class, EdmPrimitiveTypeKind.Decimal);
        primitiveTypeMap.put(BigInteger.class, EdmPrimitiveTypeKind.Decimal);
        primitiveTypeMap.put(String.class, EdmPrimitiveTypeKind.String);

        // java.util.Date maps to DateTimeOffset but java.sql.Date to Date; Timestamp needs its own
        // entry because exact-class lookup does not see it as a java.util.Date.
        primitiveTypeMap.put(Date.class, EdmPrimitiveTypeKind.DateTimeOffset);
        primitiveTypeMap.put(java.sql.Date.class, EdmPrimitiveTypeKind.Date);
        primitiveTypeMap.put(Timestamp.class, EdmPrimitiveTypeKind.DateTimeOffset);
        primitiveTypeMap.put(Time.class, EdmPrimitiveTypeKind.TimeOfDay);
    }

    /**
     * @param type - java type to map
     * @return SqlEdmType represents edm type, 'object' type for unsupported types
     */
    public static SqlEdmType get(Type type) {
        SqlEdmType edmType = null;
        if (type instanceof Class<?>) {
            edmType = JavaTypeToEdmMapping.get((Class<?>) type);
        } else if (type instanceof ParameterizedType) {
            edmType = JavaTypeToEdmMapping.get((ParameterizedType) type);
        }
        // Set 'Edm.Object' for all undetermined types
        if (edmType == null) {
            Trace.logError(JavaTypeToEdmMapping.class, "Not supported type {}", type);
            edmType = SqlEdmType.object();
        }
        return edmType;
    }

    private static SqlEdmType get(Class<?> type) {
        // if array
        if (type.isArray()) {
            SqlEdmType sqlEdmType = get(type.getComponentType());
            sqlEdmType.setCollection(true);
            return sqlEdmType;
        }
        // wrap primitive type
        type = TypeFactory.wrapPrimitive(type);

        // Map classes become the object type before the exclusion list is consulted.
        if (Map.class.isAssignableFrom(type)) {
            return SqlEdmType.object();
        }
        // if is excluded class, returns null
        if (isExcluded(type)) {
            return null;
        }
        SqlEdmType sqlEdmType = new SqlEdmType();
        EdmPrimitiveTypeKind primitiveType = primitiveTypeMap.get(type);
        // Unlisted classes get their full class name as complex type name, e.g. "com.x.Foo",
        // before the semantic type lookup below refines the result.
        if (primitiveType == null) {
            // As default set Edm.ComplexType for all undetermined types
            sqlEdmType.setComplexTypeName(type.getName());
        } else {
            sqlEdmType.setPrimitiveKind(primitiveType);
        }
        // Resolve complex type and semantic type from the semantic type cache
        sqlEdmType.resolveFromSemanticType(
                SerializerUtils.getContext().getSemanticTypeCache().lookupSemanticClass(type),
                type.getName());

        return sqlEdmType;
    }

    private static SqlEdmType get(ParameterizedType type) {
        // if (Class<T> is Collection || Map)
        if (type.getRawType() instanceof Class<?> && Collection.class.isAssignableFrom((Class<?>) type.getRawType())) {
            SqlEdmType sqlEdmType = get(type.getActualTypeArguments()[0]);
            sqlEdmType.setCollection(true);
            return sqlEdmType;
        } else if (type.getRawType() instanceof Class<?> && Map.class.isAssignableFrom((Class<?>) type.getRawType())) {
            return SqlEdmType.object();
        }
        return null;
    }

    private static boolean isExcluded(Class<?> type) {
        // isAssignableFrom makes every subclass or implementation of an excluded class excluded
        // too.
        for (Class<?> excludedClass : excludedClassesMap) {
            if (excludedClass.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }
}
