/*
 * Presents an engine result as a read-only JDBC result set, with the cursor kept by the result's
 * row navigator. Cursor methods delegate to that navigator, and the moves that need scrolling are
 * refused when the type is forward only. Every value getter first reads the raw value through
 * getColumnValue, which checks the closed state and the index, takes the current row and records
 * whether the value is null. The getter then converts that value from the column's engine type to
 * the requested Java type through the Type objects, working in the connection's session. Label
 * getters resolve the label with findColumn and then call the index form, every updater throws not
 * supported, and close releases the navigator and tells the statement.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.result.ResultProperties;
import com.alvitra.ds.session.SessionInterface;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.Type;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The rows of a result, read through its navigator. The values are held as the engine keeps
 * them and are converted to the Java type each getter asks for. The result set is read only;
 * it can scroll unless it was asked for as forward only.
 */
public class JDBCResultSet implements ResultSet {

    /** The result the rows come from. */
    public Result result;

    /**
     * Holds the cursor position and the current row; every cursor method and every getter reads
     * through it, and close releases it.
     */
    private final RowSetNavigator  navigator;
    /**
     * Supplies the labels and column objects that findColumn searches, and is the source of the
     * metadata object made on demand.
     */
    private final ResultMetaData   resultMetaData;
    /**
     * Engine type of each column, indexed from 0; a getter for 1-based column n reads entry n - 1
     * to choose the conversion.
     */
    private final Type[]           columnTypes;
    private final int              columnCount;
    private final JDBCConnection   connection;
    /**
     * Session that the type conversions and the LOB clients run against.
     */
    private final SessionInterface session;

    /** The statement that made the result set; null for one made inside the driver. */
    private final JDBCStatementBase statement;

    /**
     * Scroll type, concurrency and holdability are fixed at construction and never change
     * afterwards.
     */
    private final int rsType;
    private final int rsConcurrency;
    private final int rsHoldability;

    /**
     * Stays 0 for a result set made without a statement, unless setFetchSize changes it.
     */
    private int     fetchSize;
    private int     fetchDirection = FETCH_FORWARD;
    private boolean isClosed;
    /**
     * Set on every column read in getColumnValue, so wasNull reports on the last column read,
     * whichever getter read it.
     */
    private boolean wasNullValue;

    /**
     * Made on the first getMetaData call and reused after that.
     */
    private JDBCResultSetMetaData rsmd;

    /**
     * Column types and the column count come from meta, not from the result itself.
     */
    JDBCResultSet(JDBCConnection connection, JDBCStatementBase statement, Result result,
                  ResultMetaData meta) {

        this.connection = connection;
        this.statement  = statement;
        this.result     = result;
        // The session comes from the connection, so conversions work even when the statement is
        // null.
        session         = connection.sessionProxy;
        navigator       = result.getNavigator();
        resultMetaData  = meta;
        columnTypes     = meta.columnTypes;
        columnCount     = meta.getColumnCount();

        // With a statement, its settings take precedence over the result's properties; the fetch
        // size is copied only in this branch.
        if (statement != null) {
            rsType        = statement.resultSetType;
            rsConcurrency = statement.resultSetConcurrency;
            rsHoldability = statement.resultSetHoldability;
            fetchSize     = statement.fetchSize;
        } else {
            rsType        = ResultProperties.getJDBCScrollability(result.rsProperties);
            rsConcurrency = ResultProperties.getJDBCConcurrency(result.rsProperties);
            rsHoldability = ResultProperties.getJDBCHoldability(result.rsProperties);
        }
    }

    /** The navigator of the rows. */
    public RowSetNavigator getNavigator() {
        // Hands out the live navigator, so moves made through it change the current row this
        // result set reads.
        return navigator;
    }

    /**
     * Code 3600 is used for the closed, forward-only and no-current-row errors alike.
     */
    private void checkClosed() throws SQLException {

        if (isClosed) {
            throw Util.sqlException(3600, "result set is closed");
        }
    }

    private void checkScrollable() throws SQLException {

        // The closed check comes first, so a closed forward-only result set reports being closed
        // rather than being forward only.
        checkClosed();

        if (rsType == TYPE_FORWARD_ONLY) {
            throw Util.sqlException(3600, "result set is forward only");
        }
    }

