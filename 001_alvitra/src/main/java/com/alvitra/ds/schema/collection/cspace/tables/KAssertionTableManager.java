/*
 * Manages the KASSERTIONS system table of one CSpace, which stores typed links between two KNODES
 * rows inside a KGRAPHS row. initialize builds the table only when the schema lookup finds none,
 * adding an identity key, lookup indexes, a unique index and foreign keys into the KGRAPHS and
 * KNODES tables, so those tables must exist first; CSpaceSysTablesManager.initialize creates them
 * before this one. Every other query method compiles its SQL on first use, caches the Statement in
 * a field, runs it with positional parameters and turns an error result into a DataspaceException
 * through CSpaceSysTablesManager.checkResultNotError. Rows read back become KAssertionRow objects,
 * and reset drops the cached statements so the next call recompiles them.
 */
package com.alvitra.ds.schema.collection.cspace.tables;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.TableWorks;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @brief Contains KAssertion table management.
 */
public class KAssertionTableManager extends AbstractCSpaceTableManager {

	/**
	 * One KASSERTIONS row as read back by the query methods; the facets map is the value unwrapped
	 * from the KLINK_FACETS column, and the constructor keeps the given map reference rather than
	 * copying it.
	 */
	public static class KAssertionRow {
		
		private long kAssertionId;
		private long kGraphId;
		private long subjectKNodeId;
		private long objectKNodeId;
		private String typeName;
		private Map<String, Object> facets;
		
		public KAssertionRow(
				long kAssertionId,
				long kGraphId,
				long subjectKNodeId,
				long objectKNodeId,
				String typeName,
				Map<String, Object> facets) {
			
			this.kAssertionId = kAssertionId;
			this.kGraphId = kGraphId;
			this.subjectKNodeId = subjectKNodeId;
			this.objectKNodeId = objectKNodeId;
			this.typeName = typeName;
			this.facets = facets;
		}
		
		public long getkAssertionId() {
			return kAssertionId;
		}
		
		public long getkGraphId() {
			return kGraphId;
		}
		
		public long getSubjectKNodeId() {
			return subjectKNodeId;
		}
		
		public long getObjectKNodeId() {
			return objectKNodeId;
		}
		
		public String getTypeName() {
			return typeName;
		}
		
		public Map<String, Object> getFacets() {
			return facets;
		}
	}
	
    
    //--------------------------------------------------------------------------------
    // Table management contants.    
    
    // Name of the table, 
    public static String TABLE_NAME = "KASSERTIONS";

    /**
     * The table name is fixed, and the owning manager supplies the store, the CSpace and the
     * CSpace name used to build the full table name.
     */
    public KAssertionTableManager(CSpaceSysTablesManager manager) {
    	super(manager, TABLE_NAME);
	}

    //--------------------------------------------------------------------------------
    // Query storage to prevent re-processing.

    private Statement createKAssertionStat;
    /**
     * Each cached statement stays null until its method first runs, and reset sets it back to
     * null; the query methods fill these fields under the object lock.
     */
    private Statement getKAssertionByNodesAndLink;
    private Statement removeKAssertionsForKGraph;
    private Statement getKAssertionsByKGraphIdStat;

    //--------------------------------------------------------------------------------
    // Initialize table if it's missing.

