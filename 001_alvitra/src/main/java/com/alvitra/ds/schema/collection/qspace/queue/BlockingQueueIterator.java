/*
 * Walks the SeqId and Object rows of a queue's internal table, read once when the iterator is
 * built. next unwraps OtherTypeWrapper values, and remove deletes the current row by its SeqId.
 */
package com.alvitra.ds.schema.collection.qspace.queue;

import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.schema.collection.tspace.map.ValueIteratorProxy;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.sef.dii.AccessibleObjectProxy;

public class BlockingQueueIterator extends AbstractIterator {
	private BlockingQueueCollection queue;
	private static String removeSQL = "DELETE FROM %s WHERE [SeqId]=?";

	// remove
	private Statement remove = null;

	/**
	 * Constructor fetches all rows of the queue's internal table.
	 *
	 * @param queue
	 * @param session
	 */
	public BlockingQueueIterator(BlockingQueueCollection queue, Session session) {
		// The 1 passed to super matches the Object column's place in the select, while SeqId at
		// index 0 stays available for remove.
		super(session.executeCompiledStatement(
            session.compileStatement("SELECT SeqId, Object FROM " + queue.getObjectName().name, resultProperties),
            new Object [] {}),
            1);
		this.queue = queue;
	}

	@Override
	public Object next(Session session) {
		Object result = super.next(session);
		if (result instanceof OtherTypeWrapper) {
			result = ((OtherTypeWrapper) result).getObject();
		}
		return result;
	}

	@Override
	public void remove(Session session) {
		if (this.remove == null) {
			// The delete is compiled on first use and reused. It takes column 0, the SeqId, from
			// the navigator's current row.
			this.remove  = session.compileStatement(String.format(removeSQL, this.queue.getObjectName().name), 0);
		}

		Result result = session.executeCompiledStatement(this.remove, new Object[]{this.navigator.getCurrent(0)});
		AbstractCollection.checkResultNotError(result);
	}

	@Override
	public AccessibleObjectProxy getProxy() {
		return new ValueIteratorProxy();
	}
}