    // -- cursor

    @Override
    public boolean next() throws SQLException {

        // next is allowed on every type; only the moves that call checkScrollable need a
        // scrollable result set. Engine errors during the move are rethrown as SQLExceptions.
        checkClosed();

        try {
            return navigator.next();
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    /** Frees the rows; the server frees the rows it keeps for the result. */
    @Override
    public void close() throws SQLException {

        if (isClosed) {
            return;
        }

        // The flag is set before the release, so a release that fails still leaves the result set
        // closed, and a second close returns at once without releasing again.
        isClosed = true;

        try {
            navigator.release();
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }

        // The statement hears of the close only after the release succeeds, because a failing
        // release throws before this point.
        if (statement != null) {
            statement.resultSetClosed();
        }
    }

    /**
     * Reads the flag directly with no closed check, so it can still be asked after close.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return isClosed;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {

        checkClosed();

        return navigator.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws SQLException {

        checkClosed();

        return navigator.isAfterLast();
    }

    @Override
    public boolean isFirst() throws SQLException {

        checkClosed();

        return navigator.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {

        checkClosed();

        return navigator.isLast();
    }

    @Override
    public void beforeFirst() throws SQLException {

        // On a forward-only result set the edge moves throw instead of moving.
        checkScrollable();
        navigator.beforeFirst();
    }

    @Override
    public void afterLast() throws SQLException {

        checkScrollable();
        navigator.afterLast();
    }

    @Override
    public boolean first() throws SQLException {

        checkScrollable();

        return navigator.first();
    }

    @Override
    public boolean last() throws SQLException {

        checkScrollable();

        return navigator.last();
    }

    /** Returns the 1-based number of the current row; 0 when the cursor is not on a row. */
    @Override
    public int getRow() throws SQLException {

        checkClosed();

        // The navigator counts rows from 0, so row number 4 is reported as 5; both edges and any
        // negative number give 0.
        if (navigator.isBeforeFirst() || navigator.isAfterLast()
                || navigator.getRowNumber() < 0) {
            return 0;
        }

        return navigator.getRowNumber() + 1;
    }

    /**
     * Moves to the 1-based row; a negative row counts from the end and 0 goes before the first
     * row.
     */
    @Override
    public boolean absolute(int row) throws SQLException {

        checkScrollable();

        // Row 0 has no navigator position, so it is handled as beforeFirst and reports that no row
        // is current.
        if (row == 0) {
            navigator.beforeFirst();

            return false;
        }

        // Positive rows shift to the navigator's 0-based count, so absolute(3) asks for navigator
        // row 2; negative rows pass through unchanged, so absolute(-1) passes -1.
        return navigator.absolute(row > 0 ? row - 1 : row);
    }

    @Override
    public boolean relative(int rows) throws SQLException {

        checkScrollable();

        // The offset passes through unchanged; what happens on a move past either end is left to
        // the navigator.
        return navigator.relative(rows);
    }

    @Override
    public boolean previous() throws SQLException {

        checkScrollable();

        return navigator.previous();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {

        checkClosed();

        // Forward is accepted on any type, reverse and unknown need a scrollable result set, and
        // any other value is rejected before the field changes. The direction is only stored for
        // getFetchDirection; rows are still read in navigator order.
        switch (direction) {

            case FETCH_FORWARD :
                break;

            case FETCH_REVERSE :
            case FETCH_UNKNOWN :
                checkScrollable();
                break;

            default :
                throw Util.invalidArgument("direction: " + direction);
        }

        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException {

        checkClosed();

        return fetchDirection;
    }

    /** The rows come in blocks of the fetch size the statement had; the hint is kept. */
    @Override
    public void setFetchSize(int rows) throws SQLException {

        checkClosed();

        // A size of 0 is accepted; only negative sizes are refused.
        if (rows < 0) {
            throw Util.outOfRangeArgument("rows");
        }

        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {

        checkClosed();

        return fetchSize;
    }

    @Override
    public int getType() throws SQLException {

        checkClosed();

        return rsType;
    }

    @Override
    public int getConcurrency() throws SQLException {

        checkClosed();

        return rsConcurrency;
    }

    @Override
    public int getHoldability() throws SQLException {

        checkClosed();

        return rsHoldability;
    }

    @Override
    public Statement getStatement() throws SQLException {

        // Null for a result set built without a statement.
        checkClosed();

        return statement;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {

        checkClosed();

        // No warnings are collected, so an open result set always answers null.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkClosed();
    }

    @Override
    public String getCursorName() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {

        checkClosed();

        // Built once from the result metadata and the connection, then cached in rsmd.
        if (rsmd == null) {
            rsmd = new JDBCResultSetMetaData(resultMetaData, connection);
        }

        return rsmd;
    }

    /**
     * Returns the 1-based index of the column of the label: a label as written, then a label or
     * a column name in any case.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {

        checkClosed();

        if (columnLabel == null) {
            throw Util.nullArgument("columnLabel");
        }

        // Three passes run in order: exact label, label ignoring case, then column name ignoring
        // case, and the first match in the earliest pass wins. With labels "ID" and "name", the
        // lookup "NAME" misses pass one and matches index 1 on pass two, giving 2.
        String[] labels = resultMetaData.columnLabels;

        for (int i = 0; labels != null && i < columnCount; i++) {
            if (columnLabel.equals(labels[i])) {
                return i + 1;
            }
        }

        for (int i = 0; labels != null && i < columnCount; i++) {
            if (columnLabel.equalsIgnoreCase(labels[i])) {
                return i + 1;
            }
        }

        // Column names are compared only after both label passes fail; null entries are skipped,
        // and a null labels or columns array skips its passes.
        for (int i = 0; resultMetaData.columns != null && i < columnCount; i++) {
            if (resultMetaData.columns[i] != null
                    && columnLabel.equalsIgnoreCase(resultMetaData.columns[i].getNameString())) {
                return i + 1;
            }
        }

        // A label that matches in no pass raises error 421, the same code a bad index gets.
        throw Util.sqlException(421, columnLabel);
    }

    // -- values

    /** Returns the value of the column in the current row, as the engine keeps it. */
    private Object getColumnValue(int columnIndex) throws SQLException {

        checkClosed();

        // Indexes are 1-based and bounded by the column count: with 3 columns, both 0 and 4 fail
        // with error 421.
        if (columnIndex < 1 || columnIndex > columnCount) {
            throw Util.sqlException(421, String.valueOf(columnIndex));
        }

        // A null current row, as before the first next or after the last row, is an error rather
        // than a null value.
        Object[] row = navigator.getCurrent();

        if (row == null) {
            throw Util.sqlException(3600, "no current row");
        }

        Object value = row[columnIndex - 1];

        // Every getter reaches this read, so this line decides what wasNull reports.
        wasNullValue = value == null;

        return value;
    }

    /** Returns the value of the column converted to the given type. */
    private Object getColumnInType(int columnIndex, Type targetType) throws SQLException {

        Object value = getColumnValue(columnIndex);

        if (value == null) {
            return null;
        }

        Type sourceType = columnTypes[columnIndex - 1];

        // A matching type code means no conversion at all, so the engine object is returned as it
        // is; otherwise the target type converts from the column type within the session.
        if (sourceType.typeCode == targetType.typeCode) {
            return value;
        }

        try {
            return targetType.convertToType(session, value, sourceType);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    private Number getNumber(int columnIndex, Type targetType) throws SQLException {

        Object value = getColumnValue(columnIndex);

        // Any Number the engine holds is returned without conversion and left to the primitive
        // getter to narrow, so a BigDecimal 300 read by getByte gives 300 - 256 = 44. Only values
        // that are not numbers go through the engine conversion.
        if (value == null || value instanceof Number) {
            return (Number) value;
        }

        return (Number) getColumnInType(columnIndex, targetType);
    }

    /** Returns the Java date, time or timestamp of the column, in the session time zone. */
    private Object getDateTime(int columnIndex, Type targetType) throws SQLException {

        // Two steps: the engine first brings the value to the SQL date, time or timestamp type,
        // then a type object turns it into the java.sql object.
        Object value = getColumnInType(columnIndex, targetType);

        if (value == null) {
            return null;
        }

        Type sourceType = columnTypes[columnIndex - 1];
        // When the column already has the target type code, the column's own type object does the
        // Java conversion; otherwise the target type does it.
        Type type       = sourceType.typeCode == targetType.typeCode ? sourceType : targetType;

        try {
            return type.convertSQLToJava(session, value);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    /**
     * Returns the instant whose wall-clock time in the time zone of the calendar is the
     * wall-clock time of the given instant in the session time zone.
     */
    private long toCalendarMillis(long millis, Calendar cal) {

        // The order matters: the session calendar reads the stored instant, and the caller's
        // calendar then builds the new one.
        long wallClock = DataspaceDateTime.convertMillisFromCalendar(session.getCalendar(),
                                                                     millis);

        return DataspaceDateTime.convertMillisToCalendar(cal, wallClock);
    }

    @Override
    public boolean wasNull() throws SQLException {

        checkClosed();

        // Reports on the last column read by any getter, and false before any read.
        return wasNullValue;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {

        Object value = getColumnValue(columnIndex);

        // Null and String values come back without conversion.
        if (value == null || value instanceof String) {
            return (String) value;
        }

        Type sourceType = columnTypes[columnIndex - 1];

        // Columns of type OTHER are turned into their Java object and then passed through
        // String.valueOf, so the text is that object's toString rather than an engine cast to
        // VARCHAR.
        if (sourceType.typeCode == Types.OTHER) {
            try {
                return String.valueOf(sourceType.convertSQLToJava(session, value));
            } catch (DataspaceException e) {
                throw Util.sqlException(e);
            }
        }

        // Every other type is cast to VARCHAR by the engine.
        return (String) getColumnInType(columnIndex, Type.SQL_VARCHAR);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {

        Object value = getColumnInType(columnIndex, Type.SQL_BOOLEAN);

        // A null column reads as false; wasNull tells it apart from a stored false.
        return value != null && (Boolean) value;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {

        // Byte and short both ask the engine for SMALLINT when the value is not already a number,
        // and narrow the result afterwards.
        Number value = getNumber(columnIndex, Type.SQL_SMALLINT);

        // Null gives 0, as it does for every primitive getter here.
        return value == null ? 0 : value.byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {

        Number value = getNumber(columnIndex, Type.SQL_SMALLINT);

        return value == null ? 0 : value.shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {

        Number value = getNumber(columnIndex, Type.SQL_INTEGER);

        return value == null ? 0 : value.intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {

        Number value = getNumber(columnIndex, Type.SQL_BIGINT);

        return value == null ? 0 : value.longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {

        // Float reads go through DOUBLE and are narrowed by floatValue, so a value beyond the
        // float range becomes infinity.
        Number value = getNumber(columnIndex, Type.SQL_DOUBLE);

        return value == null ? 0 : value.floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {

        Number value = getNumber(columnIndex, Type.SQL_DOUBLE);

        return value == null ? 0 : value.doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {

        Object value = getColumnValue(columnIndex);

        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }

        // Numbers other than BigDecimal are parsed from their toString, so Double 1.5 gives 1.5.
        // Other values are read as strings and trimmed, so " 12.50 " gives 12.50 with scale 2.
        // Text that is not a number, such as the Double NaN, raises error 3438 with that text.
        String text = value instanceof Number ? value.toString() : getString(columnIndex);

        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            throw Util.sqlException(3438, text);
        }
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {

        BigDecimal value = getBigDecimal(columnIndex);

        // DOWN truncates toward zero: 12.345 at scale 2 gives 12.34 and -12.345 gives -12.34; a
        // larger scale pads with zeros.
        return value == null ? null : value.setScale(scale, RoundingMode.DOWN);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {

        Object value = getColumnValue(columnIndex);

        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }

        // A LOB column held as BlobData is read in full through a client on the session, from
        // position 1 for its whole length.
        if (columnTypes[columnIndex - 1].isLobType() && value instanceof BlobData) {
            Blob blob = new JDBCBlobClient(session, (BlobData) value);

            return blob.getBytes(1, (int) blob.length());
        }

        // Values that are neither byte arrays nor BinaryData are first cast to VARBINARY by the
        // engine, and that result is then read as BinaryData.
        if (!(value instanceof BinaryData)) {
            value = getColumnInType(columnIndex, Type.SQL_VARBINARY);
        }

        return ((BinaryData) value).getBytes();
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return (Date) getDateTime(columnIndex, Type.SQL_DATE);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return (Time) getDateTime(columnIndex, Type.SQL_TIME);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return (Timestamp) getDateTime(columnIndex, Type.SQL_TIMESTAMP);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {

        // Without a calendar, or for a null value, the session-zone value is returned unchanged.
        Date value = getDate(columnIndex);

        return value == null || cal == null ? value
                                            : new Date(toCalendarMillis(value.getTime(), cal));
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {

        Time value = getTime(columnIndex);

        return value == null || cal == null ? value
                                            : new Time(toCalendarMillis(value.getTime(), cal));
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {

        Timestamp value = getTimestamp(columnIndex);

        if (value == null || cal == null) {
            return value;
        }

        // A Timestamp built from millis keeps only milliseconds, so a value at .123456789 seconds
        // would come out as .123000000; copying the nanos back restores .123456789.
        Timestamp adjusted = new Timestamp(toCalendarMillis(value.getTime(), cal));

        adjusted.setNanos(value.getNanos());

        return adjusted;
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {

        String value = getString(columnIndex);

        // The US_ASCII charset encodes any character outside ASCII as '?'.
        return value == null ? null
                             : new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {

        // getObject is used so that a BLOB column streams from its client; any other value is read
        // again as bytes and wrapped in memory.
        Object value = getObject(columnIndex);

        if (value == null || value instanceof Blob) {
            return value == null ? null : ((Blob) value).getBinaryStream();
        }

        return new ByteArrayInputStream(getBytes(columnIndex));
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {

        Object value = getObject(columnIndex);

        // CLOB columns stream through their client; any other value is read again as a string and
        // wrapped in a StringReader.
        if (value == null || value instanceof Clob) {
            return value == null ? null : ((Clob) value).getCharacterStream();
        }

        return new StringReader(getString(columnIndex));
    }

    /**
     * Returns the value as its Java object: arrays as {@link JDBCArray}, BLOB and CLOB values
     * as clients that read them from the session, other values as their type gives them.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {

        Object value = getColumnValue(columnIndex);

        if (value == null) {
            return null;
        }

        Type type = columnTypes[columnIndex - 1];

        try {
            // Arrays are checked first; the engine array becomes a JDBCArray that takes its
            // element type from the column type.
            if (type.isArrayType()) {
                return new JDBCArray((Object[]) value, type.collectionBaseType(), connection);
            }

            // LOB columns give clients built over the session and the LOB handle; a LOB type
            // holding anything other than BlobData or ClobData falls through to the type's own
            // conversion.
            if (type.isLobType() && value instanceof BlobData) {
                return new JDBCBlobClient(session, (BlobData) value);
            }

            if (type.isLobType() && value instanceof ClobData) {
                return new JDBCClobClient(session, (ClobData) value);
            }

            return type.convertSQLToJava(session, value);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {

        // A null or empty type map is treated as no map; any entry makes the call unsupported.
        if (map != null && !map.isEmpty()) {
            throw Util.notSupported();
        }

        return getObject(columnIndex);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {

        if (type == null) {
            throw Util.nullArgument("type");
        }

        Object value;

        // Known classes go to their typed getters so they get the same conversions; any other
        // class takes getObject's value and is cast to that class.
        if (type == String.class) {
            value = getString(columnIndex);
        } else if (type == Integer.class) {
            value = getInt(columnIndex);
        } else if (type == Long.class) {
            value = getLong(columnIndex);
        } else if (type == Short.class) {
            value = getShort(columnIndex);
        } else if (type == Byte.class) {
            value = getByte(columnIndex);
        } else if (type == Boolean.class) {
            value = getBoolean(columnIndex);
        } else if (type == Double.class) {
            value = getDouble(columnIndex);
        } else if (type == Float.class) {
            value = getFloat(columnIndex);
        } else if (type == BigDecimal.class) {
            value = getBigDecimal(columnIndex);
        } else if (type == byte[].class) {
            value = getBytes(columnIndex);
        } else if (type == Date.class) {
            value = getDate(columnIndex);
        } else if (type == Time.class) {
            value = getTime(columnIndex);
        } else if (type == Timestamp.class) {
            value = getTimestamp(columnIndex);
        } else {
            value = getObject(columnIndex);
        }

        // The primitive getters turn NULL into 0 or false, so getInt on a NULL column would give
        // Integer 0; checking wasNullValue here returns null instead, for every branch.
        if (wasNullValue) {
            return null;
        }

        try {
            // A value of another class, such as asking for java.util.UUID where getObject gives a
            // String, fails with error 5561 naming the requested class.
            return type.cast(value);
        } catch (ClassCastException e) {
            throw Util.sqlException(5561, type.getName());
        }
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {

        Object value = getObject(columnIndex);

        if (value == null || value instanceof Blob) {
            return (Blob) value;
        }

        // A byte array from the column's conversion is wrapped in an in-memory JDBCBlob; anything
        // else that is not a Blob raises error 5561.
        if (value instanceof byte[]) {
            return new JDBCBlob((byte[]) value);
        }

        throw Util.sqlException(5561, "BLOB");
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {

        Object value = getObject(columnIndex);

        if (value == null || value instanceof Clob) {
            return (Clob) value;
        }

        // A String from the column's conversion is wrapped in a JDBCClob; anything else that is
        // not a Clob raises error 5561.
        if (value instanceof String) {
            return new JDBCClob((String) value);
        }

        throw Util.sqlException(5561, "CLOB");
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {

        Object value = getObject(columnIndex);

        // Only array columns pass, because getObject gives them as JDBCArray; every other value
        // raises error 5561.
        if (value == null || value instanceof Array) {
            return (Array) value;
        }

        throw Util.sqlException(5561, "ARRAY");
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {

        String value = getString(columnIndex);

        if (value == null) {
            return null;
        }

        // The string must parse as a URL; otherwise error 3438 carries the text.
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            throw Util.sqlException(3438, value);
        }
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        // National strings are read exactly like ordinary strings.
        return getString(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw Util.notSupported();
    }

    // -- the same by column label

    @Override
    public String getString(String columnLabel) throws SQLException {
        // Each label getter resolves the label with findColumn first, so an unknown label fails
        // with error 421, and a closed result set fails there, before the indexed getter runs.
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        // findColumn runs before the unsupported throw, so an unknown label reports error 421
        // rather than not supported.
        return getUnicodeStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return getRef(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return getArray(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel,
                            Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    // -- the result set is read only

    @Override
    public boolean rowUpdated() throws SQLException {

        // Rows are never updated, inserted or deleted through this result set, so all three checks
        // answer false once the closed check passes.
        checkClosed();

        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {

        checkClosed();

        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {

        checkClosed();

        return false;
    }

    @Override
    public void insertRow() throws SQLException {
        // Row changes and moves to the insert row are not supported; these methods throw without a
        // closed check, so a closed result set also reports not supported.
        throw Util.notSupported();
    }

    @Override
    public void updateRow() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // Every updater, by index or by label, throws not supported without reading the column or
        // resolving the label.
        throw Util.notSupported();
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateObject(int columnIndex, Object x, int length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateObject(String columnLabel, Object x, int length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw Util.notSupported();
    }

    /**
     * Ref, LOB, array, row id, national, XML and stream updaters follow the same rule, whatever
     * length they are given.
     */
    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {

        // Only types this object can be assigned to unwrap, such as ResultSet or the class itself,
        // and the same object is returned for them.
        if (isWrapperFor(iface)) {
            return iface.cast(this);
        }

        // Any other interface, or null, is rejected as an invalid argument that names it.
        throw Util.invalidArgument("iface: " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Null answers false instead of throwing; the check uses the runtime class, so an instance
        // of a subclass also answers true for that subclass.
        return iface != null && iface.isAssignableFrom(getClass());
    }
}
