/*
 * Keeps every session it creates in a concurrent map keyed by session id until the session is
 * released. Releasing closes the session and then removes it from the map.
 */
package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.XMPPSessionManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XMPPSessionManagerImpl
        implements XMPPSessionManager {

    private Map<Long, XMPPSession> activeSessions = new ConcurrentHashMap<>();

    @Override
    public XMPPClientSession createClientSession()
            throws Exception {
        XMPPClientSession session = new XMPPClientSessionImpl();
        activeSessions.put(session.getId(), session);
        return session;
    }

    @Override
    public void release(XMPPSession session) {
        if (session != null) {
            session.close();
            activeSessions.remove(session.getId());
        }
    }

    @Override
    public void releaseSession(String userName) {
        XMPPSession releasedSession = null;
        // Only the first session whose user name matches, ignoring case, is released; when none
        // matches, release(null) does nothing.
        for (XMPPSession session : activeSessions.values()) {
            if (session instanceof XMPPClientSession
                    && ((XMPPClientSession) session).getUser().getName().equalsIgnoreCase(userName)) {
                releasedSession = session;
                break;
            }
        }
        release(releasedSession);
    }

    @Override
    public void releaseSessions() {
        // Iterates over a copy of the values, so each release can remove from the map without
        // affecting this loop.
        for (XMPPSession session : new ArrayList<>(activeSessions.values())) {
            release(session);
        }
        activeSessions.clear();
    }
}
