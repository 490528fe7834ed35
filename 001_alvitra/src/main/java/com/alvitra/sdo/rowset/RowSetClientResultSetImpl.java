/*
 * Wraps a live JDBC ResultSet so a remote client can page through it and reach its large objects
 * by id. The constructor builds a RowSetProxy over the result set and a temporary RowSet. It
 * registers that row set's lob clients in a local AccessibleObjectsCache and then has the row set
 * swap them for proxies. fetchRows positions the cursor, converts each column through a
 * RowSetFactory and registers any new lob clients in the same cache, which is where
 * invokeRowSetBlobMethod and castToRowSetClobProxy later look them up by id. close releases the
 * result set, every added closeable and the cache.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.dii.AccessibleObjectsCache;
import com.alvitra.sef.dii.AccessibleObjectsCacheException;
import com.alvitra.slex.SLSessionData;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Client proxy implementation for ResultSet data. It implements only basic methods.
 */
public class RowSetClientResultSetImpl implements RowSetClient {
	
	private ResultSet resultSet;
	private RowSetProxy proxy;
	private boolean isScrollable;
	private List<AutoCloseable> closeables = new ArrayList<AutoCloseable>();
	private boolean withBlobs;
	private int blobSize;
	private SLSessionData.DataObjectNotation notation;
	private RowMetaData meta;
	
	private AccessibleObjectsCache cache = new AccessibleObjectsCache();
	
	RowSetClientResultSetImpl(ResultSet resultSet, RowSet rowSetTmp, boolean withBlobs, int blobSize, SLSessionData.DataObjectNotation notation) throws SQLException {
		this.resultSet = resultSet;
		this.proxy = new RowSetProxy(resultSet, rowSetTmp);
		this.isScrollable = proxy.isScrollable();
		this.withBlobs = withBlobs;
		this.blobSize = blobSize;
		this.notation = notation;
		this.meta = proxy.meta;
		
		// The lob clients are put into the cache before the row set replaces its references with
		// proxies, so the cache holds the objects that later remote calls by id must reach.
		for (RowSetLobHolder holder : rowSetTmp.getRowSetLobHolders().values()) {
			cache.putAccessibleObject(holder.getLob().getId(), holder.getLob());
		}
		rowSetTmp.replaceRowSetLobsWithProxies();
	}
	/**
	 * The proxy can be handed out only once; the field is cleared, so a second call returns null.
	 */
	public AccessibleObjectProxy getProxy() {
		AccessibleObjectProxy tmp = this.proxy;
		this.proxy = null;
		return tmp;
	}
	public void addCloseableObject(AutoCloseable object) {
		this.closeables.add(object);
	}

	/**
	 * Failures are swallowed one by one so that a failing close on the result set or on one
	 * closeable does not stop the rest or the cache cleanup.
	 */
	public void close() throws IOException {
		if (resultSet != null) try {resultSet.close();} catch (SQLException e) {}
		
		for (AutoCloseable c : closeables) {
			try {c.close();} catch (Exception e) {}
		}
		this.cache.clearAndCloseAll();
	}

	public boolean isAfterLast() throws SQLException {
		return resultSet.isAfterLast();
	}

	public boolean isLast() throws SQLException {
		return resultSet.isLast();
	}

	public boolean last() throws SQLException {
		return resultSet.last();
	}

	public int getRow() throws SQLException {
		return resultSet.getRow();
	}

