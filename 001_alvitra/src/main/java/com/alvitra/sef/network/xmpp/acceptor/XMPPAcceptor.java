/*
 * Acceptor for the XMPP link protocol. It keeps its settings in an XMPPAcceptorConfiguration and
 * hands the running work to an XMPP server built in init. init creates the server with the
 * configuration, a session manager and an entity store, then registers one processor for each
 * element key. doStart refuses to start unless the runtime context has security enabled, and
 * otherwise starts the server; doStop stops it. Most accessors pass straight through to the
 * configuration. init must run before doStart, doStop or closeSession, because all three use the
 * server that init creates.
 */
package com.alvitra.sef.network.xmpp.acceptor;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.mf.admin.AbstractAcceptor;
import com.alvitra.sef.network.mf.admin.AcceptorException;
import com.alvitra.sef.network.xmpp.server.impl.XMPPAbstractServerImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPEntityStoreImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPServerImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPSessionManagerImpl;
import com.alvitra.sef.network.xmpp.server.jabber.Streams;
import com.alvitra.sef.network.xmpp.server.jabber.client.Body;
import com.alvitra.sef.network.xmpp.server.jabber.client.Iq;
import com.alvitra.sef.network.xmpp.server.jabber.client.Message;
import com.alvitra.sef.network.xmpp.server.jabber.client.Presence;
import com.alvitra.sef.network.xmpp.server.jabber.client.Priority;
import com.alvitra.sef.network.xmpp.server.jabber.client.Show;
import com.alvitra.sef.network.xmpp.server.jabber.client.Status;
import com.alvitra.sef.network.xmpp.server.jabber.client.Subject;
import com.alvitra.sef.network.xmpp.server.jabber.iq.Ping;
import com.alvitra.sef.network.xmpp.server.jabber.iq.auth.Digest;
import com.alvitra.sef.network.xmpp.server.jabber.iq.auth.Password;
import com.alvitra.sef.network.xmpp.server.jabber.iq.auth.Query;
import com.alvitra.sef.network.xmpp.server.jabber.iq.auth.Resource;
import com.alvitra.sef.network.xmpp.server.jabber.iq.auth.Username;
import com.alvitra.sef.network.xmpp.server.jabber.iq.register.Remove;
import com.alvitra.sef.network.xmpp.server.jabber.iq.roster.Group;
import com.alvitra.sef.network.xmpp.server.jabber.iq.roster.Item;
import com.alvitra.sef.network.xmpp.server.jabber.iq.vcardtemp.VCard;

public class XMPPAcceptor extends AbstractAcceptor {

    /**
     * Created in both constructors, so it is never null; the name, description, URL and flag
     * accessors read and write it.
     */
    private XMPPAcceptorConfiguration configuration;
    /**
     * Transient, so it is not serialized with the acceptor; it is null until init runs.
     */
    private transient XMPPAbstractServerImpl server;

    /**
     * Without a name argument, the acceptor takes the configuration's default name "Default".
     */
    public XMPPAcceptor() {
        this.configuration = new XMPPAcceptorConfiguration();
    }

    public XMPPAcceptor(String name) {
        this.configuration = new XMPPAcceptorConfiguration();
        this.configuration.setName(name);
    }

    @Override
    public LinkProtocol getProtocol() {
        return LinkProtocol.XMPP;
    }

