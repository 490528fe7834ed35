/*
 * Executes a call like its parent prepared statement, then exposes the parameter values that come
 * back through the index-based CallableStatement getters. After each execution, performPostExecute
 * drops the cached values. The first getter afterwards wraps the call response's parameter row in
 * a one-row JDBCResultSet and moves onto that row. Every index getter and wasNull then delegate to
 * that shared result set until the next execution. Registering an out parameter only validates the
 * index, and every method taking a parameter name throws a not-supported exception.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;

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
 * A prepared statement that calls a procedure or function. After the call the values of the
 * parameters, the out parameters among them, are read by parameter index; the types of the
 * parameters are known from the statement, so registering an out parameter only checks the
 * index. Parameters are not known by name.
 */
public class JDBCCallableStatement extends JDBCPreparedStatement implements CallableStatement {

    /** The values of the parameters after the last call, as a result set of one row. */
    private JDBCResultSet outParameters;

    /**
     * prepareCall in JDBCConnection passes a type, concurrency and holdability it has already
     * checked and narrowed. The out parameter cache starts empty, so no getter works before a call
     * response exists.
     */
    JDBCCallableStatement(JDBCConnection connection, String sql, int type, int concurrency,
                          int holdability) throws SQLException {
        super(connection, sql, type, concurrency, holdability);
    }

    @Override
    void performPostExecute(Result in) throws SQLException {

        // The cache is dropped before the parent handles the new result. So no getter can return
        // the previous call's values, even if that handling throws. The next getter rebuilds the
        // cache from the new call response.
        outParameters = null;

        super.performPostExecute(in);
    }

    /** Returns the values of the parameters after the last call, on their one row. */
    private JDBCResultSet getOutParameters() throws SQLException {

        // The inherited closed check runs on every getter call, whether or not the cached row
        // already exists.
        checkClosed();

        // Without a call response there is no parameter row to read. So every index-based getter
        // and wasNull fail here with error 423 instead of returning default values.
        if (callResponse == null) {
            throw Util.sqlException(423, "no values of out parameters");
        }

        // The row is built once per execution and then reused. This is what lets wasNull report on
        // the getter called just before it, since all getters read the same result set.
        if (outParameters == null) {
            // The column types come from the parameter metadata of the call response, so column n
            // carries the type of parameter n. The types given to registerOutParameter play no
            // part here.
            Result values = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                callResponse.parameterMetaData.columnTypes));

            // A client-side navigator that holds just one row: the parameter values returned by
            // getParameterData.
            values.setNavigator(new RowSetNavigatorClient());
            values.getNavigator().add(callResponse.getParameterData());

            // The result set is built on this statement's connection, using the metadata made
            // above for the parameter columns.
            outParameters = new JDBCResultSet(connection, this, values, values.metaData);

