/*
 * Builds RowSets from JDBC ResultSets and converts single column values for transfer. createRowSet
 * either copies an existing RowSet or builds metadata and fills rows through
 * populateDataFromResultSet. That method passes each non-null value through convertValue and
 * records lob clients with their position in the row set. convertValue either keeps or wraps lobs
 * by size when withBlobs is set, or otherwise turns non-scalar values into placeholder text or a
 * serialized form chosen by the column type. convertValueInNotation performs the JSON or XML
 * serialization and falls back to the label. fetchSize, blobSize, withBlobs and notation are the
 * inherited settings that the builder-style setters fill in.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.cli.ds.collection.FacetsKeys;
import com.alvitra.cli.ds.collection.FacetsValues;
import com.alvitra.ds.jdbc.JDBCBlobClient;
import com.alvitra.ds.jdbc.JDBCResultSet;
import com.alvitra.ds.parser.expression.URL;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.types.FacetsUtils;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.FlobInfo;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.slex.SLSessionData;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Factory to RowSet creation from ResultSet.
 */
public class RowSetFactory extends AbstractRowSetFactory<RowSetFactory> {
	/**
	 * Create RowSet from ResultSet, copying its data into the newly created RowSet.
	 * @param resultSet is ResultSet with data and metadata
	 * @return RowSet
	 * @throws SQLException 
	 */
	public RowSet createRowSet(ResultSet resultSet) throws SQLException {
		// A source that is already a RowSet is copied through its constructor, and no value
		// conversion is applied.
		if (resultSet instanceof RowSet) {
			return new RowSet((RowSet)resultSet);
		} else {
			RowSet rowSet = new RowSet(createMetaData(resultSet));
			populateDataFromResultSet(rowSet, resultSet);
			// Rewinds after filling so that the caller's first next() lands on row one.
			rowSet.beforeFirst();
			return rowSet;
		}
	}
	/**
	 * Create RowMetaData from ResultSet.
	 * @param resultSet is ResultSet with metadata
	 * @return RowMetaData with data from ResultSet
	 * @throws SQLException
	 */
	public static RowMetaData createMetaData(ResultSet resultSet) throws SQLException {
		if (resultSet == null) {
			throw new IllegalArgumentException("ResultSet is null");
		}
		try {
			RowMetaData meta = new RowMetaData(resultSet);
			meta.setHash();
			return meta;
		} catch (MetaDataException error) {
			// A MetaDataException is rethrown as an SQLException carrying only its message.
			throw new SQLException(error.getMessage());
		}
	}
	public Object convertValue(Object value, ColumnDescriptor descriptor, boolean isSingle) throws SQLException {
		// With withBlobs set, only Blob and Clob values are examined and all other values return
		// unchanged, without the type switch. A blobSize of -1 means no limit, and a Clob's limit
		// is half of blobSize. With blobSize 1000, an 800-byte Blob is returned as is, while a
		// 600-character Clob is wrapped because 600 exceeds 500.
		if (withBlobs) {
			if (value instanceof Blob) {
				if (blobSize == -1 || ((Blob)value).length() <= blobSize ) {
					return value;
				} else {
					return new RowSetBlobClientImpl((Blob)value);
				}
			} else if (value instanceof Clob) {
				if (blobSize == -1 || ((Clob)value).length() <= (blobSize / 2)) {
					return value;
				} else {
					return new RowSetClobClientImpl((Clob)value);
				}
			}
		}
		else if ((value==null) || value instanceof String || TypeFactory.unwrapBoxer(value.getClass()).isPrimitive()) {
			return value;
		} else
		{
			switch (descriptor.getType()) {
			// Without withBlobs, lobs are replaced by placeholder text rather than transferred.
			case BLOB: case CLOB:
				if (value instanceof Blob) {
					value = "[ BLOB ]";
				} else if (value instanceof Clob) {
					value = "[ CLOB ]";
				}
				break;
			case FLOB:
				Long id = null;
				if (value instanceof FlobData) {
					id = ((FlobData)value).getId();
				} else if (value instanceof JDBCBlobClient && ((JDBCBlobClient)value).getBlob() != null) {
					id = ((JDBCBlobClient)value).getBlob().getId();
				}
				// The FLOB label includes the id when one can be found, e.g. "[ FLOB 42 ]", and
				// otherwise is "[ FLOB ]".
				value = "[ FLOB " + (id != null ? (id + " ") : "") + "]";
				break;
			case ARRAY:
				if (value instanceof Array) {
					value = ((Array)value).getArray();
				}
				// The whole array is serialized first. If that yields the placeholder (notation
				// none or a failed serialization), the raw array is restored and checked element
				// by element below.
				if (notation != SLSessionData.DataObjectNotation.none) {
					Object valueBkp = value;
					value = convertValueInNotation(value, "[ ARRAY ]");
					if ("[ ARRAY ]".equals(value)) { // conversion not happened
						value = valueBkp;
					}
				}
				if (value != null && value.getClass().isArray() && java.lang.reflect.Array.getLength(value) > 0) {
					String arrayElementClassName = null;
					for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
						Object arrayValue = java.lang.reflect.Array.get(value, i);
						// Null elements are skipped, and the first element that is not primitive,
						// a String or a Date names the label. For example, an array holding a
						// HashMap becomes "[ ARRAY : HashMap ]" under notation none, while an
						// array of Strings stays an array.
						if (arrayValue != null && !TypeFactory.isPrimitive(arrayValue.getClass()) && arrayValue.getClass() != String.class
								&& !(arrayValue instanceof Date)) {
							arrayElementClassName = arrayValue.getClass().getSimpleName();
							break;
						}
					}
					if (arrayElementClassName != null) { // non scalar elements
						value = convertValueInNotation(value, "[ ARRAY : " + arrayElementClassName + " ]");
					}
				}
				break;
			case EVENT:
				// value is non-null here because null was returned before the switch.
				value = convertValueInNotation(value, "[ EVENT : " + value.getClass().getSimpleName() + " ]");
				break;
			case FACETS:
				value = value instanceof Facets ? FacetsUtils.facetsToString((Facets)value) : value;
				break;
			case ASPECTS:
				value = value instanceof Aspects ? FacetsUtils.aspectsToString((Aspects)value) : value;
				break;
			case OTHER:
				// Check if the value is a RowSet, Row or an object type and notate it.
				if (value instanceof RowSet && isSingle) {
					value = updateRowSetFromSlang(value);
				} else if (value instanceof Row && isSingle) {
					value = updateRowFromSlang((Row)value);
				} else if(value.getClass().isEnum()) {
					value = value.toString();
				} else if (value instanceof FlobInfo || value.getClass() == FacetsKeys.class || value.getClass() == FacetsValues.class ||
						TypeFactory.isPrimitive(value.getClass()) || value.getClass() == Date.class) {
					// Nothing
				} else { 
					value = convertValueInNotation(value, "[ OBJECT : " + value.getClass().getSimpleName() + " ]");
				}
				break;
			case URL:
				if (value instanceof URL) {
					 value = ((URL)value).getLink();
				}
				break;
			case SQLTIMESTAMP:
				// Copies through getTime, so the result holds millisecond precision and any finer
				// nanoseconds are dropped.
				if (value instanceof Timestamp && 
						value.getClass() != Timestamp.class && 
						value.getClass().getSimpleName().equals("SybTimestamp")) {
					// convert the Sybase Timestamp class to java.sql.Timestamp
					value = new Timestamp(((Timestamp)value).getTime());
				}
				break;
			default:
				// Nothing
				break;
			}
		}
		return value;
	}

	private Object convertValueInNotation(Object value, String name) {
		return convertValueInNotation(value, name, this.notation);
	}
	public static Object convertValueInNotation(Object value, String name, SLSessionData.DataObjectNotation notation) {
		// Both JSON variants use the REST serializer, with pretty printing only for json_pretty. A
		// serialization failure is logged and the label is used instead. Notation none always
		// gives the label, and any other notation leaves the value unchanged.
		switch (notation) {
		case json:
		case json_pretty:
			{
				try {
					value = HTTPUtils.getJsonSerializerForRest().withPrettyPrint(notation == SLSessionData.DataObjectNotation.json_pretty).
							serialize(value);
				} catch (Exception exception) {
					Trace.logError(RowSetFactory.class, "Failed to serialize value. Cause: " + exception.getMessage());
					value = name;
				}
				break;
			}
		case xml:
			{
				try {
					value = HTTPUtils.getOrCreateXmlSerializer("XMLSerialzier$RowSetFactory").serialize(value);
				} catch (Exception exception) {
					Trace.logError(RowSetFactory.class, "Failed to serialize value. Cause: " + exception.getMessage());
					value = name;
				}
				break;
			}
		case none:
			value = name;
			break;
		default:
			//nothing
			break;
		
		}
		return value;
	}
	private void populateDataFromResultSet(RowSet rowSet, ResultSet resultSet) throws SQLException {
		if (resultSet == null) {
			throw new IllegalArgumentException("ResultSet is null.");
		}
		if (rowSet.getMeta() == null) {
			throw new IllegalArgumentException("Metadata is not yet initialized.");
		}
		RowMetaData meta = rowSet.getMeta();
		int columnCount = meta.getColumnCount();
		// next() is evaluated before the size test, so when fetchSize stops the loop the cursor
		// has already moved one row past the last row copied.
		while (resultSet.next() && (fetchSize <= 0 || rowSet.getRowCount() < fetchSize)) {
			Row row =  new Row(meta);
			try {
				for (int i = 1; i <= columnCount; i++) {
					Object value = resultSet.getObject(i);
					// Columns that read as SQL NULL are never set, so they keep whatever value the
					// new Row holds by default.
					if (!resultSet.wasNull()) {
						// we have to check if the cursor is on last row - this check may throw exception of not allowed
						boolean isLast = false;
						// isLast may be unsupported on forward-only sets, in which case it counts
						// as false. The single flag is true only for the first row when it is also
						// the last and the set has exactly one column, that is a one-cell result.
						try {isLast = resultSet.isLast();} catch (Exception e) {}
						value = convertValue(value, meta.getColumnDescriptor(i), isLast && rowSet.getRowCount() == 0 && columnCount == 1);
						if (withBlobs) {
							row.setColumn(i, value);
						} else {
							row.setRawColumn(i, value);
						}
						if (value instanceof AbstractRowSetLobClient) {
							// getRowCount is read before addToRowSet, so it equals the zero-based
							// index this row is about to take.
							rowSet.addRowSetLob(new RowSetLobHolder((AbstractRowSetLobClient)value, rowSet.getRowCount(), i));
						}
					}
				}
			} catch (RowException error) {
				throw new SQLException(error);
			}
			rowSet.addToRowSet(row);
		}
		// The parser statement of a JDBCResultSet result is carried over to the new row set.
		if (resultSet instanceof JDBCResultSet) {
			Result result = ((JDBCResultSet)resultSet).result;
			if (result != null && result.statement != null) {
				rowSet.setParserStatement(result.statement);
			}
		}
	}
	public static Object updateRowSetFromSlang(Object value) {
		if (!(value instanceof RowSet)) {
			return value;
		}
		try {
			RowSet rowSet = (RowSet)value;
			// The source's cursor is rewound and then left after its last row. Every column is
			// copied as toString text. If anything throws, the original value is returned instead.
			rowSet.beforeFirst();
			RowSet newRowSet= new RowSet(rowSet.getRowMetaData());
			while (rowSet.next()) {
				Row row = rowSet.getCurrentRow();
				Row newRow = newRowSet.newRow();
				newRowSet.addToRowSet(RowSetFactory.updateRowFromSlang(row, newRow));
			}
			value = newRowSet;
		} catch (Exception e) {
			// nothing.
		}
		return value;
	}

	private static Row updateRowFromSlang(Row row, Row newRow) throws SQLException, RowException {
		for (int index=1; index <= row.getColumnCount(); index++) {
			Object v = row.getColumn(index);
			// Null columns stay null and are not turned into text.
			if (v != null) {
				v = v.toString();
			}
			newRow.setColumn(index, v);
		}
		return newRow;
	}

	private static Row updateRowFromSlang(Row row) {
		Row newRow = new Row(row.getMetaData());
		try {
			return updateRowFromSlang(row, newRow);
		} catch (Exception exception) {
			Trace.logError(SqlUtils.class, "Converting Row values failed. Cause: " + exception.getMessage());
			return row;
		}
	}
}
