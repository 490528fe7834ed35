/*
 * A prepared statement: the constructor sends a prepare request for the SQL through execute and
 * keeps the statement id, the row and parameter metadata and one reusable execute request. Every
 * setter ends in setParameter, or for LOB parameters given as streams in toBlob or toClob, and
 * fills parameterValues and parameterSet at the same index. Each execution goes through
 * fetchResult, which refuses to run until every parameter has been set, loads the current values
 * into resultOut and passes the response to performPostExecute. Batches keep copies of the value
 * array that executeBatch replays one by one, and close frees the statement id in the session.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.result.ResultLobFactoryFactory;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.Type;

import org.hsqldb.StatementTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.BatchUpdateException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A statement the session compiles once and runs with new parameter values each time. The
 * values are converted to the types of the parameters when they are set; large objects given as
 * bytes, text or streams are first stored in the session.
 */
public class JDBCPreparedStatement extends JDBCStatementBase implements PreparedStatement {

    /** The id of the compiled statement in the session. */
    final long statementID;

    /** The metadata of the rows the statement returns, if it returns rows. */
    final ResultMetaData resultMetaData;

    /**
     * The metadata of the parameters; when the prepare response has none it is emptyParamMetaData,
     * so a statement without parameters gets zero-length arrays.
     */
    final ResultMetaData parameterMetaData;

    /**
     * Index i holds the type of parameter i + 1, and its length sizes parameterValues and
     * parameterSet.
     */
    final Type[] parameterTypes;

    /** The values of the parameters, converted to their types. */
    final Object[] parameterValues;

    /**
     * True once a value, null included, has been given for that parameter; fetchResult will not
     * run while any entry is false.
     */
    final boolean[] parameterSet;

    /** The execute request, reused for each execution. */
    final Result resultOut;

    /** The parameter values of the batch. */
    private final List<Object[]> batch = new ArrayList<>();

    /**
     * The SQL is prepared in the session before any field is set, so a statement that fails to
     * prepare is never constructed.
     */
    JDBCPreparedStatement(JDBCConnection connection, String sql, int type, int concurrency,
                          int holdability) throws SQLException {

        super(connection, type, concurrency, holdability);

        // Checked before a request is built, so nothing is sent for a null SQL text.
        if (sql == null) {
            throw Util.nullArgument("sql");
        }

        Result request = Result.newPrepareStatementRequest();

        // RETURN_ANY lets the compiled statement either return rows or an update count; the result
        // set settings come from rsProperties of the base statement.
        request.setPrepareOrExecuteProperties(sql, 0, 0, StatementTypes.RETURN_ANY, 0,
                                              rsProperties);

        Result in = execute(request);

        // A failed prepare arrives as an error result, not an exception, and is turned into one
        // here.
        if (in.isError()) {
            throw Util.sqlException(in);
        }

        statementID       = in.getStatementID();
        resultMetaData    = in.metaData;
        // Defaulting avoids a null here and keeps the arrays below at length zero.
        parameterMetaData = in.parameterMetaData == null ? ResultMetaData.emptyParamMetaData
                                                         : in.parameterMetaData;
        parameterTypes    = parameterMetaData.getParameterTypes();
        parameterValues   = new Object[parameterTypes.length];
        parameterSet      = new boolean[parameterTypes.length];
        // Built once with the types and id; later runs only load new values into it.
        resultOut         = Result.newPreparedExecuteRequest(parameterTypes, statementID);

        resultOut.setStatement(in.getStatement());
    }

    // -- execution

    private void fetchResult() throws SQLException {

        // Any earlier result is closed before the new run, so one statement has one open result at
        // a time.
        checkClosed();
        closeResultData();

        // With two parameters and only the first set, this throws and names "parameter 2".
        for (int i = 0; i < parameterSet.length; i++) {
            if (!parameterSet[i]) {
                throw Util.sqlException(424, "parameter " + (i + 1));
            }
        }

        // The values and the settings maxRows, fetchSize and queryTimeout are read at each run, so
        // changes made between runs take effect.
        resultOut.setPreparedExecuteProperties(parameterValues, maxRows, fetchSize,
                                               rsProperties, queryTimeout);
        performPostExecute(execute(resultOut));
    }

