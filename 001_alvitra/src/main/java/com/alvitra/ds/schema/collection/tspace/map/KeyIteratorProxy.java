/*
 * Client-side raw Iterator that forwards hasNext, next and remove by method name to the remote
 * KeyIterator, returning each key as a plain Object.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

import java.util.Iterator;

public class KeyIteratorProxy extends AbstractAccessibleObjectForCollectionsProxy implements Iterator {
    public boolean hasNext() {
        return invokeCollectionsMethodWithReturn("hasNext", Boolean.class);
    }

    public Object next() {
        return invokeCollectionsMethodWithReturn("next", Object.class);
    }

    public void remove() {
        invokeCollectionsMethod("remove");
    }
}
