/*
 * Runs an HTTP or HTTPS listener as an acceptor whose settings all live in one
 * HTTPAcceptorConfiguration, so most getters and setters here just forward to it. init passes the
 * runtime context to the base class and then initializes the configuration and every realm.
 * doStart builds a JettyServer from the inherited context and this acceptor, and doStop tears it
 * down. The server field doubles as the running flag, so a repeated start or stop does nothing.
 * The directory helpers build paths under a .htcache folder in the runtime startup directory.
 */
package com.alvitra.sef.network.http.acceptor;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizer;
import com.alvitra.sef.network.http.server.jetty.JettyServer;
import com.alvitra.sef.network.mf.admin.AbstractAcceptor;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorException;

import java.io.File;

/**
 * Http acceptor.
 */
public class HTTPAcceptor extends AbstractAcceptor implements Acceptor {
    protected HTTPAcceptorConfiguration configuration;
    /**
     * Null while stopped; set by doStart and cleared by doStop only after the server stops.
     */
    transient JettyServer server;
    transient boolean isNewlyCreated = true;
    transient boolean isAdmin = false;

    /**
     * Delegates with the name "Default", so the default acceptor's working directory is named
     * Default.
     */
    public HTTPAcceptor() {
        this("Default");
        Trace.logDebug(this, "Creating Default HTTP Acceptor..");
    }

    public HTTPAcceptor(String name) {
        this.configuration = new HTTPAcceptorConfiguration(name);
        Trace.logDebug(this, "Initialized HTTP Acceptor '" + name + "'.");
    }

    /**
     * The admin flag is only stored here and read back through isAdmin.
     */
    public HTTPAcceptor(String name, boolean isAdmin) {
        this(name);
        this.isAdmin = isAdmin;
    }

    @Override
    public void init(RuntimeContext context) throws Exception {
        // The base class init runs first because initRealms hands the inherited context field to
        // each realm.
        super.init(context);
        this.configuration.init(this);
        initRealms();
    }

    private void initRealms() throws Exception {
        // Each realm in the configuration's realm map is initialized with the same context. Inside
        // the lambda only unchecked exceptions can escape.
        configuration.getRealms().values().forEach((realm) -> realm.init(context));
    }

    @Override
    public LinkProtocol getProtocol() {
        // The protocol follows the SSL flag: true gives HTTPS, false gives HTTP.
        return enableSSL() ? LinkProtocol.HTTPS : LinkProtocol.HTTP;
    }

    @Override
    protected boolean isSuitableProtocol(LinkProtocol protocol) {
        // Only the two HTTP variants are accepted, whatever the SSL flag says.
        return protocol == LinkProtocol.HTTP || protocol == LinkProtocol.HTTPS;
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
    protected void doSetURL(String url) {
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
    public boolean enableSSL() {
        return configuration.getEnableSSL();
    }

    @Override
    protected void doSetEnableSSL(boolean enableSSL) {
        configuration.setEnableSSL(enableSSL);
    }

    @Override
    protected void doStart() throws AcceptorException {
        try {
            // An existing server means the acceptor is already started, so no second JettyServer
            // is created.
            if (server != null)
                return;

            server = new JettyServer(context, this);
            server.start();
        } catch (Exception ex) {
            // Every start failure is wrapped with code 6002, the same code the stop path uses.
            throw new AcceptorException(6002, "Starting HTTP acceptor '" + getName() + "' failed.", ex);
        }
    }

    @Override
    protected void doStop() throws AcceptorException {
        try {
            if (server == null)
                return;

            // The field is cleared only after stop returns, so if stop throws, the server stays
            // referenced and a later stop can try again.
            server.stop();
            server = null;
        } catch (Exception ex) {
            throw new AcceptorException(6002, "Stopping HTTP acceptor '" + getName() + "' failed.", ex);
        }
    }

    public HTTPAcceptorFactory getHTTPAcceptorFactory() {
        // Casts the inherited factory, which throws ClassCastException if it is not an
        // HTTPAcceptorFactory.
        return (HTTPAcceptorFactory) factory;
    }

    @Override
    protected String getPrefix() {
        return "HTTP Acceptor";
    }

    @Override
    protected void doValidate() throws Exception {
        super.doValidate();

        // A failed API customizer check is only logged, so doValidate still completes normally.
        try {
            APICustomizer.validate(configuration.getAPICustomizerConfiguration());
        } catch (Exception e) {
            Trace.logError(this, "Failed to validate API Customizer");
            Trace.logException(this, e, true);
        }
    }

    public HTTPAcceptorConfiguration getConfiguration() {
        return this.configuration;
    }

    @Override
    public void destroy() {
        // Stops the server if it is running and logs, rather than throws, any failure.
        try {
            doStop();
        } catch (AcceptorException e) {
            Trace.logException(this, e, true);
        }
    }

    public boolean isNewlyCreated() {
        return this.isNewlyCreated;
    }

    public boolean isAdmin() {
        return this.isAdmin;
    }

    public String getHttpDir() {
        // With the startup directory /opt/rt and a '/' separator this yields /opt/rt/.htcache/.
        return context.getEnvironment().get("alvitra.runtime.startup.dir") + File.separator + ".htcache"
                + File.separator;
    }

    public String getWorkingDir() {
        // For the acceptor named Default this gives /opt/rt/.htcache/Default/, ending in a
        // separator.
        return getHttpDir() + getName() + File.separator;
    }

    public String getWebArchiveDir() {
        // Joins the working directory and the configured archive folder name with a separator, and
        // ends with one.
        return getWorkingDir() + File.separator + configuration.getWebArchiveDir() + File.separator;
    }

    public String getWebApplicationDir() {
        return getWorkingDir() + File.separator + configuration.getWebApplicationDir() + File.separator;
    }

    public String getHtmlDir() {
        return getWorkingDir() + "html" + File.separator;
    }
}
