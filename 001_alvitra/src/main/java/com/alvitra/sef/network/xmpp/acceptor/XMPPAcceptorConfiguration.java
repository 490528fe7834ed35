/*
 * Mutable settings for an XMPP acceptor, with defaults set in the field initializers: name,
 * description, listening URL, auto-start and abort-on-failure flags, anonymous registration, event
 * scope, thread pool size and backlog size. Every setter calls touch, so getTimestamp reports when
 * the object was created or last changed. The name, description, URL, auto-start and
 * abort-on-failure accessors are package-private, so code outside the package reaches them through
 * XMPPAcceptor.
 */
package com.alvitra.sef.network.xmpp.acceptor;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.SystemDataObject;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.xmpp.server.XMPPConfiguration;

import java.util.Date;

public class XMPPAcceptorConfiguration extends CloneableDataObject implements SystemDataObject, XMPPConfiguration {

    private String  name                    = "Default";
    private String  description             = "Default XMPP acceptor";
    private String  url                     = "localhost:5222";
    private boolean autoStart               = false;
    private boolean abortOnFailure          = false;
    private boolean anonymousRegistration   = true;
    private EventScope eventScope           = EventScope.OBSERVABLE;
    private int maxThreadsInPool            = 100;
    private int backlogSize                 = 50;

    /**
     * Milliseconds since the epoch. The constructor sets it right away, so it holds the creation
     * time until the first setter runs.
     */
    private long timeStamp  = 0;

    /**
     * Package-private, so only code in this package, such as XMPPAcceptor, can create instances.
     */
    XMPPAcceptorConfiguration() {
        touch();
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
        touch();
    }

    String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
        touch();
    }

    String getURL() {
        return url;
    }

    void setURL(String url) {
        this.url = url;
        touch();
    }

    boolean isAutoStart() {
        return autoStart;
    }

    void setAutoStart(boolean isAutoStart) {
        this.autoStart = isAutoStart;
        touch();
    }

    boolean abortOnFailure() {
        return abortOnFailure;
    }

    void setAbortOnFailure(boolean abortOnFailure) {
        this.abortOnFailure = abortOnFailure;
        touch();
    }

    @Override
    public boolean getAnonymousRegistration() {
        return anonymousRegistration;
    }

    void setAnonymousRegistration(boolean anonymousRegistration) {
        this.anonymousRegistration = anonymousRegistration;
        touch();
    }

    public EventScope getEventScope() {
        return eventScope;
    }

    public void setEventScope(EventScope eventScope) {
        this.eventScope = eventScope;
        touch();
    }

    @Override
    public int getMaxThreadsInPool() {
        return maxThreadsInPool;
    }

    public void setMaxThreadsInPool(int maxThreadsInPool) {
        this.maxThreadsInPool = maxThreadsInPool;
        touch();
    }

    @Override
    public int getBacklogSize() {
        return backlogSize;
    }

    public void setBacklogSize(int backlogSize) {
        this.backlogSize = backlogSize;
        touch();
    }

    @Override
    public java.util.Date getTimestamp() {
        // Builds a new Date on each call, so callers cannot change the stored time through the
        // returned object.
        return new Date(timeStamp);
    }

    @Override
    public void touch() {
        timeStamp = System.currentTimeMillis();
    }
}
