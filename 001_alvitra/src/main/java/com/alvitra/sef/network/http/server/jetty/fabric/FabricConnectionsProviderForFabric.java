/*
 * Keeps one fabric connection per HTTP session in a map guarded by a single lock, and decides for
 * each request whether to reuse, replace, create or reject a connection. A connection is created
 * only when the request carries a reconnect, login or anonymous parameter. Any other request
 * without a live connection has its session invalidated and gets a session-expired response.
 * Rejections are counted per remote address and FabricSession parameter in a static map shared by
 * all instances, logged about once per minute per key and pruned lazily. After
 * removeAndCloseAllConnections the provider refuses every further request.
 */
package com.alvitra.sef.network.http.server.jetty.fabric;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.ClientId;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.dispatcher.AbstractAuthenticator;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.authentication.Authenticator;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// Checks all requests against the currently running fabric sessions
// (one fabric connection per http session).
public class FabricConnectionsProviderForFabric extends AbstractFabricConnectionsProvider {

	/**
	 * Set only by removeAndCloseAllConnections and read under lock, so requests after shutdown
	 * fail instead of adding to the cleared map.
	 */
	private boolean isClosed = false;

	/**
	 * Keyed by HTTP session id; it is a plain HashMap, so every access goes through lock.
	 */
	private Map<String, HTTPServerFabricConnection> connections = new HashMap<String, HTTPServerFabricConnection>();
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Window in milliseconds for grouping rejected requests in the log; entries idle for this plus
	 * five seconds are pruned.
	 */
	private static final Long UNAUTORIZED_SESSIONS_KEEP_TIMEOUT = 60000L;
	/**
	 * Value pairs the start time of the current window with the number of rejections counted in
	 * it.
	 */
	private static final ConcurrentHashMap<String, Pair<AtomicLong, AtomicInteger>> unauthorizedSessions = new ConcurrentHashMap<>();
	/**
	 * A single permit lets one thread prune at a time; other threads skip pruning instead of
	 * waiting.
	 */
	private static final Semaphore unauthorizedSessionsSemaphore = new Semaphore(1);

	private final AbstractAuthenticator commonAuthenticator;
	/**
	 * Used for the session-expired response unless the common authenticator recognizes
	 * authentication in the request.
	 */
	private AbstractAuthenticator httpAuthenticator;

	public FabricConnectionsProviderForFabric(HTTPAcceptor acceptor, AbstractAuthenticator authenticator, AbstractAuthenticator commonAuthenticator) {
		super(acceptor);

		this.httpAuthenticator = authenticator;
		this.commonAuthenticator = commonAuthenticator;
	}

