/*
 * Describes a search tag by first answering from local operations and then, when the tool is
 * connected, merging in the session's answer to the same statement.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DescribeSearchTagOperation;

public class SLANGToolDescribeSearchTagOperation extends DescribeSearchTagOperation<SLANGTool>
{
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        SLResponse response = internalInvoke(statement, session);

        if (callable.isConnected()) {
            SLResponse sessionResponse = callable.invokeSessionRequest(statement);
            // The session result is merged only when it is OK and carries a row set; otherwise the
            // local response is returned unchanged, and the tag is taken from the statement's
            // Definition.
            if (sessionResponse.isOK() && sessionResponse.getRowSet() != null) {
                if (sessionResponse.isOK() && sessionResponse.getRowSet() != null) {
                    response = mergeResponses(response, sessionResponse, ((Definition)statement).getTag());
                }
            }
        }

        return response;
    }
}
