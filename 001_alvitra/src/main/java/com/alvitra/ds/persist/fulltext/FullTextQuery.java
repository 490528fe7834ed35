/*
 * Holds the parameters of one full-text search as fixed values that FullTextManager and result
 * building read. A non-empty table-column map makes FullTextManager search those columns only;
 * otherwise the index list chooses the indexes, with an empty list meaning all indexes of the
 * current dataspace.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.schema.table.Table;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FullTextQuery {
    /**
     * For each table, the requested index columns and the operand that joins each one; a table
     * mapped to an empty map means all of its indexed columns joined with OR.
     */
    private Map<Table, Map<IndexColumn, CollectionColumn.ColumnOperand>> tableColumnsMap;
    private List<FullTextIndex> indexList;
    private String queryString;
    private FullTextQuery.ReturnType returnType;
    private FullTextQuery.SearchType searchType;
    private FullTextQuery.OrderType orderType;
    private List<FullTextTuple> returnColumns;
    private boolean enableTfFactor;
    private boolean enableIdfFactor;
    private boolean enableLengthNormFactor;
    private int top;


    public enum ReturnType {
        STATISTICS,
        DATA;
    }
    public enum SearchType {
        TEXT,
        MATCH;

    }
    public enum OrderType {
        ASC,
        DESC;
    }

    public FullTextQuery(String queryString, Map<Table, Map<IndexColumn, CollectionColumn.ColumnOperand>> tableColumnsMap,
                         List<FullTextIndex> indexList, FullTextQuery.ReturnType returnType,
                         List<FullTextTuple> returnColumns, FullTextQuery.SearchType searchType, FullTextQuery.OrderType orderType,
                         boolean enableTfFactor, boolean enableIdfFactor, boolean enableLengthNormFactor, int top) {
        this.queryString = queryString;
        this.tableColumnsMap = tableColumnsMap;
        this.indexList = indexList;
        this.returnType = returnType;
        this.returnColumns = returnColumns;
        this.searchType = searchType;
        this.orderType = orderType;
        this.enableTfFactor = enableTfFactor;
        this.enableIdfFactor = enableIdfFactor;
        this.enableLengthNormFactor = enableLengthNormFactor;
        this.top = top;
    }

    public Map<Table, Map<IndexColumn, CollectionColumn.ColumnOperand>> getTableColumnsMap() {
        return tableColumnsMap;
    }

    public String getQueryString() {
        return queryString;
    }

    public FullTextQuery.ReturnType getReturnType() {
        return returnType;
    }

    /**
     * Filters the return columns by exact, case-sensitive table-name match; a table with no return
     * columns yields an empty list.
     */
    public List<FullTextTuple> getReturnColumns(String tableName) {
        return returnColumns.stream().filter(cs -> cs.getTableNameString().equals(tableName)).collect(Collectors.toList());
    }

    /**
     * Scans the queried tables by object name and returns null when none matches, including when
     * the query was built only from an index list.
     */
    public Table getTable(String tableName) {
        for (Table table: tableColumnsMap.keySet()) {
            if (table.getObjectName().name.equals(tableName)) {
                return table;
            }
        }
        return null;
    }

    public List<FullTextTuple> getReturnColumns() {
        return returnColumns;
    }

    public SearchType getSearchType() {
        return searchType;
    }
    /**
     * True only for MATCH; a TEXT search gives false.
     */
    public boolean isMatchType() {
        return this.searchType.equals(SearchType.MATCH);
    }

    public FullTextQuery.OrderType getOrderType() {
        return orderType;
    }

    public boolean isEnableTfFactor() {
        return enableTfFactor;
    }

    public boolean isEnableIdfFactor() {
        return enableIdfFactor;
    }

    public boolean isEnableLengthNormFactor() {
        return enableLengthNormFactor;
    }

    public List<FullTextIndex> getIndexList() {
        return indexList;
    }

    public int getTop() {
        return top;
    }
}
