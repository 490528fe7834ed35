package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.qspace.AbstractQueueCollection;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.column.ColumnBase;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Map collection stored as an internal two-column table, "Key" and "Value", with a primary key on
 * "Key". Map operations run as precompiled SQL statements against that table. The transfer methods
 * (to/from RowSet, Queue, Map, tables) work on the table's rows directly.
 */
public class MapCollection extends AbstractCollection implements AccessibleObject {

	/**
	 * These names must match the bracketed [Key] and [Value] identifiers in the SQL templates
	 * below, and the column names passed to addColumn in compile.
	 */
	public static final String		KEY_COLUMN 			= "Key";
	public static final String		VALUE_COLUMN 		= "Value";
	
	public enum InvokeOperation {
		CLEAR,
		CONTAINS_KEY,
		CONTAINS_VALUE,
		EQUALS,
		IS_EMPTY,
		PUT_ALL,
		REMOVE;
	}
	
	public enum QueryOperation {
		ENTRY_SET,
		HASH_CODE,
		KEY_SET,
		VALUES,
		SIZE;
	}
	
	protected Type 					keyColumnType 		= null;
	protected String 				keyColumnTypeName 	= null;
	protected String 				keyColumnName 		= null;
	protected Type 					valueColumnType		= null;
	protected String 			    valueColumnTypeName = null;
	protected String 				valueColumnName 	= null;

	protected Statement             putValue            = null;
	protected Statement             updateValue         = null;
	protected Statement             getValue            = null;
	protected Statement				containsValue		= null;
	protected Statement				containsKey			= null;
	protected Statement             querySize           = null;
	protected Statement             invokeClear         = null;
	protected Statement             remove              = null;
	protected Statement             keyValues           = null;
		
	
	/**
	 * Each template's %s is replaced with the internal table's schema-qualified name in
	 * compileInternalStatements. Parameters bind positionally: INSERT takes (key, value), but
	 * UPDATE takes (value, key), which is why putUpdate reverses its array.
	 */
	protected String putValueSql            = "INSERT INTO %s VALUES(?,?)";
	/**
	 * Parameter order is value first, then key; callers must pass data in that order.
	 */
	protected String updateValueSql         = "UPDATE %s SET [Value] = ? WHERE [Key] = ?";
	protected String getValueSql            = "SELECT [Value] FROM %s WHERE [Key] = ?";
	/**
	 * Returns one row when the key exists and none otherwise; containsKey tests for the presence
	 * of a row, not its value.
	 */
	protected String containsKeySql			= "SELECT TRUE FROM %s WHERE [Key] = ?";
	protected String containsValueSql		= "SELECT TRUE FROM %s WHERE [Value] = ?";
	/**
	 * The count is read back as a Long in size(); the cast there depends on COUNT(*) producing
	 * that type.
	 */
	protected String querySizeSql           = "SELECT COUNT(*) AS SIZE FROM %s";
	protected String invokeClearSql         = "TRUNCATE COLLECTION %s";
	protected String removeSql              = "DELETE FROM %s WHERE [Key] = ?";
	protected String keyValuesSql           = "SELECT [Key] FROM %s";

