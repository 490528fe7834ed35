/*
 * Server-side values view of a MapCollection, working against the map's table through the caller's
 * Session. size, isEmpty, contains and clear delegate to the map. toArray and retainAll walk a
 * fresh ValueIterator. remove deletes rows by value with a SQL statement. Adding is not supported,
 * because a value alone gives no key. getProxy gives remote callers a ValuesCollectionProxy.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValuesCollection
        implements AccessibleObject {

    protected MapCollection map = null;
    protected static String removeByValueSql = "DELETE FROM %s WHERE [Value]=?";
    protected Statement removeByValue = null;

    ValuesCollection( MapCollection map ) {
        this.map = map;
    }

    public int size(Session session) {
        return (int) map.size( session );
    }

    public boolean isEmpty(Session session) {
        return map.isEmpty( session );
    }

    public boolean contains(Session session, Object value) {
        return map.containsValue( session, value );
    }

    /**
     * Each call returns a new iterator that runs its own SELECT, so iterators do not share a
     * position.
     */
    public ValueIterator iterator(Session session) {
        return new ValueIterator(map, session);
    }

    /**
     * Collects values in iteration order. An empty map gives an empty array.
     */
    public Object[] toArray(Session session) {
        List<Object> result = new ArrayList<>();
        ValueIterator iterator = iterator(session);
        while( iterator.hasNext( session ) ) {
            result.add( iterator.next( session ) );
        }
        return result.toArray();
    }

    public Object[] toArray(Session session, Object[] a) {
        return null;
    }

    public boolean add(Session session, Object o) {
        throw new UnsupportedOperationException();
    }

    /**
     * The DELETE matches on [Value], so every entry holding that value is removed, not just one.
     * For example, keys a and b both mapped to 5 are both deleted by remove(5). The statement is
     * compiled on first use and cached. The result is true only for an update count above zero.
     */
    public boolean remove(Session session, Object o) {
        if (removeByValue == null) {
            removeByValue = session.compileStatement(String.format(removeByValueSql, map.getObjectName().getSchemaQualifiedStatementName()), 0);
        }

        Result result = session.executeCompiledStatement(removeByValue, new Object[] { o });
        MapCollection.checkResultNotError(result);
        if (result.isUpdateCount()  &&  result.getUpdateCount() > 0) {
            return true;
        }

        return false;
    }


    /**
     * Stops at the first value not found. An empty collection gives true without touching the map.
     */
    public boolean containsAll(Session session, Collection c) {
        for(Object o : c) {
            if (!contains(session, o)) {
                return false;
            }
        }
        return true;
    }

    public boolean addAll(Session session, Collection c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses |= rather than ||, so remove still runs for every element after the first success.
     */
    public boolean removeAll(Session session, Collection c) {
        boolean modified = false;
        for(Object o : c) {
            modified |= remove(session, o);
        }
        return modified;
    }

    /**
     * Removes through the iterator, which deletes the current row by key. Membership is tested
     * with the caller's collection's contains method, row by row.
     */
    public boolean retainAll(Session session, Collection c) {
        boolean modified = false;
        ValueIterator iterator = iterator( session );
        while( iterator.hasNext( session ) ) {
            Object value = iterator.next( session );
            if (!c.contains( value )) {
                iterator.remove( session );
                modified = true;
            }
        }
        return modified;
    }

    public void clear(Session session) {
        map.clear( session );
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new ValuesCollectionProxy();
    }
}
