/*
 * Base proxy for DataCollection that forwards each call by method name through the inherited
 * collections-invocation helper, and gives subclasses argument checks. The collection name, type
 * and memory model are fetched once and then served from fields, while listTriggers is forwarded
 * on every call. The null checks throw DataspaceException with a message naming the argument or
 * the operation.
 */
package com.alvitra.ds.schema.collection;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.schema.collection.qspace.AbstractQueueProxy;
import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

import java.util.List;

public abstract class AbstractDataCollectionProxy extends AbstractAccessibleObjectForCollectionsProxy  implements DataCollection
{
	private String collectionName;

	private CollectionType collectionType;

	private MemoryModel memoryModel;

	
	@Override
	public List<String> listTriggers() throws DataspaceException
	{
        return invokeCollectionsMethodWithReturn("listTriggers", List.class);
	}
	
	@Override
	public String getCollectionName()
	{
		// Caching is keyed on null, so a null answer from the helper is fetched again on the next
		// call.
		if (collectionName == null)
			collectionName = invokeCollectionsMethodWithReturn("getCollectionName", String.class);
	
		return collectionName;
	}
	
	@Override
	public CollectionType getCollectionType()
	{
		if (collectionType == null)
			collectionType = invokeCollectionsMethodWithReturn("getCollectionType", CollectionType.class);
	
		return collectionType;
	}
	@Override
	public MemoryModel getMemoryModel()
	{
		if (memoryModel == null)
			memoryModel = invokeCollectionsMethodWithReturn("getMemoryModel", MemoryModel.class);
		
		return memoryModel;
	}
	
    /**
     * Example: checkNotNull(null, "key") throws with the message "Null key specified.".
     */
    protected void checkNotNull(Object o, String name)
    {
        if (o == null)
            throw new DataspaceException("Null " + name + " specified.");
    }

    /**
     * Check null argument.
     * 
     * @param functionName
     * @param o argument
     */
    protected void checkArgumentNotNull(String functionName, Object o)
    {
        if (o == null)
            throw new DataspaceException("Null argument is not allowed in operation '" + functionName +  "'.");
    }

    /**
     * Check null elements in the argument collection.
     * 
     * @param functionName
     * @param c collection
     */
    protected void checkArgumentNotNull(String functionName, java.util.Collection c)
    {
        // The collection itself must be non-null. Its elements are then checked one by one,
        // failing on the first null, except when it is an AbstractQueueProxy, whose elements are
        // not iterated here.
        checkArgumentNotNull(functionName, (Object)c);
        if (!(c instanceof AbstractQueueProxy))
        {
            for (Object o : c)
                checkArgumentNotNull(functionName, o);
        }
    }

}
