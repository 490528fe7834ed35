package com.alvitra.sdo.rowset;

import com.alvitra.Trace;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.sys.Null;
import com.alvitra.sdo.utils.SDOUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Keyed array of data rows sharing common metadata. <br>
 */
public class RowArray extends MetaDataProvider {
	protected RowMetaData rowArrayMetaData = null;

	/**
	 * Keys are row ids or key-column values; insertion order is kept, and this order drives MRU
	 * eviction.
	 */
	protected LinkedHashMap<Object, DataRow> rowArray = null;

	protected int rowId = 1;

	protected boolean cache = false;

	/**
	 * Constructor.
	 */
	public RowArray() {
	}

	/**
	 * Constructor.
	 * 
	 * @param metaData
	 *            array metadata.
	 */
	public RowArray(final RowMetaData metaData) {
		rowArrayMetaData = metaData;
		// This map evicts the eldest entry once capacity is exceeded when MRU mode is on.
		rowArray = new AdoptedLinkedHashMap<Object, DataRow>();
	}

	/**
	 * Return metadata of array.
	 * 
	 * @return RowMetaData metadata.
	 */
	public RowMetaData getMetaData() {
		return rowArrayMetaData.clone();
	}

	/**
	 * Implementation of method from MetaDataProvider
	 * 
	 * @return RowMetaData metadata
	 */
	@Override
	public RowMetaData getMeta() {
		return rowArrayMetaData;
	}

	/**
	 * Initializes row array from SQL resultset.
	 * 
	 * @param set
	 *            SQL resultset is used for initializing array.
	 * @exception SQLException
	 *                if error in connection occurred.
	 * @exception MetaDataException
	 *                if insufficient meta data features exists.
	 */
	public void init(final ResultSet set) throws SQLException, MetaDataException {
		rowArrayMetaData = new RowMetaData(set);
		rowArray = new AdoptedLinkedHashMap<Object, DataRow>();
	}

	/**
	 * Initializes row array from metadata.
	 * 
	 * @param metaData
	 *            array metadata.
	 * @throws RowArrayException
	 *             if row array has already been initialized
	 */
	public void init(final RowMetaData metaData) throws RowArrayException {
		if (rowArrayMetaData != null) {
			throw new RowArrayException("Illegal object state.  Meta data already initialized.");
		}
		rowArrayMetaData = metaData;
		rowArray = new AdoptedLinkedHashMap<Object, DataRow>();
	}

	/**
	 * Capacity of row array.
	 * 
	 * @return the capacity of this row array.
	 * @throws RowArrayException
	 *             if row array has not been initialized
	 */
	public int getCapacity() throws RowArrayException {
		if (rowArrayMetaData == null) {
			throw new RowArrayException("Illegal object state.  Meta data not initialized.");
		}
		return rowArrayMetaData.getCapacity();
	}

	/**
	 * Turns the MRU feature.
	 * 
	 * @param cache
	 *            if true turns on the Most Recently Used feature.
	 */
	public void setMRUEnabled(boolean cache) {
		this.cache = cache;
	}

	/**
	 * Returns Most Recently Used (MRU) feature state
	 * 
	 * @return true if the MRU feature is turned on.
	 */
	public boolean isMRUEnabled() {
		return cache;
	}

	/**
	 * Searches for row reference.
	 * 
	 * @param row
	 *            row reference.
	 * @return boolean true if found.
	 */
	public boolean containsRow(final DataRow row) {
		return rowArray.containsValue(row);
	}

	/**
	 * Creates a new data row.
	 * 
	 * @return DataRow empty row.
	 * @throws MetaDataException
	 *             -- if metadata has not been initialized or row array has not
	 *             been initialized
	 */
	public DataRow newRow() throws MetaDataException, RowException
	{
		if (rowArrayMetaData == null) {
			throw new RowArrayException
					("Illegal object state.  Meta data not initialized.");
		}

		assertState();
		// The new row is not added to the array; addRow must be called for it.
		Row row = new Row(this);
		// row id is enabled regardless of whether a key column is set
		if (rowArrayMetaData.isRowIdEnabled())
			row.enableRID();

		return row;
	}

