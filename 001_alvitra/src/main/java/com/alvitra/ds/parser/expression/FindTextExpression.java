/*
 * A FIND expression node that keeps the text expression and an optional TOP expression as child
 * nodes, and the fixed search settings as fields. Resolution passes through to the two child nodes
 * and types the node as a RowSet. Each evaluation builds a FullTextQuery from the current text and
 * TOP values plus the stored settings, and hands it to the session's full-text manager. getResult
 * returns that Result as it is, getValue turns it into a RowSet or an exception, and getSQL
 * rebuilds the FIND text from the same fields.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.persist.fulltext.CollectionColumn;
import com.alvitra.ds.persist.fulltext.FullTextIndex;
import com.alvitra.ds.persist.fulltext.FullTextQuery;
import com.alvitra.ds.persist.fulltext.FullTextTuple;
import com.alvitra.ds.persist.fulltext.IndexColumn;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.utils.RowSetFactoryForDSResult;
import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.rowset.RowSet;

import java.util.List;
import java.util.Map;

/**
 * FIND: a full-text search of the text given by an expression in the indexed columns of
 * collections, or in full-text indexes. The search runs each time the expression is evaluated;
 * the result holds the matching rows or the statistics of the matches.
 */
public class FindTextExpression extends Expression {

    /**
     * For each table, the index columns to search and their operands. When this map is not empty,
     * getSQL writes it as the IN target instead of indexList.
     */
    private final Map<Table, Map<IndexColumn, CollectionColumn.ColumnOperand>> tableColumnsMap;
    private final List<FullTextIndex>       indexList;
    private final FullTextQuery.ReturnType  returnType;
    private final List<FullTextTuple>       returnColumns;
    private final FullTextQuery.SearchType  searchType;
    private final FullTextQuery.OrderType   orderType;
    /**
     * Scoring switches that are copied unchanged into every FullTextQuery this node builds.
     */
    private final boolean                   enableTfFactor;
    private final boolean                   enableIdfFactor;
    private final boolean                   enableLengthNormFactor;

    /**
     * The text to find and the number of best matches to return (null for all).
     */
    public FindTextExpression(Expression text,
                              Map<Table, Map<IndexColumn, CollectionColumn.ColumnOperand>> tableColumnsMap,
                              List<FullTextIndex> indexList,
                              FullTextQuery.ReturnType returnType,
                              List<FullTextTuple> returnColumns,
                              FullTextQuery.SearchType searchType,
                              FullTextQuery.OrderType orderType,
                              boolean enableTfFactor, boolean enableIdfFactor,
                              boolean enableLengthNormFactor, Expression top) {

        // The node is marked as a FUNCTION operation. Its own methods below supply resolution,
        // typing and evaluation.
        super(OpTypes.FUNCTION);

        // nodes[0] is the text and nodes[1] is the TOP expression, which may be null. The other
        // methods read the children by these fixed positions.
        this.nodes                  = new Expression[]{ text, top };
        this.tableColumnsMap        = tableColumnsMap;
        this.indexList              = indexList;
        this.returnType             = returnType;
        this.returnColumns          = returnColumns;
        this.searchType             = searchType;
        this.orderType              = orderType;
        this.enableTfFactor         = enableTfFactor;
        this.enableIdfFactor        = enableIdfFactor;
        this.enableLengthNormFactor = enableLengthNormFactor;
    }

