/*
 * Forwards a request to an OData endpoint of the dataspace, reusing the incoming HTTP method and
 * the original query string.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class DataspaceODataRuleAccessor extends AbstractDataspaceRuleAccessor<DataspaceODataRuleWrapper>
{
	public DataspaceODataRuleAccessor(DataspaceODataRuleWrapper wrapper, Matcher urlMatcher, HttpServletRequest request)
	{
		super(wrapper, urlMatcher, request);
	}

	@Override
	protected void onCustomizeQuery(StringBuilder queryBuilder) throws APICustomizerException
	{
		String query = request.getQueryString();
		// The incoming query is passed through verbatim with its "?" before anything the base
		// class adds.
		if (query != null && query.length() > 0)
			queryBuilder.append("?").append(query);
		super.onCustomizeQuery(queryBuilder);
	}

	@Override
	public String customizeMethod() throws APICustomizerException
	{
		return request.getMethod();
	}

	@Override
	public String customizeUri() throws APICustomizerException
	{
		// For dataspace "sales" and tail "Orders" this gives "/odata/v4/sales/Orders"; the tail
		// "/Orders" gives the same result, and an empty or null tail gives "/odata/v4/sales".
		String uri = "/odata/v4/" + getDataspaceName();
		String uriTail = getUriTail();
		if (uriTail != null && uriTail.length() > 0)
		{
			if (!uriTail.startsWith("/"))
				uri += "/";
			uri += uriTail;
		}
		return uri;
	}
}
