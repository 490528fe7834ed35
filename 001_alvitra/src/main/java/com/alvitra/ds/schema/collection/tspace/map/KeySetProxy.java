/*
 * Client-side raw Set that forwards each call by method name to the remote KeySet, passing
 * arguments through unchanged. add, addAll and toArray(Object[]) throw
 * UnsupportedOperationException locally without forwarding, as the remote KeySet also rejects
 * them.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class KeySetProxy extends AbstractAccessibleObjectForCollectionsProxy implements Set {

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
        // Unlike the entry set proxy, no conversion is applied, so the key object itself is sent
        // for the remote containsKey lookup.
        return invokeCollectionsMethodWithReturn("contains", Boolean.class, o);
    }

    @Override
    public Iterator iterator() {
        return invokeCollectionsMethodWithReturn("iterator", Iterator.class);
    }

    @Override
    public Object[] toArray() {
        return invokeCollectionsMethodWithReturn("toArray", Object[].class);
    }

    @Override
    public boolean remove(Object o) {
        return invokeCollectionsMethodWithReturn("remove", Boolean.class, o);
    }

    @Override
    public boolean containsAll(Collection c) {
        return invokeCollectionsMethodWithReturn("containsAll", Boolean.class, c);
    }

    @Override
    public boolean removeAll(Collection c) {
        return invokeCollectionsMethodWithReturn("removeAll", Boolean.class, c);
    }

    @Override
    public void clear() {
        invokeCollectionsMethod("clear");
    }

    @Override
    public boolean retainAll(Collection c) {
        // The remote side iterates every key and removes each one that c does not contain, so c is
        // sent whole.
        return invokeCollectionsMethodWithReturn("retainAll", Boolean.class, c);
    }

    @Override
    public Object[] toArray(Object[] a) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }
}