    @Override
    public ResultSet executeQuery() throws SQLException {

        fetchResult();

        // The statement ran, but gave an update count rather than rows.
        if (currentResultSet == null) {
            throw Util.sqlException(1254, "statement does not return a result set");
        }

        return currentResultSet;
    }

    @Override
    public int executeUpdate() throws SQLException {

        fetchResult();

        if (currentResultSet != null) {
            throw Util.sqlException(1254, "statement returns a result set");
        }

        // A missing result or a negative count gives 0; a count of -1 returns 0.
        return currentResult == null ? 0 : Math.max(currentResult.getUpdateCount(), 0);
    }

    @Override
    public boolean execute() throws SQLException {

        fetchResult();

        return currentResultSet != null;
    }

    @Override
    public void addBatch() throws SQLException {

        checkClosed();

        // The array is reused by later setters, so a copy is kept; the copy is shallow, so the
        // value objects themselves are shared.
        batch.add(parameterValues.clone());
    }

    @Override
    public void clearBatch() throws SQLException {

        checkClosed();

        batch.clear();
    }

    /**
     * Runs the statement with each row of values of the batch. When one run fails, the counts
     * of those that ran come with the exception.
     */
    @Override
    public int[] executeBatch() throws SQLException {

        checkClosed();

        // One count per batch row; an empty batch returns an empty array and sends nothing.
        int[] counts = new int[batch.size()];

        try {
            for (int i = 0; i < counts.length; i++) {
                // Each batch row is copied back over the current values, so after the batch the
                // statement holds the values of the last row that ran.
                System.arraycopy(batch.get(i), 0, parameterValues, 0, parameterValues.length);
                // Every parameter is marked set so the check in fetchResult passes for the copied
                // row.
                Arrays.fill(parameterSet, true);

                try {
                    // Runs through executeUpdate, so a row whose run returns a result set fails
                    // the batch.
                    counts[i] = executeUpdate();
                } catch (SQLException e) {
                    // If the third row fails, i is 2 and the counts of the first two rows come
                    // with the exception.
                    throw new BatchUpdateException(e.getMessage(), e.getSQLState(),
                                                   e.getErrorCode(), Arrays.copyOf(counts, i),
                                                   e);
                }
            }
        } finally {
            // The batch is emptied whether every row ran or one failed.
            batch.clear();
        }

        return counts;
    }

