/*
 * Presents the keys of a dataspace map as a set. Size, lookup, toArray and clear delegate to
 * MapCollection, remove executes the map's own compiled remove statement with the key as its
 * single parameter, and iterator opens a KeyIterator over a fresh query. add, addAll and
 * toArray(Object[]) throw UnsupportedOperationException, and retainAll and the bulk methods are
 * built from containsKey and remove.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.util.Collection;

/**
 * Set of keys in a dataspace map.
 */
@SuppressWarnings({"unchecked"})
public class KeySet implements AccessibleObject {
    protected MapCollection map = null;

    KeySet(MapCollection map) {
        this.map = map;
    }

    public int size(com.alvitra.ds.session.Session session) {
        return (int) map.size(session);
    }

    public boolean isEmpty(com.alvitra.ds.session.Session session) {
        return map.isEmpty(session);
    }

    public boolean contains(com.alvitra.ds.session.Session session, Object o) {
        return map.containsKey(session, o);
    }

    public KeyIterator iterator(com.alvitra.ds.session.Session session) {
        return new KeyIterator(map, session);
    }

    public Object[] toArray(com.alvitra.ds.session.Session session) {
        return map.keyArray(session);
    }

    public boolean add(Session session, Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(com.alvitra.ds.session.Session session, Object o) {
        // Reuses the statement held in the map's remove field; the method returns true only when
        // at least one row was affected.
        Result result = session.executeCompiledStatement(map.remove, new Object[]{o});
        MapCollection.checkResultNotError(result);
        if (result.getUpdateCount() > 0) {
            return true;
        }

        return false;
    }

    public boolean containsAll(com.alvitra.ds.session.Session session, Collection c) {
        // One containsKey lookup per element, stopping at the first miss; an empty collection
        // gives true.
        for (Object o : c) {
            if (!map.containsKey(session, o)) {
                return false;
            }
        }

        return true;
    }

    public boolean addAll(com.alvitra.ds.session.Session session, Collection c) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(com.alvitra.ds.session.Session session, Collection c) {
        boolean modified = false;

        for (Object o : c) {
            // Every element is tried whatever its type; removing {a, b} when only a is present
            // returns true.
            modified |= remove(session, o);
        }

        return modified;
    }

    public void clear(com.alvitra.ds.session.Session session) {
        map.clear(session);
    }

    public boolean retainAll(com.alvitra.ds.session.Session session, Collection c) {
        boolean modified = false;
        KeyIterator iterator = iterator(session);

        while (iterator.hasNext(session)) {
            Object key = iterator.next(session);
            // c's own contains decides which keys stay; each other key is removed through remove
            // above.
            if (!c.contains(key)) {
                modified |= remove(session, key);
            }
        }

        return modified;
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new KeySetProxy();
    }

    public Object[] toArray(Session session, Object[] a) {
        throw new UnsupportedOperationException();
    }
}