    /**
     * @brief Creates the KAssertions table with its indexes and foreign keys if it is missing.
     */
    public void initialize(Session session) {

    	// Looks the table up by name inside the CSpace's schema; when it already exists nothing
    	// below runs, so columns and indexes of an existing table are never compared or changed.
    	Collection collection = (Collection)this.manager.getStore().schemaManager.findSchemaObject(
        		 getTableName(), this.manager.getCSpace().getObjectName().name, 4);
        
        if (collection == null) {
              
            // Create a "name" for the table.
            NameManager.ObjectName tableName = this.manager.getStore().nameManager.newObjectName(this.getTableName(), false, 4);
            // Placing the table in the CSpace's schema makes it match the [cspace].[table] name
            // that getFullTableName builds for the SQL text.
            tableName.schema = this.manager.getCSpace().getObjectName();
            
            collection = new TableCollection(
            		this.manager.getStore(),
            		tableName,
            		MemoryModel.PERSISTENT, 
            		6);
                           
            Table table = collection.getBaseTable();
            
            // Create columns.
            TableUtil.addIdentityColumn(table, "KASSERTION_ID", Type.SQL_INTEGER);
            TableUtil.addColumn(table, "KGRAPH_ID", Type.SQL_INTEGER, false);
            TableUtil.addColumn(table, "SUBJECT_KNODE_ID", Type.SQL_INTEGER, false);
            TableUtil.addColumn(table, "OBJECT_KNODE_ID", Type.SQL_INTEGER, false);
            TableUtil.addColumn(table, "KLINK_TYPE_NAME", Type.STRING, false);
            // Facets are stored as an OtherType holding a Map; the read methods get the map back
            // through OtherTypeWrapper.unwrap.
            TableUtil.addColumn(table, "KLINK_FACETS", new OtherType("map", Map.class), false);

            // Create a primary key constraint
            NameManager.ObjectName primaryKeyName = NameManager.newInfoSchemaObjectName(tableName.name, tableName.isNameQuoted, 21);
            // The identity column KASSERTION_ID is the sole primary key column, so each inserted
            // assertion gets its own generated id.
            table.createPrimaryKeyConstraint(primaryKeyName,
            		new int[]{
            		     table.getColumnIndex("KASSERTION_ID")}, 
            		     true);
           
            // The table is compiled and then registered with the schema manager; once registered,
            // a later initialize call finds it at the first lookup and skips creation.
            table.setColumnStructures();            
            collection.compile(session, null);            
            this.manager.getStore().schemaManager.addSchemaObject(collection);


            // The secondary indexes and foreign keys are added only when the table holds exactly
            // one index, so they are not created a second time on a table that already has them.
            if (table.getIndexList().length == 1) {
            	
                // TableWorks applies the index and foreign key changes to the registered table
                // within this session.
                TableWorks tableWorks = new TableWorks(session, table);

                // TODO - Indexing strategy.
                // 1) Index on source == K node Id
                NameManager.ObjectName indexName = this.manager.getStore().nameManager.newAutoName(
                		table.getObjectName().name + "_SUBJECT_KNODE_ID_INDEX", 
                		table.getObjectName().schema, 
                		table.getObjectName(),
                		21);
                // Non-unique index on SUBJECT_KNODE_ID, the first condition of the
                // getKAssertionByNodesAndLink query.
                tableWorks.addIndex(
                		new int[]{table.getColumnIndex("SUBJECT_KNODE_ID")}, 
                		indexName,
                		false,
                		null);

                // TODO - Indexing strategy.
                // 2) Index on target == K node Id
                indexName = this.manager.getStore().nameManager.newAutoName(
                		table.getObjectName().name + "_OBJECT_KNODE_ID_INDEX", 
                		table.getObjectName().schema, 
                		table.getObjectName(),
                		21);
                // Non-unique index on OBJECT_KNODE_ID, for finding links that point at a node.
                tableWorks.addIndex(
                		new int[]{table.getColumnIndex("OBJECT_KNODE_ID")}, 
                		indexName,
                		false,
                		null);

                // TODO - Indexing strategy.
                // 3) Index on KGraph_ID
                indexName = this.manager.getStore().nameManager.newAutoName(
                		table.getObjectName().name + "_KGRAPH_ID_INDEX", 
                		table.getObjectName().schema, 
                		table.getObjectName(),
                		21);
                // Non-unique index on KGRAPH_ID, the only condition used by
                // getKAssertionsByGraphId and deleteKAssertionsByKGraphId.
                tableWorks.addIndex(
                		new int[]{table.getColumnIndex("KGRAPH_ID")}, 
                		indexName,
                		false,
                		null);

                // 4) Unique index on kgraph, source, target, and kLink Type.
                indexName = this.manager.getStore().nameManager.newAutoName(
                		table.getObjectName().name + "_SUBJECT_OBJECT_TYPE_UNIQUE", 
                		table.getObjectName().schema, 
                		table.getObjectName(),
                		21);
                // Unique over graph, subject, object and link type, so one graph can hold a given
                // subject-type-object link only once; for example, a second insert of graph 1, 5
                // -> knows -> 9 conflicts with the first, while the same triple in graph 2 is
                // allowed.
                tableWorks.addIndex(
                		new int[]{
                				table.getColumnIndex("KGRAPH_ID"),
                				table.getColumnIndex("SUBJECT_KNODE_ID"), 
                				table.getColumnIndex("OBJECT_KNODE_ID"),
                				table.getColumnIndex("KLINK_TYPE_NAME")
                		}, 
                		indexName,
                		true,
                		null);

                // Create key constraints
                NameManager.ObjectName keyName = null;
                // These four variables are reused for the three foreign keys below, and each one
                // is reassigned before use.
                OrderedHashSet referencedColumns = null;
                OrderedHashSet mainColumns = null;
                Constraint constraint = null;
                
                // Add a KGraph foreign key constraint.
                Table kGraphsTable = (Table)this.manager.getStore().schemaManager.findSchemaObject(
               		 KGraphTableManager.TABLE_NAME, this.manager.getCSpace().getObjectName().name, 3);

                // The first foreign key ties KGRAPH_ID to KGRAPHS.KGRAPH_ID; kGraphsTable is
                // dereferenced directly, so the KGRAPHS table must already be registered in this
                // CSpace.
                keyName = this.manager.getStore().nameManager.newAutoName("FK_KASSERTION_KGRAPH_ID", 
                		table.getSchemaName(), table.getObjectName(), 6);
                // referencedColumns names the column in this table, while mainColumns names the
                // matching key column in the target table; both sets keep insertion order, which
                // pairs the columns by position.
                referencedColumns = new OrderedHashSet();
                referencedColumns.add("KGRAPH_ID");

                mainColumns = new OrderedHashSet();
                mainColumns.add("KGRAPH_ID");
                
                constraint = new Constraint(
                		keyName, 
                		table.getObjectName(),
                		referencedColumns, 
                		kGraphsTable.getObjectName(), 
                		mainColumns, 
                		0, 
                		0, 
                		3, 
                		59);
                // The constraint is pointed at the table object just found, not only at its name.
                constraint.core.mainTable = kGraphsTable;
                
                // Resolves the constraint's column names to column positions in this table before
                // TableWorks adds the key.
                constraint.setColumnsIndexes(table);
                tableWorks.addForeignKey(constraint);
                
                // Add a source foreign key constraint.
                Table knodesTable = (Table)this.manager.getStore().schemaManager.findSchemaObject(
                   		 KNodeTableManager.TABLE_NAME, this.manager.getCSpace().getObjectName().name, 3);

                // Second foreign key: SUBJECT_KNODE_ID must match a KNODE_ID in the KNODES table,
                // which must already be registered.
                keyName = this.manager.getStore().nameManager.newAutoName("FK_KASSERTION_SUBJECT_KNODE_ID", 
                		table.getSchemaName(), table.getObjectName(), 6);
                referencedColumns = new OrderedHashSet();
                referencedColumns.add("SUBJECT_KNODE_ID");

                mainColumns = new OrderedHashSet();
                mainColumns.add("KNODE_ID");
                
                constraint = new Constraint(
                		keyName, 
                		table.getObjectName(),
                		referencedColumns, 
                		knodesTable.getObjectName(), 
                		mainColumns, 
                		0, 
                		0, 
                		3, 
                		59);
                constraint.core.mainTable = knodesTable;
                
                constraint.setColumnsIndexes(table);
                tableWorks.addForeignKey(constraint);
          
                // Add a target foreign key constraint.
                knodesTable = (Table)this.manager.getStore().schemaManager.findSchemaObject(
                  		 KNodeTableManager.TABLE_NAME, this.manager.getCSpace().getObjectName().name, 3);

                // Third foreign key: OBJECT_KNODE_ID also references KNODES.KNODE_ID, using the
                // same three-step build as the subject key.
                keyName = this.manager.getStore().nameManager.newAutoName("FK_KASSERTION_OBJECT_KNODE_ID", 
                		table.getSchemaName(), table.getObjectName(), 6);
                referencedColumns = new OrderedHashSet();
                referencedColumns.add("OBJECT_KNODE_ID");

                mainColumns = new OrderedHashSet();
                mainColumns.add("KNODE_ID");
                
                constraint = new Constraint(
                		keyName, 
                		table.getObjectName(),
                		referencedColumns, 
                		knodesTable.getObjectName(), 
                		mainColumns, 
                		0, 
                		0, 
                		3, 
                		59);
                constraint.core.mainTable = knodesTable;
                
                constraint.setColumnsIndexes(table);
                tableWorks.addForeignKey(constraint);		            
            }
    	}
    }    
    
