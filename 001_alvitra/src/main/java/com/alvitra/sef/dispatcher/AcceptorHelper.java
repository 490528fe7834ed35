/*
 * Holds the runtime context for an acceptor. It forwards acceptor start and stop events to the
 * context's exchange, and it passes authentication to the security manager when security is
 * enabled. init must run first to set the context. The start and stop hooks do nothing while the
 * context is null, but authenticate needs it to be set.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.DigestCalculator;
import com.alvitra.sef.security.SecurityManagerException;

import java.util.Map;

public abstract class AcceptorHelper extends CloneableDataObject {

	/**
	 * Transient, so it is not carried through serialization and must be set again by init.
	 */
	transient protected RuntimeContext context;

	public abstract String getName();

	protected void init(RuntimeContext context) throws Exception {
		this.context = context;
	}

	protected void onStartAcceptor(LinkAddress address, boolean recovery) {
		if (context != null) {
			context.exchange.onStartAcceptor(address, recovery);
		}
	}

	protected void onStopAcceptor(LinkAddress address, boolean recovery) {
		if (context != null) {
			context.exchange.onStopAcceptor(address, recovery);
		}
	}

	protected void closeSession(String sessionId) {
	}

	protected void authenticate(String userName, String userAuthStatus, Map<String, String> properties, AuthenticationType type, DigestCalculator digestCalculator) throws SecurityManagerException {
		if (context.isSecurityEnabled()) {
			context.securityManagerImpl.authenticate(type, userName, userAuthStatus, properties, digestCalculator);
		}
	}

	public RuntimeContext getRuntimeContext() {
		return context;
	}

}
