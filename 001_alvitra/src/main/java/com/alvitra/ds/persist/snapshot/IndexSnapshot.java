/*
 * Serves as a read-only index over a snapshot table, handing its ordering to an SIndex tree that
 * the table's SnapshotTable keeps under this index's name. The constructor calls initSIndex, which
 * keeps an existing SIndex only when its type and column list match this index and otherwise
 * replaces it. Every lookup goes through findRowIndex. It walks the tree under the store's read
 * lock, reading each visited row from a RowStoreSnapshot, and the RowIndex cursor it returns is
 * wrapped in a RowIteratorSnapshot that yields RowSnapshot rows. When the column list is empty,
 * the table's own row order is used instead. Insert and delete always throw.
 */
package com.alvitra.ds.persist.snapshot;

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
import com.alvitra.ds.schema.table.SnapshotDataspaceTable;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.stable.index.SIndex;
import com.alvitra.ds.stable.index.SIndexType;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.types.Type;

import java.util.List;
import java.util.stream.Collectors;

/**
* Index over a snapshot table, backed by an SIndex.
* The position of a row in the store is passed
* to build a RowSnapshot object.
*/
public class IndexSnapshot implements Index {
    private final NameManager.ObjectName name;
    private final long persistenceId;
    /**
     * Identity map 0..n-1, used when a search key holds its values in index-column order rather
     * than table-column order.
     */
    private final int[] defaultColMap;
    private final boolean isSimpleOrder;
    /**
     * Not final, because setTable can replace it after construction.
     */
    private SnapshotDataspaceTable table;
    private final int[] columns;
    private final boolean[] descending;
    private final boolean[] nullsLast;
    private final Type[] colTypes;
    private final boolean isPK;
    private final boolean isUnique;
    private final boolean isConstraint;
    private final boolean forward;
    private int position;
    /**
     * An all-null key as long as the column list, used as the probe in findFirstRowNotNull.
     */
    private Object[] nullData;
    private SIndexType sIndexType;

    public IndexSnapshot(
        NameManager.ObjectName name,
        long persistenceId,
        TableBase table,
        int[] columns,
        boolean[] descending,
        boolean[] nullsLast,
        Type[] colTypes,
        boolean pk,
        boolean unique,
        boolean constraint,
        boolean forward,
        SIndexType sIndexType) {

        this.name = name;
        this.persistenceId = persistenceId;

        this.table = (SnapshotDataspaceTable) table;
        this.columns = columns;
        // A null descending array becomes all-false, with one entry per index column.
        this.descending = descending == null
            ? new boolean[columns.length]
            : descending;
        this.nullsLast = nullsLast;
        this.colTypes = colTypes;
        isPK = pk;
        isUnique = unique;
        isConstraint = constraint;
        this.forward = forward;
        isSimpleOrder = true;
        defaultColMap = new int[columns.length];
        // Fills the map with 0, 1, ..., n-1; for example, three index columns give [0, 1, 2].
        ArrayUtil.fillSequence(defaultColMap);
        nullData = new Object[columns.length];
        this.sIndexType = sIndexType;
        // A null type falls back to AVL, so getSQL and initSIndex always have a concrete type to
        // work with.
        if (this.sIndexType == null) {
            this.sIndexType = SIndexType.AVL;
        }

        // Runs at construction, so the table must already have its SnapshotTable; if it does not,
        // initSIndex returns without creating anything.
        initSIndex();
    }

