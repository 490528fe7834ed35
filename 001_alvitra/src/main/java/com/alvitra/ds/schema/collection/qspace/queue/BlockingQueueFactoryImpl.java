/*
 * Factory for blocking queues that keeps the element type constraint in its properties map under
 * QueueConstraint and turns it into the DDL for a new queue.
 */
package com.alvitra.ds.schema.collection.qspace.queue;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.collection.qspace.AbstractQueueFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

public class BlockingQueueFactoryImpl extends AbstractQueueFactoryImpl {

    public static final String QUEUE_CONSTRAINT_PROPERTY = "QueueConstraint";

    public BlockingQueueFactoryImpl() {
        super(CollectionType.BLOCKING_QUEUE);
    }

    protected BlockingQueueFactoryImpl(CollectionType collectionType) {
        super(collectionType);
    }

	@Override
	public AccessibleObjectProxy getProxy() {
		return new BlockingQueueFactory();
	}

    public void setConstraint(Session session, String semanticType) {
        this.properties.put(QUEUE_CONSTRAINT_PROPERTY, semanticType);
    }

    public String getConstraint(Session session) {
        return this.properties.get(QUEUE_CONSTRAINT_PROPERTY);
    }

    @Override
    public String getCreateSql(Session session, String name) {
        // For a model named M, queue name orders and constraint INTEGER, this gives "create M
        // queue orders constrained by INTEGER".
        return "create " + this.getMemoryModel(session).name() + " queue " + name + " constrained by " + getConstraint(session);
    }
}
