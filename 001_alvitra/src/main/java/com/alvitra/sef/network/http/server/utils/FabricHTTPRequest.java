/*
 * Wraps a servlet request so that parameters added by code sit beside the ones the client sent,
 * and can rebuild the request as a path plus query string. Added values are kept in a map, an
 * ordered name list and a growing query string, which getParameter, listParameterNames and
 * getQuery merge with the wrapped request. Static helpers split and percent-decode raw query
 * strings, and a per-thread slot exposes a request once setThreadLocal has been called on that
 * thread.
 */
package com.alvitra.sef.network.http.server.utils;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.network.http.server.servlet.ServletErrorInvalidUri;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class FabricHTTPRequest extends CloneableDataObject
{
	private HttpServletRequest request;
	/**
	 * getParameter checks this map before the wrapped request, so an added value hides a sent
	 * value with the same name.
	 */
	private HashMap<String, String> parameters = new HashMap<String, String>();
	private List<String> parameterNames = new ArrayList<String>();
	/**
	 * Added parameters as raw key=value pairs joined by &, with no encoding applied; it stays null
	 * until the first addParameter call.
	 */
	private String additionalQuery;
	private Map<String, String> uriParameters;

	private static ThreadLocal<FabricHTTPRequest> threadLocal = new ThreadLocal<FabricHTTPRequest>();

	public FabricHTTPRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	public String getUri()
	{
		return request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
	}

	public String getParameter(String key)
	{
		String value = parameters.get(key);
		if (value == null)
		{
			value = request.getParameter(key);
		}
		return value;
	}

	public void addParameter(String key, String value)
	{
		parameters.put(key, value);
		// Names are appended even when already present, so adding the same key twice lists it
		// twice, while the map keeps only the last value.
		parameterNames.add(key);
		if (additionalQuery == null)
		{
			additionalQuery = "";
		}
		if (additionalQuery.length() > 0)
		{
			additionalQuery += "&";
		}
		additionalQuery += key + "=" + value;
	}

	public List<String> listParameterNames()
	{
		List<String> result = new ArrayList<String>(parameterNames);
		Enumeration<String> requestParameterNames = request.getParameterNames();
		while (requestParameterNames.hasMoreElements())
		{
			String name = requestParameterNames.nextElement();
			// Sent names that were already added are skipped, and so are empty ones, so added
			// names come first in the order they were added.
			if (name != null && name.length() > 0 && !result.contains(name))
			{
				result.add(name);
			}
		}
		return result;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public void setUriParameters(Map<String, String> uriParameters)
	{
		this.uriParameters = uriParameters;
	}

	public Map<String, String> getUriParameters()
	{
		return uriParameters;
	}

	public String getUriParameter(String name)
	{
		if (uriParameters != null)
		{
			return uriParameters.get(name);
		}
		return null;
	}

	public String getUriParameterOrThrowException(String name) throws ServletErrorInvalidUri
	{
		String value = getUriParameter(name);
		if (value == null)
			throw new ServletErrorInvalidUri("Uri parameter '" + name + "' doesn't exist.");
		return value;
	}

	public String getQuery()
	{
		String result = request.getQueryString();
		if (result == null)
			result = "";

		// Example: a sent query x=9 with added pairs a=1 and b=2 gives x=9&a=1&b=2. With no sent
		// query the result is just a=1&b=2, and with neither part it is empty rather than null.
		if (additionalQuery != null && additionalQuery.length() > 0)
		{
			if (result.length() > 0)
			{
				result += "&";
			}
			result += additionalQuery;
		}

		return result;
	}

	@Override
	public String toString()
	{
		String result = getUri();
		String query = getQuery();
		if (query != null && query.length() > 0)
		{
			result += "?" + query;
		}
		return result;
	}

	public static HashMap<String, String> toHashMap(String query, List<String> parameterNames)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		if (query == null)
			return result;
		
		StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens())
		{
			// splitSafe always returns two elements, so a token without = gets an empty value
			// instead of failing. A repeated name overwrites its map entry but is still appended
			// to parameterNames.
			String[] nameValue = splitSafe(st.nextToken(), "=", 2);
			String name = replaceSpecialSymbols(nameValue[0]);
			String value = replaceSpecialSymbols(nameValue[1]);
			result.put(name, value);
			if (parameterNames != null)
			{
				parameterNames.add(name);
			}
		}
		return result;
	}

	/**
	 * Pads the result to exactly n elements with empty strings. Because split is limited to n
	 * parts, further separators stay in the last part, so a=b=c with n of 2 gives a and b=c.
	 */
	public static String[] splitSafe(String string, String regex, int n)
	{
		String[] result = new String[n];
		int i = 0;
		if (string != null)
		{
			String[] parts = string.split(regex, n);
			for (; i < parts.length; i++)
				result[i] = parts[i];
		}
		for (; i < n; i++)
			result[i] = "";
		return result;
	}

	public static String replaceSpecialSymbols(String value)
	{
		StringBuilder newValue = new StringBuilder();
		value = value.replaceAll("\\+", " "); // replace plus signs by spaces
		for (int start = 0; start < value.length(); start++)
		{
			// check for percent symbol
			int end = value.indexOf('%', start);
			if (end == -1)
			{
				newValue.append(value.substring(start));
				break;
			}

			newValue.append(value.substring(start, end));

			// decode character
			if (end + 3 > value.length())
			{
				// Fewer than two characters follow the %, so the rest is copied unchanged; for
				// example x%4 stays x%4.
				newValue.append(value.substring(end));
				break;
			}
			else
			{
				try
				{
					// The two hex digits after % become one char with that code. Setting start to
					// end+2, plus the loop's increment, resumes scanning right after them.
					// Example: a+b%41c becomes a bAc.
					newValue.append((char)Integer.parseInt(value.substring(end + 1, end + 3), 16));
					start = end + 2;
				}
				catch (NumberFormatException notCharCode)
				{
					// If the two characters are not hex digits, the % is kept literally and
					// scanning resumes at the next character, so %zz stays %zz.
					newValue.append('%');
					start = end;
				}
			}
		}

		value = newValue.toString();
		return value;
	}

	public static void setThreadLocal(FabricHTTPRequest fabricHTTPRequest)
	{
		threadLocal.set(fabricHTTPRequest);
	}

	public static void unsetThreadLocal(FabricHTTPRequest fabricHTTPRequest)
	{
		// Clears the calling thread's slot whatever instance is passed in, because
		// ThreadLocal.remove acts only on the current thread.
		threadLocal.remove();
	}

	public static FabricHTTPRequest getThreadLocal()
	{
		return threadLocal.get();
	}

}
