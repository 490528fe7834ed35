package com.alvitra.ds.schema.table;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.fulltext.FullTextIndex;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.DataspaceTypeToSQLTypeConverter;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.trigger.WindowTriggerDefSQL;
import com.alvitra.ds.types.Type;
import com.alvitra.sdo.rowset.RowMetaData;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.StringConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a dataspace: the base table of a collection, a system table, a transition table
 * of a trigger or the result table of a routine. It holds the columns, the constraints, the
 * indexes and the triggers; the rows are kept by the row store that the logger gives to the
 * kind of the table.
 */
public class Table extends TableBase implements SchemaObject {

    public static final Table[] emptyArray = new Table[]{};

    protected NameManager.ObjectName tableName;

    /** When the columns or constraints of the table last changed. */
    public long tableSchemaChangeTimestamp;

    /** The columns by name, in the order of the row. */
    public HashMappedList columnList;

    protected Constraint[] constraintList   = Constraint.emptyArray;
    public Constraint[]    fkConstraints    = Constraint.emptyArray;
    public Constraint[]    fkMainConstraints = Constraint.emptyArray;
    protected Constraint[] checkConstraints = Constraint.emptyArray;

    /** Every trigger of the table. */
    public TriggerDef[] triggerList = TriggerDef.emptyArray;

    /** The triggers by the kind of change they fire on, indexed by Trigger.Type ordinal. */
    public TriggerDef[][] triggerLists;

    protected int            identityColumn = -1;
    public NumberSequence    identitySequence;
    protected Expression[]   colDefaults;
    protected boolean[]      colGenerated;
    protected boolean        hasDefaultValues;
    protected boolean        hasGeneratedValues;
    protected boolean        hasLobColumn;

    /** Wakes the takes that wait for rows of this table. */
    public DfetchMonitor dfetchMonitor;

    private ReplicationSource   replicationSource;
    private List<FullTextIndex> fullTextIndexes;

    /**
     * Creates an empty table of the given kind; columns are added, then the primary key is
     * created, before the table is used.
     */
    public Table(DataspaceStore database, NameManager.ObjectName name, int type) {

        this.database  = database;
        this.tableName = name;
        this.persistenceId = database == null ? 0
                                              : database.persistentStoreCollection.getNextId();

        switch (type) {

            case SYSTEM_SUBQUERY :
            case RESULT_TABLE :
            case TRANSITION_TABLE :
            case FUNCTION_TABLE :
                persistenceScope = SCOPE_STATEMENT;
                isSessionBased   = true;
                break;

            case TEMP_TABLE :
                persistenceScope = SCOPE_TRANSACTION;
                isTemp           = true;
                isSchemaBased    = true;
                isSessionBased   = true;
                break;

            case TEMP_TEXT_TABLE :
            case TEXT_TABLE :
                isSchemaBased    = true;
                isText           = true;
                isWithDataSource = true;
                isLogged         = !database.isFilesReadOnly();
                break;

            case CACHED_TABLE :
                isSchemaBased = true;
                isCached      = true;
                isLogged      = !database.isFilesReadOnly();
                break;

            case LOGGED_TABLE :
                isSchemaBased = true;
                isLogged      = !database.isFilesReadOnly();
                break;

            // the rows of a MEMORY table live only while the store is open
            case MEMORY_TABLE :
                isSchemaBased = true;
                break;

            case VIEW_TABLE :
                persistenceScope = SCOPE_STATEMENT;
                isSchemaBased    = true;
                isSessionBased   = true;
                isView           = true;
                break;

            case CHANGE_SET_TABLE :
                persistenceScope = SCOPE_STATEMENT;
                isSessionBased   = true;
                break;

            case INFO_SCHEMA_TABLE :
            case SYSTEM_TABLE :
                isSchemaBased = true;
                break;

            case JFQ_TABLE :
            case SNAPSHOT_TABLE :
                isSchemaBased = true;
                break;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "Table");
        }

        tableType     = type;
        primaryKeyCols = null;
        columnList    = new HashMappedList();
        triggerLists  = new TriggerDef[Trigger.Type.values().length][];

        for (int i = 0; i < triggerLists.length; i++) {
            triggerLists[i] = TriggerDef.emptyArray;
        }

        dfetchMonitor = new DfetchMonitor(this);

