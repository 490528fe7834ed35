package com.alvitra.sef.network.http.server.jaxrs.params;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.swagger.FileParam;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;

import javax.ws.rs.FormParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ext.ParamConverter;

/**
 * Processor of parameter.
 */
public abstract class ParamProcessor {
    private Annotation annotation;
    private Parameter parameter;
    private String defaultValue;
    private boolean defaultValueSet;
    /**
     * Stored only; nothing in these processors reads the flag.
     */
    private boolean encoded = false;

    /**
     * Constructor.
     *
     * @param annotation jax-rs annotation. Null for the POST body parameter.
     */
    public ParamProcessor(Annotation annotation) {
        this.annotation = annotation;
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isDefaultValueSet() {
        return defaultValueSet;
    }

    /**
     * The flag is set even when the value is null, so a null default still counts as configured.
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        this.defaultValueSet = true;
    }

    public boolean isEncoded() {
        return encoded;
    }

    public void setEncoded(boolean encoded) {
        this.encoded = encoded;
    }

    /**
     * The base class has no converter, so String values go on to the primitive, enum or reader
     * conversion.
     */
    public ParamConverter<?> getParamConverter() {
        return null;
    }

    /**
     * Process as method parameter.
     *
     * @param context injection context. Is responsible for browsing parameter in injectables beans.
     * @return The processed value.
     */
    public abstract Object process(InjectionContext context);

    /**
     * @return Name of the param processor. Used for more descriptive exception messages.
     */
    public abstract String getName();

    /**
     * @param annotation jax-rs annotation. Can be null.
     * @return The processor created by the given annotation.
     */
    public static ParamProcessor createProcessor(Annotation annotation) {
        // The order of the checks matters: a null annotation means the unannotated body parameter.
        // An unrecognised annotation type returns null, and the caller must handle that.
        if (annotation == null) {
            return new PostParamProcessor();
        } else if (annotation.annotationType() == PathParam.class) {
            return new PathParamProcessor((PathParam) annotation);
        } else if (annotation.annotationType() == QueryParam.class) {
            return new QueryParamProcessor((QueryParam) annotation);
        } else if (annotation.annotationType() == FormParam.class) {
            return new FormParamProcessor((FormParam) annotation);
        } else if (annotation.annotationType() == FileParam.class) {
            return new FileParamProcessor((FileParam) annotation);
        }
        return null;
    }
}
