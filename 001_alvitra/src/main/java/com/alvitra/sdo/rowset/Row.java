package com.alvitra.sdo.rowset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.lib.utils.ArrayIterator;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.utils.SDOUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Iterator;

/**
 * Implementation of SDO DataRow interface.
 */
public class Row extends MetaDataProvider implements DataRow
{
	protected RowMetaData meta = null;
	protected Object[] data = null;
	protected boolean hasRID = false;
	@JsonIgnore
	protected MetaDataProvider provider = null;

	/**
	 * Constructor
	 * 
	 * @param meta
	 *            meta data
	 * @param values
	 *            data row values
	 * @exception RowException
	 *                if data values array is not given or has a different size
	 *                than metadata
	 */
	public Row(RowMetaData meta, Object[] values) throws RowException
	{
		if (values == null)
			throw new RowException
				("Illegal row state, Row Object not initialized.");
		if (meta.getColumnCount() != values.length)
			throw new RowException("Column count does not match value array size.");
		// The row keeps its own copy of the metadata with capacity 1, so later changes to the
		// caller's metadata do not reach this row.
		this.meta = meta.clone();
		this.meta.setHash();
		this.meta.setCapacity(1);
		data = values;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param descriptor meta data
	 */
	public Row(final RowMetaData descriptor)
	{
		meta = descriptor.clone();
		meta.setHash();
		meta.setCapacity(1);
		data = new Object[descriptor.getColumnCount()];
	}

	/**
	 * Constructor.Creates empty data row based on metadata of array
	 * 
	 * @param provider array to owns this row
	 */
	Row(MetaDataProvider provider)
	{
		// A row created this way stores no metadata of its own; getMeta reads it from the owning
		// array each time.
		this.provider = provider;
		data = new Object[getMeta().getColumnCount()];
	}
	
	/**
	 * Constructor.
	 * 
	 * @param result current record pointed by result set is used for
	 *            initializing data
	 * @exception SecurityViolationException
	 *                if insufficient privilege exists
	 * @exception SQLException
	 *                if error in connection occurred
	 * @exception MetaDataException
	 *                if column type is not supported
	 * @exception RowException
	 *                if data row error occurred
	 */
	public Row(ResultSet result) throws SecurityViolationException,
			SQLException, MetaDataException, RowException
	{
		meta = new RowMetaData(result);
		meta.setHash();
		
		data = new Object[result.getMetaData().getColumnCount()];

		for(int i = 0;i < data.length;i++)
		{
			Object value = result.getObject(i + 1);
			// SQL NULL values are skipped, so the slot stays null and the nullability check in
			// doSetColumn is not applied while loading.
			if (value != null)
				setColumn(i + 1,value);
		}
	}

	/**
	 * Return meta data of the row
	 * 
	 * @return RowMetaData meta data
	 */
	@Override
	public RowMetaData getMeta()
	{
		// A row owned by an array always follows the array's current metadata instead of its own
		// copy.
		if (provider == null)
			return meta;
		else
			return provider.getMeta();
	}

	/**
	 * Return meta data of the row
	 * 
	 * @return RowMetaData meta data
	 */
	@Override
	public RowMetaData getMetaData()
	{
		return getMeta().clone();
	}

	/**
	 * Set Raw Data
	 * 
	 * @param data array
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public void setRawData(Object[] data) throws RowException
	{
		if(data == null)
			throw new RowException("Invalid data provided. Should be not null.");
		if (data.length != getMeta().getColumnCount())
			throw new RowException("Columns count mismatch. Expected " + getMeta().getColumnCount() + ", but provided " + data.length + ".");
		// The array is stored by reference without conversion or null checks, so the caller's
		// later changes show up in this row.
		this.data = data;
	}

	/**
	 * Set column
	 * 
	 * @param index
	 *            column index
	 * @param value
	 *            can be String, Object, BigDecimal, Long, Integer, Short, Double, Float, Date,
	 *            Time, Timestamp
	 * @exception RowException
	 *                if data row error occurred
	 */
	public void setRawColumn(int index, Object value) throws RowException
	{
		// Indices are 1-based: valid values run from 1 to data.length inclusive.
		if (index > data.length || index <= 0)
			throw new RowException("Column index " + index + " is out of range.");
		// No type conversion or nullability check is done here, unlike setColumn.
		data[index - 1] = value;
	}
	
	/**
	 * Return Raw Data
	 * 
	 * @return Object[] array
	 */
	@Override
	public Object[] getRawData()
	{
		return data;
	}

	/**
	 * Set column
	 * 
	 * @param index
	 *            column index
	 * @param value
	 *            can be String, Object, BigDecimal, Long, Integer, Short, Double, Float, Date,
	 *            Time, Timestamp
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public void setColumn(int index, Object value) throws RowException
	{
		if (index > data.length || index <= 0)
			throw new RowException("Column index " + index + " is out of range.");
		
		doSetColumn(index, value);		
	}

	/**
	 * Set column
	 * 
	 * @param columnName
	 *            column name
	 * @param value
	 *            can be String, Object, BigDecimal, Long, Integer, Short, Double, Float, Date,
	 *            Time, Timestamp
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public void setColumn(String columnName, Object value) throws RowException
	{
		int index = findColumn(columnName);

		if (index == -1)
			throw new RowException("Undefined column '" + columnName + "'.");
		
		doSetColumn(index, value);
	}
	
	/**
	 * Actual implementation of setColumn method.
	 * 
	 * @param index index of column
	 * @param value value of column
	 * @throws RowException if sdo exception occurred during setting column value
	 */
	protected void doSetColumn(final int index, final Object value) throws RowException {
		if (value == null) {
			// A null value is rejected for a column that is not nullable, and the stored value is
			// left as it was.
			if (getMeta().getColumnDescriptor(index).isNullable())
				data[index - 1] = null;
			else
				throw new RowException
						("Column " + index + " does not allow NULL values.");
		} else
			data[index - 1] = convertValue(index, value);
	}
	
	/**
	 * Try to convert value to expected type (if possible).
	 * 
	 * @param index index of column
	 * @param value value of column
	 * @throws RowException if value can not be converted
	 */
	private Object convertValue(final int index, final Object value) throws RowException {
		try {
			final ColumnDescriptor columnDescriptor = getMeta().getColumnDescriptor(index);
			final Class columnTypeClass = columnDescriptor.getTypeClass();
			final SQLType columnType = columnDescriptor.getType();
			try {
				// An exact class match is returned unchanged before any numeric range check runs.
				if (columnTypeClass.equals(value.getClass())) {
					return value;
				} else if (((columnType == SQLType.TINYINT)
						|| (columnType == SQLType.SMALLINT)
						|| (columnType == SQLType.INTEGER))
						&&
						(((Number)value).longValue() <= Integer.MAX_VALUE)) {
					return ((Number) value).intValue();
				} else if ((columnType == SQLType.BIGINT)
						&&
						(new BigInteger(value.toString(), 10).
								compareTo(BigInteger.valueOf(Long.MAX_VALUE))
								<= 0)) {
					return ((Number) value).longValue();
				} else if (((columnType == SQLType.REAL)
						|| (columnType == SQLType.FLOAT)) &&
						(((Number)value).doubleValue() <= Float.MAX_VALUE)) {
					return ((Number) value).floatValue();
				} else if (columnType == SQLType.SQLTIMESTAMP) {
					if (value instanceof TimestampData) {
						return value;
					}
					// Any other value is converted through its string form, which must use the
					// JDBC timestamp escape format; otherwise the IllegalArgumentException becomes
					// a RowException below.
					return Timestamp.valueOf(value.toString());
				} else if (columnType == SQLType.SQLDATE) {
					if (value instanceof TimestampData) {
						return value;
					}
					// The string must use the yyyy-mm-dd format, or the IllegalArgumentException
					// is reported as a conversion failure.
					return Date.valueOf(value.toString());
				} else if (columnType == SQLType.SQLTIME) {
					if (value instanceof TimeData) {
						return value;
					}
					// The string must use the hh:mm:ss format.
					return Time.valueOf(value.toString());
				} else if (columnTypeClass.isAssignableFrom(value.getClass())) {
					return value;
				} else if (columnTypeClass.equals(BigDecimal.class)
						&& value instanceof Number) {
					if (value instanceof Double) {
						return BigDecimal.valueOf(((Number)value).doubleValue());
					} else if (value instanceof Float) {
						return BigDecimal.valueOf(((Number)value).floatValue());
					}
					// Any other Number is reduced to a long, so a fractional BigDecimal-like type
					// loses its fraction.
					return BigDecimal.valueOf(((Number)value).longValue());
				} else if (columnTypeClass.equals(String.class) && value.getClass().isEnum()) {
					return ((Enum)value).name();
				} else if (columnTypeClass.equals(String.class)
						&& value.getClass().equals(char[].class)) {
					return new String((char[])value);
				} else if (columnTypeClass.equals(String.class)
						&& value.getClass().equals(RowSetClobClientImpl.class)) {
					return value;
				} else if (columnTypeClass.equals(String.class)
						&& Clob.class.isAssignableFrom(value.getClass())) {
					// The whole CLOB is read into memory; its length is cast to int, so a length
					// above Integer.MAX_VALUE does not fit.
					return ((Clob)value).getSubString(1, (int) ((Clob)value).length());
				} else if (columnTypeClass.equals(byte[].class)
						&& value.getClass().equals(BinaryData.class)) {
					return ((BinaryData)value).getBytes(null, 0L, (int) ((BinaryData)value).length(null));
				} else if (columnTypeClass.equals(byte[].class)
						&& value.getClass().equals(RowSetBlobClientImpl.class)) {
					return value;
				} else if (columnTypeClass.equals(byte[].class)
						&& Blob.class.isAssignableFrom(value.getClass())) {
					// The whole BLOB is read into memory, with the same int cast on its length.
					return ((Blob)value).getBytes(1, (int) ((Blob)value).length());
				} else if (columnType == SQLType.FLOB
						&& value instanceof String) {
					return value;
				} else if (columnTypeClass.equals(Object[].class)
						&& Array.class.isAssignableFrom(value.getClass())) {
					return ((Array)value).getArray();
				} else if (columnType == SQLType.BIT
						&& value.getClass().equals(Boolean.class)) {
					return value;
				} else if (columnTypeClass.equals(String.class)) {
					return value != null ? value.toString() : value;
				} else if ((columnTypeClass == Facets.class
							|| columnTypeClass == Aspects.class)
						&& value instanceof String) {
					return value;
				}
				throw new RowException(
						"Incompatible data type '" + value.getClass().getName()
						+ "', expected '" + columnTypeClass.getName()
						+ "', value : " + value);
			} catch (IllegalArgumentException e) {
				throw new RowException(
						"Cannot convert value of class "
						+ value.getClass().getName() + " '" + value.toString()
						+ "' to '" + columnTypeClass.getName() + "'.");
			}
		} catch (SQLException ex) {
			throw new RowException(ex);
		}
	}


	/**
	 * Return requested column
	 * 
	 * @param index
	 *            column index
	 * @return Object value
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public Object getColumn(int index) throws RowException
	{
		if (index > data.length || index <= 0)
			throw new RowException("Column index " + index + " is out of range.");
		
		// No conversion is applied on read; the value is returned as it was stored.
		return data[index - 1];
	}

	/**
	 * Return requested column
	 * 
	 * @param columnName
	 *            column name
	 * @return Object value
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public Object getColumn(String columnName) throws RowException
	{
		int index = findColumn(columnName);

		if (index == -1)
			throw new RowException("Undefined column '" + columnName + "'.");
		
		return data[index - 1];
	}
	
	/**
	 * Return index of column with given name
	 * 
	 * @return column index, starting from 1, -1 if not found
	 */
	@Override
	public int findColumn(String columnName)
			throws RowException
	{
		int index = 0;		
		// The lookup is a linear, case-sensitive scan; with duplicate names the first match wins.
		for(String column : getMeta().getColumnNames())
		{
			index++;
			if(column.equals(columnName))
				return index;
		}
		return -1;
	}	
	
	/**
	 * Return Java class of column value
	 * 
	 * @param columnName
	 *            column name
	 * @return Class of column value
	 * @exception RowException
	 *                if data row error occurred
	 */
	public Class<?> getColumnClass(String columnName) throws RowException
	{
		try
		{
			return getMeta().getColumnTypeClass(columnName);
		}
		catch(MetaDataException x)
		{
			throw new RowException(x.getMessage());
		}
	}
	
	/**
	 * Return Java class of column value
	 * 
	 * @param index
	 *            column index
	 * @return Class of column value
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public Class<?> getColumnClass(int index) throws RowException
	{
		try
		{
			return getMeta().getColumnTypeClass(index);
		}
		catch(MetaDataException x)
		{
			throw new RowException(x.getMessage());
		}
	}
	
	/**
	 * Return SQL type of column value
	 * 
	 * @param columnName
	 *            column name
	 * @return SQL type of column value
	 * @exception RowException
	 *                if data row error occurred
	 */
	public int getColumnSQLType(String columnName) throws RowException
	{
		try
		{
			return getMeta().getColumnSQLType(columnName);
		}
		catch(MetaDataException x)
		{
			throw new RowException(x.getMessage());
		}
	}

	/**
	 * Clear all columns
	 */
	@Override
	public void clear()
	{
		if (data != null) {
		for (int i = 0; i < data.length; i++)
				data[i] = null;
		}
	}

	/**
	 * Compare data to "null" literal
	 * 
	 * @param index
	 *            column
	 * @return true if specified column is comparable to "null" literal
	 * @exception RowException
	 *                if data row error occurred or index is out of range
	 */
	@Override
	public boolean isColumnNull(int index) throws RowException
	{
		if (data == null)
			throw new RowException
				("Illegal row state, Row Object not initialized.");
		if (index <= 0 || index > data.length)
			throw new RowException("Column index " + index + " is out of range.");
		
		return data[index - 1] == null ? true : false;
	}
	
	/**
	 * Compare data to "null" literal
	 * 
	 * @param columnName
	 *            column name
	 * @return true if specified column is comparable to "null" literal
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public boolean isColumnNull(String columnName) throws RowException
	{
		int colIndex = findColumn(columnName);
		// An unknown name gives -1, which results in the out-of-range exception rather than an
		// undefined-column message.
		return isColumnNull(colIndex);
	}

	/**
	 * Return column count
	 * 
	 * @return int column count
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public int getColumnCount() throws RowException
	{
		return getMeta().getColumnCount();
	}
	
	/**
	 * Return SQL type of column value
	 * 
	 * @param index
	 *            column index
	 * @return SQL type of column value
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public int getColumnSQLType(int index) throws RowException
	{
		try
		{
			return getMeta().getColumnSQLType(index);
		}
		catch(MetaDataException x)
		{
			throw new RowException(x.getMessage());
		}
	}	

	/**
	 * Does this row contain row id?
	 * 
	 * @return boolean true if do
	 * @exception RowException
	 *                if data row error occurred
	 */
	@Override
	public boolean hasRowId() throws RowException
	{
		return hasRID;
	}
	
	/**
	 * Gives iterator's reference by column values.
	 * 
	 * @return Iterator reference
	 */
	@Override
	public Iterator<Object> iterator()
	{
		if (data != null) {
			return new ArrayIterator<Object>(data);
		} else {
			// A row without data returns null here, not an empty iterator.
			return null;
		}
	}

	/**
	 * Set column to null if the column is nullable.
	 * 
	 * @param index
	 *            column
	 * @exception RowException
	 *                if data row index is out of range
	 */
	@Override
	public void setColumnNull(int index) throws RowException
	{
		if (index > 0 && index <= data.length) {
			// A non-nullable column keeps its current value, and no exception is thrown.
			if (getMeta().getColumnDescriptor(index).isNullable())
				data[index - 1] = null;
		} else
			throw new RowException("Column index " + index + " is out of range.");
	}

	/**
	 * Enable row id
	 */
	protected void enableRID()
	{
		hasRID = true;		
	}

	/**
	 * Set row id
	 * 
	 * @param rid
	 *            row id
	 */
	protected void setRowId(int rid)
	{
		// The row id always goes into the first column, so metadata with row ids enabled must
		// reserve column 1 for it.
		data[0] = rid;
	}

	/**
	 * Clones this object into a new instance
	 * 
	 * @return Cloned object
	 */
	@Override
	public Row clone()
	{
		Row result = (Row)super.clone();
		// Elements deep cloning
		if (data != null) {
			result.data = new Object[data.length];
			for (int i = 0; i < data.length; ++i) {
				try {
					// Elements that fail to clone are logged and left null in the copy instead of
					// aborting the clone.
					result.data[i] = SDOUtils.clone(data[i]);
				} catch (SDOException e) {
					Trace.logError(this, "Row element clone failed. " + e.getMessage());
				}
			}
		}
		if (meta != null) {
			// Only the row's own metadata is copied; the provider reference is still shared with
			// the original.
			result.meta = meta.clone();
		}
		return result;
	}	
}
