package com.alvitra.sdo.rowset;

import com.alvitra.Trace;
import com.alvitra.ds.jdbc.Util;
import org.hsqldb.lib.CharArrayWriter;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.HsqlByteArrayOutputStream;
import org.hsqldb.lib.MD5;
import org.hsqldb.lib.StringConverter;
import org.hsqldb.lib.StringInputStream;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.stable.table.DataFrame;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.SQLQueryParameterList;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sdo.tuple.CollectionTupleSet;
import com.alvitra.sdo.utils.SDOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Expandable <code>RowSet</code> implementation
 */
public class RowSet extends MetaDataProvider implements RowSetInterface {

    /**
     * Cursor position is zero-based: -1 means before the first row and rows.size() means after the
     * last row. getRow() reports currentRow + 1, so the JDBC-style row number is one-based.
     */
    protected transient int currentRow = -1;

    /**
     * Set by trackNull() on every typed getter, so wasNull() only reflects the most recent getter
     * call. Before any getter has been called it stays false.
     */
    private transient boolean wasNullValue = false;

    protected RowMetaData meta = null;

    private Object returnCodeValue = null;

    /**
     * Positions match meta.getOutParameterNames(). The array is null until it is sized in the
     * metadata constructor or filled by populateOutParameters().
     */
    private Object outParameterValues[] = null;

    protected List<Row> rows = null;

    private boolean readOnly = false;

    /**
     * Holds the MD5 digest of the protect() password; non-null means the RowSet is protected.
     * While it is set, setReadOnly() is rejected.
     */
    private byte encryptedPassword[] = null;

    /**
     * Created lazily by addRowSetListener(); while it is null, the notify methods return without
     * building an event.
     */
    private transient List<RowSetListener> listeners = null;

    /** Page (fetch) size */
    private transient int pageSize = 0;

    /**
     * Holds LOB holders keyed by LOB id. They are used to replace LOBs with
     * proxies and to fetch all LOB contents in <code>asRowSet()</code>.
     */
    private transient Map<Long, RowSetLobHolder> rowSetLobHolders;

    private transient Statement parserStatement;


    /**
     * Creates an empty <code>RowSet</code>
     */
    public RowSet() {
        meta = new RowMetaData();
        rows = new ArrayList<Row>();
    }

    /**
     * Creates an empty <code>RowSet</code> with the given
     * <code>RowMetaData</code>
     * 
     * @param descriptor <code>RowMetaData</code>
     */
    public RowSet(RowMetaData descriptor) {

        // The descriptor is kept by reference, not copied, and setHash() changes it in place. Rows
        // joining later are checked against this hash.
        meta = descriptor;
        meta.setHash();
        rows = new ArrayList<Row>();

        if (descriptor.getOutParameterCount() > 0) {
            outParameterValues = new Object[descriptor.getOutParameterCount()];
        }

        // Both the failure and the exception are ignored here; beforeFirst() only resets the
        // cursor to -1.
        try {
            beforeFirst();
        } catch (Exception e) {
            // no action
        }

    }

    /**
     * Creates a <code>RowSet</code> from the given <code>ResultSet</code>
     * 
     * @param set <code>RowSet</code>
     * @throws SQLException
     */
    public RowSet(RowSet set) throws SQLException {
        // The copy takes a clone of the source metadata. populateData() then reads the source
        // through the ResultSet interface, so it advances the source cursor from its current
        // position, not from the start.
        meta = set.getRowMetaData();
        populateData(set);
        beforeFirst(); // new RowSet is created
    }

    /**
     * Creates a <code>RowSet</code> from the provided column names and their
     * values. The MetaData of the RowSet will be created. Also the RowSet will
     * contain a single <code>Row</code> containing the given values
     * 
     * @param names String array
     * @param values Object array
     * @throws SQLException if provided column names and their values have some
     * problems
     */
    public RowSet(String[] names, Object[] values) throws SQLException {
        // Column types come from the runtime class of each value; a null value gives an
        // Object.class column. The names and values arrays must be the same length, or indexing
        // fails.
        meta = new RowMetaData(1);
        for (int i = 0; i < names.length; i++) {
            meta.addColumn(names[i], values[i] != null ? values[i].getClass()
                    : Object.class);
        }

        rows = new ArrayList<Row>();
        Row row = new Row(meta);
        try {
            for (int i = 0; i < values.length; i++) {
                row.setColumn(i + 1, values[i]);
            }
        } catch (RowException error) {
            throw new SQLException(error.getMessage());
        }

        // add formed Row to the RowSet
        rows.add(row);

        // A new RowSet always starts before the first row, so the first next() lands on row 1.
        beforeFirst(); // new RowSet is created
    }

    /**
     * Returns associated meta data
     * 
     * @return RowMetaData
     */
    @Override
    public RowMetaData getRowMetaData() {
        // The caller receives a copy, so changes to it do not affect this RowSet. getMeta()
        // returns the live instance instead.
        if (meta != null) {
            return meta.clone();
        }

        return null;
    }

    /**
     * Returns associated meta data
     * 
     * @return RowMetaData
     */
    @Override
    public RowMetaData getMeta() {
        return meta;
    }

    /**
     * Returns return code value.
     * 
     * @return return code value
     */
    @Override
    public Object getReturnCodeValue() {
        return returnCodeValue;
    }

    /**
     * Set return code value
     * 
     * @param code Object
     */
    @Override
    public void setReturnCodeValue(Object code) {
        returnCodeValue = code;
    }

