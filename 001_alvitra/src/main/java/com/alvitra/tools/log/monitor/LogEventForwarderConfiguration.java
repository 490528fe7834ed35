package com.alvitra.tools.log.monitor;

import com.alvitra.sef.enums.EventScope;

/**
 * Settings of the Log Event Forwarder: the target system it connects to and how log events are
 * raised there.
 */
public interface LogEventForwarderConfiguration {

    /**
     * Name of the monitor configuration obtained from the target system.
     */
    String getName();

    void setName(String name);

    boolean hasName();

    /**
     * URL of the target system.
     */
    String getUrl();

    void setUrl(String url);

    String getUserName();

    void setUserName(String userName);

    String getPassword();

    void setPassword(String password);

    /**
     * Number of reconnect attempts after a connection break; negative means no limit.
     */
    int getReconnectAttempts();

    void setReconnectAttempts(int reconnectAttempts);

    /**
     * Time in seconds between reconnect attempts.
     */
    long getReconnectInterval();

    void setReconnectInterval(long reconnectInterval);

    /**
     * Scope of the raised log events.
     */
    EventScope getEventScope();

    void setEventScope(EventScope eventScope);

    /**
     * True if log events go to the target system only, not to the local management node.
     */
    boolean isNoLocal();

    void setNoLocal(boolean noLocal);
}
