package com.alvitra.ds.persist.index;

import com.alvitra.Trace;
import com.alvitra.ds.CheckpointManager;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAVL;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.OrderedHashSet;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An AVL tree index. The nodes belong to the rows of the store; the store keeps the root of the
 * tree as the accessor of the index. Rows with equal keys are ordered by their position, so that
 * each row has one place in the tree.
 * This class works on the nodes through their methods, so that the nodes of persistent tables,
 * which are read through the store, and the nodes of memory tables are handled alike.
 */
public class IndexAVL implements Index {

    private static final int TIME_CHECK_INTERVAL = 1024;

    // fields
    private final long             persistenceId;
    protected final NameManager.ObjectName name;
    final int[]                    colIndex;
    private final int[]            defaultColMap;
    final Type[]                   colTypes;
    private final boolean[]        colDesc;
    private final boolean[]        nullsLast;
    final boolean                  isSimpleOrder;
    final boolean                  isSimple;
    protected final boolean        isPK;        // PK with or without columns
    protected final boolean        isUnique;    // DDL uniqueness
    protected final boolean        isConstraint;
    private final boolean          isForward;
    private boolean                isClustered;
    private volatile boolean       isValid = true;
    protected TableBase            table;
    int                            position;
    private final RowIterator      emptyIterator = new IndexRowIterator(null, null, null,
                                                       null, 0, false);

    /** the longest time an index operation may take before the index counts as broken */
    final long                     maxOperationMillis;

    //
    ReentrantReadWriteLock lock      = new ReentrantReadWriteLock();
    Lock                   readLock  = lock.readLock();
    Lock                   writeLock = lock.writeLock();

    /**
     * Constructor declaration
     *
     * @param name ObjectName of the index
     * @param id persistnece id
     * @param table table of the index
     * @param columns array of column indexes
     * @param descending boolean[]
     * @param nullsLast boolean[]
     * @param colTypes array of column types
     * @param pk if index is for a primary key
     * @param unique is this a unique index
     * @param constraint does this index belonging to a constraint
     * @param forward is this an auto-index for an FK that refers to a table
     *   defined after this table
     * @param maxOperationTime the longest time an operation on the index may take, a number with
     *   an optional unit ms, s, m, h or d ("100" is 100 milliseconds, "5 s" 5 seconds); null for
     *   no limit
     */
    public IndexAVL(NameManager.ObjectName name, long id, TableBase table, int[] columns,
                    boolean[] descending, boolean[] nullsLast, Type[] colTypes, boolean pk,
                    boolean unique, boolean constraint, boolean forward,
                    String maxOperationTime) {

        this.persistenceId = id;
        this.name          = name;
        this.colIndex      = columns;
        this.colTypes      = colTypes;
        this.colDesc       = descending == null ? new boolean[columns.length]
                                                : descending;
        this.nullsLast     = nullsLast == null ? new boolean[columns.length]
                                               : nullsLast;
        this.isPK          = pk;
        this.isUnique      = unique;
        this.isConstraint  = constraint;
        this.isForward     = forward;
        this.table         = table;
        this.defaultColMap = new int[columns.length];

        ArrayUtil.fillSequence(defaultColMap);

        boolean simpleOrder = colIndex.length > 0;

        for (int i = 0; i < colDesc.length; i++) {
            if (this.colDesc[i] || this.nullsLast[i]) {
                simpleOrder = false;
            }
        }

        isSimpleOrder      = simpleOrder;
        isSimple           = isSimpleOrder && colIndex.length == 1;
        maxOperationMillis = CheckpointManager.convertInterval(maxOperationTime);
    }

