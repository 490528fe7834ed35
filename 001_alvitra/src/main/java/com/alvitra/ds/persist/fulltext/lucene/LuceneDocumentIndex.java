package com.alvitra.ds.persist.fulltext.lucene;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.persist.fulltext.CollectionColumn;
import com.alvitra.ds.persist.fulltext.DocumentIndex;
import com.alvitra.ds.persist.fulltext.DocumentResultSet;
import com.alvitra.ds.persist.fulltext.FullTextIndex;
import com.alvitra.ds.persist.fulltext.FullTextManager;
import com.alvitra.ds.persist.fulltext.FullTextQuery;
import com.alvitra.ds.persist.fulltext.FullTextTableIndex;
import com.alvitra.ds.persist.fulltext.FullTextUtils;
import com.alvitra.ds.persist.fulltext.IndexColumn;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FlobDataID;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.parser.ParseProcessor;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A full-text index kept by Lucene, in the directory FULL_TEXT_DIR/dataspace/index or in memory.
 * Each indexed row is a document with its table, the serialized list of its primary key values
 * and one text field for each indexed column, named by the full path of the column.
 */
public class LuceneDocumentIndex implements DocumentIndex {

    private static final String FIELD_TABLE = "_table";
    private static final String FIELD_UID   = "_uid";
    private static final String FIELD_PK    = "_pk";
    private static final String CREATED     = "created";
    private static final String MODIFIED    = "modified";
    private static final int    FRAGMENT_CONTEXT = 40;

    private final NameManager.ObjectName indexName;
    private final Path                   indexPath;
    private final Analyzer               analyzer = new StandardAnalyzer();
    private Directory                    directory;
    private IndexWriter                  writer;
    private long                         created;
    private long                         modified;

    /**
     * @param store the dataspace store of the index, whose files are under FULL_TEXT_DIR
     */
    public LuceneDocumentIndex(DataspaceStore store, NameManager.ObjectName indexName,
                               StoreType storeType) {

        this.indexName = indexName;
        this.indexPath = storeType == StoreType.PERSISTENT ? getIndexFolder(indexName)
                                                           : null;

        try {
            if (indexPath != null) {
                Files.createDirectories(indexPath);

                directory = FSDirectory.open(indexPath);
            } else {
                directory = new ByteBuffersDirectory();
            }

            openWriter();
        } catch (IOException e) {
            throw new DataspaceException("Cannot open the full-text index "
                                         + indexName.getSchemaQualifiedStatementName() + ": "
                                         + e.getMessage(), e);
        }
    }

    private static Path getIndexFolder(NameManager.ObjectName indexName) {
        return Paths.get(FullTextManager.FULL_TEXT_DIR, indexName.schema.getNameString(),
                         indexName.getNameString());
    }

    /**
     * Deletes the directory of the index.
     */
    public static void removeIndexFolder(NameManager.ObjectName indexName) throws IOException {
        deleteRecursively(getIndexFolder(indexName).toFile());
    }

