package com.alvitra.ds.schema.collection.tspace.table;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.collection.qspace.AbstractQueueCollection;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.tspace.map.MapCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.ds.utils.RowSetFactoryForDSResult;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sdo.rowset.DataRow;
import com.alvitra.sdo.rowset.MetaDataException;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.service.osf.config.ActiveEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * The <i>Tabular Space</i> <code>TableCollection</code> class implements 
 * the <code>AbstractCollection</code> class using a <code>Table</code>, which
 * may be either a <i>transient</i> or <i>temporary</i> table. 
 * 
 * The <code>compileInternalStatements()</code> method compiles a SQL statement 
 * used internally to insert rows into the table.
 * 
 */
public class TableCollection extends AbstractCollection implements AccessibleObject
{    
    protected String[] columnNames = null;
    protected Statement insertStat = null;

   /** 
    * Constructs a new table collection of the type specified using the
    * provided table type.
    * @param database The <code>DataspaceStore</code> used to create the table.
    * @param name The <code>ObjectName</code> used for the table collection.
    * @param collectionType The type of collection.
    * @param memoryModel The table's memory model of <i>memory</i> or 
    * <i>logged</i>.
    * @param tableType The type of table to be created.    
    */
    protected TableCollection(DataspaceStore database, NameManager.ObjectName name, 
      CollectionType collectionType, MemoryModel memoryModel, int tableType){
        super(database, name, collectionType, memoryModel);
        NameManager.ObjectName tableName = database.nameManager.newObjectName(name.name, name.isNameQuoted, 3);                
        tableName.schema = name.schema;
        doCreateTable(database, tableName, tableType);
    }
    
   /** 
    * Constructs a new table collection whose table type is derived from the
    * provided memory model.
    * @param database The <code>DataspaceStore</code> used to create the table.
    * @param name The <code>ObjectName</code> used for the table collection.
    * @param collectionType The type of collection.
    * @param memoryModel The table's memory model of <i>persistent</i>, 
    * <i>memory</i> or <i>logged</i>.
    */
    protected TableCollection(DataspaceStore database, NameManager.ObjectName name, 
      CollectionType collectionType, MemoryModel memoryModel){
        this(database, name, collectionType, memoryModel, 
          (memoryModel == MemoryModel.PERSISTENT) ? 6 :
          ((memoryModel == MemoryModel.LOGGED) ? 5 : 4));
    }

   /** 
    * Constructs a new table collection that may be either temporary 
    * (<i>memory</i> or <i>logged</i>) or <i>persistent</i>.
    * @param database The <code>DataspaceStore</code> used to create the table.
    * @param name The <code>ObjectName</code> used for the table collection.
    * @param memoryModel The table's memory model of <i>memory</i> or 
    * <i>logged</i>.
    * @param tableType The type of table to be created.   
    */
    public TableCollection(DataspaceStore database, NameManager.ObjectName name, 
     MemoryModel memoryModel, int tableType){
        this(database, name, CollectionType.TABLE, memoryModel, tableType);
    }

   /** 
    * Constructs a new table collection using the 
    * <code>CollectionType.TABLE</code> collection type.
    * @param database The <code>DataspaceStore</code> used to create the table.
    * @param name The <code>ObjectName</code> used for the table collection.
    * @param memoryModel The table's memory model of <i>persistent</i>, 
    * <i>memory</i> or <i>logged</i>.
    */
    public TableCollection(DataspaceStore database, NameManager.ObjectName name, MemoryModel memoryModel){
        this(database, name, CollectionType.TABLE, memoryModel);
    }

   /** 
    * Creates the internal table used by this class.
    * @param database The <code>DataspaceStore</code> used to create the table.
    * @param name The <code>ObjectName</code> of the table collection.
    * @param tableType The type of table to be created.    
    */
    protected void doCreateTable(DataspaceStore database, NameManager.ObjectName name, int tableType){
        table = new Table(database, name, tableType);
    }

   /** 
    * Compiles the table collection and its internal table used by this class 
    * using the specified <code>Session</code> object and parent 
    * <code>SchemaObject</code> name to which this object is dependent.  
    * @param session The <code>Session</code> context. 
    * @param parentObject The name of the parent <code>SchemaObject</code>
    * if creating an object for which another directly depends. If an
    * existing <code>Table</code> is being created, this may be <code>NULL</code>.
    * @exception DataspaceException if a database error occurs.   
    */
    @Override
    public void compile(Session session, SchemaObject parentObject){
        super.compile(session, parentObject);
        ((Table)table).compile(session, parentObject);
        compileColumnNames();
    }
    
    /**
     * This method compiles columns name.
     */
    public void compileColumnNames(){
        List<String> temp = new ArrayList<String>();
        for(int i = 0; i < table.getColumnCount(); i++){
            ColumnSchema column = table.getColumn(i);
            if(column.isGenerated() || column.isIdentity()) continue;
            temp.add(column.getObjectName().getStatementName());
        }
        String[] values = new String[temp.size()];
        this.columnNames = temp.toArray(values);
    }
    
    /**
     * Compiles internal statements.
     * 
     * @param session used to compile.
     */
    @Override
    public void compileInternalStatements(Session session) {
        compileInsertStatement(session);
    }
    
