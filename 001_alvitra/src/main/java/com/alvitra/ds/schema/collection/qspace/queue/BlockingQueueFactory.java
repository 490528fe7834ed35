/*
 * Client-side factory proxy that forwards setConstraint and getConstraint by method name to the
 * server-side factory.
 */
package com.alvitra.ds.schema.collection.qspace.queue;

import com.alvitra.ds.schema.collection.qspace.AbstractQueueFactory;

public class BlockingQueueFactory extends AbstractQueueFactory {

	public void setConstraint(String semanticType) {
		this.invokeCollectionsMethod("setConstraint", semanticType);
	}

	public String getConstraint() {
		return this.invokeCollectionsMethodWithReturn("getConstraint", String.class);
	}
}
