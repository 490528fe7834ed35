/*
 * Answers nearest-term queries through a service accessor. Normally getResult sends a "find
 * nearest" request for the joined terms, limited by the inherited limit and score, and returns
 * term and similarity rows. With countStar set, it instead asks "describe model" and returns the
 * "Vocab Size" value as a single count. setResultMetaData reads countStar, so setCountStar must
 * come first for the column layout to match the rows getResult adds. The static execute overloads
 * run the same request either on a new accessor for a named table or on a caller's accessor.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.ParserDQL;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dispatcher.AbstractSelectForSemagraphExpression;

/**
 * Implement returning of nearest terms based on terms in where clause
 */
public class SelectForNearestExpression extends AbstractSelectForSemagraphExpression {

    /**
     * Switches both the result layout and the request getResult sends.
     */
    private boolean countStar;

    public SelectForNearestExpression(ParserDQL.CompileContext compileContext) {
        super(compileContext);
    }

    /**
     * Set count star
     */
    public void setCountStar(boolean countStar) {
        this.countStar = countStar;
    }

    /**
     * Get count star
     */
    public boolean getCountStar() {
        return countStar;
    }

    /**
     * Set resultant matrix metadata
     */
    public void setResultMetaData() {
        final String nearestTableColumn006 = "Term"; //Set default.
        final String nearestTableColumn007 = "Similarity"; //Set default.

        // Count mode gives a single integer column named count; otherwise the columns are Term
        // (string) and Similarity (double).
        if (countStar) {
            Type[] types = {Type.SQL_INTEGER};
            resultMetaData = ResultMetaData.newSimpleResultMetaData(types, new String[] {"count"});
        } else {
            Type[] types = {Type.STRING, Type.SQL_DOUBLE};
            resultMetaData = ResultMetaData.newSimpleResultMetaData(types, new String[] {nearestTableColumn006, nearestTableColumn007});
        }

    }

    /**
     * Get the result for nearest matched terms based on join expression
     *
     * @param session The session object currently being executed within.
     * @param maxRows The maximum number of rows to return.
     */
    @Override
    public Result getResult(Session session, int maxRows) {
        // Closed in the finally block on both paths, including the early count return.
        ServiceAccessor accessor = createServiceAccessor(session);
        try {
            Result result = Result.newDataResult(resultMetaData);
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            result.setNavigator(navigator);

            if (countStar) {
                // Only this request passes the session's request timeout; the find-nearest
                // requests are sent without one.
                SLResponse response = accessor.invokeLanguageRequest("describe model", session.getRequestTimeout());

                checkResponse(response);

                RowSet rows = response.getRowSet();
                // Takes the first row whose first column equals "Vocab Size", ignoring case, adds
                // its second column as the count and stops. If no row matches, the result is
                // empty.
                while (rows.next()) {
                    if ("Vocab Size".equalsIgnoreCase(rows.getString(1))) {
                        navigator.add(new Object[] {rows.getInt(2)});
                        break;
                    }
                }

                return result;
            }


            // The score value is converted through its string form, so Integer 1 becomes "1" and
            // then 1.0. A null score becomes Double.MIN_VALUE, which makes execute leave out the
            // min score clause.
            RowSet rows = execute(joinTerms(session), limit, score != null ? Double.valueOf(String.valueOf(score.getValue(session))) : Double.MIN_VALUE, accessor);

            while (rows.next()) {
                navigator.add(new Object[]{rows.getString(1), rows.getDouble(2)});
            }

            return result;
        } catch (Exception e) {
            // Conversion errors and response errors alike reach the caller as a
            // DataspaceException.
            throw new DataspaceException(Utils.formatExceptionWithUnrepeatedCauses(e));
        } finally {
            accessor.close();
        }
    }

    /**
     * Execute find nearest matched terms
     *
     * @param session to execute in
     * @param tableName on which to execute
     * @throws FabricComponentAccessorException
     */
    public static RowSet execute(Session session, String term, String tableName, int limit, double score) throws FabricComponentAccessorException {
        // Opened against the given table in the session's current dataspace, and closed before
        // returning.
        ServiceAccessor accessor = createServiceAccessor(session, tableName, session.currentDataspace.name);
        try {
            return execute(term, limit, score, accessor);
        } finally {
            accessor.close();
        }
    }

    /**
     * Execute find nearest matched terms
     *
     * @throws FabricComponentAccessorException
     */
    public static RowSet execute(String term, int limit, double score, ServiceAccessor accessor) throws FabricComponentAccessorException {
        // For "king", limit 5 and score 0.5, the request is "find nearest 'king'  top 5 min score
        // 0.5", with two spaces before top.
        String request = "find nearest '" + term + "' ";
        // A limit of zero or below omits the top clause.
        if (limit > 0) {
            request += " top " + limit;
        }
        // Double.MIN_VALUE is the smallest positive double, so a score of zero or below also omits
        // the clause.
        if (score > Double.MIN_VALUE) {
            request += " min score " + score;
        }
        SLResponse response = accessor.invokeLanguageRequest(request);

        checkResponse(response);

        return response.getRowSet();
    }


}
