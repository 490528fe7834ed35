/*
 * Dataspace rule for OData whose external URI always gets the "{*}" wildcard at its end, so the
 * rest of the request path is captured.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;

public class DataspaceODataRule extends AbstractDataspaceRule
{
	@Override
	public String getExternalURI()
	{
		String uri = super.getExternalURI();
		// "/data" becomes "/data{*}", "/data{*}" is left alone, and a null or blank URI is
		// returned unchanged.
		if (uri != null && uri.trim().length() > 0 && !uri.trim().endsWith("{*}"))
			uri = uri + "{*}";
		return uri;
	}

	@Override
	public AbstractRuleWrapper createWrapper() throws APICustomizerException
	{
		return new DataspaceODataRuleWrapper(this);
	}
}