    //--------------------------------------------------------------------------------
    // Create K Asserttion    
    /**
     * @brief Creates an kassertion.
     */
    public synchronized void createKAssertion(
    		Session session, 
    		Long kGraphId,
    		long subjectKNodeId, 
    		long objectKNodeId, 
    		String kLinkTypeName, 
    		Map<String, Object> facets) {

    	// Compiles the insert once, using the session of the first call; later calls reuse the
    	// same Statement, even when they pass a different session.
    	if (this.createKAssertionStat == null) {
		    	
			String SQL = 
					"insert into " + this.getFullTableName() + "( " +
							" KGRAPH_ID,  " +
							" SUBJECT_KNODE_ID,  " + 
							" OBJECT_KNODE_ID,  " +
							" KLINK_TYPE_NAME,  " +
							" KLINK_FACETS" +
							")" +
						"values (?,?,?,?,?)";   
			
			this.createKAssertionStat = session.compileStatement(SQL);
    	}

		// Parameter order matches the column list of the insert; KASSERTION_ID is omitted so the
		// identity column generates it.
		Result result = session.executeCompiledStatement(
				this.createKAssertionStat,
				new Object[] { 
						kGraphId,
						subjectKNodeId,
						objectKNodeId,
						kLinkTypeName,
						facets });

		// On an error result this logs and throws, with a message such as "Unable to create
		// KAssertion 5->knows->9."; unlike createKGraph, no generated id is returned.
		CSpaceSysTablesManager.checkResultNotError(result, 
				"Unable to create KAssertion " + subjectKNodeId + "->" + kLinkTypeName + "->" + objectKNodeId + ".");
    }

