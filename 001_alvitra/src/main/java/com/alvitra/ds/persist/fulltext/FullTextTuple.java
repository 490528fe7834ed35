/*
 * Names one column a full-text query returns. It is either a real table column, optionally with a
 * nested path, or a computed field of the statistics pseudo-table such as score or relevance.
 * getFullName gives the "[table].name" key used to store and look up values in a hit's additional
 * data, and getDisplayName gives the result column heading.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;

public class FullTextTuple {

    private String name;

    private String displayName;

    private String tableName;

    private Table table;

    private String spath;

    public static String FIELD_SCORE_NAME = "score";

    public static String FIELD_TUPLES_NAME = "tuple";

    public static String FIELD_COLLECTION_NAME = "collection";

    public static String FIELD_RELEVANCE_NAME = "relevance";

    public static String FIELD_ENTRIES_NAME = "entries";

    public static String FIELD_FRAGMENT_NAME = "fragment";

    public static String FIND_TABLE_NAME = "statistics";

    public FullTextTuple(Table table, String columnName) {

        // "column.sub.path" selects a nested value inside the column
        String[] colNameTokens = columnName.split("\\.", 2);
        ColumnSchema column = table.getColumn(colNameTokens[0]);

        if (column == null) {
            // An unknown column fails here and reports the name as given, path included.
            throw com.alvitra.ds.error.Error.error(5501, columnName);
        }
        this.name = column.getObjectName().name;
        // The table name comes from the column schema, not from the table argument.
        this.tableName = column.getTableNameString();
        this.table = table;
        if (colNameTokens.length > 1) {
            this.spath = "//" + colNameTokens[1].replace('.', '/');
        }
    }

    public FullTextTuple(String tableName, String tupleName, String displayName) {
        this.tableName = tableName;
        this.name = tupleName;
        this.displayName = displayName;
    }

    public String getNameString() {
        return name;
    }

    public String getTableNameString() {
        return tableName;
    }

    public static FullTextTuple createScoreColumn() {
        return createSystemFullTextTuple(FIELD_SCORE_NAME);
    }

    public static FullTextTuple createTuplesColumn() {
        return createSystemFullTextTuple(FIELD_TUPLES_NAME);
    }

    public static FullTextTuple createCollectionColumn() {
        return createSystemFullTextTuple(FIELD_COLLECTION_NAME);
    }

    public static FullTextTuple createPercentageColumn() {
        return createSystemFullTextTuple(FIELD_RELEVANCE_NAME);
    }

    public static FullTextTuple createEntriesColumn() {
        return createSystemFullTextTuple(FIELD_ENTRIES_NAME);
    }

    public static FullTextTuple createFragmentColumn() {
        return createSystemFullTextTuple(FIELD_FRAGMENT_NAME);
    }

    /**
     * System tuples have FIND_TABLE_NAME as their table and no display name, so score gives
     * "[statistics].score" with heading "score".
     */
    private static FullTextTuple createSystemFullTextTuple(String tupleName) {
        return new FullTextTuple(FIND_TABLE_NAME, tupleName, null);
    }

    public String getFullName() {
        return "[" + getTableNameString() + "]." + getNameString();
    }

    /**
     * Table-column tuples never set displayName, so their heading is the bare column name.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : getNameString();
    }

    public String getSpath() {
        return spath;
    }
}