	public MapCollection ( final DataspaceStore database , NameManager.ObjectName name, MemoryModel memoryModel ) {
		super(database,name, CollectionType.MAP,memoryModel);
	}
	

	
	@Override
	public String getCollectionSQL(boolean forReplication) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		if (keyColumnType != null)
			sb.append(keyColumnType.getTypeDefinition());
		else
			sb.append(keyColumnTypeName);
		sb.append(",");
		if (valueColumnType != null)
			sb.append(valueColumnType.getTypeDefinition());
		else
			sb.append(valueColumnTypeName);
		sb.append(")");
		return sb.toString();
	}

	public void defineKeyColumn(Type columnType, String columnTypeName) {
		// The column name is always the fixed KEY_COLUMN, whatever the type; the SQL templates
		// rely on it.
		keyColumnName = KEY_COLUMN;
		this.keyColumnType = columnType;
		this.keyColumnTypeName = columnTypeName;
	}

	public void defineValueColumn(Type columnType, String columnTypeName) {
		// The column name is always the fixed VALUE_COLUMN, whatever the type.
		valueColumnName = VALUE_COLUMN;
		this.valueColumnType = columnType;
		this.valueColumnTypeName = columnTypeName;
	}
	

	@Override
	public void compile(Session session, SchemaObject parentObject) {
		// Order matters: both columns and the primary key must exist before table.compile runs.
		// defineKeyColumn and defineValueColumn must have been called first, or the columns are
		// added with null types and names.
		super.compile(session, parentObject);

		// The internal table takes the collection's own name and schema, so the compiled
		// statements address it by that schema-qualified name.
		NameManager.ObjectName internalTableName = store.nameManager.newObjectName(name.name, name.isNameQuoted, 3);
		internalTableName.schema = name.schema;

		//Create table
		table = TableUtil.newTable(store, getInternalTableType(memoryModel), internalTableName);

		//Create columns
		addColumn(table, keyColumnName, keyColumnType, false);
		addColumn(table, valueColumnName, valueColumnType);
		
		//Create primary key using first column ("Key")
		NameManager.ObjectName name = NameManager.newInfoSchemaObjectName(internalTableName.name , internalTableName.isNameQuoted, 21);
		// Primary key on column index 0, the key column. This uniqueness is what makes a second
		// insert of the same key fail, and put relies on that failure to switch to update.
		table.createPrimaryKeyConstraint(name, new int[] {0} , false);
		
		//Finally, compile table (after columns and constraints)
		table.compile(session, parentObject);
	}

	@Override
	public void compileInternalStatements(Session session) {
		String SQL = null;

		//PUT
		SQL = String.format(putValueSql, table.getObjectName().getSchemaQualifiedStatementName());
		putValue = session.compileStatement(SQL ,  0);

		//GET
		SQL = String.format(getValueSql, table.getObjectName().getSchemaQualifiedStatementName());
		getValue = session.compileStatement(SQL,   0);

		//UPDATE
		SQL = String.format(updateValueSql, table.getObjectName().getSchemaQualifiedStatementName());
		updateValue = session.compileStatement(SQL, 0);
		
		//SIZE QUERY
		SQL = String.format(querySizeSql, table.getObjectName().getSchemaQualifiedStatementName());
		querySize = session.compileStatement(SQL, 0);
		
		//CLEAR
		SQL = String.format(invokeClearSql, table.getObjectName().getSchemaQualifiedStatementName());
		invokeClear = session.compileStatement(SQL, 0);
		
		//CONTAINS KEY
		SQL = String.format(containsKeySql, table.getObjectName().getSchemaQualifiedStatementName());
		containsKey = session.compileStatement(SQL, 0);
		
		//CONTAINS VALUE
		SQL = String.format(containsValueSql, table.getObjectName().getSchemaQualifiedStatementName());
		containsValue = session.compileStatement(SQL, 0);
		
		//REMOVE
		SQL = String.format(removeSql, table.getObjectName().getSchemaQualifiedStatementName());
		remove = session.compileStatement(SQL, 0);
		
		//KEY VALUES
		SQL = String.format(keyValuesSql, table.getObjectName().getSchemaQualifiedStatementName());
		keyValues = session.compileStatement(SQL, 0);
	}
	
	/**
	 * Upsert on raw row data: try an INSERT, and only if it fails with error code -104 retry as an
	 * UPDATE. Any other error, or success, is returned unchanged. data is expected as {key,
	 * value}.
	 */
	public Result put(Session session, PersistentStore store, Object[] data) {

		Result output = putInsert(session, data);
		// The failed insert is not rolled back here; the retry runs in the same session.
		if (output.isError()) {
			//Key already present, update instead
			if (output.getErrorCode() == -104 ) {
				output = putUpdate(session, data);
			} 
		}
		return output;
	}
	
	/**
	 * prepareDataForInsert is applied with the INSERT statement's parameter types before
	 * execution.
	 */
	private Result putInsert(Session session, Object[] data) {
		data = SqlUtils.prepareDataForInsert(session, putValue, data);
		Result output = session.executeCompiledStatement(putValue, data);
		return output;
	}

	/**
	 * Changes column order for param list from <Key, Value> to <Value, Key> 
	 * and executes update on PK Key = 'provided Key',
	 * if operation was not an error, raises INSERT_AFTER_ROW trigger if any
	 * 
	 * @return result
	 */
	private Result putUpdate(Session session, Object[] data) {
		
		// Reverses the parameters so {key, value} becomes {value, key}, matching the UPDATE
		// template's order "SET [Value] = ? WHERE [Key] = ?". This only yields that order for a
		// two-element array.
		Object[] updateData = new Object[data.length];
		for(int i = 0, length = data.length; i< length; i++) {
			updateData[i] = data[length-i-1];
		}
		
		// The reversed array is passed unprepared; unlike putInsert, no prepareDataForInsert
		// conversion is applied.
		Result output = session.executeCompiledStatement(updateValue, updateData);
		if (output.isError()) { 
			return output;
		} else if (table.triggerLists[Trigger.Type.INSERT_AFTER_ROW.ordinal()].length > 0) {
			table.fireTriggers(session, Trigger.Type.INSERT_AFTER_ROW, null, data, null);
		}
		return output;
	}
	
	/** 
	 * If a value exists for the provided key, it is replaced with the provided value
	 * and the previous value is returned, otherwise the pair is inserted and null is returned.
	 */
	public Object put(Session session, Object key, Object value) {

		//get data for PK
		Object[] data = SqlUtils.prepareDataForInsert(session, getValue, new Object[]{key});
		//find value at PK
		Result output = session.executeCompiledStatement(getValue, data);
		// Any statement error is raised here, so the branches below only see successful results.
		checkResultNotError(output);
		//if data present
		if (output.isData() && output.navigator.first()) {
			//and data is returned
			Object[] oldValue = SqlUtils.processDataFromQuery(session, output, output.navigator.getCurrent());
			// A found row with an empty or null processed result falls through to the insert path.
			if (oldValue != null && oldValue.length > 0 ) {

				//update value at PK
				output = putUpdate(session, new Object[]{key, value});
				checkResultNotError(output);
				// Exactly one row must change on update; the primary key means zero or more than
				// one indicates the key vanished or a mismatch.
				checkUpdateCountIs(output, 1);

				//return previous value
				return oldValue[0];
			}
		}
		//else build key value pair
		data = new Object[]{key, value};
		//insert value at PK
		output = putInsert(session, data);
		//and return nothing
		checkResultNotError(output);
		// Insert path: returning null here means "no previous value", the same as
		// java.util.Map.put.
		checkUpdateCountIs(output, 1);
		return null;
	}
	
	/** 
	 * If a value exists for the provided key,
	 * this is an equivalent of do select row on PrimaryKey = Provided Key
	 */
	public Object get(Session session, Object key) {

		//get data for PK
		Object[] data = SqlUtils.prepareDataForInsert(session, getValue, new Object[]{key});
		//find value at PK
		Result output = session.executeCompiledStatement(getValue, data);
		checkResultNotError(output);
		//if data present
		if (output.isData() && output.navigator.first()) {
			//and data is returned
			Object[] oldValue = SqlUtils.processDataFromQuery(session, output, output.navigator.getCurrent());
			if (oldValue != null && oldValue.length > 0 ) {
				//return the value
				return oldValue[0];
			}
		} 
		//else key has no value
		return null;
	}
	
	
	/**
	 * Deletes the key value pair at PK if exists.
	 * Internally handles commit logic
	 * @return previous value
	 */
	public Object remove(Session session, Object key) {
		boolean autoCommit = false;
		
		if(session.isAutoCommit()) {
			session.setAutoCommit(false);
			autoCommit = true;
		}
		
		try {
			//If PK doesn't exist
			if(!(Boolean)containsKey(session, key)) {
				return null;
			}
			//Fetch value for return value
			Object previousValue = get(session, key);
			
			Object[] removeData = new Object[]{key};
			//Execute PK delete
			Result output = session.executeCompiledStatement(remove, removeData);
			checkResultNotError(output);
			// A zero update count (row gone between the check and the delete) falls through to
			// return null.
			if(!output.isError() && output.getUpdateCount() > 0) {
				return previousValue;
			}
		} finally {
			// Runs on every exit path, including early returns and exceptions, so the session's
			// auto-commit mode is always restored to true if this method changed it.
			if(autoCommit) {
				session.commit(false); //Commit changes
				session.setAutoCommit(true); //Set flag to true
			}
		}
		return null;
	}
	
	/** 
	 * Executes select count of all PKs on collection table
	 * 
	 * @param session
	 * @return long
	 */
	public long size(Session session) {
		//execute the query
		Result output = session.executeCompiledStatement(querySize, new Object[]{});
		checkResultNotError(output);
		//result is present
		if (output.isData() &&  output.navigator.first()) {
			//and has one record
			return (Long) output.navigator.getCurrent(0);
		}
		throw new DataspaceException("Failed to get map size, size query returned no data.");
	}
	

	/**
	 * Returns the values collection as a result set
	 * 
	 * @param session
	 * @return values collection result
	 */
	public Result valuesWithResultSet(Session session) {
		ResultMetaData meta  = ResultMetaData.newSimpleResultMetaData(new Type[] {Type.OTHER});
		meta.columnLabels = new String[] { "VALUES" };
		meta.columns = new ColumnBase[1];
		ColumnBase col = new ColumnBase("","","","");
		col.setType(Type.STRING);
		meta.columns[0] = col;

		RowSetNavigatorClient navigator = new RowSetNavigatorClient();
		Result output = Result.newDataResult(meta);
		output.setNavigator(navigator);

		//Add value collection to rowset
		Object[] data = new Object[1];
		// The view is built on this collection, not a snapshot; its content depends on how
		// ValuesCollection reads the map.
		data[0] = new OtherTypeWrapper(new ValuesCollection(this));
		output.getNavigator().add(data);
		
		return output;
	}
		
	/**
	 * Wrapper for internal values collection
	 */
	public ValuesCollection values(Session session) {
		return new ValuesCollection(this);
	}
	
	/**
	 * Returns the key set collection as a result set
	 * 
	 * @param session
	 * @return keyset collection result
	 */
	public Result keySetWithResult(Session session) {
		ResultMetaData meta  = ResultMetaData.newSimpleResultMetaData(new Type[] {Type.OTHER});
		meta.columnLabels = new String[] { "KEY_SET" };
		meta.columns = new ColumnBase[1];
		ColumnBase col = new ColumnBase("","","","");
		col.setType(Type.STRING);
		meta.columns[0] = col;

		RowSetNavigatorClient navigator = new RowSetNavigatorClient();
		Result output = Result.newDataResult(meta);
		output.setNavigator(navigator);
		//create array with one record
		Object[] data = new Object[1];
		data[0] = new OtherTypeWrapper(new KeySet(this));
		output.getNavigator().add(data);
		//return with key set
		return output;
	}
	
	
	/**
	 * Wrapper for internal key set collection
	 */
	public KeySet keySet(Session session) {
		return new KeySet(this);
	}
	
	/**
	 * Returns the entry collection as a result set
	 * 
	 * @param session
	 * @return entry set collection result
	 */
	public Result entrySetWithResult(Session session) {
		//Define the One Column and string to be the result set
		ResultMetaData meta  = ResultMetaData.newSimpleResultMetaData(new Type[] {Type.OTHER});
		meta.columnLabels = new String[] { "ENTRY_SET" };
		meta.columns = new ColumnBase[1];
		ColumnBase col = new ColumnBase("","","","");
		col.setType(Type.STRING);
		meta.columns[0] = col;

		RowSetNavigatorClient navigator = new RowSetNavigatorClient();
		Result output = Result.newDataResult(meta);
		output.setNavigator(navigator);
		//create array with one record
		Object[] data = new Object[1];
		data[0] = new OtherTypeWrapper(new EntrySet(this));
		output.getNavigator().add(data);
		//return with entry set
		return output;
	}
	
	
	/**
	 * Wrapper for internal entry set collection
	 */
	public EntrySet entrySet(Session session) {
		return new EntrySet(this);
	}

	/**
	 * Not supported, always returns an update count of zero
	 * 
	 * @param session
	 * @return Result.updateZeroResult 
	 */
	public Result hashCode(Session session) {
		return Result.updateZeroResult;
	}

	/** 
	 * Inserts all key value pairs into collection
	 * 
	 * @param session
	 * @param map
	 */
	public void putAll(Session session, Map map) {
		//Iterate values from provided map
		for (Object entry : map.entrySet()) {
			Map.Entry pair = (Map.Entry)entry;
			//Insert pair into collection
			put(session, pair.getKey(), pair.getValue());
		}
	}
	
	/**
	 * Interface declaration of putAll with the remote nodes information
	 * @param session
	 * @param nodeName
	 * @param componentType
	 * @param componentName
	 * @param collectionName
	 */
	public void putAll(final Session session, String nodeName, String componentType, String componentName, String collectionName) {
		CollectionDelegate< Boolean , Map> delegate = new CollectionDelegate<Boolean, Map>() {
			@Override
			public Boolean delegate(Map localMap, DataspaceAccessor accessor) throws DataspaceComponentException {
				MapCollection.this.putAll(session, localMap);
				return true;
			}
		};
		executeWithRemoteCollection(nodeName, componentType, componentName, collectionName, delegate, Map.class);
	}

	/**
	 * Clears all data from collection
	 * 
	 * @param session
	 * @return result of the clear statement
	 */
	public Result clearWithResult(Session session) {
		// TRUNCATE COLLECTION statement; the result is returned as is, and errors are not checked
		// here.
		return session.executeCompiledStatement(invokeClear, new Object[]{});
	}

	/**
	 * Clears all values from collection
	 */
	public void clear(Session session) {
		Result output = clearWithResult(session);
		//checks for errors
		checkResultNotError(output);
	}

	/**
	 * Check if collection is empty
	 */
	public boolean isEmpty(Session session) {
		//If it has no size, it has not data
		return size(session) == 0;
	}

	/**
	 * Not supported
	 * @param session
	 * @return Result.updateZeroResult
	 */
	public Result equals(Session session, Object[] params) {
		return Result.updateZeroResult;
	}

	/**
	 * Returns the containkey collection as a result set
	 * 
	 * @param session, params 
	 * @return containskey collection result
	 */
	public Result containsKeyWithResult(Session session, Object[] params) {
		ResultMetaData meta  = ResultMetaData.newSimpleResultMetaData(new Type[] {Type.SQL_BOOLEAN});
		meta.columnLabels = new String[] { "CONTAINS" };
		meta.columns = new ColumnBase[1];
		ColumnBase col = new ColumnBase("","","","");
		col.setType(Type.STRING);
		meta.columns[0] = col;

		RowSetNavigatorClient navigator = new RowSetNavigatorClient();
		Result output = Result.newDataResult(meta);
		output.setNavigator(navigator);
		//create array with one record
		Object[] data = new Object[1];
		data[0] = containsKey(session, params[0]);
		output.getNavigator().add(data);
		//return with contain key collection
		return output;
	}
	
	/**
	 * The key this method looks for is provided as the object and the collection 
	 * is search, result is a boolean describing whether the key exists or not.
	 * 
	 * @param session, key
	 * @return true or false
	 */
	public Boolean containsKey(Session session, Object key) {

		//PUT THE PROVIDED ITEM IN AN ARRAY
		Object[] item = new Object[] {key};

		// The key is passed without prepareDataForInsert, so it binds in the form the caller
		// supplied.
		Result output = session.executeCompiledStatement(containsKey, item);
		checkResultNotError(output);
		// true when the query yields at least one row. The error check is redundant after
		// checkResultNotError, but a null navigator still gives false.
		if(output.navigator != null && !output.isError()) {
			//FOUND IT
			return output.navigator.next(); 
		}
		//NOT FOUND
		return false;
	}

	/**
	 * Returns the containValue collection as a result set
	 * 
	 * @param session, params 
	 * @return ConstainsValue collection result
	 */
	public Result containsValueWithResult(Session session, Object[] params) {
		ResultMetaData meta  = ResultMetaData.newSimpleResultMetaData(new Type[] {Type.SQL_BOOLEAN});
		meta.columnLabels = new String[] { "CONTAINS" };
		meta.columns = new ColumnBase[1];
		ColumnBase col = new ColumnBase("","","","");
		col.setType(Type.STRING);
		meta.columns[0] = col;

		RowSetNavigatorClient navigator = new RowSetNavigatorClient();
		Result output = Result.newDataResult(meta);
		output.setNavigator(navigator);
		//create array with one record
		Object[] data = new Object[1];
		data[0] = containsValue(session, params[0]);
		output.getNavigator().add(data);
		//return with contain entry's value
		return output;
	}
	
	/**
	 * The value this method looks for is provided as the object and the collection 
	 * is search, result is a boolean describing whether the value exists or not.
	 * 
	 * @param session, value
	 * @return true or false
	 */
	public Boolean containsValue(Session session, Object value) {

		//PUT THE PROVIDED ITEM IN AN ARRAY
		Object[] item = new Object[] {value};

		// Matches on the value column, which has no index of its own, so this tests every row.
		Result output = session.executeCompiledStatement(containsValue, item);
		checkResultNotError(output);
		if(output.navigator != null && !output.isError()) {
			//FOUND IT
			return output.navigator.next(); 
		}
		//NOT FOUND
		return false;
	}

	
	/**
	 * @param session
	 * @return An array of keys from the collection
	 */
	public Object[] keyArray(Session session) {
		// Keys come back in the order the SELECT returns them. An empty map gives an empty array;
		// only a non-data result throws.
		Result output = session.executeCompiledStatement(keyValues, new Object[0]);
		checkResultNotError(output);

		if (output.isData()) {
			List<Object> retValue = new ArrayList<Object>();
			while (output.navigator.next()) {
				Object[] row = SqlUtils.processDataFromQuery(session, output, output.navigator.getCurrent());
				retValue.add(row[0]);
			}
			return retValue.toArray();
		}
		throw new DataspaceException("Failed to get map keys, keys query returned no data.");
	}

	/**
	 * Deletes a PK (or key) if is it available, and returns the value at that PK
	 * 
	 * @param session, key, timeout, and timeunit
	 * @return A Value or null
	 */
	public Object waitToTake(Session session, Object key, long timeout, TimeUnit unit) {

		//dfetch query with 'delete row' option
		String fetchSql = makeDfetchSql(VALUE_COLUMN, KEY_COLUMN+" = ?", "delete row", "", timeout, unit);
		Statement fetchStat = session.compileStatement(fetchSql);

		//data to PK
		Object[] pKey = new Object[]{key};
		// The key is prepared against the fetch statement so its parameter type conversion matches
		// the key column.
		Object[] data = SqlUtils.prepareDataForInsert(session, fetchStat, pKey);

		//fetch value for PK
		Result output = session.executeCompiledStatement(fetchStat, data);
		checkResultNotError(output);
		checkResultIsData(output);
		//value at PK is returned and result set is valid
		RowSetNavigator navigator = output.navigator;
		if (navigator.next()) {
			//return the value stored at the PK in the output
			return  navigator.getCurrent(0);
		}
		return null;
	}
	
	
	/**
	 * This method converts the internal collection to a rowset object
	 * 
	 * @param session
	 * @return converted Map to RowSet
	 */
	public RowSet toRowSet(Session session) {
		// Get collection meta data
		RowMetaData meta = SqlUtils.getCollectionMeta(this);
		//Create a new RowSet
		RowSet rs = new RowSet(meta);
		// Rows are read straight from the table in primary-index order, bypassing the SQL layer,
		// so each value is converted to its Java form here.
		Type[] colTypes = table.colTypes;
		int columnCount = table.getColumnCount();

		//Iterate table in order primary index is configured for
		RowIterator it = table.rowIteratorClustered(session);
		try {
			//Process each row
			while ( it.hasNext() ) {

				//Convert data types in row
				Object[] newRow = new Object[columnCount];
				Row row = it.getNextRow();
				Object[] data = row.getData();
				for(int n=0;n<columnCount;n++) {
					// LOB columns hold a BlobDataID reference that is resolved to the actual
					// content. If extraction fails, the error is logged and that cell stays null
					// rather than aborting the whole conversion. A LOB cell that is not a
					// BlobDataID is also left null.
					if(colTypes[n].isLobType()){
						if(data[n] instanceof BlobDataID){
							try{
								newRow[n] =SqlUtils.extractBlob(session,(BlobDataID)data[n]);
							}catch(Exception e){
								Trace.logError(this, "Unable to extract LOB object. "+e.getMessage());
							}
						}
					}else{
						newRow[n] = colTypes[n].convertSQLToJava(session,data[n]);
					}
				}
				rs.addToRowSet(newRow);
			}
		}
		catch (SQLException e) {
			throw new DataspaceException("Unable to convert collection to RowSet. "+e.getMessage());
		}
		finally {
			// The iterator is released on every exit, including conversion failures.
			if (it != null) {
				it.release();
			}
		}
		return rs;
	}
	
	
	/**
	 * This method inserts all rows from the provided rowset into the collection,
	 * from the first row to the last, if the column count matches
	 * 
	 * @param session, rs
	 */
	public void fromRowSet(Session session, RowSet rs) {
		
		//Ensure the rowset is at the first row
		try {
			// Rewinds so the whole rowset is loaded even if the caller had already advanced it.
			rs.beforeFirst();
		} catch (Exception e) {
			throw new DataspaceException("Unable to scroll to the begining of rowset.");
		}
		
		//Does the rowset match the number of columns in the the current collection
		if (rs.getMeta().getColumnCount() != table.getColumnCount()) {
			Trace.logError(this, "Number of columns in rowset "+rs.getMeta().getColumnCount()
					+ " does not match number of columns "+ table.getColumnCount() + " in transient table.");
			return;
		}
		
		//What are the rowset's column types
		Type[] rsTypes = new Type[rs.getMeta().getColumnCount()];
		for (int n=0; n<rs.getMeta().getColumnCount(); n++) {
			String columnName = null;
			try {
				// RowSet metadata is 1-based, hence n+1 against the 0-based rsTypes.
				columnName = rs.getMeta().getColumnName(n+1);
				rsTypes[n] = Types.getParameterSQLType(session, rs.getMeta().getColumnTypeClass(n+1));
			} catch (Exception e) {
				throw new DataspaceException(
						"Unable to resolve data type for rowset column "+
						(columnName == null ? n : columnName) + ".");
			}
			// A column type that resolves to null is treated like a resolution failure, so
			// getDataForInsert never sees an unknown source type.
			if (rsTypes[n] == null) {
				throw new DataspaceException(
						"Unable to resolve data type for rowset column "+
						(columnName == null ? n : columnName) + ".");
			}
		}

		//Get table data type
		PersistentStore store = table.getRowStore(session);
		Type[] type = table.getColumnTypes();
		
		//Insert each row from rowset
		try {
			while (rs.next()) {
				//execute database insert of data from rowset
				Object[] rsData = SqlUtils.getDataForInsert(session,
						table, rs.getCurrentRow().getRawData(), type, rsTypes);
				// Rows are inserted directly into the table. A repeated key fails at the primary
				// key instead of replacing the value as put does.
				table.insertSingleRow(session, store, rsData,null);
			}
		}
		catch (SQLException e) {
			Trace.logError(this, "Unable to load data from rowset into transient table. "+e.getMessage());
		}
	}
	
	
	/**
	 * This method converts the internal collection to a java.util.Queue object,
	 * if there is only one column it returns a queue of objects,
	 * if there are more 
	 * this method returns a queue where each item is a row
	 * 
	 * @param session
	 * @return java.util.Queue from internal collection
	 */
	@SuppressWarnings("unchecked")
	public Queue<?> toQueue(Session session) {
		//To be returned queue
		Queue transientQueue = new LinkedList();

		//Setup
		RowIterator it = null;
		int columnCount = table.getColumnCount();
		Type[] colTypes = table.colTypes;
		Object[] objectData = null;
		
		//Get the row iterator, because of possible type conversion
		//fetch iteration cannot be used so its reverted to normal iteration
		try {
			it = table.rowIteratorClustered(session);

			//Process single column collection
			//dont need a complicated structure when we have one element in the data
			if (columnCount == 1) {
				try {
					while ( it.hasNext() ) {
						Row row = it.getNextRow();
						//Convert data types in row
						objectData = SqlUtils.convertRowFromSqlToJava(session, row, colTypes);
						// A conversion failure at any row throws away the partly built queue.
						transientQueue.add(objectData[0]);
					}
				}
				catch (Exception e) {
					throw new DataspaceException("Unable to convert collection to Queue. "+e.getMessage());
				}
			}
			//Process multiple column collection
			//This will use a row to manage the data in the queue
			else {
				// Get collection meta data
				RowMetaData meta = SqlUtils.getCollectionMeta(this);
				try {
					while (it.hasNext() ) {
						com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
						//Convert data types in row
						Row row = it.getNextRow();
						objectData = SqlUtils.convertRowFromSqlToJava(session, row, colTypes);
						//Add new row to queue
						newRow.setRawData(objectData);
						transientQueue.add(newRow);
					}
				}
				catch (Exception e) {
					throw new DataspaceException("Unable to convert collection to Queue. "+e.getMessage());
				}
			}
		}
		finally {
			if (it != null) {
				it.release();
				it = null;
			}
		}

		return transientQueue;
	}
	
	
	/**
	 * This method loads the collection from the queue provided,
	 * the table must have one or two columns, each element of the queue
	 * is stored in the last column of the table
	 * 
	 * @param session, queue
	 */
	public void fromQueue(Session session, Queue<?> queue) {

		//Does the queue have valid data?
		if (table.getColumnCount() > 2) {
			Trace.logError(this, "Table could not be loaded from queue. Number of columns mismatch (one or two columns expected).");
			throw new DataspaceException("Number of columns mismatch. One or two columns expected.");
		}


		//Handles queues based on queue collection
		if (queue instanceof AbstractQueueCollection) {
			//Get collection table
			Table baseTable = ((AbstractQueueCollection) queue).getBaseTable();
			//Get store details to execute insert of data into map collection
			PersistentStore tableStore = table.getRowStore(session);
			

			//Iterate items in table
			RowIterator iter = baseTable.rowIteratorClustered(session);
			try {
				while (iter.hasNext()) {
					//grab data set
					Object[] data = iter.getNext();

					//insert data under PK - use dummy old row
					table.insertSingleRow(session, tableStore, data, null);
				}
			}
			finally {
				if (iter != null) {
					iter.release();
					iter = null;
				}
			}
		
		//Handles other queues
		} else {
			//Number of columns in the table
			int columnCount = table.getColumnCount();
			Type[] dataTypes = new Type[columnCount];
			Class elementClass = null;
			//Get store details to execute insert of data into map collection
			PersistentStore store = table.getRowStore(session);
			//Get type of map collection
			Type[] type = table.getColumnTypes();

			//element index (Last column of table)
			int position = columnCount-1;
			//If two columns in table set the type stored in the position BEFORE the element to the queue column
			if(columnCount == 2) {
				// In the two-column case the first, key, column keeps the table's own type; only
				// the element column's source type is resolved per element.
				dataTypes[0] = type[0];
			}
			
			//Iterate each element of the queue
			for (Object element : queue) {
				//Type check on elements in the queue
				if (dataTypes[position] == null || element.getClass() != elementClass) {
					dataTypes[position] = resolveType(session, element);
					elementClass = element.getClass();
				}
				//get data for insert
				Object[] rowData = new Object[columnCount];
				rowData[position] = element;
				rowData = SqlUtils.getDataForInsert(session, table, rowData, type, dataTypes);
				
				//insert row
				table.insertSingleRow(session, store, rowData,null);
			}
		}
		
	}
	
	
	/**
	 * This method transforms the Queue object from the queue provided into 
	 * the current map collection then empties the provided collection. 
	 * 
	 * No transaction control over this method.
	 * 
	 * @param session, queue
	 */
	public void drainFromQueue(Session session, Queue<?> queue) {

		//Transform queue object into this collection
		fromQueue(session, queue);

		//If the queue interface is implemented by a queue collection
		if (queue instanceof AbstractQueueCollection) {
			//Delete the drained rows from the queue collection
			AbstractQueueCollection qc = (AbstractQueueCollection) queue;
			// Rows of a queue collection are registered as delete actions on the session rather
			// than removed directly. The iterator starts at the primary index's first row and
			// covers every row.
			PersistentStore store = qc.getBaseTable().getRowStore(session);
			RowIterator it = qc.getBaseTable().getPrimaryIndex().firstRow(store);
			try {
				while (it.hasNext()) {
					Row row = it.getNextRow();
			        session.addDeleteAction((Table) row.getTable(), row, null);
				}
			}
			finally {
				it.release();
			}
		}
		//For java.util.queue objects
		else {
			// Plain java.util.Queue objects are emptied in place.
			queue.clear();
		}
	}
	

	/**
	 * This method converts the internal collection to a java.util.Map object,
	 * if there are only two columns it returns a map of objects with their column values
	 * if there are more 
	 * this method returns a map where each item is a row
	 * 
	 * @param session
	 * @return java.util.Map of internal collection
	 */
	@SuppressWarnings("unchecked")
	public Map<?, ?> toMap(Session session) {
		//To be returned map
		Map transientMap = new HashMap();

		//Setup
		RowIterator it = null;
		int columnCount = table.getColumnCount();
		Type[] colTypes = table.colTypes;
		Object[] objectData = null;
		
		//Get the row iterator, because of possible type conversion
		//fetch iteration cannot be used so its reverted to normal iteration
		try {
			it = table.rowIteratorClustered(session);

			//Process two column collection
			//dont need a complicated structure when we have key and value only
			if (columnCount == 2) {
				try {
					while ( it.hasNext() ) {
						Row row = it.getNextRow();
						//Convert data types in row
						objectData = SqlUtils.convertRowFromSqlToJava(session, row, colTypes);
						// HashMap semantics apply: a later row with an equal converted key
						// replaces the earlier one.
						transientMap.put(objectData[0], objectData[1]);
					}
				}
				catch (Exception e) {
					throw new DataspaceException("Unable to convert collection to Map. "+e.getMessage());
				}
			}
			//Process multiple column collection
			//This will use a row to manage the data in the map
			else {
				// Get collection meta data
				RowMetaData meta = SqlUtils.getCollectionMeta(this);
				//Process PK collections
				if (table.getPrimaryKey().length ==1) {
					Object key = null;
					try {
						while (it.hasNext() ) {
							com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
							//Convert data types in row
							Row row = it.getNextRow();
							objectData = SqlUtils.convertRowFromSqlToJava(session, row, colTypes);
							newRow.setRawData(objectData);
							//Add new row to map
							key = objectData[table.getPrimaryKey()[0]];
							transientMap.put(key, newRow);
						}
					}
					catch (Exception e) {
						throw new DataspaceException("Unable to convert collection to Map. "+e.getMessage());
					}
				}
				//Process NO PK collections
				else {
					//create sequence for new PK values
					long sequence = -1;
					try {
						while (it.hasNext() ) {
							com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
							//Convert data types in row
							Row row = it.getNextRow();
							objectData = SqlUtils.convertRowFromSqlToJava(session, row, colTypes);
							newRow.setRawData(objectData);
							//Add new row to map
							transientMap.put(++sequence, newRow);
						}
					}
					catch (Exception e) {
						throw new DataspaceException("Unable to convert collection to Map. "+e.getMessage());
					}
				}
			}
		}
		finally {
			if (it != null) {
				it.release();
				it = null;
			}
		}

		return transientMap;
	}


	/**
	 * This method inserts the (key,value) pairs from the map provided into the 
	 * table, which must have two columns
	 * 
	 * @param session, map
	 */
	public void fromMap(Session session, Map<?, ?> map) {
		// Only a two-column table is accepted; anything else logs and throws before any row is
		// written.
		if (this.table.getColumnCount() != 2) {
			Trace.logError(this, "Table could not be loaded from map. Number of columns mismatch (two columns expected).");
			throw new DataspaceException("Number of columns mismatch. Two columns expected.");
		}

		
		//Handles Map based on Map collection
		if (map instanceof MapCollection) {
			//Get collection table
			Table baseTable = ((MapCollection) map).getBaseTable();
			//Get store details to execute insert of data into map collection
			PersistentStore tableStore = table.getRowStore(session);

			// Get an iterator on collection
			RowIterator iter = baseTable.rowIteratorClustered(session);
			try {
				while (iter.hasNext()) {
					//grab data set - keyvalue column + non key column
					Object[] data = iter.getNext();

					//insert row
					table.insertSingleRow(session, tableStore, data,null);
				}
			}
			finally {
				if (iter != null) {
					iter.release();
					iter = null;
				}
			}
			
		} 
		//Handles other maps
		else {
			Type[] dataTypes = new Type[2];
			Class[] containerClass = new Class[2];
			//Get store details to execute insert of data into map collection
			PersistentStore store = table.getRowStore(session);
			//Get type of map collection
			Type[] type = table.getColumnTypes();		

			//Iterate each entry of the map
			for(Map.Entry entry : map.entrySet()) {
				//column 1 --> Key
				//Type check on first parameter in the entry set
				if (dataTypes[0] == null || (entry.getKey()).getClass() != containerClass[0]) {
					dataTypes[0] = resolveType(session, entry.getKey());
					containerClass[0] = (entry.getKey()).getClass();
				} 
				//column 2 -->Value
				//Type check on SECOND parameter in the entry set
				if (dataTypes[1] == null || (entry.getValue()).getClass() != containerClass[1]) {
					dataTypes[1] = resolveType(session, entry.getValue());
					containerClass[1] = entry.getValue().getClass();
				} 
				//get data for insert
				Object[] rowData = SqlUtils.getDataForInsert(session, table, new Object[]{entry.getKey(), entry.getValue()}, type, dataTypes);
				//insert row
				table.insertSingleRow(session, store, rowData,null);
			}
		}
	}

	
	/**
	 * This method converts the internal collection to a Collection on a transient table
	 * 
	 * @param session
	 * @return TableCollection of internal collection
	 */
	public TableCollection toTableCollection(Session session) {

		//create reference name
		NameManager.ObjectName name = store.nameManager.newObjectName("TEMP_TABLE_" + System.currentTimeMillis(), false, 4);
		name.schema  = SqlInvariants.MODULE_NAME;
		//create the collection
		TableCollection tempTableCol = new TableCollection(store, name, MemoryModel.MEMORY, 12);
		//Define columns in table
		Table newTable = tempTableCol.getBaseTable();		
		Table orgTable = tempTableCol.getBaseTable();
		for(int i=0; i < orgTable.getColumnCount(); i++) {
			newTable.addColumn(orgTable.getColumn(i));
		}
		newTable.createPrimaryKey();
		
		
		//Add collection to session
		session.sessionContext.addSessionCollection(tempTableCol);
		tempTableCol.compile(session, null);
		tempTableCol.compileInternalStatements(session);
		
        //get row iterator for original table
		int columnCount = table.getColumnCount();
		RowIterator it = table.rowIteratorClustered(session);
		PersistentStore tableStore = tempTableCol.getBaseTable().getRowStore(session);
		//Iterate through the rows
		try {
			while (it.hasNext() ) {
				//grab data set - keyvalue column + non key column
				Object[] data = new Object[columnCount];
				Row row = it.getNextRow();
				Object[] tempData = row.getData();
				// Copies only the first columnCount values of each stored row into a fresh array,
				// so the inserted row has exactly the table's columns.
				System.arraycopy(tempData, 0, data, 0, columnCount);

				//insert row
				tempTableCol.getBaseTable().insertSingleRow(session, tableStore, data,null);
			}
		}
		finally {
	      if (it != null) {
	    	it.release();
	      }
		}
		return tempTableCol;
	}
	
	
	/**
	 * This method inserts all rows from the table provided into the map collection.
	 * The table MUST have the same number of columns as the map collection
	 * 
	 * @param session, table
	 */
	public void fromTable(Session session, TableCollection table) {

		//Does the provided table have the same number of columns as the current map collection
		if (table.getBaseTable().getColumnCount() != this.table.getColumnCount()) {
			Trace.logError(this, "Number of columns in provided table "+table.getBaseTable().getColumnCount()
					+ " does not match number of columns "+ this.table.getColumnCount() + " in current table.");
			throw new DataspaceException("Number of columns mismatch.");
		}

		//Get store details to execute insert of data into collection
		PersistentStore tableStore = this.table.getRowStore(session);

		// Get an iterator on collection
		RowIterator iter = table.getBaseTable().rowIteratorClustered(session);
		try {
			while (iter.hasNext()) {
				//grab data set - keyvalue column + non key column
				Object[] data = iter.getNext();

				//insert row
				this.table.insertSingleRow(session, tableStore, data,null);
			}
		}
		finally {
			if (iter != null) {
				iter.release();
				iter = null;
			}
		}
	}

	/**
	 * This method converts the internal collection into a new MapCollection object,
	 * 
	 * @param session
	 * @return MapCollection of internal collection
	 * 
	 */
	public MapCollection toMapCollection(Session session) {

		//create a temp map collection
		NameManager.ObjectName name = store.nameManager.newObjectName("TEMP_MAP_" + System.currentTimeMillis(), false, 4);
		name.schema  = SqlInvariants.MODULE_NAME;
		//To be returned map
		MapCollection transientMap = new MapCollection(session.dataspaceStore, name, MemoryModel.MEMORY);
		session.sessionContext.addSessionCollection(transientMap);

		//Setup
		RowIterator it = null;
		int columnCount = table.getColumnCount();
		Type[] colTypes = table.colTypes;
		Object[] objectData = null;
		
		//Get the row iterator, because of possible type conversion
		//fetch iteration cannot be used so its reverted to normal iteration
		try {
			it = table.rowIteratorClustered(session);

			//Process two column collection
			//Just copy the entries from one table to the other and return it
			if (columnCount == 2) {
				//Table has 2 columns so we need those in all cases
				transientMap.defineKeyColumn(colTypes[0], colTypes[0].getNameString());
				transientMap.defineValueColumn(colTypes[1], colTypes[1].getNameString());
				//compile the table 
				transientMap.compile(session, null);
				transientMap.compileInternalStatements(session);
				//for each row from iterator
				try {
					while ( it.hasNext() ) {
						Row row = it.getNextRow();
						//convert from select table row to java runtime object
						objectData = SqlUtils.convertRowFromSqlToJava(session, row, colTypes);
						//add the row to the map
						transientMap.getBaseTable().
							insertSingleRow(session, transientMap.getBaseTable().getRowStore(session), row.getData(), null);
					}
				}
				catch (Exception e) {
					throw new DataspaceException("Unable to convert collection to Map collection. "+e.getMessage());
				}
			}
			//Process multiple column collection
			else {
				// Get collection meta data
				RowMetaData meta = SqlUtils.getCollectionMeta(this);
				
				// With exactly one primary-key column its type becomes the new key type. Otherwise
				// a LONG sequence key is used, matching the else branch further down.
				if (table.getPrimaryKey().length == 1) {
					//we need to define the type of the PK from the table
					Type type = (colTypes[table.getPrimaryKey()[0]]);
					transientMap.defineKeyColumn(type, type.getNameString());
				}
				else {
					//if table has Multiple primary keys or none, we need to define a type of the Primary key column
					transientMap.defineKeyColumn(Type.LONG, Type.LONG.getNameString());
				}
				//value column holds the row
				Type type = Types.getParameterSQLType(session, com.alvitra.sdo.rowset.Row.class);
				transientMap.defineValueColumn(type, type.getNameString());
				//compile the table 
				transientMap.compile(session, null);
				transientMap.compileInternalStatements(session);
				//IF the table has PK load PKs as keys for the entry
				if (table.getPrimaryKey().length == 1) {
					Object key = null;
					try {
						while (it.hasNext() ) {
							com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
							Row row = it.getNextRow();
							objectData =  row.getData();	
							newRow.setRawData(objectData);
							//Add new row to map
							key = objectData[table.getPrimaryKey()[0]];
							Object[] rowObject = new Object[2];
							rowObject[0] = key;
							rowObject[1] = new OtherTypeWrapper(newRow);
							transientMap.getBaseTable().
								insertSingleRow(session, transientMap.getBaseTable().getRowStore(session), rowObject, null);
						}
					}
					catch (Exception e) {
						throw new DataspaceException("Unable to convert collection to Map collection. "+e.getMessage());
					}
				}
				//If the table has NO PKs use long, increasing to differentiate between rows no matter their values
				else {
					// Starts at -1 so the generated keys are 0, 1, 2, and so on, keeping rows
					// distinct even when their values are equal.
					long sequence = -1;
					try {
						while (it.hasNext() ) {
							com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
							Row row = it.getNextRow();
							objectData =  row.getData();	
							newRow.setRawData(objectData);
							//Add new row to map
							Object[] rowObject = new Object[2];
							rowObject[0] = ++sequence;
							rowObject[1] = new OtherTypeWrapper(newRow);
							transientMap.getBaseTable().
								insertSingleRow(session, transientMap.getBaseTable().getRowStore(session), rowObject, null);
						}
					}
					catch (Exception e) {
						throw new DataspaceException("Unable to convert collection to Map collection. "+e.getMessage());
					}
				}

			}
		}
		finally {
			if (it != null) {
				it.release();
				it = null;
			}
		}

		return transientMap;
	}

	/**
	 * This method converts the table into a queue collection.
	 * if there is one column it copies all the objects in the column into the queue
	 * if there are more columns, it adds a row object for each table row to the queue
	 * 
	 * @param session
	 */
	public BlockingQueueCollection toQueueCollection(Session session) {

		//create a temp queue collection
		NameManager.ObjectName name = store.nameManager.newObjectName("TEMP_QUEUE_" + System.currentTimeMillis(), false, 4);
		name.schema  = SqlInvariants.MODULE_NAME;
		//create a queue collection as a queue member
		BlockingQueueCollection transientMap = new BlockingQueueCollection(session.dataspaceStore, name, MemoryModel.MEMORY);
		Type valueColumnType = null;

		//Add collection to session database
		session.sessionContext.addSessionCollection(transientMap);
		
		//Setup
		RowIterator it = null;
		int columnCount = table.getColumnCount();
		Type[] colTypes = table.colTypes;
		Object[] objectData = null;

		//if there is only one element in the collection then transfer simply that object
		if (columnCount == 1) {
			valueColumnType = colTypes[0];
		}
		//Process multiple column collection
		else {
			//we need to define the type of the value column
			Type type = Types.getParameterSQLType(session, com.alvitra.sdo.rowset.Row.class);
			valueColumnType = type;
		}
		//Define table type
		transientMap.setConstraint(valueColumnType);
		//compile the table 
		transientMap.compile(session, null);
		transientMap.compileInternalStatements(session);

		//Get the row iterator, because of possible type conversion
		//fetch iteration cannot be used so its reverted to normal iteration
		try {
			it = table.rowIteratorClustered(session);
			//Process single column collection
			if (columnCount == 1) {
				try {
					while (it.hasNext() ) {
						Row row = it.getNextRow();
						objectData = row.getData();
						//add the object to the queue
						transientMap.add(session, objectData[0]);
					}
				}
				catch (Exception e) {
					throw new DataspaceException("Unable to convert collection to Queue collection. "+e.getMessage());
				}
			}
			//Process multiple column collection
			else {
				// Get collection meta data
				RowMetaData meta = SqlUtils.getCollectionMeta(this);

				try {
					while (it.hasNext() ) {
						com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
						Row row = it.getNextRow();
						objectData =  row.getData();	
						newRow.setRawData(objectData);
						//Add new row to queue
						transientMap.add(session, newRow);
					}
				}
				catch (Exception e) {
					throw new DataspaceException("Unable to convert collection to Queue collection. "+e.getMessage());
				}
			}
		}
		finally {
			if (it != null) {
				it.release();
				it = null;
			}
		}
		return transientMap;
	}

	@Override
    public AccessibleObjectProxy getProxy(){

       return  new MapProxy();
    }
	
	/**
	 * Always 0; no version value is derived from the class.
	 */
	public long getSerialVersionUID() {
		return 0;
	}
}
