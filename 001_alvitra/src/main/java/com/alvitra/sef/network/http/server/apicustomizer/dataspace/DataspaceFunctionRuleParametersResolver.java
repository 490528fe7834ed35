/*
 * Lets a caller match a function rule and fill in its macros from the caller's own values.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.UriBuilder;

import java.util.Map;

/**
 * Implements parameters resolver for {@link com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRuleWrapper}.
 * Function name and function parameter macros not resolved by the base resolver are resolved through the abstract callbacks.
 */
public abstract class DataspaceFunctionRuleParametersResolver extends AbstractDataspaceRuleParametersResolver
{
	private DataspaceFunctionRuleWrapper wrapper;

	public DataspaceFunctionRuleParametersResolver(DataspaceFunctionRuleWrapper wrapper)
	{
		super(wrapper);
		this.wrapper = wrapper;
	}

	@Override
	public boolean accepts()
	{
		// A function name given as a literal value must equal onGetFunctionName(); a name taken
		// from a macro accepts any function.
		return super.accepts() && (!wrapper.getFunctionNameMacros().isAsValue() || wrapper.getFunctionNameMacros().getValue().equals(onGetFunctionName()));
	}

	@Override
	public String resolve(ParameterMacros.ParameterMacrosType type, String name) throws APICustomizerException
	{
		try
		{
			return super.resolve(type, name);
		}
		catch (APICustomizerException exception)
		{
			// Fallback order after the base resolver fails: the function name first, then each
			// parameter macros in map order; if none matches, the base exception is rethrown.
			if (UriBuilder.isThisMacros(type, name, wrapper.getFunctionNameMacros()))
				return onGetFunctionName();

			// The wrapper's parameter map starts empty and is only replaced by a non-empty one, so
			// it is never null here.
			for(Map.Entry<String, ParameterMacros> entry: wrapper.getParametersMacros().entrySet())
			{
				if (UriBuilder.isThisMacros(type, name, entry.getValue()) )
					return onGetParameter(entry.getKey());
			}

			throw exception;
		}
	}

	protected abstract String onGetFunctionName();
	protected abstract String onGetParameter(String name);
}
