/*
 * Coordinates the full-text indexes of one dataspace store: it builds indexes, answers searches,
 * pushes a session's row changes into the affected indexes and marks indexes or collections as
 * needing resynchronization. createIndex registers each new index both in the manager's list and
 * on every table it covers, and later steps depend on both. Searches and findIndexColumn walk the
 * list, while commit and the suspect-state methods start from the session's row actions and reach
 * indexes through each table's getFullTextIndexes. The SYSLDEF description index is built lazily,
 * cached in a field and rebuilt on demand.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.persist.fulltext.lucene.LuceneDocumentIndex;
import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.lib.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FullTextManager {

    private DataspaceStore dataspaceStore;
    /**
     * Holds every index created through createIndex, in creation order, until dropIndex removes
     * it; search planning, findIndexColumn and closeAll iterate it.
     */
    private List<FullTextIndex> indexes = new ArrayList<FullTextIndex>();
    /**
     * Stays null until retrieveSysldefIndex first builds the index; after that the cached instance
     * is returned.
     */
    private FullTextIndex sysldefIndex;


    /**
     * Static, so it holds the directory of whichever manager was constructed last.
     */
    public static String FULL_TEXT_DIR;
    public static final String SYSLDEF_TEXT_INDEX_NAME = "SYSLDEF_TEXT_INDEX";

    /**
     * Ensures the fulltext directory exists under the dataspace location; Files.createDirectory
     * makes only the last segment, so any failure, including a missing parent, surfaces as a
     * DataspaceException.
     */
    public FullTextManager(DataspaceStore dataspaceStore) {
        this.dataspaceStore = dataspaceStore;
        FULL_TEXT_DIR = dataspaceStore.dataspaceLocation+File.separator+"fulltext";
        try {
            Path indexDir = Paths.get(FULL_TEXT_DIR);
            if (!Files.exists(indexDir)) {
                // full-text directory does not exist yet
                Files.createDirectory(indexDir);
            }
        } catch (Exception e) {
            throw new DataspaceException("Cannot create root full-text directory.", e);
        }
    }

    public FullTextIndex createIndex(Session session, NameManager.ObjectName indexName,
                                     Map<Table, List<IndexColumn>> tableColumnsMap,
                                     DocumentIndex.StoreType storeType, boolean noData,
                                     int commitTimeInterval, int changeBufferSize, boolean implicitCollection) {
        try {
            // Existing index data is reused as is; rows are loaded into the document index only
            // for a new index and only when noData is false.
            boolean materialize = !DocumentIndex.exists(indexName) && !noData;
            DocumentIndex documentIndex = new LuceneDocumentIndex(dataspaceStore, indexName, storeType);
            FullTextIndex index = new FullTextIndexImpl(dataspaceStore, indexName, tableColumnsMap, documentIndex,
                    commitTimeInterval, changeBufferSize, implicitCollection);
            if (materialize) {
                index.materialize(session);
            }
            // Attaching the index to each covered table is what lets getRowActions and
            // getTxCollections find it from a row action's table during commit.
            index.getTableIndexes().forEach(idx -> idx.getTable().addFullTextIndex(index));
            indexes.add(index);
            String initAt = documentIndex.getIndexPath() == null? "in memory" : "at "+ documentIndex.getIndexPath();
            Trace.logInfo(this,"Text index ("+documentIndex.getIndexFormat()+") initialized "+initAt);
            return index;
        } catch (Exception e) {
            throw new DataspaceException("Failed to initialize Document Index: " + indexName.name
                    +". Lucene error: "+e.getMessage(), e);
        }
    }

    /**
     * Plans which columns to query in each document index, runs each search and merges every
     * partial result into one DocumentResultSet.
     */
    public FullTextSearchResult search(FullTextQuery query, Session session) {
        final DocumentResultSet wholeResultSet = new DocumentResultSet();
        final Map<DocumentIndex, List<CollectionColumn>> indexColumns = indexColumnsMap(query, session);
        indexColumns.forEach((documentIndex, columnSchemas) -> {
            wholeResultSet.addResultSet(documentIndex.search(columnSchemas, query));
        });
        return new FullTextSearchResult(wholeResultSet, query, session);
    }


    /**
     * Maps each document index to the columns to search, in one of two modes. If the query names
     * tables, only indexes covering those tables contribute, using either the requested columns
     * with their operands or, when a table has no requested columns, all of that index's columns
     * for the table joined with OR. Otherwise each index in the session's current dataspace is
     * searched on all its columns with OR, limited to the query's index list when that list is
     * non-empty.
     */
    private Map<DocumentIndex, List<CollectionColumn>> indexColumnsMap(FullTextQuery query, Session session) {
        final Map<DocumentIndex, List<CollectionColumn>> indexMap = new HashMap<>();
        if (!query.getTableColumnsMap().isEmpty()) {
            //search within options- columns
            for (FullTextIndex index: this.indexes) {
                query.getTableColumnsMap().forEach((table, columns) -> {
                    DocumentIndex docIndex = index.getDocumentIndex();
                    if (!columns.keySet().isEmpty()) {
                        for (IndexColumn iCol: columns.keySet()) {
                            // A requested column that this index does not cover is skipped, so an
                            // index contributes only the columns it actually holds.
                            final ColumnSchema foundColumn = index.getColumn(table, iCol.getIndex());
                            if (foundColumn == null) {
                                continue;
                            }
                            if (!indexMap.containsKey(docIndex)) {
                                indexMap.put(docIndex, new ArrayList<>());
                            }

                            indexMap.get(docIndex).add(new CollectionColumn(columns.get(iCol), iCol));
                        }
                    } else {
                        //get all index columns and merge them all using OR
                        final List<IndexColumn> foundColumns = index.getIndexColumns(table);
                        if (foundColumns.isEmpty()) {
                            // Inside the lambda this return only skips the current table for this
                            // index; the loops over other tables and indexes continue.
                            return;
                        }
                        if (!indexMap.containsKey(docIndex)) {
                            indexMap.put(docIndex, new ArrayList<>());
                        }
                        indexMap.get(docIndex).addAll(foundColumns.stream()
                                .map(col -> new CollectionColumn(CollectionColumn.ColumnOperand.OR, col))
                                .collect(Collectors.toList()));
                    }
                });
            }
        } else {
            // search within indexes
            final List<FullTextIndex> searchIndexList = query.getIndexList();
            for (FullTextIndex index : this.indexes) {
                // Indexes from other dataspaces never take part in an index-list search, even when
                // named in the query's list.
                if (!index.getObjectName().schema.equals(session.currentDataspace)) {
                    continue;
                }
                // An empty index list means every index of the current dataspace; for example,
                // with two local indexes and a list naming one, only that one is searched.
                if (searchIndexList.isEmpty() || searchIndexList.contains(index)) {
                    final DocumentIndex docIndex = index.getDocumentIndex();
                    final List<CollectionColumn> colColumns = index.getIndexColumns().stream()
                            .map(iCol -> new CollectionColumn(CollectionColumn.ColumnOperand.OR, iCol))
                            .collect(Collectors.toList());
                    indexMap.put(docIndex, colColumns);
                }
            }
        }
        return indexMap;
    }

    public void dropIndex(FullTextIndex index) {
        index.remove();
        this.indexes.remove(index);
    }

    /**
     * Groups the session's pending row actions by full-text index and hands each index its own
     * list; with no indexes or no row actions nothing happens.
     */
    public void commit(Session session) throws Exception {
        if (indexes.isEmpty()) {
            return;
        }
        Map<FullTextIndex, List<RowAction>> rowActionMap = getRowActions(session);
        if (rowActionMap == null) {
            return;
        }
        for (FullTextIndex fti: rowActionMap.keySet()) {
            fti.processRowActions(session, rowActionMap.get(fti));
        }
    }

    /**
     * Returns null when the session has no row actions, or otherwise a map from each index to the
     * actions on its tables, each list in the session's original order.
     */
    private Map<FullTextIndex, List<RowAction>> getRowActions(Session session) {
        final int limit = session.rowActionList.size();
        if (limit == 0) {
            return null;
        }
        Map<FullTextIndex, List<RowAction>> res = new HashMap<>();
        final Object[] list = session.rowActionList.getArray();
        // Only the first size() entries of the backing array are read, since the array can be
        // longer than the list.
        for (int i = 0; i < limit; i++) {
            final RowAction action = (RowAction) list[i];
            if (action == null || !(action.table instanceof Table)) {
                continue;
            }
            final List<FullTextIndex> ftis;
            if ((ftis = ((Table) action.table).getFullTextIndexes()) != null) {
                // An action on a table with several full-text indexes is added to the list of each
                // of them.
                for (FullTextIndex fti: ftis) {
                    if (!res.containsKey(fti)) {
                        res.put(fti, new LinkedList<>());
                    }
                    res.get(fti).add(action);
                }
            }
        }
        return res;
    }

    public void rollback(Session session) {
        if (indexes.isEmpty()) {
            return;
        }
    }

    /**
     * Builds the SYSLDEF description index on first call and caches it; it is persistent, uses -1
     * for both commit interval and buffer size, and is materialized only if its folder does not
     * exist yet.
     */
    public FullTextIndex retrieveSysldefIndex(Session sdsSession) {
        if (sysldefIndex != null) {
            return sysldefIndex;
        }
        final int DESCRIPTION_COLUMN_IDX = 4;
        final Table sysldefTable = (Table) sdsSession.dataspaceStore.schemaManager.findSchemaObject("SYSLDEF", "SDS", 3);
        final Map<Table, List<IndexColumn>> columnsMap = new HashMap<>();
        // The transform collapses doubled single quotes before indexing, so stored text it''s is
        // indexed as it's.
        final IndexColumn tColumn = new IndexColumn(sysldefTable, DESCRIPTION_COLUMN_IDX, s -> s.replace("''", "'"));
        columnsMap.put(sysldefTable, Arrays.asList(tColumn));
        //create index on sysldef.description column
        final NameManager.ObjectName indexName = sdsSession.dataspaceStore
                .nameManager.newObjectName(FullTextManager.SYSLDEF_TEXT_INDEX_NAME, false, 38);
        indexName.setSchemaIfNull(sdsSession.getCurrentDataspaceName());
        // Goes through the store's own FullTextManager, so the index is registered in that
        // manager's list and on the SYSLDEF table.
        sysldefIndex = sdsSession.dataspaceStore.getFullTextManager().createIndex(
                sdsSession, indexName, columnsMap,
                DocumentIndex.StoreType.PERSISTENT, false, -1, -1, false);
        return sysldefIndex;
    }

    /**
     * Removes the SYSLDEF index folder, building the same schema-qualified name that
     * retrieveSysldefIndex uses.
     */
    public void deleteSysldefFolder(Session sdsSession) throws IOException {
        NameManager.ObjectName indexName = sdsSession.dataspaceStore.nameManager.newObjectName(SYSLDEF_TEXT_INDEX_NAME, false, 38);
        indexName.setSchemaIfNull(sdsSession.getCurrentDataspaceName());
        LuceneDocumentIndex.removeIndexFolder(indexName);
    }

    public FullTextIndex getSysldefIndex() {
        return sysldefIndex;
    }

    /**
     * Reindexes the SYSLDEF index; if anything fails, the index folder is deleted (ignoring delete
     * errors) and the fetch and reindex are tried once more, with a second failure propagating to
     * the caller.
     */
    public void reindexSysldefIndex(Session sdsSession) throws Exception {
        try {
            final FullTextIndex index = retrieveSysldefIndex(sdsSession);
            index.reindex(sdsSession);
        } catch (Exception e) {
            try {
                deleteSysldefFolder(sdsSession);
            } catch (Exception e1) {

            }
            final FullTextIndex index = retrieveSysldefIndex(sdsSession);
            index.reindex(sdsSession);
        }
    }

    /**
     * Reports whether the text.engine.tx.sync.enable property is set to true.
     */
    public boolean txSyncEnable() {
        return dataspaceStore.getProperties().isPropertyTrue("text.engine.tx.sync.enable");
    }

    /**
     * For each collection whose table has full-text indexes and was changed in this session, marks
     * the collection suspect under a separate key per index.
     */
    public void setTxCollectionSuspectState(Session session) {
        final Map<AbstractCollection, List<FullTextIndex>> collectionMap = getTxCollections(session);
        if (collectionMap == null) {
            return;
        }
        for (AbstractCollection collection : collectionMap.keySet()) {
            for (FullTextIndex index: collectionMap.get(collection)) {
                collection.getStateHolder().setSuspectState(
                        DataspaceStateHolder.textIndex(index.getObjectName()),
                        "The full-text index needs to be synchronized");
            }
        }
    }

    /**
     * Marks each full-text index touched by this session as invalid and records the same message
     * as its last error.
     */
    public void setTxTextIndexSuspectState(Session session) {
        final Map<AbstractCollection, List<FullTextIndex>> collectionMap = getTxCollections(session);
        if (collectionMap == null) {
            return;
        }
        for (AbstractCollection collection : collectionMap.keySet()) {
            for (FullTextIndex index: collectionMap.get(collection)) {
                index.getStateHolder().setSuspectState(DataspaceStateHolder.invalid,
                        "The full-text index needs to be synchronized");
                index.getStateHolder().setLastError("The full-text index needs to be synchronized");
            }
        }
    }

    /**
     * Maps each collection changed in the session to its table's full-text indexes; returns null
     * when there are no row actions.
     */
    private Map<AbstractCollection, List<FullTextIndex>> getTxCollections(Session session) {
        final int limit = session.rowActionList.size();
        if (limit == 0) {
            return null;
        }
        Map<AbstractCollection, List<FullTextIndex>> collectionMap = new HashMap<>();
        final Object[] list = session.rowActionList.getArray();
        for (int i = 0; i < limit; i++) {
            final RowAction action = (RowAction) list[i];
            if (!(action.table instanceof Table)) {
                continue;
            }
            try {
                final Table table = (Table) action.table;
                if (table.getFullTextIndexes() != null) {
                    final AbstractCollection collection = (AbstractCollection)dataspaceStore
                            .schemaManager.getCollection(session , table.getObjectName().name, table.getSchemaName().name);
                    // Several actions on one table resolve to the same collection, so the repeated
                    // put just stores the same index list again.
                    collectionMap.put(collection, table.getFullTextIndexes());
                }
            } catch (Exception e) {
                continue;
            }

        }
        return collectionMap;
    }

    /**
     * Serializes the session's changes as pairs of table name and row data for logging; returns
     * null when nothing qualifies or any step throws.
     */
    public String getRowActionListToLog(Session session) {
        try {
            final int limit = session.rowActionList.size();
            if (limit == 0) {
                return null;
            }
            List<Pair<String, Object[]>> logList = new ArrayList<>();
            final Object[] list = session.rowActionList.getArray();
            for (int i = 0; i < limit; i++) {
                final RowAction action = (RowAction) list[i];
                // Actions without a memory row carry no data to log and are left out.
                if (!(action.table instanceof Table) || action.memoryRow == null) {
                    continue;
                }
                final Table table = (Table) action.table;
                logList.add(new Pair<>(table.getObjectName().name, action.memoryRow.getData()));
            }
            if (logList.isEmpty()) {
                return null;
            }
            return FullTextUtils.serialize(logList);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first index column whose full path matches, checking indexes in creation order,
     * or null if no index on the table has it.
     */
    public IndexColumn findIndexColumn(Table baseTable, String path) {
        for (FullTextIndex idx: indexes) {
            FullTextTableIndex tIdx = idx.getTableIndex(baseTable);
            if (tIdx == null) {
                continue;
            }
            for (IndexColumn iCol: tIdx.getIndexColumns()) {
                if (iCol.getFullPath().equals(path)) {
                    return iCol;
                }
            }
        }
        return null;
    }

    /**
     * Closes every index but keeps them listed, so they remain reachable through the manager
     * afterwards.
     */
    public void closeAll() {
        for (FullTextIndex index: indexes) {
            index.close();
        }
    }
}
