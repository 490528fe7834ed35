/*
 * Contract for registering session creation and destruction callbacks, either for every session or
 * for one session, and for firing them. ATTRIBUTE is a key built from this interface's name.
 */
package com.alvitra.sef.network.http.server.jetty;

import javax.servlet.http.HttpSession;

public interface HttpSessionListeners {
    String ATTRIBUTE = HttpSessionListeners.class.getName();

    void addOnSessionCreatedListener(HttpSessionListener listener);

    void addOnSessionDestroyedListener(HttpSessionListener listener);

    /**
     * Registers a listener that runs only when this particular session is destroyed.
     */
    void addOnSessionDestroyedListener(HttpSession session, HttpSessionListener listener);

    void removeOnSessionCreatedListener(HttpSessionListener listener);

    void removeOnSessionDestroyedListener(HttpSessionListener listener);

    void removeOnSessionDestroyedListener(HttpSession session, HttpSessionListener listener);

    void onSessionCreated(HttpSession session);

    void onSessionDestroyed(HttpSession session);
}