    @Override
    protected boolean isSuitableProtocol(LinkProtocol protocol) {
        return protocol == LinkProtocol.XMPP;
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public String getDescription() {
        return configuration.getDescription();
    }

    @Override
    public void setDescription(String description) {
        configuration.setDescription(description);
    }

    @Override
    public String getURL() {
        return configuration.getURL();
    }

    @Override
    public void setURL(String url) {
        configuration.setURL(url);
    }

    @Override
    public boolean autoStart() {
        return configuration.isAutoStart();
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        configuration.setAutoStart(autoStart);
    }

    @Override
    public boolean abortOnFailure() {
        return configuration.abortOnFailure();
    }

    @Override
    public void setAbortOnFailure(boolean abortOnFailure) {
        configuration.setAbortOnFailure(abortOnFailure);
    }

    @Override
    public boolean anonymousRegistration() {
        return configuration.getAnonymousRegistration();
    }

    @Override
    public void setAnonymousRegistration(boolean anonymousRegistration) {
        configuration.setAnonymousRegistration(anonymousRegistration);
    }

    @Override
    public void setEnableSSL(boolean enableSSL) {
    }

    /**
     * Returns the same configuration object that this acceptor's accessors read and write, not a
     * copy.
     */
    public XMPPAcceptorConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    protected void doStart() throws AcceptorException {
        // The security check comes before server.start, so with security disabled the server is
        // never started. Both start failures report code 6002.
        if (!context.isSecurityEnabled()) {
            throw new AcceptorException(6002, "Starting XMPP acceptor '" + getName() + "' failed. Cause: security is disabled.");
        }

        try {
            server.start();

        } catch (Exception exception) {
            throw new AcceptorException(6002, "Starting XMPP acceptor '" + getName() + "' failed.", exception);
        }
    }

    @Override
    protected void doStop() throws AcceptorException {
        try {
            server.stop();
        } catch (Exception exception) {
            throw new AcceptorException(6002, "Stopping XMPP acceptor '" + getName() + "' failed.", exception);
        }
    }

    @Override
    public void init(RuntimeContext context) throws Exception {
        // Base initialization runs first; the server and its processors are created only after it
        // returns.
        super.init(context);

        server = new XMPPServerImpl(context, this);

        server.setConfiguration(configuration);
        server.setSessionsManager(new XMPPSessionManagerImpl());
        server.setXMPPEntityStore(new XMPPEntityStoreImpl(context));

        // Streams
        server.addProcessor("http://etherx.jabber.org/streams:stream", new Streams());
        // Fully qualified because the simple name Error would resolve to java.lang.Error.
        server.addProcessor("http://etherx.jabber.org/streams:error", new com.alvitra.sef.network.xmpp.server.jabber.Error());

        // Client
        server.addProcessor("jabber:client:iq", new Iq());
        server.addProcessor("jabber:client:message", new Message());
        server.addProcessor("jabber:client:presence", new Presence());
        server.addProcessor("jabber:client:priority", new Priority());
        server.addProcessor("jabber:client:show", new Show());
        server.addProcessor("jabber:client:status", new Status());
        server.addProcessor("jabber:client:subject", new Subject());
        server.addProcessor("jabber:client:body", new Body());
        // Fully qualified because the simple name Thread would resolve to java.lang.Thread.
        server.addProcessor("jabber:client:thread", new com.alvitra.sef.network.xmpp.server.jabber.client.Thread());

        // Authentication
        server.addProcessor("jabber:iq:auth:query", new Query());
        server.addProcessor("jabber:iq:auth:digest", new Digest());
        server.addProcessor("jabber:iq:auth:password", new Password());
        server.addProcessor("jabber:iq:auth:resource", new Resource());
        server.addProcessor("jabber:iq:auth:username", new Username());

        // Registration
        server.addProcessor("jabber:iq:register:query", new com.alvitra.sef.network.xmpp.server.jabber.iq.register.Query());
        server.addProcessor("jabber:iq:register:username", new com.alvitra.sef.network.xmpp.server.jabber.iq.register.Username());
        server.addProcessor("jabber:iq:register:password", new com.alvitra.sef.network.xmpp.server.jabber.iq.register.Password());
        server.addProcessor("jabber:iq:register:remove", new Remove());

        // Roster
        server.addProcessor("jabber:iq:roster:query", new com.alvitra.sef.network.xmpp.server.jabber.iq.roster.Query());
        server.addProcessor("jabber:iq:roster:item", new Item());
        server.addProcessor("jabber:iq:roster:group", new Group());

        // Ping
        server.addProcessor("urn:xmpp:ping:ping", new Ping());

        // vCard
        server.addProcessor("vcard-temp:vCard", new VCard(((XMPPAcceptorFactory)factory).serializer));
    }

    @Override
    protected String getPrefix() {
        return "XMPP Acceptor";
    }

    @Override
    protected void closeSession(String userName) {
        server.getSessionManager().releaseSession(userName);
    }
}
