/*
 * Builds the outgoing call for a dataspace function rule from one request. customizeMethod returns
 * POST unconditionally. The URI is the base URI followed by "/fn/" and the resolved function name.
 * The resolved function parameters are URL-encoded into the query ahead of anything the base class
 * appends.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacrosProcessor;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements accessor class for {@link com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRuleWrapper} wrapper class.
 */
class DataspaceFunctionRuleAccessor extends AbstractDataspaceRuleAccessor<DataspaceFunctionRuleWrapper>
{
	public DataspaceFunctionRuleAccessor(DataspaceFunctionRuleWrapper wrapper, Matcher urlMatcher, HttpServletRequest request)
	{
		super(wrapper, urlMatcher, request);
	}

	public String getFunctionName() throws APICustomizerException
	{
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getFunctionNameMacros(), false);
	}

	public Map<String, String> getParameters() throws APICustomizerException
	{
		// Returns null when the rule has no parameter macros; onCustomizeQuery treats null and an
		// empty map alike.
		if ((ruleWrapper.getParametersMacros() == null) || (ruleWrapper.getParametersMacros().size() == 0))
			return null;
		else
		{
			// A HashMap, so the order of pairs in the query does not follow the rule's order.
			Map<String, String> properties = new HashMap<>();
			for (Map.Entry<String, ParameterMacros> entry : ruleWrapper.getParametersMacros().entrySet())
			{
				String value = parameterMacrosAccessor.getParameterValue(entry.getValue(), entry.getKey(), true, false);
				// Parameters that resolve to null, or that ParameterMacrosProcessor marks for
				// skipping, are left out entirely, key included.
				if (value != null && !ParameterMacrosProcessor.shouldSkip(value))
					properties.put(entry.getKey(), value);
			}
			return properties;
		}
	}

	@Override
	protected void onCustomizeQuery(StringBuilder queryBuilder) throws APICustomizerException
	{
		Map<String, String> parameters = getParameters();
		if (parameters != null && parameters.size() > 0)
		{
			// The flag puts "&" only between pairs, so parameters a=1 and b=2 give "a=1&b=2"; no
			// leading "?" or "&" is added here.
			boolean first = true;
			for (Map.Entry<String, String> entry : parameters.entrySet())
			{
				if (!first)
					queryBuilder.append("&");
				queryBuilder.append(HTTPUtils.encodeString(entry.getKey())).append("=").append(HTTPUtils.encodeString(entry.getValue()));
				first = false;
			}
		}

		// The base class's query additions come after the function parameters.
		super.onCustomizeQuery(queryBuilder);
	}

	@Override
	public String customizeMethod() throws APICustomizerException
	{
		return "POST";
	}

	@Override
	public String customizeUri() throws APICustomizerException
	{
		return super.customizeUri() + "/fn/" + getFunctionName();
	}
}
