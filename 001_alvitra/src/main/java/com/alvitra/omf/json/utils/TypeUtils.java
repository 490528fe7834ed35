package com.alvitra.omf.json.utils;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * Reduces reflected types to classes.
 */
public final class TypeUtils {

    private TypeUtils() {
    }

    /**
     * The class of a type: the raw class of a parameterized type, the array class of a generic
     * array, and the first bound of a type variable or wildcard.
     */
    public static Class<?> toRawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return toRawClass(((ParameterizedType) type).getRawType());
        } else if (type instanceof GenericArrayType) {
            return Array.newInstance(toRawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        } else if (type instanceof TypeVariable) {
            return toRawClass(((TypeVariable<?>) type).getBounds()[0]);
        } else if (type instanceof WildcardType) {
            return toRawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    public static boolean isArray(Type type) {
        return type instanceof GenericArrayType || (type instanceof Class && ((Class<?>) type).isArray());
    }
}
