/*
 * Turns a rowset that must hold exactly one column and one row into a REST response carrying that
 * single value. The value is sent raw when the request asks for no rowset, and is otherwise
 * wrapped in DSResultSingleValue. Any shape check or read failure is logged and becomes a 500 DSQL
 * error response.
 */
package com.alvitra.sef.network.http.server.servlet.dataspace;

import com.alvitra.Trace;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.servlet.AbstractRestResponse;
import com.alvitra.sef.network.http.server.servlet.RestErrorResponse;
import com.alvitra.sef.network.http.server.servlet.RestResponse;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public class DSResultSingleValueResponse implements DSResult {

    public static AbstractRestResponse build(RowSet rowSet, FabricHTTPRequest url) {
        try {
            if (rowSet.getMeta().getColumnCount() > 1) throw new Exception("RowSet has more than one columns.");
            if (!rowSet.next()) throw new Exception("RowSet has no rows.");

            RestResponse result = RestResponse.build(AbstractRestResponse.isNorowset(url) ? rowSet.getObject(1) : new DSResultSingleValue(rowSet.getObject(1)));
            // This check runs only after the response is built, so a second row still throws away
            // that response and yields the error response from the catch block.
            if (rowSet.next()) throw new Exception("RowSet has more than one rows.");
            return result;
        } catch (Exception e) {
            Trace.logException(DSResultUpdateCountResponse.class, e, false);
            return RestErrorResponse.build(new ServletError(500, "DSQL", "Failed to get single value result from rowset.", e));
        }
    }

    /**
     * Holder that is serialized in place of the raw value; its toString prints a null value as the
     * text null.
     */
    public static class DSResultSingleValue {
        private Object value;

        DSResultSingleValue(Object value) {
            this.value = value;
        }
        @SuppressWarnings("unused")
        public Object getValue() {
            return value;
        }

        public String toString() {
            return value != null ? value.toString() : "null";
        }
    }
}
