/*
 * Stores one named instance of a scheduler metaset and its map of named values. setValue only
 * replaces a key that already has a non-null value, and only with a value of exactly the same
 * class. Otherwise it throws SchedulerException 6152. The map passed to the constructor is kept
 * and returned by reference, so changes made outside appear here.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sef.scheduler.SchedulerException;

import java.util.HashMap;

public class MetasetInstance {

    public static String  METASET_NAMESPACE = "/shared/scheduler/metaset";

    private String metasetName;
    private String instanceName;
    private HashMap<String, Object> values;


    public MetasetInstance(String metasetName, String instanceName, HashMap<String, Object> values) {
        this.metasetName = metasetName;
        this.instanceName = instanceName;
        this.values = values;
    }


    public String getMetasetName() {
        return metasetName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) throws SchedulerException {
        Object oldValue = values.get(key);
        // A key mapped to null is treated the same as a missing key.
        if (oldValue == null) {
            throw new SchedulerException(6152, "Key '" + key + "' does not exist.");
        } else {
            // Exact class equality: an Integer cannot replace a Long, nor a subclass its parent; a
            // null value throws NullPointerException here.
            if (!value.getClass().equals(oldValue.getClass())) {
                throw new SchedulerException(6152, "Invalid type for key '" + key
                        + "' (required '" + oldValue.getClass().getName() + "', but specified '"
                        + value.getClass().getName() + "').");
            }
            values.put(key, value);
        }
    }

    public HashMap<String, Object> getValues() {
        return values;
    }

}
