/*
 * Collects JAX-RS classes into three sets by annotation: resources marked @Path, providers marked
 * @Provider and name-binding annotations marked @NameBinding. register checks each annotation on
 * its own, so one class can land in several sets, and a class with none of them is ignored without
 * error. createDeafult seeds a config with built-in filters, exception mappers and an injection
 * resolver. When given a runtime context, it also sets a default body reader and writer.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.jaxrs.exception.ThrowableMapper;
import com.alvitra.sef.network.http.server.jaxrs.exception.WebApplicationExceptionMapper;
import com.alvitra.sef.network.http.server.jaxrs.injection.ServiceInjectionResolver;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.NameBinding;
import javax.ws.rs.Path;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Configuration for Servlet
 */
public class WsConfig {

    /**
     * Hash sets, so registering a class twice keeps one entry; the sets are protected and open to
     * subclasses.
     */
    protected Set<Class<?>> resourceClasses = new HashSet<>();
    protected Set<Class<?>> providerClasses = new HashSet<>();
    protected Set<Class<?>> nameBindingClasses = new HashSet<>();
    private MessageBodyReader<?> defaultMessageBodyReader;
    private MessageBodyWriter<?> defaultMessageBodyWriter;

    public static WsConfig createDeafult(RuntimeContext runtimeContext) {

        WsConfig result = new WsConfig();
        result.register(ServiceInjectionResolver.class);
        result.register(AuthorizedRequestFilterAnnotation.class);
        result.register(AuthorizedRequestFilter.class);
        result.register(WebApplicationExceptionMapper.class);
        result.register(ThrowableMapper.class);
        // With a null context the default reader and writer stay null.
        if(runtimeContext!=null) {
            result.setDefaultMessageBodyReader(GenericMessageBodyReader.getDefault(runtimeContext));
            result.setDefaultMessageBodyWriter(GenericMessageBodyWriter.getDefault(runtimeContext));
        }
        return result;
    }

    public MessageBodyReader<?> getDefaultMessageBodyReader() {

        return defaultMessageBodyReader;
    }

    public void setDefaultMessageBodyReader(MessageBodyReader<?> defaultMessageBodyReader) {

        this.defaultMessageBodyReader = defaultMessageBodyReader;
    }

    public MessageBodyWriter<?> getDefaultMessageBodyWriter() {

        return defaultMessageBodyWriter;
    }

    public void setDefaultMessageBodyWriter(MessageBodyWriter<?> defaultMessageBodyWriter) {

        this.defaultMessageBodyWriter = defaultMessageBodyWriter;
    }

    /**
     * The three checks are independent, so their order does not matter; each returns whether it
     * added the class, and register ignores that result.
     */
    public void register(Class<?> clazz) {

        registerProvider(clazz);
        registerNameBinding(clazz);
        registerResource(clazz);
    }


    private boolean registerResource(Class<?> clazz) {

        if(!isPath(clazz)) {
            return false;
        }
        resourceClasses.add(clazz);
        return true;
    }

    private boolean registerNameBinding(Class<?> clazz) {

        if(!isNameBinding(clazz)) {
            return false;
        }
        nameBindingClasses.add(clazz);
        return true;
    }

    private boolean registerProvider(Class<?> clazz) {

        if(!isProvider(clazz)) {
            return false;
        }
        providerClasses.add(clazz);
        return true;
    }


    private boolean isPath(Class<?> clazz) {

        return clazz.getAnnotation(Path.class) != null;
    }

    private boolean isProvider(Class<?> clazz) {

        return clazz.getAnnotation(Provider.class) != null;
    }

    private boolean isNameBinding(Class<?> clazz) {

        return clazz.getAnnotation(NameBinding.class) != null;
    }

}
