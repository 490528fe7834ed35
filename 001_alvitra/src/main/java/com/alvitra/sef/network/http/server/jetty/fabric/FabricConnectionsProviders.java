/*
 * Holds the registered fabric connection providers and passes session-wide and global removal on
 * to each of them, while lookups by session id go through the providers until one returns a
 * connection.
 */
package com.alvitra.sef.network.http.server.jetty.fabric;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;

import java.util.ArrayList;
import java.util.List;

public class FabricConnectionsProviders {
    /**
     * Attribute key built from the class's fully qualified name.
     */
    public static final String ATTRIBUTE = FabricConnectionsProviders.class.getName();

    private List<FabricConnectionsProvider> providers = new ArrayList<>();

    public void register(FabricConnectionsProvider provider) {
        Trace.logDebug(this, "New provider '{}' registered.", provider.getClass().getName());
        providers.add(provider);
    }

    public void removeConnection(String sessionId, boolean expired) {
        Trace.logDebug(this, "Removing and closing all connection bound to sessionId {}", sessionId);
        // Each provider is asked in turn, and their boolean results are ignored.
        providers.forEach(p -> p.removeAndCloseConnection(sessionId, expired));
    }

    public void closeAllConnections() {
        Trace.logDebug(this, "Removing and closing all connection");
        providers.forEach(p -> p.removeAndCloseAllConnections());
    }

    public HTTPServerFabricConnection getConnection(String sessionId) {
        // Misses become null and are filtered out; since streams are lazy, findFirst stops at the
        // first provider, in registration order, that has a connection.
        return providers.stream().map(p -> {
            HTTPServerFabricConnection connection = p.getConnection(sessionId);
            if (connection != null) {
                return connection;
            }
            return null;
        }).filter(c -> c != null).findFirst().orElse(null);
    }
}
