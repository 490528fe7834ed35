/*
 * Produces the per-request values of an AnyRuleWrapper: the method is returned as configured, the
 * URI is expanded from its macros using the request and the URI match, and cookie values are
 * resolved through the inherited parameter macro accessor. The query tail is built from the rule's
 * fixed search string and fragments, with no macro expansion.
 */
package com.alvitra.sef.network.http.server.apicustomizer.any;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacrosProcessor;
import com.alvitra.sef.network.http.server.apicustomizer.UriMacrosProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class AnyRuleAccessor extends AbstractRuleAccessor<AnyRuleWrapper>
{

    private final UriMacrosProcessor uriMacrosProcessor;

    public AnyRuleAccessor(AnyRuleWrapper anyRuleWrapper, Matcher matcher, HttpServletRequest request)
    {
        super(anyRuleWrapper, matcher, request);
        // Built once per accessor because it is bound to this request and this match.
        uriMacrosProcessor = new UriMacrosProcessor(request, matcher);
    }

    public Map<String, String> getCookies() throws APICustomizerException
    {
        // Returns null, not an empty map, when the rule has no cookie macros; otherwise cookies
        // whose value resolves to null or is flagged by shouldSkip are left out of the map.
        if (ruleWrapper.getCookiesMacros() == null || ruleWrapper.getCookiesMacros().size() == 0)
        {
            return null;
        }
        Map<String, String> properties = new HashMap<>();
        for (Map.Entry<String, ParameterMacros> entry : ruleWrapper.getCookiesMacros().entrySet())
        {
            String value = parameterMacrosAccessor.getParameterValue(entry.getValue(), entry.getKey(), true, false);
            if (value != null && !ParameterMacrosProcessor.shouldSkip(value))
            {
                properties.put(entry.getKey(), value);
            }
        }
        return properties;
    }

    @Override
    public String customizeMethod() throws APICustomizerException
    {
        return ruleWrapper.getRule().getCustomizedMethod();
    }

    @Override
    public String customizeUri() throws APICustomizerException
    {
        return uriMacrosProcessor.getUriValue(ruleWrapper.getCustomizedUriMacros());
    }

    @Override
    protected void onCustomizeQuery(StringBuilder queryBuilder) throws APICustomizerException
    {
        AnyRule rule = ruleWrapper.getRule();
        // Order matters: for search 'a=1' and fragments 'top' the builder gets '?a=1#top', and an
        // empty part adds neither its text nor its separator.
        if (rule.getSearchString() != null && rule.getSearchString().length() > 0)
            queryBuilder.append("?").append(rule.getSearchString());
        if (rule.getFragments() != null && rule.getFragments().length() > 0)
            queryBuilder.append("#").append(rule.getFragments());
    }
}
