/*
 * Builds a function-name macro and one macro per configured parameter from a dataspace function
 * rule. getMacroses publishes them after the base class's list. validate checks them against the
 * rule kind, and createAccessor passes the wrapper to a DataspaceFunctionRuleAccessor.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * Function rule wrapper class. Validate rule configuration and provides additional runtime functions for rule.
 */
public class DataspaceFunctionRuleWrapper extends AbstractDataspaceRuleWrapper<DataspaceFunctionRule>
{
	private ParameterMacros functionNameMacros;
	/**
	 * Starts as an empty map so getMacroses and the resolver can iterate it without a null check;
	 * it is replaced only when the rule has parameters.
	 */
	private Map<String, ParameterMacros> parametersMacros = new HashMap<>();

	public DataspaceFunctionRuleWrapper(DataspaceFunctionRule dataspaceFunctionRule) throws APICustomizerException
	{
		super(dataspaceFunctionRule);

		validateParameterNotNullNotEmpty(dataspaceFunctionRule.getFunctionName(), "functionName");

		functionNameMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceFunctionRule.getFunctionName());
		if (dataspaceFunctionRule.getParameters() != null && dataspaceFunctionRule.getParameters().size() > 0)
		{
			parametersMacros = new HashMap<>();
			// Keys and values are cast to String, so a non-String entry fails with
			// ClassCastException; values use the null-only variant of macro creation, unlike the
			// function name.
			for (Map.Entry<Object, Object> entry : dataspaceFunctionRule.getParameters().entrySet())
				parametersMacros.put((String) entry.getKey(), createParameterMacrosIfNotNull((String) entry.getValue()));
		}
	}

	public ParameterMacros getFunctionNameMacros()
	{
		return functionNameMacros;
	}

	public Map<String, ParameterMacros> getParametersMacros()
	{
		return parametersMacros;
	}

	@Override
	public List<Pair<String, ParameterMacros>> getMacroses()
	{
		List<Pair<String, ParameterMacros>> result = super.getMacroses();

		addIfNotNull(result, "functionName", getFunctionNameMacros());

		// Unlike the function name, parameter entries are added even when their macros is null.
		for (Map.Entry<String, ParameterMacros> entry : getParametersMacros().entrySet())
			result.add(new Pair<>(entry.getKey(), entry.getValue()));

		return result;
	}

	@Override
	public void validate() throws APICustomizerException
	{
		super.validate();

		validateParameterNotNullNotEmpty(getRule().getFunctionName(), "functionName");

		// Generic rules only bar the URL query parameter map for the function name and for
		// non-null parameter macros; other rule kinds must give each as a plain value.
		if (getRule() instanceof GenericRule)
		{
			// Assumes the function name macros exists, since the constructor and the check above
			// require a non-empty function name.
			checkMacroNotSet("functionName", functionNameMacros, functionNameMacros.isUrlQueryParameterMap());
			if (parametersMacros != null)
			{
				for (Map.Entry<String, ParameterMacros> entry : parametersMacros.entrySet())
				{
					if (entry.getValue() != null)
						checkMacroNotSet("parameters." + entry.getKey(), entry.getValue(),
								entry.getValue().isUrlQueryParameterMap());
				}
			}
		}
		else
		{
			checkIsValue("functionName", functionNameMacros);
			if (parametersMacros != null)
			{
				for (Map.Entry<String, ParameterMacros> entry : parametersMacros.entrySet())
					checkIsValue("parameters." + entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public AbstractRuleAccessor createAccessor(Matcher urlMatcher, HttpServletRequest request)
	{
		return new DataspaceFunctionRuleAccessor(this, urlMatcher, request);
	}
}
