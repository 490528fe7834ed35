/*
 * Walks the rows of an event queue's backing table. The constructor runs "SELECT SeqId, Event"
 * over the quoted table name and hands the result to AbstractIterator. next passes each row from
 * the base iterator through the queue's unwrapEvent. remove deletes the current row by its SeqId.
 */
package com.alvitra.ds.schema.collection.qspace.equeue;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.schema.collection.tspace.map.ValueIteratorProxy;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

public class EventQueueIterator extends AbstractIterator {

    private EventQueueCollection queue;
    /**
     * The %s is filled with the quoted table name when the delete is first compiled.
     */
    private static String removeSQL = "DELETE FROM %s WHERE [SeqId]=?";
    private Statement remove = null;
    

    public EventQueueIterator(EventQueueCollection queue, Session session) {
        super(session.executeCompiledStatement(
                session.compileStatement("SELECT SeqId, Event FROM " + 
                		NameManager.quoteName(queue.getObjectName().name), resultProperties),
                new Object[]{}), 1);
        this.queue = queue;
    }

    @Override
    public Object next(Session session) {
        return queue.unwrapEvent(session, super.next(session));
    }

	@Override
	public void remove(Session session) {
		// Compiled once on first remove and reused for later removes on this iterator.
		if (remove == null) {
            remove = session.compileStatement(
            		String.format(removeSQL,
            		NameManager.quoteName(queue.getObjectName().name)), 0);
        }
        Result result = session.executeCompiledStatement(remove,
                new Object[] {navigator.getCurrent(0)});
        // An error result from the delete is not ignored; it is passed to the shared error check.
        AbstractCollection.checkResultNotError(result);
	}
	
	@Override
	public AccessibleObjectProxy getProxy() {
		return new ValueIteratorProxy();
	}
}
