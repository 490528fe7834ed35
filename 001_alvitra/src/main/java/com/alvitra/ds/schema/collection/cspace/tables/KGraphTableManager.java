/*
 * Manages the KGRAPHS system table of one CSpace, where each graph row has a generated id, a name,
 * a type name and an optional comment. initialize builds the table only when the schema lookup
 * finds none, adding the identity primary key and a unique index on KGRAPH_NAME, so graph names
 * identify rows within a CSpace. createKGraph, deleteKGraph and getKGraph each compile their SQL
 * once, cache it in a field and report error results through
 * CSpaceSysTablesManager.checkResultNotError; reset clears the cache so the statements are
 * recompiled. createKGraph returns the new id, which CSpaceSysTablesManager.createKGraph passes on
 * when inserting nodes and assertions.
 */
package com.alvitra.ds.schema.collection.cspace.tables;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.TableWorks;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

/**
 * @brief Contains KGraph table management.
 */
public class KGraphTableManager extends AbstractCSpaceTableManager {

	/**
	 * One KGRAPHS row as returned by getKGraph; COMMENT may be null.
	 */
	public static class KGraphRow {
	
		private long kGraphId;
		private String kGraphName;
		private String kGraphTypeName;
		private String comment;
		
		public KGraphRow(long kGraphId, String kGraphName, String kGraphTypeName, String comment) {
			this.kGraphId = kGraphId;
			this.kGraphName = kGraphName;
			this.kGraphTypeName = kGraphTypeName;
			this.comment = comment;
		}

		public long getKGraphId() {
			return kGraphId;
		}
		
		public String getkGraphName() {
			return kGraphName;
		}
		
		public String getkGraphTypeName() {
			return kGraphTypeName;
		}

		public String getComment() {
			return comment;
		}
		
	}
	
	
    //--------------------------------------------------------------------------------
    // Table management contants.    
    
    // Name of the table, 
    public static String TABLE_NAME = "KGRAPHS";

    /**
     * The table name is fixed; the manager supplies the store and the CSpace whose schema holds
     * the table.
     */
    public KGraphTableManager(CSpaceSysTablesManager manager) {
    	super(manager, TABLE_NAME);
	}

    //--------------------------------------------------------------------------------
    // Query storage to prevent re-processing.

    private Statement createKGraphStat;
    /**
     * These fields stay null until first use and after reset, and the synchronized methods fill
     * them.
     */
    private Statement removeKGraphStat;
    private Statement getKGraphStat;
    
    //--------------------------------------------------------------------------------
    // Initialize table if it's missing.

    /**
     * @brief Creates the KGraphs table with its unique name index if it is missing.
     */
    public void initialize(Session session) {

    	// If the table is already in the CSpace schema, initialize does nothing, so an existing
    	// table is never altered.
    	Collection collection = (Collection)this.manager.getStore().schemaManager.findSchemaObject(
        		 getTableName(), this.manager.getCSpace().getObjectName().name, 4);

        if (collection == null) {
            
            // Create a "name" for the table.
            NameManager.ObjectName tableName = this.manager.getStore().nameManager.newObjectName(this.getTableName(), false, 4);
            // The CSpace's object name becomes the schema, which matches the [cspace].[KGRAPHS]
            // name used in the SQL.
            tableName.schema = this.manager.getCSpace().getObjectName();
            
            collection = new TableCollection(
            		this.manager.getStore(),
            		tableName,
            		MemoryModel.PERSISTENT, 
            		6);
                   
            Table table = collection.getBaseTable();
            
            // Create columns.
            TableUtil.addIdentityColumn(table, "KGRAPH_ID", Type.SQL_INTEGER);
            TableUtil.addColumn(table, "KGRAPH_NAME", Type.STRING, false);
            TableUtil.addColumn(table, "KGRAPH_TYPE_NAME", Type.STRING, false);
            TableUtil.addColumn(table, "COMMENT", Type.STRING);

            // Create key constraints
            NameManager.ObjectName keyName = NameManager.newInfoSchemaObjectName(tableName.name, tableName.isNameQuoted, 21);
            // The primary key is the identity column KGRAPH_ID, whose generated value createKGraph
            // reads back.
            table.createPrimaryKeyConstraint(keyName, 
            		new int[]{ table.getColumnIndex("KGRAPH_ID") }, true);
            
            // Registering the compiled table makes the next initialize call skip creation, and
            // lets KAssertionTableManager find it for its foreign key.
            table.setColumnStructures();            
            collection.compile(session, null);            
            this.manager.getStore().schemaManager.addSchemaObject(collection);

            TableWorks tableWorks = new TableWorks(session, table);
            // The name index is added only while the table holds a single index, so it is not
            // created twice.
            if (table.getIndexList().length == 1) {

                NameManager.ObjectName indexName = this.manager.getStore().nameManager.newAutoName(
                		table.getObjectName().name + "_KGRAPH_NAME", 
                		table.getObjectName().schema, 
                		table.getObjectName(),21);
                // The unique index on KGRAPH_NAME makes a second graph with the same name fail on
                // insert, and it makes the name lookups in getKGraph and deleteKGraph match at
                // most one row.
                tableWorks.addIndex(
                		new int[]{table.getColumnIndex("KGRAPH_NAME")}, 
                		indexName,
                		true,
                		null);
            }
    	}
    }    
    
        
    //--------------------------------------------------------------------------------
    // Create KGraph.    

