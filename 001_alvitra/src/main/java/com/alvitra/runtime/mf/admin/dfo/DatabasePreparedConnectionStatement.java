/*
 * Wraps a driver PreparedStatement for a logical connection and forwards every PreparedStatement
 * method to it unchanged. Each forwarded call holds the connection's shared mutex while it runs.
 * Because all statements made through the same connection lock that one object, their calls to the
 * driver run one at a time rather than overlapping. The inherited conn and stat fields carry the
 * connection and the wrapped statement, and each method casts stat back to PreparedStatement to
 * reach the prepared-only operations. Arguments, return values and SQLExceptions pass through
 * untouched.
 */
package com.alvitra.runtime.mf.admin.dfo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Prepared statement for logical connection that sync on the objects mutex while making I/O calls
 * to the database.
 * 
 */
public class DatabasePreparedConnectionStatement extends DatabaseConnectionStatement implements PreparedStatement {

	/**
	 * Constructor for DatabasePreparedConnectionStatement.
	 * 
	 * @param conn
	 * @param stat
	 */
	protected DatabasePreparedConnectionStatement(DatabaseConnectionImpl conn, PreparedStatement stat) throws SQLException {
		// Each method below casts stat to PreparedStatement, and that cast holds as long as stat
		// is the prepared statement passed in here.
		super(conn, stat);
	}

	@Override
	public void addBatch() throws SQLException {
		// The lock covers this one call only, so a sequence such as setting parameters and then
		// calling addBatch is not atomic. Two threads sharing this statement can interleave their
		// setters between calls and batch a mixed parameter set.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).addBatch();
		}
	}

	@Override
	public void clearParameters() throws SQLException {
		// Clearing runs under the same lock as the setters, so it cannot overlap a setter, but it
		// can still fall between another thread's setter calls.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).clearParameters();
		}
	}

	@Override
	public boolean execute() throws SQLException {
		// Leaving the synchronized block through an SQLException still releases the mutex, so a
		// failed execution does not block other statements on the connection.
		synchronized (conn.mutex) {
			// Per JDBC, true means the first result is a ResultSet, and false means an update
			// count or no result.
			return ((PreparedStatement) stat).execute();
		}
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		synchronized (conn.mutex) {
			// The ResultSet is handed back as the driver returned it, and this class adds no
			// locking to later calls on it such as next or getString.
			return ((PreparedStatement) stat).executeQuery();
		}
	}

	@Override
	public int executeUpdate() throws SQLException {
		synchronized (conn.mutex) {
			// Per JDBC, this returns the driver's affected-row count, or 0 for statements that
			// return nothing.
			return ((PreparedStatement) stat).executeUpdate();
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		synchronized (conn.mutex) {
			// Per JDBC, this describes the columns the query will return and may be null when the
			// driver cannot tell before execution.
			return ((PreparedStatement) stat).getMetaData();
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		synchronized (conn.mutex) {
			return ((PreparedStatement) stat).getParameterMetaData();
		}
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		// Parameter indexes follow JDBC and start at 1, so the first placeholder in the SQL is
		// index 1. The index is passed through unchecked, and the driver reports an out-of-range
		// one with an SQLException.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setArray(parameterIndex, x);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setAsciiStream(parameterIndex, x);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setAsciiStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		// The int and long length overloads each go to the matching driver overload, so the length
		// reaches the driver without narrowing. For example, a long length of 5000000000 stays a
		// long here.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setAsciiStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setBigDecimal(parameterIndex, x);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setBinaryStream(parameterIndex, x);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setBinaryStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setBinaryStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setBlob(parameterIndex, x);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		// Java picks this overload or the Blob one by the static type of the argument, so a bare
		// null literal is ambiguous between them and will not compile without a cast.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setBlob(parameterIndex, inputStream);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setBlob(parameterIndex, inputStream, length);
		}
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setBoolean(parameterIndex, x);
		}
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setByte(parameterIndex, x);
		}
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setBytes(parameterIndex, x);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setCharacterStream(parameterIndex, reader);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setCharacterStream(parameterIndex, reader, length);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setCharacterStream(parameterIndex, reader, length);
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setClob(parameterIndex, x);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setClob(parameterIndex, reader);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setClob(parameterIndex, reader, length);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setDate(parameterIndex, x);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The Calendar supplies the time zone the driver uses to build the SQL date. The
		// two-argument overload above leaves that to the driver's default, which JDBC ties to the
		// JVM's time zone.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setDate(parameterIndex, x, cal);
		}
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setDouble(parameterIndex, x);
		}
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setFloat(parameterIndex, x);
		}
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setInt(parameterIndex, x);
		}
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setLong(parameterIndex, x);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setNCharacterStream(parameterIndex, value);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setNCharacterStream(parameterIndex, value, length);
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setNClob(parameterIndex, value);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setNClob(parameterIndex, reader);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setNClob(parameterIndex, reader, length);
		}
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setNString(parameterIndex, value);
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// sqlType is a java.sql.Types code such as Types.VARCHAR, telling the driver which kind of
		// SQL NULL to bind.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setNull(parameterIndex, sqlType);
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// typeName carries the SQL name of a user-defined or REF type, and JDBC lets drivers
		// ignore it for other types.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setNull(parameterIndex, sqlType, typeName);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// With no target type, the driver chooses the SQL type from the Java class of x using the
		// standard JDBC mapping.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setObject(parameterIndex, x);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setObject(parameterIndex, x, targetSqlType);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// For DECIMAL and NUMERIC targets, scaleOrLength is the number of digits after the decimal
		// point. For stream or reader values it is the data length, and for other types it is
		// ignored.
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		}
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setRef(parameterIndex, x);
		}
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setRowId(parameterIndex, x);
		}
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setSQLXML(parameterIndex, xmlObject);
		}
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setShort(parameterIndex, x);
		}
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setString(parameterIndex, x);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setTime(parameterIndex, x);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setTime(parameterIndex, x, cal);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setTimestamp(parameterIndex, x);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setTimestamp(parameterIndex, x, cal);
		}
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setURL(parameterIndex, x);
		}
	}

	/**
	 * The annotation silences the deprecation warning for overriding and calling setUnicodeStream,
	 * which JDBC marks deprecated.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		synchronized (conn.mutex) {
			((PreparedStatement) stat).setUnicodeStream(parameterIndex, x, length);
		}
	}
}
