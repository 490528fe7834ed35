/*
 * Runs term classification through a service accessor and returns the clusters as a result.
 * getResult sends a "classify" request built from the joined terms and clustersCount. It then
 * turns each returned row into a cluster number and an array of the terms in that cluster.
 * getResult builds its Result from resultMetaData, so setResultMetaData must run first, after any
 * alias setters. The static execute overloads let other callers classify directly: one opens its
 * own accessor for a named table and returns one label per term, and the other reuses a caller's
 * accessor and returns the raw rows.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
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

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implement classification of terms
 */
public class SelectForClassifyExpression extends AbstractSelectForSemagraphExpression {

    /**
     * Sent as the "cluster count" value; it stays 0 unless set.
     */
    private int clustersCount;
    /**
     * When set, its name replaces the default CLUSTER column heading.
     */
    private NameManager.SimpleName clusterAlias;
    /**
     * When set, its name replaces the default SET column heading.
     */
    private NameManager.SimpleName setAlias;

    public SelectForClassifyExpression(ParserDQL.CompileContext compileContext) {
        super(compileContext);
    }

    /**
     * Set clusters count
     */
    public void setClustersCount(int clustersCount) {
        this.clustersCount = clustersCount;
    }

    /**
     * Get clusters count
     */
    public int getClustersCount() {
        return clustersCount;
    }

    /**
     * Set cluster table alias
     */
    public void setClusterAlias(NameManager.SimpleName clusterAlias) {
        this.clusterAlias = clusterAlias;
    }

    /**
     * Get cluster table alias
     */
    public NameManager.SimpleName getClusterAlias() {
        return clusterAlias;
    }

    /**
     * Set cluster table set alias
     */
    public void setSetAlias(NameManager.SimpleName setAlias) {
        this.setAlias = setAlias;
    }

    /**
     * Get cluster table set alias
     */
    public NameManager.SimpleName getSetAlias() {
        return setAlias;
    }


    /**
     * Set resultant matrix metadata
     */
    public void setResultMetaData() {
        final String clusterTableColumn005 = "CLUSTER"; //Set default.
        final String clusterTableColumn006 = "SET";     //Set default.

        String clusterCol = clusterTableColumn005;
        if (clusterAlias != null) {
            clusterCol = clusterAlias.name;
        }
        String setCol = clusterTableColumn006;
        if (setAlias != null) {
            setCol = setAlias.name;
        }

        // The order matches the navigator rows built in getResult: an integer cluster id, then an
        // array of members.
        Type[] types = {Type.SQL_INTEGER, Type.SQL_ARRAY_ALL_TYPES};
        resultMetaData = ResultMetaData.newSimpleResultMetaData(types, new String[] {clusterCol, setCol});

    }

    /**
     * Get the result for classification based on join expression
     */
    @Override
    public Result getResult(Session session, int maxRows) {
        // Closed in the finally block whether the request succeeds or fails.
        ServiceAccessor accessor = createServiceAccessor(session);
        try {
            Result result = Result.newDataResult(resultMetaData);
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            result.setNavigator(navigator);

            RowSet rows = execute(joinTerms(session), clustersCount, accessor);

            while (rows.next()) {
                // The second column is a comma-separated string, so "apple,pear" becomes a
                // two-element Object array {"apple", "pear"} beside the cluster number from column
                // 1.
                navigator.add(new Object[]{rows.getInt(1), Arrays.asList(rows.getString(2).split(",")).toArray(new Object[] {})});
            }

            return result;
        } catch (Exception e) {
            // Every failure, including response errors, reaches the caller as a DataspaceException
            // carrying the formatted cause chain.
            throw new DataspaceException(Utils.formatExceptionWithUnrepeatedCauses(e));
        } finally {
            accessor.close();
        }
    }

    /**
     * Execute Classification
     *
     * @throws FabricComponentAccessorException
     * @throws SQLException
     */
    public static int[] execute(Session session, List<String> terms, String tableName, int count) throws FabricComponentAccessorException, SQLException {
        // Opened against the given table in the session's current dataspace, and closed in the
        // finally block.
        ServiceAccessor accessor = createServiceAccessor(session, tableName, session.currentDataspace.name);
        try {
            // For terms [a, b] and count 3, the request is "classify 'a,b' cluster count 3
            // labels".
            String request = "classify '" +
                    terms.stream().collect(Collectors.joining(",")) + "' cluster count " + count  + " labels";
            SLResponse response = accessor.invokeLanguageRequest(request);

            checkResponse(response);



            RowSet rows = response.getRowSet();
            // Sized to the number of terms, and filled in row order with column 1 of each row. If
            // fewer rows come back, the remaining slots stay 0.
            int[] result = new int[terms.size()];
            int size = 0;
            while (rows.next()) {
                result[size++] = rows.getInt(1);
            }

            return result;
        } finally {
            accessor.close();
        }
    }

    /**
     * Execute Classification on column
     * @throws FabricComponentAccessorException
     */
    public static RowSet execute(String terms, int count, ServiceAccessor accessor) throws FabricComponentAccessorException {
        // Unlike the list overload, this adds no "labels" suffix. For "x,y" and count 2, the
        // request is "classify 'x,y' cluster count 2".
        String request = "classify '" + terms + "' cluster count " + count;
        SLResponse response = accessor.invokeLanguageRequest(request);

        checkResponse(response);

        return response.getRowSet();
    }
}