    /**
     * Compiles internal insert statement.
     * 
     * @param session used to compile.
     */
    private void compileInsertStatement(Session session) {
        String columnNames = getColumnNamesAsOneString();
        String columnParameters = getColumnParameters();
        if(columnNames.length() == 0 ||
           columnParameters.length() == 0 ||  
           (this instanceof FileTableCollection && 
                   (((FileTableCollection)this).getFileTable().getDataSource() == null ||
                   ((FileTableCollection)this).getFileTable().getDataSource().length() == 0))) return;
        String SQL = null;
        SQL = "insert into " + name.getSchemaQualifiedStatementName() + "(" + columnNames + ")" + 
                      "values (" + columnParameters + ")";
        this.insertStat = session.compileStatement(SQL);
    }

    /**
     * This method creates identifier of all columns separated by a comma.
     * 
     * @return the names of all columns be separated by a comma.
     */
    private String getColumnNamesAsOneString(){
        boolean first = true;
        StringBuilder buffer = new StringBuilder();
        for (String columnName : this.columnNames){
            if (!first){
                buffer.append(',');
            } else {
                first = false;
            }
            if(columnName.startsWith("[") || columnName.startsWith("\"")){
                buffer.append(columnName);
            } else {
                buffer.append('[').append(columnName).append(']');
            }
        }
        return buffer.toString();
    }

