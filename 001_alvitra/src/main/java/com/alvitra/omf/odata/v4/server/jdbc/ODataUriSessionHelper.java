package com.alvitra.omf.odata.v4.server.jdbc;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class to manage uri with session
 */
public class ODataUriSessionHelper {
	/**
	 * Enables Odata uri session id
	 * @return true is uri with session id is enabled.
	 */
	static public boolean isSessionIdEnabled() {		
		return true;
	}

	/**
	 * Returns current uri session from request
	 * @param request request
	 * @return current uri session or null in case if no session uri
	 */
	static public String getUriSession(final HttpServletRequest request) {
		// The session id runs from just after "(S(" to the first "))" after it; begin and end use
		// the same prefix scan, so a valid end index always has a valid begin index.
		int endIndex = getUriSessionEndIndex(request);
		if (endIndex != -1) {
			return request.getRequestURI().substring(getUriSessionBeginIndex(request), endIndex);
		}
		return null;
	}

	/**
	 * Checks that uri is contains session id
	 * @param request request
	 * @return true if uri contains session. 
	 */
	static public boolean isUriWithSession(final HttpServletRequest request) {
		return getUriSessionEndIndex(request) != -1;
	}

	/**
	 * Creates uri with session id from uri witout session
	 * @param request request
	 * @return created session uri
	 */
	static public String makeUrlWithSession(final HttpServletRequest request)
	{
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append("/odata/v4") 
			.append("/(S(")
			.append(request.getSession(true).getId())
			.append("))/");
		
		// assuming start index is end index of "))" of session id
		int index = getUriSessionEndIndex(request);
		if (index != -1)
			index += 2;
		else
			index = "/odata/v4".length();
		
		String uri = request.getRequestURI(); 
		// Slashes after the prefix or session are dropped because the builder already ends with
		// "/".
		for (; index < uri.length() && uri.charAt(index) == '/'; index++) {
		}
		if (index < uri.length())
			pathBuilder.append(uri.substring(index));
		
		if (request.getQueryString() != null && request.getQueryString().length() > 0)
			pathBuilder.append("?").append(request.getQueryString());
		
		return pathBuilder.toString();
	}
	
	/** 
	 * Returns start index of session id or -1 if not found  
	 * @param request request
	 * @return start index of session id or -1 
	 */
	static private int getUriSessionBeginIndex(final HttpServletRequest request) {
		String uri = request.getRequestURI();
		// Assumes the request uri starts with "/odata/v4"; only the prefix length is used, not its
		// text.
		int index = "/odata/v4".length(); 			
		for (; index <  uri.length() && uri.charAt(index) == '/'; index++) {
		}

		// uri with session is expected to start with "(S(<session>))"
		if (uri.length() > index + "(S())".length() && uri.substring(index, index + 3).equals("(S(")) {
			return index + 3;
		}
		return -1;
	}
	
	/** 
	 * Returns end index of session id or -1 if not found
	 * @param request request
	 * @return end index of session id or -1
	 */
	static private int getUriSessionEndIndex(final HttpServletRequest request) {
		String uri = request.getRequestURI();
		int index = "/odata/v4".length(); 			
		for (; index <  uri.length() && uri.charAt(index) == '/'; index++) {
		}

		// uri with session is expected to start with "(S(<session>))"
		if (uri.length() > index + "(S())".length() && uri.substring(index, index + 3).equals("(S(")) {
			// Returns -1 when "))" never follows, so an unterminated "(S(" counts as no session.
			return uri.indexOf("))", index + 3);			
		}
		return -1;
	}
}
