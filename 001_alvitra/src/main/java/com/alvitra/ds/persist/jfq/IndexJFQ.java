/*
 * Exposes a read-only index over rows kept in a file queue: each lookup opens a data reader from a
 * FileQueueFilesManager, positions it with seekToFirst or seekToLast, and wraps it in a
 * RowIteratorJFQ. The constructor only records column metadata. init must run next to attach the
 * manager and resolve the key holder for these columns, because every reader-based method and the
 * row count go through that manager. When positioning throws, the reader is closed and an
 * EmptyRowIteratorJFQ is returned instead. Inserts and deletes always throw, and the compare
 * methods walk the index columns in order and stop at the first difference.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

import java.io.IOException;

/**
 * Index object for JFQ.
 *
 */
public class IndexJFQ implements Index {

    /**
     * Name of this index.
     */
    private final NameManager.ObjectName name;

    /**
     * Persistence ID.
     */
    private final long persistenceId;

    /**
     * Columns of this indexed.
     */
    private final int[] columns;

    /**
     * Descending flags array.
     */
    private final boolean[] descending;

    /**
     * Per-column nulls-last flags, kept exactly as passed; unlike descending, no default array
     * replaces a null argument.
     */
    private final boolean[] nullsLast;

    /**
     * Filled by ArrayUtil.fillSequence with 0 to n-1 over the index column positions, so a
     * two-column index gets {0, 1}.
     */
    private final int[] defaultColMap;
    /**
     * Set to true in the constructor, which makes compareRow return the first non-zero column
     * result unchanged.
     */
    private final boolean isSimpleOrder;
    /**
     * Not final because setTable can replace it; RowIteratorJFQ builds each Row against it, and
     * getSQL casts it to Table.
     */
    private TableBase table;

    private final Type[] colTypes;
    /**
     * Only stored and returned through setPosition and getPosition; nothing else here reads it.
     */
    private int position;
    /**
     * Read only by getIndexOrderValue, which ranks a primary-key index 0 and any other index 1.
     */
    private final boolean pk;
    private final boolean unique;
    private final boolean constraint;
    private final boolean forward;

    /**
     * Assigned by init; it supplies every data reader and the row count in getNodeCount.
     */
    private FileQueueFilesManager manager;

    /**
     * Resolved in init from the manager's key holder for exactly these columns; the seek
     * comparators use its first column index and its key types.
     */
    private FileQueueRowTypesKeysHolder.KeyHolder keyHolder;

    /**
     * Substitutes an all-false array when descending is null so compareRow can index it for each
     * column; the other arrays are kept by reference. Reads need init to have supplied the manager
     * first.
     */
    public IndexJFQ(NameManager.ObjectName name, long id, TableBase table,
            int[] columns, boolean[] descending, boolean[] nullsLast, Type[] colTypes,
            boolean pk, boolean unique, boolean constraint, boolean forward) {
        this.name = name;
        persistenceId = id;
        this.table = table;
        this.columns = columns;
        this.descending = descending == null ? new boolean[columns.length] : descending;
        this.nullsLast = nullsLast;
        this.colTypes = colTypes;
        this.pk = pk;
        this.unique = unique;
        this.constraint = constraint;
        this.forward = forward;

        isSimpleOrder = true;
        defaultColMap = new int[columns.length];
        ArrayUtil.fillSequence(defaultColMap);
    }

    /**
     * Throws DataspaceException, naming the index, when the manager has no key holder for these
     * columns; manager is already assigned by then, but keyHolder is left null.
     */
    public void init(FileQueueFilesManager manager) {
        this.manager = manager;
        keyHolder = manager.getTypesKeyHolder().getKeyForColumns(this.columns);

        if (keyHolder == null) {
            throw new DataspaceException("Index with specified column not found for index "
                    + name.getSchemaQualifiedStatementName() + ".");
        }
    }

    @Override
    public RowIterator emptyIterator() {
        return new EmptyRowIteratorJFQ();
    }

    /**
     * The store's long element count is cast to int, which keeps only its low 32 bits.
     */
    @Override
    public int size(Session session, PersistentStore store) {
        return (int) store.elementCount(session);
    }

    @Override
    public int sizeUnique(PersistentStore store) {
        return store.elementCountUnique(this);
    }

    /**
     * Reports empty when the first read after seekToFirst returns null, and also when any
     * exception is thrown. No iterator takes over this reader, so the finally block closes it on
     * every path.
     */
    @Override
    public boolean isEmpty(PersistentStore store) {
        final FileQueueFilesManager.FileQueueDataReader reader = manager.createDataReader();
        try {
            reader.seekToFirst();
            return reader.readNext() == null;
        } catch (Exception e) {
            return true;
        } finally {
            reader.close();
        }
    }

