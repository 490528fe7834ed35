/*
 * Keeps listeners for session creation and destruction. Global lists apply to every session, while
 * per-session lists are keyed by session id and run when that session is destroyed. Copy-on-write
 * lists let callbacks iterate while other threads add or remove listeners, and one mutex makes
 * creating, emptying and removing a per-session list happen atomically.
 */
package com.alvitra.sef.network.http.server.jetty;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

public class HttpSessionListenersImpl implements HttpSessionListeners {

    private List<HttpSessionListener> onSessionCreatedListeners = new CopyOnWriteArrayList<>();
    private List<HttpSessionListener> onSessionDestroyedListeners = new CopyOnWriteArrayList<>();
    /**
     * Guards onSessionDestroyedListenersMap so that a list is not added to while another thread
     * removes it as empty or destroyed.
     */
    private final Object onSessionDestroyedListenersMapMutex = new Object();
    private ConcurrentHashMap<String, List<HttpSessionListener>> onSessionDestroyedListenersMap = new ConcurrentHashMap<>();

    @Override
    public void addOnSessionCreatedListener(HttpSessionListener listener){
        onSessionCreatedListeners.add(listener);
    }

    @Override
    public void removeOnSessionCreatedListener(HttpSessionListener listener){
        onSessionCreatedListeners.remove(listener);
    }

    @Override
    public void addOnSessionDestroyedListener(HttpSessionListener listener){
        onSessionDestroyedListeners.add(listener);
    }

    @Override
    public void removeOnSessionDestroyedListener(HttpSessionListener listener){
        onSessionDestroyedListeners.remove(listener);
    }

    /**
     * putIfAbsent keeps any list already stored for the session id, and the listener is appended
     * to whichever list ends up in the map.
     */
    @Override
    public void addOnSessionDestroyedListener(HttpSession session, HttpSessionListener listener){
        synchronized (onSessionDestroyedListenersMapMutex) {
            List<HttpSessionListener> listenersByRequest = new CopyOnWriteArrayList<>();
            List<HttpSessionListener> oldList = onSessionDestroyedListenersMap.putIfAbsent(session.getId(), listenersByRequest);
            if (oldList != null) {
                listenersByRequest = oldList;
            }
            listenersByRequest.add(listener);
        }
    }

    @Override
    public void removeOnSessionDestroyedListener(HttpSession session, HttpSessionListener listener){
        synchronized (onSessionDestroyedListenersMapMutex) {
            List<HttpSessionListener> listenersByRequest = onSessionDestroyedListenersMap.get(session.getId());
            if (listenersByRequest == null) {
                return;
            }
            listenersByRequest.remove(listener);
            // Removes the entry once its last listener is gone, so the map does not keep empty
            // lists for old session ids.
            if (listenersByRequest.size() == 0) {
                onSessionDestroyedListenersMap.remove(session.getId());
            }
        }
    }

    @Override
    public void onSessionCreated(HttpSession session){
        onSessionCreatedListeners.forEach(l -> l.onEvent(session));
    }

    @Override
    public void onSessionDestroyed(HttpSession session){
        // Global listeners run outside the lock. The per-session listeners then run inside it, and
        // their entry is removed, so they do not fire again unless a listener is added again for
        // the same id.
        onSessionDestroyedListeners.forEach(l -> l.onEvent(session));
        synchronized (onSessionDestroyedListenersMapMutex) {
            List<HttpSessionListener> listenersByRequest = onSessionDestroyedListenersMap.get(session.getId());
            if (listenersByRequest != null) {
                listenersByRequest.forEach(l -> {
                    l.onEvent(session);
                });
                onSessionDestroyedListenersMap.remove(session.getId());
            }
        }
    }

}
