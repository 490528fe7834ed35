/*
 * Lists search tags from local operations and, when the tool is connected, merges in the session's
 * list if that answer is OK and has a row set.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.ListSearchTagsOperation;

class SLANGToolListSearchTagsOperation extends ListSearchTagsOperation<SLANGTool> {

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The local list is always built first, so it is what gets returned when the tool is
        // disconnected or the session answer is unusable.
        SLResponse response = internalInvoke(statement, session);

        if (callable.isConnected()) {
            SLResponse sessionResponse = callable.invokeSessionRequest(statement);
            if (sessionResponse.isOK() && sessionResponse.getRowSet() != null) {
                response = mergeResponses(response, sessionResponse);
            }
        }

        return response;
    }

}