	/**
	 * Adds row into row array.
	 * 
	 * @param row
	 *            data row.
	 * @throws RowArrayException
	 *             - if row array has not been initialized, capacity is exceeded
	 *             or key index is not specified
	 * @throws RowException
	 *             - if the row violates a key or null constraint
	 */
	public void addRow(final DataRow row) throws RowArrayException, RowException {
		assertState();
		// Check MRU feature state
		if (!cache) {
			// the feature is off
			int capacity = rowArrayMetaData.getCapacity();
			// checking array capacity
			if (capacity > 0 && size() == capacity) {
				throw new RowArrayException("Array capacity exceeded.");
			}
		}

		// 2. Getting key column's index
		final int[] keyColumnIndices = rowArrayMetaData.getKeyColumnsIndices();
		// Exactly one key index is required; -1 and -2 mean the key is a generated row id.
		if (keyColumnIndices == null || keyColumnIndices.length != 1) {
			throw new RowArrayException("Key column index is not specified.");
		}
		// 3. Checking duplication in array
		int idx;
		// Key values are compared with equals and hashCode, and a null key value is checked like
		// any other value.
		if ((idx = keyColumnIndices[0]) > 0 && rowArray.containsKey(row.getColumn(idx))) {
			// duplicate index
			throw new RowException(
					"Integrity constraint violation. Duplicate key value '" + row.getColumn(idx) + "' specified.");
		}

		// 4. Checking NULL constraints
		try {
			Iterator<ColumnDescriptor> cols = rowArrayMetaData.iterator();
			idx = 0;
			while (cols.hasNext()) {

				final ColumnDescriptor desc = cols.next();
				idx++;
				if (row.getColumn(idx) == null 
					|| row.getColumn(idx).getClass().equals(Null.class)) {
					// if row value is null:
					if (!desc.isNullable()) {
						throw new RowException(
								"Integrity constraint violation. Column '" + desc.getName()
										+ "' may not be null.");
					}
				} else if (row.getColumn(idx) instanceof Class && (!row.hasRowId() || (idx !=1))) {
					// column holds no data
					throw new RowException("No data for column '" + desc.getName() + "'.");
				}
			}
		} catch (MetaDataException e_meta) {
			throw new RowArrayException(e_meta.getMessage());
		}
		// 5. Adding row
		// 5.1. Getting key value associated with index column
		idx = keyColumnIndices[0];
		if (idx == -1) {
			// access by row_id
			int rid = getNextrowId();
			// For -1 the row id is used only as the map key and is not written into the row.
			rowArray.put(Integer.valueOf(rid), row);

		} else if (idx == -2) {
				int rid = getNextrowId();
				((Row) row).setRowId(rid);
			rowArray.put(Integer.valueOf(rid), row);
		} else {
			// put row with primary value as an index key
			rowArray.put(row.getColumn(idx), row);
		}
	}

	/**
	 * Is the given key exists in the array?
	 * 
	 * @return boolean true if exists
	 * @param key
	 *            of row
	 */
	public boolean existsKey(final Object key) throws RowArrayException {
		return rowArray.containsKey(key);
	}

	/**
	 * Removes row from row array by key value.
	 * 
	 * @throws RowArrayException
	 *             if key value does not exist in array.
	 */
	public void removeRowByKey(final Object key) throws RowArrayException {
		if (!rowArray.containsKey(key)) {
			throw new RowArrayException("Integrity constraint violation. Key value '" + key + "' does not exist.");
		}
		// removing row
		rowArray.remove(key);
	}

	/**
	 * Removes a row from array.
	 */
	public void removeRow() {
		Iterator rowKeys = rowArray.keySet().iterator();
		if (rowKeys.hasNext()) {
			// The row removed is the oldest one by insertion order.
			Object key = rowKeys.next();
			rowArray.remove(key);
		}
	}

	/**
	 * Gets row by value of index column.
	 * 
	 * @param key
	 *            value of index column.
	 * @return DataRow data row.
	 * @throws RowArrayException
	 *             if key value does not exist in array.
	 */
	public DataRow getRowByKey(final Object key) throws RowArrayException {
		if (!rowArray.containsKey(key)) {
			throw new RowArrayException("Integrity constraint violation. Key value '" + key + "' does not exist.");
		}
		// returning row
		return rowArray.get(key);
	}

	/**
	 * Returns index column name.
	 * 
	 * @throws MetaDataException
	 * @return String column name.
	 */
	public String getIndexColumnName() throws MetaDataException {
		if (rowArrayMetaData == null) {
			throw new RowArrayException("Illegal object state.  Meta data not initialized.");
		}
		int[] keyColumnIndices = rowArrayMetaData.getKeyColumnsIndices();
		if (keyColumnIndices == null || keyColumnIndices.length != 1) {
			throw new RowArrayException("Key column index is not specified.");
		}
		int realIndex = keyColumnIndices[0];
		if (realIndex == -1) {
			// access by row_id
			return null;
		} else if (realIndex == -2) {
			// access by row_id
			return "row_id";
		}
		return rowArrayMetaData.getColumnName(realIndex);
	}

