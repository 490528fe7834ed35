/*
 * Plain data object behind LogEventForwarderConfiguration; each getter returns its field exactly
 * as last set, and clone narrows the copy made by CloneableDataObject to this type.
 */
package com.alvitra.tools.log.monitor;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.enums.EventScope;

/**
 * Saved with the Log Monitor (alias "LogEventForwarderConfiguration"). A reconnect interval of 0
 * and a null event scope are replaced by their defaults when the forwarder is set up.
 */
public class LogEventForwarderConfigurationImpl extends CloneableDataObject
    implements LogEventForwarderConfiguration {

    private String name;
    private String url;
    private String userName;
    private String password;
    /**
     * Defaults to -1, which by the interface's rule means no limit on reconnect attempts.
     */
    private int reconnectAttempts = -1;
    private long reconnectInterval;
    private EventScope eventScope;
    /**
     * Defaults to true, so a new configuration sends log events to the target system only, and
     * forward skips the local forwarder until this is set to false.
     */
    private boolean noLocal = true;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean hasName() {
        // An empty name counts as no name, the same as null.
        return name != null && !name.isEmpty();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int getReconnectAttempts() {
        return reconnectAttempts;
    }

    @Override
    public void setReconnectAttempts(int reconnectAttempts) {
        this.reconnectAttempts = reconnectAttempts;
    }

    @Override
    public long getReconnectInterval() {
        return reconnectInterval;
    }

    @Override
    public void setReconnectInterval(long reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    @Override
    public EventScope getEventScope() {
        return eventScope;
    }

    @Override
    public void setEventScope(EventScope eventScope) {
        this.eventScope = eventScope;
    }

    @Override
    public boolean isNoLocal() {
        return noLocal;
    }

    @Override
    public void setNoLocal(boolean noLocal) {
        this.noLocal = noLocal;
    }

    @Override
    public LogEventForwarderConfigurationImpl clone() {
        // The cast relies on super.clone() returning an object of this runtime class.
        return (LogEventForwarderConfigurationImpl) super.clone();
    }
}
