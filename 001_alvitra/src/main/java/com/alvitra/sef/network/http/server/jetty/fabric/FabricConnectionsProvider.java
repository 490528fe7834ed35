/*
 * Contract for components that own the fabric connections of HTTP sessions, with static helpers
 * that carry the provider and the current connection along the request as attributes. A provider
 * hands out a connection per request through provideAndAcquireConnection.
 * releaseConnectionForRequest later finds the provider on the same request, hands the connection
 * back and clears the attribute. Both attribute keys derive from the interface's class name, so
 * they are the same for every implementation.
 */
package com.alvitra.sef.network.http.server.jetty.fabric;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.ClientId;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Implementation of this interface controls the server fabric connections.
public interface FabricConnectionsProvider {

	// Fabric connections provider is added to http request to process further http requests.
	static String ATTRIBUTE = FabricConnectionsProvider.class.getName();
	
	// Fabric connection is added to http request.
	static String ATTRIBUTE_CONNECTION = FabricConnectionsProvider.class.getName()+".connection";
	

	/**
	 * May return null after a rejection has already been written to the response, so callers must
	 * check the result before using it.
	 */
	HTTPServerFabricConnection provideAndAcquireConnection(HttpServletRequest request, HttpServletResponse response) throws ServletException;
	
	void releaseConnection(HTTPServerFabricConnection connection);
	
	HTTPServerFabricConnection getConnection(String sessionId);
	
	List<HTTPServerFabricConnection> getConnectionsForUser(String userName);
	
	HTTPServerFabricConnection getConnectionForUserAndClientId(String userName, ClientId clientId);
	
	/**
	 * Returns whether a connection was stored under the session id; the flag is passed on to the
	 * connection as its removed state.
	 */
	boolean removeAndCloseConnection(String sessionId, boolean isSessionExpired);

	void removeAndCloseAllConnections();
	
	
	public static void setConnectionToRequest(HttpServletRequest req, HTTPServerFabricConnection connection) {
		// getSession() without an argument creates a session when the request has none, so this
		// log call can create one.
		Trace.logDebug(FabricConnectionsProvider.class, "Set connection {} to request in session {}", connection, req.getSession().getId());
    	req.setAttribute(ATTRIBUTE_CONNECTION, connection);

	}

	public static void setProviderToRequest(HttpServletRequest req, FabricConnectionsProvider provider) {
    	req.setAttribute(ATTRIBUTE, provider);
	}

	public static HTTPServerFabricConnection getConnectionFromRequest(HttpServletRequest req) {
		return (HTTPServerFabricConnection)req.getAttribute(ATTRIBUTE_CONNECTION);
	}
	
	public static FabricConnectionsProvider getProviderFromRequest(HttpServletRequest req) {
		return (FabricConnectionsProvider)req.getAttribute(ATTRIBUTE);
	}
	
	/**
	 * Does nothing unless both the provider and the connection attributes are set; afterwards the
	 * connection attribute is null, so a second call is a no-op.
	 */
	public static void releaseConnectionForRequest(HttpServletRequest req) {

		FabricConnectionsProvider provider = getProviderFromRequest(req);
		if (provider != null) {
			
			HTTPServerFabricConnection connection = FabricConnectionsProvider.getConnectionFromRequest(req);
			if (connection != null) {
				
				provider.releaseConnection(connection);
    			setConnectionToRequest(req, null);

			}
		}
	}

	
}
