/*
 * Base for connection providers that turns an authorized servlet request into a new fabric
 * connection bound to the request's HTTP session. createConnectionInternal reads the credentials
 * an earlier step stored on the request and builds the connection through a factory keyed by the
 * session id. It then copies the user name, password, keys and digest calculator onto the
 * connection and fixes authentication to digest. If any step after the factory fails, the
 * half-built connection is closed and its session is set to expire almost at once. Subclasses own
 * storage and lookup, and initAndTouchConnection rebinds a stored connection to each new request.
 */
package com.alvitra.sef.network.http.server.jetty.fabric;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnectionFactory;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnectionImpl;
import com.alvitra.sef.security.AuthenticationType;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class AbstractFabricConnectionsProvider implements FabricConnectionsProvider {
	/**
	 * Lease period given to every connection at creation, before it is opened; it is public and
	 * not final, so a change affects only connections created afterwards.
	 */
	public static long LEASE_PERIOD_FOR_NOT_OPENED_CONNECTON_SECONDS = 20000;
	
	private HTTPAcceptor acceptor;
	
	
	public AbstractFabricConnectionsProvider(HTTPAcceptor acceptor) {
		this.acceptor = acceptor;
	}
	
	
	protected HTTPServerFabricConnection createConnectionInternal(HttpServletRequest request, boolean isRestSession) throws ServletException {
		// Credentials must have been stored on the request by an authentication step earlier in
		// the chain; without them no session or connection is created.
		HTTPCredentials httpCredentials = (HTTPCredentials) request.getAttribute(HTTPCredentials.ATTRIBUTE);
		if (httpCredentials == null) {
			throw new ServletException("Request is not authorized.");
		}

		// Create new http session and fabric connection.
		HttpSession httpSession = request.getSession(true);
		// The session id becomes the connection's key; getSession(true) above creates a session
		// when the request has none, so it always exists here.
		String httpSessionId = httpSession.getId();
		HTTPServerFabricConnectionImpl httpConnection = null;
		try {

			// Create new NotAuthorized connection
			HTTPServerFabricConnectionFactory factory = new HTTPServerFabricConnectionFactory(httpSessionId, isRestSession, acceptor.getRuntimeContext());
			// The fields set below are copied from the request's credentials, and authentication
			// is always digest.
			httpConnection = factory.createConnection(acceptor, request);
			
			httpConnection.setUserName(httpCredentials.getUserName());
			httpConnection.setPassword(httpCredentials.getCredentials());
			httpConnection.setAuthenticationParameters(httpCredentials.getKeys());
			httpConnection.setAuthenticationType(AuthenticationType.DIGEST);
			httpConnection.setDigestCalculator(httpCredentials.getDigestCalculator());
			httpConnection.setLeasePeriod(LEASE_PERIOD_FOR_NOT_OPENED_CONNECTON_SECONDS);

		} catch (Exception t) {

			// httpConnection is still null when the factory call itself failed, so there is
			// nothing to close. Otherwise the session is cut to one second of inactivity and the
			// connection closed, and a close failure is only logged so the original cause is what
			// gets rethrown.
			if (httpConnection != null) {
				// Close session - close connection
				httpSession.setMaxInactiveInterval(1);
				try {
					httpConnection.close();
				} catch (Exception e) {
					Trace.logDebug(this, "{} Failed to close connection.", httpConnection);
				}
			}
			throw new ServletException(t);
		}
		return httpConnection;
	}

	/**
	 * Used for both new and reused connections: init binds the connection to the acceptor and the
	 * current request, then touch marks it active. A null connection does nothing, and the cast
	 * requires the implementation class.
	 */
	void initAndTouchConnection(HTTPServerFabricConnection conn, HttpServletRequest request) {
		if (conn != null) {
			((HTTPServerFabricConnectionImpl) conn).init(acceptor, request);
		}
		if (conn != null) {
			conn.touch();
		}
	}

}
