/*
 * Static pass-throughs that let generated serial support code reach a field through
 * java.lang.reflect.Field. getField looks the field up through the shared ReflectionProvider
 * instance, and the typed getters and setters then read or write that Field on a given object.
 * Each typed method calls the Field method of the same type, so a primitive moves without boxing,
 * while get and set box and unbox it. A caller must hold the Field before any read or write and
 * pass an object of the class that declares it.
 */
package com.alvitra.omf.java;

import com.alvitra.lib.reflection.ReflectionProvider;

import java.lang.reflect.Field;

/**
 * Field access for the serial supports that Generator emits: they keep one accessible Field per
 * non-public field of the class and read or write it through these methods.
 */
public class FieldResolver
{
	/**
	 * Returns the named field of the class, made accessible.
	 */
	public static Field getField(Class clazz, String fieldName)
	{
		// The lookup is done by the ReflectionProvider singleton, so callers should keep the
		// returned Field rather than look it up again for every object.
		return ReflectionProvider.getInstance().getField(clazz, fieldName);
	}

	public static boolean getBoolean(Field field, Object object) throws IllegalAccessException
	{
		return field.getBoolean(object);
	}

	public static byte getByte(Field field, Object object) throws IllegalAccessException
	{
		return field.getByte(object);
	}

	public static short getShort(Field field, Object object) throws IllegalAccessException
	{
		return field.getShort(object);
	}

	public static int getInt(Field field, Object object) throws IllegalAccessException
	{
		// Field.getInt widens a byte, short or char field to int but throws
		// IllegalArgumentException for a long, float, double or boolean field, so the accessor
		// must match the declared type or a narrower one.
		return field.getInt(object);
	}

	public static long getLong(Field field, Object object) throws IllegalAccessException
	{
		return field.getLong(object);
	}

	public static float getFloat(Field field, Object object) throws IllegalAccessException
	{
		return field.getFloat(object);
	}

	public static double getDouble(Field field, Object object) throws IllegalAccessException
	{
		return field.getDouble(object);
	}

	public static char getChar(Field field, Object object) throws IllegalAccessException
	{
		return field.getChar(object);
	}

	public static Object get(Field field, Object object) throws IllegalAccessException
	{
		// For a static field the object argument is ignored, and a primitive value comes back
		// boxed, for example an int field as an Integer.
		return field.get(object);
	}

	public static void setBoolean(Field field, Object object, boolean value) throws IllegalAccessException
	{
		field.setBoolean(object, value);
	}

	public static void setByte(Field field, Object object, byte value) throws IllegalAccessException
	{
		field.setByte(object, value);
	}

	public static void setShort(Field field, Object object, short value) throws IllegalAccessException
	{
		field.setShort(object, value);
	}

	public static void setInt(Field field, Object object, int value) throws IllegalAccessException
	{
		// setInt widens into a long, float or double field but throws IllegalArgumentException for
		// a byte, short or char field, because that would narrow the value.
		field.setInt(object, value);
	}

	public static void setLong(Field field, Object object, long value) throws IllegalAccessException
	{
		field.setLong(object, value);
	}

	public static void setFloat(Field field, Object object, float value) throws IllegalAccessException
	{
		field.setFloat(object, value);
	}

	public static void setDouble(Field field, Object object, double value) throws IllegalAccessException
	{
		field.setDouble(object, value);
	}

	public static void setChar(Field field, Object object, char value) throws IllegalAccessException
	{
		field.setChar(object, value);
	}

	public static void set(Field field, Object object, Object value) throws IllegalAccessException
	{
		// For a primitive field the value is unboxed first, so passing null there throws
		// IllegalArgumentException.
		field.set(object, value);
	}
}
