/*
 * Holds an SLSession and forwards script queries to it. close releases the session and clears the
 * field, so repeated closes do nothing.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.DataspaceException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.slang.SLSession;

public class RuntimeTypeWrapper implements CloseableWrapper {

    transient SLSession session = null;

    public RuntimeTypeWrapper(SLSession session) {
        this.session = session;
    }

    public SLResponse query(String script) throws Throwable {
        SLResponse response = null;

        if (session != null) {
            try {
                response = session.slangRequest(script, 0L);
            } catch (Exception e) {
                throw new DataspaceException(e.getMessage());
            }
        }

        // Only an interruption reported with the exact message "Execution interrupted." closes the
        // session and rethrows its exception. Other failed responses are returned for the caller
        // to inspect, and a null session yields null.
        if (response != null && !response.isOK() && response.getException() != null &&
                response.getException().getMessage().equals("Execution interrupted.")) {
            session.close();
            throw response.getException();
        }
        return response;
    }

    @Override
    public void close() {
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
