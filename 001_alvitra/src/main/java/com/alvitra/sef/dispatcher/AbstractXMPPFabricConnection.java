/*
 * Builds client information for a local fabric connection reached over XMPP. The information pairs
 * the component reference and the XMPP protocol with the acceptor name and address that each
 * subclass supplies.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.LinkProtocol;

import java.net.InetAddress;

public abstract class AbstractXMPPFabricConnection extends LocalFabricConnection {

	protected AbstractXMPPFabricConnection(String id, String name, RuntimeContext context) {
		super(id, name, context);
	}

	@Override
	protected RuntimeExchange.ClientInfo getClientInfo() {
		return new RuntimeExchange.ClientInfo(component.reference, LinkProtocol.XMPP, getAcceptorName(), getAddress());
	}

	protected abstract String getAcceptorName();

	protected abstract InetAddress getAddress();

}
