/*
 * Abstract base for queue collection factories; its setFactoryParameter override ignores every
 * name and value it receives.
 */
package com.alvitra.ds.schema.collection.qspace;

import com.alvitra.ds.schema.collection.AbstractCollectionFactory;

abstract public class AbstractQueueFactory extends AbstractCollectionFactory {

	@Override
	public void setFactoryParameter(String name, String value) {

	}

	@Override
	public String getFactoryParameter(String name) {
		throw null;
	}

}
