/*
 * Builds an HTML listing of SQL queries and a detail page for a single query. The constructor
 * defines a four-column RowSet in the inherited table field, and init then adds one row per name
 * from ListSQLQueriesOperation, looking each one up through DescribeSQLQueryOperation. The name
 * cell is a SQLQueryLink that points, through SorUriRegistry, at the nested SQLQueryHtml page for
 * that query. SQLQueryHtml.init must run before getTitle or getHtml, because it sets the queryName
 * and query fields that both of them read.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.sqlquery.DescribeSQLQueryOperation;
import com.alvitra.runtime.mf.operation.sqlquery.ListSQLQueriesOperation;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.SQLQuery;
import com.alvitra.sdo.sql.enums.SQLQueryType;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

/**
 * Produces HTML table of SQL queries.
 */
public class SQLQueriesHtmlTable
        extends AbstractHtmlTable
{
    /**
     * These strings are both the header text in the table metadata and the keys passed to
     * setColumn and addIfNotNull, so changing one changes the list column and the detail page
     * label together.
     */
    public static String COLUMN_SQL_QUERY_NAME = "Name";
    public static String COLUMN_SQL_QUERY_DESCRIPTION = "Description";
    public static String COLUMN_SQL_QUERY_TYPE = "Query Type";
    public static String COLUMN_SQL_QUERY_IS_CALLABLE = "Is Callable";

    /**
     * Construct HTML to link to an SQLQueryHtml servlet page.
     */
    public static class SQLQueryLink
            extends LinkToken
    {
        public SQLQueryLink(String queryName, String displayName)
        {
            // The href is the full URI registered for the SQLQueryHtml class, formatted with the
            // query name.
            super(SorUriRegistry.registry().formatFullUri(SQLQueryHtml.class, queryName), displayName);
        }

        public SQLQueryLink(String queryName)
        {
            // The query name serves as both the URI key and the visible link text.
            this(queryName, queryName);
        }
    }

    /**
     * Instantiate.
     */
    public SQLQueriesHtmlTable()
    {
        // The order of addColumn calls sets the display order: Name, Query Type, Is Callable,
        // Description, which differs from the order the constants are declared in.
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        meta.addColumn(COLUMN_SQL_QUERY_NAME, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_SQL_QUERY_TYPE, ExtendedRowMetaData.Align.LEFT);
        // The boolean callable flag is centered, while the text columns are left-aligned.
        meta.addColumn(COLUMN_SQL_QUERY_IS_CALLABLE, ExtendedRowMetaData.Align.CENTER);
        meta.addColumn(COLUMN_SQL_QUERY_DESCRIPTION, ExtendedRowMetaData.Align.LEFT);
        table = new RowSet(meta);
    }

    @Override
    public String getTitle()
    {
        return "SQL Queries";
    }

    @Override
    public void init(RuntimeContext context, HTTPServerFabricConnection fabric, FabricHTTPRequest request)
            throws Exception
    {
        // Iterate over SQL query scripts
        try {
            // The try blocks are nested so that failures are handled at two levels: the inner
            // catch logs a failure for one query and moves on to the next name, and the outer
            // catch logs a failure of the listing itself and leaves whatever rows were already
            // added; neither rethrows.
            for (String queryName : ListSQLQueriesOperation.listSQLQueries(context)) {
                try {
                    // Get SQL query
                    SQLQuery query = DescribeSQLQueryOperation.getSQLQuery(queryName);
                    // A query that cannot be found is logged and skipped, so it produces no row
                    // instead of a partly filled one.
                    if (query == null) {
                        Trace.logError(SQLQueriesHtmlTable.this, "Failed to get SQL query '" + queryName + "' from .tfcache.");
                        continue;
                    }

                    // Add row
                    Row row = table.newRow();
                    row.setColumn(COLUMN_SQL_QUERY_NAME, new SQLQueryLink(queryName));
                    row.setColumn(COLUMN_SQL_QUERY_TYPE, SQLQueryType.getTypeById(query.getQueryType()));
                    row.setColumn(COLUMN_SQL_QUERY_IS_CALLABLE, query.isCallable());
                    row.setColumn(COLUMN_SQL_QUERY_DESCRIPTION, query.getDescription());
                    // The row joins the table only after all four cells are set, so an exception
                    // while setting a cell drops that whole row.
                    table.addToRowSet(row);
                }

                catch(Exception e) {
                    Trace.logException(SQLQueriesHtmlTable.this, e, false);
                }
            }
        }

        catch(Exception e) {
            Trace.logException(SQLQueriesHtmlTable.this, e, false);
        }
    }

    /**
     * HTML page for an SQL query.
     */
    public static class SQLQueryHtml
            extends AbstractHtmlPage
    {
        private String queryName;
        private SQLQuery query;

        @Override
        public void init(RuntimeContext context, HTTPServerFabricConnection fabric, FabricHTTPRequest request)
                throws Exception
        {
            // Get inputs
            queryName = request.getUriParameterOrThrowException("queryName");

            // Get query from cache
            query = DescribeSQLQueryOperation.getSQLQuery(queryName);
            // Unlike the list table, a missing query here fails the whole page init, because
            // getHtml reads query without a null check.
            if (query == null) {
                Trace.logError(this, "Failed to get SQL query '" + queryName + "' from .tfcache.");
                throw new Exception("Failed to get SQL query '" + queryName + "' from .tfcache.");
            }
        }

        @Override
        public String getTitle()
        {
            return "SQL Query: " + queryName;
        }

        @Override
        public String getHtml()
        {
            // Header
            StringBuilder buf = new StringBuilder();
            buf.append(getHeaderHtml());

            // SQLQuery properties
            PropertiesHtmlTable props = new PropertiesHtmlTable();
            props.addIfNotNull(COLUMN_SQL_QUERY_NAME, queryName);
            // The labels reuse the list column constants, so the detail view names each property
            // the same way the list does.
            props.addIfNotNull(COLUMN_SQL_QUERY_TYPE, SQLQueryType.getTypeById(query.getQueryType()));
            props.addIfNotNull(COLUMN_SQL_QUERY_IS_CALLABLE, query.isCallable());
            props.addIfNotNull(COLUMN_SQL_QUERY_DESCRIPTION, query.getDescription());
            buf.append(props.getHtml());

            // Add SQL query
            buf.append(SorServletCss.subheader("SQL Query"));
            // The SQL text goes through the SQL highlighting helper, with a newline appended after
            // it.
            buf.append(SorServletCss.hightlightCodeSQL(query.getSqlScript())).append("\n");

            // Add SQL query parameters
            buf.append(SorServletCss.subheader("SQL Query Parameters"));
            // If building the parameters table fails, only an error is logged and the page is
            // still returned, with the parameters subheader but no table under it.
            try {
                RowSetHtmlFormatter formatter = new RowSetHtmlFormatter(SorServletCss.TABLE_LIST_STYLE, SorServletCss.TABLE_LIST_STYLE_ALT);
                RowSet paramsTable = DescribeSQLQueryOperation.getSQLQueryParametersTable(query);
                buf.append(formatter.formatHorizontal(paramsTable));
            }

            catch(Exception e) {
                Trace.logError(this, "Failed to get SQL query '" + queryName + "' from .tfcache.");
            }

            return buf.toString();
        }
    }
}
