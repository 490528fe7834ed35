/*
 * Turns a scored set of full-text hits into caller-facing rows, either as a Result or as a RowSet.
 * The constructor runs prepare at once. prepare fills in relevance, sorts the hits by score in the
 * query's order and flattens each hit into an Object[]. In statistics mode that array holds nine
 * formatted strings; otherwise it holds one value per return column, fetched from the base tables
 * by getTableReturnResult. toResult and toRowSet both read the same prepared rows through getData,
 * so the top limit applies to both, and their metadata builders must list columns in the order
 * prepare fills them.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FlobDataID;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FullTextSearchResult {

    private DocumentResultSet resultSet;
    private FullTextQuery query;
    private Session session;
    private List<Object[]> preparedData = new LinkedList<>();

    public FullTextSearchResult(DocumentResultSet resultSet, FullTextQuery query, Session session) {
        this.resultSet = resultSet;
        this. query = query;
        this.session = session;
        prepare();
    }

    /**
     * Each call changes the prepared arrays in place, turning List values into their toString
     * form, so a later toRowSet call sees those values as strings.
     */
    public Result toResult() {
        ResultMetaData metaData = getResultMetaData();
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
        Result result = Result.newDataResult(metaData);
        result.setNavigator(navigator);
        for (Object[] record: getData()) {
            for (int i = 0; i < record.length; i++) {
                if (record[i] instanceof List) {
                    record[i] = record[i].toString();
                }
            }
            navigator.add(record);
        }
        return result;
    }

    private List<Object[]> getData() {
        // A top of zero or less means no limit. With 50 prepared rows and top 10, the first 10
        // come back as a subList view of preparedData; with top 80, all 50 come back.
        if (query.getTop() > 0) {
            return preparedData.subList(0,  Math.min(preparedData.size(), query.getTop()));
        }
        return preparedData;
    }

    public RowSet toRowSet() throws Exception {
        RowSet rs = new RowSet(getRowSetMetaData());
        for (Object[] record: getData()) {
            rs.addToRowSet(record);
        }
        return rs;
    }

    private void prepare() {

        // Relevance needs the total score of all hits, so it is computed before any trimming by
        // top.
        FullTextUtils.calculateRelativeParameters(resultSet);

        if (query.getOrderType().equals(FullTextQuery.OrderType.ASC)) {
            FullTextUtils.sortByScoreAsc(resultSet);
        } else {
            FullTextUtils.sortByScoreDesc(resultSet);
        }

        // One row per hit: column, table, joined key, index name and the scoring figures. Tf, Idf,
        // LengthNorm and Score get four decimals, and Relevance gets two.
        if (query.getReturnType().equals(FullTextQuery.ReturnType.STATISTICS)) {
            resultSet.getRows().forEach(row -> preparedData.add(new Object[] {
                    row.getColumnName(),
                    row.getTableName(),
                    pkToString(row.getPk()),
                    row.getIndexName(),
                    formatNumbers(row.getTf()),
                    formatNumbers(row.getIdf()),
                    formatNumbers(row.getLengthNorm()),
                    formatNumbers(row.getScore()),
                    formatNumbers(row.getRelevance(), 2)
            }));
        } else {
            // These "[table].column" keys are built by the same getFullName that
            // getTableReturnResult uses to fill each hit's additional data, so lookups match by
            // string.
            List<String> columnNames = new ArrayList<>();
            query.getReturnColumns().forEach(cs -> columnNames.add(cs.getFullName()));
            Map<String, List<DocumentResultSet.ResultRow>> indexedRows = resultSet.getRowsIndexedByTable();
            indexedRows.forEach((tableName, rows) -> {

                try {
                    getTableReturnResult(rows, query, tableName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A column with no value in the hit leaves null in its slot, for example a column
                // from another table in a multi-table query.
                rows.forEach(row -> {
                    Map<String, Object> aData = row.getAdditionalData();

                    Object[] data = new Object[columnNames.size()];
                    for (int i = 0; i < columnNames.size(); i++) {
                        Object elem = aData.get(columnNames.get(i));
                        // A large-object reference is replaced by the absolute file path of its
                        // stored file.
                        if (elem instanceof FlobDataID) {
                            elem = FullTextUtils.getFlobPath(session, (FlobDataID) elem).toString();
                        }
                        data[i] = elem;
                    }
                    preparedData.add(data);
                });
            });
        }
    }

    private String pkToString(List<Object> pk) {
        return pk.stream().map(Object::toString).collect(Collectors.joining(","));
    }

    private String formatNumbers(float val) {
        return formatNumbers(val, 4);
    }

    /**
     * String.format uses the default locale, so with a dot separator 0.123456f at 4 places gives
     * "0.1235".
     */
    private String formatNumbers(float val, int places) {
        return String.format("%."+places+"f", val);
    }

    /**
     * Loads the return column values for one table's hits with a single parameterized query. It
     * then stores them, plus any requested statistics values, in each hit's additional data under
     * "[table].column" keys.
     */
    private void getTableReturnResult(List<DocumentResultSet.ResultRow> rows, FullTextQuery query, String tableName) throws Exception {
        List<FullTextTuple> returnColumns = query.getReturnColumns(tableName);
        List<String> columnNames = FullTextUtils.getColumnFullNames(returnColumns);
        // pVals holds every key value flattened in hit order, and replacements holds one "(?,...)"
        // group per hit. With a two-column key and three hits, that gives three "(?,?)" groups and
        // six parameters.
        List<Object> pVals = new ArrayList<>();
        List<String> replacements = new ArrayList<>();
        for (DocumentResultSet.ResultRow row: rows) {
            pVals.addAll(row.getPk());
            String[] qMarks = new String[row.getPk().size()];
            Arrays.fill(qMarks, "?");
            replacements.add("(" + String.join(",", qMarks) + ")");
        }

        Table table = (Table) session.dataspaceStore.schemaManager.getSchemaObject(
                tableName, session.getCurrentDataspaceName().name, 3);
        List<String> primaryColumnNames = FullTextUtils.getPrimaryColumnNames(table);
        // Return columns come first and key columns last, so values are read by position below.
        // For example: "SELECT [t].a,id FROM [t] WHERE (id) IN ((?),(?))".
        String columnNamesSelectSql = columnNames.isEmpty() ? "" : String.join(",", columnNames) + ",";
        String sql = "SELECT " + columnNamesSelectSql + String.join(",", primaryColumnNames) +
                " FROM [" + tableName + "] WHERE (" + String.join(",", primaryColumnNames) + ") IN (" +
                String.join(",", replacements) + ")";

        Result result = session.executeCompiledStatement(session.compileStatement(sql), pVals.toArray());
        RowSetNavigator nav = result.getNavigator();

        // Return columns of the statistics pseudo-table are not selected; their values come from
        // each hit's system values further down.
        List<FullTextTuple> sysColumns = query.getReturnColumns(FullTextTuple.FIND_TABLE_NAME);
        Map<String, Map<String, Object>> dbData = new HashMap<>();
        while (nav.next()) {
            Object[] current = nav.getCurrent();
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < columnNames.size(); i++) {
                Object obj = current[i];
                Type t = result.metaData.columnTypes[i];
                if (t != null && t.typeCode == 91) {
                    obj = Type.SQL_DATE.convertSQLToJava(session, obj);
                }
                // A wrapped value is unwrapped. With an spath, the nested value at that path is
                // taken, and a failed lookup yields null. Any non-string result is serialized to
                // JSON text.
                if (obj instanceof OtherTypeWrapper) {
                    // returnColumns and columnNames come from the same list, so index i names the
                    // same column in both.
                    String spath = returnColumns.get(i).getSpath();
                    obj = ((OtherTypeWrapper) obj).getObject();
                    if (spath != null) {
                        try {
                            obj = session.sessionContext.sdrManager.getValueAtPath(spath, obj);
                        } catch (Exception ex) {
                            obj = null;
                        }
                    }
                    if (obj != null && !(obj instanceof String)) {
                        obj = FullTextUtils.serialize(obj);
                    }
                }
                row.put(columnNames.get(i), obj);
            }

            // primary key values follow the selected columns; their serialized form keys the row
            int s = columnNames.size();
            List o = new LinkedList();
            for (int i = s; i < s + primaryColumnNames.size(); i++) {
                o.add(current[i]);
            }
            // Key parts sit after the return columns. The loop below matches this string against
            // each hit's getPkString, so both must render the key the same way.
            dbData.put(FullTextUtils.serialize(o), row);
        }

        for (DocumentResultSet.ResultRow row: rows) {
            Map<String, Object> addData = row.getAdditionalData();
            addData.putAll(dbData.get(row.getPkString()));
            if (!sysColumns.isEmpty()) {
                sysColumns.forEach(sysColumn -> {
                    addData.put(sysColumn.getFullName(), row.getSystemValue(sysColumn.getNameString()));
                });
            }
            row.setAdditionalData(addData);
        }

    }

    /**
     * Every column is VARCHAR. Statistics mode uses the fixed nine-column layout built in prepare;
     * otherwise there is one column per return column, headed by its display name.
     */
    private ResultMetaData getResultMetaData() {
        if (query.getReturnType().equals(FullTextQuery.ReturnType.STATISTICS)) {
            return ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR},
                    new String[] {"Tuple", "Collection", "Key", "Index Used", "Tf", "Idf", "LengthNorm",
                                    "Score", "Relevance"}
            );
        }

        List<Type> types = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();

        query.getReturnColumns().forEach(cs -> {
            columnNames.add(cs.getDisplayName());
            types.add(Type.SQL_VARCHAR);
        });
        return ResultMetaData.newSimpleResultMetaData(
                types.toArray(new Type[0]),
                columnNames.toArray(new String[0])
        );
    }

    /**
     * Same layout as getResultMetaData, but non-statistics columns are named "table.column" from
     * the tuple's raw names rather than display names.
     */
    private RowMetaData getRowSetMetaData() {
        RowMetaData rowMetaData = new RowMetaData();
        if (query.getReturnType().equals(FullTextQuery.ReturnType.STATISTICS)) {
            rowMetaData.addColumn("Tuple", SQLType.STRING);
            rowMetaData.addColumn("Collection", SQLType.STRING);
            rowMetaData.addColumn("Key", SQLType.STRING);
            rowMetaData.addColumn("Index Used", SQLType.STRING);
            rowMetaData.addColumn("Tf", SQLType.STRING);
            rowMetaData.addColumn("Idf", SQLType.STRING);
            rowMetaData.addColumn("LengthNorm", SQLType.STRING);
            rowMetaData.addColumn("Score", SQLType.STRING);
            rowMetaData.addColumn("Relevance", SQLType.STRING);
            return rowMetaData;
        }

        query.getReturnColumns().forEach(cs -> {
            rowMetaData.addColumn(cs.getTableNameString() + "." + cs.getNameString(), SQLType.STRING);
        });
        return rowMetaData;
    }
}