	/**
	 * Returns null when the request was rejected and the response already written; otherwise the
	 * connection is also stored on the request together with this provider.
	 */
	public HTTPServerFabricConnection provideAndAcquireConnection(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		// Clean unauthorized sessions timeout:
		cleanupUnauthorizedSessions();

		HTTPCredentials httpCredentials = (HTTPCredentials) request.getAttribute(HTTPCredentials.ATTRIBUTE);
		if (httpCredentials == null) {
			throw new ServletException("Request is not authorized.");
		}

		HttpSession httpSession = request.getSession(true);
		HTTPServerFabricConnection conn = null;

		// Check connection has started for the user. If this is true
		// just use it.
		lock.lock();
		try {

			if (isClosed) {
				throw new ServletException("Http acceptor is stopped.");
			}

			// A connection found here was stored by an earlier request in the same session.
			conn = connections.get(httpSession.getId());
			if (conn != null) {
				// User names are compared case-insensitively. The lock is reentrant, so
				// removeAndCloseConnection can take it again from here.
				if (!conn.getUserName().equalsIgnoreCase(httpCredentials.getUserName())) {

					Trace.logDebug(this, 
							"Connection {} owned by {} is started using by user {} in session {}, Closing and opening the new one.",
							conn, conn.getUserName(), httpCredentials.getUserName(), httpSession.getId());
					
					removeAndCloseConnection(httpSession.getId(), false);
				}
			}
			
			if (conn != null) {
				// Covers connections closed or removed elsewhere while still referenced here, as
				// well as one just removed above.
				if (conn.isRemoved() || conn.isClosed()) {
					
					Trace.logDebug(this, "Connection {} is {}. Opening the new one.", conn, conn.isRemoved() ? "removed" : "closed");
					
					removeAndCloseConnection(httpSession.getId(), false);
					
					// Do not use connection. Close and create the new one.
					conn = null;					
				}
			}
			
			if (conn == null) {

				// If user logins and there is no connection for this httpsession
				// create new connection.
				if (request.getParameter("reconnect") != null
						|| request.getParameter("login") != null
						|| request.getParameter("anonymous") != null) {
					// opens new connection:

					// Create new session connection and add to map.
					conn = createConnectionInternal(request, false);
					// Keyed by the id the connection carries, which createConnectionInternal took
					// from this request's session.
					connections.put(conn.getHttpSessionId(), conn);

					Trace.logDebug(this,
							"{} New http connection created. Http connections count: {}",
							conn.toStringMaxInfo(), connections.size());


				} else {

					// Connection for this httpSessionId is not found. Reject session:
					// invalidate current http session and send session expired.
					if (httpSession != null) {
						// Invalidating drops the session, so the client has to start a new one.
						httpSession.invalidate();
					}

					// just send rejected session.
					logUnauthorizedRequest(request);
					// The response carries code 7003; an IOException while writing it is wrapped,
					// so callers only ever see ServletException.
					try {
						// Use the common authenticator if the request carries its authentication.
						AbstractAuthenticator auth = commonAuthenticator.containsAuthentication(request) ? commonAuthenticator: httpAuthenticator;
						auth.sendSessionExpired(request, response,
								new Authenticator.AuthenticationFailedException(
										"Unknown or missing fabric session id in request.",
										"7003"));
					} catch (IOException e) {
						throw new ServletException(e);
					}

					// Null tells the caller the response is already complete.
					return null;
				}
			}

		} finally {
			lock.unlock();
		}

		// All 'isClosed' checks are made.
		FabricConnectionsProvider.setConnectionToRequest(request, conn);
		FabricConnectionsProvider.setProviderToRequest(request, this);

		// Runs for new and reused connections alike, after the lock is released.
		initAndTouchConnection(conn, request);

		return conn;
	}

	/**
	 * Connections stay in the map for the life of their session and nothing is pooled, so there is
	 * nothing to do here.
	 */
	public void releaseConnection(HTTPServerFabricConnection conn) {
		// No pooling here.
	}

	public HTTPServerFabricConnection getConnection(String sessionId) {
		lock.lock();
		try {
			return connections.get(sessionId);
		} finally {
			lock.unlock();
		}

	}

	public List<HTTPServerFabricConnection> getConnectionsForUser(String userName) {
		lock.lock();
		try {
			// User names must match exactly here, and only opened connections count; the list is a
			// new snapshot taken under lock.
			return this.connections.values().stream()
					.filter(c -> c.getUserName() != null && c.getUserName().equals(userName) && c.isOpened())
					.collect(Collectors.toList());
		} finally {
			lock.unlock();
		}
	}

