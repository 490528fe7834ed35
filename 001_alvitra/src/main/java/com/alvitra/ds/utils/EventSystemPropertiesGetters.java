package com.alvitra.ds.utils;

import com.alvitra.ds.DataspaceException;
import com.alvitra.lib.analyzer.EventAnalyzer;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

/**
 * Compiles the event system properties getters.
 */
public class EventSystemPropertiesGetters {

    /**
     * Keyed by system property name in analyzer order; filled once in the constructor.
     */
    private final LinkedHashMap<String, EventAnalyzer.Property> systemProperties;

    /**
     * Property getter class.
     */
    public static class SystemPropertyGetter {
        private Method getterMethod;
        private String getterName;
        private Class<?> type;
        /**
         * The class whose method was last resolved; the getter is looked up again when a datagram
         * of another class comes in.
         */
        private Class datagramClass;

        /**
         * Creates a new getter for an event system property.
         */
        public SystemPropertyGetter(String getterName, Class<?> type) {
            this.getterName = getterName;
            this.type = type;
        }

        /**
         * Returns a value of a system property from specified event datagram.
         *
         * @param datagram event datagram with the property
         * @return a system property value
         */
        public Object get(EventDatagram datagram) {
            // A null datagram yields null rather than an error.
            if(datagram == null) {
                return null;
            }
            // The cached method is not guarded against concurrent callers; two threads with
            // different datagram classes can replace it while the other is invoking.
            if(getterMethod == null || this.datagramClass != datagram.getClass()) {
                this.getterMethod = ClassUtils.getDeclaredOrInheritedMethod
                        (datagram.getClass(), getterName, new Class<?>[] {}, false);
                this.datagramClass = datagram.getClass();
            }
            try {
                return this.getterMethod.invoke(datagram);
            } catch(Exception e) {
                // Reflection errors, including ones thrown inside the getter, are wrapped with the
                // getter name.
                throw new DataspaceException("Failed to get system property using getter " + getterName + ".", e);
            }
        }

        /**
         * Returns a type of a system property to which it refers.
         */
        public Class<?> getType() {
            return this.type;
        }
    }

    /**
     * Creates a new getters for the system properties of a specified event datagram.
     *
     * @param eventDatagram datagram for which an analyzer properties will be retrieved
     */
    public EventSystemPropertiesGetters(ImmutableEventDatagram eventDatagram) {
        EventAnalyzer eventAnalyzer = new EventAnalyzer(eventDatagram);
        this.systemProperties = eventAnalyzer.getSystemProperties();
    }

    /**
     * Checks whether a specified property exists for a definded system properties.
     *
     * @param propertyName a name of a property which existence should be checked
     * @return true if exists and false otherwise
     */
    public boolean existsSystemProperty(String propertyName) {
        return this.systemProperties.containsKey(propertyName);
    }

    /**
     * Checks that a system property exists, throwing an exception otherwise.
     *
     * @param propertyName name of a property to check
     * @return true if the property exists
     */
    public boolean getSystemPropertyType(String propertyName) {
        checkSystemPropertyExists(propertyName);
        return this.systemProperties.containsKey(propertyName);
    }

    /**
     * Returns a getter system property.
     *
     * @param propertyName name of a property which getter should be returned
     * @return a getter function of a property value
     */
    public SystemPropertyGetter getSystemPropertyGetter(String propertyName) {
        // Throws DataspaceException for unknown names; callers check existsSystemProperty first to
        // avoid this.
        checkSystemPropertyExists(propertyName);
        EventAnalyzer.Property systemProperty = this.systemProperties.get(propertyName);
        return new SystemPropertyGetter(systemProperty.getGetterName(), systemProperty.getType());
    }

    private void checkSystemPropertyExists(String name) {
        if (!existsSystemProperty(name)) {
            throw new DataspaceException("System property '" + name + "' does not exist.");
        }
    }
}
