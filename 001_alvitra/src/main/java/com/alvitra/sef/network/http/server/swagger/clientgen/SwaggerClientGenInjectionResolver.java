/*
 * Resolves SwaggerClientGenService injections by creating a new SwaggerClientGenServiceIml on each
 * call and giving it the acceptor configuration held by the configurator in the injection context.
 */
package com.alvitra.sef.network.http.server.swagger.clientgen;

import com.alvitra.sef.network.http.server.jaxrs.injection.AbstractServiceInjectionResolver;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ext.Provider;

@Provider
public class SwaggerClientGenInjectionResolver extends AbstractServiceInjectionResolver {
    private static final Set<Class<?>> types = new HashSet<>(Arrays.asList(SwaggerClientGenService.class));

    @Override
    public Set<Class<?>> getInjectedTypes() {
        // Returns a copy so callers cannot change the static set.
        return new HashSet<>(types);
    }

    @Override
    public <T> T resolve(Class<T> type, InjectionContext context) {
        if(type == SwaggerClientGenService.class) {
            final SwaggerClientGenService service = new SwaggerClientGenServiceIml();
            ((SwaggerClientGenServiceIml)service).setHttpAcceptorConfiguration(context.get(SwaggerClientGenConfigurator.class).getHttpAcceptorConfiguration());
            return (T) service;
        }
        // Any other requested type yields null.
        return null;
    }
}
