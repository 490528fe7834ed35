/*
 * Checks that a collection's type is allowed in the type of dataspace that holds it. The check
 * uses a fixed table from dataspace type to permitted collection types, built once when the class
 * loads. A mismatch is reported as a DataspaceException naming both the collection and the
 * dataspace together with their types.
 */
package com.alvitra.ds.schema.collection;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.sef.dispatcher.AbstractOperation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtil
{
	private static Map<DataspaceType, List<CollectionType>> collectionCompatibilityMap = new HashMap<DataspaceType, List<CollectionType>>();
	
	static
	{
		// TSPACE and CSPACE permit the same list. SEMAGRAPTH_TABLE is allowed in FSPACE, TSPACE
		// and CSPACE but not in QSPACE.
		collectionCompatibilityMap.put(DataspaceType.FSPACE, Arrays.asList(CollectionType.FILE_TABLE, CollectionType.JOURNAL_FILE_TABLE, CollectionType.LOG_FILE_TABLE, CollectionType.DIRECTORY_TABLE, CollectionType.SEMAGRAPTH_TABLE));
		collectionCompatibilityMap.put(DataspaceType.TSPACE, Arrays.asList(CollectionType.TABLE, CollectionType.VTABLE, CollectionType.VIEW, CollectionType.EVENT_TABLE, CollectionType.FUNCTION_TABLE, CollectionType.MAP, CollectionType.SNAPSHOT_TABLE, CollectionType.SEMAGRAPTH_TABLE));
		collectionCompatibilityMap.put(DataspaceType.QSPACE, Arrays.asList(CollectionType.QUEUE, CollectionType.EVENT_QUEUE, CollectionType.PROCESS_QUEUE, CollectionType.AUDIT_QUEUE, CollectionType.BLOCKING_QUEUE));
		collectionCompatibilityMap.put(DataspaceType.CSPACE, Arrays.asList(CollectionType.TABLE, CollectionType.VTABLE, CollectionType.VIEW, CollectionType.EVENT_TABLE, CollectionType.FUNCTION_TABLE, CollectionType.MAP, CollectionType.SNAPSHOT_TABLE, CollectionType.SEMAGRAPTH_TABLE));
	}
	
	public static void checkCollectionCompatibility(AbstractCollection collection)
	{
		CollectionType collectionType = collection.getCollectionType();
		AbstractDataspace dataspace = collection.getDataspace();
		
		// No check is made when the collection has no dataspace, when the dataspace is a system
		// dataspace, or when its type has no entry in the map. Example: a QUEUE collection in a
		// TSPACE dataspace throws, while an EVENT_TABLE in the same dataspace passes.
		if (dataspace != null && !AbstractOperation.isSystemDataspace(dataspace.getName()))
		{
			List<CollectionType> collectionTypes = collectionCompatibilityMap.get(dataspace.getDataspaceType());
			if (collectionTypes != null && !collectionTypes.contains(collectionType))
			{
				throw new DataspaceException("Collection '" + collection.getCollectionName()
						+ "', type '" + collectionType.name() + "' is not compatible with dataspace '" + dataspace.getFullName() 
						+ "', type '" + dataspace.getDataspaceType().name() + "'");
			}
		}
	}
	

}
