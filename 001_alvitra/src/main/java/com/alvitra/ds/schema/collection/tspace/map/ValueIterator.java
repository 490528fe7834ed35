/*
 * Walks the rows of a map collection's table through a compiled SELECT of Key and Value, on the
 * session given to the constructor. Removing the current entry deletes its row by key with a
 * second statement, which is compiled on first use and reused afterwards. getProxy gives remote
 * callers a ValueIteratorProxy.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

public class ValueIterator
        extends AbstractIterator  {

    private MapCollection map;
    /**
     * %s is replaced with the map's schema-qualified statement name when the statement is first
     * compiled.
     */
    private static String removeSQL = "DELETE FROM %s WHERE [Key]=?";
    private Statement remove = null;

    public ValueIterator(MapCollection map, Session session) {
        super(session.executeCompiledStatement
                (session.compileStatement
                        ("SELECT Key, Value FROM " + map.getObjectName().getSchemaQualifiedStatementName(),
                        resultProperties), new Object[0]), 1);
        this.map = map;
    }

    /**
     * The DELETE is compiled once per iterator and cached in remove, so repeated removals only
     * execute it. The value bound to [Key] is navigator.getCurrent(0), the current row's first
     * column. An error result is turned into an exception by MapCollection.checkResultNotError.
     */
    public void remove(Session session) {
        if (remove == null) {
            remove = session.compileStatement(String.format(removeSQL, map.getObjectName().getSchemaQualifiedStatementName()), 0);
        }
        Result result = session.executeCompiledStatement(remove, new Object[] {navigator.getCurrent(0)});
        MapCollection.checkResultNotError(result);
    }

    public AccessibleObjectProxy getProxy() {
        return new ValueIteratorProxy();
    }

}