    /**
     * Makes sure an SIndex matching this index exists. It looks the SIndex up by name and, for a
     * primary key, falls back to the table's primary key SIndex. A found SIndex is kept only if
     * its column count, type and column positions are all equal to this index's. For example, an
     * AVL SIndex on [2, 0] does not match columns [0, 2], so it is removed and recreated. Null
     * columns or a missing SnapshotTable leave everything as it is.
     */
    public void initSIndex() {
        if (columns == null) {
            return ;
        }

        String indexName = getObjectName().getNameString();

        SnapshotTable sTable = table.getSTable();
        if (sTable == null) {
            return ;
        }

        SIndex sIndex = sTable.getSIndex(indexName);
        if (sIndex == null) {
            if (isPK) {
                sIndex = sTable.getPrimaryKey();
            }
        }

        if (sIndex != null) {
            boolean same = true;
            // Collects the SIndex's column positions in key order, so they can be compared with
            // columns position by position.
            List<Integer> sIndexColumns = sIndex.getColumns().stream().map(c -> c.getIndex()).collect(Collectors.toList());
            if (sIndexColumns.size() != columns.length) {
                same = false;
            }
            if (sIndex.getType() != sIndexType) {
                same = false;
            }
            if (same) {
                for (int i = 0; i < sIndexColumns.size(); i++) {
                    // The Integer is unboxed here, so column positions are compared by value.
                    if (sIndexColumns.get(i) != columns[i]) {
                        same = false;
                    }
                }
            }

            if (same) {
                return ;
            } else {
                // Removes the mismatched SIndex by its own name, which for the primary-key
                // fallback may differ from indexName.
                sTable.removeSIndex(sIndex.getName());
            }
        }

        // table without index
        if (columns.length == 0) {
            return ;
        }

        // Builds the replacement under this index's name, so getSIndex can find it by that name
        // later.
        sTable.createSIndex(
                indexName, sIndexType, isPK, isUnique, columns);

        return ;
    }

    /**
     * Looks up the SIndex by name on every call and does not fall back to the primary key; it
     * returns null for an index with no columns.
     */
    public SIndex getSIndex() {
        if (columns == null || columns.length == 0) {
            return null;
        }

        return this.table.getSTable().getSIndex(this.getObjectName().getNameString());
    }

    public RowIterator emptyIterator() {
        return new EmptyRowIteratorSnapshot();
    }

    /**
     * Counts the store's elements rather than index nodes and narrows the long count to int.
     */
    public int size(Session session, PersistentStore store) {
        return (int) store.elementCount(session);
    }

    public int sizeUnique(PersistentStore store) {
        return store.elementCountUnique(this);
    }

    /**
     * Asks the SnapshotTable itself while the store's read lock is held, and releases the lock
     * even if the check throws.
     */
    public boolean isEmpty(PersistentStore store) {
        store.readLock();
        try{
            return table.getSTable().isEmpty();
        }finally{
            store.readUnlock();
        }
    }

    public void checkIndex(PersistentStore store) {
    }

    /**
     * The snapshot table is read-only through this index, so row changes are refused.
     */
    public void insert(Session session, PersistentStore store, Row row) {
        throw new DataspaceException("Insert into snap table is not allowed.");
    }

    @Override
    public void delete(Session session, PersistentStore store, Row row) {
        throw new DataspaceException("Delete from snap table is not allowed.");
    }

    /**
     * Does an exact-match search in which rowColMap says where each index column's value sits in
     * rowdata. It reports true when the search yields any RowIndex.
     */
    public boolean existsParent(Session session, PersistentStore store, Object[] rowdata, int[] rowColMap) {
        SIndex.RowIndex rowIndex = findRowIndex(session, store, rowdata, rowColMap, rowColMap.length, 41, false);

        if (rowIndex == null) {
            return false;
        }
        return true;
    }

    public RowIterator findFirstRow(
        Session session,
        PersistentStore store,
        Object[] rowdata,
        int matchCount,
        int distinctCount,
        int compareType,
        boolean reversed,
        boolean[] map) {

            // Compare type 74 skips the search altogether and starts a reversed iterator at the
            // last row.
            if (compareType == 74) {
                return lastRow(session, store);
            }

            // defaultColMap means rowdata[j] is the key for the j-th index column; distinctCount
            // and reversed are passed on to the iterator.
            SIndex.RowIndex rowIndex = findRowIndex(session, store, rowdata, defaultColMap, matchCount, compareType, reversed);
            if (rowIndex == null) {
                return emptyIterator();
            }

            return new RowIteratorSnapshot(session, store,this, rowIndex, distinctCount, false, reversed);
    }

