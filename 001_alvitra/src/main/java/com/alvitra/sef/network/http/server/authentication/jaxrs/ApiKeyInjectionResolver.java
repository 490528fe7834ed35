/*
 * Supplies the two API key service types to JAX-RS resources, built for each request from the
 * caller's authorization. resolve takes the servlet request from the injection context, authorizes
 * it through the runtime's HTTP authentication manager, and asks the resulting factory for the
 * requested service.
 */
package com.alvitra.sef.network.http.server.authentication.jaxrs;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorUnauthorizedException;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyServiceFactory;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenService;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApplicationService;
import com.alvitra.sef.network.http.server.jaxrs.injection.AbstractServiceInjectionResolver;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Injects the API key services for the user the request is authenticated as. An unauthenticated
 * request gets null services, so the resource can authenticate it itself.
 */
@Provider
public class ApiKeyInjectionResolver extends AbstractServiceInjectionResolver {

    /**
     * The injectable types; getInjectedTypes hands out a copy, so callers can't change this shared
     * set.
     */
    private static final Set<Class<?>> types = new HashSet<>(Arrays.asList(ApiKeyTokenService.class, ApplicationService.class));

    @Override
    public Set<Class<?>> getInjectedTypes() {
        return new HashSet<>(types);
    }

    @Override
    public <T> T resolve(Class<T> type, InjectionContext context) {
        ApiKeyServiceFactory factory;
        try {
            HttpServletRequest request = resolve(Context.class, HttpServletRequest.class, context);
            // Authorization runs on every resolve call, so a resource that has both services
            // injected authorizes the same request twice.
            factory = RuntimeContext.getInstance().getHTTPAuthenticationManager().authorize(request).getApiKeyServiceFactory();
        } catch (ApiKeyErrorUnauthorizedException exception) {
            // Only the unauthorized error is caught; any other exception propagates to the caller.
            return null;
        }

        if (type == ApiKeyTokenService.class) {
            return type.cast(factory.getApiKeyTokenService());
        } else if (type == ApplicationService.class) {
            return type.cast(factory.getApplicationService());
        }
        // Reached for a type outside the set; it is the same null an unauthenticated request gets.
        return null;
    }
}
