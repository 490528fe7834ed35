/*
 * Renders an HTTPRequest as a styled ComplexToken for HTML display: a link to the request target
 * followed by its headers. GET requests add the query string to the link: the href uses encoded
 * values and the visible text uses raw ones. Other methods link to the bare URI and show the body
 * as "Content:" text. When the body is null, the raw query string is shown instead.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.Map;

public class HTTPRequestHtmlBuilder
{
	public Token buildToken(HTTPRequest request)
	{
		// The comparison ignores case, and every method other than GET takes the else branch.
		if (request.getMethod().equalsIgnoreCase("get"))
		{
			String uri = request.getUri();
			String encodedUri = request.getUri();

			Pair<String, String> query = buildQueryParameters(request);
			// "?" is added only when there is at least one parameter. For params {q: "a b"} on
			// "/x", the text becomes "/x?q=a b" and the href uses HTTPUtils.encodeString on the
			// value; keys are never encoded.
			if (query.first.length() > 0)
			{
				uri += "?" + query.first;
				encodedUri += "?" + query.second;
			}
			
			ComplexToken complexToken = new ComplexToken();
			complexToken.addStyle(SorServletCss.DEFAULT_DIV_STYLE);
			
			complexToken.append(new LinkToken(encodedUri, uri));
			complexToken.append(buildHeaders(request));
	
			return complexToken;
		}
		else
		{
			String uri = request.getUri();
			String data = request.getDataString();
			if (data == null)
			{
				// buildQueryParameters never returns null, so data is non-null after this line. It
				// may still be empty, which the length check below filters out.
				data = buildQueryParameters(request).first;
			}
			
			ComplexToken complexToken = new ComplexToken();
			complexToken.addStyle(SorServletCss.DEFAULT_DIV_STYLE);
			
			complexToken.append(new LinkToken(uri, uri));

			if (data != null && data.length() > 0)
			{
				complexToken.append("\nContent: " + data);
			}
			complexToken.append(buildHeaders(request));
	
			return complexToken;
		}
	}
	
	/**
	 * Returns (raw, encoded) query strings joined with "&" in the map's iteration order. Both are
	 * empty strings when the request has no parameters.
	 */
	public Pair<String, String> buildQueryParameters(HTTPRequest request)
	{
		String query = "";
		String encodedQuery = "";
		
		if (request.getQueryParameters() != null && request.getQueryParameters().size() > 0)
		{
			for (Map.Entry<String, String> entry : request.getQueryParameters().entrySet())
			{
				if (query.length() > 0)
				{
					query += "&";
					encodedQuery += "&";
				}
				query += entry.getKey() + "=" + entry.getValue();
				encodedQuery += entry.getKey() + "=" + HTTPUtils.encodeString(entry.getValue());
			}
		}
		
		return new Pair<String, String>(query, encodedQuery);
	}

	public String buildHeaders(HTTPRequest request)
	{
		String headers = "";
		
		// Headers are rendered through the map's own toString, not escaped or formatted here.
		if (request.getHeaders() != null && request.getHeaders().size() > 0) headers = "\nHeaders: " + request.getHeaders();
		
		return headers;
	}
}
