/*
 * Walks the keys of a map's backing table: the constructor runs SELECT Key straight away and the
 * inherited navigator steps through the result, while remove deletes by the current key. next is
 * not overridden here, so the inherited one supplies the keys.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

/**
 * Iterator through the keys of a map.
 */
public class KeyIterator extends AbstractIterator {
    private MapCollection map;
    private static String removeSQL = "DELETE FROM %s WHERE [Key]=?";
    private Statement remove = null;

    public KeyIterator(MapCollection map, com.alvitra.ds.session.Session session) {
        super(session.executeCompiledStatement(session.compileStatement("SELECT Key FROM " + map.getObjectName().getSchemaQualifiedStatementName(), resultProperties), new Object[]{}), 0);
        this.map = map;
    }

    @Override
    public void remove(com.alvitra.ds.session.Session session) {
        if (remove == null) {
            remove = session.compileStatement(String.format(removeSQL, map.getObjectName().getSchemaQualifiedStatementName()), 0);
        }
        // The delete is compiled once per iterator and binds column 0 of the current row, so every
        // row with that key is deleted.
        Result result = session.executeCompiledStatement(remove, new Object[]{navigator.getCurrent(0)});

        MapCollection.checkResultNotError(result);
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new KeyIteratorProxy();
    }
}