    /**
     * Passes columns as the map, so a full table row can act as its own key.
     */
    public RowIterator findFirstRow(Session session, PersistentStore store, Object[] rowdata) {
        SIndex.RowIndex rowIndex =
            findRowIndex(session, store, rowdata, columns, columns.length, 41, false);

        if (rowIndex == null) {
            return emptyIterator();
        }

        return new RowIteratorSnapshot(session, store,this, rowIndex, 0, false, false);
    }

    public RowIterator findFirstRow(Session session, PersistentStore store, Object[] rowdata, int[] rowColMap) {
        SIndex.RowIndex rowIndex =
            findRowIndex(session, store, rowdata, rowColMap, rowColMap.length, 41, false);

        if (rowIndex == null) {
            return emptyIterator();
        }

        return new RowIteratorSnapshot(session, store,this, rowIndex, 0, false, false);
    }

    /**
     * Searches with an all-null key on one column under compare type 48. findRowIndex drops the
     * prefix to zero and then picks the first node whose leading index column compares greater
     * than null under colTypes[0].
     */
    public RowIterator findFirstRowNotNull(Session session, PersistentStore store) {
        SIndex.RowIndex rowIndex =
            findRowIndex(session, store, nullData, defaultColMap, 1, 48, false);

        if (rowIndex == null) {
            return emptyIterator();
        }

        return new RowIteratorSnapshot(session, store,this, rowIndex, 0, false, false);
    }

    public RowIterator firstRow(PersistentStore store) {
        // Passes a null session, which the iterator then carries into later searches.
        return firstRow(null, store);
    }

    public RowIterator firstRow(Session session, PersistentStore store) {
        SIndex.RowIndex rowIndex = getFirstLastRowIndex(true);
        if (rowIndex == null) {
            return emptyIterator();
        }

        return new RowIteratorSnapshot(session, store,this, rowIndex, 0, false, false);
    }

    public RowIterator lastRow(Session session, PersistentStore store) {
        SIndex.RowIndex rowIndex = getFirstLastRowIndex(false);
        if (rowIndex == null) {
            return emptyIterator();
        }

        // A reversed iterator, so getNextRow moves toward the front through last().
        return new RowIteratorSnapshot(session, store,this, rowIndex, 0, false, true);
    }

    public int getNodeCount(Session session, PersistentStore store) {
        // Returns the table's row count, not a count of tree nodes.
        return table.getSTable().rowCount();
    }