            // A JDBC result set starts before its first row. Moving onto the only row lets the
            // getters read columns at once instead of failing on an unpositioned cursor.
            outParameters.next();
        }

        return outParameters;
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        // Only the range of the index is checked; sqlType is neither stored nor compared. Any
        // parameter index in range can be read after the call, whether it was registered or not.
        checkParameterIndex(parameterIndex);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scaleOrTypeName) throws SQLException {
        // The scale is not kept, so it has no effect on how a numeric value is read later. Only
        // the index check can fail here.
        checkParameterIndex(parameterIndex);
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Refers to the last getter called since the latest execution, because all getters share
        // the cached result set. With no call response, this fails with error 423 like the
        // getters.
        return getOutParameters().wasNull();
    }

    @Override
    public String getString(int parameterIndex) throws SQLException {
        // Parameter index n is read as column n of the one row. Any conversion from the
        // parameter's type to a string is done by JDBCResultSet.
        return getOutParameters().getString(parameterIndex);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        // A parameter of any type can be asked for as a boolean; whether that conversion succeeds
        // is decided by the result set getter.
        return getOutParameters().getBoolean(parameterIndex);
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        return getOutParameters().getByte(parameterIndex);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        return getOutParameters().getShort(parameterIndex);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException {
        // For an SQL NULL, the primitive getters return whatever the result set returns. Call
        // wasNull right afterwards to tell a null from a real value.
        return getOutParameters().getInt(parameterIndex);
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        return getOutParameters().getLong(parameterIndex);
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        return getOutParameters().getFloat(parameterIndex);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        return getOutParameters().getDouble(parameterIndex);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int x) throws SQLException {
        // The second argument is a scale, passed on unchanged to the result set's deprecated scale
        // form of getBigDecimal.
        return getOutParameters().getBigDecimal(parameterIndex, x);
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        // Returns the bytes as the result set gives them for that column of the parameter row.
        return getOutParameters().getBytes(parameterIndex);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        return getOutParameters().getDate(parameterIndex);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        return getOutParameters().getTime(parameterIndex);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        // Date, time and timestamp values are converted by the result set from the parameter's
        // type in the call response metadata.
        return getOutParameters().getTimestamp(parameterIndex);
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        // The Java class of the result follows the parameter's type as the result set maps it, not
        // any type given at registration.
        return getOutParameters().getObject(parameterIndex);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return getOutParameters().getBigDecimal(parameterIndex);
    }

    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        // The type map is passed through unchanged; how it is used is up to the result set.
        return getOutParameters().getObject(parameterIndex, map);
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        return getOutParameters().getRef(parameterIndex);
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        // Large object values are read from the cached result set, so they come from the latest
        // execution's parameter row.
        return getOutParameters().getBlob(parameterIndex);
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        return getOutParameters().getClob(parameterIndex);
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        return getOutParameters().getArray(parameterIndex);
    }

    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        // The calendar is passed through unchanged for the result set's conversion of the date
        // value.
        return getOutParameters().getDate(parameterIndex, cal);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        return getOutParameters().getTime(parameterIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        return getOutParameters().getTimestamp(parameterIndex, cal);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String scaleOrTypeName) throws SQLException {
        // The type name form is accepted the same way: only the index is checked, and the name is
        // not stored.
        checkParameterIndex(parameterIndex);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        // Parameters are known only by position here. So registering by name always throws,
        // without checking the statement's state or the name.
        throw Util.notSupported();
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scaleOrTypeName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String scaleOrTypeName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        // URL values are read like the other getters; the conversion to URL is the result set's.
        return getOutParameters().getURL(parameterIndex);
    }

    @Override
    public void setURL(String parameterName, URL x) throws SQLException {
        // Every setter by name throws. Input values have to be set by index through the prepared
        // statement setters that this class inherits.
        throw Util.notSupported();
    }

    @Override
    public void setNull(String parameterName, int x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setObject(String parameterName, Object x, int y, int z) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setObject(String parameterName, Object x, int y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, int y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setNull(String parameterName, int x, String y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public String getString(String parameterName) throws SQLException {
        // Every getter by name throws without touching the cached parameters. So it never builds
        // the cache or changes what wasNull reports.
        throw Util.notSupported();
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        // Row ids are read by index from the cached parameter row, like the other values.
        return getOutParameters().getRowId(parameterIndex);
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setNString(String parameterName, String x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x, long y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setNClob(String parameterName, NClob x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setClob(String parameterName, Reader x, long y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBlob(String parameterName, InputStream x, long y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setNClob(String parameterName, Reader x, long y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        // Reads the NClob for that parameter from the cached row; any error from the conversion
        // comes from the result set.
        return getOutParameters().getNClob(parameterIndex);
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        // SQLXML is read like other values; whether a parameter can be converted to it is decided
        // by the result set.
        return getOutParameters().getSQLXML(parameterIndex);
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        return getOutParameters().getNString(parameterIndex);
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        // The reader is made by the result set from the parameter's value in the cached row.
        return getOutParameters().getNCharacterStream(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        // Same as getNCharacterStream: the stream comes from the result set's reading of column
        // parameterIndex.
        return getOutParameters().getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, long y) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setClob(String parameterName, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBlob(String parameterName, InputStream x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setNClob(String parameterName, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // The target class is passed through; the result set decides which classes it can return
        // for the parameter's type.
        return getOutParameters().getObject(parameterIndex, type);
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        // Like the other name-based methods, it throws even for a class that the index form would
        // accept.
        throw Util.notSupported();
    }
}
