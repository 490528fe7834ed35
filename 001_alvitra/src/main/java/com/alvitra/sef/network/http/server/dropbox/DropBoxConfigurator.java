package com.alvitra.sef.network.http.server.dropbox;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.authentication.AuthenticationManager;
import com.alvitra.sef.network.http.server.config.RealmInfo;
import com.alvitra.sef.network.http.server.jaxrs.WsConfig;
import com.alvitra.sef.network.http.server.jaxrs.WsModel;
import com.alvitra.sef.network.http.server.jaxrs.WsServletContainer;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContextConfigurator;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class DropBoxConfigurator implements InjectionContextConfigurator {

    private HTTPAcceptor acceptor;

    public void configure(ServletContextHandler context, HTTPAcceptor acceptor, AuthenticationManager authenticationManager) {
        // Stored before any logging, because log() reads the acceptor's name through it.
        this.acceptor = acceptor;

        if (!acceptor.getConfiguration().isEnableDropBox()) {
            logInfo("DropBox is disabled on this acceptor. Don't start DropBox servlet.");
            return;
        }

        configureServlet(context, acceptor);

        configureRealm(acceptor, authenticationManager);

        logInfo("DropBox configured.");
    }

    private void configureServlet(ServletContextHandler context, HTTPAcceptor acceptor) {
        logDebug("Configuring DropBox Servlet...");

        WsConfig config = WsConfig.createDeafult(acceptor.getRuntimeContext());
        // The registered classes make up the servlet application: the resources, the resolver that
        // supplies DropBoxService and this configurator, and the mapper that turns
        // DropBoxException into error responses.
        config.register(DropBoxSwaggerResource.class);
        config.register(DropBoxResource.class);
        config.register(DropBoxInjectionResolver.class);
        config.register(DropBoxExceptionMapper.class);

        WsModel model = new WsModel();
        model.init(config);
        // Registering this object makes the model call configure(InjectionContext) below.
        model.setInjectionContextConfigurator(this);

        context.addServlet(new ServletHolder(new WsServletContainer(model)), "/dropbox/*");

        logDebug("DropBox Servlet configured.");
    }

    private void configureRealm(HTTPAcceptor acceptor, AuthenticationManager authenticationManager) {
        // An existing realm for /dropbox is left as is; otherwise a "DropBox" realm with the group
        // "Admins" is put into the acceptor configuration's realm map.
        RealmInfo dropBoxRealm = authenticationManager.getRealmManager().getRealmInfo("/dropbox");
        if (dropBoxRealm == null) {
            dropBoxRealm = new RealmInfo("DropBox", acceptor.getRuntimeContext());
            dropBoxRealm.addGroup("Admins");
            acceptor.getConfiguration().getRealms().put("/dropbox", dropBoxRealm);
        }
    }

    public static boolean isDropBoxConfigured(HTTPAcceptorConfiguration configuration) {
        // False for a null configuration as well as a disabled one.
        return configuration != null && configuration.isEnableDropBox();
    }

    @Override
    public void configure(InjectionContext context) {
        // Inject configurator itself.
        context.put(DropBoxConfigurator.class, this);
    }

    public void destroy() {

    }

    public HTTPAcceptorConfiguration getAcceptorConfiguration() {
        return acceptor.getConfiguration();
    }

    protected void logDebug(String message, Object... args) {
        log(Trace.Level.DEBUG, message, args);
    }

    protected void logInfo(String message, Object... args) {
        log(Trace.Level.INFO, message, args);
    }

    protected void logError(String message, Object... args) {
        log(Trace.Level.ERROR, message, args);
    }

    protected void log(Trace.Level level, String message, Object... args) {
        // Every message is prefixed with the acceptor name, so logging needs configure() to have
        // stored the acceptor.
        message = "[DropBox at " + getAcceptorConfiguration().getName() + "] " + message;

        switch (level) {
            case DEBUG:
                Trace.logDebug(this, message, args);
                break;
            case ERROR:
                Trace.logError(this, message, args);
                break;
            case INFO:
                Trace.logInfo(this, message, args);
                break;
            // Any other level is logged as an error so no message is dropped.
            default:
                Trace.logError(this, message, args);
                break;
        }
    }

    /**
     * Creates a FileSystem for a fabric connection and takes it back through releaseFileSystem;
     * destroy ends the factory itself.
     */
    public interface FileSystemFactory {
        FileSystem createFileSystem(FabricConnection fc);
        void releaseFileSystem(FileSystem fileSystem);
        void destroy();
    }

}
