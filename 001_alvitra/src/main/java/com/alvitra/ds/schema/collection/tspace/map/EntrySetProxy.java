/*
 * Client-side Set of map entries that forwards each call by method name to the remote EntrySet.
 * Before contains, add, remove and the bulk calls it rewrites arguments into MapEntry pairs, so
 * what is sent is a plain key and value rather than a proxy or another Map.Entry implementation;
 * contains and remove answer false locally for anything that is not an entry. toArray(T[]) throws
 * UnsupportedOperationException.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EntrySetProxy extends AbstractAccessibleObjectForCollectionsProxy implements Set<Map.Entry> {

    @Override
    public int size() {
        return invokeCollectionsMethodWithReturn("size", Integer.class);
    }

    @Override
    public boolean isEmpty() {
        return invokeCollectionsMethodWithReturn("isEmpty", Boolean.class);
    }

    @Override
    public boolean contains(Object o) {
        o = convertToSimpleEntry(o);
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        return invokeCollectionsMethodWithReturn("contains", Boolean.class, o);
    }

    @Override
    public Iterator<Map.Entry> iterator() {
        return invokeCollectionsMethodWithReturn("iterator", Iterator.class);
    }

    @Override
    public Object[] toArray() {
        return invokeCollectionsMethodWithReturn("toArray", Object[].class);
    }

    @Override
    public boolean add(Map.Entry e) {
        e = (Map.Entry) convertToSimpleEntry(e);
        return invokeCollectionsMethodWithReturn("add", Boolean.class, e);
    }

    @Override
    public boolean addAll(Collection<? extends Map.Entry> c) {
        c = convertToSimpleEntryCollection(c);
        return invokeCollectionsMethodWithReturn("addAll", Boolean.class, c);
    }

    @Override
    public boolean remove(Object o) {
        o = convertToSimpleEntry(o);
        if (!(o instanceof Map.Entry)) {
            return false;
        }

        return invokeCollectionsMethodWithReturn("remove", Boolean.class, o);
    }

    @Override
    public boolean containsAll(Collection c) {
        c = convertToSimpleEntryCollection(c);
        return invokeCollectionsMethodWithReturn("containsAll", Boolean.class, c);
    }

    @Override
    public boolean removeAll(Collection c) {
        c = convertToSimpleEntryCollection(c);
        return invokeCollectionsMethodWithReturn("removeAll", Boolean.class, c);
    }

    @Override
    public void clear() {
        invokeCollectionsMethod("clear");
    }

    @Override
    public boolean retainAll(Collection c) {
        c = convertToSimpleEntryCollection(c);
        return invokeCollectionsMethodWithReturn("retainAll", Boolean.class, c);
    }

    @Override
    public <T> T[] toArray(T[] a) {
        throw new UnsupportedOperationException();
    }

    private Object convertToSimpleEntry(Object o) {
        // EntryProxy is checked first and its key and value are fetched through two forwarded
        // calls; a MapEntry or a non-entry comes back as the same reference, which the collection
        // conversion below relies on.
        if (o instanceof EntryProxy) {
            o = new MapEntry(((EntryProxy) o).getKey(), ((EntryProxy) o).getValue());
        } else if (o instanceof Map.Entry && !(o instanceof MapEntry)) {
            o = new MapEntry(((Map.Entry) o).getKey(), ((Map.Entry) o).getValue());
        }
        return o;
    }

    private Collection convertToSimpleEntryCollection(Collection c) {
        Object[] array = null;
        int counter = 0;

        for (Object o : c) {
            Object newO = convertToSimpleEntry(o);
            // A changed reference marks a converted element; the first one triggers a copy of c
            // into an array, and counter keeps the element's position, which assumes c.toArray
            // lists elements in iteration order.
            if (newO != o) {
                if (array == null) {
                    array = c.toArray();
                }
                array[counter] = newO;
            }
            counter++;
        }

        // Only when something was converted is a new ArrayList returned; for example [MapEntry,
        // EntryProxy] becomes a list whose second element is a new MapEntry, while a collection
        // with no conversions comes back as the same c.
        if (array != null) {
            c = new ArrayList();
            for (Object a : array) {
                c.add(a);
            }
        }

        return c;
    }
}
