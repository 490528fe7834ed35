/*
 * Points at one table column to be full-text indexed, by position or by name, optionally narrowed
 * to a nested path inside the column value. The name form keeps the path for SQL through
 * getFullPath and an spath for path lookups. The position forms can carry a string filter instead.
 * valueExtractor is package-visible and no constructor here sets it.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;

import java.util.List;
import java.util.function.Function;

public class IndexColumn
{

    private int index;
    private Table table;
    private ColumnSchema columnSchema;
    private Function<String, String> filter;
    private String path;
    private String spath;

    Function<Object, List<String>> valueExtractor;

    public IndexColumn(Table table, int index)
    {
        this(table, index, null);
    }

    public IndexColumn(Table table, int index, Function<String, String> filter)
    {
        this.table = table;
        this.index = index;
        this.filter = filter;
        this.columnSchema = table.getColumn(index);
    }

    public IndexColumn(Table table, String columnName)
    {
        columnName = columnName.trim();
        // Only the first dot splits, so "body.a.b" gives column body, path "a.b" and spath
        // "//a/b".
        String[] columnNameTokens = columnName.split("\\.", 2);
        int idx = table.getColumnIndex(columnNameTokens[0]);
        if (columnNameTokens.length == 2) {
            this.path = columnNameTokens[1];
            this.spath = "//" + columnNameTokens[1].replace('.', '/');
        }
        this.table = table;
        this.index = idx;
        this.columnSchema = table.getColumn(index);
    }

    public int getIndex()
    {
        return index;
    }


    public ColumnSchema getColumnSchema()
    {
        return columnSchema;
    }

    public Function<String, String> getFilter()
    {
        return filter;
    }

    public Function<Object, List<String>> getValueExtractor() {
        return valueExtractor;
    }

    public String getSpath() {
        return spath;
    }

    /**
     * The column's statement name plus the path, such as "body.a.b", or just the column name when
     * there is no path.
     */
    public String getFullPath() {
        String name = columnSchema.getObjectName().statementName;
        if (path != null) {
            name += "." + path;
        }
        return name;
    }

    public String getPath() {
        return path;
    }

}
