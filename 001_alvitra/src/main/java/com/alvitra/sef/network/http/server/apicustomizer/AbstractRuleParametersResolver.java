/*
 * A base URI parameter resolver that answers the wrapper's request format and response format
 * macros and takes its macro list from the wrapper. resolve checks the requested type and name
 * against the request format macro first, then the response format macro. It throws for anything
 * else. The defaults return the placeholder "<xml|json|string>", which subclasses can override.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.lib.utils.Pair;

import java.util.List;

public abstract class AbstractRuleParametersResolver implements UriBuilder.UriParameterResolver {
    private AbstractRuleWrapper<?> wrapper;

    public AbstractRuleParametersResolver(AbstractRuleWrapper<?> wrapper) {
        this.wrapper = wrapper;
    }

    public AbstractRuleWrapper<?> getWrapper() {
        return wrapper;
    }

    @Override
    public String resolve(ParameterMacros.ParameterMacrosType parameterType, String parameterName) throws APICustomizerException {
        if (UriBuilder.isThisMacros(parameterType, parameterName, wrapper.getRequestFormatMacros()))
            return onGetRequestFormat();
        if (UriBuilder.isThisMacros(parameterType, parameterName, wrapper.getResponseFormatMacros()))
            return onGetResponseFormat();
        throw new APICustomizerException("Unknown parameter '" + parameterName + "' of type '" + parameterType + "'.");
    }

    @Override
    public List<Pair<String, ParameterMacros>> getMacroses() {
        return wrapper.getMacroses();
    }

    protected String onGetRequestFormat() {
        return "<xml|json|string>";
    }

    protected String onGetResponseFormat() {
        return "<xml|json|string>";
    }

    /**
     * Null macros are skipped, so callers can pass optional macros without checking them first.
     */
    protected void addIfNotNull(List<ParameterMacros> result, ParameterMacros parameterMacros) {
        if (parameterMacros != null)
            result.add(parameterMacros);
    }
}