    /**
     * Returns index of the out parameter with provided name.
     * 
     * @param name String
     * @return int
     */
    @Override
    public int getOutParameterIndex(String name) {
        if (meta.getOutParameterNames() == null) {
            return -1;
        }

        // Out-parameter names are matched case-sensitively and the result is zero-based. Column
        // lookup in findColumn() is case-insensitive and one-based.
        for (int i = 0; i < meta.getOutParameterNames().length; i++) {
            if (meta.getOutParameterNames()[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns out parameter name at given index
     * 
     * @param index int
     * @return Object
     */
    @Override
    public String getOutParameterName(int index) {
        if (meta.getOutParameterNames() == null) {
            return null;
        }
        if (index >= 0 && index < meta.getOutParameterCount()) {
            return meta.getOutParameterNames()[index];
        }

        return null;
    }

    /**
     * Returns out parameter value at given index
     * 
     * @param index int
     * @return Object
     */
    @Override
    public Object getOutParameterValue(int index) {
        // This throws NullPointerException if outParameterValues was never allocated, that is, no
        // out parameters were set up in the constructor and populateOutParameters() has not run.
        if (index >= 0 && index < outParameterValues.length) {
            return outParameterValues[index];
        }

        return null;
    }

    /**
     * Sets out parameter value with respect to incoming out parameter name
     * 
     * @param name String
     * @param value Object
     */
    @Override
    public void setOutParameterValue(String name, Object value)
            throws RowException {
        int index = getOutParameterIndex(name);
        if (index != -1) {
            setOutParameterValue(index, value);
        } else {
            throw new RowException("Specified index is out of bounds.");
        }
    }

    /**
     * Sets out parameter value with respect to incoming out parameter index
     * 
     * @param index int
     * @param value Object
     */
    @Override
    public void setOutParameterValue(int index, Object value)
            throws RowException {
        // A name lookup doubles as the bounds check, because getOutParameterName returns null for
        // any index outside 0..count-1.
        if (getOutParameterName(index) == null) {
            throw new RowException("Specified index is out of bounds.");
        }

        try {
            Class<?> dataType = this.getMeta()
                                    .getOutputParameterTypeClass(index);

            // A null value throws NullPointerException here. An enum is accepted for a String
            // parameter and stored as its name(); any other mismatch raises RowException.
            if (dataType.isAssignableFrom(value.getClass())) {
                outParameterValues[index] = value;
            } else if (dataType.equals(String.class)
                    && value.getClass().isEnum()) {
                outParameterValues[index] = ((Enum<?>) value).name();
            } else {
                throw new RowException("Incompatible data type '"
                        + value.getClass().getName() + "'" + ", expected '"
                        + dataType.getName() + "'.");
            }
        } catch (MetaDataException error) {
            throw new RowException(error.getMessage());
        }
    }

    /**
     * Returns out parameter value with provided out parameter name
     * 
     * @param name String
     * @return Object
     */
    @Override
    public Object getOutParameterValue(String name) {
        int index = getOutParameterIndex(name);
        if (index >= 0) {
            return outParameterValues[index];
        }

        return null;
    }

    /**
     * Populates both return code value and other out parameter values from
     * the given callable statement.
     * 
     * @param callable CallableStatement
     * @param parameters SQLQueryParameterList
     * @throws SQLException
     */
    @Override
    public void populateOutParameters(CallableStatement callable,
            SQLQueryParameterList parameters) throws SQLException {
        // A null parameter list leaves both the out parameters and the return code exactly as they
        // were.
        if (parameters == null) {
            return;
        }

        List<String> names = new ArrayList<String>(10);
        List<Object> values = new ArrayList<Object>(10);
        List<SQLType> types = new ArrayList<SQLType>(10);

        Iterator<SQLQueryParameter> iterator = parameters.iterator();
        for (; iterator.hasNext();) {
            SQLQueryParameter param = iterator.next();
            // Only OUT and INOUT parameters are read from the statement; IN parameters are
            // skipped.
            if (param.getMode() == SQLQueryParameterMode.OUT.getMode()
                    || param.getMode() == SQLQueryParameterMode.INOUT.getMode()) {

                String name = param.getName();

                Object value = callable.getObject(param.getOrdinal());

                // The return code is stored apart from the out parameters, so it never takes up an
                // out-parameter index.
                if (param.isReturnCode()) {
                    // this is a return code parameter, not out
                    meta.setHasReturnCode(true);
                    returnCodeValue = value;
                } else {
                    // and this is a common out parameter
                    names.add(name);
                    types.add(SQLType.typeForId(param.getType()));
                    values.add(value);
                }
            }
        }

        // populate out parameter names
        String outParameterNames[] = new String[names.size()];
        names.toArray(outParameterNames);

        // Names and types are replaced on the shared meta object, which also changes the metadata
        // seen by any RowSet or Row that holds the same instance.
        meta.setOutParameterNamesAndTypes(outParameterNames,
                types.toArray(new SQLType[types.size()]));

        // populate out parameter values
        outParameterValues = values.toArray();
    }

    /**
     * Adds a new <code>Row</code> created from provided values. To be valid the
     * number of provided values should be equals to the currently set number of
     * columns
     * 
     * @param rowValues Object[]
     * @return boolean
     * @deprecated use addToRowSet(Object[] rowValues) throws SQLException
     */
    @Override
    @Deprecated
    public boolean addRow(Object[] rowValues) {
        try {
            // Unlike addToRowSet(), this path checks neither read-only state nor value count. Any
            // failure is reported only as a false return.
            Row row = new Row((MetaDataProvider) this);
            for (int i = 1; i <= rowValues.length; i++) {
                row.setColumn(i, rowValues[i - 1]);
            }
            rows.add(row);

            // The listener index is one-based, and the new row is last, so it equals the new size.
            // For example, the third row added is reported as index 3.
            notifyRowAdded(rows.size());

            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Adds a new <code>Row</code> created from provided values. To be valid the
     * number of provided values should be equals to the currently set number of
     * columns
     * 
     * @param rowValues Object[]
     * 
     * @exception SQLException thrown if the number of provided values is not
     * equals to the currently set number of columns, if the <code>RowSet</code>
     * is read-only or something went wrong creating set of values into the
     * RowSet
     */
    @Override
    public synchronized void addToRowSet(Object... rowValues) throws SQLException {
        // The read-only check comes first, so a protected read-only set rejects the call before
        // the values are examined.
        checkRowSetIsUpdateable();
        if (rowValues.length != meta.getColumnCount()) {
            throw new SQLException(
                    "Provided values count and row columns count mismatch.");
        }

        try {
            Row row = new Row((MetaDataProvider) this);
            for (int i = 1; i <= rowValues.length; i++) {
                row.setColumn(i, rowValues[i - 1]);
            }
            rows.add(row);

            notifyRowAdded(rows.size());

        } catch (Exception error) {
            throw new SQLException(error.getMessage());
        }
    }

    /**
     * Adds new row into the <code>RowSet</code>. The meta data of provided row
     * should be equals to the meta data of current <code>RowSet</code>
     * 
     * @param row Row
     * @exception SQLException thrown if set meta datas are not equals or if
     * <code>RowSet</code> is read-only
     */
    @Override
    public synchronized void addToRowSet(Row row) throws SQLException {
        checkRowSetIsUpdateable();

        // A row built for this RowSet skips the check. A foreign row must have a null meta or a
        // matching metadata hash, then it is re-parented here and its own meta dropped so that
        // lookups go through this provider.
        if (row.provider != this) {
            if ((row.meta != null) && (row.meta.hash != meta.hash)) {
                throw new SQLException("Meta data mismatch.");
            }

            // the row have provider other then this RowSet, so
            // update provider
            row.provider = this;
            row.meta = null;
        }

        rows.add(row);

        notifyRowAdded(rows.size());
    }

    /**
     * Adds all rows from provided <code>RowSet</code> into current one. The
     * meta data of both <code>RowSets</code> should be equals.
     * 
     * @param other <code>RowSet</code>
     * @exception SQLException thrown if set meta datas are not equals or if
     * <code>RowSet</code> is read-only
     */
    public synchronized void addAll(RowSet other) throws SQLException {
        checkRowSetIsUpdateable();

        if (other.rows != null) {
            for (Row row : other.rows) {
                // Every row is re-parented as it goes, so the source RowSet no longer owns them.
                // If a mismatch is found partway through, the rows already moved stay in this set.
                if ((row.meta != null) && (row.meta.hash != meta.hash)) {
                    throw new SQLException("Meta data mismatch.");
                }

                // row have provider other then this RowSet, so update the
                // provider
                row.provider = this;
                row.meta = null;

                rows.add(row);

                notifyRowAdded(rows.size());
            }
        }
    }

    /**
     * Deletes the <code>Row</code> with provided row number (index).
     * <code>RowSetListeners</code> are notified by <code>rowDeleted()</code>
     * callback method.
     * 
     * @param index int is from 1 to current row count of the RowSet, can't be
     * less then 1
     * @return deleted Row
     * @exception SQLException thrown if provided index is out of range or if
     * <code>RowSet</code> is read-only
     */
    @Override
    public synchronized Row deleteFromRowSet(int index) throws SQLException {
        checkRowSetIsUpdateable();
        if ((index < 1) || (index > rows.size())) {
            throw new SQLException("Row index is out of range.");
        }

        // The row number is one-based, while list indices are zero-based.
        Row deletedRow = rows.remove(index - 1);

        notifyRowDeleted(deletedRow);

        // Keeps the cursor on the same logical row. Deleting the current row or any row before it
        // moves the cursor back by one. For example, with the cursor on row 3 (currentRow 2),
        // deleting row 2 leaves currentRow at 1, which is still the old third row.
        if (currentRow + 1 >= index) {
            currentRow--;
        }

        return deletedRow;
    }

    /**
     * Inserts provided row at the given index. This will force the method
     * <code>rowAdded(RowSetChangedEvent event)</code> of
     * <code>RowSetListeners</code> to be called.
     * 
     * @param index int
     * @param row Row
     * @exception SQLException thrown if provided index is out of range or if
     * undelying <code>RowSet</code> meta data is not equals to meta data of
     * provided <code>Row</code>
     */
    @Override
    public synchronized void insertIntoRowSet(int index, Row row)
            throws SQLException {
        checkRowSetIsUpdateable();
        // Inserting requires index <= size, so this cannot append past the end; use addToRowSet to
        // append.
        if ((index < 1) || (index > rows.size())) {
            throw new SQLException("Row index is out of range.");
        }

        if (row.provider != this) {
            if ((row.meta != null) && (row.meta.hash != meta.hash)) {
                throw new SQLException("Meta data mismatch.");
            }

            // row have provider other then this RowSet, so update the
            // provider
            row.provider = this;
            row.meta = null;
        }

        rows.add(index - 1, row);

        notifyRowAdded(index);
    }

    /**
     * Inserts provided row created from values at the given index. This will
     * force the method <code>rowAdded(RowSetChangedEvent event)</code> of
     * <code>RowSetListeners</code> to be called.
     * 
     * @param index int
     * @param rowValues Object[]
     * @exception SQLException thrown if provided index is out of range or if
     * number of values is not equals to RowSet columns count
     */
    @Override
    public synchronized void insertIntoRowSet(int index, Object[] rowValues)
            throws SQLException {
        checkRowSetIsUpdateable();
        if ((index < 1) || (index > rows.size())) {
            throw new SQLException("Row index is out of range.");
        }

        if (rowValues.length != meta.getColumnCount()) {
            throw new SQLException(
                    "Provided values count and row columns count mismatch.");
        }

        try {
            // The row reaches the other insertIntoRowSet, which repeats the range and read-only
            // checks. Errors from that call are wrapped again in a new SQLException that carries
            // only the message.
            Row row = new Row((MetaDataProvider) this);
            for (int i = 1; i <= rowValues.length; i++) {
                row.setColumn(i, rowValues[i - 1]);
            }
            insertIntoRowSet(index, row);
        } catch (Exception error) {
            throw new SQLException(error.getMessage());
        }
    }

    /**
     * Replaces a Row at the given index with a new provided Row
     * 
     * @param index int
     * @param row Row load
     * @return List<ColumnDescriptor> list of changed columns
     * @exception SQLException thrown if provided index is out of range, if set
     * meta datas are not equals or if <code>RowSet</code> is read-only
     */
    @Override
    public synchronized List<ColumnDescriptor> updateRowSet(int index, Row row)
            throws SQLException {
        checkRowSetIsUpdateable();

        if ((index < 1) || (index > rows.size())) {
            throw new SQLException("Row index is out of range.");
        }

        if (row.provider != this) {
            if ((row.meta != null) && (row.meta.hash != meta.hash)) {
                throw new SQLException("Meta data mismatch.");
            }

            // row have provider other then this RowSet, so update the
            // provider
            row.provider = this;
            row.meta = null;
        }

        // Changed columns are found by comparing old and new values with equals(); a null-to-null
        // pair counts as unchanged. If this comparison fails, the error is printed and the
        // replacement still happens.
        List<ColumnDescriptor> columnDescriptors = new ArrayList<ColumnDescriptor>();

        try {
            Row oldRow = getRowAt(index);
            for (int i = 1; i <= row.getColumnCount(); i++) {
                Object oldRowValue = oldRow.getColumn(i);
                Object rowValue = row.getColumn(i);
                if (((oldRowValue == null) && (rowValue != null))
                        || ((oldRowValue != null) && !oldRowValue
                                .equals(rowValue))) {

                    columnDescriptors.add(meta.getColumnDescriptor(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The whole row object is replaced, and listeners are notified even when no column
        // changed.
        rows.set(index - 1, row);

        notifyRowUpdated(index);

        return columnDescriptors;
    }

    /**
     * Replaces a Row at the given index with a new Row constructed from
     * provided values
     * 
     * @param index int
     * @param rowValues Object[]
     * @return List<ColumnDescriptor> list of changed columns
     * @exception SQLException thrown if provided index is out of range or if
     * number of provided values is not equals to the <code>RowSet's</code>
     * column count
     */
    @Override
    public synchronized List<ColumnDescriptor> updateRowSet(int index,
            Object[] rowValues) throws SQLException {
        checkRowSetIsUpdateable();

        if ((index < 1) || (index > rows.size())) {
            throw new SQLException("Row index is out of range.");
        }

        if (rowValues.length != meta.getColumnCount()) {
            throw new SQLException(
                    "Provided values count and row columns count mismatch.");
        }

        try {
            Row row = getRowAt(index);
            List<ColumnDescriptor> columnDescriptors = new ArrayList<ColumnDescriptor>();
            for (int i = 1; i <= rowValues.length; i++) { // columns are
                // indexed from 1
                Object rowValue = row.getColumn(i);
                // Only columns whose value actually changed are written. Listeners are notified
                // once, and only when at least one column changed.
                if (((rowValue == null) && (rowValues[i - 1] != null))
                        || ((rowValue != null) && !rowValue
                                .equals(rowValues[i - 1]))) {
                    // update column value only if it is changed
                    row.setColumn(i, rowValues[i - 1]);
                    columnDescriptors.add(meta.getColumnDescriptor(i));
                }
            }

            if (!columnDescriptors.isEmpty()) {
                notifyRowUpdated(index);
            }

            return columnDescriptors;
        } catch (Exception error) {
            throw new SQLException(error.getMessage());
        }
    }

    /**
     * Returns the <code>Row</code> with provided index
     * 
     * @param index int is from 1 to current row count of the RowSet, can't be
     * less then 1
     * @return Row
     * @exception SQLException thrown if provided index is out of range
     */
    @Override
    public Row getRowAt(int index) throws SQLException {
        if ((index < 1) || (index > rows.size())) {
            throw new SQLException("Row index is out of range.");
        }

        return rows.get(index - 1); // indexed from 1
    }

    /**
     * Creates a new <code>Row</code> with meta data same as provided
     * <code>RowSet</code>
     * 
     * @return Row
     */
    @Override
    public Row newRow() {
        return new Row((MetaDataProvider) this);
    }

    /**
     * Returns <i>true</i> if the <code>RowSet</code> is empty
     * 
     * @return boolean
     */
    @Override
    public boolean isEmpty() {
        // A set counts as empty only when it has no rows, no out-parameter values, and no non-null
        // return code. A set with zero rows but out parameters is not empty.
        return ((outParameterValues == null || outParameterValues.length <= 0)
                && (!meta.hasReturnCode() || returnCodeValue == null)
                && rows.size() <= 0);
    }

    /**
     * Returns the number of rows in the <code>RowSet</code>.
     * 
     * @return int
     */
    @Override
    public int getRowCount() {
        return rows.size();
    }


    /**
     * Returns <i>true</i> if the <code>RowSet</code> is read only. All
     * <code>RowSets</code> are writable by default.
     * 
     * @return boolean true if the RowSet is read only
     */
    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Set the read only flag of the <code>RowSet</code>. All
     * <code>RowSets</code> are writable by default.
     * Throws SQLException if the RowSet is protected. In this case to
     * <code>unprotect</code> the method should be called with the correct
     * password.
     * 
     * @param readOnly
     * @exception SQLException
     */
    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // While protected, the read-only flag is frozen in either direction; unprotect() must be
        // called first.
        if (isProtected()) {
            throw new SQLException(
                    "RowSet is protected by password, failed to change read only flag.");
        }

        this.readOnly = readOnly;
    }

    /**
     * Returns <i>true</i> if the <code>RowSet</code> is protected by a
     * password.
     * 
     * @return boolean
     */
    @Override
    public boolean isProtected() {
        return encryptedPassword != null;
    }

    /**
     * Protects the RowSet with provided password. If the RowSet is already
     * protected, the same password must be provided. To get rid of the
     * protection the <code>unprotect</code> method should be called with the
     * same password.
     * 
     * @param password String
     * @exception SQLException thrown if RowSet is already protected with
     * another password
     */
    @Override
    public void protect(String password) throws SQLException {
        // A repeat call with the same password does nothing; a different password is rejected
        // without replacing the stored digest.
        byte[] digest = MD5.digest(password, null);

        if (encryptedPassword != null) {
            // RowSet is already protected
            if (!Arrays.equals(encryptedPassword, digest)) {
                throw new SQLException(
                        "RowSet is already protected, failed to ptotect with wrong password.");
            }
        } else {
            encryptedPassword = digest;
        }

    }

    /**
     * Unprotects the RowSet with the given password. Nothing happens if the
     * RowSet is not protected.
     * 
     * @param password String
     * @exception SQLException thrown if the password is wrong
     */
    @Override
    public void unprotect(String password) throws SQLException {
        byte[] digest = MD5.digest(password, null);

        // When the set is not protected, the password is not checked and the call does nothing.
        if (encryptedPassword != null) {
            // RowSet is already protected
            if (!Arrays.equals(this.encryptedPassword, digest)) {
                throw new SQLException(
                        "Wrong password. Failed to unprotect RowSet.");
            }

            encryptedPassword = null;
        }

    }

    /**
     * Adds new listener the RowSet. The same listener will not be added twice.
     * 
     * @param listener RowSetListener
     */
    @Override
    public void addRowSetListener(RowSetListener listener) {
        if (listener == null) {
            return;
        }

        if (listeners == null) {
            listeners = new ArrayList<RowSetListener>();
        }

        boolean exists = false;
        // Listeners are compared by identity, not equals(), so two equal but distinct listener
        // objects are both kept.
        for (RowSetListener l : listeners) {
            if (l == listener) {
                exists = true;
            }
        }

        if (!(exists)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the given listener from the list of listeners
     * 
     * @param listener RowSetListener
     */
    @Override
    public void removeRowSetListener(RowSetListener listener) {
        if ((listeners == null) || (listener == null)) {
            return;
        }

        for (int i = 0; i < listeners.size(); i++) {
            if (listener == listeners.get(i)) {
                listeners.remove(i);
                break;
            }
        }
    }

    // ------------------------------------------------- event listeners
    private void notifyRowDeleted(Row row) {
        if (listeners == null) {
            return;
        }

        RowSetChangedEvent event = new RowSetChangedEvent(this, row);
        for (RowSetListener listener : listeners) {
            listener.rowDeleted(event);
        }
    }

    private void notifyRowUpdated(int index) {
        if (listeners == null) {
            return;
        }

        // The index is one-based. The event carries the row object that is in the list at the
        // moment of notification.
        RowSetChangedEvent event = new RowSetChangedEvent(this, index,
                rows.get(index - 1));
        for (RowSetListener listener : listeners) {
            listener.rowUpdated(event);
        }
    }

    private void notifyRowAdded(int index) {
        if (listeners == null) {
            return;
        }

        RowSetChangedEvent event = new RowSetChangedEvent(this, index,
                rows.get(index - 1));
        for (RowSetListener listener : listeners) {
            listener.rowAdded(event);
        }
    }

    private void notifyRowUpdated() {
        // Converts the zero-based cursor to the one-based index that notifyRowUpdated expects.
        notifyRowUpdated(currentRow + 1);
    }

    // ---------------------------------------------- RowSetProvider methods
    /**
     * Creates a new <code>RowSet</code> selected from the current one with
     * starting and ending rows defined by the given indexes
     * 
     * @param startRowIndex - starting row index, the first index of rows is 1
     * @param endRowIndex - ending row index
     * @return <code>RowSet</code>
     * @exception SQLException if <code>RowSet</code> can't be constructed from
     * the given properties
     */
    @Override
    public RowSet selectFromRowSet(int startRowIndex, int endRowIndex)
            throws SQLException {

        if ((startRowIndex < 1) || (startRowIndex > rows.size())) {
            throw new SQLException("Start row index is out of range.");
        }

        if ((endRowIndex < 1) || (endRowIndex > rows.size())) {
            throw new SQLException("End row index is out of range.");
        }

        if (startRowIndex > endRowIndex) {
            throw new SQLException(
                    "Start row index is greater then end row index.");
        }

        // The sub-RowSet shares the same Row objects, not copies, and addToRowSet does not
        // re-parent rows whose provider is this set, so the rows stay attached to this set.
        RowSet rowSet = new RowSet(getRowMetaData());

        for (int i = startRowIndex; i <= endRowIndex; i++) {
            rowSet.addToRowSet(rows.get(i - 1)); // rows are indexed from 1
        }

        return rowSet;
    }

    /**
     * Selects rows from the <code>RowSet</code> whose values in the column
     * with the given name are equal to the provided column value.
     * 
     * @param columnName String
     * @param columnValue Object
     * @return RowSet
     * @exception SQLException if provided column with name doesn't exist or
     * other errors occur
     */
    @Override
    public RowSet selectFromRowSet(String columnName, Object columnValue)
            throws SQLException {
        int columnIndex;
        // findColumn returns a one-based index or -1, so -1 is the only value meaning not found.
        if ((columnIndex = findColumn(columnName)) == -1) { // column indexed
            // from 1
            throw new SQLException("Column with provided name does not exist.");
        }

        RowSet rowSet = new RowSet(getRowMetaData());

        for (Row row : rows) {
            try {
                Object value = row.getColumn(columnIndex); // column indexed
                // from 1
                if (((value == null) && (columnValue == null))
                        || ((value != null) && value.equals(columnValue))) {
                    rowSet.addToRowSet(row);
                }
            } catch (RowException e) {
                throw new SQLException(e.getMessage());
            } finally {
                // close() does nothing on RowSet, so calling it on every pass leaves the result
                // usable.
                if (rowSet != null) {
                    try {
                        rowSet.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return rowSet;
    }


    // ---------------------------------------------------- Population methods
    /**
     * Populates <code>Meta</code> object from the incoming
     * <code>ResultSet</code>
     * 
     * @param set Resultset
     * @throws SQLException
     */
    protected void populateMetaData(ResultSet set) throws SQLException {
        meta = createMetaData(set);
    }

    /**
     * Populates Rows into the RowSet from the given ResultSet
     * 
     * @param set ResultSet
     * @throws SQLException
     */
    private void populateData(ResultSet set) throws SQLException {
        if (set == null) {
            throw new IllegalArgumentException("ResultSet is null.");
        }

        if (meta == null) {
            throw new IllegalArgumentException("Metadata is not yet initialized.");
        }

        // Any previously held rows are discarded. Columns that read as SQL NULL are never set, so
        // they keep the Row's default value.
        rows = new ArrayList<Row>();
        int columnCount = meta.getColumnCount();
        while (set.next()) {
            Row row = new Row((MetaDataProvider) this);
            try {
                for (int i = 1; i <= columnCount; i++) {
                    Object value = set.getObject(i);
                    if (!(set.wasNull())) {
                        row.setColumn(i, value);
                    }
                }
            } catch (RowException error) {
                throw new SQLException(error.getMessage());
            }

            // add created row to the set
            rows.add(row);
        }
    }

    // ------------------------------------------------------------------------
    // ResultSet in-memory traverse and other supporting methods
    /**
     * Returns index of column having given name. If such column is not found
     * the method returns -1
     * 
     * @param columnName String
     * @return int
     */
    @Override
    public int findColumn(String columnName) {
        int index = 0;
        // Names are matched case-insensitively and the first match wins, so a duplicate name can
        // only reach its first column by name.
        for (String column : meta.getColumnNames()) {
            index++;
            if (column.equalsIgnoreCase(columnName)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Moves the cursor to the given row position, counted from 0. A negative
     * value is added to the position of the last row.
     * 
     * @param row - row position
     * @return <code>true</code> if the cursor is on a valid row,
     * <code>false</code> otherwise, in which case the cursor is not moved
     * @exception <code>SQLException</code>
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        // Negative positions count back from the last row: -1 becomes size-2, not the last row. An
        // out-of-range result leaves the cursor where it was.
        row = (row < 0) ? (rows.size() - 1) + row : row;
        if (row >= 0 && row < rows.size()) {
            currentRow = row;
            return true;
        }

        return false;
    }

    /**
     * Moves the cursor to the end of this <code>RowSet</code> object, just
     * after the last row.
     * 
     * @exception SQLException
     */
    @Override
    public void afterLast() throws SQLException {
        currentRow = rows.size();
    }

    /**
     * Moves the cursor to the front of this <code>RowSet</code> object, just
     * before the first row.
     * 
     * @exception <code>SQLException</code>
     */
    @Override
    public void beforeFirst() throws SQLException {
        currentRow = -1;
    }

    /**
     * Moves the cursor to the first row in this <code>RowSet</code> object.
     * 
     * @return <code>true</code> if the cursor is on a valid row,
     * <code>false</code> if there are no rows in this <code>RowSet</code>
     * object
     * @exception <code>SQLException</code>
     */
    @Override
    public boolean first() throws SQLException {
        if (rows.size() > 0) {
            currentRow = 0;
            return true;
        }

        return false;
    }

    /**
     * Retrieves whether the cursor is after the last row in this
     * <code>RowSet</code> object.
     * 
     * @return <code>true</code> if the cursor is after the last row,
     * <code>false</code> otherwise
     * @exception <code>SQLException</code>
     */
    @Override
    public boolean isAfterLast() throws SQLException {
        return currentRow >= rows.size();
    }

    /**
     * Retrieves whether the cursor is before the first row in this
     * <code>RowSet</code> object.
     * 
     * @return <code>true</code> if the cursor is before the first row,
     * <code>false</code> otherwise
     */
    @Override
    public boolean isBeforeFirst() {
        return currentRow < 0;
    }

    /**
     * Retrieves whether the cursor is on the first row of this
     * <code>RowSet</code> object.
     * 
     * @return <code>true</code> if the cursor is on the first row,
     * <code>false</code> otherwise
     */
    @Override
    public boolean isFirst() {
        return (currentRow == 0);
    }

    /**
     * Retrieves whether the cursor is on the last row of this
     * <code>RowSet</code> object.
     * 
     * @return <code>true</code> if the cursor is on the last row,
     * <code>false</code> otherwise
     * @exception <code>SQLException</code>
     */
    @Override
    public boolean isLast() throws SQLException {
        return (currentRow == rows.size() - 1);
    }

    /**
     * Moves the cursor to the last row in this <code>RowSet</code> object.
     * 
     * @return always <code>true</code>
     * @exception <code>SQLException</code>
     */
    @Override
    public boolean last() throws SQLException {
        // On an empty set this leaves currentRow at -1, before the first row, yet still returns
        // true.
        currentRow = rows.size() - 1;
        return true;
    }

    /**
     * Moves the cursor down one row from its current position. The cursor is
     * initially positioned before the first row; the first call to the method
     * <code>next</code> makes the first row the current row.
     * 
     * @return <code>true</code> if the cursor is not after the last row;
     * <code>false</code> if there are no more rows
     * @exception <code>SQLException</code>
     */
    @Override
    public boolean next() throws SQLException {
        // next() always moves the cursor, even past the end, so repeated calls keep increasing
        // currentRow beyond size.
        currentRow++;
        return !(isAfterLast());
    }

    /**
     * Moves the cursor to the previous row in this <code>RowSet</code>
     * object.
     * 
     * @return <code>true</code> if the cursor is not before the first row,
     * <code>false</code> otherwise
     * @exception <code>SQLException</code>
     */
    @Override
    public boolean previous() throws SQLException {
        // Like next(), the cursor keeps moving below -1 on repeated calls.
        currentRow--;
        return !(isBeforeFirst());
    }

    /**
     * Moves the cursor a relative number of rows, either positive or negative.
     * If the target row is out of range the cursor is not moved.
     * 
     * @param rowsCount int: if positive moves the cursor forward rows count,
     * towards the end of the RowSet; if negative, moves the cursor backward
     * rows count, towards the beginning of the RowSet
     * @return <code>true</code> if the cursor is on a row; <code>false</code>
     * otherwise
     * @exception <code>SQLException</code>
     */
    @Override
    public boolean relative(int rowsCount) throws SQLException {
        int curRow = currentRow;
        // Clamps a cursor that has drifted past either end, so relative moves start from just
        // outside the data. For example, after three extra next() calls on 5 rows, relative(-1)
        // still lands on row 5.
        if (isBeforeFirst()) {
            curRow = -1;
        } else if (isAfterLast()) {
            curRow = rows.size();
        }

        int row = curRow + rowsCount;
        if (row >= 0 && row < rows.size()) {
            currentRow = row;
            return true;
        }

        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public void close() {}

    /**
     * Always returns <code>false</code>.
     * 
     * @return <code>false</code>
     */
    @Override
    public boolean isClosed() {
        return false;
    }

    /**
     * Returns the number of current row. If no such real row exists returns 0
     * 
     * @return int number of current row, from 1 to rows.size()+1
     * @throws SQLException
     */
    @Override
    public int getRow() throws SQLException {
        return currentRow + 1;
    }


    // ----------------------------------------------- GETTER Methods
    private void checkColumnIndex(int i) throws SQLException {
        // Columns are one-based: valid indexes run from 1 to getColumnCount().
        if (i < 1 || i > meta.getColumnCount()) {
            throw new SQLException("Column index " + i + " is out of range.");
        }
    }

    /**
     * Tracks the last value read to determine whether it was equal to null.
     *
     * All jdbc result set getters except the typed Object getters should call
     * this method.
     */
    protected boolean trackNull(Object value) {
        wasNullValue = (value == null);

        return wasNullValue;
    }

    /**
     * getting Object if the result is valid and the column index is correct.
     */
    private Object getObjectWithColumnIndexOrThrowException(int i)
            throws SQLException {
        checkColumnIndex(i);

        // getObject() is called directly rather than through the row, so LOB proxy handling and
        // BigDecimal conversion apply to every typed getter.
        Object object = getObject(i);

        if (trackNull(object)) {
            return null;
        }

        return object;
    }

    /**
     * @param columnName - column name
     * @return index of column
     */
    private int getColumnIndexOrThrowException(String columnName)
            throws SQLException {
        int index = findColumn(columnName);
        if (index == -1) {
            throw new SQLException("Column with name " + columnName
                    + " doesn't exist");
        }
        return index;
    }

    /**
     * @param index
     * @return a column descriptor for a column
     */
    private ColumnDescriptor getColumnDescriptor(int index)
            throws SQLException {
        return meta.getColumnDescriptor(index);
    }

    /**
     * @param index - column index
     * @param cls
     * @return 0 for SQL NULL, otherwise the numeric value of the column
     */
    private Number getIntNumberOfType(int index, Class<?> cls)
            throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(index);
        if (object == null) {
            // Per the JDBC contract, SQL NULL reads as 0; wasNull() is already set by this point.
            return 0; // javadocs: If the value is SQL NULL, the value returned
        }
        // is 0.

        ColumnDescriptor cd = getColumnDescriptor(index);

        // fast check
        if (object.getClass().equals(cls) || object instanceof Number) {
            return (Number)object;
        }

        // convert from boolean
        if (object instanceof Boolean) {
            return (((Boolean)object) ? 1 : 0);
        }

        try {
            // somehow we saved string into DB
            if (object instanceof String) {
                String s = (String)object;
                // Strings are truncated at the first dot before parsing, so "12.9" reads as 12. A
                // leading dot, as in ".5", is not stripped and fails to parse.
                if (s.indexOf('.') > 0) {
                    s = s.substring(0, s.indexOf('.'));
                }

                return Long.parseLong(s);
            }
        } catch (NumberFormatException e) {
            throw uncompatibleTypeException(cd, object, cls);
        }
        throw uncompatibleTypeException(cd, object, cls);
    }

    private Number convertToFloatOrDoubleNumberOfType(int columnIndex,
            Object object, Class<?> cls) throws SQLException {
        if (object == null) {
            return 0; // javadocs: If the value is SQL NULL, the value returned
        }
        // is 0.

        ColumnDescriptor cd = getColumnDescriptor(columnIndex);

        // fast check
        if (object.getClass().equals(cls) || object instanceof Number) {
            return (Number)object;
        }

        // convert from boolean
        if (object instanceof Boolean) {
            // A Boolean is turned into the string "1" or "0" so that the string parsing below
            // gives 1.0 or 0.0.
            object = (((Boolean)object) ? "1" : "0");
        }

        try {
            // somehow we saved string into DB
            if (object instanceof String) {
                // Float parsing is used only when a Float is requested; every other class goes
                // through Double.parseDouble.
                if (cls.equals(Float.class)) {
                    return Float.parseFloat((String)object);
                } else {
                    return Double.parseDouble((String)object);
                }
            }
        } catch (NumberFormatException e) {
            throw uncompatibleTypeException(cd, object, cls);
        }
        throw uncompatibleTypeException(cd, object, cls);
    }

    private static SQLException uncompatibleTypeException(
            ColumnDescriptor cd, Object object, Class<?> toClass) {
        return uncompatibleTypeException(cd.getType(), object, toClass);
    }

    /**
     * @param object
     * @return message like this: Cannot cast from SQL type {0} {1} to {2}
     */
    private static SQLException uncompatibleTypeException(
            SQLType type, Object object, Class<?> toClass) {
        return new SQLException("Cannot cast from SQL type "
                + type + " " + object.getClass() + " to " + toClass);
    }

    // ---------------------------------------------- RowSetProvider methods
    @Override
    public Row getCurrentRow() throws SQLException {
        // Throws "Row index is out of range" when the cursor is before the first row or after the
        // last, because getRowAt requires 1..size.
        return getRowAt(currentRow + 1);
    }

    /**
     * Reports whether the last column read had a value of SQL <code>NULL</code>.
     * Note that you must first call one of the getter methods on a column to
     * try to read its value and then call wasNull() to determine whether the
     * value was SQL <code>NULL</code>.
     * 
     * @return <code>true</code> if the last column value read was SQL
     * <code>NULL</code> and <code>false</code> otherwise
     * @exception SQLException if a database access error occurs or this method
     * is called on a closed result set
     */
    @Override
    public boolean wasNull() throws SQLException {
        // NOT OPTIMIZED: this always returns false if there's been no previous
        // call of any getXyz
        return wasNullValue;
    }

    /**
     * Returns the value of the given column in the current row, or
     * <code>null</code> if the column stores a null value.
     * 
     * @param columnIndex int indexed from 1
     * @return Object instance
     * @exception SQLException if columnIndex is out of range or any data
     * retrievial problems occur
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        try {
            Object object = getCurrentRow().getColumn(columnIndex);
            // A proxy LOB can only be served by a RowSetProxy, which then becomes its accessor for
            // fetching content. On any other RowSet, reading a proxy raises an incompatible-type
            // error.
            if (object instanceof Blob) {
                if (object instanceof RowSetBlobProxy) {
                    if (this instanceof RowSetProxy) {
                        // set proxy Blob's accessor so that it will know which
                        // connection to use in order to fetch its content
                        ((RowSetBlobProxy) object).setAccessor((RowSetProxy) this);
                        return object;
                    }

                    throw uncompatibleTypeException(getColumnDescriptor(columnIndex),
                            object, java.sql.Blob.class);
                }

                return object;
            }

            if (object instanceof Clob) {
                if (object instanceof RowSetClobProxy) {
                    if (this instanceof RowSetProxy) {
                        // set proxy Clob's accessor so that it will have enough
                        // information
                        // to perform additional fetch from server
                        ((RowSetClobProxy) object).setAccessor((RowSetProxy) this);
                        return object;
                    }

                    throw uncompatibleTypeException(getColumnDescriptor(columnIndex),
                            object, java.sql.Blob.class);
                }

                return object;
            }

            // BigDecimal columns are normalised so that a stored numeric or string value comes
            // back as a BigDecimal.
            if (BigDecimal.class.getName().equals(
                    getColumnDescriptor(columnIndex).getType().getTypeClass().getName())) {
                return convertToBigDecimal(columnIndex, object);
            }

            return object;

        } catch (RowException error) {
            // no action
        }

        return null;
    }

    /**
     * Returns the value of the column with the given name in the current row,
     * or <code>null</code> if the column stores a null value or doesn't exist.
     * 
     * @param columnName - name of the column
     * @return Object instance
     * @exception SQLException if any data retrievial problems occur
     */
    @Override
    public Object getObject(String columnName) throws SQLException {
        int index = findColumn(columnName);
        // An unknown column name returns null rather than throwing, unlike the typed getters by
        // name.
        if (index > 0) {
            return getObject(index);
        }

        return null;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        ColumnDescriptor cd = getColumnDescriptor(columnIndex);

        if (object instanceof String) {
            return (String)object;
        }

        // convert CLOB to String
        if (object instanceof Clob) {
            // The whole CLOB is read; lengths over Integer.MAX_VALUE are truncated by the int
            // cast.
            return ((Clob) object).getSubString(1, (int) ((Clob) object).length());
        }

        if ((object instanceof Number) || (object instanceof Date)
            || (object instanceof Boolean)) {
            return object.toString();
        }

        if (object instanceof byte[]) {
            // BIT columns render one character per bit. For example, a 2-byte value gives a
            // 16-character bit string.
            if (cd.getType() == SQLType.BIT) {
                return StringConverter.byteArrayToBitString((byte[]) object,
                        ((byte[]) object).length * 8);
            }
            if (cd.getType() == SQLType.FLOB) {
                // FLOB bytes are decoded with the platform default charset.
                return new String((byte[]) object);
            }
            return StringConverter.byteArrayToHexString((byte[]) object);
        }

        throw uncompatibleTypeException(cd, object, String.class);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return false;
        }

        ColumnDescriptor cd = getColumnDescriptor(columnIndex);
        if (object instanceof Boolean) {
            return (Boolean)object;
        }

        // int to boolean
        if (object instanceof Number) {
            return ((Number) object).intValue() != 0;
        }

        // string to boolean
        if (object instanceof String) {
            String string = (String)object;
            // Only one-character strings are accepted, and any character other than '0' is true,
            // so "N" reads as true.
            if (string.length() != 1) {
                throw uncompatibleTypeException(cd, object, Boolean.class);
            }
            return string.charAt(0) != '0';
        }

        throw uncompatibleTypeException(cd, object, Boolean.class);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        Number number = getIntNumberOfType(columnIndex, Byte.class);
        // A NULL column has already become 0, which is always in range. Fractional numbers are
        // range-checked on their truncated long value.
        if ((number.longValue() < Byte.MIN_VALUE)
            || number.longValue() > Byte.MAX_VALUE) {

            throw uncompatibleTypeException(getColumnDescriptor(columnIndex),
                    getObjectWithColumnIndexOrThrowException(columnIndex),
                    Byte.class);
        }

        return number.byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        Number number = getIntNumberOfType(columnIndex, Short.class);
        if ((number.longValue() < Short.MIN_VALUE)
            || (number.longValue() > Short.MAX_VALUE)) {

            throw uncompatibleTypeException(getColumnDescriptor(columnIndex),
                    getObjectWithColumnIndexOrThrowException(columnIndex),
                    Short.class);
        }

        return number.shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Number number = getIntNumberOfType(columnIndex, Integer.class);
        if ((number.longValue() < Integer.MIN_VALUE)
            || (number.longValue() > Integer.MAX_VALUE)) {

            throw uncompatibleTypeException(getColumnDescriptor(columnIndex),
                    getObjectWithColumnIndexOrThrowException(columnIndex),
                    Integer.class);
        }

        return number.intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        // No range check is needed here. Values beyond the long range, such as a large BigDecimal,
        // wrap silently through longValue().
        Number number = getIntNumberOfType(columnIndex, Long.class);
        return number.longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        Number number = convertToFloatOrDoubleNumberOfType(columnIndex, object,
                Float.class);
        return number.floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        Number number = convertToFloatOrDoubleNumberOfType(columnIndex, object,
                Double.class);
        return number.doubleValue();
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        ColumnDescriptor cd = getColumnDescriptor(columnIndex);
        if (object instanceof byte[]) {
            return (byte[])object;
        }

        if (object instanceof java.sql.Blob) {
            return ((java.sql.Blob)object).getBytes(1, (int)((java.sql.Blob) object).length());
        }

        if (object instanceof String) {
            byte[] x = convertStringToBytes((String)object, cd.getType());
            if (x != null) {
                return x;
            }
        }

        throw uncompatibleTypeException(cd, object, byte[].class);
    }

    /**
     * @param string
     * @return the string bytes if the string looks like '[...]', otherwise the
     * hex or Base64 decoded bytes of the string
     */
    public static byte[] convertStringToBytes(String string, SQLType type)
            throws SQLException {
        // convert OVID number: [1,2,3,4,5] to byte[]
        if (string != null && string.startsWith("[") && string.endsWith("]")) {
            // A bracketed string is returned as its raw platform-default bytes, not parsed as a
            // list.
            return string.getBytes();
        }

        try {
            // Hex is tried first and Base64 second, so a string that is valid in both forms is
            // read as hex.
            return StringConverter.hexStringToByteArray(string);
        } catch (Exception e) {
            try {
                return Base64.decode(string);
            } catch (Exception e1) {
                throw uncompatibleTypeException(type, string, byte[].class);
            }
        }
    }

    @Override
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }


        ColumnDescriptor cd = getColumnDescriptor(columnIndex);
        Class<?> cls = object.getClass();
        // The class must match exactly; subclasses fall through to the Timestamp check or to the
        // error.
        if (java.sql.Date.class.equals(cls)) {
            return (java.sql.Date)object;
        }

        // Converting a Timestamp keeps the full millisecond value, including the time-of-day part.
        if (Timestamp.class.equals(cls)) {
            Timestamp timestamp = (Timestamp)object;
            return new java.sql.Date(timestamp.getTime());
        }

        throw uncompatibleTypeException(cd, object, java.sql.Date.class);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        ColumnDescriptor cd = getColumnDescriptor(columnIndex);
        Class<?> cls = object.getClass();
        if (Time.class.equals(cls)) {
            return (Time)object;
        }

        if (Timestamp.class.equals(cls)) {
            Timestamp timestamp = (Timestamp)object;
            return new Time(timestamp.getTime());
        }

        throw uncompatibleTypeException(cd, object, Time.class);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        ColumnDescriptor cd = getColumnDescriptor(columnIndex);
        Class<?> cls = object.getClass();
        if (Timestamp.class.equals(cls)) {
            return (Timestamp)object;
        }

        throw uncompatibleTypeException(cd, object, Timestamp.class);
    }

    /**
     * Retrieves the string value of the designated column in the current row
     * of this <code>RowSet</code> object as a stream of ASCII characters.
     * 
     * @param columnIndex - the first column is 1, the second is 2, ...
     * @return a Java input stream that delivers the column value as a
     * stream of one-byte ASCII characters; if the value is SQL <code>NULL
     * </code>,
     * the value returned is <code>null</code>
     * @exception SQLException
     */
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        if (s == null) {
            return null;
        }

        // Characters outside ASCII are replaced by '?' during encoding.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Retrieves the string value of the designated column as a stream of
     * Unicode characters.
     * 
     * @param columnIndex - the first column is 1, the second is 2, ...
     * @return a Java input stream that delivers the column value; if the value
     * is SQL <code>NULL</code>, the value returned is <code>null</code>
     * @exception SQLException
     * @deprecated use <code>getCharacterStream</code> in place of
     * <code>getUnicodeStream</code>
     */
    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        if (s == null) {
            return null;
        }

        return new StringInputStream(s);
    }

    /**
     * Retrieves the value of a column in the current row as a stream of
     * uninterpreted bytes.
     * 
     * @param columnIndex - the first column is 1, the second is 2, ...
     * @return a Java input stream that delivers the column value as a
     * stream of uninterpreted bytes; if the value is SQL <code>NULL</code>,
     * the value returned is <code>null</code>
     * @exception SQLException
     */
    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        // The value is read a second time through getBytes, which also applies the String-to-bytes
        // conversion.
        byte[] bytes = getBytes(columnIndex);
        if (bytes == null) {
            return null;
        }

        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String getString(String columnName) throws SQLException {
        return getString(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public byte getByte(String columnName) throws SQLException {
        return getByte(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public short getShort(String columnName) throws SQLException {
        return getShort(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public int getInt(String columnName) throws SQLException {
        return getInt(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public long getLong(String columnName) throws SQLException {
        return getLong(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public float getFloat(String columnName) throws SQLException {
        return getFloat(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public double getDouble(String columnName) throws SQLException {
        return getDouble(getColumnIndexOrThrowException(columnName));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnName, int scale)
            throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public java.sql.Date getDate(String columnName) throws SQLException {
        return getDate(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public Time getTime(String columnName) throws SQLException {
        return getTime(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(getColumnIndexOrThrowException(columnName));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Uses string reader from the string value
     * 
     * @throws SQLException thrown if the given column value is not a string
     */
    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        // string value
        if (object instanceof String) {
            return new StringReader((String)object);
        }

        throw uncompatibleTypeException(getColumnDescriptor(columnIndex),
                object, StringReader.class);
    }

    @Override
    public Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        return convertToBigDecimal(columnIndex, object);
    }

    private BigDecimal convertToBigDecimal(int columnIndex, Object object)
            throws SQLException {
        if (object == null) {
            return null;
        }

        if (object instanceof BigDecimal) {
            return (BigDecimal)object;
        }

        BigDecimal result = null;

        // fast check
        if (object instanceof Byte || object instanceof Short
            || object instanceof Integer || object instanceof Long) {
            // Integral types are converted exactly through long; Float and Double go through their
            // double string form. For example, 0.1f becomes 0.10000000149011612.
            result = BigDecimal.valueOf(((Number) object).longValue());
        }

        if (object instanceof Float || object instanceof Double) {
            result = BigDecimal.valueOf(((Number) object).doubleValue());
        }

        ColumnDescriptor cd = getColumnDescriptor(columnIndex);

        // somehow we saved string into DB
        if (object instanceof String) {
            try {
                result = new BigDecimal((String) object);
            } catch (NumberFormatException e) {
                throw uncompatibleTypeException(cd, object, BigDecimal.class);
            }
        }

        if (result == null) {
            throw uncompatibleTypeException(cd, object, BigDecimal.class);
        }

        return result;
    }


    @Override
    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns <code>java.sql.Blob</code> instance corresponding to the value
     * of column with index <code>columnIndex</code>. If a value was previously
     * loaded as a <code>byte[]</code>, then a new <code>java.sql.Blob</code>
     * instance will be created wrapping the <code>byte[]</code>. If a value was
     * previously loaded as a proxy <code>java.sql.Blob</code> instance, then
     * a correspondent proxy <code>java.sql.Blob</code> instance will be
     * returned.
     * 
     * @param columnIndex start form 1
     * @return java.sql.Blob instance
     * @throws SQLException if columnIndex is out of range or any data retrieval
     * errors or other errors occur
     */
    @Override
    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        ColumnDescriptor cd = getColumnDescriptor(columnIndex);
        // A String cell is converted to bytes as getBytes() does, then wrapped in a BlobImpl.
        if (object instanceof String) {
            byte[] x = convertStringToBytes((String)object, cd.getType());
            if (x != null) {
                object = x;
            }
        }

        // byte array
        if (object instanceof byte[]) {
            return new BlobImpl((byte[])object);
        }

        // any other Blob instance
        if (object instanceof java.sql.Blob) {
            if (object instanceof RowSetBlobProxy) {
                if (!(this instanceof RowSetProxy)) {
                    // proxy LOBs can only be served by RowSetProxy
                    // implementations
                    throw uncompatibleTypeException(getColumnDescriptor(columnIndex),
                            object, java.sql.Blob.class);
                }

                // set proxy Blob's accessor so that it will know which
                // connection to use in order to fetch its content
                ((RowSetBlobProxy) object).setAccessor((RowSetProxy) this);
            }

            return (java.sql.Blob)object;
        }

        throw uncompatibleTypeException(cd, object, Blob.class);
    }

    /**
     * Returns <code>java.sql.Clob</code> instance corresponding to the value
     * of column with index <code>columnIndex</code>. If a value was previously
     * loaded as a <code>String</code>, then a new <code>java.sql.Clob</code>
     * instance will be created wrapping the <code>String</code>. Else if a
     * value was previously loaded as a proxy <code>java.sql.Clob</code>
     * instance, then it will be returned as is.
     * 
     * @param columnIndex start form 1
     * @return java.sql.Clob instance
     * @throws SQLException if columnIndex is out of range or any data retrieval
     * errors or other errors occur
     */
    @Override
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        // string?
        if (object instanceof String) {
            return new ClobImpl((String)object);
        }

        // any other Clob instance
        if (object instanceof java.sql.Clob) {
            if (object instanceof RowSetClobProxy) {
                if (!(this instanceof RowSetProxy)) {
                    // proxy LOBs can only be served by RowSetProxy
                    // implementations
                    throw uncompatibleTypeException(getColumnDescriptor(columnIndex),
                            object, java.sql.Blob.class);
                }

                // set proxy Clob's accessor so that it will know which
                // connection to use in order to fetch its content
                ((RowSetClobProxy) object).setAccessor((RowSetProxy) this);
            }

            return (java.sql.Clob)object;
        }

        // a BLOB proxy is converted into a CLOB proxy
        if (object instanceof RowSetBlobProxy) {
            // set proxy Blob's accessor so that it will know which connection
            // to use in order to fetch its content
            ((RowSetBlobProxy) object).setAccessor((RowSetProxy) this);
            object = ((RowSetBlobProxy) object).castToRowSetClobProxy();
            ((RowSetClobProxy) object).setAccessor((RowSetProxy) this);

            // update cell with newly created RowSetClobProxy
            try {
                // currentRow is zero-based, matching the list index here.
                rows.get(currentRow).setRawColumn(columnIndex, object);
            } catch (RowException e) {
                throw new SQLException(e);
            }
            return (java.sql.Clob)object;
        }

        // FLOB case
        if (object instanceof byte[]
            && getColumnDescriptor(columnIndex).getType() == SQLType.FLOB) {
            return new ClobImpl(new String((byte[])object));
        }

        throw uncompatibleTypeException(getColumnDescriptor(columnIndex), object,
                java.sql.Clob.class);
    }

    @Override
    public java.sql.Blob getBlob(String columnName) throws SQLException {
        return getBlob(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public java.sql.Clob getClob(String columnName) throws SQLException {
        return getClob(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        Object object = getObjectWithColumnIndexOrThrowException(columnIndex);
        if (object == null) {
            return null;
        }

        if (object instanceof Object[]) {
            return new ArrayImpl((Object[])object);
        }

        throw uncompatibleTypeException(getColumnDescriptor(columnIndex), object,
                Object[].class);
    }

    @Override
    public Array getArray(String columnName) throws SQLException {
        return getArray(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public java.sql.Date getDate(int columnIndex, Calendar cal)
            throws SQLException {
        java.sql.Date date = getDate(columnIndex);
        if (date == null) {
            return null;
        }

        // Uses appropriate time zone to construct Date object
        long millis = date.getTime();
        // Without a calendar, the stored millisecond value is returned unchanged.
        if (cal != null) {
            millis = DataspaceDateTime.convertMillisToCalendar(cal, millis);
        }

        return new java.sql.Date(millis);
    }

    @Override
    public java.sql.Date getDate(String columnName, Calendar cal)
            throws SQLException {
        return getDate(getColumnIndexOrThrowException(columnName), cal);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        // the calendar is ignored
        return getTime(columnIndex);
    }

    @Override
    public Time getTime(String columnName, Calendar cal) throws SQLException {
        return getTime(getColumnIndexOrThrowException(columnName), cal);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws SQLException {
        // the calendar is ignored
        return getTimestamp(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(String columnName, Calendar cal)
            throws SQLException {
        return getTimestamp(getColumnIndexOrThrowException(columnName), cal);
    }


    // -------------------------------------------------------
    // RowSetRecevier methods
    private void checkCurrentRowIsUpdatable() throws SQLException {
        // Row-level updates need the cursor on a real row and the set writable; the cursor is
        // checked first.
        if (isAfterLast() || isBeforeFirst()) {
            throw new SQLException("Current row is out of range.");
        }
        checkRowSetIsUpdateable();
    }

    private void checkRowSetIsUpdateable() throws SQLException {
        if (isReadOnly()) {
            throw new SQLException(
                    "RowSet is read-only. Any updates are forbidden.");
        }
    }

    /**
     * This method performs field update. It first checks whether current
     * <code>RowSet</code> cursor is positioned at valid <code>Row</code>.
     * Also checks whether RowSet supports updates. After this it obtains the
     * <code>Row</code> by calling <code>getCurrentRow()</code> method, sets
     * incoming value into specified comumn, if succeeded notifies RowSetListener
     * of changes by calling <code>rowUpdated</code> method.
     * 
     * @exception SQLException thrown if current cursor position is invalid, if
     * <code>RowSet</code> is read-only or if provided object does not apply
     * to the columnIndex
     */
    protected void doUpdateColumn(int col, Object x) throws SQLException {
        checkCurrentRowIsUpdatable();
        try {
            // The column is written before listeners are notified, so listeners see the new value.
            // A failed write means no notification.
            getCurrentRow().setColumn(col, x);

            notifyRowUpdated();
        } catch (RowException error) {
            throw new SQLException(error.getMessage());
        }
    }

    // common column update methods
    @Override
    public void updateNull(int col) throws SQLException {
        doUpdateColumn(col, null);
    }

    @Override
    public void updateBoolean(int col, boolean x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateByte(int col, byte x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateShort(int col, short x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateInt(int col, int x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateLong(int col, long x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateFloat(int col, float x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateDouble(int col, double x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateBigDecimal(int col, BigDecimal x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateString(int col, String x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateBytes(int col, byte[] x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateDate(int col, java.sql.Date x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateTime(int col, Time x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateTimestamp(int col, Timestamp x) throws SQLException {
        doUpdateColumn(col, x);
    }

    /**
     * Updates the column with provided InputStream object. To be valid value
     * should provide ASCII bytes
     * 
     * @param col column index
     * @param x InputStream
     * @param length int
     * @exception SQLException thrown if current cursor position is invalid, if
     * <code>RowSet</code> is read-only or if provided object does not apply
     * to the columnIndex
     */
    @Override
    public void updateAsciiStream(int col, InputStream x, int length)
            throws SQLException {
        String s;
        try {
            s = StringConverter.inputStreamToString(x, "US-ASCII");
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
        // A negative length means no limit; otherwise the decoded text is cut to length
        // characters.
        if (length >= 0 && s.length() > length) {
            s = s.substring(0, length);
        }

        doUpdateColumn(col, s);
    }

    /**
     * Updates the column with provided InputStream object. To be valid value
     * should provide binary bytes
     * 
     * @param col column index
     * @param x InputStream
     * @param length int
     * @exception SQLException thrown if current cursor position is invalid, if
     * <code>RowSet</code> is read-only or if provided object does not apply
     * to the columnIndex
     */
    @Override
    public void updateBinaryStream(int col, InputStream x, int length)
            throws SQLException {
        HsqlByteArrayOutputStream output = null;
        try {
            // A negative length reads the whole stream; a non-negative one is passed as the byte
            // count to read.
            if (length >= 0) {
                output = new HsqlByteArrayOutputStream(x, length);
            } else {
                output = new HsqlByteArrayOutputStream(x);
            }

            doUpdateColumn(col, output.toByteArray());
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    // no action
                }
            }
        }
    }

    /**
     * Updates the column with provided Reader object.
     * 
     * @see updateAsciiStream
     * @param col column index
     * @param x Reader
     * @param length int
     */
    @Override
    public void updateCharacterStream(int col, Reader x, int length)
            throws SQLException {
        CharArrayWriter writer;
        try {
            if (length >= 0) {
                writer = new CharArrayWriter(x, length);
            } else {
                writer = new CharArrayWriter(x);
            }
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }

        doUpdateColumn(col, writer.toString());
    }

    /**
     * Updates the selected column with the contents of the provided
     * <code>InputStream</code> read as ASCII characters.
     * 
     * @param columnIndex column index
     * @param x InputStream
     * @exception SQLException thrown if column doesn't support assigned type or
     * the stream can't be read
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x)
            throws SQLException {
        updateAsciiStream(columnIndex, x, -1);
    }

    /**
     * Updates the selected column with the contents of the provided
     * <code>InputStream</code> read as ASCII characters.
     * 
     * @param columnLabel column name
     * @param x InputStream
     * @exception SQLException thrown if column doesn't support assigned type or
     * the stream can't be read
     */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x)
            throws SQLException {
        updateAsciiStream(getColumnIndexOrThrowException(columnLabel), x);
    }

    /**
     * Updates the selected column with the contents of the provided
     * <code>InputStream</code> read as binary bytes.
     * 
     * @param columnIndex column index
     * @param x InputStream
     * @exception SQLException thrown if column doesn't support assigned type or
     * the stream can't be read
     */
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x)
            throws SQLException {
        updateBinaryStream(columnIndex, x, -1);
    }

    /**
     * Updates the selected column with the contents of the provided
     * <code>InputStream</code> read as binary bytes.
     * 
     * @param columnLabel column name
     * @param x InputStream
     * @exception SQLException thrown if column doesn't support assigned type or
     * the stream can't be read
     */
    @Override
    public void updateBinaryStream(String columnLabel, InputStream x)
            throws SQLException {
        updateBinaryStream(getColumnIndexOrThrowException(columnLabel), x);
    }

    /**
     * Updates the selected column with the contents of the provided
     * <code>Reader</code>.
     * 
     * @param columnIndex column index
     * @param x Reader
     * @exception SQLException thrown if column doesn't support assigned type or
     * the reader can't be read
     */
    @Override
    public void updateCharacterStream(int columnIndex, Reader x)
            throws SQLException {
        updateCharacterStream(columnIndex, x, -1);
    }

    /**
     * Updates the selected column with the contents of the provided
     * <code>Reader</code>.
     * 
     * @param columnLabel column name
     * @param reader Reader
     * @exception SQLException thrown if column doesn't support assigned type or
     * the reader can't be read
     */
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader)
            throws SQLException {
        updateCharacterStream(getColumnIndexOrThrowException(columnLabel),
                reader);
    }

    /**
     * Updates the selected column with at most <code>length</code> ASCII
     * characters read from the provided <code>InputStream</code>.
     * 
     * @param columnIndex column index
     * @param x InputStream
     * @param length long
     * @exception SQLException thrown if length is greater than
     * <code>Integer.MAX_VALUE</code> or column doesn't support assigned type
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length)
            throws SQLException {
        // Values above Integer.MAX_VALUE are rejected before the int cast, since the cast would
        // wrap them to negative numbers, which mean read everything.
        if (length > Integer.MAX_VALUE) {
            throw new SQLException("Argument length is out of range.");
        }

        updateAsciiStream(columnIndex, x, (int)length);
    }

    /**
     * Updates the selected column with at most <code>length</code> ASCII
     * characters read from the provided <code>InputStream</code>.
     * 
     * @param columnLabel column name
     * @param x InputStream
     * @param length long
     * @exception SQLException thrown if length is greater than
     * <code>Integer.MAX_VALUE</code> or column doesn't support assigned type
     */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length)
            throws SQLException {
        updateAsciiStream(getColumnIndexOrThrowException(columnLabel), x,
                length);
    }

    /**
     * Updates the selected column with at most <code>length</code> bytes read
     * from the provided <code>InputStream</code>.
     * 
     * @param columnIndex column index
     * @param x InputStream
     * @param length long
     * @exception SQLException thrown if length is greater than
     * <code>Integer.MAX_VALUE</code> or column doesn't support assigned type
     */
    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length)
            throws SQLException {
        if (length > Integer.MAX_VALUE) {
            throw new SQLException("Argument length is out of range.");
        }

        updateBinaryStream(columnIndex, x, (int)length);
    }

    /**
     * Updates the selected column with at most <code>length</code> bytes read
     * from the provided <code>InputStream</code>.
     * 
     * @param columnLabel column name
     * @param x InputStream
     * @param length long
     * @exception SQLException thrown if length is greater than
     * <code>Integer.MAX_VALUE</code> or column doesn't support assigned type
     */
    @Override
    public void updateBinaryStream(String columnLabel, InputStream x,
            long length) throws SQLException {
        updateBinaryStream(getColumnIndexOrThrowException(columnLabel), x,
                length);
    }

    /**
     * Updates the selected column with at most <code>length</code> characters
     * read from the provided <code>Reader</code>.
     * 
     * @param columnIndex column index
     * @param x Reader
     * @param length long
     * @exception SQLException thrown if length is greater than
     * <code>Integer.MAX_VALUE</code> or column doesn't support assigned type
     */
    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException {
        if (length > Integer.MAX_VALUE) {
            throw new SQLException("Argument length is out of range.");
        }

        updateCharacterStream(columnIndex, x, (int)length);
    }

    /**
     * Updates the selected column with at most <code>length</code> characters
     * read from the provided <code>Reader</code>.
     * 
     * @param columnLabel column name
     * @param reader Reader
     * @param length long
     * @exception SQLException thrown if length is greater than
     * <code>Integer.MAX_VALUE</code> or column doesn't support assigned type
     */
    @Override
    public void updateCharacterStream(String columnLabel, Reader reader,
            long length) throws SQLException {
        updateCharacterStream(getColumnIndexOrThrowException(columnLabel),
                reader, length);
    }

    /**
     * Updates the column with provided object value. Input streams and readers
     * are read with <code>scale</code> used as their length.
     * 
     * @param col column index
     * @param x value
     * @param scale int
     * @exception SQLException thrown if the given object is not valid for the
     * column
     */
    @Override
    public void updateObject(int col, Object x, int scale) throws SQLException {
        // For streams and readers, scale is reused as the read length.
        if (x instanceof InputStream) {
            // access to the overloaded method
            updateBinaryStream(col, (InputStream)x, scale);
        } else if (x instanceof Reader) {
            // access to the overloaded method
            updateCharacterStream(col, (Reader)x, scale);
        } else {
            updateObject(col, x);
        }
    }

    @Override
    public void updateObject(int col, Object x) throws SQLException {
        doUpdateColumn(col, x);
    }

    // All the methods below directly call one of the methods
    // with int as the first argument
    @Override
    public void updateNull(String columnName) throws SQLException {
        updateNull(getColumnIndexOrThrowException(columnName));
    }

    @Override
    public void updateBoolean(String columnName, boolean x)
            throws SQLException {
        updateBoolean(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateByte(String columnName, byte x) throws SQLException {
        updateByte(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateShort(String columnName, short x) throws SQLException {
        updateShort(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateInt(String columnName, int x) throws SQLException {
        updateInt(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateLong(String columnName, long x) throws SQLException {
        updateLong(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateFloat(String columnName, float x) throws SQLException {
        updateFloat(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateDouble(String columnName, double x) throws SQLException {
        updateDouble(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateBigDecimal(String columnName, BigDecimal x)
            throws SQLException {
        updateBigDecimal(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateString(String columnName, String x) throws SQLException {
        updateString(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateBytes(String columnName, byte[] x) throws SQLException {
        updateBytes(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateDate(String columnName, java.sql.Date x)
            throws SQLException {
        updateDate(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateTime(String columnName, Time x) throws SQLException {
        updateTime(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateTimestamp(String columnName, Timestamp x)
            throws SQLException {
        updateTimestamp(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateAsciiStream(String columnName, InputStream x, int length)
            throws SQLException {
        updateAsciiStream(getColumnIndexOrThrowException(columnName), x, length);
    }

    @Override
    public void updateBinaryStream(String columnName, InputStream x, int length)
            throws SQLException {
        updateBinaryStream(getColumnIndexOrThrowException(columnName), x,
                length);
    }

    @Override
    public void updateCharacterStream(String columnName, Reader reader,
            int length) throws SQLException {
        updateCharacterStream(getColumnIndexOrThrowException(columnName),
                reader, length);
    }

    @Override
    public void updateObject(String columnName, Object x, int scale)
            throws SQLException {
        updateObject(getColumnIndexOrThrowException(columnName), x, scale);
    }

    @Override
    public void updateObject(String columnName, Object x) throws SQLException {
        updateObject(getColumnIndexOrThrowException(columnName), x);
    }

    // updating of object variants
    @Override
    public void updateBlob(int col, java.sql.Blob x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateBlob(String columnName, java.sql.Blob x)
            throws SQLException {
        updateBlob(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateClob(int col, java.sql.Clob x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateClob(String columnName, java.sql.Clob x)
            throws SQLException {
        updateClob(getColumnIndexOrThrowException(columnName), x);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream)
            throws SQLException {
        updateBlob(columnIndex, inputStream, -1);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream)
            throws SQLException {
        updateBlob(getColumnIndexOrThrowException(columnLabel), inputStream);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length)
            throws SQLException {
        if (length > Integer.MAX_VALUE) {
            throw new SQLException("Argument length is out of range.");
        }

        HsqlByteArrayOutputStream output = null;
        try {
            if (length >= 0) {
                output = new HsqlByteArrayOutputStream(inputStream, (int) length);
            } else {
                output = new HsqlByteArrayOutputStream(inputStream);
            }

            doUpdateColumn(columnIndex, output.toByteArray());
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    // no action
                }
            }
        }
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream,
            long length) throws SQLException {
        updateBlob(getColumnIndexOrThrowException(columnLabel), inputStream,
                length);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        updateClob(columnIndex, reader, -1);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader)
            throws SQLException {
        updateClob(getColumnIndexOrThrowException(columnLabel), reader);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length)
            throws SQLException {
        if (length > Integer.MAX_VALUE) {
            throw new SQLException("Argument length is out of range.");
        }

        CharArrayWriter writer;
        try {
            if (length >= 0) {
                writer = new CharArrayWriter(reader, (int) length);
            } else {
                writer = new CharArrayWriter(reader);
            }
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }

        doUpdateColumn(columnIndex, writer.toString());
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length)
            throws SQLException {
        updateClob(getColumnIndexOrThrowException(columnLabel), reader, length);
    }

    @Override
    public void updateArray(int col, Array x) throws SQLException {
        doUpdateColumn(col, x);
    }

    @Override
    public void updateArray(String columnName, Array x) throws SQLException {
        updateArray(getColumnIndexOrThrowException(columnName), x);
    }

    // ------------------------------------------------- RowSetInterface methods
    /**
     * Sets the fetch (page) size associated with this RowSet.
     * 
     * @param rows int indicates number of rows in a page
     * @exception SQLException
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        pageSize = rows;
    }

    /**
     * Returns number of rows fetch size for this RowSet
     * 
     * @return int
     * @throws SQLException
     */
    @Override
    public int getFetchSize() throws SQLException {
        return pageSize;
    }

    /**
     * Returns the <code>RowSet</code> object itself, after fetching the
     * contents of all LOB proxies it holds.
     * 
     * @return RowSet
     * @throws SQLException
     */
    @Override
    public RowSet asRowSet() throws SQLException {
        // fetch the contents of all held LOB proxies
        if (rowSetLobHolders != null && rowSetLobHolders.size() > 0) {
            fetchAllRowSetLobs();
        }

        return this;
    }

    /**
     * Sets the page size for further access to underlying data. This method is
     * the same as <code>setFetchSize(int rows)</code>.
     * 
     * @param pageSize int
     * @throws SQLException
     */
    @Override
    public void setPageSize(int pageSize) throws SQLException {
        setFetchSize(pageSize);
    }

    /**
     * Returns the page size. Same as <code>getFetchSize()</code>
     * 
     * @return int page size
     * @throws SQLException
     */
    @Override
    public int getPageSize() throws SQLException {
        return getFetchSize();
    }

    /**
     * Moves the cursor to the start of the next page if such exists.
     * 
     * @return boolean true if the cursor was moved, otherwise false
     * @throws SQLException
     */
    @Override
    public boolean nextPage() throws SQLException {
        if (getPageSize() <= 0) {
            return false;
        }

        // Pages are aligned to multiples of the page size. For example, with page size 10 and
        // currentRow 13, the cursor moves to 20, but only if 23 < size.
        if (currentRow + getPageSize() < rows.size()) {
            // From before the first row (currentRow -1) this gives 0, because integer division
            // truncates -1/10 to 0.
            currentRow = (currentRow / getPageSize() + 1) * getPageSize();
            return true;
        }

        return false;
    }

    /**
     * Moves the cursor to the start of the previous page if such exists.
     * 
     * @return boolean true if the cursor was moved, otherwise false
     * @throws SQLException
     */
    @Override
    public boolean previousPage() throws SQLException {
        if (getPageSize() <= 0) {
            return false;
        }

        // The cursor moves back to the start of the previous page. For example, with page size 10
        // and currentRow 25, it goes to 10. A cursor within the first page plus one row does not
        // move.
        if (currentRow - getPageSize() > 0) {
            currentRow = (currentRow / getPageSize() - 1) * getPageSize();
            return true;
        }

        return false;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		if (iface == null) {
			return false;
		}

		// The answer is based only on this object's own class; no wrapped delegate is checked.
		return iface.isAssignableFrom(getClass());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (isWrapperFor(iface)) {
			return (T) this;
		}

		throw Util.invalidArgument("iface: " + iface);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// The class argument is not used for conversion, so a mismatch surfaces as a
		// ClassCastException at the caller.
		return (T) getObject(columnIndex);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return (T) getObject(columnLabel);
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}
    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw new SQLException("Feature not yet implemented.");
    }

	@Override
	public void insertRow() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public void updateRow() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public void deleteRow() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public void refreshRow() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public java.sql.Statement getStatement() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public Object getObject(int i, Map map) throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public Object getObject(String colName, Map map) throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public Ref getRef(int i) throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public Ref getRef(String colName) throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public URL getURL(String columnName) throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public void updateRef(String columnName, Ref x) throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new SQLException("No suitable connection available.");
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public int getConcurrency() throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public int getType() throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public boolean rowInserted() throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		throw new SQLException("Feature not yet implemented.");
	}

    /**
     * Clone RowSet.
     *
     * @return Clone instance
     */
    @Override
    public RowSet clone() {
        // Listeners, LOB holders and the parser statement are transient fields shared by the
        // shallow super.clone(). Only meta, out parameters and rows are copied below.
        RowSet result = (RowSet) super.clone();

        if (meta != null) {
            result.meta = meta.clone();
        }

        if (outParameterValues != null) {
            result.outParameterValues = new Object[outParameterValues.length];
            for (int i = 0; i < outParameterValues.length; i++) {
                try {
                    // An out-parameter value that fails to clone is logged and left null in the
                    // copy.
                    result.outParameterValues[i] = SDOUtils.clone(outParameterValues[i]);
                } catch (SDOException error) {
                    Trace.logError(this,
                        "RowSet out parameters clone failed. " + error.getMessage());
                }
            }
        }

        if (rows != null) {
            result.rows = new ArrayList<>();
            for (Row row : rows) {
                Row clonedRow = row.clone();
                // Cloned rows must point to the clone; otherwise they would read the original's
                // metadata.
                clonedRow.provider = result;
                result.rows.add(clonedRow);
            }
        }

        return result;
    }

    /**
     * Populates <code>RowMetaData</code> object from the incoming
     * <code>ResultSet</code>
     * 
     * @param rs ResultSet
     * @return <code>RowMetaData</code> object
     * @throws SQLException
     */
    public static RowMetaData createMetaData(ResultSet rs) throws SQLException {
        if (rs == null) {
            throw new IllegalArgumentException("ResultSet is null");
        }

        try {
            RowMetaData meta = new RowMetaData(rs);
            // The hash is set here so that rows built from this metadata pass the hash check when
            // added to a RowSet.
            meta.setHash();
            return meta;
        } catch (MetaDataException error) {
            throw new SQLException(error.getMessage());
        }
    }


    // ------------------------------------------------------------------------
    // SECTION 0: LOB MECHANISM FOR REMOTE AND LOCAL ROWSET IMPLEMENTATIONS
    // ------------------------------------------------------------------------

    /**
     * Adds a <code>RowSetLobHolder</code> that holds LOB object proxy
     * implementation and its row index and column number.
     *
     * @param rowSetLobHolder
     */
    protected void addRowSetLob(RowSetLobHolder rowSetLobHolder) {
        if (rowSetLobHolders == null) {
            rowSetLobHolders = new HashMap<>();
        }

        // Holders are keyed by LOB id, so registering the same id again replaces the earlier
        // holder.
        rowSetLobHolders.put(rowSetLobHolder.getLob().getId(), rowSetLobHolder);
    }

    /**
     * Returns map of all <code>RowSetLobHolder</code> instances registered
     * within this RowSet.
     * 
     * @return map of LOB holders keyed by LOB id, empty if there are none
     */
    protected Map<Long, RowSetLobHolder> getRowSetLobHolders() {
        if (rowSetLobHolders != null) {
            return rowSetLobHolders;
        }

        return Collections.emptyMap();
    }

    /**
     * Replaces all LOB objects cashed within the <code>RowSet.rows</code>
     * with proper proxy implementation instances.
     */
    @SuppressWarnings("unchecked")
    protected void replaceRowSetLobsWithProxies() {
        if (rowSetLobHolders != null) {
            for (RowSetLobHolder rowSetLobHolder : rowSetLobHolders.values()) {
                try {
                    // Holder row indexes are zero-based list positions, while column indexes go to
                    // setRawColumn as stored.
                    rows.get(rowSetLobHolder.getRowIndex())
                        .setRawColumn(rowSetLobHolder.getColumnIndex(),
                            rowSetLobHolder.getLob().getProxy());
                } catch (RowException error) {
                    Trace.logException(this, error, true);
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if this rowset holds any LOB proxy objects.
     *
     * @return boolean
     */
    protected boolean containsLobProxies() {
        return rowSetLobHolders != null && rowSetLobHolders.size() > 0;
    }

    /**
     * Replaces RowSet LOB proxy objects in BLOB, CLOB and FLOB columns with
     * their fetched contents.
     *
     * @throws SQLException
     */
    protected void fetchAllRowSetLobs() throws SQLException {
        // create a list of columns that are marked as having LOB type
        List<Integer> lobIndexes = new ArrayList<Integer>();
        // Only BLOB, CLOB and FLOB columns are scanned; proxies in columns of other types are left
        // in place.
        for (int i = 1; i <= getMeta().getColumnCount(); i++) {
            if (getMeta().getColumnDescriptor(i).getType() == SQLType.BLOB
                || getMeta().getColumnDescriptor(i).getType() == SQLType.CLOB
                || getMeta().getColumnDescriptor(i).getType() == SQLType.FLOB) {
                lobIndexes.add(i);
            }
        }

        // replace LOB proxies with their fetched contents
        for (Row row : rows) {
            for (int index : lobIndexes) {
                try {
                    Object value = row.getColumn(index);

                    if (value instanceof AbstractRowSetLobProxy) {
                        // Proxies fetch through a RowSetProxy accessor. In a plain RowSet no
                        // accessor is set, so fetching relies on whatever the proxy already holds.
                        if (this instanceof RowSetProxy) {
                            ((AbstractRowSetLobProxy) value).setAccessor((RowSetProxy) this);
                        }
                    }

                    if (value instanceof RowSetBlobProxy || value instanceof RowSetBlobClientImpl) {
                        value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
                    } else if (value instanceof RowSetClobProxy || value instanceof RowSetClobClientImpl) {
                        value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
                    }

                    // Every LOB cell is written back, including those that were not proxies, using
                    // the raw setter that skips type checks.
                    row.setRawColumn(index, value);
                } catch (RowException exception) {
                    throw new SQLException(exception.getMessage());
                }
            }
        }
    }


    // ------------------------------------------------------------------------
    // SECTION 1: IMPLEMENTATION OF SDO MECHANISMS
    // ------------------------------------------------------------------------

    private void setRows(List<Row> rows) {
        this.rows = rows;

        // The rows are re-parented before the binary conversion, because the conversion reads
        // column types through this provider.
        if (rows != null) {
            for (Row row : rows) {
                if (row != null) {
                    row.provider = this;
                }
            }

            // converts string cells of binary columns to byte[]
            updateRowSetBinaryColumns();
        }
    }

    /**
     * Checks table columns of type BLOB, FLOB, BINARY and VARBINARY and
     * converts every cell to byte[] if originally stored in a String object,
     * unless the string looks like '[...]'.
     */
    private void updateRowSetBinaryColumns() {
        if (rows == null || rows.size() == 0) {
            return;
        }

        // find out binary columns
        List<Integer> binaryColumns = null;
        for (int i = 1; i <= getMeta().getColumnCount(); i++) {
            SQLType type = getMeta().getColumnDescriptor(i).getType();
            if (type == SQLType.BLOB || type == SQLType.FLOB
                || type == SQLType.BINARY || type == SQLType.VARBINARY) {

                if (binaryColumns == null) {
                    binaryColumns = new ArrayList<Integer>();
                }

                binaryColumns.add(i);
            }
        }

        if (binaryColumns != null) {
            // change Object values to byte[] values
            try {
                for (Row row : rows) {
                    for (int columnIndex : binaryColumns) {
                        Object value = row.getColumn(columnIndex);
                        if (value instanceof String) {
                            // check OVID number: [1,2,3,4,5]
                            if (!((String)value).startsWith("[")
                                || !((String)value).endsWith("]")) {
                                value = convertStringToBytes((String)value,
                                        getMeta().getColumnDescriptor(columnIndex).getType());
                                row.setRawColumn(columnIndex, value);
                            }
                        }
                    }
                }
            } catch (SQLException | RowException exception) {
                // One bad cell ends the conversion for all remaining rows, and the rows already
                // converted stay converted.
                Trace.logException(this, exception, true);
            }
        }
    }

    /**
     * Returns string representation of the RowSet contents. Such representation
     * will contain textually draw columns and their values based on provided
     * column width (<code>MaxColumnWidth</code> property). This method can be
     * convenient for debugging or other String based output purposes.
     *
     * @param maxColumnWidth
     * @return text representation of the RowSet
     */
    public String toText(int maxColumnWidth) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream result = new PrintStream(output);
        RowSetPrinter printer = new RowSetPrinter();
        printer.setMaxColumnWidth(maxColumnWidth);
        printer.setPrintStream(result);
        printer.print(this);
        try {
            // Printing moves the cursor, so it is reset afterwards; any earlier cursor position is
            // lost.
            beforeFirst();
        } catch (SQLException exception) {
            Trace.logException(this, exception, false);
        }
        return output.toString();
    }

    /**
     * Transforms rowset into an <code>CollectionTupleSet</code> object.
     *
     * @return <code>CollectionTupleSet> instance
     */
    public CollectionTupleSet toTupleSet() {
        CollectionTupleSet result = new CollectionTupleSet();
        rows.forEach(row -> {
            Map<String, Object> tuple = new HashMap<String, Object>();
            for (int i = 0; i < meta.getColumnCount(); i++) {
                // Row data is zero-based here, unlike the one-based column accessors. A duplicate
                // column name keeps only the last value.
                tuple.put(meta.columns.get(i).getName(), row.data[i]);
            }
            result.add(tuple);
        });
        return result;
    }

    /**
     * Convenience method to convert this rowset to <code>DataFrame</code>.
     * <b>Note:</b> Be aware that only <code>double</code> values will be fetched by <code>getDouble</code> method.
     *
     * @return instance of <code>DataFrame</code>
     * @throws SQLException In case of error during data fetching
     */
    public DataFrame toDataFrame() throws SQLException {
        DataFrame dataFrame = new DataFrame("", rows.size(), getRowMetaData().getColumnCount());
        int columnFetchIndex = 0;
        // The cursor is reset before and after, so any earlier position is lost. Every column is
        // read through getDouble, so non-numeric columns throw.
        beforeFirst();
        while (next()) {
            // The frame was created with rows.size() rows, so this growth step only runs if rows
            // are added during the loop.
            if (columnFetchIndex + 1 > dataFrame.rowCount()) {
                // increase the size
                dataFrame = dataFrame.withRowsCount(dataFrame.rowCount() + rows.size());
            }
            for (int i = 1; i <= getRowMetaData().getColumnCount(); i++)
                dataFrame.set(columnFetchIndex, i - 1, this.getDouble(i));
            columnFetchIndex++;
        }
        beforeFirst();
        dataFrame.setColumnNames(new ArrayList<>(this.getRowMetaData().getColumnDescriptors()
                                                     .stream()
                                                     .map(ColumnDescriptor::getName)
                                                     .collect(Collectors.toList())));
        return dataFrame;
    }

    public Statement getParserStatement() {
        return parserStatement;
    }

    public void setParserStatement(Statement parserStatement) {
        this.parserStatement = parserStatement;
    }

    /**
     * Sorts the rows with the given comparator.
     * @param comparator The comparator for order retrieval
     */
    public void sortRows(Comparator<Row> comparator) {
        rows.sort(comparator);
    }

    /**
     * Returns the column data as a list of type <code>Integer</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<Integer></code>
     * @throws SQLException
     */
    public List<Integer> getIntColumn(String columnName) throws SQLException {
        return getIntColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>Integer</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<Integer></code>
     * @throws SQLException
     */
    public List<Integer> getIntColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getInt);

    }

    /**
     * Returns the column data as a list of type <code>BigDecimal</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<BigDecimal></code>
     * @throws SQLException
     */
    public List<BigDecimal> getBigDecimalColumn(String columnName) throws SQLException {
        return getBigDecimalColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>BigDecimal</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<BigDecimal></code>
     * @throws SQLException
     */
    public List<BigDecimal> getBigDecimalColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getBigDecimal);
    }

    /**
     * Returns the column data as a list of type <code>Short</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<Short></code>
     * @throws SQLException
     */
    public List<Short> getShortColumn(String columnName) throws SQLException {
        return getShortColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>Short</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<Short></code>
     * @throws SQLException
     */
    public List<Short> getShortColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getShort);
    }

    /**
     * Returns the column data as a list of type <code>Long</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<Long></code>
     * @throws SQLException
     */
    public List<Long> getLongColumn(String columnName) throws SQLException {
        return getLongColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>Long</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<Long></code>
     * @throws SQLException
     */
    public List<Long> getLongColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getLong);
    }

    /**
     * Returns the column data as a list of type <code>Byte</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<Byte></code>
     * @throws SQLException
     */
    public List<Byte> getByteColumn(String columnName) throws SQLException {
        return getByteColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>Byte</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<Byte></code>
     * @throws SQLException
     */
    public List<Byte> getByteColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getByte);
    }

    /**
     * Returns the column data as a list of type <code>Boolean</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<Boolean></code>
     * @throws SQLException
     */
    public List<Boolean> getBooleanColumn(String columnName) throws SQLException {
        return getBooleanColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>Boolean</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<Boolean></code>
     * @throws SQLException
     */
    public List<Boolean> getBooleanColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getBoolean);
    }

    /**
     * Returns the column data as a list of type <code>Float</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<Float></code>
     * @throws SQLException
     */
    public List<Float> getFloatColumn(String columnName) throws SQLException {
        return getFloatColumn(getColumnIndexOrThrowException(columnName));

    }

    /**
     * Returns the column data as a list of type <code>Float</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<Float></code>
     * @throws SQLException
     */
    public List<Float> getFloatColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getFloat);
    }

    /**
     * Returns the column data as a list of type <code>Double</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<Double></code>
     * @throws SQLException
     */
    public List<Double> getDoubleColumn(String columnName) throws SQLException {
        return getDoubleColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>Double</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<Double></code>
     * @throws SQLException
     */
    public List<Double> getDoubleColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getDouble);
    }

    /**
     * Returns the column data as a list of type <code>String</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<String></code>
     * @throws SQLException
     */
    public List<String> getStringColumn(String columnName) throws SQLException {
        return getStringColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>String</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<String></code>
     * @throws SQLException
     */
    public List<String> getStringColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getString);
    }

    /**
     * Returns the column data as a list of type <code>Object</code>.
     * @param columnName The column name
     * @return The <code>List<Object></code>
     * @throws SQLException
     */
    public List<Object> getObjectColumn(String columnName) throws SQLException {
        return getObjectColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>Object</code>.
     * @param columnIndex The column ordinal
     * @return The <code>List<Object></code>
     * @throws SQLException
     */
    public List<Object> getObjectColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getObject);
    }

    /**
     * Returns the column data as a list of type <code>java.sql.Date</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<java.sql.Date>></code>
     * @throws SQLException
     */
    public List<java.sql.Date> getDateColumn(String columnName) throws SQLException {
        return getDateColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>java.sql.Date</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<java.sql.Date>></code>
     * @throws SQLException
     */
    public List<java.sql.Date> getDateColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getDate);
    }

    /**
     * Returns the column data as a list of type <code>Time</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<Time></code>
     * @throws SQLException
     */
    public List<Time> getTimeColumn(String columnName) throws SQLException {
        return getTimeColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>Time</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<Time></code>
     * @throws SQLException
     */
    public List<Time> getTimeColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getTime);
    }

    /**
     * Returns the column data as a list of type <code>Timestamp</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnName The column name
     * @return The <code>List<Timestamp></code>
     * @throws SQLException
     */
    public List<Timestamp> getTimestampColumn(String columnName) throws SQLException {
        return getTimestampColumn(getColumnIndexOrThrowException(columnName));
    }

    /**
     * Returns the column data as a list of type <code>Timestamp</code>.
     * <b>Note</b>: Make sure you have correct data types in the column.
     * @param columnIndex The column ordinal
     * @return The <code>List<Timestamp></code>
     * @throws SQLException
     */
    public List<Timestamp> getTimestampColumn(int columnIndex) throws SQLException {
        return getColumn(columnIndex, this::getTimestamp);
    }

    protected <T> List<T> getColumn(int columnIndex, FunctionWithSQLException<Integer, T> valueGetter) throws SQLException {
        List<T> result = new ArrayList<T>(this.getRowCount());
        // The cursor is saved and restored in finally, so a failing getter does not leave it
        // moved.
        final Object currentPosition = getCurrentPosition();
        try {
            beforeFirst();
            while (next()) {
                result.add(valueGetter.apply(columnIndex));
            }
        } finally {
            restoreCurrentPosition(currentPosition);
        }
        return result;
    }

    public List<String> getColumnNames() {
        return this.getMeta().getColumnNames();
    }

    protected Object getCurrentPosition() {
        return this.currentRow;
    }

    protected void restoreCurrentPosition(Object object) throws SQLException {
        // Position objects come from getCurrentPosition(); subclasses that override one must
        // override the other.
        this.currentRow = (int) object;
    }

    protected interface FunctionWithSQLException<T, R> {
        R apply(T t) throws SQLException;
    }

}
