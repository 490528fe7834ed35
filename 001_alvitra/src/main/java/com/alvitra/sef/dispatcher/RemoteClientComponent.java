package com.alvitra.sef.dispatcher;

import com.alvitra.sef.cli.ClientComponent;
import com.alvitra.sef.enums.ComponentModel;

/**
 * Client component connected to a remote event fabric instance.
 */
class RemoteClientComponent extends AbstractClientComponent implements ClientComponent {
	
	/**
	 * Transient, so the connection is never serialized with the component and must be supplied
	 * again after deserialization.
	 */
	transient RemoteFabricConnection connection;
	
	/**
	 * @param conn remote fabric connection
	 */
	RemoteClientComponent(String name, ComponentModel compontentModel, RemoteFabricConnection conn) {
		// No local handle is passed; all traffic goes through the remote connection.
		super(name, null, compontentModel);
		this.connection = conn;
	}
	
	@Override
	boolean isConnectionValid() {
		// A connection that is open but being force-closed counts as invalid.
		return connection.isOpened && !connection.exchange.forcedClosingInProgress;
	}
	
	@Override
	protected void initPackageManifestManager() {
	}
	
	@Override
	void initIsSecurityEnabled() throws Exception {
		// request 31 queries whether security is enabled on the remote side
		isSecurityEnabled = (Boolean)connection.raiseInstantInternalRequest(31, null);
	}
	
	@Override
	void initSecurityManager() throws Exception {
		if (securityManager == null) {
		    // Creates the proxy at most once, and only when security is enabled and the connection
		    // reports not opened.
		    if (!connection.isOpened() && isSecurityEnabled()) {
			    securityManager = new ClientSecurityManagerProxy(connection);
			}
		}
	}
}
