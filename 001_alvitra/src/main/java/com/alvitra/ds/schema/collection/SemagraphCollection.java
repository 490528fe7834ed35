/*
 * A read-only collection backed by a SemagraphTable and tied to a named service. The constructor
 * builds the table under the collection's name and schema, and compile gives it four fixed columns
 * before the base class compiles it. open skips the base work during recovery-log processing, and
 * skips service setup when no service manager exists. The service name also appears in the SQL
 * text from getSQL and as an extra row of the collection properties.
 */
package com.alvitra.ds.schema.collection;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.fspace.table.SemagraphTable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.service.ServiceDescriptor;

/**
 * Semagraph collection implementation class.
 */
public class SemagraphCollection extends AbstractCollection
{
	private String serviceName = null;
	
	/**
	 * Constructor for collection
	 * @param dataspace
	 * @param collectionName
	 * @param serviceName
	 */
	public SemagraphCollection(DataspaceStore dataspace, NameManager.ObjectName collectionName, String serviceName)
	{
		super(dataspace, collectionName, CollectionType.SEMAGRAPTH_TABLE, MemoryModel.MEMORY);
		
		this.serviceName = serviceName;
		
		// construct the table
		NameManager.ObjectName tableName = dataspace.nameManager.newObjectName(collectionName.name, 
				collectionName.isNameQuoted, 3);
		// The schema is copied separately from the name, so the table lives in the same schema as
		// the collection.
		tableName.schema = collectionName.schema;
		table = new SemagraphTable(dataspace, tableName, this);
	}

	public String getServiceName()
	{
		return this.serviceName;
	}	
	
	@Override
	public void compile(Session session, SchemaObject parentObject)
	{
		// Columns are added before setColumnStructures and setDataReadOnly, and the base compile
		// runs last, once the table's shape is fixed.
		addColumn(table, "term", Type.STRING, false);
		addColumn(table, "score", Type.SQL_DECIMAL, true);
		addColumn(table, "cluster", Type.SQL_NUMERIC, true);
		addColumn(table, "set", Type.SQL_ARRAY_ALL_TYPES, true);
		
		table.setColumnStructures();
		
		table.setDataReadOnly(true);
		
		super.compile(session, parentObject);
	}

	
	@Override
	public void open(Session session)
	{
		// do not initialize collection while processing the recovery log
		if (session.isProcessingRecoveryLog || session.isProcessingRecoveryLog())
			return;
		
		super.open(session);
		
		if (DataspaceStoreManager.getRuntimeContext().getServiceManager() == null)
			return;
		
		initService(session);
	}
	
	private void initService(Session session)
	{
		// nothing to do...
	}

	public void checkService(Session session)
	{
        // The lookup key is the service name prefixed with "TXSemagraph."; if no such service
        // exists, a DataspaceException is thrown.
        ServiceDescriptor service = DataspaceStoreManager.getRuntimeContext().getServiceManager().getService("TXSemagraph." + serviceName);
        if (service == null)
            throw new DataspaceException("Service TXSemagraph." + serviceName + " doesn't exist.");
	}
	
	@Override
	public String getSQL()
	{
		// Example: service "news" and table name "terms" give "export semagraph for news as
		// [terms]".
		return "export semagraph for " + serviceName + " as [" + table.getObjectName().name + "]";
	}	
	
	@Override
	public Result getCollectionProperties(Session session)
	{
		Result result = super.getCollectionProperties(session);
		
		// The service row is appended after the rows built by the base class.
		result.navigator.add(new Object[]{"Service Name", serviceName});
		
		return result;
	}
}
