/*
 * Activator-side session state. The public constructor builds a session from SL session data; it
 * has no network connection, and its id stays -1. The package constructor ties the session to an
 * ActivatorNetworkConnection and copies that connection's session id. Requests go through
 * invokeRequest, which needs the connection-backed form.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.SLSessionData;
import com.alvitra.slex.file.SLFileUtilsFactory;

public class ActivatorMFSession extends AbstractMFSession {

    /**
     * Stays -1 unless the session was built from a network connection.
     */
    private long sessionId = -1;
    private boolean fromSlangTool = false;
    /** Network connection to the Activator. */
    transient ActivatorNetworkConnection connection;
    /** Current broadcast definition, if any. */
    transient AbstractActivatorOperation.BroadcastDefinition definition;

    public ActivatorMFSession(String name, String componentName, ComponentOwner owner, boolean sessionValidation,
            String slSessionName, SLSessionData slSessionData, String nodeName, boolean fromSlangTool)
    {
        super(name, componentName, owner, sessionValidation, slSessionName, nodeName);
        this.slSessionData = slSessionData;
        this.fromSlangTool = fromSlangTool;
    }

    ActivatorMFSession(String name, String componentName, ComponentOwner owner, String slSessionName,
            ActivatorNetworkConnection connection, String nodeName, boolean fromSlangTool)
    {
        super(name, componentName, owner, false, slSessionName, nodeName);
        this.connection = connection;
        // The id is copied once here, so a later setSessionId on the connection does not reach
        // this field.
        sessionId = connection.sessionId;
        this.fromSlangTool = fromSlangTool;
    }

    public long getSessionId() {
        return sessionId;
    }

    /** {@inheritDoc} */
    public boolean isFromSlangTool() {
        return fromSlangTool;
    }

    Object invokeRequest(byte type, Object data, long timeout) throws Exception {
        // Delegates to the connection's serializing invokeRequest. The connection field is set
        // only by the package constructor.
        return connection.invokeRequest(type, data, timeout);
    }

    /**
     * Sets the broadcast definition for this session to the clone of specified definition.
     *
     * @param definition    Broadcast definition.
     */
    void setBroadcastDefinition(AbstractActivatorOperation.BroadcastDefinition definition) {
        // Stored as a clone, so later changes to the caller's object do not affect this session.
        this.definition = (AbstractActivatorOperation.BroadcastDefinition)definition.clone();
    }

    /** {@inheritDoc} */
    public <T> SLFileUtilsFactory createSLFileUtilsFactory(T callable) {
        // The callable must be an Activator, or the cast throws ClassCastException.
        return new ActivatorSLFileUtilsFactory((Activator)callable);
    }
}
