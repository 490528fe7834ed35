/*
 * Builds an outgoing HTTPRequest from a rule wrapper and a parameter resolver. The method comes
 * from the rule, with "*" mapped to GET. The URI comes from a UriBuilder over the wrapper's
 * UriMatcher, filled in through the same resolver. Then each macro the resolver lists is resolved
 * by its type and name and added as a query parameter, a header, or request data.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.http.HTTPRequest;

public class CustomizedRequestBuilder {
    private AbstractRuleWrapper<?> wrapper;

    public CustomizedRequestBuilder(AbstractRuleWrapper<?> wrapper) {
        this.wrapper = wrapper;
    }

    public HTTPRequest build(UriBuilder.UriParameterResolver parametersResolver) throws APICustomizerException {
        HTTPRequest request = new HTTPRequest();

        if (wrapper.getRule().getHttpMethod().equals("*")) // use HTTP method GET if the rule allows any method.
            request.setMethod("GET");
        else
            request.setMethod(wrapper.getRule().getHttpMethod());

        request.setUri(new UriBuilder(wrapper.getUriMatcher()).build(parametersResolver));
        // Checks are independent per macro, so one macro may add several things. Content,
        // content-bytes, multipart data and multipart filename all call setData, which means
        // several such macros each set the data in list order. getBytes uses the platform default
        // charset.
        for (Pair<String, ParameterMacros> macros: parametersResolver.getMacroses()) {
            if (macros != null) {
                if (macros.second.isUrlQueryParameter())
                    request.addQueryParameter(macros.second.getParameterName(), parametersResolver.resolve(ParameterMacros.ParameterMacrosType.URL_QUERY_PARAMETER, macros.second.getParameterName()));
                if (macros.second.isHttpHeader())
                    request.addHeader(macros.second.getParameterName(), parametersResolver.resolve(ParameterMacros.ParameterMacrosType.HTTP_HEADER_PARAMETER, macros.second.getParameterName()));
                if (macros.second.isHttpContent())
                    request.setData(parametersResolver.resolve(ParameterMacros.ParameterMacrosType.HTTP_CONTENT, macros.second.getParameterName()).getBytes());
                if (macros.second.isHttpContentBytes())
                    request.setData(parametersResolver.resolve(ParameterMacros.ParameterMacrosType.HTTP_CONTENT_BYTES, macros.second.getParameterName()).getBytes());
                if (macros.second.isHttpMultipartData())
                    request.setData(parametersResolver.resolve(ParameterMacros.ParameterMacrosType.HTTP_MULTIPART_DATA, macros.second.getParameterName()).getBytes());
                if (macros.second.isHttpMultipartFilename())
                    request.setData(parametersResolver.resolve(ParameterMacros.ParameterMacrosType.HTTP_MULTIPART_FILENAME, macros.second.getParameterName()).getBytes());
            }
        }
        return request;
    }

}
