/*
 * Hands out fabric connections to authenticated REST requests, letting only one request per HTTP
 * session hold a connection at a time and keeping idle connections in a pool for reuse.
 * provideAndAcquireConnection locks the session, then reuses the session's idle connection or,
 * when configured, borrows an idle one from another session of the same user, and otherwise opens
 * a new one. releaseConnection puts the connection back in the pool and unlocks the session. One
 * ReentrantLock guards the connection list, the idle map and the locked-session set, and two
 * conditions wake requests waiting for a session or for a per-user slot.
 * removeAndCloseAllConnections shuts the provider down, after which no new connections are opened.
 */
package com.alvitra.sef.network.http.server.jetty.fabric;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.ClientId;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.session.AbstractSession;

public class FabricConnectionsProviderForRest extends AbstractFabricConnectionsProvider {
    /**
     * Every connection this provider opened and still tracks, whether in use or idle; the per-user
     * limit counts this list.
     */
    private List<HTTPServerFabricConnection> allConnections = new ArrayList<>();
    /**
     * Idle connections keyed by the HTTP session id they are bound to; a connection sits here only
     * between a release and its next acquisition.
     */
    private Map<String, HTTPServerFabricConnection> availableConnections = new HashMap<>();
    /**
     * Ids of sessions whose request currently holds a connection; added on acquire, removed on
     * release, on failure or on removal.
     */
    private Set<String> lockedSessions = new HashSet<>();
    /**
     * Guards the three collections; being reentrant, it lets releaseConnection and
     * removeAndCloseConnection run from code that already holds it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled when a connection returns to the pool or is removed, waking requests blocked on
     * the per-user limit.
     */
    private final Condition conditionConnections = lock.newCondition();
    /**
     * Signalled whenever a session id leaves lockedSessions, waking requests waiting for that
     * session.
     */
    private final Condition conditionSessions = lock.newCondition();

    /**
     * Volatile because it is read outside the lock before a new connection is opened; only
     * removeAndCloseAllConnections clears it.
     */
    private volatile boolean running = true;

    // advanced properties
    private Boolean shareConnectionsBetweenSessions;
    private Boolean shareConnectionsBetweenUrls;
    private Integer connectionsPerUserLimit;
    /**
     * Both timeouts are in seconds, and a negative value fails at once instead of waiting.
     */
    private Integer connectionWaitTimeout;
    private Integer lockedSessionWaitTimeout;


    public FabricConnectionsProviderForRest(HTTPAcceptor acceptor) {
        super(acceptor);

        JettyAdvancedProperties.Properties properties = JettyAdvancedProperties.build(acceptor.getConfiguration());

        shareConnectionsBetweenSessions = properties.getBooleanProperty("jetstream.rest.share.connection.between.sessions");
        shareConnectionsBetweenUrls = properties.getBooleanProperty("jetstream.rest.share.connection.between.uris");
        connectionsPerUserLimit = properties.getIntProperty("jetstream.rest.connections.per.user.limit");
        connectionWaitTimeout = properties.getIntProperty("jetstream.rest.connection.wait.timeout");
        lockedSessionWaitTimeout = properties.getIntProperty("jetstream.rest.locked.session.wait.timeout");

        // URL sharing is consulted only inside the session-sharing branch of
        // acquireConnectionInternal, so on its own it has no effect.
        if (shareConnectionsBetweenUrls && !shareConnectionsBetweenSessions) {
            Trace.logInfo(this, "WARNING: HTTP server advanced property {} is true but {} is false. That means that share between URLs also disabled.",
                    "jetstream.rest.share.connection.between.uris",
                    "jetstream.rest.share.connection.between.sessions");
        }
    }