    private static void deleteRecursively(File file) throws IOException {

        if (!file.exists()) {
            return;
        }

        File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }

        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    private void openWriter() throws IOException {

        IndexWriterConfig config = new IndexWriterConfig(analyzer);

        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

        writer   = new IndexWriter(directory, config);
        created  = System.currentTimeMillis();
        modified = created;

        if (DirectoryReader.indexExists(directory)) {
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                Map<String, String> data = reader.getIndexCommit().getUserData();

                created  = parseTime(data.get(CREATED), created);
                modified = parseTime(data.get(MODIFIED), created);
            }
        }
    }

    private static long parseTime(String value, long defaultValue) {

        if (value == null) {
            return defaultValue;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private IndexWriter getWriter() throws IOException {

        if (writer == null || !writer.isOpen()) {
            openWriter();
        }

        return writer;
    }

    /**
     * The primary key values of the row, in the order of the key.
     */
    private static List<Object> getPk(Object[] data, Table table) {

        List<Object> pk = new LinkedList<>();

        for (int i : table.getPrimaryKey()) {
            pk.add(data[i]);
        }

        return pk;
    }

    private static String getUid(Table table, String pkString) {
        return table.getObjectName().name + '\u0000' + pkString;
    }

    /**
     * The text of the value of an indexed column: strings as they are, files by their content,
     * objects by the value at the path of the column, or serialized.
     */
    private List<String> getTexts(Session session, IndexColumn column,
                                  Object value) throws Exception {

        List<String> texts = new ArrayList<>();

        if (value == null) {
            return texts;
        }

        if (value instanceof FlobDataID && session != null) {
            String path = FullTextUtils.getFlobPath(session, (FlobDataID) value);

            try (InputStream in = Files.newInputStream(Paths.get(path))) {
                texts.add(ParseProcessor.getText(in));
            }

            return texts;
        }

        if (value instanceof OtherTypeWrapper) {
            value = ((OtherTypeWrapper) value).getObject();

            if (column.getSpath() != null && session != null) {
                value = session.sessionContext.sdrManager.getValueAtPath(column.getSpath(),
                        value);
            }
        }

        if (value == null) {
            return texts;
        }

        if (column.getValueExtractor() != null) {
            texts.addAll(column.getValueExtractor().apply(value));
        } else if (value instanceof String) {
            texts.add((String) value);
        } else if (value instanceof Number || value instanceof Boolean) {
            texts.add(value.toString());
        } else {
            texts.add(FullTextUtils.serialize(value));
        }

        if (column.getFilter() != null) {
            texts.replaceAll(text -> column.getFilter().apply(text));
        }

        return texts;
    }

    private Document makeDocument(Session session, Object[] data, Table table,
                                  FullTextIndex ftIndex, String pkString) throws Exception {

        Document doc = new Document();

        doc.add(new StringField(FIELD_TABLE, table.getObjectName().name, Field.Store.YES));
        doc.add(new StringField(FIELD_UID, getUid(table, pkString), Field.Store.NO));
        doc.add(new StoredField(FIELD_PK, pkString));

        FullTextTableIndex tableIndex = ftIndex.getTableIndex(table);

        if (tableIndex != null) {
            for (IndexColumn column : tableIndex.getIndexColumns()) {
                for (String text : getTexts(session, column, data[column.getIndex()])) {
                    doc.add(new TextField(column.getFullPath(), text, Field.Store.YES));
                }
            }
        }

        return doc;
    }

    public void insert(Session s, Object[] values, Table table,
                       FullTextIndex ftIndex) throws Exception {

        String pkString = FullTextUtils.serialize(getPk(values, table));

        getWriter().updateDocument(new Term(FIELD_UID, getUid(table, pkString)),
                                   makeDocument(s, values, table, ftIndex, pkString));
    }

    public void delete(Object[] oldValues, Table table, FullTextIndex ftIndex) throws Exception {

        String pkString = FullTextUtils.serialize(getPk(oldValues, table));

        getWriter().deleteDocuments(new Term(FIELD_UID, getUid(table, pkString)));
    }

    public void update(Session s, Object[] oldValues, Object[] newValues, Table table,
                       FullTextIndex ftIndex) throws Exception {

        delete(oldValues, table, ftIndex);
        insert(s, newValues, table, ftIndex);
    }

    public void batchInsert(Session s, List<Object[]> rows, Table table,
                            FullTextIndex ftIndex) throws Exception {

        for (Object[] row : rows) {
            insert(s, row, table, ftIndex);
        }
    }

    public void deleteAll() throws Exception {
        getWriter().deleteAll();
    }

    public void deleteAll(Table table) throws Exception {
        getWriter().deleteDocuments(new Term(FIELD_TABLE, table.getObjectName().name));
    }

    /**
     * The query of one column: the text in the query syntax, or the text as a phrase for a match
     * search.
     */
    private Query parseColumnQuery(String field, FullTextQuery ftq) {

        QueryParser parser = new QueryParser(field, analyzer);
        String      text   = ftq.getQueryString();

        if (ftq.isMatchType()) {
            text = "\"" + QueryParser.escape(text) + "\"";
        }

        try {
            return parser.parse(text);
        } catch (ParseException e) {
            throw new DataspaceException("Invalid full-text query '" + ftq.getQueryString()
                                         + "': " + e.getMessage());
        }
    }

    /**
     * Finds the rows whose columns match the query; the columns are joined by their operands.
     */
    public DocumentResultSet search(List<CollectionColumn> indexColumns, FullTextQuery ftq) {

        DocumentResultSet resultSet = new DocumentResultSet();

        if (indexColumns.isEmpty()) {
            return resultSet;
        }

        try (DirectoryReader reader = DirectoryReader.open(getWriter())) {
            IndexSearcher        searcher = new IndexSearcher(reader);
            BooleanQuery.Builder builder  = new BooleanQuery.Builder();
            Set<String>          tables   = new HashSet<>();
            Set<Term>            terms    = new HashSet<>();
            boolean              positive = false;

            for (CollectionColumn column : indexColumns) {
                String field = column.getIndexColumn().getFullPath();
                Query  query = parseColumnQuery(field, ftq);

                query.visit(QueryVisitor.termCollector(terms));
                tables.add(column.getColumn().getTableNameString());

                switch (column.getOperand()) {

                    case AND :
                        builder.add(query, BooleanClause.Occur.MUST);

                        positive = true;
                        break;

                    case NOT :
                        builder.add(query, BooleanClause.Occur.MUST_NOT);
                        break;

                    default :
                        builder.add(query, BooleanClause.Occur.SHOULD);

                        positive = true;
                }
            }

            if (!positive) {
                builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            }

            BooleanQuery.Builder tableFilter = new BooleanQuery.Builder();

            for (String table : tables) {
                tableFilter.add(new TermQuery(new Term(FIELD_TABLE, table)),
                                BooleanClause.Occur.SHOULD);
            }

            builder.add(tableFilter.build(), BooleanClause.Occur.FILTER);

            int     count   = ftq.getTop() > 0 ? ftq.getTop()
                                               : Math.max(1, reader.maxDoc());
            TopDocs topDocs = searcher.search(builder.build(), count);
            int     numDocs = Math.max(1, reader.numDocs());

            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);

                addRow(resultSet, doc, indexColumns, ftq, terms, reader, numDocs, scoreDoc.score);
            }
        } catch (IOException e) {
            throw new DataspaceException("Full-text search failed: " + e.getMessage(), e);
        }

        return resultSet;
    }

    /**
     * Adds the row of a document: the column with the most matching terms, the offsets of the
     * terms in it, a fragment of its text around the first one, and the score, made of the
     * factors the query enables when it enables any.
     */
    private void addRow(DocumentResultSet resultSet, Document doc,
                        List<CollectionColumn> columns, FullTextQuery ftq, Set<Term> terms,
                        DirectoryReader reader, int numDocs, float luceneScore)
                        throws IOException {

        String                        bestColumn  = null;
        List<Pair<Integer, Integer>>  bestEntries = new ArrayList<>();
        String                        bestText    = null;
        int                           bestLength  = 1;
        double                        idfSum      = 0;

        for (CollectionColumn column : columns) {
            String field = column.getIndexColumn().getFullPath();

            for (IndexableField indexable : doc.getFields(field)) {
                String                       text    = indexable.stringValue();
                List<Pair<Integer, Integer>> entries = new ArrayList<>();
                int                          length  = 0;

                try (TokenStream stream = analyzer.tokenStream(field, text)) {
                    CharTermAttribute term   = stream.addAttribute(CharTermAttribute.class);
                    OffsetAttribute   offset = stream.addAttribute(OffsetAttribute.class);

                    stream.reset();

                    while (stream.incrementToken()) {
                        length++;

                        if (terms.contains(new Term(field, term.toString()))) {
                            entries.add(new Pair<>(offset.startOffset(), offset.endOffset()));
                        }
                    }

                    stream.end();
                }

                if (bestColumn == null || entries.size() > bestEntries.size()) {
                    bestColumn  = field;
                    bestEntries = entries;
                    bestText    = text;
                    bestLength  = Math.max(1, length);
                }
            }
        }

        for (Term term : terms) {
            if (bestColumn != null && bestColumn.equals(term.field())) {
                idfSum += 1 + Math.log((double) numDocs / (reader.docFreq(term) + 1));
            }
        }

        float tf         = bestEntries.size();
        float idf        = (float) idfSum;
        float lengthNorm = (float) (1 / Math.sqrt(bestLength));
        float score      = luceneScore;

        if (ftq.isEnableTfFactor() || ftq.isEnableIdfFactor()
                || ftq.isEnableLengthNormFactor()) {
            score = 1;

            if (ftq.isEnableTfFactor()) {
                score *= (float) Math.sqrt(tf);
            }

            if (ftq.isEnableIdfFactor()) {
                score *= idf;
            }

            if (ftq.isEnableLengthNormFactor()) {
                score *= lengthNorm;
            }
        }

        String fragment = null;

        if (bestText != null && !bestEntries.isEmpty()) {
            int start = Math.max(0, bestEntries.get(0).first - FRAGMENT_CONTEXT);
            int end   = Math.min(bestText.length(), bestEntries.get(0).second + FRAGMENT_CONTEXT);

            fragment = bestText.substring(start, end);
        }

        String pkString = doc.get(FIELD_PK);
        List<Object> pk;

        try {
            pk = (List<Object>) FullTextUtils.deserialize(pkString);
        } catch (Exception e) {
            throw new DataspaceException("Invalid key of full-text document: " + pkString, e);
        }

        resultSet.addRow(doc.get(FIELD_TABLE), pkString, pk, bestColumn, score,
                         indexName.name, bestEntries.toArray(new Pair[0]), fragment, tf, idf,
                         lengthNorm);
    }

    public void addSpecificProperties(Result result) {

        result.navigator.add(new Object[]{ "Index Format", getIndexFormat() });
        result.navigator.add(new Object[]{ "Index Store",
                                           indexPath == null ? "in memory"
                                                             : indexPath.toString() });

        try (DirectoryReader reader = DirectoryReader.open(getWriter())) {
            result.navigator.add(new Object[]{ "Documents", String.valueOf(reader.numDocs()) });
        } catch (IOException e) {
            Trace.logException(this, e, false);
        }
    }

    /**
     * For each indexed column: the count of documents with a value and the count of terms.
     */
    public Result getTupleStatistics() {

        ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(new Type[]{
            Type.STRING, Type.SQL_BIGINT, Type.SQL_BIGINT
        }, new String[]{ "Tuple", "Documents", "Terms" });
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
        Result                result    = Result.newDataResult(metaData);

        result.setNavigator(navigator);

        try (DirectoryReader reader = DirectoryReader.open(getWriter())) {
            FieldInfos   infos = FieldInfos.getMergedFieldInfos(reader);
            List<String> names = new ArrayList<>();

            for (FieldInfo info : infos) {
                if (!info.name.startsWith("_")) {
                    names.add(info.name);
                }
            }

            names.sort(Comparator.naturalOrder());

            for (String name : names) {
                navigator.add(new Object[]{
                    name, Long.valueOf(reader.getDocCount(name)),
                    Long.valueOf(reader.getSumTotalTermFreq(name))
                });
            }
        } catch (IOException e) {
            throw new DataspaceException("Cannot read the full-text index: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Closes the index and deletes its directory.
     */
    public void removeDirectory() throws IOException {

        release();

        if (indexPath != null) {
            deleteRecursively(indexPath.toFile());
        }
    }

    /**
     * Closes the index; its documents are kept as last committed.
     */
    public void release() throws IOException {

        if (writer != null && writer.isOpen()) {
            writer.close();
        }

        writer = null;

        if (directory != null) {
            directory.close();

            directory = null;
        }
    }

    /**
     * Makes the changes since the last commit durable.
     */
    public synchronized long commit() throws IOException {

        IndexWriter indexWriter = getWriter();
        Map<String, String> data = new HashMap<>();

        modified = System.currentTimeMillis();

        data.put(CREATED, String.valueOf(created));
        data.put(MODIFIED, String.valueOf(modified));
        indexWriter.setLiveCommitData(data.entrySet());

        return indexWriter.commit();
    }

    /**
     * Drops the changes since the last commit.
     */
    public synchronized void rollback() throws IOException {

        if (writer != null && writer.isOpen()) {
            writer.rollback();
        }

        openWriter();
    }

    public Path getIndexPath() {
        return indexPath;
    }

    public String getIndexFormat() {
        return "Lucene " + Version.LATEST;
    }

    public Date getCreatedDate() {
        return new Date(created);
    }

    public Date getModifiedDate() {
        return new Date(modified);
    }

    public void close() {

        try {
            if (writer != null && writer.isOpen()) {
                commit();
            }

            release();
        } catch (IOException e) {
            Trace.logException(this, e, false);
        }
    }
}