    public org.hsqldb.lib.HsqlList resolveColumnReferences(Session session,
            com.alvitra.ds.range.RangeVariable[] rangeVarArray, int rangeCount,
            org.hsqldb.lib.HsqlList unresolvedSet, boolean acceptsSequences) {

        // TOP is optional, so a null slot is skipped. The unresolved list returned by each child
        // is passed on to the next one.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                unresolvedSet = nodes[i].resolveColumnReferences(session,
                        rangeVarArray, rangeCount, unresolvedSet,
                        acceptsSequences);
            }
        }

        return unresolvedSet;
    }

    public void resolveTypes(Session session, Expression parent) {

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                nodes[i].resolveTypes(session, this);
            }
        }

        // Whatever the children's types are, the node's type is OTHER wrapping RowSet, which
        // matches what getValue returns.
        dataType = new OtherType("RowSet", RowSet.class);
    }

    /**
     * Runs the search and returns its result.
     */
    public Result getResultValue(Session session) {

        // The value is unwrapped from OtherTypeWrapper so a wrapped value is searched by its
        // content. Any non-null value is then searched through its toString.
        Object text = OtherTypeWrapper.unwrap(nodes[0].getValue(session));

        if (text == null) {
            throw new DataspaceException("Text to find is null.");
        }

        // top stays 0 when TOP is missing or evaluates to null. A value such as 10.7 is cut to 10
        // by intValue.
        int top = 0;

        if (nodes[1] != null) {
            Object value = nodes[1].getValue(session);

            if (value != null) {
                top = ((Number) value).intValue();
            }
        }

        // A new query is built on each evaluation, so new values of the text or TOP parameters
        // take effect on the next call.
        FullTextQuery query = new FullTextQuery(text.toString(),
            tableColumnsMap, indexList, returnType, returnColumns, searchType,
            orderType, enableTfFactor, enableIdfFactor,
            enableLengthNormFactor, top);

        // The manager's search result is converted to a Result, and getResult returns it without
        // any error check.
        return session.dataspaceStore.getFullTextManager().search(query,
                session).toResult();
    }

    public Result getResult(Session session) {
        return getResultValue(session);
    }

    /**
     * The rows found, as a row set.
     */
    public Object getValue(Session session) {

        // An error result becomes an exception. The message uses the exception's causes, each
        // shown once, when there is an exception, and the result's main string otherwise.
        Result result = getResultValue(session);

        if (result.isError()) {
            if (result.getException() != null) {
                throw new DataspaceException("Find error: "
                                             + Utils.formatExceptionWithUnrepeatedCauses(result.getException()));
            }

            throw new DataspaceException("Find error: " + result.getMainString());
        }

        // Row sets are created with blobs included. Only the first row set is returned, and null
        // is returned when the result yields none.
        List<RowSet> rowSets =
            ((RowSetFactoryForDSResult) new RowSetFactoryForDSResult().setWithBlobs(true)).createRowSets(session, result);

        return rowSets.isEmpty() ? null
                                 : rowSets.get(0);
    }

    public String getSQL() {

        StringBuilder sb = new StringBuilder("FIND ");

        // Only the MATCH search type adds a keyword. Any other search type is written as plain
        // FIND.
        if (searchType == FullTextQuery.SearchType.MATCH) {
            sb.append("MATCH ");
        }

        sb.append(nodes[0].getSQL());

        // Tables come first: IN INDEX is written only when the table map is null or empty. Table
        // names follow the iteration order of the map's key set.
        if (tableColumnsMap != null && !tableColumnsMap.isEmpty()) {
            sb.append(" IN ");

            boolean first = true;

            for (Table table : tableColumnsMap.keySet()) {
                if (!first) {
                    sb.append(',');
                }

                first = false;

                sb.append(table.getObjectName().getSchemaQualifiedStatementName());
            }
        } else if (indexList != null && !indexList.isEmpty()) {
            sb.append(" IN INDEX ");

            for (int i = 0; i < indexList.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }

                sb.append(indexList.get(i).getObjectName().getSchemaQualifiedStatementName());
            }
        }

        // RETURN and ORDER are written as the enum constant names, and TOP comes last.
        if (returnType != null) {
            sb.append(" RETURN ").append(returnType.name());
        }

        if (orderType != null) {
            sb.append(" ORDER ").append(orderType.name());
        }

        if (nodes[1] != null) {
            sb.append(" TOP ").append(nodes[1].getSQL());
        }

        return sb.toString();
    }
}
