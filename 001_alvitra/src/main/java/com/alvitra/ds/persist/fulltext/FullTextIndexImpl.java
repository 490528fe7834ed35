/*
 * Keeps one full-text index that spans one or more tables and hands the actual document storage to
 * a DocumentIndex. The constructor builds a FullTextTableIndex for each table, marks the index
 * online and starts a background thread. That thread calls commit() at a fixed interval for as
 * long as isStarted stays true. Row changes reach the index through insert, delete, update and
 * processRowActions, and each change counts toward a buffer that forces an early commit when it
 * fills. materialize and reindex scan the rows already in the tables and report progress as SL
 * messages. close and remove clear isStarted, and that ends the committer loop.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.io.rowio.RowOutputBinaryEncode;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.fspace.directory.DirectoryTableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.VirtualTable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.CharacterType;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.utils.parser.ParseProcessor;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractOperation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

public class FullTextIndexImpl implements FullTextIndex {

    /**
     * Counts changes, not bytes: when the counter goes past this many, checkBatchAutoCommit
     * commits early.
     */
    public static int DEFAULT_MAX_CHANGE_BUFFER_SIZE = 1000;
    /**
     * The value is in seconds, because the committer multiplies it by 1000 before it sleeps.
     */
    public static int DEFAULT_COMMIT_TIME_INTERVAL = 60;

    protected NameManager.ObjectName objectName;
    /**
     * A LinkedHashMap keeps the tables in the order they were added, so getTableIndexes, getSQL,
     * getColumnDescription and getIndexColumns all list tables in that order.
     */
    protected Map<Table, FullTextTableIndex> tableIndexes = new LinkedHashMap<>();
    protected DocumentIndex documentIndex;
    /**
     * The committer thread reads this flag on every pass of its loop. remove and close set it to
     * false to stop the loop.
     */
    private boolean isStarted = true;
    private int maxChangeBufferSize = DEFAULT_MAX_CHANGE_BUFFER_SIZE;
    private int commitTimeInterval = DEFAULT_COMMIT_TIME_INTERVAL;

    private boolean explicitCollection;

    /**
     * Counts changes since the last commit forced by the buffer. Commits run by the timer thread
     * do not reset it.
     */
    private AtomicInteger changeBufferSize = new AtomicInteger();

    private DataspaceStore dataspaceStore;
    protected DataspaceStateHolder stateHolder = new DataspaceStateHolder();

    public FullTextIndexImpl(DataspaceStore dataspaceStore, NameManager.ObjectName objectName,
            Map<Table, List<IndexColumn>> tableColumnsMap, DocumentIndex documentIndex, int commitTimeInterval, int changeBufferSize, boolean explicitCollection) {
        // A zero or negative argument keeps the default. For example, commitTimeInterval 0 leaves
        // the interval at 60 seconds.
        if (commitTimeInterval > 0) {
            this.commitTimeInterval = commitTimeInterval;
        }
        if (changeBufferSize > 0) {
            this.maxChangeBufferSize = changeBufferSize;
        }
        this.objectName = objectName;
        this.documentIndex = documentIndex;
        tableColumnsMap.forEach(this::addTableIndex);
        stateHolder.setState(DataspaceStoreState.ONLINE);
        this.dataspaceStore = dataspaceStore;
        this.explicitCollection = explicitCollection;
        // Runs last, after every field the committer thread uses has been assigned.
        registerCommitter();
    }

    // with no columns given, all character, flob and other typed columns of the table are indexed
    public void addTableIndex(Table table, List<IndexColumn> columns) {
        // With no columns given, the table must have at least one matching column, otherwise
        // creating the index fails with an exception.
        if (columns.isEmpty()) {
            List<Integer> columnIndexes = new LinkedList<>();
            for(int i = 0; i < table.getColumnCount(); i++) {
                ColumnSchema column = table.getColumn(i);
                Type type = column.getDataType();
                if ((type instanceof CharacterType) || (type instanceof FlobType) || (type instanceof OtherType)) {
                    columnIndexes.add(i);
                }
            }
            if(columnIndexes.isEmpty()) {
                throw new DataspaceException("There are no fields with either Character Type or Flob Yype");
            }
            columns = columnIndexes
                    .stream()
                    .map(idx -> new IndexColumn(table, idx)).collect(Collectors.toList());
        }
        // A table already present is replaced by the new table index, not merged with it.
        tableIndexes.put(table, new FullTextTableIndex(table, columns));
    }

    public int getObjectType() {
        return 38;
    }

    public NameManager.ObjectName getObjectName() {
        return objectName;
    }

    public NameManager.ObjectName getSchemaName() {
        return objectName.schema;
    }

    public NameManager.ObjectName getCatalogName() {
        // The catalog is taken as the schema of this object's schema.
        return objectName.schema.schema;
    }

    public Grantee getOwner() {
        return objectName.schema.owner;
    }

    /**
     * Collects the object name of each indexed table.
     */
    public OrderedHashSet getReferences() {
        OrderedHashSet hs = new OrderedHashSet();
        if (tableIndexes != null) {
            for (Table tbl : tableIndexes.keySet()) {
                hs.add(tbl.getObjectName());
            }
        }
        return hs;
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    public void compile(Session session, SchemaObject parentObject) {
    }

    public long getChangeTimestamp() {
        return 0;
    }

    public DocumentIndex getDocumentIndex() {
        return documentIndex;
    }

    public void insert(Session session, Object[] newData, Table table) throws Exception {
        // The change is counted before it is handed on, so a forced commit runs before this row
        // reaches the document index.
        checkBatchAutoCommit();
        documentIndex.insert(session, newData, table, this);
    }

    /**
     * Each record goes through insert() one at a time, so a large batch can trigger several buffer
     * commits along the way.
     */
    public void batchInsert(Session session, List<Object[]> newData, Table table) throws Exception {
        // all inside one session
        for (Object[] record: newData) {
            insert(session, record, table);
        }
    }

    public void delete(Session session, Object[] oldData, Table table) throws Exception {
        checkBatchAutoCommit();
        documentIndex.delete(oldData, table, this);
    }

    public void update(Session session, Object[] oldData, Object[] newData, Table table) throws Exception {
        checkBatchAutoCommit();
        documentIndex.update(session, oldData, newData, table, this);
    }

    /**
     * addAndGet makes the counter safe to increment from several sessions at once. With the
     * default of 1000 and a counter starting at 0, a run of 2500 changes commits just before the
     * 1001st change and again before the 2002nd, because the counter is set back to 0 after each
     * commit.
     */
    private void checkBatchAutoCommit() {
        if (changeBufferSize.addAndGet(1) > maxChangeBufferSize) {
            commit();
            changeBufferSize.set(0);
        }
    }

    public List<FullTextTableIndex> getTableIndexes() {
        return new ArrayList<>(tableIndexes.values());
    }

    public FullTextTableIndex getTableIndex(Table table) {
        return tableIndexes.get(table);
    }

    public void materialize(Session session) throws Exception {
        try {
            // If any table fails, the document index is released and the error is rethrown wrapped
            // in a DataspaceException. The finally block still clears the status message.
            indexExistingRows(session);
        } catch (Exception e) {
            documentIndex.release();
            throw new DataspaceException(e);
        } finally {
            // empty status message
            raiseMessage(null, false, session);
        }
    }

    public void raiseMessage(String message, boolean error, Session session) throws FabricException {
        // The SLMessage success flag is the inverse of error.
        SLMessage slm = new SLMessage(message, !error, session.getComponentName(), session.getSLSessionName());
        AbstractOperation.raiseSLMessage(slm);
    }

    private void indexExistingRows(Session session) {
        RowOutputInterface rowOut = new RowOutputBinaryEncode(session.dataspaceStore.dataspaceLogger.getCrypto(), 256, 8);
        tableIndexes.forEach((Table table, FullTextTableIndex tableIndex) -> {
            Table baseTable = table.getBaseTable();
            RowIterator iter = table.rowIterator(session);
            long tblSampleCount = baseTable.getSampleCount();
            // A progress message goes out every 2950 rows, as a percentage of the base table's
            // sample count. For example, with a sample count of 11800, row 5900 reports 50.00%.
            // The sample count is an estimate, so the figure can pass 100.
            int step = 2950; //present progress at 2950 rows
            int cnt = 0;
            try {
                raiseMessage("Table '" + table.getObjectName().name + "'\n", false,
                        session);
                // For directory collections, rows are read with a SELECT instead of the row
                // iterator. The file name is taken from the first primary-key column and joined to
                // the directory path. When the "Data" column is indexed and the entry is a regular
                // file larger than zero bytes, the file's parsed text replaces the Data value
                // before the row is inserted.
                if (baseTable instanceof VirtualTable &&
                        ((VirtualTable) baseTable).helper instanceof DirectoryTableCollection) {
                    DirectoryTableCollection dirTable = (DirectoryTableCollection) ((VirtualTable) baseTable).helper;
                    String path = dirTable.getPath();
                    Result res = session.executeDirectStatement("select * from " + table.getObjectName().statementName);
                    RowSetNavigator rowSet = res.getNavigator();
                    int dataColIdx = table.getColumnIndex("Data");
                    boolean containsDataField = tableIndex.containsColumnIndex(dataColIdx);
                    int nameColIdx = table.getPrimaryKey()[0];
                    while (rowSet.next()) {
                        Object[] data = (Object[]) rowSet.getCurrent();
                        String filePath = FilenameUtils.concat(path, (String) data[nameColIdx]);
                        FileInfo fileInfo = dirTable.getFileSystem(session).getInfo(filePath);
                        // Directories and empty files keep their Data value from the query.
                        if (containsDataField && (fileInfo.isDirectory() == false) && (fileInfo.getSize() > 0)) {
                            try (InputStream is = dirTable.getFileSystem(session).open(filePath)) {
                                data[dataColIdx] = ParseProcessor.getText(is);
                            }
                        }
                        insert(session, data, table);
                    }
                } else {
                    while (iter.hasNext()) {
                        cnt++;
                        Row row = iter.getNextRow();
                        // A null row ends the scan of this table early.
                        if (row == null) {
                            break;
                        }
                        rowOut.reset();
                        rowOut.writeData(row, baseTable.getBaseTable().colTypes);
                        Object[] data = (Object[]) row.getData();
                        insert(session, data, table);
                        if (cnt % step == 0) { // 2950 rows
                            raiseMessage("...Indexing " + String.format("%.2f", (cnt * 100f / tblSampleCount)) + "%\n", false,
                                    session);
                        }
                    }
                }
                // Sent after each table finishes, whatever percentage was last reported.
                raiseMessage("...Indexing 100.00%\n", false, session);
            } catch (Exception e) {
                Trace.logException(this, e, true);
                throw new DataspaceException("Error while indexing existing table rows: '" + table.getObjectName().name + "'");
            }
        });
    }

    public void reindex(Session session) throws Exception {
        // Deletes and commits everything first, so the rescan does not add duplicate documents for
        // rows indexed before.
        deleteAll(session);
        indexExistingRows(session);
    }

    public void remove() {
        try {
            // Detaches this index from each table before deleting the on-disk directory. Any
            // failure is rethrown as a DataspaceException.
            tableIndexes.forEach((table, tableIndexes) -> {
                table.removeFullTextIndex(this);
            });
            documentIndex.removeDirectory();
            isStarted = false;
        } catch (Exception e) {
            throw new DataspaceException(e);
        }
    }

    public String getColumnDescription() {
        // Builds entries of the table name followed directly by its column list from
        // getColumnListSQL, joined with ", ".
        List<String> tableColumns = new ArrayList<>();
        for (FullTextTableIndex tableIndex : getTableIndexes()) {
            StringBuilder sb = new StringBuilder();
            sb.append(tableIndex.getTable().getObjectName().name);
            sb.append(tableIndex.getColumnListSQL());
            tableColumns.add(sb.toString());
        }
        return String.join(", ", tableColumns);
    }

    public void addSpecificProperties(Result result) {
        documentIndex.addSpecificProperties(result);
    }

    public Result getTupleStatistics() {
        return documentIndex.getTupleStatistics();
    }

    public String[] getListPropertyValues() throws Exception {
        // Returns a one-element array whose element is null.
        return new String[1];
    }

    private void deleteAll(Session session) throws Exception {
        documentIndex.deleteAll();
        commit();
    }

    public void deleteAllTable(Table table) throws Exception {
        documentIndex.deleteAll(table);
    }

    public String getSQL() {
        return getSQL(getObjectName().getSchemaQualifiedStatementName());
    }

    public String getSQLInSchema(String schemaName) {
        return getSQL(getObjectName().getSchemaQualifiedStatementName(schemaName), schemaName);
    }

    public String getSQL(String name) {
        return getSQL(name, null);
    }

    public String getSQL(String name, String schemaName) {
        // Produces "CREATE TEXT INDEX <name> ON <table><columns>". Further tables are appended
        // after a comma with no space, for example "...ON s.t1<cols>,s.t2<cols>".
        // getTableIndexes() builds a fresh copy of the list on each call in this loop.
        StringBuffer sb = new StringBuffer(64);
        sb.append("CREATE").append(' ');
        sb.append("TEXT").append(' ');
        sb.append("INDEX").append(' ');
        sb.append(name);
        sb.append(' ').append("ON").append(' ');
        for (int i = 0; i < getTableIndexes().size(); i++) {
            FullTextTableIndex tableIndex = getTableIndexes().get(i);
            if (i != 0) {
                sb.append(",");
            }
            // the tables are named in the dataspace of the index, or in the given one
            NameManager.ObjectName tableName = tableIndex.getTable().getObjectName();
            sb.append(schemaName == null ? tableName.getSchemaQualifiedStatementName()
                                         : tableName.getSchemaQualifiedStatementName(schemaName));
            sb.append(tableIndex.getColumnListSQL());
        }
        return sb.toString();
    }

    @Override
    public Set<ColumnSchema> getColumns(Table table, int[] filterColumns) {
        // An unknown table gives an empty set.
        Set<ColumnSchema> columnSchemas = new HashSet<>();
        if (!tableIndexes.containsKey(table)) {
            return columnSchemas;
        }
        int[] columns = tableIndexes.get(table).getColumnIndexes();
        // With a filter, each filtered column must be indexed, or the call throws. For example, if
        // columns {1, 3} are indexed, a filter of {3} returns column 3 and a filter of {2} throws.
        // A null filter returns all indexed columns of the table.
        if (filterColumns != null) {
            List<Integer> columnList = Arrays.stream(columns).boxed().collect(Collectors.toList());
            for (int filterColumnIdx: filterColumns) {
                if(!columnList.contains(filterColumnIdx)) {
                    throw new DataspaceException("Column " + table.getObjectName().name + "." +
                            table.getColumn(filterColumnIdx).getNameString() + " not found in indexes");
                }
                columnSchemas.add(table.getColumn(filterColumnIdx));
            }
        } else  {
            for (int idx: columns) {
                columnSchemas.add(table.getColumn(idx));
            }
        }

        return columnSchemas;
    }

    @Override
    public List<IndexColumn> getIndexColumns(Table table) {
        List<IndexColumn> iCols = new LinkedList<>();
        // An unknown table gets a new empty list. A known table returns the list held by its table
        // index.
        if (!tableIndexes.containsKey(table)) {
            return iCols;
        }
        return tableIndexes.get(table).getIndexColumns();
    }

    @Override
    public ColumnSchema getColumn(Table table, int column) {
        // Returns null only for a table that is not indexed. For an indexed table whose column is
        // not in the index, getColumns throws instead.
        Set<ColumnSchema> res = getColumns(table, new int[]{column});
        if (!res.isEmpty()) {
            return res.iterator().next();
        }
        return null;
    }

    @Override
    public List<IndexColumn> getIndexColumns() {
        List<IndexColumn> columns = new LinkedList<>();
        // Flattens the columns of every table into one list, in table order.
        tableIndexes.forEach((table, tableIndex) -> {
            for (IndexColumn tColumn: tableIndex.getIndexColumns()) {
                columns.add(tColumn);
            }
        });
        return columns;
    }

    @Override
    public void commit() {
        try {
            // Any failure from the document index is wrapped in a DataspaceException. Because that
            // exception is unchecked, it also escapes from the callers of commit: the buffer
            // check, deleteAll, close and the committer loop.
            documentIndex.commit();
        } catch (Exception e) {
            throw new DataspaceException("Full text commit failed", e);
        }
    }

    @Override
    public void rollback(Session session) {

    }

    public DataspaceStateHolder getStateHolder() {
        return stateHolder;
    }

    public DataspaceStateHolder aggregateStateHolder() {
        // A suspect state on this object wins straight away. Otherwise the result reflects the
        // tables' collections.
        if (getStateHolder().isSuspectState()) {
            return getStateHolder();
        }
        boolean isOnline = true;
        for (Table table : tableIndexes.keySet()) {
            NameManager.ObjectName tableObj = table.getObjectName();
            // Each table is looked up by name and schema with object type 4. A lookup that returns
            // null is skipped, so only collections that are found can make the result suspect.
            AbstractCollection collection = (AbstractCollection)dataspaceStore.schemaManager.findSchemaObject(
                    tableObj.name, tableObj.schema.name, 4);
            if (collection != null && collection.aggregateStateHolder().isSuspectState()) {
                isOnline = false;
                break;
            }
        }
        // Returns a new holder and leaves this object's own state unchanged.
        return new DataspaceStateHolder(isOnline ? DataspaceStoreState.ONLINE :  DataspaceStoreState.SUSPECT);
    }

    public void processRowActions(Session session, List<RowAction> rowActions) throws Exception {
        for (RowAction act : rowActions) {
            Object[] dt = act.memoryRow.getData();
            Table tbl = (Table)act.table;
            int type = act.getType();
            // Type 1 actions are inserted, except on directory collections. Type 2 actions are
            // deleted. Any other type is ignored.
            if (type == 1) {
                if (tbl instanceof VirtualTable &&
                    ((VirtualTable) tbl).helper instanceof DirectoryTableCollection) {
                    // ignore inserts into directory collections
                } else {
                    insert(session, dt, tbl);
                }
            } else if (type == 2) {
                delete(session, dt, tbl);
            }
        }
    }

    private void registerCommitter() {
        // Commits first, then sleeps commitTimeInterval seconds. For example, 60 gives 60000 ms.
        // An interrupt is logged and the loop carries on. The flag is only checked after each
        // sleep, so the thread can run up to one interval after it is stopped, but it does not
        // commit again once it sees the flag cleared.
        FabricThreadManager.getInstance().createThread("FSYS:FullTextManager.Committer", "", () ->
        {
            while (isStarted) {
                try {
                    commit();
                    Thread.sleep(commitTimeInterval * 1000);
                } catch (InterruptedException e) {
                    Trace.logException(this, e, true);
                }
            }
        }).start();
    }

    public boolean isExplicitCollection() {
        return explicitCollection;
    }

    public Date getCreatedDate() {
        return documentIndex.getCreatedDate();
    }

    public Date getModifiedDate() {
        return documentIndex.getModifiedDate();
    }

    public void close() {
        // Clears the flag first so the committer does not start another pass. The final commit
        // then runs before the document index is closed.
        this.isStarted = false;
        commit();
        documentIndex.close();
    }

}
