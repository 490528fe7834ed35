/*
 * Describes a search tag locally, then asks the remote side, and merges both answers when the
 * remote one succeeds with a row set.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DescribeSearchTagOperation;

class SLSessionDescribeSearchTagOperation extends DescribeSearchTagOperation<GenericSLSession> {

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
        SLResponse response = internalInvoke(slStatement, session);
        // Uses a fixed 10000 ms timeout for the remote call rather than the timeout argument.
        SLResponse remoteResponse = callable.invokeRequest(slStatement, 10000L);
        if (remoteResponse.isOK() && remoteResponse.getRowSet() != null) {
            // The cast assumes the statement is a DescribeSearchTagOperation.Definition, so any
            // other statement type throws here.
            String tag = ((DescribeSearchTagOperation.Definition) slStatement).getTag();
            response = mergeResponses(response, remoteResponse, tag);
        }
        return response;
    }

}
