package com.alvitra.sef.network.http.server.swagger.clientgen;

import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.jaxrs.WsConfig;
import com.alvitra.sef.network.http.server.jaxrs.WsModel;
import com.alvitra.sef.network.http.server.jaxrs.WsServletContainer;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContextConfigurator;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class SwaggerClientGenConfigurator implements InjectionContextConfigurator {
    private HTTPAcceptorConfiguration httpAcceptorConfiguration;

    public void configure(final ServletContextHandler context, final HTTPAcceptor acceptor) {
        // Saved first so getHttpAcceptorConfiguration has a value when the resolver asks. It stays
        // null until this method runs.
        httpAcceptorConfiguration = acceptor.getConfiguration();
        final WsConfig config = WsConfig.createDeafult(acceptor.getRuntimeContext());
        config.register(SwaggerClientGenInjectionResolver.class);
        config.register(SwaggerClientGenSwaggerResource.class);
        config.register(SwaggerClientGenResource.class);

        final WsModel model = new WsModel();
        model.init(config);
        model.setInjectionContextConfigurator(this);

        context.addServlet(new ServletHolder(new WsServletContainer(model)), "/swagger/v2/client/gen/*");

    }

    public HTTPAcceptorConfiguration getHttpAcceptorConfiguration() {
        return httpAcceptorConfiguration;
    }

    @Override
    public void configure(final InjectionContext context) {
        // Keyed by class so SwaggerClientGenInjectionResolver can fetch this instance with
        // context.get(SwaggerClientGenConfigurator.class).
        context.put(SwaggerClientGenConfigurator.class, this);
    }
}
