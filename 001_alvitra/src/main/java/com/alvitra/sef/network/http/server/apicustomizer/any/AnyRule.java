/*
 * Holds the settings of one rule as plain fields with chainable setters, and hands itself to
 * AnyRuleWrapper, which passes the customized URI and method to validateParameterNotNullNotEmpty
 * and turns the URI and cookie values into macros. AnyRuleAccessor later reads the search string
 * and fragments directly to build the query tail.
 */
package com.alvitra.sef.network.http.server.apicustomizer.any;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;

import java.util.Properties;

public class AnyRule extends AbstractRule implements GenericRule
{

    /**
     * Appended after '?' by AnyRuleAccessor; a null or empty value adds nothing, not even the
     * separator.
     */
    private String searchString;

    /**
     * Appended after '#', following any search string.
     */
    private String fragments;

    /**
     * Macro text expanded per request against the rule's URI matcher; the wrapper requires it to
     * be non-empty.
     */
    private String customizedUri;

    private String customizedMethod;

    private boolean redirect;

    /**
     * Keys are cookie names and values are macro texts; the wrapper casts both to String.
     */
    private Properties cookies;

    @Override
    public AbstractRuleWrapper createWrapper() throws APICustomizerException
    {
        return new AnyRuleWrapper(this);
    }

    public String getSearchString()
    {
        return searchString;
    }

    public AnyRule setSearchString(String searchString)
    {
        this.searchString = searchString;
        return this;
    }

    public String getFragments()
    {
        return fragments;
    }

    public AnyRule setFragments(String fragments)
    {
        this.fragments = fragments;
        return this;
    }

    public String getCustomizedUri()
    {
        return customizedUri;
    }

    public AnyRule setCustomizedUri(String customizedUri)
    {
        this.customizedUri = customizedUri;
        return this;
    }

    public String getCustomizedMethod()
    {
        return customizedMethod;
    }

    public AnyRule setCustomizedMethod(String customizedMethod)
    {
        this.customizedMethod = customizedMethod;
        return this;
    }

    public AnyRule setRedirect(boolean redirect)
    {
        this.redirect = redirect;
        return this;
    }

    public boolean isRedirect()
    {
        return redirect;
    }

    public Properties getCookies()
    {
        return cookies;
    }

    public AnyRule setCookies(Properties cookies)
    {
        this.cookies = cookies;
        return this;
    }

}
