/*
 * Supplies the whole request body as one string for a method parameter with no JAX-RS annotation,
 * the case createProcessor maps null to.
 */
package com.alvitra.sef.network.http.server.jaxrs.params;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.IOException;

import javax.ws.rs.ProcessingException;

/**
 * Processor of POST parameter.
 */
public class PostParamProcessor extends ParamProcessor {
    public PostParamProcessor() {
        super(null);
    }

    @Override
    public Object process(InjectionContext context) {
        try {
            // An IOException while reading becomes an unchecked ProcessingException, since process
            // declares no checked exceptions.
            return HTTPUtils.readPostRequestAsString(context.get(FabricHTTPRequest.class).getRequest());
        } catch (IOException e) {
            throw new ProcessingException("Cannot read POST data.", e);
        }
    }

    @Override
    public String getName() {
        // The annotation is null here, so the name comes from the reflected parameter, which
        // setParameter must have supplied.
        return "post parameter " + getParameter().getName();
    }
}
