package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.session.Session;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A query used inside another statement: in an expression (scalar, row, table, array or EXISTS
 * subquery) or as a derived table of a FROM clause. The rows of a subquery that does not refer
 * to the enclosing query are computed once for each statement execution of a session; a
 * correlated subquery is computed again for each use.
 */
public class SubQuery {

    public QueryExpression queryExpression;

    /**
     * The nesting depth of the subquery in its statement.
     */
    public final int depth;

    /**
     * The kind of use: 21 scalar, 22 row, 23 table, 55 exists, 100 array.
     */
    public final int mode;

    public boolean isCorrelated;

    final DataspaceStore store;

    /**
     * The rows computed for each session, with the action timestamp of the statement execution
     * they belong to.
     */
    private final Map<Session, Materialised> materialised = new WeakHashMap<Session, Materialised>();

    private static final class Materialised {

        final long           actionTimestamp;
        final List<Object[]> rows;

        Materialised(long actionTimestamp, List<Object[]> rows) {
            this.actionTimestamp = actionTimestamp;
            this.rows            = rows;
        }
    }

    public SubQuery(DataspaceStore store, int depth,
                    QueryExpression queryExpression, int mode) {

        this.store           = store;
        this.depth           = depth;
        this.queryExpression = queryExpression;
        this.mode            = mode;
    }

    /**
     * Computes the rows of an uncorrelated subquery for the current statement execution.
     */
    public void materialise(Session session) {

        if (isCorrelated || queryExpression.isCorrelated) {
            return;
        }

        List<Object[]> rows = queryExpression.getRows(session, 0);

        synchronized (materialised) {
            materialised.put(session,
                             new Materialised(session.actionTimestamp, rows));
        }
    }

    /**
     * The rows of the subquery for the current row of the enclosing query.
     */
    public List<Object[]> getRows(Session session) {

        if (isCorrelated || queryExpression.isCorrelated) {
            return queryExpression.getRows(session, 0);
        }

        synchronized (materialised) {
            Materialised data = materialised.get(session);

            if (data != null && data.actionTimestamp == session.actionTimestamp) {
                return data.rows;
            }
        }

        materialise(session);

        synchronized (materialised) {
            return materialised.get(session).rows;
        }
    }
}
