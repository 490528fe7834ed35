package com.alvitra.sdo.rowset;

import com.alvitra.sdo.sql.SQLQueryParameterList;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Interface with RowSet methods with non ResultSet signatures.
 */
public interface RowSetInterface extends ResultSet {

	/**
	 * Get RowMetaData of RowSet.
	 * @return RowMetaData
	 */
	RowMetaData getRowMetaData();
	/**
	 * Get return code value from result set populated by stored procedure call.
	 * @return Object with return code value
	 */
	Object getReturnCodeValue();
	/**
	 * Sets the return code value reported by getReturnCodeValue.
	 */
	void setReturnCodeValue(Object returnCodeValue);
	/**
	 * Get index of column by it's name
	 * @param outParamName 
	 * @return index of column or -1 if column was not found
	 */
	int getOutParameterIndex(String outParamName);
	/**
	 * Get OUT column name from index.
	 * @param outParamIndex 
	 * @return column name or null
	 */
	String getOutParameterName(int outParamIndex);
	/**
	 * Get value of OUT parameter from index.
	 * @param outParamIndex 
	 * @return object with value or null
	 */
	Object getOutParameterValue(int outParamIndex);
	/**
	 * Stores the value of a named OUT parameter.
	 */
	void setOutParameterValue(String outParamName, Object value) throws RowException;
	/**
	 * Stores the value of an OUT parameter by its index.
	 */
	void setOutParameterValue(int outParamIndex, Object value) throws RowException;
	/**
	 * Get value of OUT parameter from name.
	 * @param columnLabel
	 * @return object with value or null
	 */
	Object getOutParameterValue(String columnLabel);
	/**
	 * Populate out parameter values from CallableStatement
	 * @param cs 
	 * @param parameterList
	 * @throws SQLException 
	 */
	void populateOutParameters(CallableStatement cs, SQLQueryParameterList parameterList) throws SQLException;
	/**
	 * Add row into RowSet.
	 * @param objects
	 * @return true if values are added without error
	 */
	@Deprecated
	boolean addRow(Object[] objects);
	/**
	 * Add row into RowSet from array of objects.
	 * @param objects
	 * @throws SQLException
	 */
	void addToRowSet(Object... objects) throws SQLException;
	/**
	 * Add row into RowSet from Row.
	 * @param row
	 * @throws SQLException
	 */
	void addToRowSet(Row row) throws SQLException;
	/**
	 * Delete row from RowSet and if this row is before the cursor, cursor will be
	 * updated accordingly.
	 * @param rowIndex
	 * @return deleted row
	 * @throws SQLException
	 */
	Row deleteFromRowSet(int rowIndex) throws SQLException;
	/**
	 * Inserts row into RowSet from Row object.
	 * @param rowIndex
	 * @param row
	 * @throws SQLException
	 */
	void insertIntoRowSet(int rowIndex, Row row) throws SQLException;
	/**
	 * Inserts row into RowSet from object array.
	 * @param rowIndex
	 * @param objects
	 * @throws SQLException
	 */
	void insertIntoRowSet(int rowIndex, Object[] objects) throws SQLException;
	/**
	 * Replaces the row at rowIndex and returns descriptors of the columns affected.
	 */
	List<ColumnDescriptor> updateRowSet(int rowIndex, Row row) throws SQLException;
	/**
	 * Same as updateRowSet with a Row, taking the values as an array.
	 */
	List<ColumnDescriptor> updateRowSet(int rowIndex, Object[] objects) throws SQLException;

	/**
	 * Get row at index. Index starts with 0.
	 * @param rowIndex
	 * @return row at index
	 * @throws SQLException
	 */
	Row getRowAt(int rowIndex) throws SQLException;
	/**
	 * Get current row. 
	 * @return current row.
	 * @throws SQLException
	 */
	Row getCurrentRow() throws SQLException;
	/**
	 * Create new row for this row set.
	 * @return new row
	 */
	Row newRow();
	/**
	 * Return true if row set is empty..
	 * @return true if there is no rows
	 */
	boolean isEmpty();
	/**
	 * Get count of rows.
	 * @return row count
	 */
	int getRowCount();
	/**
	 * Return true if rowset is in read only mode.
	 * @return readOnly flag
	 */
	boolean isReadOnly();
	/**
	 * Set readOnly flag for rowset.
	 * @param readOnly
	 * @throws SQLException
	 */
	void setReadOnly(boolean readOnly) throws SQLException;
	/**
	 * Return true if rowset is in protected mode. Modifications of this rowset are
	 * not allowed with exception of add to rowset.
	 * @return protected flag
	 */
	boolean isProtected();
	/**
	 * Set rowset protection with specified key. 
	 * @param key
	 */
	void protect(String key) throws SQLException;
	/**
	 * Remove protection.
	 * @param key
	 * @throws SQLException
	 */
	void unprotect(String key) throws SQLException;
	/**
	 * Add listener for add/delete/update events
	 * @param listener
	 */
	void addRowSetListener(RowSetListener listener);
	/**
	 * Removes a listener added with addRowSetListener.
	 */
	void removeRowSetListener(RowSetListener listener);
	/**
	 * Select rows from rowset in range.
	 * @param fromRowIndex
	 * @param toRowIndex
	 * @return RowSet with selected rows
	 * @throws SQLException
	 */
	RowSet selectFromRowSet(int fromRowIndex, int toRowIndex) throws SQLException;
	/**
	 * Select rows from rowset with predicate [colIndexName] equals value. 
	 * @param colIndexName 
	 * @param value
	 * @return rowset with selected rows
	 * @throws SQLException
	 */
	RowSet selectFromRowSet(String colIndexName, Object value) throws SQLException;
	/**
	 * Returns this data as a RowSet.
	 */
	RowSet asRowSet() throws SQLException;
	
	/**
	 * Paging: the page size sets how many rows nextPage and previousPage move through.
	 */
	void setPageSize(int newPageSize) throws SQLException;
	int getPageSize() throws SQLException;
	/**
	 * Returns false when there is no further page.
	 */
	boolean nextPage() throws SQLException;
	boolean previousPage() throws SQLException;
}
