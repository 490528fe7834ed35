/*
 * Fabric connection of client type "Client_XMPP" that stands for one XMPP client session, through
 * which user creation, advisories and events reach the fabric. The session is attached by init
 * after construction, and both the acceptor name and the client address are read from it. For that
 * reason init must run before either is asked for, and
 * XMPPFabricConnectionFactory.createConnection(session) does this.
 */
package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.advisory.XMPPClientAdvisory;
import com.alvitra.sdo.advisory.XMPPConnectionStateChangeAdvisory;
import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.dispatcher.AbstractXMPPFabricConnection;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.User;

import java.net.InetAddress;

@SuppressWarnings("WeakerAccess")
class XMPPFabricConnection extends AbstractXMPPFabricConnection {

    private XMPPClientSessionImpl session;

    /**
     * Client type passed to the base class for every connection made here.
     */
    static final String CLIENT_TYPE = "Client_XMPP";

    XMPPFabricConnection(final String name, final RuntimeContext context) {
        super(CLIENT_TYPE, name, context);
    }

    void init(final XMPPClientSessionImpl session) {
        this.session = session;
    }

    /**
     * These overrides only call the base class; redeclaring a protected method here makes it
     * callable from other classes in this package.
     */
    @Override
    protected void addAuthenticationParameter(final String key, final String value)
            throws FabricConnectionException {
        super.addAuthenticationParameter(key, value);
    }

    @Override
    protected void setAuthenticationType(final AuthenticationType authenticationType)
            throws FabricConnectionException {
        super.setAuthenticationType(authenticationType);
    }

    /**
     * Creates the user through the base class, passing "XMPP", the same name that
     * XMPPEntityStoreImpl.lookupUser checks group membership against. It then marks the user as a
     * distinguished entity and stores that change through the security manager.
     */
    protected User createUserAnonymous(String name, String password, String domain)
            throws Exception {
        User result = super.createUserAnonymous(name, password, "XMPP user",
                null, "XMPP", "Group of XMPP users", domain, false
        );
        result.setDistinguishedEntity(true);
        context.getSecurityManager().updateUser(result);
        return result;
    }

    @Override
    protected void bindProducerForSystem(String advisoryId)
            throws FabricEventDispatcherException, FabricConnectionException {
        super.bindProducerForSystem(advisoryId);
    }

    void raiseAdvisory(XMPPClientAdvisory advisory)
            throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        // Every advisory and event in this class is raised with inherited scope.
        raiseSystemAdvisory(advisory, EventScope.INHERITED);
    }

    void raiseAdvisory(XMPPConnectionStateChangeAdvisory advisory)
            throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        raiseSystemAdvisory(advisory, EventScope.INHERITED);
    }

    void raiseEvent(XMPPEvent event)
            throws FabricEventException, FabricUnboundEventException, FabricConnectionException, FabricEventSourceException {
        raiseSystemEvent(event, EventScope.INHERITED);
    }

    @Override
    protected String getAcceptorName() {
        return session.getServer().getName();
    }

    @Override
    protected InetAddress getAddress() {
        return session.getAddress();
    }
}
