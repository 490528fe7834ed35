/*
 * Prepares an AnyRule for matching: the constructor checks the customized URI and method, compiles
 * the URI into UriMacros against the matcher from the superclass, and turns each cookie into a
 * ParameterMacros. validate repeats the checks and runs checkMacroNotSet on each cookie macro,
 * getMacroses adds the cookies to the inherited macro list, and createAccessor yields one
 * AnyRuleAccessor per request.
 */
package com.alvitra.sef.network.http.server.apicustomizer.any;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.UriMacros;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class AnyRuleWrapper extends AbstractRuleWrapper<AnyRule>
{

    private UriMacros customizedUriMacros;

    /**
     * Starts empty so that getMacroses and validate can iterate it when the rule has no cookies.
     */
    private Map<String, ParameterMacros> cookiesMacros = new HashMap<>();

    public AnyRuleWrapper(AnyRule anyRule) throws APICustomizerException
    {
        super(anyRule);

        validateParameterNotNullNotEmpty(anyRule.getCustomizedUri(), "customizedUri");
        validateParameterNotNullNotEmpty(anyRule.getCustomizedMethod(), "customizedMethod");

        this.customizedUriMacros = new UriMacros(anyRule.getCustomizedUri(), getUriMatcher());

        if (anyRule.getCookies() != null && anyRule.getCookies().size() > 0)
        {
            cookiesMacros = new HashMap<>();
            // Properties keys and values are cast to String, so a non-String entry throws
            // ClassCastException; the macro stored for a cookie may be null, which validate then
            // skips.
            for (Map.Entry<Object, Object> entry : anyRule.getCookies().entrySet())
            {
                cookiesMacros.put((String) entry.getKey(),
                    createParameterMacrosIfNotNull((String) entry.getValue()));
            }
        }

    }

    @Override
    public void validate() throws APICustomizerException
    {
        super.validate();
        validateParameterNotNullNotEmpty(getRule().getCustomizedUri(), "customizedUrl");
        validateParameterNotNullNotEmpty(getRule().getCustomizedMethod(), "customizedMethod");

        if (cookiesMacros != null)
        {
            for (Map.Entry<String, ParameterMacros> entry : cookiesMacros.entrySet())
            {
                if (entry.getValue() != null)
                {
                    // The label 'cookies.' plus the cookie name identifies which cookie the check
                    // concerns.
                    checkMacroNotSet("cookies." + entry.getKey(), entry.getValue(),
                        entry.getValue().isUrlQueryParameterMap());
                }
            }
        }
    }

    @Override
    public AbstractRuleAccessor createAccessor(Matcher matcher, HttpServletRequest request)
    {
        return new AnyRuleAccessor(this, matcher, request);
    }

    public UriMacros getCustomizedUriMacros()
    {
        return customizedUriMacros;
    }

    public Map<String, ParameterMacros> getCookiesMacros()
    {
        return cookiesMacros;
    }

    @Override
    public List<Pair<String, ParameterMacros>> getMacroses()
    {
        List<Pair<String, ParameterMacros>> result = super.getMacroses();

        // Null cookie macros are added as well, so this list carries one pair per configured
        // cookie.
        for (Map.Entry<String, ParameterMacros> entry : getCookiesMacros().entrySet())
        {
            result.add(new Pair<String, ParameterMacros>(entry.getKey(), entry.getValue()));
        }
        return result;

    }
}