    @Override
    public void checkIndex(PersistentStore store) {
    }

    @Override
    public void insert(Session session, PersistentStore store, Row row) {
        throw new DataspaceException("Insert into JFQ is not allowed.");
    }

    @Override
    public void delete(Session session, PersistentStore store, Row row) {
        throw new DataspaceException("Delete from JFQ is not allowed.");
    }

    /**
     * Returns true when the EQUALS seek on the first key column completes without throwing and
     * false when it throws. The reader is closed either way because no rows are handed back. The
     * same first key column index is used as the position in both the stored row and rowdata, and
     * rowColMap is not read.
     */
    @Override
    public boolean existsParent(Session session, PersistentStore store, Object[] rowdata, int[] rowColMap) {

        final FileQueueFilesManager.FileQueueDataReader reader = manager.createDataReader();
        try {
            reader.seekToFirst(row -> {
                final int columnIndex = keyHolder.getColumnIndexes()[0];
                return keyHolder.getKeyTypes()[columnIndex].compare(session, row[columnIndex], rowdata[columnIndex]);
            }, () -> keyHolder.getColumnIndexes(), FileQueueFilesManager.SeekType.EQUALS);

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            reader.close();
        }
    }

    /**
     * Only compareType, rowdata and reversed affect the result; matchCount, distinctCount and map
     * are not read. 48 and 73 open at the first row and 74 at the last row, without seeking.
     */
    @Override
    public RowIterator findFirstRow(Session session, PersistentStore store, Object[] rowdata, int matchCount,
            int distinctCount, int compareType, boolean reversed, boolean[] map) {

        if (compareType == 48) {
            return firstRow(session, store);
        }

        // A compareType matched by no case leaves seekType null, and it is still passed on to
        // findFirstRowInternal.
        FileQueueFilesManager.SeekType seekType = null;
        switch (compareType) {
            case 41:
                seekType = FileQueueFilesManager.SeekType.EQUALS;
                break;
            case 42:
                seekType = FileQueueFilesManager.SeekType.LESS_EQUALS;
                break;
            case 43:
                seekType = FileQueueFilesManager.SeekType.LESS;
                break;
            case 44:
                seekType = FileQueueFilesManager.SeekType.GREATER;
                break;
            case 45:
                seekType = FileQueueFilesManager.SeekType.GREATER_EQUALS;
                break;
            case 73:
                return firstRow(session, store);
            case 74:
                return lastRow(session, store);
        }

        return findFirstRowInternal(session, store, rowdata, null, reversed, seekType);
    }

    @Override
    public RowIterator findFirstRow(Session session, PersistentStore store, Object[] rowdata) {
        return findFirstRow(session, store, rowdata, null);
    }

    /**
     * Uses a forward LESS_EQUALS seek. The three-argument overload reaches here with a null
     * rowColMap, so rowdata is then indexed directly.
     */
    @Override
    public RowIterator findFirstRow(Session session, PersistentStore store, Object[] rowdata, int[] rowColMap) {
        return findFirstRowInternal(session, store, rowdata, rowColMap, false,
                FileQueueFilesManager.SeekType.LESS_EQUALS);
    }

    /**
     * On success the positioned reader is handed to a RowIteratorJFQ, which then owns it and
     * closes it on release. On any exception the reader is closed here and an empty iterator is
     * returned, so callers see no error, only no rows. Only the first key column drives the seek.
     */
    public RowIterator findFirstRowInternal(
            Session session, PersistentStore store, Object[] rowdata, int[] rowColMap, boolean reversed,
            FileQueueFilesManager.SeekType seekType) {

        final FileQueueFilesManager.FileQueueDataReader reader = manager.createDataReader();

        try {
            // Passes the search value first and the stored value second. With rowColMap {2, 0} and
            // a first key column index of 0, rowdata[2] is compared with row[0].
            reader.seekToFirst(row -> {
                final int columnIndex = keyHolder.getColumnIndexes()[0];
                return keyHolder.getKeyTypes()[columnIndex].compare(session,
                        rowdata[rowColMap != null ? rowColMap[columnIndex] : columnIndex], row[columnIndex]);
            }, () -> keyHolder.getColumnIndexes(), seekType);

            return new RowIteratorJFQ(this, reader, reversed);
        } catch (Exception e) {
            reader.close();
            return emptyIterator();
        }
    }

    @Override
    public RowIterator findFirstRowNotNull(Session session, PersistentStore store) {
        return firstRow(session, store);
    }

    @Override
    public RowIterator firstRow(PersistentStore store) {
        return firstRow(null, store);
    }

