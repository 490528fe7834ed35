/*
 * Makes XMPPFabricConnection instances bound to a client session, using the runtime context
 * singleton and the factory's client name. The security-token operations of the base factory are
 * rejected with UnsupportedOperationException.
 */
package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.cli.http.HTTPFabricConnection;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;
import com.alvitra.runtime.RuntimeContext;

class XMPPFabricConnectionFactory extends FabricConnectionFactory {

    XMPPFabricConnection createConnection(final XMPPClientSessionImpl session)
            throws FabricConnectionFactoryException {
        // The cast holds as long as the base createConnection returns what
        // createConnectionInstance below builds; init must follow so the connection has its
        // session before use.
        XMPPFabricConnection result = (XMPPFabricConnection) super.createConnection();
        result.init(session);
        return result;
    }

    @Override
    protected FabricConnection createConnectionInstance() {
        return new XMPPFabricConnection(getClientName(), RuntimeContext.getInstance());
    }

    @Override
    public HTTPFabricConnection createConnection(String securityToken)
            throws FabricConnectionFactoryException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    protected void initBasicConnectionParameters(FabricConnection connection)
            throws FabricConnectionException {
        doInitBasicConnectionParameters(connection);
    }

    @Override
    public void setSecurityToken(String securityToken) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }
}
