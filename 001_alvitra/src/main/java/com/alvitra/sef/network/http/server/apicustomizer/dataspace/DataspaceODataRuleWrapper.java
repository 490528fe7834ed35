/*
 * Wraps an OData rule without any macros or checks of its own. createAccessor builds a
 * DataspaceODataRuleAccessor, which takes the method, path tail and query from the request itself.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class DataspaceODataRuleWrapper extends AbstractDataspaceRuleWrapper<DataspaceODataRule>
{
	public DataspaceODataRuleWrapper(DataspaceODataRule dataspaceODataRule) throws APICustomizerException
	{
		super(dataspaceODataRule);
	}

	@Override
	public void validate() throws APICustomizerException
	{
		// Only the base checks apply; the OData wrapper adds no rule-specific fields.
		super.validate();
	}

	@Override
	public AbstractRuleAccessor createAccessor(Matcher urlMatcher, HttpServletRequest request)
	{
		return new DataspaceODataRuleAccessor(this, urlMatcher, request);
	}
}
