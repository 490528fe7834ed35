/*
 * Builds REST responses for update counts, either from an int directly or from the first column of
 * a rowset's first row. With norowset on the request the bare number is sent; otherwise it is
 * wrapped in DSResultUpdateCount so it serializes as an object.
 */
package com.alvitra.sef.network.http.server.servlet.dataspace;

import com.alvitra.Trace;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.servlet.AbstractRestResponse;
import com.alvitra.sef.network.http.server.servlet.RestErrorResponse;
import com.alvitra.sef.network.http.server.servlet.RestResponse;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public class DSResultUpdateCountResponse implements DSResult {

    public static AbstractRestResponse build(int updateCount, FabricHTTPRequest url) {
        return RestResponse.build(RestResponse.isNorowset(url) ? updateCount : new DSResultUpdateCount(updateCount));
    }

    /**
     * Rows after the first are never read; an empty rowset or a failing read is logged and turned
     * into a 500 DSQL error response.
     */
    public static AbstractRestResponse build(RowSet rowSet, FabricHTTPRequest url) {
        try {
            if (!rowSet.next()) throw new Exception("RowSet doesn't contain rows.");
            return build(rowSet.getInt(1), url);
        } catch (Exception e) {
            Trace.logException(DSResultUpdateCountResponse.class, e, false);
            return RestErrorResponse.build(new ServletError(500, "DSQL", "Failed to get update count from rowset.", e));
        }
    }

    public static class DSResultUpdateCount {
        private int updateCount;

        DSResultUpdateCount(int updateCount) {
            this.updateCount = updateCount;
        }

        @SuppressWarnings("unused")
        public int getUpdateCount() {
            return updateCount;
        }
    }

}
