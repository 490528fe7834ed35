package com.alvitra.ds.schema.collection.cspace.tables;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.cspace.CSpace;
import com.alvitra.ds.schema.collection.cspace.instances.KAssertion;
import com.alvitra.ds.schema.collection.cspace.instances.KGraph;
import com.alvitra.ds.schema.collection.cspace.instances.KNode;
import com.alvitra.ds.session.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief Manages the system tables of a CSpace.
 */
public class CSpaceSysTablesManager {

    // Store wide cspace information.
    private DataspaceStore store;
    
    // CSpace being managed.
    private CSpace cspace;
    
    // Management objects
    private KGraphTableManager kGraphTableManager;
    private KNodeTableManager kNodeTableManager;
    private KAssertionTableManager kAssertionTableManager;
	
    /**
     * @brief Constructor.
     */
	public CSpaceSysTablesManager(DataspaceStore store, CSpace cspace) {
		
		this.store = store;
		this.cspace = cspace;
		
		// Each table manager gets this object as its back-reference, so these must be built after
		// store and cspace are assigned.
		this.kGraphTableManager = new KGraphTableManager(this); 
		this.kNodeTableManager = new KNodeTableManager(this);
		this.kAssertionTableManager = new KAssertionTableManager(this);
		
	}
	
    /**
     * @brief Creates the KGraphs, KNodes and KAssertions tables if they are missing.
     */
    public synchronized void initialize(Session session) {
    	
    	// Order matters: the KAssertions table looks up the KGraphs and KNodes tables to add
    	// foreign keys, so those two must exist first.
    	this.kGraphTableManager.initialize(session);
    	this.kNodeTableManager.initialize(session);
    	this.kAssertionTableManager.initialize(session);
    }
    
    /**
     * @brief Gets the table manager for KGraphs table.
     * @return
     */
    public KGraphTableManager getKGraphTableManager() { return this.kGraphTableManager; }

    /**
     * @brief Gets the table manager for KNodes table.
     * @return
     */
    public KNodeTableManager getKNodeTableManager() { return this.kNodeTableManager; }

    /**
     * @brief Gets the table manager for KAssertions table.
     * @return
     */
    public KAssertionTableManager getKAssertionTableManager() { return this.kAssertionTableManager; }
    
	public String getCSpaceName() {
		return this.cspace.getName();
	}
	
	public DataspaceStore getStore() {
		return this.store;
	}
	
	public CSpace getCSpace() {
		return this.cspace;
	}

    /**
     * @brief Reset all stored statements (usually on schema change.)
     */
    public void reset() {

    	// Compiled statements are only rebuilt lazily on next use, so clearing them here is enough
    	// to pick up a changed schema.
    	this.kGraphTableManager.reset();
    	this.kNodeTableManager.reset();
    	this.kAssertionTableManager.reset();
    }

    /**
     * @brief Check if the result is an error message. If it is, then throw a dataspace exception.
     * @param result
     * @param message
     */
    public static void checkResultNotError(Result result, String message) {
        
        // The original error is logged, then rethrown with the caller's message prefixed, e.g.
        // "Unable to create KGraph 'g1'.: " followed by the error text.
        if (result.isError()) {
        
        	DataspaceException exception = new DataspaceException(result);
        	
        	Trace.logError(CSpaceSysTablesManager.class, message + " " + exception.toString());
        	throw new DataspaceException(message + ": " + exception.toString());
        }
    }


	/**
	 * @brief Deleting a KGraph.
	 */
	public void deleteKGraph(Session session, String name) {
		
		this.getKGraphTableManager().deleteKGraph(session, name);
	}
	
	
	/**
	 * @brief Persist a KGraph to the database.
	 */
	public void createKGraph(Session session, KGraph kgraph) {
		
		// The graph row is inserted first because every node and assertion row needs its generated
		// KGRAPH_ID.
		long kgraphId = this.getKGraphTableManager().createKGraph(
				session, 
				kgraph.getName(), 
				kgraph.getTypeName(),
				kgraph.getComment());
		
		// Map used to remember what a node is in the database.
		Map< String, Long > kNodeIds = new HashMap< String, Long >();
		
		// Nodes must all be stored before any assertion, since assertions refer to node ids looked
		// up by composite key.
		for (KNode knode : kgraph.getNodes()) {
			
			long kNodeId = this.getKNodeTableManager().createKNode(
					session, 
					kgraphId, 
					knode.getTypeName(),
					knode.getSubjectKey(),
					knode.getFacets());
			
			// Two nodes with the same composite key overwrite each other here, so later assertions
			// point at the last inserted id.
			kNodeIds.put(knode.getCompositeKey(), kNodeId);
					
		}
		
		for (KAssertion kAssertion : kgraph.getAssertions()) {
			
			// An assertion whose subject or object key has no node gives a null Long, which throws
			// a NullPointerException when unboxed to the long parameter.
			this.getKAssertionTableManager().createKAssertion(
					session, 
					kgraphId,
					kNodeIds.get(kAssertion.getSubjectCompositeKey()), 
					kNodeIds.get(kAssertion.getObjectCompositeKey()), 
					kAssertion.getLink().getTypeName(), 
					kAssertion.getLink().getFacets());
			
		}
	}
	
}
