/*
 * Walks the rows of an audit queue and returns each one as an AuditEvent. The rows are selected
 * once, when the iterator is built, using the queue's storedColumns. next therefore relies on the
 * column positions used by instantiateAuditEvent, and remove deletes the current row by its SeqId
 * in column 0.
 */
package com.alvitra.ds.schema.collection.qspace.aqueue;

import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.schema.collection.tspace.map.ValueIteratorProxy;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

/**
 * Iterator for the audit queue.
 *
 * @see AuditQueueCollection
 */
public class AuditQueueIterator extends AbstractIterator {

    private AuditQueueCollection queue;

    /**
     * The %s is filled with the queue's table name when the delete is first compiled.
     */
    private static String removeSQL = "DELETE FROM %s WHERE [SeqId]=?";

    private Statement remove = null;


    public AuditQueueIterator(AuditQueueCollection queue, Session session) {
        super(session.executeCompiledStatement(
                        session.compileStatement("SELECT " + queue.storedColumns + " FROM " + queue.getObjectName().name, resultProperties),
                        new java.lang.Object[0]),
                1
        );

        this.queue = queue;
    }

    @Override
    public java.lang.Object next(Session session) {
        // Moves to the next row before building the event from it.
        navigator.next();
        return queue.instantiateAuditEvent(navigator);
    }

    @Override
    public void remove(Session session) {
        // Compiled on the first remove and reused afterwards.
        if (remove == null)
            remove = session.compileStatement(
                    String.format(removeSQL, queue.getObjectName().name), 0);

        Result result = session.executeCompiledStatement(remove, new java.lang.Object[]{navigator.getCurrent(0)});
        AbstractCollection.checkResultNotError(result);
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new ValueIteratorProxy();
    }
}
