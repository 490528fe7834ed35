package com.alvitra.sdo.enums;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Defines the property type values.
 */
public enum PropertyType
{
    // Public Constants -------------------------------------------------------

    Boolean,
    Byte,
    Short,
    Integer,
    Long,
    Float,
    Double,
    BigDecimal,
    String;

    /**
     * Precision 128 with scale 0 means whole numbers of up to 128 digits when these defaults are
     * used.
     */
    public static final int DEFAULT_BIG_DECIMAL_PRECISION = 128;
    public static final int DEFAULT_BIG_DECIMAL_SCALE     = 0;

    // Private Data -----------------------------------------------------------

    private static final ArrayList<String>          TYPE_NAMES   =
        new ArrayList<String>();
    /**
     * Lookup is by exact class, so a subclass or any unmapped class resolves to null.
     */
    private static final Map<Class, PropertyType>   TYPE_CLASSES =
        new HashMap<Class, PropertyType>();

    // Static Constructor -----------------------------------------------------

    /**
     * Static Constructor.
     */
    static
    {
        // Enum constants are created before this block runs, so name() is usable here; the list
        // follows declaration order, the same order values() gives.
        TYPE_NAMES.add(Boolean.name());
        TYPE_NAMES.add(Byte.name());
        TYPE_NAMES.add(Short.name());
        TYPE_NAMES.add(Integer.name());
        TYPE_NAMES.add(Long.name());
        TYPE_NAMES.add(Float.name());
        TYPE_NAMES.add(Double.name());
        TYPE_NAMES.add(BigDecimal.name());
        TYPE_NAMES.add(String.name());

        // Primitive and wrapper classes map to the same constant, so int.class and Integer.class
        // both resolve to Integer.
        TYPE_CLASSES.put(boolean.class, Boolean);
        TYPE_CLASSES.put(Boolean.class, Boolean);
        TYPE_CLASSES.put(byte.class, Byte);
        TYPE_CLASSES.put(Byte.class, Byte);
        TYPE_CLASSES.put(short.class, Short);
        TYPE_CLASSES.put(Short.class, Short);
        TYPE_CLASSES.put(int.class, Integer);
        TYPE_CLASSES.put(Integer.class, Integer);
        TYPE_CLASSES.put(long.class, Long);
        TYPE_CLASSES.put(Long.class, Long);
        TYPE_CLASSES.put(float.class, Float);
        TYPE_CLASSES.put(Float.class, Float);
        TYPE_CLASSES.put(double.class, Double);
        TYPE_CLASSES.put(Double.class, Double);
        // BigInteger is folded into BigDecimal; it has no constant of its own.
        TYPE_CLASSES.put(BigInteger.class, BigDecimal);
        TYPE_CLASSES.put(BigDecimal.class, BigDecimal);
        // A char, primitive only, resolves to String; Character.class is not mapped and resolves
        // to null.
        TYPE_CLASSES.put(Character.TYPE, String);
        TYPE_CLASSES.put(String.class, String);
    }

    // Public Methods ---------------------------------------------------------

    /**
     * Gets the supported property types values.
     *
     * @return the supported property type values.
     */
    public static Iterator<String> getTypes()
    {
        ArrayList<String>   types = null;

        // Copies the list so callers iterating the result, or calling remove on the iterator,
        // cannot change TYPE_NAMES.
        types = new ArrayList<String>(TYPE_NAMES);

        return types.iterator();
    }

    /**
     * Resolves the property type based on the specified class.
     *
     * @param clazz the type class.
     *
     * @return a property type.
     */
    public static PropertyType resolveType(Class clazz)
    {
        // Returns null for a null or unmapped class.
        return TYPE_CLASSES.get(clazz);
    }

    /**
     * Resolves the property type based on the specified object.
     *
     * @param object the type object.
     *
     * @return a property type.
     */
    public static PropertyType resolveType(Object object)
    {
        // A null object throws NullPointerException from getClass; an unmapped class returns null.
        return TYPE_CLASSES.get(object.getClass());
    }
}