    /**
     * The session is never used, which is why the store-only overload can pass null. The iterator
     * starts forward from the first row, and on failure the reader is closed and an empty iterator
     * returned.
     */
    @Override
    public RowIterator firstRow(Session session, PersistentStore store) {
        final FileQueueFilesManager.FileQueueDataReader reader = manager.createDataReader();

        try {
            reader.seekToFirst();

            return new RowIteratorJFQ(this, reader, false);
        } catch (Exception e) {
            reader.close();
            return emptyIterator();
        }
    }

    /**
     * Passes reversed as true, so the iterator moves backwards from the last row with readPrevious
     * or skipPrevious.
     */
    @Override
    public RowIterator lastRow(Session session, PersistentStore store) {
        final FileQueueFilesManager.FileQueueDataReader reader = manager.createDataReader();

        try {
            reader.seekToLast();

            return new RowIteratorJFQ(this, reader, true);
        } catch (Exception e) {
            reader.close();
            return emptyIterator();
        }
    }

    /**
     * Takes the manager's row count and casts it to int; RowStoreJFQ's element counts all come
     * through here.
     */
    public int getNodeCount(Session session, PersistentStore store) {
        return (int) manager.getRowsCount();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public long getPersistenceId() {
        return persistenceId;
    }

    @Override
    public int getVisibleColumns() {
        return columns.length;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public boolean isUnique() {
        return unique;
    }

    @Override
    public boolean isConstraint() {
        return false;
    }

    @Override
    public int[] getColumns() {
        return columns;
    }

    @Override
    public Type[] getColumnTypes() {
        return colTypes;
    }

    @Override
    public boolean[] getColumnDesc() {
        return descending;
    }

    @Override
    public int[] getDefaultColumnMap() {
        return defaultColMap;
    }

    @Override
    public int getIndexOrderValue() {
        if (pk) {
            return 0;
        }

        return 1;
    }

    @Override
    public boolean isForward() {
        return forward;
    }

    @Override
    public void setTable(TableBase table) {
        this.table = table;
    }

    @Override
    public void setClustered(boolean clustered) {
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    /**
     * Compares rowA at the index's column positions with rowB at the mapped positions, for
     * rowColMap.length columns, and returns the first non-zero result, or 0 when all match or
     * rowColMap is empty. With columns {4, 1} and rowColMap {0, 2}, it compares rowA[4] with
     * rowB[0], then rowA[1] with rowB[2].
     */
    @Override
    public int compareRowNonUnique(
            Session session, final Object[] rowA, final Object[] rowB, final int[] rowColMap) {

        int fieldcount = rowColMap.length;

        for (int j = 0; j < fieldcount; j++) {
            int result = colTypes[j].compare(session, rowA[columns[j]], rowB[rowColMap[j]]);

            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    /**
     * Same walk, but bounded by fieldCount rather than by the map's length; a fieldCount past the
     * length of rowColMap or columns throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public int compareRowNonUnique(
            Session session, final Object[] rowA, final Object[] rowB, final int[] rowColMap,
            final int fieldCount) {

        for (int j = 0; j < fieldCount; j++) {
            int result = colTypes[j].compare(session, rowA[columns[j]], rowB[rowColMap[j]]);

            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    /**
     * Reads both rows at the index's own column positions, as when comparing two full table rows.
     */
    @Override
    public int compareRowNonUnique(Session session, final Object[] rowA, final Object[] rowB, final int fieldCount) {

        for (int j = 0; j < fieldCount; j++) {
            int result = colTypes[j].compare(session, rowA[columns[j]], rowB[columns[j]]);

            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    /**
     * Checks every index column in order and returns 0 only when all of them compare equal.
     */
    @Override
    public int compareRow(Session session, final Object[] rowA, final Object[] rowB) {

        for (int j = 0; j < columns.length; j++) {
            int result = colTypes[j].compare(session, rowA[columns[j]], rowB[columns[j]]);

            if (result != 0) {
                if (isSimpleOrder) {
                    return result;
                }

                // When either value is null, the descending flip is skipped and only nullsLast can
                // invert the sign. For a descending column with A=5 and B=3, a positive result
                // becomes negative.
                boolean nulls = rowA[columns[j]] == null || rowB[columns[j]] == null;

                if (descending[j] && !nulls) {
                    result = -result;
                }

                if (nullsLast[j] && nulls) {
                    result = -result;
                }

                return result;
            }
        }

        return 0;
    }

    @Override
    public boolean isBuilt() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public int getObjectType() {
        return 21;
    }

    @Override
    public NameManager.ObjectName getObjectName() {
        return name;
    }

    @Override
    public NameManager.ObjectName getSchemaName() {
        return name.schema;
    }

    /**
     * Two levels up from the index name: the schema name's own schema field.
     */
    @Override
    public NameManager.ObjectName getCatalogName() {
        return name.schema.schema;
    }

    @Override
    public Grantee getOwner() {
        return name.schema.owner;
    }

    /**
     * Builds a new empty set on each call, while getComponents returns null, which callers must
     * handle.
     */
    @Override
    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    @Override
    public OrderedHashSet getComponents() {
        return null;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject) {
    }

    @Override
    public String getSQLInSchema(String schemaName) {
        return getSQL(getObjectName().statementName, schemaName);
    }

    @Override
    public String getSQL() {
        return getSQL(getObjectName().statementName);
    }

    /**
     * Takes the schema from the table's own name and casts table to Table, so a TableBase that is
     * not a Table throws ClassCastException.
     */
    @Override
    public String getSQL(String name) {
        return getSQL(name, ((Table) table).getObjectName().schema.getStatementName());
    }

    /**
     * Builds "CREATE", then "UNIQUE" when the index is unique, then "INDEX name ON", the table
     * name qualified with schemaName, and the table's column list SQL for all index columns.
     */
    public String getSQL(String name, String schemaName) {
        final StringBuilder builder = new StringBuilder(64);

        builder.append("CREATE").append(' ');

        if (isUnique()) {
            builder.append("UNIQUE").append(' ');
        }

        builder.append("INDEX").append(' ');
        builder.append(name);
        builder.append(' ').append("ON").append(' ');
        builder.append(((Table) table).getObjectName().getSchemaQualifiedStatementName(schemaName));

        final int[] col     = getColumns();
        final int   len     = getVisibleColumns();

        builder.append(((Table) table).getColumnListSQL(col, len));

        return builder.toString();
    }

    /**
     * Always 0; no change time is tracked for this index.
     */
    @Override
    public long getChangeTimestamp() {
        return 0;
    }

    /**
     * Keeps one row of lookahead: the constructor reads the first row into nextrow, and each
     * getNextRow returns that buffered row while reading the one after it, so hasNext only tests
     * the buffer. The direction is fixed when the iterator is built.
     */
    public static class RowIteratorJFQ implements RowIterator {

        private final IndexJFQ                           index;
        private       FileQueueFilesManager.FileQueueDataReader reader;
        private final boolean                            reversed;
        private       Row                                nextrow = null;
        /**
         * When true, later reads call the reader's skip methods instead of its read methods; the
         * row already buffered is unaffected.
         */
        private       boolean                            skip    = false;

        public RowIteratorJFQ(IndexJFQ index, FileQueueFilesManager.FileQueueDataReader reader, boolean reversed) {
            this.index = index;
            this.reader = reader;
            this.reversed = reversed;
            // Priming read: it fills nextrow, and the returned null is discarded.
            getNextRow();
        }

        /**
         * An IOException makes this return null while leaving nextrow as it was, so hasNext can
         * still report true. Rows are built against index.table as it stands at the time of each
         * read.
         */
        @Override
        public Row getNextRow() {
            try {
                Row lastrow = nextrow;
                final Object[] next;
                if (reversed) {
                    next = skip ? reader.skipPrevious() : reader.readPrevious();
                } else {
                    next = skip ? reader.skipNext() : reader.readNext();
                }
                if (next != null) {
                    nextrow = new Row(index.table, next);
                } else {
                    nextrow = null;
                }

                return lastrow;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public Object[] getNext() {
            final Row row = getNextRow();
            return row == null ? null : row.getData();
        }

        @Override
        public boolean hasNext() {
            return nextrow != null;
        }

        @Override
        public void remove() {
            throw new DataspaceException("Remove is not allowed on JFQ.");
        }

        /**
         * @return true if successful
         */
        @Override
        public boolean setRowColumns(boolean[] columns) {
            return false;
        }

        /**
         * Closes the reader once and nulls the field, so calling release again does nothing.
         */
        @Override
        public void release() {
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }

        /**
         * Reads the id of the buffered row, which is the row the next getNextRow call will return,
         * not the one last returned.
         */
        @Override
        public long getRowId() {
            return nextrow.getId();
        }

        public boolean isSkip() {
            return skip;
        }

        public void setSkip(final boolean skip) {
            this.skip = skip;
        }
    }

    /**
     * Returned when a reader could not be positioned: it reports no rows and a row id of 0, and
     * its release has nothing to close.
     */
    static class EmptyRowIteratorJFQ implements RowIterator {

        public EmptyRowIteratorJFQ() {
        }

        @Override
        public Row getNextRow() {
            return null;
        }

        @Override
        public Object[] getNext() {
            return null;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public void remove() {
            throw new DataspaceException("Remove is not allowed on JFQ.");
        }

        /**
         * @return true if successful
         */
        @Override
        public boolean setRowColumns(boolean[] columns) {
            return false;
        }

        @Override
        public void release() {
        }

        @Override
        public long getRowId() {
            return 0;
        }
    }
}
