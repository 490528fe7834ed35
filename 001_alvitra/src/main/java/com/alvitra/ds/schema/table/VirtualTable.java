package com.alvitra.ds.schema.table;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;

/**
 * VirtualTable class that extends standard table and delegates insert, update
 * and materialize operations on an external datasource to a helper.
 */
public class VirtualTable extends Table
{
	/**
	 * Defines the interface that must be implemented for a VirtualTable to
	 * work with the external table.
	 */
	public interface VirtualTableHelper
	{
		/**
		 * Insert action performed on the virtual table against the external
		 * data source.
		 */
		public void insertIntoExternal(Session session, Object[] data,
				int[] types);

		/**
		 * Run the update statement against the external datasource directly.
		 */
		public Result executeExternalUpdate(Session session, String sql,
				Object[] data, int[] types);

		/**
		 * Materializes the dataset associated with the given session.
		 * 
		 * @param session
		 *            the active session
		 */
		public void materialize(Session session);
		
		/**
		 * Reports whether the helper recognises the given parameter key.
		 */
		public boolean hasParameter(String key);
	}

	/**
	 * Set only by the constructor here; every delegating method below dereferences it without a
	 * null check.
	 */
	public VirtualTableHelper helper = null;
	private CollectionType collectionType = CollectionType.TABLE;
	
	/**
	 * Constructor this is only a shell to pass on parameters
	 */
	public VirtualTable(DataspaceStore database, NameManager.ObjectName name,
			VirtualTableHelper impl, int type)
	{
		// The table type is passed through unchanged; getRowStore compares it with 2 to pick the
		// session store.
		super(database, name, type);
		this.helper = impl;
	}

	public void compile(Session session, SchemaObject parentObject)
	{
		super.compile(session, parentObject);
	}

	/**
	 * Inserts a row through the helper instead of into this table directly.
	 * Fails when the table is read-only.
	 */
	public void insertIntoExternal(Session session, Object[] data, int[] type)
	{
		// Checked before the helper is called, so a read-only table never reaches the external
		// source.
		if (isReadOnly)
		{
			throw new DataspaceException("Virtual query table does not support update operations.");
		}
		
		helper.insertIntoExternal(session, data, type);
	}

	/**
	 * Executes an update statement through the helper. Fails when the table
	 * is read-only.
	 */
	public Result executeExternalUpdate(Session session, String sql,
			Object[] data, int[] type)
	{
		// Same read-only guard as insertIntoExternal, so updates and inserts are refused alike.
		if (isReadOnly)
		{
			throw new DataspaceException("Virtual query table does not support update operations.");
		}
		
		return helper.executeExternalUpdate(session, sql, data, type);
	}

	/**
	 * Type 2 rows are looked up per session; every other type uses the row store of the parent
	 * table.
	 */
	public PersistentStore getRowStore(Session session)
	{
		// table type 2 keeps its rows in the session's own store
		if (getTableType() == 2)
		{
			return session.sessionData.persistentStoreCollection
					.getStore(this);
		}

		return super.getRowStore(session);
	}

	/**
	 * No read-only check here, so materialize runs even on a read-only table.
	 */
	public void materialize(Session session)
	{
		helper.materialize(session);
	}
	
	public boolean hasParameter(String key) {
		return helper.hasParameter(key);
	}
	
	/**
	 * Writes the isReadOnly flag of the parent class, which both external write paths check.
	 */
	public void setDataReadOnly(boolean readonly) {
		super.isReadOnly = readonly;
	}
	
	public int findColumn(String name) {
		return super.findColumn(name);
	}
	
	public CollectionType getCollectionType() {
		return collectionType;
	}
	
	public void setCollectionType(CollectionType type) {
		collectionType = type;
	}
}
