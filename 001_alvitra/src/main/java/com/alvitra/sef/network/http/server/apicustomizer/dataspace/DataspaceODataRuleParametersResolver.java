/*
 * Resolver for OData rules. When the base resolver fails, it answers the URI fragment macro named
 * "*" through onGetODataTail and rethrows the base exception for anything else.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;

public abstract class DataspaceODataRuleParametersResolver extends AbstractDataspaceRuleParametersResolver
{
	public DataspaceODataRuleParametersResolver(AbstractDataspaceRuleWrapper<?> wrapper)
	{
		super(wrapper);
	}

	@Override
	public String resolve(ParameterMacros.ParameterMacrosType type, String name) throws APICustomizerException
	{
		try
		{
			return super.resolve(type, name);
		}
		catch(APICustomizerException exception)
		{
			// Only the "*" fragment, which DataspaceODataRule appends as "{*}", is handled here.
			if( type == ParameterMacros.ParameterMacrosType.URI_FRAGMENT && name.equals("*") )
				return onGetODataTail();
			throw exception;
		}
	}

	protected abstract String onGetODataTail();
}