    @Override
    public HTTPServerFabricConnection provideAndAcquireConnection(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        HTTPCredentials credentials = (HTTPCredentials)request.getAttribute(HTTPCredentials.ATTRIBUTE);

        if (credentials == null) {
            throw new ServletException("Request is not authorized.");
        }

        HttpSession session = null;
        HTTPServerFabricConnection connection = null;
        try {
            lock.lock();

            try {
                session = request.getSession(true);
                if (session == null) throw new ServletException("Request is not authorized or doesn't have valid session.");

                // only one request per session at a time; wait for the session to be released
                long waitTime = lockedSessionWaitTimeout * 1000;
                long startTime = System.currentTimeMillis();
                while (lockedSessions.contains(session.getId())) {
                    if (waitTime >= 0) {
                        try {
                            conditionSessions.await(waitTime > 0 ? waitTime : 30000, TimeUnit.MILLISECONDS);
                            if (waitTime > 0) {
                                waitTime = waitTime - (System.currentTimeMillis() - startTime);
                                startTime = System.currentTimeMillis();
                                if (waitTime <= 0) {
                                    waitTime = -1;
                                }
                            }
                        } catch (InterruptedException exception) {
                            // Clearing session stops the finally block from unlocking a session
                            // that the other request still holds.
                            session = null;
                            throw new ServletException("Request has been interrupted.");
                        }
                    } else {
                        session = null;
                        throw new ServletException("Only one request per session is allowed.");
                    }
                }
                // The session stays locked until the returned connection is released; if no
                // connection results, the finally block below unlocks it.
                lockedSessions.add(session.getId());

                connection = acquireConnectionInternal(request, session, credentials);
            } finally {
                lock.unlock();
            }

            // Opening happens outside the lock so a slow open doesn't stall other sessions, while
            // the session lock taken above still keeps other requests for this session out.
            if (connection == null && running) {
                connection = createAndOpenRestConnectionInternal(request, session);
            }

            if (connection != null) {
                FabricConnectionsProvider.setConnectionToRequest(request, connection);
                FabricConnectionsProvider.setProviderToRequest(request, this);
                initAndTouchConnection(connection, request);
            }
        } finally {
            // Covers exits without a connection, including exceptions while acquiring or opening,
            // so waiters on the same session can go on.
            if (connection == null && session != null) {
                lock.lock();
                try {
                    lockedSessions.remove(session.getId());
                    conditionSessions.signalAll();
                } finally {
                    lock.unlock();
                }
            }
        }

        return connection;
    }

