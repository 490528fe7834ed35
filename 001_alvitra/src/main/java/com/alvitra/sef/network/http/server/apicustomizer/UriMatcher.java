package com.alvitra.sef.network.http.server.apicustomizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents utility used to find whether incoming request matches certain pattern (given by UriMatcher.pattern)
 * and retrieves values of parameters specified in the pattern.
 * 
 */
public class UriMatcher
{
// uri's pattern fields
    private Pattern pattern = null;

    /**
     * Filled by init with literal text kept and each parameter replaced by a fixed placeholder,
     * e.g. "/a/{id}" gives "/a/_1SOME2_3VALUE4_"; null when the constructor got a null URI.
     */
    private String matchedUrl = null;

// uri's parameter fields
    private List<String> parameters;

    /**
     * Alternates literal segments and the raw "{...}" tokens in source order, e.g. "/a/{id}/b"
     * gives ["/a/", "{id}", "/b"].
     */
    private List<String> uriParts = new ArrayList<String>();

// pattern recognition fields
    private static Pattern PARAMETER_NAME_PATTERN = Pattern.compile("^\\w+$");

    private static Pattern PARAMETER_VALUE_PATTERN = Pattern.compile("([\\w\\.\\-~:@!$&'()*+,;=]+)");

    private static Pattern PARAMETER_ANY_VALUE_OPTIONAL_PATTERN = Pattern.compile("(.*)");

    private static Pattern PARAMETER_ANY_VALUE_PATTERN = Pattern.compile("(.+)");

    public UriMatcher(String uri) throws APICustomizerException
    {
        init(uri);
    }

    /**
     * @returns built URL-pattern.
     */
    public Pattern getPattern()
    {
        return pattern;
    }

    /**
     * Returns null when the constructor got a null URI, so callers must check before use.
     */
    public Matcher matcher(String url)
    {
        if (pattern == null)
            return null;
        return pattern.matcher(url);
    }

    /**
     * @returns <code>true</code> if uri's pattern has parameters. <code>false</code> otherwise.
     */
    public boolean hasParameters()
    {
        return parameters != null && parameters.size() > 0;
    }

    /**
     * @returns count of parameters. 0 - if there is no any parameters.
     */
    public int parametersCount()
    {
        return parameters == null ? 0 : parameters.size();
    }

    /**
     * @param name
     *            - name of the parameter to check
     * @returns <code>true</code> if parameter with provided name exists. <code>false</code> otherwise.
     */
    public boolean existsParameter(String name)
    {
        if (parameters == null || parameters.size() == 0)
            return false;
        return parameters.contains(name);
    }

    /**
     * @returns index of parameter with provided name.
     *          <code>-1</code> if there is no parameter with provided name.
     */
    public int getParameterIndex(String name)
    {
        if (parameters == null || parameters.size() == 0)
            return -1;
        int i = 0;
        // Linear scan; names are unique (init rejects duplicates), so the first hit is the only
        // one.
        for (; i < parameters.size() && !parameters.get(i).equals(name); ++i)
            ;
        return i < parameters.size() ? i : -1;
    }

    /**
     * @param name
     *            - name of the parameter, which value is needed.
     * @param matcher
     *            - matcher of the URI against the pattern.
     * @return String value of URI's parameter with provided name.
     *         <code>null</code> if there is no parameter with such name.
     */
    public String getParameterValue(String name, Matcher matcher)
    {
        int index = getParameterIndex(name);
        // Group 0 is the whole match, so parameter i lives in group i+1. The bound uses
        // groupCount, so with a custom regexp that adds groups of its own the index can point at a
        // different group.
        if (index < 0 || index >= matcher.groupCount())
            return null;
        return matcher.group(index + 1);
    }

    /**
     * @param index
     *            - index of the parameter, which value is needed.
     * @param matcher
     *            - matcher of the URI against the pattern.
     * @return String value of URI's parameter with provided index.
     *         <code>null</code> if invalid index was provided.
     */
    public String getParameterValue(int index, Matcher matcher)
    {
        if (index < 0 || index >= matcher.groupCount())
            return null;
        return matcher.group(index + 1);
    }

    /**
     * @returns URI parts.
     */
    public List<String> getUriParts()
    {
        return new ArrayList<String>(uriParts);
    }