    /**
     * @brief Creates an kgraph.
     */
    public synchronized long createKGraph(
    		Session session, 
    		String kgraphName, 
    		String typeName, 
    		String comment) {

    	// Compiles the insert once, leaving KGRAPH_ID for the identity column to generate.
    	if (this.createKGraphStat == null) {
	    	String SQL = 
				"insert into " + this.getFullTableName() + "( " +
						" KGRAPH_NAME,  " +
						" KGRAPH_TYPE_NAME,  " +            
						" COMMENT " +            
					")" +
				"values (?,?,?)";   
    	
	    	this.createKGraphStat = session.compileStatement(SQL);
    	}
		
		// Parameters bind in the same order as the column list: name, type name, then comment.
		Result result = session.executeCompiledStatement(
				this.createKGraphStat, 
				new Object[] { kgraphName, typeName, comment });
		
		CSpaceSysTablesManager.checkResultNotError(result, "Unable to create KGraph '" + kgraphName + "'.");
		
		// Prefers the identity value the session recorded for this insert; if the session reports
		// none, the code looks the row up by its name, which is unique. For example, a new graph
		// "g1" stored with id 7 returns 7 in either case.
		Number identity = session.getLastIdentity();
		if (identity != null) {
			return identity.longValue();
		}
		else {
			return this.getKGraph(session, kgraphName).getKGraphId();
		}
    }

    /**
     * @brief Remove kgraph by name.
     * @param kGraphName
     */
    public synchronized void deleteKGraph(Session session, String kGraphName) {
    	
    	// Compiled once; it deletes by name, so at most one row matches under the unique index.
    	if (this.removeKGraphStat == null) {
    		
    		this.removeKGraphStat = session.compileStatement(
					"delete from " + this.getFullTableName() + " where KGRAPH_NAME = ?");
    	}

    	// Only an error result throws; deleting a name that does not exist completes without an
    	// exception.
    	Result result = session.executeCompiledStatement(this.removeKGraphStat, new Object[] { kGraphName });
		CSpaceSysTablesManager.checkResultNotError(result, "Unable to remove KGraph '" + kGraphName + "'.");
    }
    

    /**
     * @brief Get kgraph by name.
     * @param kGraphName
     * @return
     */
    public synchronized KGraphRow getKGraph(Session session, String kGraphName) {
    	
    	// The select list fixes the column positions 0 to 3 read below.
    	if (this.getKGraphStat == null) {
    		
    		this.getKGraphStat = session.compileStatement(
					"select KGRAPH_ID,KGRAPH_NAME,KGRAPH_TYPE_NAME,COMMENT from " +
					this.getFullTableName() + " where KGRAPH_NAME = ?");
    	}

    	Result result = session.executeCompiledStatement(this.getKGraphStat, new Object[] { kGraphName });
		CSpaceSysTablesManager.checkResultNotError(result,  "Unable to get KGraph '" + kGraphName + "'.");

		KGraphRow record = null;

		RowSetNavigator navigator = result.navigator;
		// Reads only the first row, which is the only one possible given the unique name index.
		if (navigator.next()) {
			
			record = new KGraphRow(((Number)navigator.getCurrent(0)).longValue(), 
					(String)navigator.getCurrent(1),
					(String)navigator.getCurrent(2),
					(String)navigator.getCurrent(3));
		}
		
		// Returns null when no graph has this name; the fallback in createKGraph calls getKGraphId
		// on it directly.
		return record;
    }

    //--------------------------------------------------------------------------------
    /**
     * @brief Reset all stored statements (usually on schema change.)
     */
    public void reset() {

    	// Clearing the three statements makes each method recompile on its next call.
    	this.createKGraphStat = null;
    	this.removeKGraphStat = null;
    	this.getKGraphStat = null;
    }
}
