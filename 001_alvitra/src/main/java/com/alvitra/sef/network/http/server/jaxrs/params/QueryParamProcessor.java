/*
 * Fetches a query parameter's raw value from the FabricHTTPRequest in the injection context;
 * ParametersInstantiator later turns the string into the declared parameter type.
 */
package com.alvitra.sef.network.http.server.jaxrs.params;

import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.QueryParam;

/**
 * Query parameter processor.
 *
 */
public class QueryParamProcessor extends ParamProcessor {
    public QueryParamProcessor(QueryParam queryParam) {
        super(queryParam);
    }

    @Override
    public Object process(InjectionContext context) {
        String name = ((QueryParam) getAnnotation()).value();
        // Read with getParameter by the annotation's name. A null result falls back to the default
        // once setDefaultValue was called, even if that default is null; with no default set the
        // request fails with 400 Bad Request.
        Object value = context.get(FabricHTTPRequest.class).getParameter(name);
        if (value == null && isDefaultValueSet()) {
            value = getDefaultValue();
        } else if (value == null) {
            throw new BadRequestException("Query parameter '" + name + "' not specified.");
        }

        return value;
    }

    @Override
    public String getName() {
        return "query parameter " + ((QueryParam) getAnnotation()).value();
    }
}