    /**
     * The order of parameters mirrors the order of capture groups in the built pattern;
     * getParameterValue depends on that.
     */
    protected void init(String uri) throws APICustomizerException
    {
        if (uri == null)
            return;

        uri = normalizeUri(uri);

        int pos = 0, endPos = 0;
        StringBuilder patternBuilder = new StringBuilder();
        patternBuilder.append("^");

        matchedUrl = "";
        this.uriParts = new ArrayList<String>();

        while ((pos = uri.indexOf("{", pos)) != -1)
        {
            // Literal text is quoted so characters like '.' or '?' in the URI match themselves.
            patternBuilder.append(Pattern.quote(uri.substring(endPos, pos)));

            String uriPart = uri.substring(endPos, pos);
            matchedUrl += uriPart;
            uriParts.add(uriPart);

            endPos = uri.indexOf("}", pos);
            if (endPos == -1)
                throw new APICustomizerException("URI parsing failed: expected '}' after '" + uri.substring(0, pos)
                        + "' for URI '" + uri + "'.");
            String parameterName = uri.substring(pos + 1, endPos);

            if (parameterName.equals("*") || parameterName.equals("+"))
            {
                // {*} and {+} are only allowed as the final token; "{*}" may match an empty tail,
                // "{+}" needs at least one character.
                if (endPos + 1 == uri.length())
                {
                    if (parameterName.equals("*"))
                        patternBuilder.append(PARAMETER_ANY_VALUE_OPTIONAL_PATTERN);
                    else
                        patternBuilder.append(PARAMETER_ANY_VALUE_PATTERN);
                    matchedUrl += "_1SOME2_3VALUE4_" + "/" + "_1SOME2_3VALUE4_";
                }
                else
                    throw new APICustomizerException(
                        "URI parsing failed: parameter {*} or {+} can be placed only at the last segment of URI.");
            }
            else
            {
                Pattern valuePattern = PARAMETER_VALUE_PATTERN;
                int colonPos = parameterName.indexOf(":");
                if (colonPos != -1)
                {
                    String valueRegexp = parameterName.substring(colonPos + 1);
                    // Wraps the custom regexp in a group so it adds a capture group. It is left as
                    // is only when it already starts with '(' or ends with ')', e.g. "\\d+"
                    // becomes "(\\d+)".
                    if (!valueRegexp.startsWith("(") && !valueRegexp.endsWith(")"))
                        valueRegexp = "(" + valueRegexp + ")";
                    try
                    {
                        valuePattern = Pattern.compile(valueRegexp);
                    }
                    catch (Exception exception)
                    {
                        throw new APICustomizerException("URI parsing failed: invalid regexp '" + valueRegexp
                                + "' for parameter '" + parameterName + "'. Cause: " + exception.getMessage());
                    }
                    // The name is the text before the first colon, so "id:\\d+" names the
                    // parameter "id".
                    parameterName = parameterName.substring(0, colonPos);
                }

                // check parameter's name
                Matcher matcher = PARAMETER_NAME_PATTERN.matcher(parameterName);
                if (!matcher.matches())
                    throw new APICustomizerException("URI parsing failed: parameter name '" + parameterName
                            + "' doesn't match pattern '" + PARAMETER_NAME_PATTERN.pattern() + "'.");
                patternBuilder.append(valuePattern);
                matchedUrl += "_1SOME2_3VALUE4_";
            }

            uriParts.add(uri.substring(pos, endPos + 1));

            if (parameters == null)
                parameters = new ArrayList<String>();

            if (parameters.contains(parameterName))
                throw new APICustomizerException(
                    "URI parsing failed: parameter names should be unique in one uri, repeated name: '"
                            + parameterName + "'.");

            parameters.add(parameterName);
            // Resume after '}' so the next search and the trailing-text step start past this
            // token.
            ++endPos;
            pos = endPos;
        }

        // endPos stays 0 only when no '{' was found, so the whole URI becomes the pattern. It is
        // appended unquoted, so regex characters in it keep their meaning.
        if (endPos == 0)
        {
            patternBuilder.append(uri);
            matchedUrl += uri;
            uriParts.add(uri);
        }
        else if (endPos < uri.length())
        {
            patternBuilder.append(Pattern.quote(uri.substring(endPos)));
            matchedUrl += uri.substring(endPos);
            uriParts.add(uri.substring(endPos));
        }

        patternBuilder.append("$");

        // compile and set pattern
        pattern = Pattern.compile(patternBuilder.toString());
    }

    /**
     * @return URI with parameters replaced by placeholder values.
     */
    String getMatchedUrl()
    {
        return matchedUrl;
    }

    public static String normalizeUriWithLastSlashRemove(String uri)
    {
        uri = normalizeUri(uri);

        // A single "/" is kept so the root path does not become empty.
        if (uri != null && uri.length() > 1)
            if (uri.endsWith("/"))
                uri = uri.substring(0, uri.length() - 1);

        return uri;
    }

    public static String normalizeUriWithAddLastSlash(String uri)
    {
        uri = normalizeUri(uri);

        if (uri != null && !uri.endsWith("/"))
            uri = uri + "/";

        return uri;
    }

    public static String normalizeUri(String uri)
    {
        if (uri != null)
        {
            uri = uri.trim();
            // Collapses repeated slashes, e.g. " //a///b " becomes "/a/b" after trimming.
            uri = uri.replaceAll("/+", "/");
            uri = uri.trim();
        }
        return uri;
    }
}