    /**
     * Runs with the lock held. Tries, in order, the connection already attached to the request,
     * the session's own idle connection and, with sharing between sessions, an idle connection of
     * the same user. Returns null when the caller should open a new one, and throws when the
     * per-user limit is reached and no wait time is left.
     */
    private HTTPServerFabricConnection acquireConnectionInternal(HttpServletRequest request, HttpSession session, HTTPCredentials credentials) throws ServletException {
        HTTPServerFabricConnection connection = FabricConnectionsProvider.getConnectionFromRequest(request);
        if (connection != null && !Objects.equals(connection.getHttpSessionId(), session.getId())) {
            // connection is bound to another session so release it
            releaseConnection(request);
            connection = null;
        }

        if (connection == null) {
            // Taking it out of the idle map marks it as in use.
            connection = availableConnections.remove(session.getId());

            if (connection != null && !connection.getUserName().equalsIgnoreCase(credentials.getUserName())) {
                // remove because userName has been changed
                allConnections.remove(connection);
                connection.setRemoved(true);

                try {
                    connection.close();
                } catch (Exception ignore) {
                }
                connection = null;
            }

            // try get connection from the pool
            if (connection == null && shareConnectionsBetweenSessions) {
                // Example: a 45-second timeout gives 45000 ms. The first await lasts at most 30000
                // ms, then the elapsed time is subtracted and the loop retries. Once the budget is
                // negative, the next pass that finds the limit still reached throws.
                long timeToWait = connectionWaitTimeout >= 0 ? TimeUnit.SECONDS.toMillis(connectionWaitTimeout) : -1;
                long startTime = System.currentTimeMillis();
                boolean waitForConnection = false;
                do {
                    waitForConnection = false;
                    Map.Entry<String, HTTPServerFabricConnection> entry = null;
                    // Takes the first idle connection of the same user, ignoring case; without URL
                    // sharing, its initial context path must also match the request's.
                    if (shareConnectionsBetweenUrls) {
                        entry = availableConnections.entrySet().stream()
                                .filter(c -> c.getValue().getUserName().equalsIgnoreCase(credentials.getUserName())).findFirst()
                                .orElse(null);
                    } else {
                        String contextPath = AuthenticationHelper.getRequestContextPath(request);
                        entry = availableConnections.entrySet().stream()
                                .filter(c -> c.getValue().getUserName().equalsIgnoreCase(credentials.getUserName()) &&
                                             Objects.equals(c.getValue().getInitialContextPath(), contextPath))
                                .findFirst().orElse(null);
                    }

                    if (entry != null) {
                        // Re-keyed to the new session: it leaves the idle map here and is put back
                        // under this session id on release.
                        availableConnections.remove(entry.getKey());
                        connection = entry.getValue();
                        Trace.logDebug(this, "{} rest connection moved to session {}.", connection, session.getId());
                        connection.setHttpSessionId(session.getId());
                    }

                    // The limit applies only when positive. With 3 connections and a limit of 3
                    // the request waits or fails; with 2 the loop ends with null and the caller
                    // opens a third.
                    if (connection == null && connectionsPerUserLimit > 0) {
                        long connectionsCountPerUser = allConnections.stream().filter(c -> Objects.equals(c.getUserName(), credentials.getUserName())).count();
                        if (connectionsCountPerUser >= connectionsPerUserLimit) {
                            if (timeToWait < 0) {
                                throw new ServletException("REST connections limit  " + connectionsCountPerUser + " of " + connectionsPerUserLimit + " is reached for user " + credentials.getUserName() + ".");
                            } else if (timeToWait >= 0) {
                                try {
                                    waitForConnection = true;
                                    // await releases the lock, so other requests can release or
                                    // remove connections and signal conditionConnections.
                                    conditionConnections.await(Math.min(timeToWait, 30000), TimeUnit.MILLISECONDS);
                                    if (connectionWaitTimeout > 0) {
                                        timeToWait = timeToWait - (System.currentTimeMillis() - startTime);
                                        startTime = System.currentTimeMillis();
                                    }
                                } catch (InterruptedException e) {
                                    throw new ServletException("Request has been interrupted.");
                                }
                            }
                        }
                    }
                } while (running && connection == null && waitForConnection);
            }
        }

        // A dead connection taken from the pool is discarded and null is returned so that a fresh
        // one gets opened.
        if (connection != null && (connection.isRemoved() || !connection.isOpened() || connection.isClosed())) {
            Trace.logInfo(this, "Removing connection {}, because it was {}.", connection, connection.isRemoved() ? "removed" : !connection.isOpened() ? "closed or not opened" : "closed");
            removeAndCloseConnection(connection.getHttpSessionId(), false);
            connection = null;
        }

        // Do not proceed any anonymous connections, if credentials are not anonymous!
        if (!credentials.isAnonymousUser() && connection != null && connection.getUserName() != null && connection.getUserName().equals("anonymous")) {
            releaseConnection(connection);
            releaseConnection(request);
            connection = null;
        }
        return connection;
    }

    /**
     * Opens the connection outside the lock, then rechecks under the lock that the session is
     * still valid and the provider still running before adding the connection to allConnections;
     * it enters the idle map only when released. On any failure the connection is dropped and
     * closed, the session's inactive interval is set to 1 second, and the cause is rethrown inside
     * a ServletException.
     */
    private HTTPServerFabricConnection createAndOpenRestConnectionInternal(HttpServletRequest request, HttpSession session) throws ServletException {
        HTTPServerFabricConnection connection = createConnectionInternal(request, true);
        try {
            session.setMaxInactiveInterval(0);
            connection.setEventScope(EventScope.GLOBAL);
            connection.open();

            lock.lock();
            try {
                // The session may have been invalidated, or the provider shut down, while open
                // ran; throwing sends control to the cleanup in the catch.
                if (!((AbstractSession)session).isValid() || !running) {
                    Trace.logError(this, "{} It seems that session was expired or invalidated while opening a rest connection. Closing this connection.", connection);

                    throw new Exception("HTTP session expired.");
                }

                connection.touch();
                AuthenticationHelper.touchSession(session);
                allConnections.add(connection);

                Trace.logDebug(this, "{} New rest connection created. Rest connections count: {}", connection.toStringMaxInfo(), allConnections.size());
            } finally {
                lock.unlock();
            }
        } catch (Exception exception) {
            if (connection != null) {
                allConnections.remove(connection);
                session.setMaxInactiveInterval(1);
                try {
                    connection.setRemoved(true);
                    connection.close();
                } catch (Exception e) {
                    Trace.logDebug(this, "{} Failed to close rest connection.", connection);
                }
            }

            throw new ServletException(exception);
        }
        return connection;
    }

