/*
 * Walks the rows of a map's backing table as Entry objects: the constructor runs a SELECT of the
 * Key and Value columns straight away, next advances the inherited navigator and wraps the current
 * row, and remove deletes the row matching the current key and value.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

/**
 * Iterator through the entries of a map.
 */
public class EntryIterator extends AbstractIterator {
    private MapCollection map;
    private static String removeSQL = "DELETE FROM %s WHERE [Key]=? AND [Value]=?";
    private Statement remove = null;

    public EntryIterator(MapCollection map, com.alvitra.ds.session.Session session) {
        super(session.executeCompiledStatement(session.compileStatement("SELECT Key, Value FROM " + map.getObjectName().getSchemaQualifiedStatementName(), resultProperties), new Object[]{}), 1);
        this.map = map;
    }

    @Override
    public Entry next(com.alvitra.ds.session.Session session) {
        navigator.next();
        return new Entry(map, navigator.getCurrent());
    }


    @Override
    public void remove(com.alvitra.ds.session.Session session) {
        // The delete statement is compiled on the first remove and reused by later removes on this
        // iterator.
        if (remove == null) {
            remove = session.compileStatement(String.format(removeSQL, map.getObjectName().getSchemaQualifiedStatementName()), 0);
        }
        // Binds the current row's key and value, so only rows matching both are deleted.
        Result result = session.executeCompiledStatement(remove, new Object[]{navigator.getCurrent(0), navigator.getCurrent(1)});

        AbstractCollection.checkResultNotError(result);
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new EntryIteratorProxy();
    }
}
