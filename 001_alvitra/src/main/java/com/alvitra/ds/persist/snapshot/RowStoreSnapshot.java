/*
 * Keeps a snapshot table's rows column by column in a SnapshotTable and serves them through the
 * PersistentStore interface. Rows come in through indexRow or indexRowData, which take the write
 * lock and pass each value to appendValueToColumnNoLock. Reads go through readRow and
 * readRowColumn under the read lock, and getColumnValue returns them as boxed values or as
 * TimestampData and TimeData. Each write path (append, set, assign, fill) switches on the column
 * type and stores a matching Java value directly; any other value is sent as its string form, and
 * a failure there is wrapped in a DataspaceException. Methods ending in NoLock take no lock
 * themselves, and moveData rebuilds the column set when a column is added or dropped, while many
 * cache, accessor and transaction methods are empty or return null or zero.
 */
package com.alvitra.ds.persist.snapshot;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.CachedObject;
import com.alvitra.ds.persist.DataFileCache;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.PersistentStoreCollection;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.jfq.IndexJFQ;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.SnapshotDataspaceTable;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.stable.columns.BooleanColumn;
import com.alvitra.ds.stable.columns.CategoryColumn;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.DateColumn;
import com.alvitra.ds.stable.columns.DateTimeColumn;
import com.alvitra.ds.stable.columns.DecimalColumn;
import com.alvitra.ds.stable.columns.DoubleColumn;
import com.alvitra.ds.stable.columns.FloatColumn;
import com.alvitra.ds.stable.columns.IntColumn;
import com.alvitra.ds.stable.columns.LongColumn;
import com.alvitra.ds.stable.columns.ShortColumn;
import com.alvitra.ds.stable.columns.StringColumn;
import com.alvitra.ds.stable.columns.TimeColumn;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Row data lives in the SnapshotTable reached through table.getSTable(), not in this object, so
 * replacing that table (as moveData does) changes what every read and write here sees.
 */
public class RowStoreSnapshot implements PersistentStore {
    private final PersistentStoreCollection persistentStoreCollection;
    private final SnapshotDataspaceTable table;

    /**
     * Set only by resetAccessorKeys; starts as the shared empty array so getAccessorKeys never
     * returns null before the first reset.
     */
    private Index [] indexList = Index.emptyArray;
    /**
     * A plain field outside the lock, read and written only through getTimestamp and setTimestamp.
     */
    private long timestamp;

    /**
     * A single reentrant read/write lock guards all column access; a thread holding the write lock
     * may also take the read lock, which lets readRow run inside a write-locked section, but a
     * reader cannot upgrade to the write lock.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();

    /**
     * Registers itself with the collection as the store for this table, so building the object is
     * enough to make it the table's store.
     */
    public RowStoreSnapshot(PersistentStoreCollection persistentStoreCollection, SnapshotDataspaceTable table) {
        this.persistentStoreCollection = persistentStoreCollection;
        this.table = table;
        persistentStoreCollection.setStore(table, this);
    }