	/**
	 * Returns true if row value index is supported.
	 * 
	 * @throws RowArrayException
	 *             if row array has not been initialized
	 * @return true if row value index is supported.
	 */
	public boolean hasKeyIndex() throws RowArrayException {
		if (rowArrayMetaData == null) {
			throw new RowArrayException("Illegal object state.  Meta data not initialized.");
		}
		int[] keyColumnIndices = rowArrayMetaData.getKeyColumnsIndices();
		if (keyColumnIndices != null && keyColumnIndices.length == 1) {
			// Only -1 means there is no key index; -2 counts as keyed by row_id.
			return keyColumnIndices[0] != -1;
		}
		return false;
	}

	/**
	 * Returns Iterator across the values set.
	 * 
	 * @return Iterator data row iterator.
	 */
	public Iterator<DataRow> iteratorByEntry() {
		return new ArrayList<DataRow>(rowArray.values()).iterator();
	}

	/**
	 * Returns Iterator across given row array (primary key sorted order).
	 * 
	 * @return Iterator data row iterator.
	 */
	public Iterator<DataRow> iteratorByKey() {
		// 1. Sorting row index
		Vector keyList = new Vector();
		for (Object key: rowArray.keySet()) {
			keyList.add(key);
		}
		// Keys must be mutually Comparable, or the sort throws ClassCastException.
		Collections.sort(keyList);
		// 2. Build array of rows
		Vector<DataRow> sortedRows = new Vector<DataRow>();
		for (Object key: keyList) {
			sortedRows.add(rowArray.get(key));
		}
		return sortedRows.iterator();
	}

	/**
	 * Returns size of row array.
	 * 
	 * @return int size of row array.
	 */
	public int size() {
		return rowArray.size();
	}

	/**
	 * Removes all data from array.
	 */
	public void clear() {
		rowArray.clear();
	}

	/**
	 * Returns next row id.
	 * 
	 * @return int row id.
	 */
	protected int getNextrowId() {
		// Ids start at 1 and are never reused after a row is removed.
		return rowId++;
	}

	/**
	 * Checks internal state of row array.
	 * 
	 * @exception RowArrayException
	 *                if internal error occurred.
	 */
	protected void assertState() throws RowArrayException {
		if (rowArray == null) {
			throw new RowArrayException("Illegal object state. Row Array not initialized.");
		}
	}

	/**
	 * Clones this object into a new instance
	 * 
	 * @return Cloned object
	 */
	@Override
	public RowArray clone()
	{
		try {
			RowArray result = (RowArray)super.clone();
			result.rowArrayMetaData = (rowArrayMetaData != null ? rowArrayMetaData.clone() : null);
			if (rowArray != null) {
				// A plain LinkedHashMap is used here, so the clone does not evict rows in MRU
				// mode.
				result.rowArray = new LinkedHashMap<Object, DataRow>();
				for (Map.Entry<Object, DataRow> entry : rowArray.entrySet()) {
					try {
						Row clonedRow = (Row) entry.getValue().clone();
						// The cloned rows read their metadata from the cloned array, not from the
						// original.
						clonedRow.provider = result;
						// Rows whose key fails to clone are logged and left out of the copy.
						result.rowArray.put(SDOUtils.clone(entry.getKey()), clonedRow);
					} catch (SDOException e) {
						Trace.logError(this, "RowArray row clone failed. " + e.getMessage());
					}
				}
			}
			return result;
		} catch (Throwable error) {
			// Checked exceptions from cloning are rethrown without wrapping, even though clone
			// declares none.
			throw sneakyThrow(error);
		}
    }
	
	/**
	 * This is an inner class, so it reads the enclosing array's current cache flag and capacity on
	 * every insertion.
	 */
	class AdoptedLinkedHashMap<T, X> extends LinkedHashMap<T, X> {
		@Override
		protected boolean removeEldestEntry(Map.Entry<T, X> eldest) {
			if (cache) {
				int capacity = rowArrayMetaData.getCapacity();
				// At most one eldest entry is dropped per put, so the size stays at capacity once
				// the array is full.
				if (capacity > 0 && size() > capacity) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Replaces the rows and makes this array their metadata provider.
	 * 
	 * @param rowArray
	 *            rows keyed by index value
	 */
	private void setRowArray(LinkedHashMap<Object, DataRow> rowArray) {
		if (rowArray != null) {
			for (Map.Entry<Object, DataRow> entry : rowArray.entrySet()) {
				if (entry.getValue() instanceof Row) {
					((Row) entry.getValue()).provider = this;
				}
			}
		}
		this.rowArray = new AdoptedLinkedHashMap<Object, DataRow>();
		// This throws NullPointerException if rowArray is null, even though the loop above allows
		// null.
		this.rowArray.putAll(rowArray);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original throwable propagates as it is; the return type
		// only lets callers write "throw".
		throw (T) thrown;
	}
}
