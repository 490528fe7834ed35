/*
 * Polling contract that ObserverThread drives for one or several connections.
 */
package com.alvitra.runtime.mf.admin.dfo;

public interface Observer {
    void execute();
    void disconnect();
    boolean isReconnectRetriesExceeded();
    boolean isConnected();
    public String getName();
}
