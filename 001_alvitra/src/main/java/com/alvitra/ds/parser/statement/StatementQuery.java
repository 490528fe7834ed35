package com.alvitra.ds.parser.statement;

import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.parser.expression.QueryExpression;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.session.Session;

/**
 * A query: a SELECT, a VALUES or a set operation of them. As a declared cursor of a routine it
 * carries the cursor name, and opening the cursor runs the query.
 */
public class StatementQuery extends StatementDMQL {

    public StatementQuery(Session session, QueryExpression queryExpression,
                          ParserDQL.CompileContext compileContext) {

        super(StatementTypes.SELECT_CURSOR, StatementTypes.X_SQL_DATA,
              session.getCurrentDataspaceName());

        this.statementReturnType = StatementTypes.RETURN_RESULT;
        this.queryExpression     = queryExpression;

        setDatabaseObjects(session, compileContext);
        checkAccessRights(session);
    }

    /**
     * Runs the query; the rows are limited by the maximum the session sets.
     */
    @Override
    Result getResult(Session session) {

        Result result = queryExpression.getResult(session, session.getMaxRows());

        result.setStatement(this);

        return result;
    }

    @Override
    public ResultMetaData getResultMetaData() {

        if (isExplain) {
            return ResultMetaData.newSingleColumnMetaData("OPERATION");
        }

        return queryExpression.getMetaData();
    }

    @Override
    void collectTableNamesForRead(OrderedHashSet set) {

        queryExpression.getBaseTableNames(set);
        collectSubqueryAndRoutineTableNames(set);
    }

    /**
     * An updatable query (a cursor FOR UPDATE) locks its base table for writing.
     */
    @Override
    void collectTableNamesForWrite(OrderedHashSet set) {

        if (queryExpression.isUpdatable()) {
            queryExpression.getBaseTableNames(set);
        }
    }
}
