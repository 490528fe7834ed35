/*
 * Builds SLFileUtils whose raiser depends on the file-session context. CLIENT uses the remote
 * raiser over the session's connection; SERVER uses the local raiser through the Activator. In
 * both cases the session must be an ActivatorMFSession.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileMessageRaiser;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;

class ActivatorSLFileUtilsFactory extends SLFileUtilsFactory {

    private Activator activator;

    ActivatorSLFileUtilsFactory(Activator activator) {
        this.activator = activator;
    }

    /** {@inheritDoc} */
    protected SLFileUtils onCreate(SLFileMessageRaiser raiser, String filename, int bufferLen) {
        return new SLFileUtils(raiser, filename, bufferLen);
    }

    /** {@inheritDoc} */
    protected SLFileMessageRaiser createSLFileMessageRaiser(SLFileSessionContext context, String componentName,
            String slSessionName, MFSession session) {
        switch (context) {
            case CLIENT:
                return new ActivatorSLFileMessageRaiserRemote((ActivatorMFSession)session);
            case SERVER:
                return new ActivatorSLFileMessageRaiserLocal(activator, (ActivatorMFSession)session);
            // Any context other than CLIENT or SERVER is rejected with a RuntimeException.
            default:
                throw new RuntimeException("Invalid SLFileSessionContext!");
        }
    }
}
