package com.alvitra.lib.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import sun.misc.Unsafe;

/**
 * Reflection provider that creates instances through sun.misc.Unsafe when a class has no
 * constructor without parameters, so classes whose constructors all take arguments can be
 * instantiated too. Such instances start with every field at its default value.
 */
public class SunReflectionProvider extends ReflectionProvider {

    private static final Unsafe UNSAFE;
    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe)field.get(null);
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * A constructor without parameters, of any visibility, is run when the class has one, so field
     * initializers take effect; otherwise the instance is allocated without running a constructor.
     */
    @Override
    public Object newInstance(Class<?> type) throws ObjectAccessException {
        Constructor<?> constructor = null;
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException | RuntimeException ex) {
            // no usable constructor: allocate below
            constructor = null;
        }
        try {
            return constructor != null ? constructor.newInstance() : UNSAFE.allocateInstance(type);
        } catch (InvocationTargetException ex) {
            throw new ObjectAccessException("Cannot construct " + type.getName() + ": " + ex.getTargetException(), ex.getTargetException());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new ObjectAccessException("Cannot construct " + type.getName() + ".", ex);
        }
    }
}
