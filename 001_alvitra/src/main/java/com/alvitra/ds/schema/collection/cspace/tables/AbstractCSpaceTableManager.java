package com.alvitra.ds.schema.collection.cspace.tables;

import com.alvitra.ds.session.Session;

/**
 * @brief Contains CSpace table management information.
 */
abstract class AbstractCSpaceTableManager {

	/**
	 * Back-reference to the owning manager, giving access to the store, the cspace and its name.
	 */
	protected CSpaceSysTablesManager manager;	
	private String tableName;
	
	/**
	 * @brief Class Constructor.
	 */
	AbstractCSpaceTableManager(CSpaceSysTablesManager manager, String tableName) {
		// The manager is kept rather than the cspace name so getFullTableName always reads the
		// current cspace name at call time.
		this.manager = manager;
		this.tableName = tableName;
	}
	
    /**
     * @brief Retrieve the name of the table.
     * @return
     */
    public String getTableName() { return this.tableName; }

    /**
     * @brief Retrieve the full name of table [{cspace name}].[{table name}]
     * @return
     */
    public String getFullTableName() { return '[' + this.manager.getCSpaceName() + "].[" + this.tableName + ']'; }

    /**
     * @brief Create the table if it does not exist yet.
     */
    public abstract void initialize(Session session);

    /**
     * @brief Drop the cached statements.
     */
    public abstract void reset();
    
}
