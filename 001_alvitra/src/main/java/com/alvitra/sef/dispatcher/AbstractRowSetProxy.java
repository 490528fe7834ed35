/*
 * Row set whose calls are forwarded to a remote accessible object. The object id and accessor are
 * kept in one AbstractAccessibleObjectProxy helper, and subclasses implement every cursor and
 * fetch method, using invokeMethod, invokeMethodWithReturn or invokeRequest to reach the remote
 * side. When the helper throws InvocationTargetException, the error is logged and rethrown as
 * SQLException, so callers see JDBC-style errors.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

public abstract class AbstractRowSetProxy extends RowSet implements AccessibleObjectProxy<AccessibleObjectComponent>
{
	/**
	 * One helper per row set holds the id and accessor that the proxy methods below pass through
	 * to.
	 */
	protected final AbstractAccessibleObjectProxy proxyHelper = new AbstractAccessibleObjectProxy();

	@Override
	public long getId()
	{
		return proxyHelper.getId();
	}

	@Override
	public void setId(long id)
	{
		proxyHelper.setId(id);
	}

	@Override
	public void setAccessor(AccessibleObjectComponent accessor)
	{
		proxyHelper.setAccessor(accessor);
	}

	protected void invokeMethod(String methodName, Object... parameters) throws SQLException
	{
		try
		{
			proxyHelper.invokeMethod(methodName, parameters);
		}
		catch (InvocationTargetException e)
		{
			// Uses the target exception's cause chain with repeated causes merged, or the
			// wrapper's own message when there is no target; only this text goes into the
			// SQLException, which has no cause set.
			String msg = "Failed to invoke method '" + methodName + "'. Cause: " +
						(e.getTargetException() != null ? Utils.formatExceptionWithUnrepeatedCauses(e.getTargetException()) : e.getMessage());
			Trace.logError(this, msg);
			throw new SQLException(msg);
		}
	}
	
	protected Object invokeMethodWithReturn(String methodName, Object... parameters) throws SQLException
	{
		try
		{
			return proxyHelper.invokeMethodWithReturn(methodName, parameters);
		}
		catch (InvocationTargetException e)
		{
			// Handled exactly like invokeMethod, except that the remote method's return value is
			// passed back on success.
			String msg = "Failed to invoke method '" + methodName + "'. Cause: " +
						(e.getTargetException() != null ? Utils.formatExceptionWithUnrepeatedCauses(e.getTargetException()) : e.getMessage());
			Trace.logError(this, msg);
			throw new SQLException(msg);
		}
	}
	
	/**
	 * Unlike the two methods above, this one passes the helper's SLResponse back unchanged, with
	 * no error translation.
	 */
	protected SLResponse invokeRequest(String eventId, Object wrapper)
	{
		return proxyHelper.invokeRequest(eventId, wrapper);
	}
	
	/**
	 * The cursor methods are declared abstract again so that every concrete proxy must supply its
	 * own remote-backed version.
	 */
	@Override
	public abstract boolean absolute(int row) throws SQLException;

	@Override
	public abstract void afterLast() throws SQLException;

	@Override
	public abstract void beforeFirst() throws SQLException;

	@Override
	public abstract boolean first() throws SQLException;

	@Override
	public abstract boolean isAfterLast() throws SQLException;

	@Override
	public abstract boolean isBeforeFirst();

	@Override
	public abstract boolean isFirst();

	@Override
	public abstract boolean isLast() throws SQLException;

	@Override
	public abstract boolean last() throws SQLException;

	@Override
	public abstract boolean next() throws SQLException;

	@Override
	public abstract boolean previous() throws SQLException;

	@Override
	public abstract boolean relative(int rows) throws SQLException;

	@Override
	public abstract int getRow() throws SQLException;

	@Override
	public abstract void close();

	@Override
	public abstract boolean isClosed();

	@Override
	public abstract Row getCurrentRow() throws SQLException;

	@Override
	public abstract int getFetchSize() throws SQLException;

	@Override
	public abstract void setFetchSize(int fetchSize) throws SQLException;
}