    /**
     * @brief Get kasserttion by source, target and type name.
     * @return
     */
    public synchronized KAssertionRow getKAssertionByNodesAndLink(Session session, long subjectKNodeId, long objectKNodeId, String typeName) {
    	
    	// Compiled once and cached, like the other statements; the select list fixes the column
    	// positions 0 to 5 read below.
    	if (this.getKAssertionByNodesAndLink == null) {
    		
    		this.getKAssertionByNodesAndLink = session.compileStatement("select KASSERTION_ID, KGRAPH_ID,SUBJECT_KNODE_ID,OBJECT_KNODE_ID,KLINK_TYPE_NAME,KLINK_FACETS from " +
					this.getFullTableName() + 
					" where SUBJECT_KNODE_ID = ? && OBJECT_KNODE_ID = ? && KLINK_TYPE_NAME = ?");
    	}

    	// Parameters bind in order to the subject id, the object id and then the link type name.
    	Result result = session.executeCompiledStatement(this.getKAssertionByNodesAndLink, new Object[] { subjectKNodeId, objectKNodeId, typeName});
		CSpaceSysTablesManager.checkResultNotError(result, 
				"Unable to get KAssertion " + subjectKNodeId + "->" + typeName + "->" + objectKNodeId + ".");
		
		KAssertionRow kAssertionRow = null;
		RowSetNavigator navigator = result.navigator;
		// Reads at most one row; if the same subject, object and type exist in several graphs,
		// only the first row the navigator yields is returned.
		if (navigator.next()) {
			
			// Numeric columns are cast to Number and converted with longValue, so any numeric type
			// the engine returns maps to a long.
			kAssertionRow = new KAssertionRow(
					((Number)navigator.getCurrent(0)).longValue(), 
					((Number)navigator.getCurrent(1)).longValue(),
					((Number)navigator.getCurrent(2)).longValue(), 
					((Number)navigator.getCurrent(3)).longValue(),
					(String)navigator.getCurrent(4),
					(Map<String, Object>)OtherTypeWrapper.unwrap(navigator.getCurrent(5)));
		}
		
		// Returns null when no row matches, so callers must check for null before using the
		// result.
		return kAssertionRow;
    }

