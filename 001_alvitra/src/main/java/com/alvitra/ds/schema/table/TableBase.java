package com.alvitra.ds.schema.table;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.stable.index.SIndexType;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.ArrayUtil;

/**
 * The storage side of a table: its kind, its indexes and the types of its columns, as the row
 * stores and the indexes see them.
 */
public class TableBase {

    // kinds of table; the row store and the index that the logger creates depend on the kind
    public static final int INFO_SCHEMA_TABLE = 1;
    public static final int SYSTEM_SUBQUERY   = 2;
    public static final int TEMP_TABLE        = 3;
    public static final int MEMORY_TABLE      = 4;
    public static final int LOGGED_TABLE      = 5;
    public static final int CACHED_TABLE      = 6;
    public static final int TEMP_TEXT_TABLE   = 7;
    public static final int TEXT_TABLE        = 8;
    public static final int VIEW_TABLE        = 9;
    public static final int RESULT_TABLE      = 10;
    public static final int TRANSITION_TABLE  = 11;
    public static final int FUNCTION_TABLE    = 12;
    public static final int SYSTEM_TABLE      = 13;
    public static final int CHANGE_SET_TABLE  = 14;
    public static final int JFQ_TABLE         = 15;
    public static final int SNAPSHOT_TABLE    = 16;

    // how long the rows of a table live
    public static final int SCOPE_STATEMENT   = 21;
    public static final int SCOPE_TRANSACTION = 22;
    public static final int SCOPE_SESSION     = 23;
    public static final int SCOPE_FULL        = 24;

    public DataspaceStore  database;
    public PersistentStore store;
    public int             persistenceScope = SCOPE_FULL;
    public long            persistenceId;

    protected int     tableType;
    protected Index[] indexList = new Index[0];

    public Type[] colTypes;
    public int    columnCount;

    protected int[]     primaryKeyCols;
    protected boolean[] colNotNull;

    public boolean isView;
    public boolean isReadOnly;
    public boolean isSessionBased;
    protected boolean isSchemaBased;
    protected boolean isLogged;
    protected boolean isCached;
    protected boolean isText;
    protected boolean isTemp;
    protected boolean isWithDataSource;

    protected TableBase() {}

    public final int getTableType() {
        return tableType;
    }

    public long getPersistenceId() {
        return persistenceId;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public final Type[] getColumnTypes() {
        return colTypes;
    }

    /**
     * Returns the indexes of the columns of the primary key; an empty array when the table has
     * none.
     */
    public final int[] getPrimaryKey() {
        return primaryKeyCols;
    }

    public final boolean hasPrimaryKey() {
        return primaryKeyCols.length > 0;
    }

    public final Index[] getIndexList() {
        return indexList;
    }

    public final int getIndexCount() {
        return indexList.length;
    }

    public final Index getIndex(int i) {
        return indexList[i];
    }

    /**
     * Returns the index of the primary key, or of the hidden key of a table without one; null
     * until the table has its first index.
     */
    public final Index getPrimaryIndex() {
        return indexList.length > 0 ? indexList[0]
                                    : null;
    }

    /**
     * Returns the row store of the table: the one of the session for a table whose rows live
     * with the session, else the one of the dataspace store.
     */
    public PersistentStore getRowStore(Session session) {

        if (store != null) {
            return store;
        }

        if (isSessionBased) {
            return session.sessionData.persistentStoreCollection.getStore(this);
        }

        return database.persistentStoreCollection.getStore(this);
    }

    public final boolean isEmpty(Session session) {

        if (getIndexCount() == 0) {
            return true;
        }

        PersistentStore store = getRowStore(session);

        return getIndex(0).isEmpty(store);
    }

    /**
     * Creates an index of the kind the logger gives to this kind of table, without adding it.
     */
    public final Index createIndexStructure(NameManager.ObjectName name, int[] columns,
                                            boolean[] descending, boolean[] nullsLast,
                                            boolean unique, boolean constraint,
                                            boolean forward, SIndexType sIndexType) {

        if (primaryKeyCols == null) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "createIndex");
        }

        int    s     = columns.length;
        int[]  cols  = new int[s];
        Type[] types = new Type[s];

        for (int j = 0; j < s; j++) {
            cols[j]  = columns[j];
            types[j] = colTypes[cols[j]];
        }

        long id = database.persistentStoreCollection.getNextId();

        return database.dataspaceLogger.newIndex(name, id, this, cols, descending, nullsLast,
                                                 types, false, unique, constraint, forward,
                                                 sIndexType);
    }

    /**
     * Creates the primary index over the given columns and makes it the first index of the
     * table. The columns are the primary key; an empty array makes a hidden key over no
     * column.
     */
    public final void createPrimaryIndex(int[] pkcols, Type[] pktypes,
                                         NameManager.ObjectName name) {

        long id = database.persistentStoreCollection.getNextId();
        Index newIndex = database.dataspaceLogger.newIndex(name, id, this, pkcols, null, null,
                                                           pktypes, true, pkcols.length > 0,
                                                           pkcols.length > 0, false, null);

        try {
            addIndex(newIndex);
        } catch (RuntimeException e) {
            newIndex.setTable(null);

            throw e;
        }
    }

    /**
     * Adds the index in the place its order value gives, after the primary index, and renumbers
     * the indexes.
     */
    public final void addIndex(Index index) {

        int i = 0;

        for (; i < indexList.length; i++) {
            Index current = indexList[i];
            int order = index.getIndexOrderValue() - current.getIndexOrderValue();

            if (order < 0 && i > 0) {
                break;
            }
        }

        indexList = (Index[]) ArrayUtil.toAdjustedArray(indexList, index, i, 1);

        for (i = 0; i < indexList.length; i++) {
            indexList[i].setPosition(i);
        }
    }

    /**
     * Removes the index at the given position and renumbers the others.
     */
    public final void removeIndex(int position) {

        indexList = (Index[]) ArrayUtil.toAdjustedArray(indexList, null, position, -1);

        for (int i = 0; i < indexList.length; i++) {
            indexList[i].setPosition(i);
        }
    }

}
