/*
 * Defines the contract for reading, setting and validating named datastore properties as strings,
 * ints or booleans. It also supplies a metadata record per property that is sortable by name.
 */
package com.alvitra.ds.persist;

import java.util.List;
import java.util.Set;

/**
 * Interface contains  Datastore System properties
 */
public interface DatastoreProperties {

    boolean isPropertyExist(String name);

    List<String> propertyNames();

    String getProperty(String name);

    int getIntegerProperty(String name);

    String getPropertyString(String name);

    String getStringProperty(String name);

    DatastorePropertyMeta getMeta(String name);

    String setProperty(String name, String value);

    String setProperty(String name, boolean value);

    String setProperty(String name, int value);

    boolean validateProperty(String name, int value);

    Set<DatastorePropertyMeta> getPropertiesMeta();

    boolean getBooleanProperty(String name);

    /**
     * The fields are package-private and have no setters, so they are filled from inside this
     * package and read through the getters below.
     */
    class DatastorePropertyMeta implements Comparable<DatastorePropertyMeta> {
        String name;
        String propClass;
        String defaultValue;
        boolean isRange;
        int low;
        int high;
        int[] values;


        public String getName() {
            return name;
        }

        public String getPropClass() {
            return propClass;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public boolean isRange() {
            return isRange;
        }

        public int getLow() {
            return low;
        }

        public int getHigh() {
            return high;
        }

        /**
         * Returns the field reference itself, so callers share the same array.
         */
        public int[] getValues() {
            return values;
        }

        /**
         * Orders by name, for example "alpha" before "beta". Returns 1 whenever this name, the
         * argument or its name is null.
         */
        @Override
        public int compareTo(DatastorePropertyMeta o) {
            if (this.name == null || o == null || o.name == null)
                return 1;
            return this.name.compareTo(o.name);
        }
    }

}
