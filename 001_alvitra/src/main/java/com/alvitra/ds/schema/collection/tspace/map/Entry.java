/*
 * Holds one key/value pair of a dataspace map together with the MapCollection it belongs to. Reads
 * answer from the cached key and value, while setValue writes through to the map and then updates
 * the cache. getProxy hands out an EntryProxy, through which clients see the pair as a
 * java.util.Map.Entry.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.util.Map;

/**
 * A class for entry objects.
 */
public class Entry implements AccessibleObject {
    protected Object key = null;
    protected Object value = null;
    private MapCollection map;

    Entry(MapCollection map, Object key, Object value) {
        this.map = map;
        this.key = key;
        this.value = value;
    }

    /**
     * Takes a result row with the key in column 0 and the value in column 1, as produced by the
     * Key, Value query in EntryIterator.
     */
    Entry(MapCollection map, Object row[]) {
        this(map, row[0], row[1]);
    }


    /**
     * Gets the key for this entry.
     */
    public Object getKey(Session session) {
        return key;
    }

    /**
     * Gets the value for this entry.
     */
    public Object getValue(Session session) {
        return value;
    }

    /**
     * Sets the value for this entry.
     */
    public Object setValue(Session session, Object value) {
        // Fails with a DataspaceException when the map no longer holds the key, so put below only
        // runs for a key that is present.
        if (!map.containsKey(session, key)) {
            throw new DataspaceException("Entry with key '" + key + "' doesn't exist.");
        }
        Object oldValue = map.put(session, key, value);
        this.value = value;

        return oldValue;
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new EntryProxy();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o != null && o instanceof java.util.Map.Entry) {
            java.util.Map.Entry entry = (java.util.Map.Entry) o;
            return (entry.getKey() == key || (entry.getKey() != null && key != null && entry.getKey().equals(key)))
                    && (entry.getValue() == value
                    || (entry.getValue() != null && value != null && entry.getValue().equals(value)));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // XOR of the key and value hashes with null counted as 0, so hashes 5 and 3 give 6.
        return (key != null ? key.hashCode() : 0) ^ (value != null ? value.hashCode() : 0);
    }

    @Override
    final public String toString() {
        return key + "=" + value;
    }

    public int hashCode(Session session) {
        return hashCode();
    }

    final public String toString(Session session) {
        return toString();
    }
}
