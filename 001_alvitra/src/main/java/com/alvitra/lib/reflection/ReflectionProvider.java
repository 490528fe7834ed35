package com.alvitra.lib.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Creates objects and reaches their fields without going through their public API. Fields are
 * reached through java.lang.reflect; subclasses decide how an instance is created.
 */
public abstract class ReflectionProvider {

    /** The shared provider. */
    private static final ReflectionProvider INSTANCE = new SunReflectionProvider();

    /**
     * Receives each field met by visitSerializableFields().
     */
    public interface FieldVisitor {
        void visit(String name, Class type, Object value, Class definedIn);
    }

    /**
     * Returns the shared provider.
     */
    public static ReflectionProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Creates an instance of the given class.
     *
     * @throws ObjectAccessException if the class cannot be instantiated.
     */
    public abstract Object newInstance(Class<?> type) throws ObjectAccessException;

    /**
     * Hands every non-static, non-transient field of the object to the visitor, those declared by
     * the object's class first, then those of each superclass.
     *
     * @throws ObjectAccessException if a field cannot be read.
     */
    public void visitSerializableFields(Object object, FieldVisitor visitor) throws ObjectAccessException {
        for (Class<?> definedIn = object.getClass(); definedIn != null; definedIn = definedIn.getSuperclass()) {
            for (Field field : definedIn.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                    continue;
                }
                visitor.visit(field.getName(), field.getType(), readField(field, object), definedIn);
            }
        }
    }

    /**
     * Returns the named field, made accessible, as declared by the class or, failing that, by the
     * nearest superclass.
     *
     * @throws ObjectAccessException if no such field exists or it cannot be made accessible.
     */
    public Field getField(Class definedIn, String fieldName) throws ObjectAccessException {
        for (Class<?> type = definedIn; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (RuntimeException ex) {
                throw new ObjectAccessException("Field '" + fieldName + "' of class '" + type.getName() + "' is not accessible.", ex);
            }
        }
        throw new ObjectAccessException("Field '" + fieldName + "' not found in class '" + definedIn.getName() + "'.");
    }

    private static Object readField(Field field, Object object) throws ObjectAccessException {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException | RuntimeException ex) {
            throw new ObjectAccessException("Reading field '" + field.getName() + "' of class '" + field.getDeclaringClass().getName() + "' failed.", ex);
        }
    }
}
