package com.alvitra.sdo.rowset;

/**
 * Listener for update (add, delete) on RowSet
 */
public interface RowSetListener {
	/**
	 * Call when row is updated.
	 * @param event
	 */
	void rowUpdated(RowSetChangedEvent event);
	/**
	 * Call when row is added.
	 * @param event
	 */
	void rowAdded(RowSetChangedEvent event); 
	/**
	 * Call when row is deleted.
	 * @param event
	 */
	void rowDeleted(RowSetChangedEvent event);
}
