/*
 * Client-side SL file message raiser that works through the session's network connection. open and
 * close send request types 12 and 13 with the session as payload and a 5000 timeout. raise sends
 * type 6 with the message wrapped as an event and converts the reply back to an SLFileMessage.
 * Every failure from open or raise reaches the caller as an IOException.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.IAbstractEvent;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.slex.file.SLFileMessageRaiser;

import java.io.IOException;

class ActivatorSLFileMessageRaiserRemote implements SLFileMessageRaiser {

    private ActivatorMFSession session;

    ActivatorSLFileMessageRaiserRemote(ActivatorMFSession session) {
        this.session = session;
    }

    /** {@inheritDoc} */
    public void open() throws IOException {
        try {
            session.invokeRequest((byte)12, session, 5000);
        }
        catch (Exception exception) {
            throw new IOException("Opening ActivatorSLFileMessageRaiserRemote failed.", exception);
        }
    }

    /** {@inheritDoc} */
    public void close() {
        try {
            session.invokeRequest((byte)13, session, 5000);
        }
        catch (Exception exception) {
            // Close failures are logged and not rethrown, so closing never throws.
            Activator.logException(exception, "Closing ActivatorSLFileMessageRaiserRemote failed.", true);
        }
    }

    /**
     * Carries an SLFileMessage as an IAbstractEvent and OpaqueDatagram so it can be sent as a
     * request payload. setData casts, so any other type throws ClassCastException.
     */
    private static class WrapperEvent extends IAbstractEvent implements OpaqueDatagram {

        private SLFileMessage data;

        WrapperEvent(SLFileMessage data) {
            this.data = data;
        }

        /** {@inheritDoc} */
        public void setData(Object data) throws SDOException, SecurityViolationException {
            this.data = (SLFileMessage)data;
        }

        /** {@inheritDoc} */
        public SLFileMessage getData() throws SDOException {
            return data;
        }
    }

    /** {@inheritDoc} */
    public SLFileMessage raise(SLFileMessage requestMessage, long timeout) throws IOException {
        try {
            // Component name, SL session name and timeout are overwritten from the session and the
            // argument before sending.
            requestMessage.setComponentName(session.getComponentName());
            requestMessage.setSLSessionName(session.getSLSessionName());
            requestMessage.setTimeout(timeout);
            Object response = session.invokeRequest((byte)6, new WrapperEvent(requestMessage),
                    timeout);
            // A direct SLFileMessage is returned as is, and an OpaqueDatagram is unwrapped. A
            // FabricRequestException contributes only its cause; any other Throwable is wrapped;
            // anything else is an error.
            if (response instanceof SLFileMessage)
                return (SLFileMessage)response;
            if (!(response instanceof OpaqueDatagram)) {
                if (response instanceof FabricRequestException)
                    throw new IOException(((FabricRequestException)response).getCause());
                if (response instanceof Throwable)
                    throw new IOException((Throwable)response);
                throw new Exception("Wrong response received '" + response.getClass().getSimpleName() +
                        "', but expected 'SLFileMessage' or 'OpaqueDatagram'.");
            }
            else
                return (SLFileMessage)((OpaqueDatagram)response).getData();
        }
        catch (Exception exception) {
            // IOExceptions pass through unchanged and everything else is wrapped, so callers only
            // see IOException.
            if (exception instanceof IOException)
                throw (IOException)exception;
            throw new IOException(exception);
        }
    }
}
