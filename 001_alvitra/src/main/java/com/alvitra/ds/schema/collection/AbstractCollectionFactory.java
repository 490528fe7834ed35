/*
 * Exposes the CollectionFactory operations on a proxy object: each method passes its own method
 * name, the expected return class where there is one, and its arguments to the inherited
 * collections-invocation helpers, and returns what they return. No state is held here, so every
 * call, including a repeated getter, goes through the helper again.
 */
package com.alvitra.ds.schema.collection;

import com.alvitra.cli.ds.CollectionFactory;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

/**
 * Proxy implementation for {@link CollectionFactory}.
 */
public class AbstractCollectionFactory extends AbstractAccessibleObjectForCollectionsProxy implements CollectionFactory
{
	@Override
	public CollectionType getCollectionType()
	{
		return invokeCollectionsMethodWithReturn("getCollectionType", CollectionType.class);
	}

	public DataCollection createCollection(String name)
	{
		return invokeCollectionsMethodWithReturn("createCollection", DataCollection.class, name);
	}

	public String getCreateSql(String name)
	{
		return invokeCollectionsMethodWithReturn("getCreateSql", String.class, name);
	}

	public MemoryModel getMemoryModel()
	{
		return invokeCollectionsMethodWithReturn("getMemoryModel", MemoryModel.class);
	}

	public void setMemoryModel(MemoryModel memoryModel)
	{
		// Setters use the helper variant without a return class, and nothing comes back to the
		// caller.
		invokeCollectionsMethod("setMemoryModel", memoryModel);
	}

	@Override
	public void setFactoryParameter(String name, String value)
	{
		invokeCollectionsMethod("setFactoryParameter", name, value);
	}

	@Override
	public String getFactoryParameter(String name)
	{
		return invokeCollectionsMethodWithReturn("getFactoryParameter", String.class, name);
	}
}