        tableSchemaChangeTimestamp = System.currentTimeMillis();
    }

    /**
     * Creates a table of the session with the columns of the given table under another name,
     * such as the old or new rows of a trigger.
     */
    public Table(Table table, NameManager.ObjectName name) {

        this(table.database, name, TRANSITION_TABLE);

        for (int i = 0; i < table.getColumnCount(); i++) {
            addColumn(table.getColumn(i).duplicate());
        }

        createPrimaryKey();
    }

    // ------------------------------------------------------------------ SchemaObject

    public int getObjectType() {
        return isView ? SchemaObject.VIEW
                      : SchemaObject.TABLE;
    }

    public NameManager.ObjectName getObjectName() {
        return tableName;
    }

    public NameManager.ObjectName getSchemaName() {
        return tableName.schema;
    }

    public NameManager.ObjectName getCatalogName() {
        return null;
    }

    public Grantee getOwner() {
        return tableName.schema == null ? null
                                        : tableName.schema.owner;
    }

    /**
     * Returns the names of the objects the columns and the foreign keys of the table use.
     */
    public OrderedHashSet getReferences() {

        OrderedHashSet set = new OrderedHashSet();

        for (int i = 0; i < columnCount; i++) {
            set.addAll(getColumn(i).getReferences());
        }

        for (int i = 0; i < fkConstraints.length; i++) {
            NameManager.ObjectName mainName = fkConstraints[i].getMainTableName();

            if (mainName != null && !mainName.equals(tableName)) {
                set.add(mainName);
            }
        }

        return set;
    }

    /**
     * Returns the constraints and the triggers of the table, which go with it when it is
     * dropped.
     */
    public OrderedHashSet getComponents() {

        OrderedHashSet set = new OrderedHashSet();

        for (int i = 0; i < constraintList.length; i++) {
            set.add(constraintList[i]);
        }

        for (int i = 0; i < triggerList.length; i++) {
            set.add(triggerList[i]);
        }

        for (int i = 0; i < indexList.length; i++) {
            if (!indexList[i].isConstraint()) {
                set.add(indexList[i]);
            }
        }

        return set;
    }

    /**
     * Resolves the generated columns, the check constraints and the foreign keys against the
     * objects of the dataspace.
     */
    public void compile(Session session, SchemaObject parentObject) {

        for (int i = 0; i < columnCount; i++) {
            ColumnSchema column = getColumn(i);

            column.compile(session, this);
        }

        for (int i = 0; i < constraintList.length; i++) {
            constraintList[i].compile(session, this);
        }

        setColumnStructures();

        if (primaryKeyCols == null) {
            createPrimaryKey();
        }

        // the rows of a table of a dataspace are kept by one store for all sessions; a file
        // table gets its store when it is linked to its source
        if (isSchemaBased && !isSessionBased && !isWithDataSource && store == null) {
            store = database.persistentStoreCollection.getStore(this);
        }
    }

    public String getSQL() {
        return getSQL(tableName.getSchemaQualifiedStatementName());
    }

    /**
     * Returns CREATE TABLE with the kind of the table, the column definitions and the
     * constraints that are not written on their own.
     */
    public String getSQL(String name) {

        StringBuffer sb = new StringBuffer(128);

        sb.append("CREATE").append(' ');
        sb.append(getTableTypeString()).append(' ');
        sb.append("TABLE").append(' ');
        sb.append(name);
        appendExternalServerInfo(sb);
        sb.append('(');

        int[]      pk      = getPrimaryKey();
        Constraint pkConst = getPrimaryConstraint();

        for (int j = 0; j < columnCount; j++) {
            ColumnSchema column = getColumn(j);

            if (j > 0) {
                sb.append(',');
            }

            sb.append(column.getSQL());

            if (pk.length == 1 && j == pk[0] && pkConst != null
                    && pkConst.getObjectName().isReservedName()) {
                sb.append(' ').append("PRIMARY").append(' ').append("KEY");
            }
        }

        for (int j = 0; j < constraintList.length; j++) {
            Constraint c = constraintList[j];

            if (c.isForward) {
                continue;
            }

            if (c.getConstraintType() == Constraint.PRIMARY_KEY && pk.length == 1
                    && c.getObjectName().isReservedName()) {
                continue;
            }

            String d = c.getSQL();

            if (d.length() > 0) {
                sb.append(',');
                sb.append(d);
            }
        }

        sb.append(')');

        return sb.toString();
    }

    /**
     * Adds the clause that names the server the rows of the table come from; a table of the
     * dataspace itself has none.
     */
    protected void appendExternalServerInfo(StringBuffer sb) {
        sb.append(' ');
    }

    /**
     * Returns the statements that create the collection and what belongs to its table: the
     * indexes that no constraint owns, the data source of a file table and the read only
     * setting.
     */
    public String[] getSQLForCollection(Collection collection, OrderedHashSet resolved,
                                        OrderedHashSet unresolved) {

        HsqlArrayList list = new HsqlArrayList();

        list.add(collection.getSQL());

        for (int i = 1; i < indexList.length; i++) {
            Index index = indexList[i];

            if (!index.isConstraint()) {
                list.add(index.getSQL());
            }
        }

        if (this instanceof FileTable) {
            String dataSource = ((FileTable) this).getDataSourceDDL();

            if (dataSource != null) {
                list.add(dataSource);
            }

            String header = ((FileTable) this).getDataSourceHeader();

            if (header != null) {
                list.add(header);
            }
        }

        if (!isText && isReadOnly) {
            list.add("SET TABLE " + tableName.getSchemaQualifiedStatementName()
                     + " READ ONLY");
        }

        resolved.add(collection.getObjectName());
        resolved.add(tableName);

        String[] array = new String[list.size()];

        list.toArray(array);

        return array;
    }

    public long getChangeTimestamp() {
        return tableSchemaChangeTimestamp;
    }

    /**
     * Returns the word of CREATE TABLE that names the kind of the table.
     */
    public String getTableTypeString() {

        switch (tableType) {

            case TEMP_TABLE :
                return "TRANSIENT";

            case LOGGED_TABLE :
                return "LOGGED";

            case CACHED_TABLE :
                return "PERSISTENT";

            case TEMP_TEXT_TABLE :
            case TEXT_TABLE :
                return "TEXT";

            case SNAPSHOT_TABLE :
                return "SNAPSHOT";

            default :
                return "MEMORY";
        }
    }

    /**
     * Returns how long the rows of the table live.
     */
    public String getDataScopeString() {

        switch (persistenceScope) {

            case SCOPE_STATEMENT :
                return "STATEMENT";

            case SCOPE_TRANSACTION :
                return "TRANSACTION";

            case SCOPE_SESSION :
                return "SESSION";

            default :
                return "FULL";
        }
    }

    // ------------------------------------------------------------------ kind and state

    public boolean isText() {
        return isText;
    }

    public boolean isCached() {
        return isCached;
    }

    public boolean isTemp() {
        return isTemp;
    }

    public boolean isView() {
        return isView;
    }

    public boolean isSnapshot() {
        return tableType == SNAPSHOT_TABLE;
    }

    /**
     * Returns the table that holds the rows; a view returns the table its query reads.
     */
    public Table getBaseTable() {
        return this;
    }

    public boolean isLogged() {
        return isLogged;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    /**
     * A table of the dataspace is always connected; a file table is connected while it is
     * linked to its source.
     */
    public boolean isConnected() {
        return true;
    }

    /**
     * Whether the indexes of the table are kept in the data file of the store.
     */
    boolean isIndexCached() {
        return isCached;
    }

    /**
     * Whether the data of the table cannot be changed now.
     */
    public boolean isDataReadOnly() {
        return isReadOnly;
    }

    /**
     * Makes the data of the table read only or writable. A table of a store whose files are
     * read only cannot become writable.
     */
    public void setDataReadOnly(boolean value) {

        if (!value && database.isFilesReadOnly() && isLogged) {
            throw com.alvitra.ds.error.Error.error(455);
        }

        isReadOnly = value;
    }

    /**
     * Fails when the data of the table cannot be changed.
     */
    public void checkDataReadOnly() {

        if (isReadOnly) {
            throw com.alvitra.ds.error.Error.error(456);
        }
    }

    /**
     * Sets the positions of the roots of the indexes read from the script; the indexes of a
     * table that is not cached are rebuilt from the rows and keep no roots.
     */
    void setIndexRoots(String s) {

        if (!isCached) {
            throw com.alvitra.ds.error.Error.error(201, tableName.name);
        }

        PersistentStore store = database.persistentStoreCollection.getStore(this);
        String[]        roots = s.trim().split("\\s+");

        for (int i = 0; i < indexList.length && i < roots.length; i++) {
            store.setAccessor(indexList[i], Integer.parseInt(roots[i]));
        }
    }

    public void setIndexRoots(Session session, String s) {

        if (!isCached) {
            throw com.alvitra.ds.error.Error.error(201, tableName.name);
        }

        setIndexRoots(s);
    }

    // ------------------------------------------------------------------ columns

    public ColumnSchema getColumn(int i) {
        return (ColumnSchema) columnList.get(i);
    }

    /** Returns the column with the given name, or null. */
    public ColumnSchema getColumn(String name) {
        return (ColumnSchema) columnList.get(name);
    }

    /**
     * Adds a column at the end of the row; the column structures are set again when the table
     * is compiled or its primary key is created.
     */
    public void addColumn(ColumnSchema column) {

        String name = column.getObjectName().name;

        if (findColumn(name) >= 0) {
            throw com.alvitra.ds.error.Error.error(5504, name);
        }

        if (column.isIdentity()) {
            if (identityColumn != -1) {
                throw com.alvitra.ds.error.Error.error(5525, name);
            }

            identityColumn   = columnCount;
            identitySequence = column.getIdentitySequence();
        }

        columnList.add(name, column);

        columnCount++;
    }

    /**
     * Returns the position of the column with the given name, or -1.
     */
    public int findColumn(String name) {
        return columnList.getIndex(name);
    }

    /**
     * Returns the position of the column with the given name; fails when the table has no such
     * column.
     */
    public int getColumnIndex(String name) {

        int i = findColumn(name);

        if (i == -1) {
            throw com.alvitra.ds.error.Error.error(5501, name);
        }

        return i;
    }

    /**
     * Returns the names of the given columns.
     */
    public List<NameManager.ObjectName> getColumnNameList(int[] columns) {

        List<NameManager.ObjectName> list = new ArrayList<>(columns.length);

        for (int i = 0; i < columns.length; i++) {
            list.add(getColumn(columns[i]).getObjectName());
        }

        return list;
    }

    /**
     * Returns the names of all columns.
     */
    public OrderedHashSet getColumnNameSet() {

        OrderedHashSet set = new OrderedHashSet();

        for (int i = 0; i < columnCount; i++) {
            set.add(getColumn(i).getObjectName());
        }

        return set;
    }

    /**
     * Returns the positions of the columns with the given names, -1 for a name the table has
     * no column of.
     */
    public int[] getColumnIndexes(OrderedHashSet set) {

        int[] cols = new int[set.size()];

        for (int i = 0; i < cols.length; i++) {
            cols[i] = findColumn((String) set.get(i));
        }

        return cols;
    }

    /**
     * Returns the column list of the table with the type of each column, as RETURNS TABLE
     * writes it.
     */
    public String getColumnListWithTypeSQL() {

        StringBuilder sb = new StringBuilder();

        sb.append('(');

        for (int i = 0; i < columnCount; i++) {
            ColumnSchema column = getColumn(i);

            if (i > 0) {
                sb.append(',');
            }

            sb.append(column.getObjectName().statementName).append(' ');
            sb.append(column.getDataType().getTypeDefinition());
        }

        sb.append(')');

        return sb.toString();
    }

    /**
     * Returns the row metadata of the columns of the table.
     */
    public RowMetaData getRowMetaData() {
        return convertColumnListToRowMetaData(columnList);
    }

    /**
     * Returns the COMMENT statements of the table and of its columns that have a comment.
     */
    public String[] getCommentsSQL() {

        HsqlArrayList list = new HsqlArrayList();

        if (tableName.comment != null) {
            list.add("COMMENT ON TABLE " + tableName.getSchemaQualifiedStatementName() + " IS "
                     + StringConverter.toQuotedString(tableName.comment, '\'', true));
        }

        for (int i = 0; i < columnCount; i++) {
            NameManager.ObjectName name = getColumn(i).getObjectName();

            if (name.comment != null) {
                list.add("COMMENT ON COLUMN " + tableName.getSchemaQualifiedStatementName() + '.'
                         + name.statementName + " IS "
                         + StringConverter.toQuotedString(name.comment, '\'', true));
            }
        }

        String[] array = new String[list.size()];

        list.toArray(array);

        return array;
    }

    /**
     * Returns the column names of the given columns, separated by commas, as they stand in
     * SQL.
     */
    public String getColumnListSQL(int[] col, int len) {

        StringBuilder sb = new StringBuilder();

        sb.append('(');

        for (int i = 0; i < len; i++) {
            sb.append(getColumn(col[i]).getObjectName().statementName);

            if (i < len - 1) {
                sb.append(',');
            }
        }

        sb.append(')');

        return sb.toString();
    }

    public boolean hasIdentityColumn() {
        return identityColumn != -1;
    }

    public int getIdentityColumnIndex() {
        return identityColumn;
    }

    public boolean hasLobColumn() {
        return hasLobColumn;
    }

    /**
     * Sets the column types, the defaults, the not null flags and the generated columns from
     * the columns; called after the columns of the table are added or changed.
     */
    public void setColumnStructures() {

        colTypes         = new Type[columnCount];
        colDefaults      = new Expression[columnCount];
        colNotNull       = new boolean[columnCount];
        colGenerated     = new boolean[columnCount];
        hasDefaultValues = false;
        hasGeneratedValues = false;
        hasLobColumn       = false;

        for (int i = 0; i < columnCount; i++) {
            ColumnSchema column = getColumn(i);

            colTypes[i]         = column.getDataType();
            colNotNull[i]       = column.isPrimaryKey() || !column.isNullable();

            if (column.isIdentity()) {
                identityColumn   = i;
                identitySequence = column.getIdentitySequence();
            } else if (column.isGenerated()) {
                colGenerated[i]    = true;
                hasGeneratedValues = true;
            } else {
                colDefaults[i]    = column.getDefaultExpression();
                hasDefaultValues |= colDefaults[i] != null;
            }

            if (colTypes[i].isLobType()) {
                hasLobColumn = true;
            }
        }

        markPrimaryKeyColumns();

        tableSchemaChangeTimestamp = System.currentTimeMillis();
    }

    private void markPrimaryKeyColumns() {

        if (primaryKeyCols == null) {
            return;
        }

        for (int i = 0; i < primaryKeyCols.length; i++) {
            getColumn(primaryKeyCols[i]).setPrimaryKey(true);
        }
    }

    /**
     * Returns a row for an insert: the defaults of the columns and null for the others.
     */
    public Object[] getNewRowData(Session session) {

        Object[] data = new Object[columnCount];

        if (hasDefaultValues) {
            for (int i = 0; i < columnCount; i++) {
                Expression def = colDefaults[i];

                if (def != null) {
                    data[i] = def.getValue(session, colTypes[i]);
                }
            }
        }

        return data;
    }

    /**
     * Returns the row metadata of the given list of columns, as a row definition gives it.
     */
    public static RowMetaData convertColumnListToRowMetaData(HashMappedList columns) {

        RowMetaData rowMeta = new RowMetaData();

        for (int i = 0; i < columns.size(); i++) {
            ColumnSchema column = (ColumnSchema) columns.get(i);
            Type         type   = column.getDataType();

            rowMeta.addColumn(column.getNameString(),
                              DataspaceTypeToSQLTypeConverter.convert(type),
                              column.isNullable(), type.getJDBCPrecision(),
                              type.getJDBCScale());
        }

        return rowMeta;
    }

    // ------------------------------------------------------------------ constraints and indexes

    public Constraint[] getConstraints() {
        return constraintList;
    }

    /**
     * Returns the primary key constraint, or null for a table without one.
     */
    public Constraint getPrimaryConstraint() {
        return constraintList.length > 0
               && constraintList[0].getConstraintType() == Constraint.PRIMARY_KEY
               ? constraintList[0]
               : null;
    }

    public boolean hasForeignKey() {
        return fkConstraints.length > 0;
    }

    /**
     * Returns the constraint that makes the given column NOT NULL, or null.
     */
    public Constraint getNotNullConstraintForColumn(int colIndex) {

        for (int i = 0; i < constraintList.length; i++) {
            Constraint c = constraintList[i];

            if (c.isNotNull() && c.hasColumnOnly(colIndex)) {
                return c;
            }
        }

        return null;
    }

    public Constraint getConstraint(String name) {

        for (int i = 0; i < constraintList.length; i++) {
            if (constraintList[i].getObjectName().name.equals(name)) {
                return constraintList[i];
            }
        }

        return null;
    }

    /**
     * Adds a constraint: a primary key goes first, the others after. Foreign keys and checks
     * are also kept in their own lists.
     */
    public void addConstraint(Constraint c) {

        int index = c.getConstraintType() == Constraint.PRIMARY_KEY ? 0
                                                                     : constraintList.length;

        constraintList = (Constraint[]) ArrayUtil.toAdjustedArray(constraintList, c, index, 1);

        updateConstraintLists();
    }

    public void removeConstraint(String name) {

        for (int i = 0; i < constraintList.length; i++) {
            if (constraintList[i].getObjectName().name.equals(name)) {
                constraintList = (Constraint[]) ArrayUtil.toAdjustedArray(constraintList,
                        null, i, -1);

                break;
            }
        }

        updateConstraintLists();
    }

    /**
     * Adds the foreign key that another table has on this one.
     */
    public void addMainConstraint(Constraint c) {
        fkMainConstraints = (Constraint[]) ArrayUtil.toAdjustedArray(fkMainConstraints, c,
                fkMainConstraints.length, 1);
    }

    public void removeMainConstraint(Constraint c) {

        int i = ArrayUtil.find(fkMainConstraints, c);

        if (i >= 0) {
            fkMainConstraints = (Constraint[]) ArrayUtil.toAdjustedArray(fkMainConstraints,
                    null, i, -1);
        }
    }

    private void updateConstraintLists() {

        int fkCount    = 0;
        int checkCount = 0;

        for (int i = 0; i < constraintList.length; i++) {
            switch (constraintList[i].getConstraintType()) {

                case Constraint.FOREIGN_KEY :
                    fkCount++;
                    break;

                case Constraint.CHECK :
                    if (!constraintList[i].isNotNull()) {
                        checkCount++;
                    }
                    break;
            }
        }

        fkConstraints    = fkCount == 0 ? Constraint.emptyArray
                                        : new Constraint[fkCount];
        checkConstraints = checkCount == 0 ? Constraint.emptyArray
                                           : new Constraint[checkCount];
        fkCount    = 0;
        checkCount = 0;

        for (int i = 0; i < constraintList.length; i++) {
            switch (constraintList[i].getConstraintType()) {

                case Constraint.FOREIGN_KEY :
                    fkConstraints[fkCount++] = constraintList[i];
                    break;

                case Constraint.CHECK :
                    if (!constraintList[i].isNotNull()) {
                        checkConstraints[checkCount++] = constraintList[i];
                    }
                    break;
            }
        }
    }

    /**
     * Creates the hidden primary index of a table without a primary key.
     */
    public void createPrimaryKey() {
        createPrimaryKey(null, null, false);
    }

    /**
     * Creates the primary index over the given columns, which then never hold null; with no
     * columns the index is hidden and the table has no primary key.
     */
    public void createPrimaryKey(NameManager.ObjectName indexName, int[] columns,
                                 boolean columnsNotNull) {

        if (primaryKeyCols != null) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "Table");
        }

        if (columns == null) {
            columns = new int[0];
        } else {
            for (int i = 0; i < columns.length; i++) {
                getColumn(columns[i]).setPrimaryKey(true);
            }
        }

        primaryKeyCols = columns;

        setColumnStructures();

        Type[] primaryKeyTypes = new Type[primaryKeyCols.length];

        ArrayUtil.projectRow(colTypes, primaryKeyCols, primaryKeyTypes);

        NameManager.ObjectName name = indexName;

        if (name == null) {
            name = database.nameManager.newAutoName("IDX", getSchemaName(), getObjectName(),
                    SchemaObject.INDEX);
        }

        createPrimaryIndex(primaryKeyCols, primaryKeyTypes, name);
    }

    /**
     * Creates the primary key over the given columns together with its constraint.
     */
    public void createPrimaryKeyConstraint(NameManager.ObjectName indexName, int[] columns,
                                           boolean columnsNotNull) {

        createPrimaryKey(indexName, columns, columnsNotNull);

        Constraint c = new Constraint(indexName, this, getPrimaryIndex(),
                                      Constraint.PRIMARY_KEY);

        addConstraint(c);
    }

    /**
     * Returns the index whose columns are the given ones, in any order, or null.
     */
    public Index getIndexForColumns(Session session, int[] cols) {

        for (int i = 0; i < indexList.length; i++) {
            Index index = indexList[i];
            int[] indexCols = index.getColumns();

            if (indexCols.length == cols.length
                    && ArrayUtil.haveEqualSets(indexCols, cols, cols.length)) {
                return index;
            }
        }

        return null;
    }

    public Index getIndex(String indexName) {

        int i = getIndexIndex(indexName);

        return i == -1 ? null
                       : indexList[i];
    }

    public int getIndexIndex(String indexName) {

        for (int i = 0; i < indexList.length; i++) {
            if (indexName.equals(indexList[i].getObjectName().name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Creates an index over the given columns, adds it and fills it from the rows that the
     * table holds.
     */
    public Index createIndex(Session session, NameManager.ObjectName name, int[] columns,
                             boolean unique, boolean constraint,
                             com.alvitra.ds.stable.index.SIndexType sIndexType) {

        Index index = createIndexStructure(name, columns, null, null, unique, constraint, false,
                                           sIndexType);

        addIndex(index);

        PersistentStore store = getRowStore(session);

        store.resetAccessorKeys(indexList);
        store.reindex(session, index);

        return index;
    }

    /**
     * Creates a non unique index with an automatic name over the given columns.
     */
    public Index createIndexForColumns(Session session, int[] columns) {

        NameManager.ObjectName indexName = database.nameManager.newAutoName("IDX",
            getSchemaName(), getObjectName(), SchemaObject.INDEX);

        return createIndex(session, indexName, columns, false, false, null);
    }

    /**
     * Removes the index at the given position and returns it.
     */
    public Index dropIndex(int todrop) {

        Index index = indexList[todrop];

        removeIndex(todrop);

        if (store != null) {
            store.resetAccessorKeys(indexList);
        }

        return index;
    }

    // ------------------------------------------------------------------ rows

    /**
     * Returns the rows of the table in the order of the primary index.
     */
    public RowIterator rowIterator(Session session) {

        PersistentStore store = getRowStore(session);

        return getPrimaryIndex().firstRow(session, store);
    }

    /**
     * Returns the rows of the table in the order of the index they are clustered on, else in
     * the order of the primary index.
     */
    public RowIterator rowIteratorClustered(Session session) {

        PersistentStore store = getRowStore(session);
        Index           index = getClusteredIndex();

        return index.firstRow(session, store);
    }

    private Index getClusteredIndex() {

        for (int i = 0; i < indexList.length; i++) {
            if (indexList[i].isClustered()) {
                return indexList[i];
            }
        }

        return getPrimaryIndex();
    }

    /**
     * Returns the number of rows the table holds for all sessions.
     */
    public long getSampleCount() {

        if (store != null) {
            return store.elementCount();
        }

        if (isSessionBased || database == null) {
            return 0;
        }

        return database.persistentStoreCollection.getStore(this).elementCount();
    }

    public String getSampleCountAsString(Session session) {

        if (isSessionBased && store == null) {
            return "n/a";
        }

        return String.valueOf(getRowStore(session).elementCount(session));
    }

    /**
     * Sets the value of the identity column of a new row: the next value of the sequence when
     * the row has none, else the sequence moves past the given value.
     */
    protected void setIdentityColumn(Session session, Object[] data) {

        if (identityColumn == -1) {
            return;
        }

        Object id = data[identityColumn];

        if (id == null) {
            data[identityColumn] = identitySequence.getValueObject();
        } else {
            identitySequence.userUpdate(((Number) id).longValue());
        }
    }

    /**
     * Moves the identity sequence past the value of a row read from a file or the log.
     */
    public void systemUpdateIdentityValue(Object[] data) {

        if (identityColumn == -1) {
            return;
        }

        Object id = data[identityColumn];

        if (id != null) {
            identitySequence.userUpdate(((Number) id).longValue());
        }
    }

    /**
     * Sets the values of the generated columns of the row.
     */
    public void setGeneratedColumns(Session session, Object[] data) {

        if (!hasGeneratedValues) {
            return;
        }

        for (int i = 0; i < colGenerated.length; i++) {
            if (colGenerated[i]) {
                data[i] = getColumn(i).getGeneratedValue(session);
            }
        }
    }

    /**
     * Checks the not null columns and the check constraints of the table for the row.
     */
    public void enforceRowConstraints(Session session, Object[] data) {

        for (int i = 0; i < columnCount; i++) {
            if (colNotNull[i] && data[i] == null) {
                String     constraintName;
                Constraint c = getNotNullConstraintForColumn(i);

                if (c == null) {
                    constraintName = getColumn(i).getObjectName().name;
                } else {
                    constraintName = c.getObjectName().name;
                }

                throw com.alvitra.ds.error.Error.error(10, new Object[]{
                    constraintName, tableName.statementName,
                    getColumn(i).getObjectName().statementName });
            }
        }

        for (int i = 0; i < checkConstraints.length; i++) {
            checkConstraints[i].checkInsert(session, this, data, true);
        }
    }

    /**
     * Inserts a row as part of the transaction of the session.
     */
    public Row insertSingleRow(Session session, PersistentStore store, Object[] data,
                               int[] changedCols) {
        return insertSingleRow(session, store, data, changedCols, false);
    }

    /**
     * Inserts the new version of a row that an update changes.
     */
    public Row insertSingleRowForUpdate(Session session, PersistentStore store,
                                        Object[] data, int[] changedCols) {
        return insertSingleRow(session, store, data, changedCols, true);
    }

    /**
     * Sets the identity and the generated values of the row, stores it and registers the
     * insert with the session, which indexes the row and undoes the insert on rollback.
     */
    protected Row insertSingleRow(Session session, PersistentStore store, Object[] data,
                                  int[] changedCols, boolean forUpdate) {

        if (!forUpdate) {
            setIdentityColumn(session, data);
        }

        setGeneratedColumns(session, data);

        Row row = (Row) store.getNewCachedObject(session, data, true);

        session.addInsertAction(this, store, row, changedCols);

        return row;
    }

    /**
     * Inserts a row outside any transaction, as the log and the loading of files do.
     */
    public Row insertData(Session session, PersistentStore store, Object[] data) {

        Row row = (Row) store.getNewCachedObject(session, data, false);

        store.indexRow(session, row);

        return row;
    }

    /**
     * Inserts a row read from the log: the identity moves past its value and the row is
     * indexed outside any transaction.
     */
    public void insertNoCheckFromLog(Session session, Object[] data) {

        systemUpdateIdentityValue(data);

        PersistentStore store = getRowStore(session);

        insertData(session, store, data);
    }

    /**
     * Releases the row store the table uses now, as when it is about to keep its rows with
     * each session.
     */
    public void releaseRowStore(Session session) {

        PersistentStore store = getRowStore(session);

        store.release();

        if (isSessionBased && this.store == null) {
            session.sessionData.persistentStoreCollection.removeStore(this);
        } else {
            database.persistentStoreCollection.removeStore(this);
        }

        this.store = null;
    }

    /**
     * Removes every row of the table from the stores that hold them.
     */
    public void clearAllData(Session session) {

        PersistentStore store = getRowStore(session);

        store.removeAll();
    }

    // ------------------------------------------------------------------ triggers

    public TriggerDef[] getTriggers() {
        return triggerList;
    }

    public TriggerDef getTrigger(String name) {

        for (int i = 0; i < triggerList.length; i++) {
            if (triggerList[i].getObjectName().name.equals(name)) {
                return triggerList[i];
            }
        }

        return null;
    }

    /**
     * Adds a trigger with the given order to the list of all triggers and to the list of the
     * kind of change it fires on: before the trigger of the other name when that one is in the
     * list, else after the triggers of a lower or equal order.
     */
    public void addTrigger(Session session, TriggerDef td, NameManager.ObjectName otherName,
                           int order) {

        td.triggerOrder = order;
        triggerList     = (TriggerDef[]) ArrayUtil.toAdjustedArray(triggerList, td,
                triggerList.length, 1);

        int          index = td.triggerType.ordinal();
        TriggerDef[] list  = triggerLists[index];
        int          i     = 0;

        for (; i < list.length; i++) {
            if (list[i] == null || list[i] == td) {
                continue;
            }

            if (otherName != null && list[i].getObjectName().equals(otherName)) {
                break;
            }

            if (list[i].triggerOrder > td.triggerOrder) {
                break;
            }
        }

        triggerLists[index] = (TriggerDef[]) ArrayUtil.toAdjustedArray(list, td, i, 1);
    }

    /**
     * Removes a trigger from the list of all triggers and from the list of its kind.
     */
    public void removeTrigger(TriggerDef td) {

        int i = ArrayUtil.find(triggerList, td);

        if (i >= 0) {
            triggerList = (TriggerDef[]) ArrayUtil.toAdjustedArray(triggerList, null, i, -1);
        }

        int          index = td.triggerType.ordinal();
        TriggerDef[] list  = triggerLists[index];

        i = ArrayUtil.find(list, td);

        if (i >= 0) {
            triggerLists[index] = (TriggerDef[]) ArrayUtil.toAdjustedArray(list, null, i, -1);
        }
    }

    /**
     * Sorts the triggers of each kind by their order and drops the empty places.
     */
    public void updateTriggersOrderAndRemoveNulls() {

        HsqlArrayList all = new HsqlArrayList();

        for (int i = 0; i < triggerList.length; i++) {
            if (triggerList[i] != null) {
                all.add(triggerList[i]);
            }
        }

        triggerList = new TriggerDef[all.size()];

        all.toArray(triggerList);

        for (int i = 0; i < triggerLists.length; i++) {
            List<TriggerDef> list = new ArrayList<>();

            for (TriggerDef td : triggerLists[i]) {
                if (td != null) {
                    list.add(td);
                }
            }

            list.sort((a, b) -> Integer.compare(a.triggerOrder, b.triggerOrder));

            triggerLists[i] = list.toArray(TriggerDef.emptyArray);
        }
    }

    /**
     * Adds the statements that create the triggers of the table, with their entries in the log
     * index of the store.
     */
    public void addTriggerSQL(List<String> list, DataspaceStore store) {

        for (int i = 0; i < triggerList.length; i++) {
            TriggerDef trigger = triggerList[i];
            String     sql     = trigger.getSQL();

            if (sql == null || sql.length() == 0) {
                continue;
            }

            list.add(sql);

            DataspaceStore.DDLRecordNode node = new DataspaceStore.DDLRecordNode();

            node.objectName  = trigger.getObjectName().getSchemaQualifiedStatementName();
            node.dataspaceId = trigger.getObjectName().schema.getId();
            node.objectId    = trigger.getObjectName().getId();
            node.type        = com.alvitra.ds.persist.LogRecordType.CREATE;

            store.logIndexBuilder.put(list.size() - 1, node);
        }
    }

    /**
     * Fires the row triggers of the given kind with the old and new values of the row. A
     * trigger that fires on any change, and one on an update of some columns, fires only when
     * the change is of its kind.
     */
    public void fireTriggers(Session session, Trigger.Type type, Object[] oldData,
                             Object[] newData, int[] changedCols) {

        TriggerDef[] list = triggerLists[type.ordinal()];

        for (int i = 0; i < list.length; i++) {
            TriggerDef td = list[i];

            if (td == null || !td.isEnabled()) {
                continue;
            }

            if (!td.isFiredBy(oldData, newData, changedCols)) {
                continue;
            }

            td.pushPair(session, oldData, newData);
        }
    }

    /**
     * Fires the statement triggers of the given kind once for the statement.
     */
    public void fireTriggers(Session session, Trigger.Type type, RowSetNavigator rowSet) {

        TriggerDef[] list = triggerLists[type.ordinal()];

        for (int i = 0; i < list.length; i++) {
            TriggerDef td = list[i];

            if (td != null && td.isEnabled()) {
                td.pushPair(session, null, null);
            }
        }
    }

    /**
     * Hands a change of the window of the collection to its window triggers.
     */
    public void fireWindowTriggers(Session session, Object oldData, Object newData) {

        TriggerDef[] list = triggerLists[Trigger.Type.WINDOW_CHANGE.ordinal()];

        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof WindowTriggerDefSQL) {
                ((WindowTriggerDefSQL) list[i]).processWindowChange(session, oldData, newData);
            }
        }
    }

    // ------------------------------------------------------------------ replication and text

    public ReplicationSource getReplicationSource() {
        return replicationSource;
    }

    public void setReplicationSource(ReplicationSource replicationSource) {
        this.replicationSource = replicationSource;
    }

    public void dropReplicationSource() {
        replicationSource = null;
    }

    /**
     * Whether the changes of the table go to an enabled replication source.
     */
    public boolean isReplicated() {
        return replicationSource != null && replicationSource.isEnabled();
    }

    /**
     * Returns the full text indexes over the table, or null when it has none.
     */
    public List<FullTextIndex> getFullTextIndexes() {
        return fullTextIndexes;
    }

    public synchronized void addFullTextIndex(FullTextIndex index) {

        List<FullTextIndex> list = fullTextIndexes == null ? new ArrayList<>()
                                                           : new ArrayList<>(fullTextIndexes);

        if (!list.contains(index)) {
            list.add(index);
        }

        fullTextIndexes = list;
    }

    public synchronized void removeFullTextIndex(FullTextIndex index) {

        if (fullTextIndexes == null) {
            return;
        }

        List<FullTextIndex> list = new ArrayList<>(fullTextIndexes);

        list.remove(index);

        fullTextIndexes = list.isEmpty() ? null
                                         : list;
    }

    public String toString() {
        return tableName.getSchemaQualifiedStatementName();
    }
}
