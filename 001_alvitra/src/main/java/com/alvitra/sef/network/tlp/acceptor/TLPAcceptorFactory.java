/*
 * Creates, looks up and registers TLPAcceptor objects kept under /sys/network/acceptors/tlp.
 * createAcceptor builds one only for exactly TLPAcceptor.class and returns null for any other
 * class, subclasses included. When no factory was injected, TLPAcceptor falls back to the
 * inherited connectionFactory through getConnectionFactory.
 */
package com.alvitra.sef.network.tlp.acceptor;

import com.alvitra.sef.dispatcher.AbstractTLPAcceptorFactory;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.tlp.ConnectionFactory;

/**
 * Factory for TLP acceptors stored in /sys/network/acceptors/tlp.
 */
public class TLPAcceptorFactory extends AbstractTLPAcceptorFactory {

	public TLPAcceptorFactory() {
		super("TLPAcceptorFactory", TLPAcceptor.class.getSimpleName(), "/sys/network/acceptors/tlp");
	}

	@Override
	protected Class getDefaultAcceptorClass() {
		return TLPAcceptor.class;
	}
	
	@Override
	public LinkProtocol getAcceptorProtocol() {
		// Reports TLP even for acceptors with SSL enabled; each acceptor's own protocol comes from
		// TLPAcceptor.getProtocol.
		return LinkProtocol.TLP;
	}
	
	@Override
	public TLPAcceptor createAcceptor(String acceptorName, Class acceptorClass) {
		if (acceptorClass.equals(TLPAcceptor.class)) {
			return new TLPAcceptor(acceptorName);
		}
		return null;
	}
	
	@Override
	public TLPAcceptor lookupAcceptor(String acceptorName) {
		// Narrows the inherited lookup's declared return type to TLPAcceptor.
		return super.lookupAcceptor(acceptorName);
	}
	
	@Override
	protected void addSupportedTypes() {
		addSupportedType(TLPAcceptor.class.getSimpleName(), TLPAcceptor.class, "Core TLP Acceptor object.");
	}

	protected ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}
}
