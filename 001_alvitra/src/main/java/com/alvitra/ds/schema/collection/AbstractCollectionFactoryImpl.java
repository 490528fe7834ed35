/*
 * Keeps a collection type and a string map of factory parameters, seeded with the memory model,
 * and creates collections by running the SQL that a subclass builds and then finding the new
 * collection in the dataspace. init must be called with the dataspace before createCollection,
 * which dereferences it. The memory model is stored as an ordinary parameter, so the session and
 * non-session accessors and the memory-model methods all read and write the same map.
 */
package com.alvitra.ds.schema.collection;

import com.alvitra.cli.ds.CollectionFactory;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract collection factory implementation class.
 */
public abstract class AbstractCollectionFactoryImpl implements CollectionFactory, AccessibleObject 
{
	public static final String MEMORY_MODEL_PROPERTY = "MemoryModel";
	
	protected CollectionType collectionType = null;
	protected Map<String, String> properties = new HashMap<String, String> ();
	protected AbstractDataspace dataspace;

	protected AbstractCollectionFactoryImpl(CollectionType collectionType)
	{
		this.collectionType = collectionType;
		// The default memory model is MEMORY, held as the enum constant's name under
		// MEMORY_MODEL_PROPERTY.
		properties.put(MEMORY_MODEL_PROPERTY, MemoryModel.MEMORY.name());
	}
	
	public void init(AbstractDataspace dataspace)
	{
		this.dataspace = dataspace;
	}
	
	public MemoryModel getMemoryModel(Session session)
	{
		// valueOf throws IllegalArgumentException if the stored text is not a constant name, for
		// example after setFactoryParameter("MemoryModel", "x"), and NullPointerException if the
		// entry is null. The session is not consulted.
		return MemoryModel.valueOf(properties.get(MEMORY_MODEL_PROPERTY));
	}

	public void setMemoryModel(Session session, MemoryModel memoryModel)
	{
		properties.put(MEMORY_MODEL_PROPERTY, memoryModel.name());
	}
	
	@Override
	public CollectionType getCollectionType()
	{
		return collectionType;
	}
	
	public CollectionType getCollectionType(Session session)
	{
		return collectionType;
	}

	public void setFactoryParameter(Session session, String name, String value)
	{
		properties.put(name, value);
	}
	
	public String getFactoryParameter(Session session, String name)
	{
		return properties.get(name);
	}
	
	
	@Override
	public void setFactoryParameter(String name, String value)
	{
		properties.put(name, value);
	}

	@Override
	public String getFactoryParameter(String name)
	{
		return properties.get(name);
	}

	/**
	 * Create collection and dataspace store object
	 * @param session
	 * @param objectName
	 * @return collection object
	 */
	public DataCollection createCollection(Session session, final String objectName)
	{
		// The statement text comes from the subclass's getCreateSql for the same object name that
		// is looked up afterwards.
		Result result = session.executeDirectStatement(getCreateSql(session, objectName));
		
		// An error result stops here, before any lookup is attempted.
		AbstractCollection.checkResultNotError(result);
		
		return dataspace.lookupCollection(objectName);
	}
	
	/**
	 * Create SQL string for the collection.
	 * 
	 * @param session
	 * @param objectName
	 * @return SQL
	 */
	public abstract String getCreateSql(Session session, String objectName);
}