    /**
     * Clearing the request attribute makes a later call for the same request do nothing.
     */
    public void releaseConnection(HttpServletRequest request) {
        HTTPServerFabricConnection connection = FabricConnectionsProvider.getConnectionFromRequest(request);

        if (connection != null) {
            releaseConnection(connection);
            FabricConnectionsProvider.setConnectionToRequest(request, null);
        }
    }

    @Override
    public void releaseConnection(HTTPServerFabricConnection connection) {
        HTTPServerFabricConnection oldConnection = null;

        lock.lock();
        try {
            if (connection.getHttpSessionId() != null) {
                lockedSessions.remove(connection.getHttpSessionId());
                conditionSessions.signalAll();
            }

            if (allConnections.contains(connection)) {
                oldConnection = availableConnections.put(connection.getHttpSessionId(), connection);

                // Another connection already idle under the same session id is dropped here and
                // closed after the lock is released.
                if (oldConnection != null && oldConnection != connection) {
                    allConnections.remove(oldConnection);
                    Trace.logInfo(this, "WARNING: Two fabric connection with the same sessionId. {} replaced with {}.", oldConnection.toStringMaxInfo(), connection.toStringMaxInfo());
                }

                conditionConnections.signalAll();
            } else {
                // Makes the check below skip closing, since oldConnection is then the connection
                // itself.
                oldConnection = connection;
            }
        } finally {
            lock.unlock();
        }

        // Closing runs outside the lock so that a slow close doesn't block other requests.
        if (oldConnection != null && oldConnection != connection) {
            oldConnection.setRemoved(true);
            try {
                oldConnection.close();
            } catch (Exception ignore) {
            }
        }
}

    @Override
    public HTTPServerFabricConnection getConnection(String sessionId) {
        lock.lock();
        try {
            // Searches connections in use as well as idle ones.
            return allConnections.stream().filter(c -> c.getHttpSessionId().equals(sessionId)).findFirst().orElse(null);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<HTTPServerFabricConnection> getConnectionsForUser(String userName) {
        lock.lock();
        try {
            return allConnections.stream().filter(c -> Objects.equals(c.getUserName(), userName)).collect(Collectors.toList());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public HTTPServerFabricConnection getConnectionForUserAndClientId(String userName, ClientId clientId) {
        lock.lock();
        try {
            // Client ids are compared by their string form, and only opened connections match.
            return allConnections.stream().filter(c -> c.getUserName() != null && c.getUserName().equals(userName) && c.getClientId() != null && c.getClientId().toString().equals(clientId.toString()) && c.isOpened()).findFirst()
                    .orElse(null);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean removeAndCloseConnection(String sessionId, boolean expired) {
        lock.lock();
        HTTPServerFabricConnection connection = null;
        try {
            lockedSessions.remove(sessionId);
            conditionSessions.signalAll();

            connection = availableConnections.remove(sessionId);
            if (connection == null) {
                connection = allConnections.stream().filter(c -> c.getHttpSessionId().equals(sessionId)).findFirst().orElse(null);
            }

            if (connection != null) {
                allConnections.remove(connection);
                connection.setRemoved(expired);

                if (Trace.isDebugEnabled(getClass())) {
                    Trace.logDebug(this, connection + " Closing and removing " + (expired ? "expired." : "removed") + " rest connection, connections count: " + allConnections.size());
                }
            }

            conditionConnections.signalAll();
        } finally {
            lock.unlock();
        }

        if (connection != null) {
            try {
                connection.setRemoved(true);
                connection.close();
            } catch (Exception closeFailed) {
                Trace.logDebug(this, connection + " Closing rest connection failed. Cause: " + closeFailed.getMessage());
            }

            return true;
        }
        return false;
    }

    @Override
    public void removeAndCloseAllConnections() {
        lock.lock();
        try {
            for (HTTPServerFabricConnection connection : allConnections) {
                try {
                    connection.close();
                } catch (Exception ignore) {
                }
            }
            allConnections.clear();
            availableConnections.clear();
            lockedSessions.clear();
            running = false;

            conditionConnections.signalAll();
            conditionSessions.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
