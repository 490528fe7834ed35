/*
 * Implements java.util.Collection by forwarding each supported call by name to the object behind
 * this proxy. Results come back cast to Integer, Boolean, Iterator or Object[]. toArray with an
 * array argument, add and addAll throw UnsupportedOperationException locally, without any remote
 * call.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

import java.util.Collection;
import java.util.Iterator;

public class ValuesCollectionProxy
        extends AbstractAccessibleObjectForCollectionsProxy
        implements Collection {

    public int size() {
        return invokeCollectionsMethodWithReturn("size", Integer.class);
    }

    public boolean isEmpty() {
        return invokeCollectionsMethodWithReturn("isEmpty", Boolean.class);
    }

    public boolean contains(Object o) {
        return invokeCollectionsMethodWithReturn("contains", Boolean.class, o);
    }

    /**
     * The iterator comes from the remote side as an Iterator rather than being built here.
     */
    public Iterator iterator() {
        return invokeCollectionsMethodWithReturn("iterator", Iterator.class);
    }

    public Object[] toArray() {
        return invokeCollectionsMethodWithReturn("toArray", Object[].class);
    }

    public Object[] toArray(Object[] a) {
        throw new UnsupportedOperationException();
    }

    public boolean add(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        return invokeCollectionsMethodWithReturn("remove", Boolean.class, o);
    }

    public boolean containsAll(Collection c) {
        return invokeCollectionsMethodWithReturn("containsAll", Boolean.class, c);
    }

    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    /**
     * The whole collection is passed in a single remote call. The remote side then handles it
     * element by element.
     */
    public boolean removeAll(Collection c) {
        return invokeCollectionsMethodWithReturn("removeAll", Boolean.class, c);
    }

    public void clear() {
        invokeCollectionsMethod("clear");
    }

    public boolean retainAll(Collection c) {
        return invokeCollectionsMethodWithReturn("retainAll", Boolean.class, c);
    }
}
