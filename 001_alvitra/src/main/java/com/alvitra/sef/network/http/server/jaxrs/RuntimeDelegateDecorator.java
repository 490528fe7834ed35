/*
 * Implements RuntimeDelegate by forwarding every factory call to a delegate created on first use.
 * The delegate is Jersey's RuntimeDelegateImpl when that class can be loaded and instantiated
 * through the current thread's context class loader. Otherwise it is the RuntimeDelegateImpl in
 * this package.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.Variant;
import javax.ws.rs.ext.RuntimeDelegate;

/**
 * Decorator to init RuntimeDelegete from Jersey or default
 */
public class RuntimeDelegateDecorator extends RuntimeDelegate {

    /**
     * Null until the first factory call; once set it is reused for all later calls, so the class
     * loader seen on that first call decides the implementation.
     */
    private RuntimeDelegate runtimeDelegate;

    @Override
    public UriBuilder createUriBuilder() {

        return initRumtimeDelegate().createUriBuilder();
    }

    @Override
    public Response.ResponseBuilder createResponseBuilder() {

        return initRumtimeDelegate().createResponseBuilder();
    }

    @Override
    public Variant.VariantListBuilder createVariantListBuilder() {

        return initRumtimeDelegate().createVariantListBuilder();
    }

    @Override
    public <T> T createEndpoint(Application application, Class<T> aClass) throws IllegalArgumentException, UnsupportedOperationException {

        return initRumtimeDelegate().createEndpoint(application, aClass);
    }

    @Override
    public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> aClass) throws IllegalArgumentException {

        return initRumtimeDelegate().createHeaderDelegate(aClass);
    }

    @Override
    public Link.Builder createLinkBuilder() {

        return initRumtimeDelegate().createLinkBuilder();
    }

    private RuntimeDelegate initRumtimeDelegate() {

        if(this.runtimeDelegate == null) {
            try {
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                Class delegeteImplClass = ClassUtils.loadClass("org.glassfish.jersey.internal.RuntimeDelegateImpl", classLoader);
                // When the Jersey class loads but cannot be instantiated, the error is logged and
                // the local implementation below is used.
                try {
                    this.runtimeDelegate = (RuntimeDelegate) delegeteImplClass.newInstance();
                } catch(Exception e) {
                    Trace.logError(this, "Failed to create instance of {}", delegeteImplClass);
                    Trace.logException(this, e, true);
                }
            } catch(ClassNotFoundException e) {
                // Jersey is not on the classpath, the default implementation is used below
            }
            // Covers both the missing-class path and the failed-instantiation path.
            if(this.runtimeDelegate == null) {
                this.runtimeDelegate = new RuntimeDelegateImpl();
            }
        }
        return this.runtimeDelegate;
    }


}