    /**
     * @brief Fetches all kassertions associated with a kgraph
     * @param kGraphId
     * @return
     */
    public synchronized List<KAssertionRow> getKAssertionsByGraphId(Session session, long kGraphId) {
    	
    	// Lazily compiles the select by KGRAPH_ID, which the KGRAPH_ID index serves.
    	if (this.getKAssertionsByKGraphIdStat == null)  {
    		this.getKAssertionsByKGraphIdStat = session.compileStatement(
					"select KASSERTION_ID, KGRAPH_ID,SUBJECT_KNODE_ID,OBJECT_KNODE_ID,KLINK_TYPE_NAME,KLINK_FACETS from " +
					this.getFullTableName() + " where KGRAPH_ID = ?");
    	}
    	
    	Result result = session.executeCompiledStatement(this.getKAssertionsByKGraphIdStat, new Object[] { kGraphId });
		CSpaceSysTablesManager.checkResultNotError(result, 
				"Unable to get KAssertions for kgraph " + kGraphId + ".");
		
		// A graph with no assertions gives an empty list, never null.
		List<KAssertionRow> kAssertions = new ArrayList<KAssertionRow>();
		
		RowSetNavigator navigator = result.navigator;
		// Every matching row is mapped in the same way as in getKAssertionByNodesAndLink, in the
		// order the navigator returns them.
		while( navigator.next() ) {
			
			kAssertions.add(new KAssertionRow(
					((Number)navigator.getCurrent(0)).longValue(), 
					((Number)navigator.getCurrent(1)).longValue(),
					((Number)navigator.getCurrent(2)).longValue(), 
					((Number)navigator.getCurrent(3)).longValue(),
					(String)navigator.getCurrent(4),
					(Map<String, Object>)OtherTypeWrapper.unwrap(navigator.getCurrent(5))));
		}
    	
    	return kAssertions;
    }

    /**
     * @brief Remove kassertions for a kgraph Id.
     * @param kGraphId
     */
    public synchronized void deleteKAssertionsByKGraphId(Session session, long kGraphId) {
    	
    	// Compiled once; the delete matches rows only by KGRAPH_ID.
    	if (this.removeKAssertionsForKGraph == null) {
    		
    		this.removeKAssertionsForKGraph = session.compileStatement(
					"delete from " + this.getFullTableName() + " where KGRAPH_ID = ?");
    	}
    	
    	// Removes every assertion of the given graph; only an error result raises an exception,
    	// and the number of rows removed is not checked.
    	Result result = session.executeCompiledStatement(this.removeKAssertionsForKGraph, new Object[] { kGraphId });
		CSpaceSysTablesManager.checkResultNotError(result, "Unable to remove KAssertions for graph " + kGraphId + ".");		
    }

    //--------------------------------------------------------------------------------
    /**
     * @brief Reset all stored statements (usually on schema change.)
     */
    public void reset() {

    	// Clearing all four fields makes each method recompile its SQL on next use, using the
    	// current full table name.
    	this.createKAssertionStat = null;
    	this.getKAssertionByNodesAndLink = null;
    	this.removeKAssertionsForKGraph = null;
    	this.getKAssertionsByKGraphIdStat = null;
    }
}