    @Override
    public TableBase getTable() {
        return table;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean isMemory() {
        return false;
    }

    /**
     * Appends the row's values to the columns under the write lock, then records as the row's
     * position the row count including deleted rows taken after the append; with five rows already
     * stored, the new row gets position 6.
     */
    @Override
    public void indexRow(Session session, Row row) {
        writeLock();
        try {
            appendRowDataNoLock(session, row.getData());
            row.setPos(table.getSTable().rowCountWithDeleted());
        } finally {
            writeUnlock();
        }
    }

    /**
     * Same append as indexRow but for a bare value array, so no Row object gets a position.
     */
    public void indexRowData(Session session, Object[] data) {
        writeLock();
        try {
            appendRowDataNoLock(session, data);
        } finally {
            writeUnlock();
        }
    }

    /**
     * Only wraps the given array in a RowSnapshot tied to this store; nothing is appended to the
     * columns, so the caller must still index the row for it to be stored.
     */
    @Override
    public CachedObject getNewCachedObject(Session session, Object object, boolean tx ) {
        return new RowSnapshot(this, table, (Object[]) object, false, -1);
    }

    /**
     * The read-only check runs before clear, so a read-only table throws and keeps its rows; both
     * steps run under the write lock.
     */
    @Override
    public void removeAll() {
        writeLock();
        try {
            table.checkDataReadOnly();
            table.getSTable().clear();
        } finally {
            writeUnlock();
        }
    }

    /**
     * Shared fallback conversion for the write paths: a non-null value becomes
     * String.valueOf(value), for example 42 becomes "42", and null stays null so the column
     * receives a missing value rather than the text "null".
     */
    private String convertValueToStringOrNull(Object value) {
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Builds its message from the table's column schema, so index must be a valid schema column
     * index.
     */
    private void checkValueNotNull(Object value, int index) {
        if (value == null) {
            ColumnSchema columnSchema = table.getColumn(index);
            throw new DataspaceException("Null value is not allowed for column '"
                    + columnSchema.getNameString()
                    + "' of type '"
                    + columnSchema.getDataType().getNameString()
                    + "'.");
        }
    }

    /**
     * Takes over the old store's SnapshotTable and then adjusts it: a negative colindex only
     * shares the data, a non-negative adjust inserts a column at colindex, and a negative adjust
     * removes the column at colindex.
     */
    @Override
    public void moveData(Session session, PersistentStore oldStore, int colindex, int adjust) {
        SnapshotDataspaceTable oldTable = (SnapshotDataspaceTable) oldStore.getTable();

        table.setsTable(oldTable.getSTable());

        if (colindex >= 0) {
            if (adjust >= 0) {
                // The schema for the new column is read from this store's table, which already
                // describes the new layout, while the data still has the old layout.
                ColumnSchema newColumnSchema = table.getColumn(colindex);

                Column newColumn = table.jdbcColumnToJColumn(newColumnSchema);
                // The row count includes deleted rows so the new column stays the same length as
                // the existing ones; with 100 stored rows of which 3 are deleted, the column still
                // gets 100 slots.
                int size = table.getSTable().rowCountWithDeleted();

                newColumn = newColumn.emptyCopy(size);

                // Without a default expression the fill value stays null, so fillColumnWithValue
                // takes its string fallback with null for every row.
                Object defaultValue = null;
                if (newColumnSchema.getDefaultExpression() != null){
                    defaultValue = newColumnSchema.getDefaultExpression().getValue(session);
                }
                fillColumnWithValue(newColumn, newColumnSchema, defaultValue, size);
                table.getSTable().addColumn(colindex, newColumn);
            } else {
                table.getSTable().removeColumn(colindex);
            }
        }
    }

    /**
     * Only logs; removing a row's data from the columns is done by deleteRowNoLock.
     */
    @Override
    public void delete(Session session, Row row) {
        Trace.logDebug(this, "delete");
    }

    @Override
    public void remove(int key) {
        Trace.logDebug(this, "remove");
    }

    @Override
    public void release(int i) {
        Trace.logDebug(this, "release");
    }

    @Override
    public void setMemory(boolean mode) {
    }

    @Override
    public int getAccessCount() {
        return 0;
    }

    @Override
    public void set(CachedObject object) {
    }

    @Override
    public CachedObject get(int pos) {
        return null;
    }

    @Override
    public CachedObject get(int pos, boolean keep) {
        return null;
    }

    @Override
    public CachedObject get(CachedObject object, boolean keep) {
        return null;
    }

    @Override
    public int getStorageSize(int key) {
        return 0;
    }

    @Override
    public void add(CachedObject object) {
    }

    @Override
    public CachedObject get(RowInputInterface in) {
        return null;
    }

    @Override
    public CachedObject getNewInstance(int i) {
        return null;
    }

    @Override
    public void removePersistence(int pos) {
    }

    @Override
    public void commitPersistence(CachedObject row) {
    }

    @Override
    public void commitRow(Session session, Row row, int changeAction, int txModel) {
    }

    @Override
    public void commitRowWith2PCLogOnly(Session session, Row row, int step, int txModel) {
    }

    @Override
    public void commitRowWith2PCNoLog(Session session, Row row, int step, int txModel) {
    }

    @Override
    public void rollbackRow(Session session, Row row, int changeAction, int txModel) {
    }

    @Override
    public void indexRows(Session session) {
    }    

    @Override
    public RowIterator rowIterator() {
        return null;
    }

    @Override
    public DataFileCache getCache() {
        return null;
    }

    @Override
    public void setCache(DataFileCache dataCache) {
    }

    @Override
    public void release() {
    }

    @Override
    public PersistentStore getAccessorStore(Index indx) {
        return null;
    }

    @Override
    public CachedObject getAccessor(Index key) {
        return null;
    }

    @Override
    public void setAccessor(Index key, CachedObject accessor) {
    }

    @Override
    public void setAccessor(Index key, int accessor) {
    }

    /**
     * Both the session-free count and elementCountGetOnly go through elementCount with a null
     * session.
     */
    @Override
    public long elementCount() {
        return elementCount(null);
    }

    /**
     * Counts through the table's first index, which must be an IndexSnapshot or the cast throws
     * ClassCastException.
     */
    @Override
    public long elementCount(Session session) {
        return ((IndexSnapshot)table.getIndexList()[0]).getNodeCount(session, this);
    }

    @Override
    public long elementCountGetOnly() {
        return elementCount(null);
    }

    /**
     * The given index must be an IndexJFQ, and the count it reports for this store is returned as
     * the unique count.
     */
    @Override
    public int elementCountUnique(Index index) {
        return ((IndexJFQ) index).getNodeCount(null, this);
    }

    @Override
    public void setElementCount(Index index, long elementCount, long elementCountUnique) {
    }

    /**
     * Arrays.copyOf makes a new array, so later changes to the caller's array do not alter this
     * store's list; the Index objects themselves are shared.
     */
    @Override
    public void resetAccessorKeys(Index indexes[]) {
        indexList = Arrays.copyOf(indexes, indexes.length);
    }

    /**
     * Returns the internal array itself, so a caller that writes into it changes this store's
     * list.
     */
    @Override
    public Index[] getAccessorKeys() {
        return indexList;
    }

    @Override
    public void reindex(Session session, Index index) {
    }

    /**
     * These four methods are the only lock entry points; every lock call must be matched by its
     * unlock, as the try/finally blocks in this class do.
     */
    @Override
    public void writeLock(){
        writeLock.lock();
    }

    @Override
    public void writeUnlock(){
        writeLock.unlock();
    }

    @Override
    public void readLock(){
        readLock.lock();
    }

    @Override
    public void readUnlock(){
        readLock.unlock();
    }

    /**
     * Builds one boxed value per column of the current SnapshotTable, so the array length follows
     * that table's column count and not the schema's; missing cells come back as null.
     */
    public Object[] readRow(int rowIndex){
        readLock();
        try {
            SnapshotTable sTable = table.getSTable();

            Object[] next = new Object[sTable.columnCount()];
            for (int i = 0; i < sTable.columnCount(); i++) {
                next[i] = getColumnValue(sTable.column(i), rowIndex);
            }

            return next;
        } finally {
            readUnlock();
        }
    }

    /**
     * Reads one cell under the read lock through the same conversion as readRow.
     */
    public Object readRowColumn(int rowIndex, int columnIndex){
        readLock();
        try {
            return getColumnValue(table.getSTable().column(columnIndex), rowIndex);
        } finally {
            readUnlock();
        }
    }

    /**
     * Writes values[i] into column columnIndexesMap[i] of one row, so both arrays must line up and
     * have at least columnIndexesMap.length entries. The old row is read first so that a failure
     * part way can put back what was changed.
     */
    public void setRowValuesNoLock(int rowIndex, int[] columnIndexesMap, Object[] values){
        int processedIndex = -1;
        Object[] oldRow = readRow(rowIndex);
        try {
            for (int i = 0; i < columnIndexesMap.length ; i++) {
                // The counter moves before the write, so it also covers the column whose write
                // failed; if the third column (i = 2) throws, columns 2, 1 and 0 are written back
                // with their old values.
                processedIndex++;
                setValueToColumn(columnIndexesMap[i], rowIndex, values[i]);
            }
        } catch (Exception exception){
            // restore the previous values of every column touched so far
            for (int i = processedIndex; i >= 0 ; i--) {
                setValueToColumn(columnIndexesMap[i], rowIndex, oldRow[columnIndexesMap[i]]);
            }
            // The original exception is rethrown after the restore; an exception thrown during the
            // restore itself replaces it.
            throw exception;
        }
    }

    /**
     * Overwrites one existing cell. A value whose Java type matches the column type is stored with
     * the typed setter, and Numbers are narrowed by Number's conversions, so 3.9 stored in an
     * INTEGER column becomes 3; anything else falls through to the string form.
     */
    public void setValueToColumn(int columnIndex, int rowIndex, Object value){
        Column column = table.getSTable().column(columnIndex);

        switch (column.type()){
            case BOOLEAN:{
                if (value instanceof Boolean) {
                    ((BooleanColumn) column).set(rowIndex, (Boolean) value);
                    return;
                }
                break;
            }
            case CATEGORY:{
                if (value instanceof String){
                    ((CategoryColumn) column).set(rowIndex, (String) value);
                    return;
                }
                break;
            }
            case STRING:{
                if (value instanceof String){
                    ((StringColumn) column).set(rowIndex, (String) value);
                    return;
                }
                break;
            }
            case FLOAT:{
                if (value instanceof Number){
                    ((FloatColumn) column).set(rowIndex, ((Number) value).floatValue());
                    return;
                }
                break;
            }
            case DOUBLE:{
                if (value instanceof Number){
                    ((DoubleColumn) column).set(rowIndex, ((Number) value).doubleValue());
                    return;
                }
                break;
            }
            case SHORT:{
                if (value instanceof Number){
                    ((ShortColumn) column).set(rowIndex, ((Number) value).shortValue());
                    return;
                }
                break;
            }
            case INTEGER: {
                if (value instanceof Number){
                    ((IntColumn) column).set(rowIndex, ((Number) value).intValue());
                    return;
                }
                break;
            }
            case LONG: {
                if (value instanceof Number){
                    ((LongColumn) column).set(rowIndex, ((Number) value).longValue());
                    return;
                }
                break;
            }
            // DECIMAL cells skip the type check and hand the value as-is to setObject.
            case DECIMAL:{
                column.setObject(rowIndex, value);
                return;
            }
            case LOCAL_DATE: {
                DateColumn dateColumn = (DateColumn) column;
                // LOCAL_DATE accepts java.sql.Date, LocalDate or TimestampData, the last as its
                // milliseconds; any other value goes to the string fallback.
                if (value instanceof Date) {
                    dateColumn.set(rowIndex, (Date) value);
                    return;
                } else if (value instanceof LocalDate) {
                    dateColumn.set(rowIndex, (LocalDate) value);
                    return;
                } else if (value instanceof TimestampData) {
                    dateColumn.set(rowIndex, ((TimestampData) value).getMilliseconds());
                    return;
                }
                break;
            }
            case LOCAL_TIME: {
                TimeColumn timeColumn = (TimeColumn) column;
                if (value instanceof Time) {
                    timeColumn.set(rowIndex, (Time) value);
                    return;
                } else if (value instanceof LocalTime) {
                    timeColumn.set(rowIndex, (LocalTime) value);
                    return;
                } else if (value instanceof TimeData) {
                    // TimeData carries whole seconds, so it is scaled to milliseconds here, for
                    // example 45296 seconds becomes 45296000.
                    timeColumn.set(rowIndex, ((TimeData) value).getSeconds() * 1000);
                    return;
                }
                break;
            }
            case LOCAL_DATE_TIME: {
                DateTimeColumn dateTimeColumn = (DateTimeColumn) column;
                if (value instanceof Timestamp) {
                    dateTimeColumn.set(rowIndex, (Timestamp) value);
                    return;
                } else if (value instanceof LocalDateTime) {
                    dateTimeColumn.set(rowIndex, (LocalDateTime) value);
                    return;
                } else if (value instanceof TimestampData) {
                    dateTimeColumn.set(rowIndex, ((TimestampData) value).getMilliseconds());
                    return;
                }
                break;
            }
        }
        // Reached when no typed case matched, including a null value for a typed column; any
        // exception from the column is reported with the schema column name and type, with the
        // original attached as the cause.
        try {
            column.setObject(rowIndex, convertValueToStringOrNull(value));
        } catch (Exception exception){
            ColumnSchema columnSchema = table.getColumn(columnIndex);
            throw new DataspaceException("Failed to assign value '"
                    + value
                    + "' to column '"
                    + columnSchema.getNameString()
                    + "' of type '"
                    + columnSchema.getDataType().getNameString()
                    + "'.", exception);
        }
    }

    /**
     * The value array must have exactly one entry per stored column; a mismatch throws before any
     * column is touched. The per-column appends run inside the callback handed to appendRow.
     * Callers must hold the write lock, as indexRow and indexRowData do.
     */
    public void appendRowDataNoLock(Session session, Object[] data){
        SnapshotTable sTable = table.getSTable();

        if (sTable.columnCount() != data.length){
            throw new DataspaceException("Column count mismatch. Expected "
                    + sTable.columnCount()
                    + " but passed "
                    + data.length);
        }

        sTable.appendRow(() -> {
            for (int i = 0; i < data.length ; i++) {
                appendValueToColumnNoLock(i, data[i]);
            }
        });
    }

    /**
     * Appends to the end of one column with the same type dispatch, narrowing and string fallback
     * as setValueToColumn; it is meant to be called once per column inside appendRowDataNoLock so
     * that all columns grow together.
     */
    public void appendValueToColumnNoLock(int columnIndex, Object value){
        Column column = table.getSTable().column(columnIndex);

        switch (column.type()){
            case BOOLEAN:{
                if (value instanceof Boolean){
                    ((BooleanColumn) column).append((Boolean) value);
                    return;
                }
                break;
            }
            case CATEGORY:{
                if (value instanceof String){
                    ((CategoryColumn) column).append((String) value);
                    return;
                }
                break;
            }
            case STRING:{
                if (value instanceof String){
                    ((StringColumn) column).append((String) value);
                    return;
                }
                break;
            }
            case FLOAT:{
                if (value instanceof Number){
                    ((FloatColumn) column).append(((Number) value).floatValue());
                    return;
                }
                break;
            }
            case DOUBLE:{
                if (value instanceof Number){
                    ((DoubleColumn) column).append(((Number) value).doubleValue());
                    return;
                }
                break;
            }
            case SHORT:{
                if (value instanceof Number){
                    ((ShortColumn) column).append(((Number) value).shortValue());
                    return;
                }
                break;
            }
            case INTEGER: {
                if (value instanceof Number){
                    ((IntColumn) column).append(((Number) value).intValue());
                    return;
                }
                break;
            }
            case LONG: {
                if (value instanceof Number){
                    ((LongColumn) column).append(((Number) value).longValue());
                    return;
                }
                break;
            }
            // As in setValueToColumn, DECIMAL values go through appendObject without a type check.
            case DECIMAL:{
                column.appendObject(value);
                return;
            }
            case LOCAL_DATE: {
                DateColumn dateColumn = (DateColumn) column;
                if (value instanceof Date) {
                    dateColumn.append((Date) value);
                    return;
                } else if (value instanceof LocalDate) {
                    dateColumn.append((LocalDate) value);
                    return;
                } else if (value instanceof TimestampData) {
                    dateColumn.append(((TimestampData) value).getMilliseconds());
                    return;
                }
                break;
            }
            case LOCAL_TIME: {
                TimeColumn timeColumn = (TimeColumn) column;
                if (value instanceof Time) {
                    timeColumn.append((Time) value);
                    return;
                } else if (value instanceof LocalTime) {
                    timeColumn.append((LocalTime) value);
                    return;
                } else if (value instanceof TimeData) {
                    // Seconds from TimeData become milliseconds, the unit the other TimeColumn
                    // inputs use.
                    timeColumn.append(((TimeData) value).getSeconds() * 1000);
                    return;
                }
                break;
            }
            case LOCAL_DATE_TIME: {
                DateTimeColumn dateTimeColumn = (DateTimeColumn) column;
                if (value instanceof Timestamp) {
                    dateTimeColumn.append((Timestamp) value);
                    return;
                } else if (value instanceof LocalDateTime) {
                    dateTimeColumn.append((LocalDateTime) value);
                    return;
                } else if (value instanceof TimestampData) {
                    dateTimeColumn.append(((TimestampData) value).getMilliseconds());
                    return;
                }
                break;
            }
        }
        // A failed fallback append is reported with the schema column name and type, like the set
        // path.
        try {
            column.appendObject(convertValueToStringOrNull(value));
        } catch (Exception exception){
            ColumnSchema columnSchema = table.getColumn(columnIndex);
            throw new DataspaceException("Failed to assign value '"
                    + value
                    + "' to column '"
                    + columnSchema.getNameString()
                    + "' of type '"
                    + columnSchema.getDataType().getNameString()
                    + "'.", exception);
        }
    }

    /**
     * Applies one value to a whole column through assignWithValue and returns the column's size
     * afterwards, letting the caller see how many rows the column holds. Types with a case use the
     * typed call when the value matches; other values, and types without a case, use the string
     * form.
     */
    public int assignColumnWithValueNoLock(int columnIndex, Object value){
        Column column = table.getSTable().column(columnIndex);

        switch (column.type()){
            case BOOLEAN:{
                if (value instanceof Boolean){
                    ((BooleanColumn) column).assignWithValue((Boolean) value);
                    return column.size();
                }
                break;
            }
            case CATEGORY:{
                if (value instanceof String){
                    ((CategoryColumn) column).assignWithValue((String) value);
                    return column.size();
                }
            break;
            }
            case STRING:{
                if (value instanceof String){
                    ((StringColumn) column).assignWithValue((String) value);
                    return column.size();
                }
                break;
            }
            case FLOAT:{
                if (value instanceof Number){
                    ((FloatColumn) column).assignWithValue(((Number) value).floatValue());
                    return column.size();
                }
                break;
            }
            case DOUBLE:{
                if (value instanceof Number){
                    ((DoubleColumn) column).assignWithValue(((Number) value).doubleValue());
                    return column.size();
                }
                break;
            }
            case SHORT:{
                if (value instanceof Number){
                    ((ShortColumn) column).assignWithValue(((Number) value).shortValue());
                    return column.size();
                }
                break;
            }
            case INTEGER: {
                if (value instanceof Number){
                    ((IntColumn) column).assignWithValue(((Number) value).intValue());
                    return column.size();
                }
                break;
            }
            // LONG skips the Number check used by the other numeric types and passes the value
            // as-is to the column.
            case LONG: {
                column.assignWithValue(value);
                return column.size();
            }
            case LOCAL_DATE: {
                DateColumn dateColumn = (DateColumn) column;
                if (value instanceof Date) {
                    dateColumn.assignWithValue((Date) value);
                    return column.size();
                } else if (value instanceof LocalDate) {
                    dateColumn.assignWithValue((LocalDate) value);
                    return column.size();
                } else if (value instanceof TimestampData) {
                    dateColumn.assignWithValue(((TimestampData) value).getMilliseconds());
                    return column.size();
                }
                break;
            }
            case LOCAL_TIME: {
                TimeColumn timeColumn = (TimeColumn) column;
                if (value instanceof Time) {
                    timeColumn.assignWithValue((Time) value);
                    return column.size();
                } else if (value instanceof LocalTime) {
                    timeColumn.assignWithValue((LocalTime) value);
                    return column.size();
                } else if (value instanceof TimeData) {
                    // Seconds from TimeData are scaled to milliseconds before assignment, as in
                    // the append and set paths.
                    timeColumn.assignWithValue(((TimeData) value).getSeconds() * 1000);
                    return column.size();
                }
                break;
            }
            case LOCAL_DATE_TIME: {
                DateTimeColumn dateTimeColumn = (DateTimeColumn) column;
                if (value instanceof Timestamp) {
                    dateTimeColumn.assignWithValue((Timestamp) value);
                    return column.size();
                } else if (value instanceof LocalDateTime) {
                    dateTimeColumn.assignWithValue((LocalDateTime) value);
                    return column.size();
                } else if (value instanceof TimestampData) {
                    dateTimeColumn.assignWithValue(((TimestampData) value).getMilliseconds());
                    return column.size();
                }
                break;
            }
        }
        // This fallback's error message uses the column's own name and type enum rather than the
        // table schema, unlike the append and set paths.
        try {
            column.assignWithValue(convertValueToStringOrNull(value));
            return column.size();
        } catch (Exception exception) {
            throw new DataspaceException("Failed fill column '"
                    + column.name()
                    + "' of type '"
                    + column.type().toString()
                    + "' with value '"
                    + value
                    + "'.", exception);
        }
    }

    /**
     * Fills a newly made column with size copies of one value; moveData calls it with the column's
     * default and the stored row count. A null default or a value of another type takes the string
     * fallback.
     */
    private void fillColumnWithValue(Column column, ColumnSchema columnSchema, Object value, int size){
        switch (column.type()) {
            case BOOLEAN: {
                if (value instanceof Boolean) {
                    ((BooleanColumn) column).fillWithValue((Boolean) value, size);
                    return;
                }
                break;
            }
            case CATEGORY: {
                if (value instanceof String) {
                    ((CategoryColumn) column).fillWithValue((String) value, size);
                    return;
                }
                break;
            }
            case STRING: {
                if (value instanceof String) {
                    ((StringColumn) column).fillWithValue((String) value, size);
                    return;
                }
                break;
            }
            case FLOAT: {
                if (value instanceof Number) {
                    ((FloatColumn) column).fillWithValue(((Number) value).floatValue(), size);
                    return;
                }
                break;
            }
            case DOUBLE: {
                if (value instanceof Number) {
                    ((DoubleColumn) column).fillWithValue(((Number) value).doubleValue(), size);
                    return;
                }
                break;
            }
            case SHORT: {
                if (value instanceof Number) {
                    ((ShortColumn) column).fillWithValue(((Number) value).shortValue(), size);
                    return;
                }
                break;
            }
            case INTEGER: {
                if (value instanceof Number) {
                    ((IntColumn) column).fillWithValue(((Number) value).intValue(), size);
                    return;
                }
                break;
            }
            case LONG: {
                if (value instanceof Number) {
                    ((LongColumn) column).fillWithValue(((Number) value).longValue(), size);
                    return;
                }
                break;
            }
            // DECIMAL passes the value unchecked, so a null default reaches fillWithValue
            // directly.
            case DECIMAL: {
                column.fillWithValue(value, size);
                return;
            }
            case LOCAL_DATE: {
                DateColumn dateColumn = (DateColumn) column;
                if (value instanceof Date) {
                    dateColumn.fillWithValue((Date) value, size);
                    return;
                } else if (value instanceof LocalDate) {
                    dateColumn.fillWithValue((LocalDate) value, size);
                    return;
                } else if (value instanceof TimestampData) {
                    dateColumn.fillWithValue(((TimestampData) value).getMilliseconds(), size);
                    return;
                }
                break;
            }
            case LOCAL_TIME: {
                TimeColumn timeColumn = (TimeColumn) column;
                if (value instanceof Time) {
                    timeColumn.fillWithValue((Time) value, size);
                    return;
                } else if (value instanceof LocalTime) {
                    timeColumn.fillWithValue((LocalTime) value, size);
                    return;
                } else if (value instanceof TimeData) {
                    timeColumn.fillWithValue(((TimeData) value).getSeconds() * 1000, size);
                    return;
                }
                break;
            }
            case LOCAL_DATE_TIME: {
                DateTimeColumn dateTimeColumn = (DateTimeColumn) column;
                if (value instanceof Timestamp) {
                    dateTimeColumn.fillWithValue((Timestamp) value, size);
                    return;
                } else if (value instanceof LocalDateTime) {
                    dateTimeColumn.fillWithValue((LocalDateTime) value, size);
                    return;
                } else if (value instanceof TimestampData) {
                    dateTimeColumn.fillWithValue(((TimestampData) value).getMilliseconds(), size);
                    return;
                }
                break;
            }
        }
        // Failure here names the schema column and type and keeps the original exception as the
        // cause.
        try {
            column.fillWithValue(convertValueToStringOrNull(value), size);
        } catch (Exception exception){
            throw new DataspaceException("Failed fill column column '"
                    + columnSchema.getNameString()
                    + "' of type '"
                    + columnSchema.getDataType().getNameString()
                    + "' with value '"
                    + value
                    + "'.", exception);
        }
    }

    /**
     * Returns a missing cell as null before the type switch, so the typed getters only see present
     * values. Column types without a case also give null.
     */
    private static Object getColumnValue(Column column, int index) {
        if(column.isMissing(index)){
            return null;
        }
        switch (column.type()){
            case BOOLEAN: {
                return ((BooleanColumn)column).get(index);
            }
            case CATEGORY: {
                return ((CategoryColumn)column).get(index);
            }
            case STRING: {
                return ((StringColumn)column).get(index);
            }
            case FLOAT: {
                return ((FloatColumn)column).get(index);
            }
            case DOUBLE: {
                return ((DoubleColumn)column).get(index);
            }
            case SHORT: {
                return ((ShortColumn)column).get(index);
            }
            case INTEGER: {
                return ((IntColumn)column).get(index);
            }
            case LONG: {
                return ((LongColumn)column).get(index);
            }
            case DECIMAL: {
                return ((DecimalColumn)column).get(index);
            }
            case LOCAL_DATE: {
                // The nanosecond part is taken from the milliseconds' remainder: 1500 ms gives a
                // TimestampData with 1500 ms and 500000000 nanoseconds.
                long millis = ((DateColumn)column).getLong(index);
                return new TimestampData(millis, (int) (millis % 1000) * 1000000, 0);
            }
            case LOCAL_TIME: {
                long milliseconds = ((TimeColumn)column).getLong(index);
                // A negative millisecond count is returned as null, so it reads like a missing
                // cell.
                if (milliseconds < 0) return null;
                // The cast applies before the division, and the integer division drops the
                // sub-second part: 45296789 ms becomes 45296 seconds, and writing that TimeData
                // back stores 45296000 ms.
                return new TimeData((int) milliseconds / 1000, 0);
            }
            case LOCAL_DATE_TIME: {
                long milliseconds = ((DateTimeColumn)column).getLong(index);
                // Like LOCAL_TIME, a negative count reads as null; other values keep their
                // millisecond remainder as nanoseconds, as for LOCAL_DATE.
                if (milliseconds < 0) return null;
                return new TimestampData(milliseconds, (int) (milliseconds % 1000) * 1000000, 0);
            }
            default:{
                return null;
            }
        }
    }

    /**
     * Takes no lock and only forwards the row index to the SnapshotTable, so callers must hold the
     * write lock around it.
     */
    public void deleteRowNoLock(int index){
        table.getSTable().deleteRow(index);
    }
}
