/*
 * Builds a JAX-RS model from the runtime's default configuration plus four API key classes, and
 * mounts it as one servlet on the given context.
 */
package com.alvitra.sef.network.http.server.authentication.jaxrs;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.jaxrs.WsConfig;
import com.alvitra.sef.network.http.server.jaxrs.WsModel;
import com.alvitra.sef.network.http.server.jaxrs.WsServletContainer;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Adds the API key REST service, /security/apikey/token and its swagger definition, to an HTTP
 * acceptor.
 */
public class ApiKeyConfigurator {

    public static final String API_KEY_PATH = "/security/apikey";

    public void configure(ServletContextHandler context, RuntimeContext runtimeContext) {
        Trace.logDebug(this, "Configuring API Key Servlet...");

        WsConfig config = WsConfig.createDeafult(runtimeContext);
        config.register(ApiKeySwaggerResource.class);
        config.register(ApiKeyTokenResource.class);
        config.register(ApiKeyInjectionResolver.class);
        config.register(ApiKeyExceptionMapper.class);

        WsModel model = new WsModel();
        // Every register call comes before init, which builds the model from the config.
        model.init(config);

        context.addServlet(new ServletHolder(new WsServletContainer(model)), API_KEY_PATH + "/*");

        Trace.logDebug(this, "API Key Servlet configured.");
    }
}
