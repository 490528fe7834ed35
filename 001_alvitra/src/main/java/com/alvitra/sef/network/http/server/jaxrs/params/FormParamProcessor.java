/*
 * Fetches a form parameter's raw value from the FabricHTTPRequest in the injection context;
 * conversion to the Java parameter type happens afterwards in ParametersInstantiator.
 */
package com.alvitra.sef.network.http.server.jaxrs.params;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.FormParam;

/**
 * Processor of form parameter.
 *
 */
public class FormParamProcessor extends ParamProcessor {
    public FormParamProcessor(FormParam formParam) {
        super(formParam);
    }

    @Override
    public Object process(InjectionContext context) {
        String name = ((FormParam) getAnnotation()).value();
        // Looked up by the annotation's name through getParameter, the same lookup the query
        // processor uses. A missing value takes the default once setDefaultValue was called, even
        // with null; otherwise the request fails with 400.
        Object value = context.get(FabricHTTPRequest.class).getParameter(name);
        if (value == null && isDefaultValueSet()) {
            value = getDefaultValue();
        } else if (value == null) {
            throw new BadRequestException("Form parameter '" + name + "' not specified.");
        }

        return value;
    }

    @Override
    public String getName() {
        return "form parameter " + ((FormParam) getAnnotation()).value();
    }
}