    /**
     * This method creates identifier parameters separated by a comma.  i.e. ?,?,?,?
     * 
     * @return the parameter placeholders separated by a comma or empty if there are no columns.
     */
    private String getColumnParameters(){
        boolean first = true;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < columnNames.length; i++){
            if (!first){
                buffer.append(',');
            } else {
                first = false;
            }
            buffer.append("?");
        }
        return buffer.toString();
    }

   /**
    * Converts a set of ordered object names representing table names into an
    * array of <code>String</code> objects.
    * @param set An ordered hash set of <code>ObjectName</code> objects.
    * @return An array of <code>String</code> objects representing the table
    * names in the set.
    */
    protected String[] setToArray(OrderedHashSet set)	 {
        String[] result = new String[set.size()];
        Iterator iter = set.iterator();
        int index = -1;
        while (iter.hasNext()){
            result[++index] = ((NameManager.ObjectName)iter.next()).name;
        }
        return result;
    }

   /**	 
    * {@inheritDoc}	     
    */
    @Override
    public AccessibleObjectProxy getProxy(){
        return new TableProxy();
    }

   /** 
    * {@inheritDoc}   
    */
    @Override
    public String getSQL(){
        return table.getSQL();
    }

   /** 
    * {@inheritDoc}   
    */
    @Override
    public String getSQL(String name, boolean forReplication){
        return table.getSQL(name);
    }
    
    /** 
     * {@inheritDoc}   
     */
     @Override
     public String getSQLForReplication(String replicaName){
         return table.getSQL(replicaName);
     }


   /** 
    * Truncates the table.
    */
    public void clear(Session session){
        clear(session, false);
    }

   /** 
    * Truncates the table; the force flag is not used.
    */
    public void clear(Session session, Boolean force){
        Result result = session.executeDirectStatement("truncate table " + this.name.getStatementName());
        checkResultNotError(result);
    }

   /** 
    * Deletes all rows of the table.
    */
    public void deleteAll(Session session){
        Result result = session.executeDirectStatement("delete from " + this.name.getStatementName());
        
        checkResultNotError(result);
    }
    
    /**
     * Checks whether the named column is part of the primary key.
     */
    public boolean containsPrimarykey(Session session, String key){
        int columnIndex = table.findColumn(key);
        if(columnIndex == -1 ) return false;
        int[] primaryKeyColumns = table.getPrimaryKey();
        for(int keyIndex : primaryKeyColumns){
            if(keyIndex == columnIndex) return true;
        }
        return false;
    }

   /** 
    * Deletes the rows matching the given where clause.
    */
    public void delete(Session session, String selector){
        Result result = session.executeDirectStatement("delete from " + this.name.getStatementName() + " where " + selector);
        checkResultNotError(result);
    }

   /** 
    * Not supported.
    */
    public void delete(Session session, int rowId){
        throw new UnsupportedOperationException("Feature has not yet implemented.");
    }

   /** 
    * Not supported.
    */
    public Row getRow(Session session, String rowId){
        throw new UnsupportedOperationException("Feature has not yet implemented.");
    }
    
    /**
     * Checks whether the table has a foreign key.
     */
    public boolean hasForeignKey(Session session){
        return table.hasForeignKey();
    }
    
    /**
     * Checks whether the table has a primary key.
     */
    public boolean hasPrimaryKey(Session session){
        return table.hasPrimaryKey();
    }

   /** 
    * Inserts a row given as values of the non-generated columns.
    */
    public void insert(Session session, Object[] rowData){
        if(rowData == null) throw new DataspaceException("Provided row data is NULL.");
        if(rowData.length != this.columnNames.length) throw new DataspaceException("Provided row does not match columns count.");
        if(this.insertStat == null){
            compileInsertStatement(session);
        }
        rowData = SqlUtils.prepareDataForInsert(session, insertStat, rowData);
        Result result = session.executeCompiledStatement(this.insertStat, rowData);
        checkResultNotError(result);
    }

   /** 
    * Inserts a row, taking column values by name.
    */
    public void insert(Session session, Row row){
        if(row == null) throw new DataspaceException("Provided row is NULL.");
        if(row.getMeta().getColumnCount() != this.columnNames.length) 
            throw new DataspaceException("Provided row does not match columns count.");

        Object[] rowData = new Object[this.columnNames.length];
        int index = -1;
        for(String columnName : columnNames){
            try {
                rowData[++index] = row.getColumn(columnName);
            } catch(RowException error){
                throw new DataspaceException("Unable to set " + index + " column. " + error.getMessage());
            }
        }
        if(this.insertStat == null){
            compileInsertStatement(session);
        }
        rowData = SqlUtils.prepareDataForInsert(session, insertStat, rowData);
        Result result = session.executeCompiledStatement(this.insertStat, rowData);
        checkResultNotError(result);
    }
    
    /**
     * Inserts every row of the given row array.
     */
    public void insert(Session session, RowArray rowArray){
        try {
            if (rowArray.getMeta().getColumnCount() != this.columnNames.length)
                throw new DataspaceException("Provided row does not match columns count.");
            
            java.util.Iterator<DataRow> rows = rowArray.iteratorByEntry();
            while(rows.hasNext()){
                DataRow row = rows.next();
                Object[] data = new Object[this.columnNames.length];
                for(int i = 0; i < this.columnNames.length; i++){
                    data[i] = row.getColumn(i + 1);
                }
                if(this.insertStat == null){
                    compileInsertStatement(session);
                }
                data = SqlUtils.prepareDataForInsert(session, insertStat, data);
                Result result = session.executeCompiledStatement(this.insertStat, data);
                checkResultNotError(result);
            }
            
        } catch(Exception error){
            throw new DataspaceException("Unable to insert data from RowArray. " + error.getMessage());
        }
    }
    
    /**
     * Inserts every row of the given row set.
     */
    public void insert(Session session, RowSet rowSet){
        try {
            if (rowSet.getRowMetaData().getColumnCount() != this.columnNames.length)
                throw new DataspaceException("Provided row does not match columns count.");
            
            rowSet.beforeFirst();
            while(rowSet.next()){
                Object[] data = new Object[this.columnNames.length];
                for(int i = 0; i < this.columnNames.length; i++){
                    data[i] = rowSet.getObject(i + 1);
                }
                if(this.insertStat == null){
                    compileInsertStatement(session);
                }
                data = SqlUtils.prepareDataForInsert(session, insertStat, data);
                Result result = session.executeCompiledStatement(this.insertStat, data);
                checkResultNotError(result);
            }
            
        } catch(Exception error){
            throw new DataspaceException("Unable to insert data from RowArray. " + error.getMessage());
        }
    }
      
   /** 
    * Inserts all rows of the given table collection.
    */
    public void insertAll(Session session, TableCollection table){
        try {
            insertAll(session,
              "select * from " + table.getObjectName().getSchemaQualifiedStatementName());
        } catch (DataspaceException error){
            throw new DataspaceException("Unable to insert data from '" +
              table.getObjectName().getStatementName() + "' table.");
        }
    }

   /** 
    * Inserts all rows returned by the given select statement.
    */
    public void insertAll(Session session, String select){
        Result result = session.executeDirectStatement("insert into " + this.name.getStatementName() + 
          " (" + select + ")");        
        checkResultNotError(result);        
    }

   /** 
    * Checks whether the table has no rows.
    */
    public boolean isEmpty(Session session){
        return this.size(session) == 0;
    }

   /** 
    * Returns the names of the primary key columns.
    */
    public Set<String> primaryKeySet(Session session){
        Set<String> result = new HashSet<String>();
        int[] primaryKeyColumns = table.getPrimaryKey();
        for(int keyIndex : primaryKeyColumns){
            ColumnSchema column = table.getColumn(keyIndex);
            result.add(column.getNameString());
        }
        return result;
    }

   /** 
    * Returns all rows of the table as a row set.
    */
    public RowSet rowSet(Session session){
        return select(session, null);
    }

   /** 
    * Returns the rows matching the given where clause, or all rows if it is empty.
    */
    public RowSet select(Session session, String whereClause){
        String operation = "select * from " + this.name.getStatementName() + 
          ((whereClause != null && whereClause.length() != 0) ? " where " + whereClause : "");
        Result result = session.executeDirectStatement(operation);
        checkResultNotError(result);
        if(result.isError() || !result.isData()) return null;
        List<RowSet> results = ((RowSetFactoryForDSResult)new RowSetFactoryForDSResult().setWithBlobs(true)).createRowSets(session, result);
        if(results.size() != 1) return null;
        return results.get(0);
    }

   /** 
    * Returns the number of rows in the table.
    */
    public long size(Session session){
        Result result = session.executeDirectStatement("select count(*) from " + this.name.getStatementName());
        if(result.isError() || !result.isData()){
            throw result.getException();
        } else {
            if(result.navigator.first()){
                Long size = (Long)result.navigator.getCurrent(0);
                return size;
            } else {
                throw new DataspaceException("Unable to retrive table size.");
            }
        }
    }

   /** 
    * Not supported.
    */
    public void update(Session session, int rowId, Row row){
        throw new UnsupportedOperationException("Feature has not yet implemented.");        
    }

   /** 
    * Not supported.
    */
    public void update(Session session, String rowId, Object[] rowData){
        throw new UnsupportedOperationException("Feature has not yet implemented.");
    }

   /** 
    * Updates the rows matching the given where clause with the columns of the given row.
    */
    public void update(Session session, String selector, Row row){
        try {
            Object[] rowData = new Object[row.getColumnCount()];
            StringBuilder buffer = new StringBuilder();
            
            int index = -1;            
            boolean first = true;
            for(String columnName : row.getMeta().getColumnNames()){
                try {
                    if (!first){
                        buffer.append(',');
                    } else {
                        first = false;
                    }
                    buffer.append(columnName).append(" = ?");
                    rowData[++index] = row.getColumn(columnName);
                } catch(RowException error){
                    throw new DataspaceException("Unable to set " + index + " column. " + error.getMessage());
                }
            }
            
            Statement stat = session.compileStatement("update " + this.name.getStatementName() + " set " +
              buffer.toString() + " where " + selector);
            rowData = SqlUtils.prepareDataForInsert(session, stat, rowData);
            Result result = session.executeCompiledStatement(stat, rowData);
            checkResultNotError(result);
            
        } catch(RowException error){
            throw new DataspaceException(error);
        }
    }    

    /** 
     * Inserts the row or updates it if a row with the same key exists.
     */
     public void upsert(Session session, Row row){
	 try {
	     if(row.getColumnCount() != this.table.getColumnCount()){
	         throw new DataspaceException("Invalid values count provided, table has " + this.table.getColumnCount() + ", but provided " + row.getColumnCount() + " values.");
	     }
	     
	     Object[] rowData = new Object[row.getColumnCount()];
	     RowMetaData rowMetaData = row.getMeta();
	     for(int i = 1; i <= row.getColumnCount(); i++){
		 String columnName = rowMetaData.getColumnName(i);
		 int index = this.table.getColumnIndex(columnName);
		 rowData[index] = row.getColumn(i);
	     }
	     upsert(session, rowData);
	 } catch(RowException error){
	     throw new DataspaceException(error);
	 } catch (MetaDataException error) {
	     throw new DataspaceException(error);
         }    
     }
     
   /** 
    * Inserts the row or updates it if a row with the same key exists; without
    * a primary key all columns form the key.
    */
    public void upsert(Session session, Object[] rowData){
        if(rowData.length != this.table.getColumnCount()) throw new DataspaceException("Invalid values count provided, table has " + this.table.getColumnCount() + ", but provided " + rowData.length + " values.");
        
        //Create WHERE clause
        StringBuilder whereSqlBuilder = new StringBuilder();
        Object[] primaryKeyValues;
        int[] primaryKeyColumns;
        if(!this.table.hasPrimaryKey()){
	    primaryKeyColumns = new int[this.table.getColumnCount()];
	    for(int i = 0; i < primaryKeyColumns.length; i++) primaryKeyColumns[i] = i;
	    primaryKeyValues = rowData;
	} else {
	    primaryKeyColumns = this.table.getPrimaryKey();
	    primaryKeyValues = new Object[primaryKeyColumns.length];
	}
        
        for(int i = 0; i < primaryKeyColumns.length; i++){
            if(i > 0) {
                whereSqlBuilder.append(" AND ");
            }
            whereSqlBuilder.append(this.table.getColumn(primaryKeyColumns[i]).getNameString()).append(" = ?");
            primaryKeyValues[i] = rowData[primaryKeyColumns[i]];
        }
        
        Statement stat = session.compileStatement("SELECT TRUE FROM " + this.name.getStatementName() + " WHERE " + whereSqlBuilder.toString());
        primaryKeyValues = SqlUtils.prepareDataForInsert(session, stat, primaryKeyValues);
        Result result = session.executeCompiledStatement(stat, primaryKeyValues);
        checkResultNotError(result);
	checkResultIsData(result);
        if(result.isData() && result.getNavigator().next()){
            //Update
            if(this.table.hasPrimaryKey() && primaryKeyColumns.length < this.table.getColumnCount()){
                //there are columns to be set
                StringBuilder setSqlBuilder = new StringBuilder();
                
                Object[] setValues = new Object[rowData.length];
                int setValuesIndex = 0;
                for(int i = 0; i < rowData.length; i++){
                    if(!contains(primaryKeyColumns, i)){
                        if (setSqlBuilder.length() > 0) {
                            setSqlBuilder.append(", ");
                        }
                        setSqlBuilder.append(this.table.getColumn(i).getNameString()).append(" = ").append("?");
                        setValues[setValuesIndex++] = rowData[i];
                    }
                }
                for(int i : primaryKeyColumns){
                    setValues[setValuesIndex++] = rowData[i];
                }  
                
                stat = session.compileStatement("UPDATE " + this.name.getStatementName() + " SET " + setSqlBuilder.toString() + " WHERE " + whereSqlBuilder.toString());
                setValues = SqlUtils.prepareDataForInsert(session, stat, setValues);
                result = session.executeCompiledStatement(stat, setValues);
                checkResultNotError(result);
            }
        } else {
            //Insert
            insert(session, rowData);
        }
    }
    
    /**
     * This method compares elements with the key.
     * 
     * @param array Array with elements to compare.
     * @param key Key to be found.
     * @return true if array contains the key, otherwise false.
     */
    private boolean contains(final int[] array, final int key) {
        for (int i : array) {
            if (i == key)
                return true;
        }
        return false;
    }
    /** 
     * {@inheritDoc}	 
     */
    @Override
    public List<ActiveEvent> getEvents(){
    	List<ActiveEvent> result = super.getEvents();

    	return result;
    }
    
    /**
     * This method adds actionable event description to the list of events.
     * 
     * @param eventId Actionable event identifier.
     * @param events List of events to add.
     */
    protected void addActionableEvent(String eventId, List<ActiveEvent> events){
		ActiveEvent event = new ActiveEvent(eventId);
		event.setType(ActiveEvent.ActiveEventType.Actionable);
		event.setEventScope(EventScope.LOCAL);
		event.setEventModel(SqlUtils.resolveEventModel(this.runtimeCtx, eventId));
		events.add(event);
    }
    
    /**
     * Converts the contents of the internal table into a row set.
     */
    public RowSet toRowSet(Session session){
    	RowMetaData meta = SqlUtils.getCollectionMeta(this);
    	RowSet rowSet = new RowSet(meta);
    	Type[] columnTypes = this.table.colTypes;
    	int columnCount = this.table.getColumnCount();
        RowIterator it = this.table.rowIteratorClustered(session);
        try {
        	while (it.hasNext()) {
        	    Object[] data = new Object[columnCount];
                com.alvitra.ds.persist.row.Row row = it.getNextRow();
                Object[] currentData = row.getData();
                for(int i = 0; i < columnCount; i++){
                    if(columnTypes[i].isLobType()){
                        if(currentData[i] instanceof BlobDataID){
                        	try {
                        	    data[i] = SqlUtils.extractBlob(session, (BlobDataID)currentData[i]);
                        	} catch(Exception e){
                                Trace.logError(this, "Unable to extract LOB object. " + e.getMessage());
                            }
                        }
                    } else {
                		data[i] = columnTypes[i].convertSQLToJava(session, currentData[i]);
                    }
                }
				rowSet.addToRowSet(data);
            }
        } catch(SQLException e){
            throw new DataspaceException("Unable to convert collection to RowSet. " + e.getMessage());
        } finally {
            if(it != null) it.release();
    	}
        return rowSet;
    }
    
    /**
     * This method loads data stored in the specified {@link RowSet} into the
     * collection's internal {@link Table}.
     *
     * @param session the <code>Session</code> context.
     * @param rowSet The rowset to be converted.
     * @see com.alvitra.sdo.rowset.RowSet
     * @exception DataspaceException if a database error occurs.
     */
    public void fromRowSet(Session session, RowSet rowSet){
        try {
        	rowSet.beforeFirst();
        } catch(Exception e){
            throw new DataspaceException("Unable to scroll to the begining of rowset.");
        }
        if(rowSet.getMeta().getColumnCount() != this.table.getColumnCount()){
            Trace.logError(this, "Number of columns in rowset " + rowSet.getMeta().getColumnCount() + 
                    " does not match number of columns " + this.table.getColumnCount() + " in transient table.");
            return;
        }
        Type[] rowSetTypes = new Type[rowSet.getMeta().getColumnCount()];
        for(int i = 0; i < rowSet.getMeta().getColumnCount(); i++){
            String columnName = null;
		    try {
		    	columnName = rowSet.getMeta().getColumnName(i + 1);
		        rowSetTypes[i] = Types.getParameterSQLType(session, rowSet.getMeta().getColumnTypeClass(i + 1));
		    } catch(Exception e){
		    	throw new DataspaceException("Unable to resolve data type for rowset column " + (columnName == null ? i : columnName) + ".");
		    }
		    if(rowSetTypes[i] == null) {
		    	throw new DataspaceException("Unable to resolve data type for rowset column " + (columnName == null ? i : columnName) + ".");
		    }
        }
        PersistentStore store = this.table.getRowStore(session);
        Type[] tableTypes = this.table.getColumnTypes();
        try {
            while(rowSet.next()){
                Object[] rowData = SqlUtils.getDataForInsert(session, this.table, rowSet.getCurrentRow().getRawData(), tableTypes, rowSetTypes);
                this.table.insertSingleRow(session, store, rowData, null);    
            }
        } catch(SQLException e){
            Trace.logError(this, "Unable to load data from rowset into transient table. " + e.getMessage());
        }
    }

    /**
     * Converts the contents of the internal table into a queue; a single-column
     * table yields its values, otherwise each row is wrapped in a <code>Row</code>.
     */
    public Queue<?> toQueue(Session session){
        Queue<Object> queue = new LinkedList<Object>();
        RowIterator it = null;
        int columnCount = this.table.getColumnCount();
        Type[] columnTypes = this.table.colTypes;
        Object[] data = null;
        try {
            it = this.table.rowIteratorClustered(session);
            if(columnCount == 1){
               try {
                   while(it.hasNext()){
                       com.alvitra.ds.persist.row.Row row = it.getNextRow();
                       data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
                       queue.add(data[0]);
                   }
               } catch(Exception error){
                   throw new DataspaceException("Unable to convert collection to Queue. " + error.getMessage());
               }
            } else {
               RowMetaData meta = SqlUtils.getCollectionMeta(this);

               try {
                  while(it.hasNext()){
                     Row newRow = new Row(meta);
                     com.alvitra.ds.persist.row.Row row = it.getNextRow();
                     data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
                     newRow.setRawData(data);
                     queue.add(newRow);
                  }
               } catch(Exception error){
                  throw new DataspaceException("Unable to convert collection to Queue. " + error.getMessage());
               }
            }
        } finally {
            if(it != null){
                it.release();
                it = null;
            }
        }
        return queue;
    }
    
    /**
     * This method loads data stored in the specified {@link Queue} into the
     * <code>Table</code>.
     *
     * <p>The table must have one or two columns. If the queue is a queue
     * collection, its rows are copied directly. Otherwise each element is
     * loaded into the last column of the table; with two columns the first
     * column is left unset.</p>
     *
     * @param session the <code>Session</code> context.
     * @param queue The queue used to load the table.
     * @exception DataspaceException if a database error occurs.
     */
    public void fromQueue(Session session, Queue<?> queue){
        if(this.table.getColumnCount() > 2){
            Trace.logError(this, "Table could not be loaded from queue. Number of columns mismatch (one or two columns expected).");
            throw new DataspaceException("Number of columns mismatch. One or two columns expected.");
        }
        if(queue instanceof AbstractQueueCollection){
        	Table table = ((AbstractQueueCollection)queue).getBaseTable();
            PersistentStore tableStore = this.table.getRowStore(session);
            RowIterator iter = table.rowIteratorClustered(session);
            try {
                while(iter.hasNext()){
                   Object[] data = iter.getNext();
                   this.table.insertSingleRow(session, tableStore, data, null);
                }
            } finally {
               if(iter != null){
                   iter.release();
                   iter = null;
               }
            }
            return;
        }
        int columnCount = this.table.getColumnCount();
        Type[] queueTypes = new Type[columnCount];
        Class<?> elemClass = null;
        PersistentStore store = this.table.getRowStore(session);
        Type[] tableTypes = this.table.getColumnTypes();
        if(columnCount == 2){
            queueTypes[0] = tableTypes[0];
        }
        int elemIndex = columnCount-1;
        for(Object element : queue){
            if((queueTypes[elemIndex] == null) || (element.getClass() != elemClass)){
                queueTypes[elemIndex] = resolveType(session, element);
                elemClass = element.getClass();
            }
            Object[] rowData = new Object[columnCount];
            rowData[elemIndex] = element;
            rowData = SqlUtils.getDataForInsert(session, this.table, rowData, tableTypes, queueTypes);
            this.table.insertSingleRow(session, store, rowData, null);
        }
    }    
    
    /**
     * This method loads data stored in the specified {@link Queue} into the
     * <code>Table</code> and then removes the loaded elements from the queue.
     *
     * @param session the <code>Session</code> context.
     * @param queue The queue used to load the table.
     * @exception DataspaceException if a database error occurs.
     */
    public void drainFromQueue(Session session, Queue<?> queue){
        fromQueue(session, queue);
        if(queue instanceof AbstractQueueCollection){
            AbstractQueueCollection queueCollection = (AbstractQueueCollection)queue;
            PersistentStore store = queueCollection.getBaseTable().getRowStore(session);
            RowIterator it = queueCollection.getBaseTable().getPrimaryIndex().firstRow(store);
            try {
                while(it.hasNext()){
                    com.alvitra.ds.persist.row.Row row = it.getNextRow();
                    ((Session)session).addDeleteAction((Table)row.getTable(), row, null);
                }
            } finally {
                it.release();
            }
        } else {
            queue.clear();
        }
    }
    
    /**
     * Converts the contents of the internal table into a map; a two-column
     * table maps the first column to the second, otherwise rows are keyed by
     * the single primary key column or by a sequence number.
     */
    public Map<?, ?> toMap(Session session){
        Map<Object, Object> map = new HashMap<Object, Object>();
        RowIterator it = null;
        int columnCount = this.table.getColumnCount();
        Type[] columnTypes = this.table.colTypes;
        Object[] data = null;
        try {
            it = this.table.rowIteratorClustered(session);
            if(columnCount == 2){
               try {
                  while(it.hasNext()){
                     com.alvitra.ds.persist.row.Row row = it.getNextRow();
                     data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
                     map.put(data[0], data[1]);
                  }
               } catch(Exception error){
                  throw new DataspaceException("Unable to convert collection to Map. " + error.getMessage());
               }
            } else {
               RowMetaData meta = SqlUtils.getCollectionMeta(this);
               if(this.table.getPrimaryKey().length == 1){
                  Object key = null;
                  try {
                     while(it.hasNext()){
                        Row newRow = new Row(meta);                    
                        com.alvitra.ds.persist.row.Row row = it.getNextRow();
                        data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
                        newRow.setRawData(data);
                        key = data[this.table.getPrimaryKey()[0]];
                        map.put(key, newRow);
                     }
                  } catch(Exception error){
                     throw new DataspaceException("Unable to convert collection to Map. " + error.getMessage());
                  }
               } else {
                  long sequence = -1;
                  try {
                     while(it.hasNext()){
                        Row newRow = new Row(meta);
                        com.alvitra.ds.persist.row.Row row = it.getNextRow();
                        data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
                        newRow.setRawData(data);
                        map.put(++sequence, newRow);
                     }
                  } catch(Exception error){
                     throw new DataspaceException("Unable to convert collection to Map. " + error.getMessage());
                  }
               }
            }
        } finally {
            if(it != null){
                it.release();
                it = null;
            }
        }
        return map;
    }
    
    /**
     * This method loads data stored in the specified {@link Map} into the
     * object's internal {@link Table}.
     *
     * <p>Each elements key and value objects are loaded into two separate 
     * columns of a two-column table.</p>
     *
     * @param session the <code>Session</code> context.
     * @param map The map used to load the table.
     * @exception DataspaceException if a database error occurs.
     */
    public void fromMap(Session session, Map<?, ?> map){
        if(this.table.getColumnCount() != 2){
            Trace.logError(this, "Table could not be loaded from map. Number of columns mismatch (two columns expected).");
            throw new DataspaceException("Number of columns mismatch. Two columns expected.");
        }
        if(map instanceof MapCollection){
        	Table table = ((MapCollection)map).getBaseTable();
            PersistentStore tableStore = this.table.getRowStore(session);
            RowIterator iter = table.rowIteratorClustered(session);
            try {
                while(iter.hasNext()){
                   Object[] data = iter.getNext();
                   this.table.insertSingleRow(session, tableStore, data, null);
                }
            } finally {
               if(iter != null){
                   iter.release();
                   iter = null;
               }
            }
            return;
        }
        Type[] mapDsTypes = new Type[2];
        Class[] mapTypes = new Class[2];
        PersistentStore store = this.table.getRowStore(session);
        Type[] tableTypes = this.table.getColumnTypes();
        for(Map.Entry entry : map.entrySet()){
            if((mapDsTypes[0] == null) || (entry.getKey().getClass() != mapTypes[0])){
                mapDsTypes[0] = resolveType(session, entry.getKey());
                mapTypes[0] = entry.getKey().getClass();
            }
            if((mapDsTypes[1] == null) || (entry.getValue().getClass() != mapTypes[1])){
                mapDsTypes[1] = resolveType(session, entry.getValue());
                mapTypes[1] = entry.getValue().getClass();
            }                    
            Object[] rowData = SqlUtils.getDataForInsert(session, this.table, new Object[]{entry.getKey(), entry.getValue()}, tableTypes, mapDsTypes);
            this.table.insertSingleRow(session, store, rowData, null);
        }
    }
    
    /**
     * This method copies the contents of the internal {@link Table} into a new
     * temporary <code>TableCollection</code> registered with the session.
     *
     * @param session the <code>Session</code> context.
     * @return A temporary TableCollection.
     */
    public TableCollection toTableCollection(Session session){
        NameManager.ObjectName name = this.store.nameManager.newObjectName("TEMP_TABLE_" + System.currentTimeMillis(), false, 4);
        name.schema = SqlInvariants.MODULE_NAME;
        TableCollection collection = new TableCollection(this.store, name, MemoryModel.MEMORY, 12);
        Table baseTable = getBaseTable();
        Table newBaseTable = collection.getBaseTable();
        for(int i = 0; i < baseTable.getColumnCount(); i++){
            newBaseTable.addColumn(baseTable.getColumn(i));            
        }
        newBaseTable.createPrimaryKey();
        session.sessionContext.addSessionCollection(collection);
        collection.compile(session, null);
        collection.compileInternalStatements(session);        
        
        int columnCount = this.table.getColumnCount();
        RowIterator it = this.table.rowIteratorClustered(session);
        PersistentStore tableStore = collection.getBaseTable().getRowStore(session);
        try {
           while(it.hasNext()){
              Object[] data = new Object[columnCount];
              com.alvitra.ds.persist.row.Row row = it.getNextRow();
              Object[] currentData = row.getData();
              System.arraycopy(currentData, 0, data, 0, columnCount);
              collection.getBaseTable().insertSingleRow(session, tableStore, data, null);
           }
        } finally {
            if(it != null) it.release();
        }
        return collection;
    }
    
    /**
     * This method loads data stored in <code>TableCollection</code>
     * into the object's {@link com.alvitra.ds.schema.table.Table}.
     *
     * @param session the <code>Session</code> context.
     * @param table The table collection from which to load data.    
     * @exception DataspaceException if a database error occurs.
     */    
    public void fromTable(Session session, TableCollection table){
        if(table.getBaseTable().getColumnCount() != this.table.getColumnCount()){
            Trace.logError(this, "Number of columns in provided table " + table.getBaseTable().getColumnCount() + 
                    " does not match number of columns " + this.table.getColumnCount() + " in current table.");
            throw new DataspaceException("Number of columns mismatch.");
        }
        PersistentStore tableStore = this.table.getRowStore(session);
        RowIterator iter = table.getBaseTable().rowIteratorClustered(session);
        try {
           while(iter.hasNext()){
              Object[] data = iter.getNext();
              this.table.insertSingleRow(session, tableStore, data, null);
           }
        } finally {
           if(iter != null){
               iter.release();
               iter = null;
           }
        }
    }

    /**
     * This method copies the contents of the internal {@link Table} into a new
     * temporary <code>MapCollection</code> registered with the session.
     *
     * @param session the <code>Session</code> context.
     * @return A temporary MapCollection.
     */
    public MapCollection toMapCollection(Session session){
        NameManager.ObjectName name = this.store.nameManager.newObjectName("TEMP_MAP_" + System.currentTimeMillis(), false, 4);
        name.schema = SqlInvariants.MODULE_NAME;        
        MapCollection collection = new MapCollection(session.dataspaceStore, name, MemoryModel.MEMORY);

        session.sessionContext.addSessionCollection(collection);
        RowIterator it = null;
        int columnCount = this.table.getColumnCount();
        Type[] columnTypes = this.table.colTypes;
        Object[] data = null;
        try {
            it = this.table.rowIteratorClustered(session);
            if(columnCount == 2){
                collection.defineKeyColumn(columnTypes[0], columnTypes[0].getNameString());
                collection.defineValueColumn(columnTypes[1], columnTypes[1].getNameString());
                collection.compile(session, null);
                collection.compileInternalStatements(session);
                try {
                   while(it.hasNext()){
                      com.alvitra.ds.persist.row.Row row = it.getNextRow();
                      data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
                      collection.getBaseTable().insertSingleRow(session, collection.getBaseTable().getRowStore(session), row.getData(), null);
                   }
                } catch(Exception error){
                   throw new DataspaceException("Unable to convert collection to Map collection. " + error.getMessage());
                }
            } else {
                RowMetaData meta = SqlUtils.getCollectionMeta(this);
                if(this.table.getPrimaryKey().length == 1){
                   Type columnType = columnTypes[this.table.getPrimaryKey()[0]];
                   collection.defineKeyColumn(columnType, columnType.getNameString());      
                } else {
                   collection.defineKeyColumn(Type.LONG, Type.LONG.getNameString());
                }

                Type valueType = Types.getParameterSQLType(session, Row.class);
                collection.defineValueColumn(valueType, valueType.getNameString());
                collection.compile(session, null);
                collection.compileInternalStatements(session);
                if(this.table.getPrimaryKey().length == 1){
                   Object key = null;
                   try {
                      while(it.hasNext()){
                         Row newRow = new Row(meta);
                         com.alvitra.ds.persist.row.Row row = it.getNextRow();
                         data = row.getData();
                         newRow.setRawData(data);                                            
                         key = data[this.table.getPrimaryKey()[0]];
                         Object[] currentRow = new Object[2];
                         currentRow[0] = key;
                         currentRow[1] = new OtherTypeWrapper(newRow);    
                         collection.getBaseTable().insertSingleRow(session, collection.getBaseTable().getRowStore(session), currentRow, null);
                      }
                   } catch(Exception error){
                      throw new DataspaceException("Unable to convert collection to Map collection. " + error.getMessage());
                   }
                } else {
                   long sequence = -1;
                   try {
                      while(it.hasNext()){
                         Row newRow = new Row(meta);
                         com.alvitra.ds.persist.row.Row row = it.getNextRow();
                         data = row.getData();
                         newRow.setRawData(data);
                         Object[] currentRow = new Object[2];
                         currentRow[0] = ++sequence;
                         currentRow[1] = new OtherTypeWrapper(newRow);
                         collection.getBaseTable().insertSingleRow(session, collection.getBaseTable().getRowStore(session), currentRow, null);
                      }
                   } catch(Exception error){
                      throw new DataspaceException("Unable to convert collection to Map collection. " + error.getMessage());
                   }
                }
            }
        } finally {
            if(it != null){
                it.release();
                it = null;
            }
        }
        return collection;
    }
    
    /**
     * This method copies the contents of the internal {@link Table} into a new
     * temporary <code>BlockingQueueCollection</code> registered with the session.
     *
     * @param session the <code>Session</code> context.
     * @return A transient BlockingQueueCollection.
     */
    public BlockingQueueCollection toQueueCollection(Session session){
        NameManager.ObjectName name = this.store.nameManager.newObjectName("TEMP_QUEUE_" + System.currentTimeMillis(), false, 4);                
        name.schema = SqlInvariants.MODULE_NAME;        
        BlockingQueueCollection collection = new BlockingQueueCollection(session.dataspaceStore, name, MemoryModel.MEMORY);
        Type queueElementType = null;
        session.sessionContext.addSessionCollection(collection);
        RowIterator it = null;
        int columnCount = this.table.getColumnCount();
        Type[] columnTypes = this.table.colTypes;
        Object[] data = null;
        if(columnCount == 1){
            queueElementType = columnTypes[0];
        } else {
            queueElementType = Types.getParameterSQLType(session, Row.class);
        }
        collection.setConstraint(queueElementType);
        collection.compile(session, null);
        collection.compileInternalStatements(session);
        
        try {
            it = this.table.rowIteratorClustered(session);
            if(columnCount == 1){
               try {
                  while(it.hasNext()){
                      com.alvitra.ds.persist.row.Row row = it.getNextRow();
                      collection.add(session, row.getData()[0]);
                  }
               } catch(Exception error){
                  throw new DataspaceException("Unable to convert collection to Queue collection. " + error.getMessage());
               }
            } else {
               RowMetaData meta = SqlUtils.getCollectionMeta(this);
               try {
                  while(it.hasNext()){
                      Row newRow = new Row(meta);
                      com.alvitra.ds.persist.row.Row row = it.getNextRow();
                      data = row.getData();
                      newRow.setRawData(data);
                      collection.add(session, newRow);
                  }
               } catch(Exception error){
                  throw new DataspaceException("Unable to convert collection to Queue collection. " + error.getMessage());
               }
            }
        } finally {
            if(it != null){
                it.release();
                it = null;
            }
        }
        return collection;
    }
    
    /**
     * Table collection specific wrapper for TableCollection.
     */
    class TableProxy extends AbstractRelationalCollectionProxy {

        /**
         * {@inheritDoc}	 
         */
        @Override
        protected void doProxyDelete(String rowid){
        	TableCollection.this.delete(contextSession, rowid);
        }

        /**
         * {@inheritDoc}	 
         */
        @Override
        protected void doProxyInsert(Object[] element){
        	TableCollection.this.insert(contextSession, element);
        }        
        
        @Override
        protected void doProxyUpsert(Object[] element){
        	TableCollection.this.upsert(contextSession, element);
        }
    }
}