    /** Frees the compiled statement in the session. */
    @Override
    public void close() throws SQLException {

        // A second close returns here and sends no second free request.
        if (isClosed) {
            return;
        }

        super.close();

        // The free request is sent only while the connection is open.
        if (!connection.isClosed()) {
            try {
                session.execute(Result.newFreeStmtRequest(statementID));
            } catch (DataspaceException e) {
                // the statement is dropped with the session
            }
        }
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {

        checkClosed();

        // Null when the statement returns no rows or its row metadata has no columns.
        return resultMetaData == null || resultMetaData.getColumnCount() == 0
               ? null
               : new JDBCResultSetMetaData(resultMetaData, connection);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void clearParameters() throws SQLException {

        checkClosed();

        // Both arrays are reset, so every parameter must be set again before the next run.
        Arrays.fill(parameterValues, null);
        Arrays.fill(parameterSet, false);
    }

    // -- the statement methods that take SQL are not for a prepared statement

    private SQLException sqlNotAllowed() {
        // One error for every overload that takes SQL text.
        return Util.sqlException(1254, "SQL text given to a prepared statement");
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        throw sqlNotAllowed();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        throw sqlNotAllowed();
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        throw sqlNotAllowed();
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        throw sqlNotAllowed();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw sqlNotAllowed();
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw sqlNotAllowed();
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw sqlNotAllowed();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw sqlNotAllowed();
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw sqlNotAllowed();
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw sqlNotAllowed();
    }

    // -- parameters

    void checkParameterIndex(int parameterIndex) throws SQLException {

        checkClosed();

        // Indexes are 1-based: with three parameters, 1 to 3 pass and 0 or 4 throw.
        if (parameterIndex < 1 || parameterIndex > parameterValues.length) {
            throw Util.outOfRangeArgument("parameterIndex: " + parameterIndex);
        }
    }

    /**
     * Converts the value to the type of the parameter and keeps it. Large objects given as
     * data are stored in the session first.
     */
    void setParameter(int parameterIndex, Object o) throws SQLException {

        checkParameterIndex(parameterIndex);

        // The 0-based array index for the 1-based parameter index.
        int  i    = parameterIndex - 1;
        Type type = parameterTypes[i];

        try {
            // Null is stored without conversion, whatever the type of the parameter.
            if (o == null) {
                parameterValues[i] = null;
            } else if (type instanceof FlobType) {
                parameterValues[i] = type.convertJavaToSQL(session, o);
            } else if (type.isLobType()) {
                // A length of -1 tells toBlob and toClob to take the length from the value or to
                // read it fully.
                parameterValues[i] = type.isBinaryType() ? toBlob(o, -1) : toClob(o, -1);
            } else if (type.isArrayType()) {
                if (o instanceof Array) {
                    // A java.sql.Array is unwrapped to its Java array before conversion.
                    o = ((Array) o).getArray();
                }

                parameterValues[i] = type.convertJavaToSQL(session, o);
            } else if (type.isCharacterType() || type.isNumberType() || type.isBooleanType()
                       || type.isBinaryType()) {
                // For these types a Blob or Clob is read in full into bytes or a String, with its
                // length narrowed to int, and then converted.
                if (o instanceof Blob) {
                    o = ((Blob) o).getBytes(1, (int) ((Blob) o).length());
                } else if (o instanceof Clob) {
                    o = ((Clob) o).getSubString(1, (int) ((Clob) o).length());
                }

                parameterValues[i] = type.convertToDefaultType(session, o);
            } else {
                parameterValues[i] = type.convertJavaToSQL(session, o);
            }
        } catch (DataspaceException e) {
            // When conversion fails nothing is assigned, so the earlier value and set flag of the
            // parameter stay as they were.
            throw Util.sqlException(e);
        }

        // Marked only after a successful conversion.
        parameterSet[i] = true;
    }

    /**
     * Returns the BLOB of the value: the one of a BLOB read from the session, or a new one that
     * holds the bytes of the value.
     */
    private Object toBlob(Object o, long length) throws SQLException {

        // A BLOB already in the session is reused by its id, with no data sent.
        if (o instanceof JDBCBlobClient) {
            return ((JDBCBlobClient) o).getBlob();
        }

        InputStream stream;

        // A byte array or a Blob carries its own length, which replaces the length argument.
        if (o instanceof byte[]) {
            stream = new ByteArrayInputStream((byte[]) o);
            length = ((byte[]) o).length;
        } else if (o instanceof Blob) {
            stream = ((Blob) o).getBinaryStream();
            length = ((Blob) o).length();
        } else if (o instanceof InputStream) {
            // A bare stream keeps the length of the caller; -1 sends it through the full read
            // below.
            stream = (InputStream) o;
        } else {
            // Any other class is rejected, with the class name in the message.
            throw Util.sqlException(5561, o.getClass().getName());
        }

        // An unknown length is found by reading the whole stream into memory: a 20000-byte stream
        // is read in chunks of up to 8192 bytes and the length becomes 20000.
        if (length < 0) {
            byte[] bytes = readBytes(stream);

            stream = new ByteArrayInputStream(bytes);
            length = bytes.length;
        }

        // The create request carries the id of the session, the data stream and its length.
        ResultLob request = ResultLobFactoryFactory.getLobResultFactory()
            .newLobCreateBlobRequest(session.getId(), 0, stream, length);

        // The id of the new object is wrapped as the BLOB value of the parameter.
        return new BlobDataID(createLob(request));
    }

    /**
     * Returns the CLOB of the value: the one of a CLOB read from the session, or a new one that
     * holds the characters of the value.
     */
    private Object toClob(Object o, long length) throws SQLException {

        // A CLOB already in the session is reused by its id, with no text sent.
        if (o instanceof JDBCClobClient) {
            return ((JDBCClobClient) o).getClob();
        }

        Reader reader;

        if (o instanceof String) {
            reader = new StringReader((String) o);
            // The length of a String is its count of chars.
            length = ((String) o).length();
        } else if (o instanceof Clob) {
            reader = ((Clob) o).getCharacterStream();
            length = ((Clob) o).length();
        } else if (o instanceof Reader) {
            reader = (Reader) o;
        } else {
            throw Util.sqlException(5561, o.getClass().getName());
        }

        // An unknown length is found by reading the whole reader into memory.
        if (length < 0) {
            char[] chars = readChars(reader);

            reader = new StringReader(new String(chars));
            length = chars.length;
        }

        ResultLob request = ResultLobFactoryFactory.getLobResultFactory()
            .newLobCreateClobRequest(session.getId(), 0, reader, length);

        // The id of the new object is wrapped as the CLOB value of the parameter.
        return new ClobDataID(createLob(request));
    }

    /** Sends the request that creates a large object; returns the id of the new object. */
    private long createLob(ResultLob request) throws SQLException {

        Result in = execute(request);

        if (in.isError()) {
            throw Util.sqlException(in);
        }

        // The reply to a create request is read as a ResultLob to get the new id.
        return ((ResultLob) in).getLobID();
    }

    private static byte[] readBytes(InputStream stream) throws SQLException {

        try {
            ByteArrayOutputStream out    = new ByteArrayOutputStream();
            byte[]                buffer = new byte[8192];

            // The loop ends when read returns -1; a read of 0 chars appends nothing.
            for (int count; (count = stream.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
            }

            return out.toByteArray();
        } catch (IOException e) {
            // A failed read becomes an SQLException carrying the text of the IOException.
            throw Util.sqlException(422, e.toString());
        }
    }

    private static char[] readChars(Reader reader) throws SQLException {

        try {
            CharArrayWriter out    = new CharArrayWriter();
            char[]          buffer = new char[8192];

            // The same read loop as readBytes, for chars.
            for (int count; (count = reader.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
            }

            return out.toCharArray();
        } catch (IOException e) {
            throw Util.sqlException(422, e.toString());
        }
    }

    /**
     * Returns the instant whose wall-clock time in the session time zone is the wall-clock time
     * of the given instant in the time zone of the calendar.
     */
    private long toSessionMillis(long millis, Calendar cal) {

        // The first step uses the calendar of the caller; the second uses the session calendar,
        // read at each call.
        long wallClock = DataspaceDateTime.convertMillisFromCalendar(cal, millis);

        return DataspaceDateTime.convertMillisToCalendar(session.getCalendar(), wallClock);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // The sqlType is not used; null is stored for a parameter of any type.
        setParameter(parameterIndex, null);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        setParameter(parameterIndex, null);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        // Byte and short are widened to int before conversion; setFloat likewise widens to double.
        setParameter(parameterIndex, (int) x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        setParameter(parameterIndex, (int) x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        setParameter(parameterIndex, (double) x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        // With no value or no calendar, the value is passed on unshifted.
        setParameter(parameterIndex,
                     x == null || cal == null ? x : new Date(toSessionMillis(x.getTime(), cal)));
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        setParameter(parameterIndex,
                     x == null || cal == null ? x : new Time(toSessionMillis(x.getTime(), cal)));
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x,
                             Calendar cal) throws SQLException {

        if (x == null || cal == null) {
            setParameter(parameterIndex, x);

            return;
        }

        Timestamp value = new Timestamp(toSessionMillis(x.getTime(), cal));

        // new Timestamp(millis) keeps only millisecond precision, so the nanoseconds of the given
        // value are restored.
        value.setNanos(x.getNanos());
        setParameter(parameterIndex, value);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x,
                               int length) throws SQLException {
        setAsciiStream(parameterIndex, x, (long) length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x,
                               long length) throws SQLException {
        // The ASCII bytes are decoded as a US-ASCII reader for the character path; for ASCII the
        // byte length equals the char length.
        setCharacterStream(parameterIndex,
                           x == null ? null
                                     : new InputStreamReader(x, StandardCharsets.US_ASCII),
                           length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // -1 marks the length as unknown.
        setAsciiStream(parameterIndex, x, -1L);
    }

    @Deprecated
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x,
                                 int length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x,
                                int length) throws SQLException {
        // The int length is widened and handled by the long overload.
        setBinaryStream(parameterIndex, x, (long) length);
    }

    /** A stream for a BLOB parameter is stored as it is; for others its bytes are the value. */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x,
                                long length) throws SQLException {

        checkParameterIndex(parameterIndex);

        Type type = parameterTypes[parameterIndex - 1];

        // A non-null stream for a BLOB parameter goes straight to toBlob and skips setParameter
        // and its conversion.
        if (x != null && type.isLobType() && type.isBinaryType()) {
            parameterValues[parameterIndex - 1] = toBlob(x, length);
            parameterSet[parameterIndex - 1]    = true;

            return;
        }

        // For other types the whole stream is read into a byte array and converted by
        // setParameter; the length argument is not used on this path.
        setParameter(parameterIndex, x == null ? null : readBytes(x));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        setBinaryStream(parameterIndex, x, -1L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader,
                                   int length) throws SQLException {
        // The int length is widened and handled by the long overload.
        setCharacterStream(parameterIndex, reader, (long) length);
    }

    /** A reader for a CLOB parameter is stored as it is; for others its text is the value. */
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader,
                                   long length) throws SQLException {

        checkParameterIndex(parameterIndex);

        Type type = parameterTypes[parameterIndex - 1];

        // A non-null reader for a CLOB parameter goes straight to toClob and skips setParameter
        // and its conversion.
        if (reader != null && type.isLobType() && type.isCharacterType()) {
            parameterValues[parameterIndex - 1] = toClob(reader, length);
            parameterSet[parameterIndex - 1]    = true;

            return;
        }

        // For other types the whole reader is read into a String and converted by setParameter;
        // the length argument is not used on this path.
        setParameter(parameterIndex, reader == null ? null : new String(readChars(reader)));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // Conversion follows the declared type of the parameter; targetSqlType is not used.
        setParameter(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType,
                          int scaleOrLength) throws SQLException {
        // Neither targetSqlType nor scaleOrLength is used; conversion follows the declared
        // parameter type.
        setParameter(parameterIndex, x);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream,
                        long length) throws SQLException {
        // A stream given as a BLOB takes the same path as setBinaryStream.
        setBinaryStream(parameterIndex, inputStream, length);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        setBinaryStream(parameterIndex, inputStream, -1L);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        // A reader given as a CLOB takes the same path as setCharacterStream.
        setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        // The Array is unwrapped to its Java array in setParameter.
        setParameter(parameterIndex, x);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        // A URL is passed on as its string form.
        setParameter(parameterIndex, x == null ? null : x.toString());
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        // The national character variants delegate to their plain counterparts.
        setString(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value,
                                    long length) throws SQLException {
        setCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        setCharacterStream(parameterIndex, value);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        // An NClob is a Clob, so it takes the Clob path.
        setClob(parameterIndex, value);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setClob(parameterIndex, reader, length);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        setClob(parameterIndex, reader);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw Util.notSupported();
    }
}
