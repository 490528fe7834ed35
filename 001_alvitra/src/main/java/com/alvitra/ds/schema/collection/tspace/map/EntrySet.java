/*
 * Presents a dataspace map as a set of its key/value entries. size, isEmpty, clear and add lean on
 * MapCollection, while contains and remove run SQL against the map's table that matches both the
 * Key and the Value column; those two statements are compiled on first use and cached in fields.
 * iterator opens an EntryIterator over a fresh query, and toArray, retainAll and the bulk methods
 * are built from the single-entry calls.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.util.Collection;
import java.util.Map;

/**
 * Set of entries in a map.
 */
public class EntrySet implements AccessibleObject {
    protected MapCollection map = null;
    /**
     * Compiled lazily by contains and remove respectively, with the map's schema-qualified table
     * name filled into the templates below.
     */
    protected Statement containsEntry = null;
    protected Statement removeEntry = null;
    protected static String containsEntrySql = "SELECT TRUE FROM %s WHERE [Key]=? AND [Value]=?";
    protected static String removeEntrySql = "DELETE FROM %s WHERE [Key]=? AND [Value]=?";

    EntrySet(MapCollection map) {
        this.map = map;
    }

    public int size(com.alvitra.ds.session.Session session) {
        return (int) map.size(session);
    }

    public boolean isEmpty(com.alvitra.ds.session.Session session) {
        return map.isEmpty(session);
    }

    public boolean contains(com.alvitra.ds.session.Session session, Object o) {
        // Dataspace entries are converted to simple map entries.
        if (o instanceof Entry) {
            o = new MapEntry(((Entry) o).key, ((Entry) o).value);
        }

        // Any other object, including null, is reported as absent without touching the table.
        if (!(o instanceof java.util.Map.Entry)) {
            return false;
        }

        java.util.Map.Entry e = (java.util.Map.Entry) o;

        if (containsEntry == null) {
            containsEntry = session.compileStatement(String.format(containsEntrySql, map.getObjectName().getSchemaQualifiedStatementName()), 0);
        }
        Result result = session.executeCompiledStatement(containsEntry, new Object[]{e.getKey(), e.getValue()});
        MapCollection.checkResultNotError(result);
        if (result.navigator == null || result.isError()) {
            return Boolean.FALSE;
        }
        // SELECT TRUE yields one row per match, so advancing to a first row means the entry
        // exists.
        return result.navigator.next();
    }

    public EntryIterator iterator(com.alvitra.ds.session.Session session) {
        return new EntryIterator(map, session);
    }

    public Object[] toArray(com.alvitra.ds.session.Session session) {
        // Sizes the array from the map's count and fills it from a new query, so both must see the
        // same number of rows.
        Object[] result = new Object[size(session)];
        EntryIterator iterator = iterator(session);

        int i = 0;
        while (iterator.hasNext(session)) {
            result[i++] = iterator.next(session);
        }

        return result;
    }

    public <T> T[] toArray(Session session, T[] a) {
        throw new UnsupportedOperationException();
    }

    public boolean add(Session session, java.util.Map.Entry o) {
        // An equal key/value pair already present leaves the map unchanged and returns false;
        // otherwise put stores it, so adding a=2 to a map holding a=1 replaces the value and
        // returns true.
        if (contains(session, o)) {
            return false;
        }

        map.put(session, o.getKey(), o.getValue());

        return true;
    }

    public boolean remove(com.alvitra.ds.session.Session session, Object o) {
        // Dataspace entries are converted to simple map entries.
        if (o instanceof Entry) {
            o = new MapEntry(((Entry) o).key, ((Entry) o).value);
        }

        if (!(o instanceof java.util.Map.Entry)) {
            return false;
        }

        java.util.Map.Entry e = (java.util.Map.Entry) o;

        if (removeEntry == null) {
            removeEntry = session.compileStatement(String.format(removeEntrySql, map.getObjectName().getSchemaQualifiedStatementName()), 0);
        }
        Result result = session.executeCompiledStatement(removeEntry, new Object[]{e.getKey(), e.getValue()});
        MapCollection.checkResultNotError(result);
        // True only when the delete reports at least one affected row.
        if (result.isUpdateCount() && result.getUpdateCount() > 0) {
            return true;
        }

        return false;
    }

    public boolean containsAll(com.alvitra.ds.session.Session session, Collection<?> c) {
        boolean containAll = true;

        // Stops at the first element not found; an empty collection gives true.
        for (Object o : c) {
            if (!contains(session, o)) {
                return false;
            }
        }

        return containAll;
    }

    public boolean addAll(com.alvitra.ds.session.Session session, Collection<? extends java.util.Map.Entry> c) {
        boolean modified = false;

        for (Object o : c) {
            // Elements that are not Map.Entry are skipped; the result is true if any add changed
            // the map.
            if (o instanceof java.util.Map.Entry) {
                modified |= add(session, (java.util.Map.Entry) o);
            }
        }

        return modified;
    }

    public boolean removeAll(com.alvitra.ds.session.Session session, Collection<?> c) {
        boolean modified = false;

        for (Object o : c) {
            if (o instanceof java.util.Map.Entry) {
                modified |= remove(session, (java.util.Map.Entry) o);
            }
        }

        return modified;
    }

    public void clear(com.alvitra.ds.session.Session session) {
        map.clear(session);
    }

    public boolean retainAll(com.alvitra.ds.session.Session session, Collection<?> c) {
        boolean modified = false;
        EntryIterator iterator = iterator(session);

        while (iterator.hasNext(session)) {
            Entry entry = iterator.next(session);
            // Membership is decided by c's own contains against the Entry, and each entry not
            // retained is deleted by key and value.
            if (!c.contains(entry)) {
                modified |= remove(session, entry);
            }
        }

        return modified;
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new EntrySetProxy();
    }
}
