/*
 * Wraps a configured rule and parses its external URI into a UriMatcher and its format strings
 * into ParameterMacros bound to that matcher. The constructor builds the hints matcher, requires a
 * non-empty externalURI and httpMethod, and then creates optional macros. getMacroses lists the
 * non-null macros under fixed names. The accessor's multipart cleanup, the parameter resolver, the
 * request builder and validate all consume that list. validate applies stricter macro limits to
 * non-GenericRule rules and checks how body-related macros are shared. Subclasses provide the
 * accessor factory.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.lib.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractRuleWrapper<T extends AbstractRule> {
    private T rule;
    private HintsMatcher hintsMatcher;
    private UriMatcher uriMatcher;
    private ParameterMacros requestFormatMacros;
    private ParameterMacros responseFormatMacros;
    private ParameterMacros responseMimeTypeMacros;
    private ParameterMacros uriTailMacros;

    /**
     * The URI must be validated before the UriMatcher is built from it. The format macros depend
     * on that matcher, so they come after it. The tail macro exists only when the pattern declares
     * a "*" parameter, and its text is fixed to "uri{*}".
     */
    public AbstractRuleWrapper(T rule) throws APICustomizerException {
        this.rule = rule;
        this.hintsMatcher = new HintsMatcher(rule.getRequestHintJSON(), rule.getResponseHintJSON(), rule.getRequestHintXML(), rule.getResponseHintXML());
        validateParameterNotNullNotEmpty(rule.getExternalURI(), "externalURI");
        validateParameterNotNullNotEmpty(rule.getHttpMethod(), "httpMethod");
        this.uriMatcher = new UriMatcher(rule.getExternalURI());
        this.requestFormatMacros = createParameterMacrosIfNotNullNotEmpty(rule.getRequestFormat());
        this.responseFormatMacros = createParameterMacrosIfNotNullNotEmpty(rule.getResponseFormat());
        this.responseMimeTypeMacros = createParameterMacrosIfNotNullNotEmpty(rule.getResponseMimeType());
        if (this.uriMatcher.existsParameter("*"))
            this.uriTailMacros = createParameterMacrosIfNotNullNotEmpty("uri{*}");
    }

    /**
     * An empty string yields null here. The NotNull variant below still builds a macro for an
     * empty string.
     */
    protected ParameterMacros createParameterMacrosIfNotNullNotEmpty(String parameter) throws APICustomizerException {
        if (parameter != null && parameter.length() > 0)
            return new ParameterMacros(parameter, uriMatcher);
        else
            return null;
    }

    protected ParameterMacros createParameterMacrosIfNotNull(String parameter) throws APICustomizerException {
        if (parameter != null)
            return new ParameterMacros(parameter, uriMatcher);
        else
            return null;
    }

    public T getRule() {
        return rule;
    }

    public HintsMatcher getHintsMatcher() {
        return hintsMatcher;
    }

    public UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    public ParameterMacros getRequestFormatMacros() {
        return requestFormatMacros;
    }

    public ParameterMacros getResponseFormatMacros() {
        return responseFormatMacros;
    }

    public ParameterMacros getResponseMimeTypeMacros() {
        return responseMimeTypeMacros;
    }

    public ParameterMacros getUriTailMacros() {
        return uriTailMacros;
    }

    /**
     * Builds a new list on each call in a fixed order (requestFormat, responseFormat,
     * responseMimeType, uriTail), leaving out null macros. The names are the keys that
     * afterprocess compares with multipart field names.
     */
    public List<Pair<String, ParameterMacros>> getMacroses() {
        List<Pair<String, ParameterMacros>> result = new ArrayList<>();
        addIfNotNull(result, "requestFormat", getRequestFormatMacros());
        addIfNotNull(result, "responseFormat", getResponseFormatMacros());
        addIfNotNull(result, "responseMimeType", getResponseMimeTypeMacros());
        addIfNotNull(result, "uriTail", getUriTailMacros());
        return result;
    }

    public static void validateParameterNotNull(Object parameter, String parameterName) throws APICustomizerException {
        if (parameter == null)
            throw new APICustomizerException("Parameter '" + parameterName + "' not set");
    }

    public static void validateParameterNotNullNotEmpty(String parameter, String parameterName) throws APICustomizerException {
        if (parameter == null || parameter.length() == 0)
            throw new APICustomizerException("Parameter '" + parameterName + "' not set or empty.");
    }

    /**
     * A GenericRule may use macros for formats, but not ones that read content, content bytes or
     * the query parameter map. Other rules must use plain values only. The loop allows content or
     * content-bytes on at most one macro, and forbids combining it with a multipart macro. For
     * example, requestFormat http{content} with responseFormat http{content-bytes} throws an error
     * naming both.
     */
    public void validate() throws APICustomizerException {
        validateParameterNotNullNotEmpty(rule.getExternalURI(), "externalURI");
        validateParameterNotNullNotEmpty(rule.getHttpMethod(), "httpMethod");
        if (rule instanceof GenericRule) {
            if (this.requestFormatMacros != null)
                checkMacroNotSet("requestFormat", this.requestFormatMacros, (this.requestFormatMacros.isHttpContent() || this.requestFormatMacros.isHttpContentBytes() || this.requestFormatMacros.isUrlQueryParameterMap()));
            if (this.responseFormatMacros != null)
                checkMacroNotSet("responseFormat", this.responseFormatMacros, (this.responseFormatMacros.isHttpContent() || this.responseFormatMacros.isHttpContentBytes() || this.responseFormatMacros.isUrlQueryParameterMap()));
            if (this.responseMimeTypeMacros != null)
                checkMacroNotSet("responseMimeType", this.responseMimeTypeMacros, (this.responseMimeTypeMacros.isHttpContent() || this.responseMimeTypeMacros.isHttpContentBytes() || this.responseMimeTypeMacros.isUrlQueryParameterMap()));
        } else {
            checkIsValue("requestFormat", this.requestFormatMacros);
            checkIsValue("responseFormat", this.responseFormatMacros);
            checkIsValue("responseMimeType", this.responseMimeTypeMacros);
        }
        Pair<String, ParameterMacros> contentParameter = null;
        Pair<String, ParameterMacros> multipartParameter = null;
        for (Pair<String, ParameterMacros> parameterMacros: getMacroses()) {
            if (parameterMacros.second.isHttpContent() || parameterMacros.second.isHttpContentBytes()) {
                if (contentParameter != null)
                    throw new APICustomizerException("http{content} or http{content-bytes} can be set for one parameter only, but set for " + contentParameter.first + " and " + parameterMacros.first + ".");
                else
                    contentParameter = parameterMacros;
            }
            if (parameterMacros.second.isHttpMultipart())
                multipartParameter = parameterMacros;
            // The check runs on each iteration, so the conflict is reported whichever of the two
            // macros comes first in the list.
            if (contentParameter != null && multipartParameter != null)
                throw new APICustomizerException("http{content}/http{content-bytes} or http{multipart[]} can be set for one parameter only, but set for " + contentParameter.first + " and " + multipartParameter.first + ".");
        }
    }

    protected void checkMacroNotSet(String forParameter, ParameterMacros parameterMacros, boolean cond) throws APICustomizerException {
        if (cond)
            throw new APICustomizerException("Macro + '" + parameterMacros.getParameter() + "' not allowed for parameter '" + forParameter + "'.");
    }

    /**
     * A null macro passes, because an unset parameter is allowed.
     */
    protected void checkIsValue(String forParameter, ParameterMacros parameterMacros) throws APICustomizerException {
        if (parameterMacros != null && !parameterMacros.isAsValue())
            throw new APICustomizerException("Macros for '" + forParameter + "' not allowed for non Generic Service Rule.");
    }

    protected void addIfNotNull(List<Pair<String, ParameterMacros>> result, String name, ParameterMacros parameterMacros) {
        if (parameterMacros != null)
            result.add(new Pair<>(name, parameterMacros));
    }

    public abstract AbstractRuleAccessor<AbstractRuleWrapper<T>> createAccessor(Matcher matcher, HttpServletRequest request);
}
