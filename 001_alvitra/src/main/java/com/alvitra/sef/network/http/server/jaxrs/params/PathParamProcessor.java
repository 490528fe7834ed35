/*
 * Fetches a path template variable's raw string from the FabricHTTPRequest in the injection
 * context; ParametersInstantiator later converts it to the declared parameter type.
 */
package com.alvitra.sef.network.http.server.jaxrs.params;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.PathParam;

/**
 * Processor of path parameter.
 *
 */
public class PathParamProcessor extends ParamProcessor {
    public PathParamProcessor(PathParam pathParam) {
        super(pathParam);
    }

    @Override
    public Object process(InjectionContext context) {
        String name = ((PathParam) getAnnotation()).value();
        // Read with getUriParameter, by the name given in the PathParam annotation. When the
        // lookup yields null, a default set through setDefaultValue is used, and that default may
        // itself be null; with no default the request fails with 400.
        Object value = context.get(FabricHTTPRequest.class).getUriParameter(name);
        if (value == null && isDefaultValueSet()) {
            value = getDefaultValue();
        } else if (value == null) {
            throw new BadRequestException("Path parameter '" + name + "' not specified.");
        }

        return value;
    }

    @Override
    public String getName() {
        return "path parameter " + ((PathParam) getAnnotation()).value();
    }
}