	public HTTPServerFabricConnection getConnectionForUserAndClientId(String userName, ClientId clientId) {
		lock.lock();
		try {
			return this.connections.values().stream()
					.filter(c -> {
						// Client ids are compared by their string form, so clientId must not be
						// null; the first match in map iteration order is returned, or null.
						return c.getUserName() != null 
								&& c.getUserName().equals(userName) 
								&& c.getClientId() != null 
								&& c.getClientId().toString().equals(clientId.toString())
								&& c.isOpened();
					}).findFirst().orElse(null);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The connection is taken out of the map under lock and closed after unlock, so a slow close
	 * does not hold up other sessions.
	 */
	public boolean removeAndCloseConnection(String sessionId, boolean isSessionExpired) {
		HTTPServerFabricConnection connection = null;
		lock.lock();
		try {
			connection = connections.remove(sessionId);
			if (connection != null) {
				connection.setRemoved(isSessionExpired);
				if (Trace.isDebugEnabled(getClass())) {
					Trace.logDebug(this,
							"{} Closing and removing {} http connection, connections count: {}",
							connection, isSessionExpired ? "expired." : "removed", connections.size());
				}
			}
		} finally {
			lock.unlock();
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				Trace.logError(this, "{} Close of http connection failed. Cause: {}",
						connection, e.getMessage());
				Trace.logException(this, e, true);
			}
		}

		// False means nothing was stored under that id, which includes a second call for the same
		// id.
		return connection != null;
	}

    public void removeAndCloseAllConnections() {
        lock.lock();
        Trace.logDebug(this, "Closing and removing all fabric connections.");
        try {
            // Set before closing, so any request waiting on the lock fails once it gets it.
            isClosed = true;
            connections.values().forEach(c -> {
                try {
                    // Close failures are ignored so the remaining connections are still closed and
                    // the map is cleared.
                    c.close();
                } catch (Exception e) {
                }
            });
            connections.clear();
        } finally {
            lock.unlock();
        }
    }

	// **********************************************************************
	// ****************** Unauthorized sessions final-check *****************
	// **********************************************************************

	private void cleanupUnauthorizedSessions() {
		// The cheap isEmpty check comes first, then tryAcquire so a cleanup already running is
		// skipped rather than waited for; emptiness is checked again once the permit is held.
		if (!unauthorizedSessions.isEmpty() && unauthorizedSessionsSemaphore.tryAcquire()) {
			try {
				if (!unauthorizedSessions.isEmpty()) {

					Long now = System.currentTimeMillis();
					for (Map.Entry<String, Pair<AtomicLong, AtomicInteger>> entry : unauthorizedSessions.entrySet()) {
						// Example: with the 60000 ms window, an entry whose window started 66000
						// ms ago is removed and one started 64000 ms ago stays. Removing while
						// iterating a ConcurrentHashMap does not throw.
						if ((now - entry.getValue().first.get()) > UNAUTORIZED_SESSIONS_KEEP_TIMEOUT + 5000) {
							unauthorizedSessions.remove(entry.getKey());
						}
					}
				}
			} finally {
				unauthorizedSessionsSemaphore.release();
			}
		}
	}

	// After each UNAUTORIZED_SESSIONS_KEEP_TIMEOUT log message with count of unauthorized sessions
	private void logUnauthorizedRequest(HttpServletRequest request) {

		Pair<AtomicLong, AtomicInteger> entry;

		int requestsCount = 0;
		Long now = System.currentTimeMillis();
		long previousRequestTime = now;

		// A missing FabricSession parameter appends the text null, so all such requests from one
		// address share a key.
		String addr = request.getRemoteAddr() + "-" + request.getParameter("FabricSession");

		if ((entry = unauthorizedSessions.get(addr)) == null) {
			entry = new Pair<AtomicLong, AtomicInteger>(new AtomicLong(now), new AtomicInteger(0));
			// putIfAbsent settles a race on the first request: if another thread inserted first,
			// its entry is returned and only counted into, and only the inserting thread logs at
			// once.
			entry = unauthorizedSessions.putIfAbsent(addr, entry);

			if (entry != null) {
				entry.second.incrementAndGet();
			} else {
				requestsCount = 1;
			}
		} else if ((now - entry.first.get()) > UNAUTORIZED_SESSIONS_KEEP_TIMEOUT) {

			// Window expired: only the thread whose getAndSet still sees the old start takes and
			// resets the count, so one thread logs per window. Example: first request at 0 s logs
			// 1; requests at 10 s and 30 s count to 2; one at 70 s resets the start and logs 3
			// requests in the last 70 seconds.
			previousRequestTime = entry.first.get();

			if ((now - entry.first.getAndSet(now)) > UNAUTORIZED_SESSIONS_KEEP_TIMEOUT) {
				requestsCount = entry.second.getAndSet(0);
				requestsCount++;
			} else {
				entry.second.incrementAndGet();
			}
		} else {
			entry.second.incrementAndGet();
		}

		// Logged at error level only for the first request of a key and the first request after
		// each window; all others are only counted.
		if (requestsCount > 0) {
			Trace.logError(
					this, 
					"Unknown or missing fabric session id in request '{}?{}' from '{}'. {} requests in last {} seconds. Reconnect is required.",
					request.getRequestURI(), request.getQueryString(), request.getRemoteAddr(), requestsCount, 
					(int) ((now - previousRequestTime) / 1000));
		}
	}
}
