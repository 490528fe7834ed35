/*
 * Computes a similarity score for terms through a service accessor and returns it as a one-row,
 * one-column SCORE result. getResult sends the joined terms in a "calculate similarity" request.
 * The static execute overloads chain downward: a session and table open an accessor, a term pair
 * is joined with a comma, and the joined string is sent.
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
 * Implement returning of similarity scores between two terms
 */
public class SelectForSimilarityExpression extends AbstractSelectForSemagraphExpression {

    public SelectForSimilarityExpression(ParserDQL.CompileContext compileContext) {
        super(compileContext);
    }

    /**
     * Set resultant matrix meta data
     */
    public void setResultMetaData() {
        final String similarityTableColumn001 = "SCORE"; //Set default.

        Type[] types = {Type.SQL_DOUBLE};
        // getResult builds its Result from this metadata, so this must run first.
        resultMetaData = ResultMetaData.newSimpleResultMetaData(types, new String[] {similarityTableColumn001});
    }

    /**
     * Get the result for similarity score based on join expression
     */
    @Override
    public Result getResult(Session session, int maxRows) {
        // Closed in the finally block whether the request succeeds or fails.
        ServiceAccessor accessor = createServiceAccessor(session);
        try {
            Result result = Result.newDataResult(resultMetaData);
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            result.setNavigator(navigator);

            RowSet rows = execute(joinTerms(session), accessor);
            // Only the first returned row is used, and it supplies the single score added to the
            // navigator.
            rows.next();
            navigator.add(new Object[]{rows.getDouble(1)});

            return result;
        } catch (Exception e) {
            // Any failure reaches the caller as a DataspaceException carrying the formatted cause
            // chain.
            throw new DataspaceException(Utils.formatExceptionWithUnrepeatedCauses(e));
        } finally {
            accessor.close();
        }
    }

    /**
     * Execute find similarity score
     *
     * @throws FabricComponentAccessorException
     */
    public static RowSet execute(Session session, String term1, String term2, String tableName) throws FabricComponentAccessorException {
        // Opened against the given table in the session's current dataspace, and closed before
        // returning.
        ServiceAccessor accessor = createServiceAccessor(session, tableName, session.currentDataspace.name);
        try {
            return execute(term1, term2, accessor);
        } finally {
            accessor.close();
        }
    }

    /**
     * Execute find similarity score
     *
     * @throws FabricComponentAccessorException
     */
    public static RowSet execute(String term1, String term2, ServiceAccessor accessor) throws FabricComponentAccessorException {
        // The pair "cat" and "dog" becomes the single string "cat,dog".
        return execute(term1 + "," + term2, accessor);
    }

    /**
     * Execute find similarity score
     *
     * @throws FabricComponentAccessorException
     */
    public static RowSet execute(String terms, ServiceAccessor accessor) throws FabricComponentAccessorException {
        // That string gives the request "calculate similarity 'cat,dog' ", with a trailing space.
        String request = "calculate similarity '" + terms + "' ";

        SLResponse response = accessor.invokeLanguageRequest(request);

        checkResponse(response);

        return response.getRowSet();
    }
}
