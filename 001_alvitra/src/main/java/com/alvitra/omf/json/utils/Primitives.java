/*
 * Converts between the primitive classes and their wrapper classes using two lookup tables built
 * once when the class loads, the second the exact inverse of the first; any class not in a table
 * passes through unchanged.
 */
package com.alvitra.omf.json.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the primitive types to their wrapper types and back.
 */
public final class Primitives {

    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER;
    private static final Map<Class<?>, Class<?>> WRAPPER_TO_PRIMITIVE;

    static {
        Map<Class<?>, Class<?>> primitiveToWrapper = new HashMap<>();
        primitiveToWrapper.put(boolean.class, Boolean.class);
        primitiveToWrapper.put(byte.class, Byte.class);
        primitiveToWrapper.put(char.class, Character.class);
        primitiveToWrapper.put(short.class, Short.class);
        primitiveToWrapper.put(int.class, Integer.class);
        primitiveToWrapper.put(long.class, Long.class);
        primitiveToWrapper.put(float.class, Float.class);
        primitiveToWrapper.put(double.class, Double.class);
        primitiveToWrapper.put(void.class, Void.class);
        Map<Class<?>, Class<?>> wrapperToPrimitive = new HashMap<>();
        // Building the reverse table from the forward one keeps the two inverse; each wrapper
        // appears once, so no key is overwritten.
        primitiveToWrapper.forEach((primitive, wrapper) -> wrapperToPrimitive.put(wrapper, primitive));
        PRIMITIVE_TO_WRAPPER = Collections.unmodifiableMap(primitiveToWrapper);
        WRAPPER_TO_PRIMITIVE = Collections.unmodifiableMap(wrapperToPrimitive);
    }

    private Primitives() {
    }

    public static boolean isWrapperType(Class<?> type) {
        // Void.class counts as a wrapper because void is in the table, while int.class returns
        // false.
        return WRAPPER_TO_PRIMITIVE.containsKey(type);
    }

    /**
     * Returns the wrapper of a primitive type, and any other type unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> wrap(Class<T> type) {
        Class<?> wrapper = PRIMITIVE_TO_WRAPPER.get(type);
        // wrap(int.class) gives Integer.class; wrap(String.class) finds nothing and returns
        // String.class itself.
        return wrapper != null ? (Class<T>) wrapper : type;
    }

    /**
     * Returns the primitive of a wrapper type, and any other type unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> unwrap(Class<T> type) {
        Class<?> primitive = WRAPPER_TO_PRIMITIVE.get(type);
        // unwrap(Integer.class) gives int.class; unwrap(null) misses the HashMap lookup and
        // returns null.
        return primitive != null ? (Class<T>) primitive : type;
    }
}
