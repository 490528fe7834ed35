package com.alvitra.ds.schema.collection.tspace.map;

import java.util.Map;

/**
 * A plain key and value pair: the form in which an entry of a dataspace map is passed between
 * the client and the server, as an entry proxy cannot be.
 */
public class MapEntry implements Map.Entry<Object, Object> {

    private Object key;
    private Object value;

    public MapEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object value) {
        Object oldValue = this.value;
        this.value = value;
        return oldValue;
    }

    /**
     * Equal to any Map.Entry with an equal key and value, as Map.Entry specifies.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
        return (key == null ? entry.getKey() == null : key.equals(entry.getKey()))
                && (value == null ? entry.getValue() == null : value.equals(entry.getValue()));
    }

    @Override
    public int hashCode() {
        return (key != null ? key.hashCode() : 0) ^ (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
