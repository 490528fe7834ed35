/*
 * Answers a list-search-tags statement with the tags computed locally, plus those returned by
 * running the definition's script through callable with a 10-second timeout.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.ListSearchTagsOperation;

class SLSessionListSearchTagsOperation extends ListSearchTagsOperation<GenericSLSession> {
    /**
     * Merges local search tags with those returned by the session's request.
     */
    @Override
    public SLResponse invoke(SLStatement operation, MFSession mfSession, long timeout)
            throws Exception {
        SLResponse localResponse = internalInvoke(operation, mfSession);
        SLResponse actualResponse =
            callable.invokeRequest(((ListSearchTagsOperation.Definition)operation).getScript(), 10000);
        // A failed result, or one without a row set, is dropped and the local response is returned
        // unchanged.
        if (actualResponse.isOK() && (actualResponse.getRowSet() != null)) {
            localResponse = mergeResponses(localResponse, actualResponse);
        }
        //
        return localResponse;
    }
}
