/*
 * Client-side Iterator over map entries that forwards hasNext, next and remove by method name to
 * the remote EntryIterator, with next's result typed as Map.Entry.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

import java.util.Iterator;
import java.util.Map;

public class EntryIteratorProxy extends AbstractAccessibleObjectForCollectionsProxy implements Iterator<Map.Entry> {
    public boolean hasNext() {
        return invokeCollectionsMethodWithReturn("hasNext", Boolean.class);
    }

    public Map.Entry next() {
        return invokeCollectionsMethodWithReturn("next", Map.Entry.class);
    }

    public void remove() {
        invokeCollectionsMethod("remove");
    }
}
