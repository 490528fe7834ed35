/*
 * Supplies DropBoxConfigurator and DropBoxService to the DropBox servlet's JAX-RS resources. The
 * configurator is read from the injection context, where
 * DropBoxConfigurator.configure(InjectionContext) placed it. The service is kept per HTTP session:
 * the first request of a session builds it from the configurator, the fabric connection and the
 * servlet context. It then stores the service as a session attribute and ties its destroy() to the
 * session's end.
 */
package com.alvitra.sef.network.http.server.dropbox;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.sef.network.http.server.jaxrs.injection.AbstractServiceInjectionResolver;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.injection.ServiceInject;
import com.alvitra.sef.network.http.server.jetty.HttpSessionListeners;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class DropBoxInjectionResolver extends AbstractServiceInjectionResolver {

    private static final Set<Class<?>> types = new HashSet<>(Arrays.asList(DropBoxConfigurator.class, DropBoxService.class));

    @Override
    public Set<Class<?>> getInjectedTypes() {
        // Returns a copy so callers cannot change the shared static set.
        return new HashSet<>(types);
    }

    @Override
    public <T> T resolve(Class<T> type, InjectionContext context) {
        Object result = null;

        if (type == DropBoxConfigurator.class) {
            result = context.get(DropBoxConfigurator.class);
        } else if (type == DropBoxService.class) {
            // getSession(false) does not create a session, so a request without one is rejected as
            // not authorized.
            HttpSession session = resolve(Context.class, HttpServletRequest.class, context).getSession(false);
            if (session == null) {
                throw new NotAuthorizedException("Request is not authorized.");
            }

            DropBoxService service = (DropBoxService)session.getAttribute(DropBoxService.class.getName());
            if (service == null) {
                service = new DropBoxServiceImpl();
                ((DropBoxServiceImpl)service).setDropBoxConfigurator(context.get(DropBoxConfigurator.class));
                ((DropBoxServiceImpl)service).setFabricConnection(resolve(ServiceInject.class, FabricConnection.class, context));
                ((DropBoxServiceImpl)service).setServletContext(resolve(Context.class, ServletContext.class, context));

                HttpSessionListeners listeners = (HttpSessionListeners)resolve(Context.class, ServletContext.class, context).getAttribute(HttpSessionListeners.ATTRIBUTE);
                // A separate final variable is needed because the lambda cannot capture service,
                // which is reassigned above.
                DropBoxService finalservice = service;
                // Registered with the listener registry kept as a servlet context attribute, so
                // the service is released when its session is destroyed.
                listeners.addOnSessionDestroyedListener(session, s -> ((DropBoxServiceImpl)finalservice).destroy());

                session.setAttribute(DropBoxService.class.getName(), service);
            }

            result = service;
        }

        // Any type other than the two known ones gives null.
        return (T) result;
    }

}