	/**
	 * Callers pass a zero-based row index while JDBC rows start at 1, so row 0 maps to
	 * absolute(1).
	 */
	public boolean absolute(int row) throws SQLException {
		return resultSet.absolute(row + 1);
	}
	public Object[][] fetchRows(int offset, int fetchSize) throws SQLException {
		// On a scrollable set a non-negative offset is zero-based and becomes 1-based (offset 4
		// moves to row 5). A negative offset is passed through unchanged, so JDBC counts it from
		// the end.
		if (this.isScrollable) {
			if (offset >= 0) {
				offset++;
			}
			if (!resultSet.absolute(offset)) {
				throw new SQLException("Failed to set cursor position to " + offset);
			}
		} else {
			// On a forward-only set the cursor can only move ahead. After an earlier fetch the
			// trailing next() leaves it on the 1-based row offset+1. For example, after rows 1 to
			// 10 the cursor sits on row 11, and a fetch with offset 10 passes the check below.
			while (offset > resultSet.getRow() && !resultSet.isAfterLast()) {
				resultSet.next();
			}
			if (offset != resultSet.getRow() - 1 && resultSet.getRow() != 0 && !resultSet.isAfterLast()) {
				throw new SQLException("Wrong offset passed to forward only ResultSet, offset: " + offset + 
						", rowNum: " + resultSet.getRow());
			}
		}
		// When the cursor is past the last row, an empty array is returned.
		if (resultSet.isAfterLast()) {
			return new Object[0][];
		}
		Object[][] result;
		// A fetchSize of zero or less means no limit; the array starts with one slot and grows by
		// doubling.
		if (fetchSize > 0) {
			result = new Object[fetchSize][];
		} else {
			result = new Object[1][];
		}
		RowSetFactory rowSetFactory = new RowSetFactory()
				.setFetchSize(fetchSize)
				.setBlobSize(this.blobSize)
				.setWithBlobs(this.withBlobs)
				.setNotation(this.notation);
		int index = 0;
		// The current row is read before next() is called, so the cursor ends one row past the
		// last row copied, ready for the following fetch.
		do {
			if (index >= result.length) {
				result = Arrays.copyOf(result, result.length * 2);
			}
			result[index] = new Object[resultSet.getMetaData().getColumnCount()];
			Object[] row = result[index];
			for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++) {
				row[i] = rowSetFactory.convertValue(resultSet.getObject(i+1), meta.getColumnDescriptor(i+1), false);
				
				// Oversized lobs come back from convertValue as lob clients and are cached under
				// their id, and the client receives only a proxy. Lobs within the size limit stay
				// plain Blob or Clob values and are read fully into a byte[] or String here.
				if (row[i] instanceof AbstractRowSetLobClient) {
					AbstractRowSetLobClient lob = (AbstractRowSetLobClient)row[i];
					cache.putAccessibleObject(lob.getId(), lob);
					row[i] = lob.getProxy();
				} else if (row[i] instanceof Blob) {
					row[i] = ((Blob)row[i]).getBytes(1, (int)((Blob)row[i]).length());
				} else if (row[i] instanceof Clob) {
					row[i] = ((Clob)row[i]).getSubString(1, (int)((Clob)row[i]).length());
				}
			}
			index++;
		} while (resultSet.next() && (fetchSize <= 0 || index < fetchSize));
		
		// Trims the unused slots, e.g. a 10-slot array holding 4 rows becomes length 4.
		if (index < result.length) {
			result = Arrays.copyOf(result, index);
		}
		return result;
	}

	/**
	 * The cached object must be a RowSetBlobClientImpl. Its clob adapter replaces it under the
	 * same id, and a proxy for the adapter is returned.
	 */
	public RowSetClobProxy castToRowSetClobProxy(long id) throws SQLException {
		AccessibleObject accessibleObject = cache.getAccessibleObject(id);
		if (accessibleObject == null) {
			throw new SQLException("Unable to find callable object for id '" + id + "'.");
		}
		accessibleObject = ((RowSetBlobClientImpl)accessibleObject).getClobAdapter();
		cache.removeAccessibleObject(id);
		return (RowSetClobProxy)cache.putAndConvertToProxy(accessibleObject);
	}
	public Object invokeRowSetBlobMethod(long id, String methodName, Object[] params) throws SQLException {
		try {
			// Any AccessibleObjectsCacheException is turned into an SQLException that keeps its
			// message and cause.
			return cache.invoke(new SLDataspaceCall(id, methodName, params));
		} catch (AccessibleObjectsCacheException exception) {
		    throw new SQLException(exception.getMessage(), exception.getCause());
		}
	}

}
