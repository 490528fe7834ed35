/*
 * Implements Iterator by forwarding hasNext, next and remove by name to the object behind this
 * proxy, so iteration happens remotely.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

import java.util.Iterator;

public class ValueIteratorProxy
        extends AbstractAccessibleObjectForCollectionsProxy
        implements Iterator {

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
