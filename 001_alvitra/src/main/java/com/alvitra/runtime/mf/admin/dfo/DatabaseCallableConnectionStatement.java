/*
 * Wraps a JDBC CallableStatement so that each call it forwards runs while holding the lock on
 * conn.mutex, the mutex of the connection wrapper given to the constructor. Each override casts
 * the inherited stat field to CallableStatement and delegates with its arguments unchanged. It
 * returns the driver's result as is, with no caching, copying or conversion. The class is concrete
 * and does not define execution or the indexed setters, so those come from the superclass; this
 * class adds named setters, OUT parameter registration and the getters that read OUT values. A
 * caller registers OUT parameters, executes through the inherited methods, then reads values and
 * checks wasNull.
 */
package com.alvitra.runtime.mf.admin.dfo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Declares no fields of its own and uses only the inherited conn and stat; any CallableStatement
 * method not overridden here resolves to the superclass.
 */
public class DatabaseCallableConnectionStatement extends DatabasePreparedConnectionStatement implements CallableStatement {

	/**
	 * The statement goes straight to the superclass. Every cast to CallableStatement below depends
	 * on the inherited stat field holding this object, so anything else would fail with
	 * ClassCastException on the first forwarded call.
	 */
	protected DatabaseCallableConnectionStatement(DatabaseConnectionImpl conn, CallableStatement stat) throws SQLException {
		super(conn, stat);
	}
	
	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		// Holding conn.mutex serializes this call with every other block that synchronizes on the
		// same object, so threads sharing the connection wrapper take turns reaching the driver.
		// The cast is repeated in each method rather than kept in a typed field.
		synchronized (conn.mutex) {
			// Parameter indices are 1-based as in JDBC. The Array is handed back as the driver
			// made it, and reading its elements afterwards happens after the lock has been
			// released.
			return ((CallableStatement)stat).getArray(parameterIndex);
		}
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		// Named lookups use the parameter name the procedure declares. If the driver does not know
		// that name, its SQLException propagates unchanged, and the synchronized block still
		// releases the lock.
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getArray(parameterName);
		}
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// Returns the OUT value at full precision. A SQL NULL comes back as null here, so no
			// wasNull check is needed to tell it from zero.
			return ((CallableStatement)stat).getBigDecimal(parameterIndex);
		}
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getBigDecimal(parameterName);
		}
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		synchronized (conn.mutex) {
			// The scale argument is forwarded untouched. Any rounding or rejection of values with
			// a different scale is left to the driver.
			return ((CallableStatement)stat).getBigDecimal(parameterIndex, scale);
		}
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// Only obtaining the Blob handle is covered by conn.mutex. Later reads of its bytes
			// through that handle are not.
			return ((CallableStatement)stat).getBlob(parameterIndex);
		}
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getBlob(parameterName);
		}
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// Primitive getters map SQL NULL to false or zero. A caller that must tell NULL from a
			// real false calls wasNull straight after.
			return ((CallableStatement)stat).getBoolean(parameterIndex);
		}
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getBoolean(parameterName);
		}
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getByte(parameterIndex);
		}
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getByte(parameterName);
		}
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// This wrapper makes no copy of the array; whatever the driver returns is what the
			// caller receives.
			return ((CallableStatement)stat).getBytes(parameterIndex);
		}
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getBytes(parameterName);
		}
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// Only obtaining the Reader is locked. Characters read from it later are read without
			// conn.mutex held.
			return ((CallableStatement)stat).getCharacterStream(parameterIndex);
		}
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getCharacterStream(parameterName);
		}
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getClob(parameterIndex);
		}
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getClob(parameterName);
		}
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// Without a Calendar, JDBC builds the Date in the JVM's default time zone.
			return ((CallableStatement)stat).getDate(parameterIndex);
		}
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getDate(parameterName);
		}
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		synchronized (conn.mutex) {
			// The caller's Calendar goes to the driver, which uses its time zone when the stored
			// value carries none. This wrapper does not keep the Calendar.
			return ((CallableStatement)stat).getDate(parameterIndex, cal);
		}
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getDate(parameterName, cal);
		}
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// As with the other primitive getters, a NULL OUT value reads as 0.0 here.
			return ((CallableStatement)stat).getDouble(parameterIndex);
		}
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getDouble(parameterName);
		}
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getFloat(parameterIndex);
		}
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getFloat(parameterName);
		}
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// A NULL OUT parameter returns 0. For example, a procedure that leaves its count
			// output NULL yields 0 here, and the following wasNull call returns true.
			return ((CallableStatement)stat).getInt(parameterIndex);
		}
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getInt(parameterName);
		}
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getLong(parameterIndex);
		}
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getLong(parameterName);
		}
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// National-character variants are forwarded in the same way as the plain ones. Whether
			// the two give different results is up to the driver.
			return ((CallableStatement)stat).getNCharacterStream(parameterIndex);
		}
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getNCharacterStream(parameterName);
		}
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getNClob(parameterIndex);
		}
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getNClob(parameterName);
		}
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getNString(parameterIndex);
		}
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getNString(parameterName);
		}
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// Without a map, the driver picks the Java class from the SQL type registered for this
			// parameter, so the result's class follows what registerOutParameter declared.
			return ((CallableStatement)stat).getObject(parameterIndex);
		}
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getObject(parameterName);
		}
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		synchronized (conn.mutex) {
			// The type map is passed through to the driver; this wrapper neither reads nor stores
			// it.
			return ((CallableStatement)stat).getObject(parameterIndex, map);
		}
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getObject(parameterName, map);
		}
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getRef(parameterIndex);
		}
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getRef(parameterName);
		}
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getRowId(parameterIndex);
		}
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getRowId(parameterName);
		}
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// The SQLXML object comes back from the driver as is. Reading its content happens
			// outside the lock.
			return ((CallableStatement)stat).getSQLXML(parameterIndex);
		}
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getSQLXML(parameterName);
		}
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getShort(parameterIndex);
		}
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getShort(parameterName);
		}
	}

	@Override
	public String getString(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// Object getters such as this one return null for SQL NULL, unlike the primitive
			// getters.
			return ((CallableStatement)stat).getString(parameterIndex);
		}
	}

	@Override
	public String getString(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getString(parameterName);
		}
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getTime(parameterIndex);
		}
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getTime(parameterName);
		}
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getTime(parameterIndex, cal);
		}
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getTime(parameterName, cal);
		}
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getTimestamp(parameterIndex);
		}
	}
	
	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getTimestamp(parameterName);
		}
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		synchronized (conn.mutex) {
			// Same Calendar handling as the Date overloads, applied to a full timestamp.
			return ((CallableStatement)stat).getTimestamp(parameterIndex, cal);
		}
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getTimestamp(parameterName, cal);
		}
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		synchronized (conn.mutex) {
			// The driver converts the value to java.net.URL. A value that is not a well-formed URL
			// surfaces as the driver's SQLException.
			return ((CallableStatement)stat).getURL(parameterIndex);
		}
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).getURL(parameterName);
		}
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		// Registration must happen before the statement is executed. The code in sqlType, taken
		// from java.sql.Types, decides which getter fits the value and what class getObject
		// returns.
		synchronized (conn.mutex) {
			((CallableStatement)stat).registerOutParameter(parameterIndex, sqlType);
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).registerOutParameter(parameterName, sqlType);
		}
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		// For DECIMAL and NUMERIC outputs, scale tells the driver how many digits after the
		// decimal point to keep.
		synchronized (conn.mutex) {
			((CallableStatement)stat).registerOutParameter(parameterIndex, sqlType, scale);
		}
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// typeName is used for user-defined, REF and structured types, where the numeric code
		// alone does not identify the type.
		synchronized (conn.mutex) {
			((CallableStatement)stat).registerOutParameter(parameterIndex, sqlType, typeName);
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).registerOutParameter(parameterName, sqlType, scale);
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).registerOutParameter(parameterName, sqlType, typeName);
		}
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		// Named setters bind IN values by parameter name. The lock covers this binding call only.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setAsciiStream(parameterName, x);
		}
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		// The int and long length overloads are forwarded separately rather than one widening into
		// the other, so the driver sees exactly the overload the caller picked.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setAsciiStream(parameterName, x, length);
		}
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setAsciiStream(parameterName, x, length);
		}
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setBigDecimal(parameterName, x);
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setBinaryStream(parameterName, x);
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setBinaryStream(parameterName, x, length);
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setBinaryStream(parameterName, x, length);
		}
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setBlob(parameterName, x);
		}
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		// Without a length, the driver reads the stream to its end.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setBlob(parameterName, inputStream);
		}
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		// The length form states the byte count up front, and the driver may check it against what
		// the stream actually delivers.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setBlob(parameterName, inputStream, length);
		}
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setBoolean(parameterName, x);
		}
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setByte(parameterName, x);
		}
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setBytes(parameterName, x);
		}
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setCharacterStream(parameterName, reader);
		}
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		// Forwarded with the int length as given; no conversion to the long overload happens here.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setCharacterStream(parameterName, reader, length);
		}
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setCharacterStream(parameterName, reader, length);
		}
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setClob(parameterName, x);
		}
	}

	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setClob(parameterName, reader);
		}
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setClob(parameterName, reader, length);
		}
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setDate(parameterName, x);
		}
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		// The Calendar supplies the time zone the driver uses when sending the date, mirroring the
		// Calendar getters.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setDate(parameterName, x, cal);
		}
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setDouble(parameterName, x);
		}
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setFloat(parameterName, x);
		}
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setInt(parameterName, x);
		}
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setLong(parameterName, x);
		}
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setNCharacterStream(parameterName, value);
		}
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setNCharacterStream(parameterName, value, length);
		}
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setNClob(parameterName, value);
		}
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setNClob(parameterName, reader);
		}
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setNClob(parameterName, reader, length);
		}
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setNString(parameterName, value);
		}
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		// setNull needs a SQL type code because a null value carries no type of its own.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setNull(parameterName, sqlType);
		}
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		// The typeName variant names a user-defined or REF type for the null.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setNull(parameterName, sqlType, typeName);
		}
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		// With no target type, the driver maps the Java class of x to a SQL type.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setObject(parameterName, x);
		}
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setObject(parameterName, x, targetSqlType);
		}
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		// Fixes the SQL type explicitly. For numeric targets, scale sets how many digits after the
		// point are sent.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setObject(parameterName, x, targetSqlType, scale);
		}
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setRowId(parameterName, x);
		}
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setSQLXML(parameterName, xmlObject);
		}
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setShort(parameterName, x);
		}
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setString(parameterName, x);
		}
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setTime(parameterName, x);
		}
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		// Same Calendar handling as setDate, applied to a time of day.
		synchronized (conn.mutex) {
			((CallableStatement)stat).setTime(parameterName, x, cal);
		}
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setTimestamp(parameterName, x);
		}
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setTimestamp(parameterName, x, cal);
		}
	}

	@Override
	public void setURL(String parameterName, URL val) throws SQLException {
		synchronized (conn.mutex) {
			((CallableStatement)stat).setURL(parameterName, val);
		}
	}

	@Override
	public boolean wasNull() throws SQLException {
		// wasNull reports on the last getter called on the underlying statement. The lock is
		// released between that getter and this call, so the two match only if no other thread
		// reads from this statement in between.
		synchronized (conn.mutex) {
			return ((CallableStatement)stat).wasNull();
		}
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		// The type argument is never consulted. The value comes from getObject(int), which takes
		// conn.mutex itself, and the cast to T is unchecked because of erasure. A mismatch, such
		// as an Integer result requested as String, therefore shows up as ClassCastException where
		// the caller uses the result, not inside this method.
		return (T) getObject(parameterIndex);
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		// Works the same way for named parameters: getObject(String) takes the lock, and the Class
		// argument has no effect on the conversion.
		return (T) getObject(parameterName);
	}
}