    // SchemaObject implementation
    public int getObjectType() {
        return SchemaObject.INDEX;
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

    public OrderedHashSet getReferences() {
        return new OrderedHashSet();
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    public void compile(Session session, SchemaObject parentObject) {}

    public String getSQL() {
        return getSQL(name.statementName);
    }

    public String getSQL(String indexName) {
        return getSQL(indexName, ((Table) table).getObjectName().schema.getStatementName());
    }

    /**
     * CREATE [UNIQUE] INDEX name ON table (columns), the table name qualified with schemaName.
     */
    public String getSQL(String indexName, String schemaName) {

        StringBuilder sb = new StringBuilder(64);

        sb.append("CREATE").append(' ');

        if (isUnique()) {
            sb.append("UNIQUE").append(' ');
        }

        sb.append("INDEX").append(' ');
        sb.append(indexName);
        sb.append(' ').append("ON").append(' ');
        sb.append(((Table) table).getObjectName().getSchemaQualifiedStatementName(schemaName));
        sb.append(((Table) table).getColumnListSQL(colIndex, colIndex.length));

        return sb.toString();
    }

    public String getSQLInSchema(String schemaName) {
        return getSQL(name.statementName, schemaName);
    }

    public long getChangeTimestamp() {
        return 0;
    }

    // IndexInterface
    public RowIterator emptyIterator() {
        return emptyIterator;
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

    /**
     * Returns the count of visible columns used
     */
    public int getVisibleColumns() {
        return colIndex.length;
    }

    /**
     * Returns the count of visible columns used
     */
    public int getColumnCount() {
        return colIndex.length;
    }

    /**
     * Is this a UNIQUE index?
     */
    public boolean isUnique() {
        return isUnique;
    }

    /**
     * Does this index belong to a constraint?
     */
    public boolean isConstraint() {
        return isConstraint;
    }

    /**
     * Returns the array containing column indexes for index
     */
    public int[] getColumns() {
        return colIndex;
    }

    /**
     * Returns the array containing column indexes for index
     */
    public Type[] getColumnTypes() {
        return colTypes;
    }

    public boolean[] getColumnDesc() {
        return colDesc;
    }

    public int[] getDefaultColumnMap() {
        return this.defaultColMap;
    }

    /**
     * Returns a value indicating the order of different types of index in
     * the list of indexes for a table. The position of the groups of Indexes
     * in the list in ascending order is as follows:
     *
     * primary key index
     * unique constraint indexes
     * autogenerated foreign key indexes for FK's that reference this table or
     *  tables created before this table
     * user created indexes (CREATE INDEX)
     * autogenerated foreign key indexes for FK's that reference tables created
     *  after this table
     *
     * Among a group of indexes, the order is based on the order of creation
     * of the index.
     *
     * @return ordinal value
     */
    public int getIndexOrderValue() {

        if (isPK) {
            return 0;
        }

        if (isConstraint) {
            return isForward ? 4
                             : isUnique ? 0
                                        : 1;
        } else {
            return 2;
        }
    }

    public boolean isForward() {
        return isForward;
    }

    public void setTable(TableBase table) {
        this.table = table;
    }

    public void setClustered(boolean clustered) {
        isClustered = clustered;
    }

    public boolean isClustered() {
        return isClustered;
    }

    public boolean isBuilt() {
        return true;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Returns the node count.
     */
    public int size(Session session, PersistentStore store) {

        readLock.lock();

        try {
            int         count = 0;
            RowIterator it    = firstRow(session, store);

            while (it.hasNext()) {
                it.getNextRow();

                count++;
            }

            return count;
        } finally {
            readLock.unlock();
        }
    }

    public int sizeUnique(PersistentStore store) {
        return store.elementCountUnique(this);
    }

    /**
     * The count of rows with distinct values in the index columns; rows with a null in one of
     * them are all counted.
     */
    public int countUnique(PersistentStore store) {

        readLock.lock();

        try {
            int      count = 0;
            NodeAVL  x     = getAccessor(store);
            Object[] last  = null;

            x = x == null ? null
                          : first(store, x);

            while (x != null) {
                Object[] data = x.getData(store);

                if (last == null || hasNulls(data)
                        || compareRowNonUnique(null, data, last, colIndex.length) != 0) {
                    count++;
                }

                last = data;
                x    = next(store, x);
            }

            return count;
        } finally {
            readLock.unlock();
        }
    }

    public boolean isEmpty(PersistentStore store) {

        readLock.lock();

        try {
            return getAccessor(store) == null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Walks the whole tree and checks the links, the order of the rows and the balance of each
     * node. A broken index is marked invalid and an exception is thrown.
     */
    public void checkIndex(PersistentStore store) {

        readLock.lock();

        try {
            NodeAVL root = getAccessor(store);

            if (root == null) {
                return;
            }

            if (!root.isRoot(store)) {
                throw brokenIndex("root has a parent");
            }

            checkNode(store, root);

            NodeAVL  x    = first(store, root);
            Object[] last = null;
            int      pos  = -1;

            while (x != null) {
                Object[] data = x.getData(store);

                if (last != null) {
                    int c = compareRow(null, last, data);

                    if (c > 0 || (c == 0 && x.getPos() < pos && !isUnique)) {
                        throw brokenIndex("rows out of order at " + x.getPos());
                    }
                }

                last = data;
                pos  = x.getPos();
                x    = next(store, x);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The height of the subtree of x, after checking its links and balance.
     */
    private int checkNode(PersistentStore store, NodeAVL x) {

        NodeAVL l  = x.getLeft(store);
        NodeAVL r  = x.getRight(store);
        int     hl = 0;
        int     hr = 0;

        if (l != null) {
            if (!x.equals(l.getParent(store))) {
                throw brokenIndex("wrong parent of " + l.getPos());
            }

            hl = checkNode(store, l);
        }

        if (r != null) {
            if (!x.equals(r.getParent(store))) {
                throw brokenIndex("wrong parent of " + r.getPos());
            }

            hr = checkNode(store, r);
        }

        if (hr - hl != x.getBalance(store)) {
            throw brokenIndex("wrong balance at " + x.getPos());
        }

        return Math.max(hl, hr) + 1;
    }

    private DataspaceException brokenIndex(String reason) {

        isValid = false;

        return new DataspaceException("Index " + name.getSchemaQualifiedStatementName()
                                      + " is broken: " + reason + ".");
    }

    /**
     * Throws when the operation started at startTime has taken longer than allowed.
     */
    private void checkTime(long startTime, int count) {

        if (maxOperationMillis <= 0 || count % TIME_CHECK_INTERVAL != 0) {
            return;
        }

        if (System.currentTimeMillis() - startTime > maxOperationMillis) {
            Trace.logError(this, "Index operation on {} exceeded {} ms.",
                           name.getSchemaQualifiedStatementName(), maxOperationMillis);

            throw brokenIndex("operation exceeded " + maxOperationMillis + " ms");
        }
    }

    /**
     * Compare two rows of the table for inserting rows into unique indexes
     * Supports descending columns.
     *
     * @param session Session
     * @param newRow data
     * @param existingRow data
     * @param useRowId boolean
     * @param start int
     * @return comparison result, -1,0,+1
     */
    int compareRowForInsertOrDelete(Session session, Row newRow, Row existingRow,
                                    boolean useRowId, int start) {

        Object[] a = newRow.getData();
        Object[] b = existingRow.getData();

        for (int j = start; j < colIndex.length; j++) {
            int i = colTypes[j].compare(session, a[colIndex[j]], b[colIndex[j]]);

            if (i != 0) {
                return adjust(j, i, a[colIndex[j]], b[colIndex[j]]);
            }
        }

        if (useRowId) {
            return Integer.compare(newRow.getPos(), existingRow.getPos());
        }

        return 0;
    }

    private int adjust(int j, int result, Object a, Object b) {

        if (isSimpleOrder) {
            return result;
        }

        boolean nulls = a == null || b == null;

        if (colDesc[j] && !nulls) {
            result = -result;
        }

        if (nullsLast[j] && nulls) {
            result = -result;
        }

        return result;
    }

    public int compareRowNonUnique(Session session, Object[] a, Object[] b,
                                   int[] rowColMap) {
        return compareRowNonUnique(session, a, b, rowColMap, rowColMap.length);
    }

    public int compareRowNonUnique(Session session, Object[] a, Object[] b, int[] rowColMap,
                                   int fieldCount) {

        for (int j = 0; j < fieldCount; j++) {
            int i = colTypes[j].compare(session, a[colIndex[j]], b[rowColMap[j]]);

            if (i != 0) {
                return adjust(j, i, a[colIndex[j]], b[rowColMap[j]]);
            }
        }

        return 0;
    }

    public int compareRowNonUnique(Session session, Object[] a, Object[] b, int fieldCount) {

        for (int j = 0; j < fieldCount; j++) {
            int i = colTypes[j].compare(session, a[colIndex[j]], b[colIndex[j]]);

            if (i != 0) {
                return adjust(j, i, a[colIndex[j]], b[colIndex[j]]);
            }
        }

        return 0;
    }

    public int compareRow(Session session, Object[] a, Object[] b) {
        return compareRowNonUnique(session, a, b, colIndex.length);
    }

    /**
     * Compares search data, read through keyMap, with a row of the table: negative when the
     * search data comes first.
     */
    private int compareKey(Session session, Object[] key, int[] keyMap, Object[] rowData,
                           int fieldCount) {

        for (int j = 0; j < fieldCount; j++) {
            Object a = key[keyMap[j]];
            Object b = rowData[colIndex[j]];
            int    i = colTypes[j].compare(session, a, b);

            if (i != 0) {
                return adjust(j, i, a, b);
            }
        }

        return 0;
    }

    boolean hasNulls(Object[] rowData) {

        for (int j = 0; j < colIndex.length; j++) {
            if (rowData[colIndex[j]] == null) {
                return true;
            }
        }

        return false;
    }

    NodeAVL getAccessor(PersistentStore store) {
        return (NodeAVL) store.getAccessor(this);
    }

    /**
     * Insert a node into the index
     */
    public void insert(Session session, PersistentStore store, Row row) {

        NodeAVL  n;
        NodeAVL  x;
        boolean  isleft       = true;
        int      compare      = -1;
        Object[] rowData      = row.getData();
        boolean  compareRowId = !isUnique || hasNulls(rowData);
        long     startTime    = System.currentTimeMillis();
        int      count        = 0;

        writeLock.lock();

        try {
            n = getAccessor(store);
            x = n;

            if (n == null) {
                store.setAccessor(this, ((RowAVL) row).getNode(position));

                return;
            }

            while (true) {
                Row currentRow = n.getRow(store);

                compare = compareRowForInsertOrDelete(session, row, currentRow,
                                                      compareRowId, 0);

                if (compare == 0) {

                    // an equal key counts as a duplicate only when the row is there for the
                    // session; otherwise the rows are ordered by their position
                    if (canRead(session, currentRow, RowAction.ACTION_DUP_MODE)) {
                        throw com.alvitra.ds.error.Error.error(104,
                                name.statementName);
                    }

                    compare = compareRowForInsertOrDelete(session, row, currentRow, true, 0);
                }

                isleft = compare < 0;
                x      = n;
                n      = x.child(store, isleft);

                if (n == null) {
                    break;
                }

                checkTime(startTime, ++count);
            }

            x = x.set(store, isleft, ((RowAVL) row).getNode(position));

            balance(store, x, isleft);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Restores the balance of the tree upwards from x after a node was added on the isleft side
     * of x.
     */
    void balance(PersistentStore store, NodeAVL x, boolean isleft) {

        while (true) {
            int sign = isleft ? 1
                              : -1;

            switch (x.getBalance(store) * sign) {

                case 1 :
                    x.setBalance(store, 0);

                    return;

                case 0 :
                    x = x.setBalance(store, -sign);
                    break;

                case -1 :
                    NodeAVL l = x.child(store, isleft);

                    if (l.getBalance(store) == -sign) {
                        x.replace(store, this, l);

                        x = x.set(store, isleft, l.child(store, !isleft));
                        l = l.set(store, !isleft, x);
                        x = x.setBalance(store, 0);
                        l = l.setBalance(store, 0);
                    } else {
                        NodeAVL r = l.child(store, !isleft);

                        x.replace(store, this, r);

                        l = l.set(store, !isleft, r.child(store, isleft));
                        r = r.set(store, isleft, l);
                        x = x.set(store, isleft, r.child(store, !isleft));
                        r = r.set(store, !isleft, x);

                        int rb = r.getBalance(store);

                        x = x.setBalance(store, (rb == -sign) ? sign
                                                              : 0);
                        l = l.setBalance(store, (rb == sign) ? -sign
                                                             : 0);
                        r = r.setBalance(store, 0);
                    }

                    return;
            }

            if (x.isRoot(store)) {
                return;
            }

            isleft = x.isFromLeft(store);
            x      = x.getParent(store);
        }
    }

    public void delete(Session session, PersistentStore store, Row row) {

        writeLock.lock();

        try {
            NodeAVL node = ((RowAVL) row).getNode(position);

            if (node != null) {
                delete(store, node);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Removes the node x from the tree. A node with two children first changes its place with
     * the last node of its left subtree, which has no right child.
     */
    void delete(PersistentStore store, NodeAVL x) {

        if (x == null) {
            return;
        }

        NodeAVL n;

        if (x.getLeft(store) == null) {
            n = x.getRight(store);
        } else if (x.getRight(store) == null) {
            n = x.getLeft(store);
        } else {
            NodeAVL d = x;

            x = d.getLeft(store);

            for (NodeAVL temp = x.getRight(store); temp != null; temp = x.getRight(store)) {
                x = temp;
            }

            // x is the last node of the left subtree of d: x and d change places
            int     bx      = x.getBalance(store);
            int     bd      = d.getBalance(store);
            NodeAVL dParent = d.getParent(store);
            boolean dIsRoot = dParent == null;
            boolean dLeft   = !dIsRoot && dParent.isLeft(d);
            NodeAVL dl      = d.getLeft(store);
            NodeAVL dr      = d.getRight(store);
            NodeAVL xParent = x.getParent(store);
            NodeAVL xl      = x.getLeft(store);
            boolean xIsDl   = d.equals(xParent);

            x = x.setBalance(store, bd);
            d = d.setBalance(store, bx);

            if (dIsRoot) {
                x = x.setParent(store, null);

                store.setAccessor(this, x);
            } else {
                dParent.set(store, dLeft, x);
            }

            x = x.set(store, false, dr);

            if (xIsDl) {
                x = x.set(store, true, d);
            } else {
                x = x.set(store, true, dl);

                xParent.set(store, false, d);
            }

            d = d.set(store, true, xl);
            d = d.set(store, false, null);
            x = d;
            n = xl;
        }

        boolean isleft = x.isFromLeft(store);
        NodeAVL parent = x.getParent(store);

        x.replace(store, this, n);

        // the node leaves the tree: its links are cleared
        x.delete();

        n = parent;

        while (n != null) {
            x = n;

            int sign = isleft ? 1
                              : -1;

            switch (x.getBalance(store) * sign) {

                case -1 :
                    x = x.setBalance(store, 0);
                    break;

                case 0 :
                    x.setBalance(store, sign);

                    return;

                case 1 :
                    NodeAVL r = x.child(store, !isleft);
                    int     b = r.getBalance(store);

                    if (b * sign >= 0) {
                        x.replace(store, this, r);

                        x = x.set(store, !isleft, r.child(store, isleft));
                        r = r.set(store, isleft, x);

                        if (b == 0) {
                            x.setBalance(store, sign);
                            r.setBalance(store, -sign);

                            return;
                        }

                        x = x.setBalance(store, 0);
                        r = r.setBalance(store, 0);
                        x = r;
                    } else {
                        NodeAVL l = r.child(store, isleft);

                        x.replace(store, this, l);

                        b = l.getBalance(store);
                        r = r.set(store, isleft, l.child(store, !isleft));
                        l = l.set(store, !isleft, r);
                        x = x.set(store, !isleft, l.child(store, isleft));
                        l = l.set(store, isleft, x);
                        x = x.setBalance(store, (b == sign) ? -sign
                                                            : 0);
                        r = r.setBalance(store, (b == -sign) ? sign
                                                             : 0);
                        l = l.setBalance(store, 0);
                        x = l;
                    }
            }

            isleft = x.isFromLeft(store);
            n      = x.getParent(store);
        }
    }

    public boolean existsParent(Session session, PersistentStore store, Object[] rowdata,
                                int[] rowColMap) {

        readLock.lock();

        try {
            NodeAVL node = findNode(session, store, rowdata, rowColMap, rowColMap.length, 41,
                                    false);

            while (node != null) {
                Object[] data = node.getData(store);

                if (compareKey(session, rowdata, rowColMap, data, rowColMap.length) != 0) {
                    return false;
                }

                if (canRead(session, node.getRow(store), RowAction.ACTION_REF_MODE)) {
                    return true;
                }

                node = next(store, node);
            }

            return false;
        } finally {
            readLock.unlock();
        }
    }

    public RowIterator findFirstRow(Session session, PersistentStore store, Object[] rowdata,
                                    int matchCount, int distinctCount, int compareType,
                                    boolean reversed, boolean[] map) {

        if (compareType == 74) {
            return lastRow(session, store, distinctCount);
        }

        if (compareType == 48 || compareType == 73) {
            return findFirstRowNotNull(session, store, distinctCount);
        }

        readLock.lock();

        try {
            NodeAVL node = findNode(session, store, rowdata, defaultColMap, matchCount,
                                    compareType, reversed);

            if (node == null) {
                return emptyIterator;
            }

            return new IndexRowIterator(session, store, this, node, distinctCount, reversed);
        } finally {
            readLock.unlock();
        }
    }

    public RowIterator findFirstRow(Session session, PersistentStore store, Object[] rowdata) {
        return findFirstRow(session, store, rowdata, colIndex);
    }

    public RowIterator findFirstRow(Session session, PersistentStore store, Object[] rowdata,
                                    int[] rowColMap) {

        readLock.lock();

        try {
            NodeAVL node = findNode(session, store, rowdata, rowColMap, rowColMap.length, 41,
                                    false);

            if (node == null) {
                return emptyIterator;
            }

            return new IndexRowIterator(session, store, this, node, 0, false);
        } finally {
            readLock.unlock();
        }
    }

    public RowIterator findFirstRowNotNull(Session session, PersistentStore store) {
        return findFirstRowNotNull(session, store, 0);
    }

    RowIterator findFirstRowNotNull(Session session, PersistentStore store,
                                    int distinctCount) {

        readLock.lock();

        try {
            NodeAVL node = findFirstNotNull(store, 0);

            if (node == null) {
                return emptyIterator;
            }

            return new IndexRowIterator(session, store, this, node, distinctCount, false);
        } finally {
            readLock.unlock();
        }
    }

    public RowIterator firstRow(PersistentStore store) {
        return firstRow(null, store);
    }

    public RowIterator firstRow(Session session, PersistentStore store) {

        readLock.lock();

        try {
            NodeAVL x = getAccessor(store);

            if (x == null) {
                return emptyIterator;
            }

            return new IndexRowIterator(session, store, this, first(store, x), 0, false);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * All rows of the store in the order of the index, whatever their pending changes; used
     * by the store to rebuild its indexes.
     */
    public RowIterator firstRowAll(PersistentStore store) {

        readLock.lock();

        try {
            NodeAVL x = getAccessor(store);

            if (x == null) {
                return emptyIterator;
            }

            return new IndexRowIterator(null, store, this, first(store, x), 0, false, true);
        } finally {
            readLock.unlock();
        }
    }

    public RowIterator lastRow(Session session, PersistentStore store) {
        return lastRow(session, store, 0);
    }

    RowIterator lastRow(Session session, PersistentStore store, int distinctCount) {

        readLock.lock();

        try {
            NodeAVL x = getAccessor(store);

            if (x == null) {
                return emptyIterator;
            }

            x = last(store, x);

            // MAX ignores nulls, which come first
            while (x != null && x.getData(store)[colIndex[0]] == null) {
                x = previous(store, x);
            }

            if (x == null) {
                return emptyIterator;
            }

            return new IndexRowIterator(session, store, this, x, distinctCount, true);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The first node of the subtree of x.
     */
    NodeAVL first(PersistentStore store, NodeAVL x) {

        for (NodeAVL l = x.getLeft(store); l != null; l = x.getLeft(store)) {
            x = l;
        }

        return x;
    }

    /**
     * The last node of the subtree of x.
     */
    NodeAVL last(PersistentStore store, NodeAVL x) {

        for (NodeAVL r = x.getRight(store); r != null; r = x.getRight(store)) {
            x = r;
        }

        return x;
    }

    /**
     * The node after x in the order of the index, or null.
     */
    NodeAVL next(PersistentStore store, NodeAVL x) {

        NodeAVL r = x.getRight(store);

        if (r != null) {
            return first(store, r);
        }

        NodeAVL ch = x;

        x = x.getParent(store);

        while (x != null && x.isRight(ch)) {
            ch = x;
            x  = x.getParent(store);
        }

        return x;
    }

    /**
     * The node before x in the order of the index, or null.
     */
    NodeAVL previous(PersistentStore store, NodeAVL x) {

        NodeAVL l = x.getLeft(store);

        if (l != null) {
            return last(store, l);
        }

        NodeAVL ch = x;

        x = x.getParent(store);

        while (x != null && x.isLeft(ch)) {
            ch = x;
            x  = x.getParent(store);
        }

        return x;
    }

    /**
     * The next node in the given direction whose first distinctCount columns differ from those
     * of x; the next node when distinctCount is 0.
     */
    NodeAVL next(Session session, PersistentStore store, NodeAVL x, int distinctCount,
                 boolean reversed) {

        readLock.lock();

        try {
            if (distinctCount == 0) {
                return reversed ? previous(store, x)
                                : next(store, x);
            }

            Object[] base = x.getData(store);

            do {
                x = reversed ? previous(store, x)
                             : next(store, x);
            } while (x != null
                     && compareRowNonUnique(session, x.getData(store), base, distinctCount)
                        == 0);

            return x;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The first node whose column at fieldCount is not null, among the nodes that follow all
     * nodes with a null there; fieldCount 0 gives the first node not null in the first column.
     */
    private NodeAVL findFirstNotNull(PersistentStore store, int fieldCount) {

        NodeAVL x = getAccessor(store);

        if (x == null) {
            return null;
        }

        int column = colIndex[fieldCount];

        if (isSimpleOrder && fieldCount == 0) {
            NodeAVL result = null;

            while (x != null) {
                if (x.getData(store)[column] == null) {
                    x = x.getRight(store);
                } else {
                    result = x;
                    x      = x.getLeft(store);
                }
            }

            return result;
        }

        x = first(store, x);

        while (x != null && x.getData(store)[column] == null) {
            x = next(store, x);
        }

        return x;
    }

    /**
     * Finds the node where a search starts.
     * For EQUAL and GREATER_EQUAL the first node not less than the search data, for GREATER the
     * first node greater than the search data, compared on fieldCount columns; EQUAL gives null
     * when that node is not equal. For SMALLER and SMALLER_EQUAL read in reverse order, the last
     * node less than (or not greater than) the search data; in forward order the first node of
     * the nodes equal on the first fieldCount - 1 columns whose next column is not null.
     */
    NodeAVL findNode(Session session, PersistentStore store, Object[] rowdata, int[] rowColMap,
                     int fieldCount, int compareType, boolean reversed) {

        NodeAVL x         = getAccessor(store);
        NodeAVL result    = null;
        long    startTime = System.currentTimeMillis();
        int     count     = 0;

        if (x == null) {
            return null;
        }

        switch (compareType) {

            case 41 :
            case 42 :
                while (x != null) {
                    int c = compareKey(session, rowdata, rowColMap, x.getData(store),
                                       fieldCount);

                    if (c <= 0) {
                        result = x;
                        x      = x.getLeft(store);
                    } else {
                        x = x.getRight(store);
                    }

                    checkTime(startTime, ++count);
                }

                if (compareType == 41 && result != null
                        && compareKey(session, rowdata, rowColMap, result.getData(store),
                                      fieldCount) != 0) {
                    result = null;
                }

                return result;

            case 43 :
                while (x != null) {
                    int c = compareKey(session, rowdata, rowColMap, x.getData(store),
                                       fieldCount);

                    if (c < 0) {
                        result = x;
                        x      = x.getLeft(store);
                    } else {
                        x = x.getRight(store);
                    }

                    checkTime(startTime, ++count);
                }

                return result;

            case 44 :
            case 45 :
                if (reversed) {
                    while (x != null) {
                        int c = compareKey(session, rowdata, rowColMap, x.getData(store),
                                           fieldCount);

                        if (compareType == 44 ? c > 0
                                              : c >= 0) {
                            result = x;
                            x      = x.getRight(store);
                        } else {
                            x = x.getLeft(store);
                        }

                        checkTime(startTime, ++count);
                    }

                    return result;
                }

                if (fieldCount <= 1) {
                    return findFirstNotNull(store, 0);
                }

                result = findNode(session, store, rowdata, rowColMap, fieldCount - 1, 42,
                                  false);

                while (result != null
                        && result.getData(store)[colIndex[fieldCount - 1]] == null) {
                    result = next(store, result);
                }

                return result;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "IndexAVL");
        }
    }

    /**
     * True when the row is there for the session in the given mode: a row without a pending
     * change is there for everyone.
     */
    static boolean canRead(Session session, Row row, int mode) {

        RowAction action = row.rowAction;

        if (action == null) {
            return true;
        }

        return action.canRead(session, mode);
    }

    public String toString() {
        return name == null ? super.toString()
                            : name.getSchemaQualifiedStatementName();
    }

    /**
     * Iterates over the rows of the index from a start node, in index order or in reverse, and
     * returns the rows the session can read.
     */
    public static class IndexRowIterator implements RowIterator {

        final Session         session;
        final PersistentStore store;
        final IndexAVL        index;
        NodeAVL               nextnode;
        Row                   lastrow;
        final int             distinctCount;
        final boolean         reversed;

        /** set when the rows are returned without checking their pending changes */
        final boolean         allRows;

        public IndexRowIterator(Session session, PersistentStore store, IndexAVL index,
                                NodeAVL node, int distinctCount, boolean reversed) {
            this(session, store, index, node, distinctCount, reversed, false);
        }

        public IndexRowIterator(Session session, PersistentStore store, IndexAVL index,
                                NodeAVL node, int distinctCount, boolean reversed,
                                boolean allRows) {

            this.allRows       = allRows;
            this.session       = session;
            this.store         = store;
            this.index         = index;
            this.distinctCount = distinctCount;
            this.reversed      = reversed;
            this.nextnode      = node;

            skipUnreadable();
        }

        private void skipUnreadable() {

            while (nextnode != null && !allRows
                    && !canRead(session, nextnode.getRow(store), RowAction.ACTION_READ_MODE)) {
                nextnode = index.next(session, store, nextnode, 0, reversed);
            }
        }

        public boolean hasNext() {
            return nextnode != null;
        }

        public Row getNextRow() {

            if (nextnode == null) {
                release();

                return null;
            }

            lastrow  = nextnode.getRow(store);
            nextnode = index.next(session, store, nextnode, distinctCount, reversed);

            skipUnreadable();

            return lastrow;
        }

        public Object[] getNext() {

            Row row = getNextRow();

            return row == null ? null
                               : row.getData();
        }

        public void remove() {
            throw com.alvitra.ds.error.Error.runtimeError(201, "IndexRowIterator");
        }

        public boolean setRowColumns(boolean[] columns) {
            return false;
        }

        public void release() {
            nextnode = null;
        }

        public long getRowId() {
            return lastrow == null ? 0
                                   : lastrow.getId();
        }
    }
}
