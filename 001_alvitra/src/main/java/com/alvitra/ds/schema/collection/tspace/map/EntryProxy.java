/*
 * Client-side Map.Entry that forwards getKey, getValue, setValue, hashCode and toString by method
 * name to the remote Entry, so reading both key and value takes two forwarded calls.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

import java.util.Map;

public class EntryProxy extends AbstractAccessibleObjectForCollectionsProxy implements Map.Entry {

    @Override
    public Object getKey() {
        return invokeCollectionsMethodWithReturn("getKey", Object.class);
    }

    @Override
    public Object getValue() {
        return invokeCollectionsMethodWithReturn("getValue", Object.class);
    }

    @Override
    public Object setValue(Object value) {
        // The remote setValue writes through to the map and fails if the key is no longer there.
        return invokeCollectionsMethodWithReturn("setValue", Object.class, value);
    }

    @Override
    public int hashCode() {
        return invokeCollectionsMethodWithReturn("hashCode", Integer.class);
    }

    @Override
    final public String toString() {
        return invokeCollectionsMethodWithReturn("toString", String.class);
    }
}