    /**
     * Returns null for an empty table. With no index columns it uses the table's own first or last
     * row; otherwise it uses the tree's first or last node. As in findRowIndex, next() is called
     * on the RowIndex taken from getRowIndex before it is returned.
     */
    private SIndex.RowIndex getFirstLastRowIndex(boolean first) {
        if (table.getSTable().rowCount() == 0) {
            return null;
        }

        if (columns == null || columns.length == 0) {
            return table.getSTable().getRowIndex(first).next();
        }

        // Throws if the SIndex is missing, invalid or not built, rather than returning an empty
        // result.
        SIndex sIndex = getSIndexOrThrowException();
        SIndex.RowIndexNode rowIndexNode = sIndex.getRowIndexNode();
        if (rowIndexNode == null || rowIndexNode.isEmpty()) {
            return null;
        }

        return rowIndexNode.getRowIndex(first?rowIndexNode.first():rowIndexNode.last()).next();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getPersistenceId() {
        return persistenceId;
    }

    public int getVisibleColumns() {
        return columns.length;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public boolean isConstraint() {
        return isConstraint;
    }

    public int[] getColumns() {
        return columns;
    }

    public Type[] getColumnTypes() {
        return colTypes;
    }

    public boolean[] getColumnDesc() {
        return descending;
    }

    public int[] getDefaultColumnMap() {
        return defaultColMap;
    }

    public int getIndexOrderValue() {
       // Returns 0 for a primary key, 2 for an index with no columns and 4 otherwise.
       if (isPK) {
           return 0;
       }

       return columns == null || columns.length == 0 ? 2 : 4;
    }

    public boolean isForward() {
        return forward;
    }

    public void setTable(TableBase table) {
        // The cast throws ClassCastException if the table is not a SnapshotDataspaceTable.
        this.table = (SnapshotDataspaceTable) table;
    }

    public void setClustered(boolean clustered) {
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    /**
     * Compares the first rowColMap.length index columns in order. Row a is a table row read
     * through columns, and b is read through rowColMap; the result is the first nonzero comparison
     * from colTypes[j]. For example, columns [3, 1] with map [0, 1] compares a[3] with b[0] and
     * then a[1] with b[1].
     */
    public int compareRowNonUnique(Session session, Object[] a, Object[] b, int[] rowColMap) {

        int fieldcount = rowColMap.length;

        for (int j = 0; j < fieldcount; j++) {
            int i = colTypes[j].compare(session, a[columns[j]], b[rowColMap[j]]);

            if (i != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same comparison limited to the first fieldCount columns; findRowIndex uses it to match a key
     * prefix.
     */
    public int compareRowNonUnique(Session session, Object[] a, Object[] b, int[] rowColMap, int fieldCount) {

        for (int j = 0; j < fieldCount; j++) {
            int i = colTypes[j].compare(session, a[columns[j]], b[rowColMap[j]]);

            if (i != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Both arrays are full table rows, each read through columns.
     */
    public int compareRowNonUnique(Session session, Object[] a, Object[] b, int fieldCount) {

        for (int j = 0; j < fieldCount; j++) {
            int i = colTypes[j].compare(session, a[columns[j]], b[columns[j]]);
            if (i != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Compares all index columns of two table rows. Because isSimpleOrder is set true in the
     * constructor, the first nonzero type comparison is returned with its sign as is.
     */
    public int compareRow(Session session, Object[] a, Object[] b) {
        for (int j = 0; j < columns.length; j++) {
            int i = colTypes[j].compare(session, a[columns[j]], b[columns[j]]);
            if (i != 0) {
                if (isSimpleOrder) {
                    return i;
                }
                boolean nulls = a[columns[j]] == null || b[columns[j]] == null;
                if (descending[j] && !nulls) {
                    i = -i;
                }
                if (nullsLast[j] && nulls) {
                    i = -i;
                }
                return i;
            }
        }
        return 0;
    }

    /**
     * Compares a single index column at the given position; findRowIndex calls it for the key
     * column that follows the matched prefix.
     */
    int compareObject(Session session, Object[] a, Object[] b, int[] rowColMap, int position) {
        return colTypes[position].compare(session, a[columns[position]], b[rowColMap[position]]);
    }

    public int getObjectType() {
        return 21;
    }

    public NameManager.ObjectName getObjectName() {
        return name;
    }

    public NameManager.ObjectName getSchemaName() {
        return name.schema;
    }

    public NameManager.ObjectName getCatalogName() {
        return name.schema.schema;
    }

    public Grantee getOwner() {
        return name.schema.owner;
    }

    /**
     * Returns a new empty set on every call, so changes to it affect nothing here.
     */
    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    public void compile(Session session, SchemaObject parentObject) {
    }

    public String getSQL() {
        return getSQL(getObjectName().statementName);
    }

    public String getSQLInSchema(String schemaName) {
        return getSQL(getObjectName().statementName, schemaName);
    }

    public String getSQL(String name) {
        // Qualifies the statement with the table's schema name.
        return getSQL(name, table.getObjectName().schema.getStatementName());
    }

    /**
     * Builds the DDL "CREATE [UNIQUE] INDEX name ON <qualified table><column list>" followed by
     * READONLY for the READ_ONLY type or AVL for any other type.
     */
    public String getSQL(String name, String schemaName) {
        StringBuilder builder = new StringBuilder(64);

        builder.append("CREATE").append(' ');

        if (isUnique()) {
            builder.append("UNIQUE").append(' ');
        }

        builder.append("INDEX").append(' ');

        builder.append(name);

        builder.append(' ').append("ON").append(' ');

        builder.append(table.getObjectName().getSchemaQualifiedStatementName(schemaName));

        int[] col = getColumns();
        int len = getVisibleColumns();

        builder.append(table.getColumnListSQL(col, len));
        if (getSIndexType() == SIndexType.READ_ONLY) {
            builder.append(" ").append("READONLY");
        } else {
            builder.append(" ").append("AVL");
        }
        return builder.toString();
    }

    public long getChangeTimestamp() {
        return 0;
    }

    public SnapshotDataspaceTable getTable() {
        return table;
    }

    public SIndexType getSIndexType() {
        return sIndexType;
    }

    /**
     * Checks for the SIndex first, then that it is valid, then that it is built, and throws a
     * DataspaceException at the first check that fails.
     */
    private SIndex getSIndexOrThrowException() {
        SIndex sIndex = getSIndex();
        if (sIndex == null) {
            throw new DataspaceException("SIndex '" +
                getObjectName().getNameString() + "' isn't found.");
        }
        if (!sIndex.isValid()) {
            throw new DataspaceException("SIndex '" +
                getObjectName().getNameString() + "' isn't valid.");
        }
        if (!sIndex.isBuilt()) {
            throw new DataspaceException("SIndex '" +
                getObjectName().getNameString() + "' isn't build.");
        }

        return sIndex;
    }

    /**
     * Searches the index tree for the first row matching rowdata under the given comparison type.
     */
    SIndex.RowIndex findRowIndex(Session session, PersistentStore store, Object[] rowdata, int[] rowColMap, int fieldCount,
            int compareType, boolean reversed) {
        // The read lock covers the whole descent, including every row read, and the finally block
        // releases it even when a check throws.
        store.readLock();

        try {
            // With no index columns the key is ignored and the table's first row is returned.
            if (columns == null || columns.length == 0) {
                return table.getSTable().getRowIndex(true).next();
            }
            SIndex sIndex = getSIndexOrThrowException();
            SIndex.RowIndexNode rowIndexNode = sIndex.getRowIndexNode();
            if (rowIndexNode == null || rowIndexNode.isEmpty()) {
                return null;
            }
            // With no key fields every row matches, so the tree's first node is the answer.
            if (fieldCount == 0) {
                return rowIndexNode.getRowIndex(rowIndexNode.first()).next();
            }
            // For compare types other than 41 and 47, the last key field becomes a range test done
            // by compareObject at that position, and the fields before it must match exactly. For
            // example, key (a, b) with fieldCount 2 under type 42 requires a to match and tests b
            // as the range column.
            if (compareType != 41 && compareType != 47) {
                fieldCount--;
            }
            // result keeps the best node found so far, with -1 meaning none; x is the node being
            // visited and n is the child to visit next.
            int result = -1;
            int x = rowIndexNode.root();
            int n = -1;
            while (x != -1) {
                // The tree stores row positions; value(x) maps node x to the position of the row
                // that readRow loads.
                Object[] currentRow = ((RowStoreSnapshot) store).readRow(rowIndexNode.value(x));
                int i = 0;
                // When the prefix is empty, i stays 0 and every node goes through the compare-type
                // switch.
                if (fieldCount > 0) {
                    i = compareRowNonUnique(session, currentRow, rowdata, rowColMap, fieldCount);
                }
                if (i == 0) {
                    switch (compareType) {
                        // On an exact match it records the node and keeps going left, so the
                        // search ends at the leftmost row in the matching run.
                        case 41:
                        case 47: {
                            result = x;
                            n = rowIndexNode.left(x);
                            break;
                        }
                        // Nodes whose range column is below the key go right; all others are
                        // recorded and the search goes left, which ends at the smallest node whose
                        // range column is greater than or equal to the key.
                        case 42: {
                            i = compareObject(session, currentRow, rowdata, rowColMap, fieldCount);
                            if (i < 0) {
                                n = rowIndexNode.right(x);
                            } else {
                                result = x;
                                n = rowIndexNode.left(x);
                            }
                            break;
                        }
                        // Like the case above, but nodes equal to the key also go right, which
                        // ends at the smallest node whose range column is strictly greater than
                        // the key.
                        case 43:
                        case 48: {
                            i = compareObject(session, currentRow, rowdata, rowColMap, fieldCount);
                            if (i <= 0) {
                                n = rowIndexNode.right(x);
                            } else {
                                result = x;
                                n = rowIndexNode.left(x);
                            }
                            break;
                        }
                        // Nodes whose range column is below the key are recorded and the search
                        // goes right, which ends at the largest node strictly below the key.
                        case 44: {
                            i = compareObject(session, currentRow, rowdata, rowColMap, fieldCount);
                            if (i < 0) {
                                result = x;
                                n = rowIndexNode.right(x);
                            } else {
                                n = rowIndexNode.left(x);
                            }
                            break;
                        }
                        // Like case 44, but equal nodes are also recorded, which ends at the
                        // largest node whose range column is less than or equal to the key.
                        case 45:{
                            i = compareObject(session, currentRow, rowdata, rowColMap, fieldCount);
                            if (i <= 0) {
                                result = x;
                                n = rowIndexNode.right(x);
                            } else {
                                n = rowIndexNode.left(x);
                            }
                            break;
                        }
                        default:
                            // Any other compare type is passed to Error.runtimeError.
                            com.alvitra.ds.error.Error.runtimeError(
                                    201, "Index");
                    }
                } else if (i < 0) {
                    n = rowIndexNode.right(x);
                } else if (i > 0) {
                    n = rowIndexNode.left(x);
                }
                // Stops when the chosen child is missing.
                if (n == -1) {
                    break;
                }
                x = n;
            }
            if (result == -1) {
                return null;
            }
            return rowIndexNode.getRowIndex(result).next();
        } finally {
            store.readUnlock();
        }
    }

    /**
     * Returns a null or finished cursor as it is. With distinctCount 0 it moves one step forward.
     * Otherwise it searches again from the current row under type 43, which skips every row
     * sharing its first distinctCount index columns. With distinctCount 1, for example, it jumps
     * to the first row whose leading column is greater.
     */
    SIndex.RowIndex next(Session session, RowStoreSnapshot store, SIndex.RowIndex rowIndex, int distinctCount) {
        if (rowIndex == null || rowIndex.currentIndex() == -1) {
            return rowIndex;
        }
        if (distinctCount == 0) {
            return rowIndex.next();
        }
        Object[] rowData = store.readRow(rowIndex.currentIndex());
        return findRowIndex(session, store, rowData, columns, distinctCount, 43, false);
    }

    /**
     * Mirrors next(): it moves one step back, or with distinctCount set it uses type 44 to jump to
     * the last row whose distinctCount-th index column is smaller, among rows sharing the columns
     * before it.
     */
    SIndex.RowIndex last(Session session, RowStoreSnapshot store, SIndex.RowIndex rowIndex, int distinctCount) {

        if (rowIndex == null || rowIndex.currentIndex() == -1) {
            return rowIndex;
        }
        if (distinctCount == 0) {
            return rowIndex.previous();
        }
        Object[] rowData = store.readRow(rowIndex.currentIndex());
        return findRowIndex(session, store, rowData, columns, distinctCount, 44, false);
    }

    /**
     * Reads one row ahead: nextrow is the row the next call will return, and rowIndex is the
     * cursor positioned on it.
     */
    public static class RowIteratorSnapshot implements RowIterator {

        private Session session;
        private RowStoreSnapshot store;
        private final IndexSnapshot index;
        private SIndex.RowIndex rowIndex;
        private final int distinctCount;
        private final boolean single;
        private final boolean reversed;
        private final SnapshotTable sTable;

        private Row nextrow = null;
        private boolean skip = false;
        private boolean lazy = true;

        public RowIteratorSnapshot(
            Session session,
            PersistentStore store,
            IndexSnapshot index,
            SIndex.RowIndex rowIndex,
            int distinctCount,
            boolean single,
            boolean reversed) {

            this.session = session;
            this.store = (RowStoreSnapshot)store;
            this.index = index;
            this.rowIndex = rowIndex;
            this.distinctCount = distinctCount;
            this.single = single;
            this.reversed = reversed;
            this.sTable = index.table.getSTable();
            // Rows of read-only tables are created empty and load their values only when asked.
            lazy = index.table.isReadOnly();

            // rowIndex must be non-null here; every caller in IndexSnapshot returns emptyIterator
            // when the search finds nothing.
            nextrow = readRow(rowIndex.currentIndex());
        }

        /**
         * Reads the row data right away unless lazy; a lazy RowSnapshot starts with null data and
         * only the position.
         */
        private Row readRow(int rowIndex) {
            Object[] next = null;
            if (!lazy) {
                next = store.readRow(rowIndex);
            }
            return new RowSnapshot(store, index.table, next, lazy, rowIndex);
        }

        public boolean hasNext() {
            return nextrow != null;
        }

        /**
         * Returns the row read ahead and moves the cursor, under the read lock, to the next row in
         * the chosen direction. A single iterator clears its cursor after the first row, so the
         * next call returns null.
         */
        public Row getNextRow() {
            if (rowIndex == null || rowIndex.currentIndex() == -1) {
                release();
                return null;
            }

            Row lastrow  = nextrow;

            if (single) {
                nextrow  = null;
                rowIndex = null;
            } else {
                store.readLock();
                try {
                    if (reversed) {
                        rowIndex = index.last(session, store, rowIndex, distinctCount);
                    } else {
                        rowIndex = index.next(session, store, rowIndex, distinctCount);
                    }

                    // A null cursor or a current index of -1 means the run is over, so the
                    // look-ahead is cleared and hasNext turns false.
                    if (rowIndex != null && rowIndex.currentIndex() != -1) {
                        nextrow = readRow(rowIndex.currentIndex());
                    } else {
                        nextrow = null;
                    }
                } finally {
                    store.readUnlock();
                }
            }
            return lastrow;
        }

        public Object[] getNext() {
            // Calling getData may read a lazy row's values from the store at this point.
            Row row = getNextRow();
            return row == null ? null : row.getData();
        }

        public void remove() {
            throw new DataspaceException("Remove is not allowed on JFQ.");
        }

        public boolean setRowColumns(boolean[] columns) {
            return false;
        }

        public void release() {
        }

        public long getRowId() {
            // Always returns 0, because snapshot rows here carry no row id.
            return 0;
        }

        public boolean isSkip() {
            return skip;
        }

        public void setSkip(boolean skip) {
            this.skip = skip;
        }
    }

    /**
     * Returned whenever a search finds nothing, so callers always get a RowIterator and never
     * null.
     */
    static class EmptyRowIteratorSnapshot implements RowIterator {

        public EmptyRowIteratorSnapshot() {
        }

        public Row getNextRow() {
            return null;
        }

        public Object[] getNext() {
            return null;
        }

        public boolean hasNext() {
            return false;
        }

        public void remove() {
            throw new DataspaceException("Remove is not allowed on snapshot table.");
        }

        public boolean setRowColumns(boolean[] columns) {
            return false;
        }

        public void release() {
        }

        public long getRowId() {
            return 0;
        }
    }

    /**
     * An index with no columns counts as built because it relies on table order; otherwise the
     * answer comes from the named SIndex, and a missing SIndex counts as not built.
     */
    public boolean isBuilt() {
        if (columns == null || columns.length == 0) {
            return true;
        }

        SIndex sIndex = getSIndex();
        if (sIndex == null) {
            return false;
        }

        return sIndex.isBuilt();
    }

    @Override
    public boolean isValid() {
        if (columns == null || columns.length == 0) {
            return true;
        }

        SIndex sIndex = getSIndex();
        if (sIndex == null) {
            return false;
        }

        return sIndex.isValid();
    }
}
