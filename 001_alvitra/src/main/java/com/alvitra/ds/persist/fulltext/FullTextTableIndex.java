/*
 * Describes a full-text index on one table as its list of indexed columns. It can tell whether a
 * table column position is indexed and can render the column list for SQL. containsColumnIndex
 * uses positions captured once in the constructor, while getColumnIndexes recomputes them from
 * columns on each call.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.schema.table.Table;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class FullTextTableIndex {

    protected Table table;

    protected List<IndexColumn> columns;

    /**
     * Stays empty when columns is null, so containsColumnIndex then answers false.
     */
    protected List<Integer> columnIndexes = new ArrayList<>();

    protected FullTextTableIndex(Table table, List<IndexColumn> columns) {
        this.table = table;
        this.columns = columns;
        if (columns != null) {
            columnIndexes = columns.stream().map(IndexColumn::getIndex).collect(Collectors.toList());
        }
    }

    public Table getTable() {
        return table;
    }

    public List<IndexColumn> getIndexColumns() {
        return columns;
    }

    public int[] getColumnIndexes() {
        return columns.stream().mapToInt(IndexColumn::getIndex).toArray();
    }

    boolean containsColumnIndex(int colIndex) {
        return columnIndexes.contains(colIndex);
    }

    /**
     * A column with a sub-path renders as "name.sub.path", giving for example "(title,body.text)".
     */
    public String getColumnListSQL() {

        List<String> sqlColList = new LinkedList();

        for (IndexColumn tCol : getIndexColumns()) {
            String item = tCol.getFullPath();
            sqlColList.add(item);
        }

        return "(" + String.join(",", sqlColList) + ")";
    }
}
