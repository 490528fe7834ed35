package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.ImmutableEventDatagram;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Event-wrapper that set fields using reflection when the field cannot be set with getters and setters
 *
 */
public abstract class ReflectiveEventWrapper<T extends ImmutableEventDatagram> extends ImmutableEventDatagramWrapper<T> {
    /**
     * Maps a declared field name to its Field so setReflectiveFields can write it directly; filled
     * by initReflectiveFields and by subclasses.
     */
    protected Map<String, Field> reflectiveFields = new HashMap<>();

    /**
     * Create wrapper and set datagram class that will be wrapped.
     *
     * @param datagramClass - the datagram class
     */
    ReflectiveEventWrapper(Class datagramClass) {
        super(datagramClass);
    }

    /**
     * Set reflective property
     *
     * @param datagram - the datagram
     * @param name     - the property name
     * @param value    - the property value
     * @return true if the reflactive property exist otherwise false
     * @throws Exception - a exception object.
     */
    protected boolean setReflectiveFields(T datagram, String name, Object value) throws Exception {
        // Returns false for unmapped names so the caller can fall back to the generic setter
        // chain.
        Field field = reflectiveFields.get(name);
        if (field != null) {
            // Needed because mapped fields may be private or protected; without it set would throw
            // IllegalAccessException.
            field.setAccessible(true);
            field.set(datagram, convertValueTo(value, field.getType()));
            return true;
        }
        return false;
    }

    /**
     * Create map of reflective fields declared by the datagram class.
     * <p>
     * Nothing is mapped when the datagram class is the stop class itself.
     *
     * @param datagramClass - datagram class
     * @param stopClass     - the base class for which no fields are mapped
     *                      <p>
     *                      The mapping have
     *                      - the map of the wrapped fields (the fields key) with the propety type
     *                      - the field reflection (the reflectiveFields key) with the fiel obecjt
     */
    protected void initReflectiveFields(Class datagramClass, Class stopClass) {
        // nothing to map for the base class
        if(datagramClass == stopClass)
            return;

        // Only fields declared on this exact class are mapped, not those inherited from
        // superclasses.
        Field[] fields = datagramClass.getDeclaredFields();
        for (Field field : fields) {
            // Ignore static and transient fields
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                // Registering the type in fields as well advertises the property alongside the
                // ones added through setters.
                this.fields.put(field.getName(), field.getType());
                reflectiveFields.put(field.getName(), field);
            }
        }
    }
}
